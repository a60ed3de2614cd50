/*
 * Each catalog change is passed to the engine's invalidate for its site id, which also bumps the
 * engine's shared generation, so a rebuild already running for any site gets cached as stale.
 */
package mx.raldaro.searchlucene;

import java.util.Objects;

import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.service.SiteEventListener;

/**
 * Drops a changed site's cached index in {@link SiteEventListener.Phase#CONSUMER}, so the next search
 * rereads the corpus and rebuilds.
 */
final class LuceneSiteEvents implements SiteEventListener {

    private final LuceneSearchEngine engine;

    LuceneSiteEvents(final LuceneSearchEngine engine) {
        this.engine = Objects.requireNonNull(engine, "engine");
    }

    @Override
    public Phase phase() {
        return Phase.CONSUMER;
    }

    @Override
    public void onCatalogChanged(final CatalogChange change) {
        // Only the eviction happens on this thread; the rebuild waits until the next search or
        // indexedDocuments call for the site.
        engine.invalidate(change.siteId());
    }
}
