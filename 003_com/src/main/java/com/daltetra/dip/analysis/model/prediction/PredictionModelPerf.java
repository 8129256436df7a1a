/*
 * Abstract base for per-model performance results that also implements MetricMapProvider. Nested
 * holders cover histogram bins, per-override row counts, per-assertion outcomes and global target
 * and prediction statistics. AssertionsMetrics also offers a name lookup over its list of
 * assertions.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.MetricMapProvider;

import java.util.List;

// This represents any metrics that needs to be recomputed on the fly
// In TRAIN FLOW, no metric duplicated in PredictionModelPerformanceMetrics should be re-computed on the fly
public abstract class PredictionModelPerf implements MetricMapProvider {

    public String[] processed_feature_names;
    public GlobalMetrics globalMetrics;
    public static class HistogramBin {
        /**
         * The count is a float, so it can hold fractional counts.
         */
        public float count;
        public double bin_min;
        public double bin_max;
        public int bin_id;
    }

    public static class OverridesMetrics {
        public List<OverrideMetrics> perOverride;
    }

    public static class OverrideMetrics {
        public String name;
        public int nbMatchingRows;
        public int nbChangedRows;
    }

    public static class AssertionsMetrics {
        /**
         * Boxed, so it may be null when no ratio was recorded.
         */
        public Double passingAssertionsRatio;
        public List<AssertionMetrics> perAssertion;

        /**
         * Linear scan that returns the first entry whose name equals the argument. It returns null
         * when the list or the name is null or nothing matches, and if names repeat, the earlier
         * entry wins.
         */
        public AssertionMetrics getAssertionMetrics(final String assertionName) {
            if (perAssertion == null || assertionName == null) {
                return null;
            } else {
                for (AssertionMetrics am : perAssertion) {
                    if (assertionName.equals(am.name)) return am;
                }
                return null;
            }
        }
    }

    public static class AssertionMetrics {
        public String name;
        public int nbMatchingRows;
        public int nbDroppedRows;
        /**
         * Boolean rather than boolean, so an assertion can be true, false or null with no result.
         */
        public Boolean result;
        public Double validRatio;
    }

    /**
     * These arrays are indexed by position only; nothing here fixes their length.
     */
    public static class GlobalMetrics {
        public double testSize;
        public double testWeight;
        public double[] targetAvg;
        public double[] targetStd;
        public double[] predictionAvg;
        public double[] predictionStd;
    }

}
