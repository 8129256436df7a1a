/*
 * Wraps a Parquet input format that yields Row values so it can serve as a Hadoop FileInputFormat
 * that yields RowWithFactories. The constructor reads the Parquet settings and schema from the
 * dataset configuration and builds the delegate format. getSplits hands split computation straight
 * to that delegate. createRecordReader wraps the delegate's reader in InternalReader, which
 * forwards every call and pairs each current row with this adapter's column and row factories.
 */
package com.daltetra.dip.shaker.mrimpl.formats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.input.formats.parquet.DSSParquetInputFormat;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.shaker.mrimpl.models.DatasetConfig;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class ParquetInputFormatAdapter extends FileInputFormat<Void, RowWithFactories> {
	
	private final ColumnFactory columnFactory;
	private final RowFactory rowFactory;

	private final DSSParquetInputFormat inputFormat;
	private final WarningsContext warningsContext;

    public ParquetInputFormatAdapter(ColumnFactory cf, RowFactory rf, DatasetConfig inputConf, WarningsContext warningsContext) {
    	// The cast throws ClassCastException unless the format params are a ParquetFormatConfig;
    	// UniversalFileInputFormat.getFormatAdapter selects this class only for that type.
    	ParquetFormatConfig parquetConfig = (ParquetFormatConfig) inputConf.dataset.getFormatParams();
        // A null warnings context fails here with NullPointerException; the two factories are
        // stored without any null check.
        this.warningsContext = Preconditions.checkNotNull(warningsContext);
        this.rowFactory = rf;
        this.columnFactory = cf;
    	// The same factory instances go to the delegate and, through InternalReader, into every
    	// RowWithFactories, so rows and their wrappers share them.
    	this.inputFormat = new DSSParquetInputFormat(
            this.columnFactory,
            this.rowFactory,
            parquetConfig.representsNullFields,
            parquetConfig.parquetFlavor,
            inputConf.dataset.getSchema(),
            parquetConfig.readTemporalMode
    	);
    }

    @Override
    public RecordReader<Void, RowWithFactories> createRecordReader(InputSplit inputSplit, TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
        RecordReader<Void, Row> parquetReader = inputFormat.createRecordReader(inputSplit, taskAttemptContext);
        return new InternalReader(parquetReader);
    }

    @Override
    public List<InputSplit> getSplits(JobContext job) throws IOException {
        return inputFormat.getSplits(job);
    }

    /**
     * Non-static so that getCurrentValue can reach the outer adapter's factories.
     */
    private class InternalReader extends RecordReader<Void, RowWithFactories> {

        private final RecordReader<Void, Row> recordReader;

        /**
         * Only stores the delegate; Hadoop must still call initialize before the first
         * nextKeyValue.
         */
        public InternalReader(RecordReader<Void, Row> recordReader) throws IOException, InterruptedException {
            this.recordReader = recordReader;
        }

        @Override
        public void initialize(InputSplit inputSplit, TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
            this.recordReader.initialize(inputSplit, taskAttemptContext);
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            return recordReader.nextKeyValue();
        }

        @Override
        public Void getCurrentKey() throws IOException, InterruptedException {
            return recordReader.getCurrentKey();
        }

        @Override
        public RowWithFactories getCurrentValue() throws IOException, InterruptedException {
            // Each call builds a new wrapper around whatever the delegate currently returns, so
            // two calls for one record give two distinct wrapper objects.
            return new RowWithFactories(columnFactory, rowFactory, recordReader.getCurrentValue());
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            return recordReader.getProgress();
        }

        @Override
        public void close() throws IOException {
            recordReader.close();
        }
    }

}
