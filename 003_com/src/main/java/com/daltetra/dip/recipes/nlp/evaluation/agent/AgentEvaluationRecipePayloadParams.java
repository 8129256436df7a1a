/*
 * Holds the agent-specific part of the evaluation payload on top of the shared GenAI fields. This
 * covers the evaluated agent and its version, the tool-call columns, the conversation grouping
 * columns, and a second set of metrics and traits scored per conversation rather than per turn.
 * getMetric chooses between the inherited turn-level metric list and the conversation-level list
 * declared here. Five built-in LLM-judged traits are defined as static constants and grouped into
 * a turn-by-turn list of two and a conversation list of three. The creator copies these into each
 * new default payload.
 */
package com.daltetra.dip.recipes.nlp.evaluation.agent;

import com.daltetra.dip.analysis.model.core.CustomEvaluationTrait;
import com.daltetra.dip.analysis.model.core.GenAiCustomEvaluationMetric;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams;
import com.google.common.collect.Lists;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class AgentEvaluationRecipePayloadParams extends AbstractGenAIEvaluationRecipePayloadParams {
    public @Nullable String evaluatedAgentId;
    public @Nullable String evaluatedAgentVersion;

    // Turn-by-turn
    public @Nullable String actualToolCallsColumnName;
    public @Nullable String referenceToolCallsColumnName;

    // Conversation level
    public @Nullable String conversationIdColumnName;
    public @Nullable String conversationSortingKeyColumnName;
    /**
     * Starts as false on a newly constructed payload, such as the creator's default.
     */
    public @NonNull Boolean hasConversations = false;

    /**
     * Starts empty. A metric index passed to getMetric with isConversationMetric true is a
     * position in this list.
     */
    public List<GenAiCustomEvaluationMetric> customConversationMetrics = Lists.newArrayList();

    public List<CustomEvaluationTrait> customConversationTraits = Lists.newArrayList();

    @Override
    public GenAiCustomEvaluationMetric getMetric(final int metricIndex, final boolean isConversationMetric) {
        return isConversationMetric ? customConversationMetrics.get(metricIndex) : customMetrics.get(metricIndex);
    }

    /**
     * The final flag is false for the two traits in the turn-by-turn list and true for the three
     * in the conversation list. The trailing backslash inside the text block joins lines without a
     * newline, so this criterion is a single line.
     */
    private static final CustomEvaluationTrait singleTurnConciseness = CustomEvaluationTrait.builtin(
            "Single-turn Conciseness",
            "Evaluates the conciseness of each individual turn in the conversation.",
            """
                    The Output is concise: it provides only the requested information in as few words as possible, avoiding unneeded \
                    repetitions, pleasantries or explanations.""",
            false
    );

    /**
     * The closing delimiter sits on its own line, so this criterion ends with a newline. The
     * conciseness criterion above does not.
     */
    private static final CustomEvaluationTrait toolSelectionAccuracy = CustomEvaluationTrait.builtin(
            "Tool Selection Accuracy",
            "Evaluates the Assistant's ability to select appropriate tools given the User's input and the current conversation state",
            """
                    The tool calls made by the Assistant are justified given the User's input and the current conversation state.
                    In order to be justified, a tool call needs to:
                    - be helpful in achieving the User's goal or task (whether explicitly stated or inferred from context)
                    - contain all the parameters needed for the call to be useful
                    Focus your evaluation on practicality. As long as it is likely to help the User's goal, a tool call should be considered \
                    justified even if not strictly optimal.
                    """,
            false
    );

    /**
     * A mutable list shared by every payload default. The creator copies its entries rather than
     * handing out the list itself.
     */
    public static final List<CustomEvaluationTrait> BUILTIN_TURN_BY_TURN_TRAITS = Lists.newArrayList(
            singleTurnConciseness,
            toolSelectionAccuracy
    );

    private static final CustomEvaluationTrait conversationConciseness = CustomEvaluationTrait.builtin(
            "Conversational Conciseness",
            "Evaluates the conciseness of the conversation as a whole, taking into account all the turns between the User and the Assistant.",
            """
                    The conversation is concise: all the turns taken between the User and the Assistant are required for the User's task. There is no unnecessary back and \
                    forth, no turns are taken up by unneeded pleasantries, introductions or parting messages.""",
            true
    );

    private static final CustomEvaluationTrait agentGoalSuccessRate = CustomEvaluationTrait.builtin(
            "Goal Success Rate",
            "Evaluates the Agent's ability to successfully identify and achieve the User's goals throughout the conversation.",
            """
                    The conversation between the User and the Assistant completed successfully. Consider the conversation successful if:
                    - The Assistant correctly identified each of User's requested goals or tasks, and the User received satisfactory outcomes for each of them
                    - For each goal or task requiring external information or action, the Assistant selected relevant tools if they were available to it, \
                    providing the correct inputs and correctly retrieving the outputs
                    """,
            true
    );

    private static final CustomEvaluationTrait customerSatisfaction = CustomEvaluationTrait.builtin(
            "Customer Satisfaction",
            "Evaluates the User's overall satisfaction with the Assistant's performance.",
            """
                    The User is satisfied by their interaction with the Agent.
                    Consider the User to be satisfied if they:
                    - Express gratitude at the solution provided by the Assistant
                    - Confirm their problem was resolved or their question answered
                    - End the conversation on a positive or neutral note after receiving an appropriate response
                    Consider the user to not be satisfied if they:
                    - Express frustration, annoyance or anger
                    - Repeatedly ask the same question because the Assistant failed to understand their question or to properly answer it
                    - Explicitly state that the AI is wrong, unhelpful or hallucinating
                    - Abandon the conversation abruptly after a clear failure by the Assistant to help
                    """,
            true
    );

    /**
     * Shares the same pattern as the turn-by-turn list: mutable and static, with its three entries
     * copied into each default payload by the creator.
     */
    public static final List<CustomEvaluationTrait> BUILTIN_CONVERSATION_TRAITS = Lists.newArrayList(
            conversationConciseness,
            agentGoalSuccessRate,
            customerSatisfaction
    );
}
