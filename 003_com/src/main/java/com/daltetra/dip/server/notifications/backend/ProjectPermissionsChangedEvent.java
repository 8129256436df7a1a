/*
 * Project-wide event announcing a change to a project's permissions, sent under the name
 * project-settings-changed, with a readable text naming the project.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

public class ProjectPermissionsChangedEvent extends ProjectGlobalEvent implements EventWithHumanReadableString {
	public static final String NAME = "project-settings-changed";
	
	@Override
	public String getName() {
		return NAME;
	}

	public ProjectPermissionsChangedEvent(String projectKey, String projectName) {
		super(projectKey, projectName);
	}

	@Override
	public String toHumanReadableString(MarkupFormatter markup) {
		// The text is the fixed prefix followed by project markup built from both the key and the
		// name.
		return "Project settings updated: " + markup.project(projectKey, projectName);
	}

}
