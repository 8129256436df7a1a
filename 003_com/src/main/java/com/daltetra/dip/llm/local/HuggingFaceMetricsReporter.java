package com.daltetra.dip.llm.local;

import com.daltetra.j2py.annotations.PyModel;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Holds rolling per-kernel metric samples in one static map, so every instance reads the same data
 * that the static reportMetrics writes.
 */
public class HuggingFaceMetricsReporter {

    @PyModel
    public enum Metric {
        E2E_LATENCY_AVERAGE("e2eLatencyAverage"),
        E2E_LATENCY_P50("e2eLatencyP50"),
        E2E_LATENCY_P90("e2eLatencyP90"),
        E2E_LATENCY_P95("e2eLatencyP95"),
        E2E_LATENCY_P99("e2eLatencyP99"),
        GENERATION_THROUGHPUT("generationThroughput"),
        INTER_TOKEN_LATENCY_AVERAGE("interTokenLatencyAverage"),
        INTER_TOKEN_LATENCY_P50("interTokenLatencyP50"),
        INTER_TOKEN_LATENCY_P90("interTokenLatencyP90"),
        INTER_TOKEN_LATENCY_P95("interTokenLatencyP95"),
        INTER_TOKEN_LATENCY_P99("interTokenLatencyP99"),
        KV_CACHE_USAGE("kvCacheUsage"),
        NUM_RUNNING_REQUESTS("numRunningReqs"),
        NUM_WAITING_REQUESTS("numWaitingReqs"),
        PROMPT_THROUGHPUT("promptThroughput"),
        REQUEST_THROUGHPUT("requestThroughput"),
        TIME_TO_FIRST_TOKEN_AVERAGE("timeToFirstTokenAverage"),
        TIME_TO_FIRST_TOKEN_P50("timeToFirstTokenP50"),
        TIME_TO_FIRST_TOKEN_P90("timeToFirstTokenP90"),
        TIME_TO_FIRST_TOKEN_P95("timeToFirstTokenP95"),
        TIME_TO_FIRST_TOKEN_P99("timeToFirstTokenP99");

        private final String publicName;

        Metric(String publicName) {
            this.publicName = publicName;
        }

        public String getPublicName() {
            return publicName;
        }
    }

    /**
     * Entries stay until clearMetrics removes them; each VllmMetrics locks itself, so readers and
     * writers of different kernels never block each other.
     */
    private static final ConcurrentHashMap<String, VllmMetrics> metricsByKernel = new ConcurrentHashMap<>();

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void reportMetrics(String kernelId, Map<Metric, Float> metrics) {
        // computeIfAbsent makes two concurrent first reports for a kernel share one VllmMetrics
        // instead of one overwriting the other's samples.
        VllmMetrics kernelMetrics = metricsByKernel.computeIfAbsent(kernelId, k -> new VllmMetrics());
        kernelMetrics.addMetrics(metrics);
    }

    /**
     * Drops the whole history; a later report for the same id starts again from an empty history.
     */
    public void clearMetrics(String kernelId) {
        metricsByKernel.remove(kernelId);
    }

    /**
     * Returns the latest metrics for each kernel as an unmodifiable view.
     *
     * @param kernelIds list of kernel IDs to filter metrics by. If null, returns all available metrics
     * @return an unmodifiable map where keys are kernel IDs and values are unmodifiable maps of metric names to their current values
     */
    public Map<String, Map<String, Float>> getMetrics(@Nullable List<String> kernelIds) {
        final Map<String, Map<String, Float>> filteredMetrics = new HashMap<>();

        // With null, the live key set is iterated, so kernels added or removed during the loop may
        // or may not appear. Ids with no data are skipped, and an empty list gives an empty map.
        final Iterable<String> kernelIdsToProcess = kernelIds == null
                ? metricsByKernel.keySet()
                : kernelIds;

        for (String kernelId : kernelIdsToProcess) {
            final VllmMetrics metrics = metricsByKernel.get(kernelId);
            if (metrics != null) {
                final EnumMap<Metric, Float> latestMetrics = metrics.getLatestMetrics();

                final Map<String, Float> publicMetrics = new HashMap<>();
                latestMetrics.forEach((metric, value) -> {
                    if (value != null) {
                        publicMetrics.put(metric.getPublicName(), value);
                    }
                });

                filteredMetrics.put(kernelId, Collections.unmodifiableMap(publicMetrics));
            }
        }

        return Collections.unmodifiableMap(filteredMetrics);
    }

    /**
     * Returns the metrics history for each kernel as an unmodifiable view.
     *
     * @param kernelIds list of kernel IDs to filter metrics by. If null, returns all available metrics
     * @return an unmodifiable map where keys are kernel IDs and values are unmodifiable maps of metric names to lists of recent values
     */
    public Map<String, Map<String, List<Float>>> getMetricsHistory(@Nullable List<String> kernelIds) {
        final Map<String, Map<String, List<Float>>> filteredMetrics = new HashMap<>();

        final Iterable<String> kernelIdsToProcess = kernelIds == null
                ? metricsByKernel.keySet()
                : kernelIds;

        for (String kernelId : kernelIdsToProcess) {
            final VllmMetrics metrics = metricsByKernel.get(kernelId);
            if (metrics != null) {
                final EnumMap<Metric, List<Float>> metricsHistory = metrics.getMetricsHistory();

                final Map<String, List<Float>> publicMetrics = new HashMap<>(metricsHistory.size());
                // The lists are List.copyOf snapshots, so handing them out does not expose the
                // internal deques.
                metricsHistory.forEach((metric, values) -> publicMetrics.put(metric.getPublicName(), values));

                filteredMetrics.put(kernelId, Collections.unmodifiableMap(publicMetrics));
            }
        }

        return Collections.unmodifiableMap(filteredMetrics);
    }

    public static class VllmMetrics {
        /**
         * 3600 / 5 = 720 samples kept per metric; the oldest is evicted first.
         */
        static final int MAX_SIZE = 3600 / 5;
        private final EnumMap<Metric, Deque<Float>> metrics = new EnumMap<>(Metric.class);

        /**
         * Every metric gets a queue up front, so addMetricValue only finds no queue for a null
         * key, which it then ignores.
         */
        public VllmMetrics() {
            for (Metric metric : Metric.values()) {
                metrics.put(metric, new ArrayDeque<>(MAX_SIZE));
            }
        }

        /**
         * Adds metrics from a VLLM report to their respective queues
         *
         * @param metricValues Map of metric enums to their values
         */
        public synchronized void addMetrics(Map<Metric, Float> metricValues) {
            // A null value is skipped, so a missing reading neither evicts an old sample nor
            // leaves a gap. The whole batch goes in under the lock, so a reader sees all of one
            // report or none of it.
            metricValues.forEach((metric, value) -> {
                if (value != null) {
                    addMetricValue(metric, value);
                }
            });
        }

        private void addMetricValue(Metric metric, float value) {
            Deque<Float> queue = metrics.get(metric);
            if (queue == null) return;
            // Evicting before appending keeps each queue at no more than MAX_SIZE, the capacity it
            // was created with.
            if (queue.size() >= MAX_SIZE) {
                queue.removeFirst();
            }
            queue.addLast(value);
        }

        /**
         * @return A new EnumMap containing the latest value for each metric.
         * Metrics without values are excluded from the map.
         */
        synchronized EnumMap<Metric, Float> getLatestMetrics() {
            final EnumMap<Metric, Float> latest = new EnumMap<>(Metric.class);
            for (Map.Entry<Metric, Deque<Float>> entry : metrics.entrySet()) {
                // peekLast gives the newest sample, or null when nothing was reported yet.
                final Float sample = entry.getValue().peekLast();
                if (sample != null) {
                    latest.put(entry.getKey(), sample);
                }
            }
            return latest;
        }

        /**
         * @return A new EnumMap containing all metrics.
         * Metrics without any values are excluded from the map.
         */
        synchronized EnumMap<Metric, List<Float>> getMetricsHistory() {
            final EnumMap<Metric, List<Float>> history = new EnumMap<>(Metric.class);
            for (Map.Entry<Metric, Deque<Float>> entry : metrics.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    // Copied under the lock so callers can iterate without holding it; values run
                    // from oldest to newest.
                    history.put(entry.getKey(), List.copyOf(entry.getValue()));
                }
            }
            return history;
        }
    }
}
