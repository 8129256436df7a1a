/*
 * Deployment metadata for a Foundry container app: its resource id, ingress subdomain suffix and
 * protocol versions. The protocol list starts empty rather than null.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredDeploymentMetadata;

import java.util.ArrayList;
import java.util.List;

public class PlatformDeclaredAzureFoundryContainerAppDeploymentMetadata extends PlatformDeclaredDeploymentMetadata {
    public static final String TYPE = "AZURE_FOUNDRY_CONTAINER_APP";

    public String platformContainerAppResourceId;
    public String platformIngressSubdomainSuffix;
    public List<String> platformProtocolVersions = new ArrayList<>();
}
