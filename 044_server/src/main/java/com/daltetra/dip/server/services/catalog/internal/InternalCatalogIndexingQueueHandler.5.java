package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.datacollections.AbstractDataCollectionItem;
import com.daltetra.dip.datacollections.DataCollectionDataset;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.server.notifications.backend.DataCollectionChangedEvent;
import com.daltetra.dip.server.notifications.backend.MeaningChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Handlers that react to change events for catalog-indexed objects: each one refreshes
 * the search index entry for its object and, in most cases, the owning project.
 */
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

    @Autowired
    private WikisService wikisService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired
    private LabelingTasksDAO labelingTasksDAO;
    @Autowired
    private AgentReviewsDAO agentReviewsDAO;
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private JupyterService jupyterService;

    @Autowired
    private SQLNotebooksDAO sqlNotebooksDAO;

    @Autowired
    private SearchNotebooksDAO searchNotebooksDAO;

    @Autowired
    private AnalysisCRUDService analysisCRUDService;

    @Autowired
    private MeaningsService meaningsService;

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
    private ScenariosService scenariosService;

    @Autowired
    private WorksheetsService worksheetsService;

    @Autowired
    private ZonesDAO zonesDAO;

    @Autowired
    private ModelComparisonsCRUDService modelComparisonsCRUDService;

    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    @Qualifier("columnIndexManager")
    private LuceneIndexManager columnIndexManager;

    /**
     * Read once when the class loads, so changing dku.catalog.ignoredProjects takes effect only
     * after a restart. Every project-scoped handler returns early for these keys; the data
     * collection and meaning handlers never consult the set.
     */
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams()
            .getCSVParamAsList("dku.catalog.ignoredProjects"));

    private IndexationCache cache = new IndexationCache();

    /**
     * Reindexes the collection, then every impacted dataset, even when the collection itself was
     * deleted, so dataset entries stop showing membership in a removed collection.
     */
    private void handleDataCollectionChange(DataCollectionChangedEvent dataCollectionChangedEvent) throws Exception {
        logger.infoV("Indexing modified data collection [%s]", dataCollectionChangedEvent.dataCollection.getId());
        if (dataCollectionChangedEvent.action.isDeletion()) {
            // Data collections belong to no project, so the empty string is passed as the project
            // key.
            delete(ITaggingService.TaggableType.DATA_COLLECTION, "", dataCollectionChangedEvent.dataCollection.getId());
        } else {
            indexDataCollection(dataCollectionChangedEvent.dataCollection, dataCollectionChangedEvent.getTaggableObjectRef());
        }
        //In addition to indexing the impacted data collection,
        //we reindex all the datasets it contains.
        try (Transaction ignored = transactionService.beginRead()) {
            // All dataset and project lookups for the impacted items share one read transaction,
            // opened after the collection itself is indexed or deleted.
            for (AbstractDataCollectionItem dataCollectionItem : dataCollectionChangedEvent.impactedItems) {
                if (dataCollectionItem instanceof DataCollectionDataset dataCollectionDataset) {
                    String projectKey = dataCollectionDataset.reference.getProjectKey();
                    String datasetName = dataCollectionDataset.reference.getId();
                    var dataset = datasetsDAO.getOrNullUnsafe(projectKey, datasetName);
                    // A dataset that no longer exists is removed from the index instead of being
                    // indexed.
                    if (dataset == null) {
                        delete(ITaggingService.TaggableType.DATASET, projectKey, datasetName);
                    } else {
                        var project = projectsService.getOrNullUnsafe(projectKey);
                        // The workspace cache must be filled for this dataset before indexDataset
                        // runs.
                        cache.fillWorkspaceCacheForObject_T(dataset.getRef());
                        indexDataset(dataset, project, false, null);
                    }
                } else {
                    // Only dataset items are handled. Any other item type aborts the loop, and
                    // datasets after it in impactedItems are not reindexed.
                    throw new IllegalStateException("Unhandled data collection item type " + dataCollectionItem.getClass());
                }
            }
        }
    }

    private void handleMeaningChange(MeaningChangedEvent e) throws Exception {
        if (e.action == MeaningChangedEvent.MeaningActionType.MEANING_DELETE) {
            // Meanings live in the column index, not the main catalog index, and carry no project
            // key.
            deleteById(columnIndexManager, IndexableType.MEANING.index(), e.id);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                UserDefinedMeaning udm = meaningsService.getUnsafe(e.id);
                indexMeaning(udm);
            }
        }
    }

    /**
     * Full rebuild of every user-defined meaning, inside one read transaction. Meanings deleted
     * since the last index are not removed here.
     */
    private void handleAllMeaningsChanged() throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            for (UserDefinedMeaning udm : meaningsService.listUserDefinedUnsafe()) {
                indexMeaning(udm);
            }
        }
    }

    private void handleInsightChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        // Not null-checked, unlike the handlers that delete on a missing object, so this path
        // never removes an insight entry.
        Insight insight = insightsService.getMandatoryUnsafe(e.projectKey, e.objectId);

        indexInsight(insight, project, null, null, null);

        indexProject(project);
    }

    private void handleJupyterNotebookChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        // The result is passed on without a null check.
        JupyterUtils.JupyterNotebookListEntry notebook = jupyterService.getOrNullUnsafe(e.projectKey, e.objectId);

        indexJupyterNotebook(notebook, project);
        indexProject(project);
    }


    private void handleSavedModelChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        SavedModel savedModel = savedModelsDAO.getOrNullUnsafe(e.projectKey, e.objectId);

        // When the saved model is gone, nothing is deleted and the project entry is not refreshed.
        if (savedModel != null) {
            indexSavedModel(savedModel, project);
            indexProject(project);
        }
    }

    private void handleModelEvaluationStoreChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        ModelEvaluationStore modelEvaluationStore = modelEvaluationStoresCRUDService.getOrNullUnsafe(e.projectKey, e.objectId);

        // When the store is gone, nothing is deleted and the project entry is not refreshed.
        if (modelEvaluationStore != null) {
            indexModelEvaluationStore(modelEvaluationStore, project);
            indexProject(project);
        }
    }

    private void handleLabelingTaskChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        LabelingTask labelingTask = labelingTasksDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        // When the task is gone, nothing is deleted and the project entry is not refreshed.
        if (labelingTask != null) {
            indexLabelingTask(labelingTask, project);
            indexProject(project);
        }
    }

    private void handleManagedFolderChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        ManagedFolder managedFolder = managedFolderDAO.getMandatoryUnsafe(e.projectKey, e.objectId);

        indexManagedFolder(managedFolder, project);
        indexProject(project);
    }

    private void handleScenarioChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Scenario scenario = scenariosService.getOrNullUnsafe(e.projectKey, e.objectId);
        indexScenario(scenario, project);
        indexProject(project);
    }

    private void handleArticleChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        String articleId = e.objectId;
        Article article = wikisService.getArticleOrNullUnsafe(e.projectKey, articleId);

        // A missing article is deleted from the index, but the project is reindexed in both cases.
        if (article == null) {
            delete(ITaggingService.TaggableType.ARTICLE, e.projectKey, articleId);
        } else {
            // The payload may be null and is passed through as is.
            String payload = wikisService.getArticlePayloadOrNull(e.projectKey, articleId);
            indexArticle(article, project, payload);
        }

        indexProject(project);
    }

    /**
     * Unlike most handlers here, this one never calls indexProject for single-recipe updates.
     */
    private void handleRecipeChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        // A creation triggers a debounced reindex of the whole project, so a burst of creations in
        // one project collapses into fewer full reindexes. A null action falls through to the
        // update path.
        if (e.action != null && e.action.isCreation()) {
            indexWholeProjectDebounced(e.projectKey);
            return;
        }

        String recipeName = e.objectId;
        // On rename, the entry under the old id is removed first and the recipe is then looked up
        // under newObjectId.
        if (e.action != null && e.action.isRenaming()) {
            // Remove by previous name
            delete(ITaggingService.TaggableType.RECIPE, e.projectKey, e.objectId);
            recipeName = e.newObjectId;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SerializedRecipe recipe = recipesDAO.getOrNullUnsafe(e.projectKey, recipeName);

        // If the recipe cannot be found under the effective name (the new one after a rename), its
        // entry is deleted. After a rename, both the old and new ids may end up removed.
        if (recipe == null) {
            delete(ITaggingService.TaggableType.RECIPE, e.projectKey, recipeName);
        } else {
            String payload = recipesDAO.getPayloadOrNull(e.projectKey, recipeName);
            indexRecipe(recipe, project, payload);
        }
    }

    private void handleSQLNotebookChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SQLNotebook notebook = sqlNotebooksDAO.getOrNullUnsafe(e.projectKey, e.objectId);

        // When the notebook is gone, nothing is deleted and the project entry is not refreshed.
        if (notebook != null) {
            indexSQLNotebook(notebook, project);
            indexProject(project);
        }
    }

    private void handleSearchNotebookChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SearchNotebook notebook = searchNotebooksDAO.getOrNullUnsafe(e.projectKey, e.objectId);

        // When the notebook is gone, nothing is deleted and the project entry is not refreshed.
        if (notebook != null) {
            indexSearchNotebook(notebook, project);
            indexProject(project);
        }
    }

    private void handleAnalysisChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        // Both the core params and the head list item are needed by indexAnalysis and are read
        // separately.
        AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(e.projectKey, e.objectId);
        AnalysisCoreParams.AnalysisListItem analysis = analysisCRUDService.getHeadMandatoryUnsafe(e.projectKey, e.objectId, true);

        // Chart entries keyed by this analysis are cleared before reindexing. Running this after
        // indexAnalysis would remove whatever was just written for this id. It dereferences
        // project, so a missing project fails here.
        deleteChartsForObjectId(project.projectKey, analysis.id);
        indexAnalysis(analysis, acp, project);
        indexProject(project);
    }

    private void handleWebAppChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        // The _noCode variant is used for indexing.
        var webApp = webAppsService.getMandatoryUnsafe_noCode(e.projectKey, e.objectId);
        indexWebApp(webApp, project);
        indexProject(project);
    }

    private void handleReportChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        var report = reportsService.getMandatoryUnsafe(e.projectKey, e.objectId);
        indexReport(report, project);
        indexProject(project);
    }

    private void handleModelEvaluationComparatorChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        // A missing comparison is deleted from the index, and the project is reindexed either way.
        var modelComparison = modelComparisonsCRUDService.getOrNull(e.projectKey, e.objectId);
        if (modelComparison == null) {
            delete(ITaggingService.TaggableType.MODEL_COMPARISON, e.projectKey, e.objectId);
        } else {
            indexModelComparison(modelComparison, project);
        }
        indexProject(project);
    }

    private void handleDashboardChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        Dashboard dashboard = dashboardsService.getMandatoryUnsafe(e.projectKey, e.objectId);

        // The three trailing nulls match the insight handler's call shape.
        indexDashboard(dashboard, project, null, null, null);
        indexProject(project);
    }

    private void handleWorksheetChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        Worksheet worksheet = worksheetsService.getWorksheetOrNull(e.projectKey, e.objectId);
        // A missing worksheet is deleted from the index, and the project is reindexed either way.
        if (worksheet == null) {
            delete(ITaggingService.TaggableType.STATISTICS_WORKSHEET, e.projectKey, e.objectId);
        } else {
            indexWorksheet(worksheet, project);
        }
        indexProject(project);
    }

    private void handleFlowZoneChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        var project = projectsService.getOrNullUnsafe(e.projectKey);
        var zone = zonesDAO.getOrNull(e.projectKey, e.objectId);
        // A missing zone is deleted from the index, and the project is reindexed either way.
        if (zone == null) {
            delete(ITaggingService.TaggableType.FLOW_ZONE, e.projectKey, e.objectId);
        } else {
            indexZone(zone, project);
        }
        indexProject(project);
    }

    private void handleKnowledgeBankChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        var project = projectsService.getOrNullUnsafe(e.projectKey);
        var knowledgeBank = retrievableKnowledgeDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        // A missing knowledge bank is deleted under RETRIEVABLE_KNOWLEDGE, and the project is
        // reindexed either way.
        if (knowledgeBank == null) {
            delete(ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, e.projectKey, e.objectId);
        } else {
            indexKnowledgeBank(knowledgeBank, project);
        }
        indexProject(project);
    }

    /**
     * Deletes or indexes the code studio object only; the project entry is not refreshed here.
     */
    private void handleCodeStudioChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        var codeStudioObject = codeStudioObjectsService.getOrNull(e.projectKey, e.objectId);
        if (codeStudioObject == null) {
            delete(ITaggingService.TaggableType.CODE_STUDIO, e.projectKey, e.objectId);
        } else {
            indexCodeStudioObject(codeStudioObject, project);
        }
    }

    /**
     * Declares only IOException and InterruptedException, narrower than the other handlers.
     */
    private void handleAgentReviewChange(final TaggableObjectChangedEvent e) throws IOException, InterruptedException {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        var agentReview = agentReviewsDAO.getOrNullUnsafe(e.projectKey, e.objectId);

        // A missing review is deleted from the index, and the project is reindexed either way.
        if (agentReview == null) {
            delete(ITaggingService.TaggableType.AGENT_REVIEW, e.projectKey, e.objectId);
        } else {
            indexAgentReview(agentReview, project);
        }
        indexProject(project);
    }

}
