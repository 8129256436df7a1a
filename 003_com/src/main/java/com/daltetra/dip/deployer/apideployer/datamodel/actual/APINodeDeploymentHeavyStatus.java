/*
 * Abstract heavy status for deployments on API nodes. It adds to the API service status two things
 * that subclasses supply: a list of public URLs and the HTTP headers.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual;

import java.util.List;
import java.util.Map;

public abstract class APINodeDeploymentHeavyStatus extends APIServiceDeploymentHeavyStatus {
    protected APINodeDeploymentHeavyStatus() {
    }

    protected APINodeDeploymentHeavyStatus(String deploymentId, String infraId) {
        super(deploymentId, infraId);
    }

    public abstract List<String> getPublicURLs();

    public abstract Map<String, String> getHttpHeaders();
}
