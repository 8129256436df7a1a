/*
 * Maps an environment version from the AzureML REST API and rebuilds its versioned identifier. A
 * deserialized body carries the environment name and version only inside its id, so
 * getResourceIdentifier reads them with getIdSegmentAfter. An object built from an identifier
 * keeps the version in a transient field, and falls back on it and on name when the id is blank or
 * lacks the segment.
 */
package com.daltetra.dip.externalinfras.azureml.http;

import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLVersionedResourceIdentifier;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * An environment version as the AzureML REST API sends it. Its "name" is the version; the
 * environment name and version are read from the id (".../environments/NAME/versions/VERSION").
 */
public class AzureMLEnvironmentAPIRestDTO extends AzureMLResourceAPIRestDTO<AzureMLEnvironmentAPIRestDTO.AzureMLEnvironmentProperties> {

    public static class AzureMLEnvironmentProperties {
        public Map<String, String> tags = new HashMap<>();
        public AzureMLResource.ResourceProvisioningState provisioningState;
        public String description;
        public String image;
        public boolean isArchived;
    }

    /**
     * Not serialized, and set only by the identifier constructor, so it stays null on a
     * deserialized instance, whose version comes from the id instead.
     */
    private transient String version;

    public AzureMLEnvironmentAPIRestDTO() {
        super();
    }

    public AzureMLEnvironmentAPIRestDTO(AzureMLVersionedResourceIdentifier resourceId) {
        super(resourceId);
        this.version = resourceId.version;
    }

    @Override
    public AzureMLVersionedResourceIdentifier getResourceIdentifier() {
        // Example: an id ending in "/environments/py310/versions/4" gives "py310" and "4"; with a
        // blank id, name and the stored version are used.
        String environmentName = StringUtils.defaultIfBlank(getIdSegmentAfter("environments"), name);
        String environmentVersion = StringUtils.defaultIfBlank(getIdSegmentAfter("versions"), version);
        return new AzureMLVersionedResourceIdentifier(environmentName, workspace, resourceGroup, subscription, environmentVersion);
    }
}
