/*
 * Detects drift between a stored SageMaker endpoint, given to the constructor, and a freshly
 * described deployed endpoint. isOutOfSync gives a yes/no answer from the variant name, the
 * endpoint config name and the last deployment config. reportOutOfSyncFields builds a set of
 * readable messages covering the blue/green deployment settings, the two name references and the
 * tags. Both methods skip the comparison when the deployed description is missing or transient,
 * returning false or an empty set. The tag checks are inherited, and the base class reads the
 * stored side through getStoredTags.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.comparator;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedResourceWithTagsComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerEndpoint;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerEndpointConfig;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CapacitySize;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DeploymentConfig;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeEndpointResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ProductionVariant;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public class SageMakerEndpointComparator extends AbstractFullyManagedResourceWithTagsComparator {

	/**
	 * The stored endpoint is the reference side of every comparison; the deployed endpoint is
	 * always passed in per call.
	 */
	private final @NonNull SageMakerEndpoint endpoint;
	
	public SageMakerEndpointComparator(@NonNull SageMakerEndpoint endpoint) {
		this.endpoint = endpoint;
	}

	@Override
	public Map<String, String> getStoredTags() {
		// Returns the stored endpoint's tag map so the inherited tag reports used in
		// reportOutOfSyncFields have something to compare the deployed tags against.
		return endpoint.tags;
	}

	/**
	 * Expected names come from the deployed endpoint config rather than from the stored endpoint,
	 * while the deployment config is compared with the stored endpoint; the stored description is
	 * not required here.
	 */
	public boolean isOutOfSync(SageMakerEndpoint deployedEndpoint, SageMakerEndpointConfig deployedEndpointConfig) {
		boolean outOfSync = false;

		// If we could not retrieve the description, consider we don't know. Do nothing.
		// If we've retrieved a transient description, the check is most probably wrong. Do nothing.
		if (deployedEndpoint.resourceDescription.isPresent() && !deployedEndpoint.isDescriptionTransient) {
			String deployedVariantName = deployedEndpoint.getVariantName();
			String deployedEndpointConfigName = deployedEndpoint.getEndpointConfigName();

			// If the config description is absent, both expected names stay empty, so a deployed
			// endpoint with non-empty names reads as out of sync; e.g. deployed variant "v1"
			// against "" gives true.
			String expectedVariantName = "";
			String expectedEndpointConfigName = "";
			if (deployedEndpointConfig.resourceDescription.isPresent()) {
				// Only the first production variant counts; an empty variant list yields "".
				expectedVariantName = deployedEndpointConfig.resourceDescription.get().productionVariants().stream().findFirst()
						.map(ProductionVariant::variantName).orElse("");
				expectedEndpointConfigName = deployedEndpointConfig.name;
			}

			DeploymentConfig deployedDeploymentConfig = deployedEndpoint.resourceDescription.get().lastDeploymentConfig();
			// Stays null when the stored description is absent; Objects.equals then matches only
			// if the deployed endpoint also has no lastDeploymentConfig.
			DeploymentConfig storedDeploymentConfig = null;
			if (endpoint.resourceDescription.isPresent()) {
				storedDeploymentConfig = endpoint.resourceDescription.get().lastDeploymentConfig();
			}
			
			// Any single mismatch among the three checks is enough to flag the endpoint.
			outOfSync = !deployedVariantName.equals(expectedVariantName) || !deployedEndpointConfigName.equals(expectedEndpointConfigName)
					|| !Objects.equals(deployedDeploymentConfig, storedDeploymentConfig); 
		}
		
		return outOfSync;
	}
	
	/**
	 * Check the deployment configuration for out of synch conditions.
	 * If the 'lastDeploymentConfig' is returned by SageMaker, one can check 
	 * the current blue/green update settings have been applied.
	 * 
	 * 1. if one has turned the blue/green update policy off:
	 *    the deployed endpoint retains the last knows blue/green settings. 
	 *    
	 * 2. if one has modified any blue/green settings:
	 *    the deployed endpoint reflects the new settings.
	 *    
	 * 3. if one has turned the blue/green update policy on:
	 *    the deployed endpoint omits the 'lastDeploymentConfig'.
	 */
	private Set<String> reportOutOfSyncDeploymentConfigFields(SageMakerEndpoint deployedEndpoint) {
		// Collects one message per differing setting; it stays empty if either description is
		// absent.
		Set<String> outOfSyncFields = new HashSet<>();

		if (endpoint.resourceDescription.isPresent() && deployedEndpoint.resourceDescription.isPresent()) {
			DescribeEndpointResponse storedEndpointDescription = endpoint.resourceDescription.get();
			DescribeEndpointResponse deployedEndpointDescription = deployedEndpoint.resourceDescription.get(); 
			
			DeploymentConfig storedDeploymentConfig = 
					storedEndpointDescription.lastDeploymentConfig();

			DeploymentConfig deployedDeploymentConfig = 
					deployedEndpointDescription.lastDeploymentConfig();

			// A null lastDeploymentConfig counts as the blue/green policy being disabled on that
			// side.
			boolean deployedDeploymentConfigIsEnabled = deployedEndpointDescription.lastDeploymentConfig() != null;

			boolean storedDeploymentConfigIsEnabled = storedEndpointDescription.lastDeploymentConfig() != null; 
			
			// Both present: compare field by field. Exactly one present: report a single
			// enable/disable message. Neither present: report nothing.
			if (deployedDeploymentConfigIsEnabled && storedDeploymentConfigIsEnabled) {
				Integer storedMaximumExecutionTimeoutInSeconds = 
						storedDeploymentConfig.blueGreenUpdatePolicy().maximumExecutionTimeoutInSeconds();
				Integer deployedMaximumExecutionTimeoutInSeconds = 
						deployedDeploymentConfig.blueGreenUpdatePolicy().maximumExecutionTimeoutInSeconds();
	
				if (!Objects.equals(deployedMaximumExecutionTimeoutInSeconds, storedMaximumExecutionTimeoutInSeconds)) {
					outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Maximum execution timeout", deployedMaximumExecutionTimeoutInSeconds, storedMaximumExecutionTimeoutInSeconds));
				}
	
				Integer storedTerminationWaitInSeconds = 
						storedDeploymentConfig.blueGreenUpdatePolicy().terminationWaitInSeconds();
				Integer deployedTerminationWaitInSeconds = 
						deployedDeploymentConfig.blueGreenUpdatePolicy().terminationWaitInSeconds();
	
				if (!Objects.equals(deployedTerminationWaitInSeconds, storedTerminationWaitInSeconds)) {
					outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Termination wait", deployedTerminationWaitInSeconds, storedTerminationWaitInSeconds));
				}
	
				// The routing type enum is turned into its string form so it can drive the switch
				// below and be compared as text.
				String storedTrafficRoutingConfigType = 
						storedDeploymentConfig.blueGreenUpdatePolicy().trafficRoutingConfiguration().type().toString();
				String deployedTrafficRoutingConfigType = 
						deployedDeploymentConfig.blueGreenUpdatePolicy().trafficRoutingConfiguration().type().toString();
	
				// Wait interval and capacity size are compared only when the routing types agree,
				// since a type change already explains differences in those fields.
				if (!StringUtils.equalsOrBothBlank(deployedTrafficRoutingConfigType, storedTrafficRoutingConfigType)) {
					outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Traffic routing strategy", deployedTrafficRoutingConfigType, storedTrafficRoutingConfigType));
				} else {
					Integer storedWaitIntervalInSeconds = 
							storedDeploymentConfig.blueGreenUpdatePolicy().trafficRoutingConfiguration().waitIntervalInSeconds();
					Integer deployedWaitIntervalInSeconds = 
							deployedDeploymentConfig.blueGreenUpdatePolicy().trafficRoutingConfiguration().waitIntervalInSeconds();
	
					if (!Objects.equals(deployedWaitIntervalInSeconds, storedWaitIntervalInSeconds)) {
						outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Wait interval", deployedWaitIntervalInSeconds, storedWaitIntervalInSeconds));
					}
	
					CapacitySize storedCapacitySize = null;
					CapacitySize deployedCapacitySize = null;
					// The deployed type equals the stored one in this branch, so it selects which
					// size field to read on both sides: canarySize for CANARY, linearStepSize for
					// LINEAR. ALL_AT_ONCE and any other type leave both sizes null.
					switch (deployedTrafficRoutingConfigType) {
					case "CANARY":
						storedCapacitySize = 
								storedDeploymentConfig.blueGreenUpdatePolicy().trafficRoutingConfiguration().canarySize();
						deployedCapacitySize = 
								deployedDeploymentConfig.blueGreenUpdatePolicy().trafficRoutingConfiguration().canarySize();
						break;
					case "LINEAR":
						storedCapacitySize = 
								storedDeploymentConfig.blueGreenUpdatePolicy().trafficRoutingConfiguration().linearStepSize();
						deployedCapacitySize = 
								deployedDeploymentConfig.blueGreenUpdatePolicy().trafficRoutingConfiguration().linearStepSize();
						break;
					case "ALL_AT_ONCE":
					default:
						break;
					}
	
					// If only one side has a size, no capacity message is added.
					if (storedCapacitySize != null && deployedCapacitySize != null) {
						String storedCapacitySizeType = storedCapacitySize.type().toString();
						String deployedCapacitySizeType = deployedCapacitySize.type().toString();
	
						// The size type and the numeric value are reported separately, so a change
						// to both adds two messages.
						if (!StringUtils.equalsOrBothBlank(deployedCapacitySizeType, storedCapacitySizeType)) {
							outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Capacity type", deployedCapacitySizeType, storedCapacitySizeType));
						}
	
						Integer storedCapacitySizeValue = storedCapacitySize.value();
						Integer deployedCapacitySizeValue = deployedCapacitySize.value();
	
						if (!Objects.equals(deployedCapacitySizeValue, storedCapacitySizeValue)) {
							outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Capacity size", deployedCapacitySizeValue, storedCapacitySizeValue));
						}
					}
				}
			} else if (deployedDeploymentConfigIsEnabled != storedDeploymentConfigIsEnabled){
				// The whole configs are passed as the deployed and stored values, one of them
				// null, to show which side has the policy.
				outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Enable blue/green update policy", deployedDeploymentConfig, storedDeploymentConfig));
			}
		}

		return outOfSyncFields;
	}
	
	public Set<String> reportOutOfSyncFields(SageMakerEndpoint deployedEndpoint) {
		// A set, so identical messages from the sub-checks collapse into one.
		Set<String> outOfSyncFields = new HashSet<>();

		// If we could not retrieve the description, consider we don't know. Do nothing.
		// If we've retrieved a transient description, the check is most probably wrong. Do nothing.
		if (endpoint.resourceDescription.isPresent() && deployedEndpoint.resourceDescription.isPresent() && !deployedEndpoint.isDescriptionTransient) {
			// Deployment-config messages come first; the set's order is not kept anyway.
			outOfSyncFields.addAll(reportOutOfSyncDeploymentConfigFields(deployedEndpoint));
			
			String deployedVariantName = deployedEndpoint.getVariantName();
			String storedVariantName = endpoint.getVariantName();
			// A variant-name mismatch is reported as a change of the model reference.
			if (!deployedVariantName.equals(storedVariantName)) {
				outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Model reference in endpoint", deployedVariantName, storedVariantName));
			}
			
			String deployedEndpointConfigName = deployedEndpoint.getEndpointConfigName();
			String storedEndpointConfigName = endpoint.getEndpointConfigName();
			// The endpoint config name is compared as an exact string; differing case counts as a
			// change.
			if (!deployedEndpointConfigName.equals(storedEndpointConfigName)) {
				outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Endpoint config reference in endpoint", deployedEndpointConfigName, storedEndpointConfigName));
			}

			// Both tag reports take the deployed tags; the stored side comes from getStoredTags.
			outOfSyncFields.addAll(reportOutOfSyncNonDSSTags(deployedEndpoint.tags));
			outOfSyncFields.addAll(reportMissingDSSTags(deployedEndpoint.tags));
		}
		
		return outOfSyncFields;
	}

}
