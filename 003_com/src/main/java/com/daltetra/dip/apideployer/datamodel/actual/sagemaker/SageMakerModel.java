/*
 * Represents a SageMaker model, either read from the account with its tags or built locally from
 * the deployment settings, in the DescribeModelResult form that both builders share.
 * createCreateModelRequest copies that description, whichever way it was obtained, into a model
 * creation request under this instance's name. The remote path makes no calls for a blank name.
 * When the model does not exist, it only logs that a deployment update should create it.
 */
package com.daltetra.dip.apideployer.datamodel.actual.sagemaker;

import com.daltetra.dip.apideployer.datamodel.config.SageMakerAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.apideployer.deployments.SageMakerDeploymentConfigManager;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.amazonaws.SdkBaseException;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.AmazonSageMaker;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CreateModelRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DescribeModelResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.Tag;

import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class SageMakerModel extends SageMakerResource<DescribeModelResult>{

    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.sagemaker.deployment-summary");

    /**
     * Copies the primary container, network isolation flag, VPC config, execution role ARN and
     * tags. With no description, the request is left with nothing set.
     */
    public CreateModelRequest createCreateModelRequest() {
        CreateModelRequest createModelRequest = new CreateModelRequest();
        resourceDescription.ifPresent(modelDescription -> createModelRequest
                .withModelName(name)
                .withPrimaryContainer(modelDescription.getPrimaryContainer())
                .withEnableNetworkIsolation(modelDescription.getEnableNetworkIsolation())
                .withVpcConfig(modelDescription.getVpcConfig())
                .withExecutionRoleArn(modelDescription.getExecutionRoleArn())
                .withTags(getSageMakerTags()));

        return createModelRequest;
    }

    public static class SageMakerModelBuilder {

        private SageMakerModelBuilder() {}

        /**
         * Sets resourceShouldExist from whether the name is non-blank, and only then makes the
         * describe and tag calls. An absent model keeps the empty description. An SdkBaseException
         * is logged with the model name and rethrown.
         */
        public static SageMakerModel buildFromRemoteConfig_NT(AmazonSageMaker sageMaker, String modelName) {
            SageMakerModel sageMakerModel = new SageMakerModel();
            sageMakerModel.name = modelName;
            sageMakerModel.resourceShouldExist = StringUtils.isNotBlank(modelName);

            if (sageMakerModel.resourceShouldExist) {
                try {
                    Optional<DescribeModelResult> deployedModelDescription = SageMakerUtils.retrieveCheckSageMakerModel_NT(sageMaker, modelName);
                    if (deployedModelDescription.isPresent()) {
                        sageMakerModel.resourceDescription = deployedModelDescription;
                        // Collectors.toMap rejects duplicate tag keys with an
                        // IllegalStateException.
                        sageMakerModel.tags = SageMakerUtils.listTags_NT(sageMaker, deployedModelDescription.get().getModelArn())
                                .stream().collect(Collectors.toMap(Tag::getKey, Tag::getValue));
                    } else {
                        logger.warn(String.format("Model '%s' is not present in SageMaker. Updating the deployment should create it.", modelName));
                    }
                } catch (SdkBaseException e){
                    logger.errorV("Error while retrieving SageMaker Model %s.", modelName);
                    throw e;
                }
            }

            return sageMakerModel;
        }

        /**
         * containerImageUri feeds the primary container definition. The network isolation, VPC and
         * role settings come from the same config manager, and the instance is marked as local by
         * setting isRemote to false.
         */
        public static SageMakerModel buildFromLocalConfig(SageMakerAPIDeployment deployment, SageMakerAPIDeploymentInfra infra, VariablesContext vc, String resourceName, String containerImageUri) {
            SageMakerDeploymentConfigManager deploymentConfigManager = new SageMakerDeploymentConfigManager(deployment, infra, vc);

            SageMakerModel sageMakerModel = new SageMakerModel();
            sageMakerModel.name = resourceName;
            sageMakerModel.isRemote = false;
            sageMakerModel.tags = deploymentConfigManager.prepareTags();

            DescribeModelResult modelDescription = new DescribeModelResult()
                    .withModelName(sageMakerModel.name)
                    .withPrimaryContainer(deploymentConfigManager.getContainerDefinition(containerImageUri))
                    .withEnableNetworkIsolation(deploymentConfigManager.getEnableNetworkIsolation())
                    .withVpcConfig(deploymentConfigManager.getVpcConfig())
                    .withExecutionRoleArn(deploymentConfigManager.getExecutionRoleArn());
            sageMakerModel.resourceDescription = Optional.of(modelDescription);

            return sageMakerModel;
        }
    }
}
