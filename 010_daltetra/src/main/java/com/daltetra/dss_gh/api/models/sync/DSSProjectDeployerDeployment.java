package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * A project deployer deployment, with the infrastructure it runs on and the bundle it deploys.
 * bundleIdentifier stays null when the bundle could not be resolved.
 */
public class DSSProjectDeployerDeployment {
    public DSSProjectDeployerDeploymentIdentifier dssProjectDeployerDeploymentIdentifier;
    public DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier;
    public DSSBundleIdentifier bundleIdentifier;
    public Map<String, Object> details = new HashMap<>();
}
