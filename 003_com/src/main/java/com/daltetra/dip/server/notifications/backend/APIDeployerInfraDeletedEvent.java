/*
 * Signals that an API deployer infrastructure was deleted, carrying its InfraType alongside the
 * id, so receivers get the kind of infrastructure together with the identifier in one event.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;

public class APIDeployerInfraDeletedEvent extends BackendEvent {
    public static final String NAME = "apideployer-infra-deleted";
    public final String infrastructureId;
    public final AbstractDeploymentInfra.InfraType infraType;

    public APIDeployerInfraDeletedEvent(String infrastructureId, AbstractDeploymentInfra.InfraType infraType) {
        this.infrastructureId = infrastructureId;
        this.infraType = infraType;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
