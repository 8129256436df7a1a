/*
 * Records the outcome of testing whether a permit can be acquired: a yes carries no reason, and a
 * no carries the reason given by its caller.
 */
package com.daltetra.dip.dataflow.kernel.master.locking;

public class AcquirabilityTestResult {

    private final String reason;

    private final boolean acquirable;

    /**
     * One shared instance serves every yes() call, since a positive result holds no reason.
     */
    private static final AcquirabilityTestResult YES = new AcquirabilityTestResult(true, null);

    private AcquirabilityTestResult(boolean test, String reason) {
        this.acquirable = test;
        this.reason = reason;
    }

    public static AcquirabilityTestResult yes() {
        return YES;
    }

    public static AcquirabilityTestResult no(String reason) {
        return new AcquirabilityTestResult(false, reason);
    }

    public boolean isAcquirable() {
        return acquirable;
    }

    public String getReason() {
        return reason;
    }
}
