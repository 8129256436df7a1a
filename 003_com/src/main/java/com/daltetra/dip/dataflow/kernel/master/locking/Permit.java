package com.daltetra.dip.dataflow.kernel.master.locking;

/**
 * Permit that can be acquired, released and awaited for.
 */
public interface Permit<PermitRequest> {
    void acquire();
    void release();
    /**
     * Returns once ACQUIRED or RELEASED, or when timeoutMs elapses.
     */
    PermitStatus await(long timeoutMs) throws InterruptedException;
    PermitStatus getStatus();
    PermitRequest getRequest();
    String getPermitId();
    String getWaitReason();
}
