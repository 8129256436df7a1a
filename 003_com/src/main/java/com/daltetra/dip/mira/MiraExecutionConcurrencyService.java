/*
 * Throttles work on each infra in two ways: an exclusive named lock for whole-infra operations,
 * and a fair semaphore per infra that caps parallel executions. Semaphores are created lazily by
 * infra name in a map guarded by this instance's monitor. Callers must pair each
 * acquireInfraExecutionSlot with one releaseInfraExecutionSlot. cleanupInfra drops the semaphore
 * for that infra.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.NamedLock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class MiraExecutionConcurrencyService {
    /**
     * Read and written only inside synchronized blocks on this service.
     */
    private final Map<String, AdjustableSemaphore> operationSemaphoresByInfra = new HashMap<>();

    public AutoCloseableLock acquireInfraOperationLock(@NonNull String infraName) throws InterruptedException {
        return NamedLock.acquireInterruptibly(buildInfraOperationLockName(infraName));
    }

    /**
     * Creates the semaphore if needed, otherwise resizes it, so permits already taken stay
     * counted.
     */
    public void updateInfraConcurrency(@NonNull String infraName, int maxParallelOperations) {
        synchronized (this) {
            operationSemaphoresByInfra
                .computeIfAbsent(infraName, ignored -> new AdjustableSemaphore(maxParallelOperations))
                .setMaxPermits(maxParallelOperations);
        }
    }

    /**
     * The limit is set again on every call, so it replaces any value given earlier to
     * updateInfraConcurrency.
     */
    public void acquireInfraExecutionSlot(@NonNull String infraName, int defaultMaxParallelOperations) throws InterruptedException {
        AdjustableSemaphore semaphore;
        synchronized (this) {
            semaphore = operationSemaphoresByInfra
                .computeIfAbsent(infraName, ignored -> new AdjustableSemaphore(defaultMaxParallelOperations));
            semaphore.setMaxPermits(defaultMaxParallelOperations);
        }

        // Blocking happens outside the monitor, so a waiting caller does not stall other infras or
        // releases.
        semaphore.acquire();
    }

    public void releaseInfraExecutionSlot(@NonNull String infraName) {
        AdjustableSemaphore semaphore;
        synchronized (this) {
            semaphore = operationSemaphoresByInfra.get(infraName);
        }

        // After cleanupInfra the release does nothing. A later acquire starts a new semaphore at
        // full capacity.
        if (semaphore != null) {
            semaphore.release();
        }
    }

    public synchronized void cleanupInfra(@NonNull String infraName) {
        operationSemaphoresByInfra.remove(infraName);
    }

    private String buildInfraOperationLockName(@NonNull String infraName) {
        return "mira.infra.operations." + infraName;
    }

    /**
     * A semaphore whose total capacity can be raised or lowered while permits are held.
     */
    private static class AdjustableSemaphore extends Semaphore {
        private static final long serialVersionUID = 1L;

        private int maxPermits;

        private AdjustableSemaphore(int maxPermits) {
            // Limits below 1 become 1. Fairness makes waiters get permits in arrival order.
            super(Math.max(1, maxPermits), true);
            this.maxPermits = Math.max(1, maxPermits);
        }

        /**
         * Moves the capacity by the difference. Going from 3 to 5 releases 2 permits. Going from 5
         * to 2 removes 3, which can push available permits below zero until holders release them.
         */
        private synchronized void setMaxPermits(int maxPermits) {
            int sanitizedMaxPermits = Math.max(1, maxPermits);
            int delta = sanitizedMaxPermits - this.maxPermits;
            if (delta > 0) {
                release(delta);
            } else if (delta < 0) {
                reducePermits(-delta);
            }
            this.maxPermits = sanitizedMaxPermits;
        }
    }
}
