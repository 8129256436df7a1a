/*
 * Pairs a permit id with its state (released, waiting or acquired) and an optional reason, which
 * the two-argument constructor leaves null.
 */
package com.daltetra.dip.dataflow.kernel.master.locking;

public class PermitStatus {
    private final String permitId;
    private PermitState state;
    private String reason;

    public PermitStatus(String permitId, PermitState state) {
        this(permitId, state, null);
    }

    public PermitStatus(String permitId, PermitState state, String reason) {
        this.permitId = permitId;
        this.state = state;
        this.reason = reason;
    }

    public PermitState getState() {
        return state;
    }

    /**
     * Returns the reason given at construction, or null when the two-argument constructor was
     * used.
     */
    public String getWaitReason() {
        return reason;
    }

    public String getPermitId() {
        return permitId;
    }

    public static enum PermitState {
        RELEASED,
        WAITING,
        ACQUIRED
    }
}
