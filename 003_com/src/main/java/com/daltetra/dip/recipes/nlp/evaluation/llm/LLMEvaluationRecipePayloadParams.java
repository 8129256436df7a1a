/*
 * Holds the LLM evaluation recipe's payload fields on top of the shared GenAI evaluation ones.
 * Metric lookup is limited to custom metrics that are not conversation metrics.
 */
package com.daltetra.dip.recipes.nlp.evaluation.llm;

import com.daltetra.dip.analysis.model.core.GenAiCustomEvaluationMetric;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class LLMEvaluationRecipePayloadParams extends AbstractGenAIEvaluationRecipePayloadParams {

    public @NonNull LLMTaskType llmTaskType;
    public @Nullable String contextColumnName;
    public @Nullable String bleuTokenizer;

    public static final String DEFAULT_BLEU_TOKENIZER = "13a";

    public LLMEvaluationRecipePayloadParams() {
        // Every new payload starts with DEFAULT_BLEU_TOKENIZER. The field is nullable, so it can
        // still be set to null afterwards.
        this.bleuTokenizer = DEFAULT_BLEU_TOKENIZER;
    }

    @Override
    public GenAiCustomEvaluationMetric getMetric(int metricIndex, boolean isConversationMetric) {
        // The index goes straight into customMetrics, so an index outside the list fails in the
        // list lookup. Conversation metrics are always rejected with an exception.
        if (!isConversationMetric) {
            return this.customMetrics.get(metricIndex);
        } else {
            throw new IllegalArgumentException("Conversation metrics are not supported by the LLM Evaluation recipe.");
        }
    }

}
