/*
 * Groups the workers of one user and environment under a pool ID and manages them by worker ID.
 * requestWorker creates a worker through the WorkerFactory on first use, starts it on a new thread
 * that inherits the pool's ML task, job and resource usage contexts, and returns its current
 * infos. releaseWorker closes a worker and bars its ID from reuse. Pool methods synchronize on the
 * pool, and close stops all workers and runs the callback that unregisters the pool from its
 * service.
 */
package com.daltetra.dip.analysis.ml.distributed.workers;

import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

public class WorkerPool implements Closeable {

    /**
     * IDs need at least two characters from lowercase letters, digits, underscore and hyphen, and
     * must start and end with a letter or digit: w-1 matches, while a, -w and W1 do not.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^[a-z0-9][a-z0-9_-]*[a-z0-9]$");

    public final String workerPoolId;
    public final @Nullable String projectKey;
    public final String envName;
    public final AuthCtx authCtx;
    private final MLBaseService.MLTaskWorkThread.@Nullable MLTaskContext mlTaskContext;
    private final @Nullable JobContext jobContext;
    public final @Nullable ComputeResourceUsageContext cruContext;

    private final Map<String, Worker> workers = new HashMap<>();
    /**
     * Released IDs are kept for the pool's lifetime and never removed, so they keep counting as
     * dead in metrics.
     */
    private final Set<String> releasedWorkerIds = new HashSet<>();
    private final Runnable closeCallback;
    private final WorkerFactory workerFactory;
    private boolean closed;

    public final boolean impersonated;

    public WorkerPool(String projectKey, String envName, AuthCtx authCtx, String workerPoolId,
            final ComputeResourceUsageContext cruContext,
            final MLBaseService.MLTaskWorkThread.@Nullable MLTaskContext mlTaskContext,
            final @Nullable JobContext jobContext,
            final Runnable closeCallback,
            WorkerFactory workerFactory,
            boolean impersonated) {
        this.projectKey = projectKey;
        this.envName = envName;
        this.authCtx = Preconditions.checkNotNull(authCtx);
        this.workerPoolId = validateId(workerPoolId);
        this.closeCallback = closeCallback;
        this.workerFactory = workerFactory;
        this.cruContext = cruContext;
        this.jobContext = jobContext;
        this.mlTaskContext = mlTaskContext;
        this.impersonated = impersonated;
    }

    private Worker createWorker(String workerId) throws IOException, CodedException, DKUSecurityException {

        Worker worker = workerFactory.createWorker(workerId, this);

        // Start the worker in a separate thread, carrying over the pool's contexts
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Thread-local contexts are not inherited by a new thread, so each non-null
                    // one captured at pool creation is set again before the kernel starts.
                    if (mlTaskContext != null) {
                        MLBaseService.MLTaskWorkThread.mlTaskContext.set(mlTaskContext);
                    }
                    if (jobContext != null) {
                        JobContext.setJobContext(jobContext);
                    }
                    if (cruContext != null) {
                        CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
                    }
                    worker.start();
                } catch (Exception e) {
                    // A failed start is only logged; the worker stays in the map, and its infos
                    // stay PENDING unless close runs.
                    logger.error("Worker " + worker.getId() + " failed to start", e);
                }
            }
        });
        // The thread is not joined, so requestWorker returns while the kernel may still be
        // starting.
        thread.start();

        logger.info("Created " + worker.workerType + " worker " + worker.getId());
        return worker;
    }

    public String getId() {
        return workerPoolId;
    }

    public synchronized WorkerInfos requestWorker(String workerId)
            throws IOException, CodedException, DKUSecurityException {
        assertIsNotClosed();
        validateId(workerId);
        // A released ID yields a DEAD snapshot instead of a new worker, so callers cannot bring it
        // back.
        if (releasedWorkerIds.contains(workerId)) {
            logger.error("Can't acquire released worker " + workerId);
            return new WorkerInfos(WorkerStatus.DEAD, null, null, null);
        }
        Worker worker = workers.get(workerId);
        // The first request for an ID creates and starts the worker. Later requests return that
        // worker's latest infos, which stay PENDING until its start thread has read the kernel's
        // reply.
        if (worker == null) {
            worker = createWorker(workerId);
            workers.put(workerId, worker);
        }

        return worker.getWorkerInfos();
    }

    public synchronized void releaseWorker(String workerId) {
        assertIsNotClosed();
        validateId(workerId);
        // Releasing twice is a no-op. An ID that was never requested is still recorded as released
        // and will count as dead in metrics.
        if (releasedWorkerIds.contains(workerId)) {
            return;
        }
        releasedWorkerIds.add(workerId);
        Worker worker = workers.get(workerId);
        if (worker != null) {
            worker.close();
        }
        workers.remove(workerId);
        logger.info("Release worker " + workerId);
    }

    /**
     * @return the counts of workers by status
     */
    public synchronized ContainerUsageMetrics getWorkersUsageMetrics() {
        ContainerUsageMetrics remoteWorkersStatusCount = new ContainerUsageMetrics(0, 0, 0, true);
        for (Map.Entry<String, Worker> entry : workers.entrySet()) {
            String workerId = entry.getKey();
            WorkerStatus status = entry.getValue().getWorkerInfos().status;
            switch (status) {
            case DEAD:
                // do not count a worker as dead if it was explicitly released
                if (!releasedWorkerIds.contains(workerId))
                    remoteWorkersStatusCount.incrementDead();
                break;
            case PENDING:
                remoteWorkersStatusCount.incrementPending();
                break;
            case READY:
                remoteWorkersStatusCount.incrementReady();
                break;
            }
        }
        // Every released ID adds one dead count. For example, two released workers and one live
        // PENDING worker give dead 2 and pending 1, since released workers were already removed
        // from the map.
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

    @Override
    public void close() {
        // Setting closed first makes later requestWorker and releaseWorker calls throw and makes
        // repeated close calls return early.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        logger.info("Closing worker pool " + workerPoolId);
        if (closeCallback != null) {
            // Runs before the workers are closed, so the pool is unregistered from its service
            // before its kernels are stopped.
            closeCallback.run();
        }
        for (Worker worker : workers.values()) {
            worker.close();
        }
        workers.clear();
    }

    protected static final DKULogger logger = DKULogger.getLogger("com.daltetra.dip.analysis.ml.distributed.workers");

}
