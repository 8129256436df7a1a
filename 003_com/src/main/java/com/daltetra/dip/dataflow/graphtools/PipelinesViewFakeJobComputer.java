/*
 * Builds a job activity tree for a job definition and merges it into pipelines for display,
 * without real partition detail: every source and target partition is set to non-partitioned. For
 * each output, handleActivityRec walks upward from the target dataset through the recipes or
 * implicit recipes that produce it, staying inside the output's project. It creates one activity
 * per subgraph and reuses an already created one when an id repeats. compute then splices out
 * implicit-recipe activities and passes the tree to BuildPipelines. The root activity and the map
 * of built activities are filled during a compute call and never reset.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dataflow.DatasetDependencyRunnableSubgraph;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.Job;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.commands.PartitionRefreshCommand;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.utils.JobPrinter;
import com.daltetra.dip.dataflow.kernel.master.BuildUtils;
import com.daltetra.dip.dataflow.pipeline.BuildPipelines;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class PipelinesViewFakeJobComputer {

    /**
     * Injected by the autowire call in the constructor, not through constructor arguments.
     */
    @Autowired private ProjectsDAO projectsDAO;

    /**
     * Root activity with a null subgraph; its dependencies are the top-level activities. It is
     * replaced by the result of pipeline merging at the end of compute.
     */
    private JobActivity topLevelActivity;
    private final JobDef def;
    private final FlowGraph graph;
    /**
     * Keyed by JobActivity.id(). Activities reached from several outputs or sources are shared
     * through this map, so the result is a graph rather than a strict tree.
     */
    private final Map<String, JobActivity> alreadyBuiltActivities = new HashMap<>();
    private final AuthCtx authCtx;

    PipelinesViewFakeJobComputer(AuthCtx authCtx, JobDef def, FlowGraph graph) {
        this.authCtx = authCtx;
        // Runs before compute can be called, because compute reads projectsDAO.
        SpringUtils.getInstance().autowire(this);
        this.def = def;
        this.graph = graph;
    }

    // Refresh all activities upstream the output dataset
    public Job compute(RecipePipelineHelper.PipelineType pipelineType) throws Exception {
        logger.info("Job project: " + def.projectKey);
        // The steps run in a fixed order: check that pipelines are enabled, build the unpruned
        // tree, splice out implicit activities, then merge pipelines.
        final SerializedProject sp = projectsDAO.getOrNullUnsafe(def.projectKey);
        // Checked only when assertions are enabled; otherwise a null project reaches
        // checkPipelinesEnabled.
        assert (sp != null);
        PipelinesView.checkPipelinesEnabled(sp, pipelineType);
        topLevelActivity = computeUnprunedJobActivity();

        logger.info("Before prune, job looks like:\n" + JobPrinter.print(new Job(def, topLevelActivity), 0));

        // Runs before merging, so BuildPipelines visits a tree that no longer holds
        // implicit-recipe activities.
        cleanupImplicitActivities(topLevelActivity);
        logger.info("After cleanup of implicit recipes, job looks like:\n" + JobPrinter.print(new Job(def, topLevelActivity), 0));

        logger.info("Evaluating pipeline merging");
        BuildPipelines pp = new BuildPipelines(authCtx, pipelineType);
        // visit returns a new root, which replaces the field and becomes the job's activity.
        topLevelActivity = pp.visit(topLevelActivity);
        logger.info("Done building final job graph");

        return new Job(def, topLevelActivity);
    }

    /**
     * Returns the recipe that build the given target dataset id, or null if no such recipe exist
     */
    private FlowRecipe getRecipeForTarget(String targetId) {
        // Linear scan; the first recipe listing the target wins, so a lookup costs recipes times
        // targets comparisons.
        for (FlowRecipe _r : graph.recipes) {
            for (FlowComputable target : _r.getTargets()) {
                if (target.getFullId().equals(targetId)) {
                    return _r;
                }
            }
        }
        return null;
    }

    /**
     * Returns the implicit recipe that build the given target dataset id, or null if no such recipe exist
     */
    private FlowImplicitRecipe getImplicitRecipeForTarget(String targetId) {
        for (FlowImplicitRecipe _r : graph.implicitRecipes) {
            for (FlowComputable target : _r.getTargets()) {
                if (target.getFullId().equals(targetId)) {
                    return _r;
                }
            }
        }
        return null;
    }

    /**
     * Generate subgraph by following the recipes.
     * @param activity activity to wich update graph
     * @param currentCommand current dataset dependency to iterate with
     */
    private void handleActivityRec(JobActivity activity, PartitionRefreshCommand currentCommand, String originalProjectKey) {
        // Both lookups always run. If both find a recipe, the implicit one takes precedence
        // through the branch below.
        FlowRecipe recipe = getRecipeForTarget(currentCommand.target.getFullId());
        FlowImplicitRecipe implicitRecipe = getImplicitRecipeForTarget(currentCommand.target.getFullId());

        if (recipe == null && implicitRecipe == null) {
            logger.info("End of tree reached");
            // No recipe builds this one, stop going up, we have reached the beginning
        } else {
            JobActivity newActivity;
            if (implicitRecipe != null) {
                logger.infoV("Refreshing %s/%s with implicit recipe %s", currentCommand.target.getFullId(), currentCommand.partition.id(), implicitRecipe.getName());
                final DatasetDependencyRunnableSubgraph subgraph = new DatasetDependencyRunnableSubgraph(implicitRecipe);
                newActivity = new JobActivity(subgraph);
                ErrorContext.pushWithNDC("activity " + newActivity.getSubgraph().getName() + "_" + currentCommand.partition);
                try {
                    Map<String, List<Partition>> requiredPartitions = Maps.newHashMap();
                    // An implicit recipe has a single predecessor, registered with one
                    // non-partitioned partition. This entry is what later drives recursion into
                    // that predecessor.
                    requiredPartitions.put(implicitRecipe.getPredecessor().getFullId(), Lists.newArrayList(Partition.newNP()));
                    subgraph.getSourcePartitions().putAll(requiredPartitions);
                    for (FlowComputable target : subgraph.getTargets()) {
                        subgraph.getTargetPartitions().put(target.getFullId(), Partition.newNP());
                    }
                } finally {
                    ErrorContext.popWithNDC();
                }
            } else {
                logger.infoV("Refreshing %s/%s with recipe %s", currentCommand.target.getFullId(), currentCommand.partition.id(), recipe.getName());
                RecipeRunnableSubgraph subgraph = new RecipeRunnableSubgraph(recipe);
                newActivity = new JobActivity(subgraph);
                ErrorContext.pushWithNDC("activity " + subgraph.getName() + "_" + currentCommand.partition);
                try {
                    // Generators and recipes without predecessors get no source partitions, so the
                    // source loop below finds no entry for any source and the upward walk stops at
                    // them.
                    if (! recipe.isGenerator() && ! recipe.getPredecessors().isEmpty()) {
                        // specify NP as source partition... undue for generator recipes
                        for (FlowComputable fc : subgraph.getSources()) {
                            newActivity.getSubgraph().getSourcePartitions().put(fc.getFullId(), Lists.newArrayList(Partition.newNP()));
                        }
                    }

                    for (FlowComputable target : subgraph.getTargets()) {
                        subgraph.getTargetPartitions().put(target.getFullId(), Partition.newNP());
                    }
                } finally {
                    ErrorContext.popWithNDC();
                }
            }

            // The id is only known once the subgraph is built, so the alias check comes after
            // construction. A repeated activity is attached to the new parent and its upstream is
            // not explored again.
            String sgId = newActivity.id();
            if (alreadyBuiltActivities.containsKey(sgId)) {
                logger.info("This activity is an alias!");
                activity.dependencies.add(alreadyBuiltActivities.get(sgId));
                return;
            }

            // Registered before recursing into sources, so a chain of sources that leads back to
            // this activity attaches it as an alias instead of recursing forever.
            alreadyBuiltActivities.put(newActivity.id(), newActivity);

            // Handle the sources
            for (FlowComputable source : newActivity.getSubgraph().getSources()) {
                // Only go up within the original project
                AnyLoc sourceLoc = AnyLoc.resolveFull(source.getFullId());

                // resolveFull parses the full id into a location; sources whose project key
                // differs from the output's project are skipped, so the tree never climbs into
                // other projects.
                if (!sourceLoc.getProjectKey().equals(originalProjectKey)) {
                    continue;
                }

                if (newActivity.getSubgraph().getSourcePartitions().containsKey(source.getFullId())) {
                    for (Partition partition : newActivity.getSubgraph().getSourcePartitions().get(source.getFullId())) {
                        // Recursively handle the activities building this source partition
                        final PartitionRefreshCommand newCommand = new PartitionRefreshCommand(source, partition);
                        // Each source partition produces its own recursive command. With the
                        // single non-partitioned entry set above, that means one recursion per
                        // source.
                        handleActivityRec(newActivity, newCommand, originalProjectKey);
                    }
                } else {
                    logger.info("End of partitions dependencies");
                }
            }

            // Added to the parent only after its own upstream has been explored, so the parent
            // receives a finished subtree.
            activity.dependencies.add(newActivity);
        }
    }

    /**
     * Create the Job activities for one Output
     */
    private void handleOneOutput(JobDef.JobOutput o) throws Exception {
        /*
         * Determine what we will explore
         */
        final List<Partition> partitionsToRefresh = new ArrayList<>();

        logger.info("O type " + o.type);
        // Overwrites the type on the job definition's output in place; the log lines show the
        // value before and after detection.
        o.type = BuildUtils.detectOutputType(o);
        logger.info("O type " + o.type);

        // The graph is looked up by the full id, "projectKey.dataset".
        final FlowComputable computableToRefresh = graph.getComputable(o.targetDatasetProjectKey + "." + o.targetDataset);
        // Always exactly one partition with a null id, added even before the null check, so the
        // loop below runs once per output.
        partitionsToRefresh.add(new Partition(null));
        if (computableToRefresh == null) {
            throw ErrorContext.iaef("Target to refresh '%s' not found as target of one of the loaded recipes", o.targetDataset);
        }


        /*
         * Follow the recipes upwards for the target and any partitions specifications
         */
        for (Partition partitionToRefresh : partitionsToRefresh) {
            logger.infoV("computing job from target %s partition %s", computableToRefresh.getFullId(), partitionToRefresh.id());
            handleActivityRec(topLevelActivity, new PartitionRefreshCommand(computableToRefresh, partitionToRefresh), o.targetDatasetProjectKey);
            // Set top level activity, we have the tree we wanted to build
            for (JobActivity ja : topLevelActivity.dependencies) {
                ja.topLevelActivity = true;
            }
        }
    }

    /**
     * Find all topLevelActivities needed to build outputs, then build a job from that.
     */
    private JobActivity computeUnprunedJobActivity() throws Exception {
        // Dummy activity that "contains" all top level activities
        topLevelActivity = new JobActivity(null);

        // Outputs are handled in order on the shared root and activity map, so outputs with common
        // upstream recipes share those activities.
        for (JobDef.JobOutput o : def.outputs) {
            handleOneOutput(o);
        }

        return topLevelActivity;
    }

    private void cleanupImplicitActivities(JobActivity activity) {
        // Entry point with a fresh visited set for one cleanup pass.
        cleanupImplicitActivities(activity, new HashSet<>());
    }

    /**
     * Removes DatasetDependencyRunnableSubgraphs and replace them by their dependencies.
     */
    private void cleanupImplicitActivities(JobActivity activity, Set<String> alreadyVisited) {
        // We already visited and cleaned you.
        if (alreadyVisited.contains(activity.id())) {
            // Visited is tracked by activity id, so an activity shared by several parents is
            // cleaned only once.
            return;
        }
        alreadyVisited.add(activity.id());

        List<JobActivity> activities = Lists.newArrayList();

        for (JobActivity subActivity : activity.dependencies) {
            // Recursing first means an implicit child's own dependencies are already cleaned when
            // they are lifted. For example, root → I1 → I2 → R becomes I1 → R during the
            // recursion, and then root → R.
            cleanupImplicitActivities(subActivity, alreadyVisited);
            if (subActivity.getSubgraph() instanceof DatasetDependencyRunnableSubgraph) {
                // The implicit activity is dropped, and its dependencies take its place in the
                // parent's list.
                activities.addAll(subActivity.dependencies);
            } else {
                activities.add(subActivity);
            }
        }

        // The list is replaced only after the loop, because it is being iterated while the new
        // list is collected.
        activity.dependencies.clear();
        activity.dependencies.addAll(activities);
    }

    /**
     * Shared by all instances; every step of compute logs through it.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.flow.fakeJobComputer");
}
