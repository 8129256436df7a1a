/*
 * Turns a code agent trace into a linear trajectory tagged with the CODE_AGENT trace type. extract
 * finds the AgentExecutor span and groups its children into iterations, each starting at a
 * RunnableSequence span. Each iteration maps to query guardrails, then the tool spans the model
 * actually requested, then response guardrails. Requested tool names are read from the output
 * parser inputs, or from the completion response when the parser inputs list none. The system
 * prompt, available tools and LLM id come from the completion query under the first
 * RunnableSequence and stay null when it is missing.
 */
package com.daltetra.dip.llm.trajectory.extractors;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceObservation;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.ToolCallTrajectoryElement;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.TraceType;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.TrajectoryElement;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor.TrajectoryLevel;
import com.daltetra.dip.llm.trajectory.utils.RawAgentTrajectoryUtils;
import com.daltetra.dip.llm.utils.AvailableToolDescriptor;
import com.daltetra.dip.util.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class CodeAgentTrajectoryExtractor {

    private CodeAgentTrajectoryExtractor() {
    }

    public static RawAgentTrajectoryExtractor.@NonNull LinearAgentTrajectoryExtractionResult extract(LLMMeshTraceSpan trace) {
        LLMMeshTraceSpan agentExecutor = RawAgentTrajectoryUtils.getFirstChildWithName(trace, "AgentExecutor");
        // Without an AgentExecutor child, the result has an empty trajectory and no metadata but
        // still carries the CODE_AGENT type.
        if (agentExecutor == null) {
            RawAgentTrajectoryExtractor.logger.warnV("No AgentExecutor span found in code agent trace: %s", trace);
            return new RawAgentTrajectoryExtractor.LinearAgentTrajectoryExtractionResult(TraceType.CODE_AGENT, List.of(), null, null, null);
        }

        List<RawAgentTrajectoryExtractor.AgentToolIteration> agentToolIterations = groupCodeAgentToolIterations(agentExecutor);
        // Each iteration yields its own ordered elements, and flattening keeps iteration order.
        List<TrajectoryElement> subtrajectory = agentToolIterations.stream()
            .map(CodeAgentTrajectoryExtractor::getCodeAgentIterationSubTrajectory)
            .flatMap(List::stream)
            .toList();
        // The metadata lookup walks the trace separately from iteration parsing, so the trajectory
        // is kept even when this lookup fails.
        LLMMeshTraceSpan completionQuery = getCodeAgentCompletionQuery(agentExecutor);
        if (completionQuery == null) {
            RawAgentTrajectoryExtractor.logger.warnV("No completion query span found in agent trace," +
                " Agent Instruction Prompt, LLM id and available tools won't be available.");
            return new RawAgentTrajectoryExtractor.LinearAgentTrajectoryExtractionResult(TraceType.CODE_AGENT, subtrajectory, null, null, null);
        }

        String agentSystemPrompt = RawAgentTrajectoryExtractor.extractSystemPromptFromCompletionQuery(completionQuery);
        Map<String, AvailableToolDescriptor> availableTools = RawAgentTrajectoryExtractor.extractAvailableToolsFromCompletionQuery(completionQuery);
        String llmId = RawAgentTrajectoryExtractor.extractLLMIdFromCompletionQuery(completionQuery);

        return new RawAgentTrajectoryExtractor.LinearAgentTrajectoryExtractionResult(TraceType.CODE_AGENT, subtrajectory, agentSystemPrompt, availableTools, llmId);
    }

    /**
     * Splits the executor's children at each RunnableSequence. Example: children [RS1, toolA, RS2,
     * toolB, toolC] give [(RS1, [toolA]), (RS2, [toolB, toolC])], and no children give an empty
     * list.
     */
    private static List<RawAgentTrajectoryExtractor.AgentToolIteration> groupCodeAgentToolIterations(
        LLMMeshTraceObservation agentExecutor
    ) {
        List<RawAgentTrajectoryExtractor.AgentToolIteration> iteration = new ArrayList<>();
        LLMMeshTraceObservation agentSpan = null;
        List<LLMMeshTraceSpan> toolSpans = new ArrayList<>();
        for (LLMMeshTraceSpan span : RawAgentTrajectoryUtils.getChildrenAsLLMMeshTraceSpans(agentExecutor)) {
            if ("RunnableSequence".equals(span.name)) {
                // A new RunnableSequence closes the previous iteration before opening its own.
                if (agentSpan != null) {
                    iteration.add(new RawAgentTrajectoryExtractor.AgentToolIteration(agentSpan, toolSpans));
                }
                agentSpan = span;
                // A fresh list is needed because the previous one is now held by the stored
                // iteration.
                toolSpans = new ArrayList<>();
            } else {
                // Spans before the first RunnableSequence have no agent step to attach to and are
                // dropped.
                if (agentSpan == null) {
                    RawAgentTrajectoryExtractor.logger.warnV("Found tool span without preceding RunnableSequence span: %s", span);
                    continue;
                }
                toolSpans.add(span);
            }
        }
        // Flushes the last open iteration, since no later RunnableSequence closes it.
        if (agentSpan != null) {
            iteration.add(new RawAgentTrajectoryExtractor.AgentToolIteration(agentSpan, toolSpans));
        }
        return iteration;
    }

    /**
     * Keeps only tool spans whose names match a tool call requested in this iteration, and wraps
     * them between the orchestrator-level guardrails.
     */
    private static List<TrajectoryElement> getCodeAgentIterationSubTrajectory(RawAgentTrajectoryExtractor.AgentToolIteration agentToolIteration) {
        LLMMeshTraceSpan openAIToolsAgentOutputParser = RawAgentTrajectoryUtils.getFirstChildWithName(agentToolIteration.agentSpan(), "OpenAIToolsAgentOutputParser");
        // Without a parser span the whole iteration is dropped, guardrails included.
        if (openAIToolsAgentOutputParser == null) {
            RawAgentTrajectoryExtractor.logger.warn("No OpenAIToolsAgentOutputParser span found in agent iteration");
            return List.of();
        }
        // Either chat model span name is accepted; without one, guardrails stay empty and the
        // completion fallback below is skipped.
        LLMMeshTraceSpan dkuChatModel = RawAgentTrajectoryUtils.getFirstChildWithName(agentToolIteration.agentSpan(), Set.of("DKUChatModel",
            "DKUChatLLM"));
        RawAgentTrajectoryExtractor.TriggeredGuardrails triggeredGuardrails = new RawAgentTrajectoryExtractor.TriggeredGuardrails(List.of(), List.of());
        LLMMeshTraceSpan completionQuery = null;

        if (dkuChatModel != null) {
            completionQuery = RawAgentTrajectoryUtils.getFirstChildWithName(dkuChatModel,
                LLMClient.TotalUsageSpanType.COMPLETION.spanNames);
            triggeredGuardrails = RawAgentTrajectoryExtractor.extractGuardrails(completionQuery, TrajectoryLevel.ORCHESTRATOR);
        }

        // A null inputs object is replaced by an empty one, so the path walk below yields an empty
        // array instead of failing.
        JsonObject parserInputs = openAIToolsAgentOutputParser.inputs == null ? new JsonObject() : openAIToolsAgentOutputParser.inputs;
        JsonArray requestedToolCalls = getNestedJsonArray(parserInputs, "input", "additional_kwargs", "tool_calls");
        // Falls back to completionResponse.toolCalls in the completion attributes only when the
        // parser inputs listed no calls.
        if (requestedToolCalls.isEmpty() && completionQuery != null) {
            requestedToolCalls = getNestedJsonArray(completionQuery.attributes, "completionResponse", "toolCalls");
        }
        List<String> requestedToolNames = getCodeAgentRequestedToolNames(requestedToolCalls);
        List<ToolCallTrajectoryElement> toolCalls = agentToolIteration.toolSpans().stream()
            .filter(toolSpan -> {
                String toolName = toolSpan.name;
                return toolName != null && requestedToolNames.contains(toolName);
            })
            .map(toolSpan -> new ToolCallTrajectoryElement(
                toolSpan.name,
                toolSpan.begin,
                toolSpan.end,
                toolSpan.duration,
                toolSpan.inputs,
                toolSpan.outputs,
                toolSpan.attributes,
                null,
                null
            ))
            .toList();

        // Unlike the managed agent path, tool calls sit between the query and response guardrails.
        return RawAgentTrajectoryUtils.concatenate(triggeredGuardrails.queryGuardrails(),
            toolCalls,
            triggeredGuardrails.responseGuardrails());
    }

    /**
     * Collects a name from each entry that is an object with type "function", an object under
     * "function" and a non-null name there; any other entry is skipped, and duplicate names are
     * kept.
     */
    private static List<String> getCodeAgentRequestedToolNames(JsonArray requestedToolCalls) {
        List<String> requestedToolNames = new ArrayList<>();
        for (JsonElement toolElement : requestedToolCalls) {
            if (!toolElement.isJsonObject()) {
                continue;
            }

            JsonObject tool = toolElement.getAsJsonObject();
            JsonElement functionElement = tool.get("function");
            if (!"function".equals(JsonUtils.getStringMemberOrEmpty(tool, "type")) || functionElement == null || !functionElement.isJsonObject()) {
                continue;
            }

            String functionName = JsonUtils.getOrNullStr(functionElement.getAsJsonObject(), "name");
            if (functionName == null) {
                continue;
            }
            requestedToolNames.add(functionName);
        }
        return requestedToolNames;
    }

    /**
     * Walks the object keys in path order and returns an empty array rather than null whenever the
     * walk cannot finish. Example: if additional_kwargs is a string, looking up tool_calls under
     * it returns an empty array.
     */
    private static JsonArray getNestedJsonArray(JsonObject root, String... path) {
        JsonElement current = root;
        for (String pathElement : path) {
            // This also covers a null root and a missing intermediate key.
            if (current == null || !current.isJsonObject()) {
                return new JsonArray();
            }
            current = current.getAsJsonObject().get(pathElement);
        }
        // A final value that exists but is not an array also gives an empty array.
        return current != null && current.isJsonArray() ? current.getAsJsonArray() : new JsonArray();
    }

    /**
     * Looks only at the first RunnableSequence, so metadata reflects the first agent step's
     * completion query.
     */
    private static @Nullable LLMMeshTraceSpan getCodeAgentCompletionQuery(LLMMeshTraceSpan agentExecutor) {
        LLMMeshTraceSpan runnableSequence = RawAgentTrajectoryUtils.getFirstChildWithName(agentExecutor, "RunnableSequence");
        if (runnableSequence == null) {
            RawAgentTrajectoryExtractor.logger.warnV("No RunnableSequence found in agent Executor : %s", agentExecutor);
            return null;
        }
        LLMMeshTraceSpan dkuChatModel = RawAgentTrajectoryUtils.getFirstChildWithName(runnableSequence, Set.of("DKUChatModel",
            "DKUChatLLM"));
        if (dkuChatModel == null) {
            RawAgentTrajectoryExtractor.logger.warnV("No DKUChatModel or DKUChatLLM found in RunnableSequence : %s", runnableSequence);
            return null;
        }
        return RawAgentTrajectoryUtils.getFirstChildWithName(dkuChatModel, LLMClient.TotalUsageSpanType.COMPLETION.spanNames);
    }
}
