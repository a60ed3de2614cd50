package mx.raldaro.searchlucene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.CatalogRef;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.Sites;
import mx.raldaro.search.spi.SearchCorpus;

/** One in-memory site for the tests, served under any site id: its pages, its view and its settings. */
final class TestSite implements SearchCorpus, Sites, PluginSettings {

    record Page(CatalogRef ref, Map<String, String> bodies) implements CatalogEntry {
        @Override
        public String pathFor(final Locale locale) {
            return "/" + locale.getLanguage() + "/" + ref.id();
        }
    }

    final List<Page> pages = new ArrayList<>();
    final Map<String, Object> settings = new HashMap<>();
    /** A null view makes find fail. */
    SiteView view = new SiteView(Locale.ENGLISH, List.of(Locale.ENGLISH));
    /** Run on every corpus read, before the pages are handed out. */
    Runnable onRead = () -> { };
    /** Run on every settings read. */
    Runnable onSettings = () -> { };
    /** When 0 or more, the corpus throws after handing out that many pages. */
    int failAfter = -1;
    int reads;
    int refreshes;

    /** Adds a page from groups of four: language, title, description, body (HTML); the first is its primary. */
    TestSite page(final String id, final String... texts) {
        final Map<String, String> titles = new LinkedHashMap<>();
        final Map<String, String> descriptions = new LinkedHashMap<>();
        final Map<String, String> bodies = new LinkedHashMap<>();
        final List<Locale> locales = new ArrayList<>();
        for (int i = 0; i < texts.length; i += 4) {
            locales.add(Locale.forLanguageTag(texts[i]));
            titles.put(texts[i], texts[i + 1]);
            descriptions.put(texts[i], texts[i + 2]);
            bodies.put(texts[i], texts[i + 3]);
        }
        pages.add(new Page(new CatalogRef(id, titles, descriptions, locales), bodies));
        return this;
    }

    @Override
    public Iterable<Page> corpus(final String siteId) {
        reads++;
        onRead.run();
        final List<Page> copy = List.copyOf(pages);
        return failAfter < 0 ? copy : () -> IntStream.rangeClosed(0, failAfter).mapToObj(i -> {
            if (i == failAfter) {
                throw new IllegalStateException("corpus read broke");
            }
            return copy.get(i);
        }).iterator();
    }

    @Override
    public void refresh(final String siteId) {
        refreshes++;
    }

    @Override
    public String indexableText(final String siteId, final CatalogEntry entry, final Locale locale) {
        return ((Page) entry).bodies().get(locale.getLanguage());
    }

    @Override
    public Optional<SiteView> find(final String siteId) {
        return Optional.of(view);
    }

    @Override
    public SiteSettings site(final String siteId) {
        onSettings.run();
        return new SiteSettings(Map.copyOf(settings));
    }
}
