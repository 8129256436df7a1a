/*
 * Runs a scenario step that checks the consistency of a project's flow, starting from its source
 * computables and source recipes and working downstream. It alternates between computables and the
 * recipes that consume them, then the recipes' outputs. Each visited node that needs it is checked
 * once, and the check records a timestamped report item in the jobs database. Per-node state lives
 * in stateByNode, and failures are counted in warningCount. run must set authCtx and stepRun and
 * fill stateByNode before any traversal method is called, because the check methods read all
 * three.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.datasets.consistency.ConsistencyCheckRunner;
import com.daltetra.dip.datasets.consistency.DatasetConsistencyChecker;
import com.daltetra.dip.recipes.consistency.RecipeConsistencyCheckRequest;
import com.daltetra.dip.recipes.consistency.RecipeConsistencyCheckRunner;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportItem.CheckedFlowElementConsistency;
import com.daltetra.dip.scheduler.reports.ReportItem.Outcome;
import com.daltetra.dip.scheduler.reports.ReportItem.StepDone;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.DatasetItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.ManagedFolderItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.ModelEvaluationStoreItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.RetrievableKnowledgeItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.SavedModelItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.StreamingEndpointItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.steps.StepMeta.UnavailableStepInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class CheckConsistencyStepRunner implements StepRunner {
	@Autowired private FlowGraphService graphService;
	@Autowired private TransactionService transactionService;
	@Autowired private ReadWriteJobsInternalDB jobsDatabaseService;
	
	private final Scenario scenario;
	private final CheckConsistencyStepParams params;
	
	/**
	 * Initialize this step runner. See {@link StepMeta#buildRunner(Scenario, Step)}
	 */
	CheckConsistencyStepRunner(Scenario scenario, Step step, CheckConsistencyStepParams params) {
		// The runner is built by hand from META rather than by Spring, so this call is what fills
		// the three @Autowired services before run uses them.
		SpringUtils.getInstance().autowire(this);
		
		this.scenario = scenario;
		this.params = params;
	}
	
	/**
	 * Step parameters.
	 */
	public static class CheckConsistencyStepParams extends NonFatalStepParams implements StepParams {
		/**
		 * This outcome is given to the step when at least one node check failed; with no failures
		 * the step is SUCCESS whatever this holds.
		 */
		public Outcome handleWarningsAs = Outcome.WARNING;
	}

	/**
	 * Metadata about this step, notably to instantiate it
	 */
	public static final StepMeta META = new StepMeta() {
		@Override
		public Class<? extends StepParams> paramsClass() {
			return CheckConsistencyStepParams.class;
		}

		@Override
		public String getType() {
			return "check_consistency";
		}

		@Override
		public StepRunner buildRunner(Scenario scenario, Step step) {
			// Params are read from the step's stored parameters and converted to this step's
			// params class.
			return new CheckConsistencyStepRunner(scenario, step, step.getParamsAs(CheckConsistencyStepParams.class));
		}

		@Override
		public String buildName(Step step) {
			return "Consistency check";
		}

		@Override
		public String buildId(Step step) {
			return "check_consistency";
		}

		@Override
		public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step,
				PluginUsagesInspector pluginUsagesInspector) {
			// Returns null for every step of this type, so no unavailability is reported for
			// plugin components.
			return null;
		}
	};
	
	/**
	 * Every node starts UNCHECKED in run. It becomes CHECKED after a check with no fatal message,
	 * and FAILED_CHECK after a fatal message or a thrown error.
	 */
	public enum State {
		UNCHECKED,
		CHECKED,
		FAILED_CHECK
	}
	/**
	 * Holds a node's state and its latest check result. Only state is set on construction; the
	 * result fields stay null until a recipe or dataset check stores one.
	 */
	private static class NodeState {
		private State state;
		private GenericRecipesValidationService.RecipeValidationResult recipeCheckResult;
		private DatasetConsistencyChecker.DatasetConsistencyCheckResult datasetCheckResult;
		private NodeState(State state, FlowRecipe recipe) {
			this.state = state;
		}
		private NodeState(State state,
				FlowComputable computable) {
			this.state = state;
		}
	}
	/**
	 * Keyed by GraphIds ids. run fills it with every computable and recipe of the graph, so the
	 * traversal methods expect each lookup to find an entry.
	 */
	private Map<String, NodeState> stateByNode = new HashMap<>();
	private AuthCtx authCtx;
	private StepRun stepRun;
	/**
	 * Counts only failed checks (fatal messages or thrown errors). Non-fatal warnings are logged
	 * but not counted here.
	 */
	private int warningCount;
	
	/**
	 * Part of a mutual recursion with incrementalMarkRecipe: computable, then its consuming
	 * recipes, then their outputs, and so on. checkedNodeIds is shared across the whole run so
	 * that a node reached by several paths is visited once.
	 */
	private void incrementalMarkComputable(FlowComputable computable, boolean recheckAll, Set<String> checkedNodeIds) throws Exception{
		String nodeId = GraphIds.forComputable(computable);
		// The visited-set key for a computable is its node id concatenated with the string form of
		// its successors.
		String nodeIdWithSuccessors = nodeId + computable.getSuccessors();
		if (checkedNodeIds.contains(nodeIdWithSuccessors)) {
			return;
		}
		checkedNodeIds.add(nodeIdWithSuccessors);
		NodeState nodeState = stateByNode.get(nodeId);
		assert nodeState != null;

		boolean needsRecheck = nodeState.state == State.UNCHECKED || nodeState.state == State.FAILED_CHECK || recheckAll;
		// A node that is already CHECKED is still rechecked if its stored dataset result carried
		// any message. For a first run with recheckAll false, only UNCHECKED or FAILED_CHECK nodes
		// are checked.
		if (nodeState.state == State.CHECKED && nodeState.datasetCheckResult != null && nodeState.datasetCheckResult.anyMessage) {
			needsRecheck = true;
		}
		if (needsRecheck) {
			logger.infoV(" Checking computable %s", computable.getFullId());
			checkComputable(computable);
		}
		// Only recipe successors are followed; any other successor type is not visited from here.
		for (GraphNode node : computable.getSuccessors()) {
			if (node instanceof FlowRecipe) {
				// Lets a scenario abort stop the walk between nodes instead of only at the end.
				ScenarioThread.checkInterrupted();
				incrementalMarkRecipe((FlowRecipe)node, recheckAll, checkedNodeIds);
			}
		}
	}
	
	/**
	 * Recipes are deduplicated by their GraphIds id alone. A CHECKED recipe is still rechecked
	 * when its stored result has a fatal message.
	 */
	private void incrementalMarkRecipe(FlowRecipe recipe, boolean recheckAll, Set<String> checkedNodeIds) throws Exception {
		String recipeNodeId = GraphIds.forRecipe(recipe);
		if (checkedNodeIds.contains(recipeNodeId)) {
			return;
		}
		checkedNodeIds.add(recipeNodeId);
		NodeState recipeState = stateByNode.get(recipeNodeId);
		assert recipeState != null;

		boolean needsRecheck = recipeState.state == State.UNCHECKED || recipeState.state == State.FAILED_CHECK || recheckAll;
        if (recipeState.state == State.CHECKED && recipeState.recipeCheckResult != null && recipeState.recipeCheckResult.anyFatal()) {
            needsRecheck = true;
        }
		if (needsRecheck) {
			logger.infoV(" Checking recipe %s", recipe.getFullId());
			checkRecipe(recipe);
		}

		// iterate recipe outputs
		for (FlowComputable recipeOutput : recipe.getTargets()) {
			ScenarioThread.checkInterrupted();			
			incrementalMarkComputable(recipeOutput, recheckAll, checkedNodeIds);
		}
	}
	
	/**
	 * Runs the recipe consistency check, stores the result in the node's state and turns it into a
	 * report item. Any outcome, including a thrown error, ends with the event registered in the
	 * finally block.
	 */
	private void checkRecipe(FlowRecipe recipe) throws InterruptedException {
		String nodeId = GraphIds.forRecipe(recipe);
		NodeState nodeState = stateByNode.get(nodeId);

		// check recipe
		String projectKey = recipe.getProjectKey();

		RecipeConsistencyCheckRequest recipesOptions = new RecipeConsistencyCheckRequest(false, true, true);

		ReportTargetItem reportTargetItem = new ReportTargetItem.RecipeItem(projectKey, recipe.getName());
		CheckedFlowElementConsistency reportItem = (CheckedFlowElementConsistency)(new CheckedFlowElementConsistency(reportTargetItem))
				.withStart(DateTime.now().getMillis());

		RecipeConsistencyCheckRunner runner = new RecipeConsistencyCheckRunner();
		try {
			// authCtx is the scenario's run-as user set in run, so the check runs with that user's
			// rights.
			nodeState.recipeCheckResult = runner.checkWithFlow_NT(authCtx, recipe, recipesOptions);
			handleCheckResult(nodeState, reportItem, nodeState.recipeCheckResult, nodeId);
		} catch (InterruptedException iex) {
			// Interruption is rethrown so an aborted scenario stops the step rather than being
			// counted as a warning.
			throw iex;
		} catch (Throwable ex) {
			logger.warn("Check failed for recipe: " + recipe.getFullId(), ex);
			nodeState.state = State.FAILED_CHECK;
			warningCount++;
			reportItem.withEnd(DateTime.now().getMillis()).withOutcome(Outcome.WARNING).withThrown(ex);
		} finally {
			AnyLoc loc = AnyLoc.resolveFull(recipe.getFullId());
			jobsDatabaseService.tryRegisterFlowObjectEvent(loc, null, null, stepRun.getScenarioRun(), stepRun, reportItem);
		}
	}
	
	/**
	 * Maps a computable's type to the matching report target. An unmapped type throws; since
	 * checkComputable calls this before its try block, that exception leaves run instead of
	 * becoming a warning.
	 */
	private ReportTargetItem getReportTargetItem(FlowComputable computable, String projectKey, AnyLoc loc) throws Exception {
		ReportTargetItem reportTargetItem;
		switch (computable.getType()) {
			case DATASET:
				reportTargetItem = new DatasetItem(projectKey, loc.getId());
				break;
			case MANAGED_FOLDER:
				reportTargetItem = new ManagedFolderItem(projectKey, loc.getId());
				break;
			case SAVED_MODEL:
				reportTargetItem = new SavedModelItem(projectKey, loc.getId());
				break;
			case MODEL_EVALUATION_STORE:
				reportTargetItem = new ModelEvaluationStoreItem(projectKey, loc.getId());
				break;
			case RETRIEVABLE_KNOWLEDGE:
				reportTargetItem = new RetrievableKnowledgeItem(projectKey, loc.getId());
				break;
			case STREAMING_ENDPOINT:
				reportTargetItem = new StreamingEndpointItem(projectKey, loc.getId());
				break;
			default:
				throw new Exception("Unknown type " + computable.getType());
		}
		return reportTargetItem;
	}
	
	/**
	 * Only datasets get a real check. Folders, saved models, evaluation stores and retrievable
	 * knowledge are marked CHECKED with SUCCESS directly.
	 */
	private void checkComputable(FlowComputable computable) throws Exception {
		String nodeId = GraphIds.forComputable(computable);
		NodeState nodeState = stateByNode.get(nodeId);

		// check dataset
		DatasetConsistencyChecker.DatasetConsistencyCheckRequest datasetsRequest = new DatasetConsistencyChecker.DatasetConsistencyCheckRequest(false, true);

		AnyLoc loc = AnyLoc.resolveFull(computable.getFullId());
		// The project key comes from the scenario here, whereas checkRecipe takes it from the
		// recipe itself.
		String projectKey = scenario.getProjectKey();
		ReportTargetItem reportTargetItem = getReportTargetItem(computable, projectKey, loc);
		ReportItem.CheckedFlowElementConsistency reportItem = (ReportItem.CheckedFlowElementConsistency)(new ReportItem.CheckedFlowElementConsistency(reportTargetItem))
				.withStart(DateTime.now().getMillis());
		try {
			switch (computable.getType()) {
			case DATASET:
				FlowDataset fds = (FlowDataset)computable;
				nodeState.datasetCheckResult = ConsistencyCheckRunner.checkWithFlow_NT(authCtx, fds, datasetsRequest);
				handleCheckResult(nodeState, reportItem, nodeState.datasetCheckResult, nodeId);
				break;
			case MANAGED_FOLDER:
			case SAVED_MODEL:
			case MODEL_EVALUATION_STORE:
            case RETRIEVABLE_KNOWLEDGE:
				// No actual check for these: they are assumed to be in a correct state.
				nodeState.state = State.CHECKED;
				reportItem.withEnd(DateTime.now().getMillis()).withOutcome(Outcome.SUCCESS);
				logger.infoV("Check of %s successfully completed", nodeId);
				break;
			case STREAMING_ENDPOINT:
				// This exception is caught by the Throwable handler below, so a streaming endpoint
				// ends as FAILED_CHECK with one warning counted.
				throw new IllegalStateException("Streaming endpoints are not built");
			}
		} catch (InterruptedException iex) {
			throw iex;
		} catch (Throwable ex) {
			logger.warn("Check failed for computable: " + computable.getFullId(), ex);
			nodeState.state = State.FAILED_CHECK;
			warningCount++;			
			reportItem.withEnd(DateTime.now().getMillis()).withOutcome(Outcome.WARNING).withThrown(ex);			
		} finally {			
			// Runs even on failure or interruption. On interruption the report item still has its
			// start time but no end or outcome.
			jobsDatabaseService.tryRegisterFlowObjectEvent(loc, null, null, stepRun.getScenarioRun(), stepRun, reportItem);
		}
	}
	
	/**
	 * A result with any fatal message fails the node, counts one warning and attaches the first
	 * fatal message as the thrown error. Otherwise the node passes, and a non-fatal warning only
	 * changes the log level.
	 */
	private void handleCheckResult(NodeState nodeState, CheckedFlowElementConsistency reportItem, InfoMessages infoMessages, String nodeId) {
        if (infoMessages.anyFatal()) {
        	nodeState.state = State.FAILED_CHECK;
        	warningCount++;
        	reportItem.withEnd(DateTime.now().getMillis()).withOutcome(Outcome.WARNING).withThrown(infoMessages.firstFatal().asCodedException());
        	logger.warnV("Check of %s completed with failures: %s", nodeId, infoMessages.report());
		} else {
        	nodeState.state = State.CHECKED;
        	reportItem.withEnd(DateTime.now().getMillis()).withOutcome(Outcome.SUCCESS);
        	if (infoMessages.warning) {
        		logger.warnV("Check of %s completed with warning: %s", nodeId, infoMessages.report());
        	} else {
        		logger.infoV("Check of %s successfully completed", nodeId);
        	}
        }		
	}

	@Override
	public void run(StepRun stepRun, StepDone stepReportItem) throws Exception {
		String scenarioProjectKey = scenario.getProjectKey();
		// Both fields must be set before traversal, since every check reads them.
		this.authCtx = stepRun.scenarioRun.getRunAsUser();
		this.stepRun = stepRun;
		
		// compute graph
		FlowGraph graph;
		// The graph is read inside a read transaction that closes before any check runs, so the
		// checks work on this snapshot.
		try (Transaction t = transactionService.beginRead()) {
			graph = graphService.getProjectGraphWithOrphans(scenarioProjectKey);			
		}
		
		for (FlowComputable computable : graph.listComputables()) {
			stateByNode.put(GraphIds.forComputable(computable), new NodeState(State.UNCHECKED, computable));
		}
		for (FlowRecipe recipe : graph.listRecipes()) {
			stateByNode.put(GraphIds.forRecipe(recipe), new NodeState(State.UNCHECKED, recipe));
		}		
		
		// Reset per run. stateByNode entries are also replaced above, so a reused runner starts
		// from UNCHECKED.
		warningCount = 0;
		Set<String> checkedNodeIds = new HashSet<>();
		// Sources are walked first as computables, then as recipes. The mark methods themselves
		// return early for nodes already in checkedNodeIds.
		for (FlowComputable sourceComputable : graph.listSourceComputables()) {
			ScenarioThread.checkInterrupted();
			if (checkedNodeIds.contains(sourceComputable.getFullId())) {
				continue;
			}
			logger.infoV("Starting check on computable %s", sourceComputable.getFullId());
	    	incrementalMarkComputable(sourceComputable, false, checkedNodeIds);
	    }
		for (FlowRecipe sourceRecipe : graph.listSourceRecipes()) {
			ScenarioThread.checkInterrupted();
			if (checkedNodeIds.contains(sourceRecipe.getFullId())) {
				continue;
			}			
	    	incrementalMarkRecipe(sourceRecipe, false, checkedNodeIds);
		}
		
		
		// Example: two datasets with fatal messages give warningCount 2, so the step takes
		// handleWarningsAs (WARNING by default). With zero failures the step is SUCCESS even if
		// some checks logged warnings.
		if (warningCount > 0) {
			stepReportItem.withOutcome(params.handleWarningsAs);
		} else {			
			stepReportItem.withOutcome(Outcome.SUCCESS);
		}
	}
	
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.checkconsistency");
}
