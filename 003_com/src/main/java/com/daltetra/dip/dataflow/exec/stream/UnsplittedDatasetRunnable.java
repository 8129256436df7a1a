/*
 * Pushes all rows of a dataset that is read without splitting to one downstream output, using a
 * single-thread pusher. As with the split runnables, the output is set first and then the
 * factories. The factories are forwarded to the output's target processor, or to the output, which
 * must accept them. run gives the pusher the warnings context and the progress listener, pushes,
 * and then signals end of rows.
 */
package com.daltetra.dip.dataflow.exec.stream;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.WithFactories;
import com.daltetra.dip.dataflow.exec.WithPushOutputs;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.Assertions;
import com.daltetra.dip.warnings.WarningsContext;

public class UnsplittedDatasetRunnable implements FlowRunnable, WithPushOutputs, WithFactories {
	private final Dataset dataset;
	private final WarningsContext warningsContext;
	private final AuthCtx authCtx;	
	private ProcessorOutput out;
	private ColumnFactory cf;
	private RowFactory rf;
	
	public UnsplittedDatasetRunnable(AuthCtx authCtx, Dataset dataset, WarningsContext wc) {
		this.authCtx = authCtx;
		this.dataset = dataset;
		warningsContext = wc;
	}

	@Override
	public void setFactories(ColumnFactory cf, RowFactory rf) {
		assert out != null;
		this.cf = cf;
		this.rf = rf;
		if (out instanceof ProcessorOutputToSIP) {
			SingleInputRowProcessor sirp = ((ProcessorOutputToSIP)out).getTarget();
			Assertions.assertInstanceof(sirp, WithFactories.class);
			((WithFactories)sirp).setFactories(cf, rf);
		} else {
			Assertions.assertInstanceof(out, WithFactories.class);
			((WithFactories)out).setFactories(cf, rf);
		}
	}
	
	@Override
	public void setOutput(String name, ProcessorOutput out) {
		this.out = out;
	}
	
	/**
	 * Public progress listener, handed to the pusher on each run.
	 */
	public InputSplitProgressListener listener = new InputSplitProgressListener();

	@Override
	public void run() throws Exception {
		// The pusher gets the factories stored by setFactories, so they must be set before run.
		UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, dataset, out, cf, rf);
		pusher.setWarningsContext(warningsContext);
		pusher.setListener(listener);
		pusher.push();
		// End of rows is signalled only if push returns normally; if push throws, it is never
		// sent.
		out.lastRowEmitted();
	}
}
