/*
 * Renders notification parts as Markdown, where a link is [label](url) with the label falling back
 * to the URL. A line break is a blank line, and a null part becomes "null".
 */
package com.daltetra.dip.server.notifications.markups;

import org.apache.commons.lang3.StringUtils;

public class TeamsMarkdown implements Markup {

    TeamsMarkdown() {
    }

    @Override
    public String text(final String text) {
        return escape(text);
    }

    @Override
    public String link(final String href, final String text) {
        if(StringUtils.isBlank(href)) {
            return escape(text);
        } else {
            final String linkText = StringUtils.isBlank(text) ? href : text;
            return "[" + escape(linkText) + "](" + href + ")";
        }
    }

    public String lineBreak() {
        return "\n\n";
    }

    public String nbspace() {
        return "\u00a0";
    }

    private static String escape(final String text) {
        if(text == null) {
            return "null";
        }
        // Only * and # are backslash-escaped. The replacement doubles each backslash because
        // replaceAll treats a backslash in the replacement as an escape, so "a*b" becomes "a\*b".
        return text
                .replaceAll("\\*", "\\\\*")
                .replaceAll("#", "\\\\#");
    }
}
