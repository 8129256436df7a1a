/*
 * Extends the prediction infos with classification outputs: overall predicted-class counts,
 * predicted-class counts per cut alongside the cuts array, and per-key probability densities with
 * their medians. The density map starts empty rather than null.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassificationModelPredictionInfos extends PredictionModelPredictionInfos {
    public Map<String, Long> predictedClassCount;
    public List<Map<String, Long>> predictedClassCountPerCut;
    public double[] cuts;

    public static class ClassProbabilityDensity {
        public double[] density;
        public double median;
    }
    public Map<String, ClassProbabilityDensity> probabilityDensities = new HashMap<>();
}
