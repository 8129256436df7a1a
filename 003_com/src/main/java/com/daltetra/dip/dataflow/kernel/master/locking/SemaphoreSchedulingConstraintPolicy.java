/*
 * Lets a request be acquired only while fewer than totalPermits requests hold permits, whatever
 * the candidate itself asks for.
 */
package com.daltetra.dip.dataflow.kernel.master.locking;

import java.util.List;

public class SemaphoreSchedulingConstraintPolicy<PermitRequest> implements SchedulingConstraintPolicy<PermitRequest> {
    private final int totalPermits;

    public SemaphoreSchedulingConstraintPolicy(int totalPermits) {
        this.totalPermits = totalPermits;
    }

    @Override
    public ConstraintChecker<PermitRequest> newConstraintChecker(final List<PermitRequest> acquiredPermits) {
        return new ConstraintChecker<PermitRequest>() {
            @Override
            public AcquirabilityTestResult canBeAcquired(PermitRequest candidatePermit) {
                // Only the acquired count matters: with a limit of 3, two acquired admit any
                // candidate and three reject all; a limit of zero or less rejects every candidate.
                if (acquiredPermits.size() < totalPermits) {
                    return AcquirabilityTestResult.yes();
                } else {
                    return AcquirabilityTestResult.no("Limit of " + totalPermits + " reached");
                }
            }
        };
    }
}
