/*
 * Worksheet endpoints get one worksheet, list worksheet heads for a dataset, or save a worksheet.
 * Get and list open a read transaction, require READ_CONF on the project, and are audited through
 * annotations built from request parameters. Save opens a UI write transaction and requires
 * WRITE_CONF plus read/use access to the worksheet's dataset. It then stores the worksheet,
 * commits, and writes its own success or failure audit entry.
 */
package com.daltetra.dip.server.controllers.eda;

import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/", produces = "application/json")
public class WorksheetsController extends DIPInternalControllerBase {
    @Autowired UIAuthService authService;
    @Autowired TransactionService transactionService;
    @Autowired WorksheetsService worksheetsService;
    @Autowired PermissionsService permissionsService;
    @Autowired ProjectsService projectsService;
    @Autowired AuditTrailService auditTrailService;

    @AuditedCall(value = {
            "msgType", "statistics-worksheet-get",
            "projectKey", "${projectKey}",
            "worksheetId", "${worksheetId}"
    })
    @RequestMapping(value = {"/api/eda/worksheets/get-worksheet"}, method = RequestMethod.GET)
    @ResponseBody
    public Worksheet getWorksheet(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String worksheetId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // The privilege check comes before the lookup, so the worksheet is read only for a
            // caller who passes it.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return worksheetsService.getWorksheet(projectKey, worksheetId);
        }
    }


    @AuditedCall(value = {
            "msgType", "statistics-worksheets-list",
            "projectKey", "${projectKey}"
    })
    @RequestMapping(value = {"/api/eda/worksheets/list-worksheets"}, method = RequestMethod.GET)
    @ResponseBody
    public List<WorksheetsService.WorksheetHead> listWorksheets(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String datasetSmartName) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return worksheetsService.listWorksheetHeads(projectKey, datasetSmartName);
        }
    }

    @AuditInline
    @RequestMapping(value = {"/api/eda/worksheets/save-worksheet"}, method = RequestMethod.POST)
    @ResponseBody
    public Worksheet saveWorksheet(HttpServletRequest req, @RequestParam Worksheet worksheet) throws Exception {
        // A write transaction opened from the request, unlike the read transactions used by get
        // and list.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, worksheet.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Access is checked against the dataset the incoming worksheet points to, before
            // anything is saved.
            projectsService.failIfNoDatasetReadUseAccess(authCtx, worksheet.getDatasetLoc(), worksheet.projectKey);
            Worksheet savedWorksheet = worksheetsService.saveWorksheet(authCtx, worksheet);
            // The commit message uses the full id of the saved worksheet. The success audit
            // follows the commit, so a commit that throws is audited as a failure instead.
            t.commit("Save worksheet " + savedWorksheet.getFullId(), 60000L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
            auditTrailService.generic("statistics-worksheet-save")
                    .with("projectKey", worksheet.projectKey)
                    .with("worksheetId", worksheet.id)
                    .emit();
            return savedWorksheet;
        } catch (Exception e) {
            // By the time this runs, try-with-resources has already closed the write transaction.
            // The exception is rethrown after the failure event is emitted.
            auditTrailService.failure("statistics-worksheet-save", e)
                    .with("projectKey", worksheet.projectKey)
                    .with("worksheetId", worksheet.id)
                    .emit();
            throw e;
        }
    }
}
