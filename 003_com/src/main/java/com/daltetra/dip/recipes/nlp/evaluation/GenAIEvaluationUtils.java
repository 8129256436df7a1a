package com.daltetra.dip.recipes.nlp.evaluation;

import com.daltetra.dip.analysis.model.core.CustomEvaluationTrait;
import com.daltetra.dip.analysis.model.core.GenAiCustomEvaluationMetric;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.mec.AgentEvaluationMetrics;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Static holder for evaluation recipe schema constants and column-name helpers. It is not meant to
 * be instantiated.
 */
public class GenAIEvaluationUtils {

  private GenAIEvaluationUtils() {}

  /**
   * Constants for Daltetra schema columns, not specific to any recipe run.
   */
  public static final class DkuSchemaColumns {
    private DkuSchemaColumns() {}
    /**
     * Output column for a JSON string of parsed output content (input to metric processors).
     */
    public static final String PARSED_OUTPUT_NAME = "dkuParsedOutput";
    /**
     * Output column for a JSON string of parsed context fetched from a vector store.
     */
    public static final String PARSED_CONTEXT_NAME = "dkuParsedContexts";
    /**
     * Output column corresponding to reconstructed input.
     */
    public static final String RECONSTRUCTED_INPUT_NAME = "dkuReconstructedInput";
    /**
     * Output column for a JSON string of parsed tool calls (input to metric processors).
     */
    public static final String PARSED_TOOL_CALLS_NAME = "dkuParsedToolCalls";
    /**
     * Output column for a JSON string of parsed trajectory (input to metric processors).
     */
    public static final String PARSED_TRAJECTORY_NAME = "dkuParsedTrajectory";
    /**
     * Output column for a JSON string of parsed chat trajectory (input to metric processors).
     */
    public static final String PARSED_CHAT_TRAJECTORY_NAME = "dkuParsedChatTrajectory";
    /**
     * Output column for the number of chat turns in a row (input to metric processors).
     */
    public static final String PARSED_CHAT_TURN_NUMBER = "dkuParsedChatTurnNumber";
    /**
     * Column in the metrics dataset with the date corresponding to the evaluation.
     */
    public static final String METRICS_DATASET_DATE_COLUMN = "date";
    /**
     * DKU constant columns which are always present in row-level output dataset of agent evaluation (not conversation-level).
     */
    public static final List<SchemaColumn> AGENT_OUTPUT_DATASET_ROW_LEVEL_DKU_CONSTANTS = List.of(
        new SchemaColumn(RECONSTRUCTED_INPUT_NAME, Type.STRING),
        new SchemaColumn(PARSED_OUTPUT_NAME, Type.STRING),
        new SchemaColumn(PARSED_TOOL_CALLS_NAME, Type.STRING),
        new SchemaColumn(PARSED_TRAJECTORY_NAME, Type.STRING),
        new SchemaColumn(PARSED_CHAT_TRAJECTORY_NAME, Type.STRING),
        new SchemaColumn(PARSED_CHAT_TURN_NUMBER, Type.INT));
    /**
     * DKU constant columns which are always present in output dataset of LLM evaluation.
     */
    public static final List<SchemaColumn> LLM_OUTPUT_DATASET_ROW_LEVEL_DKU_CONSTANTS = List.of(
        new SchemaColumn(RECONSTRUCTED_INPUT_NAME, Type.STRING),
        new SchemaColumn(PARSED_OUTPUT_NAME, Type.STRING),
        new SchemaColumn(PARSED_CONTEXT_NAME, Type.STRING));
    /**
     * DKU constant columns which are always present in global metrics dataset of LLM/GenAI evaluation.
     */
    public static final List<SchemaColumn> ALL_RECIPE_METRICS_DATASET_GLOBAL_DKU_CONSTANTS = List.of(
        new SchemaColumn(METRICS_DATASET_DATE_COLUMN, Type.DATE),
        new SchemaColumn("sampleRowCount", Type.INT));
  }

  /**
   * Constants for metric output column names, shared across recipes.
   */
  public static final class EvalRecipesSchemaColumns {
    /**
     * The same column name can appear in more than one list with different types. For example,
     * "inputTokensPerRow" is INT in the row-level token list and DOUBLE in the global token list.
     * Look a column up in the list for the dataset it is written to.
     */
    private EvalRecipesSchemaColumns() {}

    /**
     * Metrics computed at the dataset level, either per turn in agent evaluation, or per row in LLM evaluation.
     */
    public static final List<SchemaColumn> ALL_RECIPE_ALL_DATASET_LEVEL_BERT_SCORE_METRICS = List.of(
        new SchemaColumn("bertScorePrecision", Type.DOUBLE),
        new SchemaColumn("bertScoreRecall", Type.DOUBLE),
        new SchemaColumn("bertScoreF1", Type.DOUBLE));
    /**
     * There are three ROUGE variants (1, 2, L), each with precision, recall and F1, giving 9
     * DOUBLE columns.
     */
    public static final List<SchemaColumn> LLM_ALL_DATASET_LEVEL_ROUGE_METRICS = List.of(
        new SchemaColumn("rouge1Precision", Type.DOUBLE),
        new SchemaColumn("rouge1Recall", Type.DOUBLE),
        new SchemaColumn("rouge1F1", Type.DOUBLE),
        new SchemaColumn("rouge2Precision", Type.DOUBLE),
        new SchemaColumn("rouge2Recall", Type.DOUBLE),
        new SchemaColumn("rouge2F1", Type.DOUBLE),
        new SchemaColumn("rougeLPrecision", Type.DOUBLE),
        new SchemaColumn("rougeLRecall", Type.DOUBLE),
        new SchemaColumn("rougeLF1", Type.DOUBLE));
    public static final List<SchemaColumn> LLM_ALL_DATASET_LEVEL_BLEU_METRICS = List.of(
        new SchemaColumn("bleu", Type.DOUBLE));

    /**
     * Row-level metrics for token usage per row in LLM evaluation, per model interaction.
     */
    public static final List<SchemaColumn> LLM_OUTPUT_DATASET_ROW_LEVEL_TOKEN_COUNT_METRICS = List.of(
        new SchemaColumn("inputTokensPerRow", Type.INT),
        new SchemaColumn("outputTokensPerRow", Type.INT));

    /**
     * Global metrics for token usage per row in LLM evaluation, per model interaction.
     */
    public static final List<SchemaColumn> LLM_METRICS_DATASET_GLOBAL_TOKEN_COUNT_METRICS = List.of(
        new SchemaColumn("inputTokensPerRow", Type.DOUBLE),
        new SchemaColumn("outputTokensPerRow", Type.DOUBLE));

    /**
     * Multimodal metrics computing multimodal relevancy and faithfulness between images/text and text.
     */
    public static final List<SchemaColumn> LLM_ALL_DATASET_LEVEL_MULTIMODAL_METRICS = List.of(
        new SchemaColumn("multimodalRelevancy", Type.DOUBLE),
        new SchemaColumn("multimodalFaithfulness", Type.DOUBLE));

    /**
     * RAGAS metrics utilized in agent and LLM evaluations, for answers using ground truth metrics.
     */
    public static final List<SchemaColumn> ALL_RECIPE_ALL_DATASET_LEVEL_RAGAS_METRICS = List.of(
        new SchemaColumn("answerSimilarity", Type.DOUBLE),
        new SchemaColumn("answerCorrectness", Type.DOUBLE));
    /**
     * These RAGAS metrics are kept apart from the shared answer metrics because only the LLM
     * schemas include them. Agent schemas take the shared list plus the agent list below.
     */
    public static final List<SchemaColumn> LLM_ALL_DATASET_LEVEL_RAGAS_METRICS = List.of(
        new SchemaColumn("contextRecall", Type.DOUBLE),
        new SchemaColumn("contextPrecision", Type.DOUBLE),
        new SchemaColumn("answerRelevancy", Type.DOUBLE),
        new SchemaColumn("faithfulness", Type.DOUBLE));
    /**
     * These are only used by the agent schemas, at turn level and in the global metrics.
     */
    public static final List<SchemaColumn> AGENT_ALL_DATASET_LEVEL_RAGAS_METRICS = List.of(
        new SchemaColumn("agentGoalAccuracyWithReference", Type.DOUBLE),
        new SchemaColumn("agentGoalAccuracyWithoutReference", Type.DOUBLE));

    // Row (for agents).
    /**
     * Row-level metrics related to tools used in a conversation (agent) row.
     */
    public static final List<SchemaColumn> AGENT_OUTPUT_DATASET_ROW_LEVEL_TOOLS_STATISTICS_METRICS = List.of(
        new SchemaColumn("totalToolExecutions", Type.INT),
        new SchemaColumn("totalFailedToolExecutions", Type.INT),
        new SchemaColumn("totalToolExecutionTimeSeconds", Type.DOUBLE));
    // Global
    /**
     * Global metrics related to tools used in a conversation (agent), averaged over all rows.
     */
    public static final List<SchemaColumn> AGENT_METRICS_DATASET_GLOBAL_TOOLS_STATISTICS_METRICS = List.of(
        new SchemaColumn("averageToolExecutionsPerRow", Type.DOUBLE),
        new SchemaColumn("averageFailedToolExecutionsPerRow", Type.DOUBLE),
        new SchemaColumn("averageToolExecutionTimeSecondsPerRow", Type.DOUBLE)
    );
    // Conversation (for agents).
    public static final List<SchemaColumn> AGENT_OUTPUT_DATASET_CONVERSATION_LEVEL_HITL_TOOLS_STATISTICS_METRICS = List.of(
        new SchemaColumn("totalAcceptedOrEditedToolExecutions", Type.INT),
        new SchemaColumn("totalRejectedToolExecutions", Type.INT));
    // Global
    public static final List<SchemaColumn> AGENT_METRICS_DATASET_GLOBAL_HITL_TOOLS_STATISTICS_METRICS = List.of(
        new SchemaColumn("rateAcceptedOrEditedToolExecutions", Type.DOUBLE),
        new SchemaColumn("rateRejectedToolExecutions", Type.DOUBLE));
    // Global.
    /**
     * Global metrics related to agent execution time.
     */
    public static final List<SchemaColumn> AGENT_METRICS_DATASET_GLOBAL_TIME_METRICS = List.of(
        new SchemaColumn("p95TotalAgentCallExecutionTimeSecondsPerRow", Type.DOUBLE));
    /**
     * Row-level metrics related to agent execution time.
     */
    public static final List<SchemaColumn> AGENT_OUTPUT_DATASET_ROW_LEVEL_TIME_METRICS = List.of(
        new SchemaColumn("totalAgentCallExecutionTimeSeconds", Type.DOUBLE));
    /**
     * Ordered tool calls metrics.
     */
    public static final List<SchemaColumn> AGENT_ALL_DATASET_LEVEL_IN_ORDER_TOOL_CALL_METRICS = List.of(
        new SchemaColumn("toolCallPrecision", Type.DOUBLE),
        new SchemaColumn("toolCallRecall", Type.DOUBLE),
        new SchemaColumn("toolCallF1", Type.DOUBLE));
    /**
     * Unordered tool calls metrics.
     */
    public static final List<SchemaColumn> AGENT_ALL_DATASET_LEVEL_OUT_ORDER_TOOL_CALL_METRICS = List.of(
        new SchemaColumn("toolCallExactMatch", Type.DOUBLE),
        new SchemaColumn("toolCallPartialMatch", Type.DOUBLE));
    /**
     * Row-level cost metrics per row in a conversation (agent).
     */
    public static final List<SchemaColumn> AGENT_OUTPUT_DATASET_ROW_LEVEL_COST_METRICS = List.of(
        new SchemaColumn("totalTokens", Type.FLOAT),
        new SchemaColumn("estimatedCostDollars", Type.FLOAT));
    /**
     * Global cost metrics per row in a conversation (agent).
     */
    public static final List<SchemaColumn> AGENT_METRICS_DATASET_GLOBAL_COST_METRICS = List.of(
        new SchemaColumn("averageTotalTokensPerRow", Type.FLOAT),
        new SchemaColumn("averageEstimatedCostDollarsPerRow", Type.FLOAT),
        new SchemaColumn("sumTotalTokensPerRow", Type.FLOAT),
        new SchemaColumn("sumEstimatedCostDollarsPerRow", Type.FLOAT)
    );
    /**
     * These are only conversation-level. They are not part of the turn-level list, so they never
     * get sum/avg aggregated columns.
     */
    public static final List<SchemaColumn> AGENT_OUTPUT_DATASET_CONVERSATION_LEVEL_TECHNICAL_METRICS = List.of(
        new SchemaColumn("turnCount", Type.DOUBLE),
        new SchemaColumn("conversationDurationSeconds", Type.DOUBLE));
    /**
     * These are averages over conversations, the global counterpart of the conversation-level
     * technical metrics above.
     */
    public static final List<SchemaColumn> AGENT_METRICS_DATASET_GLOBAL_CONVERSATION_TECHNICAL_METRICS = List.of(
        new SchemaColumn("averageTurnCountPerConversation", Type.DOUBLE),
        new SchemaColumn("averageConversationDurationSeconds", Type.DOUBLE));
  }

  /**
   * Schemas for evaluation recipes datasets - output datasets and metrics global dataset.
   */
  public static final class EvalRecipesDatasetsSchemas {
    /**
     * Fields below are initialised in textual order. The conversation-level list reads the
     * turn-level list, and the row-level list reads both through qualified names. Qualified names
     * still compile if a field is moved above the one it reads, but the earlier field then sees
     * null and class initialisation fails. With the lists as declared there are 18 turn-level
     * columns. Summing and averaging each gives 36, and 4 conversation technical and HITL columns
     * bring the conversation level to 40. The row-level schema is then 18 + 40 + 6 constants = 64
     * columns.
     */
    private EvalRecipesDatasetsSchemas() {}

    /**
     * Output dataset (turn-level) of agent evaluation recipe.
     */
    public static final List<SchemaColumn> AGENT_OUTPUT_DATASET_TURN_LEVEL_METRICS = Stream.of(
        EvalRecipesSchemaColumns.AGENT_ALL_DATASET_LEVEL_IN_ORDER_TOOL_CALL_METRICS,
        EvalRecipesSchemaColumns.AGENT_ALL_DATASET_LEVEL_OUT_ORDER_TOOL_CALL_METRICS,
        EvalRecipesSchemaColumns.AGENT_ALL_DATASET_LEVEL_RAGAS_METRICS,
        EvalRecipesSchemaColumns.ALL_RECIPE_ALL_DATASET_LEVEL_RAGAS_METRICS,
        EvalRecipesSchemaColumns.ALL_RECIPE_ALL_DATASET_LEVEL_BERT_SCORE_METRICS,
        EvalRecipesSchemaColumns.AGENT_OUTPUT_DATASET_ROW_LEVEL_TOOLS_STATISTICS_METRICS,
        EvalRecipesSchemaColumns.AGENT_OUTPUT_DATASET_ROW_LEVEL_TIME_METRICS,
        EvalRecipesSchemaColumns.AGENT_OUTPUT_DATASET_ROW_LEVEL_COST_METRICS
    ).flatMap(Collection::stream).toList();

    /**
     * Output dataset (conversation-level, aggregated over turns) of agent evaluation recipe.
     */
    public static final List<SchemaColumn> AGENT_OUTPUT_DATASET_CONVERSATION_LEVEL_METRICS = Stream.of(
        EvalRecipesSchemaColumns.AGENT_OUTPUT_DATASET_CONVERSATION_LEVEL_TECHNICAL_METRICS,
        EvalRecipesSchemaColumns.AGENT_OUTPUT_DATASET_CONVERSATION_LEVEL_HITL_TOOLS_STATISTICS_METRICS,
        getConversationAggregatedMetricSchemaColumns(AGENT_OUTPUT_DATASET_TURN_LEVEL_METRICS, true, true)
    ).flatMap(Collection::stream).toList();

    /**
     * Output dataset (row-level) of agent evaluation recipe.
     */
    public static final List<SchemaColumn> AGENT_OUTPUT_DATASET_ROW_LEVEL_METRICS = Stream.of(
        EvalRecipesDatasetsSchemas.AGENT_OUTPUT_DATASET_TURN_LEVEL_METRICS,
        EvalRecipesDatasetsSchemas.AGENT_OUTPUT_DATASET_CONVERSATION_LEVEL_METRICS,
        DkuSchemaColumns.AGENT_OUTPUT_DATASET_ROW_LEVEL_DKU_CONSTANTS
    ).flatMap(Collection::stream).toList();

    /**
     * Global metrics output dataset schema of agent evaluation recipe.
     */
    public static final List<SchemaColumn> AGENT_METRICS_DATASET_GLOBAL_METRICS = Stream.of(
        EvalRecipesSchemaColumns.AGENT_ALL_DATASET_LEVEL_IN_ORDER_TOOL_CALL_METRICS,
        EvalRecipesSchemaColumns.AGENT_ALL_DATASET_LEVEL_OUT_ORDER_TOOL_CALL_METRICS,
        EvalRecipesSchemaColumns.AGENT_ALL_DATASET_LEVEL_RAGAS_METRICS,
        EvalRecipesSchemaColumns.ALL_RECIPE_ALL_DATASET_LEVEL_RAGAS_METRICS,
        EvalRecipesSchemaColumns.ALL_RECIPE_ALL_DATASET_LEVEL_BERT_SCORE_METRICS,
        EvalRecipesSchemaColumns.AGENT_METRICS_DATASET_GLOBAL_TOOLS_STATISTICS_METRICS,
        EvalRecipesSchemaColumns.AGENT_METRICS_DATASET_GLOBAL_COST_METRICS,
        EvalRecipesSchemaColumns.AGENT_METRICS_DATASET_GLOBAL_CONVERSATION_TECHNICAL_METRICS,
        EvalRecipesSchemaColumns.AGENT_METRICS_DATASET_GLOBAL_TIME_METRICS,
        DkuSchemaColumns.ALL_RECIPE_METRICS_DATASET_GLOBAL_DKU_CONSTANTS).flatMap(Collection::stream).toList();

    /**
     * Output dataset schema of LLM evaluation recipe.
     */
    public static final List<SchemaColumn> LLM_OUTPUT_DATASET = Stream.of(
        EvalRecipesSchemaColumns.LLM_ALL_DATASET_LEVEL_RAGAS_METRICS,
        EvalRecipesSchemaColumns.LLM_ALL_DATASET_LEVEL_MULTIMODAL_METRICS,
        EvalRecipesSchemaColumns.LLM_ALL_DATASET_LEVEL_ROUGE_METRICS,
        EvalRecipesSchemaColumns.LLM_ALL_DATASET_LEVEL_BLEU_METRICS,
        EvalRecipesSchemaColumns.ALL_RECIPE_ALL_DATASET_LEVEL_RAGAS_METRICS,
        EvalRecipesSchemaColumns.ALL_RECIPE_ALL_DATASET_LEVEL_BERT_SCORE_METRICS,
        DkuSchemaColumns.LLM_OUTPUT_DATASET_ROW_LEVEL_DKU_CONSTANTS,
        EvalRecipesSchemaColumns.LLM_OUTPUT_DATASET_ROW_LEVEL_TOKEN_COUNT_METRICS
    ).flatMap(Collection::stream).toList();

    /**
     * Global metrics output dataset schema of LLM evaluation recipe.
     */
    public static final List<SchemaColumn> LLM_METRICS_DATASET_GLOBAL_METRICS = Stream.of(
        EvalRecipesSchemaColumns.LLM_ALL_DATASET_LEVEL_RAGAS_METRICS,
        EvalRecipesSchemaColumns.LLM_ALL_DATASET_LEVEL_MULTIMODAL_METRICS,
        EvalRecipesSchemaColumns.ALL_RECIPE_ALL_DATASET_LEVEL_RAGAS_METRICS,
        EvalRecipesSchemaColumns.ALL_RECIPE_ALL_DATASET_LEVEL_BERT_SCORE_METRICS,
        EvalRecipesSchemaColumns.LLM_ALL_DATASET_LEVEL_ROUGE_METRICS,
        EvalRecipesSchemaColumns.LLM_ALL_DATASET_LEVEL_BLEU_METRICS,
        DkuSchemaColumns.ALL_RECIPE_METRICS_DATASET_GLOBAL_DKU_CONSTANTS,
        EvalRecipesSchemaColumns.LLM_METRICS_DATASET_GLOBAL_TOKEN_COUNT_METRICS).flatMap(
        Collection::stream).toList();

  }

  /**
   * Get conversation-aggregated column names (sum and avg) for the given turn-level metric columns.
   */
  public static List<String> getConversationAggregatedColumns(List<SchemaColumn> turnLevelMetricColumns) {
    // Names come out interleaved per column, sum then avg. For example, [a, b] gives [sum(a),
    // avg(a), sum(b), avg(b)]. This is the same naming and order as
    // getConversationAggregatedMetricSchemaColumns with both flags true. An empty list gives an
    // empty list, and the list must not be null.
    return turnLevelMetricColumns.stream()
        .flatMap(col -> Stream.of(
            AgentEvaluationMetrics.getConversationAggregatedSumMetricName(col.getName()),
            AgentEvaluationMetrics.getConversationAggregatedAvgMetricName(col.getName()))).toList();
  }

  /**
   * Get conversation-aggregated schema columns (sum and/or avg) for the given turn-level metric columns.
   */
  public static List<SchemaColumn> getConversationAggregatedMetricSchemaColumns(
      List<SchemaColumn> rowLevelMetricColumns, boolean aggregateSum, boolean aggregateAvg) {
    // For each input column this emits its sum column first, then its avg column, so both flags
    // true gives 2n columns in input order. If both flags are false the result is empty. The sum
    // keeps the source type and the avg is always DOUBLE. For example, INT "totalToolExecutions"
    // gives an INT sum and a DOUBLE avg, and FLOAT "totalTokens" gives a FLOAT sum.
    return rowLevelMetricColumns.stream()
        .flatMap(col -> {
          // A builder is used so each column can yield zero, one or two entries depending on the
          // flags.
          var out = Stream.<SchemaColumn>builder();
          if (aggregateSum) {
            out.add(new SchemaColumn(
                AgentEvaluationMetrics.getConversationAggregatedSumMetricName(col.getName()),
                col.getType()));
          }
          if (aggregateAvg) {
            out.add(new SchemaColumn(
                AgentEvaluationMetrics.getConversationAggregatedAvgMetricName(col.getName()),
                Type.DOUBLE));
          }
          return out.build();
        })
        .toList();
  }

  /**
   * Order and duplicates are kept as given, one name per column.
   */
  public static List<String> getColumnNames(List<SchemaColumn> columns) {
    return columns.stream().map(SchemaColumn::getName).toList();
  }

  /**
   * A null list gives an empty list rather than throwing. A null element inside the list would
   * still throw when its name is read.
   */
  public static List<String> getCustomMetricNames(List<GenAiCustomEvaluationMetric> metrics) {
    if (metrics == null) {
      return List.of();
    }
    return metrics.stream().map(m -> m.name).toList();
  }

  /**
   * A null list gives an empty list, in the same way as getCustomMetricNames.
   */
  public static List<String> getCustomTraitNames(List<CustomEvaluationTrait> traits) {
    if (traits == null) {
      return List.of();
    }
    return traits.stream().map(t -> t.name).toList();
  }

  /**
   * This gives the same interleaved sum/avg naming as getConversationAggregatedColumns, starting
   * from plain names rather than schema columns. The list must not be null, since there is no null
   * guard here.
   */
  public static List<String> getConversationAggregatedColumnsFromNames(List<String> metricNames) {
    return metricNames.stream()
        .flatMap(name -> Stream.of(
            AgentEvaluationMetrics.getConversationAggregatedSumMetricName(name),
            AgentEvaluationMetrics.getConversationAggregatedAvgMetricName(name)))
        .toList();
  }

  /**
   * Only the avg name is produced, one per input name and in the same order.
   */
  public static List<String> getConversationAggregatedAvgColumnsFromNames(List<String> metricNames) {
    return metricNames.stream().map(AgentEvaluationMetrics::getConversationAggregatedAvgMetricName).toList();
  }
}
