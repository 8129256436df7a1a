/*
 * Runs a Python plugin exporter whose output must end up in outputFile, handling the exporter's
 * declared compression. It reports a write path that depends on the mode: a temp.out file beside
 * outputFile for FILE_OR_STREAM_TO_GZIP, a fresh temporary folder for DIR_TO_ZIP, or outputFile
 * itself otherwise. close lets the parent finish first. It then gzips temp.out into outputFile and
 * deletes it, or zips the folder into outputFile, and closes the temporary folder last.
 */
package com.daltetra.dip.export.output;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.export.CustomExporterDesc;
import com.daltetra.dip.export.CustomPythonExportersService;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.LoadedPythonExporter;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * Wraps a Custom Exporter (shipped into a Python plugin) to stream DSS data sets to an output file
 * and handles Gzipping.
 */
public class CustomPythonExportFileOutput extends CustomPythonExportOutput {

    private File outputFile;
    /**
     * Created by initialize only in DIR_TO_ZIP mode.
     */
    private AutoDelete tmpZipDir;


    public CustomPythonExportFileOutput(File destinationFile, AuthCtx authCtx, String projectKey, JsonObject config,
                                        LoadedPythonExporter loaded, CustomPythonExportersService customPythonExporterService)
    {
        super(authCtx, projectKey, config, loaded, customPythonExporterService);
        this.outputFile = destinationFile;
    }

    @Override
    protected String getDestinationFilePath() {
        // For outputFile dir/export.gz the path is dir/temp.out, the same file that close later
        // compresses.
        if (loaded.getCompression() == CustomExporterDesc.ExportCompression.FILE_OR_STREAM_TO_GZIP) {
            return new File(outputFile.getParentFile(), "temp.out").getAbsolutePath();
        } else if (loaded.getCompression() == CustomExporterDesc.ExportCompression.DIR_TO_ZIP) {
            // Dereferences tmpZipDir, so in DIR_TO_ZIP mode this must not be called before
            // initialize has created it.
            return tmpZipDir.getAbsolutePath();
        }
        return outputFile.getAbsolutePath();
    }

    @Override
    public void initialize(ExportService.LocalExportJob job, Schema schema, ColumnFactory cf) throws Exception {
        // Ensures the parent directory exists for both outputFile and temp.out.
        DKUFileUtils.mkdirsParent(outputFile);
        if (loaded.getCompression() == CustomExporterDesc.ExportCompression.DIR_TO_ZIP) {
            tmpZipDir = FlowJobUtils.getTmpFolder("custom-python-exporter", "exporterout");
            DKUFileUtils.mkdirs(tmpZipDir);
        }

        // Runs after the folder exists, so any path lookup made during the parent's initialization
        // finds it.
        super.initialize(job, schema, cf);
    }

    // ==================================================================
    // == Gives back the outputFile content to the ones calling DSS
    // ==================================================================

    @Override
    public long getWrittenBytes() throws Exception {
        // Reports 0 while outputFile is missing, e.g. in compressed modes before close.
        return outputFile.length();
    }

    @Override
    public void close() {
        // The parent closes first so that the exporter's output is complete before compression.
        super.close();
        if (loaded.getCompression() == CustomExporterDesc.ExportCompression.FILE_OR_STREAM_TO_GZIP) {
            File tempFile = new File(outputFile.getParentFile(), "temp.out");
            try (FileInputStream fis = new FileInputStream(tempFile)) {
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    try (GZIPOutputStream gos = new GZIPOutputStream(fos)) {
                        IOUtils.copy(fis, gos);
                    }
                }
            } catch (IOException e) {
                logger.error("Failed to compress export output", e);
            }
            // Deletion is attempted even when compression failed; a failed delete only logs a
            // warning.
            if (tempFile.exists() && !tempFile.delete()) {
                logger.warn("Failed to delete temporary export file " + tempFile.getAbsolutePath());
            }
        } else if (loaded.getCompression() == CustomExporterDesc.ExportCompression.DIR_TO_ZIP) {
            try {
                ZipUnzipDir.zipDirectory(tmpZipDir, outputFile);
            } catch (IOException e) {
                logger.error("Failed to compress export output", e);
            }
        }
        // Closed in every mode where it was created, including after a failed zip.
        if (tmpZipDir != null) {
            tmpZipDir.close();
        }
    }

    private static Logger logger = Logger.getLogger("dip.pyexporter.output");
}
