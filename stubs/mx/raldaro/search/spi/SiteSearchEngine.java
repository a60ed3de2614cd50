/*
 * Stands in for the runway host's SPI (the host is not part of this project): only the members
 * that the search-lucene plug-in calls.
 */
package mx.raldaro.search.spi;

import java.util.List;

/** A site-search engine the host picks by key and priority. */
public interface SiteSearchEngine {

    String key();

    int priority();

    List<SearchHit> search(SearchQuery query);

    /** Refreshes and rebuilds a site's index; the page count. */
    int reindex(String siteId);

    int indexedDocuments(String siteId);

    float effectiveTitleBoost(String siteId);
}
