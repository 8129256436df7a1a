/*
 * Deploys an API service to Snowpark Container Services and reports on, diagnoses and removes that
 * deployment over a SQL connection to Snowflake. doDeployment builds and pushes a Docker image,
 * creates or replaces a Snowpark service, creates or replaces a UDF that routes to the service's
 * "prediction-endpoint", waits for the endpoint and then saves a SnowparkDeploymentInfo record.
 * That stored record holds the service name, UDF name and endpoint URL, and it is the state every
 * other method reads back through getDeploymentInfo. Status, full-check and diagnosis build a
 * local summary from config plus that record, fetch a remote summary through the SQL wrapper and
 * compare the two. Because the UDF points at the service, it is created after the service and
 * always dropped before it.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils.BuilderSecrets;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus.EndpointSummary;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark.SnowparkDataModelBuilder;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark.SnowparkDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark.SnowparkDeploymentLocalSummary;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark.SnowparkDeploymentRemoteSummary;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark.SnowparkDeploymentStatusReporter;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.SnowparkDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deployments.APIDeployerImageBuilderService.ImageNameTags;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils.AzureAuthenticationException;
import com.daltetra.dip.externalinfras.snowpark.SnowparkUtils;
import com.daltetra.dip.externalinfras.snowpark.SnowparkYamlTemplateFiller;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDetailedService;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDetailedService.YamlSpecHolder;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkService;
import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.lambda.client.BaseLambdaAPIClient;
import com.daltetra.lambda.client.SnowparkLambdaAPIClient;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig.AuditLog;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

public class SnowparkDeploymentManager extends AbstractFullyManagedAPIServiceDeploymentManager {

    /**
     * Upper bound passed to generateDeploymentConfigName when no custom service name is set, so a
     * generated name is kept within this length.
     */
    private static final int SNOWFLAKE_ID_MAX_LENGTH = 255;
    /**
     * Used both as the prefix separator and the word separator of generated service names.
     */
    private static final String SNOWFLAKE_RESOURCE_SEPARATOR = "_";

    /**
     * Mutated by the constructor: override settings are applied to this object before anything
     * else reads it.
     */
    private final SnowparkAPIDeployment deployment;
    private final SnowparkAPIDeploymentInfra infra;

    /**
     * Built once in the constructor from the already-overridden deployment; it generates the
     * service name and the UDF name when none is stored or configured.
     */
    private final SnowparkDeploymentConfigManager deploymentConfigManager;

    /**
     * Order matters: overrides are applied to the deployment before the config manager is created,
     * so the config manager sees the overridden values. The autowire call comes last, once every
     * field of this object is set.
     */
    public SnowparkDeploymentManager(AuthCtx authCtx, SnowparkAPIDeployment deployment, SnowparkAPIDeploymentInfra infra, int connectTimeout,
            int socketTimeout) {
        super(authCtx, connectTimeout, socketTimeout);
        this.deployment = deployment;
        this.deployment.overrideSettings.applyToDeployment(this.deployment, infra);
        this.infra = infra;
        this.deploymentConfigManager = new SnowparkDeploymentConfigManager(deployment, infra, getVariablesContext());
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected DKULogger getLogger() {
        // Returns the static logger declared at the bottom of the class, so all instances log
        // under the same logger name.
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
    protected SnowparkDeploymentHeavyStatus createNewHeavyStatus(String deploymentId, String infraId) {
        // Gives an empty status keyed by the two ids, which the caller fills in.
        return new SnowparkDeploymentHeavyStatus(deploymentId, infraId);
    }

    @Override
    protected int numberOfDeploymentSteps() {
        // These counts must match the incrementState calls in doDeployment: six on the enabled
        // path (one per step) and one on the disabled path, after disableDeployment.
        return deployment.enabled ? 6 : 1;
    }

    @Override
    protected @NonNull FuturePayload getDeploymentPayload() {
        // Identifies the background sync job; the label embeds the deployment id.
        return FuturePayload.newSimple("sync_snowpark_api_deployment", "Sync Snowpark deployment: " + deployment.id);
    }

    @Override
    protected @NonNull String getInfraPrettyName() {
        return "Snowpark Container Services";
    }

    @Override
    protected FullyManagedAPIServiceDeploymentConfigManager getConfigManager() {
        return deploymentConfigManager;
    }

    @Override
    protected SnowparkDeploymentStatusReporter getDeploymentStatusReporter() {
        // A new reporter is created on every call, bound to the current infra and deployment ids;
        // it keeps no state between calls.
        return new SnowparkDeploymentStatusReporter(infra.id, deployment.id);
    }

    @Override
    public void enrichLambdaServerConfig(RegularPasswordEncryptionService dockerImagePasswordEncryptionService,
            LambdaServerConfig lsc) throws CodedException {
        // The base enrichment runs first so that the audit log section exists before the log4j
        // target is appended to it.
        super.enrichLambdaServerConfig(dockerImagePasswordEncryptionService, lsc);
        AuditLog auditLog = lsc.auditLog;
        // Only when query logging is on, a log4j target is added that passes every routing key but
        // only the two listed topics. Other audit topics are not sent to it.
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

    @Override
    public DeploymentStatusReport getFullCheckReport_NT() throws IOException, DKUSecurityException, InterruptedException, SQLException {
        // Throws if the connection is missing instead of returning a degraded report, unlike
        // getStatus_Unsafe_NT, which turns the same case into an ERROR status.
        SnowflakeConnection connection = (SnowflakeConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);

        if (connection == null) {
            throw ErrorContext.icef("Connection '%s' not found.", infra.authConnection);
        }

        SnowparkDeploymentInfo deploymentInfo = getDeploymentInfo();

        SnowparkDeploymentLocalSummary localSummary = SnowparkDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, getVariablesContext(),
                deploymentInfo);

        SnowparkDeploymentRemoteSummary remoteSummary;
        // The SQL wrapper is closed by try-with-resources as soon as the remote summary is read,
        // before the two summaries are compared.
        try (SQLConnectionWrapper sqlConnectionWrapper = SnowparkUtils.createSQLWrapper_NT(connection, authCtx, infra, connectTimeout, socketTimeout)) {
            remoteSummary = SnowparkDeploymentRemoteSummary.buildFromRemoteConfig_NT(deploymentInfo, sqlConnectionWrapper);
        }

        // The enabled flag is passed because a disabled deployment is expected to have no remote
        // resources, so the comparison depends on it.
        return getDeploymentStatusReporter().computeFullCheck(localSummary, remoteSummary, deployment.enabled);
    }

    @Override
    public void deleteResources_NT() throws CodedException, IOException, SQLException, InterruptedException {
        // Reads the stored record first, since the names of the resources to drop come from it and
        // not from config.
        SnowparkDeploymentInfo deploymentInfo = getDeploymentInfo();

        SnowflakeConnection connection;
        try {
            // A security failure on connection lookup is rethrown as a CodedException that keeps
            // the original code when it has one and otherwise uses the invalid-connection code.
            connection = (SnowflakeConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        } catch (DKUSecurityException e) {
            String message = "Error while accessing connection details";
            logger.error(message, e);
            throw new CodedException(
                    e.getCode() != null ? e.getCode() : DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_INVALID_CONNECTION,
                    message, e);
        }
        if (connection == null) {
            throw ErrorContext.ice("No connection defined in the infrastructure.");
        }
        try (SQLConnectionWrapper sqlWrapper = SnowparkUtils.createSQLWrapper_NT(connection, authCtx, infra, connectTimeout, socketTimeout)) {
            // The UDF is dropped before the service it routes to. A blank name is skipped, and a
            // null log tail means progress goes only to the logger.
            deleteUdf(sqlWrapper, deploymentInfo.snowparkUdfName, null);
            deleteService(sqlWrapper, deploymentInfo.snowparkServiceName, null);
            // The stored record is deleted only after both drops succeed. If either drop throws,
            // the record keeps the names, so a later call can try again.
            deploymentInfoCRUDService.delete(deployment.infraId, deployment.id);
        } catch (DKUSecurityException e) {
            // A security failure while opening the SQL wrapper is surfaced as an IOException with
            // the cause attached.
            throw new IOException("Unable to connect to snowflake", e);
        }
    }

    @Override
    protected InfoMessages doDeployment(@NonNull SmartLogTailBuilder logTailBuilder) throws Exception {
        logger.infoV("Prepare sync of deployment %s", deployment.id);
        logger.info("Summary of the DSS resources used to update the deployment:");
        logger.infoV("Snowpark infra: %s", JSON.log(this.infra));
        logger.infoV("Snowpark deployment: %s", JSON.log(this.deployment));

        InfoMessages ret = new InfoMessages();

        // The temporary folder holds the Docker build context and is deleted when this block
        // exits, whether it succeeds or fails.
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("api_deployer", deployment.id, true)) {

            // Holds the names from the previous sync; if no record exists, it is a fresh default
            // built from infra and deployment.
            SnowparkDeploymentInfo deploymentInfo = getDeploymentInfo();

            SnowflakeConnection connection = (SnowflakeConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);

            if (connection == null) {
                throw ErrorContext.ice("No connection defined in the infrastructure.");
            }

            try (SQLConnectionWrapper sqlWrapper = SnowparkUtils.createSQLWrapper_NT(connection, authCtx, infra, connectTimeout, socketTimeout)) {

                // A disabled deployment skips the build and only tears down the remote resources;
                // its single increment matches numberOfDeploymentSteps returning 1.
                if (!deployment.enabled) {
                    disableDeployment(sqlWrapper, deploymentInfo, logTailBuilder);
                    FutureProgress.incrementState(1);
                    return ret;
                }

                // Runs before anything is built or created remotely, so an incompatible package
                // fails the sync with no side effects in Snowflake.
                deployment.verifyPackageCompatibility(getPackageInfo_NT());

                // The local summary carries the stored service and UDF names, which decide whether
                // steps 3 and 4 create new resources or replace existing ones.
                SnowparkDeploymentLocalSummary localSummary = SnowparkDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, getVariablesContext(),
                        deploymentInfo);

                createDeployerKeyIfAuthorizationToQueryThroughDeployer(deployment, ret);

                // Step 1: prepare docker build context
                File contextDir = apiDeployerImageBuilderService.prepareDockerImageContext(authCtx, infra, deployment, deployment.getTargetId(), tmpDir);
                // Passed to the image build as extra environment; it is left empty here.
                Map<String, String> additionalEnv = new HashMap<>();
                FutureProgress.incrementState(1);

                // Step 2: build docker image and push it to registry
                ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);
                ImageNameTags imageNameTags = new ImageNameTags(infra, deployment, getVariablesContext());
                // The text mentions pushing only when cloud behaviour is enabled, e.g. "Building
                // Docker image and pushing it to registry".
                String buildMessage = "Building Docker image" + (DKUApp.isCloudBehaviorEnabled() ? " and pushing it to registry" : "");

                try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState(buildMessage)) {
                    // A fresh Snowflake token is fetched on each sync and handed to the builder as
                    // a secret under the key "snowpark_registry_token", as its JSON text.
                    JsonObject registryToken = SnowparkUtils.getSnowflakeToken_NT(authCtx, connection);
                    BuilderSecrets secrets = new BuilderSecrets().withKeyValue("snowpark_registry_token", registryToken.toString());
                    apiDeployerImageBuilderService.buildAndPushDockerImage(infra, imageNameTags, logTailBuilder, rebuildCodeEnv, contextDir, additionalEnv, proxySettings,
                            secrets);
                }
                FutureProgress.incrementState(1);

                // The deployment id is removed from neverEverDeployed only once the image build
                // has succeeded; an earlier failure leaves it in place.
                neverEverDeployed.remove(getDeployment().id);

                // The image reference given to the service spec is built from the infra registry
                // host plus the image name and version just built.
                String containerImageUri = infra.getImageAliasInRegistryHost(imageNameTags.imageName, imageNameTags.imageVersion);

                // Step 3: create service
                SnowparkDetailedService service;
                try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating Snowpark Service")) {
                    logTailBuilder.appendLine("Creating/Updating Snowpark Service...");
                    // When a service is stored, it is dropped and recreated under the same name. A
                    // failure in this step is not rolled back here.
                    service = createOrReplaceService(sqlWrapper, localSummary.service, connection, containerImageUri);
                    logTailBuilder.appendLine(String.format("Snowpark Service created/updated with name %s", service.name));
                }
                FutureProgress.incrementState(1);

                // Step 4: create UDF
                String udfName;
                try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating Snowpark UDF")) {
                    logTailBuilder.appendLine("Creating/Updating Snowpark UDF...");
                    udfName = createOrReplaceUdf(sqlWrapper, service, localSummary.udfName);
                    logTailBuilder.appendLine(String.format("Snowpark UDF created/updated with name %s", udfName));
                } catch (Exception e) {
                    // Rolls back the service just created, then rethrows. Because an existing
                    // service was dropped before recreation, the previous service is not restored.
                    deleteServiceAfterFailure(sqlWrapper, service);
                    throw e;
                }
                FutureProgress.incrementState(1);

                // Step 5: setup endpoint
                @Nullable
                String endpointUrl;
                try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Waiting for Snowpark endpoint to be ready")) {
                    logTailBuilder.appendLine("Waiting for Snowpark endpoint to be ready...");
                    // Uses the same "prediction-endpoint" name that createUdf routes to. The URL
                    // may be null, and it is stored as is in step 6.
                    endpointUrl = SnowparkUtils.getPublicEndpointUrl_NT(sqlWrapper, service.name, "prediction-endpoint");
                    // Waits a bounded time for readiness after reading the URL; a failure here
                    // also lands in the rollback below.
                    SnowparkUtils.waitABitUntilServiceIsReady_NT(sqlWrapper, service.name);
                    logTailBuilder.appendLine(String.format("Snowpark endpoint URL received: %s", endpointUrl));
                } catch (Exception e) {
                    // The UDF is dropped before the service, matching the dependency order used
                    // elsewhere.
                    deleteUdfAfterFailure(sqlWrapper, udfName);
                    deleteServiceAfterFailure(sqlWrapper, service);
                    throw e;
                }
                FutureProgress.incrementState(1);

                // Step 6: update config
                try (AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Saving changes")) {
                    logTailBuilder.appendLine("Updating deployment changes...");
                    // A new record is built from the values produced in this run and replaces the
                    // stored one. It is saved only after every previous step succeeded, so a
                    // failed sync leaves the old record in place.
                    SnowparkDeploymentInfo newDeploymentInfo = new SnowparkDeploymentInfo(infra,
                            deployment,
                            containerImageUri,
                            service,
                            udfName,
                            endpointUrl);
                    deploymentInfoCRUDService.save(newDeploymentInfo);
                    logTailBuilder.appendLine(String.format("Changes saved for deployment with id %s.", deployment.id));
                }
                FutureProgress.incrementState(1);
            }
        }

        // Carries any info messages added while preparing the deployer key; it is empty when none
        // were added.
        return ret;
    }

    @Override
    public APIServiceDeploymentHeavyStatus getStatus_Unsafe_NT(boolean withPackageExtraInfo, @Nullable String overridingConnectionName)
            throws IOException, InterruptedException, DKUSecurityException, URISyntaxException, AzureAuthenticationException, SQLException {
        // Built fresh on each call and returned in every branch; failures are recorded on it as
        // ERROR health instead of being thrown.
        SnowparkDeploymentHeavyStatus status = new SnowparkDeploymentHeavyStatus(deployment.id, deployment.infraId);

        // A caller-supplied connection name takes precedence over the infra's configured
        // connection.
        String usedConnection = overridingConnectionName != null ? overridingConnectionName : infra.authConnection;
        SnowflakeConnection connection;
        try {
            // Any failure while listing packages, summarizing endpoints or looking up the
            // connection ends the check early with an ERROR status carrying the exception message.
            status.packages = publishedAPIServicesService.listPublishedPackages_Check_Unsafe_NT(deployment.publishedServiceId, authCtx);
            status.endpoints = status.summarizeEndpoints_NT(deployment, withPackageExtraInfo);
            connection = (SnowflakeConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, usedConnection);
        } catch (Exception e) {
            String message = "Unable to retrieve deployment status. Error is: " + e.getLocalizedMessage();
            logger.warn(message, e);
            status.setMessageAndHealthWithSeverity(InfoMessage.error(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_ERROR, message), DeploymentHealth.ERROR);
            return status;
        }

        if (connection == null) {
            String message = "No connection defined in the infrastructure.";
            logger.warn(message);
            status.setMessageAndHealthWithSeverity(InfoMessage.error(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_INVALID_CONNECTION, message), DeploymentHealth.ERROR);
            return status;
        }

        // Reading the stored record and building the local summary sit outside the try blocks, so
        // their exceptions do propagate to the caller.
        SnowparkDeploymentInfo deploymentInfo = getDeploymentInfo();
        SnowparkDeploymentLocalSummary localSummary = SnowparkDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, getVariablesContext(),
                deploymentInfo);

        SnowparkDeploymentRemoteSummary remoteSummary;
        // Only failures while opening the SQL wrapper or reading the remote state are turned into
        // an ERROR status here.
        try (SQLConnectionWrapper sqlConnectionWrapper = SnowparkUtils.createSQLWrapper_NT(connection, authCtx, infra, connectTimeout, socketTimeout)) {
            remoteSummary = SnowparkDeploymentRemoteSummary.buildFromRemoteConfig_NT(deploymentInfo, sqlConnectionWrapper);
        } catch (Exception e) {
            String message = "Unable to retrieve deployment status. Error is: " + e.getLocalizedMessage();
            logger.warn(message, e);
            status.setMessageAndHealthWithSeverity(InfoMessage.error(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_ERROR, message), DeploymentHealth.ERROR);
            return status;
        }
        // Sets the final health by comparing the local and remote summaries, taking the enabled
        // flag into account.
        status.checkEndpointHealth(localSummary, remoteSummary, deployment.enabled);
        return status;
    }

    @Override
    protected String diagnosisInternal(File tmpDir, String fileFriendlyLocalNow, FutureThreadBase<?> future) throws Exception {
        logger.infoV("Generating diagnostic of  %s...", deployment.id);

        // Fetch main config

        SnowparkDeploymentInfo deploymentInfo = getDeploymentInfo();

        SnowflakeConnection connection;
        try {
            // Same error mapping as deleteResources_NT: the cause's code is kept when present,
            // otherwise the invalid-connection code is used.
            connection = (SnowflakeConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        } catch (DKUSecurityException e) {
            String message = "Error while accessing connection details";
            logger.error(message, e);
            throw new CodedException(
                    e.getCode() != null ? e.getCode() : DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_INVALID_CONNECTION,
                    message, e);
        }
        if (connection == null) {
            throw ErrorContext.ice("No connection defined in the infrastructure.");
        }

        // Saving main config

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

        // The abort flag is checked between phases, so a cancelled diagnosis stops at the next
        // boundary with an InterruptedException.
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }
        FutureProgress.incrementState(1);

        // Fetch summaries

        logger.info("Fetch summaries of Snowpark resources");

        // Builds the same local and remote summaries as the full check, so status-report.json
        // matches what getFullCheckReport_NT would return.
        SnowparkDeploymentLocalSummary localSummary = SnowparkDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, getVariablesContext(),
                deploymentInfo);

        SnowparkDeploymentRemoteSummary remoteSummary;
        try (SQLConnectionWrapper sqlWrapper = SnowparkUtils.createSQLWrapper_NT(connection, authCtx, infra, connectTimeout, socketTimeout)) {
            remoteSummary = SnowparkDeploymentRemoteSummary.buildFromRemoteConfig_NT(deploymentInfo, sqlWrapper);
        }

        // The raw summaries are written only for infra admins, while the computed status report is
        // written for every user.
        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.info(
                    "Diagnosis requested by a user with admin permissions on infra. Including local and remote summary files.");
            JSON.prettyToFile(localSummary, new File(tmpDir, "local-summary.json"));
            JSON.prettyToFile(remoteSummary, new File(tmpDir, "remote-summary.json"));
        } else {
            logger.info("Diagnosis requested by a user without admin permissions on infra. Not including local and remote summary files.");
        }

        DeploymentStatusReport statusReport = getDeploymentStatusReporter().computeFullCheck(localSummary, remoteSummary, deployment.enabled);
        JSON.prettyToFile(statusReport, new File(tmpDir, "status-report.json"));

        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }
        FutureProgress.incrementState(1);

        // Fetch versions

        logger.info("Fetch versions");

        JsonObject versions = new JsonObject();
        // Records only the product version of the running instance.
        versions.addProperty("dss-version", DKUApp.getDSSVersion().product_version);
        JSON.prettyToFile(versions, new File(tmpDir, "versions.json"));

        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }
        FutureProgress.incrementState(1);

        // Save logs

        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.info("User has infra admin permissions ; adding deployment logs");
            File logsDir = DKUFileUtils.getWithin(tmpDir, "deployment-logs");
            DKUFileUtils.mkdirs(logsDir);
            for (Path path : apiServiceDeploymentsService.listLogFiles(deployment)) {
                FileUtils.copyFileToDirectory(path.toFile(), logsDir);
            }
        } else {
            logger.info("User does not have infra admin permissions ; not adding deployment logs");
        }

        // Returns just the folder's name, not its path; the caller is expected to know the parent
        // folder.
        return tmpDir.getName();
    }

    /**
     * Never returns null: when no record is stored, it returns a new default built from infra and
     * deployment. That default is constructed on every call, even when a stored record exists,
     * because the argument is evaluated before defaultIfNull runs.
     */
    private @NonNull SnowparkDeploymentInfo getDeploymentInfo() throws IOException {
        SnowparkDeploymentInfo existingReferences = deploymentInfoCRUDService.get(getInfra().id,
                getDeployment().id,
                SnowparkDeploymentInfo.class);
        return ObjectUtils.defaultIfNull(existingReferences,
                new SnowparkDeploymentInfo(infra, deployment));
    }

    @Override
    public BaseLambdaAPIClient.ApiEndpointResponses runQueries_NT(String deployedServiceId, EndpointSummary endpoint, APIServiceDeploymentLightStatus lightStatus,
            APIServiceDeploymentHeavyStatus heavyStatus, List<ApiEndpointQuery> allQueries, boolean forTest)
            throws IOException, DKUSecurityException, SQLException, InterruptedException {
        SnowparkDeploymentInfo deploymentInfo = getDeploymentInfo();

        // Queries are sent through the stored UDF name, so they reach whatever UDF the last
        // successful sync saved. The endpoint and status arguments are not used in this path.
        return SnowparkLambdaAPIClient.runQueries_NT(authCtx,
                infra,
                deploymentInfo.snowparkUdfName,
                allQueries,
                forTest);
    }

    private SnowparkDetailedService createOrReplaceService(SQLConnectionWrapper sqlWrapper,
            @Nullable SnowparkService storedService,
            SnowflakeConnection connection,
            String containerImageUri)
            throws SQLException, IOException {

        // A null stored service means nothing was created yet, so a name is chosen: a non-blank
        // custom name wins, otherwise a generated name is used.
        if (storedService == null) {
            logger.debug("Snowpark Service name not found. Creating a new one.");
            String customServiceName = deployment.getCustomServiceName(infra);
            String serviceName;
            if (StringUtils.isNotBlank(customServiceName)) {
                serviceName = customServiceName;
                logger.debugV("Using customServiceName with value %s", serviceName);
            } else {
                // The generated name uses the "dss" prefix, "_" separators and at most
                // SNOWFLAKE_ID_MAX_LENGTH characters, and is then upper-cased.
                serviceName = getConfigManager().generateDeploymentConfigName(SNOWFLAKE_ID_MAX_LENGTH, "dss", SNOWFLAKE_RESOURCE_SEPARATOR, SNOWFLAKE_RESOURCE_SEPARATOR)
                        .toUpperCase();
                logger.debugV("New serviceName generated with value %s", serviceName);
            }

            return createService(sqlWrapper, connection, containerImageUri, serviceName);
        } else {
            String serviceName = storedService.name;
            logger.infoV("Service %s will be recreated. Deleting the old one then recreating a new one with same name.", serviceName);

            // The service is dropped before the new one is created so that the same name can be
            // reused, which keeps the stored record valid.
            SnowparkUtils.dropService_NT(sqlWrapper, serviceName);
            return createService(sqlWrapper, connection, containerImageUri, serviceName);
        }
    }

    private @NonNull SnowparkDetailedService createService(SQLConnectionWrapper sqlWrapper,
            SnowflakeConnection connection,
            String containerImageUri,
            String serviceName)
            throws SQLException, IOException {
        // Database and schema come from the infra, resolved against the connection. A blank value
        // fails here, before anything is created remotely.
        String databaseName = infra.getDatabaseName(connection);
        String schemaName = infra.getSchemaName(connection);
        if (StringUtils.isBlank(databaseName)) {
            throw new CodedRuntimeException(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_MISSING_DATABASE,
                    "Database should be defined in the connection or in the infrastructure.");
        }
        if (StringUtils.isBlank(schemaName)) {
            throw new CodedRuntimeException(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_MISSING_SCHEMA,
                    "Schema should be defined in the connection or in the infrastructure.");
        }

        // The service model carries the names and the image URI that the YAML spec is rendered
        // from.
        SnowparkDetailedService detailedService = SnowparkDataModelBuilder.buildDetailedService(deployment,
                infra,
                getVariablesContext(),
                serviceName,
                databaseName,
                schemaName,
                containerImageUri);

        String specification = getServiceSpecYaml(detailedService);
        logger.infoV("New Snowpark service YAML specification:\n%s", specification);

        // The rendered spec is parsed locally before being sent, so malformed YAML is caught
        // without a round trip to Snowflake.
        verifyIfYamlIsValid(specification);

        SnowparkUtils.createService_NT(sqlWrapper, detailedService, specification);

        // The service is read back after creation, so the returned object reflects what Snowflake
        // reports, not the local model.
        return SnowparkUtils.getService_NT(sqlWrapper, serviceName);
    }

    private @NonNull String getServiceSpecYaml(SnowparkDetailedService detailedService) throws IOException {
        YamlSpecHolder yamlSpecHolder = detailedService.createYamlSpecHolder();
        // The template is filled first, then variables are expanded. Unresolved variables are
        // allowed and stay in the text as they are.
        String unexpandedSpec = SnowparkYamlTemplateFiller.getSpecificationsFromTemplate(yamlSpecHolder.spec);
        VariablesContext vc = getVariablesContext();
        return vc.expandAllowUnresolved(unexpandedSpec);
    }

    /**
     * Only checks that the text parses as YAML with SnakeYAML; it does not check that the
     * structure is a valid service spec. Any parse error is logged and replaced by a generic error
     * that points to the logs.
     */
    private void verifyIfYamlIsValid(String yamlSpec) throws IllegalConfigurationException {
        Yaml yaml = new Yaml();
        try {
            yaml.load(yamlSpec);
        } catch (Exception e) {
            String message = "Snowpark service YAML is malformed. See logs.";
            logger.error(message, e);
            throw ErrorContext.ice(message);
        }
    }

    private String createOrReplaceUdf(SQLConnectionWrapper sqlWrapper, @NonNull SnowparkDetailedService service, @Nullable String storedUdfName)
            throws SQLException {
        // A blank stored name means no UDF exists yet: a non-blank custom name is used if set,
        // otherwise a name is derived from the service name.
        if (StringUtils.isBlank(storedUdfName)) {
            logger.debug("Snowpark UDF name not found. Creating a new one.");
            String customUdfName = deployment.getCustomUdfName(infra);
            String functionName;
            if (StringUtils.isNotBlank(customUdfName)) {
                functionName = customUdfName;
                logger.debugV("Using custom Udf name with value %s", functionName);
            } else {
                functionName = deploymentConfigManager.generateUdfName(service.name);
                logger.debugV("New UDF name generated with value %s", functionName);
            }
            createUdf(sqlWrapper, service, functionName);
            return functionName;
        } else {
            // The UDF is dropped and recreated under the same name so that it points at the newly
            // created service.
            logger.infoV("Udf %s will be recreated. Deleting the old one then recreating a new one with same name.", storedUdfName);
            SnowparkUtils.dropUdf_NT(sqlWrapper, storedUdfName);
            createUdf(sqlWrapper, service, storedUdfName);
            return storedUdfName;
        }
    }

    private void createUdf(SQLConnectionWrapper sqlWrapper, @NonNull SnowparkDetailedService service, @NonNull String functionName) throws SQLException {
        // The route embeds the deployed item id and the endpoint id; for example, ids "svc1" and
        // "ep" give "/public/api/v1/snowpark/svc1/ep/predict".
        String dssServiceId = deployment.basicInfoUnsafe().getDeployedItemId();
        String udfRoute = String.format("/public/api/v1/snowpark/%s/%s/predict", dssServiceId, deployment.endpointId);
        // The UDF is bound to the service's "prediction-endpoint" endpoint, the same name used to
        // read the public URL in doDeployment.
        SnowparkUtils.createUdf_NT(sqlWrapper, functionName,
                service.name,
                "prediction-endpoint",
                udfRoute);

    }

    private void disableDeployment(SQLConnectionWrapper sqlWrapper, SnowparkDeploymentInfo deploymentInfo, SmartLogTailBuilder logTailBuilder)
            throws CodedException, IOException {
        String disablingMessage = String.format("Deployment %s disabled, removing deployed service and UDF.", deployment.id);
        logger.info(disablingMessage);
        logTailBuilder.appendLine(disablingMessage);
        // The UDF is dropped first and then the service. A drop failure throws a CodedException
        // before the record is saved.
        deleteUdf(sqlWrapper, deploymentInfo.snowparkUdfName, logTailBuilder);
        deleteService(sqlWrapper, deploymentInfo.snowparkServiceName, logTailBuilder);

        logTailBuilder.appendLine("Saving deployment changes...");
        // Only the endpoint URL is cleared. The service and UDF names stay in the saved record
        // even though those resources are gone.
        deploymentInfo.snowparkEndpointUrl = null;
        deploymentInfoCRUDService.save(deploymentInfo);
        logTailBuilder.appendLine(String.format("Changes saved for deployment %s.", deployment.id));
    }

    private void deleteService(SQLConnectionWrapper sqlWrapper, @Nullable String serviceName, @Nullable SmartLogTailBuilder logTailBuilder)
            throws CodedException {
        // A blank name means nothing was created, so the method returns without touching
        // Snowflake. A null log tail is allowed and skips the user-facing lines.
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
            // The original error text is appended to the message, but the exception is not
            // attached as a cause; the full trace only appears in the log above.
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    private void deleteUdf(SQLConnectionWrapper sqlWrapper, @Nullable String udfName, @Nullable SmartLogTailBuilder logTailBuilder)
            throws CodedException {
        // Same contract as deleteService: a blank name is a no-op and the log tail is optional.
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
            // Same error shape as deleteService, with the resource-delete code and the original
            // error text appended.
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    /**
     * Best-effort cleanup during rollback: any failure is only logged, so the exception that
     * triggered the rollback is the one that propagates.
     */
    private void deleteServiceAfterFailure(SQLConnectionWrapper sqlWrapper, @NonNull SnowparkDetailedService newService) {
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
     * Best-effort like deleteServiceAfterFailure; a failed drop leaves the UDF in place and is
     * only logged.
     */
    private void deleteUdfAfterFailure(SQLConnectionWrapper sqlWrapper, @NonNull String udfName) {
        try {
            logger.debugV("Deployment failed. Deleting unused UDF %s", udfName);
            SnowparkUtils.dropUdf_NT(sqlWrapper, udfName);
            logger.debug("UDF successfully deleted.");
        } catch (Exception rollbackException) {
            logger.errorV(rollbackException, "Error deleting UDF %s", udfName);
        }
    }

    /**
     * A single static logger shared by every instance and returned by getLogger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.snowpark.manager");
}
