/*
 * Serves admin HTTP endpoints that get, list, create, save and delete the role assignments of
 * blueprints, forwarding each request to IAdminBlueprintRoleAssignmentsService and writing the
 * result as JSON. Each handler resolves the caller's AuthCtx inside a short read transaction and
 * closes it before passing that AuthCtx to the service. The read handlers and delete describe
 * their audit record through @AuditedCall. Create and save emit success and failure records inline
 * and rethrow any exception. The mutating handlers are also tagged with a @GovernAction naming
 * their ActionType.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.services.roles.assignments.IAdminBlueprintRoleAssignmentsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Handlers map under this base path, so create answers POST
 * /api/admin/blueprint-role-assignments/create.
 */
@Controller
@RequestMapping("/api/admin/blueprint-role-assignments")
public class AdminBlueprintRoleAssignmentsController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    /**
     * Receives every read or change of role assignments; this controller adds only caller
     * resolution, auditing and JSON output.
     */
    @Autowired
    private IAdminBlueprintRoleAssignmentsService adminBlueprintRoleAssignmentsService;

    /**
     * The ${blueprintId} entry refers to the request parameter of that name, tying the audit
     * record to the blueprint that was asked for.
     */
    @AuditedCall({"msgType", "blueprint-role-assignments-get", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/get", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp,
                                         @RequestParam String blueprintId) throws Exception {
        AuthCtx authCtx;
        // try-with-resources ends the read transaction right after the user is resolved, so the
        // service lookup that follows runs outside it.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        writeJSON(resp, adminBlueprintRoleAssignmentsService.getBlueprintRoleAssignments(authCtx, blueprintId));
    }

    @AuditedCall({"msgType", "blueprint-role-assignments-get-or-null", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/get-or-null", method = RequestMethod.GET)
    public void getOrNull(HttpServletRequest req, HttpServletResponse resp,
                                         @RequestParam String blueprintId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        BlueprintRoleAssignments blueprintRoleAssignments = adminBlueprintRoleAssignmentsService.getBlueprintRoleAssignmentsOrNull(authCtx, blueprintId);
        // A missing entry produces an empty response body rather than a JSON value.
        if (blueprintRoleAssignments != null) {
            writeJSON(resp, blueprintRoleAssignments);
        }
    }

    @AuditedCall({"msgType", "blueprint-role-assignments-list"})
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        writeJSON(resp, adminBlueprintRoleAssignmentsService.listBlueprintRoleAssignments(authCtx));
    }

    @AuditInline
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_ROLE_ASSIGNMENTS_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam BlueprintRoleAssignments blueprintRoleAssignments) throws Exception {
        // Authentication sits inside the outer try, so a failure there is also recorded as a
        // create failure.
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            BlueprintRoleAssignments createdBlueprintRoleAssignments = adminBlueprintRoleAssignmentsService.createBlueprintRoleAssignments(authCtx, blueprintRoleAssignments);
            // The audited blueprintId is read from the object the service returned, not from the
            // request, and the record is emitted before the response is written.
            auditTrailService.generic("blueprint-role-assignments-create").with("blueprintId", createdBlueprintRoleAssignments.blueprintId).emit();
            writeJSON(resp, createdBlueprintRoleAssignments);
        } catch (Exception e) {
            auditTrailService.failure("blueprint-role-assignments-create", e).emit();
            // The exception is rethrown unchanged once the failure record has been emitted.
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_ROLE_ASSIGNMENTS_SAVE)
    public void save(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam BlueprintRoleAssignments blueprintRoleAssignments) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Mirrors create for updates over PUT; the saved object supplies both the audited id
            // and the response body.
            BlueprintRoleAssignments savedBlueprintRoleAssignments = adminBlueprintRoleAssignmentsService.saveBlueprintRoleAssignments(authCtx, blueprintRoleAssignments);
            auditTrailService.generic("blueprint-role-assignments-save").with("blueprintId", savedBlueprintRoleAssignments.blueprintId).emit();
            writeJSON(resp, savedBlueprintRoleAssignments);
        } catch (Exception e) {
            auditTrailService.failure("blueprint-role-assignments-save", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "blueprint-role-assignments-delete", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_ROLE_ASSIGNMENTS_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam String blueprintId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The service's delete returns no value, so the reply is an empty JSON object rather than
        // an empty body.
        adminBlueprintRoleAssignmentsService.deleteBlueprintRoleAssignments(authCtx, blueprintId);
        writeEmptyJSONObj(resp);
    }

}
