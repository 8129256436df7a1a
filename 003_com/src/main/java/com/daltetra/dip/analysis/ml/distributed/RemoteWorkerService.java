/*
 * Keeps the registry of open remote worker pools by generated ID. Each pool is built from the
 * calling thread's current job, ML-task and resource-usage contexts. getWorkerPool hands a pool
 * back only to a caller whose associated user matches the pool's. A pool's close removes it from
 * the registry through a callback built here, which takes this service's monitor, so the map is
 * only touched under that lock.
 */
package com.daltetra.dip.analysis.ml.distributed;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.springframework.stereotype.Service;

@Service
public class RemoteWorkerService {

    /**
     * Open pools by ID; entries are added by createWorkerPool and removed only by a pool's close
     * callback.
     */
    private final Map<String, RemoteWorkerPool> workerPools = new HashMap<>();

    /**
     * Create a remote worker pool.
     *
     * @param projectKey project in which the workers will be executed, must be null on an API node
     * @param envName environment to use
     * @param authCtx authentication context, must not be null
     * @param containerConfig container configuration to spawn workers with
     * @param usedPlugins plugins used by the pool
     * @return the new worker pool
     */
    public synchronized RemoteWorkerPool createWorkerPool(
            String projectKey,
            String envName,
            AuthCtx authCtx,
            @Nullable ContainerExecRuntimeConfig containerConfig,
            Map<String, MLPluginsService.PluginInfo> usedPlugins) {
        // The three contexts are read from thread-local state here, on the caller's thread, so
        // that the pool can reinstall them on its worker threads.
        MLBaseService.MLTaskWorkThread.MLTaskContext mlTaskContext = MLBaseService.MLTaskWorkThread.mlTaskContext.get();
        JobContext jobContext = JobContext.getCurrentJobContext();
        ComputeResourceUsageContext cruContext = CurrentComputeResourceUsageContext.get();
        String workerPoolId = generateId();
        Runnable unregisterWorkerKernel = new Runnable() {

            @Override
            public void run() {
                synchronized (RemoteWorkerService.this) {
                    logger.info("Unregistered worker pool: " + workerPoolId);
                    workerPools.remove(workerPoolId);
                }
            }
        };
        // On an API node the caller must pass no project key, and the pool gets a fixed
        // placeholder key instead; elsewhere the given key, possibly null, is passed through
        // unchanged.
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.API) {
            if (projectKey != null) {
                throw new IllegalArgumentException("projectKey param should not hold a value on an API node.");
            }
            projectKey = "__DKU_PLACEHOLDER_APINODE_PROJECTKEY__";
        }
        RemoteWorkerPool workerPool = new RemoteWorkerPool(projectKey, envName, authCtx, containerConfig, workerPoolId,
                cruContext, mlTaskContext, jobContext, unregisterWorkerKernel, usedPlugins);
        workerPools.put(workerPoolId, workerPool);
        logger.info("New worker pool created: " + workerPoolId);
        return workerPool;
    }

    /**
     * IDs are "pool-" followed by 16 generated characters, lowercased; an ID that collides with an
     * open pool is simply drawn again. This runs under the same monitor that createWorkerPool
     * already holds when calling it.
     */
    private synchronized String generateId() {
        String newWorkerPoolId;
        // Make sure to avoid id collision (even though highly unlikely)
        do {
            newWorkerPoolId = "pool-" + SecretKeyGenerator.generate(16).toLowerCase();
        } while (workerPools.containsKey(newWorkerPoolId));
        return newWorkerPoolId;
    }

    /**
     * Fails with RuntimeException for an unknown or already closed pool. Fails with
     * DKUSecurityException when the caller's associated user differs from the user of the auth
     * context the pool was created with.
     */
    public synchronized RemoteWorkerPool getWorkerPool(AuthCtx authCtx, String workerPoolId)
            throws DKUSecurityException {
        if (!workerPools.containsKey(workerPoolId)) {
            throw new RuntimeException("Remote worker pool " + workerPoolId + " does not exist");
        }
        RemoteWorkerPool workerPool = workerPools.get(workerPoolId);
        if (!Objects.equals(authCtx.getAssociatedDSSUserMand(), workerPool.authCtx.getAssociatedDSSUser())) {
            throw new DKUSecurityException("Cannot use a worker pool belonging to another user");
        }
        return workerPool;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.ml.distributed.service");
}
