/*
 * Holds the evaluation results of a binary classifier: per-threshold metric arrays in CutData,
 * threshold-independent metrics, and data for the lift, ROC, precision-recall, density and
 * calibration charts. thresholdIndex maps a probability threshold to a position in the ascending
 * cut array. getMetricMap uses it with optimalThreshold to read the per-cut metrics at that
 * position, and adds those values, the threshold-independent ones and the successful custom
 * metrics to one name-to-value map.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.analysis.model.core.CustomMetricSuccess;
import com.daltetra.dip.analysis.model.core.MultiCutCustomMetricSuccess;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class BinaryClassificationModelPerf extends PredictionModelPerf {
    /**
     * These are parallel arrays indexed by cut position: entry i of each metric array belongs to
     * threshold cut[i], and the std arrays hold the matching standard deviations.
     */
    public static class CutData {
        /**
         * This array is expected to be non-empty and ascending, because thresholdIndex reads its
         * last element and scans forward for the first cut not below the threshold.
         */
        public double[] cut;
        public float[] tp;
        public float[] tn;
        public float[] fp;
        public float[] fn;
        public double[] precision;
        public double[] recall;
        public double[] accuracy;
        public double[] f1;
        public double[] mcc;
        public double[] hammingLoss;
        public double[] customScore;
        public double[] customScorestd;
        public CustomMetricResult[] customMetricsResults;
        public PredictionModelPerf.AssertionsMetrics[] assertionsMetrics;
        public PredictionModelPerf.OverridesMetrics[] overridesMetrics;

        public double[] precisionstd;
        public double[] recallstd;
        public double[] accuracystd;
        public double[] f1std;
        public double[] mccstd;
        public double[] hammingLossstd;
    }

    public CutData perCutData;
    public static class ProbaDistribData {
        public double[] bins;
        public double[][] probaDistribs;
    }
    public ProbaDistribData probaDistribData;
    public static class LiftBin {
        public double percentile_idx;
        public double bin_min;
        public double bin_max;
        public double cum_size;
        public double bin_lift;
        public double cum_lift;
        public double bin_pos_prop;
    }
    public static class CumLift {
        public double cum_size;
        public double cum_lift;
    }
    public static class LiftWizard {
        public double positives;
        public double total;
    }
    public static class LiftVizData {
        public LiftWizard wizard;
        public List<LiftBin> bins;
        public List<List<CumLift>> folds;
    }
    public LiftVizData liftVizData;

    public static class RocVizBin {
        /**
         * x holds the false-positive value, y the true-positive value and p the probability, while
         * the constructor takes them in the order proba, fp, tp.
         */
        public double x, y, p;
        public RocVizBin() {}
        public RocVizBin(double proba, double fp, double tp) {
            this.x = fp;
            this.y = tp;
            this.p = proba;
        }
    }
    public List<List<RocVizBin>> rocVizData;

    public static class PrVizBin {
        /**
         * x is recall, y is precision and p is the threshold, while the constructor takes
         * threshold, recall, precision in that order.
         */
        public double x, y, p;
        public PrVizBin() {}
        public PrVizBin(double threshold, double recall, double precision) {
            this.x = recall;
            this.y = precision;
            this.p = threshold;
        }
    }
    public static class PrVizData {
        public List<PrVizBin> bins;
        public double positiveRate;
        public PrVizData() {}
        public PrVizData(List<PrVizBin> bins, double positiveRate) {
             this.bins = bins;
             this.positiveRate = positiveRate;
        }
    }
    public List<PrVizData> prVizData;

    public static class PerClassPredictedProbabilityDensityData {
        public double[] actualIsThisClass;
        public double[] actualIsNotThisClass;
        public double actualIsThisClassMedian;
        public double actualIsNotThisClassMedian;
    }
    public Map<String, PerClassPredictedProbabilityDensityData> densityData = new HashMap<>();

    public static class CalibrationBin {
        public double n, x, y;
        public CalibrationBin() {} // for json
        public CalibrationBin(double count, double x, double y) {
            this.n = count;
            this.x = x;
            this.y = y;
        }
    }
    public List<CalibrationBin> calibrationData;

    public static class ThresholdIndependentMetrics {
        public double auc ;
        public double aucstd;
        public double logLoss ;
        public double logLossstd;
        public double lift;
        public double liftstd;
        public double calibrationLoss;
        public double calibrationLossstd;
        public double averagePrecision;
        public double averagePrecisionstd;
        public double customScore;
        public double customScorestd;
        public CustomMetricResult[] customMetricsResults;
    }
    /**
     * This starts as an empty instance, so getMetricMap emits the threshold-independent keys with
     * value 0.0 even when they were never computed, unless the field is set to null.
     */
    public ThresholdIndependentMetrics tiMetrics = new ThresholdIndependentMetrics();

    /**
     * getMetricMap reads the per-cut metrics at the index of this threshold, not at usedThreshold.
     */
    public double optimalThreshold;

    /**
     * thresholdIndex falls back to this threshold when it is given null.
     */
    public double usedThreshold;

    public double[] probaPercentiles;

    /**
     * Returns the index of the first cut greater than or equal to the threshold, clamped to the
     * last cut. Example with cut = [0.1, 0.2, 0.3, 0.4]: 0.25 moves past 0.1 and 0.2 and stops at
     * index 2, 0.05 gives 0, and both 0.4 and 0.5 hit the early return and give 3. An empty cut
     * array makes iMax -1, and the read of cut[iMax] fails.
     */
    public int thresholdIndex(@Nullable Double threshold) {
        if (threshold == null)
            threshold = usedThreshold;

        int idx = 0;
        int iMax = this.perCutData.cut.length - 1;
        if (threshold >= this.perCutData.cut[iMax]) {
            return iMax;
        }
        while (idx < iMax && threshold > this.perCutData.cut[idx]) {
            ++idx;
        }
        return idx;
    }

    @Override
    public Map<String, Double> getMetricMap(boolean withStdMetrics) {
        Map<String, Double> metricMap = new HashMap<>();

        if (this.perCutData != null) {
            // optimalThreshold is boxed here, so the usedThreshold fallback inside thresholdIndex
            // never applies on this path.
            final int cutIdx = thresholdIndex(optimalThreshold);
            addMetricToMapIfPossible(metricMap, "precision", perCutData.precision, cutIdx);
            addMetricToMapIfPossible(metricMap, "recall", perCutData.recall, cutIdx);
            addMetricToMapIfPossible(metricMap, "accuracy", perCutData.accuracy, cutIdx);
            addMetricToMapIfPossible(metricMap, "f1", perCutData.f1, cutIdx);
            addMetricToMapIfPossible(metricMap, "mcc", perCutData.mcc, cutIdx);
            addMetricToMapIfPossible(metricMap, "hammingLoss", perCutData.hammingLoss, cutIdx);
            if (withStdMetrics) {
                addMetricToMapIfPossible(metricMap, "precisionstd", perCutData.precisionstd, cutIdx);
                addMetricToMapIfPossible(metricMap, "recallstd", perCutData.recallstd, cutIdx);
                addMetricToMapIfPossible(metricMap, "accuracystd", perCutData.accuracystd, cutIdx);
                addMetricToMapIfPossible(metricMap, "f1std", perCutData.f1std, cutIdx);
                addMetricToMapIfPossible(metricMap, "mccstd", perCutData.mccstd, cutIdx);
                addMetricToMapIfPossible(metricMap, "hammingLossstd", perCutData.hammingLossstd, cutIdx);
            }
            // Only results flagged as succeeded are kept, and each must be a
            // MultiCutCustomMetricSuccess for the cast to pass. Its values array is read at the
            // same cut index and stored under the metric name, with the std values under the name
            // plus std.
            if (this.perCutData.customMetricsResults != null) {
                Arrays.stream(this.perCutData.customMetricsResults)
                        .filter(cr -> cr.didSucceed)
                        .map(MultiCutCustomMetricSuccess.class::cast)
                        .forEach(mccm -> {
                            addMetricToMapIfPossible(metricMap, mccm.metric.name, mccm.values, cutIdx);
                            if (withStdMetrics) {
                                addMetricToMapIfPossible(metricMap, mccm.metric.name + "std", mccm.valuesstd, cutIdx);
                            }
                        });
            }
        }
        // Threshold-independent values are put after the per-cut ones, so with HashMap.put a key
        // that appears in both, such as a custom metric sharing a built-in name, ends up with the
        // later value.
        if (tiMetrics != null) {
            metricMap.put("auc", tiMetrics.auc);
            metricMap.put("logLoss", tiMetrics.logLoss);
            metricMap.put("lift", tiMetrics.lift);
            metricMap.put("calibrationLoss", tiMetrics.calibrationLoss);
            metricMap.put("averagePrecision", tiMetrics.averagePrecision);
            if (withStdMetrics) {
                metricMap.put("aucstd", tiMetrics.aucstd);
                metricMap.put("logLossstd", tiMetrics.logLossstd);
                metricMap.put("liftstd", tiMetrics.liftstd);
                metricMap.put("calibrationLossstd", tiMetrics.calibrationLossstd);
                metricMap.put("averagePrecisionstd", tiMetrics.averagePrecisionstd);
            }
            // Here each successful result is cast to the single-value CustomMetricSuccess, because
            // these metrics have one value rather than one per cut.
            if (tiMetrics.customMetricsResults != null) {
                Arrays.stream(tiMetrics.customMetricsResults)
                        .filter(cr -> cr.didSucceed)
                        .map(CustomMetricSuccess.class::cast)
                        .forEach(mccm -> {
                            metricMap.put(mccm.metric.name, mccm.value);
                            if (withStdMetrics) {
                                metricMap.put(mccm.metric.name + "std", mccm.valuestd);
                            }
                        });
            }
        }
        return metricMap;
    }

    /**
     * Skips the metric instead of failing when the array is null or too short to hold cutIdx.
     */
    private void addMetricToMapIfPossible(Map<String, Double> metricMap, String metricName, double[] perCutMetric, int cutIdx) {
        if (perCutMetric != null && perCutMetric.length > cutIdx) {
            metricMap.put(metricName, perCutMetric[cutIdx]);
        }
    }
}
