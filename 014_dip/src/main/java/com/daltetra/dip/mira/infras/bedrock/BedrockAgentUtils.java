/*
 * Collects Bedrock AgentCore telemetry from CloudWatch Logs in two steps: it first finds the trace
 * IDs seen in a time window, then fetches the events and spans of those traces and parses them.
 * Each step first tries a CloudWatch Logs Insights query through runLogsInsightsQuery, which
 * starts the query, polls it with backoff for up to five minutes, reads every result page and
 * stops any query it abandons. When Insights is denied, or a log group or stream is missing, it
 * falls back to FilterLogEvents paginators. Trace IDs and events come from the "otel-rt-logs"
 * stream of the agent's log group. Spans come from its "spans" stream and, when needed, from the
 * shared "aws/spans" group. The class holds no mutable state.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.opentelemetry.llmmeshspanprojectors.SpanProjectors;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.BackOffStrategy;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.model.AccessDeniedException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.model.FilterLogEventsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.model.FilteredLogEvent;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.model.GetQueryResultsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.model.GetQueryResultsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.model.QueryStatus;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.model.ResourceNotFoundException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.model.ResultField;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.model.StartQueryRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.model.StopQueryRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class BedrockAgentUtils {

    /**
     * Shared log group that is read for spans when the agent has no log group of its own, or when
     * the legacy-spans flag is set.
     */
    private static final String AWS_SPANS_LOG_GROUP = "aws/spans";
    private static final String AWS_SPANS_LOG_GROUP_STREAM_NAME = "default";
    /**
     * Stream inside the agent's own log group that holds span records.
     */
    private static final String AWS_AGENT_SPANS_LOG_GROUP_STREAM_NAME = "spans";

    /**
     * Stream holding the Runtime's OTEL log records. Trace ID discovery and event fetching both
     * read it, and the one-event probe checks that it exists.
     */
    private static final String AWS_EVENTS_LOG_GROUP_STREAM_NAME = "otel-rt-logs";
    /**
     * Row cap passed to every Insights query. A result set this large is treated as possibly
     * truncated and causes runLogsInsightsQuery to fail.
     */
    private static final int TRACE_ID_QUERY_LIMIT = 100_000;
    /**
     * Upper bound on the length of one FilterLogEvents filter pattern. Longer trace ID
     * disjunctions are split into several patterns.
     */
    private static final int FILTER_LOG_EVENTS_PATTERN_LIMIT = 1024;
    /**
     * Wall-clock limit for polling one Insights query, measured from the moment startQuery
     * returns.
     */
    private static final long TRACE_ID_QUERY_TIMEOUT_NANOS = TimeUnit.MINUTES.toNanos(5);
    /**
     * Shared template for the delay between status polls. Each query builds its own
     * BackOffNoException from it, so each poll loop starts its own delay sequence.
     */
    private static final BackOffStrategy LOGS_INSIGHTS_POLL_BACKOFF =
            BackOffStrategy.expBackOff(200, 5_000, 1.05);

    /**
     * Static-only holder. The private constructor prevents instances.
     */
    private BedrockAgentUtils() {}

    /**
     * Event payload reduced to its IDs and to the input and output that BedrockIOParser builds
     * from body.input.messages and body.output.messages. mapToEvent builds it.
     */
    public record BedrockAgentCoreEvent(
            @NonNull String spanId,
            @NonNull String traceId,
            SpanProjectors.@Nullable ExternalInput input,
            SpanProjectors.@Nullable ExternalOutput output
    ) {}

    /**
     * Span payload as read by mapToSpan. The three time fields are Unix nanoseconds from the
     * payload, while timestamp is the log record's ingestion time converted from milliseconds.
     */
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
            @Nullable JsonObject resourceAttributes
    ) {
        /**
         * Writes this span's data onto an existing mesh span. The name is always replaced, times
         * are set only when present, and identifiers are added to the attributes. The attribute
         * conversion is handed to SpanProjectors together with the given input and output.
         */
        public void enrichLLMMeshTraceSpan(
                LLMClient.LLMMeshTraceSpan span,
                SpanProjectors.@Nullable ExternalInput input,
                SpanProjectors.@Nullable ExternalOutput output
        ) {
            // The name is replaced even when it is null, so any earlier name on the target is
            // lost.
            span.name = name();

            if (startTimeUnixNano() != null){
                // Nanoseconds become milliseconds by integer division, which truncates the
                // sub-millisecond part. For example, 1_700_000_000_123_456_789 ns becomes
                // 1_700_000_000_123 ms before ISO formatting.
                span.begin = DKUDateUtils.isoFormatUTC(startTimeUnixNano() / 1000_000);
            }
            if (endTimeUnixNano() != null) {
                span.end = DKUDateUtils.isoFormatUTC((endTimeUnixNano() / 1000_000));
            }

            // An explicit durationNano wins. Only when it is absent and both ends are known is the
            // duration derived, for example start 5_000_000 and end 17_500_000 give 12 ms, with
            // the 0.5 truncated. With neither available, span.duration keeps its previous value.
            if (durationNano() == null && endTimeUnixNano() != null && startTimeUnixNano() != null) {
                span.duration = (endTimeUnixNano() - startTimeUnixNano())  / 1000_000L;
            } else if (durationNano() != null) {
                span.duration = durationNano() / 1000_000L;
            }

            // Creates the attributes object only when missing. Existing attributes on the target
            // are kept and added to, so the additions below always have a target object.
            if (span.attributes == null) {
                span.attributes = new JsonObject();
            }
            JsonUtils.addFieldIfNotNull(span.attributes, "parentSpanId", parentSpanId());
            // log_time records when CloudWatch ingested the record, not when the span started.
            JsonUtils.addFieldIfNotNull(span.attributes, "log_time", DKUDateUtils.toIsoInstant(timestamp()));
            // spanId and traceId are always written and overwrite any properties of the same name
            // already on the target.
            span.attributes.addProperty("spanId", spanId());
            span.attributes.addProperty("traceId", traceId());

            // The span payload's own attributes drive the projection. Without them, the input and
            // output arguments are not applied at all.
            if (attributes != null) {
                SpanProjectors.convertWithExternalIO(span, attributes, input, output);
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.mira.infras.bedrock.bedrockagentutils");

    /**
     * Tries Insights first. A non-empty result is returned as is. An empty result triggers a
     * one-event FilterLogEvents probe of the OTEL stream, so that a missing stream raises
     * ResourceNotFoundException and switches to the FilterLogEvents path, which can then scan the
     * whole group. AccessDeniedException from either call also switches to that path.
     */
    public static Set<String> getTraceIdsInWindow(
            CloudWatchLogsClient cloudWatchLogsClient,
            BedrockKnownAgent agent,
            Instant start,
            Instant end
    ) {
        try {
            Set<String> traceIds = getTraceIdsInWindowWithQuery(cloudWatchLogsClient, agent, start, end);
            // A non-empty result proves the stream has records, so the probe is skipped.
            if (!traceIds.isEmpty()) {
                return traceIds;
            }
            // Probe the OTEL stream so that a missing stream falls back to FilterLogEvents
            cloudWatchLogsClient.filterLogEvents(FilterLogEventsRequest.builder()
                    .logGroupName(agent.logGroupName)
                    .logStreamNames(AWS_EVENTS_LOG_GROUP_STREAM_NAME)
                    .startTime(start.toEpochMilli())
                    .endTime(end.toEpochMilli())
                    .limit(1)
                    .build());
            // The probe's result is discarded. Reaching here means the stream exists, so the empty
            // Insights result stands for the window.
            return traceIds;
        } catch (AccessDeniedException e) {
            logger.debugV(
                    e,
                    "CloudWatch Logs Insights is not permitted for %s; collecting trace IDs with FilterLogEvents",
                    agent.logGroupName
            );
            return getTraceIdsInWindowWithFilterLogEvents(cloudWatchLogsClient, agent, start, end);
        } catch (ResourceNotFoundException e) {
            // This covers a missing group from the Insights query as well as a missing stream from
            // the probe. The fallback itself handles a missing stream by scanning the whole group.
            return getTraceIdsInWindowWithFilterLogEvents(cloudWatchLogsClient, agent, start, end);
        }
    }

    /**
     * The query keeps only the OTEL stream and a half-open millisecond window, so with start 1_000
     * and end 2_000 a record at 1_999 is kept and one at 2_000 is not. Grouping by traceId yields
     * one row per distinct non-empty trace ID.
     */
    private static Set<String> getTraceIdsInWindowWithQuery(
            CloudWatchLogsClient cloudWatchLogsClient,
            BedrockKnownAgent agent,
            Instant start,
            Instant end
    ) {
        final String query = "filter @logStream = \"" + AWS_EVENTS_LOG_GROUP_STREAM_NAME + "\""
                + " | filter toMillis(@timestamp) >= " + start.toEpochMilli()
                + " and toMillis(@timestamp) < " + end.toEpochMilli()
                + " | filter ispresent(traceId) and traceId != \"\""
                + " | stats count(*) by traceId";
        final Set<String> traceIds = new HashSet<>();
        // Each row holds a traceId column and a count column. Only traceId is read, and blank
        // values are skipped.
        for (List<ResultField> row : runLogsInsightsQuery(cloudWatchLogsClient, agent.logGroupName, start, end, query)) {
            for (ResultField field : row) {
                if ("traceId".equals(field.field()) && StringUtils.isNotBlank(field.value())) {
                    traceIds.add(field.value());
                }
            }
        }
        return traceIds;
    }

    /**
     * Reads every record of the OTEL stream in the window and pulls traceId out of each JSON
     * message. If the stream is missing, it scans all streams of the group. If the group is also
     * missing, the result is empty. If the group has records but none carry a trace ID, it throws
     * so that the window is not mistaken for an empty one.
     */
    private static Set<String> getTraceIdsInWindowWithFilterLogEvents(
            CloudWatchLogsClient cloudWatchLogsClient,
            BedrockKnownAgent agent,
            Instant start,
            Instant end
    ) {
        final Set<String> traceIds = new HashSet<>();
        final FilterLogEventsRequest.Builder requestBuilder = FilterLogEventsRequest.builder()
                .logGroupName(agent.logGroupName)
                .logStreamNames(AWS_EVENTS_LOG_GROUP_STREAM_NAME)
                .startTime(start.toEpochMilli())
                .endTime(end.toEpochMilli());
        logger.infoV(
                "Fetching Bedrock AgentCore trace IDs from CloudWatch log group %s/%s between %s and %s",
                agent.logGroupName,
                AWS_EVENTS_LOG_GROUP_STREAM_NAME,
                DKUDateUtils.toIsoInstant(start),
                DKUDateUtils.toIsoInstant(end)
        );
        // Malformed event IDs are gathered across all pages and reported in one warning at the end
        // instead of once per event.
        List<String> malformedEventIds = new ArrayList<>();
        try {
            // Pages are requested as forEach iterates, so a missing stream surfaces as
            // ResourceNotFoundException during iteration and is caught below.
            cloudWatchLogsClient.filterLogEventsPaginator(requestBuilder.build()).forEach(page -> {
                logger.debugV(
                        "Got a page of %s Bedrock AgentCore events from CloudWatch log group %s/%s ",
                        page.events().size(), agent.logGroupName, AWS_EVENTS_LOG_GROUP_STREAM_NAME);

                page.events().forEach(filteredLogEvent -> {
                    try {
                        final JsonObject parsedMessage = JSON.parse(filteredLogEvent.message(), JsonObject.class);
                        // A null parse result is skipped quietly and is not counted as malformed.
                        if (parsedMessage == null) {
                            return;
                        }
                        final JsonElement traceIdElement = parsedMessage.get("traceId");
                        if (traceIdElement == null) {
                            return;
                        }
                        // getAsString throws for values Gson cannot read as a string. The catch
                        // below then records the event as malformed.
                        final String traceIdValue = traceIdElement.getAsString();
                        if (StringUtils.isBlank(traceIdValue)) {
                            return;
                        }
                        traceIds.add(traceIdValue);
                    } catch (Exception parseError) {
                        // The CloudWatch event ID identifies the bad record in the summary
                        // warning.
                        malformedEventIds.add(filteredLogEvent.eventId());
                        logger.debugV(
                                parseError,
                                "Skipping Bedrock AgentCore event %s while collecting trace IDs because its payload could not be parsed.",
                                filteredLogEvent.eventId()
                        );
                    }
                });
            });
        } catch (ResourceNotFoundException e) {
            // Without the OTEL stream, trace IDs can only come from whatever JSON records other
            // streams of the group carry.
            logger.debugV(
                    e,
                    "Bedrock AgentCore Runtime OTEL stream %s/%s does not exist; inspecting the Runtime log group",
                    agent.logGroupName,
                    AWS_EVENTS_LOG_GROUP_STREAM_NAME
            );
            // All pages are buffered first so that the emptiness check below sees every record in
            // the window.
            final List<FilteredLogEvent> runtimeLogEvents = new ArrayList<>();
            try {
                // No stream names are given, so FilterLogEvents searches every stream in the
                // group.
                cloudWatchLogsClient.filterLogEventsPaginator(FilterLogEventsRequest.builder()
                        .logGroupName(agent.logGroupName)
                        .startTime(start.toEpochMilli())
                        .endTime(end.toEpochMilli())
                        .build())
                        .forEach(page -> runtimeLogEvents.addAll(page.events()));
            } catch (ResourceNotFoundException missingRuntimeLogGroup) {
                logger.debugV(
                        missingRuntimeLogGroup,
                        "Bedrock AgentCore Runtime log group %s does not exist yet; treating this window as empty.",
                        agent.logGroupName
                );
                // A missing group is read as "nothing deployed yet" and yields an empty set rather
                // than an error.
                return traceIds;
            }
            // Same extraction as on the OTEL stream, but parse failures are ignored and not added
            // to malformedEventIds, because plain application logs are expected here.
            for (FilteredLogEvent runtimeLogEvent : runtimeLogEvents) {
                try {
                    final JsonObject parsedMessage =
                            JSON.parse(runtimeLogEvent.message(), JsonObject.class);
                    if (parsedMessage == null) {
                        continue;
                    }
                    final JsonElement traceIdElement = parsedMessage.get("traceId");
                    if (traceIdElement == null) {
                        continue;
                    }
                    final String traceIdValue = traceIdElement.getAsString();
                    if (StringUtils.isNotBlank(traceIdValue)) {
                        traceIds.add(traceIdValue);
                    }
                } catch (Exception parseError) {
                    // Unparsable Runtime application logs are ignored
                }
            }
            // Application logs with no trace ID at all mean the Runtime emitted no OTEL records.
            // Throwing here, rather than returning an empty set, is what keeps the caller from
            // treating the window as done. A group with no records in the window returns an empty
            // set.
            if (!runtimeLogEvents.isEmpty() && traceIds.isEmpty()) {
                throw new IllegalStateException(String.format(
                        "Bedrock AgentCore Runtime %s emitted application logs between %s and %s, but no "
                                + "OTEL trace records were available in its CloudWatch log group %s. Enable "
                                + "AgentCore observability and redeploy the Runtime before fetching "
                                + "interaction logs. The interaction-log checkpoint was not advanced.",
                        KnownAgent.describeAgent(agent),
                        DKUDateUtils.toIsoInstant(start),
                        DKUDateUtils.toIsoInstant(end),
                        agent.logGroupName
                ));
            }
        }
        // One summary warning per call, listing every skipped event ID from the OTEL stream path.
        if (!malformedEventIds.isEmpty()) {
            logger.warnV(
                    "Could not extract trace IDs from %s Bedrock AgentCore event(s). These events will be ignored. Event IDs: %s",
                    malformedEventIds.size(), malformedEventIds
            );
        }
        return traceIds;
    }

    /** Events and spans fetched for a set of traces. */
    public record AgentCoreTelemetry(
            List<BedrockAgentCoreTelemetryParser.AgentCoreEvent> events,
            List<BedrockAgentCoreTelemetryParser.AgentCoreSpan> spans
    ) {}

    /**
     * Fetches the AgentCore events and spans belonging to the given trace IDs within one window.
     */
    public static @NonNull AgentCoreTelemetry getBedrockAgentCoreTelemetry(
            CloudWatchLogsClient cloudWatchLogsClient,
            BedrockKnownAgent agent,
            Instant start,
            Instant end,
            Set<String> traceIdsFilter,
            boolean fetchLegacyAwsSpansForAgentsWithOwnLogGroup
    ) {
        // With a blank log group name only the OTEL stream is requested. Otherwise one query
        // covers both the OTEL and the spans stream, and rows are split by stream afterwards.
        final Set<String> runtimeStreams = StringUtils.isBlank(agent.logGroupName)
                ? Set.of(AWS_EVENTS_LOG_GROUP_STREAM_NAME)
                : Set.of(AWS_EVENTS_LOG_GROUP_STREAM_NAME, AWS_AGENT_SPANS_LOG_GROUP_STREAM_NAME);
        // The true flag turns a missing log group into an empty map, so the legacy group below can
        // still supply spans.
        final Map<String, List<FilteredLogEvent>> runtimeLogs = fetchFilteredLogEvents(
                cloudWatchLogsClient, agent.logGroupName, runtimeStreams, start, end, traceIdsFilter, true);
        // Spans are also read from the shared "aws/spans" log group for agents without their own
        // log group, or when explicitly requested for agents that have one.
        final List<FilteredLogEvent> spanLogs = new ArrayList<>(
                runtimeLogs.getOrDefault(AWS_AGENT_SPANS_LOG_GROUP_STREAM_NAME, List.of()));
        // Legacy spans are appended after the agent's own spans. With a duplicate traceId:spanId,
        // the copy from the agent's own group therefore wins in parseSpans. An empty trace ID
        // filter yields empty lists because fetchFilteredLogEvents then returns an empty map.
        if (StringUtils.isBlank(agent.logGroupName) || fetchLegacyAwsSpansForAgentsWithOwnLogGroup) {
            spanLogs.addAll(fetchFilteredLogEvents(
                    cloudWatchLogsClient,
                    AWS_SPANS_LOG_GROUP,
                    Set.of(AWS_SPANS_LOG_GROUP_STREAM_NAME),
                    start,
                    end,
                    traceIdsFilter,
                    true
            ).getOrDefault(AWS_SPANS_LOG_GROUP_STREAM_NAME, List.of()));
        }
        return new AgentCoreTelemetry(
                parseEvents(runtimeLogs.getOrDefault(AWS_EVENTS_LOG_GROUP_STREAM_NAME, List.of())),
                parseSpans(spanLogs));
    }

    /**
     * Parses each record with its ingestion time. Spans are deduplicated by the key
     * traceId:spanId, keeping the first one seen: two records for trace "t1" and span "s1" give
     * one span. The LinkedHashMap keeps first-seen order.
     */
    private static List<BedrockAgentCoreTelemetryParser.AgentCoreSpan> parseSpans(
            List<FilteredLogEvent> filteredLogEvents) {
        final List<String> failedParsedSpan = new ArrayList<>();
        final Map<String, BedrockAgentCoreTelemetryParser.AgentCoreSpan> bedrockAgentCoreSpansById =
                new LinkedHashMap<>();
        filteredLogEvents.forEach(filteredLogEvent -> {
            try {
                BedrockAgentCoreTelemetryParser.AgentCoreSpan bedrockAgentCoreSpan =
                        BedrockAgentCoreTelemetryParser.parseSpan(
                                filteredLogEvent.message(),
                                filteredLogEvent.ingestionTime());
                bedrockAgentCoreSpansById.putIfAbsent(
                        bedrockAgentCoreSpan.traceId() + ":" + bedrockAgentCoreSpan.spanId(),
                        bedrockAgentCoreSpan
                );
            } catch (Exception e) {
                // Failures are counted by CloudWatch event ID and summarised in one warning after
                // the loop.
                failedParsedSpan.add(filteredLogEvent.eventId());
                logger.debugV(
                        e,
                        "Skipping Bedrock AgentCore span event %s because its payload could not be parsed into a span.",
                        filteredLogEvent.eventId()
                );
            }
        });
        if (!failedParsedSpan.isEmpty()) {
            logger.warnV(
                    "Could not parse %s Bedrock AgentCore span(s). These spans will be ignored. Span IDs: %s",
                    failedParsedSpan.size(),
                    failedParsedSpan
            );
        }
        // Copies the values into a new list that does not depend on the map.
        return new ArrayList<>(bedrockAgentCoreSpansById.values());
    }

    /**
     * Keeps every parsed event in input order, without deduplication. A null parser result is
     * dropped and not counted as a failure.
     */
    private static List<BedrockAgentCoreTelemetryParser.AgentCoreEvent> parseEvents(
            List<FilteredLogEvent> filteredLogEvents) {
        final List<String> failedParsedEvent = new ArrayList<>();
        final List<BedrockAgentCoreTelemetryParser.AgentCoreEvent> parsedEvents = new ArrayList<>();
        filteredLogEvents.forEach(filteredLogEvent -> {
            try {
                BedrockAgentCoreTelemetryParser.AgentCoreEvent parsedMessage =
                        BedrockAgentCoreTelemetryParser.parseEvent(filteredLogEvent.message());
                if (parsedMessage != null) {
                    parsedEvents.add(parsedMessage);
                }
            } catch (Exception e) {
                failedParsedEvent.add(filteredLogEvent.eventId());
                logger.debugV(
                        e,
                        "Skipping Bedrock AgentCore event %s because its payload could not be parsed.",
                        filteredLogEvent.eventId()
                );
            }
        });
        if (!failedParsedEvent.isEmpty()) {
            logger.warnV(
                    "Could not parse %s Bedrock AgentCore event(s). These events will be ignored. Event IDs: %s",
                    failedParsedEvent.size(),
                    failedParsedEvent
            );
        }
        return parsedEvents;
    }

    /**
     * Fetches the records of the given traces, grouped by stream name. An empty filter returns an
     * empty map without calling CloudWatch. Insights is tried first. If it is denied, each stream
     * is read with FilterLogEvents. A missing group is rethrown or turned into an empty map,
     * depending on ignoreMissingDestination.
     */
    private static Map<String, List<FilteredLogEvent>> fetchFilteredLogEvents(
            CloudWatchLogsClient cloudWatchLogsClient,
            String logGroupName,
            Set<String> logStreamNames,
            Instant start,
            Instant end,
            Set<String> traceIdsFilter,
            boolean ignoreMissingDestination
    ) {
        if (traceIdsFilter.isEmpty()) {
            return Map.of();
        }
        try {
            // The serialized trace ID set is the operand of "in". The window end is inclusive
            // here, unlike the half-open window used for trace ID discovery.
            String query = "filter traceId in "
                    + JSON.json(traceIdsFilter)
                    + " | filter toMillis(@timestamp) >= " + start.toEpochMilli()
                    + " and toMillis(@timestamp) <= " + end.toEpochMilli()
                    + " | fields @message, @ptr, @logStream, toMillis(@timestamp) as timestampMillis,"
                    + " toMillis(@ingestionTime) as ingestionTimeMillis";
            final Map<String, List<FilteredLogEvent>> filteredLogEvents = new LinkedHashMap<>();
            for (List<ResultField> row : runLogsInsightsQuery(cloudWatchLogsClient, logGroupName, start, end, query)) {
                // Column values are read by name. A repeated column name keeps its last value.
                final Map<String, String> fields = new LinkedHashMap<>();
                row.forEach(field -> fields.put(field.field(), field.value()));
                final String logStreamName = fields.get("@logStream");
                // The query does not filter by stream, so rows from other streams of the group are
                // dropped here.
                if (logStreamName == null || !logStreamNames.contains(logStreamName)) {
                    continue;
                }
                // Rows are rebuilt as FilteredLogEvent so both fetch paths return the same type.
                // The @ptr value stands in as the event ID.
                filteredLogEvents.computeIfAbsent(logStreamName, ignored -> new ArrayList<>()).add(
                        FilteredLogEvent.builder()
                                .eventId(fields.get("@ptr"))
                                .message(fields.get("@message"))
                                .timestamp(new BigDecimal(fields.get("timestampMillis")).longValueExact())
                                .ingestionTime(new BigDecimal(fields.get("ingestionTimeMillis")).longValueExact())
                                .build());
            }
            return filteredLogEvents;
        } catch (AccessDeniedException e) {
            logger.debugV(
                    e,
                    "CloudWatch Logs Insights is not permitted for %s/%s; fetching events with FilterLogEvents",
                    logGroupName,
                    logStreamNames
            );
            // Every requested stream becomes a key, even when its fetch returns no events.
            final Map<String, List<FilteredLogEvent>> filteredLogEvents = new LinkedHashMap<>();
            for (String logStreamName : logStreamNames) {
                filteredLogEvents.put(
                        logStreamName,
                        fetchFilteredLogEventsWithFilterLogEvents(
                                cloudWatchLogsClient,
                                logGroupName,
                                logStreamName,
                                start,
                                end,
                                traceIdsFilter,
                                ignoreMissingDestination
                        )
                );
            }
            return filteredLogEvents;
        } catch (ResourceNotFoundException e) {
            // Both calls in getBedrockAgentCoreTelemetry pass true, so there the missing group is
            // swallowed.
            if (!ignoreMissingDestination) {
                throw e;
            }
            logger.debugV(
                    e,
                    "Bedrock AgentCore telemetry destination %s/%s does not exist; continuing with the other supported telemetry records.",
                    logGroupName,
                    logStreamNames
            );
            return Map.of();
        }
    }

    /**
     * Fetches one AgentCore log stream with FilterLogEvents, splitting the trace ID filter into
     * several patterns that each stay within the CloudWatch filter-pattern length limit.
     */
    private static List<FilteredLogEvent> fetchFilteredLogEventsWithFilterLogEvents(
            CloudWatchLogsClient cloudWatchLogsClient,
            String logGroupName,
            String logStreamName,
            Instant start,
            Instant end,
            Set<String> traceIdsFilter,
            boolean ignoreMissingDestination
    ) {
        // Builds disjunctions of the form "{ c1 || c2 }". An empty joiner is 4 characters long,
        // and each further clause adds its own length plus 4 for the separator. With 46-character
        // clauses, n clauses take 50n characters, so a pattern holds 20 clauses (1000 characters)
        // and the 21st starts a new pattern.
        final List<String> filterPatterns = new ArrayList<>();
        StringJoiner traceIdFilterClauses = new StringJoiner(" || ", "{ ", " }");
        for (String traceId : traceIdsFilter) {
            final String clause = "$.traceId = " + JSON.json(traceId);
            // The length above 4 means the joiner already has a clause. This prevents emitting an
            // empty pattern before the first clause.
            if (
                    traceIdFilterClauses.length() > 4
                            && traceIdFilterClauses.length() + 4 + clause.length()
                            > FILTER_LOG_EVENTS_PATTERN_LIMIT
            ) {
                filterPatterns.add(traceIdFilterClauses.toString());
                traceIdFilterClauses = new StringJoiner(" || ", "{ ", " }");
            }
            // This check can only fire on an empty joiner, since a non-empty one was flushed above
            // when the clause would not fit. It rejects a single clause that cannot fit even
            // alone.
            if (traceIdFilterClauses.length() + clause.length() > FILTER_LOG_EVENTS_PATTERN_LIMIT) {
                throw new IllegalArgumentException(
                        "A Bedrock AgentCore trace ID exceeds the CloudWatch filter-pattern limit");
            }
            traceIdFilterClauses.add(clause);
        }
        // The last pattern is always added. An empty filter would give a clause-free pattern, but
        // fetchFilteredLogEvents returns before reaching here in that case.
        filterPatterns.add(traceIdFilterClauses.toString());
        final List<FilteredLogEvent> filteredLogEvents = new ArrayList<>();
        try {
            logger.debugV(
                    "Fetching Bedrock AgentCore events from CloudWatch log group %s/%s tracesFilterCount=%s from=%s to=%s",
                    logGroupName,
                    logStreamName,
                    traceIdsFilter.size(),
                    DKUDateUtils.toIsoInstant(start),
                    DKUDateUtils.toIsoInstant(end)
            );
            // One paginated request is made per pattern, and results are appended in pattern
            // order. An event carries one traceId, and each trace ID sits in exactly one pattern,
            // so patterns do not return the same event twice.
            for (String filterPattern : filterPatterns) {
                cloudWatchLogsClient.filterLogEventsPaginator(FilterLogEventsRequest.builder()
                        .logGroupName(logGroupName)
                        .logStreamNames(logStreamName)
                        .startTime(start.toEpochMilli())
                        .endTime(end.toEpochMilli())
                        .filterPattern(filterPattern)
                        .build())
                        .forEach(page -> {
                            logger.debugV("Got a page of %s events", page.events().size());
                            filteredLogEvents.addAll(page.events());
                        });
            }
        } catch (ResourceNotFoundException e) {
            // When the destination is missing and ignored, events already collected from earlier
            // patterns are still returned.
            if (!ignoreMissingDestination) {
                throw e;
            }
            logger.debugV(
                    e,
                    "Bedrock AgentCore telemetry destination %s/%s does not exist; continuing with the other supported telemetry records.",
                    logGroupName,
                    logStreamName
            );
        }
        return filteredLogEvents;
    }

    /**
     * Runs a bounded, paginated logs-insights query and fails if the result set hit the query limit.
     */
    private static List<List<ResultField>> runLogsInsightsQuery(
            CloudWatchLogsClient cloudWatchLogsClient,
            String logGroupName,
            Instant start,
            Instant end,
            String query
    ) {
        // The query range is in whole epoch seconds, and getEpochSecond floors the start, so a
        // start at 10.750 s opens the range at 10 s. The predicates in each query string trim the
        // range back to milliseconds.
        logger.debugV("Starting logsInsight query for trace IDs in CloudWatch log group %s between %s and %s: %s",
                logGroupName, DKUDateUtils.toIsoInstant(start), DKUDateUtils.toIsoInstant(end), query);

        // The query range goes one second beyond the end; the query's own @timestamp predicate
        // applies the exact bounds.
        final String queryId = cloudWatchLogsClient.startQuery(StartQueryRequest.builder()
                        .logGroupName(logGroupName)
                        .startTime(start.getEpochSecond())
                        .endTime(end.getEpochSecond() + 1)
                        .queryString(query)
                        .limit(TRACE_ID_QUERY_LIMIT)
                        .build())
                .queryId();

        // Also used to time the query for the debug log below.
        final long before = System.nanoTime();
        GetQueryResultsResponse response;
        // Stays false unless a poll reports a terminal status. The finally block uses it to decide
        // whether the server-side query must be stopped.
        boolean queryFinished = false;
        try {
            final long deadline = before + TRACE_ID_QUERY_TIMEOUT_NANOS;
            final BackOffStrategy.BackOffNoException pollBackOff = LOGS_INSIGHTS_POLL_BACKOFF.buildNoException();
            while (true) {
                response = cloudWatchLogsClient.getQueryResults(GetQueryResultsRequest.builder()
                        .queryId(queryId)
                        .build());
                final QueryStatus status = response.status();
                // This is set before the status checks so that FAILED, CANCELLED and TIMEOUT,
                // which throw below, do not trigger a stop call. A local timeout, an interrupt,
                // any other unexpected status, or an exception from getQueryResults leaves it
                // false.
                queryFinished = status == QueryStatus.COMPLETE
                        || status == QueryStatus.FAILED
                        || status == QueryStatus.CANCELLED
                        || status == QueryStatus.TIMEOUT;
                if (status == QueryStatus.COMPLETE) {
                    break;
                }
                if (status != QueryStatus.RUNNING && status != QueryStatus.SCHEDULED) {
                    throw new IllegalStateException(
                            "CloudWatch Logs Insights trace ID query " + queryId + " ended with status " + status);
                }
                // The deadline is checked after each poll and before sleeping. The total wait can
                // therefore exceed five minutes by up to one sleep and one request.
                if (System.nanoTime() >= deadline) {
                    throw new IllegalStateException(
                            "CloudWatch Logs Insights trace ID query " + queryId + " did not finish within five minutes");
                }
                try {
                    Thread.sleep(pollBackOff.nextBackOffMillis());
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before throwing. stopLogsInsightsQuery clears
                    // it temporarily and sets it again.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(
                            "Interrupted while waiting for CloudWatch Logs Insights trace ID query " + queryId, e);
                }
            }
        } finally {
            // Only non-terminal queries are stopped, so a query that completed or ended on the
            // server is never sent a stop request.
            if (!queryFinished) {
                stopLogsInsightsQuery(cloudWatchLogsClient, logGroupName, queryId);
            }
        }
        final long after = System.nanoTime();

        // The loop exits only through the break after a COMPLETE poll, so response here always
        // holds the first completed page.
        logger.debugV("logsInsight query done results=%s time=%sms scannedRecords=%s skippedRecords=%s",
                response.results().size(), (after - before) / 1_000_000L,
                response.statistics().recordsScanned(), response.statistics().estimatedRecordsSkipped());

        // The first page comes from the final poll. Later pages are fetched with nextToken until
        // it is blank, and each page must still report COMPLETE.
        final List<List<ResultField>> results = new ArrayList<>();
        while (true) {
            results.addAll(response.results());
            if (StringUtils.isBlank(response.nextToken())) {
                break;
            }
            logger.debugV("logsInsight fetching next page of results");
            response = cloudWatchLogsClient.getQueryResults(GetQueryResultsRequest.builder()
                    .queryId(queryId)
                    .nextToken(response.nextToken())
                    .build());
            if (response.status() != QueryStatus.COMPLETE) {
                throw new IllegalStateException(
                        "CloudWatch Logs Insights trace ID query " + queryId
                                + " ended with status " + response.status());
            }
        }
        // Reaching the cap is taken as possible truncation, even at exactly 100_000 rows. The
        // failure asks for a smaller window instead of silently dropping events.
        if (results.size() >= TRACE_ID_QUERY_LIMIT) {
            throw new IllegalStateException("CloudWatch Logs Insights returned its maximum number of results for "
                    + logGroupName + "; reduce the interaction-log fetch window to avoid losing events");
        }
        return results;
    }

    /**
     * Best-effort cleanup for a query that failed or was interrupted locally, without masking the original error.
     */
    private static void stopLogsInsightsQuery(
            CloudWatchLogsClient cloudWatchLogsClient,
            String logGroupName,
            String queryId
    ) {
        // Thread.interrupted clears a pending interrupt so that it cannot disturb the stopQuery
        // call. The finally block sets it again.
        final boolean wasInterrupted = Thread.interrupted();
        try {
            final Boolean success = cloudWatchLogsClient.stopQuery(StopQueryRequest.builder()
                            .queryId(queryId)
                            .build())
                    .success();
            // A null success value is treated the same as false.
            if (!Boolean.TRUE.equals(success)) {
                logger.warnV(
                        "CloudWatch Logs Insights query %s in log group %s was not stopped",
                        queryId,
                        logGroupName
                );
            }
        } catch (Exception e) {
            // Any failure to stop is only logged, so the exception that led to the cleanup is the
            // one that propagates.
            logger.warnV(
                    e,
                    "Could not stop abandoned CloudWatch Logs Insights query %s in log group %s",
                    queryId,
                    logGroupName
            );
        } finally {
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returns null for a null payload. Every other failure, including missing IDs and a non-object
     * payload, is rethrown as IOException wrapping the cause, so IOExceptions raised inside end up
     * wrapped a second time.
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

            // traceId and spanId are required, because the event record's components are declared
            // non-null.
            String traceId = JsonUtils.getOrNullStr(eventJsonObj, "traceId");
            if (traceId == null) {
                throw new IllegalArgumentException("Bedrock AgentCore event payload is missing required field 'traceId'.");
            }

            String spanId = JsonUtils.getOrNullStr(eventJsonObj, "spanId");
            if (spanId == null) {
                throw new IllegalArgumentException("Bedrock AgentCore event payload is missing required field 'spanId'.");
            }

            // Either message array may be absent. Null arrays are passed on to BedrockIOParser
            // unchanged.
            final JsonArray rawInputMessages = JsonUtils.getAsJsonArrayOrNull(eventJsonObj, "body", "input", "messages");
            final JsonArray rawOutputMessages = JsonUtils.getAsJsonArrayOrNull(eventJsonObj, "body", "output", "messages");
            final BedrockIOParser.ParsedIO parsedIO = BedrockIOParser.parseMessages(rawInputMessages, rawOutputMessages);

            return new BedrockAgentCoreEvent(spanId, traceId, parsedIO.input(), parsedIO.output());
        } catch (Exception e) {
            throw new IOException("Could not parse a Bedrock AgentCore event payload.", e);
        }
    }

    /**
     * Returns null for a null payload and wraps every parse failure in an IOException. Only
     * traceId and spanId are required, and every other component is null when its field is absent.
     */
    private static BedrockAgentCoreSpan mapToSpan(
            @Nullable String rawSpan,
            @Nullable Long timestamp
    ) throws IOException {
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

            String traceId = JsonUtils.getOrNullStr(spanJsonObj, "traceId");
            if (traceId == null) {
                throw new IllegalArgumentException("Bedrock AgentCore span payload is missing required field 'traceId'.");
            }

            String spanId = JsonUtils.getOrNullStr(spanJsonObj, "spanId");
            if (spanId == null) {
                throw new IllegalArgumentException("Bedrock AgentCore span payload is missing required field 'spanId'.");
            }

            Instant timestampIn = null;
            // The ingestion time in epoch milliseconds becomes an Instant. Without it, the span's
            // timestamp component stays null.
            if (timestamp != null) {
                timestampIn = Instant.ofEpochMilli(timestamp);
            }

            // Resource attributes come from the nested path resource.attributes, separately from
            // the span's own top-level attributes.
            return new BedrockAgentCoreSpan(
                    spanId,
                    traceId,
                    timestampIn,
                    JsonUtils.getOrNullStr(spanJsonObj, "parentSpanId"),
                    JsonUtils.getOrNullStr(spanJsonObj, "name"),
                    JsonUtils.getAsLongOrNull(spanJsonObj, "startTimeUnixNano"),
                    JsonUtils.getAsLongOrNull(spanJsonObj, "endTimeUnixNano"),
                    JsonUtils.getAsLongOrNull(spanJsonObj, "durationNano"),
                    JsonUtils.getAsJsonObjectOrNull(spanJsonObj, "attributes"),
                    JsonUtils.getAsJsonObjectOrNull(spanJsonObj, "resource", "attributes")
            );
        } catch (Exception e) {
            throw new IOException("Could not parse a Bedrock AgentCore span payload.", e);
        }
    }
}
