/*
 * Stands in for the runway host's SPI (the host is not part of this project): only the members
 * that the search-lucene plug-in calls.
 */
package mx.raldaro.search.spi;

import java.util.Locale;

/** One search of one site, in one language, for at most {@code limit} hits. */
public record SearchQuery(String siteId, String text, Locale locale, int limit) {
}
