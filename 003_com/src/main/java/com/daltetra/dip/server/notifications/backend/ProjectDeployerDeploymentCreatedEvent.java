/*
 * Carries a single deployment id as a public final field and reports the name
 * "projectdeployer-deployment-created", with no other behaviour.
 */
package com.daltetra.dip.server.notifications.backend;

public class ProjectDeployerDeploymentCreatedEvent extends BackendEvent {

    public static final String NAME = "projectdeployer-deployment-created";

    public final String deploymentId;

    public ProjectDeployerDeploymentCreatedEvent(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
