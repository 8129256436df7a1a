/*
 * Stores and serves JSON traces of cobuild runs. appendRunTrace loads the stored record for a run
 * and makes sure its trace is a COBUILD_RUN span node, wrapping any older non-run trace as the
 * first child. It then appends a sanitized copy of the new LLM mesh span as a child, widens the
 * run's begin, end and duration, and saves the record. The read methods load records, drop those
 * whose owner does not match the caller, sanitize them and remove top-level input/output keys down
 * the children chain. The conversation variant wraps each accessible run node under one
 * COBUILD_CONVERSATION span. Sanitizing removes the completionQuery and completionResponse
 * attributes and reduces tool schemas to tool names unless a configuration property disables that.
 * It also moves reasoning from completion query attributes into a REASONING artifact on the LLM
 * call child's outputs. Static helpers build tool-call spans and attach reasoning to live spans
 * before they are serialized.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.CobuildDAO;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceObservation;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CobuildTraceRecord;
import com.daltetra.dip.server.cobuild.protocol.CobuildFrontendToBackendPayload.ToolResultPayload;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayToolCall;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildTraceService {
    /**
     * findDirectChildSpan looks up this name among the direct children of a completion query span,
     * both on live spans and on serialized JSON, to find where a reasoning artifact goes.
     */
    public static final String LLM_GATEWAY_CALL_SPAN_NAME = "DKU_LLM_GATEWAY_LLM_CALL";
    /**
     * Marks the span that attachReasoning and the sanitizer treat as the owner of reasoning; on
     * live spans it is found by a depth-first search.
     */
    public static final String LLM_GATEWAY_COMPLETION_QUERY_SPAN_NAME = "DKU_LLM_GATEWAY_COMPLETION_QUERY";

    /**
     * isRunNode recognizes a run wrapper only when the name is this value and the type is "span".
     */
    private static final String RUN_TRACE_NAME = "COBUILD_RUN";
    private static final String TRACE_TYPE_SPAN = "span";
    private static final String TRACE_CHILDREN_KEY = "children";
    private static final String TRACE_ATTRIBUTES_KEY = "attributes";
    private static final String TRACE_BEGIN_KEY = "begin";
    private static final String TRACE_END_KEY = "end";
    private static final String TRACE_DURATION_KEY = "duration";
    /**
     * Counted in Java chars rather than bytes; only string values longer than this are replaced by
     * compactTraceJsonElement.
     */
    private static final int MAX_TRACE_STRING_CHARS = 4096;

    @Autowired
    private CobuildDAO cobuildDAO;

    /**
     * A null trace is a no-op. Any exception while loading, merging or saving is logged and
     * swallowed, so a tracing failure never reaches the caller.
     */
    public void appendRunTrace(String projectKey, String conversationId, String runId, String ownerLogin, @Nullable LLMMeshTraceSpan trace) {
        if (trace == null) {
            return;
        }
        try {
            CobuildTraceRecord record = cobuildDAO.getCobuildTrace(projectKey, conversationId, runId, false);
            // The first append for a run starts a fresh record.
            if (record == null) {
                record = new CobuildTraceRecord();
            }
            // Identity fields are overwritten on each append, so ownerLogin is the login from the
            // latest append, and that value is what canAccess later checks.
            record.ownerLogin = ownerLogin;
            record.projectKey = projectKey;
            record.conversationId = conversationId;
            record.runId = runId;

            // When record.trace is already a run node it is repaired and reused as is; otherwise
            // it is wrapped or replaced by a new run node.
            JsonObject runTrace = ensureRunTrace(record.trace, runId);
            // appendChildTrace sanitizes the child again and extends the run's timing to cover it.
            appendChildTrace(runTrace, sanitizeCobuildTrace(JSON.toJsonObject(trace)));
            // The whole run tree is sanitized again before saving, which also cleans any legacy
            // child that ensureRunTrace wrapped unsanitized.
            record.trace = sanitizeCobuildTrace(runTrace);
            cobuildDAO.saveCobuildTrace(projectKey, conversationId, runId, record);
        } catch (Exception e) {
            logger.warn("Failed to persist cobuild trace projectKey=" + projectKey + " conversationId=" + conversationId + " runId=" + runId, e);
        }
    }

    /**
     * Returns null in three cases: no record, a record without a trace, or an owner mismatch. The
     * caller cannot tell these cases apart.
     */
    public @Nullable JsonObject getTraceExplorerPayload(AuthCtx authCtx, String projectKey, String conversationId, String runId) throws IOException {
        CobuildTraceRecord record = cobuildDAO.getCobuildTrace(projectKey, conversationId, runId, true);
        if (record == null || record.trace == null || !canAccess(authCtx, record)) {
            return null;
        }
        // The stored trace is sanitized on read as well, so records saved before the current
        // sanitizing rules are still returned cleaned.
        return stripTopLevelInputOutputAliases(sanitizeCobuildTrace((JsonObject) JSON.deepCopy(record.trace)));
    }

    public @Nullable JsonObject getConversationTraceExplorerPayload(AuthCtx authCtx, String projectKey, String conversationId) throws IOException {
        return getConversationTraceExplorerPayload(authCtx, projectKey, conversationId, null);
    }

    public @Nullable JsonObject getConversationTraceExplorerPayload(AuthCtx authCtx, String projectKey, String conversationId, @Nullable Integer maxRuns) throws IOException {
        // A null maxRuns means no limit, and a negative value is clamped to 0, which yields null
        // right away.
        int effectiveMaxRuns = maxRuns == null ? Integer.MAX_VALUE : Math.max(0, maxRuns);
        if (effectiveMaxRuns == 0) {
            return null;
        }
        // At this point effectiveMaxRuns is at least 1, so the DAO is asked for at most that many
        // run ids. Example: maxRuns=3 lists up to 3 ids.
        int listMaxRuns = effectiveMaxRuns == Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(1, effectiveMaxRuns);
        List<String> runIds = cobuildDAO.listCobuildTraceRunIds(projectKey, conversationId, listMaxRuns);
        if (runIds.isEmpty()) {
            return null;
        }

        List<JsonObject> traces = new ArrayList<>();
        for (String runId : runIds) {
            CobuildTraceRecord record = cobuildDAO.getCobuildTrace(projectKey, conversationId, runId, true);
            // Inaccessible or empty records are skipped without fetching replacements. Example: if
            // 1 of 3 listed runs belongs to another owner, only 2 runs are returned.
            if (record == null || record.trace == null || !canAccess(authCtx, record)) {
                continue;
            }
            JsonObject runNode = toRunNode(record);
            traces.add(runNode);
            // Stops once effectiveMaxRuns accessible runs are collected. This never triggers
            // before the listed ids run out, because the list is already capped to that size.
            if (traces.size() == effectiveMaxRuns) {
                break;
            }
        }
        if (traces.isEmpty()) {
            return null;
        }
        // Present runs in chronological order
        Collections.reverse(traces);

        JsonObject conversationTrace = new JsonObject();
        conversationTrace.addProperty("type", TRACE_TYPE_SPAN);
        conversationTrace.addProperty("name", "COBUILD_CONVERSATION");

        JsonObject attributes = new JsonObject();
        attributes.addProperty("projectKey", projectKey);
        attributes.addProperty("conversationId", conversationId);
        // Counts only the runs that passed the access check, not the ids the DAO listed.
        attributes.addProperty("runs", traces.size());
        conversationTrace.add("attributes", attributes);

        JsonArray children = new JsonArray();
        traces.forEach(children::add);
        conversationTrace.add("children", children);
        // The run children were already stripped in toRunNode; this call mainly affects the new
        // conversation node itself.
        return stripTopLevelInputOutputAliases(conversationTrace);
    }

    /**
     * Records with no ownerLogin are readable by any caller; otherwise the caller's identifier
     * must match exactly, case included.
     */
    private static boolean canAccess(AuthCtx authCtx, CobuildTraceRecord record) {
        return record.ownerLogin == null || record.ownerLogin.equals(authCtx.getIdentifier());
    }

    /**
     * Starts a span named "COBUILD_TOOL_CALL : <tool name>" and records the request id, the tool
     * name and the arguments. Null arguments are recorded as an empty parameters object. The
     * caller is expected to finish the span with one of the two completion methods below.
     */
    public static LLMMeshTraceSpan startToolCallSpan(CobuildGatewayToolCall toolCall) {
        LLMMeshTraceSpan toolSpan = LLMMeshTraceSpan.start("COBUILD_TOOL_CALL : %s".formatted(toolCall.name));
        JsonObject toolInput = new JsonObject();
        toolInput.addProperty("requestId", toolCall.id);
        toolInput.addProperty("tool", toolCall.name);
        toolInput.add("parameters", toolCall.args != null ? toolCall.args : new JsonObject());
        toolSpan.setInput("input", toolInput);
        return toolSpan;
    }

    /**
     * The error text is written twice, inside output and at the top level of outputs. The result
     * passes through compactTraceJsonElement, so long strings become preview objects and the
     * stored span does not grow with large tool results.
     */
    public static void completeToolCallSpanSuccess(LLMMeshTraceSpan toolSpan, ToolResultPayload toolResultPayload) {
        JsonObject outputPayload = new JsonObject();
        outputPayload.addProperty("ok", toolResultPayload.ok);
        if (toolResultPayload.error != null) {
            outputPayload.addProperty("error", toolResultPayload.error);
        }
        if (toolResultPayload.result != null) {
            outputPayload.add("result", compactTraceJsonElement(toolResultPayload.result));
        }
        JsonObject outputs = new JsonObject();
        outputs.add("output", outputPayload);
        if (toolResultPayload.error != null) {
            outputs.addProperty("error", toolResultPayload.error);
        }
        toolSpan.outputs = outputs;
    }

    /**
     * Records ok=false and the exception message. With Gson, a null message is stored as a JSON
     * null under "error".
     */
    public static void completeToolCallSpanFailure(LLMMeshTraceSpan toolSpan, Exception e) {
        JsonObject outputPayload = new JsonObject();
        outputPayload.addProperty("ok", false);
        JsonObject outputs = new JsonObject();
        outputs.add("output", outputPayload);
        outputs.addProperty("error", e.getMessage());
        toolSpan.outputs = outputs;
    }

    /**
     * Builds a run node from a stored record. It reuses the sanitized trace when it is already a
     * COBUILD_RUN span; otherwise it wraps the trace as the only child of a new run span.
     * Attributes are created if missing.
     */
    private JsonObject toRunNode(CobuildTraceRecord record) {
        JsonObject copiedTrace = stripTopLevelInputOutputAliases(sanitizeCobuildTrace((JsonObject) JSON.deepCopy(record.trace)));
        JsonObject runNode;
        if (isRunNode(copiedTrace)) {
            runNode = copiedTrace;
        } else {
            runNode = new JsonObject();
            runNode.addProperty("type", TRACE_TYPE_SPAN);
            runNode.addProperty("name", RUN_TRACE_NAME);
            JsonArray children = new JsonArray();
            children.add(copiedTrace);
            runNode.add("children", children);
        }

        JsonObject attributes;
        if (runNode.has(TRACE_ATTRIBUTES_KEY) && runNode.get(TRACE_ATTRIBUTES_KEY).isJsonObject()) {
            attributes = runNode.getAsJsonObject(TRACE_ATTRIBUTES_KEY);
        } else {
            attributes = new JsonObject();
            runNode.add(TRACE_ATTRIBUTES_KEY, attributes);
        }
        // runId comes from the record and overrides any runId already in the stored attributes.
        // outcome and message are added only when they are non-blank.
        attributes.addProperty("runId", record.runId);
        if (StringUtils.isNotBlank(record.outcome)) {
            attributes.addProperty("outcome", record.outcome);
        }
        if (StringUtils.isNotBlank(record.message)) {
            attributes.addProperty("message", record.message);
        }
        return runNode;
    }

    /**
     * Matching needs both the type and the name, so a span that only has the COBUILD_RUN name but
     * no "span" type is still wrapped.
     */
    private static boolean isRunNode(JsonObject trace) {
        return trace.has("type")
            && TRACE_TYPE_SPAN.equals(trace.get("type").getAsString())
            && trace.has("name")
            && RUN_TRACE_NAME.equals(trace.get("name").getAsString());
    }

    /**
     * Normalizes the stored trace into a run node. An existing run node has a missing or malformed
     * children array or attributes object replaced, and its runId restamped. Anything else gets a
     * new run node.
     */
    private static JsonObject ensureRunTrace(@Nullable JsonObject existingTrace, String runId) {
        if (existingTrace != null && isRunNode(existingTrace)) {
            if (!existingTrace.has(TRACE_CHILDREN_KEY) || !existingTrace.get(TRACE_CHILDREN_KEY).isJsonArray()) {
                existingTrace.add(TRACE_CHILDREN_KEY, new JsonArray());
            }
            if (!existingTrace.has(TRACE_ATTRIBUTES_KEY) || !existingTrace.get(TRACE_ATTRIBUTES_KEY).isJsonObject()) {
                existingTrace.add(TRACE_ATTRIBUTES_KEY, new JsonObject());
            }
            existingTrace.getAsJsonObject(TRACE_ATTRIBUTES_KEY).addProperty("runId", runId);
            return existingTrace;
        }

        JsonObject runTrace = new JsonObject();
        runTrace.addProperty("type", TRACE_TYPE_SPAN);
        runTrace.addProperty("name", RUN_TRACE_NAME);
        JsonObject attributes = new JsonObject();
        attributes.addProperty("runId", runId);
        runTrace.add(TRACE_ATTRIBUTES_KEY, attributes);
        runTrace.add(TRACE_CHILDREN_KEY, new JsonArray());

        // A pre-existing trace that is not a run node gets wrapped as the first child
        if (existingTrace != null) {
            // The wrapped legacy trace also widens the new run's timing through appendChildTrace.
            appendChildTrace(runTrace, existingTrace);
        }
        return runTrace;
    }

    /**
     * Requires runTrace to hold a children array, which ensureRunTrace guarantees for the traces
     * it returns.
     */
    private static void appendChildTrace(JsonObject runTrace, JsonObject childTrace) {
        JsonObject sanitizedChildTrace = sanitizeCobuildTrace(childTrace);
        runTrace.getAsJsonArray(TRACE_CHILDREN_KEY).add(sanitizedChildTrace);
        updateRunTraceTiming(runTrace, sanitizedChildTrace);
    }

    /**
     * Works on live span objects before serialization. Null reasoning parts are dropped, and
     * nothing changes if none remain or no completion query span is found.
     */
    public static void attachReasoning(@Nullable LLMMeshTraceSpan trace, @Nullable List<String> reasoning) {
        if (trace == null || reasoning == null || reasoning.isEmpty()) {
            return;
        }

        LLMMeshTraceSpan completionQuerySpan = findCompletionQuerySpan(trace);
        if (completionQuerySpan == null) {
            return;
        }

        JsonArray reasoningArray = new JsonArray();
        for (String reasoningPart : reasoning) {
            if (reasoningPart != null) {
                reasoningArray.add(reasoningPart);
            }
        }
        if (reasoningArray.isEmpty()) {
            return;
        }

        // The preferred target is the LLM call span directly under the completion query. The
        // reasoning becomes a REASONING artifact in that span's outputs.
        LLMMeshTraceSpan llmCallSpan = findDirectChildSpan(completionQuerySpan, LLM_GATEWAY_CALL_SPAN_NAME);
        if (llmCallSpan != null) {
            // A missing or JSON-null outputs value is replaced by a new object, so the artifact is
            // actually attached to the span.
            JsonObject llmCallOutputs = llmCallSpan.outputs != null && !llmCallSpan.outputs.isJsonNull()
                ? llmCallSpan.outputs
                : new JsonObject();
            if (llmCallSpan.outputs == null || llmCallSpan.outputs.isJsonNull()) {
                llmCallSpan.outputs = llmCallOutputs;
            }
            appendReasoningArtifact(llmCallOutputs, reasoningArray);
            return;
        }

        // No LLM call span yet: keep reasoning on the completion query span attributes
        JsonObject attributes = completionQuerySpan.attributes != null ? completionQuerySpan.attributes : new JsonObject();
        if (completionQuerySpan.attributes == null) {
            completionQuerySpan.attributes = attributes;
        }
        // JsonObject.add replaces an earlier reasoning array. moveReasoningToLlmCallSpanIfNeeded
        // later moves this array when the serialized trace has an LLM call child.
        attributes.add("reasoning", reasoningArray);
    }

    /**
     * Depth-first and pre-order: the span itself is tested first, then each child subtree in
     * order, and the first match wins.
     */
    private static @Nullable LLMMeshTraceSpan findCompletionQuerySpan(LLMMeshTraceSpan trace) {
        if (trace == null) {
            return null;
        }
        if (LLM_GATEWAY_COMPLETION_QUERY_SPAN_NAME.equals(trace.name)) {
            return trace;
        }
        for (LLMMeshTraceObservation child : trace.children) {
            if (child instanceof LLMMeshTraceSpan childSpan) {
                LLMMeshTraceSpan found = findCompletionQuerySpan(childSpan);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Turns each non-null reasoning element into a TEXT part, with strings taken as they are and
     * other JSON serialized. All parts go into one REASONING artifact appended to the artifacts
     * array. A non-array artifacts value is replaced by a new array.
     */
    private static void appendReasoningArtifact(JsonObject completionResponse, JsonArray reasoningArray) {
        JsonArray reasoningParts = new JsonArray();
        for (JsonElement reasoningPart : reasoningArray) {
            if (reasoningPart == null || reasoningPart.isJsonNull()) {
                continue;
            }
            JsonObject part = new JsonObject();
            part.addProperty("type", "TEXT");
            if (reasoningPart.isJsonPrimitive() && reasoningPart.getAsJsonPrimitive().isString()) {
                part.addProperty("text", reasoningPart.getAsString());
            } else {
                part.addProperty("text", JSON.json(reasoningPart));
            }
            reasoningParts.add(part);
        }
        if (reasoningParts.isEmpty()) {
            return;
        }

        JsonArray artifacts = completionResponse.has("artifacts") && completionResponse.get("artifacts").isJsonArray()
            ? completionResponse.getAsJsonArray("artifacts")
            : new JsonArray();
        if (!completionResponse.has("artifacts") || !completionResponse.get("artifacts").isJsonArray()) {
            completionResponse.add("artifacts", artifacts);
        }

        JsonObject reasoningArtifact = new JsonObject();
        reasoningArtifact.addProperty("type", "REASONING");
        reasoningArtifact.addProperty("name", "Reasoning");
        reasoningArtifact.add("parts", reasoningParts);
        artifacts.add(reasoningArtifact);
    }

    /**
     * Only direct children are searched, and the first span with a matching name is returned.
     */
    private static @Nullable LLMMeshTraceSpan findDirectChildSpan(LLMMeshTraceSpan span, String childName) {
        if (span == null || span.children == null) {
            return null;
        }
        for (LLMMeshTraceObservation child : span.children) {
            if (child instanceof LLMMeshTraceSpan childSpan
                && childSpan.name != null
                && childName.equals(childSpan.name)) {
                return childSpan;
            }
        }
        return null;
    }

    /**
     * Widens the run interval to include the child: the earliest begin and the latest end are
     * kept, and the duration in milliseconds is recomputed and clamped at 0. Example: the run
     * spans seconds 5–7 and a child spans seconds 3–6, so begin moves to 3, end stays at 7 and
     * duration becomes 4000.
     */
    private static void updateRunTraceTiming(JsonObject runTrace, JsonObject childTrace) {
        Instant childBegin = parseInstant(childTrace, TRACE_BEGIN_KEY);
        Instant childEnd = parseInstant(childTrace, TRACE_END_KEY);
        // A child with no parseable begin or end leaves the run timing unchanged.
        if (childBegin == null && childEnd == null) {
            return;
        }

        Instant currentBegin = parseInstant(runTrace, TRACE_BEGIN_KEY);
        Instant currentEnd = parseInstant(runTrace, TRACE_END_KEY);
        if (childBegin != null && (currentBegin == null || childBegin.isBefore(currentBegin))) {
            runTrace.addProperty(TRACE_BEGIN_KEY, childBegin.toString());
            currentBegin = childBegin;
        }
        if (childEnd != null && (currentEnd == null || childEnd.isAfter(currentEnd))) {
            runTrace.addProperty(TRACE_END_KEY, childEnd.toString());
            currentEnd = childEnd;
        }

        if (currentBegin != null && currentEnd != null) {
            runTrace.addProperty(TRACE_DURATION_KEY, Math.max(0L, currentEnd.toEpochMilli() - currentBegin.toEpochMilli()));
        }
    }

    /**
     * Values must be ISO-8601 instants as accepted by Instant.parse. Missing, non-primitive or
     * unparseable values give null, so that bound is ignored.
     */
    private static @Nullable Instant parseInstant(JsonObject trace, String key) {
        if (!trace.has(key) || !trace.get(key).isJsonPrimitive()) {
            return null;
        }
        try {
            return Instant.parse(trace.get(key).getAsString());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Mutates the tree in place. It removes "input" and "output" only from each node reached
     * through the children arrays; the same keys nested elsewhere, such as inside attributes, are
     * kept.
     */
    private static JsonObject stripTopLevelInputOutputAliases(JsonObject trace) {
        if (trace == null) {
            return null;
        }
        trace.remove("input");
        trace.remove("output");
        if (trace.has(TRACE_CHILDREN_KEY) && trace.get(TRACE_CHILDREN_KEY).isJsonArray()) {
            for (JsonElement child : trace.getAsJsonArray(TRACE_CHILDREN_KEY)) {
                if (child.isJsonObject()) {
                    stripTopLevelInputOutputAliases(child.getAsJsonObject());
                }
            }
        }
        return trace;
    }

    /**
     * Returns the processed result of JSON.deepCopy instead of modifying the argument, so callers
     * must use the return value.
     */
    private static JsonObject sanitizeCobuildTrace(JsonObject trace) {
        if (trace == null) {
            return null;
        }
        JsonObject sanitized = (JsonObject) JSON.deepCopy(trace);
        stripDuplicatedCompletionPayloads(sanitized);
        return sanitized;
    }

    /**
     * Walks every object and array in the tree, not just span nodes, so a nested attributes object
     * anywhere is also cleaned.
     */
    private static void stripDuplicatedCompletionPayloads(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // The reasoning is moved before the completion attributes are cleaned and before the
            // children are visited.
            moveReasoningToLlmCallSpanIfNeeded(object);
            if (object.has(TRACE_ATTRIBUTES_KEY) && object.get(TRACE_ATTRIBUTES_KEY).isJsonObject()) {
                JsonObject attributes = object.getAsJsonObject(TRACE_ATTRIBUTES_KEY);
                attributes.remove("completionQuery");
                attributes.remove("completionResponse");
                // The configuration property is read again for each object that has attributes.
                compactCompletionQuerySettingsTools(attributes, shouldKeepFullCompletionQueryTools());
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                stripDuplicatedCompletionPayloads(entry.getValue());
            }
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                stripDuplicatedCompletionPayloads(child);
            }
        }
    }

    /**
     * Counterpart, for serialized JSON, of the attributes fallback in attachReasoning. The move
     * happens only for a completion query span that has a non-empty reasoning array and a direct
     * LLM call child. Otherwise the reasoning stays in the attributes.
     */
    private static void moveReasoningToLlmCallSpanIfNeeded(JsonObject span) {
        if (!isCompletionQuerySpan(span)) {
            return;
        }
        JsonObject attributes = span.has(TRACE_ATTRIBUTES_KEY) && span.get(TRACE_ATTRIBUTES_KEY).isJsonObject()
            ? span.getAsJsonObject(TRACE_ATTRIBUTES_KEY)
            : null;
        if (attributes == null || !attributes.has("reasoning") || !attributes.get("reasoning").isJsonArray()) {
            return;
        }

        JsonArray reasoning = attributes.getAsJsonArray("reasoning");
        if (reasoning.isEmpty()) {
            return;
        }

        JsonObject llmCallSpan = findDirectChildSpan(span, LLM_GATEWAY_CALL_SPAN_NAME);
        if (llmCallSpan == null) {
            return;
        }

        JsonObject llmCallOutputs = llmCallSpan.has("outputs") && llmCallSpan.get("outputs").isJsonObject()
            ? llmCallSpan.getAsJsonObject("outputs")
            : new JsonObject();
        if (!llmCallSpan.has("outputs") || !llmCallSpan.get("outputs").isJsonObject()) {
            llmCallSpan.add("outputs", llmCallOutputs);
        }
        appendReasoningArtifact(llmCallOutputs, reasoning);
        // Removing the array after the move means that sanitizing the same trace again, which
        // happens several times per append, does not add duplicate artifacts.
        attributes.remove("reasoning");
    }

    // Replaces full tool schemas in the completion query settings with just the tool names
    static void compactCompletionQuerySettingsTools(JsonObject attributes, boolean keepFullToolSchemas) {
        if (keepFullToolSchemas) {
            return;
        }
        if (attributes == null || !attributes.has("completionQuerySettings") || !attributes.get("completionQuerySettings").isJsonObject()) {
            return;
        }
        JsonObject settings = attributes.getAsJsonObject("completionQuerySettings");
        if (!settings.has("tools") || !settings.get("tools").isJsonArray()) {
            return;
        }

        JsonArray toolNames = new JsonArray();
        for (JsonElement tool : settings.getAsJsonArray("tools")) {
            if (tool == null || tool.isJsonNull()) {
                continue;
            }
            toolNames.add(new JsonPrimitive(extractToolName(tool)));
        }
        settings.add("tools", toolNames);
    }

    /**
     * Name resolution order: a plain string, then function.name, then a top-level name, and
     * finally the tool's serialized JSON as a fallback.
     */
    private static String extractToolName(JsonElement tool) {
        if (tool.isJsonPrimitive() && tool.getAsJsonPrimitive().isString()) {
            return tool.getAsString();
        }
        if (!tool.isJsonObject()) {
            return JSON.json(tool);
        }
        JsonObject toolObject = tool.getAsJsonObject();
        if (toolObject.has("function") && toolObject.get("function").isJsonObject()) {
            JsonObject function = toolObject.getAsJsonObject("function");
            if (function.has("name") && function.get("name").isJsonPrimitive() && function.get("name").getAsJsonPrimitive().isString()) {
                return function.get("name").getAsString();
            }
        }
        if (toolObject.has("name") && toolObject.get("name").isJsonPrimitive() && toolObject.get("name").getAsJsonPrimitive().isString()) {
            return toolObject.get("name").getAsString();
        }
        return JSON.json(tool);
    }

    /**
     * The property defaults to false, and runtime errors while reading it also give false, so tool
     * schemas are compacted unless the property is explicitly enabled.
     */
    private static boolean shouldKeepFullCompletionQueryTools() {
        try {
            return ApplicationConfigurator.getProperty("dku.cobuild.trace.keepFullCompletionQueryTools", false);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The name must be a JSON string; a non-string name never matches.
     */
    private static boolean isCompletionQuerySpan(JsonObject span) {
        return span.has("name")
            && span.get("name").isJsonPrimitive()
            && span.get("name").getAsJsonPrimitive().isString()
            && LLM_GATEWAY_COMPLETION_QUERY_SPAN_NAME.equals(span.get("name").getAsString());
    }

    /**
     * Serialized-JSON counterpart of the live-span lookup. Non-object children are skipped, and
     * the first child whose name equals childName is returned.
     */
    private static @Nullable JsonObject findDirectChildSpan(JsonObject span, String childName) {
        if (!span.has(TRACE_CHILDREN_KEY) || !span.get(TRACE_CHILDREN_KEY).isJsonArray()) {
            return null;
        }
        for (JsonElement child : span.getAsJsonArray(TRACE_CHILDREN_KEY)) {
            if (!child.isJsonObject()) {
                continue;
            }
            JsonObject childObject = child.getAsJsonObject();
            if (childObject.has("name") && childName.equals(childObject.get("name").getAsString())) {
                return childObject;
            }
        }
        return null;
    }

    // Recursively copies the element, replacing overly long strings with a truncated preview
    private static JsonElement compactTraceJsonElement(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return element;
        }
        if (element.isJsonPrimitive()) {
            if (element.getAsJsonPrimitive().isString()) {
                String value = element.getAsString();
                if (value.length() > MAX_TRACE_STRING_CHARS) {
                    JsonObject truncated = new JsonObject();
                    truncated.addProperty("preview", value.substring(0, MAX_TRACE_STRING_CHARS));
                    truncated.addProperty("truncated", true);
                    truncated.addProperty("originalBytes", value.getBytes(StandardCharsets.UTF_8).length);
                    return truncated;
                }
            }
            return element;
        }
        if (element.isJsonArray()) {
            JsonArray compacted = new JsonArray();
            for (JsonElement child : element.getAsJsonArray()) {
                compacted.add(compactTraceJsonElement(child));
            }
            return compacted;
        }
        if (element.isJsonObject()) {
            JsonObject compacted = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                compacted.add(entry.getKey(), compactTraceJsonElement(entry.getValue()));
            }
            return compacted;
        }
        return element;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.trace");
}
