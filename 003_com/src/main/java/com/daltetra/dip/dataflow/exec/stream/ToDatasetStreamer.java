/*
 * Writes a stream of rows into one partition of a target dataset. A factory method chooses the
 * target split and the resplit factor. The streamer is then handed out as a row processor, or
 * wrapped as an output, and that call builds the dataset handler and an initialized writer. Each
 * processed row goes to the writer and is counted. postProcess finishes the write and cancel
 * aborts it, and both close the handler even if the writer throws.
 */
package com.daltetra.dip.dataflow.exec.stream;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.exec.WithFactories;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.SingleCallAsserter;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;

public class ToDatasetStreamer {
	private final AuthCtx authCtx;
    private ColumnFactory cf;
    private Dataset dataset;
    private Partition partition;
    private OutputWriter streamOutput;
    private DatasetHandler streamDh;
    private int targetSplit;
    private int resplitFactor;
    private WarningsContext warningsContext;
	private SingleCallAsserter sca = new SingleCallAsserter();
	private Output.WriteMode mode;
    
	/**
	 * The resplit factor comes from the dataset's read/write options only when its handler
	 * supports order preservation; otherwise it stays 0. For example, preserveOrder false with
	 * writeBuckets 4 gives 4, but forceSingleOutputFile true turns that into 1, as preserveOrder
	 * does.
	 */
	public static ToDatasetStreamer newWithAutoBucketing(AuthCtx authCtx, Dataset targetDataset, Partition targetPartition, ColumnFactory cf, WarningsContext warningsContext, Output.WriteMode mode) {
		DatasetHandler.DatasetMeta<?,?> meta = DatasetHandlerFactory.getMeta(targetDataset);
		int resplitFactor = 0; 
		if (meta.supportsOrderPreservation()) {
			SerializedDataset.ReadWriteOptions rwOptions = targetDataset.getModel().readWriteOptions;
			if (rwOptions.preserveOrder) resplitFactor = 1;
			else if (rwOptions.writeBuckets > 0) resplitFactor = rwOptions.writeBuckets;
			if (rwOptions.forceSingleOutputFile)  resplitFactor = 1;
		}
		return new ToDatasetStreamer(authCtx, targetDataset, targetPartition, 0, resplitFactor, cf, warningsContext, mode);
	}
	
	/**
	 * Uses target split 0 and resplit factor 0, ignoring any bucketing options on the dataset.
	 */
	public static ToDatasetStreamer newNonSplittedNonBucketed(AuthCtx authCtx, Dataset targetDataset, Partition targetPartition, ColumnFactory cf, WarningsContext warningsContext, Output.WriteMode mode) {
		return new ToDatasetStreamer(authCtx, targetDataset, targetPartition, 0, 0, cf, warningsContext, mode);
	}
	
	/**
	 * Writes into the given split, with resplit factor 0.
	 */
	public static ToDatasetStreamer newToSpecificSplit(AuthCtx authCtx, Dataset targetDataset, Partition targetPartition, int targetSplit, ColumnFactory cf, WarningsContext warningsContext, Output.WriteMode mode) {
		return new ToDatasetStreamer(authCtx, targetDataset, targetPartition, targetSplit, 0, cf, warningsContext, mode);
	}
	
	private ToDatasetStreamer(AuthCtx authCtx, Dataset targetDataset, Partition targetPartition, int targetSplit, int resplitFactor,  ColumnFactory cf, WarningsContext warningsContext, Output.WriteMode mode) {
		assert(targetDataset != null);
        assert(targetPartition != null);
		this.authCtx = authCtx;
        this.dataset = targetDataset;
        this.partition = targetPartition;
        this.targetSplit = targetSplit;
        this.resplitFactor = resplitFactor;
        this.cf = cf;
        this.warningsContext = warningsContext;
        this.mode = mode;
	}
	
	public SingleInputRowProcessor getAsProcessor() throws Exception {
		// Guarded by a single-call asserter, because each call runs init and would build another
		// handler and writer.
		sca.call("ToDatasetStreamer::get");
        init();
		return new Streamer();
	}
    
    public ProcessorOutput getAsOutput() throws Exception {
        return new ProcessorOutputToSIP(getAsProcessor());
    }
    
    /**
     * Only valid after getAsProcessor or getAsOutput, since the writer is created in init.
     */
    public long getWrittenBytes() throws IOException {
    	return streamOutput.writtenBytes();
    }

    private void init() throws Exception {
    	streamDh = DatasetHandlerFactory.build(authCtx, dataset);
    	// If building or initializing the writer fails, the handler is closed before the error is
    	// rethrown, so it does not stay open.
    	try {
            Output od = streamDh.buildOutput(partition, targetSplit, resplitFactor, warningsContext);
            streamOutput = od.getWriter(mode);
            streamOutput.init(cf);
    	} catch (Exception e) {
    		streamDh.close();
    		throw e;
    	}
    }
    
    private class Streamer implements SingleInputRowProcessor, WithFactories {
        @Override
        public void processRow(Row row) throws Exception {
        	streamOutput.emitRow(row);
            // The count goes up only after emitRow returns, so a row whose write throws is not
            // counted.
            writtenRows++;
        }

        @Override
        public void postProcess() throws Exception {
        	// finally closes the handler even when the writer fails to finish.
        	try {
                streamOutput.lastRowEmitted();
        	} finally {
	        	streamDh.close();
        	}
        }

        /**
         * Factories passed here are ignored; the writer keeps the column factory given when the
         * streamer was created.
         */
        @Override
        public void setFactories(ColumnFactory cf, RowFactory rf) {
        }

		@Override
		public void cancel() throws Exception {
			try {
				streamOutput.cancel();
			} finally {
				streamDh.close();
			}
		}
    }
    /**
     * Public count of rows handed to the writer by this streamer.
     */
    public long writtenRows;
}
