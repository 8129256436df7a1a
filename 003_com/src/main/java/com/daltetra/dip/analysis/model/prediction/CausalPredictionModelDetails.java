/*
 * Describes a trained causal prediction model: its resolved core and preprocessing parameters, its
 * performance and its intrinsic performance. The getters override the tabular base class to return
 * the causal-specific types. The constructor marks Java scoring, Java export, SQL, PMML and Python
 * scoring as incompatible, each with a reason, and marks Python API node scoring as compatible.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.CompatibilityWithReason;

public class CausalPredictionModelDetails extends TabularPredictionModelDetails {

    public ResolvedCausalPredictionCoreParams coreParams;
    public ResolvedCausalPredictionPreprocessingParams preprocessing;
    
    public CausalPredictionModelPerf perf;
    /**
     * Unlike the other three fields, iperf has no getter override here.
     */
    public PredictionModelIntrinsicPerf iperf;

    public CausalPredictionModelDetails() {
        this.javaScoreCompatibility = CompatibilityWithReason.nok("Causal prediction is not compatible with Java scoring");
        this.javaExportCompatibility = CompatibilityWithReason.nok("Causal prediction is not compatible with Java exporting");
        this.sqlCompatibility = CompatibilityWithReason.nok("Causal prediction is not compatible with SQL scoring");
        this.pmmlCompatibility = CompatibilityWithReason.nok("Causal prediction is not compatible with PMML scoring");
        this.pythonCompatibility = CompatibilityWithReason.nok("Causal prediction is not compatible with Python scoring");
        this.pythonApiNodeScoreCompatibility = CompatibilityWithReason.ok();
        // This runs after every other compatibility field has been assigned, so any of those
        // fields it reads already holds the value set above.
        this.apiNodeScoreCompatibility = resolveApiNodeScoreCompatibility();
    }

    @Override
    public ResolvedCausalPredictionCoreParams getCoreParams() {
        return coreParams;
    }

    @Override
    public ResolvedCausalPredictionPreprocessingParams getPreprocessing() {
        return preprocessing;
    }

    @Override
    public CausalPredictionModelPerf getPerf() {
        return perf;
    }
}
