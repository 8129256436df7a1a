/*
 * Signals that an API deployer deployment was updated without errors, carrying the deployment id
 * and the infrastructure id passed with it as public final fields, named by NAME.
 */
package com.daltetra.dip.server.notifications.backend;

public class APIDeployerDeploymentUpdatedWithoutErrorsEvent extends BackendEvent {
    public static final String NAME = "apideployer-deployment-updated_without-errors";
    public final String deploymentId;
    public final String infrastructureId;

    public APIDeployerDeploymentUpdatedWithoutErrorsEvent(String deploymentId, String infrastructureId) {
        this.deploymentId = deploymentId;
        this.infrastructureId = infrastructureId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
