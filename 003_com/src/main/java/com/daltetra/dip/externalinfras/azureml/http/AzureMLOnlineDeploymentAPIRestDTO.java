/*
 * Maps an online deployment from the AzureML REST API, with its SKU, probe settings and
 * provisioning state, and builds an identifier that pairs the deployment name with its parent
 * endpoint, which it reads from the id. Location fields come from the base class and are not part
 * of the body.
 */
package com.daltetra.dip.externalinfras.azureml.http;

import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResourceIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * An online deployment as the AzureML REST API sends it. The endpoint it belongs to is read from the
 * id (".../onlineEndpoints/ENDPOINT/deployments/NAME"). Probe durations are ISO-8601 strings.
 */
public class AzureMLOnlineDeploymentAPIRestDTO extends AzureMLResourceAPIRestDTO<AzureMLOnlineDeploymentAPIRestDTO.AzureMLOnlineDeploymentProperties> {

    /**
     * Used for both the liveness and the readiness probe; the three durations stay as the strings
     * received and are not parsed here.
     */
    public static class ProbeSettings {
        public String initialDelay;
        public String period;
        public String timeout;
        public int successThreshold;
        public int failureThreshold;
    }

    public static class Sku {
        public String name;
        public String tier;
        public int capacity;
    }

    public static class AzureMLOnlineDeploymentProperties {
        public String description;
        public String model;
        public String environmentId;
        public String instanceType;
        public boolean appInsightsEnabled;
        public String egressPublicNetworkAccess;
        public Map<String, String> environmentVariables = new HashMap<>();
        public AzureMLOnlineDeployment.DeploymentProvisioningState provisioningState;
        public ProbeSettings livenessProbe;
        public ProbeSettings readinessProbe;
    }

    /**
     * These four sit at the top level of the body beside the envelope fields, not inside
     * properties.
     */
    public String kind;
    public String location;
    public Sku sku;
    public Map<String, String> tags = new HashMap<>();

    public AzureMLOnlineDeploymentAPIRestDTO() {
        super();
    }

    @Override
    public AzureMLResourceIdentifier getResourceIdentifier() {
        // Null when the id is blank or has no onlineEndpoints segment, hence the empty-string
        // fallback below. Example: name "blue" with an id holding
        // "/onlineEndpoints/ep1/deployments/blue" gives endpoint "ep1".
        String endpointName = getIdSegmentAfter("onlineEndpoints");
        return new AzureMLResourceIdentifier(name, endpointName == null ? "" : endpointName, workspace, resourceGroup, subscription);
    }
}
