/*
 * Renders notification parts as plain text. Text passes through unchanged, a link keeps only its
 * label and drops the URL, and a line break is a newline.
 */
package com.daltetra.dip.server.notifications.markups;

public class PlainText implements Markup {

    PlainText() {
    }

    @Override
    public String text(final String text) {
        return text;
    }

    @Override
    public String link(final String href, final String text) {
        return text;
    }

    @Override
    public String lineBreak() {
        return "\n";
    }

    @Override
    public String nbspace() {
        return " ";
    }
}
