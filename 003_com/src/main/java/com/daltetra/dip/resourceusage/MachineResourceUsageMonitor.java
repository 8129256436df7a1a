/*
 * Runs one daemon thread that reads /proc every interval and turns counter deltas against the
 * previous sample into CPU rates. Each round covers the machine, this process and all its current
 * descendants. The thread alone owns the previous counters; readers see only the immutable
 * snapshot it publishes through a volatile field. Nothing is sampled until start is called, close
 * stops the thread and waits for it, and the first round only primes the counters, so
 * getLastSnapshot returns null until the second.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Samples, at a fixed interval, the CPU and memory use of the machine and of this process and the
 * processes it started, grouped by kind ("backend", "jek", "fek", "cak", or the command name). It
 * reads the Linux /proc files; elsewhere no snapshot is ever made.
 */
public class MachineResourceUsageMonitor {
    /**
     * The sleep follows each sample, so rounds are a little over five seconds apart; rates divide
     * by the real elapsed time, measured with nanoTime.
     */
    private static final long SAMPLE_INTERVAL_MS = 5000;
    /** Clock ticks per second of the times in /proc/[pid]/stat (USER_HZ) */
    private static final double TICKS_PER_SECOND = 100;
    private static final Path PROC = Paths.get("/proc");

    /** CPU use of the machine over the last interval, in percent of the total */
    public record Cpu(double user, double system, double iowait, double idle, double nice) {}

    /**
     * Sizes in MB, from the kB figures of /proc/meminfo divided by 1024 and truncated.
     */
    public record Memory(long totalMB, long usedMB, long availableMB, long freeMB, long bufferCacheMB) {}

    /** CPU use over the last interval, in percent of one core */
    public record ProcessSnapshot(int pid, double cpuUser, double cpuSystem, long vmRssMB) {}

    /**
     * Totals for one group, kept equal to the sums over its processes by add; it is built inside
     * one sample and not changed once published.
     */
    public static class ProcessGroupSnapshot {
        public final String name;
        public final List<ProcessSnapshot> processes = new ArrayList<>();
        public double cpuUser;
        public double cpuSystem;
        public long vmRssMB;

        ProcessGroupSnapshot(String name) {
            this.name = name;
        }

        void add(ProcessSnapshot process) {
            processes.add(process);
            cpuUser += process.cpuUser();
            cpuSystem += process.cpuSystem();
            vmRssMB += process.vmRssMB();
        }
    }

    public record MachineSnapshot(long timestamp, Cpu cpu, Memory memory, List<ProcessGroupSnapshot> processGroups) {}

    private volatile MachineSnapshot lastSnapshot;
    private Thread thread;
    private volatile boolean stopped;

    /**
     * Read and written only on the sampling thread. previousSampleNanos stays 0 until the first
     * sample has run.
     */
    private long[] previousCpuTicks;
    private Map<Integer, long[]> previousProcessTicks = new HashMap<>();
    private long previousSampleNanos;

    /**
     * With no readable /proc/stat no thread starts and lastSnapshot stays null.
     */
    public synchronized void start() {
        if (!Files.isReadable(PROC.resolve("stat"))) {
            logger.info("No /proc filesystem, machine resource usage is not monitored");
            return;
        }
        thread = new Thread(this::run, "machine-resource-usage-monitor");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() throws InterruptedException {
        // Set before the interrupt, so the loop ends even if the interrupt arrives while sampling
        // instead of sleeping; join then waits for the round in progress.
        stopped = true;
        Thread t;
        synchronized (this) {
            t = thread;
        }
        if (t != null) {
            t.interrupt();
            t.join();
        }
    }

    /**
     * @return null until the first sample is done
     */
    public MachineSnapshot getLastSnapshot() {
        return lastSnapshot;
    }

    private void run() {
        while (!stopped) {
            try {
                sample();
            } catch (IOException | RuntimeException e) {
                logger.warn("Failed to sample machine resource usage", e);
            }
            try {
                Thread.sleep(SAMPLE_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * The first sample only records the counters; rates come from the next ones.
     */
    private void sample() throws IOException {
        long now = System.nanoTime();
        // Meaningless on the first round, when previousSampleNanos is 0, but then no rate is
        // computed from it.
        double elapsedSeconds = (now - previousSampleNanos) / 1e9;

        long[] cpuTicks = readCpuTicks();
        Cpu cpu = null;
        if (previousCpuTicks != null) {
            cpu = cpuUsage(previousCpuTicks, cpuTicks);
        }

        Map<String, ProcessGroupSnapshot> groups = new LinkedHashMap<>();
        Map<Integer, long[]> processTicks = new HashMap<>();
        List<ProcessHandle> processes = new ArrayList<>();
        processes.add(ProcessHandle.current());
        ProcessHandle.current().descendants().forEach(processes::add);
        for (ProcessHandle process : processes) {
            int pid = (int) process.pid();
            long[] ticks = readProcessTicks(pid);
            if (ticks == null) {
                continue; // ended meanwhile
            }
            processTicks.put(pid, ticks);
            long[] previous = previousProcessTicks.get(pid);
            // A process seen for the first time gets no rate this round; its ticks are kept for
            // the next.
            if (previous == null || previousSampleNanos == 0) {
                continue;
            }
            // For example, 50 more user ticks over 5 seconds give 100 * 50 / 100 / 5 = 10, that is
            // 10% of one core.
            double cpuUser = 100 * (ticks[0] - previous[0]) / TICKS_PER_SECOND / elapsedSeconds;
            double cpuSystem = 100 * (ticks[1] - previous[1]) / TICKS_PER_SECOND / elapsedSeconds;
            String group = groupName(process);
            groups.computeIfAbsent(group, ProcessGroupSnapshot::new)
                    .add(new ProcessSnapshot(pid, cpuUser, cpuSystem, readRssMB(pid)));
        }

        // Computed before previousSampleNanos is overwritten. Only the first round is skipped, and
        // it is also the only one where cpu is null.
        boolean first = previousSampleNanos == 0;
        previousCpuTicks = cpuTicks;
        previousProcessTicks = processTicks;
        previousSampleNanos = now;
        if (!first) {
            lastSnapshot = new MachineSnapshot(System.currentTimeMillis(), cpu, readMemory(), new ArrayList<>(groups.values()));
        }
    }

    /**
     * user, nice, system, idle, iowait, irq, softirq, steal from the "cpu" line of /proc/stat
     */
    private static long[] readCpuTicks() throws IOException {
        for (String line : Files.readAllLines(PROC.resolve("stat"), StandardCharsets.UTF_8)) {
            if (line.startsWith("cpu ")) {
                String[] parts = line.trim().split("\\s+");
                long[] ticks = new long[8];
                // If the line has fewer columns, the missing counters stay 0.
                for (int i = 0; i < ticks.length && i + 1 < parts.length; i++) {
                    ticks[i] = Long.parseLong(parts[i + 1]);
                }
                return ticks;
            }
        }
        throw new IOException("No cpu line in /proc/stat");
    }

    private static Cpu cpuUsage(long[] previous, long[] current) {
        long total = 0;
        long[] delta = new long[current.length];
        for (int i = 0; i < current.length; i++) {
            delta[i] = current[i] - previous[i];
            total += delta[i];
        }
        // No ticks elapsed: the machine is reported as fully idle instead of dividing by zero.
        if (total <= 0) {
            return new Cpu(0, 0, 0, 100, 0);
        }
        double pct = 100.0 / total;
        // System time adds irq and softirq. Steal time is in the total but in no field, so the
        // five figures can sum to less than 100. Example: deltas user 30, system 10, idle 60,
        // total 100 give 30% user, 10% system and 60% idle.
        return new Cpu(delta[0] * pct, (delta[2] + delta[5] + delta[6]) * pct, delta[4] * pct, delta[3] * pct, delta[1] * pct);
    }

    private static Memory readMemory() throws IOException {
        Map<String, Long> kb = new HashMap<>();
        for (String line : Files.readAllLines(PROC.resolve("meminfo"), StandardCharsets.UTF_8)) {
            String[] parts = line.split(":");
            if (parts.length == 2) {
                String[] value = parts[1].trim().split("\\s+");
                try {
                    kb.put(parts[0].trim(), Long.parseLong(value[0]));
                } catch (NumberFormatException e) {
                    // not a size
                }
            }
        }
        long total = kb.getOrDefault("MemTotal", 0L);
        long free = kb.getOrDefault("MemFree", 0L);
        long bufferCache = kb.getOrDefault("Buffers", 0L) + kb.getOrDefault("Cached", 0L) + kb.getOrDefault("SReclaimable", 0L);
        // Falls back to free plus buffers and cache when the kernel gives no MemAvailable line.
        long available = kb.getOrDefault("MemAvailable", free + bufferCache);
        long used = total - free - bufferCache;
        return new Memory(total / 1024, used / 1024, available / 1024, free / 1024, bufferCache / 1024);
    }

    /**
     * utime and stime, the 14th and 15th fields of /proc/[pid]/stat; null if the process is gone
     */
    private static long[] readProcessTicks(int pid) {
        try {
            String stat = new String(Files.readAllBytes(PROC.resolve(pid + "/stat")), StandardCharsets.UTF_8);
            // The command name, in parentheses, may hold spaces: fields are counted after it.
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            // The substring begins at the third field, the state, so indexes 11 and 12 are fields
            // 14 and 15.
            return new long[] { Long.parseLong(fields[11]), Long.parseLong(fields[12]) };
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static long readRssMB(int pid) {
        try {
            for (String line : Files.readAllLines(PROC.resolve(pid + "/status"), StandardCharsets.UTF_8)) {
                if (line.startsWith("VmRSS:")) {
                    // VmRSS is in kB; it is 0 when the line is missing or the process has ended.
                    return Long.parseLong(line.substring(6).trim().split("\\s+")[0]) / 1024;
                }
            }
        } catch (IOException | RuntimeException e) {
            // process gone
        }
        return 0;
    }

    private static String groupName(ProcessHandle process) {
        // This process is "backend". A descendant is named by the main class in its command line,
        // checked in this order, or else by the file name of its executable ("other" when
        // unknown).
        if (process.pid() == ProcessHandle.current().pid()) {
            return "backend";
        }
        String commandLine = process.info().commandLine().orElse("");
        if (commandLine.contains("DSSFutureKernelMain")) {
            return "fek";
        } else if (commandLine.contains("DSSJobKernelMain")) {
            return "jek";
        } else if (commandLine.contains("DSSCAKernelMain")) {
            return "cak";
        }
        String command = process.info().command().orElse("other");
        return Paths.get(command).getFileName().toString();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.resource");
}
