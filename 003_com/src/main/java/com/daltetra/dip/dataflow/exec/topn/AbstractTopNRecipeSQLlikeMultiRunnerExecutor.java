/*
 * Builds one runner per output entry by calling the subclass's getRunner with the dataset full
 * name and role.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractTopNRecipeSQLlikeMultiRunnerExecutor extends AbstractTopNRecipeSQLlikeExecutor {
    public AbstractTopNRecipeSQLlikeMultiRunnerExecutor(JobActivity activity, TopNRecipePayloadParams params) {
        super(activity, params);
    }

    @Override
    protected List<AbortableRecipeRunner> getRunners(final Map<String, String> outputs) throws Exception {
        List<AbortableRecipeRunner> runners = new ArrayList<>();
        // Runners follow the iteration order of the HashMap built in getOutputs, so the main
        // output is not guaranteed to run first.
        for (Map.Entry<String,String> e : outputs.entrySet()) {
            AbortableRecipeRunner runner = getRunner(e.getKey(), e.getValue());
            runners.add(runner);
        }
        return runners;
    }

    protected abstract AbortableRecipeRunner getRunner(final String datasetFullName, final String role) throws Exception;

}
