/*
 * Adds the state of the kernel named in each log's path to that log's descriptor. indexKernelsById
 * turns a stream of pool dumps into a map keyed by kernel id. toLogDescsWithKernelStatus passes
 * each log to toLogDescWithKernelStatus, which parses the id with extractKernelId and looks it up
 * in that map. Logs without a parseable id carry no kernel fields. Ids missing from the map are
 * reported as DEAD and cannot be stopped.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.kernel.KernelPool;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public final class KernelLogStatusUtils {
    private KernelLogStatusUtils() {
    }

    public static class LogDescWithKernelStatus extends LogsService.LogDesc {
        public String kernelId;
        public String kernelState;
        public Long deadSinceTimeMs;
        public boolean canStop;

        public LogDescWithKernelStatus(LogsService.LogDesc other) {
            super(other);
        }
    }

    public static List<LogDescWithKernelStatus> toLogDescsWithKernelStatus(
            List<LogsService.LogDesc> logs,
            Map<String, KernelPool.PoolDump.KernelDump> kernelsById) {
        // Stream.toList keeps the input order and returns an unmodifiable list.
        return logs.stream()
                .map(log -> toLogDescWithKernelStatus(log, kernelsById))
                .toList();
    }

    public static LogDescWithKernelStatus toLogDescWithKernelStatus(
            LogsService.LogDesc log,
            Map<String, KernelPool.PoolDump.KernelDump> kernelsById) {
        LogDescWithKernelStatus enriched = new LogDescWithKernelStatus(log);
        String kernelId = extractKernelId(log.name);
        if (kernelId == null) {
            return enriched;
        }
        enriched.kernelId = kernelId;

        KernelPool.PoolDump.KernelDump kernelDump = kernelsById.get(kernelId);
        // A dump with a null state is handled like a kernel absent from the map.
        if (kernelDump != null && kernelDump.state != null) {
            enriched.kernelState = kernelDump.state.name();
            enriched.deadSinceTimeMs = kernelDump.deadSinceTimeMs;
            // Any kernel that is not dead can be stopped
            enriched.canStop = kernelDump.state != KernelPool.KernelState.DEAD;
            return enriched;
        }

        // Kernel unknown to the pool: report it as dead
        enriched.kernelState = KernelPool.KernelState.DEAD.name();
        enriched.canStop = false;
        return enriched;
    }

    public static Map<String, KernelPool.PoolDump.KernelDump> indexKernelsById(
            Stream<KernelPool.PoolDump.KernelDump> kernels) {
        // Without the merge function, Collectors.toMap would throw on duplicate ids. This one
        // keeps the first dump seen.
        return kernels.collect(Collectors.toMap(
                kernelDump -> kernelDump.id,
                kernelDump -> kernelDump,
                (left, right) -> left));
    }

    /**
     * Accepts names whose first segment is "runs" or "dev-runs" and returns the text after the
     * last "__" in the second segment. For example, "runs/nb__k42/x" gives "k42", while
     * "runs/nb__" and "other/a__b" give null.
     */
    public static String extractKernelId(String logName) {
        if (StringUtils.isBlank(logName)) {
            return null;
        }
        String[] parts = logName.split("/");
        if (parts.length < 2) {
            return null;
        }
        if (!"runs".equals(parts[0]) && !"dev-runs".equals(parts[0])) {
            return null;
        }
        int sepIdx = parts[1].lastIndexOf("__");
        if (sepIdx >= 0 && sepIdx + 2 < parts[1].length()) {
            return parts[1].substring(sepIdx + 2);
        }
        return null;
    }
}
