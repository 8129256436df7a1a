/*
 * Webapp specialization of the base export service. A request is checked for the READ_CONF project
 * privilege and enriched into a WebAppEnrichedExport: a non-blank webapp id, the loaded webapp, a
 * format checked against the screen width and height ranges, the webapp's URL from the href
 * context, and the sandboxing flag. It then runs in a future thread whose script step uses
 * WebAppScreenshotScriptRunner and whose post-processing uses WebAppExportPostProcessor.
 */
package com.daltetra.dip.webapps.export;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.export.execution.WebAppEnrichedExport;
import com.daltetra.dip.webapps.export.execution.WebAppExportPostProcessor;
import com.daltetra.dip.webapps.export.model.WebAppExport;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WebAppsExportService extends BaseExportService<WebAppExport, ExportFormat, WebAppEnrichedExport> {

    @Autowired
    private WebAppsService webAppsService;

    @Override
    protected ExportFutureThread newFutureThread(AuthCtx user, WebAppExport export) throws IOException, DKUSecurityException {
        // The privilege check and enrichment happen before the thread is built. Failure surfaces
        // here as an exception to the caller, and no future is created.
        return new WebAppExportFutureThread(user, checkAndEnrichExport(user, export, Privileges.ProjectLevelPrivilegeType.READ_CONF));
    }

    @Override
    protected WebAppEnrichedExport checkAndEnrichExport(WebAppExport export, HrefContext hrefContext, boolean browserSandBoxing) throws IOException {
        // A blank or null webapp id fails with IllegalArgumentException before any lookup is made.
        Preconditions.checkArgument(StringUtils.isNotBlank(export.webAppId), "A valid webapp id must be specified");
        WebApp webApp = webAppsService.getMandatoryUnsafe(export.projectKey, export.webAppId);
        // The requested format is checked and enriched against the screen ranges allowed for
        // webapp exports.
        ExportFormat format = checkAndEnrichExportFormat(export.format, WebAppExport.SCREEN_RANGE_W, WebAppExport.SCREEN_RANGE_H);
        return new WebAppEnrichedExport(
            export.exportId,
            export.projectKey,
            format,
            export.webAppId,
            hrefContext.webapp(export.projectKey, export.webAppId),
            webApp,
            browserSandBoxing
        );
    }

    @Override
    protected ExportFormat newExportFormat() {
        return new ExportFormat();
    }

    private class WebAppExportFutureThread extends BaseExportService<WebAppExport, ExportFormat, WebAppEnrichedExport>.ExportFutureThread {

        protected WebAppExportFutureThread(AuthCtx user, WebAppEnrichedExport export) {
            super(user, export);
        }

        @Override
        protected String getTitle() {
            return "Exporting webapp";
        }

        @Override
        protected int getExportTargetCount() {
            return -1;
        }

        @Override
        protected File postProcessGeneratedFiles(File rawExportDirectory, File postProcessDirectory, File finalExportDirectory) throws Exception {
            // The cast holds because newFutureThread, the only place shown that constructs this
            // thread, passes a WebAppEnrichedExport.
            return new WebAppExportPostProcessor(
                (WebAppEnrichedExport) export,
                rawExportDirectory,
                finalExportDirectory
            ).execute();
        }

        @Override
        protected void executeScript(InternalAPIKeysService.APIKey key, File rawExportDirectory, FutureProgressState progressState) throws IOException, InterruptedException {
            // The internal API key goes to the script runner so the browser can reach the webapp
            // URLs that require authentication.
            new WebAppScreenshotScriptRunner((WebAppEnrichedExport) export, rawExportDirectory, key).execute();
        }

        @Override
        protected FuturePayload buildExportFuturePayload() {
            // Payload kind is "webapp", tagged with the requested file type.
            return buildExportFuturePayload("webapp", export.format.fileType.toString());
        }
    }
}
