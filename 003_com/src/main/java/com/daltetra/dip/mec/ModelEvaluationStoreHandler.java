/*
 * Partition handler for a model evaluation store, which is treated as unpartitioned.
 * listPartitions yields one non-partitioned partition, and partitionExists checks against that
 * list. clearPartitions always throws, and close does nothing.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.datasets.PartitionableHandler;
import com.daltetra.dip.partitioning.Partition;

import java.util.ArrayList;
import java.util.List;

public class ModelEvaluationStoreHandler implements PartitionableHandler {
    private final ModelEvaluationStore modelEvaluationStore;

    public ModelEvaluationStoreHandler(ModelEvaluationStore modelEvaluationStore) {
        this.modelEvaluationStore = modelEvaluationStore;
    }

    @Override
    public List<Partition> listPartitions() throws Exception {
        List<Partition> result = new ArrayList<>();
        // partitionExists rebuilds this one-element list on every call and relies on Partition
        // equality, so only a partition equal to Partition.newNP() is reported as existing.
        result.add(Partition.newNP());
        return result;
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        return listPartitions().contains(p);
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        // Throws for every call, including an empty list.
        throw new UnsupportedOperationException("Partitioned models do not support clearing partitions");
    }

    @Override
    public void close() {

    }
}
