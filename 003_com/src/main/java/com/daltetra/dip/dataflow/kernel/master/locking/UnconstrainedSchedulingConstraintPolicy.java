package com.daltetra.dip.dataflow.kernel.master.locking;

import java.util.List;

/**
 * There is no constraint on permits that can be acquired.
 */
public class UnconstrainedSchedulingConstraintPolicy<PermitRequest> implements SchedulingConstraintPolicy<PermitRequest> {

	@Override
	public ConstraintChecker<PermitRequest> newConstraintChecker(final List<PermitRequest> acquiredPermits) {
		// Neither the held permits nor the candidate are looked at, so acquisition always
		// succeeds.
		return new ConstraintChecker<PermitRequest>() {

			@Override
			public AcquirabilityTestResult canBeAcquired(PermitRequest candidatePermit) {
				// No constraint, all permits are welcomed!
				return AcquirabilityTestResult.yes();
			}
		};
	}
}
