/*
 * Fills the subgraph's map from target full id to output partition before a partition refresh
 * runs. compute() reads the refresh command's main target and partition, looks up partitioning
 * schemes through the DAO for partitionable targets, and writes one entry per target into
 * subgraph.getTargetPartitions(). Entries are keyed by getFullId, so a later put for the same id
 * replaces an earlier one.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.commands.PartitionRefreshCommand;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowPartitionable;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ComputeImpactedOutputPartitions {

    private PartitionRefreshCommand command;
    private RunnableSubgraph subgraph;
    private DatasetsDAO dao;

    public ComputeImpactedOutputPartitions(DatasetsDAO dao, PartitionRefreshCommand command, RunnableSubgraph subgraph) {
        this.dao = dao;
        this.command = command;
        this.subgraph = subgraph;
    }

    public void compute() throws IOException {

        logger.info("Compute output partitions for subgraph, with target : " + command.target.getFullId() + " and partition: " + command.partition.id());

        // When the subgraph spans all partitions, each target gets an ALL partition of its own
        // scheme (a null scheme if not partitionable), and the command's partition is ignored.
        if (subgraph.isAllTargetPartitions()) {
            for (FlowComputable target : subgraph.getTargets()) {
                if (target.isPartitionable()) {
                    PartitioningScheme scheme = ((FlowPartitionable) target).getPartitioned(dao).getPartitioningSchema();
                    subgraph.getTargetPartitions().put(target.getFullId(), Partition.newALL(scheme));
                } else {
                    subgraph.getTargetPartitions().put(target.getFullId(), Partition.newALL(null));
                }
            }
            return;
        }

        // A saved-model main target gets a copy of the command partition, and no other subgraph
        // target receives an entry.
        if (command.target.getType() == FlowComputable.FCType.SAVED_MODEL) {
            subgraph.getTargetPartitions().put(command.target.getFullId(), command.partition.copy());
            return;

        }
        // Every partitioned target must share the partitioning scheme of the main target
        PartitioningScheme mainScheme = new PartitioningScheme();

        if (command.target.isPartitionable()) {
            mainScheme = ((FlowPartitionable) command.target).getPartitioned(dao).getPartitioningSchema();
        }
        assert mainScheme != null;

        for (FlowComputable additionalTarget : subgraph.getTargets()) {
            PartitioningScheme addScheme = new PartitioningScheme();
            if (additionalTarget.isPartitionable()) {
                addScheme = ((FlowPartitionable) additionalTarget).getPartitioned(dao).getPartitioningSchema();
            }
            assert addScheme != null;

            Partition ret = null;
            if (!addScheme.isPartitioned()) {
                logger.info("Target " + additionalTarget.getFullId() + " is not partitioned");
                ret = new Partition(null);
            } else if (addScheme.isEqual(mainScheme)) {
                logger.info("Target " + additionalTarget.getFullId() + " has same partitioning as " + command.target.getFullId());
                ret = command.partition.copy();
            } else {
                // This aborts compute, but entries already put for earlier targets stay in the
                // map.
                throw new IllegalArgumentException("non-matching partitioning scheme for " + additionalTarget.getFullId());
            }
            assert ret != null;
            logger.info("Add output partition for " + additionalTarget.getFullId() + " : " + ret.id());

            subgraph.getTargetPartitions().put(additionalTarget.getFullId(), ret);
        }
    }

    private static Logger logger = Logger.getLogger("dku.flow.compute.op");

}
