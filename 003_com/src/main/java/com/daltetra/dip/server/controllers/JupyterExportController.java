/*
 * Handles exports of notebooks. Every handler first parses notebookSmartName into a SmartObjectRef
 * of the notebook type. It then checks dashboard permission inside a short read transaction and,
 * after that transaction closes, calls the export service. The service receives the project key
 * resolved by ref.getProjectKey(projectKey) and the ref's object id, and the result is written to
 * the response as JSON. Creation needs write permission for an authenticated user, while reading,
 * fetching the latest and listing need read permission checked from the request.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.notebooks.exports.JupyterExport;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.CallUsedByDashboard;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.JupyterExportService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class JupyterExportController extends DIPInternalControllerBase {
    @Autowired private ProjectsService projectsService;
    @Autowired private JupyterExportService jupyterExportService;
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;

    /**
     * The audit entry records the project key, the notebook smart name and the execute flag.
     */
    @AuditedCall({"msgType", "jupyter-export-create",
        "projectKey", "${projectKey}", "notebookId", "${notebookSmartName}", "execute", "${execute}"})
    @RequestMapping("/api/jupyter/export/create")
    public void create(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String projectKey,
        @RequestParam String notebookSmartName,
        @RequestParam(defaultValue = "false") boolean execute) throws Exception {
            // The smart name is parsed before any transaction is opened.
            SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.JUPYTER_NOTEBOOK, notebookSmartName);
            AuthCtx authCtx;
            try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                // Requires WRITE mode. The export is only created after this check returns, and
                // the AuthCtx obtained here is passed on to create_NT.
                projectsService.failIfNoDashboardPermission(authCtx, ref, projectKey, SerializedProject.ReaderAuthorization.Mode.WRITE);
            }

            // Runs after the read transaction has closed. execute defaults to false when the
            // parameter is absent.
            JupyterExport export = jupyterExportService.create_NT(authCtx, ref.getProjectKey(projectKey), ref.objectId, execute);
            writeJSON(resp, export);
    }

    /**
     * Fetches one export identified by its timestamp, after a read-permission check.
     */
    @CallUsedByDashboard
    @AuditedCall({"msgType", "jupyter-export-get", "projectKey", "${projectKey}", "notebookId", "${notebookSmartName}"})
    @RequestMapping("/api/jupyter/export/get")
    public void get(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String projectKey,
        @RequestParam String notebookSmartName,
        @RequestParam String timestamp) throws Exception {

        SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.JUPYTER_NOTEBOOK, notebookSmartName);
        try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
            projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
        }

        // The timestamp arrives as a String and is parsed here, after the permission check. A
        // non-numeric value fails with NumberFormatException before the service is called.
        JupyterExport export = jupyterExportService.get_NT(ref.getProjectKey(projectKey), ref.objectId, Long.parseLong(timestamp));
        writeJSON(resp, export);
    }

    @CallUsedByDashboard
    @AuditedCall({"msgType", "jupyter-export-get", "projectKey", "${projectKey}", "notebookId", "${notebookSmartName}"})
    @RequestMapping("/api/jupyter/export/get-last")
    public void getLast(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String projectKey,
        @RequestParam String notebookSmartName) throws Exception {
        SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.JUPYTER_NOTEBOOK, notebookSmartName);
        try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
            projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
        }

        JupyterExport export = jupyterExportService.getLast_NT(ref.getProjectKey(projectKey), ref.objectId);

        // getLast_NT can return null when no export is found. An empty JSON object is then written
        // instead, so the caller always receives an object.
        if (export != null) {
            writeJSON(resp, export);
        } else {
            writeEmptyJSONObj(resp);
        }
    }

    /**
     * withContent is optional and defaults to false. It is passed straight to list_NT.
     */
    @AuditedCall({"msgType", "jupyter-exports-list", "projectKey", "${projectKey}", "notebookId", "${notebookSmartName}"})
    @RequestMapping("/api/jupyter/export/list")
    public void list(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String projectKey,
        @RequestParam String notebookSmartName,
        @RequestParam(required = false, defaultValue = "false") boolean withContent) throws Exception {
            SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.JUPYTER_NOTEBOOK, notebookSmartName);
            try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
                projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
            }

            // The list is written as-is, with no sorting or filtering in this handler.
            List<JupyterExport> list = jupyterExportService.list_NT(ref.getProjectKey(projectKey), ref.objectId, withContent);
            writeJSON(resp, list);
    }
}
