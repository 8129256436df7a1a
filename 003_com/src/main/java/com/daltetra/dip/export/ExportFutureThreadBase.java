/*
 * Runs an export as a future task in which rows emitted into one shared stream are forwarded into
 * a single bidirectional stream that another side reads. SharedState coordinates the two sides:
 * the schema is published through setSchema while waitForSchema blocks until it is non-null, and
 * failures, finished flags and input size are kept under the state's own lock. MonitoredForwarder
 * sits in front of the stream, counting non-null rows and noting whether any row, end marker or
 * cancellation has been seen. terminateSlaveThreads interrupts both worker threads repeatedly
 * until neither is alive, and the result objects pair a success flag with the serialized warnings.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datasets.UniversalSingleThreadPuller;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;

public abstract class ExportFutureThreadBase extends SimpleFutureThread<ExportFutureThreadBase.ExportResult> {
    private static DKULogger logger = DKULogger.getLogger("dku.export.thread");

    /**
     * State shared between the input and output sides; every accessor except waitForSchema
     * synchronizes on this instance, so flags and exceptions set by one thread are visible to the
     * other.
     */
    protected class SharedState {
        private Schema schema = null;
        /**
         * Separate monitor for the schema, so a thread blocked in waitForSchema does not hold the
         * SharedState lock and the other synchronized accessors stay usable while it waits.
         */
        private final Object schemaCV = new Object();
        private Exception inputException;
        private Exception outputException;
        private boolean outputFinished;
        private boolean inputFinished;
        private boolean inputInitialized; // not authoritative: may not be initialized even it started sending rows
        private long inputSize = -1; // -1 means size unknown

        /**
         * Rows written through monitoredOutputStream end up in this stream, which getInputStream
         * hands out for reading.
         */
        private UniversalSingleThreadPuller.Stream bidirectionnalStream = new UniversalSingleThreadPuller.Stream();
        MonitoredForwarder monitoredOutputStream = new MonitoredForwarder(bidirectionnalStream);
        ColumnFactory cf = new StreamColumnFactory(); // don't use a dataset-based column factory as we want to keep the column
                                                      // ids from the source dataset (don't want aliases and reordering)

        public Schema waitForSchema() throws InterruptedException {
            synchronized (schemaCV) {
                // The loop rechecks after each wake-up, so spurious wake-ups are absorbed, and a
                // null passed to setSchema leaves waiters blocked.
                while (schema == null) {
                    schemaCV.wait();
                }
            }
            return schema;
        }

        public synchronized void setSchema(Schema schema) {
            // Lock order is SharedState first, then schemaCV; waitForSchema only ever takes
            // schemaCV, so the two cannot deadlock each other.
            synchronized (schemaCV) {
                this.schema = schema;
                schemaCV.notifyAll();
            }
        }

        /**
         * Rethrows the recorded exception itself rather than wrapping it, so callers see the
         * original type and stack trace.
         */
        protected void propagateFailureIfAny() throws Exception {
            if (getInputException() != null) {
                // Input wins over output (output can fail because of input)
                throw getInputException();
            } else if (getOutputException() != null) {
                throw getOutputException();
            }
        }

        public synchronized ProcessorOutput getOutputStream() {
            return monitoredOutputStream;
        }

        public synchronized RowInputStream getInputStream() {
            return bidirectionnalStream;
        }

        /**
         * The number of records written by the output
         */
        public synchronized long getNbRecords() {
            return monitoredOutputStream.getNbRecords();
        }

        public synchronized void setInputFailed(Exception exception) {
            this.inputException = exception;
        }

        public synchronized void setOutputFailed(Exception exception) {
            this.outputException = exception;
        }

        public synchronized Exception getOutputException() {
            return outputException;
        }

        public synchronized Exception getInputException() {
            return inputException;
        }

        public synchronized void setOutputFinished() {
            outputFinished = true;
        }

        public synchronized void setInputFinished() {
            inputFinished = true;
        }

        public synchronized long getInputSize() {
            return inputSize;
        }

        /**
         * Both sides must have reported completion; one finished side alone returns false.
         */
        public synchronized boolean isExportFinished() {
            return inputFinished && outputFinished;
        }

        public synchronized boolean isInputInitialized() {
            return inputInitialized;
        }

        
        /**
         * Stricter than isInputInitialized: the forwarder must also have seen a row, the end of
         * the stream or a cancellation.
         */
        public synchronized boolean isInputInitializedAndStarted() {
            return inputInitialized && monitoredOutputStream != null && monitoredOutputStream.isConsideredAsStarted();
        }
       /**
        * Records the size together with the flag; callers pass -1 when the size is unknown.
        */
       public synchronized void setInputInitialized(long inputSize) {
            this.inputInitialized = true;
            this.inputSize = inputSize;
        }
    }

    /**
     * Forwarding output that observes the traffic passing through; its flags are volatile because
     * they are read from other threads without a lock.
     */
    protected class MonitoredForwarder extends FilteringProcessorOutput {
        private volatile boolean firstRowReceived;
        private volatile boolean emittedLastRow;
        private volatile boolean cancelled;

        public MonitoredForwarder(ProcessorOutput downstream) {
            super(downstream);
        }

        public boolean isConsideredAsStarted() {
            // received row, finished or cancellation
            return firstRowReceived || emittedLastRow || cancelled;
        }

        private volatile long nbRecords = 0;

        @Override
        public void emitRow(Row row) throws Exception {
            // Set before forwarding and even for a null row, so a null row still marks the stream
            // as started.
            firstRowReceived = true;
            downstream.emitRow(row);
            // Null rows are forwarded but not counted: emitting two rows and then a null gives a
            // count of 2.
            if (row != null) {
                nbRecords++;
            }
        }

        @Override
        public void lastRowEmitted() throws Exception {
            // A second call throws before reaching downstream, so the end of stream is forwarded
            // at most once.
            if (emittedLastRow) {
                throw new RuntimeException("lastRowEmitted() called multiple times");
            }
            emittedLastRow = true;
            super.lastRowEmitted();
        }

        public long getNbRecords() {
            return nbRecords;
        }

        public boolean isLastRowEmitted() {
            return emittedLastRow;
        }
    }

    protected final SharedState state = new SharedState();
    protected final FuturePayload futurePayload;
    protected final WarningsContext warningsContext;

    /**
     * Builds the task description from the export source as target, an "export" action and the
     * export id as an extra.
     */
    public static FuturePayload buildFuturePayload(ExportInput input, String exportId) {
        FuturePayload fp = new FuturePayload();
        fp.targets.add(input.getSource());
        fp.action = "export";
        fp.displayName = "Running export";
        fp.withExtra("exportId", exportId);
        return fp;
    }

    public ExportFutureThreadBase(AuthCtx user, ExportInput input, String exportId) {
        super(user);
        this.futurePayload = buildFuturePayload(input, exportId);
        this.warningsContext = new WarningsContext();
    }

    @Override
    public FuturePayload getPayload() {
        return futurePayload;
    }

    protected void saveStatus(ExportStatus status) throws IOException {
        SpringUtils.getBean(ExportDAO.class).writeStatus(status);
    }

    /**
     * Task outcome: success flag plus the warnings gathered in warningsContext.
     */
    public static class ExportResult {
        boolean isSuccess;
        WarningsContext.SerializedWarnings warnings;
    }

    protected ExportResult getResultOK() {
        ExportResult result = new ExportResult();
        result.isSuccess = true;
        // Warnings are read when the result is built, so warnings added later are not included.
        result.warnings = warningsContext.getOutput();
        return result;
    }

    protected ExportResult getResultNOK() {
        ExportResult result = new ExportResult();
        result.isSuccess = false;
        result.warnings = warningsContext.getOutput();
        return result;
    }

    /**
     * Often sensitive to bugs: killing the called thread leads to leaks
     * 
     * @param inputThread
     * @param outputThread
     */
    protected void terminateSlaveThreads(Thread inputThread, Thread outputThread) {
        try {
            // Send interrupt on both, as the input thread can write a failure
            // to the output, making the output fail
            long waitTime = 200;
            // Keeps interrupting until both threads have exited; the pause grows 200, 300, 450 ms
            // and so on, capped at 20000 ms.
            while (inputThread.isAlive() || outputThread.isAlive()) {
                if (inputThread.isAlive()) {
                    logger.debug("Kill export input thread");
                    inputThread.interrupt();
                }
                if (outputThread.isAlive()) {
                    logger.debug("Kill export output thread");
                    outputThread.interrupt();
                }
                Thread.sleep(waitTime);
                waitTime = (long) Math.min(1.5 * waitTime, 20000);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the worker threads may still be running
            // at this point.
            Thread.currentThread().interrupt();
            logger.warn("Export thread interrupted while terminating. Possible resource leak.");
        }
    }
}
