/*
 * Turns reconstructed Bedrock AgentCore trace trees into roots MIRA can analyze, one trace at a
 * time. For each trace, selectInteraction walks the spans breadth-first and picks a single span
 * holding the agent's conversation, or returns a reason to drop the trace. For a kept trace,
 * copyInteractionFields copies that span's inputs, outputs and attributes onto a presentation
 * root: the root's only child span when it has exactly one child, otherwise the root itself. Both
 * steps change spans of the input tree in place. The Result maps trace ids to kept roots and to
 * the reasons for dropped traces.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

final class BedrockAgentCoreTraceNormalizer {
    private static final DKULogger logger = DKULogger.getLogger(
            "dip.mira.infras.bedrock.bedrockagentcoretracenormalizer");

    private BedrockAgentCoreTraceNormalizer() {}

    @Nonnull
    static Result normalize(
            @Nonnull Map<String, LLMClient.LLMMeshTraceSpan> reconstructedRoots,
            @Nonnull String infraId,
            @Nonnull String agentId) {
        // Kept roots go in a plain HashMap, so their order is not kept, while dropped reasons go
        // in a LinkedHashMap and stay in iteration order of the input map.
        Map<String, LLMClient.LLMMeshTraceSpan> normalizedRoots = new HashMap<>();
        Map<String, String> ignoredTraceReasons = new LinkedHashMap<>();
        for (Map.Entry<String, LLMClient.LLMMeshTraceSpan> trace : reconstructedRoots.entrySet()) {
            Selection selection = selectInteraction(trace.getValue());
            if (selection.invalidReason() != null) {
                logger.errorV(
                        "Ignoring Bedrock AgentCore trace because it does not contain enough agent-level information for MIRA to analyze what the agent did. ref={infra_id=%s, agent_id=%s, trace_id=%s}, reason=%s",
                        infraId, agentId, trace.getKey(), selection.invalidReason());
                ignoredTraceReasons.put(trace.getKey(), selection.invalidReason());
                continue;
            }
            // Example: a root with exactly one child span shows that child, whereas a root with
            // two children, or one non-span child, is shown itself.
            LLMClient.LLMMeshTraceSpan presentationRoot =
                    trace.getValue().children.size() == 1
                            && trace.getValue().children.get(0)
                                    instanceof LLMClient.LLMMeshTraceSpan singleRoot
                            ? singleRoot
                            : trace.getValue();
            // This runs only after a successful selection, so a dropped trace's presentation root
            // is never modified here.
            copyInteractionFields(selection.interactionSpan(), presentationRoot, trace.getValue());
            normalizedRoots.put(trace.getKey(), presentationRoot);
        }
        return new Result(normalizedRoots, ignoredTraceReasons);
    }

    /**
     * The root itself is never examined; only its descendants are queued. The order of preference
     * is: the single top-level invocation if it has input messages; OpenInference model spans
     * borrowed into it; a single nested agent invocation with messages; then a single content span
     * of any kind.
     */
    @Nonnull
    private static Selection selectInteraction(
            @Nonnull LLMClient.LLMMeshTraceSpan reconstructedRoot) {
        List<LLMClient.LLMMeshTraceSpan> topLevelInvocations = new ArrayList<>();
        List<LLMClient.LLMMeshTraceSpan> contentAgentInvocationsInsideInvocation = new ArrayList<>();
        List<LLMClient.LLMMeshTraceSpan> contentSpansInsideInvocation = new ArrayList<>();
        LLMClient.LLMMeshTraceSpan firstOpenInferenceModelInput = null;
        LLMClient.LLMMeshTraceSpan lastOpenInferenceModelOutput = null;
        Deque<TraversalItem> pending = new ArrayDeque<>();
        // Children of the root start outside any agent invocation.
        reconstructedRoot.children.forEach(child -> pending.addLast(new TraversalItem(child, false)));
        while (!pending.isEmpty()) {
            TraversalItem item = pending.removeFirst();
            boolean isAgentInvocation = false;
            if (item.observation() instanceof LLMClient.LLMMeshTraceSpan span) {
                isAgentInvocation = isAgentInvocation(span);
                // A top-level invocation is an agent-invocation span with no agent-invocation
                // ancestor, so nested ones never count twice.
                if (isAgentInvocation && !item.insideAgentInvocation()) {
                    topLevelInvocations.add(span);
                }
                LLMClient.SingleCompletionQuery input =
                        MiraInteractionLogRowUtils.getRawTraceInputMessages(span);
                // The top-level invocation itself can land in these lists, but only matters when
                // it has no messages, in which case it is never added.
                if ((item.insideAgentInvocation() || isAgentInvocation)
                        && input.messages != null && !input.messages.isEmpty()) {
                    contentSpansInsideInvocation.add(span);
                    if (item.insideAgentInvocation() && isAgentInvocation) {
                        contentAgentInvocationsInsideInvocation.add(span);
                    }
                }
                // The first OpenInference LLM span below an invocation that has input messages
                // wins, in breadth-first order; the last one with any outputs wins.
                if (item.insideAgentInvocation()
                        && isStringValue(span.attributes.get("openinference.span.kind"), "LLM")) {
                    if (firstOpenInferenceModelInput == null
                            && input.messages != null && !input.messages.isEmpty()) {
                        firstOpenInferenceModelInput = span;
                    }
                    if (span.outputs != null) {
                        lastOpenInferenceModelOutput = span;
                    }
                }
            }
            // Non-span observations pass their parent's flag through to their children, so spans
            // below them are still seen as inside the invocation.
            boolean childIsInsideInvocation = item.insideAgentInvocation() || isAgentInvocation;
            item.observation().children.forEach(
                    child -> pending.addLast(new TraversalItem(child, childIsInsideInvocation)));
        }

        if (topLevelInvocations.isEmpty()) {
            return new Selection(null,
                    "the trace has no agent-invocation or workflow span; its remaining transport or model-call spans do not let MIRA analyze what the agent did");
        }
        if (topLevelInvocations.size() > 1) {
            // Without one recognizable interaction, MIRA cannot know which span
            // owns the conversation.
            return new Selection(null,
                    "the trace has several unrelated top-level agent-invocation spans");
        }
        LLMClient.LLMMeshTraceSpan topLevelInvocation = topLevelInvocations.get(0);
        LLMClient.SingleCompletionQuery input =
                MiraInteractionLogRowUtils.getRawTraceInputMessages(topLevelInvocation);
        if (input.messages != null && !input.messages.isEmpty()) {
            return new Selection(topLevelInvocation, null);
        }

        JsonElement openInferenceSpanKind =
                topLevelInvocation.attributes.get("openinference.span.kind");
        boolean isOpenInferenceInvocation = isStringValue(openInferenceSpanKind, "AGENT")
                || isStringValue(openInferenceSpanKind, "CHAIN");
        // This overwrites the top-level invocation's inputs and, when available, outputs. The
        // output span always has non-null outputs because it is only assigned when they are
        // non-null.
        if (isOpenInferenceInvocation && firstOpenInferenceModelInput != null) {
            topLevelInvocation.inputs = firstOpenInferenceModelInput.inputs == null
                    ? null : firstOpenInferenceModelInput.inputs.deepCopy();
            if (lastOpenInferenceModelOutput != null) {
                topLevelInvocation.outputs = lastOpenInferenceModelOutput.outputs.deepCopy();
            }
            return new Selection(topLevelInvocation, null);
        }

        if (contentAgentInvocationsInsideInvocation.size() == 1) {
            // A single agent-level descendant with input messages is unambiguous:
            // analyze that agent run directly.
            return new Selection(contentAgentInvocationsInsideInvocation.get(0), null);
        }
        if (contentAgentInvocationsInsideInvocation.size() > 1) {
            return new Selection(null,
                    "the input-less top-level agent-invocation span contains several agent-level descendants with input messages");
        }
        // At this point no agent-level descendant carries messages. So exactly one non-agent span
        // with messages, for example a single model call, becomes the interaction.
        if (contentSpansInsideInvocation.size() == 1) {
            return new Selection(contentSpansInsideInvocation.get(0), null);
        }
        if (contentSpansInsideInvocation.isEmpty()) {
            return new Selection(null,
                    "the top-level agent-invocation span and its descendants have no input messages");
        }
        return new Selection(null,
                "the input-less top-level agent-invocation span contains several descendants with input messages");
    }

    /**
     * A span counts as an agent invocation under either the GenAI operation-name convention
     * ("invoke_agent") or the Traceloop span kind ("workflow").
     */
    private static boolean isAgentInvocation(@Nonnull LLMClient.LLMMeshTraceSpan span) {
        JsonElement operationName = span.attributes.get("gen_ai.operation.name");
        JsonElement traceloopSpanKind = span.attributes.get("traceloop.span.kind");
        return isStringValue(operationName, "invoke_agent")
                || isStringValue(traceloopSpanKind, "workflow");
    }

    /**
     * Non-primitive elements, such as objects or arrays, and JSON null never match.
     */
    private static boolean isStringValue(JsonElement element, @Nonnull String expected) {
        return element != null && !element.isJsonNull()
                && element.isJsonPrimitive()
                && expected.equals(element.getAsString());
    }

    private static void copyInteractionFields(
            @Nonnull LLMClient.LLMMeshTraceSpan interaction,
            @Nonnull LLMClient.LLMMeshTraceSpan presentationRoot,
            @Nonnull LLMClient.LLMMeshTraceSpan reconstructedRoot) {
        // When the chosen span is itself the presentation root, its data is already in place.
        if (presentationRoot == interaction) {
            return;
        }
        presentationRoot.inputs = interaction.inputs == null ? null : interaction.inputs.deepCopy();
        presentationRoot.outputs = interaction.outputs == null ? null : interaction.outputs.deepCopy();
        // Span ids are never copied, so the tree keeps its own identity. A child promoted to root
        // also keeps its own log_time.
        Set<String> reservedKeys = presentationRoot == reconstructedRoot
                ? Set.of("spanId", "parentSpanId")
                : Set.of("spanId", "parentSpanId", "log_time");
        for (Map.Entry<String, JsonElement> attribute : interaction.attributes.entrySet()) {
            if (reservedKeys.contains(attribute.getKey())) {
                continue;
            }
            // Adding a key that already exists on the root replaces its value with the
            // interaction's value.
            presentationRoot.attributes.add(attribute.getKey(), attribute.getValue());
        }
        // Only the reconstructed root takes its timing from the interaction; a promoted child
        // keeps its own timing.
        if (presentationRoot == reconstructedRoot) {
            presentationRoot.begin = interaction.begin;
            presentationRoot.end = interaction.end;
            presentationRoot.duration = interaction.duration;
        }
    }

    record Result(
            @Nonnull Map<String, LLMClient.LLMMeshTraceSpan> normalizedRoots,
            @Nonnull Map<String, String> ignoredTraceReasons) {
    }

    /**
     * On every return path exactly one of the two fields is non-null: either the interaction span
     * or the reason.
     */
    record Selection(
            LLMClient.LLMMeshTraceSpan interactionSpan,
            String invalidReason) {
    }

}
