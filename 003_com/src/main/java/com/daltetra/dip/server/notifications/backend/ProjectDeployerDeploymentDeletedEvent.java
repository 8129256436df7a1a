/*
 * Signals that a project deployer deployment was deleted, carrying the deployment id and
 * infrastructure id. It has the same shape as the changed event and differs only in name.
 */
package com.daltetra.dip.server.notifications.backend;

public class ProjectDeployerDeploymentDeletedEvent extends BackendEvent {

    public static final String NAME = "projectdeployer-deployment-deleted";

    public final String deploymentId;

    public final String infrastructureId;

    public ProjectDeployerDeploymentDeletedEvent(String deploymentId, String infrastructureId) {
        this.deploymentId = deploymentId;
        this.infrastructureId = infrastructureId;
    }

    @Override
    public String getName() {
        return NAME;
    }

}
