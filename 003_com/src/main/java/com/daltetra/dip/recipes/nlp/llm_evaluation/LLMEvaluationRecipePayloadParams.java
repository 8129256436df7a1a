package com.daltetra.dip.recipes.nlp.llm_evaluation;

import com.daltetra.dip.analysis.model.core.LLMCustomEvaluationMetric;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.nlp.common.LLMCompletionSettings;
import com.daltetra.dip.recipes.nlp.common.LLMEmbeddingSettings;
import com.daltetra.dss.shadelib.javax.annotation.Nonnull;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Payload of the LLM evaluation recipe, stored as JSON. The constructor sets the defaults new
 * recipes start with.
 */
public class LLMEvaluationRecipePayloadParams extends RecipePayloadParams {

	public static final String DEFAULT_BERT_SCORE_MODEL_TYPE = "bert-base-uncased";
	public static final String DEFAULT_BLEU_TOKENIZER = "13a";
	public static final int DEFAULT_RAGAS_MAX_WORKERS = 9;

	/**
	 * Type of LLM task to evaluate
	 */
	@Nonnull
	public LLMTaskType llmTaskType;

	/**
	 * Column names
	 */
	@Nonnull
	public String inputColumnName;
	@Nonnull
	public String outputColumnName;
	public String groundTruthColumnName;
	public String contextColumnName;

	/**
	 * Dataset Sampling
	 */
	public StreamableDatasetSelection selection;

	/**
	 * RAGAS TypeSettings
	 */
	public String embeddingLLMId;
	/**
	 * Non-null after construction; the creator writes chunk size and overlap into it directly.
	 */
	public LLMEmbeddingSettings embeddingSettings;

	public String completionLLMId;
	public LLMCompletionSettings completionSettings;
	/**
	 * Defaults to true in the constructor.
	 */
	public boolean failOnErrors;

	/**
	 * Bert score Settings
	 */
	public String bertScoreModelType;

	/**
	 * BLEU settings
	 */

	public String bleuTokenizer;

	/**
	 * RAGAS Settings
	 */
	public Integer ragasMaxWorkers;

	/**
	 * The built-in metrics requested by the user.
	 */
	public List<String> metrics;

	/**
	 * The custom metrics requested by the user.
	 */
	public List<LLMCustomEvaluationMetric> customMetrics;

	/**
	 * Labels to add to the evaluation written to model evaluation store.
	 */
	public List<SimpleKeyValue> labels;

	/**
	 * The ID to assign to the evaluation written to the model evaluation store.
	 */
	public String evaluationId;
	/**
	 * The name to assign to the evaluation written to the model evaluation store.
	 */
	public String evaluationName;

	/**
	 * Lists start empty rather than null, so callers can add to them without checks.
	 */
	public LLMEvaluationRecipePayloadParams() {
		selection = StreamableDatasetSelection.full();
		metrics = Lists.newArrayList();
		customMetrics = Lists.newArrayList();
		labels = Lists.newArrayList();
		completionSettings = LLMCompletionSettings.defaultLLMEvalSettings();
		embeddingSettings = new LLMEmbeddingSettings();
		failOnErrors = true;
		bertScoreModelType = DEFAULT_BERT_SCORE_MODEL_TYPE;
		bleuTokenizer = DEFAULT_BLEU_TOKENIZER;
		// Changes the selection created above, so it must come after it. This caps it at 10000
		// records, and the fixed seed makes any seeded sampling repeatable across runs.
		selection.maxRecords = 10000L;
		selection.seed = 1337L;
	}
}
