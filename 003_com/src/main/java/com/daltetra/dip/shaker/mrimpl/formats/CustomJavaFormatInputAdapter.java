/*
 * Reads files in a Hadoop job through a custom Java format extractor, handing rows to the
 * framework one at a time. The constructor copies the dataset's format type, params, schema and
 * project key. createRecordReader builds the extractor from the registered format meta, so
 * loadDependencies with ".input" must have run first. Each reader starts a background thread that
 * pushes extracted rows into a queue bounded at 100, and nextKeyValue takes them on the task
 * thread. A shared poison row marks the end, and a cancelled flag turns an extractor failure into
 * an IOException for the reader. Files are never split, so each reader sees a whole file.
 */
package com.daltetra.dip.shaker.mrimpl.formats;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRow;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.custom.CustomJavaFormatExtractor;
import com.daltetra.dip.formats.custom.CustomJavaFormatMeta;
import com.daltetra.dip.formats.custom.CustomJavaFormatParams;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.shaker.mrimpl.models.DatasetConfig;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.log4j.Logger;

/**
 * Keys are always null; each value wraps one extracted row together with the column and row
 * factories given to the constructor.
 */
public class CustomJavaFormatInputAdapter extends FileInputFormat<Void, RowWithFactories> {

    private final CustomJavaFormatParams formatParams;
    private final String formatType;
    private final Schema inputSchema;

    private final WarningsContext warningsContext;
    private final ColumnFactory cf;
    private final RowFactory rf;
    private final String projectKey;

    public CustomJavaFormatInputAdapter(ColumnFactory cf, RowFactory rf, DatasetConfig inputConf, WarningsContext warningsContext) {
        this.cf = cf;
        this.rf = rf;
        this.formatType = inputConf.dataset.formatType;
        this.projectKey = inputConf.dataset.getProjectKey();
        this.formatParams = (CustomJavaFormatParams) inputConf.dataset.getFormatParams();
        this.inputSchema = inputConf.dataset.getSchema();
        // A null warnings context fails here with NullPointerException rather than later inside
        // the extractor.
        this.warningsContext = Preconditions.checkNotNull(warningsContext);
    }

    public static void registerDependencies(AuthCtx authCtx, Dataset dataset, List<SimpleKeyValue> configKeys, List<File> resourceJars) throws IOException, DKUSecurityException {
        // The ".input" suffix keeps these config keys apart from an output format's ".output" keys
        // in the same job.
        CustomJavaFormatDependenciesHandler.registerDependencies(authCtx, ".input", dataset, configKeys, resourceJars);
    }

    public static void loadDependencies(Configuration hadoopConf) throws IOException {
        CustomJavaFormatDependenciesHandler.loadDependencies(".input", hadoopConf);
    }

    /**
     * Returning false makes FileInputFormat produce one split per file, which the reader relies on
     * because it opens the file from offset 0 and ignores split boundaries.
     */
    @Override
    public boolean isSplitable(JobContext context, Path path) {
        // This whole InputAdapter class will be considered invalid if this mechanism changes!
        return false;
    }

    @Override
    public RecordReader<Void, RowWithFactories> createRecordReader(
            InputSplit inputSplit,
            TaskAttemptContext taskAttemptContext
    ) throws IOException, InterruptedException {
        // The type must already be registered in this JVM, on workers by loadDependencies.
        CustomJavaFormatMeta formatMeta = (CustomJavaFormatMeta) FormatFactory.getMeta(formatType);
        // Each reader gets a freshly built extractor, running under an empty auth context.
        CustomJavaFormatExtractor formatExtractor = (CustomJavaFormatExtractor) formatMeta.build(DSSAuthCtx.newNone(), projectKey, formatParams);
        formatExtractor.setSchema(inputSchema, true);
        formatExtractor.setWarningsContext(warningsContext);
        return new InternalRecordReader(formatExtractor);
    }

    private class InternalRecordReader extends RecordReader<Void, RowWithFactories> {

        private final CustomJavaFormatExtractor formatExtractor;

        private FSDataInputStream dataInputStream;
        private InputStream is;
        private RowWithFactories currentRow;
        private ExtractionThread extractionThread;
        /**
         * One queue per reader, shared only with that reader's extraction thread.
         */
        private ExtractedRowsQueue rowsQueue = new ExtractedRowsQueue();

        InternalRecordReader(CustomJavaFormatExtractor formatExtractor) {
            this.formatExtractor = formatExtractor;
        }

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
            // Only the path of the split is used; its start and length are ignored, which holds
            // only because files are never split.
            Path file = ((FileSplit) split).getPath();
            FileSystem fs = file.getFileSystem(context.getConfiguration());
            dataInputStream = fs.open(file);
            is = dataInputStream.getWrappedStream();
            // The file name is passed as both names in the context info.
            extractionThread = new ExtractionThread(
                    new InputStreamWithContextInfo(is, file.getName(), file.getName(), null),
                    formatExtractor,
                    rowsQueue
            );
            // Once started, the thread may run up to 100 rows ahead of nextKeyValue before put
            // blocks.
            extractionThread.start();
        }

        @Override
        public void close() throws IOException {
            // Wakes the extraction thread if it waits on a full queue, and makes room for its poison.
            extractionThread.interrupt();
            rowsQueue.rows.clear();
            // The wrapped stream may already be closed by nextKeyValue at end of data; both
            // streams are closed here regardless.
            is.close();
            dataInputStream.close();
        }

        @Override
        public Void getCurrentKey() throws IOException, InterruptedException {
            return null;
        }

        @Override
        public RowWithFactories getCurrentValue() throws IOException, InterruptedException {
            return currentRow;
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            // No fraction of progress is reported; the value stays 0 for the whole read.
            return 0;
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            // Blocks until the extraction thread emits a row, finishes or cancels.
            Row row = rowsQueue.nextRow();

            // This check must come before the null check: cancel also enqueues the poison, which
            // makes nextRow return null, so a failed extraction would otherwise look like a normal
            // end of file.
            if (rowsQueue.isCancelled()) {
                throw new IOException("Reading cancelled");
            }
            if (row == null) {
                // The input stream is released as soon as the end is reached, before close is
                // called.
                is.close();
                return false;
            }
            // Each row is wrapped in a new object, so currentRow does not change behind a caller
            // that keeps an earlier value.
            currentRow = new RowWithFactories(cf, rf, row);
            return true;
        }
    }

    /**
     * The producer side is the ProcessorOutput methods, called on the extraction thread; the
     * consumer side is nextRow, called on the task thread.
     */
    private class ExtractedRowsQueue implements ProcessorOutput {

        // The poison: we can't send "null's" to the queue so we use an unique Row to notify the end of the reading.
        private Row poison = new StreamRow();

        // The blocking queue of Row to be transmitted to the main thread.
        private ArrayBlockingQueue<Row> rows = new ArrayBlockingQueue<>(100);

        // Has the formatExtractor been cancelled during its run?
        private boolean cancelled = false;

        // Has the reading of the file been done: the poison has been read from the queue.
        private boolean readDone = false;

        /**
         * Reliable after nextRow has taken the poison, because cancel sets the flag before putting
         * the poison and a queue take sees writes made before the matching put.
         */
        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Return the next row available from the extractor's side.
         *
         * This method is blocking and wait for a row to be available from the reading thread.
         *
         * @return a row, or null if the reading thread is done.
         * @throws InterruptedException
         */
        public Row nextRow() throws InterruptedException {
            // After the poison has been taken, no further element will arrive, so a second take
            // would block forever; later calls return null instead.
            if (readDone) {
                return null;
            }
            Row row = rows.take();
            // Identity comparison: only this exact StreamRow instance marks the end, never a row
            // that merely looks the same.
            if (row == poison) {
                readDone = true;
                return null;
            }
            return row;
        }

        @Override
        public void emitRow(Row row) throws Exception {
            // Blocks while 100 rows are queued, which throttles the extractor to the reader's
            // pace.
            rows.put(row);
        }

        @Override
        public void lastRowEmitted() throws Exception {
            rows.put(poison);
        }

        @Override
        public void cancel() throws InterruptedException {
            // The flag is set before the poison is queued, so a reader that takes the poison
            // already sees it.
            cancelled = true;
            rows.put(poison);
        }

        /**
         * The requested memory size is ignored; the fixed queue bound is the only limit here.
         */
        @Override
        public void setMaxMemoryUsed(long size) {
        }
    }

    /**
     * Runs the whole extraction for one file and always ends by enqueuing the poison, either
     * normally or through cancel.
     */
    private class ExtractionThread extends Thread {

        private final CustomJavaFormatExtractor formatExtractor;
        private final ExtractedRowsQueue rowsQueue;
        private final InputStreamWithContextInfo inputStream;

        public ExtractionThread(
                InputStreamWithContextInfo inputStream,
                CustomJavaFormatExtractor formatExtractor,
                ExtractedRowsQueue rowsQueue
        ) {
            this.inputStream = inputStream;
            this.formatExtractor = formatExtractor;
            this.rowsQueue = rowsQueue;
        }

        @Override
        public void run() {
            try {
                // The extractor pushes each row into rowsQueue and may block there while the queue
                // is full.
                formatExtractor.doExtractStream(
                        this.inputStream,
                        rowsQueue,
                        cf,
                        rf,
                        null
                );
                // Reached only when doExtractStream returns without throwing.
                rowsQueue.lastRowEmitted();
            } catch (Throwable e) {
                try {
                    rowsQueue.cancel();
                } catch (InterruptedException e1) {
                    // If the thread is interrupted while queuing the poison, as close does, the
                    // interrupt flag is restored and the problem is logged.
                    Thread.currentThread().interrupt();
                    logger.error("Cancellation problem", e1);
                }
            }

        }
    }

    private static Logger logger = Logger.getLogger("dip.shaker.mr.custom.java.input");
}
