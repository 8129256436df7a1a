/*
 * Holds the evaluation settings that are serialized as the recipe's JSON payload and fed to the
 * schema computer. The settings cover input column mapping, embedding and completion model
 * choices, metric options and labels. Defaults are the CUSTOM input format, the BERT model type
 * constant, non-null embedding and completion settings objects and empty lists. Subclasses define
 * how a custom metric is obtained by index.
 */
package com.daltetra.dip.recipes.nlp.evaluation;

import com.daltetra.dip.analysis.model.core.CustomEvaluationTrait;
import com.daltetra.dip.analysis.model.core.GenAiCustomEvaluationMetric;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.nlp.common.LLMCompletionSettings;
import com.daltetra.dip.recipes.nlp.common.LLMEmbeddingSettings;
import com.google.common.collect.Lists;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class AbstractGenAIEvaluationRecipePayloadParams extends RecipePayloadParams {

    public static final String DEFAULT_BERT_SCORE_MODEL_TYPE = "bert-base-uncased";

    public static final int DEFAULT_RAGAS_MAX_WORKERS = 9;

    public enum GenAiEvalInputFormat {
        PROMPT_RECIPE, DALTETRA_ANSWERS, AGENT_INTERACTION_LOGS, CUSTOM;

        /**
         * This is true for PROMPT_RECIPE and AGENT_INTERACTION_LOGS only.
         */
        public boolean isPromptOrAgentLogs() {
            return this == PROMPT_RECIPE || this == AGENT_INTERACTION_LOGS;
        }

        /**
         * True for PROMPT_RECIPE and DALTETRA_ANSWERS only.
         */
        public boolean isPromptOrAnswers() {
            return this == PROMPT_RECIPE || this == DALTETRA_ANSWERS;
        }
    }
    // Input mapping fields
    public @NonNull GenAiEvalInputFormat inputFormat;
    public @NonNull String inputColumnName;
    public @Nullable String outputColumnName;
    public @Nullable String groundTruthColumnName;
    public StreamableDatasetSelection selection = StreamableDatasetSelection.evaluationDefaults();
    // Embedding fields
    public @Nullable String embeddingLLMId;
    /**
     * The object is created up front so the creator can write chunk sizes into it directly without
     * a null check.
     */
    public @Nullable LLMEmbeddingSettings embeddingSettings = new LLMEmbeddingSettings();
    // Completion fields
    public @Nullable String completionLLMId;
    public @Nullable LLMCompletionSettings completionSettings = new LLMCompletionSettings();

    // Metric fields
    public boolean failOnErrors=true;
    /**
     * This field is null unless it is set explicitly, because no default is assigned here.
     */
    public @Nullable Integer ragasMaxWorkers;
    public @Nullable String bertScoreModelType = DEFAULT_BERT_SCORE_MODEL_TYPE;

    public @Nullable String metricsHuggingFaceConnection;
    public List<String> metrics = Lists.newArrayList();
    public List<GenAiCustomEvaluationMetric> customMetrics = Lists.newArrayList();
    public List<CustomEvaluationTrait> customTraits = Lists.newArrayList();

    // Tag fields
    public List<SimpleKeyValue> labels = Lists.newArrayList();

    public String evaluationId;
    public String evaluationName;

    public AbstractGenAIEvaluationRecipePayloadParams() {
        this.inputFormat = GenAiEvalInputFormat.CUSTOM;
    }

    public abstract GenAiCustomEvaluationMetric getMetric(int index, boolean compact);
}
