/*
 * Exports rows by handing them to a Python plugin process as comma-separated text. initialize
 * starts a CustomExporterPythonKernel over a SingleCommandKernelLink, connects an in-memory pipe
 * and launches one asynchronous "export" command that reads the pipe's input end. stream then
 * writes each row as CSV into the pipe's output end, closes it and collects the command's
 * acknowledgement. initialize must run before stream, because the link, kernel, pipe and column
 * factory are only set there. The link and kernel are released when stream ends, whether it
 * succeeds or fails, and also when close is called.
 */
package com.daltetra.dip.export.output;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvSelector;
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
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SecretProtectedKernelLink;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.log4j.Logger;

public class CustomPythonExportOutput implements ExportOutput {
    protected final AuthCtx authCtx;
    protected final String projectKey;
    protected final JsonObject config;
    protected final LoadedPythonExporter loaded;
    protected final CustomPythonExportersService customPythonExporterService;
    private SingleCommandKernelLink link;
    private CustomExporterPythonKernel kernel;
    /**
     * Set only by initialize. stream calls it once, after closing the pipe, and logs the
     * acknowledged row count from its result.
     */
    private SingleCommandKernelLink.IOCallable<SecretProtectedKernelLink.AcknowledgeResponse>  commandResult;
    private final CSVOutputFormatter formatter;
    private PipedOutputStream csvOutputStream;
    private ColumnFactory cf;

    public CustomPythonExportOutput(AuthCtx authCtx, String projectKey, JsonObject config, LoadedPythonExporter loaded, CustomPythonExportersService customPythonExporterService) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.config = config;
        this.loaded = loaded;
        this.customPythonExporterService = customPythonExporterService;
        // The formatter is built once per instance and reused for the header, every row and the
        // footer.
        this.formatter = getCsvWriter();

    }

    private CSVOutputFormatter getCsvWriter() {
        CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();
        // The tab-separated Excel preset is the base, and only its separator is changed to a
        // comma.
        config.setSeparatorStr(",");
        config.parseHeaderRow = false; // we do not want to write a header row
        return new CSVOutputFormatter(config);
    }

    @Override
    public void checkFeasability(ExportService.LocalExportJob job) {
    }

    @Override
    public void initialize(ExportService.LocalExportJob job, Schema schema, ColumnFactory cf) throws Exception {
        this.cf = cf;
        PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();

        // A new key is generated on each initialize and given to the link built there.
        String secret = SecretKeyGenerator.generate(16);
        link = new SingleCommandKernelLink(secret, dssPortRange);
        // The Python environment is the one chosen for the plugin that owns this exporter.
        String envName = new CodeEnvSelector().getCodeEnvNameForPlugin(loaded.ownerPluginId);
        kernel = new CustomExporterPythonKernel(authCtx, link,
                customPythonExporterService.getResourceFolder(loaded.getType()),
                customPythonExporterService.getLibFolder(loaded.getType()),
                projectKey, envName, job.ticket);
        kernel.start();
        // Every schema column name is registered in the factory, in schema order, so the formatter
        // knows which columns to write for each row.
        for (SchemaColumn column : schema.getColumns()) {
            cf.column(column.getName());
        }
        // 1024 * 1024 gives a 1,048,576-byte pipe buffer. Once it is full, writes in stream block
        // until the command reads from the other end, so reading has to happen on another thread,
        // as Java pipes require.
        int bufferSize = 1024 * 1024;
        PipedInputStream pis = new PipedInputStream(bufferSize);
        csvOutputStream = new PipedOutputStream(pis);
        // Any header output enters the pipe before the command is launched.
        formatter.header(cf, csvOutputStream);
        PluginSettingsResolver.ResolvedSettings expandedPluginSettings = customPythonExporterService.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
        String code = customPythonExporterService.getCode(loaded.getType());
        // The command carries the exporter's code, its export behavior, the schema and both
        // resolved settings objects.
        CustomExporterPythonKernel.PythonCommand command = new CustomExporterPythonKernel.PythonCommand("export", loaded.getExportBehavior(), code, schema, expandedPluginSettings.config, expandedPluginSettings.pluginConfig);
        command.destinationFilePath = getDestinationFilePath();
        // The command runs asynchronously while stream() fills the pipe. A socket failure shows
        // when stream() calls the result.
        commandResult = link.executeAsync(command, pis, SecretProtectedKernelLink.AcknowledgeResponse.class, "Failed to export rows");
        logger.info("Kernel ready to export");
    }

    /**
     * Returns null here, so the command gets no destination path. A subclass can override this
     * method to supply one.
     */
    protected String getDestinationFilePath() {
        return null;
    }

    @Override
    public void stream(RowInputStream stream) throws Exception {
        logger.info("Start streaming");
        try {
            try {
                // The pipe is closed in finally so the reading side sees end of input even when
                // formatting throws, which lets the command finish.
                try {
                    Row row = stream.next();
                    while (row != null) {
                        formatter.format(row, cf, csvOutputStream);
                        row = stream.next();
                    }
                    formatter.footer(cf, csvOutputStream);
                } finally {
                    csvOutputStream.close();
                }
                logger.info("Done streaming");
            } finally {
                logger.info("Python worker closing");
                // commandResult is null when initialize failed before launching the command. Per
                // Java finally rules, an exception thrown by call() here replaces any exception
                // from the row loop.
                if (commandResult != null) {
                    SecretProtectedKernelLink.AcknowledgeResponse ack = commandResult.call();
                    logger.info("Exported " + ack.count + " rows");
                } else {
                    logger.info("Python streaming not started, nothing to clean");
                }
            }
        } catch (SocketBlockLinkException e) {
            // A link failure gets the kernel's log tail attached, then is rethrown, possibly
            // converted by the kernel into a process-died error.
            e.withLogTail(kernel);
            throw kernel.maybeRethrowAsProcessDied(e);
        } finally {
            // Cleanup runs on both success and failure, so the kernel is already gone when stream
            // returns.
            closeInternal();
        }
    }

    @Override
    public long getWrittenBytes() throws Exception {
        // Unable to get bytes written for now
        return 0;
    }

    @Override
    public void close() {
        closeInternal();
    }

    /**
     * Each field is set to null after it is released, so a second call (from stream, then close)
     * does nothing. Each step has its own try, so a failed link close still lets the kernel be
     * killed.
     */
    private void closeInternal() {
        logger.info("Cleaning up python worker");
        try {
            if (link != null) {
                link.close();
                link = null;
            }
        } catch (IOException e) {
            logger.error("Failed to close link to export", e);
        }
        try {
            if (kernel != null) {
                kernel.killWithoutMercy();
                kernel = null;
            }
        } catch (IOException | InterruptedException e) {
            logger.error("Failed to close export", e);
        }
    }

    private static Logger logger = Logger.getLogger("dip.pyexporter.output");

}
