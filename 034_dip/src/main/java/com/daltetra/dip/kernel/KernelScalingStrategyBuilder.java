package com.daltetra.dip.kernel;

import com.daltetra.dip.utils.DKULogger;

public class KernelScalingStrategyBuilder<KernelGroupType, KernelDescType extends KernelGroupType> {

    /**
     * Builds a new strategy on each call, so moving-average history is never shared between
     * callers.
     */
    public KernelScalingStrategy buildKernelStrategy(KernelPool.KernelSpec<KernelGroupType, KernelDescType> kernelSpec, DKULogger logger) {
        // For now we only have one strategy, so we always return the same.
        return new MovingAverageCapacityStrategy(logger);
    }
}
