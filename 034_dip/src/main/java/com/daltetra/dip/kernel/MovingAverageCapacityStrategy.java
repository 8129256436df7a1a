package com.daltetra.dip.kernel;

import com.codahale.metrics.Reservoir;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.UniformSnapshot;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.stream.Collectors;

/**
 *
 * A simple number of requests to capacity scaling strategy, using a moving average to avoid fluctuations.
 *
 */
public class MovingAverageCapacityStrategy implements KernelScalingStrategy {

    /**
     * What one tick decided for a kernel description: 1 to start a kernel, -1 to stop one, 0 to
     * keep them. The load is the moving average of queued and running requests, the capacity the
     * sum of the parallel requests of the READY and STARTING kernels, and idleTicks the number of
     * ticks in a row that the kernels were in excess.
     */
    public record ScalingReport(int decision, double currentLoad, double currentCapacity, long idleTicks) {
    }

    @VisibleForTesting
    SlidingWindowOrderedReservoir queuedMA;
    @VisibleForTesting
    SlidingWindowOrderedReservoir activeMA;
    private long idleTicks = 0;
    private long idleSinceTick = -1;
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

    /**
     * Adds this tick's sample of queued and running requests to the moving averages. The
     * description gets exactly one sample per tick, zero when idle, so averages decay when load
     * stops.
     */
    private void measureCapacityAndUtilization(List<KernelPool.RequestSnapshot> requests, List<KernelPool.KernelSnapshot> kernels,
                                               int autoscaleTimeWindow, long lastTick, long currentTick) {
        double queueValue = 0;
        double activeValue = 0;
        for (KernelPool.RequestSnapshot request : requests) {
            // A request that is not completed counts as running until currentTick.
            final double ratio = calculateRatio(lastTick, currentTick, request.arrivedAtTime,
                    request.state == KernelPool.RequestState.COMPLETED ? request.completedAtTime : currentTick);

            // Requests in any other state contribute to neither sum.
            if (request.state == KernelPool.RequestState.QUEUED) {
                queueValue += ratio;
            } else if (request.state == KernelPool.RequestState.DISPATCHED || request.state == KernelPool.RequestState.COMPLETED) {
                activeValue += ratio;
            }
        }

        // Ensure we always have at least one measurable value
        final int queuedUpdate = (int) (queueValue > 0 ? Math.max(queueValue, 1) : queueValue);
        final int activeUpdate = (int) (activeValue > 0 ? Math.max(activeValue, 1) : activeValue);
        queuedMA = updateMovingAverage(queuedMA, queuedUpdate, autoscaleTimeWindow);
        activeMA = updateMovingAverage(activeMA, activeUpdate, autoscaleTimeWindow);

        // Log if needed
        if (logger.isDebugEnabled() || logger.isTraceEnabled()) {
            log(buildMessage(kernels, queueValue, activeValue));
        }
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

    private String buildMessage(List<KernelPool.KernelSnapshot> kernels, double queueValue, double activeValue) {
        return "queue=" + queueValue + " (~" + Math.round(10.0 * queuedMA.getSnapshot().getMean()) / 10.0 + ")" +
                ", active=" + activeValue + "/" + totalCapacity(kernels) + " (~" + Math.round(10.0 * activeMA.getSnapshot().getMean()) / 10.0 + ")" +
                ", kernels=" + kernels.stream()
                     .map(k -> k.state.toString() + "(" + k.nbProcessingRequests + ")")
                     .collect(Collectors.joining(","));
    }

    /**
     * Only READY and STARTING kernels count as capacity.
     */
    private static double totalCapacity(List<KernelPool.KernelSnapshot> kernels) {
        return kernels.stream()
                .filter(k -> k.state == KernelPool.KernelState.READY || k.state == KernelPool.KernelState.STARTING)
                .mapToInt(k -> k.maxRequests)
                .sum();
    }

    /**
     * Synchronized because every call mutates the moving averages and the idle count.
     */
    @Override
    public synchronized ScalingReport execute(List<KernelPool.RequestSnapshot> requests, List<KernelPool.KernelSnapshot> kernels,
                                              int autoscaleTimeWindow, long lastTick, long currentTick, int minimumRetentionTimeSeconds) {

        measureCapacityAndUtilization(requests, kernels, autoscaleTimeWindow, lastTick, currentTick);

        double load = queuedMA.getSnapshot().getMean() + activeMA.getSnapshot().getMean();
        double totalCapacity = totalCapacity(kernels);

        // Any kernel in this group should have the same maxRequests.
        // If not empty we use this value and consider that in terms of capacity we have one fewer kernel than before
        KernelPool.KernelSnapshot typicalKernel = kernels.stream().findFirst().orElse(null);
        // Example: three kernels with maxRequests 4 give capacity 12, 8 if scaled down, and a
        // scale-down threshold of 6.4. The first kernel is used whatever its state.
        double totalCapacityIfScaledDown = typicalKernel == null ? 0 : Math.max(0, totalCapacity - typicalKernel.maxRequests);

        log("Total moving avg=" + load + ", Total capacity=" + totalCapacity + ", Total capacity if scaled down=" + totalCapacityIfScaledDown + ", Capacity threshold to scale down=" + (totalCapacityIfScaledDown * 0.8));

        // Between the two thresholds nothing changes: demand 7 against capacity 12 neither
        // scales up nor down. A description with no kernels scales up on any demand.
        int decision = 0;
        if (load > totalCapacity) {
            decision = 1;
            idleTicks = 0;
            idleSinceTick = -1;
        } else if (typicalKernel != null && load <= totalCapacityIfScaledDown * 0.8) {
            // A kernel is in excess. It is stopped only once the kernels have been in excess for
            // the minimum retention time, then the count starts again for the next one.
            if (idleSinceTick < 0) {
                idleSinceTick = lastTick;
            }
            idleTicks++;
            if (currentTick - idleSinceTick >= minimumRetentionTimeSeconds * 1000L) {
                decision = -1;
                idleTicks = 0;
                idleSinceTick = -1;
            }
        } else {
            idleTicks = 0;
            idleSinceTick = -1;
        }

        this.incrementDebugCounter();

        return new ScalingReport(decision, load, totalCapacity, idleTicks);
    }

    /**
     * A new window starts with the description's first sample. A changed window size keeps the
     * newest samples.
     */
    @VisibleForTesting
    static SlidingWindowOrderedReservoir updateMovingAverage(SlidingWindowOrderedReservoir ma, int value, int autoscaleTimeWindow) {
        if (ma == null) {
            ma = new SlidingWindowOrderedReservoir(autoscaleTimeWindow);
        } else if (ma.size() != autoscaleTimeWindow) {
            ma.resize(autoscaleTimeWindow);
        }
        ma.update(value);
        return ma;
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
