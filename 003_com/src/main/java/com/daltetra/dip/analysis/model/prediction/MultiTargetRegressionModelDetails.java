/*
 * Holds the stored details of a trained multi-target regression model: resolved core and
 * preprocessing params, modeling params, overall and per-target performance, prediction infos and
 * explanations. It also checks whether the model can be scored in Java, looking first at its
 * preprocessing and then at its algorithm.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;

public class MultiTargetRegressionModelDetails extends PredictionModelDetails {

    public ResolvedMultiTargetRegressionPredictionCoreParams coreParams;
    public ResolvedMultiTargetPredictionPreprocessingParams preprocessing;
    public PreTrainPredictionModelingParams modeling;

    public MultiTargetRegressionModelPerf perf;
    public MultiTargetRegressionModelIntrinsicPerf iperf;
    public MultiTargetRegressionModelPredictionInfos predictionInfo;
    public MultiTargetRegressionModelPredictionInfos referencePredictionInfo;

    public MLAssertionsParams assertionsParams;
    public PredictionGlobalExplanationsAbsoluteImportance globalExplanationsAbsoluteImportance;
    public DataEvaluationMetrics dataEvaluationMetrics;

    @Override
    public ResolvedMultiTargetRegressionPredictionCoreParams getCoreParams() {
        return coreParams;
    }

    @Override
    public MetricParams getMetricParams() {
        // Null-safe on modeling: returns null when no modeling params are set.
        return modeling == null ? null : modeling.metrics;
    }

    @Override
    public ResolvedMultiTargetPredictionPreprocessingParams getPreprocessing() {
        return preprocessing;
    }

    public com.daltetra.dip.analysis.model.CompatibilityWithReason getJavaScoreCompatibility() {
        // Reads preprocessing, modeling and coreParams without null checks, so all three must be
        // set. A preprocessing failure is returned as it is, so its reason reaches the caller
        // before the algorithm is checked.
        com.daltetra.dip.analysis.model.CompatibilityWithReason compat = preprocessing.getJavaCompatibility(modeling.algorithm.backendType);
        if (!compat.compatible) {
            return compat;
        }
        if (!modeling.algorithm.meta.isJavaCompatible(coreParams.prediction_type)) {
            return com.daltetra.dip.analysis.model.CompatibilityWithReason.nok("Algorithm " + modeling.algorithm + " is not compatible with multi-target regression Java scoring");
        }

        return com.daltetra.dip.analysis.model.CompatibilityWithReason.ok();
    }

    /**
     * Always gives the same verdict as getJavaScoreCompatibility.
     */
    public com.daltetra.dip.analysis.model.CompatibilityWithReason getSnowflakeWithJavaUdfCompatibility() {
        return getJavaScoreCompatibility();
    }
}
