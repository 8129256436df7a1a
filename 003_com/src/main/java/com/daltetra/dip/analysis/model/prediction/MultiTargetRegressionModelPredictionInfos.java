/*
 * Holds per-target regression prediction infos in a string-keyed map that starts out empty at
 * construction.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.HashMap;
import java.util.Map;

public class MultiTargetRegressionModelPredictionInfos extends PredictionModelPredictionInfos {
    public Map<String, RegressionModelPredictionInfos> perTargetPredictionInfos = new HashMap<>();
}
