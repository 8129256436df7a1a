/*
 * Limits work per infrastructure in two ways: a named lock built from the infra name, and a fair
 * semaphore per infra whose permit count can change at run time. Semaphores are created on first
 * update or acquire and kept in a map guarded by this object's monitor. cleanupInfra drops an
 * infra's semaphore, and the next call creates a fresh one. Callers close the returned
 * AutoCloseableLock to release what they acquired.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.datasets.DatasetAccessCoordinationService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.NamedLock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraExecutionConcurrencyService {

    @Autowired
    private MiraSchedulerService schedulerService;

    private final Map<String, AdjustableSemaphore> operationSemaphoresByInfra = new HashMap<>();

    public AutoCloseableLock acquireInfraOperationLock(@NonNull String infraName) throws InterruptedException {
        return NamedLock.acquireInterruptibly(buildInfraOperationLockName(infraName));
    }

    public void updateInfraConcurrency(@NonNull String infraName, int maxParallelOperations) {
        synchronized (this) {
            // Creates the semaphore if needed, then resizes it, so a later call with a new limit
            // takes effect on the existing one.
            operationSemaphoresByInfra
                    .computeIfAbsent(infraName, ignored -> new AdjustableSemaphore(maxParallelOperations))
                    .setMaxPermits(maxParallelOperations);
        }
    }

    public AutoCloseableLock acquireInfraExecutionSlot(@NonNull String infraName, int maxParallelOperations) throws InterruptedException {
        // Refuses to wait while a transaction is attached, while this thread holds the scheduler
        // monitor or while it holds a dataset lock, since those would stay held for the whole
        // wait.
        TransactionContext.assertNoAttachedTransaction();
        if (schedulerService != null && schedulerService.isMonitorHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot wait for an Agent Management execution slot during operation admission");
        }
        if (DatasetAccessCoordinationService.isDatasetLockHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot wait for an Agent Management execution slot while holding a dataset lock");
        }
        AdjustableSemaphore semaphore;
        // Lookup and resize run under the monitor, but acquire runs outside it, so a thread
        // waiting for one infra doesn't block calls for others.
        synchronized (this) {
            semaphore = operationSemaphoresByInfra.computeIfAbsent(infraName, ignored -> new AdjustableSemaphore(maxParallelOperations));
            semaphore.setMaxPermits(maxParallelOperations);
        }
        semaphore.acquire();
        // Releases one permit on this same semaphore instance, even if cleanupInfra has since
        // removed it from the map.
        return semaphore::release;
    }

    public synchronized void cleanupInfra(@NonNull String infraName) {
        operationSemaphoresByInfra.remove(infraName);
    }

    private String buildInfraOperationLockName(@NonNull String infraName) {
        return "mira.infra.operations." + infraName;
    }

    private static class AdjustableSemaphore extends Semaphore {
        private static final long serialVersionUID = 1L;
        private int maxPermits;

        private AdjustableSemaphore(int maxPermits) {
            // Fair, and limits below 1 become 1, so each infra admits at least one operation.
            super(Math.max(1, maxPermits), true);
            this.maxPermits = Math.max(1, maxPermits);
        }

        private synchronized void setMaxPermits(int newMaxPermits) {
            int sanitizedMaxPermits = Math.max(1, newMaxPermits);
            // Changes available permits by the difference: 3 to 5 releases 2, while 5 to 2 reduces
            // by 3, which can leave available permits negative while holders still run, so new
            // acquirers wait for enough releases.
            int delta = sanitizedMaxPermits - maxPermits;
            if (delta > 0) {
                release(delta);
            } else if (delta < 0) {
                reducePermits(-delta);
            }
            maxPermits = sanitizedMaxPermits;
        }
    }
}
