/*
 * Builds a job that runs the recipes downstream of chosen starting datasets or recipes, within one
 * project. compute first rejects flows with partitioning, then walks the flow forward from each
 * starting point through handleOneInput, handleComputableRec and handleRunnableRec. That walk
 * creates one ReverseActivity per recipe and links it both ways to the recipes that consume its
 * outputs. reverseGraph then finds the activities with no successors and, walking back through
 * predecessors, fills each JobActivity's dependencies. A top-level activity depends on those final
 * activities. The def field and the partition cache are instance state, so compute must run before
 * the helpers that read def.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.commands.PartitionRefreshCommand;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowLabelingTask;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataflow.graph.utils.JobPrinter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

// Computes a downstream ("reverse") job
// the JobActivity will have the correct dependencies set
public class ReverseJobUnprunedTreeComputer {
    /**
     * Node of the forward graph built during the walk: predecessors are the activities whose
     * outputs this recipe consumes, successors are those that consume its outputs; both lists are
     * filled by handleComputableRec, and duplicates are possible when one recipe reaches another
     * through several outputs.
     */
    static class ReverseActivity {
        JobActivity activity;
        List<ReverseActivity> predecessors = new ArrayList<>();
        List<ReverseActivity> successors = new ArrayList<>();

    }

    /**
     * Result of checkBuildability: ok tells whether the job can be computed, and reason holds the
     * message shown when it cannot.
     */
    public static class Buildable {
        boolean ok;
        String reason;

        /**
         * The reason stays null on success; compute reads it only when ok is false.
         */
        public static Buildable yes() {
            Buildable u = new Buildable();
            u.ok = true;
            return u;
        }

        /**
         * The reason becomes the message of the IllegalArgumentException thrown by compute.
         */
        public static Buildable no(String reason) {
            Buildable u = new Buildable();
            u.ok = false;
            u.reason = reason;
            return u;
        }

    }


    /**
     * Shared by every ComputeImpactedInputPartitions run of this instance, so the partitions of a
     * dataset listed once can be reused by later recipes and later compute calls.
     */
    private final Map<String, List<Partition>> datasetPartitionsCache = new HashMap<>();


    private final FlowGraph graph;

    /**
     * Set by compute and read by shouldActivityBeSkipped and handleComputableRec, which therefore
     * need compute to have been called first.
     */
    private JobDef def;

    public ReverseJobUnprunedTreeComputer(FlowGraph graph) {
        this.graph = graph;
    }

    /**
     * Refuses the build if the project's flow has any partitioning; the walk below always builds
     * refresh commands with Partition.newNP(), so only unpartitioned flows are handled.
     */
    public Buildable checkBuildability(JobDef def) throws IOException {
        FlowGraphService fghs = SpringUtils.getBean(FlowGraphService.class);

        if (fghs.hasAnyPartitioningInGraph(graph, def.projectKey)) {
            return Buildable.no(
                    "'Reverse' build (running downstream recipes) is not supported when Flow has some partitioning");
        }
        return Buildable.yes();
    }

    /**
     * Stores def before anything else, because the recursive helpers read the starting points and
     * the project key from the field.
     */
    public Job compute(JobDef def) throws Exception {
        this.def = def;

        Buildable buildability = checkBuildability(def);
        if (!buildability.ok) {
            throw new IllegalArgumentException(buildability.reason);
        }

        // Activities first reached from the starting points; they are the roots from which
        // getFinalRAs searches forward.
        List<ReverseActivity> leftmostReverseActivities = new ArrayList<>();

        // keyed by activity id, to know if activity was already processed
        Map<String, ReverseActivity> alreadyProcessedRAs = new HashMap<>();

        // make the direct forward pass, recursively

        for (JobDef.ReverseJobStartingPoint rjsp : def.reverseStartingPoints) {
            // The same map is shared across starting points, so a recipe reached from two of them
            // gets one ReverseActivity and appears once among the leftmost activities.
            leftmostReverseActivities.addAll(handleOneInput(rjsp, alreadyProcessedRAs));
        }

        // now reverse the graph is in place
        // let's do a classic "traversal algorithme"
        // find out the final activities (that do not have output)
        // then make the final job activity, and set it as dependencies for these
        // placeholders

        logger.info("Finished recursing. Left-most activities are");
        // Log-only dumps of the forward graph; they change no state.
        leftmostReverseActivities.stream().forEach(ra -> {
            logger.info(" " + ra.activity.id());
        });

        logger.info("Finished recursing. Flat dump of activities");
        alreadyProcessedRAs.values().stream().forEach(ra -> {
            logger.info(" " + ra.activity.id() + " (" + ra + ")");
            ra.predecessors.stream().forEach(pred -> {
                logger.info("    predecessor: " + pred.activity.id());
            });
            ra.successors.stream().forEach(succ -> {
                logger.info("    successor  : " + succ.activity.id());
            });
        });

        // The forward links are complete at this point, so the job dependencies can be derived
        // from them.
        JobActivity topLevelActivity = reverseGraph(leftmostReverseActivities);

        Job j = new Job(def, topLevelActivity);

        logger.info("Job computed: " + JobPrinter.print(j, 0));

        return j;
    }

    /**
     * Turns the forward graph into job dependencies: finds the activities with no successors,
     * resolves each one's dependency chain, and returns a new top-level activity with a null
     * subgraph that depends on all final activities.
     */
    public JobActivity reverseGraph(List<ReverseActivity> leftmostReverseActivities) {

        List<ReverseActivity> finalRAs = getFinalRAs(leftmostReverseActivities);

        // Created with no subgraph: it groups the final activities and runs nothing itself.
        JobActivity topLevelActivity = new JobActivity(null);

        // keyed by activity id
        Map<String, JobActivity> alreadyProcessed = new HashMap<>();

        logger.info("Finish reverse, finalRAs (count: " + finalRAs.size() + ")");
        // Lists over 1000 entries are not dumped, to keep the log small.
        if (finalRAs.size() > 1000) {
            logger.info(" Full dump of finalRAs elided (too large)");
        } else {
            finalRAs.stream().forEach(ra -> {
                logger.info(" " + ra.activity.id());
            });
        }

        // Ids already attached to the top-level activity; getFinalRAs already removes duplicates,
        // so this is a second guard on the same rule.
        Set<String> dependenciesOfTLA = new HashSet<>();

        // Ids on the current recursion path, used to detect loops; each push is matched by a
        // remove after the call.
        Set<String> currentlyVisitingStack = new HashSet<>();

        // we iterate through all final RAs, and for each of them, we resolve all
        // predecessors
        // recursively to retrieve the dependencies of each activity
        for (ReverseActivity finalRA : finalRAs) {
            // The final activity is pushed on the stack before recursing so a loop that leads back
            // to it is detected.
            currentlyVisitingStack.add(finalRA.activity.id());
            resolveJobActivityFromRARec(0, finalRA, alreadyProcessed, currentlyVisitingStack);
            currentlyVisitingStack.remove(finalRA.activity.id());
            String id = finalRA.activity.id();
            if (!dependenciesOfTLA.contains(id)) {
                topLevelActivity.dependencies.add(finalRA.activity);
                dependenciesOfTLA.add(id);
            }
        }

        // Checked only when assertions are enabled: every add to the path set has been matched by
        // a remove.
        assert (currentlyVisitingStack.isEmpty());

        // Only the direct dependencies of the top-level activity get the flag; deeper activities
        // keep their default.
        for (JobActivity ja : topLevelActivity.dependencies) {
            ja.topLevelActivity = true;
        }

        return topLevelActivity;
    }

    /**
     * Walks predecessor links from a final activity back toward the starting points, setting the
     * skip flag and adding each predecessor's activity as a dependency; results are memoized by
     * activity id in alreadyProcessed.
     */
    private void resolveJobActivityFromRARec(int depth, ReverseActivity ra, Map<String, JobActivity> alreadyProcessed,
                                             Set<String> currentlyVisitingStack) {
        // An activity already resolved is not walked again. Its caller still adds it as a
        // dependency, so an activity shared by several successors becomes a dependency of each.
        if (ra.activity != null && alreadyProcessed.containsKey(ra.activity.id())) {
            return;
        }

        logger.info(prefix(depth) + "resolveJAFromRARec on ra=" + ra.activity.id());


        // mark with the flags 'skipExplicitOrWriteProtected', tells whether an activity that can be skipped due to '
        // ExplicitRebuild' or
        // 'Writeprotected' or not.
        ra.activity.skipExplicitOrWriteProtected = shouldActivityBeSkipped(ra.activity.getSubgraph());

        // The flag is set before the predecessors are walked, so it does not depend on them.
        if (ra.activity.skipExplicitOrWriteProtected)
            logger.info(
                    "Activity contains at least one 'Explicit Rebuild Only' or 'Write-protected'. It will be skipped: " + ra.activity.id());


        // Predecessors are resolved before being added, so their own dependencies are filled in
        // depth-first order.
        for (ReverseActivity predecessor : ra.predecessors) {
            logger.info(prefix(depth) + "recurse on predecessor: " + predecessor.activity.id());
            // A predecessor already on the current path means a loop; it is skipped and not added
            // as a dependency, which breaks the cycle at that edge.
            if (currentlyVisitingStack.contains(predecessor.activity.id())) {
                logger.warnV("Predecessor %s already visited in same stack - Loop in Flow",
                        predecessor.activity.id());
                continue;
            }
            currentlyVisitingStack.add(predecessor.activity.id());
            resolveJobActivityFromRARec(depth + 1, predecessor, alreadyProcessed, currentlyVisitingStack);
            currentlyVisitingStack.remove(predecessor.activity.id());
            ra.activity.dependencies.add(predecessor.activity);
        }

        logger.info(prefix(depth) + "added " + ra.activity.dependencies.size() + " dependencies to activity "
                + ra.activity.id());

        // Memoized only after all predecessors are handled, so an activity is marked done only
        // with its full dependency list.
        if (ra.activity != null) {
            alreadyProcessed.put(ra.activity.id(), ra.activity);
        }
    }

    /**
     * Decides whether an activity may be skipped from the rebuild behavior of its targets. For a
     * recipe named as a starting point, only WRITE_PROTECT counts. For any other activity,
     * EXPLICIT also counts. Example: a starting recipe whose output is EXPLICIT still runs, while
     * a downstream recipe with an EXPLICIT output is flagged.
     */
    private boolean shouldActivityBeSkipped(RunnableSubgraph subgraph) {
        /*
        Returns true if it should be skipped. False otherwise. It looks for targets of the subgraph that have one of
        the rebuild behaviors in the rebuildBehaviorsInTheTargetsThatCanSkipActivity set.
         */
        // If this activity's recipe is a starting point, then we recognize the WRITE_PROTECT behavior only.
        // Otherwise, we recognize both EXPLICIT and WRITE_PROTECT.
        boolean isRecipeAReverseStartingPoint =
                subgraph instanceof RecipeRunnableSubgraph recipeRunnableSubgraph
                        && def.reverseStartingPoints.stream()
                        .anyMatch(reverseJobStartingPoint -> Objects.equals(reverseJobStartingPoint.id,
                                recipeRunnableSubgraph.getRecipe().getId()));

        // The starting-point test compares only the id of each starting point with the recipe id,
        // not the project key.
        Set<SerializedDataset.RebuildBehavior> rebuildBehaviorsInTheTargetsThatCanSkipActivity = isRecipeAReverseStartingPoint ?
                Set.of(SerializedDataset.RebuildBehavior.WRITE_PROTECT) :
                Set.of(SerializedDataset.RebuildBehavior.EXPLICIT, SerializedDataset.RebuildBehavior.WRITE_PROTECT);
        return containsTargetWithAnyRebuildBehaviors(subgraph, rebuildBehaviorsInTheTargetsThatCanSkipActivity);
    }

    /**
     * True as soon as one target's rebuild behavior is in the given set; a subgraph with no
     * targets gives false.
     */
    private boolean containsTargetWithAnyRebuildBehaviors(RunnableSubgraph subgraph,
                                                          Set<SerializedDataset.RebuildBehavior> rebuildBehaviorSet) {
        /**
         * Returns if the subgraph contains any target that has one of the given rebuild behaviors.
         *
         */
        return subgraph.getTargets().stream().anyMatch(target -> {
            // A target whose behavior cannot be read because of an IOException counts as not
            // matching, so it never causes a skip by itself.
            try {
                SerializedDataset.RebuildBehavior rebuildBehavior = target.getRebuildBehavior();
                return rebuildBehaviorSet.stream().anyMatch(rebuildBehavior::equals);
            } catch (IOException ignored) {
                return false;
            }
        });
    }

    /**
     * Collects the activities with no successors reachable forward from the leftmost ones; these
     * become the direct dependencies of the top-level activity.
     */
    private List<ReverseActivity> getFinalRAs(List<ReverseActivity> leftmostReverseActivities) {
        // note: we keep them in a MAP keyed by IDs, so no duplicates
        Map<String, ReverseActivity> finals = new HashMap<>();

        // alreadyVisited spans all roots, so a part of the graph shared by several starting points
        // is explored once.
        Set<String> alreadyVisited = new HashSet<>();
        Set<String> currentlyVisitingStack = new HashSet<>();
        // Each root is pushed on the path set around its own call, matching what the recursion
        // does for successors.
        for (ReverseActivity ra : leftmostReverseActivities) {
            currentlyVisitingStack.add(ra.activity.id());
            getFinalRAsRec(0, ra, finals, alreadyVisited, currentlyVisitingStack);
            currentlyVisitingStack.remove(ra.activity.id());
        }
        assert (currentlyVisitingStack.isEmpty());
        return Lists.newArrayList(finals.values());
    }

    /**
     * Depth-first walk along successor links; depth only sets the log indentation.
     */
    private void getFinalRAsRec(int depth, ReverseActivity current, Map<String, ReverseActivity> out,
                                Set<String> alreadyVisited, Set<String> currentlyVisitingStack) {

        String currentId = current.activity.id();

        if (alreadyVisited.contains(currentId)) {
            return;
        }

        // An activity with no successors is final; keying the map by id keeps one entry even when
        // several paths reach it.
        if (current.successors.size() == 0) {
            out.put(currentId, current);
        } else {
            for (ReverseActivity successor : current.successors) {
                // A successor already on the current path closes a loop; it is skipped so the walk
                // ends.
                if (currentlyVisitingStack.contains(successor.activity.id())) {
                    logger.warnV("Activity already being visited: %s - loop in Flow", successor.activity.id());
                    continue;
                }
                currentlyVisitingStack.add(successor.activity.id());
                getFinalRAsRec(depth + 1, successor, out, alreadyVisited, currentlyVisitingStack);
                currentlyVisitingStack.remove(successor.activity.id());
            }
        }

        // Marked visited only after its successors are walked, so a node being explored can still
        // be reached through a loop, which the path set then detects.
        alreadyVisited.add(currentId);
    }

    // indentation for log lines at the given recursion depth
    private String prefix(int depth) {
        // Example: depth 3 gives three copies of two spaces, six spaces in all.
        return IntStream.range(0, depth).mapToObj(x -> "  ").collect(Collectors.joining());
    }

    /**
     * Resolves one starting point to a flow node and starts the forward walk from it. A dataset or
     * other computable is handled as if nothing built it. A runnable gets its own activity, and
     * the returned list holds that activity only if it was not cancelled.
     */
    private List<ReverseActivity> handleOneInput(JobDef.ReverseJobStartingPoint startingPoint,
                                                 Map<String, ReverseActivity> alreadyProcessedRAs) throws Exception {
        AnyLoc loc = new AnyLoc(startingPoint.projectKey, startingPoint.id);

        // An unknown project key and id pair throws before any state changes.
        GraphNode node = graph.getNode(loc.getFullName());
        if (node == null) {
            throw new IllegalArgumentException("Could not find anything in flow for: " + loc.getFullName());
        }

        if (node instanceof FlowComputable) {
            // A null builder means the recipes reached from this computable get no predecessor
            // link for it, so they become roots.
            return handleComputableRec(0, (FlowComputable) node, null, alreadyProcessedRAs);
        } else {
            // Any node that is not a FlowComputable is cast to FlowRunnable here.
            ReverseActivityWithStatus raForRunnable = handleRunnableRec(0, (FlowRunnable) node, alreadyProcessedRAs);
            // Checked only when assertions are enabled; if the recipe was already reached, the
            // existing activity is returned below.
            assert (!raForRunnable.wasAlreadyProcessed);
            List<ReverseActivity> ras = new ArrayList<>();
            if (raForRunnable != null && raForRunnable.ra != null) {
                ras.add(raForRunnable.ra);
            }
            return ras;
        }
    }

    /**
     * Outcome of handling one runnable. ra is null when cancelled. wasAlreadyProcessed means ra is
     * the existing activity, found by id in the shared map, and the caller must link it but not
     * report it again.
     */
    static class ReverseActivityWithStatus {
        ReverseActivity ra;
        boolean cancelledBecauseNotRunnable;
        boolean wasAlreadyProcessed;
    }

    /**
     * Builds the activity for a recipe, computes its impacted partitions, registers it by id and
     * recurses into its output datasets. Continuous recipes and recipes with no dataset output are
     * cancelled and stop the walk along that path.
     */
    private ReverseActivityWithStatus handleRunnableRec(int depth, FlowRunnable runnable,
                                                        Map<String, ReverseActivity> alreadyProcessedRAs) throws Exception {
        ReverseActivityWithStatus ret = new ReverseActivityWithStatus();
        logger.info(prefix(depth) + "Handling runnable " + runnable.getFullId());

        ReverseActivity raForRunnable = new ReverseActivity();

        // Only plain recipes produce activities; implicit recipes and labeling tasks are passed
        // through by handleComputableRec and should not reach this method.
        if (runnable instanceof FlowRecipe) {
            FlowRecipe recipe = (FlowRecipe) runnable;

            logger.info(prefix(depth) + "It's a recipe: " + recipe.getFullId());

            // check if the recipe is compatible
            if (RecipeRegistry.getMeta(recipe.getModel()).isContinuous()) {
                // it cannot be built, continue for next recipes
                ret.cancelledBecauseNotRunnable = true;
                return ret;
            }

            RecipeRunnableSubgraph realSubgraph = new RecipeRunnableSubgraph(recipe);
            JobActivity newActivity = new JobActivity(realSubgraph);

            List<? extends GraphNode> recipeSuccessors = recipe.getSuccessors().stream()
                    .filter(FlowComputable.class::isInstance).toList();
            // Only successors that are FlowComputable count as outputs.
            if (recipeSuccessors.isEmpty()) {
                logger.warn("Did not run recipe %s because it has no output".formatted(recipe.getFullId()));
                ret.cancelledBecauseNotRunnable = true;
                return ret;
            } else {
                // Only the first output is used to seed the impacted output partitions of the
                // subgraph.
                FlowComputable firstOutputComputable = (FlowComputable) recipeSuccessors.get(0);
                PartitionRefreshCommand command = new PartitionRefreshCommand(firstOutputComputable, Partition.newNP());
                DatasetsDAO dao = SpringUtils.getBean(DatasetsDAO.class);
                // These two loggers are switched off here and this code never restores their
                // level.
                Logger.getLogger("dku.flow.compute.op").setLevel(Level.OFF);
                Logger.getLogger("dku.flow.compute.ip").setLevel(Level.OFF);
                new ComputeImpactedOutputPartitions(dao, command,
                        newActivity.getSubgraph()).compute();

                // input partitions are only computed for recipes that have inputs
                if (!recipe.isGenerator() && recipe.getPredecessors().size() > 0) {
                    ComputeImpactedInputPartitions ci = new ComputeImpactedInputPartitions(
                            TransactionContext.retrieveWrite().getUser(), realSubgraph,
                            datasetPartitionsCache);
                    // Autowired before compute so the computation has its injected dependencies.
                    SpringUtils.getInstance().autowire(ci);
                    ci.compute();
                }

            }

            raForRunnable.activity = newActivity;

            // The key is the id of the newly built activity, so the partition work above runs even
            // when a match is found here.
            String id = raForRunnable.activity.id();
            if (alreadyProcessedRAs.containsKey(id)) {
                // => shortcut of the recursion, we have reached something we already processed
                logger.info(prefix(depth) + "This activity is already processed: " + id
                        + ", not recursing, and not returning it");
                // The existing activity is returned so that the caller links to the same node
                // rather than a copy.
                ret.ra = alreadyProcessedRAs.get(id);
                ret.wasAlreadyProcessed = true;
                return ret;
            }
            // Registered before recursing, so a loop back to this recipe finds it in the map and
            // stops.
            alreadyProcessedRAs.put(id, raForRunnable);

            // get the output successors, directly from the recipe
            for (GraphNode _successor : runnable.getSuccessors()) {
                if (_successor instanceof FlowComputable) {
                    handleComputableRec(depth + 1, (FlowComputable) _successor, raForRunnable, alreadyProcessedRAs);
                }
            }
            ret.ra = raForRunnable;
            return ret;
        } else if (runnable instanceof FlowImplicitRecipe) {
            // there is no such case in which the top level node of the reverse build would be
            // an implicit recipe
            throw new Exception("an implicit recipe is not expected here: " + runnable.getClass() + ": "
                    + runnable.getFullId());
        } else {
            throw new Exception("unsupported type of runnable for downwards build: " + runnable.getClass() + ": "
                    + runnable.getFullId());
        }
    }

    /**
     * For each runnable consuming this computable, gets or creates its activity and links it as a
     * successor of raThatBuiltThisComputable. Runnables outside def.projectKey are ignored.
     * Returns only the newly created activities, which become leftmost activities when called from
     * handleOneInput.
     */
    private List<ReverseActivity> handleComputableRec(int depth, FlowComputable computable,
                                                      ReverseActivity raThatBuiltThisComputable, Map<String, ReverseActivity> alreadyProcessedRAs)
            throws Exception {
        logger.info(prefix(depth) + "Handling computable: " + computable);

        // find successors
        List<ReverseActivity> ras = new ArrayList<>();

        for (GraphNode _successor : computable.getSuccessors()) {
            // Any successor that is not a FlowRunnable aborts the walk with an Error.
            if (!(_successor instanceof FlowRunnable)) {
                // not possible
                throw new Error("successor of a computable is not a runnable !?, successor is "
                        + _successor + "  id:" + _successor.getFullId());
            } else {
                FlowRunnable runnable = (FlowRunnable) _successor;
                logger.info(
                        prefix(depth) + " computable " + computable + " has successor " + runnable.getFullId());

                // the downstream job is focused inside each project, so we only recurse on
                // successors of the same project
                if (!runnable.getProjectKey().equals(def.projectKey)) {
                    logger.info(prefix(depth) + " successor runnable is not in the same project key, stopping recursion");
                    continue;
                }

                // Implicit recipes get no activity: their output datasets are walked with the same
                // builder, so the recipes after them link straight to that builder.
                if (runnable instanceof FlowImplicitRecipe) {
                    // we just recurse for the computable successors of the implicit recipe
                    logger.info(prefix(depth) + " successor is an implicit recipe");
                    for (GraphNode successorOfImplicitRecipe : runnable.getSuccessors()) {
                        if (successorOfImplicitRecipe instanceof FlowComputable) {
                            logger.info(prefix(depth)
                                    + " processing computable successor of the implicit recipe: "
                                    + successorOfImplicitRecipe.getFullId());
                            List<ReverseActivity> rasForSuccessorOfImplicitRecipe = handleComputableRec(depth + 1,
                                    (FlowComputable) successorOfImplicitRecipe, raThatBuiltThisComputable,
                                    alreadyProcessedRAs);
                            logger.info(prefix(depth)
                                    + " processing computable successor of the implicit recipe generated ras:"
                                    + rasForSuccessorOfImplicitRecipe.size());
                            ras.addAll(rasForSuccessorOfImplicitRecipe);
                        }
                    }
                } else if (runnable instanceof FlowLabelingTask) {
                    // we just recurse for the computable successors of the labeling task
                    logger.info(prefix(depth) + " successor is a labeling task");
                    for (GraphNode successorOfImplicitRecipe : runnable.getSuccessors()) {
                        if (successorOfImplicitRecipe instanceof FlowComputable) {
                            logger.info(prefix(depth)
                                    + " processing computable successor of the labeling task: "
                                    + successorOfImplicitRecipe.getFullId());
                            List<ReverseActivity> rasForSuccessorOfImplicitRecipe = handleComputableRec(depth + 1,
                                    (FlowComputable) successorOfImplicitRecipe, raThatBuiltThisComputable,
                                    alreadyProcessedRAs);
                            logger.info(prefix(depth)
                                    + " processing computable successor of the labeling task generated ras:"
                                    + rasForSuccessorOfImplicitRecipe.size());
                            ras.addAll(rasForSuccessorOfImplicitRecipe);
                        }
                    }
                } else {
                    ReverseActivityWithStatus raWithStatusForRunnable = handleRunnableRec(depth + 1, runnable,
                            alreadyProcessedRAs);
                    // A cancelled runnable adds no link and no returned activity.
                    if (raWithStatusForRunnable.cancelledBecauseNotRunnable) {
                        logger.info(prefix(depth) + " RAWS was built for successor" + runnable.getFullId()
                                + ": cancelled because not runnable");
                        // recursing down the stack was cancelled because this is not runnable
                        continue;
                    } else {
                        // add the predecessor parent/child binding
                        logger.info(prefix(depth) + " RAWS was built for successor" + runnable.getFullId()
                                + ": id=" + raWithStatusForRunnable.ra.activity.id() + " already="
                                + raWithStatusForRunnable.wasAlreadyProcessed);
                        // When the walk started at this computable there is no builder, so the
                        // consumer stays without a predecessor for it.
                        if (raThatBuiltThisComputable != null) {
                            // note: this does *not* take into account the fact that a recipe may generate
                            // several datasets
                            // we may want to deduplicate later
                            logger.info(prefix(depth) + " add successor of "
                                    + raThatBuiltThisComputable.activity.id() + ": "
                                    + raWithStatusForRunnable.ra.activity.id());
                            // Links are added even for already-processed activities, because a new
                            // path into an existing activity is still a dependency.
                            raThatBuiltThisComputable.successors.add(raWithStatusForRunnable.ra);
                            logger.info(prefix(depth) + " add predecessor of "
                                    + raWithStatusForRunnable.ra.activity.id() + " ("
                                    + raWithStatusForRunnable.ra + "): "
                                    + raThatBuiltThisComputable.activity.id());
                            raWithStatusForRunnable.ra.predecessors.add(raThatBuiltThisComputable);
                        }
                        // Only new activities are returned, so an activity is not reported twice
                        // as leftmost.
                        if (!raWithStatusForRunnable.wasAlreadyProcessed) {
                            ras.add(raWithStatusForRunnable.ra);
                        }
                    }
                }
            }
        }
        return ras;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.job.reverse");
}
