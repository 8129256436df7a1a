/*
 * A base class for background jobs that run as threads. run() names the thread, sets up the
 * per-thread progress and aborter, and calls preExecute and then execute under an abort hook that
 * interrupts this thread. Any Exception or Error is stored along with the finish time instead of
 * being propagated. The volatile aborted flag is set by abort() or by the interrupt hook.
 * Subclasses supply execute, the payload, the result and the owner; FutureServiceBase reads the
 * public fields to build responses.
 */
package com.daltetra.dip.futures;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.jspecify.annotations.Nullable;

/**
 * Base class for futures: a thread that runs {@link #execute()} and keeps its
 * progress, abort state and failure, identified by a job ID.
 */
public abstract class FutureThreadBase<T> extends Thread {
    private static DKULogger logger = DKULogger.getLogger("dku.futures");

    /**
     * The tenant ID of the user who created the future, if any
     */
    public String tenantId;

    /**
     * The internal job ID of the future
     */
    public String jobId;

    /**
     * When it was created
     */
    public final long creationTime;
    /**
     * When it ended any result/failure
     */
    public long finishTime = 0;

    protected FutureProgress progress;
    /**
     * Volatile because run sets it on the worker thread while abort reads it from other threads.
     * It stays null until run starts, and abort then logs that no aborter is available.
     */
    public volatile FutureAborter aborter;
    /**
     * run stores at most one of storedException and storedError.
     */
    public Exception storedException;
    public Error storedError;
    
    public volatile boolean aborted = false;

    /**
     * Captured in the creating thread at construction, then reinstalled in the worker thread
     * before execute runs.
     */
    private final AuditContextBase.AuditContextData mainAuditContextData = AuditContextBase.getContextData();
    
    public FutureThreadBase(String tenantId, String jobIdPrefix) {
        this.tenantId = tenantId;
        // The prefix and an underscore come before the generate(8) output; a null prefix leaves
        // only the generated part.
        this.jobId = ((jobIdPrefix == null) ? "" : (jobIdPrefix + "_")) +  SecretKeyGenerator.generate(8);
        this.creationTime = System.currentTimeMillis();
    }

    /**
     * Rethrows any stored exception or error
     * @throws Exception
     */
    public void throwExceptionIfAny() throws Exception {
        // The stored exception is checked before the stored error.
        if (storedException != null) throw storedException;
        if (storedError != null) throw storedError;
    }

    /**
     * When returns false, not aborting the thread
     */
    public boolean abortable() {
        return true;
    }

    /**
     * A non-abortable thread returns without setting the flag. Otherwise aborted becomes true even
     * when there is no aborter. The aborter is called only on the first abort; later calls just
     * log "Already aborted".
     */
    public synchronized void abort() {
        if (abortable() == false) {
            logger.warn("Cannot abort the future");
            return;
        }

        FuturePayload payload = getPayload();
        String displayName = payload != null ? payload.displayName : "Unnamed future";
        logger.info("Trying to abort " + this + " (" + displayName + ")");
        if (aborted == false && aborter != null) {
            aborter.abort();
        } else if (aborter == null) {
            logger.warn("No aborter available, not aborting " + this + " (" + displayName + ")");
        } else {
            logger.warn("Already aborted: " + this + " (" + displayName + ")");
        }
        aborted = true;
    }

    public synchronized boolean isAborted() {
        return aborted;
    }

    abstract public FuturePayload getPayload();

    public String getPayloadForStartDoneMessage() {
        return null;
    }
    /**
     * Return higher value if the the operation is dangerous (e.g. for memory)
     */
    abstract public double getDangerosity();

    public abstract T getResult();

    public FutureProgressStateSnapshot getProgressSnapshot() {
        // Null until run has initialised progress.
        return progress != null ? progress.getSnapshot() : null;
    }

    public SmartLogTail getLog() {
        return null;
    }

    public Integer getUsedFekPort() {
        return null;
    }

    public @Nullable List<Integer> getUnderlyingPids() {
        return null;
    }

    public String getMachineSnapshotProcessGroupName() {
        return null;
    }
    
    /**
     * This method contains the core logic of the thread.
     *
     * It will automatically be started by the `run` method.
     *
     * @throws Exception
     */
    abstract public void execute() throws Exception;

    abstract public String getOwnerIdentifier();

    abstract public void preExecute();
    
    public void postRunCleanup() {
    }
    
    /**
     * getSimpleName is empty for anonymous classes. In that case the text after the last dot of
     * the class's toString is used, so "class pkg.Outer$1" becomes "Outer$1". Without a dot, only
     * "class " is stripped.
     */
    protected String getNameForThreadNameAndMetrics() {
        String clazzName = this.getClass().getSimpleName();
        try {
            // Anonymous classes have no simple name: use the class name without its package
            if (StringUtils.isEmpty(clazzName)) {
                clazzName = this.getClass().toString();
                int idxOfLastDot = clazzName.lastIndexOf(".");
                if (idxOfLastDot > 0 && idxOfLastDot < clazzName.length() - 1) {
                    clazzName = clazzName.substring(idxOfLastDot + 1);
                } else {
                    clazzName = clazzName.replace("class ", "");
                }
            }
        } catch (Exception e) {
            logger.warn("Failed computing better name for future", e);
        }
        return clazzName;
    }


    /**
     * Don't override this unless you really know what you're doing.
     */
    @Override
    public void run() {
        String name = getNameForThreadNameAndMetrics();
        // Produces "FT-<name>-<jobId>-<thread id>".
        setName("FT-" + name + "-" + this.jobId + "-" + this.getId());
        String suffix = this.getPayloadForStartDoneMessage();
        suffix = suffix == null ? "" : " (" + suffix + ")";

        // The timer is recorded under both an overall metric and a per-class metric. It closes
        // when the block exits, whether execute returns or throws.
        try (
                DSSMetrics.MTimeCtx tctx = DSSMetrics.mtimeCtx("dku.futures.execute.overall", "dku.futures.execute.byClass." + name);
            ) {
            DKULogger.startCurrentCall();
            logger.info("Starting future execution: " + name + suffix);
            
            // Both are created on the worker thread, so they are null until the thread starts. The
            // finally block deinitialises only the ones that were actually set.
            this.progress = FutureProgress.init();
            this.aborter = FutureAborter.init();
            preExecute();
            // The interrupt hook is popped as soon as execute returns or throws, before any
            // failure is stored.
            try (
                    FutureAborter.AutoCloseableAbortHook aborterHook = FutureAborter.pushAutoCloseableHook(new FutureThreadInterrupt(this));
            ) {
                if (mainAuditContextData != null) {
                  AuditContextBase.setContextData(mainAuditContextData);
                }
                execute();
            }
        } catch (Exception e) {
            // Failures are stored, not rethrown, so the thread ends normally. Callers learn of the
            // failure through getUpdate or throwExceptionIfAny.
            logger.warn("Future thread failed", e);
            this.storedException = e;
        } catch (Error e) {
            logger.warn("Future thread failed", e);
            this.storedError = e;
        } finally {
            // Set on every outcome. A non-zero finishTime marks the end for runningTime and for
            // the six-hour sweep.
            finishTime = System.currentTimeMillis();
            logger.info("Completed future execution: " + name + suffix);

            if (this.progress != null) {
              FutureProgress.deinit();
            }
            if (this.aborter != null) {
              FutureAborter.deinit();
            }
            DKULogger.endCurrentCall();
            NDC.remove();
            // postRunCleanup runs only when the process type is BACKEND.
            if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.BACKEND) {
                // Backend-only cleanup after the run
                postRunCleanup();
            }
        }
    }

    /**
     * The default abort hook sets the outer aborted flag and interrupts the thread if it is still
     * alive. An interrupt stops execute only if execute checks for interruption or blocks in an
     * interruptible call.
     */
    private class FutureThreadInterrupt implements Runnable {
        private final Thread thread;

        public FutureThreadInterrupt(Thread thread) {
            this.thread = thread;
        }

        @Override
        public void run() {
            logger.info("Executing default abort hook (interrupt) on " + thread);
            if (thread.isAlive()) {
                aborted = true;
                thread.interrupt();
                logger.info("Done interrupting the thread");
            } else {
                logger.warn("Thread not alive anymore, not aborting it");
            }
        }
    }
}
