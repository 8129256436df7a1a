/*
 * Serves graphics exports of a project's dashboards, flow and wiki (one article or the whole wiki)
 * as POST endpoints of the public API. Each endpoint parses the body into its own request type,
 * builds an export format from it and wraps that with the project key and target into an export
 * object. It then hands the object to genericExport together with the matching service.
 * genericExport reads the general settings and the caller's auth context in one read transaction.
 * If graphics exports are enabled, it runs the export synchronously, sends the resulting file with
 * status 201 and cleans the export up afterwards; otherwise it writes a JSON message instead.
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

import java.io.File;
import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = { "/publicapi/projects/{projectKey}" })
public class PublicAPIGraphicExportController extends PublicAPIControllerBase {

    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private DashboardsExportService dashboardsExportService;
    @Autowired private FlowExportService flowExportService;
    @Autowired private WikiExportService wikiExportService;
    // Read on every export call, only to get the graphicsExportsEnabled flag.
    @Autowired private GeneralSettingsDAO generalSettingsDAO;

    @AuditedCall({"msgType", "create-single-dashboard-export",
            "projectKey", "${projectKey}",
            "dashboardId", "${dashboardId}"
    })
    @RequestMapping(value = { "/dashboards/{dashboardId}/actions/export" }, method = RequestMethod.POST)
    public void createDashboardExport(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String dashboardId) throws Exception {
        // The body's slideIndex goes into the dashboard target with the path's dashboardId, so a
        // single slide of the dashboard can be chosen.
        DashboardExportRequest exportRequest = getExportRequest(req, DashboardExportRequest.class);
        genericExport(req, resp, new DashboardExport(projectKey,
                new DashboardExportFormatBuilder(exportRequest).build(),
                new DashboardExport.Target(dashboardId, exportRequest.slideIndex)), dashboardsExportService);
    }

    @AuditedCall({"msgType", "create-flow-export",
            "projectKey", "${projectKey}"
    })
    @RequestMapping(value = { "/flow/actions/export" }, method = RequestMethod.POST)
    public void createFlowExport(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        FlowExportRequest exportRequest = getExportRequest(req, FlowExportRequest.class);
        // A flow export has no target beyond the project, so only the project key and format are
        // needed.
        FlowExport export = new FlowExport(projectKey, new FlowExportFormatBuilder(exportRequest).build());
        genericExport(req, resp, export, flowExportService);
    }

    @AuditedCall({"msgType", "create-wiki-article-export",
            "projectKey", "${projectKey}",
            "articleId", "${articleId}"
    })
    @RequestMapping(value = { "/wiki/{articleId}/actions/export" }, method = RequestMethod.POST)
    public void createWikiArticleExport(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String articleId) throws Exception {
        WikiExportRequest exportRequest = getExportRequest(req, WikiExportRequest.class);
        // An article export carries the article id plus the body's exportChildren and
        // exportAttachments flags; the whole-wiki variant below takes only the attachments flag.
        WikiExport export = new WikiExport(projectKey, new WikiExportFormatBuilder(exportRequest).build(), articleId, exportRequest.exportChildren, exportRequest.exportAttachments);
        genericExport(req, resp, export, wikiExportService);
    }

    @AuditedCall({"msgType", "create-wiki-export",
            "projectKey", "${projectKey}"
    })
    @RequestMapping(value = { "/wiki/actions/export" }, method = RequestMethod.POST)
    public void createWikiExport(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        WikiExportRequest exportRequest = getExportRequest(req, WikiExportRequest.class);
        WikiExport export = new WikiExport(projectKey, new WikiExportFormatBuilder(exportRequest).build(), exportRequest.exportAttachments);
        genericExport(req, resp, export, wikiExportService);
    }

    // The type parameter ties the export object to a service that accepts the same export type, so
    // all four endpoints share one download path.
    private <T extends BaseExport> void genericExport(HttpServletRequest req, HttpServletResponse resp, T export, BaseExportService<T, ? extends ExportFormat, ? extends EnrichedExport> exportService) throws Exception {
        final GeneralSettingsDAO.GeneralSettings settings;
        final AuthCtx authCtx;
        // The transaction only scopes the settings and auth reads, and its handle is never used.
        // Both values are held in finals so they stay usable after it closes, and the export
        // itself then runs outside the transaction.
        try (Transaction ignored = transactionService.beginRead()) {
            settings = generalSettingsDAO.read();
            authCtx = authService.getTicketOrKey(req);
        }
        if (settings.graphicsExportsEnabled) {
            try {
                // exportAndWait blocks until the export has finished, and only the produced file
                // is taken from its result.
                File file = exportService.exportAndWait(authCtx, export).exportFile;
                // The status is set before any body is written, because writing the body can
                // commit the response headers.
                resp.setStatus(HttpServletResponse.SC_CREATED);
                String mimeType = DKUtils.probeContentTypeWithFallback(file);
                writeFileForDownload(resp, file, mimeType, file.getName());
            } finally {
                // Clean-up is keyed by project key and export id and sits in finally, so it also
                // runs when the export or the download throws.
                exportService.clean(export.projectKey, export.exportId);
            }
        } else {
            // The status is left unchanged here, so the caller gets the message under the default
            // response status rather than an error code.
            writeJSON(resp, "The graphics export feature is not installed on the instance.");
        }
    }

    // Turns a body that cannot be read or parsed into an IllegalArgumentException whose message
    // starts with "Invalid request body: ". The cast to T is unchecked.
    private <T extends ExportRequest> T getExportRequest(HttpServletRequest req, Class<T> clazz) {
        try {
            return (T) getRequestBodyAs(req, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid request body: " + e.getMessage(), e);
        }
    }

}
