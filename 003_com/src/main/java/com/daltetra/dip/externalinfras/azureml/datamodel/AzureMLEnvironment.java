/*
 * Models an AzureML environment whose YAML config starts from the base template output of the
 * parent class and then fills in the image and readiness-route placeholders. The readiness route
 * depends on whether a service ID was given at construction. Without one, the generic route is
 * used.
 */
package com.daltetra.dip.externalinfras.azureml.datamodel;

import java.io.IOException;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class AzureMLEnvironment extends AzureMLVersionedResource {

    private static final String CONFIG_YAML_IMAGE_FIELD = "__AZ_ENVIRONMENT_IMAGE__";
    private static final String CONFIG_YAML_READINESS_ROUTE_FIELD = "__AZ_READINESS_ROUTE__";

    public static final String AZUREML_ENVIRONMENT_RESOURCE = "environment";
    public static final String AZUREML_ENVIRONMENT_RESOURCE_LABEL = "Environment";

    public static final int ENVIRONMENT_NAME_MAX_LENGTH = 255;

    // Service ID used to build the readiness route.
    private @Nullable String serviceId;

    // Image URI used by the Environment.
    public String image;

    public AzureMLEnvironment() {
        super();
    }

    public AzureMLEnvironment(AzureMLVersionedResourceIdentifier resourceId) {
        super(resourceId);
    }

    public AzureMLEnvironment(AzureMLVersionedResourceIdentifier resourceId, String serviceId) {
        super(resourceId);
        this.serviceId = serviceId;
    }

    @Override
    public String getResourceType() {
        return AZUREML_ENVIRONMENT_RESOURCE;
    }

    @Override
    public String getResourceTypeLabel() {
        return AZUREML_ENVIRONMENT_RESOURCE_LABEL;
    }

    /**
     * Fills the readiness placeholder. For example, a serviceId of "svc1" yields
     * "/monitoring/api/svc1/isAliveSimple", while a null serviceId leaves "/isAlive".
     */
    private String replaceReadinessRouteYamlField(String yaml) {
        String isAliveRoute = "/isAlive";

        // The readiness route defaults to /isAlive; when a service ID is known, a service-specific monitoring
        // route is used instead.
        if (Objects.nonNull(serviceId)) {
            isAliveRoute = String.format("/monitoring/api/%s/isAliveSimple", serviceId);
        }

        return yaml.replace(CONFIG_YAML_READINESS_ROUTE_FIELD, isAliveRoute);
    }

    @Override
    public String toYamlConfig() throws IOException {
        // The base fields are replaced first, then the image. The image must be non-null, because
        // String.replace rejects a null replacement.
        String yaml = super.replaceBaseYamlFields().replace(CONFIG_YAML_IMAGE_FIELD, image);
        return replaceReadinessRouteYamlField(yaml);
    }

}
