/*
 * Base for sampling executors that push the work to a database engine: subclasses set runner in
 * init, run executes it, and an abort is remembered and forwarded to the runner. There are no flow
 * runnables, and the filter and selection setters do nothing, so the query comes only from the SQL
 * generator.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.sql.SQLGenerator;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class SQLBasedSamplingExecutor extends SISORecipeExecutor implements SamplingRecipeExecutor, AbortableRecipeRunner {
    protected SQLGenerator sqlGenerator;
    /**
     * Volatile because an abort can be notified from a thread other than the one calling run.
     */
    private volatile boolean abortNotified;
    protected volatile AbortableRecipeRunner runner;

    public SQLBasedSamplingExecutor(SQLGenerator sqlGenerator) {
        this.sqlGenerator = sqlGenerator;
    }

    @Override
    public void setFilter(FilterDesc filterDesc) {
    }

    @Override
    public void setSelection(StreamableDatasetSelection selection) {
    }

    @Override
    public List<FlowRunnable> getRunnables() {
        return Lists.newArrayList();
    }

    @Override
    public void run() throws Exception {
        // An abort that arrived before run starts keeps the query from being launched; otherwise
        // runner must already have been set by a subclass init.
        if (abortNotified) {
            logger.info("Abort already notified, skipping run");
            return;
        }
        runner.run();
    }

    @Override
    public void notifyBeforeAborting() {
        abortNotified = true;
        // Read once into a local so the null check and the call use the same runner even if the
        // field changes meanwhile.
        AbortableRecipeRunner runner = this.runner;
        if (runner != null) {
            runner.notifyBeforeAborting();
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.sampling.sql.base");
}
