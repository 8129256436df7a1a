/*
 * Writes rows as CSV text lines through Hadoop's TextOutputFormat, using the output dataset's CSV
 * settings and schema. Each task's record writer formats a row into a string with a
 * CSVOutputFormatter and passes it on as a Text value with a null key. The order is fixed. A
 * header is written once, just before the first row or at close when there are no rows. The rows
 * follow, then any footer at close, and finally the text writer is closed.
 */
package com.daltetra.dip.shaker.mrimpl.formats;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.shaker.mrimpl.models.DatasetConfig;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class CSVOutputFormatAdapter extends FileOutputFormat<Void, RowWithFactories> {
    private final CSVFormatConfig csvFormatParams;
    private final Schema outputSchema;
    private final TextOutputFormat<NullWritable, Text> outputFormat;
    private final WarningsContext warningsContext;
    
    public CSVOutputFormatAdapter(DatasetConfig outputConf, WarningsContext warningsContext) {
        // The format params must be a CSVFormatConfig, or the cast throws ClassCastException. The
        // warnings context must not be null.
        this.csvFormatParams = (CSVFormatConfig) outputConf.dataset.getFormatParams();
        this.outputSchema = outputConf.dataset.getSchema();
        this.outputFormat = new TextOutputFormat<NullWritable, Text>();
        this.warningsContext = Preconditions.checkNotNull(warningsContext);
    }

    @Override
    public RecordWriter<Void, RowWithFactories> getRecordWriter( TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
        // The text writer opens the task's work file, and its path and compression follow the job
        // configuration.
        RecordWriter<NullWritable, Text> realOutputWriter = outputFormat.getRecordWriter(taskAttemptContext);
        return new InternalRecordWriter(realOutputWriter);
    }

    private class InternalRecordWriter extends RecordWriter<Void, RowWithFactories> {
        private final CSVOutputFormatter csvOutputFormatter;
        private final RecordWriter<NullWritable, Text> realRecordWriter;
        /**
         * This stays null until the first write or close. Once it is set, it also marks that the
         * header has been written.
         */
        private ColumnFactory cf;
        
        public InternalRecordWriter(RecordWriter<NullWritable, Text> realRecordWriter) {
            this.realRecordWriter = realRecordWriter;
            this.csvOutputFormatter = new CSVOutputFormatter(csvFormatParams);
            this.csvOutputFormatter.setOutputSchema(outputSchema);
            this.csvOutputFormatter.setWarningsContext(warningsContext);
        }

        /**
         * The column factory comes from the first row, or from a new stream column factory when
         * close arrives with no rows. A blank header string writes no line.
         */
        private void lazyInit(RowWithFactories firstRow) throws IOException, InterruptedException {
            if (cf == null) {
                // TODO: Ugly hack
                if (firstRow == null) {
                    cf = new StreamColumnFactory();
                } else {
                    cf = firstRow.getColumnFactory();
                }
                StringWriter writer = new StringWriter();
                try {
                    this.csvOutputFormatter.header(cf, writer);
                } catch (Exception e) {
                    throw new IOException("Formatting error", e);
                }
                String headerString = writer.toString();
                if (!StringUtils.isBlank(headerString)) {
                    writeLine(headerString);
                }
            }
        }

        private void writeLine(String line) throws IOException, InterruptedException {
            // TextOutputFormat adds its own line separator after each value, so one trailing
            // newline is removed to avoid blank lines. Only one is removed, so "a,b\n\n" still
            // becomes "a,b\n".
            if (line.endsWith("\n")) {
                line = line.substring(0, line.length()-1);
            }
            // With a null key, TextOutputFormat writes the value alone, with no key or separator.
            realRecordWriter.write(null, new Text(line));
        }
        
        @Override
        public void write(Void aVoid, RowWithFactories mrRow) throws IOException, InterruptedException {
            lazyInit(mrRow);
            StringWriter writer = new StringWriter();
            try {
                // Any formatter exception is wrapped in an IOException, which fails the task.
                csvOutputFormatter.format(mrRow.getRow(), cf, writer);
            } catch (Exception e) {
                throw new IOException("Formatting error", e);
            }
            writeLine(writer.toString());
        }

        @Override
        public void close(TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
            // This makes sure the header is written even for empty output, and that cf is set
            // before the footer is formatted.
            lazyInit(null);
            StringWriter writer = new StringWriter();
            try {
                csvOutputFormatter.footer(cf, writer);
            } catch (Exception e) {
                throw new IOException("Formatting error", e);
            }
            String footerString = writer.toString();
            if (!StringUtils.isBlank(footerString)) {
                writeLine(footerString);
            }
            // The text writer is closed last, after the footer has been written through it.
            realRecordWriter.close(taskAttemptContext);
        }
    }
}
