/*
 * Holds one set of LLM evaluation metrics as model performance.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.mec.LLMEvaluationMetrics;

public class LLMModelPerf {
    public LLMEvaluationMetrics metrics;
}
