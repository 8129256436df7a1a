/*
 * Turns Snowflake trace roots, keyed by trace ID, into interaction roots. A root with several
 * children is filled in from a summary of its child spans. A root whose single child is a span is
 * replaced by that child after the child has been normalized. Any other root is kept as is. The
 * spans passed in are mutated in place. prepareInteractionRoots runs this normalization and
 * collects the trace IDs whose interaction root has no input messages.
 * buildMissingInputMessagesInformationMessage then turns that set into a user-facing notice.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Normalizes Snowflake trace roots so that each one represents an interaction boundary.
 *
 * Inputs and outputs can appear on different child spans, so when the root lacks them
 * it is filled from the earliest child span carrying inputs and the latest child span
 * carrying outputs.
 */
public class SnowflakeTraceNormalizer {

    /**
     * Matched with endsWith against child span names to find the span that is promoted to
     * interaction root.
     */
    private static final String REQUEST_RESPONSE_INFO_SUFFIX = "RequestResponseInfo";
    /**
     * Caps how many trace IDs the information message lists. IDs beyond the cap are reported only
     * as a count.
     */
    private static final int TRACE_ID_SAMPLE_SIZE = 10;

    /**
     * Holds the normalized root for every trace ID, plus the subset of those IDs whose root has no
     * input messages.
     */
    public record PreparedInteractionRoots(
            Map<String, LLMClient.LLMMeshTraceSpan> interactionRootByTraceId,
            Set<String> traceIdsWithMissingInputMessages
    ) {
    }

    /**
     * Every trace is kept in the result map, including traces flagged for missing inputs. The
     * flagged set is an immutable copy, so callers cannot change it.
     */
    public static PreparedInteractionRoots prepareInteractionRoots(
            Map<String, LLMClient.LLMMeshTraceSpan> traceRootByTraceId,
            KnownAgent agent
    ) {
        Map<String, LLMClient.LLMMeshTraceSpan> interactionRootByTraceId = new HashMap<>();
        Set<String> traceIdsWithMissingInputMessages = new HashSet<>();

        normalizeTraceRoots(traceRootByTraceId).forEach((traceId, interactionRoot) -> {
            LLMClient.SingleCompletionQuery inputQuery = MiraInteractionLogRowUtils.getRawTraceInputMessages(interactionRoot);
            // A null message list and an empty one both count as missing.
            if (inputQuery.messages == null || inputQuery.messages.isEmpty()) {
                traceIdsWithMissingInputMessages.add(traceId);
                logger.debugV(
                        "Malformed trace structure: no input messages. "
                                + "Snowflake redacts these fields unless the querying role has the account privilege "
                                + "READ UNREDACTED AI OBSERVABILITY EVENTS TABLE; an incomplete trace is another possible cause. "
                                + "ref={infra_id=%s, agent_id=%s, trace_id=%s}",
                        agent.infrastructureName,
                        agent.id,
                        traceId
                );
            }
            interactionRootByTraceId.put(traceId, interactionRoot);
        });

        // Set.copyOf returns an unmodifiable set, so the accumulating HashSet is never exposed.
        return new PreparedInteractionRoots(interactionRootByTraceId, Set.copyOf(traceIdsWithMissingInputMessages));
    }

    /**
     * Builds an information message listing traces ingested without input messages, or null if there are none.
     */
    @Nullable
    public static String buildMissingInputMessagesInformationMessage(Set<String> traceIdsWithMissingInputMessages) {
        // Sorting makes the sample deterministic: the listed IDs are always the lexically smallest
        // ones.
        List<String> sortedTraceIds = traceIdsWithMissingInputMessages.stream().sorted().toList();
        if (sortedTraceIds.isEmpty()) {
            return null;
        }

        int traceCount = sortedTraceIds.size();
        List<String> traceIdSample = sortedTraceIds.stream().limit(TRACE_ID_SAMPLE_SIZE).toList();
        // Example with 13 IDs: the sample holds 10 and omittedTraceCount is 3. That gives "13
        // Snowflake traces were", "Sample trace IDs" and " (and 3 more)". With 4 IDs the label is
        // "Trace IDs" with no suffix, and with 1 ID it is "One Snowflake trace was" and "Trace
        // ID".
        int omittedTraceCount = traceCount - traceIdSample.size();
        String subject = traceCount == 1
                ? "One Snowflake trace was"
                : String.format("%d Snowflake traces were", traceCount);
        String traceIdsLabel = traceCount == 1
                ? "Trace ID"
                : omittedTraceCount == 0 ? "Trace IDs" : "Sample trace IDs";
        String omittedTraceSuffix = omittedTraceCount == 0
                ? ""
                : String.format(" (and %d more)", omittedTraceCount);
        // The sample list is formatted with List.toString, so the IDs appear in brackets and are
        // separated by commas.
        return String.format(
                "%s ingested without input messages. "
                        + "Snowflake redacts these fields unless the Snowflake role used by DSS has the account privilege "
                        + "READ UNREDACTED AI OBSERVABILITY EVENTS TABLE; incomplete traces are another possible cause. "
                        + "%s: %s%s",
                subject,
                traceIdsLabel,
                traceIdSample,
                omittedTraceSuffix
        );
    }

    /**
     * Returns a new map, but each value is either the original root after mutation or a child span
     * that replaces it.
     */
    static Map<String, LLMClient.LLMMeshTraceSpan> normalizeTraceRoots(Map<String, LLMClient.LLMMeshTraceSpan> traceRootByTraceId) {
        Map<String, LLMClient.LLMMeshTraceSpan> normalizedRootByTraceId = new HashMap<>();
        traceRootByTraceId.forEach((traceId, rootSpan) -> {
            final LLMClient.LLMMeshTraceSpan interactionRoot;
            // With two or more children, the root itself becomes the interaction root, filled in
            // from its children.
            if (rootSpan.children.size() > 1) {
                interactionRoot = enrichRootWithChildSummary(rootSpan);
            } else if (!rootSpan.children.isEmpty()) {
                LLMClient.LLMMeshTraceObservation firstChild = rootSpan.children.get(0);
                // With exactly one child that is a span, the outer root is dropped and the
                // normalized child is used in its place.
                if (firstChild instanceof LLMClient.LLMMeshTraceSpan childRootSpan) {
                    interactionRoot = normalizeSingleTraceRoot(childRootSpan);
                } else {
                    // A single child that is not a span leaves the root untouched and unenriched,
                    // as does a root with no children.
                    interactionRoot = rootSpan;
                }
            } else {
                interactionRoot = rootSpan;
            }
            normalizedRootByTraceId.put(traceId, interactionRoot);
        });
        return normalizedRootByTraceId;
    }

    /**
     * If a span child's name ends with the suffix, that child becomes the interaction root. It
     * takes over the remaining siblings, the parent's name, and the parent's spanId, parentSpanId
     * and log_time where the parent has them. Otherwise the span is enriched from its own
     * children.
     */
    private static LLMClient.LLMMeshTraceSpan normalizeSingleTraceRoot(LLMClient.LLMMeshTraceSpan rootSpan) {
        Optional<LLMClient.LLMMeshTraceObservation> requestResponseInfo = rootSpan.children.stream()
                .filter(child -> StringUtils.endsWith(child.name, REQUEST_RESPONSE_INFO_SUFFIX))
                .findFirst();
        // Only the first matching child is considered. If that child is not a span, the method
        // falls back to enrichment even when a later match is a span.
        if (requestResponseInfo.isEmpty() || !(requestResponseInfo.get() instanceof LLMClient.LLMMeshTraceSpan infoSpan)) {
            return enrichRootWithChildSummary(rootSpan);
        }

        // The child is removed before the list is handed over, so it does not end up as its own
        // child. The info span then shares the same list object as the parent.
        rootSpan.children.remove(infoSpan);
        infoSpan.children = rootSpan.children;
        infoSpan.name = rootSpan.name;
        for (String spanReservedKey : Set.of("spanId", "parentSpanId", "log_time")) {
            JsonElement value = JsonUtils.getOrNull(rootSpan.attributes, spanReservedKey);
            if (value != null) {
                // JsonObject.add replaces any value the info span already held for the key. Keys
                // the parent lacks keep the info span's own value.
                infoSpan.attributes.add(spanReservedKey, value);
            }
        }
        return infoSpan;
    }

    /**
     * Fills missing fields of the root span from its direct child spans:
     * timing, log time, inputs/outputs and identifying attributes.
     */
    private static LLMClient.LLMMeshTraceSpan enrichRootWithChildSummary(LLMClient.LLMMeshTraceSpan rootSpan) {
        RootSummary summary = new RootSummary();
        for (LLMClient.LLMMeshTraceObservation observation : rootSpan.children) {
            if (observation instanceof LLMClient.LLMMeshTraceSpan span) {
                updateRootSummary(span, summary);
            }
        }

        if (rootSpan.begin == null && summary.begin != null) {
            // Summary times are Instants and are converted back to ISO strings to match the span's
            // string fields.
            rootSpan.begin = DKUDateUtils.toIsoInstant(summary.begin);
        }
        if (rootSpan.end == null && summary.end != null) {
            rootSpan.end = DKUDateUtils.toIsoInstant(summary.end);
        }
        // Computed from the root's resulting begin and end, whether its own or child-derived.
        if (rootSpan.duration == null) {
            rootSpan.duration = MiraInteractionLogRowUtils.computeDurationMillis(rootSpan.begin, rootSpan.end);
        }
        if (rootSpan.inputs == null) {
            rootSpan.inputs = summary.inputs;
        }
        if (rootSpan.outputs == null) {
            rootSpan.outputs = summary.outputs;
        }
        // Each attribute is written only when the root lacks it and the summary found a non-null
        // value.
        copyAttributeIfAbsent(rootSpan, "completionQuery", summary.completionQuery);
        copyAttributeIfAbsent(rootSpan, "completionQuerySettings", summary.completionQuerySettings);
        copyAttributeIfAbsent(rootSpan, "completionResponse", summary.completionResponse);
        copyAttributeIfAbsent(rootSpan, "agentId", summary.agentId);
        copyAttributeIfAbsent(rootSpan, "agentVersion", summary.agentVersion);
        copyAttributeIfAbsent(rootSpan, "userId", summary.userId);
        copyAttributeIfAbsent(rootSpan, "conversationId", summary.conversationId);
        copyAttributeIfAbsent(rootSpan, "traceId", summary.traceId);
        // When the root has no log_time, it receives the latest log_time found on its children.
        if (com.daltetra.dip.util.JsonUtils.getOrNull(rootSpan.attributes, "log_time") == null && summary.logTime != null) {
            rootSpan.attributes.addProperty("log_time", DKUDateUtils.toIsoInstant(summary.logTime));
        }
        return rootSpan;
    }

    private static void copyAttributeIfAbsent(LLMClient.LLMMeshTraceSpan rootSpan, String attribute, JsonElement value) {
        if (JsonUtils.getOrNull(rootSpan.attributes, attribute) == null && value != null) {
            rootSpan.attributes.add(attribute, value);
        }
    }

    /**
     * The String overload uses addProperty, while the JsonElement overload uses add, so either
     * kind of summary value can be copied.
     */
    private static void copyAttributeIfAbsent(LLMClient.LLMMeshTraceSpan rootSpan, String attribute, String value) {
        if (JsonUtils.getOrNull(rootSpan.attributes, attribute) == null && value != null) {
            rootSpan.attributes.addProperty(attribute, value);
        }
    }

    /**
     * Folds one child span into the summary. The summary keeps the earliest begin, latest end and
     * latest log_time, and takes inputs from the earliest-beginning span that has them and outputs
     * from the latest-ending one. For each identifier, the first span in child order that has a
     * value supplies it.
     */
    private static void updateRootSummary(LLMClient.LLMMeshTraceSpan span, RootSummary summary) {
        // A missing or unparseable begin becomes null, so the span takes no part in begin
        // comparisons.
        Instant spanBegin = DKUDateUtils.parseIsoDateTimeToInstantOrNull(span.begin, ZoneOffset.UTC);
        boolean isSpanBeginBeforeSummary = spanBegin != null
                && (summary.begin == null || summary.begin.isAfter(spanBegin));
        if (isSpanBeginBeforeSummary) {
            summary.begin = spanBegin;
        }

        Instant spanEnd = DKUDateUtils.parseIsoDateTimeToInstantOrNull(span.end, ZoneOffset.UTC);
        boolean isSpanEndAfterSummary = spanEnd != null
                && (summary.end == null || summary.end.isBefore(spanEnd));
        if (isSpanEndAfterSummary) {
            summary.end = spanEnd;
        }

        String rawSpanLogTime = JsonUtils.getOrNullStr(span.attributes, "log_time");
        Instant spanLogTime = DKUDateUtils.parseIsoDateTimeToInstantOrNull(rawSpanLogTime, ZoneOffset.UTC);
        if (spanLogTime != null && (summary.logTime == null || summary.logTime.isBefore(spanLogTime))) {
            summary.logTime = spanLogTime;
        }

        boolean hasInputs = span.inputs != null && !span.inputs.isJsonNull();
        boolean isSpanBeginBeforeInputs = spanBegin != null
                && (summary.inputsBegin == null || summary.inputsBegin.isAfter(spanBegin));
        // Inputs are replaced when none are chosen yet, when the chosen inputs had no begin time,
        // or when this span begins strictly earlier. Example: A begins at 10:00 and B at 09:59,
        // both with inputs, so B wins; on equal times the first span visited is kept. Undated
        // inputs can be replaced by any later span that has inputs.
        if (hasInputs && (summary.inputs == null || summary.inputsBegin == null || isSpanBeginBeforeInputs)) {
            summary.inputs = span.inputs;
            summary.inputsBegin = spanBegin;
            JsonElement completionQuery = com.daltetra.dip.util.JsonUtils.getOrNull(span.attributes, "completionQuery");
            // completionQuery and its settings are overwritten only when the new span has a
            // non-null value, so an earlier span's value can remain beside newer inputs.
            if (completionQuery != null && !completionQuery.isJsonNull()) {
                summary.completionQuery = completionQuery;
            }
            JsonElement completionQuerySettings = com.daltetra.dip.util.JsonUtils.getOrNull(span.attributes, "completionQuerySettings");
            if (completionQuerySettings != null && !completionQuerySettings.isJsonNull()) {
                summary.completionQuerySettings = completionQuerySettings;
            }
        }

        boolean hasOutputs = span.outputs != null && !span.outputs.isJsonNull();
        boolean isSpanEndAfterOutputs = spanEnd != null
                && (summary.outputsEnd == null || summary.outputsEnd.isBefore(spanEnd));
        if (hasOutputs && (summary.outputs == null || summary.outputsEnd == null || isSpanEndAfterOutputs)) {
            summary.outputs = span.outputs;
            summary.outputsEnd = spanEnd;
            JsonElement completionResponse = com.daltetra.dip.util.JsonUtils.getOrNull(span.attributes, "completionResponse");
            // completionResponse is instead reset to null when the chosen span lacks it, so it
            // always comes from the same span as the outputs.
            summary.completionResponse = completionResponse == null || completionResponse.isJsonNull()
                    ? null
                    : completionResponse;
        }

        // The first child in list order with a value wins, and later children cannot change it.
        if (summary.agentId == null) {
            summary.agentId = JsonUtils.getOrNullStr(span.attributes, "agentId");
        }
        if (summary.agentVersion == null) {
            summary.agentVersion = JsonUtils.getOrNullStr(span.attributes, "agentVersion");
        }
        if (summary.userId == null) {
            summary.userId = JsonUtils.getOrNullStr(span.attributes, "userId");
        }
        if (summary.conversationId == null) {
            summary.conversationId = JsonUtils.getOrNullStr(span.attributes, "conversationId");
        }
        if (summary.traceId == null) {
            summary.traceId = JsonUtils.getOrNullStr(span.attributes, "traceId");
        }
    }

    /**
     * Mutable accumulator filled by updateRootSummary across one root's children. Every field
     * stays null until some child supplies a value.
     */
    private static class RootSummary {
        @Nullable
        public Instant begin;

        @Nullable
        public Instant end;

        /**
         * Begin time of the span whose inputs were chosen. It is null when that span had no
         * parsable begin, which lets the next span with inputs take over.
         */
        @Nullable
        public Instant inputsBegin;

        /**
         * End time of the span whose outputs were chosen, used in the same way as inputsBegin but
         * for the latest end.
         */
        @Nullable
        public Instant outputsEnd;

        @Nullable
        public JsonObject inputs;

        @Nullable
        public JsonObject outputs;

        @Nullable
        JsonElement completionQuery;
        @Nullable
        JsonElement completionQuerySettings;
        @Nullable
        JsonElement completionResponse;
        @Nullable
        String agentId;
        @Nullable
        String agentVersion;
        @Nullable
        String userId;
        @Nullable
        String conversationId;
        @Nullable
        Instant logTime;
        @Nullable
        String traceId;
    }

    /**
     * Used only for the debug message emitted per trace with missing input messages.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.mira.infras.snowflake.snowflake.trace.normalizer");
}
