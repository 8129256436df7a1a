/*
 * Compares a deployed Databricks serving endpoint with the local endpoint definition and the local
 * model version, and returns human-readable messages for each field that differs. The superclass
 * produces the first set of messages, and this class adds checks on the served entity.
 * `DatabricksUtils.getServedEntity` is asked for a served entity using the local model version and
 * the deployed config. If it returns one, that entity's environment variables, scale-to-zero flag,
 * workload size and workload type are compared with the local config. If it returns none, a single
 * "Model in endpoint" message names what is deployed instead.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks;

import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServedEntity;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointDetailedConfig;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointDetails;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksEndpoint;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksEndpointConfig;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksModelVersion;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.StringUtils;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DatabricksEndpointDetailsComparator extends AbstractDatabricksEndpointComparator<DatabricksServingEndpointDetails> {

    /**
     * May be null. It is passed as is both to the served-entity lookup and as the expected value
     * in the "Model in endpoint" message.
     */
    private final @Nullable DatabricksModelVersion localModelVersion;

    public DatabricksEndpointDetailsComparator(@NonNull DatabricksEndpoint endpoint, @Nullable DatabricksModelVersion localModelVersion) {
        super(endpoint);
        this.localModelVersion = localModelVersion;
    }

    @Override
    public Set<String> reportRecoverableOutOfSyncFields(@NonNull DatabricksServingEndpointDetails deployedEndpoint) {
        // Starts from the superclass's messages and adds the served-entity findings to that same
        // set.
        Set<String> outOfSyncFields = super.reportRecoverableOutOfSyncFields(deployedEndpoint);

        // compare served entity(ies) to target model version && endpoint config
        DatabricksServingEndpointDetailedConfig deployedConfig = deployedEndpoint.getLatestConfig();
        // The deployed config may be null here; the lookup receives it as is, and
        // `getDeployedModelVersionName` returns null for it.
        Optional<DatabricksServedEntity> deployedServedEntityOpt = DatabricksUtils.getServedEntity(localModelVersion, deployedConfig);
        if (deployedServedEntityOpt.isPresent()) {
            outOfSyncFields.addAll(reportServedEntityOutOfSyncFields(deployedServedEntityOpt.get(), localEndpoint.config));
        } else {
            // No served entity was returned, so the other served-entity fields are not compared
            // and only a model mismatch is reported, showing the deployed model name against the
            // local model version.
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Model in endpoint", getDeployedModelVersionName(deployedConfig), localModelVersion));
        }

        return outOfSyncFields;
    }

    /**
     * Builds a label from the first served entity as "name-version". Example: a single entity
     * "churn" at version 3 gives "churn-3", while entities churn/3 and fraud/1 give "churn-3 (and
     * others)". A null config, null list or empty list gives null.
     */
    private static @Nullable String getDeployedModelVersionName(@Nullable DatabricksServingEndpointDetailedConfig deployedConfig) {
        if (deployedConfig == null || deployedConfig.servedEntities == null || deployedConfig.servedEntities.isEmpty()) {
            return null;
        }
        DatabricksServedEntity firstModel = deployedConfig.servedEntities.get(0);
        String firstName = String.format("%s-%s", firstModel.entityName, firstModel.entityVersion);

        if (deployedConfig.servedEntities.size() == 1) {
            return firstName;
        } else {
            return firstName + " (and others)";
        }
    }


    /**
     * Returns a fresh set with up to four messages. Null and empty environment maps count as
     * equal, and null and blank workload strings count as equal.
     * `localConfig.servedEntitySettings` is read without a null check, so it must be set.
     */
    private static @NonNull Set<String> reportServedEntityOutOfSyncFields(@NonNull DatabricksServedEntity servedEntity, @NonNull DatabricksEndpointConfig localConfig) {
        Set<String> outOfSyncFields = new HashSet<>();
        if (!CollectionUtils.equalsOrBothEmpty(servedEntity.environmentVars, localConfig.environmentVars)) {
            // Both sides are passed through `censorValues` before being put into the message.
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Environment variables", DeploymentResourceComparator.censorValues(servedEntity.environmentVars), DeploymentResourceComparator.censorValues(localConfig.environmentVars)));
        }

        DatabricksAPIDeploymentInfra.ServedEntitySettings localEntitySettings = localConfig.servedEntitySettings;
        if (servedEntity.scaleToZeroEnabled != localEntitySettings.isScaleToZeroEnabled) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Scale to zero", servedEntity.scaleToZeroEnabled, localEntitySettings.isScaleToZeroEnabled));
        }
        if (!StringUtils.equalsOrBothBlank(servedEntity.workloadSize, localEntitySettings.workloadSize)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Compute scale-out", servedEntity.workloadSize, localEntitySettings.workloadSize));
        }
        if (!StringUtils.equalsOrBothBlank(servedEntity.workloadType, localEntitySettings.workloadType)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Compute type", servedEntity.workloadType, localEntitySettings.workloadType));
        }
        return outOfSyncFields;
    }
}
