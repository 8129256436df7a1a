/*
 * Result of a compatibility check: a flag plus an optional reason. Instances come only from the
 * two factories, and the fields cannot be reassigned.
 */
package com.daltetra.dip.analysis.model;

public class CompatibilityWithReason {
    public final boolean compatible;
    public final String reason;

    /**
     * Private so callers must use ok() or nok(). ok() always leaves reason null.
     */
    private CompatibilityWithReason(boolean compatible, String reason) {
        this.compatible = compatible;
        this.reason = reason;
    }

    public static CompatibilityWithReason ok() {
        return new CompatibilityWithReason(true, null);
    }

    public static CompatibilityWithReason nok(String reason) {
        return new CompatibilityWithReason(false, reason);
    }
}
