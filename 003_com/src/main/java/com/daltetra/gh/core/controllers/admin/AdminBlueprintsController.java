/*
 * Serves the admin HTTP endpoints for blueprints: get, create, import with versions, save, list
 * and delete. Each handler resolves the mandatory user in a short read transaction and then calls
 * IAdminBlueprintsService with that AuthCtx outside it. Two audit styles are used side by side.
 * Get, list and delete declare their message type and fields in an AuditedCall annotation and
 * contain no audit code. Create, import and save use AuditInline and emit success or failure
 * events themselves, rethrowing any exception.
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
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintWithVersions;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintsService;
import com.daltetra.gh.security.auth.UIAuthService;

import java.util.Optional;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/admin/blueprints")
public class AdminBlueprintsController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IAdminBlueprintsService adminBlueprintsService;

    /**
     * The annotation array holds key-value pairs; the ${blueprintId} placeholder is named after
     * this method's request parameter.
     */
    @AuditedCall({"msgType", "admin-blueprint-get", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/get", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @RequestParam String blueprintId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The service result is written straight out with no inline audit, so an exception here
        // propagates without a failure event from this method.
        writeJSON(resp, adminBlueprintsService.getBlueprint(authCtx, blueprintId));
    }

    @AuditInline
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam Blueprint blueprint,
                       @RequestParam String newIdentifier) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The audited id is read from the created blueprint rather than from newIdentifier,
            // taking the id from the model the service returned.
            UIBlueprint b = adminBlueprintsService.createBlueprint(authCtx, blueprint, newIdentifier);
            auditTrailService.generic("admin-blueprint-create").with("blueprintId", b.blueprint.id).emit();
            writeJSON(resp, b);
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-create", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/import-with-versions", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_IMPORT)
    public void importWithVersions(HttpServletRequest req, HttpServletResponse resp, @RequestParam BlueprintWithVersions blueprintWithVersions,
                                   @RequestParam(required = false) UsersContainersValidationConfig.ValidationBehavior signoffImportRoles) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // A missing signoffImportRoles defaults to ValidationBehavior.ALL, as in the
            // version-import endpoint; the service call's result is not kept.
            adminBlueprintsService.importBlueprintWithVersions(authCtx, blueprintWithVersions, Optional.ofNullable(signoffImportRoles).orElse(UsersContainersValidationConfig.ValidationBehavior.ALL));
            // The audited id comes from the request payload because no model from the service is
            // kept.
            auditTrailService.generic("admin-blueprint-with-versions-import")
                    .with("blueprintId", blueprintWithVersions.blueprint.id)
                    .emit();
        }  catch (Exception e) {
            auditTrailService.failure("admin-blueprint-with-versions-import", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_SAVE)
    public void save(HttpServletRequest req, HttpServletResponse resp, @RequestParam Blueprint blueprint) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            UIBlueprint b = adminBlueprintsService.saveBlueprint(authCtx, blueprint);
            // The event is emitted only after saveBlueprint returns, and its id comes from the
            // saved model.
            auditTrailService.generic("admin-blueprint-save").with("blueprintId", b.blueprint.id).emit();
            writeJSON(resp, b);
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-save", e).emit();
            throw e;
        }
    }

    /**
     * This annotation carries only the message type, since listing has no single blueprint to
     * record.
     */
    @AuditedCall({"msgType", "admin-blueprints-list"})
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        writeJSON(resp, adminBlueprintsService.listBlueprints(authCtx));
    }

    @AuditedCall({"msgType", "admin-blueprint-delete", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_DELETE)
    public void delete(HttpServletRequest req, @RequestParam String blueprintId, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The service returns nothing, so the response is an empty JSON object and the audited id
        // is supplied by the annotation.
        adminBlueprintsService.deleteBlueprint(authCtx, blueprintId);
        writeEmptyJSONObj(resp);
    }
}
