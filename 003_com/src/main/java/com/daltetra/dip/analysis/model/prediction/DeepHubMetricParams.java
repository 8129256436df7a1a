package com.daltetra.dip.analysis.model.prediction;

/**
 * Metric choices for computer vision models. getEvaluationMetricName reports the enum name of
 * evaluationMetric, e.g. ROC_AUC.
 */
public class DeepHubMetricParams {
    public enum EvaluationMetric {
        AVERAGE_PRECISION_IOU50,
        AVERAGE_PRECISION_IOU75,
        AVERAGE_PRECISION_ALL_IOU,
        ROC_AUC,
        PRECISION,
        RECALL,
        F1,
        ACCURACY,
        LOG_LOSS,
        AVERAGE_PRECISION
    }

    public EvaluationMetric evaluationMetric;

    /**
     * Used only to pick the confidence score threshold.
     */
    public enum ConfidenceScoreThresholdOptimizationMetric {
        F1,
        PRECISION,
        RECALL
    }

    // For object detection models, optimal confidence score is the one that
    // optimize one of the above metrics
    public ConfidenceScoreThresholdOptimizationMetric confidenceScoreThresholdOptimMetric;
}
