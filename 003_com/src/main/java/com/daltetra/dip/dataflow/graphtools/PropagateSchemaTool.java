/*
 * Tracks whether each recipe and dataset downstream of one or more starting datasets still agrees
 * with their schema after that schema changes. The constructor reads the starting points and
 * options. initialMark then walks the project flow graph once, giving every reachable runnable and
 * its outputs UNCHECKED or EXCLUDED and every unmarked input AUTO_OK. Each update call walks again
 * from the starting points, checking recipes through RecipeSchemaService and moving downstream
 * only past recipes found OK. The mark methods let a caller record fixed recipes or rebuilt
 * datasets between updates, and getFlowState exposes the shared state map with per-state counts.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowLabelingTask;
import com.daltetra.dip.dataflow.graph.FlowPartitionable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

// This is the data flow schema propagation tool
// It allows to propagate one or more schema changes and brings a set of tools to perform
// the following chain:
// 1. Modify the schema of dataset / recipe
// 2. Check which recipes downstream follow that schema change
// 3. Fix recipes and continue downstream
@SuppressWarnings("deprecation")
public class PropagateSchemaTool extends AbstractFlowTool.FlowTool {
	
	/**
	 * Injected by Spring; runs the actual schema consistency check for one recipe.
	 */
	@Autowired
	private RecipeSchemaService recipeSchemaService;
	
	/**
	 * Injected by Spring; used only to look up the sub-type of a node when it is first marked.
	 */
	@Autowired
	private TaggableObjectsReadService taggableObjectsReadService;
	
	// The starting point
	private List<AnyLoc> startingLocs = new ArrayList<>();
	/**
	 * Loaded by initialMark inside a read transaction, and reloaded when update is called with
	 * recheckAll.
	 */
	private ProjectFlowGraph graph;
	/**
	 * Per-recipe check options, looked up by recipe name first and then by recipe type in
	 * checkRecipe.
	 */
	private RecipeUpdateOptions recipeUpdateOptions;
	/**
	 * Recipe names from excludedRecipes; a runnable with one of these names, and everything marked
	 * below it during the first walk, gets EXCLUDED.
	 */
	private Set<String> stopAt = Sets.newHashSet();

	/**
	 * Null until the first update call. checkRecipe reads it without a null test, but it is only
	 * reached through update; forceMarkRecipeOK tests for null and then treats outputs as OK.
	 */
	private UpdateOptions currentUpdateOptions;

	/**
	 * A byName entry wins over a byType entry for the same recipe; a recipe matching neither is
	 * checked with null options.
	 */
	public static class RecipeUpdateOptions {
		public Map<String, JsonObject> byType = Maps.newHashMap();
		public Map<String, JsonObject> byName = Maps.newHashMap();
	}

	/**
	 * Initial data either names one dataset with datasetName and projectKey, which must be
	 * non-blank, or gives a sources array whose objects each carry projectKey and id. datasetName
	 * wins when both are present. Construction ends by loading the graph and running the first
	 * marking, so an unknown starting point fails here.
	 */
	public PropagateSchemaTool(AuthCtx authCtx, String projectKey, JsonObject toolInitialData) throws IOException {
		super(authCtx, projectKey);
		if (toolInitialData.has("datasetName")) {
			Preconditions.checkArgument(toolInitialData.has("projectKey"), "Project key not specified");
			String datasetProjectKey = toolInitialData.get("projectKey").getAsString();
			Preconditions.checkArgument(toolInitialData.has("datasetName") && !toolInitialData.get("datasetName").isJsonNull(), "Dataset name not specified");
			String datasetName = toolInitialData.get("datasetName").getAsString();
			Preconditions.checkArgument(StringUtils.isNotBlank(datasetProjectKey), "Project key not specified");
			Preconditions.checkArgument(StringUtils.isNotBlank(datasetName), "Dataset name not specified");
			startingLocs.add(new AnyLoc(datasetProjectKey, datasetName));
		} else {
			Preconditions.checkArgument(toolInitialData.has("sources"), "Sources not specified");
			Preconditions.checkArgument(toolInitialData.get("sources").isJsonArray(), "Sources is not an array");
			JsonArray sources = toolInitialData.get("sources").getAsJsonArray();
			for (JsonElement source : sources) {
				String sourcePkey = source.getAsJsonObject().get("projectKey").getAsString();
				String sourceLocalId = source.getAsJsonObject().get("id").getAsString();

				startingLocs.add(new AnyLoc(sourcePkey, sourceLocalId));
			}
		}
		logger.info("Propagate tool starting with initialData=" + JSON.prettyLog(toolInitialData));

		if (toolInitialData.has("recipeUpdateOptions")) {
			this.recipeUpdateOptions = JSON.parse(toolInitialData.getAsJsonObject("recipeUpdateOptions"), RecipeUpdateOptions.class);
		} else {
			this.recipeUpdateOptions = new RecipeUpdateOptions();
		}
		if (toolInitialData.has("excludedRecipes")) {
			JsonArray excludedRecipes = toolInitialData.getAsJsonArray("excludedRecipes");
			for (JsonElement item: excludedRecipes) {
				stopAt.add(item.getAsString());
			}
		}
		initialMark();
	}

	/**
	 * Per-node progress record, keyed in stateByNode by the GraphIds node id. Only the fields
	 * matching the state are filled: updateSolution for NOK, checkFailure for FAILED_CHECK,
	 * uncheckableReason for UNCHECKABLE and datasetRebuildData for DATASET_NEEDS_REBUILD.
	 */
	static class NodeState {
		NodeState() {

		}

		NodeState(State state, GraphNode node) {
			this(state, typeFromNode(node), node.getFullId());
		}
		NodeState(State state, GraphNode node, PartitioningScheme partitioning, String subType) {
			this(state, typeFromNode(node), node.getFullId());
			this.partitioning = partitioning;
			this.subType = subType;
		}
		/**
		 * runnable is derived from the type alone: true for RECIPE and LABELING_TASK. It decides
		 * which nodes count towards progress and the summary totals.
		 */
		NodeState(State state, ITaggingService.TaggableType type, String fullId) {
			this.state = state;
			this.runnable = (
					type == ITaggingService.TaggableType.RECIPE ||
					type == ITaggingService.TaggableType.LABELING_TASK
			);
			this.type = type;
			this.fullId = fullId;
		}

		/**
		 * The labeling-task test comes before the FlowRunnable test, so a labeling task that is
		 * also runnable keeps its own type instead of RECIPE.
		 */
		private static ITaggingService.TaggableType typeFromNode(GraphNode node){
			if(node instanceof FlowLabelingTask){
				return ITaggingService.TaggableType.LABELING_TASK;
			}else if(node instanceof FlowRunnable){
				return ITaggingService.TaggableType.RECIPE;
			}else if(node instanceof FlowComputable){
				return ((FlowComputable)node).getType().toTaggableType();
			}
			// Other node types have no taggable type
			return null;
		}

		boolean runnable;
		State state;
		RecipeSchemaService.RecipeSchemaAutoupdateResult updateSolution;
		SerializedError checkFailure;
		String uncheckableReason;
		boolean recipeShouldProbablyBeRebuilt;
		DatasetNeedsToBeRebuiltData datasetRebuildData;
		ITaggingService.TaggableType type;

		String fullId;
		PartitioningScheme partitioning;
		String subType;
	}

	/**
	 * Returned by getFlowState. stateByNode is the tool's own live map, not a snapshot.
	 */
	public static class PropagateSchemaToolState implements AbstractFlowTool.FlowState {
		Map<String, NodeState> stateByNode = new HashMap<>();
		public JsonObject summary;
	}

	/**
	 * Parsed from the JSON passed to update; fields absent from the JSON keep these defaults.
	 */
	public static class UpdateOptions {
		public boolean alwaysRebuildInputOfRecipesUsuallyComputingOutputSchemaBasedOnData = true;
		public boolean alwaysRebuildOutputOfRecipesUsuallyComputingOutputSchemaAtRuntime = true;
		public boolean performExpensive = true;
		/**
		 * When true, update throws away all states and redoes initialMark before walking.
		 */
		public boolean recheckAll = false;
		/**
		 * When true, a recipe whose check is declined is treated as having zero incompatibilities
		 * and becomes OK, so propagation continues through it.
		 */
		public boolean markUncheckableAsOK = false;
	}

	/**
	 * Set for the length of each update call; every incrementalMarkRecipe call adds one step to
	 * it.
	 */
	private FutureProgressState mainProgressState = null;
	
	/**
	 * Built by initialMark and mutated by update and the mark methods. Nodes never reached from a
	 * starting point have no entry.
	 */
	private Map<String, NodeState> stateByNode = new HashMap<>();

	public static enum State {
		/**
		 * Set on runnables and their outputs by the first walk, before any check has run.
		 */
		UNCHECKED,
		AUTO_OK, // Inputs of recipes, trusted without checking
		/**
		 * Check found incompatibilities; propagation stops at this recipe.
		 */
		NOK,
		/**
		 * For recipes, checked or forced compatible; for datasets, ready to propagate from. Only
		 * OK and AUTO_OK inputs let a downstream recipe be checked.
		 */
		OK,

		// State for datasets that need to be rebuilt
		DATASET_NEEDS_REBUILD,

		/**
		 * The check service declined to compute this recipe.
		 */
		UNCHECKABLE,
		/**
		 * The check threw an exception other than a declined check.
		 */
		FAILED_CHECK,
		/**
		 * Set during the first walk and never checked; incrementalMarkRecipe returns at once for
		 * it.
		 */
		EXCLUDED
	}
	public GraphNode getNode(String id) {
		return graph.getNode(id);
	}

	public List<AnyLoc> getStartingLocs() {
		return startingLocs;
	}
	
	/**
	 * Options are read from the recipe model inside a read transaction, which is closed before the
	 * possibly long check runs. A missing recipe fails through getMandatory.
	 */
	private RecipeSchemaService.RecipeSchemaAutoupdateResult checkRecipe(String recipeName) throws Exception {
		JsonObject recipeOptions = null;
		try (Transaction t = transactionService.beginRead()) {
			SerializedRecipe sr = recipesDAO.getMandatory(projectKey, recipeName);
			logger.info("Checking recipe " + recipeName + " of type " + sr.type);
			if (recipeUpdateOptions.byName.containsKey(sr.name)) {
				recipeOptions = recipeUpdateOptions.byName.get(sr.name);
			} else if (recipeUpdateOptions.byType.containsKey(sr.type)) {
				recipeOptions = recipeUpdateOptions.byType.get(sr.type);
			}
		}
		// performExpensive comes from the latest update options, so one update call uses the same
		// setting for every recipe.
		RecipeSchemaService.RecipeSchemaAutoupdateResult result =  recipeSchemaService.checkRecipe(authCtx, projectKey, recipeName, currentUpdateOptions.performExpensive, recipeOptions);
		return result;
	}

	static class DatasetNeedsToBeRebuiltReason {
		String recipeName;
		String recipeType;
	}

	/**
	 * needsForPredecessor is set when the producing recipe's output schema is only known after a
	 * run. The successor flags are set when a consuming recipe depends on the dataset's data:
	 * mightNeed for code, shaker, scoring and pivot recipes, definitelyNeeds only for shaker,
	 * scoring and pivot.
	 */
	static class DatasetNeedsToBeRebuiltData {
		boolean needsForPredecessor;
		boolean mightNeedForSuccessor;
		boolean definitelyNeedsForSuccessor;
		List<DatasetNeedsToBeRebuiltReason> successorReasons = new ArrayList<>();
		List<DatasetNeedsToBeRebuiltReason> predecessorReasons = new ArrayList<>();
	}

	/**
	 * Looks only at direct successors that are recipes; other successors add nothing. Example: a
	 * dataset feeding a python recipe and a join recipe gives mightNeedForSuccessor true,
	 * definitelyNeedsForSuccessor false and one reason, for the python recipe.
	 */
	private DatasetNeedsToBeRebuiltData datasetNeedsToBeRebuiltBeforeNextRecipe(FlowDataset dataset) {
		DatasetNeedsToBeRebuiltData d = new DatasetNeedsToBeRebuiltData();
		for (GraphNode outputSuccessor : dataset.getSuccessors()) {
			if (outputSuccessor instanceof FlowRecipe) {
				FlowRecipe successorRecipe = (FlowRecipe) outputSuccessor;
				switch (successorRecipe.getModel().type) {
					case "spark_scala":
					case "python":
					case "r":
						DatasetNeedsToBeRebuiltReason r = new DatasetNeedsToBeRebuiltReason();
						r.recipeName = successorRecipe.getModel().name;
						r.recipeType = successorRecipe.getModel().type;
						d.successorReasons.add(r);
						d.mightNeedForSuccessor = true;
						break;
					case "shaker":
					case "prediction_scoring":
					case "clustering_scoring":
					case "pivot":
						DatasetNeedsToBeRebuiltReason r2 = new DatasetNeedsToBeRebuiltReason();
						r2.recipeName = successorRecipe.getModel().name;
						r2.recipeType = successorRecipe.getModel().type;
						d.successorReasons.add(r2);
						d.mightNeedForSuccessor = true;
						d.definitelyNeedsForSuccessor = true;
						break;
					default:
						break;
				}
			}
		}
		return d;
	}

	/**
	 * Called once a recipe is OK, to push OK down to its outputs and recurse into the recipes that
	 * read them. It can reach the same downstream recipe again through another output or path;
	 * already-OK recipes simply move on again.
	 */
	private void incrementalMoveOnAfterRecipe(FlowRecipe recipe) throws InterruptedException {
		for (FlowComputable recipeOutput : recipe.getTargets()) {
			String outputNodeId = GraphIds.forComputable(recipeOutput);
			// Replaces the target with the graph's own node for the same full id, so successors
			// are read from the loaded graph.
			recipeOutput = graph.getComputable(recipeOutput.getFullId());
			NodeState currentOutputState = stateByNode.get(outputNodeId);
			// Outputs already waiting for a rebuild are not propagated further
			if (currentOutputState != null && currentOutputState.state == State.DATASET_NEEDS_REBUILD) continue;
			// An output not yet OK that feeds a shaker, scoring or pivot recipe must be rebuilt
			// before that recipe can be checked, so it is parked in DATASET_NEEDS_REBUILD instead
			// of OK. Example: an UNCHECKED output read by a pivot recipe is parked; if read only
			// by a python recipe it becomes OK and propagation continues.
			if (currentOutputState != null && currentOutputState.state != State.OK && currentUpdateOptions.alwaysRebuildInputOfRecipesUsuallyComputingOutputSchemaBasedOnData) {
				if (recipeOutput instanceof FlowDataset) {
					FlowDataset recipeOutputDataset = (FlowDataset) recipeOutput;
					DatasetNeedsToBeRebuiltData d = new DatasetNeedsToBeRebuiltData();
					for (GraphNode outputSuccessor : recipeOutputDataset.getSuccessors()) {
						if (outputSuccessor instanceof FlowRecipe) {
							FlowRecipe successorRecipe = (FlowRecipe) outputSuccessor;
							switch (successorRecipe.getModel().type) {
								case "shaker":
								case "prediction_scoring":
								case "clustering_scoring":
								case "pivot":
									DatasetNeedsToBeRebuiltReason r = new DatasetNeedsToBeRebuiltReason();
									r.recipeName = successorRecipe.getModel().name;
									r.recipeType = successorRecipe.getModel().type;
									d.successorReasons.add(r);
									d.mightNeedForSuccessor = true;
									d.definitelyNeedsForSuccessor = true;
									currentOutputState.state = State.DATASET_NEEDS_REBUILD;
									currentOutputState.datasetRebuildData = d;
								default:
									break;
							}
						}
					}
				}
			}
			// Re-tested because the block above may just have parked this output.
			if (currentOutputState != null && currentOutputState.state == State.DATASET_NEEDS_REBUILD) continue;
			// The new entry is built from the node alone, without the partitioning and sub-type
			// recorded during the first walk.
			stateByNode.put(outputNodeId, new NodeState(State.OK, recipeOutput));
			for (GraphNode outputSuccessor : recipeOutput.getSuccessors()) {
				if (outputSuccessor instanceof FlowRecipe) {
					incrementalMarkRecipe((FlowRecipe) outputSuccessor);
				}
			}
		}
	}

	/**
	 * Decides one recipe's state and, if it is OK, continues downstream. Every call, including
	 * early returns, adds one step to the main progress in the finally block.
	 */
	private void incrementalMarkRecipe(FlowRecipe recipe) throws InterruptedException {
		try (FutureProgress.AutocloseableFutureProgressState pState = FutureProgress.pushAutoCloseableState("Checking recipe " + recipe.getName())) {
			String recipeNodeId = GraphIds.forRecipe(recipe);
			NodeState recipeState = stateByNode.get(recipeNodeId);
			// The recipe must have been marked by initialMark; this is checked only when Java
			// assertions are enabled.
			assert (recipeState != null);
			if (recipeState.state == State.EXCLUDED) {
				logger.info("Recipe excluded from propagation");
				return;
			}
			// We might move on but nothing to do on that recipe anymore
			if (recipeState.state == State.OK) {
				incrementalMoveOnAfterRecipe(recipe);
				return;
			}
			RecipeSchemaService.RecipeSchemaAutoupdateResult result;
			// The recipe is checked only when every input is OK or AUTO_OK; otherwise it is left
			// in its current state, and a later call may reach it again through another input that
			// has since turned OK.
			for (FlowComputable src : recipe.getSources()) {
				NodeState inputState = stateByNode.get(GraphIds.forComputable(src));
				if (inputState == null) {
					logger.warn("Recipe input " + src.getFullId() + " has no state, can't continue");
					return;
				}
				if (inputState.state != State.OK && inputState.state != State.AUTO_OK) {
					logger.warn("Recipe input " + src.getFullId() + " in state " + inputState.state + ", can't continue");
					return;
				}
			}
			try {
				result = checkRecipe(recipe.getName());
			} catch (RecipeSchemaComputer.DontWantToCompute e) {
				logger.info("Did not compute recipe status. " + ExceptionUtils.getMessageWithCauses(e));
				if (!currentUpdateOptions.markUncheckableAsOK){
					NodeState ns = new NodeState(State.UNCHECKABLE, recipe);
					ns.uncheckableReason = e.getMessage();
					if (RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_ON_RECIPE_TYPE.equals(e.getCode())) {
						switch (recipe.getModel().type) {
							case "spark_scala":
							case "python":
							case "r":
								ns.recipeShouldProbablyBeRebuilt = true;
								break;
							default:
								break;
						}
					}
					stateByNode.put(recipeNodeId, ns);
					return;
				} else {
					logger.info("But still marking as OK (as asked by settings)");
					result = new RecipeSchemaService.RecipeSchemaAutoupdateResult();
					result.totalIncompatibilities = 0;
				}
			} catch (Exception e) {
				logger.error("Failed to check recipe " + recipe.getName(), e);
				NodeState ns = new NodeState(State.FAILED_CHECK, recipe);
				ns.checkFailure = new SerializedError(e, true);
				stateByNode.put(recipeNodeId, ns);
				return;
			}
			assert (result != null);
			// Zero incompatibilities makes the recipe OK and continues downstream; anything else
			// stores the suggested update and stops this branch.
			if (result.totalIncompatibilities == 0) {
				stateByNode.put(recipeNodeId, new NodeState(State.OK, recipe));
				incrementalMoveOnAfterRecipe(recipe);
			} else {
				NodeState ns = new NodeState(State.NOK, recipe);
				ns.updateSolution = result;
				stateByNode.put(recipeNodeId, ns);
			}
		} finally {
			mainProgressState.increment(1.0);
		}
	}

	@Override
	public void update(JsonObject updateOptions) throws IOException, InterruptedException {
		UpdateOptions options = JSON.parse(updateOptions, UpdateOptions.class);
		this.currentUpdateOptions = options;
		mainProgressState = null;
		int numberToCompute = 0;
		if (options.recheckAll) {
			stateByNode = new HashMap<>();
			initialMark();
		}
		for (NodeState ns : stateByNode.values()) {
			ns.checkFailure = null;
			ns.updateSolution = null;
			if (ns.runnable) numberToCompute++;
		}
		mainProgressState = FutureProgress.pushState("Computing recipes status", numberToCompute, FutureProgressState.StateUnit.NONE);
		try {
		for (AnyLoc startingLoc : startingLocs) {
			// Only direct successor recipes of each starting point are visited here; everything
			// further down is reached through incrementalMoveOnAfterRecipe.
			FlowComputable initialComputable = graph.getComputable(startingLoc.getFullName());
			for (GraphNode successor : initialComputable.getSuccessors()) {
				if (successor instanceof FlowRecipe) {
					incrementalMarkRecipe((FlowRecipe) successor);
				}
			}
		}
		} finally {
			FutureProgress.popState();
		}
	}

	/**
	 * Used when the caller accepts a recipe as compatible. If the latest update asked for it and
	 * the recipe has not just been rebuilt, outputs of spark_scala, python, r and pivot recipes
	 * become DATASET_NEEDS_REBUILD, since their schema is only known after a run. All other
	 * outputs become OK. Propagation beyond them waits for the next update.
	 */
	public void forceMarkRecipeOK(String recipeName, boolean hasBeenRebuilt) {
		FlowRecipe recipe = graph.getRecipe(projectKey, recipeName);
		assert (recipe != null);
		String recipeNodeId = GraphIds.forRecipe(recipe);
		NodeState previousState = stateByNode.get(recipeNodeId);
		assert (previousState != null);
		// Forcing a recipe that is already OK is treated as a caller error, checked only with
		// assertions enabled.
		assert (previousState.state != State.OK);
		previousState.state = State.OK;
		if (currentUpdateOptions != null && currentUpdateOptions.alwaysRebuildOutputOfRecipesUsuallyComputingOutputSchemaAtRuntime && !hasBeenRebuilt) {
			switch (recipe.getModel().type) {
				case "spark_scala":
				case "python":
				case "r":
				case "pivot":
					for (FlowComputable recipeOutput : recipe.getTargets()) {
						String computableNodeId = GraphIds.forComputable(recipeOutput);
						NodeState nodeState = new NodeState(State.DATASET_NEEDS_REBUILD, recipeOutput);
						DatasetNeedsToBeRebuiltReason r = new DatasetNeedsToBeRebuiltReason();
						r.recipeName = recipe.getModel().name;
						r.recipeType = recipe.getModel().type;
						nodeState.datasetRebuildData = new DatasetNeedsToBeRebuiltData();
						nodeState.datasetRebuildData.predecessorReasons.add(r);
						nodeState.datasetRebuildData.needsForPredecessor = true;
						stateByNode.put(computableNodeId, nodeState);
					}
					break;
				default:
					for (FlowComputable recipeOutput : recipe.getTargets()) {
						String computableNodeId = GraphIds.forComputable(recipeOutput);
						stateByNode.put(computableNodeId, new NodeState(State.OK, recipeOutput));
					}
			}
		} else {
			for (FlowComputable recipeOutput : recipe.getTargets()) {
				String computableNodeId = GraphIds.forComputable(recipeOutput);
				stateByNode.put(computableNodeId, new NodeState(State.OK, recipeOutput));
			}
		}
	}

	/**
	 * Used after the recipe's suggested schema update has been applied. Each output dataset
	 * becomes DATASET_NEEDS_REBUILD when any direct successor recipe depends on its data; other
	 * outputs, and every non-dataset output, become OK.
	 */
	public void markRecipeAsOKAfterUpdate(String recipeName) {
		FlowRecipe recipe = graph.getRecipe(projectKey, recipeName);
		assert (recipe != null);
		String recipeNodeId = GraphIds.forRecipe(recipe);
		NodeState previousState = stateByNode.get(recipeNodeId);
		assert (previousState != null);
		assert (previousState.state != State.OK);
		previousState.state = State.OK;
		for (FlowComputable target : recipe.getTargets()) {
			String computableNodeId = GraphIds.forComputable(target);
			if (target instanceof FlowDataset) {
				DatasetNeedsToBeRebuiltData d = datasetNeedsToBeRebuiltBeforeNextRecipe((FlowDataset) target);
				logger.info("DNTBRD : " + JSON.prettyLog(d));
				if (d.mightNeedForSuccessor) {
					NodeState ns = new NodeState(State.DATASET_NEEDS_REBUILD, target);
					ns.datasetRebuildData = d;
					stateByNode.put(computableNodeId, ns);
				} else {
					stateByNode.put(computableNodeId, new NodeState(State.OK, target));
				}
				
			} else {
				stateByNode.put(computableNodeId, new NodeState(State.OK, target));
			}
		}
	}

	/**
	 * The object id is resolved against this project, so a bare name refers to a local dataset.
	 * Its existing entry is set to OK in place, keeping its other fields, so the next update can
	 * propagate past it.
	 */
	public void markDatasetAsBeingRebuilt(String objectId) {
		AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, objectId);
		FlowComputable fc = graph.getComputable(loc.getFullName());
		String nodeId = GraphIds.forComputable(fc);
		NodeState previousState = stateByNode.get(nodeId);
		assert (previousState != null);
		assert (previousState.state != State.OK);
		previousState.state = State.OK;
	}
	
	@Override
	public PropagateSchemaToolState getFlowState(JsonObject options) {
		PropagateSchemaToolState ts = new PropagateSchemaToolState();
		ts.stateByNode = this.stateByNode;
		int unchecked = 0;
		int uncheckable = 0;
		int ok = 0;
		int nok = 0;
		int failed = 0;
		int excluded = 0;
		int nbRunnables = 0;
		int datasetNeedsRebuild = 0;
		for (NodeState ns : stateByNode.values()) {
			if (ns.runnable) {
				nbRunnables++;
				switch (ns.state) {
					case FAILED_CHECK:
						failed++;
						break;
					case NOK:
						nok++;
						break;
					case OK:
						ok++;
						break;
					case UNCHECKABLE:
						uncheckable++;
						break;
					case EXCLUDED:
						excluded++;
						break;
					case UNCHECKED:
						unchecked++;
						break;
				}
			} else {
				if (ns.state == State.DATASET_NEEDS_REBUILD) {
					datasetNeedsRebuild++;
				}
			}
		}
		ts.summary = JF.obj()
				.with("TOTAL", nbRunnables)
				.with("OK", ok)
				.with("NOK", nok)
				.with("FAILED_CHECK", failed)
				.with("UNCHECKABLE", uncheckable)
				.with("EXCLUDED", excluded)
				.with("UNCHECKED", unchecked)
				.with("DATASET_NEEDS_REBUILD", datasetNeedsRebuild)
				.get();
		return ts;
	}

	/**
	 * Builds the starting states: each starting point becomes OK and the walk descends through
	 * every non-implicit runnable below it. It adds to the existing map, so a full restart needs
	 * the map cleared first, as update does for recheckAll.
	 */
	public void initialMark() throws IOException {
		try (Transaction t = transactionService.beginRead()) {
			graph = graphService.getProjectGraphUnsafe(projectKey);
			for (AnyLoc startingLoc : startingLocs) {
				FlowComputable initialComputable = graph.getComputable(startingLoc.getFullName());
				if (initialComputable == null) {
					throw ErrorContext.iaef("Computable not found: '%s'", startingLoc.getFullName());
				}
				// Partitioning and sub-type are stored on the node states made here; the later
				// state changes in the walk do not fill them in.
				stateByNode.put(GraphIds.forComputable(initialComputable), new NodeState(State.OK, initialComputable, retrievePartitioning(initialComputable), getSubType(initialComputable)));
				for (GraphNode successor : initialComputable.getSuccessors()) {
					if (successor instanceof FlowRunnable && !(successor instanceof FlowImplicitRecipe)) {
						initialMarkFlowRunnable((FlowRunnable) successor, false);
					}
				}
			}
		}
	}

	/**
	 * Returns an empty string when no taggable object of that type and id exists.
	 */
	private String getSubType(GraphNode node) throws IOException{
		ITaggingService.TaggableType taggableType = NodeState.typeFromNode(node);
		AnyLoc loc = AnyLoc.resolveFull(node.getFullId());
		TaggableObjectsService.TaggableObject taggableObject = taggableObjectsReadService.getOrNullUnsafe(loc.getProjectKey(), taggableType, loc.getId());
		if(taggableObject != null){
			return taggableObject.getSubtype();
		} else {
			return "";
		}
	}

	/**
	 * Depth-first marking of one runnable and everything below it. The early return on an existing
	 * entry stops repeated visits on shared branches. As a result, the first path to reach a
	 * runnable decides whether it is EXCLUDED.
	 */
	private void initialMarkFlowRunnable(FlowRunnable runnable, boolean excluded) throws IOException {
		logger.info("Initial mark: " + runnable.getName());
		String runnableId = GraphIds.forRunnable(runnable);
		if (stateByNode.get(runnableId) != null) return;
		for (FlowComputable runnableInput : runnable.getSources()) {
			String nodeId = GraphIds.forComputable(runnableInput);
			if (stateByNode.get(nodeId) == null) {
				// Inputs not produced inside the walked part of the flow are assumed compatible
				// (AUTO_OK); existing entries, such as the OK starting point, are left as they
				// are.
				stateByNode.put(nodeId, new NodeState(State.AUTO_OK, runnableInput, retrievePartitioning(runnableInput), getSubType(runnableInput)));
			}
		}
		// Exclusion is inherited from the caller and also set by a stopAt name or by the runnable
		// being a labeling task; the result is passed down to everything below.
		excluded |= stopAt.contains(runnable.getName());
		excluded |= runnable instanceof FlowLabelingTask;
		stateByNode.put(runnableId, new NodeState(excluded ? State.EXCLUDED : State.UNCHECKED, runnable, retrievePartitioning(runnable), getSubType(runnable)));
		for (FlowComputable runnableOutput : runnable.getTargets()) {
			runnableOutput = graph.getComputable(runnableOutput.getFullId());
			// Outputs are overwritten even if already present, so an output reached again through
			// another runnable takes that runnable's mark.
			stateByNode.put(GraphIds.forComputable(runnableOutput), new NodeState(excluded ? State.EXCLUDED : State.UNCHECKED, runnableOutput, retrievePartitioning(runnableOutput), getSubType(runnableOutput)));
			for (GraphNode successor : runnableOutput.getSuccessors()) {
				if (successor instanceof FlowRunnable && !(successor instanceof FlowImplicitRecipe)) {
					initialMarkFlowRunnable((FlowRunnable) successor, excluded);
				}
			}
		}
	}

	/**
	 * Returns a scheme only for partitionable nodes that are actually partitioned; null means not
	 * partitioned.
	 */
	private PartitioningScheme retrievePartitioning(GraphNode computable) throws IOException {
		if (computable instanceof FlowPartitionable) {
			PartitioningScheme partitioningSchema = ((FlowPartitionable) computable).getPartitioned(datasetsDAO).getPartitioningSchema();
			if (partitioningSchema != null && partitioningSchema.isPartitioned()) {
				return partitioningSchema;
			}
		}

		return null;
	}

	private static DKULogger logger = DKULogger.getLogger("dku.flow.propagate");
}
