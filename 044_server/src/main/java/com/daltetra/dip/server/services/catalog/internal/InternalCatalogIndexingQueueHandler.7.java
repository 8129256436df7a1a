package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.coremodel.AppManifest;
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
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsByItem;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.lambda.mgmt.LambdaServicesCRUDService;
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
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fills the internal catalog index from each project's items. Every item category is listed and
 * indexed by its own block, and item counts are collected along the way for the project entry.
 */
public class InternalCatalogIndexingQueueHandler  extends AbstractIndexingQueueHandler {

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
    private CodeStudioObjectsService codeStudioObjectsService;
    @Autowired
    private ReportsService reportsService;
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
    private DataCollectionsService dataCollectionService;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private PromptStudioDAO promptStudioDAO;
    @Autowired
    private AgentToolsDAO agentToolsDAO;
    @Autowired
    private SemanticModelsDAO semanticModelsDAO;
    @Autowired
    private LambdaServicesCRUDService lambdaServicesCRUDService;
    @Autowired
    private AppsService appsService;


    /**
     * Read once when the class loads, from a comma-separated parameter. Changing the list only
     * takes effect after a restart.
     */
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));

    private IndexationCache cache = new IndexationCache();

    /**
     * Indexes everything that is in the project: indexes all internal items, and the project object itself.
     */
    private void indexWholeProject(SerializedProject project, @Nullable DataCollectionsByItem dataCollectionsByItem) throws Exception {
        long before = System.currentTimeMillis();

        // The skip checks return before anything is listed. A skipped project gets no item
        // entries, no project entry and no timing log.
        if (ignoredProjects.contains(project.projectKey)) {
            logger.infoV("Skipping indexation of project %s", project.projectKey);
            return;
        }

        // The constant is on the left of equals, so a null projectType falls through instead of
        // throwing.
        if (SerializedProject.ProjectType.BUSINESS_APP.equals(project.projectType)) {
            logger.infoV("Skipping indexation of Business Application instance %s", project.projectKey);
            return;
        }

        // isTemporaryAppInstance is a boxed Boolean. The null check keeps the unboxing from
        // throwing, and a null value counts as not temporary.
        if (project.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && project.isTemporaryAppInstance != null && project.isTemporaryAppInstance) {
            logger.infoV("Skipping indexation of temporary application instance %s", project.projectKey);
            return;
        }

        logger.debug("Indexing whole project " + project.projectKey);

        // A caller indexing many projects can pass one precomputed map. When it is null, the full
        // by-item listing is fetched here, once per project, and shared by all datasets below.
        DataCollectionsByItem dataCollectionsBI = dataCollectionsByItem == null ? dataCollectionService.listByItemUnsafe() : dataCollectionsByItem;

        // Each count goes up only after its item is indexed. The finished counts are stored with
        // the project entry.
        InternalDataCatalogService.ProjectItemCounts counts = new InternalDataCatalogService.ProjectItemCounts();
        counts.numTasks = countTasks(project);

        // Each category has its own try block. A failure stops the rest of that category only, and
        // its count keeps just the items handled before the error. The other categories still run,
        // and the project entry is still written.
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.datasets")) {
            for (SerializedDataset dataset : datasetsDAO.listUnsafe(project.projectKey)) {
                List<DataCollection> dataCollectionsOfDataset = dataCollectionsBI.getDataCollectionsOfDataset(project.projectKey, dataset.name);
                indexDataset(dataset, project, true, dataCollectionsOfDataset);
                counts.numDatasets++;
            }
        } catch (Exception e) {
            logger.error("Failed to index datasets", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.recipes")) {
            for (SerializedRecipe recipe : recipesDAO.listUnsafe(project.projectKey)) {
                // The payload may be null, and indexRecipe receives it as is.
                String payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
                indexRecipe(recipe, project, payload);
                counts.numRecipes++;
            }
        } catch (Exception e) {
            logger.error("Failed to index recipes", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.jupyterNotebooks")) {
            for (JupyterUtils.JupyterNotebookListEntry jupyterNotebook : jupyterService.listSimple(DSSAuthCtx.newNone(), project.projectKey)) {
                indexJupyterNotebook(jupyterNotebook, project);
                // Jupyter, SQL and search notebooks all add to the same numNotebooks total.
                counts.numNotebooks++;
            }
        } catch (Exception e) {
            logger.error("Failed to index jupyter notebooks", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.sqlNotebooks")) {
            for (SQLNotebook sqlNotebook: sqlNotebooksDAO.listUnsafe(project.projectKey)) {
                indexSQLNotebook(sqlNotebook, project);
                counts.numNotebooks++;
            }
        } catch (Exception e) {
            logger.error("Failed to index sql notebooks", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.searchNotebooks")) {
            for (SearchNotebook searchNotebook: searchNotebooksDAO.listUnsafe(project.projectKey)) {
                indexSearchNotebook(searchNotebook, project);
                counts.numNotebooks++;
            }
        } catch (Exception e) {
            logger.error("Failed to index search notebooks", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.analyses")) {
            for (AnalysisCoreParams.AnalysisListItem analysis : analysisCRUDService.listHeadsUnsafe(project.projectKey, null, true)) {
                // The mandatory core params are loaded per analysis. If one is missing, the catch
                // below ends the analyses block and drops the remaining analyses.
                AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(analysis.projectKey, analysis.id);
                indexAnalysis(analysis, acp, project);
                counts.numAnalyses++;
                // numModels sums ML tasks from analyses here and saved models through
                // incrementModelsCount. With 2 analyses of 3 tasks each and 1 saved model counted
                // as one, the total would be 7.
                counts.numModels += analysis.nbMLTasks;
            }
        } catch (Exception e) {
            logger.error("Failed to index analyses", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.webApps")) {
            for (WebApp webApp: webAppsService.listUnsafe(project.projectKey)) {
                indexWebApp(webApp, project);
                counts.numWebApps++;
            }
        } catch (Exception e) {
            logger.error("Failed to index webapps", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.codeStudios")) {
            for (CodeStudioObject codeStudioObject: codeStudioObjectsService.listUnsafe(project.projectKey)) {
                indexCodeStudioObject(codeStudioObject, project);
                counts.numCodeStudios++;
            }
        } catch (Exception e) {
            logger.error("Failed to index code studios", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.reports")) {
            for (Report report: reportsService.listUnsafe(project.projectKey)) {
                indexReport(report, project);
                counts.numReports++;
            }
        } catch (Exception e) {
            logger.error("Failed to index reports", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.savedModels")) {
            for (SavedModel savedModel : savedModelsDAO.listUnsafe(project.projectKey)) {
                indexSavedModel(savedModel, project);
                incrementModelsCount(savedModel, counts);
            }
        } catch (Exception e) {
            logger.error("Failed to index saved models", e);
        }

        // Agent tools, semantic models and lambda services are indexed but not counted in the
        // project entry.
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.agentTools")) {
            for (AgentTool agentTool: agentToolsDAO.listUnsafe(project.projectKey)) {
                indexAgentTool(agentTool, project);
            }
        } catch (Exception e) {
            logger.error("Failed to index agent tools", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.semanticModels")) {
            for (SemanticModel semanticModel: semanticModelsDAO.listUnsafe(project.projectKey)) {
                indexSemanticModel(semanticModel, project);
            }
        } catch (Exception e) {
            logger.error("Failed to index semantic models", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.lambdaServices")) {
            for (LambdaService lambdaService : lambdaServicesCRUDService.list(project.projectKey)) {
                indexLambdaService(lambdaService, project);
            }
        } catch (Exception e) {
            logger.error("Failed to index lambda services", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.modelEvaluationStores")) {
            for (ModelEvaluationStore modelEvaluationStore : modelEvaluationStoresCRUDService.listUnsafe(project.projectKey)) {
                indexModelEvaluationStore(modelEvaluationStore, project);
                // Only GENAI_EVALUATION_STORE goes to the GenAI count. Every other type, including
                // any new one, falls to numModelEvaluationStores.
                switch (modelEvaluationStore.getIndexableType()) {
                    case GENAI_EVALUATION_STORE:
                        counts.numGenAiEvaluationStores++;
                        break;
                    default:
                        counts.numModelEvaluationStores++;
                }
            }
        } catch (Exception e) {
            logger.error("Failed to index model evaluation store", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.modelEvaluationComparators")) {
            for (ModelComparison modelComparison : modelComparisonsCRUDService.list(project.projectKey)) {
                indexModelComparison(modelComparison, project);
                // Same split as for stores: only GENAI_COMPARISON counts as GenAI, and everything
                // else counts as a model comparison.
                switch (modelComparison.getIndexableType()) {
                    case GENAI_COMPARISON:
                        counts.numGenAiEvaluationComparators++;
                        break;
                    default:
                        counts.numModelEvaluationComparators++;
                }
            }
        } catch (Exception e) {
            logger.error("Failed to index model comparisons", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.managedFolders")) {
            for (ManagedFolder managedFolder: managedFolderDAO.listUnsafe(project.projectKey)) {
                indexManagedFolder(managedFolder, project);
                counts.numManagedFolders++;
            }
        } catch (Exception e) {
            logger.error("Failed to index managed folders", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.scenarios")) {
            for (Scenario scenario: scenariosService.listUnsafe(project.projectKey)) {
                indexScenario(scenario, project);
                counts.numScenarios++;
            }
        } catch (Exception e) {
            logger.error("Failed to index scenarios", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.articles")) {
            for (Article article: wikisService.listArticlesUnsafe(project.projectKey)) {
                // The article payload may be null and is passed through unchanged.
                String payload = wikisService.getArticlePayloadOrNull(article.projectKey, article.id);
                indexArticle(article, project, payload);
                counts.numWikiArticles++;
            }
        } catch (Exception e) {
            logger.error("Failed to index articles", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.statisticsWorksheets")) {
            for (Worksheet worksheet: worksheetsService.listUnsafe(project.projectKey)) {
                indexWorksheet(worksheet, project);
                counts.numStatisticsWorksheets++;
            }
        } catch (Exception e) {
            logger.error("Failed to index worksheets", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.zones")) {
            for (Zone zone: zonesDAO.listUnsafe(project.projectKey)) {
                indexZone(zone, project);
                counts.numFlowZones++;
            }
        } catch (Exception e) {
            logger.error("Failed to index zones", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.labelingTasks")) {
            for (LabelingTask labelingTask: labelingTasksDAO.listUnsafe(project.projectKey)) {
                indexLabelingTask(labelingTask, project);
                counts.numLabelingTasks++;
            }
        } catch (Exception e) {
            logger.error("Failed to index labeling tasks", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.knowledgeBanks")) {
            for (RetrievableKnowledge knowledgeBank: retrievableKnowledgeDAO.listUnsafe(project.projectKey)) {
                indexKnowledgeBank(knowledgeBank, project);
                counts.numKnowledgeBanks++;
            }
        } catch (Exception e) {
            logger.error("Failed to index knowledge banks", e);
        }


        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.agentReviews")) {
            for (AgentReview agentReview: agentReviewsDAO.listUnsafe(project.projectKey)) {
                indexAgentReview(agentReview, project);
                counts.numAgentReviews++;
            }
        } catch (Exception e) {
            logger.error("Failed to index agent reviews", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.promptStudios")) {
            for (PromptStudio promptStudio: promptStudioDAO.listUnsafe(project.projectKey)) {
                indexPromptStudio(promptStudio, project);
                counts.numPromptStudios++;
            }
        } catch (Exception e) {
            logger.error("Failed to index prompt studios", e);
        }

        // Dashboards

        Set<String> dashboardAuthorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DASHBOARD, null);
        // These permission sets are computed once and shared by every insight and dashboard in the
        // project. They sit outside any try block, so an exception here skips insights,
        // dashboards, the project entry and the app entries.
        Set<String> dashboardReaderGroups = getDashboardReaderGroups(project);
        Set<String> dashboardReaderUsers =getDashboardReaderUsers(project);

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.insights")) {
            for (Insight insight: insightsService.listUnsafe(project.projectKey)) {
                indexInsight(insight, project, dashboardAuthorizedMembers, dashboardReaderGroups, dashboardReaderUsers);
                counts.numInsights++;
            }
        } catch (Exception e) {
            logger.error("Failed to index insights", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.dashboards")) {
            for (Dashboard dashboard: dashboardsService.listUnsafe(project.projectKey)) {
                indexDashboard(dashboard, project, dashboardAuthorizedMembers, dashboardReaderGroups, dashboardReaderUsers);
                counts.numDashboards++;
            }
        } catch (Exception e) {
            logger.error("Failed to index dashboards", e);
        }

        // Regular project indexation, unless error occurs
        indexProject(project, counts);

        // App-specific indexation
        if (appsService.isActiveAppTemplate(TransactionContext.retrieveRead(), project)) {
            // This call runs only for an active app template. A failure here propagates after the
            // project entry has already been written.
            AppManifest appManifest = appsService.getManifestFromProjectUnsafeWithId_T(project.projectKey);
            // Only index App for Projects (TaggableObject) but not for TaggableObjectType.RECIPE
            if (appManifest.useAsRecipeSettings == null) {
                // Here index app in Setup Project and Workspaces
                TaggableObjectsService.TaggableObjectRef appIdRef = buildTorRefWithCorrectAppId(project.projectKey, ITaggingService.TaggableType.PROJECT, appManifest.id, null);
                // The app is indexed once for its setup project. The workspace loop below adds one
                // more entry per workspace that holds it.
                indexApp(appManifest, project, appIdRef, null, null);
                // The cache is keyed by the app ref. A null result means no workspace was recorded
                // for this app, and no workspace entries are made.
                List<Workspace> workspaces = cache.workspacesCache.get(appIdRef);
                if (workspaces != null) {
                    for (Workspace workspace : workspaces) {
                        // Only the first app object in the workspace that resolves to this project
                        // is used. Its custom name labels the entry, and later duplicates in the
                        // same workspace are ignored.
                        Optional<Workspace.WorkspaceObject> appFound = workspace.workspaceObjects.stream().filter(wo -> WorkspacesService.isApp(wo) && Objects.equals(AppsService.getProjectKey(wo.appId), project.projectKey)).findFirst();
                        if (appFound.isPresent()) {
                            // The workspace key is added to the app ref, so each workspace gets
                            // its own entry rather than overwriting the setup-project one.
                            TaggableObjectsService.TaggableObjectRef workspaceObjectAppRef = new TaggableObjectsService.TaggableObjectRef(appIdRef, workspace.workspaceKey);
                            indexApp(appManifest, project, workspaceObjectAppRef, workspace, appFound.get().customName);
                        }
                    }
                }
            }
        }
        long after = System.currentTimeMillis();
        // The elapsed time covers all categories, the project entry and any app entries, including
        // categories that failed and were logged.
        logger.debugV("Done indexing whole project %s (t=%dms)", project.projectKey, after - before);
    }

}
