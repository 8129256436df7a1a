/*
 * Syncs any input dataset into a Vertica table by streaming it through a COPY statement. The
 * output table or partition is prepared first. A reader thread then writes the input rows as
 * Vertica CSV into a pipe, while the calling thread feeds the other end of the pipe to the COPY.
 * The transaction is committed only after the copy, reject reporting and post-write statements
 * succeed; any exception rolls back, closes the connection and is rethrown.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datalayer.utils.OutputStreamFormattingProcessorOutput;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.VerticaCopyCSVFormatter;
import com.daltetra.dip.sql.VerticaCopyHelper;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Handles a Vertica copy but can pull the input dataset in a single thread
 */
public class SingleThreadAnyToVertica extends AbtractToVerticaExecutor {
    private static DKULogger logger = DKULogger.getLogger("dku.recipe.sync");
    
    public SingleThreadAnyToVertica(SyncRecipeParams params) {
        super(params);
    }

    /**
     * Set by the read thread when pulling the input fails; volatile so that write is visible to
     * other threads.
     */
    volatile boolean readFailed;
    
    @Override
    public void run() throws Exception {
        try(AbstractSQLTableDatasetHandler vti = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, outputDS)) {
            connData = vti.getConnectionData();
            readFailed = false;

            // outKey drives table or partition creation below, while the key column and partition
            // value go to the CSV formatter in the read thread.
            final VerticaPartitionConfig partitionConfig = new VerticaPartitionConfig(outputDS, outputPartition);
        	final SQLConnectionProvider.SQLConnectionWrapper conn = vti.newConnection();
        	try {
    			InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    			// The table is dropped or created according to the write mode. Any messages from
    			// that step become one SQL create warning, with its lines joined by newlines.
    			connData.getDialect().dropIfNeededAndCreateTableOrPartition(authCtx, vti.getConnectionData(), conn, outputDS, partitionConfig.outKey, writeMode, messages);
    			
    			if (!messages.isEmpty()) {
    				warnContext.addWarning(WarningsContext.WarningType.SQL_CREATE_QUERY_WARNING, messages.report("\n"), logger);
    			}
    			SQLUtils.executePreWriteStatements(vti.getConnectionData(), conn, outputDS); // run immediately before start writing data
    			
	            // A Java pipe needs its writer and reader on different threads, since a single
	            // thread blocks forever once the pipe buffer fills; hence the separate read
	            // thread.
	            try (PipedInputStream pis = new PipedInputStream(); PipedOutputStream pos = new PipedOutputStream(pis)){
	
	                VerticaCopyHelper helper = new VerticaCopyHelper();
	                String copyStatement = createCopyStatement(vti);
	                logger.info("Using copy statement " + copyStatement);
	                helper.createCopyStream(conn, copyStatement);
	
	                logger.info("Starting input dataset read thread");
	                Thread readThread = new ReadInputDatasetThread(partitionConfig, pos);
	                readThread.start();
	
	                logger.info("Starting to send to Vertica ...");
	                helper.addStream(pis);
	                // execute reads the pipe on this thread, and the join afterwards makes sure
	                // the reader has exited before finish and commit.
	                helper.execute();
	
	                logger.info("Vertica streaming is done, waiting for read thread");
	                readThread.join();
	
	                logger.info("Terminating Vertica connection, loaded: " + helper.getRowCount());
	                helper.finish();
	
	                warnRejects();
	                SQLUtils.executePostWriteStatements(vti.getConnectionData(), conn, outputDS); // run only if previous statements were completed without error
	                conn.commit();
	                // The success path closes conn here, and the failure path closes it through
	                // unsafeRollbackAndClose, because conn is not a try-with-resources resource.
	                conn.close();
	            }
        	} catch(Exception e) {
        		logger.error("Copy to Vertica failed", e);
        		SQLUtils.unsafeRollbackAndClose(conn);
        		throw e;
        	}
        }
    }

    /**
     * Producer side of the pipe: pushes the selected rows of the input partitions through the
     * Vertica CSV formatter into the pipe's output stream.
     */
    private class ReadInputDatasetThread extends Thread {
        private final VerticaPartitionConfig partitionConfig;
        private final PipedOutputStream outputStream;

        public ReadInputDatasetThread(VerticaPartitionConfig partitionConfig,  PipedOutputStream outputStream) {
            this.partitionConfig = partitionConfig;
            this.outputStream = outputStream;
        }

        @Override
        public void run() {
            try {
                final StreamColumnFactory cf = new StreamColumnFactory();
                final VerticaCopyCSVFormatter formatter = new VerticaCopyCSVFormatter(
                        outputDS.getSchema(),
                        partitionConfig.keyColumn,
                        partitionConfig.partitionValue
                );
                final ProcessorOutput out = new OutputStreamFormattingProcessorOutput(outputStream, formatter, cf);
                StreamableDatasetSelection sel = StreamableDatasetSelection.full();
                // Starts from a full selection, then limits it to the recipe's input partitions.
                sel.withSelectedPartitions(inputPartitions);
                UniversalSingleThreadPusher.push(authCtx, inputDS, sel, out, cf, new StreamRowFactory());
                // End of output is signalled only after the push completes. On failure this step
                // is skipped, and the error is logged and flagged instead of thrown, since a
                // thread's run cannot throw checked exceptions.
                out.lastRowEmitted();
            } catch (Exception e) {
                logger.error("Input dataset read thread failed,", e);
                readFailed = true;
            }
        }
    }

}
