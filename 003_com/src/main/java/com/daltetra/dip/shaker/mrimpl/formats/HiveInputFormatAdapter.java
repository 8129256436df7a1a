/*
 * Reads files through a Hive old-API (mapred) input format and exposes them through the new
 * mapreduce API, yielding rows decoded by a Hive SerDe. The constructor picks an extractor from
 * the runtime class of the dataset's format config (RC, ORC or sequence file) and asks it for the
 * old-API input format. getSplits converts that format's splits to the new API. createRecordReader
 * loads and configures the SerDe named in the config, then wraps the old record reader. Each read
 * fills the key/value buffers given by the extractor, and getCurrentValue deserializes the value
 * and converts it to a row that follows the dataset schema.
 */
package com.daltetra.dip.shaker.mrimpl.formats;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.input.formats.hive.DummyReporter;
import com.daltetra.dip.input.formats.hive.HiveFileFormatConfig;
import com.daltetra.dip.input.formats.hive.HiveFormatExtractor;
import com.daltetra.dip.input.formats.hive.SerdeAccessUtils;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatExtractor;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileFormatConfig;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileFormatExtractor;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileFormatConfig;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileFormatExtractor;
import com.daltetra.dip.input.formats.hive.serde.DSSRowConverter;
import com.daltetra.dip.input.formats.hive.serde.ObjectInspectorBuilder;
import com.daltetra.dip.shaker.mrimpl.compat.InputSplitConverter;
import com.daltetra.dip.shaker.mrimpl.models.DatasetConfig;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * Generic Hive Input Format adapter, that can decode the row with any Hive SerDe.
 */
public class HiveInputFormatAdapter extends FileInputFormat<Void, RowWithFactories> {
    private final org.apache.hadoop.mapred.InputFormat<Writable, Writable> mapredInputFormat;
    private final DatasetConfig inputConf;
    private final HiveFileFormatConfig formatParams;
    private final ColumnFactory columnFactory;
    private final RowFactory rowFactory;
    /**
     * One column handle per schema column, in schema order, filled by the constructor.
     */
    private final ArrayList<Object> columns = new ArrayList<Object>();
    private final HiveFormatExtractor<? extends HiveFileFormatConfig> formatExtractor;
    private final Schema outputSchema;
    private final WarningsContext warningsContext;
    private final SerdeAccessUtils serdeAccessUtils;


    public HiveInputFormatAdapter(ColumnFactory cf, RowFactory rf, DatasetConfig inputConf,
                                  WarningsContext warningsContext) {
        this.warningsContext = Preconditions.checkNotNull(warningsContext);
        this.inputConf = inputConf;
        this.rowFactory = rf;
        this.columnFactory = cf;
        // Throws ClassCastException if the dataset's format params are not a Hive format config.
        this.formatParams = (HiveFileFormatConfig) inputConf.dataset.getFormatParams();
        this.outputSchema = inputConf.dataset.getSchema();
        // Must come after formatParams is assigned, because createFormatExtractor reads that
        // field.
        this.formatExtractor = createFormatExtractor();

        mapredInputFormat = formatExtractor.createInputFormat();
        for (SchemaColumn sc : inputConf.dataset.getSchema().getColumns()) {
            columns.add(columnFactory.column(sc.getName()));
        }
        this.serdeAccessUtils = new SerdeAccessUtils();
    }

    /**
     * Chooses the extractor from the config's runtime class, and any other config class throws. A
     * null config fails both instanceof checks and then throws NullPointerException on getClass()
     * in the message.
     */
    private HiveFormatExtractor<? extends HiveFileFormatConfig> createFormatExtractor() {
        if (formatParams instanceof RCFileFormatConfig) {
            return new RCFileFormatExtractor((RCFileFormatConfig) formatParams);
        } else if (formatParams instanceof ORCFileFormatConfig) {
            return new ORCFileFormatExtractor((ORCFileFormatConfig) formatParams);
        } else if (formatParams instanceof SequenceFileFormatConfig) {
            return new SequenceFileFormatExtractor((SequenceFileFormatConfig) formatParams);
        } else {
            throw new RuntimeException("Unsupported format config : " + formatParams.getClass().getName());
        }
    }

    @Override
    public List<InputSplit> getSplits(JobContext job) throws IOException {
        // The old-API getSplits takes a JobConf, so the job configuration is wrapped in a new
        // JobConf built from it.
        JobConf fakeConf = new JobConf(job.getConfiguration());
        List<InputSplit> splits = new ArrayList<InputSplit>();

        // We request 1 split to the underlying format reader
        org.apache.hadoop.mapred.InputSplit[] oldSplits = mapredInputFormat.getSplits(fakeConf, 1);
        // In the mapred API the split count is only a hint, so the array may hold several splits.
        // Each is converted to the new-API type.
        for(org.apache.hadoop.mapred.InputSplit oldSplit : oldSplits){
            splits.add(InputSplitConverter.convertInputSplit(oldSplit));
        }
        return splits;
    }

    @Override
    public RecordReader<Void, RowWithFactories> createRecordReader(InputSplit inputSplit, TaskAttemptContext taskAttemptContext
    ) throws IOException, InterruptedException {
        // Instanciates the SerDe
        final String serdeClass = formatParams.getSerdeClass();
        Object serdeObj;
        try {
            // Needs a public no-arg constructor. A missing class, a missing constructor or a
            // constructor failure is wrapped with the class name.
            serdeObj = Class.forName(serdeClass).newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable to load Hive SerDe: " + serdeClass, e);
        }
        // A loaded class that is not a SerDe is rejected at the else branch below.
        if (serdeAccessUtils.isSerde(serdeObj)) {
            final Object serde = serdeObj;

            // Configures the Hive SerDe
            String colTypes = ObjectInspectorBuilder.hiveTypeInfoFromDSSSchema(outputSchema);
            // Names are lower-cased and comma-joined in schema order, so columns "Id" and "Name"
            // give "id,name". colTypes comes from the same schema, so names and types line up by
            // position.
            String colNames = Joiner.on(",").join(FluentIterable.from(outputSchema.getColumns()).transform(new Function<SchemaColumn, Object>() {
                @Override
                public Object apply(SchemaColumn schemaColumn) {
                    return schemaColumn.getName().toLowerCase();
                }
            }));

            // The config's SerDe properties are copied first, so the schema-derived
            // "columns.types" and "columns" set afterwards override any entries of the same name.
            Properties tbl = new Properties();
            tbl.putAll(formatParams.getSerdeProperties());
            tbl.setProperty("columns.types", colTypes);
            tbl.setProperty("columns", colNames);

            try {
                // The SerDe is initialized with a new Configuration, not with the task
                // configuration.
                serdeAccessUtils.initialize(serde, new Configuration(), tbl);

                // Instantiate the underlying record reader
                JobConf conf = new JobConf(taskAttemptContext.getConfiguration());
                // The new-API split is converted back to the old type. A DummyReporter fills the
                // Reporter argument that the old API requires.
                org.apache.hadoop.mapred.RecordReader<Writable, Writable> oldRecordReader =
                        mapredInputFormat.getRecordReader(InputSplitConverter.convertInputSplit(inputSplit), conf, new DummyReporter());

                // And wrap it !
                return new InternalRecordReader(serde, oldRecordReader);
            } catch (SerDeException e) {
                // SerDe failures are rethrown as IOException, keeping the message and cause.
                throw new IOException(e.getMessage(), e);
            }
        }else {
            throw new RuntimeException("Class "+ serdeClass + " is not a Hive SerDe.");
        }
    }


    /**
     * Each createRecordReader call builds a new SerDe, so every reader owns its own initialized
     * SerDe.
     */
    private class InternalRecordReader extends RecordReader<Void, RowWithFactories> {
        private final org.apache.hadoop.mapred.RecordReader<Writable, Writable> oldRecordReader;
        private final Object serde;
        private final StructObjectInspector rowObjectInspector;
        private final DSSRowConverter rowConverter;
        private final Writable key;
        private final Writable value;

        public InternalRecordReader(Object serde, org.apache.hadoop.mapred.RecordReader<Writable, Writable> oldRecordReader)
                throws SerDeException {
            this.serde = serde;
            this.oldRecordReader = oldRecordReader;
            // The row inspector comes from the initialized SerDe. It is cast to a struct
            // inspector, which throws if the SerDe's inspector is of another kind.
            this.rowObjectInspector = (StructObjectInspector) serdeAccessUtils.getObjectInspector(serde);
            this.rowConverter = new DSSRowConverter(columnFactory, rowFactory, outputSchema.getColumns(), formatParams);
            // The extractor supplies these buffers for this SerDe and reader. Each next() call
            // overwrites them, so the value can only be decoded for the current record.
            this.key = formatExtractor.getKey(serde, oldRecordReader);
            this.value = formatExtractor.getValue(serde, oldRecordReader);
        }

        /**
         * The old reader is already open from createRecordReader, so there is nothing to set up
         * here.
         */
        @Override
        public void initialize(InputSplit inputSplit, TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
            // Ignored
        }


        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            // Returns false once the split is exhausted.
            return oldRecordReader.next(key, value);
        }

        @Override
        public Void getCurrentKey() throws IOException, InterruptedException {
            // Keys are not exposed, so this is always null.
            return null;  // Ignored
        }

        @Override
        public RowWithFactories getCurrentValue() throws IOException, InterruptedException {
            // Decoding runs on every call rather than in nextKeyValue. Calling this twice for one
            // record deserializes the same value twice and returns two distinct row objects.
            try {
                Object obj = serdeAccessUtils.deserialize(serde, value);
                Row r = rowConverter.buildRow(obj, rowObjectInspector);
                return new RowWithFactories(columnFactory, rowFactory, r);
            } catch (SerDeException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            // Progress and close below both delegate to the old reader.
            return oldRecordReader.getProgress();
        }

        @Override
        public void close() throws IOException {
            oldRecordReader.close();
        }
    }
}
