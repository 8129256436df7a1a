package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.Zone;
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
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Queue handler that loads each taggable object named by a reference and writes its search
 * document into the internal Lucene index. A failed load is logged and that object is skipped, so
 * one broken object never stops the rest of the queue.
 */
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {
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
    private JupyterService jupyterService;

    @Autowired
    private SQLNotebooksDAO sqlNotebooksDAO;

    @Autowired
    private SearchNotebooksDAO searchNotebooksDAO;

    @Autowired
    private AnalysisCRUDService analysisCRUDService;

    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    @Autowired
    private InsightsService insightsService;

    @Autowired
    private DashboardsService dashboardsService;

    @Autowired
    private WebAppsService webAppsService;

    @Autowired
    private ReportsService reportsService;

    @Autowired
    private DiscussionsService discussionsService;

    @Autowired
    private ScenariosService scenariosService;

    @Autowired
    private WikisService wikisService;

    @Autowired
    private WorksheetsService worksheetsService;

    @Autowired
    private ZonesDAO zonesDAO;

    @Autowired
    private ModelComparisonsCRUDService modelComparisonsCRUDService;

    @Autowired
    private WorkspacesService workspacesService;

    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    private PromptStudioDAO promptStudioDAO;

    /**
     * Picks the LuceneIndexManager bean named internalIndexManager; every document built here is
     * pushed to that index.
     */
    @Autowired
    @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;

    /**
     * Read once when the class is loaded and defaults to true. Changing the setting needs a
     * restart to take effect.
     */
    private static final boolean INDEX_DISCUSSIONS = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.discussions.enabled", true);

    /**
     * A null project key does nothing. The read transaction stays open for the whole loop, so the
     * listing and every workspace indexed from it run in one transaction.
     */
    private void reindexAllWorkspacesForProject(String projectKey) throws IOException, InterruptedException {
        if (projectKey == null) return;

        try (Transaction tx = transactionService.beginRead()) {
            List<Workspace> workspaces = workspacesService.listAllWorkspaceForProject(projectKey);

            for (Workspace workspace : workspaces) {
                // indexWorkspace logs its own failures and never throws, so one bad workspace does
                // not stop the others.
                indexWorkspace(workspace);

            }
        }
    }

    /**
     * Null is skipped. Any exception while building or pushing the document is logged with the
     * workspace key and not rethrown.
     */
    private void indexWorkspace(Workspace workspace) {
        if (workspace == null) {
            return;
        }
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(workspace, null, null);

            // Index the names of the objects contained in the workspace
            doc.addStrings("workspaceObjectNames", collectWorkspaceObjectNames(workspace));

            doc.addString("color", workspace.color);

            pushToIndex(doc, internalIndexManager);
        } catch (Exception e) {
            logger.error("Failed to index workspace: " + workspace.workspaceKey, e);
        }
    }

    /**
     * Collects names into a set, so two objects with the same resolved display name give one
     * entry. A null object list gives an empty set and a warning. Null entries are skipped with a
     * warning.
     */
    private Set<String> collectWorkspaceObjectNames(Workspace workspace) {
        Set<String> names = new HashSet<>();
        if (workspace.workspaceObjects == null) {
            logger.warn("Workspace objects is null for workspace " + workspace.workspaceKey);
            return names;
        } else {
            for (Workspace.WorkspaceObject workspaceObject : workspace.workspaceObjects) {
                if (workspaceObject == null) {
                    logger.warn("Workspace object is null for workspace " + workspace.workspaceKey);
                    continue;
                }
                // Only values that addValueInListIfNotBlank accepts end up in the set.
                addValueInListIfNotBlank(workspacesService.getResolvedDisplayName(workspaceObject), names);
            }
            return names;
        }
    }

    /**
     * Does nothing when discussions indexing is disabled or when the workspace or reference is
     * null. The whole loop sits in one try, so an exception on one discussion skips the remaining
     * discussions for this object.
     */
    private void indexWorkspaceObjectDiscussions(Workspace workspace, TaggableObjectsService.TaggableObjectRef tor, SerializedProject project) {
        if (!INDEX_DISCUSSIONS || workspace == null || tor == null) {
            return;
        }
        try {
            List<Discussion> discussions =  discussionsService.getForObject(tor);
            for (Discussion discussion : discussions) {
                // Each discussion is enriched before it is indexed, so the document is built from
                // the enriched object.
                discussionsService.enrich(discussion);
                indexDiscussion(discussion, tor, project, workspace);
            }
        } catch (Exception e) {
            logger.error("Failed to index discussion on workspace object " + tor, e);
        }
    }

    /**
     * Every type's fetch has its own try. A failed or empty fetch is logged and the object is not
     * indexed. Types without a case fall through the switch and are ignored. Exceptions thrown by
     * the index methods themselves are not caught here.
     */
    private void indexTaggableObject(SerializedProject project, TaggableObjectsService.TaggableObjectRef tor) throws IOException {
        switch(tor.type) {
            case PROJECT:
                // Indexes the project passed in by the caller; no lookup by tor.id is made.
                indexProject(project);
                break;
            case DATASET:
                SerializedDataset dataset = null;
                try {
                    // The cast sits inside the try, so an object of an unexpected class is logged
                    // and skipped like a failed read.
                    dataset = (SerializedDataset) datasetsDAO.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get dataset " + tor.projectKey + "." + tor.id, e);
                }
                if (dataset != null) {
                    indexDataset(dataset, project, false, null);
                }
                break;
            case RECIPE:
                SerializedRecipe recipe = null;
                try {
                    recipe = (SerializedRecipe) recipesDAO.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get recipe " + tor.projectKey + "." + tor.id, e);
                }

                // The payload may be null and is still passed to indexRecipe. If reading it
                // throws, the recipe is not indexed at all, even when the recipe itself loaded.
                String payload;
                try {
                    payload = recipesDAO.getPayloadOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get recipe payload " + tor.projectKey + "." + tor.id, e);
                    break;
                }
                if (recipe != null) {
                    indexRecipe(recipe, project, payload);
                }
                break;
            case SQL_NOTEBOOK:
                SQLNotebook notebook = null;
                try {
                    notebook = (SQLNotebook) sqlNotebooksDAO.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get sql notebook " + tor.projectKey + "." + tor.id, e);
                }
                if (notebook != null) {
                    indexSQLNotebook(notebook, project);
                }
                break;
            case SEARCH_NOTEBOOK:
                SearchNotebook searchNotebook = null;
                try {
                    searchNotebook = (SearchNotebook) searchNotebooksDAO.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get search notebook " + tor.projectKey + "." + tor.id, e);
                }
                if (searchNotebook != null) {
                    indexSearchNotebook(searchNotebook, project);
                }
                break;
            case JUPYTER_NOTEBOOK:
                JupyterUtils.JupyterNotebookListEntry jnle = null;
                try {
                    jnle = jupyterService.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get jupyter notebook " + tor.projectKey + "." + tor.id, e);
                }
                if (jnle != null) {
                    indexJupyterNotebook(jnle, project);
                }
                break;
            case INSIGHT:
                Insight insight = null;
                try {
                    insight = insightsService.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get insight " + tor.projectKey + "." + tor.id, e);
                }
                if (insight != null) {
                    indexInsight(insight, project, null, null, null);
                }
                break;
            case DASHBOARD:
                Dashboard dashboard = null;
                try {
                    dashboard = dashboardsService.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get dashboard " + tor.projectKey + "." + tor.id, e);
                }
                if (dashboard != null) {
                    indexDashboard(dashboard, project, null, null, null);
                }
                break;
            case WEB_APP:
                WebApp webapp = null;
                try {
                    webapp = webAppsService.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get webapp " + tor.projectKey + "." + tor.id, e);
                }
                if (webapp != null) {
                    indexWebApp(webapp, project);
                }
                break;
            case REPORT:
                Report report = null;
                try {
                    report = reportsService.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get report " + tor.projectKey + "." + tor.id, e);
                }
                if (report != null) {
                    indexReport(report, project);
                }
                break;
            case ANALYSIS:
                // Both the core params and the head item are needed. If either read fails, the
                // analysis is skipped. The second read is still attempted when the first one
                // fails.
                AnalysisCoreParams acp = null;
                AnalysisCoreParams.AnalysisListItem analysis = null;
                try {
                    acp = analysisCRUDService.getCoreMandatoryUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get analysis core params " + tor.projectKey + "." + tor.id, e);
                }
                try {
                    // The last argument is passed as true here.
                    analysis = analysisCRUDService.getHeadMandatoryUnsafe(tor.projectKey, tor.id, true);
                } catch (Exception e) {
                    logger.error("Failed to get analysis " + tor.projectKey + "." + tor.id, e);
                }
                if (acp != null && analysis != null) {
                    indexAnalysis(analysis, acp, project);
                }
                break;
            case SAVED_MODEL:
                SavedModel savedModel = null;
                try {
                    savedModel = (SavedModel) savedModelsDAO.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get saved model " + tor.projectKey + "." + tor.id, e);
                }
                if (savedModel != null) {
                    indexSavedModel(savedModel, project);
                }
                break;
            case MODEL_EVALUATION_STORE:
                ModelEvaluationStore modelEvaluationStore = null;
                try {
                    modelEvaluationStore = modelEvaluationStoresCRUDService.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get model evaluation store " + tor.projectKey + "." + tor.id, e);
                }
                if (modelEvaluationStore != null) {
                    indexModelEvaluationStore(modelEvaluationStore, project);
                }
                break;
            case MANAGED_FOLDER:
                ManagedFolder mf = null;
                try {
                    mf = (ManagedFolder) managedFolderDAO.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get managed folder " + tor.projectKey + "." + tor.id, e);
                }
                if (mf != null) {
                    indexManagedFolder(mf, project);
                }
                break;
            case SCENARIO:
                Scenario scenario = null;
                try {
                    scenario = scenariosService.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get scenario " + tor.projectKey + "." + tor.id, e);
                }
                if (scenario != null) {
                    indexScenario(scenario, project);
                }
                break;
            case ARTICLE:
                Article article = null;
                try {
                    article = wikisService.getArticleOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get article " + tor.projectKey + "." + tor.id, e);
                }
                if (article != null) {
                    // This read sits outside a try, so an exception here leaves
                    // indexTaggableObject instead of being logged. The payload may be null and is
                    // still passed on.
                    String articlePayload = wikisService.getArticlePayloadOrNull(tor.projectKey, tor.id);
                    indexArticle(article, project, articlePayload);
                }
                break;
            case STATISTICS_WORKSHEET:
                Worksheet worksheet = null;
                try {
                    worksheet = worksheetsService.getWorksheetOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get worksheet " + tor.projectKey + "." + tor.id, e);
                }
                if (worksheet != null) {
                    indexWorksheet(worksheet, project);
                }
                break;
            case MODEL_COMPARISON:
                ModelComparison modelComparison = null;
                try {
                    modelComparison = modelComparisonsCRUDService.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get model comparison " + tor.projectKey + "." + tor.id, e);
                }
                if (modelComparison != null) {
                    indexModelComparison(modelComparison, project);
                }
                break;
            case FLOW_ZONE:
                Zone zone = null;
                try {
                    zone = (Zone) zonesDAO.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get zone " + tor.projectKey + "." + tor.id, e);
                }
                if (zone != null) {
                    indexZone(zone, project);
                }
                break;
            case LABELING_TASK:
                LabelingTask labelingTask = null;
                try {
                    labelingTask = labelingTasksDAO.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get labeling task " + tor.projectKey + "." + tor.id, e);
                }
                if (labelingTask != null) {
                    indexLabelingTask(labelingTask, project);
                }
                break;
            case AGENT_REVIEW:
                AgentReview agentReview = null;
                try {
                    agentReview = agentReviewsDAO.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get agent review " + tor.projectKey + "." + tor.id, e);
                }
                if (agentReview != null) {
                    indexAgentReview(agentReview, project);
                }
                break;
            case RETRIEVABLE_KNOWLEDGE:
                RetrievableKnowledge knowledgeBank = null;
                try {
                    knowledgeBank = retrievableKnowledgeDAO.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get knowledge bank " + tor.projectKey + "." + tor.id, e);
                }
                if (knowledgeBank != null) {
                    indexKnowledgeBank(knowledgeBank, project);
                }
                break;
            case PROMPT_STUDIO:
                PromptStudio promptStudio = null;
                try {
                    promptStudio = promptStudioDAO.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get prompt studio " + tor.projectKey + "." + tor.id, e);
                }
                if (promptStudio != null) {
                    indexPromptStudio(promptStudio, project);
                }
                break;
        }
    }

    /**
     * Delegates to the four-argument overload with null as the last argument.
     */
    private void finishIndexingTaggableObject(TaggableObjectsService.TaggableObject to, SerializedProject project, LuceneDocBuilder doc) throws Exception {
        finishIndexingTaggableObject(to, project, doc, null);
    }
}
