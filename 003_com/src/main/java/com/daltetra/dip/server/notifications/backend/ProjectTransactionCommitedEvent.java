/*
 * Project-wide event recording a committed transaction, adding the committing user and the commit
 * message to the project key and name.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

public class ProjectTransactionCommitedEvent extends ProjectGlobalEvent implements EventWithHumanReadableString {
	public static final String NAME = "project-transaction-commmited";
	
	@Override
	public String getName(){
		return NAME;
	}

	public final String user;
	public final String commitMessage;
	
	public ProjectTransactionCommitedEvent(String user, String projectKey,
			String projectName, String commitMessage) {
		super(projectKey, projectName);
		this.user = user;
		this.commitMessage = commitMessage;
	}

	@Override
	public String toHumanReadableString(MarkupFormatter markup) {
		// The project markup wraps the fixed phrase rather than the project name, and the commit
		// message follows as plain text; a null message renders as ": null".
		return markup.project(projectKey, "Project transaction committed") + markup.text(": " + commitMessage);
	}
}
