/*
 * Mirrors local projects, datasets, built bundles, non-partitioned prediction saved models with
 * their versions and evaluation metrics, and deployer infrastructures and deployments to a remote
 * governance instance through GovernIntegrationClient. Two paths feed it: explicit full syncs (all
 * projects, one project, or all deployer items) and backend events. init subscribes to those
 * events and queues them while the integration is enabled, and a thread started by the constructor
 * dispatches each one by topic name to an upsert or delete method. Each path reads local state
 * inside a read transaction, closes it, builds transfer objects with the buildDSS methods, then
 * opens a client from freshly read settings and sends them. Identifiers for local objects carry
 * this node's mandatory node id.
 */
package com.daltetra.dip.gh;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AutomationNodeInfra;
import com.daltetra.dip.apideployer.datamodel.config.K8SDeployment;
import com.daltetra.dip.apideployer.datamodel.config.K8SDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.ProjectDeployment;
import com.daltetra.dip.apideployer.datamodel.config.StaticDeployment;
import com.daltetra.dip.apideployer.datamodel.config.StaticDeploymentInfra;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsDAO;
import com.daltetra.dip.apideployer.deployments.EmbeddedModelVersionIdentifier;
import com.daltetra.dip.apideployer.deployments.ProjectDeploymentsDAO;
import com.daltetra.dip.apideployer.deployments.PublishedApiServicePackageInfoForGovernIdentification;
import com.daltetra.dip.apideployer.deployments.PublishedProjectBundleInfoForGovernIdentification;
import com.daltetra.dip.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.apideployer.infra.AutomationNodeInfrasDAO;
import com.daltetra.dip.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.apideployer.published.PublishedProjectsService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.gh.client.GovernIntegrationClient;
import com.daltetra.dip.mec.ModelEvaluation;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.projects.importexport.DesignBundlesService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentChangedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentCreatedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentDeletedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraChangedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraCreatedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraDeletedEvent;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.EvaluationCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ModelVersionChangedEvent;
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
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.GovernInstanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.metrics.DSSMetricDatapoint;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetricDatapoints;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetrics;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerInfra;
import com.daltetra.dss_gh.api.models.sync.DSSBundle;
import com.daltetra.dss_gh.api.models.sync.DSSDataset;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerInfra;
import com.daltetra.dss_gh.api.models.sync.DSSProjectList;
import com.daltetra.dss_gh.api.models.sync.DSSSavedModel;
import com.daltetra.dss_gh.api.models.sync.DSSSavedModelVersion;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.directory.api.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton. Constructing it starts the event thread, and init adds the topic subscriptions
 * once injection is done, so nothing reaches the queue before init has run.
 */
@Service
public class GovernIntegrationService {

    /**
     * Source of the integration settings. getGovernRefAutoTXN reads them on every call, so a
     * change to enabled, API key or URL takes effect on the next operation without restarting.
     */
    @Autowired
    private GeneralSettingsService generalSettingsService;

    /**
     * Local reads in this class run inside a read transaction from this service, and the remote
     * calls come after that transaction is closed, so no transaction stays open during a network
     * request.
     */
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

    /**
     * Computes the version status of prediction saved models. Its result is stored on
     * SavedModelFullInfo.status and later cast to PredictionSMStatus when the versions are built.
     */
    @Autowired
    private PredictionSMMgmtService predictionSMMgmtService;

    @Autowired
    private ClusteringSMMgmtService clusteringSMMgmtService;

    /**
     * Gives access to model evaluation stores and their evaluation headers. projectFullSync uses
     * it for every store of a project, and upsertEvaluation uses it for one run.
     */
    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;

    /**
     * Supplies the first timeline entry of an object, which getCreationDateOrBlank prefers over
     * the creation tag.
     */
    @Autowired
    private TimelinesService timelinesService;

    /**
     * Entries read from this DAO are cast to AbstractAPIDeploymentInfra wherever they are used.
     */
    @Autowired
    private ApiNodeInfrasDAO apiNodeInfrasDAO;

    /**
     * Entries read from this DAO are cast to AutomationNodeInfra wherever they are used.
     */
    @Autowired
    private AutomationNodeInfrasDAO automationNodeInfrasDAO;

    @Autowired
    private APIServiceDeploymentsDAO apiServiceDeploymentsDAO;

    @Autowired
    private ProjectDeploymentsDAO projectDeploymentsDAO;

    /**
     * Resolves a project deployment's published item and bundle id to the original node, project
     * and bundle ids used in its bundle identifier.
     */
    @Autowired
    private PublishedProjectsService publishedProjectsService;

    /**
     * Resolves a published API service and package id to the model versions embedded in that
     * package, for the API deployment identifiers.
     */
    @Autowired
    private PublishedAPIServicesService publishedAPIServicesService;

    /**
     * The handler thread starts at construction time, before init subscribes. Until then nothing
     * is put on its queue.
     */
    public GovernIntegrationService() {
        // queueHandler is set by a field initializer, and Java runs field initializers before the
        // constructor body, so the thread gets the initialized handler and not null.
        new Thread(queueHandler).start();
    }

    /**
     * Runs after injection, once pubSubService is available. One listener is registered on every
     * topic below, so all events share a single queue and the single handler thread.
     */
    @PostConstruct
    public void init() {

        // queue backend events for the handler thread while the integration is enabled
        DSSEventListener<BackendEvent> queueAdder = evt -> {
            // Settings are checked when the event is published, so nothing accumulates while the
            // integration is off. The handlers check again when they process the event.
            GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }
            // Handing the event to the queue moves the remote call to the handler thread instead
            // of the publisher's thread.
            queueHandler.queue.put(evt);
        };
        // Topic names are matched literally against the case labels in handleQueueEvent. Adding a
        // topic takes both a subscription here and a case there, otherwise the event only reaches
        // the default log line.
        pubSubService.subscribe("object-change", queueAdder);
        pubSubService.subscribe("project-bundle-created", queueAdder);
        pubSubService.subscribe("project-bundle-deleted", queueAdder);
        pubSubService.subscribe("model-version-changed", queueAdder);
        pubSubService.subscribe("model-version-deleted", queueAdder);
        pubSubService.subscribe("evaluation-created", queueAdder);
        pubSubService.subscribe("project-bundle-activation-finished", queueAdder);
        pubSubService.subscribe("apideployer-infra-created", queueAdder);
        pubSubService.subscribe("apideployer-infra-changed", queueAdder);
        pubSubService.subscribe("apideployer-infra-deleted", queueAdder);
        pubSubService.subscribe("apideployer-deployment-created", queueAdder);
        pubSubService.subscribe("apideployer-deployment-changed", queueAdder);
        pubSubService.subscribe("apideployer-deployment-deleted", queueAdder);
        pubSubService.subscribe("projectdeployer-infra-created", queueAdder);
        pubSubService.subscribe("projectdeployer-infra-changed", queueAdder);
        pubSubService.subscribe("projectdeployer-deployment-infra-deleted", queueAdder);
        pubSubService.subscribe("projectdeployer-deployment-created", queueAdder);
        pubSubService.subscribe("projectdeployer-deployment-changed", queueAdder);
        pubSubService.subscribe("projectdeployer-deployment-deleted", queueAdder);
    }

    /**
     * Uses retrieveOrBeginRead, unlike the beginRead calls elsewhere in this class. The settings
     * object is used after the transaction has closed, and its NodeRef holds the enabled flag, API
     * key and node URL from which every client here is built.
     */
    public GeneralSettingsDAO.NodeRef getGovernRefAutoTXN() throws IOException {
        GeneralSettingsDAO.GeneralSettings gs;
        try (Transaction transaction = transactionService.retrieveOrBeginRead()) {
            gs = generalSettingsService.read();
        }
        return gs.governIntegrationSettings.getRef();
    }

    /**
     * Identifiers for local objects carry this value. A blank node id stops a sync or delete with
     * a RuntimeException before its request is sent. In the event handlers that exception is
     * caught and logged like any other failure.
     */
    public String getNodeIdMandatory() {
        String nodeId = DKUApp.getNodeId();
        if (StringUtils.isBlank(nodeId)) {
            throw new RuntimeException("Govern integration needs the nodeid property to be set");
        }
        return nodeId;
    }

    /**
     * Reports problems as messages instead of throwing. Only the first failing check is reported,
     * in this order: API key, node URL, then a live status call whose key must be admin. When the
     * integration is disabled, a blank node id is reported instead of the plain disabled error.
     */
    public InfoMessage.InfoMessages testGovernIntegration() throws IOException {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

        GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        if (governRef.enabled) {
            if (StringUtils.isBlank(governRef.apiKey)) {
                ret.withError(GovernIntegrationCodes.ERR_GOVERN_APIKEY_UNSET,
                        "The API key must be set to enable Govern integration");
            } else if (StringUtils.isBlank(governRef.nodeUrl)) {
                ret.withError(GovernIntegrationCodes.ERR_GOVERN_NODEURL_UNSET,
                        "The node url must be set to enable Govern integration");
            } else {
                // try-with-resources closes the client. An IOException from the status call or
                // from closing the client becomes the unreachable error instead of leaving the
                // method.
                try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
                    GovernInstanceStatus governInstanceStatus = governIntegrationClient.getGovernInstanceStatus();
                    // A reachable instance with a non-admin key counts as a failed test, not a
                    // success.
                    if (!governInstanceStatus.isAdmin) {
                        ret.withError(GovernIntegrationCodes.ERR_GOVERN_APIKEY_NOADMIN, "Daltetra Govern API Key must be admin, change the API key or give admin rights on this one");
                    } else {
                        ret.withSuccess(GovernIntegrationCodes.INFO_GOVERN_TEST_OK, "Daltetra Govern Integration test passed successfully");
                    }
                } catch (IOException e) {
                    ret.withErrorV(GovernIntegrationCodes.ERR_GOVERN_UNREACHABLE, "The Daltetra Govern instance is unreachable, please try again later or check your configuration settings", e);
                }
            }
        } else if (StringUtils.isBlank(DKUApp.getNodeId())) {
            // Checked only on the disabled branch. When enabled, a blank node id is not reported
            // by this test, and the later syncs fail in getNodeIdMandatory instead.
            ret.withError(GovernIntegrationCodes.ERR_GOVERN_NODEID_UNSET,
                    "The nodeid property must be set to enable Govern integration");
        } else {
            ret.withError(GovernIntegrationCodes.ERR_GOVERN_DISABLED, "The Daltetra Govern integration is disabled");
        }

        return ret;
    }

    /**
     * Runs projectFullSync for each project key and adds up their reports, then sends the
     * identifiers of all those projects through projectListDeleteDiff. If one project sync throws,
     * the exception leaves this method, later projects are not synced and the project list is not
     * sent. The keys are read once, so a project created during the loop is neither synced nor
     * listed.
     */
    public GovernSyncReport fullSync() throws IOException, CodedException {
        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        if (!governRef.enabled) {
            throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_DISABLED, "The Daltetra Govern integration is disabled");
        }

        logger.info("Initiating instance full sync");

        List<String> projectKeyList;
        // beginRead here, while the settings read above used retrieveOrBeginRead. The key list is
        // kept and used after the transaction closes.
        try (Transaction transaction = transactionService.beginRead()) {
            projectKeyList = projectsService.listProjectKeys();
        }

        // Example: reports of 1 project with 3 datasets and 1 project with 2 datasets merge into 2
        // projects and 5 datasets.
        GovernSyncReport report = GovernSyncReport.buildEmpty();
        for (String projectKey : projectKeyList) {
            GovernSyncReport partialReport = projectFullSync(projectKey);
            report.mergeWith(partialReport);
        }

        // Built from the same key list as the loop, so the list names exactly the projects that
        // were just synced, each with this node id.
        DSSProjectList dssProjectList = new DSSProjectList();
        dssProjectList.nodeId = getNodeIdMandatory();
        for (String projectKey : projectKeyList) {
            dssProjectList.projects.add(buildDSSProjectIdentifier(projectKey));
        }

        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing project list delete diff");
            governIntegrationClient.projectListDeleteDiff(dssProjectList);
        }

        return report;
    }

    /**
     * Sends one project in a single projectFullSync request, with its datasets, built bundles
     * (design nodes only), non-partitioned prediction saved models and their versions, and each
     * version's evaluation metric series. The project, datasets, saved models and evaluation
     * stores are all read in one read transaction. Model status, bundle listing and evaluation
     * listing run after it closes. The report counts what was put into the request, and is taken
     * before the request is sent.
     */
    public GovernSyncReport projectFullSync(String projectKey) throws IOException, CodedException {
        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        if (!governRef.enabled) {
            throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_DISABLED, "The Daltetra Govern integration is disabled");
        }

        logger.info("Initiating project full sync: " + projectKey);

        SerializedProject serializedProject;
        List<SerializedDataset> serializedDatasetList;
        List<SavedModel> savedModelList;
        List<ModelEvaluationStore> modelEvaluationStoreList;
        try (Transaction transaction = transactionService.beginRead()) {
            serializedProject = projectsService.getMandatoryUnsafe(projectKey);
            // Each dataset is mapped to its serialized model while the transaction is still open,
            // and only these models are used after it closes.
            serializedDatasetList = datasetAccessService.listUnsafe(projectKey)
                    .stream()
                    .map(Dataset::getModel)
                    .collect(Collectors.toList());
            savedModelList = savedModelsCRUDService.listUnsafe(projectKey);
            modelEvaluationStoreList = modelEvaluationStoresCRUDService.listUnsafe(projectKey);
        }

        // saved models
        List<NavigatorService.SavedModelFullInfo> savedModelFullInfoList = new ArrayList<>();
        // Filters the saved models. Partitioned and clustering models are dropped, and prediction
        // models get their version status computed. The kept models become the project's
        // savedModels below.
        for (SavedModel savedModel : savedModelList) {
            NavigatorService.SavedModelFullInfo savedModelFullInfo = new NavigatorService.SavedModelFullInfo();
            savedModelFullInfo.model = savedModel;

            // status computation outside transaction
            if (savedModelFullInfo.model.isPartitioned()) {
                // we don't support partitioned models
                continue;
            }
            // Only the PREDICTION case sets a status. That status is the one later cast to
            // PredictionSMStatus to list the versions.
            switch (savedModelFullInfo.model.getType()) {
                case PREDICTION: {
                    savedModelFullInfo.status = predictionSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                    break;
                }
                // continue inside a switch applies to the enclosing for loop, so a clustering
                // model is skipped before it is added to the list.
                case CLUSTERING: {
                    // clustering models are not synced
                    continue;
                }
            }

            savedModelFullInfoList.add(savedModelFullInfo);
        }

        // bundles
        List<CommonBundleUtils.BundleInfoBase> bundleInfoBaseList = Collections.emptyList();
        // On any node type other than design the list stays empty, so a full project sync sends no
        // bundles. Only ExportedBundleSummary entries in state BUILT pass the filter.
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.DESIGN) {
            // built bundles are only listed on design nodes
            bundleInfoBaseList = designBundlesService.listAvailable(projectKey).bundles.stream()
                    .filter(b -> b instanceof CommonBundleUtils.ExportedBundleSummary
                            && ((CommonBundleUtils.ExportedBundleSummary) b).state == CommonBundleUtils.BundleState.BUILT)
                    .collect(Collectors.toList());
        }

        // evaluation metrics
        Map<String,
                Map<String,
                        Map<String,
                                Pair<ModelEvaluationStore,
                                        List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>>>>> modelEvaluationMap = new HashMap<>();
        // Builds a three-level index for version metrics: saved model id, then full model version
        // id string, then evaluation store id, mapping to the store and that version's evaluations
        // in it. Example: evaluations e1 and e2 of version V of model M in store S1, and e3 in
        // store S2, give M -> V -> {S1: (S1, [e1, e2]), S2: (S2, [e3])}.
        for (ModelEvaluationStore modelEvaluationStore : modelEvaluationStoreList) {
            if (modelEvaluationStore.governSyncOptOut) {
                // Model evaluation store opted out from Govern sync
                continue;
            }

            // Evaluations are listed per store after the read transaction above has closed.
            List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader> modelEvaluationHeaderList = modelEvaluationStoresCRUDService.listEvaluations(modelEvaluationStore);

            for (ModelEvaluationStoresCRUDService.ModelEvaluationHeader modelEvaluationHeader : modelEvaluationHeaderList) {
                // Only evaluations of a saved model that have a model reference are kept.
                // Evaluations of other model types, or with no reference, add nothing.
                if (modelEvaluationHeader.evaluation.modelType != ModelEvaluation.ModelType.SAVED_MODEL ||
                        modelEvaluationHeader.evaluation.modelRef == null) {
                    continue;
                }
                FullModelId fullModelId = modelEvaluationHeader.evaluation.modelRef;
                // Evaluations whose model reference has a different project key are dropped, so
                // only versions of this project receive metrics from its stores.
                if (!Strings.equals(projectKey, fullModelId.getProjectKey())) {
                    continue;
                }

                String savedModelId = fullModelId.getSavedModelID();
                // The string form of the full model id is the middle key. It has to equal the
                // snippet.fullModelId that buildDSSSavedModelWithVersions looks up for each
                // version, or that version gets no metrics.
                String fullModelIdStr = fullModelId.toString();
                // computeIfAbsent creates each missing level. The pair for a store is created once
                // with an empty mutable list, and later evaluations of the same version in the
                // same store are appended to that list.
                modelEvaluationMap
                        .computeIfAbsent(savedModelId, k -> Maps.newHashMap())
                        .computeIfAbsent(fullModelIdStr, k -> Maps.newHashMap())
                        .computeIfAbsent(modelEvaluationStore.getId(), k -> ImmutablePair.of(modelEvaluationStore, Lists.newArrayList()))
                        .getRight()
                        .add(modelEvaluationHeader);
            }
        }

        // Child lists are appended to the project object from buildDSSProject, which on automation
        // nodes already holds the active bundle details.
        DSSProject dssProject = buildDSSProject(serializedProject);
        for (CommonBundleUtils.BundleInfoBase bundleInfoBase : bundleInfoBaseList) {
            dssProject.bundles.add(buildDSSBundle(projectKey, bundleInfoBase));
        }
        for (SerializedDataset serializedDataset : serializedDatasetList) {
            dssProject.datasets.add(buildDSSDataset(serializedDataset));
        }
        for (NavigatorService.SavedModelFullInfo savedModelFullInfo : savedModelFullInfoList) {
            // get returns null for a saved model with no kept evaluations.
            // buildDSSSavedModelWithVersions accepts null and builds that model's versions without
            // evaluation metrics.
            dssProject.savedModels.add(
                    buildDSSSavedModelWithVersions(savedModelFullInfo, modelEvaluationMap.get(savedModelFullInfo.model.id)));
        }

        // Counts come from the request object before it is sent. If the call then throws, the
        // exception propagates and the report is not returned.
        GovernSyncReport report = GovernSyncReport.build(dssProject);

        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing project full sync: " + projectKey);
            governIntegrationClient.projectFullSync(dssProject);
        }

        return report;
    }

    /**
     * Sends all four deployer lists in one deployerSync request tagged with this node id: project
     * infrastructures, API infrastructures, project deployments and API deployments. Unlike the
     * per-item upserts, a deployment is not sent with a separately read infrastructure, because
     * every infrastructure is already in the same request.
     */
    public GovernDeployerSyncReport deployerFullSync() throws Exception {
        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        if (!governRef.enabled) {
            throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_DISABLED, "The Daltetra Govern integration is disabled");
        }

        logger.info("Initiating deployer sync with node ID: " + getNodeIdMandatory());

        List<AbstractDeploymentInfra> projectDeployerInfras;
        List<AbstractDeploymentInfra> apiDeployerInfras;
        List<ProjectDeployment> projectDeployerDeployments;
        List<AbstractAPIServiceDeployment> apiDeployerDeployments;
        // All four lists are read in one read transaction and used after it closes.
        try (Transaction transaction = transactionService.beginRead()) {
            projectDeployerInfras = automationNodeInfrasDAO.listUnsafe();
            apiDeployerInfras = apiNodeInfrasDAO.listUnsafe();
            projectDeployerDeployments = projectDeploymentsDAO.listUnsafe();
            apiDeployerDeployments = apiServiceDeploymentsDAO.listUnsafe();
        }

        DSSDeployerItems deployerItems = new DSSDeployerItems();
        deployerItems.nodeId = getNodeIdMandatory();
        for (AbstractDeploymentInfra projectDeployerInfra : projectDeployerInfras) {
            // Each entry is cast to the concrete type its builder takes. An entry of any other
            // subtype throws ClassCastException, which aborts the whole sync before anything is
            // sent.
            deployerItems.projectInfras.add(buildDSSProjectDeployerInfra((AutomationNodeInfra) projectDeployerInfra));
        }
        for (AbstractDeploymentInfra apiDeployerInfra : apiDeployerInfras) {
            deployerItems.apiInfras.add(buildDSSAPIDeployerInfra((AbstractAPIDeploymentInfra) apiDeployerInfra));
        }
        for (ProjectDeployment projectDeployment : projectDeployerDeployments) {
            // A deployment whose bundle cannot be resolved is still sent, only without a bundle
            // identifier; see buildDSSProjectDeployerDeployment.
            deployerItems.projectDeployments.add(buildDSSProjectDeployerDeployment(projectDeployment));
        }
        for (AbstractAPIServiceDeployment apiDeployerDeployment : apiDeployerDeployments) {
            deployerItems.apiDeployments.add(buildDSSAPIDeployerDeployment(apiDeployerDeployment));
        }

        // Example: 2 project infrastructures, 1 API infrastructure, 3 project deployments and no
        // API deployments give syncedAPIDeployerInfra 1, syncedProjectDeployerInfra 2,
        // syncedAPIDeployerDeployment 0 and syncedProjectDeployerDeployment 3.
        GovernDeployerSyncReport report = GovernDeployerSyncReport.build(deployerItems);

        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            governIntegrationClient.deployerSync(deployerItems);
        }

        return report;
    }

    /**
     * Passes the caller's identifier list to the client unchanged and returns the remote answer.
     * Unlike the sync methods, it turns any IOException into a CodedException with the unreachable
     * code, including one thrown while the client is closed.
     */
    public DSSItemGovernanceStatusList getDSSItemsGovernanceStatus(DSSItemIdentifierList dssItemIdentifierList) throws CodedException, IOException {
        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        if (!governRef.enabled) {
            throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_DISABLED, "The Daltetra Govern integration is disabled");
        }

        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            return governIntegrationClient.getDSSItemsGovernanceStatus(dssItemIdentifierList);
        } catch (IOException e) {
            throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_UNREACHABLE, "The Daltetra Govern instance is unreachable, try again later or change the settings", e);
        }
    }

    // ----------------- identifier builders -----------------

    public DSSSavedModelVersionIdentifier buildDSSSavedModelVersionIdentifier(FullModelId fmi) {
        // Identifies a model version on this node. fullModelVersionId is the string form of the
        // full model id, the same form projectFullSync uses as the middle key of its evaluation
        // index.
        DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier = new DSSSavedModelVersionIdentifier();
        dssSavedModelVersionIdentifier.nodeId = getNodeIdMandatory();
        dssSavedModelVersionIdentifier.projectKey = fmi.getProjectKey();
        dssSavedModelVersionIdentifier.savedModelId = fmi.getSavedModelID();
        dssSavedModelVersionIdentifier.fullModelVersionId = fmi.toString();
        return dssSavedModelVersionIdentifier;
    }

    /**
     * Uses this node's id, for bundles listed on this node. The three-argument overload below
     * takes the node id from its caller.
     */
    public DSSBundleIdentifier buildDSSDesignBundleIdentifier(String bundleId, String projectKey) {
        DSSBundleIdentifier dssBundleIdentifier = new DSSBundleIdentifier();
        dssBundleIdentifier.nodeId = getNodeIdMandatory();
        dssBundleIdentifier.projectKey = projectKey;
        dssBundleIdentifier.bundleId = bundleId;
        return dssBundleIdentifier;
    }

    public DSSBundleIdentifier buildDSSBundleIdentifier(String bundleId, String projectKey, String nodeId) {
        DSSBundleIdentifier dssBundleIdentifier = new DSSBundleIdentifier();
        dssBundleIdentifier.nodeId = nodeId;
        dssBundleIdentifier.projectKey = projectKey;
        dssBundleIdentifier.bundleId = bundleId;
        return dssBundleIdentifier;
    }

    // ----------------- event handling -----------------

    private static DKULogger logger = DKULogger.getLogger("dku.services.govern-integration");
    /**
     * Dispatches each queued event by topic name to one handler and casts it to that topic's event
     * class. The cast happens here, outside the handlers' try blocks, so an event whose name and
     * class do not match throws ClassCastException from this method.
     */
    private final GovernIntegrationQueueHandler queueHandler = new GovernIntegrationQueueHandler() {
        @Override
        public void handleQueueEvent(BackendEvent evt) {
            // Logs the event's class name, while the switch below routes on the topic name from
            // getName.
            logger.info("Handling event: " + evt.getClass().getSimpleName());
            switch (evt.getName()) {

                // The action inside this event decides between a full project sync, an upsert and
                // a delete.
                case "object-change":
                    handleTaggableObjectChangedEvent((TaggableObjectChangedEvent) evt);
                    break;

                case "project-bundle-created":
                    handleProjectBundleCreatedEvent((ProjectBundleCreatedEvent) evt);
                    break;

                case "project-bundle-deleted":
                    handleProjectBundleDeletedEvent((ProjectBundleDeletedEvent) evt);
                    break;

                case "model-version-changed":
                    handleModelVersionChangedEvent((ModelVersionChangedEvent) evt);
                    break;

                case "model-version-deleted":
                    handleModelVersionDeletedEvent((ModelVersionDeletedEvent) evt);
                    break;

                case "evaluation-created":
                    handleEvaluationCreatedEvent((EvaluationCreatedEvent) evt);
                    break;

                case "project-bundle-activation-finished":
                    handleProjectBundleActivationFinishedEvent((ProjectBundleActivationFinishedEvent) evt);
                    break;

                case "apideployer-infra-created":
                    handleAPIDeployerInfraCreatedEvent((APIDeployerInfraCreatedEvent) evt);
                    break;

                case "apideployer-infra-changed":
                    handleAPIDeployerInfraChangedEvent((APIDeployerInfraChangedEvent) evt);
                    break;

                case "apideployer-infra-deleted":
                    handleAPIDeployerInfraDeletedEvent((APIDeployerInfraDeletedEvent) evt);
                    break;

                case "apideployer-deployment-created":
                    handleAPIDeployerDeploymentCreatedEvent((APIDeployerDeploymentCreatedEvent) evt);
                    break;

                case "apideployer-deployment-changed":
                    handleAPIDeployerDeploymentChangedEvent((APIDeployerDeploymentChangedEvent) evt);
                    break;

                case "apideployer-deployment-deleted":
                    handleAPIDeployerDeploymentDeletedEvent((APIDeployerDeploymentDeletedEvent) evt);
                    break;

                case "projectdeployer-infra-created":
                    handleProjectDeployerInfraCreatedEvent((ProjectDeployerInfraCreatedEvent) evt);
                    break;

                case "projectdeployer-infra-changed":
                    handleProjectDeployerInfraChangedEvent((ProjectDeployerInfraChangedEvent) evt);
                    break;

                // This label matches the topic subscribed in init for project deployer
                // infrastructure deletion, so the two strings have to change together.
                case "projectdeployer-deployment-infra-deleted":
                    handleProjectDeployerInfraDeletedEvent((ProjectDeployerInfraDeletedEvent) evt);
                    break;

                case "projectdeployer-deployment-created":
                    handleProjectDeployerDeploymentCreatedEvent((ProjectDeployerDeploymentCreatedEvent) evt);
                    break;

                case "projectdeployer-deployment-changed":
                    handleProjectDeployerDeploymentChangedEvent((ProjectDeployerDeploymentChangedEvent) evt);
                    break;

                case "projectdeployer-deployment-deleted":
                    handleProjectDeployerDeploymentDeletedEvent((ProjectDeployerDeploymentDeletedEvent) evt);
                    break;

                // Reached only by a name that init subscribes to but this switch does not list.
                // Such an event is logged and nothing is sent.
                default:
                    logger.info("Govern integration encountered an unknown event type: " + evt.getName());
            }
        }
    };

    /**
     * Maps object-change actions to remote operations. Project creation, duplication and git
     * checkout or pull trigger a full project sync, edits and creations upsert, deletions delete,
     * and a dataset rename deletes the old name and then upserts the new one. Actions not listed
     * match no case and do nothing. Any exception is logged and dropped, so a failed sync is not
     * retried here.
     */
    private void handleTaggableObjectChangedEvent(TaggableObjectChangedEvent evt) {
        try {
            // Read again at handling time, since the integration may have been switched off after
            // the event was queued. Every handler below starts with the same check.
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            switch (evt.action) {
                case PROJECT_CREATE:
                case PROJECT_DUPLICATE:
                case PROJECT_GIT_CHECKOUT:
                case PROJECT_GIT_PULL:
                    // These actions can add or replace many objects at once, so the whole project
                    // is resent instead of a single item.
                    projectFullSync(evt.projectKey);
                    break;

                case PROJECT_EDIT:
                    // Sent as a partial sync carrying only project-level fields, with empty
                    // dataset, bundle and saved model lists.
                    upsertProject(evt.getTaggableObjectRef());
                    break;

                case PROJECT_DELETE:
                    deleteProject(evt.getTaggableObjectRef());
                    break;

                case DATASET_CREATE:
                case DATASET_EDIT:
                    upsertDataset(evt.getTaggableObjectRef());
                    break;

                case DATASET_RENAME:
                    // The event carries the old and new names only in its details, so both
                    // references are rebuilt from them. A missing name makes get return null, and
                    // the resulting exception lands in the catch below.
                    TaggableObjectsService.TaggableObjectRef oldDataset = new TaggableObjectsService.TaggableObjectRef(
                            evt.projectKey,
                            ITaggingService.TaggableType.DATASET,
                            evt.details.get("oldName").getAsString()
                    );

                    TaggableObjectsService.TaggableObjectRef newDataset = new TaggableObjectsService.TaggableObjectRef(
                            evt.projectKey,
                            ITaggingService.TaggableType.DATASET,
                            evt.details.get("newName").getAsString()
                    );

                    // Delete runs before upsert. If the delete throws, the upsert is skipped and
                    // the new name is not sent until a later event or full sync.
                    deleteDataset(oldDataset);
                    upsertDataset(newDataset);
                    break;

                case DATASET_DELETE:
                    deleteDataset(evt.getTaggableObjectRef());
                    break;

                case SAVED_MODEL_CREATE:
                case SAVED_MODEL_EDIT:
                case SAVED_MODEL_RENAME:
                    // A rename is handled as a plain upsert with no delete, unlike a dataset,
                    // because the saved model is addressed by its id and not by its name.
                    upsertSavedModel(evt.getTaggableObjectRef());
                    break;

                case SAVED_MODEL_DELETE:
                    deleteSavedModel(evt.getTaggableObjectRef());
                    break;

                case EDIT_COLLABORATIVE_METADATA:
                    // Collaborative metadata changes are resent with the upsert for their object
                    // type. Other object types match no case and are ignored.
                    switch (evt.objectType) {
                        case PROJECT:
                            upsertProject(evt.getTaggableObjectRef());
                            break;

                        case DATASET:
                            upsertDataset(evt.getTaggableObjectRef());
                            break;

                        case SAVED_MODEL:
                            upsertSavedModel(evt.getTaggableObjectRef());
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            // Logged and swallowed so the failure does not leave handleQueueEvent.
            logger.error("Failed to sync DSS item to Daltetra Govern instance", e);
        }
    }

    /**
     * Bundle creation sends the project together with that one bundle.
     */
    private void handleProjectBundleCreatedEvent(ProjectBundleCreatedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            upsertProjectBundle(evt.projectKey, evt.bundleId);
        } catch (Exception e) {
            logger.error("Failed to sync DSS item to Daltetra Govern instance", e);
        }
    }

    private void handleProjectBundleDeletedEvent(ProjectBundleDeletedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            deleteProjectBundle(evt.projectKey, evt.bundleId);
        } catch (Exception e) {
            logger.error("Failed to sync DSS item to Daltetra Govern instance", e);
        }
    }

    /**
     * Only ids that parse to FullModelId.Type.SAVED are synced, and other model ids are ignored.
     * If parsing throws, the catch logs the failure.
     */
    private void handleModelVersionChangedEvent(ModelVersionChangedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            if (FullModelId.parse(evt.fullModelId).type == FullModelId.Type.SAVED) {
                upsertSavedModelVersions(evt.fullModelId);
            }
        } catch (Exception e) {
            logger.error("Failed to sync DSS item to Daltetra Govern instance", e);
        }
    }

    /**
     * Same type filter as for version changes. The delete itself needs no local read.
     */
    private void handleModelVersionDeletedEvent(ModelVersionDeletedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            if (FullModelId.parse(evt.fullModelId).type == FullModelId.Type.SAVED) {
                deleteSavedModelVersion(evt.fullModelId);
            }
        } catch (Exception e) {
            logger.error("Failed to sync DSS item to Daltetra Govern instance", e);
        }
    }

    /**
     * Forwards the three keys as they are. Store opt-out, a missing run and the model filters are
     * all checked in upsertEvaluation.
     */
    private void handleEvaluationCreatedEvent(EvaluationCreatedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            upsertEvaluation(evt.projectKey, evt.modelEvaluationStoreId, evt.evaluationRunId);
        } catch (Exception e) {
            logger.error("Failed to sync DSS item to Daltetra Govern instance", e);
        }
    }

    /**
     * After activation the project is resent in full. On automation nodes this also refreshes the
     * active bundle details added by buildDSSProject.
     */
    private void handleProjectBundleActivationFinishedEvent(ProjectBundleActivationFinishedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            projectFullSync(evt.getProjectKey());
        } catch (Exception e) {
            logger.error("Failed to sync DSS item to Daltetra Govern instance", e);
        }
    }

    /**
     * Creating and changing an API infrastructure are handled the same way, by resending it.
     */
    private void handleAPIDeployerInfraCreatedEvent(APIDeployerInfraCreatedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            upsertAPIDeploymentInfra(evt.infraId);
        } catch (Exception e) {
            logger.error("Failed to sync Deployer item to Daltetra Govern instance", e);
        }
    }

    private void handleAPIDeployerInfraChangedEvent(APIDeployerInfraChangedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            upsertAPIDeploymentInfra(evt.infraId);
        } catch (Exception e) {
            logger.error("Failed to sync Deployer item to Daltetra Govern instance", e);
        }
    }

    private void handleAPIDeployerInfraDeletedEvent(APIDeployerInfraDeletedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            deleteAPIDeployerInfra(evt.infraId);
        } catch (Exception e) {
            logger.error("Failed to sync Deployer item to Daltetra Govern instance", e);
        }
    }

    /**
     * Creating and changing an API deployment both resend the deployment together with its
     * infrastructure.
     */
    private void handleAPIDeployerDeploymentCreatedEvent(APIDeployerDeploymentCreatedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            upsertAPIDeployerDeployment(evt.deploymentId);
        } catch (Exception e) {
            logger.error("Failed to sync Deployer item to Daltetra Govern instance", e);
        }
    }

    private void handleAPIDeployerDeploymentChangedEvent(APIDeployerDeploymentChangedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            upsertAPIDeployerDeployment(evt.deploymentId);
        } catch (Exception e) {
            logger.error("Failed to sync Deployer item to Daltetra Govern instance", e);
        }
    }

    private void handleAPIDeployerDeploymentDeletedEvent(APIDeployerDeploymentDeletedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            deleteAPIDeployerDeployment(evt.deploymentId);
        } catch (Exception e) {
            logger.error("Failed to sync Deployer item to Daltetra Govern instance", e);
        }
    }

    /**
     * Mirrors the API deployer handlers, but reads from the automation node infrastructure DAO.
     */
    private void handleProjectDeployerInfraCreatedEvent(ProjectDeployerInfraCreatedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            upsertProjectDeployerInfra(evt.infraId);
        } catch (Exception e) {
            logger.error("Failed to sync Deployer item to Daltetra Govern instance", e);
        }
    }

    private void handleProjectDeployerInfraChangedEvent(ProjectDeployerInfraChangedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            upsertProjectDeployerInfra(evt.infraId);
        } catch (Exception e) {
            logger.error("Failed to sync Deployer item to Daltetra Govern instance", e);
        }
    }

    /**
     * Runs for the projectdeployer-deployment-infra-deleted topic.
     */
    private void handleProjectDeployerInfraDeletedEvent(ProjectDeployerInfraDeletedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            deleteProjectDeployerInfra(evt.infraId);
        } catch (Exception e) {
            logger.error("Failed to sync Deployer item to Daltetra Govern instance", e);
        }
    }

    /**
     * Creating and changing a project deployment both resend the deployment together with its
     * automation node infrastructure.
     */
    private void handleProjectDeployerDeploymentCreatedEvent(ProjectDeployerDeploymentCreatedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            upsertProjectDeployerDeployment(evt.deploymentId);
        } catch (Exception e) {
            logger.error("Failed to sync Deployer item to Daltetra Govern instance", e);
        }
    }

    private void handleProjectDeployerDeploymentChangedEvent(ProjectDeployerDeploymentChangedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            upsertProjectDeployerDeployment(evt.deploymentId);
        } catch (Exception e) {
            logger.error("Failed to sync Deployer item to Daltetra Govern instance", e);
        }
    }

    private void handleProjectDeployerDeploymentDeletedEvent(ProjectDeployerDeploymentDeletedEvent evt) {
        try {
            final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
            if (!governRef.enabled) {
                return;
            }

            deleteProjectDeployerDeployment(evt.deploymentId);
        } catch (Exception e) {
            logger.error("Failed to sync Deployer item to Daltetra Govern instance", e);
        }
    }

    // ----------------- upsert -----------------

    private void upsertProject(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException {
        // Reads only the project, so the partial sync request holds the project fields and no
        // datasets, bundles or models.
        logger.info("Initiating project upsert: " + taggableObjectRef.projectKey);

        SerializedProject serializedProject;
        try (Transaction transaction = transactionService.beginRead()) {
            serializedProject = projectsService.getMandatoryUnsafe(taggableObjectRef.projectKey);
        }

        DSSProject dssProject = buildDSSProject(serializedProject);

        // Settings are read again after the local read, and the client is built from them just
        // before sending.
        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing project upsert: " + taggableObjectRef.projectKey);
            governIntegrationClient.projectPartialSync(dssProject);
        }
    }

    private void upsertDataset(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException {
        logger.info("Initiating dataset upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);

        SerializedProject serializedProject;
        SerializedDataset serializedDataset;
        try (Transaction transaction = transactionService.beginRead()) {
            // The dataset goes inside its project object, because partial sync requests are
            // project objects. Within that project the dataset is identified by its name.
            serializedProject = projectsService.getMandatoryUnsafe(taggableObjectRef.projectKey);
            serializedDataset = datasetAccessService.getMandatoryUnsafe(taggableObjectRef.projectKey, taggableObjectRef.id).getModel();
        }

        DSSProject dssProject = buildDSSProject(serializedProject);
        dssProject.datasets.add(buildDSSDataset(serializedDataset));

        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing dataset upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            governIntegrationClient.projectPartialSync(dssProject);
        }
    }

    private void upsertProjectBundle(String projectKey, String bundleId) throws Exception {
        logger.info("Initiating bundle upsert: " + projectKey + "." + bundleId);

        SerializedProject serializedProject;
        try (Transaction transaction = transactionService.beginRead()) {
            serializedProject = projectsService.getMandatoryUnsafe(projectKey);
        }

        // Read after the transaction has closed. This path makes no node type or bundle state
        // check, so the bundle named by the event is sent as returned.
        CommonBundleUtils.BundleDetails bundleDetails = designBundlesService.getBundleDetails(projectKey, bundleId);

        DSSProject dssProject = buildDSSProject(serializedProject);
        dssProject.bundles.add(buildDSSBundle(projectKey, bundleDetails));

        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing bundle upsert: " + projectKey + "." + bundleId);
            governIntegrationClient.projectPartialSync(dssProject);
        }
    }

    /**
     * Uses the same filters as projectFullSync, logging and skipping partitioned and clustering
     * models. The evaluation index is passed as null, so the versions are sent with their initial
     * metrics only.
     */
    private void upsertSavedModel(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException {
        logger.info("Initiating saved model upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);

        NavigatorService.SavedModelFullInfo savedModelFullInfo = new NavigatorService.SavedModelFullInfo();
        SerializedProject serializedProject;
        try (Transaction transaction = transactionService.beginRead()) {
            serializedProject = projectsService.getMandatoryUnsafe(taggableObjectRef.projectKey);
            savedModelFullInfo.model = savedModelsCRUDService.getMandatoryUnsafe(taggableObjectRef.projectKey, taggableObjectRef.id);
        }

        // status computation outside transaction
        if (savedModelFullInfo.model.isPartitioned()) {
            // we don't support partitioned models
            logger.info("Saved model is partitioned, ignoring it: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            return;
        }
        switch (savedModelFullInfo.model.getType()) {
            case PREDICTION: {
                savedModelFullInfo.status = predictionSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                break;
            }
            case CLUSTERING: {
                // clustering models are not synced
                logger.info("Saved model is a clustering, ignoring it: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
                return;
            }
        }

        DSSProject dssProject = buildDSSProject(serializedProject);
        dssProject.savedModels.add(buildDSSSavedModelWithVersions(savedModelFullInfo, null));

        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing saved model upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            governIntegrationClient.projectPartialSync(dssProject);
        }
    }

    /**
     * A change to one version resends the whole saved model with every version listed in its
     * status. The model is found through the project key and saved model id parsed from the full
     * model id.
     */
    private void upsertSavedModelVersions(String fullModelId) throws IOException {
        logger.info("Initiating saved model version upsert: " + fullModelId);

        FullModelId fmi = FullModelId.parse(fullModelId);
        NavigatorService.SavedModelFullInfo savedModelFullInfo = new NavigatorService.SavedModelFullInfo();
        SerializedProject serializedProject;
        try (Transaction transaction = transactionService.beginRead()) {
            serializedProject = projectsService.getMandatoryUnsafe(fmi.getProjectKey());
            savedModelFullInfo.model = savedModelsCRUDService.getMandatoryUnsafe(fmi.getProjectKey(), fmi.getSavedModelID());
        }

        // status computation outside transaction
        if (savedModelFullInfo.model.isPartitioned()) {
            // we don't support partitioned models
            logger.info("Saved model version is partitioned, ignoring it: " + fullModelId);
            return;
        }
        switch (savedModelFullInfo.model.getType()) {
            case PREDICTION: {
                savedModelFullInfo.status = predictionSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                break;
            }
            case CLUSTERING: {
                // clustering models are not synced
                logger.info("Saved model version is a clustering, ignoring it: " + fullModelId);
                return;
            }
        }

        DSSProject dssProject = buildDSSProject(serializedProject);
        dssProject.savedModels.add(buildDSSSavedModelWithVersions(savedModelFullInfo, null));

        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing saved model version upsert: " + fullModelId);
            governIntegrationClient.projectPartialSync(dssProject);
        }
    }

    /**
     * Sends the metrics of one evaluation run for its model version in a metrics-only request, not
     * a project object. It returns early, with a log line, when the store has opted out, the run
     * is not in the store, the run has no model reference, or the referenced model is partitioned
     * or clustering.
     */
    private void upsertEvaluation(String projectKey, String modelEvaluationStoreId, String evaluationRunId) throws IOException {
        logger.info("Initiating evaluation metrics upsert: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId);

        NavigatorService.SavedModelFullInfo savedModelFullInfo = new NavigatorService.SavedModelFullInfo();
        ModelEvaluationStore modelEvaluationStore;
        ModelEvaluationStoresCRUDService.ModelEvaluationHeader modelEvaluationHeader;
        FullModelId fmi;
        try (Transaction transaction = transactionService.beginRead()) {
            modelEvaluationStore = modelEvaluationStoresCRUDService.getMandatoryUnsafe(projectKey, modelEvaluationStoreId);
            if (modelEvaluationStore.governSyncOptOut) {
                // Model evaluation store opted out from Govern sync
                logger.info("Model evaluation store opts out from govern sync, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId);
                // Returning inside the try-with-resources still closes the transaction. The same
                // holds for the two returns below.
                return;
            }

            Optional<ModelEvaluationStoresCRUDService.ModelEvaluationHeader> modelEvaluationHeaderOptional =
                    modelEvaluationStoresCRUDService.listEvaluations(modelEvaluationStore)
                            .stream()
                            .filter(meh -> Strings.equals(meh.evaluation.ref.evaluationId, evaluationRunId))
                            .findAny();

            if (!modelEvaluationHeaderOptional.isPresent()) {
                // Evaluation missing
                logger.info("Evaluation run is missing from the Model evaluation store, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId);
                return;
            }

            modelEvaluationHeader = modelEvaluationHeaderOptional.get();
            if (modelEvaluationHeader.evaluation.modelRef == null) {
                // FullModelId missing
                logger.info("FullModelId is missing rom the evaluation run, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId);
                return;
            }

            fmi = modelEvaluationHeader.evaluation.modelRef;
            // The saved model is looked up with the project key of the model reference, not with
            // the projectKey passed in.
            savedModelFullInfo.model = savedModelsCRUDService.getMandatoryUnsafe(fmi.getProjectKey(), fmi.getSavedModelID());
        }

        // status computation outside transaction
        if (savedModelFullInfo.model.isPartitioned()) {
            // we don't support partitioned models
            logger.info("Associated saved model version is partitioned, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId + " " + fmi.toString());
            return;
        }
        switch (savedModelFullInfo.model.getType()) {
            case PREDICTION: {
                savedModelFullInfo.status = predictionSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                break;
            }
            case CLUSTERING: {
                // clustering models are not synced
                logger.info("Associated saved model version is a clustering, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId + " " + fmi.toString());
                return;
            }
        }

        // The target version is the one named by the evaluation's model reference, identified with
        // this node's id.
        DSSSavedModelVersionEvaluationMetrics dssSavedModelVersionEvaluationMetrics = new DSSSavedModelVersionEvaluationMetrics();
        dssSavedModelVersionEvaluationMetrics.dssSavedModelVersionIdentifier = buildDSSSavedModelVersionIdentifier(fmi);
        // The single run is wrapped in the store-id to (store, headers) shape that buildDataPoints
        // takes, so the store's timestamp label is handled as in a full sync.
        dssSavedModelVersionEvaluationMetrics.evaluationMetrics.addAll(buildDataPoints(
                Collections.singletonMap(modelEvaluationStore.getId(), ImmutablePair.of(
                        modelEvaluationStore,
                        Lists.newArrayList(modelEvaluationHeader)
                ))
        ));

        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing evaluation metrics upsert: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId);
            governIntegrationClient.modelVersionEvaluationMetricsPartialSync(dssSavedModelVersionEvaluationMetrics);
        }
    }

    /**
     * Sends one API infrastructure in an otherwise empty deployer item set through
     * deployerPartialSync.
     */
    private void upsertAPIDeploymentInfra(String infraId) throws IOException {
        logger.info("Initiating API Deployer infrastructure upsert: " + infraId);

        AbstractAPIDeploymentInfra infra;
        // read deployer infra
        try (Transaction transaction = transactionService.beginRead()) {
            // The cast expects an API deployment infrastructure subtype. Any other type throws
            // ClassCastException, which the event handler logs.
            infra = (AbstractAPIDeploymentInfra) apiNodeInfrasDAO.getMandatoryUnsafe(infraId);
        }

        // build Deployer items based on what changed
        DSSDeployerItems deployerItems = new DSSDeployerItems();
        deployerItems.nodeId = getNodeIdMandatory();
        deployerItems.apiInfras.add(buildDSSAPIDeployerInfra(infra));

        // send Deployer items
        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing API Deployer infrastructure upsert: " + infraId);
            governIntegrationClient.deployerPartialSync(deployerItems);
        }
    }

    private void upsertProjectDeployerInfra(String infraId) throws IOException {
        logger.info("Initiating project deployer infrastructure upsert: " + infraId);

        AutomationNodeInfra infra;
        // read deployer infra
        try (Transaction transaction = transactionService.beginRead()) {
            infra = (AutomationNodeInfra) automationNodeInfrasDAO.getMandatoryUnsafe(infraId);
        }

        // build Deployer items based on what changed
        DSSDeployerItems deployerItems = new DSSDeployerItems();
        deployerItems.nodeId = getNodeIdMandatory();
        deployerItems.projectInfras.add(buildDSSProjectDeployerInfra(infra));

        // send Deployer items
        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing project deployer infrastructure upsert: " + infraId);
            governIntegrationClient.deployerPartialSync(deployerItems);
        }
    }

    /**
     * Reads the deployment and the infrastructure named by its infraId in one transaction, and
     * sends both in the same request.
     */
    private void upsertAPIDeployerDeployment(String deploymentId) throws Exception {
        logger.info("Initiating API Deployer deployment upsert: " + deploymentId);

        AbstractAPIServiceDeployment deployment;
        AbstractAPIDeploymentInfra infra;
        // read deployer deployment
        try (Transaction transaction = transactionService.beginRead()) {
            deployment = (AbstractAPIServiceDeployment) apiServiceDeploymentsDAO.getMandatoryUnsafe(deploymentId);
            infra = (AbstractAPIDeploymentInfra) apiNodeInfrasDAO.getMandatoryUnsafe(deployment.infraId);
        }

        // build Deployer items based on what changed
        DSSDeployerItems deployerItems = new DSSDeployerItems();
        deployerItems.nodeId = getNodeIdMandatory();
        deployerItems.apiInfras.add(buildDSSAPIDeployerInfra(infra));
        deployerItems.apiDeployments.add(buildDSSAPIDeployerDeployment(deployment));

        // send Deployer items
        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing API Deployer deployment upsert: " + deploymentId);
            governIntegrationClient.deployerPartialSync(deployerItems);
        }
    }

    /**
     * Same shape as the API deployment upsert, using the project deployment and automation node
     * infrastructure DAOs.
     */
    private void upsertProjectDeployerDeployment(String deploymentId) throws Exception {
        logger.info("Initiating project deployer deployment upsert: " + deploymentId);

        ProjectDeployment deployment;
        AutomationNodeInfra infra;
        // read deployer deployment
        try (Transaction transaction = transactionService.beginRead()) {
            deployment = (ProjectDeployment) projectDeploymentsDAO.getMandatoryUnsafe(deploymentId);
            infra = (AutomationNodeInfra) automationNodeInfrasDAO.getMandatoryUnsafe(deployment.infraId);
        }

        // build Deployer items based on what changed
        DSSDeployerItems deployerItems = new DSSDeployerItems();
        deployerItems.nodeId = getNodeIdMandatory();
        deployerItems.projectInfras.add(buildDSSProjectDeployerInfra(infra));
        deployerItems.projectDeployments.add(buildDSSProjectDeployerDeployment(deployment));

        // send Deployer items
        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing project deployer deployment upsert: " + deploymentId);
            governIntegrationClient.deployerPartialSync(deployerItems);
        }
    }

    // ----------------- delete -----------------

    private void deleteProject(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException {
        // Builds the identifier from the event's key and this node id alone, with no local read,
        // so it still works once the project no longer exists.
        logger.info("Initiating project delete: " + taggableObjectRef.projectKey);

        DSSProjectIdentifier dssProjectIdentifier = new DSSProjectIdentifier();
        dssProjectIdentifier.nodeId = getNodeIdMandatory();
        dssProjectIdentifier.projectKey = taggableObjectRef.projectKey;

        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing project delete: " + taggableObjectRef.projectKey);
            governIntegrationClient.deleteDSSItem(dssProjectIdentifier);
        }
    }

    /**
     * The dataset is addressed by name. For a rename this is called with the old name.
     */
    private void deleteDataset(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException {
        logger.info("Initiating dataset delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);

        DSSDatasetIdentifier dssDatasetIdentifier = new DSSDatasetIdentifier();
        dssDatasetIdentifier.nodeId = getNodeIdMandatory();
        dssDatasetIdentifier.projectKey = taggableObjectRef.projectKey;
        dssDatasetIdentifier.datasetName = taggableObjectRef.id;

        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing dataset delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            governIntegrationClient.deleteDSSItem(dssDatasetIdentifier);
        }
    }

    private void deleteProjectBundle(String projectKey, String bundleId) throws IOException {
        logger.info("Initiating bundle delete: " + projectKey + "." + bundleId);

        DSSBundleIdentifier dssBundleIdentifier = new DSSBundleIdentifier();
        // Uses this node id, as buildDSSDesignBundleIdentifier does.
        dssBundleIdentifier.nodeId = getNodeIdMandatory();
        dssBundleIdentifier.projectKey = projectKey;
        dssBundleIdentifier.bundleId = bundleId;

        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing bundle delete: " + projectKey + "." + bundleId);
            governIntegrationClient.deleteDSSItem(dssBundleIdentifier);
        }
    }

    private void deleteSavedModel(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException {
        logger.info("Initiating saved model delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);

        // Only the saved model is identified. Its versions are not listed in the request.
        DSSSavedModelIdentifier dssSavedModelIdentifier = new DSSSavedModelIdentifier();
        dssSavedModelIdentifier.nodeId = getNodeIdMandatory();
        dssSavedModelIdentifier.projectKey = taggableObjectRef.projectKey;
        dssSavedModelIdentifier.savedModelId = taggableObjectRef.id;

        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing saved model delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            governIntegrationClient.deleteDSSItem(dssSavedModelIdentifier);
        }
    }

    private void deleteSavedModelVersion(String fullModelId) throws IOException {
        logger.info("Initiating saved model version delete: " + fullModelId);

        // The full model version id is the event's string as given, while the project key and
        // saved model id come from parsing it.
        DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier = new DSSSavedModelVersionIdentifier();
        dssSavedModelVersionIdentifier.nodeId = getNodeIdMandatory();
        FullModelId fmi = FullModelId.parse(fullModelId);
        dssSavedModelVersionIdentifier.projectKey = fmi.getProjectKey();
        dssSavedModelVersionIdentifier.savedModelId = fmi.getSavedModelID();
        dssSavedModelVersionIdentifier.fullModelVersionId = fullModelId;

        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing saved model version delete: " + fullModelId);
            governIntegrationClient.deleteDSSItem(dssSavedModelVersionIdentifier);
        }
    }

    private void deleteAPIDeployerInfra(String infraId) throws IOException {
        logger.info("Initiating API Deployer infrastructure delete: " + infraId);

        // Deployer items are removed through deleteDeployerItem, while project-side items above go
        // through deleteDSSItem.
        DSSAPIDeployerInfraIdentifier dssAPIInfraIdentifier = new DSSAPIDeployerInfraIdentifier();
        dssAPIInfraIdentifier.nodeId = getNodeIdMandatory();
        dssAPIInfraIdentifier.infraId = infraId;

        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing API Deployer infrastructure delete: " + infraId);
            governIntegrationClient.deleteDeployerItem(dssAPIInfraIdentifier);
        }
    }

    private void deleteProjectDeployerInfra(String infraId) throws IOException {
        logger.info("Initiating project deployer infrastructure delete: " + infraId);

        // Identifies the project deployer infrastructure by its id plus this node id.
        DSSProjectDeployerInfraIdentifier dssProjectInfraIdentifier = new DSSProjectDeployerInfraIdentifier();
        dssProjectInfraIdentifier.nodeId = getNodeIdMandatory();
        dssProjectInfraIdentifier.infraId = infraId;

        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing project deployer infrastructure delete: " + infraId);
            governIntegrationClient.deleteDeployerItem(dssProjectInfraIdentifier);
        }
    }

    private void deleteAPIDeployerDeployment(String deploymentId) throws IOException {
        logger.info("Initiating API Deployer deployment delete: " + deploymentId);

        // Identifies the API deployment by its id plus this node id.
        DSSAPIDeployerDeploymentIdentifier dssAPIDeployment = new DSSAPIDeployerDeploymentIdentifier();
        dssAPIDeployment.nodeId = getNodeIdMandatory();
        dssAPIDeployment.deploymentId = deploymentId;

        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing API Deployer deployment delete: " + deploymentId);
            governIntegrationClient.deleteDeployerItem(dssAPIDeployment);
        }
    }

    private void deleteProjectDeployerDeployment(String deploymentId) throws IOException {
        logger.info("Initiating project deployer deployment delete: " + deploymentId);

        // Identifies the project deployment by its id plus this node id.
        DSSProjectDeployerDeploymentIdentifier dssProjectDeploymentIdentifier = new DSSProjectDeployerDeploymentIdentifier();
        dssProjectDeploymentIdentifier.nodeId = getNodeIdMandatory();
        dssProjectDeploymentIdentifier.deploymentId = deploymentId;

        final GeneralSettingsDAO.NodeRef governRef = getGovernRefAutoTXN();
        try (GovernIntegrationClient governIntegrationClient = new GovernIntegrationClient(governRef)) {
            logger.info("Syncing project deployer deployment delete: " + deploymentId);
            governIntegrationClient.deleteDeployerItem(dssProjectDeploymentIdentifier);
        }
    }

    // ----------------- getDSSXXX and buildDSSXXX -----------------

    private DSSProjectIdentifier buildDSSProjectIdentifier(String projectKey) {
        // Shared by every project-shaped request and by fullSync's project list, so all of them
        // identify a project by this node id plus project key.
        DSSProjectIdentifier dssProjectIdentifier = new DSSProjectIdentifier();
        dssProjectIdentifier.nodeId = getNodeIdMandatory();
        dssProjectIdentifier.projectKey = projectKey;
        return dssProjectIdentifier;
    }

    /**
     * Builds the project part of each request: name, creation date, description, tags, and the
     * creation and last-change time and author. On automation nodes it also sets automation_node,
     * and when the project has an active bundle it copies the design node id and original project
     * key from that bundle's export manifest.
     */
    private DSSProject buildDSSProject(SerializedProject serializedProject) throws IOException {
        DSSProject dssProject = new DSSProject();
        dssProject.dssProjectIdentifier = buildDSSProjectIdentifier(serializedProject.projectKey);

        // get active bundle information for automation node synced items
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            dssProject.details.put("automation_node", true);

            String activeBundleId = null;
            // Only the active bundle lookup runs inside this transaction. The bundle details are
            // read after it closes.
            try (Transaction transaction = transactionService.beginRead()) {
                if (CommonBundleUtils.hasActiveBundle(serializedProject.projectKey)) {
                    activeBundleId = CommonBundleUtils.getActiveBundleId(serializedProject.projectKey);
                }
            }

            // Without an active bundle, or with a blank id, the original_node_id and
            // original_project_key details are left out.
            if (StringUtils.isNotBlank(activeBundleId)) {
                final CommonBundleUtils.BundleInfoBase activeBundle =
                        automationBundlesService.getBundleDetails(serializedProject.projectKey, activeBundleId);

                // Each of the two keys is added only when the manifest holds a non-blank value for
                // it.
                if (activeBundle != null && activeBundle.exportManifest != null) {
                    if (StringUtils.isNotBlank(activeBundle.exportManifest.designNodeId)) {
                        dssProject.details.put("original_node_id", activeBundle.exportManifest.designNodeId);
                    }

                    if (StringUtils.isNotBlank(activeBundle.exportManifest.originalProjectKey)) {
                        dssProject.details.put("original_project_key", activeBundle.exportManifest.originalProjectKey);
                    }
                }
            }
        }

        dssProject.name = serializedProject.name;
        // The creation date is a string: the timeline time, the creation tag time, or empty; see
        // getCreationDateOrBlank.
        dssProject.projectCreationDate = getCreationDateOrBlank(serializedProject);

        dssProject.details.put("description", serializedProject.description);
        dssProject.details.put("tags", serializedProject.tags);

        // Creation and version tags are optional. When one is null, its two detail keys are left
        // out instead of being sent empty.
        if (serializedProject.creationTag != null) {
            dssProject.details.put("createdOn", serializedProject.creationTag.getLastModifiedOn());
            dssProject.details.put("createdBy", serializedProject.creationTag.getLastAuthor());
        }

        if (serializedProject.versionTag != null) {
            dssProject.details.put("lastModifiedOn", serializedProject.versionTag.getLastModifiedOn());
            dssProject.details.put("lastModifiedBy", serializedProject.versionTag.getLastAuthor());
        }

        return dssProject;
    }

    /**
     * Takes any BundleInfoBase, so both the list summaries in projectFullSync and the
     * BundleDetails in upsertProjectBundle go through it. The creation date is exportedOn parsed
     * with parseISOUTC and written as a decimal string, or empty when the manifest, its user info
     * or the exportedOn text is missing or blank.
     */
    private DSSBundle buildDSSBundle(String projectKey, CommonBundleUtils.BundleInfoBase bundleInfoBase) throws IOException {
        DSSBundle dssBundle = new DSSBundle();
        dssBundle.bundleId = bundleInfoBase.bundleId;

        if (bundleInfoBase.exportManifest != null && bundleInfoBase.exportManifest.exportUserInfo != null && StringUtils.isNotBlank(bundleInfoBase.exportManifest.exportUserInfo.exportedOn)) {
            long exportedOn = DKUDateUtils.parseISOUTC(bundleInfoBase.exportManifest.exportUserInfo.exportedOn);
            dssBundle.bundleCreationDate = Long.toString(exportedOn);
        } else {
            dssBundle.bundleCreationDate = "";
        }

        // createdBy is added under the same null checks, and only when exportedBy is non-blank.
        if (bundleInfoBase.exportManifest != null && bundleInfoBase.exportManifest.exportUserInfo != null && StringUtils.isNotBlank(bundleInfoBase.exportManifest.exportUserInfo.exportedBy)) {
            dssBundle.details.put("createdBy", bundleInfoBase.exportManifest.exportUserInfo.exportedBy);
        }

        return dssBundle;
    }

    /**
     * Mirrors buildDSSProject for one dataset: automation flag, name, creation date, description,
     * tags and the optional tag fields. The dataset is identified by its name within the enclosing
     * project.
     */
    private DSSDataset buildDSSDataset(SerializedDataset serializedDataset) throws IOException {
        DSSDataset dssDataset = new DSSDataset();

        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            dssDataset.details.put("automation_node", true);
        }

        dssDataset.datasetName = serializedDataset.name;
        dssDataset.datasetCreationDate = getCreationDateOrBlank(serializedDataset);

        dssDataset.details.put("description", serializedDataset.description);
        dssDataset.details.put("tags", serializedDataset.tags);

        if (serializedDataset.creationTag != null) {
            dssDataset.details.put("createdOn", serializedDataset.creationTag.getLastModifiedOn());
            dssDataset.details.put("createdBy", serializedDataset.creationTag.getLastAuthor());
        }

        if (serializedDataset.versionTag != null) {
            dssDataset.details.put("lastModifiedOn", serializedDataset.versionTag.getLastModifiedOn());
            dssDataset.details.put("lastModifiedBy", serializedDataset.versionTag.getLastAuthor());
        }

        return dssDataset;
    }

    /**
     * Identifies an automation node infrastructure by its id plus this node id, and sends its
     * stage and check policy as details.
     */
    private DSSProjectDeployerInfra buildDSSProjectDeployerInfra(AutomationNodeInfra infra) {
        DSSProjectDeployerInfra dssAutomationInfra = new DSSProjectDeployerInfra();
        dssAutomationInfra.dssProjectDeployerInfraIdentifier = new DSSProjectDeployerInfraIdentifier();
        dssAutomationInfra.dssProjectDeployerInfraIdentifier.infraId = infra.id;
        dssAutomationInfra.dssProjectDeployerInfraIdentifier.nodeId = getNodeIdMandatory();
        dssAutomationInfra.details.put("stage", infra.stage);
        dssAutomationInfra.details.put("govern_check_policy", infra.governCheckPolicy);
        return dssAutomationInfra;
    }

    /**
     * The type detail is K8S or STATIC according to the subclass. Any other subclass only logs a
     * warning and is sent without a type key.
     */
    private DSSAPIDeployerInfra buildDSSAPIDeployerInfra(AbstractAPIDeploymentInfra apiDeployerInfra) {
        DSSAPIDeployerInfra dssAPIDeployerInfra = new DSSAPIDeployerInfra();
        dssAPIDeployerInfra.dssAPIDeployerInfraIdentifier = new DSSAPIDeployerInfraIdentifier();
        dssAPIDeployerInfra.dssAPIDeployerInfraIdentifier.infraId = apiDeployerInfra.id;
        dssAPIDeployerInfra.dssAPIDeployerInfraIdentifier.nodeId = getNodeIdMandatory();
        if (apiDeployerInfra instanceof K8SDeploymentInfra) {
            dssAPIDeployerInfra.details.put("type", "K8S");
        } else if (apiDeployerInfra instanceof StaticDeploymentInfra) {
            dssAPIDeployerInfra.details.put("type", "STATIC");
        } else {
            logger.warnV("API Deployer Infrastructure type invalid: %s", JSON.getType(apiDeployerInfra));
        }
        dssAPIDeployerInfra.details.put("stage", apiDeployerInfra.stage);
        dssAPIDeployerInfra.details.put("govern_check_policy", apiDeployerInfra.governCheckPolicy);
        return dssAPIDeployerInfra;
    }

    /**
     * The deployment and its infrastructure are identified with this node id. The bundle
     * identifier instead uses the original node, project and bundle ids recorded for the published
     * bundle.
     */
    private DSSProjectDeployerDeployment buildDSSProjectDeployerDeployment(ProjectDeployment projectDeployment) {
        DSSProjectDeployerDeployment dssProjectDeployerDeployment = new DSSProjectDeployerDeployment();
        dssProjectDeployerDeployment.dssProjectDeployerDeploymentIdentifier = new DSSProjectDeployerDeploymentIdentifier();
        dssProjectDeployerDeployment.dssProjectDeployerDeploymentIdentifier.nodeId = getNodeIdMandatory();
        dssProjectDeployerDeployment.dssProjectDeployerDeploymentIdentifier.deploymentId = projectDeployment.id;
        dssProjectDeployerDeployment.dssProjectDeployerInfraIdentifier = new DSSProjectDeployerInfraIdentifier();
        dssProjectDeployerDeployment.dssProjectDeployerInfraIdentifier.infraId = projectDeployment.infraId;
        dssProjectDeployerDeployment.dssProjectDeployerInfraIdentifier.nodeId = getNodeIdMandatory();
        dssProjectDeployerDeployment.details.put("published_project_key", projectDeployment.publishedProjectKey);
        dssProjectDeployerDeployment.details.put("deployed_project_key", projectDeployment.deployedProjectKey);
        dssProjectDeployerDeployment.details.put("project_folder_id", projectDeployment.projectFolderId);

        // A failed lookup leaves bundleIdentifier unset and still returns the deployment, so one
        // unresolvable bundle does not stop a deployer sync.
        try {
            PublishedProjectBundleInfoForGovernIdentification piGovern = publishedProjectsService.getPublishedPackageInfoForGovernIdentification_NT(projectDeployment.getPublishedItemId(), projectDeployment.bundleId);
            dssProjectDeployerDeployment.bundleIdentifier = buildDSSBundleIdentifier(piGovern);
        } catch (Exception e) {
            // cannot find bundle, skipping it
            logger.warn("Cannot get bundle identifiers for Project Deployer deployment sync, skipping it: " + projectDeployment.id, e);
        }
        return dssProjectDeployerDeployment;
    }

    /**
     * Identifies the deployment and its infrastructure with this node id, then resolves the model
     * versions served through the published packages. Example for deployed_service_id: with
     * publishedServiceId s1 and a blank deployedServiceId the detail is s1, and with
     * deployedServiceId s2 it is s2.
     */
    private DSSAPIDeployerDeployment buildDSSAPIDeployerDeployment(AbstractAPIServiceDeployment apiServiceDeployment) throws IOException {
        DSSAPIDeployerDeployment dssAPIDeployerDeployment = new DSSAPIDeployerDeployment();
        dssAPIDeployerDeployment.dssAPIDeployerDeploymentIdentifier = new DSSAPIDeployerDeploymentIdentifier();
        dssAPIDeployerDeployment.dssAPIDeployerInfraIdentifier = new DSSAPIDeployerInfraIdentifier();

        dssAPIDeployerDeployment.dssAPIDeployerDeploymentIdentifier.deploymentId = apiServiceDeployment.id;
        dssAPIDeployerDeployment.dssAPIDeployerDeploymentIdentifier.nodeId = getNodeIdMandatory();

        dssAPIDeployerDeployment.dssAPIDeployerInfraIdentifier.infraId = apiServiceDeployment.infraId;
        dssAPIDeployerDeployment.dssAPIDeployerInfraIdentifier.nodeId = getNodeIdMandatory();

        dssAPIDeployerDeployment.details.put("published_service_id", apiServiceDeployment.publishedServiceId);
        dssAPIDeployerDeployment.details.put("deployed_service_id", StringUtils.isNotBlank(apiServiceDeployment.deployedServiceId) ? apiServiceDeployment.deployedServiceId : apiServiceDeployment.publishedServiceId);
        if (apiServiceDeployment instanceof K8SDeployment) {
            dssAPIDeployerDeployment.details.put("type", "K8S");
        } else if (apiServiceDeployment instanceof StaticDeployment) {
            dssAPIDeployerDeployment.details.put("type", "STATIC");
        } else {
            logger.warn("API Deployer Deployment type invalid");
        }

        // resolving saved model version identifiers
        List<String> versionIds = new ArrayList<>();
        // Each generation in the deployment's mapping is used as a published package id and
        // resolved to the model versions embedded in that package. Example: with generations g1
        // and g2, where g2 cannot be resolved and g1 embeds two versions, the deployment gets two
        // version identifiers and one warning.
        for (GenerationsMapping.MappingEntry mappingEntry : apiServiceDeployment.generationsMapping.getEntries()) {
            versionIds.add(mappingEntry.generation);
        }
        List<PublishedApiServicePackageInfoForGovernIdentification> publishedPackages = new ArrayList<>();
        for (String packageId : versionIds) {
            try {
                PublishedApiServicePackageInfoForGovernIdentification piGovern = publishedAPIServicesService.getPublishedPackageInfoForGovernIdentification_NT(apiServiceDeployment.getPublishedItemId(), packageId);
                // Packages that resolve are collected first; the version identifiers are added in
                // a separate loop below.
                publishedPackages.add(piGovern);
            } catch (Exception e) {
                // cannot find package, skipping it
                logger.warnV("Cannot get a saved model version identifiers for API Deployer deployment sync, skipping it: "+  apiServiceDeployment.id, e);
            }
        }
        for (PublishedApiServicePackageInfoForGovernIdentification publishedPackage : publishedPackages) {
            // The identifiers keep the package's original node id and not this node's id.
            dssAPIDeployerDeployment.savedModelVersionIdentifiers.addAll(buildDSSSavedModelVersionIdentifierList(publishedPackage));
        }

        return dssAPIDeployerDeployment;
    }

    /**
     * Builds one saved model with its versions. The optional index maps a full model version id to
     * that version's evaluations grouped by store, and a null index gives every version no
     * evaluation metrics. The versions come from the status computed earlier, cast to the
     * prediction or clustering status type according to the model type.
     */
    private DSSSavedModel buildDSSSavedModelWithVersions(
            NavigatorService.SavedModelFullInfo savedModelFullInfo,
            @Nullable Map<String,
                    Map<String,
                            Pair<ModelEvaluationStore,
                                    List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>>>> modelEvaluationStoreMapByFullModelId) throws IOException {

        DSSSavedModel dssSavedModel = new DSSSavedModel();

        dssSavedModel.savedModelId = savedModelFullInfo.model.id;
        dssSavedModel.savedModelCreationDate = getCreationDateOrBlank(savedModelFullInfo.model);

        dssSavedModel.name = savedModelFullInfo.model.name;

        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            dssSavedModel.details.put("automation_node", true);
        }

        dssSavedModel.details.put("description", savedModelFullInfo.model.description);
        dssSavedModel.details.put("tags", savedModelFullInfo.model.tags);
        if (savedModelFullInfo.model.creationTag != null) {
            dssSavedModel.details.put("createdOn", savedModelFullInfo.model.creationTag.getLastModifiedOn());
            dssSavedModel.details.put("createdBy", savedModelFullInfo.model.creationTag.getLastAuthor());
        }
        if (savedModelFullInfo.model.versionTag != null) {
            dssSavedModel.details.put("lastModifiedOn", savedModelFullInfo.model.versionTag.getLastModifiedOn());
            dssSavedModel.details.put("lastModifiedBy", savedModelFullInfo.model.versionTag.getLastAuthor());
        }

        if (StringUtils.isNotBlank(savedModelFullInfo.model.activeVersion)) {
            // The active version is sent as the string form of a FullModelId built from the
            // model's project key, id and active version. A blank active version sends no
            // activeVersion key.
            dssSavedModel.details.put("activeVersion", new FullModelId(savedModelFullInfo.model.projectKey, savedModelFullInfo.model.id, savedModelFullInfo.model.activeVersion).toString());
        }

        switch (savedModelFullInfo.model.getType()) {
            case PREDICTION: {

                PredictionSMMgmtService.PredictionSMStatus predictionSMStatus = (PredictionSMMgmtService.PredictionSMStatus) savedModelFullInfo.status;
                for (PredictionSMMgmtService.PredictionSMVersionHeader predictionSMVersionHeader : predictionSMStatus.versions) {
                    // Looks up this version by snippet.fullModelId. A missing entry gives null and
                    // the version is built without metrics.
                    Map<String, Pair<ModelEvaluationStore, List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>>> modelEvaluationStoreMap =
                            modelEvaluationStoreMapByFullModelId != null ?
                                    modelEvaluationStoreMapByFullModelId.get(predictionSMVersionHeader.snippet.fullModelId) : null;
                    dssSavedModel.savedModelVersions.add(
                            buildDSSSavedModelVersion(predictionSMVersionHeader, modelEvaluationStoreMap)
                    );
                }
                break;
            }
            case CLUSTERING: {

                // Clustering versions take no evaluation index, so only prediction versions can
                // carry evaluation metrics.
                ClusteringSMMgmtService.ClusteringSMStatus clusteringSMStatus = (ClusteringSMMgmtService.ClusteringSMStatus) savedModelFullInfo.status;
                for (ClusteringSMMgmtService.ClusteringSMVersionHeader clusteringSMVersionHeader : clusteringSMStatus.versions) {
                    dssSavedModel.savedModelVersions.add(buildDSSSavedModelVersion(clusteringSMVersionHeader));
                }
                break;
            }
        }

        return dssSavedModel;
    }

    /**
     * Builds one prediction version: identifier, automation flag, creation date, name, active
     * flag, algorithm, the initial training metrics and, when an index entry exists, the
     * evaluation metric series.
     */
    private DSSSavedModelVersion buildDSSSavedModelVersion(
            PredictionSMMgmtService.PredictionSMVersionHeader predictionSMVersionHeader,
            @Nullable Map<String,
                    Pair<ModelEvaluationStore, List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>>> modelEvaluationStoreMap) throws IOException {
        DSSSavedModelVersion dssSavedModelVersion = new DSSSavedModelVersion();

        dssSavedModelVersion.fullModelVersionId = predictionSMVersionHeader.snippet.fullModelId;

        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            dssSavedModelVersion.details.put("automation_node", true);
        }

        ModelLikeId modelLikeId = ModelLikeId.parse(predictionSMVersionHeader.snippet.fullModelId, null);
        // The creation date is chosen in order: for versions handled as EXTERNAL_MLFLOW, the
        // import time from the underlying model's imported metadata; otherwise the training start
        // time when train info exists; otherwise an empty string.
        if (SavedModel.SavedModelHandlingType.EXTERNAL_MLFLOW.equals(predictionSMVersionHeader.snippet.savedModelType.savedModelHandlingType)) {
            dssSavedModelVersion.savedModelVersionCreationDate = Long.toString(modelLikeId.getUnderlyingModel().getMLflowImportedModelMetadata().importedOn);
        } else  if (predictionSMVersionHeader.snippet.trainInfo != null) {
            dssSavedModelVersion.savedModelVersionCreationDate = Long.toString(predictionSMVersionHeader.snippet.trainInfo.startTime);
        } else {
            dssSavedModelVersion.savedModelVersionCreationDate = "";
        }

        // The version's display name comes from its user metadata.
        dssSavedModelVersion.name = predictionSMVersionHeader.snippet.userMeta.name;

        dssSavedModelVersion.details.put("active", predictionSMVersionHeader.active);
        // The algorithm is sent as its enum constant name, and only when set.
        if (predictionSMVersionHeader.snippet.algorithm != null) {
            dssSavedModelVersion.details.put("algorithm", predictionSMVersionHeader.snippet.algorithm.name());
        }
        // Initial training metrics go under initial_metrics_ keys, each paired with a _std key for
        // its standard deviation, except averagePrecisionIOU50, which has no _std entry.
        dssSavedModelVersion.details.put("initial_metrics_accuracy", predictionSMVersionHeader.snippet.accuracy);
        dssSavedModelVersion.details.put("initial_metrics_accuracy_std", predictionSMVersionHeader.snippet.accuracystd);
        dssSavedModelVersion.details.put("initial_metrics_precision", predictionSMVersionHeader.snippet.precision);
        dssSavedModelVersion.details.put("initial_metrics_precision_std", predictionSMVersionHeader.snippet.precisionstd);
        dssSavedModelVersion.details.put("initial_metrics_recall", predictionSMVersionHeader.snippet.recall);
        dssSavedModelVersion.details.put("initial_metrics_recall_std", predictionSMVersionHeader.snippet.recallstd);
        dssSavedModelVersion.details.put("initial_metrics_f1", predictionSMVersionHeader.snippet.f1);
        dssSavedModelVersion.details.put("initial_metrics_f1_std", predictionSMVersionHeader.snippet.f1std);
        dssSavedModelVersion.details.put("initial_metrics_auc", predictionSMVersionHeader.snippet.auc);
        dssSavedModelVersion.details.put("initial_metrics_auc_std", predictionSMVersionHeader.snippet.aucstd);
        dssSavedModelVersion.details.put("initial_metrics_logLoss", predictionSMVersionHeader.snippet.logLoss);
        dssSavedModelVersion.details.put("initial_metrics_logLoss_std", predictionSMVersionHeader.snippet.logLossstd);
        dssSavedModelVersion.details.put("initial_metrics_calibrationLoss", predictionSMVersionHeader.snippet.calibrationLoss);
        dssSavedModelVersion.details.put("initial_metrics_calibrationLoss_std", predictionSMVersionHeader.snippet.calibrationLossstd);
        dssSavedModelVersion.details.put("initial_metrics_costMatrixGain", predictionSMVersionHeader.snippet.costMatrixGain);
        dssSavedModelVersion.details.put("initial_metrics_costMatrixGain_std", predictionSMVersionHeader.snippet.costMatrixGainstd);
        dssSavedModelVersion.details.put("initial_metrics_r2", predictionSMVersionHeader.snippet.r2);
        dssSavedModelVersion.details.put("initial_metrics_r2_std", predictionSMVersionHeader.snippet.r2std);
        dssSavedModelVersion.details.put("initial_metrics_evs", predictionSMVersionHeader.snippet.evs);
        dssSavedModelVersion.details.put("initial_metrics_evs_std", predictionSMVersionHeader.snippet.evsstd);
        dssSavedModelVersion.details.put("initial_metrics_mape", predictionSMVersionHeader.snippet.mape);
        dssSavedModelVersion.details.put("initial_metrics_mape_std", predictionSMVersionHeader.snippet.mapestd);
        dssSavedModelVersion.details.put("initial_metrics_mae", predictionSMVersionHeader.snippet.mae);
        dssSavedModelVersion.details.put("initial_metrics_mae_std", predictionSMVersionHeader.snippet.maestd);
        dssSavedModelVersion.details.put("initial_metrics_mse", predictionSMVersionHeader.snippet.mse);
        dssSavedModelVersion.details.put("initial_metrics_mse_std", predictionSMVersionHeader.snippet.msestd);
        dssSavedModelVersion.details.put("initial_metrics_rmse", predictionSMVersionHeader.snippet.rmse);
        dssSavedModelVersion.details.put("initial_metrics_rmse_std", predictionSMVersionHeader.snippet.rmsestd);
        dssSavedModelVersion.details.put("initial_metrics_rmsle", predictionSMVersionHeader.snippet.rmsle);
        dssSavedModelVersion.details.put("initial_metrics_rmsle_std", predictionSMVersionHeader.snippet.rmslestd);
        dssSavedModelVersion.details.put("initial_metrics_pearson", predictionSMVersionHeader.snippet.pearson);
        dssSavedModelVersion.details.put("initial_metrics_pearson_std", predictionSMVersionHeader.snippet.pearsonstd);
        dssSavedModelVersion.details.put("initial_metrics_averagePrecisionIOU50", predictionSMVersionHeader.snippet.averagePrecisionIOU50);
        dssSavedModelVersion.details.put("initial_metrics_customScore", predictionSMVersionHeader.snippet.customScore);
        dssSavedModelVersion.details.put("initial_metrics_customScore_std", predictionSMVersionHeader.snippet.customScorestd);

        // Evaluation metrics are time series, one per metric id, built by buildDataPoints, unlike
        // the single initial values above.
        if (modelEvaluationStoreMap != null) {
            dssSavedModelVersion.evaluationMetrics.addAll(buildDataPoints(modelEvaluationStoreMap));
        }

        return dssSavedModelVersion;
    }

    /**
     * Flattens every evaluation of every store into one series per metric id, where each point is
     * a timestamp and a value. The timestamp is the evaluation's created time, or, when the store
     * sets governTimestampLabel, that user label's value parsed as a long. An evaluation without
     * the label, or whose value does not parse, is logged and contributes no points at all. The
     * result comes from HashMap values, so the order of the series is not defined.
     */
    private List<DSSSavedModelVersionEvaluationMetricDatapoints> buildDataPoints(
            Map<String,
                    Pair<ModelEvaluationStore, List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>>> modelEvaluationMap) {
        Map<String, DSSSavedModelVersionEvaluationMetricDatapoints> datapointsMap = new HashMap<>();

        for (Pair<ModelEvaluationStore, List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>> entry : modelEvaluationMap.values()) {

            List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader> modelEvaluationHeaderList = entry.getRight();
            String governTimestampLabel = entry.getLeft().governTimestampLabel;

            if (CollectionUtils.isNotEmpty(modelEvaluationHeaderList)) {
                for (ModelEvaluationStoresCRUDService.ModelEvaluationHeader modelEvaluationHeader : modelEvaluationHeaderList) {
                    long evaluationTimestamp = modelEvaluationHeader.evaluation.created;
                    // Example: store label ts and run label ts=1000 give timestamp 1000; ts=abc
                    // logs a warning and skips the run; with no store label, created is used.
                    if (StringUtils.isNotBlank(governTimestampLabel)) {
                        Optional<String> labelValue = modelEvaluationHeader.evaluation.userMeta.labels
                                .stream()
                                .filter(label -> StringUtils.equals(label.key, governTimestampLabel))
                                .findFirst()
                                .map(label -> label.value);
                        if (!labelValue.isPresent()) {
                            logger.warn("Govern integration: label not found: " + governTimestampLabel + " for projectKey: " + entry.getLeft().getProjectKey() + ", modelEvaluationStoreId: " + entry.getLeft().getId() + ", and evaluationId: " + modelEvaluationHeader.evaluation.ref.evaluationId);
                            continue;
                        }
                        try {
                            evaluationTimestamp = Long.parseLong(labelValue.get());
                        } catch (NumberFormatException nfe) {
                            logger.warn("Govern integration: issue when parsing label " + governTimestampLabel + " with value " + labelValue.get() + " as a timestamp for projectKey: " + entry.getLeft().getProjectKey() + ", modelEvaluationStoreId: " + entry.getLeft().getId() + ", and evaluationId: " + modelEvaluationHeader.evaluation.ref.evaluationId, nfe);
                            continue;
                        }
                    }

                    // A copy for the lambdas below. evaluationTimestamp may be reassigned above,
                    // so it is not effectively final and Java does not let a lambda capture it.
                    long finalEvaluationTimestamp = evaluationTimestamp;

                    // drift metrics
                    fillDataPointMap(datapointsMap, "evaluation_metrics_dataDrift", evaluationTimestamp, modelEvaluationHeader.metrics.dataDrift);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_dataDriftPValue", evaluationTimestamp, modelEvaluationHeader.metrics.dataDriftPValue);
                    // Per-feature metrics get one series per column, keyed by column name. For
                    // example, PSI for column age goes to evaluation_metrics_psi_age.
                    modelEvaluationHeader.metrics.psiPerFeature.forEach((column, psi) -> {
                        fillDataPointMap(datapointsMap, "evaluation_metrics_psi_" + column, finalEvaluationTimestamp, psi);
                    });
                    modelEvaluationHeader.metrics.chiSquarePerFeature.forEach((column, chiSquare) -> {
                        fillDataPointMap(datapointsMap, "evaluation_metrics_chi_square_" + column, finalEvaluationTimestamp, chiSquare);
                    });
                    modelEvaluationHeader.metrics.ksPerFeature.forEach((column, ks) -> {
                        fillDataPointMap(datapointsMap, "evaluation_metrics_ks_" + column, finalEvaluationTimestamp, ks);
                    });
                    fillDataPointMap(datapointsMap, "evaluation_metrics_maxPsi", evaluationTimestamp, modelEvaluationHeader.metrics.maxPsi);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_minChiSquare", evaluationTimestamp, modelEvaluationHeader.metrics.minChiSquare);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_minKs", evaluationTimestamp, modelEvaluationHeader.metrics.minKs);

                    // performance metrics

                    // classification
                    fillDataPointMap(datapointsMap, "evaluation_metrics_accuracy", evaluationTimestamp, modelEvaluationHeader.metrics.accuracy);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_precision", evaluationTimestamp, modelEvaluationHeader.metrics.precision);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_recall", evaluationTimestamp, modelEvaluationHeader.metrics.recall);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_f1", evaluationTimestamp, modelEvaluationHeader.metrics.f1);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_auc", evaluationTimestamp, modelEvaluationHeader.metrics.auc);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_logLoss", evaluationTimestamp, modelEvaluationHeader.metrics.logLoss);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_calibrationLoss", evaluationTimestamp, modelEvaluationHeader.metrics.calibrationLoss);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_costMatrixGain", evaluationTimestamp, modelEvaluationHeader.metrics.costMatrixGain);

                    // regression
                    fillDataPointMap(datapointsMap, "evaluation_metrics_r2", evaluationTimestamp, modelEvaluationHeader.metrics.r2);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_evs", evaluationTimestamp, modelEvaluationHeader.metrics.evs);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_mape", evaluationTimestamp, modelEvaluationHeader.metrics.mape);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_mae", evaluationTimestamp, modelEvaluationHeader.metrics.mae);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_mse", evaluationTimestamp, modelEvaluationHeader.metrics.mse);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_rmse", evaluationTimestamp, modelEvaluationHeader.metrics.rmse);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_rmsle", evaluationTimestamp, modelEvaluationHeader.metrics.rmsle);
                    fillDataPointMap(datapointsMap, "evaluation_metrics_pearson", evaluationTimestamp, modelEvaluationHeader.metrics.pearson);

                    // computer vision
                    fillDataPointMap(datapointsMap, "evaluation_metrics_averagePrecisionIOU50", evaluationTimestamp, modelEvaluationHeader.metrics.averagePrecisionIOU50);

                    // custom
                    fillDataPointMap(datapointsMap, "evaluation_metrics_customScore", evaluationTimestamp, modelEvaluationHeader.metrics.customScore);

                }
            }
        }

        return new ArrayList<>(datapointsMap.values());
    }

    /**
     * Appends one point to the series for metricId, creating the series with that id on first use.
     * A null value adds nothing and creates no series. Example: accuracy 0.8 at time 10 and 0.9 at
     * time 20 give one series evaluation_metrics_accuracy with points (10, 0.8) and (20, 0.9), in
     * the order they were added.
     */
    private void fillDataPointMap(Map<String, DSSSavedModelVersionEvaluationMetricDatapoints> datapointsMap,
                                  String metricId,
                                  long trainEndTime,
                                  @Nullable Double value) {
        if (value != null) {
            datapointsMap
                    .computeIfAbsent(metricId, k -> {
                        DSSSavedModelVersionEvaluationMetricDatapoints ret = new DSSSavedModelVersionEvaluationMetricDatapoints();
                        ret.metricId = metricId;
                        return ret;
                    })
                    .datapoints.add(DSSMetricDatapoint.build(trainEndTime, value));
        }
    }

    /**
     * Clustering variant. The creation date is the training start or empty, the algorithm is sent
     * as stored instead of as an enum name, four clustering initial metrics are added, and no
     * evaluation metrics are attached.
     */
    private DSSSavedModelVersion buildDSSSavedModelVersion(ClusteringSMMgmtService.ClusteringSMVersionHeader clusteringSMVersionHeader) throws IOException {
        DSSSavedModelVersion dssSavedModelVersion = new DSSSavedModelVersion();

        dssSavedModelVersion.fullModelVersionId = clusteringSMVersionHeader.snippet.fullModelId;

        if (clusteringSMVersionHeader.snippet.trainInfo != null) {
            dssSavedModelVersion.savedModelVersionCreationDate = Long.toString(clusteringSMVersionHeader.snippet.trainInfo.startTime);
        } else {
            dssSavedModelVersion.savedModelVersionCreationDate = "";
        }

        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            dssSavedModelVersion.details.put("automation_node", true);
        }

        dssSavedModelVersion.name = clusteringSMVersionHeader.snippet.userMeta.name;
        FullModelId.parse(clusteringSMVersionHeader.snippet.fullModelId);

        dssSavedModelVersion.details.put("active", clusteringSMVersionHeader.active);
        dssSavedModelVersion.details.put("algorithm", clusteringSMVersionHeader.snippet.algorithm);
        dssSavedModelVersion.details.put("initial_metrics_silhouette", clusteringSMVersionHeader.snippet.silhouette);
        dssSavedModelVersion.details.put("initial_metrics_inertia", clusteringSMVersionHeader.snippet.inertia);
        dssSavedModelVersion.details.put("initial_metrics_nbClusters", clusteringSMVersionHeader.snippet.nbClusters);
        dssSavedModelVersion.details.put("initial_metrics_ssRatio", clusteringSMVersionHeader.snippet.ssRatio);

        return dssSavedModelVersion;
    }

    /**
     * Prefers the time of the object's first timeline item, then the creation tag time when it is
     * positive, then an empty string. Values are written as decimal strings of the stored longs.
     * Example: no timeline item and a creation tag time of 0 give an empty string.
     */
    private String getCreationDateOrBlank(TaggableObjectsService.TaggableObject taggableObject) {
        TimelineItem timelineItem = timelinesService.getFirstForObject(
                taggableObject.getTaggableType(),
                taggableObject.getProjectKey(),
                taggableObject.getId()
        );
        if (timelineItem != null) {
            return Long.toString(timelineItem.time);
        }

        if (taggableObject.creationTag != null && taggableObject.creationTag.getLastModifiedOn() > 0) {
            return Long.toString(taggableObject.creationTag.getLastModifiedOn());
        }
        return "";
    }

    // ----------------- static build method -----------------

    public static List<DSSSavedModelVersionIdentifier> buildDSSSavedModelVersionIdentifierList(PublishedApiServicePackageInfoForGovernIdentification publishedApiServicePackageInfoForGovernIdentification) {
        // Static, so callers can use it without this service's state. Each embedded model version
        // becomes one identifier, with the package's original node id and the version's original
        // project, saved model and full model ids. An empty embedded list gives an empty result.
        ArrayList<DSSSavedModelVersionIdentifier> savedModelVersionIdentifiers = new ArrayList<>();
        for (EmbeddedModelVersionIdentifier embeddedModelVersionIdentifier : publishedApiServicePackageInfoForGovernIdentification.embeddedModelVersionIdentifiers) {
            DSSSavedModelVersionIdentifier modelVersionIdentifier = new DSSSavedModelVersionIdentifier();
            modelVersionIdentifier.nodeId = publishedApiServicePackageInfoForGovernIdentification.originalNodeId;
            modelVersionIdentifier.projectKey = embeddedModelVersionIdentifier.originalProjectKey;
            modelVersionIdentifier.savedModelId = embeddedModelVersionIdentifier.originalSavedModelId;
            modelVersionIdentifier.fullModelVersionId = embeddedModelVersionIdentifier.originalFullModelId;
            savedModelVersionIdentifiers.add(modelVersionIdentifier);
        }
        return savedModelVersionIdentifiers;
    }

    public static DSSBundleIdentifier buildDSSBundleIdentifier(PublishedProjectBundleInfoForGovernIdentification publishedProjectBundleInfoForGovernIdentification) {
        // Copies the original node, project and bundle ids recorded for the published bundle,
        // instead of using this node id.
        DSSBundleIdentifier dssBundleIdentifier = new DSSBundleIdentifier();
        dssBundleIdentifier.nodeId = publishedProjectBundleInfoForGovernIdentification.originalNodeId;
        dssBundleIdentifier.projectKey = publishedProjectBundleInfoForGovernIdentification.originalProjectKey;
        dssBundleIdentifier.bundleId = publishedProjectBundleInfoForGovernIdentification.originalBundleId;
        return dssBundleIdentifier;
    }

    // ----------------- dto -----------------

    public static class GovernSyncReport {
        /**
         * Counts of items placed into sync requests: one per project request, and the list sizes
         * for the rest.
         */
        public long syncedProjects = 0;
        public long syncedDatasets = 0;
        public long syncedBundles = 0;
        public long syncedSavedModels = 0;
        public long syncedSavedModelVersions = 0;

        /**
         * Private constructor; instances come from buildEmpty or build.
         */
        private GovernSyncReport() {
            // empty
        }

        /**
         * Adds each counter of other into this report. other is left unchanged.
         */
        public void mergeWith(GovernSyncReport other) {
            this.syncedProjects += other.syncedProjects;
            this.syncedDatasets += other.syncedDatasets;
            this.syncedBundles += other.syncedBundles;
            this.syncedSavedModels += other.syncedSavedModels;
            this.syncedSavedModelVersions += other.syncedSavedModelVersions;
        }

        public static GovernSyncReport buildEmpty() {
            return new GovernSyncReport();
        }

        /**
         * Example: a project with 3 datasets, 1 bundle and 2 saved models holding 4 and 1 versions
         * gives 1 project, 3 datasets, 1 bundle, 2 saved models and 5 versions.
         */
        public static GovernSyncReport build(DSSProject dssProject) {
            GovernSyncReport result = new GovernSyncReport();
            result.syncedProjects = 1;
            result.syncedDatasets = dssProject.datasets.size();
            result.syncedBundles = dssProject.bundles.size();
            result.syncedSavedModels = dssProject.savedModels.size();
            // Versions are summed over every saved model of the project.
            result.syncedSavedModelVersions = dssProject.savedModels.stream().mapToLong(sm -> sm.savedModelVersions.size()).sum();
            return result;
        }
    }

    /**
     * Counts of deployer items in one request, with one counter for each of the four lists.
     */
    public static class GovernDeployerSyncReport {
        public long syncedAPIDeployerInfra = 0;
        public long syncedProjectDeployerInfra = 0;
        public long syncedAPIDeployerDeployment = 0;
        public long syncedProjectDeployerDeployment = 0;

        private GovernDeployerSyncReport() {
            // empty
        }

        public static GovernDeployerSyncReport buildEmpty() {
            return new GovernDeployerSyncReport();
        }

        /**
         * Each counter is the size of the matching list at the time of the call, which
         * deployerFullSync makes before sending.
         */
        public static GovernDeployerSyncReport build(DSSDeployerItems deployerItems) {
            GovernDeployerSyncReport result = new GovernDeployerSyncReport();
            result.syncedAPIDeployerInfra = deployerItems.apiInfras.size();
            result.syncedProjectDeployerInfra = deployerItems.projectInfras.size();
            result.syncedAPIDeployerDeployment = deployerItems.apiDeployments.size();
            result.syncedProjectDeployerDeployment = deployerItems.projectDeployments.size();
            return result;
        }
    }
}
