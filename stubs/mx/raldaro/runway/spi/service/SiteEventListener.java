/*
 * Stands in for the runway host's SPI (the host is not part of this project): only the members
 * that the search-lucene plug-in calls.
 */
package mx.raldaro.runway.spi.service;

import mx.raldaro.runway.spi.model.CatalogChange;

/** Told by the host of every catalog change. */
public interface SiteEventListener {

    /** When in the host's handling of a change a listener runs. */
    enum Phase {
        CONSUMER
    }

    Phase phase();

    void onCatalogChanged(CatalogChange change);
}
