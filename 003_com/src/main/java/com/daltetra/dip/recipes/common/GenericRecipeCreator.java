/*
 * Creates and copies recipes of the one type given by the RecipeMeta passed in, each inside a
 * write transaction opened as the user in authCtx. Creation settles the name, builds initial
 * params and payload, rejects outputs that another recipe already builds, assigns a flow zone and
 * saves. When the recipe is inserted after a dataset, it also repoints downstream recipes to the
 * new output, all before the single commit. Copying checks that every input and output role has a
 * replacement list of the same length. It then rewrites refs in the copy and its payload, renames
 * the copy from the output mapping and saves it. The Spring services are injected from the
 * constructor, so every method depends on that call.
 */
package com.daltetra.dip.recipes.common;

import static com.google.common.base.Preconditions.checkArgument;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.InputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.OutputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.coremodel.SerializedRecipe.SerializedRecipeAndPayload;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipeMeta;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.r.RRecipeMeta;
import com.daltetra.dip.dataflow.exec.sampling.SamplingRecipeMeta;
import com.daltetra.dip.dataflow.exec.sort.SortRecipeMeta;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLScriptRecipeMeta;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeMeta;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipeMeta;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipeMeta;
import com.daltetra.dip.dataflow.exec.window.WindowRecipeMeta;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.managedfolder.FilesBasedManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.NoParams;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.code.julia.JuliaRecipeMeta;
import com.daltetra.dip.recipes.code.python.PythonRecipeMeta;
import com.daltetra.dip.recipes.code.scala.SparkScalaRecipeMeta;
import com.daltetra.dip.recipes.code.shell.ShellScriptRecipeMeta;
import com.daltetra.dip.recipes.code.spark.PySparkRecipeMeta;
import com.daltetra.dip.recipes.code.spark.SparkRRecipeMeta;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeMeta;
import com.daltetra.dip.recipes.consistency.BasicRecipeConsistencyChecker;
import com.daltetra.dip.recipes.export.ExportRecipeMeta;
import com.daltetra.dip.recipes.services.PDepsFixuper;
import com.daltetra.dip.recipes.shaker.ShakerRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetRenameService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService.RecipeValidationResult;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedRecipe;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class GenericRecipeCreator implements RecipeCreator {

	public static class CreationSettings {
		public String name;
		public String type;
	}

	/**
	 * Recipe types that updateOriginRecipes accepts for insertion after a dataset;
	 * insertRecipeEnabled checks the current meta's type against this fixed list.
	 */
	public static final List<String> SUPPORTED_INSERT_RECIPE_TYPES = ImmutableList.of(
			SamplingRecipeMeta.META.getType(),
			ShakerRecipeMeta.META.getType(),
			ExportRecipeMeta.META.getType(),
			WindowRecipeMeta.META.getType(),
			SyncRecipeMeta.META.getType(),
			DistinctRecipeMeta.META.getType(),
			TopNRecipeMeta.META.getType(),
			SortRecipeMeta.META.getType(),
			SplitRecipeMeta.META.getType(),
			JoinRecipeMeta.META.getType(),
			FuzzyJoinRecipeMeta.META.getType(),
			GeoJoinRecipeMeta.META.getType(),
			VStackRecipeMeta.META.getType(),
			PythonRecipeMeta.META.getType(),
			RRecipeMeta.META.getType(),
			JuliaRecipeMeta.META.getType(),
			ShellScriptRecipeMeta.META.getType(),
			SQLQueryRecipeMeta.META.getType(),
			SQLScriptRecipeMeta.META.getType(),
			PySparkRecipeMeta.META.getType(),
			SparkSQLQueryRecipeMeta.META.getType(),
			SparkRRecipeMeta.META.getType(),
			SparkScalaRecipeMeta.META.getType()
	);

	@Autowired
	protected DatasetAccessService datasetAccessService;
	@Autowired
	protected StreamingEndpointsDAO streamingEndpointsDAO;
	@Autowired
	protected StreamingEndpointService streamingEndpointService;
	@Autowired
	protected DatasetSaveService datasetSaveService;
	@Autowired
	protected ManagedDatasetsCreationService mdcService;
	@Autowired
	protected RecipeSaveService recipeSaveService;
	@Autowired
	protected TransactionService transactionService;
	@Autowired
	protected GenericRecipesValidationService recipesValidationService;
	@Autowired
	protected FlowGraphService flowGraphService;
	@Autowired
	protected FlowZonesService flowZonesService;
	@Autowired
	protected ManagedFolderDAO managedFolderDAO;
	@Autowired
	protected RecipesDAO recipesDAO;
	@Autowired
	protected DatasetRenameService datasetRenameService;

	/**
	 * Identity under which transactions are opened and renames and saves are performed; fixed for
	 * the life of the creator.
	 */
	final protected AuthCtx authCtx;
	protected final RecipeMeta meta;
	/**
	 * When true, makeInitialParams keeps params already set on the incoming recipe instead of
	 * replacing them with a fresh instance.
	 */
	protected final boolean allowPreFilledParams;

	public GenericRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
		this(authCtx, meta, false);
	}

	public GenericRecipeCreator(AuthCtx authCtx, RecipeMeta meta,
			boolean allowPreFilledParams) {
		this.authCtx = authCtx;
		this.meta = meta;
		this.allowPreFilledParams = allowPreFilledParams;
		// Fills the @Autowired fields on an object built with new rather than by the container;
		// until this runs every service field is null, so it must stay the last step of
		// construction.
		SpringUtils.getInstance().autowire(this);
	}

	@Override
	public CreationResult create_NT(SerializedRecipe sr, JsonObject creationData) throws Exception {
		// These asserts only run with assertions enabled; the name check below runs always and
		// throws IllegalArgumentException on a blank name.
		assert StringUtils.isNotBlank(sr.projectKey);
		assert meta.getType().equals(sr.type);
		checkArgument(StringUtils.isNotBlank(sr.name), "Recipe has no name");

		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			logger.info("Create recipe of type: " + sr.type);

			// The name returned here replaces the requested one and is the name saved, logged in
			// the commit message and returned.
			sr.name = recipeSaveService.transmogrifyName(sr.projectKey, sr.name);

			try {
				// A failure here is only logged, so creation continues and sr.params keeps
				// whatever it held before the call.
				sr.params = makeInitialParams(sr, creationData);
			} catch (Exception e) {
				logger.error("Failed to initialize "+meta.getType()+" recipe params", e);
			}

			String payload = null;
			try {
				// As with params, a failure leaves payload null and the recipe is still created.
				payload = makeInitialPayload(sr, creationData);
			} catch (Exception e) {
				logger.error("Failed to initialize "+meta.getType()+" recipe payload", e);
			}

			// Uses the graph inside this write transaction and runs before the save, so a recipe
			// found upstream of an output is a different recipe.
			checkOutputOwnership_T(sr);

			new PDepsFixuper().fixupInPlace(sr);

			// If the UI specified a zone, assign it to the recipe, otherwise let backend compute it from its inputs and outputs
			assignZone(sr, creationData.has("zone") ? creationData.get("zone").getAsString() : null);
			
			SerializedRecipe savedRecipe = recipeSaveService.create(authCtx, sr.projectKey, sr, payload);
			// Overwrites the name on the saved object so the id returned below is the name chosen
			// in this method.
			savedRecipe.name = sr.name;

			// Runs after the save but before commit, so downstream rewiring and the new recipe
			// land in the same transaction, and an exception here skips the commit.
			updateOriginRecipes(savedRecipe, creationData);		

			t.commit(String.format("Created %s recipe: %s", sr.type, sr.getFullId()));
			return new CreationResult().withId(savedRecipe.name);
		}
	}

	/* When the recipe is inserted after a dataset, makes the downstream origin recipes read the new recipe's first output instead of the origin dataset */
	protected void updateOriginRecipes(SerializedRecipe serializedRecipe, JsonObject creationData) throws IOException, DKUSecurityException, CodedException {
		// Acts only when both originRecipes and originDataset are present; otherwise creation
		// leaves other recipes untouched.
		if (creationData.has("originRecipes") && creationData.get("originRecipes") != null && creationData.has("originDataset") && creationData.get("originDataset") != null) {
			if (!insertRecipeEnabled()) {
				throw ErrorContext.iaef("Cannot insert a recipe of the given recipe type %s", meta.getType());
			}
			// originRecipes must be a JSON array of recipe names in the same project, since each
			// one is fetched with getMandatory.
			List<String> originRecipeIds = JSON.parse(creationData.get("originRecipes"), new TypeToken<List<String>>() {});
			String originDatasetId = creationData.get("originDataset").getAsString();
			// The first flat output of the new recipe becomes the dataset that every origin recipe
			// reads instead of the origin dataset.
			DatasetLoc newDatasetLoc = serializedRecipe.getFlatOutputs().get(0).getLoc(serializedRecipe.projectKey).toDatasetLoc();
			for (String originRecipeId: originRecipeIds) {
				SerializedRecipe originRecipe = recipesDAO.getMandatory(serializedRecipe.projectKey, originRecipeId);
				// Matches on the raw ref string exactly as sent in originDataset, so the id must
				// be written the way the downstream recipe stores it.
				Optional<SerializedRecipe.RecipeInput> originRecipeInput = originRecipe.getFlatInputs().stream().filter(input -> input.ref.equals(originDatasetId)).findFirst();
				if (originRecipeInput.isEmpty()) {
					throw ErrorContext.iaef("Dataset %s is not an input of the downstream recipe %s", originDatasetId, originRecipeId);
				}
				DatasetLoc oldDatasetLoc = originRecipeInput.get().getLoc(serializedRecipe.projectKey).toDatasetLoc();
				ImpactedRecipe impactedRecipe = new ImpactedRecipe(serializedRecipe.projectKey, originRecipe.name, originRecipe.type);
				// Rewrites the recipe's own references first, then its manual lineage, both from
				// the old dataset location to the new one.
				datasetRenameService.performRenamingForRecipe(oldDatasetLoc, newDatasetLoc, authCtx, impactedRecipe);
				datasetRenameService.performRenamingForManualLineage(authCtx, oldDatasetLoc, newDatasetLoc, impactedRecipe);
			}
		}
	}

	public boolean insertRecipeEnabled() {
		return SUPPORTED_INSERT_RECIPE_TYPES.contains(meta.getType());
	}

	/* Assign recipe to the specified zone name.
	 * If the zone name is empty, use the zone computed from the recipe inputs,
	 * and also move the outputs that have no zone or are in the default zone
	 */
	public void assignZone(SerializedRecipe sr, String recipeZone) throws IOException{
		// A non-blank zone from the caller is applied to the recipe only, and its outputs keep
		// their zones.
		if (StringUtils.isNotBlank(recipeZone)) {
			flowZonesService.attachObjectToZone(recipeZone, sr.projectKey, sr);
		} else {
			// Without an explicit zone the recipe follows its inputs, and its main outputs may be
			// pulled along below.
			recipeZone = flowZonesService.retrieveInputZone(sr);
			flowZonesService.attachObjectToZone(recipeZone, sr.projectKey, sr);
			List<RecipeOutput> outputs = sr.getOutputsForRole("main");
			// Custom code recipe types with no main role output fall back to all flat outputs, so
			// those outputs can still follow the recipe.
			if (sr.type.startsWith("CustomCode_") && outputs.size() == 0) {
				outputs = sr.getFlatOutputs();	
			}
			for (RecipeOutput output : outputs) {
				TaggableObject outputTo = getOutputTaggableObject(output.getLoc(sr.projectKey));
				if (outputTo != null) {
					// Retrieve the output project level zone
					String foundZone = flowZonesService.retrieveZone(sr.projectKey, outputTo);

					// Attach only if output has no zone or is in the default zone
					if (foundZone != null && (Objects.equals(foundZone, recipeZone) || !Objects.equals(foundZone, "default"))) continue;
					// Reached when the output has no zone, or sits in default and the recipe zone
					// differs. For example, recipe zone z1 and output in default means it moves.
					// An output already in z1 or in z2 is skipped.
					flowZonesService.attachObjectToZone(recipeZone, sr.projectKey, outputTo);
				}
			}
		}
	}

	/**
	 * Resolves an output location to the object that holds its zone, trying managed folder,
	 * streaming endpoint, dataset, then managed folder again, and returns null if none match.
	 */
	private TaggableObjectsService.TaggableObject getOutputTaggableObject(AnyLoc loc) throws IOException {
		TaggableObjectsService.TaggableObject to = null;
		// Ids that look like managed folder ids are tried as folders first. Others reach the
		// folder lookup only after the endpoint and dataset lookups both fail, so a folder is
		// looked up at most once.
		if (FilesBasedManagedFolderDAO.looksLikeAManagedFolderId(loc.getId())) {
			to = managedFolderDAO.getOrNull(loc);
		}
		if (to == null) {
			to = streamingEndpointsDAO.getOrNull(loc);
		}
		if (to == null) {
			Dataset dataset = datasetAccessService.getOrNull(loc);
			if (dataset != null) {
				to = dataset.getModel();
			}
		}
		if (to == null && !FilesBasedManagedFolderDAO.looksLikeAManagedFolderId(loc.getId())) {
			to = managedFolderDAO.getOrNull(loc);
		}
		return to;
	}

	@Override
	public CreationResult copy_NT(String projectKey, SerializedRecipeAndPayload source, JsonObject copyData) throws Exception {
		// Rejects the copy up front, before any transaction is opened, when the recipe descriptor
		// marks the type as not copiable.
		checkArgument(meta.getRecipeDesc().copiable, meta.getType() + " recipes cannot be copied");

		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			// copyCore does the checks, ref rewriting, renaming and zone attachment; only the save
			// and commit happen here, inside the same transaction.
			SerializedRecipeAndPayload copy = copyCore(projectKey, source.recipe, source.payload, copyData);

			recipeSaveService.create(authCtx, projectKey, copy.recipe, copy.payload);

			t.commitV("Created %s recipe %s", copy.recipe.type, copy.recipe.name);

			return new CreationResult().withId(copy.recipe.name);
		}
	}

	/** Check that each old input of the source recipe is replaced with one and only one new input */
	@Override
	public void checkReplacements(SerializedRecipe recipe, CopySettings settings) throws Exception {
		// Either map may be null; outputs must be present while inputs are optional.
		Map<String, InputRole> inputs = recipe.getInputsUnsafe();
		Map<String, OutputRole> outputs = recipe.getOutputsUnsafe();
		Preconditions.checkArgument(outputs != null, "Empty outputs");
		assert outputs != null;
		// A recipe with no input roles skips the input check, so settings.inputs may then be null.
		if (inputs != null && !inputs.isEmpty()) {
			// If we have inputs, then we must have selected some replacement names
			Preconditions.checkArgument(settings.inputs != null, "Empty replacement inputs");

			// Check if there is a replacement for each input
			for (String role : inputs.keySet()) {
				// Each input role of the recipe needs a matching role in the settings. Extra roles
				// in the settings are never examined because only the recipe's roles are iterated.
				if (inputs.get(role) == null || settings.inputs.get(role) == null) {
					throw ErrorContext.iaef("Input role '%s' is not specified", role);
				}
				List<RecipeInput> oldRoleInputs = inputs.get(role).items;
				List<RecipeInput> newRoleInputs = settings.inputs.get(role).items;
				// Lengths must match exactly, since copyCore pairs the replacement at index i with
				// the old input at index i.
				if (newRoleInputs.size() != oldRoleInputs.size()) {
					throw ErrorContext.iaef("Each input should have a replacement: had %s inputs, got %s replacements",
							oldRoleInputs.size(), newRoleInputs.size());
				}
			}
		}

		// Check if there is a replacement for each output
		for (String role : outputs.keySet()) {
			// Outputs are always checked, so settings.outputs must be non-null whenever the recipe
			// has any output role.
			if (outputs.get(role) == null || settings.outputs == null || settings.outputs.get(role) == null) {
				throw ErrorContext.iaef("Output role '%s' is not specified", role);
			}
			List<RecipeOutput> oldRoleOutputs = outputs.get(role).items;
			List<RecipeOutput> newRoleOutputs = settings.outputs.get(role).items;
			if (newRoleOutputs.size() != oldRoleOutputs.size()) {
				throw ErrorContext.iaef("Each output should have a replacement: had %s inputs, got %s replacements",
						oldRoleOutputs.size(), newRoleOutputs.size());
			}
		}
	}

	/** Checks that output of a recipe are not already built by another one, using a new graph */
	public void checkOutputOwnership_NT(SerializedRecipe recipe) throws Exception {
		// For callers not already in a transaction: the graph fallback opens its own read
		// transaction.
		checkOutputOwnership(recipe, new ProjectGraphProvider() {
			@Override
			public FlowGraph getProjectGraph(String projectKey, boolean drawZones) throws IOException {
				// The transaction only wraps the graph load and is closed before the graph is
				// used.
				try (Transaction t = transactionService.beginRead()) {
					return flowGraphService.getProjectGraph(projectKey, drawZones);
				}
			}
		});
	}

	/** Checks that output of a recipe are not already built by another one, using DB transaction flow graph */
	public void checkOutputOwnership_T(SerializedRecipe recipe) throws Exception {
		// For callers already inside a transaction, such as create_NT, so the graph is read
		// without opening another one.
		checkOutputOwnership(recipe, new ProjectGraphProvider() {
			@Override
			public FlowGraph getProjectGraph(String projectKey, boolean drawZones) throws IOException {
				return flowGraphService.getProjectGraph(projectKey, drawZones);
			}
		});
	}
	private void checkOutputOwnership(SerializedRecipe recipe, ProjectGraphProvider projectGraphProvider) throws Exception {
		// A cached graph is preferred, and the provider is asked only when none is cached.
		FlowGraph projectGraph = flowGraphService.getCachedProjectGraph(recipe.getProjectKey(), true);
		if (projectGraph == null) {
			projectGraph = projectGraphProvider.getProjectGraph(recipe.getProjectKey(), true);
		}

		for (RecipeOutput output : recipe.getFlatOutputs()) {
			AnyLoc outputLoc = output.getLoc(recipe.getProjectKey());
			// An output absent from the graph is only warned about and skipped, so it cannot fail
			// this check.
			FlowComputable flowComputable = projectGraph.getComputable(outputLoc.getFullName());
			if (flowComputable == null) {
				logger.warn("Output "+outputLoc.getFullName()+" should have been created, skipping check");
				continue;
			}
			// Any predecessor that the graph knows as a recipe means the output is already built,
			// and the first one found is named in the error.
			for (GraphNode ancestor : flowComputable.getPredecessors()) {
				AnyLoc ancestorLoc = AnyLoc.resolveFull(ancestor.getFullId());
				if (projectGraph.getRecipe(ancestorLoc.getProjectKey(), ancestorLoc.getId()) != null) {
					throw ErrorContext.iaef("Output %s is already used by %s", outputLoc.getFullName(), ancestorLoc.getFullName());
				}
			}
		}
	}


	/**
	 * Lets the ownership check load the graph with or without opening its own transaction.
	 */
	private interface ProjectGraphProvider {
		FlowGraph getProjectGraph(String projectKey, boolean drawZones) throws IOException;
	}

	// called upon recipe creation (not copy)
	protected RecipeParams makeInitialParams(SerializedRecipe sr, JsonObject creationData) throws Exception {
		// Pre-filled params are returned untouched only when the creator allows it and they are
		// non-null.
		if (allowPreFilledParams && sr.params != null) return sr.params;
		// Types whose params class is NoParams get null params; others get an instance made by the
		// no-argument constructor, which fails if that class has none.
		if (meta.paramsClass() != NoParams.class) {
			return meta.paramsClass().newInstance();
		}
		return null;
	}

	/**
	 * Default payload is null. Subclasses can override this protected hook, and a thrown exception
	 * is only logged by create_NT.
	 */
	protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws Exception {
		return null;
	}

	/** Does everything that must be done while creating a copy of a recipe, except actually persisting the copy */
	protected SerializedRecipeAndPayload copyCore(String projectKey, SerializedRecipe recipe, String payload,
			JsonObject copyData) throws Exception {

		// Parses the copy request and runs checkReplacements, so later settings.inputs.get(role)
		// and settings.outputs.get(role) lookups find every recipe role.
		CopySettings settings = JSON.parse(copyData, CopySettings.class);
		SerializedRecipe copy = JSON.deepCopy(recipe);
		checkReplacements(copy, settings);

		// Try to replace old inputs with new ones
		Map<String, InputRole> recipeInputs = copy.getInputsUnsafe();
		Set<String> usedInputRefs = new HashSet<>();
		// A null inputs map yields an empty loop, leaving the copy without inputs to rewrite.
		for (String role : recipeInputs != null ? recipeInputs.keySet() : new HashSet<String>()) {
			List<RecipeInput> newInputs = new ArrayList<>();
			List<RecipeInput> roleReplacements = settings.inputs.get(role).items;
			for (int i = 0; i < roleReplacements.size(); i++) {
				// Replacement refs are resolved relative to the target project, and the smart name
				// is what the copy stores.
				AnyLoc loc = AnyLoc.resolveSmart(projectKey, roleReplacements.get(i).ref);
				String ref = loc.getSmartName(projectKey);
				// Use only one of the same dataset
				if (!usedInputRefs.contains(ref)) {
					// usedInputRefs is shared across all roles, so a dataset already used drops
					// the old input at that index. For example, old inputs a and b with
					// replacements x and x give one input x built from a, and b is dropped.
					RecipeInput prevInput = recipeInputs.get(role).items.get(i);
					RecipeInput input = JSON.deepCopy(recipeInputs.get(role).items.get(i));
					input.ref = ref;
					newInputs.add(input);
					usedInputRefs.add(ref);
					// Update references in the recipe and its payload
					DatasetLoc prevInputDatasetLoc = prevInput.getLoc(projectKey).toDatasetLoc();
					DatasetLoc newDatasetLoc = loc.toDatasetLoc();
					// Each kept input is renamed in the recipe and its payload, from the old
					// dataset location to the new one; the payload string is reassigned on every
					// step.
					DatasetRenameService.performDatasetRenamingForRecipeInplace(prevInputDatasetLoc, newDatasetLoc, copy, projectKey, true);
					payload = DatasetRenameService.updateDatasetInRecipePayload(copy, projectKey, payload, prevInputDatasetLoc, newDatasetLoc, true, authCtx);
				}
			}
			// The role's list is replaced wholesale, so it can shrink when duplicates were
			// skipped.
			recipeInputs.get(role).items = newInputs;
		}

		// Maps each old output id to its new id, and smartRename uses this mapping to name the
		// copy.
		Map<String, String> outputReplacementNames = new HashMap<>();

		// Try to replace old outputs with new ones
		Map<String, OutputRole> recipeOutputs = copy.getOutputsUnsafe();
		Set<String> usedOutputRefs = new HashSet<>();
		for (String role : recipeOutputs.keySet()) {
			List<RecipeOutput> newOutputs = new ArrayList<>();
			List<RecipeOutput> roleReplacements = settings.outputs.get(role).items;
			for (int i = 0; i < roleReplacements.size(); i++) {
				// Unlike inputs, output replacements go through getLoc on the replacement object
				// rather than resolveSmart on its ref string.
				AnyLoc loc = roleReplacements.get(i).getLoc(projectKey);
				String ref = loc.getSmartName(projectKey);
				// Use only one of the same dataset
				if (!usedOutputRefs.contains(ref)) {
					RecipeOutput prevOutput = recipeOutputs.get(role).items.get(i);
					RecipeOutput output = JSON.deepCopy(prevOutput);
					output.ref = ref;
					// A skipped duplicate output adds no entry, so smartRename sees only the
					// outputs that were kept.
					outputReplacementNames.put(prevOutput.getLoc(projectKey).getId(), loc.getId());
					newOutputs.add(output);
					usedOutputRefs.add(ref);
					// Update references in the recipe and its payload
					DatasetLoc prevOutputDatasetLoc = prevOutput.getLoc(projectKey).toDatasetLoc();
					DatasetLoc newDatasetLoc = loc.toDatasetLoc();
					DatasetRenameService.performDatasetRenamingForRecipeInplace(prevOutputDatasetLoc, newDatasetLoc, copy, projectKey, true);
					// The payload update for outputs passes false where the input update passes
					// true for the same flag.
					payload = DatasetRenameService.updateDatasetInRecipePayload(copy, projectKey, payload, prevOutputDatasetLoc, newDatasetLoc, false, authCtx);
				}
			}
			recipeOutputs.get(role).items = newOutputs;
		}

		// The project key is changed only after all renames, and those used the target projectKey
		// argument directly.
		copy.projectKey = projectKey;
		// The copy's name is derived from the source name together with the output id mapping.
		copy.name = recipeSaveService.smartRename(projectKey, recipe.name, outputReplacementNames);

		new PDepsFixuper().handleRecipeCopy(recipe, copy);

		// The copy goes to the zone given in the copy settings; unlike assignZone, nothing here
		// looks at inputs.
		flowZonesService.attachObjectToZone(settings.zone, projectKey, copy, true);

		return new SerializedRecipeAndPayload(copy, payload);
	}

	@Override
	public RecipeValidationResult testCopy(SerializedRecipe recipe, String payload, CopySettings copySettings) throws Exception {
		// Delegates using the replacement maps from the copy settings.
		return testIOreplacement(recipe, payload, copySettings.inputs, copySettings.outputs);
	}

	public RecipeValidationResult testIOreplacement(SerializedRecipe recipe, String payload, Map<String,InputRole> newInputs, Map<String,OutputRole> newOutputs) throws Exception {
		try {
			// Runs BasicRecipeConsistencyChecker on JSON.deepCopy of the recipe; the result
			// depends only on that copy and not on the payload or replacement maps.
			SerializedRecipe copy = JSON.deepCopy(recipe);
			RecipeValidationResult res = new RecipeValidationResult();
			new BasicRecipeConsistencyChecker(copy).check(res);
			return res;
		} catch (Exception e) {
			// A failure is logged and returned as null, so callers must handle a null result.
			logger.error("Failed to test io replacement", e);
			return null;
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.recipes.creator");
}
