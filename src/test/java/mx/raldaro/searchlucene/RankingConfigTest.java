/*
 * Checks how RankingConfig.from reads a loosely typed map. Numbers come as numbers or trimmed
 * strings, are clamped into a range, and fall back to defaults when NaN, infinite or unparsable.
 * Flags accept booleans and words.
 */
package mx.raldaro.searchlucene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RankingConfigTest {

    @Test
    void numbersAndTextAreReadClampedAndUnusableValuesFallBack() {
        final Map<String, Object> cfg = new HashMap<>();
        // The value 12 survives unchanged, so the title boost's upper clamp is at least 12.
        cfg.put("titleBoost", 12);
        cfg.put("descriptionBoost", " 2.5 ");
        // A negative boost clamps up to 0.
        cfg.put("fuzzyBoost", -5);
        // Scientific notation parses, and 2,000,000 clamps down to 1,000,000.
        cfg.put("tierAllTerms", "2e6");
        cfg.put("tierNearPhrase", Double.NaN);
        cfg.put("tierPhraseBody", "Infinity");
        cfg.put("tierPhraseTitle", "lots");
        final RankingConfig r = RankingConfig.from(cfg);
        assertEquals(12f, r.titleBoost());
        assertEquals(2.5f, r.descriptionBoost());
        assertEquals(0f, r.fuzzyBoost());
        assertEquals(1_000_000f, r.tierAllTerms());
        assertEquals(RankingConfig.DEF_TIER_NEAR_PHRASE, r.tierNearPhrase());
        assertEquals(RankingConfig.DEF_TIER_PHRASE_BODY, r.tierPhraseBody());
        assertEquals(RankingConfig.DEF_TIER_PHRASE_TITLE, r.tierPhraseTitle());
    }

    @Test
    void flagsTakeBooleansAndWordsElseTheDefault() {
        assertFalse(RankingConfig.from(Map.of("fuzzy", false)).fuzzy());
        assertTrue(RankingConfig.from(Map.of("fuzzy", " Yes ")).fuzzy());
        assertTrue(RankingConfig.from(Map.of("fuzzy", "on")).fuzzy());
        // An unrecognised word gives false, while a number or a blank string falls back to the
        // default, true.
        assertFalse(RankingConfig.from(Map.of("fuzzy", "maybe")).fuzzy());
        assertTrue(RankingConfig.from(Map.of("fuzzy", 0)).fuzzy());
        assertTrue(RankingConfig.from(Map.of("fuzzy", " ")).fuzzy());
    }
}
