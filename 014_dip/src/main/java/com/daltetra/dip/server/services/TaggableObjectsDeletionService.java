/*
 * Works out and carries out the deletion of taggable project objects such as datasets, recipes,
 * folders, models and notebooks. The computeDeletionImpact overloads send each object to its own
 * type's service for a type-specific DeletionImpact. genericDeletionImpact then adds the projects
 * the object is shared with, plus the insights and scenarios built on it, and the multi-item
 * overload merges one impact per request. delete_NT handles each item in turn: an optional data
 * clear outside any transaction, then flow rewiring, per-type deletion and zone cleanup inside one
 * write transaction, then flow-graph cache invalidation. failIfCannotDelete and
 * failIfCannotDeleteAndReconnect check permissions and flow shape up front and must stay in step
 * with rewireAroundRecipe. stopExposeObjects_NT reuses the impact computation to remove a target
 * project's dependents before unsharing.
 */
package com.daltetra.dip.server.services;

import static com.daltetra.dip.server.services.ITaggingService.TaggableType.*;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agents.skills.AgentSkillsCRUDService;
import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.ExposedObject.Rule.RuleWithName;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.ProjectExposedObjects;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksCRUDService;
import com.daltetra.dip.llm.promptstudio.PromptStudiosCRUDService;
import com.daltetra.dip.llm.retrieval.KnowledgeBankDataService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeCRUDService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.semanticmodels.SemanticModelsCRUDService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetRenameService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Objects;
import com.google.common.collect.Streams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose only instance state is the injected collaborators below, so concurrent
 * requests share no mutable fields here.
 */
@Service
public class TaggableObjectsDeletionService {

	@Autowired private DatasetDeletionService datasetsDeletionService;
	@Autowired private DatasetSaveService datasetsSaveService;
	@Autowired private SavedModelsCRUDService savedModelsCRUDService;
	@Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
	@Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
	@Autowired private PromptStudiosCRUDService promptStudiosCRUDService;
	@Autowired private SemanticModelsCRUDService semanticModelsCRUDService;
	@Autowired private LLMSMMgmtService llmSMMgmtService;
	@Autowired private RetrievableKnowledgeCRUDService retrievableKnowledgeCRUDService;
	@Autowired private KnowledgeBankDataService knowledgeBankDataService;

	@Autowired private LabelingTasksCRUDService labelingTasksCRUDService;
	@Autowired private ManagedFoldersService managedFoldersService;
	@Autowired private StreamingEndpointService streamingEndpointService;
	@Autowired private RecipeSaveService recipesSaveService;
	@Autowired private RecipesDAO recipesDAO;
	@Autowired private AnalysisCRUDService analysisCRUDService;
	@Autowired private DashboardsService dashboardsService;
	@Autowired private InsightsService insightsService;
	@Autowired private JupyterService jupyterService;
	@Autowired private SQLNotebooksService sqlNotebooksService;
	@Autowired private SearchNotebooksService searchNotebooksService;
	@Autowired private WebAppsService webAppsService;
	@Autowired private CodeStudioObjectsService codeStudioObjectsService;
	@Autowired private ReportsService reportsService;
	@Autowired private WikisService wikisService;
	@Autowired private ScenariosService scenariosService;
	@Autowired private ExposedObjectsService exposedObjectsService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private TaggableObjectsReadService taggableObjectsReadService;
	@Autowired private FlowGraphService flowGraphService;
	@Autowired private TransactionService transactionService;
	@Autowired private AuditTrailService auditTrailService;
	@Autowired private ProjectsService projectsService;
	@Autowired private DatasetAccessService datasetAccessService;
	@Autowired private WorksheetsService worksheetsService;
	@Autowired private FlowZonesService flowZonesService;
	@Autowired private ZonesDAO zonesDAO;
	@Autowired private ModelComparisonsCRUDService modelComparisonsCRUDService;
	@Autowired private WorkspacesService workspacesService;
	@Autowired private ExploresService exploreService;
	@Autowired private DatasetRenameService datasetRenameService;
	@Autowired private AgentToolsCRUDService agentToolsCRUDService;
	@Autowired private AgentSkillsCRUDService agentSkillsCRUDService;
	@Autowired private AgentReviewCRUDService agentReviewCRUDService;
	
	/**
	 * Builds the impact for one object. contextProjectKey is the project the user is working from
	 * and may differ from the object's own project when the object is shared into it. The per-type
	 * branch may leave impact null. genericDeletionImpact is then always applied to a non-null
	 * impact, so every type gets exposure, insight and scenario entries.
	 */
	public DeletionImpact computeDeletionImpact(@Nullable String contextProjectKey, TaggableObject to, @Nullable DeletionRequestItem deletionRequestItem, Set<TaggableObjectRef> ignored, AuthCtx authCtx) throws Exception {
		DeletionImpact impact = null;
		
		TaggableType type = to.getTaggableType();
		// The type's own assertion runs before any service is consulted, so a rejected type never
		// reaches the switch.
		type.assertNotFakeType();
		
		// Delete-and-reconnect is on only when an item is given, its options are non-null and the
		// flag is set, so a null item means a plain deletion.
		boolean deleteAndReconnect = deletionRequestItem != null && deletionRequestItem.options != null && deletionRequestItem.options.deleteAndReconnect;
		
		switch(type) {
		case RECIPE:
			// Only delete-and-reconnect recipes get a type-specific impact, which lists the recipe
			// itself. A plain recipe deletion reaches the generic part with an empty impact.
			if (deleteAndReconnect) {
				SerializedRecipe sr = (SerializedRecipe) to;
				impact = new DeletionImpact();
				impact.deletedRecipes.add(new ImpactedRecipe(sr.getProjectKey(), sr.name, sr.type));
			}
			break;
		case DATASET:
			SerializedDataset sd = (SerializedDataset) to;
			Dataset ds = Dataset.fromSerializedUnsafe(sd);
			// The dataset impact is computed from the context project when one is given, else from
			// the dataset's own project. For example, dataset ds of project A viewed from project
			// B is assessed with "B".
			impact = datasetsDeletionService.computeDeletionImpact(authCtx, contextProjectKey != null ? contextProjectKey : ds.getProjectKey(), ds, ignored, deleteAndReconnect);

			// In delete-and-reconnect mode the dataset itself is added to the deleted list on top
			// of what the dataset service reported.
			if(deleteAndReconnect) {
				impact.deletedDatasets.add(new ImpactedDataset(sd.projectKey, sd.name, sd.type));
			}
			break;
		case MANAGED_FOLDER:
			impact = managedFoldersService.computeDeletionImpact(authCtx, contextProjectKey != null ? contextProjectKey : to.getProjectKey(), to.getProjectKey(), to.getId(), ignored);
			break;
		case SAVED_MODEL:
			impact = savedModelsCRUDService.computeDeletionImpact(authCtx, contextProjectKey != null ? contextProjectKey : to.getProjectKey(), to.getProjectKey(), to.getId(), ignored);
			break;
		case AGENT_TOOL:
			// Agent tools, agent reviews, labeling tasks, code studios and semantic models are
			// assessed without any context project, only from their own project.
			impact = agentToolsCRUDService.computeDeletionImpact(authCtx, to.getProjectKey(), to.getId(), ignored);
			break;
		case MODEL_EVALUATION_STORE:
			impact = modelEvaluationStoresCRUDService.computeDeletionImpact(authCtx, contextProjectKey != null ? contextProjectKey : to.getProjectKey(), to.getProjectKey(), to.getId(), ignored);
			break;
		case RETRIEVABLE_KNOWLEDGE:
			impact = retrievableKnowledgeCRUDService.computeDeletionImpact(authCtx, contextProjectKey != null ? contextProjectKey : to.getProjectKey(), to.getProjectKey(), to.getId(), ignored);
			break;
		case AGENT_REVIEW:
			impact = agentReviewCRUDService.computeDeletionImpact(authCtx, to.getProjectKey(), to.getId(), ignored);
			break;
		case STREAMING_ENDPOINT:
			// Unlike the neighbouring cases, the streaming endpoint service receives
			// contextProjectKey as given, which may be null.
			impact = streamingEndpointService.computeDeletionImpact(authCtx, contextProjectKey, to.getProjectKey(), to.getId(), ignored);
			break;
		case LABELING_TASK:
			impact = labelingTasksCRUDService.computeDeletionImpact(authCtx, to.getProjectKey(), to.getId(), ignored);
			break;
		case CODE_STUDIO:
			impact = codeStudioObjectsService.computeDeletionImpact(authCtx, to.getProjectKey(), to.getId(), ignored);
			break;
		case SEMANTIC_MODEL:
			impact = semanticModelsCRUDService.computeDeletionImpact(authCtx, to.getProjectKey(), to.getId(), ignored);
			break;
		// LAMBDA_SERVICE shares the PROJECT branch, so it also throws with the projects message.
		case LAMBDA_SERVICE:
		case PROJECT:
			throw new IllegalArgumentException("Impossible to delete projects this way");
		case DATA_COLLECTION:
			throw new IllegalArgumentException("Impossible to delete data collections this way");
		// Types without a case here, such as dashboards, insights or notebooks, get only the
		// generic impact.
		default:
			break;
		}
		// The caller and genericDeletionImpact rely on a non-null impact, so an empty one stands
		// in for types that produced nothing.
		if(impact == null) {
			impact = new DeletionImpact();
		}

		genericDeletionImpact(contextProjectKey, to, impact, ignored, authCtx);
		return impact;
	}
	
	/**
	 * Adds to the given impact, in place, the other projects the object is exposed to, plus the
	 * insights and scenarios that use it as a source. It throws only from the exposure lookup and
	 * permission checks, because the insight and scenario parts swallow their own failures.
	 */
	private void genericDeletionImpact(@Nullable String contextProjectKey, TaggableObject to, DeletionImpact impact, Set<TaggableObjectRef> ignored, AuthCtx authCtx) throws IOException, DKUSecurityException {

		// READ_CONF on a target project is the least privilege at which the user may see that
		// project by key and display name.
		Privileges.ProjectLevelPrivilegeType minProjectLevelPrivilegeType = Privileges.ProjectLevelPrivilegeType.READ_CONF;

		/* Nearly-generic impact check */
		ProjectExposedObjects exposedObjects = exposedObjectsService.getEnrichedExposedObjects(to.getProjectKey());
		// An exposed entry matches when its local name equals the object id and its type equals
		// the object's type. A dataset and a folder with the same id are therefore kept apart.
		for (ExposedObject eo : exposedObjects.objects) {
			if (to.getId().equals(eo.localName) && eo.type == to.getTaggableType()) {
				for (ExposedObject.Rule rule : eo.rules) {
					// Every rule is cast to RuleWithName to reach the display name. A rule of
					// another subclass would raise ClassCastException out of this method.
					RuleWithName rwn = (ExposedObject.Rule.RuleWithName) rule;
					// Rules whose target project no longer exists are skipped, so they appear in
					// neither exposure list.
					if (!projectsService.projectExists(rule.targetProject)) {
						continue;
					} else if (permissionsService.hasProjectPrivilege(authCtx, rule.targetProject, minProjectLevelPrivilegeType)) {
						// The context project is not reported as an exposure target, since the
						// deletion is being made from there.
						if (!rwn.targetProject.equals(contextProjectKey)) {
							impact.exposedToProjects.add(new ImpactedProject(rwn.targetProject, rwn.targetProjectDisplayName));
						}
					} else {
						// For a project the user cannot read, only an md5Base64 of its key is
						// recorded, with an empty name. The count of such projects shows without
						// the key being given away, and ImpactedProject equality on the key
						// collapses repeated rules for the same project.
						impact.exposedToUnaccessibleProjects.add(new ImpactedProject(DKUtils.md5Base64(rwn.targetProject), ""));
					}
				}
			}
		}

		// A failure to list insights is logged at info level and swallowed, so the impact simply
		// lacks insights rather than failing.
		try {
			for (Insight insight : insightsService.listForSourceUnsafe(to.getProjectKey(), to.getTaggableType(), to.getId())) {
				// ignored may be null, as stopExposeObjects_NT passes it; the null check keeps
				// every insight in that case.
				if (ignored != null && ignored.contains(new TaggableObjectRef(insight))) continue;
				impact.deletedInsights.add(new ImpactedInsight(insight.projectKey, insight.id, insight.name, insight.type));
			}
		} catch (Exception e) {
			logger.info("Failed to get impacted insights for deletion: " + to, e);
		}

		try {
			// Scenarios found for the object in its own project are reported as deleted, unless
			// they appear in ignored.
			for (Scenario scenario : scenariosService.listForSource(to.getProjectKey(), to.getProjectKey(), to.getTaggableType(), to.getId(), true)) {
				if (ignored != null && ignored.contains(new TaggableObjectRef(scenario))) continue;
				impact.deletedScenarios.add(new ImpactedScenario(scenario.getProjectKey(), scenario.getId(), scenario.getName()));
			}
		} catch (Exception e) {
			logger.info("Failed to get impacted senarios for deletion: " + to, e);
		}
	}
	
	/**
	 * Clears data or runtime state before the object's definition is removed. delete_NT calls it
	 * before opening the write transaction, and only when the item asks for a data or metastore
	 * drop or the type is always cleared. Returned messages are merged into the deletion result.
	 * options may be null for the folder, labeling task and knowledge bank checks.
	 */
	private InfoMessage.InfoMessages preDeletionClear_NT(TaggableObject to, AuthCtx authCtx, DeletionOptions options, PreDeletionContext preDeletionContext) throws Exception {
		InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

		TaggableType type = to.getTaggableType();
		type.assertNotFakeType();
		
		switch(type) {
		case DATASET:
			SerializedDataset sd = (SerializedDataset) to;
			Dataset ds = Dataset.fromSerializedUnsafe(sd);
			// Dataset clearing is always delegated with the raw options and the per-item context;
			// the dataset service decides what to drop.
			ret.mergeFrom(datasetsDeletionService.clearDatasetForDeletion_NT(authCtx, ds, options, preDeletionContext));
			break;
		case MANAGED_FOLDER:
			ManagedFolder mf = (ManagedFolder) to;
			// Folder contents are erased only when dropData is requested. Otherwise the folder is
			// left as it is and only deleted later.
			if(options != null && options.dropData) {
				ret.mergeFrom(managedFoldersService.clear(authCtx, mf));
			}
			break;
		case STREAMING_ENDPOINT:
			// These three types throw. Because delete_NT reaches this method for them only when
			// dropData or dropMetastoreTable is set, asking for a data drop on such an item makes
			// that item fail before anything is deleted.
			throw new CodedException(TaggableObjectCodes.ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE, "Cannot clear streaming endpoints");
		case SAVED_MODEL:
			throw new CodedException(TaggableObjectCodes.ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE, "Cannot clear saved models");
		case MODEL_EVALUATION_STORE:
			throw new CodedException(TaggableObjectCodes.ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE, "Cannot clear saved evaluation stores");
		case LABELING_TASK:
			LabelingTask lt = (LabelingTask) to;
			if (options != null && options.dropData) {
				labelingTasksCRUDService.clearLabelingTaskForDeletion(lt);
			}
			labelingTasksCRUDService.dropMetadataTable(lt); // Always drop the metadata table, even without dropData
			break;
		case CODE_STUDIO:
			CodeStudioObject codeStudio = (CodeStudioObject) to;
			// Waits up to the dku.codestudio.deletionWaitMS parameter, 30 * 1000 = 30000 ms by
			// default, for the code studio to be released.
			codeStudioObjectsService.preDelete_NT(authCtx, codeStudio, DKUApp.getParams().getLongParam("dku.codestudio.deletionWaitMS", 30 * 1000));
			break;
		case RETRIEVABLE_KNOWLEDGE:
			if (options != null && options.dropData) {
				RetrievableKnowledge kb = (RetrievableKnowledge) to;
				// Knowledge bank data is deleted only when dropData is set and canClearData allows
				// it. Otherwise it is left in place without a message.
				if (knowledgeBankDataService.canClearData(authCtx, kb)) {
					ret.mergeFrom(knowledgeBankDataService.delete(authCtx, kb));
				}
			}
			break;
		case AGENT_REVIEW:
			AgentReview ar = (AgentReview) to;
			// Agent review data is cleared whatever the options say, since this case does not look
			// at them.
			agentReviewCRUDService.clearAgentReviewForDeletion(ar.projectKey, ar.id);
			break;
		case LAMBDA_SERVICE:
			throw new NotImplementedException("Delete API service");
		case JUPYTER_NOTEBOOK:
			// Open notebook sessions are unloaded before the notebook is deleted later in the
			// transaction.
			jupyterService.unloadNotebookSessionsBeforeDeletion(authCtx, to.getProjectKey(), to.getId());
			break;
		case PROJECT:
			throw new IllegalArgumentException("Impossible to delete projects this way");
		case DATA_COLLECTION:
			throw new IllegalArgumentException("Impossible to delete data collections this way");
		case WEB_APP:
			WebApp webApp = (WebApp) to;
			// Same wait scheme as code studios, with the dku.webapp.deletionWaitMS parameter and a
			// default of 30000 ms.
			webAppsService.preDelete_NT(authCtx, webApp, DKUApp.getParams().getLongParam("dku.webapp.deletionWaitMS", 30 * 1000));
			break;
		// Types without a case need no pre-deletion clearing and return an empty message set.
		default:
			break;
		}
		
		return ret;
	}

	/**
	 * Removes one object's definition through its type's service and is run by delete_NT inside an
	 * already open write transaction. For every type that does not throw, the object is then
	 * unshared from all projects and workspaces are notified. Some services receive ignored so
	 * they can skip objects already handled elsewhere in the same request, while others delete
	 * without it.
	 */
	private void delete(TaggableObject to, Set<TaggableObjectRef> ignored, boolean deleteAndReconnect, AuthCtx authCtx) throws Exception {
		TaggableType type = to.getTaggableType();
		type.assertNotFakeType();
		
		switch(type) {
		case DATASET:
			Dataset ds = Dataset.fromSerializedUnsafe((SerializedDataset) to);
			// Dependents are handled by performDeletion first, passing the reconnect flag along.
			// Only then is the dataset definition itself removed.
			datasetsDeletionService.performDeletion(ds, ignored, authCtx, deleteAndReconnect);
			datasetsSaveService.delete(to.getProjectKey(), to.getId());
			break;
		case MANAGED_FOLDER:
			managedFoldersService.performDeletion(authCtx, to.getProjectKey(), to.getId(), ignored);
			break;
		case STREAMING_ENDPOINT:
			streamingEndpointService.performDeletion(authCtx, to.getProjectKey(), to.getId(), ignored);
			break;
		case SAVED_MODEL:
			savedModelsCRUDService.performDeletion(authCtx, to.getProjectKey(), to.getId(), ignored);
			break;
		case AGENT_TOOL:
			agentToolsCRUDService.delete(authCtx, to.getProjectKey(), to.getId());
			break;
		case MODEL_EVALUATION_STORE:
			modelEvaluationStoresCRUDService.performDeletion(authCtx, to.getProjectKey(), to.getId(), ignored);
			break;
		case LABELING_TASK:
			labelingTasksCRUDService.delete(authCtx, to.getProjectKey(), to.getId(), ignored);
			break;
		case CODE_STUDIO:
			codeStudioObjectsService.delete(authCtx, to.getProjectKey(), to.getId());
			break;
		case RETRIEVABLE_KNOWLEDGE:
			retrievableKnowledgeCRUDService.delete(authCtx, to.getProjectKey(), to.getId(), ignored);
			break;
		case AGENT_REVIEW:
			agentReviewCRUDService.delete(authCtx, to.getProjectKey(), to.getId(), ignored);
			break;
		case SEMANTIC_MODEL:
			semanticModelsCRUDService.delete(authCtx, to.getProjectKey(), to.getId(), ignored);
			break;
		case LAMBDA_SERVICE:
			throw new NotImplementedException("Delete API service");
		case JUPYTER_NOTEBOOK:
			jupyterService.delete(to.getProjectKey(), to.getId(), authCtx);
			break;
		case INSIGHT:
			insightsService.delete(to.getProjectKey(), to.getId());
			break;			
		case DASHBOARD:
			dashboardsService.delete(to.getProjectKey(), to.getId());
			break;
		case RECIPE:
			recipesSaveService.delete(authCtx, to.getProjectKey(), to.getId());
			break;
		case REPORT:
			reportsService.delete(authCtx, to.getProjectKey(), to.getId());
			break;
		case WEB_APP:
			webAppsService.delete(authCtx, to.getProjectKey(), to.getId());
			break;
		case SCENARIO:
			scenariosService.delete(to.getProjectKey(), to.getId());
			break;
		case ANALYSIS:
			analysisCRUDService.delete(to.getProjectKey(), to.getId());
			break;
		case STATISTICS_WORKSHEET:
			// Worksheets are deleted by their full ref rather than by project key and id.
			worksheetsService.delete(to.getRef());
			break;
		case MODEL_COMPARISON:
			modelComparisonsCRUDService.delete(authCtx, to.getProjectKey(), to.getId());
			break;
		case SQL_NOTEBOOK:
			sqlNotebooksService.delete(authCtx, to.getProjectKey(), to.getId());
			break;
		case SEARCH_NOTEBOOK:
			searchNotebooksService.delete(authCtx, to.getProjectKey(), to.getId());
			break;
		case ARTICLE:
			wikisService.deleteArticle(to.getProjectKey(), to.getId(), false);
			break;
		case FLOW_ZONE:
			flowZonesService.delete(to.getProjectKey(), to.getId(), authCtx);
			break;
		case PROMPT_STUDIO:
			promptStudiosCRUDService.delete(authCtx, to.getProjectKey(), to.getId());
			break;
		case PROJECT:
			throw new IllegalArgumentException("Impossible to delete projects this way");
		case DATA_COLLECTION:
			throw new IllegalArgumentException("Impossible to delete data collections this way");
		case AGENT_SKILL:
			agentSkillsCRUDService.delete(authCtx, to.getProjectKey(), to.getId());
			break;
		// Types without a case get no type-specific deletion, only the generic unsharing and
		// workspace notification below.
		default:
			break;
		}

		/* Nearly-generic cleanup */
		TaggableObjectRef objectRef = new TaggableObjectRef(to.getProjectKey(), to.getTaggableType(), to.getId());
		// Unsharing takes a mutable set, so a one-element HashSet is built around the single ref.
		exposedObjectsService.unshare(authCtx, new HashSet<>(Collections.singletonList(objectRef)));
		workspacesService.notifyObjectDeleted(authCtx, objectRef);
	}

	/**
	 * Reconnects the flow around a recipe that is about to be deleted. Every recipe reading one of
	 * its output datasets is switched to read the recipe's single input instead. For example, in A
	 * -> R -> B -> S, S ends up reading A. delete_NT calls this before delete, so the flow graph
	 * still contains R. The input-count checks repeat failIfCannotDeleteAndReconnect.
	 */
	private void rewireAroundRecipe(SerializedRecipe recipe, AuthCtx authCtx) throws IOException, DKUSecurityException, CodedException {
		List<RecipeInput> predecessorInputs = recipe.getFlatInputs();
		
		if(predecessorInputs.isEmpty()) {
			throw ErrorContext.iae("Cannot do delete and reconnect on a recipe with no inputs");
		} 
		if(predecessorInputs.size() > 1) {
			throw ErrorContext.iae("Cannot do delete and reconnect on a recipe that has multiple inputs");
		}
		RecipeInput predecessorInput = predecessorInputs.get(0);
		DatasetLoc predecessorDsLoc = predecessorInput.getLoc(recipe.getProjectKey()).toDatasetLoc();
		// The graph is read for the recipe's project, and the recipe's node is looked up in it so
		// that its outputs and their readers can be walked.
		ProjectFlowGraph flowGraph = flowGraphService.getProjectGraph(recipe.getProjectKey(), false);
		FlowRecipe flowRecipe = flowGraph.getRecipe(recipe.getProjectKey(), recipe.getId());
		
		doForEachSuccessorRecipe(flowRecipe, (successorRecipe, successorDsLoc) -> {
			ImpactedRecipe impactedSuccessorRecipe	= new ImpactedRecipe(recipe.getProjectKey(),
																		  successorRecipe.getName(),
																		  successorRecipe.getType());
			// The successor recipe's input is renamed, with the output dataset's location given
			// first and the predecessor dataset's location second.
			datasetRenameService.performRenamingForRecipe(successorDsLoc, predecessorDsLoc, authCtx, impactedSuccessorRecipe);	
		});		

	}	
	
	/** Calls an action (which is allowed to throw) on each recipe fed by an output dataset of the given recipe, along with that dataset's location */
	private void doForEachSuccessorRecipe(FlowRecipe flowRecipe, ThrowingBiConsumer<FlowRecipe, DatasetLoc> action) throws IOException, DKUSecurityException, CodedException {
		// Only looking at the first level of successors
		List<? extends GraphNode> successors = flowRecipe.getSuccessors();
		// Only direct successors are checked. If any of them is not a dataset, the filtered list
		// is shorter: a recipe writing one dataset and one folder gives 2 successors but 1
		// dataset, and the sizes differ.
		List<FlowDataset> successorFlowDatasets = successors.stream().filter(FlowDataset.class::isInstance)
																	 .map(FlowDataset.class::cast)
																	 .collect(Collectors.toList());
		if(successors.size() != successorFlowDatasets.size()) {
			throw ErrorContext.iae("Cannot do delete and reconnect on a recipe with outputs that are not datasets");
		}
		for(FlowDataset successorFlowDS : successorFlowDatasets) {
			// The output dataset's location is resolved in the recipe's own project.
			DatasetLoc successorDsLoc = new AnyLoc(flowRecipe.getProjectKey(), successorFlowDS.getRef(flowRecipe.getProjectKey())).toDatasetLoc();
			// An output dataset with no readers rejects the whole operation, so every output must
			// feed at least one recipe.
			if(successorFlowDS.getSuccessors().isEmpty()) {
				throw ErrorContext.iae("Cannot do delete and reconnect on a recipe at the end of the flow");
			}
			for(var downstreamNode : successorFlowDS.getSuccessors()) {
				// Any non-recipe reader, for example a model or a folder, stops the walk with an
				// exception. Actions already applied to earlier successors are not undone here.
				if(downstreamNode instanceof FlowRecipe successorRecipe) {
					action.accept(successorRecipe, successorDsLoc);
				} else {
					throw ErrorContext.iae("Failed trying to do delete and reconnect - successor datasets have successors that are not recipes");	
				}
			}
		}
	}	 
	
	/**
	 * Lets the lambdas in rewireAroundRecipe and failIfCannotDeleteAndReconnect throw the same
	 * checked exceptions as doForEachSuccessorRecipe, which java.util.function.BiConsumer would
	 * not allow.
	 */
	@FunctionalInterface
	private interface ThrowingBiConsumer<T, U> {
		void accept(T recipe, U datasetLoc) throws IOException, DKUSecurityException, RuntimeException, CodedException;
	}
	
	/**
	 * Worksheet entry of DeletionImpact.deletedWorksheets. toDeletedRefs turns it into a
	 * STATISTICS_WORKSHEET ref using its id.
	 */
	@UIModel
	public static class ImpactedWorksheet extends ImmutableValueObject {
		public final String projectKey;
		public final String id;
		public final String name;
		
		public ImpactedWorksheet(String projectKey, String id, String name) {
			this.projectKey = projectKey;
			this.id = id;
			this.name = name;
		}
	}
	
	/**
	 * Equality and hash cover all four fields, so the same analysis reported by two impacts
	 * appears once after merging.
	 */
	@UIModel
	public static class ImpactedAnalysis {
		public final String projectKey;
		public final String datasetName;
		public final String id;
		public final String name;
		
		public ImpactedAnalysis(String projectKey, String datasetName, String id, String name) {
			this.projectKey = projectKey;
			this.datasetName = datasetName;
			this.id = id;
			this.name = name;
		}
		
		@Override
		public int hashCode() {
			return DKUtils.hashCode(projectKey, name, id, datasetName);
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedAnalysis)) {
				return false;
			}
			
			ImpactedAnalysis other = (ImpactedAnalysis) o;
			return Objects.equal(projectKey, other.projectKey)
					&& Objects.equal(name, other.name)
					&& Objects.equal(id, other.id) 
					&& Objects.equal(datasetName, other.datasetName);
		}
	}

	/**
	 * Recipes are identified by project key, name and type. toDeletedRefs uses the name as the
	 * recipe id.
	 */
	@UIModel
	public static class ImpactedRecipe {
		public String projectKey;
		public String name;
		public String type;
		
		public ImpactedRecipe(String projectKey, String name, String type) {
			this.projectKey = projectKey;
			this.name = name;
			this.type = type;
		}
		
		@Override
		public int hashCode() {
			return DKUtils.hashCode(projectKey, name, type);
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedRecipe)) {
				return false;
			}
			
			ImpactedRecipe other = (ImpactedRecipe) o;
			return Objects.equal(projectKey, other.projectKey) 
					&& Objects.equal(name, other.name) 
					&& Objects.equal(type, other.type);
		}
	}

	/**
	 * Explore settings are keyed by project and dataset smart name. stopExposeObjects_NT deletes
	 * every entry of this set without filtering by project.
	 */
	@UIModel
	public static class ImpactedExploreSettings {
		public String projectKey;
		public String datasetSmartName;

		public ImpactedExploreSettings(String projectKey, String datasetSmartName) {
			this.projectKey = projectKey;
			this.datasetSmartName = datasetSmartName;
		}
		@Override
		public int hashCode() {
			return DKUtils.hashCode(projectKey, datasetSmartName);
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedExploreSettings)) {
				return false;
			}
			
			ImpactedExploreSettings other = (ImpactedExploreSettings) o;
			return Objects.equal(projectKey, other.projectKey) 
					&& Objects.equal(datasetSmartName, other.datasetSmartName);
		}		
	}

	/**
	 * Identity covers project key, id, name and saved model type. The same id listed with a
	 * different name counts as a separate entry.
	 */
	@UIModel
	public static class ImpactedSavedModel {
		public String projectKey;
		public String id;
		public String name;
		public SavedModel.SavedModelType savedModelType;

		public ImpactedSavedModel(String projectKey, String id, String name, SavedModel.SavedModelType savedModelType) {
			this.projectKey = projectKey;
			this.id = id;
			this.name = name;
			this.savedModelType = savedModelType;
		}
		@Override
		public int hashCode() {
			return DKUtils.hashCode(projectKey, id, name, savedModelType);
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedSavedModel)) {
				return false;
			}
			
			ImpactedSavedModel other = (ImpactedSavedModel) o;
			return Objects.equal(projectKey, other.projectKey) 
					&& Objects.equal(id, other.id)
					&& Objects.equal(name, other.name)
					&& Objects.equal(savedModelType, other.savedModelType);
		}		
	}

	/**
	 * Equality and hash use only project key and id, so two entries that differ only by name
	 * collapse into one in a set.
	 */
	@UIModel
	public static class ImpactedLabelingTask {
		public String projectKey;
		public String id;
		public String name;

		public ImpactedLabelingTask(String projectKey, String id, String name) {
			this.projectKey = projectKey;
			this.name = name;
			this.id = id;
		}

		@Override
		public int hashCode() {
			return DKUtils.hashCode(projectKey, id);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedLabelingTask)) {
				return false;
			}
			ImpactedLabelingTask other = (ImpactedLabelingTask) o;
			return Objects.equal(projectKey, other.projectKey)
					&& Objects.equal(id, other.id);
		}
	}

	public static class ImpactedReport {
		public String projectKey;
		public String id;
		public String name;

		public ImpactedReport(String projectKey, String id, String name) {
			this.projectKey = projectKey;
			this.id = id;
			this.name = name;
		}
		@Override
		public int hashCode() {
			return DKUtils.hashCode(projectKey, id, name);
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedReport)) {
				return false;
			}
			
			ImpactedReport other = (ImpactedReport) o;
			return Objects.equal(projectKey, other.projectKey) 
					&& Objects.equal(id, other.id)
					&& Objects.equal(name, other.name);
		}		
	}
	
	/**
	 * The type field is left out of equality and hash, so two entries differing only in type count
	 * as one.
	 */
	@UIModel
	public static class ImpactedWebApp {
		public String projectKey;
		public String name;
		public String id;
		public String type;
		
		public ImpactedWebApp(String projectKey, String name, String id, String type) {
			this.projectKey = projectKey;
			this.name = name;
			this.id = id;
			this.type = type;
		}
		@Override
		public int hashCode() {
			return DKUtils.hashCode(projectKey, name, id);
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedWebApp)) {
				return false;
			}
			
			ImpactedWebApp other = (ImpactedWebApp) o;
			return Objects.equal(projectKey, other.projectKey) 
					&& Objects.equal(name, other.name)
					&& Objects.equal(id, other.id);
		}
	}
	
	/**
	 * DeletionImpact.merge relies on this equality to remove datasets in deletedDatasets from
	 * deletableDatasets.
	 */
	@UIModel
	public static class ImpactedDataset {
		public String projectKey;
		public String name;
		public String type;
		
		public ImpactedDataset(String projectKey, String name, String type) {
			this.projectKey = projectKey;
			this.name = name;
			this.type = type;
		}
		@Override
		public int hashCode() {
			return DKUtils.hashCode(projectKey, name, type);
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedDataset)) {
				return false;
			}
			
			ImpactedDataset other = (ImpactedDataset) o;
			return Objects.equal(projectKey, other.projectKey) 
					&& Objects.equal(name, other.name)
					&& Objects.equal(type, other.type);
		}
	}

	/**
	 * Equality covers project key, id, name and type but not the optional flag, which
	 * DeletionImpact.merge reads separately.
	 */
	@UIModel
	public static class ImpactedInsight {
		public final String projectKey;
		public final String id;
		public final String name;
		public final String type;
		/**
		 * Stays false unless set after construction, since neither constructor assigns it.
		 */
		public boolean optional;
		
		public ImpactedInsight(String projectKey, String id, String name, String type) {
			this.projectKey = projectKey;
			this.id = id;
			this.name = name;
			this.type = type;
		}

		/**
		 * Copies the four identifying fields from an insight and leaves optional false.
		 */
		public ImpactedInsight(Insight insight) {
			this.projectKey = insight.projectKey;
			this.id = insight.id;
			this.name = insight.name;
			this.type = insight.type;
		}
		@Override
		public int hashCode() {
			return DKUtils.hashCode(projectKey, id, name, type);
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedInsight)) {
				return false;
			}
			
			ImpactedInsight other = (ImpactedInsight) o;
			return Objects.equal(projectKey, other.projectKey)
					&& Objects.equal(id, other.id)
					&& Objects.equal(name, other.name)
					&& Objects.equal(type, other.type);
		}
	}
	
	@UIModel
	public static class ImpactedScenario {
		public String projectKey;
		public String id;
		public String name;
		
		public ImpactedScenario(String projectKey, String id, String name) {
			this.projectKey = projectKey;
			this.id = id;
			this.name = name;
		}
		@Override
		public int hashCode() {
			return DKUtils.hashCode(projectKey, id, name);
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedScenario)) {
				return false;
			}
			
			ImpactedScenario other = (ImpactedScenario) o;
			return Objects.equal(projectKey, other.projectKey)
					&& Objects.equal(id, other.id)
					&& Objects.equal(name, other.name);
		}
	}

	/**
	 * Equality and hash use the project key only, so the same project listed with different names,
	 * or several rules to one hidden project, collapse into one entry.
	 */
	@UIModel
	public static class ImpactedProject {
		public String projectKey;
		public String projectName;

		public ImpactedProject(String projectKey, String projectName) {
			this.projectKey = projectKey;
			this.projectName = projectName;
		}
		@Override
		public int hashCode() {
			return Objects.hashCode(projectKey);
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedProject)) {
				return false;
			}
			
			ImpactedProject other = (ImpactedProject) o;
			return Objects.equal(this.projectKey, other.projectKey);
		}
	}
	
	/**
	 * Carries an unsharing request: multi-item computeDeletionImpact builds a DeletionRequestItem
	 * from its key, type and id. It has no equals or hashCode, so sets hold each instance
	 * separately.
	 */
	@UIModel
	public static class ImpactedComputable {
		public String projectKey;
		public TaggableType type;
		public String id;
		public String displayName;
	}
	
	/**
	 * isItems is part of the identity, so the same zone with and without it gives two entries.
	 */
	public static class ImpactedZone {
		public String projectKey;
		public String zoneId;
		public boolean isItems;
		public ImpactedZone(String projectKey, String zoneId, boolean isItems) {
			this.projectKey = projectKey;
			this.zoneId = zoneId;
			this.isItems = isItems;
		}
		@Override
		public int hashCode() {
			return DKUtils.hashCode(projectKey, zoneId, isItems);
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedZone)) {
				return false;
			}
			
			ImpactedZone other = (ImpactedZone) o;
			return Objects.equal(projectKey, other.projectKey)
					&& Objects.equal(zoneId, other.zoneId)
					&& Objects.equal(isItems, other.isItems);
		}
	}
	
	/**
	 * Both reference flags are part of the identity, so the same article with different flags
	 * counts as two entries.
	 */
	public static class ImpactedWikiArticle {
		public String projectKey;
		public String id;
		public boolean hasRefToDataset;
		public boolean hasAttachmentToDataset;

		public ImpactedWikiArticle(String projectKey, String id, boolean hasRefToDataset, boolean hasAttachmentToDataset) {
			this.projectKey = projectKey;
			this.id = id;
			this.hasRefToDataset = hasRefToDataset;
			this.hasAttachmentToDataset = hasAttachmentToDataset;
		}
		@Override
		public int hashCode() {
			return DKUtils.hashCode(projectKey, id, hasRefToDataset, hasAttachmentToDataset);
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedWikiArticle)) {
				return false;
			}
			ImpactedWikiArticle other = (ImpactedWikiArticle) o;
			return Objects.equal(projectKey, other.projectKey)
					&& Objects.equal(id, other.id)
					&& Objects.equal(hasRefToDataset, other.hasRefToDataset)
					&& Objects.equal(hasAttachmentToDataset, other.hasAttachmentToDataset);
		}
	}
	
	public static class ImpactedNotebook {
		public String projectKey;
		public String id;
		public String name;
		public String language;

		public ImpactedNotebook(String projectKey, String id, String name, String language) {
			this.projectKey = projectKey;
			this.id = id;
			this.name = name;
			this.language = language;
		}

		@Override
		public int hashCode() {
			return DKUtils.hashCode(projectKey, id, name, language);
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedNotebook)) {
				return false;
			}
			ImpactedNotebook other = (ImpactedNotebook) o;
			return Objects.equal(projectKey, other.projectKey)
					&& Objects.equal(id, other.id)
					&& Objects.equal(name, other.name)
					&& Objects.equal(language, other.language);
		}
	}


	/**
	 * Identified by id and name only, with no project key.
	 */
	@UIModel
	public static class ImpactedDataCollection {
		public String id;
		public String name;

		public ImpactedDataCollection(String id, String name) {
			this.id = id;
			this.name = name;
		}
		@Override
		public int hashCode() {
			return DKUtils.hashCode(id, name);
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedDataCollection)) {
				return false;
			}

			ImpactedDataCollection other = (ImpactedDataCollection) o;
			return Objects.equal(id, other.id)
					&& Objects.equal(name, other.name);
		}
	}


	public static class ImpactedDataQualityRule {
		public String projectKey;
		public String datasetName;
		public String ruleId;
		public ImpactedDataQualityRule(String projectKey, String datasetName, String ruleId) {
			this.projectKey = projectKey;
			this.datasetName = datasetName;
			this.ruleId = ruleId;
		}
		@Override
		public int hashCode() {
			return DKUtils.hashCode( projectKey, datasetName, ruleId);
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImpactedDataQualityRule)) {
				return false;
			}
			ImpactedDataQualityRule other = (ImpactedDataQualityRule) o;
			return Objects.equal(projectKey, other.projectKey)
					&& Objects.equal(datasetName, other.datasetName)
					&& Objects.equal(ruleId, other.ruleId);
		}
	}

	/**
	 * Flags describing which deletion options one object supports. They are stored in
	 * DeletionImpact.availableOptions under a key in the form projectKey.id.
	 */
	@UIModel
	public static class AvailableDeletionOptions {
		public boolean isDropDataDangerous;
		public boolean shouldGiveOptionToDropData;
		public boolean canDropMetastoreTable;
		public boolean deleteOrphanInsights;
	}

	/**
	 * Summary of everything a deletion or unsharing would touch, built per object and then
	 * combined with merge. The sets rely on the equality of the Impacted classes to drop
	 * duplicates across objects.
	 */
	@UIModel
	public static class DeletionImpact {
		/* Recipes that will be deleted if this is deleted */
		public Set<ImpactedRecipe> deletedRecipes = new HashSet<>();		
		public Set<ImpactedRecipe> foreignReadableRecipes = new HashSet<>();
		public Set<ImpactedLabelingTask> deletedLabelingTasks = new HashSet<>();
		public Set<ImpactedLabelingTask> foreignReadableLabelingTasks = new HashSet<>();
		public Set<ImpactedDataset> deletedDatasets = new HashSet<>();		
		public Set<ImpactedDataset> deletableDatasets = new HashSet<>();
		public Set<ImpactedDataset> foreignReadableDatasets = new HashSet<>();
		public Set<ImpactedAnalysis> deletedAnalyses = new HashSet<>();		
		public Set<ImpactedAnalysis> foreignReadableAnalyses = new HashSet<>();
		public Set<ImpactedWorksheet> deletedWorksheets = new HashSet<>();		
		public Set<ImpactedScenario> deletedScenarios = new HashSet<>();
		public Set<ImpactedProject> exposedToProjects = new HashSet<>();
		public Set<ImpactedProject> exposedToUnaccessibleProjects = new HashSet<>();
		public Set<ImpactedInsight> deletedInsights = new HashSet<>();
		public Set<ImpactedWebApp> deletedWebApps = new HashSet<>();
		public Set<ImpactedExploreSettings> deletedExploreSettings = new HashSet<>();
		public Set<ImpactedSavedModel> deletedSavedModels = new HashSet<>();
		public Set<ImpactedSavedModel> foreignReadableSavedModels = new HashSet<>();
		public Set<ImpactedSavedModel> impactedAgents = new HashSet<>(); // Agents which use the object to delete
		public Set<ImpactedDataCollection> impactedDataCollections = new HashSet<>();
		/**
		 * Data collections the user cannot see are kept as plain strings rather than full entries.
		 */
		public Set<String> impactedUnaccessibleDataCollections = new HashSet<>();

		public Set<ImpactedComputable> toUnshare = new HashSet<>();

		/**
		 * Keyed like "PROJ.ds" for object ds of project PROJ. The unsharing filter in
		 * computeDeletionImpact selects entries by these prefixes.
		 */
		public Map<String, AvailableDeletionOptions> availableOptions = new HashMap<>();

		/**
		 * Turns the nine deleted* sets into refs. Recipes and datasets use their name as id.
		 * deletableDatasets, the foreignReadable sets, exposures, explore settings, agents, data
		 * collections and toUnshare are not included.
		 */
		public List<TaggableObjectRef> toDeletedRefs() {
			return Streams.concat(
					deletedRecipes.stream().map(item -> new TaggableObjectRef(item.projectKey, RECIPE, item.name)),
					deletedLabelingTasks.stream().map(item -> new TaggableObjectRef(item.projectKey, LABELING_TASK, item.id)),
					deletedDatasets.stream().map(item -> new TaggableObjectRef(item.projectKey, DATASET, item.name)),
					deletedAnalyses.stream().map(item -> new TaggableObjectRef(item.projectKey, ANALYSIS, item.id)),
					deletedWorksheets.stream().map(item -> new TaggableObjectRef(item.projectKey, STATISTICS_WORKSHEET, item.id)),
					deletedScenarios.stream().map(item -> new TaggableObjectRef(item.projectKey, SCENARIO, item.id)),
					deletedInsights.stream().map(item -> new TaggableObjectRef(item.projectKey, INSIGHT, item.id)),
					deletedWebApps.stream().map(item -> new TaggableObjectRef(item.projectKey, WEB_APP, item.id)),
					deletedSavedModels.stream().map(item -> new TaggableObjectRef(item.projectKey, SAVED_MODEL, item.id))
			).toList();
		}

		/**
		 * Adds the other impact into this one as set unions; a null other changes nothing.
		 */
		public void merge(DeletionImpact other) {
			if (other == null) return;
			deletedRecipes.addAll(other.deletedRecipes);
			foreignReadableRecipes.addAll(other.foreignReadableRecipes);
			deletedLabelingTasks.addAll(other.deletedLabelingTasks);
			foreignReadableLabelingTasks.addAll(other.foreignReadableLabelingTasks);
			deletedDatasets.addAll(other.deletedDatasets);
			deletableDatasets.addAll(other.deletableDatasets);
			// After the union, datasets that are deleted are taken out of deletableDatasets. For
			// example, if one item deletes ds and another only marks it deletable, ds ends up
			// listed as deleted only.
			deletableDatasets.removeAll(this.deletedDatasets);
			foreignReadableDatasets.addAll(other.foreignReadableDatasets);
			deletedAnalyses.addAll(other.deletedAnalyses);
			foreignReadableAnalyses.addAll(other.foreignReadableAnalyses);
			deletedWorksheets.addAll(other.deletedWorksheets);
			deletedScenarios.addAll(other.deletedScenarios);
			deletedWebApps.addAll(other.deletedWebApps);
			deletedExploreSettings.addAll(other.deletedExploreSettings);
			deletedSavedModels.addAll(other.deletedSavedModels);
			foreignReadableSavedModels.addAll(other.foreignReadableSavedModels);
			impactedAgents.addAll(other.impactedAgents);
			impactedDataCollections.addAll(other.impactedDataCollections);
			impactedUnaccessibleDataCollections.addAll(other.impactedUnaccessibleDataCollections);
			exposedToProjects.addAll(other.exposedToProjects);
			exposedToUnaccessibleProjects.addAll(other.exposedToUnaccessibleProjects);
			// An incoming insight equal to one already present never replaces it, because
			// HashSet.add keeps the existing element. The optional flag of the first entry seen is
			// therefore the one that stays.
			for(ImpactedInsight ii : other.deletedInsights) {
				if(deletedInsights.contains(ii) && ii.optional) continue;
				deletedInsights.add(ii);
			}
			toUnshare.addAll(other.toUnshare);
			// For option keys present in both impacts, the other impact's values overwrite this
			// one's.
			this.availableOptions.putAll(other.availableOptions);
		}
	}

	/**
	 * Built for each item by delete_NT and passed to the dataset clearing step.
	 */
	public static class PreDeletionContext {
		public boolean inProjectDeletion; // Whether the object is being deleted as part of a project deletion
		public boolean lastItemWithDQStatusFromThisProject; // In the delete_NT list of items, true for the last item of its project and type
	}

	/**
	 * Per-item choices. DeletionRequestItem starts with an all-false instance, but the field can
	 * be replaced by null, so readers check for null.
	 */
	public static class DeletionOptions {
		public boolean dropData;
		public boolean dropMetastoreTable;
		public boolean deleteAndReconnect;
		public boolean deleteOrphanInsights;
	}
	
	public static class DeletionError {
		public String msg;
		public String cause;
	}

	public static class DeletionItemError {
		public DeletionRequestItem item;
		public String msg;
		public DeletionItemError(DeletionRequestItem item, String msg) {
			this.item = item;
			this.msg = msg;
		}
	}
	
	/**
	 * Info messages for the whole request, plus a list of per-item errors that is created only
	 * when the first item fails.
	 */
	public static class DeletionResult extends InfoMessage.InfoMessages {
		public List<DeletionItemError> deletionItemErrors;

		// Objects whose data has not been cleared when deleting
		public List<Dataset> delayedClearManagedDatasets = null;
		public List<ManagedFolder> delayedClearOutputManagedFolders = null;
		public List<LabelingTask> delayedClearLabelingTasks = null;
		public List<RetrievableKnowledge> delayedClearManagedKnowledgeBanks = null;
		public List<AgentReview> delayedClearAgentReviews = null;

		/**
		 * Returns null when no errors were recorded, when item is null, or when no recorded
		 * error's item equals the given one. Otherwise it returns the first match in insertion
		 * order.
		 */
		public DeletionItemError getDeletionItemError(DeletionRequestItem item) {
			return deletionItemErrors == null || item == null ? null : deletionItemErrors.stream()
					.filter(deletionItemError -> deletionItemError != null && item.equals(deletionItemError.item))
					.findFirst().orElse(null);
		}
	}
	
	/**
	 * Impact of a whole request. Every deletion request is permission-checked, loaded and
	 * assessed. Every unsharing request is assessed as if it were a deletion, then narrowed to the
	 * context project when the object comes from elsewhere. The dashboards' combined impact is
	 * added last, and all results are merged into one.
	 */
	public DeletionImpact computeDeletionImpact(@Nullable String contextProjectKey, Set<DeletionRequestItem> deletionRequests, Set<ImpactedComputable> unsharingRequests, Set<TaggableObjectRef> ignored, AuthCtx authCtx) throws Exception {
		List<DeletionImpact> di = new ArrayList<>();
		for (DeletionRequestItem dr : deletionRequests) {
			// The permission check runs per item before its impact, so the first refused item
			// throws and no impact is returned for the batch.
			failIfCannotDelete(dr, authCtx);
			TaggableObject to = taggableObjectsReadService.getMandatoryUnsafe(dr);
			DeletionImpact deletionImpact = computeDeletionImpact(contextProjectKey, to, dr, ignored, authCtx);
			di.add(deletionImpact);
		}
		for (ImpactedComputable ur : unsharingRequests) {
			// Unsharing impact  is the same as deletion impact!
			DeletionRequestItem dr = new DeletionRequestItem(ur.projectKey, ur.type, ur.id);
			TaggableObject to = taggableObjectsReadService.getMandatoryUnsafe(dr);
			DeletionImpact unsharedDeletionImpact = computeDeletionImpact(contextProjectKey, to, dr, ignored, authCtx);
			// Example: working in project B and unsharing dataset ds of project A. Only B's
			// recipes, datasets, analyses, worksheets, scenarios, insights, labeling tasks, saved
			// models and agents are kept; foreign-readable and exposure lists are emptied.
			if (contextProjectKey != null && !contextProjectKey.equals(to.getProjectKey())) {
				// Only keep impact in context project for shared objects coming from another project
				unsharedDeletionImpact.deletedRecipes = unsharedDeletionImpact.deletedRecipes.stream().filter(o -> o.projectKey.equals(contextProjectKey)).collect(Collectors.toSet());
				unsharedDeletionImpact.foreignReadableRecipes.clear();
				unsharedDeletionImpact.deletedDatasets = unsharedDeletionImpact.deletedDatasets.stream().filter(o -> o.projectKey.equals(contextProjectKey)).collect(Collectors.toSet());
				unsharedDeletionImpact.foreignReadableDatasets.clear();
				unsharedDeletionImpact.deletedAnalyses = unsharedDeletionImpact.deletedAnalyses.stream().filter(o -> o.projectKey.equals(contextProjectKey)).collect(Collectors.toSet());
				unsharedDeletionImpact.foreignReadableAnalyses.clear();
				unsharedDeletionImpact.deletedWorksheets = unsharedDeletionImpact.deletedWorksheets.stream().filter(o -> o.projectKey.equals(contextProjectKey)).collect(Collectors.toSet());
				unsharedDeletionImpact.deletedScenarios = unsharedDeletionImpact.deletedScenarios.stream().filter(o -> o.projectKey.equals(contextProjectKey)).collect(Collectors.toSet());
				unsharedDeletionImpact.deletedInsights = unsharedDeletionImpact.deletedInsights.stream().filter(o -> o.projectKey.equals(contextProjectKey)).collect(Collectors.toSet());
				unsharedDeletionImpact.deletedLabelingTasks = unsharedDeletionImpact.deletedLabelingTasks.stream().filter(o -> o.projectKey.equals(contextProjectKey)).collect(Collectors.toSet());
				unsharedDeletionImpact.foreignReadableLabelingTasks.clear();
				unsharedDeletionImpact.deletedSavedModels = unsharedDeletionImpact.deletedSavedModels.stream().filter(o -> o.projectKey.equals(contextProjectKey)).collect(Collectors.toSet());
				unsharedDeletionImpact.foreignReadableSavedModels.clear();
				unsharedDeletionImpact.impactedAgents = unsharedDeletionImpact.impactedAgents.stream().filter(o -> o.projectKey.equals(contextProjectKey)).collect(Collectors.toSet());
				// Options are filtered only when there are several entries and one of them belongs
				// to the shared object. For example, with context B and object A.ds, keys "A.ds",
				// "B.x" and "C.y" keep the first two. The prefix test also keeps a key such as
				// "A.ds2".
				if(unsharedDeletionImpact.availableOptions != null && unsharedDeletionImpact.availableOptions.size() > 1 && unsharedDeletionImpact.availableOptions.containsKey(ur.projectKey + "." + ur.id)) {
					// We keep both the options for the context project and the project of the shared object
					Map<String, AvailableDeletionOptions> availableOptions = new HashMap<>();
					for(Entry<String, AvailableDeletionOptions> availableOption : unsharedDeletionImpact.availableOptions.entrySet()) {
						if(availableOption.getKey().startsWith(contextProjectKey + ".") || availableOption.getKey().startsWith(ur.projectKey + "." + ur.id)) {
							availableOptions.put(availableOption.getKey(), availableOption.getValue());
						}
					}
					unsharedDeletionImpact.availableOptions = availableOptions;
				}
				unsharedDeletionImpact.exposedToProjects.clear();
				unsharedDeletionImpact.exposedToUnaccessibleProjects.clear();
				unsharedDeletionImpact.impactedDataCollections.clear();
				unsharedDeletionImpact.impactedUnaccessibleDataCollections.clear();
			}
			di.add(unsharedDeletionImpact);
		}
		// Dashboard impact is computed once over all deletion requests; unsharing requests are not
		// passed to it.
		di.add(dashboardsService.computeDeletionImpact(deletionRequests, ignored, authCtx));
		return DatasetDeletionService.merge(di);
	}

	/**
	 * A ref plus the display name and per-item options. It is also the key of taggableObjectsMap
	 * in delete_NT and of the per-item contexts built there.
	 */
	@UIModel
	public static class DeletionRequestItem extends TaggableObjectRef {
		public String displayName;
		public DeletionOptions options = new DeletionOptions();

		public DeletionRequestItem(String projectKey, TaggableType type, String id) {
			super(projectKey, type, id);
		}
	}

	private static final Logger logger = Logger.getLogger("dku.taggableobjects.delete");
	
	/**
	 * Deletes each requested item on its own. A failure of one item is recorded in the result and
	 * the loop goes on with the next. The caller supplies already loaded objects in
	 * taggableObjectsMap. Insights tied to deleted dashboards are removed at the end, and every
	 * flow-graph cache is invalidated before returning.
	 */
	public DeletionResult delete_NT(Collection<DeletionRequestItem> toDelete, Map<DeletionRequestItem, TaggableObject> taggableObjectsMap, @Nullable String contextProjectKey, Set<TaggableObjectRef> ignored, AuthCtx authCtx) throws IOException, CodedException, DKUSecurityException {
		DeletionResult result = new DeletionResult();
		
		Set<Insight> insightsToDeleteAfter = null;
		
		// Insights to remove alongside dashboards are listed once, over the whole request, before
		// anything is deleted, while the dashboards can still be read. A failure is logged and
		// leaves insightsToDeleteAfter null, which skips the insight step at the end.
		for(DeletionRequestItem dr : toDelete) {
			if(dr.type != DASHBOARD) continue;
			
			try(Transaction t = transactionService.beginRead()) {
				insightsToDeleteAfter = dashboardsService.getInsightsToDeleteWithDashboards(authCtx, contextProjectKey, toDelete, ignored);
			} catch(Exception e) {
				logger.info("Failed to get insights to delete with dashboards", e);
			}	
			
			break;
		}
		
		final Map<DeletionRequestItem, PreDeletionContext> preDeletionContextByItem = new HashMap<>();
		// Items are grouped by project key and type, relying on Pair equality. With datasets a, b,
		// c in P1 and d in P2, lastItemWithDQStatusFromThisProject is false, false, true for the
		// P1 group and true for d.
		final Map<Pair<String, TaggableType>, List<DeletionRequestItem>> itemsToClearByProjectAndType = toDelete.stream().collect(Collectors.groupingBy(dr -> new Pair<>(dr.projectKey, dr.type)));
		for (List<DeletionRequestItem> itemsToClear : itemsToClearByProjectAndType.values()) {
			for (int i = 0; i < itemsToClear.size(); i++) {
				DeletionRequestItem dr = itemsToClear.get(i);
				PreDeletionContext preDeletionContext = new PreDeletionContext();

				// Deletion through this method is never part of a project deletion.
				preDeletionContext.inProjectDeletion = false;
				preDeletionContext.lastItemWithDQStatusFromThisProject = i == itemsToClear.size() - 1;

				preDeletionContextByItem.put(dr, preDeletionContext);
			}
		}

		for(DeletionRequestItem dr : toDelete) {
			// True only when options are non-null and deleteAndReconnect is set.
			boolean deleteAndReconnect = !(dr.options == null || !dr.options.deleteAndReconnect);
			boolean deleteAndReconnectRecipe = deleteAndReconnect && dr.type == RECIPE;
			boolean deleted = false;

			try {
				// An item missing from the map yields null, and the resulting exception is caught
				// below as that item's error.
				TaggableObject to = taggableObjectsMap.get(dr);

				// Clearing runs when the item asks to drop data or a metastore table, or when its
				// type is always cleared. It runs before and outside the write transaction, so its
				// effects stay even if the deletion below fails.
				if ((dr.options != null && (dr.options.dropData || dr.options.dropMetastoreTable)) || shouldAlwaysBeClearedBeforeDelete(to)) {
					result.mergeFrom(preDeletionClear_NT(to, authCtx, dr.options, preDeletionContextByItem.get(dr)));
				}
				
				/* Generic Predeletion check */
				if (dr.type == SAVED_MODEL && to instanceof SavedModel toSM) {
					if (toSM.savedModelType == SavedModelType.LLM_GENERIC) {
						deleteLLMGenericSavedModelVersions_NT(authCtx, toSM);
					}
				}

				// Rewiring, deletion and zone cleanup share one write transaction and are
				// committed together. An exception before the commit leaves deleted false.
				try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
					if(deleteAndReconnectRecipe) {
						rewireAroundRecipe((SerializedRecipe) to, authCtx);
					}
					delete(to, ignored, deleteAndReconnect, authCtx);

					// Zone cleanup is done in the context project when one is given, otherwise in
					// the object's own project.
					flowZonesService.cleanupObjectFromZones(contextProjectKey == null ? to.getProjectKey() : contextProjectKey, to);
					// The commit message names the object's human-readable type and full id, and
					// mentions reconnection for delete-and-reconnect recipes.
					t.commitV(deleteAndReconnectRecipe ? "Deleted %s %s and reconnected the flow around it" : "Deleted %s %s", to.getTaggableType().toHumanReadableString(), to.getFullId());
				
					// Set only once the commit has returned. A later failure in cache invalidation
					// or auditing then adds a warning but no item error.
					deleted = true;
				}
				
				// Both the context project's and the owning project's graphs are invalidated; when
				// they are the same project it is done once.
				if(contextProjectKey != null) {
					flowGraphService.invalidateCache(contextProjectKey);
				}
				if(!java.util.Objects.equals(contextProjectKey, to.getProjectKey())) {
					flowGraphService.invalidateCache(to.getProjectKey());
				}
				
				auditTrailService.generic("taggable-object-delete")
					.with("itemType", dr.type.toString())
					.with("projectKey", dr.projectKey)
					.with("id", dr.id)
					.emit();
			} catch (Exception e) {
				if(!deleted) { // Only report an item error if the deletion itself did not go through
					if (result.deletionItemErrors == null) {
						result.deletionItemErrors = new ArrayList<>();
					}
					result.deletionItemErrors.add(new DeletionItemError(dr, e.getMessage()));
				}
				// The warning is added even when the deletion itself went through, so the result
				// still reports the failure.
				result.withWarningV(TaggableObjectCodes.ERR_OBJECT_UNEXPECTED_ERROR, "Failed to delete item: " + ExceptionUtils.getMessageWithCauses(e));
				logger.error("Failed to delete item " + dr, e);
				// Failures are audited as "taggable-item-delete" while successes use
				// "taggable-object-delete", so audit searches need both names.
				auditTrailService.failure("taggable-item-delete", e)
					.with("itemType", dr.type.toString())
					.with("projectKey", dr.projectKey)
					.with("id", dr.id)
					.emit();
			}
		}
		
		// The dashboard ids only serve to test whether any dashboard was requested.
		Set<String> dashboardIds = new HashSet<>();
		for(DeletionRequestItem dr : toDelete) {
			if(dr.type == DASHBOARD) {
				dashboardIds.add(dr.id);
			}
		}
		
		// Insights are deleted in a separate transaction after all items, whether or not each
		// dashboard's own deletion succeeded. An exception here is not caught, so it reaches the
		// caller instead of the result.
		if(!dashboardIds.isEmpty() && insightsToDeleteAfter != null) {
			try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
				for(Insight insight : insightsToDeleteAfter) {
					insightsService.delete(insight.projectKey, insight.id);
				}
				t.commit("Deleted insights with dashboards");
			}
		}

		// A final full invalidation covers every project that the per-item invalidations did not
		// touch.
		flowGraphService.invalidateCache();
		return result;
	}

	/**
	 * Runs the custom policy pre-delete hooks in a write transaction that is never committed, then
	 * deletes each usable version of the generic LLM saved model. The assert is checked only when
	 * assertions are enabled.
	 */
	private void deleteLLMGenericSavedModelVersions_NT(AuthCtx authCtx, SavedModel sm) throws Exception {
		assert (sm.savedModelType == SavedModelType.LLM_GENERIC);
		// First run the pre-delete hooks
		try (RWTransaction ignored = transactionService.beginNonCommittableWriteAsLoggedInUser(authCtx)) {
			customPolicyHooksRegistry.onPreObjectDelete(authCtx, sm);
		}
		// Then delete all usable versions
		for (FullModelId version : llmSMMgmtService.listUsableVersions(sm)) {
			llmSMMgmtService.deleteLLMGenericModelVersion_NT(authCtx, sm, version.getSavedModelVersionID(), true);
		}
	}

	/**
	 * These types always go through preDeletionClear_NT, even without drop options. Managed
	 * folders, knowledge banks and agent reviews are not listed, so they are cleared only when an
	 * option asks for it.
	 */
	private boolean shouldAlwaysBeClearedBeforeDelete(TaggableObject to) {
		return to instanceof SerializedDataset 
				|| to instanceof JupyterUtils.JupyterNotebookListEntry
				|| to instanceof LabelingTask
				|| to instanceof WebApp
				|| to instanceof CodeStudioObject;
	}
	
	/**
	 * Needs WRITE_CONF on the project resolved from the ref's project key and id. For a recipe
	 * request with deleteAndReconnect set, the flow checks must also pass. Any failure throws, and
	 * callers let it stop the whole operation.
	 */
	public void failIfCannotDelete(TaggableObjectRef ref, AuthCtx authCtx) throws Exception {
		AnyLoc loc = AnyLoc.resolveSmart(ref.projectKey, ref.id);
		projectsService.checkPerm(authCtx, loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
		if(ref.type == RECIPE) {
			boolean deleteAndReconnect = ref instanceof DeletionRequestItem && ((DeletionRequestItem) ref).options != null && ((DeletionRequestItem) ref).options.deleteAndReconnect;
			if(deleteAndReconnect) {
				TaggableObject recipeTo = taggableObjectsReadService.getMandatory(ref);
				failIfCannotDeleteAndReconnect((SerializedRecipe) recipeTo, authCtx);
			}
		}
	}
	
	/** This method needs to be in sync with rewireAroundRecipe */
	private void failIfCannotDeleteAndReconnect(SerializedRecipe targetRecipe, AuthCtx authCtx) throws IOException, CodedException, DKUSecurityException {
		// The checks are read-only: they look at the graph and settings before anything is
		// changed.
		ProjectFlowGraph flowGraph = flowGraphService.getProjectGraphUnsafe(targetRecipe.getProjectKey());
		List<RecipeInput> targetInputs = targetRecipe.getFlatInputs();
		
		if(targetInputs.isEmpty()) {
			throw ErrorContext.iae("Cannot do delete and reconnect on a recipe with no inputs");
		} 
		if(targetInputs.size() > 1) {
			throw ErrorContext.iae("Cannot do delete and reconnect on a recipe that has multiple inputs");
		}

		final RecipeInput targetInput = targetInputs.get(0);
		// The list was already checked to have exactly one element, so this only guards against a
		// null element.
		if (targetInput == null) { // Should not happen
			throw ErrorContext.iae("Failed trying to do delete and reconnect on a recipe as input was null");
		}
		
		AnyLoc predecessorLoc = targetInput.getLoc(targetRecipe.getProjectKey());
		// The input is looked up among the graph's dataset nodes by full name. An input that is
		// not a dataset, such as a folder, is absent and rejected.
		FlowDataset predecessorFlowDataset = flowGraph.datasets.get(predecessorLoc.getFullName());
		if(predecessorFlowDataset == null) {
			throw ErrorContext.iae("Cannot do delete and reconnect if the input to the recipe is not a dataset");
		}
		Dataset predecessorDataset = datasetAccessService.getMandatory(predecessorLoc.getProjectKey(), predecessorLoc.getId());
		
		FlowRecipe flowRecipe = flowGraph.getRecipe(targetRecipe.getProjectKey(), targetRecipe.getId());
		// Starts from the other readers of the input dataset, with the target excluded. For
		// example, if A feeds both R (the target) and T, and R's output B also feeds T, then
		// rewiring would make T read A twice, so adding T below fails and the operation is
		// rejected.
		Set<String> successorRecipeIdsSoFar = predecessorFlowDataset.getSuccessors().stream()
																				    .filter(FlowRecipe.class::isInstance)
																				    .map(FlowRecipe.class::cast)
																				    .map(recipe -> recipe.getFullId())	
																				    .filter(id -> !targetRecipe.getFullId().equals(id)) 
																				    .collect(Collectors.toSet());
		final SerializedProject serializedProject = projectsService.getMandatoryUnsafe(targetRecipe.getProjectKey());
		doForEachSuccessorRecipe(flowRecipe, (successorRecipe, successorDsLocation) -> {
			// Checking that the target datasets are not shared
			Dataset successorDataset = datasetAccessService.getMandatoryUnsafe(targetRecipe.getProjectKey(), successorDsLocation.getId());
			Set<String> projectsExposedTo = serializedProject.exposedObjects.getProjectsExposedTo(ITaggingService.TaggableType.DATASET, successorDataset.getName());
			if(!projectsExposedTo.isEmpty()) {
				throw ErrorContext.iae("Cannot do delete and reconnect as a successor dataset is shared");
			}
			
			// The output dataset's type must equal the input dataset's type, because readers are
			// switched from one to the other.
			if(!successorDataset.getType().equals(predecessorDataset.getType())) {
				throw ErrorContext.iae("Cannot do delete and reconnect as dataset types do not match");
			}	
			
			// Checking that the user is allowed to modify the successor recipe
			recipesSaveService.failIfNotAllowed(successorRecipe.getModel(), authCtx, null);
			
			// Checking that targets of the reconnection are not the same recipe
			if(!successorRecipeIdsSoFar.add(successorRecipe.getFullId())) {
				throw ErrorContext.iae("Cannot do delete and reconnect as reconnected datasets would feed into the same recipe");
			}
			
			// Checking that the successor recipe has no driving input
			SerializedRecipe serializedRecipe = recipesDAO.getOrNullUnsafe(successorRecipe.getProjectKey(), successorRecipe.getName());
			// A successor whose stored inputs contain this role key is rejected; the error message
			// calls such an input a driving dataset.
			if(serializedRecipe != null && serializedRecipe.getInputsUnsafe().containsKey("veloop")) {
				throw ErrorContext.iae("Cannot do delete and reconnect as one of the successor datasets is a driving dataset");
			}
		});
	}
	
	/**
	 * Stops sharing the given objects into targetProjectKey, inside one write transaction. Items
	 * not available in the target are skipped. Each remaining item needs MANAGE_EXPOSED_ELEMENTS
	 * on its source project or WRITE_CONF on the target, and a refusal throws before anything is
	 * committed. Dependents in the target are then deleted, the items are unshared, and the graph
	 * cache is invalidated.
	 */
	public void stopExposeObjects_NT(AuthCtx authCtx, Set<TaggableObjectRef> items, String targetProjectKey) throws Exception {
		Set<TaggableObjectRef> itemsToStopSharing = new HashSet<>();
		try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			for (TaggableObjectRef item : items) {
				AnyLoc loc = item.getLoc().resolved();
				// An item already not available in the target project needs no unsharing and is
				// skipped silently.
				if (!projectsService.isObjectAvailableInProject(new SmartObjectRef(loc.getProjectKey(), item.type, loc.getId()), targetProjectKey)) {
					continue;
				}
				
				if (!permissionsService.hasProjectPrivilege(authCtx, loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS)
						&& !permissionsService.hasProjectPrivilege(authCtx, targetProjectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
					throw new UnauthorizedException("Not enough permission to stop sharing object " + loc +  " from project " + targetProjectKey, "project-authorization-failure");
				}
				itemsToStopSharing.add(item);
			}

			for (TaggableObjectRef item : itemsToStopSharing) {
				// Impact is assessed from the target project with no ignored set, using the
				// four-argument overload.
				DeletionImpact impact = computeDeletionImpact(targetProjectKey, taggableObjectsReadService.getMandatory(item), null, null, authCtx);
				// Recipes and labeling tasks are filtered to the target project, while the explore
				// settings and saved models below are deleted as listed.
				Set<ImpactedRecipe> recipesToDelete = impact.deletedRecipes.stream().filter(recipe -> recipe.projectKey.equals(targetProjectKey)).collect(Collectors.toSet());
				for (ImpactedRecipe recipe : recipesToDelete) {
					recipesSaveService.delete(authCtx, recipe.projectKey, recipe.name);
				}
				Set<ImpactedLabelingTask> labelingTasksToDelete = impact.deletedLabelingTasks.stream().filter(labelingTask -> labelingTask.projectKey.equals(targetProjectKey)).collect(Collectors.toSet());
				for (ImpactedLabelingTask labelingTask : labelingTasksToDelete) {
					labelingTasksCRUDService.delete(authCtx, labelingTask.projectKey, labelingTask.id, null);
				}
				Set<ImpactedExploreSettings> exploreSettingsToDelete = impact.deletedExploreSettings;
				for (ImpactedExploreSettings exploreSettings : exploreSettingsToDelete) {
					exploreService.delete(exploreSettings.projectKey, exploreSettings.datasetSmartName);
				}
				Set<ImpactedSavedModel> savedModelsToDelete = impact.deletedSavedModels;
				for (ImpactedSavedModel savedModel : savedModelsToDelete) {
					savedModelsCRUDService.performDeletion(authCtx, savedModel.projectKey, savedModel.id, null);
				}
			}
			
			// The unshare call is skipped when every item was filtered out, but the commit still
			// runs.
			if (!itemsToStopSharing.isEmpty()) {
				exposedObjectsService.unshare(authCtx, itemsToStopSharing, targetProjectKey);
			}
			t.commit("Updated exposed objects");
		}
		flowGraphService.invalidateCache();
	}

	/**
	 * Variant without a request item, so delete-and-reconnect never applies. contextProjectKey is
	 * passed through as given, even when null. Agent tools, agent reviews, knowledge banks and
	 * semantic models have no case here and get only the generic impact.
	 */
	public DeletionImpact computeDeletionImpact(@Nullable String contextProjectKey, TaggableObject to, Set<TaggableObjectRef> ignored, AuthCtx authCtx) throws Exception {
		DeletionImpact impact = null;
		ITaggingService.TaggableType type = to.getTaggableType();
		type.assertNotFakeType();
		switch(type) {
		case DATASET: {
			SerializedDataset sd = (SerializedDataset) to;
			Dataset ds = Dataset.fromSerializedUnsafe(sd);
			// Uses the dataset service's four-argument impact method, which takes no reconnect
			// flag.
			impact = datasetsDeletionService.computeDeletionImpact(authCtx, contextProjectKey, ds, ignored);
			break;
		}
		case MANAGED_FOLDER:
			impact = managedFoldersService.computeDeletionImpact(authCtx, contextProjectKey, to.getProjectKey(), to.getId(), ignored);
			break;
		case STREAMING_ENDPOINT:
			impact = streamingEndpointService.computeDeletionImpact(authCtx, contextProjectKey, to.getProjectKey(), to.getId(), ignored);
			break;
		case SAVED_MODEL:
			impact = savedModelsCRUDService.computeDeletionImpact(authCtx, contextProjectKey, to.getProjectKey(), to.getId(), ignored);
			break;
		case MODEL_EVALUATION_STORE:
			impact = modelEvaluationStoresCRUDService.computeDeletionImpact(authCtx, contextProjectKey, to.getProjectKey(), to.getId(), ignored);
			break;
		case LABELING_TASK:
			impact = labelingTasksCRUDService.computeDeletionImpact(authCtx, to.getProjectKey(), to.getId(), ignored);
			break;
		case CODE_STUDIO:
			impact = codeStudioObjectsService.computeDeletionImpact(authCtx, to.getProjectKey(), to.getId(), ignored);
			break;
		case LAMBDA_SERVICE:
		case PROJECT:
			// As in the other overload, LAMBDA_SERVICE throws with the projects message.
			throw new IllegalArgumentException("Impossible to delete projects this way");
		case DATA_COLLECTION:
			throw new IllegalArgumentException("Impossible to delete data collections this way");
		default:
			break;
		}
		if (impact == null) {
			impact = new DeletionImpact();
		}
		genericDeletionImpact(contextProjectKey, to, impact, ignored, authCtx);
		return impact;
	}
	
}
