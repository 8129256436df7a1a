/*
 * Runs Top-N in-process with a single TopNRecipeBuiltinRunner, using the same abort protocol as
 * the SQL-like executor. run publishes the runner under the lock unless an abort has already
 * arrived. notifyBeforeAborting sets the flag once and forwards to the published runner.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.server.SpringUtils;

public class TopNRecipeBuiltinExecutor extends AbstractTopNRecipeExecutor {

    public TopNRecipeBuiltinExecutor(JobActivity activity, TopNRecipePayloadParams params) {
        super(activity, params);
    }

    @Override
    public void run() throws Exception {
        TopNRecipeBuiltinRunner runner = new TopNRecipeBuiltinRunner(activity, params);
        synchronized (this) {
            if (abortNotified) {
                logger.info("abort notified, skipping run");
                return;
            }
            currentRunner = runner;
        }
        // Autowiring, init and run happen after publication and outside the lock, so an abort
        // arriving during them is forwarded to this runner.
        SpringUtils.getInstance().autowire(runner);
        runner.init();
        runner.run();
    }

    private TopNRecipeBuiltinRunner currentRunner = null;
    private boolean abortNotified;

    @Override
    public void notifyBeforeAborting() {
        AbortableRecipeRunner runner;
        synchronized (this) {
            if (abortNotified) {
                logger.info("abort already notified");
                return;
            }
            abortNotified = true;
            runner = currentRunner;
        }
        if (runner != null) {
            runner.notifyBeforeAborting();
        }
    }
}
