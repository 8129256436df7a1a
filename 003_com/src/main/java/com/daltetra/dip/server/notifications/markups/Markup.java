/*
 * Defines the four rendering operations that every notification output format supplies, plus one
 * shared instance per format for callers to pick.
 */
package com.daltetra.dip.server.notifications.markups;

public interface Markup {

	Markup PLAIN_TEXT = new PlainText();
	Markup HTML = new Html();
	Markup TEAMS_MARKDOWN = new TeamsMarkdown();
	Markup SLACK_MARKDOWN = new SlackMarkdown();
	Markup GOOGLE_CHAT_MARKDOWN = new GoogleChartMarkdown();

	String text(String text);
	String link(String href, String text);
	String lineBreak();
	String nbspace();
}
