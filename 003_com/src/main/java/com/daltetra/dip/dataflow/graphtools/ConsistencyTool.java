/*
 * Tracks a consistency-check status for every computable, recipe and labeling task in one
 * project's flow graph, and checks them incrementally by walking downstream from the graph's
 * source nodes. The constructor loads the graph once and seeds every node as UNCHECKED. update
 * parses the options, then walks depth-first from source computables and source recipes, checking
 * only nodes that are unchecked, failed, flagged by their last result, or all nodes when
 * recheckAll is set. A per-round visited set stops repeat work. recheck and forceMarkOK act on
 * chosen node ids, and getFlowState tallies the stored results into a summary. The check methods
 * read the options stored by the latest update.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowLabelingTask;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.datasets.consistency.ConsistencyCheckRunner;
import com.daltetra.dip.datasets.consistency.DatasetConsistencyChecker;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.recipes.consistency.RecipeConsistencyCheckRequest;
import com.daltetra.dip.recipes.consistency.RecipeConsistencyCheckRunner;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConsistencyTool extends AbstractFlowTool.FlowTool {
	/**
	 * Loaded once in the constructor and never reloaded, so the node set is fixed for the lifetime
	 * of this tool.
	 */
	private ProjectFlowGraph graph;
	
	/**
	 * Set only while update runs; each node actually checked during the walk increments it by one.
	 */
	private FutureProgressState mainProgressState = null;
	
	private ConsistencyToolOptions currentUpdateOptions;
	
	private ConsistencyToolState state = new ConsistencyToolState();
	public static class ConsistencyToolState implements AbstractFlowTool.FlowState {
		ConsistencyToolState() {}
		public boolean everRun;
		Map<String, NodeState> stateByNode = new HashMap<>();
		/**
		 * Holds recipe and labeling task ids, and for computables the id joined with its
		 * successors, so the two kinds of key never collide in practice.
		 */
		Set<String> visitedAtThisRound = new HashSet<String>();
		/**
		 * Recomputed from the node results each time getFlowState is called.
		 */
		public JsonObject summary;
	}
	
	/**
	 * Parsed from the update parameters; recheckAll forces every visited node to be checked again.
	 */
	static class ConsistencyToolOptions {
		boolean recheckAll;
		DatasetConsistencyChecker.DatasetConsistencyCheckRequest datasets;
		RecipeConsistencyCheckRequest recipes;
	}

	public enum State {UNCHECKED, CHECKED, FAILED_CHECK}
	/**
	 * Each constructor sets exactly one of recipe, labelingTask or computable, and recheck picks
	 * which check to run from that. The transient fields are skipped by Gson serialization, so
	 * only the status and results go out with the state.
	 */
	static class NodeState{
		State state;
		GenericRecipesValidationService.RecipeValidationResult recipeCheckResult;
		DatasetConsistencyChecker.DatasetConsistencyCheckResult datasetCheckResult;
		InfoMessage.InfoMessages labelingTaskCheckResult;
		SerializedError checkFailure;
		
		transient FlowRecipe recipe;
		transient FlowLabelingTask labelingTask;
		transient FlowComputable computable;

		NodeState(State state, FlowRecipe recipe) { 
			this.state = state; 
			this.recipe = recipe;
		}
		
		NodeState(State state, FlowLabelingTask labelingTask) { 
			this.state = state; 
			this.labelingTask = labelingTask;
		}

		NodeState(State state, FlowComputable computable) { 
			this.state = state; 
			this.computable = computable;
		}
	}

	public ConsistencyTool(AuthCtx authCtx, String projectKey) throws IOException {
		super(authCtx, projectKey);

		// The graph is read inside a read transaction that is closed before the node states are
		// built.
		try (Transaction t = transactionService.beginRead()){
			this.graph = graphService.getProjectGraphWithOrphans(projectKey);
		}
		
		//First, mark everything as unchecked
		for (FlowComputable computable : graph.listComputables()) {
			// Every node starts as UNCHECKED with no result, so getFlowState counts it as
			// unchecked until a check runs.
			state.stateByNode.put(GraphIds.forComputable(computable), new NodeState(State.UNCHECKED, computable));
		}
		for (FlowRecipe recipe : graph.listRecipes()) {
			state.stateByNode.put(GraphIds.forRecipe(recipe), new NodeState(State.UNCHECKED, recipe));
		}
		
		for (FlowLabelingTask labelingTask : graph.listLabelingTaks()) {
			state.stateByNode.put(GraphIds.forLabelingTask(labelingTask), new NodeState(State.UNCHECKED, labelingTask));
		}
	}
	
	@Override
	public void update(JsonObject params) throws InterruptedException {
		currentUpdateOptions = JSON.parse(params, ConsistencyToolOptions.class);
		state.everRun = true;
		// Clearing the set lets each update round visit every reachable node again, while nodes
		// reached twice within one round are handled only once.
		state.visitedAtThisRound.clear();
		// The total is the number of known nodes, but only nodes that need a check increment it,
		// so the progress can end below the total.
		mainProgressState  = FutureProgress.pushState("Checking", state.stateByNode.size(), FutureProgressState.StateUnit.NONE);
		try {
			// Starts with source computables, then source recipes, so recipes reached from no
			// computable are still visited.
			for (FlowComputable sourceComputable : graph.listSourceComputables()) {
				logger.infoV("Starting check on computable %s", sourceComputable.getFullId());

				incrementalMarkComputable(sourceComputable, 0);
			}

			for (FlowRecipe sourceRecipe : graph.listSourceRecipes()) {
				incrementalMarkRecipe(sourceRecipe, 0);
			}
		} finally {
			// Popped in finally so the progress stack stays balanced even when the walk is
			// interrupted.
			FutureProgress.popState();
		}
	}

	/**
	 * Runs the check directly on each id, bypassing the visited set and progress tracking. An
	 * unknown id throws, and ids handled before it keep their new results.
	 */
	public void recheck(Set<String> nodeIds) {
		logger.infoV("Rechecking nodes %s", nodeIds);
		for (String nid : nodeIds) {
			NodeState ns = state.stateByNode.get(nid);
			if (ns == null) {
				throw new IllegalArgumentException("Node not found: " + nid);
			}
			if (ns.recipe != null) {
				checkRecipe(ns.recipe);
			} else if (ns.labelingTask != null) {
				checkLabelingTask(ns.labelingTask);				
			}else if (ns.computable != null) {
				checkComputable(ns.computable);
			} else {
				throw new Error("unreachable: " + ns);
			}
		}
	}
	
	/**
	 * Sets the status to CHECKED, clears any failure and replaces the previous result with a newly
	 * constructed one, so older messages stop counting in the summary.
	 */
	public void forceMarkOK(Set<String> nodeIds) {
		logger.infoV("Marking nodes %s as OK", nodeIds);
		for (String nid : nodeIds) {
			NodeState ns = state.stateByNode.get(nid);
			if (ns == null) {
				throw new IllegalArgumentException("Node not found: " + nid);
			}
			ns.state = State.CHECKED;
			ns.checkFailure = null;
			if (ns.recipe != null) {
				ns.recipeCheckResult = new GenericRecipesValidationService.RecipeValidationResult();
			} else if (ns.computable != null) {
				FlowComputable c = ns.computable;
				switch(c.getType()) {
				case DATASET:
					ns.datasetCheckResult = new DatasetConsistencyChecker.DatasetConsistencyCheckResult();
					break;
				case STREAMING_ENDPOINT:
					// Throws after the status was already set to CHECKED and the failure cleared,
					// and the remaining ids are not processed.
					throw new NotImplementedException("Schema checks on streaming endpoints is not implemented");
				// Other computable types only have their status and failure updated.
				default:
				}
			}
		}

	}
	
	@Override
	public ConsistencyToolState getFlowState(JsonObject unused) {
		int unchecked = 0;
		int failed = 0;
		int ok = 0;
		int info = 0;
		int warning = 0;
		int error = 0;
		// Each node lands in exactly one counter, chosen by which result is stored, in the order
		// recipe, dataset, labeling task, failure. The status field is ignored, so a recipe whose
		// recheck failed after an earlier success is still counted by its old result. A managed
		// folder marked CHECKED has no result, so it is counted as unchecked.
		for (NodeState ns : state.stateByNode.values()) {
			if (ns.recipeCheckResult != null) {
				if (ns.recipeCheckResult.maxSeverity == InfoMessage.Severity.ERROR) {
					error++;
				} else if (ns.recipeCheckResult.maxSeverity == InfoMessage.Severity.WARNING) {
					warning++;
				} else if (ns.recipeCheckResult.maxSeverity == InfoMessage.Severity.INFO) {
					info++;
				} else {
					ok++;
				}
			} else if (ns.datasetCheckResult != null) {
				if (ns.datasetCheckResult.error) {
					error++;
				} else if (ns.datasetCheckResult.warning) {
					warning++;
				} else if (ns.datasetCheckResult.anyMessage) {
					info++;
				} else {
					ok++;
				}
			}
			else if (ns.labelingTaskCheckResult != null) {
				if (ns.labelingTaskCheckResult.error) {
					error++;
				} else if (ns.labelingTaskCheckResult.warning) {
					warning++;
				} else if (ns.labelingTaskCheckResult.anyMessage) {
					info++;
				} else {
					ok++;
				}
			}
			
			else if (ns.checkFailure != null) {
				failed++;
			} else {
				unchecked++;
			}
		}
		
		// TOTAL equals the sum of the other six counts, because each node falls into exactly one
		// branch above.
		state.summary = JF.obj()
				.with("TOTAL", state.stateByNode.size())
				.with("OK", ok)
				.with("ERROR", error)
				.with("WARNING", warning)
				.with("INFO", info)
				.with("FAILED_CHECK", failed)
				.with("UNCHECKED", unchecked)
				.get();
		return state;
	}

	private void checkRecipe(FlowRecipe recipe) {
		final String nodeId = GraphIds.forRecipe(recipe);
		final NodeState nodeState = state.stateByNode.get(nodeId);

		RecipeConsistencyCheckRunner runner = new RecipeConsistencyCheckRunner();
		try {
			// Any Throwable marks the node FAILED_CHECK and keeps the serialized error, but the
			// previous result stays in place.
			nodeState.recipeCheckResult = runner.checkWithFlow_NT(authCtx, recipe, currentUpdateOptions.recipes);
			nodeState.state = State.CHECKED;
		} catch (Throwable e) {
			logger.warn("Check failed for recipe: " + recipe.getFullId(), e);
			nodeState.state = State.FAILED_CHECK;
			// The flags come from configuration and decide whether error stacks and log tails are
			// included in the stored error.
			nodeState.checkFailure = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks(), !DKUApp.hideErrorStacks(), !ApplicationConfigurator.hideLogTails()); 
		}
	}
	
	private void checkLabelingTask(FlowLabelingTask labelingTask) {
		
		final String nodeId = GraphIds.forLabelingTask(labelingTask);
		final NodeState nodeState = state.stateByNode.get(nodeId);
		// Labeling tasks have no real check; they always pass with an empty message list.
		nodeState.state = State.CHECKED;
		nodeState.labelingTaskCheckResult = new InfoMessage.InfoMessages();
	}
	

	private void checkComputable(FlowComputable computable) {
		final String nodeId = GraphIds.forComputable(computable);
		final NodeState nodeState = state.stateByNode.get(nodeId);
		try {
			// A type not listed here falls through without changing the status.
			switch(computable.getType()) {
			case DATASET:
				FlowDataset fds = (FlowDataset)computable;
				nodeState.datasetCheckResult = ConsistencyCheckRunner.checkWithFlow_NT(authCtx, fds, currentUpdateOptions.datasets);
				nodeState.state = State.CHECKED;
				break;
			case MANAGED_FOLDER:
			case SAVED_MODEL:
			case MODEL_EVALUATION_STORE:
			case RETRIEVABLE_KNOWLEDGE:
				nodeState.state = State.CHECKED; // Nothing to do
				break;
			case STREAMING_ENDPOINT:
				// Thrown inside the try, so a streaming endpoint ends up FAILED_CHECK with this
				// error recorded.
				throw new NotImplementedException("Schema check on streaming endpoints is not implemented");
			}
		} catch (Throwable e) {
			logger.warn("Check failed for computable: " + computable.getFullId(), e);
			nodeState.state = State.FAILED_CHECK;
			nodeState.checkFailure = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks(), !DKUApp.hideErrorStacks(), !ApplicationConfigurator.hideLogTails());
		}
	}
	
	private void incrementalMarkLabelingTask(FlowLabelingTask labelingTask, int depth) throws InterruptedException {
		final String labelingTaskNodeId = GraphIds.forLabelingTask(labelingTask);
		final NodeState labelingTaskState = state.stateByNode.get(labelingTaskNodeId);
		// Only enforced when Java assertions are enabled; otherwise a missing node fails later
		// with a NullPointerException.
		assert(labelingTaskState != null);
		FutureProgressState.checkInterrupt();
		if (state.visitedAtThisRound.contains(labelingTaskNodeId)){
			return;
		}
		state.visitedAtThisRound.add(labelingTaskNodeId);
		
		// Already-checked labeling tasks are skipped unless recheckAll is set, but the walk still
		// continues to their outputs.
		boolean needsRecheck = labelingTaskState.state == State.UNCHECKED
				|| labelingTaskState.state == State.FAILED_CHECK
				|| currentUpdateOptions.recheckAll;
		logger.infoV(
				DKUtils.indent(depth) + "Maybe-check labeling task %s node %s (currentState=%s) check=%s",
				labelingTask.getFullId(), labelingTaskNodeId, labelingTaskState.state, needsRecheck);
		if (needsRecheck) {
			logger.infoV(DKUtils.indent(depth) + " Checking labeling task %s (current_state=%s)", labelingTask.getFullId(), labelingTaskState.state);
			try {
				checkLabelingTask(labelingTask);				
			} finally {
				// Incremented in finally, so progress advances even if the check throws.
				mainProgressState.increment(1);
			}
		}

		// Depth only controls log indentation; it has no limit.
		for (FlowComputable labelingTaskOutput : labelingTask.getTargets()){
			incrementalMarkComputable(labelingTaskOutput, depth + 1);
		}
		
		
		
	}
	private void incrementalMarkRecipe(FlowRecipe recipe, int depth) throws InterruptedException {
		final String recipeNodeId = GraphIds.forRecipe(recipe);
		final NodeState recipeState = state.stateByNode.get(recipeNodeId);
		assert(recipeState != null);
		FutureProgressState.checkInterrupt();
		if (state.visitedAtThisRound.contains(recipeNodeId)){
			return;
		}
		state.visitedAtThisRound.add(recipeNodeId);
		boolean needsRecheck = recipeState.state == State.UNCHECKED
				|| recipeState.state == State.FAILED_CHECK
				|| currentUpdateOptions.recheckAll;
		// A recipe whose last result has a fatal message is checked again in every round, even
		// without recheckAll.
		if (recipeState.state == State.CHECKED && recipeState.recipeCheckResult != null && recipeState.recipeCheckResult.anyFatal()) {
			needsRecheck = true;
		}
		logger.infoV(
				DKUtils.indent(depth) + "Maybe-check recipe %s node %s (currentState=%s) check=%s",
				recipe.getFullId(), recipeNodeId, recipeState.state, needsRecheck);
		if (needsRecheck) {
			logger.infoV(DKUtils.indent(depth) + " Checking recipe %s (current_state=%s)", recipe.getFullId(), recipeState.state);
			try {
				checkRecipe(recipe);
			} finally {
				mainProgressState.increment(1);
			}
		}
		
		for (FlowComputable recipeOutput : recipe.getTargets()){
			incrementalMarkComputable(recipeOutput, depth + 1);
		}
	}

	private void incrementalMarkComputable(FlowComputable computable, int depth) throws InterruptedException {
		final String nodeId = GraphIds.forComputable(computable);
		// The visited key includes the successors, so a computable is visited again when its successors differ
		final String nodeIdWithSuccessors = nodeId + computable.getSuccessors();
		final NodeState nodeState = state.stateByNode.get(nodeId);
		assert(nodeState != null);
		
		FutureProgressState.checkInterrupt();
		if (state.visitedAtThisRound.contains(nodeIdWithSuccessors)){
			return;
		}
		state.visitedAtThisRound.add(nodeIdWithSuccessors);
		
		boolean needsRecheck = nodeState.state == State.UNCHECKED
				|| nodeState.state == State.FAILED_CHECK
				|| currentUpdateOptions.recheckAll;
		// A dataset whose last check produced any message is checked again in every round.
		if (nodeState.state == State.CHECKED && nodeState.datasetCheckResult != null && nodeState.datasetCheckResult.anyMessage) {
			needsRecheck = true;
		}
		logger.infoV(
				DKUtils.indent(depth) + "Maybe-check computable %s node %s (currentState=%s) check=%s",
				computable.getFullId(), nodeId, nodeState.state, needsRecheck);
		if (needsRecheck) {
			logger.infoV(DKUtils.indent(depth) + " Checking computable %s (currentState=%s)", computable.getFullId(), nodeState.state);
			try {
				checkComputable(computable);
			} finally {
				mainProgressState.increment(1);
			}
		}
		// Successors that are neither recipes nor labeling tasks are not followed.
		for (GraphNode n : computable.getSuccessors()) {
			if (n instanceof FlowRecipe) {
				incrementalMarkRecipe((FlowRecipe)n, depth + 1);
			} else if (n instanceof FlowLabelingTask) {
				incrementalMarkLabelingTask((FlowLabelingTask)n, depth + 1);
			}
		}
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.flow.propagate");
}
