package com.daltetra.lambda.monitoring;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.lambda.APINodeMetrics;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Statistics of one service, read from the API node's metrics (see APINodeMetrics): for each of
 * its counters, meters and timers, keyed by the metric name under the service (for example
 * "activeRequests" or "ENDPOINT.totalProcessing"), the count and, for meters and timers, the
 * one-minute rate; for timers also the mean and 95th percentile duration in milliseconds.
 */
public class MonitoringService {

    public Map<String, Map<String, Number>> getAPIServiceStats(String serviceId) {
        String prefix = APINodeMetrics.servicePrefix(serviceId);
        Map<String, Map<String, Number>> stats = new TreeMap<>();

        for (Map.Entry<String, Counter> e : DSSMetrics.registry().getCounters((name, m) -> name.startsWith(prefix)).entrySet()) {
            Map<String, Number> s = new TreeMap<>();
            s.put("count", e.getValue().getCount());
            stats.put(e.getKey().substring(prefix.length()), s);
        }
        for (Map.Entry<String, Meter> e : DSSMetrics.registry().getMeters((name, m) -> name.startsWith(prefix)).entrySet()) {
            Map<String, Number> s = new TreeMap<>();
            s.put("count", e.getValue().getCount());
            s.put("oneMinuteRate", e.getValue().getOneMinuteRate());
            stats.put(e.getKey().substring(prefix.length()), s);
        }
        for (Map.Entry<String, Timer> e : DSSMetrics.registry().getTimers((name, m) -> name.startsWith(prefix)).entrySet()) {
            Snapshot snapshot = e.getValue().getSnapshot();
            Map<String, Number> s = new TreeMap<>();
            s.put("count", e.getValue().getCount());
            s.put("oneMinuteRate", e.getValue().getOneMinuteRate());
            s.put("meanMs", snapshot.getMean() / TimeUnit.MILLISECONDS.toNanos(1));
            s.put("p95Ms", snapshot.get95thPercentile() / TimeUnit.MILLISECONDS.toNanos(1));
            stats.put(e.getKey().substring(prefix.length()), s);
        }
        return stats;
    }
}
