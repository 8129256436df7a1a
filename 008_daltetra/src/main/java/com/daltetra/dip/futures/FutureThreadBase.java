package com.daltetra.dip.futures;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;

import org.apache.log4j.NDC;

/**
 * Base class for asynchronous tasks identified by a unique job id.
 *
 * In addition to an identifier, this class also provides the setup of thread logging,
 * progress tracking and abort handling
 *
 * @param <T> The result of calling {@link #getResult()} once the thread has completed
 */
public abstract class FutureThreadBase<T> extends Thread {

    public String tenantId;

    /**
     * Set once and for all when the object is constructed. Can be used
     * to access the object for tracking or cancellation
     */
    public String jobId;


    /**
     * When was the thread created
     */
    public final long creationTime;

    /**
     * When was the thread finished
     */
    public long finishTime = 0;

    protected FutureProgress progress;

    protected volatile FutureAborter aborter;
    /**
     * Set by run() when setup or execute throws. Package-private so the service can rethrow them
     * when the job is claimed.
     */
    Exception storedException;
    Error storedError;

    protected boolean aborted = false;

    /**
     * Build a new job with a generated jobId and given jobIdPrefix
     */
    public FutureThreadBase(String tenantId, String jobIdPrefix) {
        this.tenantId = tenantId;
        // A null prefix gives only the 8 generated characters; prefix "export" gives "export_"
        // followed by 8 characters. Uniqueness is not checked here.
        this.jobId = (jobIdPrefix == null ? "" : jobIdPrefix + "_") + SecretKeyGenerator.generate(8);
        this.creationTime = System.currentTimeMillis();
    }


    /**
     * Invokes the aborter if available. While the thread runs, the aborter holds a hook
     * that sends a {@link Thread#interrupt()} to it.
     */
    public synchronized void abort() {
        FuturePayload pld = getPayload();
        String itemDisplayName = pld != null ? pld.displayName : "Unnamed future";
        logger.info("Trying to abort " + this + " (" + itemDisplayName + ")");
        // aborted ends up true in every branch, so the aborter is invoked at most once. A call
        // made before run() creates the aborter only marks the thread, and later stored failures
        // are then not rethrown.
        if (!aborted && aborter != null) {
            aborter.abort();
        } else if (aborter == null) {
            logger.warn("No aborter available, not aborting " + this + " (" + itemDisplayName + ")");
        } else {
            logger.warn("Already aborted: " + this + " (" + itemDisplayName + ")");
        }
        aborted = true;
    }

    public synchronized boolean isAborted() {
        return aborted;
    }

    /**
     * Payload describing the future
     */
    public abstract FuturePayload getPayload();

    /**
     * @return the dangerosity of the future
     */
    public abstract double getDangerosity();

    public abstract T getResult();

    public FutureProgressStateSnapshot getProgressSnapshot() {
        return progress != null ? progress.getSnapshot() : null;
    }

    public SmartLogTail getLog() {
        return null;
    }

    public Integer getUsedFekPort() {
        return null;
    }

    /**
     * Actual work of the thread
     * @throws Exception an exception that is stored and re-thrown when the final update is fetched
     */
    public abstract void execute() throws Exception;

    public abstract String getOwnerIdentifier();

    public abstract void preExecute();

    public void postRunCleanup() {

    }

    /**
     * Not to be overriden
     */
    @Override
    public void run() {
        // Putting the class, job id and thread id in the name lets log lines be tied to the job.
        setName("FT-" + this.getClass().getSimpleName() + "-" + jobId + "-" + getId());

        try (DSSMetrics.MTimeCtx tctx = DSSMetrics.mtimeCtx("dku.futures.execute.overall", "dku.futures.execute.byClass." + this.getClass().getSimpleName())) {
            // Initialized on the executing thread, so the argument-less deinit calls in finally
            // pair with these inits.
            progress = FutureProgress.init();
            aborter = FutureAborter.init();
            preExecute();
            // The interrupt hook covers only execute(). Failures in preExecute are still stored,
            // but they run before the hook exists.
            try (FutureAborter.AutoCloseableAbortHook abort = FutureAborter.pushAutoCloseableHook(new FutureThreadInterrupt(this))) {
                DKULogger.startCurrentCall();
                execute();
            }
        } catch (Exception e) {
            logger.warn("Future thread failed", e);
            storedException = e;
        } catch (Error e) {
            logger.warn("Future thread failed", e);
            storedError = e;
        } finally {
            // A non-zero finishTime stops the running-time clock and starts the six-hour purge
            // delay.
            finishTime = System.currentTimeMillis();
            if (progress != null) {
                FutureProgress.deinit();
            }
            if (aborter != null) {
                FutureAborter.deinit();
            }
            DKULogger.endCurrentCall();
            NDC.remove();
            // postRunCleanup runs only in the backend process type.
            if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.BACKEND) {
                postRunCleanup();
            }
        }
    }


    private class FutureThreadInterrupt implements Runnable {
        private final Thread thread;

        public FutureThreadInterrupt(Thread thread) {
            this.thread = thread;
        }

        @Override
        public void run() {
            logger.info("Executing default abort hook (interrupt) on " + thread);
            if (thread.isAlive()) {
                // Set before interrupting, so code reacting to the interrupt already sees
                // isAborted() as true.
                aborted = true;
                thread.interrupt();
                logger.info("Done interrupting the thread");
            } else {
                logger.warn("Thread not alive anymore, not aborting it");
            }
        }

    }

    private static DKULogger logger = DKULogger.getLogger("dku.futures");
}
