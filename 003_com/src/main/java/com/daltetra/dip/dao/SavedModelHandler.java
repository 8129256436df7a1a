/*
 * Exposes a saved model's partitions through the `PartitionableHandler` contract. A partitioned
 * model's partitions come from the partitioned-model extract of its active version; an
 * unpartitioned model reports a single non-partitioned partition. Partitions cannot be cleared,
 * and closing does nothing.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.datasets.PartitionableHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SavedModelHandler implements PartitionableHandler {
    private final SavedModel sm;

    public SavedModelHandler(SavedModel sm) {
        this.sm = sm;
    }

    /**
     * For a partitioned model, each key of the extract's `summaries` map is parsed with the
     * model's partitioning schema. The extract is loaded again on every call.
     */
    @Override
    public List<Partition> listPartitions() throws Exception {
        List<Partition> result = new ArrayList<>();

        if (sm.isPartitioned()) {
            for (String partition: getExtract().summaries.keySet()) {
                result.add(PartitionFactory.fromIdentifier(sm.getPartitioningSchema(), partition));
            }
        } else {
            result.add(Partition.newNP());
        }
        return result;
    }

    /**
     * Always uses the model's `activeVersion`, so partitions of other versions are not listed.
     */
    private PartitionedModelExtract getExtract() throws IOException {
        return new FullModelId(sm.projectKey, sm.id, sm.activeVersion).getPartitionedModelExtract();
    }

    /**
     * Rebuilds the full partition list on each call and relies on `Partition` equality to match
     * `p`.
     */
    @Override
    public boolean partitionExists(Partition p) throws Exception {
        return listPartitions().contains(p);
    }

    /**
     * Always throws, whatever list is passed.
     */
    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        throw new UnsupportedOperationException("Partitioned models do not support clearing partitions");
    }

    @Override
    public void close() throws Exception {
        // Nothing to close
    }
}
