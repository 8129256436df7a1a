/*
 * Holds the subscription, resource group and workspace a proxied model uses, mapping snake_case
 * JSON keys to these fields, and validates them after the base checks.
 */
package com.daltetra.dip.savedmodels.proxymodels;

import com.daltetra.dip.externalinfras.azureml.AzureMLInputValidator;
import com.google.gson.annotations.SerializedName;

public class AzureMLProxyConfiguration extends ProxyModelConfiguration {
    public static final String NAME = "azure-ml";

    @SerializedName(value = "subscription_id")
    public String subscriptionId;
    @SerializedName(value = "resource_group")
    public String resourceGroup;
    public String workspace;

    @Override
    public void validate() {
        super.validate();
        AzureMLInputValidator.validateSubscriptionId(subscriptionId);
        AzureMLInputValidator.validateWorkspace(workspace);
        AzureMLInputValidator.validateResourceGroup(resourceGroup);
    }
}
