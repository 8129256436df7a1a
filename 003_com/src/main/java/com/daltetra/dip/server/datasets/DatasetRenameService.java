package com.daltetra.dip.server.datasets;

import static com.daltetra.dip.SmartObjectRef.fromResolved;
import static com.daltetra.dip.SmartObjectRef.fromSmartName;
import static com.daltetra.dip.variables.VariablesService.readLocalUnresolvedProjectVariables;
import static com.daltetra.dip.variables.VariablesService.writeLocalProjectVariables;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.agents.tools.datasets.DatasetRowAppendTool;
import com.daltetra.dip.agents.tools.datasets.DatasetRowLookupTool;
import com.daltetra.dip.agents.tools.inlinepython.InlinePythonTool;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams.AnalysisListItem;
import com.daltetra.dip.coremodel.AppHomepageTile;
import com.daltetra.dip.coremodel.AppHomepageTile.DatasetLinkTile;
import com.daltetra.dip.coremodel.AppHomepageTile.DownloadDatasetTile;
import com.daltetra.dip.coremodel.AppHomepageTile.EditAnyDatasetTile;
import com.daltetra.dip.coremodel.AppHomepageTile.EditFSDatasetTile;
import com.daltetra.dip.coremodel.AppHomepageTile.EditInlineDatasetTile;
import com.daltetra.dip.coremodel.AppHomepageTile.EditSQLDatasetTile;
import com.daltetra.dip.coremodel.AppHomepageTile.PropagateSchemaTile;
import com.daltetra.dip.coremodel.AppHomepageTile.ReplaceInputDatasetTile;
import com.daltetra.dip.coremodel.AppHomepageTile.UploadDatasetSetFileTile;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.AppManifest.AppHomepageSection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.InputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.OutputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.coremodel.SerializedRecipe.SDep;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.AgentDependency;
import com.daltetra.dip.dao.SavedModel.AgentSettings;
import com.daltetra.dip.dao.SavedModel.BlocksGraphBlock;
import com.daltetra.dip.dao.SavedModel.LLMInteractionLoggingSelection;
import com.daltetra.dip.dao.SavedModel.LLMInteractionLoggingSettings;
import com.daltetra.dip.dao.SavedModel.PythonAgentSettings;
import com.daltetra.dip.dao.SavedModel.PythonCodeBlock;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.dao.SavedModel.StructuredAgentSettings;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.dashboards.insights.dataquality.DataQualityInsightParams;
import com.daltetra.dip.dashboards.insights.dataset.DatasetTableInsightParams;
import com.daltetra.dip.dashboards.insights.discussions.DiscussionsInsightParams;
import com.daltetra.dip.dashboards.insights.metrics.MetricsInsightParams;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef.DatasetRef;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta.SQLQueryRecipeParams;
import com.daltetra.dip.dataflow.exec.sql.SQLScriptRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLScriptRecipeMeta.SQLScriptRecipeParams;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowLabelingTask;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datalineage.RecipeManualLineageConfig;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.rules.CompareMetricsRule;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.inline.InlineDatasetHandler;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetParams;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.eda.worksheets.WorksheetsService.WorksheetHead;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.integrations.misc.DatasetScenarioIntegrationHandler.DatasetMessagingConfiguration;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTask.LabelingTaskInput;
import com.daltetra.dip.labeling.LabelingTask.LabelingTaskOutput;
import com.daltetra.dip.labeling.LabelingTasksCRUDService;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions.IncludedDatasetData;
import com.daltetra.dip.recipes.ParamsWithVariablesExpansionLoopConfig;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.shell.ShellScriptRecipeMeta;
import com.daltetra.dip.recipes.code.shell.ShellScriptRecipeMeta.ShellScriptRecipeParams;
import com.daltetra.dip.recipes.shaker.ShakerRecipeMeta;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.requestcenter.RequestsInternalDB;
import com.daltetra.dip.scheduler.reports.ScenarioReporter;
import com.daltetra.dip.scheduler.scenarios.CustomPythonScenarioRunner;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner.StepBasedScenarioParams;
import com.daltetra.dip.scheduler.steps.CustomPythonStepRunner;
import com.daltetra.dip.scheduler.steps.FlowComputableSpecification;
import com.daltetra.dip.scheduler.steps.FlowTestStepRunner.FlowTestStepParams;
import com.daltetra.dip.scheduler.steps.SchemaPropagationStepRunner.SchemaPropagationStepParams;
import com.daltetra.dip.scheduler.steps.SendReportStepRunner;
import com.daltetra.dip.scheduler.steps.SendReportStepRunner.SendReportStepParams;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.steps.StepParamsWithComputables;
import com.daltetra.dip.scheduler.triggers.DatasetModifiedTriggerRunner;
import com.daltetra.dip.scheduler.triggers.DatasetModifiedTriggerRunner.DatasetModifiedTriggerParams;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.searchnotebooks.SearchNotebook.SearchNotebookCell;
import com.daltetra.dip.searchnotebooks.SearchNotebook.SearchNotebookCell.SearchScope.QueryScope;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.renaming.code.CodeRenamer;
import com.daltetra.dip.server.datasets.renaming.code.python.PythonCodeRenamer;
import com.daltetra.dip.server.datasets.renaming.code.r.RCodeRenamer;
import com.daltetra.dip.server.datasets.renaming.code.sql.SqlCodeRenamer;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.server.services.DatasetNotebookService;
import com.daltetra.dip.server.services.DatasetNotebookService.NotebookType;
import com.daltetra.dip.server.services.DatasetNotebookService.SimpleNotebook;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.JupyterUtils.JupyterNotebookListEntry;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.ProbeTypeFilter;
import com.daltetra.dip.server.services.SQLNotebookResultsFilesService;
import com.daltetra.dip.server.services.SQLNotebooksService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedAnalysis;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedDataQualityRule;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedDataset;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedInsight;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedLabelingTask;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedNotebook;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedRecipe;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedReport;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedScenario;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedWebApp;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedWikiArticle;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedWorksheet;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedZone;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.dataquality.DataQualityService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep.MetaType;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.geo.NearestNeighbourGeoJoiner;
import com.daltetra.dip.shaker.processors.join.MemoryEquiJoiner;
import com.daltetra.dip.shaker.processors.transform.FindReplace;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.InputDatasetsReadParams.InputDatasetReadParams;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.sqlnotebooks.SQLNotebook.SQLNotebookCell;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesService.ProjectVariables;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.bokeh.BokehWebAppMeta.BokehWebAppParams;
import com.daltetra.dip.webapps.dash.DashWebAppMeta.DashWebAppParams;
import com.daltetra.dip.webapps.shiny.ShinyWebAppMeta.ShinyWebAppParams;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta.StandardWebAppParams;
import com.daltetra.dip.webapps.streamlit.StreamlitWebAppMeta.StreamlitWebAppParams;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.Article.ArticleAttachment;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.com.google.common.collect.Streams;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose fields are only injected collaborators, so it keeps no state between
 * renames; each call carries its own locations and RenamingImpact as arguments.
 */
@Service
@SuppressWarnings("squid:S134")
public class DatasetRenameService {

    /**
     * Format template for markdown dataset links: group 1 captures the label (any text without a
     * closing bracket) and group 2 the link target, whose alternatives compileDatasetRefPattern
     * fills in. With OLD among the alternatives, "[Sales](dataset:OLD)" matches with group 1 =
     * Sales and group 2 = OLD.
     */
    private static final String DATASET_REFERENCE_PATTERN = "\\[([^\\]]*)\\]\\(dataset:(%s)\\)";
    /**
     * Key of a JSON object in the local project variables that maps dataset references to other
     * dataset references; both its keys and its string values may name the renamed dataset, so
     * both are checked and migrated.
     */
    private static final String REPLACE_INPUT_DATASET_RUNTIME_STATE = "__replaceInputDatasetInputsByInitial";

    /**
     * Inside the dataset's own project an article may link it by short name or by full name, so
     * both become alternatives of group 2; from any other project only the full name is accepted.
     */
    private static Pattern compileDatasetRefPattern(DatasetLoc oldDataset, String project) {
        String oldDatasetNamePattern = project.equals(oldDataset.getProjectKey())
                ? String.format("%s|%s", oldDataset.getName(), oldDataset.getFullName())
                : oldDataset.getFullName();
        return Pattern.compile(String.format(DATASET_REFERENCE_PATTERN, oldDatasetNamePattern));
    }

    /**
     * A wiki attachment points at the dataset when it is typed DATASET and its smartId equals the
     * dataset's smart name as seen from the article's project; a null smartId never matches.
     */
    private static boolean attachmentIsRefToDataset(ArticleAttachment attachment, DatasetLoc dataset,
            String project) {
        return attachment.taggableType == TaggableType.DATASET && attachment.smartId != null
                && attachment.smartId.equals(dataset.getSmartName(project));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.server.datasets");

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private LabelingTasksDAO labelingTasksDAO;

    @Autowired
    private RecipeSaveService recipeSaveService;

    @Autowired
    private LabelingTasksCRUDService labelingTasksCRUDService;

    @Autowired
    private ExploresService exploresService;

    @Autowired
    private AnalysisCRUDService analysisCRUDService;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private ProjectsDAO projectsDAO;

    @Autowired
    private AgentToolsDAO agentToolsDAO;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private FlowGraphService graphService;

    @Autowired
    private InsightsService insightsService;

    @Autowired
    private DashboardsService dashboardsService;

    @Autowired
    private ScenariosService scenariosService;

    @Autowired
    private WorksheetsService worksheetsService;

    @Autowired
    private FlowZonesService flowZonesService;

    @Autowired
    private WebAppsService webAppsService;

    @Autowired
    private ExposedObjectsService exposedObjectsService;

    @Autowired
    private WorkspacesService workspacesService;

    @Autowired
    private WikisService wikisService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private JupyterService jupyterService;

    @Autowired
    private SQLNotebooksService sqlNotebooksService;

    @Autowired
    private SQLNotebookResultsFilesService sqlNotebookResultsFilesService;

    @Autowired
    private SearchNotebooksDAO searchNotebooksDAO;

    /**
     * Used after the commit, through clearCacheAndStatus_NT, with the Dataset object that was
     * passed to performRenaming.
     */
    @Autowired
    private DatasetDeletionService datasetDeletionService;

    /**
     * Request center database, updated after the commit; a CodedSQLException from it only becomes
     * a warning.
     */
    @Autowired
    private RequestsInternalDB requestsInternalDB;

    @Autowired
    private InterestsInternalDB interestsInternalDB;

    @Autowired
    private DiscussionsService discussionsService;

    @Autowired
    private ReportsService reportsService;

    @Autowired
    private DataCollectionsService dataCollectionService;

    @Autowired
    private DatasetNotebookService datasetNotebookService;

    @Autowired
    private AppsService appsService;

    /**
     * Called first inside the write transaction, before any other change, with the serialized
     * dataset and the requested name.
     */
    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;

    @Autowired
    private DataQualityService dataQualityService;

    /**
     * Recomputes the manual lineage dependencies hash of recipes after their inputs have been
     * rewritten.
     */
    @Autowired
    private DataLineageService dataLineageService;

    /**
     * Applies a rename previously analysed by computeRenamingImpact. Many steps touch only the
     * objects listed in impact, so objects that started referencing the dataset after the impact
     * was computed are not rewritten by those steps. Everything up to the commit shares one write
     * transaction, and an exception there propagates before commit is reached. Later steps run
     * outside any write transaction, and their expected failures are returned as warnings instead.
     */
    public InfoMessages performRenaming(AuthCtx authCtx, Dataset dataset, String newName, RenamingImpact impact)
            throws Exception {
        // Validates the new name before the transaction opens, so an invalid name fails before any
        // write.
        DatasetUtils.checkName(newName);

        final String oldName = dataset.getName();
        final DatasetLoc oldDatasetLoc = dataset.getDatasetLoc();
        // The new location keeps the project key: a rename never moves a dataset to another
        // project, which is why later steps can take the project from either location.
        final DatasetLoc newDatasetLoc = new DatasetLoc(dataset.getProjectKey(), newName);

        // All steps up to the commit share this transaction. Several helpers assert that a write
        // transaction is attached, or fetch it through TransactionContext, so they only work when
        // called from inside this block.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            customPolicyHooksRegistry.onPreDatasetRename(authCtx, dataset.serialize(), newName);

            // For inline datasets, the type's handler performs its own rename first;
            // try-with-resources closes the handler before the other steps run.
            if (dataset.getType().equals(InlineDatasetHandler.META.getType())) {
                try (InlineDatasetHandler dh = (InlineDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                    dh.rename(newName);
                }
            }

            // Dependents are rewritten while the dataset record still has its old name; only
            // interaction logging, recipes, implicit-recipe datasets and manual lineage wait until
            // after datasetsDAO.rename.
            performRenamingForLabelingTasks(oldDatasetLoc, newDatasetLoc, impact.modifiedLabelingTasks);

            // Jupyter and search notebooks are rewritten here; SQL notebooks listed in the same
            // impact set are skipped and handled after the commit.
            performRenamingForNotebooks(oldDatasetLoc, newDatasetLoc, impact, authCtx);

            performRenamingForWebApps(oldDatasetLoc, newDatasetLoc, impact.modifiedWebApps, authCtx);
            // Explore settings, insights and dashboards are not listed in impact: these steps find
            // what to change by themselves.
            performRenamingForExplore(oldDatasetLoc, newDatasetLoc);
            performRenamingForInsights(oldDatasetLoc, newDatasetLoc);
            performRenamingForDashboards(oldDatasetLoc, newDatasetLoc, authCtx);
            // Worksheets only need the new location, because each listed worksheet is pointed at
            // it unconditionally.
            performRenamingForWorksheets(newDatasetLoc, impact, authCtx);
            performRenamingForAnalysis(oldDatasetLoc, newDatasetLoc, impact);
            performRenamingForAgents(oldDatasetLoc, newDatasetLoc, impact, authCtx);
            performRenamingForRetrievalAugmentedLlms(oldDatasetLoc, newDatasetLoc, impact);
            performRenamingForAgentTools(oldDatasetLoc, newDatasetLoc, impact, authCtx);
            performRenamingForScenarios(oldDatasetLoc, newDatasetLoc, impact, authCtx);
            // Flow zones and workspaces receive the bare new name, since the project never
            // changes.
            performRenamingForFlowZone(oldDatasetLoc, newName, impact);
            performRenamingForWorkspaces(oldDatasetLoc, newName);

            // Dashboard authorizations are renamed in every impacted project, the dataset's own
            // included.
            performRenamingForDashboardAuthorizations(oldDatasetLoc, newName, impact.modifiedProjects);

            performRenamingForWikiArticle(oldDatasetLoc, newDatasetLoc, impact.modifiedWikiArticle);
            performRenamingForReports(oldDatasetLoc, newDatasetLoc, impact.modifiedReports, authCtx);
            performRenamingForApp(authCtx, oldDatasetLoc, newDatasetLoc, impact);
            // Project variables are read and written through this transaction explicitly; failures
            // in that step are logged and do not stop the rename.
            performRenamingForProjectVariables(t, oldDatasetLoc, newDatasetLoc, impact);
            performRenamingForDataCollections(oldDatasetLoc, newDatasetLoc, impact.modifiedDataCollections);
            performRenamingForDataQualityRules(oldDatasetLoc, newDatasetLoc, impact.modifiedDqRules);

            // Sharing authorizations live in the dataset's own project and are keyed by the short
            // name.
            exposedObjectsService.renameObjectAuthorizations(dataset.getProjectKey(), TaggableType.DATASET, oldName,
                    newName);

            // Rename the dataset before pointing the recipes to the new name
            datasetsDAO.rename(dataset.getProjectKey(), oldName, newName);

            // Runs after the record rename, like the steps that follow; it rewrites explicit
            // interaction-logging datasets in the settings of impacted projects.
            performRenamingForProjectInteractionLogging(oldDatasetLoc, newDatasetLoc, impact.modifiedProjects);

            // Recipes come after the record rename because performDatasetRenamingForRecipeInplace
            // resolves the new name to read its partitioning scheme. Manual lineage comes last
            // because it recomputes a hash from recipes already saved with their new inputs.
            performRenamingForRecipes(oldDatasetLoc, newDatasetLoc, impact, authCtx);
            performRenamingForDatasets(oldDatasetLoc, newDatasetLoc, impact);
            performRenamingForManualLineage(authCtx, oldDatasetLoc, newDatasetLoc, impact);

            // Commits everything above at once; nothing below runs if an earlier step threw.
            t.commit("Renamed dataset " + oldDatasetLoc.getFullName() + " to " + newDatasetLoc.getFullName());
        }

        // Collects warnings from the post-commit steps only; errors before the commit are thrown,
        // not reported here.
        InfoMessages infoMessages = new InfoMessages();

        // renaming within SQL notebooks must be done outside a transaction
        performRenamingForSQLNotebooks_NT(oldDatasetLoc, newDatasetLoc, impact, authCtx);

        // Only for uploaded files dataset. For managed or external dataset, do not
        // touch to the directory on the file system
        if (dataset.getType().equals(BuiltinFSDatasets.UPLOADED_FILES_META.getType())) {
            // The directory is located from the Dataset object passed in and renamed only when its
            // name equals the old dataset name. When renameTo returns false the dataset stays
            // renamed, and only an error log and a warning record the failure.
            File datasetDir = FileUploadService.datasetOrUploadBoxDir(dataset);
            // Only rename the directory if it is named after the dataset
            if (datasetDir.getName().equals(oldName) && !datasetDir
                    .renameTo(DKUFileUtils.getWithin(new File(datasetDir.getParent()), new String[] { newName }))) {
                logger.error("Failed to rename directory " + datasetDir + " into " + newName
                        + " while renaming dataset " + oldDatasetLoc.getFullName());
                infoMessages.addMessage(InfoMessage.warning("Error renaming directory containing dataset data"));
            }
        }

        // Moves the dataset_resources folder; an IOException becomes a warning because the rename
        // is already committed.
        try {
            performRenamingForDatasetResources(oldDatasetLoc, newDatasetLoc);
        } catch (IOException e) {
            logger.error("Failed to rename dataset resources", e);
            infoMessages.addMessage(InfoMessage.warning("Failed to rename dataset resources", e.getMessage()));
        }

        // Each internal database update has its own try, so one failure does not skip the others.
        // Only CodedSQLException is turned into a warning; any other exception still propagates,
        // after the commit.
        try {
            requestsInternalDB.updateRequestsOnDatasetRename(oldDatasetLoc, newDatasetLoc);
        } catch (CodedSQLException e) {
            logger.error("Failed to rename dataset in request center", e);
            infoMessages.addMessage(InfoMessage.warning("Failed to rename dataset in request center", e.getMessage()));
        }

        try {
            interestsInternalDB.changeObjectId(TaggableType.DATASET, oldDatasetLoc.getProjectKey(), oldName,
                    newName);
        } catch (CodedSQLException e) {
            logger.error("Unable to update the interests internal DB while renaming the dataset "
                    + oldDatasetLoc.getFullName(), e);
            infoMessages.addMessage(InfoMessage.warning("Failed to update dataset interests", e.getMessage()));
        }

        // Discussions should stay linked to dataset even after renaming
        try {
            discussionsService.handleTaggableObjectIdChange_NT(TaggableType.DATASET, oldDatasetLoc.getProjectKey(),
                    oldName, newName);
        } catch (CodedSQLException e) {
            logger.error("Unable to update the discussion internal DB while renaming the dataset "
                    + oldDatasetLoc.getFullName(), e);
            infoMessages.addMessage(InfoMessage.warning("Failed to update dataset discussions", e.getMessage()));
        }

        // Clear dataset caches and status
        datasetDeletionService.clearCacheAndStatus_NT(dataset);

        // Invalidated after every write and side update, so a graph built later reflects the final
        // names.
        graphService.invalidateCache();

        // The event is keyed by the old name and carries the new name both as an argument and in
        // the JSON details.
        JsonObject details = new JsonObject();
        details.addProperty("oldName", oldName);
        details.addProperty("newName", newName);
        pubSub.publish(new TaggableObjectChangedEvent(TaggableType.DATASET, dataset.getProjectKey(), oldName,
            authCtx, ActionType.DATASET_RENAME, newName).withDetails(details));

        return infoMessages;
    }

    /**
     * Rewrites CompareMetricsRule comparisons whose second dataset is the renamed one. Each entry
     * is looked up by its owning dataset and rule id, and a dataset deleted since the scan is
     * skipped. The loop stops at the first rule with the listed id, and the dataset is saved only
     * when that rule still names the old short name.
     */
    private void performRenamingForDataQualityRules(DatasetLoc oldDatasetLoc, DatasetLoc newDatasetLoc,
                                                    List<ImpactedDataQualityRule> modifiedDqRules) throws IOException {
        for (ImpactedDataQualityRule modifiedDqRule: modifiedDqRules) {
            SerializedDataset dqDataset = datasetsDAO.getOrNull(modifiedDqRule.projectKey, modifiedDqRule.datasetName);
            if (dqDataset == null) {
                continue;
            }

            for (DataQualityRule rule: dqDataset.getDataQualityRuleSet().getRules()) {
                // Rules are matched by id first, and the comparison target is checked again here
                // instead of trusting the impact entry alone.
                if (Objects.equals(modifiedDqRule.ruleId, rule.getId()) && rule instanceof CompareMetricsRule cmr) {
                    if (Objects.equals(oldDatasetLoc.getName(), cmr.datasetBName)) {
                        cmr.datasetBName = newDatasetLoc.getName();
                        datasetsDAO.save(dqDataset);
                    }

                    break;
                }
            }
        }
    }

    /**
     * For each impacted project, resolves the explicit interaction-logging dataset relative to
     * that project and, when it is the renamed dataset, stores the new smart name as seen from
     * that project. With no explicit settings the resolved location is null, Objects.equals fails
     * and the loop continues, so loggingSettings is not dereferenced while null.
     */
    private void performRenamingForProjectInteractionLogging(DatasetLoc oldLoc, DatasetLoc newLoc,
            Set<String> impactedProjectKeys) throws Exception {
        TransactionContext.assertAttachedRWTransaction();

        for (String projectKey : impactedProjectKeys) {
            SerializedProject project = projectsDAO.getMandatory(projectKey);
            LLMInteractionLoggingSettings loggingSettings = project.settings.agentInteractionLoggingSelection
                    .getExplicitSettings();
            AnyLoc loggingDatasetLoc = loggingSettings != null
                    ? safeAnyLocResolved(projectKey, loggingSettings.datasetName)
                    : null;
            if (!Objects.equals(oldLoc, loggingDatasetLoc)) {
                continue;
            }

            loggingSettings.datasetName = newLoc.getSmartName(projectKey);
            projectsDAO.save(project);
        }
    }

    /**
     * Moves dataset_resources/<project>/<old name> to dataset_resources/<project>/<new name> under
     * the application base folder, only when the old path is a directory; a dataset with no
     * resources folder is left alone.
     */
    private void performRenamingForDatasetResources(DatasetLoc oldDatasetLoc, DatasetLoc newDatasetLoc)
            throws IOException {
        NativeFS dirFS = NativeFS.from(DKUApp.getBaseFolderF()).build();
        RelFile src = new RelFile("dataset_resources", oldDatasetLoc.getProjectKey(), oldDatasetLoc.getName());
        RelFile tgt = new RelFile("dataset_resources", newDatasetLoc.getProjectKey(), newDatasetLoc.getName());
        if (dirFS.isDirectory(src)) {
            dirFS.moveFile(src, tgt);
        }
    }

    /**
     * Each listed data collection replaces its reference to the old location with one to the new
     * location.
     */
    private void performRenamingForDataCollections(DatasetLoc oldDatasetLoc, DatasetLoc newDatasetLoc,
            Set<String> modifiedDataCollections) throws IOException {
        for (String dataCollectionId : modifiedDataCollections) {
            dataCollectionService.renameDatasetInDataCollection(dataCollectionId,
                    new DatasetRef(oldDatasetLoc),
                    new DatasetRef(newDatasetLoc));
        }

    }

    /**
     * Runs only when computeImpactedApp_NT set modifiedAppManifest. The manifest is chosen by the
     * same switch on the project app type as during the scan. Every dataset reference in it
     * (homepage tiles, included dataset data, use-as-recipe roles) is compared with the old short
     * name and replaced by the new short name, and the manifest is then saved once.
     */
    @SuppressWarnings("deprecation")
    private void performRenamingForApp(AuthCtx authCtx, DatasetLoc oldDatasetLoc,
            DatasetLoc newDatasetLoc, RenamingImpact impact) throws Exception {
        if (impact.modifiedAppManifest) {
            SerializedProject sp = projectsService.getMandatoryUnsafe(oldDatasetLoc.getProjectKey());
            // A switch expression over an enum without default must cover each ProjectAppType; a
            // regular project only has a manifest when it has a setup section, otherwise the
            // result is null and the manifest part is skipped.
            AppManifest manifest = switch (sp.projectAppType) {
                // App instances read their manifest with an auth context from
                // DSSAuthCtx.newNone(), not with the caller's.
                case APP_INSTANCE -> appsService.getAppInstanceManifestForProject_T(DSSAuthCtx.newNone(),
                        sp.projectKey);
                case APP_TEMPLATE -> appsService.getAppTemplateManifestForProject_T(sp.projectKey);
                case REGULAR -> sp.hasSetupSection
                        ? appsService.getAppTemplateManifestForProject_T(sp.projectKey)
                        : null;
            };
            if (manifest != null) {
                for (AppHomepageSection section: manifest.homepageSections) {
                    for (AppHomepageTile tile : section.tiles) {
                        // The tile types are checked one by one, each with its own datasetName
                        // field; only exact short-name matches change.
                        if (tile instanceof EditAnyDatasetTile datasetTile) {
                            if (oldDatasetLoc.getName().equals(datasetTile.datasetName)) {
                                datasetTile.datasetName = newDatasetLoc.getName();
                            }
                        } else if (tile instanceof EditInlineDatasetTile datasetTile) {
                            if (oldDatasetLoc.getName().equals(datasetTile.datasetName)) {
                                datasetTile.datasetName = newDatasetLoc.getName();
                            }
                        } else if (tile instanceof EditFSDatasetTile datasetTile) {
                            if (oldDatasetLoc.getName().equals(datasetTile.datasetName)) {
                                datasetTile.datasetName = newDatasetLoc.getName();
                            }
                        } else if (tile instanceof EditSQLDatasetTile datasetTile) {
                            if (oldDatasetLoc.getName().equals(datasetTile.datasetName)) {
                                datasetTile.datasetName = newDatasetLoc.getName();
                            }
                        } else if (tile instanceof PropagateSchemaTile datasetTile) {
                            if (oldDatasetLoc.getName().equals(datasetTile.datasetName)) {
                                datasetTile.datasetName = newDatasetLoc.getName();
                            }
                        } else if (tile instanceof UploadDatasetSetFileTile datasetTile) {
                            if (oldDatasetLoc.getName().equals(datasetTile.datasetName)) {
                                datasetTile.datasetName = newDatasetLoc.getName();
                            }
                        } else if (tile instanceof DatasetLinkTile datasetTile) {
                            if (oldDatasetLoc.getName().equals(datasetTile.datasetName)) {
                                datasetTile.datasetName = newDatasetLoc.getName();
                            }
                        } else if (tile instanceof DownloadDatasetTile datasetTile) {
                            if (oldDatasetLoc.getName().equals(datasetTile.datasetName)) {
                                datasetTile.datasetName = newDatasetLoc.getName();
                            }
                        } else if (tile instanceof ReplaceInputDatasetTile datasetTile
                                && oldDatasetLoc.getName().equals(datasetTile.targetInputDatasetName)) {
                            // Replace-input tiles store their dataset under targetInputDatasetName
                            // instead of datasetName.
                            datasetTile.targetInputDatasetName = newDatasetLoc.getName();
                        }
                    }
                }

                // Export manifest entries list the datasets whose data is included, again by short
                // name.
                for (ProjectExportOptions.IncludedDatasetData dataset : manifest.projectExportManifest.includedDatasetsData) {
                    if (oldDatasetLoc.getName().equals(dataset.name)) {
                        dataset.name = newDatasetLoc.getName();
                    }
                }

                // useAsRecipeSettings is optional; when present, input and output roles are
                // scanned together and roles whose objectId is the old name are pointed at the new
                // name.
                if (manifest.useAsRecipeSettings != null) {
                    Stream.concat(manifest.useAsRecipeSettings.inputRoles.stream(),
                            manifest.useAsRecipeSettings.outputRoles.stream())
                            .forEach(role -> {
                                if (oldDatasetLoc.getName().equals(role.objectId)) {
                                    role.objectId = newDatasetLoc.getName();
                                }
                            });
                }
                appsService.saveAppTemplateManifestForProject(oldDatasetLoc.getProjectKey(), manifest, true);
            }

            // Recipes built from this app template are listed only for APP_TEMPLATE projects
            // during the scan. Their role maps have entries keyed by dataset name: an entry under
            // the old short name is removed and the same role value is stored under the new one.
            // Recipes deleted since the scan are skipped.
            for (ImpactedRecipe recipe: impact.modifiedAppAsRecipes) {
                SerializedRecipe sr = recipesDAO.getOrNull(recipe.projectKey, recipe.name);
                if (sr == null) {
                    continue;
                }

                InputRole inputRole = sr.getInputsUnsafe().remove(oldDatasetLoc.getName());
                if (inputRole != null) {
                    sr.getInputsUnsafe().put(newDatasetLoc.getName(), inputRole);
                }
                OutputRole outputRole = sr.getOutputsUnsafe().remove(oldDatasetLoc.getName());
                if (outputRole != null) {
                    sr.getOutputsUnsafe().put(newDatasetLoc.getName(), outputRole);
                }

                // The stored payload is read and passed back unchanged, so the updated settings go
                // through recipeSaveService with the recipe's existing code alongside.
                String payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
                recipeSaveService.save(authCtx, recipe.projectKey, sr, payload);
            }
        }
    }

    /**
     * No-op unless computeImpactedProjectVariables flagged the variables. Every exception is
     * caught and logged as a warning, so a problem with project variables never aborts the
     * surrounding transaction.
     */
    private static void performRenamingForProjectVariables(RWTransaction rwTransaction, DatasetLoc oldDatasetLoc,
            DatasetLoc newDatasetLoc, RenamingImpact impact) {
        if (!impact.modifiedProjectVariables) {
            return;
        }
        try {
            ProjectVariables projectVariables = readLocalUnresolvedProjectVariables(oldDatasetLoc.getProjectKey(),
                    rwTransaction);

            performRenamingForReplaceInputDatasetTileRuntimeState(rwTransaction, oldDatasetLoc, newDatasetLoc,
                    projectVariables);
        } catch (Exception e) {
            logger.warn("Failed to update project variables while renaming dataset " + oldDatasetLoc.getFullName(), e);
        }
    }

    /**
     * Migrates the replace-input runtime state. A new object is built entry by entry, because a
     * key may itself change, and insertion order is kept. Keys and string values equal to the old
     * short name or old smart name become the new smart name; non-string values are copied as they
     * are. With old dataset OLD, an entry OLD -> OTHER becomes <new smart name> -> OTHER. The
     * variables are written only if some entry changed.
     */
    private static void performRenamingForReplaceInputDatasetTileRuntimeState(RWTransaction rwTransaction,
            DatasetLoc oldDatasetLoc, DatasetLoc newDatasetLoc, ProjectVariables projectVariables) throws IOException {
        JsonObject localVariables = projectVariables.local;
        // Nothing to migrate when there are no local variables, the key is absent, or its value is
        // not a JSON object.
        if (localVariables == null || !localVariables.has(REPLACE_INPUT_DATASET_RUNTIME_STATE)
                || !localVariables.get(REPLACE_INPUT_DATASET_RUNTIME_STATE).isJsonObject()) {
            return;
        }

        String contextProjectKey = oldDatasetLoc.getProjectKey();
        JsonObject replacements = localVariables.getAsJsonObject(REPLACE_INPUT_DATASET_RUNTIME_STATE);
        JsonObject migratedReplacements = new JsonObject();
        boolean changed = false;
        for (Map.Entry<String, JsonElement> entry : replacements.entrySet()) {
            String migratedKey = entry.getKey();
            if (isDatasetReference(migratedKey, oldDatasetLoc, contextProjectKey)) {
                migratedKey = newDatasetLoc.getSmartName(contextProjectKey);
                changed = true;
            }

            JsonElement migratedValue = entry.getValue();
            if (migratedValue.isJsonPrimitive() && migratedValue.getAsJsonPrimitive().isString()
                    && isDatasetReference(migratedValue.getAsString(), oldDatasetLoc, contextProjectKey)) {
                migratedValue = new JsonPrimitive(newDatasetLoc.getSmartName(contextProjectKey));
                changed = true;
            }
            migratedReplacements.add(migratedKey, migratedValue);
        }

        if (changed) {
            localVariables.add(REPLACE_INPUT_DATASET_RUNTIME_STATE, migratedReplacements);
            writeLocalProjectVariables(contextProjectKey, rwTransaction, projectVariables, false);
        }
    }

    /**
     * A reference is the dataset when it equals its short name or its smart name relative to the
     * context project; either form is accepted.
     */
    private static boolean isDatasetReference(String reference, DatasetLoc datasetLoc, String contextProjectKey) {
        return datasetLoc.getName().equals(reference)
                || datasetLoc.getSmartName(contextProjectKey).equals(reference);
    }

    /**
     * Read-only twin of the migration above, used by computeImpactedProjectVariables. The same
     * guards return false, and the scan returns true on the first matching key or string value.
     */
    private static boolean hasReplaceInputDatasetTileRuntimeReplacements(JsonObject localVariables,
            DatasetLoc datasetLoc, String contextProjectKey) {
        if (localVariables == null || !localVariables.has(REPLACE_INPUT_DATASET_RUNTIME_STATE)
                || !localVariables.get(REPLACE_INPUT_DATASET_RUNTIME_STATE).isJsonObject()) {
            return false;
        }

        for (Map.Entry<String, JsonElement> entry : localVariables.getAsJsonObject(REPLACE_INPUT_DATASET_RUNTIME_STATE)
                .entrySet()) {
            if (isDatasetReference(entry.getKey(), datasetLoc, contextProjectKey)) {
                return true;
            }
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                    && isDatasetReference(value.getAsString(), datasetLoc, contextProjectKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves explore settings to the new name in the same project. They are read before the delete
     * because the delete removes the stored copy, and then saved under the new name.
     */
    private void performRenamingForExplore(DatasetLoc oldDataset, DatasetLoc newDataset) throws Exception {
        DatasetExploreSettings beforeExplore = exploresService.get(oldDataset.getProjectKey(), oldDataset.getName());
        exploresService.delete(oldDataset.getProjectKey(), oldDataset.getName());
        exploresService.save(oldDataset.getProjectKey(), newDataset.getName(), beforeExplore);
    }

    /**
     * Points each listed worksheet's input at the new smart name as seen from the worksheet's
     * project; worksheets deleted since the scan come back null and are skipped.
     */
    private void performRenamingForWorksheets(DatasetLoc newDataset, RenamingImpact impact, AuthCtx authCtx)
            throws Exception {
        for (ImpactedWorksheet worksheet: impact.modifiedWorksheets) {
            Worksheet params = worksheetsService.getWorksheetOrNull(worksheet.projectKey, worksheet.id);
            if (params != null) {
                params.dataSpec.inputDatasetSmartName = newDataset.getSmartName(worksheet.projectKey);
                worksheetsService.saveWorksheet(authCtx, params);
            }
        }
    }

    /**
     * Two passes. Analyses whose input is the dataset get a new input smart name; analyses whose
     * shaker script joins or looks up the dataset have those steps rewritten. exists is checked
     * first, so getCoreMandatory is only called for analyses that are still there.
     */
    private void performRenamingForAnalysis(DatasetLoc oldName, DatasetLoc newName, RenamingImpact impact)
            throws IOException, UnauthorizedException, CodedException {
        for (ImpactedAnalysis analysis : impact.modifiedAnalyses) {
            if (analysisCRUDService.exists(analysis.projectKey, analysis.id)) {
                AnalysisCoreParams params = analysisCRUDService.getCoreMandatory(analysis.projectKey, analysis.id);
                params.inputDatasetSmartName = newName.getSmartName(analysis.projectKey);
                analysisCRUDService.saveCore(params, false);
            }
        }

        for (ImpactedAnalysis analysis: impact.modifiedAnalysesWithJoin) {
            if (analysisCRUDService.exists(analysis.projectKey, analysis.id)) {
                AnalysisCoreParams params = analysisCRUDService.getCoreMandatory(analysis.projectKey, analysis.id);
                // performRenaming true makes checkRenamingOnShakerScript rewrite matching steps in
                // params.script, which saveCore then stores with the rest of the core params.
                checkRenamingOnShakerScript(oldName, newName, analysis.projectKey, params.script, true);
                analysisCRUDService.saveCore(params, false);
            }
        }
    }

    /**
     * Rewrites each listed agent in memory through performRenamingForAgent and saves it, whether
     * or not anything changed; agents deleted since the scan are skipped. Requires the write
     * transaction opened by performRenaming.
     */
    private void performRenamingForAgents(DatasetLoc oldLoc, DatasetLoc newLoc, RenamingImpact impact, AuthCtx authCtx)
            throws IOException {
        TransactionContext.assertAttachedRWTransaction();

        for (ImpactedAgent ia : impact.modifiedAgents) {
            SavedModel sm = savedModelsDAO.getOrNull(ia.projectKey(), ia.agentId());
            if (sm == null) {
                continue;
            }

            performRenamingForAgent(oldLoc, newLoc, sm, authCtx);
            savedModelsDAO.save(sm);
        }
    }

    /**
     * For every inline version, the explicit interaction-logging dataset, the dataset dependencies
     * and the code are each checked against the old location, resolved relative to the agent's own
     * project. Matches are set to the new smart name from that project. Python agents carry one
     * code string; structured agents carry Python code blocks.
     */
    private void performRenamingForAgent(DatasetLoc oldLoc, DatasetLoc newLoc, SavedModel sm, AuthCtx authCtx) {
        for (SavedModelInlineVersion smiv : sm.inlineVersions) {
            AgentSettings settings = sm.getAgentSettings(smiv);

            LLMInteractionLoggingSettings loggingSettings = settings.interactionLoggingSelection
                    .getExplicitSettings();
            AnyLoc loggingDatasetLoc = loggingSettings != null
                    ? safeAnyLocResolved(sm.getProjectKey(), loggingSettings.datasetName)
                    : null;
            if (Objects.equals(oldLoc, loggingDatasetLoc)) {
                loggingSettings.datasetName = newLoc.getSmartName(sm.getProjectKey());
            }

            if (settings instanceof PythonAgentSettings codeAgentSettings) {
                for (AgentDependency dep : codeAgentSettings.dependencies) {
                    // Dependencies that are not datasets are left untouched.
                    if (!Objects.equals(TaggableType.DATASET, dep.type)) {
                        continue;
                    }

                    AnyLoc loc = safeAnyLocResolved(sm.getProjectKey(), dep);
                    if (Objects.equals(oldLoc, loc)) {
                        dep.ref = newLoc.getSmartName(sm.getProjectKey());
                    }
                }

                // Code is replaced only when requiresRenaming reports a reference; the renamer
                // gets the current user and time along with both locations.
                if (smiv.code != null) {
                    PythonCodeRenamer renamer = new PythonCodeRenamer(sm.getProjectKey(),
                            oldLoc, newLoc, authCtx.getAssociatedDSSUser(), new Date());
                    if (renamer.requiresRenaming(smiv.code)) {
                        smiv.code = renamer.updatePayload(smiv.code);
                    }
                }
            } else if (settings instanceof StructuredAgentSettings structuredAgentSettings) {
                for (AgentDependency dep : structuredAgentSettings.dependencies) {
                    if (!Objects.equals(TaggableType.DATASET, dep.type)) {
                        continue;
                    }

                    AnyLoc loc = safeAnyLocResolved(sm.getProjectKey(), dep);
                    if (Objects.equals(oldLoc, loc)) {
                        dep.ref = newLoc.getSmartName(sm.getProjectKey());
                    }
                }

                renameStructuredAgentBlockCode(oldLoc, newLoc, sm, structuredAgentSettings, authCtx);
            }
        }
    }

    /**
     * One renamer is shared by all blocks; only Python code blocks with non-null code are checked
     * and replaced.
     */
    private void renameStructuredAgentBlockCode(DatasetLoc oldLoc, DatasetLoc newLoc, SavedModel sm,
            StructuredAgentSettings structuredAgentSettings, AuthCtx authCtx) {
        PythonCodeRenamer renamer = new PythonCodeRenamer(sm.getProjectKey(),
                oldLoc, newLoc, authCtx.getAssociatedDSSUser(), new Date());
        for (BlocksGraphBlock block : structuredAgentSettings.blocks) {
            if (block instanceof PythonCodeBlock pythonCodeBlock
                    && pythonCodeBlock.code != null && renamer.requiresRenaming(pythonCodeBlock.code)) {
                pythonCodeBlock.code = renamer.updatePayload(pythonCodeBlock.code);
            }
        }
    }

    /**
     * Same pattern as agents: load each listed tool, rewrite it in memory, save it. Tools deleted
     * since the scan are skipped.
     */
    private void performRenamingForAgentTools(DatasetLoc oldLoc, DatasetLoc newLoc, RenamingImpact impact, AuthCtx authCtx)
            throws IOException {
        TransactionContext.assertAttachedRWTransaction();

        for (ImpactedAgentTool iat : impact.modifiedAgentTools) {
            AgentTool tool = agentToolsDAO.getOrNull(iat.projectKey(), iat.toolId());
            if (tool == null) {
                continue;
            }

            performRenamingForAgentTool(oldLoc, newLoc, tool, authCtx);
            agentToolsDAO.save(tool);
        }
    }

    /**
     * Handles three tool types. Row-append and row-lookup tools hold one datasetRef, written back
     * with setParams only when it resolves to the old location. Inline Python tools get their
     * dataset dependencies and code rewritten and are written back in every case. Other tool types
     * are not changed.
     */
    private void performRenamingForAgentTool(DatasetLoc oldLoc, DatasetLoc newLoc, AgentTool tool, AuthCtx authCtx) {
        if (Objects.equals(DatasetRowAppendTool.META.getType(), tool.type)) {
            DatasetRowAppendTool.Params params = tool.getParamsCopyAs(DatasetRowAppendTool.Params.class);
            AnyLoc loc = safeAnyLocResolved(tool.getProjectKey(), params);
            if (Objects.equals(oldLoc, loc)) {
                params.datasetRef = newLoc.getSmartName(tool.getProjectKey());
                tool.setParams(params);
            }
        } else if (Objects.equals(DatasetRowLookupTool.META.getType(), tool.type)) {
            DatasetRowLookupTool.Params params = tool.getParamsCopyAs(DatasetRowLookupTool.Params.class);
            AnyLoc loc = safeAnyLocResolved(tool.getProjectKey(), params);
            if (Objects.equals(oldLoc, loc)) {
                params.datasetRef = newLoc.getSmartName(tool.getProjectKey());
                tool.setParams(params);
            }
        } else if (Objects.equals(InlinePythonTool.META.getType(), tool.type)) {
            InlinePythonTool.Params params = tool.getParamsCopyAs(InlinePythonTool.Params.class);

            for (AgentDependency dep : params.dependencies) {
                if (!Objects.equals(TaggableType.DATASET, dep.type)) {
                    continue;
                }

                AnyLoc loc = safeAnyLocResolved(tool.getProjectKey(), dep);
                if (Objects.equals(oldLoc, loc)) {
                    dep.ref = newLoc.getSmartName(tool.getProjectKey());
                }
            }

            if (params.code != null) {
                PythonCodeRenamer renamer = new PythonCodeRenamer(tool.getProjectKey(),
                        oldLoc, newLoc, authCtx.getAssociatedDSSUser(), new Date());
                if (renamer.requiresRenaming(params.code)) {
                    params.code = renamer.updatePayload(params.code);
                }
            }

            tool.setParams(params);
        }
    }

    /**
     * Rewrites the interaction-logging dataset of listed retrieval-augmented models; a model that
     * is missing, has no type, or is no longer of that type is skipped.
     */
    private void performRenamingForRetrievalAugmentedLlms(DatasetLoc oldLoc, DatasetLoc newLoc,
                                                          RenamingImpact impact) throws IOException {
        TransactionContext.assertAttachedRWTransaction();

        for (ImpactedRetrievalAugmentedLLM ira : impact.modifiedRetrievalAugmentedLLMs) {
            SavedModel sm = savedModelsDAO.getOrNull(ira.projectKey(), ira.savedModelId());
            if (sm == null || sm.savedModelType == null || !sm.savedModelType.isRetrievalAugmentedLlm()) {
                continue;
            }

            performRenamingForRetrievalAugmentedLlm(oldLoc, newLoc, sm);
            savedModelsDAO.save(sm);
        }
    }

    /**
     * Per inline version, the logging selection and its explicit settings may each be null. A null
     * at either level leaves loc null, so the assignment below runs only when a real location
     * matched.
     */
    private void performRenamingForRetrievalAugmentedLlm(DatasetLoc oldLoc, DatasetLoc newLoc, SavedModel sm) {
        for (SavedModelInlineVersion smiv: sm.inlineVersions) {
            LLMInteractionLoggingSelection loggingSelection = smiv.getInteractionLoggingSelection(sm.savedModelType);
            LLMInteractionLoggingSettings loggingSettings = (loggingSelection != null)
                    ? loggingSelection.getExplicitSettings()
                    : null;
            AnyLoc loc = (loggingSettings != null)
                    ? safeAnyLocResolved(sm.getProjectKey(), loggingSettings.datasetName)
                    : null;
            if (Objects.equals(oldLoc, loc)) {
                loggingSettings.datasetName = newLoc.getSmartName(sm.getProjectKey());
            }
        }
    }

    /**
     * Rewrites scenarios from both the modified and the best-effort sets. Custom Python scenarios
     * have their whole script rewritten. Step-based scenarios have computables, flow test swaps
     * and compares, schema propagation targets, custom Python steps and dataset-messaging
     * send-report steps updated. Dataset-modified triggers and dataset-messaging reporters are
     * updated for every scenario type, and each loaded scenario is saved.
     */
    @SuppressWarnings("java:S3776") // Cognitive Complexity
    private void performRenamingForScenarios(DatasetLoc oldDataset, DatasetLoc newDataset, RenamingImpact impact,
            AuthCtx authCtx) throws Exception {
        List<ImpactedScenario> allImpactedScenarios = Streams.concat(
                impact.modifiedScenarios.stream(),
                impact.bestEffortAutomaticallyChangedScenarios.stream())
            .toList();

        for (ImpactedScenario impactedScenario : allImpactedScenarios) {
            Scenario scenario = scenariosService.getOrNull(impactedScenario.projectKey, impactedScenario.id);
            if (scenario == null) {
                continue;
            }
            if (CustomPythonScenarioRunner.META.getType().equals(scenario.getType())) {
                // The script goes through updatePayload without a requiresRenaming check, so the
                // renamer alone determines what changes.
                String payload = scenariosService.getPayload(scenario.getProjectKey(), scenario.getId(), "py");
                PythonCodeRenamer renamer = new PythonCodeRenamer(scenario.projectKey, oldDataset, newDataset,
                        authCtx.getAssociatedDSSUser(), new Date());
                payload = renamer.updatePayload(payload);
                scenariosService.savePayload(scenario.getProjectKey(), scenario.getId(), "py", payload);
            } else if (StepBasedScenarioRunner.META.getType().equals(scenario.getType())) {
                StepBasedScenarioParams params = scenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);
                for (Step step : params.getSteps()) {
                    // Computables are compared by smart name seen from the scenario's project.
                    // Only itemId is replaced, with the new short name, because the item's project
                    // key stays valid after an in-project rename.
                    if (step.params instanceof StepParamsWithComputables) {
                        StepParamsWithComputables stepParams = (StepParamsWithComputables) step.getParams();
                        String oldDatasetSmartName = oldDataset.getSmartName(scenario.projectKey);
                        String newDatasetSmartName = newDataset.getSmartName(scenario.projectKey);
                        for (FlowComputableSpecification item : stepParams.getComputablesSpec()) {
                            if (item.type.equals(FCType.DATASET)) {
                                String itemSmartName = item.getLoc(scenario.projectKey).getSmartName(scenario.projectKey);
                                if (oldDatasetSmartName.equals(itemSmartName)) {
                                    item.itemId = newDataset.getName();
                                }
                            }
                        }

                        // This check is nested in the computables branch, so swaps and compares
                        // are only rewritten for flow test params that are also
                        // StepParamsWithComputables; both sides of each pair are compared.
                        if (step.params instanceof FlowTestStepParams) {
                            FlowTestStepParams flowTestParams = step.getParamsAs(FlowTestStepParams.class);
                            flowTestParams.getSwaps().forEach(swap -> {
                                if (Objects.equals(swap.sourceSmartName, oldDatasetSmartName)) {
                                    swap.sourceSmartName = newDatasetSmartName;
                                }
                                if (Objects.equals(swap.targetSmartName, oldDatasetSmartName)) {
                                    swap.targetSmartName = newDatasetSmartName;
                                }
                            });
                            flowTestParams.getCompares().forEach(swap -> {
                                if (Objects.equals(swap.expectedSmartName, oldDatasetSmartName)) {
                                    swap.expectedSmartName = newDatasetSmartName;
                                }
                                if (Objects.equals(swap.resultSmartName, oldDatasetSmartName)) {
                                    swap.resultSmartName = newDatasetSmartName;
                                }
                            });
                        }
                    } else if (step.params instanceof SchemaPropagationStepParams) {
                        SchemaPropagationStepParams stepParams = (SchemaPropagationStepParams) step.getParams();
                        if (oldDataset.getName().equals(stepParams.options.datasetName)) {
                            stepParams.options.datasetName = newDataset.getName();
                        }
                    } else if (step.params instanceof CustomPythonStepRunner.CustomPythonStepParams stepParams) {
                        PythonCodeRenamer renamer = new PythonCodeRenamer(scenario.projectKey, oldDataset, newDataset,
                                authCtx.getAssociatedDSSUser(), new Date());
                        stepParams.script = renamer.updatePayload(stepParams.script);
                    } else if (step.params instanceof SendReportStepParams stepParams
                            && stepParams.messaging
                                    .getConfiguration() instanceof DatasetMessagingConfiguration configuration) {
                        if (oldDataset.getProjectKey().equals(configuration.projectKey)
                                && oldDataset.getName().equals(configuration.datasetName)) {
                            configuration.projectKey = newDataset.getProjectKey();
                            configuration.datasetName = newDataset.getName();
                        }
                    }
                }
            }

            // A watch with no project key refers to the scenario's own project. For a scenario in
            // project P, a watch {projectKey null, itemId OLD} matches when the renamed dataset is
            // OLD of project P, and {projectKey Q, itemId OLD} does not.
            for (Trigger trigger : scenario.triggers) {
                if (DatasetModifiedTriggerRunner.META.getType().equals(trigger.getType())) {
                    DatasetModifiedTriggerParams params = trigger.getParamsAs(DatasetModifiedTriggerParams.class);
                    for (FlowComputableSpecification watch: params.watches) {
                        if (((watch.projectKey == null
                                    && oldDataset.getProjectKey().equals(scenario.getProjectKey()))
                                || oldDataset.getProjectKey().equals(watch.projectKey))
                                && oldDataset.getName().equals(watch.itemId)) {
                            watch.itemId = newDataset.getName();
                        }
                    }
                }
            }

            // Reporters that write to a dataset are matched like the send-report steps.
            for (ScenarioReporter reporter: scenario.getReporters()) {
                if (reporter.getMessaging().getConfiguration() instanceof DatasetMessagingConfiguration) {
                    DatasetMessagingConfiguration configuration =
                            reporter.getMessaging().getConfigurationAs(DatasetMessagingConfiguration.class);
                    if (oldDataset.getProjectKey().equals(configuration.projectKey)
                            && oldDataset.getName().equals(configuration.datasetName)) {
                        configuration.projectKey = newDataset.getProjectKey();
                        configuration.datasetName = newDataset.getName();
                    }
                }
            }

            scenariosService.save(authCtx, scenario.getProjectKey(), scenario);
        }
    }

    /**
     * For each impacted zone, builds the old reference from the dataset's smart name seen from the
     * zone's project, and the new reference with the same owner project and the new name. Zones
     * holding the dataset as an item get a detach then an attach; zones it is only shared into get
     * an unshare then a share. isItems comes from the zone's item list during the scan.
     */
    private void performRenamingForFlowZone(DatasetLoc oldDataset, String newName, RenamingImpact impact)
            throws IOException {
        for (ImpactedZone impactedZone: impact.modifiedZones) {
            SmartObjectRef oldRef = fromSmartName(TaggableType.DATASET, oldDataset.getSmartName(impactedZone.projectKey));
            SmartObjectRef newRef = fromResolved(TaggableType.DATASET, oldRef.projectKey, newName, impactedZone.projectKey);
            if (impactedZone.isItems) {
                flowZonesService.detachObjectFromZone(impactedZone.projectKey, oldRef);
                flowZonesService.attachObjectToZone(impactedZone.zoneId, impactedZone.projectKey, newRef, false);
            } else {
                flowZonesService.unshareObjectFromZone(impactedZone.projectKey, impactedZone.zoneId, oldRef);
                flowZonesService.shareObjectToZone(impactedZone.zoneId, impactedZone.projectKey, newRef);
            }
        }
    }

    /**
     * Recomputes the workspaces holding the dataset instead of reading impact.modifiedWorkspaces,
     * and renames the object in each.
     */
    private void performRenamingForWorkspaces(DatasetLoc oldDataset, String newName) throws IOException {
        for (String workspaceKey: workspacesService
                .listAllWorkspaceKeysContainingObject(oldDataset.getProjectKey(), TaggableType.DATASET, oldDataset.getName())) {
            workspacesService.renameObjects(workspaceKey, oldDataset.getProjectKey(), oldDataset.getName(), newName);
        }
    }

    /**
     * Passes null as the source project when the target project owns the dataset, and the owner's
     * project key otherwise.
     */
    private void performRenamingForDashboardAuthorizations(DatasetLoc oldDataset, String newName, Set<String> projects)
            throws Exception {
        for (String targetProject: projects) {
            exposedObjectsService.renameObjectDashboardAuthorizations(targetProject,
                    oldDataset.getProjectKey().equals(targetProject) ? null : oldDataset.getProjectKey(), TaggableType.DATASET,
                    oldDataset.getName(), newName);
        }
    }

    /**
     * Scans every project, not only the impacted ones, each in its own short read transaction; the
     * project list is read in a separate transaction first.
     */
    private List<ImpactedWikiArticle> computeImpactedWikiArticles(DatasetLoc dataset) throws IOException {
        List<ImpactedWikiArticle> articles = new ArrayList<>();
        List<String> projects;
        try (Transaction t = transactionService.beginRead()) {
            projects = projectsService.listProjectKeys();
        }
        for (String project : projects) {
            try (Transaction t = transactionService.beginRead()) {
                articles.addAll(computeImpactedWikiArticles(dataset, project));
            }
        }
        return articles;
    }

    /**
     * An article is impacted when its markdown contains a dataset link matching
     * compileDatasetRefPattern, or when one of its attachments points at the dataset. Both flags
     * are recorded, so the rename can skip the payload rewrite when only attachments match.
     */
    private List<ImpactedWikiArticle> computeImpactedWikiArticles(DatasetLoc dataset, String project)
            throws IOException {
        List<ImpactedWikiArticle> articles = new ArrayList<>();
        Pattern pattern = compileDatasetRefPattern(dataset, project);
        for (Article article: wikisService.listArticlesUnsafe(project, false)) {
            String payload = wikisService.getArticlePayloadOrNull(article.projectKey, article.id);
            boolean hasRefToDataset = (payload != null) && pattern.matcher(payload).find();
            boolean hasAttachmentToDataset = article.attachments.stream().anyMatch(a -> attachmentIsRefToDataset(a, dataset, project));
            if (hasRefToDataset || hasAttachmentToDataset) {
                articles.add(new ImpactedWikiArticle(article.projectKey, article.id, hasRefToDataset, hasAttachmentToDataset));
            }
        }
        return articles;
    }

    /**
     * Rewrites each listed article: payload links when hasRefToDataset is set, attachments when
     * hasAttachmentToDataset is set. newPayload stays null when the payload was not rewritten. A
     * failing save is logged and not rethrown, so the remaining articles and the transaction carry
     * on.
     */
    private void performRenamingForWikiArticle(DatasetLoc oldDataset, DatasetLoc newDataset,
            Set<ImpactedWikiArticle> articles) throws IOException {
        for (ImpactedWikiArticle impactedArticle: articles) {
            Article article = wikisService.getArticleOrNull(impactedArticle.projectKey, impactedArticle.id);
            if (article == null) {
                continue;
            }

            String newPayload = null;
            if (impactedArticle.hasRefToDataset) {
                String payload = wikisService.getArticlePayloadOrNull(impactedArticle.projectKey, impactedArticle.id);
                if (payload != null) {
                    newPayload = performRenamingForArticlePayload(oldDataset, newDataset, article.projectKey, payload);
                }
            }
            if (impactedArticle.hasAttachmentToDataset) {
                article.attachments.stream()
                    .filter(a -> attachmentIsRefToDataset(a, oldDataset, article.projectKey))
                    .forEach(a -> a.smartId = newDataset.getSmartName(article.projectKey));
            }

            try {
                wikisService.saveArticle(article, newPayload);
            } catch (Exception e) {
                logger.warn("Failed to save wiki article pkey=" + article.projectKey + " article=" + article.id, e);
            }
        }
    }

    /**
     * Replaces each matched link. The label changes only if it was the old short or full name, so
     * custom labels survive, and the target keeps its form, short for short and full for full. For
     * example "[OLD](dataset:OLD)" becomes "[NEW](dataset:NEW)", and "[Monthly sales](dataset:<old
     * full name>)" becomes "[Monthly sales](dataset:<new full name>)".
     */
    private String performRenamingForArticlePayload(DatasetLoc oldDataset, DatasetLoc newDataset, String project,
            String payload) {
        Matcher matcher = compileDatasetRefPattern(oldDataset, project).matcher(payload);
        StringBuffer newPayload = new StringBuffer();
        while (matcher.find()) {
            String label = matcher.group(1);
            if (label.equals(oldDataset.getName())) {
                label = newDataset.getName();
            } else if (label.equals(oldDataset.getFullName())) {
                label = newDataset.getFullName();
            }
            String newLink = matcher.group(2).equals(oldDataset.getName())
                    ? newDataset.getName()
                    : newDataset.getFullName();
            // quoteReplacement stops dollar signs or backslashes in labels or names from being
            // read as group references by appendReplacement.
            matcher.appendReplacement(newPayload,
                    Matcher.quoteReplacement(String.format("[%s](dataset:%s)", label, newLink)));
        }
        // appendTail copies the text after the last match; with no match at all, the payload comes
        // back unchanged.
        matcher.appendTail(newPayload);
        return newPayload.toString();
    }

    /**
     * Per impacted project, search notebooks and Jupyter notebooks whose code references the
     * dataset go to modifiedNotebooks. Notebooks linked to it as their analysed dataset go to
     * modifiedLinkedNotebooks, and those linked notebooks whose code did not match are also
     * reported as needing manual changes.
     */
    private void computeImpactedNotebooks(Dataset dataset, Set<String> impactedProjects,
            Set<ImpactedNotebook> modifiedNotebooks, Set<ImpactedNotebook> modifiedLinkedNotebooks,
            Set<ImpactedNotebook> manuallyChangedNotebooks) throws IOException {
        for (String project: impactedProjects) {
            Set<ImpactedNotebook> searchNotebooks = computeRenamingForSearchNotebooks(dataset, project);
            modifiedNotebooks.addAll(searchNotebooks);

            Set<ImpactedNotebook> jupyterNotebook = computeRenamingForJupyterNotebooks(dataset, project);
            modifiedNotebooks.addAll(jupyterNotebook);

            Set<ImpactedNotebook> linkedNotebooks = computeRenamingForLinkedNotebooks(dataset, project);
            modifiedLinkedNotebooks.addAll(linkedNotebooks);

            manuallyChangedNotebooks.addAll(linkedNotebooks.stream()
                    .filter(notebook -> !jupyterNotebook.contains(notebook))
                    .toList());
        }
    }

    /**
     * Lists SQL notebooks inside a read transaction per project, then inspects their query
     * histories after it closes, since readCellHistory_NT is called outside a transaction.
     */
    private Set<ImpactedNotebook> computeImpactedSQLNotebooks_NT(Dataset dataset, Set<String> impactedProjects)
            throws IOException {
        Set<ImpactedNotebook> impactedSQLNotebooks = new HashSet<>();
        for (String project: impactedProjects) {
            List<SQLNotebook> sqlNotebooks;
            try (Transaction t = transactionService.beginRead()) {
                sqlNotebooks = sqlNotebooksService.listWithoutTimelineUnsafe(project);
            }
            impactedSQLNotebooks.addAll(computeRenamingForSQLNotebooks(dataset, project, sqlNotebooks));
        }
        return impactedSQLNotebooks;
    }

    /**
     * Looks only at the first entry of each cell's history and stops at the first matching cell,
     * adding the notebook once. The detection renamer is given the short name only.
     */
    private Set<ImpactedNotebook> computeRenamingForSQLNotebooks(Dataset dataset, String project,
            List<SQLNotebook> sqlNotebooks) throws IOException {
        Set<ImpactedNotebook> impact = new HashSet<>();
        CodeRenamer codeRenamer = new SqlCodeRenamer(dataset.getName());

        for (SQLNotebook sqlNotebook : sqlNotebooks) {
            for (SQLNotebookCell cell : sqlNotebook.cells) {
                List<SQLNotebookQuery> queryList = sqlNotebookResultsFilesService
                        .readCellHistory_NT(sqlNotebook.projectKey, sqlNotebook.id, cell.id);
                if (!queryList.isEmpty() && codeRenamer.requiresRenaming(queryList.get(0).getUnexpandedSQL())) {
                    impact.add(new ImpactedNotebook(project, sqlNotebook.id, sqlNotebook.name, "SQL"));
                    break;
                }
            }
        }
        return impact;
    }

    /**
     * Search notebooks reference datasets by full name in DATASETS scopes; cells with no scope or
     * another scope are ignored.
     */
    private Set<ImpactedNotebook> computeRenamingForSearchNotebooks(Dataset dataset, String project)
            throws IOException {
        Set<ImpactedNotebook> impact = new HashSet<>();

        for (SearchNotebook notebook : searchNotebooksDAO.listUnsafe(project)) {
            for (SearchNotebookCell cell: notebook.cells) {
                if (cell.searchScope != null
                        && cell.searchScope.scope == QueryScope.DATASETS
                        && cell.searchScope.datasets.contains(dataset.getFullName())) {

                    impact.add(new ImpactedNotebook(notebook.projectKey, notebook.id, notebook.name, notebook.language));
                    break;
                }
            }
        }

        return impact;
    }

    /**
     * The Jupyter listing uses a none auth context, and the notebook name serves as its id.
     */
    private Set<ImpactedNotebook> computeRenamingForJupyterNotebooks(Dataset dataset, String project) throws IOException {
        Set<ImpactedNotebook> impact = new HashSet<>();

        for (JupyterUtils.JupyterNotebookListEntry notebook : jupyterService.listUnsafe(DSSAuthCtx.newNone(), project)) {
            if (checkJupyterNotebookContainsDataset(notebook, dataset)) {
                impact.add(new ImpactedNotebook(notebook.projectKey, notebook.name, notebook.name, notebook.language));
            }
        }

        return impact;
    }

    /**
     * Linked notebooks are listed by the dataset's smart name from each project; non-Jupyter types
     * are recorded as SQL.
     */
    private Set<ImpactedNotebook> computeRenamingForLinkedNotebooks(Dataset dataset, String project) throws IOException {
        Set<ImpactedNotebook> impact = new HashSet<>();
        for (SimpleNotebook notebook : datasetNotebookService.listDatasetNotebooksUnsafe(project, dataset.getSmartName(project))) {
            impact.add(new ImpactedNotebook(notebook.projectKey, notebook.id, notebook.name,
                    notebook.type == NotebookType.JUPYTER ? notebook.language : "SQL"));
        }
        return impact;
    }

    /**
     * Reads the notebook through the current read transaction and tests each source line of its
     * code cells. Only Python and R have a renamer; any other language is reported as not
     * impacted.
     */
    private boolean checkJupyterNotebookContainsDataset(JupyterUtils.JupyterNotebookListEntry notebook, Dataset dataset)
            throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile nbFile = jupyterService.getNotebookFile(notebook.projectKey, notebook.name);
        JupyterUtils.NotebookSafeForWritingNew nbContent = t.readObjectUnsafe(nbFile,
            JupyterUtils.NotebookSafeForWritingNew.class);

        CodeRenamer codeRenamer = null;
        if ("Python".equals(notebook.language)) {
            codeRenamer = new PythonCodeRenamer(notebook.projectKey, dataset.getDatasetLoc());
        } else if ("R".equals(notebook.language)) {
            codeRenamer = new RCodeRenamer(notebook.projectKey, dataset.getProjectKey(), dataset.getName());
        }
        return codeRenamer != null && nbContent.cells.stream()
                .filter(cell -> "code".equals(cell.cell_type))
                .flatMap(cell -> cell.source.stream())
                .anyMatch(codeRenamer::requiresRenaming);
    }

    /**
     * The first pass dispatches listed notebooks by language. SQL is deferred to after the commit,
     * ES_QUERY_STRING means a search notebook, and everything else is treated as Jupyter. There,
     * languages other than Python and R throw NotImplementedException, which propagates out of
     * performRenaming before the commit.
     */
    private void performRenamingForNotebooks(DatasetLoc oldDatasetLoc, DatasetLoc newDatasetLoc,
            RenamingImpact impact, AuthCtx authCtx) throws Exception {
        for (ImpactedNotebook impactedNotebook : impact.modifiedNotebooks) {
            switch (impactedNotebook.language) {
                case "SQL":
                    // SQL notebooks are renamed outside the transaction
                    break;
                case "ES_QUERY_STRING":
                    performRenamingForSearchNotebook(impactedNotebook, oldDatasetLoc, newDatasetLoc);
                    break;
                default:
                    performRenamingForJupyterNotebook(impactedNotebook, oldDatasetLoc, newDatasetLoc, authCtx);
            }
        }

        // The second pass re-points linked notebooks. SQL notebooks get a new analyzedDataset and
        // are saved. Jupyter notebooks get the property written into the notebook file's metadata
        // through the write transaction, with the metadata object created if absent.
        for (ImpactedNotebook notebook : impact.modifiedLinkedNotebooks) {
            if (notebook.language.equals("ES_QUERY_STRING")) {
                // nothing to do for search notebooks
            } else if ("SQL".equals(notebook.language)) {
                SQLNotebook sqlNotebook = sqlNotebooksService.getOrNull(notebook.projectKey, notebook.id);
                if (sqlNotebook == null) {
                    continue;
                }
                sqlNotebook.analyzedDataset = newDatasetLoc.getSmartName(notebook.projectKey);
                sqlNotebooksService.save(sqlNotebook, false);
            } else {
                RWTransactionRef t = TransactionContext.retrieveWrite();
                JupyterNotebookListEntry jupyterNotebook = jupyterService.getOrNull(notebook.projectKey, notebook.id);
                if (jupyterNotebook == null) {
                    continue;
                }
                jupyterNotebook.analyzedDataset = newDatasetLoc.getSmartName(notebook.projectKey);

                RelFile nbFile = jupyterService.getNotebookFile(notebook.projectKey, notebook.name);
                JupyterUtils.NotebookSafeForWritingNew nbContent = t.readObject(nbFile,
                    JupyterUtils.NotebookSafeForWritingNew.class);
                if (nbContent.metadata == null) {
                    nbContent.metadata = new JsonObject();
                }
                nbContent.metadata.addProperty("analyzedDataset", newDatasetLoc.getSmartName(notebook.projectKey));
                t.writeObject(nbFile, nbContent);
            }
        }
    }

    /**
     * Builds a renamer by language (the R renamer takes dataset ids, the Python one takes
     * locations). It then rewrites every source line of every code cell in place through
     * ListIterator.set and writes the notebook back in the current write transaction. Deleted
     * notebooks are skipped.
     */
    private void performRenamingForJupyterNotebook(ImpactedNotebook impactedNotebook, DatasetLoc oldDatasetLoc,
            DatasetLoc newDatasetLoc, AuthCtx authCtx) throws IOException {
        JupyterUtils.JupyterNotebookListEntry notebook = jupyterService.getOrNull(impactedNotebook.projectKey, impactedNotebook.id);
        if (notebook == null) {
            return;
        }

        CodeRenamer codeRenamer;
        if ("Python".equals(notebook.language)) {
            codeRenamer = new PythonCodeRenamer(notebook.projectKey, oldDatasetLoc, newDatasetLoc,
                    authCtx.getAssociatedDSSUser(), new Date());
        } else if ("R".equals(notebook.language)) {
            codeRenamer = new RCodeRenamer(notebook.projectKey,
                    oldDatasetLoc.getProjectKey(), oldDatasetLoc.getId(), newDatasetLoc.getId(),
                    authCtx.getAssociatedDSSUser(), new Date());
        } else {
            throw new NotImplementedException(
                    "Unsupported language " + notebook.language + " in notebook " + notebook.getFullId());
        }

        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile nbFile = jupyterService.getNotebookFile(notebook.projectKey, notebook.name);
        JupyterUtils.NotebookSafeForWritingNew nbContent = (JupyterUtils.NotebookSafeForWritingNew) t.readObject(nbFile,
                JupyterUtils.NotebookSafeForWritingNew.class);

        for (JupyterUtils.CellForWriting cell: nbContent.cells) {
            if ("code".equals(cell.cell_type)) {
                ListIterator<String> iterator = cell.source.listIterator();
                while (iterator.hasNext()) {
                    String newPayload = codeRenamer.updatePayload(iterator.next());
                    iterator.set(newPayload);
                }
            }
        }
        t.writeObject(nbFile, nbContent);
    }

    /**
     * Runs outside any transaction. For each cell, the newest history entry is rewritten and
     * upserted again as a fresh entry. It gets a new 12-character id, an MD5 hash of connection
     * plus SQL recomputed because the SQL changed, the current time and user, and state
     * NOT_STARTED. Cells without history are skipped.
     */
    private void performRenamingForSQLNotebook_NT(SQLNotebook notebook, DatasetLoc oldDatasetLoc,
            DatasetLoc newDatasetLoc, AuthCtx authCtx) throws Exception {
        CodeRenamer codeRenamer = new SqlCodeRenamer(oldDatasetLoc.getName(), newDatasetLoc.getName(),
                authCtx.getAssociatedDSSUser(), new Date());
        for (SQLNotebookCell cell : notebook.cells) {
            List<SQLNotebookQuery> queryList = sqlNotebookResultsFilesService.readCellHistory_NT(notebook.projectKey, notebook.id,
                    cell.id);
            if (!queryList.isEmpty()) {
                SQLNotebookQuery query = queryList.get(0);
                query.updateUnexpandedSQL(codeRenamer.updatePayload(query.getUnexpandedSQL()));

                query.id = SecretKeyGenerator.generate(12);
                query.hash = DigestUtils.md5Hex(query.connection + query.getUnexpandedSQL());
                query.runOn = System.currentTimeMillis();
                query.runBy = authCtx.getIdentifier();
                query.state = JobState.NOT_STARTED;
                sqlNotebookResultsFilesService.executeOrScheduleUpsertQueryWithRetention(notebook.projectKey, notebook.id, cell.id,
                        query);
            }
        }
    }

    /**
     * Loads the listed SQL notebooks in a short read transaction, then rewrites each one after it
     * closes.
     */
    private void performRenamingForSQLNotebooks_NT(DatasetLoc oldDatasetLoc, DatasetLoc newDatasetLoc,
            RenamingImpact impact, AuthCtx authCtx) throws Exception {
        List<SQLNotebook> sqlNotebooksToRename = new ArrayList<>();
        try (Transaction ignored = transactionService.beginRead()) {
            for (ImpactedNotebook impactedNotebook : impact.modifiedNotebooks) {
                if (!"SQL".equals(impactedNotebook.language)) {
                    continue;
                }

                SQLNotebook notebook = sqlNotebooksService.getOrNull(impactedNotebook.projectKey, impactedNotebook.id);
                if (notebook != null) {
                    sqlNotebooksToRename.add(notebook);
                }
            }
        }

        for (SQLNotebook notebook : sqlNotebooksToRename) {
            performRenamingForSQLNotebook_NT(notebook, oldDatasetLoc, newDatasetLoc, authCtx);
        }
    }

    /**
     * Replaces old full-name entries in DATASETS scopes position by position, keeping list order,
     * then saves the notebook.
     */
    private void performRenamingForSearchNotebook(ImpactedNotebook impactedNotebook, DatasetLoc oldDatasetLoc,
            DatasetLoc newDatasetLoc) throws Exception {
        SearchNotebook notebook = searchNotebooksDAO.getOrNull(impactedNotebook.projectKey, impactedNotebook.id);
        if (notebook == null) {
            return;
        }

        for (SearchNotebookCell cell: notebook.cells) {
            if (cell.searchScope == null || cell.searchScope.scope != QueryScope.DATASETS) {
                continue;
            }

            for (int i = 0; i < cell.searchScope.datasets.size(); i++) {
                String dataset = cell.searchScope.datasets.get(i);
                if (dataset.equals(oldDatasetLoc.getFullName())) {
                    cell.searchScope.datasets.set(i, newDatasetLoc.getFullName());
                }
            }
        }

        searchNotebooksDAO.save(notebook);
    }

    /**
     * Checks saved models owned by or shared to each impacted project. Agents go to modifiedAgents
     * and retrieval-augmented models to modifiedRetrievalAugmentedLLMs. References are resolved
     * relative to the model's own project, and models without a type are skipped.
     */
    private void computeImpactedSavedModels(Dataset dataset, Set<String> impactedProjectKeys,
            RenamingImpact impact) throws IOException {
        DatasetLoc dsLoc = dataset.getDatasetLoc();

        for (String projectKey : impactedProjectKeys) {
            for (SavedModel sm : listSavedModelsInOrSharedWithProject(projectKey).toList()) {
                if (sm.savedModelType == null) {
                    continue;
                }

                if (sm.savedModelType.isAgent()) {
                    if (isAgentImpacted(sm, dsLoc, sm.getProjectKey())) {
                        impact.modifiedAgents.add(new ImpactedAgent(sm.getProjectKey(),
                                sm.getId(), sm.getDisplayName()));
                    }
                } else if (sm.savedModelType.isRetrievalAugmentedLlm()) {
                    if (isRetrievalAugmentedLlmImpacted(sm, dsLoc, sm.getProjectKey())) {
                        impact.modifiedRetrievalAugmentedLLMs.add(new ImpactedRetrievalAugmentedLLM(
                                sm.getProjectKey(), sm.getId(), sm.getDisplayName()));
                    }
                }
            }
        }
    }

    /**
     * Concatenates the project's own models with models shared to it. Shared references of other
     * types are dropped, and a shared model that cannot be loaded yields null and is filtered out.
     * A model reached through several projects yields equal records, which the sets in
     * RenamingImpact keep once.
     */
    private Stream<SavedModel> listSavedModelsInOrSharedWithProject(String projectKey) throws IOException {
        Stream<SavedModel> smInProjects = savedModelsDAO.listUnsafe(projectKey).stream();
        Stream<SavedModel> sharedSm = exposedObjectsService.getAllObjectsSharedToProjectStream(projectKey)
                .filter(ref -> ref.type == TaggableType.SAVED_MODEL)
                .map(ref -> (SavedModel) savedModelsDAO.getOrNullUnsafeNoFail(ref.getLoc()))
                .filter(Objects::nonNull);
        return Stream.concat(smInProjects, sharedSm);
    }

    /**
     * Mirrors performRenamingForAgent: returns true at the first inline version whose logging
     * dataset, dataset dependency or code references the dataset.
     */
    private boolean isAgentImpacted(SavedModel sm, DatasetLoc dsLoc, String contextProjectKey) {
        if (sm.savedModelType == null || !sm.savedModelType.isAgent()) {
            return false;
        }

        for (SavedModelInlineVersion smiv : sm.inlineVersions) {
            AgentSettings settings = sm.getAgentSettings(smiv);

            LLMInteractionLoggingSettings loggingSettings = settings.interactionLoggingSelection
                    .getExplicitSettings();
            AnyLoc loggingDatasetLoc = loggingSettings != null
                    ? safeAnyLocResolved(contextProjectKey, loggingSettings.datasetName)
                    : null;
            if (Objects.equals(dsLoc, loggingDatasetLoc)) {
                return true;
            }

            if (settings instanceof PythonAgentSettings codeAgentSettings) {
                for (AgentDependency dep : codeAgentSettings.dependencies) {
                    if (!Objects.equals(TaggableType.DATASET, dep.type)) {
                        continue;
                    }

                    AnyLoc loc = safeAnyLocResolved(contextProjectKey, dep);
                    if (Objects.equals(dsLoc, loc)) {
                        return true;
                    }
                }

                if (smiv.code != null) {
                    PythonCodeRenamer renamer = new PythonCodeRenamer(sm.getProjectKey(), dsLoc);
                    if (renamer.requiresRenaming(smiv.code)) {
                        return true;
                    }
                }
            } else if (settings instanceof StructuredAgentSettings structuredAgentSettings) {
                for (AgentDependency dep : structuredAgentSettings.dependencies) {
                    if (!Objects.equals(TaggableType.DATASET, dep.type)) {
                        continue;
                    }

                    AnyLoc loc = safeAnyLocResolved(contextProjectKey, dep);
                    if (Objects.equals(dsLoc, loc)) {
                        return true;
                    }
                }

                if (hasDatasetReferenceInCodeBlocks(sm, dsLoc, structuredAgentSettings)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Detection-only counterpart of renameStructuredAgentBlockCode, returning at the first Python
     * block whose code references the dataset.
     */
    private boolean hasDatasetReferenceInCodeBlocks(SavedModel sm, DatasetLoc dsLoc,
            StructuredAgentSettings structuredAgentSettings) {
        PythonCodeRenamer renamer = new PythonCodeRenamer(sm.getProjectKey(), dsLoc);
        for (BlocksGraphBlock block : structuredAgentSettings.blocks) {
            if (block instanceof PythonCodeBlock pythonCodeBlock
                    && pythonCodeBlock.code != null && renamer.requiresRenaming(pythonCodeBlock.code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors performRenamingForRetrievalAugmentedLlm, returning true at the first inline version
     * whose explicit logging dataset is the renamed one.
     */
    private boolean isRetrievalAugmentedLlmImpacted(SavedModel sm, DatasetLoc dsLoc, String contextProjectKey) {
        if (sm.savedModelType == null || !sm.savedModelType.isRetrievalAugmentedLlm()) {
            return false;
        }

        for (SavedModelInlineVersion smiv : sm.inlineVersions) {
            LLMInteractionLoggingSelection loggingSelection = smiv.getInteractionLoggingSelection(sm.savedModelType);
            LLMInteractionLoggingSettings loggingSettings = (loggingSelection != null)
                    ? loggingSelection.getExplicitSettings()
                    : null;
            AnyLoc loc = (loggingSettings != null)
                    ? safeAnyLocResolved(contextProjectKey, loggingSettings.datasetName)
                    : null;
            if (Objects.equals(dsLoc, loc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * These overloads turn a missing holder or a blank name into null, so Objects.equals against a
     * real location is false and nothing is renamed or reported.
     */
    private static @Nullable AnyLoc safeAnyLocResolved(String projectKey, DatasetRowLookupTool.Params params) {
        return (params != null) ? safeAnyLocResolved(projectKey, params.datasetRef) : null;
    }

    private static @Nullable AnyLoc safeAnyLocResolved(String projectKey, DatasetRowAppendTool.Params params) {
        return (params != null) ? safeAnyLocResolved(projectKey, params.datasetRef) : null;
    }

    private static @Nullable AnyLoc safeAnyLocResolved(String projectKey, AgentDependency dep) {
        return (dep != null) ? safeAnyLocResolved(projectKey, dep.ref) : null;
    }

    private static @Nullable AnyLoc safeAnyLocResolved(String contextProjectKey, String name) {
        return StringUtils.isNotBlank(name) ? AnyLoc.resolveSmart(contextProjectKey, name) : null;
    }

    /**
     * Scans only the tools owned by each impacted project, through isAgentToolImpacted.
     */
    private Set<ImpactedAgentTool> computeImpactedAgentTools(Dataset dataset, Set<String> impactedProjectKeys)
            throws IOException {
        DatasetLoc dsLoc = dataset.getDatasetLoc();
        Set<ImpactedAgentTool> impacts = new HashSet<>();

        for (String projectKey : impactedProjectKeys) {
            for (AgentTool tool : agentToolsDAO.listUnsafe(projectKey)) {
                if (isAgentToolImpacted(tool, dsLoc, projectKey)) {
                    impacts.add(new ImpactedAgentTool(tool.getProjectKey(),
                            tool.getId(), tool.getDisplayName()));
                }
            }
        }

        return impacts;
    }

    /**
     * Mirrors performRenamingForAgentTool. Row-append and row-lookup tools match on their single
     * datasetRef; inline Python tools match on a dataset dependency or, failing that, on their
     * code; other types never match.
     */
    private boolean isAgentToolImpacted(AgentTool tool, DatasetLoc dsLoc, String contextProjectKey) {
        if (Objects.equals(DatasetRowAppendTool.META.getType(), tool.type)) {
            DatasetRowAppendTool.Params params = tool.getParamsCopyAs(DatasetRowAppendTool.Params.class);
            AnyLoc loc = safeAnyLocResolved(contextProjectKey, params);
            return Objects.equals(dsLoc, loc);
        } else if (Objects.equals(DatasetRowLookupTool.META.getType(), tool.type)) {
            DatasetRowLookupTool.Params params = tool.getParamsCopyAs(DatasetRowLookupTool.Params.class);
            AnyLoc loc = safeAnyLocResolved(contextProjectKey, params);
            return Objects.equals(dsLoc, loc);
        } else if (Objects.equals(InlinePythonTool.META.getType(), tool.type)) {
            InlinePythonTool.Params params = tool.getParamsCopyAs(InlinePythonTool.Params.class);

            for (AgentDependency dep : params.dependencies) {
                if (!Objects.equals(TaggableType.DATASET, dep.type)) {
                    continue;
                }

                AnyLoc loc = safeAnyLocResolved(contextProjectKey, dep);
                if (Objects.equals(dsLoc, loc)) {
                    return true;
                }
            }

            if (params.code != null) {
                PythonCodeRenamer renamer = new PythonCodeRenamer(contextProjectKey, dsLoc);
                return renamer.requiresRenaming(params.code);
            }
        }

        return false;
    }

    /**
     * Reports are tested for R code only; reports without a script are skipped.
     */
    private Set<ImpactedReport> computeImpactedReports(Dataset dataset, Set<String> impactedProjects)
            throws IOException {
        Set<ImpactedReport> impactedReports = new HashSet<>();

        for (String projectKey : impactedProjects) {
            for (Report report : reportsService.listUnsafe(projectKey)) {
                String script = reportsService.getScript(projectKey, report.id);
                if (script == null) {
                    continue;
                }
                CodeRenamer codeRenamer = new RCodeRenamer(report.projectKey, dataset.getProjectKey(), dataset.getName());
                if (codeRenamer.requiresRenaming(script)) {
                    impactedReports.add(new ImpactedReport(report.projectKey, report.id, report.name));
                }
            }
        }
        return impactedReports;
    }

    /**
     * A web app is impacted when its Python code (Bokeh, standard, Dash, Streamlit) or its Shiny
     * server code references the dataset.
     */
    private Set<ImpactedWebApp> computeImpactedWebApps(Dataset dataset, Set<String> impactedProjects)
            throws IOException {
        Set<ImpactedWebApp> impactedWebApps = new HashSet<>();

        for (String projectKey : impactedProjects) {
            for (WebApp webApp : webAppsService.listUnsafe(projectKey)) {
                if (checkWebAppPythonContainsDataset(webApp, dataset) || checkShinyWebAppContainsDataset(webApp, dataset)) {
                    impactedWebApps.add(new ImpactedWebApp(webApp.projectKey, webApp.name, webApp.id, webApp.type));
                }
            }
        }
        return impactedWebApps;
    }

    private boolean checkWebAppPythonContainsDataset(WebApp webApp, Dataset dataset) {
        String python = getWebAppPythonCodeOrNull(webApp);
        if (python == null) {
            return false;
        }

        CodeRenamer codeRenamer = new PythonCodeRenamer(webApp.projectKey, dataset.getDatasetLoc());
        return codeRenamer.requiresRenaming(python);
    }

    /**
     * Returns the Python source for the four Python-based types and null for every other type,
     * Shiny included.
     */
    private String getWebAppPythonCodeOrNull(WebApp webApp) {
        if (webApp == null) {
            return null;
        }

        return switch (webApp.type) {
            case "BOKEH" -> {
                BokehWebAppParams params = webApp.getParamsAs(BokehWebAppParams.class);
                yield params.python;
            }
            case "STANDARD" -> {
                StandardWebAppParams params = webApp.getParamsAs(StandardWebAppParams.class);
                yield params.python;
            }
            case "DASH" -> {
                DashWebAppParams params = webApp.getParamsAs(DashWebAppParams.class);
                yield params.python;
            }
            case "STREAMLIT" -> {
                StreamlitWebAppParams params = webApp.getParamsAs(StreamlitWebAppParams.class);
                yield params.python;
            }
            default -> null;
        };
    }

    /**
     * Impacted non-Shiny apps can only come from the four types handled here, so the default
     * branch is reached only if an app's type changed between scan and rename.
     */
    private void updateWebAppPythonCode(WebApp webApp, PythonCodeRenamer pythonRecipeRenamer) {
        switch (webApp.type) {
            case "BOKEH" -> {
                BokehWebAppParams params = webApp.getParamsAs(BokehWebAppParams.class);
                params.python = pythonRecipeRenamer.updatePayload(params.python);
            }
            case "STANDARD" -> {
                StandardWebAppParams params = webApp.getParamsAs(StandardWebAppParams.class);
                params.python = pythonRecipeRenamer.updatePayload(params.python);
            }
            case "DASH" -> {
                DashWebAppParams params = webApp.getParamsAs(DashWebAppParams.class);
                params.python = pythonRecipeRenamer.updatePayload(params.python);
            }
            case "STREAMLIT" -> {
                StreamlitWebAppParams params = webApp.getParamsAs(StreamlitWebAppParams.class);
                params.python = pythonRecipeRenamer.updatePayload(params.python);
            }
            default -> throw new NotImplementedException("Unexpected web app type " + webApp.type);
        }
    }

    /**
     * Only the Shiny server script is checked.
     */
    private boolean checkShinyWebAppContainsDataset(WebApp webApp, Dataset dataset) {
        if (!"SHINY".equals(webApp.type)) {
            return false;
        }

        ShinyWebAppParams params = webApp.getParamsAs(ShinyWebAppParams.class);

        CodeRenamer codeRenamer = new RCodeRenamer(webApp.projectKey, dataset.getProjectKey(), dataset.getName());
        return codeRenamer.requiresRenaming(params.server);
    }

    private void updateShinyWebAppCode(WebApp webApp, RCodeRenamer rCodeRenamer) {
        ShinyWebAppParams params = webApp.getParamsAs(ShinyWebAppParams.class);
        params.server = rCodeRenamer.updatePayload(params.server);
    }

    /**
     * Rewrites each listed report's R script with a renamer given the dataset ids; missing reports
     * or scripts are skipped.
     */
    private void performRenamingForReports(DatasetLoc oldDatasetLoc, DatasetLoc newDatasetLoc,
            Set<ImpactedReport> impactedReports, AuthCtx authCtx) throws Exception {
        for (ImpactedReport impactedReport : impactedReports) {
            Report report = reportsService.getOrNull(impactedReport.projectKey, impactedReport.id);
            if (report == null) {
                continue;
            }
            String script = reportsService.getScript(report.projectKey, report.id);
            if (script == null) {
                continue;
            }
            RCodeRenamer codeRenamer = new RCodeRenamer(report.projectKey,
                    oldDatasetLoc.getProjectKey(), oldDatasetLoc.getId(), newDatasetLoc.getId(),
                    authCtx.getAssociatedDSSUser(), new Date());
            script = codeRenamer.updatePayload(script);
            reportsService.save(report, script, false);

        }
    }

    /**
     * Rewrites Shiny apps with the R renamer and other apps with the Python renamer, and saves
     * them. A handler built from the saved app then writes its code files.
     */
    private void performRenamingForWebApps(DatasetLoc oldDatasetLoc, DatasetLoc newDatasetLoc,
            Set<ImpactedWebApp> impactedWebApps, AuthCtx authCtx) throws Exception {
        TransactionContext.assertAttachedRWTransaction();

        for (ImpactedWebApp impactedWebApp : impactedWebApps) {
            WebApp webApp = webAppsService.getOrNull(impactedWebApp.projectKey, impactedWebApp.id);
            if (webApp == null) {
                continue;
            }

            if ("SHINY".equals(webApp.type)) {
                RCodeRenamer rCodeRenamer = new RCodeRenamer(webApp.projectKey,
                        oldDatasetLoc.getProjectKey(), oldDatasetLoc.getId(), newDatasetLoc.getId(),
                        authCtx.getAssociatedDSSUser(), new Date());
                updateShinyWebAppCode(webApp, rCodeRenamer);
            } else {
                PythonCodeRenamer pythonCodeRenamer = new PythonCodeRenamer(webApp.projectKey, oldDatasetLoc,
                        newDatasetLoc, authCtx.getAssociatedDSSUser(), new Date());
                updateWebAppPythonCode(webApp, pythonCodeRenamer);
            }
            webAppsService.save(webApp, false);

            WebAppHandler wah = WebAppHandler.buildHandler(webApp);
            wah.writeCodeFiles();
        }
    }

    /**
     * Finds insights sourced from the dataset in its own project and in every target project that
     * listTargetProjectKeys reports. It points each one at the new smart name seen from the
     * insight's project. Insights of other types are logged but still saved unchanged.
     */
    private void performRenamingForInsights(DatasetLoc oldDataset, DatasetLoc newDataset) throws Exception {
        Set<String> authorizedTargetProjectKeys = new HashSet<>();
        String projectKey = oldDataset.getProjectKey();
        authorizedTargetProjectKeys.add(projectKey);
        authorizedTargetProjectKeys.addAll(insightsService.listTargetProjectKeys(projectKey, oldDataset.getName()));

        for (Insight insight : insightsService.listForSource(projectKey, TaggableType.DATASET,
                oldDataset.getName(),
                authorizedTargetProjectKeys, true)) {
            String newDatasetSM = newDataset.getSmartName(insight.projectKey);
            if (insight.params instanceof DatasetTableInsightParams dtip) {
                dtip.datasetSmartName = newDatasetSM;
            } else if (insight.params instanceof ChartInsightParams cip) {
                cip.datasetSmartName = newDatasetSM;
            } else if (insight.params instanceof DiscussionsInsightParams dip) {
                dip.objectId = newDatasetSM;
            } else if (insight.params instanceof MetricsInsightParams mip) {
                mip.objectSmartId = newDatasetSM;
            } else if (insight.params instanceof DataQualityInsightParams dqip) {
                dqip.objectSmartId = newDatasetSM;
            } else {
                logger.warn("Could not rename dataset for insight type '" + insight.getClass().getName()
                        + "': not implemented");
            }

            insightsService.save(insight, false, null);
        }
    }

    /**
     * Covers only dashboards in the dataset's own project, comparing page filter smart names;
     * every listed dashboard is saved, changed or not.
     */
    private void performRenamingForDashboards(DatasetLoc oldDataset, DatasetLoc newDataset, AuthCtx authCtx)
            throws Exception {
        String projectKey = oldDataset.getProjectKey();
        String oldDatasetName = oldDataset.getSmartName(projectKey);
        String newDatasetSM = newDataset.getSmartName(projectKey);

        for (Dashboard dashboard : dashboardsService.listDashboards(authCtx, projectKey)) {
            for (DashboardPage page: dashboard.pages) {
                if (page.filtersParams.datasetSmartName != null
                        && page.filtersParams.datasetSmartName.equals(oldDatasetName)) {
                    page.filtersParams.datasetSmartName = newDatasetSM;
                }
            }
            dashboardsService.save(dashboard, false);
        }
    }


    /**
     * Replaces input and output references equal to the old smart name seen from the task's
     * project; tasks deleted since the scan are skipped.
     */
    private void performRenamingForLabelingTasks(DatasetLoc oldDataset, DatasetLoc newDataset, List<ImpactedLabelingTask> labelingTasks) throws Exception {
        for (ImpactedLabelingTask t : labelingTasks) {
            LabelingTask labelingTask = labelingTasksDAO.getOrNull(t.projectKey, t.id);
            if (labelingTask == null) {
                continue;
            }

            String oldDatasetName = oldDataset.getSmartName(labelingTask.projectKey);
            String newDatasetName = newDataset.getSmartName(labelingTask.projectKey);
            for (LabelingTaskInput input : labelingTask.getFlatInputs()) {
                if (input.ref.equals(oldDatasetName)) {
                    input.ref = newDatasetName;
                }
            }
            for (LabelingTaskOutput output : labelingTask.getFlatOutputs()) {
                if (output.ref.equals(oldDatasetName)) {
                    output.ref = newDatasetName;
                }
            }
            labelingTasksCRUDService.upsertLabelingTask(labelingTask, null);
        }
    }

    /**
     * Rewrites recipes from all three classifications; the classification made during the scan
     * does not change how they are rewritten here.
     */
    private void performRenamingForRecipes(DatasetLoc oldDataset, DatasetLoc newDataset, RenamingImpact impact,
            AuthCtx authCtx) throws Exception {
        List<ImpactedRecipe> allImpactedRecipes = Streams.concat(
                impact.automaticallyChangedRecipes.stream(),
                impact.bestEffortAutomaticallyChangedRecipes.stream(),
                impact.manuallyChangedRecipes.stream())
            .toList();

        for (ImpactedRecipe recipe : allImpactedRecipes) {
            logger.info("Updating IO in " + recipe.name + " from project " + recipe.projectKey);
            performRenamingForRecipe(oldDataset, newDataset, authCtx, recipe);
        }
    }

    /**
     * @see #performRenamingForRecipe(DatasetLoc, DatasetLoc, AuthCtx, ImpactedRecipe, boolean)
     */
    public void performRenamingForRecipe(DatasetLoc oldDataset, DatasetLoc newDataset, AuthCtx authCtx,
            ImpactedRecipe recipe) throws IOException, DKUSecurityException, CodedException {
        // Keeps the replacement header enabled.
        performRenamingForRecipe(oldDataset, newDataset, authCtx, recipe, true);
    }

    /**
     * Replace the dataset name in the code of the recipe.
     *
     * @param oldDataset
     *            old dataset location
     * @param newDataset
     *            new dataset location
     * @param authCtx
     *            the user
     * @param recipe
     *            the recipe to change
     * @param includeReplacementHeader
     *            whether to include a header about code replacement
     * @throws IOException
     *             in case of any error
     */
    public void performRenamingForRecipe(DatasetLoc oldDataset, DatasetLoc newDataset, AuthCtx authCtx,
            ImpactedRecipe recipe, boolean includeReplacementHeader)
            throws IOException, DKUSecurityException, CodedException {
        // A recipe deleted since the scan is ignored.
        SerializedRecipe sr = recipesDAO.getOrNull(recipe.projectKey, recipe.name);
        if (sr == null) {
            return;
        }
        // Inputs, outputs and name-bearing params are updated in the recipe object first, with
        // smart names relative to the recipe's project.
        performDatasetRenamingForRecipeInplace(oldDataset, newDataset, sr, recipe.projectKey, true);

        String payload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
        // Recipes without a payload are saved with their settings only.
        if (payload == null) {
            recipeSaveService.save(authCtx, sr.projectKey, sr, null);
            return;
        }

        // Shaker payloads are JSON: joins and lookups in the parsed script are renamed, and the
        // script is serialized back before the generic code rewrite.
        if (ShakerRecipeMeta.META.getType().equals(sr.type)) {
            SerializedShakerScript shakerScript = JSON.parse(payload, SerializedShakerScript.class);
            checkRenamingOnShakerScript(oldDataset, newDataset, sr.projectKey, shakerScript, true);
            payload = JSON.json(shakerScript);
        }

        // withSQL is true here, so SQL recipes are rewritten as well as Python and R ones; Spark
        // SQL read params are moved too.
        payload = renameDatasetInRecipePayload(sr, sr.projectKey, payload, oldDataset, newDataset, true, authCtx,
                includeReplacementHeader);
        recipeSaveService.save(authCtx, sr.projectKey, sr, payload);
    }

    /**
     * Updates a recipe object in place without saving it. oldDatasetName is the smart name seen
     * from sourceProjectkey and newDatasetName the one seen from the recipe's project, so a recipe
     * in another project gets a correctly qualified reference. With updateIO false, only the
     * type-specific params and the variables expansion loop are touched.
     */
    public static void performDatasetRenamingForRecipeInplace(DatasetLoc oldDataset,
            DatasetLoc newDataset,
            SerializedRecipe sr,
            String sourceProjectkey,
            boolean updateIO) {

        String oldDatasetName = oldDataset.getSmartName(sourceProjectkey);
        String newDatasetName = newDataset.getSmartName(sr.projectKey);
        if (updateIO) {
            PartitioningScheme newDatasetPartitionSchema = null;
            for (InputRole irole : sr.getInputsUnsafe().values()) {
                for (RecipeInput rinput : irole.items) {
                    if (rinput.ref.equals(oldDatasetName)) {
                        rinput.ref = newDatasetName;

                        // On dataset rename, remove dimensions that don't exist in the target dataset
                        if (newDatasetPartitionSchema == null) { // Do not fetch it for each input
                            newDatasetPartitionSchema = new PartitionableResolver()
                                .getPartitioningSchemeOrNull(sr, newDatasetName);
                        }

                        // Effectively final copy, required to use the scheme inside the lambda.
                        PartitioningScheme newDatasetPartitionSchemaFinal = newDatasetPartitionSchema;

                        // Keeps only dependencies whose input dimension exists in the new
                        // dataset's scheme. When the scheme is null or not partitioned, no
                        // dependency is kept. For example, deps on day and country against a
                        // target partitioned only by day keep the day dependency. Stream.toList
                        // returns an unmodifiable list, so code that adds to rinput.deps later
                        // must replace the list.
                        rinput.deps = rinput.deps.stream()
                            .filter(dep -> {
                                boolean inputDimensionStillExists = false;
                                if (newDatasetPartitionSchemaFinal != null && newDatasetPartitionSchemaFinal.isPartitioned()) {
                                    inputDimensionStillExists =
                                        newDatasetPartitionSchemaFinal.getDimension(dep.idim) != null;
                                }
                                return inputDimensionStillExists;
                            }).toList();

                    }
                    // Dependency outputs naming the old dataset are renamed on every input,
                    // whether or not its ref matched.
                    for (SDep dep : rinput.deps) {
                        if (dep != null && dep.out != null && dep.out.equals(oldDatasetName)) {
                            dep.out = newDatasetName;
                        }
                    }
                }
            }
            for (OutputRole orole : sr.getOutputsUnsafe().values()) {
                for (RecipeOutput routput : orole.items) {
                    if (routput.ref.equals(oldDatasetName)) {
                        routput.ref = newDatasetName;
                    }
                }
            }
        }

        // Type-specific params that name a dataset by smart name: the main connection dataset of
        // SQL query and script recipes, and the pipe input and output of shell recipes.
        if (SQLQueryRecipeMeta.META.getType().equals(sr.type)) { // TODO we should refactor in per recipe type logic
            SQLQueryRecipeParams params = sr.getParamsAs(SQLQueryRecipeParams.class);
            if (oldDatasetName.equals(params.mainConnectionDataset)) {
                params.mainConnectionDataset = newDatasetName;
            }
        } else if (SQLScriptRecipeMeta.META.getType().equals(sr.type)) {
            SQLScriptRecipeParams params = sr.getParamsAs(SQLScriptRecipeParams.class);
            if (oldDatasetName.equals(params.mainConnectionDataset)) {
                params.mainConnectionDataset = newDatasetName;
            }
        } else if (ShellScriptRecipeMeta.META.getType().equals(sr.type)) {
            ShellScriptRecipeParams params = sr.getParamsAs(ShellScriptRecipeParams.class);
            if (oldDatasetName.equals(params.pipeIn)) {
                params.pipeIn = newDatasetName;
            }
            if (oldDatasetName.equals(params.pipeOut)) {
                params.pipeOut = newDatasetName;
            }
        }

        // The variables expansion loop dataset is renamed only when the loop is enabled.
        if (sr.params instanceof ParamsWithVariablesExpansionLoopConfig params) {
            VariablesExpansionLoopConfig veLoopConfig = params.getVariablesExpansionLoopConfig();
            if (veLoopConfig.isEnabled() && oldDatasetName.equals(veLoopConfig.datasetRef)) {
                veLoopConfig.datasetRef = newDatasetName;
            }
        }
    }

    /**
     * Updates manual lineage for recipes from all three classifications.
     */
    private void performRenamingForManualLineage(AuthCtx authCtx, DatasetLoc oldDataset, DatasetLoc newDataset,
            RenamingImpact impact) throws Exception {
        List<ImpactedRecipe> allImpactedRecipes = Streams.concat(
                impact.automaticallyChangedRecipes.stream(),
                impact.bestEffortAutomaticallyChangedRecipes.stream(),
                impact.manuallyChangedRecipes.stream())
            .toList();
        for (ImpactedRecipe recipe : allImpactedRecipes) {
            logger.info("Updating manual lineage for outputs of recipe " + recipe.name + " from project "
                    + recipe.projectKey);
            performRenamingForManualLineage(authCtx, oldDataset, newDataset, recipe);
        }
    }

    /**
     * Replace the input dataset name for lineage by updating outputs manual
     * lineage.
     *
     * @param oldDataset
     *            old dataset location
     * @param newDataset
     *            new dataset location
     * @param recipe
     *            the recipe to scan
     * @throws IOException
     *             in case of any error
     */
    public void performRenamingForManualLineage(AuthCtx authCtx, DatasetLoc oldDataset, DatasetLoc newDataset,
            ImpactedRecipe recipe) throws IOException, CodedException, DKUSecurityException {
        // First refreshes the recipe's manual lineage dependencies hash, saving the recipe only if
        // the hash changed. Then, for each output dataset that has manual lineage, it renames the
        // input by full name and saves the dataset only when renameInputDataset reports a change.
        SerializedRecipe sr = recipesDAO.getOrNull(recipe.projectKey, recipe.name);
        if (sr == null) {
            return;
        }

        // Update manual lineage config
        RecipeManualLineageConfig manualLineageConfig = sr.manualLineageConfig;
        if (manualLineageConfig != null) {
            // The hash is computed from the stored recipe, which performRenamingForRecipes has
            // already saved with its new inputs.
            String updatedHash = dataLineageService.computeManualLineageDependenciesHash(recipe.projectKey, recipe.name);
            if (!Objects.equals(manualLineageConfig.dependenciesHash, updatedHash)) {
                manualLineageConfig.dependenciesHash = updatedHash;
                recipeSaveService.save(authCtx, recipe.projectKey, sr);
            }
        }

        // Update input dataset in the outputs manual data lineage
        String oldDatasetFullName = oldDataset.getFullName();
        String newDatasetFullName = newDataset.getFullName();
        for (OutputRole outputRole : sr.getOutputsUnsafe().values()) {
            for (RecipeOutput recipeOutput : outputRole.items) {
                SerializedDataset outputDataset = datasetsDAO.getOrNull(recipeOutput.getLoc(recipe.projectKey));

                if (outputDataset == null || outputDataset.manualDataLineage == null) {
                    continue;
                }
                boolean renamed = outputDataset.manualDataLineage.renameInputDataset(recipe.projectKey, oldDatasetFullName,
                        newDatasetFullName);
                if (renamed) {
                    datasetsDAO.save(outputDataset);
                }
            }
        }
    }

    /**
     * Updates the datasets produced by implicit recipes downstream of the dataset, as found during
     * the scan.
     */
    private void performRenamingForDatasets(DatasetLoc oldDatasetLoc, DatasetLoc newDataset, RenamingImpact impact)
            throws Exception {
        for (ImpactedDataset ds : impact.modifiedDatasets) {
            logger.info("Updating implicit recipe in " + ds.name + " from project " + ds.projectKey);
            performRenamingForDataset(oldDatasetLoc, newDataset, ds);
        }
    }

    /**
     * Two kinds of reference are updated, both compared with the smart name from the dataset's
     * project: a JobsDB dataset's source smartName, and an enabled variables expansion loop's
     * datasetRef. The dataset is saved once, and only when one of them changed.
     */
    public void performRenamingForDataset(DatasetLoc oldDataset, DatasetLoc newDataset, ImpactedDataset ds)
            throws IOException {
        SerializedDataset dataset = datasetsDAO.getOrNull(ds.projectKey, ds.name);
        if (dataset == null) {
            return;
        }

        String oldDatasetName = oldDataset.getSmartName(ds.projectKey);
        String newDatasetName = newDataset.getSmartName(ds.projectKey);

        boolean renamed = false;

        if (dataset.type.equals("JobsDB")) { // TODO we should refactor in per dataset type logic
            JobsdbDatasetParams params = dataset.getParamsAs(JobsdbDatasetParams.class);

            // Update the reference to the input dataset (smartname)
            if (oldDatasetName.equals(params.smartName)) {
                params.smartName = newDatasetName;
                dataset.setParams(params);

                renamed = true;
            }
        }

        // If the dataset has variable expansion loop configured, update it
        DatasetHandler.DatasetParams params = dataset.getParams();
        VariablesExpansionLoopConfig veLoopConfig = DatasetUtils.getDatasetVeLoopConfig(params);
        if (veLoopConfig != null && veLoopConfig.isEnabled() && oldDatasetName.equals(veLoopConfig.datasetRef)) {
            veLoopConfig.datasetRef = newDatasetName;
            dataset.setParams(params);

            renamed = true;
        }

        if (renamed) {
            datasetsDAO.save(dataset);
        }
    }

    /**
     * Entry point for updating a single recipe. Returns the payload unchanged when the type has no
     * renamer for this direction, or when the old and new smart names are equal as seen from their
     * projects, since nothing would change.
     */
    public static String updateDatasetInRecipePayload(SerializedRecipe recipe, String originProject, String payload,
            DatasetLoc oldName, DatasetLoc newName, boolean input, AuthCtx authCtx) {
        if (!recipeTypeIsRenamable(recipe, input)) {
            return payload;
        }

        if (oldName.getSmartName(originProject).equals(newName.getSmartName(recipe.projectKey))) {
            return payload;
        }

        return renameDatasetInRecipePayload(recipe, originProject, payload, oldName.toDatasetLoc(),
                newName.toDatasetLoc(), input, authCtx);
    }

    /**
     * Python and R recipes can be rewritten for inputs and outputs; SQL recipes only when the
     * dataset is an input.
     */
    public static boolean recipeTypeIsRenamable(SerializedRecipe recipe, boolean input) {
        return PythonCodeRenamer.RECIPE_TYPES.contains(recipe.type)
            || RCodeRenamer.RECIPE_TYPES.contains(recipe.type)
            || (input && SqlCodeRenamer.RECIPE_TYPES.contains(recipe.type));
    }

    /**
     * Includes the replacement header.
     */
    public static String renameDatasetInRecipePayload(SerializedRecipe recipe, String oldProjectKey, String payload,
            DatasetLoc oldDataset, DatasetLoc newDataset,
            boolean withSQL, AuthCtx authCtx) {
        return renameDatasetInRecipePayload(recipe, oldProjectKey, payload, oldDataset, newDataset, withSQL, authCtx,
                true);
    }

    /**
     * Picks the first renamer whose recipe types contain the recipe type: Python, then R, then SQL
     * when withSQL is set. The SQL renamer receives smart names, the old one relative to
     * oldProjectKey and the new one relative to the recipe project, and is not given
     * includeReplacementHeader. Spark SQL read params are renamed afterwards for every recipe
     * type.
     */
    public static String renameDatasetInRecipePayload(SerializedRecipe recipe, String oldProjectKey, String payload,
            DatasetLoc oldDataset, DatasetLoc newDataset,
            boolean withSQL, AuthCtx authCtx, boolean includeReplacementHeader) {
        String newProjectKey = recipe.projectKey;
        String updateMessage = String.format("Updating script in recipe %s from project %s", recipe.getId(), oldProjectKey);
        if (PythonCodeRenamer.RECIPE_TYPES.contains(recipe.type)) {
            logger.info(updateMessage);
            PythonCodeRenamer renamer = new PythonCodeRenamer(oldProjectKey, newProjectKey, oldDataset, newDataset,
                    authCtx.getAssociatedDSSUser(), new Date());
            payload = renamer.updatePayload(payload, includeReplacementHeader);
        } else if (RCodeRenamer.RECIPE_TYPES.contains(recipe.type)) {
            logger.info(updateMessage);
            RCodeRenamer renamer = new RCodeRenamer(oldProjectKey, newProjectKey, oldDataset, newDataset,
                    authCtx.getAssociatedDSSUser(), new Date());
            payload = renamer.updatePayload(payload, includeReplacementHeader);
        } else if (withSQL && SqlCodeRenamer.RECIPE_TYPES.contains(recipe.type)) {
            logger.info(updateMessage);
            SqlCodeRenamer renamer = new SqlCodeRenamer(
                    oldDataset.getSmartName(oldProjectKey), newDataset.getSmartName(newProjectKey),
                    authCtx.getAssociatedDSSUser(), new Date());
            payload = renamer.updatePayload(payload);
        }

        payload = renameDatasetInSparkSQLReadParams(recipe, payload, oldDataset, newDataset);

        return payload;
    }

    /**
     * Rename input dataset stored in SparkSQL read params.
     * @param recipe The recipe on which dataset renaming must be applied
     * @param payload Recipe script
     * @param oldDataset The old dataset
     * @param newDataset The renamed dataset to apply
     * @return The script updated with input dataset renaming configured
     */
    private static String renameDatasetInSparkSQLReadParams(SerializedRecipe recipe, String payload,
            DatasetLoc oldDataset, DatasetLoc newDataset) {
        // Read params are keyed by dataset id, and the entry for the old id moves to the new id.
        // The payload is replaced only after setInputDatasetsReadParams returns, so on any
        // exception, logged at info level, the incoming payload is the result.
        try {
            RecipeMeta meta = RecipeRegistry.getMeta(recipe);
            InputDatasetsReadParams inputDatasetsReadParams = meta.getInputDatasetsReadParams(recipe, payload);
            if (inputDatasetsReadParams != null) {
                InputDatasetReadParams param = inputDatasetsReadParams.map.remove(oldDataset.getId());
                if (param != null) {
                    inputDatasetsReadParams.map.put(newDataset.getId(), param);
                }
                payload = meta.setInputDatasetsReadParams(recipe, payload, inputDatasetsReadParams);
            }
        } catch (Exception e) {
            logger.info("Failed to rename dataset in sparkSQL read params", e);
        }
        return payload;
    }

    /**
     * Helper used from static code that has no injected Spring context: the constructor autowires
     * the new instance through SpringUtils, so each new PartitionableResolver is fully wired.
     */
    public static class PartitionableResolver {

        @Autowired
        private DatasetAccessService datasetAccessService;

        @Autowired
        private KernelsManagedFolderService managedFoldersService;

        @Autowired
        private SavedModelsDAO savedModelsDAO;

        @Autowired
        private ModelEvaluationStoresDAO modelEvaluationStoresDAO;

        public PartitionableResolver() {
            SpringUtils.getInstance().autowire(this);
        }

        /**
         * Tries datasets, then managed folders, saved models and model evaluation stores,
         * returning the first found; throws NotFoundException when none has that id.
         */
        private Partitionable resolvePartitionable(String projectKey, String elementId) throws IOException {
            Partitionable output = datasetAccessService.getOrNull(projectKey, elementId);
            if (output == null) {
                output = managedFoldersService.getOrNull(projectKey, elementId);
                if (output == null) {
                    output = savedModelsDAO.getOrNull(projectKey, elementId);
                    if (output == null) {
                        output = modelEvaluationStoresDAO.getOrNull(projectKey, elementId);
                        if (output == null) {
                            throw new NotFoundException("Output element not found: " + elementId);
                        }
                    }
                }
            }
            return output;
        }

        /**
         * Returns null when the lookup throws IOException, which is logged, or when the element
         * has no scheme; the caller then drops all input dependencies.
         */
        private @Nullable PartitioningScheme getPartitioningSchemeOrNull(SerializedRecipe sr,
            String datasetName) {
            Partitionable parititionableInput = null;
            try {
                parititionableInput = resolvePartitionable(sr.projectKey, datasetName);
            } catch (IOException e) {
                logger.warn("Could not get partitioning info on dataset for a renaming operation", e);
            }
            PartitioningScheme partitionSchema =
                parititionableInput == null ? null : parititionableInput.getPartitioningSchema();
            return partitionSchema;
        }

    }

    /**
     * Detection reuses the rewrite walk with performRenaming false; oldName is also passed as the
     * new name, since nothing is written.
     */
    private boolean scriptContainsDataset(DatasetLoc oldName, String projectKey, SerializedShakerScript script) {
        return checkRenamingOnShakerScript(oldName, oldName, projectKey, script, false);
    }

    /**
     * possibleNames holds the smart name seen from the project plus, inside the dataset's own
     * project, its full name; matches are rewritten to the new smart name. In detection mode the
     * walk returns at the first match.
     */
    private boolean checkRenamingOnShakerScript(DatasetLoc oldName, DatasetLoc newName, String project,
            SerializedShakerScript script, boolean performRenaming) {
        boolean hasChanged = false;
        List<String> possibleNames = new ArrayList<>();
        possibleNames.add(oldName.getSmartName(project));
        if (oldName.getProjectKey().equals(project)) {
            possibleNames.add(oldName.getFullName());
        }
        String newSmartName = newName.getSmartName(project);

        for (ScriptStep step: script.steps) {
            if (step.metaType == MetaType.PROCESSOR) {
                // The step call sits left of the || so it runs for every step; with hasChanged
                // first, short-circuiting would skip renaming every step after the first match.
                hasChanged = checkRenamingOnProcessorStep(possibleNames, newSmartName, (ProcessorScriptStep) step,
                        performRenaming)
                        || hasChanged;
                if (!performRenaming && hasChanged) {
                    return true;
                }
            } else if (step.metaType == MetaType.GROUP) {
                for (ProcessorScriptStep processorStep: ((GroupScriptStep) step).steps) {
                    hasChanged = checkRenamingOnProcessorStep(possibleNames, newSmartName, processorStep, performRenaming)
                            || hasChanged;
                    if (!performRenaming && hasChanged) {
                        return true;
                    }
                }
            }
        }

        return hasChanged;
    }

    /**
     * Three processor families carry a dataset reference: equi-joins, exact and fuzzy, and geo
     * nearest-neighbour joins in rightInput, and find-replace in mappingDatasetRef. Other
     * processors return false.
     */
    private boolean checkRenamingOnProcessorStep(List<String> possibleNames, String newName, ProcessorScriptStep step,
            boolean performRenaming) {
        if (MemoryEquiJoiner.META.getName().equals(step.type)
                || MemoryEquiJoiner.META_FUZZY.getName().equals(step.type)) {
            MemoryEquiJoiner.Parameter params = (MemoryEquiJoiner.Parameter) step.params;
            if (possibleNames.contains(params.rightInput)) {
                if (performRenaming) {
                    params.rightInput = newName;
                }
                return true;
            }
        } else if (NearestNeighbourGeoJoiner.META.getName().equals(step.type)) {
            NearestNeighbourGeoJoiner.Parameter params = (NearestNeighbourGeoJoiner.Parameter) step.params;
            if (possibleNames.contains(params.rightInput)) {
                if (performRenaming) {
                    params.rightInput = newName;
                }
                return true;
            }
        } else if (FindReplace.META.getName().equals(step.type)) {
            FindReplace.Parameter params = (FindReplace.Parameter) step.params;
            if (possibleNames.contains(params.mappingDatasetRef)) {
                if (performRenaming) {
                    params.mappingDatasetRef = newName;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Records compare by value, so the same agent found from several projects is stored once in
     * the impact sets.
     */
    public record ImpactedAgent(String projectKey, String agentId, String name) {
    }

    public record ImpactedRetrievalAugmentedLLM(String projectKey, String savedModelId, String name) {
    }

    public record ImpactedAgentTool(String projectKey, String toolId, String name) {
    }

    /**
     * Result of computeRenamingImpact and input of performRenaming: plain mutable public fields,
     * with empty collections by default. Lists keep scan order and may hold duplicates; sets rely
     * on their element types' equality.
     */
    public static class RenamingImpact {
        public List<ImpactedRecipe> automaticallyChangedRecipes = new ArrayList<>();
        public List<ImpactedRecipe> bestEffortAutomaticallyChangedRecipes = new ArrayList<>();
        public List<ImpactedRecipe> manuallyChangedRecipes = new ArrayList<>();
        public List<ImpactedAnalysis> modifiedAnalyses = new ArrayList<>();
        public List<ImpactedAnalysis> modifiedAnalysesWithJoin = new ArrayList<>();
        public List<ImpactedWorksheet> modifiedWorksheets = new ArrayList<>();
        public Set<ImpactedInsight> modifiedInsights = new HashSet<>();
        public Set<ImpactedScenario> bestEffortAutomaticallyChangedScenarios = new HashSet<>();
        public Set<ImpactedScenario> modifiedScenarios = new HashSet<>();
        public Set<ImpactedZone> modifiedZones = new HashSet<>();
        public Set<ImpactedWikiArticle> modifiedWikiArticle = new HashSet<>();
        public Set<ImpactedNotebook> modifiedNotebooks = new HashSet<>();
        public Set<ImpactedNotebook> modifiedLinkedNotebooks = new HashSet<>();
        public Set<ImpactedNotebook> manuallyChangedNotebooks = new HashSet<>();
        public Set<ImpactedWebApp> modifiedWebApps = new HashSet<>();
        public Set<String> modifiedWorkspaces = new HashSet<>();
        public Set<String> modifiedProjects = new HashSet<>();
        public List<ImpactedLabelingTask> modifiedLabelingTasks = new ArrayList<>();
        public Set<ImpactedReport> modifiedReports = new HashSet<>();
        /**
         * Set by computeImpactedApp_NT when the app manifest names the dataset.
         */
        public boolean modifiedAppManifest;
        /**
         * Set when the replace-input runtime state in local project variables names the dataset.
         */
        public boolean modifiedProjectVariables;
        public Set<ImpactedRecipe> modifiedAppAsRecipes = new HashSet<>();
        public Set<String> modifiedDataCollections = new HashSet<>();
        public List<ImpactedDataset> modifiedDatasets = new ArrayList<>();
        public List<ImpactedDataQualityRule> modifiedDqRules = new ArrayList<>();
        public Set<ImpactedAgent> modifiedAgents = new HashSet<>();
        public Set<ImpactedRetrievalAugmentedLLM> modifiedRetrievalAugmentedLLMs = new HashSet<>();
        public Set<ImpactedAgentTool> modifiedAgentTools = new HashSet<>();

        /**
         * Set from the dataset's data quality and metric history; data quality history implies
         * both metric flags.
         */
        public boolean clearedDataQuality;
        public boolean clearedBasicMetrics;
        public boolean clearedNonBasicMetrics;
    }

    /**
     * Most scans share one read transaction. SQL notebooks, wiki articles, data quality checks,
     * app manifests and project variables follow it, each opening its own transactions or none.
     */
    public RenamingImpact computeRenamingImpact(Dataset dataset) throws Exception {
        RenamingImpact di = new RenamingImpact();

        try (Transaction t = transactionService.beginRead()) {
            Set<String> impactedProjects = computeImpactedProjects(dataset);
            // The impacted project set replaces the default empty set and is reused for SQL
            // notebooks after the transaction closes.
            di.modifiedProjects = impactedProjects;

            computeImpactedLabelingTasks(dataset, impactedProjects, di.modifiedLabelingTasks);
            computeImpactedRecipes(dataset, impactedProjects, di.automaticallyChangedRecipes,
                    di.bestEffortAutomaticallyChangedRecipes, di.manuallyChangedRecipes);
            computeImpactedDatasets(dataset, impactedProjects, di.modifiedDatasets);
            for (String project: impactedProjects) {
                // Analyses whose input is the dataset are listed by its smart name in each
                // project.
                for (AnalysisListItem head : analysisCRUDService.listHeadsUnsafe(project,
                    dataset.getSmartName(project))) {
                    di.modifiedAnalyses.add(new ImpactedAnalysis(project, dataset.getSmartName(project), head.id,
                            head.name));
                }
                // Every analysis in the project is scanned for join or lookup steps naming the
                // dataset.
                for (AnalysisCoreParams analysis : analysisCRUDService.listCoreUnsafe(project,
                        null)) {
                    if (scriptContainsDataset(dataset.getDatasetLoc(), project, analysis.script)) {
                        di.modifiedAnalysesWithJoin.add(new ImpactedAnalysis(project,
                                dataset.getSmartName(project), analysis.id, analysis.name));
                    }
                }
            }
            // Worksheets and insights are only looked up in the dataset's own project.
            for (WorksheetHead worksheetHead: worksheetsService.listWorksheetHeads(dataset.getProjectKey(),
                    dataset.getName())) {
                di.modifiedWorksheets
                        .add(new ImpactedWorksheet(dataset.getProjectKey(), worksheetHead.id, worksheetHead.name));
            }
            for (Insight insight: insightsService.listForSourceUnsafe(dataset.getProjectKey(), TaggableType.DATASET,
                    dataset.getName())) {
                di.modifiedInsights.add(new ImpactedInsight(dataset.getProjectKey(), insight.id, insight.name,
                        insight.getClass().getName()));
            }

            computeImpactedScenarios(dataset, impactedProjects, di.modifiedScenarios,
                    di.bestEffortAutomaticallyChangedScenarios);
            // isItems is true when the zone holds the dataset as an item and false when the
            // dataset is only shared into the zone; performRenamingForFlowZone chooses detach and
            // attach or unshare and share from it.
            for (Zone zone: flowZonesService.listContains(dataset.getProjectKey(), TaggableType.DATASET, dataset.getName())) {
                SmartObjectRef ref = fromResolved(TaggableType.DATASET, dataset.getProjectKey(), dataset.getName(),
                        zone.getProjectKey());
                di.modifiedZones.add(new ImpactedZone(zone.getProjectKey(), zone.getId(), zone.getItems().contains(ref)));
            }
            di.modifiedWorkspaces.addAll(workspacesService
                    .listAllWorkspaceKeysContainingObject(dataset.getProjectKey(), TaggableType.DATASET, dataset.getName()));

            computeImpactedNotebooks(dataset, impactedProjects, di.modifiedNotebooks, di.modifiedLinkedNotebooks,
                    di.manuallyChangedNotebooks);
            di.modifiedWebApps.addAll(computeImpactedWebApps(dataset, impactedProjects));
            di.modifiedReports.addAll(computeImpactedReports(dataset, impactedProjects));
            di.modifiedDataCollections.addAll(computeImpactedDataCollections(dataset));
            di.modifiedDqRules.addAll(computeImpactedDataQualityRules(dataset));
            computeImpactedSavedModels(dataset, impactedProjects, di);

            Set<ImpactedAgentTool> impactedAgentTools = computeImpactedAgentTools(dataset, impactedProjects);
            di.modifiedAgentTools.addAll(impactedAgentTools);
        }

        // sql notebooks must be computed outside a transaction
        Set<ImpactedNotebook> impactedSQLNotebooks = computeImpactedSQLNotebooks_NT(dataset, di.modifiedProjects);
        di.modifiedNotebooks.addAll(impactedSQLNotebooks);
        // SQL notebooks found here are rewritten automatically after the commit, so they are taken
        // out of the manual list even when linked.
        di.manuallyChangedNotebooks.removeIf(impactedSQLNotebooks::contains);

        di.modifiedWikiArticle.addAll(computeImpactedWikiArticles(dataset.getDatasetLoc()));

        // Any data quality history sets all three flags. Otherwise, a dataset with metric history
        // only of type records gives clearedNonBasicMetrics false and clearedBasicMetrics true.
        di.clearedDataQuality = dataQualityService.datasetHasDataQualityHistory(dataset.getDatasetLoc());
        if(di.clearedDataQuality){
            di.clearedBasicMetrics = true;
            di.clearedNonBasicMetrics = true;
        } else {
            di.clearedNonBasicMetrics = dataQualityService.datasetHasMetricHistory(
                    dataset.getDatasetLoc(),
                    new ProbeTypeFilter().withExcludedProbeTypes(BASIC_PROBE_TYPES));

            di.clearedBasicMetrics = di.clearedNonBasicMetrics || dataQualityService.datasetHasMetricHistory
                    (
                            dataset.getDatasetLoc(),
                            new ProbeTypeFilter().withIncludedProbeTypes(BASIC_PROBE_TYPES)
                    );
        }

        computeImpactedApp_NT(dataset, di);

        computeImpactedProjectVariables(dataset, di);

        return di;
    }

    /**
     * Probe types counted as basic metrics; the list is fixed-size because it comes from
     * Arrays.asList.
     */
    private static final List<String> BASIC_PROBE_TYPES = Arrays.asList(new String[]{"basic", "records", "partitioning", "reporting"});

    /**
     * Checks all data collections, not only those of impacted projects, against a reference built
     * from the dataset's project and name.
     */
    private Set<String> computeImpactedDataCollections(Dataset dataset) throws IOException {
        AbstractDataCollectionItemRef expectedItem = new DatasetRef(dataset.getProjectKey(), dataset.getName());
        return dataCollectionService.listUnsafe()
                .stream()
                .filter(dataCollection -> dataCollection.contains(expectedItem))
                .map(dataCollection -> dataCollection.id)
                .collect(Collectors.toSet());
    }

    /**
     * Only datasets in the dataset's own project are scanned, and CompareMetricsRule targets are
     * matched by short name.
     */
    private List<ImpactedDataQualityRule> computeImpactedDataQualityRules(Dataset dataset) throws IOException {
        List<ImpactedDataQualityRule> impactedDqRules = new ArrayList<>();

        String projectKey = dataset.getProjectKey();
        for (SerializedDataset serializedDataset: datasetsDAO.listUnsafe(projectKey)) {
            for (DataQualityRule rule: serializedDataset.getDataQualityRuleSet().getRules()) {
                if (rule instanceof CompareMetricsRule compareMetricsRule
                        && Objects.equals(dataset.getName(), compareMetricsRule.datasetBName)) {
                    impactedDqRules.add(new ImpactedDataQualityRule(projectKey, serializedDataset.getId(), rule.getId()));
                }
            }
        }

        return impactedDqRules;
    }

    /**
     * A failure to read the variables is logged and leaves modifiedProjectVariables false.
     */
    private void computeImpactedProjectVariables(Dataset dataset, RenamingImpact di) throws IOException {
        JsonObject localVariables;
        try (Transaction t = transactionService.beginRead()) {
            localVariables = readLocalUnresolvedProjectVariables(dataset.getProjectKey(), t).local;
        } catch (Exception e) {
            logger.error("Failed to read project variables for project " + dataset.getProjectKey(), e);
            return;
        }

        if (hasReplaceInputDatasetTileRuntimeReplacements(localVariables, dataset.getDatasetLoc(),
                dataset.getProjectKey())) {
            di.modifiedProjectVariables = true;
        }
    }

    /**
     * Reads the manifest with the same switch as performRenamingForApp and evaluates it after the
     * read transaction closes. When use-as-recipe roles name the dataset in an APP_TEMPLATE
     * project, every project's recipes are scanned for recipes built from this template. Their
     * type is "App_PROJECT_" plus the template project key, for example App_PROJECT_SALES for
     * project SALES.
     */
    @SuppressWarnings("deprecation")
    private void computeImpactedApp_NT(Dataset dataset, RenamingImpact di) throws IOException {
        AppManifest manifest;
        boolean lookupAppAsRecipes = false;
        SerializedProject.ProjectAppType projectAppType;
        try (Transaction t = transactionService.beginRead()) {
            SerializedProject sp = projectsService.getMandatoryUnsafe(dataset.getProjectKey());
            projectAppType = sp.projectAppType;
            manifest = switch (projectAppType) {
                case APP_INSTANCE -> appsService.getAppInstanceManifestForProject_T(DSSAuthCtx.newNone(),
                        sp.projectKey);
                case APP_TEMPLATE -> appsService.getAppTemplateManifestForProject_T(sp.projectKey);
                case REGULAR -> sp.hasSetupSection
                        ? appsService.getAppTemplateManifestForProject_T(sp.projectKey)
                        : null;
            };
        }
        if (manifest != null) {
            for (AppHomepageSection section: manifest.homepageSections) {
                for (AppHomepageTile tile : section.tiles) {
                    if (isAppTileReferencingDataset(tile, dataset)) {
                        di.modifiedAppManifest = true;
                    }
                }
            }
            for (IncludedDatasetData includedDataset : manifest.projectExportManifest.includedDatasetsData) {
                if (dataset.getName().equals(includedDataset.name)) {
                    di.modifiedAppManifest = true;
                }
            }
            if (manifest.useAsRecipeSettings != null) {
                if (Stream.concat(manifest.useAsRecipeSettings.inputRoles.stream(),
                        manifest.useAsRecipeSettings.outputRoles.stream())
                        .anyMatch(role -> dataset.getName().equals(role.objectId))) {
                    lookupAppAsRecipes = projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE;
                    di.modifiedAppManifest = true;
                }
            }
        }
        if (lookupAppAsRecipes) {
            String appAsRecipeType = "App_PROJECT_" + dataset.getProjectKey();
            List<String> projects;
            try (Transaction t = transactionService.beginRead()) {
                projects = projectsService.listProjectKeys();
            }
            for (String project : projects) {
                try (Transaction t = transactionService.beginRead()) {
                    for (SerializedRecipe recipe : recipesDAO.listUnsafe(project)) {
                        if (appAsRecipeType.equals(recipe.getType())) {
                            di.modifiedAppAsRecipes.add(
                                    new ImpactedRecipe(recipe.getProjectKey(), recipe.getId(), recipe.getType()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Same tile types as performRenamingForApp, all compared by short name.
     */
    private static boolean isAppTileReferencingDataset(AppHomepageTile tile, Dataset dataset) {
        return (tile instanceof EditAnyDatasetTile datasetTile
                        && dataset.getName().equals(datasetTile.datasetName))
                    || (tile instanceof EditInlineDatasetTile editInlineDatasetTile
                        && dataset.getName().equals(editInlineDatasetTile.datasetName))
                    || (tile instanceof EditFSDatasetTile editFSDatasetTile
                        && dataset.getName().equals(editFSDatasetTile.datasetName))
                    || (tile instanceof EditSQLDatasetTile editSQLDatasetTile
                        && dataset.getName().equals(editSQLDatasetTile.datasetName))
                    || (tile instanceof PropagateSchemaTile propagateSchemeTile
                        && dataset.getName().equals(propagateSchemeTile.datasetName))
                    || (tile instanceof UploadDatasetSetFileTile uploadDatasetSetFileTile
                        && dataset.getName().equals(uploadDatasetSetFileTile.datasetName))
                    || (tile instanceof DatasetLinkTile datasetLinkTile
                        && dataset.getName().equals(datasetLinkTile.datasetName))
                    || (tile instanceof DownloadDatasetTile downloadDatasetTile
                        && dataset.getName().equals(downloadDatasetTile.datasetName))
                    || (tile instanceof ReplaceInputDatasetTile replaceInputDatasetTile
                        && dataset.getName().equals(replaceInputDatasetTile.targetInputDatasetName));
    }

    /**
     * Includes the projects the dataset is exposed to only if they still exist, plus the owning
     * project, which is always added.
     */
    private Set<String> computeImpactedProjects(Dataset dataset) throws IOException {
        Set<String> res = new HashSet<>();
        Set<String> exposedProjects = projectsService.getMandatoryUnsafe(dataset.getProjectKey()).exposedObjects
                .getProjectsExposedTo(TaggableType.DATASET, dataset.getName());
        for (String project: exposedProjects) {
            if (projectsService.projectExists(project)) {
                res.add(project);
            }
        }
        res.add(dataset.getProjectKey());
        return res;
    }

    /**
     * @see #computeImpactedScenario(Scenario, Dataset, Set, Set)
     */
    private void computeImpactedScenarios(Dataset dataset, Set<String> impactedProjects,
            Set<ImpactedScenario> modifiedScenarios, Set<ImpactedScenario> bestEffortAutomaticallyChangedScenarios)
            throws IOException {
        // Null entries from the listing are skipped.
        for (String project: impactedProjects) {
            for (Scenario scenario : scenariosService.listUnsafe(project)) {
                if (scenario == null) {
                    continue;
                } else {
                    computeImpactedScenario(scenario, dataset, modifiedScenarios, bestEffortAutomaticallyChangedScenarios);
                }
            }
        }
    }

    /**
     * Adds the scenario to the impacted scenarios when it references the dataset in:
     *
     * <ul>
     * <li>a custom python scenario script or custom python step (best effort)</li>
     * <li>a send report step, a flow test step or a schema propagation step</li>
     * <li>a dataset modified trigger or a reporter</li>
     * <li>its sources</li>
     * </ul>
     *
     * @param scenario the scenario to process
     * @throws IOException in case of any error
     */
    private void computeImpactedScenario(Scenario scenario, Dataset dataset, Set<ImpactedScenario> modifiedScenarios,
            Set<ImpactedScenario> bestEffortAutomaticallyChangedScenarios) throws IOException {

        // Returns at most reasons, so later checks are skipped once a scenario is placed. Python
        // code matches go to the best-effort set; other references go to modifiedScenarios. Flow
        // test matches are added inside lambdas, which cannot return, so scanning continues after
        // them. Schema propagation steps are checked in a second pass after the first loop.
        ImpactedScenario impactedScenario = new ImpactedScenario(scenario.getProjectKey(), scenario.getId(),
            scenario.getName());
        if (scenario.getType().equals(CustomPythonScenarioRunner.META.getType())) {
            String payload = scenariosService.getPayload(scenario.getProjectKey(), scenario.getId(), "py");
            PythonCodeRenamer renamer = new PythonCodeRenamer(scenario.projectKey, dataset.getDatasetLoc());
            if (renamer.requiresRenaming(payload)) {
                bestEffortAutomaticallyChangedScenarios.add(impactedScenario);
                return;
            }
        } else if (scenario.getType().equals(StepBasedScenarioRunner.META.getType())) {
            StepBasedScenarioParams params = scenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);
            for (Step step: params.getSteps()) {
                if (step.params instanceof CustomPythonStepRunner.CustomPythonStepParams) {
                    CustomPythonStepRunner.CustomPythonStepParams stepParams = step
                            .getParamsAs(CustomPythonStepRunner.CustomPythonStepParams.class);
                    PythonCodeRenamer renamer = new PythonCodeRenamer(scenario.projectKey, dataset.getDatasetLoc());
                    if (renamer.requiresRenaming(stepParams.script)) {
                        bestEffortAutomaticallyChangedScenarios.add(impactedScenario);
                        return;
                    }
                } else if (step.params instanceof SendReportStepRunner.SendReportStepParams) {
                    SendReportStepRunner.SendReportStepParams stepParams = step
                            .getParamsAs(SendReportStepRunner.SendReportStepParams.class);
                    if (stepParams.messaging.configuration instanceof DatasetMessagingConfiguration) {
                        DatasetMessagingConfiguration configuration = stepParams.messaging
                                .getConfigurationAs(DatasetMessagingConfiguration.class);
                        if (dataset.getProjectKey().equals(configuration.projectKey)
                                && dataset.getName().equals(configuration.datasetName)) {
                            modifiedScenarios.add(impactedScenario);
                            return;
                        }
                    }
                } else if (step.params instanceof FlowTestStepParams) {
                    FlowTestStepParams stepParams = step.getParamsAs(FlowTestStepParams.class);
                    String datasetSmartName = dataset.getSmartName(scenario.projectKey);
                    stepParams.getSwaps().forEach(swap -> {
                        if (Objects.equals(datasetSmartName, swap.sourceSmartName)
                                || Objects.equals(datasetSmartName, swap.targetSmartName)) {
                            modifiedScenarios.add(impactedScenario);
                        }
                    });
                    stepParams.getCompares().forEach(compare -> {
                        if (Objects.equals(datasetSmartName, compare.expectedSmartName)
                                || Objects.equals(datasetSmartName, compare.resultSmartName)) {
                            modifiedScenarios.add(impactedScenario);
                        }
                    });
                }
            }
        }

        if (scenario.getType().equals(StepBasedScenarioRunner.META.getType())) {
            StepBasedScenarioParams params = scenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);
            for (Step step: params.getSteps()) {
                if (step.params instanceof SchemaPropagationStepParams) {
                    SchemaPropagationStepParams stepParams = (SchemaPropagationStepParams) step.getParams();
                    if (dataset.getName().equals(stepParams.options.datasetName)) {
                        modifiedScenarios.add(impactedScenario);
                        return;
                    }
                }
            }
        }

        for (Trigger trigger : scenario.triggers) {
            if (DatasetModifiedTriggerRunner.META.getType().equals(trigger.getType())) {
                DatasetModifiedTriggerParams params = trigger.getParamsAs(DatasetModifiedTriggerParams.class);
                for (FlowComputableSpecification watch: params.watches) {
                    if (((watch.projectKey == null && dataset.getProjectKey().equals(scenario.projectKey))
                                || dataset.getProjectKey().equals(watch.projectKey))
                            && dataset.getName().equals(watch.itemId)) {
                        modifiedScenarios.add(impactedScenario);
                        return;
                    }
                }
            }
        }

        for (ScenarioReporter reporter: scenario.reporters) {
            if (reporter.getMessaging().getConfiguration() instanceof DatasetMessagingConfiguration) {
                DatasetMessagingConfiguration configuration = reporter.getMessaging()
                        .getConfigurationAs(DatasetMessagingConfiguration.class);
                if (dataset.getProjectKey().equals(configuration.projectKey)
                        && dataset.getName().equals(configuration.datasetName)) {
                    modifiedScenarios.add(impactedScenario);
                    return;
                }
            }
        }

        // Scenarios that use the dataset as a source are added unless they are already in the
        // best-effort set.
        if (scenariosService.usesSource(scenario, dataset.getProjectKey(), TaggableType.DATASET, dataset.getName())) {
            if (!bestEffortAutomaticallyChangedScenarios.contains(impactedScenario)) {
                modifiedScenarios.add(impactedScenario);
            }
        }
    }

    /**
     * Labeling tasks are the flow graph neighbours, upstream or downstream, of the dataset node,
     * found by full name in each project's graph.
     */
    private void computeImpactedLabelingTasks(Dataset dataset, Set<String> projects, List<ImpactedLabelingTask> modifiedLabelingTasks) throws IOException {
        for (String project: projects) {
            ProjectFlowGraph graph = graphService.getProjectGraphUnsafe(project);
            FlowDataset fds = graph.datasets.get(dataset.getFullName());
            if (fds != null) {
                Stream.concat(fds.getPredecessors().stream(), fds.getSuccessors().stream())
                        .filter(FlowLabelingTask.class::isInstance)
                        .map(FlowLabelingTask.class::cast)
                        .map(labelingTask -> new ImpactedLabelingTask(labelingTask.getProjectKey(), labelingTask.getId(), labelingTask.getName()))
                        .forEach(modifiedLabelingTasks::add);
            }
        }
    }

    private void computeImpactedRecipes(Dataset dataset, Set<String> projects,
            List<ImpactedRecipe> automaticallyChangedRecipes, List<ImpactedRecipe> bestEffortAutomaticallyChangedRecipes,
            List<ImpactedRecipe> manuallyChangedRecipes) throws IOException {
        for (String project: projects) {
            computeImpactedRecipes(project, dataset, automaticallyChangedRecipes, bestEffortAutomaticallyChangedRecipes,
                    manuallyChangedRecipes);
        }
    }

    /**
     * Classifies each recipe in the project's graph. For recipes connected to the dataset node,
     * shaker recipes with the dataset among scriptDeps inputs are automatic. Shell recipes and
     * types a Python, SQL or R renamer handles are best effort, other user-code recipes are
     * manual, and the rest are automatic. Unconnected recipes are best effort only when a Python
     * or R renamer handles their type and finds the dataset in their payload; SQL is not scanned
     * there.
     */
    private void computeImpactedRecipes(String projectKey, Dataset dataset,
            List<ImpactedRecipe> automaticallyChangedRecipes, List<ImpactedRecipe> bestEffortAutomaticallyChangedRecipes,
            List<ImpactedRecipe> manuallyChangedRecipes) throws IOException {
        ProjectFlowGraph graph = graphService.getProjectGraphUnsafe(projectKey);
        FlowDataset fds = graph.datasets.get(dataset.getFullName());
        Set<GraphNode> ioNodes = fds == null ? Collections.emptySet()
                : Stream.concat(fds.getPredecessors().stream(), fds.getSuccessors().stream())
                        .collect(Collectors.toSet());

        for (FlowRecipe recipe: graph.recipes) {
            // Renamers are built per recipe because they take the recipe's project key.
            List<CodeRenamer> connectedNodeCodeRenamers = Arrays.asList(
                    new PythonCodeRenamer(recipe.getProjectKey(), dataset.getDatasetLoc()),
                    new SqlCodeRenamer(dataset.getSmartName(recipe.getProjectKey())),
                    new RCodeRenamer(recipe.getProjectKey(), dataset.getProjectKey(), dataset.getName()));
            List<CodeRenamer> unconnectedNodeCodeRenamers = Arrays.asList(
                    new PythonCodeRenamer(recipe.getProjectKey(), dataset.getDatasetLoc()),
                    new RCodeRenamer(recipe.getProjectKey(), dataset.getProjectKey(), dataset.getName()));
            SerializedRecipe sr = recipe.getModel();
            ImpactedRecipe impactedRecipe = new ImpactedRecipe(recipe.getProjectKey(), recipe.getName(), sr.type);

            if (ioNodes.contains(recipe)) {
                // scriptDeps is checked under both the smart name from this project and the full
                // name.
                if (ShakerRecipeMeta.META.getType().equals(sr.type) && (sr.getInput("scriptDeps", dataset.getSmartName(projectKey)) != null
                        || sr.getInput("scriptDeps", dataset.getFullName()) != null)) {
                    automaticallyChangedRecipes.add(impactedRecipe);
                } else if (ShellScriptRecipeMeta.META.getType().equals(sr.type)
                    || connectedNodeCodeRenamers.stream().anyMatch(renamer -> renamer.getRecipeTypes().contains(sr.type))) {
                    bestEffortAutomaticallyChangedRecipes.add(impactedRecipe);
                } else if (RecipeRegistry.getMeta(sr.type).getCategoryFlags().isUserCode) {
                    manuallyChangedRecipes.add(impactedRecipe);
                } else {
                    automaticallyChangedRecipes.add(impactedRecipe);
                }
            } else {
                String payload = recipesDAO.getPayloadOrNull(projectKey, recipe.getName());
                if (payload != null) {
                    if (unconnectedNodeCodeRenamers.stream().anyMatch(
                            renamer -> renamer.getRecipeTypes().contains(sr.type)
                                    && renamer.requiresRenaming(payload))) {
                        bestEffortAutomaticallyChangedRecipes.add(impactedRecipe);
                    }
                }
            }
        }
    }

    /**
     * Only implicit recipes downstream of the dataset count, and each maps to the dataset it
     * produces.
     */
    private void computeImpactedDatasets(Dataset dataset, Set<String> projects, List<ImpactedDataset> modifiedDatasets)
            throws IOException {
        for (String project: projects) {
            computeImpactedDatasets(project, dataset, modifiedDatasets);
        }
    }

    @SuppressWarnings("unchecked")
    private void computeImpactedDatasets(String projectKey, Dataset dataset, List<ImpactedDataset> modifiedDatasets)
            throws IOException {
        ProjectFlowGraph graph = graphService.getProjectGraphUnsafe(projectKey);
        FlowDataset fds = graph.datasets.get(dataset.getFullName());
        Set<GraphNode> ioNodes = fds == null ? Collections.emptySet() : new HashSet<>(fds.getSuccessors());

        for (FlowImplicitRecipe recipe: graph.implicitRecipes) {
            if (ioNodes.contains(recipe)) {
                // The produced dataset's location is resolved from the successor node's full id,
                // relative to the recipe's project.
                AnyLoc datasetLoc = AnyLoc.resolveSmart(recipe.getProjectKey(), recipe.getSuccessor().getFullId());
                ImpactedDataset impactedDataset = new ImpactedDataset(recipe.getProjectKey(), datasetLoc.getId(),
                        recipe.getDatasetType());
                modifiedDatasets.add(impactedDataset);

            }
        }
    }
}
