/*
 * Project-wide event announcing that a project was deleted, with a readable text naming it.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

public class ProjectDeletedEvent extends ProjectGlobalEvent implements EventWithHumanReadableString {
	public static final String NAME = "project-deleted";
	
	@Override
	public String getName(){
		return NAME;
	}

	public ProjectDeletedEvent(String projectKey, String projectName) {
		super(projectKey, projectName);
	}

	@Override
	public String toHumanReadableString(MarkupFormatter markup) {
		// Only the key is used, as plain text markup rather than project markup, so projectName
		// never appears in the message.
		return "Project deleted: " + markup.text(projectKey);
	}

}
