/*
 * Combines one custom metric's results from several partition models into a test-weighted mean, or
 * into a failure if any partition failed. Callers call addValue once per partition and then
 * aggregate or aggregateMulticut. All state lives in the instance fields and is never reset, so an
 * instance serves one metric.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.model.core.CustomMetricFailure;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.analysis.model.core.CustomMetricSuccess;
import com.daltetra.dip.analysis.model.core.ModelCustomEvaluationMetric;
import com.daltetra.dip.analysis.model.core.MultiCutCustomMetricSuccess;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;

/*
 * Class to help aggregate partitioned custom metric results
 */
public class CustomMetricResultAggregator {
    /**
     * Running sum of value times test weight. Example: 0.8 at weight 100 and 0.6 at weight 300
     * give (80 + 180) / 400 = 0.65.
     */
    double score = 0.0;
    double testWeightScore = 0.0;
    /**
     * Once set, both aggregate methods return a failure no matter how many successes were added.
     */
    boolean containsFailure = false;
    ArrayList<String> failedPartitions = new ArrayList<>();

    public void addValue(CustomMetricResult metricResult, double testWeight, String modelId) {
        addValue(metricResult, testWeight, modelId, -1);
    }

    /**
     * A threshold index of -1 means none, so the multi-cut branch is skipped for such calls.
     */
    public void addValue(CustomMetricResult metricResult, double testWeight, String modelId, int thresholdIndex)
            throws IllegalStateException {
        if (metricResult instanceof CustomMetricFailure) {
            containsFailure = true;
            failedPartitions.add(modelId);
        } else if (metricResult instanceof MultiCutCustomMetricSuccess && thresholdIndex != -1) {
            // The value at the given threshold index is taken from the multi-cut array.
            score += ((MultiCutCustomMetricSuccess) metricResult).values[thresholdIndex] * testWeight;
            testWeightScore += testWeight;
        } else if (metricResult instanceof CustomMetricSuccess) {
            score += ((CustomMetricSuccess)metricResult).value * testWeight;
            testWeightScore += testWeight;
        } else {
            throw new IllegalStateException(); // shouldn't get here
        }
    }

    public CustomMetricResult aggregateMulticut(ModelCustomEvaluationMetric sourceMetric) {
        if (containsFailure) {
            return getCustomMetricFailure(sourceMetric);
        }
        MultiCutCustomMetricSuccess result = new MultiCutCustomMetricSuccess();
        result.metric = sourceMetric;
        // With zero total weight, values stays unset rather than dividing by zero; aggregate does
        // the same with value.
        if (testWeightScore > 0.0) {
            double value = score / testWeightScore;
            result.values = new double []{value};
        }

        return result;
    }

    public CustomMetricResult aggregate(ModelCustomEvaluationMetric sourceMetric) {
        if (containsFailure) {
            return getCustomMetricFailure(sourceMetric);
        }
        CustomMetricSuccess result = new CustomMetricSuccess();
        result.metric = sourceMetric;
        if (testWeightScore > 0.0) {
            result.value = score / testWeightScore;
        }

        return result;
    }

    private CustomMetricResult getCustomMetricFailure(ModelCustomEvaluationMetric sourceMetric) {
        CustomMetricFailure result = new CustomMetricFailure();
        result.metric = sourceMetric;
        result.error = "One or more partition models failed to calculate the metric";

        // The failed partition ids appear only in the log; the returned error text is generic.
        String failedPartitionsStr = failedPartitions.toString();
        logger.warn(String.format(
            "Custom Metric '%s' calculation failed on the following partitions: %s",
            sourceMetric.name,
            failedPartitionsStr));

        return result;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.ml.prediction.partitioned.aggregation");
}
