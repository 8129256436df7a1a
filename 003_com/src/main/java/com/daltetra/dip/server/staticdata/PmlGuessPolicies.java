/*
 * Serves prediction guess policies grouped by modeling mode. Each PredictionGuessMap constant
 * holds the toMap form of its policies, and getPmlGuessPolicies maps lowercase, hyphenated keys
 * onto six of those constants. The policy maps are built once, when the enum is initialized, and
 * every call returns those same arrays.
 */
package com.daltetra.dip.server.staticdata;

import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;

import java.util.HashMap;
import java.util.Map;

public class PmlGuessPolicies implements AbstractStaticData {

    /**
     * Each constant keeps its policies in the order they are listed. For example, AUTO holds
     * DEFAULT, INTERPRETABLE and PERFORMANCE, and EXPERT puts DEEP before ALGORITHMS.
     */
    enum PredictionGuessMap {
        ALL(PredictionGuessPolicy.DEFAULT.toMap(),
                PredictionGuessPolicy.INTERPRETABLE.toMap(),
                PredictionGuessPolicy.PERFORMANCE.toMap(),
                PredictionGuessPolicy.ALGORITHMS.toMap(),
                PredictionGuessPolicy.DEEP.toMap(),
                PredictionGuessPolicy.CUSTOM.toMap()),
        AUTO(PredictionGuessPolicy.DEFAULT.toMap(),
                PredictionGuessPolicy.INTERPRETABLE.toMap(),
                PredictionGuessPolicy.PERFORMANCE.toMap()),
        EXPERT(PredictionGuessPolicy.DEEP.toMap(),
                PredictionGuessPolicy.ALGORITHMS.toMap(),
                PredictionGuessPolicy.CUSTOM.toMap()),
        TIMESERIES_FORECASTING(PredictionGuessPolicy.TIMESERIES_DEFAULT.toMap(),
                PredictionGuessPolicy.TIMESERIES_STATISTICAL.toMap(),
                PredictionGuessPolicy.TIMESERIES_DEEP_LEARNING.toMap()),
        CAUSAL_PREDICTION(PredictionGuessPolicy.CAUSAL_PREDICTION.toMap()),
        DEEP_HUB_COMPUTER_VISION(PredictionGuessPolicy.DEEP_HUB_IMAGE_OBJECT_DETECTION.toMap(),
                PredictionGuessPolicy.DEEP_HUB_IMAGE_CLASSIFICATION.toMap()),
        MULTI_TARGET_REGRESSION(PredictionGuessPolicy.MULTI_TARGET_DEFAULT.toMap());

        public final Map<String, Object>[] pmlGuessPolicies;
        /**
         * This varargs constructor lets each constant pass any number of policy maps, and it
         * stores the varargs array itself.
         */
        PredictionGuessMap(Map<String, Object>... pmlGuessPolicies) {
            this.pmlGuessPolicies = pmlGuessPolicies;
        }
    }

    @Override
    public String getKey() {
        return "pmlGuessPolicies";
    }

    @Override
    public Object getData() {
        return getPmlGuessPolicies();
    }

    private static Map<String, Map<String, Object>[]> getPmlGuessPolicies() {
        // Because this is a HashMap, the order of its keys is unspecified. The arrays are shared
        // with the enum constants, so changing an element of one alters what every later call
        // returns.
        Map<String, Map<String, Object>[]> pmlGuessPolicies = new HashMap<>();
        pmlGuessPolicies.put("auto", PredictionGuessMap.AUTO.pmlGuessPolicies);
        pmlGuessPolicies.put("expert", PredictionGuessMap.EXPERT.pmlGuessPolicies);
        pmlGuessPolicies.put("timeseries-forecasting", PredictionGuessMap.TIMESERIES_FORECASTING.pmlGuessPolicies);
        pmlGuessPolicies.put("causal-prediction", PredictionGuessMap.CAUSAL_PREDICTION.pmlGuessPolicies);
        pmlGuessPolicies.put("deephub-computer-vision", PredictionGuessMap.DEEP_HUB_COMPUTER_VISION.pmlGuessPolicies);
        pmlGuessPolicies.put("multi-target", PredictionGuessMap.MULTI_TARGET_REGRESSION.pmlGuessPolicies);
        return pmlGuessPolicies;
    }
}
