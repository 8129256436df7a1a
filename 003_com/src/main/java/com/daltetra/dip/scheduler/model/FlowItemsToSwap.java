/*
 * Pairs a source and a target flow item by smart name; either name may be null.
 */
package com.daltetra.dip.scheduler.model;

import org.jspecify.annotations.Nullable;

public class FlowItemsToSwap {
    public @Nullable String sourceSmartName;
    public @Nullable String targetSmartName;

    public FlowItemsToSwap(String sourceSmartName, String targetSmartName) {
        this.sourceSmartName = sourceSmartName;
        this.targetSmartName = targetSmartName;
    }

    /**
     * Returns a new instance with the two names exchanged and leaves this one unchanged, so
     * inverting twice gives back the original pair.
     */
    public FlowItemsToSwap invert() {
        return new FlowItemsToSwap(this.targetSmartName, this.sourceSmartName);
    }
}
