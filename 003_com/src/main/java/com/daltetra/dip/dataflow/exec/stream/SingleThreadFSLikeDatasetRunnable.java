/*
 * Reads a file-system-like dataset on a single thread and pushes its rows, limited by the given
 * selection, into the output set through setOutput. Calls must come in the order setOutput,
 * setFactories, run. setFactories asserts that an output exists and forwards the factories to it.
 * run hands the output and factories to a UniversalSingleThreadPusher, then signals the end of
 * rows with lastRowEmitted.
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
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.fs.AbstractFSLikeDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.Assertions;
import com.daltetra.dip.warnings.WarningsContext;

public class SingleThreadFSLikeDatasetRunnable implements FlowRunnable, WithPushOutputs, WithFactories {
	private final AuthCtx authCtx;
	private final Dataset dataset;
	private final StreamableDatasetSelection selection;
	private final WarningsContext warningsContext;
	private ProcessorOutput out;
	private ColumnFactory cf;
	private RowFactory rf;
	
	public SingleThreadFSLikeDatasetRunnable(AuthCtx authCtx, Dataset dataset, StreamableDatasetSelection selection, WarningsContext wc) {
		this.authCtx = authCtx;
		this.dataset = dataset;
		this.selection = selection;
		this.warningsContext = wc;
	}
	
	@Override
	public void setFactories(ColumnFactory cf, RowFactory rf) {
		assert out != null;
		this.cf = cf;
		this.rf = rf;
		// When the output wraps a row processor, as the one from
		// PartitionMappingStreamer.getAsOutput does, the factories go to the wrapped processor;
		// otherwise the output itself must accept them. In either case the type is checked first.
		if( out instanceof ProcessorOutputToSIP) {
			SingleInputRowProcessor sirp = ((ProcessorOutputToSIP) out).getTarget();
			Assertions.assertInstanceof(sirp, WithFactories.class);
			((WithFactories)sirp).setFactories(cf, rf);
		}
		else {
			Assertions.assertInstanceof(out, WithFactories.class);
			((WithFactories)out).setFactories(cf, rf);
		}
	}

	@Override
	public void setOutput(String name, ProcessorOutput out) {
		this.out = out;
	}

	/**
	 * Public and non-final, so it can be replaced before run passes it to the pusher.
	 */
	public InputSplitProgressListener listener = new InputSplitProgressListener();
	
	@Override
	public void run() throws Exception {
		// The handler is built only for its type assertion and is closed at once by
		// try-with-resources; the assert runs only when Java assertions are enabled.
		try(DatasetHandler descriptor = DatasetHandlerFactory.build(authCtx, dataset)) {
			assert descriptor instanceof AbstractFSLikeDatasetHandler;
		}
		
		UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, dataset,out, cf, rf);
		pusher.setDatasetSelection(selection);
		pusher.setWarningsContext(warningsContext);
		pusher.setListener(listener);
		pusher.push();
		// Runs after push returns, so the end-of-rows signal reaches the output only if the whole
		// push succeeded.
		out.lastRowEmitted();
	}
}
