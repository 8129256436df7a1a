/*
 * Deploys one published API service to a fixed list of API nodes and reports on it, talking to
 * each node through its admin client. Deployment has two steps: prepareSync creates the service
 * and uploads any missing package generations, then executeSync applies endpoint settings, audit
 * reporting and the generations mapping, and can rebuild the service node by node. The three start
 * methods run these steps as background futures, either one step at a time or both in sequence.
 * getStatus_NT queries every node and computes a health level. All steps read the same overridden
 * deployment and infra set up in the constructor, and each node is handled on its own, so one
 * failing node does not stop the others.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.StaticDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.apideployer.datamodel.config.StaticDeployment;
import com.daltetra.dip.apideployer.datamodel.config.StaticDeploymentInfra;
import com.daltetra.dip.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.security.audit.model.KafkaTargetSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.lambda.client.LambdaAdminAPIClient;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.daltetra.lambda.model.serverconfig.ServiceSummaryState;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SingleStaticDeploymentManager extends AbstractAPIServiceDeploymentManager  {
    /**
     * Filled by the autowire call in the constructor, not at construction, so both stay null until
     * that call has run.
     */
    @Autowired private PublishedAPIServicesService publishedAPIServicesService;
    @Autowired private FutureService futureService;

    /**
     * Holds the deployment with its override settings already applied; every prepare, sync and
     * status step reads this field.
     */
    private final StaticDeployment deployment;
    /**
     * Supplies the API nodes and their admin keys; with an empty list the sync steps touch no node
     * and status reports a warning.
     */
    private final StaticDeploymentInfra infra;
    /**
     * Topic that an audit target must accept for this deployment; used both to test existing
     * targets and to fill new ones.
     */
    private final String apiNodeQueryTopic = "apinode-query";

    public SingleStaticDeploymentManager(StaticDeployment deployment, StaticDeploymentInfra infra) {
        // Overrides are applied to the object returned by JSON.deepCopy, and that object is the
        // one this manager keeps and works on.
        this.deployment = JSON.deepCopy(deployment);
        this.deployment.overrideSettings.applyToDeployment(this.deployment, infra);
        this.infra = infra;
        // The manager is built with new rather than by Spring, so this call is what fills the
        // @Autowired services; they must not be used before it.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Result of prepareSync: each processed node adds one to nbOKNodes or nbNOKNodes, and each
     * failed node also adds a Failure and a fatal message. packageId is the generation being
     * handled when the node failed, or null when it failed before reaching any generation, for
     * example while creating the service or listing generations.
     */
    static class PrepareReport extends InfoMessage.InfoMessages {
        public int nbOKNodes;
        public int nbNOKNodes;
        public List<Failure> failures = new ArrayList<>();
        static class Failure {
            String apiNodeURL;
            String packageId;
            SerializedError error;
        }
    }


    /**
     * Result of executeSync, counted per node like PrepareReport; when a disabled deployment's
     * service is deleted from a node, that node counts as OK.
     */
    static class SyncReport extends InfoMessage.InfoMessages {
        public int nbOKNodes;
        public int nbNOKNodes;
        public List<Failure> failures = new ArrayList<>();
        static class Failure {
            String apiNodeURL;
            SerializedError error;
        }
    }

    /**
     * Holds both reports of a single-step sync; the sync report is filled even when preparation
     * failed on some nodes.
     */
    static class PrepareAndSyncReport {
        public PrepareReport prepareReport;
        public SyncReport syncReport;

    }

    /**
     * Chooses the executeSync mode for a single-step sync: FULL forces a delete, re-upload and
     * remap of the service on each node, while LIGHT only switches the generations mapping.
     */
    public enum StaticDeploymentUpdateMode {
        LIGHT,
        FULL
    }

    /**
     * Runs prepareSync as a background future and returns the response handle at once. Before
     * starting, it removes the deployment id from the inherited neverEverDeployed collection. The
     * TypeToken captures the full generic response type, which a plain class literal cannot
     * express.
     */
    FutureResponse<PrepareReport> startPrepareSync_NT(AuthCtx authCtx) throws Exception {
        neverEverDeployed.remove(deployment.id);
        logger.info("Prepare sync of  " + JSON.json(deployment));
        final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(
                new SimpleFutureThread<PrepareReport>(authCtx) {
                    @Override
                    protected PrepareReport compute() throws Exception {
                        return prepareSync(logTailBuilder);
                    }

                    @Override
                    public FuturePayload getPayload() {
                        return FuturePayload.newSimple("sync_static_api_deployment", "Sync static node deployment: " + deployment.id);
                    }

                    public SmartLogTail getLog() {
                        return logTailBuilder.get();
                    }
                },
                0l,
                new TypeToken<FutureResponse<PrepareReport>>() {}
        );
    }

    /**
     * Imports every generation in the mapping without checking what the node already has. The
     * forced refresh paths call it right after recreating the service, when the node holds none.
     * The package is chosen by the same auth rule as in prepareSync.
     */
    private void uploadAllWithoutCheckForSingleAPINode(LambdaAdminAPIClient client, String targetServiceId) throws IOException {
        for (GenerationsMapping.MappingEntry mappingEntry : deployment.generationsMapping.getEntries()) {
            logger.info("Prepare sync of package version " + mappingEntry.generation);
            final File sourcePackageFile = publishedAPIServicesService.getPublishedPackageFileMandatory(deployment.publishedServiceId, mappingEntry.generation);
            File authReadyPackageFile = null;
            // With INHERIT_DEV the published package is sent as it is; any other auth mode sends
            // the package that APIServiceDeploymentHelper produces in a temp folder tied to the
            // deployment id.
            if (deployment.auth.authMode == AbstractAPIServiceDeployment.APIAuthSettings.DeployedAuthenticationMode.INHERIT_DEV) {
                authReadyPackageFile = sourcePackageFile;
            } else {
                File tempDir = DSSTempUtils.getTempFolder("mad-authreaady", deployment.id);
                authReadyPackageFile = APIServiceDeploymentHelper.getOrMakeAuthReadyPackage(sourcePackageFile, tempDir, deployment, mappingEntry.generation);
            }
            logger.info("  Wil sync package " + authReadyPackageFile);
            client.importGenerationFromFile(targetServiceId, authReadyPackageFile);
        }
    }

    /**
     * Makes sure every node has the target service and every mapped generation, without activating
     * anything; activation is left to executeSync. A disabled deployment returns an empty report
     * with zero counts and contacts no node.
     */
    private PrepareReport prepareSync(DKUtils.SmartLogTailBuilder logTailBuilder) {
        PrepareReport ret = new PrepareReport();
        if (!deployment.enabled) {
            logger.info("Deployment is disabled, nothing to prepare");
            return ret;
        }
        // The service id on the nodes is deployedServiceId when it is set and not blank, else
        // publishedServiceId. Example: a published id "svc" with a deployed id "" gives "svc", and
        // a deployed id "svc-prod" gives "svc-prod".
        String targetServiceId = StringUtils.isBlank(deployment.deployedServiceId) ? deployment.publishedServiceId : deployment.deployedServiceId;
        for (StaticDeploymentInfra.APINodeRef apiNode : infra.apiNodes) {
            logger.info("Uploading to " + apiNode.url);
            String currentPackageId = null;
            // The client is closed at the end of each node's block, also on failure. Any exception
            // in the block, from client creation to the last import, is caught below and marks
            // only this node as failed.
            try (LambdaAdminAPIClient client = new LambdaAdminAPIClient(apiNode.url, apiNode.adminAPIKey, false, null,
                    DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout())) {
                client.createService(targetServiceId, true);
                // Fetched once per node, before any import, so the skip test below compares
                // against the generations present at the start.
                final List<LambdaServiceGenTag.WithStatus> existingGenerations = client.listGenerations(targetServiceId);
                logger.info("Existing generations: " + JSON.json(existingGenerations));
                for (GenerationsMapping.MappingEntry mappingEntry : deployment.generationsMapping.getEntries()) {
                    currentPackageId = mappingEntry.generation;
                    logger.info("Prepare sync of package version " + mappingEntry.generation);
                    boolean exists = false;
                    for (LambdaServiceGenTag.WithStatus existingGeneration : existingGenerations) {
                        // A generation is skipped when the node has one with the same id; only ids
                        // are compared, so a package with the same id and different content is not
                        // sent again.
                        if (existingGeneration.generationId.equals(mappingEntry.generation)) {
                            exists = true;
                            break;
                        }
                    }
                    if (exists) {
                        logger.info("Generation " + currentPackageId + " already exists on the API node, ignoring");
                        continue;
                    }

                    final File sourcePackageFile = publishedAPIServicesService.getPublishedPackageFileMandatory(deployment.publishedServiceId, mappingEntry.generation);
                    File authReadyPackageFile = null;
                    if (deployment.auth.authMode == AbstractAPIServiceDeployment.APIAuthSettings.DeployedAuthenticationMode.INHERIT_DEV) {
                        authReadyPackageFile = sourcePackageFile;
                    } else {
                        File tempDir = DSSTempUtils.getTempFolder("mad-authreaady", deployment.id);
                        authReadyPackageFile = APIServiceDeploymentHelper.getOrMakeAuthReadyPackage(sourcePackageFile, tempDir, deployment, mappingEntry.generation);
                    }
                    logger.info("  Wil sync package " + authReadyPackageFile);
                    client.importGenerationFromFile(targetServiceId, authReadyPackageFile);
                }
                // Reached only when every missing generation was imported, so a node counts as OK
                // only after a complete upload.
                ret.nbOKNodes++;
            } catch (Exception e) {
                logger.warn("Upload to API Node " + apiNode.url + " failed", e);
                PrepareReport.Failure failure = new PrepareReport.Failure();
                failure.apiNodeURL = apiNode.url;
                // Stack traces are kept in the serialized error unless the application is
                // configured to hide them.
                failure.error = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks());
                failure.packageId = currentPackageId;
                ret.failures.add(failure);
                ret.withFatal(DeployerCodes.ERR_API_DEPLOYER_STATICDEPLOY_UPLOAD_FAILED, failure.error.detailedMessage);
                ret.nbNOKNodes++;
            }
        }
        return ret;
    }

    /**
     * Runs executeSync as a background future; forceRefresh is passed through and chooses between
     * a plain mapping switch and a full rebuild on each node.
     */
    FutureResponse<SyncReport> startExecuteSync_NT(AuthCtx authCtx, boolean forceRefresh) throws Exception {
        logger.info("Execute sync of  " + JSON.json(deployment));
        final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(
                new SimpleFutureThread<SyncReport>(authCtx) {
                @Override
                protected SyncReport compute() throws Exception {
                    return executeSync(forceRefresh);
                }

                @Override
                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("sync_static_api_deployment", "Sync static node deployment: " + deployment.id);
                }

                public SmartLogTail getLog() {
                    return logTailBuilder.get();
                }
            },
            0l,
            new TypeToken<FutureResponse<SyncReport>>() {}
        );
    }

    /**
     * Brings each node in turn to the deployment's configured state. Nodes are handled one after
     * another, so with a forced refresh on several nodes only the node being rebuilt is out of
     * service at any time. The plain mode expects the generations to be on the nodes already,
     * which is why the single-step flow runs prepareSync first.
     */
    private SyncReport executeSync(boolean forceRefresh) {

        logger.info("Execute sync of  " + JSON.json(deployment));
        SyncReport ret = new SyncReport();
        final String targetServiceId = StringUtils.isBlank(deployment.deployedServiceId) ? deployment.publishedServiceId : deployment.deployedServiceId;
        // One client is opened per node, with connect and socket timeouts taken from the
        // deployer-wide settings.
        for (StaticDeploymentInfra.APINodeRef apiNode : infra.apiNodes) {
            try (LambdaAdminAPIClient client = new LambdaAdminAPIClient(apiNode.url, apiNode.adminAPIKey, false, null,
                    DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout())) {
                // A disabled deployment removes the service from every node and counts each
                // successful removal as OK; the continue still closes the client.
                if (!deployment.enabled) {
                    logger.info("Deployment is disabled, trying to remove the service");
                    client.deleteService(targetServiceId);
                    ret.nbOKNodes++;
                    continue;
                }
                // Endpoint settings are reset before the override list is applied, so an endpoint
                // dropped from endpointsServerSideConfigs loses its old settings on the node.
                client.resetEndpointsSettings(targetServiceId);
                // Audit target setup catches only IOException; any other exception from it reaches
                // the catch below and fails this node.
                if(deployment.apiNodeLogging.automaticallyConfigureEventServerReporting) {
                    configureEventServerReporting(client);
                }
                if(deployment.apiNodeLogging.automaticallyConfigureKafkaReporting) {
                    configureKafkaReporting(client);
                }

                for (AbstractAPIServiceDeployment.OverrideEndpointServerSideConfig oessc : deployment.endpointsServerSideConfigs) {
                    logger.info("Deploying endpoint config for " + oessc.endpointId);
                    client.setEndpointSettings(targetServiceId, oessc.endpointId, oessc.config);
                }

                // With more than one node, the service can be taken out of rotation before
                // deletion so that traffic moves to the other nodes.
                if (forceRefresh && infra.apiNodes.size() > 1) {
                    logger.info("Forcing refresh with staged deployment mode on " + JSON.json(apiNode));                    
                    // When enabled, the node is marked not alive and the loadBalancerTimeoutMS
                    // wait gives the load balancer time to stop routing to it before the service
                    // is deleted. The second wait, after setServiceAlive, lets it route back
                    // before the next node goes down.
                    if (deployment.rollingUpdateSettings.waitLoadBalancerTimeout) {
                        logger.info("Setting service as not alive");
                        client.setServiceNotAlive(targetServiceId);
                        logger.info("Waiting for load-balancer timeout");
                        // An interrupt during this sleep throws, is caught below, and marks the
                        // node as failed.
                        Thread.sleep(deployment.rollingUpdateSettings.loadBalancerTimeoutMS);
                    }
                    logger.info("Disabling service");
                    // Only an APIErrorException from deletion is tolerated, for example when the
                    // service is not present; any other error fails the node.
                    try {
                        client.deleteService(targetServiceId);
                    } catch (APIError.APIErrorException e) {
                        logger.warn("Failed to disable, possibly not a problem: " + ExceptionUtils.getMessageWithCauses(e));
                    }
                    // The service is recreated empty, so all generations are uploaded again before
                    // the mapping is set.
                    client.createService(targetServiceId, false);
                    uploadAllWithoutCheckForSingleAPINode(client, targetServiceId);
                    logger.info("Setting mapping");
                    client.setGenerationsMapping(targetServiceId, enrichedGenerationsMapping(deployment));
                    if (deployment.rollingUpdateSettings.waitLoadBalancerTimeout) {
                        logger.info("Setting service as alive");
                        client.setServiceAlive(targetServiceId);
                        logger.info("Waiting for load-balancer timeout");
                        Thread.sleep(deployment.rollingUpdateSettings.loadBalancerTimeoutMS);
                    }
                } else if (forceRefresh) {
                    logger.info("Forcing refresh (single API node) - no LB wait");
                    logger.info("Disabling service");
                    try {
                        client.deleteService(targetServiceId);
                    } catch (APIError.APIErrorException e) {
                        logger.warn("Failed to disable, possibly not a problem: " + ExceptionUtils.getMessageWithCauses(e));
                    }
                    logger.info("Uploading packages");
                    client.createService(targetServiceId, false);
                    uploadAllWithoutCheckForSingleAPINode(client, targetServiceId);
                    logger.info("Setting mapping");
                    client.setGenerationsMapping(targetServiceId, enrichedGenerationsMapping(deployment));

                } else {
                    // The plain mode only switches the active mapping and uploads nothing, relying
                    // on generations already placed by prepareSync.
                    logger.info("Switching on " + JSON.json(apiNode));
                    client.setGenerationsMapping(targetServiceId, enrichedGenerationsMapping(deployment));
                }

                ret.nbOKNodes++;
            } catch (Exception e) {
                logger.warn("Switch on API node " + apiNode.url + " failed", e);
                SyncReport.Failure failure = new SyncReport.Failure();
                failure.apiNodeURL = apiNode.url;
                failure.error = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks());
                ret.failures.add(failure);
                ret.withFatal(DeployerCodes.ERR_API_DEPLOYER_STATICDEPLOY_ACTIVATE_FAILED, failure.error.detailedMessage);
                ret.nbNOKNodes++;
            }
        }
        return ret;
    }

    /**
     * Makes the node's audit log send queries for this deployment's routing key to the configured
     * Event Server. It collects the targets that already accept the query topic and this routing
     * key. If one of them equals the expected target, nothing is written; otherwise all of them
     * are replaced by the single expected target and the settings are saved. An IOException is
     * logged and ignored, so the sync goes on.
     */
    private void configureEventServerReporting(LambdaAdminAPIClient client) {
        logger.info("Setting up logging to DSS Event Server");
        try {
            LambdaServerConfig.AuditLog previousAuditLog = client.getAuditLogSettings();

            // A blank routing key stops here, after the settings were fetched, and nothing is
            // written.
            if (StringUtils.isBlank(deployment.generationsMapping.auditRoutingKey)) {
                logger.info("Found a blank audit routing key, doing nothing more");
                return;
            }

            AbstractAPIDeploymentInfra.EventServerRef ref = deployment.apiNodeLogging.getEventServer();
            // A target with ALL topic or ALL routing-key filtering also matches, so such broad
            // targets are removed and replaced as well.
            final List<EventServerTargetSettings> currentEventServerTargetSettings = previousAuditLog.settings.targets.stream()
                    .filter(it -> it instanceof EventServerTargetSettings)
                    .map(it -> (EventServerTargetSettings) it)
                    .filter(it -> matchesTopic(it, apiNodeQueryTopic))
                    .filter(it -> matchesRoutingKey(it, deployment.generationsMapping.auditRoutingKey))
                    .collect(Collectors.toList());

            EventServerTargetSettings ests = new EventServerTargetSettings();
            ests.routingKeysFiltering = RoutingKeyFiltering.SELECTED;
            ests.routingKeys.add(deployment.generationsMapping.auditRoutingKey);
            ests.topicsFiltering = TopicsFiltering.SELECTED;
            ests.topics.add(apiNodeQueryTopic);
            ests.url = ref.getEventServerURL();
            // The stored auth key is decrypted, when it is encrypted, before it is sent to the
            // node.
            ests.authKey = symetricCryptoService.decryptIfEncrypted(ref.getEventServerAuthKey());
            ests.trustAllSSLCertificates = deployment.apiNodeLogging.trustAllSSLCertificates;

            // The comparison uses EventServerTargetSettings.equals against the fully built
            // expected target.
            if(currentEventServerTargetSettings.stream().anyMatch(e -> e.equals(ests))) {
                logger.info("Already well configured, doing nothing more");
                return;
            }

            // Replace the matching Event Server targets by the expected one
            for(AuditTrailTargetSettings atts: currentEventServerTargetSettings) {
                previousAuditLog.settings.targets.remove(atts);
            }

            logger.info("Adding an audit target");
            previousAuditLog.settings.targets.add(ests);

            client.setAuditLogSettings(previousAuditLog);
        } catch (IOException e) {
            logger.warn("Failed to update audit log settings", e);
        }
    }

    /**
     * Adds a Kafka audit target for this deployment's routing key unless one already exists that
     * has the same connection name and accepts the topic and routing key. Existing targets are
     * never removed or rewritten here. kafkaTopic is not part of the match, so a matching target
     * with another Kafka topic counts as configured. An IOException is logged and ignored.
     */
    private void configureKafkaReporting(LambdaAdminAPIClient client) {
        logger.info("Setting up logging to Kafka");
        try {
            LambdaServerConfig.AuditLog previousAuditLog = client.getAuditLogSettings();

            if (StringUtils.isBlank(deployment.generationsMapping.auditRoutingKey)) {
                logger.info("Found a blank audit routing key, doing nothing more");
                return;
            }

            boolean isAlreadyConfigured = previousAuditLog.settings.targets.stream()
                    .filter(it -> it instanceof KafkaTargetSettings)
                    .map(it -> (KafkaTargetSettings) it)
                    .filter(it -> StringUtils.equals(it.connection, deployment.apiNodeLogging.kafkaConnectionName))
                    .filter(it -> matchesTopic(it, apiNodeQueryTopic))
                    .anyMatch(it -> matchesRoutingKey(it, deployment.generationsMapping.auditRoutingKey));

            if(isAlreadyConfigured) {
                logger.info("Already well configured, doing nothing more");
                return;
            }

            logger.info("Adding an audit target");
            KafkaTargetSettings kts = new KafkaTargetSettings();
            kts.routingKeysFiltering = RoutingKeyFiltering.SELECTED;
            kts.routingKeys.add(deployment.generationsMapping.auditRoutingKey);
            kts.topicsFiltering = TopicsFiltering.SELECTED;
            kts.topics.add(apiNodeQueryTopic);
            kts.connection = deployment.apiNodeLogging.kafkaConnectionName;
            kts.topic = deployment.apiNodeLogging.kafkaTopic;
            previousAuditLog.settings.targets.add(kts);

            client.setAuditLogSettings(previousAuditLog);
        } catch (IOException e) {
            logger.warn("Failed to update audit log settings", e);
        }
    }

    /**
     * True when the target accepts every topic or lists this one; with SELECTED filtering and the
     * topic absent it is false.
     */
    private boolean matchesTopic(AuditTrailTargetSettings targetSettings, String topic) {
        return  targetSettings.topicsFiltering == TopicsFiltering.ALL ||
                targetSettings.topics.contains(topic);
    }

    /**
     * Same rule for routing keys: ALL filtering matches any key, otherwise the key must be listed.
     */
    private boolean matchesRoutingKey(AuditTrailTargetSettings targetSettings, String routingKey) {
        return targetSettings.routingKeysFiltering == RoutingKeyFiltering.ALL  ||
                targetSettings.routingKeys.contains(routingKey);
    }

    /**
     * Runs prepareSync and then executeSync in one background future, after removing the id from
     * neverEverDeployed. The sync step runs even if preparation failed on some nodes. FULL sets
     * forceRefresh and LIGHT does not.
     */
    FutureResponse<PrepareAndSyncReport> startSingleStepSync_NT(AuthCtx authCtx, StaticDeploymentUpdateMode updateMode) throws Exception {
        neverEverDeployed.remove(deployment.id);
        logger.info("Execute single-step sync of  " + JSON.json(deployment));
        final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(
                new SimpleFutureThread<PrepareAndSyncReport>(authCtx) {
                    @Override
                    protected PrepareAndSyncReport compute() throws Exception {
                        PrepareAndSyncReport ret = new PrepareAndSyncReport();
                        ret.prepareReport = prepareSync(logTailBuilder);
                        ret.syncReport = executeSync(updateMode ==StaticDeploymentUpdateMode.FULL);
                        return ret;
                    }

                    @Override
                    public FuturePayload getPayload() {
                        return FuturePayload.newSimple("sync_static_api_deployment", "Sync static node deployment: " + deployment.id);
                    }

                    public SmartLogTail getLog() {
                        return logTailBuilder.get();
                    }
                },
                0l,
                new TypeToken<FutureResponse<PrepareAndSyncReport>>() {}
        );
    }    

    /**
     * Builds a status from the published packages, the endpoint summary and one state per node,
     * then rates health. A node is healthy only if its service is enabled, it has every generation
     * named in the mapping, and its active mapping equals the deployment's. Per node, only
     * IOException is caught; it is stored on that node's state and the loop goes on.
     */
    @Override
    public StaticDeploymentHeavyStatus getStatus_NT(AuthCtx authCtx, boolean withTestQueries) throws DKUSecurityException, IOException {
        StaticDeploymentHeavyStatus ret = new StaticDeploymentHeavyStatus();
        ret.packages = publishedAPIServicesService.listPublishedPackages_Check_NT(deployment.publishedServiceId, authCtx);
        summarizeEnpoints(deployment, ret, withTestQueries);
        // Kept in a set, so a generation named by several mapping entries is required only once.
        final Set<String> requiredGenerations = new HashSet<>();
        for (GenerationsMapping.MappingEntry me : deployment.generationsMapping.getEntries()) {
            requiredGenerations.add(me.generation);
        }        

        final String targetServiceId = StringUtils.isBlank(deployment.deployedServiceId) ? deployment.publishedServiceId : deployment.deployedServiceId;

        int healthyNodes = 0;
        for (StaticDeploymentInfra.APINodeRef apiNode : infra.apiNodes) {
            StaticDeploymentHeavyStatus.APINodeDeploymentState apiNodeState = new StaticDeploymentHeavyStatus.APINodeDeploymentState();
            apiNodeState.url = apiNode.url;
            ret.apiNodes.add(apiNodeState);
            try (LambdaAdminAPIClient client = new LambdaAdminAPIClient(apiNode.url, apiNode.adminAPIKey, false, null,
                    DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout())) {
                List<ServiceSummaryState> services = client.listServices();
                ServiceSummaryState serviceState = null;
                for (ServiceSummaryState summary : services) {
                    // Matches by exact service id, using the same target id rule as the sync
                    // steps.
                    if (summary.serviceId.equals(targetServiceId)) {
                        serviceState = summary;
                        break;
                    }
                }

                if (serviceState == null) {
                    apiNodeState.serviceExists = false;
                } else {
                    apiNodeState.serviceExists = true;
                    apiNodeState.serviceEnabled = serviceState.enabled;
                    final List<LambdaServiceGenTag.WithStatus> knownGenerations = client.listGenerations(targetServiceId);
                    for (LambdaServiceGenTag.WithStatus ws: knownGenerations) {
                        apiNodeState.knownGenerations.add(ws.generationId);
                    }
                    // Extra generations on the node are allowed; only missing ones make the node
                    // incomplete.
                    apiNodeState.hasAllRequiredGenerations = apiNodeState.knownGenerations.containsAll(requiredGenerations);
                    apiNodeState.mapping = serviceState.activeMapping;
                    // Uses GenerationsMapping.equals between the deployment's mapping and the
                    // mapping active on the node.
                    apiNodeState.mappingIsUpToDate = deployment.generationsMapping.equals(apiNodeState.mapping);
                }
            } catch (IOException e) {
                logger.warn("Get Status on API node " + apiNode.url + " failed", e);
                apiNodeState.error = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks());
            }
            if (apiNodeState.mappingIsUpToDate && apiNodeState.hasAllRequiredGenerations && apiNodeState.serviceEnabled) {
                healthyNodes++;
                continue;
            }
            // Each unhealthy node gets one warning: a query error if one occurred, otherwise an
            // incomplete deployment.
            if (apiNodeState.error != null) {
                ret.healthMessages.withWarning(DeployerCodes.ERR_API_DEPLOYER_STATICDEPLOY_APINODE_ERROR, "Failed to get deployment status from API Node '" + apiNode.url+"': " + apiNodeState.error.detailedMessage);
            } else {
                ret.healthMessages.withWarning(DeployerCodes.ERR_API_DEPLOYER_STATICDEPLOY_APINODE_INCOMPLETE, "Deployment incomplete on Node " + apiNode.url + "");
            }
        }

        // Health levels: no nodes gives WARNING, all nodes healthy gives HEALTHY, at most
        // maxFailing unhealthy nodes gives WARNING, and more gives UNHEALTHY with a fatal message.
        // Example: 3 nodes with 2 healthy and maxFailing 1 gives 2 + 1 >= 3, so WARNING; with
        // maxFailing 0 the same case is UNHEALTHY with 1 failing node.
        if (infra.apiNodes.isEmpty()) {
            ret.health = AbstractDeploymentHeavyStatus.DeploymentHealth.WARNING;
            ret.healthMessages.withWarning(DeployerCodes.ERR_API_DEPLOYER_STATICDEPLOY_NO_APINODES, "There are no configured API nodes");
        } else if (healthyNodes == infra.apiNodes.size()) {
            ret.health = AbstractDeploymentHeavyStatus.DeploymentHealth.HEALTHY;
        } else if (healthyNodes + deployment.healthSettings.maxFailing >= infra.apiNodes.size()) {
            ret.health = AbstractDeploymentHeavyStatus.DeploymentHealth.WARNING;
        } else {
            ret.health = AbstractDeploymentHeavyStatus.DeploymentHealth.UNHEALTHY;
            ret.healthMessages.withFatal(DeployerCodes.ERR_API_DEPLOYER_STATICDEPLOY_UNHEALTHY_NODES, "Deployment is unhealthy on " + (infra.apiNodes.size() - healthyNodes) +"  nodes");
        }

        return ret;
    }

    /**
     * Static logger shared by every manager instance and also used from the background future
     * threads.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.static.manager");
}
