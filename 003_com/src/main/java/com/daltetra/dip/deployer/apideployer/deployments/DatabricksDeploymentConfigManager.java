/*
 * Derives the names that Databricks resources get for a deployment: a model name in Unity Catalog
 * three-part form or plain workspace form, an experiment path under the infra's default location,
 * and an endpoint name. Each method uses a custom name from the deployment settings when one is
 * set and generates a name only when it is blank. Generated model and experiment names carry no
 * timestamp, so they repeat for the same inputs, while generated endpoint names do carry one.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.externalinfras.databricks.DatabricksInputValidator;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DatabricksDeploymentConfigManager extends FullyManagedAPIServiceDeploymentConfigManager {

    /**
     * These limits bound the generated names; for Unity Catalog the model limit is shared with the
     * catalog and schema.
     */
    private static final int MODEL_NAME_MAX_LENGTH = 61;
    private static final int ENDPOINT_NAME_MAX_LENGTH = 63;
    private static final int EXPERIMENT_NAME_MAX_LENGTH = 500;

    private final DatabricksAPIDeployment deployment;
    private final DatabricksAPIDeploymentInfra infra;

    public DatabricksDeploymentConfigManager(DatabricksAPIDeployment deployment, DatabricksAPIDeploymentInfra infra, VariablesContext vc) {
        super(vc);
        this.deployment = deployment;
        this.infra = infra;
    }

    protected AbstractFullyManagedAPIDeployment getDeployment() {
        return this.deployment;
    }

    protected AbstractFullyManagedAPIDeploymentInfra getInfra() {
        return this.infra;
    }

    /**
     * For Unity Catalog, catalog and schema are validated first and replaced by what the
     * validators return, and their lengths come off the 61-character budget. For example, catalog
     * "main" and schema "ml" leave 55, so the helper yields "dss-" plus up to 51 characters of the
     * saved model name, giving "main.ml.dss-...". A custom name skips generation but is still
     * validated by the rule for the chosen registry.
     */
    public @NonNull String generateModelName(@NonNull BundledSMVersion smVersion, boolean usesUnityCatalog, @Nullable String catalogName, @Nullable String schemaName) throws IllegalConfigurationException {
        @Nullable String modelName = deployment.customModelName;
        if (StringUtils.isBlank(modelName)) {
            if (usesUnityCatalog) {
                catalogName = DatabricksInputValidator.validateCatalogName(catalogName);
                schemaName = DatabricksInputValidator.validateSchemaName(schemaName);
                int generatedNameLength = MODEL_NAME_MAX_LENGTH - catalogName.length() - schemaName.length();
                modelName = String.format("%s.%s.%s", catalogName, schemaName, generateDefaultNameWithoutTimestamp(smVersion.originalSavedModelName, generatedNameLength));
            } else {
                modelName = generateDefaultNameWithoutTimestamp(smVersion.originalSavedModelName, MODEL_NAME_MAX_LENGTH);
            }
        }

        if (usesUnityCatalog) {
            DatabricksInputValidator.validateUnityCatalogModelName(modelName);
        } else {
            DatabricksInputValidator.validateWorkspaceRegistryModelName(modelName);
        }
        return modelName;
    }

    /**
     * A custom experiment name is returned as given. Otherwise the infra must define a default
     * location, and a timestamp-free base name of up to 500 characters built from the deployment
     * id is appended to it.
     */
    public String generateExperimentName() {
        @Nullable String experimentName = deployment.customExperimentName;
        if (StringUtils.isBlank(experimentName)) {
            if(StringUtils.isBlank(infra.defaultExperimentLocation)){
                throw ErrorContext.ice(String.format("Experiment location is not set in the '%s' infrastructure settings",infra.id));
            }
            String experimentBaseName = generateDeploymentConfigNameWithoutTimestamp(EXPERIMENT_NAME_MAX_LENGTH);
            return PathUtils.concatLNT(infra.defaultExperimentLocation, experimentBaseName);
        }
        return experimentName;
    }

    /**
     * A generated endpoint name keeps 63 - 4 - 13 - 1 = 45 characters of the deployment id before
     * the millisecond timestamp.
     */
    public String generateEndpointName() {
        String customEndpointName = deployment.getCustomEndpointName(infra);
        if (StringUtils.isBlank(customEndpointName)) {
            return generateDeploymentConfigName(ENDPOINT_NAME_MAX_LENGTH, DEFAULT_DSS_RESOURCE_PREFIX, DEFAULT_DSS_RESOURCE_SEPARATOR);
        }
        return customEndpointName;
    }

}
