/*
 * Deploys an API service to a fixed list of API nodes and reports its health, using each node's
 * admin API. The constructor deep-copies the deployment, applies the infra's overrides to the
 * copy, then autowires. The inherited deployment flow calls preDeploymentActions first: with
 * withPrepare set, prepareSync uploads the package generations that each node lacks. It then calls
 * doDeployment, which on each node either deletes the disabled service or applies endpoint, audit
 * and activity settings and switches the generations mapping. getStatus_Unsafe_NT polls the same
 * nodes and turns their state into one health value; forceRefresh and withPrepare must be set
 * before a deployment runs.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.StaticDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticDeployment;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.security.audit.model.FsLikeTargetSettings;
import com.daltetra.dip.security.audit.model.KafkaTargetSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.HashUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.lambda.client.BaseLambdaAPIClient;
import com.daltetra.lambda.client.LambdaAdminAPIClient;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.daltetra.lambda.model.serverconfig.ServiceSummaryState;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The type argument ties the inherited deployment flow to PrepareAndSyncReport:
 * initializeDeploymentReport creates one, preDeploymentActions fills its prepare part, and
 * setActualDeploymentStepReport receives the StaticSyncReport that doDeployment returns.
 */
public class SingleStaticDeploymentManager extends AbstractAPIServiceDeploymentManager<SingleStaticDeploymentManager.PrepareAndSyncReport> {
    /**
     * Injected by the autowire call in the constructor; only runQueries_NT reads it, to pass the
     * global variables to the query runner.
     */
    @Autowired
    VariablesService variablesService;

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.static.manager");

    /**
     * When true, doDeployment deletes and recreates the service on every node and re-uploads all
     * generations instead of only switching the mapping; it is read per node during the sync, so
     * set it before the deployment starts.
     */
    public boolean forceRefresh;
    /**
     * Controls whether the prepare upload runs; it also adds one step to numberOfDeploymentSteps
     * and, through the report, makes a missing or failed prepare report count as an error.
     */
    public boolean withPrepare = true;

    /**
     * A private deep copy with the infra overrides already applied, so later reads see the
     * overridden settings and the caller's object is never changed by them.
     */
    private final StaticDeployment deployment;
    private final StaticAPIDeploymentInfra infra;
    /**
     * Used both to pick out existing audit targets that already cover API node queries and as the
     * single topic on every audit target this class builds.
     */
    private final String apiNodeQueryTopic = "apinode-query";

    public SingleStaticDeploymentManager(AuthCtx authCtx, StaticDeployment deployment, StaticAPIDeploymentInfra infra, int connectTimeout, int socketTimeout) {
        super(authCtx, connectTimeout, socketTimeout);
        // Copying before applying the overrides keeps the caller's StaticDeployment as it was; the
        // override step writes into this.deployment.
        this.deployment = JSON.deepCopy(deployment);
        // automatically override things from infra over deployment
        this.deployment.overrideSettings.applyToDeployment(this.deployment, infra);
        this.infra = infra;
        // Fills the @Autowired fields such as variablesService; they are null until this call,
        // which is why the constructor itself does not use them.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Result of the prepare phase: nbOKNodes counts nodes where every generation was present or
     * imported, nbNOKNodes counts nodes where any step threw, and each failed node adds one
     * Failure holding the generation being processed at that moment.
     */
    public static class PrepareReport extends InfoMessage.InfoMessages {
        public int nbOKNodes;
        public int nbNOKNodes;

        public static class Failure {
            String packageId;
            SerializedError error;
        }

        public List<Failure> failures = new ArrayList<>();
    }

    // A class which contains the report of the "deploy" part, only containing the sync operation status
    public static class StaticSyncReport extends InfoMessage.InfoMessages {
        public int nbOKNodes;
        public int nbNOKNodes;

        public static class Failure {
            String apiNodeURL;
            SerializedError error;
        }

        public List<Failure> failures = new ArrayList<>();

        /**
         * Messages are merged by the parent, then the node counts are replaced rather than summed
         * while failures are appended; merging a report with 2 OK nodes into one with 1 gives 2,
         * not 3.
         */
        @Override
        public void mergeFrom(InfoMessage.InfoMessages other) {
            super.mergeFrom(other);
            if (other instanceof StaticSyncReport report) {
                nbOKNodes = report.nbOKNodes;
                nbNOKNodes = report.nbNOKNodes;
                failures.addAll(report.failures);
            }
        }
    }

    /**
     * Combined report for one run: the messages of both phases are merged into this object, while
     * prepareReport and syncReport keep each phase's own counts and failures.
     */
    public static class PrepareAndSyncReport extends APIDeploymentReport {
        public boolean withPrepare = true;
        public @Nullable PrepareReport prepareReport;
        public @Nullable StaticSyncReport syncReport;

        @Override
        public void setActualDeploymentStepReport(InfoMessage.@NonNull InfoMessages report) {
            if (!(report instanceof StaticSyncReport)) {
                throw new AssertionError(String.format("Unexpected type of report. Expected a %s, got a %s", StaticSyncReport.class, report.getClass()));
            }

            this.syncReport = (StaticSyncReport) report;
            this.mergeFrom(report);
        }

        @Override
        public PrepareAndSyncReport copyHookStatusWithSensitiveDataAdded() {
            PrepareAndSyncReport copy = copyWithNonAdminDeploymentFailureMessage();
            copy.deploymentHookExecutionStatus.updateMessageWithSensitiveData();
            return copy;
        }

        @Override
        public PrepareAndSyncReport copyWithNonAdminDeploymentFailureMessage() {
            PrepareAndSyncReport copy = new PrepareAndSyncReport();

            // Copy the actual messages
            copy.mergeFrom(this);

            // Extra steps stuff
            copy.copyInterruptedAndHookStatus(this);
            // Copied explicitly because a new PrepareAndSyncReport starts with withPrepare true,
            // which would otherwise turn a run without prepare into an ERROR in getMaxSeverity.
            copy.withPrepare = this.withPrepare;
            copy.prepareReport = JSON.deepCopy(this.prepareReport);
            copy.syncReport = JSON.deepCopy(this.syncReport);

            return copy;
        }

        @Override
        public InfoMessage.Severity getMaxSeverity() {
            if(this.withPrepare && (this.prepareReport == null || InfoMessage.Severity.ERROR.equals(this.prepareReport.maxSeverity))) {
                return InfoMessage.Severity.ERROR;
            } else if (this.syncReport == null) {
                return InfoMessage.Severity.ERROR;
            } else {
                return this.maxSeverity;
            }
        }

        @Override
        public boolean preDeploymentActionsSucceeded() {
            // Because && binds tighter than ||, this reads as: prepare skipped, or a prepare
            // report exists and its maximum severity is below ERROR.
            return !withPrepare || prepareReport != null && prepareReport.maxSeverity != InfoMessage.Severity.ERROR;
        }
    }

    public enum StaticDeploymentUpdateMode {
        LIGHT, FULL
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected StaticDeployment getDeployment() {
        return deployment;
    }

    @Override
    protected StaticAPIDeploymentInfra getInfra() {
        return infra;
    }

    @Override
    protected StaticDeploymentHeavyStatus createNewHeavyStatus(String deploymentId, String infraId) {
        return new StaticDeploymentHeavyStatus(deploymentId, infraId);
    }

    @Override
    protected int numberOfDeploymentSteps() {
        // One step per API node plus one for the prepare phase; with 3 nodes and prepare on this
        // gives 4, matching the incrementState(1.0) in preDeploymentActions and one per node that
        // doDeployment completes.
        return infra.apiNodes.size() + (withPrepare ? 1 : 0);
    }

    @Override
    protected @NonNull FuturePayload getDeploymentPayload() {
        return FuturePayload.newSimple("sync_static_api_deployment", "Sync static node deployment: " + deployment.id);
    }

    @Override
    protected @NonNull String getInfraPrettyName() {
        return "API nodes";
    }

    @Override
    protected @NonNull PrepareAndSyncReport initializeDeploymentReport() {
        return new PrepareAndSyncReport();
    }

    @Override
    protected void preDeploymentActions(@NonNull PrepareAndSyncReport report, DKUtils.@NonNull SmartLogTailBuilder logTailBuilder) throws InterruptedException {
        if (withPrepare) {
            logger.info("Prepare sync of  " + JSON.log(deployment));
            report.prepareReport = prepareSync();
            // We need to mergeFrom because deployDo returns a StaticSyncReport, but we need to lose nothing from the PrepareReport (warnings part)
            report.mergeFrom(report.prepareReport);

            // Progress advances by the prepare step whether or not the upload succeeded, so the
            // progress count stays aligned with numberOfDeploymentSteps.
            FutureProgress.incrementState(1.0);
            if (report.maxSeverity == InfoMessage.Severity.ERROR) {
                logger.error("Prepare sync of deployment " + deployment.id + " failed");
            }
        } else {
            // The report defaults to withPrepare true, so without this line getMaxSeverity and
            // preDeploymentActionsSucceeded would demand a prepareReport that is never produced.
            report.withPrepare = false;
        }
    }

    @Override
    public BaseLambdaAPIClient.ApiEndpointResponses runQueries_NT(String deployedServiceId, APIServiceDeploymentHeavyStatus.EndpointSummary endpoint, AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus lightStatus, APIServiceDeploymentHeavyStatus heavyStatus, List<ApiEndpointQuery> allQueries, boolean forTest) throws IOException {
        return new APINodeDeploymentQuerier().runQueries_NT(deployedServiceId, endpoint, lightStatus, heavyStatus, allQueries, variablesService.getForGlobal(), infra.shouldTrustAllCertificates(), forTest);
    }

    /**
     * Imports every generation of the mapping with no check for existing ones; the force-refresh
     * paths call it right after recreating the service. A null mapping makes it return without
     * uploading anything.
     */
    private  void uploadAllWithoutCheckForSingleAPINode(LambdaAdminAPIClient client, String targetServiceId) throws IOException {
        if (deployment.generationsMapping == null) {
            return;
        }

        for (GenerationsMapping.MappingEntry mappingEntry : deployment.generationsMapping.getEntries()) {
            logger.info("Prepare sync of package version " + mappingEntry.generation);
            importGeneration(targetServiceId, client, mappingEntry);
        }
    }

    private PrepareReport prepareSync() {
        // Same check as in doDeployment: nothing to prepare when the deployment is disabled
        PrepareReport ret = new PrepareReport();
        // A disabled deployment returns an empty report, which counts as a successful prepare
        // since its maxSeverity is not ERROR.
        if (!deployment.enabled) {
            logger.info("Deployment is disabled, nothing to prepare");
            return ret;
        }

        if (deployment.generationsMapping == null) {
            // Thrown rather than reported, so it leaves prepareSync and preDeploymentActions
            // instead of being recorded as a per-node failure.
            throw ErrorContext.iae("The deployment does not contain any version.");
        }

        // The deployed service id wins unless it is blank; in that case the published service id
        // names the service on the nodes, and getStatus_Unsafe_NT uses the same rule.
        String targetServiceId = StringUtils.isBlank(deployment.deployedServiceId) ? deployment.publishedServiceId : deployment.deployedServiceId;

        // Put or replace the deployer valid key in the current service in the store
        createDeployerKeyIfAuthorizationToQueryThroughDeployer(deployment, ret);

        // Nodes are processed one after the other; an exception on one node is recorded and the
        // loop goes on to the next.
        for (StaticAPIDeploymentInfra.APINodeRef apiNode : infra.apiNodes) {
            logger.info("Uploading to " + apiNode.url);
            // Reset for each node and updated before each generation, so a failure records the
            // generation being handled; it stays null when the error comes from creating the
            // client, createService or listGenerations.
            String currentPackageId = null;
            // The stored admin key is decrypted for each node, and try-with-resources closes the
            // client even when an upload throws.
            try (LambdaAdminAPIClient client = new LambdaAdminAPIClient(apiNode.url, passwordEncryptionService.ensureDecryptedWithConfigKey(apiNode.adminAPIKey), infra.shouldTrustAllCertificates(), null, connectTimeout, socketTimeout)) {
                client.createService(targetServiceId, true);

                List<LambdaServiceGenTag.WithStatus> existingGenerations = client.listGenerations(targetServiceId);
                logger.info("Existing generations: " + JSON.log(existingGenerations));

                for (GenerationsMapping.MappingEntry mappingEntry : deployment.generationsMapping.getEntries()) {
                    currentPackageId = mappingEntry.generation;
                    logger.info("Prepare sync of package version " + mappingEntry.generation);
                    boolean exists = false;
                    // A generation counts as present when its id equals the mapping entry's
                    // generation; nothing else about it is compared.
                    for (LambdaServiceGenTag.WithStatus existingGeneration: existingGenerations) {
                        if (existingGeneration.generationId.equals(mappingEntry.generation)) {
                            exists = true;
                            break;
                        }
                    }
                    if (exists) {
                        logger.info("Generation " + currentPackageId + " already exists on the API node, ignoring"); // TODO : add a test on the deployer key validity
                    } else {
                        importGeneration(targetServiceId, client, mappingEntry);
                    }
                }
                // Reached only when every generation of the mapping was found or imported on this
                // node.
                ret.nbOKNodes++;
            } catch (Exception e) {
                // Any exception fails this node only: a Failure with the serialized error is
                // added, a fatal message with its detailed text goes into the report, and the loop
                // moves on to the next node.
                logger.warn("Upload to API Node " + apiNode.url + " failed", e);

                PrepareReport.Failure failure = new PrepareReport.Failure();
                failure.error = new SerializedError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
                failure.packageId = currentPackageId;
                ret.failures.add(failure);
                ret.withFatal(DeployerCodes.ERR_API_DEPLOYER_STATIC_UPLOAD_FAILED, failure.error.detailedMessage);
                ret.nbNOKNodes++;
            }
        }
        return ret;
    }

    private void importGeneration(String targetServiceId, LambdaAdminAPIClient client, GenerationsMapping.MappingEntry mappingEntry) throws IOException {
        // True when any permission of the deployment allows querying through the deployer; that
        // alone is enough to require an auth-ready package.
        boolean hasAPermissionToQueryThroughDeployer = deployment.auth.permissions.stream().anyMatch(permission -> permission.queryThroughDeployer);
        // The published package file for this generation is required; it belongs to the published
        // service id, not to the target service id.
        File sourcePackageFile = publishedAPIServicesService.getPublishedPackageFileMandatory(deployment.publishedServiceId, mappingEntry.generation);

        // Reuse the source package as-is when no auth-ready package is needed
        File authReadyPackageFile;
        // The source file is sent unchanged only for INHERIT_DEV mode with no deployer query
        // permission; every other case builds or reuses an auth-ready package in a temp folder
        // named after the deployment id.
        if(deployment.auth.authMode == AbstractAPIServiceDeployment.APIAuthSettings.DeployedAuthenticationMode.INHERIT_DEV && !hasAPermissionToQueryThroughDeployer) {
            authReadyPackageFile = sourcePackageFile;
        } else {
            File tempDir = DSSTempUtils.getTempFolder("mad-authready", deployment.id);
            authReadyPackageFile = APIServiceDeploymentHelper.getOrMakeAuthReadyPackage(sourcePackageFile, tempDir, deployment, mappingEntry.generation);
        }

        logger.info("  Will sync package " + authReadyPackageFile);
        // The upload goes to the target service id, so it must exist on the node; prepareSync and
        // the force-refresh paths create it before calling this.
        client.importGenerationFromFile(targetServiceId, authReadyPackageFile);
    }

    @Override
    protected @NonNull StaticSyncReport doDeployment(DKUtils.@NonNull SmartLogTailBuilder logTailBuilder) {
        // Update the service on all API nodes

        logger.warn("Execute sync of deployment " + deployment.id);

        logger.info("Summary of the DSS resources used to update the deployment:");
        logger.infoV("Static infra: %s", JSON.log(infra));
        logger.infoV("Static deployment: %s", JSON.log(deployment));

        // Node counts and failures in this report cover only this phase; the caller merges it into
        // the combined report through setActualDeploymentStepReport.
        StaticSyncReport ret = new StaticSyncReport();

        String targetServiceId = deployment.getTargetId();

        // Removes this deployment's id from the inherited neverEverDeployed collection before any
        // node is touched, so the entry goes even when every node then fails.
        neverEverDeployed.remove(getDeployment().id);

        // With no nodes the report carries only a warning and no progress step is taken, which
        // leaves getMaxSeverity at WARNING rather than ERROR.
        if (infra.apiNodes.isEmpty()) {
            ret.withWarning(DeployerCodes.ERR_API_DEPLOYER_STATIC_NO_APINODES, "There are no configured API nodes");
            return ret;
        }

        for (StaticAPIDeploymentInfra.APINodeRef apiNode : infra.apiNodes) {
            logger.info("Syncing on api node " + apiNode.url);
            // Each node gets its own client and its own progress sub-state; both are closed in
            // reverse order when the node is done or fails.
            try (LambdaAdminAPIClient client = new LambdaAdminAPIClient(apiNode.url, passwordEncryptionService.ensureDecryptedWithConfigKey(apiNode.adminAPIKey), infra.shouldTrustAllCertificates(), null, connectTimeout, socketTimeout);
                 FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Syncing on API node " + apiNode.url)) {

                // A disabled deployment deletes the service on every node and counts each as OK; a
                // delete error fails that node like any other exception.
                if (!deployment.enabled) {
                    logger.info("Deployment is disabled, trying to remove the service");
                    client.deleteService(targetServiceId);
                } else {
                    // Endpoint settings are cleared before the overrides below are set again, so
                    // an override removed from the deployment does not stay on the node.
                    client.resetEndpointsSettings(targetServiceId);

                    // Each reporting setup is optional, and its IOException becomes a warning
                    // rather than a node failure, so the mapping switch still happens.
                    if (deployment.apiNodeLogging.automaticallyConfigureEventServerReporting) {
                        try {
                            configureEventServerReporting(client);
                        } catch (IOException e) {
                            logger.warn("Failed to update audit logs settings on API node " + apiNode.url, e);
                            ret.withWarning(DeployerCodes.WARN_API_DEPLOYER_STATIC_AUXILIARY_SERVICES_INCOMPLETE, "Sending of audit logs not configured. " + ExceptionUtils.getMessageWithCauses(e));
                        }
                    }

                    if (deployment.apiNodeLogging.automaticallyConfigureKafkaReporting) {
                        try {
                            configureKafkaReporting(client);
                        } catch (IOException e) {
                            logger.warn("Failed to update logging to Kafka settings on API node " + apiNode.url, e);
                            ret.withWarning(DeployerCodes.WARN_API_DEPLOYER_STATIC_AUXILIARY_SERVICES_INCOMPLETE, "Sending of logging to Kafka not configured. " + ExceptionUtils.getMessageWithCauses(e));
                        }
                    }

                    // Storage reporting needs both the deployment flag and the
                    // fsLikeApiNodeLogging feature flag.
                    if (deployment.apiNodeLogging.automaticallyConfigureFsLikeReporting && FeatureFlags.isEnabled("fsLikeApiNodeLogging")) {
                        try {
                            configureFsLikeReporting(client);
                        } catch (IOException e) {
                            logger.warn("Failed to update logging to storage settings on API node " + apiNode.url, e);
                            ret.withWarning(DeployerCodes.WARN_API_DEPLOYER_STATIC_AUXILIARY_SERVICES_INCOMPLETE, "Sending of logging to storage not configured. " + ExceptionUtils.getMessageWithCauses(e));
                        }
                    }

                    // The activity setup runs on every enabled sync; a blank URL or key shows up
                    // here as an IllegalConfigurationException and becomes a warning.
                    try {
                        configureActivityServer(client);
                    } catch (IOException | IllegalConfigurationException e) {
                        logger.warn("Failed to update activity metrics settings on API node " + apiNode.url, e);
                        ret.withWarning(DeployerCodes.WARN_API_DEPLOYER_STATIC_AUXILIARY_SERVICES_INCOMPLETE, "Sending of activity metrics not configured. " + ExceptionUtils.getMessageWithCauses(e));
                    }

                    // Each override is sent with its endpoint id; an error here fails the whole
                    // node.
                    for (AbstractAPIServiceDeployment.OverrideEndpointServerSideConfig oessc : deployment.endpointsServerSideConfigs) {
                        logger.info("Deploying endpoint config for " + oessc.endpointId);
                        client.setEndpointSettings(targetServiceId, oessc.endpointId, oessc.config);
                    }

                    // Three modes: force refresh on several nodes takes each node out in turn with
                    // optional load-balancer waits, force refresh on one node recreates it without
                    // waits, and the default only switches the mapping to generations uploaded
                    // during prepare.
                    if (forceRefresh && infra.apiNodes.size() > 1) {
                        // force refresh but still use the not-current API nodes as fallback
                        // and we consider the deployment as atomic, so we sleep before and after each API node
                        logger.info("Forcing refresh with staged deployment mode on " + JSON.log(apiNode));
                        // Marking the service not alive and waiting gives the load balancer time
                        // to move traffic to the other nodes before this one's service is deleted.
                        if (deployment.rollingUpdateSettings.waitLoadBalancerTimeout) {
                            logger.info("Setting service as not alive");
                            client.setServiceNotAlive(targetServiceId);
                            logger.info("Waiting for load-balancer timeout");
                            // An interrupt during this wait is caught by the per-node handler
                            // below, recorded as a failure of this node, and stops the sync.
                            Thread.sleep(deployment.rollingUpdateSettings.loadBalancerTimeoutMS);
                        }

                        logger.info("Disabling service");
                        // An APIErrorException from the delete is logged and ignored, such as when
                        // the service does not exist yet; any other exception fails the node.
                        try {
                            client.deleteService(targetServiceId);
                        } catch (APIError.APIErrorException e) {
                            // Service may not exist yet
                            logger.warn("Failed to disable, possibly not a problem: " + ExceptionUtils.getMessageWithCauses(e));
                        }
                        // Recreated before the uploads because importGeneration needs the target
                        // service to exist.
                        client.createService(targetServiceId, false);

                        // We don't check afterwards like the normal phase, because we suppose that the prepare phase got rid of the problems
                        uploadAllWithoutCheckForSingleAPINode(client, targetServiceId);

                        logger.info("Setting mapping");
                        // The mapping is set only after all generations are uploaded; it is the
                        // inherited enriched form of the deployment's mapping, not the raw one.
                        client.setGenerationsMapping(targetServiceId, enrichedGenerationsMapping(deployment));

                        // The service is marked alive again and a second wait lets the load
                        // balancer route traffic back before the next node is taken out.
                        if (deployment.rollingUpdateSettings.waitLoadBalancerTimeout) {
                            logger.info("Setting service as alive");
                            client.setServiceAlive(targetServiceId);
                            logger.info("Waiting for load-balancer timeout");
                            Thread.sleep(deployment.rollingUpdateSettings.loadBalancerTimeoutMS);
                        }
                    } else if(forceRefresh) {
                        logger.info("Forcing refresh (single API node) - no LB wait");
                        logger.info("Disabling service");

                        try {
                            client.deleteService(targetServiceId);
                        } catch (APIError.APIErrorException e) {
                            // Service may not exist yet
                            logger.warn("Failed to disable, possibly not a problem: " + ExceptionUtils.getMessageWithCauses(e));
                        }
                        logger.info("Uploading packages");
                        client.createService(targetServiceId, false);

                        uploadAllWithoutCheckForSingleAPINode(client, targetServiceId);

                        logger.info("Setting mapping");
                        client.setGenerationsMapping(targetServiceId, enrichedGenerationsMapping(deployment));
                    } else {
                        // classic rolling behaviour
                        logger.info("Switching on " + JSON.log(apiNode));
                        // Only the mapping is switched, so every generation it names must already
                        // be on the node, which the prepare phase ensures.
                        client.setGenerationsMapping(targetServiceId, enrichedGenerationsMapping(deployment));
                    }
                }
                // Counted and progressed only when every step on this node succeeded; a failed
                // node adds no progress step.
                ret.nbOKNodes++;
                FutureProgress.incrementState(1.0);
            } catch (Exception e) {
                // Any failure on this node is recorded with its URL, the serialized error and a
                // fatal message; the loop then tries the next node.
                logger.warn("Switch on API node " + apiNode.url + " failed", e);

                StaticSyncReport.Failure failure = new StaticSyncReport.Failure();
                failure.apiNodeURL = apiNode.url;
                failure.error = new SerializedError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
                ret.failures.add(failure);
                ret.withFatal(DeployerCodes.ERR_API_DEPLOYER_STATIC_ACTIVATE_FAILED, failure.error.detailedMessage);
                ret.nbNOKNodes++;
                // An interruption, such as during a load-balancer wait, restores the thread's
                // interrupt flag and stops the loop, so remaining nodes are neither synced nor
                // counted.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    FutureResponse<String> startDiagnosis() {
        throw new IllegalArgumentException("Static deployment can't generate diagnosis yet.");
    }

    @Override
    void getDiagnosis(HttpServletResponse resp, String diagnosticName) {
        throw new IllegalArgumentException("Static deployment can't generate diagnosis yet.");
    }

    /**
     * Reads the node's audit settings and, when a routing key exists, makes sure exactly one event
     * server target carries it. Matching targets are collected, the wanted target is built,
     * nothing is sent if an equal one exists, and otherwise the matching ones are replaced by the
     * new target.
     */
    private void configureEventServerReporting(LambdaAdminAPIClient client) throws IOException {
        logger.info("Setting up logging to DSS Event Server");
        LambdaServerConfig.AuditLog previousAuditLog = client.getAuditLogSettings();
        GenerationsMapping generationsMapping = deployment.generationsMapping;
        // Checked after fetching the remote settings, so a missing mapping still costs one call to
        // the node before throwing.
        if (generationsMapping == null) {
            throw ErrorContext.iae("The deployment does not contain any version.");
        }

        if (StringUtils.isBlank(generationsMapping.auditRoutingKey)) {
            // No routing key, so no possible linking between deploy and query, so we leave the audit as is
            logger.info("Found a blank audit routing key, doing nothing more");
            return;
        }

        AbstractAPIDeploymentInfra.EventServerRef ref = deployment.apiNodeLogging.getEventServer();
        // A target with ALL filtering for topics or routing keys also matches, so such a broad
        // target is removed when the new one is added.
        List<EventServerTargetSettings> currentEventServerTargetSettings =
                previousAuditLog.settings.targets.stream()
                    .filter(it -> it instanceof EventServerTargetSettings)
                    .map(it -> (EventServerTargetSettings) it)
                    .filter(it -> matchesTopic(it, apiNodeQueryTopic))
                    .filter(it -> matchesRoutingKey(it, generationsMapping.auditRoutingKey))
                    .collect(Collectors.toList());

        EventServerTargetSettings ests = new EventServerTargetSettings();
        ests.routingKeysFiltering = RoutingKeyFiltering.SELECTED;
        ests.routingKeys.add(generationsMapping.auditRoutingKey);
        ests.topicsFiltering = TopicsFiltering.SELECTED;
        ests.topics.add(apiNodeQueryTopic);
        ests.url = ref.getEventServerURL();
        // The stored auth key is decrypted before being sent, and the comparison below is made
        // against the decrypted value.
        ests.authKey = passwordEncryptionService.ensureDecryptedWithConfigKey(ref.getEventServerAuthKey());
        ests.trustAllSSLCertificates = deployment.apiNodeLogging.trustAllSSLCertificates;
        // The equals method of EventServerTargetSettings decides; if one matching target already
        // equals the wanted one, nothing is sent to the node.
        if (currentEventServerTargetSettings.stream().anyMatch(e -> e.equals(ests))) {
            logger.info("Already well configured, doing nothing more");
            return;
        }

        // remove previous event server targets if they exist
        currentEventServerTargetSettings.forEach(e -> previousAuditLog.settings.targets.remove(e));

        logger.info("Adding an audit target");
        previousAuditLog.settings.targets.add(ests);
        client.setAuditLogSettings(previousAuditLog);
    }

    /**
     * Adds a Kafka audit target for the routing key unless one already fits; unlike the event
     * server and storage setups, no existing target is removed.
     */
    private void configureKafkaReporting(LambdaAdminAPIClient client) throws IOException {
        logger.info("Setting up logging to Kafka");
        LambdaServerConfig.AuditLog previousAuditLog = client.getAuditLogSettings();
        GenerationsMapping generationsMapping = deployment.generationsMapping;
        if (generationsMapping == null) {
            throw ErrorContext.iae("The deployment does not contain any version.");
        }

        if (StringUtils.isBlank(generationsMapping.auditRoutingKey)) {
            // No routing key, so no possible linking between deploy and query, so we leave the audit as is
            logger.info("Found a blank audit routing key, doing nothing more");
            return;
        }

        // The check compares connection name, topic and routing key only; kafkaTopic is not part
        // of it, so an existing target on the same connection counts as configured whatever its
        // topic.
        boolean isAlreadyConfigured = previousAuditLog.settings.targets.stream()
                .filter(it -> it instanceof KafkaTargetSettings)
                .map(it -> (KafkaTargetSettings) it)
                .filter(it -> StringUtils.equals(it.connection, deployment.apiNodeLogging.kafkaConnectionName))
                .filter(it -> matchesTopic(it, apiNodeQueryTopic))
                .anyMatch(it -> matchesRoutingKey(it, generationsMapping.auditRoutingKey));
        if (isAlreadyConfigured) {
            logger.info("Already well configured, doing nothing more");
            return;
        }

        logger.info("Adding an audit target");
        KafkaTargetSettings kts = new KafkaTargetSettings();
        kts.routingKeysFiltering = RoutingKeyFiltering.SELECTED;
        kts.routingKeys.add(generationsMapping.auditRoutingKey);
        kts.topicsFiltering = TopicsFiltering.SELECTED;
        kts.topics.add(apiNodeQueryTopic);
        kts.connection = deployment.apiNodeLogging.kafkaConnectionName;
        kts.topic = deployment.apiNodeLogging.kafkaTopic;
        previousAuditLog.settings.targets.add(kts);
        client.setAuditLogSettings(previousAuditLog);
    }

    /**
     * Same flow as the event server setup, for object storage or filesystem targets built from the
     * deployment's storage settings.
     */
    private void configureFsLikeReporting(LambdaAdminAPIClient client) throws IOException {
        logger.info("Setting up logging to object storage (or filesystem)");
        LambdaServerConfig.AuditLog previousAuditLog = client.getAuditLogSettings();
        GenerationsMapping generationsMapping = deployment.generationsMapping;
        if (generationsMapping == null) {
            throw ErrorContext.iae("The deployment does not contain any version.");
        }

        if (StringUtils.isBlank(generationsMapping.auditRoutingKey)) {
            // No routing key, so no possible linking between deploy and query, so we leave the audit as is
            logger.info("Found a blank audit routing key, doing nothing more");
            return;
        }

        List<FsLikeTargetSettings> currentFsTargetSettings =
                previousAuditLog.settings.targets.stream()
                        .filter(it -> it instanceof FsLikeTargetSettings)
                        .map(it -> (FsLikeTargetSettings) it)
                        .filter(it -> matchesTopic(it, apiNodeQueryTopic))
                        .filter(it -> matchesRoutingKey(it, generationsMapping.auditRoutingKey))
                        .collect(Collectors.toList());

        FsLikeTargetSettings fsts = new FsLikeTargetSettings();
        fsts.routingKeysFiltering = RoutingKeyFiltering.SELECTED;
        fsts.routingKeys.add(generationsMapping.auditRoutingKey);
        fsts.topicsFiltering = TopicsFiltering.SELECTED;
        fsts.topics.add(apiNodeQueryTopic);
        AbstractAPIDeploymentInfra.APINodeLogging.FsLikeSettings fsLikeSettings = deployment.apiNodeLogging.fsLikeSettings;
        fsts.fileLikeConnectionName = fsLikeSettings.connectionName;
        fsts.fileLikePathWithinConnection = fsLikeSettings.pathWithinConnection;
        fsts.bucket = fsLikeSettings.bucket;
        fsts.partitioningPeriod = fsLikeSettings.partitioningPeriod;
        fsts.flushEveryBytes = fsLikeSettings.flushEveryBytes;
        fsts.flushEveryS = fsLikeSettings.flushEveryS;
        fsts.folderByTopic = fsLikeSettings.folderByTopic;
        fsts.folderByRoutingKey = fsLikeSettings.folderByRoutingKey;

        // Equality on FsLikeTargetSettings covers the copied fields; if a matching target already
        // equals the wanted one, the node is left untouched.
        if (currentFsTargetSettings.stream().anyMatch(e -> e.equals(fsts))) {
            logger.info("Already well configured, doing nothing more");
            return;
        }

        // remove previous fs targets if they exist
        if (!currentFsTargetSettings.isEmpty()) {
            // Every matching storage target is dropped before the new one is added, leaving one
            // storage target for this routing key and topic.
            logger.info("Removing previous storage audit targets.");
            currentFsTargetSettings.forEach(e -> previousAuditLog.settings.targets.remove(e));
        }

        logger.info("Adding a new storage audit target");
        previousAuditLog.settings.targets.add(fsts);
        client.setAuditLogSettings(previousAuditLog);

    }

    /**
     * Push settings are resolved into explicit ones; a blank URL or key disables activity
     * monitoring on the node and then throws, which doDeployment turns into a warning. Any other
     * settings type is sent unchanged.
     */
    private void configureActivityServer(LambdaAdminAPIClient client) throws IOException, IllegalConfigurationException {
        logger.info("Setting up sending activity metrics to DSS Activity Server");

        if (infra.activityMonitoringSettings instanceof ActivityMonitoringSettings.Push) {
            ActivityMonitoringSettings.PushExplicit pushSettings = ((ActivityMonitoringSettings.Push) infra.activityMonitoringSettings).toPushSettings();

            if (StringUtils.isBlank(pushSettings.activityServerAPIURL) || StringUtils.isBlank(pushSettings.apiKey)) {
                client.setActivityMonitoringSettings(new ActivityMonitoringSettings.Disabled());
                throw ErrorContext.ice("Activity server Url or api key not set at the infra level. Disabling the sending of activity metrics for this deployment.");
            }

            // decrypt the api key if necessary
            ActivityMonitoringSettings.PushExplicit copiedPushSettings = JSON.deepCopy(pushSettings);
            // The service is fetched from Spring here, and inside this method it hides the
            // inherited field of the same name.
            PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
            // Decryption works on the deep copy, so the infra's settings keep their encrypted
            // values.
            copiedPushSettings.decryptFields(passwordEncryptionService);

            client.setActivityMonitoringSettings(copiedPushSettings);
            logger.infoV("DSS Activity Server url set to %s", pushSettings.activityServerAPIURL);
        } else {
            client.setActivityMonitoringSettings(infra.activityMonitoringSettings);
        }
    }

    /**
     * ALL topic filtering matches any topic; otherwise the target's topic list must contain it, so
     * a SELECTED target listing apinode-query matches.
     */
    private boolean matchesTopic(AuditTrailTargetSettings targetSettings, String topic) {
        return targetSettings.topicsFiltering == TopicsFiltering.ALL || targetSettings.topics.contains(topic);
    }

    /**
     * Same rule for routing keys: ALL matches any key, otherwise the key must be in the target's
     * list.
     */
    private boolean matchesRoutingKey(AuditTrailTargetSettings targetSettings, String routingKey) {
        return targetSettings.routingKeysFiltering == RoutingKeyFiltering.ALL || targetSettings.routingKeys.contains(routingKey);
    }

    @Override
    public StaticDeploymentHeavyStatus getStatus_Unsafe_NT(boolean withPackageExtraInfo, @Nullable String overridingConnectionName) throws DKUSecurityException, IOException {
        StaticDeploymentHeavyStatus ret = new StaticDeploymentHeavyStatus(deployment.id, infra.id);

        // Add the published packages
        ret.packages = publishedAPIServicesService.listPublishedPackages_Check_Unsafe_NT(deployment.publishedServiceId, authCtx);

        // Packages and endpoints are filled before the disabled check, so a disabled deployment
        // still reports them with health DISABLED and no node queries.
        ret.endpoints = ret.summarizeEndpoints_NT(deployment, withPackageExtraInfo);

        if (!deployment.enabled) {
            ret.setHealthWithSeverity(DeploymentHealth.DISABLED);
            return ret;
        }

        // Summarize all required generations as a set
        Set<String> requiredGenerations = new HashSet<>();
        // A set removes duplicate generations; with no mapping it stays empty, and containsAll on
        // an empty set is true for every node.
        if (deployment.generationsMapping != null) {
            for (GenerationsMapping.MappingEntry me : deployment.generationsMapping.getEntries()) {
                requiredGenerations.add(me.generation);
            }
        }

        String targetServiceId = StringUtils.isBlank(deployment.deployedServiceId) ? deployment.publishedServiceId : deployment.deployedServiceId;

        int healthyNodes = 0;

        // Each node's state is added before the remote calls, so a node that fails still appears,
        // with its error.
        for (StaticAPIDeploymentInfra.APINodeRef apiNode : infra.apiNodes) {
            StaticDeploymentHeavyStatus.APINodeDeploymentState apiNodeState = new StaticDeploymentHeavyStatus.APINodeDeploymentState();
            apiNodeState.url = apiNode.url;
            ret.apiNodes.add(apiNodeState);

            try {
                try (LambdaAdminAPIClient client = new LambdaAdminAPIClient(apiNode.url, passwordEncryptionService.ensureDecryptedWithConfigKey(apiNode.adminAPIKey), infra.shouldTrustAllCertificates(), null, connectTimeout, socketTimeout)) {
                    List<ServiceSummaryState> services = client.listServices();
                    ServiceSummaryState serviceState = null;
                    for (ServiceSummaryState service : services) {
                        if (service.serviceId.equals(targetServiceId)) {
                            serviceState = service;
                            break;
                        }
                    }

                    if (serviceState == null) {
                        apiNodeState.serviceExists = false;
                    } else {
                        apiNodeState.serviceExists = true;
                        apiNodeState.serviceEnabled = serviceState.enabled;

                        List<LambdaServiceGenTag.WithStatus> knownGenerations = client.listGenerations(targetServiceId);
                        // Only the first entry of the node's active mapping is checked for a
                        // synced deployer key; it is null when the node has no mapping or an empty
                        // one, and then no generation matches.
                        String firstGeneration = serviceState.activeMapping != null && !serviceState.activeMapping.getEntries().isEmpty() ? serviceState.activeMapping.getEntries().get(0).generation : null;
                        for (LambdaServiceGenTag.WithStatus ws : knownGenerations) {
                            apiNodeState.knownGenerations.add(ws.generationId);
                            if (Objects.equals(ws.generationId, firstGeneration)) {
                                @Nullable String deployerKey = apiServiceDeployerKeysCRUDService.get(deployment.id);
                                // deployerKey is null => deployment has no key => null hash expected
                                // deployerKey not null => deployment has a key => verify that hashes match
                                if ((deployerKey == null && ws.deployerKeyHash == null) || HashUtils.verifySha256(deployerKey, ws.deployerKeyHash)) {
                                    // Both null means no key was expected and none was stored;
                                    // otherwise the stored hash must verify against the current
                                    // key.
                                    apiNodeState.isDeployerKeySynced = true;
                                }
                            }
                        }
                        // True when the node knows every generation of the deployment's mapping;
                        // extra generations on the node don't matter.
                        apiNodeState.hasAllRequiredGenerations = apiNodeState.knownGenerations.containsAll(requiredGenerations);
                        apiNodeState.mapping = serviceState.activeMapping;
                        // Requires the node's active mapping to equal the deployment's mapping;
                        // with no deployment mapping this is always false.
                        apiNodeState.mappingIsUpToDate = deployment.generationsMapping != null && deployment.generationsMapping.equals(apiNodeState.mapping);
                    }
                }
            } catch (IOException e) {
                logger.warn("Get Status on API node " + apiNode.url + " failed", e);
                apiNodeState.error = new SerializedError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
            }

            // A node is healthy only when all four checks passed; an unhealthy node with an error
            // gets an error warning, any other unhealthy node gets an incomplete warning.
            if (apiNodeState.mappingIsUpToDate && apiNodeState.hasAllRequiredGenerations && apiNodeState.serviceEnabled && apiNodeState.isDeployerKeySynced) {
                healthyNodes++;
            } else if (apiNodeState.error != null) {
                ret.healthMessages.withWarning(DeployerCodes.ERR_API_DEPLOYER_STATIC_APINODE_ERROR, "Failed to get deployment status from API Node '" + apiNode.url + "': " + apiNodeState.error.detailedMessage);
            } else {
                ret.healthMessages.withWarning(DeployerCodes.ERR_API_DEPLOYER_STATIC_APINODE_INCOMPLETE, "Deployment incomplete on Node " + apiNode.url);
            }
        }

        // The mapping is validated after the node loop, and a failure here overrides the
        // node-based health below.
        Exception generationsException = null;
        try {
            if(deployment.generationsMapping != null) {
                deployment.generationsMapping.validate();
            }
        } catch (Exception e) {
            generationsException = e;
        }

        // Precedence: invalid mapping gives ERROR, no nodes gives WARNING, then node counts
        // decide. With 5 nodes, 3 healthy and maxFailing 2, 3 + 2 >= 5 gives WARNING; with
        // maxFailing 1, 4 < 5 gives UNHEALTHY with a message naming 2 nodes.
        if (generationsException != null) {
            ret.setMessageAndHealthWithSeverity(InfoMessage.error(DeployerCodes.ERR_API_DEPLOYER_INVALID_GENERATIONS_MAPPING, generationsException.getMessage()), DeploymentHealth.ERROR);
        } else if (infra.apiNodes.isEmpty()) {
            ret.setMessageAndHealthWithSeverity(InfoMessage.warning(DeployerCodes.ERR_API_DEPLOYER_STATIC_NO_APINODES, "There are no configured API nodes"), DeploymentHealth.WARNING);
        } else if (healthyNodes == infra.apiNodes.size()) {
            ret.setHealthWithSeverity(DeploymentHealth.HEALTHY);
        } else if (healthyNodes + deployment.healthSettings.maxFailing >= infra.apiNodes.size()) {
            ret.setHealthWithSeverity(DeploymentHealth.WARNING);
        } else {
            ret.setMessageAndHealthWithSeverity(InfoMessage.fatal(DeployerCodes.ERR_API_DEPLOYER_STATIC_UNHEALTHY_NODES, "Deployment is unhealthy on " + (infra.apiNodes.size() - healthyNodes) + "  nodes"), DeploymentHealth.UNHEALTHY);
        }

        return ret;
    }
}
