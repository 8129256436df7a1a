/*
 * Represents a SageMaker endpoint configuration, either fetched from the account together with its
 * tags or assembled locally from the deployment settings, and turns either form into a creation
 * request. Both builders store the result as a DescribeEndpointConfigResult in the shared
 * resourceDescription, so createCreateEndpointConfigRequest works the same way on remote and local
 * instances. The local form carries a single production variant for the given model, data capture
 * settings resolved with the caller's auth context, and a KMS key only when one is configured.
 */
package com.daltetra.dip.apideployer.datamodel.actual.sagemaker;

import com.daltetra.dip.apideployer.datamodel.config.SageMakerAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.apideployer.deployments.SageMakerDeploymentConfigManager;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.amazonaws.SdkBaseException;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.AmazonSageMaker;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CreateEndpointConfigRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DescribeEndpointConfigResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ProductionVariant;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.Tag;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.Optional;
import java.util.stream.Collectors;

public class SageMakerEndpointConfig extends SageMakerResource<DescribeEndpointConfigResult> {

    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.sagemaker.resource-summary");

    /**
     * Copies the description's variants, data capture config and KMS key id under this instance's
     * name, plus the tags in SageMaker form. If no description is present, the request comes back
     * empty.
     */
    public CreateEndpointConfigRequest createCreateEndpointConfigRequest() {
        CreateEndpointConfigRequest createEndpointConfigRequest = new CreateEndpointConfigRequest();

        resourceDescription.ifPresent(endpointConfigDescription -> createEndpointConfigRequest
                .withEndpointConfigName(name)
                .withProductionVariants(endpointConfigDescription.getProductionVariants())
                .withDataCaptureConfig(endpointConfigDescription.getDataCaptureConfig())
                .withKmsKeyId(endpointConfigDescription.getKmsKeyId())
                .withTags(getSageMakerTags()));

        return createEndpointConfigRequest;
    }

    public static class SageMakerEndpointConfigBuilder {

        private SageMakerEndpointConfigBuilder() {}

        /**
         * A blank name skips SageMaker entirely and leaves resourceShouldExist false. A missing
         * config only logs a warning and leaves the description empty, so a later update can
         * create it. An SdkBaseException from either call is logged and rethrown.
         */
        public static SageMakerEndpointConfig buildFromRemoteConfig_NT(AmazonSageMaker sageMaker, String endpointConfigName) {
            SageMakerEndpointConfig sageMakerEndpointConfig = new SageMakerEndpointConfig();
            sageMakerEndpointConfig.name = endpointConfigName;
            sageMakerEndpointConfig.resourceShouldExist = StringUtils.isNotBlank(endpointConfigName);

            if (sageMakerEndpointConfig.resourceShouldExist) {
                try {
                    Optional<DescribeEndpointConfigResult> deployedEndpointConfigDescription = SageMakerUtils.retrieveCheckEndpointConfig_NT(sageMaker, endpointConfigName);

                    if (deployedEndpointConfigDescription.isPresent()) {
                        sageMakerEndpointConfig.resourceDescription = deployedEndpointConfigDescription;
                        // Tags are fetched by the config's ARN. Collectors.toMap throws
                        // IllegalStateException on repeated keys.
                        sageMakerEndpointConfig.tags = SageMakerUtils.listTags_NT(sageMaker, deployedEndpointConfigDescription.get().getEndpointConfigArn())
                                                               .stream().collect(Collectors.toMap(Tag::getKey, Tag::getValue));
                    } else {
                        logger.warn(String.format("Endpoint Configuration '%s' is not present in SageMaker. Updating the deployment should create it.", endpointConfigName));
                    }
                } catch (SdkBaseException e){
                    logger.errorV("Error while retrieving SageMaker Endpoint Configuration %s.", endpointConfigName);
                    throw e;
                }
            }

            return sageMakerEndpointConfig;
        }

        /**
         * Makes no SageMaker calls: isRemote is set to false and resourceShouldExist stays false.
         * The declared IOException and DKUSecurityException pass straight through to the caller.
         */
        public static SageMakerEndpointConfig buildFromLocalConfig(AuthCtx authCtx, SageMakerAPIDeployment deployment, SageMakerAPIDeploymentInfra infra, VariablesContext vc, String resourceName, String modelName) throws IOException, DKUSecurityException {
            SageMakerDeploymentConfigManager deploymentConfigManager = new SageMakerDeploymentConfigManager(deployment, infra, vc);

            SageMakerEndpointConfig sageMakerEndpointConfig = new SageMakerEndpointConfig();
            sageMakerEndpointConfig.name = resourceName;
            sageMakerEndpointConfig.isRemote = false;
            sageMakerEndpointConfig.tags = deploymentConfigManager.prepareTags();

            DescribeEndpointConfigResult endpointConfigResult = new DescribeEndpointConfigResult()
                    .withEndpointConfigName(sageMakerEndpointConfig.name)
                    .withProductionVariants(new ProductionVariant[]{deploymentConfigManager.getProductionVariant(modelName)})
                    .withDataCaptureConfig(deploymentConfigManager.getDataCaptureConfig(authCtx));

            String kmsKeyId = deploymentConfigManager.getKmsKeyId();
            // A blank key leaves KmsKeyId unset, so the creation request built from this
            // description carries no key id.
            if(StringUtils.isNotBlank(kmsKeyId)) {
                endpointConfigResult.withKmsKeyId(kmsKeyId);
            }
            sageMakerEndpointConfig.resourceDescription = Optional.of(endpointConfigResult);

            return sageMakerEndpointConfig;
        }
    }
}
