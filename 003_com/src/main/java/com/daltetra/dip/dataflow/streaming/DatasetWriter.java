/*
 * Streams rows into one partition of a dataset. The string-spec build resolves the spec to exactly
 * one Partition. The constructor then opens a DatasetHandler, clears old data first when
 * overwriting and the output does not clear itself, and creates and initializes an OutputWriter.
 * appendRow and appendFromRowStream emit rows and count them. close marks the last row and closes
 * the handler, while cancel aborts the writer and closes the handler. When a row fails to emit,
 * the writer is cancelled and dropped, so later appends throw IOException.
 */
package com.daltetra.dip.dataflow.streaming;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.FileNamingAbleOutputWriter;
import com.daltetra.dip.output.FileNamingAbleOutputWriter.FileNamingMode;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Allows streaming write into a Dataset
 */
public class DatasetWriter implements AutoCloseable {
    private static final DKULogger logger = DKULogger.getLogger(DatasetWriter.class);

	final RowFactory rowFactory = new StreamRowFactory();
    /**
     * Passed to the output writer's init; when the caller gives null, a StreamColumnFactory is
     * used instead.
     */
    final ColumnFactory columnFactory;

    private final WarningsContext warningsContext;
    
	final Dataset dataset;
    /**
     * Null once the writer is closed, cancelled or failed; appendRow, close and cancel check it
     * before doing anything.
     */
    private OutputWriter datasetOutputWriter;
    
    @Override
    public void close() throws Exception {
    	// A writer already closed, cancelled or failed is skipped, so a second close does nothing.
    	// The handler is closed in the finally even if lastRowEmitted throws.
    	if (datasetOutputWriter != null) {
	        try {
	            datasetOutputWriter.lastRowEmitted();
	        } finally {
	            datasetHandler.close();
	        }
    	}
        datasetOutputWriter = null;
    }

    /**
     * Counts only rows whose emitRow returned without an exception.
     */
    private long writtenRows = 0;
    private DatasetHandler datasetHandler;
    
    private DatasetWriter(AuthCtx authCtx, Dataset dataset, Partition partition, WarningsContext wc, WriteMode writeMode, 
    		String fixedId, ColumnFactory columnFactory) throws Exception
    {
        this.dataset = dataset;
        warningsContext = wc;
        // The handler is built before the try, so a failure here leaves nothing to close.
        datasetHandler = DatasetHandlerFactory.build(authCtx, dataset);
        this.columnFactory = columnFactory != null ? columnFactory : new StreamColumnFactory();

        try {
            // An OVERWRITE request may come back as APPEND once the old data has been cleared.
            writeMode = getWriteModeAfterDatasetCleanup(datasetHandler, dataset, partition, writeMode);
            
            logger.info("Creating output writer");
            datasetOutputWriter = datasetHandler.buildOutput(partition, 0, 1, warningsContext).getWriter(writeMode);
            // Fixed file naming applies only when fixedId is non-blank and the writer supports it;
            // otherwise fixedId is ignored.
            if (StringUtils.isNotBlank(fixedId) && datasetOutputWriter instanceof FileNamingAbleOutputWriter) {
            	((FileNamingAbleOutputWriter) datasetOutputWriter).setFileNamingMode(FileNamingMode.FIXED, fixedId);
            }
        	logger.info("Initializing output writer");
            datasetOutputWriter.init(this.columnFactory);
            logger.info("Done initializing output writer");
        } catch (Exception e) {
            // Closes the handler on any setup failure; an error while closing is attached as
            // suppressed, so the original exception is the one rethrown.
            try {
                datasetHandler.close();
            } catch (Exception e2) {
                e.addSuppressed(e2);
            }
            throw e;
        }
    }
    
    /**
     * Opens its own handler and closes it through try-with-resources when the cleanup is done.
     */
    public static WriteMode getWriteModeAfterDatasetCleanup(Dataset dataset, Partition partition, WriteMode writeMode, AuthCtx authCtx) throws Exception {
    	try(DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset)) {
    		return getWriteModeAfterDatasetCleanup(datasetHandler, dataset, partition, writeMode);
    	}
    }
    
    /**
     * Only OVERWRITE on an output that does not clear by itself changes anything. A partitioned
     * dataset clears just the target partition, and only if its meta handles that; an
     * unpartitioned one clears all data. Example: OVERWRITE on such an unpartitioned dataset calls
     * clearAllData and returns APPEND. Every other mode is returned unchanged.
     */
    public static WriteMode getWriteModeAfterDatasetCleanup(DatasetHandler datasetHandler, Dataset dataset, Partition partition, WriteMode writeMode) throws Exception {
        if (writeMode == WriteMode.OVERWRITE && !datasetHandler.outputHandlesClear()) {
            logger.info("Overwrite: clearing output");
            if (dataset.getPartitioningSchema().isPartitioned()) {
            	if (datasetHandler.getMeta().handlesClearForOverwriteMode()) {
            		datasetHandler.clearPartitions(Lists.newArrayList(partition));
            	}
            } else {
            	datasetHandler.clearAllData();
            }
            writeMode = WriteMode.APPEND;
        }
        return writeMode;
    }
    
    /**
     * A partitioned dataset needs a non-blank spec that resolves to exactly one partition: a range
     * giving two or more is rejected, and so is an empty result. An unpartitioned dataset accepts
     * only a blank spec or "NP" and uses Partition(null).
     */
    public static DatasetWriter build(AuthCtx authCtx, Dataset dataset, String partitionSpec, WarningsContext wc, WriteMode writeMode, 
    		String fixedId, ColumnFactory columnFactory) throws Exception {
    	Partition partition = null;
    	if(dataset.getPartitioningSchema().isPartitioned()) {	    	
	    	if(StringUtils.isBlank(partitionSpec)) {
	    		throw new RuntimeException("A partition ID must be provided, because the dataset " + dataset.getFullName() + " is partitioned");
	    	}
	    	List<Partition> partitions = PartitionFactory.fromPartitionSpec(dataset.getPartitioningSchema(), partitionSpec);
	    	if(partitions.size() > 1) {
	    		throw ErrorContext.iaef("Partition specification %s cannot target in write a range", partitionSpec);
	    	}
	    	else if(partitions.size() == 0) {
	    		throw ErrorContext.iaef("Invalid partition ID: %s", partitionSpec);
	    	}
	    	partition = partitions.get(0);
    	} else {
    		if (!(StringUtils.isBlank(partitionSpec) || partitionSpec.equals("NP"))) {
    			throw new RuntimeException("There is no point in specifying a partition ID since the dataset " + dataset.getFullName() + " is not partitioned.");
        	}
    		partition = new Partition(null);
    	}
    	
    	return build(authCtx, dataset, partition, wc, writeMode, fixedId, columnFactory);
    }
    
    /**
     * Same as the string-spec build, with a fresh WarningsContext.
     */
    public static DatasetWriter build(AuthCtx authCtx, Dataset dataset, String partitionSpec, WriteMode writeMode, String fixedId, ColumnFactory columnFactory) throws Exception {
    	return build(authCtx, dataset, partitionSpec, new WarningsContext() , writeMode, fixedId, columnFactory);
    }
    
    public static DatasetWriter build(AuthCtx authCtx, Dataset dataset, Partition partition, WarningsContext wc, WriteMode writeMode, String fixedId, ColumnFactory columnFactory) throws Exception {    	
    	return new DatasetWriter(authCtx, dataset, partition, wc, writeMode, fixedId, columnFactory);
    }
    
    /**
     * Reads until next() returns null. If appendRow throws, the loop stops and the exception
     * propagates with the writer already dropped.
     */
    public void appendFromRowStream(RowInputStream is) throws Exception {
        Row row;
        while ((row = is.next()) != null) {
            appendRow(row);
        }
    }
    
    public void appendRow(Row row) throws Exception {
        if (datasetOutputWriter == null)
        	throw new IOException("No output writer, or failed");
        try {
            datasetOutputWriter.emitRow(row);
            writtenRows++;
        } catch (Exception e) {
            // A cancel failure is only logged so the emit exception stays the one rethrown. The
            // handler is closed in the finally either way.
            try {
                datasetOutputWriter.cancel();
            } catch (Exception e2) {
            	logger.error("Unable to cancel() output writer : " + e2.getMessage(), e2);
            } finally {
                datasetHandler.close();
            }
            // Dropping the writer makes later appendRow calls throw IOException and makes close
            // and cancel do nothing.
            datasetOutputWriter = null;
            throw e;
        }        
    }
    
    public void cancel() throws Exception {
    	// Does nothing if the writer is already gone. The finally closes the handler and nulls the
    	// writer even when the writer's cancel throws.
    	if(datasetOutputWriter != null) {
	    	try {
	    		datasetOutputWriter.cancel();	
	    	} finally {
	    		datasetHandler.close();
	    		datasetOutputWriter = null;
	    	}
    	}
    }

    /**
     * Never reset; it still holds the count after close, cancel or a failure.
     */
    public long getWrittenRows() {
        return writtenRows;
    }

}
