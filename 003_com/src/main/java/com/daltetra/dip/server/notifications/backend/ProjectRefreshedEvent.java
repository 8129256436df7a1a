/*
 * Passes a project key and a project name to ProjectGlobalEvent and only supplies the name
 * "project-refreshed".
 */
package com.daltetra.dip.server.notifications.backend;

public class ProjectRefreshedEvent extends ProjectGlobalEvent {
    public static final String NAME = "project-refreshed";

    public ProjectRefreshedEvent(String projectKey, String projectName) {
        super(projectKey, projectName);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
