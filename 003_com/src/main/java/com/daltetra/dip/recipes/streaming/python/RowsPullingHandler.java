/*
 * Pulls rows from the recipe's streaming-endpoint inputs, one thread per input, and hands them to
 * a single consumer as batches stamped with a running checkpoint. Replay is split into gates, one
 * per checkpoint to replay, each bounded by the next checkpoint's offsets, the last open-ended. At
 * each gate, all pull threads meet at its start barrier, read up to its limit and meet at its end
 * barrier, and each then queues a marker block with a null id. takeRowsToProcess drains the
 * current gate's queue, merges blocks per input, and moves to the next gate only after the end
 * barrier tripped and every marker arrived. Windowed replayable inputs first fill their window
 * with unprocessed rows, and startPull must follow construction.
 */
package com.daltetra.dip.recipes.streaming.python;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.Replayable;
import com.daltetra.dip.streaming.endpoints.RowWithTimestamp;
import com.daltetra.dip.streaming.endpoints.StreamRowWithTimestampFactory;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePuller;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointsRegistry;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Reads (and holds a few) of the input streams and feeds rows to processing
 */
public class RowsPullingHandler implements FunctionCheckpointComparator {

    /**
     * One pulled row: idx is the pulling thread's running row counter, ts stays 0 when the source
     * row carries no timestamp, and cells follow the schema's column order.
     */
    public static class InputRow {
        public long idx;
        public long ts;
        public final List<String> cells = Lists.newArrayList();
        /**
         * Appends rather than replaces, so calling it twice concatenates both lists.
         */
        public InputRow withCells(List<String> cells) { this.cells.addAll(cells); return this; }
        public InputRow withTimestamp(long ts) { this.ts = ts; return this; }
        public InputRow withIndex(long idx) { this.idx = idx; return this; }
    }

    /**
     * A chunk of rows from one puller call, carrying the puller's state as offset; a null fullId
     * marks the end-of-gate marker that takeRowsToProcess counts instead of processing.
     */
    public static class InputRowsBlock {
        public final String fullId;
        public final JsonElement offset;
        public final List<InputRow> rows = Lists.newArrayList();
        public long startIdx, endIdx;
        public boolean noProcess;
        public long removeFromWindowAtBeginning, removeFromWindowAtEnd;
        public long windowSize;

        /**
         * Both indexes start at idx, so a block with no rows has an empty range at the next unused
         * row index.
         */
        public InputRowsBlock(String fullId, JsonElement offset, long idx) {
            this.fullId = fullId;
            this.offset = offset;
            startIdx = idx;
            endIdx = idx;
        }

        /**
         * endIdx follows the last added row, so for rows 5..9 the range ends at 9, inclusive.
         */
        public InputRowsBlock withRow(InputRow row) {
            rows.add(row);
            endIdx = row.idx;
            return this;
        }
    }

    /**
     * Row index span of one or more blocks of the same input.
     */
    public static class IndexRange {
        public final long start, end;
        public IndexRange(long startIdx, long endIdx) {
            this.start = startIdx;
            this.end = endIdx;
        }
        /**
         * Returns the span covering both, e.g. 0..9 merged with 10..19 gives 0..19, gaps included.
         */
        public IndexRange merge(IndexRange o) {
            return new IndexRange(Math.min(this.start, o.start), Math.max(this.end, o.end));
        }
    }

    /**
     * Synchronizes all pull threads over one replay range and carries their blocks to the
     * consumer.
     */
    public static class FunctionCheckpointGate {
        public final LinkedBlockingQueue<InputRowsBlock> queue;
        public final FunctionCheckpoint start, end;
        public final CyclicBarrier startBarrier, endBarrier;
        public volatile boolean passed;
        /**
         * Count of end markers seen; changed only in takeRowsToProcess.
         */
        public int passedThreadCount = 0;

        /**
         * barrierSize is the number of streaming inputs; CyclicBarrier and LinkedBlockingQueue
         * reject zero, so at least one streaming input is required.
         */
        public FunctionCheckpointGate(FunctionCheckpoint start,FunctionCheckpoint end,int barrierSize) {
            this.start = start;
            this.end = end;
            startBarrier = new CyclicBarrier(barrierSize);
            // The barrier action runs once, by the last thread to arrive, before any thread is
            // released; inside the lambda this is the gate, so it locks the same monitor as
            // isPassed.
            endBarrier = new CyclicBarrier(barrierSize, () -> {
                synchronized(this) {
                    passed = true;
                }
            });
            // Bounded so pull threads block on put once the consumer falls behind, e.g. 6 queued
            // blocks with 3 inputs.
            queue = new LinkedBlockingQueue<>(2 * barrierSize);
        }

        public synchronized boolean isPassed() {
            return passed;
        }

        /**
         * Formats as run/idx of start, then run/idx of end or the word end for the open-ended last
         * gate.
         */
        public String rangeDescription() {
            String startDescription = String.format("%d/%d", start.run, start.idx);
            if (end == null) {
                return startDescription + " -> end";
            } else {
                return startDescription + " -> " + String.format("%d/%d", end.run, end.idx);
            }
        }
    }

    private static Logger logger = Logger.getLogger("dip.streaming.function.rows.pull");

    /**
     * One per streaming input, in recipe input order.
     */
    private final List<RowsPullingThread> pullThreads = Lists.newArrayList();
    /**
     * Running checkpoint: offsets take each consumed block's offset and idx grows by one per
     * returned batch; each batch gets a copy.
     */
    private final com.daltetra.dip.recipes.streaming.python.FunctionCheckpoint
            current = new com.daltetra.dip.recipes.streaming.python.FunctionCheckpoint(System.currentTimeMillis(), 0);

    private final Runnable notifyError;

    private final List<FunctionCheckpointGate> checkpointGates = Lists.newArrayList();
    /**
     * Index into checkpointGates of the gate the consumer is reading; equal to its size once all
     * gates are done.
     */
    private int currentGate;

    private volatile boolean closed = false;

    /**
     * Extra blocks per input taken without waiting in each takeRowsToProcess call; 0 disables it.
     */
    public static int DRAIN_EXTRA = 4;

    public RowsPullingHandler(
            AuthCtx authCtx,
            String projectKey, SerializedRecipe sr,
            List<com.daltetra.dip.recipes.streaming.python.FunctionCheckpoint> checkpointsToReplay,
            ComputableFromRefService computableFromRefService,
            Runnable notifyError
    ) throws Exception {
        // Run by errorPull before the threads are stopped; may be null.
        this.notifyError = notifyError;

        // First pass only counts streaming inputs, because the gates' barrier size is needed
        // before the threads exist.
        List<StreamingEndpoint> streamingEndpoints = Lists.newArrayList();
        for (SerializedRecipe.RecipeInput input : sr.getFlatInputs()) {
            FlowComputable computable = computableFromRefService.get(projectKey, input.ref);
            if (computable instanceof FlowStreamingEndpoint) {
                streamingEndpoints.add(((FlowStreamingEndpoint)computable).getStreamingEndpoint());
            }
        }

        // Gate i spans checkpoint i up to checkpoint i+1; e.g. three checkpoints give two bounded
        // gates and a last one with no end.
        for (int i=0; i<checkpointsToReplay.size(); i++) {
            FunctionCheckpoint start = checkpointsToReplay.get(i);
            FunctionCheckpoint end = (i+1 < checkpointsToReplay.size()) ? checkpointsToReplay.get(i+1) : null;
            checkpointGates.add(new FunctionCheckpointGate(start, end, streamingEndpoints.size()));
        }
        // With nothing to replay, a single open-ended gate is used, started from a new
        // FunctionCheckpoint built from -1 and -1.
        if (checkpointGates.isEmpty()) {
            checkpointGates.add(new FunctionCheckpointGate(new FunctionCheckpoint(-1, -1), null, streamingEndpoints.size()));
        }

        FunctionStreamingFeedParams feedParams = sr.getParamsAs(ContinuousPythonRecipeParams.class).feedParams;
        // Runs after the gates are built, since the RowsPullingThread constructor reads the first
        // gate's start offsets.
        for (SerializedRecipe.RecipeInput input : sr.getFlatInputs()) {
            FlowComputable computable = computableFromRefService.get(projectKey, input.ref);
            if (computable instanceof FlowStreamingEndpoint) {
                StreamingEndpoint streamingEndpoint = ((FlowStreamingEndpoint)computable).getStreamingEndpoint();

                FunctionStreamingFeedParams.Consumption consumptionParams = feedParams.getInputForRef(input.ref);
                RowsPullingThread pullThread = new RowsPullingThread(authCtx, streamingEndpoint, consumptionParams);
                this.pullThreads.add(pullThread);
            }
        }

        currentGate = 0;
        // The running checkpoint starts from the offsets where the first gate begins.
        current.offsets.putAll(checkpointGates.get(currentGate).start.offsets);
    }

    /**
     * Keyed by each input's endpoint full id.
     */
    public Map<String, Schema> getSchemas() {
        Map<String, Schema> schemas = Maps.newHashMap();
        for (RowsPullingThread pullThread : pullThreads) {
            schemas.put(pullThread.fullId, pullThread.schema);
        }
        return schemas;
    }

    /**
     * Only windowed inputs appear, with the window length in milliseconds.
     */
    public Map<String, Long> getWindowDefinitions() {
        Map<String, Long> defs = Maps.newHashMap();
        for (RowsPullingThread pullThread : pullThreads) {
            if (pullThread.rowsWindow != null) {
                defs.put(pullThread.fullId, pullThread.rowsWindow.windowSize);
            }
        }
        return defs;
    }

    /**
     * Returns null once every gate is done, or when all threads are closed and nothing was left to
     * drain. Blocks while any thread is still open.
     */
    public RowsSplittingHandler.InputRowsBatch takeRowsToProcess() throws InterruptedException {
        int closedCount = 0;
        for (RowsPullingThread t : pullThreads) {
            if (t.closed) {
                closedCount++;
            }
        }
        // Read before draining, so a thread closing meanwhile still leads to a blocking take this
        // call.
        boolean allClosed = closedCount == pullThreads.size();

        if (currentGate >= checkpointGates.size()) {
            return null;
        }

        FunctionCheckpointGate gate = checkpointGates.get(currentGate);
        List<InputRowsBlock> newDrained = Lists.newArrayList();
        // With every thread closed nothing more will be put, so take could block forever; drainTo
        // returns at once, possibly empty.
        if (allClosed) {
            gate.queue.drainTo(newDrained, 1);
        } else {
            newDrained.add(gate.queue.take());
        }
        // With 3 inputs and DRAIN_EXTRA 4, up to 12 more blocks are taken, 13 at most in one
        // batch.
        if (DRAIN_EXTRA > 0) {
            gate.queue.drainTo(newDrained, DRAIN_EXTRA * pullThreads.size());
        }

        List<InputRowsBlock> drained = Lists.newArrayList();
        for (InputRowsBlock b : newDrained) {
            if (b.fullId == null) {
                gate.passedThreadCount++;
            } else {
                drained.add(b);
            }
        }

        // passed alone is not enough: markers queued after the barrier may not be drained yet, and
        // advancing early would leave them in the old queue.
        if (gate.isPassed()) {
            if (gate.passedThreadCount == pullThreads.size()) {
                logger.info("Exit reading the gate for " + gate.rangeDescription());
                currentGate++;
            } else {
                logger.info("Pull threads done will processing gated record chunk, catching up");
            }
        }

        if (drained.isEmpty() && allClosed) {
            return null;
        }

        // Every input gets an element, even with no rows in this batch.
        RowsSplittingHandler.InputRowsBatch batch = new RowsSplittingHandler.InputRowsBatch();
        for (RowsPullingThread pullThread : pullThreads) {
            batch.inputs.put(pullThread.fullId, new RowsSplittingHandler.InputRowsElement());
        }

        for (InputRowsBlock rowsBlock : drained) {
            RowsSplittingHandler.InputRowsElement element = batch.inputs.get(rowsBlock.fullId);

            IndexRange range = new IndexRange(rowsBlock.startIdx, rowsBlock.endIdx);
            // Ranges of several blocks of one input merge into one span, while window removal
            // bounds and size keep the last block's values.
            element.range = (element.range == null) ? range : element.range.merge(range);
            element.removeFromWindowAtBeginning = rowsBlock.removeFromWindowAtBeginning;
            element.removeFromWindowAtEnd = rowsBlock.removeFromWindowAtEnd;
            // Initial window-fill blocks still move the range and offsets but add no rows.
            if (!rowsBlock.noProcess) {
                element.rows.addAll(rowsBlock.rows);
            }
            element.windowSize = rowsBlock.windowSize;
            // Later blocks overwrite earlier ones, so each input ends at its newest offset.
            current.offsets.put(rowsBlock.fullId, rowsBlock.offset);
        }
        current.idx += 1;
        batch.checkpoint = new FunctionCheckpoint(current);
        logger.info("Read up to current=" + JSON.json(current));

        return batch;
    }

    /**
     * Must be called once, after construction; Thread.start throws if repeated.
     */
    public void startPull() {
        for (RowsPullingThread pullThread : pullThreads) {
            pullThread.start();
        }
    }

    /**
     * Idempotent through closed; each thread's puller gets closed, which also ends its pull loop.
     */
    public void stopPull() {
        logger.info("Stop pull closed=" + closed + " on " + this);
        if (closed) {
            return;
        }

        closed = true;
        for (RowsPullingThread pullThread : pullThreads) {
            pullThread.stopThreadPull();
        }
    }

    /**
     * Same as stopPull but first runs notifyError; called by a pull thread on failure, and does
     * nothing if already closed.
     */
    public void errorPull() {
        logger.info("Stop pull closed=" + closed + " on " + this);
        if (closed) {
            return;
        }

        closed = true;
        if (notifyError != null) {
            notifyError.run();
        }
        for (RowsPullingThread pullThread : pullThreads) {
            pullThread.stopThreadPull();
        }
    }

    /**
     * True only when every input's puller is Replayable and its last stored offset compares at or
     * past the current one; a non-replayable input makes it false, and with no inputs it is true.
     */
    @Override
    public boolean lastStoredIsPastCurrent(FunctionCheckpoint last, FunctionCheckpoint current) {
        int count = 0;
        for (RowsPullingThread t : pullThreads) {
            JsonElement ta = last.offsets.getOrDefault(t.fullId, null);
            JsonElement tb = current.offsets.getOrDefault(t.fullId, null);

            if (t.lastStoredIsPastCurrent(ta, tb)) {
                count++;
            }
        }
        return count == pullThreads.size();
    }

    /**
     * Pulls one streaming endpoint through every gate in order, numbering its rows and feeding the
     * input's window if any.
     */
    private class RowsPullingThread extends Thread {
        private final String fullId;
        private final Schema schema;

        private final StreamingEndpointSimplePuller puller;
        private final StreamColumnFactory cf;
        private final RowsWindow rowsWindow;

        private volatile boolean closed = false;
        /**
         * Running row index for this input, shared by the window fill and every gate, so indexes
         * never restart.
         */
        private long idx = 0;

        public RowsPullingThread(AuthCtx authCtx, StreamingEndpoint streamingEndpoint, FunctionStreamingFeedParams.Consumption consumptionParams) throws Exception {
            super("rows-pull-thread-" + streamingEndpoint.getFullId());
            this.fullId = streamingEndpoint.getFullId();
            this.schema = streamingEndpoint.schema;

            this.cf = new StreamColumnFactory();
            this.puller = StreamingEndpointsRegistry.getMeta(streamingEndpoint).getSimplePuller(authCtx, streamingEndpoint, false);

            // A windowed replayable input starts at Replayable.BOS so history before the first
            // checkpoint can fill the window; others start at the first gate's start offset.
            if (consumptionParams.windowEnabled && (puller instanceof Replayable)) {
                puller.init(cf, new StreamRowWithTimestampFactory(), schema, Replayable.BOS);
                rowsWindow = new RowsWindow(consumptionParams.windowSize, consumptionParams.windowUnit);
            } else {
                puller.init(cf, new StreamRowWithTimestampFactory(), schema, checkpointGates.get(0).start.offsets.get(fullId));
                rowsWindow = null;
            }
        }

        public boolean lastStoredIsPastCurrent(JsonElement ta, JsonElement tb) {
            if (puller instanceof Replayable) {
                return ((Replayable)puller).compareOffsets(ta, tb) >= 0;
            }
            return false; // Offsets of a non-replayable puller cannot be compared
        }

        /**
         * Order per gate is start barrier, bounded pull, end barrier, marker; every thread must
         * follow it, or the barriers of the other threads wait for it. Any failure calls
         * errorPull, and the finally block closes this puller on every exit.
         */
        @Override
        public void run() {
            try {
                if (rowsWindow != null) {
                    logger.info(this.fullId + " - Start window pull");
                    // Window fill stops at the first gate's start offset, or at Replayable.EOS
                    // when that gate holds no offset for this input.
                    JsonElement limit = checkpointGates.get(0).start.offsets.get(fullId);
                    puller.setLimit(limit == null ? Replayable.EOS : limit);
                    // Blocks go to the first gate's queue marked noProcess, so the consumer
                    // updates windows and offsets without processing the rows.
                    pullFrom(this.puller, checkpointGates.get(0), true /* initial window fill*/);
                }

                for (int i=0; i<checkpointGates.size(); i++) {
                    FunctionCheckpointGate gate = checkpointGates.get(i);
                    gate.startBarrier.await();
                    logger.info(this.fullId + " - Tripped the start barrier for " + JSON.json(gate.start));

                    // A null limit, as in the open-ended last gate, leaves the pull unbounded.
                    JsonElement limit = null;
                    if (gate.end != null) {
                        limit = gate.end.offsets.get(fullId);
                        // A replayable input absent from the end checkpoint reads to
                        // Replayable.EOS.
                        if (limit == null && puller instanceof Replayable) {
                            limit = Replayable.EOS;
                        }
                    }

                    // A non-replayable input cannot replay a bounded gate: it reads nothing there,
                    // but still passes the end barrier and posts its end marker.
                    if (limit == null || puller instanceof Replayable) {
                        puller.setLimit(limit);

                        try {
                            pullFrom(this.puller, gate, false);
                        } catch (StreamDoneException e) {
                            logger.info("Done stream " + fullId);
                        }
                    }

                    gate.endBarrier.await();
                    logger.info(this.fullId + " - Tripped the end barrier for " + JSON.json(gate.start));
                    // Posted after the barrier, so passed is already set when the consumer counts
                    // this marker.
                    gate.queue.put(new InputRowsBlock(null, null, idx)); // placeholder for pass-completed tracking
                }
            } catch (Exception e) {
                logger.error("Failed to read input streaming data", e);
                errorPull();
                return;
            } finally {
                stopThreadPull();
            }
        }

        /**
         * Loops until closed or until next returns null, which ends the current limit; each call
         * becomes one queued block.
         */
        private void pullFrom(StreamingEndpointSimplePuller puller, FunctionCheckpointGate gate, boolean initialWindowPull) throws Exception {
            while (!closed) {
                StreamingEndpointSimplePuller.RowsPulled pulled = puller.next();
                if (pulled == null) {
                    break;
                }
                if (logger.isTraceEnabled()) {
                    logger.trace("Pulled " + pulled.rows.size() + " rows in " + this.fullId);
                }

                InputRowsBlock rowsBlock = new InputRowsBlock(this.fullId, pulled.state, idx);
                // Rows read during window fill are flagged so takeRowsToProcess skips them.
                rowsBlock.noProcess = initialWindowPull;

                if (rowsWindow != null) {
                    // Computed before this batch's rows are added, from the newest timestamp
                    // already in the window.
                    rowsBlock.removeFromWindowAtBeginning = rowsWindow.startBatch();
                }

                for (Row row : pulled.rows) {
                    List<String> cells = rowToCells(row);
                    // idx increments per row, so consecutive blocks hold adjacent index ranges.
                    InputRow inputRow = new InputRow().withIndex(idx++).withCells(cells);
                    if (row instanceof RowWithTimestamp) {
                        inputRow.withTimestamp(((RowWithTimestamp) row).getTimestamp());
                    }
                    rowsBlock.withRow(inputRow);
                    // Rows without a positive timestamp are never put in the window.
                    if (rowsWindow != null && inputRow.ts > 0) {
                        rowsWindow.add(inputRow);
                    }
                }

                if (rowsWindow != null) {
                    rowsBlock.removeFromWindowAtEnd = rowsWindow.endBatch();
                    rowsBlock.windowSize = rowsWindow.windowSize;
                }

                // The ack runs before the block is queued, so a full queue does not delay it.
                if(pulled.ack != null){
                    pulled.ack.run();
                }
                gate.queue.put(rowsBlock);
            }
        }

        /**
         * Reads cells in schema column order through the column factory used to init the puller.
         */
        private List<String> rowToCells(Row row) {
            List<String> cells = Lists.newArrayList();
            for (SchemaColumn sc : schema.columns) {
                cells.add(row.get(cf.column(sc.getName())));
            }
            return cells;
        }

        /**
         * Idempotent; close failures are only logged, so stopping continues for other threads.
         */
        public void stopThreadPull() {
            if (closed) {
                return;
            }
            closed = true;
            try {
                puller.close();
            } catch (Exception e) {
                logger.warn("Failed to stop puller", e);
            }
        }
    }

    /**
     * Time window of an input: keeps rows within windowSize milliseconds of the batch and reports
     * the timestamps below which rows can be dropped.
     */
    private static class RowsWindow {
        public final long windowSize;

        public List<InputRow> contents = Lists.newArrayList();
        public long minTsInBatch;

        /**
         * Size is at least 1 and the unit defaults to SECOND; e.g. 5 MINUTE gives 300000 ms. MONTH
         * and YEAR are rejected.
         */
        public RowsWindow(int size, WindowRecipePayloadParams.DateDiffUnit unit) {
            size = Math.max(1, size);
            unit = unit == null ? WindowRecipePayloadParams.DateDiffUnit.SECOND : unit;
            switch (unit) {
                case SECOND: windowSize = 1000l * size; break;
                case MINUTE: windowSize = 60_000l * size; break;
                case HOUR: windowSize = 60_000l * 60l * size; break;
                case DAY: windowSize = 60_000l * 60 * 24l * size; break;
                case WEEK: windowSize = 60_000l * 60 * 24 * 7l * size; break;
                case MONTH:
                case YEAR: throw new IllegalArgumentException("Unit " + unit + " is too large to be used as window");
                default: throw new IllegalArgumentException("Unknown unit " + unit);
            }
        }

        /**
         * contents are sorted after each endBatch, so the last row has the newest timestamp; e.g.
         * newest 100000 with window 60000 returns 40000. An empty window returns minus windowSize.
         */
        public long startBatch() {
            minTsInBatch = 0;
            long maxTs = contents.isEmpty() ? 0 : contents.get(contents.size() - 1).ts;
            return maxTs - windowSize; // everything below this ts can be removed
        }

        /**
         * minTsInBatch stays 0 until the first timestamped row of the batch.
         */
        public void add(InputRow row) {
            if (row.ts <= 0) {
                return;
            }
            contents.add(row);
            if (minTsInBatch == 0 || row.ts < minTsInBatch) {
                minTsInBatch = row.ts;
            }
        }

        /**
         * Drops rows older than the oldest timestamp added in this batch minus windowSize; e.g.
         * 100000 and 60000 give 40000, dropping ts 30000 and keeping 40000. A batch with no
         * timestamped rows gives minus windowSize and drops nothing.
         */
        public long endBatch() {
            long min = minTsInBatch - windowSize;
            contents.sort(Comparator.comparingLong(a -> a.ts));
            int p = 0;
            while (p < contents.size() && contents.get(p).ts < min) {
                p++;
            }
            List<InputRow> nContents = Lists.newArrayList();
            for (int i=p; i<contents.size(); i++) {
                nContents.add(contents.get(i));
            }
            contents = nContents;
            return min;
        }
    }
}
