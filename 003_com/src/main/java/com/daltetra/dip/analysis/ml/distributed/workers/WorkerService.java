/*
 * Creates and tracks worker pools whose workers are Python kernels built through
 * SimplePythonKernelFactory with the remote worker entry point. createWorkerPool captures the
 * caller's thread-local contexts, reserves an ID, wires a per-pool factory and registers the pool.
 * getWorkerPool later hands the pool only to the same user. Public methods synchronize on the
 * service, the same lock the inherited registry uses.
 */
package com.daltetra.dip.analysis.ml.distributed.workers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.TestFlag;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class WorkerService extends AbstractWorkerService {

    @VisibleForTesting
    static final TestFlag allowNotImpersonatedWorker = new TestFlag();

    public WorkerService() {
        // Construction fails outright on API nodes, so this service cannot be instantiated there.
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.API) {
            throw new UnsupportedOperationException("This worker service is not supported on the API node. Use the LambdaWorkerService.");
        }
    }

    public synchronized WorkerPool createWorkerPool(String projectKey, String envName, AuthCtx authCtx, @Nullable ContainerExecImageBuildConfig buildConfig, @Nullable ContainerExecRuntimeConfig containerConfig, boolean impersonated, boolean useProjectLibs, Map<String, String> pythonLibs) {
        // Read on the calling thread because these contexts are thread-local; they are passed into
        // the pool so worker start threads can restore them.
        final MLBaseService.MLTaskWorkThread.MLTaskContext mlTaskContext = MLBaseService.MLTaskWorkThread.mlTaskContext.get();
        final JobContext jobContext = JobContext.getCurrentJobContext();
        final ComputeResourceUsageContext cruContext = CurrentComputeResourceUsageContext.get();
        final String workerPoolId = generateId();
        Runnable unregisterWorkerPool = getCloseCallBack(workerPoolId);
        WorkerPool workerPool = createWorkerPool(projectKey, envName, authCtx, buildConfig, containerConfig, mlTaskContext, jobContext, cruContext, workerPoolId, unregisterWorkerPool, impersonated, useProjectLibs, pythonLibs);
        // ID generation and registration happen under the same service lock, so no other pool can
        // take the ID in between.
        workerPools.put(workerPoolId, workerPool);
        logger.info("New worker pool created: " + workerPoolId);
        return workerPool;
    }

    private WorkerPool createWorkerPool(String projectKey, String envName, AuthCtx authCtx, @Nullable ContainerExecImageBuildConfig buildConfig, @Nullable ContainerExecRuntimeConfig containerConfig, final MLBaseService.MLTaskWorkThread.MLTaskContext mlTaskContext, final JobContext jobContext, final ComputeResourceUsageContext cruContext, final String workerPoolId, Runnable unregisterWorkerPool, boolean impersonated, boolean useProjectLibs, Map<String, String> pythonLibs) {
        // One counter per pool, so successive workers in a pool get kernel prefixes
        // remote-worker-1-, remote-worker-2- and so on. Every creation that passes the
        // impersonation check increments it.
        AtomicInteger workerCount = new AtomicInteger();
        WorkerFactory workerFactory = (workerId, workerPool) -> {
            // Refuses non-impersonated pools unless the test flag is activated. The check runs per
            // worker, so such a pool is still created but cannot spawn workers.
            if (!allowNotImpersonatedWorker.isActivated() && !workerPool.impersonated) {
                throw new UnsupportedOperationException("Workers can only be spawned while impersonated.");
            }
            // authCtx, projectKey, envName and the library settings are captured from pool
            // creation; the worker ID is also passed as the kernel builder's ID argument.
            return new Worker(workerId, workerPool,
                    SimplePythonKernelFactory.builder(authCtx, workerId)
                            .projectKey(projectKey)
                            .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL)
                            .pythonPackage(REMOTE_WORKER_PYTHON_PACKAGE_ENTRY_POINT)
                            .envName(envName)
                            .impersonateKernel(workerPool.impersonated)
                            .useProjectLibs(useProjectLibs)
                            .pythonLibsForLocal(pythonLibs)
                            .containerConfig(buildConfig, containerConfig)
                            .kernelPrefix("remote-worker-" + workerCount.incrementAndGet() + "-")
                            .loadInstanceLibsInContainer()
                            .noAdditiveLogging()
                            .build()
            );

        };
        return new WorkerPool(projectKey, envName, authCtx, workerPoolId, cruContext, mlTaskContext, jobContext, unregisterWorkerPool, workerFactory, impersonated);
    }

    public synchronized WorkerPool getWorkerPool(AuthCtx authCtx, String workerPoolId) throws DKUSecurityException {
        WorkerPool workerPool = super.getWorkerPool(workerPoolId);
        // Compares the caller's user with the pool owner's; Objects.equals also tolerates a null
        // owner user. An unknown ID fails earlier, in the inherited lookup, with a
        // RuntimeException.
        if (!Objects.equals(authCtx.getAssociatedDSSUserMand(), workerPool.authCtx.getAssociatedDSSUser())) {
            throw new DKUSecurityException("Cannot use a worker pool belonging to another user");
        }
        return workerPool;
    }

    private static final DKULogger logger = DKULogger.getLogger("com.daltetra.dip.analysis.ml.distributed.workers");
}
