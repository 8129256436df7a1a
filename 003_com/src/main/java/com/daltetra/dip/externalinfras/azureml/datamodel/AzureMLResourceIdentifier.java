/*
 * Identifies an AzureML resource by name, workspace, resource group and subscription, with an
 * optional parent resource name for child resources such as deployments under an endpoint.
 */
package com.daltetra.dip.externalinfras.azureml.datamodel;

public class AzureMLResourceIdentifier {
    public String name = "";
    public String resourceGroup = "";
    public String workspace = "";
    public String subscription = "";
    public String parentResourceName = "";

    /**
     * Arguments run name, workspace, resource group, subscription, which differs from the field
     * order; parentResourceName stays empty.
     */
    public AzureMLResourceIdentifier(String name, String workspace, String resourceGroup, String subscription) {
        this.name = name;
        this.workspace = workspace;
        this.resourceGroup = resourceGroup;
        this.subscription = subscription;
    }

    public AzureMLResourceIdentifier(String name, String parentResourceName, String workspace, String resourceGroup, String subscription) {
        this.name = name;
        this.workspace = workspace;
        this.resourceGroup = resourceGroup;
        this.subscription = subscription;
        this.parentResourceName = parentResourceName;
    }

    public AzureMLResourceIdentifier(AzureMLResource resource) {
        this(
            resource.name,
            resource.workspace,
            resource.resourceGroup,
            resource.subscription
        );
    }

    /**
     * Takes the parent name from the second resource and every other part from the first.
     */
    public AzureMLResourceIdentifier(AzureMLResource resource, AzureMLResource parentResource) {
        this(
            resource.name,
            parentResource.name,
            resource.workspace,
            resource.resourceGroup,
            resource.subscription
        );
    }
}
