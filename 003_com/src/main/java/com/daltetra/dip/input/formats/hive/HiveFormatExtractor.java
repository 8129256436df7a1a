/*
 * Reads HDFS files through a Hive SerDe and a Hadoop InputFormat and emits each record as a DSS
 * row. run takes each stream of the split, requires it to be an HDFS stream, and inside
 * HadoopUtils.fixedUpDoAs with the stream's user sets up the SerDe once, then walks the
 * InputFormat's splits record by record. Each value is deserialized by the SerDe, converted by
 * DSSRowConverter, tagged with its source file details and pushed to the output. Subclasses supply
 * the InputFormat, the reusable key and value objects, and schema inference when no schema was
 * set.
 */
package com.daltetra.dip.input.formats.hive;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.fs.HDFSProvider;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.input.formats.hive.serde.DSSRowConverter;
import com.daltetra.dip.input.formats.hive.serde.ObjectInspectorBuilder;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.util.HadoopUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Base format extractor that extract data from a file thanks to an Hive SerDe and an Hadoop InputFormat.
 */
public abstract class HiveFormatExtractor<T extends HiveFileFormatConfig> implements FormatExtractor {
    protected static final DKULogger logger = DKULogger.getLogger("dku.formats.hive");

    private final T config;
    private final String serdeClass;
    /**
     * Guards initSerdeDeserializer so the SerDe, object inspector and row converter are built only
     * once per instance; it stays false if any step of that setup throws.
     */
    protected boolean serdeInitialized = false;

    /**
     * -1 means unlimited; any other value caps the cumulative totalRecords count, not the count of
     * a single run call.
     */
    private long limit = -1;
    /**
     * Null until setSchema or the first initSerdeDeserializer call; a schema set before the first
     * run skips inference entirely.
     */
    private Schema schema;

    /** Hive SerDe to use to read a dataset */
    private Object serde;
    /** Helper class to access Hive SerDe API */
    protected final SerdeAccessUtils serdeAccessUtils;
    /** Utility to report progress to the DSS UI */
    private InputSplitProgressListener listener = new InputSplitProgressListener();
    /** Utility class to convert Hive Row to Dku Row */
    private DSSRowConverter rowConverter;
    /** Object inspector -- Hive API */
    private StructObjectInspector rowObjectInspector;

    /**
     * Nothing in this class resets this counter, so it accumulates across every run call on the
     * same instance and the limit check compares against that running total.
     */
    final AtomicLong totalRecords = new AtomicLong();

    public HiveFormatExtractor(T config) {
        this.serdeClass = config.getSerdeClass();
        this.config = config;
        this.serdeAccessUtils = new SerdeAccessUtils();
    }

    @Override
    public void setLimit(ExtractionLimit limit) {
        // A null limit maps to -1, so extraction is unbounded.
        this.limit = limit == null ? -1 : limit.maxRecords;
    }

    @Override
    public boolean canSetSchemaForExtractor() {
        return false;
    }

    @Override
    public void setSchema(Schema schema, boolean allowExtraColumns) {
        // Schema is manually set
        this.schema = schema;
    }

    @Override
    public void setProgressListener(InputSplitProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void setWarningsContext(WarningsContext warnContext) {}

    @Override
    public boolean run(StreamsInputSplit in, final ProcessorOutput out, final ColumnFactory cf, final RowFactory rf)
            throws Exception {
        // Counts rows emitted during this run call. It is a mutable holder because the anonymous
        // action below can only capture effectively final locals.
        final AtomicLong dssSplitRecords = new AtomicLong(0);
        if (limit != -1) {
            logger.info("Run format extractor with limit=" + limit + " totalRecordBefores=" + totalRecords.get());
        } else {
            logger.info("Run format extractor without limit");
        }

        EnrichedInputStream eis;
        // Processes streams one after another until nextStream returns null. Returning false from
        // the action stops the whole run early.
        while ((eis = in.nextStream()) != null) {
            // Get Hadoop context input/output
            if (!(eis instanceof HDFSProvider.HDFSInputStream)) {
                // Reading depends on the HDFS path, FileSystem and UserGroupInformation exposed by
                // HDFSProvider.HDFSInputStream, so any other stream type is rejected with an
                // error.
                throw ErrorContext.iae("This format not supported on non-HDFS datasets");
            }

            final HDFSProvider.HDFSInputStream hdfsEis = (HDFSProvider.HDFSInputStream) eis;
            final JobConf jobConf = hdfsEis.setupHadoopJobConf(false);

            final Path hdfsPath = hdfsEis.getFSPath();
            final FileSystem fs = hdfsEis.getFS();
            final UserGroupInformation ugi = hdfsEis.getUGI();

            // All file access below happens inside this action, which is passed with the stream's
            // UserGroupInformation. Its Boolean result is false only when the limit was reached.
            Boolean shouldContinue = HadoopUtils.fixedUpDoAs(ugi, new PrivilegedExceptionAction<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    // On the first stream this may infer the schema from that file; later streams
                    // reuse the same SerDe and schema.
                    initSerdeDeserializer(cf, rf, fs, hdfsPath);

                    // The job conf is next pointed at this single file, so getSplits only covers
                    // it.
                    logger.info("Process input file:" + hdfsPath);

                    // Setup hadoop job
                    FileInputFormat.setInputPaths(jobConf, hdfsPath);

                    InputFormat<Writable, Writable> format = createInputFormat();

                    // Per-file record counter that continues across Hadoop splits of the same file
                    // and resets for each new stream.
                    long fileRecords = 0;
                    // The 1 is only a hint for the number of splits; the InputFormat may still
                    // return several, and each one gets its own record reader.
                    for (InputSplit split : format.getSplits(jobConf, 1)) {
                        logger.info("Processing Hadoop split");

                        final RecordReader<Writable, Writable> recordReader = format.getRecordReader(split, jobConf, new DummyReporter());
                        // Key and value objects are created once per split and refilled in place
                        // by each recordReader.next call.
                        Writable key = getKey(serde, recordReader);
                        Writable value = getValue(serde, recordReader);

                        // While reading, a registered abort hook closes the record reader so a
                        // pending next call can stop. The finally block closes it again on normal
                        // exit, and the hook is closed when the try block ends.
                        try (FutureAborter.AutoCloseableAbortHook aborting = FutureAborter.pushAutoCloseableHook(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    logger.info("Abort reading hive results");
                                    recordReader.close();
                                } catch (IOException e) {
                                    logger.error("Failed to close the record reader when aborting.", e);
                                }
                            }
                        })) {
                            while (recordReader.next(key, value)) {
                                Object obj = serdeAccessUtils.deserialize(serde, value);
                                Row row = rowConverter.buildRow(obj, rowObjectInspector);

                                // The check runs before emitting, so with limit=10 and
                                // totalRecords=10 the eleventh record is read and converted but
                                // not emitted, and the action returns false.
                                if (limit != -1 && totalRecords.get() >= limit) {
                                    logger.infoV("Exiting Parquet push totalRecords=%d splitRecords=%d limit=%d",
                                            totalRecords.get(),
                                            dssSplitRecords.get(),
                                            limit);
                                    return false;
                                }

                                // Incremented before being stored, so sourceRecord is 1-based: the
                                // first row of a file gets 1.
                                fileRecords++;
                                row.getRowContext().sourcePartition = hdfsEis.getPartition();
                                row.getRowContext().sourceFilepath = hdfsEis.getPathWithinProvider();
                                row.getRowContext().sourceFilename = hdfsEis.getFilename();
                                row.getRowContext().sourceRecord = fileRecords;
                                out.emitRow(row);

                                dssSplitRecords.incrementAndGet();
                                totalRecords.incrementAndGet();
                                listener.setData(0, 0, totalRecords.get());
                            }
                            logger.infoV("Done processing Hadoop split, dssSplitRecords=%d", dssSplitRecords.get());
                        } finally {
                            recordReader.close();
                        }
                    }

                    logger.infoV("Done processing DSS stream, dssSplitRecords=%d totalRecords=%d", dssSplitRecords.get(), totalRecords.get());
                    return true;
                }
            });

            // Stops at the first stream that hit the limit without opening the remaining streams.
            if (!shouldContinue) {
                return false;
            }
        }
        logger.infoV("Done processing DSS split, dssSplitRecords=%d totalRecords=%d",
                dssSplitRecords.get(),
                totalRecords.get());
        return true;
    }

    /**
     * Ensures that the serde deserializer is initialized
     *
     * @param cf  Column factory provided by DSS
     * @param rf  Row factory provided by DSS
     * @param fs  HDFS FileSystem provided by DSS
     * @param hdfsPathForSchemaInference  Path of a hdfs file on which we want to infer the schema
     * @throws Exception
     */
    protected void initSerdeDeserializer(ColumnFactory cf, RowFactory rf, FileSystem fs, Path hdfsPathForSchemaInference) throws Exception {
        // The whole setup happens only on the first call; later calls ignore their arguments.
        if (!serdeInitialized) {
            // Create Hive serde object from the config properties
            Object serdeObj;

            try {
                // The SerDe class must be loadable and have an accessible no-argument constructor;
                // any failure is wrapped in a RuntimeException naming the class.
                serdeObj = Class.forName(serdeClass).newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Unable to load Hive SerDe: " + serdeClass, e);
            }

            // The instance is checked before it is stored, so a non-SerDe class never reaches the
            // serde field.
            if (!serdeAccessUtils.isSerde(serdeObj)) {
                throw new RuntimeException("Class " + serdeClass + " is not a Hive SerDe.");
            }
            this.serde = serdeObj;

            // Inference is tried only when no schema was set; a subclass returning null leads to
            // the error below.
            if (schema == null) {
                schema = inferSchema(fs, hdfsPathForSchemaInference);
            }
            if (schema == null) {
                throw new RuntimeException("The schema must be manually provided for reading this file. Schema auto-detection was not possible.");
            }

            // For API constraints, we need to compute a coma-separated string of columns along with their types
            String colTypes = ObjectInspectorUtils.getFieldTypes(new ObjectInspectorBuilder().buildStructObjectInspector(schema.asColumn()));
            // Hive expects column types and names as comma-separated lists in the same order as
            // schema.getColumns(). Names are lowercased, so columns "Id" and "UserName" become
            // "id,username".
            String colNames = Joiner.on(",").join(FluentIterable.from(schema.getColumns())
                    .transform(new Function<SchemaColumn, Object>() {
                @Override
                public Object apply(SchemaColumn schemaColumn) {
                    return schemaColumn.getName().toLowerCase();
                }
            }));

            // create table properties from serde properties
            Properties tbl = new Properties();
            // Configured SerDe properties go in first so that the computed "columns" and
            // "columns.types" entries overwrite any keys with the same name.
            tbl.putAll(config.getSerdeProperties());
            tbl.setProperty("columns.types", colTypes);
            tbl.setProperty("columns", colNames);

            logger.info("Initialize Hive deserializer " + serdeClass);
            logger.info("Table properties : \n" + JSON.prettyLog(tbl));
            // Initializes the SerDe with a fresh Hadoop Configuration rather than the stream's job
            // conf.
            serdeAccessUtils.initialize(serde, new Configuration(), tbl);

            // The SerDe's inspector is cast to a struct inspector because each deserialized record
            // is a row whose fields map to schema columns.
            rowObjectInspector = (StructObjectInspector) serdeAccessUtils.getObjectInspector(serde);
            rowConverter = new DSSRowConverter(cf, rf, schema.getColumns(), config);

            // Set last, so an exception in any earlier step leaves the flag false and the next
            // call retries the full setup.
            serdeInitialized = true;
        }
    }

    /** @return A new input format object for Hadoop */
    abstract public InputFormat<Writable, Writable> createInputFormat();

    abstract public Writable getKey(Object serde, RecordReader<Writable, Writable> recordReader);

    abstract public Writable getValue(Object serde, RecordReader<Writable, Writable> recordReader);

    /**
     * Infer the schema by looking at the file content.
     * If inference fails, should return null.
     *
     * @param fs File system
     * @param hdfsPathForSchemaInference  Path of a hdfs file on which we want to infer the schema
     * @return the dss schema computed from the file or null if failed
     * @throws Exception
     */
    protected abstract Schema inferSchema(FileSystem fs, Path hdfsPathForSchemaInference) throws Exception;

    protected T getConfig() {
        return config;
    }

}
