/*
 * Turns POST requests for a dashboard, the flow, one wiki article or the whole wiki into graphic
 * exports that run to completion, and streams the resulting file back. Each endpoint parses its
 * body through getExportRequest, builds an export format with the matching builder, and wraps it
 * in a DashboardExport, FlowExport or WikiExport. It then passes that export to genericExport
 * together with the matching service. genericExport reads general settings and authenticates in
 * one read transaction, runs the export and waits for it, sends the file with status 201, and then
 * calls the service's clean for that export. When graphics exports are disabled in the settings,
 * the response carries a JSON message instead.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dashboards.export.DashboardExportFormatBuilder;
import com.daltetra.dip.dashboards.export.DashboardsExportService;
import com.daltetra.dip.dashboards.export.model.DashboardExport;
import com.daltetra.dip.dashboards.export.model.DashboardExportRequest;
import com.daltetra.dip.dataflow.export.FlowExportFormatBuilder;
import com.daltetra.dip.dataflow.export.FlowExportService;
import com.daltetra.dip.dataflow.export.model.FlowExport;
import com.daltetra.dip.dataflow.export.model.FlowExportFormat;
import com.daltetra.dip.dataflow.export.model.FlowExportRequest;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.model.ExportRequest;
import com.daltetra.dip.graphicsexport.wikis.WikiExportFormatBuilder;
import com.daltetra.dip.graphicsexport.wikis.WikiExportService;
import com.daltetra.dip.graphicsexport.wikis.model.WikiExport;
import com.daltetra.dip.graphicsexport.wikis.model.WikiExportRequest;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}")
public class PublicAPIGraphicExportController extends PublicAPIControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private DashboardsExportService dashboardsExportService;
    @Autowired
    private FlowExportService flowExportService;
    @Autowired
    private WikiExportService wikiExportService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @AuditedCall({"msgType", "create-single-dashboard-export", "projectKey", "${projectKey}", "dashboardId", "${dashboardId}"})
    @RequestMapping(value = "/dashboards/{dashboardId}/actions/export", method = RequestMethod.POST)
    public void createDashboardExport(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String dashboardId)
            throws Exception {
        DashboardExportRequest exportRequest = getExportRequest(req, DashboardExportRequest.class);
        // filtersBySlide may be missing from the body; it then becomes an empty list, so the
        // Target always receives a list.
        List<String> filtersBySlide = Optional.ofNullable(exportRequest.filtersBySlide).orElseGet(Collections::emptyList);
        // The same format object is given both to the export and to its Target.
        ExportFormat exportFormat = new DashboardExportFormatBuilder(exportRequest).build();
        genericExport(req, resp,
                      new DashboardExport(projectKey,
                                          exportFormat,
                                          new DashboardExport.Target(dashboardId, filtersBySlide, exportRequest.slideIndex, exportFormat)),
                      dashboardsExportService);
    }

    @AuditedCall({"msgType", "create-flow-export", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/flow/actions/export", method = RequestMethod.POST)
    public void createFlowExport(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey)
            throws Exception {
        // The request is parsed inline, and build() is cast to FlowExportFormat, the type
        // FlowExport's constructor takes here.
        genericExport(req, resp,
                      new FlowExport(projectKey, (FlowExportFormat) new FlowExportFormatBuilder(getExportRequest(req, FlowExportRequest.class)).build()),
                      flowExportService);
    }

    @AuditedCall({"msgType", "create-wiki-article-export", "projectKey", "${projectKey}", "articleId", "${articleId}"})
    @RequestMapping(value = "/wiki/{articleId}/actions/export", method = RequestMethod.POST)
    public void createWikiArticleExport(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String articleId)
            throws Exception {
        WikiExportRequest exportRequest = getExportRequest(req, WikiExportRequest.class);
        // Unlike createWikiExport, this passes the article ID and exportChildren along with
        // exportAttachments.
        genericExport(req, resp,
                      new WikiExport(projectKey, new WikiExportFormatBuilder(exportRequest).build(), articleId, exportRequest.exportChildren,
                              exportRequest.exportAttachments), wikiExportService);
    }

    @AuditedCall({"msgType", "create-wiki-export", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/wiki/actions/export", method = RequestMethod.POST)
    public void createWikiExport(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey)
            throws Exception {
        WikiExportRequest exportRequest = getExportRequest(req, WikiExportRequest.class);
        // The whole-wiki export uses the constructor without an article ID or exportChildren, so
        // any exportChildren in the request is not passed on.
        genericExport(req, resp,
                      new WikiExport(projectKey, new WikiExportFormatBuilder(exportRequest).build(),
                              exportRequest.exportAttachments), wikiExportService);
    }

    /**
     * Generic over the export type, so each endpoint pairs its export with a service typed for the
     * same export class.
     */
    private <T extends BaseExport> void genericExport(
            HttpServletRequest req, HttpServletResponse resp,
            T export,
            BaseExportService<T, ? extends ExportFormat, ? extends EnrichedExport> exportService)
            throws Exception {
        final GeneralSettingsDAO.GeneralSettings settings;
        final AuthCtx authCtx;
        // Only the settings and the caller's credentials are read inside the transaction. The
        // export and the download happen after it is closed.
        try (final Transaction ignored = this.transactionService.beginRead()) {
            settings = this.generalSettingsDAO.read();
            authCtx = this.authService.getTicketOrKey(req);
        }
        if (settings.graphicsExportsEnabled) {
            try {
                // exportAndWait returns once the export has produced its file. If it throws, the
                // finally block still runs clean and the exception propagates to the caller.
                final File file = exportService.exportAndWait(authCtx, export).exportFile;
                // The status is set to 201 before any file bytes are written.
                resp.setStatus(201);
                // The MIME type is probed from the file with a fallback, and the file's own name
                // becomes the download name.
                final String mimeType = DKUtils.probeContentTypeWithFallback(file);
                writeFileForDownload(resp, file, mimeType, file.getName());
            } finally {
                // Runs on both success and failure, and only after writeFileForDownload has
                // returned, so cleaning never precedes the download.
                exportService.clean(export.projectKey, export.exportId);
            }
        } else {
            // No export is attempted and no status is set here, so the message goes out with
            // whatever status the response already has.
            writeJSON(resp, "The graphics export feature is not installed on the instance.");
        }
    }

    /**
     * Turns an IOException from reading the body into an IllegalArgumentException that keeps the
     * original message and cause. Other exceptions pass through unchanged.
     */
    private <T extends ExportRequest> T getExportRequest(HttpServletRequest req, Class<T> clazz) {
        final T exportRequest;
        try {
            exportRequest = getRequestBodyAs(req, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid request body: " + e.getMessage(), e);
        }
        return exportRequest;
    }
}
