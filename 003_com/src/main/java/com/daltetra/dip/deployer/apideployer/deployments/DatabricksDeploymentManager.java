/*
 * Syncs one API service deployment to Databricks model serving, and also reports its status, sends
 * test queries, builds a diagnosis bundle and deletes its remote resources. On sync, doDeployment
 * reads the stored deployment info and unzips the published package to find the prediction model.
 * It then exports and registers that model as an MLflow model version, creates or updates a
 * serving endpoint for it and waits for the endpoint. Last, it saves the new deployment info and
 * removes the previous run and model version. The stored DatabricksDeploymentInfo, which holds
 * endpoint name, model name and version and experiment run id, is the state that sync, status,
 * query and delete calls share. When a deployment is disabled, its endpoint, model version and run
 * are deleted instead of deployed.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.PackagedFullModelId;
import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks.DatabricksDataModelBuilder;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks.DatabricksDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks.DatabricksDeploymentLocalSummary;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks.DatabricksDeploymentRemoteSummary;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks.DatabricksDeploymentStatusReporter;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks.DatabricksEndpointDetailsComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.DatabricksDeploymentInfo;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.databricks.DatabricksInputValidator;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksRegisteredModelVersion;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointDetails;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointState;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksEndpoint;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksModelVersion;
import com.daltetra.dip.externalinfras.databricks.http.get.DatabricksExperimentMetadataResponse;
import com.daltetra.dip.externalml.mlflow.DatabricksUtilsKernelProtocol;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.scoring.exports.ExportAndRegisterMLflowModelInFutureThread;
import com.daltetra.dip.scoring.exports.MLflowScoring;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.lambda.client.BaseLambdaAPIClient;
import com.daltetra.lambda.client.DatabricksLambdaAPIClient;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DatabricksDeploymentManager
    extends AbstractFullyManagedAPIServiceDeploymentManager
{
    /**
     * Lower bound checked by checkPythonVersion: a model whose Python version is below 3.8.0 only
     * adds a warning to the sync result; it does not stop the deployment.
     */
    private final static PythonCodeEnvPackagesUtils.PythonPackageVersion MINIMUM_NON_DEPRECATED_PYTHON_VERSION = PythonCodeEnvPackagesUtils.PythonPackageVersion.fromString(
        "3.8.0");

    /**
     * Deployment settings after the constructor has applied its override settings in place, so
     * every later read, including the config manager's, sees the overridden values.
     */
    private final DatabricksAPIDeployment deployment;
    private final DatabricksAPIDeploymentInfra infra;
    /**
     * Builds the experiment, model and endpoint names used during sync, from the same deployment
     * object, the infra and the variables context.
     */
    private final DatabricksDeploymentConfigManager deploymentConfigManager;
    /**
     * Holds the deployment and infra ids; its computeFullCheck compares a local summary with a
     * remote summary.
     */
    private final DatabricksDeploymentStatusReporter deploymentStatusReporter;

    /**
     * Overrides must be applied to the deployment before the config manager is built, because the
     * config manager keeps the same mutated deployment object. Spring autowiring runs last, once
     * the fields set here are in place.
     */
    public DatabricksDeploymentManager(AuthCtx authCtx, DatabricksAPIDeployment deployment, DatabricksAPIDeploymentInfra infra, int connectTimeout, int socketTimeout) {
        super(authCtx, connectTimeout, socketTimeout);
        this.deployment = deployment;
        this.deployment.overrideSettings.applyToDeployment(this.deployment, infra);
        this.infra = infra;
        this.deploymentConfigManager = new DatabricksDeploymentConfigManager(deployment, infra, getVariablesContext());
        this.deploymentStatusReporter = new DatabricksDeploymentStatusReporter(deployment.id, infra.id);
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected DatabricksAPIDeployment getDeployment() {
        return deployment;
    }

    @Override
    protected DatabricksAPIDeploymentInfra getInfra() {
        return infra;
    }

    @Override
    protected DatabricksDeploymentHeavyStatus createNewHeavyStatus(String deployId, String infraId) {
        return new DatabricksDeploymentHeavyStatus(deployId, infraId);
    }

    /**
     * Must match the number of FutureProgress.incrementState(1.0) calls on each path of
     * doDeployment. The enabled path makes seven calls: after validation, registration, endpoint
     * request, readiness wait, metadata fetch, save and cleanup. The disabled path makes one call,
     * right after disableDeployment.
     */
    @Override
    protected int numberOfDeploymentSteps() {
        return deployment.enabled ? 7 : 1;
    }

    @Override
    protected @NonNull FuturePayload getDeploymentPayload() {
        // Payload for the background future that runs the sync; the description ends with the
        // deployment id.
        return FuturePayload.newSimple("sync_databricks_api_deployment", "Sync Databricks deployment: "+deployment.id);
    }

    @Override
    protected @NonNull String getInfraPrettyName() {
        return "Databricks";
    }

    /**
     * Runs the whole sync and returns non-fatal messages: compatibility and Python-version
     * warnings, and endpoint readiness errors or warnings. Hard failures such as a missing
     * connection, an incompatible package or model, or a failed registration or endpoint request
     * are thrown instead.
     */
    @Override
    protected InfoMessages doDeployment(DKUtils.SmartLogTailBuilder logTailBuilder) throws Exception {
        logger.infoV("Prepare sync of deployment %s", deployment.id);
        logger.info("Summary of the DSS resources used to update the deployment:");
        logger.infoV("Databricks infra: %s", JSON.log(infra));
        logger.infoV("Databricks deployment: %s", JSON.log(deployment));

        InfoMessages ret = new InfoMessages();

        // The temporary folder receives the unzipped published package and is deleted when this
        // block exits, on success or on exception.
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("api_deployer", deployment.id, true)) {
            DatabricksModelDeploymentConnection connection = ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
            // Both the resolved connection and the infra's connection name are required, since
            // later calls pass the name itself, infra.authConnection, to DatabricksUtils.
            if (connection == null || infra.authConnection == null) {
                throw ErrorContext.ice("No connection defined in the infrastructure.");
            }
            // Read before any remote change is made. It feeds both summaries and, at the end,
            // names the previous run and model version to delete. If nothing is stored yet, a
            // fresh default object is returned.
            DatabricksDeploymentInfo previousDeploymentInfo = getDeploymentInfo();
            // A disabled deployment only tears down what the stored info records and saves the
            // cleared info, so it uses the single progress step counted by
            // numberOfDeploymentSteps.
            if (!deployment.enabled) {
                disableDeployment(connection, previousDeploymentInfo, logTailBuilder);
                FutureProgress.incrementState(1.0);
                return ret;
            }
            PublishedApiServicePackageInfo packageInfo = getPackageInfo_NT();
            // Package compatibility is checked before any remote work, so an incompatible package
            // fails with nothing created in Databricks.
            deployment.verifyPackageCompatibility(packageInfo);
            // The local summary comes from configuration and stored info; the remote summary is
            // fetched from Databricks. Their endpoint fields decide whether createOrUpdateEndpoint
            // creates, recreates or updates.
            DatabricksDeploymentLocalSummary localSummary = DatabricksDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, getVariablesContext(), previousDeploymentInfo);
            DatabricksDeploymentRemoteSummary remoteSummary = DatabricksDeploymentRemoteSummary.buildFromRemoteConfig_NT(previousDeploymentInfo, authCtx, infra.authConnection);
            String experimentName = deploymentConfigManager.generateExperimentName();
            // The experiment name is validated early, so an invalid name fails before the model is
            // exported.
            DatabricksInputValidator.validateExperimentName(experimentName);
            FutureProgress.incrementState(1.0);

            // Unity Catalog use decides how the model name is built from the default catalog and
            // schema. It is also passed to registration, to rollback deletion, and saved in the
            // new deployment info.
            boolean usesUnityCatalog = deployment.usesUnityCatalog(infra);
            DatabricksRegisteredModelVersion modelVersion;
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Exporting and registering model in Databricks")) {
                logTailBuilder.appendLine("Exporting and registering model in Databricks...");
                BundledSMVersion smv = getSMVersion(packageInfo);
                PackagedFullModelId fullModelId = getFullModelId(smv, tmpDir);
                // Throws if MLflow export is not possible; otherwise merges any Python-version
                // warning into the result.
                ret.mergeFrom(verifyModelIsCompatible(fullModelId));
                String modelName = deploymentConfigManager.generateModelName(smv, usesUnityCatalog, infra.defaultCatalogName, infra.defaultSchemaName);
                // Blocks until the registered version is reported ready; the returned name and
                // version are what the endpoint serves and what gets saved.
                modelVersion = exportAndRegisterMLflowModel(fullModelId, experimentName, usesUnityCatalog, modelName, connection);
                logTailBuilder.appendLine(String.format("Databricks model registered with name '%s', version '%s'", modelVersion.name, modelVersion.version));
            }
            FutureProgress.incrementState(1.0);

            DatabricksServingEndpointDetails endpointDetails;
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Serving model via a Databricks endpoint")) {
                logTailBuilder.appendLine("Serving model via a Databricks endpoint...");
                // Passing a null local endpoint creates a new endpoint with a generated name;
                // otherwise the local endpoint is compared with the remote one.
                endpointDetails = createOrUpdateEndpoint(connection, modelVersion, localSummary.endpoint, remoteSummary.endpoint, logTailBuilder);
                logTailBuilder.appendLine(String.format("Databricks serving endpoint creation/update started: '%s'", endpointDetails.name));
            }
            catch (Exception e) {
                deleteNewModelVersionAfterFailure(connection, modelVersion, localSummary.modelVersion, usesUnityCatalog);
                throw e;
            }
            FutureProgress.incrementState(1.0);

            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Waiting for Databricks serving endpoint to be ready")) {
                logTailBuilder.appendLine("Waiting for Databricks serving endpoint to be ready...");
                // May return null. verifyEndpointReadiness turns null into an error message rather
                // than an exception, so the sync still goes on to save the new deployment info.
                @Nullable DatabricksServingEndpointDetails finalEndpointDetails = DatabricksUtils.awaitEndpointCreationResult_NT(authCtx, infra.authConnection, endpointDetails.name,
                        connectTimeout, socketTimeout);
                ret.mergeFrom(verifyEndpointReadiness(endpointDetails.name, finalEndpointDetails));
                logTailBuilder.appendLine(String.format("Databricks serving endpoint creation/update finished: '%s'", endpointDetails.name));
            }
            FutureProgress.incrementState(1.0);

            // The experiment id is best-effort metadata: if the lookup returns null or throws, the
            // failure is only logged and a null id is saved.
            @Nullable String experimentId = null;
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Fetching Databricks experiment metadata")) {
                logTailBuilder.appendLine("Fetching Databricks experiment metadata...");
                @Nullable DatabricksExperimentMetadataResponse response = DatabricksUtils.getExperimentByName(authCtx, connection, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout(), experimentName);
                experimentId = response == null ? null : response.experiment.experimentId;
            }
            catch (Exception e) {
                logger.warnV(e, "Failed to fetch metadata of the '%s' experiment", experimentName);
            }
            FutureProgress.incrementState(1.0);

            // The new info is saved before the previous resources are deleted. The stored record
            // then names the new endpoint and model version even if cleanup below fails.
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Saving changes")) {
                logTailBuilder.appendLine("Updating deployment changes...");
                String hostBaseUrl = connection.params.host;
                DatabricksDeploymentInfo newDeploymentInfo = new DatabricksDeploymentInfo(infra, deployment, hostBaseUrl, modelVersion, experimentName, experimentId, endpointDetails);
                deploymentInfoCRUDService.save(newDeploymentInfo);
                logTailBuilder.appendLine(String.format("Changes saved for deployment with id %s.", deployment.id));
            }
            FutureProgress.incrementState(1.0);

            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Delete previous Databricks resources")) {
                logTailBuilder.appendLine("Deleting previous Databricks resources...");
                // The previous run and model version come from the info read at the start of the
                // sync. Each deletion has its own try block, so one failure neither skips the
                // other nor fails the sync.
                if (previousDeploymentInfo.dbxExperimentRunId!= null) {
                    try {
                        deleteExperimentRun(connection, previousDeploymentInfo.dbxExperimentRunId, logTailBuilder);
                    } catch (Exception e) {
                        logger.error("Error while deleting a Databricks experiment run", e);
                    }
                }
                if (previousDeploymentInfo.dbxModelName != null && previousDeploymentInfo.dbxModelVersion != null) {
                    try {
                        deleteModelVersion(connection, previousDeploymentInfo.dbxModelName, previousDeploymentInfo.dbxModelVersion, previousDeploymentInfo.usesUnityCatalog, logTailBuilder);
                    } catch (Exception e) {
                        logger.error("Error while deleting a Databricks model version", e);
                    }
                }
                logTailBuilder.appendLine("Previous Databricks resources deleted.");
            }
            FutureProgress.incrementState(1.0);
        }
        return ret;
    }

    /**
     * Builds a heavy status for the deployment. An overriding connection name takes precedence
     * over the infra's connection. The live endpoint, or null if Databricks has none under the
     * stored name, is checked against the local summary and the enabled flag.
     */
    @Override
    public DatabricksDeploymentHeavyStatus getStatus_Unsafe_NT(boolean withPackageExtraInfo, @Nullable String overridingConnectionName) throws IOException, InterruptedException, DKUSecurityException, URISyntaxException, AzureMLUtils.AzureAuthenticationException, SQLException {
        DatabricksDeploymentHeavyStatus status = new DatabricksDeploymentHeavyStatus(deployment.id, deployment.infraId);
        status.packages = publishedAPIServicesService.listPublishedPackages_Check_Unsafe_NT(deployment.publishedServiceId, authCtx);
        String usedConnectionName = overridingConnectionName != null ? overridingConnectionName : infra.authConnection;
        if (StringUtils.isEmpty(usedConnectionName)) {
            throw ErrorContext.ice("Databricks model deployment connection is not defined");
        }
        DatabricksDeploymentInfo deploymentInfo = getDeploymentInfo();
        DatabricksDeploymentLocalSummary localSummary = DatabricksDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, getVariablesContext(), deploymentInfo);
        // Uses the endpoint name from stored deployment info, which may be null for a deployment
        // that has never synced.
        @Nullable DatabricksServingEndpointDetails endpoint = DatabricksUtils.getEndpointOrNull(authCtx, usedConnectionName, deploymentInfo.dbxEndpointName, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        status.endpoints = status.summarizeEndpoints_NT(deployment, withPackageExtraInfo);
        status.checkEndpointHealth(localSummary, endpoint, deployment.enabled);
        return status;
    }

    /**
     * Queries go straight to the Databricks endpoint named in the stored deployment info.
     */
    @Override
    public BaseLambdaAPIClient.ApiEndpointResponses runQueries_NT(String deployedServiceId, APIServiceDeploymentHeavyStatus.EndpointSummary endpoint, AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus lightStatus, APIServiceDeploymentHeavyStatus heavyStatus, List<ApiEndpointQuery> allQueries, boolean forTest) throws IOException, DKUSecurityException, URISyntaxException, InterruptedException, AzureMLUtils.AzureAuthenticationException, SQLException {
        DatabricksDeploymentInfo deploymentInfo = getDeploymentInfo();
        return DatabricksLambdaAPIClient.runQueries_NT(authCtx, infra, deploymentInfo.dbxEndpointName, allQueries, forTest);
    }

    @Override
    protected DatabricksDeploymentConfigManager getConfigManager() {
        return deploymentConfigManager;
    }

    @Override
    protected DatabricksDeploymentStatusReporter getDeploymentStatusReporter() {
        return deploymentStatusReporter;
    }

    /**
     * Unlike the status check, this always uses the infra's own connection. It compares the local
     * summary with a freshly fetched remote summary.
     */
    @Override
    public DeploymentStatusReport getFullCheckReport_NT() throws Exception {
        String usedConnectionName = infra.authConnection;
        if (StringUtils.isEmpty(usedConnectionName)) {
            throw ErrorContext.ice("Databricks model deployment connection is not defined");
        }
        DatabricksDeploymentInfo deploymentInfo = getDeploymentInfo();
        DatabricksDeploymentLocalSummary localSummary = DatabricksDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, getVariablesContext(), deploymentInfo);
        DatabricksDeploymentRemoteSummary remoteSummary = DatabricksDeploymentRemoteSummary.buildFromRemoteConfig_NT(deploymentInfo, authCtx, usedConnectionName);
        return getDeploymentStatusReporter().computeFullCheck(localSummary, remoteSummary, deployment.enabled);
    }

    /**
     * Removes the remote endpoint, model version and experiment run, then the stored deployment
     * info.
     */
    @Override
    public void deleteResources_NT() throws CodedException, IOException {
        DatabricksDeploymentInfo deploymentInfo = getDeploymentInfo();
        DatabricksModelDeploymentConnection connection;
        try {
            connection = ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        } catch (DKUSecurityException e) {
            String message = "Error while accessing connection details";
            logger.error(message, e);
            throw new CodedException(e.getCode() != null ? e.getCode() : DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_INVALID_CONNECTION, message, e);
        }
        // The stored info is deleted only after this call returns. If a remote deletion throws,
        // the record stays, so the resource names are still known for a retry.
        deleteResources(connection, deploymentInfo, null);
        deploymentInfoCRUDService.delete(deployment.infraId, deployment.id);
    }

    /**
     * Writes JSON files and, for infra admins, log copies into tmpDir, and returns the folder's
     * name. The infra config, the local and remote summaries and the deployment logs are written
     * only for users with admin permission on the infra. The status report is written for every
     * user.
     */
    @Override
    protected String diagnosisInternal(final File tmpDir, final String fileFriendlyLocalNow, final FutureThreadBase<?> future) throws Exception {
        logger.infoV("Generating diagnostic of  %s...", deployment.id);

        DatabricksDeploymentInfo deploymentInfo = getDeploymentInfo();

        // The connection check comes after the deployment info read, but before any file is
        // written.
        if (StringUtils.isEmpty(infra.authConnection)) {
            throw ErrorContext.ice("Databricks model deployment connection is not defined");
        }

        JSON.prettyToFile(deployment, new File(tmpDir, "deployment.json"));
        JSON.prettyToFile(deploymentInfo, new File(tmpDir, "deployment-info.json"));

        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.infoV("Diagnosis requested by a user with admin permissions on infra. Including %s configuration file.", "infra.json");
            JSON.prettyToFile(infra, new File(tmpDir, "infra.json"));
        } else {
            logger.infoV("Diagnosis requested by a user without admin permissions on infra. Not including configuration file %s.", "infra.json");
        }

        // Abort is checked between stages, and each stage advances progress by one, three steps in
        // all.
        if (future.isAborted()) throw new InterruptedException("Diagnosis aborted");
        FutureProgress.incrementState(1);

        logger.info("Fetch summaries of Databricks resources");
        DatabricksDeploymentLocalSummary localSummary = DatabricksDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, getVariablesContext(), deploymentInfo);
        DatabricksDeploymentRemoteSummary remoteSummary = DatabricksDeploymentRemoteSummary.buildFromRemoteConfig_NT(deploymentInfo, authCtx, infra.authConnection);

        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.info("Diagnosis requested by a user with admin permissions on infra. Including local and remote summary files.");
            JSON.prettyToFile(localSummary, new File(tmpDir, "local-summary.json"));
            JSON.prettyToFile(remoteSummary, new File(tmpDir, "remote-summary.json"));
        } else {
            logger.info("Diagnosis requested by a user without admin permissions on infra. Not including local and remote summary files.");
        }

        // The report is computed even when the summaries themselves are withheld from non-admin
        // users.
        DeploymentStatusReport statusReport = getDeploymentStatusReporter().computeFullCheck(localSummary, remoteSummary, deployment.enabled);
        JSON.prettyToFile(statusReport, new File(tmpDir, "status-report.json"));

        if (future.isAborted()) throw new InterruptedException("Diagnosis aborted");
        FutureProgress.incrementState(1);

        logger.info("Fetch versions");
        JsonObject versions = new JsonObject();
        versions.addProperty("dss-version", DKUApp.getDSSVersion().product_version);
        JSON.prettyToFile(versions, new File(tmpDir, "versions.json"));
        if (future.isAborted()) throw new InterruptedException("Diagnosis aborted");
        FutureProgress.incrementState(1);

        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.info("User has infra admin permissions ; adding deployment logs");
            File logsDir = DKUFileUtils.getWithin(tmpDir, "deployment-logs");
            DKUFileUtils.mkdirs(logsDir);

            // Each log file listed for the deployment is copied flat into deployment-logs, keeping
            // its own file name.
            for (Path path : apiServiceDeploymentsService.listLogFiles(deployment)) {
                FileUtils.copyFileToDirectory(path.toFile(), logsDir);
            }
        } else {
            logger.info("User does not have infra admin permissions ; not adding deployment logs");
        }

        return tmpDir.getName();
    }

    /**
     * Never returns null: when no info is stored for this infra and deployment, a new object built
     * from the infra and deployment is returned instead.
     */
    private @NonNull DatabricksDeploymentInfo getDeploymentInfo() throws IOException {
        DatabricksDeploymentInfo deploymentInfo = deploymentInfoCRUDService.get(infra.id, deployment.id, DatabricksDeploymentInfo.class);
        return ObjectUtils.defaultIfNull(deploymentInfo, new DatabricksDeploymentInfo(infra, deployment));
    }

    /**
     * Unzips the published package of the deployment's active generation into a
     * published-package-version folder under tmpDir. It then points the model id at
     * models/<smv.id> inside it. For smv.id "abc", the folder is
     * tmpDir/published-package-version/models/abc, paired with the bundled model's original
     * project key, saved model id and version.
     */
    private @NonNull PackagedFullModelId getFullModelId(@NonNull BundledSMVersion smv, @NonNull File tmpDir) throws IOException {
        File zippedPackageFile = publishedAPIServicesService.getPublishedPackageFileMandatory(deployment.publishedServiceId, deployment.getActiveGeneration());
        File unzippedPackageDir = new File(tmpDir, "published-package-version");
        ZipUnzipDir.extractFolder(zippedPackageFile, unzippedPackageDir, false);
        File modelFolder = DKUFileUtils.getWithin(unzippedPackageDir, "models", smv.id);
        return new PackagedFullModelId(smv.originalProjectKey, smv.originalSavedModelId, smv.originalSavedModelVersion, modelFolder);
    }

    /**
     * Picks the first bundled standard model whose id equals the modelId of the deployment's
     * prediction endpoint. If none matches, it throws UnsupportedOperationException naming the
     * model and package version.
     */
    @NonNull BundledSMVersion getSMVersion(@NonNull PublishedApiServicePackageInfo packageInfo) throws UnsupportedOperationException {
        PredictionEndpointConfig predictionEndpointConfig = getPredictionEndpointConfig(packageInfo);
        return packageInfo.stdModels
            .stream()
            .filter(modelVersion -> modelVersion.id.equals(predictionEndpointConfig.modelId))
            .findFirst()
            .orElseThrow(() -> new UnsupportedOperationException(String.format("Model '%s' not found in version '%s'.", predictionEndpointConfig.modelId, packageInfo.id)));
    }

    /**
     * Finds the first package endpoint whose id equals deployment.endpointId. It throws if there
     * is none, or if that endpoint is not a prediction endpoint, because only prediction endpoints
     * can be served here.
     */
    private @NonNull PredictionEndpointConfig getPredictionEndpointConfig(@NonNull PublishedApiServicePackageInfo packageInfo) throws UnsupportedOperationException {
        LambdaEndpointConfig lambdaEndpointConfig = packageInfo.endpoints
            .stream()
            .filter(endpoint -> endpoint.id.equals(deployment.endpointId))
            .findFirst()
            .orElseThrow(() -> new UnsupportedOperationException(String.format("DSS endpoint %s not found in version %s.", deployment.endpointId, packageInfo.id)));
        if (!(lambdaEndpointConfig instanceof PredictionEndpointConfig)) {
            throw new UnsupportedOperationException("Databricks deployments only support DSS Prediction endpoints.");
        }
        return (PredictionEndpointConfig) lambdaEndpointConfig;
    }

    /**
     * An incompatible model throws with the reason from MLflowScoring. A compatible one returns
     * the result of the Python-version check, which is empty or holds one warning.
     */
    private InfoMessages verifyModelIsCompatible(FullModelId fmi) throws UnsupportedOperationException, IOException {
        MLflowScoring mlflowScoring = new MLflowScoring(fmi, true);
        CompatibilityWithReason compatibility = mlflowScoring.getCompatibility();
        if (!compatibility.compatible) {
            throw new UnsupportedOperationException(compatibility.reason);
        }
        return checkPythonVersion(mlflowScoring.getPythonVersion());
    }

    /**
     * Maps the endpoint's config-update state to messages. Null details give an error; IN_PROGRESS
     * gives a warning; UPDATE_CANCELED and UPDATE_FAILED give errors; any other state gives no
     * message. Errors are returned rather than thrown, so the caller still saves the deployment.
     */
    private InfoMessages verifyEndpointReadiness(String name, DatabricksServingEndpointDetails details) throws UnsupportedOperationException {
        InfoMessages messages = new InfoMessages();
        if (details == null) {
            return messages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_DATABRICKS_ENDPOINT_NON_EXISTENT, "Cannot verify serving endpoint's state: '%s'", name);
        }
        DatabricksServingEndpointState.ConfigUpdate configUpdateState = details.state.configUpdate;
        if (configUpdateState == DatabricksServingEndpointState.ConfigUpdate.IN_PROGRESS) {
            return messages.withWarning(DeployerCodes.INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_CONFIG_UPDATE_IN_PROGRESS, "");
        }
        if (configUpdateState == DatabricksServingEndpointState.ConfigUpdate.UPDATE_CANCELED) {
            return messages.withError(DeployerCodes.INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_CONFIG_UPDATE_CANCELED, "");
        }
        if (configUpdateState == DatabricksServingEndpointState.ConfigUpdate.UPDATE_FAILED) {
            return messages.withError(DeployerCodes.INFO_API_DEPLOYER_DATABRICKS_ENDPOINT_CONFIG_UPDATE_FAILURE, "Check deployment and Databricks serving endpoint logs");
        }
        return messages;
    }

    /**
     * Null means no version is known, and no warning is added. For example, "3.7.9" is below 3.8.0
     * and adds the deprecation warning, while "3.8.0" and "3.10.1" add nothing.
     */
    private static InfoMessages checkPythonVersion(@Nullable String pythonVersion) {
        InfoMessages messages = new InfoMessages();
        if (pythonVersion == null) {
            return messages;
        }
        PythonCodeEnvPackagesUtils.PythonPackageVersion pythonPackageVersion = PythonCodeEnvPackagesUtils.PythonPackageVersion.fromString(pythonVersion);
        if (pythonPackageVersion.lt(MINIMUM_NON_DEPRECATED_PYTHON_VERSION)) {
            messages.withWarningV(
                    DeployerCodes.WARN_API_DEPLOYER_DATABRICKS_DEPRECATED_PYTHON_VERSION,
                    "Exporting to MLflow a model using a python version < 3.8 (%s) is deprecated by Databricks. This may cause errors when creating the serving endpoint.",
                    pythonVersion
            );
        }
        return messages;
    }

    /**
     * The deployment log file and the last update log file are handed to both the export and the
     * readiness wait. The method starts the registration, then waits until Databricks reports the
     * returned name and version as ready.
     */
    private DatabricksRegisteredModelVersion exportAndRegisterMLflowModel(FullModelId fmi, String experimentName, boolean useUnityCatalog, String externalModelName, DatabricksModelDeploymentConnection connection) throws Exception {
        ArrayList<File> logFiles = new ArrayList<>();
        logFiles.add(getDeploymentsService().getDeploymentLogFile(deployment));
        logFiles.add(deploymentUpdateService.getLastUpdateLogsFile(getInfra(), getDeployment()));
        DatabricksUtilsKernelProtocol.RequestModelRegistrationResponse response = startExportAndRegisterMLflowModel(fmi, experimentName, useUnityCatalog, externalModelName, connection, logFiles);
        logger.infoV("Waiting until registered model '%s', version '%s', is ready", response.name, response.version);
        return DatabricksUtils.getRegisteredModelVersionWhenReady(authCtx, connection, useUnityCatalog, response.name, response.version, logFiles);
    }

    /**
     * Runs the export and registration through a future-thread object; its result, read right
     * after execute, holds the registered model name and version.
     */
    private DatabricksUtilsKernelProtocol.RequestModelRegistrationResponse startExportAndRegisterMLflowModel(FullModelId fmi, String experimentName, boolean useUnityCatalog, String externalModelName, DatabricksModelDeploymentConnection connection, List<File> logFiles) throws Exception {
        logger.infoV("Registering model '%s' as a new Databricks model named '%s' in experiment '%s'", fmi, externalModelName, experimentName);
        ExportAndRegisterMLflowModelInFutureThread exportAndRegisterMLflowModelInFutureThread =
            new ExportAndRegisterMLflowModelInFutureThread(
                authCtx,
                fmi,
                connection,
                useUnityCatalog,
                externalModelName,
                experimentName,
                logFiles
            );
        exportAndRegisterMLflowModelInFutureThread.execute();
        return exportAndRegisterMLflowModelInFutureThread.getResult();
    }

    /**
     * Chooses between four outcomes. No local endpoint means a new endpoint with a generated name
     * is created. A local endpoint missing remotely is recreated under the same name. An
     * unrecoverable mismatch deletes and recreates the endpoint. Anything else updates the
     * endpoint in place, whether or not it is out of sync.
     */
    private DatabricksServingEndpointDetails createOrUpdateEndpoint(
        @NonNull DatabricksModelDeploymentConnection connection,
        @NonNull DatabricksRegisteredModelVersion registeredModelVersion,
        @Nullable DatabricksEndpoint localEndpoint,
        @Nullable DatabricksServingEndpointDetails remoteEndpoint,
        DKUtils.@NonNull SmartLogTailBuilder logTailBuilder
    ) throws Exception {
        // The registered version is turned into the model-version form used both for endpoint
        // requests and for the comparison with the remote endpoint.
        DatabricksModelVersion modelVersion = DatabricksDataModelBuilder.buildModelVersion(registeredModelVersion);
        if (localEndpoint == null) {
            String endpointName = deploymentConfigManager.generateEndpointName();
            logger.infoV("Creating a new Databricks serving endpoint with name '%s'.", endpointName);
            DatabricksEndpoint endpoint = DatabricksDataModelBuilder.buildEndpoint(endpointName, deployment, infra, getVariablesContext());
            return DatabricksUtils.createEndpoint(authCtx, connection, connectTimeout, socketTimeout, modelVersion, endpoint);
        }
        String endpointName = localEndpoint.name;
        if (remoteEndpoint == null) {
            logger.warnV("Endpoint %s is not present on Databricks. It must have been deleted manually. Recreating a new one with same name.", endpointName);
            return DatabricksUtils.createEndpoint(authCtx, connection, connectTimeout, socketTimeout, modelVersion, localEndpoint);
        }
        DatabricksEndpointDetailsComparator endpointDetailsComparator = new DatabricksEndpointDetailsComparator(localEndpoint, modelVersion);
        // The unrecoverable check must come before the recoverable one. If it comes second, an
        // endpoint that cannot be updated would be sent an update.
        if (endpointDetailsComparator.isOutOfSyncUnrecoverable(remoteEndpoint)) {
            logger.infoV("Endpoint %s is out of sync but can't be updated. Deleting the old one then recreating a new one with same name.", endpointName);
            deleteServingEndpoint(connection, endpointName, logTailBuilder);
            return DatabricksUtils.createEndpoint(authCtx, connection, connectTimeout, socketTimeout, modelVersion, localEndpoint);
        }
        if (endpointDetailsComparator.isOutOfSyncRecoverable(remoteEndpoint)) {
            logger.infoV("Endpoint %s is out of sync. Updating it.", endpointName);
            return DatabricksUtils.updateEndpoint(authCtx, connection, connectTimeout, socketTimeout, modelVersion, localEndpoint, remoteEndpoint);
        }
        // The in-sync case still updates, so the endpoint is always pointed at the model version
        // just registered.
        logger.infoV("Endpoint %s doesn't seem out of sync, let's update it anyway.", endpointName);
        return DatabricksUtils.updateEndpoint(authCtx, connection, connectTimeout, socketTimeout, modelVersion, localEndpoint, remoteEndpoint);
    }

    /**
     * Deletes every resource recorded in the stored info. It then clears the model version and run
     * id before saving, while the endpoint name and model name stay in the record. If a deletion
     * throws, nothing is saved.
     */
    private void disableDeployment(
        DatabricksModelDeploymentConnection connection,
        DatabricksDeploymentInfo deploymentInfo,
        DKUtils.SmartLogTailBuilder logTailBuilder
    ) throws Exception {
        String disablingMessage = String.format(
                "Deployment '%s' disabled, deleting deployed serving endpoint, exported model version and experiment run.",
                deployment.id
        );
        logger.info(disablingMessage);
        logTailBuilder.appendLine(disablingMessage);
        deleteResources(connection, deploymentInfo, logTailBuilder);
        logTailBuilder.appendLine("Saving deployment changes...");
        deploymentInfo.dbxModelVersion = null;
        deploymentInfo.dbxExperimentRunId = null;
        deploymentInfoCRUDService.save(deploymentInfo);
        logTailBuilder.appendLine(String.format("Changes saved for deployment '%s'.", deployment.id));
    }

    /**
     * Deletes in a fixed order: endpoint, then model version, then experiment run. Each step runs
     * only when its stored fields are set, and the first CodedException stops the later steps. The
     * log tail is null when called from deleteResources_NT.
     */
    private void deleteResources(
        DatabricksModelDeploymentConnection connection,
        DatabricksDeploymentInfo deploymentInfo,
        DKUtils.@Nullable SmartLogTailBuilder logTailBuilder
    ) throws CodedException {
        if ((deploymentInfo.dbxEndpointName != null)) {
            deleteServingEndpoint(connection, deploymentInfo.dbxEndpointName, logTailBuilder);
        }
        if (deploymentInfo.dbxModelVersion != null && deploymentInfo.dbxModelName != null) {
            deleteModelVersion(connection, deploymentInfo.dbxModelName, deploymentInfo.dbxModelVersion, deploymentInfo.usesUnityCatalog, logTailBuilder);
        }
        if (deploymentInfo.dbxExperimentRunId != null) {
            deleteExperimentRun(connection, deploymentInfo.dbxExperimentRunId, logTailBuilder);
        }
    }

    /**
     * Any failure from the endpoint deletion is logged and rethrown as a CodedException with the
     * delete-resource code; its message gets the original error text appended.
     */
    private void deleteServingEndpoint(
        DatabricksModelDeploymentConnection connection,
        @NonNull String endpointName,
        DKUtils.@Nullable SmartLogTailBuilder logTailBuilder
    ) throws CodedException {
        String message = String.format("Deleting Databricks serving endpoint '%s'", endpointName);
        logger.info(message);
        if (logTailBuilder != null) {
            logTailBuilder.appendLine(message);
        }
        try {
            DatabricksUtils.deleteEndpoint(authCtx, connection, connectTimeout, socketTimeout, endpointName);
        }
        catch (Exception e) {
            String errorMessage = String.format("Error deleting Databricks serving endpoint '%s' associated to the deployment '%s'.", endpointName, deployment.id);
            logger.error(errorMessage, e);
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE, errorMessage + " " + e.getMessage());
        }
    }

    /**
     * Deletes one model version, using the Unity Catalog flag to pick the registry. Failures are
     * wrapped the same way as for endpoints.
     */
    private void deleteModelVersion(
        DatabricksModelDeploymentConnection connection,
        @NonNull String modelName,
        @NonNull String modelVersion,
        boolean isInUnityCatalog,
        DKUtils.@Nullable SmartLogTailBuilder logTailBuilder
    ) throws CodedException {
        String message = String.format("Deleting Databricks model version. Model name '%s', version '%s'.", modelName, modelVersion);
        logger.info(message);
        if (logTailBuilder != null) {
            logTailBuilder.appendLine(message);
        }
        try {
            DatabricksUtils.deleteModelVersion(authCtx, connection, connectTimeout, socketTimeout, modelName, modelVersion, isInUnityCatalog);
        }
        catch (Exception e) {
            String errorMessage = String.format("Error deleting version '%s' of Databricks model '%s' associated to the deployment '%s'.", modelVersion, modelName, deployment.id);
            logger.error(errorMessage, e);
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE, errorMessage + " " + e.getMessage());
        }
    }

    /**
     * Runs only after an endpoint request has failed. Deletion is skipped when the new version
     * equals the previously recorded one, because that version is still named in the stored info.
     * Errors are logged and swallowed, so the caller rethrows the original failure.
     */
    private void deleteNewModelVersionAfterFailure(
        DatabricksModelDeploymentConnection connection,
        @NonNull DatabricksRegisteredModelVersion newModelVersion,
        @Nullable DatabricksModelVersion oldModelVersion,
        boolean isInUnityCatalog
    ) {
        if (oldModelVersion == null || !oldModelVersion.equalsToRegisteredModelVersion(newModelVersion)) {
            logger.debugV("Rolling back to previously created model version. Deleting unused model version. Model name '%s', version '%s'.", newModelVersion.name, newModelVersion.version);
            try {
                deleteModelVersion(connection, newModelVersion.name, newModelVersion.version, isInUnityCatalog, null);
                logger.debug("Databricks model version rollback successful.");
            }
            catch (Exception e) {
                logger.errorV(e, "Error deleting model version. Model name '%s', version '%s'.", newModelVersion.name, newModelVersion.version);
            }
        }
    }

    /**
     * Deletes one experiment run by id; failures become a CodedException with the delete-resource
     * code.
     */
    private void deleteExperimentRun(
        DatabricksModelDeploymentConnection connection,
        @NonNull String runId,
        DKUtils.@Nullable SmartLogTailBuilder logTailBuilder
    ) throws CodedException {
        String message = String.format("Deleting Databricks experiment run with id '%s'.", runId);
        logger.info(message);
        if (logTailBuilder != null) {
            logTailBuilder.appendLine(message);
        }
        try {
            DatabricksUtils.deleteExperimentRun(authCtx, connection, connectTimeout, socketTimeout, runId);
        }
        catch (Exception e) {
            String errorMessage = String.format("Error deleting Databricks experiment run with id '%s' associated to the deployment '%s'.", runId, deployment.id);
            logger.error(errorMessage, e);
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE, errorMessage + " " + e.getMessage());
        }
    }

    /**
     * Shared by all instances and returned by getLogger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.databricks.manager");
}
