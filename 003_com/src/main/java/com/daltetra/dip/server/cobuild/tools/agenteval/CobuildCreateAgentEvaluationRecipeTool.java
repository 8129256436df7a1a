/*
 * Creates an Agent Evaluation recipe on one input dataset with a non-empty mix of three optional
 * outputs: a main dataset, a metrics dataset and an agent evaluation store. Request trims its
 * fields and carries the consistency rules. execute then resolves the input, checks permissions
 * and picks the zone inside a read transaction, and lets CobuildEvaluationRecipeService choose
 * which outputs to reuse or create. After that it builds and creates the recipe and moves the
 * outputs into the recipe's zone. The returned Result feeds the lifecycle messages, the usage
 * event and the list of created objects built by the other overrides.
 */
package com.daltetra.dip.server.cobuild.tools.agenteval;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.mec.ModelEvaluationStore.ModelEvaluationStoreFlavor;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.nlp.evaluation.agent.AgentEvaluationRecipeMeta;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.IRecipeDefinition;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildEvaluationRecipeService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildEvaluationRecipeService.DatasetOutput;
import com.daltetra.dip.server.cobuild.tools.common.CobuildEvaluationRecipeService.EvaluationRecipeOutputs;
import com.daltetra.dip.server.cobuild.tools.common.CobuildEvaluationRecipeService.EvaluationStoreOutput;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeOutputsService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildDefinitionSerializer;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateAgentEvaluationRecipeTool extends
		CobuildTool<CobuildCreateAgentEvaluationRecipeTool.Request, CobuildCreateAgentEvaluationRecipeTool.Result> {

	public static final String TOOL_NAME = "create_agent_evaluation_recipe";

	@Autowired
	private ProjectsService projectsService;

	@Autowired
	private DatasetAccessService datasetAccessService;

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private CobuildEvaluationRecipeService cobuildEvaluationRecipeService;

	@Autowired
	private CobuildRecipeOutputsService cobuildRecipeOutputsService;

	@Autowired
	private CobuildRecipeService cobuildRecipeService;

	/**
	 * Each with* flag requests one output, and the matching name or id fields only choose which
	 * existing output to reuse or what to call a new one.
	 */
	public record Request(
			// Inputs
			@NotBlank @JsonSchemaDoc("Dataset to evaluate on. Accepts a dataset name in the current project or a name with project id in the form PROJECTID.DATASETNAME") String inputDatasetName,
			// Recipe resources
			@JsonSchemaDoc("Optional name for the Agent Evaluation recipe. If omitted, a name will be generated from the input dataset.") @Nullable String recipeName,
			// Output dataset
			@JsonSchemaDoc("Optional main output dataset name in the current project. Must be omitted unless withOutputDataset is true. If omitted and withOutputDataset is true, a new dataset will be created with an automatically generated name. If specified, the dataset will be reused if it exists, created if not") @Nullable String outputDatasetName,
			@JsonSchemaDoc("If true, create or reuse a main output dataset. Set true when the user requests the main output dataset.") boolean withOutputDataset,
			// Metrics output dataset
			@JsonSchemaDoc("Optional metrics output dataset name in the current project. Must be omitted unless withMetricsDataset is true. If omitted and withMetricsDataset is true, a new dataset will be created with an automatically generated name. If specified, the dataset will be reused if it exists, created if not") @Nullable String metricsDatasetName,
			@JsonSchemaDoc("If true, create or reuse a metrics dataset. Set true when the user requests a metrics dataset.") boolean withMetricsDataset,
			// Evaluation store
			@JsonSchemaDoc("Optional id of an existing AGENT evaluation store in the current project. Must be omitted if withEvaluationStore is false. If present, that store will be reused. If evaluationStoreName is also present, it must match that store's name. ") @Nullable String evaluationStoreId,
			@JsonSchemaDoc("Optional name for the agent evaluation store output. Must be omitted if withEvaluationStore is false. If present and evaluationStoreId is omitted, a new agent evaluation store will be created. If evaluationStoreId is present, this must match the existing store's name. If both are omitted, a name will be automatically generated.") @Nullable String evaluationStoreName,
			@JsonSchemaDoc("If true, create or reuse an AGENT evaluation store.") boolean withEvaluationStore,
			// Advanced
			@JsonSchemaDoc("Optional connection ID for newly created output and metrics datasets. If omitted, a compatible connection will be selected automatically.") @Nullable String connection,
			@JsonSchemaDoc("Optional flow zone ID for the recipe and newly created outputs. Existing outputs are moved to the created recipe's resolved zone.") @Nullable String zone
	) implements CobuildEvaluationRecipeService.EvaluationRecipeOutputsRequest {

		// Optional blanks such as "  " become null, so the rules below can test for null. The
		// input name becomes "" instead of null, so @NotBlank on its accessor rejects a blank
		// name.
		public Request {
			inputDatasetName = StringUtils.trimToEmpty(inputDatasetName);
			recipeName = StringUtils.trimToNull(recipeName);
			connection = StringUtils.trimToNull(connection);
			zone = StringUtils.trimToNull(zone);
			outputDatasetName = StringUtils.trimToNull(outputDatasetName);
			metricsDatasetName = StringUtils.trimToNull(metricsDatasetName);
			evaluationStoreId = StringUtils.trimToNull(evaluationStoreId);
			evaluationStoreName = StringUtils.trimToNull(evaluationStoreName);
		}

		// With all three flags false the recipe would have no output at all. @JsonIgnore keeps
		// this derived boolean out of the request's JSON form.
		@JsonIgnore
		@AssertTrue(message = "At least one of withOutputDataset, withMetricsDataset, "
				+ "or withEvaluationStore must be true")
		public boolean hasAtLeastOneRequestedOutput() {
			return withOutputDataset || withMetricsDataset || withEvaluationStore;
		}

		// A name without the flag fails instead of being ignored; for example, outputDatasetName
		// "scored" with withOutputDataset false is rejected. A flag without a name passes and
		// leaves the name open.
		@JsonIgnore
		@AssertTrue(message = "outputDatasetName requires withOutputDataset=true")
		public boolean outputDatasetSelectionIsConsistent() {
			return outputDatasetName == null || withOutputDataset;
		}

		@JsonIgnore
		@AssertTrue(message = "metricsDatasetName requires withMetricsDataset=true")
		public boolean metricsDatasetSelectionIsConsistent() {
			return metricsDatasetName == null || withMetricsDataset;
		}

		// Either store field alone requires the flag: an id, a name, or both together with
		// withEvaluationStore false all fail.
		@JsonIgnore
		@AssertTrue(message = "evaluationStoreId and evaluationStoreName require withEvaluationStore=true")
		public boolean evaluationStoreSelectionIsConsistent() {
			return (evaluationStoreId == null && evaluationStoreName == null)
			                                                                 || withEvaluationStore;
		}

		// Redeclared only to put @NotBlank on the accessor, so a name trimmed to "" by the compact
		// constructor counts as missing.
		@NotBlank
		public String inputDatasetName() {
			return inputDatasetName;
		}
	}

	/**
	 * Each created* flag is true only when that output exists and the service marked it to be
	 * created, so reused outputs report false. definition is the stored recipe serialized to JSON.
	 */
	public record Result(
			String recipeName,
			String inputDatasetName,
			@Nullable String outputDatasetName,
			boolean createdOutputDataset,
			@Nullable String metricsDatasetName,
			boolean createdMetricsDataset,
			@Nullable String evaluationStoreId,
			@Nullable String evaluationStoreName,
			boolean createdEvaluationStore,
			JsonElement definition
	) {
	}

	/**
	 * Static descriptor shared by every use of the tool: it supplies the name, description and
	 * request class, the permission category, privileges and profile checks, and builds handlers.
	 */
	public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
		@Override
		public String toolName() {
			return TOOL_NAME;
		}

		@Override
		public String description() {
			return """
			       Creates an Agent Evaluation recipe with a specified dataset as input.

			       An Agent Evaluation recipe can have up to three outputs: a main output dataset, a metrics dataset and an Agent Evaluation Store. Each of these outputs is optional, but at least one must be present. New datasets/stores can be created for use by the recipe, or existing ones can be reused.

			       Reused outputs will be moved to the created recipe's resolved zone.
			       """;
		}

		@Override
		public Class<Request> requestClass() {
			return Request.class;
		}

		@Override
		public Set<CobuildPermissionCategory> getCategories() {
			return Set.of(CobuildPermissionCategory.AIML);
		}

		@Override
		public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
			return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
		}

		@Override
		public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
			// Each predicate reads one flag of the user's licensed profile: permission to write
			// project content and full LLM mesh access.
			return List.of(
					profile -> profile.mayWriteProjectContent,
					profile -> profile.mayFullLLMMesh
			              );
		}

		@Override
		@Nullable
		public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
			// The request is not consulted; every call maps to the "edit_project" permission
			// group, even when the request is null.
			return CobuildPermissionGroups.definitionForGroup("edit_project");
		}

		@Override
		public CobuildTool<Request, Result> buildHandler() {
			return new CobuildCreateAgentEvaluationRecipeTool();
		}
	};

	/**
	 * Order matters: the permission checks and the zone lookup run before any output is prepared,
	 * and the recipe must exist before its outputs can be moved into its zone. For example, input
	 * "orders" with only withMetricsDataset true and no names gives a recipe
	 * "agent_evaluate_orders" whose single output is a metrics dataset chosen by prepareOutputs.
	 */
	@Override
	public Result execute(ToolExecutionContext context, Request request) throws Exception {
		// Accepts a local name or PROJECTID.DATASETNAME. The smart name below is formatted against
		// the current project key and is what the recipe uses as its main input.
		DatasetLoc inputDatasetLoc = DatasetLocUtils.resolveSmart(context.projectKey(), request.inputDatasetName());
		String inputDatasetRef = inputDatasetLoc.getSmartName(context.projectKey());
		String recipeName = resolveRecipeName(inputDatasetLoc, request.recipeName());
		String effectiveZone;

		// This read transaction covers only the checks and the zone lookup, and it is closed
		// before outputs are prepared or the recipe is created. effectiveZone is declared outside
		// the block so its value is still available afterwards.
		try (var t = transactionService.beginRead()) {
			projectsService.checkPerm(context.authCtx(), context.projectKey(),
			                          Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			// Read/use access is checked on the input's own location, which can be in another
			// project when a PROJECTID prefix was given.
			projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), inputDatasetLoc, context.projectKey());
			var inputDataset = datasetAccessService.getMandatory(inputDatasetLoc);
			// Combines the input dataset with the optional requested zone. The result is used both
			// when preparing outputs and in the recipe's creation data.
			effectiveZone = cobuildEvaluationRecipeService.resolveEffectiveZoneId_T(context.projectKey(),
			                                                                        inputDataset,
			                                                                        request.zone());
		}

		// The prototype holds only the project, the recipe type and the main input, with no name
		// or outputs. It lets the service see the recipe type and input while it chooses the
		// outputs.
		EvaluationRecipeOutputs outputs = cobuildEvaluationRecipeService.prepareOutputs(context,
		                                                                                inputDatasetLoc,
		                                                                                buildRecipePrototype(
				                                                                                context.projectKey(),
				                                                                                inputDatasetRef),
		                                                                                request,
		                                                                                ModelEvaluationStoreFlavor.AGENT,
		                                                                                effectiveZone);

		// Any of these may be null; the null checks below turn that into null names and false
		// created flags.
		DatasetOutput outputDataset = outputs.outputDataset();
		DatasetOutput metricsDataset = outputs.metricsDataset();
		EvaluationStoreOutput evaluationStore = outputs.evaluationStore();

		// Only non-null outputs are added, so an output that was not requested has no role in the
		// recipe.
		SerializedRecipe recipe = buildSerializedRecipe(context,
		                                                inputDatasetRef,
		                                                recipeName,
		                                                outputDataset == null ? null : outputDataset.datasetName(),
		                                                metricsDataset == null ? null : metricsDataset.datasetName(),
		                                                evaluationStore == null ? null : evaluationStore.evaluationStoreId());

		// Creation uses the caller's auth context and passes the zone through the creation data.
		// From here on, creationResult.id stands for the recipe's name.
		RecipeCreator creator = AgentEvaluationRecipeMeta.META.buildCreator(context.authCtx());
		RecipeCreator.CreationResult creationResult = creator.create_NT(recipe, buildRecipeCreationData(effectiveZone));
		// Runs after creation because the target is the zone the created recipe resolved to, which
		// also brings reused outputs into that zone.
		cobuildRecipeOutputsService.moveOutputsToRecipeZone(
				context.authCtx(), context.projectKey(), creationResult.id,
				"evaluation recipe output",
				CobuildEvaluationRecipeService.getOutputRefs(context.projectKey(),
				                                             outputDataset,
				                                             metricsDataset,
				                                             evaluationStore));

		// Reads back the stored definition instead of reusing the submitted one, so the Result
		// shows what creation saved.
		IRecipeDefinition<?> definition = cobuildRecipeService.getDefinition(context.authCtx(),
		                                                                     context.projectKey(),
		                                                                     creationResult.id);

		// recipeName is filled from creationResult.id, not from the name computed by
		// resolveRecipeName.
		return new Result(
				creationResult.id,
				inputDatasetRef,
				outputDataset == null ? null : outputDataset.datasetName(),
				outputDataset != null && outputDataset.shouldBeCreated(),
				metricsDataset == null ? null : metricsDataset.datasetName(),
				metricsDataset != null && metricsDataset.shouldBeCreated(),
				evaluationStore == null ? null : evaluationStore.evaluationStoreId(),
				evaluationStore == null ? null : evaluationStore.evaluationStoreName(),
				evaluationStore != null && evaluationStore.shouldBeCreated(),
				CobuildDefinitionSerializer.toJsonElement(definition)
		);
	}

	/**
	 * The start message depends only on the request; the finish message is built from the Result
	 * once execute has returned.
	 */
	@Override
	public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
		// The link target uses getFullName, while the link text keeps the input name exactly as it
		// was requested.
		String inputDatasetRef = DatasetLocUtils.resolveSmart(context.projectKey(), request.inputDatasetName())
		                                        .getFullName();
		String datasetLinkMarkdown = CobuildMarkdown.markdownLink(
				request.inputDatasetName(),
				"DATASET:%s".formatted(inputDatasetRef)
		                                                         );

		return createDescriptionLifecycle(
				translate(context, "COBUILD.ACTIVITY.CREATE_AGENT_EVAL_RECIPE.STARTED",
				          "**Creating** Agent Evaluation recipe from dataset %s and preparing requested outputs".formatted(
						          datasetLinkMarkdown),
				          "datasetLinkMarkdown", datasetLinkMarkdown),
				result -> {
					// The link target is the current project key plus the recipe name, since
					// execute creates the recipe in the current project.
					String recipeLinkMarkdown = CobuildMarkdown.markdownLink(
							result.recipeName(),
							"RECIPE:%s.%s".formatted(context.projectKey(), result.recipeName())
					                                                        );
					return translate(context, "COBUILD.ACTIVITY.CREATE_AGENT_EVAL_RECIPE.COMPLETED",
					                 "**Created** Agent Evaluation recipe %s".formatted(recipeLinkMarkdown),
					                 "recipeLinkMarkdown", recipeLinkMarkdown);
				}
		                                 );
	}

	@Override
	public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
		JsonObject params = new JsonObject();
		params.addProperty("recipeType", AgentEvaluationRecipeMeta.META.getType());
		// Only a hash of the recipe name goes into the event, not the name itself.
		params.addProperty("recipeh", CobuildToolUtils.dkuHashCode(result.recipeName()));
		return new CobuildWt1Event("cobuild-recipe-create", params);
	}

	/**
	 * Lists only the objects this call created. An output appears only when its created flag is
	 * true and its name or id is non-null, and the recipe is always added last. For example, a new
	 * metrics dataset plus a reused store gives two entries: the metrics dataset, then the recipe.
	 */
	@Override
	public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
		List<CobuildTaggableObjectChange> changes = new ArrayList<>();
		if (result.createdOutputDataset() && result.outputDatasetName() != null) {
			changes.add(CobuildTaggableObjectChange.created(new TaggableObjectRef(
					context.projectKey(),
					TaggableType.DATASET,
					result.outputDatasetName()
			)));
		}
		if (result.createdMetricsDataset() && result.metricsDatasetName() != null) {
			changes.add(CobuildTaggableObjectChange.created(new TaggableObjectRef(
					context.projectKey(),
					TaggableType.DATASET,
					result.metricsDatasetName()
			)));
		}
		if (result.createdEvaluationStore() && result.evaluationStoreId() != null) {
			changes.add(CobuildTaggableObjectChange.created(new TaggableObjectRef(
					context.projectKey(),
					TaggableType.MODEL_EVALUATION_STORE,
					result.evaluationStoreId()
			)));
		}
		changes.add(CobuildTaggableObjectChange.created(new TaggableObjectRef(
				context.projectKey(),
				TaggableType.RECIPE,
				result.recipeName()
		)));
		return changes;
	}

	/**
	 * Used only while preparing outputs; it has no name and no outputs yet.
	 */
	private static SerializedRecipe buildRecipePrototype(String projectKey, String inputDatasetRef) {
		SerializedRecipe recipe = new SerializedRecipe();
		recipe.projectKey = projectKey;
		recipe.type = AgentEvaluationRecipeMeta.META.getType();
		recipe.addInput("main", inputDatasetRef);
		return recipe;
	}

	/**
	 * Output roles are "main", "metrics" and "evaluationStore"; the store is referenced by its id,
	 * not by its name.
	 */
	private static SerializedRecipe buildSerializedRecipe(ToolExecutionContext context,
	                                                      String inputDatasetRef,
	                                                      String recipeName,
	                                                      @Nullable String outputDatasetName,
	                                                      @Nullable String metricsDatasetName,
	                                                      @Nullable String evaluationStoreId) {
		SerializedRecipe recipe = new SerializedRecipe();
		recipe.projectKey = context.projectKey();
		recipe.type = AgentEvaluationRecipeMeta.META.getType();
		recipe.name = recipeName;
		recipe.addInput("main", inputDatasetRef);
		if (outputDatasetName != null) {
			recipe.addOutput("main", outputDatasetName, false);
		}
		if (metricsDatasetName != null) {
			recipe.addOutput("metrics", metricsDatasetName, false);
		}
		if (evaluationStoreId != null) {
			recipe.addOutput("evaluationStore", evaluationStoreId, false);
		}
		return recipe;
	}

	/**
	 * Returns an empty object when no zone is given, so the "zone" key is present only when a
	 * value was resolved.
	 */
	private static JsonObject buildRecipeCreationData(@Nullable String requestedZone) {
		JsonObject creationData = new JsonObject();
		if (requestedZone != null) {
			creationData.addProperty("zone", requestedZone);
		}
		return creationData;
	}

	/**
	 * For example, with no requested name and an input whose name is "orders", the result is
	 * "agent_evaluate_orders". A requested name, already trimmed by Request, is used as given.
	 */
	private static String resolveRecipeName(DatasetLoc inputDatasetLoc, @Nullable String requestedRecipeName) {
		return requestedRecipeName == null
		                                   ? "agent_evaluate_%s".formatted(inputDatasetLoc.getName())
		                                   : requestedRecipeName;
	}
}
