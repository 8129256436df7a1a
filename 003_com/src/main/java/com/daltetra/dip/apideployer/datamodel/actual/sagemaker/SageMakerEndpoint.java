/*
 * Describes a SageMaker endpoint either as it currently exists in the account or as the local
 * deployment settings say it should be, using one DescribeEndpointResult as the common form for
 * both. The remote builder asks SageMaker for the description, tags and status, while the local
 * builder assembles a description with a single production variant from
 * SageMakerDeploymentConfigManager. The status and the transient flag then decide whether the name
 * getters read the pending deployment summary or the current one. The request builders copy
 * whichever description is held into create or update requests.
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
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CreateEndpointRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DescribeEndpointResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.EndpointStatus;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.PendingProductionVariantSummary;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ProductionVariant;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ProductionVariantSummary;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.Tag;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.UpdateEndpointRequest;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class SageMakerEndpoint extends SageMakerResource<DescribeEndpointResult> {

    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.sagemaker.resource-summary");

    /**
     * Set only by the remote builder, when the status is Creating or Updating but SageMaker
     * returned no pending deployment summary. While it is true, both name getters return an empty
     * string instead of calling methods on the missing summary.
     */
    public boolean isDescriptionTransient;
    /**
     * Raw status string from SageMaker. It stays UNKNOWN for locally built endpoints and for
     * endpoints that were not found, and UNKNOWN counts as neither in progress nor failed.
     */
    public String status = "UNKNOWN";

    /**
     * An endpoint that is creating or updating exposes its target config through the pending
     * deployment summary, so this check picks which part of the description the getters read.
     */
    public boolean isCreatingOrUpdating(){
        return EndpointStatus.Creating.toString().equals(status) || EndpointStatus.Updating.toString().equals(status);
    }

    public boolean hasFailed(){
        return EndpointStatus.Failed.toString().equals(status);
    }

    /**
     * Returns the first variant's name, or an empty string when there is no description, the
     * description is transient, the endpoint has failed or the variant list is empty. Example: a
     * locally built endpoint keeps status UNKNOWN, so the current production variants are read and
     * the name of its single built variant is returned.
     */
    public String getVariantName() {
        String variantName = "";
        if(resourceDescription.isPresent() && !this.isDescriptionTransient && !hasFailed()) {
            if(isCreatingOrUpdating()) {
                variantName = resourceDescription.get().getPendingDeploymentSummary().getProductionVariants().stream().findFirst()
                        .map(PendingProductionVariantSummary::getVariantName).orElse("");
            } else {
                variantName = resourceDescription.get().getProductionVariants().stream().findFirst()
                        .map(ProductionVariantSummary::getVariantName).orElse("");
            }
        }
        return variantName;
    }

    /**
     * Unlike getVariantName, a Failed status does not blank the result; the current config name is
     * read instead.
     */
    public String getEndpointConfigName() {
        String endpointConfigName = "";
        if(resourceDescription.isPresent() && !this.isDescriptionTransient) {
            if(isCreatingOrUpdating()) {
                endpointConfigName = resourceDescription.get().getPendingDeploymentSummary().getEndpointConfigName();
            } else {
                endpointConfigName = resourceDescription.get().getEndpointConfigName();
            }
        }
        return endpointConfigName;
    }

    /**
     * Both retain flags are false, so SageMaker applies the variant properties and deployment
     * config carried in this request rather than keeping the endpoint's current ones. With no
     * description, the request comes back with none of its fields set.
     */
    public UpdateEndpointRequest createUpdateEndpointRequest(SageMakerEndpoint deployedEndpoint) {
        UpdateEndpointRequest updateEndpointRequest = new UpdateEndpointRequest();
        resourceDescription.ifPresent(endpointDescription -> updateEndpointRequest.withEndpointName(name)
                .withEndpointConfigName(endpointDescription.getEndpointConfigName())
                .withRetainAllVariantProperties(false)
                .withRetainDeploymentConfig(false)
                .withDeploymentConfig(endpointDescription.getLastDeploymentConfig()));
        return updateEndpointRequest;
    }

    /**
     * Copies the name, config name, last deployment config and tags in SageMaker form. An empty
     * description yields a request with nothing set.
     */
    public CreateEndpointRequest createCreateEndpointRequest() {
        CreateEndpointRequest createEndpointRequest = new CreateEndpointRequest();
        resourceDescription.ifPresent(endpointDescription -> createEndpointRequest.withEndpointName(name)
                .withEndpointConfigName(endpointDescription.getEndpointConfigName())
                .withDeploymentConfig(endpointDescription.getLastDeploymentConfig())
                .withTags(getSageMakerTags()));
        return createEndpointRequest;
    }

    public static class SageMakerEndpointBuilder {

        private SageMakerEndpointBuilder() {}

        /**
         * A blank name marks the resource as not expected to exist and skips every SageMaker call,
         * so an instance with an empty description is returned. Any SdkBaseException from the
         * describe or tag calls is logged and rethrown to the caller.
         */
        public static SageMakerEndpoint buildFromRemoteConfig_NT(AmazonSageMaker sageMaker, String endpointName) {
            SageMakerEndpoint sageMakerEndpoint = new SageMakerEndpoint();
            sageMakerEndpoint.name = endpointName;
            sageMakerEndpoint.resourceShouldExist = StringUtils.isNotBlank(endpointName);

            if (sageMakerEndpoint.resourceShouldExist) {
                try {
                    Optional<DescribeEndpointResult> deployedEndpointDescription = SageMakerUtils.retrieveCheckEndpointDescription_NT(sageMaker, endpointName);
                    // Assigned even when empty, which leaves the same state as the field's
                    // default.
                    sageMakerEndpoint.resourceDescription = deployedEndpointDescription;

                    if (deployedEndpointDescription.isPresent()) {
                        String endpointStatus = deployedEndpointDescription.get().getEndpointStatus();
                        // Tags are fetched by the endpoint ARN. Collectors.toMap throws
                        // IllegalStateException if two tags share a key.
                        sageMakerEndpoint.tags = SageMakerUtils.listTags_NT(sageMaker, deployedEndpointDescription.get().getEndpointArn())
                                .stream().collect(Collectors.toMap(Tag::getKey, Tag::getValue));
                        sageMakerEndpoint.status = endpointStatus;
                        boolean isCreatingOrUpdating = EndpointStatus.Creating.toString().equals(sageMakerEndpoint.status)
                                || EndpointStatus.Updating.toString().equals(sageMakerEndpoint.status);
                        // Flagging the description as transient here lets the build finish, where
                        // failing would be the alternative, and keeps later getters away from the
                        // null pending summary.
                        if (isCreatingOrUpdating && Objects.isNull(deployedEndpointDescription.get().getPendingDeploymentSummary())) {
                            logger.warnV("Unable to retrieve all the information for SageMaker endpoint %s.", sageMakerEndpoint.name);
                            sageMakerEndpoint.isDescriptionTransient = true;
                        }
                    } else {
                        logger.infoV("Endpoint '%s' is not present in SageMaker. Updating the deployment should create it.", endpointName);
                    }
                } catch (SdkBaseException e){
                    logger.errorV("Error while retrieving SageMaker Endpoint %s.", endpointName);
                    throw e;
                }
            }

            return sageMakerEndpoint;
        }

        /**
         * Builds the desired state without contacting SageMaker: isRemote is false and
         * resourceShouldExist keeps its default of false. The description holds exactly one
         * variant summary, whose current count, weight and serverless config are copied from the
         * configured variant's initial values. This gives it the same shape as a described
         * endpoint, which getVariantName reads.
         */
        public static SageMakerEndpoint buildFromLocalConfig(SageMakerAPIDeployment deployment, SageMakerAPIDeploymentInfra infra, VariablesContext vc,
                                                              String resourceName, String endpointConfigName, String modelName) {
            SageMakerDeploymentConfigManager deploymentConfigManager = new SageMakerDeploymentConfigManager(deployment, infra, vc);

            SageMakerEndpoint sageMakerEndpoint = new SageMakerEndpoint();
            sageMakerEndpoint.name = resourceName;
            sageMakerEndpoint.isRemote = false;
            sageMakerEndpoint.tags = deploymentConfigManager.prepareTags();

            ProductionVariant productionVariant = deploymentConfigManager.getProductionVariant(modelName);
            ProductionVariantSummary productionVariantSummary = new ProductionVariantSummary()
                    .withVariantName(productionVariant.getVariantName())
                    .withCurrentInstanceCount(productionVariant.getInitialInstanceCount())
                    .withCurrentWeight(productionVariant.getInitialVariantWeight())
                    .withCurrentServerlessConfig(productionVariant.getServerlessConfig());

            DescribeEndpointResult endpointResult = new DescribeEndpointResult()
                    .withEndpointName(sageMakerEndpoint.name)
                    .withEndpointConfigName(endpointConfigName)
                    .withLastDeploymentConfig(deploymentConfigManager.getDeploymentConfig())
                    .withProductionVariants(new ProductionVariantSummary[]{productionVariantSummary});

            sageMakerEndpoint.resourceDescription = Optional.of(endpointResult);

            return sageMakerEndpoint;
        }
    }
}
