/*
 * Represents a SageMaker endpoint configuration either as described by AWS or as assembled from
 * the local deployment settings, stored as a DescribeEndpointConfigResponse. The remote builder
 * looks up the configuration by name and copies its tags. The local builder fills the production
 * variant, data capture settings and an optional KMS key from the deployment config manager.
 * createCreateEndpointConfigRequest then copies the held description and tags into a create call.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker;

import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.SageMakerDeploymentConfigManager;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.exception.SdkException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.SageMakerClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CreateEndpointConfigRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeEndpointConfigResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ProductionVariant;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.Tag;

import java.io.IOException;
import java.util.Optional;
import java.util.stream.Collectors;

public class SageMakerEndpointConfig extends SageMakerResource<DescribeEndpointConfigResponse> {

    public static class SageMakerEndpointConfigBuilder {

        private SageMakerEndpointConfigBuilder () {
            // Do nothing
        }

        /**
         * A blank name makes no AWS call and leaves resourceShouldExist false. A configuration
         * missing from SageMaker keeps the default empty description and is logged as a warning.
         */
        public static SageMakerEndpointConfig buildFromRemoteConfig_NT (SageMakerClient sageMakerClient, String endpointConfigName) {
            SageMakerEndpointConfig sageMakerEndpointConfig = new SageMakerEndpointConfig();
            sageMakerEndpointConfig.name = endpointConfigName;
            sageMakerEndpointConfig.resourceShouldExist = StringUtils.isNotBlank(endpointConfigName);
            if (sageMakerEndpointConfig.resourceShouldExist) {
                try {
                    Optional<DescribeEndpointConfigResponse> deployedEndpointConfigDescription = SageMakerUtils.retrieveCheckEndpointConfig_NT (sageMakerClient, endpointConfigName);
                    if (deployedEndpointConfigDescription.isPresent()) {
                        // Tags are gathered with Collectors.toMap, so a duplicate key would throw
                        // IllegalStateException.
                        sageMakerEndpointConfig.resourceDescription = deployedEndpointConfigDescription;
                        // Retrieve the tags
                        sageMakerEndpointConfig.tags = SageMakerUtils.listTags_NT(sageMakerClient, deployedEndpointConfigDescription.get().endpointConfigArn()).stream()
                                .collect(Collectors.toMap(Tag::key, Tag::value));
                    } else {
                        logger.warn(String.format("Endpoint Configuration '%s' is not present in SageMaker. Updating the deployment should create it.", endpointConfigName));
                    }
                } catch (SdkException e) {
                    // SdkException is logged with the configuration name and rethrown, while other
                    // exceptions pass through unlogged.
                    logger.errorV("Error while retrieving SageMaker Endpoint Configuration %s.", endpointConfigName);
                    throw e;
                }
            }
            return sageMakerEndpointConfig;
        }

        /**
         * Calls no AWS API. The IOException and DKUSecurityException declared here are not caught,
         * so they propagate to the caller.
         */
        public static SageMakerEndpointConfig buildFromLocalConfig (AuthCtx authCtx, SageMakerAPIDeployment deployment, SageMakerAPIDeploymentInfra infra, VariablesContext vc,
                                                                String resourceName, String modelName) throws IOException, DKUSecurityException {
            SageMakerDeploymentConfigManager deploymentConfigManager = new SageMakerDeploymentConfigManager(deployment, infra, vc);
            SageMakerEndpointConfig sageMakerEndpointConfig = new SageMakerEndpointConfig();
            sageMakerEndpointConfig.name = resourceName;
            sageMakerEndpointConfig.isRemote = false;
            sageMakerEndpointConfig.tags = deploymentConfigManager.prepareTags();
            DescribeEndpointConfigResponse.Builder describeEndpointConfigResponse = DescribeEndpointConfigResponse.builder()
                    .endpointConfigName(sageMakerEndpointConfig.name)
                    .productionVariants(deploymentConfigManager.getProductionVariant(modelName))
                    .dataCaptureConfig(deploymentConfigManager.getDataCaptureConfig(authCtx));
            // The key is set only when it is non-blank. Otherwise kmsKeyId stays null in the
            // description, and the create request passes that null on.
            String kmsKeyId = deploymentConfigManager.getKmsKeyId();
            if (StringUtils.isNotBlank(kmsKeyId)) {
                describeEndpointConfigResponse.kmsKeyId(kmsKeyId);
            }
            sageMakerEndpointConfig.resourceDescription = Optional.of(describeEndpointConfigResponse.build());
            return sageMakerEndpointConfig;
        }

    }

    /**
     * Copies the variants, data capture settings, KMS key and tags from the held description. An
     * empty description yields a request with no fields set.
     */
    public CreateEndpointConfigRequest createCreateEndpointConfigRequest () {
        CreateEndpointConfigRequest.Builder createEndpointConfigRequest = CreateEndpointConfigRequest.builder();
        this.resourceDescription.ifPresent(endpointConfigDescription -> createEndpointConfigRequest.endpointConfigName(this.name)
                .productionVariants(endpointConfigDescription.productionVariants())
                .dataCaptureConfig(endpointConfigDescription.dataCaptureConfig())
                .kmsKeyId(endpointConfigDescription.kmsKeyId())
                .tags(getSageMakerTags()));
        return createEndpointConfigRequest.build();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.sagemaker.resource-summary");

}
