package com.daltetra.dip.externalinfras.azureml.http;

import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResourceIdentifier;

import org.apache.commons.lang3.StringUtils;

/**
 * Body of an AzureML management REST resource: the ARM envelope (id, name, type, systemData) around
 * the resource-specific properties. The location fields are not in the body: they are set from the
 * request after each call, so they are transient.
 *
 * @param <P> the type of the "properties" object
 */
public abstract class AzureMLResourceAPIRestDTO<P> {
    public String id;
    public String name;
    public String type;
    public AzureMLResource.SystemData systemData;
    public P properties;

    public transient String resourceGroup = "";
    public transient String workspace = "";
    public transient String subscription = "";

    protected AzureMLResourceAPIRestDTO() {}

    protected AzureMLResourceAPIRestDTO(AzureMLResourceIdentifier resourceId) {
        this.name = resourceId.name;
        this.resourceGroup = resourceId.resourceGroup;
        this.workspace = resourceId.workspace;
        this.subscription = resourceId.subscription;
    }

    public AzureMLResourceIdentifier getResourceIdentifier() {
        return new AzureMLResourceIdentifier(name, workspace, resourceGroup, subscription);
    }

    /**
     * The path segment that follows the given one in the ARM id, case-insensitively: in
     * ".../models/m/versions/3", "models" gives "m" and "versions" gives "3". Null when the id is
     * blank or does not hold the segment.
     */
    protected String getIdSegmentAfter(String segment) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String[] parts = id.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            if (parts[i].equalsIgnoreCase(segment)) {
                return parts[i + 1];
            }
        }
        return null;
    }
}
