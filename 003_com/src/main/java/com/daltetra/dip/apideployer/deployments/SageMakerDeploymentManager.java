/*
 * Synchronizes one API service deployment with AWS SageMaker. It builds and pushes a Docker image,
 * then creates a SageMaker model, keeps or creates an endpoint configuration, and updates or
 * creates an endpoint, saving the resulting resource names as deployment info. doDeployment drives
 * this sequence by comparing a summary built from local settings with one read from SageMaker, and
 * deletes the model and endpoint configuration it just created when a later SDK call fails. The
 * stored deployment info, fetched through getOrBuildDeploymentInfo, supplies the region and
 * resource names for status, full checks, test queries, diagnosis and deletion. The status,
 * full-check, diagnosis and deletion paths each open their own SageMaker client once they reach
 * AWS and close it in a finally block.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.SageMakerDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.SageMakerDeploymentStatusReporter;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.SageMakerDeploymentSummary;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.SageMakerEndpoint;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.SageMakerEndpointConfig;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.SageMakerModel;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.comparator.SageMakerEndpointComparator;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.comparator.SageMakerEndpointConfigComparator;
import com.daltetra.dip.apideployer.datamodel.config.SageMakerAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.apideployer.deploymentinfo.SageMakerDeploymentInfo;
import com.daltetra.dip.apideployer.infra.AbstractInfrasService;
import com.daltetra.dip.connections.AWSCredentialsHelper;
import com.daltetra.dip.connections.SageMakerConnection;
import com.daltetra.dip.connections.aws.ShadedS3ConnectionAWSSessionCredentialsProviderV2;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.exception.SdkException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.SageMakerClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CreateEndpointConfigRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CreateEndpointRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CreateModelRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeEndpointConfigResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeEndpointResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.EndpointStatus;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.UpdateEndpointRequest;
import com.daltetra.lambda.client.BaseLambdaTestAPIClient;
import com.daltetra.lambda.client.SageMakerLambdaTestAPIClient;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Supplies the SageMaker-specific hooks that the fully managed base class calls: logger, step
 * count, job payload, config manager, status reporter, the deployment itself, status, deletion and
 * diagnosis.
 */
public class SageMakerDeploymentManager extends AbstractFullyManagedAPIServiceDeploymentManager {
    /**
     * Default pause, in seconds, between the end of a sync that reached its sync phase and the
     * following status fetch in postDeploymentActions. It is used when the parameter below is not
     * set.
     */
    private static final int DEFAULT_WAIT_TIME_BEFORE_HEAVY_STATUS_AFTER_SYNC_IN_SECONDS = 5;
    /**
     * Parameter key read through DKUApp.getParams() to override the pause. With the default of 5,
     * the sleep below lasts 5 * 1000 = 5000 ms.
     */
    private static final String WAIT_TIME_BEFORE_HEAVY_STATUS_AFTER_SYNC_IN_SECONDS_CONFIG_KEY =
            "dku.deployer.deployment.sagemaker.manager.waitTimeBeforeHeavyStatusAfterSyncInSeconds";

    /**
     * Holds the deployment with its override settings already applied for this infra. Every
     * builder, comparator and helper in this class reads this instance, not the argument passed to
     * the constructor.
     */
    private final SageMakerAPIDeployment deployment;
    private final SageMakerAPIDeploymentInfra infra;
    /**
     * Built once in the constructor from the adjusted deployment and the infra. Its
     * generateResourceName supplies fresh names for new models, endpoint configurations and
     * endpoints.
     */
    private final SageMakerDeploymentConfigManager deploymentConfigManager;

    public SageMakerDeploymentManager(AuthCtx authCtx,
                                      SageMakerAPIDeployment deployment,
                                      SageMakerAPIDeploymentInfra infra,
                                      int connectTimeout,
                                      int socketTimeout) {
        super(authCtx, connectTimeout, socketTimeout);
        // Override settings are applied to the object returned by JSON.deepCopy, not to the
        // argument, so later changes made here go to that returned object.
        this.deployment = JSON.deepCopy(deployment);
        this.deployment.overrideSettings.applyToDeployment(this.deployment, infra);
        this.infra = infra;
        // Autowiring runs before getVariablesContext is called for the config manager on the next
        // line.
        SpringUtils.getInstance().autowire(this);
        this.deploymentConfigManager = new SageMakerDeploymentConfigManager(this.deployment, this.infra,
                                                                            getVariablesContext());
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected SageMakerAPIDeployment getDeployment() {
        return deployment;
    }

    @Override
    protected SageMakerAPIDeploymentInfra getInfra() {
        return infra;
    }

    @Override
    protected int numberOfDeploymentSteps() {
        // Must equal the number of FutureProgress.incrementState calls in doDeployment. The
        // enabled path makes eight of them: before the build, before the push, before the model,
        // then after the model, the endpoint configuration, the endpoint, the readiness wait and
        // the save. The disabled path makes a single increment of 1.0.
        return deployment.enabled ? 8 : 1;
    }

    @Override
    @Nonnull
    protected FuturePayload getDeploymentPayload() {
        // Names the background sync job, and its label carries the deployment id.
        return FuturePayload.newSimple("sync_sagemaker_api_deployment", "Sync SageMaker deployment: "+this.deployment.id);
    }

    @Override
    @Nonnull
    protected String getInfraPrettyName() {
        return "SageMaker";
    }

    /**
     * Runs the inherited actions first, then pauses under a "Fetching status" progress state. The
     * pause happens only when a sync report exists, that is, when the deployment got as far as its
     * sync phase.
     */
    @Override
    protected void postDeploymentActions(@Nonnull AbstractAPIServiceDockerDeploymentManager.DockerBasedDeploymentReport report) throws InterruptedException {
        super.postDeploymentActions(report);
        //We care about waiting only if the deployment has reached its end. If the sync failed, we can finish the deployment now.
        if (report.syncReport == null) {
            logger.debug("Deployment failed before sync phase, not waiting before ending the deployment.");
        } else {
            try (FutureProgress.AutocloseableFutureProgressState fps2 = FutureProgress.pushAutoCloseableState("Fetching status")) {
                Params p = DKUApp.getParams();
                long waitTimeBeforeHeavyStatusInSec = p.getLongParam(
                        WAIT_TIME_BEFORE_HEAVY_STATUS_AFTER_SYNC_IN_SECONDS_CONFIG_KEY,
                        DEFAULT_WAIT_TIME_BEFORE_HEAVY_STATUS_AFTER_SYNC_IN_SECONDS);
                // The parameter is in seconds, hence the multiplication by 1000L for milliseconds.
                // An interrupt during the sleep surfaces as the declared InterruptedException.
                Thread.sleep(waitTimeBeforeHeavyStatusInSec * 1000L);
            }
        }
    }

    @Override
    protected SageMakerDeploymentConfigManager getConfigManager() {
        return deploymentConfigManager;
    }

    @Override
    protected SageMakerDeploymentStatusReporter getDeploymentStatusReporter() {
        // A fresh reporter is built on each call from the deployment id and infra id.
        return new SageMakerDeploymentStatusReporter(deployment.id, deployment.infraId);
    }

    @Override
    public BaseLambdaTestAPIClient.TestResponses runTestQueries_NT(String deployedServiceId,APIServiceDeploymentHeavyStatus.EndpointSummary ep,
                                                                   AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus deploymentLight,
                                                                   APIServiceDeploymentHeavyStatus deploymentHeavy,
                                                                   List<TestQuery> queries) throws IOException, DKUSecurityException {
        // Region and endpoint name come from the stored deployment info, so queries go to the
        // endpoint recorded by the last saved sync. When nothing is stored, the fallback built
        // from the infra region is used instead.
        SageMakerDeploymentInfo sageMakerDeploymentInfo = getOrBuildDeploymentInfo(infra, deployment);

        return SageMakerLambdaTestAPIClient.runQueries_NT(authCtx,infra, sageMakerDeploymentInfo.awsRegion, sageMakerDeploymentInfo.sageMakerEndpointName, ep, queries);
    }

    /**
     * Always creates a brand-new model under a freshly generated name. There is no comparison
     * with, or reuse of, an existing model. The container URI points at the built image name and
     * version in the infra's registry. After the create call the model is reloaded by name into
     * deployedSummary.model, which is where the endpoint configuration, endpoint and rollback
     * steps read the new model name.
     */
    private SageMakerModel createModel(SageMakerClient sageMakerClient,
                                       SageMakerDeploymentSummary deployedSummary,
                                       APIDeployerImageBuilderService.ImageNameTags imageNameTags) {
        logger.debugV("Recreating a new model.");
        String modelName = deploymentConfigManager.generateResourceName();
        String containerImageUri = infra.getImageAliasInRegistryHost(imageNameTags.imageName, imageNameTags.imageVersion);
        SageMakerModel newSageMakerModel = SageMakerModel.SageMakerModelBuilder.buildFromLocalConfig(
                deployment, infra, getVariablesContext(),
                modelName,containerImageUri);
        CreateModelRequest createModelRequest= newSageMakerModel.createCreateModelRequest();
        SageMakerUtils.createModel_NT(sageMakerClient, createModelRequest);
        deployedSummary.refreshModel_NT(sageMakerClient, modelName);
        return deployedSummary.model;
    }

    /**
     * Decides whether the current endpoint configuration can be kept or a new one is needed, and
     * leaves deployedSummary.endpointConfig pointing at the result. Settings are never changed in
     * place. The keep path only syncs tags, and every other path creates a configuration under a
     * new generated name, which the endpoint step then switches to.
     */
    private SageMakerEndpointConfig createOrUpdateEndpointConfig(SageMakerClient sageMakerClient,
                                                                 SageMakerDeploymentSummary deployedSummary,
                                                                 SageMakerDeploymentSummary storedSummary) throws IOException, DKUSecurityException {
        // Starts as the name recorded in the stored summary. It is replaced by a generated name
        // whenever a new configuration is created, and its final value is what gets reloaded at
        // the end.
        String endpointConfigName = storedSummary.endpointConfig.name;

        // Get previous and current objects we need to compare
        SageMakerEndpointConfig deployedEndpointConfig = deployedSummary.endpointConfig;
        SageMakerEndpoint deployedEndpoint = deployedSummary.endpoint;
        SageMakerEndpointConfig storedEndpointConfig = storedSummary.endpointConfig;
        SageMakerEndpoint storedEndpoint = storedSummary.endpoint;

        // Check if the endpoint or endpoint-config is out of sync
        SageMakerEndpointConfigComparator endpointConfigComparator = new SageMakerEndpointConfigComparator(storedEndpointConfig);
        // The comparison receives deployedSummary.model, which createModel has just refreshed to
        // the newly created model.
        boolean isEndpointConfigOutOfSync = endpointConfigComparator.isOutOfSync(deployedEndpointConfig, deployedSummary.model);

        SageMakerEndpointComparator endpointComparator = new SageMakerEndpointComparator(storedEndpoint);
        // The endpoint comparison also feeds the keep decision: a drifted endpoint forces a new
        // configuration even when the configuration itself matches.
        boolean isEndpointOutOfSync = endpointComparator.isOutOfSync(deployedEndpoint, deployedEndpointConfig);

        // Keep path: the configuration is expected, SageMaker still describes it, and neither it
        // nor the endpoint differs from the stored settings.
        boolean isUpdate = deployedEndpointConfig.resourceShouldExist
                && deployedEndpointConfig.resourceDescription.isPresent()
                && !isEndpointConfigOutOfSync && !isEndpointOutOfSync;
        // Repair case: the configuration is expected but gone from SageMaker, while the live
        // endpoint still references it by the stored name. Example: stored name A, A deleted
        // remotely, endpoint still on A. A is recreated first, then a new configuration B is
        // created and used.
        boolean shallCreateMissing = !deployedEndpointConfig.resourceDescription.isPresent()
                && deployedEndpointConfig.resourceShouldExist
                && deployedEndpoint.resourceDescription.isPresent()
                && deployedEndpoint.resourceDescription.get().endpointConfigName().equals(endpointConfigName);
        if (isUpdate) {
            // Settings are in sync: keep the existing endpoint config and only sync its tags
            try {
                DescribeEndpointConfigResponse describeEndpointConfig = deployedEndpointConfig.resourceDescription.get();
                logger.debugV("Settings have not changed for endpoint configuration %s.", endpointConfigName);

                // But tags might have been modified ! Update them if so.
                if (endpointConfigComparator.areTagsOutOfSync(deployedEndpointConfig.tags)) {
                    logger.debugV("Tags for endpoint configuration %s are out of sync. Updating tags...", endpointConfigName);
                    SageMakerUtils.updateTags_NT(sageMakerClient,
                            describeEndpointConfig.endpointConfigArn(),
                            storedEndpointConfig.getSageMakerTags());
                    logger.debugV("SageMaker endpoint configuration %s successfully updated.", endpointConfigName);
                } else {
                    logger.debugV("Nothing to update in endpoint configuration %s.", endpointConfigName);
                }
            } catch (SdkException e) {
                // Logged and rethrown unchanged, so the catch in doDeployment can delete the model
                // created in this run.
                logger.errorV("Error while updating tags for SageMaker Endpoint config %s.", endpointConfigName);
                throw e;
            }
        } else {
            // If the endpoint config we want to update is supposed to exist (a previous summary mentions it) but doesn't
            // exist anymore (for instance, deleted from the AWS console), we need to create it again in order for the
            // endpoint update to be valid
            if (shallCreateMissing) {
                logger.debugV("Endpoint config %s used in the endpoint is supposed to exist but is missing. " +
                                "Creating it again to ensure the correct update of the endpoint.",
                        endpointConfigName);
                // Recreate the missing one...
                SageMakerEndpointConfig missingEndpointConfig = SageMakerEndpointConfig.SageMakerEndpointConfigBuilder.buildFromLocalConfig(
                        authCtx, deployment, infra, getVariablesContext(),
                        endpointConfigName, deployedSummary.model.name);
                CreateEndpointConfigRequest createEndpointConfigRequestMissing =
                        missingEndpointConfig.createCreateEndpointConfigRequest();
                // The recreated configuration keeps the stored name but uses the current local
                // settings and the new model. This makes the endpoint's existing reference resolve
                // again before the endpoint is updated.
                SageMakerUtils.createEndpointConfig_NT(sageMakerClient, createEndpointConfigRequestMissing);
            }

            // ...then create a new one so the update matches the settings of the config
            endpointConfigName = deploymentConfigManager.generateResourceName();
            // Runs on every path except the keep path, including right after the repair above. Its
            // generated name differs from the last saved one, which lets the rollback helper treat
            // it as created by this run.
            SageMakerEndpointConfig newEndpointConfig = SageMakerEndpointConfig.SageMakerEndpointConfigBuilder.buildFromLocalConfig(
                    authCtx, deployment, infra, getVariablesContext(),
                    endpointConfigName, deployedSummary.model.name);
            CreateEndpointConfigRequest createEndpointConfigRequestNew =
                    newEndpointConfig.createCreateEndpointConfigRequest();
            SageMakerUtils.createEndpointConfig_NT(sageMakerClient, createEndpointConfigRequestNew);
        }
        // Reloads the chosen configuration from SageMaker by name: the stored name on the keep
        // path, the generated name otherwise.
        deployedSummary.refreshEndpointConfig_NT(sageMakerClient, endpointConfigName);
        return deployedSummary.endpointConfig;
    }

    /**
     * Deletes the model only when its name is non-blank and differs from the model name in the
     * last saved deployment info, meaning a model created by this run. A model that the previous
     * saved deployment recorded is left alone. SDK errors during deletion are logged and
     * swallowed, so the caller goes on to rethrow the original failure.
     */
    private void rollbackSageMakerModelIfNecessary(SageMakerClient sageMakerClient,
                                                   String sageMakerModelName,
                                                   String previousSageMakerModelName) {
        try{
            if (StringUtils.isNotBlank(sageMakerModelName) && !sageMakerModelName.equals(previousSageMakerModelName)) {
                logger.debugV("Rolling back previously created model %s", sageMakerModelName);
                SageMakerUtils.deleteCheckSageMakerModel_NT(sageMakerClient,sageMakerModelName);
                logger.debug("SageMaker model rollback successful.");
            }
        } catch (SdkException rollbackException) {
            logger.errorV(rollbackException, "Error rolling back previously created model %s",
                    sageMakerModelName);
        }
    }

    /**
     * Updates the live endpoint when it exists, otherwise creates one. In both cases it points the
     * endpoint at deployedSummary's current configuration and model, then reloads
     * deployedSummary.endpoint by the final name.
     */
    private SageMakerEndpoint createOrUpdateEndpoint(SageMakerClient sageMakerClient,
                                                     SageMakerDeploymentSummary deployedSummary,
                                                     SageMakerDeploymentSummary storedSummary) {
        // Values used by both creations and update
        String modelName = deployedSummary.model.name;
        String endpointConfigName = deployedSummary.endpointConfig.name;
        // This is the existing name and is used as-is on the update path. The create path below
        // may replace it.
        String endpointName = deployedSummary.endpoint.name;

        // Get previous and current objects we need to compare
        SageMakerEndpoint deployedEndpoint = deployedSummary.endpoint;
        SageMakerEndpoint storedEndpoint = storedSummary.endpoint;

        // Check if the endpoint is out of sync
        SageMakerEndpointComparator endpointComparator = new SageMakerEndpointComparator(storedEndpoint);

        // An update needs both conditions: the endpoint is expected, and SageMaker still returns a
        // description for it.
        boolean isUpdate = deployedEndpoint.resourceShouldExist && deployedEndpoint.resourceDescription.isPresent();
        if (isUpdate) {
            try {
                DescribeEndpointResponse deployedEndpointDescription = deployedEndpoint.resourceDescription.get();
                // The update request is sent only when the live endpoint differs from the stored
                // settings or the given configuration. When a new configuration was created, this
                // is where the endpoint is moved onto it.
                if (endpointComparator.isOutOfSync(deployedEndpoint, deployedSummary.endpointConfig)) {
                    SageMakerEndpoint endpointToUpdate = SageMakerEndpoint.SageMakerEndpointBuilder.buildFromLocalConfig(
                            deployment, infra, getVariablesContext(),
                            endpointName, endpointConfigName, modelName);

                    UpdateEndpointRequest updateEndpointRequest =
                            endpointToUpdate.createUpdateEndpointRequest();
                    SageMakerUtils.updateEndpoint_NT(sageMakerClient, updateEndpointRequest);
                }
                // Tags are rewritten from the stored endpoint on every update path, even when no
                // update request was sent.
                SageMakerUtils.updateTags_NT(sageMakerClient,
                        deployedEndpointDescription.endpointArn(),
                        storedEndpoint.getSageMakerTags());
            } catch (SdkException e) {
                // Logged and rethrown unchanged, so doDeployment removes the configuration and
                // model created in this run.
                logger.errorV("Error while updating SageMaker endpoint %s.", endpointName);
                throw e;
            }
        } else {
            // Name choice for creation. An endpoint that should exist but is gone is recreated
            // under its recorded name. Otherwise a non-blank custom endpoint name from the
            // deployment wins, and failing that a generated name is used.
            if (deployedEndpoint.resourceShouldExist) {
                endpointName = deployedEndpoint.name;
            } else if (StringUtils.isNotBlank(deployment.getCustomEndpointName(infra))) {
                endpointName = deployment.getCustomEndpointName(infra);
            } else {
                endpointName = deploymentConfigManager.generateResourceName();
            }

            SageMakerEndpoint newEndpoint = SageMakerEndpoint.SageMakerEndpointBuilder.buildFromLocalConfig(
                    deployment, infra, getVariablesContext(), endpointName, endpointConfigName, modelName);
            CreateEndpointRequest createEndpointRequest = newEndpoint.createCreateEndpointRequest();
            SageMakerUtils.createEndpoint_NT(sageMakerClient, createEndpointRequest);
        }
        // endpointName holds the existing name on the update path and the chosen name on the
        // create path.
        deployedSummary.refreshEndpoint_NT(sageMakerClient, endpointName);
        return deployedSummary.endpoint;
    }

    /**
     * Same rule as the model rollback: only a non-blank name that differs from the last saved
     * configuration name is deleted. A configuration kept on the keep path has the stored name and
     * is therefore never removed. Delete errors are logged, not thrown.
     */
    private void rollbackSageMakerEndpointConfigIfNecessary(SageMakerClient sageMakerClient,
                                                            String endpointConfigName,
                                                            String previousEndpointConfigName) {
        try{
            if (StringUtils.isNotBlank(endpointConfigName) && !endpointConfigName.equals(previousEndpointConfigName)) {
                logger.debugV("Rolling back previously created Endpoint Config %s", endpointConfigName);
                SageMakerUtils.deleteCheckEndpointConfig_NT(sageMakerClient,endpointConfigName);
                logger.debug("Endpoint Config rollback successful.");
            }
        } catch (SdkException rollbackException) {
            logger.errorV(rollbackException, "Error rolling back previously created Endpoint Config %s",
                    endpointConfigName);
        }
    }

    /**
     * Blocks a sync while an expected endpoint exists but is not IN_SERVICE. FAILED yields the
     * fatal-error code. Any other status, such as CREATING or UPDATING, yields the
     * incompatible-state code asking the user to wait. An expected but missing endpoint only logs
     * a warning, since the create path will rebuild it. An endpoint not marked as expected is not
     * checked at all.
     */
    private void checkPreconditions(SageMakerDeploymentSummary summary) throws CodedException {
        SageMakerEndpoint endpoint = summary.endpoint;
        if (endpoint.resourceShouldExist) {
            if (endpoint.resourceDescription.isPresent()) {
                logger.debugV("Endpoint %s exists in SageMaker.", endpoint.name);
                EndpointStatus endpointStatus = endpoint.resourceDescription.get().endpointStatus();
                if (EndpointStatus.FAILED.equals(endpointStatus)){
                    throw new CodedException(
                            DeployerCodes.ERR_API_DEPLOYER_SAGEMAKER_ENDPOINT_FATAL_ERROR,
                            String.format("The SageMaker endpoint is in the state '%s' and cannot be recovered.", endpointStatus));
                } else if (!EndpointStatus.IN_SERVICE.equals(endpointStatus)) {
                    throw new CodedException(
                            DeployerCodes.ERR_API_DEPLOYER_SAGEMAKER_INCOMPATIBLE_STATE_FOR_ACTION_ENDPOINT,
                            String.format("The SageMaker endpoint is not ready to be updated since it is in the state '%s'. "
                                            + "Wait until the deployment is '%s' or '%s'",
                                    endpointStatus,
                                    EndpointStatus.IN_SERVICE.toString(),
                                    EndpointStatus.FAILED.toString()));
                }
            } else {
                logger.warnV("Endpoint '%s' is not present in SageMaker. Updating the deployment should create it.", endpoint.name);
            }
        }
    }
    /*
     * -------------------------------
     * Delete Deployment Resource utils.
     * -------------------------------
     */

    private void deleteEndpointResource(SageMakerClient sageMakerClient,
                                        String endpointName,
                                        @Nullable DKUtils.SmartLogTailBuilder logTailBuilder) throws CodedException {
        // A blank name means there is nothing to delete, so the method notes it and returns
        // without contacting SageMaker.
        if (StringUtils.isBlank(endpointName)) {
            String noDeleteMessage = "No endpoint resource to delete.";
            logger.info(noDeleteMessage);
            if (logTailBuilder != null) {
                logTailBuilder.appendLine(noDeleteMessage);
            }
            return;
        }
        try {
            // Progress lines go to logTailBuilder only when one is given; deleteResources_NT
            // passes null.
            if (logTailBuilder != null) {
                logTailBuilder.appendLine("Deleting SageMaker endpoint with name " + endpointName);
            }
            SageMakerUtils.deleteCheckEndpoint_NT(sageMakerClient, endpointName);
            if (logTailBuilder != null) {
                logTailBuilder.appendLine("Endpoint " + endpointName + " deleted.");
            }
        } catch (Exception e) {
            String message = String.format("Error deleting SageMaker Endpoint '%s' associated to the deployment '%s'.",
                    endpointName, deployment.id);
            if (logTailBuilder != null) {
                logTailBuilder.appendLine(message);
            }
            logger.error(message, e);
            throw new CodedException(
                    DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE,
                    message + " " + e.getMessage());
        }
    }

    /**
     * Same contract as deleteEndpointResource but without log-tail output: a blank name skips, and
     * any failure becomes a CodedException carrying the delete-resource code.
     */
    private void deleteEndpointConfigResource(SageMakerClient sageMakerClient,
                                        String endpointConfigName) throws CodedException {
        if (StringUtils.isBlank(endpointConfigName)) {
            logger.info("No endpoint config resource to delete.");
            return;
        }
        try {
            SageMakerUtils.deleteCheckEndpointConfig_NT(sageMakerClient, endpointConfigName);
        } catch (Exception e) {
            String message = String.format("Error deleting SageMaker Endpoint config '%s' associated to the deployment '%s'.",
                    endpointConfigName, deployment.id);
            logger.error(message, e);
            throw new CodedException(
                    DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE,
                    message + " " + e.getMessage());
        }
    }

    /**
     * Same contract for the model: a blank name skips, and any failure is wrapped with the
     * delete-resource code and the deployment id.
     */
    private void deleteModelResource(SageMakerClient sageMakerClient,String modelName) throws CodedException {
        if (StringUtils.isBlank(modelName)) {
            logger.info("No model resource to delete.");
            return;
        }
        try {
            SageMakerUtils.deleteCheckSageMakerModel_NT(sageMakerClient, modelName);
        } catch (Exception e) {
            String message = String.format("Error deleting SageMaker Model '%s' associated to the deployment '%s'.",
                    modelName, deployment.id);
            logger.error(message, e);
            throw new CodedException(
                    DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE,
                    message + " " + e.getMessage());
        }
    }

    /* -------------------------------
    Disable deployment helpers
    ------------------------------- */

    private void disableDeployment(SageMakerClient sageMakerClient,
                                   SageMakerDeploymentInfo deploymentInfo,
                                   DKUtils.SmartLogTailBuilder logTailBuilder) throws CodedException {
        // Disabling removes only the endpoint; the endpoint configuration and model stay in
        // SageMaker. This method saves no deployment info, so the stored endpoint name remains
        // available for a later re-enable.
        String disablingMessage = String.format("Deployment %s disabled, "
                + "removing SageMaker Endpoint resource.", deployment.id);
        logger.info(disablingMessage);
        logTailBuilder.appendLine(disablingMessage);
        deleteEndpointResource(sageMakerClient, deploymentInfo.sageMakerEndpointName, logTailBuilder);

        // The follow-up message is written only when a named endpoint existed, since
        // deleteEndpointResource already reported the blank case.
        if(StringUtils.isNotBlank(deploymentInfo.sageMakerEndpointName)) {
            String disabledMessage = String.format("SageMaker Endpoint resource %s deleted but keeping the reference for the moment the deployment is re-enabled.", deploymentInfo.sageMakerEndpointName);
            logger.info(disabledMessage);
            logTailBuilder.appendLine(disabledMessage);
        }
    }

    /* -------------------------------
    DeploymentInfo helpers
    ------------------------------- */

    private SageMakerDeploymentInfo getOrBuildDeploymentInfo(
            SageMakerAPIDeploymentInfra infra,
            SageMakerAPIDeployment deployment) throws IOException {
        // Returns the stored info for this infra and deployment when one is present. Otherwise it
        // builds a fresh info from the two ids and the infra's AWS region, without saving it, so
        // callers still get a region to log in with.
        SageMakerDeploymentInfo storedDeploymentInfo = (SageMakerDeploymentInfo) deploymentInfoCRUDService.get(infra.id, deployment.id, SageMakerDeploymentInfo.class);

        if (!Objects.isNull(storedDeploymentInfo)) return storedDeploymentInfo;

        logger.debugV("Stored deployment info for infra=%s and deployment=%s not found. Building it from infra and deployment config.", infra.id, deployment.id);
        return new SageMakerDeploymentInfo(infra.id, deployment.id, infra.awsRegion, "",
                                           "", "", "", null);
    }
    /*
     * ------------------------------------
     * Deployment management in SageMaker
     * ------------------------------------
     */

    @Nonnull
    @Override
    protected InfoMessage.InfoMessages doDeployment(@Nonnull DKUtils.SmartLogTailBuilder logTailBuilder) throws Exception {
        // Main sync sequence. A disabled deployment only loses its endpoint. An enabled one goes
        // through the package check, both summaries, the precondition check, the Docker context,
        // credentials and proxy setup, image build and push, then the model, endpoint
        // configuration, endpoint, readiness wait and saving of deployment info. The returned
        // messages carry the endpoint health observed after the wait.
        logger.warn("Prepare sync of deployment " + deployment.id);

        logger.info("Summary of the DSS resources used to update the deployment:");
        logger.infoV("SageMaker infra: %s", JSON.json(infra));
        logger.infoV("SageMaker deployment: %s", JSON.json(deployment));

        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

        // The Docker build context is prepared inside this temporary folder, which is managed by
        // AutoDelete for the duration of the try block.
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("api_deployer", deployment.id, true)) {

            // Region and previous resource names come from the last saved info. Those previous
            // names are what the rollback helpers compare against.
            SageMakerDeploymentInfo lastDeploymentInfo = getOrBuildDeploymentInfo(infra, deployment);
            // Connect to AWS
            try (SageMakerClient sageMakerClient = SageMakerUtils.checkAndLoginSageMaker_NT(authCtx, infra.authConnection, lastDeploymentInfo.awsRegion, connectTimeout, socketTimeout)) {

            // If the deployment is disabled, no need to build the Docker image.
            if (!deployment.enabled) {
                // Returns before the package check or any image build. Its single progress
                // increment matches numberOfDeploymentSteps for a disabled deployment.
                disableDeployment(sageMakerClient, lastDeploymentInfo, logTailBuilder);
                FutureProgress.incrementState(1.0);
                return ret;
            }

            // Check the compatibility of the package
            deployment.verifyPackageCompatibility(getPackageInfo_NT());

            // Summary with the infra and deployment configuration
            SageMakerDeploymentSummary storedSummary = SageMakerDeploymentSummary.SageMakerDeploymentSummaryBuilder.buildFromLocalConfig(
                    authCtx, deployment, infra, getVariablesContext(), lastDeploymentInfo);
            // Summary with the resources that currently exist in sageMaker
            SageMakerDeploymentSummary deployedSummary = SageMakerDeploymentSummary.SageMakerDeploymentSummaryBuilder.buildFromRemoteConfig_NT(
                    sageMakerClient, lastDeploymentInfo);
            // The existing endpoint must be in a state that allows an update
            checkPreconditions(deployedSummary);
            // Prepare Docker build
            File contextDir = apiDeployerImageBuilderService.prepareDockerImageContext(authCtx, infra, deployment, deployment.getTargetId(), tmpDir);

            // Looked up here for credentials and proxy settings. It may be null, which selects
            // environment-based credentials below.
            final SageMakerConnection authConnection =
                    (SageMakerConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);


            //Retrieving AWS credentials (if no specific permanent credentials are defined, we try using the instance's temporary credentials if possible)
            final AwsCredentials credentials;
            if (Objects.nonNull(authConnection)) {
                // We load potentially renewed credentials to "resolveCredentials"
                // because getParams will not call "resolveCredentials"
                // If we use temporary credentials from an instance profile,
                // the credentials will be auto-renewed without restarting the host
                credentials = new ShadedS3ConnectionAWSSessionCredentialsProviderV2(authCtx, authConnection)
                        .resolveCredentials();
            } else {
                // If not specific credentials have been configured, either Env variables or context files will be used
                credentials = AWSCredentialsHelper.getCredentialsFromEnvironment().toAWSCredentials();
            }

            // Propagate proxy settings to the build and push environments
            final ProxySettings proxySettings = ExternalInfrasUtils.getProxy(authConnection);
            // Both variables receive the same proxy string. With no proxy configured the map stays
            // empty.
            Map<String, String> proxyVariables = new HashMap<>();
            // Check if we have proxy to propagate
            if (proxySettings.hasProxy()){
                logger.infoV("Setting HTTP_PROXY and HTTPS_PROXY according to global proxy settings");
                String proxy = proxySettings.getAsString();
                proxyVariables.put("HTTP_PROXY", proxy);
                proxyVariables.put("HTTPS_PROXY", proxy);
            }

            // Kept as separate copies. AWS credentials and region are added only to the pre-push
            // and push environment, while the build environment gets the proxy variables plus, in
            // the DKUApp cloud mode, the registry token.
            Map<String, String> prePushVariables = new HashMap<>(proxyVariables);
            Map<String, String> buildVariables = new HashMap<>(proxyVariables);

            AWSCredentialsHelper.toEnv(credentials, prePushVariables, lastDeploymentInfo.awsRegion);

            // Docker build
            FutureProgress.incrementState(1);
            // The same image name and version tags are used for the build, the push and the
            // model's container URI in createModel.
            APIDeployerImageBuilderService.ImageNameTags imageNameTags = new APIDeployerImageBuilderService.ImageNameTags(infra, deployment, getVariablesContext());
            // The message mentions pushing only when DKUApp's cloud check holds, since in that
            // mode the build step also pushes.
            String buildMessage = "Building Docker image" + (DKUApp.isDaltetraCloud() ? " and pushing it to registry" : "");

            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState(buildMessage)) {
                if (DKUApp.isDaltetraCloud()) {
                    apiDeployerImageBuilderService.executePrePushScript(
                            authCtx, infra, imageNameTags, proxySettings, prePushVariables, logTailBuilder);
                    // On Daltetra Cloud the build step also pushes, so the registry token is added
                    // to the build environment.
                    buildVariables.putAll(apiDeployerImageBuilderService.getCraneAuthToken(infra.getRegistryHost(), proxyVariables));
                }

                apiDeployerImageBuilderService.buildDockerImage(
                        infra, imageNameTags, logTailBuilder, rebuildCodeEnv, contextDir, buildVariables);
            }

            // Push image to registry
            FutureProgress.incrementState(1);
            // Off Daltetra Cloud the image is pushed separately, which requires a registry host. On
            // Daltetra Cloud this step only advances progress.
            if (!DKUApp.isDaltetraCloud()) {
                try (FutureProgress.AutocloseableFutureProgressState ignored =
                             FutureProgress.pushAutoCloseableState("Pushing image to repository")) {
                    // Checked only on the separate push path. An undefined registry host fails the
                    // sync before anything is created in SageMaker.
                    if (StringUtils.isBlank(getInfra().getRegistryHost())) {
                        throw ErrorContext.ice("The 'Registry host' is not defined in the infrastructure settings.");
                    }
                    apiDeployerImageBuilderService.tagAndPushImage(
                            authCtx, infra,
                            logTailBuilder, imageNameTags, proxySettings, prePushVariables);
                }
            }

            // Create new SageMaker items for the deployment
            FutureProgress.incrementState(1);
            // Let's try to update the resources.
            neverEverDeployed.remove(this.getDeployment().id);
            // The deployment id is removed from neverEverDeployed just before this block. Only
            // SdkException triggers rollback in the catches below; other exceptions, and any
            // failure inside createModel, propagate without deleting anything. Deployment info is
            // saved only after the endpoint is ready, so after a failure the stored names still
            // describe the previous deployment.
            try {
                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating SageMaker model")) {
                    logTailBuilder.appendLine("Creating SageMaker model...");
                    SageMakerModel model = createModel(sageMakerClient,deployedSummary, imageNameTags);
                    logTailBuilder.appendLine(String.format("SageMaker model created with name %s", model.name));
                }
                FutureProgress.incrementState(1);
                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating SageMaker Endpoint Configuration")) {
                    logTailBuilder.appendLine("Creating/Updating SageMaker Endpoint Configuration...");
                    SageMakerEndpointConfig endpointConfig = createOrUpdateEndpointConfig(sageMakerClient, deployedSummary, storedSummary);
                    logTailBuilder.appendLine(String.format("SageMaker Endpoint Configuration created/updated with name %s", endpointConfig.name));
                } catch (SdkException e){
                    // A failed endpoint configuration step deletes the model just created. The
                    // comparison against the last saved model name keeps a model the previous
                    // deployment recorded.
                    rollbackSageMakerModelIfNecessary(sageMakerClient,
                            deployedSummary.model.name, lastDeploymentInfo.sageMakerModelName);
                    throw e;
                }
                FutureProgress.incrementState(1);
                SageMakerEndpoint endpointDetails;
                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating SageMaker Endpoint")) {
                    logTailBuilder.appendLine("Creating/Updating SageMaker Endpoint...");
                    endpointDetails = createOrUpdateEndpoint(sageMakerClient, deployedSummary, storedSummary);
                    logTailBuilder.appendLine(String.format("SageMaker Endpoint created/updated with name %s", endpointDetails.name));
                } catch (SdkException e){
                    // A failed endpoint step undoes both earlier steps, configuration first and
                    // then model, since the configuration was built with the model's name.
                    rollbackSageMakerEndpointConfigIfNecessary(sageMakerClient,
                            deployedSummary.endpointConfig.name, lastDeploymentInfo.sageMakerEndpointConfigName);
                    rollbackSageMakerModelIfNecessary(sageMakerClient,
                            deployedSummary.model.name, lastDeploymentInfo.sageMakerModelName);
                    throw e;
                }

                // Check the Endpoint status (which includes the full re-creation time of it)
                // while updating the resources status
                FutureProgress.incrementState(1);
                try (FutureProgress.AutocloseableFutureProgressState ignored =
                             FutureProgress.pushAutoCloseableState("Waiting for SageMaker Endpoint to be ready")) {
                    logTailBuilder.appendLine("Waiting for SageMaker Endpoint to be ready...");
                    // Blocks until SageMaker reports a final endpoint status. The endpoint is then
                    // reloaded so the saved info reflects its final state, and the status is
                    // turned into health messages merged into the result.
                    String finalEndpointStatus = SageMakerUtils.awaitEndpointCreationResult_NT(sageMakerClient, endpointDetails.name);
                    deployedSummary.refreshEndpoint_NT(sageMakerClient,deployedSummary.endpoint.name);
                    ret.mergeFrom(SageMakerUtils.getEndpointHealth(finalEndpointStatus, null).second);
                    logTailBuilder.appendLine(String.format("SageMaker endpoint creation/update finished: '%s'", endpointDetails.name));
                }
                // save deployment
                FutureProgress.incrementState(1);
                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Saving changes")) {
                    logTailBuilder.appendLine("Updating deployment changes...");
                    // Saving the refreshed deployed summary makes its model, configuration and
                    // endpoint names the baseline for the next sync's rollback checks, and for
                    // status, test queries, diagnosis and deletion.
                    deploymentInfoCRUDService.save(deployedSummary.asDeploymentInfo());
                    logTailBuilder.appendLine(String.format("Changes saved for deployment with id %s.", deployment.id));
                }
                FutureProgress.incrementState(1);
                logger.debugV("SageMaker deployment successfully created/updated with the following summary:%n%s", JSON.pretty(deployedSummary));
            } finally {
                // Closes the client whether the SageMaker steps succeed or throw.
                if (sageMakerClient != null) {
                    logger.debug("Closing SageMaker client.");
                    sageMakerClient.close();
                }
            }
            }
        }
        return ret;
    }

    @Override
    public DeploymentStatusReport getFullCheckReport_NT() throws IOException, DKUSecurityException {

        // Builds both summaries from the same stored deployment info: what SageMaker holds now,
        // and what local settings expect. They are compared together with the deployment's enabled
        // flag.
        SageMakerDeploymentInfo lastDeploymentInfo = getOrBuildDeploymentInfo(infra, deployment);

        SageMakerClient sageMakerClient = null;
        try {
            sageMakerClient = SageMakerUtils.loginSageMaker_NT(authCtx, infra.authConnection, lastDeploymentInfo.awsRegion, connectTimeout, socketTimeout);
        } catch (SdkException e) {
            // Login errors are logged and rethrown unchanged. No client exists yet, so there is
            // nothing to close.
            logger.error("Error while trying to login into AWS.", e);
            throw e;
        }
        try {
            SageMakerDeploymentSummary deployedSummary = SageMakerDeploymentSummary.SageMakerDeploymentSummaryBuilder.buildFromRemoteConfig_NT(
                    sageMakerClient, lastDeploymentInfo);
            SageMakerDeploymentSummary storedSummary = SageMakerDeploymentSummary.SageMakerDeploymentSummaryBuilder.buildFromLocalConfig(
                    authCtx, deployment, infra, getVariablesContext(), lastDeploymentInfo);
            return getDeploymentStatusReporter().computeFullCheck(storedSummary, deployedSummary, deployment.enabled);
        } finally {
            if (sageMakerClient != null) {
                logger.debug("Closing SageMaker client.");
                sageMakerClient.close();
            }
        }
    }

    /*
     * ------------------------------------
     * AbstractDeploymentManager implementation
     * ------------------------------------
     */

    @Override
    public SageMakerDeploymentHeavyStatus getStatus_NT(boolean withPackageExtraInfo, @Nullable String overridingConnectionName)
            throws DKUSecurityException, IOException {
        // Packages are listed before AWS is contacted, so they are present even in the error
        // statuses returned below.
        SageMakerDeploymentHeavyStatus status = new SageMakerDeploymentHeavyStatus(this.deployment.id, this.deployment.infraId);
        status.packages = publishedAPIServicesService.listPublishedPackages_Check_Unsafe_NT(deployment.publishedServiceId, authCtx);

        SageMakerEndpoint deployedEndpoint;

        SageMakerDeploymentInfo lastDeploymentInfo = getOrBuildDeploymentInfo(infra, deployment);

        // An overriding connection, when given, replaces the infra's auth connection
        String usedConnection = overridingConnectionName != null ? overridingConnectionName : infra.authConnection;
        SageMakerClient sageMakerClient = null;
        try {
            sageMakerClient = SageMakerUtils.loginSageMaker_NT(authCtx, usedConnection, lastDeploymentInfo.awsRegion, connectTimeout, socketTimeout);
        } catch (SdkException e) {
            // Login and retrieval failures are not thrown. Each sets an error message with ERROR
            // health on the status, which is then returned as is.
            logger.error("Error while trying to login into AWS.", e);
            status.setMessageAndHealthWithSeverity(
                    InfoMessage.error(DeployerCodes.ERR_API_DEPLOYER_SAGEMAKER_LOGIN_FAILED, "Cannot login into AWS."),
                    DeploymentHealth.ERROR);
            return status;
        }
        try {
            // Only the endpoint is fetched, not the full summary, and the client is closed in the
            // finally block before endpoints are summarized.
            deployedEndpoint = SageMakerEndpoint.SageMakerEndpointBuilder.buildFromRemoteConfig_NT(
                    sageMakerClient,lastDeploymentInfo.sageMakerEndpointName);
        } catch (SdkException e) {
            String message = "Unable to retrieve deployment status. Error is: " + e.getLocalizedMessage();
            logger.error(message, e);
            status.setMessageAndHealthWithSeverity(
                    InfoMessage.error(DeployerCodes.ERR_API_DEPLOYER_SAGEMAKER_DEPLOYMENT_RETRIEVAL, message),
                    DeploymentHealth.ERROR);
            return status;
        } finally {
            if (sageMakerClient != null) {
                logger.debug("Closing SageMaker client.");
                sageMakerClient.close();
            }
        }
        // Endpoint summaries are computed from the deployment and the package-info flag. Health is
        // then set from the fetched endpoint and the enabled flag.
        status.endpoints = status.summarizeEndpoints_NT(deployment, withPackageExtraInfo);

        status.checkEndpointHealth(deployedEndpoint, deployment.enabled);

        return status;
    }

    @Override
    public void deleteResources_NT() throws CodedException, IOException {
        // Reads stored info directly instead of calling getOrBuildDeploymentInfo. Without a saved
        // record no SageMaker resource is known, so nothing is deleted and no login happens.
        SageMakerDeploymentInfo lastDeploymentInfo = (SageMakerDeploymentInfo) deploymentInfoCRUDService.get(
                infra.id, deployment.id, SageMakerDeploymentInfo.class);

        if (Objects.isNull(lastDeploymentInfo)) {
            // this means that the deployment never created resources, so nothing to delete !
        } else {
            SageMakerClient sageMakerClient = null;
            try {
                sageMakerClient = SageMakerUtils.loginSageMaker_NT(authCtx, infra.authConnection, lastDeploymentInfo.awsRegion, connectTimeout, socketTimeout);
            } catch (SdkException | DKUSecurityException | IOException e) {
                String message = "Error while trying to login into AWS.";
                logger.error(message, e);
                // Any login failure, SDK, security or I/O, is rethrown as a CodedException with
                // the login-failed code and the cause attached.
                throw new CodedException(
                        DeployerCodes.ERR_API_DEPLOYER_SAGEMAKER_LOGIN_FAILED, message, e);
            }
            try {
                // Deletion follows the references built during sync: the endpoint names a
                // configuration, which names the model. Any failure throws and stops the sequence
                // before the stored info is deleted, so a retry still knows the remaining names.
                deleteEndpointResource(sageMakerClient, lastDeploymentInfo.sageMakerEndpointName,null);
                deleteEndpointConfigResource(sageMakerClient, lastDeploymentInfo.sageMakerEndpointConfigName);
                deleteModelResource(sageMakerClient, lastDeploymentInfo.sageMakerModelName);
                deploymentInfoCRUDService.delete(deployment.infraId, deployment.id);
            } finally {
                if (sageMakerClient != null) {
                    logger.debug("Closing SageMaker client.");
                    sageMakerClient.close();
                }
            }
        }
    }

    @Override
    protected String diagnosisInternal(File tmpDir, String fileFriendlyLocalNow, FutureThreadBase<?> future) throws Exception {
        // Writes a diagnostic bundle into tmpDir and returns the folder's name. The deployment,
        // its info, a status report and version details are always written. The infra file, both
        // resource summaries and the deployment logs are added only for users with admin
        // permission on the infra. Abort checks between stages throw InterruptedException, and the
        // client is closed in the final finally block.
        logger.infoV("Generating diagnostic of  %s...", deployment.id);

        SageMakerDeploymentInfo deploymentInfo = getOrBuildDeploymentInfo(infra, deployment);

        // Connect to AWS
        SageMakerClient sageMakerClient;
        try {
            sageMakerClient = SageMakerUtils.loginSageMaker_NT(authCtx, infra.authConnection, deploymentInfo.awsRegion, connectTimeout, socketTimeout);
        } catch (SdkException e) {
            // Login errors are logged and rethrown before any file is written.
            logger.error("Error while trying to login into AWS.", e);
            throw e;
        }
        try {

        JSON.prettyToFile(deployment, new File(tmpDir, "deployment.json"));
        JSON.prettyToFile(deploymentInfo, new File(tmpDir, "deployment-info.json"));

        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.infoV("Diagnosis requested by a user with admin permissions on infra. Including %s configuration file.",
                    "infra.json");
            JSON.prettyToFile(infra, new File(tmpDir, "infra.json"));
        } else {
            logger.infoV("Diagnosis requested by a user without admin permissions on infra. Not including configuration file %s.",
                    "infra.json");
        }

        // Abort is checked after each of the first two stages. Each completed stage advances
        // progress by one, three times in all.
        if (future.isAborted()) throw new InterruptedException("Diagnosis aborted");
        FutureProgress.incrementState(1);

        logger.info("Fetch summaries of SageMaker resources");
        SageMakerDeploymentSummary localSummary = SageMakerDeploymentSummary.SageMakerDeploymentSummaryBuilder.buildFromLocalConfig(
                authCtx, deployment, infra, getVariablesContext(), deploymentInfo);
        // The remote summary uses the same deployment info as the local one, so the two compare
        // the same named resources.
        SageMakerDeploymentSummary remoteSummary = SageMakerDeploymentSummary.SageMakerDeploymentSummaryBuilder.buildFromRemoteConfig_NT(
                sageMakerClient, deploymentInfo);

        // Resource summaries are only included for users with admin permissions on the infra
        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.info("Diagnosis requested by a user with admin permissions on infra. "
                    + "Including local and remote summary files.");
            JSON.prettyToFile(localSummary, new File(tmpDir, "local-summary.json"));
            JSON.prettyToFile(remoteSummary, new File(tmpDir, "remote-summary.json"));
        } else {
            logger.info("Diagnosis requested by a user without admin permissions on infra. "
                    + "Not including local and remote summary files.");
        }

        //Create status report
        DeploymentStatusReport statusReport = getDeploymentStatusReporter().computeFullCheck(localSummary, remoteSummary, deployment.enabled);
        // The status report is written for every user, even when the summaries it was computed
        // from are withheld.
        JSON.prettyToFile(statusReport, new File(tmpDir, "status-report.json"));

        if (future.isAborted()) throw new InterruptedException("Diagnosis aborted");
        FutureProgress.incrementState(1);

        logger.info("Fetch versions");

        JsonObject versions = new JsonObject();
        versions.addProperty("dss-version",DKUApp.getDSSVersion().product_version);

        // Runs the aws CLI with the server process environment. A non-zero exit code records
        // stderr under "error"; otherwise stdout is recorded under "version".
        DKUtils.ExecutionResults cmdResult = DKUtils.execAndGetOutputAndErrors(new String[]{"aws","--version"},System.getenv());
        final JsonObject awsVersion;
        if (cmdResult.rv != 0) {
            awsVersion = new JsonObject();
            awsVersion.addProperty("error",cmdResult.err);
            logger.warn("Failed to get aws CLI version: " + JSON.json(cmdResult));
        } else {
            awsVersion = new JsonObject();
            awsVersion.addProperty("version",cmdResult.out);
        }

        versions.add("aws-cli-versions",awsVersion);

        JSON.prettyToFile(versions, new File(tmpDir, "versions.json"));
        FutureProgress.incrementState(1);

        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.info("User has infra admin permissions ; adding deployment logs");

            // The logs subfolder is resolved under tmpDir and created before each listed log file
            // is copied into it.
            File logsDir = DKUFileUtils.getWithin(tmpDir,"deployment-logs");
            DKUFileUtils.mkdirs(logsDir);

            for (Path path : apiServiceDeploymentsService.listLogFiles(deployment)) {
                FileUtils.copyFileToDirectory(path.toFile(), logsDir);
            }
        } else {
            logger.info("User does not have infra admin permissions ; not adding deployment logs");
        }

        // Only the folder name is returned, not its full path.
        return tmpDir.getName();
        } finally {
            logger.debug("Closing SageMaker client.");
            sageMakerClient.close();
        }
    }

    /**
     * Static, so it exists before any instance is built even though it is declared last; getLogger
     * returns it.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.sagemaker.manager");
}
