/*
 * Synchronises one API service deployment with Azure ML. A synchronisation builds a Docker image,
 * then creates or updates, in order, a model, an environment, an online endpoint and an online
 * deployment, and reports status and diagnostics by comparing a summary built from local settings
 * with one read back from Azure ML. All operations go through getOrBuildDeploymentInfo, which
 * supplies the names and Azure coordinates of the resources last deployed; doDeployment saves that
 * record after a sync and deleteResources_NT removes it. Each deployment step that fails undoes
 * only the resources it newly created, and old resources are removed only after the new state has
 * been saved. The class works on a private deep copy of the deployment, with override settings
 * applied once in the constructor.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AzureMLConnection;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.AzureMLDataModelBuilder;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.AzureMLDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.AzureMLDeploymentStatusReporter;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.AzureMLDeploymentSummary;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.comparator.AzureMLOnlineDeploymentComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.comparator.AzureMLOnlineEndpointComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.AzureMLDeploymentInfo;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLEnvironment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLModel;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineEndpoint;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResourceIdentifier;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLVersionedResourceIdentifier;
import com.daltetra.dip.externalinfras.azureml.http.AzureMLHttpClient;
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
import com.daltetra.lambda.client.AzureMLLambdaAPIClient;
import com.daltetra.lambda.client.BaseLambdaAPIClient;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonObject;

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

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class AzureMLDeploymentManager extends AbstractFullyManagedAPIServiceDeploymentManager {
    /**
     * Deep copy of the caller's deployment with override settings already applied, so every method
     * sees the overridden values while the caller's object stays unchanged.
     */
    private final AzureMLAPIDeployment deployment;
    /**
     * Infra settings supplying the Azure subscription, resource group, workspace, auth connection
     * and image registry host used to name and locate every resource.
     */
    private final AzureMLAPIDeploymentInfra infra;
    /**
     * Generates the model, environment, endpoint and online deployment names; it is built from the
     * overridden copy, so generated names follow the override settings.
     */
    private final AzureMLDeploymentConfigManager deploymentConfigManager;
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.azureml.manager");

    public AzureMLDeploymentManager(
            AuthCtx authCtx,
            AzureMLAPIDeployment deployment,
            AzureMLAPIDeploymentInfra infra,
            int connectTimeout,
            int socketTimeout
    ) {
        // The timeouts are handed to the parent and reused for every AzureMLHttpClient that this
        // class opens.
        super(authCtx, connectTimeout, socketTimeout);
        // Copying first means applyToDeployment can change fields freely without touching the
        // object that was passed in.
        this.deployment = JSON.deepCopy(deployment);
        // Overrides must be applied before the config manager is created on the next lines,
        // because that manager keeps a reference to this copy and builds names from its settings.
        this.deployment.overrideSettings.applyToDeployment(this.deployment, infra);
        this.infra = infra;
        this.deploymentConfigManager = new AzureMLDeploymentConfigManager(this.deployment, this.infra, getVariablesContext());
        // Autowiring runs only after all final fields are set, so injected members used by later
        // calls, such as the services for deployment info and published packages, are filled in on
        // a fully built object.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected AzureMLDeploymentStatusReporter getDeploymentStatusReporter() {
        // A new reporter is made on each call and carries only the deployment and infra ids; it
        // holds no state between calls.
        return new AzureMLDeploymentStatusReporter(deployment.id, deployment.infraId);
    }

    @Override
    public DeploymentStatusReport getFullCheckReport_NT() throws AzureMLUtils.AzureAuthenticationException, IOException, DKUSecurityException {
        try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, infra.authConnection, connectTimeout, socketTimeout)) {
            AzureMLDeploymentInfo lastDeploymentInfo = getOrBuildDeploymentInfo(azureMLClient);
            AzureMLDeploymentSummary deployedSummary = AzureMLDeploymentSummary.AzureMLDeploymentSummaryBuilder.buildFromRemoteConfig_NT(azureMLClient, lastDeploymentInfo);
            AzureMLDeploymentSummary storedSummary = AzureMLDeploymentSummary.AzureMLDeploymentSummaryBuilder.buildFromLocalConfig(deployment, infra, getVariablesContext(), lastDeploymentInfo);

            return getDeploymentStatusReporter().computeFullCheck(storedSummary, deployedSummary, deployment.enabled);
        }
    }

    @Override
    public AzureMLDeploymentHeavyStatus getStatus_Unsafe_NT(boolean withPackageExtraInfo, @Nullable String overridingConnectionName) throws IOException, InterruptedException, DKUSecurityException, AzureMLUtils.AzureAuthenticationException {
        AzureMLDeploymentHeavyStatus status = new AzureMLDeploymentHeavyStatus(deployment.id, deployment.infraId);
        status.packages = publishedAPIServicesService.listPublishedPackages_Check_Unsafe_NT(deployment.publishedServiceId, authCtx);
        status.endpoints = status.summarizeEndpoints_NT(deployment, withPackageExtraInfo);

        // A non-null override lets the status be checked through a different connection than the
        // one configured on the infra; null falls back to the infra's authentication connection.
        String usedConnection = overridingConnectionName != null ? overridingConnectionName : infra.authConnection;
        try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, usedConnection, connectTimeout, socketTimeout)) {
            AzureMLDeploymentInfo lastDeploymentInfo = getOrBuildDeploymentInfo(azureMLClient);
            AzureMLDeploymentSummary storedSummary = AzureMLDeploymentSummary.AzureMLDeploymentSummaryBuilder.buildFromLocalConfig(deployment, infra, getVariablesContext(), lastDeploymentInfo);
            // Only the online endpoint is read back here, not the full remote summary, since
            // endpoint health needs just the stored settings and the endpoint's remote state.
            AzureMLOnlineEndpoint deployedOnlineEndpoint = AzureMLDataModelBuilder.buildOnlineEndpointFromRemoteConfig_NT(azureMLClient, lastDeploymentInfo.getOnlineEndpointIdentifier());

            status.checkEndpointHealth(storedSummary, deployedOnlineEndpoint, deployment.enabled);

            return status;

        } catch (AzureMLUtils.AzureAuthenticationException e) {
            logger.error(e);
            status.setMessageAndHealthWithSeverity(
                    InfoMessage.error(e.getCode(), e.getMessage()),
                    DeploymentHealth.ERROR
            );
            return status;
        } catch (Exception e) {
            String message = "Unable to retrieve deployment status.";
            logger.warn(message, e);
            status.setMessageAndHealthWithSeverity(
                    InfoMessage.error(DeployerCodes.ERR_API_DEPLOYER_AZUREML_DEPLOYMENT_RETRIEVAL, message),
                    DeploymentHealth.ERROR
            );
            return status;
        }
    }

    @Override
    protected String diagnosisInternal(File tmpDir, String fileFriendlyLocalNow, FutureThreadBase<?> future) throws Exception {
        logger.infoV("Generating diagnostic of  %s...", deployment.id);

        // Passing no client means that, when no info is stored yet, the built info has no tenant
        // id, because the subscription lookup is skipped.
        AzureMLDeploymentInfo deploymentInfo = getOrBuildDeploymentInfo(null);

        JSON.prettyToFile(deployment, new File(tmpDir, "deployment.json"));
        JSON.prettyToFile(deploymentInfo, new File(tmpDir, "deployment-info.json"));
        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.infoV("Diagnosis requested by a user with admin permissions on infra. Including %s configuration file.", "infra.json");
            JSON.prettyToFile(infra, new File(tmpDir, "infra.json"));
        } else {
            logger.infoV("Diagnosis requested by a user without admin permissions on infra. Not including configuration file %s.", "infra.json");
        }
        // Abort checks sit between phases, so an abort takes effect only at these checkpoints,
        // never in the middle of writing a file or calling Azure.
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        } else {
            FutureProgress.incrementState(1);
        }
        try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, infra.authConnection, connectTimeout, socketTimeout)) {
            logger.info("Fetch summaries of Azure ML resources");
            // The local and remote summaries are built from the same deployment info as the status
            // report, so the summary files and the report describe the same resources.
            AzureMLDeploymentSummary localSummary = AzureMLDeploymentSummary.AzureMLDeploymentSummaryBuilder.buildFromLocalConfig(deployment, infra, getVariablesContext(), deploymentInfo);
            AzureMLDeploymentSummary remoteSummary = AzureMLDeploymentSummary.AzureMLDeploymentSummaryBuilder.buildFromRemoteConfig_NT(azureMLClient, deploymentInfo);
            if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
                logger.info("Diagnosis requested by a user with admin permissions on infra. Including local and remote summary files.");
                JSON.prettyToFile(localSummary, new File(tmpDir, "local-summary.json"));
                JSON.prettyToFile(remoteSummary, new File(tmpDir, "remote-summary.json"));
            } else {
                logger.info("Diagnosis requested by a user without admin permissions on infra. Not including local and remote summary files.");
            }
            DeploymentStatusReport statusReport = getDeploymentStatusReporter().computeFullCheck(localSummary, remoteSummary, deployment.enabled);
            JSON.prettyToFile(statusReport, new File(tmpDir, "status-report.json"));
            if (future.isAborted()) {
                throw new InterruptedException("Diagnosis aborted");
            } else {
                FutureProgress.incrementState(1);
            }
            logger.info("Fetch versions");
            JsonObject versions = new JsonObject();
            versions.addProperty("dss-version", DKUApp.getDSSVersion().product_version);
            // Runs the az CLI with the process environment; a non-zero exit code does not fail the
            // diagnosis but is recorded as an error entry under az-cli-versions, holding the
            // command's stderr.
            DKUtils.ExecutionResults cmdResult = DKUtils.execAndGetOutputAndErrors(new String[]{
                    "az",
                    "version",
                    "--output=json"
            }, System.getenv());
            JsonObject azVersion;
            if (cmdResult.rv != 0) {
                azVersion = new JsonObject();
                azVersion.addProperty("error", cmdResult.err);
                logger.warn("Failed to get az CLI version: " + JSON.log(cmdResult));
            } else {
                // Only parsed when the command succeeded; output that is not a JSON object would
                // make this parse fail and abort the diagnosis.
                azVersion = JSON.parse(cmdResult.out, JsonObject.class);
            }
            versions.add("az-cli-versions", azVersion);

            JSON.prettyToFile(versions, new File(tmpDir, "versions.json"));
            if (future.isAborted()) {
                throw new InterruptedException("Diagnosis aborted");
            } else {
                FutureProgress.incrementState(1);
            }
            if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
                logger.info("User has infra admin permissions ; adding deployment logs");
                // Log files are copied flat into a single deployment-logs subfolder, so two log
                // files with the same file name would collide there.
                File logsDir = DKUFileUtils.getWithin(tmpDir, new String[]{"deployment-logs"});
                DKUFileUtils.mkdirs(logsDir);
                for(Path path : apiServiceDeploymentsService.listLogFiles(deployment)) {
                    FileUtils.copyFileToDirectory(path.toFile(), logsDir);
                }
            } else {
                logger.info("User does not have infra admin permissions ; not adding deployment logs");
            }

            return tmpDir.getName();
        }
    }

    @Override
    public BaseLambdaAPIClient.ApiEndpointResponses runQueries_NT(
            String deployedServiceId, APIServiceDeploymentHeavyStatus.EndpointSummary endpoint, AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus lightStatus, APIServiceDeploymentHeavyStatus heavyStatus, List<ApiEndpointQuery> allQueries, boolean forTest
    ) throws IOException, AzureMLUtils.AzureAuthenticationException, DKUSecurityException {
        try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, infra.authConnection, connectTimeout, socketTimeout)) {
            AzureMLDeploymentInfo deploymentInfo = getOrBuildDeploymentInfo(azureMLClient);
            AzureMLResourceIdentifier endpointIdentifier = deploymentInfo.getOnlineEndpointIdentifier();
            return AzureMLLambdaAPIClient.runQueries_NT(authCtx, infra, deployment.id, endpointIdentifier, endpoint, allQueries, forTest);
        }
    }

    /**
     * Builds a model at version 1 under a name from the config manager, in the infra's workspace,
     * and creates it through the CLI session. The caller passes the temporary folder as
     * contextDir. Whether the old model is archived during cleanup later depends on this generated
     * name differing from the deployed one.
     */
    private AzureMLModel createModel(AzureMLUtils.@NonNull AzureSession session, @NonNull File contextDir) throws IOException, InterruptedException {
        logger.debugV("Recreating a new model.");

        AzureMLVersionedResourceIdentifier modelIdentifier = new AzureMLVersionedResourceIdentifier(deploymentConfigManager.generateModelName(), infra.azWorkspace, infra.azResourceGroup, infra.azSubscription, "1");
        AzureMLModel model = AzureMLDataModelBuilder.buildModelFromLocalConfig(deployment, infra, getVariablesContext(), modelIdentifier);
        return AzureMLUtils.createModel_NT(session, model, contextDir);
    }

    /**
     * Like createModel, this creates version 1 of a newly named environment, pointed at the
     * container image just built and pushed.
     */
    private AzureMLEnvironment createEnvironment(AzureMLUtils.@NonNull AzureSession session, @NonNull File contextDir, APIDeployerImageBuilderService.@NonNull ImageNameTags imageNameTags) throws IOException, InterruptedException {
        logger.debugV("Recreating a new environment.");
        AzureMLVersionedResourceIdentifier environmentIdentifier = new AzureMLVersionedResourceIdentifier(deploymentConfigManager.generateEnvironmentName(), infra.azWorkspace, infra.azResourceGroup, infra.azSubscription, "1");
        // Uses the same image name and version as the build step, so the environment references
        // exactly the image pushed during this sync.
        String containerImageUri = infra.getImageAliasInRegistryHost(imageNameTags.imageName, imageNameTags.imageVersion);
        AzureMLEnvironment environment = AzureMLDataModelBuilder.buildEnvironmentFromLocalConfig(deployment, infra, getVariablesContext(), environmentIdentifier, containerImageUri);
        return AzureMLUtils.createEnvironment_NT(session, environment, contextDir);
    }

    private AzureMLOnlineEndpoint createOrUpdateOnlineEndpoint(AzureMLUtils.@NonNull AzureSession session, @NonNull File contextDir, @Nullable AzureMLOnlineEndpoint deployedOnlineEndpoint, @NonNull AzureMLOnlineEndpoint storedOnlineEndpoint) throws IOException, InterruptedException {
        // We check if the endpoint deployed in remote has the same configuration than the one stored in the DSS configuration
        AzureMLOnlineEndpointComparator onlineEndpointComparator = new AzureMLOnlineEndpointComparator(storedOnlineEndpoint);
        // Computed once before branching; it is also evaluated when deployedOnlineEndpoint is
        // null, but the result is then ignored because the create branch does not read it.
        boolean isOnlineEndpointOutOfSync = onlineEndpointComparator.isOutOfSync(deployedOnlineEndpoint);
        AzureMLOnlineEndpoint updatedOnlineEndpoint;

        if (deployedOnlineEndpoint != null) {
            if (isOnlineEndpointOutOfSync) {
                // If the stored endpoint settings differ from the deployed one, we need to update the endpoint
                try {
                    logger.debugV("Stored settings differ from the ones retrieved for Online Endpoint %s. Online Endpoint needs to be updated.", storedOnlineEndpoint.name);
                    updatedOnlineEndpoint = AzureMLUtils.updateOnlineEndpoint_NT(session, storedOnlineEndpoint, contextDir);
                } catch (Exception e) {
                    logger.errorV("Error while updating AzureML Online Endpoint %s.", storedOnlineEndpoint.name);
                    throw e;
                }
            } else {
                // If the endpoint in remote and our stored endpoint have the same core configuration, we may still need to update their tags
                try {
                    logger.debugV("Settings have not changed for Online Endpoint %s.", storedOnlineEndpoint.name);
                    if (onlineEndpointComparator.areTagsOutOfSync(deployedOnlineEndpoint.tags)) {
                        logger.debugV("Tags for Online Endpoint %s are out of sync. Updating tags...", storedOnlineEndpoint.name);
                        // Only the tags are sent, with the deployed tags passed in so the update
                        // can work from the endpoint's current tags.
                        updatedOnlineEndpoint = AzureMLUtils.updateResourceTags_NT(session, storedOnlineEndpoint, deployedOnlineEndpoint.tags);
                    } else{
                        // If the tags are the same then we have nothing to do
                        logger.debugV("Nothing to update for Online Endpoint %s.", storedOnlineEndpoint.name);
                        // Reusing the deployed object keeps its remote state, rather than the
                        // locally built copy, in the updated summary.
                        updatedOnlineEndpoint = deployedOnlineEndpoint;
                    }
                } catch (Exception e) {
                    logger.errorV("Error while updating tags for the AzureML Online Endpoint %s.", storedOnlineEndpoint.name);
                    throw e;
                }
            }
        } else {
            // Creates an endpoint if we don't have one already deployed on AzureML
            String onlineEndpointName;
            // Endpoint name is first retrieved from the persisted deployment, then the deployment settings, otherwise one will be created
            if (StringUtils.isNotBlank(storedOnlineEndpoint.name)) {
                // A stored name takes precedence so that an endpoint deleted on disable is
                // recreated under the same name once the deployment is enabled again; for example,
                // a stored name of "ep-a" wins over a custom name "ep-b".
                onlineEndpointName = storedOnlineEndpoint.name;
            } else if(StringUtils.isNotBlank(deployment.getCustomEndpointName(infra))) {
                onlineEndpointName = deployment.getCustomEndpointName(infra);
            } else {
                onlineEndpointName = deploymentConfigManager.generateOnlineEndpointName();
            }

            AzureMLResourceIdentifier onlineEndpointId = new AzureMLResourceIdentifier(onlineEndpointName, infra.azWorkspace, infra.azResourceGroup, infra.azSubscription);
            // The endpoint is built again from local config around the chosen identifier instead
            // of reusing storedOnlineEndpoint, so the resolved name is used even when the stored
            // one was blank.
            AzureMLOnlineEndpoint onlineEndpoint = AzureMLDataModelBuilder.buildOnlineEndpointFromLocalConfig(deployment, infra, getVariablesContext(), onlineEndpointId, null);

            updatedOnlineEndpoint = AzureMLUtils.createOnlineEndpoint_NT(session, onlineEndpoint, contextDir);
        }

        return updatedOnlineEndpoint;
    }

    private AzureMLOnlineDeployment rollingDeployment(AzureMLUtils.@NonNull AzureSession session, @NonNull File contextDir, @NonNull AzureMLOnlineDeployment onlineEndpointToRollout, @NonNull AzureMLDeploymentSummary updatedSummary) throws IOException, InterruptedException {
        // Used when settings change in a way that cannot be applied in place. A new online
        // deployment is created next to the old one, which stays in place until
        // cleanupPreviousResources deletes it after the new state has been saved.
        AzureMLOnlineDeployment updatedOnlineDeployment = AzureMLUtils.createOnlineDeployment_NT(session, onlineEndpointToRollout, contextDir);
        // Replaces the summary's traffic map with a single entry giving the new deployment a value
        // of 100, so the saved summary no longer points traffic at the old deployment's name.
        updatedSummary.onlineEndpoint.traffic = Collections.singletonMap(onlineEndpointToRollout.name, 100);
        return updatedOnlineDeployment;
    }

    private AzureMLOnlineDeployment buildOnlineDeployment(String name, String endpointName, String modelRef, String environmentRef) {
        // Every online deployment lives in the infra's subscription, resource group and workspace;
        // only the name, endpoint, model and environment vary between calls.
        AzureMLResourceIdentifier onlineDeploymentId = new AzureMLResourceIdentifier(name, infra.azWorkspace, infra.azResourceGroup, infra.azSubscription);
        return AzureMLDataModelBuilder.buildOnlineDeploymentFromLocalConfig(deployment, infra, getVariablesContext(), onlineDeploymentId, endpointName, modelRef, environmentRef);
    }

    private AzureMLOnlineDeployment createOrUpdateOnlineDeployment(AzureMLUtils.@NonNull AzureSession session, @NonNull File contextDir, @Nullable AzureMLOnlineDeployment deployedOnlineDeployment, @NonNull AzureMLOnlineDeployment storedOnlineDeployment, @NonNull AzureMLDeploymentSummary updatedSummary) throws IOException, InterruptedException {
        // We check if the online deployment in remote has the same configuration than the one stored in the DSS configuration
        AzureMLOnlineDeploymentComparator onlineEndpointComparator = new AzureMLOnlineDeploymentComparator(storedOnlineDeployment);
        boolean isOnlineEndpointOutOfSync = onlineEndpointComparator.isOutOfSync(deployedOnlineDeployment);
        AzureMLOnlineDeployment updatedOnlineDeployment;

        if (deployedOnlineDeployment != null) {
            if (isOnlineEndpointOutOfSync) {
                // If the stored online deployment settings differ from the deployed one, we need to update or recreate it
                try {
                    // Recreation changes the deployment name, and the name change is what later
                    // makes cleanupOnlineDeploymentIfNecessary delete the old deployment; an
                    // in-place update keeps the name, so no cleanup follows.
                    if (onlineEndpointComparator.requiresRecreation(deployedOnlineDeployment)) {
                        logger.debugV("Stored settings differ from the ones retrieved for Online Deployment %s in Online Endpoint '%s' in a way that requires a recreation. Online Deployment needs to be created again.", storedOnlineDeployment.name, storedOnlineDeployment.endpointName);
                        AzureMLOnlineDeployment onlineDeploymentToUpdate = this.buildOnlineDeployment(deploymentConfigManager.generateOnlineDeploymentName(), updatedSummary.onlineEndpoint.name, updatedSummary.model.getReference(), updatedSummary.environment.getReference());
                        updatedOnlineDeployment = rollingDeployment(session, contextDir, onlineDeploymentToUpdate, updatedSummary);
                    } else {
                        logger.debugV("Stored settings differ from the ones retrieved for Online Deployment %s in Online Endpoint '%s'. Online Deployment needs to be updated.", storedOnlineDeployment.name, storedOnlineDeployment.endpointName);
                        AzureMLOnlineDeployment onlineDeploymentToUpdate = this.buildOnlineDeployment(storedOnlineDeployment.name, updatedSummary.onlineEndpoint.name, updatedSummary.model.getReference(), updatedSummary.environment.getReference());
                        updatedOnlineDeployment = AzureMLUtils.updateOnlineDeployment_NT(session, onlineDeploymentToUpdate, contextDir);
                    }
                } catch (Exception e) {
                    logger.errorV("Error while updating AzureML Online Deployment %s in Online Endpoint '%s'.", storedOnlineDeployment.name, storedOnlineDeployment.endpointName);
                    throw e;
                }
            } else {
                // If the online deployment in remote and our stored one have the same core configuration, we may still need to update their tags
                try {
                    logger.debugV("Settings have not changed for Online Deployment %s in Online Endpoint '%s'.", storedOnlineDeployment.name, storedOnlineDeployment.endpointName);
                    if (onlineEndpointComparator.areTagsOutOfSync(deployedOnlineDeployment.tags)) {
                        logger.debugV("Tags for Online Deployment %s in Online Endpoint '%s' are out of sync. Updating tags...", storedOnlineDeployment.name, storedOnlineDeployment.endpointName);
                        // As for endpoints, the tags are updated on the stored definition, using
                        // the deployed tags as the starting point.
                        updatedOnlineDeployment = AzureMLUtils.updateResourceTags_NT(session, storedOnlineDeployment, deployedOnlineDeployment.tags);
                    } else {
                        // If the tags are the same then we have nothing to do
                        logger.debugV("Nothing to update for Online Deployment '%s' in Online Endpoint '%s'", storedOnlineDeployment.name, storedOnlineDeployment.endpointName);
                        updatedOnlineDeployment = deployedOnlineDeployment;
                    }
                } catch (Exception e) {
                    logger.errorV("Error while updating tags for the AzureML Online Deployment '%s' in Online Endpoint '%s'", storedOnlineDeployment.name, storedOnlineDeployment.endpointName);
                    throw e;
                }
            }
        } else {
            // Creates an online deployment if we don't have one already deployed on AzureML
            AzureMLOnlineDeployment onlineDeployment = this.buildOnlineDeployment(deploymentConfigManager.generateOnlineDeploymentName(), updatedSummary.onlineEndpoint.name, updatedSummary.model.getReference(), updatedSummary.environment.getReference());

            updatedOnlineDeployment = AzureMLUtils.createOnlineDeployment_NT(session, onlineDeployment, contextDir);
        }

        return updatedOnlineDeployment;
    }

    /**
     * A blank name means no online deployment was ever recorded, so the call does nothing instead
     * of sending a delete for an empty name. Any failure is wrapped in a CodedException that
     * carries the delete-resource code and appends the cause's message.
     */
    private void deleteOnlineDeploymentResource(@NonNull AzureMLHttpClient azureMLClient, @NonNull AzureMLResourceIdentifier onlineDeploymentId) throws CodedException {
        if (StringUtils.isBlank(onlineDeploymentId.name)) {
            String noDeleteMessage = "No AzureML Online Deployment resource to delete.";
            logger.info(noDeleteMessage);
            return;
        }
        try {
            logger.debugV("Deleting Online Deployment '%s' in Online Endpoint '%s'.", onlineDeploymentId.name, onlineDeploymentId.parentResourceName);
            azureMLClient.deleteOnlineDeployment_NT(onlineDeploymentId);
        } catch (Exception e) {
            String message = String.format("Error deleting AzureML Online Deployment '%s' in Online Endpoint '%s' associated to the deployment '%s'.", onlineDeploymentId.name, onlineDeploymentId.parentResourceName, deployment.id);
            logger.error(message, e);
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_AZUREML_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    /**
     * Same contract as deleteOnlineDeploymentResource. Deleting the endpoint is also how disabling
     * and full deletion remove the deployment that runs under it.
     */
    private void deleteOnlineEndpointResource(@NonNull AzureMLHttpClient azureMLClient, @NonNull AzureMLResourceIdentifier onlineEndpointId) throws CodedException {
        if (StringUtils.isBlank(onlineEndpointId.name)) {
            String noDeleteMessage = "No AzureML Online Endpoint resource to delete.";
            logger.info(noDeleteMessage);
            return;
        }
        try {
            azureMLClient.deleteOnlineEndpoint_NT(onlineEndpointId);
        } catch (Exception e) {
            String message = String.format("Error deleting AzureML Online Endpoint '%s' associated to the deployment '%s'.", onlineEndpointId.name, deployment.id);
            logger.error(message, e);
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_AZUREML_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    /**
     * Environments and models are archived rather than deleted. A blank name is skipped, and
     * failures are reported under the same delete-resource code as deletions.
     */
    private void archiveEnvironmentResource(@NonNull AzureMLHttpClient azureMLClient, @NonNull AzureMLVersionedResourceIdentifier environmentId) throws CodedException {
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
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_AZUREML_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    /**
     * Same pattern as archiveEnvironmentResource, applied to the model identifier.
     */
    private void archiveModelResource(@NonNull AzureMLHttpClient azureMLClient, @NonNull AzureMLVersionedResourceIdentifier modelId) throws CodedException {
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
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_AZUREML_DELETE_RESOURCE, message + " " + e.getMessage());
        }
    }

    /**
     * Archives the model created in this sync only when it is a new resource, meaning nothing was
     * deployed before or the previous model had another name. A model whose name matches the
     * deployed one is kept, because it existed before the sync. Failures are logged and swallowed
     * so that the original deployment error is the one rethrown.
     */
    private void rollbackModelIfNecessary(@NonNull AzureMLHttpClient azureMLClient, @Nullable AzureMLModel previouslyDeployedModel, @NonNull AzureMLModel justDeployedModel) {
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
     * Same rule as rollbackModelIfNecessary: the environment is archived only when its name
     * differs from the previously deployed one, and errors are logged without being thrown.
     */
    private void rollbackEnvironmentIfNecessary(@NonNull AzureMLHttpClient azureMLClient, @Nullable AzureMLEnvironment previouslyDeployedEnvironment, @NonNull AzureMLEnvironment justDeployedEnvironment) {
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
     * Deletes the endpoint only when it was newly created in this sync. An endpoint with the same
     * name as the deployed one was updated or reused, so it stays in place even if the online
     * deployment step failed.
     */
    private void rollbackEndpointIfNecessary(@NonNull AzureMLHttpClient azureMLClient, @Nullable AzureMLOnlineEndpoint previouslyDeployedOnlineEndpoint, @NonNull AzureMLOnlineEndpoint justDeployedOnlineEndpoint) {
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
     * Unlike the rollback helpers, this removes the previous resource instead of the new one, and
     * does so only when the names differ; errors propagate to cleanupPreviousResources.
     */
    private void cleanupOnlineDeploymentIfNecessary(@NonNull AzureMLHttpClient azureMLClient, @Nullable AzureMLOnlineDeployment previouslyDeployedOnlineDeployment, @NonNull AzureMLOnlineDeployment justDeployedOnlineDeployment) throws CodedException {
        if (previouslyDeployedOnlineDeployment != null && !StringUtils.equals(previouslyDeployedOnlineDeployment.name, justDeployedOnlineDeployment.name)) {
            logger.debugV("Cleaning up AzureML Online Deployment '%s' used in previous deployment.", previouslyDeployedOnlineDeployment.name);
            deleteOnlineDeploymentResource(azureMLClient, previouslyDeployedOnlineDeployment.getResourceIdentifier());
            logger.debugV("Successfully cleaned up AzureML Online Deployment '%s'.", previouslyDeployedOnlineDeployment.name);
        }
    }

    /**
     * Tries all three cleanups even when an earlier one fails, collecting each exception. It
     * removes the old online deployment, then the old environment, then the old model, each only
     * when its name differs from the new one. If any cleanup failed, one CodedException is thrown
     * whose message joins the failure messages with newlines; for example, two failures give a
     * two-line message.
     */
    private void cleanupPreviousResources(@NonNull AzureMLHttpClient azureMLClient, @NonNull AzureMLDeploymentSummary deployedSummary, @NonNull AzureMLDeploymentSummary updatedSummary) throws CodedException {
        List<Exception> errors = new ArrayList<>();
        try {
            this.cleanupOnlineDeploymentIfNecessary(azureMLClient, deployedSummary.onlineDeployment, updatedSummary.onlineDeployment);
        } catch (Exception e) {
            logger.errorV(e, "Error cleaning up previously existing Online Deployment '%s' in Online Endpoint.", updatedSummary.onlineDeployment.name);
            errors.add(e);
        }
        try {
            // A null on either side means there is nothing to compare, so nothing is archived; a
            // first deployment has no deployed environment and therefore skips this step.
            if (deployedSummary.environment != null && updatedSummary.environment != null && !StringUtils.equals(deployedSummary.environment.name, updatedSummary.environment.name)) {
                logger.debugV("Cleaning up AzureML Environment '%s' used in previous deployment.", deployedSummary.environment.name);
                archiveEnvironmentResource(azureMLClient, deployedSummary.environment.getResourceIdentifier());
                logger.debugV("Successfully cleaned up AzureML Environment '%s'.", deployedSummary.environment.name);
            }
        } catch (Exception e) {
            logger.errorV(e, "Error cleaning up previously existing Environment '%s'.", updatedSummary.environment.name);
            errors.add(e);
        }
        try {
            if (deployedSummary.model != null && updatedSummary.model != null && !StringUtils.equals(deployedSummary.model.name, updatedSummary.model.name)) {
                logger.debugV("Cleaning up AzureML Model '%s' used in previous deployment.", deployedSummary.model.name);
                archiveModelResource(azureMLClient, deployedSummary.model.getResourceIdentifier());
                logger.debugV("Successfully cleaned up AzureML Model '%s'.", deployedSummary.model.name);
            }
        } catch (Exception e) {
            logger.errorV(e, "Error cleaning up previously existing Model '%s'.", deployedSummary.model.name);
            errors.add(e);
        }
        if (!errors.isEmpty()) {
            String consolidatedMessage = errors.stream().map(Throwable::getMessage).collect(Collectors.joining("\n"));
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_AZUREML_DELETE_RESOURCE, consolidatedMessage);
        }
    }

    /**
     * Blocks the sync only while an existing online deployment is in a provisioning state other
     * than SUCCEEDED, FAILED or CANCELED. With no online deployment deployed, the check passes.
     * The exception message lists the three allowed states, joined by commas.
     */
    private void checkPreconditions(@NonNull AzureMLDeploymentSummary deployedSummary) throws CodedException {
        if (deployedSummary.onlineDeployment != null) {
            logger.debugV("Deployment exists in AzureML.");
            AzureMLOnlineDeployment.DeploymentProvisioningState deploymentState = deployedSummary.onlineDeployment.provisioningState;
            List<AzureMLOnlineDeployment.DeploymentProvisioningState> allowedStates = Arrays.asList(
                    AzureMLOnlineDeployment.DeploymentProvisioningState.SUCCEEDED,
                    AzureMLOnlineDeployment.DeploymentProvisioningState.FAILED,
                    AzureMLOnlineDeployment.DeploymentProvisioningState.CANCELED
            );
            if (!allowedStates.contains(deploymentState)) {
                String allowedStatesToString = allowedStates.stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(", "));
                throw new CodedException(
                        DeployerCodes.ERR_API_DEPLOYER_AZUREML_INCOMPATIBLE_STATE_FOR_ACTION_ENDPOINT,
                        String.format("The AzureML deployment is not ready to be updated since it is in the state '%s'. Wait until the deployment is in one of the following states %s", deploymentState, allowedStatesToString)
                );
            }
        }
    }

    /**
     * Returns the saved deployment info when there is one. Otherwise it builds a new record from
     * the infra's coordinates, without saving it; doDeployment saves a record after a successful
     * sync. With a client, the tenant id is taken from the first subscription whose id equals the
     * infra's subscription. With a null client, or when no subscription matches, the tenant id
     * stays unset.
     */
    private AzureMLDeploymentInfo getOrBuildDeploymentInfo(@Nullable AzureMLHttpClient azureMLClient) throws IOException {
        AzureMLDeploymentInfo storedDeploymentInfo = deploymentInfoCRUDService.get(infra.id, deployment.id, AzureMLDeploymentInfo.class);
        if (!Objects.isNull(storedDeploymentInfo)) {
            return storedDeploymentInfo;
        }
        AzureMLDeploymentInfo deploymentInfo = new AzureMLDeploymentInfo(infra.id, deployment.id);
        deploymentInfo.azSubscription = infra.azSubscription;
        deploymentInfo.azResourceGroup = infra.azResourceGroup;
        deploymentInfo.azWorkspace = infra.azWorkspace;
        if (azureMLClient != null) {
            azureMLClient.retrieveSubscriptions_NT().stream()
                    .filter(subscription -> subscription.getSubscriptionId().equals(deploymentInfo.azSubscription))
                    .map(subscription -> subscription.tenantId)
                    .findFirst().ifPresent(tenantId -> deploymentInfo.azTenantId = tenantId);
        }
        return deploymentInfo;
    }

    /**
     * Deletes the endpoint and clears only the online deployment name before saving. The endpoint,
     * environment and model names stay in the saved info, so the endpoint name can be reused when
     * the deployment is re-enabled.
     */
    private void disableDeployment(@NonNull AzureMLHttpClient azureMLClient, @NonNull AzureMLDeploymentInfo lastDeploymentInfo) throws CodedException, IOException {
        deleteOnlineEndpointResource(azureMLClient, lastDeploymentInfo.getOnlineEndpointIdentifier());

        lastDeploymentInfo.azOnlineDeploymentName = null;
        logger.info("Updating deployment changes...");
        deploymentInfoCRUDService.save(lastDeploymentInfo);
        logger.info(String.format("Changes saved for deployment with id %s.", deployment.id));
    }

    @Override
    protected InfoMessage.@NonNull InfoMessages doDeployment(DKUtils.@NonNull SmartLogTailBuilder logTailBuilder) throws Exception {
        logger.infoV("Prepare sync of deployment %s", deployment.id);
        logger.info("Summary of the DSS resources used to update the deployment:");
        logger.infoV("Azure ML infra: %s", JSON.log(infra));
        logger.infoV("Azure ML deployment: %s", JSON.log(deployment));
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        // Opened outside the try-with-resources blocks and closed in the finally at the end, so
        // the client stays usable for rollback and cleanup until the whole sync finishes or fails.
        AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, infra.authConnection, connectTimeout, socketTimeout);
        // The CLI session is used to create resources, and its environment is passed to the image
        // build further down; the HTTP client is used for reads, deletions and archiving.
        try (AzureMLUtils.AzureSession session = AzureMLUtils.loginOrCheckAzure_NT(authCtx, infra.authConnection)) {
            try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("api_deployer", deployment.id, true)) {
                AzureMLDeploymentInfo lastDeploymentInfo = getOrBuildDeploymentInfo(azureMLClient);
                AzureMLDeploymentSummary storedSummary;
                AzureMLDeploymentSummary deployedSummary;
                // Both summaries are read before anything changes. deployedSummary keeps the
                // previous state, which drives the rollback decisions and the final cleanup.
                try(FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Retrieving resource information from AzureML")) {
                    storedSummary = AzureMLDeploymentSummary.AzureMLDeploymentSummaryBuilder.buildFromLocalConfig(deployment, infra, getVariablesContext(), lastDeploymentInfo);
                    deployedSummary = AzureMLDeploymentSummary.AzureMLDeploymentSummaryBuilder.buildFromRemoteConfig_NT(azureMLClient, lastDeploymentInfo);
                }
                FutureProgress.incrementState(1);

                // A disabled deployment skips the build and all resource creation. It removes the
                // endpoint only when a name is recorded, and returns the still-empty messages
                // after two progress steps.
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
                    FutureProgress.incrementState(1);
                    return ret;
                }

                // Checked only for enabled deployments and before any resource is created, so an
                // incompatible package fails without touching Azure.
                deployment.verifyPackageCompatibility(getPackageInfo_NT());

                // Starts with only the Azure coordinates. Model, environment, endpoint and online
                // deployment are filled in step by step, so after a failure the fields still null
                // show which steps never ran.
                AzureMLDeploymentSummary updatedSummary = new AzureMLDeploymentSummary(
                        storedSummary.infraId,
                        storedSummary.deploymentId,
                        storedSummary.azSubscription,
                        storedSummary.azResourceGroup,
                        storedSummary.azWorkspace,
                        storedSummary.azTenantId
                );

                // Stop the deployment from happening if there are any blocking preconditions (like another deployment is already happening)
                checkPreconditions(deployedSummary);
                // Any message produced here is added to ret, which is what this method returns on
                // success.
                createDeployerKeyIfAuthorizationToQueryThroughDeployer(deployment, ret);
                // The Docker build context is prepared inside the temporary folder, which is
                // deleted when the AutoDelete closes, whatever the outcome.
                File contextDir = apiDeployerImageBuilderService.prepareDockerImageContext(authCtx, infra, deployment, deployment.getTargetId(), tmpDir);
                FutureProgress.incrementState(1);

                // Reads and checks the authentication connection again to get its proxy settings,
                // which the image build needs in addition to the session environment.
                AzureMLConnection connection = ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);

                ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);

                Map<String, String> additionalEnv = session.getSessionEnv();

                APIDeployerImageBuilderService.ImageNameTags imageNameTags = new APIDeployerImageBuilderService.ImageNameTags(infra, deployment, getVariablesContext());

                // The label mentions pushing only when cloud behaviour is enabled; the build call
                // itself is the same in both cases.
                String buildMessage = "Building Docker image" + (DKUApp.isCloudBehaviorEnabled() ? " and pushing it to registry" : "");
                try(FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState(buildMessage)) {
                    apiDeployerImageBuilderService.buildAndPushDockerImage(infra, imageNameTags, logTailBuilder, rebuildCodeEnv, contextDir, additionalEnv, proxySettings, new ImageBuilderUtils.BuilderSecrets());
                }
                FutureProgress.incrementState(1);

                // Reached only after the image build has succeeded, so a failure before this point
                // leaves the deployment id in neverEverDeployed.
                neverEverDeployed.remove(getDeployment().id);

                // ********** CREATE MODEL *************
                try(FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating AzureML Model")) {
                    logTailBuilder.appendLine("Creating AzureML Model...");

                    // There is no rollback around model creation: if it fails, nothing has been
                    // created in Azure during this sync yet.
                    AzureMLModel model = createModel(session, tmpDir);
                    updatedSummary.model = model;

                    logTailBuilder.appendLine(String.format("AzureML Model created with name %s", model.name));
                }

                FutureProgress.incrementState(1);

                // ********* CREATE ENVIRONMENT, ENDPOINT AND DEPLOYMENT ****
                try(FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating AzureML Environment")) {
                    logTailBuilder.appendLine("Creating AzureML Environment...");
                    AzureMLEnvironment environment = this.createEnvironment(session, tmpDir, imageNameTags);
                    updatedSummary.environment = environment;
                    logTailBuilder.appendLine(String.format("AzureML Environment created with name %s", environment.name));
                } catch (Exception e) {
                    // We revert everything we created that was not existing before
                    this.rollbackModelIfNecessary(azureMLClient, deployedSummary.model, updatedSummary.model);
                    throw e;
                }
                FutureProgress.incrementState(1);
                try(FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating/Updating AzureML Online Endpoint")) {
                    logTailBuilder.appendLine("Creating/Updating AzureML Online Endpoint...");

                    // The deployed endpoint may be null on a first sync or after a disable;
                    // createOrUpdateOnlineEndpoint then creates it.
                    AzureMLOnlineEndpoint onlineEndpoint = this.createOrUpdateOnlineEndpoint(session, tmpDir, deployedSummary.onlineEndpoint, storedSummary.onlineEndpoint);
                    updatedSummary.onlineEndpoint = onlineEndpoint;

                    logTailBuilder.appendLine(String.format("AzureML Online Endpoint created/updated with name %s", onlineEndpoint.name));
                } catch (Exception e) {
                    // We revert everything we created that was not existing before
                    this.rollbackEnvironmentIfNecessary(azureMLClient, deployedSummary.environment, updatedSummary.environment);
                    this.rollbackModelIfNecessary(azureMLClient, deployedSummary.model, updatedSummary.model);

                    throw e;
                }
                FutureProgress.incrementState(1);
                try(FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Creating/Updating AzureML Online Deployment")) {
                    logTailBuilder.appendLine("Creating/Updating AzureML Online Deployment...");

                    // Passes updatedSummary, whose endpoint, model and environment were just set,
                    // so the online deployment references the new resources; a recreation also
                    // updates the summary's traffic.
                    AzureMLOnlineDeployment onlineDeployment = createOrUpdateOnlineDeployment(session, tmpDir, deployedSummary.onlineDeployment, storedSummary.onlineDeployment, updatedSummary);
                    updatedSummary.onlineDeployment = onlineDeployment;

                    logTailBuilder.appendLine(String.format("AzureML Online Deployment created/updated with name '%s' in Online Endpoint '%s'", onlineDeployment.name, onlineDeployment.endpointName));
                } catch (Exception e) {
                    // We revert everything we created that was not existing before
                    this.rollbackEndpointIfNecessary(azureMLClient, deployedSummary.onlineEndpoint, updatedSummary.onlineEndpoint);
                    this.rollbackEnvironmentIfNecessary(azureMLClient, deployedSummary.environment, updatedSummary.environment);
                    this.rollbackModelIfNecessary(azureMLClient, deployedSummary.model, updatedSummary.model);

                    throw e;
                }
                FutureProgress.incrementState(1);
                try(FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Saving changes")) {
                    logTailBuilder.appendLine("Updating deployment changes...");
                    try {
                        // Re-reads every resource from Azure so the saved info holds the remote
                        // state. If reading fails, the error is only logged and the locally
                        // assembled summary is saved instead.
                        updatedSummary = AzureMLDeploymentSummary.AzureMLDeploymentSummaryBuilder.buildFromRemoteConfig_NT(azureMLClient, updatedSummary.asDeploymentInfo());
                    } catch (Exception e) {
                        logger.error(
                                "Unable to retrieve the deployed resources. The SystemData neither latest provisioning State will be stored.",
                                e
                        );

                    }
                    // Saving is not rolled back; from here on, the saved info points at the new
                    // resources even if the cleanup below fails.
                    deploymentInfoCRUDService.save(updatedSummary.asDeploymentInfo());
                    logTailBuilder.appendLine(String.format("Changes saved for deployment with id %s.", deployment.id));
                }
                FutureProgress.incrementState(1);
                logger.debugV("AzureML deployment successfully created/updated with the following summary:%n%s", JSON.prettyLog(updatedSummary));

                // ********** CLEANUP *********
                try(FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Cleaning previous deployment resources")) {
                    logTailBuilder.appendLine("Cleaning resources from previous deployment...");
                    // Compares the state from before the sync with the new one and removes old
                    // resources whose names changed; any error is thrown as a CodedException after
                    // everything else has succeeded.
                    this.cleanupPreviousResources(azureMLClient, deployedSummary, updatedSummary);
                    logTailBuilder.appendLine(String.format(
                            "Successfully cleaned up previous deployment resources for deployment with id '%s'", deployment.id
                    ));
                }
                FutureProgress.incrementState(1);
            }
            return ret;
        } finally {
            // Closes the client on every path, including the early return for a disabled
            // deployment and any exception thrown during the sync.
            azureMLClient.close();
        }
    }

    @Override
    public void deleteResources_NT() throws CodedException, IOException {
        AzureMLDeploymentInfo deploymentInfo = deploymentInfoCRUDService.get(deployment.infraId, deployment.id, AzureMLDeploymentInfo.class);
        try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, infra.authConnection, connectTimeout, socketTimeout)) {
            if (!Objects.isNull(deploymentInfo)) {
                AzureMLResourceIdentifier onlineEndpointId = deploymentInfo.getOnlineEndpointIdentifier();
                deleteOnlineEndpointResource(azureMLClient, onlineEndpointId);

                AzureMLVersionedResourceIdentifier environmentId = deploymentInfo.getEnvironmentIdentifier();
                archiveEnvironmentResource(azureMLClient, environmentId);

                AzureMLVersionedResourceIdentifier modelId = deploymentInfo.getModelIdentifier();
                archiveModelResource(azureMLClient, modelId);

                deploymentInfoCRUDService.delete(deployment.infraId, deployment.id);
            }
        } catch (AzureMLUtils.AzureAuthenticationException e) {
            throw new CodedException(e.getCode(), "Error while trying to login into Azure.", e);
        } catch (DKUSecurityException e) {
            throw new CodedException(
                    e.getCode() != null ? e.getCode() : DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_INVALID_CONNECTION,
                    "Error while accessing connection details", e
            );
        }
    }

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

    @Override
    protected AzureMLDeploymentHeavyStatus createNewHeavyStatus(String deploymentId, String infraId) {
        return new AzureMLDeploymentHeavyStatus(deploymentId, infraId);
    }

    @Override
    protected FullyManagedAPIServiceDeploymentConfigManager getConfigManager() {
        return deploymentConfigManager;
    }

    /**
     * Must match the calls to FutureProgress.incrementState in doDeployment: nine on the enabled
     * path, and two on the disabled path (after the summaries are read and after the endpoint is
     * removed).
     */
    @Override
    protected int numberOfDeploymentSteps() {
        // A disabled deployment only retrieves resources and removes the endpoint
        return deployment.enabled ? 9 : 2;
    }

    @Override
    protected @NonNull String getInfraPrettyName() {
        return "AzureML";
    }

    @Override
    protected @NonNull FuturePayload getDeploymentPayload() {
        // The payload type string identifies this kind of job, and the label shown with it
        // includes the deployment id.
        return FuturePayload.newSimple("sync_azureml_api_deployment", "Sync AzureML deployment: " + deployment.id);
    }
}
