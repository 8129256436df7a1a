package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An API deployer deployment, with the infrastructure it runs on and the saved model versions
 * its packages hold.
 */
public class DSSAPIDeployerDeployment {
    public DSSAPIDeployerDeploymentIdentifier dssAPIDeployerDeploymentIdentifier;
    public DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier;
    public List<DSSSavedModelVersionIdentifier> savedModelVersionIdentifiers = new ArrayList<>();
    public Map<String, Object> details = new HashMap<>();
}
