/*
 * Holds the aggregated scores of an LLM evaluation as nullable Doubles, with string constants
 * naming the metrics. Every constant except BERT_SCORE_METRICS and ROUGE_METRICS equals the name
 * of a field, and those two name whole families of figures. Custom metric results are kept in
 * their own array.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.analysis.model.EvaluationMetrics;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;

public class LLMEvaluationMetrics implements EvaluationMetrics {

    /**
     * Family name covering the three BERTScore figures below it, with no field of its own.
     */
    public static final String BERT_SCORE_METRICS = "bertScore";
    public static final String BERT_SCORE_PRECISION_METRIC = "bertScorePrecision";
    public static final String BERT_SCORE_RECALL_METRIC = "bertScoreRecall";
    public static final String BERT_SCORE_F1_METRIC = "bertScoreF1";

    /**
     * Family name for the ROUGE figures: precision, recall and F1 for each of rouge1, rouge2 and
     * rougeL, nine fields in all.
     */
    public static final String ROUGE_METRICS = "rouge";
    public static final String ROUGE_1_PRECISION_METRIC = "rouge1Precision";
    public static final String ROUGE_1_RECALL_METRIC = "rouge1Recall";
    public static final String ROUGE_1_F1_METRIC = "rouge1F1";
    public static final String ROUGE_2_PRECISION_METRIC = "rouge2Precision";
    public static final String ROUGE_2_RECALL_METRIC = "rouge2Recall";
    public static final String ROUGE_2_F1_METRIC = "rouge2F1";
    public static final String ROUGE_L_PRECISION_METRIC = "rougeLPrecision";
    public static final String ROUGE_L_RECALL_METRIC = "rougeLRecall";
    public static final String ROUGE_L_F1_METRIC = "rougeLF1";

    public static final String INPUT_TOKENS_PER_ROW = "inputTokensPerRow";
    public static final String OUTPUT_TOKENS_PER_ROW = "outputTokensPerRow";
    public static final String MULTIMODAL_RELEVANCY = "multimodalRelevancy";
    public static final String MULTIMODAL_FAITHFULNESS = "multimodalFaithfulness";

    /**
     * Stored as a Double like the scores, so it can be null when absent.
     */
    public static final String SAMPLE_ROW_COUNT = "sampleRowCount";

    public static final String CONTEXT_RECALL_METRIC = "contextRecall";
    public static final String CONTEXT_PRECISION_METRIC = "contextPrecision";
    public static final String ANSWER_RELEVANCY = "answerRelevancy";
    public static final String FAITHFULNESS_METRIC = "faithfulness";
    public static final String ANSWER_SIMILARITY = "answerSimilarity";
    public static final String ANSWER_CORRECTNESS = "answerCorrectness";
    public static final String BLEU_METRIC = "bleu";


    /**
     * Boxed Doubles let a metric that was not computed stay null instead of reading as zero.
     */
    public Double answerRelevancy;
    public Double multimodalRelevancy;

    public Double answerSimilarity;
    public Double answerCorrectness;

    public Double faithfulness;
    public Double multimodalFaithfulness;

    public Double contextRecall;
    public Double contextPrecision;

    public Double bertScorePrecision;
    public Double bertScoreRecall;
    public Double bertScoreF1;

    public Double bleu;

    public Double rouge1Precision;
    public Double rouge1Recall;
    public Double rouge1F1;

    public Double rouge2Precision;
    public Double rouge2Recall;
    public Double rouge2F1;

    public Double rougeLPrecision;
    public Double rougeLRecall;
    public Double rougeLF1;

    public Double inputTokensPerRow;
    public Double outputTokensPerRow;
    public Double sampleRowCount;

    /**
     * Custom metric results, kept apart from the named fields; null until assigned.
     */
    public CustomMetricResult[] customMetricsResults;
}
