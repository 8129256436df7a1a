/*
 * Adapts a Java plugin's CustomExporter to the ExportOutput interface. initialize loads the
 * exporter class named in the plugin's descriptor through the plugin's own class loader and
 * resolves the plugin settings for this project and auth context. It then hands those settings,
 * the schema and getDestinationFile() to the exporter. stream, getWrittenBytes and close delegate
 * to that exporter; before initialize or after close they do nothing or report 0.
 */
package com.daltetra.dip.export.output;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.export.CustomJavaExporterDesc;
import com.daltetra.dip.export.CustomJavaExportersService;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.LoadedJavaExporter;
import com.daltetra.dip.plugin.CustomExporter;
import com.daltetra.dip.plugin.tools.PluginClazzLoader;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import java.io.File;

import org.apache.log4j.Logger;

public class CustomJavaExportOutput implements ExportOutput {

    private final AuthCtx authCtx;
    private final String projectKey;
    protected final JsonObject config;
    protected final LoadedJavaExporter loaded;
    protected final CustomJavaExportersService customJavaExporterService;


    public CustomJavaExportOutput(AuthCtx authCtx, String projectKey, JsonObject config,
                                  LoadedJavaExporter loaded, CustomJavaExportersService customJavaExporterService)
    {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.config = config;
        this.loaded = loaded;
        this.customJavaExporterService = customJavaExporterService;
    }

    /**
     * Null until initialize succeeds, and null again after close.
     */
    private CustomExporter exporter;

    @Override
    public void initialize(ExportService.LocalExportJob job, Schema schema, ColumnFactory cf) throws Exception {
        logger.info("Initialize exporter " + ((CustomJavaExporterDesc)loaded.getDesc()).exporterClass);
        ClassLoader classLoader = customJavaExporterService.getClassloader(loaded.getType());
        // Loading through the plugin's class loader lets the exporter resolve classes shipped with
        // the plugin; the cast throws ClassCastException if the descriptor is not a Java exporter
        // descriptor.
        exporter = (CustomExporter) new PluginClazzLoader(classLoader).loadClazz(((CustomJavaExporterDesc)loaded.getDesc()).exporterClass);

        PluginSettingsResolver.ResolvedSettings expandedPluginSettings = customJavaExporterService.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
        // The destination comes from the overridable hook; here it is null, meaning no file.
        exporter.initialize(expandedPluginSettings.config, expandedPluginSettings.pluginConfig, schema, getDestinationFile());
    }

    /**
     * Overridden by file outputs and called during initialize, so anything an override depends on
     * must be ready before super.initialize.
     */
    protected File getDestinationFile() {
        return null;
    }

    @Override
    public void stream(RowInputStream stream) throws Exception {
        if (exporter != null) {
            exporter.stream(stream);
        }
    }

    @Override
    public long getWrittenBytes() throws Exception {
        return exporter != null ? exporter.getWrittenBytes() : 0;
    }

    @Override
    public void close() {
        // Nulling the exporter makes a repeated close harmless and turns later stream calls into
        // no-ops.
        if (exporter != null) {
            exporter.close();
            exporter = null;
        }
    }

    @Override
    public void checkFeasability(ExportService.LocalExportJob job) {
        // Allow everything
    }

    private static Logger logger = Logger.getLogger("dip.javaexporter.output");
}
