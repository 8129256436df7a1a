/*
 * Writes MapReduce output rows as Parquet files. Each task's writer waits until its first row or
 * close, then creates a ParquetRowBuilder and a DSSParquetOutputFormat record writer from the
 * schema, the column factory and the config's lowercase and flavor options. Every row is built
 * into a single reused ReusableParquetRow that is cleared before each build. Rows that fail to
 * build become warnings and are skipped. Committing output is left to the committer that Parquet's
 * own ParquetOutputFormat returns.
 */
package com.daltetra.dip.shaker.mrimpl.formats;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.input.formats.parquet.DSSParquetOutputFormat;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetRowBuilder;
import com.daltetra.dip.input.formats.parquet.ReusableParquetRow;
import com.daltetra.dip.shaker.mrimpl.models.DatasetConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.parquet.hadoop.ParquetOutputFormat;

/**
 * Adapter for writing Parquet files with Shaker
 */
public class ParquetOutputFormatAdapter extends FileOutputFormat<Void, RowWithFactories> {
    private static final DKULogger logger = DKULogger.getLogger(ParquetOutputFormatAdapter.class);

    private final ParquetFormatConfig parquetConfig;
    private final Schema outputSchema;
    private final WarningsContext warningsContext;

    public ParquetOutputFormatAdapter(DatasetConfig outputConf, WarningsContext warningsContext) {
        // The cast throws ClassCastException when the dataset's format params are not a
        // ParquetFormatConfig.
        this.parquetConfig = (ParquetFormatConfig) outputConf.dataset.getFormatParams();
        this.outputSchema = outputConf.dataset.getSchema();
        this.warningsContext = Preconditions.checkNotNull(warningsContext);
    }

    @Override
    public RecordWriter<Void, RowWithFactories> getRecordWriter(TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
        return new InternalRecordWriter(taskAttemptContext);
    }

    @Override
    public synchronized OutputCommitter getOutputCommitter(TaskAttemptContext context) throws IOException {
        // Each call builds a new ParquetOutputFormat only to get its committer for this context.
        return new ParquetOutputFormat().getOutputCommitter(context);
    }

    private class InternalRecordWriter extends RecordWriter<Void, RowWithFactories> {
        private final TaskAttemptContext taskAttemptContext;
        private RecordWriter<Void, ReusableParquetRow> recordWriter;
        private ParquetRowBuilder rowBuilder;
        /**
         * One container is shared by every row this writer handles, so no new object is created
         * for each row.
         */
        private ReusableParquetRow reusableParquetRow = new ReusableParquetRow();

        InternalRecordWriter(TaskAttemptContext taskAttemptContext) {
            this.taskAttemptContext = taskAttemptContext;
        }

        @Override
        public void write(Void aVoid, RowWithFactories mrRow) throws IOException, InterruptedException {
            lazyInit(mrRow);
            // Clearing first means a row that fails partway cannot carry the previous row's values
            // into the output.
            reusableParquetRow.clear();
            boolean ok = false;
            try {
                // If building throws, ok stays false. The error is logged as an
                // OUTPUT_DATA_BAD_TYPE warning and the row is not written.
                rowBuilder.build(mrRow.getRow(), reusableParquetRow);
                ok = true;
            } catch (Exception e) {
                warningsContext.addWarning(WarningsContext.WarningType.OUTPUT_DATA_BAD_TYPE, "Unable to write row. " + e.getMessage(), e, logger);
            }
            if(ok) {
                // The key is always null, matching the Void key type.
                recordWriter.write(null, reusableParquetRow);
            }
        }

        private void lazyInit(RowWithFactories firstRow) throws IOException, InterruptedException {
            // A null recordWriter marks that setup has not run yet. It is set at the end of setup,
            // so a failed setup is tried again on the next call.
            if(recordWriter == null) {
                // StreamColumnFactory is the fallback used when close runs before any row arrives.
                ColumnFactory cf = new StreamColumnFactory();
                if (firstRow != null) {
                    cf = firstRow.getColumnFactory();
                }

                // The row builder and the output format get the same schema, factory, lowercase
                // flag and flavor, so built rows match the file schema being written.
                rowBuilder = new ParquetRowBuilder(outputSchema, cf, parquetConfig.parquetLowerCaseIdentifiers, parquetConfig.parquetFlavor);
                // The output format gets its own new WarningsContext rather than the adapter's
                // warningsContext.
                DSSParquetOutputFormat outputFormat = new DSSParquetOutputFormat(outputSchema, cf, new WarningsContext(), parquetConfig.parquetLowerCaseIdentifiers, parquetConfig.parquetFlavor);
                recordWriter = outputFormat.getRecordWriter(taskAttemptContext);
            }
        }

        @Override
        public void close(TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
            // Runs setup even when no row came in, so close always has a writer and an empty
            // dataset still produces a file.
            lazyInit(null); // Called even if input dataset is empty
            recordWriter.close(taskAttemptContext);
        }
    }
}
