/*
 * Wires the plugin's Spring beans. Storage properties are bound from the
 * runway.plugin.search-lucene prefix, and the LuceneSearchEngine is built from the corpus, sites,
 * settings and those properties. The site event listener and the admin model both receive that
 * same engine. With proxyBeanMethods off, beans reach each other only through method parameters.
 */
package mx.raldaro.searchlucene;

import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.SiteEventListener;
import mx.raldaro.runway.spi.service.Sites;
import mx.raldaro.search.spi.SearchCorpus;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration for the search-lucene plugin: storage properties, the engine itself, its
 * site event listener, and the admin-page model.
 */
@Configuration(proxyBeanMethods = false)
public class SearchLuceneConfig {

    @Bean
    @ConfigurationProperties(prefix = "runway.plugin.search-lucene")
    public LuceneStorageProps searchLuceneStorageProps() {
        return new LuceneStorageProps();
    }

    /**
     * Spring calls close on the engine when the context shuts down.
     */
    @Bean(destroyMethod = "close")
    public LuceneSearchEngine searchLuceneEngine(
            SearchCorpus corpus, Sites sites, PluginSettings settings, LuceneStorageProps storage) {
        return new LuceneSearchEngine(corpus, sites, settings, storage);
    }

    @Bean
    public SiteEventListener searchLuceneSiteEvents(LuceneSearchEngine engine) {
        return new LuceneSiteEvents(engine);
    }

    @Bean
    public LuceneAdminModel searchLuceneAdminModel(LuceneSearchEngine engine) {
        return new LuceneAdminModel(engine);
    }
}
