/*
 * Signals that an API deployer infrastructure was created, carrying only its infrastructure id.
 */
package com.daltetra.dip.server.notifications.backend;

public class APIDeployerInfraCreatedEvent extends BackendEvent {
    public static final String NAME = "apideployer-infra-created";
    public final String infrastructureId;

    public APIDeployerInfraCreatedEvent(String infrastructureId) {
        this.infrastructureId = infrastructureId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
