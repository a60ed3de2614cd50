package mx.raldaro.searchlucene;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.Sites;
import mx.raldaro.search.spi.SearchCorpus;
import mx.raldaro.search.spi.SearchHit;
import mx.raldaro.search.spi.SearchQuery;
import mx.raldaro.search.spi.SiteSearchEngine;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.uhighlight.DefaultPassageFormatter;
import org.apache.lucene.search.uhighlight.UnifiedHighlighter;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.MMapDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Lucene-backed {@link SiteSearchEngine}, with one index per language and a per-language analyser.
 * <ul>
 *   <li>{@link #index(String)} serves a cached index from a {@link java.util.concurrent.ConcurrentHashMap}
 *       while it is fresh; otherwise it rebuilds under a per-site monitor, reading the site's corpus through
 *       {@link SearchCorpus} and writing each language into its own {@link Directory} —
 *       {@link ByteBuffersDirectory} (heap) or {@link MMapDirectory} (disk).</li>
 *   <li>{@link #reindex} and the {@link LuceneSiteEvents site-event listener} drop the cached index. A rebuild
 *       that an {@link #invalidate invalidation} raced past is cached as {@link CachedIndex#stale()}, so the
 *       next search rebuilds again, and a search re-entering its own site's build on the same thread
 *       answers empty.</li>
 * </ul>
 */
public class LuceneSearchEngine implements SiteSearchEngine, AutoCloseable {

    /** The engine key. */
    static final String KEY = "search/lucene";

    private static final Logger log = LoggerFactory.getLogger(LuceneSearchEngine.class);

    private static final String F_TITLE = "title";
    private static final String F_DESCRIPTION = "description";
    private static final String F_BODY = "body";
    private static final String S_URL = "s_url";
    private static final String S_TITLE = "s_title";
    private static final String S_DESCRIPTION = "s_description";
    private static final String S_BODY = "s_body";

    /** Freshness window: how long one built index answers searches before it is rebuilt. */
    private static final long FRESHNESS_MILLIS = 30_000L;
    private static final int SNIPPET_MAX = 200;

    /** Caps the analysed terms a query considers. */
    private static final int MAX_QUERY_TERMS = 32;

    /** Slop for the near-phrase match — tolerates a small gap between the matched terms. */
    private static final int NEAR_SLOP = 1;

    /** Control chars the highlighter wraps matches in; {@link #markup} turns them into {@code <mark>} tags. */
    private static final char MARK_OPEN_CH = '\u0001';
    private static final char MARK_CLOSE_CH = '\u0002';
    private static final String MARK_OPEN = String.valueOf(MARK_OPEN_CH);
    private static final String MARK_CLOSE = String.valueOf(MARK_CLOSE_CH);

    /** A site id as a directory name under the index root — lowercase slug charset, no separators, so no traversal. */
    private static final Pattern SAFE_SITE_ID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");

    /** A language as a directory name — lowercase letters, no separators, so no traversal. */
    private static final Pattern SAFE_LANGUAGE = Pattern.compile("[a-z]{2,8}");

    /** Reads the corpus a search indexes. */
    private final SearchCorpus corpus;
    private final Sites sites;
    private final PluginSettings settings;
    private final LuceneStorageProps storage;
    private final LocaleAnalyzers analyzers = new LocaleAnalyzers();
    private final Map<String, CachedIndex> cache = new ConcurrentHashMap<>();
    /**
     * Per-site monitors that serialise index rebuilds, so concurrent searches of one cold site build its
     * index once while different sites build in parallel.
     */
    private final Map<String, Object> locks = new ConcurrentHashMap<>();
    // Bumped on every invalidation; a build compares it before and after to detect a race.
    private final AtomicLong generation = new AtomicLong();
    // The site directories a deleteOldLayout sweep has already visited — so the listing runs once per site per process.
    private final Set<Path> oldLayoutChecked = ConcurrentHashMap.newKeySet();
    /**
     * The site ids whose index build is running on THIS thread — a search re-entering the same site's
     * build from this thread answers empty instead of rebuilding it.
     */
    private static final ThreadLocal<Set<String>> BUILDING = ThreadLocal.withInitial(HashSet::new);

    public LuceneSearchEngine(final SearchCorpus corpus, final Sites sites, final PluginSettings settings,
                              final LuceneStorageProps storage) {
        this.corpus = Objects.requireNonNull(corpus, "corpus");
        this.sites = Objects.requireNonNull(sites, "sites");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.storage = Objects.requireNonNull(storage, "storage");
    }

    /** One language's index: the open directory, its analyser, and the doc count. */
    private record LanguageIndex(Directory dir, Analyzer analyzer, int documents) {
    }

    /**
     * A per-language index set for one site, built together. {@link #forQuery} resolves the query's
     * language (exact, then the site default). The cache and each search using it hold a reference;
     * {@link #close} drops one, and the last closes every directory.
     */
    private record CachedIndex(Map<String, LanguageIndex> languages, String defaultLanguage, int items, long builtAtMillis,
                               AtomicInteger references) {

        /** The same index flagged stale, so it expires on the next search. */
        CachedIndex stale() {
            return new CachedIndex(languages, defaultLanguage, items, 0L, references);
        }

        /** Takes a reference for a search; {@code false} once the index is closed. */
        boolean acquire() {
            return references.getAndUpdate(n -> n > 0 ? n + 1 : n) > 0;
        }

        LanguageIndex forQuery(final Locale locale) {
            final LanguageIndex index = languages.get(locale.getLanguage());
            return index != null ? index : languages.get(defaultLanguage);
        }

        void close() {
            if (references.decrementAndGet() == 0) {
                languages.values().forEach(l -> LuceneSearchEngine.closeQuietly(l.dir()));
            }
        }
    }

    @Override
    public String key() {
        return KEY;
    }

    @Override
    public int priority() {
        return 100;
    }

    /**
     * {@inheritDoc} — ranked, analysed, boosted. A blank query, or one site's index answering nothing,
     * returns an empty list.
     */
    @Override
    public List<SearchHit> search(final SearchQuery query) {
        // A re-entrant search from this thread's own build of the same site answers empty.
        if (BUILDING.get().contains(query.siteId())) {
            return List.of();
        }
        CachedIndex cached;
        LanguageIndex index;
        try {
            // The search holds a reference, so a rebuild or invalidation closes the index only after it.
            do {
                cached = index(query.siteId());
                index = cached.forQuery(query.locale());
            } while (!cached.acquire());
        } catch (final RuntimeException e) {
            log.warn("lucene index unavailable for site '{}': {}", query.siteId(), e.toString());
            return List.of();
        }
        try {
            if (index == null || index.documents() == 0) {
                return List.of();
            }
            final List<String> terms = analyze(index.analyzer(), query.text());
            if (terms.isEmpty()) {
                return List.of();
            }
            final RankingConfig ranking = ranking(query.siteId());
            final Query q = buildQuery(terms, ranking);
            try (DirectoryReader reader = DirectoryReader.open(index.dir())) {
                final IndexSearcher searcher = new IndexSearcher(reader);
                final TopDocs top = searcher.search(q, Math.max(1, query.limit()));
                // One highlighter pass over the page; a hit without a highlighted passage falls back to plain text.
                final String[] highlights = highlight(searcher, index.analyzer(), q, top);
                final StoredFields stored = searcher.storedFields();
                final MatchedForms matched = MatchedForms.forQuery(index.analyzer(), terms, ranking.fuzzy());
                final List<SearchHit> hits = new ArrayList<>(top.scoreDocs.length);
                for (int i = 0; i < top.scoreDocs.length; i++) {
                    final ScoreDoc sd = top.scoreDocs[i];
                    final Document d = stored.document(sd.doc);
                    // The matched forms found in the hit's stored title, description and body.
                    final List<String> forms = matched.in(List.of(nonNull(d.get(S_TITLE)), nonNull(d.get(S_DESCRIPTION)), nonNull(d.get(S_BODY))));
                    hits.add(new SearchHit(d.get(S_URL), d.get(S_TITLE), snippet(highlights[i], d), sd.score, forms));
                }
                return List.copyOf(hits);
            } catch (final IOException | RuntimeException e) {
                // Reading the index failed — fail open with an empty result.
                log.warn("lucene search failed for site '{}': {}", query.siteId(), e.toString());
                return List.of();
            }
        } finally {
            cached.close();
        }
    }

    /**
     * {@inheritDoc} Refreshes the corpus, drops the cached index and rebuilds it, returning the rebuilt
     * index's item count.
     */
    @Override
    public int reindex(final String siteId) {
        corpus.refresh(siteId);
        invalidate(siteId);
        return indexedDocuments(siteId);
    }

    /** {@inheritDoc} The current index's item count, building it if needed; {@code 0} if that fails. */
    @Override
    public int indexedDocuments(final String siteId) {
        try {
            return index(siteId).items();
        } catch (final RuntimeException e) {
            return 0;
        }
    }

    /** {@inheritDoc} The site's in-force title boost. */
    @Override
    public float effectiveTitleBoost(final String siteId) {
        return ranking(siteId).titleBoost();
    }

    /** {@code heap} or {@code disk}. */
    public String storageMode() {
        return storage.isDisk() ? "disk" : "heap";
    }

    /**
     * Drops one site's built index — the next search rereads the corpus and rebuilds. Bumps the
     * {@link #generation} first so a rebuild already in flight is cached as stale.
     */
    void invalidate(final String siteId) {
        generation.incrementAndGet();
        evict(siteId);
    }

    /** Removes {@code siteId}'s cached index and closes it, once no search holds it, if one was there. */
    private void evict(final String siteId) {
        final CachedIndex removed = cache.remove(siteId);
        if (removed != null) {
            removed.close();
        }
    }

    /** Closes every site's index directory and the analysers. */
    @Override
    public void close() {
        cache.values().forEach(CachedIndex::close);
        cache.clear();
        analyzers.close();
    }

    private CachedIndex index(final String siteId) {
        final long now = System.currentTimeMillis();
        // The hot path: a fresh index is served without a lock.
        CachedIndex cached = cache.get(siteId);
        if (cached != null && now - cached.builtAtMillis() < FRESHNESS_MILLIS) {
            return cached;
        }
        // A cold or stale index: serialise on the site's monitor and re-check, so waiters reuse the first build.
        synchronized (locks.computeIfAbsent(siteId, k -> new Object())) {
            cached = cache.get(siteId);
            if (cached != null && System.currentTimeMillis() - cached.builtAtMillis() < FRESHNESS_MILLIS) {
                return cached;
            }
            // An invalidation during the build moves the generation; such an index is cached as stale.
            final long started = generation.get();
            // Mark this site as building on this thread, so a re-entrant search of it answers empty.
            BUILDING.get().add(siteId);
            final CachedIndex fresh;
            try {
                fresh = build(siteId);
            } finally {
                BUILDING.get().remove(siteId);
            }
            final CachedIndex toCache = generation.get() == started ? fresh : fresh.stale();
            // Swap in the built index and close the superseded one once no search holds it.
            final CachedIndex prev = cache.put(siteId, toCache);
            if (prev != null) {
                prev.close();
            }
            return toCache;
        }
    }

    /** One language's view of a page. */
    private record IndexedText(String url, String title, String description, String body) {
    }

    /** One corpus page: its primary view, and the languages it carries text in. */
    private record Item(IndexedText primary, Set<String> languages) {
    }

    /**
     * Groups the pages' texts by language — every page once into each of its own languages, then, per
     * language the site has, every page WITHOUT a text there once more in its primary view. The item count
     * is the page count.
     */
    private CachedIndex build(final String siteId) {
        final SiteView site = sites.find(siteId).orElse(null);
        final Locale siteDefault = site == null ? Locale.ENGLISH : site.defaultLocale();
        final Map<String, List<IndexedText>> own = new LinkedHashMap<>();
        final List<Item> items = new ArrayList<>();
        try {
            for (final CatalogEntry entry : corpus.corpus(siteId)) {
                final Locale primary = entry.ref().primaryLocale(siteDefault);
                final Set<String> languages = new LinkedHashSet<>();
                IndexedText primaryText = null;
                // An entry without locales carries its content in the site default.
                final List<Locale> locales = entry.ref().locales().isEmpty() ? List.of(siteDefault) : entry.ref().locales();
                for (final Locale locale : locales) {
                    if (!languages.add(locale.getLanguage())) {
                        continue; // regional variants collapse to one analysed view per language
                    }
                    final IndexedText text = text(siteId, entry, locale);
                    own.computeIfAbsent(locale.getLanguage(), k -> new ArrayList<>()).add(text);
                    if (locale.getLanguage().equals(primary.getLanguage())) {
                        primaryText = text;
                    }
                }
                items.add(new Item(primaryText != null ? primaryText : text(siteId, entry, primary), Set.copyOf(languages)));
            }
        } catch (final RuntimeException e) {
            // A corpus read that throws partway keeps every page already read.
            log.warn("lucene corpus read failed for site '{}': {}", siteId, e.toString());
        }
        final Set<String> viewLanguages = new LinkedHashSet<>();
        viewLanguages.add(siteDefault.getLanguage());
        if (site != null) {
            site.locales().forEach(l -> viewLanguages.add(l.getLanguage()));
        }
        viewLanguages.addAll(own.keySet());
        final Map<String, LanguageIndex> indexes = new HashMap<>();
        for (final String language : viewLanguages) {
            final List<IndexedText> view = new ArrayList<>(own.getOrDefault(language, List.of()));
            for (final Item item : items) {
                if (!item.languages().contains(language)) {
                    view.add(item.primary());
                }
            }
            indexes.put(language, write(siteId, language, view));
        }
        return new CachedIndex(Map.copyOf(indexes), siteDefault.getLanguage(), items.size(), System.currentTimeMillis(),
                new AtomicInteger(1));
    }

    private IndexedText text(final String siteId, final CatalogEntry entry, final Locale locale) {
        final String title = localized(entry.ref().title(), locale, entry.ref().id());
        final String description = localized(entry.ref().description(), locale, "");
        final String body = HtmlText.toText(corpus.indexableText(siteId, entry, locale));
        return new IndexedText(entry.pathFor(locale), title, description, body);
    }

    /**
     * Writes {@code texts} into one fresh directory under one language's analyser. The directory is
     * returned even when the write fails part-way.
     */
    private LanguageIndex write(final String siteId, final String language, final List<IndexedText> texts) {
        final Analyzer analyzer = analyzers.forLanguage(language);
        Directory dir;
        try {
            dir = newDirectory(siteId, language);
        } catch (final IOException e) {
            // The disk directory could not be opened — fall back to a heap index so the site keeps serving.
            log.warn("lucene directory init failed for site '{}' ({}), falling back to heap: {}",
                    siteId, language, e.toString());
            dir = new ByteBuffersDirectory();
        }
        int docs = 0;
        try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(analyzer))) {
            writer.deleteAll();
            for (final IndexedText text : texts) {
                final Document doc = new Document();
                doc.add(new TextField(F_TITLE, text.title(), Field.Store.NO));
                doc.add(new TextField(F_DESCRIPTION, text.description(), Field.Store.NO));
                // Stored, so the hit's passage can be highlighted at query time.
                doc.add(new TextField(F_BODY, text.body(), Field.Store.YES));
                doc.add(new StoredField(S_URL, text.url()));
                doc.add(new StoredField(S_TITLE, text.title()));
                doc.add(new StoredField(S_DESCRIPTION, text.description()));
                doc.add(new StoredField(S_BODY, text.body()));
                writer.addDocument(doc);
                ++docs;
            }
        } catch (final IOException | RuntimeException e) {
            log.warn("lucene index build failed for site '{}' ({}): {}", siteId, language, e.toString());
        }
        return new LanguageIndex(dir, analyzer, docs);
    }

    /**
     * Whether a directory file is one of Lucene's — the segment, lock and codec files a
     * {@link #deleteOldLayout} sweep removes and nothing else.
     */
    static boolean isLuceneFile(final String name) {
        return name.startsWith("segments") || name.equals("write.lock")
                || IndexFileNames.CODEC_FILE_PATTERN.matcher(name).matches();
    }

    /**
     * The directory one language of a site's index writes into: a heap {@link ByteBuffersDirectory}, or
     * a per-language subdirectory of {@code {indexRoot}/{siteId}}.
     */
    private Directory newDirectory(final String siteId, final String language) throws IOException {
        if (!storage.isDisk()) {
            return new ByteBuffersDirectory();
        }
        if (!SAFE_SITE_ID.matcher(siteId).matches()) {
            throw new IOException("unsafe site id for a disk index: '" + siteId + "'");
        }
        if (!SAFE_LANGUAGE.matcher(language).matches()) {
            throw new IOException("unsafe language for a disk index: '" + language + "'");
        }
        // Belt and suspenders: the strict charset above already forbids '..' and separators, but resolve
        // the path against the root and verify it stays inside before touching the filesystem.
        final Path root = Path.of(storage.getIndexRoot()).toAbsolutePath().normalize();
        final Path siteDir = root.resolve(siteId).normalize();
        final Path languageDir = siteDir.resolve(language).normalize();
        if (!languageDir.startsWith(root) || !languageDir.getParent().equals(siteDir)) {
            throw new IOException("index path escapes the index root: " + languageDir);
        }
        Files.createDirectories(languageDir);
        deleteOldLayout(siteDir);
        return new MMapDirectory(languageDir);
    }

    /**
     * Once per site per process, deletes Lucene files lying directly in the site directory (an index
     * written there rather than in a language subdirectory). Only Lucene's own files ({@link #isLuceneFile})
     * are removed.
     */
    private void deleteOldLayout(final Path siteDir) {
        if (!oldLayoutChecked.add(siteDir)) {
            return;
        }
        try (Stream<Path> files = Files.list(siteDir)) {
            files.filter(Files::isRegularFile)
                    .filter(f -> isLuceneFile(f.getFileName().toString()))
                    .forEach(f -> {
                        try {
                            Files.deleteIfExists(f);
                        } catch (final IOException ignored) {
                            // Best-effort only.
                        }
                    });
        } catch (final IOException ignored) {
            // Directory not listable — nothing to remove.
        }
    }

    /**
     * The query: per-term title, description and body clauses (title and description boosted, plus
     * fuzzy body and title clauses when enabled), exact title and body phrases and a near phrase for
     * multi-term queries, and an all-terms-anywhere conjunction. The phrase and all-terms leaves are
     * wrapped in a {@link ConstantScoreQuery} boosted by their {@link RankingConfig} tier.
     */
    Query buildQuery(final List<String> terms, final RankingConfig cfg) {
        final BooleanQuery.Builder root = new BooleanQuery.Builder();

        final BooleanQuery.Builder anyTerms = new BooleanQuery.Builder();
        for (final String term : terms) {
            anyTerms.add(new BoostQuery(new TermQuery(new Term(F_TITLE, term)), cfg.titleBoost()), BooleanClause.Occur.SHOULD);
            anyTerms.add(new BoostQuery(new TermQuery(new Term(F_DESCRIPTION, term)), cfg.descriptionBoost()), BooleanClause.Occur.SHOULD);
            anyTerms.add(new TermQuery(new Term(F_BODY, term)), BooleanClause.Occur.SHOULD);
            if (cfg.fuzzy()) {
                final int edits = maxEdits(term);
                if (edits > 0) {
                    anyTerms.add(new BoostQuery(fuzzy(F_BODY, term, edits), cfg.fuzzyBoost()), BooleanClause.Occur.SHOULD);
                    anyTerms.add(new BoostQuery(fuzzy(F_TITLE, term, edits), cfg.fuzzyBoost()), BooleanClause.Occur.SHOULD);
                }
            }
        }
        root.add(anyTerms.build(), BooleanClause.Occur.SHOULD);

        if (terms.size() > 1) {
            root.add(constant(phrase(F_TITLE, terms, 0), cfg.tierPhraseTitle()), BooleanClause.Occur.SHOULD);
            root.add(constant(phrase(F_BODY, terms, 0), cfg.tierPhraseBody()), BooleanClause.Occur.SHOULD);
            root.add(constant(phrase(F_BODY, terms, NEAR_SLOP), cfg.tierNearPhrase()), BooleanClause.Occur.SHOULD);
        }
        root.add(constant(allTermsAnywhere(terms), cfg.tierAllTerms()), BooleanClause.Occur.SHOULD);
        return root.build();
    }

    /** The leaf as a constant score, boosted by the tier multiplier. */
    private static Query constant(final Query q, final float score) {
        return new BoostQuery(new ConstantScoreQuery(q), score);
    }

    /** An exact (slop {@code 0}) or sloppy ({@code slop > 0}) phrase over {@code field}. */
    private static Query phrase(final String field, final List<String> terms, final int slop) {
        final PhraseQuery.Builder p = new PhraseQuery.Builder().setSlop(slop);
        for (final String term : terms) {
            p.add(new Term(field, term));
        }
        return p.build();
    }

    /** Every term matching somewhere across any field, as a conjunction of per-term disjunctions. */
    private static Query allTermsAnywhere(final List<String> terms) {
        final BooleanQuery.Builder all = new BooleanQuery.Builder();
        for (final String term : terms) {
            final BooleanQuery.Builder anyField = new BooleanQuery.Builder();
            anyField.add(new TermQuery(new Term(F_TITLE, term)), BooleanClause.Occur.SHOULD);
            anyField.add(new TermQuery(new Term(F_DESCRIPTION, term)), BooleanClause.Occur.SHOULD);
            anyField.add(new TermQuery(new Term(F_BODY, term)), BooleanClause.Occur.SHOULD);
            all.add(anyField.build(), BooleanClause.Occur.MUST);
        }
        return all.build();
    }

    private static FuzzyQuery fuzzy(final String field, final String term, final int edits) {
        return new FuzzyQuery(new Term(field, term), edits, 1, FuzzyQuery.defaultMaxExpansions, true);
    }

    /** Fuzzy tolerance by term length — none for up to 2 chars, one edit up to 5, two beyond. */
    static int maxEdits(final String term) {
        final int len = term.length();
        if (len <= 2) {
            return 0;
        }
        return len <= 5 ? 1 : 2;
    }

    /**
     * Highlights {@code top}'s hits in the body field with the {@link UnifiedHighlighter} and returns one
     * passage per hit ({@code null} where there is none). On failure every entry is {@code null}, so the
     * hits fall back to plain snippets.
     */
    private static String[] highlight(final IndexSearcher searcher, final Analyzer analyzer,
                                      final Query query, final TopDocs top) {
        if (top.scoreDocs.length == 0) {
            return new String[0];
        }
        try {
            // Matches are wrapped in the mark characters, unescaped; markup() escapes the passage.
            final UnifiedHighlighter highlighter = UnifiedHighlighter.builder(searcher, analyzer)
                    .withFormatter(new DefaultPassageFormatter(MARK_OPEN, MARK_CLOSE, " … ", false))
                    .build();
            return highlighter.highlight(F_BODY, query, top, 1);
        } catch (final IOException | RuntimeException e) {
            log.debug("lucene highlighting failed, falling back to plain snippets: {}", e.toString());
            return new String[top.scoreDocs.length];
        }
    }

    /**
     * One hit's snippet: the marked-up highlight when the passage carries a mark; otherwise the stored
     * description, else the body, clipped to {@link #SNIPPET_MAX} and HTML-escaped.
     */
    private static String snippet(final String highlighted, final Document doc) {
        if (highlighted != null && highlighted.indexOf(MARK_OPEN_CH) >= 0) {
            return markup(highlighted);
        }
        final String description = doc.get(S_DESCRIPTION);
        final String base = (description == null || description.isBlank()) ? doc.get(S_BODY) : description;
        if (base == null || base.isBlank()) {
            return "";
        }
        final String flat = base.strip();
        return markup(flat.length() <= SNIPPET_MAX ? flat : flat.substring(0, SNIPPET_MAX).stripTrailing() + "…");
    }

    /**
     * Escapes the passage text as HTML, then turns only the mark characters the passage formatter
     * emitted into {@code <mark>} tags.
     */
    private static String markup(final String passage) {
        final String escaped = passage
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
        return escaped.replace(MARK_OPEN, "<mark>").replace(MARK_CLOSE, "</mark>").strip();
    }

    /** Analyses {@code text} with {@code analyzer}'s own chain, returning the resulting terms (order preserved). */
    private static List<String> analyze(final Analyzer analyzer, final String text) {
        final List<String> out = new ArrayList<>();
        try (TokenStream ts = analyzer.tokenStream(F_BODY, text)) {
            final CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
            ts.reset();
            while (ts.incrementToken() && out.size() < MAX_QUERY_TERMS) {
                out.add(term.toString());
            }
            ts.end();
        } catch (final IOException e) {
            return List.of();
        }
        return out;
    }

    /** The site's ranking, read fresh per call. */
    private RankingConfig ranking(final String siteId) {
        return RankingConfig.from(settings.site(siteId).values());
    }

    /** The translation for {@code locale}, else any present one, else the fallback (a blank one counts as absent). */
    private static String localized(final Map<String, String> byLocale, final Locale locale, final String fallback) {
        String v = byLocale.get(locale.getLanguage());
        if (v == null || v.isBlank()) {
            v = byLocale.values().stream().filter(x -> x != null && !x.isBlank()).findFirst().orElse(null);
        }
        return v == null || v.isBlank() ? fallback : v;
    }

    private static String nonNull(final String value) {
        return value == null ? "" : value;
    }

    private static void closeQuietly(final Directory dir) {
        try {
            dir.close();
        } catch (final IOException | UncheckedIOException e) {
            log.debug("failed to close a lucene directory: {}", e.toString());
        }
    }
}
