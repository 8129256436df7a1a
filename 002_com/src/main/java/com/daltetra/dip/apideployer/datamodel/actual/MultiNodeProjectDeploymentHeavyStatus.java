/*
 * Heavy status of a project deployment spread over several nodes. It holds one single-node heavy
 * status per node key.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import java.util.HashMap;
import java.util.Map;

public class MultiNodeProjectDeploymentHeavyStatus extends AbstractProjectDeploymentHeavyStatus{
    /**
     * Starts empty, and HashMap iteration order is not stable across nodes.
     */
    public Map<String, SingleNodeProjectDeploymentHeavyStatus> heavyStatusPerNode = new HashMap<>();

    public MultiNodeProjectDeploymentHeavyStatus() {}

    public MultiNodeProjectDeploymentHeavyStatus(String deploymentId, String infraId){
        super(deploymentId,infraId);
    }
}
