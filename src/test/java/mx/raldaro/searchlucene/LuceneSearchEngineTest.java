/*
 * Tests the Lucene search engine against a TestSite that serves as its corpus, its site views and
 * its plugin settings at once. They cover hits with marked snippets, ranking tiers, one index per
 * language, reindexing, disk layout, live settings and builds that are invalidated, reentered or
 * cut short. The tests show that the index for a site is built on first use and kept until a
 * reindex or invalidation. So each test fills the site before its first engine call.
 */
package mx.raldaro.searchlucene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.search.spi.SearchHit;
import mx.raldaro.search.spi.SearchQuery;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The engine built as SearchLuceneConfig builds it, over an in-memory site. */
class LuceneSearchEngineTest {

    private final TestSite site = new TestSite();
    private final LuceneStorageProps storage = new LuceneStorageProps();
    /**
     * The one TestSite fills all three engine roles, so a test steers every input through its
     * public fields. Storage starts at its defaults, and the disk test overrides them before the
     * first call.
     */
    private final LuceneSearchEngine engine = new LuceneSearchEngine(site, site, site, storage);

    @AfterEach
    void close() {
        engine.close();
    }

    private List<SearchHit> search(final String language, final String text) {
        // Every query goes to site id s1 with at most 10 hits, and the language tag picks the
        // per-language index that answers.
        return engine.search(new SearchQuery("s1", text, Locale.forLanguageTag(language), 10));
    }

    private static List<String> urls(final List<SearchHit> hits) {
        return hits.stream().map(SearchHit::url).toList();
    }

    @Test
    void searchGivesTheHitWithMarkedSnippetAndMatchedForms() {
        // The food page's body has an escaped ampersand and a script holding zebra. The expected
        // snippet keeps the entity escaped and marks only the matched word, and zebra finds
        // nothing, so script text is not searchable.
        site.page("food", "en", "Where to eat", "", "<p>Fish &amp; chips</p><script>var secret = 'zebra';</script>")
                .page("pier", "en", "The pier", "", "<p>Chips and fish on the pier, every day of the week</p>");
        final SearchHit hit = search("en", "chips").stream().filter(h -> h.url().equals("/en/food")).findFirst().orElseThrow();
        assertEquals("Where to eat", hit.title());
        assertEquals("Fish &amp; <mark>chips</mark>", hit.snippet());
        assertTrue(hit.score() > 0);
        assertEquals(List.of("chips"), hit.matchedForms());
        // A limit of 1 caps the list even though both pages contain chips.
        assertEquals(1, engine.search(new SearchQuery("s1", "chips", Locale.ENGLISH, 1)).size());
        assertEquals(List.of(), search("en", "zebra"));
        // The word the matches nothing although the pier page contains it twice, and a blank query
        // gives an empty list rather than an error.
        assertEquals(List.of(), search("en", "the"));
        assertEquals(List.of(), search("en", "  "));
    }

    @Test
    void phraseOutranksNearPhraseThenAllTermsThenOneTerm() {
        // All four titles are Guide, so only the bodies differ. In them old and harbour are
        // adjacent, one word apart, reversed, or harbour stands alone. The phrase page wins
        // despite having the longest body.
        site.page("one", "en", "Guide", "", "harbour")
                .page("all", "en", "Guide", "", "harbour, old")
                .page("near", "en", "Guide", "", "old stone harbour")
                .page("phrase", "en", "Guide", "", "the old harbour at dawn with the boats");
        assertEquals(List.of("/en/phrase", "/en/near", "/en/all", "/en/one"), urls(search("en", "old harbour")));
    }

    @Test
    void eachLanguageHasItsIndexAndAPageLackingOneIsFoundThroughItsPrimaryText() {
        // The site default is es with en and es, the harbour page has both languages and the
        // museum page has only en.
        site.view = new SiteView(Locale.forLanguageTag("es"), List.of(Locale.ENGLISH, Locale.forLanguageTag("es")));
        site.page("harbour", "en", "The old harbour", "", "<p>boats</p>", "es", "El puerto viejo", "", "<p>barcos</p>")
                .page("museum", "en", "Museum", "", "<p>ships</p>");
        // Spanish text is found only through the es index.
        assertEquals(List.of("/es/harbour"), urls(search("es", "barcos")));
        assertEquals(List.of(), urls(search("en", "barcos")));
        // The museum page has no es text but still lands in the es index through its primary en
        // text, and its URL keeps the en path.
        assertEquals(List.of("/en/museum"), urls(search("es", "ships")));
        // A language the site has no index for is answered from the site default's.
        assertEquals(List.of("/es/harbour"), urls(search("fr", "barcos")));
    }

    @Test
    void reindexRefreshesRebuildsAndCountsThePages() {
        site.page("a", "en", "Apples", "", "red");
        assertEquals(1, engine.indexedDocuments("s1"));
        site.page("b", "en", "Bananas", "", "yellow");
        // The index built on the first call is cached, so page b does not count yet.
        assertEquals(1, engine.indexedDocuments("s1"));
        // Reindex returns the rebuilt count, refreshes the corpus once and makes b searchable.
        assertEquals(2, engine.reindex("s1"));
        assertEquals(1, site.refreshes);
        assertEquals(List.of("/en/b"), urls(search("en", "yellow")));
    }

    @Test
    void indexedDocumentsIsZeroWhenTheBuildFails() {
        site.page("a", "en", "Apples", "", "red");
        // A null view makes TestSite.find throw from Optional.of, so the build fails and the count
        // reports 0 instead of the error.
        site.view = null;
        assertEquals(0, engine.indexedDocuments("s1"));
    }

    @Test
    void rankingSettingsAreReadFreshOnEachCall() {
        site.page("titled", "en", "Harbour", "", "boats").page("body", "en", "Guide", "", "harbour");
        // With the default settings a title match outranks a body match, and fuzzy matching lets
        // harbor reach both harbour pages.
        assertEquals(List.of("/en/titled", "/en/body"), urls(search("en", "harbour")));
        assertEquals(2, search("en", "harbor").size());
        // The settings change after the index was built, and no reindex follows, so the flipped
        // order and the lost fuzzy hits show that settings are read on each search.
        site.settings.put("titleBoost", 0);
        site.settings.put("fuzzy", "false");
        assertEquals(List.of("/en/body", "/en/titled"), urls(search("en", "harbour")));
        assertEquals(List.of(), search("en", "harbor"));
        // The effective title boost mirrors the setting value 0 as a float.
        assertEquals(0f, engine.effectiveTitleBoost("s1"));
    }

    @Test
    void diskIndexLiesInLanguageFoldersAndTheSweepRemovesOnlyLuceneFiles(@TempDir final Path root) throws IOException {
        storage.setStorage("disk");
        storage.setIndexRoot(root.toString());
        final Path siteDir = Files.createDirectories(root.resolve("s1"));
        // These are Lucene-style files plus one foreign file, placed before the first build.
        // Afterwards only notes.txt remains beside the language folders.
        for (final String name : List.of("segments_1", "_0.cfs", "write.lock", "notes.txt")) {
            Files.createFile(siteDir.resolve(name));
        }
        // Two site locales give two folders, en and es, although the page has only en text.
        site.view = new SiteView(Locale.ENGLISH, List.of(Locale.ENGLISH, Locale.forLanguageTag("es")));
        site.page("a", "en", "Apples", "", "red");
        assertEquals(1, engine.indexedDocuments("s1"));
        assertEquals("disk", engine.storageMode());
        try (var files = Files.list(siteDir)) {
            assertEquals(List.of("en", "es", "notes.txt"), files.map(f -> f.getFileName().toString()).sorted().toList());
        }
        try (var files = Files.list(siteDir.resolve("en"))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("segments_")));
        }
        // The sweep runs once per site.
        Files.createFile(siteDir.resolve("segments_9"));
        engine.reindex("s1");
        // segments_9 was made after the first open, so its survival shows the reindex did not
        // sweep again.
        assertTrue(Files.exists(siteDir.resolve("segments_9")));
        // An unsafe site id is served from heap, writing nothing under the root.
        assertEquals(List.of("/en/a"), urls(engine.search(new SearchQuery("../Up", "apples", Locale.ENGLISH, 10))));
        try (var files = Files.list(root)) {
            // After the ../Up search the root still holds only s1.
            assertEquals(List.of("s1"), files.map(f -> f.getFileName().toString()).toList());
        }
    }

    @Test
    void snippetFallsBackToTheDescriptionElseTheBodyClipped() {
        // This is 60 words of 5 characters. Zebra matches only the plain page's title, so its
        // snippet is the body clipped to 40 words, stripped of the trailing space and ended with
        // an ellipsis. The other page shows its description HTML-escaped.
        final String body = "word ".repeat(60);
        site.page("plain", "en", "Zebra", "", body)
                .page("described", "en", "Zebra crossing", "Black & <white> stripes", "road");
        final List<SearchHit> hits = search("en", "zebra");
        assertEquals(2, hits.size());
        for (final SearchHit hit : hits) {
            assertEquals(hit.url().equals("/en/plain") ? "word ".repeat(40).strip() + "…" : "Black &amp; &lt;white&gt; stripes",
                    hit.snippet());
        }
        // The second part starts over with one page, and it needs a reindex because the earlier
        // pages are cached. The body's escaped tag must come out re-escaped around the marked b.
        site.pages.clear();
        site.page("html", "en", "Tags", "", "<p>a &lt;b&gt; tag</p>");
        engine.reindex("s1");
        assertEquals("a &lt;<mark>b</mark>&gt; tag", search("en", "b").get(0).snippet());
    }

    @Test
    void anInvalidationDuringABuildCachesItStaleAndAReentrantSearchAnswersEmpty() {
        site.page("a", "en", "Apples", "", "red");
        // onRead runs inside the build. A search made from there gets an empty list while the
        // build is underway, and the invalidate marks that build stale.
        site.onRead = () -> {
            assertEquals(List.of(), search("en", "apples"));
            engine.invalidate("s1");
        };
        // The stale build still answers with its count, the next call rebuilds and reads the
        // corpus again, and the third call is served from the cache.
        assertEquals(1, engine.indexedDocuments("s1"));
        site.onRead = () -> { };
        assertEquals(1, engine.indexedDocuments("s1"));
        assertEquals(1, engine.indexedDocuments("s1"));
        assertEquals(2, site.reads, "the stale build is redone once, then cached");
    }

    @Test
    void aSearchKeepsItsIndexOpenWhileAnInvalidationOnAnotherThreadReplacesIt() {
        site.page("a", "en", "Apples", "", "red");
        assertEquals(1, engine.indexedDocuments("s1"));
        // The search's settings read blocks until another thread's invalidate finishes, and the
        // search must still answer from the index it already held.
        site.onSettings = () -> CompletableFuture.runAsync(() -> engine.invalidate("s1")).join();
        assertEquals(List.of("/en/a"), urls(search("en", "apples")));
    }

    @Test
    void aCorpusThatThrowsPartwayKeepsThePagesAlreadyRead() {
        site.page("a", "en", "Apples", "", "red").page("b", "en", "Bananas", "", "yellow");
        // The corpus hands out page a and then throws. The build keeps a and counts 1 rather than
        // failing as a whole, unlike the failed view lookup, which gives 0.
        site.failAfter = 1;
        assertEquals(1, engine.indexedDocuments("s1"));
        assertEquals(List.of("/en/a"), urls(search("en", "apples")));
    }
}
