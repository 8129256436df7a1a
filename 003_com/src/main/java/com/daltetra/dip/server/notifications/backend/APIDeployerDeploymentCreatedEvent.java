/*
 * Event raised when an API deployer deployment is created; it carries only the new deployment id
 * and reports its kind through the fixed name constant.
 */
package com.daltetra.dip.server.notifications.backend;

public class APIDeployerDeploymentCreatedEvent extends BackendEvent {

    public static final String NAME = "apideployer-deployment-created";

    public final String deploymentId;

    public APIDeployerDeploymentCreatedEvent(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
