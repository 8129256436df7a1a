/*
 * Appends rows pushed by a streaming endpoint to a dataset through a stream writer, and
 * checkpoints the source's latest state in that writer. `run` opens the writer, reads back the
 * state recorded by an earlier run and hands it to the pusher as its start state. The inner
 * consumer shares `writer`, `lastReceivedState`, `lastCheckpoint` and `checkpointSize` with `run`:
 * rows raise the count, and state events may trigger a checkpoint. After the pusher returns, `run`
 * writes a last checkpoint if rows arrived since the previous one, and `abort` interrupts the
 * pusher.
 */
package com.daltetra.dip.streaming.crecipes.sync;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.streamwrite.StreamWriter;
import com.daltetra.dip.datasets.streamwrite.StreamWriterFactory;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimpleConsumer;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePusher;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePusherFactory;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.DKULogger;

public class SimpleSEToDatasetCSyncRecipeExecutor implements CSyncExecutor {
    /**
     * Latest state reported by the source; it is what the next checkpoint records, including the
     * one written on exit.
     */
    private String lastReceivedState;
    /**
     * Wall-clock time in milliseconds of the last checkpoint, reset at the start of each run.
     */
    private long lastCheckpoint;
    /**
     * Rows appended since the last checkpoint, compared against checkpointMaxRows and reset to 0
     * after each checkpoint.
     */
    private long checkpointSize;

    private final Dataset target;
    private final StreamingEndpoint source;
    private final String recipeFullId;
    private final long checkpointInterval;
    private final long checkpointMaxRows;

    private StreamingEndpointSimplePusher driver;

    public SimpleSEToDatasetCSyncRecipeExecutor(String recipeFullId, StreamingEndpoint source, Dataset target, long checkpointInterval, long checkpointMaxRows)
    {
        this.checkpointInterval = checkpointInterval;
        this.checkpointMaxRows = checkpointMaxRows;
        SpringUtils.getInstance().autowire(this);
        this.source = source;
        this.target = target;
        this.recipeFullId = recipeFullId;
    }

    /**
     * Built by run and used by the consumer callbacks, so those callbacks must only fire during
     * run.
     */
    StreamWriter writer;
    class SimpleSyncConsumer implements StreamingEndpointSimpleConsumer {
        @Override
        public void onRow(Row row) throws Exception {
            logger.info("Append row");
            writer.append(row);
            // Counted so that the next state event can checkpoint by size.
            checkpointSize += 1;
        }
        @Override
        public void onNewState(String state) throws Exception {
            lastReceivedState = state;
            long elapsed = System.currentTimeMillis() - lastCheckpoint;
            // Checkpoints only happen on state events. With an interval of 10000 and a max of
            // 1000, a state arriving 12 s after the last checkpoint triggers one even after 3
            // rows. Because the test is strict, exactly 1000 rows within the interval does not.
            if (elapsed > checkpointInterval || checkpointSize > checkpointMaxRows) {
                logger.info("Checkpoint on timeout or size : checkpointSize=" + checkpointSize + " elapsed=" + elapsed);
                writer.checkpoint(lastReceivedState);
                lastCheckpoint = System.currentTimeMillis();
                checkpointSize = 0;
            }

        }
    }

    @Override
    public void run(AuthCtx authCtx) throws Exception {
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, target)) {
        // The source id depends only on the recipe id, so a later run of the same recipe reads
        // back the state checkpointed here.
        String sourceId = "dss_csync_" + recipeFullId;
        writer = StreamWriterFactory.build(authCtx, dh, sourceId, 0);
        // Handed to the pusher below as its starting state.
        String currentState = writer.getRecordedState();

        driver = new StreamingEndpointSimplePusherFactory().build(authCtx, source, false);

        StreamColumnFactory scf = new StreamColumnFactory();
        StreamRowFactory srf = new StreamRowFactory();
        // The writer and the pusher share one column factory, so the columns on pushed rows are
        // the ones the writer resolves.
        writer.setColumnFactory(scf);

        SimpleSyncConsumer consumer = new SimpleSyncConsumer();

        // Reset here so the first interval is measured from the start of this run.
        lastCheckpoint = System.currentTimeMillis();
        checkpointSize = 0;

        // The consumer callbacks run while this call lasts; the code after it runs once it
        // returns.
        driver.run(consumer, currentState, scf, srf, source.schema);

        // Rows appended after the last state event are covered by this checkpoint. If no state
        // event ever came, lastReceivedState is still null here.
        if (checkpointSize > 0) {
            logger.info("Checkpoint on exit");
            writer.checkpoint(lastReceivedState);
        }
    }
    }

    @Override
    public void abort() {
        // Null until run builds the pusher, so an abort before that does nothing.
        if (driver != null) {
            driver.interrupt();
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.streaming.setodatasetsync.simple");
}
