/*
 * Contract for clustering training handlers: initialise with a work set preparator, train, abort,
 * and report the trained model ids and kernel process ids.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;

import java.util.List;

public abstract class ClusteringMLTaskHandler {

    public abstract void init(WorkSetPreparator wsPreparator) throws Exception;
    public abstract List<FullModelId> getTrainedModelIds();
    public abstract void abort();
    public abstract void train() throws Exception;
    public abstract List<Integer> getKernelPids();

}
