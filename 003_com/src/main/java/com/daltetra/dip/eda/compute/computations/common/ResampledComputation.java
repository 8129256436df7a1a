/*
 * Wraps an inner computation with a ResamplerSpec. Its result type wraps exactly one inner result
 * and forwards every query to it, adding only its own warnings. Errors, failures, counts, the
 * memory estimate and data stream ids are therefore those of the inner result.
 */
package com.daltetra.dip.eda.compute.computations.common;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.FailedResult;
import com.daltetra.dip.eda.compute.computations.NotComputedResult;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.resampling.ResamplerSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A ResampledComputation is a wrapper for another computation that has a resampling strategy.
 */
public class ResampledComputation extends Computation {
    public static final String TYPE = "resampled";

    public Computation computation;
    public ResamplerSpec spec;

    public ResampledComputation(Computation computation, ResamplerSpec spec) {
        this.computation = computation;
        this.spec = spec;
    }

    private ResampledComputation() {
        // for JSON serialization
    }

    @Override
    public boolean isResampled() {
        return true;
    }


    public static class ResampledComputationResult extends AvailableResult {

    /**
     * Must be set before any query, since each method below reads it without a null check.
     */
    public ComputationResult result;

    public ResampledComputationResult(ComputationResult result) {
        this.result = result;
    }
    
    private ResampledComputationResult() {
        // for JSON serialization
    }

    @Override
    public List<String> collectWarnings() {
        // Copies the inner warnings into a new list before appending this result's own warnings,
        // so the inner result's list is left unchanged.
        List<String> allWarnings = new ArrayList<>(result.collectWarnings());
        if (warnings != null) {
            allWarnings.addAll(warnings);
        }
        return allWarnings;
    }

    @Override
    public Collection<String> collectErrors() {
        return result.collectErrors();
    }

    @Override
    public FailedResult getFirstFailedResult() {
        return result.getFirstFailedResult();
    }

    @Override
    public NotComputedResult getFirstNotComputedResult() {
        return result.getFirstNotComputedResult();
    }

    @Override
    public ComputationCounts getComputationCountsImpl() {
            // Calls getComputationCounts on the inner result, so the wrapper adds no counts of its
            // own.
            return result.getComputationCounts();
    }

    @Override
    public int getEstimatedMemoryUsageBytes() {
        // Only the inner result is counted; the wrapper adds nothing to the estimate.
        return this.result.getEstimatedMemoryUsageBytes();
    }

    @Override
    public List<ComputationResultDataStreamer.DataStreamId> getDataStreamIds() {
        return result.getDataStreamIds();
    }
}

}
