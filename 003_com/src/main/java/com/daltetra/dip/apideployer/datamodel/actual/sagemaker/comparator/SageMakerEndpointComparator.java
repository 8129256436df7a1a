/*
 * Compares a stored SageMaker endpoint record, held by the comparator, with a deployed endpoint,
 * both to decide whether they are out of sync and to list the differing fields as messages.
 * isOutOfSync checks the deployed endpoint's variant and endpoint config names against the
 * deployed endpoint config, and its last deployment config against the stored one.
 * reportOutOfSyncFields compares names against the stored endpoint instead, adds blue/green policy
 * details from the private helper, and adds tag findings from inherited methods. Both do nothing,
 * returning false or an empty set, when the deployed description is absent or flagged transient.
 */
package com.daltetra.dip.apideployer.datamodel.actual.sagemaker.comparator;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractFullyManagedResourceWithTagsComparator;
import com.daltetra.dip.apideployer.datamodel.actual.common.DeploymentResourceComparator;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.SageMakerEndpoint;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.SageMakerEndpointConfig;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CapacitySize;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DeploymentConfig;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DescribeEndpointResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ProductionVariant;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

public class SageMakerEndpointComparator extends AbstractFullyManagedResourceWithTagsComparator {

    /**
     * Baseline for every comparison; its resourceDescription may be empty, which makes the checks
     * below skip or treat its deployment config as null.
     */
    @Nonnull
    private final SageMakerEndpoint endpoint;

    public SageMakerEndpointComparator(@Nonnull SageMakerEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public Map<String, String> getStoredTags() {
        // Supplies the stored endpoint's own tag map to the inherited tag-comparison contract.
        return endpoint.tags;
    }

    /**
     * Returns false without comparing anything when the deployed endpoint has no description or
     * its description is marked transient.
     */
    public boolean isOutOfSync(SageMakerEndpoint deployedEndpoint, SageMakerEndpointConfig deployedEndpointConfig) {
        boolean outOfSync = false;

        if (deployedEndpoint.resourceDescription.isPresent() && !deployedEndpoint.isDescriptionTransient) {
            String deployedVariantName = deployedEndpoint.getVariantName();
            String deployedEndpointConfigName = deployedEndpoint.getEndpointConfigName();

            // Empty defaults apply when the deployed config has no description, so any non-empty
            // deployed name then counts as a difference, e.g. deployed variant "v1" against ""
            // gives true.
            String expectedVariantName = "";
            String expectedEndpointConfigName = "";
            if (deployedEndpointConfig.resourceDescription.isPresent()) {
                // Only the first production variant is considered; an empty variant list leaves
                // the expected name as "".
                expectedVariantName = deployedEndpointConfig.resourceDescription.get().getProductionVariants().stream()
                        .findFirst()
                        .map(ProductionVariant::getVariantName)
                        .orElse("");
                expectedEndpointConfigName = deployedEndpointConfig.name;
            }

            DeploymentConfig deployedDeploymentConfig = deployedEndpoint.resourceDescription.get().getLastDeploymentConfig();
            // Stays null when the stored endpoint has no description, so the Objects.equals check
            // below passes only if the deployed endpoint also has no last deployment config.
            DeploymentConfig storedDeploymentConfig = null;
            if (endpoint.resourceDescription.isPresent()) {
                storedDeploymentConfig = endpoint.resourceDescription.get().getLastDeploymentConfig();
            }

            // Any single mismatch among the three is enough to report the endpoint as out of sync.
            outOfSync = !deployedVariantName.equals(expectedVariantName) ||
                        !deployedEndpointConfigName.equals(expectedEndpointConfigName) ||
                        !Objects.equals(deployedDeploymentConfig, storedDeploymentConfig);
        }

        return outOfSync;
    }

    /**
     * Builds messages for blue/green update policy differences; returns an empty set unless both
     * the stored and deployed descriptions are present.
     */
    private Set<String> reportOutOfSyncDeploymentConfigFields (SageMakerEndpoint deployedEndpoint) {
        Set<String> outOfSyncFields = new HashSet<>();

        if (endpoint.resourceDescription.isPresent() && deployedEndpoint.resourceDescription.isPresent()) {
            DescribeEndpointResult storedEndpointDescription = endpoint.resourceDescription.get();
            DescribeEndpointResult deployedEndpointDescription = deployedEndpoint.resourceDescription.get();

            DeploymentConfig storedDeploymentConfig = storedEndpointDescription.getLastDeploymentConfig();
            DeploymentConfig deployedDeploymentConfig = deployedEndpointDescription.getLastDeploymentConfig();

            // A deployment config counts as enabled just when lastDeploymentConfig is non-null;
            // the branches below cover both set, exactly one set, and neither set, the last
            // reporting nothing.
            boolean deployedDeploymentConfigIsEnabled = deployedEndpointDescription.getLastDeploymentConfig() != null;
            boolean storedDeploymentConfigIsEnabled = storedEndpointDescription.getLastDeploymentConfig() != null;

            if (deployedDeploymentConfigIsEnabled && storedDeploymentConfigIsEnabled) {
                Integer storedMaximumExecutionTimeoutInSeconds = storedDeploymentConfig.getBlueGreenUpdatePolicy().getMaximumExecutionTimeoutInSeconds();
                Integer deployedMaximumExecutionTimeoutInSeconds = deployedDeploymentConfig.getBlueGreenUpdatePolicy().getMaximumExecutionTimeoutInSeconds();
                // Objects.equals treats two null timeouts as equal, so an unset value on both
                // sides is not reported.
                if (!Objects.equals(deployedMaximumExecutionTimeoutInSeconds, storedMaximumExecutionTimeoutInSeconds)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Maximum execution timeout", deployedMaximumExecutionTimeoutInSeconds, storedMaximumExecutionTimeoutInSeconds));
                }

                Integer storedTerminationWaitInSeconds = storedDeploymentConfig.getBlueGreenUpdatePolicy().getTerminationWaitInSeconds();
                Integer deployedTerminationWaitInSeconds = deployedDeploymentConfig.getBlueGreenUpdatePolicy().getTerminationWaitInSeconds();
                if (!Objects.equals(deployedTerminationWaitInSeconds, storedTerminationWaitInSeconds)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Termination wait", deployedTerminationWaitInSeconds, storedTerminationWaitInSeconds));
                }

                String storedTrafficRoutingConfigType = storedDeploymentConfig.getBlueGreenUpdatePolicy().getTrafficRoutingConfiguration().getType();
                String deployedTrafficRoutingConfigType = deployedDeploymentConfig.getBlueGreenUpdatePolicy().getTrafficRoutingConfiguration().getType();
                // Routing types are compared with equalsOrBothBlank rather than equals; a type
                // change is reported alone, since wait interval and capacity sizes are only
                // meaningful under the same strategy.
                if (!StringUtils.equalsOrBothBlank(deployedTrafficRoutingConfigType, storedTrafficRoutingConfigType)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Traffic routing strategy", deployedTrafficRoutingConfigType, storedTrafficRoutingConfigType));
                } else {
                    // Only report sub-fields if the traffic routing strategy is the same.

                    Integer storedWaitIntervalInSeconds = storedDeploymentConfig.getBlueGreenUpdatePolicy().getTrafficRoutingConfiguration().getWaitIntervalInSeconds();
                    Integer deployedWaitIntervalInSeconds = deployedDeploymentConfig.getBlueGreenUpdatePolicy().getTrafficRoutingConfiguration().getWaitIntervalInSeconds();
                    if (!Objects.equals(deployedWaitIntervalInSeconds, storedWaitIntervalInSeconds)) {
                        outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Wait interval", deployedWaitIntervalInSeconds, storedWaitIntervalInSeconds));
                    }

                    CapacitySize storedCapacitySize = null;
                    CapacitySize deployedCapacitySize = null;
                    // Picks which capacity setting to compare from the shared routing type: CANARY
                    // uses the canary size, LINEAR the linear step size, and ALL_AT_ONCE or any
                    // other value leaves both null so the capacity check is skipped.
                    switch (deployedTrafficRoutingConfigType) {
                        case "CANARY":
                            storedCapacitySize = storedDeploymentConfig.getBlueGreenUpdatePolicy().getTrafficRoutingConfiguration().getCanarySize();
                            deployedCapacitySize = deployedDeploymentConfig.getBlueGreenUpdatePolicy().getTrafficRoutingConfiguration().getCanarySize();
                            break;
                        case "LINEAR":
                            storedCapacitySize = storedDeploymentConfig.getBlueGreenUpdatePolicy().getTrafficRoutingConfiguration().getLinearStepSize();
                            deployedCapacitySize = deployedDeploymentConfig.getBlueGreenUpdatePolicy().getTrafficRoutingConfiguration().getLinearStepSize();
                            break;
                        case "ALL_AT_ONCE":
                        default:
                            break;
                    }

                    // Capacity type and value are compared only when both sides define a size; if
                    // just one side has one, nothing is reported here.
                    if (storedCapacitySize != null && deployedCapacitySize != null) {
                        String storedCapacitySizeType = storedCapacitySize.getType();
                        String deployedCapacitySizeType = deployedCapacitySize.getType();
                        if (!StringUtils.equalsOrBothBlank(deployedCapacitySizeType, storedCapacitySizeType)) {
                            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Capacity type", deployedCapacitySizeType, storedCapacitySizeType));
                        }

                        Integer storedCapacitySizeValue = storedCapacitySize.getValue();
                        Integer deployedCapacitySizeValue = deployedCapacitySize.getValue();
                        if (!Objects.equals(deployedCapacitySizeValue, storedCapacitySizeValue)) {
                            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Capacity size", deployedCapacitySizeValue, storedCapacitySizeValue));
                        }
                    }
                }
            } else if (deployedDeploymentConfigIsEnabled != storedDeploymentConfigIsEnabled) {
                // Reached when exactly one side has a deployment config; the message carries the
                // whole config objects, one of them null.
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Enable blue/green update policy", deployedDeploymentConfig, storedDeploymentConfig));
            }
        }

        return outOfSyncFields;
    }

    /**
     * Public field report; returns an empty set unless both descriptions exist and the deployed
     * one is not transient, mirroring the guard in isOutOfSync.
     */
    public Set<String> reportOutOfSyncFields(SageMakerEndpoint deployedEndpoint) {
        Set<String> outOfSyncFields = new HashSet<>();

        if (endpoint.resourceDescription.isPresent()
                && deployedEndpoint.resourceDescription.isPresent()
                && !deployedEndpoint.isDescriptionTransient) {

            // Deployment config messages come first, then name and tag checks; the HashSet keeps
            // no order and merges identical messages.
            outOfSyncFields.addAll(reportOutOfSyncDeploymentConfigFields(deployedEndpoint));

            String deployedVariantName = deployedEndpoint.getVariantName();
            String storedVariantName = endpoint.getVariantName();
            // Unlike isOutOfSync, which checks against the deployed endpoint config, this compares
            // the deployed variant name with the stored endpoint's own variant name.
            if (!deployedVariantName.equals(storedVariantName)) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Model reference in endpoint", deployedVariantName, storedVariantName));
            }

            String deployedEndpointConfigName = deployedEndpoint.getEndpointConfigName();
            String storedEndpointConfigName = endpoint.getEndpointConfigName();
            // Same stored-versus-deployed comparison for the endpoint config name the endpoint
            // points to.
            if (!deployedEndpointConfigName.equals(storedEndpointConfigName)) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Endpoint config reference in endpoint", deployedEndpointConfigName, storedEndpointConfigName));
            }

            // The deployed endpoint's tags go to the inherited checks, first for tags outside the
            // DSS set that differ, then for expected DSS tags that are missing.
            outOfSyncFields.addAll(reportOutOfSyncNonDSSTags(deployedEndpoint.tags));

            outOfSyncFields.addAll(reportMissingDSSTags(deployedEndpoint.tags));
        }

        return outOfSyncFields;
    }
}
