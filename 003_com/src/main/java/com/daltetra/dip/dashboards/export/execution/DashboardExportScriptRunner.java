/*
 * Runs the dashboard export script through the base ExportScriptRunner and reports progress while
 * it runs. getScriptConfig turns each dashboard target into an entry holding its id, URL, slide
 * selection, filters and page section format. These entries sit alongside the output directory,
 * file type, timeout and sandboxing flag.
 */
package com.daltetra.dip.dashboards.export.execution;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dashboards.model.DashboardPageSectionSettings;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.graphicsexport.execution.ExportScriptRunner;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DashboardExportScriptRunner extends ExportScriptRunner {
    public DashboardExportScriptRunner(DashboardEnrichedExport export, File exportDirectory, InternalAPIKeysService.APIKey apiKey, final FutureProgressState progressState) {
        super(export, exportDirectory, apiKey);
        // Each count the observer receives is written to progressState. The subscription is built
        // with the marker from getLogProgressMarker and is added to outputSubscriptions, so it
        // reads the script's output.
        ExportProgressObserver progressObserver = new ExportProgressObserver() {
            @Override
            public void update(int exportedCount) throws InterruptedException {
                progressState.set(exportedCount);
            }
        };
        DKUtils.ExecSubscription progressSubscription = new ProgressSubscription(progressObserver, getLogProgressMarker());
        this.outputSubscriptions.add(progressSubscription);
    }


    /**
     * Configuration returned to the base runner; its dashboards list holds the nested Dashboard
     * class below, not the dashboard model.
     */
    private static class Config extends ScriptConfig {
        public String fileType;
        public List<Dashboard> dashboards;
    }

    private static class Dashboard {
        public Dashboard(String id, String url, String slideIndex, List<String> filtersBySlide, ExportFormat exportFormat) {
            this.id = id;
            this.url = url;
            this.slideIndex = slideIndex;
            this.filtersBySlide = filtersBySlide;
            // Derived from the target's export format, with the fixed argument 150.
            this.pageSectionFormat = DashboardPageSectionSettings.PageSectionFormat.createFromExportFormat(exportFormat, 150);
        }

        public String id;
        public String url;
        public String slideIndex;
        public List<String> filtersBySlide;
        public DashboardPageSectionSettings.PageSectionFormat pageSectionFormat;
    }

    @Override
    protected String getScriptFileName() {
        return "export-dashboards.js";
    }

    @Override
    protected ScriptConfig getScriptConfig() {
        Config result = new Config();
        result.urlsRequiringAuthentication = getUrlsRequiringAuthentication();
        result.browserSandBoxing = this.export.browserSandBoxing;
        // Uses the dku.exports.puppeteer.pageDefaultTimeout property, or 0 when it is unset.
        result.pageDefaultTimeout = ApplicationConfigurator.getProperty("dku.exports.puppeteer.pageDefaultTimeout", 0);
        result.outputDirectory = exportDirectory.getAbsolutePath();
        result.fileType = this.export.format.fileType.name();
        result.dashboards = new ArrayList<Dashboard>();
        // Relies on export being the DashboardEnrichedExport passed to the constructor.
        for (DashboardEnrichedExport.EnrichedDashboardExportTarget item: ((DashboardEnrichedExport)this.export).dashboards) {
            String id = item.dashboardId;
            String url = item.url;
            // A null slide index selects every slide and is sent as ALL; otherwise the number is
            // sent as text, for example 2 as "2".
            String slideIndex = item.slideIndex == null ? "ALL" : String.valueOf(item.slideIndex);
            result.dashboards.add(new Dashboard(id, url, slideIndex, item.filtersBySlide, item.exportFormat));
        }
        return result;
    }

    /**
     * Passed to the ProgressSubscription in the constructor as the text that marks progress in the
     * script output.
     */
    @Override
    protected String getLogProgressMarker() {
        return "Successfully exported dashboard";
    }
}
