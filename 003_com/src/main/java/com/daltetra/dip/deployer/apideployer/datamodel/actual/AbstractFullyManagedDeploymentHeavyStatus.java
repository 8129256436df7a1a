/*
 * Abstract heavy status for fully managed API service deployments. Concrete subclasses must supply
 * a DKULogger and an AbstractFullyManagedStatusReporter through the two abstract getters.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual;

import com.daltetra.dip.utils.DKULogger;

public abstract class AbstractFullyManagedDeploymentHeavyStatus extends APIServiceDeploymentHeavyStatus {

    protected AbstractFullyManagedDeploymentHeavyStatus() {
        super();
    }

    protected AbstractFullyManagedDeploymentHeavyStatus(String deploymentId, String infraId) {
        super(deploymentId, infraId);
    }

    protected abstract DKULogger getLogger();

    protected abstract AbstractFullyManagedStatusReporter getDeploymentStatusReporter();
}
