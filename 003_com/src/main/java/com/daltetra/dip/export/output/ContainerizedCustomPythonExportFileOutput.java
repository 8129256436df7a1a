/*
 * Runs a containerized Python exporter that produces a file and brings that file back to the local
 * outputFile. It tells the container which path to write through getDestinationFilePath and
 * whether to return a file or a directory through sendFileBack. checkResult, which the parent runs
 * after the CSV input is closed, first copies the returned byte stream into fileFromPython and
 * only then reads the acknowledgment. With no compression configured, the returned bytes land in
 * temp.out and close gunzips them into outputFile; otherwise they are written straight to
 * outputFile.
 */
package com.daltetra.dip.export.output;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.export.CustomExporterDesc;
import com.daltetra.dip.export.CustomExporterPythonKernel;
import com.daltetra.dip.export.CustomPythonExportersService;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.LoadedPythonExporter;
import com.daltetra.dip.io.SecretProtectedKernelLink;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

public class ContainerizedCustomPythonExportFileOutput extends ContainerizedCustomPythonExportOutput {
    private File outputFile;

    public ContainerizedCustomPythonExportFileOutput(File destinationFile, DSSAuthCtx authCtx, String projectKey,
                                                     JsonObject config, LoadedPythonExporter loaded,
                                                     ContainerExecRuntimeConfig containerConfig,
                                                     CustomPythonExportersService customPythonExporterService) {
        super(authCtx, projectKey, config, loaded, containerConfig, customPythonExporterService);
        outputFile = destinationFile;
    }

    @Override
    protected CustomExporterPythonKernel.SendFileBackMode sendFileBack() {
        // A DIR_TO_ZIP exporter produces a directory, so the container is asked to send back a
        // directory; every other mode returns a single file.
        if (loaded.getCompression() == CustomExporterDesc.ExportCompression.DIR_TO_ZIP) {
            return CustomExporterPythonKernel.SendFileBackMode.DIR;
        }
        return CustomExporterPythonKernel.SendFileBackMode.FILE;
    }

    @Override
    protected String getDestinationFilePath() {
        // In FILE_OR_STREAM_TO_GZIP mode the container writes temp.out beside outputFile, e.g.
        // outputFile dir/export.gz gives dir/temp.out; the path is computed here and becomes the
        // container's destination path in the command.
        if (loaded.getCompression() == CustomExporterDesc.ExportCompression.FILE_OR_STREAM_TO_GZIP) {
            return new File(outputFile.getParentFile(), "temp.out").getAbsolutePath();
        }
        return outputFile.getAbsolutePath();
    }

    @Override
    public void initialize(ExportService.LocalExportJob job, Schema schema, ColumnFactory cf) throws Exception {
        // Creates the parent directory so that both temp.out and outputFile can be opened for
        // writing later.
        DKUFileUtils.mkdirsParent(outputFile);

        // Must be set before super.initialize, because the result callback built there later calls
        // checkResult, which writes into this file.
        if (loaded.getCompression() == null) {
            fileFromPython = new File(outputFile.getParentFile(), "temp.out");
        } else {
            fileFromPython = outputFile;
        }

        super.initialize(job, schema, cf);
    }

    // ==================================================================
    // == Pull file from the python side
    // ==================================================================

    private File fileFromPython;

    @Override
    protected SecretProtectedKernelLink.AcknowledgeResponse checkResult() throws IOException {
        // The file data is consumed from the link before super.checkResult reads the
        // acknowledgment, so the acknowledgment read starts after the file bytes.
        try (InputStream is = link.receiveStream()) {
            try (FileOutputStream fos =  new FileOutputStream(fileFromPython)) {
                IOUtils.copy(is, fos);
            }
        }
        return super.checkResult();
    }

    // ==================================================================
    // == Gives back the outputFile content to the ones calling DSS
    // ==================================================================

    @Override
    public long getWrittenBytes() throws Exception {
        // File.length gives 0 while outputFile does not exist yet, e.g. in uncompressed mode
        // before close has inflated it.
        return outputFile.length();
    }

    @Override
    public void close() {
        super.close();
        // Only the uncompressed mode needs post-processing: the received temp.out holds gzip data,
        // and it is inflated into outputFile. Failures are logged rather than thrown because close
        // declares no exception.
        if (loaded.getCompression() == null) {
            try (FileInputStream fis = new FileInputStream(fileFromPython)) {
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    try (GZIPInputStream gis = new GZIPInputStream(fis)) {
                        IOUtils.copy(gis, fos);
                    }
                }
            } catch (IOException e) {
                logger.error("Failed to uncompress export output", e);
            }
        }

    }

    private static Logger logger = Logger.getLogger("dip.pyexporter.containerized.file.output");
}
