/*
 * Turns notification text and links into a chat markup where links are written as <href|label> and
 * the characters &, < and > in text are escaped as HTML entities.
 */
package com.daltetra.dip.server.notifications.markups;

import org.apache.commons.lang3.StringUtils;

public class GoogleChartMarkdown implements Markup {
	GoogleChartMarkdown() {}

	public String text(String text) {
		return escape(text);
	}

	/**
	 * A blank href gives only the escaped text; a blank text gives the bare href in angle
	 * brackets. The href itself is never escaped.
	 */
	public String link(String href, String text) {
		if (StringUtils.isBlank(href)) {
			return escape(text);
		}
		if (StringUtils.isBlank(text)) {
			return "<"+href+">";
		}
		return "<"+href+"|"+escape(text)+">";
	}

	@Override
	public String lineBreak() {
		return "\n";
	}

	@Override
	public String nbspace() {
		return "\u00A0";
	}

    private static String escape(String text) {
        if (text == null) {
            return "null";
        }
        // & is replaced first so that the &lt; and &gt; added next are not escaped again; "a<b&c"
        // becomes "a&lt;b&amp;c".
        return text.replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;");
    }
}
