/*
 * Base for the AzureML data-model classes, holding the shared identity, location and metadata
 * fields and the YAML template logic. replaceBaseYamlFields loads the template named after
 * getResourceType, fills in name, description and tags, and returns partial text for a subclass's
 * toYamlConfig to finish. Provisioning states are mapped to and from display strings by a JSON
 * adapter. getResourceIdentifier pairs with the AzureMLResourceIdentifier constructors to move
 * between a resource and its identifier.
 */
package com.daltetra.dip.externalinfras.azureml.datamodel;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.JsonAdapter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public abstract class AzureMLResource {
    private static final String CONFIG_YAML_NAME_FIELD = "__AZ_RESOURCE_NAME__";
    private static final String CONFIG_YAML_DESCRIPTION_FIELD = "__AZ_RESOURCE_DESCRIPTION__";
    private static final String CONFIG_YAML_TAGS_FIELD = "__AZ_RESOURCE_TAGS__";

    /**
     * Creation and modification metadata, read from JSON as plain strings without parsing.
     */
    public static class SystemData {
        public String createdAt;
        public String createdBy;
        public String createdByType;
        public String lastModifiedAt;
        public String lastModifiedBy;
        public String lastModifiedByType;
    }

    public String name;
    public String id;
    public String type;

    /**
     * description defaults to empty, so an unset description clears its placeholder instead of
     * failing in String.replace.
     */
    public String description = "";
    public String resourceGroup = "";
    public String workspace = "";
    public String subscription = "";
    public Map<String, String> tags = new HashMap<>();

    public SystemData systemData;

    protected AzureMLResource() {}

    /**
     * Copies name and location from the identifier but not parentResourceName, so subclasses that
     * need the parent, such as the deployment, copy it themselves.
     */
    protected AzureMLResource(AzureMLResourceIdentifier resourceId) {
        this.resourceGroup = resourceId.resourceGroup;
        this.workspace = resourceId.workspace;
        this.subscription = resourceId.subscription;
        this.name = resourceId.name;
    }

    /**
     * @return the resource type
     */
    public abstract String getResourceType();
    /**
     * @return the resource type label
     */
    public abstract String getResourceTypeLabel();
    /**
     * @return the YAML config of the resource
     */
    public abstract String toYamlConfig() throws IOException;

    /**
     * Builds a new identifier from the current field values; later changes to this resource do not
     * alter it.
     */
    public AzureMLResourceIdentifier getResourceIdentifier() {
        return new AzureMLResourceIdentifier(this);
    }

    /**
     * Used by endpoints and endpoint list items. The adapter writes the display string, so FAILED
     * becomes "Failed", and reads it back by exact, case-sensitive match.
     */
    @JsonAdapter(ResourceProvisioningState.ResourceProvisioningStateAdapter.class)
    public enum ResourceProvisioningState {
        CREATING("Creating"),
        DELETING("Deleting"),
        UPDATING("Updating"),
        SUCCEEDED("Succeeded"),
        FAILED("Failed"),
        CANCELED("Canceled");

        private final String name;

        ResourceProvisioningState(String name) {
            this.name = name;
        }

        /**
         * Method that maps a provisioning state string to a provisioning state enum.
         *
         * @param name a provisioning state string.
         * @return a ProvisioningState enum, or null if the string cannot be mapped.
         */
        static ResourceProvisioningState getProvisioningStateByName(String name) {
            for (ResourceProvisioningState provisioningState : ResourceProvisioningState.values()) {
                if (provisioningState.name.equals(name)) {
                    return provisioningState;
                }
            }
            // Also reached for a null name, since equals(null) is false for every constant.
            logger.errorV("AzureML Resource Provisioning State '%s' cannot be mapped.", name);
            return null;
        }

        public String getName() {
            return name;
        }

        static class ResourceProvisioningStateAdapter implements JSON.Adapter<ResourceProvisioningState> {
            @Override
            public JsonElement serialize(ResourceProvisioningState src, Type typeOfSrc,
                                         JsonSerializationContext context) {
                return context.serialize(src.name);
            }

            @Override
            public ResourceProvisioningState deserialize(JsonElement json, Type typeOfT,
                                                         JsonDeserializationContext context) {
                return getProvisioningStateByName(
                    json.getAsString()
                );
            }
        }

        public static void registerAdapter() {
            JSON.registerAdapter(ResourceProvisioningState.class, new ResourceProvisioningState.ResourceProvisioningStateAdapter());
        }
    }

    /**
     * Builds a tags: block with one indented, quoted line per entry, so {team=ml} gives   team:
     * "ml". An empty map removes the placeholder.
     */
    private String replaceTagsYamlField(String yaml) {
        StringBuilder tagsSection = new StringBuilder();

        if (!tags.isEmpty()) {
            tagsSection = new StringBuilder("tags:\n");
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                tagsSection.append(String.format("  %s: \"%s\"%n", entry.getKey(), entry.getValue()));
            }
        }

        return yaml.replace(CONFIG_YAML_TAGS_FIELD, tagsSection.toString());
    }

    protected String replaceBaseYamlFields() throws IOException {
        // The template name comes from the subclass resource type, such as
        // online-endpoint.yaml.template, under the api-deployer/azureml resource directory.
        // Reading it may throw IOException.
        File resourceYamlTemplate = DKUApp.getResourceFile("api-deployer", "azureml", getResourceType() + ".yaml.template");

        // name must be non-null here, since String.replace rejects a null replacement. A resource
        // built with the no-arg constructor has no name until one is set.
        String yaml = DKUFileUtils.readFileToStringUTF8(resourceYamlTemplate)
            .replace(CONFIG_YAML_NAME_FIELD, name)
            .replace(CONFIG_YAML_DESCRIPTION_FIELD, description);

        return replaceTagsYamlField(yaml);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.externalinfras.azureml.datamodel.azureml-resource");
}
