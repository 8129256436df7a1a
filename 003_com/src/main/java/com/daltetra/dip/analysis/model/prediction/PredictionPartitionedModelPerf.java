/*
 * Partition-level subpopulation performance that adds a partition-state map, which starts empty.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.HashMap;
import java.util.Map;

public class PredictionPartitionedModelPerf extends PredictionSubpopulationModelPerf<PredictionModelPerf> {
    public Map<String, PartitionedModelExtract.PartitionState> partitionStates = new HashMap<>();
}
