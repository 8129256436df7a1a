/*
 * Static helpers that merge one RunnableSubgraph's sources or targets into another's source or
 * target set, together with the partitions recorded for each dataset under its full id. Datasets
 * added this way go in through the _NoRole adders, so no role is set for them.
 */
package com.daltetra.dip.dataflow.graph.utils;

import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.partitioning.Partition;
import com.google.common.collect.Lists;

import java.util.List;

public class SubgraphUtils {

    /**
     * Each source of fromSubgraph is added to toSubgraph if it is missing, then each of its
     * partitions is appended to the list kept under the source's full id, creating that list on
     * first use. Partitions are appended even when the source was already present, and are not
     * checked for duplicates.
     */
    public static void addSubgraphSourcesToOtherSubgraphSources(RunnableSubgraph fromSubgraph, RunnableSubgraph toSubgraph) {
        for (FlowComputable source: fromSubgraph.getSources()) {
            if (!toSubgraph.getSources().contains(source)) {
                toSubgraph.addSource_NoRole(source); // Don't set the role for that dataset
            }
            for (Partition p: fromSubgraph.getSourcePartitions(source)) {
                if (toSubgraph.getSourcePartitions().containsKey(source.getFullId())){
                    ((List) toSubgraph.getSourcePartitions().get(source.getFullId())).add(p);
                } else {
                    toSubgraph.getSourcePartitions().put(source.getFullId(), Lists.newArrayList(p));
                }
            }

        }
    }

    /**
     * Turns fromSubgraph's outputs into toSubgraph's inputs: each target becomes a source, and its
     * single target partition is appended to the source-partition list for that full id.
     */
    public static void addSubgraphTargetsToOtherSubgraphSources(RunnableSubgraph fromSubgraph, RunnableSubgraph toSubgraph) {
        for (FlowComputable target: fromSubgraph.getTargets()) {
            if (!toSubgraph.getSources().contains(target)) {
                toSubgraph.addSource_NoRole(target); // Don't set the role for that dataset
            }
            if (toSubgraph.getSourcePartitions().containsKey(target.getFullId())){
                ((List) toSubgraph.getSourcePartitions().get(target.getFullId())).add(fromSubgraph.getTargetPartition(target));
            } else {
                toSubgraph.getSourcePartitions().put(target.getFullId(), Lists.newArrayList(fromSubgraph.getTargetPartition(target)));
            }
        }
    }

    /**
     * Target partitions hold one value per full id, so put replaces any partition toSubgraph
     * already had for that target.
     */
    public static void addSubgraphTargetsToOtherSubgraphTargets(RunnableSubgraph fromSubgraph, RunnableSubgraph toSubgraph) {
        for (FlowComputable target: fromSubgraph.getTargets()) {
            if (!toSubgraph.getTargets().contains(target)) {
                toSubgraph.addTarget_NoRole(target); // Don't set the role for that dataset
            }
            toSubgraph.getTargetPartitions().put(target.getFullId(), fromSubgraph.getTargetPartition(target));
        }
    }

}
