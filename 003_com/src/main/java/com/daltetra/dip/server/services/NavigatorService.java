/*
 * Builds the detail payloads that describe one project object and its surroundings in the flow
 * graph. getObjectContext dispatches on the object's type to a per-type context builder. That
 * builder loads the object through its DAO or service, wraps it in a FullInfo holder, and adds
 * light dataset nodes found one recipe away in the project's flow graph. The public get...FullInfo
 * methods fill versioning from tags through addInfo, recipe links and buildability from the graph
 * through addComputableInfo, and authorizations when a caller is given. The _NT methods add
 * timeline, interest, build, status and quality data; getDatasetFullInfo_NT and
 * getRetrievableKnowledgeFullInfo_NT run them only after closing the read transaction they open.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewOverview;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.codestudio.CodeStudioRegistry;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.dao.ModelEvaluationComparatorsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightsRegistry;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.FlowZone;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowLabelingTask;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRetrievableKnowledge;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.dataflow.kernel.master.BuildState;
import com.daltetra.dip.dataflow.streaming.ContinuousActivitiesManager;
import com.daltetra.dip.dataquality.DataQualityDailyStatus;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetParams;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.KnowledgeBankManagementService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.mec.AbstractModelEvaluation;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;
import com.daltetra.dip.server.datasets.DatasetsCRUDController;
import com.daltetra.dip.server.services.dataquality.DataQualityService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton whose only fields are injected services and a static logger. Every builder
 * creates fresh holder objects per call, so concurrent calls share nothing but those services.
 */
@Service
public class NavigatorService {
	/**
	 * Source of the per-project flow graph. Every graph lookup below uses the graph of the context
	 * project key rather than the graph of the object's owning project.
	 */
	@Autowired
	private FlowGraphService flowGraphService;
	@Autowired
	private AnalysisCRUDService analysisCRUDService;
	@Autowired
	private DatasetNotebookService notebookService;
	@Autowired
	private JupyterService jupyterService;
	@Autowired
	private ConnectionsDAO connectionsDAO;
	@Autowired
	private SQLNotebooksDAO sqlNotebooksDAO;
	@Autowired
	private SearchNotebooksDAO searchNotebooksDAO;
	@Autowired
	private DatasetsDAO datasetsDAO;
	@Autowired
	private RecipesDAO recipesDAO;
	@Autowired
	private ZonesDAO zonesDAO;
	@Autowired
	private DatasetMetricsStatusService datasetMetricsStatusService;
	/**
	 * Jobs database reader, used for the last build of computables and of recipes.
	 */
	@Autowired
	private ReadWriteJobsInternalDB jobsDBService;
	
	/**
	 * Gives the current build state of a dataset, read with the dataset's own project key and id.
	 */
	@Autowired
	private BuildState buildState;
	@Autowired
	private SavedModelsDAO savedModelsDAO;
	@Autowired
	private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
	@Autowired
	private ModelEvaluationComparatorsDAO modelEvaluationComparatorsDAO;
	@Autowired
	private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
	@Autowired
	private PromptStudioDAO promptStudioDAO;
	@Autowired
	private SemanticModelsDAO semanticModelsDAO;
	@Autowired
	private AgentToolsDAO agentToolsDAO;
	@Autowired
	private AgentSkillsDAO agentSkillsDAO;
	@Autowired
	private AgentReviewsDAO agentReviewsDAO;
	@Autowired
	private ManagedFolderDAO managedFolderDAO;
	@Autowired
	private StreamingEndpointsDAO streamingEndpointsDAO;
	@Autowired
	private PredictionSMMgmtService predictionSMMgmtService;
	@Autowired
	private ClusteringSMMgmtService clusteringSMMgmtService;
	@Autowired
	private LLMSMMgmtService llmSMMgmtService;
	@Autowired
	private InsightsService insightsService;
	@Autowired
	private DashboardsService dashboardsService;
	@Autowired
	private WebAppsService webAppsService;
	@Autowired
	private CodeStudioObjectsService codeStudioObjectsService;
	@Autowired
	private CodeStudioTemplatesService codeStudioTemplatesService;
	@Autowired
	private ReportsService reportsService;
	@Autowired
	private UsersService usersService;
	@Autowired
	private TimelinesService timelinesService;
	@Autowired
	private InterestsService interestsService;
	@Autowired
	private TaggableObjectsReadService taggableObjectsReadService;
	@Autowired
	private ExploresService exploresService;
	@Autowired
	private ContinuousActivitiesManager continuousActivitiesManager;
	@Autowired
	private WorksheetsService worksheetsService;
	@Autowired 
	private FlowZonesService flowZonesService;
	@Autowired
	private KernelsModelEvaluationStoresService kernelsModelEvaluationStoresService;
	@Autowired 
	private WorkspacesService workspacesService;
	@Autowired
	private CodeStudioRuntimeManager codeStudioRuntimeManager;
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private LabelingTasksDAO labelingTasksDAO;
	@Autowired
	private ExposedObjectsService exposedObjectsService;
	@Autowired
	private DataQualityService dataQualityService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DataStewardService dataStewardService;
    @Autowired
	private KnowledgeBankManagementService kbMgmtService;
	/**
	 * Enrichment failures in addInfo and addInfo_NT are logged here at info level instead of being
	 * thrown, so callers still receive a partly filled payload.
	 */
	static Logger logger = Logger.getLogger("dku.navigator.service");
	
	/**
	 * Returns the accessible workspaces that hold a reference to the given object. A null AuthCtx
	 * returns an empty list without querying workspaces, which is how callers without a user get
	 * no workspace data.
	 */
	private List<Workspace> getWorkspacesWhereSharedUnsafe(@Nullable AuthCtx authCtx, String projectKey, String id, ITaggingService.TaggableType type) throws Exception {
		List<Workspace> workspaces = new ArrayList<>();
		
		if (authCtx == null) {
			return workspaces;
		}

		for (Workspace workspace : workspacesService.listAccessibleWorkspacesUnsafe(authCtx)) {
			for (Workspace.WorkspaceObject workspaceObject : workspace.workspaceObjects) {
				// Workspace objects without a reference are skipped. A match needs type, id and
				// project key all equal. The break stops at the first match, so each workspace is
				// added at most once even if it lists the object twice.
				if (workspaceObject.reference != null && workspaceObject.reference.type.equals(type) && workspaceObject.reference.id.equals(id) && workspaceObject.reference.projectKey.equals(projectKey)) {
					workspaces.add(workspace);
					break;
				}
			}
		}
		
		return workspaces;
	}
	
	/**
	 * Only the dataset builder takes a full-info flag, and it is true here. Dataset contexts built
	 * as neighbours of notebooks, analyses, worksheets and insights pass false. Any type missing
	 * from this switch falls through to a null result.
	 */
	public ObjectContext getObjectContext(TaggableObjectsService.TaggableObjectRef obj) throws Exception {
		switch (obj.type) {
			case DATASET:
				return getDatasetContext(obj, true);
			case STREAMING_ENDPOINT:
				return getStreamingEndpointContext(obj);
			case SAVED_MODEL:
				return getSavedModelContext(obj);
			case MODEL_EVALUATION_STORE:
				return getModelEvaluationStoreContext(obj);
			case RETRIEVABLE_KNOWLEDGE:
				return getRetrievableKnowledgeContext(obj);
			case MANAGED_FOLDER:
				return getManagedFolderContext(obj);
			case RECIPE:
				return getRecipeContext(obj);
			case LABELING_TASK:
				return getLabelingTaskContext(obj);
			case ANALYSIS:
				return getAnalysisContext(obj);
			case STATISTICS_WORKSHEET:
				return getWorksheetContext(obj);
			case JUPYTER_NOTEBOOK:
				return getJupyterNotebookContext(obj);
			case SQL_NOTEBOOK:
				return getSQLNotebookContext(obj);
			case SEARCH_NOTEBOOK:
				return getSearchNotebookContext(obj);
			case INSIGHT:
				return getInsightContext(obj);
			case PROJECT:
			case LAMBDA_SERVICE:
			case SCENARIO:
			case DASHBOARD:
			case WEB_APP:
			case CODE_STUDIO:
			case MODEL_COMPARISON:
			case DATA_COLLECTION:
				// These types have no context builder and throw rather than return an empty
				// context.
				throw new NotImplementedException();
		}
		return null;
	}
	
	/**
	 * Builds a one-node context: the notebook is both the focus and the only node, under the same
	 * "sqlNotebook_" key, and no flow neighbours are added.
	 */
	private ObjectContext getSQLNotebookContext(TaggableObjectsService.TaggableObjectRef obj) throws Exception {
		SQLNotebook notebook = sqlNotebooksDAO.getMandatoryUnsafe(obj.projectKey, obj.id);
		ObjectContext context = new ObjectContext("sqlNotebook_" + obj.id, obj.projectKey);
		NotebookFullInfo notebookFullInfo = new NotebookFullInfo();
		notebookFullInfo.notebook = notebook;
		context.nodes.put("sqlNotebook_" + obj.id, notebookFullInfo);
		
		return context;
	}
	
	/**
	 * Same one-node shape as the SQL notebook context, under a "searchNotebook_" key.
	 */
	private ObjectContext getSearchNotebookContext(TaggableObjectsService.TaggableObjectRef obj) throws Exception {
		SearchNotebook notebook = searchNotebooksDAO.getMandatoryUnsafe(obj.projectKey, obj.id);
		ObjectContext context = new ObjectContext("searchNotebook_" + obj.id, obj.projectKey);
		NotebookFullInfo notebookFullInfo = new NotebookFullInfo();
		notebookFullInfo.notebook = notebook;
		context.nodes.put("searchNotebook_" + obj.id, notebookFullInfo);
		
		return context;
	}

	/**
	 * Builds the context of the notebook's linked dataset or recipe, then adds the notebook as the
	 * focus node. The analyzed dataset wins when both links are set. With neither link, the
	 * context holds only the notebook and has no project key.
	 */
	private ObjectContext getJupyterNotebookContext(TaggableObjectsService.TaggableObjectRef obj) throws Exception {
		JupyterUtils.JupyterNotebookListEntry notebook = jupyterService.getOrNullUnsafe(obj.projectKey, obj.id);
		
		NotebookFullInfo notebookInfo = new NotebookFullInfo();
		notebookInfo.notebook = notebook;
		
		ObjectContext context;
		if (StringUtils.isNotBlank(notebook.analyzedDataset)) {
			context = getDatasetContext(new TaggableObjectsService.TaggableObjectRef(obj.projectKey, ITaggingService.TaggableType.DATASET, notebook.analyzedDataset), false);
			notebookInfo.datasetNodeId = GraphIds.forDatasetSM(obj.projectKey, notebook.analyzedDataset);
		} else if (StringUtils.isNotBlank(notebook.associatedRecipe)) {
			context = getRecipeContext(new TaggableObjectsService.TaggableObjectRef(obj.projectKey, ITaggingService.TaggableType.RECIPE, notebook.associatedRecipe));
			notebookInfo.recipeNodeId = GraphIds.forRecipe(notebook.associatedRecipe);
		} else {
			context = new ObjectContext();
		}

		// The timeline is built here with only the creator's login from the notebook entry; it is
		// not read from the timelines service.
		notebookInfo.timeline = new TimelinesService.TimelineWithVersioning();
		notebookInfo.timeline.createdBy.login = notebook.creator;
		
		// This overrides the focus set by the dataset or recipe builder, so the notebook is
		// focused while the neighbours from that builder stay in nodes.
		context.focusNodeId = "jupyterNotebook_" + obj.id;
		context.nodes.put("jupyterNotebook_" + obj.id, notebookInfo);
		return context;
	}

	/**
	 * Loads the analysis core params and points datasetNodeId at the graph node of its input
	 * dataset, resolved against the given project key. This lets the payload tie the analysis to
	 * that dataset's node.
	 */
	public AnalysisFullInfo getAnalysisFullInfo(String projectKey, String analysisId) throws IOException {
		AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(projectKey, analysisId);
		AnalysisFullInfo info = new AnalysisFullInfo();
		info.analysis = acp;
		info.datasetNodeId = GraphIds.forDatasetSM(projectKey, acp.inputDatasetSmartName);
		info.mlTasks = analysisCRUDService.listMLTasks(projectKey, analysisId, true);
		return info;
	}

	/**
	 * Reuses the light context of the analysis input dataset, which already holds that dataset and
	 * its one-recipe neighbours. It then adds the analysis node and moves the focus onto it. The
	 * core params are loaded here and again inside getAnalysisFullInfo.
	 */
	private ObjectContext getAnalysisContext(TaggableObjectsService.TaggableObjectRef obj) throws Exception {
		AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(obj.projectKey, obj.id);
		ObjectContext context = getDatasetContext(new TaggableObjectsService.TaggableObjectRef(obj.projectKey, ITaggingService.TaggableType.DATASET, acp.inputDatasetSmartName), false);
		AnalysisFullInfo analysisInfo = getAnalysisFullInfo(obj.projectKey, obj.id);
		context.nodes.put("analysis_" + obj.id, analysisInfo);
		context.focusNodeId = "analysis_" + obj.id;
		return context;
	}
	
	/**
	 * Only the worksheet and the graph id of its input dataset are set; no versioning or timeline
	 * is added.
	 */
	public WorksheetFullInfo getWorksheetFullInfo(Worksheet worksheet) throws IOException {
		WorksheetFullInfo info = new WorksheetFullInfo();
		info.worksheet = worksheet;
		info.datasetNodeId = GraphIds.forDatasetSM(worksheet.projectKey, worksheet.dataSpec.inputDatasetSmartName);
		return info;
	}
	
	/**
	 * Same shape as the analysis context: a light context of the worksheet's input dataset, plus
	 * the worksheet node as focus.
	 */
	private ObjectContext getWorksheetContext(TaggableObjectsService.TaggableObjectRef obj) throws Exception {
		Worksheet worksheet = worksheetsService.getWorksheet(obj.projectKey, obj.id);
		ObjectContext context = getDatasetContext(new TaggableObjectsService.TaggableObjectRef(obj.projectKey, ITaggingService.TaggableType.DATASET, worksheet.dataSpec.inputDatasetSmartName), false);
		WorksheetFullInfo worksheetInfo = getWorksheetFullInfo(worksheet);
		context.nodes.put("worksheet_" + obj.id, worksheetInfo);
		context.focusNodeId = "worksheet_" + obj.id;
		return context;
	}
	
	/**
	 * Picks the context from the first required permission of the insight's handler, which names
	 * the object the insight reads. Dataset, saved model, evaluation store, folder and streaming
	 * endpoint sources get their own full context, and centerNodeId marks them. focusNodeId always
	 * ends on the insight node.
	 */
	private ObjectContext getInsightContext(TaggableObjectsService.TaggableObjectRef obj) throws Exception {
		InsightFullInfo insightFullInfo = getInsightFullInfo(obj.projectKey, obj.id, null);
		List<InsightHandler.RequiredPermission> requiredPermissions = InsightsRegistry.buildHandler(insightFullInfo.insight).getRequiredPermissions();
		// An insight with no required permission, or whose source type has no branch below, gets a
		// context holding only its own node and no project key.
		SmartObjectRef ref = requiredPermissions.isEmpty() ? null : requiredPermissions.get(0).objectRef;
		ObjectContext context = new ObjectContext();
		if (ref == null) {
			// No source object is named, so the context holds only the insight node.
		} else if (ref.objectType == ITaggingService.TaggableType.DATASET) {
			context = getDatasetContext(new TaggableObjectsService.TaggableObjectRef(obj.projectKey, ref.objectType, ref.getSmartName()), false);
			// Graph ids here use the project key returned by ref.getProjectKey for the insight's
			// project, so they match the keys the dataset builder put into nodes.
			context.centerNodeId = GraphIds.forDataset(ref.getProjectKey(obj.projectKey), ref.objectId);
		} else if (ref.objectType == ITaggingService.TaggableType.SAVED_MODEL) {
			context = getSavedModelContext(new TaggableObjectsService.TaggableObjectRef(obj.projectKey, ref.objectType, ref.getSmartName()));
			context.centerNodeId = GraphIds.forSavedModel(ref.getProjectKey(obj.projectKey), ref.objectId);
		} else if (ref.objectType == ITaggingService.TaggableType.MODEL_EVALUATION_STORE) {
			context = getModelEvaluationStoreContext(new TaggableObjectsService.TaggableObjectRef(obj.projectKey, ref.objectType, ref.getSmartName()));
			context.centerNodeId = GraphIds.forModelEvaluationStore(ref.getProjectKey(obj.projectKey), ref.objectId);
		} else if (ref.objectType == ITaggingService.TaggableType.MANAGED_FOLDER) {
			context = getManagedFolderContext(new TaggableObjectsService.TaggableObjectRef(obj.projectKey, ref.objectType, ref.getSmartName()));
			context.centerNodeId = GraphIds.forManagedFolder(ref.getProjectKey(obj.projectKey), ref.objectId);
		} else if (ref.objectType == ITaggingService.TaggableType.STREAMING_ENDPOINT) {
			context = getStreamingEndpointContext(new TaggableObjectsService.TaggableObjectRef(obj.projectKey, ref.objectType, ref.getSmartName()));
			context.centerNodeId = GraphIds.forStreamingEndpoint(ref.getProjectKey(obj.projectKey), ref.objectId);
		} else if (ref.objectType == ITaggingService.TaggableType.JUPYTER_NOTEBOOK) {
			// Jupyter notebook sources get no flow context. Only the notebook node is added, keyed
			// by the reference smart name, and it becomes the center.
			NotebookFullInfo notebookInfo = new NotebookFullInfo();
			notebookInfo.notebook = jupyterService.getOrNullUnsafe(ref.getProjectKey(obj.projectKey), ref.objectId);
			context.nodes.put("jupyterNotebook_" + ref.getSmartName(), notebookInfo);
			context.centerNodeId = "jupyterNotebook_" + ref.getSmartName();
		}
		
		context.nodes.put("insight_" + obj.id, insightFullInfo);
		context.focusNodeId = "insight_" + obj.id;
		return context;
	}

	/**
	 * Builds the context around one dataset. The dataset node is keyed by its graph id and becomes
	 * the focus; then datasets one recipe away upstream and downstream are added as light nodes.
	 * With fullInfo false, the dataset itself gets only counts of analyses, charts and notebooks.
	 */
	private ObjectContext getDatasetContext(TaggableObjectsService.TaggableObjectRef obj, boolean fullInfo) throws Exception {
		// The id may be a smart name. Resolving it against the context project gives the owning
		// project and name, which can differ from the context project.
		DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(obj.projectKey, obj.id);
		String graphId = GraphIds.forDataset(loc.getProjectKey(), loc.getName());

		ObjectContext context = new ObjectContext(graphId, obj.projectKey);

		if (fullInfo) {
			SerializedDataset serializedDataset = datasetsDAO.getMandatoryUnsafe(loc);

			DatasetFullInfo info = getDatasetFullInfo(loc, context.projectKey, null, serializedDataset);
			context.nodes.put(graphId, info);

			// A JobsDB dataset gets the context of the dataset named in its params instead of its
			// own flow neighbours. The early return skips addComputableContext for the JobsDB
			// dataset itself.
			if ("JobsDB".equals(info.dataset.type)) {
				return addMetricsDatasetContext(context, info);
			}
		} else {
			context.nodes.put(graphId, getDatasetLightInfo(loc, context.projectKey));
		}

		addComputableContext(context, loc);
		return context;
	}

	/**
	 * Links anywhere only for a SINGLE_OBJECT scope with a non-blank smartName. When that dataset
	 * exists, its graph id goes into info.datasetNodeId, it is added as a light node, and its own
	 * one-recipe neighbours follow. In every other case the context keeps only the JobsDB node.
	 */
	private ObjectContext addMetricsDatasetContext(ObjectContext context, DatasetFullInfo info) throws Exception {
		JobsdbDatasetParams params = info.dataset.getParamsAs(JobsdbDatasetParams.class);
		if (params.scope == JobsdbDatasetParams.RetrievalScope.SINGLE_OBJECT && !StringUtils.isBlank(params.smartName)) {
			// Uses getOrNull rather than a mandatory read, so a named dataset that no longer
			// exists leaves the context unchanged instead of failing the request.
			SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(context.projectKey, params.smartName);
			if (dataset != null) {
				DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(context.projectKey, params.smartName);
				String graphId = GraphIds.forDataset(loc.getProjectKey(), loc.getName());
				info.datasetNodeId = graphId;
				context.nodes.put(graphId, getDatasetLightInfo(loc, context.projectKey));
				addComputableContext(context, loc);
				return context;
			} else {
				return context;
			}
		}
		return context;
	}

	/**
	 * Same pattern as the other computable builders: resolve the smart id, key the full-info node
	 * by the type's graph id, then add dataset neighbours through the flow graph. No AuthCtx is
	 * passed, so objectAuthorizations stays unset in context payloads.
	 */
	private ObjectContext getStreamingEndpointContext(TaggableObjectsService.TaggableObjectRef obj) throws Exception {
		AnyLoc loc = AnyLoc.resolveSmart(obj.projectKey, obj.id);
		String graphId = GraphIds.forStreamingEndpoint(loc.getProjectKey(), loc.getId());

		ObjectContext context = new ObjectContext(graphId, obj.projectKey);
		context.nodes.put(graphId, getStreamingEndpointFullInfo(loc, obj.projectKey, null));

		addComputableContext(context, loc);
		return context;
	}

	/**
	 * Managed-folder variant of the computable context pattern; folder neighbours are found
	 * through the folder's key in the context project's graph.
	 */
	private ObjectContext getManagedFolderContext(TaggableObjectsService.TaggableObjectRef obj) throws Exception {
		AnyLoc loc = AnyLoc.resolveSmart(obj.projectKey, obj.id);
		String graphId = GraphIds.forManagedFolder(loc.getProjectKey(), loc.getId());

		ObjectContext context = new ObjectContext(graphId, obj.projectKey);
		context.nodes.put(graphId, getManagedFolderFullInfo(loc, obj.projectKey, null));

		addComputableContext(context, loc);
		return context;
	}
	
	/**
	 * Saved-model variant. The two-argument getSavedModelFullInfo passes a null caller, so no
	 * authorizations are read.
	 */
	private ObjectContext getSavedModelContext(TaggableObjectsService.TaggableObjectRef obj) throws Exception {
		AnyLoc loc = AnyLoc.resolveSmart(obj.projectKey, obj.id);
		String graphId = GraphIds.forSavedModel(loc.getProjectKey(), loc.getId());

		ObjectContext context = new ObjectContext(graphId, obj.projectKey);
		context.nodes.put(graphId, getSavedModelFullInfo(loc, obj.projectKey));
		
		addComputableContext(context, loc);
		return context;
	}
	
	/**
	 * Evaluation-store variant; evaluations are not listed here because that happens only in
	 * addInfo_NT.
	 */
	private ObjectContext getModelEvaluationStoreContext(TaggableObjectsService.TaggableObjectRef obj) throws Exception {
		AnyLoc loc = AnyLoc.resolveSmart(obj.projectKey, obj.id);
		String graphId = GraphIds.forModelEvaluationStore(loc.getProjectKey(), loc.getId());

		ObjectContext context = new ObjectContext(graphId, obj.projectKey);
		context.nodes.put(graphId, getModelEvaluationStoreFullInfo(loc, obj.projectKey));
		
		addComputableContext(context, loc);
		return context;
	}
	
	/**
	 * Calls the _T variant directly, so the knowledge bank status from its folder is not added to
	 * this context.
	 */
	private ObjectContext getRetrievableKnowledgeContext(TaggableObjectsService.TaggableObjectRef obj) throws Exception {
		AnyLoc loc = AnyLoc.resolveSmart(obj.projectKey, obj.id);
		String graphId = GraphIds.forRetrievableKnowledge(loc.getProjectKey(), loc.getId());
		
		ObjectContext context = new ObjectContext(graphId, obj.projectKey);
		context.nodes.put(graphId, getRetrievableKnowledgeFullInfo_T(loc, obj.projectKey, null));
		
		addComputableContext(context, loc);
		return context;
	}

	/**
	 * The labeling task info is read with obj.projectKey and obj.id as given, while the graph id
	 * uses the resolved location.
	 */
	private ObjectContext getLabelingTaskContext(TaggableObjectsService.TaggableObjectRef obj) throws Exception {
		AnyLoc loc = AnyLoc.resolveSmart(obj.projectKey, obj.id);
		String graphId = GraphIds.forLabelingTask(loc.getProjectKey(), loc.getId());

		ObjectContext context = new ObjectContext(graphId, obj.projectKey);
		context.nodes.put(graphId, getLabelingTaskFullInfo(obj.projectKey, obj.id));

		addComputableContext(context, loc);
		return context;
	}

	/**
	 * The recipe node gets full info, including script, notebook, inputs, outputs and last build.
	 * Each source and target that is a dataset then gets a light node; other inputs and outputs
	 * get none because addComputableLightInfo ignores them.
	 */
	private ObjectContext getRecipeContext(TaggableObjectsService.TaggableObjectRef obj) throws Exception {
		FlowGraph graph = flowGraphService.getProjectGraphUnsafe(obj.projectKey);

		FlowRecipe flowRecipe = graph.getRecipe(obj.projectKey, obj.id);
		ObjectContext context = new ObjectContext(GraphIds.forRecipe(flowRecipe), obj.projectKey);

		addRecipeFullInfo(context, flowRecipe);

		if (flowRecipe.getSuccessors() != null) {
			for (FlowComputable target : flowRecipe.getTargets()) {
				addComputableLightInfo(context, target);
			}
		}
		if (flowRecipe.getPredecessors() != null) {
			for (FlowComputable src : flowRecipe.getSources()) {
				addComputableLightInfo(context, src);
			}
		}

		return context;
	}

	/**
	 * The graph key is the owning project key and id joined with a dot. An object unknown to the
	 * context project's graph returns the context unchanged, with only its focus node.
	 */
	private ObjectContext addComputableContext(ObjectContext context, AnyLoc loc) throws Exception {
		FlowComputable computableUnsafe = flowGraphService.getProjectGraphUnsafe(context.projectKey).getComputable(loc.getProjectKey() + "." + loc.getId());
		if (computableUnsafe == null) {
			return context;		// not in the flow graph
		}
		return addComputableContext(context, computableUnsafe);
	}

	/**
	 * Walks exactly one recipe in each direction. For A -> R1 -> B and B -> R2 -> C, the context
	 * of B gains A as a source of R1 and C as a target of R2, plus any other outputs of R2 and
	 * inputs of R1. Non-FlowRecipe neighbours add nothing, and put replaces any node already
	 * stored under the same graph id.
	 */
	private ObjectContext addComputableContext(ObjectContext context, FlowComputable flowComputable) throws Exception {
		if (flowComputable.getSuccessors() != null) {
			for (GraphNode flowRunnable : flowComputable.getSuccessors()) {
				if (flowRunnable instanceof FlowRecipe) {
					for (FlowComputable target : ((FlowRecipe) flowRunnable).getTargets()) {
						addComputableLightInfo(context, target);
					}
				}
			}
		}
		if (flowComputable.getPredecessors() != null) {
			for (GraphNode flowRunnable : flowComputable.getPredecessors()) {
				if (flowRunnable instanceof FlowRecipe) {
					for (FlowComputable src : ((FlowRecipe) flowRunnable).getSources()) {
						addComputableLightInfo(context, src);
					}
				}
			}
		}
		return context;
	}

	/**
	 * Only datasets get a node. Folders, models and other computables reached through the graph
	 * are left out of the context.
	 */
	private void addComputableLightInfo(ObjectContext context, FlowComputable flowComputable) throws Exception {
		if (flowComputable instanceof FlowDataset) {
			String graphId = GraphIds.forComputable(flowComputable);
			DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(((FlowDataset) flowComputable).getFullName());
			context.nodes.put(graphId, getDatasetLightInfo(loc, context.projectKey));
		}
	}
	
	/**
	 * Fills versioning from the object's version tag and creation tag, resolving each author to a
	 * public user. A missing tag leaves that half of versioning at its defaults and is logged only
	 * at trace level. Any failure, including a failed user lookup, is caught so callers still get
	 * the rest of the payload.
	 */
	private void addInfo(TaggableObjectFullInfo info) throws Exception {
		try {
			TaggableObjectsService.TaggableObject to = info.getTaggableObject();
			if (to.versionTag != null) {
				info.versioning.lastModifiedBy = usersService.getPublicUser(to.versionTag.getLastAuthor());
				info.versioning.lastModifiedOn = to.versionTag.getLastModifiedOn();
			} else if (logger.isTraceEnabled()) {
				logger.trace(to.getTaggableType() + " " + to.getFullId() + " has no version tag");
			}
			if (to.creationTag != null) {
				info.versioning.createdBy = usersService.getPublicUser(to.creationTag.getLastAuthor());
				info.versioning.createdOn = to.creationTag.getLastModifiedOn();
			} else if (logger.isTraceEnabled()) {
				logger.trace(to.getTaggableType() + " " + to.getFullId() + " has no creation tag");
			}
		} catch (Throwable e) {
			logger.info("Failed to get edition info" , e);
		}

	}
	
	/**
	 * Adds data read from other stores: timeline, the caller's interest, last build, evaluations,
	 * continuous state and Code Studio runtime state. Each lookup has its own catch, so a failing
	 * source leaves only its own field unset. Call this after addInfo, because the timeline check
	 * compares against the versioning that addInfo filled.
	 */
	public void addInfo_NT(TaggableObjectFullInfo info, AuthCtx u) {
		TaggableObjectsService.TaggableObject to = info.getTaggableObject();
		
		try {
			info.timeline = timelinesService.getObjectTimeline_NT(to, 0, 10);
			// Example: a version tag modified at 100 and a timeline whose last change is at 250
			// give lastModifiedOn 250 and the timeline's author. A timeline at or before 100
			// leaves the tag's values.
			if (info.versioning.lastModifiedOn < info.timeline.lastModifiedOn) {
				// the timeline is more recent than the version tag, use it instead
				info.versioning.lastModifiedOn = info.timeline.lastModifiedOn;
				info.versioning.lastModifiedBy = info.timeline.lastModifiedBy;
			}
		} catch (Throwable e) {
			logger.info("Failed to get timeline", e);
		}
		
		try {
			info.interest = interestsService.getObjectAndUserInterest_NT(u, to.getTaggableType(), to.getProjectKey(), to.getId(), null);
		} catch (Throwable tp) {
			logger.info("Failed to get interests", tp);
		}
		
		// Computables get the latest build of the object itself from the jobs database, keyed by a
		// reference built from the wrapped object.
		if (info instanceof ComputableFullInfo) {
			try {
				ComputableFullInfo cInfo = (ComputableFullInfo) info;
				cInfo.lastBuild = jobsDBService.getLatestBuildForObject(new TaggableObjectsService.TaggableObjectRef(info.getTaggableObject()));
			} catch (Throwable tp) {
				logger.info("Failed to get last build info", tp);
			}
		}
		
		if (info instanceof ModelEvaluationStoreFullInfo) {
			try {
				ModelEvaluationStoreFullInfo mesInfo = (ModelEvaluationStoreFullInfo) info;
				mesInfo.evaluations = kernelsModelEvaluationStoresService.listEvaluations(mesInfo.evaluationStore);
			} catch (Throwable t) {
				logger.info("Failed to list model evaluations", t);
			}
		}
		if (info instanceof RecipeFullInfo) {
			try {
				RecipeFullInfo rInfo = (RecipeFullInfo) info;
				// Continuous state is fetched only for recipes marked continuous by
				// getRecipeFullInfo; for other recipes it stays null.
				if (rInfo.continuous) {
					rInfo.continuousState = continuousActivitiesManager.getStateOrNull(info.getTaggableObject().getProjectKey(), info.getTaggableObject().getId());
				}
			} catch (Throwable t) {
				logger.info("Failed to get continuous activity info", t);
			}
		}

		if (info instanceof CodeStudioObjectFullInfo) {
			try {
				CodeStudioObjectFullInfo kInfo = (CodeStudioObjectFullInfo) info;
				// The runtime state is read for the given caller u, which getCodeStudioFullInfo
				// does not receive.
				kInfo.uiState = codeStudioRuntimeManager.getState(u, kInfo.codeStudioObject);
			} catch (Throwable t) {
				logger.info("Failed to get Code Studio info", t);
			}
		}
		
		
	}
	
	/**
	 * Returns true as soon as any successor is a non-continuous recipe. Implicit recipes and saved
	 * models are walked through recursively, so A -> implicit recipe -> saved model -> recipe R
	 * counts if R is not continuous. A continuous recipe or any other successor type counts as
	 * false. The seen set stops the walk from revisiting a node reached twice or on a cycle.
	 */
	private boolean _getDownstreamBuildable(GraphNode graphNode, Set<GraphNode> seen) {
        return graphNode.getSuccessors().stream().anyMatch((successor) -> {
            if (successor instanceof FlowRecipe flowRecipe) {
                return !RecipeRegistry.getMeta(flowRecipe.getModel()).isContinuous();
            } else {
                if (!(successor instanceof FlowImplicitRecipe) && !(successor instanceof FlowSavedModel)) {
                    return false;
                } else {
                    if (seen.contains(successor)) {
                        return false;
                    }

                    seen.add(successor);
                    return this._getDownstreamBuildable((GraphNode) successor, seen);
                }
            }
        });
	}

	/**
	 * Seeds seen with the start node, so a path leading back to it stops there instead of
	 * recursing again.
	 */
	private boolean getDownstreamBuildable(GraphNode graphNode) {
		Set<GraphNode> seen = new HashSet<GraphNode>();
		seen.add(graphNode);
        return this._getDownstreamBuildable(graphNode, seen);
	}

	/**
	 * Always fills versioning first. When the object has no node in the context project's graph,
	 * recipes stays null and every buildable flag and creating link stays unset. Otherwise the
	 * creating link and upstream flags come from getCreatingAndBuildableInfo, and
	 * downstreamBuildable comes from the successor walk.
	 */
	private void addComputableInfo(ComputableFullInfo info, FlowComputable flowComputable) throws Exception {
		addInfo(info);
		if (flowComputable == null) {
			return;
		}
		info.recipes = getRecipes(flowComputable);
		CreatingAndBuildableInfo creatingAndBuildableInfo = getCreatingAndBuildableInfo(flowComputable);
		info.buildable = creatingAndBuildableInfo.buildable;
		info.continuousBuildable = creatingAndBuildableInfo.continuousBuildable; 
		info.upstreamBuildable = creatingAndBuildableInfo.upstreamBuildable; 
		info.creatingRecipe = creatingAndBuildableInfo.creatingRecipe;
		info.creatingContinuousRecipe = creatingAndBuildableInfo.creatingContinuousRecipe;
		info.creatingLabelingTask = creatingAndBuildableInfo.creatingLabelingTask;

        info.downstreamBuildable = getDownstreamBuildable(flowComputable);
	}

	/**
	 * Does nothing for a null caller, leaving objectAuthorizations null; otherwise it asks
	 * exposedObjectsService for this caller's authorizations on the object.
	 */
	private void addPrivilegeInfo(ComputableFullInfo info, @Nullable AuthCtx user, AnyLoc loc, ITaggingService.TaggableType type) throws DKUSecurityException, IOException {
		if (user == null) {
			return;
		}
		info.objectAuthorizations = exposedObjectsService.getObjectAuthorizations(loc.getProjectKey(), loc.getId(), type, user);
	}
	
	/**
	 * The folder is read from its own project, but its flow node is looked up in the graph of
	 * contextProjectKey. A folder absent from that graph keeps only versioning and authorizations.
	 */
	public ManagedFolderFullInfo getManagedFolderFullInfo(AnyLoc loc, String contextProjectKey, @Nullable AuthCtx user) throws Exception {
		ManagedFolderFullInfo info = new ManagedFolderFullInfo();
		info.folder = managedFolderDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
		FlowManagedFolder flowManagedFolder = flowGraphService.getProjectGraphUnsafe(contextProjectKey).getFolder(info.folder.projectKey, info.folder.id);
		addComputableInfo(info, flowManagedFolder);
		addPrivilegeInfo(info, user, loc, ITaggingService.TaggableType.MANAGED_FOLDER);
		return info;
	}
	
	/**
	 * Returns only the recipe links of a folder, without tags or buildable flags. A folder missing
	 * from the context graph yields an empty recipe set and null creating links.
	 */
	public ManagedFolderRecipeLinks getManagedFolderRecipeLinks(ManagedFolder managedFolder, String contextProjectKey) throws IOException {
		FlowManagedFolder flowManagedFolder = flowGraphService.getProjectGraphUnsafe(contextProjectKey).getFolder(managedFolder.projectKey, managedFolder.id);
		ManagedFolderRecipeLinks recipeLinks = new ManagedFolderRecipeLinks();
		if (flowManagedFolder == null) {
			return recipeLinks;
		}
		
		recipeLinks.recipes = getRecipes(flowManagedFolder);
		CreatingAndBuildableInfo creatingAndBuildableInfo = getCreatingAndBuildableInfo(flowManagedFolder);
		recipeLinks.creatingRecipe = creatingAndBuildableInfo.creatingRecipe; 
		recipeLinks.creatingContinuousRecipe = creatingAndBuildableInfo.creatingContinuousRecipe;
		recipeLinks.creatingLabelingTask = creatingAndBuildableInfo.creatingLabelingTask;
		return recipeLinks;
	}
	
	/**
	 * Collects each direct successor that is a runnable and not an implicit recipe, as a link
	 * holding its project key, name, id and type. The result is a HashSet, so its iteration order
	 * is not stable.
	 */
	private Set<DatasetsCRUDController.RecipeLink> getRecipes(FlowComputable flowComputable) {
		Set<DatasetsCRUDController.RecipeLink> recipes = new HashSet<>();
		for(GraphNode successorNode : flowComputable.getSuccessors()) {
			if(successorNode instanceof FlowRunnable && !(successorNode instanceof FlowImplicitRecipe)) {
				FlowRunnable runnable = (FlowRunnable) successorNode;
				DatasetsCRUDController.RecipeLink recipeLink = new DatasetsCRUDController.RecipeLink();
				recipeLink.projectKey = runnable.getProjectKey();
				recipeLink.name = runnable.getName();
				recipeLink.id = runnable.getId();
				recipeLink.type = runnable.getType();
				recipes.add(recipeLink);
			}
		}
		return recipes;
	}
	
	/**
	 * A creating link exists only when the object has exactly one predecessor and that predecessor
	 * is a non-implicit runnable; zero or several predecessors leave every field false or null. A
	 * continuous recipe sets continuousBuildable and creatingContinuousRecipe. Any other recipe
	 * sets buildable, upstreamBuildable and creatingRecipe. A labeling task sets
	 * creatingLabelingTask but no buildable flag.
	 */
	private CreatingAndBuildableInfo getCreatingAndBuildableInfo(FlowComputable flowComputable) {
		CreatingAndBuildableInfo info = new CreatingAndBuildableInfo();
		if (flowComputable.getPredecessors().size() == 1
				&& flowComputable.getPredecessors().get(0) instanceof FlowRunnable
				&& !(flowComputable.getPredecessors().get(0) instanceof FlowImplicitRecipe)) {
				FlowRunnable predecessor = (FlowRunnable) flowComputable.getPredecessors().get(0);
				DatasetsCRUDController.RecipeLink recipeLink = new DatasetsCRUDController.RecipeLink();
				recipeLink.projectKey = predecessor.getProjectKey();
				recipeLink.name = predecessor.getName();
				recipeLink.id = predecessor.getId();
				recipeLink.type = predecessor.getType();
				if (predecessor instanceof FlowRecipe) {
					if (RecipeRegistry.getMeta(((FlowRecipe) predecessor).getModel()).isContinuous()) {
						info.continuousBuildable = true;
						info.creatingContinuousRecipe = recipeLink;
					} else {
						info.buildable = true;
						info.upstreamBuildable = true;
						info.creatingRecipe = recipeLink;
					}
				} else if (predecessor instanceof FlowLabelingTask) {
					info.creatingLabelingTask = recipeLink;
				}

			}
		return info;
	}

	/**
	 * The endpoint is read from its owning project, while its flow node comes from the context
	 * project's graph, as for the other computables.
	 */
	public StreamingEndpointFullInfo getStreamingEndpointFullInfo(AnyLoc loc, String contextProjectKey, @Nullable AuthCtx user) throws Exception {
		StreamingEndpointFullInfo info = new StreamingEndpointFullInfo();
		info.streamingEndpoint = streamingEndpointsDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());

		FlowStreamingEndpoint fse = flowGraphService.getProjectGraphUnsafe(contextProjectKey).getStreamingEndpoint(info.streamingEndpoint.projectKey, info.streamingEndpoint.id);
		addComputableInfo(info, fse);

		// Only a kafka endpoint with a named connection that resolves for the caller gets
		// connectionCanKsql. The flag is true when that connection has a non-blank KSQL server
		// URL, and the cast requires the named connection to be a KafkaConnection.
		if (info.streamingEndpoint.getType().equals("kafka")) {
			KafkaStreamingEndpointParams params = info.streamingEndpoint.getParamsAs(KafkaStreamingEndpointParams.class);
			if (StringUtils.isNotBlank(params.connection)) {
				DSSConnection conn = ConnectionsDAO.get().getConnection(user, params.connection);
				if (conn != null) {
					info.connectionCanKsql = StringUtils.isNotBlank(((KafkaConnection) conn).params.ksqlConnectionParams.serverUrl);
				}
			}
		}
		
		return info;
	}
	
	/**
	 * Reads the dataset and builds its graph-based info inside one read transaction. Metrics
	 * status, data quality, timeline, interest and last build are added after that transaction
	 * closes. The caller's AuthCtx drives workspaces, authorizations and interest.
	 */
	public DatasetFullInfo getDatasetFullInfo_NT(AnyLoc datasetLoc, String contextProjectKey, @Nullable AuthCtx user) throws Exception {
		SerializedDataset serializedDataset;
		DatasetFullInfo info;
		try (Transaction t = transactionService.beginRead()) {			
			serializedDataset = datasetsDAO.getMandatoryUnsafe(datasetLoc);
			info = getDatasetFullInfo(datasetLoc, contextProjectKey, user, serializedDataset);
		}
		addDatasetInfo_NT(info, serializedDataset);
		addInfo_NT(info, user);
		return info;
	}	

	/**
	 * Analyses, charts, notebooks and worksheets are listed under the smart name resolved for
	 * contextProjectKey, while build state, workspaces and authorizations use the owning project
	 * key and id. For a dataset owned by one project and viewed from another, the two sets of
	 * lookups therefore use different keys.
	 */
	public DatasetFullInfo getDatasetFullInfo(AnyLoc datasetLoc, String contextProjectKey, @Nullable AuthCtx user, SerializedDataset serializedDataset) throws Exception {
		String dsSmartName = datasetLoc.getSmartName(contextProjectKey);
		DatasetFullInfo dsInfo = new DatasetFullInfo(serializedDataset);

		dsInfo.analyses = analysisCRUDService.listCoreUnsafe(contextProjectKey, dsSmartName);
		dsInfo.charts = exploresService.listChartsForDatasetUnsafe(contextProjectKey, dsSmartName);
		dsInfo.notebooks = notebookService.listDatasetNotebooksUnsafe(contextProjectKey, dsSmartName);
		dsInfo.worksheets = worksheetsService.listWorksheetHeads(contextProjectKey, dsSmartName);
		dsInfo.currentBuildState = buildState.getDatasetBuildState(datasetLoc.getProjectKey(), datasetLoc.getId());
		dsInfo.workspaces = getWorkspacesWhereSharedUnsafe(user, datasetLoc.getProjectKey(), datasetLoc.getId(), ITaggingService.TaggableType.DATASET);
		dsInfo.dataSteward = dataStewardService.getDataStewardUser(serializedDataset);
		dsInfo.defaultDataSteward = dataStewardService.getDefaultDataStewardUser_safe(serializedDataset);
		FlowDataset flowDataset = flowGraphService.getProjectGraphUnsafe(contextProjectKey).getDataset(datasetLoc.getProjectKey(), datasetLoc.getId());
		addComputableInfo(dsInfo, flowDataset);
		addPrivilegeInfo(dsInfo, user, datasetLoc, ITaggingService.TaggableType.DATASET);
		return dsInfo;
	}

	// Returns only a subset of the dataset info
	public DatasetFullInfo getDatasetPublicInfo(AnyLoc datasetLoc, @Nullable AuthCtx user) throws Exception {
		SerializedDataset serializedDataset = datasetsDAO.getMandatoryUnsafe(datasetLoc);

		// The public subset skips listings, workspaces and every flow-based field. Versioning
		// stays empty, recipes stays null and every buildable flag stays false.
		DatasetFullInfo dsInfo = new DatasetFullInfo(serializedDataset);
		dsInfo.currentBuildState = buildState.getDatasetBuildState(datasetLoc.getProjectKey(), datasetLoc.getId());
		addPrivilegeInfo(dsInfo, user, datasetLoc, ITaggingService.TaggableType.DATASET);
		dsInfo.dataSteward = dataStewardService.getDataStewardUser(serializedDataset);
		dsInfo.defaultDataSteward = dataStewardService.getDefaultDataStewardUser_safe(serializedDataset);
		
		return dsInfo;
	}  

	/**
	 * Reads the cached summary status of the dataset, then its latest data quality status; both
	 * run outside any transaction opened by getDatasetFullInfo_NT.
	 */
	public void addDatasetInfo_NT(DatasetFullInfo dsInfo, SerializedDataset sd) throws Exception {
		dsInfo.status = datasetMetricsStatusService.getCachedSummaryStatus(Dataset.fromSerializedUnsafe(sd.getFullName(), sd));
		// When both size and record totals equal -1, the status is dropped, so the payload carries
		// null instead of those totals.
		if (dsInfo.status.size.totalValue == -1 && dsInfo.status.records.totalValue == -1) {
			dsInfo.status = null;
		}
		dsInfo.dataQualityStatus = dataQualityService.getDatasetStatusLast_NT(sd);
	}

	/**
	 * Counts analyses, charts and notebooks found under the smart name for contextProjectKey;
	 * worksheets are not counted.
	 */
	public DatasetLightContextInfo getDatasetLightInfo(DatasetLocUtils.DatasetLoc datasetLoc, String contextProjectKey) throws Exception {
		DatasetLightContextInfo dsInfo = new DatasetLightContextInfo();
		String smartName = datasetLoc.getSmartName(contextProjectKey);
		dsInfo.numAnalyses = analysisCRUDService.listHeadsUnsafe(contextProjectKey, smartName).size();
		dsInfo.numCharts = exploresService.listChartsForDatasetUnsafe(contextProjectKey, smartName).size();
		dsInfo.numNotebooks = notebookService.listDatasetNotebooksUnsafe(contextProjectKey, smartName).size();
		return dsInfo;
	}
	
	/**
	 * Convenience overload with a null caller, so objectAuthorizations is not filled.
	 */
	public SavedModelFullInfo getSavedModelFullInfo(AnyLoc loc, String contextProjectKey) throws Exception {
		return getSavedModelFullInfo(loc, contextProjectKey, null);
	}
	
	public SavedModelFullInfo getSavedModelFullInfo(AnyLoc loc, String contextProjectKey, @Nullable AuthCtx user) throws Exception {
		SavedModelFullInfo info = new SavedModelFullInfo();
		info.model = savedModelsDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
		FlowSavedModel flowSavedModel = flowGraphService.getProjectGraphUnsafe(contextProjectKey).getModel(info.model.projectKey, info.model.id);
		addComputableInfo(info, flowSavedModel);
		addPrivilegeInfo(info, user, loc, ITaggingService.TaggableType.SAVED_MODEL);
		return info;
	}
	

	/**
	 * Fills status by saved-model type. Prediction, clustering and the three LLM types each ask
	 * their management service; every other type leaves status as it was.
	 */
	public void addSavedModelStatus_NT(SavedModelFullInfo smInfo) {
		SavedModel sm = smInfo.model;
		switch (sm.getType()) {
			case PREDICTION:
				smInfo.status = predictionSMMgmtService.getStatus_NT(sm);
				break;
			case CLUSTERING:
				smInfo.status = clusteringSMMgmtService.getStatus_NT(sm);
				break;
			case LLM_GENERIC_RAW:
			case LLM_GENERIC_PROMPTABLE_COMPLETION:
			case LLM_CLASSIFICATION:
				smInfo.status = LLMSMMgmtService.getStatus_NT(sm);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Convenience overload with a null caller, so objectAuthorizations is not filled.
	 */
	public ModelEvaluationStoreFullInfo getModelEvaluationStoreFullInfo(AnyLoc loc, String contextProjectKey) throws Exception {
		return getModelEvaluationStoreFullInfo(loc, contextProjectKey, null);
	}
	
	/**
	 * The store is read from its owning project; its flow node comes from the context project's
	 * graph. Evaluations are listed later by addInfo_NT.
	 */
	public ModelEvaluationStoreFullInfo getModelEvaluationStoreFullInfo(AnyLoc loc, String contextProjectKey, @Nullable AuthCtx user) throws Exception {
		ModelEvaluationStoreFullInfo info = new ModelEvaluationStoreFullInfo();
		info.evaluationStore = modelEvaluationStoresDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
		FlowModelEvaluationStore flowModelEvaluationStore = flowGraphService.getProjectGraphUnsafe(contextProjectKey).getEvaluationStore(info.evaluationStore.projectKey, info.evaluationStore.id);
		addComputableInfo(info, flowModelEvaluationStore);
		addPrivilegeInfo(info, user, loc, ITaggingService.TaggableType.MODEL_EVALUATION_STORE);
		return info;
	}
	
	/**
	 * Holds only the comparison object; no graph, versioning or authorization data is added.
	 */
	public ModelComparisonFullInfo getModelEvaluationComparatorFullInfo(String projectKey, String modelComparisonId) throws Exception {
		ModelComparisonFullInfo info = new ModelComparisonFullInfo();
		info.modelComparison = modelEvaluationComparatorsDAO.getMandatoryUnsafe(projectKey, modelComparisonId);
		return info;
	}

	public RetrievableKnowledgeFullInfo getRetrievableKnowledgeFullInfo_NT(AnyLoc loc, String contextProjectKey)  throws Exception {
		return getRetrievableKnowledgeFullInfo_NT(loc, contextProjectKey, null);
	}

	/**
	 * Asserts that no transaction is attached and opens its own read transaction for the DAO and
	 * graph reads. The status file is read only after that transaction closes, because
	 * addRetrievableKnowledgeInfo_NT asserts the same condition.
	 */
	public RetrievableKnowledgeFullInfo getRetrievableKnowledgeFullInfo_NT(AnyLoc loc, String contextProjectKey, @Nullable AuthCtx user) throws Exception {
		TransactionContext.assertNoAttachedTransaction();
		RetrievableKnowledgeFullInfo info;
		try (Transaction t = transactionService.beginRead()) {
			info = getRetrievableKnowledgeFullInfo_T(loc, contextProjectKey, user);
		}
		addRetrievableKnowledgeInfo_NT(info);
		return info;
	}
	
	/**
	 * Runs inside the caller's transaction. Fills the graph-based fields and authorizations, but
	 * not the status from the knowledge bank folder.
	 */
	private RetrievableKnowledgeFullInfo getRetrievableKnowledgeFullInfo_T(AnyLoc loc, String contextProjectKey, @Nullable AuthCtx user) throws Exception {
		RetrievableKnowledgeFullInfo info = new RetrievableKnowledgeFullInfo();
		
		info.retrievableKnowledge = retrievableKnowledgeDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
		FlowRetrievableKnowledge flowRetrievableKnowledge = flowGraphService.getProjectGraphUnsafe(contextProjectKey).getRetrievableKnowledge(info.retrievableKnowledge.projectKey, info.retrievableKnowledge.id);
		addComputableInfo(info, flowRetrievableKnowledge);
		addPrivilegeInfo(info, user, loc, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE);
		return info;
	}

	/**
	 * Reads kb_status.json from the folder of the version currently in use. When the file is
	 * absent, status keeps its previous value, which is null for a fresh holder.
	 */
	public void addRetrievableKnowledgeInfo_NT(RetrievableKnowledgeFullInfo info) throws Exception {
		TransactionContext.assertNoAttachedTransaction();
		String currentVersion = kbMgmtService.getCurrentlyUsedVersion(info.retrievableKnowledge);
		kbMgmtService.readKnowledgeBankFolder(info.retrievableKnowledge, currentVersion, folder -> {
			File statusFile = DKUApp.getFile(folder, "kb_status.json");
			if (statusFile.exists()) {
				info.status = JSON.parseFile(statusFile, RetrievableKnowledge.RetrievableKnowledgeStatus.class);
			} 
		});
	}

	/**
	 * Holds only the prompt studio object; no versioning or timeline is added here.
	 */
	public PromptStudioFullInfo getPromptStudioFullInfo(String projectKey, String promptStudioId) throws Exception {
		PromptStudioFullInfo info = new PromptStudioFullInfo();
		info.promptStudio = promptStudioDAO.getMandatoryUnsafe(projectKey, promptStudioId);
		return info;
	}

	/**
	 * Only the semantic model itself is loaded; no versioning, graph data or authorizations are
	 * added.
	 */
	public SemanticModelFullInfo getSemanticModelFullInfo(AnyLoc loc, @Nullable AuthCtx user) throws Exception {
		SemanticModelFullInfo info = new SemanticModelFullInfo();
		info.semanticModel = semanticModelsDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
		return info;
	}

	/**
	 * AgentToolFullInfo is a computable info, so authorizations come through addPrivilegeInfo; no
	 * flow or versioning data is read.
	 */
	public AgentToolFullInfo getAgentToolFullInfo(AnyLoc loc, @Nullable AuthCtx user) throws Exception {
		AgentToolFullInfo info = new AgentToolFullInfo();
		info.agentTool = agentToolsDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
		addPrivilegeInfo(info, user, loc, ITaggingService.TaggableType.AGENT_TOOL);
		return info;
	}

	/**
	 * AgentSkillFullInfo is not a ComputableFullInfo, so addPrivilegeInfo cannot take it. The same
	 * authorization lookup is repeated inline, with the same rule of skipping it for a null
	 * caller.
	 */
	public AgentSkillFullInfo getAgentSkillFullInfo(AnyLoc loc, @Nullable AuthCtx user) throws Exception {
		AgentSkillFullInfo info = new AgentSkillFullInfo();
		info.agentSkill = agentSkillsDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
        if (user != null) {
            info.objectAuthorizations = exposedObjectsService.getObjectAuthorizations(loc.getProjectKey(), loc.getId(), ITaggingService.TaggableType.AGENT_SKILL, user);
        }
		return info;
	}

	/**
	 * Holds only the review object; overview is not set here.
	 */
	public AgentReviewFullInfo getAgentReviewFullInfo(String projectKey, String agentReviewId) throws Exception {
		AgentReviewFullInfo info = new AgentReviewFullInfo();
		info.agentReview = agentReviewsDAO.getMandatoryUnsafe(projectKey, agentReviewId);
		return info;
	}

	/**
	 * Returns null when the type is not one of the six computable kinds handled, or when the
	 * object is not in the project graph. Otherwise the result names the computable.
	 * creatingRecipe is loaded by name from the recipes DAO only under the single non-implicit
	 * predecessor rule used by getCreatingAndBuildableInfo.
	 */
	public CreatingRecipeFullInfo getCreatingRecipe(String projectKey, ITaggingService.TaggableType computableType, String computableId) throws IOException {
		ProjectFlowGraph projectGraph = flowGraphService.getProjectGraphUnsafe(projectKey);
		FlowComputable flowComputable = null;
		switch (computableType) {
			case DATASET:
				flowComputable = projectGraph.getDataset(projectKey, computableId);
				break;
			case STREAMING_ENDPOINT:
				flowComputable = projectGraph.getStreamingEndpoint(projectKey, computableId);
				break;
			case SAVED_MODEL:
				flowComputable = projectGraph.getModel(projectKey, computableId);
				break;
			case MODEL_EVALUATION_STORE:
				flowComputable = projectGraph.getEvaluationStore(projectKey, computableId);
				break;
			case RETRIEVABLE_KNOWLEDGE:
				flowComputable = projectGraph.getRetrievableKnowledge(projectKey, computableId);
				break;
			case MANAGED_FOLDER:
				flowComputable = projectGraph.getFolder(projectKey, computableId);
				break;
			default:
				break;
		}
		if (flowComputable != null) {
			CreatingRecipeFullInfo creatingRecipeFullInfo = new CreatingRecipeFullInfo();
			creatingRecipeFullInfo.computableProjectKey = projectKey;
			creatingRecipeFullInfo.computableId = computableId;
			creatingRecipeFullInfo.computableType = flowComputable.getType();
			List<? extends GraphNode> predecessors = flowComputable.getPredecessors();
			if (predecessors.size() == 1
					&& predecessors.get(0) instanceof FlowRunnable
					&& !(predecessors.get(0) instanceof FlowImplicitRecipe)) {
				FlowRunnable runnable = (FlowRunnable) predecessors.get(0);
				creatingRecipeFullInfo.creatingRecipe = recipesDAO.getMandatoryUnsafe(runnable.getProjectKey(), runnable.getName());
			}
			return creatingRecipeFullInfo;
		}
		return null;
	}

	/**
	 * Loads the recipe, its payload and its notebook, then fills inputs and outputs from the flow
	 * graph keyed by link id, so two references to the same object collapse into one entry. A
	 * recipe missing from the graph keeps empty maps and continuous false. Versioning is added
	 * last; timeline and continuous state need addInfo_NT.
	 */
	public RecipeFullInfo getRecipeFullInfo(
            String projectKey,
            String name
    ) throws Exception {
        RecipeFullInfo info = new RecipeFullInfo();
        info.recipe = recipesDAO.getMandatoryUnsafe(projectKey, name);
        // The payload read may return null, in which case script stays null.
        info.script = recipesDAO.getPayloadOrNull(projectKey, name);
        info.notebook = notebookService.getRecipeNotebookUnsafe(projectKey, name);

        FlowRecipe flowRecipe = flowGraphService.getProjectGraphUnsafe(projectKey).getRecipe(projectKey, name);
        if (flowRecipe != null) {
            for (FlowComputable src : flowRecipe.getSources()) {
                ObjectLink link = getComputableLink(src, projectKey);
                info.inputs.put(link.id, link);
            }

            for (FlowComputable target : flowRecipe.getTargets()) {
                ObjectLink link = getComputableLink(target, projectKey);
                info.outputs.put(link.id, link);
            }

            info.continuous = RecipeRegistry.getMeta(flowRecipe.getModel()).isContinuous();
        }

        // The recipe's last build is the last build of its first output, or null when it has no
        // outputs.
        info.lastBuild = getRecipeLastBuild(info.recipe);

        addInfo(info);
        return info;
    }

    /**
     * Returns null for a recipe with no outputs; otherwise it asks the jobs database by the
     * recipe's project key and the output ref.
     */
    public ReadOnlyJobsInternalDB.@Nullable ObjectBuild getRecipeLastSuccessfulBuild(SerializedRecipe recipe) throws SQLException {
        // Only the first output is looked at, even for multi-output recipes
        List<SerializedRecipe.RecipeOutput> outputs = recipe.getFlatOutputs();
        if (!outputs.isEmpty()) {
            return jobsDBService.getLatestSuccessfulBuildForObject(recipe.projectKey, outputs.get(0).ref);
        } else {
            return null;
        }
    }

    private ReadOnlyJobsInternalDB.@Nullable ObjectBuild getRecipeLastBuild(SerializedRecipe recipe) throws SQLException {
        // Only the first output is looked at, even for multi-output recipes
        List<SerializedRecipe.RecipeOutput> outputs = recipe.getFlatOutputs();
        if (!outputs.isEmpty()) {
            // The output is wrapped in a TaggableObjectRef whose type is null.
            return jobsDBService.getLatestBuildForObject(new TaggableObjectsService.TaggableObjectRef(recipe.projectKey, null, outputs.get(0).ref));
        } else {
            return null;
        }
    }

    /**
     * Finds the zone's boundary links. For each computable the flow zone lists, every successor
     * node in the project graph is compared by zone. A computable in this zone feeding a successor
     * in another zone becomes an output; one from another zone feeding a successor here becomes an
     * input.
     */
    public ZoneFullInfo getZoneFullInfo(String projectKey, String zoneId) throws Exception {
        ZoneFullInfo info = new ZoneFullInfo();
        info.zone = zonesDAO.getMandatoryUnsafe(projectKey, zoneId);

        ProjectFlowGraph projectGraphUnsafe = flowGraphService.getProjectGraphUnsafe(projectKey);
        FlowZone flowZone = projectGraphUnsafe.getFlowZone(zoneId);

        if (flowZone != null) {
                for (FlowComputable flowComputable : flowZone.listComputables()) {
                    // The zone of each object is read from flowZonesService, not taken from the
                    // flow zone listing, so an object the zone lists but that resolves to another
                    // zone counts as outside.
                    SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(flowComputable.getType().toTaggableType(), flowComputable.getRef(projectKey));
                    String zoneIdOfComputable = flowZonesService.retrieveZone(projectKey, smartObjectRef);
                    boolean isComputableInZone = Objects.equals(zoneIdOfComputable, zoneId);
                    FlowComputable computable = projectGraphUnsafe.getComputable(flowComputable.getFullId());
                    if (computable != null) {
                        for (GraphNode node : computable.getSuccessors()) {
                            ITaggingService.TaggableType type;
                            if (node instanceof FlowComputable) {
                                type = ((FlowComputable) node).getType().toTaggableType();
                            } else if (node instanceof FlowRecipe) {
                                type = ITaggingService.TaggableType.RECIPE;
                            } else if (node instanceof FlowLabelingTask) {
                                type = ITaggingService.TaggableType.LABELING_TASK;
                            } else if (node instanceof FlowImplicitRecipe) {
                                FlowComputable successor = ((FlowImplicitRecipe) node).getSuccessor();
                                node = successor;
                                type = successor.getType().toTaggableType();
                            } else {
                                // Other node kinds are logged and skipped without adding any link.
                                logger.warn("Not managed type found, ignoring node:" + node.toString());
                                continue;
                            }
                            SmartObjectRef successorSmartObjectRef = SmartObjectRef.fromSmartName(type, node.getRef(projectKey));
                            String zoneIdOfSuccessor = flowZonesService.retrieveZone(projectKey, successorSmartObjectRef);
                            boolean isSuccessorInZone = Objects.equals(zoneIdOfSuccessor, zoneId);

                            // Example: dataset A in this zone Z1 feeds recipes placed in Z2 and
                            // Z3. The first pass stores outputs[A] with zones {Z2}; the second
                            // copies that set into the new link and adds Z3, giving {Z2, Z3}.
                            if (!isSuccessorInZone && isComputableInZone) {
                                ObjectLink link = getComputableLink(flowComputable, projectKey);
                                if (info.outputs.get(link.id) != null) {
                                    link.zones = info.outputs.get(link.id).zones;
                                }
                                link.zones.add(zoneIdOfSuccessor);
                                info.outputs.put(link.id, link);
                            }
                            if (isSuccessorInZone && !isComputableInZone) {
                                ObjectLink link = getComputableLink(flowComputable, projectKey);
                                if (info.inputs.get(link.id) != null) {
                                    link.zones = info.inputs.get(link.id).zones;
                                }
                                link.zones.add(zoneIdOfComputable);
                                // Inputs are stored under a zone-qualified key built from the
                                // source zone and the link id.
                                info.inputs.put(GraphIds.forZone(zoneIdOfComputable, link.id), link);
                            }
                        }
                    }
                }
        }

        addInfo(info);
        return info;
    }

    public InsightFullInfo getInsightFullInfo(String projectKey, String id, @Nullable AuthCtx authCtx) throws Exception {
	    InsightFullInfo info = new InsightFullInfo();
	    info.insight = insightsService.getMandatoryUnsafe(projectKey, id);
	    addInfo(info);

	    // A dashboard is added at most once to each list. Once both matches are found on a
	    // dashboard, the labelled continue skips its remaining tiles and pages.
	    dashboardsLoop: for (Dashboard dashboard : dashboardsService.listUnsafe(projectKey)) {
	    	Boolean foundPinned = false;
	    	Boolean foundLinked = false;
	        for (DashboardPage page : dashboard.pages) {
	            for (Tile tile : page.getFlattenedTileList()) {
                    // Pinned means an INSIGHT tile that shows this insight; linked means an
                    // InsightTile whose click action opens this insight.
                    if (!foundPinned && tile.tileType == Tile.TileType.INSIGHT && tile.insightId != null && tile.insightId.equals(id)) {
                        info.dashboardsPinnedOn.add(new Dashboard.DashboardListItem(dashboard));
                        foundPinned = true;
                    }
                    if (!foundLinked && (tile instanceof InsightTile insightTile)) {
                    	if (insightTile.getClickAction() == InsightTile.TileClickAction.OPEN_OTHER_INSIGHT && id.equals(insightTile.getTargetInsightId())) {
                            info.dashboardsLinkedFrom.add(new Dashboard.DashboardListItem(dashboard));
                            foundLinked = true;
                        }
                    }
                    
                    // No need to look more once both conditions are met
                    if (foundLinked && foundPinned) {
                    	continue dashboardsLoop;
                    }
                }
            }
        }
	    
	    InsightHandler handler = InsightsRegistry.buildHandler(info.insight);
	    List<InsightHandler.RequiredPermission> requiredPermissions = handler.getRequiredPermissions();
        // Only the first required permission is used to name the source object. If that object
        // does not load, it is labelled with its id followed by " (deleted)".
        if (!requiredPermissions.isEmpty()) {
            InsightHandler.RequiredPermission requiredPermission = requiredPermissions.get(0);
            SmartObjectRef objectRef = requiredPermission.objectRef;
            TaggableObjectsService.TaggableObject sourceObject = taggableObjectsReadService.getOrNullUnsafe(objectRef.getProjectKey(projectKey),
                    objectRef.objectType, objectRef.objectId);
            if (sourceObject != null) {
                info.sourceObjectDisplayName = sourceObject.getDisplayName();
                // Authorizations of the source object are added, typed as a dataset, only for
                // dataset_table insights and only when a caller is given.
                if (info.insight.type.equals("dataset_table") && authCtx != null) {
                    info.referencedObjectAuthorizations = exposedObjectsService.getObjectAuthorizations(sourceObject.getProjectKey(), sourceObject.getId(), ITaggingService.TaggableType.DATASET, authCtx);
                }
            } else {
                info.sourceObjectDisplayName = objectRef.objectId + " (deleted)";
            }
        }

        // An owner that does not resolve to a user leaves ownerDisplayName null.
        UsersService.UIUser owner = usersService.getUserOrNull_NoLeak(info.insight.owner);
        info.ownerDisplayName = owner != null ? owner.displayName : null;
	    
	    return info;
	}
	
    /**
     * Lists each insight shown on the dashboard once, in tile order, skipping INSIGHT tiles whose
     * insight no longer loads. The dashboard content itself comes expanded for the caller's
     * AuthCtx.
     */
    public DashboardFullInfo getDashboardFullInfo(AuthCtx authCtx,String projectKey, String id) throws Exception {
        DashboardFullInfo ret = new DashboardFullInfo();
        ret.dashboard = dashboardsService.getDashboardWithExpandedContent(projectKey, id, authCtx);

        Set<String> insightIds = new HashSet<>();
        List<Insight.InsightListItem> insights = new ArrayList<>();
        for (DashboardPage page : ret.dashboard.pages) {
            for (Tile tile : page.getFlattenedTileList()) {
                if (tile.tileType != Tile.TileType.INSIGHT) continue;
                Insight insight = insightsService.getOrNullUnsafe(projectKey, tile.insightId);
                if (insight!= null && !insightIds.contains(insight.id)) {
                	insights.add(new Insight.InsightListItem(insight));
                    insightIds.add(insight.id);
                }
            }
        }
		
        ret.insights = insights;
        // Workspaces are looked up for the dashboard with the caller; a null caller would give an
        // empty list.
        ret.workspaces = getWorkspacesWhereSharedUnsafe(authCtx, projectKey, id, ITaggingService.TaggableType.DASHBOARD);
		
        UsersService.UIUser owner = usersService.getUserOrNull_NoLeak(ret.dashboard.owner);
        ret.ownerDisplayName = owner != null ? owner.displayName : null;
		
        return ret;
    }
    
    /**
     * A template that no longer loads sets templateWasDeleted and leaves templateType and desc
     * null. desc is also null when the registry has no meta for the template. uiState is filled
     * only by addInfo_NT.
     */
    public CodeStudioObjectFullInfo getCodeStudioFullInfo(String projectKey, String id) throws Exception {
        CodeStudioObjectFullInfo ret = new CodeStudioObjectFullInfo();
        ret.codeStudioObject = codeStudioObjectsService.getMandatoryUnsafe(projectKey, id);
        CodeStudioTemplate template = codeStudioTemplatesService.getOrNullUnsafe(ret.codeStudioObject.templateId);
        if (template != null) {
        	ret.templateType = template.type;
        	if (CodeStudioRegistry.hasMeta(template)) {
        		ret.desc = CodeStudioRegistry.getMeta(template).getCodeStudioType(template);
        	}
        }
        else {
        	ret.templateWasDeleted = true;
        }
        	
        return ret;
    }
    
    /**
     * The full security info is built from the webapp, which is loaded through
     * getMandatoryUnsafe_noCode.
     */
    public WebAppFullInfo getWebAppFullInfo(AuthCtx authCtx, String projectKey, String id) throws Exception {
        WebAppFullInfo ret = new WebAppFullInfo();
        ret.webapp = webAppsService.getMandatoryUnsafe_noCode(projectKey, id);
        ret.securityInfo = WebAppSecurityInfo.create(ret.webapp);
        ret.workspaces = getWorkspacesWhereSharedUnsafe(authCtx, projectKey, id, ITaggingService.TaggableType.WEB_APP);
        return ret;
    }
    
    /**
     * Differs from getWebAppFullInfo only in building the security info with createPublic.
     */
    public WebAppFullInfo getWebAppPublicInfo(AuthCtx authCtx, String projectKey, String id) throws Exception {
    	WebAppFullInfo ret = new WebAppFullInfo();
    	ret.webapp = webAppsService.getMandatoryUnsafe_noCode(projectKey, id);
    	ret.securityInfo = WebAppSecurityInfo.createPublic(ret.webapp);
    	ret.workspaces = getWorkspacesWhereSharedUnsafe(authCtx, projectKey, id, ITaggingService.TaggableType.WEB_APP);
    	return ret;
    }

    /**
     * Holds only the report; no versioning or timeline is added here.
     */
    public ReportFullInfo getReportFullInfo(String projectKey, String id) throws Exception {
        ReportFullInfo ret = new ReportFullInfo();
        ret.report = reportsService.getMandatoryUnsafe(projectKey, id);
        return ret;
    }

        /**
         * Inputs and outputs are filled from the labeling task's flow node, keyed by link id as in
         * getRecipeFullInfo. A task missing from the graph keeps empty maps; the owner name is
         * null when the owner does not resolve.
         */
        public LabelingTaskFullInfo getLabelingTaskFullInfo(String projectKey, String id) throws Exception {
        LabelingTaskFullInfo info = new LabelingTaskFullInfo();
        info.labelingTask = labelingTasksDAO.getMandatoryUnsafe(projectKey, id);
        FlowLabelingTask flowLabelingTask = flowGraphService.getProjectGraphUnsafe(projectKey).getLabelingTask(projectKey, id);
        if (flowLabelingTask != null) {
            for (FlowComputable src : flowLabelingTask.getSources()) {
                ObjectLink link = getComputableLink(src, projectKey);
                info.inputs.put(link.id, link);
            }

            for (FlowComputable target : flowLabelingTask.getTargets()) {
                ObjectLink link = getComputableLink(target, projectKey);
                info.outputs.put(link.id, link);
            }
        }
        UsersService.UIUser owner = usersService.getUserOrNull_NoLeak(info.labelingTask.owner);
        info.ownerDisplayName = owner != null ? owner.displayName : null;

        return info;
    }

	/**
	 * Builds a link whose id is the smart name relative to contextProjectKey, which is the key
	 * used by the inputs and outputs maps. Datasets are loaded through the DAO and carry their
	 * dataset type and smart name. Folders, models, stores and knowledge banks carry their display
	 * name and a constant type. A streaming endpoint uses its id as name and its own type. Any
	 * other computable type throws an Error.
	 */
	private ObjectLink getComputableLink(FlowComputable flowComputable, String contextProjectKey) throws IOException {
		switch (flowComputable.getType()) {
			case DATASET:
				// For datasets we can resolve to SerializedDataset
				SerializedDataset dataset = ((FlowDataset) flowComputable).getSerializedMandatoryUnsafe(datasetsDAO);

				ObjectLink dsLink = new ObjectLink();
				dsLink.id = DatasetLocUtils.forDataset(dataset).getSmartName(contextProjectKey);
				dsLink.projectKey = dataset.projectKey;
				dsLink.name = DatasetLocUtils.forDataset(dataset).getSmartName(contextProjectKey);
				dsLink.type = dataset.type;
				dsLink.objectType = "DATASET";
				return dsLink;
			case MANAGED_FOLDER:
				ManagedFolder folder = ((FlowManagedFolder) flowComputable).getManagedFolder();
				ObjectLink mfLink = new ObjectLink();
				mfLink.id = new AnyLoc(folder.projectKey, folder.id).getSmartName(contextProjectKey);
				mfLink.projectKey = folder.projectKey;
				mfLink.name = folder.name;
				mfLink.type = "MANAGED_FOLDER";
				mfLink.objectType = "MANAGED_FOLDER";
				return mfLink;
			case SAVED_MODEL:
				SavedModel model = ((FlowSavedModel) flowComputable).getSavedModel();
				ObjectLink smLink = new ObjectLink();
				smLink.id = new AnyLoc(model.projectKey, model.id).getSmartName(contextProjectKey);
				smLink.projectKey = model.projectKey;
				smLink.name = model.name;
				smLink.type = "SAVED_MODEL";
				smLink.objectType = "SAVED_MODEL";
				return smLink;
			case MODEL_EVALUATION_STORE:
				ModelEvaluationStore evaluationStore = ((FlowModelEvaluationStore) flowComputable).getModelEvaluationStore();
				ObjectLink mesLink = new ObjectLink();
				mesLink.id = new AnyLoc(evaluationStore.projectKey, evaluationStore.id).getSmartName(contextProjectKey);
				mesLink.projectKey = evaluationStore.projectKey;
				mesLink.name = evaluationStore.name;
				mesLink.type = "MODEL_EVALUATION_STORE";
				mesLink.objectType = "MODEL_EVALUATION_STORE";
				return mesLink;
			case RETRIEVABLE_KNOWLEDGE:
				RetrievableKnowledge rk = ((FlowRetrievableKnowledge) flowComputable).getRetrievableKnowledge();
				ObjectLink rkLink = new ObjectLink();
				rkLink.id = new AnyLoc(rk.projectKey, rk.id).getSmartName(contextProjectKey);
				rkLink.projectKey = rk.projectKey;
				rkLink.name = rk.name;
				rkLink.type = "RETRIEVABLE_KNOWLEDGE";
				rkLink.objectType = "RETRIEVABLE_KNOWLEDGE";
				return rkLink;
			case STREAMING_ENDPOINT:
				StreamingEndpoint se = ((FlowStreamingEndpoint) flowComputable).getStreamingEndpoint();
				ObjectLink seLink = new ObjectLink();
				seLink.id = new AnyLoc(se.projectKey, se.id).getSmartName(contextProjectKey);
				seLink.projectKey = se.projectKey;
				seLink.name = se.id;
				seLink.type = se.type;
				seLink.objectType = "STREAMING_ENDPOINT";
				return seLink;
		}
		
		throw new Error("unreachable");
	}

	/**
	 * Stores the recipe's full info under the recipe's graph id, the same key used as the focus by
	 * getRecipeContext.
	 */
	private void addRecipeFullInfo(ObjectContext context, FlowRecipe flowRecipe) throws Exception {
		RecipeFullInfo info = getRecipeFullInfo(flowRecipe.getProjectKey(), flowRecipe.getName());
		context.nodes.put(GraphIds.forRecipe(flowRecipe), info);
	}

    public void addKernelSpecInfo() { }


	/**
	 * zones is filled only by getZoneFullInfo, with the zones on the other side of a boundary
	 * link.
	 */
	static class ObjectLink {
		public String projectKey;
		public String id;
		public String name;
		public String type;
		public String objectType;

		public Set<String> zones = new HashSet<>();
	}

	/**
	 * Result of the context builders. nodes maps graph ids or prefixed ids to full-info or
	 * light-info objects of mixed types. focusNodeId names the requested object, and centerNodeId,
	 * set only for insights, names the object the insight reads. projectKey is the context project
	 * used for smart names and graph lookups; the no-arg constructor leaves it null.
	 */
	public static class ObjectContext {
        public String focusNodeId;
        public String centerNodeId;
        public Map<String, Object> nodes = new HashMap<>();
        public String projectKey;

		public ObjectContext() {

		}
		public ObjectContext(String focusNodeId, String projectKey) {
			this.focusNodeId = focusNodeId;
			this.projectKey = projectKey;
		}
	}
	
	/**
	 * Base of the per-type payloads. getTaggableObject returns the wrapped object from which
	 * addInfo and addInfo_NT read tags, id, project and type. versioning starts as an empty holder
	 * so addInfo can write into it directly, and workspaces starts as an empty list.
	 */
	public static abstract class TaggableObjectFullInfo {
		public TimelinesService.TimelineWithVersioning timeline;
		public HeadWithVersioningInfo versioning = new HeadWithVersioningInfo();
		public InterestsInternalDB.Interest interest;
		public @Nullable List<Workspace> workspaces = new ArrayList<>();
		private TaggableObjectsService.@Nullable CobuildTags cobuildTags;
		
		/**
		 * Package-private, so only classes in this package can construct subclasses of it.
		 */
		TaggableObjectFullInfo() {
		}
		
		public abstract TaggableObjectsService.TaggableObject getTaggableObject();

		public TaggableObjectsService.@Nullable CobuildTags getCobuildTags() {
			return cobuildTags;
		}
	}

	/**
	 * Fields filled by addComputableInfo, addPrivilegeInfo and addInfo_NT. They stay at their
	 * defaults when the object has no node in the context graph or no caller is given.
	 */
	abstract static class ComputableFullInfo extends TaggableObjectFullInfo {
		public Set<DatasetsCRUDController.RecipeLink> recipes;
		public boolean buildable;
		public boolean continuousBuildable;
		public boolean upstreamBuildable;
		public boolean downstreamBuildable;
		public DatasetsCRUDController.RecipeLink creatingRecipe;
		public DatasetsCRUDController.RecipeLink creatingContinuousRecipe;
		public DatasetsCRUDController.RecipeLink creatingLabelingTask;
		/**
		 * Set only by addInfo_NT.
		 */
		public ReadOnlyJobsInternalDB.ObjectBuild lastBuild;
		/**
		 * Set only by addPrivilegeInfo, and only when a caller is given.
		 */
		public ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
	}

	@UIModel
    public static class DatasetFullInfo extends ComputableFullInfo {
        public final String type;
        public final String name;
        public List<AnalysisCoreParams> analyses;
        public List<DatasetExploreSettings.DatasetChart> charts;
        public List<DatasetNotebookService.SimpleNotebook> notebooks;
        public List<WorksheetsService.WorksheetHead> worksheets;
        public final boolean partitioned;
        public BuildState.DatasetBuildState currentBuildState;
        public final SerializedDataset dataset;
        /**
         * Null when addDatasetInfo_NT found both totals at -1, or when it was never called.
         */
        public DatasetMetricsStatusService.DatasetSummaryStatus status;
        public JsonObject locationInfo;
        /**
         * Set only for JobsDB datasets scoped to a single existing dataset, and then holds that
         * dataset's graph id.
         */
        public String datasetNodeId;
        public PublicUser dataSteward;
        public DataQualityDailyStatus dataQualityStatus;
		public PublicUser defaultDataSteward;
		public boolean isFsLike;
		public boolean isFs;
		public boolean isRepeating;
		public boolean connectionForbidPartitionsWriteToNonPartitionedTable;

        /**
         * Copies the fixed fields from the serialized dataset. partitioned is true only when a
         * partitioning exists and reports itself partitioned. isRepeating is true only when a
         * variables-expansion loop config exists and is enabled.
         */
        public DatasetFullInfo(SerializedDataset sd) {
            this.dataset = sd;
            this.name = sd.name;
            this.type = sd.type;
            this.partitioned = sd.partitioning != null && sd.partitioning.isPartitioned();
			this.isFsLike = DatasetInspector.isFSLike(sd);
			this.isFs = DatasetInspector.isFS(sd);
			VariablesExpansionLoopConfig config = DatasetUtils.getDatasetVeLoopConfig(sd.getParams());
			if (config != null) {
				this.isRepeating = config.isEnabled();
			}
        }

		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return dataset;
		}
	}

	/**
	 * status is filled only by addSavedModelStatus_NT.
	 */
	@UIModel
	public static class SavedModelFullInfo extends ComputableFullInfo {
		public SavedModel model;
		public Object status;
		
		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return model;
		}
	}

	/**
	 * evaluations is listed by addInfo_NT from the wrapped store.
	 */
	public static class ModelEvaluationStoreFullInfo extends ComputableFullInfo {
		public ModelEvaluationStore evaluationStore;
		public Object status;
		public List<AbstractModelEvaluation> evaluations;

		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return evaluationStore;
		}
	}

	/**
	 * status is filled only by addRetrievableKnowledgeInfo_NT.
	 */
	public static class RetrievableKnowledgeFullInfo extends ComputableFullInfo {
		public RetrievableKnowledge retrievableKnowledge;
		public RetrievableKnowledge.RetrievableKnowledgeStatus status;

		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return retrievableKnowledge;
		}
	}
	
	public static class PromptStudioFullInfo extends TaggableObjectFullInfo {
		public PromptStudio promptStudio;
		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return promptStudio;
		}

	}

	@UIModel
	public static class SemanticModelFullInfo extends TaggableObjectFullInfo {
		public SemanticModel semanticModel;
		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return semanticModel;
		}
	}

	/**
	 * A computable info without a flow node: only objectAuthorizations is filled, by
	 * getAgentToolFullInfo.
	 */
	@UIModel
	public static class AgentToolFullInfo extends ComputableFullInfo {
		public AgentTool agentTool;
		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return agentTool;
		}
	}

	@UIModel
	public static class AgentSkillFullInfo extends TaggableObjectFullInfo {
		public AgentSkill agentSkill;
        public ExposedObjectsService.ObjectAuthorizations objectAuthorizations;

        @Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return agentSkill;
		}

	}



	public static class ManagedFolderFullInfo extends ComputableFullInfo {
		public ManagedFolder folder;
		public ManagedFolderHandler.ManagedFolderListing files;

		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return folder;
		}
	}

	/**
	 * recipes defaults to an immutable empty set, so a folder missing from the graph yields an
	 * empty set rather than null.
	 */
	public static class ManagedFolderRecipeLinks {
		public Set<DatasetsCRUDController.RecipeLink> recipes = Collections.emptySet();
		public DatasetsCRUDController.RecipeLink creatingRecipe;
		public DatasetsCRUDController.RecipeLink creatingContinuousRecipe;
		public DatasetsCRUDController.RecipeLink creatingLabelingTask;
	}

	/**
	 * Temporary result of getCreatingAndBuildableInfo, copied field by field into
	 * ComputableFullInfo or ManagedFolderRecipeLinks.
	 */
	private static class CreatingAndBuildableInfo {
		boolean buildable;
		boolean continuousBuildable;
		boolean upstreamBuildable;
		DatasetsCRUDController.RecipeLink creatingRecipe;
		DatasetsCRUDController.RecipeLink creatingContinuousRecipe;
		DatasetsCRUDController.RecipeLink creatingLabelingTask;
	}

	/**
	 * connectionCanKsql is true only for kafka endpoints whose connection has a KSQL server URL.
	 */
	public static class StreamingEndpointFullInfo extends ComputableFullInfo {
		public StreamingEndpoint streamingEndpoint;
		public boolean connectionCanKsql;

		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return streamingEndpoint;
		}
	}

	public static class AnalysisFullInfo extends TaggableObjectFullInfo {
		public AnalysisCoreParams analysis;
		public String datasetNodeId;
		public List<AnalysisCRUDService.MLTaskHead> mlTasks;

		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return analysis;
		}
	}

	public static class WorksheetFullInfo extends TaggableObjectFullInfo {
		public Worksheet worksheet;
		public String datasetNodeId;

		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return worksheet;
		}
	}

	public static class ModelComparisonFullInfo extends TaggableObjectFullInfo {
		public ModelComparison modelComparison;
		
		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return modelComparison;
		}
	}

	/**
	 * Shared by SQL, search and Jupyter notebooks. Only Jupyter notebooks set datasetNodeId or
	 * recipeNodeId, and at most one of the two.
	 */
	public static class NotebookFullInfo extends TaggableObjectFullInfo {
		public String datasetNodeId;
		public String recipeNodeId;
		public TaggableObjectsService.TaggableObject notebook;

		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return notebook;
		}
	}

	/**
	 * outputs are keyed by link id and inputs by a zone-qualified id, both filled by
	 * getZoneFullInfo.
	 */
	public static class ZoneFullInfo extends TaggableObjectFullInfo {
		public Zone zone;
		public Map<String, ObjectLink> inputs = new HashMap<>();
		public Map<String, ObjectLink> outputs = new HashMap<>();

		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return zone;
		}
	}

    /**
     * continuous and continuousState are set only for recipes present in the flow graph; the state
     * also needs addInfo_NT.
     */
    @UIModel
    public static class RecipeFullInfo extends TaggableObjectFullInfo {
        public SerializedRecipe recipe;
        public String script;
        public Map<String, ObjectLink> inputs = new HashMap<>();
        public Map<String, ObjectLink> outputs = new HashMap<>();
        public DatasetNotebookService.SimpleNotebook notebook;
        public boolean continuous;
        public ReadOnlyJobsInternalDB.ObjectBuild lastBuild;
        public ContinuousActivitiesManager.ContinuousActivityCurrentState continuousState;

        @Override
        public TaggableObjectsService.TaggableObject getTaggableObject() {
            return recipe;
        }
    }
    
    /**
     * insights holds each insight on the dashboard once, in tile order.
     */
    @UIModel
    public static class DashboardFullInfo extends TaggableObjectFullInfo {
    	public Dashboard dashboard;
    	public List<Insight.InsightListItem> insights = new ArrayList<>();
    	public String ownerDisplayName;
        @Override
        public TaggableObjectsService.TaggableObject getTaggableObject() {
            return dashboard;
        }

    }
    
    public static class CodeStudioObjectFullInfo extends TaggableObjectFullInfo {
    	public CodeStudioObject codeStudioObject;
        public String templateType;
    	public CodeStudioObject.CodeStudioObjectType desc;
        public CodeStudioRuntime.CodeStudioUIState uiState;
        public boolean templateWasDeleted;

        @Override
        public TaggableObjectsService.TaggableObject getTaggableObject() {
            return codeStudioObject;
        }
    }

    @UIModel
    public static class WebAppFullInfo extends TaggableObjectFullInfo {
    	public WebApp webapp;
        public WebAppSecurityInfo securityInfo;

        @Override
        public TaggableObjectsService.TaggableObject getTaggableObject() {
            return webapp;
        }
    }

    public static class ReportFullInfo extends TaggableObjectFullInfo {
        public Report report;

        @Override
        public Report getTaggableObject() {
            return report;
        }
    }

	/**
	 * The dashboard lists hold each dashboard at most once; sourceObjectDisplayName is null when
	 * the insight has no required permission.
	 */
	public static class InsightFullInfo extends TaggableObjectFullInfo {
    	public Insight insight;
		public List<Dashboard.DashboardListItem> dashboardsPinnedOn = new ArrayList<>();
		public List<Dashboard.DashboardListItem> dashboardsLinkedFrom = new ArrayList<>();
		public String ownerDisplayName;
		public String sourceObjectDisplayName;

        public ExposedObjectsService.ObjectAuthorizations referencedObjectAuthorizations;

        @Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return insight;
		}
	}

	/**
	 * inputs and outputs are keyed by link id; ownerDisplayName is null when the owner does not
	 * resolve.
	 */
	public static class LabelingTaskFullInfo extends TaggableObjectFullInfo {
		public LabelingTask labelingTask;
		public Map<String, ObjectLink> inputs = new HashMap<>();
		public Map<String, ObjectLink> outputs = new HashMap<>();
		public String ownerDisplayName;

		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return labelingTask;
		}
	}

	@UIModel
	public static class AgentReviewFullInfo extends TaggableObjectFullInfo {
		public AgentReview agentReview;
		public AgentReviewOverview overview;
		@Override
		public TaggableObjectsService.TaggableObject getTaggableObject() {
			return agentReview;
		}
	}

	/**
	 * Counts used for datasets shown as neighbours, or as non-focus nodes, in a context.
	 */
	public static class DatasetLightContextInfo {
        public int numAnalyses;
        public int numNotebooks;
        public int numCharts;
    }
	
	/**
	 * creatingRecipe stays null unless the computable has exactly one non-implicit runnable
	 * predecessor.
	 */
	public static class CreatingRecipeFullInfo {
		String computableId;
		String computableProjectKey;
		FlowComputable.FCType computableType;
		SerializedRecipe creatingRecipe;
	}
}
