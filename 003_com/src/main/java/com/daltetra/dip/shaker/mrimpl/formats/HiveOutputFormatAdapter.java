/*
 * Writes MapReduce output rows through a Hive SerDe into RCFile, ORC or SequenceFile files. The
 * constructor picks the Hive output format and the file extension from the dataset's format
 * config, and getRecordWriter checks the schema and hands each task its own writer. That writer
 * does no setup until the first write or close. It then loads the configured SerDe, builds a row
 * inspector from the schema and column factory, initializes the SerDe with table properties and
 * opens a Hive record writer on the task's work file. A row that fails to serialize is logged as a
 * warning and skipped.
 */
package com.daltetra.dip.shaker.mrimpl.formats;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SchemaValidator;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.input.formats.hive.HiveFileFormatConfig;
import com.daltetra.dip.input.formats.hive.SerdeAccessUtils;
import com.daltetra.dip.input.formats.hive.SerdeVisitor;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileFormatConfig;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileFormatConfig;
import com.daltetra.dip.input.formats.hive.serde.ObjectInspectorBuilder;
import com.daltetra.dip.shaker.mrimpl.models.DatasetConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.hive.ql.io.HiveSequenceFileOutputFormat;
import org.apache.hadoop.hive.ql.io.RCFileOutputFormat;
import org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Progressable;

/**
 * Output Format adapter to write an output dataset with a Hive SerDe
 */
public class HiveOutputFormatAdapter extends FileOutputFormat<Void, RowWithFactories>{
    private final DKULogger logger = DKULogger.getLogger(HiveOutputFormatAdapter.class);
    private final DatasetConfig outputConf;
    private final HiveOutputFormat<? extends Writable, ? extends Writable> outputFormat;
    private final HiveFileFormatConfig formatParams;
    private final Schema outputSchema;
    private final String outputFileExtension;
    private final WarningsContext warningsContext;
    private final SerdeAccessUtils serdeAccessUtils;

    public HiveOutputFormatAdapter(DatasetConfig outputConf, WarningsContext warningsContext) {
        // The cast throws ClassCastException when the dataset's format params are not a
        // HiveFileFormatConfig.
        this.formatParams = (HiveFileFormatConfig) outputConf.dataset.getFormatParams();
        this.outputConf = outputConf;
        this.outputSchema = outputConf.dataset.getSchema();
        // createOutputFormat reads formatParams, so formatParams must be assigned before this
        // call. An unsupported config makes construction fail here.
        this.outputFormat = createOutputFormat();
        this.warningsContext = Preconditions.checkNotNull(warningsContext);
        // getFileExtension also reads formatParams. It must accept the same config classes as
        // createOutputFormat, or construction fails partway.
        this.outputFileExtension = getFileExtension();
        this.serdeAccessUtils = new SerdeAccessUtils();
    }

    /**
     * Maps each of the three supported config classes to its Hive output format and throws
     * RuntimeException for anything else. A new format must be added both here and in
     * getFileExtension.
     */
    private HiveOutputFormat<? extends Writable, ? extends Writable> createOutputFormat() {
        if (formatParams instanceof RCFileFormatConfig) {
            return new RCFileOutputFormat();
        } else if (formatParams instanceof ORCFileFormatConfig) {
            return new OrcOutputFormat();
        } else if (formatParams instanceof SequenceFileFormatConfig) {
            return new HiveSequenceFileOutputFormat();
        } else {
            throw new RuntimeException("Unsupported format config : " + formatParams.getClass().getName());
        }
    }

    /**
     * Gives the suffix for the task work file built in lazyInit. For example, an ORC config
     * produces a work file ending in ".orc".
     */
    private String getFileExtension() {
        if (formatParams instanceof RCFileFormatConfig) {
            return ".rc";
        } else if (formatParams instanceof ORCFileFormatConfig) {
            return ".orc";
        } else if (formatParams instanceof SequenceFileFormatConfig) {
            return ".seq";
        } else {
            throw new RuntimeException("Unsupported format config : " + formatParams.getClass().getName());
        }
    }

    /**
     * Runs the schema validation once for each writer requested, before any SerDe is loaded or any
     * file is opened.
     */
    @Override
    public RecordWriter<Void, RowWithFactories> getRecordWriter(TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
        // Check user-defined column names
        new SchemaValidator().validate(outputSchema);

        // Return wrapper record writer
        return new InternalRecordWriter(taskAttemptContext);
    }

    /**
     * Per-task writer. Its serde, rowInspector and recordWriter stay unset until lazyInit runs,
     * and the initialized flag makes that setup happen once.
     */
    private class InternalRecordWriter extends RecordWriter<Void, RowWithFactories> {
        private final TaskAttemptContext taskAttemptContext;
        private boolean initialized = false;
        /**
         * Typed as Object, so every call on it goes through SerdeAccessUtils.
         */
        private Object serde;
        private StructObjectInspector rowInspector;
        private FileSinkOperator.RecordWriter recordWriter;

        public InternalRecordWriter(TaskAttemptContext taskAttemptContext) {
            this.taskAttemptContext = taskAttemptContext;
        }

        @Override
        public void write(Void aVoid, RowWithFactories mrRow) throws IOException, InterruptedException {
            // On the first call this row's column factory is used to build the inspector. Later
            // calls return at once.
            lazyInit(mrRow);
            Writable writable = null;
            try {
                // Only ORC output passes the row through SerdeVisitor.inspectObject with the row
                // inspector before serialization.
                if(formatParams instanceof ORCFileFormatConfig) {
                    SerdeVisitor.inspectObject(mrRow.getRow(), this.rowInspector);
                }
                // Any exception from inspection or serialization leaves writable null. It is
                // reported as an OUTPUT_DATA_BAD_TYPE warning instead of failing the task.
                writable = serdeAccessUtils.serialize(serde, mrRow.getRow(), this.rowInspector);
            } catch (Exception e) {
                warningsContext.addWarning(WarningsContext.WarningType.OUTPUT_DATA_BAD_TYPE, "Unable to write row ("+e.getMessage()+")", e, logger);
            }
            // A row that failed is dropped, so the file can hold fewer records than were written.
            if(writable != null) {
                recordWriter.write(writable);
            }
        }

        /**
         * The flag is set before any setup step runs. Both write and close call this method, and
         * whichever comes first does the work.
         */
        private void lazyInit(RowWithFactories mrRow) throws IOException {
            if(!initialized) {
                initialized = true;

                // Get columnFactory
                ColumnFactory cf;
                // This branch is taken when close runs before any write, so the empty dataset
                // still gets a column factory.
                if(mrRow == null) {
                    cf = new StreamColumnFactory(); // only when no row yet (empty dataset)
                } else {
                    cf = mrRow.getColumnFactory();
                }

                // Get hive serde
                String serdeClass = formatParams.getSerdeClass();
                Object serdeObj;
                try {
                    // The SerDe is created reflectively, so the class named in the config needs a
                    // public no-argument constructor.
                    serdeObj = Class.forName(serdeClass).newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("Unable to load Hive SerDe: " + serdeClass, e);
                }
                // A class that loads but is not a SerDe is rejected before it is stored or
                // initialized.
                if (!serdeAccessUtils.isSerde(serdeObj)) {
                    throw new RuntimeException("Class " + serdeClass + " is not a Hive SerDe.");
                }
                this.serde = serdeObj;

                // Init table properties with the user-defined serdeProperties
                Properties tableProperties = new Properties();
                // User SerDe properties go in first, so the "columns" and "columns.types" values
                // set below override any user value for those keys.
                tableProperties.putAll(formatParams.getSerdeProperties());
                // Lowercases the schema column names and joins them with commas. For example,
                // columns Id and Name give "id,name".
                String colNames = Joiner.on(",").join(FluentIterable.from(outputSchema.getColumns()).transform(new Function<SchemaColumn, Object>() { // lowercase column names
                    @Override
                    public Object apply(SchemaColumn schemaColumn) {
                        return schemaColumn.getName().toLowerCase();
                    }
                }));
                ObjectInspectorBuilder inspectorBuilder = new ObjectInspectorBuilder();
                this.rowInspector = inspectorBuilder.buildRowInspector(cf, outputSchema);
                logger.info("Hive row type: " + rowInspector.getTypeName());
                // The types come from the inspector built from the same schema, so they line up
                // position by position with the names in "columns".
                String colTypes = ObjectInspectorUtils.getFieldTypes(rowInspector);
                tableProperties.setProperty("columns.types", colTypes);
                tableProperties.setProperty("columns", colNames);

                try {
                    // The SerDe is initialized with a fresh Configuration, not the task's
                    // configuration. SerDeException is rethrown as IOException.
                    serdeAccessUtils.initialize(serde, new Configuration(), tableProperties);
                } catch (SerDeException e) {
                    throw new IOException(e.getMessage(), e);
                }

                // Init writer
                Progressable progressable = new Progressable() { // no-op progress reporter
                    @Override public void progress() {} };
                // Copies the task configuration into a JobConf because the Hive writer takes the
                // old mapred API.
                final JobConf conf = new JobConf(taskAttemptContext.getConfiguration());
                // FileOutputFormat's default work file puts this task's file in the committer's
                // work directory, with the format's extension added.
                Path workPath = getDefaultWorkFile(taskAttemptContext, outputFileExtension);
                logger.info("Work file : " + workPath);
                org.apache.hadoop.mapred.FileOutputFormat.setOutputPath(conf, workPath);
                // The value class comes from the SerDe's serialized class. The true argument is
                // Hive's compression flag.
                this.recordWriter = outputFormat.getHiveRecordWriter(conf, workPath, serdeAccessUtils.getSerializedClass(serde), true, tableProperties, progressable);
            }
        }

        @Override
        public void close(TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
            // Makes sure setup has run, so a task that received no rows still creates its output
            // file before close.
            lazyInit(null); // Called even if input dataset is empty
            // Passing false tells the Hive writer that the write was not aborted.
            this.recordWriter.close(false); //TODO Handle abort
        }
    }
}
