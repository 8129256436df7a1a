/*
 * Carries a single infra id as a public final field under the name
 * "projectdeployer-infra-created".
 */
package com.daltetra.dip.server.notifications.backend;

public class ProjectDeployerInfraCreatedEvent extends BackendEvent {

    public static final String NAME = "projectdeployer-infra-created";

    public final String infraId;

    public ProjectDeployerInfraCreatedEvent(String infraId) {
        this.infraId = infraId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
