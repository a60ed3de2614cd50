/*
 * Stands in for the runway host's SPI (the host is not part of this project): only the members
 * that the search-lucene plug-in calls.
 */
package mx.raldaro.runway.spi.model;

/** A change to one site's catalog. */
public record CatalogChange(String siteId) {
}
