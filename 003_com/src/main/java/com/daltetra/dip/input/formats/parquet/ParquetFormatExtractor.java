/*
 * Reads Parquet files behind HDFS input streams and pushes each record downstream as a row. It can
 * also detect a schema from the first file that yields one. For each stream of a split, run enters
 * the stream's Hadoop user context and lists Hadoop splits through DSSParquetInputFormat. It then
 * drives one RecordReader per split and tags every row with its source partition, path, file name
 * and per-file record number. The count in totalRecords is kept across calls to run, so the limit
 * from setLimit covers the extractor as a whole rather than each call.
 */
package com.daltetra.dip.input.formats.parquet;

import static com.daltetra.dip.futures.FutureAborter.pushAutoCloseableHook;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.fs.HDFSProvider.HDFSInputStream;
import com.daltetra.dip.futures.FutureAborter.AutoCloseableAbortHook;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.input.formats.SplitBasedFixedSchemaDetector;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.util.HadoopUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.security.UserGroupInformation;

public class ParquetFormatExtractor implements FormatExtractor, SplitBasedFixedSchemaDetector {
    
    private static DKULogger logger = DKULogger.getLogger("dku.formats.parquet");

    private final ParquetFormatConfig config;

    /**
     * The value -1 means no limit; setLimit turns a null ExtractionLimit into -1.
     */
    private long limit = -1;

    /**
     * Stays null until setSchema is called, and is passed to every DSSParquetInputFormat built
     * both for extraction and for detection; allowExtraColumns is ignored.
     */
    private Schema schema;

    private WarningsContext warnContext = new WarningsContext();

    private InputSplitProgressListener listener = new InputSplitProgressListener();
    
    /**
     * Shared by every run call on this instance and never reset here: with limit 100 and 60 rows
     * already emitted, a later run emits at most 40 more.
     */
    final AtomicLong totalRecords = new AtomicLong();

    public ParquetFormatExtractor(ParquetFormatConfig config) {
        this.config = Preconditions.checkNotNull(config);
    }

    @Override
    public void setLimit(ExtractionLimit limit) {
        this.limit = limit == null ? -1 : limit.maxRecords;
    }

    @Override
    public void setSchema(Schema schema, boolean allowExtraColumns) {
        this.schema = schema;
    }

    @Override
    public void setProgressListener(InputSplitProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void setWarningsContext(WarningsContext warnContext) {
        // A null context is ignored, so the default or previously set context stays in use.
        if (warnContext != null) {
            this.warnContext = warnContext;
        }
    }

    /**
     * Returns true once every stream of the split has been read to its end, and false as soon as
     * the record limit stops extraction; the false comes out of the privileged action below.
     */
    @Override
    public boolean run(
            final StreamsInputSplit in,
            final ProcessorOutput out,
            final ColumnFactory cf,
            final RowFactory rf) throws Exception {
        // Counts rows emitted by this call only, across all its streams, and is used only in log
        // messages.
        final AtomicLong dssSplitRecords = new AtomicLong(0);
        if (limit != -1) {
            logger.info("Run Parquet format extractor with limit=" + limit + " totalRecordsBefore=" + totalRecords.get());
        } else {
            logger.info("Run Parquet format extractor without limit");
        }

        while (true) {
            EnrichedInputStream eis = in.nextStream();
            if (eis == null) {
                logger.infoV("Done processing DSS split, dssSplitRecords=%d totalRecords=%d", dssSplitRecords.get(), totalRecords.get());
                return true;
            }
            // The Hadoop input format needs a filesystem path and a user identity, which are taken
            // from the HDFS stream.
            if (!(eis instanceof HDFSInputStream)) {
                throw ErrorContext.iae("Parquet is not supported on non-HDFS datasets");
            }
            final HDFSInputStream hdfsEis = (HDFSInputStream) eis;
            final Path hdfsPath = hdfsEis.getFSPath();
            UserGroupInformation ugi = hdfsEis.getUGI();

            logger.info("Extracting Parquet input:" + hdfsPath + " with ugi: " + ugi);
            try {
                // The action's Boolean result means to go on to the next stream (true) or that the
                // limit was reached (false).
                Boolean shouldContinue = HadoopUtils.fixedUpDoAs(ugi, new PrivilegedExceptionAction<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        // Each stream gets its own Configuration, Job and task attempt context,
                        // built inside the user context so file access uses that identity.
                        final Configuration conf = hdfsEis.setupHadoopConf(false);
                        final Job job = new Job(conf);
                        final TaskAttemptContext tac = HadoopUtils.createTaskattemptContext(job, 0);
                        DSSParquetInputFormat format = new DSSParquetInputFormat(cf, rf, config.representsNullFields, config.parquetFlavor, schema, config.readTemporalMode);
                        // The input path must be set on the job before getSplits, which reads it
                        // from the job.
                        FileInputFormat.setInputPaths(job, hdfsPath); 

                        List<InputSplit> splits = null;
                        try {
                            splits = format.getSplits(job); 
                        } catch (IndexOutOfBoundsException e) {
                            logger.warn("Could not get Parquet splits for " + hdfsPath + ", probably empty:" + e.getMessage());
                            return true;
                        }

                        // Reset for each stream, so sourceRecord starts at 1 for every file and
                        // keeps counting across that file's Hadoop splits.
                        long fileRecords = 0;
                        for (InputSplit split : splits) {
                            logger.info("Processing Hadoop split");    
                            // The pushed hook lets an abort close the reader while it is being
                            // read; try-with-resources closes the hook first and then the reader,
                            // on every exit path including the early return.
                            try (RecordReader<Void, Row> recordReader = format.createRecordReader(split, tac);
                                 AutoCloseableAbortHook aborting = pushAutoCloseableHook(new RecordReaderAbortHook(recordReader))) {
                                recordReader.initialize(split, tac);
                                while (recordReader.nextKeyValue()) {
                                    // Checked after nextKeyValue succeeds but before the row is
                                    // emitted, so with limit 10 the eleventh available record is
                                    // read but not emitted, and exactly 10 rows go out.
                                    if (limit != -1 && totalRecords.get() >= limit) {
                                        logger.infoV("Exiting Parquet push totalRecords=%d splitRecords=%d limit=%d", totalRecords.get(), dssSplitRecords.get(), limit);
                                        return false;
                                    }
                                    Row r = recordReader.getCurrentValue();
                                    fileRecords++;
                                    r.getRowContext().sourcePartition = eis.getPartition();
                                    r.getRowContext().sourceFilepath = eis.getPathWithinProvider();
                                    r.getRowContext().sourceFilename = eis.getFilename();
                                    r.getRowContext().sourceRecord = fileRecords;
                                    out.emitRow(r);
                                    dssSplitRecords.incrementAndGet();
                                    totalRecords.incrementAndGet();
                                    // Reports the cumulative row count of this extractor as
                                    // progress.
                                    listener.setData(0, 0, totalRecords.get());
                                }
                            }
                            logger.infoV("Done processing Hadoop split, dssSplitRecords=%d", dssSplitRecords.get());
                        }
                        logger.infoV("Done processing DSS stream, dssSplitRecords=%d totalRecords=%d", dssSplitRecords.get(), totalRecords.get());
                        return true;
                    }
                });
                // Unboxing is safe because every return path of the action yields a non-null
                // Boolean.
                if (shouldContinue) {
                    continue;
                } else {
                    return false;
                }
            } catch (UndeclaredThrowableException ute) {
                if (ute.getCause() != null && ute.getCause() instanceof Exception) {
                    throw (Exception) ute.getCause();
                } else {
                    throw ute;
                }
            }
        }
    }

    /**
     * Closes the record reader when an abort is triggered, logging an IOException instead of
     * rethrowing it so the abort path itself does not throw.
     */
    static class RecordReaderAbortHook implements Runnable{
        private RecordReader<?, ?> recordReader;

        RecordReaderAbortHook(RecordReader<?, ?> recordReader) {
            this.recordReader = recordReader;
        }

        @Override
        public void run() {
            try {
                logger.info("Abort reading parquet file");
                recordReader.close();
            } catch (IOException e) {
                logger.error("Failed to close the record reader when aborting.", e);
            }
        }

    }

    /**
     * Tries streams in order and returns the first non-null schema; each split's reader is only
     * initialized so the format can expose the schema, and no rows are read. If the streams run
     * out first, an IOException is thrown.
     */
    @Override
    public Schema detectSchema(final StreamsInputSplit in) throws Exception {
        logger.info("Run Parquet schema detector");

        for(;;) {
            EnrichedInputStream eis = in.nextStream();
            if (eis == null) {
                throw new IOException("Unable to determine the schema of this Parquet dataset");
            }

            if (!(eis instanceof HDFSInputStream)) {
                throw ErrorContext.iae("Parquet is not supported on non-HDFS datasets");
            }
            
            final HDFSInputStream hdfsEis = (HDFSInputStream) eis;
            UserGroupInformation ugi = hdfsEis.getUGI();
            final Path hdfsPath = hdfsEis.getFSPath();

            logger.info("Detecting Schema on Parquet input:" + hdfsPath + " with ugi: " + ugi);
            Schema potential = ugi.doAs(new PrivilegedExceptionAction<Schema>() {
                @Override
                public Schema run() throws IOException, InterruptedException {
                    final Configuration conf = hdfsEis.setupHadoopConf(false);
                    final Job job = new Job(conf);
                    final TaskAttemptContext tac = HadoopUtils.createTaskattemptContext(job, 0);

                    // Fresh stream-based factories are built here because this path emits no rows
                    // and has no caller-supplied factories.
                    ColumnFactory cf = new StreamColumnFactory();
                    RowFactory rf = new StreamRowFactory();
                    DSSParquetInputFormat format = new DSSParquetInputFormat(cf, rf, config.representsNullFields, config.parquetFlavor, schema, config.readTemporalMode);
                    FileInputFormat.setInputPaths(job, hdfsPath);

                    for (InputSplit split : format.getSplits(job)) {
                        try (RecordReader<Void, Row> recordReader = format.createRecordReader(split, tac)) {
                            recordReader.initialize(split, tac);
                            // Read right after initialize, so the format must record the schema
                            // while the reader initializes; if it is null, the next split and then
                            // the next stream are tried.
                            Schema s = format.getDetectedSchema();
                            if (s != null) {
                                return s;
                            }
                        }
                    }
                    return null;
                }
            });
            if (potential != null) {
                return potential;
            }
        }
    }
}
