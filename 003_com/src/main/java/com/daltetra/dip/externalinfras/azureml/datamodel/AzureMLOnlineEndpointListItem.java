/*
 * Holds the summary fields of one online endpoint in a listing, read from JSON with the same
 * provisioning-state adapter and snake_case alternate as AzureMLOnlineEndpoint.
 */
package com.daltetra.dip.externalinfras.azureml.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class AzureMLOnlineEndpointListItem {
    public String kind;
    public String location;
    public String name;
    @SerializedName(value = "provisioningState", alternate = "provisioning_state")
    public AzureMLResource.ResourceProvisioningState provisioningState;
    public Map<String, String> tags = new HashMap<>();
    public Map<String, Integer> traffic = new HashMap<>();
}
