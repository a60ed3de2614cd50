/*
 * Stands in for the runway host (the host is not part of this project): loads the plug-in's
 * SearchLuceneConfig into a Spring context with the content of a folder, then takes typed
 * commands on standard input in place of the host's search box, events and dashboard.
 * Start: StubHost CONTENT_DIR [--runway.plugin.search-lucene.storage=disk ...]
 */
package mx.raldaro.runway.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.service.SiteEventListener;
import mx.raldaro.search.spi.SearchHit;
import mx.raldaro.search.spi.SearchQuery;
import mx.raldaro.search.spi.SiteSearchEngine;
import mx.raldaro.searchlucene.LuceneAdminModel;
import mx.raldaro.searchlucene.SearchLuceneConfig;

import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/** The stand-in host: a Spring context with the plug-in, and a command loop. */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties
@Import(SearchLuceneConfig.class)
public class StubHost {

    private static final String USAGE =
            "usage: search SITE LANG WORDS... | reindex SITE | change SITE | admin SITE | quit";

    public static void main(final String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: StubHost CONTENT_DIR [--runway.plugin.search-lucene.storage=disk ...]");
            System.exit(2);
        }
        final FolderContent content = new FolderContent(Path.of(args[0]));
        final SpringApplication app = new SpringApplication(StubHost.class);
        app.setBannerMode(Banner.Mode.OFF);
        app.setLogStartupInfo(false);
        app.addInitializers(ctx -> ctx.getBeanFactory().registerSingleton("folderContent", content));
        try (ConfigurableApplicationContext ctx = app.run(Arrays.copyOfRange(args, 1, args.length))) {
            final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null && !line.strip().equals("quit")) {
                final String[] words = line.strip().split("\\s+");
                switch (words.length > 1 ? words[0] : "") {
                    case "search" -> {
                        if (words.length < 4) {
                            System.out.println(USAGE);
                        } else {
                            search(ctx, words);
                        }
                    }
                    case "reindex" -> System.out.println(ctx.getBean(SiteSearchEngine.class).reindex(words[1]));
                    case "change" -> {
                        content.refresh(words[1]);
                        ctx.getBeansOfType(SiteEventListener.class).values()
                                .forEach(l -> l.onCatalogChanged(new CatalogChange(words[1])));
                        System.out.println("changed " + words[1]);
                    }
                    case "admin" -> {
                        final LuceneAdminModel admin = ctx.getBean(LuceneAdminModel.class);
                        System.out.println("indexedPages=" + admin.indexedPages(words[1])
                                + " engineKey=" + admin.engineKey() + " titleBoost=" + admin.titleBoost(words[1])
                                + " storageMode=" + admin.storageMode());
                    }
                    default -> System.out.println(USAGE);
                }
            }
        }
    }

    private static void search(final ConfigurableApplicationContext ctx, final String[] words) {
        final String text = String.join(" ", Arrays.copyOfRange(words, 3, words.length));
        final var hits = ctx.getBean(SiteSearchEngine.class)
                .search(new SearchQuery(words[1], text, Locale.forLanguageTag(words[2]), 10));
        if (hits.isEmpty()) {
            System.out.println("no hits");
        }
        for (final SearchHit hit : hits) {
            System.out.printf("%.3f %s | %s | %s | %s%n",
                    hit.score(), hit.url(), hit.title(), hit.snippet(), hit.matchedForms());
        }
    }
}
