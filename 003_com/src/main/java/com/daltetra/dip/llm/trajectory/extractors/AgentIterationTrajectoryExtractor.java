/*
 * Turns a list of agent iteration trace spans into a flat trajectory plus agent metadata.
 * extractAgentIterationResult maps each iteration, in order, to its orchestrator-level guardrail
 * elements followed by its managed tool call elements. A tool call gets human validation details
 * when its call id appears in the supplied validation map. Separately, the completion query under
 * the first iteration that has a DKU_AGENT_LLM_CALL child supplies the system prompt, available
 * tools and LLM id. When no such query is found, those three values stay null while the trajectory
 * is still returned.
 */
package com.daltetra.dip.llm.trajectory.extractors;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.HumanValidationInfo;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.ToolCallTrajectoryElement;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.ToolValidationRequestOutcome;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.TrajectoryElement;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.TrajectoryLevel;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.TriggeredGuardrails;
import com.daltetra.dip.llm.trajectory.utils.RawAgentTrajectoryUtils;
import com.daltetra.dip.llm.trajectory.utils.ToolValidationExtractionUtils;
import com.daltetra.dip.llm.trajectory.utils.ToolValidationExtractionUtils.ToolValidationRequestAndResponse;
import com.daltetra.dip.llm.utils.AvailableToolDescriptor;
import com.daltetra.dip.util.JsonUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class AgentIterationTrajectoryExtractor {

    /**
     * Holds only static helpers; the private constructor prevents instantiation.
     */
    private AgentIterationTrajectoryExtractor() {

    }

    /**
     * Result of one extraction: agentLoop is never null, since it comes from Stream.toList, and is
     * empty when there are no iterations or no elements; the three metadata fields are all null
     * together when no completion query was found.
     */
    public record AgentIterationExtractionResult(@NonNull List<TrajectoryElement> agentLoop,
                                                 @Nullable String agentSystemPrompt,
                                                 @Nullable Map<String, AvailableToolDescriptor> availableTools,
                                                 @Nullable String llmId) {
    }

    /**
     * Groups the three values read from one completion query so they can be copied into the public
     * result together.
     */
    private record AgentIterationContext(@Nullable String agentSystemPrompt,
                                         @Nullable Map<String, AvailableToolDescriptor> availableTools,
                                         @Nullable String llmId) {
    }

    /**
     * Reads the prompt, the tool map and the LLM id from the same completion span; each may come
     * back null on its own.
     */
    private static AgentIterationContext extractAgentIterationContext(@NonNull LLMMeshTraceSpan completionQuery) {
        String agentSystemPrompt = RawAgentTrajectoryExtractor.extractSystemPromptFromCompletionQuery(completionQuery);
        Map<String, AvailableToolDescriptor> availableTools = RawAgentTrajectoryExtractor.extractAvailableToolsFromCompletionQuery(completionQuery);
        String llmId = RawAgentTrajectoryExtractor.extractLLMIdFromCompletionQuery(completionQuery);
        return new AgentIterationContext(agentSystemPrompt, availableTools, llmId);
    }

    public static AgentIterationExtractionResult extractAgentIterationResult(@NonNull List<LLMMeshTraceSpan> agentIterations,
                                                                             @NonNull Map<String, ToolValidationRequestAndResponse> toolValidationRequestAndResponsesById) {
        // The trajectory is built from every iteration before metadata is looked up, so it
        // survives a missing completion query.
        List<TrajectoryElement> agentLoop = agentIterations.stream()
            .flatMap(agentIteration -> extractAgentLoopFromIteration(agentIteration, toolValidationRequestAndResponsesById).stream())
            .toList();
        // Metadata comes from one iteration only, the first with an LLM call; prompts or tool
        // lists in later iterations are not compared.
        LLMMeshTraceSpan completionQuery = getFirstAgentIterationCompletionQuery(agentIterations);
        if (completionQuery == null) {
            RawAgentTrajectoryExtractor.logger.warnV("No completion query span found in agent trace," +
                " Agent Instruction Prompt, LLM id and available tools won't be available.");
            return new AgentIterationExtractionResult(agentLoop, null, null, null);
        }
        AgentIterationContext context = extractAgentIterationContext(completionQuery);
        return new AgentIterationExtractionResult(agentLoop, context.agentSystemPrompt(), context.availableTools(), context.llmId());
    }

    private static @Nullable LLMMeshTraceSpan getFirstAgentIterationCompletionQuery(List<LLMMeshTraceSpan> dkuAgentIterations) {

        // Scans the iterations in order and stops at the first one with a DKU_AGENT_LLM_CALL
        // child; iterations holding only tool calls are skipped.
        LLMMeshTraceSpan dkuAgentLlmCall = dkuAgentIterations.stream()
            .map(iteration -> RawAgentTrajectoryUtils.getFirstChildWithName(iteration, "DKU_AGENT_LLM_CALL"))
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
        if (dkuAgentLlmCall == null) {
            RawAgentTrajectoryExtractor.logger.warnV("No DKU_AGENT_LLM_CALL span found in agent iterations: %s", dkuAgentIterations);
            return null;
        }

        // Can still return null if that LLM call has no child named with a completion span name;
        // only the first matching LLM call is examined, so a later iteration's completion is never
        // tried.
        return RawAgentTrajectoryUtils.getFirstChildWithName(dkuAgentLlmCall, LLMClient.TotalUsageSpanType.COMPLETION.spanNames);
    }

    private static List<TrajectoryElement> extractAgentLoopFromIteration(@NonNull LLMMeshTraceSpan agentIteration,
                                                                         Map<String, ToolValidationRequestAndResponse> toolValidationRequestAndResponsesById) {
        LLMMeshTraceSpan dkuAgentLlmCall = RawAgentTrajectoryUtils.getFirstChildWithName(agentIteration, "DKU_AGENT_LLM_CALL");
        TriggeredGuardrails triggeredGuardrails;

        if (dkuAgentLlmCall != null) {
            // The completion query can be null here when the LLM call has no completion child, and
            // it is passed on as is.
            LLMMeshTraceSpan completionQuery = RawAgentTrajectoryUtils.getFirstChildWithName(dkuAgentLlmCall,
                LLMClient.TotalUsageSpanType.COMPLETION.spanNames);
            triggeredGuardrails = RawAgentTrajectoryExtractor.extractGuardrails(completionQuery, TrajectoryLevel.ORCHESTRATOR);
        } else {
            // Without an LLM call the iteration contributes no guardrails, but its tool calls are
            // still collected below.
            triggeredGuardrails = new TriggeredGuardrails(List.of(), List.of());
        }

        LLMMeshTraceSpan agentToolCallsSpan = RawAgentTrajectoryUtils.getFirstChildWithName(agentIteration, "DKU_AGENT_TOOL_CALLS");
        // An iteration with no tool calls span yields only its guardrail elements.
        if (agentToolCallsSpan == null) {
            return RawAgentTrajectoryUtils.concatenate(triggeredGuardrails.queryGuardrails(), triggeredGuardrails.responseGuardrails());
        }

        // Only direct children named DKU_MANAGED_TOOL_CALL become tool call elements, in their
        // span order; other children of the tool calls span are ignored.
        List<ToolCallTrajectoryElement> toolCallElements = RawAgentTrajectoryUtils.getChildrenAsLLMMeshTraceSpans(agentToolCallsSpan)
            .stream()
            .filter(child -> Objects.equals(child.name, "DKU_MANAGED_TOOL_CALL"))
            .map(toolcallSpan -> buildToolCallTrajectoryElement(toolcallSpan, toolValidationRequestAndResponsesById))
            .toList();

        // Order within one iteration is query guardrails, then response guardrails, then tool
        // calls.
        return RawAgentTrajectoryUtils.concatenate(triggeredGuardrails.queryGuardrails(),
            triggeredGuardrails.responseGuardrails(),
            toolCallElements);
    }

    /**
     * Builds one element in three shapes. With no toolCallId attribute, both the id and the
     * validation info are null. With an id that is absent from the map, the id is kept but the
     * validation info is null. With a matching entry, the validation info carries the outcome, the
     * original input and the validation request id.
     */
    private static ToolCallTrajectoryElement buildToolCallTrajectoryElement(LLMMeshTraceSpan toolCallSpan,
                                                                            Map<String, ToolValidationRequestAndResponse> toolValidationRequestAndResponsesById) {
        String toolCallId = JsonUtils.getOrNullStr(toolCallSpan.attributes, "toolCallId");
        String projectKey = JsonUtils.getOrNullStr(toolCallSpan.attributes, "toolProjectKey");
        String toolId = JsonUtils.getOrNullStr(toolCallSpan.attributes, "toolId");
        // Example: toolProjectKey P and toolId search give the name P.search.
        String name = buildToolName(projectKey, toolId);

        // Without an id the validation map cannot be consulted.
        if (toolCallId == null) {
            return new ToolCallTrajectoryElement(
                name,
                toolCallSpan.begin,
                toolCallSpan.end,
                toolCallSpan.duration,
                toolCallSpan.inputs,
                toolCallSpan.outputs,
                toolCallSpan.attributes,
                null,
                null
            );
        }

        ToolValidationRequestAndResponse toolValidationRequestAndResponse = toolValidationRequestAndResponsesById.get(toolCallId);

        if (toolValidationRequestAndResponse == null) {
            return new ToolCallTrajectoryElement(
                name,
                toolCallSpan.begin,
                toolCallSpan.end,
                toolCallSpan.duration,
                toolCallSpan.inputs,
                toolCallSpan.outputs,
                toolCallSpan.attributes,
                toolCallId,
                null
            );
        }

        // The original input is read from the validation request, while the outcome and the
        // validation request id are both read from the response.
        String originalInput = ToolValidationExtractionUtils.getOriginalInput(toolValidationRequestAndResponse.request());
        ToolValidationRequestOutcome toolValidationRequestOutcome = ToolValidationExtractionUtils
            .getToolValidationRequestOutcome(toolValidationRequestAndResponse.response());
        String validationRequestId = toolValidationRequestAndResponse.response().validationRequestId;

        return new ToolCallTrajectoryElement(
            name,
            toolCallSpan.begin,
            toolCallSpan.end,
            toolCallSpan.duration,
            toolCallSpan.inputs,
            toolCallSpan.outputs,
            toolCallSpan.attributes,
            toolCallId,
            new HumanValidationInfo(toolValidationRequestOutcome, originalInput, validationRequestId)
        );
    }

    /**
     * Adds the project key and a dot only when the key is not blank. Examples: (P, t) gives P.t,
     * (P, null) gives P.unknown, (blank, t) gives t, and (null, null) gives unknown.
     */
    private static String buildToolName(String projectKey, String toolId) {
        String name = "";
        if (StringUtils.isNotBlank(projectKey)) {
            name = projectKey + ".";
        }
        if (StringUtils.isNotBlank(toolId)) {
            return name + toolId;
        }
        return name + "unknown"; // Display "unknown" for null/blank
    }
}
