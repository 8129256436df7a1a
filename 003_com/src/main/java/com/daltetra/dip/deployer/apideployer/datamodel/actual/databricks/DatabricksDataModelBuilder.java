/*
 * Static factories that turn local deployment configuration and recorded deployment info into
 * Databricks data-model objects. A model version is built either from a registered model version
 * or from the name and version recorded in the deployment info. An endpoint is built from a name
 * plus a config assembled from the deployment, its infra and a variables context. The builders
 * that read the deployment info return null when the recorded identifiers are blank, so callers
 * must handle a missing model version or endpoint.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks;

import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.DatabricksDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deployments.DatabricksDeploymentConfigManager;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksRegisteredModelVersion;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksEndpoint;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksEndpointConfig;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksModelVersion;
import com.daltetra.dip.variables.VariablesContext;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 *<p>
 *  Build resources list to deploy/check based on local configuration objects
 *</p>
 */
public class DatabricksDataModelBuilder {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private DatabricksDataModelBuilder() {}

    public static @NonNull DatabricksModelVersion buildModelVersion(@NonNull DatabricksRegisteredModelVersion modelVersion) {
        return new DatabricksModelVersion(modelVersion.name, modelVersion.version);
    }

    /**
     * Both name and version must be non-blank. For example, name "m" with version " " gives null,
     * because a whitespace-only string counts as blank.
     */
    public static @Nullable DatabricksModelVersion buildModelVersion(@NonNull DatabricksDeploymentInfo deploymentInfo) {
        String modelName = deploymentInfo.dbxModelName;
        String modelVersion = deploymentInfo.dbxModelVersion;

        if (StringUtils.isBlank(modelName) || StringUtils.isBlank(modelVersion)) {
            return null;
        }

        return new DatabricksModelVersion(modelName, modelVersion);
    }

    /**
     * The caller supplies the endpoint name, so this always returns an endpoint, unlike
     * buildKnownEndpoint.
     */
    public static @NonNull DatabricksEndpoint buildEndpoint(@NonNull String endpointName, DatabricksAPIDeployment deployment, DatabricksAPIDeploymentInfra infra, VariablesContext vc) {
        DatabricksEndpointConfig config = buildEndpointConfig(deployment, infra, vc);
        return new DatabricksEndpoint(endpointName, config);
    }

    public static @Nullable DatabricksEndpoint buildKnownEndpoint(DatabricksAPIDeployment deployment, DatabricksAPIDeploymentInfra infra, VariablesContext vc, @NonNull DatabricksDeploymentInfo deploymentInfo) {
        // The endpoint name comes from the deployment info, not the configuration. A null or blank
        // name yields null rather than an endpoint without a name.
        String endpointName = deploymentInfo.dbxEndpointName;
        if (StringUtils.isBlank(endpointName)) {
            return null;
        }
        return buildEndpoint(endpointName, deployment, infra, vc);
    }

    private static @NonNull DatabricksEndpointConfig buildEndpointConfig(DatabricksAPIDeployment deployment, DatabricksAPIDeploymentInfra infra, VariablesContext vc) {
        // The config manager and the served-entity settings are both derived from the same
        // deployment and infra. As a result, the served entity, environment variables and tags in
        // the result all describe one deployment/infra pair.
        DatabricksDeploymentConfigManager configManager = new DatabricksDeploymentConfigManager(deployment, infra, vc);
        DatabricksAPIDeploymentInfra.ServedEntitySettings servedEntitySettings = deployment.getServedEntitySettings(infra);

        Map<String, String> environmentVariables = configManager.getEnvironmentVariablesMap();
        Map<String, String> tags = configManager.prepareTags();

        return new DatabricksEndpointConfig(servedEntitySettings, environmentVariables, tags);
    }
}
