/*
 * Rewrites a job activity tree so that groups of activities that can run together are replaced by
 * one pipeline activity of the chosen type. visit first walks the tree and records, for each
 * computable with partition, which activity produces it and which activities consume it. A
 * MergeabilityGraph then proposes groups, and SingleTargetPerComputableTest filters them. Each
 * group of two or more goes through convert, which builds the pipeline's sources, targets and
 * outside dependencies. The dependency lists of the remaining activities are then pointed at the
 * new pipeline, and everything left is tied back under one root.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.ComputableWithPartition;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class BuildPipelines {
    private static final DKULogger logger = DKULogger.getLogger("dku.flow.pipelines");

    private final AuthCtx authCtx;
    private final RecipePipelineHelper.PipelineType pipelineType;

    public BuildPipelines(AuthCtx authCtx, RecipePipelineHelper.PipelineType pipelineType) {
        this.authCtx = authCtx;
        this.pipelineType = pipelineType;
        // Hands this instance to SpringUtils for autowiring before any visit runs.
        SpringUtils.getInstance().autowire(this);
    }

    public JobActivity visit(JobActivity activity) throws Exception {
        Set<JobActivity> effectiveActivities = Sets.newHashSet();
        // Both maps are keyed by getIdWithPartition, so the same dataset in different partitions
        // gets separate entries.
        Map<String, Set<JobActivity>> computablesWithPartitionConsumers = Maps.newHashMap();
        Map<String, JobActivity> computablesWithPartitionProducers = Maps.newHashMap();
        recursiveListSourceAndTargetUsages(activity, effectiveActivities, computablesWithPartitionConsumers, computablesWithPartitionProducers);
        MergeabilityGraph mergeability = new MergeabilityGraph(authCtx, activity, pipelineType);

        Set<MergeabilityGraph.SetPipelineabilityTest> pipelinabilityTests = Sets.newHashSet();
        // Only one test is registered. It refuses a group that would output several partitions of
        // one computable.
        pipelinabilityTests.add(new SingleTargetPerComputableTest(computablesWithPartitionConsumers));

        List<Set<JobActivity>> components = mergeability.merge(pipelinabilityTests, new HashSet<>());

        List<Set<JobActivity>> candidates = Lists.newArrayList();
        for (Set<JobActivity> component: components) {
            if (component.size() > 1) {
                candidates.add(component);
            }
        }

        if (candidates.isEmpty()) {
            logger.info("Nothing to pipeline, activity unchanged");
            return activity;
        }

        logger.infoV("Found %d pipelines to build", candidates.size());
        // convert must run before the rewrite below, because it reads the members' original
        // dependency lists. The candidate is removed first so its own members keep those lists.
        // The pipeline is then added back as a one-activity component, so later candidates that
        // depend on it also get rewritten.
        for (Set<JobActivity> candidate : candidates) {

            JobActivity pipeline = convert(candidate, computablesWithPartitionProducers, computablesWithPartitionConsumers);
            components.remove(candidate);
            replaceByPipelineActivity(components, candidate, pipeline);
            components.add(Sets.newHashSet(pipeline));
        }

        // Transform components into a single activity
        List<JobActivity> allActivities = Lists.newArrayList();
        for (Set<JobActivity> component: components) {
            allActivities.addAll(component);
        }
        AccessibilityGraph accessibility = new AccessibilityGraph(allActivities);
        List<JobActivity> roots = accessibility.getRoots();
        // The roots inherit top-level status from the visited activity, and an id of "ROOT" also
        // counts as top level.
        boolean activityIsTopLevel = activity.topLevelActivity || "ROOT".equals(activity.id());
        for (JobActivity root: roots) {
            root.topLevelActivity = activityIsTopLevel;
        }
        // With several roots, a new JobActivity without a subgraph depends on all of them and
        // becomes the returned root.
        return roots.size() == 1 ? roots.get(0) : new JobActivity(null).withDependencies(roots);
    }

    private void recursiveListSourceAndTargetUsages(JobActivity a, Set<JobActivity> effectiveActivities,
                                                    Map<String, Set<JobActivity>> computablesWithPartitionConsumers,
                                                    Map<String, JobActivity> computablesWithPartitionProducers) {
        // Only activities with a subgraph go into effectiveActivities. An activity without one may
        // be entered again through another path, and its dependencies then stop at this check.
        if (effectiveActivities.contains(a)) {
            return;
        }

        if (a.getSubgraph() != null) {
            effectiveActivities.add(a);
            // Record all direct inputs and outputs
            // An input/output can be used by multiple JobActivities and multiple JobActivities can produce the same partition
            for (ComputableWithPartition target: a.getSubgraph().getAllTargets()) {
                String id = target.getIdWithPartition();
                // When several activities produce the same key, the last one walked wins.
                computablesWithPartitionProducers.put(id, a);
            }
            for (ComputableWithPartition source: a.getSubgraph().getAllSources()) {
                String id = source.getIdWithPartition();
                // Consumers are collected as a set per key, so one activity reading a partition
                // counts once.
                if (!computablesWithPartitionConsumers.containsKey(id)) {
                    computablesWithPartitionConsumers.put(id, new HashSet<>());
                }
                computablesWithPartitionConsumers.get(id).add(a);
            }
        }
        for (JobActivity dep: a.dependencies) {
            recursiveListSourceAndTargetUsages(dep, effectiveActivities, computablesWithPartitionConsumers, computablesWithPartitionProducers);
        }
    }

    /**
     * Rewrites dependency lists in place across all remaining components, after the candidate
     * itself has been removed from them.
     */
    private void replaceByPipelineActivity(List<Set<JobActivity>> components, Set<JobActivity> toPipeline, JobActivity pipeline) {
        for (Set<JobActivity> component : components) {
            for (JobActivity a : component) {
                a.dependencies = replaceActivitiesByPipeline(a.dependencies, toPipeline, pipeline);
            }
        }
    }

    /**
     * Keeps the order, puts the pipeline where the first member appeared, and drops later members.
     * Example: [x, p1, y, p2] with p1 and p2 in the pipeline gives [x, P, y].
     */
    private List<JobActivity> replaceActivitiesByPipeline(List<JobActivity> activities, Set<JobActivity> toPipeline, JobActivity pipeline) {
        List<JobActivity> ret = Lists.newArrayList();
        boolean pipelineAdded = false;
        for (JobActivity a : activities) {
            if (toPipeline.contains(a)) {
                if (!pipelineAdded) {
                    ret.add(pipeline);
                    pipelineAdded = true;
                }
                continue;
            }
            ret.add(a);
        }
        return ret;
    }

    private List<String> mapToIds(Collection<JobActivity> activities) {
        List<String> ret = Lists.newArrayList();
        for (JobActivity node: activities) {
            ret.add(node.id());
        }
        return ret;
    }

    // Find sources, targets
    // Build pipeline activity and return it
    private JobActivity convert(Set<JobActivity> activities, Map<String, JobActivity> cwpProducers, Map<String, Set<JobActivity>> cwpConsumers) throws IOException {
        logger.infoV("Convert %d activities to a pipeline : %s", activities.size(), Joiner.on(",").join(mapToIds(activities)));
        AccessibilityGraph accessibility = new AccessibilityGraph(activities);
        // Order activities inside the pipeline in the order of execution
        JobActivity root = accessibility.getRoots().get(0);
        List<JobActivity> activitiesInRunOrder = accessibility.orderDepthFirst();
        // Create subgraph
        final AbstractPipelineRunnableSubgraph pipelineRunnableSubgraph;

        switch (pipelineType) {
        case SPARK:
            pipelineRunnableSubgraph = new SparkPipelineRunnableSubgraph(root);
            break;
        case SQL:
            pipelineRunnableSubgraph = new SqlPipelineRunnableSubgraph(root);
            break;
        case CDE:
            pipelineRunnableSubgraph = new CDEPipelineRunnableSubgraph(root);
            break;
        default:
            throw new IllegalStateException(String.format("%s is not supported. Only Spark, Sql and CDE pipelines are.", pipelineType));
        }

        pipelineRunnableSubgraph.addIncludedActivities(activitiesInRunOrder);
        JobActivity pipeline = new JobActivity(pipelineRunnableSubgraph);

        for (JobActivity activity: activities) {
            RunnableSubgraph subgraph = activity.getSubgraph();
            if (subgraph == null) {
                logger.info("Activity without subgraph, unexpected at this stage");
                continue;
            }
            for (ComputableWithPartition target: subgraph.getAllTargets()) {
                Set<JobActivity> consumers = cwpConsumers.get(target.getIdWithPartition());
                boolean add;
                // Target rules for each key. With no consumer, or when the producing activity is
                // top level, the target is kept. When all consumers are inside the group, it is
                // dropped only if it is a virtualizable dataset. Any consumer outside the group
                // keeps it. Example: a non-virtualizable dataset read only inside the group is
                // still kept.
                if (consumers == null || consumers.isEmpty() || activity.topLevelActivity) {
                    logger.infoV("Target added because it's a target of the job : %s", target.getIdWithPartition());
                    add = true; // is an indeed target
                } else if (onlyUsedByPipeline(consumers, activities)) {
                    if (isVirtualizable(target)) {
                        logger.infoV("Target not added because it's virtualized and only used inside the pipeline : %s", target.getIdWithPartition());
                        add = false; // can be virtualized
                    } else {
                        logger.infoV("Target added because it's only used inside the pipeline but not virtualized : %s", target.getIdWithPartition());
                        add = true;
                    }
                } else {
                    logger.infoV("Target added because it's not used only by the pipeline : %s", target.getIdWithPartition());
                    add = true;
                }
                if (add) {
                    // Targets are deduplicated by computable, but the partition map holds one
                    // partition per full id, so a later partition of the same computable replaces
                    // the earlier one.
                    if (!pipelineRunnableSubgraph.getTargets().contains(target.computable)) {
                        pipelineRunnableSubgraph.addTarget_NoRole(target.computable);
                    }
                    pipelineRunnableSubgraph.getTargetPartitions().put(target.computable.getFullId(), target.partition);
                }
            }
            for (ComputableWithPartition source: subgraph.getAllSources()) {
                JobActivity producer = cwpProducers.get(source.getIdWithPartition());
                boolean add;
                // A key with no producer comes from outside the job. A key produced by a group
                // member is internal and is skipped. A key produced by another activity stays a
                // source.
                if (producer == null) {
                    logger.infoV("Source added because it's a source of the job : %s", source.getIdWithPartition());
                    add = true;
                } else if (activities.contains(producer)) {
                    logger.infoV("Source not added because it's produced by the pipeline : %s", source.getIdWithPartition());
                    add = false;
                } else {
                    logger.infoV("Source added because it's not produced by the pipeline : %s", source.getIdWithPartition());
                    add = true;
                }
                if (add) {
                    if (!pipelineRunnableSubgraph.getSources().contains(source.computable)) {
                        pipelineRunnableSubgraph.addSource_NoRole(source.computable);
                    }
                    // Unlike targets, source partitions accumulate in a list per full id, so a
                    // source read in several partitions keeps all of them.
                    if (pipelineRunnableSubgraph.getSourcePartitions().containsKey(source.computable.getFullId())) {
                        pipelineRunnableSubgraph.getSourcePartitions().get(source.computable.getFullId()).add(source.partition);
                    } else {
                        pipelineRunnableSubgraph.getSourcePartitions().put(source.computable.getFullId(), Lists.newArrayList(source.partition));
                    }
                }
            }
        }
        logger.infoV("At end of pipeline build, sources of the subgraph are:");
        for (FlowComputable fc: pipelineRunnableSubgraph.getSources()) {
            logger.infoV("  %s %s", fc.getType(), fc.getFullId());
        }

        // Freezing here locks the included activities, sources and targets before the pipeline's
        // id can be computed.
        pipelineRunnableSubgraph.freeze();

        // Dependencies of the pipeline are the dependencies outside of it
        Set<JobActivity> pipelineDependencies = Sets.newHashSet();
        // Outside dependencies are gathered in a set, so duplicates collapse and their order is
        // not kept.
        for (JobActivity activity: activities) {
            for (JobActivity dependency: activity.dependencies) {
                if (!activities.contains(dependency)) {
                    pipelineDependencies.add(dependency);
                }
            }
        }
        pipeline.dependencies = Lists.newArrayList(pipelineDependencies);
        logger.infoV("Pipeline depends on %d activities : %s", pipelineDependencies.size(), Joiner.on(",").join(mapToIds(pipelineDependencies)));
        return pipeline;
    }

    /**
     * Checks a proposed group before convert, using the same target rules except the top-level
     * case. It returns null when the group is acceptable and a reason string otherwise.
     */
    private static class SingleTargetPerComputableTest implements MergeabilityGraph.SetPipelineabilityTest {
        private final Map<String, Set<JobActivity>> computablesWithPartitionConsumers;

        SingleTargetPerComputableTest(Map<String, Set<JobActivity>> computablesWithPartitionConsumers) {
            this.computablesWithPartitionConsumers = computablesWithPartitionConsumers;
        }

        private void addToOutputs(Map<String, List<String>> outputs, ComputableWithPartition target) {
            if (!outputs.containsKey(target.computable.getFullId())) {
                outputs.put(target.computable.getFullId(), new ArrayList<String>());
            }
            outputs.get(target.computable.getFullId()).add(target.partition.id());
        }

        @Override
        public String canBePipelined(Set<JobActivity> activities) throws IOException {
            Map<String, List<String>> pipelineOutputs = Maps.newHashMap();
            for (JobActivity a: activities) {
                final RunnableSubgraph subgraph = a.getSubgraph();
                if (subgraph == null) {
                    continue;
                }
                for (ComputableWithPartition target: a.getSubgraph().getAllTargets()) {
                    String computableWithPartition = target.getIdWithPartition();
                    Set<JobActivity> consumers = computablesWithPartitionConsumers.get(computableWithPartition);
                    if (consumers == null || consumers.isEmpty()) {
                        addToOutputs(pipelineOutputs, target);
                    } else if (onlyUsedByPipeline(consumers, activities)) {
                        if (!isVirtualizable(target)) {
                            addToOutputs(pipelineOutputs, target);
                        }
                    } else {
                        addToOutputs(pipelineOutputs, target);
                    }
                }
            }
            // Example: a group writing ds in partitions p1 and p2, both read outside the group,
            // gives {ds: [p1, p2]}, which is refused.
            for (Map.Entry<String, List<String>> pipelineOutput : pipelineOutputs.entrySet()) {
                if (pipelineOutput.getValue().size() > 1) {
                    logger.info("Found conflict : " + pipelineOutput.getKey() + " / " + Joiner.on(",").join(pipelineOutput.getValue()));
                    return "would have several partitions of " + pipelineOutput.getKey() + " as output";
                }
            }
            return null;
        }
    }

    private static boolean isVirtualizable(ComputableWithPartition cwp) throws IOException {
        // Only datasets can be virtualized, and the cast is reached only after the type check.
        return cwp.computable.getType() == FlowComputable.FCType.DATASET && ((FlowDataset) cwp.computable).isVirtualizable();
    }

    private static boolean onlyUsedByPipeline(Set<JobActivity> usages, Set<JobActivity> pipeline) {
        // True when every consumer is inside the group. An empty set would also pass, but both
        // callers handle an empty or missing set first.
        return pipeline.containsAll(usages);
    }
}
