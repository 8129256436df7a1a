/*
 * Streams rows into a writer for the temporary cloud dataset, then, once the last row arrives,
 * loads those files into the SQL target through a connector and deletes them. init must be called
 * first, then emitRow for each row, then lastRowEmitted. cancel may be called instead of
 * lastRowEmitted. The cloud handler and cloud writer are created in init and set to null as each
 * phase finishes, so a later cancel skips work that is already done.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.sync.AutoFastPathConnector;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;

public class SQLViaCloudAutoFastPathOutputWriter extends OutputWriter {

    private static final DKULogger logger = DKULogger.getLogger("dku.output.sql.autofastpath");

    /**
     * The caller's mode is passed only to the connector for the target. The temporary files use a
     * mode chosen in init.
     */
    private final Output.WriteMode writeMode;
    /**
     * Given back through give(false) only after the load succeeds.
     */
    private final CanShareSQLConnection.SQLConnectionShare connectionShare;

    private final Dataset finalDataset;
    private final Dataset virtualDataset;
    private final Partition  targetPartition;

    private final AuthCtx authCtx;
    private final WarningsContext warnContext;

    /**
     * Both fields are set in init. The writer is cleared once its last row is flushed, and the
     * handler is cleared after cleanup.
     */
    private DatasetHandler cloudHandler;
    private OutputWriter cloudOutputWriter;

    SQLViaCloudAutoFastPathOutputWriter(AuthCtx authCtx, Dataset finalDataset, Dataset virtualDataset, Partition targetPartition, CanShareSQLConnection.SQLConnectionShare connectionShare,
                                        WarningsContext warnContext, Output.WriteMode mode) {
        this.writeMode = mode;
        this.connectionShare = connectionShare;
        this.finalDataset = finalDataset;
        this.virtualDataset = virtualDataset;
        this.targetPartition = targetPartition;
        this.authCtx = authCtx;
        this.warnContext = warnContext;
    }

    @Override
    public void init(ColumnFactory cf) throws Exception {
        logger.debug("Creating handler for virtual dataset " + JSON.log(virtualDataset.getModel()));
        cloudHandler = DatasetHandlerFactory.build(authCtx, virtualDataset);
        // The cloud output is built for the same target partition that the connector later loads.
        Output cloudOutput = cloudHandler.buildOutput(targetPartition, 0, 4, warnContext);
        Output.WriteMode tempWriteMode;
        // Parquet and ORC files are written in append mode. Every other format, which includes the
        // gzipped CSV used here, is written in overwrite mode.
        if ("parquet".equals(virtualDataset.getFormatType()) || "orcfile".equals(virtualDataset.getFormatType())) {
            tempWriteMode = Output.WriteMode.APPEND;
        } else {
            tempWriteMode = Output.WriteMode.OVERWRITE;
        }
        cloudOutputWriter = cloudOutput.getWriter(tempWriteMode);
        cloudOutputWriter.init(cf);
    }

    @Override
    public void emitRow(Row row) throws Exception {
        cloudOutputWriter.emitRow(row);
    }

    @Override
    public void lastRowEmitted() throws Exception {
        logger.info("Closing temporary cloud writer");
        cloudOutputWriter.lastRowEmitted();
        // Set to null so that a later cancel does not cancel a writer that is already finished.
        cloudOutputWriter = null;

        try {
            AutoFastPathConnector autoFastPathConnector = SQLViaCloudAutoFastPathOutput.buildAutoFastPathConnector(finalDataset, virtualDataset);
            autoFastPathConnector.initForAutoFastPath(authCtx, warnContext, virtualDataset, targetPartition, finalDataset, writeMode);
            autoFastPathConnector.run();
            // Only reached when the load succeeds.
            connectionShare.give(false);
            logger.info("Synchronization to target done");
        } finally {
            // Runs even when the load throws. The handler is then set to null so that a later
            // cancel does not clear or close it a second time.
            cleanCloudOutput();
            cloudHandler = null;
            logger.info("Auto-fast-path: complete");
        }
    }

    /**
     * Does nothing once the handler is null. A failure to clear the files is logged and close
     * still runs. An exception from close is thrown to the caller.
     */
    private void cleanCloudOutput() throws Exception {
        if (cloudHandler != null) {
            logger.info("Trying to clear cloud temporary files");
            try {
                cloudHandler.clearAllDataAndStructure();
            }  catch (Exception e) {
                logger.warn("Clearing cloud temporary files failed", e);
            }
            cloudHandler.close();
        }
    }

    @Override
    public void cancel() throws Exception {
        // The cloud writer is still set only if cancel comes before lastRowEmitted.
        if (cloudOutputWriter != null) {
            cloudOutputWriter.cancel();
        }
        cleanCloudOutput();
    }

    @Override
    public long writtenBytes() throws IOException {
        return 0;
    }
}
