/*
 * Event naming a change in one project's recipe list; the key is handed to the parent constructor.
 */
package com.daltetra.dip.server.notifications.backend;

public class RecipesListChangedEvent extends TaggableObjectsListChangedEvent {
	public static final String NAME = "recipes-list-changed";

	@Override
	public String getName() {
		return NAME;
	}
	
	public RecipesListChangedEvent(String projectKey) {
		super(projectKey);
	}
}
