package com.daltetra.dip.kernel;

import com.codahale.metrics.Reservoir;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.UniformSnapshot;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.collect.LinkedHashMultimap;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 *
 * A simple number of requests to capacity scaling strategy, using a moving average to avoid fluctuations.
 *
 */
public class MovingAverageCapacityStrategy implements KernelScalingStrategy {

    @VisibleForTesting
    final Map<String, SlidingWindowOrderedReservoir> queuedPerHashMA = new HashMap<>();
    @VisibleForTesting
    final Map<String, SlidingWindowOrderedReservoir> activePerHashMA = new HashMap<>();
    private static final int LOGGING_FREQUENCY = 30;
    private int logDebugCounter = 1;
    private final DKULogger logger;

    public MovingAverageCapacityStrategy(DKULogger logger) {
        this.logger = logger;
    }

    /**
     * Share of the tick window [lastTick, currentTick] during which the request existed. Example:
     * window 1000..2000, arrived 1500, completed 3000 gives 500/1000 = 0.5. A request entirely
     * outside the window gives 0. Requires lastTick < currentTick.
     */
    @VisibleForTesting
    static double calculateRatio(final long lastTick, final long currentTick, final long arrivedAt, final long completedAt) {
        assert lastTick < currentTick;
        final long start = Math.max(lastTick, arrivedAt);
        final long end = Math.min(currentTick, completedAt);
        final double ratio = ((double) Math.max(0, (end - start))) / (currentTick - lastTick);
        return ratio;
    }

    private Set<String> measureCapacityAndUtilization(List<KernelPool.RequestSnapshot> requests,
                                                      LinkedHashMultimap<String, KernelPool.KernelSnapshot> kernels,
                                                      int autoscaleTimeWindow, long lastTick, long currentTick) {
        // Collect all possible hashes
        HashSet<String> allHashes = new HashSet<>();
        requests.forEach(r -> allHashes.add(r.kernelDescHash));
        allHashes.addAll(kernels.keySet());

        // Evict useless historical data
        queuedPerHashMA.keySet().removeIf(((h) -> !allHashes.contains(h)));
        activePerHashMA.keySet().removeIf(((h) -> !allHashes.contains(h)));

        Map<String, Double> queuePerHash = new HashMap<>();
        Map<String, Double> activePerHash = new HashMap<>();
        for (KernelPool.RequestSnapshot request : requests) {
            // A request that is not completed counts as running until currentTick.
            final double ratio = calculateRatio(lastTick, currentTick, request.arrivedAtTime,
                    request.state == KernelPool.RequestState.COMPLETED ? request.completedAtTime : currentTick);

            // Requests in any other state contribute to neither sum.
            if (request.state == KernelPool.RequestState.QUEUED) {
                incrementKey(queuePerHash, request.kernelDescHash, ratio);
            } else if (request.state == KernelPool.RequestState.DISPATCHED || request.state == KernelPool.RequestState.COMPLETED) {
                incrementKey(activePerHash, request.kernelDescHash, ratio);
            }
        }

        for (String hash : allHashes) {
            final double queueValue = queuePerHash.getOrDefault(hash, 0.0);
            final double activeValue = activePerHash.getOrDefault(hash, 0.0);
            // Ensure we always have at least one measurable value
            final int queuedUpdate = (int) (queueValue > 0 ? Math.max(queueValue, 1) : queueValue);
            final int activeUpdate = (int) (activeValue > 0 ? Math.max(activeValue, 1) : activeValue);
            // Every known hash gets exactly one sample per tick, zero when idle, so averages decay
            // when load stops.
            updateMovingAverages(queuedPerHashMA, hash, queuedUpdate, autoscaleTimeWindow);
            updateMovingAverages(activePerHashMA, hash, activeUpdate, autoscaleTimeWindow);
        }

        // Log if needed
        if (logger.isDebugEnabled() || logger.isTraceEnabled()) {
            for (String hash : allHashes) {
                log(buildMessage(kernels, queuePerHash, activePerHash, hash));
            }
        }

        return allHashes;
    }

    /**
     * Trace logs every message. Debug only logs on ticks where the counter reaches 30, so one tick
     * in 30.
     */
    private void log(String message) {
        if (logger.isTraceEnabled()) {
            logger.trace(message);
        } else if (logger.isDebugEnabled() && logDebugCounter % LOGGING_FREQUENCY == 0) {
            logger.debug(message);
        }
    }

    /**
     * Advances once per execute and cycles 1..30, so it never overflows.
     */
    private void incrementDebugCounter() {
        if (logger.isDebugEnabled()) {
            if (logDebugCounter % LOGGING_FREQUENCY == 0) {
                logDebugCounter = 1;
            } else {
                logDebugCounter++;
            }
        }
    }

    private String buildMessage(LinkedHashMultimap<String, KernelPool.KernelSnapshot> kernels,
                                Map<String, Double> queuePerHash, Map<String, Double> activePerHash,
                                String hash) {
        long totalCapacity = kernels.get(hash).stream()
                .filter(k -> k.state == KernelPool.KernelState.READY || k.state == KernelPool.KernelState.STARTING)
                .mapToInt(k -> k.maxRequests)
                .sum();

        // These get() calls are never null here: every hash in allHashes was updated just before.
        return "[" + hash + "]" +
                " queue=" + queuePerHash.getOrDefault(hash, 0.0) + " (~" + Math.round(10.0 * queuedPerHashMA.get(hash).getSnapshot().getMean()) / 10.0 + ")" +
                ", active=" + activePerHash.getOrDefault(hash, 0.0) + "/" + totalCapacity + " (~" + Math.round(10.0 * activePerHashMA.get(hash).getSnapshot().getMean()) / 10.0 + ")" +
                ", kernels=" + kernels.get(hash).stream()
                     .map(k -> k.state.toString() + "(" + k.nbProcessingRequests + ")")
                     .collect(Collectors.joining(","));
    }

    /**
     * Synchronized because every call mutates the per-hash reservoir maps.
     */
    @Override
    public synchronized ScalingResult execute(List<KernelPool.RequestSnapshot> requests, LinkedHashMultimap<String, KernelPool.KernelSnapshot> kernels, int autoscaleTimeWindow, long lastTick, long currentTick) {

        Set<String> allHashes = measureCapacityAndUtilization(requests, kernels, autoscaleTimeWindow, lastTick, currentTick);

        Set<String> toScaleUp = new HashSet<>();
        Set<String> toScaleDown = new HashSet<>();

        for (String hash : allHashes) {
            SlidingWindowOrderedReservoir queuedMA = queuedPerHashMA.get(hash);
            SlidingWindowOrderedReservoir activeMA = activePerHashMA.get(hash);
            double todoMAValues = queuedMA == null ? 0 : queuedMA.getSnapshot().getMean();
            // Only READY and STARTING kernels count as capacity.
            double totalCapacity = kernels.get(hash).stream()
                    .filter(k -> k.state == KernelPool.KernelState.READY || k.state == KernelPool.KernelState.STARTING)
                    .mapToInt(k -> k.maxRequests)
                    .sum();
            double activeMAValues = activeMA == null ? 0 : activeMA.getSnapshot().getMean();

            // Any kernel in this group should have the same maxRequests.
            // If not empty we use this value and consider that in terms of capacity we have one fewer kernel than before
            KernelPool.KernelSnapshot typicalKernel = kernels.get(hash).stream().findFirst().orElse(null);
            // Example: three kernels with maxRequests 4 give capacity 12, 8 if scaled down, and a
            // scale-down threshold of 6.4. The first kernel is used whatever its state.
            double totalCapacityIfScaledDown = typicalKernel == null ? 0 : Math.max(0, totalCapacity - typicalKernel.maxRequests);

            log("[" + hash + "] Total moving avg=" + (todoMAValues + activeMAValues) + ", Total capacity=" + totalCapacity + ", Total capacity if scaled down=" + totalCapacityIfScaledDown + ", Capacity threshold to scale down=" + (totalCapacityIfScaledDown * 0.8));

            // Between the two thresholds nothing changes: demand 7 against capacity 12 neither
            // scales up nor down. A hash with no kernels scales up on any demand and is put in
            // down when demand is 0, since 0 <= 0.
            if (todoMAValues + activeMAValues > totalCapacity) {
                toScaleUp.add(hash);
            } else if (todoMAValues + activeMAValues <= totalCapacityIfScaledDown * 0.8) {
                toScaleDown.add(hash);
            }
        }

        this.incrementDebugCounter();

        ScalingResult result = new ScalingResult();
        result.up = toScaleUp;
        result.down = toScaleDown;
        return result;
    }

    private static void incrementKey(Map<String, Double> map, String key, double value) {
        map.put(key, map.getOrDefault(key, 0.0) + value);
    }

    @VisibleForTesting
    static void updateMovingAverages(Map<String, SlidingWindowOrderedReservoir> map, String key, int value, int autoscaleTimeWindow) {
        SlidingWindowOrderedReservoir ma = map.get(key);
        if (ma == null) {
            ma = new SlidingWindowOrderedReservoir(autoscaleTimeWindow);
            map.put(key, ma);
        } else if (ma.size() != autoscaleTimeWindow) {
            ma.resize(autoscaleTimeWindow);
        }
        ma.update(value);
    }

    /**
     * Fixed-size ring of the last N samples. The mean is taken over the whole array, including
     * slots never written.
     */
    static class SlidingWindowOrderedReservoir implements Reservoir {

        private long[] measurements;
        private int lastInsertedIndex;

        /**
         * Slots start at zero and count in the mean, so a new hash ramps up: window 10 with one
         * sample of 5 gives mean 0.5. Size must be positive or update fails on % 0.
         */
        public SlidingWindowOrderedReservoir(int size) {
            measurements = new long[size];
            // Start as if the array was already full
            lastInsertedIndex = size - 1;
        }

        @Override
        public synchronized int size() {
            return measurements.length;
        }

        @Override
        public synchronized void update(long value) {
            // The first update after construction writes index 0.
            int insertIndex = (lastInsertedIndex + 1) % measurements.length;
            measurements[insertIndex] = value;
            lastInsertedIndex = insertIndex;
        }

        @Override
        public synchronized Snapshot getSnapshot() {
            // TODO don't remap the array here if not necessary
            return new UniformSnapshot(measurements);
        }

        /**
         * Keeps the newest min(old, new) samples, oldest first. Example: [5,6,7,8] with last index
         * 1 (order 7,8,5,6) resized to 6 gives [7,8,5,6,0,0] with last index 3. Resized to 2, it
         * gives [5,6].
         */
        public synchronized void resize(int size) {
            long[] newMeasurements = new long[size];
            int valuesCount = Integer.min(size, measurements.length);
            int startIndex = (measurements.length + lastInsertedIndex - valuesCount + 1) % measurements.length;
            for(int i = 0; i < valuesCount; i++) {
                newMeasurements[i] = measurements[(startIndex + i) % measurements.length];
            }
            measurements = newMeasurements;
            lastInsertedIndex = valuesCount - 1;
        }

    }
}
