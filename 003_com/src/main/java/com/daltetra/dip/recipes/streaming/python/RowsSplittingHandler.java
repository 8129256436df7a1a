/*
 * Splits each input batch pulled from the pulling handler into up to nbChunks chunks that worker
 * threads take from a shared queue, then merges their results back, batch by batch in pull order,
 * before handing them to the pushing handler. A ToProcessingThread builds the chunks and registers
 * an InProcess entry for each batch in a queue bounded by pipelineDepth, so pulling blocks once
 * that many batches are in flight. Workers report each chunk result through giveProcessed, which
 * marks an entry done once it has one result per chunk. A FromProcessedThread waits on the
 * processing monitor, drains finished entries from the head of that queue and merges them. The
 * lastRows map keeps recent rows of windowed inputs so workers can fetch window rows by index
 * range; each merge trims it and records the trim points for the chunks of later batches.
 */
package com.daltetra.dip.recipes.streaming.python;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.recipes.streaming.python.RowsPullingHandler.IndexRange;
import com.daltetra.dip.recipes.streaming.python.RowsPullingHandler.InputRow;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class RowsSplittingHandler {
    /**
     * Upper bound on chunks per batch; a batch with fewer rows gets one chunk per row, and 1 skips
     * splitting entirely.
     */
    private final int nbChunks;

    private final RowsPullingHandler rowsPullingHandler;
    private final RowsPushingHandler rowsPushingHandler;
    private final Runnable notifyError;

    /**
     * Its keys pick the inputs whose rows are kept in lastRows.
     */
    private final Map<String, Long> windowDefinitions;

    private static class InputRowWithFullId {
        public InputRowWithFullId(String fullId, InputRow row) {
            this.row = row;
            this.fullId = fullId;
        }

        private InputRow row;
        private String fullId;
    }

    public static class OutputRowsBatch {
        public Map<String, List<List<Object>>> rows = Maps.newHashMap();
        
        public FunctionCheckpoint checkpoint;
        
        public int split, index;
    }

    public static class InputRowsElement {
        public IndexRange range;
        public List<InputRow> rows = Lists.newArrayList();
        public long removeFromWindowAtBeginning, removeFromWindowAtEnd, windowSize;
    }

    public static class InputWindowElement {
        public List<InputRow> rows = Lists.newArrayList();
    }
    
    public static class InputRowsBatch {
        public Map<String, InputRowsElement> inputs = Maps.newHashMap();
        
        public FunctionCheckpoint checkpoint;
        
        public int split, index;
    }

    public static class InputWindowBatch {
        public Map<String, InputWindowElement> windows = Maps.newHashMap();
    }

    /**
     * Tracks one batch from splitting to merging; index matches the index of its chunks and of
     * their results.
     */
    public class InProcess {
        public int index;
        
        public FunctionCheckpoint current;
        public int splitCount;
        public List<OutputRowsBatch> processed = Lists.newArrayList();
        public Map<String, Long> removeFromWindowAtEnd = Maps.newHashMap();
        /**
         * Set under the processing monitor and read by getBatchDone without it.
         */
        public volatile boolean done;
    }

    /**
     * Chunks waiting for a worker; workers may also put a chunk back through returnChunk.
     */
    private final LinkedBlockingQueue<InputRowsBatch> chunks = new LinkedBlockingQueue<InputRowsBatch>();
    /**
     * Per input, the rows kept for window lookups; guarded by its own monitor since workers, the
     * splitting thread and the merging thread all touch it.
     */
    private final Map<String, List<InputRow>> lastRows = Maps.newHashMap();

    /**
     * Monitor guarding the processed lists and done flags; FromProcessedThread waits on it and is
     * woken by every completion or stop.
     */
    private final Object processing = new Object();
    private final LinkedBlockingQueue<InProcess> inProcess;

    private final ToProcessingThread toProcessing = new ToProcessingThread();
    private final FromProcessedThread fromProcessed = new FromProcessedThread();

    // removeFromWindowAtEnd values of the batches already ended, used as
    // removeFromWindowAtBeginning for the chunks of the following batches
    private final Map<String, Long> firstRemoveFromWindowAtBeginning = Maps.newHashMap();

    public RowsSplittingHandler(int nbChunks, int pipelineDepth, RowsPullingHandler rowsPullingHandler, RowsPushingHandler rowsPushingHandler, Runnable notifyError) {
        logger.info("Split with pipelineDepth=" + pipelineDepth + " and nbChunks=" + nbChunks);
        this.nbChunks = nbChunks;
        inProcess = new LinkedBlockingQueue<InProcess>(pipelineDepth);
        this.rowsPullingHandler = rowsPullingHandler;
        this.rowsPushingHandler = rowsPushingHandler;
        this.notifyError = notifyError;
        this.windowDefinitions = rowsPullingHandler.getWindowDefinitions();
    }

    public void startSplit() {
        toProcessing.start();
        fromProcessed.start();
    }

    public boolean startInitIfNeeded() throws InterruptedException {
        return rowsPushingHandler.startInitIfNeeded();
    }

    public void notifyInit(boolean done) {
        rowsPushingHandler.notifyInit(done);
    }

    public void waitForInitDone() throws InterruptedException {
        rowsPushingHandler.waitForInitDone();
    }

    public void waitForAllPushThreadsStarted() throws InterruptedException {
        rowsPushingHandler.waitForAllPushThreadsStarted();
    }

    public InputRowsBatch getChunk() throws InterruptedException {
        return chunks.take();
    }

    public void returnChunk(InputRowsBatch chunk) throws InterruptedException {
        chunks.put(chunk);
    }

    /**
     * Pulls one batch, builds its chunks, updates the window rows and registers the batch before
     * any chunk is visible to workers; returns null when the pulling handler returns null.
     */
    public InProcess startBatch(int index) throws InterruptedException {
        final InProcess ret = new InProcess();
        
        InputRowsBatch inputBatch = rowsPullingHandler.takeRowsToProcess();

        if (inputBatch == null) {
            // Before reporting end of input, an empty batch with no inputs and no checkpoint is
            // queued for the workers.
            chunks.put(new InputRowsBatch());
            return null;
        }

        ret.current = inputBatch.checkpoint;
        ret.index = index;

        if (logger.isTraceEnabled()) {
            logger.trace("  + " + inputBatch.inputs.keySet().stream()
                    .map(k -> k + " -> " + inputBatch.inputs.get(k).rows.size())
                    .collect(Collectors.joining(", ")));
        }

        List<InputRowsBatch> newChunks = Lists.newArrayList();

        // With a single chunk the pulled batch is forwarded as is, keeping its own window fields
        // and ranges.
        if (nbChunks == 1) {
            ret.splitCount = 1;
            inputBatch.split = 0;
            inputBatch.index = ret.index;
            newChunks.add(inputBatch);
        } else {
            List<InputRowWithFullId> allRows = Lists.newArrayList();
            for (Entry<String, InputRowsElement> input : inputBatch.inputs.entrySet()) {
                for (InputRow row : input.getValue().rows) {
                    allRows.add(new InputRowWithFullId(input.getKey(), row));
                }
            }
            // Rows of all inputs are merged into one order by timestamp, then index, then input
            // id, so each chunk covers a contiguous slice of that order.
            Collections.sort(allRows, new Comparator<InputRowWithFullId>() {
                @Override
                public int compare(InputRowWithFullId a, InputRowWithFullId b) {
                    long d = (a.row.ts - b.row.ts);
                    if (d < 0)
                        return -1;
                    if (d > 0)
                        return 1;
                    d = (a.row.idx - b.row.idx);
                    if (d < 0)
                        return -1;
                    if (d > 0)
                        return 1;
                    return a.fullId.compareTo(b.fullId);
                }
            });

            final int N = allRows.size();
            // With zero rows this is 0, so no chunk is made and addToInProcess marks the batch
            // done at once.
            ret.splitCount = Math.min(N, nbChunks);

            final Map<String, Long> firstRemoveFromWindowAtBeginning = Maps.newHashMap();
            // Snapshot taken under the lock because endBatch updates the shared map from the
            // merging thread.
            synchronized (RowsSplittingHandler.this.firstRemoveFromWindowAtBeginning) {
                firstRemoveFromWindowAtBeginning.putAll(RowsSplittingHandler.this.firstRemoveFromWindowAtBeginning);
            }

            for (int i = 0; i < ret.splitCount; i++) {
                InputRowsBatch chunk = new InputRowsBatch();
                chunk.split = i;
                chunk.index = ret.index;
                chunk.checkpoint = inputBatch.checkpoint;

                for (Entry<String, InputRowsElement> input : inputBatch.inputs.entrySet()) {
                    InputRowsElement element = new InputRowsElement();
                    String fullId = input.getKey();
                    // Every chunk of the batch starts from the trim point left by the latest
                    // merged batch, falling back to the pulled value; the end trim is applied per
                    // batch in endBatch, so chunks carry 0.
                    element.removeFromWindowAtBeginning = firstRemoveFromWindowAtBeginning.getOrDefault(fullId, input.getValue().removeFromWindowAtBeginning);
                    element.removeFromWindowAtEnd = 0;
                    chunk.inputs.put(fullId, element);
                }
                // Integer division spreads rows evenly: with N=10 and 3 chunks the slices are
                // [0,3), [3,6) and [6,10).
                int startRowNb = N * i / ret.splitCount;
                int endRowNb = N * (i + 1) / ret.splitCount;
                for (int k = startRowNb; k < endRowNb; k++) {
                    InputRowWithFullId added = allRows.get(k);
                    chunk.inputs.get(added.fullId).rows.add(added.row);
                }

                // Each input's range is the min and max idx of its rows in this chunk; inputs with
                // no rows in the chunk keep a null range.
                for (InputRowsElement input : chunk.inputs.values()) {
                    if (!input.rows.isEmpty()) {
                        long startIdx = input.rows.get(0).idx;
                        long endIdx = input.rows.get(0).idx;
                        for (InputRow row : input.rows) {
                            startIdx = Math.min(startIdx, row.idx);
                            endIdx = Math.max(endIdx, row.idx);
                        }
                        input.range = new IndexRange(startIdx, endIdx);
                    }
                }
                newChunks.add(chunk);
            }
        }

        // The batch's rows are added to the window store before its chunks are queued, so a
        // worker's getWindowForRanges call already sees them; they are trimmed only when the batch
        // is merged.
        synchronized (lastRows) {
            for (String fullId : windowDefinitions.keySet()) {
                InputRowsElement elem = inputBatch.inputs.get(fullId);
                List<InputRow> rows = lastRows.getOrDefault(fullId, new ArrayList<InputRow>());
                if (elem.removeFromWindowAtEnd > 0) {
                    ret.removeFromWindowAtEnd.put(fullId, elem.removeFromWindowAtEnd);
                }
                rows.addAll(elem.rows);
                lastRows.put(fullId, rows);
            }
        }

        // Registering first lets giveProcessed find the entry for any chunk result; put blocks
        // while pipelineDepth batches are still being merged.
        addToInProcess(ret);

        for (InputRowsBatch chunk : newChunks) {
            chunks.put(chunk);
        }
        
        return ret;
    }

    private void addToInProcess(InProcess b) throws InterruptedException {
        inProcess.put(b);
        // A batch without chunks gets no results, so nothing else would ever mark it done.
        if (b.splitCount == 0 && b.processed.isEmpty()) {
            synchronized (processing) {
                b.done = true;
                processing.notifyAll();
            }
        }
    }

    /**
     * Adds a worker's chunk result to the in-flight batch with the same index; a result whose
     * index matches no entry is ignored.
     */
    public void giveProcessed(OutputRowsBatch batch) {
        if (logger.isTraceEnabled()) {
            logger.trace("  <- batch " + batch.index + " / " + batch.split);
        }
        synchronized (processing) {
            for (InProcess input : inProcess) {
                if (input.index != batch.index) {
                    continue;
                }
                input.processed.add(batch);
                // Completion counts results received against splitCount.
                if (input.processed.size() == input.splitCount) {
                    input.done = true;
                    if (logger.isTraceEnabled()) {
                        logger.trace("    done " + batch.index);
                    }
                    processing.notifyAll();
                }
                break;
            }
        }
    }

    /**
     * Only the head of the queue is checked, so a finished batch waits behind an unfinished
     * earlier one and batches are merged in pull order.
     */
    public InProcess getBatchDone() throws Exception {
        InProcess input = inProcess.peek();
        if (input != null && input.done) {
            return inProcess.poll();
        } else {
            return null;
        }
    }

    public boolean endBatch(InProcess input) throws Exception {
        // Sorting by split number restores the row order of the split, since results arrive in any
        // order.
        Collections.sort(input.processed, new Comparator<OutputRowsBatch>() {
            @Override
            public int compare(OutputRowsBatch a, OutputRowsBatch b) {
                return a.split - b.split;
            }
        });

        OutputRowsBatch output = new OutputRowsBatch();
        output.checkpoint = input.current;
        for (OutputRowsBatch chunk : input.processed) {
            for (Map.Entry<String, List<List<Object>>> rows : chunk.rows.entrySet()) {
                String fullId = rows.getKey();
                List<List<Object>> l = output.rows.getOrDefault(fullId, new ArrayList<>());
                l.addAll(rows.getValue());
                output.rows.put(fullId, l);
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("  + " + output.rows.keySet().stream()
                    .map(k -> k + " -> " + output.rows.get(k).size())
                    .collect(Collectors.joining(", ")));
        }
        // Pushed before the window store is trimmed.
        rowsPushingHandler.giveRowsToProcess(output);

        synchronized (lastRows) {
            for (String fullId : input.removeFromWindowAtEnd.keySet()) {
                long minTs = input.removeFromWindowAtEnd.get(fullId);
                List<InputRow> filtered = Lists.newArrayList();
                for (InputRow row : lastRows.getOrDefault(fullId, new ArrayList<InputRow>())) {
                    // Rows older than the batch's end trim point are dropped; rows with a
                    // timestamp equal to it are kept.
                    if (row.ts >= minTs) {
                        filtered.add(row);
                    }
                }
                lastRows.put(fullId, filtered);
            }
        }

        synchronized (this.firstRemoveFromWindowAtBeginning) {
            // Later batches start their chunks from these values in startBatch.
            this.firstRemoveFromWindowAtBeginning.putAll(input.removeFromWindowAtEnd);
        }

        return true;
    }

    /**
     * Returns, for each requested input, the stored rows whose idx lies in the range, both ends
     * included; an input with nothing stored gets an empty element.
     */
    public Map<String, RowsSplittingHandler.InputWindowElement> getWindowForRanges(Map<String, IndexRange> ranges) {
        HashMap<String, InputWindowElement> windows = Maps.newHashMap();
        for (Entry<String, IndexRange> window : ranges.entrySet()) {
            String fullId = window.getKey();
            IndexRange range = window.getValue();
            InputWindowElement elem = new InputWindowElement();
            synchronized (lastRows) {
                for (InputRow row : lastRows.getOrDefault(fullId, new ArrayList<InputRow>())) {
                    if (row.idx >= range.start && row.idx <= range.end) {
                        elem.rows.add(row);
                    }
                }
            }
            windows.put(fullId, elem);
        }
        return windows;
    }

    public Map<String, Schema> getInputSchemas() {
        return rowsPullingHandler.getSchemas();
    }

    public Map<String, Schema> getOutputSchemas() throws IOException {
        return rowsPushingHandler.getSchemas();
    }

    public Map<String, Long> getWindowDefinitions() {
        return rowsPullingHandler.getWindowDefinitions();
    }

    private volatile boolean closed;

    /**
     * Only the first stop or error call takes effect; it wakes the merging thread and interrupts
     * the splitting thread, which may be blocked on a queue.
     */
    public void stopSplit() {
        logger.info("Stop split closed=" + closed + " on " + this);
        if (closed)
            return;
        closed = true;
        synchronized (processing) {
            processing.notifyAll();
        }
        toProcessing.interrupt();
    }

    /**
     * Unlike stopSplit it also interrupts the merging thread and then runs the error callback
     * once.
     */
    public void errorSplit() {
        logger.info("Stop split closed=" + closed + " on " + this);
        if (closed)
            return;
        closed = true;
        synchronized (processing) {
            processing.notifyAll();
        }
        toProcessing.interrupt();
        fromProcessed.interrupt();

        if (notifyError != null) {
            notifyError.run();
        }
    }

    public class ToProcessingThread extends Thread {
        public ToProcessingThread() {
            super("split-to-processing");
        }
        public void run() {
            try {
                // Batch indexes start at 0 and rise by one per pulled batch, which is how results
                // are matched to their InProcess entry.
                int readIndex = 0;
                while (!closed) {
                    InProcess b = startBatch(readIndex++);
                    // End of input stops only this thread; the merging thread keeps running until
                    // a stop or an error.
                    if (b == null) {
                        logger.info("Splitting done");
                        return;
                    }
                    if (logger.isTraceEnabled()) {
                        logger.trace("startBatch " + b.index + " / " + b.splitCount);
                    }
                }
                stopSplit();
            } catch (Exception e) {
                logger.error("Failed to produce input data splits", e);
                errorSplit();
            }
        }
    }

    public class FromProcessedThread extends Thread {
        public FromProcessedThread() {
            super("split-from-processed");
        }
        public void run() {
            try {
                while (!closed) {
                    List<InProcess> done = Lists.newArrayList();
                    synchronized (processing) {
                        // Entries are collected under the monitor, and waiting happens only when
                        // none is ready and the handler is still open.
                        for (InProcess input = getBatchDone(); input != null; input = getBatchDone()) {
                            if (logger.isTraceEnabled()) {
                                logger.trace("endBatch " + input.index);
                            }
                            done.add(input);
                        }
                        if (done.isEmpty() && !closed) {
                            processing.wait();
                        }
                    }
                    // Merging happens outside the monitor so giveProcessed is not blocked while
                    // rows are pushed.
                    for (InProcess input : done) {
                        endBatch(input);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to merge processed data splits", e);
                errorSplit();
            } finally {
                // After an error closed is already set, so this call returns at once.
                stopSplit();
            }
        }

    }
    
    private static Logger logger = Logger.getLogger("dip.streaming.function.rows.split");
}
