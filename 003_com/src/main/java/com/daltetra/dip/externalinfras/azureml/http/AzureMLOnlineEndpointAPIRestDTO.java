/*
 * Maps an online endpoint from the AzureML REST API; it keeps the base identifier, built from name
 * and the transient location fields.
 */
package com.daltetra.dip.externalinfras.azureml.http;

import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;

import java.util.HashMap;
import java.util.Map;

/**
 * An online endpoint as the AzureML REST API sends it.
 */
public class AzureMLOnlineEndpointAPIRestDTO extends AzureMLResourceAPIRestDTO<AzureMLOnlineEndpointAPIRestDTO.AzureMLOnlineEndpointProperties> {

    public static class AzureMLOnlineEndpointProperties {
        public String authMode;
        public String publicNetworkAccess;
        public String description;
        public AzureMLResource.ResourceProvisioningState provisioningState;
        /**
         * Keyed by string with integer values; starts as an empty map rather than null.
         */
        public Map<String, Integer> traffic = new HashMap<>();
        public String swaggerUri;
        public String scoringUri;
    }

    /**
     * Top-level body fields beside the envelope, not inside properties.
     */
    public String kind;
    public String location;
    public Map<String, String> tags = new HashMap<>();

    public AzureMLOnlineEndpointAPIRestDTO() {
        super();
    }
}
