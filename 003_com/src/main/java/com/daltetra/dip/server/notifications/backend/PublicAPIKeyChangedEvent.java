/*
 * Event recording that a public API key was created, edited or deleted, with its label, owning
 * project and acting user. It serves both the UserEvent and ProjectEvent contracts through
 * getUserLogin and getProjectKey.
 */
package com.daltetra.dip.server.notifications.backend;

public class PublicAPIKeyChangedEvent extends BackendEvent implements UserEvent, ProjectEvent {
	public static final String NAME = "public-api-key-changed";
	
	/**
	 * The action tells the three kinds of change apart; this event has no readable text.
	 */
	public enum ActionType {CREATED, EDITED, DELETED};
	
	public String getName(){
		return NAME;
	}

	public final String label;
	public final ActionType action;
	public final String projectKey;
	public final String user;

	public PublicAPIKeyChangedEvent(String label, String projectKey, ActionType action, String user) {
		this.label = label;
		this.projectKey = projectKey;
		this.action = action;
		this.user = user;
	}
	
	@Override
	public String getUserLogin() {
		return user;
	}
	
	@Override
	public String getProjectKey() {
		return projectKey;
	}
}
