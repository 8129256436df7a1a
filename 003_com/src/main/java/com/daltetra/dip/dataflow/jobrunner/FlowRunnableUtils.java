/*
 * Aborts running flow threads and extra runnables by notifying them in parallel on a short-lived
 * fixed pool, with each task bound to the caller's write transaction. For each live thread without
 * a stored exception, an ActivityAbortedException is stored and abortable runners get
 * notifyBeforeAborting. Additional runnables only receive that notification, and only when they
 * are abortable. The method then waits up to one hour and logs failures of the tasks that
 * completed.
 */
package com.daltetra.dip.dataflow.jobrunner;

import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionScope;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class FlowRunnableUtils {


    /**
     * poolSize must be positive, since newFixedThreadPool rejects zero or negative sizes; either
     * list may be null and is then skipped.
     */
    public static void abort(List<ActivityRunner.FlowRunnableThread> runnables, List<FlowRunnable> additionalRunnables, int poolSize) {
        ExecutorService es = Executors.newFixedThreadPool(poolSize);        
        
        // Retrieved once on the calling thread and handed to every task, which binds it for its
        // own duration through TransactionContext.with and releases it when the try block closes.
        RWTransactionRef t = TransactionContext.retrieveWrite();
        
        final List<Future<?>> futures = new ArrayList<>();

        if (runnables != null){
            for (final ActivityRunner.FlowRunnableThread frt : runnables) {
                futures.add(es.submit(() -> {
                    try (final TransactionScope scope = TransactionContext.with(t)) {
                        // Threads that have finished or already hold an exception are skipped, so
                        // an earlier failure is not overwritten and a repeated abort does not
                        // notify the same runner twice.
                        if (frt.isAlive() && frt.getStoredException() == null) {
                            frt.setStoredException(new ActivityAbortedException());
                            
                            FlowRunnable runnable = frt.getFlowRunnable();
                            
                            if (runnable instanceof AbortableRecipeRunner) {
                                ((AbortableRecipeRunner)runnable).notifyBeforeAborting();
                            }
                        }
                    }
                }));
            }
        }
        if (additionalRunnables != null){
            for (final FlowRunnable additional : additionalRunnables) {
                if (additional instanceof AbortableRecipeRunner) {
                    futures.add(es.submit(() -> {
                        try (final TransactionScope scope = TransactionContext.with(t)) {
                            ((AbortableRecipeRunner)additional).notifyBeforeAborting();
                        }
                    }));
                }
            }
        }
        // Shutdown still lets every submitted task run but accepts no new ones; awaitTermination
        // blocks until all finish or an hour passes.
        es.shutdown();
        try {
            if (!es.awaitTermination(1, TimeUnit.HOURS)) {
                logger.warn("Abort Executor has terminated in a timeout!!");
            }
            for (Future<?> f : futures) {
                // After a timeout some futures may still be running; they are skipped rather than
                // cancelled, so get never blocks here and only rethrows a finished task's failure.
                if (f != null && f.isDone()) {
                    // Log failures of completed notifications
                    try {
                        f.get();
                    } catch (Exception e) {
                        logger.error("Error when running abort notification future", e);
                    }
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can see it; in this case no future results
            // are logged.
            Thread.currentThread().interrupt();
            logger.warn("Interrupted while waiting on abort runnables", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.flow.activity.runner");
}
