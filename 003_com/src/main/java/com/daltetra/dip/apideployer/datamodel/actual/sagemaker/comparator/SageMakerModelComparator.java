/*
 * Compares a stored SageMaker model with a deployed one. isOutOfSync answers yes or no by running
 * checks in a fixed order, and vpcConfigEquals supplies its last check. reportOutOfSyncFields
 * gathers messages for the execution role, environment variables, container image, network
 * settings and tags. The network and container helpers each check on their own that both
 * descriptions are present before comparing. Every result returns to the caller as a set of
 * strings or a boolean; nothing is stored between calls.
 */
package com.daltetra.dip.apideployer.datamodel.actual.sagemaker.comparator;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractFullyManagedResourceWithTagsComparator;
import com.daltetra.dip.apideployer.datamodel.actual.common.DeploymentResourceComparator;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.SageMakerModel;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DescribeModelResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.VpcConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;

public class SageMakerModelComparator extends AbstractFullyManagedResourceWithTagsComparator {

    /**
     * Stored model whose description and tags every method compares against the deployed model
     * passed in.
     */
    @Nonnull private final SageMakerModel model;

    public SageMakerModelComparator(@Nonnull SageMakerModel model) {
        this.model = model;
    }

    @Override
    public Map<String, String> getStoredTags() {
        return model.tags;
    }

    /**
     * Compares two VPC configs as sets of security group ids and subnets, so the order of the
     * lists does not matter.
     */
    private boolean vpcConfigEquals(VpcConfig config, VpcConfig otherConfig) {
        if (config != null && otherConfig != null) {
            // Null id lists become empty lists before the set copies are made, so a null list and
            // an empty list compare the same.
            HashSet<String> securityGroupIds = new HashSet<>((Collection)ObjectUtils.defaultIfNull(config.getSecurityGroupIds(), new ArrayList<>()));
            HashSet<String> otherSecurityGroupIds = new HashSet<>((Collection)ObjectUtils.defaultIfNull(otherConfig.getSecurityGroupIds(), new ArrayList<>()));
            HashSet<String> subnets = new HashSet<>((Collection)ObjectUtils.defaultIfNull(config.getSubnets(), new ArrayList<>()));
            HashSet<String> otherSubnets = new HashSet<>((Collection)ObjectUtils.defaultIfNull(otherConfig.getSubnets(), new ArrayList<>()));
            return CollectionUtils.equalsOrBothEmpty(securityGroupIds, otherSecurityGroupIds) && CollectionUtils.equalsOrBothEmpty(subnets, otherSubnets);
        } else {
            // At least one config is null here, so reference equality is true only when both are
            // null. A null config against one with empty lists is unequal.
            return config == otherConfig;
        }
    }

    /**
     * Returns true on the first differing item: the model name, then the primary container,
     * execution role, network isolation, the dss_endpoint_id tag and finally the VPC config. It
     * returns false when the deployed model is null or either description is absent.
     */
    public boolean isOutOfSync(SageMakerModel deployedModel) {
        boolean outOfSync = false;
        if (Objects.nonNull(deployedModel) && deployedModel.resourceDescription.isPresent() && model.resourceDescription.isPresent()) {
            DescribeModelResult modelDescription = model.resourceDescription.get();
            DescribeModelResult deployedModelDescription = deployedModel.resourceDescription.get();
            if (!deployedModelDescription.getModelName().equals(modelDescription.getModelName())) {
                outOfSync = true;
            } else if (!Objects.equals(deployedModelDescription.getPrimaryContainer(), modelDescription.getPrimaryContainer())) {
                outOfSync = true;
            }else if (!StringUtils.equalsOrBothBlank(deployedModelDescription.getExecutionRoleArn(), modelDescription.getExecutionRoleArn())) {
                outOfSync = true;
            } else if (!Objects.equals(deployedModelDescription.getEnableNetworkIsolation(), modelDescription.getEnableNetworkIsolation())) {
                outOfSync = true;
            } else if (!StringUtils.equalsOrBothBlank(deployedModel.tags.get("dss_endpoint_id"), model.tags.get("dss_endpoint_id"))) {
                // the endpoint id tag is compared here explicitly
                outOfSync = true;
            } else {
                // Reached only when every earlier field matched, so the VPC config decides the
                // result.
                outOfSync = ! vpcConfigEquals(deployedModelDescription.getVpcConfig(), modelDescription.getVpcConfig());
            }
        }
        return outOfSync;
    }

    /**
     * Image comparison and message wording come from DeploymentResourceComparator; note that the
     * stored image is passed first here.
     */
    private Set<String> reportOutOfSyncContainerDefinitionFields(SageMakerModel deployedSageMakerModel) {
        Set<String> outOfSyncFields = new HashSet<>();
        if (model.resourceDescription.isPresent() && deployedSageMakerModel.resourceDescription.isPresent()) {
            String deployedModelImageName = deployedSageMakerModel.resourceDescription.get().getPrimaryContainer().getImage();
            String storedModelImageName = model.resourceDescription.get().getPrimaryContainer().getImage();

            outOfSyncFields.addAll(DeploymentResourceComparator.reportOutOfSyncImageNameFields(storedModelImageName, deployedModelImageName));
        }
        return outOfSyncFields;
    }

    /**
     * Reports differences in network isolation, security group ids and subnets, each as its own
     * message.
     */
    private Set<String> reportOutOfSyncNetworkFields(SageMakerModel deployedSageMakerModel) {
        Set<String> outOfSyncFields = new HashSet<>();

        if (model.resourceDescription.isPresent() && deployedSageMakerModel.resourceDescription.isPresent()) {
            DescribeModelResult deployedModelDescription = deployedSageMakerModel.resourceDescription.get();
            DescribeModelResult storedModelDescription = model.resourceDescription.get();

            // Network isolation
            Boolean deployedEnabledNetworkIsolation = deployedModelDescription.getEnableNetworkIsolation();
            Boolean storedEnabledNetworkIsolation = storedModelDescription.getEnableNetworkIsolation();
            if (!Objects.equals(deployedEnabledNetworkIsolation, storedEnabledNetworkIsolation)) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Network isolation", deployedEnabledNetworkIsolation, storedEnabledNetworkIsolation));
            }
            // A missing VPC config or a null list becomes an empty set. So, unlike
            // vpcConfigEquals, a missing VPC config against one with empty lists reports nothing
            // here.
            Set<String> deployedSecurityGroupIds = new HashSet<>();
            Set<String> storedSecurityGroupIds = new HashSet<>();
            if (deployedModelDescription.getVpcConfig() != null && deployedModelDescription.getVpcConfig().getSecurityGroupIds() != null) {
                deployedSecurityGroupIds = new HashSet<>(deployedModelDescription.getVpcConfig().getSecurityGroupIds());
            }
            if (storedModelDescription.getVpcConfig() != null && storedModelDescription.getVpcConfig().getSecurityGroupIds() != null) {
                storedSecurityGroupIds = new HashSet<>(storedModelDescription.getVpcConfig().getSecurityGroupIds());
            }
            if (!Objects.equals(deployedSecurityGroupIds, storedSecurityGroupIds)) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Security Group Ids", deployedSecurityGroupIds, storedSecurityGroupIds));
            }
            Set<String> deployedSubnets = new HashSet<>();
            Set<String> storedSubnets = new HashSet<>();
            if (deployedModelDescription.getVpcConfig() != null && deployedModelDescription.getVpcConfig().getSubnets() != null) {
                deployedSubnets = new HashSet<>(deployedModelDescription.getVpcConfig().getSubnets());
            }
            if (storedModelDescription.getVpcConfig() != null && storedModelDescription.getVpcConfig().getSubnets() != null) {
                storedSubnets = new HashSet<>(storedModelDescription.getVpcConfig().getSubnets());
            }
            if (!Objects.equals(deployedSubnets, storedSubnets)) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Subnets", deployedSubnets, storedSubnets));
            }
        }
        return outOfSyncFields;
    }

    /**
     * Returns every differing field as a message, or an empty set when either description is
     * absent.
     */
    public Set<String> reportOutOfSyncFields(SageMakerModel deployedSageMakerModel) {
        Set<String> outOfSyncFields = new HashSet<>();
        if (model.resourceDescription.isPresent() && deployedSageMakerModel.resourceDescription.isPresent()) {
            DescribeModelResult modelDescription = model.resourceDescription.get();
            DescribeModelResult deployedModelDescription = deployedSageMakerModel.resourceDescription.get();
            String deployedExecRole = deployedModelDescription.getExecutionRoleArn();
            String storedExecRole = modelDescription.getExecutionRoleArn();
            if (!StringUtils.equalsOrBothBlank(deployedExecRole, storedExecRole)) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Execution role ARN", deployedExecRole, storedExecRole));
            }

            // Only the deployed environment is defaulted to an empty map when null; the stored map
            // is compared as it is.
            Map<String, String> deployedEnvVars = ObjectUtils.defaultIfNull(deployedModelDescription.getPrimaryContainer().getEnvironment(), new HashMap<>());
            Map<String, String> storedEnvVars = modelDescription.getPrimaryContainer().getEnvironment();
            if (!Objects.equals(deployedEnvVars, storedEnvVars)) {
                // Both maps are passed through censorValues before being placed in the message,
                // rather than inserted raw.
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Environment variables",
                                                          DeploymentResourceComparator.censorValues(deployedEnvVars),
                                                          DeploymentResourceComparator.censorValues(storedEnvVars)));
            }

            // The helper reports add to the same HashSet, so duplicate messages collapse and their
            // order is not kept.
            outOfSyncFields.addAll(reportOutOfSyncContainerDefinitionFields(deployedSageMakerModel));
            outOfSyncFields.addAll(reportOutOfSyncNetworkFields(deployedSageMakerModel));
            outOfSyncFields.addAll(reportOutOfSyncNonDSSTags(deployedSageMakerModel.tags));
            outOfSyncFields.addAll(reportOutOfSyncDSSTags(deployedSageMakerModel.tags));
            outOfSyncFields.addAll(reportMissingDSSTags(deployedSageMakerModel.tags));
        }

        return outOfSyncFields;
    }

}
