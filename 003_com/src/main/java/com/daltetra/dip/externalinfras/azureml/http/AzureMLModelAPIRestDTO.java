/*
 * Maps a model version from the AzureML REST API and rebuilds its versioned identifier.
 * getResourceIdentifier reads the model name and version from the id through getIdSegmentAfter. It
 * falls back on name and on the version kept by the identifier constructor when the id is blank or
 * has no such segment, as for an object built in code before any call.
 */
package com.daltetra.dip.externalinfras.azureml.http;

import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLVersionedResourceIdentifier;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A model version as the AzureML REST API sends it. Its "name" is the version; the model name and
 * version are read from the id (".../models/NAME/versions/VERSION").
 */
public class AzureMLModelAPIRestDTO extends AzureMLResourceAPIRestDTO<AzureMLModelAPIRestDTO.AzureMLModelProperties> {

    public static class AzureMLModelProperties {
        public Map<String, String> tags = new HashMap<>();
        public AzureMLResource.ResourceProvisioningState provisioningState;
        public String modelUri;
        public String description;
        public boolean isArchived;
    }

    /**
     * Transient and null on deserialized instances; only the identifier constructor fills it.
     */
    private transient String version;

    public AzureMLModelAPIRestDTO() {
        super();
    }

    public AzureMLModelAPIRestDTO(AzureMLVersionedResourceIdentifier resourceId) {
        super(resourceId);
        this.version = resourceId.version;
    }

    @Override
    public AzureMLVersionedResourceIdentifier getResourceIdentifier() {
        // Example: "/models/churn/versions/7" yields "churn" and "7".
        String modelName = StringUtils.defaultIfBlank(getIdSegmentAfter("models"), name);
        String modelVersion = StringUtils.defaultIfBlank(getIdSegmentAfter("versions"), version);
        return new AzureMLVersionedResourceIdentifier(modelName, workspace, resourceGroup, subscription, modelVersion);
    }
}
