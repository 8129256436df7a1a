/*
 * Runs one given SQL query, with optional pre- and post-queries, against the output location of
 * the activity's single target dataset. The work is delegated to an ImpalaQueryInternalRunner.
 * Abort notices are passed on to that runner.
 */
package com.daltetra.dip.recipes.code.impala;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.util.DatasetLocUtils;

import java.util.ArrayList;
import java.util.List;

public class ImpalaExecutor implements AbortableRecipeRunner {
    private JobActivity activity;

    private ImpalaExecutorParams params;
    private String initialQuery;
    private List<String> preQueries;
    private List<String> postQueries;

    /**
     * forceStreamMode defaults to true, so stream mode is used unless the caller turns it off.
     */
    public static class ImpalaExecutorParams extends RecipeParams {
        public boolean forceStreamMode = true;
        public String preQueries;
    }

    ImpalaQueryInternalRunner internalRunner;

    public ImpalaExecutor(JobActivity activity, ImpalaExecutorParams params, String sql, List<String> preQueries, List<String> postQueries) {
        // The internal runner is created at construction, so notifyBeforeAborting can reach it
        // even before run() starts.
        internalRunner = new ImpalaQueryInternalRunner(activity, false);
        this.activity = activity;
        this.initialQuery = sql;

        // Null query lists become empty lists, so the internal runner never gets null for them.
        this.preQueries = preQueries != null ? preQueries : new ArrayList<>();
        this.postQueries = postQueries != null ? postQueries : new ArrayList<>();

        this.params = params;
    }

    @Override
    public void run() throws Exception {
        // The output location is resolved from the single target dataset's full name each time
        // run() is called.
        DatasetLocUtils.DatasetLoc outputLoc = DatasetLocUtils.resolveFull(activity.getSubgraph().getSingleTargetDataset().getFullName());
        internalRunner.execute(outputLoc, initialQuery, preQueries, postQueries, params.forceStreamMode);
    }

    @Override
    public void notifyBeforeAborting() {
        this.internalRunner.notifyBeforeAborting();
    }
}
