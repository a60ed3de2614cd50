/*
 * Turns a page body written in HTML into the plain text a person sees: jsoup parses the markup,
 * and the body's text comes back with tags dropped, entities decoded, script and style content
 * left out and runs of white space collapsed. A null or blank body gives the empty string.
 */
package mx.raldaro.searchlucene;

import org.jsoup.Jsoup;

/** The visible text of an HTML page body. */
final class HtmlText {

    private HtmlText() {
    }

    static String toText(String html) {
        if (html == null || html.isBlank()) {
            return "";
        }
        return Jsoup.parse(html).body().text();
    }
}
