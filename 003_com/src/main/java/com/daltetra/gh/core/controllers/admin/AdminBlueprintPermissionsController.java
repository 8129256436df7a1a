/*
 * Serves admin HTTP endpoints that get, list, create, save and delete blueprint permissions, and
 * that read and save a default permissions set. Each handler passes the work to
 * IAdminBlueprintPermissionsService and writes the result as JSON. Every handler first opens a
 * read transaction only to resolve the caller's AuthCtx from the request, closes it, and then
 * hands that AuthCtx to the service. Handlers marked @AuditedCall describe their audit record
 * declaratively. @AuditInline handlers emit a success record themselves, or a failure record on
 * any exception and then rethrow. Every mutating handler also carries a @GovernAction naming its
 * ActionType.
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
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.services.roles.permissions.IAdminBlueprintPermissionsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Each handler's path is relative to this base, so get answers GET
 * /api/admin/blueprint-permissions/get?blueprintId=... .
 */
@Controller
@RequestMapping("/api/admin/blueprint-permissions")
public class AdminBlueprintPermissionsController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    /**
     * Receives every read or change of blueprint permissions; the handlers here only resolve the
     * caller, forward the call, audit and serialize.
     */
    @Autowired
    private IAdminBlueprintPermissionsService adminBlueprintPermissionsService;

    /**
     * The audit descriptor is a flat key/value list: msgType names the event, and the
     * ${blueprintId} value refers to the request parameter of that name, so the body needs no
     * audit code.
     */
    @AuditedCall({"msgType", "blueprint-permissions-get", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/get", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp,
                                         @RequestParam String blueprintId) throws Exception {
        AuthCtx authCtx;
        // The transaction is scoped to resolving the user; try-with-resources closes it before the
        // service call, so the service call runs after it has ended.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        writeJSON(resp, adminBlueprintPermissionsService.getBlueprintPermissions(authCtx, blueprintId));
    }

    @AuditedCall({"msgType", "blueprint-permissions-get-or-null", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/get-or-null", method = RequestMethod.GET)
    public void getOrNull(HttpServletRequest req, HttpServletResponse resp,
                                         @RequestParam String blueprintId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        BlueprintPermissions blueprintPermissions = adminBlueprintPermissionsService.getBlueprintPermissionsOrNull(authCtx, blueprintId);
        // When the service finds nothing, no body is written at all, so an absent entry yields an
        // empty response rather than a JSON value.
        if (blueprintPermissions != null) {
            writeJSON(resp, blueprintPermissions);
        }
    }

    @AuditedCall({"msgType", "blueprint-permissions-list"})
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        writeJSON(resp, adminBlueprintPermissionsService.listBlueprintPermissions(authCtx));
    }

    @AuditInline
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam BlueprintPermissions blueprintPermissions) throws Exception {
        // The outer try also spans authentication, so a failure to resolve the caller is recorded
        // as a create failure before it is rethrown.
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            BlueprintPermissions createdBlueprintPermissions = adminBlueprintPermissionsService.createBlueprintPermissions(authCtx, blueprintPermissions);
            // The audited blueprintId comes from the object the service returned rather than from
            // the request, and the success record is emitted before the response is written.
            auditTrailService.generic("blueprint-permissions-create").with("blueprintId", createdBlueprintPermissions.blueprintId).emit();
            writeJSON(resp, createdBlueprintPermissions);
        } catch (Exception e) {
            auditTrailService.failure("blueprint-permissions-create", e).emit();
            // The original exception propagates unchanged once the failure record has been
            // emitted.
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_SAVE)
    public void save(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam BlueprintPermissions blueprintPermissions) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Same flow as create, but over PUT; the returned object, not the input, supplies both
            // the audited id and the response body.
            BlueprintPermissions savedBlueprintPermissions = adminBlueprintPermissionsService.saveBlueprintPermissions(authCtx, blueprintPermissions);
            auditTrailService.generic("blueprint-permissions-save").with("blueprintId", savedBlueprintPermissions.blueprintId).emit();
            writeJSON(resp, savedBlueprintPermissions);
        } catch (Exception e) {
            auditTrailService.failure("blueprint-permissions-save", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "blueprint-permissions-delete", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam String blueprintId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The service's delete returns nothing, so the handler replies with an empty JSON object
        // to keep a parseable body.
        adminBlueprintPermissionsService.deleteBlueprintPermissions(authCtx, blueprintId);
        writeEmptyJSONObj(resp);
    }

    @AuditInline
    @RequestMapping(value = "/default", method = RequestMethod.GET)
    public void getDefault(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Here the response is written before the success record is emitted; both sit in the
            // same try, so an error from either one produces a failure record.
            writeJSON(resp, adminBlueprintPermissionsService.getDefaultBlueprintPermissions(authCtx));
            auditTrailService.generic("blueprint-permissions-default-get").emit();
        } catch (Exception e) {
            auditTrailService.failure("blueprint-permissions-default-get", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/default", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_DEFAULT_SAVE)
    public void saveDefault(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam BlueprintPermissions blueprintPermissions) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // No blueprintId is involved, so both audit records carry only the event name, and the
            // reply is an empty JSON object.
            adminBlueprintPermissionsService.saveDefaultBlueprintPermissions(authCtx, blueprintPermissions);
            auditTrailService.generic("blueprint-permissions-default-save").emit();
            writeEmptyJSONObj(resp);
        } catch (Exception e) {
            auditTrailService.failure("blueprint-permissions-default-save", e).emit();
            throw e;
        }
    }

}
