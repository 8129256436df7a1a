/*
 * Loads a file-based dataset into a Vertica table in parallel. run creates the target table or
 * partition, dropping it first when needed, and runs the pre-write statements. It then builds a
 * ParallelStreamer over the matching input files and starts maxThreads load threads, one per
 * streamer runner. Each load thread opens its own connection and feeds a Vertica COPY from a pipe,
 * which a nested read thread fills with the split's rows as CSV. After ps.run returns and every
 * load thread is joined, the first recorded failure is thrown; otherwise the post-write statements
 * run and the main connection commits.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.FSSubgraphHelper;
import com.daltetra.dip.dataflow.exec.PeriodicObserver;
import com.daltetra.dip.datalayer.utils.StreamsInputSplitToOutputStreamRunnable;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.input.stream.ParallelStreamer;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.VerticaCopyCSVFormatter;
import com.daltetra.dip.sql.VerticaCopyHelper;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FSToVertica extends AbtractToVerticaExecutor implements PeriodicObserver {

    public FSToVertica(SyncRecipeParams params) {
        super(params);
    }

    /**
     * Both handlers are kept in fields, set in run, so that onEnd can close them.
     */
    private DatasetHandler datasetHandler;
    private DatasetHandler outputHandler;

    @Override
    public void run() throws Exception {
        datasetHandler = DatasetHandlerFactory.build(authCtx, inputDS);
        AbstractFSDatasetHandler fsdh = (AbstractFSDatasetHandler) datasetHandler;
        // Only the files of the requested input partitions are streamed.
        FilePartitioner.ResolvedFilesFilterResult inputFiles = FSSubgraphHelper.getInputFiles(authCtx, inputPartitions, inputDS);

        AbstractSQLTableDatasetHandler baseHandler = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, outputDS);
        outputHandler = baseHandler;
        connData = baseHandler.getConnectionData();
        // The partition config supplies the output key for table creation and the key column and
        // value written by each thread's CSV formatter.
        VerticaPartitionConfig partitionConfig = new VerticaPartitionConfig(outputDS, outputPartition);

        try (SQLConnectionProvider.SQLConnectionWrapper conn = baseHandler.newConnection()) {
            try {
                {
                    InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
                    connData.getDialect().dropIfNeededAndCreateTableOrPartition(authCtx, connData, conn, outputDS, partitionConfig.outKey, writeMode, messages);
                    if (!messages.isEmpty()) {
                        warnContext.addWarning(WarningsContext.WarningType.SQL_CREATE_QUERY_WARNING, messages.report("\n"), logger);
                    }
                }

                SQLUtils.executePreWriteStatements(baseHandler.getConnectionData(), conn, outputDS);

                logger.info("Starting parallel streamer");
                ParallelStreamer ps = new ParallelStreamer(fsdh, inputFiles.matchingFilePartitions, params.engineParams.maxThreads);

                logger.info("Starting Vertica load threads");
                List<LoadSplitToVerticaThread> threads = new ArrayList<>();
                // The streamer was built with the same maxThreads, so runner indices 0 to
                // maxThreads-1 each get exactly one load thread.
                for (int i = 0; i < params.engineParams.maxThreads; i++) {
                    LoadSplitToVerticaThread loadThread = new LoadSplitToVerticaThread(ps.getRunner(i), baseHandler, partitionConfig);
                    loadThread.start();
                    threads.add(loadThread);
                }
                logger.info("Starting to offer files");
                // The load threads are started before this call, so they are already consuming
                // their runners when files are offered.
                ps.run();
                logger.info("Parallel streamer done, waiting for processing threads");
                Exception loadFailed = null;
                // Every thread is joined even after a failure has been seen, and only the first
                // failure in start order is kept. For example, if threads 1 and 3 fail, thread 1's
                // exception is thrown.
                for (LoadSplitToVerticaThread t : threads) {
                    t.join();
                    if (loadFailed == null && t.loadFailure != null) {
                        loadFailed = t.loadFailure;
                    }
                }

                if (loadFailed != null) {
                    throw loadFailed;
                }
                logger.info("Processing threads joined, committing");
                SQLUtils.executePostWriteStatements(baseHandler.getConnectionData(), conn, outputDS);
                conn.commit();
                logger.info("Vertica connection committed");
            } catch (Exception e) {
                // This rolls back only the main connection. Each load thread has already
                // committed, or rolled back and closed, its own connection.
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * One worker per streamer runner. It copies that runner's split into Vertica over a separate
     * connection. Any failure is stored in loadFailure instead of thrown, because run reads it
     * after join.
     */
    private class LoadSplitToVerticaThread extends Thread {
        private VerticaPartitionConfig partitionConfig;
        private FormatExtractor extractor;
        private Schema outSchema;
        private ParallelStreamer.SplitRunner split;
        private AbstractSQLTableDatasetHandler baseHandler;

        private Exception loadFailure = null;

        public LoadSplitToVerticaThread(ParallelStreamer.SplitRunner split, AbstractSQLTableDatasetHandler baseHandler, VerticaPartitionConfig partitionConfig) throws CodedException {
            this.split = split;
            this.baseHandler = baseHandler;
            // Each thread builds its own extractor from the input format, giving it the input
            // schema and the shared warnings context.
            this.extractor = FormatFactory.buildExtractor(inputDS.getFormatType(), inputDS.getFormatParams(), authCtx, inputDS.getProjectKey());
            extractor.setSchema(inputDS.getSchema(), false);
            extractor.setWarningsContext(warnContext);
            outSchema = outputDS.getSchema();
            this.partitionConfig = partitionConfig;
        }


        /**
         * This is the producer side of the pipe. It formats the split's records as Vertica CSV
         * using the output schema and the partition column and value. Any exception is kept in
         * readFailure for the load thread to check after join.
         */
        private class ReadThread extends Thread {
            private Exception readFailure = null;
            private final OutputStream os;

            public ReadThread(OutputStream os) {
                this.os = os;
            }

            @Override
            public void run() {
                try {
                    StreamsInputSplitToOutputStreamRunnable sosr = new StreamsInputSplitToOutputStreamRunnable(
                            split,
                            os,
                            new VerticaCopyCSVFormatter(
                                    outSchema,
                                    partitionConfig.keyColumn,
                                    partitionConfig.partitionValue
                            ),
                            extractor
                    );
                    sosr.run();
                } catch (Exception e) {
                    logger.error("Input dataset read thread failed,", e);
                    readFailure = e;
                }
            }
        };

        @Override
        public void run() {

            SQLConnectionProvider.SQLConnectionWrapper conn = null;
            // The read thread writes into pos and the COPY reads from pis. Both streams are closed
            // when this block ends.
            try (PipedInputStream pis = new PipedInputStream();
                 PipedOutputStream pos = new PipedOutputStream(pis)) {

                conn = baseHandler.newConnection();

                logger.info("Starting one copy thread to Vertica");
                VerticaCopyHelper helper = new VerticaCopyHelper();
                String copyStatement = createCopyStatement(baseHandler);
                logger.info("Using copy statement " + copyStatement);
                helper.createCopyStream(conn, copyStatement);

                logger.info("Starting input dataset read thread");
                ReadThread readThread = new ReadThread(pos);
                readThread.start();

                logger.info("Starting to send to Vertica ...");
                helper.addStream(pis);

                // execute consumes the pipe while the read thread fills it, and the read thread is
                // joined only after execute returns.
                helper.execute();
                logger.info("Vertica streaming is done, waiting for read thread");;
                readThread.join();
                split.cancel();
                // A read failure is raised only after the COPY has returned. It then reaches the
                // catch below, which rolls back this thread's connection.
                if (readThread.readFailure != null) {
                    throw new Exception("Executor read failure", readThread.readFailure);
                }

                logger.info("Terminating Vertica connection, loaded: " + helper.getRowCount());
                helper.finish();
                warnRejects();

                conn.commit();
                conn.close();
            } catch (Exception e) {
                // conn is still null here when the failure happens before newConnection returns,
                // for instance while the pipe is being created.
                split.cancel();
                logger.error("Copy to vertica failed", e);
                loadFailure = e;
                SQLUtils.unsafeRollbackAndClose(conn);
            }
        }
    }

    @Override
    public void onInterval() throws IOException {
    }

    @Override
    public void onEnd(boolean isSuccess) throws IOException {
        try {
            if (datasetHandler != null) {
                try {
                    datasetHandler.close();
                } finally {
                    datasetHandler = null;
                }
            }
        } finally {
            if (outputHandler != null) {
                try {
                    outputHandler.close();
                } finally {
                    outputHandler = null;
                }
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.flow.vertica");
}
