/*
 * Carries a project key and a bundle id as public final fields. It does not implement ProjectEvent
 * and reports "project-bundle-deleted".
 */
package com.daltetra.dip.server.notifications.backend;

public class ProjectBundleDeletedEvent extends BackendEvent {

    public static final String NAME = "project-bundle-deleted";

    public final String projectKey;
    public final String bundleId;

    public ProjectBundleDeletedEvent(String projectKey, String bundleId) {
        this.projectKey = projectKey;
        this.bundleId = bundleId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
