/*
 * Runs a custom Python exporter inside a container kernel and feeds it the dataset as CSV over a
 * socket link. initialize starts the kernel and sends the export command carrying the plugin code,
 * schema and resolved settings. It then opens an asynchronous output stream on the link, writes
 * the CSV header and prepares a deferred call that reads the kernel's acknowledgment. stream
 * writes every row, closes the CSV stream, runs that deferred call and shuts down the link and
 * kernel whatever happens, so each instance serves one export, with initialize strictly before
 * stream. Subclasses change the behaviour through getDestinationFilePath, sendFileBack and
 * checkResult.
 */
package com.daltetra.dip.export.output;

import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.export.CustomExporterPythonKernel;
import com.daltetra.dip.export.CustomPythonExportersService;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.LoadedPythonExporter;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.io.SecretProtectedKernelLink;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.io.SocketBlockLinkInteraction;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.security.DSSAuthCtx;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ContainerizedCustomPythonExportOutput implements ExportOutput {

    protected final DSSAuthCtx authCtx;
    protected final String projectKey;
    protected final JsonObject config;
    protected final LoadedPythonExporter loaded;
    protected final ContainerExecRuntimeConfig containerConfig;
    protected final CustomPythonExportersService customPythonExporterService;
    /**
     * Protected so that subclasses can read extra data from it in checkResult; it is set in
     * initialize and nulled at the end of stream.
     */
    protected JavaBlockLink link;
    private SimplePythonKernel kernel;

    /**
     * Assigned only at the end of a successful initialize; null means the command never got that
     * far, and stream then skips reading a result.
     */
    private SingleCommandKernelLink.IOCallable<SecretProtectedKernelLink.AcknowledgeResponse> commandResult;

    public ContainerizedCustomPythonExportOutput(DSSAuthCtx authCtx, String projectKey, JsonObject config,
                                                 LoadedPythonExporter loaded, ContainerExecRuntimeConfig containerConfig,
                                                 CustomPythonExportersService customPythonExporterService) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.config = config;
        this.loaded = loaded;
        this.containerConfig = containerConfig;
        this.customPythonExporterService = customPythonExporterService;

        // Built once here, so the header, every row and the footer are written with the same
        // formatter settings.
        this.formatter = getCsvWriter();
    }

    // ==================================================================
    // == CSV pushing to the container
    // ==================================================================

    private final CSVOutputFormatter formatter;

    private CSVOutputFormatter getCsvWriter() {
        // Starts from the standard tab Excel format and swaps the separator for a comma;
        // header-row parsing is switched off.
        CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();
        config.setSeparatorStr(",");
        config.parseHeaderRow = false;
        return new CSVOutputFormatter(config);
    }

    // ==================================================================
    // == Manage the container
    // ==================================================================

    /**
     * This is useful if there is a destination file (see subclass for implementation details)
     * @return null if there is no destination file, the expected file name in the container else
     */
    protected String getDestinationFilePath() {
        return null;
    }

    @Override
    public void initialize(ExportService.LocalExportJob job, Schema schema, ColumnFactory cf) throws Exception {
        // Kept for stream, which formats every row against this same column factory.
        this.cf = cf;

        String envName = new CodeEnvSelector().getCodeEnvNameForPlugin(loaded.ownerPluginId);
        Map<String, String> extraEnv = new HashMap<>();
        // Gives the Python process the owning plugin's id through its environment.
        extraEnv.put("DKU_PLUGIN_ID", loaded.getOwnerPluginId());
        ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
        kernel = SimplePythonKernelFactory.builder(authCtx, "export")
                .projectKey(projectKey)
                .pythonPackage("daltetra.exporter.server")
                .envName(envName)
                .containerConfig(buildConfig, containerConfig)
                .noAdditiveLogging()
                .extraEnv(extraEnv)
                .build();
        kernel.start();

        link = kernel.getLink();

        // Registers each schema column name in the factory, in schema order, before the header is
        // written with it.
        for (SchemaColumn column : schema.getColumns()) {
            cf.column(column.getName());
        }

        // Run
        PluginSettingsResolver.ResolvedSettings expandedPluginSettings = customPythonExporterService.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
        String code = customPythonExporterService.getCode(loaded.getType());
        CustomExporterPythonKernel.PythonCommand command =
                new CustomExporterPythonKernel.PythonCommand("export", loaded.getExportBehavior(), code, schema, expandedPluginSettings.config, expandedPluginSettings.pluginConfig);
        // These hooks let the file subclass ask for a file or directory back and name where the
        // container should write; in this class they give NONE and null.
        command.sendFileBack = sendFileBack();
        command.destinationFilePath = getDestinationFilePath();
        try {
            // The command is sent before the data stream is opened, so it precedes the CSV on the
            // link.
            link.sendRequest(command);

            csvOutputStream = link.sendStreamAsync(1048576);
            formatter.header(cf, csvOutputStream);

            // Reading the acknowledgment is deferred to stream, which runs it only after closing
            // the CSV stream; rethrow passes any checked exception from checkResult through
            // unchanged.
            commandResult = () -> {
                try {
                    return checkResult();
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            };
        } catch (SocketBlockLinkException e) {
            throw e;
        }

        logger.info("Kernel ready to export");
    }

    protected SecretProtectedKernelLink.AcknowledgeResponse checkResult() throws IOException {
        // The kernel answers either with an acknowledgment or, when that reads as null, with an
        // error object that follows on the link; the error is wrapped in
        // SocketBlockLinkKernelException.
        SecretProtectedKernelLink.AcknowledgeResponse r = link.receiveJsonResponse(SecretProtectedKernelLink.AcknowledgeResponse.class);
        if (r == null) {
            // or error
            SocketBlockLinkInteraction.SocketBlockLinkKernelError e = link.receiveJsonResponse(SocketBlockLinkInteraction.SocketBlockLinkKernelError.class);
            throw new SocketBlockLinkKernelException("Failed to export", e);
        }
        return r;
    }

    protected CustomExporterPythonKernel.SendFileBackMode sendFileBack() {
        return CustomExporterPythonKernel.SendFileBackMode.NONE;
    }

    // ==================================================================
    // == Stream to the container
    // ==================================================================

    private OutputStream csvOutputStream;
    private ColumnFactory cf;

    @Override
    public void stream(RowInputStream stream) throws Exception {
        logger.info("Start streaming");
        try {
            try {
                Row row;
                // The inner finally closes the CSV stream even if reading or formatting a row
                // fails, so the kernel's input is ended in every case.
                try {
                    row = stream.next();
                    while (row != null) {
                        formatter.format(row, cf, csvOutputStream);
                        row = stream.next();
                    }
                    // The footer is written only once next() has returned null, after the last
                    // row.
                    formatter.footer(cf, csvOutputStream);
                } finally {
                    csvOutputStream.close();
                }
                logger.info("Done streaming");
            } finally {
                logger.info("Python worker closing");
                // Runs even when streaming failed, so the kernel's result is still collected; an
                // exception thrown here replaces any exception raised by the rows.
                if (commandResult != null) {
                    SecretProtectedKernelLink.AcknowledgeResponse ack = commandResult.call();
                    // Logs the row count reported by the kernel.
                    logger.info("Exported " + ack.count + " rows");
                } else {
                    logger.info("Python streaming not started, nothing to clean");
                }
            }
        } catch (SocketBlockLinkException e) {
            throw e;
        } finally {
            // Link and kernel are closed and nulled whether stream returns or throws, so the
            // instance is not reusable afterwards.
            logger.info("Cleaning up python worker");
            if (link != null) {
                link.close();
                link = null;
            }

            if (kernel != null) {
                kernel.close();
                kernel = null;
            }
        }
    }

    @Override
    public long getWrittenBytes() throws Exception {
        // No byte count is kept for the CSV sent to the container, so this is always 0.
        return 0;
    }

    /**
     * Nothing is released here; the final block of stream already closed the link and kernel.
     */
    @Override
    public void close() {
    }

    @Override
    public void checkFeasability(ExportService.LocalExportJob job) {
        // Allow everything
    }

    /** Rethrows any throwable without having to declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final static Logger logger = Logger.getLogger("dip.pyexporter.containerized.output");
}
