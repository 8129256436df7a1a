/*
 * Runs one background job on its own thread and records its outcome for callers to read later. The
 * constructor captures the creating thread's audit context and builds the job id. run() names the
 * thread, times the job by class, sets up per-thread progress and abort support, calls preExecute
 * then execute, and tears everything down in a fixed order. Failures are kept in storedException
 * or storedError rather than rethrown. abort() goes through the thread's FutureAborter, which by
 * default interrupts the thread.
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

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;

public abstract class FutureThreadBase<T> extends Thread {
    private static DKULogger logger = DKULogger.getLogger("dku.futures");

    /**
     * Public and mutable; run() reads jobId when it builds the thread name.
     */
    public String tenantId;
    public String jobId;

    public final long creationTime; // in milliseconds, from System.currentTimeMillis()
    public long finishTime = 0; // in milliseconds, from System.currentTimeMillis()

    protected FutureProgress progress;

    public volatile FutureAborter aborter;

    public Exception storedException;
    public Error storedError;

    public volatile boolean aborted = false;
    /**
     * Field initializers run on the thread that constructs the future, so this holds that thread's
     * audit context; run() installs it on the new thread.
     */
    private final AuditContextBase.AuditContextData mainAuditContextData = AuditContextBase.getContextData();// Transmit the main audit context (in particular, user data) to the thread

    public FutureThreadBase(String tenantId, String jobIdPrefix) {
        this.tenantId = tenantId;
        // A null prefix gives just the generated key; a prefix such as "build" gives "build_"
        // followed by the key.
        jobId = (jobIdPrefix == null ? "" : (jobIdPrefix + "_")) + SecretKeyGenerator.generate(8);
        creationTime = System.currentTimeMillis();
    }

    /**
     * Rethrows only the failure that run() stored. The exception is checked first, but run() sets
     * at most one of the two.
     */
    public void throwExceptionIfAny() throws Exception {
        if (storedException != null) {
            throw storedException;
        }
        if (storedError != null) {
            throw storedError;
        }
    }

    public boolean abortable() {
        return true;
    }

    /**
     * Marks the future aborted on every abortable path, including when there is no aborter or it
     * was already aborted.
     */
    public void abort() {
        if (!abortable()) {
            logger.warn("Cannot abort the future");
            return;
        }

        FuturePayload payload = getPayload();
        String displayName = payload != null ? payload.displayName : "Unnamed future";
        logger.info("Trying to abort " + this + " (" + displayName +")");

        if (!aborted && aborter != null) {
            aborter.abort();
        } else if (aborter == null) {
            logger.warn("No aborter available, not aborting " + this + " (" + displayName +")");
        } else {
            logger.warn("Already aborted: " + this + " (" + displayName +")");
        }
        aborted = true;
    }

    public synchronized boolean isAborted() {
        return aborted;
    }

    // used for logging
    public abstract FuturePayload getPayload();

    // Appended to the start and completion log messages of the future
    public String getPayloadForStartDoneMessage() {
        return null;
    }

    public abstract double getDangerosity();

    public abstract T getResult();

    public FutureProgressStateSnapshot getProgressSnapshot() {
        // Null until run() has called FutureProgress.init().
        return progress != null ? progress.getSnapshot() : null;
    }

    public SmartLogTail getLog() {
        return null;
    }

    public Integer getUsedFekPort() {
        return null;
    }

    @Nullable
    public List<Integer> getUnderlyingPids() {
        return null;
    }

    public String getMachineSnapshotProcessGroupName() {
        return null;
    }

    public abstract void execute() throws Exception;

    public abstract String getOwnerIdentifier();

    public abstract void preExecute();

    public void postRunCleanup() {

    }

    /**
     * Anonymous classes have an empty simple name, so the name comes from toString(). For example
     * "class com.x.MyJob$1" becomes "MyJob$1"; a name with no dot only loses the "class " prefix.
     * On an exception the simple name is returned unchanged.
     */
    protected String getNameForThreadNameAndMetrics() {
        String clazzName = getClass().getSimpleName();
        try {
            if (StringUtils.isEmpty(clazzName)) { // We use in-line classes, use their parent name (with $) if available
                clazzName = getClass().toString();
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

    private class FutureThreadInterrupt implements Runnable {
        private final Thread thread;
        public FutureThreadInterrupt(Thread thread) {
            this.thread = thread;
        }

        @Override
        public void run() {
            logger.info("Executing default abort hook (interrupt) on " + thread);
            if (thread.isAlive()) {
                // Inner class, so this sets the enclosing future's aborted flag.
                aborted = true;
                thread.interrupt();
                logger.info("Done interrupting the thread");
            } else {
                logger.warn("Thread not alive anymore, not aborting it");
            }
        }
    };

    @Override
    public void run() {
        String name = getNameForThreadNameAndMetrics();
        // For example "FT-MyJob$1-build_<key>-42", where 42 is the thread id.
        this.setName("FT-" + name + "-" + jobId + "-" + this.getId());

        String suffix = getPayloadForStartDoneMessage();
        if (suffix == null) {
            suffix = "";
        } else {
            suffix = " (" + suffix + ")";
        }
        try (DSSMetrics.MTimeCtx tctx = DSSMetrics.mtimeCtx("dku.futures.execute.overall", "dku.futures.execute.byClass." + name)) {
            // Must come before any future logging so that only this run's job entries are
            // reported.
            DKULogger.startCurrentCall(); // empty the "just-released" stack of JEs (without processing them), in order to make sure we report future results properly
            logger.info("Starting future execution: " + name + suffix);
            progress = FutureProgress.init();
            aborter = FutureAborter.init();
            // preExecute runs after progress and aborter are set up but before the interrupt hook
            // is pushed and before the audit context is installed.
            preExecute();
            // The hook is popped on leaving this block, so the interrupt only applies while
            // execute() is running.
            try (FutureAborter.AutoCloseableAbortHook aborterHook = FutureAborter.pushAutoCloseableHook(new FutureThreadInterrupt(this))) {
                if (mainAuditContextData != null) {
                    // XXX don't overwrite user data if already set? (for "job activity")
                    AuditContextBase.setContextData(mainAuditContextData);
                }
                this.execute();
            }
        } catch (Exception e) {
            logger.warn("Future thread failed", e);
            // Stored rather than rethrown, so nothing reaches the thread's uncaught-exception
            // handler; callers use throwExceptionIfAny().
            storedException = e;
        } catch (Error e) {
            logger.warn("Future thread failed", e);
            storedError = e;
        } finally {
            finishTime = System.currentTimeMillis();
            logger.info("Completed future execution: " + name + suffix);
            // The progress and aborter fields stay null if setup failed earlier, so only what was
            // initialised gets deinitialised.
            if (progress != null) {
                FutureProgress.deinit();
            }
            if (aborter != null) {
                FutureAborter.deinit();
            }
            DKULogger.endCurrentCall(); // Do not discard future output JEs - end properly
            NDC.remove();
            // postRunCleanup only runs in the backend process type.
            if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.BACKEND) {
                postRunCleanup();
            }
        }
    }
}
