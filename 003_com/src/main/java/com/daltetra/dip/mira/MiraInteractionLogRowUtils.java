/*
 * Static helpers that turn LLM-Mesh trace spans into rows of the common interaction-log schema.
 * reconstructTraceTreesByTraceId groups flat spans by their traceId attribute and links them
 * through spanId/parentSpanId into one tree per trace, under a synthetic "Start" node.
 * getRowOfCommonSchema takes a trace id and a root span and fills a Row from its attributes,
 * inputs and outputs, with getRawTraceInputMessages extracting the input chat messages. The
 * duration, parsing and JSON-serialisation helpers are standalone utilities. The only shared state
 * is the logger.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

/**
 * Final class with a private constructor, so it only serves as a holder for static methods.
 */
public final class MiraInteractionLogRowUtils {

    private MiraInteractionLogRowUtils(){
        // empty
    }


    /**
     * Collection of attribute keys read from the span metadata
     */
    public static final class LLMMeshTraceMIRAReservedNames{
        public static final String AGENT_VERSION = "agentVersion";
        public static final String AGENT_ID = "agentId";
        public static final String USER_ID = "userId";
        public static final String CONVERSATION_ID = "conversationId";
        /**
         * Holds a child span's link to its parent; the tree rebuild matches it against another
         * span's SPAN_ID value within the same trace.
         */
        public static final String PARENT_SPAN_ID = "parentSpanId";
        public static final String SPAN_ID = "spanId";
        public static final String TRACE_ID = "traceId";
        /**
         * Snake-case key, unlike the others; its value is copied unchanged into the common
         * LOG_TIME column.
         */
        public static final String LOG_TIME = "log_time";
    }

    /**
     * Both strings are parsed as ISO date-times with UTC passed as the zone. A null or unparsable
     * bound yields null, not zero, so callers can tell "unknown" apart from an instantaneous span.
     */
    @Nullable
    public static Long computeDurationMillis(
            @Nullable final String beginTime,
            @Nullable final String endTime) {
        Long beginEpochMillis = DKUDateUtils.parseIsoDateTimeToEpochMillisOrNull(beginTime, ZoneOffset.UTC);
        Long endEpochMillis = DKUDateUtils.parseIsoDateTimeToEpochMillisOrNull(endTime, ZoneOffset.UTC);
        if (beginEpochMillis == null || endEpochMillis == null) {
            return null;
        }
        // Delegates to the Instant overload so that the negative-duration rule is applied in one
        // place.
        return computeDurationMillis(Instant.ofEpochMilli(beginEpochMillis),
                Instant.ofEpochMilli(endEpochMillis));
    }

    @Nullable
    public static Long computeDurationMillis(
            @Nullable final OffsetDateTime beginTime,
            @Nullable final OffsetDateTime endTime) {
        if (beginTime == null || endTime == null) {
            return null;
        }
        return computeDurationMillis(beginTime.toInstant(), endTime.toInstant());
    }

    /**
     * End before begin gives null; for example, begin 10:00:05 and end 10:00:02 give -3000 ms, and
     * null is returned. Equal instants give 0. Duration.toMillis throws ArithmeticException if the
     * span is too large for a long.
     */
    @Nullable
    public static Long computeDurationMillis(
            @Nullable final Instant begin,
            @Nullable final Instant end) {
        if (begin == null || end == null) {
            return null;
        }
        long durationMillis = Duration.between(begin, end).toMillis();
        return durationMillis < 0L ? null : durationMillis;
    }

    /**
     * Long.parseLong does not trim, so " 42" fails and returns null, as do "abc" and values beyond
     * the long range. Null, empty or whitespace-only input returns null before parsing is
     * attempted.
     */
    @Nullable
    public static Long parseLong(@Nullable final String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Conversation id given to an OpenTelemetry trace that reports none: one conversation per
     * trace, keyed by its trace id.
     */
    public static String syntheticOtelConversationId(String traceId) {
        // Plain concatenation: traceId "abc" gives "otel-trace-abc", and a null traceId gives
        // "otel-trace-null".
        return "otel-trace-" + traceId;
    }

    /**
     * Returns the first argument that is neither null nor whitespace-only; for example, (null, "
     * ", "x") returns "x". A null array, an empty array or all-blank values give null.
     */
    @Nullable
    public static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * An empty list returns null rather than "[]", so the column stays empty when there are no
     * messages.
     */
    @Nullable
    public static String aggregateInputMessages(@Nullable final List<LLMClient.ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        return JSON.jsonUnescapeHtml(messages);
    }

    /**
     * Wraps the text as one assistant message; because aggregateResponses is given a single
     * element, the result is a JSON object, not an array.
     */
    @Nullable
    public static String toSingleAssistantResponse(@Nullable final String content) {
        if (StringUtils.isBlank(content)) {
            return null;
        }
        return aggregateResponses(List.of(new LLMClient.ChatMessage("assistant", content)));
    }

    @Nullable
    public static String toSingleAssistantResponse(final LLMClient.@Nullable ChatMessage response) {
        if (response == null) {
            return null;
        }
        return aggregateResponses(List.of(response));
    }

    /**
     * Each string becomes its own assistant message. One string serialises to a single object,
     * while two or more serialise to an array, because of the rule in aggregateResponses.
     */
    @Nullable
    public static String toAssistantResponsesJson(@Nullable final List<String> responses) {
        if (responses == null || responses.isEmpty()) {
            return null;
        }
        List<LLMClient.ChatMessage> chatMessages = responses.stream()
                .map(response -> new LLMClient.ChatMessage("assistant", response))
                .toList();
        return aggregateResponses(chatMessages);
    }

    @Nullable
    public static String aggregateResponses(@Nullable final List<LLMClient.ChatMessage> responses) {
        if (responses == null || responses.isEmpty()) {
            return null;
        }
        // The JSON shape depends on the count: exactly one response is written bare as an object,
        // and several are written as an array. Readers of this output must accept both forms.
        Object out = responses.size() == 1 ? responses.get(0) : responses;
        return JSON.jsonUnescapeHtml(out);
    }

    /**
     * Rebuilds an ordered forest/tree structure from LLM-Mesh span facts.
     * The parent references come from each child span attributes
     * (`spanId` / `parentSpanId`), preserving the execution topology of the trace.
     * A synthetic "Start" node is used as the root of each trace tree.
     * In order to ensure determinism and reproducibility, we sort all children (not only root children)
     */
    @NotNull
    public static Map<String, LLMClient.LLMMeshTraceSpan> reconstructTraceTreesByTraceId(final List<LLMClient.LLMMeshTraceSpan> llmMeshTraceSpans) {
        Map<String, List<LLMClient.LLMMeshTraceSpan>> spansByTraceId = new HashMap<>();
        List<String> spanWithoutTraceId = new ArrayList<>();
        for (LLMClient.LLMMeshTraceSpan llmMeshTraceSpan : llmMeshTraceSpans) {
            // A span lacking a traceId attribute cannot join any tree; only its name is kept, for
            // the warning below.
            String traceId = JsonUtils.getOrNullStr(llmMeshTraceSpan.attributes, LLMMeshTraceMIRAReservedNames.TRACE_ID);
            if (traceId == null) {
                spanWithoutTraceId.add(llmMeshTraceSpan.name);
                continue;
            }
            spansByTraceId.computeIfAbsent(traceId, key -> new ArrayList<>()).add(llmMeshTraceSpan);
        }
        if (!spanWithoutTraceId.isEmpty()) {
            logger.warnV(
                    "Skipping %s span(s) without a traceId while building trace trees. " +
                    "These spans cannot be attached to an interaction and will be ignored. Span names: %s",
                    spanWithoutTraceId.size(),
                    spanWithoutTraceId
            );
        }

        Map<String, LLMClient.LLMMeshTraceSpan> rootByTrace = new HashMap<>();
        for (var e : spansByTraceId.entrySet()) {
            String traceId = e.getKey();
            List<LLMClient.LLMMeshTraceSpan> llmMeshTraceSpanList = e.getValue();

            // A fresh synthetic root is built for each trace. It is not one of the input spans,
            // and only its name is set here.
            LLMClient.LLMMeshTraceSpan root = LLMClient.LLMMeshTraceSpan.newNotStarted();
            root.name = "Start";

            Map<String, LLMClient.LLMMeshTraceSpan> nodes = new HashMap<>();
            List<LLMClient.LLMMeshTraceSpan> unkeyed = new ArrayList<>();
            // Spans are keyed by spanId. A repeated spanId keeps the first span as the parent target,
            // and spans lacking a spanId or repeating one are still attached below.
            llmMeshTraceSpanList.forEach(span -> {
                String spanId = JsonUtils.getOrNullStr(span.attributes, LLMMeshTraceMIRAReservedNames.SPAN_ID);
                if (spanId == null || nodes.containsKey(spanId)) {
                    unkeyed.add(span);
                } else {
                    nodes.put(spanId, span);
                }
            });
            // Keyed spans are attached first, then spans without a spanId or with a repeated one.
            // The iteration order of nodes follows the HashMap, so sorting below is what fixes the
            // order of children.
            List<LLMClient.LLMMeshTraceSpan> toAttach = new ArrayList<>(nodes.values());
            toAttach.addAll(unkeyed);

            toAttach.forEach(observation -> {
                String parentSpanId = JsonUtils.getOrNullStr(observation.attributes, LLMMeshTraceMIRAReservedNames.PARENT_SPAN_ID);
                // A span that names no parent becomes a direct child of the synthetic root.
                if (parentSpanId == null) {
                    root.children.add(observation);
                    return;
                }
                // Parents are looked up only among keyed spans. A parentSpanId that matches a
                // duplicated spanId therefore resolves to the first span seen with that id, and
                // unkeyed spans never receive children.
                LLMClient.LLMMeshTraceSpan parentNode = nodes.get(parentSpanId);
                if (parentNode == null) {
                    // Orphan span: attach it to the root to preserve visibility while keeping data resilient.
                    root.children.add(observation);
                    return;
                }
                nodes.get(parentSpanId).children.add(observation);
            });

            // Sorts by the begin time parsed as a UTC instant. Observations that are not spans, or
            // whose begin cannot be parsed, sort last. List.sort is stable, so ties keep their
            // attachment order.
            Comparator<LLMClient.LLMMeshTraceObservation> byBegin = Comparator.comparing(
                    MiraInteractionLogRowUtils::toSortableInstant,
                    Comparator.nullsLast(Comparator.naturalOrder()));

            // Only keyed spans can have children, so sorting their lists and the root's list
            // covers every level of the tree.
            nodes.values().forEach(node -> node.children.sort(byBegin));
            root.children.sort(byBegin);
            rootByTrace.put(traceId, root);
        }
        return rootByTrace;
    }

    @Nullable
    private static Instant toSortableInstant(LLMClient.LLMMeshTraceObservation observation) {
        // Only spans carry a begin time here; any other observation type yields null and is
        // therefore placed last by nullsLast.
        if(observation instanceof LLMClient.LLMMeshTraceSpan span){
            return DKUDateUtils.parseIsoDateTimeToInstantOrNull(span.begin, ZoneOffset.UTC);
        }
        return null;
    }

    public static @NotNull Row getRowOfCommonSchema(
            StreamColumnFactory cf,
            StreamRowFactory rf,
            String traceId,
            LLMClient.LLMMeshTraceSpan rootSpan,
            String agentId,
            String infraName,
            String agentType
    ) {

        LLMClient.SimpleCompletionResponseOrError response;

        // The completionResponse attribute drives the status and error columns. When it is absent
        // or JSON null, response stays null and is passed that way to the logging helper.
        @Nullable JsonElement completionResponse = JsonUtils.getOrNull(rootSpan.attributes, "completionResponse");
        if(completionResponse!=null && !completionResponse.isJsonNull()){
            response = JSON.parse(completionResponse, LLMClient.SimpleCompletionResponseOrError.class);
        }else{
            response = null;
        }

        // Messages are extracted from the span inputs and then replaced by their safe-for-logging
        // copy before being written to the row.
        LLMClient.SingleCompletionQuery traceInputMessages = getRawTraceInputMessages(rootSpan).getSafeForLoggingCopy();

        // The outputs are re-serialised and parsed into a response object. Missing outputs, or a
        // parse that returns null, fall back to blank(), so the RESPONSE helper always receives a
        // non-null object.
        LLMClient.SimpleCompletionResponseOrError responseOutput = rootSpan.outputs==null
                ? LLMClient.SimpleCompletionResponseOrError.blank()
                : JSON.parse(JSON.log(rootSpan.outputs), LLMClient.SimpleCompletionResponseOrError.class);
        if(responseOutput==null){
            responseOutput = LLMClient.SimpleCompletionResponseOrError.blank();
        }

        Row row = rf.row();
        row.put(cf.column(BaseLogFetcher.DamCommonColumn.INFRA_ID.key), infraName);
        row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agentId);
        row.put(cf.column(LLMInteractionLogColumn.AGENT_VERSION.key), JsonUtils.getOrNullStr(rootSpan.attributes, LLMMeshTraceMIRAReservedNames.AGENT_VERSION));
        row.put(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key), agentType);
        row.put(cf.column(LLMInteractionLogColumn.USER.key), JsonUtils.getOrNullStr(rootSpan.attributes, LLMMeshTraceMIRAReservedNames.USER_ID));
        row.put(cf.column(LLMInteractionLogColumn.CONVERSATION_ID.key), JsonUtils.getOrNullStr(rootSpan.attributes, LLMMeshTraceMIRAReservedNames.CONVERSATION_ID));
        // Note : interactionID == traceID !!
        row.put(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key), traceId);

        row.put(cf.column(LLMInteractionLogColumn.BEGIN_TIME.key), rootSpan.begin);
        row.put(cf.column(LLMInteractionLogColumn.END_TIME.key), rootSpan.end);
        // rootSpan.duration is an object converted with longValue(), so it must be set before this
        // call; a null value throws NullPointerException.
        row.put(cf.column(LLMInteractionLogColumn.DURATION.key), rootSpan.duration.longValue());
        row.put(cf.column(LLMInteractionLogColumn.STATUS.key), LLMInteractionLoggingHelper.getStatus(response));
        row.put(cf.column(LLMInteractionLogColumn.INPUT_MESSAGES.key), JSON.log(traceInputMessages.messages));
        row.put(cf.column(LLMInteractionLogColumn.RESPONSE.key), LLMInteractionLoggingHelper.getResponseAsChatMessageJson(responseOutput));
        row.put(cf.column(LLMInteractionLogColumn.ERROR_RESPONSE.key), LLMInteractionLoggingHelper.getErrorResponseJson(response));
        // These three columns are written explicitly as null, so the row still carries every
        // column of the common schema.
        row.put(cf.column(LLMInteractionLogColumn.PARENT_CONVERSATION_ID.key), null);
        row.put(cf.column(LLMInteractionLogColumn.PARENT_MESSAGE_ID.key), null);
        row.put(cf.column(LLMInteractionLogColumn.TRAJECTORY.key), null);
        row.put(cf.column(BaseLogFetcher.DamCommonColumn.LOG_TIME.key), JsonUtils.getOrNullStr(rootSpan.attributes, LLMMeshTraceMIRAReservedNames.LOG_TIME));
        // The whole root span is serialised, including all its nested children.
        row.put(cf.column(BaseLogFetcher.DamCommonColumn.TRACE.key), JSON.log(rootSpan));
        return row;

    }

    /**
     * Returns an empty query unless inputs has a "messages" entry that is a JSON array. Array
     * elements that are not JSON objects are skipped.
     */
    public static LLMClient.@NotNull SingleCompletionQuery getRawTraceInputMessages(LLMClient.LLMMeshTraceSpan rootSpan) {

        if(rootSpan.inputs!=null && rootSpan.inputs.has("messages") && rootSpan.inputs.get("messages").isJsonArray()){
            LLMClient.SingleCompletionQuery scq = new LLMClient.SingleCompletionQuery();

            for(JsonElement elt : rootSpan.inputs.get("messages").getAsJsonArray() ){

                if(elt.isJsonObject()){
                    JsonObject obj = elt.getAsJsonObject();
                    LLMClient.ChatMessage chatMessage = JSON.parse(obj, LLMClient.ChatMessage.class);
                    // When a message object has a "text" field, that value replaces the parsed
                    // content as text-only content.
                    String content = JsonUtils.getOrNullStr(obj,"text");
                    if(content!=null){
                        chatMessage.setTextOnly(content);
                    }
                    scq.messages.add(chatMessage);
                }
            }

            return scq;

        }else{
            return new LLMClient.SingleCompletionQuery();
        }

    }

    /**
     * Used only by reconstructTraceTreesByTraceId, to warn about spans that lack a traceId.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.mira.infras.mirainteractionlogrowutils");


}
