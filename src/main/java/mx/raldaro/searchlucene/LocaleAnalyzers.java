/*
 * Maps a locale or language code to a Lucene analyzer, building each analyzer once and reusing it.
 * forLocale reduces a locale to its lowercase language code and hands it to forLanguage.
 * forLanguage looks the code up in a fixed table of language-specific analyzer factories and falls
 * back to StandardAnalyzer when no entry matches. The result is stored in a per-instance cache
 * keyed by that code. The static check reads only the table and never touches the cache. close
 * releases every cached analyzer and empties the cache.
 */
package mx.raldaro.searchlucene;

import static java.util.Map.entry;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.ar.ArabicAnalyzer;
import org.apache.lucene.analysis.bg.BulgarianAnalyzer;
import org.apache.lucene.analysis.ca.CatalanAnalyzer;
import org.apache.lucene.analysis.cz.CzechAnalyzer;
import org.apache.lucene.analysis.da.DanishAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.el.GreekAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.es.SpanishAnalyzer;
import org.apache.lucene.analysis.eu.BasqueAnalyzer;
import org.apache.lucene.analysis.fi.FinnishAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.gl.GalicianAnalyzer;
import org.apache.lucene.analysis.hi.HindiAnalyzer;
import org.apache.lucene.analysis.hu.HungarianAnalyzer;
import org.apache.lucene.analysis.hy.ArmenianAnalyzer;
import org.apache.lucene.analysis.id.IndonesianAnalyzer;
import org.apache.lucene.analysis.it.ItalianAnalyzer;
import org.apache.lucene.analysis.lt.LithuanianAnalyzer;
import org.apache.lucene.analysis.lv.LatvianAnalyzer;
import org.apache.lucene.analysis.nl.DutchAnalyzer;
import org.apache.lucene.analysis.no.NorwegianAnalyzer;
import org.apache.lucene.analysis.pt.PortugueseAnalyzer;
import org.apache.lucene.analysis.ro.RomanianAnalyzer;
import org.apache.lucene.analysis.ru.RussianAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.sv.SwedishAnalyzer;
import org.apache.lucene.analysis.th.ThaiAnalyzer;
import org.apache.lucene.analysis.tr.TurkishAnalyzer;

/**
 * Chooses a Lucene language analyzer for a locale or language code.
 * Unknown or missing languages fall back to {@link StandardAnalyzer}.
 */
final class LocaleAnalyzers {

    /** Language code → analyzer factory. */
    private static final Map<String, Supplier<Analyzer>> BY_LANGUAGE = Map.ofEntries(
            entry("ar", ArabicAnalyzer::new),
            entry("bg", BulgarianAnalyzer::new),
            entry("ca", CatalanAnalyzer::new),
            entry("cs", CzechAnalyzer::new),
            entry("da", DanishAnalyzer::new),
            entry("de", GermanAnalyzer::new),
            entry("el", GreekAnalyzer::new),
            entry("en", EnglishAnalyzer::new),
            entry("es", SpanishAnalyzer::new),
            entry("eu", BasqueAnalyzer::new),
            entry("fi", FinnishAnalyzer::new),
            entry("fr", FrenchAnalyzer::new),
            entry("gl", GalicianAnalyzer::new),
            entry("hi", HindiAnalyzer::new),
            entry("hu", HungarianAnalyzer::new),
            entry("hy", ArmenianAnalyzer::new),
            entry("id", IndonesianAnalyzer::new),
            entry("it", ItalianAnalyzer::new),
            entry("lt", LithuanianAnalyzer::new),
            entry("lv", LatvianAnalyzer::new),
            entry("nl", DutchAnalyzer::new),
            entry("no", NorwegianAnalyzer::new),
            entry("pt", PortugueseAnalyzer::new),
            entry("ro", RomanianAnalyzer::new),
            entry("ru", RussianAnalyzer::new),
            entry("sv", SwedishAnalyzer::new),
            entry("th", ThaiAnalyzer::new),
            entry("tr", TurkishAnalyzer::new));

    /**
     * Holds at most one analyzer per lowercase code, including the fallback ones, so an unknown
     * code such as "xx" keeps its own StandardAnalyzer entry rather than sharing one with other
     * codes.
     */
    private final ConcurrentMap<String, Analyzer> cache = new ConcurrentHashMap<>();

    /** Returns the appropriate analyzer for the given locale, cached per language code. */
    Analyzer forLocale(Locale locale) {
        // A null locale and a locale whose language is empty both reach forLanguage as "", which
        // has no table entry and so gets a StandardAnalyzer.
        String lang = locale == null ? "" : locale.getLanguage().toLowerCase(Locale.ROOT);
        // Only the language part is used, so locales such as en_US and en_GB share the same cached
        // EnglishAnalyzer.
        return forLanguage(lang);
    }

    /** Returns the appropriate analyzer for a language code, cached per code. */
    Analyzer forLanguage(String language) {
        // Lowercasing with the root locale makes "DE" and "de" share one cache key and one
        // GermanAnalyzer. A full tag such as "pt-BR" becomes "pt-br", which is not a table key and
        // falls back.
        String lang = language == null ? "" : language.toLowerCase(Locale.ROOT);
        // computeIfAbsent runs the factory only when the key has no value yet, so later calls with
        // the same code return the identical instance.
        return cache.computeIfAbsent(lang, k -> {
            Supplier<Analyzer> factory = BY_LANGUAGE.get(k);
            // The fallback analyzer is cached like any other, so it is built once per unmatched
            // code.
            return factory != null ? factory.get() : new StandardAnalyzer();
        });
    }

    /** True when a dedicated language analyzer exists for this language code. */
    static boolean hasLanguageAnalyzer(String language) {
        // Returns false for null, for "" and for full tags like "pt-BR", because only bare
        // two-letter table keys match.
        return language != null && BY_LANGUAGE.containsKey(language.toLowerCase(Locale.ROOT));
    }

    void close() {
        // Every cached analyzer, including the StandardAnalyzer fallbacks, is closed here.
        cache.values().forEach(Analyzer::close);
        // Once the cache is emptied, a later lookup builds a new analyzer instead of returning a
        // closed one.
        cache.clear();
    }
}
