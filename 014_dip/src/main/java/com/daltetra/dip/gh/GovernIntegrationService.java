package com.daltetra.dip.gh;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.ProjectBadgesDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsDAO;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsDAO;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasDAO;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.DesignBundlesService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentConfigChangedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentCreatedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentDeletedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraChangedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraCreatedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraDeletedEvent;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.EvaluationCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ModelVersionChangedEvent;
import com.daltetra.dip.server.notifications.backend.ModelVersionCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ModelVersionDeletedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectBundleActivationFinishedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectBundleCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectBundleDeletedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerDeploymentChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerDeploymentCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerDeploymentDeletedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerInfraChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerInfraCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerInfraDeletedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectTypeBadgesChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss_gh.api.models.GovernInstanceStatus;

import jakarta.annotation.PostConstruct;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Forwards DSS backend events to a Daltetra Govern instance. The pub/sub callbacks only enqueue
 * events, and one dedicated thread drains the queue, so Govern calls never run on the publishing
 * thread and events are handled one at a time in queue order.
 */
@Service
public class GovernIntegrationService {
    private static final DKULogger logger = DKULogger.getLogger("dku.services.govern-integration");

    @Autowired
    private FutureService futureService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private PubSubService pubSubService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private SavedModelsCRUDService savedModelsCRUDService;
    @Autowired
    private DesignBundlesService designBundlesService;
    @Autowired
    private AutomationBundlesService automationBundlesService;
    @Autowired
    private PredictionSMMgmtService predictionSMMgmtService;
    @Autowired
    private ClusteringSMMgmtService clusteringSMMgmtService;
    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired
    private TimelinesService timelinesService;
    @Autowired
    private ApiNodeInfrasDAO apiNodeInfrasDAO;
    @Autowired
    private AutomationNodeInfrasDAO automationNodeInfrasDAO;
    @Autowired
    private APIServiceDeploymentsDAO apiServiceDeploymentsDAO;
    @Autowired
    private ProjectDeploymentsDAO projectDeploymentsDAO;
    @Autowired
    private PublishedProjectsService publishedProjectsService;
    @Autowired
    private PublishedAPIServicesService publishedAPIServicesService;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private PromptStudioDAO promptStudioDAO;
    @Autowired
    private AgentReviewsDAO agentReviewsDAO;
    @Autowired
    private WebAppsDAO webAppsDAO;
    @Autowired
    private ProjectBadgesDAO projectBadgesDAO;
    @Autowired
    private ProjectFoldersService projectFoldersService;
    
    private String currentDeployerAndDesignFullSyncJobId;

    /**
     * Events are put on this queue only by the listener registered in init(), which runs after
     * field injection. The thread started from the constructor therefore cannot reach an injected
     * field that is still null.
     */
    private final GovernIntegrationQueueHandler queueHandler = new GovernIntegrationQueueHandler() {
        @Override
        public void handleQueueEvent(BackendEvent evt) {
            logger.info("Handling event: " + evt.getClass().getSimpleName());
            try {
                // The settings may change between enqueueing and handling, so they are checked
                // again here. If this check throws, the event is logged below and dropped, not
                // retried.
                checkGovernIntegrationIsEnabledAndProperlyConfigured();
                // Each case label must match, character for character, a topic subscribed in
                // init(). A topic with no case falls to default and is only logged.
                switch (evt.getName()) {
                case "object-change": {
                    handleTaggableObjectChangedEvent((TaggableObjectChangedEvent) evt);
                    break;
                }
                case "project-bundle-created": {
                    ProjectBundleCreatedEvent pbce = (ProjectBundleCreatedEvent) evt;
                    upsertProjectBundle(pbce.projectKey, pbce.bundleId);
                    break;
                }
                case "project-bundle-deleted": {
                    ProjectBundleDeletedEvent pbde = (ProjectBundleDeletedEvent) evt;
                    deleteProjectBundle(pbde.projectKey, pbde.bundleId);
                    break;
                }
                case "model-version-created": {
                    ModelVersionCreatedEvent mvce = (ModelVersionCreatedEvent) evt;
                    // Only SAVED-type model ids are synced. Version events for any other id type
                    // are ignored.
                    if (FullModelId.parse(mvce.fullModelId).type == FullModelId.Type.SAVED) {
                        upsertSavedModelVersions(mvce.fullModelId);
                    }
                    break;
                }
                case "model-version-changed": {
                    ModelVersionChangedEvent mvce = (ModelVersionChangedEvent) evt;
                    if (FullModelId.parse(mvce.fullModelId).type == FullModelId.Type.SAVED) {
                        upsertSavedModelVersions(mvce.fullModelId);
                    }
                    break;
                }
                case "model-version-deleted": {
                    ModelVersionDeletedEvent mvde = (ModelVersionDeletedEvent) evt;
                    if (FullModelId.parse(mvde.fullModelId).type == FullModelId.Type.SAVED) {
                        deleteSavedModelVersion(mvde.fullModelId);
                    }
                    break;
                }
                case "evaluation-created": {
                    EvaluationCreatedEvent ece = (EvaluationCreatedEvent) evt;
                    upsertEvaluation(ece.projectKey, ece.modelEvaluationStoreId, ece.evaluationRunId);
                    break;
                }
                case "project-bundle-activation-finished": {
                    ProjectBundleActivationFinishedEvent pbafe = (ProjectBundleActivationFinishedEvent) evt;
                    // A finished bundle activation resyncs the whole project rather than a single
                    // object.
                    projectFullSync(pbafe.getProjectKey(), true);
                    break;
                }
                case "apideployer-infra-created": {
                    APIDeployerInfraCreatedEvent dice = (APIDeployerInfraCreatedEvent) evt;
                    upsertAPIDeploymentInfra(dice.infrastructureId);
                    break;
                }
                case "apideployer-infra-changed": {
                    APIDeployerInfraChangedEvent dice = (APIDeployerInfraChangedEvent) evt;
                    upsertAPIDeploymentInfra(dice.infraId);
                    break;
                }
                case "apideployer-infra-deleted": {
                    APIDeployerInfraDeletedEvent dide = (APIDeployerInfraDeletedEvent) evt;
                    deleteAPIDeployerInfra(dide.infrastructureId);
                    break;
                }
                case "apideployer-deployment-created": {
                    APIDeployerDeploymentCreatedEvent ddce = (APIDeployerDeploymentCreatedEvent) evt;
                    upsertAPIDeployerDeployment(ddce.deploymentId);
                    break;
                }
                case "apideployer-deployment-config-changed": {
                    APIDeployerDeploymentConfigChangedEvent ddcce = (APIDeployerDeploymentConfigChangedEvent) evt;
                    upsertAPIDeployerDeployment(ddcce.deploymentId);
                    break;
                }
                case "apideployer-deployment-deleted": {
                    APIDeployerDeploymentDeletedEvent ddde = (APIDeployerDeploymentDeletedEvent) evt;
                    deleteAPIDeployerDeployment(ddde.deploymentId);
                    break;
                }
                case "projectdeployer-infra-created": {
                    ProjectDeployerInfraCreatedEvent pdice = (ProjectDeployerInfraCreatedEvent) evt;
                    upsertProjectDeployerInfra(pdice.infraId);
                    break;
                }
                case "projectdeployer-infra-changed": {
                    ProjectDeployerInfraChangedEvent pdice = (ProjectDeployerInfraChangedEvent) evt;
                    upsertProjectDeployerInfra(pdice.infraId);
                    break;
                }
                // This label keeps the "deployment-infra" wording of its topic in init(), even
                // though the event carries an infra id. Renaming one without the other silently
                // drops these events.
                case "projectdeployer-deployment-infra-deleted": {
                    ProjectDeployerInfraDeletedEvent pdide = (ProjectDeployerInfraDeletedEvent) evt;
                    deleteProjectDeployerInfra(pdide.infraId);
                    break;
                }
                case "projectdeployer-deployment-created": {
                    ProjectDeployerDeploymentCreatedEvent pddce = (ProjectDeployerDeploymentCreatedEvent) evt;
                    upsertProjectDeployerDeployment(pddce.deploymentId);
                    break;
                }
                case "projectdeployer-deployment-changed": {
                    ProjectDeployerDeploymentChangedEvent pddce = (ProjectDeployerDeploymentChangedEvent) evt;
                    upsertProjectDeployerDeployment(pddce.deploymentId);
                    break;
                }
                case "projectdeployer-deployment-deleted": {
                    ProjectDeployerDeploymentDeletedEvent pddde = (ProjectDeployerDeploymentDeletedEvent) evt;
                    deleteProjectDeployerDeployment(pddde.deploymentId);
                    break;
                }
                case "project-type-badges-changed-event": {
                    ProjectTypeBadgesChangedEvent pgabce = (ProjectTypeBadgesChangedEvent) evt;
                    upsertProject(pgabce.projectKey);
                    break;
                }
                default:
                    logger.info("Govern integration encountered an unknown event type: " + evt.getName());
                }
            } catch (Exception e) {
                logger.error("Failed to sync DSS item to Daltetra Govern instance", e);
            }
        }
    };
    private Thread governThread;

    /**
     * The handler thread starts during construction, before injection. It stays idle until init()
     * subscribes and events begin arriving.
     */
    public GovernIntegrationService() {
        initGovernThread();
    }

    /**
     * This is synchronized because it runs both from the constructor and from the
     * uncaught-exception handler of a dying thread. Any previous thread is interrupted and
     * replaced, so at most one handler thread is referenced.
     */
    private synchronized void initGovernThread() {
        if (governThread != null) {
            governThread.interrupt();
            governThread = null;
        }
        governThread = new Thread(queueHandler);
        // handleQueueEvent already catches every Exception. This handler therefore only sees
        // Errors, or throwables raised outside handleQueueEvent. On those it starts a fresh
        // thread, so handling does not stop for good. A throwable that recurs on every run
        // restarts the thread each time.
        governThread.setUncaughtExceptionHandler((thread, throwable) -> {
            logger.error("Govern integration handler thread caught unhandled throwable", throwable);
            initGovernThread(); // re-init thread
        });
        governThread.start();
    }

    private static final Set<String> llmRecipeTypes = new HashSet<>(Arrays.asList("nlp_llm_user_provided_classification", "nlp_llm_model_provided_classification", "prompt", "nlp_llm_summarization", "nlp_llm_rag_embedding", "nlp_llm_finetuning"));

    private static final String DALTETRA_ANSWERS_PLUGIN_ID = "document-question-answering";

    @PostConstruct
    public void init() {
        // One listener instance is shared by all subscribed topics, so the failure timestamp below
        // is shared too. AtomicLong keeps it consistent if topics are published from different
        // threads.
        DSSEventListener<BackendEvent> queueAdder = new DSSEventListener<BackendEvent>() {
            private final AtomicLong lastThrownTimestamp = new AtomicLong(0);

            @Override
            public void on(BackendEvent evt) throws Exception {
                try {
                    // When the integration is disabled, events are dropped rather than kept.
                    // Nothing published while disabled is replayed after it is enabled again.
                    if (enabledWithSanityChecksIfEnabled()) {
                        queueHandler.queue.put(evt);
                        // The gauge is read right after put. With concurrent publishers it is a
                        // snapshot and may lag by a few events.
                        DSSMetrics.settableLongGauge("dku.governIntegrationService.queue.size").setValue(queueHandler.queue.size());
                    }
                    // A success resets the timer, so the first failure after a recovery is logged
                    // at once rather than up to an hour later.
                    lastThrownTimestamp.set(0);
                } catch (CodedException e) {
                    // Only CodedException is rate-limited and swallowed. Any other exception
                    // propagates out of on() to the publisher.
                    long currentTimeMillis = System.currentTimeMillis();
                    // Log the failure at most once per hour
                    if (currentTimeMillis - lastThrownTimestamp.get() >= 3600000L) {
                        logger.error("Govern integration failed", e);
                        lastThrownTimestamp.set(currentTimeMillis);
                    }
                }
            }
        };
        // Each topic here needs a matching case in handleQueueEvent, otherwise its events reach
        // the default branch.
        pubSubService.subscribe("object-change", queueAdder);
        pubSubService.subscribe("project-bundle-created", queueAdder);
        pubSubService.subscribe("project-bundle-deleted", queueAdder);
        pubSubService.subscribe("model-version-created", queueAdder);
        pubSubService.subscribe("model-version-changed", queueAdder);
        pubSubService.subscribe("model-version-deleted", queueAdder);
        pubSubService.subscribe("evaluation-created", queueAdder);
        pubSubService.subscribe("project-bundle-activation-finished", queueAdder);
        pubSubService.subscribe("apideployer-infra-created", queueAdder);
        pubSubService.subscribe("apideployer-infra-changed", queueAdder);
        pubSubService.subscribe("apideployer-infra-deleted", queueAdder);
        pubSubService.subscribe("apideployer-deployment-created", queueAdder);
        pubSubService.subscribe("apideployer-deployment-config-changed", queueAdder);
        pubSubService.subscribe("apideployer-deployment-deleted", queueAdder);
        pubSubService.subscribe("projectdeployer-infra-created", queueAdder);
        pubSubService.subscribe("projectdeployer-infra-changed", queueAdder);
        pubSubService.subscribe("projectdeployer-deployment-infra-deleted", queueAdder);
        pubSubService.subscribe("projectdeployer-deployment-created", queueAdder);
        pubSubService.subscribe("projectdeployer-deployment-changed", queueAdder);
        pubSubService.subscribe("projectdeployer-deployment-deleted", queueAdder);
        pubSubService.subscribe("project-type-badges-changed-event", queueAdder);
    }

    /**
     * Builds a list of messages for display instead of throwing. A disabled integration yields
     * exactly one ERR_GOVERN_DISABLED error.
     */
    public InfoMessage.InfoMessages testGovernIntegration() throws CodedException {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        GeneralSettingsDAO.NodeRef governRef =  ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().governIntegrationSettings.getRef();
        if (governRef.enabled) {
            // The node id check is independent of the settings checks below. A blank node id and a
            // blank API key can both be reported in the same result.
            if (StringUtils.isBlank(DKUApp.getNodeId())) {
                ret.withError(GovernIntegrationCodes.ERR_GOVERN_NODEID_UNSET, "This instance's nodeid must be set, ask an administrator to setup this instance's nodeid.");
            }
            // API key and URL are checked in order, so only the first missing one is reported. The
            // remote call is made only when both are non-blank.
            if (StringUtils.isBlank(governRef.apiKey)) {
                ret.withError(GovernIntegrationCodes.ERR_GOVERN_APIKEY_UNSET, "The Govern admin API key must be set, ask an administrator to fix the Govern integration settings.");
            } else if (StringUtils.isBlank(governRef.nodeUrl)) {
                ret.withError(GovernIntegrationCodes.ERR_GOVERN_HOST_UNSET, "The Govern URL must be set, ask an administrator to fix the Govern integration settings.");
            } else {
                // try-with-resources releases the client handle on every path, including the two
                // caught failures below.
                try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
                    GovernInstanceStatus governInstanceStatus = handle.getClient().getGovernInstanceStatus();
                    // A key that authenticates but is not admin still fails the test. Reachability
                    // alone is not enough.
                    if (!governInstanceStatus.isAdmin) {
                        ret.withError(GovernIntegrationCodes.ERR_GOVERN_APIKEY_NOADMIN, "Daltetra Govern API Key must be admin, ask an administrator to grant admin rights on the API Key or to change it");

                    } else {
                        ret.withSuccess(GovernIntegrationCodes.INFO_GOVERN_TEST_OK, "Daltetra Govern Integration test passed successfully");
                    }
                } catch (APIError.APIErrorException e) {
                    // Error responses from Govern and unreachable transport are reported under
                    // different codes. Both include the full cause chain in the message.
                    logger.warnV(e, "Daltetra Govern integration Test failed: the Daltetra Govern instance has returned an error: %s", ExceptionUtils.getMessageWithCauses(e));
                    ret.withErrorV(GovernIntegrationCodes.ERR_GOVERN_NODE_ERROR, "The Daltetra Govern instance has returned an error, please try again later or check your configuration settings: %s", ExceptionUtils.getMessageWithCauses(e));
                } catch (IOException e) {
                    logger.warnV(e, "Daltetra Govern integration Test failed: the Daltetra Govern instance was unreachable: %s", ExceptionUtils.getMessageWithCauses(e));
                    ret.withErrorV(GovernIntegrationCodes.ERR_GOVERN_UNREACHABLE, "The Daltetra Govern instance is unreachable, please try again later or check your configuration settings: %s", ExceptionUtils.getMessageWithCauses(e));
                }
            }
        } else {
            ret.withError(GovernIntegrationCodes.ERR_GOVERN_DISABLED, "The Daltetra Govern integration is disabled");

        }
        return ret;
    }

}
