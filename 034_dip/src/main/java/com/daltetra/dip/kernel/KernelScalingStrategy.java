package com.daltetra.dip.kernel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface KernelScalingStrategy {

    /**
     * Hashes to scale up and to scale down. Both sets start empty, so a result with nothing to
     * change carries two empty sets.
     */
    class ScalingResult {
        Set<String> up = new HashSet<>();
        Set<String> down = new HashSet<>();
    }

    /**
     * Calculates whether the kernels of one kernel description should be scaled up or down. Runs
     * once per tick, with the tracked requests and the kernels of that description.
     * @lastTick end timestamp of the previous tick time window
     * @currentTick end timestamp of the current tick time window, i.e. the current timestamp
     * @minimumRetentionTimeSeconds how long the kernels must have been in excess before one is
     * scaled down
     */
    MovingAverageCapacityStrategy.ScalingReport execute(List<KernelPool.RequestSnapshot> requests,
                          List<KernelPool.KernelSnapshot> kernels, int autoscaleTimeWindow, long lastTick, long currentTick,
                          int minimumRetentionTimeSeconds);

}
