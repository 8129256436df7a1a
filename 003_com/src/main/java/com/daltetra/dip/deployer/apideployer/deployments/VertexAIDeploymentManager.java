/*
 * Syncs one API service deployment with Google Vertex AI and answers status, full-check,
 * diagnosis, query and delete requests for it. Each operation loads the stored
 * VertexAIDeploymentInfo (project, region, model, endpoint and deployed model ids) through
 * deploymentInfoCRUDService, checks the configured connection, gets Google credentials, and
 * usually compares a local summary built from the configuration with a remote summary read from
 * GCP. doDeployment runs a fixed sequence: build and push the image, create a model, create or
 * update the endpoint, deploy the model, save the new ids, then delete replaced resources. If a
 * later step fails, it deletes resources it has just created. A disabled deployment only undeploys
 * models and clears the stored deployed model id.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.VertexAIDataModelBuilder;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.VertexAIDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.VertexAIDeploymentLocalSummary;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.VertexAIDeploymentRemoteSummary;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.VertexAIDeploymentStatusReporter;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.comparator.VertexAIDeployedModelComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.comparator.VertexAIEndpointComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.VertexAIDeploymentInfo;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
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
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.DeployedModel;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Endpoint;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Model;
import com.daltetra.lambda.client.BaseLambdaAPIClient;
import com.daltetra.lambda.client.VertexAILambdaAPIClient;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Manager for a single deployment on a single Vertex AI infra. The constructor applies the
 * deployment's override settings before anything else reads it, so every method sees the
 * overridden values.
 */
public class VertexAIDeploymentManager extends AbstractFullyManagedAPIServiceDeploymentManager {
    
    /**
     * Length cap passed to generateDeploymentConfigName when createOrUpdateEndpoint has to
     * generate an endpoint id.
     */
    private static final int ENDPOINT_ID_MAX_LENGTH = 63;
    /**
     * Length cap passed to generateDeploymentConfigName for the model display name in
     * createModel_NT.
     */
    private static final int MODEL_DISPLAY_NAME_MAX_LENGTH = 128;

    private final VertexAIAPIDeployment deployment;
    private final VertexAIAPIDeploymentInfra infra;
    private final VertexAIDeploymentConfigManager deploymentConfigManager;

    public VertexAIDeploymentManager(AuthCtx authCtx, VertexAIAPIDeployment deployment, VertexAIAPIDeploymentInfra infra, int connectTimeout, int socketTimeout) {
        super(authCtx, connectTimeout, socketTimeout);

        this.deployment = deployment;
        // Overrides are applied in place on the deployment object passed by the caller, and before
        // the config manager is built, so the config manager reads the overridden settings.
        this.deployment.overrideSettings.applyToDeployment(this.deployment, infra);
        this.infra = infra;
        // The variables context comes from the parent class, so it is already available after the
        // super call above.
        this.deploymentConfigManager = new VertexAIDeploymentConfigManager(deployment, this.infra, getVariablesContext());

        // Spring injection runs after the fields above are set, so injected collaborators are in
        // place before any public method is called.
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
    protected VertexAIDeploymentConfigManager getConfigManager() { return deploymentConfigManager; }

    @Override
    protected VertexAIAPIDeploymentInfra getInfra() {
        return infra;
    }

    @Override
    protected VertexAIDeploymentHeavyStatus createNewHeavyStatus(String deploymentId, String infraId) {
        return new VertexAIDeploymentHeavyStatus(deploymentId, infraId);
    }

    @Override
    protected int numberOfDeploymentSteps() {
        // Must match the incrementState calls in doDeployment. The enabled path advances seven
        // times (after push preparation, image build, model, endpoint, deployed model, save and
        // cleanup). The disabled path advances once.
        return deployment.enabled ? 7 : 1;
    }
    
    @Override
    protected @NonNull FuturePayload getDeploymentPayload() {
        // Key and label of the background future that runs the sync for this deployment.
        return FuturePayload.newSimple("sync_vertexai_api_deployment", "Sync Vertex AI deployment: " + deployment.id);
    }

    @Override
    protected @NonNull String getInfraPrettyName() {
        return "Vertex AI";
    }

    @Override
    protected VertexAIDeploymentStatusReporter getDeploymentStatusReporter() {
        return new VertexAIDeploymentStatusReporter(deployment.id, deployment.infraId);
    }

    /**
     * Returns the stored ids for this infra and deployment. If nothing is stored yet, for example
     * before the first sync or after deleteResources_NT, it returns a fresh info built from infra
     * and deployment. That fresh info is not saved here.
     */
    private @NonNull VertexAIDeploymentInfo getDeploymentInfo() throws IOException {
        VertexAIDeploymentInfo existingReferences = deploymentInfoCRUDService.get(getInfra().id, getDeployment().id, VertexAIDeploymentInfo.class);
        return ObjectUtils.defaultIfNull(existingReferences, new VertexAIDeploymentInfo(infra, deployment));
    }

    @Override
    public DeploymentStatusReport getFullCheckReport_NT() throws IOException, URISyntaxException, DKUSecurityException {
        // The cast requires the infra's auth connection to be a Vertex AI model deployment
        // connection. Any other connection type fails with ClassCastException.
        VertexAIModelDeploymentConnection connection = (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, this.infra.authConnection);
        GoogleCredentials credentials;
        try {
            credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);
        } catch (Exception e) {
            getLogger().error("Error while trying to get Google credentials.", e);
            throw e;
        }

        // The stored info serves both summaries: the local side builds from config plus stored
        // ids, and the remote side uses those ids to find what exists in GCP.
        VertexAIDeploymentInfo deploymentInfo = getDeploymentInfo();
        VertexAIDeploymentLocalSummary localSummary = VertexAIDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, getVariablesContext(), deploymentInfo);
        VertexAIDeploymentRemoteSummary remoteSummary = VertexAIDeploymentRemoteSummary.buildFromRemoteConfig_NT(deploymentInfo, credentials, connection);

        // The enabled flag is passed so the check can judge a disabled deployment, which has no
        // deployed model, differently from an enabled one.
        return getDeploymentStatusReporter().computeFullCheck(localSummary, remoteSummary, deployment.enabled);
    }

    @Override
    public VertexAIDeploymentHeavyStatus getStatus_Unsafe_NT(boolean withPackageExtraInfo, @Nullable String overridingConnectionName) throws IOException, DKUSecurityException, URISyntaxException {
        // A fresh status is built on each call. Nothing from earlier calls is reused.
        VertexAIDeploymentHeavyStatus status = new VertexAIDeploymentHeavyStatus(deployment.id, deployment.infraId);

        // Published packages are listed before any GCP access, so a connection failure below still
        // happens after this lookup.
        status.packages = publishedAPIServicesService.listPublishedPackages_Check_Unsafe_NT(deployment.publishedServiceId, authCtx);
        
        // A non-null overridingConnectionName replaces the infra's connection, but only for
        // credentials and the endpoint lookup. The stored ids still come from the infra's
        // deployment info.
        String usedConnection = overridingConnectionName != null ? overridingConnectionName : infra.authConnection;
        VertexAIDeploymentInfo deploymentInfo = getDeploymentInfo();
        VertexAIModelDeploymentConnection connection = (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, usedConnection);
        GoogleCredentials credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);
        VertexAIDeploymentLocalSummary localSummary = VertexAIDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, getVariablesContext(), deploymentInfo);
        // A missing remote endpoint becomes null, and checkEndpointHealth receives null rather
        // than an empty Optional.
        Endpoint remoteEndpoint = getUtils(deploymentInfo, credentials, connection).getEndpoint_NT(deploymentInfo.vertexAIEndpointId).orElse(null);

        status.endpoints = status.summarizeEndpoints_NT(deployment, withPackageExtraInfo);
        // Endpoint health compares the locally expected endpoint with the one actually found in
        // GCP.
        status.checkEndpointHealth(localSummary, remoteEndpoint, deployment.enabled);
        
        return status;
    }

    @Override
    public void deleteResources_NT() throws CodedException, IOException {
        // Ids are read before any remote call. Deletion targets only resources recorded in the
        // stored info.
        VertexAIDeploymentInfo deploymentInfo = getDeploymentInfo();
        VertexAIModelDeploymentConnection connection;
        try {
            connection = (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        } catch (DKUSecurityException e) {
            String message = "Error while accessing connection details";
            logger.error(message, e);
            // Preserve the original error code when there is one
            throw new CodedException(e.getCode() != null ? e.getCode() : DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_INVALID_CONNECTION, message, e);
        }
        GoogleCredentials credentials;
        try {
            credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);
        } catch (URISyntaxException | DKUSecurityException | IOException e) {
            String message = "Error while trying to acquire credentials for GCP.";
            logger.error(message, e);
            // Credential failures of all three checked kinds are turned into one Vertex AI
            // specific error code.
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_VERTEXAI_GET_CREDENTIALS_FAILED, message, e);
        }
        // The endpoint is handled first: its models are undeployed and the endpoint is deleted.
        // The model is deleted only after that. Either step throws CodedException on failure,
        // which skips the later steps.
        deleteDeployedModelsAndEndpointResources(deploymentInfo, credentials, connection);
        deleteModelResource(deploymentInfo, credentials, connection);
        // The stored ids are removed only after both remote deletions succeed, so a failed delete
        // leaves the ids in place for a retry.
        deploymentInfoCRUDService.delete(deployment.infraId, deployment.id);
    }

    @Override
    protected InfoMessage.@NonNull InfoMessages doDeployment(DKUtils.@NonNull SmartLogTailBuilder logTailBuilder) throws Exception {
        logger.infoV("Prepare sync of deployment %s", deployment.id);
        logger.info("Summary of the DSS resources used to update the deployment:");
        logger.infoV("Vertex AI infra: %s", JSON.log(infra));
        logger.infoV("Vertex AI deployment: %s", JSON.log(deployment));

        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

        // The temporary folder holds the Docker build context and is removed when this try block
        // ends, including when an exception is thrown.
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("api_deployer", deployment.id, true)) {
            VertexAIDeploymentInfo deploymentInfo = getDeploymentInfo();
            VertexAIModelDeploymentConnection connection = (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
            GoogleCredentials credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);

            // The disabled path stops here after one progress step, which matches
            // numberOfDeploymentSteps returning 1.
            if (!deployment.enabled) {
                // If not enabled, undeploy models from endpoint and clean references
                disableDeployment(credentials, connection, deploymentInfo, logTailBuilder);
                FutureProgress.incrementState(1);
                return ret;
            }

            // Package compatibility is checked before any GCP resource is created, so an
            // incompatible package fails without remote side effects.
            deployment.verifyPackageCompatibility(getPackageInfo_NT());

            // Built from the stored info, so its endpoint and model describe the previous sync.
            // Later steps use them as the old resources for rollback comparison and cleanup.
            VertexAIDeploymentLocalSummary localSummary = VertexAIDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, getVariablesContext(), deploymentInfo);
            logger.debug("Gathering the information of the deployment from GCP");
            // Captured before any change. Its endpoint is the actual remote endpoint that
            // createOrUpdateEndpoint compares with the stored one.
            VertexAIDeploymentRemoteSummary remoteSummary = VertexAIDeploymentRemoteSummary.buildFromRemoteConfig_NT(deploymentInfo, credentials, connection);

            createDeployerKeyIfAuthorizationToQueryThroughDeployer(deployment, ret);

            // The Docker context is prepared inside the temporary folder and is deleted with it.
            File contextDir = apiDeployerImageBuilderService.prepareDockerImageContext(authCtx, infra, deployment,
                    deployment.getTargetId(), tmpDir);

            // Now, build the docker image and push it to the container registry
            Map<String, String> additionalEnv = new HashMap<>();
            // Fills additionalEnv with what the image push needs, using the GCP credentials. The
            // same map is handed to the build below.
            VertexAIUtils.prepareEnvForPush_NT(contextDir, credentials, additionalEnv);
            FutureProgress.incrementState(1);

            ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);

            APIDeployerImageBuilderService.ImageNameTags imageNameTags = new APIDeployerImageBuilderService.ImageNameTags(infra, deployment, getVariablesContext());

            // Only the progress label depends on cloud behavior. The build call below is the same
            // either way.
            String buildMessage = "Building Docker image" + (DKUApp.isCloudBehaviorEnabled() ? " and pushing it to registry" : "");
            try (FutureProgress.AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState(buildMessage)) {
                apiDeployerImageBuilderService.buildAndPushDockerImage(
                        infra,
                        imageNameTags, logTailBuilder, rebuildCodeEnv, contextDir, additionalEnv, proxySettings, new ImageBuilderUtils.BuilderSecrets());
            }
            FutureProgress.incrementState(1);

            // Once the image has been built, this deployment id is removed from neverEverDeployed.
            neverEverDeployed.remove(getDeployment().id);

            Model model;
            try (FutureProgress.AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Creating Vertex AI Model")) {
                logTailBuilder.appendLine("Creating Vertex AI Model...");
                // A new Vertex AI model is created on every enabled sync. Existing models are
                // never updated in place.
                model = createModel(credentials, connection, imageNameTags);
                logTailBuilder.appendLine(String.format("Vertex AI model created with name %s", model.getName()));
            }
            FutureProgress.incrementState(1);

            Endpoint endpoint;
            try (FutureProgress.AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Creating Vertex AI Endpoint")) {
                logTailBuilder.appendLine("Creating/Updating Vertex AI Endpoint...");
                // Receives the stored endpoint and the remote endpoint so it can choose between
                // create, recreate, update or reuse.
                endpoint = createOrUpdateEndpoint(localSummary.endpoint, remoteSummary.endpoint, credentials, connection);
                logTailBuilder.appendLine(String.format("Vertex AI Endpoint created/updated with name %s", endpoint.getName()));
            } catch (Exception e) {
                // If the endpoint step fails, the model created just above is deleted unless it
                // has the same full name as the stored one. The original exception is then
                // rethrown.
                deleteNewModelAfterFailure(model, localSummary.model, credentials, connection);
                throw e;
            }
            FutureProgress.incrementState(1);

            DeployedModel deployedModel;
            try (FutureProgress.AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Creating Vertex AI DeployedModel")) {
                logTailBuilder.appendLine("Creating/Updating Vertex AI DeployedModel...");
                // Deploys the new model on the endpoint returned above, or keeps the current
                // deployed model if it is still in sync.
                deployedModel = createOrUpdateDeployedModel(localSummary.deployedModel, model, endpoint, credentials, connection);
                logTailBuilder.appendLine(String.format("Vertex AI DeployedModel created/updated with id %s", deployedModel.getId()));
            } catch (Exception e) {
                // Rollback runs in reverse creation order: the endpoint first (undeploying its
                // models), then the model. Each helper checks against the stored resource, so
                // resources from the previous sync are kept.
                deleteNewEndpointAfterFailure(endpoint, localSummary.endpoint, credentials, connection);
                deleteNewModelAfterFailure(model, localSummary.model, credentials, connection);
                throw e;
            }
            FutureProgress.incrementState(1);

            try (FutureProgress.AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Saving changes")) {
                logTailBuilder.appendLine("Updating deployment changes...");
                // The new info records the model, endpoint and deployed model produced by this
                // sync, replacing the previous ids.
                VertexAIDeploymentInfo newDeploymentInfo = new VertexAIDeploymentInfo(infra, deployment, model, endpoint, deployedModel);
                // Saved before old resources are deleted. If cleanup fails, the stored ids already
                // point at the live resources.
                deploymentInfoCRUDService.save(newDeploymentInfo);
                logTailBuilder.appendLine(String.format("Changes saved for deployment with id %s.", deployment.id));
            }
            FutureProgress.incrementState(1);

            try (FutureProgress.AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Delete old Vertex resources")) {
                logTailBuilder.appendLine("Deleting previous Vertex resources...");
                // Old resources are deleted only when their full names differ from the new ones.
                // Failures are logged and not thrown, so a cleanup error does not fail the sync.
                deletePreviousEndpoint(localSummary.endpoint, endpoint, credentials, connection);
                deletePreviousModel(localSummary.model, model, credentials, connection);
                logTailBuilder.appendLine("Previous Vertex resources deleted.");
            }
            FutureProgress.incrementState(1);
        }
        return ret;
    }

    @Override
    protected String diagnosisInternal(File tmpDir, String fileFriendlyLocalNow, FutureThreadBase<?> future) throws Exception {
        logger.infoV("Generating diagnostic of  %s...", deployment.id);
        VertexAIDeploymentInfo deploymentInfo = getDeploymentInfo();
        VertexAIModelDeploymentConnection connection;
        try {
            connection = (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        } catch (DKUSecurityException e) {
            String message = "Error while accessing connection details";
            logger.error(message, e);
            // Preserve the original error code when there is one
            throw new CodedException(e.getCode() != null ? e.getCode() : DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_INVALID_CONNECTION, message, e);
        }
        GoogleCredentials credentials;
        try {
            credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);
        } catch (URISyntaxException | DKUSecurityException | IOException e) {
            String message = "Error while trying to acquire credentials for GCP.";
            logger.error(message, e);
            // A credential failure stops the diagnosis before any file is written.
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_VERTEXAI_GET_CREDENTIALS_FAILED, message, e);
        }

        JSON.prettyToFile(deployment, new File(tmpDir, "deployment.json"));
        JSON.prettyToFile(deploymentInfo, new File(tmpDir, "deployment-info.json"));
        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.infoV("Diagnosis requested by a user with admin permissions on infra. Including %s configuration file.", "infra.json");
            JSON.prettyToFile(infra, new File(tmpDir, "infra.json"));
        }
        else {
            logger.infoV("Diagnosis requested by a user without admin permissions on infra. Not including configuration file %s.", "infra.json");
        }

        // An abort is honored only at these checkpoints, so a remote call already in progress runs
        // to completion first.
        if (future.isAborted())
            throw new InterruptedException("Diagnosis aborted");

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

        // The status report is written for every user, unlike the summaries it is computed from.
        DeploymentStatusReport statusReport = getDeploymentStatusReporter().computeFullCheck(localSummary, remoteSummary, deployment.enabled);
        JSON.prettyToFile(statusReport, new File(tmpDir, "status-report.json"));

        if (future.isAborted())
            throw new InterruptedException("Diagnosis aborted");

        FutureProgress.incrementState(1);

        logger.info("Fetch versions");
        JsonObject versions = new JsonObject();
        versions.addProperty("dss-version", DKUApp.getDSSVersion().product_version);
        JsonObject gcloudVersion;
        // Runs the gcloud CLI with the server's environment to record its version as JSON.
        DKUtils.ExecutionResults cmdResult = DKUtils.execAndGetOutputAndErrors(new String[]{"gcloud", "version", "--format=json"}, System.getenv());
        // On a non-zero exit code, the stderr text is stored under an error field instead of the
        // parsed output, so versions.json is still written.
        if (cmdResult.rv != 0) {
            gcloudVersion = new JsonObject();
            gcloudVersion.addProperty("error", cmdResult.err);
            logger.warn("Failed to get gcloud version: " + JSON.log(cmdResult));
        }
        else {
            gcloudVersion = JSON.parse(cmdResult.out, JsonObject.class);
        }
        versions.add("gcloud-cli-versions", gcloudVersion);
        JSON.prettyToFile(versions, new File(tmpDir, "versions.json"));

        if (future.isAborted())
            throw new InterruptedException("Diagnosis aborted");

        FutureProgress.incrementState(1);

        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.info("User has infra admin permissions ; adding deployment logs");
            File logsDir = DKUFileUtils.getWithin(tmpDir, "deployment-logs");
            DKUFileUtils.mkdirs(logsDir);
            // Each deployment log file is copied into the deployment-logs subfolder created just
            // above.
            for (Path path : apiServiceDeploymentsService.listLogFiles(deployment)) {
                FileUtils.copyFileToDirectory(path.toFile(), logsDir);
            }
        } else {
            logger.info("User does not have infra admin permissions ; not adding deployment logs");
        }

        // Returns only the folder name, not its path.
        return tmpDir.getName();
    }

    @Override
    public BaseLambdaAPIClient.ApiEndpointResponses runQueries_NT(String deployedServiceId, APIServiceDeploymentHeavyStatus.EndpointSummary endpoint, AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus lightStatus, APIServiceDeploymentHeavyStatus heavyStatus, List<ApiEndpointQuery> allQueries, boolean forTest) throws IOException, DKUSecurityException, URISyntaxException {
        // Queries target the project, region and endpoint id stored by the last successful sync,
        // not the current configuration.
        VertexAIDeploymentInfo deploymentInfo =  getDeploymentInfo();
        return VertexAILambdaAPIClient.runQueries_NT(authCtx, infra, deploymentInfo.gcpProjectId, deploymentInfo.gcpRegion, deploymentInfo.vertexAIEndpointId, endpoint, allQueries, forTest);
    }

    /**
     * A new utility object is built on each call from the stored region and project. The
     * connection may be null here.
     */
    private static VertexAIUtils getUtils(VertexAIDeploymentInfo deploymentInfo,
                                          GoogleCredentials credentials, @Nullable VertexAIModelDeploymentConnection connection) {
        return VertexAIUtils.from(deploymentInfo.gcpRegion, deploymentInfo.gcpProjectId, credentials, connection);
    }

    /**
     * Undeploys every model from the stored endpoint and clears only the deployed model id before
     * saving. The endpoint and model ids stay stored. If undeploying fails, the CodedException is
     * thrown before the save, so the stored deployed model id is kept.
     */
    private void disableDeployment(GoogleCredentials credentials, VertexAIModelDeploymentConnection connection, VertexAIDeploymentInfo deploymentInfo, DKUtils.SmartLogTailBuilder logTailBuilder) throws CodedException, IOException {
        String disablingMessage = String.format("Deployment %s disabled, removing deployed models.", deployment.id);
        logger.info(disablingMessage);
        logTailBuilder.appendLine(disablingMessage);

        String endpointId = deploymentInfo.vertexAIEndpointId;
        undeployModels(endpointId, deploymentInfo, logTailBuilder, credentials, connection);

        logTailBuilder.appendLine("Saving deployment changes...");
        deploymentInfo.vertexAIDeployedModelId = null;

        deploymentInfoCRUDService.save(deploymentInfo);
        logTailBuilder.appendLine(String.format("Changes saved for deployment %s.", deployment.id));
    }

    private void deleteDeployedModelsAndEndpointResources(VertexAIDeploymentInfo deploymentInfo, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws CodedException {
        @Nullable String endpointId = deploymentInfo.vertexAIEndpointId;

        // A null, empty or whitespace-only id counts as no endpoint, and the method returns
        // without any GCP call.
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
            // The original exception is logged in full. The thrown CodedException carries only its
            // message text, appended to the deployment-specific message.
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    private void deleteModelResource(VertexAIDeploymentInfo deploymentInfo, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws CodedException {
        @Nullable String modelId = deploymentInfo.vertexAIModelId;

        // Same blank-id rule as for the endpoint: no model id means nothing to delete.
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

    /**
     * Undeploys all models from the given endpoint but keeps the endpoint. logTailBuilder may be
     * null, so every append is guarded. A blank endpoint id returns early without error.
     */
    private void undeployModels(@Nullable String endpointId, @NonNull VertexAIDeploymentInfo deploymentInfo, DKUtils.@Nullable SmartLogTailBuilder logTailBuilder, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws CodedException {
        if (StringUtils.isBlank(endpointId)) {
            String noDeleteMessage = "No Vertex AI endpoint found so no models to undeploy.";
            logger.info(noDeleteMessage);
            if (logTailBuilder != null) {
                logTailBuilder.appendLine(noDeleteMessage);
            }
            return;
        }

        try {
            if (logTailBuilder != null) {
                logTailBuilder.appendLine("Undeploy models associated with Vertex AI endpoint " + endpointId);
            }
            getUtils(deploymentInfo, credentials, connection).undeployModels_NT(endpointId);
            if (logTailBuilder != null) {
                logTailBuilder.appendLine("Models associated to Vertex AI endpoint " + endpointId + " undeployed.");
            }
        } catch (Exception e) {
            String message = String.format("Error undeploying models associated to Vertex AI Endpoint '%s' on the deployment '%s'.", endpointId, deployment.id);
            if (logTailBuilder != null) {
                logTailBuilder.appendLine(message);
            }
            logger.error(message, e);
            // The error is recorded in the log tail before being thrown, so the user sees it in
            // the sync output as well.
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    /**
     * Rollback helper. It deletes the newly created model only when there was no stored model or
     * the full names differ, so a previous model is never removed by rollback. Errors are logged
     * and swallowed, so the exception that caused the rollback is the one that propagates.
     */
    private void deleteNewModelAfterFailure(@NonNull Model newModel, @Nullable VertexAIModel oldModel, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) {
        String newModelFullName = newModel.getName();
        try {
            if (oldModel == null || !VertexAIUtils.areModelFullNamesEqual(newModelFullName, oldModel.getFullName(), true)) {
                logger.debugV("Rolling back to previously created model. Deleting unused model %s", newModelFullName);
                String newModelId = VertexAIUtils.extractModelId(newModelFullName);
                // getDeploymentInfo still returns the pre-sync info here, because saving happens
                // only after a successful deployed model step. Only its project and region are
                // used.
                getUtils(getDeploymentInfo(), credentials, connection).deleteModel_NT(newModelId);
                logger.debug("Vertex AI model rollback successful.");
            }
        } catch (Exception rollbackException) {
            logger.errorV(rollbackException, "Error deleting model %s", newModelFullName);
        }
    }

    /**
     * Rollback helper for the endpoint, with the same rules as deleteNewModelAfterFailure. The
     * endpoint's models are undeployed before it is deleted.
     */
    private void deleteNewEndpointAfterFailure(@NonNull Endpoint newEndpoint, @Nullable VertexAIEndpoint oldEndpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) {
        String newEndpointFullName = newEndpoint.getName();
        try {
            if (oldEndpoint == null || !VertexAIUtils.areEndpointFullNamesEqual(newEndpointFullName, oldEndpoint.getFullName(), true)) {
                logger.debugV("Rolling back to previously created endpoint. Deleting unused endpoint %s", newEndpointFullName);
                String newEndpointId = VertexAIUtils.extractEndpointId(newEndpointFullName);
                getUtils(getDeploymentInfo(), credentials, connection).undeployModelsThenDeleteEndpoint_NT(newEndpointId);
                logger.debug("Vertex AI endpoint rollback successful.");
            }
        } catch (Exception rollbackException) {
            logger.errorV(rollbackException, "Error deleting endpoint %s", newEndpointFullName);
        }
    }

    /**
     * Cleanup after a successful save. A null old model, as on a first sync, does nothing. A model
     * with the same full name as the new one is kept. Errors are only logged.
     */
    private void deletePreviousModel(@Nullable VertexAIModel oldModel, @NonNull Model newModel, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) {
        if (oldModel == null) {
            return;
        }
        try {
            if (!VertexAIUtils.areModelFullNamesEqual(newModel.getName(), oldModel.getFullName(), true)) {
                getUtils(getDeploymentInfo(), credentials, connection).deleteModel_NT(oldModel.getId());
            }
        } catch (Exception e) {
            logger.errorV(e, "Error deleting old model %s", oldModel.getFullName());
        }
    }

    /**
     * Same cleanup rules as deletePreviousModel, applied to the endpoint, which has its models
     * undeployed before deletion.
     */
    private void deletePreviousEndpoint(@Nullable VertexAIEndpoint oldEndpoint, @NonNull Endpoint newEndpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) {
        if (oldEndpoint == null) {
            return;
        }
        try {
            if (!VertexAIUtils.areEndpointFullNamesEqual(newEndpoint.getName(), oldEndpoint.getFullName(), true)) {
                getUtils(getDeploymentInfo(), credentials, connection).undeployModelsThenDeleteEndpoint_NT(oldEndpoint.getId());
            }
        } catch (Exception e) {
            logger.errorV(e, "Error deleting old endpoint %s", oldEndpoint.getFullName());
        }
    }

    /**
     * Chooses between deploying the new model and keeping the current deployed model. Three cases
     * replace: no stored deployed model, stored id missing on the endpoint, or the comparator
     * reports it out of sync with the new model's name. Only when none applies is the existing
     * deployed model returned unchanged.
     */
    private DeployedModel createOrUpdateDeployedModel(@Nullable VertexAIDeployedModel storedDeployedModel, @NonNull Model updatedModel, @NonNull Endpoint endpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws IOException, ExecutionException, InterruptedException {
        if (storedDeployedModel == null) {
            logger.debugV("Vertex Deployed Model id not found. Creating a new one.");
            return replaceDeployedModels(updatedModel, endpoint, credentials, connection);
        } else {
            String deployedModelId = storedDeployedModel.getId();
            // The lookup is done in the endpoint object returned by the previous step, not through
            // a separate GCP call.
            Optional<DeployedModel> deployedDeployedModelOpt = VertexAIUtils.getDeployedModel(deployedModelId, endpoint);
            if (!deployedDeployedModelOpt.isPresent()) {
                logger.warnV("Deployed model %s is not present on Vertex AI. It must have been deleted manually. Recreating a new one.", deployedModelId);
                return replaceDeployedModels(updatedModel, endpoint, credentials, connection);
            }
            DeployedModel deployedDeployedModel = deployedDeployedModelOpt.get();
            if (new VertexAIDeployedModelComparator(storedDeployedModel).isOutOfSync(deployedDeployedModel, updatedModel.getName())) {
                logger.debugV("Deployed Model %s is out of sync. Updating it.", deployedModelId);
                return replaceDeployedModels(updatedModel, endpoint, credentials, connection);
            }

            logger.debugV("Nothing to update in deployed model %s.", deployedModelId);
            return deployedDeployedModel;
        }
    }

    /**
     * The deployed model config is rebuilt from the current deployment and infra on every
     * replacement.
     */
    private DeployedModel replaceDeployedModels(@NonNull Model newModel, @NonNull Endpoint endpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws IOException, ExecutionException, InterruptedException {
        VertexAIDeployedModelConfig config = VertexAIDataModelBuilder.buildDeployedModelConfig(deployment, infra);
        return getUtils(getDeploymentInfo(), credentials, connection).replaceDeployedModels_NT(newModel, endpoint, config);
    }

    /**
     * Decision order matters: a missing stored endpoint is handled first, then a missing remote
     * endpoint, then an unrecoverable difference, then a recoverable one. Checking unrecoverable
     * first means an endpoint that needs both kinds of change is recreated rather than patched.
     * Every recreate reuses the stored id.
     */
    private Endpoint createOrUpdateEndpoint(@Nullable VertexAIEndpoint storedEndpoint, @Nullable Endpoint deployedEndpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws IOException, ExecutionException, InterruptedException {
        VertexAIEndpointConfig config = VertexAIDataModelBuilder.buildEndpointConfig(deployment, infra, getVariablesContext());
        if (storedEndpoint == null) {
            logger.debug("Vertex Endpoint id not found. Creating a new one.");
            String customEndpointId = deployment.getCustomEndpointId(infra); //empty or null string will trigger automatic endpoint id generation
            String endpointId;
            if (StringUtils.isNotBlank(customEndpointId)) {
                endpointId = customEndpointId;
                logger.debugV("Using customEndpointId with value %s", endpointId);
            } else { //if no existing endpoint and no customEndpointId, the endpoint id is generated
                // The generated id uses the dss prefix and dash separator and is capped at
                // ENDPOINT_ID_MAX_LENGTH characters.
                endpointId = getConfigManager().generateDeploymentConfigName(ENDPOINT_ID_MAX_LENGTH, "dss", "-");
                logger.debugV("New endpointId generated with value %s", endpointId);
            }
            VertexAICreateEndpointRequest request = new VertexAICreateEndpointRequest(endpointId, config);
            return createEndpoint(request, credentials, connection);
        } else {
            String endpointId = storedEndpoint.getId();
            // Similar to DeployedModel, this can happen if the endpoint has been deleted manually.
            if (deployedEndpoint == null) {
                logger.warnV("Endpoint %s is not present on Vertex AI. It must have been deleted manually. Recreating a new one with same id.", endpointId);
                VertexAICreateEndpointRequest request = new VertexAICreateEndpointRequest(endpointId, config);
                return createEndpoint(request, credentials, connection);
            }
            VertexAIEndpointComparator endpointComparator = new VertexAIEndpointComparator(storedEndpoint);
            if (endpointComparator.isOutOfSyncUnrecoverable(deployedEndpoint)) {
                logger.infoV("Endpoint %s is out of sync but can't be updated. Deleting the old one then recreating a new one with same id.", endpointId);
                // The old endpoint is removed before a new one is created with the same id,
                // because both cannot exist under one id.
                deleteEndpoint(storedEndpoint, credentials, connection);
                VertexAICreateEndpointRequest request = new VertexAICreateEndpointRequest(endpointId, config);
                return createEndpoint(request, credentials, connection);
            }
            if (endpointComparator.isOutOfSyncRecoverable(deployedEndpoint)) {
                logger.infoV("Endpoint %s is out of sync. Updating it.", endpointId);
                // The update is driven by the stored endpoint description rather than by the
                // config built at the top of this method.
                return updateEndpoint(storedEndpoint, credentials, connection);
            }
            logger.debugV("Nothing to update in endpoint %s.", endpointId);
            return deployedEndpoint;
        }
    }

    private Endpoint updateEndpoint(VertexAIEndpoint storedEndpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws IOException {
        // Returns the endpoint as returned by the update call.
        return getUtils(getDeploymentInfo(), credentials, connection).updateEndpoint_NT(storedEndpoint);
    }

    private void deleteEndpoint(VertexAIEndpoint storedEndpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws IOException, ExecutionException, InterruptedException {
         // Undeploys the endpoint's models and then deletes it, by stored id.
         getUtils(getDeploymentInfo(), credentials, connection).undeployModelsThenDeleteEndpoint_NT(storedEndpoint.getId());
    }

    private Endpoint createEndpoint(@NonNull VertexAICreateEndpointRequest requestedEndpoint, GoogleCredentials credentials, VertexAIModelDeploymentConnection connection) throws IOException, ExecutionException, InterruptedException {
        // Project and region come from the stored deployment info.
        return getUtils(getDeploymentInfo(), credentials, connection).createEndpoint_NT(requestedEndpoint);
    }

    private com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.@NonNull Model createModel(GoogleCredentials credentials, VertexAIModelDeploymentConnection connection, APIDeployerImageBuilderService.@NonNull ImageNameTags imageNameTags) throws IOException, ExecutionException, InterruptedException {
        // Thin wrapper that logs and delegates. Every call produces a new model.
        logger.debugV("Recreating a new model.");
        return createModel_NT(credentials, connection, imageNameTags);
    }

    private com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Model createModel_NT(GoogleCredentials credentials, VertexAIModelDeploymentConnection connection, APIDeployerImageBuilderService.ImageNameTags imageNameTags) throws IOException, ExecutionException, InterruptedException {
        // The display name uses the dss prefix and dash separator and is capped at
        // MODEL_DISPLAY_NAME_MAX_LENGTH characters.
        String modelDisplayName = getConfigManager().generateDeploymentConfigName(MODEL_DISPLAY_NAME_MAX_LENGTH, "dss", "-");
        // The image URI is built from the same name and version that doDeployment just built and
        // pushed, so the model points at that image.
        String imageUri = infra.getImageAliasInRegistryHost(imageNameTags.imageName, imageNameTags.imageVersion);
        VertexAIModelConfig config = VertexAIDataModelBuilder.buildModelConfig(deployment, infra, getVariablesContext(), imageUri);
        VertexAIModelInternalConfig internalConfig = VertexAIDataModelBuilder.buildModelInternalConfig(deployment, infra);
        VertexAICreateModelRequest request = new VertexAICreateModelRequest(modelDisplayName, config, internalConfig);
        return getUtils(getDeploymentInfo(), credentials, connection).createModel_NT(request);
    }

    /**
     * A single static logger shared by all instances. getLogger returns it so the parent class
     * logs under the same name.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.vertexai.manager");
}
