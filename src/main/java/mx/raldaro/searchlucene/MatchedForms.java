/*
 * Finds which words in a hit's text matched the query terms and returns those words as they are
 * written in the text. forQuery stores the analyzer and the exact term set. When fuzzy is on, it
 * also builds one byte automaton for each term that allows edits. in() then tokenizes each text
 * slice with that analyzer and keeps a token when its analyzed term is in the exact set or is
 * accepted by any automaton. Each kept span is cut from the source text by its offsets,
 * lower-cased and deduplicated in first-seen order, and at most twenty forms are returned across
 * all texts.
 */
package mx.raldaro.searchlucene;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.util.automaton.ByteRunnable;
import org.apache.lucene.util.automaton.CompiledAutomaton;

/**
 * Word forms present in a hit's text that match the query's terms. Matching re-runs the analyzer
 * and, when fuzzy matching is on, Lucene's fuzzy automata over the given text slices.
 */
final class MatchedForms {

    /** Upper bound on the slice tokenized per text. */
    static final int MAX_SCAN_CHARS = 64 * 1024;
    /**
     * Shared cap: collect stops pulling tokens once the set reaches this size, and in() stops
     * visiting further texts, so the result never holds more than 20 forms.
     */
    private static final int MAX_FORMS = 20;

    private final Analyzer analyzer;
    private final Set<String> exact;
    /**
     * Empty when fuzzy is off or when no term allows edits, so accepted() returns false at once
     * and only exact matches count.
     */
    private final List<ByteRunnable> near;

    private MatchedForms(Analyzer analyzer, List<String> terms, boolean fuzzy) {
        this.analyzer = analyzer;
        this.exact = new HashSet<>(terms);
        this.near = fuzzy ? automata(terms) : List.of();
    }

    /** Builds a matcher from the query terms and the fuzzy switch. */
    static MatchedForms forQuery(Analyzer analyzer, List<String> terms, boolean fuzzy) {
        return new MatchedForms(analyzer, terms, fuzzy);
    }

    /** The distinct hit forms across the slices, in first-seen order, capped to a small list. */
    List<String> in(List<String> texts) {
        Set<String> forms = new LinkedHashSet<>();
        for (var text : texts) {
            if (text == null || text.isBlank()) {
                continue;
            }
            // A text longer than MAX_SCAN_CHARS is cut to its first 65,536 chars before analysis,
            // so a match past that point is not reported.
            collect(analyzer, text.length() > MAX_SCAN_CHARS ? text.substring(0, MAX_SCAN_CHARS) : text,
                    exact, near, forms);
            if (forms.size() >= MAX_FORMS) {
                break;
            }
        }
        // The set's insertion order is kept, so the first form found comes first.
        return List.copyOf(forms);
    }

    /** Lucene's fuzzy automata for every term that allows edits, or an empty list. */
    private static List<ByteRunnable> automata(List<String> terms) {
        var out = new ArrayList<ByteRunnable>();
        for (var term : terms) {
            // A term for which maxEdits gives zero or less gets no automaton and can only match
            // through the exact set.
            int edits = LuceneSearchEngine.maxEdits(term);
            if (edits <= 0) {
                continue;
            }
            // One-character common prefix, transpositions count as a single edit.
            CompiledAutomaton automaton = FuzzyQuery.getFuzzyAutomaton(term, edits, 1, true);
            // Only non-null runnables are added, so accepted() runs each one without a check.
            ByteRunnable runnable = automaton.getByteRunnable();
            if (runnable != null) {
                out.add(runnable);
            }
        }
        return out;
    }

    private static void collect(Analyzer analyzer, String text, Set<String> exact,
            List<ByteRunnable> near, Set<String> forms) {
        // Lucene requires the order reset, incrementToken loop, end and then close; the close
        // comes from try-with-resources.
        try (TokenStream ts = analyzer.tokenStream("body", text)) {
            CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
            OffsetAttribute offset = ts.addAttribute(OffsetAttribute.class);
            ts.reset();
            while (ts.incrementToken() && forms.size() < MAX_FORMS) {
                String t = term.toString();
                // The comparison uses the analyzer's output term, not the raw characters, so
                // matching depends on what the analyzer does to each token.
                if (!exact.contains(t) && !accepted(near, t)) {
                    continue;
                }
                // Surface form taken from the source text by offsets, lower-cased.
                int start = offset.startOffset();
                int end = offset.endOffset();
                // Offsets that are negative, past the end of the text or that give an empty span
                // are skipped so that substring cannot throw.
                if (start < 0 || end > text.length() || start >= end) {
                    continue;
                }
                forms.add(text.substring(start, end).toLowerCase(Locale.ROOT));
            }
            ts.end();
        } catch (IOException | RuntimeException ignored) {
            // Analysis failures are ignored; the forms collected so far are kept.
        }
    }

    /**
     * Encodes the term as UTF-8 once and returns true on the first automaton that accepts the
     * whole byte range.
     */
    private static boolean accepted(List<ByteRunnable> near, String term) {
        if (near.isEmpty()) {
            return false;
        }
        byte[] bytes = term.getBytes(StandardCharsets.UTF_8);
        for (var automaton : near) {
            if (automaton.run(bytes, 0, bytes.length)) {
                return true;
            }
        }
        return false;
    }
}
