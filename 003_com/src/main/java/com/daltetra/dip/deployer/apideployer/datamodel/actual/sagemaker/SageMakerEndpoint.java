/*
 * Represents a SageMaker endpoint either as read back from AWS or as built from the local
 * deployment settings, holding both in the same DescribeEndpointResponse shape. The remote builder
 * copies the endpoint's description, tags and status, and flags the description as transient when
 * a creating or updating endpoint has no pending deployment summary yet. The name accessors read
 * from the pending summary while the status is CREATING or UPDATING and from the current
 * description otherwise. The two request factories turn whatever description is held into create
 * or update calls.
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
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CreateEndpointRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeEndpointResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.EndpointStatus;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.PendingProductionVariantSummary;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ProductionVariant;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ProductionVariantSummary;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.Tag;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.UpdateEndpointRequest;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class SageMakerEndpoint extends SageMakerResource<DescribeEndpointResponse> {

    public static class SageMakerEndpointBuilder {

        private SageMakerEndpointBuilder () {
            // Do nothing
        }

        /**
         * A blank name skips every AWS call and leaves resourceShouldExist false with an empty
         * description. A name that AWS does not know gives resourceShouldExist true but an empty
         * description, which is logged as an endpoint the next update should create.
         */
        public static SageMakerEndpoint buildFromRemoteConfig_NT (SageMakerClient sageMakerClient, String endpointName) {
            SageMakerEndpoint sageMakerEndpoint = new SageMakerEndpoint();
            sageMakerEndpoint.name = endpointName;
            sageMakerEndpoint.resourceShouldExist = StringUtils.isNotBlank(endpointName);
            if (sageMakerEndpoint.resourceShouldExist) {
                try {
                    Optional<DescribeEndpointResponse> deployedEndpointDescription = SageMakerUtils.retrieveCheckEndpointDescription_NT(sageMakerClient, endpointName);
                    sageMakerEndpoint.resourceDescription = deployedEndpointDescription;
                    if (deployedEndpointDescription.isPresent()) {
                        // The tags fetched next are gathered with Collectors.toMap, which throws
                        // IllegalStateException if the same key appears twice.
                        String endpointStatus = deployedEndpointDescription.get().endpointStatus().toString();
                        // retrieve tags
                        sageMakerEndpoint.tags = SageMakerUtils.listTags_NT(sageMakerClient, deployedEndpointDescription.get().endpointArn()).stream()
                                .collect(Collectors.toMap(Tag::key, Tag::value));
                        sageMakerEndpoint.status = endpointStatus;
                        boolean isCreatingOrUpdating = EndpointStatus.CREATING.toString().equals(sageMakerEndpoint.status) ||
                                EndpointStatus.UPDATING.toString().equals(sageMakerEndpoint.status);
                        // While creating or updating, the accessors read pendingDeploymentSummary.
                        // If AWS has not filled it in yet, the transient flag makes them return an
                        // empty string instead of dereferencing null.
                        if (isCreatingOrUpdating && Objects.isNull(deployedEndpointDescription.get().pendingDeploymentSummary())) {
                            logger.warnV("Unable to retrieve all the information for SageMaker endpoint %s.", sageMakerEndpoint.name);
                            sageMakerEndpoint.isDescriptionTransient = true;
                        }
                    } else {
                        logger.infoV("Endpoint '%s' is not present in SageMaker. Updating the deployment should create it.", endpointName);
                    }
                } catch (SdkException e) {
                    // Only SdkException is logged here, and it is rethrown unchanged.
                    logger.errorV("Error while retrieving SageMaker Endpoint %s.", endpointName);
                    throw e;
                }
            }
            return sageMakerEndpoint;
        }

        /**
         * Calls no AWS API, so status keeps "UNKNOWN". As a result isCreatingOrUpdating and
         * hasFailed are false, and the accessors read the non-pending fields set below.
         */
        public static SageMakerEndpoint buildFromLocalConfig (SageMakerAPIDeployment deployment, SageMakerAPIDeploymentInfra infra, VariablesContext vc,
                                                              String resourceName, String endpointConfigName, String modelName) {
            SageMakerDeploymentConfigManager deploymentConfigManager = new SageMakerDeploymentConfigManager(deployment, infra, vc);
            SageMakerEndpoint sageMakerEndpoint = new SageMakerEndpoint();
            sageMakerEndpoint.name = resourceName;
            sageMakerEndpoint.isRemote = false;
            sageMakerEndpoint.tags = deploymentConfigManager.prepareTags();
            ProductionVariant productionVariant = deploymentConfigManager.getProductionVariant(modelName);
            // The configured ProductionVariant is recast as a summary, with its initial instance
            // count and weight mapped onto the current fields. This lets getVariantName find the
            // name in productionVariants() just as it would for a settled remote endpoint.
            ProductionVariantSummary productionVariantSummary = ProductionVariantSummary.builder()
                    .variantName(productionVariant.variantName())
                    .currentInstanceCount(productionVariant.initialInstanceCount())
                    .currentWeight(productionVariant.initialVariantWeight())
                    .currentServerlessConfig(productionVariant.serverlessConfig())
                    .build();
            // The endpointConfigName passed in is the one both request factories send to AWS, and
            // lastDeploymentConfig carries the configured deployment settings.
            DescribeEndpointResponse endPointResult = DescribeEndpointResponse.builder()
                    .endpointName(sageMakerEndpoint.name)
                    .endpointConfigName(endpointConfigName)
                    .lastDeploymentConfig(deploymentConfigManager.getDeploymentConfig())
                    .productionVariants(productionVariantSummary)
                    .build();
            sageMakerEndpoint.resourceDescription = Optional.of(endPointResult);
            return sageMakerEndpoint;
        }

    }

    /**
     * Compares against the enum's string form, which matches how the remote builder stored
     * endpointStatus().toString(). The default "UNKNOWN" matches neither value.
     */
    public boolean isCreatingOrUpdating () {
        return EndpointStatus.CREATING.toString().equals(this.status) ||
                EndpointStatus.UPDATING.toString().equals(this.status);
    }

    public boolean hasFailed () {
        return EndpointStatus.FAILED.toString().equals(this.status);
    }

    /**
     * Returns an empty string when there is no description, it is transient, the endpoint failed,
     * or the chosen variant list is empty. Example: an UPDATING endpoint whose pending summary
     * lists "v2" returns "v2", even if productionVariants() still shows "v1".
     */
    public String getVariantName () {
        String variantName = "";
        if (this.resourceDescription.isPresent() && !this.isDescriptionTransient && !this.hasFailed()) {
            if (isCreatingOrUpdating()) {
                variantName = this.resourceDescription.get().pendingDeploymentSummary().productionVariants().stream()
                        .findFirst()
                        .map(PendingProductionVariantSummary::variantName)
                        .orElse("");
            } else {
                variantName = this.resourceDescription.get().productionVariants().stream()
                        .findFirst()
                        .map(ProductionVariantSummary::variantName)
                        .orElse("");
            }
        }
        return variantName;
    }

    /**
     * Picks its source the same way as getVariantName, but a FAILED endpoint still reports its
     * config name.
     */
    public String getEndpointConfigName () {
        String endpointConfigName = "";
        if (this.resourceDescription.isPresent() && !this.isDescriptionTransient) {
            if (isCreatingOrUpdating()) {
                endpointConfigName = this.resourceDescription.get().pendingDeploymentSummary().endpointConfigName();
            } else {
                endpointConfigName = this.resourceDescription.get().endpointConfigName();
            }
        }
        return endpointConfigName;
    }

    /**
     * Both retain flags are false, so SageMaker takes the variant properties and deployment config
     * from this request rather than keeping the current ones. With no description, every field of
     * the request is left unset.
     */
    public UpdateEndpointRequest createUpdateEndpointRequest () {
        UpdateEndpointRequest.Builder updateEndpointRequest = UpdateEndpointRequest.builder();
        this.resourceDescription.ifPresent(endpointDescription -> updateEndpointRequest.endpointName (this.name)
                .endpointConfigName(endpointDescription.endpointConfigName())
                .retainAllVariantProperties(false)
                .retainDeploymentConfig(false)
                .deploymentConfig(endpointDescription.lastDeploymentConfig()));
        return updateEndpointRequest.build();
    }

    /**
     * Unlike the update request, this one also carries the tags. An empty description again gives
     * a request with no fields set.
     */
    public CreateEndpointRequest createCreateEndpointRequest () {
        CreateEndpointRequest.Builder createEndpointRequest = CreateEndpointRequest.builder();
        this.resourceDescription.ifPresent(endpointDescription -> createEndpointRequest.endpointName (this.name)
                .endpointConfigName(endpointDescription.endpointConfigName())
                .deploymentConfig(endpointDescription.lastDeploymentConfig())
                .tags(getSageMakerTags()));
        return createEndpointRequest.build();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.sagemaker.resource-summary");
    public String status = "UNKNOWN";

    /**
     * Set only by the remote builder. While it is true, both name accessors return an empty
     * string.
     */
    public boolean isDescriptionTransient;
}
