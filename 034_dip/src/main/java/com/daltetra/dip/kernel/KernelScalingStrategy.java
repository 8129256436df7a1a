package com.daltetra.dip.kernel;

import com.daltetra.dss.shadelib.com.google.common.collect.LinkedHashMultimap;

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
     * Calculates which kernel groups should be scaled up or down.
     * @lastTick end timestamp of the previous tick time window
     * @currentTick end timestamp of the current tick time window, i.e. the current timestamp
     */
    ScalingResult execute(List<KernelPool.RequestSnapshot> requests,
                          LinkedHashMultimap<String, KernelPool.KernelSnapshot> kernels, int autoscaleTimeWindow, long lastTick, long currentTick);

}
