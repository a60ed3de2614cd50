/*
 * Stands in for the runway host's content side (the host is not part of this project): the
 * corpus, the sites and the plugin settings, read (UTF-8) from a content folder with one
 * subfolder a site. <site>/site.properties holds defaultLocale, locales (comma-separated) and the
 * site's plugin settings; <site>/pages/<id>.properties holds one page: locales (the first is its
 * primary), title.<lang>, description.<lang> and body.<lang> (HTML).
 */
package mx.raldaro.runway.host;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.CatalogRef;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.Sites;
import mx.raldaro.search.spi.SearchCorpus;

/** The sites, pages and settings of a content folder; pages are kept as read until a refresh. */
final class FolderContent implements SearchCorpus, Sites, PluginSettings {

    /** One page as read from disk, with its HTML bodies by language. */
    private record Page(CatalogRef ref, Map<String, String> bodies) implements CatalogEntry {

        @Override
        public String pathFor(final Locale locale) {
            return "/" + locale.getLanguage() + "/" + ref.id();
        }
    }

    private final Path root;
    private final Map<String, List<Page>> pages = new ConcurrentHashMap<>();

    FolderContent(final Path root) {
        this.root = root;
    }

    @Override
    public List<? extends CatalogEntry> corpus(final String siteId) {
        return pages.computeIfAbsent(siteId, this::readPages);
    }

    @Override
    public void refresh(final String siteId) {
        pages.remove(siteId);
    }

    @Override
    public String indexableText(final String siteId, final CatalogEntry entry, final Locale locale) {
        return ((Page) entry).bodies().get(locale.getLanguage());
    }

    @Override
    public Optional<SiteView> find(final String siteId) {
        return siteProperties(siteId).map(site -> new SiteView(
                Locale.forLanguageTag(site.getProperty("defaultLocale", "en")), locales(site.getProperty("locales", ""))));
    }

    /** Reread on each call, so an edited site.properties counts at once. */
    @Override
    public SiteSettings site(final String siteId) {
        final Map<String, Object> values = new HashMap<>();
        siteProperties(siteId).ifPresent(site -> site.stringPropertyNames().forEach(k -> values.put(k, site.getProperty(k))));
        return new SiteSettings(values);
    }

    /** The site's site.properties, or empty when the site has none. */
    private Optional<Properties> siteProperties(final String siteId) {
        final Path file = root.resolve(siteId).resolve("site.properties");
        return Files.isRegularFile(file) ? Optional.of(read(file)) : Optional.empty();
    }

    private List<Page> readPages(final String siteId) {
        final List<Page> out = new ArrayList<>();
        try (Stream<Path> files = Files.list(root.resolve(siteId).resolve("pages"))) {
            for (final Path file : files.filter(f -> f.toString().endsWith(".properties")).sorted().toList()) {
                final String name = file.getFileName().toString();
                final Properties page = read(file);
                out.add(new Page(new CatalogRef(name.substring(0, name.length() - ".properties".length()),
                        byLanguage(page, "title."), byLanguage(page, "description."),
                        locales(page.getProperty("locales", ""))), byLanguage(page, "body.")));
            }
        } catch (final NoSuchFileException e) {
            return List.of();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return List.copyOf(out);
    }

    /** The values of the keys {@code <prefix><lang>}, by language. */
    private static Map<String, String> byLanguage(final Properties page, final String prefix) {
        final Map<String, String> out = new HashMap<>();
        page.stringPropertyNames().stream().filter(k -> k.startsWith(prefix))
                .forEach(k -> out.put(k.substring(prefix.length()), page.getProperty(k)));
        return out;
    }

    private static List<Locale> locales(final String tags) {
        return Arrays.stream(tags.split(",")).map(String::strip).filter(t -> !t.isEmpty())
                .map(Locale::forLanguageTag).toList();
    }

    private static Properties read(final Path file) {
        final Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(in);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return props;
    }
}
