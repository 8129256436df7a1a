/*
 * Reads one split of a dataset in a worker and pushes its rows to a single downstream output.
 * Callers set the output, then the factories, then call run. setFactories forwards the factories
 * to the output's target processor, or to the output itself, when either accepts them. run builds
 * a format extractor from the dataset's format type, parameters and schema, feeds the split
 * through it, and then signals end of rows. An interruption cancels the split and still ends the
 * rows normally, while any other failure cancels the split and is rethrown.
 */
package com.daltetra.dip.dataflow.exec.stream;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.WithFactories;
import com.daltetra.dip.dataflow.exec.WithPushOutputs;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.PipelineInterruptedException;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.input.stream.ParallelStreamer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;

import org.apache.log4j.Logger;

public class ParallelStreamSlaveRunnable implements FlowRunnable, WithPushOutputs, WithFactories {
	private ParallelStreamer.SplitRunner split;
	private Dataset dataset;
	private WarningsContext warningContext;
	private AuthCtx authCtx;
	private ProcessorOutput out;
	private ColumnFactory cf;
	private RowFactory rf;
	
	public ParallelStreamSlaveRunnable(AuthCtx authCtx, Dataset dataset, ParallelStreamer.SplitRunner split, WarningsContext warningContext) {
		this.authCtx = authCtx;
		this.dataset = dataset;
		this.split = split;
		this.warningContext = warningContext;
	}
	
	@Override
	public void setOutput(String name, ProcessorOutput out) {
		this.out = out;
	}
	
	/**
	 * Public field; the extractor reports its progress on this split into it.
	 */
	public InputSplitProgressListener listener = new InputSplitProgressListener();

	@Override
	public void run() throws Exception {
	    logger.info("start running");
		try {
		    // A dataset with no format type cannot be extracted, so this fails early with an error
		    // that names the dataset.
		    if (dataset.getFormatType() == null) {
		        throw ErrorContext.iaef("No format for dataset %s", dataset.getName());
		    }
		    
			FormatExtractor extractor = FormatFactory.buildExtractor(dataset.getFormatType(), dataset.getFormatParams(), authCtx, dataset.getProjectKey());
			// The schema is applied only when the dataset has one; otherwise the extractor works
			// without it.
			if (dataset.getSchema() != null) extractor.setSchema(dataset.getSchema(), false);
			
			extractor.setProgressListener(listener);
			extractor.setWarningsContext(warningContext);
			boolean ok = extractor.run(split, out, cf, rf);
			assert ok;
			
			out.lastRowEmitted();
		} catch (PipelineInterruptedException e) {
		    logger.info("Pipeline was interrupted:" + e.getMessage());
			// An interruption counts as a normal stop: the split is cancelled, and downstream
			// still receives end of rows instead of an error.
			split.cancel();
			out.lastRowEmitted();
		} catch (Throwable e) {
			logger.error("Parallel stream worker failed", e);
			// The split is cancelled before the error is rethrown, so the shared streamer stops
			// feeding this worker.
			split.cancel();
			throw e;
		} finally {
		    logger.info("done running");
		}
	}

	@Override
	public void setFactories(ColumnFactory cf, RowFactory rf) {
		// setOutput must be called first, because the factories are forwarded to that output; a
		// target that does not accept factories is skipped silently.
		assert out != null;
		this.cf = cf;
		this.rf = rf;
		if (out instanceof ProcessorOutputToSIP) {
			SingleInputRowProcessor sirp = ((ProcessorOutputToSIP)out).getTarget();
			if (sirp instanceof WithFactories) ((WithFactories)sirp).setFactories(cf, rf);
		} else if (out instanceof WithFactories) {
			((WithFactories)out).setFactories(cf, rf);
		}
	}
	
	private static Logger logger = Logger.getLogger("dku.pipeline");
}
