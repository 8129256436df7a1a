/*
 * Lists the selectable guessing policies. Each constant is bound to a GuessPolicyMeta instance
 * created when the enum class loads, and toMap flattens that metadata into a map keyed by plain
 * strings for display or serialization.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.ml.prediction.guess.GuessPolicyMeta.*;

import java.util.HashMap;
import java.util.Map;

public enum PredictionGuessPolicy {
    DEFAULT(new PrototypesPolicyMeta()),
    INTERPRETABLE(new InterpretablePolicyMeta()),
    PERFORMANCE(new PerformancePolicyMeta()),
    ALGORITHMS(new AlgorithmsPolicyMeta()),
    DEEP(new DeepLearningPolicyMeta()),
    CUSTOM(new CustomPolicyMeta()),
    DEEP_HUB_IMAGE_OBJECT_DETECTION(new DeepHubObjectDetectionPolicyMeta()),
    DEEP_HUB_IMAGE_CLASSIFICATION(new DeepHubImageClassificationPolicyMeta()),
    CAUSAL_PREDICTION(new CausalPolicyMeta()),
    TIMESERIES_DEFAULT(new TimeseriesForecastingDefaultPolicyMeta()),
    TIMESERIES_STATISTICAL(new TimeseriesForecastingStatisticalPolicyMeta()),
    TIMESERIES_DEEP_LEARNING(new TimeseriesForecastingDeepLearningPolicyMeta()),
    MULTI_TARGET_DEFAULT(new MultiTargetRegressionDefaultPolicyMeta()),
    SIMPLE_FORMULA(new SimpleFormulaPolicyMeta()),
    DECISION_TREE(new DecisionTreePolicyMeta()),
    EXPLANATORY(new ExplanatoryPolicyMeta());

    /**
     * Shared by every use of the constant, because each meta object is created once per constant.
     */
    public final GuessPolicyMeta meta;

    PredictionGuessPolicy(GuessPolicyMeta meta) {
        this.meta = meta;
    }

    /**
     * A new HashMap is built on each call, so callers can modify it freely and key order is
     * unspecified. The "id" value is the constant's name, because the enum does not override
     * toString; the remaining keys copy the meta's accessors as-is.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();

        map.put("id", this.toString());
        map.put("name", meta.name());
        map.put("thumbnail", meta.thumbnail());
        map.put("icon", meta.icon());
        map.put("analysis_name", meta.analysisDefaultName());
        map.put("description", meta.description());
        map.put("supported_backends", meta.supportedBackends());

        return map;
    }
}
