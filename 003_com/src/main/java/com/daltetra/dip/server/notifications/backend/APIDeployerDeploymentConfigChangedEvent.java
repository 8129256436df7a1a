/*
 * Signals that an API deployer deployment's configuration changed, identifying the deployment by
 * its id and the infrastructure id passed with it, both exposed as public final fields.
 */
package com.daltetra.dip.server.notifications.backend;

public class APIDeployerDeploymentConfigChangedEvent extends BackendEvent {
    public static final String NAME = "apideployer-deployment-config-changed";
    public final String deploymentId;
    public final String infrastructureId;

    public APIDeployerDeploymentConfigChangedEvent(String deploymentId, String infrastructureId) {
        this.deploymentId = deploymentId;
        this.infrastructureId = infrastructureId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
