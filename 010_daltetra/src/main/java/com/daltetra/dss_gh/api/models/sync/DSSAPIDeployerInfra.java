package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * An API deployer infrastructure; details hold its type, stage and govern check policy.
 */
public class DSSAPIDeployerInfra {
    public DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier;
    public Map<String, Object> details = new HashMap<>();
}
