/*
 * Deploys an API service to Vertex AI and keeps it in step with the local deployment settings. A
 * sync runs as a background future. It builds and pushes a Docker image and always creates a new
 * Vertex AI model. It then creates, updates or recreates the endpoint and deploys the model on it.
 * Next it saves the new resource ids through DeploymentInfoCRUDService, and only then deletes the
 * superseded endpoint and model. Most methods follow one pattern: read the stored deployment info,
 * get Google credentials from the infra connection, then compare a local summary built from config
 * with a remote summary read from GCP. Status checks, resource deletion, diagnosis bundles and
 * test queries reuse the stored info to find the remote resources.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.apideployer.datamodel.actual.vertexai.VertexAIDataModelBuilder;
import com.daltetra.dip.apideployer.datamodel.actual.vertexai.VertexAIDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.vertexai.VertexAIDeploymentLocalSummary;
import com.daltetra.dip.apideployer.datamodel.actual.vertexai.VertexAIDeploymentRemoteSummary;
import com.daltetra.dip.apideployer.datamodel.actual.vertexai.VertexAIDeploymentStatusReporter;
import com.daltetra.dip.apideployer.datamodel.actual.vertexai.comparator.VertexAIDeployedModelComparator;
import com.daltetra.dip.apideployer.datamodel.actual.vertexai.comparator.VertexAIEndpointComparator;
import com.daltetra.dip.apideployer.datamodel.config.VertexAIAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.apideployer.deploymentinfo.DeploymentInfoCRUDService;
import com.daltetra.dip.apideployer.deploymentinfo.VertexAIDeploymentInfo;
import com.daltetra.dip.apideployer.engine.DeploymentFutureThread;
import com.daltetra.dip.apideployer.infra.AbstractInfrasService;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAICreateEndpointRequest;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAICreateModelRequest;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIDeployedModel;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIDeployedModelConfig;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIEndpoint;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIEndpointConfig;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModel;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModelConfig;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModelInternalConfig;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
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
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.DeployedModel;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.Endpoint;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.Model;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.lambda.client.BaseLambdaTestAPIClient;
import com.daltetra.lambda.client.VertexAILambdaTestAPIClient;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class VertexAIDeploymentManager extends AbstractFullyManagedAPIServiceDeploymentManager {
    /**
     * Maximum length passed to generateDeploymentConfigName when a new endpoint id must be
     * generated because the deployment has no custom endpoint id.
     */
    private static final int ENDPOINT_ID_MAX_LENGTH = 63;
    /**
     * Maximum length passed to generateDeploymentConfigName for the display name of each new
     * Vertex AI model.
     */
    private static final int MODEL_DISPLAY_NAME_MAX_LENGTH = 128;

    /**
     * The deployment is held after its override settings have been applied in the constructor, so
     * every method here reads the overridden values.
     */
    private final VertexAIAPIDeployment deployment;
    private final VertexAIAPIDeploymentInfra infra;
    /**
     * Builds the names used for new resources; it is created once per manager from the deployment,
     * the infra and the variables context.
     */
    private final VertexAIDeploymentConfigManager deploymentConfigManager;

    /**
     * Filled by the SpringUtils autowire call at the end of the constructor; it is null before
     * that call.
     */
    @Autowired
    private DeploymentInfoCRUDService deploymentInfoService;

    @Autowired
    private APIDeployerImageBuilderService apiDeployerImageBuilderService;

    public VertexAIDeploymentManager(VertexAIAPIDeployment deployment, VertexAIAPIDeploymentInfra infra, int connectTimeout, int socketTimeout) {
        super(connectTimeout, socketTimeout);
        this.deployment = deployment;
        // Overrides take the infra as input, and they run before the infra field and the config
        // manager are set.
        this.deployment.overrideSettings.applyToDeployment(this.deployment, infra);
        this.infra = infra;
        this.deploymentConfigManager = new VertexAIDeploymentConfigManager(deployment, this.infra, getVariablesContext());

        // Injects deploymentInfoService and apiDeployerImageBuilderService. Until this line both
        // fields are null.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected VertexAIAPIDeployment getDeployment() {
        return deployment;
    }

    @Override
    protected VertexAIDeploymentConfigManager getConfigManager() {
        return deploymentConfigManager;
    }

    @Override
    protected VertexAIAPIDeploymentInfra getInfra() {
        return infra;
    }

    @Override
    protected VertexAIDeploymentStatusReporter getDeploymentStatusReporter() {
        // A new reporter is built on each call from the deployment id and infra id, so it carries
        // no state between checks.
        return new VertexAIDeploymentStatusReporter(deployment.id, deployment.infraId);
    }

    @Nonnull
    private VertexAIDeploymentInfo getDeploymentInfo() throws IOException {
        VertexAIDeploymentInfo existingReferences = deploymentInfoService.get(getInfra().id, getDeployment().id, VertexAIDeploymentInfo.class);
        return (VertexAIDeploymentInfo) ObjectUtils.defaultIfNull(existingReferences, new VertexAIDeploymentInfo(infra, deployment));
    }

    @Override
    public DeploymentStatusReport getFullCheckReport_NT(AuthCtx authCtx) throws IOException, URISyntaxException, DKUSecurityException {
        VertexAIModelDeploymentConnection connection = ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        GoogleCredentials credentials;
        try {
            credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);
        } catch (Exception e) {
            // The credentials failure is logged here and the same exception is rethrown, so
            // callers see its original type.
            this.getLogger().error("Error while trying to get Google credentials.", e);
            throw e;
        }
        VertexAIDeploymentInfo deploymentInfo = getDeploymentInfo();
        VertexAIDeploymentLocalSummary localSummary = VertexAIDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, getVariablesContext(), deploymentInfo);
        VertexAIDeploymentRemoteSummary remoteSummary = VertexAIDeploymentRemoteSummary.buildFromRemoteConfig_NT(
                deploymentInfo,
                credentials,
                connection);
        return getDeploymentStatusReporter().computeFullCheck(localSummary, remoteSummary, deployment.enabled);
    }

    @Override
    public VertexAIDeploymentHeavyStatus getStatus_NT(AuthCtx authCtx, boolean withTestQueries) throws IOException, DKUSecurityException, URISyntaxException {
        return getStatus_NT(authCtx, withTestQueries, null);
    }

    @Override
    public VertexAIDeploymentHeavyStatus getStatus_NT(AuthCtx authCtx, boolean withTestQueries, @Nullable String overridingConnectionName) throws IOException, DKUSecurityException, URISyntaxException {
        VertexAIDeploymentHeavyStatus status = new VertexAIDeploymentHeavyStatus(deployment.id, deployment.infraId);
        status.packages = publishedAPIServicesService.listPublishedPackages_Check_NT(deployment.publishedServiceId, authCtx);
        // A non-null overriding connection name replaces the infra's auth connection for this call
        // only. For example, passing "other" reads the remote endpoint with that connection's
        // credentials.
        String usedConnection = overridingConnectionName != null ? overridingConnectionName : infra.authConnection;
        VertexAIDeploymentInfo deploymentInfo = getDeploymentInfo();
        VertexAIModelDeploymentConnection connection = ExternalInfrasUtils.getAndCheckConnection(authCtx, usedConnection);
        GoogleCredentials credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);
        VertexAIDeploymentLocalSummary localSummary = VertexAIDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, getVariablesContext(), deploymentInfo);
        // A missing remote endpoint becomes null, and checkEndpointHealth receives it that way
        // instead of failing here.
        Endpoint remoteEndpoint = VertexAIUtils.from(deploymentInfo.gcpRegion, deploymentInfo.gcpProjectId, credentials, connection).getEndpoint_NT(deploymentInfo.vertexAIEndpointId).orElse(null);
        status.endpoints = status.summarizeEndpoints(deployment, withTestQueries);
        status.checkEndpointHealth(localSummary, remoteEndpoint, deployment.enabled);
        return status;
    }

    @Override
    FutureResponse<SyncReport> startExecuteSync(@Nonnull final AuthCtx authCtx, final boolean rebuildCodeEnv) throws Exception {
        neverEverDeployed.remove(deployment.id);

        final DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();

        return futureService.runFuture(new DeploymentFutureThread<SyncReport>(authCtx) {
            @Override
            protected SyncReport compute() throws Exception {
                try (AutoClosableAppenderWrapper appender = publishedAPIServicesService.getDeploymentsService().appendThreadLogsToLogFile(deployment)) {
                    // The progress total must match the increments made during the sync. An
                    // enabled deployment makes 8 calls to incrementState in executeSync_NT and a
                    // disabled one makes 1. One extra step is added for each hook list that has an
                    // enabled hook. Example: enabled, with an enabled pre hook and post hook,
                    // gives 8 + 1 + 1 = 10.
                    int steps = deployment.enabled ? 8 : 1;
                    if (infra.deploymentHookSettings.preDeploymentHooks.stream().anyMatch(h -> h.enabled))
                        steps++;
                    if (infra.deploymentHookSettings.postDeploymentHooks.stream().anyMatch(h -> h.enabled))
                        steps++;
                    try (FutureProgress.AutocloseableFutureProgressState  progressState = FutureProgress.pushAutoCloseableState("Updating deployment on Vertex AI", steps, FutureProgressState.StateUnit.NONE)) {
                        SyncReport report = executeHooksAndSync_NT(authCtx, logTailBuilder, rebuildCodeEnv, hookExecutionStatus);

                        // A failed pre-deployment hook returns the report as is, so no event is
                        // published and no status is fetched.
                        if (report.preHookFailed) {
                            logger.debug("A pre deployment hook failed, not fetching the status of the deployment.");
                            return report;
                        }

                        // The event goes out for any report whose highest severity is below ERROR,
                        // so a report with warnings still publishes it.
                        if (!InfoMessage.Severity.ERROR.equals(report.maxSeverity)) {
                            pubSub.publish(new APIDeployerDeploymentUpdatedWithoutErrorsEvent(deployment.id, deployment.infraId));
                        }

                        // Fresh status
                        getStatus_NT(authCtx, true);
                        return report;
                    }
                }
            }

            @Override
            public FuturePayload getPayload() {
                // The payload identifies this future by a fixed type key and the deployment id.
                return FuturePayload.newSimple("sync_vertexai_api_deployment", "Sync Vertex AI deployment: " + deployment.id);
            }

            @Override
            public SmartLogTail getLog()  {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<SyncReport>>() {});

    }

    @Override
    public void deleteResources_NT(AuthCtx authCtx) throws CodedException, IOException {
        VertexAIDeploymentInfo deploymentInfo = getDeploymentInfo();
        VertexAIModelDeploymentConnection connection;
        try {
            connection = ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        } catch (DKUSecurityException e) {
            String message = "Error while accessing connection details";
            logger.error(message, e);
            // The security exception's own code is kept on the CodedException, and only the
            // message is replaced.
            throw new CodedException(e.getCode(), message, e);
        }

        GoogleCredentials credentials;
        try {
            credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);
        } catch (URISyntaxException | DKUSecurityException | IOException e) {
            String message = "Error while trying to acquire credentials for GCP.";
            logger.error(message, e);
            // Every credential failure type is mapped to the Vertex AI credentials error code.
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_VERTEXAI_GET_CREDENTIALS_FAILED, message, e);
        }
        deleteDeployedModelsAndEndpointResources(deploymentInfo, credentials, connection);
        deleteModelResource(deploymentInfo, credentials, connection);

        this.deploymentInfoService.delete(deployment.infraId, deployment.id);
    }

    @Override
    protected SyncReport executeSync_NT(
            AuthCtx authCtx,
            DKUtils.SmartLogTailBuilder logTailBuilder,
            boolean rebuildCodeEnv
    ) throws Exception {
        logger.warn("Prepare sync of deployment " + deployment.id);
        logger.info("Summary of the DSS resources used to update the deployment:");
        logger.infoV("Vertex AI infra: %s", JSON.json(infra));
        logger.infoV("Vertex AI deployment: %s", JSON.json(deployment));
        final SyncReport ret = new SyncReport();

        // The temp folder holds the Docker build context and is removed when this block exits, on
        // success or failure.
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("api_deployer", deployment.id, true)) {
            VertexAIDeploymentInfo deploymentInfo = getDeploymentInfo();
            VertexAIModelDeploymentConnection connection = ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
            GoogleCredentials credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);

            // On the disabled path the endpoint and model are kept; only the deployed models are
            // removed, and one progress step is counted to match the total set in
            // startExecuteSync.
            if (!deployment.enabled) {
                disableDeployment(credentials, connection, deploymentInfo, logTailBuilder);
                FutureProgress.incrementState(1);
                return ret;
            }

            // Package compatibility is checked before any image is built or any remote resource is
            // touched.
            deployment.verifyPackageCompatibility(getPackageInfo_NT(authCtx));

            // Both summaries describe the resources recorded before this sync. They are later used
            // to decide whether new resources differ from the old ones, for rollback and for
            // cleanup.
            VertexAIDeploymentLocalSummary localSummary = VertexAIDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, getVariablesContext(), deploymentInfo);
            logger.debug("Gathering the information of the deployment from GCP");
            VertexAIDeploymentRemoteSummary remoteSummary = VertexAIDeploymentRemoteSummary.buildFromRemoteConfig_NT(
                    deploymentInfo,
                    credentials,
                    connection
            );

            // The Docker build context is created inside tmpDir, so it is deleted together with
            // it.
            File contextDir = apiDeployerImageBuilderService.prepareDockerImageContext(infra, deployment, deployment.getTargetId(), tmpDir);
            Map<String, String> additionalEnv = new HashMap<>();
            // Fills additionalEnv with the variables the image push uses, based on the build
            // context and the credentials.
            VertexAIUtils.prepareEnvForPush_NT(contextDir, credentials, additionalEnv);
            FutureProgress.incrementState(1);

            ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);

            APIDeployerImageBuilderService.ImageNameTags imageNameTags;
            try (FutureProgress.AutocloseableFutureProgressState progressState = FutureProgress.pushAutoCloseableState("Building Docker image")) {
                imageNameTags = apiDeployerImageBuilderService.buildDockerImage(infra, deployment, getVariablesContext(), logTailBuilder, rebuildCodeEnv, contextDir);
            }
            FutureProgress.incrementState(1);

            try (FutureProgress.AutocloseableFutureProgressState progressState = FutureProgress.pushAutoCloseableState("Pushing image to repository")) {
                // A blank registry host fails the sync before the push, while the pushed image
                // still does not exist remotely.
                if (StringUtils.isBlank(getInfra().getRegistryHost())) {
                    throw ErrorContext.ice("The 'Registry host' is not defined in the infrastructure settings.");
                }
                apiDeployerImageBuilderService.tagAndPushImage(authCtx, infra, logTailBuilder, imageNameTags, proxySettings, additionalEnv);
            }
            FutureProgress.incrementState(1);


            // No rollback is needed if model creation fails, since nothing new exists yet on
            // Vertex AI.
            Model model;
            try (FutureProgress.AutocloseableFutureProgressState progressState = FutureProgress.pushAutoCloseableState("Creating Vertex AI Model")) {
                logTailBuilder.appendLine("Creating Vertex AI Model...");
                model = createModel(credentials, connection, imageNameTags);
                logTailBuilder.appendLine(String.format("Vertex AI model created with name %s", model.getName()));
            }
            FutureProgress.incrementState(1);
            Endpoint endpoint;
            try (FutureProgress.AutocloseableFutureProgressState progressState = FutureProgress.pushAutoCloseableState("Creating Vertex AI Endpoint")) {
                logTailBuilder.appendLine("Creating/Updating Vertex AI Endpoint...");
                // The stored endpoint and the live endpoint are both passed in, so the method can
                // tell a first deployment, a manually deleted endpoint, or a drifted one apart.
                endpoint = createOrUpdateEndpoint(localSummary.endpoint, remoteSummary.endpoint, credentials, connection);
                logTailBuilder.appendLine(String.format("Vertex AI Endpoint created/updated with name %s", endpoint.getName()));
            } catch (Exception e) {
                deleteNewModelAfterFailure(model, localSummary.model, credentials, connection);
                throw e;
            }
            FutureProgress.incrementState(1);

            DeployedModel deployedModel;
            try (FutureProgress.AutocloseableFutureProgressState progressState = FutureProgress.pushAutoCloseableState("Creating Vertex AI DeployedModel")) {
                logTailBuilder.appendLine("Creating/Updating Vertex AI DeployedModel...");
                deployedModel = createOrUpdateDeployedModel(localSummary.deployedModel, model, endpoint, credentials, connection);
                logTailBuilder.appendLine(String.format("Vertex AI DeployedModel created/updated with id %s", deployedModel.getId()));
            } catch (Exception e) {
                // The rollback runs endpoint first, then model. Each helper skips a resource that
                // matches the stored one, so resources from the previous sync stay in place.
                deleteNewEndpointAfterFailure(endpoint, localSummary.endpoint, credentials, connection);
                deleteNewModelAfterFailure(model, localSummary.model, credentials, connection);
                throw e;
            }
            FutureProgress.incrementState(1);

            try (FutureProgress.AutocloseableFutureProgressState progressState = FutureProgress.pushAutoCloseableState("Saving changes")) {
                logTailBuilder.appendLine("Updating deployment changes...");
                // The new info is saved before the old resources are deleted. The deletion helpers
                // log their errors and do not rethrow, so a cleanup failure leaves the saved info
                // pointing at the new resources and the sync still succeeds.
                VertexAIDeploymentInfo newDeploymentInfo = new VertexAIDeploymentInfo(infra, deployment, model, endpoint, deployedModel);
                this.deploymentInfoService.save(newDeploymentInfo);
                logTailBuilder.appendLine(String.format("Changes saved for deployment with id %s.", deployment.id));
            }
            FutureProgress.incrementState(1);
            try (FutureProgress.AutocloseableFutureProgressState progressState = FutureProgress.pushAutoCloseableState("Delete old Vertex resources")) {
                logTailBuilder.appendLine("Deleting previous Vertex resources...");
                // The previous endpoint is deleted only when its full name differs from the one
                // now in use; an endpoint updated or recreated under the same id is kept.
                deletePreviousEndpoint(localSummary.endpoint, endpoint, credentials, connection);
                deletePreviousModel(localSummary.model, model, credentials, connection);
                logTailBuilder.appendLine("Previous Vertex resources deleted.");
            }
            FutureProgress.incrementState(1);
        }

        return ret;
    }

    @Override
    protected String diagnosisInternal(AuthCtx authCtx, File tmpDir, String fileFriendlyLocalNow, FutureThreadBase<?> future) throws Exception {
        logger.infoV("Generating diagnostic of  %s...", deployment.id);
        VertexAIDeploymentInfo deploymentInfo = this.deploymentInfoService.get(getInfra().id, getDeployment().id, VertexAIDeploymentInfo.class);
        if (deploymentInfo == null) {
            String message = "DSS deployment has not been deployed on Vertex AI";
            logger.error(message);
            throw new Exception(message);
        }

        VertexAIModelDeploymentConnection connection;
        try {
            connection = ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        } catch (DKUSecurityException e) {
            String message = "Error while accessing connection details";
            logger.error(message, e);
            throw new CodedException(e.getCode(), message, e);
        }
        GoogleCredentials credentials;
        try {
            credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);
        } catch (URISyntaxException | DKUSecurityException | IOException e) {
            String message = "Error while trying to acquire credentials for GCP.";
            logger.error(message, e);
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_VERTEXAI_GET_CREDENTIALS_FAILED, message, e);
        }

        JSON.prettyToFile(deployment, new File(tmpDir, "deployment.json"));
        JSON.prettyToFile(deploymentInfo, new File(tmpDir, "deployment-info.json"));
        // infra.json is written only for infra admins; deployment.json and deployment-info.json
        // are always written.
        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.infoV("Diagnosis requested by a user with admin permissions on infra. Including %s configuration file.", "infra.json");
            JSON.prettyToFile(this.infra, new File(tmpDir, "infra.json"));
        } else {
            logger.infoV("Diagnosis requested by a user without admin permissions on infra. Not including configuration file %s.", "infra.json");
        }
        // Aborting between stages throws, so no later files are written.
        if (future.isAborted()) throw new InterruptedException("Diagnosis aborted");

        FutureProgress.incrementState(1);
        logger.info("Fetch summaries of Vertex AI resources");
        VertexAIDeploymentLocalSummary localSummary = VertexAIDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, getVariablesContext(), deploymentInfo);
        VertexAIDeploymentRemoteSummary remoteSummary = VertexAIDeploymentRemoteSummary.buildFromRemoteConfig_NT(deploymentInfo, credentials, connection);
        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.info("Diagnosis requested by a user with admin permissions on infra. Including local and remote summary files.");
            JSON.prettyToFile(localSummary, new File(tmpDir, "local-summary.json"));
            JSON.prettyToFile(remoteSummary, new File(tmpDir, "remote-summary.json"));
        } else {
            logger.info("Diagnosis requested by a user without admin permissions on infra. Not including local and remote summary files.");
        }
        // The status report is written for every user, even when the summaries it was built from
        // are not.
        DeploymentStatusReport statusReport = getDeploymentStatusReporter().computeFullCheck(localSummary, remoteSummary, deployment.enabled);
        JSON.prettyToFile(statusReport, new File(tmpDir, "status-report.json"));
        if (future.isAborted()) throw new InterruptedException("Diagnosis aborted");

        FutureProgress.incrementState(1);
        logger.info("Fetch versions");
        JsonObject versions = new JsonObject();
        versions.addProperty("dss-version", DKUApp.getDSSVersion().product_version);
        // The gcloud CLI is run with the process environment. Its version output is stored as
        // parsed JSON.
        DKUtils.ExecutionResults cmdResult = DKUtils.execAndGetOutputAndErrors(new String[]{"gcloud", "version", "--format=json"}, System.getenv());
        JsonObject gcloudVersion;
        // Any nonzero exit code, say 127, stores an object holding only the error output under
        // "error" and logs a warning. The diagnosis continues in this case.
        if (cmdResult.rv != 0) {
            gcloudVersion = new JsonObject();
            gcloudVersion.addProperty("error", cmdResult.err);
            logger.warn("Failed to get gcloud version: " + JSON.json(cmdResult));
        } else {
            gcloudVersion = JSON.parse(cmdResult.out, JsonObject.class);
        }
        versions.add("gcloud-cli-versions", gcloudVersion);
        JSON.prettyToFile(versions, new File(tmpDir, "versions.json"));
        if (future.isAborted()) throw new InterruptedException("Diagnosis aborted");

        FutureProgress.incrementState(1);
        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.info("User has infra admin permissions ; adding deployment logs");
            final File logsDir = DKUFileUtils.getWithin(tmpDir, "deployment-logs");
            DKUFileUtils.mkdirs(logsDir);
            // Each deployment log file is copied into the deployment-logs subfolder, which is
            // created first.
            for (Path path : apiServiceDeploymentsService.listLogFiles(deployment)) {
                FileUtils.copyFileToDirectory(path.toFile(), logsDir);
            }
        } else {
            logger.info("User does not have infra admin permissions ; not adding deployment logs");
        }
        // Only the folder name is returned, not a path.
        return tmpDir.getName();
    }

    @Override
    public BaseLambdaTestAPIClient.TestResponses runTestQueries_NT(AuthCtx authCtx,
                                            String deployedServiceId,
                                            APIServiceDeploymentHeavyStatus.EndpointSummary endpoint,
                                            AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus lightStatus,
                                            APIServiceDeploymentHeavyStatus heavyStatus,
                                            List<TestQuery> allQueries
    ) throws IOException, DKUSecurityException, URISyntaxException {
        VertexAIDeploymentInfo deploymentInfo = getDeploymentInfo();
        return VertexAILambdaTestAPIClient.runQueries_NT(authCtx, infra, deploymentInfo.gcpProjectId, deploymentInfo.gcpRegion, deploymentInfo.vertexAIEndpointId, endpoint, allQueries);
    }

    /**
     * Builds the Vertex AI client from the region and project in the given deployment info. The
     * connection may be null.
     */
    private static VertexAIUtils getUtils(VertexAIDeploymentInfo deploymentInfo, GoogleCredentials credentials, @Nullable VertexAIModelDeploymentConnection connection) {
        return VertexAIUtils.from(deploymentInfo.gcpRegion, deploymentInfo.gcpProjectId, credentials, connection);
    }

    /**
     * Undeploys the models on the stored endpoint, clears the stored deployed-model id and saves
     * the info. The endpoint and model ids stay recorded. If undeploying throws, the info is not
     * saved.
     */
    private void disableDeployment(GoogleCredentials credentials, VertexAIModelDeploymentConnection connection, VertexAIDeploymentInfo deploymentInfo, DKUtils.SmartLogTailBuilder logTailBuilder) throws CodedException, IOException {
        String disablingMessage = String.format("Deployment %s disabled, removing deployed models.", deployment.id);
        logger.info(disablingMessage);
        logTailBuilder.appendLine(disablingMessage);

        String endpointId = deploymentInfo.vertexAIEndpointId;
        undeployModels(endpointId, deploymentInfo, logTailBuilder, credentials, connection);
        logTailBuilder.appendLine("Saving deployment changes...");
        deploymentInfo.vertexAIDeployedModelId = null;
        this.deploymentInfoService.save(deploymentInfo);
        logTailBuilder.appendLine(String.format("Changes saved for deployment %s.", deployment.id));
    }

    private void deleteDeployedModelsAndEndpointResources(
            VertexAIDeploymentInfo deploymentInfo,
            GoogleCredentials credentials,
            VertexAIModelDeploymentConnection connection
    ) throws CodedException {
        String endpointId = deploymentInfo.vertexAIEndpointId;
        if (StringUtils.isBlank(endpointId)) {
            logger.info("No endpoint resource to delete.");
            return;
        }
        try {
            logger.info("Deleting Vertex AI endpoint with id " + endpointId);
            getUtils(deploymentInfo, credentials, connection).undeployModelsThenDeleteEndpoint_NT(endpointId);
            logger.info("Endpoint " + endpointId + " deleted.");
        } catch (Exception e) {
            String message = String.format("Error deleting Vertex AI Endpoint '%s' associated to the deployment '%s'.", endpointId, deployment.id);
            logger.error(message, e);
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    private void deleteModelResource(
            VertexAIDeploymentInfo deploymentInfo,
            GoogleCredentials credentials,
            VertexAIModelDeploymentConnection connection
    ) throws CodedException {
        String modelId = deploymentInfo.vertexAIModelId;
        if (StringUtils.isBlank(modelId)) {
            logger.info("No model resource to delete.");
            return;
        }
        try {
            logger.info("Deleting Vertex AI model with id " + modelId);
            getUtils(deploymentInfo, credentials, connection).deleteModel_NT(modelId);
            logger.info("Model " + modelId + " deleted.");
        } catch (Exception e) {
            logger.error(String.format("Error deleting Vertex AI Model '%s' associated to the deployment '%s'.", modelId, deployment.id), e);
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE, String.format("Error deleting Vertex AI Model '%s' associated to the deployment '%s'.", modelId, deployment.id) + " " + e.getMessage());
        }
    }

    private void undeployModels(@Nullable String endpointId, @Nonnull VertexAIDeploymentInfo deploymentInfo, @Nullable DKUtils.SmartLogTailBuilder logTailBuilder, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws CodedException {
        // The log tail builder is optional, and every append is guarded. A blank endpoint id means
        // there is nothing to undeploy, which counts as success.
        if (StringUtils.isBlank(endpointId)) {
            String noDeleteMessage = "No Vertex AI endpoint found so no models to undeploy.";
            logger.info(noDeleteMessage);
            if (logTailBuilder != null) logTailBuilder.appendLine(noDeleteMessage);
            return;
        }

        try {
            if (logTailBuilder != null) logTailBuilder.appendLine("Undeploy models associated with Vertex AI endpoint " + endpointId);
            getUtils(deploymentInfo, credentials, connection).undeployModels_NT(endpointId);
            if (logTailBuilder != null) logTailBuilder.appendLine("Models associated to Vertex AI endpoint " + endpointId + " undeployed.");
        } catch (Exception e) {
            String message = String.format("Error undeploying models associated to Vertex AI Endpoint '%s' on the deployment '%s'.", endpointId, deployment.id);
            if (logTailBuilder != null) logTailBuilder.appendLine(message);
            logger.error(message, e);
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    private void deleteNewModelAfterFailure(@Nonnull Model newModel, @Nullable VertexAIModel oldModel, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) {
        // Rolls back a model created during a failed sync. It is deleted when there is no stored
        // model or when its full name differs from the stored one. Rollback errors are only
        // logged, so the exception that triggered the rollback is the one that propagates.
        String newModelFullName = newModel.getName();
        try {
           if (oldModel == null || !VertexAIUtils.areModelFullNamesEqual(newModelFullName, oldModel.getFullName(), true)) {
               logger.debugV("Rolling back to previously created model. Deleting unused model %s", newModelFullName);
               String newModelId = VertexAIUtils.extractModelId(newModelFullName);
               this.getUtils(getDeploymentInfo(), credentials, connection).deleteModel_NT(newModelId);
               logger.debug("Vertex AI model rollback successful.");
           }
        } catch (Exception rollbackException) {
            logger.errorV(rollbackException, "Error deleting model %s", newModelFullName);
        }
    }

    private void deleteNewEndpointAfterFailure(@Nonnull Endpoint newEndpoint, @Nullable VertexAIEndpoint oldEndpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) {
        // Rolls back an endpoint after a failed deployed-model step. An endpoint with the same
        // full name as the stored one was reused or updated in place and is kept. Otherwise its
        // models are undeployed and it is deleted. Errors are logged, not thrown.
        String newEndpointFullName = newEndpoint.getName();
        try {
            if (oldEndpoint == null || !VertexAIUtils.areEndpointFullNamesEqual(newEndpointFullName, oldEndpoint.getFullName(), true)) {
                logger.debugV("Rolling back to previously created endpoint. Deleting unused endpoint %s", newEndpointFullName);
                String newEndpointId = VertexAIUtils.extractEndpointId(newEndpointFullName);
                this.getUtils(getDeploymentInfo(), credentials, connection).undeployModelsThenDeleteEndpoint_NT(newEndpointId);
                logger.debug("Vertex AI endpoint rollback successful.");
            }
        } catch (Exception rollbackException) {
            logger.errorV(rollbackException, "Error deleting endpoint %s", newEndpointFullName);
        }
    }

    private void deletePreviousModel(@Nullable VertexAIModel oldModel, @Nonnull Model newModel, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) {
        // A null old model means this is the first sync and there is nothing to clean up. The old
        // model is deleted by its id only when its full name differs from the new one. Errors are
        // logged so cleanup never fails the sync.
        if (oldModel == null) return;
        try {
            if (!VertexAIUtils.areModelFullNamesEqual(newModel.getName(), oldModel.getFullName(), true)) {
                getUtils(getDeploymentInfo(), credentials, connection).deleteModel_NT(oldModel.getId());
            }
        } catch (Exception e) {
            logger.errorV(e, "Error deleting old model %s", oldModel.getFullName());
        }
    }

    private void deletePreviousEndpoint(@Nullable VertexAIEndpoint oldEndpoint, @Nonnull Endpoint newEndpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) {
        // Same rule as for models. The old endpoint, with its models undeployed first, is deleted
        // only when its full name differs from the endpoint now serving the deployment.
        if (oldEndpoint == null) return;
        try {
            if (!VertexAIUtils.areEndpointFullNamesEqual(newEndpoint.getName(), oldEndpoint.getFullName(), true)) {
                getUtils(getDeploymentInfo(), credentials, connection).undeployModelsThenDeleteEndpoint_NT(oldEndpoint.getId());
            }
        } catch (Exception e) {
            logger.errorV(e, "Error deleting old endpoint %s", oldEndpoint.getFullName());
        }
    }

    private DeployedModel createOrUpdateDeployedModel(@Nullable VertexAIDeployedModel storedDeployedModel, @Nonnull Model updatedModel, @Nonnull Endpoint endpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws IOException, ExecutionException, InterruptedException {
        // Chooses between reusing and replacing the deployed model. A replacement happens when
        // nothing is stored, when the stored deployed-model id is not on the endpoint, or when the
        // comparator finds drift against the live deployed model and the new model's name. Only
        // when none of these holds is the live deployed model returned unchanged.
        if (storedDeployedModel == null) {
            logger.debugV("Vertex Deployed Model id not found. Creating a new one.");
            return replaceDeployedModels(updatedModel, endpoint, credentials, connection);
        }
        String deployedModelId = storedDeployedModel.getId();

        // The deployed model is looked up among the given endpoint's deployed models by the stored
        // id, so a freshly recreated endpoint yields an empty result.
        Optional<DeployedModel> deployedDeployedModelOpt = VertexAIUtils.getDeployedModel(deployedModelId, endpoint);
        if (!deployedDeployedModelOpt.isPresent()) {
            logger.warnV("Deployed model %s is not present on Vertex AI. It must have been deleted manually. Recreating a new one.", deployedModelId);
            return replaceDeployedModels(updatedModel, endpoint, credentials, connection);
        }
        DeployedModel deployedDeployedModel = deployedDeployedModelOpt.get();

        // If it's considered out of sync, replace the deployed models
        if (new VertexAIDeployedModelComparator(storedDeployedModel).isOutOfSync(deployedDeployedModel, updatedModel.getName())) {
            logger.debugV("Deployed Model %s is out of sync. Updating it.", deployedModelId);
            return replaceDeployedModels(updatedModel, endpoint, credentials, connection);
        }

        // previous step was valid, so everything is fine and returning the deployed object.
        logger.debugV("Nothing to update in deployed model %s.", deployedModelId);
        return deployedDeployedModel;
    }

    private DeployedModel replaceDeployedModels(@Nonnull Model newModel, @Nonnull Endpoint endpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws IOException, ExecutionException, InterruptedException {
        // Builds the deployed-model config from the deployment and infra, then deploys the new
        // model on the endpoint in place of the models already there.
        VertexAIDeployedModelConfig config = VertexAIDataModelBuilder.buildDeployedModelConfig(deployment, infra);
        return getUtils(getDeploymentInfo(), credentials, connection).replaceDeployedModels_NT(newModel, endpoint, config);
    }

    private Endpoint createOrUpdateEndpoint(@Nullable VertexAIEndpoint storedEndpoint, @Nullable Endpoint deployedEndpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws IOException, ExecutionException, InterruptedException {
        // Chooses how to reconcile the endpoint. With nothing stored, it creates one under a
        // custom or generated id. If the stored endpoint is gone remotely, it recreates it under
        // the same id. Unrecoverable drift means delete and then recreate under the same id, and
        // recoverable drift means update in place. Otherwise it returns the live endpoint as is.
        // The config built first is used only by the create paths.
        VertexAIEndpointConfig config = VertexAIDataModelBuilder.buildEndpointConfig(deployment, infra, getVariablesContext());
        if (storedEndpoint == null) {
            logger.debug("Vertex Endpoint id not found. Creating a new one.");
            String customEndpointId = deployment.getCustomEndpointId(infra);
            String endpointId;
            // A non-blank custom endpoint id always takes precedence over a generated one.
            if (StringUtils.isNotBlank(customEndpointId)) {
                endpointId = customEndpointId;
                logger.debugV("Using customEndpointId with value %s", endpointId);
            } else {
                endpointId = getConfigManager().generateDeploymentConfigName(ENDPOINT_ID_MAX_LENGTH, "dss", "-");
                logger.debugV("New endpointId generated with value %s", endpointId);
            }
            VertexAICreateEndpointRequest request = new VertexAICreateEndpointRequest(endpointId, config);
            return createEndpoint(request, credentials, connection);
        }
        String endpointId = storedEndpoint.getId();

        // The endpoint must exist
        if (deployedEndpoint == null) {
            logger.warnV("Endpoint %s is not present on Vertex AI. It must have been deleted manually. Recreating a new one with same id.", endpointId);
            VertexAICreateEndpointRequest request = new VertexAICreateEndpointRequest(endpointId, config);
            return createEndpoint(request, credentials, connection);
        }

        VertexAIEndpointComparator endpointComparator = new VertexAIEndpointComparator(storedEndpoint);
        // must be recreated ?
        if (endpointComparator.isOutOfSyncUnrecoverable(deployedEndpoint)) {
            logger.infoV("Endpoint %s is out of sync but can't be updated. Deleting the old one then recreating a new one with same id.", endpointId);
            // The old endpoint is deleted before the new one is created because both use the same
            // id.
            deleteEndpoint(storedEndpoint, credentials, connection);
            VertexAICreateEndpointRequest request = new VertexAICreateEndpointRequest(endpointId, config);
            return createEndpoint(request, credentials, connection);
        }

        // must be updated ?
        if (endpointComparator.isOutOfSyncRecoverable(deployedEndpoint)) {
            logger.infoV("Endpoint %s is out of sync. Updating it.", endpointId);
            return updateEndpoint(storedEndpoint, credentials, connection);
        }

        // previous step was valid, so everything is fine and returning the deployed object.
        logger.debugV("Nothing to update in endpoint %s.", endpointId);
        return deployedEndpoint;
    }

    private Endpoint updateEndpoint(VertexAIEndpoint storedEndpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws IOException {
        // The update is built from the stored endpoint description and not from a freshly built
        // config.
        return getUtils(getDeploymentInfo(), credentials, connection).updateEndpoint_NT(storedEndpoint);
    }

    private void deleteEndpoint(VertexAIEndpoint storedEndpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws IOException, ExecutionException, InterruptedException {
        // Models are undeployed before the endpoint is deleted, in a single utility call.
        getUtils(getDeploymentInfo(), credentials, connection).undeployModelsThenDeleteEndpoint_NT(storedEndpoint.getId());
    }

    private Endpoint createEndpoint(@Nonnull VertexAICreateEndpointRequest requestedEndpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws IOException, ExecutionException, InterruptedException {
        return getUtils(getDeploymentInfo(), credentials, connection).createEndpoint_NT(requestedEndpoint);
    }

    @Nonnull
    private Model createModel(GoogleCredentials credentials, VertexAIModelDeploymentConnection connection, @Nonnull APIDeployerImageBuilderService.ImageNameTags imageNameTags) throws IOException, ExecutionException, InterruptedException {
        // We don't check the previous status or try to recreate/update a model, we always create a new one.
        logger.debugV("Recreating a new model.");
        return createModel_NT(credentials, connection, imageNameTags);
    }

    private Model createModel_NT(GoogleCredentials credentials, VertexAIModelDeploymentConnection connection, APIDeployerImageBuilderService.ImageNameTags imageNameTags) throws IOException, ExecutionException, InterruptedException {
        // Each call generates a new display name of at most 128 characters.
        String modelDisplayName = getConfigManager().generateDeploymentConfigName(MODEL_DISPLAY_NAME_MAX_LENGTH, "dss", "-");
        // The container image URI is the registry alias for the image name and version built and
        // pushed earlier in the sync.
        String imageUri = infra.getImageAliasInRegistryHost(imageNameTags.imageName, imageNameTags.imageVersion);
        VertexAIModelConfig config = VertexAIDataModelBuilder.buildModelConfig(deployment, infra, getVariablesContext(), imageUri);
        VertexAIModelInternalConfig internalConfig = VertexAIDataModelBuilder.buildModelInternalConfig(deployment, infra);
        VertexAICreateModelRequest request = new VertexAICreateModelRequest(modelDisplayName, config, internalConfig);
        return getUtils(getDeploymentInfo(), credentials, connection).createModel_NT(request);
    }

    /**
     * One logger is shared by every instance, and getLogger returns it to the base class.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.vertexai.manager");
}
