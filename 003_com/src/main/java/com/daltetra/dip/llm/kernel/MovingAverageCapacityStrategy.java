/*
 * Decides on each call which kernel groups, keyed by a descriptor hash, should gain or lose a
 * kernel by comparing smoothed load with capacity. execute first records one new sample in two
 * per-hash sliding windows, one of queued and one of dispatched request counts. It then compares
 * the sum of the two window means against the summed maxRequests of READY and STARTING kernels.
 * The windows persist between calls and are dropped once a hash appears in neither requests nor
 * kernels. Detailed messages go to trace on every call, or to debug once every 30 calls.
 */
package com.daltetra.dip.llm.kernel;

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

import org.apache.commons.lang3.mutable.MutableInt;

public class MovingAverageCapacityStrategy implements KernelScalingStrategy {
    /**
     * Per-hash window of queued request counts, one sample per execute call; these windows persist
     * across calls.
     */
    private final Map<String, SlidingWindowOrderedReservoir> queuedPerHashMA = new HashMap<>();
    /**
     * Per-hash window of dispatched request counts, sampled in the same call as the queued window.
     */
    private final Map<String, SlidingWindowOrderedReservoir> activePerHashMA = new HashMap<>();
    private static final int LOGGING_FREQUENCY = 30;
    /**
     * Runs from 1 to 30 and only advances while debug is enabled; debug messages go out only when
     * it equals 30, so on the 30th, 60th and later execute calls, after which it resets to 1.
     */
    private int logDebugCounter = 1;
    private final DKULogger logger;

    public MovingAverageCapacityStrategy(DKULogger logger) {
        this.logger = logger;
    }

    private Set<String> measureCapacityAndUtilization(List<KernelPool.RequestSnapshot> requests,
                                                      LinkedHashMultimap<String, KernelPool.KernelSnapshot> kernels,
                                                      int autoscaleTimeWindow) {
        // Union of hashes from requests and kernels; a hash with kernels but no requests still
        // gets a zero sample, so its average decays.
        HashSet<String> allHashes = new HashSet<>();
        requests.forEach(r -> allHashes.add(r.kernelDescHash));
        allHashes.addAll(kernels.keySet());
        // Dropping windows of vanished hashes keeps the maps bounded; a hash that reappears later
        // starts with a fresh zero-filled window.
        queuedPerHashMA.keySet().removeIf(hash -> !allHashes.contains(hash));
        activePerHashMA.keySet().removeIf(hash -> !allHashes.contains(hash));

        Map<String, MutableInt> queuePerHash = new HashMap<>();
        Map<String, MutableInt> activePerHash = new HashMap<>();

        // Requests in states other than QUEUED and DISPATCHED are not counted.
        for (KernelPool.RequestSnapshot request : requests) {
            if (request.state == KernelPool.RequestState.QUEUED) {
                incrementKey(queuePerHash, request.kernelDescHash);
            } else if (request.state == KernelPool.RequestState.DISPATCHED) {
                incrementKey(activePerHash, request.kernelDescHash);
            }
        }

        for (String hash : allHashes) {
            // A hash absent from a count map records 0, so every window advances by exactly one
            // sample per call.
            updateMovingAverages(queuedPerHashMA, hash, queuePerHash.get(hash), autoscaleTimeWindow);
            updateMovingAverages(activePerHashMA, hash, activePerHash.get(hash), autoscaleTimeWindow);
        }

        if (logger.isDebugEnabled() || logger.isTraceEnabled()) {
            for (String hash : allHashes) {
                log(buildMessage(kernels, queuePerHash, activePerHash, hash));
            }
        }

        return allHashes;
    }

    private void log(String message) {
        if (logger.isTraceEnabled()) {
            logger.trace(message);
        } else if (logger.isDebugEnabled() && logDebugCounter % LOGGING_FREQUENCY == 0) {
            logger.debug(message);
        }
    }

    /**
     * Called once at the end of execute, after all logging, so every message of one call sees the
     * same counter value.
     */
    private void incrementDebugCounter() {
        if(logger.isDebugEnabled()) {
            if(logDebugCounter % LOGGING_FREQUENCY == 0) {
                logDebugCounter = 1;
            }
            else {
                logDebugCounter += 1;
            }
        }
    }

    private String buildMessage(LinkedHashMultimap<String, KernelPool.KernelSnapshot> kernels,
                                Map<String, MutableInt> queuePerHash,
                                Map<String, MutableInt> activePerHash,
                                String hash) {
        // Only READY and STARTING kernels count, e.g. two READY kernels with maxRequests 4 plus
        // one kernel in another state give 8.
        long totalCapacity = kernels.get(hash).stream()
                .filter(k -> k.state == KernelPool.KernelState.READY || k.state == KernelPool.KernelState.STARTING)
                .mapToInt(k -> k.maxRequests)
                .sum();

        // Means are rounded to one decimal: 2.347 becomes round(23.47) = 23, then 2.3. Both
        // windows exist here because measureCapacityAndUtilization updated them for every hash
        // before logging.
        return "[" + hash + "]" +
                " queue=" + queuePerHash.getOrDefault(hash, new MutableInt(0)) + " (~" + Math.round(10 * queuedPerHashMA.get(hash).getSnapshot().getMean()) / 10D + ")" +
                ", active=" + activePerHash.getOrDefault(hash, new MutableInt(0)) + "/" + totalCapacity + " (~" + Math.round(10 * activePerHashMA.get(hash).getSnapshot().getMean()) / 10D + ")" +
                ", kernels=" + kernels.get(hash).stream().map(k -> k.state + "(" + k.nbProcessingRequests + ")").collect(Collectors.joining(","));
    }

    @Override
    public synchronized ScalingResult execute(List<KernelPool.RequestSnapshot> requests,
                                              LinkedHashMultimap<String, KernelPool.KernelSnapshot> kernels,
                                              int autoscaleTimeWindow) {
        Set<String> allHashes = measureCapacityAndUtilization(requests, kernels, autoscaleTimeWindow);

        // --- Decide scaling operations
        Set<String> toScaleUp = new HashSet<>();
        Set<String> toScaleDown = new HashSet<>();
        for (String hash : allHashes) {

            SlidingWindowOrderedReservoir queuedMA = queuedPerHashMA.get(hash);
            SlidingWindowOrderedReservoir activeMA = activePerHashMA.get(hash);
            double todoMAValues = queuedMA == null ? 0.0 : queuedMA.getSnapshot().getMean();
            double totalCapacity = kernels.get(hash).stream()
                    .filter(k -> k.state == KernelPool.KernelState.READY || k.state == KernelPool.KernelState.STARTING)
                    .mapToInt(k -> k.maxRequests)
                    .sum();
            double activeMAValues = activeMA == null ? 0.0 : activeMA.getSnapshot().getMean();

            // The first kernel of the hash, whatever its state, stands for the size of one kernel
            // when estimating capacity after removing one.
            KernelPool.KernelSnapshot typicalKernel = kernels.get(hash).stream().findFirst().orElse(null);
            double totalCapacityIfScaledDown = typicalKernel == null ? 0.0 : Math.max(0.0, totalCapacity - typicalKernel.maxRequests);

            log("[" + hash + "] Total moving avg=" + (todoMAValues + activeMAValues)
                    + ", Total capacity=" + totalCapacity
                    + ", Total capacity if scaled down=" + totalCapacityIfScaledDown
                    + ", Capacity threshold to scale down=" + (0.8 * totalCapacityIfScaledDown));

            // Example: two READY kernels of maxRequests 4 give capacity 8, and 4 after scale-down,
            // so the threshold is 3.2. A combined mean of 8.5 scales up, 3.0 scales down, and 5.0
            // leaves the hash unchanged. With no kernels both capacities are 0, so any positive
            // load scales up and a zero load lands in the down set.
            if ((todoMAValues + activeMAValues) > totalCapacity) {
                toScaleUp.add(hash);
            } else if ((todoMAValues + activeMAValues) <= 0.8 * totalCapacityIfScaledDown) {
                /* Scale down only if the load stays within 80% of the capacity left
                after removing one kernel, to prevent thrashing. */
                toScaleDown.add(hash);
            }
        }
        incrementDebugCounter();
        ScalingResult result = new ScalingResult();
        result.up = toScaleUp;
        result.down = toScaleDown;
        return result;
    }

    /**
     * Counts occurrences of key, starting at 1 on first sight.
     */
    private static void incrementKey(Map<String, MutableInt> map, String key) {
        if (map.containsKey(key)) {
            map.get(key).increment();
        } else {
            map.put(key, new MutableInt(1));
        }
    }

    @VisibleForTesting
    static void updateMovingAverages(Map<String, SlidingWindowOrderedReservoir> map, String key, MutableInt value, int autoscaleTimeWindow) {
        SlidingWindowOrderedReservoir ma = map.get(key);
        if (ma == null) {
            ma = new SlidingWindowOrderedReservoir(autoscaleTimeWindow);
            map.put(key, ma);
        } else if (ma.size() != autoscaleTimeWindow) {
            ma.resize(autoscaleTimeWindow);
        }
        ma.update(value == null ? 0 : value.intValue());
    }


    /**
     * Keeps a given number of measurements in a sliding window (replacing the oldest measurement with a new one).
     */
    static class SlidingWindowOrderedReservoir implements Reservoir {

        /**
         * Circular buffer; slots not yet written hold 0 and still count toward the mean.
         */
        private long[] measurements;
        private int lastInsertedIndex;

        /**
         * Creates a sliding window reservoir with the given window size.
         *
         * @param size number of measurements kept in the window; can be changed later with {@link #resize(int)}.
         */
        public SlidingWindowOrderedReservoir(int size) {
            this.measurements = new long[size];
            // Make next insert (at lastInsertIndex+1) start at beginning of array
            this.lastInsertedIndex = size - 1;
        }

        @Override
        public synchronized int size() {
            return this.measurements.length;
        }

        @Override
        public synchronized void update(long value) {
            // Wraps around: with size 3 and lastInsertedIndex 2 the next value goes to slot 0,
            // overwriting the oldest.
            final int insertIndex = (lastInsertedIndex + 1) % measurements.length;
            this.measurements[insertIndex] = value;
            this.lastInsertedIndex = insertIndex;
        }

        @Override
        public synchronized Snapshot getSnapshot() {
            // The mean covers every slot, so a fresh window of size 5 holding samples 3 and 4
            // reports (3+4)/5 = 1.4, not 3.5.
            return new UniformSnapshot(this.measurements);
        }

        public synchronized void resize(int size) {
            long[] newMeasurements = new long[size];
            int valuesCount = Math.min(size, this.measurements.length);
            // Index of the oldest value to keep; adding the old length first keeps the dividend
            // non-negative. E.g. length 5, lastInsertedIndex 1, new size 3: start = (5+1-3+1)%5 =
            // 4, so slots 4, 0, 1 are copied from oldest to newest.
            int startIndex = (this.measurements.length + this.lastInsertedIndex - valuesCount + 1) % this.measurements.length;
            for (int i = 0; i < valuesCount; i++) {
                newMeasurements[i] = this.measurements[(startIndex + i) % this.measurements.length];
            }
            this.measurements = newMeasurements;
            // The newest kept value sits at valuesCount-1. When shrinking, the next update
            // therefore lands at slot 0 and overwrites the oldest; when growing, it fills the
            // extra zero slots first.
            this.lastInsertedIndex = valuesCount - 1;
        }
    }

}
