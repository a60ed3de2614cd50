/*
 * Stands in for the runway host's SPI (the host is not part of this project): only the members
 * that the search-lucene plug-in calls.
 */
package mx.raldaro.runway.spi.service;

import java.util.Optional;

import mx.raldaro.runway.spi.model.SiteView;

/** The host's sites. */
public interface Sites {

    Optional<SiteView> find(String siteId);
}
