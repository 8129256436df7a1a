/*
 * Models an AzureML online deployment that serves both as a JSON-mapped data object and as a YAML
 * config generator. JSON fields accept camelCase names with snake_case alternates, and the
 * provisioning state is converted through an adapter keyed on its display strings. toYamlConfig
 * reads the template through the parent class, replaces the scalar placeholders, then expands the
 * optional liveness probe, readiness probe and environment-variable sections. The model and
 * environment fields hold version URIs, which the name and version getters split into parts. The
 * endpoint name also acts as the parent name of the resource identifier, linking the deployment to
 * its endpoint.
 */
package com.daltetra.dip.externalinfras.azureml.datamodel;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class AzureMLOnlineDeployment extends AzureMLResource {

    private static final String CONFIG_YAML_ENDPOINT_NAME = "__AZ_ONLINE_DEPLOYMENT_ENDPOINT_NAME__";
    private static final String CONFIG_YAML_MODEL_REF = "__AZ_ONLINE_DEPLOYMENT_MODEL_REF__";
    private static final String CONFIG_YAML_ENVIRONMENT_REF = "__AZ_ONLINE_DEPLOYMENT_ENVIRONMENT_REF__";
    private static final String CONFIG_YAML_INSTANCE_TYPE = "__AZ_ONLINE_DEPLOYMENT_INSTANCE_TYPE__";
    private static final String CONFIG_YAML_INSTANCE_COUNT = "__AZ_ONLINE_DEPLOYMENT_INSTANCE_COUNT__";
    private static final String CONFIG_YAML_INSIGHTS_ENABLED = "__AZ_ONLINE_DEPLOYMENT_INSIGHTS_ENABLED__";
    private static final String CONFIG_YAML_PUBLIC_NETWORK_ACCESS = "__AZ_ONLINE_DEPLOYMENT_PUBLIC_NETWORK_ACCESS__";
    private static final String CONFIG_YAML_LIVENESS_PROBE = "__AZ_ONLINE_DEPLOYMENT_LIVENESS_PROBE__";
    private static final String CONFIG_YAML_READINESS_PROBE = "__AZ_ONLINE_DEPLOYMENT_READINESS_PROBE__";
    private static final String CONFIG_YAML_ENV_VARS = "__AZ_ONLINE_DEPLOYMENT_ENV_VARS__";

    public static final String AZUREML_ONLINE_DEPLOYMENT_RESOURCE = "online-deployment";
    public static final String AZUREML_ONLINE_DEPLOYMENT_RESOURCE_LABEL = "Online Deployment";

    /**
     * Upper bound on deployment name length, set much lower than the 255 allowed for models and
     * environments.
     */
    public static final int ONLINE_DEPLOYMENT_NAME_MAX_LENGTH = 16;

    // Model and Environment are bound to the Model Version and Environment Version URIs.
    // These properties encompass their names and versions identifiers.
    @SerializedName("model")
    public String modelURI;
    /**
     * A version URI like modelURI; getEnvironmentName and getEnvironmentVersion split it into its
     * name and version parts.
     */
    public String environment;

    /**
     * Maps capitalised state strings such as "Succeeded" to constants. Unlike
     * AzureMLResource.ResourceProvisioningState, this set also has SCALING.
     */
    @JsonAdapter(DeploymentProvisioningState.DeploymentProvisioningStateAdapter.class)
    public enum DeploymentProvisioningState {
        CREATING("Creating"),
        DELETING("Deleting"),
        SCALING("Scaling"),
        UPDATING("Updating"),
        SUCCEEDED("Succeeded"),
        FAILED("Failed"),
        CANCELED("Canceled");

        private final String name;

        DeploymentProvisioningState(String name) {
            this.name = name;
        }

        /**
         * Linear search comparing exact, case-sensitive names, so "succeeded" does not match
         * SUCCEEDED.
         */
        static DeploymentProvisioningState getProvisioningStateByName(String name) {
            for (DeploymentProvisioningState provisioningState : DeploymentProvisioningState.values()) {
                if (provisioningState.name.equals(name)) {
                    return provisioningState;
                }
            }
            // Unknown or null names are logged and yield null rather than an exception, so a
            // deserialized deployment may carry a null provisioningState.
            logger.errorV("AzureML Deployment Provisioning State '%s' cannot be mapped.", name);
            return null;
        }

        public String getName() {
            return name;
        }

        /**
         * Writes the display string rather than the constant name, so SUCCEEDED becomes
         * "Succeeded", and reads it back through getProvisioningStateByName.
         */
        static class DeploymentProvisioningStateAdapter implements JSON.Adapter<DeploymentProvisioningState> {
            @Override
            public JsonElement serialize(DeploymentProvisioningState src, Type typeOfSrc,
                                         JsonSerializationContext context) {
                return context.serialize(src.name);
            }

            @Override
            public DeploymentProvisioningState deserialize(JsonElement json, Type typeOfT,
                                                           JsonDeserializationContext context) {
                // json.getAsString expects a JSON string; an unmapped value deserializes to null.
                return getProvisioningStateByName(
                    json.getAsString()
                );
            }
        }

        public static void registerAdapter() {
            JSON.registerAdapter(
                DeploymentProvisioningState.class,
                new DeploymentProvisioningState.DeploymentProvisioningStateAdapter()
            );
        }
    }

    // Online Endpoint related to the Online Deployment
    @SerializedName(value = "endpointName", alternate = "endpoint_name")
    public String endpointName;
    @SerializedName(value = "instanceType", alternate = "instance_type")
    public String instanceType;
    @SerializedName(value = "instanceCount", alternate = "instance_count")
    public int instanceCount;
    @SerializedName(value = "appInsightsEnabled", alternate = "app_insights_enabled")
    public boolean appInsightsEnabled;
    @SerializedName(value = "egressPublicNetworkAccess", alternate = "egress_public_network_access")
    public String egressPublicNetworkAccess;

    // Environment variables defined for the Online Deployment.
    @SerializedName(value = "environmentVariables", alternate = "environment_variables")
    public Map<String, String> environmentVariables = new HashMap<>();

    /**
     * Timing settings for one probe. The defaults apply to any field absent from the JSON, and the
     * settings are written to YAML only when overrideProbeSettings is true.
     */
    public static class ProbeSettings {
        // When false, no probe section is written and the probe keeps the settings defined by AzureML.
        public boolean overrideProbeSettings = false;

        @SerializedName(value = "initialDelay", alternate = "initial_delay")
        public int initialDelay = 10;
        public int period = 10;
        public int timeout = 2;
        @SerializedName(value = "successThreshold", alternate = "success_threshold")
        public int successThreshold = 1;
        @SerializedName(value = "failureThreshold", alternate = "failure_threshold")
        public int failureThreshold = 30;

        /**
         * Equality and hashCode compare only the five timing values, so two settings that differ
         * only in overrideProbeSettings are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ProbeSettings that = (ProbeSettings) o;
            return initialDelay == that.initialDelay
                && period == that.period
                && timeout == that.timeout
                && successThreshold == that.successThreshold
                && failureThreshold == that.failureThreshold;
        }

        @Override
        public int hashCode() {
            return Objects.hash(initialDelay, period, timeout, successThreshold, failureThreshold);
        }
    }

    // Liveness and readiness probe settings of the Online Deployment.
    @SerializedName(value = "livenessProbe", alternate = "liveness_probe")
    public ProbeSettings livenessProbe;
    @SerializedName(value = "readinessProbe", alternate = "readiness_probe")
    public ProbeSettings readinessProbe;

    // Provisioning state of the Online Deployment.
    @SerializedName(value = "provisioningState", alternate = "provisioning_state")
    public DeploymentProvisioningState provisioningState;

    public AzureMLOnlineDeployment() {
        super();
    }

    /**
     * Copies the parent name into endpointName only when it is non-blank, so an identifier without
     * a parent leaves endpointName null.
     */
    public AzureMLOnlineDeployment(AzureMLResourceIdentifier resourceId) {
        super(resourceId);
        if (StringUtils.isNotBlank(resourceId.parentResourceName)) {
            endpointName = resourceId.parentResourceName;
        }
    }

    @Override
    public String getResourceType() {
        return AZUREML_ONLINE_DEPLOYMENT_RESOURCE;
    }

    @Override
    public String getResourceTypeLabel() {
        return AZUREML_ONLINE_DEPLOYMENT_RESOURCE_LABEL;
    }

    /**
     * Rebuilds the identifier from the base fields and adds endpointName as the parent, reversing
     * what the identifier constructor reads.
     */
    @Override
    public AzureMLResourceIdentifier getResourceIdentifier() {
        AzureMLResourceIdentifier onlineDeploymentId = super.getResourceIdentifier();
        onlineDeploymentId.parentResourceName = endpointName;
        return onlineDeploymentId;
    }

    /**
     * Builds an environment_variables: block with one two-space-indented line per entry, key
     * unquoted and value escaped in double quotes; for example, a value a"b becomes "a\"b". An
     * empty map removes the placeholder.
     */
    private String replaceEnvVarsYamlField(String yaml) {
        StringBuilder envVarsSection = new StringBuilder();
        if (!environmentVariables.isEmpty()) {
            envVarsSection = new StringBuilder("environment_variables:\n");
            for (Map.Entry<String, String> entry : this.environmentVariables.entrySet()) {
                envVarsSection.append(String.format("  %s: \"%s\"%n", entry.getKey(), escapeYamlDoubleQuoted(entry.getValue())));
            }
        }
        return yaml.replace(CONFIG_YAML_ENV_VARS, envVarsSection.toString());
    }

    private static String escapeYamlDoubleQuoted(String value) {
        // String.valueOf turns a null value into the text "null" instead of failing.
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '"') {
                escaped.append('\\').append(c);
            } else if (c < 0x20 || c == 0x7f || c == '\u0085' || c == '\u2028' || c == '\u2029') {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Each setting is indented two spaces and quoted, so an initialDelay of 10 becomes
     * initial_delay: "10". Each line ends with %n, the platform line separator.
     */
    private String getProbeSettingsAsYaml(@NonNull ProbeSettings probeSettings) {
        return String.format("  initial_delay: \"%s\"%n", probeSettings.initialDelay) +
            String.format("  period: \"%s\"%n", probeSettings.period) +
            String.format("  timeout: \"%s\"%n", probeSettings.timeout) +
            String.format("  success_threshold: \"%s\"%n", probeSettings.successThreshold) +
            String.format("  failure_threshold: \"%s\"%n", probeSettings.failureThreshold);
    }

    /**
     * The liveness section is written only for a non-null probe with overrideProbeSettings set;
     * otherwise the placeholder becomes an empty string.
     */
    private String replaceLivenessProbeYamlField(String yaml) {
        StringBuilder probeSection = new StringBuilder();
        if (Objects.nonNull(livenessProbe) && livenessProbe.overrideProbeSettings) {
            probeSection = new StringBuilder("liveness_probe:\n");
            probeSection.append(getProbeSettingsAsYaml(this.livenessProbe));
        }
        return yaml.replace(CONFIG_YAML_LIVENESS_PROBE, probeSection.toString());
    }

    /**
     * Follows the same rule as the liveness section; replace accepts the StringBuilder directly as
     * a CharSequence.
     */
    private String replaceReadinessProbeYamlField(String yaml) {
        StringBuilder probeSection = new StringBuilder();
        if (Objects.nonNull(readinessProbe) && readinessProbe.overrideProbeSettings) {
            probeSection = new StringBuilder("readiness_probe:\n");
            probeSection.append(getProbeSettingsAsYaml(this.readinessProbe));
        }
        return yaml.replace(CONFIG_YAML_READINESS_PROBE, probeSection);
    }

    @Override
    public String toYamlConfig() throws IOException {
        // Scalar placeholders are filled after the base fields. Every String field used here must
        // be non-null, because String.replace rejects a null replacement; the int and boolean are
        // converted to text first.
        String yaml = super.replaceBaseYamlFields()
            .replace(CONFIG_YAML_ENDPOINT_NAME, endpointName)
            .replace(CONFIG_YAML_MODEL_REF, modelURI)
            .replace(CONFIG_YAML_ENVIRONMENT_REF, environment)
            .replace(CONFIG_YAML_INSTANCE_TYPE, instanceType)
            .replace(CONFIG_YAML_INSTANCE_COUNT, Integer.toString(instanceCount))
            .replace(CONFIG_YAML_INSIGHTS_ENABLED, Boolean.toString(appInsightsEnabled))
            .replace(CONFIG_YAML_PUBLIC_NETWORK_ACCESS, egressPublicNetworkAccess);

        // Optional sections are expanded last, each replacing its placeholder with either a full
        // block or nothing.
        yaml = replaceLivenessProbeYamlField(yaml);
        yaml = replaceReadinessProbeYamlField(yaml);
        return replaceEnvVarsYamlField(yaml);
    }

    /**
     * Takes the third part from the end of a slash-separated URI. For x/models/m1/versions/2 the
     * parts are x, models, m1, versions, 2, so the name is m1.
     */
    private String extractRelatedResourceName(String resourceURI) {
        if (StringUtils.isEmpty(resourceURI)) {
            return null;
        }
        String[] resourceURIParts = resourceURI.split("/");
        // An empty or null URI, or fewer than four parts, yields null. split drops trailing empty
        // strings, so a trailing slash adds no part.
        if (resourceURIParts.length < 4) {
            return null;
        }
        return resourceURIParts[resourceURIParts.length - 3];
    }

    /**
     * Takes the last part of the same split, so x/models/m1/versions/2 yields 2; the same null
     * rules apply.
     */
    public String extractRelatedResourceVersion(String resourceURI) {
        if (StringUtils.isEmpty(resourceURI)) {
            return null;
        }
        String[] resourceURIParts = resourceURI.split("/");
        if (resourceURIParts.length < 4) {
            return null;
        }
        return resourceURIParts[resourceURIParts.length - 1];
    }

    public String getModelName() {
        return extractRelatedResourceName(this.modelURI);
    }

    public String getModelVersion() {
        return extractRelatedResourceVersion(this.modelURI);
    }

    public String getEnvironmentName() {
        return extractRelatedResourceName(this.environment);
    }

    public String getEnvironmentVersion() {
        return extractRelatedResourceVersion(this.environment);
    }

    /**
     * Static at class level so that the nested enum's lookup can log mapping failures.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.externalinfras.azureml.datamodel.azureml-online-deployment");

}
