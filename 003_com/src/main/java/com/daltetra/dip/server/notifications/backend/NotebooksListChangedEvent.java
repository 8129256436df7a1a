/*
 * Event naming a change in one project's notebook list; the key is handed to the parent
 * constructor.
 */
package com.daltetra.dip.server.notifications.backend;

public class NotebooksListChangedEvent extends TaggableObjectsListChangedEvent {
	public static final String NAME = "notebooks-list-changed";

	@Override
	public String getName() {
		return NAME;
	}
	
	public NotebooksListChangedEvent(String projectKey) {
		super(projectKey);
	}
}
