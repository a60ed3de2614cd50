/*
 * Checks how the fuzzy edit allowance grows with term length and which surface forms MatchedForms
 * reports from texts, with and without fuzzy matching.
 */
package mx.raldaro.searchlucene;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.junit.jupiter.api.Test;

class MatchedFormsTest {

    private final StandardAnalyzer analyzer = new StandardAnalyzer();

    @Test
    void maxEditsGrowsWithTheTermLength() {
        // Lengths 2, 3, 5 and 6 give 0, 1, 1 and 2 edits.
        assertEquals(List.of(0, 1, 1, 2), List.of("ab", "abc", "abcde", "abcdef").stream()
                .map(LuceneSearchEngine::maxEdits).toList());
    }

    @Test
    void exactFormsAloneUnlessFuzzyThenNearFormsTooButNotForShortTerms() {
        final List<String> texts = List.of("Harbor, HARBOUR and harbour", "the harbours ox");
        assertEquals(List.of("harbour"), MatchedForms.forQuery(analyzer, List.of("harbour"), false).in(texts));
        // Forms come back lower-cased and only once each, though HARBOUR and harbour both occur.
        // Fuzzy matching adds harbor (one letter fewer) and harbours (one more).
        assertEquals(List.of("harbor", "harbour", "harbours"),
                MatchedForms.forQuery(analyzer, List.of("harbour"), true).in(texts));
        // At length 2, ax allows no edits, so ox, one substitution away, is not reported.
        assertEquals(List.of(), MatchedForms.forQuery(analyzer, List.of("ax"), true).in(texts));
    }
}
