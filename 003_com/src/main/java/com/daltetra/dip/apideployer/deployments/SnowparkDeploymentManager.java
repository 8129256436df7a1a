/*
 * Deploys one API service to Snowpark Container Services and reports on it: a sync builds and
 * pushes a Docker image, drops and recreates a Snowpark service from a rendered YAML spec,
 * recreates a UDF that routes to the service's prediction endpoint, waits for the endpoint, and
 * only then saves the resulting names, image URI and URL as deployment info. Status, full-check
 * and diagnosis each build a local summary from config plus that stored info and a remote summary
 * read over SQL, then compare the two. The stored deployment info is the state shared by all
 * operations: sync writes it, disable and delete read it to know what to drop, and
 * getDeploymentInfo substitutes an unsaved fresh record when none exists. Every remote operation
 * opens its own SQL wrapper from the infra's auth connection inside try-with-resources, so it is
 * closed even when a step fails.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.apideployer.datamodel.actual.snowpark.SnowparkDataModelBuilder;
import com.daltetra.dip.apideployer.datamodel.actual.snowpark.SnowparkDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.snowpark.SnowparkDeploymentLocalSummary;
import com.daltetra.dip.apideployer.datamodel.actual.snowpark.SnowparkDeploymentRemoteSummary;
import com.daltetra.dip.apideployer.datamodel.actual.snowpark.SnowparkDeploymentStatusReporter;
import com.daltetra.dip.apideployer.datamodel.config.SnowparkAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.apideployer.deploymentinfo.DeploymentInfoCRUDService;
import com.daltetra.dip.apideployer.deploymentinfo.SnowparkDeploymentInfo;
import com.daltetra.dip.apideployer.engine.DeploymentFutureThread;
import com.daltetra.dip.apideployer.infra.AbstractInfrasService;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.snowpark.SnowparkUtils;
import com.daltetra.dip.externalinfras.snowpark.SnowparkYamlTemplateFiller;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDetailedService;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkService;
import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.logging.AutoClosableAppenderWrapper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.lambda.client.BaseLambdaTestAPIClient;
import com.daltetra.lambda.client.SnowparkLambdaTestAPIClient;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.yaml.snakeyaml.Yaml;

/**
 * One instance is bound to a single deployment and its infrastructure; the Spring-injected
 * services are filled in at the end of the constructor, not by Spring's own instantiation.
 */
public class SnowparkDeploymentManager extends AbstractFullyManagedAPIServiceDeploymentManager {

    /**
     * Upper bound passed to the config manager when it generates a service name, so a generated
     * name never exceeds this many characters.
     */
    private static final int SNOWFLAKE_ID_MAX_LENGTH = 255;
    /**
     * Used as both separator arguments of generateDeploymentConfigName, so every generated service
     * name joins its parts with underscores.
     */
    private static final String SNOWFLAKE_RESOURCE_SEPARATOR = "_";

    /**
     * Same object the caller passed in; the constructor applies override settings to it before
     * anything else reads it.
     */
    private final SnowparkAPIDeployment deployment;
    private final SnowparkAPIDeploymentInfra infra;
    /**
     * Produces generated service and UDF names; it is built after overrides are applied so it sees
     * the overridden deployment.
     */
    private final SnowparkDeploymentConfigManager deploymentConfigManager;

    /**
     * Stores and loads the per-deployment record of remote resource names; stays null until the
     * constructor's autowire call has run.
     */
    @Autowired
    private DeploymentInfoCRUDService deploymentInfoService;

    /**
     * Prepares the image build context, builds the image and pushes it; stays null until the
     * constructor's autowire call has run.
     */
    @Autowired
    private APIDeployerImageBuilderService apiDeployerImageBuilderService;

    /**
     * Order matters: overrides are applied first so the config manager is built from the final
     * settings, and autowire runs last, so no injected field may be used earlier in this
     * constructor.
     */
    public SnowparkDeploymentManager(SnowparkAPIDeployment deployment, SnowparkAPIDeploymentInfra infra, int connectTimeout, int socketTimeout) {
        super(connectTimeout, socketTimeout);
        this.deployment = deployment;
        this.deployment.overrideSettings.applyToDeployment(this.deployment, infra);
        this.infra = infra;
        this.deploymentConfigManager = new SnowparkDeploymentConfigManager(deployment, infra, getVariablesContext());
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected SnowparkAPIDeployment getDeployment() {
        return deployment;
    }

    @Override
    protected SnowparkAPIDeploymentInfra getInfra() {
        return infra;
    }

    @Override
    protected FullyManagedAPIServiceDeploymentConfigManager getConfigManager() {
        return deploymentConfigManager;
    }

    @Override
    protected SnowparkDeploymentStatusReporter getDeploymentStatusReporter() {
        // A new reporter is made on each call, keyed by infra id and deployment id; callers use it
        // only to compute a full check from two summaries.
        return new SnowparkDeploymentStatusReporter(infra.id, deployment.id);
    }

    /**
     * After the superclass fills the config, and only when query logging is on, appends one log4j
     * audit target that takes every routing key but only the "apinode-query" and "authfail"
     * topics; each call appends a new target to the existing list.
     */
    @Override
    public void enrichLambdaServerConfig(RegularPasswordEncryptionService dockerImagePasswordEncryptionService, LambdaServerConfig lsc) throws CodedException {
        super.enrichLambdaServerConfig(dockerImagePasswordEncryptionService, lsc);

        LambdaServerConfig.AuditLog auditLog = lsc.auditLog;
        if (auditLog.logQueries) {
            logger.info("Configuring logging of apinode-query and authfail audit events to log4j");
            Log4JTargetSettings l4jts = new Log4JTargetSettings();
            l4jts.routingKeysFiltering = RoutingKeyFiltering.ALL;
            l4jts.topicsFiltering = TopicsFiltering.SELECTED;
            l4jts.topics.add("apinode-query");
            l4jts.topics.add("authfail");
            auditLog.settings.targets.add(l4jts);
        }
    }

    /**
     * Unlike getStatus_NT, this lets connection, SQL and security failures propagate to the caller
     * instead of turning them into an error status; a missing connection is reported as a
     * configuration error naming the connection.
     */
    @Override
    public DeploymentStatusReport getFullCheckReport_NT(AuthCtx authCtx) throws IOException, DKUSecurityException, InterruptedException, SQLException {
        SnowflakeConnection connection = ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        if (connection == null) {
            throw ErrorContext.icef("Connection '%s' not found.", infra.authConnection);
        }

        // Never null: a deployment that was never synced gets a fresh, unsaved record, so the
        // local summary can still be built.
        SnowparkDeploymentInfo deploymentInfo = getDeploymentInfo();
        SnowparkDeploymentLocalSummary localSummary = SnowparkDeploymentLocalSummary.buildFromLocalConfig(
                deployment,
                infra,
                getVariablesContext(),
                deploymentInfo
        );
        SnowparkDeploymentRemoteSummary remoteSummary;
        // The remote summary is the only part that needs a live SQL session; the wrapper is closed
        // before the comparison runs.
        try (SQLConnectionProvider.SQLConnectionWrapper sqlConnectionWrapper = SnowparkUtils.createSQLWrapper_NT(connection, authCtx, infra, connectTimeout, socketTimeout)) {
            remoteSummary = SnowparkDeploymentRemoteSummary.buildFromRemoteConfig_NT(deploymentInfo, sqlConnectionWrapper);
        }

        return getDeploymentStatusReporter().computeFullCheck(localSummary, remoteSummary, deployment.enabled);
    }

    /**
     * Drops the UDF first and the service second, then deletes the stored record; a failing drop
     * throws before the record is removed, so the names stay available for a retry. A security
     * error while reading the connection keeps its code, while one raised when opening the SQL
     * session becomes an IOException.
     */
    @Override
    public void deleteResources_NT(AuthCtx authCtx) throws CodedException, IOException, SQLException {
        SnowparkDeploymentInfo deploymentInfo = getDeploymentInfo();
        SnowflakeConnection connection;
        try {
            connection = ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        } catch (DKUSecurityException e) {
            String message = "Error while accessing connection details";
            logger.error(message, e);
            throw new CodedException(e.getCode(), message, e);
        }
        if (connection == null) {
            throw ErrorContext.ice("No connection defined in the infrastructure.");
        }

        try (SQLConnectionProvider.SQLConnectionWrapper sqlWrapper = SnowparkUtils.createSQLWrapper_NT(connection, authCtx, infra, connectTimeout, socketTimeout)) {
            // A null log tail builder means these deletions report only to the logger, since no
            // future is tracking them.
            deleteUdf(sqlWrapper, deploymentInfo.snowparkUdfName, null);
            deleteService(sqlWrapper, deploymentInfo.snowparkServiceName, null);
            deploymentInfoService.delete(deployment.infraId, deployment.id);
        } catch (DKUSecurityException e) {
            throw new IOException("Unable to connect to snowflake", e);
        }
    }


    /**
     * Runs the sync as a background future. The progress total is 7 steps when enabled and 1 when
     * disabled, matching the increments done in executeSync_NT, plus one step for each hook list
     * containing at least one enabled hook; for example, enabled with an enabled pre hook and no
     * enabled post hook gives 8.
     */
    @Override
    FutureResponse<SyncReport> startExecuteSync(@Nonnull AuthCtx authCtx, boolean rebuildCodeEnv) throws Exception {
        // Removes this id from neverEverDeployed before the future starts, whatever the outcome of
        // the sync.
        neverEverDeployed.remove(deployment.id);

        // Shared by the sync, which appends build and deploy lines, and by getLog, so anyone
        // polling the future sees those lines while the sync is running.
        DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(
                new DeploymentFutureThread<SyncReport>(authCtx) {
                    @Override
                    protected SyncReport compute() throws Exception {
                        // Closing the wrapper at the end of compute stops copying this thread's
                        // log output to the deployment's log file.
                        try (AutoClosableAppenderWrapper appender = publishedAPIServicesService.getDeploymentsService().appendThreadLogsToLogFile(deployment)) {
                            int steps = deployment.enabled ? 7 : 1;
                            // If any pre or post deployment hook is enabled, increment step count.
                            if (infra.deploymentHookSettings.preDeploymentHooks.stream().anyMatch(h -> h.enabled)) {
                                steps++;
                            }
                            if (infra.deploymentHookSettings.postDeploymentHooks.stream().anyMatch(h -> h.enabled)) {
                                steps++;
                            }
                            try (FutureProgress.AutocloseableFutureProgressState ps = FutureProgress.pushAutoCloseableState(
                                "Updating deployment on Snowpark Container Services",
                                steps, FutureProgressState.StateUnit.NONE)) {
                                // The hook wrapper around the sync returns a report whose
                                // preHookFailed flag tells whether the deployment was attempted at
                                // all.
                                SyncReport report = executeHooksAndSync_NT(authCtx, logTailBuilder, rebuildCodeEnv, hookExecutionStatus);
                                // If a pre deployment has failed, we cancel the update, returning the report as is.
                                if (report.preHookFailed) {
                                    logger.debug("A pre deployment hook failed, not fetching the status of the deployment.");
                                    return report;
                                }

                                // Deployment has been successful, we fetch its status.
                                getStatus_NT(authCtx, true);
                                return report;
                            }
                        }
                    }

                    @Override
                    public FuturePayload getPayload() {
                        return FuturePayload.newSimple("sync_snowpark_api_deployment", "Sync Snowpark deployment: " + deployment.id);
                    }

                    @Override
                    public SmartLogTail getLog() {
                        return logTailBuilder.get();
                    }
                },
                0,
                new TypeToken<FutureResponse<SyncReport>>() {}
        );
    }

    /**
     * Step order on the enabled path: check package compatibility, build the local summary and
     * image context, build, push, recreate the service, recreate the UDF, wait for the endpoint,
     * save. Only the UDF and endpoint steps roll back remote resources on failure, and the record
     * is saved only after every remote step has succeeded, so a failed sync leaves the previous
     * record untouched.
     */
    @Override
    protected AbstractAPIServiceDeploymentManager.SyncReport executeSync_NT(
        AuthCtx authCtx,
        DKUtils.SmartLogTailBuilder logTailBuilder,
        boolean rebuildCodeEnv
    ) throws Exception {
        logger.warn("Prepare sync of deployment " + deployment.id);
        logger.info("Summary of the DSS resources used to update the deployment:");
        logger.infoV("Snowpark infra: %s", JSON.json(infra));
        logger.infoV("Snowpark deployment: %s", JSON.json(deployment));

        SyncReport ret = new SyncReport();
        // The temporary folder holds the Docker build context and is deleted on every exit path,
        // including the early return for a disabled deployment and any exception.
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("api_deployer", deployment.id, true)) {

            SnowparkDeploymentInfo deploymentInfo = getDeploymentInfo();
            SnowflakeConnection connection = ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
            if (connection == null) {
                throw ErrorContext.ice("No connection defined in the infrastructure.");
            }

            try (SQLConnectionProvider.SQLConnectionWrapper sqlWrapper = SnowparkUtils.createSQLWrapper_NT(connection, authCtx, infra, connectTimeout, socketTimeout)) {

                // A disabled deployment only has its remote resources dropped; the single progress
                // increment matches the step total of 1 used for this case.
                if (!deployment.enabled) {
                    disableDeployment(sqlWrapper, deploymentInfo, logTailBuilder);
                    FutureProgress.incrementState(1);
                    return ret;
                }

                // Runs before any image is built or any remote object is touched, so an
                // incompatible package fails without side effects.
                deployment.verifyPackageCompatibility(getPackageInfo_NT(authCtx));

                // Its service field feeds createOrReplaceService and its udfName feeds
                // createOrReplaceUdf, which decide between creating a new resource and recreating
                // the stored one.
                SnowparkDeploymentLocalSummary localSummary = SnowparkDeploymentLocalSummary.buildFromLocalConfig(
                        deployment,
                        infra,
                        getVariablesContext(),
                        deploymentInfo
                );
                File contextDir = apiDeployerImageBuilderService.prepareDockerImageContext(infra, deployment, deployment.getTargetId(), tmpDir);
                // Passed empty to the push; nothing in this method adds entries.
                Map<String, String> additionalEnv = new HashMap<>();
                FutureProgress.incrementState(1);

                // Creating the new image
                ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);
                APIDeployerImageBuilderService.ImageNameTags imageNameTags;
                try (FutureProgress.AutocloseableFutureProgressState ps = FutureProgress.pushAutoCloseableState("Building Docker image")) {
                    imageNameTags = apiDeployerImageBuilderService.buildDockerImage(infra, deployment, getVariablesContext(), logTailBuilder, rebuildCodeEnv, contextDir);
                }
                FutureProgress.incrementState(1);

                try (FutureProgress.AutocloseableFutureProgressState ps = FutureProgress.pushAutoCloseableState("Pushing image to repository")) {
                    // Checked after the image build, so a missing registry host fails only once
                    // the build has already run.
                    if (StringUtils.isBlank(getInfra().getRegistryHost())) {
                        throw ErrorContext.ice("The 'Registry host' is not defined in the infrastructure settings.");
                    }
                    apiDeployerImageBuilderService.tagAndPushImage(authCtx, infra, logTailBuilder, imageNameTags, proxySettings, additionalEnv);
                }
                FutureProgress.incrementState(1);

                // The registry alias of the pushed image; the service spec refers to it and the
                // new deployment record stores it.
                String containerImageUri = infra.getImageAliasInRegistryHost(imageNameTags.imageName, imageNameTags.imageVersion);
                SnowparkDetailedService service;
                try (FutureProgress.AutocloseableFutureProgressState ps = FutureProgress.pushAutoCloseableState("Creating Snowpark Service")) {
                    logTailBuilder.appendLine("Creating/Updating Snowpark Service...");
                    // If this step throws, nothing is rolled back here; when a stored service
                    // existed, it has already been dropped by createOrReplaceService.
                    service = createOrReplaceService(sqlWrapper, localSummary.service, connection, containerImageUri);
                    logTailBuilder.appendLine(String.format("Snowpark Service created/updated with name %s", service.name));
                }
                FutureProgress.incrementState(1);

                String udfName;
                try (FutureProgress.AutocloseableFutureProgressState ps = FutureProgress.pushAutoCloseableState("Creating Snowpark UDF")) {
                    logTailBuilder.appendLine("Creating/Updating Snowpark UDF...");
                    udfName = createOrReplaceUdf(sqlWrapper, service, localSummary.udfName);
                    logTailBuilder.appendLine(String.format("Snowpark UDF created/updated with name %s", udfName));
                } catch (Exception e) {
                    // In case of failures during UDF creation, we try to delete the creating service, no matter if it has been created or updated
                    deleteServiceAfterFailure(sqlWrapper, service);
                    throw e;
                }
                FutureProgress.incrementState(1);

                String endpointUrl;
                try (FutureProgress.AutocloseableFutureProgressState ps = FutureProgress.pushAutoCloseableState("Waiting Snowpark endpoint to be ready")) {
                    logTailBuilder.appendLine("Waiting Snowpark endpoint to be ready...");

                    // "prediction-endpoint" must be the same endpoint name that createUdf binds
                    // the UDF to; the public URL is fetched before the readiness wait.
                    endpointUrl = SnowparkUtils.getPublicEndpointUrl_NT(sqlWrapper, service.name, "prediction-endpoint");
                    SnowparkUtils.waitABitUntilServiceIsReady_NT(sqlWrapper, service.name);
                    logTailBuilder.appendLine(String.format("Snowpark endpoint URL received: %s", endpointUrl));
                } catch (Exception e) {
                    // In case of failures during endpoint fetching, either due to the function not fully working, or a timeout
                    // waiting for the endpoint to be ready, the udf is not working, so we delete it
                    deleteUdfAfterFailure(sqlWrapper, udfName);
                    // and since there is no function, we can delete the serivce
                    deleteServiceAfterFailure(sqlWrapper, service);
                    throw e;
                }
                FutureProgress.incrementState(1);

                try (FutureProgress.AutocloseableFutureProgressState ps = FutureProgress.pushAutoCloseableState("Saving changes")) {
                    logTailBuilder.appendLine("Updating deployment changes...");
                    // Built from this run's results and saved in place of any previous record for
                    // this deployment.
                    SnowparkDeploymentInfo newDeploymentInfo = new SnowparkDeploymentInfo(infra, deployment, containerImageUri, service, udfName, endpointUrl);
                    deploymentInfoService.save(newDeploymentInfo);
                    logTailBuilder.appendLine(String.format("Changes saved for deployment with id %s.", deployment.id));
                }

                // Seventh increment of the enabled path, matching the base step count in
                // startExecuteSync.
                FutureProgress.incrementState(1);
            }
        }

        return ret;
    }

    /**
     * Gives a status of the deployment
     *
     * @param authCtx        The authentication context
     * @param withTestQueries whether to run test queries or not, and append results to report
     * @throws IOException
     * @throws InterruptedException
     */
    @Override
    public APIServiceDeploymentHeavyStatus getStatus_NT(AuthCtx authCtx, boolean withTestQueries) throws IOException, InterruptedException, DKUSecurityException, URISyntaxException, AzureMLUtils.AzureAuthenticationException, SQLException {
        // Passes no override, so the infra's own auth connection is used.
        return getStatus_NT(authCtx, withTestQueries, null);
    }

    /**
     * Reports failures as status instead of throwing: errors while listing packages, summarizing
     * endpoints, fetching the connection or reading the remote summary give ERROR health with a
     * message and a partially filled status. Loading the stored record and building the local
     * summary sit outside those catches and can still throw.
     */
    @Override
    public APIServiceDeploymentHeavyStatus getStatus_NT(AuthCtx authCtx, boolean withTestQueries, @Nullable String overridingConnectionName) throws IOException, InterruptedException, DKUSecurityException, URISyntaxException, AzureMLUtils.AzureAuthenticationException, SQLException {
        SnowparkDeploymentHeavyStatus status = new SnowparkDeploymentHeavyStatus(deployment.id, deployment.infraId);
        // For example, an override name "other_conn" is used instead of infra.authConnection; null
        // falls back to the infra connection.
        String usedConnection = overridingConnectionName != null ? overridingConnectionName : infra.authConnection;
        SnowflakeConnection connection;
        try {
            status.packages = publishedAPIServicesService.listPublishedPackages_Check_NT(deployment.publishedServiceId, authCtx);
            // Filled before the connection is checked, so even an error status carries the
            // packages and endpoint list whenever those two calls succeed.
            status.endpoints = status.summarizeEndpoints(deployment, withTestQueries);
            connection = ExternalInfrasUtils.getAndCheckConnection(authCtx,  usedConnection);
        } catch (Exception e) {
            String message = "Unable to retrieve deployment status. Error is: " + e.getLocalizedMessage();
            logger.warn(message, e);
            status.setMessageAndHealthWithSeverity(InfoMessage.error(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_ERROR, message), DeploymentHealth.ERROR);
            return status;
        }
        // A missing connection gets its own invalid-connection code, separate from the generic
        // Snowpark error code used by the catch blocks.
        if (connection == null) {
            String message = "No connection defined in the infrastructure.";
            logger.warn(message);
            status.setMessageAndHealthWithSeverity(InfoMessage.error(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_INVALID_CONNECTION, message), DeploymentHealth.ERROR);
            return status;
        }

        SnowparkDeploymentInfo deploymentInfo = getDeploymentInfo();
        SnowparkDeploymentLocalSummary localSummary = SnowparkDeploymentLocalSummary.buildFromLocalConfig(
                deployment,
                infra,
                getVariablesContext(),
                deploymentInfo
        );
        SnowparkDeploymentRemoteSummary remoteSummary;
        try (SQLConnectionProvider.SQLConnectionWrapper sqlConnectionWrapper =
                 SnowparkUtils.createSQLWrapper_NT(connection, authCtx, infra, connectTimeout, socketTimeout)) {
            remoteSummary = SnowparkDeploymentRemoteSummary.buildFromRemoteConfig_NT(deploymentInfo, sqlConnectionWrapper);
        } catch (Exception e) {
            String message = "Unable to retrieve deployment status. Error is: " + e.getLocalizedMessage();
            logger.warn(message, e);
            status.setMessageAndHealthWithSeverity(InfoMessage.error(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_ERROR, message), DeploymentHealth.ERROR);
            return status;
        }
        // The final health comes from comparing the local and remote summaries, taking the enabled
        // flag into account.
        status.checkEndpointHealth(localSummary, remoteSummary, deployment.enabled);
        return status;
    }

    /**
     * Writes diagnostic files into tmpDir and returns the folder name. deployment.json,
     * deployment-info.json, status-report.json and versions.json are always written; infra.json,
     * both summaries and the deployment logs are added only for users with admin permission on the
     * infra. Abort is checked between stages and progress is incremented three times.
     */
    @Override
    protected String diagnosisInternal(AuthCtx authCtx, File tmpDir, String fileFriendlyLocalNow, FutureThreadBase<?> future) throws Exception {
        logger.infoV("Generating diagnostic of  %s...", deployment.id);
        // Reads the stored record directly rather than through getDeploymentInfo, so a deployment
        // that was never synced fails here instead of being diagnosed with a fresh record.
        SnowparkDeploymentInfo deploymentInfo = deploymentInfoService.get(getInfra().id, getDeployment().id, SnowparkDeploymentInfo.class);
        if (deploymentInfo == null) {
            String message = "DSS deployment has not been deployed on Snowpark";
            logger.error(message);
            throw new Exception(message);
        }

        SnowflakeConnection connection;
        try {
            connection = ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        } catch (DKUSecurityException e) {
            String message = "Error while accessing connection details";
            logger.error(message, e);
            throw new CodedException(e.getCode(), message, e);
        }
        if (connection == null) {
            throw ErrorContext.ice("No connection defined in the infrastructure.");
        }

        // Saves current deployment and deployment infos to files
        JSON.prettyToFile(deployment, new File(tmpDir, "deployment.json"));
        JSON.prettyToFile(deploymentInfo, new File(tmpDir, "deployment-info.json"));

        // Saves currently loaded infra to a file
        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.infoV("Diagnosis requested by a user with admin permissions on infra. Including %s configuration file.", "infra.json");
            JSON.prettyToFile(infra, new File(tmpDir, "infra.json"));
        } else {
            logger.infoV("Diagnosis requested by a user without admin permissions on infra. Not including configuration file %s.", "infra.json");
        }

        // Checked after each stage so an aborted diagnosis stops before the next remote call or
        // file write.
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        // Generates a combined summary of Snowpark resources
        FutureProgress.incrementState(1);
        logger.info("Fetch summaries of Snowpark resources");
        SnowparkDeploymentLocalSummary localSummary = SnowparkDeploymentLocalSummary.buildFromLocalConfig(
                deployment,
                infra,
                getVariablesContext(),
                deploymentInfo
        );
        SnowparkDeploymentRemoteSummary remoteSummary;
        // Opens a live SQL session only to read the remote state; the wrapper is closed before any
        // summary file is written.
        try (SQLConnectionProvider.SQLConnectionWrapper sqlWrapper = SnowparkUtils.createSQLWrapper_NT(connection, authCtx, infra, connectTimeout, socketTimeout)) {
            remoteSummary = SnowparkDeploymentRemoteSummary.buildFromRemoteConfig_NT(deploymentInfo, sqlWrapper);
        }
        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.info("Diagnosis requested by a user with admin permissions on infra. Including local and remote summary files.");
            JSON.prettyToFile(localSummary, new File(tmpDir, "local-summary.json"));
            JSON.prettyToFile(remoteSummary, new File(tmpDir, "remote-summary.json"));
        } else {
            logger.info("Diagnosis requested by a user without admin permissions on infra. Not including local and remote summary files.");
        }
        // The status report is derived from both summaries and written for every user, even when
        // the summaries themselves are withheld.
        DeploymentStatusReport statusReport = getDeploymentStatusReporter().computeFullCheck(localSummary, remoteSummary, deployment.enabled);
        JSON.prettyToFile(statusReport, new File(tmpDir, "status-report.json"));

        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        // Adds versions
        FutureProgress.incrementState(1);
        logger.info("Fetch versions");
        JsonObject versions = new JsonObject();
        versions.addProperty("dss-version", DKUApp.getDSSVersion().product_version);
        JSON.prettyToFile(versions, new File(tmpDir, "versions.json"));

        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        // Adds deployment logs
        FutureProgress.incrementState(1);
        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.info("User has infra admin permissions ; adding deployment logs");
            // getWithin resolves the subfolder inside tmpDir, which is then created before any log
            // is copied into it.
            File logsDir = DKUFileUtils.getWithin(tmpDir, "deployment-logs");
            DKUFileUtils.mkdirs(logsDir);

            // Each listed log file is copied into the flat deployment-logs folder under its own
            // file name.
            for (Path path : apiServiceDeploymentsService.listLogFiles(deployment)) {
                FileUtils.copyFileToDirectory(path.toFile(), logsDir);
            }
        } else {
            logger.info("User does not have infra admin permissions ; not adding deployment logs");
        }

        // Only the folder name is returned, not its path.
        return tmpDir.getName();
    }

    /**
     * Falls back to a new record built from infra and deployment when none is stored; that record
     * is not saved here. The fallback object is constructed on every call, even when a stored
     * record exists.
     */
    @Nonnull
    private SnowparkDeploymentInfo getDeploymentInfo() throws IOException {
        SnowparkDeploymentInfo existingReferences = deploymentInfoService.get(getInfra().id, getDeployment().id, SnowparkDeploymentInfo.class);
        return ObjectUtils.defaultIfNull(existingReferences, new SnowparkDeploymentInfo(infra, deployment));
    }


    /**
     * Runs the queries through the UDF named in the deployment record on the infra; of the other
     * parameters, only authCtx and allQueries are read here.
     */
    @Override
    public BaseLambdaTestAPIClient.TestResponses runTestQueries_NT(
        AuthCtx authCtx,
        String deployedServiceId,
        APIServiceDeploymentHeavyStatus.EndpointSummary endpoint,
        AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus lightStatus,
        APIServiceDeploymentHeavyStatus heavyStatus,
        List<TestQuery> allQueries
    ) throws IOException, DKUSecurityException, URISyntaxException, SQLException {

        SnowparkDeploymentInfo deploymentInfo = getDeploymentInfo();
        return SnowparkLambdaTestAPIClient.runQueries_NT(authCtx, infra, deploymentInfo.snowparkUdfName, allQueries);
    }

    // Service management methods

    private SnowparkDetailedService createOrReplaceService(
            SQLConnectionProvider.SQLConnectionWrapper sqlWrapper,
            @Nullable SnowparkService storedService,
            SnowflakeConnection connection,
            String containerImageUri
    ) throws SQLException, IOException {
        if (storedService == null) {
            logger.debug("Snowpark Service name not found. Creating a new one.");
            String customServiceName = deployment.getCustomServiceName(infra);
            String serviceName;
            if (StringUtils.isNotBlank(customServiceName)) {
                serviceName = customServiceName;
                logger.debugV("Using customServiceName with value %s", serviceName);
            } else {
                // The uppercased name is the one used both to create the service and to read it
                // back in createService.
                serviceName = getConfigManager().generateDeploymentConfigName(SNOWFLAKE_ID_MAX_LENGTH, "dss", SNOWFLAKE_RESOURCE_SEPARATOR, SNOWFLAKE_RESOURCE_SEPARATOR).toUpperCase();
                logger.debugV("New serviceName generated with value %s", serviceName);
            }
            return createService(sqlWrapper, connection, containerImageUri, serviceName);
        } else {
            String serviceName = storedService.name;
            logger.infoV(
                    "Service %s will be recreated. Deleting the old one then recreating a new one with same name.",
                    serviceName
            );
            // Dropped before creation because the new service reuses the same name.
            SnowparkUtils.dropService_NT(sqlWrapper, serviceName);
            return createService(sqlWrapper, connection, containerImageUri, serviceName);
        }
    }

    @Nonnull
    private SnowparkDetailedService createService(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper, SnowflakeConnection connection, String containerImageUri, String serviceName) throws SQLException, IOException {
        String databaseName = infra.getDatabaseName(connection);
        String schemaName = infra.getSchemaName(connection);
        if (StringUtils.isBlank(databaseName)) {
            throw new CodedRuntimeException(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_MISSING_DATABASE, "Database should be defined in the connection or in the infrastructure.");
        }
        if (StringUtils.isBlank(schemaName)) {
            throw new CodedRuntimeException(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_MISSING_SCHEMA, "Schema should be defined in the connection or in the infrastructure.");
        }
        SnowparkDetailedService detailedService = SnowparkDataModelBuilder.buildDetailedService(deployment, infra, getVariablesContext(), serviceName, databaseName, schemaName, containerImageUri);
        String specification = getServiceSpecYaml(detailedService);
        logger.infoV("New Snowpark service YAML specification:\n%s", specification);
        verifyIfYamlIsValid(specification);
        SnowparkUtils.createService_NT(sqlWrapper, detailedService, specification);
        // The read-back service's name is the one later used for the UDF, endpoint lookup and
        // rollback.
        return SnowparkUtils.getService_NT(sqlWrapper, serviceName);
    }

    @Nonnull
    private String getServiceSpecYaml(SnowparkDetailedService detailedService) throws IOException {
        SnowparkDetailedService.YamlSpecHolder yamlSpecHolder = detailedService.createYamlSpecHolder();
        String unexpandedSpec = SnowparkYamlTemplateFiller.getSpecificationsFromTemplate(yamlSpecHolder.spec);
        VariablesContext vc = getVariablesContext();
        return vc.expandAllowUnresolved(unexpandedSpec);
    }

    /**
     * compose only parses the YAML into a node tree, so this checks syntax, not whether the fields
     * suit a Snowpark spec; any parse error is logged with its cause and rethrown as a
     * configuration error with a short message.
     */
    private void verifyIfYamlIsValid(String yamlSpec) throws IllegalConfigurationException {
        Yaml yaml = new Yaml();
        try {
            yaml.compose(new StringReader(yamlSpec));
        } catch (Exception e) {
            String message = "Snowpark service YAML is malformed. See logs.";
            logger.error(message, e);
            throw ErrorContext.ice(message);
        }
    }

    // Udf management methods

    private String createOrReplaceUdf(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper, @Nonnull SnowparkDetailedService service, @Nullable String storedUdfName) throws SQLException {
        if (StringUtils.isBlank(storedUdfName)) {
            logger.debug("Snowpark UDF name not found. Creating a new one.");
            String customUdfName = deployment.getCustomUdfName(infra);
            String functionName;
            if (StringUtils.isNotBlank(customUdfName)) {
                functionName = customUdfName;
                logger.debugV("Using custom Udf name with value %s", functionName);
            } else {
                // Generated from the name read back from Snowflake, not from the locally chosen
                // one.
                functionName = deploymentConfigManager.generateUdfName(service.name);
                logger.debugV("New UDF name generated with value %s", functionName);
            }
            createUdf(sqlWrapper, service, functionName);
            return functionName;
        } else {
            logger.infoV("Udf %s will be recreated. Deleting the old one then recreating a new one with same name.", storedUdfName);
            SnowparkUtils.dropUdf_NT(sqlWrapper, storedUdfName);
            createUdf(sqlWrapper, service, storedUdfName);
            return storedUdfName;
        }
    }

    private void createUdf(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper, @Nonnull SnowparkDetailedService service, @Nonnull String functionName) throws SQLException {
        // Example: deployed item "svc1" and endpoint "ep" give the route
        // "/public/api/v1/snowpark/svc1/ep/predict".
        String dssServiceId = deployment.basicInfoUnsafe().getDeployedItemId();
        String udfRoute = String.format("/public/api/v1/snowpark/%s/%s/predict", dssServiceId, deployment.endpointId);

        // Binds the UDF to the service's "prediction-endpoint", the endpoint whose public URL
        // executeSync_NT waits for.
        SnowparkUtils.createUdf_NT(sqlWrapper, functionName, service.name, "prediction-endpoint", udfRoute);
    }


    // Deletion methods

    private void disableDeployment(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper, SnowparkDeploymentInfo deploymentInfo, DKUtils.SmartLogTailBuilder logTailBuilder) throws CodedException, IOException {
        String disablingMessage = String.format("Deployment %s disabled, removing deployed service and UDF.", deployment.id);
        logger.info(disablingMessage);
        logTailBuilder.appendLine(disablingMessage);
        deleteUdf(sqlWrapper, deploymentInfo.snowparkUdfName, logTailBuilder);
        deleteService(sqlWrapper, deploymentInfo.snowparkServiceName, logTailBuilder);
        logTailBuilder.appendLine("Saving deployment changes...");
        deploymentInfo.snowparkEndpointUrl = null;
        deploymentInfoService.save(deploymentInfo);
        logTailBuilder.appendLine(String.format("Changes saved for deployment %s.", deployment.id));
    }

    /**
     * A blank name is a logged no-op. Any drop failure is logged with its cause and rethrown as a
     * CodedException whose message appends the cause's message; the cause object itself is not
     * attached.
     */
    private void deleteService(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper, @Nullable String serviceName, @Nullable DKUtils.SmartLogTailBuilder logTailBuilder) throws CodedException {
        if (StringUtils.isBlank(serviceName)) {
            String noDeleteMessage = "No Snowpark service found so nothing to delete.";
            logger.info(noDeleteMessage);
            if (logTailBuilder != null) {
                logTailBuilder.appendLine(noDeleteMessage);
            }
            return;
        }

        try {
            if (logTailBuilder != null) {
                logTailBuilder.appendLine("Deleting Snowpark service " + serviceName);
            }
            SnowparkUtils.dropService_NT(sqlWrapper, serviceName);
            if (logTailBuilder != null) {
                logTailBuilder.appendLine("Snowpark service " + serviceName + " deleted.");
            }
        } catch (Exception e) {
            String message = String.format("Error deleting Snowpark service '%s' on the deployment '%s'.", serviceName, deployment.id);
            if (logTailBuilder != null) {
                logTailBuilder.appendLine(message);
            }
            logger.error(message, e);
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    /**
     * Same contract as deleteService, applied to a UDF name.
     */
    private void deleteUdf(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper, @Nullable String udfName, @Nullable DKUtils.SmartLogTailBuilder logTailBuilder) throws CodedException {
        if (StringUtils.isBlank(udfName)) {
            String noDeleteMessage = "No Snowpark UDF found so nothing to delete.";
            logger.info(noDeleteMessage);
            if (logTailBuilder != null) {
                logTailBuilder.appendLine(noDeleteMessage);
            }
            return;
        }

        try {
            if (logTailBuilder != null) {
                logTailBuilder.appendLine("Deleting Snowpark UDF " + udfName);
            }
            SnowparkUtils.dropUdf_NT(sqlWrapper, udfName);
            if (logTailBuilder != null) {
                logTailBuilder.appendLine("Snowpark UDF " + udfName + " deleted.");
            }
        } catch (Exception e) {
            String message = String.format("Error deleting Snowpark UDF '%s' on the deployment '%s'.", udfName, deployment.id);
            if (logTailBuilder != null) {
                logTailBuilder.appendLine(message);
            }
            logger.error(message, e);
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    /**
     * Best effort: a failure to drop is only logged, so the exception the caller is about to
     * rethrow is not replaced by the rollback error.
     */
    private void deleteServiceAfterFailure(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper, @Nonnull SnowparkDetailedService newService) {
        String newServiceName = newService.name;
        try {
            logger.debugV("Deployment failed. Deleting unused service %s", newServiceName);
            SnowparkUtils.dropService_NT(sqlWrapper, newServiceName);
            logger.debug("Service successfully deleted.");
        } catch (Exception rollbackException) {
            logger.errorV(rollbackException, "Error deleting service %s", newServiceName);
        }
    }

    /**
     * Best effort, like deleteServiceAfterFailure: drop errors are logged and swallowed.
     */
    private void deleteUdfAfterFailure(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper, @Nonnull String udfName) {
        try {
            logger.debugV("Deployment failed. Deleting unused UDF %s",  udfName);
            SnowparkUtils.dropUdf_NT(sqlWrapper, udfName);
            logger.debug("UDF successfully deleted.");
        } catch (Exception rollbackException) {
            logger.errorV(rollbackException, "Error deleting UDF %s", udfName);
        }
    }


    /**
     * Static logger shared by all instances; getLogger returns it to the superclass.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.snowpark.manager");
}
