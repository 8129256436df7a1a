/*
 * An executor that takes a filter and a dataset selection, is initialised with a job activity and
 * a write mode, and then runs the sampling.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.output.Output;

public interface SamplingRecipeExecutor {

	void setFilter(FilterDesc filterDesc);
	
	void setSelection(StreamableDatasetSelection selection);

	void init(JobActivity subgraphActivity, Output.WriteMode writeMode) throws Exception;

	void run() throws Exception;

}
