/*
 * Signals that a project's libraries changed. It carries only the project key, which getProjectKey
 * also returns.
 */
package com.daltetra.dip.server.notifications.backend;

public class ProjectLibsChangedEvent extends BackendEvent implements ProjectEvent {

    public static final String NAME = "project-libs-changed";

    public final String projectKey;

    public ProjectLibsChangedEvent(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }
}
