/*
 * Carries a single infra id as a public final field. Its name is
 * "projectdeployer-deployment-infra-deleted".
 */
package com.daltetra.dip.server.notifications.backend;

public class ProjectDeployerInfraDeletedEvent extends BackendEvent {

    public static final String NAME = "projectdeployer-deployment-infra-deleted";

    public final String infraId;

    public ProjectDeployerInfraDeletedEvent(String infraId) {
        this.infraId = infraId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
