/*
 * Renders notification parts in Slack message markup, where a link takes the form <url|label>.
 * Only &, < and > are escaped, and a null part becomes "null".
 */
package com.daltetra.dip.server.notifications.markups;

import org.apache.commons.lang3.StringUtils;

public class SlackMarkdown implements Markup {

    SlackMarkdown() {
    }

    @Override
    public String text(final String text) {
        return escape(text);
    }

    @Override
    public String link(final String href, final String text) {
        if(StringUtils.isBlank(href)) {
            return escape(text);
        } else if(StringUtils.isBlank(text)) {
            // The URL is inserted unescaped, and a blank label yields a bare <url>, which shows
            // the URL itself.
            return "<" + href + ">";
        } else {
            return "<" + href + "|" + escape(text) + ">";
        }
    }

    public String lineBreak() {
        return "\n";
    }

    public String nbspace() {
        // A literal U+00A0 character is returned because this markup is not HTML and has no &nbsp;
        // entity.
        return "\u00a0";
    }

    /**
     * A null value becomes "null". "&" is replaced first so that the "&" added by "&lt;" and
     * "&gt;" is not escaped again.
     */
    private static String escape(final String text) {
        if(text == null) {
            return "null";
        }
        return text
                .replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;");
    }
}
