/*
 * Stands in for the runway host's SPI (the host is not part of this project): only the members
 * that the search-lucene plug-in calls.
 */
package mx.raldaro.runway.spi.service;

import java.util.Map;

/** A plug-in's settings, per site. */
public interface PluginSettings {

    SiteSettings site(String siteId);

    /** One site's settings, loosely typed. */
    record SiteSettings(Map<String, Object> values) {
    }
}
