package com.daltetra.dss_gh.api.models.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * The deployer infrastructures and deployments of one DSS node, as sent to Govern by a deployer
 * sync. A partial sync sends only some of them.
 */
public class DSSDeployerItems {
    public String nodeId;
    public List<DSSProjectDeployerInfra> projectInfras = new ArrayList<>();
    public List<DSSAPIDeployerInfra> apiInfras = new ArrayList<>();
    public List<DSSProjectDeployerDeployment> projectDeployments = new ArrayList<>();
    public List<DSSAPIDeployerDeployment> apiDeployments = new ArrayList<>();
}
