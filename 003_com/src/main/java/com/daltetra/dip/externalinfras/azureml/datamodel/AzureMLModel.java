/*
 * Models an AzureML model whose YAML config is the base template, with name, description and tags
 * filled in by the parent class, plus the model path placeholder.
 */
package com.daltetra.dip.externalinfras.azureml.datamodel;

import java.io.IOException;

public class AzureMLModel extends AzureMLVersionedResource {
    private static final String CONFIG_YAML_PATH_FIELD = "__AZ_MODEL_PATH__";

    public static final String AZUREML_MODEL_RESOURCE = "model";
    public static final String AZUREML_MODEL_RESOURCE_LABEL = "Model";

    public static final int MODEL_NAME_MAX_LENGTH = 255;

    public String path = "";

    public AzureMLModel() {
        super();
    }

    public AzureMLModel(AzureMLVersionedResourceIdentifier resourceId) {
        super(resourceId);
    }

    @Override
    public String getResourceType() {
        return AZUREML_MODEL_RESOURCE;
    }

    @Override
    public String getResourceTypeLabel() {
        return AZUREML_MODEL_RESOURCE_LABEL;
    }

    @Override
    public String toYamlConfig() throws IOException {
        // path defaults to an empty string, so an unset path just removes the placeholder from the
        // template.
        return super.replaceBaseYamlFields().replace(CONFIG_YAML_PATH_FIELD, path);
    }
}
