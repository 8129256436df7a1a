package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * A project deployer infrastructure; details hold its stage and govern check policy.
 */
public class DSSProjectDeployerInfra {
    public DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier;
    public Map<String, Object> details = new HashMap<>();
}
