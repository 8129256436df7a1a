/*
 * Pushes every row of a row-oriented dataset, limited by an optional filter, to one downstream
 * output from a single thread. Callers set the output, then the factories, then call run. run asks
 * the dataset handler for the splits that match the filter and pushes each split in list order.
 */
package com.daltetra.dip.dataflow.exec.stream;

import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.WithFactories;
import com.daltetra.dip.dataflow.exec.WithPushOutputs;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.utils.Assertions;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.List;

public class RowStreamSplitRunnable implements FlowRunnable, WithPushOutputs, WithFactories {
	private RowOrientedDatasetHandler dh;
	private InputFilter filter;
	private ProcessorOutput out;
	private ColumnFactory cf;
	private RowFactory rf;
	private WarningsContext warningsContext;
	
	public RowStreamSplitRunnable(RowOrientedDatasetHandler dh, InputFilter filter, WarningsContext warningsContext) {
		this.dh = dh;
		this.filter = filter;
		this.warningsContext = warningsContext;
	}
	
	public InputSplitProgressListener listener = new InputSplitProgressListener();

	@Override
	public void setOutput(String name, ProcessorOutput out) {
		this.out = out;
	}

	@Override
	public void setFactories(ColumnFactory cf, RowFactory rf) {
		assert out != null;
		this.cf = cf;
		this.rf = rf;
		if (out instanceof ProcessorOutputToSIP) {
			SingleInputRowProcessor sirp = ((ProcessorOutputToSIP)out).getTarget();
			// Unlike the parallel worker, a target that does not take factories fails this
			// assertion instead of being skipped.
			Assertions.assertInstanceof(sirp, WithFactories.class);
			((WithFactories)sirp).setFactories(cf, rf);
		} else {
			Assertions.assertInstanceof(out, WithFactories.class);
			((WithFactories)out).setFactories(cf, rf);
		}
	}
	
	@Override
	public void run() throws Exception {
		// A null filter is replaced by one that selects all rows, and it stays replaced for later
		// runs.
		if (filter == null) filter = InputFilter.all(); 
		@SuppressWarnings("unchecked")
		List<InputSplit> risList = dh.getFilterSplits(filter).getSplits();
		// Each split is cast to RowsInputSplit, so the handler must return only that kind. End of
		// rows is sent once after the last split, not once per split.
		for (InputSplit split : risList) {
			((RowsInputSplit)split).push(out, cf, rf, null, listener, warningsContext);
		}
		out.lastRowEmitted();
	}

}
