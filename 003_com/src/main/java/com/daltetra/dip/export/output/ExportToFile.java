/*
 * Writes the export to a local file and leaves format, compression and the size limit to
 * ExportToStream. initialize only records the job, schema and column factory. stream opens the
 * file, builds a stream writer on it and calls setExportContext, initialize and stream on that
 * writer in that order. The file is deleted when the export is interrupted or exceeds the size
 * cap; other errors leave it in place.
 */
package com.daltetra.dip.export.output;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.export.ExportCodes;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.ExportStatus;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Streams the export output to a file.
 */
public class ExportToFile implements ExportOutput {
    /** Default max size of the export's target file */
    private static final int DEFAULT_EXPORT_MAX_SIZE_MB = 20000;
    private ExportToStream writer;
    private final File outputFile;
    private final ExportParams exportParams;
    private Schema schema;
    private ExportService.LocalExportJob job;
    private ColumnFactory cf;
    private ExportContext exportContext;

    /**
     * Creates an instance, using given status as paramerter.
     */
    public ExportToFile(ExportStatus status, ExportParams params) {
        // The target path comes from the export status and is fixed at construction.
        this.outputFile = new File(status.targetFile);
        this.exportParams = params;
    }

    @Override
    public void checkFeasability(ExportService.LocalExportJob job) {
        // Nothing to do here. It will abort on initialize if something is wrong
    }

    @Override
    public void initialize(ExportService.LocalExportJob job, Schema schema, ColumnFactory cf) throws Exception {
        this.schema = schema;
        this.job = job;
        this.cf = cf;
    }

    @Override
    public void setExportContext(ExportContext exportContext) {
        this.exportContext = exportContext;
    }

    @Override
    public void stream(RowInputStream stream) throws Exception {
        // Parent directories are created first, so a target in a new folder does not make
        // FileOutputStream fail.
        DKUFileUtils.mkdirsParent(outputFile);

        try {
            // The default of 20000 MB becomes 20,971,520,000 bytes in MonitoredOutputStream. A
            // value of 0 or less removes the limit.
            long maxFileSizeMB = DKUApp.getParams().getLongParam("dku.exports.file.maxSizeMB", DEFAULT_EXPORT_MAX_SIZE_MB);
            // Opening with append set to false truncates any earlier file. Resources close in
            // reverse order, so the writer cancels or closes its stream chain before the file
            // stream is closed.
            try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile, false);
                    ExportToStream writer = new ExportToStream(fileOutputStream, exportParams, maxFileSizeMB)) {
                // The reference is kept after the writer is closed, so getWrittenBytes can still
                // report its count.
                this.writer = writer;
                writer.setExportContext(exportContext);
                writer.initialize(job, schema, cf);
                writer.stream(stream);
                fileOutputStream.flush();

            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the partial file is deleted and the exception
            // rethrown.
            Thread.currentThread().interrupt();
            DKUFileUtils.forceDelete(outputFile);
            throw e;
        } catch (CodedRuntimeException e) {
            // Only the too-large code removes the file; other coded errors keep what was written.
            if (e.getCode() == ExportCodes.ERR_EXPORT_OUTPUT_TOO_LARGE) {
                DKUFileUtils.forceDelete(outputFile);
            }
            throw e;
        }
    }

    @Override
    public long getWrittenBytes() throws Exception {
        ExportToStream localWriter = this.writer;
        // Returns -1 until stream has created the writer.
        return localWriter != null ? localWriter.getWrittenBytes() : -1;
    }

    @Override
    public void close() {
        // NOTHING TO DO
    }

}
