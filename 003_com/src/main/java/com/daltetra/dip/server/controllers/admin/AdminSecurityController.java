/*
 * Serves admin-only security views: paged authorization matrices per user or per group, a
 * downloadable export of either matrix, and the in-memory audit buffer. Each handler opens a read
 * transaction from TransactionService, runs the failIfNotAdmin check on the caller, and then
 * delegates to SecurityAuditService, ExportService or the audit buffer service. The export handler
 * validates its scope and JSON parameters before any transaction opens. It collects the matrix
 * data inside the transaction and starts the export only after the transaction has closed.
 */
package com.daltetra.dip.server.controllers.admin;

import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.ExportStatus;
import com.daltetra.dip.export.input.ExportAuthorizationMatrix;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthorizationMatrix;
import com.daltetra.dip.security.SecurityAuditService;
import com.daltetra.dip.security.audit.IAuditTrailBufferService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AdminSecurityController extends DIPInternalControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private SecurityAuditService auditService;
    /**
     * Read by getAuditBuffer after its transaction has closed, so the buffer contents are not
     * fetched under a transaction.
     */
    @Autowired private IAuditTrailBufferService auditBufferService;
    @Autowired private ExportService exportService;

    private static final Logger logger = Logger.getLogger("dku.admin.security");

    /**
     * selectedUsers is optional and is passed on as null when absent. Project paging defaults to
     * offset 0 and limit 50, so offset 50 with limit 50 asks for the second page of 50 projects.
     */
    @AuditedCall({"msgType", "admin-get-authorization-matrix-users"})
    @RequestMapping(value = "/api/security/get-authorization-matrix/users", method = RequestMethod.POST)
    public @ResponseBody AuthorizationMatrix.PerUserResponse getAuthorizationMatrixForUsers(
            HttpServletRequest req,
            @RequestParam(required = false) List<String> selectedUsers,
            @RequestParam(required = false, defaultValue = "") String projectSearch,
            @RequestParam(required = false, defaultValue = "0") int projectOffset,
            @RequestParam(required = false, defaultValue = "50") int projectLimit) throws Exception {
        // The admin check comes before any data is read, so if it throws, no matrix is built. The
        // return sits inside the try-with-resources block, so the transaction closes after the
        // matrix is computed.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            return auditService.getAuthorizationMatrixForUsers(selectedUsers, projectSearch, projectOffset, projectLimit);
        }
    }

    /**
     * Group-based counterpart of the per-user matrix, with the same optional selection and the
     * same project paging defaults.
     */
    @AuditedCall({"msgType", "admin-get-authorization-matrix-groups"})
    @RequestMapping(value = "/api/security/get-authorization-matrix/groups", method = RequestMethod.POST)
    public @ResponseBody AuthorizationMatrix.PerGroupResponse getAuthorizationMatrixForGroups(
            HttpServletRequest req,
            @RequestParam(required = false) List<String> selectedGroups,
            @RequestParam(required = false, defaultValue = "") String projectSearch,
            @RequestParam(required = false, defaultValue = "0") int projectOffset,
            @RequestParam(required = false, defaultValue = "50") int projectLimit) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            return auditService.getAuthorizationMatrixForGroups(selectedGroups, projectSearch, projectOffset, projectLimit);
        }
    }

    /**
     * showPermissionsBy must name a Scope constant exactly. params is a JSON string that is parsed
     * into ExportParams. Unlike the paged views, the export takes only projectSearch and no offset
     * or limit.
     */
    @AuditedCall({"msgType", "admin-export-authorization-matrix"})
    @RequestMapping(value = "/api/security/export-authorization-matrix", method = RequestMethod.POST)
    public @ResponseBody ExportStatus exportAuthorizationMatrix(
            HttpServletRequest req,
            @RequestParam String showPermissionsBy,
            @RequestParam(required = false) List<String> selectedUsers,
            @RequestParam(required = false) List<String> selectedGroups,
            @RequestParam(required = false, defaultValue = "") String projectSearch,
            @RequestParam String /*ExportParams*/ params) throws Exception {
        ExportAuthorizationMatrix.Scope scope;
        try {
            // valueOf is case-sensitive, so "USERS" is accepted and "users" is not. Both that
            // failure and a null value become an IllegalArgumentException that carries the raw
            // value.
            scope = ExportAuthorizationMatrix.Scope.valueOf(showPermissionsBy);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("Unknown authorization matrix scope: " + showPermissionsBy, e);
        }
        ExportParams exportParams = JSON.parse(params, ExportParams.class);
        // A null parse result is rejected here, before the filenameBase assignment below would
        // dereference it.
        if (exportParams == null) throw new IllegalArgumentException("Missing export params");
        // Whatever filename base the client sent is replaced by one fixed per scope. Because this
        // switch expression has no default branch, adding a Scope constant breaks compilation
        // until a branch is added here.
        exportParams.filenameBase = switch (scope) {
            case USERS -> "users-matrix";
            case GROUPS -> "groups-matrix";
        };
        AuthCtx authCtx;
        ExportAuthorizationMatrix exportInput;
        try (Transaction t = transactionService.beginRead()) {
            // The AuthCtx is kept in a variable declared outside the transaction, because the
            // export call after the block needs it. The admin check here uses that context instead
            // of the raw request.
            authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(authCtx);
            // The full matrix data for the chosen scope is gathered while the read transaction is
            // open.
            exportInput = switch (scope) {
                case USERS -> new ExportAuthorizationMatrix(ExportAuthorizationMatrix.Scope.USERS,
                        auditService.getAuthorizationMatrixExportDataForUsers(selectedUsers, projectSearch));
                case GROUPS -> new ExportAuthorizationMatrix(ExportAuthorizationMatrix.Scope.GROUPS,
                        auditService.getAuthorizationMatrixExportDataForGroups(selectedGroups, projectSearch));
            };
        }
        // Runs after the transaction has closed, passing the caller's context, the collected data
        // and the adjusted parameters. The ExportStatus it returns is sent back as the response
        // body.
        return exportService.handleExportRequest(authCtx, exportInput, exportParams);
    }

    /**
     * No HTTP method is set in this mapping, and includeAllCalls is a required parameter.
     */
    @AuditedCall({"msgType", "admin-get-audit-buffer"})
    @RequestMapping({"/api/security/get-audit-buffer"})
    public void getAuditBuffer(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam boolean includeAllCalls) throws Exception {
        // The transaction covers only the admin check. It closes before the buffer is read.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }

        // The buffer is written straight to the response through the base class's writeJSON rather
        // than returned as @ResponseBody.
        writeJSON(resp, auditBufferService.get(includeAllCalls));
    }
}
