package com.daltetra.dip.dataflow.kernel.master.locking;

import java.util.List;

/**
 * First-Come First-Serve prioritization strategy.
 *
 * <p>
 * This strategy considers all permits as having the same priority, but waiting tasks are
 * considered in the order they were submitted.
 * </p>
 * @param <PermitRequest> The type of objects to be considered for acquiring permits, e.g. {@code Runnable}.
 */
public class FCFSPrioritizationStrategy<PermitRequest> implements PrioritizationStrategy<PermitRequest> {
    /**
     * Returns index 0, the earliest entry of the list. ConstrainedLock passes waiting permits in
     * acquire order.
     */
    @Override
    public int selectHighestPriorityPermit(List<PermitRequest> acquiredPermits, List<PermitRequest> waitingPermits) {
        if (waitingPermits.size()>0) {
            return 0;
        } else {
            throw new RuntimeException("Unreachable");
        }
    }
}
