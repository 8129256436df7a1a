/*
 * Writes per-project CSV metrics about assistant runs, only when the boolean parameter
 * dku.cobuild.metrics.enabled is true. startRun registers a run context for a project and ensures
 * both CSV files exist with headers. While a run is registered, startToolCall and finishToolCall
 * bracket one tool call at a time and append a row to tool_calls.csv. recordGatewayCall appends a
 * row to llm_calls.csv per gateway call and adds its intervals to the open tool call, whose nested
 * time is reported as an interval union so overlaps count once. File writes are serialized by a
 * per-project lock, and startRun, finishToolCall and recordGatewayCall catch and log runtime
 * failures.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CobuildMetricsService {

    public static final String METRICS_ENABLED_PROPERTY = "dku.cobuild.metrics.enabled";
    private static final String LLM_CALLS_FILENAME = "llm_calls.csv";
    private static final String TOOL_CALLS_FILENAME = "tool_calls.csv";
    private static final String LLM_CALLS_CSV_HEADER =
            "project_key,conversation_id,run_id,tool_call_id,gateway_call_duration_ms,llm_call_duration_ms,input_tokens,input_cache_read_tokens,output_tokens,output_reasoning_tokens,total_tokens,llm_provider,llm_model\n";
    private static final String TOOL_CALLS_CSV_HEADER =
            "project_key,conversation_id,run_id,tool_call_id,tool_name,tool_call_duration_ms,gateway_nested_calls_union_duration_ms,llm_nested_calls_union_duration_ms\n";
    /**
     * Span names that mark the model call inside a gateway trace; the first span found with one of
     * these names gives the LLM duration.
     */
    private static final Set<String> LLM_CALL_SPAN_NAMES = Set.of(
            "DKU_LLM_GATEWAY_LLM_CALL",
            "DKU_LLM_MESH_LLM_CALL"
    );

    /**
     * Current run per project key; a project holds at most one run here, so a new startRun for the
     * same key replaces the previous context.
     */
    private final ConcurrentHashMap<String, RunContext> runs;
    /**
     * One lock object per project key, created on first use and never removed, shared by
     * initialize and append.
     */
    private final ConcurrentHashMap<String, Object> projectLocks;

    public CobuildMetricsService() {
        this.runs = new ConcurrentHashMap<>();
        this.projectLocks = new ConcurrentHashMap<>();
    }

    public void startRun(String projectKey, String conversationId, String runId) {
        try {
            // When metrics are disabled no run is registered, so the tool and gateway methods find
            // no run for this project and return early.
            if (!DKUApp.getParams().getBoolParam(METRICS_ENABLED_PROPERTY, false)) return;
            RunContext run = new RunContext(projectKey, conversationId, runId);
            // Files are prepared before the run becomes visible in the map, so later appends find
            // the header already written; an I/O failure here is only logged and the run is still
            // registered.
            initialize(run);
            runs.put(projectKey, run);
        } catch (RuntimeException e) {
            LOGGER.error("Failed to start run metrics for project " + projectKey, e);
        }
    }

    /**
     * Removing the run stops further rows for this project; a tool call still open at that point
     * is dropped without a row.
     */
    public void finishRun(String projectKey) {
        runs.remove(projectKey);
    }

    public void startToolCall(String projectKey, String toolCallId, String toolName) {
        RunContext run = runs.get(projectKey);
        if (run != null) {
            synchronized (run) {
                // Milliseconds from the monotonic nanoTime clock, only meaningful as a difference
                // with another nanoTime reading, as in finishToolCall. A tool call already open is
                // replaced and gets no row.
                run.tool = new ToolContext(toolCallId, toolName, System.nanoTime() / 1_000_000);
            }
        }
    }

    public void finishToolCall(String projectKey) {
        try {
            RunContext run = runs.get(projectKey);
            if (run == null) return;
            ToolContext tool;
            // Detaching the tool under the run lock stops recordGatewayCall from adding intervals
            // to it, so the unions below read lists no other thread changes.
            synchronized (run) {
                tool = run.tool;
                if (tool == null) return;
                run.tool = null;
            }
            long toolCallDuration = System.nanoTime() / 1_000_000 - tool.startedAtMs;
            // Example: gateway intervals [0,10], [5,15] and [20,25] give a union of 20 ms, while
            // their plain sum would be 25.
            long gatewayNestedCallsUnionDuration = union(tool.gatewayCallIntervals);
            long llmNestedCallsUnionDuration = union(tool.llmCallIntervals);
            append(run.projectKey, run.toolFile, run.projectKey, run.conversationId, run.runId, tool.toolCallId,
                    tool.toolName, toolCallDuration, gatewayNestedCallsUnionDuration, llmNestedCallsUnionDuration);
        } catch (RuntimeException e) {
            LOGGER.error("Failed to finish tool call metrics for project " + projectKey, e);
        }
    }

    /**
     * Callers pass both timestamps in milliseconds; the gateway interval is attached to the open
     * tool call, if any, and a CSV row is written only when a response exists.
     */
    public void recordGatewayCall(@Nullable String projectKey, CobuildGatewayChatRequest request,
            @Nullable CobuildGatewayChatResponse response, long startedAtMs, long endedAtMs) {
        try {
            if (projectKey == null) return;
            RunContext run = runs.get(projectKey);
            if (run == null) return;
            // Recorded even when the response is null, so calls without a response still count
            // toward the tool's nested gateway time.
            long[] gatewayInterval = new long[] {startedAtMs, endedAtMs};
            LLMClient.LLMMeshTraceSpan llmSpan = response == null ? null : findLlmSpan(response.trace);
            // Null when the trace has no matching span or its timestamps are missing or
            // unparsable; the LLM duration column is then empty and the tool's LLM union leaves
            // this call out.
            long[] llmInterval = interval(llmSpan);
            ToolContext tool;
            synchronized (run) {
                tool = run.tool;
                if (tool != null) {
                    tool.gatewayCallIntervals.add(gatewayInterval);
                    if (llmInterval != null) tool.llmCallIntervals.add(llmInterval);
                }
            }
            if (response == null) return;
            CobuildGatewayChatResponse.TokensUsage usage = response.tokensUsage;
            // Values follow LLM_CALLS_CSV_HEADER order; the request's conversation and run ids are
            // used when non-blank, tool_call_id is null when no tool call is open, and each token
            // column is null when the response has no usage.
            append(run.projectKey, run.llmFile, run.projectKey,
                    StringUtils.defaultIfBlank(request.conversationId, run.conversationId),
                    StringUtils.defaultIfBlank(request.runId, run.runId), tool == null ? null : tool.toolCallId,
                    gatewayInterval[1] - gatewayInterval[0], llmInterval == null ? null : llmInterval[1] - llmInterval[0],
                    usage == null ? null : usage.inputTokens, usage == null ? null : usage.cacheReadTokens,
                    usage == null ? null : usage.outputTokens,
                    usage == null ? null : usage.reasoningTokens, usage == null ? null : usage.totalTokens,
                    response.provider, response.model);
        } catch (RuntimeException e) {
            LOGGER.error("Failed to record gateway call metrics for project " + projectKey, e);
        }
    }

    private void initialize(RunContext run) {
        // Checking and writing headers under the project lock keeps two runs of one project from
        // both writing a header, and keeps appends from landing before it.
        synchronized (projectLock(run.projectKey)) {
            try {
                Files.createDirectories(run.llmFile.getParent());
                if (!Files.exists(run.llmFile))
                    Files.writeString(run.llmFile, LLM_CALLS_CSV_HEADER, StandardCharsets.UTF_8);
                if (!Files.exists(run.toolFile))
                    Files.writeString(run.toolFile, TOOL_CALLS_CSV_HEADER, StandardCharsets.UTF_8);
            } catch (IOException | SecurityException e) {
                LOGGER.error("Failed to initialize Cobuild metrics for project " + run.projectKey, e);
            }
        }
    }

    /**
     * Joins the values with commas, formatting each through appendExcelStyle with comma as
     * separator and double quote as quote character; a null value is passed on as null.
     */
    @VisibleForTesting
    void append(String projectKey, Path file, Object... values) {
        // The whole line is written in one call under the project lock, so rows from concurrent
        // callers of this service do not interleave. CREATE means a missing file is recreated
        // without a header; failures are logged, not thrown.
        synchronized (projectLock(projectKey)) {
            try {
                StringWriter line = new StringWriter();
                for (int i = 0; i < values.length; i++) {
                    if (i > 0) line.append(',');
                    CSVOutputFormatter.appendExcelStyle(line, values[i] == null ? null : values[i].toString(), ',', '"');
                }
                line.append('\n');
                Files.writeString(file, line.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            } catch (IOException | SecurityException e) {
                LOGGER.error("Failed to append Cobuild metrics to " + file, e);
            }
        }
    }

    private Object projectLock(String projectKey) {
        // computeIfAbsent returns the same object to every caller for a key, which is what makes
        // synchronizing on it work.
        return projectLocks.computeIfAbsent(projectKey, ignored -> new Object());
    }

    /**
     * Depth-first, pre-order search: the node is checked before its children and the first match
     * in child order wins; null for a null trace or when nothing matches.
     */
    @Nullable
    @VisibleForTesting
    static LLMClient.LLMMeshTraceSpan findLlmSpan(@Nullable LLMClient.LLMMeshTraceObservation trace) {
        if (trace == null) return null;
        if (trace instanceof LLMClient.LLMMeshTraceSpan span && LLM_CALL_SPAN_NAMES.contains(span.name)) return span;
        if (trace.children == null) return null;
        for (LLMClient.LLMMeshTraceObservation child : trace.children) {
            LLMClient.LLMMeshTraceSpan found = findLlmSpan(child);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Expects instants in the format Instant.parse accepts and converts them to epoch
     * milliseconds.
     */
    @Nullable
    @VisibleForTesting
    static long[] interval(@Nullable LLMClient.LLMMeshTraceSpan span) {
        if (span == null || span.begin == null || span.end == null) return null;
        try {
            return new long[] {Instant.parse(span.begin).toEpochMilli(), Instant.parse(span.end).toEpochMilli()};
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    // Total length covered by the intervals, overlapping parts counted once
    @VisibleForTesting
    static long union(List<long[]> intervals) {
        // An empty list gives 0; otherwise the caller's list is sorted in place by start.
        if (intervals.isEmpty()) return 0;
        intervals.sort(Comparator.comparingLong(interval -> interval[0]));
        long total = 0;
        long start = intervals.get(0)[0];
        long end = intervals.get(0)[1];
        for (int i = 1; i < intervals.size(); i++) {
            long[] interval = intervals.get(i);
            // An interval starting at or before the current block's end extends it, so touching
            // [0,5] and [5,8] give 8. Trace for [0,10], [5,15], [20,25]: the block grows to
            // [0,15], then 20 > 15 adds 15 and opens [20,25], returning 15 + 5 = 20.
            if (interval[0] <= end) end = Math.max(end, interval[1]);
            else {
                total += end - start;
                start = interval[0];
                end = interval[1];
            }
        }
        return total + end - start;
    }

    /**
     * Identifiers and file paths of one run, plus the open tool call, which is read and replaced
     * only while holding this object's monitor.
     */
    private static final class RunContext {
        final String projectKey;
        final String conversationId;
        final String runId;
        final Path llmFile;
        final Path toolFile;
        ToolContext tool;

        RunContext(String projectKey, String conversationId, String runId) {
            this.projectKey = projectKey;
            this.conversationId = conversationId;
            this.runId = runId;
            // Both CSV files live in the project's metrics directory that DKUApp.getFile resolves
            // from these segments.
            Path dir = DKUApp.getFile("ai-assistants", "projects", projectKey, "cobuild", "metrics").toPath();
            this.llmFile = dir.resolve(LLM_CALLS_FILENAME);
            this.toolFile = dir.resolve(TOOL_CALLS_FILENAME);
        }
    }

    /**
     * The interval lists are filled by recordGatewayCall under the run lock and read once by
     * finishToolCall after detaching; each element is a two-element {start, end} array in
     * milliseconds.
     */
    private static final class ToolContext {
        final String toolCallId;
        final String toolName;
        final long startedAtMs;
        final List<long[]> gatewayCallIntervals = new ArrayList<>();
        final List<long[]> llmCallIntervals = new ArrayList<>();

        ToolContext(String toolCallId, String toolName, long startedAtMs) {
            this.toolCallId = toolCallId;
            this.toolName = toolName;
            this.startedAtMs = startedAtMs;
        }
    }

    private static final DKULogger LOGGER = DKULogger.getLogger("dku.cobuild.metrics");
}
