/*
 * Derives one model-level status and summary values from a status dump of the HuggingFace kernel
 * pool. A caller fetches a dump with getConnectionStatusDump and narrows it to one model with
 * getModelKernels. The static helpers then fold that kernel list into a LocalModelState, the
 * latest death time, or a single shared property. getMetricsByReadyKernel goes back to the pool
 * for the metrics of the READY and SENTENCED kernels and adds a per-second request rate. No state
 * is kept between calls except the injected pool.
 */
package com.daltetra.dip.llm.local;

import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.local.HuggingFaceKernelPool.HFStatusDump.KernelDump;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalModelStatusService {
    @Autowired
    HuggingFaceKernelPool huggingFaceKernelPool;

    public HuggingFaceKernelPool.HFStatusDump getConnectionStatusDump(String connectionName) {
        return huggingFaceKernelPool.dumpConnection(connectionName);
    }

    /**
     * Matches on exact modelId equality, so kernels with a null modelId never match.
     */
    public List<HuggingFaceKernelPool.HFStatusDump.KernelDump> getModelKernels(HuggingFaceKernelPool.HFStatusDump statusDump, String modelId) {
        return statusDump.kernels.stream()
                .filter(kernel -> modelId.equals(kernel.modelId))
                .toList();
    }

    /**
     * Status Priority:
     * 1. Any READY kernel: READY, else any STARTING kernel: STARTING
     * 2. Terminating: SENTENCED or DYING + everything else DEAD: STOPPING
     * 3. Only DEAD kernels, latest one died with FAIL_START/FAIL_RUNNING/FAIL_REQUEST: ERROR
     * 4. Otherwise: STOPPED
     */
    public static LocalModelState computeState(List<HuggingFaceKernelPool.HFStatusDump.KernelDump> kernels) {
        // Counts per kernel state; a state outside these five cases is counted nowhere, so it only
        // affects the kernels.size() comparison below.
        int nbReady = 0;
        int nbStarting = 0;
        int nbSentenced = 0;
        int nbDying = 0;
        int nbDead = 0;

        for (HuggingFaceKernelPool.HFStatusDump.KernelDump kernel : kernels) {
            switch (kernel.state) {
                case READY -> nbReady++;
                case STARTING -> nbStarting++;
                case SENTENCED -> nbSentenced++;
                case DYING -> nbDying++;
                case DEAD -> nbDead++;
            }
        }

        // A single live kernel wins over everything else. For example, [DEAD, READY] gives READY.
        if (nbReady > 0) return LocalModelState.READY;
        if (nbStarting > 0) return LocalModelState.STARTING;

        // READY and STARTING are already ruled out here. For example, [SENTENCED, DEAD] gives
        // STOPPING, while an empty list falls through to STOPPED.
        final boolean hasStoppingInstance = (nbSentenced + nbDying) > 0;
        final boolean onlyStoppingOrDead = (nbSentenced + nbDying + nbDead) == kernels.size();
        if (hasStoppingInstance && onlyStoppingOrDead) return LocalModelState.STOPPING;

        // Since READY and STARTING counts are zero at this point, this reduces to whether any
        // SENTENCED or DYING kernel exists.
        final boolean hasLiveOrTransition = (nbStarting + nbReady + nbSentenced + nbDying) > 0;
        if (nbDead > 0 && !hasLiveOrTransition) {
            // Only the most recently dead kernel decides. For example, an older FAIL_START death
            // followed by a later death for another reason gives STOPPED, not ERROR.
            final KernelDump latestDeadKernel = getLatestDeadKernel(kernels);
            if (latestDeadKernel != null
            && (latestDeadKernel.deathReason == KernelPool.DeathReason.FAIL_START
                    || latestDeadKernel.deathReason == KernelPool.DeathReason.FAIL_RUNNING
                    || latestDeadKernel.deathReason == KernelPool.DeathReason.FAIL_REQUEST)) {
                return LocalModelState.ERROR;
            }
        }

        return LocalModelState.STOPPED;
    }

    /**
     * Orders by comparing diedAtTime as strings, with nulls first, so any timed death beats an
     * untimed one. It returns null when no kernel is DEAD.
     */
    public static HuggingFaceKernelPool.HFStatusDump.KernelDump getLatestDeadKernel(List<HuggingFaceKernelPool.HFStatusDump.KernelDump> kernels) {
        return kernels.stream()
                .filter(k -> k.state == KernelPool.KernelState.DEAD)
                .max(Comparator.comparing(k -> k.diedAtTime, Comparator.nullsFirst(String::compareTo)))
                .orElse(null);
    }

    /**
     * Returns null both when no kernel is DEAD and when the latest dead kernel has no diedAtTime.
     */
    public static String computeLastDeadAt(List<HuggingFaceKernelPool.HFStatusDump.KernelDump> kernels) {
        final KernelDump lastDeadKernel = getLatestDeadKernel(kernels);
        return lastDeadKernel != null ? lastDeadKernel.diedAtTime : null;
    }

    /**
     * Extracts a kernel property from READY/SENTENCED kernels, or null if multiple values are found or none is found.
     */
    public static <T> @Nullable T getKernelsProperty(List<HuggingFaceKernelPool.HFStatusDump.KernelDump> kernels,
                                                     Function<KernelDump, T> extractor) {
        // Stops after two distinct non-null values, which is enough to tell one value from
        // several. For example, ["a", "a", null] gives ["a"], while ["a", "b"] gives two values.
        final List<T> values = kernels.stream()
                .filter(kernel -> kernel.state.equals(KernelPool.KernelState.READY) || kernel.state.equals(KernelPool.KernelState.SENTENCED))
                .map(extractor)
                .filter(Objects::nonNull)
                .distinct()
                .limit(2)
                .toList();

        // Exactly one distinct value is returned. An empty list or conflicting values give null.
        return values.size() == 1 ? values.get(0) : null;
    }

    /**
     * Returns the latest metrics of each READY/SENTENCED kernel, with the request throughput computed from the last minute.
     */
    public Map<String, Map<String, Float>> getMetricsByReadyKernel(List<KernelDump> kernels) {
        // Same READY/SENTENCED filter as the loop below, so the ids requested match the kernels
        // updated.
        final List<String> readyKernelIds = kernels.stream()
                .filter(k -> k.state == KernelPool.KernelState.READY || k.state == KernelPool.KernelState.SENTENCED)
                .map(k -> k.id)
                .toList();

        // The pool's result is copied into a HashMap so entries can be replaced below.
        final Map<String, Map<String, Float>> metricsByKernel = new HashMap<>(huggingFaceKernelPool.getMetrics(readyKernelIds));

        kernels.stream()
                .filter(k -> k.state == KernelPool.KernelState.READY || k.state == KernelPool.KernelState.SENTENCED)
                .forEach(kernel -> {
                    // Copied again so the put does not touch the pool's map. A kernel with no
                    // reported metrics ends up with only requestThroughput.
                    final Map<String, Float> metrics = new HashMap<>(metricsByKernel.getOrDefault(kernel.id, Map.of()));
                    // Replaces any reported requestThroughput with the last-minute count spread
                    // over 60 seconds. For example, 30 requests give 0.5.
                    metrics.put("requestThroughput", kernel.nbRequestsLastMinute / 60f);
                    metricsByKernel.put(kernel.id, metrics);
                });
        return metricsByKernel;
    }
}
