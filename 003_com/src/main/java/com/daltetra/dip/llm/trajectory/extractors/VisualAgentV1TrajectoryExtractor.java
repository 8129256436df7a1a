/*
 * Rebuilds a flat trajectory from the trace of a LangGraph-based visual agent. extract finds the
 * LangGraph child span and groups its children into iterations, each being an agent span with the
 * tool spans that follow it. For each iteration it reads the tool names the model asked for from
 * the RunnableSequence output. Tool spans matching those names become tool call elements, preceded
 * by query and response guardrail elements taken from the completion span. All helpers are static
 * and keep no state between calls.
 */
package com.daltetra.dip.llm.trajectory.extractors;

import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceObservation;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.AgentToolIteration;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.ToolCallTrajectoryElement;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.TrajectoryElement;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.TriggeredGuardrails;
import com.daltetra.dip.llm.trajectory.utils.RawAgentTrajectoryUtils;
import com.daltetra.dip.util.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.NonNull;

import static com.daltetra.dip.llm.online.LLMClient.TotalUsageSpanType.COMPLETION;
import static com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.TrajectoryLevel.ORCHESTRATOR;
import static com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.extractGuardrails;
import static com.daltetra.dip.llm.trajectory.utils.RawAgentTrajectoryUtils.concatenate;
import static com.daltetra.dip.llm.trajectory.utils.RawAgentTrajectoryUtils.getFirstChildWithName;

final class VisualAgentV1TrajectoryExtractor {

    private VisualAgentV1TrajectoryExtractor() {}

    /**
     * Without a LangGraph child span the trace yields an empty trajectory rather than an error.
     */
    static @NonNull List<TrajectoryElement> extract(LLMMeshTraceSpan trace) {

        LLMMeshTraceSpan langGraph = RawAgentTrajectoryUtils.getFirstChildWithName(trace, "LangGraph");
        if (langGraph == null) {
            return List.of();
        }

        // Group each agent span with the tool spans that follow it
        List<AgentToolIteration> agentToolIterations = groupVisualAgentV1ToolIterations(langGraph);

        return agentToolIterations.stream()
                .map(VisualAgentV1TrajectoryExtractor::getVisualAgentV1IterationSubTrajectory)
                .flatMap(Collection::stream)
                .toList();
    }

    /**
     * Scans children in order; each agent span opens a new iteration and closes the previous one.
     * For children [agent A, tools T1, tools T2, agent B], the result is (A, children of T1 then
     * T2) and (B, none). Children with other names are ignored.
     */
    private static List<AgentToolIteration> groupVisualAgentV1ToolIterations(LLMMeshTraceSpan langGraph) {
        List<AgentToolIteration> iterations = new ArrayList<>();

        LLMMeshTraceSpan currentAgentSpan = null;
        List<LLMMeshTraceSpan> currentTools = new ArrayList<>();

        for (var span : langGraph.children) {
            if ("agent".equals(span.name)) {
                if (currentAgentSpan != null) {
                    iterations.add(new AgentToolIteration(currentAgentSpan, currentTools));
                }
                // The cast assumes agent children are spans; any other observation type would
                // throw ClassCastException.
                currentAgentSpan = (LLMMeshTraceSpan) span;
                // A fresh list is needed because the previous list now belongs to the iteration
                // just added.
                currentTools = new ArrayList<>();
            } else if ("tools".equals(span.name)) {
                if (currentAgentSpan == null) {
                    RawAgentTrajectoryExtractor.logger.warnV("Found tool span without preceding agent span: %s", span);
                    continue;
                }
                currentTools.addAll(RawAgentTrajectoryUtils.getChildrenAsLLMMeshTraceSpans(span));
            }
        }

        // The last agent span is only closed by the loop ending, so it is added here.
        if (currentAgentSpan != null) {
            iterations.add(new AgentToolIteration(currentAgentSpan, currentTools));
        }

        return iterations;
    }

    /**
     * An iteration yields nothing unless the agent span has a RunnableSequence child containing a
     * DKUChatModel. Output order is query guardrails, then response guardrails, then tool calls.
     */
    private static List<TrajectoryElement> getVisualAgentV1IterationSubTrajectory(AgentToolIteration iteration) {
        // Get the RunnableSequence span of the agent
        LLMMeshTraceSpan runnableSequence = getFirstChildWithName(iteration.agentSpan(), "RunnableSequence");
        if (runnableSequence == null) {
            return List.of(); // Ignore iterations without RunnableSequence
        }

        // Extract the Agent->LLM interaction
        LLMMeshTraceSpan dkuChatModel = getFirstChildWithName(runnableSequence, "DKUChatModel");
        if (dkuChatModel == null) {
            return List.of();
        }
        List<String> requestedToolNames = getVisualAgentV1RequestedToolNames(runnableSequence);

        // Extract the Agent->Tool interactions based on the tool names in the response
        var toolCalls = getVisualAgentV1IterationToolCallElements(iteration.toolSpans(), new ArrayList<>(requestedToolNames));

        // Guardrails
        LLMMeshTraceSpan completionQuery = getFirstChildWithName(dkuChatModel, COMPLETION.spanNames);
        TriggeredGuardrails triggeredGuardrails = extractGuardrails(completionQuery, ORCHESTRATOR);

        return concatenate(
                triggeredGuardrails.queryGuardrails(),
                triggeredGuardrails.responseGuardrails(),
                toolCalls);
    }

    /**
     * Each requested name can match one tool span. With requested [search, search, calc] and spans
     * [search, search, search], the first two spans match and the third is dropped.
     */
    private static List<ToolCallTrajectoryElement> getVisualAgentV1IterationToolCallElements(List<LLMMeshTraceSpan> toolSpans, ArrayList<String> requestedToolNames) {
        List<ToolCallTrajectoryElement> toolCalls = new ArrayList<>();
        for (LLMMeshTraceSpan toolSpan : toolSpans) {
            if (!requestedToolNames.contains(toolSpan.name)) {
                // Discard tools not requested by the agent
                continue;
            }

            // Expected structure: [*Tool span] --> DKUStructuredTool --> DKU_MANAGED_TOOL_CALL
            requestedToolNames.remove(toolSpan.name); // Allow to match only once
            LLMMeshTraceSpan dkuStructuredTool = getFirstChildWithName(toolSpan, "DKUStructuredTool");
            if (dkuStructuredTool == null) {
                continue;
            }
            LLMMeshTraceSpan dkuManagedToolCall = getFirstChildWithName(dkuStructuredTool, "DKU_MANAGED_TOOL_CALL");
            if (dkuManagedToolCall == null) {
                continue;
            }
            
            // Name, timing and input/output come from the tool span, while attributes come from
            // the nested managed tool call span.
            var toolCall = new ToolCallTrajectoryElement(
                    toolSpan.name,
                    toolSpan.begin,
                    toolSpan.end,
                    toolSpan.duration,
                    toolSpan.inputs,
                    toolSpan.outputs,
                    dkuManagedToolCall.attributes,
                    null,
                    null
            );
            toolCalls.add(toolCall);
        }
        return toolCalls;
    }

    private static List<String> getVisualAgentV1RequestedToolNames(LLMMeshTraceObservation runnableSequence) {

        // DKUChatModel outputs can have different schemas depending on the underlying model
        JsonObject sequenceOutputs = runnableSequence.outputs == null ? new JsonObject() : runnableSequence.outputs;
        JsonObject output = JsonUtils.getOrEmptyObj(sequenceOutputs, "output");
        // When a top-level tool_calls key exists, even with an empty array, additional_kwargs is
        // not consulted. For example, output {"tool_calls":[{"name":"search"}]} gives [search].
        if (output.has("tool_calls")) {
            // Tool calls at the top level of the output
            JsonArray requestedTools = JsonUtils.getOrEmptyArr(output, "tool_calls");
            return StreamSupport.stream(requestedTools.spliterator(), false)
                    .map(t -> {
                        if (!t.isJsonObject()) {
                            return null;
                        }
                        return JsonUtils.getOrNullStr(t.getAsJsonObject(), "name");
                    })
                    .filter(Objects::nonNull)
                    .toList();
        }
        // Tool calls nested in additional_kwargs
        JsonArray requestedTools = JsonUtils.getOrEmptyArr(output, "additional_kwargs", "tool_calls");
        return StreamSupport.stream(requestedTools.spliterator(), false)
                .map(t -> {
                    if (!t.isJsonObject()) {
                        return null;
                    }
                    return JsonUtils.getOrNullStr(t.getAsJsonObject(),"function", "name");
                })
                .filter(Objects::nonNull)
                .toList();
    }
}
