/*
 * Carries the key of a project whose type badges changed. It does not implement ProjectEvent, so
 * the key is reachable only through the public field.
 */
package com.daltetra.dip.server.notifications.backend;

public class ProjectTypeBadgesChangedEvent extends BackendEvent {
    public final static String NAME = "project-type-badges-changed-event";

    @Override
    public String getName() {
        return NAME;
    }

    public final String projectKey;

    public ProjectTypeBadgesChangedEvent(String projectKey) {
        this.projectKey = projectKey;
    }

}
