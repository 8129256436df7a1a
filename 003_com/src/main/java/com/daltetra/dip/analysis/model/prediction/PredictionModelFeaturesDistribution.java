/*
 * Data holder for a prediction model's feature distributions, one entry per string key. Each entry
 * gives the feature type, distinct, total and missing counts, a histogram, quantiles, category
 * values and top values, where the numerical and categorical forms each pair a scale array with a
 * distribution array.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;

import java.util.Map;

public class PredictionModelFeaturesDistribution {
    public static class PredictionModelFeatureDistribution {

        public static class NumericalDistribution {
            public double[] scale;
            public double[] distribution;
        }

        public static class CategoricalDistribution {
            public String[] scale;
            public double[] distribution;
        }

        public static class TopValue {
            public boolean isMissing;
            public double value;
            public double count;
        }
        public FeaturePreprocessingParams.FeatureType type;
        public int nbDistinct;
        public double count;
        public double missingCount;
        public NumericalDistribution histogram;
        public NumericalDistribution quantiles;
        public CategoricalDistribution values;
        public TopValue[] topValues;
    }

    /**
     * No initializer, so this stays null until assigned.
     */
    public Map<String, PredictionModelFeatureDistribution> featuresDistribution;
}
