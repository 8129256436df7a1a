/*
 * Publishes machine resource usage. On bean start it launches a MachineResourceUsageMonitor and a
 * daemon thread that, every reportIntervalMs, reads the monitor's latest snapshot, pushes each
 * value into a DSSMetrics gauge and logs them all in one key=value line. forEachSnapshotMetric is
 * the single walk over the snapshot used by both the gauge update and the log formatter, so a
 * metric added there appears in both. shutdown, run on bean destruction, stops the thread before
 * closing the monitor.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.resourceusage.MachineResourceUsageMonitor;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.springframework.stereotype.Service;

@Service
public class MachineResourceUsageReportingService {

    private static final DKULogger logger = DKULogger.getLogger("dku.resource");
    /**
     * Defaults to 30000 ms, one report every 30 seconds, unless the
     * dku.cru.machine.reportIntervalMS parameter overrides it.
     */
    private final long reportIntervalMs = DKUApp.getParams().getLongParam("dku.cru.machine.reportIntervalMS", 30000);

    private MachineResourceUsageMonitor monitor;
    private Thread reporterThread;
    /**
     * Volatile so the reporter thread sees the flag set by shutdown on another thread.
     */
    private volatile boolean stopped;

    @PostConstruct
    public void init() {
        monitor = new MachineResourceUsageMonitor();
        monitor.start();
        reporterThread = new Thread(this::runReporter, "machine-resource-usage-reporter");
        // Daemon, so this thread alone never keeps the JVM alive.
        reporterThread.setDaemon(true);
        reporterThread.start();
    }

    @PreDestroy
    public void shutdown() {
        stopped = true;
        if (reporterThread != null) {
            // The interrupt cuts the sleep short. join waits at most 2 seconds, after which
            // shutdown goes on to close the monitor regardless.
            reporterThread.interrupt();
            try { reporterThread.join(2_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        if (monitor != null) {
            try { monitor.close(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    public MachineResourceUsageMonitor getMonitor() {
        return monitor;
    }

    /**
     * Requires init to have run, since monitor is only set there.
     */
    public MachineResourceUsageMonitor.MachineSnapshot getLastSnapshot() {
        return monitor.getLastSnapshot();
    }

    private void runReporter() {
        while (!stopped) {
            try {
                MachineResourceUsageMonitor.MachineSnapshot snap = monitor.getLastSnapshot();
                // Null until the monitor has produced a first snapshot, and that round is skipped.
                // Any failure is logged, and the loop carries on with the next interval.
                if (snap != null) {
                    updateRegistryFromSnapshot(snap);
                    logger.info("Machine stats: " + formatSnapshot(snap));
                }
            } catch (Exception e) {
                logger.warn("Failed to report machine resource usage", e);
            }

            try {
                Thread.sleep(reportIntervalMs);
            } catch (InterruptedException e) {
                // An interrupt during sleep ends the thread even if stopped was not yet seen.
                break;
            }
        }
    }

    private String formatSnapshot(MachineResourceUsageMonitor.MachineSnapshot snap) {
        StringBuilder sb = new StringBuilder();
        forEachSnapshotMetric(snap, (key, value, metricKey) -> addChunk(sb, key, value));
        return sb.toString();
    }

    private void updateRegistryFromSnapshot(MachineResourceUsageMonitor.MachineSnapshot snap) {
        forEachSnapshotMetric(snap, (key, value, metricKey) -> setGauge(metricKey, value));
    }

    @FunctionalInterface
    private interface SnapshotMetricConsumer {
        void accept(String key, Number value, String metricKey);
    }

    /**
     * Replaces every character other than letters, digits, dot, underscore and dash with an
     * underscore, e.g. python 3/x becomes python_3_x, and null or empty becomes group. Two group
     * names that normalize alike write the same gauges, with the later one in the list winning.
     */
    private String normalizeKey(String name) {
        if (name == null || name.isEmpty()) return "group";
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        return sb.toString();
    }

    private void addChunk(StringBuilder sb, String key, Number value) {
        // Null values are left out of the log line.
        if (value == null) return;
        if (sb.length() > 0) sb.append(' ');
        sb.append(logfmt(key, value));
    }

    private void forEachSnapshotMetric(MachineResourceUsageMonitor.MachineSnapshot snap, SnapshotMetricConsumer consumer) {
        if (snap.cpu() != null) {
            consumer.accept("cpu.user", snap.cpu().user(), "dku.machineMetrics.cpu.user");
            consumer.accept("cpu.system", snap.cpu().system(), "dku.machineMetrics.cpu.system");
            consumer.accept("cpu.iowait", snap.cpu().iowait(), "dku.machineMetrics.cpu.iowait");
            consumer.accept("cpu.idle", snap.cpu().idle(), "dku.machineMetrics.cpu.idle");
            consumer.accept("cpu.nice", snap.cpu().nice(), "dku.machineMetrics.cpu.nice");
        }
        if (snap.memory() != null) {
            consumer.accept("mem.total", snap.memory().totalMB(), "dku.machineMetrics.mem.total");
            consumer.accept("mem.used", snap.memory().usedMB(), "dku.machineMetrics.mem.used");
            consumer.accept("mem.avail", snap.memory().availableMB(), "dku.machineMetrics.mem.avail");
            consumer.accept("mem.free", snap.memory().freeMB(), "dku.machineMetrics.mem.free");
            consumer.accept("mem.buffer_cache", snap.memory().bufferCacheMB(), "dku.machineMetrics.mem.buffer_cache");
        }
        if (snap.processGroups() != null) {
            for (MachineResourceUsageMonitor.ProcessGroupSnapshot g : snap.processGroups()) {
                if (g == null) continue;
                String key = normalizeKey(g.name);
                String baseMetric = "dku.machineMetrics.processes." + key;
                // Group CPU is user plus system time. The process count is an int and so lands in
                // a long gauge, while this sum is a double.
                double totalCpu = g.cpuUser + g.cpuSystem;
                consumer.accept(key + ".nproc", g.processes.size(), baseMetric + ".nproc");
                consumer.accept(key + ".cpu", totalCpu, baseMetric + ".cpu");
                consumer.accept(key + ".rss", g.vmRssMB, baseMetric + ".rss");
            }
        }
    }

    private void setGauge(String metricKey, Number value) {
        // Double and Float go to double gauges. Every other Number, such as Integer or Long, is
        // truncated to a long gauge.
        if (value instanceof Double || value instanceof Float) {
            DSSMetrics.settableDoubleGauge(metricKey).setValue(value.doubleValue());
        } else {
            DSSMetrics.settableLongGauge(metricKey).setValue(value.longValue());
        }
    }

    /**
     * Floating values print with three decimals, e.g. cpu.user=12.346 for 12.3456. Other numbers
     * print as integers, e.g. mem.total=16000.
     */
    public static String logfmt(String key, Number value) {
        if (value instanceof Double || value instanceof Float) {
            return String.format("%s=%.3f", key, value.doubleValue());
        } else {
            return String.format("%s=%d", key, value.longValue());
        }
    }
}
