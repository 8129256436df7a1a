/*
 * Value object naming one partition of one flow computable to rebuild; commands with equal target
 * and partition are equal and hash alike, so duplicates collapse in hash-based collections.
 */
package com.daltetra.dip.dataflow.commands;

import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.partitioning.Partition;

import java.util.Objects;

/**
 * A request to (re)build one partition of a computable.
 */
public class PartitionRefreshCommand {
    public final FlowComputable target;
    public final Partition partition;

    public PartitionRefreshCommand(FlowComputable target, Partition partition) {
        this.target = target;
        this.partition = partition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The pattern-matching instanceof also rejects null, and unlike a getClass check it
        // accepts subclass instances.
        if (!(o instanceof PartitionRefreshCommand that)) return false;
        return Objects.equals(target, that.target) && Objects.equals(partition, that.partition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, partition);
    }

    @Override
    public String toString() {
        return "PartitionRefreshCommand[" + target + " " + partition + "]";
    }
}
