/*
 * Keeps the Agent Management assets of a KnownAgent in step with its settings: a tool inference
 * recipe and output dataset fed by the agent's logs dataset, a daily scenario that runs those
 * recipes, and the conversation and conversation-traits datasets with their recipes.
 * synchronizeToolInference_T works inside the current write transaction; it reuses, rebuilds,
 * moves or drops the tool inference recipe, updates agent.toolInferenceRecipeId, and returns a
 * superseded recipe that it has only checked for deletion. cleanupPreviousRecipes_NT must run with
 * no attached transaction and deletes such recipes and their outputs, repeating the same checks
 * through prepareToolInferenceDeletion_T. setupConversationDatasets_T only creates missing
 * conversation datasets, giving each a DAY partitioning derived from its input.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.DimensionDependencyType;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.SDep;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.mira.conversationkpi.ConversationBusinessKPIRecipeMeta;
import com.daltetra.dip.mira.conversationkpi.ConversationBusinessKPIRecipePayloadParams;
import com.daltetra.dip.mira.conversationkpi.ConversationBusinessKPIRecipeSchemaComputer;
import com.daltetra.dip.mira.conversationreassembler.ConversationReassemblerRecipeMeta;
import com.daltetra.dip.mira.conversationreassembler.ConversationReassemblerRecipePayloadParams;
import com.daltetra.dip.mira.conversationreassembler.ConversationReassemblerRecipeSupport;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.toolinference.MiraToolInferenceRecipePayloadParams;
import com.daltetra.dip.mira.toolinference.MiraToolInferenceRecipeSupport;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.NoParams;
import com.daltetra.dip.recipes.services.PDepsFixuper;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner;
import com.daltetra.dip.scheduler.steps.RunToolInferenceRecipesStepRunner;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.triggers.TemporalTriggerRunner;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionImpact;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionRequestItem;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionResult;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.WRITE_CONF;

/**
 * Creates and synchronizes Agent Management-owned assets.
 */
@Service
public class MiraManagedFlowSetupService {

	/**
	 * Id of the per-project scenario; because its presence is checked before creating, each
	 * project gets at most one such scenario from this service.
	 */
	public static final String TOOL_INFERENCE_SCENARIO_ID = "agent-management-tool-inference";
	/**
	 * Dimension name used for derived datasets when the input has no single DAY time dimension
	 * whose name could be reused.
	 */
	private static final String DEFAULT_DAY_DIMENSION = "dku_agent_logging_day";
	private static final String TOOL_INFERENCE_STEP_ID = "run-tool-inference-recipes";

	/**
	 * Read once when the class loads, default 2; used as the window size of the conversation
	 * recipe's time-range dependency, as fromOffset and, negated, as toOffset (2 and -2 by
	 * default).
	 */
	static final int CONVERSATION_WINDOW_DAYS = DKUApp.getParams().getIntParam(
			"dku.agentmanagement.conversations.windowDays",
			2);

	@Autowired private MiraInfrasDAO infrasDAO;
	@Autowired private DatasetsDAO datasetsDAO;
	@Autowired private RecipesDAO recipesDAO;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private ManagedDatasetsCreationService managedDatasetsCreationService;
	@Autowired private DatasetSaveService datasetSaveService;
	@Autowired private RecipeSaveService recipeSaveService;
	@Autowired private TaggableObjectsDeletionService deletionService;
	@Autowired private TransactionService transactionService;
	@Autowired private ScenariosService scenariosService;

	/**
	 * Returns null when nothing needs deleting, or a recipe that no longer belongs to the agent:
	 * the old one when the logs dataset was cleared or moved to another project. Mutates
	 * agent.toolInferenceRecipeId, so the agent must be saved by the caller for the change to
	 * stick.
	 */
	public @Nullable SerializedRecipe synchronizeToolInference_T(AuthCtx authCtx, KnownAgent agent) throws Exception {
		TransactionContext.retrieveWrite();
		// A blank id means no recipe yet; an id pointing to a deleted recipe is treated the same
		// way, so a new recipe gets created.
		SerializedRecipe oldRecipe = StringUtils.isBlank(agent.toolInferenceRecipeId) ? null :
				recipesDAO.getOrNullUnsafe(AnyLoc.resolveFull(agent.toolInferenceRecipeId));
		// Stops the agent from rewriting or deleting an unrelated recipe that its stored id
		// happens to name.
		if (oldRecipe != null) {
			Preconditions.checkArgument("agentmgmt_tool_inference".equals(oldRecipe.type),
					"The agent's tool inference recipe has an unexpected type");
		}
		// With no logs dataset the recipe is not deleted here, but prepareToolInferenceDeletion_T
		// throws now if its deletion would be blocked, so the id is only cleared when the later
		// cleanup can succeed.
		if (StringUtils.isBlank(agent.targetDatasetId)) {
			if (oldRecipe != null) prepareToolInferenceDeletion_T(authCtx, oldRecipe);
			agent.toolInferenceRecipeId = null;
			return oldRecipe;
		}
		// Infrastructures without unified traces leave any existing recipe and the agent's id
		// untouched; only the scenario is ensured.
		if (!infrasDAO.getMandatoryUnsafe(agent.infrastructureName).supportsUnifiedTrace()) {
			if (oldRecipe != null) ensureToolInferenceScenario_T(authCtx, oldRecipe.projectKey);
			return null;
		}
		// Fast path: nothing is rebuilt when the recipe still reads the agent's logs dataset, its
		// output dataset exists, and no all_available dependency lacks acceptMissingInput=true.
		// For example an all_available dep with null params forces a rebuild, which then adds the
		// flag below, so the next sync takes this path.
		if (oldRecipe != null &&
				oldRecipe.getSingleInput("main").getLoc(oldRecipe.projectKey).getFullName().equals(agent.targetDatasetId) &&
				datasetsDAO.getOrNullUnsafe(oldRecipe.getSingleOutput("main").getLoc(oldRecipe.projectKey)) != null &&
				oldRecipe.getSingleInput("main").deps.stream().noneMatch(dep -> "all_available".equals(dep.func)
						&& (dep.params == null || !Boolean.parseBoolean(dep.params.get("acceptMissingInput"))))) {
			ensureToolInferenceScenario_T(authCtx, oldRecipe.projectKey);
			return null;
		}
		AnyLoc inputLoc = AnyLoc.resolveFull(agent.targetDatasetId);
		String projectKey = inputLoc.getProjectKey();
		// The privilege check is done in the logs dataset's project before any object is created
		// or changed there.
		permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
		SerializedDataset inputDataset = datasetsDAO.getMandatoryUnsafe(inputLoc);
		// A recipe is only kept within its own project; if the logs dataset moved to another
		// project, a new recipe is built there and the old one is checked for deletion and
		// returned.
		boolean keepRecipe = oldRecipe != null && projectKey.equals(oldRecipe.projectKey);
		if (oldRecipe != null && !keepRecipe) prepareToolInferenceDeletion_T(authCtx, oldRecipe);

		// The old payload is carried over even into a new recipe, so settings beyond the infra and
		// agent ids survive a move; those two are always overwritten.
		MiraToolInferenceRecipePayloadParams params = oldRecipe == null ? new MiraToolInferenceRecipePayloadParams() :
				(MiraToolInferenceRecipePayloadParams) JSON.parse(recipesDAO.getPayloadOrNull(oldRecipe.projectKey, oldRecipe.name),
						MiraToolInferenceRecipePayloadParams.class);
		params.infraName = agent.infrastructureName;
		params.agentId = agent.id;

		// A kept recipe is reloaded by project and name and edited in place; project, type and
		// params are reset either way.
		SerializedRecipe recipe = keepRecipe ? recipesDAO.getMandatory(oldRecipe.projectKey, oldRecipe.name) : new SerializedRecipe();
		recipe.projectKey = projectKey;
		recipe.type = "agentmgmt_tool_inference";
		recipe.params = new NoParams();
		// The input ref is overwritten for a kept recipe too, so it follows a change of logs
		// dataset within the same project.
		RecipeInput input = keepRecipe ? recipe.getSingleInput("main") : recipe.addInput("main", inputLoc.getSmartName(projectKey));
		input.ref = inputLoc.getSmartName(projectKey);
		// Dependencies are rebuilt: the old ones survive only if the old and new inputs share the
		// same partitioning, since they refer to its dimensions.
		input.deps.clear();

		if (oldRecipe != null) {
			RecipeInput oldInput = oldRecipe.getSingleInput("main");
			SerializedDataset oldDataset = datasetsDAO.getOrNullUnsafe(oldInput.getLoc(oldRecipe.projectKey));
			// Objects.equals also matches two null partitionings, so unpartitioned to
			// unpartitioned keeps the deps; the deep copy keeps the new recipe from sharing SDep
			// objects with oldRecipe.
			if (oldDataset != null && Objects.equals(oldDataset.partitioning, inputDataset.partitioning)) {
				input.deps.addAll(JSON.deepCopy(oldInput).deps);
			}
		}
		// An output is created for every new recipe, and for a kept recipe only when its output
		// dataset has gone missing.
		if (!keepRecipe || datasetsDAO.getOrNullUnsafe(recipe.getSingleOutput("main").getLoc(projectKey)) == null) {
			ManagedDatasetsCreationService.ManagedDatasetCreationSettings creationSettings = new ManagedDatasetsCreationService.ManagedDatasetCreationSettings();
			// The output is created on the logs dataset's connection; a dataset without one stops
			// the sync with this message.
			creationSettings.connectionId = inputDataset.getParams().getConnection();
			Preconditions.checkArgument(StringUtils.isNotBlank(creationSettings.connectionId),
					"The fetched logs dataset must have a connection to create the tool inference output");
			String outputName = datasetSaveService.transmogrifyName(projectKey,
					MiraUtils.buildDatasetBaseName(agent.infrastructureName, agent.id, "agent") + "_tool_inference_status");
			Dataset output = Dataset.fromSerialized(managedDatasetsCreationService.create(authCtx, projectKey, outputName, creationSettings));
			output.setSchema(MiraToolInferenceRecipeSupport.computeOutputSchema());
			datasetSaveService.save(output.getDatasetLoc(), output.serialize(), authCtx);
			// A kept recipe just points its output at the new dataset; a new recipe takes a name
			// derived from the output and keeps the old output's appendMode, defaulting to append
			// when there was no old recipe.
			if (keepRecipe) {
				recipe.getSingleOutput("main").ref = outputName;
			} else {
				recipe.name = recipeSaveService.transmogrifyName(projectKey, "compute_" + outputName);
				recipe.addOutput("main", outputName, oldRecipe == null || oldRecipe.getSingleOutput("main").appendMode);
			}
		}
		// The fixuper runs once inputs and outputs are final; the loop after it then sets
		// acceptMissingInput on every all_available dep, which is exactly what the fast path
		// requires.
		new PDepsFixuper().fixupInPlace(recipe);
		for (SDep dep : input.deps) {
			if ("all_available".equals(dep.func)) {
				if (dep.params == null) dep.params = new java.util.LinkedHashMap<>();
				dep.params.put("acceptMissingInput", "true");
			}
		}
		if (keepRecipe) recipeSaveService.save(authCtx, projectKey, recipe, JSON.pretty(params));
		else recipeSaveService.create(authCtx, projectKey, recipe, JSON.pretty(params));
		// The id is updated before the scenario is ensured in the recipe's current project.
		agent.toolInferenceRecipeId = recipe.getFullId();
		ensureToolInferenceScenario_T(authCtx, projectKey);
		// A kept recipe is never returned for cleanup, since it is the agent's live recipe.
		return keepRecipe ? null : oldRecipe;
	}

	/**
	 * Checks that a tool inference recipe and its output can be deleted and returns the current
	 * objects keyed by deletion request, in recipe-then-output order; nothing is deleted here. A
	 * recipe or output that no longer exists is skipped, so the map may be empty.
	 */
	private Map<DeletionRequestItem, TaggableObject> prepareToolInferenceDeletion_T(
			AuthCtx authCtx, SerializedRecipe recipe) throws Exception {
		Map<DeletionRequestItem, TaggableObject> objects = new java.util.LinkedHashMap<>();
		AnyLoc outputLoc = recipe.getSingleOutput("main").getLoc(recipe.projectKey);
		// The output is deleted with its data, so it must never be the logs dataset the recipe
		// reads.
		Preconditions.checkArgument(!outputLoc.equals(recipe.getSingleInput("main").getLoc(recipe.projectKey)),
				"The tool inference output must not be its input dataset");

		DeletionRequestItem outputRequest = new DeletionRequestItem(
				outputLoc.getProjectKey(), ITaggingService.TaggableType.DATASET, outputLoc.getId());
		// Links between the recipe and its own output are ignored, so only outside uses of the
		// output count as impact.
		Set<TaggableObjectRef> ignoredDependencies = Set.of(
				new TaggableObjectRef(recipe),
				new TaggableObjectRef(outputLoc.getProjectKey(), ITaggingService.TaggableType.DATASET, outputLoc.getId()));

		SerializedRecipe currentRecipe = recipesDAO.getOrNullUnsafe(recipe.projectKey, recipe.name);
		if (currentRecipe != null) {
			DeletionRequestItem recipeRequest = new DeletionRequestItem(
					recipe.projectKey, ITaggingService.TaggableType.RECIPE, recipe.name);
			deletionService.failIfCannotDelete(recipeRequest, authCtx);
			// The stored recipe must still match the snapshot passed in; any edit since it was
			// read aborts the deletion rather than removing changed work.
			Preconditions.checkState(JSON.jsonEquals(recipe, currentRecipe),
					"Tool inference recipe changed during dataset setup");
			objects.put(recipeRequest, currentRecipe);
		}
		SerializedDataset output = datasetsDAO.getOrNullUnsafe(outputLoc);
		if (output != null) {
			deletionService.failIfCannotDelete(outputRequest, authCtx);
			DeletionImpact impact = deletionService.computeDeletionImpact(
					outputLoc.getProjectKey(), output, outputRequest, ignoredDependencies, authCtx);
			// Deletion is refused if it would cascade to other objects, unshare the dataset, or
			// affect any other project, including ones the user cannot access.
			Preconditions.checkArgument(impact.toDeletedRefs().isEmpty()
							&& impact.toUnshare.isEmpty()
							&& impact.exposedToProjects.isEmpty()
							&& impact.exposedToUnaccessibleProjects.isEmpty(),
					"Tool inference output %s is used by other objects; remove these dependencies " +
							"before changing the log dataset", outputLoc.getFullName());
			outputRequest.options.dropData = true;
			objects.put(outputRequest, output);
		}
		return objects;
	}

	/**
	 * Deletes each given recipe and its output outside any transaction; null entries are skipped.
	 * The first failure throws and the remaining recipes are left untouched.
	 */
	public void cleanupPreviousRecipes_NT(AuthCtx authCtx, Collection<SerializedRecipe> recipes) throws Exception {
		TransactionContext.assertNoAttachedTransaction();
		for (SerializedRecipe recipe : recipes) {
			if (recipe == null) {
				continue;
			}
			Map<DeletionRequestItem, TaggableObject> objects;
			// The checks are redone against current state in a read transaction, which is closed
			// before deletion starts.
			try (Transaction t = transactionService.beginRead()) {
				objects = prepareToolInferenceDeletion_T(authCtx, recipe);
			}
			// Every object being deleted is ignored as a dependency, so the recipe and output do
			// not block each other.
			Set<TaggableObjectRef> ignoredDependencies = objects.values().stream()
					.map(TaggableObjectRef::new)
					.collect(Collectors.toSet());
			DeletionResult result = deletionService.delete_NT(objects.keySet(), objects, recipe.projectKey, ignoredDependencies, authCtx);
			// Any fatal result, an ERROR severity or any per-item error counts as failure, so
			// partial deletions are reported.
			if (result.anyFatal() ||
					result.maxSeverity == InfoMessage.Severity.ERROR ||
					result.deletionItemErrors != null && !result.deletionItemErrors.isEmpty()) {
				throw new IllegalStateException("Agent settings were saved, but the previous tool inference recipe or output could not be deleted: "
						+ result.report());
			}
		}
	}

	/**
	 * Creates the daily tool inference scenario when the project lacks one; an existing scenario
	 * is left as it is, whatever its triggers or steps.
	 */
	private void ensureToolInferenceScenario_T(AuthCtx authCtx, String projectKey) throws Exception {
		if (scenariosService.getOrNullUnsafe(projectKey, TOOL_INFERENCE_SCENARIO_ID) != null) {
			return;
		}
		// Random start time between 01:00 and 04:59
		int minuteInWindow = ThreadLocalRandom.current().nextInt(4 * 60);
		// nextInt(240) yields 0 to 239, so for example 137 gives 03:17 and 239 gives 04:59;
		// projects thus get different start times within the window.
		int hour = 1 + minuteInWindow / 60;
		int minute = minuteInWindow % 60;
		Trigger trigger = new Trigger()
				.withId("daily")
				.withType(TemporalTriggerRunner.META.getType())
				.withName("Daily")
				.withActive(true)
				.withDelay(5)
				.withParams(TemporalTriggerRunner.TemporalTriggerParams.daily(hour, minute, "SERVER"));
		Step step = new Step()
				.withId(TOOL_INFERENCE_STEP_ID)
				.withType(RunToolInferenceRecipesStepRunner.META.getType())
				.withName("Run tool inference recipes")
				.withParams(new RunToolInferenceRecipesStepRunner.RunToolInferenceRecipesStepParams());
		Scenario scenario = new Scenario()
				.withProjectKey(projectKey)
				.withId(TOOL_INFERENCE_SCENARIO_ID)
				.withType("step_based")
				.withName("Run Agent Management tool inference")
				.withActive(true)
				.withTriggers(trigger)
				.withParams(new StepBasedScenarioRunner.StepBasedScenarioParams().withSteps(step));
		scenariosService.create(authCtx, projectKey, scenario);
	}

	/**
	 * Does nothing unless the infrastructure auto-deploys the conversation assembler and the agent
	 * has a logs dataset. Only missing datasets are created; assigned ones that still exist are
	 * reused as they are, and the agent's ids are updated for new ones.
	 */
	public void setupConversationDatasets_T(AuthCtx authCtx, KnownAgent agent) throws Exception {
		TransactionContext.retrieveWrite();
		AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(agent.infrastructureName);
		if (!infra.autoDeployConversationAssembler || StringUtils.isBlank(agent.targetDatasetId)) {
			return;
		}
		AnyLoc logsLoc = AnyLoc.resolveFull(agent.targetDatasetId);
		permissionsService.checkProjectPrivileges(authCtx, logsLoc.getProjectKey(), WRITE_CONF);
		SerializedDataset logsDataset = datasetsDAO.getMandatoryUnsafe(logsLoc);

		SerializedDataset conversationDataset = getAssignedDataset(agent.conversationsDatasetId);
		if (conversationDataset == null) {
			conversationDataset = createConversationDatasetAndRecipe(authCtx, agent, logsDataset);
			agent.conversationsDatasetId = conversationDataset.getFullName();
		}
		// The traits dataset is built from the conversation dataset, whether that was just created
		// or already assigned.
		SerializedDataset conversationTraitsDataset = getAssignedDataset(agent.conversationTraitsDatasetId);
		if (conversationTraitsDataset == null) {
			conversationTraitsDataset = createConversationTraitsDatasetAndRecipe(authCtx, agent, conversationDataset);
			agent.conversationTraitsDatasetId = conversationTraitsDataset.getFullName();
		}
		// Every CONVERSATION KPI is pointed at the traits dataset, even when that dataset already
		// existed; a null list counts as empty and null entries are skipped.
		for (BusinessKPI kpi : agent.businessKPIs == null ? List.<BusinessKPI>of() : agent.businessKPIs) {
			if (kpi != null && kpi.type == BusinessKPI.Type.CONVERSATION) {
				kpi.datasetId = agent.conversationTraitsDatasetId;
			}
		}
	}

	/**
	 * Returns null both for a blank id and for an id whose dataset no longer exists, so either
	 * case leads to recreation.
	 */
	private @Nullable SerializedDataset getAssignedDataset(String datasetId) throws Exception {
		return StringUtils.isBlank(datasetId) ? null : datasetsDAO.getOrNullUnsafe(AnyLoc.resolveFull(datasetId));
	}

	/**
	 * Creates the conversation dataset in the logs dataset's project, with a reassembler recipe
	 * from the logs to it, and returns the saved dataset.
	 */
	private SerializedDataset createConversationDatasetAndRecipe(
			AuthCtx authCtx, KnownAgent agent, SerializedDataset logsDataset) throws Exception {
		AnyLoc logsLoc = AnyLoc.resolveFull(logsDataset.getFullName());
		String outputName = datasetSaveService.transmogrifyName(logsLoc.getProjectKey(),
				MiraUtils.buildDatasetBaseName(agent.infrastructureName, agent.id, "agent") + "_conversations");
		ConversationReassemblerRecipePayloadParams payload = new ConversationReassemblerRecipePayloadParams();
		// The payload is first adapted to the logs schema, and the output schema is then computed
		// from that adapted payload, so the order of these calls matters.
		ConversationReassemblerRecipeSupport.adaptParamsToInputSchema(logsDataset.getSchema(), payload);
		Schema outputSchema = ConversationReassemblerRecipeSupport.computeOutputSchema(logsDataset.getSchema(), payload);
		PartitioningScheme partitioning = createDayPartitioning(logsDataset.partitioning);
		SerializedDataset outputDataset = createManagedDataset(authCtx, logsLoc.getProjectKey(), outputName,
				logsDataset, outputSchema, partitioning);

		SerializedRecipe recipe = new SerializedRecipe();
		recipe.projectKey = logsLoc.getProjectKey();
		recipe.name = recipeSaveService.transmogrifyName(recipe.projectKey, "assemble_" + outputName);
		recipe.type = ConversationReassemblerRecipeMeta.META.getType();
		recipe.params = new ContainerRecipeParams();
		recipe.addInput("main", logsLoc.getSmartName(recipe.projectKey));
		// The conversation output is created with append mode off.
		recipe.addOutput("main", outputName, false);
		new PDepsFixuper().fixupInPlace(recipe);
		// Runs after the fixuper so that the window dependency replaces the dependencies it
		// produced.
		configureConversationWindowDependency(recipe, logsDataset, outputDataset);
		recipeSaveService.create(authCtx, recipe.projectKey, recipe, JSON.pretty(payload));
		return outputDataset;
	}

	/**
	 * Replaces the recipe's input dependencies with a single time-range dependency spanning
	 * CONVERSATION_WINDOW_DAYS around each output day, but only when both datasets have a single
	 * DAY time dimension. Otherwise the dependencies are left as they were, with a warning only
	 * when the input is partitioned.
	 */
	private void configureConversationWindowDependency(SerializedRecipe recipe, SerializedDataset inputDataset,
			SerializedDataset outputDataset) {
		TimeDimension inputDimension = inputDataset.partitioning != null && inputDataset.partitioning.isSingleDimension() ?
				inputDataset.partitioning.getSingleTimeDimension() : null;
		TimeDimension outputDimension = outputDataset.partitioning != null && outputDataset.partitioning.isSingleDimension() ?
				outputDataset.partitioning.getSingleTimeDimension() : null;
		if (inputDimension == null || inputDimension.mappedPeriod != TimeDimension.Period.DAY
				|| outputDimension == null || outputDimension.mappedPeriod != TimeDimension.Period.DAY) {
			if (inputDataset.isPartitioned()) {
				logger.warnV("Could not configure the conversation window dependency from %s to %s: both datasets must use a single DAY dimension",
						inputDataset.getFullName(), outputDataset.getFullName());
			}
			return;
		}
		SDep dependency = new SDep(
				outputDataset.getId(),
				inputDimension.getName(),
				outputDimension.getName(),
				DimensionDependencyType.TIME_RANGE.getType());
		dependency.params.put("fromMode", "RELATIVE_OFFSET");
		dependency.params.put("fromGranularity", "DAY");
		dependency.params.put("fromOffset", Integer.toString(CONVERSATION_WINDOW_DAYS));
		dependency.params.put("toGranularity", "DAY");
		dependency.params.put("toOffset", Integer.toString(-CONVERSATION_WINDOW_DAYS));

		RecipeInput recipeInput = recipe.getSingleInput("main");
		recipeInput.deps.clear();
		recipeInput.deps.add(dependency);
	}

	/**
	 * Creates the traits dataset in the conversation dataset's project, which is checked
	 * separately since an assigned conversation dataset may live in another project than the logs.
	 * Its recipe keeps the fixuper's default dependencies, with no window.
	 */
	private SerializedDataset createConversationTraitsDatasetAndRecipe(
			AuthCtx authCtx, KnownAgent agent, SerializedDataset conversationDataset) throws Exception {
		AnyLoc conversationLoc = AnyLoc.resolveFull(conversationDataset.getFullName());
		permissionsService.checkProjectPrivileges(authCtx, conversationLoc.getProjectKey(), WRITE_CONF);
		String outputName = datasetSaveService.transmogrifyName(conversationLoc.getProjectKey(),
				MiraUtils.buildDatasetBaseName(agent.infrastructureName, agent.id, "agent") + "_conversation_traits");
		PartitioningScheme partitioning = createDayPartitioning(conversationDataset.partitioning);
		SerializedDataset outputDataset = createManagedDataset(authCtx, conversationLoc.getProjectKey(),
				outputName, conversationDataset,
				ConversationBusinessKPIRecipeSchemaComputer.computeOutputSchema(), partitioning);

		ConversationBusinessKPIRecipePayloadParams payload =
				new ConversationBusinessKPIRecipePayloadParams();
		payload.infraName = agent.infrastructureName;
		payload.agentId = agent.id;
		SerializedRecipe recipe = new SerializedRecipe();
		recipe.projectKey = conversationLoc.getProjectKey();
		recipe.name = recipeSaveService.transmogrifyName(recipe.projectKey, "compute_" + outputName);
		recipe.type = ConversationBusinessKPIRecipeMeta.META.getType();
		recipe.params = new NoParams();
		recipe.addInput("main", conversationLoc.getSmartName(recipe.projectKey));
		recipe.addOutput("main", outputName, false);
		new PDepsFixuper().fixupInPlace(recipe);
		recipeSaveService.create(authCtx, recipe.projectKey, recipe, JSON.pretty(payload));
		return outputDataset;
	}

	/**
	 * Creates a managed dataset on the input dataset's connection, applies the partitioning and a
	 * copy of the schema, and returns the dataset as saved. A blank connection fails before
	 * anything is created.
	 */
	private SerializedDataset createManagedDataset(AuthCtx authCtx, String projectKey, String outputName,
			SerializedDataset inputDataset, Schema schema, PartitioningScheme partitioning) throws Exception {
		ManagedDatasetsCreationService.ManagedDatasetCreationSettings creationSettings =
				new ManagedDatasetsCreationService.ManagedDatasetCreationSettings();
		creationSettings.connectionId = inputDataset.getParams().getConnection();
		Preconditions.checkArgument(StringUtils.isNotBlank(creationSettings.connectionId),
				"Dataset %s must have a connection to create its derived Agent Management dataset",
				inputDataset.getFullName());
		Dataset output = Dataset.fromSerialized(managedDatasetsCreationService.create(authCtx, projectKey, outputName, creationSettings));
		output.setPartitioningScheme(partitioning);
		// The copy is what doTheUglyPartitioningDance and the per-dataset fixup adjust and what
		// gets stored, while the schema passed in stays as the caller gave it.
		Schema physicalSchema = schema.getCopy();
		ManagedDatasetsHelper.doTheUglyPartitioningDance(output, physicalSchema, schema);
		com.daltetra.dip.coremodel.InfoMessage.InfoMessages fixupMessages =
				output.fixupSchemaPerDatasetConstraint(authCtx, physicalSchema);
		// Fatal fixup messages abort the creation; non-fatal ones are only logged and the adjusted
		// schema is still saved.
		if (fixupMessages.anyFatal()) {
			throw ErrorContext.isef("Failed to adapt schema for derived Agent Management dataset %s: %s",
					output.getDatasetLoc(), fixupMessages.report());
		}
		if (fixupMessages.anyMessage) {
			logger.warnV("Schema fixup for derived Agent Management dataset %s returned messages: %s",
					output.getDatasetLoc(), fixupMessages.report());
		}
		output.setSchema(physicalSchema);
		return datasetSaveService.save(output.getDatasetLoc(), output.serialize(), authCtx).value;
	}

	/**
	 * Always returns a DAY time partitioning; it reuses the input's dimension name when the input
	 * has one DAY time dimension, so an input partitioned by a single DAY dimension "day" yields
	 * "day", while an HOUR or unpartitioned input yields the default name.
	 */
	private PartitioningScheme createDayPartitioning(PartitioningScheme inputPartitioning) {
		String dimensionName = DEFAULT_DAY_DIMENSION;
		if (inputPartitioning != null && inputPartitioning.isSingleDimension() &&
				inputPartitioning.getSingleDimension() instanceof TimeDimension) {
			TimeDimension inputDimension = (TimeDimension) inputPartitioning.getSingleDimension();
			if (inputDimension.mappedPeriod == TimeDimension.Period.DAY) {
				dimensionName = inputDimension.getName();
			}
		}
		PartitioningScheme partitioning =
				PartitioningScheme.createTimePartitioningScheme(dimensionName, TimeDimension.Period.DAY);
		// Requested partitions that are missing are to be considered empty in the derived dataset.
		partitioning.setConsiderMissingRequestedPartitionsAsEmpty(true);
		return partitioning;
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.mira.datasets.setup");
}
