/*
 * Event raised when API deployer infrastructure changes; it carries only the infrastructure id and
 * reports its kind through the fixed name constant.
 */
package com.daltetra.dip.server.notifications.backend;

public class APIDeployerInfraChangedEvent extends BackendEvent {

    public static final String NAME = "apideployer-infra-changed";

    public final String infraId;

    public APIDeployerInfraChangedEvent(String infraId) {
        this.infraId = infraId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
