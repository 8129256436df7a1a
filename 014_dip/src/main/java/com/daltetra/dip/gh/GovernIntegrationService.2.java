package com.daltetra.dip.gh;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.mec.TabularModelEvaluation;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.projects.importexport.DesignBundlesService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.directory.api.util.Strings;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GovernIntegrationService {
    @Autowired
    private FutureService futureService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private SavedModelsCRUDService savedModelsCRUDService;
    @Autowired
    private DesignBundlesService designBundlesService;
    @Autowired
    private PredictionSMMgmtService predictionSMMgmtService;
    @Autowired
    private ClusteringSMMgmtService clusteringSMMgmtService;
    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    private String currentDeployerAndDesignFullSyncJobId;

    private record ProjectDetails(
        SerializedProject serializedProject,
        LLMUsage llmUsage,
        List<TypeBadge> projectGenAIBadges,
        List<ProjectFolder> projectLocation) {
    }

    /**
     * Counts of deployer items sent in one deployer sync. The builders are the only way to create
     * an instance.
     */
    public static class GovernDeployerSyncReport {
        public long syncedAPIDeployerInfra = 0;
        public long syncedProjectDeployerInfra = 0;
        public long syncedAPIDeployerDeployment = 0;
        public long syncedProjectDeployerDeployment = 0;

        private GovernDeployerSyncReport() {
            // private empty constructor, use builders
        }

        public static GovernDeployerSyncReport buildEmpty() {
            return new GovernDeployerSyncReport();
        }

        /**
         * Each count is the size of the matching list, so all four lists must be non-null.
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

    private static final DKULogger logger = DKULogger.getLogger("dku.services.govern-integration");

    public FutureResponse<GovernSyncReport> checkConcurrentAndFullSync(AuthCtx authCtx, String auditType, @Nullable String projectKey) throws Exception {
        FutureResponse<GovernSyncReport> ret;
        // The check and the launch share one lock, so two callers cannot both find no live job and
        // start parallel syncs. The same job id field is used by the deployer sync, so a running
        // design sync also blocks a deployer sync and the reverse.
        synchronized (this) {
            if (StringUtils.isNotBlank(currentDeployerAndDesignFullSyncJobId)) {
                @Nullable FutureResponse<Object> progress = futureService.getProgress(currentDeployerAndDesignFullSyncJobId);
                // A job the future service no longer knows (null progress) or one that has
                // finished does not block a new sync.
                if (progress != null && progress.alive) {
                    throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_PENDING_SYNC, "DSS is currently syncing to Govern. Please wait for it to complete before starting another sync...");
                }
            }

            ret = futureService.runFuture(new SimpleFutureThread<GovernSyncReport>(authCtx) {
                final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

                @Override
                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("govern_project_sync",
                            "Synchronize DSS Items on Daltetra Govern");
                }

                @Override
                protected GovernSyncReport compute() throws Exception {
                    try {
                        checkGovernIntegrationIsEnabledAndProperlyConfigured();
                        // A blank key syncs the whole instance. A given key syncs only that
                        // project, together with its origin app template.
                        GovernSyncReport report = StringUtils.isBlank(projectKey) ? GovernIntegrationService.this.fullSync() : GovernIntegrationService.this.projectFullSync(projectKey, true);
                        AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic(auditType);
                        // The project key is added to the audit entry only for a single-project
                        // sync.
                        if (StringUtils.isNotBlank(projectKey)) {
                            auditObj.with("projectKey", projectKey);
                        }
                        auditObj.emit();
                        return report;
                    } catch (Exception e) {
                        // The failure is audited and then rethrown, so the future also ends in
                        // error.
                        auditTrailService.failure(auditType, e).emit();
                        throw e;
                    }
                }

                @Override
                public SmartLogTail getLog() {
                    return logTailBuilder.get();
                }
            }, 0L, new TypeToken<FutureResponse<GovernSyncReport>>() {
            });
            // The job id is stored before the lock is released, so the next caller already sees
            // the job just started.
            this.currentDeployerAndDesignFullSyncJobId = ret.jobId;
        }
        return ret;
    }

    public FutureResponse<GovernDeployerSyncReport> checkConcurrentAndDeployerFullSync(AuthCtx authCtx) throws Exception {
        FutureResponse<GovernDeployerSyncReport> ret;
        synchronized (this) {
            if (StringUtils.isNotBlank(currentDeployerAndDesignFullSyncJobId)) {
                @Nullable FutureResponse<Object> progress = futureService.getProgress(currentDeployerAndDesignFullSyncJobId);
                if (progress != null && progress.alive) {
                    throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_PENDING_SYNC, "DSS is currently syncing to Govern. Please wait for it to complete before starting another sync...");
                }
            }

            ret = futureService.runFuture(new SimpleFutureThread<GovernDeployerSyncReport>(authCtx) {
                final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

                @Override
                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("govern_deployer_sync",
                            "Synchronize DSS Deployer Items on Daltetra Govern");
                }

                @Override
                protected GovernDeployerSyncReport compute() throws Exception {
                    try {
                        checkGovernIntegrationIsEnabledAndProperlyConfigured();
                        GovernDeployerSyncReport report = GovernIntegrationService.this.deployerFullSync();
                        auditTrailService.generic("govern-integration-deployer-sync").emit();
                        return report;
                    } catch (Exception e) {
                        // The failure is audited and then rethrown, so the future also ends in
                        // error.
                        auditTrailService.failure("govern-integration-deployer-sync", e).emit();
                        throw e;
                    }
                }

                @Override
                public SmartLogTail getLog() {
                    return logTailBuilder.get();
                }
            }, 0L, new TypeToken<FutureResponse<GovernDeployerSyncReport>>() {
            });
            // The job id is stored before the lock is released, so the next caller already sees
            // the job just started.
            this.currentDeployerAndDesignFullSyncJobId = ret.jobId;
        }
        return ret;
    }

    private GovernSyncReport fullSync() throws IOException, CodedException, InterruptedException {
        logger.info("Initiating instance full sync");

        List<SerializedProject> serializedProjectsList;
        try (Transaction t = transactionService.beginRead()) {
            serializedProjectsList = projectsService.listAllUnsafe();
        }

        // sort projects: first app templates then other projects
        LinkedList<String> sortedProjectKeys = new LinkedList<>();
        // Ignored projects are left out of both the list sent to Govern and the per-project loop.
        // addFirst puts templates ahead of the other projects but reverses their relative order.
        for (SerializedProject serializedProject : serializedProjectsList) {
            if (shouldIgnoreProjectForSync(serializedProject)) {
                logger.info(buildIgnoreMessageForSync(serializedProject));
                continue;
            }
            if (serializedProject.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE) {
                sortedProjectKeys.addFirst(serializedProject.projectKey);
            } else {
                sortedProjectKeys.addLast(serializedProject.projectKey);
            }
        }

        DSSProjectList dssProjectList = new DSSProjectList();
        dssProjectList.nodeId = getNodeIdMandatory();
        for (String projectKey : sortedProjectKeys) {
            dssProjectList.projects.add(buildDSSProjectIdentifier(projectKey));
        }

        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project list delete diff");
            // The full list of kept project keys goes to Govern before any single project is
            // synced. It is built from the listing taken in the read transaction above.
            handle.getClient().projectListDeleteDiff(dssProjectList);
        }

        GovernSyncReport report = GovernSyncReport.buildEmpty();
        for (String projectKey : sortedProjectKeys) {
            // An abort is only honoured between projects. The project being synced runs to
            // completion, and the partial report is returned.
            if (Thread.currentThread() instanceof SimpleFutureThread && ((SimpleFutureThread) Thread.currentThread()).isAborted()) {
                break;
            }
            try {
                // Templates are already in the sorted list, so the per-project sync does not also
                // upsert the origin template.
                report.mergeWith(projectFullSync(projectKey, false));
            } catch (Exception e) {
                // A failing project is counted and logged, and the loop moves on, so one bad
                // project does not stop the instance sync.
                ++report.failedProjects;
                logger.warn("Project sync failed: " + projectKey, e);
            }
        }
        return report;
    }

    private GovernSyncReport projectFullSync(String projectKey, boolean syncProjectTemplate) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating project full sync: " + projectKey);

        String originTemplateProjectKey = null;
        ProjectDetails projectDetails;
        List<SerializedDataset> serializedDatasetList;
        List<RetrievableKnowledge> retrievableKnowledgeList;
        List<SavedModel> savedModelList;
        List<ModelEvaluationStore> modelEvaluationStoreList;
        // All local reads happen in one read transaction. The calls to Govern happen after it is
        // closed, so no transaction is held across the network.
        try (Transaction t = transactionService.beginRead()) {
            projectDetails = getProjectDetails(projectKey);
            // An ignored project produces an empty report and sends nothing to Govern.
            if (shouldIgnoreProjectForSync(projectDetails.serializedProject)) {
                logger.info(buildIgnoreMessageForSync(projectDetails.serializedProject));
                return GovernSyncReport.buildEmpty();
            }

            // When this parameter is true, the project is still synced but with an empty dataset
            // list.
            if (DKUApp.getParams().getBoolParam("dku.govern-integration.disable-dataset-sync", false)) {
                logger.info("Govern dataset sync has been disabled, ignoring all datasets");
                serializedDatasetList = new ArrayList<>();
            } else {
                serializedDatasetList = datasetAccessService.listUnsafe(projectKey).stream().map(Dataset::getModel).collect(Collectors.toList());
            }

            retrievableKnowledgeList = retrievableKnowledgeDAO.listUnsafe(projectKey);
            savedModelList = savedModelsCRUDService.listUnsafe(projectKey);
            modelEvaluationStoreList = modelEvaluationStoresCRUDService.listUnsafe(projectKey);

            // The origin template is synced only when asked for, the project is an app instance,
            // it has a generating app id, and the template project still exists.
            if (syncProjectTemplate && projectDetails.serializedProject.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && StringUtils.isNotBlank(projectDetails.serializedProject.generatingAppId)) {
                String candidateToOriginTemplateProjectKey = getOriginTemplateProjectKeyOrNull(projectDetails.serializedProject.generatingAppId);
                if (StringUtils.isNotBlank(candidateToOriginTemplateProjectKey)) {
                    if (projectsService.projectExists(candidateToOriginTemplateProjectKey)) {
                        originTemplateProjectKey = candidateToOriginTemplateProjectKey;
                    }
                }
            }
        }

        // sync the app template project this instance was created from
        if (StringUtils.isNotBlank(originTemplateProjectKey)) {
            // The template is upserted before the instance project, outside the read transaction.
            upsertProject(originTemplateProjectKey);
        }

        List<NavigatorService.SavedModelFullInfo> savedModelFullInfoList = new ArrayList<>();
        for (SavedModel savedModel : savedModelList) {
            NavigatorService.SavedModelFullInfo savedModelFullInfo = new NavigatorService.SavedModelFullInfo();
            savedModelFullInfo.model = savedModel;

            // Partitioned saved models are never sent to Govern.
            if (savedModelFullInfo.model.isPartitioned()) {
                logger.info("Saved model is partitioned, ignoring it: " + savedModelFullInfo.model.projectKey + "." + savedModelFullInfo.model.id);
                continue;
            }

            switch (savedModelFullInfo.model.getType()) {
                case PREDICTION -> savedModelFullInfo.status = predictionSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                case CLUSTERING -> savedModelFullInfo.status = clusteringSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                case LLM_GENERIC_RAW, LLM_GENERIC_PROMPTABLE_COMPLETION, LLM_CLASSIFICATION -> savedModelFullInfo.status = LLMSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                default -> {
                    logger.info("Saved model is an unknown type: " + savedModelFullInfo.model.getType() + ", ignoring it: " + savedModelFullInfo.model.projectKey + "." + savedModelFullInfo.model.id);
                    // Inside a switch statement, continue applies to the enclosing for loop, so
                    // models of other types are never added to the list.
                    continue;
                }
            }

            savedModelFullInfoList.add(savedModelFullInfo);
        }

        // Fetch Design bundles, if appropriate
        List<CommonBundleUtils.BundleInfoBase> bundleInfoBaseList = Collections.emptyList();
        // Bundles are only listed on a design node, and only exported bundles in the BUILT state
        // are kept.
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.DESIGN) {
            bundleInfoBaseList = designBundlesService.listAvailable(projectKey).bundles.stream()
                    .filter(b -> b instanceof CommonBundleUtils.ExportedBundleSummary && ((CommonBundleUtils.ExportedBundleSummary) b).state == CommonBundleUtils.BundleState.BUILT)
                    .collect(Collectors.toList());
        }

        // group model evaluations by saved model id, full model id and evaluation store id
        Map<String, Map<String, Map<String, Pair<ModelEvaluationStore, List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader>>>>> modelEvaluationMap = new HashMap<>();
        for (ModelEvaluationStore modelEvaluationStore : modelEvaluationStoreList) {
            // Stores that opted out of the Govern sync contribute no evaluations.
            if (modelEvaluationStore.governSyncOptOut) {
                continue;
            }

            List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader> modelEvaluationHeaderList = modelEvaluationStoresCRUDService.listEvaluations(modelEvaluationStore, null, -1);
            for (ModelEvaluationStoresCRUDService.ModelEvaluationHeader modelEvaluationHeader : modelEvaluationHeaderList) {
                if (!modelEvaluationHeader.evaluation.onDSSSavedModel()) {
                    continue;
                }

                // The cast depends on onDSSSavedModel() having passed above. Evaluations with no
                // model ref, or whose model belongs to another project, are skipped.
                FullModelId fullModelId = ((TabularModelEvaluation) modelEvaluationHeader.evaluation).modelRef;
                if (fullModelId == null || !Strings.equals(projectKey, fullModelId.getProjectKey())) {
                    continue;
                }

                String savedModelId = fullModelId.getSavedModelID();
                String fullModelIdStr = fullModelId.toString();
                // The nesting is saved model id, then full model id string, then evaluation store
                // id, then the store paired with its headers. For example, two evaluations of one
                // model version held in one store end up in the same header list.
                modelEvaluationMap.computeIfAbsent(savedModelId, k -> Maps.newHashMap())
                        .computeIfAbsent(fullModelIdStr, k -> Maps.newHashMap())
                        .computeIfAbsent(modelEvaluationStore.getId(), k -> ImmutablePair.of(modelEvaluationStore, Lists.newArrayList()))
                        .getRight().add(modelEvaluationHeader);
            }
        }

        // build the object we will send to Govern
        DSSProject dssProject = buildDSSProject(projectDetails);
        for (CommonBundleUtils.BundleInfoBase bundleInfoBase : bundleInfoBaseList) {
            File bundleArchive = designBundlesService.getBundleArchive(projectKey, bundleInfoBase.bundleId);
            dssProject.bundles.add(buildDSSBundle(bundleInfoBase.bundleId, bundleArchive));
        }
        for (SerializedDataset serializedDataset : serializedDatasetList) {
            dssProject.datasets.add(buildDSSDataset(serializedDataset));
        }
        for (RetrievableKnowledge retrievableKnowledge : retrievableKnowledgeList) {
            dssProject.retrievableKnowledges.add(buildDSSRetrievableKnowledge(retrievableKnowledge));
        }
        for (NavigatorService.SavedModelFullInfo savedModelFullInfo : savedModelFullInfoList) {
            // get returns null for a saved model that has no evaluations in any store that is not
            // opted out.
            dssProject.savedModels.add(buildDSSSavedModelWithVersions(savedModelFullInfo, modelEvaluationMap.get(savedModelFullInfo.model.id)));
        }

        // Counts come from the assembled project before it is sent. If the send throws, no report
        // is returned, and fullSync counts the project as failed.
        GovernSyncReport report = GovernSyncReport.build(dssProject);
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project full sync: " + projectKey);
            handle.getClient().projectFullSync(dssProject);
        }
        return report;
    }

}
