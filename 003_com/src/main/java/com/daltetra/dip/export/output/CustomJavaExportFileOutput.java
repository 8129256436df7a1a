/*
 * Runs a Java plugin exporter so that its output ends up in outputFile, handling the plugin's
 * declared compression mode. Before the parent initializes the plugin, this class chooses where
 * the plugin writes: a temp.out file beside outputFile for FILE_OR_STREAM_TO_GZIP, a fresh
 * temporary folder for DIR_TO_ZIP, or outputFile itself otherwise. close first closes the plugin,
 * then gzips temp.out or zips the folder into outputFile, and finally closes the temporary folder.
 */
package com.daltetra.dip.export.output;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.export.CustomExporterDesc;
import com.daltetra.dip.export.CustomJavaExportersService;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.LoadedJavaExporter;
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
 * Wraps a CustomExporter implementation (shipped into a Java plugin) to stream DSS data sets to an output file
 * and handles Gzipping.
 */
public class CustomJavaExportFileOutput extends CustomJavaExportOutput {

    private File outputFile;
    /**
     * Created only in DIR_TO_ZIP mode and null otherwise.
     */
    private AutoDelete tmpZipDir;


    public CustomJavaExportFileOutput(File destinationFilePath,AuthCtx authCtx, String projectKey, JsonObject config,
                                      LoadedJavaExporter loaded, CustomJavaExportersService customJavaExporterService)
    {
        super(authCtx, projectKey, config, loaded, customJavaExporterService);
        this.outputFile = destinationFilePath;
    }

    @Override
    protected File getDestinationFile() {
        // For outputFile dir/export.gz the plugin writes dir/temp.out, which close later gzips
        // into dir/export.gz.
        if (loaded.getCompression() == CustomExporterDesc.ExportCompression.FILE_OR_STREAM_TO_GZIP) {
            return new File(outputFile.getParentFile(), "temp.out");
        } else if (loaded.getCompression() == CustomExporterDesc.ExportCompression.DIR_TO_ZIP) {
            // Null if this is asked for before initialize has created the folder.
            return tmpZipDir;
        }
        return outputFile;
    }

    @Override
    public void initialize(ExportService.LocalExportJob job, Schema schema, ColumnFactory cf) throws Exception {
        // Ensures the parent directory exists for both outputFile and temp.out, which sit side by
        // side.
        DKUFileUtils.mkdirsParent(outputFile);
        if (loaded.getCompression() == CustomExporterDesc.ExportCompression.DIR_TO_ZIP) {
            tmpZipDir = FlowJobUtils.getTmpFolder("java-exporter", "exporterout");
            DKUFileUtils.mkdirs(tmpZipDir);
        }
        // Called last so that tmpZipDir already exists when the parent's initialize asks
        // getDestinationFile for the path.
        super.initialize(job, schema, cf);
    }

    // ==================================================================
    // == Gives back the outputFile content to the ones calling DSS
    // ==================================================================

    @Override
    public long getWrittenBytes() throws Exception {
        // Reads the file on disk, so in compressed modes it reports 0 (File.length on a missing
        // file) until close has produced outputFile.
        return outputFile.length();
    }

    @Override
    public void close() {
        // The plugin is closed first so that all of its output is on disk before it is compressed.
        super.close();
        // Compression errors are only logged, since close declares no exception; outputFile may
        // then be missing or partial.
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
        } else if (loaded.getCompression() == CustomExporterDesc.ExportCompression.DIR_TO_ZIP) {
            try {
                ZipUnzipDir.zipDirectory(tmpZipDir, outputFile);
            } catch (IOException e) {
                logger.error("Failed to compress export output", e);
            }
        }
        // Closes the temporary folder in every mode where it was created, including after a failed
        // zip.
        if (tmpZipDir != null) {
            tmpZipDir.close();
        }
    }

    private static Logger logger = Logger.getLogger("dip.javaexporter.output");
}
