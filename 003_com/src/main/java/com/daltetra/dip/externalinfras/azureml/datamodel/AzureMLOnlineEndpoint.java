/*
 * Models an AzureML online endpoint, both as a JSON-mapped object that carries state, URIs and
 * location, and as a YAML config generator. toYamlConfig fills the base template through the
 * parent class, then the auth mode, network access and traffic placeholders.
 */
package com.daltetra.dip.externalinfras.azureml.datamodel;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AzureMLOnlineEndpoint extends AzureMLResource {
    private static final String CONFIG_YAML_AUTH_MODE_FIELD = "__AZ_ONLINE_ENDPOINT_AUTH_MODE__";
    private static final String CONFIG_YAML_PUBLIC_NETWORK_ACCESS_FIELD = "__AZ_ONLINE_ENDPOINT_PUBLIC_NETWORK_ACCESS__";
    private static final String CONFIG_YAML_TRAFFIC_FIELD = "__AZ_ONLINE_ENDPOINT_TRAFFIC__";

    public static final String AZUREML_ONLINE_ENDPOINT_RESOURCE = "online-endpoint";
    public static final String AZUREML_ONLINE_ENDPOINT_RESOURCE_LABEL = "Online Endpoint";

    /**
     * Endpoint names must be between 3 and 32 characters.
     */
    public static final int ONLINE_ENDPOINT_NAME_MAX_LENGTH = 32;
    public static final int ONLINE_ENDPOINT_NAME_MIN_LENGTH = 3;

    @SerializedName(value = "authMode", alternate = "auth_mode")
    public String authMode;
    @SerializedName(value = "publicNetworkAccess", alternate = "public_network_access")
    public String publicNetworkAccess;
    /**
     * Maps deployment names to traffic shares; an empty map removes the traffic placeholder.
     */
    public Map<String, Integer> traffic = new HashMap<>();

    // Provisioning state of the Online Endpoint.
    @SerializedName(value = "provisioningState", alternate = "provisioning_state")
    public AzureMLResource.ResourceProvisioningState provisioningState;

    @SerializedName(value = "openapiURI", alternate = "openapi_uri")
    public String openapiURI;
    @SerializedName(value = "scoringURI", alternate = "scoring_uri")
    public String scoringURI;

    // Location of the Online Endpoint
    public String location;

    public String kind;

    public AzureMLOnlineEndpoint() {
        super();
    }

    public AzureMLOnlineEndpoint(AzureMLResourceIdentifier resourceId) {
        super(resourceId);
    }

    @Override
    public String getResourceType() {
        return AZUREML_ONLINE_ENDPOINT_RESOURCE;
    }

    @Override
    public String getResourceTypeLabel() {
        return AZUREML_ONLINE_ENDPOINT_RESOURCE_LABEL;
    }

    /**
     * Writes each entry as a quoted value under a traffic: header, so {blue=100} gives   blue:
     * "100". Entry order follows the HashMap.
     */
    private String replaceTrafficYamlField(String yaml) {
        StringBuilder trafficSection = new StringBuilder();

        if (!this.traffic.isEmpty()) {
            trafficSection = new StringBuilder("traffic:\n");
            for (Map.Entry<String, Integer> entry : this.traffic.entrySet()) {
                trafficSection.append(String.format("  %s: \"%s\"%n", entry.getKey(), entry.getValue()));
            }
        }

        return yaml.replace(CONFIG_YAML_TRAFFIC_FIELD, trafficSection.toString());
    }

    /**
     * Translates the two known spellings to the YAML form, "Key" to "key" and "AMLToken" to
     * "aml_token". Any other value passes through unchanged.
     */
    private String mapAuthMode(String authMode) {
        if ("Key".equals(authMode)) {
            return "key";
        } else if ("AMLToken".equals(authMode)) {
            return "aml_token";
        }
        return authMode;
    }

    @Override
    public String toYamlConfig() throws IOException {
        // publicNetworkAccess is lowercased, so "Enabled" becomes "enabled". It must be non-null
        // here, as must the mapped auth mode, for String.replace.
        String yaml = super.replaceBaseYamlFields()
            .replace(CONFIG_YAML_AUTH_MODE_FIELD, mapAuthMode(this.authMode))
            .replace(CONFIG_YAML_PUBLIC_NETWORK_ACCESS_FIELD, this.publicNetworkAccess.toLowerCase());

        return replaceTrafficYamlField(yaml);
    }
}
