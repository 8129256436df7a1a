/*
 * Base for background jobs that run as threads. run sets up progress tracking and an aborter for
 * the thread, then calls preExecute and execute. Any exception or error is stored rather than
 * allowed to escape, so the owning service can rethrow it when the job is polled. abort delegates
 * to the aborter installed by run, and an interrupt hook registered around execute stops the
 * thread. Subclasses supply the payload, result and owner.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;

import org.apache.log4j.NDC;

public abstract class FutureThreadBase<T> extends Thread {

    public String tenantId;
    public String jobId;
    public final long creationTime;
    public long finishTime = 0;
    protected FutureProgress progress;
    protected volatile FutureAborter aborter;
    Exception storedException;
    Error storedError;
    protected volatile boolean aborted = false;

    public FutureThreadBase(String tenantId, String jobIdPrefix) {
        this.tenantId = tenantId;
        // The id is the key from SecretKeyGenerator.generate(8), prefixed by jobIdPrefix and an
        // underscore when a prefix is given.
        jobId  = (jobIdPrefix==null?"":jobIdPrefix+"_") + SecretKeyGenerator.generate(8);
        this.creationTime = System.currentTimeMillis();
    }

    /**
     * Before run installs the aborter, or after a first abort, this only logs a warning. In every
     * case aborted ends up true, and the service then does not rethrow this job's stored failure.
     */
    public synchronized void abort() {
        FuturePayload payload = getPayload();
        String displayName = payload != null ? payload.displayName : "Unnamed future";
        logger.info("Trying to abort " + this + " (" + displayName + ")");
        if (aborted || aborter == null) {
            if (aborter == null) {
                logger.warn("No aborter available, not aborting " + this + " (" + displayName + ")");
            } else {
                // No aborting twice !
                logger.warn("Already aborted: " + this + " (" + displayName + ")");
            }
        } else {
            aborter.abort();
        }
        aborted = true;
    }

    public synchronized boolean isAborted() {
        return aborted;
    }
    /**
     *
     * @return The payload, or null
     */
    public abstract FuturePayload getPayload();

    public abstract double getDangerosity();

    public abstract T getResult();

    public FutureProgressStateSnapshot getProgressSnapshot() {
        return progress != null ? progress.getSnapshot() : null;
    }
    public SmartLogTail getLog() {
        return null;
    }

    public Integer getUsedFekPort() {return null;}
    public abstract void execute() throws Exception;
    public abstract String getOwnerIdentifier();

    public abstract void preExecute();

    @Override
    public void run() {
        // The thread name includes the job id and thread id, so log lines can be matched to a job.
        setName("FT-" + getClass().getSimpleName() + "-" + jobId + "-" + getId());
        try (var timer = DSSMetrics.mtimeCtx("dku.futures.execute.overall", "dku.futures.execute.byClass." + getClass().getSimpleName())) {
            progress = FutureProgress.init();
            aborter = FutureAborter.init();
            preExecute();
            // The interrupt hook is in place only while execute runs; preExecute runs without it.
            try (var aborterHook = FutureAborter.pushAutoCloseableHook(new FutureThreadInterrupt(this))) {
                DKULogger.startCurrentCall();
                execute();
            }
        } catch (Exception | Error e) {
            logger.warn("Future thread failed", e);
            if (e instanceof Exception) {
                storedException = (Exception) e;
            } else {
                storedError = (Error) e;
            }
        } finally {
            // finishTime is set whether execute succeeded or failed. Its nonzero value stops the
            // running-time clock in progress reports.
            finishTime = System.currentTimeMillis();
            if (progress != null) {
                FutureProgress.deinit();
            }
            if (aborter != null) {
                FutureAborter.deinit();
            }
            DKULogger.endCurrentCall();
            NDC.remove();
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.futures");

    private class FutureThreadInterrupt implements Runnable {
        private final Thread thread;

        public FutureThreadInterrupt(Thread thread) {
            this.thread = thread;
        }

        @Override
        public void run() {
            logger.info("Executing default abort hook (interrupt) on " + thread);
            if (thread.isAlive()) {
                // Marks the job aborted before interrupting, so the exception that ends execute
                // counts as an abort rather than a failure.
                aborted = true;
                thread.interrupt();
                logger.info("Done interrupting the thread");
            } else {
                logger.warn("Thread not alive anymore, not aborting it");
            }
        }
    }
}
