package com.daltetra.dip.partitioning;

import com.daltetra.dip.output.Output;

/**
 * Chooses the partition a write targets. It returns null without a partitioned scheme, and null in
 * APPEND mode when no partition is given. Otherwise it builds the partition from its identifier.
 */
public final class PrepareWritePartitionHelper {

    private PrepareWritePartitionHelper() {}

    public static Partition getTargetPartitionForPrepareWrite(PartitioningScheme partitioningSchema, String partition, String writeMode) {
        if (partitioningSchema != null && partitioningSchema.isPartitioned()) {
            if (partition == null && Output.WriteMode.APPEND.name().equals(writeMode)) {
                return null;
            }
            return PartitionFactory.fromIdentifier(partitioningSchema, partition);
        }
        return null;
    }
}
