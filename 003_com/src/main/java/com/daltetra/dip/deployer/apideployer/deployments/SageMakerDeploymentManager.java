/*
 * Deploys an API service onto AWS SageMaker: it builds a Docker image, creates a model, creates or
 * updates an endpoint config and an endpoint, waits for the endpoint, and saves the resulting
 * resource names as deployment info. Each sync compares a summary built from local settings and
 * the stored info with a summary read back from SageMaker, and the names saved by the previous
 * sync decide what is updated, recreated or rolled back. The same stored info drives queries,
 * status checks, full checks, diagnosis bundles and deletion. The sync helpers must run in the
 * order model, endpoint config, endpoint, because each one reads names that the step before
 * refreshed into the remote summary.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AWSCredentialsHelper;
import com.daltetra.dip.connections.SageMakerConnection;
import com.daltetra.dip.connections.aws.ShadedS3ConnectionAWSSessionCredentialsProviderV2;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerDeploymentStatusReporter;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerDeploymentSummary;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerEndpoint;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerEndpointConfig;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerModel;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.comparator.SageMakerEndpointComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.comparator.SageMakerEndpointConfigComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.SageMakerDeploymentInfo;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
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
import com.daltetra.lambda.client.BaseLambdaAPIClient;
import com.daltetra.lambda.client.SageMakerLambdaAPIClient;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Manager for one SageMaker deployment on one infra, built per operation with the caller's auth
 * context and the HTTP timeouts later passed to every SageMaker login.
 */
public class SageMakerDeploymentManager extends AbstractFullyManagedAPIServiceDeploymentManager {

    /**
     * Working copy of the deployment with the override settings already applied to it; every
     * method reads settings from this field, not from the constructor argument.
     */
    private final SageMakerAPIDeployment deployment;
    private final SageMakerAPIDeploymentInfra infra;

    /**
     * Source of generated resource names for new models, new endpoint configs and endpoints that
     * have neither a recorded nor a custom name.
     */
    private final SageMakerDeploymentConfigManager deploymentConfigManager;

    public SageMakerDeploymentManager(AuthCtx authCtx, SageMakerAPIDeployment deployment, SageMakerAPIDeploymentInfra infra, int connectTimeout, int socketTimeout) {
        super(authCtx, connectTimeout, socketTimeout);
        // Overrides are applied to the object returned by JSON.deepCopy, so applyToDeployment
        // works on the manager's own instance rather than on the argument.
        this.deployment = JSON.deepCopy(deployment);
        this.deployment.overrideSettings.applyToDeployment(this.deployment, infra);
        this.infra = infra;

        // Autowiring runs before the config manager is built, so injected members are in place by
        // the time getVariablesContext is called on the next statement.
        SpringUtils.getInstance().autowire(this);

        this.deploymentConfigManager = new SageMakerDeploymentConfigManager(
                this.deployment, this.infra, getVariablesContext());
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
    protected SageMakerDeploymentHeavyStatus createNewHeavyStatus(String deploymentId, String infraId) {
        return new SageMakerDeploymentHeavyStatus(deploymentId, infraId);
    }

    @Override
    protected int numberOfDeploymentSteps() {
        // 1 while issuing the model creation request, 1 while issuing the endpoint config creation request,
        // 1 while issuing the endpoint creation/update request, 1 while waiting, 1 to update deployment summary, 2 otherwise
        return deployment.enabled ? 7: 1;
    }

    /**
     * Default pause in seconds before the heavy status is fetched after a sync; the configuration
     * key below can replace it.
     */
    private static final int DEFAULT_WAIT_TIME_BEFORE_HEAVY_STATUS_AFTER_SYNC_IN_SECONDS = 5;
    private static final String WAIT_TIME_BEFORE_HEAVY_STATUS_AFTER_SYNC_IN_SECONDS_CONFIG_KEY = "dku.deployer.deployment.sagemaker.manager.waitTimeBeforeHeavyStatusAfterSyncInSeconds";

    @Override
    protected @NonNull FuturePayload getDeploymentPayload() {
        return FuturePayload.newSimple("sync_sagemaker_api_deployment", "Sync SageMaker deployment: " + deployment.id);
    }

    @Override
    protected @NonNull String getInfraPrettyName() {
        return "SageMaker";
    }

    @Override
    protected void postDeploymentActions(AbstractAPIServiceDockerDeploymentManager.@NonNull DockerBasedDeploymentReport report) throws InterruptedException {
        // The parent's post-deployment work runs first; the extra pause is added only after it
        // returns.
        super.postDeploymentActions(report);

        // A null syncReport means the deployment stopped before reaching the sync phase, so there
        // is nothing on SageMaker worth waiting for.
        if (report.syncReport == null) {
            logger.debug("Deployment failed before sync phase, not waiting before ending the deployment.");
        } else {
            try (FutureProgress.AutocloseableFutureProgressState fps2 = FutureProgress.pushAutoCloseableState("Fetching status")) {
                // Wait a bit (by default), before fetching heavy status
                Params p = DKUApp.getParams();
                // Read as seconds and converted to milliseconds for sleep; with the default of 5
                // the thread sleeps 5 * 1000 = 5000 ms, and an interrupt during the sleep surfaces
                // as the declared InterruptedException.
                long waitTimeBeforeHeavyStatusInSec = p.getLongParam(WAIT_TIME_BEFORE_HEAVY_STATUS_AFTER_SYNC_IN_SECONDS_CONFIG_KEY, DEFAULT_WAIT_TIME_BEFORE_HEAVY_STATUS_AFTER_SYNC_IN_SECONDS);
                Thread.sleep(waitTimeBeforeHeavyStatusInSec * 1000);
            }
        }
    }

    @Override
    protected SageMakerDeploymentConfigManager getConfigManager() {
        return deploymentConfigManager;
    }

    @Override
    protected SageMakerDeploymentStatusReporter getDeploymentStatusReporter() {
        // A fresh reporter is built on every call from the deployment and infra ids; no reporter
        // state is kept between calls.
        return new SageMakerDeploymentStatusReporter(deployment.id, deployment.infraId);
    }


    /**
     * Resolves the AWS region and endpoint name from the stored deployment info, or from the
     * fallback built from the infra when none is stored, and forwards the queries to the SageMaker
     * client with this manager's auth context.
     */
    @Override
    public BaseLambdaAPIClient.ApiEndpointResponses runQueries_NT(String deployedServiceId, APIServiceDeploymentHeavyStatus.EndpointSummary endpoint, AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus lightStatus, APIServiceDeploymentHeavyStatus heavyStatus, List<ApiEndpointQuery> allQueries, boolean forTest) throws IOException, DKUSecurityException {
        SageMakerDeploymentInfo sageMakerDeploymentInfo = getOrBuildDeploymentInfo(infra, deployment);

        return SageMakerLambdaAPIClient.runQueries_NT(this.authCtx, infra, sageMakerDeploymentInfo.awsRegion, sageMakerDeploymentInfo.sageMakerEndpointName, endpoint, allQueries, forTest);
    }

    /**
     * Creates a new SageMaker model under a freshly generated name on every sync, pointing at the
     * image alias in the infra's registry, then refreshes the remote summary so later steps see
     * the new model.
     */
    private SageMakerModel createModel(SageMakerClient sageMakerClient,
                                       SageMakerDeploymentSummary deployedSummary,
                                       APIDeployerImageBuilderService.ImageNameTags imageNameTags) {

        logger.debugV("Recreating a new model.");

        // A new name on each call means an existing model is never modified in place; the previous
        // one stays until a rollback or deleteResources_NT removes it.
        String modelName = this.deploymentConfigManager.generateResourceName();

        // Local config
        String containerImageUri = infra.getImageAliasInRegistryHost(imageNameTags.imageName, imageNameTags.imageVersion);

        SageMakerModel newSageMakerModel = SageMakerModel.SageMakerModelBuilder.buildFromLocalConfig(
                deployment,
                infra,
                getVariablesContext(),
                modelName,
                containerImageUri
        );

        // The model has a new name at each update
        CreateModelRequest createModelRequest = newSageMakerModel.createCreateModelRequest();
        SageMakerUtils.createModel_NT(sageMakerClient, createModelRequest);

        // Need to refresh now that the model definition has been created
        deployedSummary.refreshModel_NT(sageMakerClient, modelName);

        // Here, everything is synced.
        return deployedSummary.model;
    }

    /**
     * Decides between three cases: keep the existing endpoint config and only resync its tags,
     * recreate a deleted config under its old name before creating a new one, or create a new
     * config under a generated name. It ends by refreshing the remote summary to whichever name
     * was finally used.
     */
    private SageMakerEndpointConfig createOrUpdateEndpointConfig(SageMakerClient sageMakerClient,
                                                                 SageMakerDeploymentSummary deployedSummary,
                                                                 SageMakerDeploymentSummary storedSummary) throws IOException, DKUSecurityException {
        // Starts from the config name recorded locally; it stays the result only in the tag-only
        // case, because case 3 replaces it with a generated name.
        String endpointConfigName = storedSummary.endpointConfig.name;

        SageMakerEndpointConfig deployedEndpointConfig = deployedSummary.endpointConfig;
        SageMakerEndpoint deployedEndpoint = deployedSummary.endpoint;
        SageMakerEndpointConfig storedEndpointConfig = storedSummary.endpointConfig;
        SageMakerEndpoint storedEndpoint = storedSummary.endpoint;

        // Check whether the endpoint config is out of sync or not and act according to the content of the state
        SageMakerEndpointConfigComparator endpointConfigComparator = new SageMakerEndpointConfigComparator(storedEndpointConfig);
        // The comparison is made against deployedSummary.model, which createModel has just
        // refreshed to the newly created model.
        boolean isEndpointConfigOutOfSync = endpointConfigComparator.isOutOfSync(deployedEndpointConfig, deployedSummary.model);

        // Check whether the endpoint is out of sync or not
        SageMakerEndpointComparator endpointComparator = new SageMakerEndpointComparator(storedEndpoint);
        boolean isEndpointOutOfSync = endpointComparator.isOutOfSync(deployedEndpoint, deployedEndpointConfig);

        // The update path requires that the config is expected, is actually described by
        // SageMaker, and that neither the config nor the endpoint differs from the stored
        // settings; any mismatch leads to a new config.
        boolean isUpdate = deployedEndpointConfig.resourceShouldExist
                && deployedEndpointConfig.resourceDescription.isPresent()
                && !isEndpointConfigOutOfSync
                && !isEndpointOutOfSync;

        // Case where the endpoint had been properly created, so the configuration should exist, but it has been deleted
        boolean shallCreateMissing = !deployedEndpointConfig.resourceDescription.isPresent()
                && deployedEndpointConfig.resourceShouldExist
                && deployedEndpoint.resourceDescription.isPresent()
                && deployedEndpoint.resourceDescription.get().endpointConfigName().equals(endpointConfigName);

        // Update or create the Endpoint Configuration

        //  Case 1: settings have not changed. The endpoint config exists in SageMaker but can be missing the tags.
        if (isUpdate) {
            // SDK errors here are logged with the config name and rethrown unchanged, so the
            // caller's rollback in doDeployment still sees an SdkException.
            try {
                DescribeEndpointConfigResponse describeEndpointConfig = deployedEndpointConfig.resourceDescription.get();
                logger.debugV("Settings have not changed for endpoint configuration %s.", endpointConfigName);

                // So check for tags
                if (endpointConfigComparator.areTagsOutOfSync(deployedEndpointConfig.tags)) {
                    logger.debugV("Tags for endpoint configuration %s are out of sync. Updating tags...", endpointConfigName);
                    // Only the tags are rewritten, with the tags from the stored config applied to
                    // the existing config ARN; the config's settings are left as they are.
                    SageMakerUtils.updateTags_NT(sageMakerClient, describeEndpointConfig.endpointConfigArn(), storedEndpointConfig.getSageMakerTags());
                    logger.debugV("SageMaker endpoint configuration %s successfully updated.", endpointConfigName);

                } else {
                    logger.debugV("Nothing to update in endpoint configuration %s.", endpointConfigName);
                }
            } catch (SdkException e) {
                logger.errorV("Error while updating tags for SageMaker Endpoint config %s.", endpointConfigName);
                throw e;
            }
        } else {

            // Case 2 : endpoint config definitely does not exist, but we need it and we need to keep the name. Need to create it with the same name as before.
            if (shallCreateMissing) {
                // The recreated config uses the current local settings and the newly created
                // model, under the name the endpoint still refers to.
                logger.debugV("Endpoint config %s used in the endpoint is supposed to exist but is missing. Creating it again to ensure the correct update of the endpoint.", endpointConfigName);
                SageMakerEndpointConfig missingEndpointConfig = SageMakerEndpointConfig.SageMakerEndpointConfigBuilder.buildFromLocalConfig(
                        authCtx,
                        deployment,
                        infra,
                        getVariablesContext(),
                        endpointConfigName,
                        deployedSummary.model.name);

                CreateEndpointConfigRequest createEndpointConfigRequestMissing = missingEndpointConfig.createCreateEndpointConfigRequest();
                SageMakerUtils.createEndpointConfig_NT(sageMakerClient, createEndpointConfigRequestMissing);
            }

            // Case 3 : create a new endpoint config, using the name generator.
            endpointConfigName = this.deploymentConfigManager.generateResourceName();
            SageMakerEndpointConfig newEndpointConfig = SageMakerEndpointConfig.SageMakerEndpointConfigBuilder.buildFromLocalConfig(
                    authCtx,
                    deployment,
                    infra,
                    getVariablesContext(),
                    endpointConfigName,
                    deployedSummary.model.name
            );
            CreateEndpointConfigRequest createEndpointConfigRequestNew = newEndpointConfig.createCreateEndpointConfigRequest();
            SageMakerUtils.createEndpointConfig_NT(sageMakerClient, createEndpointConfigRequestNew);
        }

        // Refreshing by the final name makes deployedSummary.endpointConfig the config that
        // createOrUpdateEndpoint will attach to the endpoint.
        deployedSummary.refreshEndpointConfig_NT(sageMakerClient, endpointConfigName);
        return deployedSummary.endpointConfig;
    }

    /**
     * Deletes a model created during the current sync after a later step fails. Deletion happens
     * only when the name is non-blank and differs from the model name recorded by the previous
     * sync, so the model still in use is kept; for example, new model m2 with previous m1 deletes
     * m2, while m1 and m1 deletes nothing.
     */
    private void rollbackSageMakerModelIfNecessary(
            SageMakerClient sageMakerClient,
            final String sageMakerModelName,
            final String previousSageMakerModelName) {
        try {
            // sageMakerModelName and previousSageMakerModelName can be blank if no models have yet been created
            if (StringUtils.isNotBlank(sageMakerModelName) && !sageMakerModelName.equals(previousSageMakerModelName)) {
                logger.debugV("Rolling back previously created model %s", sageMakerModelName);
                SageMakerUtils.deleteCheckSageMakerModel_NT(sageMakerClient, sageMakerModelName);
                logger.debug("SageMaker model rollback successful.");
            }
        } catch (SdkException rollbackException) {
            // Rollback failures are logged and swallowed so that the original error, which the
            // caller rethrows after this returns, is the one reported.
            logger.errorV(rollbackException, "Error rolling back previously created model %s", sageMakerModelName);
        }
    }

    /**
     * Updates the live endpoint when SageMaker describes it, otherwise creates one, and returns
     * the endpoint refreshed from SageMaker. Names come from deployedSummary, so createModel and
     * createOrUpdateEndpointConfig must have refreshed it first.
     */
    private SageMakerEndpoint createOrUpdateEndpoint(SageMakerClient sageMakerClient,
                                                     SageMakerDeploymentSummary deployedSummary,
                                                     SageMakerDeploymentSummary storedSummary) {
        String modelName = deployedSummary.model.name;
        String endpointConfigName = deployedSummary.endpointConfig.name;
        String endpointName = deployedSummary.endpoint.name;
        SageMakerEndpoint deployedEndpoint = deployedSummary.endpoint;
        SageMakerEndpoint storedEndpoint = storedSummary.endpoint;
        SageMakerEndpointComparator endpointComparator = new SageMakerEndpointComparator(storedEndpoint);

        // An endpoint that is expected but not described by SageMaker falls to the create branch
        // and is recreated.
        boolean isUpdate = deployedEndpoint.resourceShouldExist &&
                deployedEndpoint.resourceDescription.isPresent();

        if (isUpdate) {
            try {
                DescribeEndpointResponse deployedEndpointDescription = deployedEndpoint.resourceDescription.get();
                // The endpoint is pointed at the new config only when it differs from the stored
                // settings; otherwise only its tags are rewritten below.
                if(endpointComparator.isOutOfSync(deployedEndpoint, deployedSummary.endpointConfig)) {
                    SageMakerEndpoint endpointToUpdate = SageMakerEndpoint.SageMakerEndpointBuilder.buildFromLocalConfig(
                            deployment,
                            infra,
                            getVariablesContext(),
                            endpointName,
                            endpointConfigName,
                            modelName
                    );
                    UpdateEndpointRequest updateEndpointRequest = endpointToUpdate.createUpdateEndpointRequest();
                    SageMakerUtils.updateEndpoint_NT(sageMakerClient, updateEndpointRequest);
                }
                // Always update the tags of the endpoint
                SageMakerUtils.updateTags_NT(sageMakerClient, deployedEndpointDescription.endpointArn(), storedEndpoint.getSageMakerTags());
            } catch (SdkException e) {
                logger.errorV("Error while updating SageMaker endpoint %s.", endpointName);
                throw e;
            }
        } else {
            // we create the endpoint again at its backed up name in case the client deleted it externally
            if (deployedEndpoint.resourceShouldExist) {
                endpointName = deployedEndpoint.name;
            } else {
                // otherwise we create a new endpoint at the target name if it exists
                if (StringUtils.isNotBlank(deployment.getCustomEndpointName(infra))) {
                    endpointName = deployment.getCustomEndpointName(infra);
                } else {
                    endpointName = deploymentConfigManager.generateResourceName();
                }
            }
            SageMakerEndpoint newEndpoint = SageMakerEndpoint.SageMakerEndpointBuilder.buildFromLocalConfig(
                    deployment,
                    infra,
                    getVariablesContext(),
                    endpointName,
                    endpointConfigName,
                    modelName);
            CreateEndpointRequest createEndpointRequest = newEndpoint.createCreateEndpointRequest();
            SageMakerUtils.createEndpoint_NT(sageMakerClient, createEndpointRequest);
        }

        // Refreshing by the name actually used lets the wait step and asDeploymentInfo in
        // doDeployment see the endpoint just created or updated.
        deployedSummary.refreshEndpoint_NT(sageMakerClient, endpointName);
        return deployedSummary.endpoint;
    }

    /**
     * Deletes the endpoint config created during the current sync when the endpoint step fails,
     * using the same rule as the model rollback: non-blank and different from the previously
     * recorded config name.
     */
    private void rollbackSageMakerEndpointConfigIfNecessary(SageMakerClient sageMakerClient, String endpointConfigName, String previousEndpointConfigName) {
        try {
            // endpointConfigName and previousEndpointConfigName can be blank if no configs have yet been created
            if (StringUtils.isNotBlank(endpointConfigName) && !endpointConfigName.equals(previousEndpointConfigName)) {
                logger.debugV("Rolling back previously created Endpoint Config %s", endpointConfigName);
                SageMakerUtils.deleteCheckEndpointConfig_NT(sageMakerClient, endpointConfigName);
                logger.debug("Endpoint Config rollback successful.");
            }
        } catch (SdkException rollbackException) {
            // As with the model rollback, the error is only logged so that the caller can rethrow
            // the original failure.
            logger.errorV(rollbackException, "Error rolling back previously created Endpoint Config %s", endpointConfigName);
        }
    }

    /**
     * Blocks a sync unless the existing endpoint can take an update. An endpoint that is not
     * expected or not described passes, since the sync will create it; a described endpoint must
     * be IN_SERVICE. doDeployment calls this before the image build, so a blocked sync builds and
     * creates nothing.
     */
    private void checkPreconditions(SageMakerDeploymentSummary deployedSummary) throws CodedException {
        SageMakerEndpoint endpoint = deployedSummary.endpoint;
        if (!endpoint.resourceShouldExist) {
            return;
        }
        if (!endpoint.resourceDescription.isPresent()) {
            logger.warnV("Endpoint '%s' is not present in SageMaker. Updating the deployment should create it.", endpoint.name);
            return;
        }

        logger.debugV("Endpoint %s exists in SageMaker.", endpoint.name);

        EndpointStatus endpointStatus = endpoint.resourceDescription.get().endpointStatus();
        // FAILED gets its own error code because waiting will not help; the user has to act on the
        // endpoint.
        if (EndpointStatus.FAILED.equals(endpointStatus)) {
            throw new CodedException(
                    DeployerCodes.ERR_API_DEPLOYER_SAGEMAKER_ENDPOINT_FATAL_ERROR,
                    String.format("The SageMaker endpoint is in the state '%s' and cannot be recovered.", endpointStatus)
            );
        }
        // Other not terminal states (every state but IN_SERVICE and FAILED are not terminal)
        if (!EndpointStatus.IN_SERVICE.equals(endpointStatus)) {
            throw new CodedException(
                    DeployerCodes.ERR_API_DEPLOYER_SAGEMAKER_INCOMPATIBLE_STATE_FOR_ACTION_ENDPOINT,
                    String.format(
                            "The SageMaker endpoint is not ready to be updated since it is in the state '%s'. Wait until the deployment is '%s' or '%s'",
                            endpointStatus,
                            EndpointStatus.IN_SERVICE.toString(),
                            EndpointStatus.FAILED.toString()
                    )
            );
        }
    }

    /**
     * Deletes one endpoint by name and mirrors progress into the log tail when a builder is given;
     * deleteResources_NT passes null and disableDeployment passes its builder. A blank name is a
     * no-op, and any failure is rethrown as a CodedException carrying the delete-resource code and
     * the underlying message.
     */
    private void deleteEndpointResource(SageMakerClient sageMakerClient, String endpointName, DKUtils.@Nullable SmartLogTailBuilder logTailBuilder) throws CodedException {
        if (StringUtils.isBlank(endpointName)) {
            String noDeleteMessage = "No endpoint resource to delete.";
            logger.info(noDeleteMessage);
            if (logTailBuilder != null) {
                logTailBuilder.appendLine(noDeleteMessage);
            }
            return;
        }

        try {
            if (logTailBuilder != null) {
                logTailBuilder.appendLine("Deleting SageMaker endpoint with name " + endpointName);
            }

            SageMakerUtils.deleteCheckEndpoint_NT(sageMakerClient, endpointName);
            if (logTailBuilder != null) {
                logTailBuilder.appendLine("Endpoint " + endpointName + " deleted.");
            }
        } catch (Exception e) {
            String message = String.format("Error deleting SageMaker Endpoint '%s' associated to the deployment '%s'.", endpointName, deployment.id);

            if (logTailBuilder != null) {
                logTailBuilder.appendLine(message);
            }

            logger.error(message, e);
            throw new CodedException(
                    DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE,
                    message + " " + e.getMessage()
            );
        }
    }

    /**
     * Same contract as the endpoint delete without log tail output: a blank name returns quietly
     * and any failure becomes a CodedException naming the config and the deployment.
     */
    private void deleteEndpointConfigResource(SageMakerClient sageMakerClient, String endpointConfigName) throws CodedException {
        if (StringUtils.isBlank(endpointConfigName)) {
            logger.info("No endpoint config resource to delete.");
            return;
        }

        try {
            SageMakerUtils.deleteCheckEndpointConfig_NT(sageMakerClient, endpointConfigName);
        } catch (Exception e) {
            String message = String.format("Error deleting SageMaker Endpoint config '%s' associated to the deployment '%s'.", endpointConfigName, deployment.id);
            logger.error(message, e);
            throw new CodedException(
                    DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE,
                    message + " " + e.getMessage()
            );
        }
    }

    /**
     * Same contract for the model: a blank name returns quietly and any failure becomes a
     * CodedException naming the model and the deployment.
     */
    private void deleteModelResource(SageMakerClient sageMakerClient, String modelName) throws CodedException {
        if (StringUtils.isBlank(modelName)) {
            logger.info("No model resource to delete.");
            return;
        }

        try {
            SageMakerUtils.deleteCheckSageMakerModel_NT(sageMakerClient, modelName);
        } catch (Exception e) {
            String message = String.format("Error deleting SageMaker Model '%s' associated to the deployment '%s'.", modelName, deployment.id);
            logger.error(message, e);
            throw new CodedException(
                    DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE,
                    message + " " + e.getMessage()
            );
        }
    }

    /**
     * Only the endpoint is deleted when a deployment is disabled; the model, the endpoint config
     * and the stored deployment info are left as they are, so the recorded endpoint name can be
     * reused when the deployment is enabled again.
     */
    private void disableDeployment(SageMakerClient sageMakerClient, SageMakerDeploymentInfo deploymentInfo, DKUtils.SmartLogTailBuilder logTailBuilder) throws CodedException {
        String disablingMessage = String.format("Deployment %s disabled, removing SageMaker Endpoint resource.", deployment.id);
        logger.info(disablingMessage);
        logTailBuilder.appendLine(disablingMessage);
        // The name comes from the stored info or the fallback, so a deployment that was never
        // synced logs that there is nothing to delete.
        deleteEndpointResource(sageMakerClient, deploymentInfo.sageMakerEndpointName, logTailBuilder);
        if (StringUtils.isNotBlank(deploymentInfo.sageMakerEndpointName)) {
            String disabledMessage = String.format("SageMaker Endpoint resource %s deleted but keeping the reference for the moment the deployment is re-enabled.", deploymentInfo.sageMakerEndpointName);
            logger.info(disabledMessage);
            logTailBuilder.appendLine(disabledMessage);
        }
    }

    /**
     * Returns the info saved by the last successful sync for this infra and deployment. When none
     * is stored, it builds one from the infra's AWS region with empty strings for the four name
     * fields and null for the last argument; that object is returned but not saved.
     */
    private SageMakerDeploymentInfo getOrBuildDeploymentInfo(SageMakerAPIDeploymentInfra infra, SageMakerAPIDeployment deployment) throws IOException {
        SageMakerDeploymentInfo storedDeploymentInfo = deploymentInfoCRUDService.get(infra.id, deployment.id, SageMakerDeploymentInfo.class);

        if (!Objects.isNull(storedDeploymentInfo)) {
            return storedDeploymentInfo;
        }

        logger.debugV("Stored deployment info for infra=%s and deployment=%s not found. Building it from infra and deployment config.", infra.id, deployment.id);

        return new SageMakerDeploymentInfo(
                infra.id,
                deployment.id,
                infra.awsRegion,
                "",
                "",
                "",
                "",
                null
        );
    }

    /**
     * Runs one full sync: resolves stored info and logs in, handles the disabled case, checks
     * preconditions, builds and pushes the image, then runs model, endpoint config and endpoint in
     * order with rollbacks on SDK errors, waits for the endpoint and saves the new info. Returned
     * messages carry the final endpoint health.
     */
    @Override
    protected InfoMessage.@NonNull InfoMessages doDeployment(DKUtils.@NonNull SmartLogTailBuilder logTailBuilder) throws Exception {
        logger.infoV("Prepare sync of deployment %s", deployment.id);
        logger.info("Summary of the DSS resources used to update the deployment:");
        logger.infoV("SageMaker infra: %s", JSON.log(infra));
        logger.infoV("SageMaker deployment: %s", JSON.log(deployment));

        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

        // The temporary folder holds the Docker build context and is removed when this block
        // exits, whether the sync succeeds or fails.
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("api_deployer", deployment.id, true)) {
            SageMakerDeploymentInfo lastDeploymentInfo = getOrBuildDeploymentInfo(infra, deployment);

            // The login uses the region recorded in the stored info when there is one, so an
            // existing deployment keeps talking to the region where its resources were created;
            // the fallback info uses the infra's region.
            try (SageMakerClient sageMakerClient = SageMakerUtils.checkAndLoginSageMaker_NT(authCtx, infra.authConnection, lastDeploymentInfo.awsRegion, connectTimeout, socketTimeout)) {

            // If the deployment is disabled, clean up resource and return
            if (!deployment.enabled) {
                // Disabled deployments stop here after one progress step, matching the count of 1
                // returned by numberOfDeploymentSteps.
                disableDeployment(sageMakerClient, lastDeploymentInfo, logTailBuilder);
                FutureProgress.incrementState(1);
                return ret;
            }

            // The package check runs before any summary is built or any image prepared, so an
            // incompatible package stops the sync without touching SageMaker.
            deployment.verifyPackageCompatibility(getPackageInfo_NT());

            // storedSummary is what the resources should look like according to local settings;
            // deployedSummary below is what SageMaker reports. The comparators in the helpers need
            // both.
            SageMakerDeploymentSummary storedSummary = SageMakerDeploymentSummary.SageMakerDeploymentSummaryBuilder.buildFromLocalConfig(
                    authCtx,
                    deployment,
                    infra,
                    getVariablesContext(),
                    lastDeploymentInfo
            );

            SageMakerDeploymentSummary deployedSummary = SageMakerDeploymentSummary.SageMakerDeploymentSummaryBuilder.buildFromRemoteConfig_NT(
                    sageMakerClient,
                    lastDeploymentInfo
            );

            // Must come after deployedSummary is built, since it inspects the endpoint status
            // reported by SageMaker.
            checkPreconditions(deployedSummary);

            createDeployerKeyIfAuthorizationToQueryThroughDeployer(deployment, ret);

            // This shall build the context in a temp directory
            File contextDir = this.apiDeployerImageBuilderService.prepareDockerImageContext(
                    authCtx,
                    infra,
                    deployment,
                    deployment.getTargetId(),
                    tmpDir
            );

            // Credentials come from the configured connection when one is returned, otherwise from
            // the process environment.
            SageMakerConnection authConnection = (SageMakerConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
            AwsCredentials credentials;
            if (Objects.nonNull(authConnection)) {
                credentials = new ShadedS3ConnectionAWSSessionCredentialsProviderV2(authCtx, authConnection).resolveCredentials();
            } else {
                credentials = AWSCredentialsHelper.getCredentialsFromEnvironment().toAWSCredentials();
            }

            ProxySettings proxySettings = ExternalInfrasUtils.getProxy(authConnection);
            Map<String, String> additionalEnv = new HashMap<>();
            // When a global proxy is set, the same proxy string is exported as both HTTP_PROXY and
            // HTTPS_PROXY for the image build.
            if (proxySettings.hasProxy()) {
                logger.infoV("Setting HTTP_PROXY and HTTPS_PROXY according to global proxy settings");
                String proxy = proxySettings.getAsString();
                additionalEnv.put("HTTP_PROXY", proxy);
                additionalEnv.put("HTTPS_PROXY", proxy);
            }
            // additionalEnv, after toEnv has been given the credentials and region, is the
            // environment handed to buildAndPushDockerImage below.
            AWSCredentialsHelper.toEnv(credentials, additionalEnv, lastDeploymentInfo.awsRegion);

            FutureProgress.incrementState(1);

            // creation will occur later
            APIDeployerImageBuilderService.ImageNameTags imageNameTags = new APIDeployerImageBuilderService.ImageNameTags(infra, deployment, getVariablesContext());

            String buildMessage = "Building Docker image" + (DKUApp.isCloudBehaviorEnabled() ? " and pushing it to registry" : "");
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState(buildMessage)) {
                apiDeployerImageBuilderService.buildAndPushDockerImage(
                        infra,
                        imageNameTags,
                        logTailBuilder,
                        this.rebuildCodeEnv,
                        contextDir,
                        additionalEnv,
                        proxySettings,
                        new ImageBuilderUtils.BuilderSecrets()
                );
            }

            FutureProgress.incrementState(1);

            // From now on, we assume that the deployment has been synced at least once, (and possibly deleted),
            // so no need to log that it has been never deployed
            neverEverDeployed.remove(getDeployment().id);

            // The finally block of this try closes the SageMaker client on every exit from the
            // model, config, endpoint, wait and save steps.
            try {
                SageMakerModel model = null;

                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating SageMaker model")) {
                    logTailBuilder.appendLine("Creating SageMaker model...");
                    // A failure here triggers no rollback, since SageMaker has not yet created
                    // anything for this sync.
                    model = createModel(sageMakerClient, deployedSummary, imageNameTags);
                    logTailBuilder.appendLine(String.format("SageMaker model created with name %s", model.name));
                }

                FutureProgress.incrementState(1);

                SageMakerEndpointConfig endpointConfig = null;

                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating SageMaker Endpoint Configuration")) {
                    logTailBuilder.appendLine("Creating/Updating SageMaker Endpoint Configuration...");
                    endpointConfig = createOrUpdateEndpointConfig(sageMakerClient, deployedSummary, storedSummary);
                    logTailBuilder.appendLine(String.format("SageMaker Endpoint Configuration created/updated with name %s", endpointConfig.name));
                } catch (SdkException e) {
                    // If endpoint config creation fails, roll back the newly created model
                    rollbackSageMakerModelIfNecessary(sageMakerClient, deployedSummary.model.name, lastDeploymentInfo.sageMakerModelName);
                    throw e;
                }

                FutureProgress.incrementState(1);

                SageMakerEndpoint endpointDetails;

                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating SageMaker Endpoint")) {
                    logTailBuilder.appendLine("Creating/Updating SageMaker Endpoint...");
                    endpointDetails = createOrUpdateEndpoint(sageMakerClient, deployedSummary, storedSummary);
                    logTailBuilder.appendLine(String.format("SageMaker Endpoint created/updated with name %s", endpointDetails.name));
                } catch (SdkException e) {
                    // If endpoint creation fails, roll back the newly created endpoint config and model
                    rollbackSageMakerEndpointConfigIfNecessary(sageMakerClient, deployedSummary.endpointConfig.name, lastDeploymentInfo.sageMakerEndpointConfigName);
                    rollbackSageMakerModelIfNecessary(sageMakerClient, deployedSummary.model.name, lastDeploymentInfo.sageMakerModelName);
                    throw e;
                }

                FutureProgress.incrementState(1);

                String finalEndpointStatus;

                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Waiting for SageMaker Endpoint to be ready")) {
                    logTailBuilder.appendLine("Waiting for SageMaker Endpoint to be ready...");
                    // The returned status string is what the health below is derived from; the
                    // endpoint is then refreshed so that the saved info and the debug summary show
                    // its state after the wait.
                    finalEndpointStatus = SageMakerUtils.awaitEndpointCreationResult_NT(sageMakerClient, endpointDetails.name);
                    deployedSummary.refreshEndpoint_NT(sageMakerClient, deployedSummary.endpoint.name);
                    // append endpoint status to sync report
                    ret.mergeFrom(SageMakerUtils.getEndpointHealth(finalEndpointStatus, null).second);
                    logTailBuilder.appendLine(String.format("SageMaker endpoint creation/update finished: '%s'", endpointDetails.name));
                }

                FutureProgress.incrementState(1);

                // Create/update the deployment info at the end and save fully accurate data
                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Saving changes")) {
                    logTailBuilder.appendLine("Updating deployment changes...");
                    // Info is saved only after the endpoint wait finished, so an earlier failure
                    // leaves the previous sync's names as the reference for the next rollbacks and
                    // deletions.
                    deploymentInfoCRUDService.save(deployedSummary.asDeploymentInfo());
                    logTailBuilder.appendLine(String.format("Changes saved for deployment with id %s.", this.deployment.id));
                }

                FutureProgress.incrementState(1);

                logger.debugV("SageMaker deployment successfully created/updated with the following summary:%n%s", JSON.prettyLog(deployedSummary));
            } finally {
                if (sageMakerClient != null) {
                    logger.debug("Closing SageMaker client.");
                    sageMakerClient.close();
                }
            }
            }
        }

        return ret;
    }

    /**
     * Builds the stored and remote summaries the same way doDeployment does and lets the status
     * reporter compare them, taking the enabled flag into account. A login failure is logged and
     * rethrown; the client is closed once the report is built or building it fails.
     */
    @Override
    public DeploymentStatusReport getFullCheckReport_NT() throws IOException, DKUSecurityException {
        SageMakerDeploymentInfo lastDeploymentInfo = getOrBuildDeploymentInfo(this.infra, this.deployment);

        SageMakerClient sageMakerClient;

        try {
            sageMakerClient = SageMakerUtils.loginSageMaker_NT(authCtx, this.infra.authConnection, lastDeploymentInfo.awsRegion, connectTimeout, socketTimeout);
        } catch (SdkException e) {
            logger.error("Error while trying to login into AWS.", e);
            throw e;
        }

        try {
            SageMakerDeploymentSummary deployedSummary = SageMakerDeploymentSummary.SageMakerDeploymentSummaryBuilder.buildFromRemoteConfig_NT(
                    sageMakerClient,
                    lastDeploymentInfo
            );

            SageMakerDeploymentSummary storedSummary = SageMakerDeploymentSummary.SageMakerDeploymentSummaryBuilder.buildFromLocalConfig(
                    authCtx,
                    deployment,
                    infra,
                    getVariablesContext(),
                    lastDeploymentInfo
            );

            return getDeploymentStatusReporter().computeFullCheck(
                    storedSummary,
                    deployedSummary,
                    this.deployment.enabled
            );
        } finally {
            if (sageMakerClient != null) {
                logger.debug("Closing SageMaker client.");
                sageMakerClient.close();
            }
        }
    }

    @Override
    public SageMakerDeploymentHeavyStatus getStatus_Unsafe_NT(final boolean withPackageExtraInfo, @Nullable final String overridingConnectionName) throws DKUSecurityException, IOException {

        SageMakerDeploymentHeavyStatus status = new SageMakerDeploymentHeavyStatus(this.deployment.id, this.deployment.infraId);

        status.packages = publishedAPIServicesService.listPublishedPackages_Check_Unsafe_NT(this.deployment.publishedServiceId, this.authCtx);

        final SageMakerDeploymentInfo lastDeploymentInfo = getOrBuildDeploymentInfo(this.infra, this.deployment);

        SageMakerClient sageMakerClient;

        // A non-null overriding connection name replaces the infra's connection for this check
        // only; the region still comes from the stored info.
        String usedConnection = overridingConnectionName != null ? overridingConnectionName : this.infra.authConnection;

        try {
            sageMakerClient = SageMakerUtils.loginSageMaker_NT(authCtx, usedConnection, lastDeploymentInfo.awsRegion, connectTimeout, socketTimeout);

        } catch (SdkException e) {
            logger.error("Error while trying to login into AWS.", e);
            status.setMessageAndHealthWithSeverity(
                    InfoMessage.error(
                            DeployerCodes.ERR_API_DEPLOYER_SAGEMAKER_LOGIN_FAILED, "Cannot login into AWS."
                    ),
                    DeploymentHealth.ERROR
            );
            return status;
        }

        SageMakerEndpoint deployedEndpoint;

        // Only the endpoint is fetched; the model and the endpoint config are not inspected by
        // this status.
        try {
            deployedEndpoint = SageMakerEndpoint.SageMakerEndpointBuilder.buildFromRemoteConfig_NT(
                    sageMakerClient,
                    lastDeploymentInfo.sageMakerEndpointName
            );
        } catch (SdkException e) {
            String message = "Unable to retrieve deployment status. Error is: " + e.getLocalizedMessage();
            logger.error(message, e);

            status.setMessageAndHealthWithSeverity(
                    InfoMessage.error(
                            DeployerCodes.ERR_API_DEPLOYER_SAGEMAKER_DEPLOYMENT_RETRIEVAL, message
                    ),
                    DeploymentHealth.ERROR
            );
            return status;
        } finally {
            // The client is closed here because the remaining steps need no SageMaker call;
            // deployedEndpoint holds everything used below.
            if (sageMakerClient != null) {
                logger.debug("Closing SageMaker client.");
                sageMakerClient.close();
            }
        }

        status.endpoints = status.summarizeEndpoints_NT(deployment, withPackageExtraInfo);

        // The enabled flag is passed along so that an absent endpoint can be judged against a
        // disabled deployment.
        status.checkEndpointHealth(deployedEndpoint, deployment.enabled);

        return status;
    }

    /**
     * Deletes the SageMaker resources named in the stored info and then the info itself. It reads
     * the info directly rather than through getOrBuildDeploymentInfo, so nothing happens when no
     * info is stored.
     */
    @Override
    public void deleteResources_NT() throws CodedException, IOException {
        final SageMakerDeploymentInfo lastDeploymentInfo = deploymentInfoCRUDService.get(this.infra.id, this.deployment.id, SageMakerDeploymentInfo.class);

        if (!Objects.isNull(lastDeploymentInfo)) {
            SageMakerClient sageMakerClient;

            try {
                // Login failures of any of the three kinds are wrapped in a CodedException with
                // the login-failed code, so callers handle a single exception type.
                sageMakerClient = SageMakerUtils.loginSageMaker_NT(authCtx, this.infra.authConnection, lastDeploymentInfo.awsRegion, connectTimeout, socketTimeout);
            } catch (SdkException | DKUSecurityException | IOException e) {
                String message = "Error while trying to login into AWS.";
                logger.error(message, e);
                throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_SAGEMAKER_LOGIN_FAILED, message, e);
            }

            try {
                // Deletion runs endpoint, endpoint config, model, following the references from
                // the endpoint to its config and from the config to its model.
                deleteEndpointResource(sageMakerClient, lastDeploymentInfo.sageMakerEndpointName, null);

                deleteEndpointConfigResource(sageMakerClient, lastDeploymentInfo.sageMakerEndpointConfigName);
                deleteModelResource(sageMakerClient, lastDeploymentInfo.sageMakerModelName);

                // Reached only if all three deletes succeeded; any failure throws first and keeps
                // the info, so the remaining names are still known on a retry.
                deploymentInfoCRUDService.delete(this.deployment.infraId, this.deployment.id);
            } finally {
                if (sageMakerClient != null) {
                    logger.debug("Closing SageMaker client.");
                    sageMakerClient.close();
                }
            }
        }
    }

    /**
     * Writes a diagnosis bundle into tmpDir: deployment and info files for everyone; infra,
     * summaries and deployment logs only for users with admin permission on the infra; plus a
     * status report and a versions file. The future is checked for abort between phases and
     * progress is incremented three times.
     */
    @Override
    protected String diagnosisInternal(File tmpDir, String fileFriendlyLocalNow, FutureThreadBase<?> future) throws Exception {
        logger.infoV("Generating diagnostic of  %s...", deployment.id);
        SageMakerDeploymentInfo deploymentInfo = getOrBuildDeploymentInfo(infra, deployment);
        SageMakerClient sageMakerClient;
        try {
            sageMakerClient = SageMakerUtils.loginSageMaker_NT(authCtx, this.infra.authConnection, deploymentInfo.awsRegion, connectTimeout, socketTimeout);
        } catch (SdkException e) {
            logger.error("Error while trying to login into AWS.", e);
            throw e;
        }
        try {

        // These two files are written for every caller; only the infra file below depends on
        // permissions.
        JSON.prettyToFile(deployment, new File(tmpDir, "deployment.json"));
        JSON.prettyToFile(deploymentInfo, new File(tmpDir, "deployment-info.json"));

        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.infoV("Diagnosis requested by a user with admin permissions on infra. Including %s configuration file.", "infra.json");
            JSON.prettyToFile(infra, new File(tmpDir, "infra.json"));
        } else {
            logger.infoV("Diagnosis requested by a user without admin permissions on infra. Not including configuration file %s.", "infra.json");
        }

        // An abort is checked only at these points, so a running summary fetch or command finishes
        // before the diagnosis stops with InterruptedException.
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        FutureProgress.incrementState(1);

        logger.info("Fetch summaries of SageMaker resources");
        SageMakerDeploymentSummary localSummary = SageMakerDeploymentSummary.SageMakerDeploymentSummaryBuilder.buildFromLocalConfig(
                authCtx,
                deployment,
                infra,
                getVariablesContext(),
                deploymentInfo
        );

        // Both summaries are always fetched because the status report below needs them, even when
        // they are not written to the bundle.
        SageMakerDeploymentSummary remoteSummary = SageMakerDeploymentSummary.SageMakerDeploymentSummaryBuilder.buildFromRemoteConfig_NT(
                sageMakerClient,
                deploymentInfo
        );

        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.info("Diagnosis requested by a user with admin permissions on infra. Including local and remote summary files.");
            JSON.prettyToFile(localSummary, new File(tmpDir, "local-summary.json"));
            JSON.prettyToFile(remoteSummary, new File(tmpDir, "remote-summary.json"));
        } else {
            logger.info("Diagnosis requested by a user without admin permissions on infra. Not including local and remote summary files.");
        }

        DeploymentStatusReport statusReport = getDeploymentStatusReporter().computeFullCheck(localSummary, remoteSummary, deployment.enabled);
        // The computed status report is written for every caller, whatever the permissions.
        JSON.prettyToFile(statusReport, new File(tmpDir, "status-report.json"));

        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        FutureProgress.incrementState(1);

        logger.info("Fetch versions");
        JsonObject versions = new JsonObject();
        versions.addProperty("dss-version", DKUApp.getDSSVersion().product_version);

        // Runs the AWS CLI with this process's environment; a non-zero exit code records stderr
        // under error, otherwise stdout is recorded under version.
        DKUtils.ExecutionResults cmdResult = DKUtils.execAndGetOutputAndErrors(
                new String[]{"aws", "--version"},
                System.getenv()
        );

        JsonObject awsVersion;
        if (cmdResult.rv != 0) {
            awsVersion = new JsonObject();
            awsVersion.addProperty("error", cmdResult.err);
            logger.warn("Failed to get aws CLI version: " + JSON.log(cmdResult));
        } else {
            awsVersion = new JsonObject();
            awsVersion.addProperty("version", cmdResult.out);
        }
        versions.add("aws-cli-versions", awsVersion);
        JSON.prettyToFile(versions, new File(tmpDir, "versions.json"));

        FutureProgress.incrementState(1);

        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.info("User has infra admin permissions ; adding deployment logs");
            File logsDir = DKUFileUtils.getWithin(tmpDir, "deployment-logs");
            DKUFileUtils.mkdirs(logsDir);

            // Each listed log file is copied into the deployment-logs subfolder under its own file
            // name.
            for (Path path : this.apiServiceDeploymentsService.listLogFiles(deployment)) {
                FileUtils.copyFileToDirectory(path.toFile(), logsDir);
            }
        } else {
            logger.info("User does not have infra admin permissions ; not adding deployment logs");
        }

        // The name of the bundle folder, not a full path, is returned to the caller.
        return tmpDir.getName();
        } finally {
            // The client is closed on every exit from the diagnosis, including aborts and failures
            // to write files.
            logger.debug("Closing SageMaker client.");
            sageMakerClient.close();
        }
    }

    /**
     * Declared last but static, so it is initialized when the class loads and is available to the
     * constructor and to getLogger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.sagemaker.manager");
}
