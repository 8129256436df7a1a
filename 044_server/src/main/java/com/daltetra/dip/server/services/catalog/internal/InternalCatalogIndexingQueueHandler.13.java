package com.daltetra.dip.server.services.catalog.internal;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.coremodel.Checklist;
import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Indexing queue handler for the internal catalog: counts project items, removes objects
 * from the Lucene indexes, and gathers workspaces, discussions, contributors and timeline
 * data used to enrich indexed objects.
 */
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private LabelingTasksDAO labelingTasksDAO;
    @Autowired
    private AgentReviewsDAO agentReviewsDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private JupyterService jupyterService;
    @Autowired
    private SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired
    private SearchNotebooksDAO searchNotebooksDAO;
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private TimelinesService timelinesService;
    @Autowired
    private ManagedFolderDAO managedFolderDAO;
    @Autowired
    private InsightsService insightsService;
    @Autowired
    private DashboardsService dashboardsService;
    @Autowired
    private WebAppsService webAppsService;
    @Autowired
    private CodeStudioObjectsService codeStudioObjectsService;
    @Autowired
    private ReportsService reportsService;
    @Autowired
    private DiscussionsService discussionsService;
    @Autowired
    private ScenariosService scenariosService;
    @Autowired
    private ArticlesDAO articlesDAO;
    @Autowired
    private WorksheetsService worksheetsService;
    @Autowired
    private ZonesDAO zonesDAO;
    @Autowired
    private WorkspacesService workspacesService;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private PromptStudioDAO promptStudioDAO;

    @Autowired
    @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;
    @Autowired
    @Qualifier("columnIndexManager")
    private LuceneIndexManager columnIndexManager;

    /**
     * Most figures are approximate counts from each store. Analyses and their ML tasks are counted
     * exactly by listing heads.
     */
    public InternalDataCatalogService.ProjectItemCounts getProjectItemCounts(SerializedProject project) throws Exception {
        InternalDataCatalogService.ProjectItemCounts counts = new InternalDataCatalogService.ProjectItemCounts();
        counts.numDatasets = datasetsDAO.approximateCount(project.projectKey);
        counts.numRecipes = recipesDAO.approximateCount(project.projectKey);
        // Jupyter, SQL and search notebooks are summed into one figure.
        counts.numNotebooks = jupyterService.approximateCount(project.projectKey) + sqlNotebooksDAO.approximateCount(project.projectKey) + searchNotebooksDAO.approximateCount(project.projectKey);
        counts.numInsights = insightsService.approximateCount(project.projectKey);
        counts.numDashboards = dashboardsService.approximateCount(project.projectKey);
        counts.numCodeStudios = codeStudioObjectsService.approximateCount(project.projectKey);
        counts.numWebApps = webAppsService.approximateCount(project.projectKey);
        counts.numReports = reportsService.approximateCount(project.projectKey);
        counts.numManagedFolders = managedFolderDAO.approximateCount(project.projectKey);
        counts.numScenarios = scenariosService.approximateCount(project.projectKey);
        counts.numWikiArticles = articlesDAO.approximateCount(project.projectKey);
        counts.numStatisticsWorksheets = worksheetsService.approximateCount(project.projectKey);
        counts.numFlowZones = zonesDAO.approximateCount(project.projectKey);
        counts.numLabelingTasks = labelingTasksDAO.approximateCount(project.projectKey);
        counts.numKnowledgeBanks = retrievableKnowledgeDAO.approximateCount(project.projectKey);
        counts.numPromptStudios = promptStudioDAO.approximateCount(project.projectKey);
        counts.numAgentReviews = agentReviewsDAO.approximateCount(project.projectKey);
        // numAnalyses gets one per head, and numModels gets the head's ML task count. For example,
        // two analyses with 3 and 1 tasks give numAnalyses 2 and numModels 4.
        for (AnalysisCoreParams.AnalysisListItem analysisHead : analysisCRUDService.listHeadsUnsafe(project.projectKey, null)) {
            counts.numAnalyses++;
            counts.numModels += analysisHead.nbMLTasks;
        }
        for (SavedModel savedModel : savedModelsDAO.listUnsafe(project.projectKey)) {
            incrementModelsCount(savedModel, counts);
        }
        counts.numTasks = countTasks(project);
        return counts;
    }

    /**
     * Any type other than GEN_AI_MODEL or AGENT is counted as a saved model, including types added
     * later.
     */
    private void incrementModelsCount(SavedModel savedModel, InternalDataCatalogService.ProjectItemCounts counts) {
        switch (savedModel.getIndexableType()) {
            case GEN_AI_MODEL:
                counts.numGenAIModels++;
                break;
            case AGENT:
                counts.numAgents++;
                break;
            default:
                counts.numSavedModels++;
                break;
        }
    }

    /**
     * Counts unfinished checklist items across all checklists. A project whose checklists have no
     * items gives 0.
     */
    private int countTasks(SerializedProject project) {
        int numTasks = 0;
        for (Checklist checklist : project.checklists.checklists) {
            for (Checklist.ChecklistItem item : checklist.items) {
                if (!item.done) {
                    numTasks++;
                }
            }
        }
        return numTasks;
    }

        /**
         * A document without an id fails with IllegalArgumentException before the index manager is
         * reached.
         */
        private void pushToIndex(LuceneDocBuilder doc, LuceneIndexManager indexManager) throws InterruptedException {
        Preconditions.checkArgument(doc.hasId(), "id not specified");
        indexManager.addDocument(doc);
    }


    /**
     * A null type or id only logs a warning and deletes nothing. The project key is not checked.
     * The main document is removed first, then its discussions and workspace-related entries.
     */
    private void delete(ITaggingService.TaggableType taggableType, String projectKey, String id) throws IOException, InterruptedException {
        if (taggableType != null && id != null) {
            final String objectKey = InternalDataCatalogHelper.objectKey(projectKey, taggableType, id, null);
            deleteById(internalIndexManager, objectTypeFilterQuery(taggableType, "_type"), objectKey);
            deleteDiscussionsForObject(new TaggableObjectsService.TaggableObjectRef(projectKey, taggableType, id));
            deleteWorkspaceRelated(internalIndexManager, objectTypeFilterQuery(taggableType, "_type"), objectKey);
            // deleting a dataset also deletes all its columns
            if (taggableType == ITaggingService.TaggableType.DATASET) {
                deleteColumnsForDataset(projectKey, id);
            }
            // Removing a recipe or dataset schedules a debounced reindex of the whole project
            // instead of an immediate one.
            if (taggableType == ITaggingService.TaggableType.RECIPE || taggableType == ITaggingService.TaggableType.DATASET) {
                indexWholeProjectDebounced(projectKey);
            }
            // Charts are deleted by object id for analyses and datasets only.
            if (taggableType == ITaggingService.TaggableType.ANALYSIS || taggableType == ITaggingService.TaggableType.DATASET) {
                deleteChartsForObjectId(projectKey, id);
            }
        } else {
            logger.warnV("Invalid parameters while trying to delete document : taggableType=%s, projectKey=%s, id=%s", taggableType, projectKey, id);
        }
    }

    /**
     * Columns live in the separate column index, so they are removed there and not from the
     * internal index.
     */
    private void deleteColumnsForDataset(String projectKey, String datasetName) throws IOException, InterruptedException {
        deleteByQuery(columnIndexManager, storedColumnsForDatasetQuery(projectKey, datasetName));
    }

    private void deleteDiscussionsForObject(TaggableObjectsService.TaggableObjectRef tor) throws IOException, InterruptedException {
        deleteByQuery(internalIndexManager, storedDiscussionsForObjectQuery(tor));
    }

    private void deleteObjectsForProject(String projectKey) throws IOException, InterruptedException {
        deleteByQuery(internalIndexManager, storedObjectsForProjectQuery(projectKey));
    }

    private void deleteColumnsForProject(String projectKey) throws IOException, InterruptedException {
        deleteByQuery(columnIndexManager, storedColumnsForProjectQuery(projectKey));
    }

    private void deleteChartsForObjectId(String projectKey, String objectId) throws IOException, InterruptedException {
        deleteByQuery(internalIndexManager, storedChartsForObjectIdQuery(projectKey, objectId));
    }

    /**
     * This class allows to load reusable caches of data that is used to enrich objects to index.
     * These caches avoid unnecessary duplicate DB calls.
     */
    private class IndexationCache {
        // transient caches
        Map<TaggableObjectsService.TaggableObjectRef, HeadWithVersioningInfo> creationAndUpdateInfoCache = null;
        Map<TaggableObjectsService.TaggableObjectRef, Collection<String>> contributorsCache = null;
        Map<TaggableObjectsService.TaggableObjectRef, List<Discussion>> discussionsCache = null;
        Map<TaggableObjectsService.TaggableObjectRef, List<Workspace>> workspacesCache = null;

        /**
         * Fill caches for all objects of the given projects and workspaces
         */
        void fillForAllObjects(Collection<SerializedProject> projects, Collection<Workspace> workspaces) throws Exception {
            List<String> projectKeys = new ArrayList<>(projects.size());
            for (SerializedProject sp : projects) {
                projectKeys.add(sp.projectKey);
            }
            // filling caches

            logger.info("Reading timeline data");
            try (DSSMetrics.TimeCtx mticx = DSSMetrics.timeCtx("catalog.indexAll.timelineRequests")) {
                creationAndUpdateInfoCache = timelinesService.getCreationAndUpdateInfoForAllObjects(projectKeys);
                contributorsCache = timelinesService.getContributorsForAllObjects(projectKeys);
            }

            logger.info("Reading discussions data");
            // All discussions are loaded, not only those of the given projects. Entries for other
            // projects are simply never looked up.
            try (DSSMetrics.TimeCtx mticx = DSSMetrics.timeCtx("catalog.indexAll.discussionsRequests")) {
                discussionsCache = discussionsService.getAllDiscussions();
            }

            // A workspace is added once per matching entry it holds. If the same object is listed
            // twice in one workspace, that workspace appears twice in the object's list.
            workspacesCache = new HashMap<>();
            for (Workspace workspace : workspaces) {
                for (Workspace.WorkspaceObject wo : workspace.workspaceObjects) {

                    if (wo.reference != null) {
                        workspacesCache.computeIfAbsent(new TaggableObjectsService.TaggableObjectRef(wo.reference, null), k -> {
                            return new ArrayList<>();
                        }).add(workspace);
                    }

                    // add apps
                    if (WorkspacesService.isApp(wo)) {
                        // This key (app project key, PROJECT type, app id) is the same shape as
                        // the app key built in fillWorkspaceCacheForObject_T, so bulk and
                        // single-object indexing produce the same entries.
                        String projKeyFromWebApp = AppsService.getProjectKey(wo.appId);
                        workspacesCache.computeIfAbsent(
                                new TaggableObjectsService.TaggableObjectRef(projKeyFromWebApp, ITaggingService.TaggableType.PROJECT, wo.appId),
                                k -> {
                                    return new ArrayList<>();
                                }
                        ).add(workspace);
                    }

                }
            }
        }

        /**
         * This never returns null. It returns a fresh copy, so callers may change it without
         * touching the cache. The list is empty when the cache is unfilled or the object has no
         * discussions.
         */
        List<Discussion> getDiscussions(TaggableObjectsService.TaggableObjectRef tor) {
            List<Discussion> discussions;
            if (discussionsCache == null) {
                discussions = Lists.newArrayList();
            } else if (discussionsCache.get(tor) != null) {
                discussions = Lists.newArrayList(discussionsCache.get(tor));
            } else {
                discussions = Lists.newArrayList();
            }
            return discussions;
        }

        /**
         * Same contract as getDiscussions. An unfilled cache also logs a warning.
         */
        List<String> getContributors(TaggableObjectsService.TaggableObjectRef tor) {
            List<String> contributors;
            if (contributorsCache == null) {
                logger.warn("Cache not initialized");
                contributors = Lists.newArrayList();
            } else if (contributorsCache.get(tor) != null) {
                contributors = Lists.newArrayList(contributorsCache.get(tor));
            } else {
                contributors = new ArrayList<>();
            }
            return contributors;
        }

        /**
         * Returns HeadWithVersioningInfo from the cache if available
         *
         * @param tor TaggableObjectRef to be processed
         * @return HeadWithVersioningInfo corresponding to tor
         */
        HeadWithVersioningInfo getCreationAndUpdateInfo(TaggableObjectsService.TaggableObjectRef tor) {
            // This returns null when the cache is unfilled or holds nothing for tor, so callers
            // must handle null. The cached object is returned as is, not copied.
            HeadWithVersioningInfo head;
            if (creationAndUpdateInfoCache != null && creationAndUpdateInfoCache.containsKey(tor)) {
                head = creationAndUpdateInfoCache.get(tor);
            } else {
                head = null;
            }
            return head;
        }

        /**
         * This method fills the cache with the workspaces that contain TaggableObjectRef tor
         *
         * @param tor TaggableObjectRef to be processed
         * @throws IOException if we could not read workspace
         */
        void fillWorkspaceCacheForObject_T(TaggableObjectsService.TaggableObjectRef tor) throws IOException {
            // Each call replaces the whole workspace cache, so entries from an earlier object are
            // dropped. The suffix means it must run inside an open transaction, as
            // fillForObject_NT provides.
            workspacesCache = new HashMap<>();

            // The key is rebuilt from the project key, type and id of tor alone, so later lookups
            // must use a reference built from the same three values.
            TaggableObjectsService.TaggableObjectRef taggableObjectRef = new TaggableObjectsService.TaggableObjectRef(tor.projectKey, tor.type, tor.id);

            for (String workspaceKey : workspacesService.listAllWorkspaceKeysContainingObject(tor.projectKey, tor.type, tor.id)) {
                // Blank workspace keys and workspaces that can no longer be read are skipped. An
                // object gets an entry only if at least one of its workspaces is returned.
                if (StringUtils.isNotBlank(workspaceKey)) {
                    Workspace workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
                    if (workspace == null) {
                        continue;
                    }

                    workspacesCache.computeIfAbsent(
                            taggableObjectRef,
                            k -> new ArrayList<>()
                    ).add(workspace);
                }
            }

            // Apps are stored under the application id built from the project key, not under
            // tor.id. The entry is created only when at least one workspace holds the app.
            if (tor.type == ITaggingService.TaggableType.PROJECT) {
                List<Workspace> workspaces = workspacesService.listAllWorkspacesContainingApp(tor.id);
                if (!workspaces.isEmpty()) {
                    // The app object is referenced using the application id
                    workspacesCache.computeIfAbsent(
                            new TaggableObjectsService.TaggableObjectRef(tor.projectKey, tor.type, AppsService.buildApplicationId(tor.projectKey)),
                            k -> new ArrayList<>()
                    ).addAll(workspaces);
                }
            }
        }

        /**
         * Fill caches for a single TaggableObjectRef tor
         * NT : Not Transactional, opens its own read transaction
         *
         * @param tor TaggableObjectRef to be processed
         * @throws Exception if we could not read something
         */
        void fillForObject_NT(TaggableObjectsService.TaggableObjectRef tor) throws Exception {
            // The discussions and contributors caches are replaced with single-object maps on
            // every call. For an object that has a workspace key, the contributors map stays
            // empty, so getContributors returns an empty list.
            discussionsCache = new HashMap<>();
            discussionsCache.put(tor, discussionsService.getForObject(tor));

            contributorsCache = new HashMap<>();
            if (StringUtils.isBlank(tor.workspaceKey)) //No Contributors for objects that are only present in workspace
            {
                contributorsCache.put(tor, timelinesService.getContributorsForObject(tor));
                creationAndUpdateInfoCache = new HashMap<>();
                HeadWithVersioningInfo head = timelinesService.getCreationAndUpdateInfo(tor);
                if (head != null) {
                    creationAndUpdateInfoCache.put(tor, head);
                }
            }

            // Only the workspace lookup runs inside this read transaction. The discussion and
            // timeline reads above run outside it. The transaction is closed even if the lookup
            // throws.
            try (Transaction t = transactionService.beginRead()) {
                fillWorkspaceCacheForObject_T(tor);
            }
        }

        /**
         * After clearing, the getters return empty lists or null until a fill method runs again.
         */
        void clear() {
            creationAndUpdateInfoCache = null;
            contributorsCache = null;
            discussionsCache = null;
            workspacesCache = null;
        }
    }
}
