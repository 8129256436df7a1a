/*
 * Reads Avro data files as Hadoop MapReduce input and yields one row per Avro record in each file
 * split. The constructor captures the dataset's schema, its Avro format settings and the column
 * and row factories. Each record reader opens the split's file and passes that state to an Avro
 * datum reader. It then emits each decoded row wrapped with the same factories, and every key is
 * null.
 */
package com.daltetra.dip.shaker.mrimpl.formats;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.formats.avro.AvroDSSRowReader;
import com.daltetra.dip.formats.avro.AvroFormatConfig;
import com.daltetra.dip.shaker.mrimpl.models.DatasetConfig;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.FileReader;
import org.apache.avro.mapred.FsInput;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class AvroInputFormatAdapter extends FileInputFormat<Void, RowWithFactories> {
    private final DatasetConfig inputConf;
    private final AvroFormatConfig formatParams;

    private final Schema outputSchema;

    private final WarningsContext warningsContext;

    private final RowFactory rowFactory;
    private final ColumnFactory columnFactory;

    public AvroInputFormatAdapter(ColumnFactory cf, RowFactory rf, DatasetConfig inputConf, WarningsContext warningsContext) {
        this.inputConf = inputConf;
        this.rowFactory = rf;
        this.columnFactory = cf;
        // The cast throws ClassCastException when the dataset's format params are not an Avro
        // format config.
        this.formatParams = (AvroFormatConfig) inputConf.dataset.getFormatParams();
        this.outputSchema = inputConf.dataset.getSchema();
        // Fails fast with a NullPointerException when no warnings context is supplied.
        this.warningsContext = Preconditions.checkNotNull(warningsContext);
    }


    @Override
    public RecordReader<Void, RowWithFactories> createRecordReader(InputSplit inputSplit, TaskAttemptContext taskAttemptContext)
            throws IOException, InterruptedException {

        // The split is ignored here; the framework passes it to initialize before reading starts.
        return new InternalRecordReader();
    }

    private class InternalRecordReader extends RecordReader<Void, RowWithFactories> {


        private FileReader<Row> avroReader;
        private long start;
        private long end;

        private Row currentRow;

        @Override
        public void initialize(InputSplit inputSplit, TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
            FileSplit fileInputSplit = (FileSplit) inputSplit;
            FsInput fsInput = new FsInput(fileInputSplit.getPath(), taskAttemptContext.getConfiguration());

            AvroDSSRowReader dssDatumReader = new AvroDSSRowReader();
            this.avroReader = DataFileReader.openReader(fsInput, dssDatumReader);
            // The datum reader needs the file's own writer schema, which is only known after the
            // file is opened, and it must be set before the reader is initialized against the
            // target schema.
            dssDatumReader.setSchema(this.avroReader.getSchema());
            dssDatumReader.initialize(columnFactory, rowFactory, outputSchema, formatParams);

            // Skips forward to the first sync marker after the split start, so a block straddling
            // the boundary is left to the previous split.
            avroReader.sync(fileInputSplit.getStart());

            this.start = avroReader.tell();
            this.end = fileInputSplit.getStart() + fileInputSplit.getLength();


        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            currentRow = null;
            // Stops once the reader has passed a sync point at or after the split end; any later
            // block belongs to the next split.
            if (!avroReader.hasNext() || avroReader.pastSync(end))
                return false;
            currentRow = avroReader.next(null);
            return true;
        }

        @Override
        public Void getCurrentKey() throws IOException, InterruptedException {
            return null;
        }

        @Override
        public RowWithFactories getCurrentValue() throws IOException, InterruptedException {
            return new RowWithFactories(columnFactory, rowFactory, currentRow);
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            // Guards against division by zero for an empty range. For example, with start 100, end
            // 300 and position 200, progress is 0.5.
            if (end == start)
                return 0.0f;
            return Math.min(1.0f, (float) (avroReader.tell() - start) / (float) (end - start));
        }

        @Override
        public void close() throws IOException {
            avroReader.close();
        }
    };
};
