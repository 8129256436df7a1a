/*
 * Project-wide event for a newly created project; it adds only its name and has no readable text.
 */
package com.daltetra.dip.server.notifications.backend;

public class ProjectCreatedEvent extends ProjectGlobalEvent {
	public static final String NAME = "project-created";
	
	@Override
	public String getName(){
		return NAME;
	}

	public ProjectCreatedEvent(String projectKey, String projectName) {
		super(projectKey, projectName);
	}


}
