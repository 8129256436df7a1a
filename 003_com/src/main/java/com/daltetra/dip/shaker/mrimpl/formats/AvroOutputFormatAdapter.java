/*
 * Writes a task's output rows as a single Avro data file, using the dataset's schema and its Avro
 * compression setting. The format gives each task attempt a record writer. That writer opens its
 * file on the first write, or at close if no row came. Opening turns the dataset schema into a
 * Hive-flavored Avro schema, builds a row converter and picks a codec. Each row is converted into
 * one reused Avro row and appended. A row whose conversion throws IOException becomes a warning
 * and is dropped, and the task goes on.
 */
package com.daltetra.dip.shaker.mrimpl.formats;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.formats.avro.AvroFormatConfig;
import com.daltetra.dip.formats.avro.AvroReusableRow;
import com.daltetra.dip.formats.avro.AvroReusableRowWriter;
import com.daltetra.dip.formats.avro.AvroRowConverter;
import com.daltetra.dip.formats.avro.SchemaConverter;
import com.daltetra.dip.shaker.mrimpl.models.DatasetConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.avro.file.CodecFactory;
import org.apache.avro.file.DataFileWriter;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class AvroOutputFormatAdapter extends FileOutputFormat<Void, RowWithFactories> {
    private static final DKULogger logger = DKULogger.getLogger(AvroOutputFormatAdapter.class);

    private final AvroFormatConfig formatParams;
    private final Schema outputSchema;
    private final WarningsContext warningsContext;
    
    /**
     * The parameter is named inputConf but it supplies the output dataset. Its format params must
     * be an AvroFormatConfig, or the cast throws ClassCastException. The warnings context must not
     * be null.
     */
    public AvroOutputFormatAdapter(DatasetConfig inputConf, WarningsContext warningsContext) {
        this.formatParams = (AvroFormatConfig) inputConf.dataset.getFormatParams();
        this.outputSchema = inputConf.dataset.getSchema();
        this.warningsContext = Preconditions.checkNotNull(warningsContext);
    }

    @Override
    public RecordWriter<Void, RowWithFactories> getRecordWriter(
            TaskAttemptContext taskAttemptContext) throws IOException,
            InterruptedException {
        return new InternalRecordWriter(taskAttemptContext);
    }
    
    private class InternalRecordWriter extends RecordWriter<Void, RowWithFactories> {
        private final TaskAttemptContext taskAttemptContext;
        /**
         * One Avro row is refilled on every write, so it must be appended before the next write
         * clears it.
         */
        private AvroReusableRow reusableRow = new AvroReusableRow();
        private boolean initialized;
        private AvroRowConverter rowConverter;
        private DataFileWriter<AvroReusableRow> fileWriter;
        
        public InternalRecordWriter(TaskAttemptContext taskAttemptContext) {
            this.taskAttemptContext = taskAttemptContext;
        }
        /**
         * The body runs only once, because the flag is set first and later calls return at once.
         * The column factory comes from the first row when that row carries one. Otherwise a
         * stream column factory is used, as happens at close when no row was written.
         */
        private void lazyInit(RowWithFactories mrRow) throws IOException {
            if (!initialized) {
                initialized = true;
                org.apache.avro.Schema avroSchema = SchemaConverter.convertSchema(outputSchema, SchemaConverter.AvroFlavor.HIVE);
                ColumnFactory scf;
                if (mrRow != null && mrRow.getColumnFactory() != null) {
                    scf = mrRow.getColumnFactory();
                } else {
                    scf = new StreamColumnFactory();
                }
                rowConverter = new AvroRowConverter(scf, outputSchema, avroSchema);

                fileWriter = new DataFileWriter<AvroReusableRow>(new AvroReusableRowWriter());
                String compressionExtension = "";
                // The three deflate levels and Snappy each add an extension before ".avro". For
                // example, SNAPPY gives a name ending in ".snappy.avro". Any other method writes
                // uncompressed data with a plain ".avro" name.
                switch (formatParams.avroCompressionMethod) {
                case DEFLATE_1:
                    fileWriter.setCodec(CodecFactory.deflateCodec(1));
                    compressionExtension = ".deflate";
                    break;
                case DEFLATE_5:
                    fileWriter.setCodec(CodecFactory.deflateCodec(5));
                    compressionExtension = ".deflate";
                    break;
                case DEFLATE_9:
                    fileWriter.setCodec(CodecFactory.deflateCodec(9));
                    compressionExtension = ".deflate";
                    break;
                case SNAPPY:
                    fileWriter.setCodec(CodecFactory.snappyCodec());
                    compressionExtension = ".snappy";
                    break;
                default:
                    fileWriter.setCodec(CodecFactory.nullCodec());
                    break;
                }
                
                // getDefaultWorkFile puts the file in the task attempt's work directory, where the
                // output committer picks it up.
                Path workFile = getDefaultWorkFile(taskAttemptContext, compressionExtension + ".avro");
                logger.info("Work file : " + workFile);
                FSDataOutputStream dataOutputStream  = workFile.getFileSystem(taskAttemptContext.getConfiguration()).create(workFile);
                // create writes the Avro header, which records the schema and the codec, so
                // setCodec must already have run.
                fileWriter.create(avroSchema, dataOutputStream);
            }
        }
        @Override
        public void write(Void aVoid, RowWithFactories mrRow) throws IOException, InterruptedException {
            lazyInit(mrRow);
            // Clearing first keeps values from the previous row out of this one.
            reusableRow.clear();
            boolean ok = false;
            try {
                rowConverter.write(mrRow.getRow(), reusableRow);
                ok = true;
            } catch (IOException e) {
                warningsContext.addWarning(WarningsContext.WarningType.OUTPUT_DATA_BAD_TYPE, "Unable to write row. " + e.getMessage(), e, logger);
            }
            if (ok) {
                fileWriter.append(reusableRow);
            }
        }

        @Override
        public void close(TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
            // Initialising here means a task that received no rows still produces a valid empty
            // Avro file. It also makes sure fileWriter is set before it is closed.
            lazyInit(null);
            fileWriter.close();
        }
    }
}
