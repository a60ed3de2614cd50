/*
 * Stands in for the runway host's SPI (the host is not part of this project): only the members
 * that the search-lucene plug-in calls.
 */
package mx.raldaro.runway.spi.model;

import java.util.List;
import java.util.Locale;

/** A site's default locale and its locales. */
public record SiteView(Locale defaultLocale, List<Locale> locales) {
}
