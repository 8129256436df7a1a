/*
 * Configures the shared export script runner to run export-flow.js for both flow and data lineage
 * exports. getScriptConfig reads the enriched export and its flow format and fills a Config object
 * with the authentication URLs, sandboxing flag, page timeout, output directory, size, tile scale,
 * target URL, zone settings and search query.
 */
package com.daltetra.dip.dataflow.export.execution;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dataflow.export.model.FlowExportFormat;
import com.daltetra.dip.graphicsexport.execution.ExportScriptRunner;
import com.daltetra.dip.server.services.InternalAPIKeysService;

import java.io.File;
import java.util.Set;

public class FlowExportScriptRunner extends ExportScriptRunner {

    public FlowExportScriptRunner(FlowEnrichedExport export, File exportDirectory, InternalAPIKeysService.APIKey apiKey) {
        super(export, exportDirectory, apiKey);
    }

    @Override
    protected String getScriptFileName() {
        return "export-flow.js";
    }

    @Override
    protected ScriptConfig getScriptConfig() {
        FlowEnrichedExport flowExport = (FlowEnrichedExport) this.export;
        FlowExportFormat format = (FlowExportFormat) flowExport.format;
        Config result = new Config();
        result.urlsRequiringAuthentication = getUrlsRequiringAuthentication();
        result.browserSandBoxing = export.browserSandBoxing;
        // When the property is not set, the page timeout falls back to 0.
        result.pageDefaultTimeout = ApplicationConfigurator.getProperty("dku.exports.puppeteer.pageDefaultTimeout", 0);
        result.outputDirectory = exportDirectory.getAbsolutePath();
        // Numeric and enum values are turned into strings with String.valueOf, so a null file type
        // becomes the text null.
        result.fileType = String.valueOf(format.fileType);
        result.width = String.valueOf(format.width);
        result.height = String.valueOf(format.height);
        result.tileScale = String.valueOf(format.tileScale);
        result.flowUrl = flowExport.flowUrl;
        result.drawZones = format.drawZones;
        result.collapsedZones = format.collapsedZones;
        result.searchQuery = format.searchQuery;
        return result;
    }

    /**
     * The warning is suppressed because these fields are written in getScriptConfig but never read
     * by Java code in this class.
     */
    @SuppressWarnings("unused")
    private static class Config extends ScriptConfig {
        public String fileType;
        public String width;
        public String height;
        public String tileScale;
        public String flowUrl;
        public boolean drawZones;
        public Set<String> collapsedZones;
        public String searchQuery;
    }
}
