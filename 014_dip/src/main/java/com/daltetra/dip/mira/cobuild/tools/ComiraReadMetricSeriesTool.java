/*
 * Reads bucketed metric values for the caller's readable agents over a time range and regroups
 * them into per-agent series. execute checks the conversation scope, the time range and the metric
 * list, then builds one bucket request. It blocks on the service's chunk stream. For each chunk it
 * checks the column header, converts the rows to points and groups them by infrastructure, agent
 * and the chunk's metric list, in arrival order. A row counter shared by the chunk callback caps
 * the total across all chunks, and the result reports the number of distinct agents and the total
 * points.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.server.api.mira.PublicMiraAgentSearchService;
import com.daltetra.dip.server.api.mira.PublicMiraMetricsService;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ComiraReadMetricSeriesTool extends CobuildTool<ComiraReadMetricSeriesTool.Request, ComiraReadMetricSeriesTool.Result> {
    public static final String TOOL_NAME = "am_read_metric_series";
    /**
     * Applies to rows summed across every streamed chunk, and going over it aborts the whole call
     * instead of truncating the output.
     */
    private static final int MAX_RESULT_ROWS = 20_000;

    /**
     * The constant name is sent verbatim as the service's bucket string, so renaming a constant
     * changes the request.
     */
    public enum Bucket {
        HOUR,
        DAY,
        WEEK,
        MONTH
    }

    public record Request(
        @JsonSchemaDoc("Exact metrics API IDs discovered with am_list_metric_ids. Select IDs supporting buckets; do not invent aliases. Related metrics can be requested together.")
        @NotEmpty @Size(max = 100) List<@NotBlank String> metrics,
        @JsonSchemaDoc("Inclusive range start as an ISO-8601 instant.")
        @NotBlank String startInclusive,
        @JsonSchemaDoc("Exclusive range end as an ISO-8601 instant.")
        @NotBlank String endExclusive,
        @JsonSchemaDoc("Aggregation bucket. Uses the Agent Management metrics API's bucket semantics and configured timezone.")
        @NotNull Bucket bucket,
        @JsonSchemaDoc("Optional inventory filters selecting readable agents. Use the same filter for metric discovery and reading.")
        PublicMiraAgentSearchService.@Nullable AgentFilter agentFilter
    ) {}

    /**
     * Each entry in values lines up by position with the owning AgentSeries.metrics, and an entry
     * is null when the service sent no value for that bucket.
     */
    public record Point(String startInclusive, String endExclusive, List<Number> values) {}
    /**
     * One agent can appear in several AgentSeries when its chunks carry different metric column
     * sets.
     */
    public record AgentSeries(String infrastructureName, String agentId, List<String> metrics, List<Point> points) {}

    /**
     * returnedAgents counts distinct infrastructure/agent pairs and can be smaller than
     * agents.size(); returnedPoints counts rows, not rows times metrics.
     */
    public record Result(
        List<String> metrics,
        Bucket bucket,
        String startInclusive,
        String endExclusive,
        List<AgentSeries> agents,
        int returnedAgents,
        int returnedPoints
    ) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }
        @Override public String description() {
            return "Read permission-filtered metric buckets using exact IDs from am_list_metric_ids, including operational, usage, uptime, KPI, cost and tool-call metrics when available. "
                + "Each returned agent series has its own metrics list; point values follow that list. Metric families can have different bucket boundaries and are returned separately. "
                + "Missing values are null, not zero. Use the exact returned start/end boundaries when comparing series.";
        }
        @Override public Class<Request> requestClass() { return Request.class; }
        @Override public boolean isProjectScopedTool() { return false; }
        @Override public boolean isMiraOnly() { return true; }
        @Override public CobuildTool<Request, Result> buildHandler() { return new ComiraReadMetricSeriesTool(); }
    };

    @Autowired private PublicMiraMetricsService metricsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The completion text is built only after execute returns, from the result's two counts.
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.READ_MIRA_METRIC_SERIES.STARTED", "**Reading** Agent Management metric series"),
            result -> translate(
                context,
                "COBUILD.ACTIVITY.READ_MIRA_METRIC_SERIES.COMPLETED",
                "**Read** Agent Management metric series (agents: %d, points: %d)".formatted(result.returnedAgents(), result.returnedPoints()),
                "agents", result.returnedAgents(),
                "points", result.returnedPoints()
            )
        );
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        if (!CobuildConversationScope.isMiraProjectKey(context.conversationScopeKey())) {
            throw new CobuildToolValidationException("Agent Management tools require an Agent Management conversation.");
        }
        AgentManagementUtils.failIfNotAgentManagement();
        var start = parseInstant(request.startInclusive(), "startInclusive");
        var end = parseInstant(request.endExclusive(), "endExclusive");
        // Equal instants are rejected too, so a valid range spans at least one millisecond.
        if (!start.isBefore(end)) throw new CobuildToolValidationException("startInclusive must be before endExclusive.");
        // Enforces the same limits as the Request annotations in code, and it counts metric IDs
        // before trimming and de-duplication.
        if (request.metrics() == null || request.metrics().isEmpty() || request.metrics().size() > 100 || request.metrics().stream().anyMatch(StringUtils::isBlank) || request.bucket() == null) {
            throw new CobuildToolValidationException("Select between 1 and 100 nonempty metric IDs and an aggregation bucket.");
        }
        // Trims, then removes duplicates while keeping the order in which IDs first appear; for
        // example [" cpu", "cpu", "mem"] becomes ["cpu", "mem"].
        var metrics = request.metrics().stream().map(String::trim).distinct().toList();
        var input = new PublicMiraMetricsService.MetricBucketsRequest();
        input.fromTimestamp = start.toEpochMilli();
        input.toTimestamp = end.toEpochMilli();
        input.bucket = request.bucket().name();
        input.metrics = metrics;
        // A missing filter is sent as an empty AgentFilter instead of null.
        input.agentFilter = request.agentFilter() == null ? new PublicMiraAgentSearchService.AgentFilter() : request.agentFilter();
        // The chunk callback fills this map, and it is read only after blockLast returns;
        // insertion order keeps series in the order their first chunk arrived.
        var series = new LinkedHashMap<SeriesKey, List<Point>>();
        // Atomic so the lambda can update a counter captured as effectively final.
        var totalRows = new AtomicInteger();
        // Exceptions thrown inside doOnNext end the stream with an error, and blockLast rethrows
        // them, so one bad chunk fails the whole call.
        metricsService.streamBuckets(context.authCtx(), input).doOnNext(chunk -> {
            // The expected header is "start", "end" and then at least one metric ID, for example
            // ["start", "end", "cpu", "mem"].
            if (chunk.columns == null || chunk.columns.size() < 3 || !chunk.columns.subList(0, 2).equals(List.of("start", "end"))) {
                throw new CobuildToolValidationException("Agent Management returned unexpected metric bucket columns.");
            }
            var returnedMetrics = List.copyOf(chunk.columns.subList(2, chunk.columns.size()));
            // A chunk may carry a subset of the requested metrics, but it must never carry an ID
            // that was not requested or repeat an ID.
            if (!metrics.containsAll(returnedMetrics) || returnedMetrics.stream().distinct().count() != returnedMetrics.size()) {
                throw new CobuildToolValidationException("Agent Management returned unexpected metric IDs.");
            }
            // The counter is increased before any rows are stored, so the chunk that crosses the
            // limit is rejected in full; for example 19,990 earlier rows plus a 15-row chunk gives
            // 20,005 and throws.
            if (totalRows.addAndGet(chunk.rows.size()) > MAX_RESULT_ROWS) {
                throw new CobuildToolValidationException("The metric query returned more than %,d points. Narrow the agents or time range, or use a larger bucket.".formatted(MAX_RESULT_ROWS));
            }
            // The metric list is part of the key. A later chunk with the same agent and the same
            // columns appends to the existing series, while different columns start a new series.
            var key = new SeriesKey(chunk.infrastructureName, chunk.agentId, returnedMetrics);
            var points = series.computeIfAbsent(key, ignored -> new ArrayList<>());
            chunk.rows.forEach(row -> points.add(toPoint(row, returnedMetrics.size())));
        }).blockLast();
        var agents = series.entrySet().stream()
            .map(entry -> new AgentSeries(entry.getKey().infrastructureName(), entry.getKey().agentId(), entry.getKey().metrics(), entry.getValue()))
            .toList();
        var returnedAgents = (int) series.keySet().stream().map(key -> List.of(key.infrastructureName(), key.agentId())).distinct().count();
        // The bounds are returned as the parsed instants in canonical ISO form, not as the raw
        // input, and metrics is the de-duplicated requested list, not the set actually returned.
        return new Result(metrics, request.bucket(), start.toString(), end.toString(), agents, returnedAgents, totalRows.get());
    }

    private record SeriesKey(String infrastructureName, String agentId, List<String> metrics) {}

    /**
     * The row layout is [startMillis, endMillis, value1..valueN], so with two metrics a row must
     * have exactly four elements.
     */
    private static Point toPoint(List<Object> row, int seriesCount) {
        if (row == null || row.size() != 2 + seriesCount
            || !(row.get(0) instanceof Number startMillis) || !(row.get(1) instanceof Number endMillis)) {
            throw new CobuildToolValidationException("Agent Management returned an invalid metric bucket.");
        }
        var values = new ArrayList<Number>();
        for (int i = 2; i < row.size(); i++) {
            var value = row.get(i);
            // Null is accepted and kept, so a missing value stays distinct from zero.
            if (value != null && !(value instanceof Number)) {
                throw new CobuildToolValidationException("Agent Management returned a non-numeric metric value.");
            }
            values.add((Number) value);
        }
        // longValue truncates any fractional millisecond value before the instant is formatted as
        // UTC ISO-8601.
        return new Point(Instant.ofEpochMilli(startMillis.longValue()).toString(), Instant.ofEpochMilli(endMillis.longValue()).toString(), values);
    }

    /**
     * trimToEmpty turns null into an empty string, which fails to parse and produces the
     * parameter-specific message.
     */
    private static Instant parseInstant(String value, String parameterName) {
        try {
            return Instant.parse(StringUtils.trimToEmpty(value));
        } catch (DateTimeParseException e) {
            throw new CobuildToolValidationException(parameterName + " must be an ISO-8601 instant.");
        }
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // This tool emits no telemetry event.
        return CobuildWt1Event.NO_EVENT;
    }
}
