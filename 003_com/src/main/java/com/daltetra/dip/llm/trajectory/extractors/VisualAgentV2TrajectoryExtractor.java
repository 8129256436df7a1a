/*
 * Builds a linear agent trajectory from a visual agent trace span. The constructor first pairs
 * tool validation requests with their responses, taken from the completion span input. extract()
 * keeps the span's child spans named "DKU_AGENT_ITERATION" and passes them, with those pairs, to
 * AgentIterationTrajectoryExtractor. It then wraps the resulting agent loop, system prompt, tools
 * and LLM id in a result tagged VISUAL_AGENT_V2.
 */
package com.daltetra.dip.llm.trajectory.extractors;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.trajectory.utils.RawAgentTrajectoryUtils;
import com.daltetra.dip.llm.trajectory.utils.ToolValidationExtractionUtils;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

final class VisualAgentV2TrajectoryExtractor {

    LLMClient.@NonNull LLMMeshTraceSpan dkuAgentCall;

    @NonNull Map<String, ToolValidationExtractionUtils.ToolValidationRequestAndResponse> toolValidationRequestAndResponsesById;

    public VisualAgentV2TrajectoryExtractor(LLMClient.@NonNull LLMMeshTraceSpan dkuAgentCall,
                                            @Nullable JsonObject completionSpanInput) {
        this.dkuAgentCall = dkuAgentCall;
        // A null completionSpanInput gives an empty map, so extraction still runs, just without
        // tool validation pairs.
        this.toolValidationRequestAndResponsesById = ToolValidationExtractionUtils.extractMatchingToolValidationRequestsAndResponses(completionSpanInput);
    }

    public RawAgentTrajectoryExtractor.LinearAgentTrajectoryExtractionResult extract() {
        // Only direct children that are LLMMeshTraceSpan instances are examined, and their order
        // in the span is kept, so iterations reach the iteration extractor in trace order.
        List<LLMClient.LLMMeshTraceSpan> agentIterationsSpans = RawAgentTrajectoryUtils.getChildrenAsLLMMeshTraceSpans(this.dkuAgentCall).stream()
                .filter(child -> Objects.equals(child.name, "DKU_AGENT_ITERATION"))
                .toList();
        AgentIterationTrajectoryExtractor.AgentIterationExtractionResult agentExtractionResult = AgentIterationTrajectoryExtractor.extractAgentIterationResult(agentIterationsSpans, toolValidationRequestAndResponsesById);
        return new RawAgentTrajectoryExtractor.LinearAgentTrajectoryExtractionResult(RawAgentTrajectoryExtractor.TraceType.VISUAL_AGENT_V2, agentExtractionResult.agentLoop(), agentExtractionResult.agentSystemPrompt(), agentExtractionResult.availableTools(), agentExtractionResult.llmId());
    }
}
