/*
 * Base for writers that append streamed rows into a dataset's outputs, with one open output per
 * partition. Subclasses route each row in append and decide how open partitions are closed or
 * cancelled. close, cancel and checkpoint delegate to those hooks. The column factory must be set
 * before any partition is opened, since each writer is initialised with it. State storage is
 * unsupported here: checkpoint only closes partitions, and getRecordedState logs a warning and
 * returns null.
 */
package com.daltetra.dip.datasets.streamwrite;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.warnings.WarningsContext;

import org.apache.log4j.Logger;

public abstract class StreamWriter implements AutoCloseable {
	private static Logger logger = Logger.getLogger("dip.stream.writer");
	
	protected ColumnFactory cf;
	protected final AuthCtx authCtx;
	protected final DatasetHandler outputDH;
	protected final String sourceId;
	protected final int splitId;
	
	/**
	 * Holds the partition, output and append writer for one target partition; the fields stay null
	 * until setupNewOpenOutputPartition runs.
	 */
	protected class OpenOutputPartition {
        Partition partition;
        OutputWriter writer;
        Output output;

        public void lastRowEmitted() throws Exception {
            // A partition that was never set up has no writer, so this does nothing.
            if (writer != null) {
                writer.lastRowEmitted();
            }
        }

        public void cancel() throws Exception {
            if (writer != null) {
                writer.cancel();
            }
        }

        public void setupNewOpenOutputPartition(String partition) throws Exception {
            // Parses the identifier with the dataset's partitioning scheme, then builds the output
            // for this split and opens its writer in append mode.
            this.partition = PartitionFactory.fromIdentifier(outputDH.getDataset().getPartitioningSchema(), partition);
            output = outputDH.buildOutput(this.partition, splitId, 1, new WarningsContext());
            writer = output.getWriter(WriteMode.APPEND);
            writer.init(cf);
        }
    }

    public StreamWriter(AuthCtx authCtx, DatasetHandler outputDH, String sourceId, int splitId) {
    	this.authCtx = authCtx;
    	this.outputDH = outputDH;
    	this.sourceId = sourceId;
    	this.splitId = splitId;
    }

    /**
     * Implementation of this method must redirect the row to the correct partition output
     * @param row the row
     */
	public abstract void append(Row row) throws Exception;
    
    /**
     * Closes partitions so rows written so far are finished, but records no state.
     */
    public void checkpoint(String newState) throws Exception {
        closeOpenPartitions();
        // Stream state storage is specific to each dataset handler, it is not supported by default
        logger.warn("Storing state is not supported in DH " + outputDH.getClass());
	}

	protected abstract void closeOpenPartitions() throws Exception;
	
	protected abstract void cancelOpenPartitions() throws Exception;

	@Override
	public void close() throws Exception {
		logger.info("Closing StreamWriter");
		closeOpenPartitions();
	}

	public void cancel() throws Exception {
		logger.info("Cancelling StreamWriter");
		cancelOpenPartitions();
	}

	public void setColumnFactory(ColumnFactory cf) {
    	this.cf = cf;
    }

	public ColumnFactory getColumnFactory() {
		return cf;
	}
	
	public String getRecordedState() throws Exception {
		// Stream state storage is specific to each dataset handler, it is not supported by default
		logger.warn("Storing state is not supported in DH " + outputDH.getClass());
		return null;
	}
}
