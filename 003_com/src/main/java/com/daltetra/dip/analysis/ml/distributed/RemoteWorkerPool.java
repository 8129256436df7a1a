/*
 * Manages the remote ML worker kernels that are created on demand under caller-chosen IDs, within
 * one pool tied to one auth context and one container config. requestWorker creates and starts a
 * kernel the first time an ID is seen, and returns that kernel's current infos after that.
 * releaseWorker closes the kernel and records the ID so it can never be revived.
 * getWorkersUsageMetrics counts kernels by status. close marks the pool closed, runs the owner's
 * callback, then closes every remaining kernel. The kernels map and released set are shared state,
 * changed only under the pool's monitor.
 */
package com.daltetra.dip.analysis.ml.distributed;

import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;
import com.daltetra.dip.distributed.workers.IWorkerPool;
import com.daltetra.dip.distributed.workers.WorkerInfos;
import com.daltetra.dip.distributed.workers.WorkerStatus;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class RemoteWorkerPool implements IWorkerPool {

    /**
     * IDs must be at least two characters of lowercase letters, digits, underscores or hyphens,
     * and must start and end with a letter or digit: "w-1" passes, while "w", "-w1" and "W1" are
     * rejected.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^[a-z0-9][a-z0-9_-]*[a-z0-9]$");

    public final String workerPoolId;
    @Nullable
    public final String projectKey;
    public final String envName;
    public final AuthCtx authCtx;
    @Nullable
    public final ContainerExecRuntimeConfig containerConfig;
    /**
     * Chosen once in the constructor, from which calling context was present when the pool was
     * built.
     */
    public final RemoteRunsRegistry.ExecutionType executionType;

    /**
     * Captured from the creating thread. At most one of this and jobContext is non-null, and
     * whichever is set is re-installed on each worker's start thread.
     */
    private final MLBaseService.MLTaskWorkThread.MLTaskContext mlTaskContext;
    private final JobContext jobContext;
    @Nullable
    public final ComputeResourceUsageContext cruContext;

    /**
     * Live kernels by worker ID. A released ID is removed here and added to releasedWorkerIds, so
     * an ID is in at most one of the two.
     */
    private final Map<String, RemoteWorkerKernel> kernels = new HashMap<>();
    private final Set<String> releasedWorkerIds = new HashSet<>();

    private final Runnable closeCallback;
    public final Map<String, MLPluginsService.PluginInfo> usedPlugins;
    /**
     * Set once under the monitor and never reset; it makes requestWorker and releaseWorker throw.
     */
    private boolean closed;

    RemoteWorkerPool(
            @Nullable String projectKey,
            String envName,
            AuthCtx authCtx,
            @Nullable ContainerExecRuntimeConfig containerConfig,
            String workerPoolId,
            @Nullable ComputeResourceUsageContext cruContext,
            MLBaseService.MLTaskWorkThread.MLTaskContext mlTaskContext,
            JobContext jobContext,
            Runnable closeCallback,
            Map<String, MLPluginsService.PluginInfo> usedPlugins) {
        this.projectKey = projectKey;
        this.envName = envName;
        this.authCtx = Preconditions.checkNotNull(authCtx);
        this.containerConfig = containerConfig;
        // Throws IllegalArgumentException unless the pool ID matches ID_PATTERN.
        this.workerPoolId = validateId(workerPoolId);
        this.closeCallback = closeCallback;
        this.usedPlugins = usedPlugins;
        this.cruContext = cruContext;
        // Determine the execution type from the calling context: a recipe job or an ML task (doctor)
        if (jobContext != null && mlTaskContext == null) {
            this.executionType = RemoteRunsRegistry.ExecutionType.ML_HP_SEARCH_WORKER_RECIPE;
            this.jobContext = jobContext;
            this.mlTaskContext = null;
        } else if (jobContext == null && mlTaskContext != null) {
            this.executionType = RemoteRunsRegistry.ExecutionType.ML_HP_SEARCH_WORKER_DOCTOR;
            this.mlTaskContext = mlTaskContext;
            this.jobContext = null;
        } else {
            this.executionType = RemoteRunsRegistry.ExecutionType.ML_HP_SEARCH_WORKER_RECIPE;
            this.mlTaskContext = null;
            this.jobContext = null;
        }
    }

    /**
     * Builds a kernel and starts it on a new thread, returning without waiting, so the caller gets
     * the kernel before start has finished or failed.
     */
    private RemoteWorkerKernel createWorker(String workerId) throws IOException {
        if (containerConfig == null) {
            // Not implemented yet. We should always have a container config for the moment.
            throw new NotImplementedException(
                    "Not implemented yet. Current implementation should never be called "
                            + "with a null container config.");
        }

        RemoteWorkerKernel kernel = new RemoteWorkerKernel(workerId, this);
        // The ML-task, job and resource-usage contexts live in thread-local state, so they are
        // copied onto the new thread before kernel.start runs there.
        new Thread(new Runnable() {

            public void run() {
                try {
                    if (mlTaskContext != null) {
                        MLBaseService.MLTaskWorkThread.mlTaskContext.set(mlTaskContext);
                    }
                    if (jobContext != null) {
                        JobContext.setJobContext(jobContext);
                    }
                    if (cruContext != null) {
                        CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
                    }
                    kernel.start();
                } catch (Exception e) {
                    logger.error("Remote worker " + kernel.getId() + " failed to start", e);
                }
            }
        }).start();

        logger.info("Created remote worker " + kernel.getId());
        return kernel;
    }

    public String getId() {
        return workerPoolId;
    }

    /**
     * Idempotent per ID: the first call creates and registers the kernel, and later calls return
     * the same kernel's current infos. A released ID gets DEAD infos, and no kernel is ever
     * created for it again. Throws IllegalStateException once closed and IllegalArgumentException
     * for a malformed ID.
     */
    public synchronized WorkerInfos requestWorker(String workerId) throws IOException {
        assertIsNotClosed();
        validateId(workerId);
        if (releasedWorkerIds.contains(workerId)) {
            logger.error("Can't acquire released remote worker " + workerId);
            return new WorkerInfos(WorkerStatus.DEAD, null, null, null);
        }

        RemoteWorkerKernel kernel = kernels.get(workerId);
        if (kernel == null) {
            kernel = createWorker(workerId);
            kernels.put(workerId, kernel);
        }
        return kernel.getRemoteWorkerInfos();
    }

    /**
     * Releasing twice is a no-op. An ID that was never requested is still recorded as released, so
     * a later requestWorker for it returns DEAD.
     */
    public synchronized void releaseWorker(String workerId) {
        assertIsNotClosed();
        validateId(workerId);
        if (releasedWorkerIds.contains(workerId)) {
            return;
        }

        // Recording the ID before closing makes the release permanent even when no kernel exists
        // for it.
        releasedWorkerIds.add(workerId);
        RemoteWorkerKernel kernel = kernels.get(workerId);
        if (kernel != null) {
            kernel.close();
        }
        // Removed even when absent, so the map never holds a released ID.
        kernels.remove(workerId);
        logger.info("Release remote worker " + workerId);
    }

    /**
     * Example: kernels {a: READY, b: DEAD} with released {c} gives ready 1, pending 0 and dead 2,
     * with b counted from the map and c from the released set. Unlike the other worker methods,
     * this does not check the closed flag; after close it counts only released IDs, because the
     * map has been cleared.
     */
    public synchronized ContainerUsageMetrics getWorkersUsageMetrics() {
        ContainerUsageMetrics remoteWorkersStatusCount = new ContainerUsageMetrics(0, 0, 0, true);
        for (Map.Entry<String, RemoteWorkerKernel> entry : kernels.entrySet()) {
            String workerId = entry.getKey();
            WorkerStatus status = entry.getValue().getRemoteWorkerInfos().status;
            switch (status) {
            case DEAD:
                // A worker is considered dead if it's been killed (DEAD) AND
                // hasn't been explicitly released (releasedWorkerIds)
                if (!releasedWorkerIds.contains(workerId)) {
                    remoteWorkersStatusCount.incrementDead();
                }
                break;
            case PENDING:
                remoteWorkersStatusCount.incrementPending();
                break;
            case READY:
                remoteWorkersStatusCount.incrementReady();
                break;
            }
        }
        // Every explicitly released worker is counted as dead
        releasedWorkerIds.forEach(releasedWorkerId -> remoteWorkersStatusCount.incrementDead());
        return remoteWorkersStatusCount;
    }

    private void assertIsNotClosed() {
        if (closed) {
            throw new IllegalStateException("Worker pool " + workerPoolId + " is closed");
        }
    }

    private static String validateId(String id) {
        if (id == null || !ID_PATTERN.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid ID: " + id);
        }
        return id;
    }

    /**
     * Only the first call does anything. The flag is flipped inside the lock, but the callback and
     * kernel closes run outside it. From then on requestWorker and releaseWorker throw, so neither
     * adds or removes kernels while they are being closed.
     */
    public void close() {
        synchronized (this) {
            if (closed) {
                // the pool was already closed
                return;
            }
            this.closed = true;
        }
        logger.info("Closing worker pool " + workerPoolId);
        if (closeCallback != null) {
            // Runs the callback given at construction; the one built by the service removes this
            // pool from its registry.
            closeCallback.run();
        }
        for (RemoteWorkerKernel kernel : kernels.values()) {
            kernel.close();
        }
        synchronized (this) {
            kernels.clear();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.ml.distributed.pool");
}
