/*
 * Carries a single infra id as a public final field under the name
 * "projectdeployer-infra-changed".
 */
package com.daltetra.dip.server.notifications.backend;

public class ProjectDeployerInfraChangedEvent extends BackendEvent {

    public static final String NAME = "projectdeployer-infra-changed";

    public final String infraId;

    public ProjectDeployerInfraChangedEvent(String infraId) {
        this.infraId = infraId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
