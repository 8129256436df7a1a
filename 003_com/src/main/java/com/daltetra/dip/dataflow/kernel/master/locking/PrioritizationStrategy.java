package com.daltetra.dip.dataflow.kernel.master.locking;

import java.util.List;

/**
 * Called under the lock with read-only lists. The returned index must lie within waitingPermits,
 * because it is used directly as an index.
 */
public interface PrioritizationStrategy<PermitRequest> {
    /**
     * Select the index of the waiting tasks with the highest priority
     * @param acquiredPermits the list of currently acquired permit
     * @param waitingPermits the non empty list of waiting permits. Inside the bounds of this list is returned the waiting task with the highest priority
     * @return The index of the acquirable request with the highest priority
     */
    int selectHighestPriorityPermit(List<PermitRequest> acquiredPermits, List<PermitRequest> waitingPermits);
}
