/*
 * Heavy status of a project deployment running on a single node.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

public class SingleNodeProjectDeploymentHeavyStatus extends AbstractProjectDeploymentHeavyStatus{
    public SingleNodeProjectDeploymentHeavyStatus() {}

    public SingleNodeProjectDeploymentHeavyStatus(String deploymentId, String infraId){
        super(deploymentId,infraId);
    }
}
