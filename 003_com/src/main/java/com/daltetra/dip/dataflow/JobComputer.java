/*
 * Builds the activity graph for a job definition over a flow graph. compute() sends reverse forced
 * builds to a separate computer. For other jobs it handles each requested output, partitioned ones
 * first: it resolves the target object and its partitions, then handleActivityRec walks producing
 * recipes upstream and creates JobActivity nodes carrying computed input and output partitions.
 * Afterwards, implicit-recipe activities are spliced out, a snapshot is kept, optional Spark, SQL
 * and CDE pipeline merges rewrite the root, and pruning runs according to the job type. The dedup
 * maps, partition maps, zone index and root activity are instance fields that are never cleared,
 * so they carry over between outputs and calls.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dataflow.commands.PartitionRefreshCommand;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowLabelingTask;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowPartitionable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.utils.JobPrinter;
import com.daltetra.dip.dataflow.jobrunner.SerializedJob;
import com.daltetra.dip.dataflow.kernel.master.BuildUtils;
import com.daltetra.dip.dataflow.pdep.DimensionDependencySpec;
import com.daltetra.dip.dataflow.pipeline.BuildPipelines;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoreHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class JobComputer {

    /**
     * These are injected by the explicit autowire call in the constructor, not by constructing the
     * object through the container, so they stay null until that call has run.
     */
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetsDAO dao;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
	@Autowired private RecipesDAO recipesDAO;
	@Autowired private ProjectsDAO projectsDAO;
	@Autowired private ZonesDAO zonesDAO;
	
	/**
	 * Snapshot taken after implicit-recipe cleanup and before pipeline merging and pruning. It
	 * stays null for reverse forced builds, because compute() returns before reaching that step.
	 */
	private SerializedJob beforePruning;
	/**
	 * Root activity with a null subgraph. Its direct dependencies are the activities producing the
	 * requested outputs, and each pipeline merge replaces it with the visitor's result.
	 */
	private JobActivity topLevelActivity;
	
	private final JobDef def;
	private final FlowGraph graph;

	/**
	 * Receives every command handleActivityRec is entered with, including commands that end the
	 * recursion immediately.
	 */
	private final Set<PartitionRefreshCommand> alreadyAddedToMT = new HashSet<>();
	/**
	 * Keyed by JobActivity.id(). When a later path yields an activity with an id already present,
	 * the stored instance is linked instead, so shared upstream work appears once as a shared node
	 * of a DAG.
	 */
	private final Map<String, JobActivity> alreadyBuiltActivities = new HashMap<>();

	// computed partitions per dataset
	private final Map<String, List<Partition>> datasetPartitions = new HashMap<>();

	// mapping recipe id -> partition id -> partition
	private final Map<String, Map<String, Partition>> partitionIdsPerRecipe = new HashMap<>();

	/**
	 * Read once at construction. It is only consulted to resolve a DEFAULT cross-project build
	 * behaviour into STOP or TRAVERSE.
	 */
	private final GeneralSettingsDAO.GeneralSettings generalSettings;

    private final AuthCtx authCtx;

    /**
     * Autowiring runs before graph and def are assigned, which works because injection only
     * touches the annotated DAO and service fields.
     */
    public JobComputer(AuthCtx authCtx, JobDef def, FlowGraph graph) {
        this.authCtx = authCtx;
        SpringUtils.getInstance().autowire(this);
        this.graph = graph;
        this.def = def;
        this.generalSettings = ApplicationConfigurator.getGeneralSettings();
    }

    public Job compute() throws Exception {

    	// Reverse forced builds skip output handling, implicit cleanup, pipeline merging and
    	// pruning, and return that computer's job directly.
    	if (def.type == JobDef.JobType.REVERSE_FORCED_BUILD) {
    		ReverseJobUnprunedTreeComputer computer = new ReverseJobUnprunedTreeComputer(graph);
    		return computer.compute(def);
    	}

    	// Find-output mode is refused up front whenever the graph contains any partitioning,
    	// before any activity is built.
    	if (def.isFindOutputMode) {
    		checkBuildabilityForFindOutputs(def);
    	}

        topLevelActivity = computeUnprunedJobActivity();
        logger.info("Before prune, job looks like:\n" + JobPrinter.print(new Job(def, topLevelActivity), 0));
        
        // replace implicit recipe activities by their own dependencies
        cleanupImplicitActivities(topLevelActivity);
        logger.info("After cleanup of implicit recipes, job looks like:\n" + JobPrinter.print(new Job(def, topLevelActivity), 0));


        // Captured here so it reflects the graph with implicit recipes removed but before any
        // merge or prune changes it.
        beforePruning = new SerializedJob(topLevelActivity);
        logger.info("Job project: " + def.projectKey);
        SerializedProject sp = projectsDAO.getOrNullUnsafe(def.projectKey);
        assert sp != null;

        // The merges run in the fixed order Spark, SQL, CDE. Each one receives the root produced
        // by the previous step, and each may prune first depending on its own project flag.
        if (sp.settings.flowBuildSettings.mergeSparkPipelines) {
        	buildTopLevelActivity(sp, RecipePipelineHelper.PipelineType.SPARK);
        }

        if (sp.settings.flowBuildSettings.mergeSqlPipelines) {
        	buildTopLevelActivity(sp, RecipePipelineHelper.PipelineType.SQL);
        }

        if (sp.settings.flowBuildSettings.mergeCdePipelines) {
        	buildTopLevelActivity(sp, RecipePipelineHelper.PipelineType.CDE);
        }
        
        logger.info("Doing job pruning according to settings");
        // This final prune runs even when a pre-merge prune already ran, so a pruned graph can be
        // pruned twice.
        prune();
        logger.info("After prune, job looks like that");
        logger.info(JobPrinter.print(new Job(def, topLevelActivity), 0));

        logger.info("Done building final job graph");

        return new Job(def, topLevelActivity);
    }

	/**
	 * Maps the pipeline type to a log label and to its pre-merge prune flag, optionally prunes,
	 * then replaces the root with the merged graph. Any type other than the three handled ones
	 * throws before doing anything.
	 */
	private void buildTopLevelActivity(SerializedProject sp, RecipePipelineHelper.PipelineType pipelineType) throws Exception {
        final String type;
        final boolean pruneBeforePipelines;

    	switch (pipelineType) {
		case SPARK:
			type = "Spark";
			pruneBeforePipelines = sp.settings.flowBuildSettings.pruneBeforeSparkPipelines;
			break;
		case SQL:
			type = "SQL";
			pruneBeforePipelines = sp.settings.flowBuildSettings.pruneBeforeSqlPipelines;
			break;
		case CDE:
			type = "CDE";
			pruneBeforePipelines = sp.settings.flowBuildSettings.pruneBeforeCdePipelines;
			break;
		default:
			throw new IllegalStateException(String.format("%s is not supported. Only Spark, Sql and CDE pipelines are.", pipelineType));
		}
        
        logger.infoV("Evaluating %s pipeline merging", type);
        if (pruneBeforePipelines) {
        	logger.info("Doing pre-merge prune");
        	prune();
        	logger.info("After pre-merge prune, job looks like that");
        	logger.info(JobPrinter.print(new Job(def, topLevelActivity), 0));
        }

        // The visitor returns a new root rather than mutating in place, so the field must be
        // reassigned for later steps to see the merge.
        topLevelActivity = new BuildPipelines(this.authCtx, pipelineType).visit(topLevelActivity);
        logger.infoV("After %s pipelines, job looks like that", type);
        logger.info(JobPrinter.print(new Job(def, topLevelActivity), 0));
	}

	public SerializedJob getBeforePruning() {
		return beforePruning;
	}

	/**
	 * Linear scan over every recipe and each of its targets. It returns the first recipe naming
	 * the id as a target, or null when nothing produces it, so each call costs recipes times
	 * targets.
	 */
	private FlowRecipe getRecipeForTarget(String targetId) {
		for (FlowRecipe recipe: graph.recipes) {
			for (FlowComputable target: recipe.getTargets()) {
				if (target.getFullId().equals(targetId)) {
					return recipe;
				}
			}
		}
		return null;
	}

	/**
	 * Same scan over labeling tasks; null means no labeling task outputs this id.
	 */
	private FlowLabelingTask getLabelingTasksForTarget(String targetId) {
		for (FlowLabelingTask labelingTask: graph.labelingTasks) {
			for (FlowComputable target: labelingTask.getTargets()) {
				if (target.getFullId().equals(targetId)) {
					return labelingTask;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike the two lookups above, this collects every matching implicit recipe. It returns an
	 * empty list, never null, when none match.
	 */
	private List<FlowImplicitRecipe> getImplicitRecipesForTarget(String targetId) {
		return graph.implicitRecipes.stream()
			.filter(implicitRecipe -> implicitRecipe.getTargets().stream().anyMatch(t -> t.getFullId().equals(targetId)))
			.collect(Collectors.toList());
	}

	/**
	 * Given a parent activity and a command (target plus partition), finds what produces the
	 * target and creates one child activity for the regular recipe or one per implicit recipe. It
	 * fills their output and input partitions, recurses into source partitions for recursive job
	 * types, then attaches each child to the parent. Every early return leaves the parent without
	 * a new child, which is how a branch of the upstream walk is cut off.
	 */
	private void handleActivityRec(JobActivity activity, PartitionRefreshCommand currentCommand, String originalProjectKey) throws Exception {
		alreadyAddedToMT.add(currentCommand);
		
		// Stop-at refs are compared as smart names relative to the job's project. A stopped target
		// gets no producing activity, so the job treats it as an existing input.
		if (def.stopAtComputableRefs != null) {
			String currentCommandRef = AnyLoc.resolveFull(currentCommand.target.getFullId()).getSmartName(def.projectKey);
			if (def.stopAtComputableRefs.contains(currentCommandRef)) {
				logger.infoV("%s is a stop-at computable, stop recursion", currentCommandRef);
				return;
			}
		}

		JobActivity newActivity = null;
		List<JobActivity> newActivities = Lists.newArrayList();
		FlowRecipe recipe = getRecipeForTarget(currentCommand.target.getFullId());
		List<FlowImplicitRecipe> implicitRecipes = getImplicitRecipesForTarget(currentCommand.target.getFullId());
		FlowLabelingTask labelingTask = getLabelingTasksForTarget(currentCommand.target.getFullId());

		// end of graph
		if (recipe == null && implicitRecipes.size() == 0 && labelingTask == null) {
			logger.info("End of tree reached");
			return;
		}

		// we are at the end of tree, as there is a labeling task to achieve.
		if (labelingTask != null) {
			// This check comes before the recipe branch, so a target produced by both a labeling
			// task and a recipe still stops here and no recipe activity is created.
			logger.info("Labeling task reached, stop fetching dependencies");
			return;
		}

		// Implicit recipes take precedence: if any implicit recipe targets this id, the regular
		// recipe found above is ignored entirely.
		if (implicitRecipes.size() <= 0) {
			assert recipe != null;

			logger.infoV("Refreshing %s/%s with recipe %s", currentCommand.target.getFullId(), currentCommand.partition.id(), recipe.getName());
			
			// A continuous recipe is neither added as an activity nor walked past, so nothing
			// upstream of it enters the job.
			if (RecipeRegistry.getMeta(recipe.getModel()).isContinuous()) {
				return; // we found a target continuous recipe, stop.
			}

			// Zones are looked up by recipe project key and name in the index built by
			// handleOneOutput, and objects in no zone count as "default". For example, with a
			// bounding zone z1 and an upstream recipe in "default", the recursion stops and that
			// recipe is not built.
			if (def.stopAtFlowZoneBoundary) {
				AnyLoc loc = new AnyLoc(recipe.getProjectKey(), recipe.getName());
				Zone zone = zonesMap.get(loc);
				final String recipeZone;
				if (zone != null) {
					recipeZone = zone.getId();
				} else {
					recipeZone = "default";
				}
				assert recipeZone != null;
				logger.infoV("Single-zone mode enabled, recipe is in zone=%s, bounding=%s", recipeZone, currentlyBoundingFlowZone);
				if (!recipeZone.equals(currentlyBoundingFlowZone)) {
					logger.infoV("Stopping recursion, going out of flow zone " + currentlyBoundingFlowZone);
					return;
				}
			}
			
	    	RecipeRunnableSubgraph realSubgraph = new RecipeRunnableSubgraph(recipe);
	    	newActivity = new JobActivity(realSubgraph);
	    	newActivities.add(newActivity);
			// The push is paired with the pop in finally, so the error context stays balanced even
			// when partition computation throws or the alias branch returns.
			ErrorContext.pushWithNDC("activity " + newActivity.getSubgraph().getName() + "_" + currentCommand.partition);
			try {
				// keep track of the set of partitions per recipe
				String recipeId = recipe.getFullId();
				String currentPartitionId = currentCommand.partition.id();
				// Example: recipe R reached for partition p1 and then p2 records {p1, p2}. A later
				// NP visit to R then throws, because two partitioned runs are already planned.
				// With only {p1}, the NP visit is treated as an alias and returns without a new
				// activity. An NP first visit records nothing, so later partitioned visits start
				// an empty map.
				if (partitionIdsPerRecipe.containsKey(recipeId)) {
					Map<String, Partition> recipePartitionIds = partitionIdsPerRecipe.get(recipeId);

					// if the current partition is "NP" it means we're building a NP dataset after a P dataset in the same recipe => only 1 dataset should be built
					if ("NP".equals(currentPartitionId) ) {
						if (recipePartitionIds.size() > 1) {
							throw ErrorContext.iaef("Cannot guarantee non-concurrency in building %s", currentCommand.target.getFullId());
						} else {
							logger.info("This activity is an alias! (because we are building a NP dataset after a P one)");
							return;
						}
					}

					recipePartitionIds.put(currentPartitionId, currentCommand.partition);
				} else {
					if ("NP".equals(currentPartitionId) ) {
						// NOOP, do not add a NP entry, it could destroy all the mapping
					} else {
						Map<String, Partition> recipePartitionIds = Maps.newHashMap();
						recipePartitionIds.put(currentPartitionId, currentCommand.partition);
						partitionIdsPerRecipe.put(recipeId, recipePartitionIds);
					}
				}

				// Fills the subgraph's target partitions from the command's target and partition,
				// using the datasets DAO.
				new ComputeImpactedOutputPartitions(dao, currentCommand, newActivity.getSubgraph()).compute();
				logger.info("computed output partitions: " + newActivity.getSubgraph().getTargetPartitions());

				// Generators and recipes without predecessors have no inputs to map, so their
				// source partitions are left as is, and the recursion below finds nothing to
				// follow.
				if (!recipe.isGenerator() && recipe.getPredecessors().size() > 0) {
					// Takes the user from the current write transaction, so this must run inside
					// one. The shared datasetPartitions map lets computed partitions accumulate
					// across the whole walk.
					ComputeImpactedInputPartitions ci = new ComputeImpactedInputPartitions(TransactionContext.retrieveWrite().getUser(), realSubgraph, datasetPartitions);
					SpringUtils.getInstance().autowire(ci);
					ci.compute();
					logger.info("computed input partitions : " + newActivity.getSubgraph().getSourcePartitions());
				}
			} finally {
				ErrorContext.popWithNDC();
			}
		} else {
			// Each implicit recipe targeting this id becomes a separate activity for the same
			// command.
			for (FlowImplicitRecipe implicitRecipe: implicitRecipes) {
				logger.infoV("Refreshing %s/%s with implicit recipe %s", currentCommand.target.getFullId(), currentCommand.partition.id(), implicitRecipe.getName());
				ImplicitDependencyRunnableSubgraph realSubgraph = new ImplicitDependencyRunnableSubgraph(implicitRecipe);
		    	newActivity = new JobActivity(realSubgraph);
		    	newActivities.add(newActivity);
				ErrorContext.pushWithNDC("activity " + newActivity.getSubgraph().getName() + "_" + currentCommand.partition);
				try {
					new ComputeImpactedOutputPartitions(dao, currentCommand, newActivity.getSubgraph()).compute();
					logger.info("computed output partitions: " + newActivity.getSubgraph().getTargetPartitions());

					// Ends that are not FlowPartitionable are treated as unpartitioned, and their
					// objects stay null.
					boolean sourcePartitioned = false;
					Partitionable sourceObj = null;
					Partitionable targetObj = null;
					if (implicitRecipe.getPredecessor() instanceof FlowPartitionable) {
						sourceObj = ((FlowPartitionable) implicitRecipe.getPredecessor()).getPartitioned(dao);
						sourcePartitioned = sourceObj.getPartitioningSchema().isPartitioned();
					}
					boolean targetPartitioned = false;
					if (implicitRecipe.getSuccessor() instanceof FlowPartitionable) {
						targetObj = ((FlowPartitionable) implicitRecipe.getSuccessor()).getPartitioned(dao);
						targetPartitioned = targetObj.getPartitioningSchema().isPartitioned();
					}

					List<Partition> outputPartitions = Lists.newArrayList();
					// A throwaway recipe is built only to reuse input-partition computation. It
					// gets one dependency per source dimension: "equals" against the same-named
					// target dimension when the target is partitioned, otherwise "all_available".
					// Example: source {day} with target {day} maps day to day. Source {day,
					// country} with target {day} throws on country. Source {day} with an
					// unpartitioned target takes all available days.
					if (sourcePartitioned) {
						assert sourceObj != null;
						SerializedRecipe allDepRecipeModel = new SerializedRecipe();
						FlowRecipe allDepRecipe = new FlowRecipe(allDepRecipeModel);
						for (String dimensionName: sourceObj.getPartitioningSchema().getDimensionNames()) {
							DimensionDependencySpec dds = new DimensionDependencySpec();
							dds.inputDataset = sourceObj.getFullName();
							dds.inputDimension = dimensionName;
							dds.params = Maps.newHashMap();
							if (targetPartitioned) {
								assert targetObj != null;
								if (targetObj.getPartitioningSchema().getDimensionNamesSet().contains(dimensionName)) {
									dds.outputDataset = targetObj.getFullName();
									dds.outputDimension = dimensionName;
									dds.function = "equals";
								} else {
									throw ErrorContext.iaef("Cannot match dimension '%s' of %s with any dimension of input %s", dimensionName, targetObj.getFullName(), sourceObj.getFullName());
								}
							} else {
								dds.function = "all_available";
							}
							allDepRecipe.addPartitionDeps(dds);
						}
						// Both ends are bound under the "main" role, so the synthetic recipe has
						// exactly the implicit recipe's one input and one output.
						allDepRecipe.addPredecessor(implicitRecipe.getPredecessor(), "main");
						allDepRecipe.addSuccessor(implicitRecipe.getSuccessor(), "main");

						RecipeRunnableSubgraph allDepSubgraph = new RecipeRunnableSubgraph(allDepRecipe);
						// Shares the real subgraph's target partitions, so the synthetic mapping
						// starts from the partitions this command actually needs.
						allDepSubgraph.setTargetPartitions(realSubgraph.getTargetPartitions());
						ComputeImpactedInputPartitions ci = new ComputeImpactedInputPartitions(TransactionContext.retrieveWrite().getUser(), allDepSubgraph, datasetPartitions);
						SpringUtils.getInstance().autowire(ci);
						ci.compute();
						logger.info("computed input partitions : " + allDepSubgraph.getSourcePartitions());

						// Only the source's own entry is kept as the required list. When the
						// computation produced no entry for it, the list stays empty.
						List<Partition> parts = allDepSubgraph.getSourcePartitions().get(sourceObj.getFullName());
						if (parts != null) {
							outputPartitions.addAll(parts);
						}
						// Replaces the real subgraph's source map wholesale with the synthetic one
						// before the predecessor entry is overwritten just below.
						realSubgraph.setSourcePartitions(allDepSubgraph.getSourcePartitions());
					} else {
						outputPartitions.add(Partition.newNP());
					}
					// putAll overwrites the predecessor's entry with the list built above: a
					// single NP partition for an unpartitioned source, possibly an empty list for
					// a partitioned one. An empty list later yields no refresh commands for that
					// source.
					Map<String, List<Partition>> requiredPartitions = Maps.newHashMap();
					requiredPartitions.put(implicitRecipe.getPredecessor().getFullId(), outputPartitions);
					newActivity.getSubgraph().getSourcePartitions().putAll(requiredPartitions);
				} finally {
					ErrorContext.popWithNDC();
				}
			}
		}
		
		// Each new activity is deduplicated by id, recursed into for recursive job types, then
		// attached to the parent.
		for (JobActivity builtActivity : newActivities) {
		newActivity = builtActivity;
		String sgId = newActivity.id();
		// The existing instance was already fully recursed when first registered, so only the link
		// to this parent is added.
		if (alreadyBuiltActivities.containsKey(sgId)) {
			logger.info("This activity is an alias!");
			activity.dependencies.add(alreadyBuiltActivities.get(sgId));
			continue;
		}
		
		// Registration happens before recursing, so if the walk comes back to the same id further
		// upstream it resolves as an alias instead of recursing without end.
		alreadyBuiltActivities.put(newActivity.id(), newActivity);
		
		// Only the three recursive job types walk upstream. Every other type keeps just the
		// activities directly producing the requested outputs.
		switch (def.type) {
		case RECURSIVE_BUILD:
		case RECURSIVE_FORCED_BUILD:
		case RECURSIVE_MISSING_ONLY_BUILD:
			List<PartitionRefreshCommand> newPartitionedCommands = Lists.newArrayList();
			List<PartitionRefreshCommand> newNonPartitionedCommands = Lists.newArrayList();
			for (FlowComputable source : newActivity.getSubgraph().getSources()) {
				AnyLoc sourceLoc = AnyLoc.resolveFull(source.getFullId());
				// cross project build dependency handling
				if (!sourceLoc.getProjectKey().equals(originalProjectKey)) {
					SerializedDataset.CrossProjectBuildBehaviour cp = source.getCrossProjectBehavior();
					if (cp == SerializedDataset.CrossProjectBuildBehaviour.DEFAULT) {
						cp = (generalSettings.globalCrossProjectBuildBehaviour == GeneralSettingsDAO.GlobalCrossProjectBuildBehaviour.STOP_AT_BOUNDARIES) ? SerializedDataset.CrossProjectBuildBehaviour.STOP : SerializedDataset.CrossProjectBuildBehaviour.TRAVERSE;
					}
					assert cp != SerializedDataset.CrossProjectBuildBehaviour.DEFAULT;
					
					// stop recursion at boundarie, do not add the command
					if (cp == SerializedDataset.CrossProjectBuildBehaviour.STOP) {
						logger.info("Stopping recursion at project boundary: " + source.getFullId());
						continue;
					}
				}
				
				// A source with no computed partitions gets no commands, which ends that branch.
				if (newActivity.getSubgraph().getSourcePartitions().containsKey(source.getFullId())) {
					for(Partition partition: newActivity.getSubgraph().getSourcePartitions().get(source.getFullId())) {
						PartitionRefreshCommand newCommand = new PartitionRefreshCommand(source, partition);
						// A blank or "NP" partition id counts as non-partitioned. This is the same
						// rule computeUnprunedJobActivity applies to job outputs.
						if (StringUtils.isBlank(partition.id()) || "NP".equals(partition.id())) {
							newNonPartitionedCommands.add(newCommand);
						} else {
							newPartitionedCommands.add(newCommand);						
						}
					}
				} else {
					logger.info("End of partitions dependencies");
				}
			}
			// process partitioned commands before all non partitioned ones
			for(PartitionRefreshCommand newCommand: newPartitionedCommands) {
				handleActivityRec(newActivity, newCommand, originalProjectKey);
			}
			for(PartitionRefreshCommand newCommand: newNonPartitionedCommands) {
				handleActivityRec(newActivity, newCommand, originalProjectKey);
			}
		default:
			break;
		}

		// Attached only after its own upstream recursion has finished, so its dependency list is
		// complete when the parent gains it.
		activity.dependencies.add(newActivity);
		}
	}

	/**
	 * Set per output by handleOneOutput, and only when stopAtFlowZoneBoundary is on; otherwise it
	 * stays null and is never read.
	 */
	private String currentlyBoundingFlowZone;
	/**
	 * Filled by indexZones. Entries are overwritten but never removed, so an object listed in
	 * several zones maps to the last zone iterated.
	 */
	private Map<AnyLoc, Zone> zonesMap = new HashMap<AnyLoc, Zone>();
	/**
	 * Indexes only zones of the job's project. Each item ref is resolved to a full location using
	 * that project key as the default.
	 */
	private void indexZones() throws IOException {
		List<Zone> zones = zonesDAO.listUnsafe(def.projectKey);
		for (Zone zone: zones) {
			for (SmartObjectRef objectRef: zone.getItems()) {
				zonesMap.put(AnyLoc.resolveFull(objectRef.getFullId(def.projectKey)), zone);
			}
		}
	}
	
	/**
	 * Detects the output type, stores it back into o.type, and resolves the computable and its
	 * partition list. It optionally fixes the bounding zone and checks write protection, then
	 * starts one recursion from the root per partition.
	 */
	private void handleOneOutput(JobDef.JobOutput o) throws Exception {
		
		FlowComputable computableToRefresh = null;
		List<Partition> partitionsToRefresh = new ArrayList<>();

		o.type = BuildUtils.detectOutputType(o);
		logger.info("Job output type: " + o.type);

		// The switch has no default branch, so a type not listed here leaves the computable null
		// and is reported by the check below.
		switch (o.type) {
		case DATASET:
			computableToRefresh = getPartitionsToRefreshForDataset(o, partitionsToRefresh);
			break;
		case SAVED_MODEL:
			computableToRefresh = getPartitionsToRefreshForSavedModel(o,  partitionsToRefresh);
			break;
		case MANAGED_FOLDER:
			computableToRefresh = getPartitionsToRefreshForMf(o,  partitionsToRefresh);
			break;
		case MODEL_EVALUATION_STORE:
			computableToRefresh = getPartitionsToRefreshForModelEvaluationStore(o,  partitionsToRefresh);
			break;
		case RETRIEVABLE_KNOWLEDGE:
			computableToRefresh = getPartitionsToRefreshForRetrievableKnowledge(o,  partitionsToRefresh);
			break;
		case STREAMING_ENDPOINT:
			computableToRefresh = getPartitionsToRefreshForStreamingEndpoint(o,  partitionsToRefresh);
			break;
		}
		// This also catches a target object that exists but is absent from the loaded graph, since
		// the graph lookups return null.
		if (computableToRefresh == null) {
			throw ErrorContext.iaef("Target to refresh '%s' not found as target of one of the loaded recipes", o.targetDataset);
		}
		
		// The bounding zone is that of the requested output itself. The zone index is rebuilt for
		// every output, even though its contents depend only on the project.
		if (def.stopAtFlowZoneBoundary) {
			indexZones();
			AnyLoc loc = AnyLoc.resolveFull(computableToRefresh.getFullId());
			Zone zone = zonesMap.get(loc);
			if (zone != null) {
				currentlyBoundingFlowZone = zone.getId();
			} else {
				currentlyBoundingFlowZone = "default";
			}
			logger.info("Single-zone mode enabled, computed bounding zone=" + currentlyBoundingFlowZone);
		}
		
		
		for(Partition partitionToRefresh: partitionsToRefresh) {
			logger.infoV("computing job from target %s partition %s", computableToRefresh.getFullId(), partitionToRefresh.id());

			// technical dataset write protection
			if (computableToRefresh.getRebuildBehavior() == SerializedDataset.RebuildBehavior.WRITE_PROTECT) {
				RWTransactionRef rwt = TransactionContext.retrieveWrite();
				switch (computableToRefresh.getType()) {
				case DATASET:
					checkPartitionToRefreshForDataset(computableToRefresh, partitionToRefresh, rwt);
					break;
				case MANAGED_FOLDER:
					checkPartitionToRefreshForMf(computableToRefresh, partitionToRefresh, rwt);
					break;
				case MODEL_EVALUATION_STORE:
					checkPartitionToRefreshForModelEvaluationStore(computableToRefresh, partitionToRefresh, rwt);
					break;
				}
			}
			// Recursion is rooted at the shared top-level activity and uses the output's project
			// as the cross-project boundary.
			handleActivityRec(topLevelActivity, new PartitionRefreshCommand(computableToRefresh, partitionToRefresh), o.targetDatasetProjectKey);
			// mark every direct dependency as a top level activity
			for (JobActivity ja: topLevelActivity.dependencies) {
				ja.topLevelActivity = true;
			}
		}
	}

	/**
	 * Streaming endpoints are always refreshed as a single NP partition, whatever the job asked
	 * for.
	 */
	private FlowComputable getPartitionsToRefreshForStreamingEndpoint(JobDef.JobOutput o, List<Partition> partitionsToRefresh)
			throws IOException {
		StreamingEndpoint sm = streamingEndpointsDAO.getMandatoryUnsafe(o.targetDatasetProjectKey, o.targetDataset);
		FlowComputable computableToRefresh = graph.getComputable(sm.projectKey + "." + sm.id);
		partitionsToRefresh.add(Partition.newNP());
		return computableToRefresh;
	}

	/**
	 * Redispatch recipes always build the ALL partition of the model's scheme. Otherwise, a
	 * partitioned model needs an explicit partition spec. This path does not apply the
	 * dimension-set check used by fillPartitionsToRefresh.
	 */
	private FlowComputable getPartitionsToRefreshForSavedModel(JobDef.JobOutput o, List<Partition> partitionsToRefresh) throws IOException {
		SavedModel sm = savedModelsDAO.getMandatoryUnsafe(o.targetDatasetProjectKey, o.targetDataset);
		FlowComputable computableToRefresh = graph.getComputable(sm.projectKey + "." + sm.id);
		if (sm.isPartitioned()) {
			FlowRecipe recipe = getRecipeForTarget(computableToRefresh.getFullId());
			boolean isRedispatch = recipe != null && recipe.getModel().redispatchPartitioning;
			if (isRedispatch) {
				// this is a redispatch recipe where all redispatched partitions must be built, do not ask the user
				partitionsToRefresh.add(Partition.newALL(sm.partitioning));
			} else {
				if (StringUtils.isNotBlank(o.targetPartition)) {
					partitionsToRefresh.addAll(PartitionFactory.fromPartitionSpec(sm.partitioning, o.targetPartition));
				} else {
					throw ErrorContext.iaef("Missing partition to refresh id for %s", computableToRefresh.getFullId());
				}
			}
		} else {
			partitionsToRefresh.add(Partition.newNP());
		}
		return computableToRefresh;
	}

	private FlowComputable getPartitionsToRefreshForMf(JobDef.JobOutput o, List<Partition> partitionsToRefresh) throws IOException {
		ManagedFolder odb = managedFolderDAO.getMandatory(o.targetDatasetProjectKey, o.targetDataset);
		FlowComputable computableToRefresh = graph.getComputable(odb.projectKey + "." + odb.id);
		fillPartitionsToRefresh(computableToRefresh, odb.getPartitioningSchema(), o.targetPartition, partitionsToRefresh);
		return computableToRefresh;
	}

	private FlowComputable getPartitionsToRefreshForModelEvaluationStore(JobDef.JobOutput o, List<Partition> partitionsToRefresh) throws IOException {
		ModelEvaluationStore mes = modelEvaluationStoresDAO.getMandatory(o.targetDatasetProjectKey, o.targetDataset);
		FlowComputable computableToRefresh = graph.getComputable(mes.projectKey + "." + mes.id);
		fillPartitionsToRefresh(computableToRefresh, mes.getPartitioningSchema(), o.targetPartition, partitionsToRefresh);
		return computableToRefresh;
	}

	/**
	 * Retrievable knowledge is always refreshed as a single NP partition.
	 */
	private FlowComputable getPartitionsToRefreshForRetrievableKnowledge(JobDef.JobOutput o, List<Partition> partitionsToRefresh) throws IOException {
		RetrievableKnowledge rk = retrievableKnowledgeDAO.getMandatory(o.targetDatasetProjectKey, o.targetDataset);
		FlowComputable computableToRefresh = graph.getComputable(rk.projectKey + "." + rk.id);
		partitionsToRefresh.add(Partition.newNP());
		return computableToRefresh;
	}

	/**
	 * The graph is searched by the dataset's full name, so a dataset outside the loaded graph
	 * yields null and fails in handleOneOutput.
	 */
	private FlowComputable getPartitionsToRefreshForDataset(JobDef.JobOutput o, List<Partition> partitionsToRefresh) throws IOException {
		Dataset dataset = datasetAccessService.getMandatoryUnsafe(o.targetDatasetProjectKey, o.targetDataset);
		FlowComputable computableToRefresh = graph.datasets.get(dataset.getFullName());
		fillPartitionsToRefresh(computableToRefresh, dataset.getPartitioningSchema(), o.targetPartition, partitionsToRefresh);
		return computableToRefresh;
	}

	/**
	 * Appends the partitions to build to the caller's list. A redispatch producer forces ALL over
	 * the scheme. Otherwise a partitioned scheme requires a spec, and each resulting partition's
	 * dimension keys must exactly equal the scheme's dimension names; for example, a partition
	 * naming only day against a {day, country} scheme throws. For an unpartitioned scheme, a blank
	 * spec is passed straight to PartitionFactory.
	 */
	private void fillPartitionsToRefresh(FlowComputable computableToRefresh, PartitioningScheme schema, String targetPartition, List<Partition> partitionsToRefresh) throws IOException {
		FlowRecipe recipe = getRecipeForTarget(computableToRefresh.getFullId());
		boolean isRedispatch = recipe != null && recipe.getModel().redispatchPartitioning;
		if (isRedispatch) {
			// this is a redispatch recipe where all redispatched partitions must be built, do not ask the user
			partitionsToRefresh.add(Partition.newALL(schema));
		} else {
			if (StringUtils.isBlank(targetPartition) && schema.isPartitioned()) {
				throw ErrorContext.iaef("Missing partition to refresh id for %s", computableToRefresh.getFullId());
			}
			partitionsToRefresh.addAll(PartitionFactory.fromPartitionSpec(schema, targetPartition));
			for (Partition partitionToRefresh : partitionsToRefresh) {
				if (!partitionToRefresh.getDimensionValues().keySet().equals(schema.getDimensionNamesSet())) {
					throw ErrorContext.iae("Invalid job target partition, wrong dimensions");
				}
			}
		}
	}

	private void checkPartitionToRefreshForDataset(FlowComputable computableToRefresh, Partition partitionToRefresh,
			RWTransactionRef rwt) throws Exception {
		Dataset ds = ((FlowDataset) computableToRefresh).getMandatory(dao);
		// try-with-resources closes the handler even when the write-protection error is thrown.
		// The message mentions the partition id only for a partitioned scheme.
		try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(rwt.getUser(), ds)) {
			if (datasetHandler.partitionExists(partitionToRefresh)) {

				PartitioningScheme scheme = partitionToRefresh.getScheme();
				throw ErrorContext.iaef("Target dataset '%s' is write-protected, cannot %s", ds.getFullName(),
						scheme != null && scheme.isPartitioned() ? "overwrite partition " + partitionToRefresh.id() : "rebuild");
			}
		}
	}

	/**
	 * Same existence check as for datasets, applied through the managed folder's handler, which is
	 * closed on every path.
	 */
	private void checkPartitionToRefreshForMf(FlowComputable computableToRefresh, Partition partitionToRefresh,
			RWTransactionRef rwt) throws IOException, CodedException, DKUSecurityException {
		ManagedFolder mf = ((FlowManagedFolder) computableToRefresh).getManagedFolder();
		try (ManagedFolderHandler managedFolderHandler = (ManagedFolderHandler) mf.buildHandler(rwt.getUser())) {
			if (managedFolderHandler.partitionExists(partitionToRefresh)) {

				PartitioningScheme scheme = partitionToRefresh.getScheme();
				throw ErrorContext.iaef("Target folder '%s' is write-protected, cannot %s", mf.getFullName(),
						scheme != null && scheme.isPartitioned() ? "rebuild" : "overwrite partition " + partitionToRefresh.id());
			}
		}
	}

	/**
	 * Same existence check through the evaluation store's handler, which is also closed on every
	 * path.
	 */
	private void checkPartitionToRefreshForModelEvaluationStore(FlowComputable computableToRefresh, Partition partitionToRefresh,
			RWTransactionRef rwt) throws Exception {
		ModelEvaluationStore mf = ((FlowModelEvaluationStore) computableToRefresh).getModelEvaluationStore();
		try (ModelEvaluationStoreHandler modelEvaluationStoreHandler = (ModelEvaluationStoreHandler) mf.buildHandler(rwt.getUser())) {
			if (modelEvaluationStoreHandler.partitionExists(partitionToRefresh)) {
				PartitioningScheme scheme = partitionToRefresh.getScheme();
				throw ErrorContext.iaef("Target evaluation store '%s' is write-protected, cannot %s", mf.getFullName(),
						scheme != null && scheme.isPartitioned() ? "rebuild" : "overwrite partition " + partitionToRefresh.id());
			}
		}
	}
	
    /**
     * Assigns the root field itself before any output is handled, because handleOneOutput and
     * handleActivityRec attach to that field. Outputs are split by the same blank-or-NP rule; for
     * example, outputs [A with NP, B with p1] are handled as B then A, so partitioned work is
     * recorded before NP aliases are checked.
     */
    private JobActivity computeUnprunedJobActivity() throws Exception {
    	
    	topLevelActivity = new JobActivity(null);
		List<JobDef.JobOutput> partitionedOutputs = Lists.newArrayList();
    	List<JobDef.JobOutput> nonPartitionedOutputs = Lists.newArrayList();
    	
        for (JobDef.JobOutput o : def.outputs) {
        	if (StringUtils.isBlank(o.targetPartition) || "NP".equals(o.targetPartition)) {
        		nonPartitionedOutputs.add(o);
        	} else {
        		partitionedOutputs.add(o);
        	}
        }
        
        for (JobDef.JobOutput o: partitionedOutputs) {
        	handleOneOutput(o);
        }

        for (JobDef.JobOutput o: nonPartitionedOutputs) {
        	handleOneOutput(o);
        }

        return topLevelActivity;
    }
    
    /**
     * Dispatches on job type. NON_RECURSIVE_FORCED_BUILD prunes nothing and marks every direct
     * activity as required. The three recursive types delegate to their own pruner over the root.
     * Any other type leaves the graph unchanged, although both hash computers are still created.
     */
    private void prune() throws Exception {
        ComputableHashComputer dtComputer = new ComputableHashComputer(TransactionContext.retrieveWrite().getUser());
        dtComputer.allowUseOfSession();
        RecipeHashComputer ttComputer = new RecipeHashComputer(recipesDAO,dao);
        switch (def.type) {
        case NON_RECURSIVE_FORCED_BUILD:
        	logger.info("not pruning activity, job type is " + def.type);
			for (JobActivity ja: topLevelActivity.dependencies) {
				ja.setRequiredNonRecursiveForcedBuild();
			}
			break;
        case RECURSIVE_BUILD:
            logger.info("RECURSIVE_BUILD: pruning non-required activities");
            ComputeRequiredRefreshRecursiveBuild crros = new ComputeRequiredRefreshRecursiveBuild(dtComputer, ttComputer, def, topLevelActivity);
            SpringUtils.getInstance().autowire(crros);
            crros.prune();
            break;
        case RECURSIVE_FORCED_BUILD:
            logger.info("RECURSIVE_FORCED_BUILD: pruning non-required activities");
            ComputeRequiredRefreshRecursiveForcedBuild crrforced = new ComputeRequiredRefreshRecursiveForcedBuild(dtComputer, ttComputer, def, topLevelActivity);
            SpringUtils.getInstance().autowire(crrforced);
            crrforced.prune();
            break;
        case RECURSIVE_MISSING_ONLY_BUILD:
            logger.info("MISSING_ONLY_BUILD: pruning non-required activities");
            ComputeRequiredRefreshMissingOnlyBuild crrmissingonly = new ComputeRequiredRefreshMissingOnlyBuild(dtComputer, ttComputer, def, topLevelActivity);
            SpringUtils.getInstance().autowire(crrmissingonly);
            crrmissingonly.prune();
            break;
        }
        
    }
    
    /**
     * Removes every implicit-recipe activity reachable from the root, lifting its dependencies
     * into its parent.
     */
    private void cleanupImplicitActivities(JobActivity activity) {
    	cleanupImplicitActivities(activity, new HashSet<String>());
	}
    /**
     * Children are cleaned before being inspected, so chains collapse. Example: A depending on I1,
     * I1 on I2, I2 on R becomes I1 depending on R, then A depending on R. The visited set keyed by
     * id means shared nodes are cleaned once; later parents reuse their already-cleaned dependency
     * lists.
     */
    private void cleanupImplicitActivities(JobActivity activity, Set<String> alreadyVisited) {
    	if (alreadyVisited.contains(activity.id())) {
    		return;
    	}
    	alreadyVisited.add(activity.id());
    	List<JobActivity> activities = Lists.newArrayList();
    	for(JobActivity subActivity: activity.dependencies) {
    		cleanupImplicitActivities(subActivity, alreadyVisited);
    		if (subActivity.getSubgraph() instanceof ImplicitDependencyRunnableSubgraph) {
    			// add sub-subactivities
    			activities.addAll(subActivity.dependencies);
    		} else {
    			// keep total normal behaviour
    			activities.add(subActivity);    			
    		}
    	}
    	activity.dependencies.clear();
    	activity.dependencies.addAll(activities);
	}

	/**
	 * Rejects find-output mode whenever the flow service reports partitioning anywhere in the
	 * graph for the job's project.
	 */
	private void checkBuildabilityForFindOutputs(JobDef def) throws IOException {
    	FlowGraphService fghs = SpringUtils.getBean(FlowGraphService.class);
    	if (fghs.hasAnyPartitioningInGraph(graph, def.projectKey)) {
    		throw new IllegalArgumentException("'Find outputs' mode (build all reachable outputs and recursively all their dependencies) is not supported when Flow has some partitioning");
    	}
	}
    
    private static DKULogger logger = DKULogger.getLogger("dku.flow.compute");
}
