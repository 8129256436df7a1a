/*
 * Wraps one Python kernel as a remote worker. start launches the kernel and waits for its first
 * JSON reply, which carries status, port, host and secret; close shuts the kernel down and marks
 * the worker DEAD. The closed flag is guarded by the instance lock, so start and close can run on
 * different threads without a closed worker being revived.
 */
package com.daltetra.dip.analysis.ml.distributed.workers;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

public class Worker implements AutoCloseable {

    public final String workerType;

    private final SimplePythonKernel pythonKernel;

    private final String id;
    /**
     * Volatile so getWorkerInfos can read it from other threads without locking; starts as PENDING
     * with no connection details.
     */
    private volatile WorkerInfos workerInfos = new WorkerInfos(WorkerStatus.PENDING, null, null, null);
    private boolean started = false;
    private boolean closed;

    private final AuthCtx authCtx;

    public Worker(final String workerId, WorkerPool workerPool, SimplePythonKernel pythonKernel) throws IOException {
        // Prefixed with the pool ID: pool p1 and worker w1 give p1.w1.
        this.id = workerPool.workerPoolId + "." + workerId;
        this.authCtx = workerPool.authCtx;
        this.pythonKernel = pythonKernel;
        this.workerType = pythonKernel.getType() + " worker";
    }

    public String getId() {
        return id;
    }

    public void start() throws IOException, InterruptedException, CodedException {
        if (started) {
            throw new IllegalStateException(workerType + " " + id + " already started");
        }
        started = true;

        // Holding the lock means close either runs first and is detected here, or waits until the
        // kernel has started and then closes it.
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException(workerType + " " + id + " already closed");
            }
            pythonKernel.start();
        }

        // Blocks outside the lock so a concurrent close is not held up while waiting for the
        // kernel's reply.
        WorkerInfos infos = pythonKernel.getLink().receiveJsonResponse(WorkerInfos.class);
        synchronized (this) {
            // Skipped after close so the DEAD infos set there are not overwritten by the kernel's
            // reply.
            if (!closed) {
                workerInfos = infos;
            }
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            // Repeated calls return here and do nothing.
            if (closed) {
                return;
            }
            closed = true;
        }
        workerInfos = new WorkerInfos(WorkerStatus.DEAD, null, null, null);
        logger.info("Closing " + workerType + " python kernel " + pythonKernel.getId());
        try {
            pythonKernel.close();
        } catch (IOException e) {
            logger.error("Could not close " + workerType + " python kernel", e);
        }
    }

    public WorkerInfos getWorkerInfos() {
        return workerInfos;
    }

    public AuthCtx getAuthCtx() {
        return authCtx;
    }

    public static final DKULogger logger = DKULogger.getLogger("com.daltetra.dip.analysis.ml.distributed.workers");

}
