/*
 * Turns a loosely typed plugin config map into fixed ranking parameters: a fuzzy switch, a fuzzy
 * boost, title and description boosts, and four tier scores. from reads each key through flag or
 * decimal, which accept typed values or text and otherwise return the hardcoded default.
 * defaults() is simply from called on an empty map.
 */
package mx.raldaro.searchlucene;

import java.util.Locale;
import java.util.Map;

/**
 * Resolved, clamped ranking parameters read from plugin config. Unset keys — or unusable
 * values — fall back to the defaults below.
 */
record RankingConfig(
        boolean fuzzy,
        float fuzzyBoost,
        float titleBoost,
        float descriptionBoost,
        float tierPhraseTitle,
        float tierPhraseBody,
        float tierNearPhrase,
        float tierAllTerms) {

    /** Hardcoded defaults. */
    static final boolean DEF_FUZZY = true;
    static final float DEF_FUZZY_BOOST = 0.4f;
    static final float DEF_TITLE_BOOST = 8f;
    static final float DEF_DESCRIPTION_BOOST = 4f;
    static final float DEF_TIER_PHRASE_TITLE = 4000f;
    static final float DEF_TIER_PHRASE_BODY = 2000f;
    static final float DEF_TIER_NEAR_PHRASE = 800f;
    static final float DEF_TIER_ALL_TERMS = 300f;

    /** Upper clamp on boosts and tiers. */
    private static final float MAX = 1_000_000f;

    static RankingConfig defaults() {
        return from(Map.of());
    }

    /** Config values override defaults; unusable values fall back silently. */
    static RankingConfig from(Map<String, Object> cfg) {
        return new RankingConfig(
                flag(cfg, "fuzzy", DEF_FUZZY),
                decimal(cfg, "fuzzyBoost", DEF_FUZZY_BOOST),
                decimal(cfg, "titleBoost", DEF_TITLE_BOOST),
                decimal(cfg, "descriptionBoost", DEF_DESCRIPTION_BOOST),
                decimal(cfg, "tierPhraseTitle", DEF_TIER_PHRASE_TITLE),
                decimal(cfg, "tierPhraseBody", DEF_TIER_PHRASE_BODY),
                decimal(cfg, "tierNearPhrase", DEF_TIER_NEAR_PHRASE),
                decimal(cfg, "tierAllTerms", DEF_TIER_ALL_TERMS));
    }

    //
    // Parsing, tolerant of numbers and numeric or boolean text.
    //

    private static float decimal(Map<String, Object> cfg, String key, float def) {
        Object v = cfg.get(key);
        float raw;
        // Any Number, including an Integer or a Double, is narrowed to float.
        if (v instanceof Number n) {
            raw = n.floatValue();
        } else if (v instanceof String s && !s.isBlank()) {
            try {
                raw = Float.parseFloat(s.trim());
            } catch (NumberFormatException ex) {
                return def; // unusable value: fall back to the hardcoded default
            }
        } else {
            return def;
        }
        // NaN or infinity, whether given as a Double or as text such as "Infinity", falls back to
        // the default instead of being clamped.
        if (Float.isNaN(raw) || Float.isInfinite(raw)) {
            return def;
        }
        // Clamped to the range 0 to MAX: -5 becomes 0, 2e6 becomes 1,000,000, and "12.5" stays
        // 12.5.
        return Math.max(0f, Math.min(MAX, raw));
    }

    private static boolean flag(Map<String, Object> cfg, String key, boolean def) {
        Object v = cfg.get(key);
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof String s && !s.isBlank()) {
            String t = s.trim().toLowerCase(Locale.ROOT);
            // Any other non-blank text, such as "maybe", gives false rather than the default. A
            // numeric 1 is neither Boolean nor String, so it falls through to the default.
            return t.equals("true") || t.equals("on") || t.equals("yes") || t.equals("1");
        }
        return def;
    }
}
