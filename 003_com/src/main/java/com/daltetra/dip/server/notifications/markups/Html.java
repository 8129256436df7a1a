/*
 * Renders notification parts as HTML. Text and link labels go through HTML4 entity escaping, and a
 * null part becomes the literal "null". Line breaks and non-breaking spaces come out as a tag and
 * an entity.
 */
package com.daltetra.dip.server.notifications.markups;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class Html implements Markup {

    Html() {}
    
    public String text(String text) {
        return escape(text);
    }
    
    public String link(String href, String text) {
        if(StringUtils.isBlank(href)) {
            return escape(text);
        }
        // A blank label falls back to the URL, so link("a?b=1&c", "") shows "a?b=1&amp;c" as its
        // label.
        final String linkText = StringUtils.isBlank(text) ? href : text;
        return "<a href=\"" + escape(href) + "\">" + escape(linkText) + "</a>";

    }
    
    public String lineBreak() {
        return "<br/>";
    }
    
    public String nbspace() {
        return "&nbsp;";
    }
    
    private static String escape(final String text) {
        if(text == null) {
            return "null";
        }
        return StringEscapeUtils.escapeHtml4(text);
    }
}
