/*
 * Pairs a flow computable with one partition; for full id P.ds and partition id 2024 the combined
 * id is P.ds_2024.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.partitioning.Partition;

public class ComputableWithPartition {
    public FlowComputable computable;
    public Partition partition;

    public String getIdWithPartition() {
        return computable.getFullId() + "_" + partition.id();
    }
}
