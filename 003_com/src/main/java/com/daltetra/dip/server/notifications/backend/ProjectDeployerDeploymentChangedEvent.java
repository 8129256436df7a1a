/*
 * Signals that a project deployer deployment changed, carrying the deployment id and
 * infrastructure id. It has the same fields as the deleted event but a different name.
 */
package com.daltetra.dip.server.notifications.backend;

public class ProjectDeployerDeploymentChangedEvent extends BackendEvent {

    public static final String NAME = "projectdeployer-deployment-changed";

    public final String deploymentId;

    public final String infrastructureId;

    public ProjectDeployerDeploymentChangedEvent(String deploymentId, String infrastructureId) {
        this.deploymentId = deploymentId;
        this.infrastructureId = infrastructureId;
    }

    @Override
    public String getName() {
        return NAME;
    }

}
