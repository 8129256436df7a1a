/*
 * Represents a SageMaker model either as described by AWS or as assembled from the local
 * deployment settings, stored as a DescribeModelResponse. The remote builder looks up the model by
 * name and copies its tags. The local builder takes the container, network isolation, VPC and
 * execution role from the deployment config manager. createCreateModelRequest copies those same
 * fields and the tags into a create call.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker;

import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.SageMakerDeploymentConfigManager;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.exception.SdkException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.SageMakerClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CreateModelRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeModelResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.Tag;

import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class SageMakerModel extends SageMakerResource<DescribeModelResponse> {

    public static class SageMakerModelBuilder {

        private SageMakerModelBuilder () {
            // Do nothing.
        }

        /**
         * A blank name makes no AWS call and leaves resourceShouldExist false. A model missing
         * from SageMaker keeps the default empty description and is only logged.
         */
        public static SageMakerModel buildFromRemoteConfig_NT (SageMakerClient sageMaker, String modelName) {
            SageMakerModel sageMakerModel = new SageMakerModel();
            sageMakerModel.name = modelName;
            sageMakerModel.resourceShouldExist = StringUtils.isNotBlank(modelName);
            if (sageMakerModel.resourceShouldExist) {
                try {
                    Optional<DescribeModelResponse> deployedModelDescription = SageMakerUtils.retrieveCheckSageMakerModel_NT(sageMaker, modelName);
                    if (deployedModelDescription.isPresent()) {
                        // Tags are collected with Collectors.toMap, which throws
                        // IllegalStateException on a duplicate key.
                        sageMakerModel.resourceDescription = deployedModelDescription;
                        // Retrieve the tags
                        sageMakerModel.tags = SageMakerUtils.listTags_NT(sageMaker, deployedModelDescription.get().modelArn()).stream()
                                .collect(Collectors.toMap(Tag::key, Tag::value));
                    } else {
                        logger.warn (String.format("Model '%s' is not present in SageMaker. Updating the deployment should create it.", modelName));
                    }
                } catch (SdkException e) {
                    // SdkException is logged and rethrown unchanged; the object is not returned in
                    // that case.
                    logger.errorV("Error while retrieving SageMaker Model %s.", modelName);
                    throw e;
                }
            }
            return sageMakerModel;
        }

        /**
         * Calls no AWS API. The primary container is built from containerImageUri, and every other
         * field comes from the config manager's settings.
         */
        public static SageMakerModel buildFromLocalConfig (SageMakerAPIDeployment deployment, SageMakerAPIDeploymentInfra infra, VariablesContext vc,
                                                                String resourceName, String containerImageUri) {
            SageMakerDeploymentConfigManager deploymentConfigManager = new SageMakerDeploymentConfigManager(deployment, infra, vc);
            SageMakerModel sageMakerModel = new SageMakerModel();
            sageMakerModel.name = resourceName;
            sageMakerModel.isRemote = false;
            sageMakerModel.tags = deploymentConfigManager.prepareTags();
            DescribeModelResponse modelDescription = DescribeModelResponse.builder()
                    .modelName(sageMakerModel.name)
                    .primaryContainer(deploymentConfigManager.getContainerDefinition(containerImageUri))
                    .enableNetworkIsolation(deploymentConfigManager.getEnableNetworkIsolation())
                    .vpcConfig(deploymentConfigManager.getVpcConfig())
                    .executionRoleArn(deploymentConfigManager.getExecutionRoleArn())
                    .build();
            sageMakerModel.resourceDescription = Optional.of(modelDescription);
            return sageMakerModel;
        }

    }

    /**
     * Sends exactly the fields the local builder sets, plus the tags. With an empty description,
     * every field of the request is left unset.
     */
    public CreateModelRequest createCreateModelRequest () {
        CreateModelRequest.Builder createModelRequest = CreateModelRequest.builder();
        this.resourceDescription.ifPresent(modelDescription -> createModelRequest.modelName(this.name)
                .primaryContainer(modelDescription.primaryContainer())
                .enableNetworkIsolation(modelDescription.enableNetworkIsolation())
                .vpcConfig(modelDescription.vpcConfig())
                .executionRoleArn(modelDescription.executionRoleArn())
                .tags(getSageMakerTags()));
        return createModelRequest.build();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.sagemaker.deployment-summary");

}
