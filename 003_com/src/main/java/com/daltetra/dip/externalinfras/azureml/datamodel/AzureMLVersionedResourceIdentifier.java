package com.daltetra.dip.externalinfras.azureml.datamodel;

/**
 * Identifier of a versioned AzureML resource (model, environment): the name and location fields of
 * the base identifier, plus the version.
 */
public class AzureMLVersionedResourceIdentifier extends AzureMLResourceIdentifier {
    public String version = "";

    /**
     * Same argument order as the base four-argument constructor, with the version last.
     */
    public AzureMLVersionedResourceIdentifier(String name, String workspace, String resourceGroup, String subscription, String version) {
        super(name, workspace, resourceGroup, subscription);
        this.version = version;
    }

    public AzureMLVersionedResourceIdentifier(AzureMLVersionedResource resource) {
        this(resource.name, resource.workspace, resource.resourceGroup, resource.subscription, resource.version);
    }
}
