/*
 * Holds the configuration shared by generative-AI evaluations: which dataset columns carry input,
 * output and ground truth, the embedding and completion models with their settings, custom metrics
 * and traits, and the row selection. The LLM and agent subclasses in this package add their own
 * columns on top, and the has* checks let callers skip a column that was left unset.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.analysis.model.core.CustomEvaluationTrait;
import com.daltetra.dip.analysis.model.core.GenAiCustomEvaluationMetric;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.recipes.nlp.common.LLMCompletionSettings;
import com.daltetra.dip.recipes.nlp.common.LLMEmbeddingSettings;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class AbstractGenAIModelEvaluation extends AbstractModelEvaluation {

    public AbstractGenAIEvaluationRecipePayloadParams.@NonNull GenAiEvalInputFormat inputFormat;
    public @NonNull String inputColumnName;
    public @NonNull String outputColumnName;
    public @Nullable String groundTruthColumnName;

    public @Nullable String bertScoreModelType;

    public String embeddingLLMId;
    public @Nullable String embeddingLLMFriendlyName;
    public LLMEmbeddingSettings embeddingSettings;

    public String completionLLMId;
    public @Nullable String completionLLMFriendlyName;
    public LLMCompletionSettings completionSettings;

    public List<GenAiCustomEvaluationMetric> customMetrics;
    public List<CustomEvaluationTrait> customTraits;

    public StreamableDatasetSelection selection;

    /**
     * Reports false, so a generative-AI evaluation is not treated as one made on a saved model.
     */
    @Override
    public boolean onDSSSavedModel() {
        return false;
    }

    /**
     * Returns null, so callers get no data schema from a generative-AI evaluation and have to
     * handle the null.
     */
    @Override
    public Schema getDataSchema() throws IOException {
        return null;
    }

    /**
     * A column counts as set only when its name has a non-whitespace character; null, empty and
     * blank names all give false.
     */
    public boolean hasInput() {
        return StringUtils.isNotBlank( this.inputColumnName );
    }

    public boolean hasOutput() {
        return StringUtils.isNotBlank( this.outputColumnName );
    }

    public boolean hasGroundTruth() {
        return StringUtils.isNotBlank( this.groundTruthColumnName );
    }
}
