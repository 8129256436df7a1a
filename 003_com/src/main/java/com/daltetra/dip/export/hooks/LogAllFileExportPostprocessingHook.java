/*
 * Logs each of the four post-export callbacks it overrides (data, graphic, model documentation and
 * flow documentation exports) at info level, and does nothing else. Every message carries the auth
 * context, the output file, the file's length and the export input, rendered through JSON.log
 * except for the plain project key. The class keeps no state, so the callbacks are independent and
 * can come in any order.
 */
package com.daltetra.dip.export.hooks;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;

public class LogAllFileExportPostprocessingHook extends FileExportPostprocessingHook {
    private static final DKULogger logger = DKULogger.getLogger("dku.exports.hook.sample.logAll");

    @Override
    public void onPostDataExportToFile(AuthCtx authCtx, File file, ExportInput input) {
        // File.length() returns the size in bytes, or 0 when the file does not exist, so a missing
        // output file is still logged without an exception.
        logger.infoV("*** onPostDataExportToFile: authCtx=%s file=%s (s=%s) input=%s", authCtx, file, file.length(), JSON.log(input));
    }

    @Override
    public void onPostGraphicExport(AuthCtx authCtx, File file, EnrichedExport exportDefinition) {
        logger.infoV("*** onPostGraphicExport authCtx=%s file=%s (s=%s) exmlrt=%s", authCtx, file, file.length(), JSON.log(exportDefinition));
    }

    @Override
    public void onPostModelDocumentationExport(AuthCtx authCtx, File file, FullModelId modelId) {
        logger.infoV("*** onPostModelDocumentationExport authCtx=%s file=%s (s=%s) modelId=%s", authCtx, file, file.length(), JSON.log(modelId));
    }

    @Override
    public void onPostFlowDocumentationExport(AuthCtx authCtx, File file, String projectKey) {
        logger.infoV("*** onPostFlowDocumentationExport authCtx=%s file=%s (s=%s) projectKey=%s", authCtx, file, file.length(), projectKey);
    }
}
