package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.badges.ProjectTypeBadgesService;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.lambda.mgmt.LambdaServicesCRUDService;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.CatalogFlushRequestedEvent;
import com.daltetra.dip.server.notifications.backend.DataCollectionChangedEvent;
import com.daltetra.dip.server.notifications.backend.DatasetChangedEvent;
import com.daltetra.dip.server.notifications.backend.DatasetChartsChangedEvent;
import com.daltetra.dip.server.notifications.backend.DebugForceIndexProjectEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionClosedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionDeletedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionImportEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionReplyEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionUpdateEvent;
import com.daltetra.dip.server.notifications.backend.MeaningChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceDatastoryChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceDeletedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceLinkChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceObjectChangedEvent;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.projects.ProjectFeaturesUsageService;
import com.daltetra.dip.stories.service.StoriesDashboardsService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DebounceExecutor;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.docportal.PythonDocPortalService;
import com.daltetra.dip.server.notifications.backend.WorkspaceCreatedEvent;
import com.daltetra.dip.workspaces.Workspace;
import java.util.Objects;
import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.server.services.IndexableTypeUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;
import org.apache.commons.collections4.CollectionUtils;
import com.daltetra.dip.datacollections.AbstractDataCollectionItem;
import com.daltetra.dip.datacollections.DataCollectionDataset;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsByItem;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.stories.model.StoriesDashboard;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchNoDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.gson.JsonElement;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.util.JsonUtils;
import java.util.HashMap;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.utils.ExceptionUtils;
import java.util.stream.Collectors;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.sort.SortRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.recipes.shaker.ShakerRecipeParams;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.expr.CreateColumnWithGREL;
import com.daltetra.dip.shaker.processors.expr.FilterAndFlagOnCustomFormulaResult;
import com.daltetra.dip.shaker.processors.expr.GrokProcessor;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfDesc;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfRule;
import com.daltetra.dip.shaker.processors.udf.PythonParameter;
import java.util.Arrays;
import java.util.Collection;
import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.savedmodels.agents.AgentTypesRegistry;
import com.daltetra.dip.dashboards.insights.tiles.TextTileParams;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.variables.VariablesContext;
import com.google.gson.Gson;
import com.daltetra.dip.coremodel.Checklist;

/**
 * Applies catalog change events (projects, discussions, dataset charts, workspaces and their
 * links, stories and objects) to the internal Lucene index through internalIndexManager.
 *
 * Queue handler that loads each taggable object named by a reference and writes its search
 * document into the internal Lucene index. A failed load is logged and that object is skipped, so
 * one broken object never stops the rest of the queue.
 *
 * Turns catalog events into Lucene documents in the internal index, with one extra document per
 * workspace that references an object.
 *
 * Handlers that react to change events for catalog-indexed objects: each one refreshes
 * the search index entry for its object and, in most cases, the owning project.
 *
 * Keeps two Lucene indexes up to date: the internal catalog index for projects, workspaces,
 * stories, discussions and data collections, and a separate column index. It does this from change
 * events and from a complete reindex.
 *
 * Fills the internal catalog index from each project's items. Every item category is listed and
 * indexed by its own block, and item counts are collected along the way for the project entry.
 *
 * Builds the Lucene documents for the internal catalog: recipes, Jupyter, SQL and search
 * notebooks, and data collections. Each index method logs and swallows its own failure, so one bad
 * object never stops the others from being indexed.
 *
 * Each per-type method catches and logs its own exceptions, so one object that fails to index does
 * not stop the others.
 *
 * Builds catalog index documents for project objects. Most types go through
 * startIndexingTaggableObject and finishIndexingTaggableObject, but columns and meanings are built
 * directly and added to columnIndexManager. Every method catches and logs its own exceptions, so
 * one failing object never propagates an exception to the caller.
 *
 * Indexing queue handler for the internal catalog: counts project items, removes objects
 * from the Lucene indexes, and gathers workspaces, discussions, contributors and timeline
 * data used to enrich indexed objects.
 */
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

    /**
     * Injected by the SpringUtils autowire call in the constructor, which runs after the super
     * constructor, so none of these fields can be used before construction completes.
     */
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private LabelingTasksDAO labelingTasksDAO;
    @Autowired private AgentReviewsDAO agentReviewsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private JupyterService jupyterService;
    @Autowired private SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired private SearchNotebooksDAO searchNotebooksDAO;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private TimelinesService timelinesService;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private MeaningsService meaningsService;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private InsightsService insightsService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private CodeStudioObjectsService codeStudioObjectsService;
    @Autowired private ReportsService reportsService;
    @Autowired private ComputableFromRefService computableFromRefService;
    @Autowired private DiscussionsService discussionsService;
    @Autowired private ScenariosService scenariosService;
    @Autowired private WikisService wikisService;
    @Autowired private ArticlesDAO articlesDAO;
    @Autowired private WorksheetsService worksheetsService;
    @Autowired private EnrichmentService enrichmentService;
    @Autowired private ZonesDAO zonesDAO;
    @Autowired private ModelComparisonsCRUDService modelComparisonsCRUDService;
    @Autowired private ExposedObjectsService exposedObjectsService;
    @Autowired private WorkspacesService workspacesService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired private ProjectFeaturesUsageService projectFeaturesUsageService;
    @Autowired private DataCollectionsService dataCollectionService;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private PromptStudioDAO promptStudioDAO;
    @Autowired private ExploresService exploresService;
    @Autowired private AgentToolsDAO agentToolsDAO;
    @Autowired private SemanticModelsDAO semanticModelsDAO;
    @Autowired private LambdaServicesCRUDService lambdaServicesCRUDService;
    @Autowired private ProjectTypeBadgesService projectTypeBadgesService;
    @Autowired private AppsService appsService;
    @Autowired private VariablesService variablesService;
    @Autowired private StoriesDashboardsService storiesDashboardsService;
    /**
     * Analyzer for documents in the internal catalog index; columns and meanings are built with
     * columnLuceneMappingsAnalyzer instead.
     */
    @Autowired @Qualifier("internalMappingsAnalyzer") private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;
    /**
     * Analyzer used only for COLUMN and MEANING documents, which go to columnIndexManager.
     */
    @Autowired @Qualifier("columnMappingsAnalyzer") private LuceneMappingsAnalyzer columnLuceneMappingsAnalyzer;
    /**
     * Target of every document except columns and meanings; the delete helpers below also work on
     * this index unless they name columnIndexManager.
     */
    @Autowired @Qualifier("internalIndexManager") private LuceneIndexManager internalIndexManager;
    /**
     * Holds COLUMN and MEANING documents only; deleteColumnsForDataset, deleteColumnsForProject
     * and the meaning delete are the only removals that touch it.
     */
    @Autowired @Qualifier("columnIndexManager") private LuceneIndexManager columnIndexManager;

    /**
     * Builds the item counts for a project's catalog document without indexing anything, for the
     * single-project refresh done by indexProject(SerializedProject). Most counts are approximate
     * counts from the DAOs; notebooks add Jupyter, SQL and search notebooks together. Analyses are
     * listed so that numModels can add each analysis's ML task count, and saved models are listed
     * so that incrementModelsCount can split them by kind. indexWholeProject does not call this:
     * it builds its counts while it indexes each category.
     */
    public InternalDataCatalogService.ProjectItemCounts getProjectItemCounts(SerializedProject project) throws Exception {
        InternalDataCatalogService.ProjectItemCounts counts = new InternalDataCatalogService.ProjectItemCounts();
        counts.numDatasets = datasetsDAO.approximateCount(project.projectKey);
        counts.numRecipes = recipesDAO.approximateCount(project.projectKey);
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
        // Each analysis head adds one analysis, and its nbMLTasks are added to numModels, so a
        // project with two analyses holding 3 and 1 ML tasks gets numAnalyses 2 and numModels 4.
        for (AnalysisCoreParams.AnalysisListItem analysisHead : analysisCRUDService.listHeadsUnsafe(project.projectKey, null)) {
            counts.numAnalyses++;
            counts.numModels += analysisHead.nbMLTasks;
        }
        // Saved models are counted separately from ML tasks, split into fine-tuned models, agents
        // and other saved models.
        for (SavedModel savedModel : savedModelsDAO.listUnsafe(project.projectKey)) {
            incrementModelsCount(savedModel, counts);
        }
        // Open checklist tasks come from the project object itself, not from a DAO.
        counts.numTasks = countTasks(project);
        return counts;
    }

    /**
     * Any type other than FINE_TUNED_MODEL or AGENT is counted as a saved model, including types added
     * later.
     */
    private void incrementModelsCount(SavedModel savedModel, InternalDataCatalogService.ProjectItemCounts counts) {
        // The same switch on the indexable type drives indexSavedModel, so the counts and the
        // document kinds stay aligned.
        switch (savedModel.getIndexableType()) {
            case FINE_TUNED_MODEL:
                counts.numFineTunedModels++;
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
     * Counts checklist items not marked done across every checklist of the project. For example,
     * one checklist with three items of which one is done and a second with two undone items give
     * 4.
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
         * An id is required because the document is written under it; a builder without one fails
         * the precondition with an IllegalArgumentException, which the indexing methods' own catch
         * blocks log.
         */
        private void pushToIndex(LuceneDocBuilder doc, LuceneIndexManager indexManager) throws InterruptedException {
        // Checked before writing so that no document without an id reaches the index.
        Preconditions.checkArgument(doc.hasId(), "id not specified");
        indexManager.addDocument(doc);
    }


    /**
     * Removes everything the index holds for one project object: its main document, its discussion
     * documents at project level, its workspace-related documents and, depending on the type, its
     * columns and charts. A null type or id only logs a warning and deletes nothing.
     */
    private void delete(ITaggingService.TaggableType taggableType, String projectKey, String id) throws IOException, InterruptedException {
        if (taggableType != null && id != null) {
            // The key is built with a null workspace key, which is the key form of the object's
            // project-level document.
            final String objectKey = InternalDataCatalogHelper.objectKey(projectKey, taggableType, id, null);
            // The type filter is built from every indexable type the taggable type can map to, so
            // the delete finds the document whatever subtype it was indexed under.
            deleteById(internalIndexManager, objectTypeFilterQuery(taggableType, "_type"), objectKey);
            // Only discussions stored with an empty workspace key match this reference, because
            // the reference is built without a workspace key.
            deleteDiscussionsForObject(new TaggableObjectsService.TaggableObjectRef(projectKey, taggableType, id));
            deleteWorkspaceRelated(internalIndexManager, objectTypeFilterQuery(taggableType, "_type"), objectKey);
            // deleting a dataset also deletes all its columns
            if (taggableType == ITaggingService.TaggableType.DATASET) {
                deleteColumnsForDataset(projectKey, id);
            }
            // Removing a recipe or dataset changes the lineage fields (successors, ancestors,
            // recursive inputs and outputs) stored on other datasets of the project, so the whole
            // project is queued for a debounced reindex.
            if (taggableType == ITaggingService.TaggableType.RECIPE || taggableType == ITaggingService.TaggableType.DATASET) {
                indexWholeProjectDebounced(projectKey);
            }
            // Charts are stored with the owning dataset or analysis id as objectId, so they are
            // removed by that id.
            if (taggableType == ITaggingService.TaggableType.ANALYSIS || taggableType == ITaggingService.TaggableType.DATASET) {
                deleteChartsForObjectId(projectKey, id);
            }
        } else {
            logger.warnV("Invalid parameters while trying to delete document : taggableType=%s, projectKey=%s, id=%s", taggableType, projectKey, id);
        }
    }

    /**
     * Column documents live only in the column index and are matched on project, dataset name and
     * the COLUMN document type.
     */
    private void deleteColumnsForDataset(String projectKey, String datasetName) throws IOException, InterruptedException {
        deleteByQuery(columnIndexManager, storedColumnsForDatasetQuery(projectKey, datasetName));
    }

    /**
     * Removes discussion documents whose project, object type, object id and workspace key all
     * match the reference.
     */
    private void deleteDiscussionsForObject(TaggableObjectsService.TaggableObjectRef tor) throws IOException, InterruptedException {
        deleteByQuery(internalIndexManager, storedDiscussionsForObjectQuery(tor));
    }

    /**
     * Removes every document of the internal index whose projectKey.raw equals the key, including
     * the project document, its objects, charts, discussions and the workspace copies that carry
     * that project key.
     */
    private void deleteObjectsForProject(String projectKey) throws IOException, InterruptedException {
        deleteByQuery(internalIndexManager, storedObjectsForProjectQuery(projectKey));
    }

    /**
     * Same as deleteObjectsForProject but in the column index, restricted to COLUMN documents;
     * meaning documents are not project-scoped and stay.
     */
    private void deleteColumnsForProject(String projectKey) throws IOException, InterruptedException {
        deleteByQuery(columnIndexManager, storedColumnsForProjectQuery(projectKey));
    }

    /**
     * Used before charts are rewritten, because chart ids depend on each chart's position and a
     * shorter list would otherwise leave stale documents behind.
     */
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
        /**
         * Contributor logins per object, keyed by references that carry no workspace key.
         */
        Map<TaggableObjectsService.TaggableObjectRef, Collection<String>> contributorsCache = null;
        /**
         * Discussions per object; filled from every discussion in fillForAllObjects, or from a
         * single object in fillForObject_NT.
         */
        Map<TaggableObjectsService.TaggableObjectRef, List<Discussion>> discussionsCache = null;
        /**
         * Workspaces holding each object or app; read directly, with a null check, by the index
         * methods that write per-workspace copies, and without one by indexWholeProject and the
         * app-change handler.
         */
        Map<TaggableObjectsService.TaggableObjectRef, List<Workspace>> workspacesCache = null;

        /**
         * Fill caches for all objects of the given projects and workspaces
         */
        void fillForAllObjects(Collection<SerializedProject> projects, Collection<Workspace> workspaces) throws Exception {
            // Bulk fill used by indexAll and by whole-project reindexing: timeline data is
            // requested for all the given project keys at once, every discussion is read once, and
            // the workspace map is built by inverting each workspace's object list. The caller
            // must clear the cache afterwards, as indexAll and indexWholeProject(String) do in
            // their finally blocks.
            List<String> projectKeys = new ArrayList<>(projects.size());
            for (SerializedProject sp : projects) {
                projectKeys.add(sp.projectKey);
            }
            // filling caches

            logger.info("Reading timeline data");
            // Both timeline requests run under one metrics timer so the time spent reading
            // timeline data shows up as a single figure.
            try (DSSMetrics.TimeCtx mticx = DSSMetrics.timeCtx("catalog.indexAll.timelineRequests")) {
                creationAndUpdateInfoCache = timelinesService.getCreationAndUpdateInfoForAllObjects(projectKeys);
                contributorsCache = timelinesService.getContributorsForAllObjects(projectKeys);
            }

            logger.info("Reading discussions data");
            try (DSSMetrics.TimeCtx mticx = DSSMetrics.timeCtx("catalog.indexAll.discussionsRequests")) {
                // All discussions are loaded, not only those of the given projects, which lets any
                // object look up its discussions in the map.
                discussionsCache = discussionsService.getAllDiscussions();
            }

            // A new map replaces any earlier content, so workspaces gathered by a previous fill
            // are dropped.
            workspacesCache = new HashMap<>();
            for (Workspace workspace : workspaces) {
                for (Workspace.WorkspaceObject wo : workspace.workspaceObjects) {

                    // The reference is wrapped with a null workspace key, so every workspace that
                    // refers to the same object adds itself to one shared list.
                    if (wo.reference != null) {
                        workspacesCache.computeIfAbsent(new TaggableObjectsService.TaggableObjectRef(wo.reference, null), k -> {
                            return new ArrayList<>();
                        }).add(workspace);
                    }

                    // add apps
                    if (wo.appId != null) {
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
         * Never returns null: an unfilled cache or an object without discussions gives an empty
         * list, and a filled entry is copied, so callers may change the returned list without
         * touching the cache.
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
         * Like getDiscussions it never returns null, but it warns when the cache was not filled,
         * since contributors are expected to be preloaded before indexing.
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
            // A null result makes updateCreationData and updateModificationData fall back to the
            // timeline service for that object.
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
            // Replaces the whole workspace map with entries for this single object, so it must not
            // be called in the middle of a bulk reindex. It reads workspaces directly, so the
            // caller holds a read transaction; fillForObject_NT opens one for it.
            workspacesCache = new HashMap<>();

            // The workspace key of the incoming reference is dropped, so the entry sits under the
            // same key form that finishIndexingTaggableObject's callers look up with getRef().
            TaggableObjectsService.TaggableObjectRef taggableObjectRef = new TaggableObjectsService.TaggableObjectRef(tor.projectKey, tor.type, tor.id);

            for (String workspaceKey : workspacesService.listAllWorkspaceKeysContainingObject(tor.projectKey, tor.type, tor.id)) {
                // Blank keys and workspaces that can no longer be read are skipped, leaving the
                // entry absent rather than holding nulls.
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

            // For a project, workspaces that hold it as an app are filed under the application id
            // built from the project key, which is the key buildTorRefWithCorrectAppId produces
            // for the app-change handler.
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
            // Single-object fill used by change handlers: discussions of just this object, and
            // contributors and creation info only when the object has no workspace key. For an
            // object with a workspace key, creationAndUpdateInfoCache is left as it was, which
            // after clear() is null.
            discussionsCache = new HashMap<>();
            discussionsCache.put(tor, discussionsService.getForObject(tor));

            contributorsCache = new HashMap<>();
            if (StringUtils.isBlank(tor.workspaceKey)) //No Contributors for objects that are only present in workspace
            {
                contributorsCache.put(tor, timelinesService.getContributorsForObject(tor));
                creationAndUpdateInfoCache = new HashMap<>();
                HeadWithVersioningInfo head = timelinesService.getCreationAndUpdateInfo(tor);
                // Only a non-null head is stored, so getCreationAndUpdateInfo returns null and the
                // timeline fallback applies when the object has none.
                if (head != null) {
                    creationAndUpdateInfoCache.put(tor, head);
                }
            }

            // Opens its own read transaction for the workspace lookups, which is why callers may
            // invoke it outside one.
            try (Transaction t = transactionService.beginRead()) {
                fillWorkspaceCacheForObject_T(tor);
            }
        }

        /**
         * Resets every map to null; the getters then return empty lists or null, and the
         * per-workspace copies are skipped by callers that check workspacesCache for null.
         */
        void clear() {
            creationAndUpdateInfoCache = null;
            contributorsCache = null;
            discussionsCache = null;
            workspacesCache = null;
        }
    }

    // =============================================
    //  indexation
    // =============================================

    private void indexDashboard(Dashboard dashboard, SerializedProject project,
                                @Nullable Set<String> authorizedMembers,
                                @Nullable Set<String> dashboardReaderGroups,
                                @Nullable Set<String> dashboardReaderUsers) {
        // Builds the dashboard document with its page count, tile count, searchable page labels, a
        // small layout preview of the first page and dashboard reader lists. The three nullable
        // sets are precomputed once per project during whole-project indexing and recomputed here
        // when null. Any failure, including a dashboard without pages, is logged and leaves no
        // document.
        try {
            // listed is true only for projects on LEGACY permissions whose dashboard is marked
            // listed; any other permissions version stores false.
            boolean listed = project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY && dashboard.listed;

            LuceneDocBuilder doc = startIndexingTaggableObject(dashboard, project, authorizedMembers);
            doc.addString("owner", dashboard.owner);
            doc.addBoolean("listed", listed);
            doc.addInt("numPages", dashboard.pages.size());
            // Titles and text may contain project variables, so they are resolved with the
            // project's variables before being stored as labels.
            VariablesContext vc = variablesService.getForProject(dashboard.projectKey);

            int numTiles = 0;
            JsonArray jsonPageLabels = new JsonArray();
            for (DashboardPage page : dashboard.pages) {
                // Tiles are counted over each page's flattened tile list, so numTiles sums every
                // page.
                List<Tile> flattenedTileList = page.getFlattenedTileList();

                numTiles += flattenedTileList.size();
                String pageTitle = dashboardsService.getDisplayedText(page.title, vc);
                if (StringUtils.isNotBlank(pageTitle)) {
                    addPageLabel(jsonPageLabels, doc, page.id, null, "PAGE_TITLE", pageTitle);
                }

                for (Tile tile : flattenedTileList) {
                    // Null tiles are skipped, so they neither count toward labels nor fail the
                    // document.
                    if (tile == null) {
                        continue;
                    }

                    if (tile.tileType == Tile.TileType.INSIGHT) {
                        // An insight tile gets a label only when it has title options; its
                        // resolved title is used, or the insight's name when that title is blank
                        // or the insight cannot be found.
                        String tileTitle = null;
                        Insight insight = insightsService.getOrNullUnsafe(project.projectKey, tile.insightId);
                        if (tile.titleOptions != null) {
                            String insightName = insight == null ? null : insight.name;
                            tileTitle = StringUtils.defaultIfBlank(dashboardsService.getDisplayedText(tile.titleOptions.title, vc), insightName);
                        }
                        if (StringUtils.isNotBlank(tileTitle)) {
                            addPageLabel(jsonPageLabels, doc, page.id, tile.insightId, "INSIGHT_TITLE", tileTitle);
                        }
                    }
                    // A text tile can add two labels: one for its title and one for its body, each
                    // only when not blank after variable resolution.
                    if (tile.tileType == Tile.TileType.TEXT) {
                        if (tile.titleOptions != null) {
                            String textTileTitle = dashboardsService.getDisplayedText(tile.titleOptions.title, vc);
                            if (StringUtils.isNotBlank(textTileTitle)) {
                                addPageLabel(jsonPageLabels, doc, page.id, null, "TEXT_TILE_TITLE", textTileTitle);
                            }
                        }

                        if (tile.tileParams instanceof TextTileParams textTileParams) {
                            String textTileBody = dashboardsService.getDisplayedText(textTileParams.text, vc);
                            if (StringUtils.isNotBlank(textTileBody)) {
                                addPageLabel(jsonPageLabels, doc, page.id, null, "TEXT_TILE_BODY", textTileBody);
                            }
                        }
                    }
                }
            }

            // The miniature is taken from the first page's grid tiles only, and an empty page list
            // makes this lookup throw, which the catch logs.
            List<Tile.Box> miniatureBoxes = new ArrayList<>();
            List<String> insightTypes = new ArrayList<>();
            for (Tile tile : dashboard.pages.get(0).grid.tiles) {
                miniatureBoxes.add(tile.box);
                // Insight types are collected only for tiles that have one, so the boxes and
                // insightTypes lists can differ in length.
                if (tile.insightType != null) {
                    insightTypes.add(tile.insightType);
                }
            }

            doc.addInt("numTiles", numTiles);
            Gson gson = new Gson();
            // Stored as a JSON string of the form {"boxes": [...], "insightTypes": [...]}, built
            // by concatenating the two Gson outputs.
            doc.addString("miniatureBoxes", "{\"boxes\": " + gson.toJson(miniatureBoxes) + ", \"insightTypes\": " + gson.toJson(insightTypes) + "}");
            doc.addJson("pageLabels", gson.toJson(jsonPageLabels));
            // Reader groups and users come from the precomputed sets when given, otherwise from
            // the project's READ_DASHBOARDS permissions.
            doc.addStrings("authorized_dashboard_groups", (dashboardReaderGroups != null) ? dashboardReaderGroups : getDashboardReaderGroups(project));
            doc.addStrings("authorized_dashboard_users", (dashboardReaderUsers != null) ? dashboardReaderUsers : getDashboardReaderUsers(project));
            // Passing the cached workspaces makes finishIndexingTaggableObject write one extra
            // document per workspace holding this dashboard; with no filled cache no copies are
            // written.
            finishIndexingTaggableObject(dashboard, project, doc, cache.workspacesCache == null ? null : cache.workspacesCache.get(dashboard.getRef()));
        } catch (Exception e) {
            logger.error("Failed to index dashboard " + dashboard.getFullId(), e);
        }
    }

    /**
     * Appends one label object {pageId, labelType, title, optional insightId} to the JSON array
     * and also adds the title to the full-text field pageLabels.title. Labels with a blank title
     * or blank page id are dropped, so story sheets without a position add no labels.
     */
    private void addPageLabel(JsonArray jsonPageLabels, LuceneDocBuilder doc, @Nullable String pageId, @Nullable String insightId, String labelType, String title) {
        if (StringUtils.isBlank(title) || StringUtils.isBlank(pageId)) {
            return;
        }
        JsonObject jsonPageLabel = new JsonObject();

        jsonPageLabel.addProperty("pageId", pageId);
        jsonPageLabel.addProperty("labelType", labelType);
        jsonPageLabel.addProperty("title", title);
        if (StringUtils.isNotBlank(insightId)) {
            jsonPageLabel.addProperty("insightId", insightId);
        }

        jsonPageLabels.add(jsonPageLabel);
        doc.appendString("pageLabels.title", title);
    }

    /**
     * No workspace list is passed, so reports get only their project-level document.
     */
    private void indexReport(Report report, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(report, project);
            finishIndexingTaggableObject(report, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index report " + report.getFullId(), e);
        }
    }

    /**
     * The web app's type becomes its subtype, so its type field holds the subtype, its synonyms
     * and the web app type; workspace copies come from the cache when it is filled.
     */
    private void indexWebApp(WebApp webApp, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(webApp, project);
            addSubtypeData(doc, IndexableType.WEB_APP, webApp.type);
            finishIndexingTaggableObject(webApp, project, doc, cache.workspacesCache != null ? cache.workspacesCache.get(webApp.getRef()) : null);
        } catch (Exception e) {
            logger.error("Failed to index web app " + webApp.getFullId(), e);
        }
    }

    /**
     * Written without workspace copies, since no workspace list is passed.
     */
    private void indexCodeStudioObject(CodeStudioObject codeStudioObject, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(codeStudioObject, project);
            finishIndexingTaggableObject(codeStudioObject, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index code studio " + codeStudioObject.getFullId(), e);
        }
    }

    /**
     * Writes one column document into the column index, keyed by project, dataset name and column
     * name. Access and timeline data are taken from the owning dataset, so a column is visible to
     * the same members as its dataset. Does nothing when dku.catalog.indexColumns is false; a
     * failure is logged under the column key.
     */
    private void indexColumn(SchemaColumn column, SerializedProject project, SerializedDataset dataset, InternalDataCatalogService.TimelineDigest timeline, boolean isQuicklyShareable) {
        if (!INDEX_COLUMNS) {
            return;
        }

        // The column name takes the place of the object id in the key, so two columns of one
        // dataset never share a key.
        String objectKey = InternalDataCatalogHelper.objectKey(
                dataset.projectKey,
                dataset.name,
                column.getName(),
                null
        );
        try {
            String type = IndexableType.COLUMN.index();
            LuceneDocBuilder mainDocument = LuceneDocBuilder.from(type, columnLuceneMappingsAnalyzer, objectKey);
            // Members come from the dataset's project permissions plus the readers of projects the
            // dataset is exposed to, computed again for each column.
            Set<String> authorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DATASET, dataset.name);
            addAuthorizedMembersDataColumns(mainDocument, project, ITaggingService.TaggableType.DATASET, dataset.getId(), authorizedMembers);
            // Timeline fields are added directly, since a column document has no creation or
            // version fields to replace.
            addEditionDataFromTimelineColumns(mainDocument, timeline, type);
            mainDocument.addString("name", column.getName());
            mainDocument.addString("storedAs", column.getType().toString());
            mainDocument.addString("dataset", dataset.name);
            mainDocument.addBoolean("fromFeatureGroup", dataset.featureGroup);
            mainDocument.addString("description", column.comment);
            mainDocument.addString("shortDesc", dataset.shortDesc);
            mainDocument.addString("meaning", column.getMeaning());
            mainDocument.addString("projectKey", project.projectKey);
            mainDocument.addString("projectName", project.name);
            mainDocument.addStrings("tag", dataset.tags);
            mainDocument.addBoolean("isQuicklyShareable", isQuicklyShareable);
            // type and type_raw both receive the column's type string.
            mainDocument.addString("type", column.getTypeString());
            mainDocument.addString("type_raw", column.getTypeString());

            columnIndexManager.addDocument(mainDocument);
        } catch (Exception e) {
            logger.error("Failed to index column " + objectKey, e);
        }
    }

    /**
     * Writes a meaning document into the column index keyed by the meaning id; entries and
     * mappings are stored as JSON arrays only when present. A failure is logged and no document is
     * written.
     */
    private void indexMeaning(UserDefinedMeaning meaning) {
        try {
            String type = IndexableType.MEANING.index();
            LuceneDocBuilder doc = LuceneDocBuilder.from(type, columnLuceneMappingsAnalyzer, meaning.id);
            doc.addString("id", meaning.id);
            doc.addString("udm_type", meaning.type.name());
            doc.addString("description", meaning.description);
            doc.addString("label", meaning.label);
            doc.addString("pattern", meaning.pattern);
            if (meaning.entries != null) {
                JsonArray jsonEntries = new JsonArray();
                for (UserDefinedMeaning.Entry entry : meaning.entries) {
                    JsonObject jsonEntryElement = new JsonObject();
                    jsonEntryElement.addProperty("value", entry.value);
                    jsonEntryElement.addProperty("color", entry.color);
                    jsonEntries.add(jsonEntryElement);
                }
                doc.addJson("entries", gson.toJson(jsonEntries));
            }
            if (meaning.mappings != null) {
                JsonArray jsonMappings = new JsonArray();
                // Each mapping is stored as {"from": ..., "to": {"value": ..., "color": ...}}.
                for (UserDefinedMeaning.Mapping mapping : meaning.mappings) {
                    JsonObject jsonMappingsElement = new JsonObject();
                    jsonMappingsElement.addProperty("from", mapping.from);
                    JsonObject jsonMappingsToElement = new JsonObject();
                    jsonMappingsToElement.addProperty("value", mapping.to.value);
                    jsonMappingsToElement.addProperty("color", mapping.to.color);
                    jsonMappingsElement.add("to", jsonMappingsToElement);
                    jsonMappings.add(jsonMappingsElement);
                }
                doc.addJson("mappings", gson.toJson(jsonMappings));
            }

            columnIndexManager.addDocument(doc);
        } catch (Exception e) {
            logger.error("Failed to index meaning " + meaning.id, e);
        }
    }

    private void indexModelComparison(ModelComparison modelComparison, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(modelComparison, project);
            addSubtypeData(doc, IndexableType.MODEL_COMPARISON, modelComparison.getSubtype());
            finishIndexingTaggableObject(modelComparison, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index model comparison " + modelComparison.getFullId(), e);
        }
    }

    /**
     * The worksheet's input dataset smart name is stored as its dataset field.
     */
    private void indexWorksheet(Worksheet worksheet, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(worksheet, project);
            doc.addString("dataset", worksheet.getDataSpec().inputDatasetSmartName);
            finishIndexingTaggableObject(worksheet, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index worksheet " + worksheet.getFullId(), e);
        }
    }

    private void indexZone(Zone zone, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(zone, project);
            finishIndexingTaggableObject(zone, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index zone " + zone.getFullId(), e);
        }
    }

    /**
     * Stores the labeling task's inputs and outputs as JSON arrays of {role, name, type}. The type
     * is resolved from each ref through computableFromRefService; when that lookup fails it is
     * logged and the element is kept without a type.
     */
    private void indexLabelingTask(LabelingTask task, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(task, project);
            JsonArray jsonInputs = new JsonArray();
            // Inputs are grouped by role name, and each item becomes one element carrying its
            // role.
            for (Map.Entry<String, LabelingTask.InputRole> role : task.inputs.entrySet()) {
                for (LabelingTask.LabelingTaskInput labelingTaskInput : role.getValue().items) {
                    JsonObject jsonInputElement = new JsonObject();
                    jsonInputElement.addProperty("role", role.getKey());
                    jsonInputElement.addProperty("name", labelingTaskInput.ref);
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(task.getProjectKey(), labelingTaskInput.ref);
                        jsonInputElement.addProperty("type", flowComputable.getType().name());
                    } catch (Exception e) {
                        logger.warnV("Unable to find a labeling task input type for computable %s: %s", labelingTaskInput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }
                    jsonInputs.add(jsonInputElement);
                }
            }
            doc.addJson("inputs", gson.toJson(jsonInputs));

            JsonArray jsonOutputs = new JsonArray();
            for (Map.Entry<String, LabelingTask.OutputRole> role : task.outputs.entrySet()) {
                for (LabelingTask.LabelingTaskOutput recipeOutput : role.getValue().items) {
                    String name = recipeOutput.ref;
                    String type = null;
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(task.getProjectKey(), recipeOutput.ref);
                        type = flowComputable.getType().name();
                    } catch (Exception e) {
                        logger.warnV("Unable to find a labeling task output type for computable %s: %s", recipeOutput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }

                    JsonObject jsonOutputElement = new JsonObject();
                    jsonOutputElement.addProperty("role", role.getKey());
                    jsonOutputElement.addProperty("name", name);
                    if (type != null) {
                        jsonOutputElement.addProperty("type", type);
                    }
                    jsonOutputs.add(jsonOutputElement);
                }
            }
            doc.addJson("outputs", gson.toJson(jsonOutputs));

            // The task's subtype drives the type and type_raw fields through addSubtypeData.
            addSubtypeData(doc, IndexableType.LABELING_TASK, task.getSubtype());
            finishIndexingTaggableObject(task, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index labeling task " + task.getFullId(), e);
        }
    }

    /**
     * Written without workspace copies, since no workspace list is passed.
     */
    private void indexAgentReview(AgentReview agentReview, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(agentReview, project);
            finishIndexingTaggableObject(agentReview, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index agent review " + agentReview.getFullId());
        }
    }

    /**
     * Written without workspace copies, since no workspace list is passed.
     */
    private void indexKnowledgeBank(RetrievableKnowledge knowledgeBank, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(knowledgeBank, project);
            finishIndexingTaggableObject(knowledgeBank, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index knowledge bank " + knowledgeBank.getFullId());
        }
    }

    /**
     * Written without workspace copies, since no workspace list is passed.
     */
    private void indexPromptStudio(PromptStudio promptStudio, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(promptStudio, project);
            finishIndexingTaggableObject(promptStudio, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index prompt studio " + promptStudio.getFullId());
        }
    }

    /**
     * Milliseconds the startup event sleeps before the initial full reindex, 15000 unless
     * dku.catalog.initialDelay is set. The settings below are read once when the class loads.
     */
    private static final int INITIAL_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.initialDelay", 15000);
    /**
     * Debounce period in milliseconds for whole-project and workspace reindexing, 30000 unless
     * dku.catalog.projectIndexingDebouncePeriod is set.
     */
    private static final int DEBOUNCE_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.projectIndexingDebouncePeriod", 30000);
    /**
     * When false, indexColumn returns at once and the column index receives only meanings.
     */
    private static final boolean INDEX_COLUMNS = ApplicationConfigurator.getParams()
            .getBoolParam("dku.catalog.indexColumns", true);
    /**
     * When false, getTimeline returns null and objects keep the creation and version fields taken
     * from their own tags.
     */
    private static final boolean INDEX_TIMELINE = ApplicationConfigurator.getParams()
            .getBoolParam("dku.catalog.timeline.enabled", true);

    /**
     * When false, no discussion documents are written and objects carry no discussion summary.
     */
    private static final boolean INDEX_DISCUSSIONS = ApplicationConfigurator.getParams()
            .getBoolParam("dku.catalog.discussions.enabled", true);

    /**
     * Synchronous counterpart of reindexAllWorkspacesForProjectDebounced: rewrites the document of
     * every workspace holding objects of the project inside one read transaction. A null key does
     * nothing.
     */
    private void reindexAllWorkspacesForProject(String projectKey) throws IOException, InterruptedException {
        if (projectKey == null) return;

        try (Transaction tx = transactionService.beginRead()) {
            List<Workspace> workspaces = workspacesService.listAllWorkspaceForProject(projectKey);

            for (Workspace workspace : workspaces) {
                indexWorkspace(workspace);

            }
        }
    }

    /**
     * The workspace document carries its own permissions as members, the resolved names of its
     * objects and its color; it is pushed directly, without timeline or discussion data. Failures
     * are logged with the workspace key.
     */
    private void indexWorkspace(Workspace workspace) {
        if (workspace == null) {
            return;
        }
        try {
            // A null project is passed; startIndexingTaggableObject recognizes the Workspace and
            // takes members from its permissions.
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
     * Names go into a set, so objects with the same resolved name appear once; blank names are
     * dropped and null objects are logged and skipped.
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
                addValueInListIfNotBlank(workspacesService.getResolvedDisplayName(workspaceObject), names);
            }
            return names;
        }
    }

    /**
     * Discussions here are fetched from the discussion service rather than the cache, and each is
     * enriched and written with the workspace so its document carries the workspace key. Nothing
     * happens when discussions are disabled or either argument is null.
     */
    private void indexWorkspaceObjectDiscussions(Workspace workspace, TaggableObjectsService.TaggableObjectRef tor, SerializedProject project) {
        if (!INDEX_DISCUSSIONS || workspace == null || tor == null) {
            return;
        }
        try {
            List<Discussion> discussions =  discussionsService.getForObject(tor);
            for (Discussion discussion : discussions) {
                discussionsService.enrich(discussion);
                indexDiscussion(discussion, tor, project, workspace);
            }
        } catch (Exception e) {
            logger.error("Failed to index discussion on workspace object " + tor, e);
        }
    }

    /**
     * Reloads one project object from its reference and rewrites its document, used when a
     * discussion or workspace change needs the object refreshed. A load error is logged and that
     * object is skipped; an object that is not found is skipped silently. Types without a case
     * here, such as code studios, lambda services, agent tools and semantic models, are left as
     * they are.
     */
    private void indexTaggableObject(SerializedProject project, TaggableObjectsService.TaggableObjectRef tor) throws IOException {
        switch(tor.type) {
            case PROJECT:
                // A project reference rewrites the project document, recounting its items on the
                // way.
                indexProject(project);
                break;
            case DATASET:
                SerializedDataset dataset = null;
                try {
                    dataset = (SerializedDataset) datasetsDAO.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get dataset " + tor.projectKey + "." + tor.id, e);
                }
                if (dataset != null) {
                    // firstIndexing is false, so the dataset's old column documents are deleted
                    // before its columns are written again.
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

                // The payload is read even when the recipe could not be loaded; a payload error
                // ends the case without indexing.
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
                    // Null sets make indexInsight compute the members and dashboard readers
                    // itself.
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
                AnalysisCoreParams acp = null;
                AnalysisCoreParams.AnalysisListItem analysis = null;
                // Both the core params and the head are needed; if either fails to load, the
                // analysis is skipped.
                try {
                    acp = analysisCRUDService.getCoreMandatoryUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get analysis core params " + tor.projectKey + "." + tor.id, e);
                }
                try {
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
                    // The article payload is read outside the try, so an error here leaves
                    // indexTaggableObject as an exception instead of being logged.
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
     * Without a workspace list, no per-workspace copies are written.
     */
    private void finishIndexingTaggableObject(TaggableObjectsService.TaggableObject to, SerializedProject project, LuceneDocBuilder doc) throws Exception {
        finishIndexingTaggableObject(to, project, doc, null);
    }

    /**
     * Project keys from the CSV setting dku.catalog.ignoredProjects, read once at class load; most
     * indexing paths and change handlers return early for these projects.
     */
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));

    /**
     * Builds a recipe document whose code field holds the recipe's code or the expressions from
     * its visual settings, plus JSON input and output lists. Code recipes contribute their whole
     * payload; prepare recipes contribute the formulas of their script steps; grouping, topn,
     * pivot, vstack, window, split, sort, join and geojoin recipes contribute their filter,
     * computed column and custom expressions parsed from the payload. Other recipe types add no
     * code. Any failure is logged and no document is written.
     */
    private void indexRecipe(SerializedRecipe recipe, SerializedProject project, String payload) {
        if (ignoredProjects.contains(project.projectKey)) return;

        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(recipe, project);

            List<String> listCodeScripts = new ArrayList<>();
            // The params class is checked before the type string, so a code recipe uses its raw
            // payload whatever its type name.
            if(recipe.params instanceof CodeRecipeParams){
                // code recipe
                if (StringUtils.isNotBlank(payload)) {
                    listCodeScripts.add(payload);
                }
            } else if(recipe.params instanceof ShakerRecipeParams){
                // prepare recipe
                SerializedShakerScript params = JSON.parse(payload, SerializedShakerScript.class);
                listCodeScripts.addAll(getScriptStepsCodeExpressions(params.steps));
            } else if(recipe.type.equals("grouping")){
                GroupingRecipePayloadParams params = JSON.parse(payload, GroupingRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
                listCodeScripts.addAll(getCustomExpressionsForGroupingRecipe(params.values));
            } else if(recipe.type.equals("topn")){
                TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("pivot")){
                PivotRecipePayloadParams params = JSON.parse(payload, PivotRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("vstack")){
                VStackRecipePayloadParams params = JSON.parse(payload, VStackRecipePayloadParams.class);
                for(VStackRecipePayloadParams.InputDesc vInput : params.virtualInputs){
                    listCodeScripts.addAll(getFilterExpressions(vInput.preFilter));
                }
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
            } else if(recipe.type.equals("window")) {
                WindowRecipePayloadParams params = JSON.parse(payload, WindowRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
                listCodeScripts.addAll(getCustomExpressionsForWindowRecipe(params.values));
            } else if(recipe.type.equals("split")){
                SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
                for(SplitRecipePayloadParams.FilterSplitDesc filterSplit : params.filterSplits){
                    listCodeScripts.addAll(getFilterExpressions(filterSplit.filter));
                }
            } else if(recipe.type.equals("sort")){
                SortRecipePayloadParams params = JSON.parse(payload, SortRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("join")){
                JoinRecipePayloadParams params = JSON.parse(payload, JoinRecipePayloadParams.class);
                for(JoinInputDescBase virtualInput: params.virtualInputs){
                    listCodeScripts.addAll(getFilterExpressions(virtualInput.preFilter));
                    listCodeScripts.addAll(getComputedColumnsExpressions(virtualInput.computedColumns));
                }
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("geojoin")){
                GeoJoinRecipePayloadParams params = JSON.parse(payload, GeoJoinRecipePayloadParams.class);
                for(JoinInputDescBase virtualInput: params.virtualInputs){
                    listCodeScripts.addAll(getFilterExpressions(virtualInput.preFilter));
                    listCodeScripts.addAll(getComputedColumnsExpressions(virtualInput.computedColumns));
                }
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
            }
            // The code field is written only when at least one script or expression was found.
            if(!listCodeScripts.isEmpty())
                doc.addStrings("code", listCodeScripts);

            JsonArray jsonInputs = new JsonArray();
            // One input element per item in each role, with its role, ref and, when the ref
            // resolves, its computable type.
            for( Map.Entry<String, SerializedRecipe.InputRole> role : recipe.getInputsUnsafe().entrySet()){
                for(SerializedRecipe.RecipeInput recipeInput : role.getValue().items){
                    JsonObject jsonInputElement = new JsonObject();
                    jsonInputElement.addProperty("role", role.getKey());
                    jsonInputElement.addProperty("name", recipeInput.ref);
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(recipe.getProjectKey(), recipeInput.ref);
                        jsonInputElement.addProperty("type", flowComputable.getType().name());
                    } catch (Exception e) {
                        logger.warnV("Unable to find a recipe input type for computable %s: %s", recipeInput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }
                    jsonInputs.add(jsonInputElement);
                }
            }
            doc.addJson("inputs", gson.toJson(jsonInputs));

            JsonArray jsonOutputs = new JsonArray();
            for( Map.Entry<String, SerializedRecipe.OutputRole> role : recipe.getOutputsUnsafe().entrySet()){
                for(SerializedRecipe.RecipeOutput recipeOutput : role.getValue().items){
                    String name = recipeOutput.ref;
                    String type = null;
                    String id = null;
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(recipe.getProjectKey(), recipeOutput.ref);
                        type = flowComputable.getType().name();
                        // For an evaluation store output, the name and id stored come from the
                        // store itself rather than from the ref.
                        if(flowComputable instanceof FlowModelEvaluationStore) {
                            FlowModelEvaluationStore flowComputableMES = (FlowModelEvaluationStore) flowComputable;
                            name = flowComputableMES.getModelEvaluationStore().name;
                            id = flowComputableMES.getModelEvaluationStore().id;
                        }
                    } catch (Exception e) {
                        logger.warnV("Unable to find a recipe output type for computable %s: %s", recipeOutput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }

                    JsonObject jsonOutputElement = new JsonObject();
                    jsonOutputElement.addProperty("role", role.getKey());
                    jsonOutputElement.addProperty("name", name);
                    if (type !=null) {
                        jsonOutputElement.addProperty("type", type);
                    }
                    if(id != null){
                        jsonOutputElement.addProperty("id", id);
                    }
                    jsonOutputs.add(jsonOutputElement);
                }
            }
            doc.addJson("outputs", gson.toJson(jsonOutputs));

            // The recipe type drives the type and type_raw fields through addSubtypeData.
            addSubtypeData(doc, IndexableType.RECIPE, recipe.getType());

            finishIndexingTaggableObject(recipe, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index recipe " + recipe.getFullId(), e);
        }
    }

    /**
     * Group steps are expanded one level into their processor steps; steps of any other kind add
     * nothing.
     */
    private List<String> getScriptStepsCodeExpressions(List<ScriptStep> scriptStepList) {
        List<String> codeExpressions = new ArrayList<>();
        for(ScriptStep step : scriptStepList){
            if(step instanceof GroupScriptStep){
                GroupScriptStep groupScriptStep = (GroupScriptStep) step;
                for(ProcessorScriptStep processorScriptStep : groupScriptStep.steps){
                    codeExpressions.addAll(getProcessorScriptStepCodeExpressions(processorScriptStep));
                }
            } else if(step instanceof ProcessorScriptStep){
                ProcessorScriptStep processorScriptStep = (ProcessorScriptStep) step;
                codeExpressions.addAll(getProcessorScriptStepCodeExpressions(processorScriptStep));
            }
        }

        return codeExpressions;
    }

    /**
     * Takes the one code-like field of each supported processor: custom formula filters, GREL
     * column creation, Python source, Grok patterns, and for visual if rules the formulas of the
     * if actions, then each else-if's actions, then the else actions. Blank values are dropped and
     * other processors add nothing.
     */
    private List<String> getProcessorScriptStepCodeExpressions(ProcessorScriptStep processorScriptStep) {
        List<String> codeExpressions = new ArrayList<>();
        if(processorScriptStep.params instanceof FilterAndFlagOnCustomFormulaResult.Parameter){
            String expression = ((FilterAndFlagOnCustomFormulaResult.Parameter) processorScriptStep.params).expression;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if(processorScriptStep.params instanceof CreateColumnWithGREL.Parameter){
            String expression = ((CreateColumnWithGREL.Parameter) processorScriptStep.params).expression;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if(processorScriptStep.params instanceof PythonParameter){
            String expression = ((PythonParameter) processorScriptStep.params).pythonSourceCode;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if(processorScriptStep.params instanceof GrokProcessor.Parameter){
            String expression = ((GrokProcessor.Parameter) processorScriptStep.params).grokPattern;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if(processorScriptStep.params instanceof VisualIfRule.Parameter){
            VisualIfDesc visualIfDesc = ((VisualIfRule.Parameter) processorScriptStep.params).visualIfDesc;
            for(VisualIfDesc.Action action: visualIfDesc.ifThen.actions){
                addValueInListIfNotBlank(action.formula, codeExpressions);
            }
            // The else-if branches are flattened into one list of actions, kept in branch order.
            for(VisualIfDesc.Action action: visualIfDesc.elseIfThens.stream().map((e) -> e.actions).flatMap(Collection::stream).toList()){
                addValueInListIfNotBlank(action.formula, codeExpressions);
            }
            for(VisualIfDesc.Action action: visualIfDesc.elseActions){
                addValueInListIfNotBlank(action.formula, codeExpressions);
            }
        }

        return codeExpressions;
    }

    /**
     * Gives a one-element list holding the filter's raw expression, or an empty list when the
     * expression is blank.
     */
    List<String> getFilterExpressions(FilterDesc filterDesc) {
        String preFilterExpression = FilterDescUtils.getRawExpression(filterDesc);
        if(StringUtils.isNotBlank(preFilterExpression)){
            return Arrays.asList(preFilterExpression);
        }
        return new ArrayList<>();
    }

    /**
     * A null value list gives an empty list; blank custom expressions are skipped.
     */
    private List<String> getCustomExpressionsForGroupingRecipe(List<GroupingRecipePayloadParams.GroupingValue> groupingValues) {
        List<String> listCustomExpressions = new ArrayList<>();
        if(groupingValues != null){
            for(GroupingRecipePayloadParams.GroupingValue colValue: groupingValues){
                addValueInListIfNotBlank(colValue.customExpr, listCustomExpressions);
            }
        }
        return listCustomExpressions;
    }

    /**
     * Same as the grouping variant, for window recipe values.
     */
    private List<String> getCustomExpressionsForWindowRecipe(List<WindowRecipePayloadParams.WindowValue> groupingValues) {
        List<String> listCustomExpressions = new ArrayList<>();
        if(groupingValues != null){
            for(WindowRecipePayloadParams.WindowValue colValue: groupingValues){
                addValueInListIfNotBlank(colValue.customExpr, listCustomExpressions);
            }
        }
        return listCustomExpressions;
    }

    /**
     * A null computed column list gives an empty list; blank expressions are skipped.
     */
    private List<String> getComputedColumnsExpressions(List<ComputedColumn> computedColumns) {
        List<String> listComputedColExpr = new ArrayList<>();
        if(computedColumns != null){
            for(ComputedColumn computedCol: computedColumns){
                addValueInListIfNotBlank(computedCol.expr, listComputedColExpr);
            }
        }
        return listComputedColExpr;
    }

    /**
     * Shared by every collector here, so blank strings never reach a code, expression or name
     * list.
     */
    private static void addValueInListIfNotBlank(String newValue, Collection<String> list){
        if(StringUtils.isNotBlank(newValue)){
            list.add(newValue);
        }
    }

    /**
     * Beyond the subtype fields, the type field gets "python" for a Python notebook, "r" for an R
     * notebook, or the language as given otherwise.
     */
    private void indexJupyterNotebook(JupyterUtils.JupyterNotebookListEntry notebook, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(notebook, project);

            doc.addString("language", notebook.language);
            doc.addString("dataset", notebook.analyzedDataset);
            doc.addString("recipe", notebook.associatedRecipe);

            addSubtypeData(doc, IndexableType.NOTEBOOK, ITaggingService.TaggableType.JUPYTER_NOTEBOOK.toString());

            if ("Python".equals(notebook.language)) {
                doc.appendString("type", "python");
            } else if ("R".equals(notebook.language)) {
                doc.appendString("type", "r");
            } else {
                doc.appendString("type", notebook.language);
            }

            finishIndexingTaggableObject(notebook, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index Jupyter notebook " + notebook.getFullId(), e);
        }
    }

    /**
     * Built directly rather than through startIndexingTaggableObject, so the document has no
     * project fields, timeline, discussions or workspace copies. Failures are logged with the
     * collection id.
     */
    private void indexDataCollection(DataCollection dataCollection, TaggableObjectsService.TaggableObjectRef tor) {
        try {
            String objectKey = InternalDataCatalogHelper.objectKey(tor);
            LuceneDocBuilder doc = LuceneDocBuilder.from(IndexableType.DATA_COLLECTION.index(), internalLuceneMappingsAnalyzer, objectKey);
            doc.addString("name", dataCollection.displayName);
            doc.addString("description", dataCollection.description);
            doc.addStrings("tag", dataCollection.tags);
            doc.addString("id", dataCollection.id);
            doc.addStrings("authorized_members", getDataCollectionAuthorizedMembers(dataCollection));
            doc.addString("color", dataCollection.color);
            pushToIndex(doc, internalIndexManager);
        } catch (Exception e) {
            logger.error("Failed to index Data Collection " + dataCollection.getId(), e);
        }
    }

    /**
     * Each permission item adds its group as "g:" plus the name and its user as "u:" plus the
     * login, so one item can add two entries.
     */
    private Set<String> getDataCollectionAuthorizedMembers(DataCollection dataCollection) {
        Set<String> authorizedMembers = new HashSet<>();
        for(BasePermissions.PermissionItem permissionItem: dataCollection.permissions){
            if(permissionItem.group != null){
                authorizedMembers.add("g:" + permissionItem.group);
            }
            if(permissionItem.user != null){
                authorizedMembers.add("u:" + permissionItem.user);
            }
        }
        return authorizedMembers;
    }

    /**
     * The language is always stored as SQL, and the subtype is the SQL notebook taggable type
     * name.
     */
    private void indexSQLNotebook(SQLNotebook notebook, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(notebook, project);

            doc.addString("language", "SQL");

            addSubtypeData(doc, IndexableType.NOTEBOOK, ITaggingService.TaggableType.SQL_NOTEBOOK.toString());

            finishIndexingTaggableObject(notebook, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index SQL notebook " + notebook.getFullId(), e);
        }
    }

    /**
     * The language is stored as ES_QUERY_STRING, and the subtype is the search notebook taggable
     * type name.
     */
    private void indexSearchNotebook(SearchNotebook notebook, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(notebook, project);

            doc.addString("language", "ES_QUERY_STRING");

            addSubtypeData(doc, IndexableType.NOTEBOOK, ITaggingService.TaggableType.SEARCH_NOTEBOOK.toString());

            finishIndexingTaggableObject(notebook, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index Search notebook " + notebook.getFullId(), e);
        }
    }

    /**
     * Change events for these deployer and template types are dropped at the start of
     * handleObjectChanged.
     */
    private static final Set<ITaggingService.TaggableType> ignoredTaggableTypes = Sets.newHashSet(
            ITaggingService.TaggableType.API_DEPLOYER_INFRA,
            ITaggingService.TaggableType.API_DEPLOYER_SERVICE,
            ITaggingService.TaggableType.API_DEPLOYER_DEPLOYMENT,
            ITaggingService.TaggableType.PROJECT_DEPLOYER_INFRA,
            ITaggingService.TaggableType.PROJECT_DEPLOYER_PROJECT,
            ITaggingService.TaggableType.PROJECT_DEPLOYER_DEPLOYMENT,
            ITaggingService.TaggableType.CODE_STUDIO_TEMPLATE
    );

    /**
     * One cache serves every handler of this instance; each handler fills it before indexing and
     * clears it when done.
     */
    private IndexationCache cache = new IndexationCache();

    /**
     * Picks the document builder by indexable type, matching the split used by
     * incrementModelsCount.
     */
    private void indexSavedModel(SavedModel sm, SerializedProject project) {
        switch (sm.getIndexableType()) {
            case FINE_TUNED_MODEL: indexGenAiModel(sm, project); break;
            case AGENT: indexAgent(sm, project); break;
            default: indexModel(sm, project);
        }
    }

    /**
     * Classic saved models get subtype synonyms, exposure data, the quick-sharing flag and their
     * ML task details.
     */
    private void indexModel(SavedModel sm, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(sm, project);
            addSubtypeData(doc, IndexableType.SAVED_MODEL, sm.getType().toString());
            indexElementExpositions(sm, project, doc);
            indexQuickShareableElement(sm, doc);
            indexSMSpecifics(sm, doc);
            finishIndexingTaggableObject(sm, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index saved model " + sm.getFullId(), e);
        }
    }

    /**
     * Fine-tuned models store their handling type as type_raw and skip addSubtypeData, so their
     * type field gets no synonyms.
     */
    private void indexGenAiModel(SavedModel sm, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(sm, project);
            doc.addString("type_raw", String.valueOf(sm.savedModelType.savedModelHandlingType));
            indexElementExpositions(sm, project, doc);
            indexQuickShareableElement(sm, doc);
            finishIndexingTaggableObject(sm, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index Gen AI model " + sm.getFullId(), e);
        }
    }

    /**
     * Plugin agents show their plugin label as type_raw when one is available; every agent stores
     * its handling type as type.
     */
    private void indexAgent(SavedModel sm, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(sm, project);
            if (sm.savedModelType.isPluginAgent()) {
                doc.addString("type_raw", getAgentPluginLabel(sm));
            } else {
                doc.addString("type_raw", String.valueOf(sm.savedModelType.savedModelHandlingType));
            }
            doc.addString("type", String.valueOf(sm.savedModelType.savedModelHandlingType));
            indexElementExpositions(sm, project, doc);
            indexQuickShareableElement(sm, doc);
            finishIndexingTaggableObject(sm, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index agent " + sm.getFullId(), e);
        }
    }

    /**
     * Uses the plugin label only when the model has exactly one inline version whose plugin agent
     * type is registered and has a non-empty label; a label "Search" gives "Plugin Agent: Search".
     * Every other case falls back to the handling type.
     */
    private String getAgentPluginLabel(SavedModel sm) {
        // Read the plugin agent label if available, fall back on the handling type otherwise
        if (sm.inlineVersions.size() == 1) {
            String pluginAgentType = sm.inlineVersions.get(0).pluginAgentType;
            if (AgentTypesRegistry.hasParamsClass(pluginAgentType)) {
                DkuComponentMetadataWithCategory pluginMeta = AgentTypesRegistry.getMeta(pluginAgentType).getAgentDesc().meta;
                String pluginLabel = pluginMeta.label;
                if (pluginLabel != null && !pluginLabel.isEmpty()) {
                    return "Plugin Agent: " + pluginLabel;
                }
            }
        }
        return String.valueOf(sm.savedModelType.savedModelHandlingType);
    }

    /**
     * The store's subtype drives the type fields; exposure and quick-sharing data are added as for
     * datasets.
     */
    private void indexModelEvaluationStore(ModelEvaluationStore mes, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(mes, project);
            addSubtypeData(doc, IndexableType.MODEL_EVALUATION_STORE, mes.getSubtype());
            indexElementExpositions(mes, project, doc);
            indexQuickShareableElement(mes, doc);
            finishIndexingTaggableObject(mes, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index model evaluation store " + mes.getFullId(), e);
        }
    }

    /**
     * The agent tool's type is stored as type_raw without synonyms.
     */
    private void indexAgentTool(AgentTool agentTool, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(agentTool, project);
            doc.addString("type_raw", String.valueOf(agentTool.type));
            finishIndexingTaggableObject(agentTool, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index agent tool " + agentTool.getFullId(), e);
        }
    }

    private void indexSemanticModel(SemanticModel sm, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(sm, project);
            finishIndexingTaggableObject(sm, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index semantic model " + sm.getFullId(), e);
        }
    }

    /**
     * Type badges are stored by enum name, as a set so repeats merge.
     */
    private void indexLambdaService(LambdaService lambdaService, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(lambdaService, project);
            doc.addStrings("typeBadges", lambdaService.typeBadges.list().stream().map(Enum::name).collect(Collectors.toSet()));
            finishIndexingTaggableObject(lambdaService, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index lambda service " + lambdaService.getFullId(), e);
        }
    }

    /**
     * The partitioning JSON is written only for a partitioned folder with at least one dimension,
     * each dimension stored as {name, type}.
     */
    private void indexManagedFolder(ManagedFolder mf, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(mf, project);
            doc.addBoolean("partitioned", mf.isPartitioned());
            if (mf.isPartitioned() && !mf.partitioning.getDimensionNames().isEmpty()) {
                JsonArray jsonPartitioning = new JsonArray();
                for (String dimensionName : mf.partitioning.getDimensionNames()) {
                    Dimension dimension = mf.partitioning.getDimension(dimensionName);
                    JsonObject jsonPartitioningElement = new JsonObject();
                    jsonPartitioningElement.addProperty("name", dimension.getName());
                    jsonPartitioningElement.addProperty("type", dimension.getType());
                    jsonPartitioning.add(jsonPartitioningElement);
                }
                doc.addJson("partitioning", gson.toJson(jsonPartitioning));
            }
            indexElementExpositions(mf, project, doc);
            indexQuickShareableElement(mf, doc);
            finishIndexingTaggableObject(mf, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index managed folder " + mf.getFullId(), e);
        }
    }

    private void indexScenario(Scenario sc, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(sc, project);
            finishIndexingTaggableObject(sc, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index scenario " + sc.getFullId(), e);
        }
    }

    /**
     * Stores the article text and a JSON list of its attachments. Object attachments are resolved
     * against the project and enriched so their display name can be read; file attachments keep
     * their display name, size (0 when absent) and optional MIME type. Other attachment kinds are
     * skipped. Searchable copies of these values go into the attachments.* fields.
     */
    private void indexArticle(Article article, SerializedProject project, String payload) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(article, project);
            doc.addString("text", payload);
            if (article.attachments != null) {
                JsonArray jsonAttachments = new JsonArray();
                for (Article.ArticleAttachment attachment : article.attachments) {
                    if (attachment.attachmentType == Article.ArticleAttachmentType.DSS_OBJECT) {
                        // Smart ids are resolved relative to the article's project, so an
                        // attachment pointing into another project keeps that project's key.
                        AnyLoc loc = AnyLoc.resolveSmart(project.projectKey, attachment.smartId).resolved();
                        // Enrichment runs before the details are read, since the display name is
                        // taken from the attachment details.
                        enrichmentService.enrich(attachment, project.projectKey);
                        JsonObject jsonAttachmentElement = new JsonObject();
                        jsonAttachmentElement.addProperty("projectKey", loc.getProjectKey());
                        jsonAttachmentElement.addProperty("type", attachment.taggableType.name());
                        jsonAttachmentElement.addProperty("id", loc.getId());
                        // A missing display name is stored as an empty string in the JSON but adds
                        // nothing to the searchable field.
                        jsonAttachmentElement.addProperty("displayName", attachment.details.has("objectDisplayName") ? attachment.details.get("objectDisplayName").getAsString() : "");
                        jsonAttachments.add(jsonAttachmentElement);
                        doc.appendString("attachments.projectKey", loc.getProjectKey());
                        doc.appendString("attachments.type", attachment.taggableType.name());
                        if (attachment.details.has("objectDisplayName")) doc.appendString("attachments.displayName", attachment.details.get("objectDisplayName").getAsString());
                    } else if (attachment.attachmentType == Article.ArticleAttachmentType.FILE) {
                        JsonObject jsonAttachmentElement = new JsonObject();
                        jsonAttachmentElement.addProperty("displayName", attachment.details.has("objectDisplayName") ? attachment.details.get("objectDisplayName").getAsString() : "");
                        jsonAttachmentElement.addProperty("size", attachment.details.has("size") ? attachment.details.get("size").getAsLong() : 0L);
                        if (attachment.details.has("mimeType")) jsonAttachmentElement.addProperty("mimeType", attachment.details.get("mimeType").getAsString());
                        jsonAttachments.add(jsonAttachmentElement);
                        if (attachment.details.has("objectDisplayName")) doc.appendString("attachments.displayName", attachment.details.get("objectDisplayName").getAsString());
                        if (attachment.details.has("mimeType")) doc.appendString("attachments.mimeType", attachment.details.get("mimeType").getAsString());
                    }
                }
                doc.addJson("attachments", gson.toJson(jsonAttachments));
            }
            finishIndexingTaggableObject(article, project, doc,
                    cache.workspacesCache != null ? cache.workspacesCache.get(article.getRef()) : null);
        } catch (Exception e) {
            logger.error("Failed to index article " + article.getFullId(), e);
        }
    }

    /**
     * The document is started from the analysis list item but finished with the core params, which
     * supply the timeline, discussions and object key. The analysis's charts are written as
     * separate documents before the analysis document itself is pushed.
     */
    private void indexAnalysis(AnalysisCoreParams.AnalysisListItem analysis, AnalysisCoreParams acp, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableListItem(analysis, acp, project);
            doc.addString("dataset", analysis.inputDatasetSmartName);
            doc.addInt("numCharts", analysis.nbCharts);
            doc.addInt("numMLTasks", analysis.nbMLTasks);
            doc.addInt("numSteps", analysis.nbSteps);
            JsonArray jsonMlTasks = new JsonArray();
            if (analysis.mlTasks != null) {
                for (AnalysisCRUDService.MLTaskHead mlTask : analysis.mlTasks) {
                    JsonObject jsonMlTaskElement = new JsonObject();
                    jsonMlTaskElement.addProperty("name", mlTask.name);
                    jsonMlTaskElement.addProperty("id", mlTask.mlTaskId);
                    // A prediction task with a known prediction type stores that type; any other
                    // task stores its task type.
                    if (mlTask.taskType == MLTask.MLTaskType.PREDICTION && mlTask.predictionType != null) {
                        jsonMlTaskElement.addProperty("type", mlTask.predictionType.toString());
                    } else {
                        jsonMlTaskElement.addProperty("type", mlTask.taskType.toString());
                    }
                    if (mlTask.backendType != null) {
                        jsonMlTaskElement.addProperty("backendType", mlTask.backendType.toString());
                    }
                    jsonMlTasks.add(jsonMlTaskElement);
                }
            }
            doc.addJson("mlTasks", gson.toJson(jsonMlTasks));
            // Charts use the analysis timeline, and their members are computed from the analysis
            // object since no set is passed.
            indexCharts(project, analysis, acp.charts, getTimeline(acp, project));
            finishIndexingTaggableObject(acp, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index analysis " + acp.getFullId(), e);
        }
    }

    /**
     * Whole-project indexing passes the three sets precomputed for the project; single-object
     * paths pass null and the values are computed here.
     */
    private void indexInsight(Insight insight, SerializedProject project, @Nullable Set<String> authorizedMembers,
                              @Nullable Set<String> dashboardReaderGroups, @Nullable Set<String> dashboardReaderUsers) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(insight, project, authorizedMembers);
            doc.addString("owner", insight.owner);
            doc.addBoolean("listed", insight.listed);
            doc.addString("type_raw", insight.type);
            doc.addStrings("authorized_dashboard_groups", dashboardReaderGroups != null ? dashboardReaderGroups : getDashboardReaderGroups(project));
            doc.addStrings("authorized_dashboard_users", dashboardReaderUsers != null ? dashboardReaderUsers : getDashboardReaderUsers(project));
            finishIndexingTaggableObject(insight, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index insight " + insight.getFullId(), e);
        }
    }

    /**
     * Writes one chart document keyed by the owner's id and the chart's position, so chart 2 of
     * dataset orders gets objectId orders_2. Empty charts are skipped. Members are the given set,
     * or those of the owning object when null, and only the parent's contributors are taken from
     * its timeline.
     */
    private void indexChart(ChartDef def, SerializedProject project,
            String objectOwnerName, String objectOwnerId, ITaggingService.TaggableType objectOwnerType, String datasetName,
            @Nullable Set<String> authorizedMembers,
            @Nullable InternalDataCatalogService.TimelineDigest parentTimeline, int index)
                    throws IOException, InterruptedException {
        if (def.isNewChartEmpty()) {
            return;
        }
        String docType = IndexableType.CHART.index();
        String objectId = objectOwnerId + "_" + index;
        // The literal CHART is used as the type part of the key.
        String objectKey = InternalDataCatalogHelper.objectKey(project.projectKey, "CHART", objectId, null);
        LuceneDocBuilder doc = LuceneDocBuilder.from(docType, internalLuceneMappingsAnalyzer, objectKey);
        doc.addString("projectKey", project.projectKey);
        doc.addString("projectName", project.name);
        doc.addString("name", def.name);
        doc.addString("dataset", datasetName);
        doc.addInt("index", index);
        doc.addString("objectType", objectOwnerType.name().toLowerCase());
        doc.addString("objectName", objectOwnerName);
        doc.addString("objectId", objectOwnerId);
        doc.addString("type_raw", def.getChartDisplayName());
        if (parentTimeline != null) {
            indexUserFromTimeline(doc, parentTimeline);
        }
        // The project is never null here, so null members resolve to the owning object's members.
        addAuthorizedMembersData(doc, project, null, objectOwnerType, objectOwnerId, authorizedMembers);
        pushToIndex(doc, internalIndexManager);
    }

    /**
     * Copies only the keys listed in DATASET_PARAMS from the serialized dataset params, storing
     * each as a flat params.<key> string and together as one params JSON object. A null
     * serialization adds nothing.
     */
    private void addDatasetParamsData(LuceneDocBuilder doc, DatasetHandler.DatasetParams datasetParams) {
        JsonObject params = JSON.toJsonObject(datasetParams);
        if (params == null) return;
        JsonObject jsonParams = new JsonObject();
        for (String param : InternalDataCatalogService.DATASET_PARAMS) {
            if (params.get(param) != null) {
                jsonParams.addProperty(param, params.get(param).getAsString());
                doc.addString("params." + param, params.get(param).getAsString());
            }
        }
        doc.addJson("params", gson.toJson(jsonParams));
    }

    /**
     * Direct successors only: the targets of every recipe, explicit or implicit, that reads this
     * dataset, as full ids. A null dataset or one with no successors gives an empty set.
     */
    private Set<String> getComputableSuccessors(FlowDataset flowDataset) {
        Set<String> results = new HashSet<>();
        if (flowDataset == null || flowDataset.getSuccessors().isEmpty()) return results;
        for (GraphNode node : flowDataset.getSuccessors()) {
            if (node instanceof FlowRecipe) {
                FlowRecipe recipe = (FlowRecipe) node;
                for (FlowComputable target : recipe.getTargets()) {
                    results.add(target.getFullId());
                }
            } else if (node instanceof FlowImplicitRecipe) {
                FlowImplicitRecipe recipe = (FlowImplicitRecipe) node;
                for (FlowComputable target : recipe.getTargets()) {
                    results.add(target.getFullId());
                }
            }
        }
        return results;
    }

    /**
     * Direct ancestors only: the sources of every recipe, explicit or implicit, that writes this
     * dataset, as full ids.
     */
    private Set<String> getComputableAncestors(FlowDataset flowDataset) {
        Set<String> results = new HashSet<>();
        if (flowDataset == null || flowDataset.getPredecessors().isEmpty()) return results;
        for (GraphNode node : flowDataset.getPredecessors()) {
            if (node instanceof FlowRecipe) {
                FlowRecipe recipe = (FlowRecipe) node;
                for (FlowComputable src : recipe.getSources()) {
                    results.add(src.getFullId());
                }
            } else if (node instanceof FlowImplicitRecipe) {
                FlowImplicitRecipe recipe = (FlowImplicitRecipe) node;
                for (FlowComputable src : recipe.getSources()) {
                    results.add(src.getFullId());
                }
            }
        }
        return results;
    }

    /**
     * Public single-project refresh: the counts are recomputed from the DAOs and the project
     * document rewritten; any failure is logged, never thrown.
     */
    public void indexProject(SerializedProject project) {
        logger.debugV("indexing project data: %s", project.projectKey);
        try {
            InternalDataCatalogService.ProjectItemCounts projectItemCounts = getProjectItemCounts(project);
            indexProject(project, projectItemCounts);
        } catch(Exception e) {
            logger.error("Failed to index project " + project.projectKey, e);
        }
        logger.debugV("done indexing project data: %s", project.projectKey);
    }

    /**
     * Writes the project document from the given counts, with its type set to the project index
     * type and its type badges. The project is passed as both object and project, so members come
     * from its permissions and owner. Failures are logged.
     */
    private void indexProject(SerializedProject project, InternalDataCatalogService.ProjectItemCounts counts) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(project, project, getObjectAuthorizedMembers(project, ITaggingService.TaggableType.PROJECT, project.projectKey));
            doc.addString("owner", project.owner);
            doc.addString("limitedVisibilityEnabled", project.settings.limitedVisibilityEnabled.name());
            doc.addInt("numDatasets", counts.numDatasets);
            doc.addInt("numRecipes", counts.numRecipes);
            doc.addInt("numManagedFolders", counts.numManagedFolders);
            doc.addInt("numScenarios", counts.numScenarios);
            doc.addInt("numModels", counts.numModels);
            doc.addInt("numNotebooks", counts.numNotebooks);
            doc.addInt("numAnalyses", counts.numAnalyses);
            doc.addInt("numDashboards", counts.numDashboards);
            doc.addInt("numInsights", counts.numInsights);
            doc.addInt("numCodeStudios", counts.numCodeStudios);
            doc.addInt("numWebApps", counts.numWebApps);
            doc.addInt("numReports", counts.numReports);
            doc.addInt("numTasks", counts.numTasks);
            doc.addInt("numWikiArticles", counts.numWikiArticles);
            doc.addInt("numStatisticsWorksheets", counts.numStatisticsWorksheets);
            doc.addInt("numFlowZones", counts.numFlowZones);
            doc.addInt("numLabelingTasks", counts.numLabelingTasks);
            doc.addInt("numAgentReviews", counts.numAgentReviews);
            doc.addInt("numKnowledgeBanks", counts.numKnowledgeBanks);
            doc.addInt("numPromptStudios", counts.numPromptStudios);
            doc.addInt("numSavedModels", counts.numSavedModels);
            doc.addInt("numFineTunedModels", counts.numFineTunedModels);
            doc.addInt("numAgents", counts.numAgents);
            doc.addString("type", IndexableType.PROJECT.index());
            doc.addStrings("typeBadges", projectTypeBadgesService.listBadgesUnsafe(project.projectKey).stream().map(Enum::name).collect(Collectors.toSet()));
            finishIndexingTaggableObject(project, project, doc);
        }  catch (Exception e) {
            logger.error("Failed to index project " + project.projectKey, e);
        }
    }

    /**
     * Writes an app document when the manifest exists and the app is not used as recipe settings.
     * With a workspace, members come from the workspace, the workspace object's tags are added and
     * the workspace key and name are stored; without one, members come from the project. A custom
     * name, when not blank, replaces the manifest label.
     */
    public void indexApp(AppManifest manifest, SerializedProject project, TaggableObjectsService.TaggableObjectRef tor, @Nullable Workspace workspace, String customName) {
        if (manifest != null && manifest.useAsRecipeSettings == null) {
            try {
                // The main key carries the reference's workspace key, and a second key built
                // without any workspace key is passed to the builder as well.
                LuceneDocBuilder doc = LuceneDocBuilder.from(IndexableType.DALTETRA_APP.index(), internalLuceneMappingsAnalyzer,
                        InternalDataCatalogHelper.objectKey(tor.projectKey, IndexableType.DALTETRA_APP.index(), manifest.id, tor.workspaceKey),
                    InternalDataCatalogHelper.objectKey(tor.projectKey, IndexableType.DALTETRA_APP.index(), manifest.id, null));
                doc.addString("id", manifest.id);
                doc.addString("name", StringUtils.isNotBlank(customName) ? customName : manifest.label);
                doc.addString("limitedVisibilityEnabled", manifest.limitedVisibilityEnabled.name());
                doc.addString("description", manifest.description);
                doc.addString("shortDesc", manifest.shortDesc);
                doc.addStrings("tag", manifest.tags);
                doc.addString("projectKey", project.projectKey);
                doc.addString("projectName", project.name);
                doc.addStrings("authorized_members", getAuthorizedMembers(project, workspace, ITaggingService.TaggableType.PROJECT, project.projectKey, null));
                if (workspace != null) {
                    Workspace.WorkspaceObject appObject = workspace.getAppObject(manifest.id);
                    if (appObject != null) {
                        doc.addStrings("tag", appObject.workspaceTags);
                    }
                    doc.addString("workspaceKey", workspace.workspaceKey);
                    doc.addString("workspaceName", workspace.displayName);
                }
                pushToIndex(doc, internalIndexManager);
            } catch (Exception e) {
                logger.error("Failed to index app " + tor.id, e);
            }
        }
    }

    /**
     * Workspace links belong to no project, so the key has a null project key and includes the
     * workspace key, and members come from the workspace.
     */
    public void indexWorkspaceLink(Workspace.HtmlLink link, Workspace workspace) {
        try {
            LuceneDocBuilder doc = LuceneDocBuilder.from(IndexableType.WORKSPACE_LINK.index(), internalLuceneMappingsAnalyzer,
                    InternalDataCatalogHelper.objectKey(null, ITaggingService.TaggableType.WORKSPACE_LINK, link.id, workspace.workspaceKey));
            doc.addString("id", link.id);
            doc.addString("name", link.name);
            doc.addString("description", link.description);
            doc.addString("workspaceKey", workspace.workspaceKey);
            doc.addString("url", link.url);
            doc.addString("workspaceName", StringUtils.defaultString(workspace.displayName));
            doc.addStrings("authorized_members", getAuthorizedMembers(null, workspace, null, null, null));
            // The tags come from the first workspace object whose link URL equals this link's URL.
            Workspace.WorkspaceObject linkFound = workspace.workspaceObjects.stream().filter(wo -> wo.htmlLink != null && Objects.equals(link.url, wo.htmlLink.url)).findFirst().orElse(null);
            if (linkFound != null) {
                doc.addStrings("tag", linkFound.workspaceTags);
            }
            pushToIndex(doc, internalIndexManager);
        } catch (Exception e) {
            logger.error("Failed to index workspace link " + link, e);
        }
    }

    /**
     * Builds the full dataset document: params, partitioning, exposure and sharing data, lineage
     * from the flow graph, schema columns, data collection membership and data steward. Its column
     * and chart documents are written on the way. firstIndexing true skips deleting the old
     * columns, and a given data collection list avoids looking them up again. Ignored projects are
     * skipped; any failure is logged.
     */
    public void indexDataset(SerializedDataset sd, SerializedProject project, boolean firstIndexing, @Nullable List<DataCollection> dataCollectionsOfDataset) {
        try {
            if(ignoredProjects.contains(project.projectKey)) return;

            // Project feature usage is updated from every dataset indexed, before the document is
            // built.
            projectFeaturesUsageService.update(project.projectKey, sd);

            // Members are computed once and reused for the dataset, its charts and, through
            // indexColumn, its columns.
            Set<String> authorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DATASET, sd.name);

            LuceneDocBuilder doc = startIndexingTaggableObject(sd, project, authorizedMembers);
            addDatasetParamsData(doc, sd.getParams());
            addSubtypeData(doc, IndexableType.DATASET, sd.type);
            doc.addBoolean("partitioned", sd.isPartitioned());

            if (sd.partitioning != null && !sd.partitioning.getDimensionNames().isEmpty()) {
                JsonArray jsonPartitioning = new JsonArray();
                for (String dimensionName : sd.partitioning.getDimensionNames()) {
                    Dimension dimension = sd.partitioning.getDimension(dimensionName);
                    JsonObject jsonPartitioningElement = new JsonObject();
                    jsonPartitioningElement.addProperty("name", dimension.getName());
                    jsonPartitioningElement.addProperty("type", dimension.getType());
                    jsonPartitioning.add(jsonPartitioningElement);
                }
                doc.addJson("partitioning", gson.toJson(jsonPartitioning));
            }
            indexElementExpositions(sd, project, doc);
            // The quick-sharing flag is kept so every column document carries the same value.
            boolean isQuicklyShareable = indexQuickShareableElement(sd, doc);

            FlowGraph flowGraph = flowGraphService.getProjectGraphUnsafe(sd.projectKey);
            FlowDataset flowDataset = flowGraph.getDataset(sd.projectKey, sd.name);

            Set<String> successors = new HashSet<>();
            Set<String> ancestors = new HashSet<>();
            Set<String> inputs = new HashSet<>();
            Set<String> outputs = new HashSet<>();
            // A dataset missing from the flow graph keeps empty lineage sets, so its counts are
            // stored as 0.
            if (flowDataset != null) {
                successors = getComputableSuccessors(flowDataset);
                ancestors = getComputableAncestors(flowDataset);
                // Unlike successors and ancestors, inputs and outputs follow the graph to its
                // ends, each call with a fresh visited set.
                inputs = getInputs(flowDataset.getPredecessors(), new HashSet<>());
                outputs = getOutputs(flowDataset.getSuccessors(), new HashSet<>());
            }
            doc.addStrings("successors", successors);
            doc.addInt("numSuccessors", successors.size());
            doc.addStrings("ancestors", ancestors);
            doc.addInt("numAncestors", ancestors.size());
            JsonArray jsonRecursiveInputs = new JsonArray();
            for (String input : inputs) {
                JsonObject jsonRecursiveInputElement = new JsonObject();
                try {
                    // A type that cannot be resolved is logged and the element is stored with its
                    // name only.
                    FlowComputable flowComputable = flowGraph.getComputable(AnyLoc.resolveSmart(sd.projectKey, input).getFullName());
                    jsonRecursiveInputElement.addProperty("type", flowComputable.getType().name());
                } catch (Exception e) {
                    logger.errorV(e, "Unable to find a dataset input type for computable %s", input);
                }
                jsonRecursiveInputElement.addProperty("name", input);
                jsonRecursiveInputs.add(jsonRecursiveInputElement);
            }
            doc.addJson("recursiveInputs", gson.toJson(jsonRecursiveInputs));
            JsonArray jsonRecursiveOutputs = new JsonArray();
            for (String output : outputs) {
                JsonObject jsonRecursiveOutputElement = new JsonObject();
                try {
                    FlowComputable flowComputable = flowGraph.getComputable(AnyLoc.resolveSmart(sd.projectKey, output).getFullName());
                    jsonRecursiveOutputElement.addProperty("type", flowComputable.getType().name());
                } catch (Exception e) {
                    logger.errorV(e, "Unable to find a dataset output type for computable %s", output);
                }
                jsonRecursiveOutputElement.addProperty("name", output);
                jsonRecursiveOutputs.add(jsonRecursiveOutputElement);
            }
            doc.addJson("recursiveOutputs", gson.toJson(jsonRecursiveOutputs));
            doc.addInt("numInputs", inputs.size());
            doc.addInt("numOutputs", outputs.size());

            // delete the old columns of this dataset
            if (!firstIndexing) {
                // Old columns are removed before the schema's columns are rewritten, so columns
                // dropped from the schema do not stay in the column index.
                deleteColumnsForDataset(sd.projectKey, sd.name);
            }

            // The timeline is computed once here so that each column document reuses it.
            InternalDataCatalogService.TimelineDigest timeline = null;
            if (INDEX_TIMELINE) {
                timeline = getTimelineDigest(sd, project);
            }
            if (sd.getSchema() != null) {
                doc.addInt("numColumns", sd.getSchema().getColumns().size());
                JsonArray jsonColumns = new JsonArray();
                List<String> columnNames = new ArrayList<>(sd.getSchema().getColumns().size());
                for (SchemaColumn column : sd.getSchema().getColumns()) {
                    JsonObject jsonColumnsElement = new JsonObject();
                    jsonColumnsElement.addProperty("name", column.getName());
                    jsonColumnsElement.addProperty("type", column.getType().toString());
                    jsonColumnsElement.addProperty("comment", column.comment);
                    jsonColumnsElement.addProperty("meaning", column.getMeaning());
                    jsonColumns.add(jsonColumnsElement);

                    // Column names and comments are also appended to searchable multi-valued
                    // fields on the dataset document.
                    doc.appendString("columns" + ".name", column.getName());
                    doc.appendString("columns" + ".comment", column.comment);

                    indexColumn(column, project, sd, timeline, isQuicklyShareable);

                    columnNames.add(column.getName());
                }
                doc.addJson("columns", gson.toJson(jsonColumns));
                doc.addStrings("column", columnNames);
            }

            doc.addBoolean("featureGroup", sd.featureGroup);

            // Stored only when a login or default is returned.
            String dataSteward = DataStewardService.getDataStewardLoginOrDefault(sd);
            if (dataSteward != null) {
                doc.addString("dataSteward", dataSteward);
            }
            // When no list was passed, the collections holding this dataset are looked up by its
            // reference.
            List<DataCollection> dataCollections = dataCollectionsOfDataset == null ?
                    dataCollectionService.listForItemUnsafe(new AbstractDataCollectionItemRef.DatasetRef(sd.projectKey, sd.name)) :
                    dataCollectionsOfDataset;
            doc.addStrings("dataCollection", dataCollections.stream().map(DataCollection::getId).collect(Collectors.toList()));
            doc.addBoolean("isInDataCollection", !dataCollections.isEmpty());
            doc.addInt("numDataCollections", dataCollections.size());
            // The dataset counts as shared when an exposed object with its local name has at least
            // one rule.
            Boolean isShared = false;
            for (ExposedObject exposedObject : project.exposedObjects.objects){
                if (exposedObject.localName.equals(sd.getId()) && !exposedObject.rules.isEmpty()){
                    isShared = true;
                    break;
                }
            }
            doc.addBoolean("isShared", isShared);

            // Dataset charts are indexed with the dataset's members and timeline.
            indexCharts(project, sd, authorizedMembers, getTimeline(sd, project));
            finishIndexingTaggableObject(sd, project, doc, cache.workspacesCache != null ? cache.workspacesCache.get(sd.getRef()) : null);
        } catch(Exception e) {
            logger.error("Failed to index dataset " + sd.getFullId(), e);
        }
    }

    /**
     * Reads the dataset's explore settings and writes one document per chart; an IOException from
     * reading them is logged as a warning and no charts are written.
     */
    private void indexCharts(SerializedProject project, SerializedDataset ds, @Nullable Set<String> authorizedMembers, @Nullable InternalDataCatalogService.TimelineDigest parentTimeline) throws InterruptedException {
        try {
            DatasetExploreSettings datasetExploreSettings = exploresService.get(project.projectKey, ds.name);
            indexCharts(project, ds, authorizedMembers, parentTimeline, datasetExploreSettings.charts);
        }  catch (IOException e) {
            logger.warn("Unable to explore dataset chart : " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * The chart index starts at 0 and follows list order, so it is part of each chart's id.
     */
    private void indexCharts(SerializedProject project, SerializedDataset ds, @Nullable Set<String> authorizedMembers, @Nullable InternalDataCatalogService.TimelineDigest parentTimeline, List<DatasetExploreSettings.DatasetChart> charts) throws InterruptedException, IOException {
        int index = 0;
        for (DatasetExploreSettings.DatasetChart chart: charts) {
            indexChart(chart.def, project, ds.name, ds.getId(), ds.getTaggableType(), ds.name, authorizedMembers, parentTimeline, index++);
        }
    }

    /**
     * Analysis charts record the analysis's input dataset as their dataset and get their members
     * from the analysis object.
     */
    private void indexCharts(SerializedProject project, AnalysisCoreParams.AnalysisListItem analysis, List<AnalysisCoreParams.AnalysisChart> analysisChartList, @Nullable InternalDataCatalogService.TimelineDigest parentTimeline) throws InterruptedException, IOException {
        int index = 0;
        for (AnalysisCoreParams.AnalysisChart chart: analysisChartList) {
            indexChart(chart.def, project, analysis.name, analysis.id, analysis.getTaggableType(), analysis.inputDatasetSmartName, null, parentTimeline, index++);
        }
    }

    /**
     * Indexes everything that is in the project: indexes all internal items, and the project object itself.
     */
    private void indexWholeProject(SerializedProject project, @Nullable DataCollectionsByItem dataCollectionsByItem) throws Exception {
        // Rewrites every object of the project category by category, then the project document
        // and, for an active app template, its app documents. Ignored projects, business
        // application instances and temporary app instances are skipped. Each category runs in its
        // own try, so a failure stops only that category's loop and its counts stay partial. The
        // app section reads cache.workspacesCache without a null check, so the caller must have
        // filled the cache with fillForAllObjects.
        long before = System.currentTimeMillis();

        if (ignoredProjects.contains(project.projectKey)) {
            logger.infoV("Skipping indexation of project %s", project.projectKey);
            return;
        }

        if (SerializedProject.ProjectType.BUSINESS_APP.equals(project.projectType)) {
            logger.infoV("Skipping indexation of Business Application instance %s", project.projectKey);
            return;
        }

        if (project.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && project.isTemporaryAppInstance != null && project.isTemporaryAppInstance) {
            logger.infoV("Skipping indexation of temporary application instance %s", project.projectKey);
            return;
        }

        logger.debug("Indexing whole project " + project.projectKey);

        // Data collections are listed once for the whole project unless the caller already has the
        // bulk listing.
        DataCollectionsByItem dataCollectionsBI = dataCollectionsByItem == null ? dataCollectionService.listByItemUnsafe() : dataCollectionsByItem;

        InternalDataCatalogService.ProjectItemCounts counts = new InternalDataCatalogService.ProjectItemCounts();
        // Counts are built as objects are indexed, instead of by the approximate DAO counts used
        // by getProjectItemCounts.
        counts.numTasks = countTasks(project);

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.datasets")) {
            for (SerializedDataset dataset : datasetsDAO.listUnsafe(project.projectKey)) {
                List<DataCollection> dataCollectionsOfDataset = dataCollectionsBI.getDataCollectionsOfDataset(project.projectKey, dataset.name);
                // firstIndexing is true, so the dataset's old column documents are not deleted
                // first.
                indexDataset(dataset, project, true, dataCollectionsOfDataset);
                counts.numDatasets++;
            }
        } catch (Exception e) {
            logger.error("Failed to index datasets", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.recipes")) {
            for (SerializedRecipe recipe : recipesDAO.listUnsafe(project.projectKey)) {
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
                AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(analysis.projectKey, analysis.id);
                indexAnalysis(analysis, acp, project);
                counts.numAnalyses++;
                // As in getProjectItemCounts, numModels adds each analysis's ML task count.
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
                // Saved models are counted per kind with the same helper used by
                // getProjectItemCounts.
                incrementModelsCount(savedModel, counts);
            }
        } catch (Exception e) {
            logger.error("Failed to index saved models", e);
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.agentTools")) {
            for (AgentTool agentTool: agentToolsDAO.listUnsafe(project.projectKey)) {
                // Agent tools, semantic models and lambda services are indexed but not counted.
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
                // Evaluation stores are split into GenAI stores and all others in the counts.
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
                // Comparisons are split into GenAI comparisons and all others in the counts.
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
        // Dashboard members and reader lists are computed once for all insights and dashboards of
        // the project; the null object id skips the exposure lookup.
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
            // Only an app that is not used as recipe settings gets app documents.
            AppManifest appManifest = appsService.getManifestFromProjectUnsafeWithId_T(project.projectKey);
            // Only index App for Projects (TaggableObject) but not for TaggableObjectType.RECIPE
            if (appManifest.useAsRecipeSettings == null) {
                // Here index app in Setup Project and Workspaces
                TaggableObjectsService.TaggableObjectRef appIdRef = buildTorRefWithCorrectAppId(project.projectKey, ITaggingService.TaggableType.PROJECT, appManifest.id, null);
                // First the app document without workspace, then one per workspace that holds the
                // app.
                indexApp(appManifest, project, appIdRef, null, null);
                // The workspace lookup uses the application-id form of the reference, the key
                // fillForAllObjects filed app objects under.
                List<Workspace> workspaces = cache.workspacesCache.get(appIdRef);
                if (workspaces != null) {
                    for (Workspace workspace : workspaces) {
                        // Each workspace uses its first app object whose app id maps back to this
                        // project.
                        Optional<Workspace.WorkspaceObject> appFound = workspace.workspaceObjects.stream().filter(wo -> wo.appId != null && Objects.equals(AppsService.getProjectKey(wo.appId), project.projectKey)).findFirst();
                        if (appFound.isPresent()) {
                            // The copy of the reference carries the workspace key, which ends up
                            // in the app document's key.
                            TaggableObjectsService.TaggableObjectRef workspaceObjectAppRef = new TaggableObjectsService.TaggableObjectRef(appIdRef, workspace.workspaceKey);
                            indexApp(appManifest, project, workspaceObjectAppRef, workspace, appFound.get().customName);
                        }
                    }
                }
            }
        }
        long after = System.currentTimeMillis();
        // The elapsed time in milliseconds is logged at debug level.
        logger.debugV("Done indexing whole project %s (t=%dms)", project.projectKey, after - before);
    }


    /* ---------------------------------
     * *    Individual items indexing    *
     * ---------------------------------
     */

    private void handlePromptStudioChange(TaggableObjectChangedEvent e) throws Exception {
        // A missing prompt studio is deleted from the index; either way the project is rewritten
        // so its prompt studio count follows. Deletion events never reach these per-type handlers,
        // since handleObjectChanged sends them to delete first.
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        PromptStudio promptStudio = promptStudioDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (promptStudio == null) {
            delete(ITaggingService.TaggableType.PROMPT_STUDIO, e.projectKey, e.objectId);
        } else {
            indexPromptStudio(promptStudio, project);
        }
        indexProject(project);
    }

    /**
     * Indexes only when the tool exists; the project document is left alone because its counts do
     * not include agent tools.
     */
    private void handleAgentToolChange(TaggableObjectChangedEvent e) throws IOException {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        AgentTool agentTool = agentToolsDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (agentTool != null) {
            indexAgentTool(agentTool, project);
        }
    }

    /**
     * As for agent tools, only an existing semantic model is indexed and the project document is
     * not refreshed.
     */
    private void handleSemanticModelChange(TaggableObjectChangedEvent e) throws IOException {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SemanticModel semanticModel = semanticModelsDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (semanticModel != null) {
            indexSemanticModel(semanticModel, project);
        }
    }

    /**
     * As for agent tools, only an existing lambda service is indexed and the project document is
     * not refreshed.
     */
    private void handleLambdaServiceChange(TaggableObjectChangedEvent e) throws IOException {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        LambdaService lambdaService = lambdaServicesCRUDService.getOrNull(e.projectKey, e.objectId);
        if (lambdaService != null) {
            indexLambdaService(lambdaService, project);
        }
    }

    /**
     * Exact match on the stored project key.
     */
    private Query storedObjectsForProjectQuery(String projectKey) {
        return new TermQuery(new Term("projectKey.raw", projectKey));
    }

    /**
     * All three clauses are FILTER, so a document must match project, dataset and COLUMN type, and
     * no scoring is done.
     */
    private Query storedColumnsForDatasetQuery(String projectKey, String datasetName) {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", projectKey)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("dataset.raw", datasetName)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    /**
     * Blank project and workspace keys are matched as empty strings, the values indexDiscussion
     * stores for objects without a project or workspace, so a project-level delete never reaches
     * the copies of a discussion stored under a workspace.
     */
    private Query storedDiscussionsForObjectQuery(TaggableObjectsService.TaggableObjectRef tor) {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", StringUtils.defaultString(tor.projectKey, ""))), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(objectTypeFilterQuery(tor.type, "objectType"), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("objectId", tor.id)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("workspaceKey", StringUtils.defaultString(tor.workspaceKey, ""))), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.DISCUSSION.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    /**
     * A taggable type may map to no, one or several indexable types: none gives a query that
     * matches nothing, one a single term, and several a disjunction of SHOULD clauses in which at
     * least one must match.
     */
    private Query objectTypeFilterQuery(ITaggingService.TaggableType taggableType, String fieldKey) {
        List<IndexableType> possibleIndexableTypes = IndexableTypeUtils.getPossibleIndexableTypes(taggableType);
        if (possibleIndexableTypes.isEmpty()) {
            return new MatchNoDocsQuery();
        }
        if (possibleIndexableTypes.size() > 1) {
            BooleanQuery.Builder indexableTypesQuery = new BooleanQuery.Builder();
            possibleIndexableTypes.forEach(indexableType -> indexableTypesQuery.add(new TermQuery(new Term(fieldKey, indexableType.index())), BooleanClause.Occur.SHOULD));
            return indexableTypesQuery.build();
        } else {
            return new TermQuery(new Term(fieldKey, possibleIndexableTypes.get(0).index()));
        }
    }

    /**
     * Every column of the project, whatever its dataset.
     */
    private Query storedColumnsForProjectQuery(String projectKey) {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", projectKey)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    /**
     * Charts are stored with the owning object's id as objectId, so this finds all charts of one
     * dataset or analysis.
     */
    private Query storedChartsForObjectIdQuery(String projectKey, String objectId) {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", projectKey)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("objectId", objectId)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.CHART.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    /**
     * A blank key matches nothing, so deleting a workspace with no key cannot remove every
     * document stored with an empty workspace key.
     */
    private Query storedWorkspaceQuery(String workspaceKey) {
        if (StringUtils.isBlank(workspaceKey)) {
            return new MatchNoDocsQuery();
        } else {
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            builder.add(new TermQuery(new Term("workspaceKey", workspaceKey)), BooleanClause.Occur.FILTER);
            return builder.build();
        }
    }


    /* ------------------------------
     * *    Indexation from scratch   *
     * ------------------------------
     */

    private void indexAll() {
        // Full rebuild: reads all projects, workspaces and data collections in one read
        // transaction, fills the shared cache in bulk, indexes each project in its own
        // transaction, then workspaces, data collections and meanings. Only once everything has
        // been written are both indexes committed, their refresh threads started and initialized
        // set. An exception outside the per-project loop aborts the run and leaves initialized
        // unchanged; the cache is cleared either way.
        try {
            logger.debug("Starting complete reindexing");

            List<SerializedProject> projects;
            List<Workspace> workspaces;
            DataCollectionsByItem dataCollectionsByItem;
            try (Transaction t = transactionService.beginRead()) {
                projects = projectsService.listAllUnsafe();
                workspaces = workspacesService.listWorkspacesUnsafe();
                dataCollectionsByItem = dataCollectionService.listByItemUnsafe();
            }
            // The bulk cache must be filled before any project is indexed, because the dashboard,
            // dataset, web app and article indexers and the app section read workspacesCache from
            // it.
            cache.fillForAllObjects(projects, workspaces);

            logger.info("Indexing full configuration");

            logger.info("Indexing all projects");
            for (SerializedProject project: projects) {
                try (Transaction t = transactionService.beginRead(); DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWholeProject")) {
                    try {
                        indexWholeProject(project, dataCollectionsByItem);
                    } catch (Exception e) {
                        // A failing project is logged and the loop goes on with the next.
                        logger.warn("Project indexing failed: " + project.projectKey, e);
                    }
                }
            }
            logger.info("Indexing all projects done");

            logger.info("Indexing all workspaces");
            for (Workspace workspace : workspaces) {
                TaggableObjectsService.TaggableObjectRef workspaceRef = workspace.getRef();
                try (Transaction t = transactionService.beginRead()) {
                    try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWholeWorkspace")) {
                        // For each workspace: its document, the discussions on the workspace
                        // itself, then its own objects. References are skipped because
                        // whole-project indexing already wrote their per-workspace copies from the
                        // cache, and per-object cache filling is off so the bulk cache stays in
                        // place.
                        indexWorkspace(workspace);
                        // Discussions
                        List<Discussion> discussions = discussionsService.getForObject(workspaceRef);
                        for (Discussion discussion : discussions) {
                            discussionsService.enrich(discussion);
                            indexDiscussion(discussion, workspaceRef, null, workspace);
                        }
                        // Objects in the workspace
                        indexWorkspaceObjects(workspace, projects, false, false);
                    }
                }
            }
            logger.info("Indexing all workspaces done");

            logger.info("Indexing all data collections");
            for (DataCollection dataCollection : dataCollectionsByItem.allDataCollections) {
                try (Transaction t = transactionService.beginRead()) {
                    // Data collections are referenced with neither project nor workspace key.
                    indexDataCollection(dataCollection, new TaggableObjectsService.TaggableObjectRef(null, ITaggingService.TaggableType.DATA_COLLECTION, dataCollection.id, null));
                }
            }
            logger.info("Indexing all data collections done");

            // Meanings have no project, so they are rewritten from the full list at the end.
            handleAllMeaningsChanged();

            logger.debug("Complete reindexing done");
            // Both indexes are committed after the bulk writes, and only then are their refresh
            // threads started.
            internalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
            columnIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
            internalIndexManager.startRefreshThread();
            columnIndexManager.startRefreshThread();
            initialized = true;

        } catch (Exception e) {
            logger.error("Complete reindexing failed", e);
        } finally {
            cache.clear();
        }
    }

    /**
     * Writes a story document keyed by story id and workspace key, with the workspace's members
     * and the story object's tags. When the stories dashboard is found, its sheets add labels:
     * sheet titles and descriptions, chart titles and the plain text of text elements. Without a
     * dashboard the document is pushed with no labels. A null object or one without a story only
     * logs.
     */
    private void indexStory(Workspace workspace, Workspace.WorkspaceObject workspaceObject) throws IOException {
        if (workspaceObject != null && workspaceObject.story != null) {
            // The dashboard is read before the try, so an error here propagates to the caller.
            StoriesDashboard dashboardUnsafe = storiesDashboardsService.getDashboardUnsafe(workspaceObject.story.id);
            try {
                LuceneDocBuilder doc = LuceneDocBuilder.from(IndexableType.WORKSPACE_STORY.index(), internalLuceneMappingsAnalyzer, InternalDataCatalogHelper.objectKey(null, ITaggingService.TaggableType.WORKSPACE_STORY, workspaceObject.story.id, workspace.workspaceKey));
                doc.addString("id", workspaceObject.story.id);
                doc.addString("name", StringUtils.isNotBlank(workspaceObject.customName) ? workspaceObject.customName : workspaceObject.story.title);
                doc.addString("description", workspaceObject.story.description);
                doc.addString("workspaceKey", workspace.workspaceKey);
                doc.addString("workspaceName", StringUtils.defaultString(workspace.displayName));
                doc.addStrings("authorized_members", getWorkspaceAuthorizedMembers(workspace));
                doc.addStrings("tag", workspaceObject.workspaceTags);
                if (dashboardUnsafe == null) {
                    pushToIndex(doc, internalIndexManager);
                    return;
                }
                JsonElement sheetsElement = dashboardUnsafe.dashboard.get("sheets");
                if (sheetsElement != null && sheetsElement.isJsonArray()) {
                    JsonArray jsonPageLabels = new JsonArray();
                    sheetsElement.getAsJsonArray().forEach(sheet -> {
                        if (sheet != null && sheet.isJsonObject()) {
                            JsonObject sheetJsonObject = sheet.getAsJsonObject();
                            // The page id is the sheet position plus one as a string, so position
                            // 0 becomes "1"; a sheet without a numeric position gets "" and all
                            // its labels are dropped by addPageLabel.
                            String pageId = Optional.ofNullable(sheetJsonObject.get("position"))
                                    .filter(JsonElement::isJsonPrimitive)
                                    .map(element -> String.valueOf(element.getAsInt() + 1))
                                    .orElse("");
                            JsonElement jsonTitle = sheetJsonObject.get("title");
                            if (jsonTitle != null && jsonTitle.isJsonPrimitive()) {
                                String pageTitle = jsonTitle.getAsString();
                                addPageLabel(jsonPageLabels, doc, pageId, null, "STORY_PAGE_TITLE", pageTitle);
                            }
                            JsonElement jsonDescription = sheetJsonObject.get("description");
                            if (jsonDescription != null && jsonDescription.isJsonPrimitive()) {
                                String pageDescription = jsonDescription.getAsString();
                                addPageLabel(jsonPageLabels, doc, pageId, null, "STORY_PAGE_DESCRIPTION", pageDescription);
                            }
                            JsonElement jsonElements = sheetJsonObject.get("dashboardElements");
                            if (jsonElements != null && jsonElements.isJsonArray()) {
                                jsonElements.getAsJsonArray().forEach(jsonDashboardElement -> {
                                    if (jsonDashboardElement != null && jsonDashboardElement.isJsonObject()) {
                                        JsonObject dashboardElement = jsonDashboardElement.getAsJsonObject();
                                        String elementType = Optional.ofNullable(dashboardElement.get("type"))
                                                .filter(JsonElement::isJsonPrimitive)
                                                .map(JsonElement::getAsString)
                                                .orElse("");
                                        if (Objects.equals(elementType, "chart")) {
                                            JsonElement jsonElementTitle = dashboardElement.get("title");
                                            if (jsonElementTitle != null && jsonElementTitle.isJsonPrimitive()) {
                                                String storyChartTitle = jsonElementTitle.getAsString();
                                                addPageLabel(jsonPageLabels, doc, pageId, null, "STORY_CHART_TITLE", storyChartTitle);
                                            }
                                        }
                                        if (Objects.equals(elementType, "text")) {
                                            JsonElement jsonTextElement = dashboardElement.get("element");
                                            if (jsonTextElement != null && jsonTextElement.isJsonObject()) {
                                                try {
                                                    // Text elements hold rich text JSON that is
                                                    // converted to plain text; a parse failure skips
                                                    // only that element.
                                                    String text = StoriesDashboardsService.LexicalGsonParser.getPlainText(
                                                            jsonTextElement.getAsJsonObject().get("text")
                                                    );
                                                    addPageLabel(jsonPageLabels, doc, pageId, null, "STORY_TEXT", text);
                                                } catch (Exception e) {
                                                    logger.error("Unable to parse story dashboard element", e);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                    doc.addJson("pageLabels", gson.toJson(jsonPageLabels));
                }
                pushToIndex(doc, internalIndexManager);
            } catch (Exception e) {
                logger.error("Failed to index story " + workspaceObject.story.id, e);
            }
        } else {
            if (workspaceObject != null) {
                logger.info("Workspace object " + workspaceObject.id + " has no story");
            }
        }
    }

    /**
     * Rewrites or deletes the collection's own document, then every dataset the event lists as
     * impacted, since each dataset stores the collections it belongs to. A dataset that no longer
     * exists is deleted from the index. Any item that is not a dataset throws
     * IllegalStateException, which stops the remaining items.
     */
    private void handleDataCollectionChange(DataCollectionChangedEvent dataCollectionChangedEvent) throws Exception {
        logger.infoV("Indexing modified data collection [%s]", dataCollectionChangedEvent.dataCollection.getId());
        if (dataCollectionChangedEvent.action.isDeletion()) {
            // Data collections have no project, so an empty project key is passed.
            delete(ITaggingService.TaggableType.DATA_COLLECTION, "", dataCollectionChangedEvent.dataCollection.getId());
        } else {
            indexDataCollection(dataCollectionChangedEvent.dataCollection, dataCollectionChangedEvent.getTaggableObjectRef());
        }
        //In addition to indexing the impacted data collection,
        //we reindex all the datasets it contains.
        try (Transaction ignored = transactionService.beginRead()) {
            for (AbstractDataCollectionItem dataCollectionItem : dataCollectionChangedEvent.impactedItems) {
                if (dataCollectionItem instanceof DataCollectionDataset dataCollectionDataset) {
                    String projectKey = dataCollectionDataset.reference.getProjectKey();
                    String datasetName = dataCollectionDataset.reference.getId();
                    var dataset = datasetsDAO.getOrNullUnsafe(projectKey, datasetName);
                    if (dataset == null) {
                        delete(ITaggingService.TaggableType.DATASET, projectKey, datasetName);
                    } else {
                        var project = projectsService.getOrNullUnsafe(projectKey);
                        // The workspace cache is refilled for this dataset so its per-workspace
                        // copies are rewritten as well.
                        cache.fillWorkspaceCacheForObject_T(dataset.getRef());
                        // Passing null makes indexDataset look up the dataset's current
                        // collections.
                        indexDataset(dataset, project, false, null);
                    }
                } else {
                    throw new IllegalStateException("Unhandled data collection item type " + dataCollectionItem.getClass());
                }
            }
        }
    }

    /**
     * A deleted meaning is removed from the column index by id; any other action reloads it in a
     * read transaction and rewrites its document.
     */
    private void handleMeaningChange(MeaningChangedEvent e) throws Exception {
        if (e.action == MeaningChangedEvent.MeaningActionType.MEANING_DELETE) {
            deleteById(columnIndexManager, IndexableType.MEANING.index(), e.id);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                UserDefinedMeaning udm = meaningsService.getUnsafe(e.id);
                indexMeaning(udm);
            }
        }
    }

    /**
     * Rewrites every user-defined meaning; used after a full reindex and when the meanings folder
     * changes.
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

        // A mandatory lookup: an insight that cannot be found throws and nothing is rewritten.
        Insight insight = insightsService.getMandatoryUnsafe(e.projectKey, e.objectId);

        indexInsight(insight, project, null, null, null);

        indexProject(project);
    }

    private void handleJupyterNotebookChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        // A missing notebook is deleted from the index, and the project is reindexed either way.
        JupyterUtils.JupyterNotebookListEntry notebook = jupyterService.getOrNullUnsafe(e.projectKey, e.objectId);

        // A missing notebook is deleted; either way the project document is rewritten so its
        // notebook count follows.
        if (notebook == null) {
            delete(ITaggingService.TaggableType.JUPYTER_NOTEBOOK, e.projectKey, e.objectId);
        } else {
            indexJupyterNotebook(notebook, project);
        }
        indexProject(project);
    }


    private void handleSavedModelChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        SavedModel savedModel = savedModelsDAO.getOrNullUnsafe(e.projectKey, e.objectId);

        // Only an existing saved model is indexed, and only then is the project document
        // rewritten.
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

        // Only an existing store is indexed, and only then is the project document rewritten.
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
        // Only an existing task is indexed, and only then is the project document rewritten.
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

        // A mandatory lookup: a folder that cannot be found throws and the project document is not
        // rewritten.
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
        // A missing scenario is deleted; either way the project document is rewritten so its
        // scenario count follows.
        if (scenario == null) {
            delete(ITaggingService.TaggableType.SCENARIO, e.projectKey, e.objectId);
        } else {
            indexScenario(scenario, project);
        }
        indexProject(project);
    }

    private void handleArticleChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        String articleId = e.objectId;
        Article article = wikisService.getArticleOrNullUnsafe(e.projectKey, articleId);

        // A missing article is deleted; otherwise its payload is read and both are indexed.
        if (article == null) {
            delete(ITaggingService.TaggableType.ARTICLE, e.projectKey, articleId);
        } else {
            String payload = wikisService.getArticlePayloadOrNull(e.projectKey, articleId);
            indexArticle(article, project, payload);
        }

        indexProject(project);
    }

    private void handleRecipeChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        // A new recipe changes the lineage of the datasets around it, so the whole project is
        // queued for a debounced reindex instead of indexing only the recipe.
        if (e.action != null && e.action.isCreation()) {
            indexWholeProjectDebounced(e.projectKey);
            return;
        }

        String recipeName = e.objectId;
        // On a rename the documents under the old name are removed and the new name is used for
        // the lookup below.
        if (e.action != null && e.action.isRenaming()) {
            // Remove by previous name
            delete(ITaggingService.TaggableType.RECIPE, e.projectKey, e.objectId);
            recipeName = e.newObjectId;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SerializedRecipe recipe = recipesDAO.getOrNullUnsafe(e.projectKey, recipeName);

        // The project document is not rewritten here; a recipe that is missing under the resulting
        // name is deleted.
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

        // Only an existing notebook is indexed, and only then is the project document rewritten.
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

        // Only an existing notebook is indexed, and only then is the project document rewritten.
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
        AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(e.projectKey, e.objectId);
        AnalysisCoreParams.AnalysisListItem analysis = analysisCRUDService.getHeadMandatoryUnsafe(e.projectKey, e.objectId, true);

        // Old chart documents are removed first, because charts are keyed by position and the
        // analysis may now hold fewer.
        deleteChartsForObjectId(project.projectKey, analysis.id);
        indexAnalysis(analysis, acp, project);
        indexProject(project);
    }

    private void handleWebAppChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        // Loaded without its code; a web app that cannot be found throws.
        var webApp = webAppsService.getMandatoryUnsafe_noCode(e.projectKey, e.objectId);
        indexWebApp(webApp, project);
        indexProject(project);
    }

    private void handleReportChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        // A mandatory lookup: a report that cannot be found throws.
        var report = reportsService.getMandatoryUnsafe(e.projectKey, e.objectId);
        indexReport(report, project);
        indexProject(project);
    }

    private void handleModelEvaluationComparatorChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        var modelComparison = modelComparisonsCRUDService.getOrNull(e.projectKey, e.objectId);
        // A missing comparison is deleted; either way the project document is rewritten.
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

        // A mandatory lookup: a dashboard that cannot be found throws.
        Dashboard dashboard = dashboardsService.getMandatoryUnsafe(e.projectKey, e.objectId);

        // Null sets make indexDashboard compute members and readers for this single dashboard.
        indexDashboard(dashboard, project, null, null, null);
        indexProject(project);
    }

    private void handleWorksheetChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        Worksheet worksheet = worksheetsService.getWorksheetOrNull(e.projectKey, e.objectId);
        // A missing worksheet is deleted; either way the project document is rewritten.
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
        // A missing zone is deleted; either way the project document is rewritten.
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
        // A missing knowledge bank is deleted; either way the project document is rewritten.
        if (knowledgeBank == null) {
            delete(ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, e.projectKey, e.objectId);
        } else {
            indexKnowledgeBank(knowledgeBank, project);
        }
        indexProject(project);
    }

    private void handleCodeStudioChange(final TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        var codeStudioObject = codeStudioObjectsService.getOrNull(e.projectKey, e.objectId);
        // A missing code studio is deleted; the project document is not rewritten in either case.
        if (codeStudioObject == null) {
            delete(ITaggingService.TaggableType.CODE_STUDIO, e.projectKey, e.objectId);
        } else {
            indexCodeStudioObject(codeStudioObject, project);
        }
    }

    private void handleAgentReviewChange(final TaggableObjectChangedEvent e) throws IOException, InterruptedException {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);

        var agentReview = agentReviewsDAO.getOrNullUnsafe(e.projectKey, e.objectId);

        // A missing agent review is deleted; either way the project document is rewritten.
        if (agentReview == null) {
            delete(ITaggingService.TaggableType.AGENT_REVIEW, e.projectKey, e.objectId);
        } else {
            indexAgentReview(agentReview, project);
        }
        indexProject(project);
    }


    /**
     * Handles changes to the project itself. Git-related events trigger a synchronous wipe and
     * rebuild of the project's documents and columns plus its workspaces, with related projects
     * queued; otherwise the action decides between a project-only rewrite, a debounced
     * whole-project reindex, or removal. Ignored projects are skipped.
     */
    private void handleProjectChange(TaggableObjectChangedEvent e)
            throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        logger.info("Indexer handling project change event project=" + e.projectKey + " action=" + e.action + " subtype=" + e.projectEditSubtype);
        if (PythonDocPortalService.isEventGitRelated(e)) {
            logger.info("Full-project re-indexing after git event");
            // Everything of the project is deleted first, so objects that no longer exist after
            // the git operation do not stay in either index.
            deleteObjectsForProject(e.projectKey);
            deleteColumnsForProject(e.projectKey);
            indexWholeProject(e.projectKey);
            reindexAllWorkspacesForProject(e.projectKey);
            // Related projects are queued, with their workspaces, instead of being rebuilt inline.
            for (String related : e.relatedProjectsBeforeAndAfter) {
                indexWholeProjectDebounced(related);
                reindexAllWorkspacesForProjectDebounced(related);
            }
            return;
        }
        switch (e.action) {
            case EDIT_COLLABORATIVE_METADATA:
                // A rename needs a whole-project reindex because the project name is copied into
                // every object document as projectName.
                if (e.metadataDiff.renamed) {
                    logger.info("Full project indexing (renamed)");
                    indexWholeProjectDebounced(e.projectKey);
                } else {
                    // Other metadata edits only touch the project document.
                    logger.info("Simple project-only indexing (metadata)");
                    try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.project.simple"); Transaction t = transactionService.beginRead()) {
                        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
                        if (project != null) {
                            indexProject(project);
                        }
                    }
                }
                break;
            case PROJECT_EDIT:
                // If the project has been edited but only at the project level (this does not affect objects in the project)
                // then we can simply reindex the project
                // Otherwise we need to reindex everything
                if (e.projectEditSubtype == TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY
                        || e.projectEditSubtype == TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY) {
                    logger.info("Simple project-only indexing (edit)");
                    try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.project.simple"); Transaction t = transactionService.beginRead()) {
                        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
                        if (project != null) {
                            indexProject(project);
                        }
                    }
                } else {
                    logger.info("Full-project indexing (with related)");
                    indexWholeProjectDebounced(e.projectKey);
                    for (String related: e.relatedProjectsBeforeAndAfter) {
                        indexWholeProjectDebounced(related);
                    }
                }
                break;

            // Removes the project's documents and columns; related projects are then queued for
            // reindexing.
            case PROJECT_DELETE:
                logger.info("Deleted project removal (with related)");
                deleteObjectsForProject(e.projectKey);
                deleteColumnsForProject(e.projectKey);
                // related ones will be re-indexed
                for (String projectKey: e.relatedProjectsBeforeAndAfter) {
                    indexWholeProjectDebounced(projectKey);
                }
                break;

            // Only the project document is written on creation.
            case PROJECT_CREATE:
                logger.info("Simple project-only indexing (creation)");
                try (Transaction t = transactionService.beginRead()) {
                    SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
                    if (project != null) {
                        indexProject(project);
                    }
                }
                break;
            // Manifest changes are handled by the app-change handler called from
            // handleObjectChanged, not here.
            case MANIFEST_DELETE:
            case MANIFEST_EDIT:
            case MANIFEST_CREATE:
                break;
            default:
                logger.warn("Don't know how to handle project change type: " + e.action);
        }
    }

    /**
     * The discussion documents of the object are deleted first, since rewriting only adds
     * documents for the discussions that remain.
     */
    private void handleDiscussionDeleted(TaggableObjectsService.TaggableObjectRef tor) throws Exception {
        deleteDiscussionsForObject(tor);
        handleDiscussionReply(tor);
    }

    /**
     * Rewrites the discussed object, or its discussions in a workspace, so that discussion
     * summaries and discussion documents follow. A blank or ignored project is still processed
     * when a workspace key is present: blank project with workspace key W goes on, blank project
     * with no workspace key returns.
     */
    private void handleDiscussionReply(TaggableObjectsService.TaggableObjectRef tor) throws Exception {
        // Only objects of a non-ignored project, or objects in a workspace, are reindexed
        if (StringUtils.isBlank(tor.projectKey) || ignoredProjects.contains(tor.projectKey)) {
            if (StringUtils.isBlank(tor.workspaceKey)) {
                return;
            }
        }
        if (!INDEX_DISCUSSIONS) {
            logger.trace("Discussions are disabled, skipping reindexation after discussion reply");
            return;
        }
        // The cache is filled before the transaction below, since fillForObject_NT opens its own
        // read transaction.
        cache.fillForObject_NT(tor);

        try (Transaction t = transactionService.beginRead(); DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.discussion")) {
            SerializedProject project = StringUtils.isNotBlank(tor.projectKey) ? projectsService.getOrNullUnsafe(tor.projectKey) : null;
            if (StringUtils.isNotBlank(tor.workspaceKey)) {
                // the discussed object is in a workspace
                Workspace workspace = workspacesService.getRawWorkspaceUnsafe(tor.workspaceKey);
                // For a workspace object only its discussions are rewritten under that workspace,
                // not the object document.
                indexWorkspaceObjectDiscussions(workspace, tor, project);
            } else if (project != null) {
                // the discussed object is in a project, reindex it
                indexTaggableObject(project, tor);
            }
        } finally {
            // Cleared in finally, so the next handler starts from an empty cache even when
            // indexing failed.
            cache.clear();
        }
    }

    /**
     * Rewrites a dataset's chart documents from the chart list carried by the event. All of the
     * dataset's charts are deleted first, because chart ids follow list order. If the project or
     * dataset no longer exists, the charts stay deleted and the skip is logged.
     */
    private void handleDatasetChartsChangedEvent(DatasetChartsChangedEvent chartEvt) throws InterruptedException, IOException {
        String projectKey = chartEvt.getProjectKey();
        if (ignoredProjects.contains(projectKey)) {
            return;
        }
        String datasetName = chartEvt.getDatasetName();
        deleteChartsForObjectId(projectKey, chartEvt.getDatasetName());
        try (Transaction ignored = transactionService.beginRead()) {
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.charts")) {
                SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
                if (project == null) {
                    logger.infoV("Project %s no longer exists, skipping indexing of charts", projectKey);
                    return;
                }
                SerializedDataset dataset =  datasetsDAO.getOrNullUnsafe(projectKey, datasetName);
                if (dataset == null) {
                    logger.infoV("Dataset %s.%s no longer exists, skipping indexing of charts", projectKey, datasetName);
                    return;
                }
                Set<String> authorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DATASET, dataset.name);
                // The event's chart list is used instead of reading the explore settings again.
                indexCharts(project, dataset, authorizedMembers, getTimeline(dataset, project), chartEvt.getCharts());
            }
        }
    }

    /**
     * Reads the workspace in its own transaction and returns if it is gone. An added link is
     * indexed from the event's fields and a removed or deleted one is deleted by key; any other
     * action only refreshes the workspace. The workspace document is always queued, since it lists
     * the names of its objects.
     */
    private void handleWorkspaceLinkChanged(WorkspaceLinkChangedEvent event) throws IOException, InterruptedException {
        Workspace workspace;
        try (Transaction t = transactionService.beginRead()) {
            workspace = workspacesService.getRawWorkspaceUnsafe(event.workspaceKey);
        }
        if (workspace == null) {
            return;
        }
        if (event.action == WorkspaceObjectChangedEvent.ActionCategory.ADDED) {
            Workspace.HtmlLink htmlLink = new Workspace.HtmlLink(event.linkId, event.linkName, event.linkUrl, event.linkDescription);
            indexWorkspaceLink(htmlLink, workspace);
        } else if (event.action == WorkspaceObjectChangedEvent.ActionCategory.REMOVED || event.action == WorkspaceObjectChangedEvent.ActionCategory.DELETED) {
            String objectKey = InternalDataCatalogHelper.objectKey(null, ITaggingService.TaggableType.WORKSPACE_LINK, event.linkId, event.workspaceKey);
            deleteById(internalIndexManager, objectTypeFilterQuery(ITaggingService.TaggableType.WORKSPACE_LINK, "_type"), objectKey);
        }
        indexWorkspaceDebounced(workspace.workspaceKey);
    }

    /**
     * Handles an object added to or removed from a workspace. An added project object is
     * reindexed, which through the freshly filled cache also rewrites its copy for that workspace,
     * or, for an app, its app document in the workspace; its discussions in the workspace follow.
     * On removal the workspace's discussion documents and the object's copy for that workspace are
     * deleted. Nothing but the workspace refresh happens when the object's project is gone.
     */
    private void handleWorkspaceObjectChanged(WorkspaceObjectChangedEvent event) throws Exception {
        TaggableObjectsService.TaggableObjectRef tor = buildTorRefWithCorrectAppId(event.objectProjectKey, event.objectType, event.objectId, event.workspaceKey);
        // Filling the cache for this reference makes the later indexing find this workspace among
        // those holding the object.
        cache.fillForObject_NT(tor);
        try (Transaction t = transactionService.beginRead()) {
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleWorkspaceObjectChanged")) {
                SerializedProject project = projectsService.getOrNullUnsafe(tor.projectKey);
                Workspace workspace = workspacesService.getRawWorkspaceUnsafe(event.workspaceKey);
                if (workspace == null) {
                    return;
                }

                if (project != null) {
                    if (StringUtils.isNotBlank(event.workspaceKey) && event.action == WorkspaceObjectChangedEvent.ActionCategory.ADDED) {
                        if (tor.type != ITaggingService.TaggableType.PROJECT) {
                            indexTaggableObject(project, tor);
                        } else {
                            AppManifest appManifest = appsService.getManifestFromProjectUnsafeWithId_T(tor.projectKey);
                            indexApp(appManifest, project, tor, workspace, event.getCustomName());
                        }
                        indexWorkspaceObjectDiscussions(workspace, tor, project);
                    } else if (StringUtils.isNotBlank(event.workspaceKey) && (event.action == WorkspaceObjectChangedEvent.ActionCategory.REMOVED || event.action == WorkspaceObjectChangedEvent.ActionCategory.DELETED)) {
                        // Discussion documents are matched with the reference's workspace key, so
                        // only those of this workspace are removed.
                        deleteDiscussionsForObject(tor);
                        // For an app, only its DALTETRA_APP entry is removed. The project's own
                        // catalog entry stays.
                        if (tor.type == ITaggingService.TaggableType.PROJECT) {
                            // only remove the "application" entry
                            deleteById(internalIndexManager, IndexableType.DALTETRA_APP.index(), InternalDataCatalogHelper.objectKey(tor.projectKey, IndexableType.DALTETRA_APP.index(), tor.id, tor.workspaceKey));
                        } else {
                            // The key carries the workspace key, so only this workspace's copy of
                            // the object goes; its project-level document stays.
                            deleteById(internalIndexManager, objectTypeFilterQuery(event.objectType, "_type"), InternalDataCatalogHelper.objectKey(tor));
                        }

                    }
                }
                // The workspace document is queued because its list of object names has changed.
                indexWorkspaceDebounced(workspace.workspaceKey);
            }
        } finally {
            this.cache.clear();
        }
    }

    /**
     * For a project reference the id is replaced by the application id built from the project key,
     * so every path addresses an app under the same key whatever id the event carried; other types
     * are kept as given.
     */
    private TaggableObjectsService.TaggableObjectRef buildTorRefWithCorrectAppId(String projectKey, ITaggingService.TaggableType type, String id, String workspaceKey) {
        if (type != ITaggingService.TaggableType.PROJECT) {
            return new TaggableObjectsService.TaggableObjectRef(projectKey, type, id, workspaceKey);
        } else {
            return new TaggableObjectsService.TaggableObjectRef(projectKey, type, AppsService.buildApplicationId(projectKey), workspaceKey);
        }
    }

    /**
     * Rewrites the workspace document. For any event other than creation, every object of the
     * workspace is rewritten too, references included, with the cache filled and cleared per
     * object, since objects may have been added or removed. A null key or missing workspace does
     * nothing.
     */
    private void handleWorkspaceCreatedOrChanged(WorkspaceEvent event) throws Exception {
        if (event.getWorkspaceKey() == null) {
            return;
        }
        final Workspace workspace;
        try (Transaction ignored = transactionService.beginRead()) {
            workspace = workspacesService.getRawWorkspaceUnsafe(event.getWorkspaceKey());
            if (workspace == null) {
                return;
            }
            indexWorkspace(workspace);
        }
        if (! (event instanceof WorkspaceCreatedEvent)) {
            // workspace is not new, maybe objects have been removed
            indexWorkspaceObjects(workspace, null, true, true);
        }
    }

    /**
     * Rewrites or removes one story of a workspace, then rewrites the workspace document in the
     * same transaction. Any action but REMOVED indexes the story found by id; when no object holds
     * that story, indexStory gets null and writes nothing.
     */
    private void handleWorkspaceStoryChanged(WorkspaceDatastoryChangedEvent event) throws Exception {
        if (event.getWorkspaceKey() == null) {
            return;
        }
        try (Transaction ignored = transactionService.beginRead()) {
            Workspace workspace = workspacesService.getRawWorkspaceUnsafe(event.getWorkspaceKey());
            if (workspace == null) {
                return;
            }
            if (event.action != WorkspaceObjectChangedEvent.ActionCategory.REMOVED) {
                indexStory(workspace,workspace.workspaceObjects.stream().filter(wo->wo.story != null && Objects.equals(wo.story.id, event.id)).findFirst().orElse(null) );
            } else {
                String objectKey = InternalDataCatalogHelper.objectKey(null, ITaggingService.TaggableType.WORKSPACE_STORY, event.id, event.getWorkspaceKey());
                deleteById(internalIndexManager, objectTypeFilterQuery(ITaggingService.TaggableType.WORKSPACE_STORY, "_type"), objectKey);
            }
            indexWorkspace(workspace);
        }
    }

    /**
     * Removes the workspace document and then every document that carries its workspace key:
     * object copies, apps, links, stories and discussions.
     */
    private void handleWorkspaceDeleted(WorkspaceDeletedEvent event) throws IOException, InterruptedException {
        String objectKey = InternalDataCatalogHelper.objectKey(null, ITaggingService.TaggableType.WORKSPACE, event.getWorkspaceKey(), null);
        deleteById(internalIndexManager, objectTypeFilterQuery(ITaggingService.TaggableType.WORKSPACE, "_type"), objectKey);
        // remove all elements of the workspace if the workspace is removed
        deleteByQuery(internalIndexManager, storedWorkspaceQuery(event.getWorkspaceKey()));
    }


    /**
     * Indexes the objects of a workspace, logging and skipping the ones that fail.
     *
     * @param projects when from a full reindex, projects already opened
     */
    private void indexWorkspaceObjects(Workspace workspace, @Nullable List<SerializedProject> projects, boolean includeReferences, boolean fillCachePerObject) {
        // includeReferences false skips objects that point to project objects, and
        // fillCachePerObject true fills and clears the shared cache around each object, which
        // leaves no bulk cache behind.
        if (workspace.workspaceObjects == null || workspace.workspaceObjects.isEmpty()) {
            return;
        }
        for (Workspace.WorkspaceObject workspaceObject : workspace.workspaceObjects) {
            if (workspaceObject == null) {
                logger.warnV("Workspace object is null for workspace %s during reindexing of objects", workspace.workspaceKey);
                continue;
            }
            try {
                // Each object has its own try, so one failure is logged with the object id and the
                // loop continues.
                indexWorkspaceObject(workspace, workspaceObject, projects, includeReferences, fillCachePerObject);
            } catch (Exception e) {
                 logger.warnV(e, "Indexing workspace object failed: %s", workspaceObject.id);
            }
        }
    }

    /**
     * Sorts one workspace object by kind: a reference first, then an app, otherwise a link and/or
     * a story. With per-object filling, references and apps are rewritten through the
     * three-argument overload. Without it, only apps are indexed, using the projects already
     * loaded by the caller; references are left to whole-project indexing.
     */
    private void indexWorkspaceObject(Workspace workspace, Workspace.WorkspaceObject workspaceObject, @Nullable List<SerializedProject> projects, boolean includeReferences, boolean fillCachePerObject) throws IOException {
        TaggableObjectsService.TaggableObjectRef tor = null;
        if (workspaceObject.reference != null) {
            if (!includeReferences) {
                return;
            }
            tor = new TaggableObjectsService.TaggableObjectRef(workspaceObject.reference, null);
        } else if (workspaceObject.appId != null) {
            String projectKey = AppsService.getProjectKey(workspaceObject.appId);
            tor = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.PROJECT, workspaceObject.appId);
        }
        if (tor == null) {
            // other type of workspace object : link or story
            if (workspaceObject.htmlLink != null) {
                // The link document uses the workspace object id, and its custom name when not
                // blank, in place of the link's own id and name.
                Workspace.HtmlLink htmlLink = new Workspace.HtmlLink(workspaceObject.id, StringUtils.defaultIfBlank(workspaceObject.customName, workspaceObject.htmlLink.name), workspaceObject.htmlLink.url, workspaceObject.htmlLink.description);
                indexWorkspaceLink(htmlLink, workspace);
            }
            if (workspaceObject.story != null) {
                indexStory(workspace, workspaceObject);
            }
            return;
        }
        if (fillCachePerObject) {
            try {
                // Filling the cache for this object lets finishIndexingTaggableObject write its
                // copies for every workspace holding it.
                this.cache.fillForObject_NT(tor);
                indexWorkspaceObject(workspace, tor, workspaceObject.customName);
            } catch (Exception e) {
                logger.error("Failed to reindex workspace object " + tor + " in workspace " + workspace.workspaceKey, e);
            } finally {
                this.cache.clear();
            }
        } else if (tor.type == ITaggingService.TaggableType.PROJECT && projects != null) {
            // using already opened project
            String projectKey = AppsService.getProjectKey(tor.id);
            // The app's project is looked up in the list passed by indexAll instead of being read
            // again.
            SerializedProject project = projects.stream().filter(p -> p.projectKey.equals(projectKey)).findFirst().orElse(null);
            if (project == null) {
                logger.warnV("Indexing workspace object app, project not found: %s", projectKey);
                return;
            }
            AppManifest appManifest = appsService.getManifestFromProjectUnsafeWithId_T(projectKey);
            indexApp(appManifest, project, new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.PROJECT, appManifest.id, workspace.workspaceKey), workspace, workspaceObject.customName);
        }
    }

    /**
     * Rewrites a referenced project object or app and then its discussions in this workspace, in
     * its own read transaction. References lacking a project key, id or type are ignored, as is a
     * project that no longer exists.
     */
    private void indexWorkspaceObject(Workspace workspace, TaggableObjectsService.TaggableObjectRef reference, String customName) throws Exception {
        if (reference == null || StringUtils.isBlank(reference.projectKey) || StringUtils.isBlank(reference.id) || reference.type == null) {
            return;
        }
        // Apps are addressed by application id, so the discussions and the app document use the
        // same key form as the app-change handler.
        TaggableObjectsService.TaggableObjectRef workspaceAwareRef = buildTorRefWithCorrectAppId(reference.projectKey, reference.type, reference.id, reference.workspaceKey);
        try (Transaction t = transactionService.beginRead()) {
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWorkspaceObject")) {
                SerializedProject project = projectsService.getOrNullUnsafe(reference.projectKey);
                if (project == null) {
                    return;
                }
                if (reference.type != ITaggingService.TaggableType.PROJECT) {
                    indexTaggableObject(project, reference);
                } else {
                    AppManifest appManifest = appsService.getManifestFromProjectUnsafeWithId_T(reference.projectKey);
                    indexApp(appManifest, project, workspaceAwareRef, workspace, customName);
                }
                indexWorkspaceObjectDiscussions(workspace, workspaceAwareRef, project);
            }
        }
    }


    /**
     * Lists the project's workspaces in a read transaction, then queues each workspace for a
     * debounced rewrite. A null key does nothing.
     */
    private void reindexAllWorkspacesForProjectDebounced(String projectKey)
            throws IOException {
        if (projectKey == null) {
            return;
        }
        final List<Workspace> workspaces;
        try (Transaction ignored = transactionService.beginRead()) {
            workspaces = workspacesService.listAllWorkspaceForProject(projectKey);
        }
        for (Workspace workspace : workspaces) {
            indexWorkspaceDebounced(workspace.workspaceKey);
        }
    }
    /**
     * Loaded once in the constructor: for each indexable type string, subtypes mapped to extra
     * search terms. addSubtypeData reads it for every subtype.
     */
    private Map<String, Map<String, List<String>>> synonyms;

    /**
     * Logins of the project's additional dashboard users plus every user permission item granting
     * READ_DASHBOARDS; the set merges a user listed in both.
     */
    private Set<String> getDashboardReaderUsers(SerializedProject proj){
        Set<String> projectDashboarUsers = new HashSet<>();
        for (SerializedProject.AdditionalDashboardUser u : proj.additionalDashboardUsers.users) {
            projectDashboarUsers.add(u.login);
        }
        for (SerializedProject.PermissionItem p : proj.permissions) {
            if(p != null && p.user != null && PermissionsService.permissionItemIncludes(p, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)){
                projectDashboarUsers.add(p.user);
            }
        }
        return projectDashboarUsers;
    }

    /**
     * Groups of every permission item granting READ_DASHBOARDS; items without a group are skipped.
     */
    private Set<String> getDashboardReaderGroups(SerializedProject proj) {
        Set<String> projectDashboardReaders = new HashSet<>();
        for (SerializedProject.PermissionItem p : proj.permissions) {
            if(p != null && p.group != null && PermissionsService.permissionItemIncludes(p, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)){
                projectDashboardReaders.add(p.group);
            }
        }
        return projectDashboardReaders;
    }
    
    /**
     * Replaces the edition fields set from the object's own tags with the timeline digest's
     * values, when the timeline is enabled.
     */
    private void indexTimeline(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project, LuceneDocBuilder doc) {
        InternalDataCatalogService.TimelineDigest timeline = getTimeline(taggableObject, project);
        String type = getIndexableTypeAsString(taggableObject);
        addEditionDataFromTimeline(doc, timeline, type);
    }

    private InternalDataCatalogService.TimelineDigest getTimeline(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project) {
        // With the timeline disabled, null is returned and the callers that receive it skip their
        // timeline fields.
        if (!INDEX_TIMELINE) {
            return null;
        }
        return getTimelineDigest(taggableObject, project);
    }

    /**
     * The flag is returned as well as stored, so indexDataset can give each column document the
     * same value.
     */
    private boolean indexQuickShareableElement(TaggableObjectsService.TaggableObject taggableObject, LuceneDocBuilder doc)
            throws IOException {
        boolean isQuicklyShareable = exposedObjectsService.isQuickSharingEnabled(taggableObject.getProjectKey(),
                taggableObject.getTaggableType(),
                taggableObject.getId());
        doc.addBoolean("isQuicklyShareable", isQuicklyShareable);
        return isQuicklyShareable;
    }
    
    /**
     * usedIn lists the target projects of every exposure rule whose local name equals the object
     * id, whatever the exposed type. A dataset exposed to projects A and B gets usedIn {A, B} and
     * numUsedIn 2.
     */
    private void indexElementExpositions(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project,
            LuceneDocBuilder doc) {
        
        Set<String> usedIn = new HashSet<>();
        for (ExposedObject eo : project.exposedObjects.objects) {
            if(eo.localName.equals(taggableObject.getId())) {
                for(ExposedObject.Rule rule :eo.rules) {
                    usedIn.add(rule.targetProject);
                }
            }
        }
        doc.addStrings("usedIn", usedIn);
        doc.addInt("numUsedIn", usedIn.size());
    }

    /**
     * ML task details are stored only when the model has a mini task; the prediction type is read
     * only for prediction tasks and may be stored as null.
     */
    private void indexSMSpecifics(SavedModel sm, LuceneDocBuilder doc) {
        if (sm.miniTask != null) {
            doc.addString("backendType", sm.miniTask.backendType.toString());
            doc.addString("taskType", sm.miniTask.taskType.toString());
            if (sm.miniTask.taskType == MLTask.MLTaskType.PREDICTION) {
                PredictionMLTask.PredictionType predictionType = ((PredictionMLTask )sm.miniTask).predictionType;
                doc.addString("predictionType", predictionType != null ? predictionType.toString() : null);
            }
        }
        doc.addString("savedModelType", sm.savedModelType.toString());
        if (sm.proxyModelConfiguration != null) {
            doc.addString("externalSavedModelType", sm.proxyModelConfiguration.protocol);
        }
    }

    /**
     * Builds the timeline digest for one object. Creation and modification data come from the
     * cached head when it has them, otherwise from the timeline service. Contributors come from
     * the cache for any non-project object with a cached head, otherwise from the whole project's
     * contributors.
     */
    private InternalDataCatalogService.TimelineDigest getTimelineDigest(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project)  {

        ITaggingService.TaggableType objectType = taggableObject.getTaggableType();
        String objectId = taggableObject.getId();
        String projectKey = project.projectKey;
        TaggableObjectsService.TaggableObjectRef tor = new TaggableObjectsService.TaggableObjectRef(projectKey, objectType,  objectId);
        InternalDataCatalogService.TimelineDigest timeline = new InternalDataCatalogService.TimelineDigest();
        HeadWithVersioningInfo head = cache.getCreationAndUpdateInfo(tor);

        updateCreationData(timeline, head, objectType, projectKey, objectId);
        updateModificationData(timeline, head, objectType, projectKey, objectId);
        // getContributors never returns null, so the check reduces to the object type and the
        // head.
        if(objectType != ITaggingService.TaggableType.PROJECT && head != null && cache.getContributors(tor) != null){
            timeline.contributors = cache.getContributors(tor);
        }
        else{
            timeline.contributors = timelinesService.getContributors(projectKey);
        }

        return timeline;

    }

    /**
     * A head with a non-zero createdOn wins; otherwise the object's first timeline item is used,
     * except for projects, which keep empty creation data.
     */
    private void updateCreationData(InternalDataCatalogService.TimelineDigest timelineDigest, HeadWithVersioningInfo head, ITaggingService.TaggableType taggableType, String projectKey, String id){
        if(head != null && head.createdOn != 0L){
            timelineDigest.createdOn = head.createdOn;
            timelineDigest.createdBy = head.createdBy.login;
        }
        else{
            TimelineItem timelineItem = timelinesService.getFirstForObject(taggableType, projectKey, id);
            if (timelineItem != null && taggableType != ITaggingService.TaggableType.PROJECT) {
                    timelineDigest.createdOn = timelineItem.time;
                    timelineDigest.createdBy = timelineItem.user;
            }
        }
    }

    /**
     * A head with a non-zero lastModifiedOn wins; otherwise the object's latest timeline item is
     * used, for projects too.
     */
    private void updateModificationData(InternalDataCatalogService.TimelineDigest timelineDigest, HeadWithVersioningInfo head, ITaggingService.TaggableType taggableType, String projectKey, String id){
        if(head != null && head.lastModifiedOn != 0L){
            timelineDigest.lastModifiedOn =  head.lastModifiedOn;
            timelineDigest.lastModifiedBy =  head.lastModifiedBy.login;
        }
        else{
            TimelineItem timelineItem = timelinesService.getLatestForObject(taggableType, projectKey, id);
            if (timelineItem != null) {
                    timelineDigest.lastModifiedOn = timelineItem.time;
                    timelineDigest.lastModifiedBy = timelineItem.user;
            }
        }
    }

    /**
     * Stores the subtype as type_raw and a type list of its synonyms, the subtype itself, the type
     * index and the lowercased subtype. A subtype Foo with synonyms [bar] gives type [bar, Foo,
     * the type index, foo]. The subtype must not be null, since it is lowercased.
     */
    private void addSubtypeData(LuceneDocBuilder doc, IndexableType type, String subtype) {
        // A type with no synonym map behaves as one with an empty map.
        Map<String, List<String>> s = synonyms.get(type.index());
        if (s == null) {
            s = new HashMap<>();
        }
        List<String> forType = s.get(subtype);
        List<String> allTypes = new ArrayList<String>();
        if (forType != null) {
            allTypes.addAll(forType);
        }
        allTypes.add(subtype);
        allTypes.add(type.index());
        allTypes.add(subtype.toLowerCase());
        doc.addString("type_raw", subtype);
        doc.addStrings("type", allTypes);
    }

    /**
     * Only permission items granting read count; each adds "u:" plus its user and "g:" plus its
     * group when these are not blank.
     */
    private Set<String> getWorkspaceAuthorizedMembers(final Workspace workspace) {
        Set<String> authorizedMembers = new HashSet<>();
        for (BasePermissions.PermissionItem permission : workspace.permissions) {
            if (permission.read) {
                if (StringUtils.isNotBlank(permission.user)) {
                    authorizedMembers.add("u:" + permission.user);
                }
                if (StringUtils.isNotBlank(permission.group)) {
                    authorizedMembers.add("g:" + permission.group);
                }
            }
        }
        return authorizedMembers;
    }

    /**
     * Members allowed to see a project object: readers of its project and the owner, plus for
     * insights and dashboards the members who may moderate (LEGACY) or write dashboards, and for
     * any other object with an id the readers of every project it is exposed to. A null id skips
     * the exposure lookup.
     */
    private Set<String> getObjectAuthorizedMembers(SerializedProject project, ITaggingService.TaggableType objectType,
            @Nullable String objectId) throws IOException {
        Set<String> authorizedMembers = new HashSet<>();
        addProjectPermissions(authorizedMembers, project);
        // Insights and dashboards are also visible to members who may write (legacy permissions: moderate) dashboards;
        // other objects are also visible to readers of the projects they are exposed to
        if (objectType == ITaggingService.TaggableType.INSIGHT || objectType == ITaggingService.TaggableType.DASHBOARD) {
            for (SerializedProject.PermissionItem permissionItem : project.permissions) {
                if (PermissionsService.permissionItemIncludes(permissionItem,
                        project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY
                                ? Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS
                                : Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS)) {
                    if (permissionItem.group != null) {
                        authorizedMembers.add("g:" + permissionItem.group);
                    }
                    if (permissionItem.user != null) {
                        authorizedMembers.add("u:" + permissionItem.user);
                    }
                }
            }
        } else if (objectId != null) {
            for (ExposedObject exposedObject : project.exposedObjects.objects) {
                // An exposure matches on both local name and type, unlike the exposure data in
                // indexElementExpositions.
                if (exposedObject.localName.equals(objectId) && exposedObject.type.equals(objectType)) {
                    for (ExposedObject.Rule rule : exposedObject.rules) {
                        // A target project that cannot be found is null and adds nobody.
                        SerializedProject targetProject = projectsService.getOrNullUnsafe(rule.targetProject);
                        addProjectPermissions(authorizedMembers, targetProject);
                    }
                }
            }
        }
        return authorizedMembers;
    }

    /**
     * Adds every group and user whose permission item includes READ_CONF, then the owner as "u:"
     * plus the owner's login. A null project or null permission list adds nothing, not even the
     * owner.
     */
    private void addProjectPermissions(Set<String> authorizedMembers, SerializedProject project) {
        if (project == null || project.permissions == null) return;
        for (SerializedProject.PermissionItem permItem : project.permissions) {
            if (PermissionsService.permissionItemIncludes(permItem, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                if (permItem.group != null) {
                    authorizedMembers.add("g:" + permItem.group);
                }
                if (permItem.user != null) {
                    authorizedMembers.add("u:" + permItem.user);
                }
            }
        }
        authorizedMembers.add("u:" + project.owner);
    }

    /**
     * Column documents start with no edition fields, so the timeline values are added without
     * removing anything.
     */
    private void addEditionDataFromTimelineColumns(LuceneDocBuilder doc, InternalDataCatalogService.TimelineDigest timeline, String type) {
        if (timeline == null) {
            return;
        }

        doc.addString("createdBy", timeline.createdBy);
        doc.addLong("createdOn", timeline.createdOn);

        doc.addString("lastModifiedBy", timeline.lastModifiedBy);
        doc.addLong("lastModifiedOn", timeline.lastModifiedOn);

        indexUserFromTimeline(doc, timeline);
    }

    /**
     * A field set from the object's own tags is removed only when the timeline has a value to put
     * in its place, then the timeline values and contributors are added.
     */
    private void addEditionDataFromTimeline(LuceneDocBuilder doc, InternalDataCatalogService.TimelineDigest timeline, String type) {
        if (timeline == null) {
            return;
        }

        // Drop the fields that the timeline values replace
        if(doc.hasField("createdBy") && timeline.createdBy != null){
            doc.remove("createdBy");
        }
        if(doc.hasField("createdOn") && timeline.createdOn !=null){
            doc.remove("createdOn");
        }
        if(doc.hasField("lastModifiedBy") && timeline.lastModifiedBy != null){
            doc.remove("lastModifiedBy");
        }
        if(doc.hasField("lastModifiedOn") && timeline.lastModifiedOn != null){
            doc.remove("lastModifiedOn");
        }
        if(doc.hasField("user") && timeline.contributors != null){
            doc.remove("user");
        }

        doc.addString("createdBy", timeline.createdBy);
        doc.addLong("createdOn", timeline.createdOn);

        doc.addString("lastModifiedBy", timeline.lastModifiedBy);
        doc.addLong("lastModifiedOn", timeline.lastModifiedOn);

        indexUserFromTimeline(doc, timeline);
    }

    /**
     * Contributors are stored as the multi-valued user field.
     */
    private void indexUserFromTimeline(LuceneDocBuilder doc, InternalDataCatalogService.TimelineDigest timeline){
        doc.addStrings("user", timeline.contributors);
    }

    /*
     * Each discussion is stored as {"id": ..., "topic": ...}
     */
    private void addDataFromDiscussions(LuceneDocBuilder doc, List<Discussion> discussions) {
        if (discussions == null) {
            return;
        }

        List<String> discussionAuthor = new ArrayList<>();
        List<String> discussionAuthorName = new ArrayList<>();
        List<String> discussionReply = new ArrayList<>();
        JsonArray jsonDiscussions = new JsonArray();
        for (Discussion c : discussions) {
            JsonObject jsonDiscussionObject = new JsonObject();
            JsonUtils.addFieldIfNotNull(jsonDiscussionObject, "id", c.id);
            JsonUtils.addFieldIfNotNull(jsonDiscussionObject, "topic", c.topic);

            // Add topic to the full-text search
            doc.appendString("discussions.topic", c.topic);

            jsonDiscussions.add(jsonDiscussionObject);

            // collect participants
            for (Discussion.User u : c.users.values()) {
                // A user counts as a participant only when lastReplyTime is above 0, so users who
                // never replied are left out.
                if (u.lastReplyTime > 0) {
                    discussionAuthor.add(u.login);
                    discussionAuthorName.add(u.displayName);
                }
            }
            // collect replies texts
            for (Discussion.DiscussionReply r : c.getReplies()) {
                discussionReply.add(r.text);
            }
        }
        doc.addStrings("discussionAuthor", discussionAuthor);
        doc.addStrings("discussionAuthorName", discussionAuthorName);
        doc.addStrings("discussionReply", discussionReply);
        doc.addJson("discussions", gson.toJson(jsonDiscussions));
    }

    /**
     * Walks upstream to the flow's starting points: a computable with no predecessors is a result,
     * anything else is passed through. The shared visited set stops repeats and cycles. For A ->
     * r1 -> B -> r2 -> C, starting from C's predecessor r2 reaches B, then r1, then A, which gives
     * {A}.
     */
    private Set<String> getInputs(List<? extends GraphNode> nodes, Set<GraphNode> visited) {
        Set<String> results = new HashSet<>();
        for (GraphNode n : nodes) {
            if (!visited.add(n)) { 
                continue;
            }
            if (n instanceof FlowComputable) {
                FlowComputable flowComputable = (FlowComputable) n;
                if (flowComputable.getPredecessors().isEmpty()) {
                    results.add(flowComputable.getFullId());
                } else {
                    results.addAll(getInputs(flowComputable.getPredecessors(), visited));
                }
            } else if (n instanceof FlowRunnable) {
                results.addAll(getInputs(n.getPredecessors(), visited));
            }
        }
        return results;
    }

    /**
     * Mirror of getInputs downstream: the result holds computables with no successors reachable
     * from the given nodes.
     */
    private Set<String> getOutputs(List<? extends GraphNode> nodes, Set<GraphNode> visited) {
        Set<String> results = new HashSet<>();
        for (GraphNode n : nodes) {
            if (!visited.add(n)) {
                continue;
            }
            if (n instanceof FlowComputable) {
                FlowComputable flowComputable = (FlowComputable) n;
                if (flowComputable.getSuccessors().isEmpty()) {
                    results.add(flowComputable.getFullId());
                } else {
                    results.addAll(getOutputs(flowComputable.getSuccessors(), visited));
                }
            } else if (n instanceof FlowRunnable) {
                results.addAll(getOutputs(n.getSuccessors(), visited));
            }
        }
        return results;
    }
    
    /**
     * Writes the authorized_members field from getAuthorizedMembers.
     */
    private void addAuthorizedMembersData(LuceneDocBuilder doc, @Nullable SerializedProject project,
            @Nullable Workspace workspace,
            @Nullable ITaggingService.TaggableType objectType, @Nullable String objectId, @Nullable Set<String> authorizedMembers)
            throws IOException {
        doc.addStrings("authorized_members",
                getAuthorizedMembers(project, workspace, objectType, objectId, authorizedMembers));
    }
    
    /**
     * Column variant that never passes a workspace, so members always come from the given set or
     * the dataset's project.
     */
    private void addAuthorizedMembersDataColumns(LuceneDocBuilder doc, @Nullable SerializedProject project,
            @Nullable ITaggingService.TaggableType objectType, @Nullable String objectId, @Nullable Set<String> authorizedMembers)
            throws IOException {
        doc.addStrings("authorized_members",
                getAuthorizedMembers(project, null, objectType, objectId, authorizedMembers));
    }
    
    /**
     * A precomputed set always wins; otherwise a workspace gives its read members, and without one
     * the project object's members are computed. At least one of project and workspace must be
     * given, or the precondition throws.
     */
    private Set<String> getAuthorizedMembers(@Nullable SerializedProject project,
            @Nullable Workspace workspace, @Nullable ITaggingService.TaggableType objectType, @Nullable String objectId,
            @Nullable Set<String> authorizedMembers)
            throws IOException {
        Preconditions.checkArgument(project != null || workspace != null, "A project or a workspace must be specified");
        if (authorizedMembers == null) {
            if (workspace != null) {
                return getWorkspaceAuthorizedMembers(workspace);
            }
            return getObjectAuthorizedMembers(project, objectType, objectId);
        } else {
            return authorizedMembers;
        }
    }

    private LuceneDocBuilder startIndexingTaggableObject(TaggableObjectsService.TaggableObject to, SerializedProject project)
            throws IOException {
        return startIndexingTaggableObject(to, project, null);
    }

    /**
     * Begins a document for a project object or workspace: type from the object's indexable type,
     * key from the object, its id, name, descriptions and tags, project fields when a project is
     * given, creation and version fields from its tags, and members. finishIndexingTaggableObject
     * later replaces the edition fields with timeline data.
     */
    private LuceneDocBuilder startIndexingTaggableObject(TaggableObjectsService.TaggableObject to, SerializedProject project, @Nullable Set<String> authorizedMembers) throws IOException {
        String type = getIndexableTypeAsString(to);

        LuceneDocBuilder doc = LuceneDocBuilder.from(type, internalLuceneMappingsAnalyzer, InternalDataCatalogHelper.objectKey(to));
        doc.addString("id", to.getId());
        doc.addString("name", to.getDisplayName());
        doc.addString("description", to.description);
        doc.addString("shortDesc", to.shortDesc);

        doc.addStrings("tag", to.tags);
        if(project != null){
            doc.addString("projectKey", project.projectKey);
            doc.addString("projectName", project.name);
        }

        if (to.creationTag != null) {
            doc.addString("createdBy", to.creationTag.getLastAuthor());
            doc.addLong("createdOn", to.creationTag.getLastModifiedOn());
        }

        if (to.versionTag != null) {
            doc.addString("lastModifiedBy", to.versionTag.getLastAuthor());
            doc.addLong("lastModifiedOn", to.versionTag.getLastModifiedOn());
        }

        // A Workspace passed as the object is also passed as the workspace, so its members come
        // from workspace permissions.
        addAuthorizedMembersData(doc, project, (to instanceof Workspace) ? (Workspace) to : null, to.getTaggableType(),
                to.getId(),
                authorizedMembers);

        return doc;
    }

    /**
     * List-item variant used for analyses: fields come from the list item, while the type and key
     * come from the object. No members or edition fields are added here;
     * finishIndexingTaggableObject adds the timeline fields afterwards.
     */
    private LuceneDocBuilder startIndexingTaggableListItem(TaggableObjectsService.TaggableListItem tli, TaggableObjectsService.TaggableObject to, SerializedProject project) {
        String docType = getIndexableTypeAsString(to);
        LuceneDocBuilder doc = LuceneDocBuilder.from(docType, internalLuceneMappingsAnalyzer, InternalDataCatalogHelper.objectKey(to));
        doc.addString("id", tli.id);
        doc.addString("name", tli.name);
        // The list item's short description fills both description fields.
        doc.addString("description", tli.shortDesc);
        doc.addString("shortDesc", tli.shortDesc);

        doc.addStrings("tag", tli.tags);
        doc.addString("projectKey", project.projectKey);
        doc.addString("projectName", project.name);

        return doc;
    }
    /**
     * One executor queues both whole-project and workspace reindexing actions, keyed by project or
     * workspace key, with the DEBOUNCE_DELAY period; handleFlushRequest runs the pending ones at
     * once.
     */
    private DebounceExecutor debounceExecutor = new DebounceExecutor("InternalCatalog", DEBOUNCE_DELAY);

    /**
     * Queued under the project key, so repeated changes to one project are not each followed by a
     * full reindex right away.
     */
    private void indexWholeProjectDebounced(final String projectKey) {
        debounceExecutor.addAction(projectKey, () -> {
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWholeProject")){
                indexWholeProject(projectKey);
            }
        });
    }

    /**
     * The queued action reads the workspace when it runs, so it sees the latest state; a missing
     * workspace does nothing and failures are logged at debug level.
     */
    private void indexWorkspaceDebounced(final String workspaceKey) {
        debounceExecutor.addAction(workspaceKey, () -> {
            try (Transaction t = transactionService.beginRead()) {
                try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWorkspace")){
                    Workspace workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
                    if (workspace == null) {
                        return;
                    }
                    indexWorkspace(workspace);
                }
            } catch (Exception ex) {
                logger.debug("Workspace reindexing failed: " + workspaceKey, ex);
            }
        });
    }

    /**
     * Whole-project reindex by key: one read transaction loads the project and its workspaces, the
     * cache is filled outside it, and indexing runs in a second read transaction. A missing
     * project does nothing; failures are logged at debug level and the cache is cleared in every
     * case.
     */
    private void indexWholeProject(String projectKey) {
        try {
            SerializedProject serializedProject;
            List<Workspace> workspaces;
            try (Transaction t = transactionService.beginRead()) {
                // Fetch whole Project and Workspaces
                serializedProject = projectsService.getOrNullUnsafe(projectKey);
                if (serializedProject == null) return;
                workspaces = workspacesService.listAllWorkspaceForProject(projectKey);
            }
            cache.fillForAllObjects(Collections.singletonList(serializedProject), workspaces);

            try (Transaction t = transactionService.beginRead()) {
                indexWholeProject(serializedProject, null);
            }

        } catch (Exception e) {
            logger.debug("Project reindexing failed: " + projectKey, e);
        } finally {
            cache.clear();
        }
    }

    /**
     * Completes an object document: timeline data, discussion documents and summary, then the
     * push. Each workspace in the list adds a copy keyed with its workspace key, with the
     * workspace's resolved name and tags for the object, its key and name, and its own members. A
     * dataset in workspaces W1 and W2 therefore yields three documents.
     */
    private void finishIndexingTaggableObject(TaggableObjectsService.TaggableObject to, SerializedProject project, LuceneDocBuilder doc,
                                              @Nullable List<Workspace> workspaceList) throws Exception {
        indexTimeline(to, project, doc);
        indexObjectDiscussions(to.getRef(), project, doc);
        pushToIndex(doc, internalIndexManager);
        if (workspaceList != null && !workspaceList.isEmpty()) {
            for (Workspace workspace : workspaceList) {
                LuceneDocBuilder clonedDoc = LuceneDocBuilder.from(doc, internalLuceneMappingsAnalyzer,
                        InternalDataCatalogHelper.objectKey(to.getProjectKey(), to.getTaggableType(), to.getId(), workspace.workspaceKey));
                // Tags are emptied first, so a copy never keeps the project tags and holds only
                // the workspace object's tags when the reference is found.
                clonedDoc.addStrings("tag", Collections.emptyList());
                Workspace.WorkspaceObject referenceFound = workspace.getReference(to.getRef());
                if (referenceFound != null) {
                    clonedDoc.addString("name", workspacesService.getResolvedDisplayName(referenceFound));
                    clonedDoc.addStrings("tag", referenceFound.workspaceTags);
                }
                clonedDoc.addString("workspaceKey", workspace.workspaceKey);
                clonedDoc.addString("workspaceName", StringUtils.defaultString(workspace.displayName));
                clonedDoc.addStrings("authorized_members", getAuthorizedMembers(null, workspace, to.getTaggableType(), to.getId(), null));
                pushToIndex(clonedDoc, internalIndexManager);
            }
        }
    }

    /**
     * Each discussion of the object is written as its own document, and the object document gets
     * the summary from addDataFromDiscussions. Discussions come from the cache, so the cache must
     * be filled for the object first.
     */
    private void indexObjectDiscussions(TaggableObjectsService.TaggableObjectRef tor, SerializedProject project, LuceneDocBuilder doc) {
        // Discussion indexing is disabled
        if (!INDEX_DISCUSSIONS) {
            return;
        }
        List<Discussion> discussions = cache.getDiscussions(tor);
        for (Discussion discussion: discussions) {
            discussionsService.enrich(discussion);
            indexDiscussion(discussion, tor, project, null);
        }
        addDataFromDiscussions(doc, discussions);
    }

    private String getIndexableTypeAsString(TaggableObjectsService.TaggableObject taggableObject) {
        return IndexableTypeUtils.getFromTaggableObject(taggableObject).index();
    }

    /**
     * Writes one discussion document keyed by the object's project and id, the discussion id and
     * the discussion's workspace key. Participants who have replied are stored most recent first;
     * members come from the workspace when given, else from the object, and a project adds its
     * dashboard readers as discussion readers. Project discussions of ignored projects are
     * skipped; other failures are logged.
     */
    private void indexDiscussion(Discussion discussion, TaggableObjectsService.TaggableObjectRef tor,
                                 @Nullable SerializedProject project, @Nullable Workspace workspace) {
        Preconditions.checkArgument(project != null || workspace != null, "A project or a workspace must be specified");
        // The precondition above guarantees a project whenever the workspace is null.
        if (workspace == null && ignoredProjects.contains(project.projectKey)) {
            return;
        }
        String objectKey = InternalDataCatalogHelper.objectKey(tor.projectKey, tor.id, discussion.id, discussion.workspaceKey);
        try {
            List<String> userLogins = new ArrayList<>(discussion.users.size());
            List<String> userDisplayNames = new ArrayList<>(discussion.users.size());
            List<String> replies = new ArrayList<>(discussion.getReplies().size());
            List<Discussion.User> users = Lists.newArrayList(discussion.users.values());
            // Users who never replied are removed before sorting.
            CollectionUtils.filter(users, 
                    discussionUser -> ((Discussion.User) discussionUser).lastReplyTime > 0
            );
            // Sorted by descending last reply time: replies at 100, 300 and 0 give the order 300,
            // 100, and the user with 0 is already gone.
            users.sort((user1, user2) -> Long.compare(user2.lastReplyTime, user1.lastReplyTime));
            for (Discussion.User user : users) {
                userLogins.add(user.login);
                userDisplayNames.add(user.displayName);
            }
            for (Discussion.DiscussionReply r : discussion.getReplies()) {
                replies.add(r.text);
            }

            String torKey = InternalDataCatalogHelper.objectKey(tor);
            String docType = IndexableType.DISCUSSION.index();
            LuceneDocBuilder doc = LuceneDocBuilder.from(docType, internalLuceneMappingsAnalyzer, objectKey);
            doc.addString("projectKey", project != null ? project.projectKey : "");
            doc.addString("projectName", project != null ? project.name : "");
            // The object's indexable type is resolved from the reference with the DAOs, so
            // subtype-specific types are stored as objectType.
            IndexableType objectType = IndexableTypeUtils.getIndexableTypeFromTaggableObjectRef(tor, savedModelsDAO, modelEvaluationStoresCRUDService, modelComparisonsCRUDService);
            doc.addString("objectType", objectType.name().toLowerCase());
            doc.addString("objectName", discussion.objectDisplayName);
            doc.addString("objectId", discussion.objectId);
            doc.addString("workspaceKey", workspace != null ? workspace.workspaceKey : "");
            doc.addString("workspaceName", workspace != null ? workspace.displayName : "");
            // Do not add workspace reference names and labels on the discussion object, only on its tor.
            doc.addString("tor", torKey);
            doc.addString("discussionId", discussion.id);
            doc.addBoolean("closed", discussion.closedOn > 0);
            doc.addStrings("discussionAuthor", userLogins);
            doc.addStrings("discussionAuthorName", userDisplayNames);
            doc.addStrings("discussionReply", replies);
            doc.addLong("lastReplyTime", discussion.lastReplyTime);
            JsonArray jsonDiscussions = new JsonArray();
            JsonObject jsonDiscussionElement = new JsonObject();
            jsonDiscussionElement.addProperty("topic", discussion.topic);
            jsonDiscussionElement.addProperty("id", discussion.id);
            jsonDiscussions.add(jsonDiscussionElement);
            doc.addString("discussions.topic", discussion.topic);
            doc.addJson("discussions", gson.toJson(jsonDiscussions));
            // Add also the users that can read the discussion:
            // members of the project or workspaces
            addAuthorizedMembersData(doc, project, workspace, tor.type, tor.id, null);
            if (project != null) {
                // users or groups that can read the project's dashboards
                doc.addStrings("authorized_discussion_groups", getDashboardReaderGroups(project));
                doc.addStrings("authorized_discussion_users", getDashboardReaderUsers(project));
            }
            pushToIndex(doc, internalIndexManager);
        } catch (Exception e) {
            logger.error("Failed to index discussion " + objectKey, e);
        }
    }

    /**
     * Runs every pending debounced action, commits both indexes, then sets e.done under e.lock and
     * notifies it, so a caller waiting on that lock resumes only once the index reflects all
     * queued changes.
     */
    private void handleFlushRequest(CatalogFlushRequestedEvent e) throws Exception {
        logger.info("Forcing the execution of all pending debounced actions.");
        debounceExecutor.executePending();
        internalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        columnIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        synchronized (e.lock) {
            e.done = true;
            e.lock.notify();
        }
    }

    /**
     * Entry point for object changes. Ignored types and app instance projects are dropped. The
     * cache is filled for the object, or cleared when its project is gone; then a deletion is
     * routed to delete and any other action to its per-type handler inside one read transaction,
     * followed by the affected workspaces. Project events go on to handleProjectChange and, for
     * apps, the app handler. The cache is cleared in every case.
     */
    private void handleObjectChanged(TaggableObjectChangedEvent e) throws Exception {
        // Do not index this type
        if (ignoredTaggableTypes.contains(e.objectType)) {
            return;
        }

        TaggableObjectsService.TaggableObjectRef tor = e.getTaggableObjectRef();
        // Caching and data preloading
        boolean isOnDeletedProject;
        boolean isDaltetraAppProject;
        // The project is read first, in its own transaction, to decide whether the event is
        // indexed at all and whether it concerns an app template.
        try (Transaction t = transactionService.beginRead()) {
            SerializedProject sp = projectsService.getOrNullUnsafe(tor.projectKey);
            if (sp != null && sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                // No indexing in the catalog for App instances.
                return;
            }
            isOnDeletedProject = sp == null;
            isDaltetraAppProject = sp != null && appsService.isActiveAppTemplate(t, sp);
        }
        // If project has been deleted, clear caches
        if (isOnDeletedProject) {
            // With the project gone nothing is loaded; the deletion path needs no cache.
            cache.clear();
        } else {
            cache.fillForObject_NT(tor);
        }
        try {
            try (Transaction t = transactionService.beginRead();
                 DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged." + tor.type.toString().toLowerCase())) {
                // Deletions are handled here for every type, so the per-type handlers only see
                // creations, edits and renames.
                if (e.action != null && e.action.isDeletion()) {
                    logger.debugV("object deleted type=%s projectKey=%s id=%s", e.objectType, e.projectKey, e.objectId);
                    delete(e.objectType, e.projectKey, e.objectId);
                } else {
                    logger.debugV("object changed type=%s projectKey=%s id=%s", e.objectType, e.projectKey, e.objectId);
                    e.objectType.assertNotFakeType();
                    switch (e.objectType) {
                        case DATASET:
                            // On a rename the new name is used to load the dataset and the old
                            // name to delete its previous documents.
                            String datasetName = e.action != null && e.action.isRenaming() ? e.newObjectId : e.objectId;
                            handleDatasetChange(e.projectKey, datasetName, e.action, e.objectId);
                            break;
                        case RECIPE:
                            handleRecipeChange(e);
                            break;
                        case SQL_NOTEBOOK:
                            handleSQLNotebookChange(e);
                            break;
                        case SEARCH_NOTEBOOK:
                            handleSearchNotebookChange(e);
                            break;
                        case JUPYTER_NOTEBOOK:
                            handleJupyterNotebookChange(e);
                            break;
                        case INSIGHT:
                            handleInsightChange(e);
                            break;
                        case DASHBOARD:
                            handleDashboardChange(e);
                            break;
                        case WEB_APP:
                            handleWebAppChange(e);
                            break;
                        case REPORT:
                            handleReportChange(e);
                            break;
                        case ANALYSIS:
                            handleAnalysisChange(e);
                            break;
                        case SAVED_MODEL:
                            handleSavedModelChange(e);
                            break;
                        case MODEL_EVALUATION_STORE:
                            handleModelEvaluationStoreChange(e);
                            break;
                        case MANAGED_FOLDER:
                            handleManagedFolderChange(e);
                            break;
                        case SCENARIO:
                            handleScenarioChange(e);
                            break;
                        case ARTICLE:
                            handleArticleChange(e);
                            break;
                        case STATISTICS_WORKSHEET:
                            handleWorksheetChange(e);
                            break;
                        case MODEL_COMPARISON:
                            handleModelEvaluationComparatorChange(e);
                            break;
                        case FLOW_ZONE:
                            handleFlowZoneChange(e);
                            break;
                        case LABELING_TASK:
                            handleLabelingTaskChange(e);
                            break;
                        case AGENT_REVIEW:
                            handleAgentReviewChange(e);
                            break;
                        case RETRIEVABLE_KNOWLEDGE:
                            handleKnowledgeBankChange(e);
                            break;
                        case PROMPT_STUDIO:
                            handlePromptStudioChange(e);
                            break;
                        case LAMBDA_SERVICE:
                            handleLambdaServiceChange(e);
                            break;
                        case CODE_STUDIO:
                            handleCodeStudioChange(e);
                            break;
                        case AGENT_TOOL:
                            handleAgentToolChange(e);
                            break;
                        case SEMANTIC_MODEL:
                            handleSemanticModelChange(e);
                            break;
                        // Types without a handler here, including PROJECT, are not indexed in this
                        // block; project events are handled after it.
                        default:
                            break;
                    }
                }
                // regardless of the action, we need to reindex the workspace summaries that use this object
                reindexImpactedWorkspacesForObjectChange(e);
            }
            // Runs after the read transaction above is closed; handleProjectChange and the app
            // handler open the transactions they need.
            if (e.objectType == ITaggingService.TaggableType.PROJECT) {
                handleProjectChange(e);
                // The app handler is skipped for git-related events, since the full project
                // reindex in handleProjectChange already rewrites the app documents.
                if ((isDaltetraAppProject || e.action == TaggableObjectChangedEvent.ActionType.MANIFEST_DELETE) && !PythonDocPortalService.isEventGitRelated(e)) {
                    handleDaltetraAppChange(e);
                }
            }
        } finally {
            // Clear caches for the next run
            cache.clear();
        }
    }

    /**
     * Queues a debounced rewrite of every workspace document that lists the object, because those
     * documents hold the resolved names of their objects. For a project the workspaces holding its
     * app are found by app id; for any other object by project, type and id, and on a rename both
     * the old and new ids are looked up. A listing failure is logged and nothing is queued.
     */
    private void reindexImpactedWorkspacesForObjectChange(TaggableObjectChangedEvent e) {
        if (e.objectType != null && WorkspacesService.isWorkspaceSupportedType(e.objectType) && !StringUtils.isBlank(e.objectId) && (e.action == null || !e.action.isWorkspaceShared())) {
            Set<String> workspaceKeys = new HashSet<>();
            try {
                if (e.objectType == ITaggingService.TaggableType.PROJECT) {
                    for (Workspace workspace : workspacesService.listAllWorkspacesContainingApp(e.objectId)) {
                        workspaceKeys.add(workspace.workspaceKey);
                    }
                    if (e.action != null && e.action.isRenaming() && StringUtils.isNotBlank(e.newObjectId)) {
                        for (Workspace workspace : workspacesService.listAllWorkspacesContainingApp(e.newObjectId)) {
                            workspaceKeys.add(workspace.workspaceKey);
                        }
                    }
                } else if (StringUtils.isNotBlank(e.projectKey)) {
                    workspaceKeys.addAll(workspacesService.listAllWorkspaceKeysContainingObject(e.projectKey, e.objectType, e.objectId));
                    if (e.action != null && e.action.isRenaming() && StringUtils.isNotBlank(e.newObjectId)) {
                        workspaceKeys.addAll(workspacesService.listAllWorkspaceKeysContainingObject(e.projectKey, e.objectType, e.newObjectId));
                    }
                }
            } catch(Exception ex) {
                logger.warnV("Unable to list impacted workspaces for event type=%s project=%s id=%s", e.objectType, e.projectKey, e.objectId);
                return;
            }
            for (String workspaceKey : workspaceKeys) {
                indexWorkspaceDebounced(workspaceKey);
            }
        }
    }

    /**
     * Rewrites or removes the app documents of a project: its document without workspace and one
     * per workspace that holds the app. The workspaces come from the cache filled by
     * handleObjectChanged, which keys them by application id, the same key appRef uses here.
     * Nothing happens for ignored projects, for a project that cannot be read, or when there is no
     * manifest and the action is not a manifest delete.
     */
    private void handleDaltetraAppChange(TaggableObjectChangedEvent e) throws IOException, InterruptedException {
        // Don't index ignored projects
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject sp;
        AppManifest appManifest;
        try (Transaction t = transactionService.beginRead()){
            sp = projectsService.getOrNullUnsafe(e.projectKey);
            appManifest = appsService.getManifestFromProjectUnsafeWithId_T(e.projectKey);
        }
        if ((appManifest != null || e.action == TaggableObjectChangedEvent.ActionType.MANIFEST_DELETE) && sp != null) {
            TaggableObjectsService.TaggableObjectRef appRef = buildTorRefWithCorrectAppId(e.projectKey, e.objectType, e.objectId, null);

            // A manifest delete is tested first, so a null manifest is never dereferenced; an app
            // used as recipe settings also loses its app document.
            if (e.action == TaggableObjectChangedEvent.ActionType.MANIFEST_DELETE || appManifest.useAsRecipeSettings != null) {
                deleteById(internalIndexManager,
                        IndexableType.DALTETRA_APP.index(),
                        InternalDataCatalogHelper.objectKey(appRef.projectKey,
                                IndexableType.DALTETRA_APP.index(),
                                appRef.id,
                                appRef.workspaceKey)
                );
            } else {
                indexApp(appManifest, sp, appRef, null, null);
            }

            List<Workspace> workspaceList = cache.workspacesCache.get(appRef);
            if (workspaceList != null) {
                for (Workspace workspace : workspaceList) {
                    TaggableObjectsService.TaggableObjectRef appIdWorkspaceRef = new TaggableObjectsService.TaggableObjectRef(appRef, workspace.workspaceKey);
                    // The same test per workspace: the workspace copy is rewritten with the
                    // object's custom name, or deleted.
                    if (e.action != TaggableObjectChangedEvent.ActionType.MANIFEST_DELETE && appManifest.useAsRecipeSettings == null) {
                        // get custom name of the app object in the workspace
                        Optional<Workspace.WorkspaceObject> workspaceObjectFound = workspace.workspaceObjects.stream()
                                .filter(wo -> wo.appId != null && Objects.equals(wo.appId, appRef.id))
                                .findFirst();
                        // index the app object in the workspace
                        indexApp(appManifest, sp, appIdWorkspaceRef, workspace, workspaceObjectFound.map(obj -> obj.customName).orElse(null));
                    } else {
                        deleteById(internalIndexManager,
                                IndexableType.DALTETRA_APP.index(),
                                InternalDataCatalogHelper.objectKey(appIdWorkspaceRef.projectKey,
                                        IndexableType.DALTETRA_APP.index(),
                                        appIdWorkspaceRef.id,
                                        appIdWorkspaceRef.workspaceKey)
                        );
                    }
                }
            }
        }
    }

    /**
     * Creation queues a debounced whole-project reindex, since lineage fields change; otherwise
     * the dataset is rewritten, or deleted under its old name when it can no longer be loaded. On
     * a rename the old documents are removed first, and the discussions in each workspace holding
     * the dataset are rewritten under the new name. Per-workspace copies depend on the cache the
     * caller filled.
     */
    private void handleDatasetChange(final String projectKey,
                                     final String datasetName,
                                     final TaggableObjectChangedEvent.ActionType action,
                                     final String datasetOldName) throws Exception {
        if (action != null && action.isCreation()) {
            indexWholeProjectDebounced(projectKey);
            return;
        }
        if (action != null && action.isRenaming()) {
            // delete previous object name in the catalog
            delete(ITaggingService.TaggableType.DATASET, projectKey, datasetOldName);
        }

        SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
        SerializedDataset dataset = (SerializedDataset) datasetsDAO.getOrNullUnsafe(projectKey, datasetName);
        if (dataset == null) {
            // When there is no rename the old name equals the name, so this deletes the dataset's
            // current documents.
            delete(ITaggingService.TaggableType.DATASET, projectKey, datasetOldName);
        } else {
            indexDataset(dataset, project, false, null);
        }

        if (action != null && action.isRenaming()) {
            // need to update discussions index with the new dataset name
            for (String workspaceKey : workspacesService.listAllWorkspaceKeysContainingObject(projectKey, ITaggingService.TaggableType.DATASET, datasetName)) {
                Workspace workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
                deleteDiscussionsForObject(new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.DATASET, datasetName, workspaceKey));
                indexWorkspaceObjectDiscussions(workspace, new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.DATASET, datasetName, workspaceKey), project);
            }
        }
    }

    /**
     * Names of document fields in the internal index treated as holding several values.
     */
    public static final Set<String> MULTIVALUED_FIELDS = Set.of(
            "ancestors", "attachments", "code", "column", "columns", "discussionAuthor", "discussionAuthorName",
            "discussionReply", "discussions", "pageLabels", "pages", "successors", "type", "typeBadges", "usedIn",
            "authorized_dashboard_groups", "authorized_dashboard_users", "authorized_discussion_groups",
            "authorized_discussion_users", "authorized_members", "dataCollection", "tag", "user", "workspace",
            "workspaceObjectNames"
    );

    /**
     * Fields of the internal index usable as facets.
     */
    public static final Set<String> FACETS = Set.of(
            "_type", "catalog.raw", "closed", "connection.raw", "dataset", "isQuicklyShareable", "language",
            "objectType", "owner", "partitioned", "projectKey.raw", "schema.raw", "tag.raw", "typeBadges", "type_raw",
            "workspaceKey", "dataCollection", "dataSteward", "isInDataCollection", "user", "isShared"
    );

    /**
     * For each indexable type, its fields that hold JSON written with addJson.
     */
    public static final Map<IndexableType, Set<String>> JSON_FIELDS = Map.ofEntries(
            Map.entry(IndexableType.ANALYSIS, Set.of("discussions", "mlTasks")),
            Map.entry(IndexableType.ARTICLE, Set.of("attachments", "discussions")),
            Map.entry(IndexableType.DASHBOARD, Set.of("discussions", "pageLabels", "pages")),
            Map.entry(IndexableType.DATASET, Set.of("columns", "discussions", "partitioning", "recursiveInputs", "recursiveOutputs")),
            Map.entry(IndexableType.FLOW_ZONE, Set.of("discussions")),
            Map.entry(IndexableType.INSIGHT, Set.of("discussions")),
            Map.entry(IndexableType.KNOWLEDGE_BANK, Set.of("discussions")),
            Map.entry(IndexableType.LABELING_TASK, Set.of("discussions", "inputs", "outputs")),
            Map.entry(IndexableType.MANAGED_FOLDER, Set.of("discussions", "partitioning")),
            Map.entry(IndexableType.MODEL_COMPARISON, Set.of("discussions")),
            Map.entry(IndexableType.MODEL_EVALUATION_STORE, Set.of("discussions")),
            Map.entry(IndexableType.NOTEBOOK, Set.of("discussions")),
            Map.entry(IndexableType.PROJECT, Set.of("discussions")),
            Map.entry(IndexableType.PROMPT_STUDIO, Set.of("discussions")),
            Map.entry(IndexableType.AGENT_REVIEW, Set.of("discussions")),
            Map.entry(IndexableType.RECIPE, Set.of("discussions", "inputs", "outputs")),
            Map.entry(IndexableType.REPORT, Set.of("discussions")),
            Map.entry(IndexableType.SAVED_MODEL, Set.of("discussions")),
            Map.entry(IndexableType.SCENARIO, Set.of("discussions")),
            Map.entry(IndexableType.STATISTICS_WORKSHEET, Set.of("discussions")),
            Map.entry(IndexableType.WEB_APP, Set.of("discussions"))
    );

    /**
     * Multi-valued fields of the column index.
     */
    public static final Set<String> MULTIVALUED_FIELDS_COLUMNS = Set.of("authorized_members", "tag", "user");

    /**
     * Facet fields of the column index.
     */
    public static final Set<String> FACETS_COLUMNS = Set.of("_type", "dataset.raw", "dataset", "isQuicklyShareable",
            "meaning", "projectKey.raw", "storedAs", "tag.raw", "udm_type", "user");

    /**
     * JSON fields of the column index, used only by meanings.
     */
    public static final Map<IndexableType, Set<String>> JSON_FIELDS_COLUMNS = Map.ofEntries(
            Map.entry(IndexableType.MEANING, Set.of("entries", "mappings"))
    );

    private static final String PLUGIN_AGENT_LABEL_PREFIX = "Plugin Agent: ";

    /**
     * Registers the handler under the name internal-catalog, injects its dependencies and loads
     * the synonyms. A synonym file that cannot be read throws an Error, so the handler never
     * exists without the map addSubtypeData reads.
     */
    InternalCatalogIndexingQueueHandler() {
        super("internal-catalog");
        SpringUtils.getInstance().autowire(this);
        // The resource is resolved relative to InternalDataCatalogService's package.
        try (InputStream is = InternalDataCatalogService.class.getResourceAsStream("index-synonyms-internal.json")) {
            synonyms = JSON.parse(is, new TypeToken<Map<String, Map<String, List<String>>>>(){});
        } catch (IOException e) {
            throw new Error("failed to load synonyms", e);
        }
    }

    /**
     * Dispatches each queue event by name; unknown names are ignored.
     */
    @Override
    public void handleQueueEvent(BackendEvent event) throws Exception {
        switch (event.getName()) {
            case "lucene-init-index": {
                // The startup event waits INITIAL_DELAY milliseconds before the first full
                // reindex.
                TimeUnit.MILLISECONDS.sleep(INITIAL_DELAY);
                // With dku.catalog.indexAtStartup set to false the handler is marked initialized
                // without indexing anything.
                boolean indexAllAtStartup = DKUApp.getParams().getBoolParam("dku.catalog.indexAtStartup", true);
                if (indexAllAtStartup) {
                    indexAll();
                } else {
                    logger.debug("Fake initial indexing");
                    initialized = true;
                }
                break;
            }
            case "debug-force-index-all":
                logger.info("debug force index all");
                indexAll();
                break;
            case "debug-force-index-project":
                logger.info("debug force index project: " + ((DebugForceIndexProjectEvent)event).projectKey);
                // The project is reindexed synchronously and both searchers refreshed, so a debug
                // search sees the result.
                indexWholeProject(((DebugForceIndexProjectEvent)event).projectKey);
                internalIndexManager.refreshIndexSearcherOrWait();
                columnIndexManager.refreshIndexSearcherOrWait();
                break;
            case "flush-requested":
                handleFlushRequest((CatalogFlushRequestedEvent)event);
                break;
            case "object-change":
                handleObjectChanged((TaggableObjectChangedEvent)event);
                break;
            case "dataset-change": {
                // Datasets of unknown projects or app instances are skipped; the workspace cache
                // is filled for the dataset inside the transaction so its workspace copies are
                // rewritten.
                AnyLoc loc = ((DatasetChangedEvent)event).fullDatasetName;

                try (Transaction t  = transactionService.beginRead()) {
                    SerializedProject sp = projectsService.getOrNullUnsafe(loc.getProjectKey());
                    // Skip unknown projects and app instances
                    if (sp != null && sp.projectAppType != SerializedProject.ProjectAppType.APP_INSTANCE) {
                        cache.fillWorkspaceCacheForObject_T(new TaggableObjectsService.TaggableObjectRef(loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getId()));
                        // No action is passed, and the dataset name also serves as its old name.
                        handleDatasetChange(loc.getProjectKey(), loc.getId(), null, loc.getId());
                    }
                }
                break;
            }
            case "data-collection-change":
                handleDataCollectionChange((DataCollectionChangedEvent)event);
                break;
            case "meaning-change":
                handleMeaningChange((MeaningChangedEvent)event);
                break;
            case "meanings-folder-change":
                // globally re-index meanings unconditionally
                handleAllMeaningsChanged();
                break;
            case "discussion-import": {
                DiscussionImportEvent impEvt = (DiscussionImportEvent) event;
                // Imports, updates, replies and closes all go through handleDiscussionReply with a
                // reference that carries the event's workspace key.
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(impEvt.projectKey, impEvt.objectType, impEvt.objectId, impEvt.workspaceKey));
                break;
            }
            case "discussion-update": {
                DiscussionUpdateEvent upEvt = (DiscussionUpdateEvent) event;
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(upEvt.projectKey, upEvt.objectType, upEvt.objectId, upEvt.workspaceKey));
                break;
            }
            case "discussion-reply": {
                DiscussionReplyEvent replyEvt = (DiscussionReplyEvent) event;
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(replyEvt.projectKey, replyEvt.objectType, replyEvt.objectId, replyEvt.workspaceKey));
                break;
            }
            case "discussion-delete": {
                DiscussionDeletedEvent delEvt = (DiscussionDeletedEvent) event;
                // A deleted discussion first removes the object's discussion documents, then
                // rewrites as for a reply.
                handleDiscussionDeleted(new TaggableObjectsService.TaggableObjectRef(delEvt.projectKey, delEvt.objectType, delEvt.objectId, delEvt.workspaceKey));
                break;
            }
            case "discussion-close": {
                DiscussionClosedEvent closeEvt = (DiscussionClosedEvent) event;
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(closeEvt.projectKey, closeEvt.objectType, closeEvt.objectId, closeEvt.workspaceKey));
                break;
            }
            case "dataset-charts-change":
                handleDatasetChartsChangedEvent((DatasetChartsChangedEvent)event);
                break;
            case "workspace-item-changed":
                handleWorkspaceObjectChanged((WorkspaceObjectChangedEvent) event);
                break;
            case "workspace-created":
            // Creation, membership changes and updates share one handler, which rewrites the
            // workspace objects too except on creation.
            case "workspace-membership-changed":
            case "workspace-updated":
                handleWorkspaceCreatedOrChanged((WorkspaceEvent) event);
                break;
            case "workspace-deleted":
                handleWorkspaceDeleted((WorkspaceDeletedEvent) event);
                break;
            case "workspace-link-changed":
                handleWorkspaceLinkChanged((WorkspaceLinkChangedEvent) event);
                break;
            case "workspace-story-changed":
                handleWorkspaceStoryChanged((WorkspaceDatastoryChangedEvent) event);
                break;
            default:
                break;
        }
    }
}
