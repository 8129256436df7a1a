package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.security.AuthCtx;

import java.util.List;
import java.util.Map;

/**
 * Computes a batch of metrics on one dataset or folder (and partition), as built by its
 * MetricsEngineDesc for one engine run.
 */
public interface MetricsEngine {
    /**
     * Returns the value of each computed metric. alreadyComputed holds the values computed by the
     * earlier runs, by metric id.
     */
    Map<Metric, String> compute(List<MetricComputation> computations, MetricsComputationService.MetricsEngineRunReport report,
                                FutureService futureService, AuthCtx authCtx, Map<String, String> alreadyComputed) throws Exception;
}
