/*
 * Contract for flow runnables with additional runnables that are first initialised from an
 * activity and an output write mode.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.output.Output;

public interface ISISORecipeExecutor extends WithAdditionalRunnables, FlowRunnable {
    public void init(JobActivity activity, Output.WriteMode writeMode) throws Exception;
}
