/*
 * Stands in for the runway host's SPI (the host is not part of this project): only the members
 * that the search-lucene plug-in calls.
 */
package mx.raldaro.runway.spi.model;

import java.util.Locale;

/** One page of a site's catalog. */
public interface CatalogEntry {

    CatalogRef ref();

    /** The page's URL path in that language. */
    String pathFor(Locale locale);
}
