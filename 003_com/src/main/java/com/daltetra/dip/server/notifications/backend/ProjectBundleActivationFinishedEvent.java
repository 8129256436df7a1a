/*
 * Holds only a project key, exposed through ProjectEvent, under the name
 * "project-bundle-activation-finished". The key is private and is reachable only through
 * getProjectKey.
 */
package com.daltetra.dip.server.notifications.backend;

public class ProjectBundleActivationFinishedEvent extends BackendEvent implements ProjectEvent {

    public static final String NAME = "project-bundle-activation-finished";

    private final String projectKey;

    public ProjectBundleActivationFinishedEvent(String projectKey) {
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
