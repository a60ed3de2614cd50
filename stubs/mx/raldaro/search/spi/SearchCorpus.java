/*
 * Stands in for the runway host's SPI (the host is not part of this project): only the members
 * that the search-lucene plug-in calls.
 */
package mx.raldaro.search.spi;

import java.util.Locale;

import mx.raldaro.runway.spi.model.CatalogEntry;

/** The pages of a site that a search engine indexes. */
public interface SearchCorpus {

    Iterable<? extends CatalogEntry> corpus(String siteId);

    /** Drops what the host keeps of a site's pages, so the next corpus call rereads them. */
    void refresh(String siteId);

    /** The page's body in that language, as HTML. */
    String indexableText(String siteId, CatalogEntry entry, Locale locale);
}
