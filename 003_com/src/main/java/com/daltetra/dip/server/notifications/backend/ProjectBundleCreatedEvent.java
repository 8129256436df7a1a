/*
 * Carries a project key and a bundle id as public final fields. Unlike the activation-finished
 * event, it does not implement ProjectEvent.
 */
package com.daltetra.dip.server.notifications.backend;

public class ProjectBundleCreatedEvent extends BackendEvent {

    public static final String NAME = "project-bundle-created";

    public final String projectKey;
    public final String bundleId;

    public ProjectBundleCreatedEvent(String projectKey, String bundleId) {
        this.projectKey = projectKey;
        this.bundleId = bundleId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
