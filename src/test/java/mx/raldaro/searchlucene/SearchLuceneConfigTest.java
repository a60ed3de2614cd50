/*
 * Boots the plug-in's Spring configuration through StubHost with a TestSite registered as a bean,
 * then checks what the host sees. That covers the engine's key and priority, disk storage bound
 * from command-line properties, closing that drops the index, catalog-change listeners that
 * refresh search, and an admin model reading the same engine.
 */
package mx.raldaro.searchlucene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import mx.raldaro.runway.host.StubHost;
import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.service.SiteEventListener;
import mx.raldaro.search.spi.SearchHit;
import mx.raldaro.search.spi.SearchQuery;
import mx.raldaro.search.spi.SiteSearchEngine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/** The plug-in loaded into a Spring context as the host loads it, over an in-memory site. */
class SearchLuceneConfigTest {

    /**
     * The site starts with one page, so each context first indexes one page for s1.
     */
    private final TestSite site = new TestSite().page("a", "en", "Apples", "", "<p>red apples</p>");

    private ConfigurableApplicationContext start(final String... args) {
        final SpringApplication app = new SpringApplication(StubHost.class);
        app.setBannerMode(Banner.Mode.OFF);
        app.setLogStartupInfo(false);
        // The TestSite singleton is registered before the context refreshes, so the plug-in's
        // beans can be wired to it as corpus, sites and settings.
        app.addInitializers(ctx -> ctx.getBeanFactory().registerSingleton("site", site));
        return app.run(args);
    }

    @Test
    void theHostLoadsTheEngineWithItsStorageSettingsAndClosesIt(@TempDir final Path root) {
        final SiteSearchEngine engine;
        // The values carry stray spaces, which the storage properties trim after Spring binds
        // them.
        try (var ctx = start("--runway.plugin.search-lucene.storage= Disk",
                "--runway.plugin.search-lucene.index-root= " + root + " ")) {
            engine = ctx.getBean(SiteSearchEngine.class);
            assertEquals("search/lucene", engine.key());
            assertEquals(100, engine.priority());
            assertEquals(1, engine.indexedDocuments("s1"));
            assertTrue(Files.isDirectory(root.resolve("s1").resolve("en")));
        }
        // The closed engine dropped its index, so it reads the corpus again.
        engine.indexedDocuments("s1");
        // There are two reads: the build inside the context and the rebuild after close.
        assertEquals(2, site.reads);
    }

    @Test
    void aCatalogChangeSentToTheListenersMakesTheNextSearchReadTheChangedCorpus() {
        try (var ctx = start()) {
            final SiteSearchEngine engine = ctx.getBean(SiteSearchEngine.class);
            final SearchQuery query = new SearchQuery("s1", "pears", Locale.ENGLISH, 10);
            // This first search builds the index without pears, and the index is kept, so the new
            // page becomes findable only through the listeners.
            assertEquals(List.of(), engine.search(query));
            site.page("b", "en", "Pears", "", "<p>green pears</p>");
            // Every listener bean is called, as the host would call them, and each must declare
            // the CONSUMER phase.
            for (final SiteEventListener listener : ctx.getBeansOfType(SiteEventListener.class).values()) {
                assertEquals(SiteEventListener.Phase.CONSUMER, listener.phase());
                listener.onCatalogChanged(new CatalogChange("s1"));
            }
            assertEquals(List.of("/en/b"), engine.search(query).stream().map(SearchHit::url).toList());
        }
    }

    @Test
    void theAdminModelShowsTheSharedEnginesFigures() {
        // The boost is given as text, and the admin model shows it back as 12.5.
        site.settings.put("titleBoost", "12.5");
        try (var ctx = start()) {
            final LuceneAdminModel admin = ctx.getBean(LuceneAdminModel.class);
            assertEquals(1, admin.indexedPages("s1"));
            assertEquals("search/lucene", admin.engineKey());
            assertEquals("12.5", admin.titleBoost("s1"));
            assertEquals("heap", admin.storageMode());
            site.page("b", "en", "Pears", "", "<p>green pears</p>");
            // getBean by type fails unless exactly one listener bean exists.
            ctx.getBean(SiteEventListener.class).onCatalogChanged(new CatalogChange("s1"));
            // The count rises to 2 after the change, so the admin model reads the same engine that
            // the listener refreshed.
            assertEquals(2, admin.indexedPages("s1"));
        }
    }
}
