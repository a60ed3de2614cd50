/*
 * Stands in for the runway host's SPI (the host is not part of this project): only the members
 * that the search-lucene plug-in calls.
 */
package mx.raldaro.search.spi;

import java.util.List;

/** One hit: the page, a snippet (HTML), its score and the word forms that matched. */
public record SearchHit(String url, String title, String snippet, float score, List<String> matchedForms) {
}
