/*
 * Event naming a change in one project's scenario list; the key is handed to the parent
 * constructor.
 */
package com.daltetra.dip.server.notifications.backend;

public class ScenariosListChanged extends TaggableObjectsListChangedEvent {
	public static final String NAME = "scenarios-list-changed";
	
	@Override
	public String getName() {
		return NAME;
	}

	public ScenariosListChanged(String projectKey) {
		super(projectKey);
	}
}
