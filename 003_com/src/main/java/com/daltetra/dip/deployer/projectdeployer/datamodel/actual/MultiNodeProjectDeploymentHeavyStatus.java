/*
 * Project heavy status for a deployment spread over several nodes, holding one single-node status
 * per string key in a map that starts empty.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.actual;

import java.util.HashMap;
import java.util.Map;

public class MultiNodeProjectDeploymentHeavyStatus extends AbstractProjectDeploymentHeavyStatus {

    public Map<String, SingleNodeProjectDeploymentHeavyStatus> heavyStatusPerNode = new HashMap<>();

    public MultiNodeProjectDeploymentHeavyStatus() {

    }

    public MultiNodeProjectDeploymentHeavyStatus(String deploymentId, String infraId) {
        super(deploymentId, infraId);
    }
}
