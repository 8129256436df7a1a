/*
 * Builds the configuration for the script named by getScriptFileName and hands it to the inherited
 * runner. The constructor turns each chart into a target holding its messageId, a PNG and a JPEG
 * filename keyed by its list position, and a scatter flag read from its chartDef type. The service
 * later reads the same targets through getTargets to find the files the script wrote.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.graphicsexport.execution.ExportScriptRunner;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class CoaskConversationChartExportScriptRunner extends ExportScriptRunner {

    private final Config config;

    CoaskConversationChartExportScriptRunner(
            EnrichedExport generatedExport,
            File outputDirectory,
            InternalAPIKeysService.APIKey apiKey,
            String pageUrl,
            List<CoaskConversationChartExportService.CoaskChart> charts,
            int maxRenderedChartBytes
    ) {
        super(generatedExport, outputDirectory, apiKey);
        config = new Config();
        config.urlsRequiringAuthentication = getUrlsRequiringAuthentication();
        config.browserSandBoxing = generatedExport.browserSandBoxing;
        // The timeout comes from the application property, and is 0 when the property is unset.
        config.pageDefaultTimeout = DKUApp.getProperty("dku.exports.puppeteer.pageDefaultTimeout", 0);
        config.outputDirectory = outputDirectory.getAbsolutePath();
        config.pageUrl = pageUrl;
        config.width = 1_280;
        config.height = 900;
        config.maxRenderedChartBytes = maxRenderedChartBytes;
        // Index-based names keep targets unique even when two charts share a message id: the first
        // chart writes chart-0.png or chart-0.jpg, and the second writes chart-1.png or
        // chart-1.jpg.
        for (int i = 0; i < charts.size(); i++) {
            CoaskConversationChartExportService.CoaskChart chart = charts.get(i);
            config.charts.add(new ChartTarget(
                    chart.messageId(),
                    "chart-" + i + ".png",
                    "chart-" + i + ".jpg",
                    isScatterChart(chart.payload())
            ));
        }
    }

    List<ChartTarget> getTargets() {
        return config.charts;
    }

    private static boolean isScatterChart(JsonObject chartPayload) {
        if (chartPayload == null) {
            return false;
        }
        // For an insight chart the payload is its snapshot, so chartDef is looked up inside that
        // snapshot.
        JsonObject chartDef = chartPayload.getAsJsonObject("chartDef");
        if (chartDef == null || !chartDef.has("type")) {
            return false;
        }
        // A type name outside ChartType counts as not scatter.
        ChartType chartType;
        try {
            chartType = ChartType.valueOf(chartDef.get("type").getAsString());
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Only the two scatter chart types set the flag. For example, a chartDef type of
        // scatter_multiple_pairs gives true, and any other known type gives false.
        return ChartType.scatter == chartType || ChartType.scatter_multiple_pairs == chartType;
    }

    @Override
    protected String getScriptFileName() {
        return "export-coask-charts.js";
    }

    @Override
    protected ScriptConfig getScriptConfig() {
        return config;
    }

    private static class Config extends ScriptConfig {
        public int width;
        public int height;
        /**
         * Byte limit handed to the script; the service applies the same limit when it checks the
         * files written.
         */
        public int maxRenderedChartBytes;
        public String pageUrl;
        public List<ChartTarget> charts = new ArrayList<>();
    }

    static class ChartTarget {
        public String messageId;
        public String filename;
        public String compressedFilename;
        public boolean scatterChart;

        ChartTarget(String messageId, String filename, String compressedFilename, boolean scatterChart) {
            this.messageId = messageId;
            this.filename = filename;
            this.compressedFilename = compressedFilename;
            this.scatterChart = scatterChart;
        }
    }
}
