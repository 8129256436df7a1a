/*
 * Abstract base for project-scoped events saying a project's taggable-object list changed; the
 * project key is fixed at construction.
 */
package com.daltetra.dip.server.notifications.backend;

public abstract class TaggableObjectsListChangedEvent extends BackendEvent implements ProjectEvent {
    public final String projectKey;

    public TaggableObjectsListChangedEvent(String projectKey) {
        super();
        this.projectKey = projectKey;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }
}
