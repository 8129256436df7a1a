/*
 * Writes dataset rows into one file inside a partition folder, using a Hive SerDe and a
 * HiveOutputFormat that subclasses choose. The call order is: optional withExtensible,
 * withTransactionalMode and setFileNamingMode; then init; then emitRow for each row; then
 * lastRowEmitted, or cancel. init picks the file name, builds the SerDe and the row inspector from
 * the dataset schema, and opens the record writer. emitRow serializes and counts each row.
 * lastRowEmitted closes the writer and, in transactional mode, moves the temporary file to its
 * final name. When the static probe finds the condition it checks for, every public entry point
 * shares one class-wide lock.
 */
package com.daltetra.dip.input.formats.hive;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SchemaValidator;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.fs.HDFSProvider;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.hive.serde.ObjectInspectorBuilder;
import com.daltetra.dip.output.FileNamingAbleOutputWriter;
import com.daltetra.dip.output.OptionallyExtensible;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.output.TransactionalizableOutputWriter;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.util.HadoopUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.hproxy.utils.Reflector;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Progressable;
import org.apache.log4j.Logger;

public abstract class HiveFileOutputWriter extends OutputWriter
        implements FileNamingAbleOutputWriter, OptionallyExtensible<HiveFileOutputWriter>,
        TransactionalizableOutputWriter<HiveFileOutputWriter> {
    private static final Logger staticLogger = Logger.getLogger(HiveFileOutputWriter.class);

    private final Partition targetPartition;
    /**
     * The split number is part of every generated file name, as in out-s3.
     */
    private final int targetSplit;
    private final HiveFileFormatConfig config;
    private final WarningsContext warningsContext;
    private final String serdeClass;

    private final DKULogger logger = DKULogger.getLogger(this.getClass().getCanonicalName());
    /**
     * Held as Object and used only through serdeAccessUtils: isSerde, initialize, serialize and
     * getSerializedClass.
     */
    private Object serde; // SerDe
    /**
     * Opened in init. It is set back to null after close in cancel or lastRowEmitted, so a later
     * close is skipped.
     */
    private FileSinkOperator.RecordWriter recordWriter;

    private StructObjectInspector rowInspector;

    /**
     * Their sum controls the progress log in emitRowImpl.
     */
    private int rowCount, failedCount;
    /**
     * Created once in the constructor. The SerDe setup, the record writer opening, each row write
     * and the close all run as this user.
     */
    private final UserGroupInformation ugi;
    private final HDFSProvider provider;
    private final Dataset dataset;
    private final SerdeAccessUtils serdeAccessUtils;
    /**
     * EXTENT has no branch of its own in initImpl, so it gets extensible or plain naming.
     */
    private FileNamingMode fileNamingMode = FileNamingMode.EXTENT;
    /**
     * Read only when the mode is FIXED and the id is not blank.
     */
    private String fileNaminFixedId;
    private boolean extensible;

    // Impl of TransactionalizableOutputWriter
    private boolean transactionalMode;
    private String tempOutputPath; // path name that each of writers write to.
                                   // = finalOutputPath, unless in temp-based
                                   // commit mode
    private String finalOutputPath; // path where the file is finally commited
                                    // to

    private static final Object globalHiveLock3772;
    /*
     * HIVE-3772 workaround: when LazyBinaryUtils has no
     * vLongBytesThreadLocal, all Hive writes in this class loader are
     * serialized on a global lock.
     */
    static {
        // If the static field can be read, no lock is needed. Any exception, including a missing
        // class, leaves the workaround switched on.
        boolean needWorkaround = true;
        try {
            Reflector reflector = new Reflector(HiveFileOutputWriter.class.getClassLoader());
            reflector.getStaticAttribute("org.apache.hadoop.hive.serde2.lazybinary.LazyBinaryUtils",
                    "vLongBytesThreadLocal");
            staticLogger.info("LazyBinaryUtils.vLongBytesThreadLocal found");
            needWorkaround = false;
        } catch (Exception e) {
            staticLogger.warn("LazyBinaryUtils.vLongBytesThreadLocal not found. Enabled HIVE-3772 workaround.");
        }
        // A null lock is the signal, checked by every public entry point, that no serialization is
        // needed.
        globalHiveLock3772 = needWorkaround ? new Object() : null;
    }

    public HiveFileOutputWriter(HDFSProvider provider, Dataset dataset, Partition targetPartition, int targetSplit,
            WarningsContext warningsContext, HiveFileFormatConfig config) throws DKUSecurityException, IOException {
        this.provider = provider;
        this.dataset = dataset;
        this.targetPartition = targetPartition;
        this.targetSplit = targetSplit;
        this.warningsContext = warningsContext;
        // The SerDe class is resolved once here, so a later setSerdeClass on the config does not
        // change this writer.
        this.config = Preconditions.checkNotNull(config);
        this.serdeClass = this.config.getSerdeClass();

        this.ugi = provider.makeUGI();
        serdeAccessUtils = new SerdeAccessUtils();
    }

    /**
     * Returns this for chaining. It must be called before init, because initImpl reads the flag
     * there.
     */
    @Override
    public HiveFileOutputWriter withExtensible() {
        this.extensible = true;
        return this;
    }

    /**
     * Like withExtensible, it only has an effect if called before init, which builds the temporary
     * and final paths.
     */
    @Override
    public HiveFileOutputWriter withTransactionalMode() {
        this.transactionalMode = true;
        return this;
    }

    @Override
    public void init(final ColumnFactory cf) throws Exception {
        // Same pattern as cancel, emitRow and lastRowEmitted: with the lock present, init is
        // serialized with every other instance in this class loader.
        if (globalHiveLock3772 == null) {
            initImpl(cf);
        } else {
            synchronized (globalHiveLock3772) {
                staticLogger.warn("Hive : HIVE-3772 workaround enabled. Write performance may suffer.");
                initImpl(cf);
            }
        }
    }

    public void initImpl(final ColumnFactory cf) throws Exception {
        // The partition directory is created before the privileged block; relPath is computed
        // again inside it.
        String relPath = FilePartitioner.getRelPath(targetPartition, dataset.getPartitioningSchema());
        provider.mkdirs(relPath);
        HadoopUtils.fixedUpDoAs(ugi, new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws Exception {
                // Setup our own serializer
                {
                    Object serdeObj;
                    try {
                        // The SerDe class needs a public no-argument constructor. Any load or
                        // construction failure is wrapped in a RuntimeException.
                        serdeObj = Class.forName(serdeClass).newInstance();
                    } catch (Exception e) {
                        throw new RuntimeException("Unable to load Hive SerDe: " + serdeClass, e);
                    }
                    if (serdeAccessUtils.isSerde(serdeObj)) {
                        serde = serdeObj;
                    } else {
                        throw new RuntimeException("Class " + serdeClass + " is not a Hive SerDe.");
                    }
                }

                // Setup the recordWriter
                String relPath = FilePartitioner.getRelPath(targetPartition, dataset.getPartitioningSchema());
                String extension = getFileExtension();
                String outputName;

                // A FIXED mode with a blank id falls through to the later branches. TIMESTAMP uses
                // the local clock, so two writers on the same split get distinct names only if
                // their timestamps differ.
                if (fileNamingMode == FileNamingMode.FIXED && StringUtils.isNotBlank(fileNaminFixedId)) {
                    outputName = fileNaminFixedId;
                } else if (fileNamingMode == FileNamingMode.TIMESTAMP) {
                    outputName = "out-s" + targetSplit + "-" + DKUDateUtils.isoFormatFileFriendlyLocalNow();
                } else if (extensible) {
                    // Probes final names only. For example, with split 3 and extension orc: if
                    // out-s3.orc exists, it tries out-s3-e0.orc, then out-s3-e1.orc, and so on,
                    // and the first missing name is used.
                    String chunkBaseName = "out-s" + targetSplit;
                    if (provider.stat(PathUtils.concatLNT(relPath, chunkBaseName + "." + extension)) != null) {
                        int extentId = 0;
                        while (true) {
                            chunkBaseName = "out-s" + targetSplit + "-e" + extentId;
                            String extent = PathUtils.concatLNT(relPath, chunkBaseName + "." + extension);
                            if (provider.stat(extent) == null) {
                                break;
                            }
                            extentId++;
                        }
                    }
                    outputName = chunkBaseName;
                } else {
                    outputName = "out-s" + targetSplit;
                }

                // For example, out-s3 becomes _tmp.out-s3.orc while writing and out-s3.orc once
                // committed. The _tmp. prefix is what gatherPathsWrittenToAndNotCommitted searches
                // for.
                if (transactionalMode) {
                    tempOutputPath = PathUtils.concatLNT(relPath, "_tmp." + outputName + "." + extension);
                    finalOutputPath = PathUtils.concatLNT(relPath, outputName + "." + extension);
                } else {
                    tempOutputPath = finalOutputPath = PathUtils.concatLNT(relPath, outputName + "." + extension);
                }

                Schema dssSchema = dataset.getSchema();

                JobConf job = provider.setupHadoopJobConf(false);

                Properties tableProperties = new Properties();
                tableProperties.putAll(config.getTableProperties());
                // SerDe properties are added after table properties, so a shared key takes the
                // SerDe value. The columns and columns.types values set below replace any value
                // from either source.
                tableProperties.putAll(config.getSerdeProperties());

                // Names are joined with commas in schema column order, for example Id,Name becomes
                // id,name.
                String colNames = Joiner.on(",").join(FluentIterable.from(dssSchema.getColumns())
                        .transform(new Function<SchemaColumn, Object>() {

                            @Override
                            public Object apply(SchemaColumn schemaColumn) {
                                return schemaColumn.getName().toLowerCase(); // autolowercasing
                                // so
                                // that
                                // we
                                // can
                                // read
                                // the
                                // written
                                // file
                                // with
                                // the
                                // Hive
                                // serde
                            }

                        }));

                ObjectInspectorBuilder inspectorBuilder = new ObjectInspectorBuilder();
                rowInspector = inspectorBuilder.buildRowInspector(cf, dssSchema);

                logger.info("Hive row type: " + rowInspector.getTypeName());
                // The types string comes from the inspector built from the same schema, so it
                // lists one type per column.
                String colTypes = ObjectInspectorUtils.getFieldTypes(rowInspector);
                tableProperties.setProperty("columns.types", colTypes);
                tableProperties.setProperty("columns", colNames);

                logger.info("Initialize Hive serializer " + serdeClass);
                logger.debug("Table properties : \n" + JSON.pretty(tableProperties));
                // The SerDe gets a new empty Configuration, not the job configuration.
                serdeAccessUtils.initialize(serde, new Configuration(), tableProperties);

                // Rows always go to tempOutputPath, which equals finalOutputPath unless
                // transactional mode is on.
                Path outputWritePath = new Path(provider.getPath(tempOutputPath));
                logger.info("Write to path " + outputWritePath.toUri().toString());

                FileOutputFormat.setOutputPath(job, outputWritePath);

                logger.info(JSON.pretty(dssSchema));
                // A validation failure throws out of init before any record writer is opened,
                // after the directory has already been created.
                new SchemaValidator().validate(dssSchema);

                HiveOutputFormat<? extends Writable, ? extends Writable> outputFormat = getFileOutputFormat();

                Progressable progressable = new Progressable() {
                    @Override
                    public void progress() {
                    }
                };

                // The boolean argument is Hive's isCompressed flag. The value class comes from the
                // SerDe's serialized class.
                recordWriter = outputFormat.getHiveRecordWriter(job, outputWritePath,
                        serdeAccessUtils.getSerializedClass(serde), true, tableProperties, progressable);

                return null;
            }
        });
    }

    protected void finishedHook() throws IOException, CodedException, DKUSecurityException {
        // Outside transactional mode, the file was already written at its final path, so nothing
        // moves.
        if (transactionalMode) {
            logger.infoV("Committing : %s -> %s", tempOutputPath, finalOutputPath);
            provider.moveFile(tempOutputPath, finalOutputPath);
        }
    }

    /**
     * Empty here, so cancelling leaves whatever file was written in place; subclasses may override
     * it.
     */
    protected void cancelledHook() {
        // Remove partially written file ?
    }

    protected abstract String getFileExtension();

    protected abstract HiveOutputFormat<? extends Writable, ? extends Writable> getFileOutputFormat();

    @Override
    public long writtenBytes() throws IOException {
        // Bytes are not tracked; this always reports 0.
        return 0;
    }

    @Override
    public void cancel() throws Exception {
        if (globalHiveLock3772 == null) {
            cancelImpl();
        } else {
            synchronized (globalHiveLock3772) {
                cancelImpl();
            }
        }
    }

    /**
     * Closes and clears the writer only if it is open, so a repeated cancel, or a cancel after
     * lastRowEmitted, skips the close. The file is not moved.
     */
    public void cancelImpl() throws Exception {
        if (recordWriter != null) {
            recordWriter.close(false);
            recordWriter = null;
        }
        this.cancelledHook();
    }

    @Override
    public void emitRow(final Row row) throws Exception {
        if (globalHiveLock3772 == null) {
            emitRowImpl(row);
        } else {
            synchronized (globalHiveLock3772) {
                emitRowImpl(row);
            }
        }
    }

    public void emitRowImpl(final Row row) throws Exception {
        ugi.doAs(new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws IOException {
                // Serialize
                Writable writable = null;
                try {
                    // Runs only for ORC configs, inside the same try block, so its exceptions are
                    // also counted as failed rows.
                    if (config instanceof ORCFileFormatConfig) {
                        SerdeVisitor.inspectObject(row, rowInspector);
                    }
                    writable = serdeAccessUtils.serialize(serde, row, rowInspector);
                } catch (Exception e) {
                    warningsContext.addWarning(WarningsContext.WarningType.OUTPUT_DATA_BAD_TYPE,
                            "Unable to write row (" + e.getMessage() + ")", e, logger);
                }
                if (writable != null) {
                    recordWriter.write(writable);
                    rowCount++;
                } else {
                    failedCount++;
                }
                // Logs once every 100,000 processed rows, failures included; for example, 99,990
                // written plus 10 failed triggers a log line.
                if ((rowCount + failedCount) % 100000 == 0) {
                    logger.info("Processed " + rowCount + " rows (" + failedCount + " failed)");
                }
                return null;
            }
        });
    }

    @Override
    public void lastRowEmitted() throws Exception {
        if (globalHiveLock3772 == null) {
            lastRowEmittedImpl();
        } else {
            synchronized (globalHiveLock3772) {
                lastRowEmittedImpl();
            }
        }
    }

    public void lastRowEmittedImpl() throws Exception {
        ugi.doAs(new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws IOException {
                // The null check lets lastRowEmitted run after cancel without closing twice.
                if (recordWriter != null) {
                    recordWriter.close(true);
                    recordWriter = null;
                }
                logger.info("Processed " + rowCount + " rows (" + failedCount + " failed)");
                return null;
            }
        });

        // Runs outside ugi.doAs, and runs whether or not the writer was still open.
        finishedHook();
    }

    /**
     * Must be called before init, which is the only place the mode and id are read.
     */
    @Override
    public void setFileNamingMode(FileNamingMode mode, String fixedId) {
        this.fileNamingMode = mode;
        this.fileNaminFixedId = fixedId;
    }

    /**
     * Returns nothing before init, since both paths are still null. In transactional mode it
     * returns the final and the temporary path, for example out-s3.orc and _tmp.out-s3.orc;
     * otherwise it returns the single shared path.
     */
    public List<String> gatherWritesInProgress() throws IOException, InterruptedException {
        List<String> ret = Lists.newArrayList();
        if (StringUtils.isNotBlank(finalOutputPath)) {
            ret.add(finalOutputPath);
        }
        if (StringUtils.isNotBlank(tempOutputPath) && !StringUtils.equals(tempOutputPath, finalOutputPath)) {
            ret.add(tempOutputPath);
        }
        return ret;
    }

    public static List<String> gatherPathsWrittenToAndNotCommitted(HDFSProvider provider, int splitId)
            throws IOException, CodedException, DKUSecurityException {
        // The [.-] after the split number keeps other splits out. For split 3 it matches
        // _tmp.out-s3.orc and _tmp.out-s3-e0.orc but not _tmp.out-s31.orc. Hidden files are
        // included so that these _-prefixed names are listed.
        FSEnumerationSettings enumerationSettings = FSEnumerationSettings
                .filesPrefixedBy("_tmp\\.out\\-s" + splitId + "[.-].*").withHiddenFiles();
        FSEnumerationResult enumeration = provider.enumerateRecursive("/", enumerationSettings);
        List<String> paths = Lists.newArrayList();
        // A failed enumeration, or one with no paths, gives an empty list rather than an error.
        if (enumeration.isSuccessful() && enumeration.getPaths() != null) {
            for (FSPath path : enumeration.getPaths()) {
                paths.add(path.path());
            }
        }
        return paths;
    }
}
