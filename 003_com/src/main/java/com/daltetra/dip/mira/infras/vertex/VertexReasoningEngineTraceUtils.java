/*
 * Builds a nested trace tree and clean input/output message lists from a Vertex reasoning engine
 * span export and its log entries. buildTrace parses the spans and files each log under its span
 * by converting decimal span ids to hex. It then turns every span into a node carrying attributes,
 * timing, log events and inputs or outputs, and links nodes to their parents; any root or orphan
 * after the first is hung under the first one. After linking, reasoning token counts on call_llm
 * spans are copied onto a generate_content child. Clean input and output come from call_llm nodes,
 * or else from the log messages, and TraceBuildResult turns them into common chat messages on
 * request.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers only; the private constructor blocks instances, and the only shared state is the
 * immutable key set below.
 */
public final class VertexReasoningEngineTraceUtils {

    /**
     * Label keys kept in node attributes only for root spans, meaning spans with a blank
     * parent_span_id. buildAttributes drops them from every other span, so they show up only on
     * root nodes.
     */
    private static final Set<String> ROOT_ONLY_ATTRIBUTES = Set.of(
        "gen_ai.system",
        "cloud.platform",
        "cloud.provider",
        "telemetry.sdk.version",
        "cloud.resource_id"
    );

    private VertexReasoningEngineTraceUtils() {
    }

    /**
     * Works in passes over the same spans array, and each pass depends on the one before. It
     * buckets logs by span, builds one node per span, links nodes into a tree, pushes reasoning
     * tokens down to generate_content children, then picks the clean input and output. The
     * caller's conversationId wins when it is non-blank after trimming; otherwise the id found in
     * span labels is used.
     */
    public static TraceBuildResult buildTrace(String rawData, String rawLogs, String conversationId) {
        JsonObject traceData = asObject(MiraJSONUtils.parseJsonElement(rawData));
        JsonArray spans = traceData != null && traceData.has("spans") && traceData.get("spans").isJsonArray()
            ? traceData.getAsJsonArray("spans")
            : null;
        // With no spans at all, every field of the result stays null, including conversationId,
        // even when the caller passed one.
        if (spans == null || spans.isEmpty()) {
            return new TraceBuildResult();
        }

        // parseLogs already returns the logs sorted by timestamp, so each bucket fills in that
        // order.
        List<VertexLog> logs = parseLogs(rawLogs);
        // Keyed by hex span id so it matches the lower-cased spanId of log entries. Buckets are
        // created only for spans in the trace, so logs naming any other span are not attached to a
        // node.
        Map<String, List<VertexLog>> logsBySpanId = new LinkedHashMap<>();
        for (JsonElement spanEl : spans) {
            JsonObject span = asObject(spanEl);
            if (span == null) {
                continue;
            }
            String otlpSpanId = getString(span, "span_id");
            if (StringUtils.isBlank(otlpSpanId)) {
                continue;
            }
            // For example span_id "255" gets the bucket "00000000000000ff", which a log with
            // spanId "00000000000000FF" matches after parseLogs lowercases it.
            logsBySpanId.put(hexSpanId(otlpSpanId), new ArrayList<>());
        }
        // Logs skipped here are still used later: the fallback message pass iterates every log,
        // whether or not it was attached to a span.
        for (VertexLog log : logs) {
            if (StringUtils.isBlank(log.spanId)) {
                continue;
            }
            List<VertexLog> spanLogs = logsBySpanId.get(log.spanId);
            if (spanLogs != null) {
                spanLogs.add(log);
            }
        }

        // Keyed by the raw decimal span_id, which is what parent_span_id refers to. Insertion
        // order keeps export order, so the later passes and the clean-output choice follow span
        // order.
        Map<String, JsonObject> nodesById = new LinkedHashMap<>();
        JsonObject orphanRoot = null;
        // Taken from the first span, in export order, whose labels carry a non-blank session id or
        // conversation id; the session id is preferred.
        String resolvedConversationId = null;

        for (JsonElement spanEl : spans) {
            JsonObject span = asObject(spanEl);
            if (span == null) {
                continue;
            }
            String parentSpanId = getString(span, "parent_span_id");
            boolean isRootSpan = StringUtils.isBlank(parentSpanId);
            if (resolvedConversationId == null) {
                JsonObject spanLabels = span.has("labels") && span.get("labels").isJsonObject()
                    ? span.getAsJsonObject("labels")
                    : null;
                resolvedConversationId = firstNonBlank(
                    getString(spanLabels, "gcp.vertex.agent.session_id"),
                    getString(spanLabels, "gen_ai.conversation.id")
                );
            }

            String spanId = getString(span, "span_id");
            // Nodes are built before any linking, so at this point each children array holds only
            // that span's log events. Span children are appended after them in the next pass.
            JsonObject node = buildSpanNode(span, logsBySpanId.get(hexSpanId(spanId)), isRootSpan);
            nodesById.put(spanId, node);
        }

        // Linking pass. The first span that is a root or whose parent is not among the spans
        // becomes orphanRoot, and every later root or orphan becomes its child. Example: spans A
        // (root), B (parent A), C (root) give A with children [B, C] after A's events. Since
        // nodesById is complete, a child listed before its parent is still linked correctly.
        for (JsonElement spanEl : spans) {
            JsonObject span = asObject(spanEl);
            if (span == null) {
                continue;
            }
            String spanId = getString(span, "span_id");
            JsonObject node = nodesById.get(spanId);
            String parentSpanId = getString(span, "parent_span_id");
            if (StringUtils.isBlank(parentSpanId)) {
                if (orphanRoot == null) {
                    orphanRoot = node;
                } else {
                    orphanRoot.getAsJsonArray("children").add(node);
                }
                continue;
            }

            // Parent lookup compares decimal ids on both sides; hex conversion is used only for
            // matching logs.
            JsonObject parent = nodesById.get(parentSpanId);
            if (parent != null) {
                parent.getAsJsonArray("children").add(node);
            } else if (orphanRoot == null) {
                orphanRoot = node;
            } else {
                orphanRoot.getAsJsonArray("children").add(node);
            }
        }

        // Runs once child spans are linked, so generate_content children can be found.
        for (JsonElement spanEl : spans) {
            JsonObject span = asObject(spanEl);
            if (span == null) {
                continue;
            }
            JsonObject node = nodesById.get(getString(span, "span_id"));
            // The match is case-insensitive on the node name. The labels come from the raw span,
            // not from the processed node attributes, so the reasoning count is read as exported.
            if (node != null && isCallLlmSpan(getString(node, "name"))) {
                JsonObject spanLabels = span.has("labels") && span.get("labels").isJsonObject()
                    ? span.getAsJsonObject("labels")
                    : null;
                propagateReasoningTokensToGenerateContentChild(node, spanLabels);
            }
        }

        TraceBuildResult result = new TraceBuildResult();
        // The tree root is the first root or orphan span; later roots hang beneath it.
        result.trace = orphanRoot;

        // Scans call_llm span nodes in span order. Input is taken from the first one that has
        // inputs.messages. The first output candidate is kept until a later one has non-blank
        // text. Example: outputs [tool calls only], [text "Hi"], [tool calls only] yield the
        // second, so text wins over a tool-call-only output.
        for (JsonObject node : nodesById.values()) {
            String nodeType = getString(node, "type");
            String nodeName = StringUtils.lowerCase(getString(node, "name"));
            if (!"span".equals(nodeType) || !StringUtils.contains(nodeName, "call_llm")) {
                continue;
            }
            if (result.cleanInput == null && node.has("inputs") && node.getAsJsonObject("inputs").has("messages")) {
                // The messages array is serialized as built by buildInputs, so it can include a
                // system message and toolOutputs entries.
                result.cleanInput = node.getAsJsonObject("inputs").getAsJsonArray("messages").toString();
            }
            if (node.has("outputs") && node.get("outputs").isJsonObject()) {
                JsonObject outputs = node.getAsJsonObject("outputs");
                String candidateCleanOutput = extractCleanOutput(outputs);
                if (candidateCleanOutput != null) {
                    if (result.cleanOutput == null || hasTextOutput(outputs)) {
                        result.cleanOutput = candidateCleanOutput;
                    }
                }
            }
        }

        // Fallback used when either side is still missing. All logs, in timestamp order,
        // contribute messages from their gen_ai.input.messages and gen_ai.output.messages labels,
        // plus the payload message for user-message and choice events. Only the missing side is
        // filled; an existing cleanInput or cleanOutput is never replaced.
        if (result.cleanInput == null || result.cleanOutput == null) {
            JsonArray inputMessages = new JsonArray();
            JsonArray outputMessages = new JsonArray();
            for (VertexLog log : logs) {
                appendAll(inputMessages, messagesFromLabel(log.labels, "gen_ai.input.messages", "user"));
                appendAll(outputMessages, messagesFromLabel(log.labels, "gen_ai.output.messages", "assistant"));

                // Logs with other event names contribute only through their message labels.
                String eventName = log.labels == null ? null : getString(log.labels, "event.name");
                if ("gen_ai.user.message".equals(eventName)) {
                    JsonObject userMessage = toMessage(log);
                    if (userMessage != null) {
                        inputMessages.add(userMessage);
                    }
                } else if ("gen_ai.choice".equals(eventName)) {
                    JsonObject assistantMessage = toMessage(log);
                    if (assistantMessage != null) {
                        outputMessages.add(assistantMessage);
                    }
                }
            }
            if (result.cleanInput == null && !inputMessages.isEmpty()) {
                result.cleanInput = inputMessages.toString();
            }
            if (result.cleanOutput == null && !outputMessages.isEmpty()) {
                result.cleanOutput = outputMessages.toString();
            }
        }

        // A blank or whitespace-only caller id trims to null, so the label-derived id is used
        // instead.
        result.conversationId = firstNonBlank(
            StringUtils.trimToNull(conversationId),
            resolvedConversationId
        );
        return result;
    }

    /**
     * Node shape: type "span", name (default "Unknown"), children, attributes, optional ISO-8601
     * begin and end, duration, log events as children, and optional inputs, outputs and
     * usageMetadata. The tool check runs first, so a span that matches both tool and LLM gets only
     * tool payloads.
     */
    private static JsonObject buildSpanNode(JsonObject span, List<VertexLog> spanLogs, boolean isRoot) {
        JsonObject node = new JsonObject();
        String name = StringUtils.defaultIfBlank(getString(span, "name"), "Unknown");
        node.addProperty("type", "span");
        node.addProperty("name", name);
        node.add("children", new JsonArray());

        JsonObject spanLabels = span.has("labels") && span.get("labels").isJsonObject()
            ? span.getAsJsonObject("labels")
            : null;
        JsonObject finalAttributes = buildAttributes(spanLabels, isRoot);
        node.add("attributes", finalAttributes);

        Instant begin = parseTimestamp(getString(span, "start_time"));
        Instant end = parseTimestamp(getString(span, "end_time"));
        if (begin != null) {
            node.addProperty("begin", begin.toString());
        }
        if (end != null) {
            node.addProperty("end", end.toString());
        }
        if (begin != null && end != null) {
            // Duration is in milliseconds and never negative: start 1000 ms and end 1250 ms give
            // 250, and an end before the start gives 0.
            node.addProperty("duration", Math.max(0, end.toEpochMilli() - begin.toEpochMilli()));
        }

        // Copies the bucket so sorting cannot reorder the list held in logsBySpanId.
        List<VertexLog> orderedLogs = spanLogs == null ? new ArrayList<>() : new ArrayList<>(spanLogs);
        // Timestamps are compared as strings, so ordering is lexicographic; logs with no timestamp
        // sort last.
        orderedLogs.sort(Comparator.comparing(a -> a.timestamp, Comparator.nullsLast(String::compareTo)));
        for (VertexLog log : orderedLogs) {
            node.getAsJsonArray("children").add(buildEvent(log));
        }

        if (isToolSpan(name, spanLabels)) {
            JsonObject inputs = buildToolSpanInput(spanLabels);
            JsonObject outputs = buildToolSpanOutput(spanLabels);
            if (inputs != null && inputs.size() > 0) {
                node.add("inputs", inputs);
            }
            if (outputs != null && outputs.size() > 0) {
                node.add("outputs", outputs);
            }
        } else if (isLlmSpan(span, spanLabels)) {
            JsonObject inputs = buildInputs(spanLabels, orderedLogs);
            JsonObject outputs = buildOutputs(spanLabels, orderedLogs);
            // Token usage is attached only to generate_content spans. call_llm spans get their
            // reasoning count pushed to such a child later in buildTrace.
            JsonObject usageMetadata = isUsageReportingSpan(name) ? buildUsageMetadata(spanLabels) : null;
            if (inputs != null && inputs.size() > 0) {
                node.add("inputs", inputs);
            }
            if (outputs != null && outputs.size() > 0) {
                node.add("outputs", outputs);
            }
            if (usageMetadata != null && usageMetadata.size() > 0) {
                node.add("usageMetadata", usageMetadata);
            }
        }
        return node;
    }

    /**
     * Copies span labels into a new attributes object. The root-only filter runs first, and JSON
     * null values are dropped. A string value is stored as structured JSON when
     * parseNestedPayload, after sanitizing, yields a non-primitive; otherwise the normalized
     * original string is kept. Non-string values are stored sanitized.
     */
    private static JsonObject buildAttributes(JsonObject spanLabels, boolean isRoot) {
        JsonObject attrs = new JsonObject();
        if (spanLabels == null) {
            return attrs;
        }
        for (Map.Entry<String, JsonElement> entry : spanLabels.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (!isRoot && ROOT_ONLY_ATTRIBUTES.contains(key)) {
                continue;
            }
            if (value == null || value.isJsonNull()) {
                continue;
            }
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                JsonElement parsed = MiraJSONUtils.parseNestedPayload(value.getAsString());
                JsonElement sanitized = MiraJSONUtils.sanitizeThoughtSignatures(parsed);
                if (sanitized != null && !sanitized.isJsonPrimitive()) {
                    attrs.add(key, sanitized);
                } else {
                    attrs.addProperty(key, MiraJSONUtils.normalizeNestedString(value.getAsString()));
                }
            } else {
                attrs.add(key, MiraJSONUtils.sanitizeThoughtSignatures(value));
            }
        }
        return attrs;
    }

    /**
     * Prefers the llm_request label. Only when that yields nothing does it build messages from the
     * span's logs, in timestamp order, taking each log's label messages before its payload
     * message. Returns null when nothing is found, so buildSpanNode leaves out "inputs".
     */
    private static JsonObject buildInputs(JsonObject spanLabels, List<VertexLog> spanLogs) {
        JsonObject requested = buildInputsFromRequest(spanLabels);
        if (requested != null) {
            return requested;
        }

        JsonArray messages = new JsonArray();
        for (VertexLog log : spanLogs) {
            appendAll(messages, messagesFromLabel(log.labels, "gen_ai.input.messages", "user"));
            // Payload messages of any role are added here, not only user messages.
            JsonObject message = toMessage(log);
            if (message != null) {
                messages.add(message);
            }
        }

        if (messages.isEmpty()) {
            return null;
        }

        JsonObject inputs = new JsonObject();
        inputs.add("messages", messages);
        return inputs;
    }

    /**
     * Builds messages from the llm_request label. The system instruction is read from the top
     * level or else from config, and becomes a leading message with role "system". Each contents
     * entry is converted with no event name and no default role, so an entry without its own role
     * field is dropped.
     */
    private static JsonObject buildInputsFromRequest(JsonObject spanLabels) {
        JsonElement request = spanLabels == null ? null :
            MiraJSONUtils.parseNestedPayload(getString(spanLabels, "gcp.vertex.agent.llm_request"));
        // Thought signatures are sanitized before any field of the request is read.
        request = MiraJSONUtils.sanitizeThoughtSignatures(request);
        JsonObject requestObject = asObject(request);
        if (requestObject == null) {
            return null;
        }

        JsonArray messages = new JsonArray();
        String systemInstruction = firstNonBlank(
            getString(requestObject, "system_instruction"),
            getString(getNestedObject(requestObject, "config"), "system_instruction")
        );
        if (StringUtils.isNotBlank(systemInstruction)) {
            JsonObject systemMessage = new JsonObject();
            systemMessage.addProperty("role", "system");
            systemMessage.addProperty("text", systemInstruction);
            messages.add(systemMessage);
        }

        JsonArray contents = requestObject.has("contents") && requestObject.get("contents").isJsonArray()
            ? requestObject.getAsJsonArray("contents")
            : null;
        if (contents == null) {
            if (messages.isEmpty()) {
                return null;
            }
        } else {
            for (JsonElement contentEl : contents) {
                JsonObject message = contentToMessage(asObject(contentEl), null);
                if (message != null) {
                    messages.add(message);
                }
            }
        }

        if (messages.isEmpty()) {
            return null;
        }

        JsonObject inputs = new JsonObject();
        inputs.add("messages", messages);
        return inputs;
    }

    /**
     * Keeps the last assistant message across the span's logs, checking each log's label messages
     * before its payload. A role of "model" counts because it normalizes to "assistant". If no log
     * yields one, it falls back to the llm_response label. Only text and toolCalls are copied;
     * toolOutputs are left out.
     */
    private static JsonObject buildOutputs(JsonObject spanLabels, List<VertexLog> spanLogs) {
        JsonObject lastAssistantMessage = null;
        for (VertexLog log : spanLogs) {
            JsonArray labeledMessages = messagesFromLabel(log.labels, "gen_ai.output.messages", "assistant");
            for (JsonElement messageEl : labeledMessages) {
                JsonObject message = asObject(messageEl);
                if (message != null && "assistant".equals(getString(message, "role"))) {
                    lastAssistantMessage = message;
                }
            }

            JsonObject message = toMessage(log);
            if (message != null && "assistant".equals(getString(message, "role"))) {
                lastAssistantMessage = message;
            }
        }

        if (lastAssistantMessage == null) {
            return buildOutputsFromResponse(spanLabels);
        }

        JsonObject outputs = new JsonObject();
        String text = getString(lastAssistantMessage, "text");
        if (StringUtils.isNotBlank(text)) {
            outputs.addProperty("text", text);
        }
        if (lastAssistantMessage.has("toolCalls") && lastAssistantMessage.get("toolCalls").isJsonArray()) {
            outputs.add("toolCalls", lastAssistantMessage.getAsJsonArray("toolCalls"));
        }
        // Null when the message has neither non-blank text nor toolCalls, so no empty outputs
        // object is attached.
        return outputs.size() > 0 ? outputs : null;
    }

    /**
     * Converts the response's content with the gen_ai.choice event name, so content without a role
     * becomes assistant. Unlike buildOutputs, the resulting role is not checked here.
     */
    private static JsonObject buildOutputsFromResponse(JsonObject spanLabels) {
        JsonElement response = spanLabels == null ? null :
            MiraJSONUtils.parseNestedPayload(getString(spanLabels, "gcp.vertex.agent.llm_response"));
        response = MiraJSONUtils.sanitizeThoughtSignatures(response);
        JsonObject responseObject = asObject(response);
        if (responseObject == null) {
            return null;
        }

        JsonObject message = contentToMessage(responseObject.has("content")
            ? asObject(responseObject.get("content"))
            : null, "gen_ai.choice");
        if (message == null) {
            return null;
        }

        JsonObject outputs = new JsonObject();
        String text = getString(message, "text");
        if (StringUtils.isNotBlank(text)) {
            outputs.addProperty("text", text);
        }
        if (message.has("toolCalls") && message.get("toolCalls").isJsonArray()) {
            outputs.add("toolCalls", message.getAsJsonArray("toolCalls"));
        }
        return outputs.size() > 0 ? outputs : null;
    }

    /**
     * Wraps outputs into a one-element JSON array string with role "assistant". Because the role
     * alone makes size 1, the result is null unless there is non-blank text or a non-empty
     * toolCalls array. Example: {"text":"Hi"} gives [{"role":"assistant","text":"Hi"}].
     */
    private static String extractCleanOutput(JsonObject outputs) {
        if (outputs == null) {
            return null;
        }
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        String text = getString(outputs, "text");
        if (StringUtils.isNotBlank(text)) {
            message.addProperty("text", text);
        }
        if (outputs.has("toolCalls") && outputs.get("toolCalls").isJsonArray() && !outputs.getAsJsonArray("toolCalls").isEmpty()) {
            message.add("toolCalls", outputs.getAsJsonArray("toolCalls"));
        }
        if (message.size() <= 1) {
            return null;
        }
        JsonArray messages = new JsonArray();
        messages.add(message);
        return messages.toString();
    }

    private static boolean hasTextOutput(JsonObject outputs) {
        return StringUtils.isNotBlank(getString(outputs, "text"));
    }

    private static JsonObject buildToolSpanInput(JsonObject spanLabels) {
        return buildStructuredPayload(getString(spanLabels, "gcp.vertex.agent.tool_call_args"));
    }

    private static JsonObject buildToolSpanOutput(JsonObject spanLabels) {
        return buildStructuredPayload(getString(spanLabels, "gcp.vertex.agent.tool_response"));
    }

    /**
     * Returns null when the parsed value is null or JSON null; anything else is passed through
     * objectify to produce the node's object.
     */
    private static JsonObject buildStructuredPayload(String rawValue) {
        JsonElement element = MiraJSONUtils.parseNestedPayload(rawValue);
        element = MiraJSONUtils.sanitizeThoughtSignatures(element);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return MiraJSONUtils.objectify(element);
    }

    /**
     * Token counts come from span labels first. The response's usage_metadata supplies the total,
     * and supplies reasoning tokens only when the labels had none. A missing total is derived as
     * prompt plus completion, for example 120 + 30 = 150. Returns null when no count was found.
     */
    private static JsonObject buildUsageMetadata(JsonObject spanLabels) {
        JsonObject usage = new JsonObject();
        MiraJSONUtils.copyInteger(spanLabels, usage, "gen_ai.usage.input_tokens", "promptTokens");
        MiraJSONUtils.copyInteger(spanLabels, usage, "gen_ai.usage.output_tokens", "completionTokens");
        MiraJSONUtils.copyInteger(spanLabels, usage, "gen_ai.usage.experimental.reasoning_tokens", "reasoningTokens");

        JsonElement response = spanLabels == null ? null :
            MiraJSONUtils.parseNestedPayload(getString(spanLabels, "gcp.vertex.agent.llm_response"));
        JsonObject responseObject = asObject(response);
        JsonObject rawMetadata = responseObject != null && responseObject.has("usage_metadata")
            && responseObject.get("usage_metadata").isJsonObject()
            ? responseObject.getAsJsonObject("usage_metadata")
            : null;
        if (rawMetadata != null) {
            MiraJSONUtils.copyInteger(rawMetadata, usage, "total_token_count", "totalTokens");
            if (!usage.has("reasoningTokens")) {
                MiraJSONUtils.copyInteger(rawMetadata, usage, "thoughts_token_count", "reasoningTokens");
            }
        }
        if (!usage.has("totalTokens") && usage.has("promptTokens") && usage.has("completionTokens")) {
            usage.addProperty("totalTokens", usage.get("promptTokens").getAsInt() + usage.get("completionTokens").getAsInt());
        }
        return usage.size() > 0 ? usage : null;
    }

    /**
     * Adds reasoningTokens to the first direct child span whose name contains generate_content,
     * creating its usageMetadata when absent and overwriting any count already there. It depends
     * on the linking pass having filled children; event children fail the type check and are
     * skipped.
     */
    private static void propagateReasoningTokensToGenerateContentChild(JsonObject callLlmNode, JsonObject spanLabels) {
        Integer reasoningTokens = getReasoningTokens(spanLabels);
        if (reasoningTokens == null) {
            return;
        }

        JsonArray children = callLlmNode.getAsJsonArray("children");
        for (JsonElement childEl : children) {
            JsonObject child = asObject(childEl);
            if (child == null || !"span".equals(getString(child, "type"))) {
                continue;
            }
            if (isGenerateContentSpan(getString(child, "name"))) {
                JsonObject usageMetadata = child.has("usageMetadata")
                    && child.get("usageMetadata").isJsonObject()
                    ? child.getAsJsonObject("usageMetadata")
                    : new JsonObject();
                usageMetadata.addProperty("reasoningTokens", reasoningTokens);
                child.add("usageMetadata", usageMetadata);
                return;
            }
        }
    }

    /**
     * Uses the reasoning-token label when present. Any exception from reading it, such as a
     * non-numeric value, is swallowed and the response's usage_metadata.thoughts_token_count is
     * tried next. Returns null when neither yields an integer.
     */
    private static Integer getReasoningTokens(JsonObject spanLabels) {
        if (spanLabels == null) {
            return null;
        }

        try {
            if (spanLabels.has("gen_ai.usage.experimental.reasoning_tokens")
                && !spanLabels.get("gen_ai.usage.experimental.reasoning_tokens").isJsonNull()) {
                return spanLabels.get("gen_ai.usage.experimental.reasoning_tokens").getAsInt();
            }
        } catch (Exception ignored) {
        }

        JsonElement response = MiraJSONUtils.parseNestedPayload(getString(spanLabels, "gcp.vertex.agent.llm_response"));
        JsonObject responseObject = asObject(response);
        JsonObject usageMetadata = responseObject != null && responseObject.has("usage_metadata")
            && responseObject.get("usage_metadata").isJsonObject()
            ? responseObject.getAsJsonObject("usage_metadata")
            : null;
        if (usageMetadata == null) {
            return null;
        }

        try {
            return usageMetadata.has("thoughts_token_count") && !usageMetadata.get("thoughts_token_count").isJsonNull()
                ? usageMetadata.get("thoughts_token_count").getAsInt()
                : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds an event node from one log entry. The name is the event.name label or "event". The
     * timestamp appears only when parseTimestamp can read it. Severity, log name, sanitized
     * labels, resource and payload go under attributes, and the empty children array keeps the
     * event the same shape as span nodes.
     */
    private static JsonObject buildEvent(VertexLog log) {
        JsonObject event = new JsonObject();
        event.addProperty("type", "event");
        event.addProperty("name", StringUtils.defaultIfBlank(log.eventName, "event"));
        Instant timestamp = parseTimestamp(log.timestamp);
        if (timestamp != null) {
            event.addProperty("timestamp", timestamp.toString());
        }
        event.add("children", new JsonArray());

        JsonObject attributes = new JsonObject();
        MiraJSONUtils.putString(attributes, "severity", log.severity);
        MiraJSONUtils.putString(attributes, "logName", log.logName);
        if (log.labels != null && log.labels.size() > 0) {
            attributes.add("labels", MiraJSONUtils.sanitizeThoughtSignatures(log.labels));
        }
        if (log.resource != null && log.resource.size() > 0) {
            attributes.add("resource", MiraJSONUtils.sanitizeThoughtSignatures(log.resource));
        }
        if (log.payload != null && !log.payload.isJsonNull()) {
            attributes.add("payload", MiraJSONUtils.sanitizeThoughtSignatures(log.payload));
        }
        event.add("attributes", attributes);
        return event;
    }

    /**
     * Returns an empty list unless the input parses to a JSON array, and skips elements that are
     * not objects. The list is sorted by timestamp string with missing timestamps last, which is
     * the order every later log loop relies on.
     */
    private static List<VertexLog> parseLogs(String rawLogs) {
        List<VertexLog> out = new ArrayList<>();
        JsonElement element = MiraJSONUtils.parseJsonElement(rawLogs);
        if (element == null || !element.isJsonArray()) {
            return out;
        }
        for (JsonElement logEl : element.getAsJsonArray()) {
            JsonObject logObject = asObject(logEl);
            if (logObject == null) {
                continue;
            }
            VertexLog log = new VertexLog();
            log.timestamp = getString(logObject, "timestamp");
            log.severity = getString(logObject, "severity");
            log.logName = getString(logObject, "logName");
            // Lower-cased so it equals the lower-case hex produced by hexSpanId.
            log.spanId = StringUtils.lowerCase(getString(logObject, "spanId"));
            log.labels = logObject.has("labels") && logObject.get("labels").isJsonObject()
                ? logObject.getAsJsonObject("labels")
                : null;
            log.eventName = log.labels == null ? null : getString(log.labels, "event.name");
            log.resource = logObject.has("resource") && logObject.get("resource").isJsonObject()
                ? logObject.getAsJsonObject("resource")
                : null;
            // The payload is sanitized once here, so buildEvent and toMessage see the sanitized
            // form.
            log.payload = logObject.has("payload")
                ? MiraJSONUtils.sanitizeThoughtSignatures(logObject.get("payload"))
                : null;
            out.add(log);
        }
        out.sort(Comparator.comparing(a -> a.timestamp, Comparator.nullsLast(String::compareTo)));
        return out;
    }

    /**
     * With string content, the role comes only from the event name, so logs other than
     * system-message, user-message and choice events yield null. With object content, the
     * content's own role wins over the event-name role. Content that is neither a string nor an
     * object yields null.
     */
    private static JsonObject toMessage(VertexLog log) {
        if (log == null || log.payload == null || log.payload.isJsonNull()) {
            return null;
        }
        JsonObject payloadObject = asObject(log.payload);
        if (payloadObject == null || !payloadObject.has("content")) {
            return null;
        }
        JsonElement content = MiraJSONUtils.sanitizeThoughtSignatures(payloadObject.get("content"));
        if (content.isJsonPrimitive() && content.getAsJsonPrimitive().isString()) {
            String role = roleFromEventName(log.eventName);
            if (role == null) {
                return null;
            }
            JsonObject message = new JsonObject();
            message.addProperty("role", role);
            message.addProperty("text", content.getAsString());
            return message;
        }
        return contentToMessage(asObject(content), log.eventName);
    }

    /**
     * Parses the label value; anything but a JSON array gives an empty result. Each element is
     * converted with defaultRole as the last role fallback, and elements that carry no text or
     * tool data are dropped.
     */
    private static JsonArray messagesFromLabel(JsonObject spanLabels, String key, String defaultRole) {
        JsonArray out = new JsonArray();
        JsonElement raw = spanLabels == null ? null : MiraJSONUtils.parseNestedPayload(getString(spanLabels, key));
        if (raw == null || !raw.isJsonArray()) {
            return out;
        }
        for (JsonElement value : raw.getAsJsonArray()) {
            JsonObject message = contentToMessage(asObject(MiraJSONUtils.sanitizeThoughtSignatures(value)), null, defaultRole);
            if (message != null) {
                out.add(message);
            }
        }
        return out;
    }

    private static void appendAll(JsonArray target, JsonArray source) {
        for (JsonElement element : source) {
            target.add(element);
        }
    }

    private static JsonObject contentToMessage(JsonObject content, String eventName) {
        return contentToMessage(content, eventName, null);
    }

    /**
     * Role precedence: the content's role, then the event-name role, then defaultRole, normalized.
     * Text combines the top-level text or content field with each part's text or content, joined
     * by newlines. Example: {"role":"model","parts":[{"text":"a"},{"text":"b"}]} gives
     * {"role":"assistant","text":"a\nb"}. function_call parts become toolCalls and
     * function_response parts become toolOutputs.
     */
    private static JsonObject contentToMessage(JsonObject content, String eventName, String defaultRole) {
        if (content == null) {
            return null;
        }
        String role = normalizeRole(firstNonBlank(getString(content, "role"), roleFromEventName(eventName), defaultRole));
        if (role == null) {
            return null;
        }

        JsonObject message = new JsonObject();
        message.addProperty("role", role);

        JsonArray parts = content.has("parts") && content.get("parts").isJsonArray()
            ? content.getAsJsonArray("parts")
            : null;
        List<String> textParts = new ArrayList<>();
        JsonArray toolCalls = new JsonArray();
        JsonArray toolOutputs = new JsonArray();

        // Top-level text is listed before any part text, and within each source the text field is
        // preferred over content.
        String directText = firstNonBlank(getString(content, "text"), getString(content, "content"));
        if (StringUtils.isNotBlank(directText)) {
            textParts.add(directText);
        }

        if (parts != null) {
            for (JsonElement partEl : parts) {
                JsonObject part = asObject(partEl);
                if (part == null) {
                    continue;
                }
                String text = firstNonBlank(getString(part, "text"), getString(part, "content"));
                if (StringUtils.isNotBlank(text)) {
                    textParts.add(text);
                }

                JsonObject functionCall = part.has("function_call") && part.get("function_call").isJsonObject()
                    ? part.getAsJsonObject("function_call")
                    : null;
                if (functionCall != null) {
                    JsonObject toolCall = new JsonObject();
                    toolCall.addProperty("type", "function");
                    JsonObject function = new JsonObject();
                    MiraJSONUtils.putString(function, "name", getString(functionCall, "name"));
                    JsonElement args = functionCall.get("args");
                    if (args != null && !args.isJsonNull()) {
                        // String arguments are kept as they are so an already-encoded string is
                        // not encoded again; other argument values are serialized to a JSON
                        // string.
                        function.addProperty(
                            "arguments",
                            args.isJsonPrimitive() && args.getAsJsonPrimitive().isString()
                                ? args.getAsString()
                                : JSON.json(MiraJSONUtils.sanitizeThoughtSignatures(args))
                        );
                    }
                    toolCall.add("function", function);
                    toolCalls.add(toolCall);
                }

                JsonObject functionResponse = part.has("function_response") && part.get("function_response").isJsonObject()
                    ? part.getAsJsonObject("function_response")
                    : null;
                if (functionResponse != null) {
                    JsonObject toolOutput = new JsonObject();
                    toolOutput.addProperty("type", "function");
                    JsonObject function = new JsonObject();
                    MiraJSONUtils.putString(function, "name", getString(functionResponse, "name"));
                    toolOutput.add("function", function);
                    JsonElement response = functionResponse.get("response");
                    if (response != null && !response.isJsonNull()) {
                        toolOutput.add("output", MiraJSONUtils.sanitizeThoughtSignatures(response));
                    }
                    toolOutputs.add(toolOutput);
                }
            }
        }

        if (!textParts.isEmpty()) {
            message.addProperty("text", String.join("\n", textParts));
        }
        if (!toolCalls.isEmpty()) {
            message.add("toolCalls", toolCalls);
        }
        if (toolOutputs.size() > 0) {
            message.add("toolOutputs", toolOutputs);
        }
        // The role is always set, so size above 1 means at least one of text, toolCalls or
        // toolOutputs is present; a role-only message returns null.
        return message.size() > 1 ? message : null;
    }

    /**
     * A blank input gives an empty list. When parseJsonElement returns null, the whole raw string
     * becomes one message under defaultRole. An array yields one message per usable element, and a
     * single object yields at most one.
     */
    private static List<LLMClient.ChatMessage> toCommonMessages(String rawMessages, String defaultRole) {
        List<LLMClient.ChatMessage> out = new ArrayList<>();
        if (StringUtils.isBlank(rawMessages)) {
            return out;
        }

        JsonElement parsed = MiraJSONUtils.parseJsonElement(rawMessages);
        if (parsed == null) {
            out.add(new LLMClient.ChatMessage(defaultRole, rawMessages));
            return out;
        }
        if (parsed.isJsonArray()) {
            for (JsonElement messageEl : parsed.getAsJsonArray()) {
                LLMClient.ChatMessage message = toCommonMessage(asObject(messageEl), defaultRole);
                if (message != null) {
                    out.add(message);
                }
            }
            return out;
        }

        LLMClient.ChatMessage message = toCommonMessage(asObject(parsed), defaultRole);
        if (message != null) {
            out.add(message);
        }
        return out;
    }

    /**
     * Content is read from content, then text, then the newline-joined text of the parts.
     * toolOutputs are not carried over. A message with neither content nor tool calls is dropped.
     */
    private static LLMClient.ChatMessage toCommonMessage(JsonObject raw, String defaultRole) {
        if (raw == null) {
            return null;
        }
        String role = normalizeRole(firstNonBlank(getString(raw, "role"), defaultRole));
        if (role == null) {
            return null;
        }
        String content = firstNonBlank(getString(raw, "content"), getString(raw, "text"));
        if (StringUtils.isBlank(content)) {
            content = textFromParts(raw);
        }
        LLMClient.ChatMessage out = new LLMClient.ChatMessage(role, content);
        if (raw.has("toolCalls") && raw.get("toolCalls").isJsonArray() && !raw.getAsJsonArray("toolCalls").isEmpty()) {
            out.toolCalls = new ArrayList<>();
            for (JsonElement toolCallEl : raw.getAsJsonArray("toolCalls")) {
                LLMClient.AbstractToolCall toolCall = toCommonToolCall(asObject(toolCallEl));
                if (toolCall != null) {
                    out.toolCalls.add(toolCall);
                }
            }
        }
        return StringUtils.isNotBlank(content) || (out.toolCalls != null && !out.toolCalls.isEmpty()) ? out : null;
    }

    /**
     * Only entries of type "function" with a function object convert. Tool calls produced by
     * contentToMessage carry no "id" field, so their id here stays empty.
     */
    private static LLMClient.AbstractToolCall toCommonToolCall(JsonObject raw) {
        if (raw == null || !"function".equals(getString(raw, "type"))) {
            return null;
        }
        JsonObject functionInfo = raw.has("function") && raw.get("function").isJsonObject()
            ? raw.getAsJsonObject("function")
            : null;
        if (functionInfo == null) {
            return null;
        }
        LLMClient.FunctionToolCall toolCall = new LLMClient.FunctionToolCall();
        toolCall.id = getString(raw, "id");
        toolCall.function = new LLMClient.FunctionToolCallInfo();
        toolCall.function.name = getString(functionInfo, "name");
        toolCall.function.arguments = getString(functionInfo, "arguments");
        return toolCall;
    }

    /**
     * Joins the text (or content) of each object part with newlines; returns null when no part has
     * non-blank text.
     */
    private static String textFromParts(JsonObject raw) {
        JsonArray parts = raw.has("parts") && raw.get("parts").isJsonArray()
            ? raw.getAsJsonArray("parts")
            : null;
        if (parts == null) {
            return null;
        }
        List<String> texts = new ArrayList<>();
        for (JsonElement partEl : parts) {
            JsonObject part = asObject(partEl);
            if (part == null) {
                continue;
            }
            String text = firstNonBlank(getString(part, "text"), getString(part, "content"));
            if (StringUtils.isNotBlank(text)) {
                texts.add(text);
            }
        }
        return texts.isEmpty() ? null : String.join("\n", texts);
    }

    /**
     * Case-insensitive name match, so call_llm spans count through the "llm" substring. Spans with
     * other names still count when their labels carry a request model or llm_request.
     */
    private static boolean isLlmSpan(JsonObject span, JsonObject spanLabels) {
        String name = StringUtils.lowerCase(getString(span, "name"));
        return StringUtils.contains(name, "llm")
            || StringUtils.contains(name, "generate_content")
            || (spanLabels != null && (spanLabels.has("gen_ai.request.model") || spanLabels.has("gcp.vertex.agent.llm_request")));
    }

    /**
     * A span counts as a tool span by its name or by carrying tool-call argument or tool-response
     * labels.
     */
    private static boolean isToolSpan(String name, JsonObject spanLabels) {
        String normalizedName = StringUtils.lowerCase(name);
        return StringUtils.contains(normalizedName, "execute_tool")
            || (spanLabels != null && (spanLabels.has("gcp.vertex.agent.tool_call_args") || spanLabels.has("gcp.vertex.agent.tool_response")));
    }

    private static boolean isCallLlmSpan(String name) {
        return StringUtils.contains(StringUtils.lowerCase(name), "call_llm");
    }

    private static boolean isGenerateContentSpan(String name) {
        return StringUtils.contains(StringUtils.lowerCase(name), "generate_content");
    }

    private static boolean isUsageReportingSpan(String spanName) {
        return isGenerateContentSpan(spanName);
    }

    /**
     * An all-digit value is read as epoch milliseconds, e.g. "1700000000000"; anything else goes
     * through Instant.parse. Any failure, including a digit string too large for a long, returns
     * null. StringUtils.isNumeric rejects a leading minus sign, so negative values take the
     * Instant.parse path.
     */
    private static Instant parseTimestamp(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            if (StringUtils.isNumeric(value)) {
                return Instant.ofEpochMilli(Long.parseLong(value));
            }
            return Instant.parse(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Maps the three event names to roles; any other event name, or null, gives null.
     */
    private static String roleFromEventName(String eventName) {
        if ("gen_ai.system.message".equals(eventName)) {
            return "system";
        }
        if ("gen_ai.user.message".equals(eventName)) {
            return "user";
        }
        if ("gen_ai.choice".equals(eventName)) {
            return "assistant";
        }
        return null;
    }

    /**
     * "model" and "assistant" become "assistant", and "system" and "user" are matched without
     * regard to case. Any other role is just lowercased, so "Tool" becomes "tool".
     */
    private static String normalizeRole(String role) {
        if (role == null) {
            return null;
        }
        if ("model".equalsIgnoreCase(role) || "assistant".equalsIgnoreCase(role)) {
            return "assistant";
        }
        if ("system".equalsIgnoreCase(role)) {
            return "system";
        }
        if ("user".equalsIgnoreCase(role)) {
            return "user";
        }
        return role.toLowerCase();
    }

    // Span ids in trace data are decimal; log span ids are hex
    private static String hexSpanId(String value) {
        // Blank ids give null; at the lookup in buildTrace that finds no bucket, which
        // buildSpanNode treats as no logs.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            // For example "255" becomes "00000000000000ff". The result is lower case, left-padded
            // with zeros to the 16 hex digits of a 64-bit id.
            return StringUtils.leftPad(new BigInteger(value).toString(16), 16, '0');
        } catch (Exception ignored) {
            // A value that is not a decimal number, such as "1A2B", is only lowercased to "1a2b",
            // so ids that already arrive in hex still match.
            return StringUtils.lowerCase(value);
        }
    }

    private static JsonObject asObject(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonObject getNestedObject(JsonObject object, String key) {
        JsonElement el = object == null ? null : object.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    private static String getString(JsonObject object, String key) {
        return MiraJSONUtils.getString(object, key);
    }

    /**
     * Returns the first value with non-whitespace characters, or null when there is none;
     * firstNonBlank(" ", "a") gives "a".
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Public mutable fields filled by buildTrace. cleanInput and cleanOutput hold JSON arrays of
     * messages serialized to strings, or null when nothing was found.
     */
    public static final class TraceBuildResult {
        public JsonObject trace;
        public String cleanInput;
        public String cleanOutput;
        public String conversationId;

        /**
         * Serializes the tree with JSON.json, or returns null when no root span was found.
         */
        public String getTraceAsJson() {
            return trace == null ? null : JSON.json(trace);
        }

        /**
         * Converts cleanInput into common chat messages, with "user" as the role for entries that
         * lack one, then aggregates them.
         */
        public String getInputMessagesAsJson() {
            return MiraInteractionLogRowUtils.aggregateInputMessages(
                VertexReasoningEngineTraceUtils.toCommonMessages(cleanInput, "user")
            );
        }

        /**
         * Converts cleanOutput the same way, with "assistant" as the default role, then aggregates
         * the responses.
         */
        public String getResponseAsJson() {
            return MiraInteractionLogRowUtils.aggregateResponses(
                VertexReasoningEngineTraceUtils.toCommonMessages(cleanOutput, "assistant")
            );
        }
    }

    /**
     * One log entry as read by parseLogs. spanId is lower-cased, eventName comes from the
     * event.name label, and payload is already sanitized.
     */
    private static final class VertexLog {
        String timestamp;
        String severity;
        String logName;
        String spanId;
        String eventName;
        JsonObject labels;
        JsonObject resource;
        JsonElement payload;
    }

}
