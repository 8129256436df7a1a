/*
 * Writes rows in a plugin-defined output format by converting them to CSV and streaming that CSV
 * through an in-memory pipe to a Python kernel, which writes the final bytes to the destination
 * stream. header starts the kernel and launches an asynchronous "write" command that reads the
 * pipe, format appends each row to the pipe, and footer finishes the CSV, waits for the command
 * and tears everything down. setOutputSchema must come before header, because header sends the
 * stored schema with the command. cancel is the abort path and also releases the kernel.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SecretProtectedKernelLink;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.io.SocketBlockLinkIOException;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CustomPythonOutputFormatter implements OutputFormatter {

    private static Logger logger = Logger.getLogger("dku.formats.custom.output");
    
    private final AuthCtx authCtx;
    private final String projectKey;
    private final CSVOutputFormatter formatter;
    private final JsonObject config;
    private final LoadedPythonFormat loaded;
    private final CustomPythonFormatsService service;
    

    /**
     * Set in header, then closed and reset to null by footer or cancel.
     */
    private SingleCommandKernelLink link;

    private CustomFormatPythonKernel kernel;

    /**
     * Write end of the pipe whose read end is handed to the Python command. Rows go here, never
     * directly to the destination stream.
     */
    private OutputStream csvOutputStream;

    /**
     * Kept so header can send it with the write command; it stays null if setOutputSchema was not
     * called.
     */
    private Schema schema;

    /**
     * Stays null until the asynchronous command has been started, which lets footer tell whether
     * there is anything to wait for.
     */
    private SingleCommandKernelLink.IOCallable<Void> commandResult;

    /**
     * Takes the standard tab Excel format and switches it to a comma separator. It disables
     * header-row parsing and keeps boolean values as written rather than normalizing them.
     */
    private CSVOutputFormatter getCsvWriter() {
        CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();
        config.setSeparatorStr(",");
        config.parseHeaderRow = false;
        config.normalizeBooleans = false;
        
        return new CSVOutputFormatter(config);
    }

    public CustomPythonOutputFormatter(AuthCtx authCtx, String projectKey, JsonObject config, LoadedPythonFormat loaded, CustomPythonFormatsService service) {
        super();
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.config = config;
        this.loaded = loaded;
        this.service = service;
        this.formatter = getCsvWriter();
    }

    /**
     * Uses the extension declared in the format's mime settings when it is non-blank, otherwise
     * falls back to ".bin".
     */
    public String getExtension() {
        if (((CustomPythonFormatDesc) loaded.getDesc()).mime != null && StringUtils.isNotBlank(((CustomPythonFormatDesc) loaded.getDesc()).mime.extension)) {
            return ((CustomPythonFormatDesc) loaded.getDesc()).mime.extension;
        } else {
            return ".bin";
        }
    }

    /**
     * The OutputStream passed here is the real destination and goes only to the Python command.
     * Row data travels through the pipe instead.
     */
    @Override
    public void header(ColumnFactory cf, OutputStream os) throws Exception {
        String secret = SecretKeyGenerator.generate(16);
        PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
        link = new SingleCommandKernelLink(secret, dssPortRange);
        String envName = new CodeEnvSelector().selectForCustomPythonRecipe(loaded.ownerPluginId);
        kernel = new CustomFormatPythonKernel(authCtx, link, service.getResourceFolder(loaded.getType()), service.getLibFolder(loaded.getType()), projectKey, envName);
        kernel.start();

        // The pipe buffers up to 1 MiB; once that much is unread, writes block until the Python
        // command drains it.
        PipedInputStream pis = new PipedInputStream(1024 * 1024);
        csvOutputStream = new PipedOutputStream(pis);
        // The CSV header is written into the pipe before the command starts, so the Python side
        // sees it first.
        formatter.header(cf, csvOutputStream);

        PluginSettingsResolver.ResolvedSettings expandedPluginSettings = service.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
        String code = service.getCode(loaded.getType());
        
        try {
            // An IOException while starting the command is wrapped with the kernel's log tail, as
            // in format and footer.
            commandResult = link.executeStreamAsync(new CustomFormatPythonKernel.PythonCommand("write", code, schema, expandedPluginSettings.config, expandedPluginSettings.pluginConfig), pis, os);
        } catch (SocketBlockLinkException e) {
            e.withLogTail(kernel);
            throw kernel.maybeRethrowAsProcessDied(e);
        } catch (IOException e) {
            throw new SocketBlockLinkIOException("Failed to start formatting", e).withLogTail(kernel);
        }

        logger.info("Python worker started");
    }

    /**
     * The os argument is not used: each row is written as CSV into the pipe for the running
     * command.
     */
    @Override
    public void format(Row row, ColumnFactory cf, OutputStream os) throws Exception {
        try {
            formatter.format(row, cf, csvOutputStream);
        } catch (SocketBlockLinkException e) {
            e.withLogTail(kernel);
            throw kernel.maybeRethrowAsProcessDied(e);
        } catch (IOException e) {
            throw new SocketBlockLinkIOException("Failed to format row", e).withLogTail(kernel);
        }
    }

    /**
     * Calls after a completed footer or cancel find link and kernel null and skip their cleanup.
     */
    @Override
    public void footer(ColumnFactory cf, OutputStream os) throws Exception {
        try {
            formatter.footer(cf,  csvOutputStream);
            
            logger.info("Python worker closing");
            // Blocks until the asynchronous command finishes; any error it raised is thrown here.
            if (commandResult != null) {
                try {
                    commandResult.call();
                } finally {
                    // Runs in a finally block, so the acknowledgement is requested and its record
                    // count logged even when the command failed. An exception thrown here replaces
                    // the earlier one.
                    SecretProtectedKernelLink.AcknowledgeResponse ack = link.acknowledgeLastCall(kernel, null,
                            "Failed during remote write");
                    logger.info("Wrote " + ack.count + " records");
                }
            } else {
                logger.info("Python streaming not started, nothing to clean");
            }
        } catch (SocketBlockLinkException e) {
            e.withLogTail(kernel);
            throw kernel.maybeRethrowAsProcessDied(e);
        } catch (IOException e) {
            throw new SocketBlockLinkIOException("Failed to finish formatting", e).withLogTail(kernel);
        } finally {
            logger.info("Cleaning up python worker");
            if (link != null) {
                link.close();
                link = null;
            }
            if (kernel != null) {
                kernel.killWithoutMercy();
                kernel = null;
            }
        }
    }

    /**
     * Unlike footer, this neither finishes the CSV nor waits on the command, and the kernel is
     * stopped without waiting or throwing.
     */
    @Override
    public void cancel(OutputStream os) throws Exception {
        logger.info("Aborting python worker");
        if (link != null) {
            link.close();
            link = null;
        }
        if (kernel != null) {
            kernel.killNoWaitNoException(false);
            kernel = null;
        }
    }

    /**
     * The same schema goes to the CSV writer and to the command that header will send.
     */
    @Override
    public void setOutputSchema(Schema schema) {
        this.formatter.setOutputSchema(schema);
        this.schema = schema;
    }

    @Override
    public void setWarningsContext(WarningsContext warningsContext) {
        formatter.setWarningsContext(warningsContext);
    }
}
