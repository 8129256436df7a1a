/*
 * Reads Bedrock AgentCore telemetry for one agent and time window out of CloudWatch Logs.
 * getTraceIdsInWindow collects trace IDs from the agent's runtime OTEL log stream, and if that
 * stream is missing it scans the whole log group instead. The span and event fetchers take a trace
 * ID set, such as that result, and query for matching records through fetchFilteredLogEvents,
 * which pages through results and tolerates missing destinations. Each fetcher parses records with
 * BedrockAgentCoreTelemetryParser, skips any that fail, and logs one warning listing their event
 * IDs. The nested records hold mapped events and spans, and a span record can copy its timing and
 * identifiers onto an LLM mesh trace span.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.opentelemetry.llmmeshspanprojectors.SpanProjectors;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.model.FilterLogEventsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.model.FilteredLogEvent;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.model.ResourceNotFoundException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class BedrockAgentUtils {
    /**
     * Spans are read from this shared group through its default stream, and also from the agent's
     * own log group through the spans stream; the runtime OTEL stream in the agent's group
     * supplies trace IDs and events.
     */
    private static final String AWS_SPANS_LOG_GROUP = "aws/spans";
    private static final String AWS_SPANS_LOG_GROUP_STREAM_NAME = "default";
    private static final String AWS_AGENT_SPANS_LOG_GROUP_STREAM_NAME = "spans";
    private static final String AWS_EVENTS_LOG_GROUP_STREAM_NAME = "otel-rt-logs";

    private BedrockAgentUtils() {
    }

    /**
     * Returns the distinct, non-blank trace IDs seen in the window; an empty set means no trace
     * records were found, or the runtime log group does not exist yet.
     */
    public static Set<String> getTraceIdsInWindow(CloudWatchLogsClient cloudWatchLogsClient, BedrockKnownAgent agent,
            Instant start, Instant end) {
        Set<String> traceIds = new HashSet<>();

        // The first attempt reads only the runtime OTEL stream of the agent's log group, with both
        // window bounds sent as epoch milliseconds.
        final FilterLogEventsRequest.Builder requestBuilder = FilterLogEventsRequest.builder()
                .logGroupName(agent.logGroupName)
                .logStreamNames(AWS_EVENTS_LOG_GROUP_STREAM_NAME)
                .startTime(start.toEpochMilli())
                .endTime(end.toEpochMilli());

        // Filled from inside the page lambdas and reported in a single warning after pagination
        // ends, rather than once per event.
        final List<String> malformedEventIds = new ArrayList<>();

        try {
            cloudWatchLogsClient.filterLogEventsPaginator(requestBuilder.build())
                    .forEach(page -> {
                        page.events().forEach(filteredLogEvent -> {
                            // A parse error, or getAsString on a traceId that is an object or
                            // array, only skips this event and records its ID; the rest of the
                            // page is still read.
                            try {
                                final JsonObject parsedMessage = JSON.parse(filteredLogEvent.message(), JsonObject.class);
                                // A message that parses to JSON null, or that has no traceId
                                // field, is skipped without counting as malformed.
                                if (parsedMessage == null) {
                                    return;
                                }
                                final JsonElement traceId = parsedMessage.get("traceId");
                                if (traceId == null) {
                                    return;
                                }

                                final String traceIdStr = traceId.getAsString();
                                if (StringUtils.isBlank(traceIdStr)) {
                                    return;
                                }
                                // The set collapses duplicates, since many events of one trace
                                // carry the same traceId.
                                traceIds.add(traceIdStr);
                            } catch (Exception parseException) {
                                malformedEventIds.add(filteredLogEvent.eventId());
                                logger.debugV(parseException,
                                        "Skipping Bedrock AgentCore event %s while collecting trace IDs because its payload could not be parsed.",
                                        filteredLogEvent.eventId());
                            }
                        });
                    });
        } catch (ResourceNotFoundException e) {
            // Falls back to reading every stream in the log group, because without the OTEL stream
            // the trace records, if any, would sit alongside ordinary runtime output.
            logger.debugV(e,
                    "Bedrock AgentCore Runtime OTEL stream %s/%s does not exist; inspecting the Runtime log group",
                    agent.logGroupName,
                    AWS_EVENTS_LOG_GROUP_STREAM_NAME);
            // Events are buffered before parsing, so that the check after the loop can tell
            // whether the group held any records at all.
            final List<FilteredLogEvent> runtimeLogEvents = new ArrayList<>();
            try {
                cloudWatchLogsClient.filterLogEventsPaginator(FilterLogEventsRequest.builder()
                        .logGroupName(agent.logGroupName)
                        .startTime(start.toEpochMilli())
                        .endTime(end.toEpochMilli())
                        .build()).forEach(page -> runtimeLogEvents.addAll(page.events()));
            } catch (ResourceNotFoundException missingRuntimeLogGroup) {
                logger.debugV(missingRuntimeLogGroup,
                        "Bedrock AgentCore Runtime log group %s does not exist yet; treating this window as empty.",
                        agent.logGroupName);
                // Returns whatever the set already holds, which is empty unless the first query
                // added IDs before the stream turned out to be missing.
                return traceIds;
            }
            for (FilteredLogEvent runtimeLogEvent : runtimeLogEvents) {
                try {
                    final JsonObject parsedMessage = JSON.parse(runtimeLogEvent.message(), JsonObject.class);
                    if (parsedMessage == null) {
                        continue;
                    }
                    final JsonElement traceId = parsedMessage.get("traceId");
                    if (traceId == null) {
                        continue;
                    }
                    final String traceIdStr = traceId.getAsString();
                    if (StringUtils.isNotBlank(traceIdStr)) {
                        traceIds.add(traceIdStr);
                    }
                } catch (Exception ignored) {
                    // Plain application log lines are not JSON trace records; skip them.
                }
            }
            // Logs exist but none carried a traceId, which points to observability being off for
            // the Runtime; failing here instead of returning an empty set stops the caller from
            // treating the window as processed.
            if (!runtimeLogEvents.isEmpty() && traceIds.isEmpty()) {
                throw new IllegalStateException(String.format(
                        "Bedrock AgentCore Runtime %s emitted application logs between %s and %s, but no OTEL trace records were available in its CloudWatch log group %s. Enable AgentCore observability and redeploy the Runtime before fetching interaction logs. The interaction-log checkpoint was not advanced.",
                        agent.displayName,
                        DKUDateUtils.toIsoInstant(start),
                        DKUDateUtils.toIsoInstant(end),
                        agent.logGroupName));
            }
        }

        // Only filled by the primary stream path.
        if (!malformedEventIds.isEmpty()) {
            logger.warnV(
                    "Could not extract trace IDs from %s Bedrock AgentCore event(s). These events will be ignored. Event IDs: %s",
                    malformedEventIds.size(),
                    malformedEventIds);
        }
        
        return traceIds;
    }

    /**
     * Returns spans whose traceId is in traceIdsFilter, each traceId and spanId pair appearing
     * only once, in the order they were fetched.
     */
    public static @NonNull List<BedrockAgentCoreTelemetryParser.AgentCoreSpan> getBedrockAgentCoreSpans(CloudWatchLogsClient cloudWatchLogsClient,
            BedrockKnownAgent agent, Instant start, Instant end, Set<String> traceIdsFilter) {
        final List<FilteredLogEvent> filteredLogEvents = new ArrayList<>();
        // The agent-specific spans stream is queried only when the agent has a log group name; the
        // shared aws/spans group is always queried.
        if (StringUtils.isNotBlank(agent.logGroupName)) {
            filteredLogEvents.addAll(fetchFilteredLogEvents(
                    cloudWatchLogsClient,
                    agent.logGroupName,
                    AWS_AGENT_SPANS_LOG_GROUP_STREAM_NAME,
                    start,
                    end,
                    traceIdsFilter,
                    true));
        }
        // Both destinations ignore a missing group or stream, so a window with neither present
        // yields an empty list instead of an exception.
        filteredLogEvents.addAll(fetchFilteredLogEvents(
                cloudWatchLogsClient,
                AWS_SPANS_LOG_GROUP,
                AWS_SPANS_LOG_GROUP_STREAM_NAME,
                start,
                end,
                traceIdsFilter,
                true));
        
        final List<String> failedParsedSpan = new ArrayList<>();
        // Keyed by traceId:spanId. putIfAbsent keeps the first copy seen, so when a span appears
        // in both the agent group and aws/spans, the agent group copy wins because it was added to
        // filteredLogEvents first.
        final Map<String, BedrockAgentCoreTelemetryParser.AgentCoreSpan> bedrockAgentCoreSpansById = new LinkedHashMap<>();
        filteredLogEvents.forEach(filteredLogEvent -> {
            try {
                // The ingestion time of the log event is passed along as the span's log timestamp.
                final BedrockAgentCoreTelemetryParser.AgentCoreSpan bedrockAgentCoreSpan = BedrockAgentCoreTelemetryParser.parseSpan(filteredLogEvent.message(),
                        filteredLogEvent.ingestionTime());
                bedrockAgentCoreSpansById.putIfAbsent(
                        bedrockAgentCoreSpan.traceId() + ":" + bedrockAgentCoreSpan.spanId(),
                        bedrockAgentCoreSpan);
            } catch (Exception parseException) {
                failedParsedSpan.add(filteredLogEvent.eventId());
                logger.debugV(parseException, "Skipping Bedrock AgentCore span event %s because its payload could not be parsed into a span.", filteredLogEvent.eventId());
            }
        });

        if (!failedParsedSpan.isEmpty()) {
            logger.warnV("Could not parse %s Bedrock AgentCore span(s). These spans will be ignored. Span IDs: %s",
                    failedParsedSpan.size(),
                    failedParsedSpan);
        }
        // Copies the values into a new list, whose order is the insertion order of the
        // LinkedHashMap.
        return new ArrayList<>(bedrockAgentCoreSpansById.values());
    }

    /**
     * Reads only the agent's runtime OTEL stream; a missing stream gives an empty list.
     */
    public static List<BedrockAgentCoreTelemetryParser.AgentCoreEvent> getBedrockAgentCoreEvents(CloudWatchLogsClient cloudWatchLogsClient,
            BedrockKnownAgent agent, Instant start, Instant end, Set<String> traceIdsFilter) {
        final List<FilteredLogEvent> filteredLogEvents = fetchFilteredLogEvents(
                cloudWatchLogsClient,
                agent.logGroupName,
                AWS_EVENTS_LOG_GROUP_STREAM_NAME,
                start,
                end,
                traceIdsFilter,
                true);
        
        final List<String> failedParsedEvent = new ArrayList<>();

        final List<BedrockAgentCoreTelemetryParser.AgentCoreEvent> parsedEvents = new ArrayList<>();
        filteredLogEvents.forEach(filteredLogEvent -> {
            try {
                final BedrockAgentCoreTelemetryParser.AgentCoreEvent parsedMessage = BedrockAgentCoreTelemetryParser.parseEvent(filteredLogEvent.message());
                // The parser may return null for a record it does not map to an event; such
                // records are dropped without being counted as failures.
                if (parsedMessage != null) {
                    parsedEvents.add(parsedMessage);
                }
            } catch (Exception parseException) {
                failedParsedEvent.add(filteredLogEvent.eventId());
                logger.debugV(parseException, "Skipping Bedrock AgentCore event %s because its payload could not be parsed.", filteredLogEvent.eventId());
            }
        });

        if (!failedParsedEvent.isEmpty()) {
            logger.warnV("Could not parse %s Bedrock AgentCore event(s). These events will be ignored. Event IDs: %s",
                    failedParsedEvent.size(),
                    failedParsedEvent);
        }
        return parsedEvents;
    }

    /**
     * Fetches every page of log events for one group and stream within the window, restricted to
     * records whose JSON traceId matches one of traceIdsFilter.
     */
    private static List<FilteredLogEvent> fetchFilteredLogEvents(CloudWatchLogsClient cloudWatchLogsClient, String logGroupName,
            String logStreamName, Instant start, Instant end, Set<String> traceIdsFilter, boolean ignoreMissingDestination) {
        // Builds a CloudWatch JSON filter pattern that ORs one equality clause per trace ID; for
        // IDs a and b it gives { $.traceId = "a" || $.traceId = "b" }.
        final StringJoiner traceIdFilterClauses = new StringJoiner(" || ", "{ ", " }");
        traceIdsFilter.forEach(traceId -> traceIdFilterClauses.add("$.traceId = \"" + traceId + "\""));
        final String filterPattern = traceIdFilterClauses.toString();

        final FilterLogEventsRequest.Builder requestBuilder = FilterLogEventsRequest.builder()
                .logGroupName(logGroupName)
                .logStreamNames(logStreamName)
                .startTime(start.toEpochMilli())
                .endTime(end.toEpochMilli())
                .filterPattern(filterPattern);

        final List<FilteredLogEvent> filteredLogEvents = new ArrayList<>();
        // The paginator issues further requests as pages are iterated, so a missing group or
        // stream can surface during forEach rather than at build time.
        try {
            cloudWatchLogsClient.filterLogEventsPaginator(requestBuilder.build())
                    .forEach(page -> filteredLogEvents.addAll(page.events()));
        } catch (ResourceNotFoundException e) {
            // When the flag is false the exception propagates to the caller; every call in this
            // class passes true.
            if (!ignoreMissingDestination) {
                throw e;
            }
            logger.debugV(e,
                    "Bedrock AgentCore telemetry destination %s/%s does not exist; continuing with the other supported telemetry records.",
                    logGroupName,
                    logStreamName);
        }
        return filteredLogEvents;
    }

    /**
     * Maps a raw event JSON string to a BedrockAgentCoreEvent, returning null for null input and
     * throwing IOException for anything unparseable or lacking traceId or spanId.
     */
    private static BedrockAgentCoreEvent mapToEvent(@Nullable String rawEvent) throws IOException {
        if (rawEvent == null) {
            return null;
        }
        try {
            final JsonElement eventJson = JSON.parse(rawEvent, JsonElement.class);
            if (eventJson == null) {
                throw new IOException("Bedrock AgentCore event payload is empty or resolves to JSON null.");
            }
            final JsonObject eventJsonObj = JsonUtils.getAsJsonObjectOrNull(eventJson);
            if (eventJsonObj == null) {
                throw new IOException("Bedrock AgentCore event payload must be a JSON object, but got a different JSON type.");
            }

            final String traceId = JsonUtils.getOrNullStr(eventJsonObj, "traceId");
            if (traceId == null) {
                throw new IllegalArgumentException("Bedrock AgentCore event payload is missing required field 'traceId'.");
            }

            final String spanId = JsonUtils.getOrNullStr(eventJsonObj, "spanId");
            if (spanId == null) {
                throw new IllegalArgumentException("Bedrock AgentCore event payload is missing required field 'spanId'.");
            }

            // Parse the input and output messages of the event body
            JsonArray rawInputMessages =  JsonUtils.getAsJsonArrayOrNull(eventJsonObj, "body", "input", "messages");
            JsonArray rawOutputMessages =  JsonUtils.getAsJsonArrayOrNull(eventJsonObj, "body", "output", "messages");
            BedrockIOParser.ParsedIO parsedIO = BedrockIOParser.parseMessages(rawInputMessages, rawOutputMessages);
            
            return new BedrockAgentCoreEvent(spanId, traceId, parsedIO.input(), parsedIO.output());
        } catch (Exception e) {
            throw new IOException("Could not parse a Bedrock AgentCore event payload.", e);
        }
    }

    /**
     * Maps a raw span JSON string to a BedrockAgentCoreSpan; only traceId and spanId are required,
     * and all other fields become null when absent.
     */
    private static BedrockAgentCoreSpan mapToSpan(@Nullable String rawSpan, @Nullable Long timestamp) throws IOException {
        if (rawSpan == null) {
            return null;
        }
        try {
            final JsonElement spanJson = JSON.parse(rawSpan, JsonElement.class);
            if (spanJson == null) {
                throw new IOException("Bedrock AgentCore event payload is empty or resolves to JSON null.");
            }
            final JsonObject spanJsonObj = JsonUtils.getAsJsonObjectOrNull(spanJson);
            if (spanJsonObj == null) {
                throw new IOException("Bedrock AgentCore span payload must be a JSON object, but got a different JSON type.");
            }

            final String traceId = JsonUtils.getOrNullStr(spanJsonObj, "traceId");
            if (traceId == null) {
                throw new IllegalArgumentException("Bedrock AgentCore span payload is missing required field 'traceId'.");
            }

            final String spanId = JsonUtils.getOrNullStr(spanJsonObj, "spanId");
            if (spanId == null) {
                throw new IllegalArgumentException("Bedrock AgentCore span payload is missing required field 'spanId'.");
            }
            
            // The log timestamp is epoch milliseconds; a null input leaves the span without one.
            Instant timestampIn = null;
            if (timestamp != null) {
                timestampIn = Instant.ofEpochMilli(timestamp);
            }

            return new BedrockAgentCoreSpan(spanId, traceId, timestampIn,
                    JsonUtils.getOrNullStr(spanJsonObj, "parentSpanId"), 
                    JsonUtils.getOrNullStr(spanJsonObj, "name"), 
                    JsonUtils.getAsLongOrNull(spanJsonObj, "startTimeUnixNano"), 
                    JsonUtils.getAsLongOrNull(spanJsonObj, "endTimeUnixNano"),
                    JsonUtils.getAsLongOrNull(spanJsonObj, "durationNano"),
                    JsonUtils.getAsJsonObjectOrNull(spanJsonObj, "attributes"),
                    JsonUtils.getAsJsonObjectOrNull(spanJsonObj, "resource", "attributes"));
        } catch (Exception e) {
            throw new IOException("Could not parse a Bedrock AgentCore span payload.", e);
        }
    }

    public record BedrockAgentCoreEvent(
            @NonNull String spanId,
            @NonNull String traceId,
            SpanProjectors.@Nullable ExternalInput input,
            SpanProjectors.@Nullable ExternalOutput output) {}

    public record BedrockAgentCoreSpan(
            @NonNull String spanId,
            @NonNull String traceId,
            @Nullable Instant timestamp,
            @Nullable String parentSpanId,
            @Nullable String name,
            @Nullable Long startTimeUnixNano,
            @Nullable Long endTimeUnixNano,
            @Nullable Long durationNano,
            @Nullable JsonObject attributes,
            @Nullable JsonObject resourceAttributes) {
        /**
         * Copies this span's name, times and IDs onto the mesh span, then lets SpanProjectors
         * convert the OTEL attributes together with the given external input and output.
         */
        public void enrichLLMMeshTraceSpan(LLMClient.LLMMeshTraceSpan span, SpanProjectors.@Nullable ExternalInput input, SpanProjectors.@Nullable ExternalOutput output) {
            // Assigned even when null, replacing any name the mesh span already had.
            span.name = name();
            if (startTimeUnixNano() != null) {
                // Nanoseconds become milliseconds by integer division before formatting;
                // 1_500_000_123 ns gives 1500 ms.
                span.begin = DKUDateUtils.isoFormatUTC(startTimeUnixNano() / 1_000_000);
            }
            if (endTimeUnixNano() != null) {
                span.end = DKUDateUtils.isoFormatUTC(endTimeUnixNano() / 1_000_000);
            }
            // Prefer the explicit durationNano field in case it is set, otherwise fallback on start/end time
            if (durationNano() == null && endTimeUnixNano() != null && startTimeUnixNano() != null) {
                span.duration = (endTimeUnixNano() - startTimeUnixNano()) / 1_000_000;
            } else if (durationNano() != null) {
                span.duration = durationNano() / 1_000_000;
            }
            
            // Creates the attribute object only when absent, so existing attributes on the mesh
            // span are kept and added to.
            if (span.attributes == null) {
                span.attributes = new JsonObject();
            }
            JsonUtils.addFieldIfNotNull(span.attributes, "parentSpanId", parentSpanId());
            JsonUtils.addFieldIfNotNull(span.attributes, "log_time", DKUDateUtils.toIsoInstant(timestamp()));
            // spanId and traceId are always written, since the record requires both to be
            // non-null.
            span.attributes.addProperty("spanId", spanId());
            span.attributes.addProperty("traceId", traceId());
            // Without OTEL attributes the projector is skipped, so input and output are not
            // applied to the span.
            if (attributes != null) {
                SpanProjectors.convertWithExternalIO(span, attributes, input, output);
            }
        }
    }

    /**
     * Named logger shared by all static methods and by the record above.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.mira.infras.bedrock.bedrockagentutils");
}
