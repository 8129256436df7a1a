/*
 * Pairs a dataset name with a partition id as two public strings, and builds lists of these pairs
 * for the source and target sides of a runnable subgraph. On the source side there is one pair per
 * source partition of each source dataset. On the target side there is exactly one pair per target
 * dataset.
 */
package com.daltetra.dip.dataflow.utils;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.partitioning.Partition;

import java.util.ArrayList;
import java.util.List;

public class DatasetPartition {

    public DatasetPartition(String dataset, String partition) {
        this.dataset = dataset;
        this.partition = partition;
    }
    
    /**
     * Uses the dataset's plain name, while the FlowDataset overload uses its full name.
     */
    public DatasetPartition(Dataset dataset, Partition partition) {
        this.dataset = dataset.getName();
        this.partition = partition.id();
    }
    
    public DatasetPartition(FlowDataset dataset, Partition partition) {
        this.dataset = dataset.getFullName();
        this.partition = partition.id();
    }
    
    public String dataset;
    public String partition;

    /**
     * A source with no partitions adds nothing, so two sources with three and zero partitions give
     * three entries.
     */
    public static List<DatasetPartition> subgraphSources(RunnableSubgraph subgraph) {
        List<DatasetPartition> ret = new ArrayList<DatasetPartition>();
        for (FlowDataset source : subgraph.getSourceDatasets()) {
            for (Partition p : subgraph.getSourcePartitions(source)) {
                 ret.add(new DatasetPartition(source.getFullName(), p.id()));
            }
        }
        return ret;
    }
    
    /**
     * The output follows the order in which getTargetsDatasets returns the targets.
     */
    public static List<DatasetPartition> subgraphTargets(RunnableSubgraph subgraph) {
        List<DatasetPartition> ret = new ArrayList<DatasetPartition>();
        for (FlowDataset target : subgraph.getTargetsDatasets()) {
            Partition p = subgraph.getTargetPartition(target);
            ret.add(new DatasetPartition(target.getFullName(), p.id()));
        }
        return ret;
    }
}
