/*
 * Concrete project heavy status for one node; it adds only its two constructors to the abstract
 * class.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.actual;

public class SingleNodeProjectDeploymentHeavyStatus extends AbstractProjectDeploymentHeavyStatus {

    public SingleNodeProjectDeploymentHeavyStatus() {

    }

    public SingleNodeProjectDeploymentHeavyStatus(String deploymentId, String infraId) {
        super(deploymentId, infraId);
    }
}
