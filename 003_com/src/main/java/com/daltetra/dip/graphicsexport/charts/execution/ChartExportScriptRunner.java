/*
 * Runs the chart export script through the shared node runner and turns its output into progress
 * and warnings for the caller. The constructor wires two line observers onto the runner's output.
 * Lines starting with the progress marker advance the caller's FutureProgressState, and lines
 * starting with the warning marker become warning messages in the caller's InfoMessages.
 * getScriptConfig then builds the JSON config the script reads, copying format and browser
 * settings and only those targets that have steps.
 */
package com.daltetra.dip.graphicsexport.charts.execution;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.docgen.model.MdgCodes;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.graphicsexport.execution.ExportScriptRunner;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChartExportScriptRunner extends ExportScriptRunner {

    public ChartExportScriptRunner(DomElementEnrichedExport export, File exportDirectory, InternalAPIKeysService.APIKey apiKey, final FutureProgressState progressState, final InfoMessage.InfoMessages messages) {
        super(export, exportDirectory, apiKey);
        ExportProgressObserver progressObserver = new ExportProgressObserver() {
            @Override
            public void update(int exportedCount) throws InterruptedException {
                // Receives the running count of marker lines, so after the third "Processing
                // export step" line the progress state is set to 3. An InterruptedException from
                // here is caught by ProgressSubscription, which restores the thread's interrupt
                // flag.
                progressState.set(exportedCount);
            }
        };

        ExportWarningObserver warningObserver = new ExportWarningObserver() {
            @Override
            public void update(String details) {
                // details is the output line with the leading marker cut off, so "Warning: step
                // failed" arrives here as " step failed".
                InfoMessage errorMessage = InfoMessage.warning(MdgCodes.ERR_PUPPETEER_STEP_FAILED, details);
                messages.addMessage(errorMessage);
            }
        };
        
        DKUtils.ExecSubscription progressSubscription = new ProgressSubscription(progressObserver, getLogProgressMarker());
        DKUtils.ExecSubscription warningSubscription = new WarningSubscription(warningObserver, getLogWarningMarker());
        outputSubscriptions.addAll(Arrays.asList(progressSubscription, warningSubscription));
    }

    @Override
    protected String getScriptFileName() {
        return "export-charts.js";
    }

    @Override
    protected ScriptConfig getScriptConfig() {
        Config result = new Config();
        result.urlsRequiringAuthentication = getUrlsRequiringAuthentication();
        result.browserSandBoxing = export.browserSandBoxing;
        // Falls back to 0 when the property is unset.
        result.pageDefaultTimeout = ApplicationConfigurator.getProperty("dku.exports.puppeteer.pageDefaultTimeout", 0);
        result.outputDirectory = exportDirectory.getAbsolutePath();

        result.fileType = String.valueOf(export.format.fileType);
        result.width = String.valueOf(export.format.width);
        result.height = String.valueOf(export.format.height);

        // Only targets that actually have steps are sent to the script
        result.puppeteerInstructions = new ArrayList<>();
        // The cast holds because this class's constructor only accepts a DomElementEnrichedExport.
        for (DomElementEnrichedExport.Target item : ((DomElementEnrichedExport) export).elements) {
            if (item.steps.size() != 0) {
                result.puppeteerInstructions.add(item);
            }
        }
        return result;
    }

    private static class Config extends ScriptConfig {
        public String fileType;
        public String width;
        public String height;
        public List<DomElementEnrichedExport.Target> puppeteerInstructions;
    }

    @Override
    protected String getLogProgressMarker() {
        return "Processing export step";
    }

}
