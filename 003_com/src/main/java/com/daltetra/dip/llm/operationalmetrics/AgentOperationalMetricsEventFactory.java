/*
 * Turns one completion response into an operational-metrics event. build rejects references that
 * are incompatible with metrics, resolves the saved model location, and copies the success flag
 * and token counts, preferring totalUsage over the response's own counters. computeTiming fills
 * duration, start and end from the response trace, using parseTraceTimestampMs to read its begin
 * and end strings. Any missing value is filled from the values found, and the current time is the
 * last resort.
 */
package com.daltetra.dip.llm.operationalmetrics;

import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.util.AnyLoc;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class AgentOperationalMetricsEventFactory {

    public Optional<AgentOperationalMetricsEvent> build(
        @NonNull String projectKey,
        @NonNull LLMStructuredRef llmRef,
        LLMClient.@NonNull SimpleCompletionResponseOrError response
    ) {
        // Returning empty here means callers publish nothing for this response.
        if (!llmRef.isCompatibleWithInteractionLoggingAndMetrics()) {
            return Optional.empty();
        }

        AnyLoc savedModelLoc = AnyLoc.resolveSmart(projectKey, llmRef.savedModelSmartId);

        AgentOperationalMetricsEvent event = new AgentOperationalMetricsEvent();
        event.savedModelLoc = savedModelLoc;
        computeTiming(event, response);

        event.success = response.ok;

        // All six counts come from a single source, so values from totalUsage and from the
        // response are never mixed.
        if (response.totalUsage != null) {
            event.promptTokens = response.totalUsage.promptTokens;
            event.completionTokens = response.totalUsage.completionTokens;
            event.totalTokens = response.totalUsage.totalTokens;
            event.cacheReadInputTokens = response.totalUsage.cacheReadInputTokens;
            event.cacheWriteInputTokens = response.totalUsage.cacheWriteInputTokens;
            event.reasoningTokens = response.totalUsage.reasoningTokens;
        } else {
            // Keep a fallback for completion paths that do not expose totalUsage.
            event.promptTokens = response.promptTokens;
            event.completionTokens = response.completionTokens;
            event.totalTokens = response.totalTokens;
            event.cacheReadInputTokens = response.cacheReadInputTokens;
            event.cacheWriteInputTokens = response.cacheWriteInputTokens;
            event.reasoningTokens = response.reasoningTokens;
        }

        return Optional.of(event);
    }


    /// Compute event timing from the trace first, then from duration if possible, then default to system's current time.
    private void computeTiming(AgentOperationalMetricsEvent event, LLMClient.SimpleCompletionResponseOrError response) {
        LLMClient.LLMMeshTraceSpan trace = response.trace;
        Long traceStartMs = parseTraceTimestampMs(trace == null ? null : trace.begin);
        Long traceEndMs = parseTraceTimestampMs(trace == null ? null : trace.end);

        // We use the trace duration if present, or compute it.
        if (trace != null && trace.duration != null) {
            // A duration reported by the trace wins even when begin and end both parse, so it may
            // differ from end minus start.
            event.durationMs = trace.duration;
        } else if (traceStartMs != null && traceEndMs != null) {
            event.durationMs = traceEndMs - traceStartMs;
        } else {
            event.durationMs = null;
        }
        // Use duration as a fallback for computing timing.
        long durationForTimingComputation = event.durationMs == null ? 0 : event.durationMs;

        // Compute successive fallbacks to compute startedAt and endedAt.
        if (traceEndMs != null) {
            // With an end of 1000 and no start, a duration of 250 gives a start of 750; with no
            // duration the start equals the end.
            event.endedAtMs = traceEndMs;
            event.startedAtMs = traceStartMs != null
                ? traceStartMs
                : (event.endedAtMs - durationForTimingComputation);
        } else if (traceStartMs != null) {
            event.startedAtMs = traceStartMs;
            // With only a start, the end is the start plus the duration, or the start itself when
            // no duration is known.
            event.endedAtMs = traceStartMs + durationForTimingComputation;
        } else {
            // With no parsable trace timestamps, the event ends now and starts one duration
            // earlier.
            event.endedAtMs = Instant.now().toEpochMilli();
            event.startedAtMs = event.endedAtMs - durationForTimingComputation;
        }
    }

    /// This assumes best-effort. The `Instant.parse` method isn't lenient. If the LLM mesh sends different formatting, this will be null.
    private Long parseTraceTimestampMs(String timestamp) {
        if (StringUtils.isBlank(timestamp)) {
            return null;
        }
        try {
            // Instant.parse needs an ISO-8601 instant string; any other text throws and yields
            // null.
            return Instant.parse(timestamp).toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
