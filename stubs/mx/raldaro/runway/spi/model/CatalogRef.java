/*
 * Stands in for the runway host's SPI (the host is not part of this project): only the members
 * that the search-lucene plug-in calls.
 */
package mx.raldaro.runway.spi.model;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A page's id, its titles and descriptions by language, and its locales (the first is its primary). */
public record CatalogRef(String id, Map<String, String> title, Map<String, String> description, List<Locale> locales) {

    /** The page's first locale, else the fallback. */
    public Locale primaryLocale(Locale fallback) {
        return locales.isEmpty() ? fallback : locales.get(0);
    }
}
