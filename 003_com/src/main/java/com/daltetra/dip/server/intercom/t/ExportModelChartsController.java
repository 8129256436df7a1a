/*
 * Serves internal downloads of generated exports. The export type selects the service that owns
 * the export, and the caller is authorized inside a read transaction. The stored file is then
 * streamed back and cleaned up. The file lookup needs the transaction, but the response is written
 * only after the transaction closes.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.dataflow.export.FlowExportService;
import com.daltetra.dip.docgen.resolver.ResolvedResult;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.charts.DomElementsExportService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ExportModelChartsController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private DomElementsExportService domElementsExportService;
    
    @Autowired
    private FlowExportService flowExportService;

    @AuditNotNeeded
    @RequestMapping(value = "/api/tintercom/export/docgen/download", method = RequestMethod.GET)
    public void downloadExport(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam ResolvedResult.Export.ExportType exportType,
                               @RequestParam String projectKey,
                               @RequestParam String exportId) throws Exception {
        // The service is chosen before any authentication, so an unsupported type fails with an
        // exception before the ticket is looked at.
        BaseExportService<?, ?, ?> exportService = getExportServiceForType(exportType);

        File file;
        // Only the auth lookup, the READ_CONF check and the file lookup run inside the
        // transaction; the file transfer does not hold it open.
        try (Transaction t = transactionService.beginRead()) {
            // This checks the ticket as well as the associated user
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);

            projectsService.checkPerm(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // This requires a transaction
            file = exportService.getExportFile(authCtxUsage.getAuthCtx(), projectKey, exportId);
        }

        // The content type is probed from the file itself and sent along with the file's own name
        // as the download name.
        String mimeType = DKUtils.probeContentTypeWithFallback(file);
        writeFileForDownload(resp, file, mimeType, file.getName());
        // Cleanup runs only after the file was written without an exception; if writing throws,
        // this line is not reached.
        exportService.clean(projectKey, exportId);

    }

    /**
     * Maps each supported export type to its injected service; any other value throws
     * IllegalArgumentException.
     */
    private BaseExportService<?, ?, ?> getExportServiceForType(ResolvedResult.Export.ExportType exportType) {
        switch (exportType) {
            case DOM_ELEMENTS:
                return domElementsExportService;
            case FLOW:
                return flowExportService;
            default:
                throw new IllegalArgumentException("Unknown export type");
        }
    }

}
