/*
 * Performance data for causal prediction models: overall causal metrics and propensity
 * performance, plus the fields suffixed Multi, which are stored as All and Restrict aggregates,
 * per-treatment maps and a propensity map. getMetricMap returns an immutable empty map, so these
 * models contribute no flattened metrics.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.Collections;
import java.util.Map;

public class CausalPredictionModelPerf extends PredictionModelPerf {
    public CausalPerf causalPerf;
    public PropensityPerf propensityPerf;

    public CausalPerf causalPerfMultiAll;
    public Map<String, CausalPerf> causalPerfMultiPerTreatmentAll;
    public CausalPerf causalPerfMultiRestrict;
    public Map<String, CausalPerf> causalPerfMultiPerTreatmentRestrict;
    public Map<String, PropensityPerf> propensityPerfMulti;

    /**
     * This class inherits every binary-classification field and method from
     * BinaryClassificationModelPerf. BinomialTreatmentTest is a non-static inner class, so each of
     * its instances needs an enclosing PropensityPerf.
     */
    public static class PropensityPerf extends BinaryClassificationModelPerf {
        public class BinomialTreatmentTest {
            public double confidenceLevel;
            public long nTest;
            public double accuracy;
            public double accuracyReference;
            public double accuracyLower;
            public double accuracyUpper;

            public double pValue;
        }
        BinomialTreatmentTest binomialTreatmentTest;
    }

    public static class CausalPerf {
        public CausalMetrics normalized;
        public static class CausalMetrics {
            /**
             * These are boxed Doubles, so each metric can be null, unlike the primitive fields of
             * CausalPerf.
             */
            public Double auuc;
            public Double qini;
            public Double netUplift;
        }

        public CausalMetrics raw;
        public double netUpliftPoint;

        public static class GainCurvePoint {
            public double x;
            public double y;
        }

        GainCurvePoint[] upliftGainCurve;
        GainCurvePoint[] qiniCurve;

        HistogramBin[] cateHistogram;

        double testATE;
        double testTotalPopSize;
        double testTreatedPopSize;
    }

    @Override
    public Map<String, Double> getMetricMap(boolean withStdMetrics) {
        return Collections.emptyMap();
    }
}
