/*
 * Grants capacity-limited permits to requests under one fair ReentrantLock. A caller creates a
 * permit with newPermit, queues it with acquire, then waits with await or awaitOn; release frees
 * it or withdraws it from the queue. Each acquire, release or policy change runs update, which
 * asks the constraint policy which waiting requests fit beside the acquired ones and the
 * prioritization strategy to pick one, repeating until nothing more fits. Permits share
 * activePermits and the lock's conditions, and each transition into a stable state signals waiters
 * so they re-check.
 */
package com.daltetra.dip.dataflow.kernel.master.locking;

import com.daltetra.dip.dataflow.kernel.master.locking.PermitStatus.PermitState;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A capacity-limited mutex / semaphore that can be acquired/released as permit requests.
 * Multiple waiting permits can be awaited using #awaitOn
 */
public class ConstrainedLock<PermitRequest> {
    private static DKULogger logger = DKULogger.getLogger(ConstrainedLock.class);

    private ReentrantLock lock = new ReentrantLock(true);
    /**
     * Signalled whenever any permit becomes ACQUIRED or RELEASED; awaitOn waits on it because it
     * watches several permits at once.
     */
    private Condition atLeastOneStableState = lock.newCondition();

    private PrioritizationStrategy<PermitRequest> prioritizationStrategy = new FCFSPrioritizationStrategy<PermitRequest>();
    private SchedulingConstraintPolicy<PermitRequest> constraintPolicy = new UnconstrainedSchedulingConstraintPolicy<PermitRequest>();

    /**
     * Holds the WAITING and ACQUIRED permits in insertion order; a granted permit is moved to the
     * end, so waiting permits stay in the order acquire queued them.
     */
    private LinkedHashMap<String, PermitImpl> activePermits = new LinkedHashMap<>();
    private long nextPermitId = 0;

    public Permit<PermitRequest> newPermit(PermitRequest permitRequest) {
        try (LockHolder holder = LockHolder.lock(lock)) {
            return new PermitImpl(permitRequest);
        }
    }

    /**
     * Does not run update, so the new strategy is first used at the next acquire or release.
     */
    public void setPrioritizationStrategy(PrioritizationStrategy<PermitRequest> prioritizationStrategy) {
        try (LockHolder holder = LockHolder.lock(lock)) {
            this.prioritizationStrategy = Preconditions.checkNotNull(prioritizationStrategy);
        }
    }

    public void setSchedulingConstraintPolicy(SchedulingConstraintPolicy<PermitRequest> constraintPolicy) {
        try (LockHolder holder = LockHolder.lock(lock)) {
            this.constraintPolicy = Preconditions.checkNotNull(constraintPolicy);
            // Re-run at once because a looser policy may admit waiting permits now.
            update();
        }
    }

    /**
     * Try to acquire more permits, if possible
     * Must be called in the context of the lock
     */
    private void update() {
        assert lock.isLocked();
        boolean acquiredNewPermit;
        // Each pass grants at most one permit, because a grant changes the acquired list the
        // checker and strategy see; the loop stops after a pass grants nothing. Example: with a
        // semaphore limit of 2, one acquired and three waiting, the first pass grants one; the
        // second finds two acquired, rejects all three and ends.
        do  {
            acquiredNewPermit = false;
            boolean hasWaitingPermit = false;
            for (PermitImpl permit: activePermits.values()) {
                if (permit.state == PermitState.WAITING) {
                    hasWaitingPermit = true;
                    break;
                }
            }
            if (hasWaitingPermit) {
                // Build the list of active (acquired, waiting) permit requests
                List<PermitImpl> waitList = new ArrayList<>();
                List<PermitImpl> acquiredList = new ArrayList<>();
                for (PermitImpl permit : activePermits.values()) {
                    // Release removes permits from activePermits, so only these two states can
                    // occur here.
                    switch (permit.state) {
                        case WAITING:
                            waitList.add(permit);
                            break;
                        case ACQUIRED:
                            acquiredList.add(permit);
                            break;
                        default:
                            throw new RuntimeException("Unreachable");
                    }
                }

                List<PermitRequest> unwrappedAcquiredList = unwrapPermitList(acquiredList);

                SchedulingConstraintPolicy.ConstraintChecker<PermitRequest> checker = constraintPolicy.newConstraintChecker(unwrappedAcquiredList);
                List<PermitImpl> filteredWaitList = new ArrayList<>();

                for (PermitImpl permit : waitList) {
                    AcquirabilityTestResult res = checker.canBeAcquired(permit.getRequest());
                    if (res.isAcquirable()) {
                        filteredWaitList.add(permit);
                    } else {
                        // Rejected permits keep the checker's reason so status queries can report
                        // why they still wait.
                        permit.waitReason = res.getReason();
                    }
                }

                if (filteredWaitList.size() > 0) {
                    List<PermitRequest> unwrappedFilteredWaitList = unwrapPermitList(filteredWaitList);

                    // The unwrapped list keeps the order of filteredWaitList, so the returned
                    // index maps straight back to its permit.
                    int nextCandidateIdx = prioritizationStrategy.selectHighestPriorityPermit(unwrappedAcquiredList, unwrappedFilteredWaitList);
                    PermitImpl nextCandidate = filteredWaitList.get(nextCandidateIdx);

                    nextCandidate.waitReason = null;
                    nextCandidate.state = PermitState.ACQUIRED;
                    logWithCounters("Permit " + nextCandidate.id + ": WAITING->ACQUIRED");

                    // Removing and re-putting moves the permit to the end of the insertion order,
                    // behind those still waiting.
                    activePermits.remove(nextCandidate.id);
                    activePermits.put(nextCandidate.id, nextCandidate);
                    acquiredNewPermit = true;
                    nextCandidate.stableState.signalAll();
                    atLeastOneStableState.signalAll();

                }
            }
        } while (acquiredNewPermit);
    }

    /**
     * Gives policies and strategies read-only lists of the requests, in the same order as the
     * permits.
     */
    private static <PermitRequest> List<PermitRequest> unwrapPermitList(List<? extends Permit<PermitRequest>> lst) {
        return Collections.unmodifiableList(FluentIterable.from(lst).transform(new Function<Permit<PermitRequest>, PermitRequest>() {
            @Override
            public PermitRequest apply(Permit<PermitRequest> permitRequestPermit) {
                return permitRequestPermit.getRequest();
            }
        }).toList());
    }

    /** Must be called in the context of the lock */
    private void logWithCounters(String msg) {
        assert lock.isLocked();
        int acquired = 0;
        int waiting = 0;

        for (PermitImpl permit : activePermits.values()) {
            if (permit.state == PermitState.ACQUIRED) {
                acquired++;
            }
            if (permit.state == PermitState.WAITING) {
                waiting++;
            }
        }

        logger.debug(msg + " [" + acquired + " acquired, " + waiting + " waiting]");
    }

    /**
     * Waits until every given permit is ACQUIRED or RELEASED, or timeoutMs has passed, then
     * returns their statuses in the given order. The permits must come from this lock, since they
     * are cast to PermitImpl. Any wake-up rescans the list from the start, which also covers
     * spurious wake-ups; an empty list returns at once.
     */
    public List<PermitStatus> awaitOn(List<Permit<PermitRequest>> permits, long timeoutMs) throws InterruptedException {
        long startAt = System.currentTimeMillis();
        try (LockHolder holder = LockHolder.lock(lock)) {
            OUTER: while (true) {
                for (Permit<PermitRequest> permit : permits) {
                    PermitImpl permitImpl = (PermitImpl) permit;
                    if (permitImpl.state == PermitState.ACQUIRED || permitImpl.state == PermitState.RELEASED) continue;
                    // Time counts from entry: a timeout of 1000 and a wake at 400 ms leave 600 ms
                    // for the next wait; a timeout of zero or less returns current statuses at
                    // once if any permit still waits.
                    long spent = System.currentTimeMillis() - startAt;
                    if (spent < timeoutMs) {
                        long remaining = timeoutMs - spent;
                        atLeastOneStableState.await(remaining, TimeUnit.MILLISECONDS);
                        continue OUTER;
                    } else {
                        break OUTER;
                    }
                }
                // All permits are in a stable state
                break;
            }

            return FluentIterable.from(permits).transform(new Function<Permit<PermitRequest>, PermitStatus>() {
                @Override
                public PermitStatus apply(Permit<PermitRequest> permit) {
                    return permit.getStatus();
                }
            }).toList();
        }
    }

    /**
     * Locks in its constructor and unlocks in close, so try-with-resources frees the lock even
     * when the body throws or returns early; the lock is reentrant, so nested holders on one
     * thread work.
     */
    private static class LockHolder implements AutoCloseable{
        private final Lock lock;

        public static LockHolder lock(Lock aLock) {
            return new LockHolder(aLock);
        }

        @Override
        public void close()  {
            lock.unlock();
        }

        private LockHolder(Lock aLock) {
            lock = Preconditions.checkNotNull(aLock);
            lock.lock();
        }
    }

    /**
     * State goes RELEASED to WAITING on acquire, WAITING to ACQUIRED in update, and either of
     * those back to RELEASED on release; a released permit can be acquired again under the same
     * id.
     */
    public class PermitImpl implements Permit<PermitRequest> {
        private final String id;
        private final PermitRequest permitRequest;
        private final Condition stableState;
        private String waitReason;
        private PermitState state = PermitState.RELEASED;

        public PermitImpl(PermitRequest permitRequest) {
            this.permitRequest = Preconditions.checkNotNull(permitRequest);
            // Ids run P0, P1 and so on, counted per lock.
            this.id = "P" + nextPermitId++;
            stableState = lock.newCondition();
        }

        @Override
        public void acquire() {
            try (LockHolder holder = LockHolder.lock(lock)) {
                // Only a released permit is queued; a repeat call while waiting or acquired does
                // nothing. acquire does not block: update may grant at once, otherwise the caller
                // waits with await or awaitOn.
                if (state != PermitState.RELEASED) return;
                activePermits.put(id, this);
                state = PermitState.WAITING;
                logWithCounters("Permit " + id + ": RELEASED->WAITING");
                update();
            }
        }

        @Override
        public void release() {
            try (LockHolder holder = LockHolder.lock(lock)) {
                if (state != PermitState.WAITING && state != PermitState.ACQUIRED) return;
                PermitState previousState = state;
                state = PermitState.RELEASED;
                waitReason = null;
                logWithCounters("Permit " + id + ": " + previousState + "->RELEASED");
                activePermits.remove(id);

                // RELEASED is a stable state, so waiters are woken; update then offers the freed
                // capacity to others.
                stableState.signalAll();
                atLeastOneStableState.signalAll();
                update();
            }
        }

        /**
         * Does not queue the permit, so on a released permit it returns at once; otherwise it
         * returns on grant, release or timeout, re-checking after each wake-up.
         */
        @Override
        public PermitStatus await(long timeoutMs) throws InterruptedException {
            long startAt = System.currentTimeMillis();
            try (LockHolder holder = LockHolder.lock(lock)) {
                while (state != PermitState.ACQUIRED && state != PermitState.RELEASED) {
                    long spent = System.currentTimeMillis() - startAt;
                    if (spent >= timeoutMs)
                        return getStatus();
                    long remaining = timeoutMs - spent;
                    stableState.await(remaining, TimeUnit.MILLISECONDS);
                }
                return getStatus();
            }
        }

        @Override
        public PermitStatus getStatus() {
            try (LockHolder holder = LockHolder.lock(lock)) {
                return new PermitStatus(id, state, waitReason);
            }
        }

        @Override
        public PermitRequest getRequest() {
            return permitRequest;
        }

        @Override
        public String getPermitId() {
            return id;
        }

        /**
         * A reason is reported only while waiting; granted or released permits report null.
         */
        @Override
        public String getWaitReason() {
            try (LockHolder holder = LockHolder.lock(lock)) {
                if (state == PermitState.WAITING) {
                    return waitReason;
                } else {
                    return null;
                }
            }
        }
    }
}
