/*
 * Writes rows through an OutputFormatter onto a caller-supplied OutputStream, optionally
 * gzip-compressed, while MonitoredOutputStream counts bytes and aborts past a size cap. Calls must
 * go in this order: setExportContext; then initialize, which builds the stream chain and formatter
 * and writes the header; then stream, which formats the rows and writes the footer. close cancels
 * the formatter if no footer was written and then closes the chain, which also closes the caller's
 * stream.
 */
package com.daltetra.dip.export.output;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.export.ExportCodes;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.ProxyOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * Streams the export output to a stream with a fixed format.
 */
public class ExportToStream implements ExportOutput {

    /**
     * An OutputStream to count the exported bytes and interrupt the
     * export flow if it gets too large.
     */
    public static class MonitoredOutputStream extends ProxyOutputStream {
        /**
         * Counts the bytes that have reached the wrapped stream, updated after each write.
         */
        private long writtenBytes;
        private final long maxSizeBytes;

        public MonitoredOutputStream(OutputStream os, long maxSizeMB) {
            super(os);
            // Converts MB to bytes: 20000 gives 20,971,520,000. A value of 0 or less means no
            // limit, since checkSize and the log line both require a positive value.
            this.maxSizeBytes = (maxSizeMB * 1024) * 1024;
            if (maxSizeBytes > 0) {
                logger.info("Export will be limited to " + maxSizeBytes + " bytes");
            }
        }

        @Override
        protected void afterWrite(int n) {
            this.writtenBytes += n;
            checkSize();
        }

        /**
         * Throws an exception if the size of the output is greater than the
         * maximum allowed one
         */
        private void checkSize() {
            // The limit is strict. With 1 MB, 1,048,576 bytes pass, and the write that brings the
            // total to 1,048,577 throws after its bytes have gone through.
            if (writtenBytes > maxSizeBytes && maxSizeBytes > 0) {
                String message = String.format("Export size (%d bytes) is larger than the max allowed size (%d bytes)",
                        getWrittenBytes(), maxSizeBytes);
                // This is an unchecked exception, so stream's IOException handler leaves it
                // unwrapped and ExportToFile can recognize it by its code.
                throw new CodedRuntimeException(ExportCodes.ERR_EXPORT_OUTPUT_TOO_LARGE, message);
            }
        }

        public long getWrittenBytes() {
            return writtenBytes;
        }
    }

    private OutputFormatter formatter;
    /**
     * Set once the footer is written; close uses it to tell a completed export from an aborted
     * one.
     */
    private boolean calledFooter = false;
    private MonitoredOutputStream monitoredStream;
    private final OutputStream outputStream;
    private final ExportParams exportParams;
    private OutputStream writerStream;
    private long writtenRecords = 0;
    private final long maxExportSizeMB;

    private ColumnFactory cf;

    private ExportContext exportContext;

    /**
     * Creates an instance writing to the given stream.
     */
    public ExportToStream(OutputStream outputStream, ExportParams exportParams, long maxExportSizeMB) {
        this.exportParams = exportParams;
        this.outputStream = outputStream;
        this.maxExportSizeMB = maxExportSizeMB;
    }

    @Override
    public void checkFeasability(ExportService.LocalExportJob job) throws Exception {
        // Nothing to do here. It will abort on initialize if something is wrong
    }

    public long getWrittenBytes() {
        if (monitoredStream != null) {
            return monitoredStream.getWrittenBytes();
        } else {
            // Returns -1 before initialize has built the monitored stream.
            return -1l;
        }
    }

    @Override
    public void close() {
        // Cancel runs only when a formatter was built but its footer was never written.
        if (formatter != null && !this.calledFooter) {
            try {
                formatter.cancel(writerStream);
            } catch (Exception e) {
                logger.error("Unable to close formatter", e);
            }
        }
        if (writerStream != null) {
            try {
                // Closing the top stream flushes and closes the gzip layer (if any), the buffer,
                // the monitor and the caller's stream in turn.
                writerStream.close();
            } catch (IOException e) {
                logger.error("Unable to close stream", e);
            }
        }
    }

    @Override
    public void initialize(ExportService.LocalExportJob job, Schema schema, ColumnFactory cf) throws Exception {
        this.cf = cf;
        // the order of subsequent streams is GZIP > BUFFERED > MONITORED > outputStream
        // the monitored output stream wraps the unbuffered stream, on which
        // the number of written bytes will be correct
        monitoredStream = new MonitoredOutputStream(outputStream, maxExportSizeMB);
        // Because of the 1,000,000-byte buffer, the byte count lags the formatter's output by
        // whatever is still buffered.
        BufferedOutputStream bufferedStream = new BufferedOutputStream(monitoredStream, 1000000);
        // Compression is applied only when the format params contain compress equal to gz; any
        // other value writes plain bytes.
        if (this.exportParams.format != null && this.exportParams.format.params != null && this.exportParams.format.params.has("compress")
                && "gz".equals(this.exportParams.format.params.get("compress").getAsString())) {
            writerStream = new GZIPOutputStream(bufferedStream);
        } else {
            writerStream = bufferedStream;
        }
        // The format params JSON is parsed into the params class registered for the format type
        // and used to build the formatter as exportParams.user.
        FormatParams fp = (FormatParams) JSON.parse(exportParams.format.params.toString(), FormatFactory.getMeta(exportParams.format.type).paramsClass());
        formatter = FormatFactory.buildFormatter(this.exportParams.user, this.exportParams.contextProjectKey, this.exportParams.format.type, fp);
        formatter.setOutputSchema(schema);
        // The context takes effect only if setExportContext was called before initialize.
        if (exportContext != null) {
            formatter.setColoring(exportContext.tableColoring);
            formatter.setMemTable(exportContext.table);
            formatter.setWarningsContext(exportContext.warningsContext);
        }
        formatter.header(cf, writerStream);
    }

    @Override
    public void setExportContext(ExportContext exportContext) {
        this.exportContext = exportContext;
    }

    @Override
    public void stream(RowInputStream stream) throws Exception {
        Row row = stream.next();
        while (row != null) {
            try {
                formatter.format(row, cf, writerStream);
                this.writtenRecords++;
                // Flushes happen at records 5000, 10000 and so on. Flushing pushes buffered bytes
                // through the monitor, so the size check can fire during streaming rather than
                // only at the end.
                if (writtenRecords % 5000 == 0) {
                    // push it out regularly,
                    // but only every 5000 records, to improve performance
                    writerStream.flush();
                    outputStream.flush();
                }
            } catch (IOException e) {
                // Only IOException is wrapped; the too-large error is unchecked and passes through
                // with its code intact.
                throw new Exception("Stream closed unexpectedly", e);
            }
            row = stream.next();
        }
        formatter.footer(cf, writerStream);
        this.calledFooter = true;
        // The final flush pushes the footer bytes through the monitor, so the size cap can still
        // be hit here.
        writerStream.flush();
    }

    private static final Logger logger = Logger.getLogger(ExportToStream.class);
}
