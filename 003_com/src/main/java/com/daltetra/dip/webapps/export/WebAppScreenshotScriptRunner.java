/*
 * Configures the browser script that renders a webapp screenshot. It names the script file and
 * builds the settings object handed to the inherited runner. Those settings combine the enriched
 * export's webapp id, URL, pixel size and sandboxing flag with timeouts read from application
 * properties and the absolute output directory.
 */
package com.daltetra.dip.webapps.export;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.graphicsexport.execution.ExportScriptRunner;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.webapps.export.execution.WebAppEnrichedExport;

import java.io.File;

public class WebAppScreenshotScriptRunner extends ExportScriptRunner {

    private final WebAppEnrichedExport export;

    public WebAppScreenshotScriptRunner(WebAppEnrichedExport export, File exportDirectory, InternalAPIKeysService.APIKey apiKey) {
        super(export, exportDirectory, apiKey);
        this.export = export;
    }

    @Override
    protected String getScriptFileName() {
        return "export-webapps.js";
    }

    @Override
    protected ScriptConfig getScriptConfig() {
        Config result = new Config();
        result.urlsRequiringAuthentication = getUrlsRequiringAuthentication();

        result.browserSandBoxing = export.browserSandBoxing;

        // Each timeout falls back to its default when the property is unset: 0 for the page
        // default timeout, 8000 ms for the capture delay and 60000 ms for the iframe content
        // timeout.
        result.pageDefaultTimeout = ApplicationConfigurator.getProperty("dku.exports.puppeteer.pageDefaultTimeout", 0);
        result.captureDelayMs = ApplicationConfigurator.getProperty("dku.exports.puppeteer.webapps.captureDelayMs", 8000);
        result.iframeContentTimeoutMs = ApplicationConfigurator.getProperty("dku.exports.puppeteer.webapps.iframeContentTimeoutMs", 60000);

        // An absolute path means the script's output location does not depend on the working
        // directory it is launched from.
        result.outputDirectory = exportDirectory.getAbsolutePath();
        result.webAppId = export.webAppId;
        result.url = export.url;
        result.width = export.format.width;
        result.height = export.format.height;

        return result;
    }

    /**
     * Extends the base script settings with the webapp-specific values that getScriptConfig fills
     * from the enriched export and the properties.
     */
    private static class Config extends ScriptConfig {
        public String webAppId;
        public String url;
        public int width;
        public int height;
        public int captureDelayMs;
        public int iframeContentTimeoutMs;
    }

}
