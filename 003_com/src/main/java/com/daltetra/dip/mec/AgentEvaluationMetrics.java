/*
 * Carries the aggregated results of an agent evaluation: operational figures about tool executions
 * and call times, tool-call matching scores, token counts and cost, goal accuracy, answer and
 * semantic similarity, conversation statistics and custom metric results. The string constants
 * hold metric names, and many of them equal the name of a Double field in this class, while
 * others, such as the run totals and the row-level conversation duration and turn count, have no
 * field here. Fields are boxed Doubles, so a figure that was not computed can stay null. The
 * static helpers at the end build conversation-aggregated names from row-level ones.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.analysis.model.EvaluationMetrics;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;

import org.jspecify.annotations.NonNull;

public class AgentEvaluationMetrics implements EvaluationMetrics {


    // =================================================================================================================================
    // Operational Performance
    // =================================================================================================================================
    public static final String TOTAL_AGENT_CALL_EXECUTION_TIME_SECONDS = "totalAgentCallExecutionTimeSeconds";

    /**
     * Like the call-time total above, these totals have no field in this class; only the per-row
     * averages, the two rates and the p95 call time below are stored.
     */
    public static final String TOTAL_TOOL_EXECUTIONS = "totalToolExecutions";
    public static final String TOTAL_FAILED_TOOL_EXECUTIONS = "totalFailedToolExecutions";
    public static final String TOTAL_TOOL_EXECUTION_TIME_SECONDS = "totalToolExecutionTimeSeconds";
    public static final String TOTAL_ACCEPTED_OR_EDITED_TOOL_EXECUTIONS = "totalAcceptedOrEditedToolExecutions";
    public static final String TOTAL_REJECTED_TOOL_EXECUTIONS = "totalRejectedToolExecutions";

    /**
     * Derived figures, each stored in the field of the same name below.
     */
    public static final String P95_TOTAL_AGENT_CALL_EXECUTION_TIME_SECONDS_PER_ROW = "p95TotalAgentCallExecutionTimeSecondsPerRow";
    public static final String AVERAGE_TOOL_EXECUTIONS_PER_ROW = "averageToolExecutionsPerRow";
    public static final String AVERAGE_FAILED_TOOL_EXECUTIONS_PER_ROW = "averageFailedToolExecutionsPerRow";
    public static final String AVERAGE_TOOL_EXECUTION_TIME_SECONDS_PER_ROW = "averageToolExecutionTimeSecondsPerRow";
    public static final String RATE_ACCEPTED_OR_EDITED_TOOL_EXECUTIONS = "rateAcceptedOrEditedToolExecutions";
    public static final String RATE_REJECTED_TOOL_EXECUTIONS = "rateRejectedToolExecutions";

    public Double averageToolExecutionsPerRow;
    public Double averageFailedToolExecutionsPerRow;
    public Double rateAcceptedOrEditedToolExecutions;
    public Double rateRejectedToolExecutions;
    public Double averageToolExecutionTimeSecondsPerRow;
    public Double p95TotalAgentCallExecutionTimeSecondsPerRow;
    /**
     * Has no name constant in this class, unlike the figures around it.
     */
    public Double sampleRowCount;

    // =================================================================================================================================
    // Tool calling
    // =================================================================================================================================
    public static final String TOOL_CALL_PRECISION_RECALL_F1 = "toolCallPrecisionRecallF1";
    /**
     * The combined precision/recall/F1 name above has no field, while each of the five names here
     * matches a field below.
     */
    public static final String TOOL_CALL_EXACT_MATCH = "toolCallExactMatch";
    public static final String TOOL_CALL_PARTIAL_MATCH = "toolCallPartialMatch";
    public static final String TOOL_CALL_PRECISION = "toolCallPrecision";
    public static final String TOOL_CALL_RECALL = "toolCallRecall";
    public static final String TOOL_CALL_F1 = "toolCallF1";

    // Dataset - tool call
    public Double toolCallExactMatch;
    public Double toolCallPartialMatch;
    public Double toolCallPrecision;
    public Double toolCallRecall;
    public Double toolCallF1;

    // =================================================================================================================================
    // Cost
    // =================================================================================================================================
    public static final String TOTAL_TOKENS = "totalTokens";
    /**
     * The constant's value ends in Dollars, while the field below is named estimatedCost, so the
     * metric name and the field name differ.
     */
    public static final String ESTIMATED_COST_DOLLARS = "estimatedCostDollars";

    // Dataset - Cost
    public Double totalTokens;
    /**
     * Whole-dataset cost figure, reported under the ESTIMATED_COST_DOLLARS name rather than under
     * its own field name.
     */
    public Double estimatedCost;

    // Row - Cost
    public static final String AVERAGE_TOTAL_TOKENS_PER_ROW = "averageTotalTokensPerRow";
    public static final String AVERAGE_ESTIMATED_COST_DOLLARS_PER_ROW = "averageEstimatedCostDollarsPerRow";
    /**
     * Per-row cost names come as averages and sums, each matching a field of the same name.
     */
    public static final String SUM_TOTAL_TOKENS_PER_ROW = "sumTotalTokensPerRow";
    public static final String SUM_ESTIMATED_COST_DOLLARS_PER_ROW = "sumEstimatedCostDollarsPerRow";
    public Double averageTotalTokensPerRow;
    public Double averageEstimatedCostDollarsPerRow;
    public Double sumTotalTokensPerRow;
    public Double sumEstimatedCostDollarsPerRow;

    // =================================================================================================================================
    // Trajectory accuracy
    // =================================================================================================================================
    public static final String AGENT_GOAL_ACCURACY_WITH_REFERENCE = "agentGoalAccuracyWithReference";
    /**
     * Goal accuracy is kept in two variants, with and without a reference, each in its own field.
     */
    public static final String AGENT_GOAL_ACCURACY_WITHOUT_REFERENCE = "agentGoalAccuracyWithoutReference";
    
    public Double agentGoalAccuracyWithReference;
    public Double agentGoalAccuracyWithoutReference;

    // =================================================================================================================================
    // Content/Answer Accuracy
    // =================================================================================================================================
    public Double answerSimilarity;
    /**
     * Neither these answer scores nor the BERTScore fields below have a name constant in this
     * class.
     */
    public Double answerCorrectness;

    // =================================================================================================================================
    // Semantic Similarity
    // =================================================================================================================================
    public Double bertScorePrecision;
    public Double bertScoreRecall;
    public Double bertScoreF1;

    // =================================================================================================================================
    // Conversation Technical KPIs
    // =================================================================================================================================
    public static final String CONVERSATION_DURATION_SECONDS = "conversationDurationSeconds";
    /**
     * Row-level conversation names: duration and turn count have no field here, while their
     * per-conversation averages below do.
     */
    public static final String TURN_COUNT = "turnCount";
    public static final String AVERAGE_CONVERSATION_DURATION_SECONDS = "averageConversationDurationSeconds";
    public static final String AVERAGE_TURN_COUNT_PER_CONVERSATION = "averageTurnCountPerConversation";

    public Double averageTurnCountPerConversation;
    public Double averageConversationDurationSeconds;

    // =================================================================================================================================
    // Custom Metrics
    // =================================================================================================================================
    public CustomMetricResult[] customMetricsResults;

    /**
     * Prefix that keeps per-conversation aggregates apart from the row-level metric they are built
     * from.
     */
    public static final String CONVERSATION_AGGREGATED_METRIC_PREFIX = "dkuConversationAggregated";

    /**
     * Convention to differentiate an aggregation metric by conversation from
     * a per-row conversation metric
     */
    public static String getConversationAggregatedSumMetricName(String rowByRowMetricName) {
        // Example: totalTokens becomes dkuConversationAggregatedSum-totalTokens.
        return getConversationAggregatedMetricName("Sum", rowByRowMetricName);
    }

    public static String getConversationAggregatedAvgMetricName(String rowByRowMetricName) {
        // Same convention with Avg: turnCount becomes dkuConversationAggregatedAvg-turnCount.
        return getConversationAggregatedMetricName("Avg", rowByRowMetricName);
    }

    /**
     * Plain concatenation with no separator between the prefix and the aggregation label, and a
     * hyphen before the row-level name.
     */
    private static String getConversationAggregatedMetricName(String aggregation, @NonNull String rowByRowMetricName) {
        return CONVERSATION_AGGREGATED_METRIC_PREFIX + aggregation + "-" + rowByRowMetricName;
    }

}
