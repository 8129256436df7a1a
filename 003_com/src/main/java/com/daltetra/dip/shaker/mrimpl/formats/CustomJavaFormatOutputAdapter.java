/*
 * Writes the rows of a Hadoop task through a custom Java output formatter into one work file per
 * task. The constructor copies the dataset's format type, params, schema and project key.
 * getRecordWriter builds the formatter from the registered meta, so loadDependencies with
 * ".output" must have run first, and then creates the file. The writer emits the header lazily on
 * the first write or at close, then one format call per row, then the footer at close. A task with
 * no rows therefore still gets a header and a footer.
 */
package com.daltetra.dip.shaker.mrimpl.formats;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.custom.CustomJavaFormatMeta;
import com.daltetra.dip.formats.custom.CustomJavaFormatParams;
import com.daltetra.dip.formats.custom.CustomJavaOutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.shaker.mrimpl.models.DatasetConfig;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class CustomJavaFormatOutputAdapter extends FileOutputFormat<Void, RowWithFactories> {

    private final CustomJavaFormatParams formatParams;
    private final String formatType;
    private final Schema outputSchema;
    private final WarningsContext warningsContext;
    private final String projectKey;

    /**
     * A null warnings context fails here with NullPointerException.
     */
    public CustomJavaFormatOutputAdapter(DatasetConfig outputConf, WarningsContext warningsContext) {
        this.formatType = outputConf.dataset.formatType;
        this.projectKey = outputConf.dataset.getProjectKey();
        this.formatParams = (CustomJavaFormatParams) outputConf.dataset.getFormatParams();
        this.outputSchema = outputConf.dataset.getSchema();
        this.warningsContext = Preconditions.checkNotNull(warningsContext);
    }

    public static void registerDependencies(AuthCtx authCtx, Dataset dataset, List<SimpleKeyValue> configKeys, List<File> resourceJars) throws IOException, DKUSecurityException {
        // The ".output" suffix keeps these config keys apart from an input format's ".input" keys
        // in the same job.
        CustomJavaFormatDependenciesHandler.registerDependencies(authCtx, ".output", dataset, configKeys, resourceJars);
    }

    public static void loadDependencies(Configuration hadoopConf) throws IOException {
        CustomJavaFormatDependenciesHandler.loadDependencies(".output", hadoopConf);
    }


    @Override
    public RecordWriter<Void, RowWithFactories> getRecordWriter(
            TaskAttemptContext taskAttemptContext
    ) throws IOException, InterruptedException {
        CustomJavaFormatMeta formatMeta = (CustomJavaFormatMeta) FormatFactory.getMeta(formatType);
        // Each writer gets a freshly built formatter, running under an empty auth context.
        CustomJavaOutputFormatter outputFormatter = (CustomJavaOutputFormatter) formatMeta.buildFormatter(DSSAuthCtx.newNone(), projectKey, formatParams);
        outputFormatter.setOutputSchema(outputSchema);
        outputFormatter.setWarningsContext(warningsContext);

        // getDefaultWorkFile places a file with extension "bin" in the task attempt's work
        // directory; create with overwrite false fails if that file already exists.
        Path file = getDefaultWorkFile(taskAttemptContext, "bin");
        FileSystem fs = file.getFileSystem(taskAttemptContext.getConfiguration());
        FSDataOutputStream dataOutputStream = fs.create(file, false);

        return new InternalRecordWriter(outputFormatter, dataOutputStream);
    }

    private class InternalRecordWriter extends RecordWriter<Void, RowWithFactories> {

        private final CustomJavaOutputFormatter outputFormatter;
        private final FSDataOutputStream dataOutputStream;
        /**
         * A null cf means the header has not been written yet; lazyInit uses it as that flag.
         */
        private ColumnFactory cf;
        private OutputStream os;

        public InternalRecordWriter(
                CustomJavaOutputFormatter outputFormatter,
                FSDataOutputStream dataOutputStream) {
            this.outputFormatter = outputFormatter;
            this.dataOutputStream = dataOutputStream;
        }

        /**
         * The first call picks the column factory, opens os and writes the header; every later
         * call does nothing. The factory comes from the first row, or is a new StreamColumnFactory
         * when close is the first call and there is no row.
         */
        private void lazyInit(RowWithFactories firstRow) throws IOException, InterruptedException {
            if (cf == null) {
                if (firstRow == null) {
                    cf = new StreamColumnFactory();
                } else {
                    cf = firstRow.getColumnFactory();
                }
                os = dataOutputStream.getWrappedStream();
                try {
                    // Formatter exceptions are wrapped in IOException so they fit the RecordWriter
                    // signatures.
                    outputFormatter.header(cf, os);
                } catch (Exception e) {
                    throw new IOException("Formatting error", e);
                }
            }
        }


        @Override
        public void write(Void aVoid, RowWithFactories mrRow) throws IOException, InterruptedException {
            lazyInit(mrRow);
            try {
                // Every row is formatted with the factory taken from the first row, not with its
                // own.
                outputFormatter.format(mrRow.getRow(), cf, os);
            } catch (Exception e) {
                throw new IOException("Formatting error", e);
            }
        }

        @Override
        public void close(TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
            // Does something only when write was never called, so zero rows still produce a header
            // before the footer.
            lazyInit(null);
            try {
                outputFormatter.footer(cf, os);
            } catch (Exception e) {
                throw new IOException("Formatting error", e);
            } finally {
                // In finally, so both streams are closed even when the footer fails; the wrapped
                // stream is closed before the outer one.
                os.close();
                dataOutputStream.close();
            }
        }
    }


}
