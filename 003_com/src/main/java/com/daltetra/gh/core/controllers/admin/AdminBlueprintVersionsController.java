/*
 * Serves the admin HTTP endpoints for blueprint versions: get, import, create, save, status
 * update, list, delete and counting existing artifacts. Every handler runs the same steps in the
 * same order. It resolves the mandatory user inside a short read transaction, then calls
 * IAdminBlueprintsService with that AuthCtx once the transaction is closed. It then emits a
 * success audit event keyed by blueprint and version id and writes the JSON response. Any
 * exception along that path is recorded as a failure audit event under the same message type and
 * rethrown unchanged, and the injected services are shared by all handlers.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionWithOriginVersionIdAndSignoffConfigurations;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintsService;
import com.daltetra.gh.security.auth.UIAuthService;

import java.util.List;
import java.util.Optional;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/admin/blueprint-versions")
public class AdminBlueprintVersionsController extends DIPInternalControllerBase {

    /**
     * Audit sink for both success (generic) and failure events; each handler uses one message type
     * for both, so the two outcomes of a call share a name.
     */
    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Supplies the read transaction that wraps only the user lookup; the service calls below run
     * after it has been closed.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    /**
     * Does the actual blueprint-version work; the handlers here only adapt request parameters and
     * emit audit events around it.
     */
    @Autowired
    private IAdminBlueprintsService adminBlueprintsService;

    @AuditInline
    @RequestMapping(value = "/get", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        // The try also covers the user lookup, so a request without a user is audited as a failure
        // before the exception propagates.
        try {
            AuthCtx authCtx;
            // Try-with-resources closes the read transaction as soon as the user is resolved, so
            // it is not held open during the service call.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.getBlueprintVersion(authCtx, blueprintVersionId);
            // Ids are taken from the returned version rather than from the request parameter, so
            // the event records what the service actually returned.
            auditTrailService.generic("admin-blueprint-version-get")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            // writeJSON sits inside the try, so if writing fails after the success event was
            // emitted, a failure event is emitted for the same call as well.
            writeJSON(resp, uiBlueprintVersion);
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-get", e).emit();
            // Rethrowing hands the original exception on to the caller; the failure audit only
            // records it and does not swallow it.
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/import", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_VERSION_IMPORT)
    public void importVersion(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam BlueprintVersionWithOriginVersionIdAndSignoffConfigurations blueprintVersionWithOriginVersionIdAndSignoffConfigurations,
                              @RequestParam(required = false) Boolean ignoreOriginVersionErrors,
                              @RequestParam(required = false) UsersContainersValidationConfig.ValidationBehavior signoffImportRoles) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Null parameters get defaults here: a missing ignoreOriginVersionErrors becomes false
            // through Boolean.TRUE.equals, and a missing signoffImportRoles becomes
            // ValidationBehavior.ALL, so a request omitting both passes false and ALL to the
            // service.
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.importBlueprintVersion(authCtx, blueprintVersionWithOriginVersionIdAndSignoffConfigurations, Boolean.TRUE.equals(ignoreOriginVersionErrors), Optional.ofNullable(signoffImportRoles).orElse(UsersContainersValidationConfig.ValidationBehavior.ALL));
            auditTrailService.generic("admin-blueprint-version-import")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            writeJSON(resp, uiBlueprintVersion);
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-import", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_VERSION_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam String blueprintId,
                       @RequestParam String newIdentifier,
                       @RequestParam(required = false) String name,
                       @RequestParam(required = false) String originVersionId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // name and originVersionId are optional and may reach the service as null, while
            // blueprintId and newIdentifier are required by the mapping.
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.createBlueprintVersion(authCtx, blueprintId, newIdentifier, name, originVersionId);
            // Ids for the event come from the created version, since the returned model is where
            // the stored version id is read back.
            auditTrailService.generic("admin-blueprint-version-create")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            writeJSON(resp, uiBlueprintVersion);
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-create", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_VERSION_SAVE)
    public void save(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam BlueprintVersion blueprintVersion,
                     @RequestParam(required = false) Boolean dangerZoneAccepted) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Only an explicit true sets dangerZoneAccepted; an absent parameter and false both
            // pass false to the service.
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.saveBlueprintVersion(authCtx, blueprintVersion, Boolean.TRUE.equals(dangerZoneAccepted));
            auditTrailService.generic("admin-blueprint-version-save")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            writeJSON(resp, uiBlueprintVersion);
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-save", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/update-status", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_VERSION_STATUS_UPDATE)
    public void updateStatus(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam BlueprintVersionId blueprintVersionId,
                             @RequestParam BlueprintVersionStatus blueprintVersionStatus) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The target status comes in as its own parameter; the returned version, not the
            // request, is what gets audited and written back.
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.updateBlueprintVersionStatus(authCtx, blueprintVersionId, blueprintVersionStatus);
            auditTrailService.generic("admin-blueprint-version-update-status")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            writeJSON(resp, uiBlueprintVersion);
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-update-status", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String blueprintId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The audit object is built before the branch so the optional blueprintId can be
            // attached only when filtering, and it is emitted only after the listing succeeds.
            AuditTrailService.EmittableAuditObj obj = auditTrailService.generic("admin-blueprint-versions-list");
            List<UIBlueprintVersion> uiBlueprintVersions;
            // isNotBlank treats null, empty and whitespace-only ids alike: "  " falls through to
            // listing every version, while "bp1" lists only that blueprint's versions and adds it
            // to the audit event.
            if (StringUtils.isNotBlank(blueprintId)) {
                obj.with("blueprintId", blueprintId);
                uiBlueprintVersions = adminBlueprintsService.listBlueprintVersionsByBlueprint(authCtx, blueprintId);
            } else {
                uiBlueprintVersions = adminBlueprintsService.listBlueprintVersions(authCtx);
            }
            obj.emit();
            writeJSON(resp, uiBlueprintVersions);
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-versions-list", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_VERSION_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The service returns nothing here, so the audit ids come from the request's
            // BlueprintVersionId instead of a returned model.
            adminBlueprintsService.deleteBlueprintVersion(authCtx, blueprintVersionId);
            auditTrailService.generic("admin-blueprint-version-delete")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .emit();
            // With no model to return, the response is an empty JSON object.
            writeEmptyJSONObj(resp);
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-delete", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/count-existing-artifacts", method = RequestMethod.GET)
    public void countBlueprintVersionExistingArtifacts(HttpServletRequest req, HttpServletResponse resp, @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The count is written as a bare JSON number, and the audit event carries the
            // requested ids because the service returns no model.
            long count = adminBlueprintsService.countBlueprintVersionExistingArtifacts(authCtx, blueprintVersionId);
            auditTrailService.generic("admin-blueprint-version-count-existing-artifacts")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .emit();
            writeJSON(resp, count);
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-count-existing-artifacts", e).emit();
            throw e;
        }
    }
}
