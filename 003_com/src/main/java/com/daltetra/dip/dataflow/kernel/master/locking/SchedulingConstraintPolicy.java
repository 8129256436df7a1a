package com.daltetra.dip.dataflow.kernel.master.locking;

import java.util.List;

/**
 * Define constraints that prevent or allow some permits to be acquired concurrently.
 * <p>
 * Constraint policies are quite agnostic to the type of request: they only
 * check whether two permits can be acquired at the same time.
 * </p>
 */
public interface SchedulingConstraintPolicy<PermitRequest> {
    /**
     * Create a new construct checker aware of the acquired permit requests
     * @param acquiredPermits a list of acquired permit
     * @return a ConstraintChecker that can be used with any waiting permit
     */
    ConstraintChecker<PermitRequest> newConstraintChecker(List<PermitRequest> acquiredPermits);

    /**
     * Built once per update pass from the current acquired permits and asked about each waiting
     * request. A refusal's reason becomes that permit's wait reason.
     */
    public interface ConstraintChecker<PermitRequest> {
        AcquirabilityTestResult canBeAcquired(PermitRequest tentative);
    }
}
