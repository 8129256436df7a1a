/*
 * Turns text files into one-column rows, one row per line. Splitting and line reading are
 * delegated to Hadoop's TextInputFormat. The constructor rejects any schema without exactly one
 * column and resolves that column's handle once. The inner reader is created empty by
 * createRecordReader and only opens the underlying line reader in initialize, so initialize must
 * run before nextKeyValue. Each line's text is then stored in a new row under the single column.
 */
package com.daltetra.dip.shaker.mrimpl.formats;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.shaker.mrimpl.models.DatasetConfig;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

/**
 * Builds a dataset with a single column containing the text content of each line.
 */
public class LineInputFormatAdapter extends FileInputFormat<Void, RowWithFactories> {
    private final ColumnFactory columnFactory;
    private final RowFactory rowFactory;
    /**
     * Does the real work of splitting files and reading lines.
     */
    private final TextInputFormat realInputFormat;
    private final Column singleColumnHandle;

    public LineInputFormatAdapter(ColumnFactory cf, RowFactory rf, DatasetConfig inputConf,
                                  WarningsContext warningsContext) {
        this.columnFactory = cf;
        this.rowFactory = rf;
        this.realInputFormat = new TextInputFormat();

        Schema schema = inputConf.dataset.getSchema();
        int nbCols = schema.getColumns().size();
        // Zero columns are rejected too. A schema with 3 columns gives the message "(3 defined in
        // schema)".
        if (nbCols != 1) {
            throw new RuntimeException("The input dataset must have 1 column (" + nbCols + " defined in schema)");
        }

        // Resolved once here and reused for every row.
        singleColumnHandle = columnFactory.column(((SchemaColumn) schema.getColumns().get(0)).getName());
    }

    @Override
    public List<InputSplit> getSplits(JobContext job) throws IOException {
        // Splits follow TextInputFormat's own rules unchanged.
        return realInputFormat.getSplits(job);
    }

    @Override
    public RecordReader<Void, RowWithFactories> createRecordReader(InputSplit inputSplit, TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
        // Returned uninitialized, and the framework's initialize call opens the line reader for
        // the split.
        return new InternalRecordReader();
    }


    private class InternalRecordReader extends RecordReader<Void, RowWithFactories> {
        /**
         * Null until initialize runs, so progress, close or nextKeyValue before that throw
         * NullPointerException.
         */
        private RecordReader<LongWritable, Text> realRecordReader;
        private RowWithFactories currentRow = null;

        @Override
        public void initialize(InputSplit inputSplit, TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
            // Creates and initializes the line reader before storing it, so the field never holds
            // an unopened reader.
            RecordReader<LongWritable, Text> rr = realInputFormat.createRecordReader(inputSplit, taskAttemptContext);
            rr.initialize(inputSplit, taskAttemptContext);
            realRecordReader = rr;
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            // Cleared first so getCurrentValue returns null once input is exhausted.
            currentRow = null;

            if (realRecordReader.nextKeyValue()) {
                Row row = rowFactory.row();
                Text textVal = realRecordReader.getCurrentValue();
                // The line's byte-offset key is dropped, and only the text (decoded as UTF-8 by
                // Text) goes into the row.
                String strVal = textVal.toString();
                row.put(singleColumnHandle, strVal);
                currentRow = new RowWithFactories(columnFactory, rowFactory, row);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public Void getCurrentKey() throws IOException, InterruptedException {
            return null; // Ignored
        }

        @Override
        public RowWithFactories getCurrentValue() throws IOException, InterruptedException {
            // Returns the row built by the last nextKeyValue, or null before the first call and
            // after the end of input.
            return currentRow;
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            // Progress and close both delegate to the line reader.
            return realRecordReader.getProgress();
        }

        @Override
        public void close() throws IOException {
            realRecordReader.close();
        }
    }
}
