/*
 * Holds fine-tuning loss and optional perplexity for each training step, keyed by step number in
 * metrics. A step starts with a training metric and may later gain a validation or a
 * full-validation metric.
 */
package com.daltetra.dip.analysis.ml.llm;

import java.util.Map;
import java.util.Optional;

public class LLMStepwiseTrainingMetrics {

    public Map<Integer, FineTuningJobMetric> metrics;

    public enum MetricType {TRAINING, VALIDATION, FULL_VALIDATION}

    public static class MetricValue {
        public final MetricType type;
        public final float loss;
        /**
         * Stays 0 when no perplexity is given, so 0 cannot be told apart from an absent value.
         */
        public float perplexity;

        public MetricValue(MetricType type, float loss) {
            this.type = type;
            this.loss = loss;
        }

        public MetricValue(MetricType type, float loss, Optional<Float> perplexity) {
            this.type = type;
            this.loss = loss;
            if (perplexity.isPresent()) {
                this.perplexity = perplexity.get();
            }
        }
    }

    /**
     * step and trainingMetric are fixed at construction; the two validation metrics stay null
     * until set.
     */
    public static class FineTuningJobMetric {
        public final Integer step;
        public final MetricValue trainingMetric;
        public MetricValue validationMetric;
        public MetricValue fullValidationMetric;

        public FineTuningJobMetric(Integer step, MetricValue trainingMetric) {
            this.step = step;
            this.trainingMetric = trainingMetric;
        }

        public void setValidationMetric(float loss, Optional<Float> perplexity) {
            this.validationMetric = new MetricValue(MetricType.VALIDATION, loss, perplexity);
        }

        public void setFullValidationMetric(float loss, Optional<Float> perplexity) {
            this.fullValidationMetric = new MetricValue(MetricType.FULL_VALIDATION, loss, perplexity);
        }
    }

    /**
     * The step must already be in metrics with its training entry; otherwise get returns null and
     * the call throws. loss must be non-null because it is unboxed to float. A repeat call
     * replaces the earlier validation metric.
     */
    public void addValidationMetric(Integer step, Float loss, Optional<Float> perplexity) {
        this.metrics.get(step).setValidationMetric(loss, perplexity);
    }

}
