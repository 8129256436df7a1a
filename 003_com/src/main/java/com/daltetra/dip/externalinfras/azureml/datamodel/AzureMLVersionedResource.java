package com.daltetra.dip.externalinfras.azureml.datamodel;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the AzureML resources that exist in versions (models and environments). The version is
 * part of the identifier and fills the version placeholder of the template.
 */
public abstract class AzureMLVersionedResource extends AzureMLResource {
    private static final String CONFIG_YAML_VERSION_FIELD = "__AZ_RESOURCE_VERSION__";

    public String version;
    public AzureMLResource.ResourceProvisioningState provisioningState;
    // An archived version stays readable but is hidden from the default listings.
    public boolean isArchived;

    protected AzureMLVersionedResource() {
        super();
    }

    protected AzureMLVersionedResource(AzureMLVersionedResourceIdentifier resourceId) {
        super(resourceId);
        this.version = resourceId.version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The versioned reference that an online deployment points at, "azureml:name:version".
     */
    public String getReference() {
        return String.format("azureml:%s:%s", name, version);
    }

    @Override
    public AzureMLVersionedResourceIdentifier getResourceIdentifier() {
        return new AzureMLVersionedResourceIdentifier(this);
    }

    @Override
    protected String replaceBaseYamlFields() throws IOException {
        return super.replaceBaseYamlFields().replace(CONFIG_YAML_VERSION_FIELD, StringUtils.defaultString(version));
    }
}
