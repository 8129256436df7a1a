/*
 * Event raised when an API deployer deployment changes; it carries only the deployment id and
 * reports its kind through the fixed name constant.
 */
package com.daltetra.dip.server.notifications.backend;

public class APIDeployerDeploymentChangedEvent extends BackendEvent {

    public static final String NAME = "apideployer-deployment-changed";

    public final String deploymentId;

    public APIDeployerDeploymentChangedEvent(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
