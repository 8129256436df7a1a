/*
 * Identifies a deployed endpoint by four public string fields and gives it value equality, so two
 * instances with the same endpoint name, workspace, resource group and subscription id compare
 * equal and hash alike.
 */
package com.daltetra.dip.savedmodels.externalmodelidentifier;

import java.util.Objects;

public class AzureMLEndpointIdentifier extends ExternalEndpointIdentifier {
    /**
     * Key that selects this class through the "protocol" mapping declared on
     * ExternalEndpointIdentifier.
     */
    public static final String NAME = "azure-ml";

    public String endpointName;
    public String workspace;
    public String resourceGroup;
    public String subscriptionId;

    /**
     * The no-argument constructor leaves every field null; equals still works then, since
     * Objects.equals treats two nulls as equal.
     */
    public AzureMLEndpointIdentifier() {}

    public AzureMLEndpointIdentifier(String endpointName, String workspace, String resourceGroup, String subscriptionId) {
        this.endpointName = endpointName;
        this.workspace = workspace;
        this.resourceGroup = resourceGroup;
        this.subscriptionId = subscriptionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AzureMLEndpointIdentifier that = (AzureMLEndpointIdentifier) o;
        return Objects.equals(endpointName, that.endpointName) &&
                Objects.equals(workspace, that.workspace) &&
                Objects.equals(resourceGroup, that.resourceGroup) &&
                Objects.equals(subscriptionId, that.subscriptionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpointName, workspace, resourceGroup, subscriptionId);
    }
}
