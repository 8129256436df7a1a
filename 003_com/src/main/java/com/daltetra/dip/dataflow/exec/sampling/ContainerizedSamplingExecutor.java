/*
 * Sampling executor that hands execution to the containerized stream engine base class, built from
 * a flow recipe, job activity and container runtime config.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.output.Output;

public class ContainerizedSamplingExecutor
    extends ContainerizedStreamEngineExecutor 
    implements SamplingRecipeExecutor {
    public ContainerizedSamplingExecutor(FlowRecipe recipe, JobActivity activity,
            ContainerExecRuntimeConfig containerConfig) {
        super(recipe, activity, containerConfig);
    }
    
    @Override
    public void init(JobActivity activity, Output.WriteMode writeMode) throws Exception {
        // TODO If sampling methods become a parameter of recipes : fail is unsupported
        super.init();
    }

    @Override
    public void setFilter(FilterDesc filterDesc) {
        
    }

    @Override
    public void setSelection(StreamableDatasetSelection selection) {
    
        
    }
}
