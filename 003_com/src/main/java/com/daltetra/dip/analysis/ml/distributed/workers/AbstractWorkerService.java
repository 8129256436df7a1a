/*
 * Keeps a registry of worker pools keyed by generated ID, which subclasses fill. Lookups, ID
 * generation and the unregister callback handed to each pool all synchronize on the service
 * instance, so the map is only touched under that lock.
 */
package com.daltetra.dip.analysis.ml.distributed.workers;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractWorkerService {

    /**
     * Python module that each worker kernel is launched with in WorkerService.
     */
    protected static final String REMOTE_WORKER_PYTHON_PACKAGE_ENTRY_POINT = "daltetra.doctor.distributed.remote_worker_server";

    protected final Map<String, WorkerPool> workerPools = new HashMap<>();

    protected synchronized WorkerPool getWorkerPool(String workerPoolId) {
        if (!workerPools.containsKey(workerPoolId)) {
            throw new RuntimeException("Worker pool " + workerPoolId + " does not exist");
        }
        return workerPools.get(workerPoolId);
    }

    protected synchronized Runnable getCloseCallBack(String workerPoolId) {
        return () -> {
            // The lambda runs later from WorkerPool.close, so it must take the service lock
            // itself; the outer synchronized only covers creating the lambda.
            synchronized (AbstractWorkerService.this) {
                logger.info("Unregistered worker pool: " + workerPoolId);
                workerPools.remove(workerPoolId);
            }
        };
    }

    // Generate ID until ID is not used
    protected synchronized String generateId() {
        String newWorkerPoolId;
        do {
            newWorkerPoolId = "pool-" + SecretKeyGenerator.generate(16).toLowerCase();
        } while (workerPools.containsKey(newWorkerPoolId));
        return newWorkerPoolId;
    }

    private static final DKULogger logger = DKULogger.getLogger("com.daltetra.dip.analysis.ml.distributed.workers");
}
