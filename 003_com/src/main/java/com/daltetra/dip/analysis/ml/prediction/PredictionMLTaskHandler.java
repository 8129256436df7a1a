/*
 * Abstract contract for a prediction ML task: implementations initialize from a WorkSetPreparator,
 * train, abort, and report trained model ids, kernel process ids and container usage metrics keyed
 * by model id.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class PredictionMLTaskHandler {
    public abstract void init(WorkSetPreparator workSetExpander) throws Exception;

    public abstract List<FullModelId> getTrainedModelIds();

    public abstract void abort();

    /**
     * Narrower abort that targets only the given model ids and, unlike the no-argument form, may
     * throw IOException.
     */
    public abstract void abort(List<FullModelId> modelIds) throws IOException;

    public abstract void train() throws Exception;

    public abstract List<Integer> getKernelPids();

    public abstract Map<FullModelId, ContainerUsageMetrics> getContainerUsageMetricsPerModel();
}
