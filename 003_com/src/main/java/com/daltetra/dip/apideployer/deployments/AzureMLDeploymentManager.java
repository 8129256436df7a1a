/*
 * Deploys API services onto Azure ML. It reads their status, builds diagnostics, runs test
 * queries, synchronizes remote resources and deletes them. A sync builds and pushes a Docker
 * image, creates a model and an environment, then creates or updates an online endpoint and an
 * online deployment. It saves the resulting resource names as deployment info, and only after that
 * deletes or archives what the previous deployment used. When a sync step fails, resources created
 * earlier in the same sync are rolled back in reverse order, except those whose names match what
 * was already deployed. The status, test and cleanup paths find remote resources through the
 * stored deployment info, or through an unsaved record built from the infra when none is stored.
 */
package com.daltetra.dip.apideployer.deployments;

import static com.daltetra.dip.apideployer.DeployerCodes.ERR_API_DEPLOYER_AZUREML_DELETE_RESOURCE;
import static com.daltetra.dip.apideployer.DeployerCodes.ERR_API_DEPLOYER_AZUREML_DEPLOYMENT_RETRIEVAL;
import static com.daltetra.dip.apideployer.DeployerCodes.ERR_API_DEPLOYER_AZUREML_INCOMPATIBLE_STATE_FOR_ACTION_ENDPOINT;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus.EndpointSummary;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.apideployer.datamodel.actual.azureml.AzureMLDataModelBuilder;
import com.daltetra.dip.apideployer.datamodel.actual.azureml.AzureMLDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.azureml.AzureMLDeploymentStatusReporter;
import com.daltetra.dip.apideployer.datamodel.actual.azureml.AzureMLDeploymentSummary;
import com.daltetra.dip.apideployer.datamodel.actual.azureml.AzureMLDeploymentSummary.AzureMLDeploymentSummaryBuilder;
import com.daltetra.dip.apideployer.datamodel.actual.azureml.comparator.AzureMLOnlineDeploymentComparator;
import com.daltetra.dip.apideployer.datamodel.actual.azureml.comparator.AzureMLOnlineEndpointComparator;
import com.daltetra.dip.apideployer.datamodel.config.AbstractFullyManagedAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AzureMLAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.apideployer.deploymentinfo.AzureMLDeploymentInfo;
import com.daltetra.dip.apideployer.deploymentinfo.DeploymentInfoCRUDService;
import com.daltetra.dip.apideployer.deployments.APIDeployerImageBuilderService.ImageNameTags;
import com.daltetra.dip.apideployer.engine.DeploymentFutureThread;
import com.daltetra.dip.apideployer.infra.AbstractInfrasService;
import com.daltetra.dip.connections.AzureMLConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils.AzureAuthenticationException;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils.AzureSession;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLEnvironment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLModel;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineEndpoint;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResourceIdentifier;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLVersionedResourceIdentifier;
import com.daltetra.dip.externalinfras.azureml.http.AzureMLHttpClient;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.logging.AutoClosableAppenderWrapper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentUpdatedWithoutErrorsEvent;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.lambda.client.AzureMLLambdaTestAPIClient;
import com.daltetra.lambda.client.BaseLambdaTestAPIClient.TestResponses;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds one deployment and its infra for its whole life. Azure ML coordinates (subscription,
 * resource group, workspace) come from the infra, and resource names come from the config manager
 * or from the saved deployment info.
 */
public class AzureMLDeploymentManager extends AbstractFullyManagedAPIServiceDeploymentManager {

    // Time to wait before fetching the heavy status after a synchronization
    private static final int DEFAULT_WAIT_TIME_BEFORE_HEAVY_STATUS_AFTER_SYNC_IN_SECONDS = 5;
    /**
     * Parameter read in startExecuteSync that overrides the default pause, in seconds, between a
     * finished sync and the status fetch that follows it.
     */
    private static final String WAIT_TIME_BEFORE_HEAVY_STATUS_AFTER_SYNC_IN_SECONDS_CONFIG_KEY = "dku.deployer.deployment.azureml.manager.waitTimeBeforeHeavyStatusAfterSyncInSeconds";

    /**
     * Result of JSON.deepCopy on the constructor argument. The override settings are applied to
     * this object, not to the argument.
     */
    private final AzureMLAPIDeployment deployment;
    private final AzureMLAPIDeploymentInfra infra;
    /**
     * Built from the overridden deployment. It supplies generated names for models, environments,
     * online endpoints and online deployments.
     */
    private final AzureMLDeploymentConfigManager deploymentConfigManager;
    /**
     * Reads, saves and deletes the record of Azure ML resource names for this deployment, looked
     * up by infra id and deployment id.
     */
    @Autowired private DeploymentInfoCRUDService deploymentInfoCRUDService;
    /**
     * Prepares the Docker context, builds the image, and tags and pushes it during a sync.
     */
    @Autowired APIDeployerImageBuilderService apiDeployerImageBuilderService;

    public AzureMLDeploymentManager(AzureMLAPIDeployment deployment, AzureMLAPIDeploymentInfra infra, int connectTimeout, int socketTimeout) {
        super(connectTimeout, socketTimeout);
        this.deployment = JSON.deepCopy(deployment);
        this.deployment.overrideSettings.applyToDeployment(this.deployment, infra);
        this.infra = infra;
        this.deploymentConfigManager = new AzureMLDeploymentConfigManager(this.deployment, this.infra, getVariablesContext());
        // Fills the @Autowired fields. Without this call, the methods that use
        // deploymentInfoCRUDService or apiDeployerImageBuilderService would hit a null reference.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected AzureMLDeploymentStatusReporter getDeploymentStatusReporter() {
        // Builds a new reporter on each call from the deployment id and infra id.
        return new AzureMLDeploymentStatusReporter(deployment.id, deployment.infraId);
    }

    //------------------ STATUS ------------------/

    @Override
    public DeploymentStatusReport getFullCheckReport_NT(AuthCtx authCtx) throws AzureAuthenticationException, IOException, DKUSecurityException, InterruptedException {
        // Unlike getStatus_NT, every failure here propagates to the caller, including
        // authentication errors. Try-with-resources closes the client on every exit.
        try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, infra.authConnection, connectTimeout, socketTimeout)) {
            // This may be an unsaved record built from the infra when nothing is stored yet. In
            // that case this class has set only the infra coordinates and possibly the tenant id
            // on it.
            AzureMLDeploymentInfo lastDeploymentInfo = getOrBuildDeploymentInfo(azureMLClient);
            // Summary from remote config
            AzureMLDeploymentSummary deployedSummary = AzureMLDeploymentSummaryBuilder.buildFromRemoteConfig_NT(azureMLClient, lastDeploymentInfo);
            // Summary from local config
            AzureMLDeploymentSummary storedSummary = AzureMLDeploymentSummaryBuilder.buildFromLocalConfig(deployment, infra, getVariablesContext(), lastDeploymentInfo);
            // The local summary goes in as the stored side and the remote summary as the deployed
            // side. The enabled flag is passed along unchanged.
            return getDeploymentStatusReporter().computeFullCheck(storedSummary, deployedSummary, deployment.enabled);
        }
    }

    @Override
    public AzureMLDeploymentHeavyStatus getStatus_NT(AuthCtx authCtx, boolean withTestQueries) throws IOException, InterruptedException, DKUSecurityException, AzureAuthenticationException {
        // Delegates with no overriding connection, so infra.authConnection is used for both login
        // and reads.
        return getStatus_NT(authCtx, withTestQueries, null);
    }

    /**
     * Builds a heavy status in which remote failures are recorded as an ERROR health plus a
     * message instead of being thrown. Only the package listing, which runs before the try block,
     * can still throw to the caller.
     */
    @Override
    public AzureMLDeploymentHeavyStatus getStatus_NT(AuthCtx authCtx, boolean withTestQueries, @Nullable String overridingConnectionName) throws IOException, InterruptedException, DKUSecurityException, AzureAuthenticationException {
        // Prepare status
        AzureMLDeploymentHeavyStatus status = new AzureMLDeploymentHeavyStatus(deployment.id, deployment.infraId);
        // Packages and endpoint summaries are filled before any remote call. A status returned
        // from either error branch therefore still carries them.
        status.packages = publishedAPIServicesService.listPublishedPackages_Check_NT(deployment.publishedServiceId, authCtx);
        status.endpoints = status.summarizeEndpoints(deployment, withTestQueries);
        // Example: with overridingConnectionName null, the infra's connection is used. With a name
        // given, that connection is used only for this client.
        String usedConnection = overridingConnectionName != null ? overridingConnectionName : infra.authConnection;
        try {
            try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, usedConnection, connectTimeout, socketTimeout)) {
                AzureMLDeploymentInfo lastDeploymentInfo = getOrBuildDeploymentInfo(azureMLClient);
                // Summary from local config
                AzureMLDeploymentSummary storedSummary = AzureMLDeploymentSummaryBuilder.buildFromLocalConfig(deployment, infra, getVariablesContext(), lastDeploymentInfo);
                // Build Azure ML Online Endpoint from remote config
                AzureMLOnlineEndpoint deployedOnlineEndpoint = AzureMLDataModelBuilder.buildOnlineEndpointFromRemoteConfig_NT(azureMLClient, lastDeploymentInfo.getOnlineEndpointIdentifier());
                // Only the online endpoint is fetched remotely here. The full check, by contrast,
                // builds a complete remote summary.
                status.checkEndpointHealth(storedSummary, deployedOnlineEndpoint, deployment.enabled);
                return status;
            }
        } catch (AzureAuthenticationException e) {
            // Authentication failures keep their own error code and message in the status.
            logger.error(e);
            status.setMessageAndHealthWithSeverity(InfoMessage.error(e.getCode(), e.getMessage()), DeploymentHealth.ERROR);
            return status;
        } catch (Exception e) {
            // Any other failure gets a generic message under the retrieval error code. The cause
            // reaches only the log.
            String message = "Unable to retrieve deployment status.";
            logger.warn(message, e);
            status.setMessageAndHealthWithSeverity(InfoMessage.error(ERR_API_DEPLOYER_AZUREML_DEPLOYMENT_RETRIEVAL, message), DeploymentHealth.ERROR);
            return status;
        }
    }

    //------------------ DIAGNOSIS ------------------//
    @Override
    protected String diagnosisInternal(AuthCtx authCtx, File tmpDir, String fileFriendlyLocalNow, FutureThreadBase<?> future) throws Exception {
        // Writes its files into tmpDir. It advances progress by one step after each of three
        // phases: configuration files, then summaries and status report, then versions. Log files
        // are copied after the last increment.
        logger.infoV("Generating diagnostic of  %s...", deployment.id);

        // Unlike getOrBuildDeploymentInfo, diagnosis does not build a record when none is stored.
        // It fails before writing any file.
        AzureMLDeploymentInfo deploymentInfo = deploymentInfoCRUDService.get(getInfra().id, getDeployment().id, AzureMLDeploymentInfo.class);
        if (deploymentInfo == null) {
            String message = "DSS deployment has not been deployed on Azure ML.";
            logger.error(message);
            throw new Exception(message);
        }
        // deployment.json and deployment-info.json are written for every caller. infra.json below
        // is written only for users with admin permission on the infra.
        JSON.prettyToFile(deployment, new File(tmpDir, "deployment.json"));
        JSON.prettyToFile(deploymentInfo, new File(tmpDir, "deployment-info.json"));

        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.infoV("Diagnosis requested by a user with admin permissions on infra. Including %s configuration file.", "infra.json");
            JSON.prettyToFile(infra, new File(tmpDir, "infra.json"));
        } else {
            logger.infoV("Diagnosis requested by a user without admin permissions on infra. Not including configuration file %s.", "infra.json");
        }

        // Abort checks sit only between phases, so an aborted diagnosis stops at the next phase
        // boundary rather than in the middle of one.
        if (future.isAborted()) throw new InterruptedException("Diagnosis aborted");
        FutureProgress.incrementState(1.0);

        // A separate client is opened for the remote phases below. Try-with-resources closes it
        // before the directory name is returned.
        try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, infra.authConnection, connectTimeout, socketTimeout)) {
            logger.info("Fetch summaries of Azure ML resources");
            AzureMLDeploymentSummary localSummary = AzureMLDeploymentSummaryBuilder.buildFromLocalConfig(deployment, infra, getVariablesContext(), deploymentInfo);
            AzureMLDeploymentSummary remoteSummary = AzureMLDeploymentSummaryBuilder.buildFromRemoteConfig_NT(azureMLClient, deploymentInfo);
            // Both summaries are built for every caller because the status report needs them. They
            // are written to files only for infra admins.
            if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
                logger.info("Diagnosis requested by a user with admin permissions on infra. Including local and remote summary files.");
                JSON.prettyToFile(localSummary, new File(tmpDir, "local-summary.json"));
                JSON.prettyToFile(remoteSummary, new File(tmpDir, "remote-summary.json"));
            } else {
                logger.info("Diagnosis requested by a user without admin permissions on infra. Not including local and remote summary files.");
            }
            // Add status report
            DeploymentStatusReport statusReport = getDeploymentStatusReporter().computeFullCheck(localSummary, remoteSummary, deployment.enabled);
            // The status report is written whatever the caller's permissions.
            JSON.prettyToFile(statusReport, new File(tmpDir, "status-report.json"));

            if (future.isAborted()) throw new InterruptedException("Diagnosis aborted");
            FutureProgress.incrementState(1.0);

            logger.info("Fetch versions");
            JsonObject versions = new JsonObject();
            versions.addProperty("dss-version", DKUApp.getDSSVersion().product_version);   
            // Runs the Azure CLI with the server's environment variables. A non-zero exit code is
            // recorded as an object holding the standard error text, so the diagnosis does not
            // fail.
            DKUtils.ExecutionResults cmdResult = DKUtils.execAndGetOutputAndErrors(new String[]{"az", "version", "--output=json"}, System.getenv());
            JsonObject azVersion;
            if(cmdResult.rv != 0) {
                azVersion = new JsonObject();
                azVersion.addProperty("error", cmdResult.err);
                logger.warn("Failed to get az CLI version: " + JSON.json(cmdResult));
            } else {
                // On a zero exit code, the CLI output is parsed as a JSON object and embedded
                // under az-cli-versions.
                azVersion = JSON.parse(cmdResult.out, JsonObject.class);
            }

            versions.add("az-cli-versions", azVersion);
            JSON.prettyToFile(versions, new File(tmpDir, "versions.json"));
            
            if (future.isAborted()) throw new InterruptedException("Diagnosis aborted");
            FutureProgress.incrementState(1.0);

            // Add all available logs as well
            if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
                logger.info("User has infra admin permissions ; adding deployment logs");
                File logsDir = DKUFileUtils.getWithin(tmpDir, "deployment-logs");
                DKUFileUtils.mkdirs(logsDir);
                // Each log file is copied flat into deployment-logs. A failed copy throws
                // IOException, which ends the diagnosis.
                for (Path path : apiServiceDeploymentsService.listLogFiles(deployment)) {
                    FileUtils.copyFileToDirectory(path.toFile(), logsDir);
                }
            } else {
                logger.info("User does not have infra admin permissions ; not adding deployment logs");
            }
        }

        // Returns only the directory's name, not its full path.
        return tmpDir.getName();
    }

    //------------------ BENCHMARK ------------------/

    @Override
    public TestResponses runTestQueries_NT(
        AuthCtx authCtx, String deployedServiceId,
        EndpointSummary endpoint,
        APIServiceDeploymentLightStatus lightStatus, APIServiceDeploymentHeavyStatus heavyStatus,
        List<TestQuery> allQueries
    ) throws IOException, AzureAuthenticationException, DKUSecurityException {
        // Resolves the online endpoint from the stored or newly built deployment info. It hands
        // the endpoint and the queries to the test client, and closes the HTTP client once the
        // queries return.
        try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, infra.authConnection, connectTimeout, socketTimeout)) {
            AzureMLDeploymentInfo deploymentInfo = getOrBuildDeploymentInfo(azureMLClient);
            AzureMLResourceIdentifier endpointIdentifier = deploymentInfo.getOnlineEndpointIdentifier();
            return AzureMLLambdaTestAPIClient.runQueries_NT(authCtx, infra, deployment.id, endpointIdentifier, endpoint, allQueries);
        }
    }

    //------------------ DEPLOYMENT ------------------/

    private AzureMLModel createModel(@Nonnull AzureSession session, @Nonnull File contextDir) throws IOException, InterruptedException {
        // Every model is created with version "1", so models differ only by the name from
        // generateModelName. Rollback and cleanup compare names, not versions.
        logger.debugV("Recreating a new model.");
        AzureMLVersionedResourceIdentifier modelIdentifier = new AzureMLVersionedResourceIdentifier(deploymentConfigManager.generateModelName(), infra.azWorkspace, infra.azResourceGroup, infra.azSubscription, "1");
        AzureMLModel model = AzureMLDataModelBuilder.buildModelFromLocalConfig(deployment, infra, getVariablesContext(), modelIdentifier);
        // Creation goes through the Azure session and the given directory. Reads, deletions and
        // archiving go through the HTTP client instead.
        return AzureMLUtils.createModel_NT(session, model, contextDir);
    }

    private AzureMLEnvironment createEnvironment(@Nonnull AzureSession session, @Nonnull File contextDir, @Nonnull ImageNameTags imageNameTags) throws IOException, InterruptedException {
        // Environments also always get version "1" and a name from generateEnvironmentName,
        // following the same name-based rule as models.
        logger.debugV("Recreating a new environment.");
        AzureMLVersionedResourceIdentifier environmentIdentifier = new AzureMLVersionedResourceIdentifier(deploymentConfigManager.generateEnvironmentName(), infra.azWorkspace, infra.azResourceGroup, infra.azSubscription, "1");
        // Points the environment at the image built earlier, addressed through the infra's
        // registry host with the built name and version. In executeSync_NT this therefore runs
        // after tagAndPushImage.
        String containerImageUri = infra.getImageAliasInRegistryHost(imageNameTags.imageName, imageNameTags.imageVersion);
        AzureMLEnvironment environment = AzureMLDataModelBuilder.buildEnvironmentFromLocalConfig(deployment, infra, getVariablesContext(), environmentIdentifier, containerImageUri);
        return AzureMLUtils.createEnvironment_NT(session, environment, contextDir);
    }

    /**
     * Returns the endpoint the new deployment should use. That is the remote endpoint unchanged if
     * settings and tags match, the endpoint with updated tags or settings if they differ, or a
     * newly created one when nothing is deployed. Errors are logged and rethrown so executeSync_NT
     * can roll back.
     */
    private AzureMLOnlineEndpoint createOrUpdateOnlineEndpoint(@Nonnull AzureSession session, @Nonnull File contextDir, @Nullable AzureMLOnlineEndpoint deployedOnlineEndpoint, @Nonnull AzureMLOnlineEndpoint storedOnlineEndpoint) throws IOException, InterruptedException {
        AzureMLOnlineEndpointComparator onlineEndpointComparator = new AzureMLOnlineEndpointComparator(storedOnlineEndpoint);
        // The comparator is consulted even when deployedOnlineEndpoint is null, but the result is
        // read only in the branch where it is not null.
        boolean isOnlineEndpointOutOfSync = onlineEndpointComparator.isOutOfSync(deployedOnlineEndpoint);
        AzureMLOnlineEndpoint updatedOnlineEndpoint;
        if (deployedOnlineEndpoint != null) {
            if (isOnlineEndpointOutOfSync) {
                // Update Online Endpoint
                try {
                    logger.debugV("Stored settings differ from the ones retrieved for Online Endpoint %s. Online Endpoint needs to be updated.", storedOnlineEndpoint.name);
                    // A settings difference leads to one update that sends the whole stored
                    // endpoint. The separate tag check is skipped in that case.
                    updatedOnlineEndpoint = AzureMLUtils.updateOnlineEndpoint_NT(session, storedOnlineEndpoint, contextDir);
                } catch (Exception e) {
                    logger.errorV("Error while updating AzureML Online Endpoint %s.", storedOnlineEndpoint.name);
                    throw e;
                }
            } else {
                // Do not update Online Endpoint settings, only tags if needed
                try {
                    logger.debugV("Settings have not changed for Online Endpoint %s.", storedOnlineEndpoint.name);
                    // Tags are compared on their own, so a tag-only difference costs a tag update
                    // instead of a full endpoint update.
                    if (onlineEndpointComparator.areTagsOutOfSync(deployedOnlineEndpoint.tags)) {
                        logger.debugV("Tags for Online Endpoint %s are out of sync. Updating tags...", storedOnlineEndpoint.name);
                        updatedOnlineEndpoint = AzureMLUtils.updateResourceTags_NT(session, storedOnlineEndpoint, deployedOnlineEndpoint.tags);
                    } else {
                        logger.debugV("Nothing to update for Online Endpoint %s.", storedOnlineEndpoint.name);
                        updatedOnlineEndpoint = deployedOnlineEndpoint;
                    }
                } catch (Exception e) {
                    logger.errorV("Error while updating tags for the AzureML Online Endpoint %s.", storedOnlineEndpoint.name);
                    throw e;
                }
            }
        } else {
            String onlineEndpointName;
            // Names a new endpoint by precedence: the stored name, then the custom endpoint name,
            // then a generated one. Example: with the stored name blank and the custom name
            // "scoring", the endpoint is named "scoring". With both blank, the name is generated.
            if (StringUtils.isNotBlank(storedOnlineEndpoint.name)) {
                onlineEndpointName = storedOnlineEndpoint.name;
            } else if (StringUtils.isNotBlank(deployment.getCustomEndpointName(infra))) {
                onlineEndpointName = deployment.getCustomEndpointName(infra);
            } else {
                onlineEndpointName = deploymentConfigManager.generateOnlineEndpointName();
            }
            AzureMLResourceIdentifier onlineEndpointId = new AzureMLResourceIdentifier(onlineEndpointName, infra.azWorkspace, infra.azResourceGroup, infra.azSubscription);
            // Built fresh from local config with the chosen identifier. The last argument is null
            // for a new endpoint.
            AzureMLOnlineEndpoint onlineEndpoint = AzureMLDataModelBuilder.buildOnlineEndpointFromLocalConfig(deployment, infra, getVariablesContext(), onlineEndpointId, null);
            updatedOnlineEndpoint = AzureMLUtils.createOnlineEndpoint_NT(session, onlineEndpoint, contextDir);
        }

        return updatedOnlineEndpoint;
    }

    /**
     * Creates a new online deployment under the endpoint and sends all traffic to it in the
     * summary only; no call here sends the traffic map to Azure ML. Example: a new deployment
     * named d2 gives traffic {d2: 100}, which drops the old deployment's entry.
     * cleanupPreviousResources later deletes the old deployment because its name differs.
     */
    private AzureMLOnlineDeployment rollingDeployment(@Nonnull AzureSession session, @Nonnull File contextDir, @Nonnull AzureMLOnlineDeployment onlineEndpointToRollout, @Nonnull AzureMLDeploymentSummary updatedSummary) throws IOException, InterruptedException {
        // Create blue deployment
        AzureMLOnlineDeployment updatedOnlineDeployment = AzureMLUtils.createOnlineDeployment_NT(session, onlineEndpointToRollout, contextDir);
        // Update traffic
        updatedSummary.onlineEndpoint.traffic = Collections.singletonMap(onlineEndpointToRollout.name, 100);

        return updatedOnlineDeployment;
    }

    /**
     * Shared by the create, update and recreate paths, which differ only in the name they pass.
     * The endpoint, model and environment references come from the caller.
     */
    private AzureMLOnlineDeployment buildOnlineDeployment(String name, String endpointName, String modelRef, String environmentRef) {
        AzureMLResourceIdentifier onlineDeploymentId = new AzureMLResourceIdentifier(name, infra.azWorkspace, infra.azResourceGroup, infra.azSubscription);
        return AzureMLDataModelBuilder.buildOnlineDeploymentFromLocalConfig(deployment, infra, getVariablesContext(), onlineDeploymentId, endpointName, modelRef, environmentRef);
    }

    /**
     * Precondition: updatedSummary already holds this sync's endpoint, model and environment,
     * because the create, update and recreate paths read their names and references. None of these
     * paths reuses the references of the deployed resource.
     */
    private AzureMLOnlineDeployment createOrUpdateOnlineDeployment(@Nonnull AzureSession session, @Nonnull File contextDir, @Nullable AzureMLOnlineDeployment deployedOnlineDeployment, @Nonnull AzureMLOnlineDeployment storedOnlineDeployment, @Nonnull AzureMLDeploymentSummary updatedSummary) throws IOException, InterruptedException {
        AzureMLOnlineDeploymentComparator onlineEndpointComparator = new AzureMLOnlineDeploymentComparator(storedOnlineDeployment);
        boolean isOnlineEndpointOutOfSync = onlineEndpointComparator.isOutOfSync(deployedOnlineDeployment);
        AzureMLOnlineDeployment updatedOnlineDeployment;
        if (deployedOnlineDeployment != null) {
            if (isOnlineEndpointOutOfSync) {
                // Recreate or update
                try {
                    // Some differences cannot be applied in place. In that case a new deployment
                    // is created under a generated name and receives all traffic, and the old one
                    // is left for cleanup.
                    if (onlineEndpointComparator.requiresRecreation(deployedOnlineDeployment)) {
                        logger.debugV("Stored settings differ from the ones retrieved for Online Deployment %s in Online Endpoint '%s' in a way that requires a recreation. Online Deployment needs to be created again.", storedOnlineDeployment.name, storedOnlineDeployment.endpointName);
                        // Recreate deployment in a brand new blue deployment and rollout the traffic
                        AzureMLOnlineDeployment onlineDeploymentToUpdate = buildOnlineDeployment(deploymentConfigManager.generateOnlineDeploymentName(), updatedSummary.onlineEndpoint.name, updatedSummary.model.getReference(), updatedSummary.environment.getReference());
                        updatedOnlineDeployment = rollingDeployment(session, contextDir, onlineDeploymentToUpdate, updatedSummary);
                    } else {
                        logger.debugV("Stored settings differ from the ones retrieved for Online Deployment %s in Online Endpoint '%s'. Online Deployment needs to be updated.", storedOnlineDeployment.name, storedOnlineDeployment.endpointName);
                        // An in-place update keeps the stored name, so cleanup finds the same name
                        // and deletes nothing.
                        AzureMLOnlineDeployment onlineDeploymentToUpdate = buildOnlineDeployment(storedOnlineDeployment.name, updatedSummary.onlineEndpoint.name, updatedSummary.model.getReference(), updatedSummary.environment.getReference());
                        updatedOnlineDeployment = AzureMLUtils.updateOnlineDeployment_NT(session, onlineDeploymentToUpdate, contextDir);
                    }
                } catch (Exception e) {
                    logger.errorV("Error while updating AzureML Online Deployment %s in Online Endpoint '%s'.", storedOnlineDeployment.name, storedOnlineDeployment.endpointName);
                    throw e;
                }
            } else {
                // Do not recreate
                try {
                    logger.debugV("Settings have not changed for Online Deployment %s in Online Endpoint '%s'.", storedOnlineDeployment.name, storedOnlineDeployment.endpointName);
                    if (onlineEndpointComparator.areTagsOutOfSync(deployedOnlineDeployment.tags)) {
                        logger.debugV("Tags for Online Deployment %s in Online Endpoint '%s' are out of sync. Updating tags...", storedOnlineDeployment.name, storedOnlineDeployment.endpointName);
                        // A tag-only difference is resolved with a tag update, and the deployed
                        // settings are left as they are.
                        updatedOnlineDeployment = AzureMLUtils.updateResourceTags_NT(session, storedOnlineDeployment, deployedOnlineDeployment.tags);
                    } else {
                        logger.debugV("Nothing to update for Online Deployment '%s' in Online Endpoint '%s'", storedOnlineDeployment.name, storedOnlineDeployment.endpointName);
                        updatedOnlineDeployment = deployedOnlineDeployment;
                    }
                } catch (Exception e) {
                    logger.errorV("Error while updating tags for the AzureML Online Deployment '%s' in Online Endpoint '%s'", storedOnlineDeployment.name, storedOnlineDeployment.endpointName);
                    throw e;
                }
            }
        } else {
            // Create online deployment resource
            AzureMLOnlineDeployment onlineDeployment = buildOnlineDeployment(deploymentConfigManager.generateOnlineDeploymentName(), updatedSummary.onlineEndpoint.name, updatedSummary.model.getReference(), updatedSummary.environment.getReference());
            // With no remote deployment, one is created under a generated name. Unlike
            // rollingDeployment, this path does not set the summary's traffic entry.
            updatedOnlineDeployment = AzureMLUtils.createOnlineDeployment_NT(session, onlineDeployment, contextDir);
        }

        return updatedOnlineDeployment;
    }

    //------------------ CLEANUP ------------------/

    private void deleteOnlineDeploymentResource(@Nonnull AzureMLHttpClient azureMLClient, @Nonnull AzureMLResourceIdentifier onlineDeploymentId) throws CodedException {
        // A blank name means the record holds no such resource. That is treated as nothing to do,
        // not as an error, and the same rule holds in the three methods below.
        if (StringUtils.isBlank(onlineDeploymentId.name)) {
            String noDeleteMessage = "No AzureML Online Deployment resource to delete.";
            logger.info(noDeleteMessage);
            return;
        }
        try {
            // Delete deployment under the online endpoint
            logger.debugV("Deleting Online Deployment '%s' in Online Endpoint '%s'.", onlineDeploymentId.name, onlineDeploymentId.parentResourceName);
            azureMLClient.deleteOnlineDeployment_NT(onlineDeploymentId);
        } catch (Exception e) {
            String message = String.format("Error deleting AzureML Online Deployment '%s' in Online Endpoint '%s' associated to the deployment '%s'.", onlineDeploymentId.name, onlineDeploymentId.parentResourceName, deployment.id);
            logger.error(message, e);
            // Any failure becomes a CodedException with the delete error code. The cause's message
            // is appended after the context text.
            throw new CodedException(ERR_API_DEPLOYER_AZUREML_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    /**
     * Used by disableDeployment, endpoint rollback and deleteResources_NT. It applies the same
     * blank-name rule and error wrapping as the method above.
     */
    private void deleteOnlineEndpointResource(@Nonnull AzureMLHttpClient azureMLClient, @Nonnull AzureMLResourceIdentifier onlineEndpointId) throws CodedException {
        if (StringUtils.isBlank(onlineEndpointId.name)) {
            String noDeleteMessage = "No AzureML Online Endpoint resource to delete.";
            logger.info(noDeleteMessage);
            return;
        }
        try {
            // Delete online endpoint and all relevant deployments
            azureMLClient.deleteOnlineEndpoint_NT(onlineEndpointId);
        } catch (Exception e) {
            String message = String.format("Error deleting AzureML Online Endpoint '%s' associated to the deployment '%s'.", onlineEndpointId.name, deployment.id);
            logger.error(message, e);
            throw new CodedException(ERR_API_DEPLOYER_AZUREML_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    /**
     * Environments and models are archived, while endpoints and online deployments are deleted. A
     * failed archive still reports the delete error code.
     */
    private void archiveEnvironmentResource(@Nonnull AzureMLHttpClient azureMLClient, @Nonnull AzureMLVersionedResourceIdentifier environmentId) throws CodedException {
        if (StringUtils.isBlank(environmentId.name)) {
            String noDeleteMessage = "No AzureML Environment resource to archive.";
            logger.info(noDeleteMessage);
            return;
        }
        try {
            azureMLClient.archiveEnvironment_NT(environmentId);
        } catch (Exception e) {
            String message = String.format("Error archiving AzureML Environment '%s' associated to the deployment '%s'.", environmentId.name, deployment.id);
            logger.error(message, e);
            throw new CodedException(ERR_API_DEPLOYER_AZUREML_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    /**
     * Same blank-name check and error wrapping as for environments, applied to a model.
     */
    private void archiveModelResource(@Nonnull AzureMLHttpClient azureMLClient, @Nonnull AzureMLVersionedResourceIdentifier modelId) throws CodedException {
        if (StringUtils.isBlank(modelId.name)) {
            String noDeleteMessage = "No AzureML Model resource to archive.";
            logger.info(noDeleteMessage);
            return;
        }
        try {
            azureMLClient.archiveModel_NT(modelId);
        } catch (Exception e) {
            String message = String.format("Error archiving AzureML Model '%s' associated to the deployment '%s'.", modelId.name, deployment.id);
            logger.error(message, e);
            throw new CodedException(ERR_API_DEPLOYER_AZUREML_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    /**
     * Archives the model created by this sync unless the previous deployment already used one with
     * the same name. Errors are only logged, so the caller's rethrow reports the original failure.
     * Example: previous m1 and new m2 archives m2; previous m2 and new m2 archives nothing; with
     * no previous model, the new one is archived.
     */
    private void rollbackModelIfNecessary(@Nonnull AzureMLHttpClient azureMLClient, @Nullable AzureMLModel previouslyDeployedModel, @Nonnull AzureMLModel justDeployedModel) {
        try {
            if (previouslyDeployedModel == null || !StringUtils.equals(previouslyDeployedModel.name, justDeployedModel.name)) {
                logger.debugV("Rolling back previously created AzureML Model '%s'.", justDeployedModel.name);
                archiveModelResource(azureMLClient, justDeployedModel.getResourceIdentifier());
                logger.debugV("Rollback for AzureML Model '%s' successful.", justDeployedModel.name);
            }
        } catch (Exception rollbackException) {
            logger.errorV(rollbackException, "Error rolling back previously created model %s", justDeployedModel.name);
        }
    }

    /**
     * Same rule as rollbackModelIfNecessary, applied to the environment created in this sync.
     */
    private void rollbackEnvironmentIfNecessary(@Nonnull AzureMLHttpClient azureMLClient, @Nullable AzureMLEnvironment previouslyDeployedEnvironment, @Nonnull AzureMLEnvironment justDeployedEnvironment) {
        try {
            if (previouslyDeployedEnvironment == null || !StringUtils.equals(previouslyDeployedEnvironment.name, justDeployedEnvironment.name)) {
                logger.debugV("Rolling back previously created AzureML Environment '%s'.", justDeployedEnvironment.name);
                archiveEnvironmentResource(azureMLClient, justDeployedEnvironment.getResourceIdentifier());
                logger.debugV("Rollback for AzureML Environment '%s' successful.", justDeployedEnvironment.name);
            }
        } catch (Exception rollbackException) {
            logger.errorV(rollbackException, "Error rolling back previously created environment %s", justDeployedEnvironment.name);
        }
    }

    /**
     * An endpoint that was only updated keeps the previous name, so it survives the rollback. Only
     * an endpoint created by this sync under a different name is deleted.
     */
    private void rollbackEndpointIfNecessary(@Nonnull AzureMLHttpClient azureMLClient, @Nullable AzureMLOnlineEndpoint previouslyDeployedOnlineEndpoint, @Nonnull AzureMLOnlineEndpoint justDeployedOnlineEndpoint) {
        try {
            if (previouslyDeployedOnlineEndpoint == null || !StringUtils.equals(previouslyDeployedOnlineEndpoint.name, justDeployedOnlineEndpoint.name)) {
                logger.debugV("Rolling back previously created AzureML Online Endpoint '%s'.", justDeployedOnlineEndpoint.name);
                deleteOnlineEndpointResource(azureMLClient, justDeployedOnlineEndpoint.getResourceIdentifier());
                logger.debugV("Rollback for AzureML Online Endpoint '%s' successful.", justDeployedOnlineEndpoint.name);
            }
        } catch (Exception rollbackException) {
            logger.errorV(rollbackException, "Error rolling back previously created Online Endpoint %s", justDeployedOnlineEndpoint.name);
        }
    }

    /**
     * Works the opposite way to the rollbacks. It deletes the previous deployment only when one
     * existed and the new one has a different name, and it lets failures propagate to
     * cleanupPreviousResources.
     */
    private void cleanupOnlineDeploymentIfNecessary(@Nonnull AzureMLHttpClient azureMLClient, @Nullable AzureMLOnlineDeployment previouslyDeployedOnlineDeployment, @Nonnull AzureMLOnlineDeployment justDeployedOnlineDeployment) throws CodedException {
        if (previouslyDeployedOnlineDeployment != null && !StringUtils.equals(previouslyDeployedOnlineDeployment.name, justDeployedOnlineDeployment.name)) {
            logger.debugV("Cleaning up AzureML Online Deployment '%s' used in previous deployment.", previouslyDeployedOnlineDeployment.name);

            deleteOnlineDeploymentResource(azureMLClient, previouslyDeployedOnlineDeployment.getResourceIdentifier());

            logger.debugV("Successfully cleaned up AzureML Online Deployment '%s'.", previouslyDeployedOnlineDeployment.name);
        }
    }

    /**
     * Runs after the new deployment info is saved. Each of the three cleanups is tried even if an
     * earlier one fails. Their messages are joined into one CodedException, and a failure here
     * does not undo the saved sync.
     */
    private void cleanupPreviousResources(@Nonnull AzureMLHttpClient azureMLClient, @Nonnull AzureMLDeploymentSummary deployedSummary, @Nonnull AzureMLDeploymentSummary updatedSummary) throws CodedException {
        List<Exception> errors = new ArrayList<>();
        // Delete previous online deployment
        try {
            cleanupOnlineDeploymentIfNecessary(azureMLClient, deployedSummary.onlineDeployment, updatedSummary.onlineDeployment);
        } catch (Exception e) {
            logger.errorV(e, "Error cleaning up previously existing Online Deployment '%s' in Online Endpoint '%s'.", updatedSummary.onlineDeployment.name, updatedSummary.onlineDeployment.endpointName);
            errors.add(e);
        }

        // Archive previous Environment
        try {
            // Both summaries must hold an environment, otherwise nothing is archived. The model
            // step below follows the same rule.
            if (deployedSummary.environment != null && updatedSummary.environment != null && !StringUtils.equals(deployedSummary.environment.name, updatedSummary.environment.name)) {
                logger.debugV("Cleaning up AzureML Environment '%s' used in previous deployment.", deployedSummary.environment.name);
                archiveEnvironmentResource(azureMLClient, deployedSummary.environment.getResourceIdentifier());
                logger.debugV("Successfully cleaned up AzureML Environment '%s'.", deployedSummary.environment.name);
            }
        } catch (Exception e) {
            logger.errorV(e, "Error cleaning up previously existing Environment '%s'.", updatedSummary.environment.name);
            errors.add(e);
        }

        // Archive previous Model
        try {
            if (deployedSummary.model != null && updatedSummary.model != null && !StringUtils.equals(deployedSummary.model.name, updatedSummary.model.name)) {
                logger.debugV("Cleaning up AzureML Model '%s' used in previous deployment.", deployedSummary.model.name);
                archiveModelResource(azureMLClient, deployedSummary.model.getResourceIdentifier());
                logger.debugV("Successfully cleaned up AzureML Model '%s'.", deployedSummary.model.name);
            }
        } catch (Exception e) {
            logger.errorV(e, "Error cleaning up previously existing Model '%s'.", updatedSummary.model.name);
            errors.add(e);
        }

        if (!errors.isEmpty()) {
            // Example: two failed cleanups give a two-line message, one line per failure, in the
            // order the cleanups ran.
            String consolidatedMessage = errors.stream().map(Throwable::getMessage).collect(Collectors.joining("\n"));
            throw new CodedException(ERR_API_DEPLOYER_AZUREML_DELETE_RESOURCE, consolidatedMessage);
        }
    }

    //------------------ SYNC ------------------/

    private void checkPreconditions(@Nonnull AzureMLDeploymentSummary deployedSummary) throws CodedException {
        // Blocks a sync while an existing online deployment is in any provisioning state other
        // than succeeded, failed or canceled. With no remote deployment there is nothing to check.
        // executeSync_NT calls this before the image build and before any resource creation.
        if (deployedSummary.onlineDeployment != null) {
            logger.debugV("Deployment exists in AzureML.");
            AzureMLOnlineDeployment.DeploymentProvisioningState deploymentState = deployedSummary.onlineDeployment.provisioningState;
            List<AzureMLOnlineDeployment.DeploymentProvisioningState> allowedStates = Arrays.asList(
                    AzureMLOnlineDeployment.DeploymentProvisioningState.SUCCEEDED,
                    AzureMLOnlineDeployment.DeploymentProvisioningState.FAILED,
                    AzureMLOnlineDeployment.DeploymentProvisioningState.CANCELED);
            if (!allowedStates.contains(deploymentState)) {
                String allowedStatesToString = allowedStates.stream().map(Object::toString).collect(Collectors.joining(", "));
                // The message lists the three allowed states in the order declared above.
                throw new CodedException(ERR_API_DEPLOYER_AZUREML_INCOMPATIBLE_STATE_FOR_ACTION_ENDPOINT, String.format("The AzureML deployment is not ready to be updated since it is in the state '%s'. Wait until the deployment is in one of the following states %s", deploymentState, allowedStatesToString));
            }
        }
    }

    /**
     * Returns the stored record, or else a new one filled here with the infra coordinates and,
     * when found, the tenant id. The new record is not saved here. While nothing is stored,
     * read-only callers therefore rebuild it and list subscriptions on every call.
     */
    private AzureMLDeploymentInfo getOrBuildDeploymentInfo(@Nonnull AzureMLHttpClient azureMLClient) throws IOException {
        AzureMLDeploymentInfo storedDeploymentInfo = deploymentInfoCRUDService.get(infra.id, deployment.id, AzureMLDeploymentInfo.class);
        if (!Objects.isNull(storedDeploymentInfo)) {
            return storedDeploymentInfo;
        }

        AzureMLDeploymentInfo deploymentInfo = new AzureMLDeploymentInfo(infra.id, deployment.id);
        deploymentInfo.azSubscription = infra.azSubscription;
        deploymentInfo.azResourceGroup = infra.azResourceGroup;
        deploymentInfo.azWorkspace = infra.azWorkspace;

        // The tenant id comes from the first listed subscription whose id equals the infra's. With
        // no match, azTenantId keeps whatever the constructor gave it.
        azureMLClient.retrieveSubscriptions_NT().stream().filter(subscription -> subscription.getSubscriptionId().equals(deploymentInfo.azSubscription)).map(subscription -> subscription.tenantId).findFirst().ifPresent(tenantId -> deploymentInfo.azTenantId = tenantId);
        return deploymentInfo;
    }

    /**
     * Deletes the remote endpoint first and saves only if that succeeds, so a failed delete leaves
     * the stored record unchanged. The endpoint name stays in the record, while the deployment
     * name is cleared.
     */
    private void disableDeployment(@Nonnull AzureMLHttpClient azureMLClient, @Nonnull AzureMLDeploymentInfo lastDeploymentInfo) throws CodedException, IOException {
        // Delete the online endpoint and forget the online deployment name
        deleteOnlineEndpointResource(azureMLClient, lastDeploymentInfo.getOnlineEndpointIdentifier());
        lastDeploymentInfo.azOnlineDeploymentName = null;

        logger.info("Updating deployment changes...");
        deploymentInfoCRUDService.save(lastDeploymentInfo);
        logger.info(String.format("Changes saved for deployment with id %s.", deployment.id));
    }

    /**
     * Runs the sync inside an Azure session and a temporary folder. The enabled path makes ten
     * progress increments: after retrieval, context, build, push, model, environment, endpoint,
     * deployment, save and cleanup. The disabled path makes two. Both counts match the step counts
     * set in startExecuteSync.
     */
    @Override
    protected AbstractAPIServiceDeploymentManager.SyncReport executeSync_NT(AuthCtx authCtx, DKUtils.SmartLogTailBuilder logTailBuilder, boolean rebuildCodeEnv) throws Exception {

        logger.warn("Prepare sync of deployment " + deployment.id);
        logger.info("Summary of the DSS resources used to update the deployment:");
        logger.infoV("Azure ML infra: %s", JSON.json(infra));
        logger.infoV("Azure ML deployment: %s", JSON.json(deployment));

        AbstractAPIServiceDeploymentManager.SyncReport ret = new AbstractAPIServiceDeploymentManager.SyncReport();

        // Created outside any try-with-resources and closed in the finally block. It therefore
        // outlives the session and the temporary folder, and it is closed on every exit, including
        // the early disabled return.
        AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, infra.authConnection, connectTimeout, socketTimeout);
        try {
            // The session is used to create Azure ML resources and to push the image. The HTTP
            // client handles reads, deletions and archiving.
            try (AzureSession session = AzureMLUtils.loginOrCheckAzure_NT(authCtx, infra.authConnection)) {
                // Prepare Docker context directory
                try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("api_deployer", deployment.id, true)) {

                    AzureMLDeploymentInfo lastDeploymentInfo = getOrBuildDeploymentInfo(azureMLClient);
                    // Build summary from local deployment configuration and from remote configuration
                    AzureMLDeploymentSummary storedSummary, deployedSummary;
                    try(AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Retrieving resource information from AzureML")) {
                        storedSummary = AzureMLDeploymentSummaryBuilder.buildFromLocalConfig(deployment, infra, getVariablesContext(), lastDeploymentInfo);
                        // Both summaries are taken once, before any change. Rollbacks and cleanup
                        // later compare against this deployedSummary snapshot.
                        deployedSummary = AzureMLDeploymentSummaryBuilder.buildFromRemoteConfig_NT(azureMLClient, lastDeploymentInfo);
                    }
                    FutureProgress.incrementState(1.0);

                    // A disabled deployment only removes the endpoint, and only if the record
                    // names one. It returns before the package check, the image build and any
                    // creation.
                    if (!deployment.enabled) {
                        if (StringUtils.isNotBlank(lastDeploymentInfo.azOnlineEndpointName)) {
                            String disablingMessage = String.format("Disabling deployment %s and removing AzureML Online Endpoint resource %s. The reference will be kept for the moment the deployment is re-enabled.", deployment.id, lastDeploymentInfo.azOnlineEndpointName);
                            logger.info(disablingMessage);
                            logTailBuilder.appendLine(disablingMessage);
                            disableDeployment(azureMLClient, lastDeploymentInfo);
                        } else {
                            String disabledMessage = String.format("Disabling deployment %s. No AzureML Online Endpoint resource to remove.", deployment.id);
                            logger.info(disabledMessage);
                            logTailBuilder.appendLine(disabledMessage);
                        }
                        FutureProgress.incrementState(1.0);
                        return ret;
                    }

                    // Checks package compatibility before any remote change, so an incompatible
                    // package fails the sync with nothing to roll back.
                    deployment.verifyPackageCompatibility(getPackageInfo_NT(authCtx));

                    // Here is what we are going to be updating
                    AzureMLDeploymentSummary updatedSummary = new AzureMLDeploymentSummary(storedSummary.infraId, storedSummary.deploymentId, storedSummary.azSubscription, storedSummary.azResourceGroup, storedSummary.azWorkspace, storedSummary.azTenantId);

                    // Check deployedSummary preconditions
                    checkPreconditions(deployedSummary);

                    // Prepare the Docker image context
                    File contextDir = apiDeployerImageBuilderService.prepareDockerImageContext(infra, deployment, deployment.getTargetId(), tmpDir);
                    // Second progress step, after the Docker context is prepared inside tmpDir.
                    FutureProgress.incrementState(1.0);

                    // Build a proxy configuration if needed
                    AzureMLConnection connection = (AzureMLConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
                    // Proxy settings from the connection are used only by the image push below.
                    ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);
                    // Build the Docker image within DSS server
                    ImageNameTags imageNameTags;
                    try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Building Docker image")){
                        imageNameTags = apiDeployerImageBuilderService.buildDockerImage(infra, deployment, getVariablesContext(), logTailBuilder, rebuildCodeEnv, contextDir);
                    }
                    FutureProgress.incrementState(1.0);
                    try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Pushing image to repository")){
                        // Ensure registry host
                        if (StringUtils.isBlank(getInfra().getRegistryHost())) {
                            // This check runs after the image build but before any Azure ML
                            // resource exists, so failing here needs no rollback.
                            throw ErrorContext.ice("The 'Registry host' is not defined in the infrastructure settings.");
                        }
                        // Tag and push image to configured container registry
                        Map<String, String> additionalEnv = session.getSessionEnv();
                        // The session's environment variables are passed to the push along with
                        // the proxy settings.
                        apiDeployerImageBuilderService.tagAndPushImage(authCtx, infra, logTailBuilder, imageNameTags, proxySettings, additionalEnv);
                    }
                    FutureProgress.incrementState(1.0);
                    // Create model and environment
                    try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating AzureML Model")){
                        logTailBuilder.appendLine("Creating AzureML Model...");
                        // Model creation has no rollback handler, since nothing created earlier in
                        // this sync needs undoing if it fails.
                        AzureMLModel model = createModel(session, tmpDir);
                        updatedSummary.model = model;
                        logTailBuilder.appendLine(String.format("AzureML Model created with name %s", model.name));
                    }
                    FutureProgress.incrementState(1.0);
                    try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating AzureML Environment")){
                        logTailBuilder.appendLine("Creating AzureML Environment...");
                        // If environment creation fails, only the model from this sync is rolled
                        // back.
                        AzureMLEnvironment environment = createEnvironment(session, tmpDir, imageNameTags);
                        updatedSummary.environment = environment;
                        logTailBuilder.appendLine(String.format("AzureML Environment created with name %s", environment.name));
                    } catch (Exception e) {
                        // Roll back what was created so far
                        rollbackModelIfNecessary(azureMLClient, deployedSummary.model, updatedSummary.model);
                        // The original exception is rethrown after rollback. Errors raised by the
                        // rollback itself are only logged.
                        throw e;
                    }
                    FutureProgress.incrementState(1.0);
                    try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating/Updating AzureML Online Endpoint")){
                        // Create Online Endpoint resource
                        logTailBuilder.appendLine("Creating/Updating AzureML Online Endpoint...");
                        // The stored endpoint is the desired state. The remote one, possibly null,
                        // decides between creating and updating.
                        AzureMLOnlineEndpoint onlineEndpoint = createOrUpdateOnlineEndpoint(session, tmpDir, deployedSummary.onlineEndpoint, storedSummary.onlineEndpoint);
                        updatedSummary.onlineEndpoint = onlineEndpoint;
                        logTailBuilder.appendLine(String.format("AzureML Online Endpoint created/updated with name %s", onlineEndpoint.name));
                    } catch (Exception e) {
                        // Roll back what was created so far
                        rollbackEnvironmentIfNecessary(azureMLClient, deployedSummary.environment, updatedSummary.environment);
                        rollbackModelIfNecessary(azureMLClient, deployedSummary.model, updatedSummary.model);
                        throw e;
                    }
                    FutureProgress.incrementState(1.0);
                    try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating/Updating AzureML Online Deployment")){
                        logTailBuilder.appendLine("Creating/Updating AzureML Online Deployment...");
                        // Reads updatedSummary's endpoint, model and environment, which the three
                        // steps above have filled.
                        AzureMLOnlineDeployment onlineDeployment = createOrUpdateOnlineDeployment(session, tmpDir, deployedSummary.onlineDeployment, storedSummary.onlineDeployment, updatedSummary);
                        updatedSummary.onlineDeployment = onlineDeployment;
                        logTailBuilder.appendLine(String.format("AzureML Online Deployment created/updated with name '%s' in Online Endpoint '%s'", onlineDeployment.name, onlineDeployment.endpointName));
                    } catch (Exception e) {
                        // Roll back what was created so far
                        rollbackEndpointIfNecessary(azureMLClient, deployedSummary.onlineEndpoint, updatedSummary.onlineEndpoint);
                        rollbackEnvironmentIfNecessary(azureMLClient, deployedSummary.environment, updatedSummary.environment);
                        rollbackModelIfNecessary(azureMLClient, deployedSummary.model, updatedSummary.model);
                        // Rollback runs in reverse order of creation: endpoint, then environment,
                        // then model. Each step removes only what this sync created under a new
                        // name.
                        throw e;
                    }
                    FutureProgress.incrementState(1.0);
                    try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Saving changes")){
                        // Update deployment info
                        logTailBuilder.appendLine("Updating deployment changes...");
                        // Fetch latest provisioning state and system data
                        try {
                            // Refreshes the summary from Azure ML to capture the provisioning
                            // state and system data. If that fails, the locally assembled summary
                            // is saved instead.
                            updatedSummary = AzureMLDeploymentSummaryBuilder.buildFromRemoteConfig_NT(azureMLClient, updatedSummary.asDeploymentInfo());
                        } catch (Exception e) {
                            logger.error("Unable to retrieve the deployed resources. The SystemData neither latest provisioning State will be stored.", e);
                        }
                        // From this save on, later failures no longer trigger rollback, because
                        // the new resources are now recorded as the deployment.
                        deploymentInfoCRUDService.save(updatedSummary.asDeploymentInfo());
                        logTailBuilder.appendLine(String.format("Changes saved for deployment with id %s.", deployment.id));
                    }
                    FutureProgress.incrementState(1.0);
                    logger.debugV("AzureML deployment successfully created/updated with the following summary:%n%s", JSON.pretty(updatedSummary));
                    // Cleanup previous resources which won't be used anymore
                    try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Cleaning previous deployment resources")){
                        logTailBuilder.appendLine("Cleaning resources from previous deployment...");
                        // Removes the previous online deployment, environment and model wherever
                        // this sync replaced them with differently named ones. A failure here
                        // surfaces after the record is already saved.
                        cleanupPreviousResources(azureMLClient, deployedSummary, updatedSummary);
                        logTailBuilder.appendLine(String.format("Successfully cleaned up previous deployment resources for deployment with id '%s'", deployment.id));
                    }
                    FutureProgress.incrementState(1.0);
                }
            }

            // This method sets no field on ret, so the enabled and disabled paths both return a
            // default report.
            return ret;
        } finally {
            azureMLClient.close();
        }
    }

    /**
     * Starts the sync as a future and returns its response. The future works out the step count,
     * runs the hooks and the sync, publishes an event when no error occurred, waits, and then
     * fetches the status.
     */
    @Override
    FutureResponse<AbstractAPIServiceDeploymentManager.SyncReport> startExecuteSync(@Nonnull final AuthCtx authCtx, boolean rebuildCodeEnv) throws Exception {
        neverEverDeployed.remove(deployment.id);
        // The log tail is shared: the sync appends lines to it, and getLog exposes it while the
        // future runs.
        final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(new DeploymentFutureThread<AbstractAPIServiceDeploymentManager.SyncReport>(authCtx) {
            @Override
            protected AbstractAPIServiceDeploymentManager.SyncReport compute() throws Exception {
                // Writes deployment and codeenv logs to the correct log file.
                try (AutoClosableAppenderWrapper appender = publishedAPIServicesService.getDeploymentsService().appendThreadLogsToLogFile(deployment)) {
                    // Example: an enabled deployment with at least one enabled pre hook and one
                    // enabled post hook gets 10 + 1 + 1 = 12 steps. A disabled deployment with no
                    // enabled hooks gets 2.
                    int steps;
                    if (deployment.enabled) {
                        steps = 10;
                    } else {
                        steps = 2;
                    }

                    // if any pre/post deployment hooks are enabled add a step for it
                    if (infra.deploymentHookSettings.preDeploymentHooks.stream().anyMatch(h -> h.enabled)) {
                        steps += 1;
                    }
                    if (infra.deploymentHookSettings.postDeploymentHooks.stream().anyMatch(h -> h.enabled)) {
                        steps += 1;
                    }

                    // The outer progress state uses this step count and wraps both the hooks and
                    // the sync.
                    try (FutureProgress.AutocloseableFutureProgressState fps = FutureProgress.pushAutoCloseableState("Updating deployment on AzureML", steps, FutureProgressState.StateUnit.NONE)) {
                        AbstractAPIServiceDeploymentManager.SyncReport report = executeHooksAndSync_NT(authCtx, logTailBuilder, rebuildCodeEnv, hookExecutionStatus);
                        // A failed pre hook ends the future with its report, so the event and the
                        // status fetch are both skipped.
                        if (report.preHookFailed) {
                            logger.debug("A pre deployment hook failed, not fetching the status of the deployment.");
                            return report;
                        }
                        // The update event is published for any maximum severity other than ERROR,
                        // including a null one.
                        if (!InfoMessage.Severity.ERROR.equals(report.maxSeverity)) {
                            pubSub.publish(new APIDeployerDeploymentUpdatedWithoutErrorsEvent(deployment.id, deployment.infraId));
                        }
                        try (FutureProgress.AutocloseableFutureProgressState fps2 = FutureProgress.pushAutoCloseableState("Fetching status")) {
                            Params p = DKUApp.getParams();
                            // Example: with the parameter unset, the default of 5 seconds gives a
                            // sleep of 5000 ms. The product is computed as a long.
                            long waitTimeBeforeHeavyStatusInSec = p.getLongParam(WAIT_TIME_BEFORE_HEAVY_STATUS_AFTER_SYNC_IN_SECONDS_CONFIG_KEY, DEFAULT_WAIT_TIME_BEFORE_HEAVY_STATUS_AFTER_SYNC_IN_SECONDS);
                            // After the pause, the heavy status is fetched with test queries. Its
                            // return value is discarded, and Azure ML errors end up in that status
                            // rather than being thrown.
                            Thread.sleep(waitTimeBeforeHeavyStatusInSec * 1000);
                            // Once the deployment is synced, immediately fetch the status
                            getStatus_NT(authCtx, true);
                            return report;
                        }
                    }
                }
            }

            @Override public FuturePayload getPayload() {
                // Payload type and label under which this future is listed.
                return FuturePayload.newSimple("sync_azureml_api_deployment", "Sync AzureML deployment: " + deployment.id);
            }

            @Override public SmartLogTail getLog() {
                return logTailBuilder.get();
            }

        }, 0L, new TypeToken<FutureResponse<AbstractAPIServiceDeploymentManager.SyncReport>>() {});
    }

    @Override
    public void deleteResources_NT(AuthCtx authCtx) throws CodedException, IOException {
        // Without a stored record, nothing remote is deleted and no error is raised.
        AzureMLDeploymentInfo deploymentInfo = deploymentInfoCRUDService.get(deployment.infraId, deployment.id, AzureMLDeploymentInfo.class);
        try {
            try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, infra.authConnection, connectTimeout, socketTimeout)) {
                if (!Objects.isNull(deploymentInfo)) {
                    AzureMLResourceIdentifier onlineEndpointId = deploymentInfo.getOnlineEndpointIdentifier();
                    // Deletes the endpoint first, then the environment, then the model. Each step
                    // throws on failure, so the record is deleted only after all three succeed,
                    // and a failure leaves it in place.
                    deleteOnlineEndpointResource(azureMLClient, onlineEndpointId);
                    AzureMLVersionedResourceIdentifier environmentId = deploymentInfo.getEnvironmentIdentifier();
                    archiveEnvironmentResource(azureMLClient, environmentId);
                    AzureMLVersionedResourceIdentifier modelId = deploymentInfo.getModelIdentifier();
                    archiveModelResource(azureMLClient, modelId);
                    deploymentInfoCRUDService.delete(deployment.infraId, deployment.id);
                }
            }
        } catch (AzureMLUtils.AzureAuthenticationException e) {
            // Login errors and connection-access errors are converted to CodedException with their
            // codes kept. Other IOExceptions propagate unchanged.
            throw new CodedException(e.getCode(), "Error while trying to login into Azure.", e);
        } catch (DKUSecurityException e) {
            throw new CodedException(e.getCode(), "Error while accessing connection details", e);
        }
    }

    /**
     * Static and therefore shared by all instances. It is returned by getLogger and used
     * throughout this class.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.azureml.manager");

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected AbstractFullyManagedAPIDeployment getDeployment() {
        return deployment;
    }

    @Override
    protected AbstractFullyManagedAPIDeploymentInfra getInfra() {
        return infra;
    }

    /**
     * Returns the manager built in the constructor from the overridden deployment.
     */
    @Override
    protected FullyManagedAPIServiceDeploymentConfigManager getConfigManager() {
        return deploymentConfigManager;
    }
}
