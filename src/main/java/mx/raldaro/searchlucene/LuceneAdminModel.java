/*
 * Gives a dashboard read-only figures for one site by passing each request to the search engine
 * given at construction.
 */
package mx.raldaro.searchlucene;

public class LuceneAdminModel {

    private final LuceneSearchEngine engine;

    public LuceneAdminModel(LuceneSearchEngine engine) {
        this.engine = engine;
    }

    /** Indexed pages, for the dashboard counter. */
    public int indexedPages(String siteId) {
        return engine.indexedDocuments(siteId);
    }

    public String engineKey() {
        return LuceneSearchEngine.KEY;
    }

    /** Effective title boost for the site, as text. */
    public String titleBoost(String siteId) {
        // The engine's boost value is turned into text with String.valueOf before it is returned.
        return String.valueOf(engine.effectiveTitleBoost(siteId));
    }

    public String storageMode() {
        return engine.storageMode();
    }
}
