/*
 * Signals that an API deployer deployment was deleted, carrying the deployment id and the
 * infrastructure id passed with it as public final fields, with NAME as its event name.
 */
package com.daltetra.dip.server.notifications.backend;

public class APIDeployerDeploymentDeletedEvent extends BackendEvent {
    public static final String NAME = "apideployer-deployment-deleted";
    public final String deploymentId;
    public final String infrastructureId;

    public APIDeployerDeploymentDeletedEvent(String deploymentId, String infrastructureId) {
        this.deploymentId = deploymentId;
        this.infrastructureId = infrastructureId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
