/*
 * Checks whether a stored SageMaker model description has drifted from the deployed one, and lists
 * the drifted fields as readable messages. isOutOfSync gives a single yes/no answer from a short
 * chain of checks that stops at the first difference. reportOutOfSyncFields collects one message
 * per differing field by combining its own checks with the image, network and inherited tag
 * reports. Both treat a missing description on either side as no difference. The stored model is
 * fixed at construction and is one side of every comparison.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.comparator;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedResourceWithTagsComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerModel;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeModelResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.VpcConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.jspecify.annotations.NonNull;

public class SageMakerModelComparator extends AbstractFullyManagedResourceWithTagsComparator {
	// The stored model that is compared
	private final @NonNull SageMakerModel model;
	
	public SageMakerModelComparator(@NonNull SageMakerModel model) {
		this.model = model;
	}

	@Override
	public Map<String, String> getStoredTags() {
		return model.tags;
	}

	/**
	 * The ordering of the "vpcConfig" entities is not taken into account
	 */
	private boolean vpcConfigEquals(VpcConfig config, VpcConfig otherConfig) {		
		if (config == null || otherConfig == null) // Either both config are the same, or one of them is null, or both are, but we know they are not equal
			return (config == otherConfig);

		// A null list of IDs counts as empty, and duplicates collapse in the set, so [a, a] and
		// [a] compare equal, as do null and an empty list.
		HashSet<String> securityGroupIds = new HashSet<String>(ObjectUtils.defaultIfNull(config.securityGroupIds(), new ArrayList<String>()));
		HashSet<String> otherSecurityGroupIds = new HashSet<String>(ObjectUtils.defaultIfNull(otherConfig.securityGroupIds(), new ArrayList<String>()));

		HashSet<String> subnets = new HashSet<String>(ObjectUtils.defaultIfNull(config.subnets(), new ArrayList<String>()));
		HashSet<String> otherSubnets = new HashSet<String>(ObjectUtils.defaultIfNull(otherConfig.subnets(), new ArrayList<String>()));

		return CollectionUtils.equalsOrBothEmpty(securityGroupIds, otherSecurityGroupIds) && CollectionUtils.equalsOrBothEmpty(subnets, otherSubnets);
	}
	
	/**
	 * Returns false, meaning in sync, when the deployed model is null or either side lacks a
	 * description, because there is nothing to compare. Otherwise it checks in order and stops at
	 * the first difference: model name, primary container, execution role ARN, network isolation,
	 * the dss_endpoint_id tag, and last the VPC settings. The VPC settings are reached only when
	 * every earlier field matches.
	 */
	public boolean isOutOfSync(SageMakerModel deployedModel) { 
		boolean outOfSync = false;
		if (!Objects.nonNull(deployedModel)) {
			return outOfSync;
		} else if (!deployedModel.resourceDescription.isPresent() || !model.resourceDescription.isPresent()) {
			return outOfSync;
		}
		
		DescribeModelResponse modelDescription = model.resourceDescription.get();
		DescribeModelResponse deployedModelDescription = deployedModel.resourceDescription.get();

		if (!deployedModelDescription.modelName().equals(modelDescription.modelName())) {
			outOfSync = true;
		} else if (!Objects.equals(deployedModelDescription.primaryContainer(), modelDescription.primaryContainer())) {
			outOfSync = true;
		} else if (!StringUtils.equalsOrBothBlank(deployedModelDescription.executionRoleArn(), modelDescription.executionRoleArn())) {
			outOfSync = true;
		} else if (!Objects.equals(deployedModelDescription.enableNetworkIsolation(), modelDescription.enableNetworkIsolation())) {
			outOfSync = true;
		} else if (!StringUtils.equalsOrBothBlank(deployedModel.tags.get("dss_endpoint_id"),
				model.tags.get("dss_endpoint_id"))) {
			outOfSync = true;
		} else
			outOfSync = !vpcConfigEquals(deployedModelDescription.vpcConfig(), modelDescription.vpcConfig());
		return outOfSync;
	}
	
	/**
	 * Yields image differences only when both descriptions exist, otherwise an empty set. The
	 * shared report receives the stored image first and the deployed one second.
	 */
	private Set<String> reportOutOfSyncContainerDefinitionFields(SageMakerModel deployedSageMakerModel) { 
		Set<String> outOfSyncFields = new HashSet<>();
		
		if (this.model.resourceDescription.isPresent() && deployedSageMakerModel.resourceDescription.isPresent()) {
			String deployedModelImageName = deployedSageMakerModel.resourceDescription.get().primaryContainer().image();
	        String storedModelImageName = this.model.resourceDescription.get().primaryContainer().image();
			outOfSyncFields.addAll(DeploymentResourceComparator.reportOutOfSyncImageNameFields(storedModelImageName, deployedModelImageName));
		}
		
        return outOfSyncFields;
	}
	
	/**
	 * Compares network isolation, security group IDs and subnets, and adds one message for each
	 * that differs, with the deployed value before the stored one.
	 */
	private Set<String> reportOutOfSyncNetworkFields(SageMakerModel deployedSageMakerModel) {
		Set<String> outOfSyncFields = new HashSet<>();
		
		if (!this.model.resourceDescription.isPresent()|| !deployedSageMakerModel.resourceDescription.isPresent()) {
			return outOfSyncFields;
		}
        
		DescribeModelResponse deployedModelDescription = deployedSageMakerModel.resourceDescription.get();
        DescribeModelResponse storedModelDescription = this.model.resourceDescription.get();
        
		// Check network isolation changes
        Boolean deployedEnabledNetworkIsolation = deployedModelDescription.enableNetworkIsolation();
        Boolean storedEnabledNetworkIsolation = storedModelDescription.enableNetworkIsolation();
        // Boolean objects are compared, so a null flag on one side and false on the other count as
        // a difference.
        if (!Objects.equals(deployedEnabledNetworkIsolation, storedEnabledNetworkIsolation)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Network isolation", deployedEnabledNetworkIsolation, storedEnabledNetworkIsolation));
        }
        
        Set<String> deployedSecurityGroupIds = new HashSet<>();
        Set<String> storedSecurityGroupIds = new HashSet<>();
        
        // Use empty sets instead of null sets if one of the Security Group Id values is null
        if (deployedModelDescription.vpcConfig() != null && deployedModelDescription.vpcConfig().securityGroupIds() != null) {
            deployedSecurityGroupIds = new HashSet<>(deployedModelDescription.vpcConfig().securityGroupIds());
        }
        if (storedModelDescription.vpcConfig() != null && storedModelDescription.vpcConfig().securityGroupIds() != null) {
            storedSecurityGroupIds = new HashSet<>(storedModelDescription.vpcConfig().securityGroupIds());
        }
        
        // Check Security Group changes
        if (!Objects.equals(deployedSecurityGroupIds, storedSecurityGroupIds)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Security Group Ids", deployedSecurityGroupIds, storedSecurityGroupIds));
        }
        
        Set<String> deployedSubnets = new HashSet<>();
        Set<String> storedSubnets = new HashSet<>();
        
        // Use empty sets instead of null sets if one of the Subnet values is null
        if (deployedModelDescription.vpcConfig() != null && deployedModelDescription.vpcConfig().subnets() != null) {
            deployedSubnets = new HashSet<>(deployedModelDescription.vpcConfig().subnets());
        }
        if (storedModelDescription.vpcConfig() != null && storedModelDescription.vpcConfig().subnets() != null) {
            storedSubnets = new HashSet<>(storedModelDescription.vpcConfig().subnets());
        }
        
        // Check subnet changes
        if (!Objects.equals(deployedSubnets, storedSubnets)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Subnets", deployedSubnets, storedSubnets));
        }
		return outOfSyncFields;
	}

	/**
	 * Builds the full list of differences for display: execution role, environment variables,
	 * image, network and tags. A missing description on either side returns an empty set before
	 * any check runs, tag checks included. Because the result is a HashSet, messages come in no
	 * set order and identical ones collapse into one.
	 */
	public Set<String> reportOutOfSyncFields(SageMakerModel deployedSageMakerModel) {
		Set<String> outOfSyncFields = new HashSet<>();
		
        if (!this.model.resourceDescription.isPresent() || !deployedSageMakerModel.resourceDescription.isPresent()) {
        	return outOfSyncFields;
        }
        // The model name is not compared in this report, although isOutOfSync compares it.
        DescribeModelResponse modelDescription = this.model.resourceDescription.get();
        DescribeModelResponse deployedModelDescription = deployedSageMakerModel.resourceDescription.get();

        // Check exec role difference
        String deployedExecRole = deployedModelDescription.executionRoleArn();
        String storedExecRole = modelDescription.executionRoleArn();
        if (!StringUtils.equalsOrBothBlank(deployedExecRole, storedExecRole)) {
        	outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Execution role ARN", deployedExecRole, storedExecRole));
        }

        // Check environment variable differences
        Map<String, String> deployedEnvVars = (Map<String, String>) ObjectUtils.defaultIfNull(deployedModelDescription.primaryContainer().environment(), new HashMap<>());
        Map<String, String> storedEnvVars = (Map<String, String>) ObjectUtils.defaultIfNull(modelDescription.primaryContainer().environment(), new HashMap<>());
        if (!Objects.equals(deployedEnvVars, storedEnvVars)) {
        	outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Environment variables", DeploymentResourceComparator.censorValues(deployedEnvVars),
        			DeploymentResourceComparator.censorValues(storedEnvVars)));
        }
    	// The image report repeats the presence test, which always passes here because of the
    	// early return above.
    	outOfSyncFields.addAll(reportOutOfSyncContainerDefinitionFields(deployedSageMakerModel));

		// Check Network changes
        outOfSyncFields.addAll(reportOutOfSyncNetworkFields(deployedSageMakerModel));

        // Check Tag differences
        outOfSyncFields.addAll(reportOutOfSyncNonDSSTags(deployedSageMakerModel.tags));
        outOfSyncFields.addAll(reportOutOfSyncDSSTags(deployedSageMakerModel.tags));
        outOfSyncFields.addAll(reportMissingDSSTags(deployedSageMakerModel.tags));

        return outOfSyncFields;
	}
}
