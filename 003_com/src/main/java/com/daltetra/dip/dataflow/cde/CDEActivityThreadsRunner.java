/*
 * Runs the activity's runnable threads inside a container and waits for them while a companion
 * thread watches for a remote abort request. run() starts every thread from the base holder, then
 * checks once per second until all have ended or any of them has stored an exception. Meanwhile
 * the inner aborter thread polls the intercom endpoint and, on an abort signal, aborts the same
 * threads. Closing the aborter either waits for an abort in progress or cancels a future one. Its
 * state field, guarded by the aborter's own lock, settles which of the two wins. After that, the
 * stored exceptions are logged and the first one that is not an abort is rethrown.
 */
package com.daltetra.dip.dataflow.cde;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.jobrunner.ActivityRunnableThreadsHolder;
import com.daltetra.dip.dataflow.jobrunner.ActivityRunner;
import com.daltetra.dip.dataflow.jobrunner.FlowRunnableUtils;
import com.daltetra.dip.dataflow.kernel.slave.KernelSession;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionScope;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class CDEActivityThreadsRunner extends ActivityRunnableThreadsHolder {
    /**
     * Called once per poll, so each poll gets a new client that is closed right after the request.
     */
    private final Supplier<TicketBasedIntercomAPIClient> apiClientFactory;

    public CDEActivityThreadsRunner() {
        // The lambda defers the call to CDEProcessUtils until the first poll, so the connection
        // settings must be set up by then, not at construction.
        this(() -> CDEProcessUtils.newIntercomAPIClient());
    }

    @VisibleForTesting
    CDEActivityThreadsRunner(Supplier<TicketBasedIntercomAPIClient> apiClientFactory) {
        this.apiClientFactory = apiClientFactory;
    }


    public void run() throws Exception {
        // All worker threads are started before the aborter, so an abort can never run against
        // threads that have not started.
        List<ActivityRunner.FlowRunnableThread> runnableThreads = getRunnableThreads();
        for (ActivityRunner.FlowRunnableThread frt : runnableThreads) {
            frt.start();
        }
        List<Throwable> exceptionsFound;

        // The current write transaction is handed to the aborter so it can bind the same
        // transaction on its own thread. Try-with-resources makes close() run on both break paths
        // and if the sleep is interrupted.
        try(ContainerizedDSSEngineAborterThread aborterThread = new ContainerizedDSSEngineAborterThread(TransactionContext.retrieveWrite())) { // ## transaction ##
            aborterThread.start();

            while (true) {
                // One-second granularity: the end of the last thread is noticed up to a second
                // late.
                Thread.sleep(1000);
                long aliveThreads = runnableThreads.stream().filter(Thread::isAlive).count();
                if (aliveThreads == 0) {
                    logger.info("All runnable threads done");
                    break;
                }
                // Leaves the loop on the first stored exception even if other threads are still
                // alive; this method does not stop those threads.
                exceptionsFound = getExceptions(runnableThreads);
                if (!exceptionsFound.isEmpty()) break;
            }
        }

        // Collected again after close(), because waiting for an abort in progress may have let
        // more threads store exceptions.
        exceptionsFound = getExceptions(runnableThreads);

        if (!exceptionsFound.isEmpty()) {
            // The first non-abort exception is the one rethrown
            Throwable nonAbortException = null;
            // Every exception is logged. Only the earliest non-abort one, in thread-list order, is
            // kept to rethrow.
            for (Throwable e : exceptionsFound) {
                if (! (e instanceof ActivityAbortedException)) {
                    if (nonAbortException == null) {
                        nonAbortException = e;
                    }
                    logger.error("Exception found during run", e);
                } else {
                    logger.warn("Abort found during run", e);
                }
            }
            // If all found exceptions are aborts, we pass silently
            if (nonAbortException != null) {
                // An Exception is rethrown as is. An Error or other Throwable is wrapped because
                // run() only declares Exception.
                if (nonAbortException instanceof Exception nonAbortExceptionAsException) {
                    throw nonAbortExceptionAsException;
                } else {
                    throw new Exception("Runner failed", nonAbortException);
                }
            }
        }
    }

    private List<Throwable> getExceptions(List<ActivityRunner.FlowRunnableThread> runnableThreads) {
        // A null stored exception means that thread has not failed, so it is dropped.
        return runnableThreads.stream().map(ActivityRunner.FlowRunnableThread::getStoredException).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Aborter lifecycle: RUNNING moves to ABORTING when the aborter commits to an abort, or to
     * CANCELLED when close() comes first. Both moves happen under the aborter's lock, so exactly
     * one of them takes effect.
     */
    private enum State {
        RUNNING, ABORTING, CANCELLED
    }

    /**
     * A non-static inner class, so it can use the outer runner's threads and client factory.
     */
    private class ContainerizedDSSEngineAborterThread extends Thread implements AutoCloseable {
        /**
         * Read and written only inside synchronized blocks on this thread object, which close()
         * shares through its synchronized modifier.
         */
        private CDEActivityThreadsRunner.State state = CDEActivityThreadsRunner.State.RUNNING;
        private final TransactionRef t;

        public ContainerizedDSSEngineAborterThread(RWTransactionRef t) {
            this.t = t;
        }

        @Override
            public void run() {
            // Binds the caller's transaction for this thread's whole lifetime and releases it when
            // the loop ends.
            try(TransactionScope scope = TransactionContext.with(t)) { // ## transaction ##

                while (true) {
                    try {
                        // Sleeps before each poll, so the first poll happens about a second after
                        // start.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt ends polling without aborting anything.
                        Thread.currentThread().interrupt();// Restore thread interrupted state
                        logger.warn("CDE Aborter Thread was interrupted", e);
                        break;
                    }
                    // Stops before polling once close() has cancelled.
                    synchronized (this) {
                        if (state == CDEActivityThreadsRunner.State.CANCELLED) {
                            break;
                        }
                    }
                    KernelSession.AbortedResult ar = null;
                    // A poll failure leaves ar null; it is only logged, and polling resumes on the
                    // next iteration.
                    try(TicketBasedIntercomAPIClient apiClient = apiClientFactory.get()) {
                        try {
                            ar = apiClient.get("/tintercom/containers/poll-aborted", KernelSession.AbortedResult.class);
                        } catch (IOException e) {
                            logger.warn("Failed to poll job aborted status", e);
                        }
                    }
                    if (ar != null && ar.getIsAborted()) {
                        // check if not cancelled
                        synchronized (this) {
                            // Checked again under the lock because close() may have cancelled
                            // while the poll was in flight. In that case no abort happens.
                            if (state != CDEActivityThreadsRunner.State.RUNNING) {
                                break;
                            }
                            // From here close() waits for this thread instead of cancelling it.
                            state = CDEActivityThreadsRunner.State.ABORTING;
                        }
                        logger.info("Aborting runnables");
                        // Aborts all runnable threads using a pool whose size comes from the
                        // dku.cde.abort.poolSize parameter, 5 if unset.
                        FlowRunnableUtils.abort(getRunnableThreads(), null, DKUApp.getParams().getIntParam("dku.cde.abort.poolSize", 5));
                        // An abort is issued at most once; the thread ends after it.
                        break;
                    }
                }
            }
        }

        @Override
        public synchronized void close() throws Exception {
            if (state == CDEActivityThreadsRunner.State.ABORTING) {
                logger.info("Waiting for aborter to finish");
                // Allow aborter to finish
                super.join();
            } else {
                logger.info("Cancelling potential abort");
                state = CDEActivityThreadsRunner.State.CANCELLED;
            }

        }
    }

    private static final Logger logger = Logger.getLogger("dku.cde.activity");
}
