package com.daltetra.dip.server.notifications.backend;

/**
 * Base of the events about a whole project (created, deleted, refreshed, bundle activated,
 * permissions changed, transaction committed), carrying its key and name.
 */
public abstract class ProjectGlobalEvent extends BackendEvent implements ProjectEvent {
    public final String projectKey;
    public final String projectName;

    protected ProjectGlobalEvent(String projectKey, String projectName) {
        this.projectKey = projectKey;
        this.projectName = projectName;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }
}
