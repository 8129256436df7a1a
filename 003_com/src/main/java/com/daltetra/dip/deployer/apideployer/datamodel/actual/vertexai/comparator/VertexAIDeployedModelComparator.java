/*
 * Compares a locally stored Vertex AI deployed-model description with a DeployedModel read back
 * from Vertex AI, and gathers one readable message per differing field. The outer class checks the
 * deployed model id and the model the deployment points at. It then merges in the machine-resource
 * checks done by a nested comparator, which is built from the same local model's config.
 * isOutOfSync only asks whether that combined set is non-empty. Unlike the other comparators here,
 * it makes no recoverable/unrecoverable split and uses DeploymentResourceComparator only for its
 * message helper.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.comparator;

import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIDeployedModel;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIDeployedModelConfig;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.DedicatedResources;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.DeployedModel;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public class VertexAIDeployedModelComparator {

    private final VertexAIDeployedModel localDeployedModel;
    private final VertexAIDeployedModelConfigComparator configComparator;


    /**
     * The config comparator is created once here from deployedModel.config, so both levels of
     * checks work from the same local model for the comparator's whole lifetime.
     */
    public VertexAIDeployedModelComparator(VertexAIDeployedModel deployedModel) {
        this.localDeployedModel = deployedModel;
        this.configComparator = new VertexAIDeployedModelConfigComparator(deployedModel.config);
    }

    /**
     * Builds the full report and throws the messages away, so a caller that also needs the details
     * should call reportOutOfSyncFields once instead of calling both.
     */
    public boolean isOutOfSync(@NonNull DeployedModel deployedModel, @NonNull String expectedModelName) {
        return !reportOutOfSyncFields(deployedModel, expectedModelName).isEmpty();
    }

    /**
     * Each message gets the remote value first and the local or expected value second. Messages go
     * into a HashSet, so their order is not stable and identical messages collapse into one.
     */
    public Set<String> reportOutOfSyncFields(@NonNull DeployedModel deployedModel, @NonNull String expectedModelName) {
        Set<String> outOfSyncFields = new HashSet<>();
        // Uses the blank-tolerant string comparison rather than plain equals, so the id check
        // relies on that helper's handling of empty or null ids.
        if (!StringUtils.equalsOrBothBlank(localDeployedModel.getId(), deployedModel.getId())){
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Deployed Model id",deployedModel.getId(),localDeployedModel.getId()));
        }

        // The reference is checked against the caller-supplied expectedModelName, not against a
        // name taken from localDeployedModel, so the caller decides which model counts as correct.
        if (!VertexAIUtils.areModelFullNamesEqual(expectedModelName,deployedModel.getModel(),true)){
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Model referenced by Deployed Model",deployedModel.getModel(),expectedModelName));
        }


        outOfSyncFields.addAll(this.configComparator.reportOutOfSyncFields(deployedModel));

        return outOfSyncFields;
    }

    private static class VertexAIDeployedModelConfigComparator {

        private final VertexAIDeployedModelConfig config;

        private VertexAIDeployedModelConfigComparator(VertexAIDeployedModelConfig config) {
            this.config = config;
        }

        /**
         * Every check reads from getDedicatedResources() and its MachineSpec. Protobuf-style
         * getters hand back default values when a field is unset, so a deployment with no
         * dedicated resources is compared as an empty machine type and zero counts.
         */
        Set<String> reportOutOfSyncFields(@NonNull DeployedModel deployedModel){
            Set<String> outOfSyncFields = new HashSet<>();

            DedicatedResources deployedModelDedicatedResources = deployedModel.getDedicatedResources();

            if (!StringUtils.equalsOrBothBlank(config.machineConfig.machineType,deployedModelDedicatedResources.getMachineSpec().getMachineType())){
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Machine type",deployedModelDedicatedResources.getMachineSpec().getMachineType(),config.machineConfig.machineType));
            }
            // Replica and accelerator counts use Objects.equals against the boxed remote int, so a
            // null local value is always reported as different, even from a remote 0.
            if (!Objects.equals(config.machineConfig.minReplicaCount, deployedModelDedicatedResources.getMinReplicaCount())){
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Min replica count",deployedModelDedicatedResources.getMinReplicaCount(),config.machineConfig.minReplicaCount));
            }
            if (!Objects.equals(config.machineConfig.maxReplicaCount, deployedModelDedicatedResources.getMaxReplicaCount())){
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Max replica count",deployedModelDedicatedResources.getMaxReplicaCount(),config.machineConfig.maxReplicaCount));
            }
            // The local value comes from a getter rather than a field, and Objects.equals matches
            // only when it returns the same type as the remote accelerator type.
            if (!Objects.equals(config.machineConfig.getAcceleratorType(), deployedModelDedicatedResources.getMachineSpec().getAcceleratorType())){
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Accelerator type",deployedModelDedicatedResources.getMachineSpec().getAcceleratorType(),config.machineConfig.getAcceleratorType()));

            }

            if (!Objects.equals(config.machineConfig.acceleratorCount, deployedModelDedicatedResources.getMachineSpec().getAcceleratorCount())){
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Accelerator count",deployedModelDedicatedResources.getMachineSpec().getAcceleratorCount(),config.machineConfig.acceleratorCount));
            }

            return outOfSyncFields;
        }
    }
}
