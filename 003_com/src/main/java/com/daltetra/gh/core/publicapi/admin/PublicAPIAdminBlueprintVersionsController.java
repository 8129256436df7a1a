/*
 * Exposes admin REST endpoints for the versions of one blueprint, with every handler taking the
 * blueprint id from the class-level path /publicapi/admin/blueprint/{blueprintId}. The handlers
 * list versions, create a version from a required identifier and optional origin, read, replace,
 * delete, change status, and import a version body with its origin and signoff settings. Each
 * handler resolves an AuthCtx and, where a single version is addressed, builds a
 * BlueprintVersionId from the path. It then delegates to IAdminBlueprintsService and writes the
 * returned UIBlueprintVersion or list as JSON. Create, status update and import audit inline in
 * try/catch blocks, while the rest declare their audit through @AuditedCall.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionWithOriginVersionIdAndSignoffConfigurations;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintsService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.auth.MetaAuthService;

import java.util.List;
import java.util.Optional;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/admin/blueprint/{blueprintId}")
public class PublicAPIAdminBlueprintVersionsController extends PublicAPIControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IAdminBlueprintsService adminBlueprintsService;

    @AuditedCall({"msgType", "admin-blueprint-versions-list", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/versions", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // The path blueprintId is passed through without any check here; the result is the list of
        // UI versions that the service returns for it.
        List<UIBlueprintVersion> uiBlueprintVersions = adminBlueprintsService.listBlueprintVersionsByBlueprint(authCtx, blueprintId);

        writeJSON(resp, uiBlueprintVersions);
    }

    @AuditInline
    @RequestMapping(value = "/versions", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_VERSION_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId,
                       @RequestParam String newIdentifier, @RequestParam(required = false) String name, @RequestParam(required = false) String originVersionId) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            // newIdentifier is a required @RequestParam, so a request without it fails binding
            // before this body runs. name and originVersionId may arrive as null and are passed on
            // as null.
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.createBlueprintVersion(authCtx, blueprintId, newIdentifier, name, originVersionId);

            // Both audit ids come from the composite id of the returned version, not from the
            // path, so the versionId logged is the one in the created version.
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

    @AuditedCall({"msgType", "admin-blueprint-version-get", "blueprintId", "${blueprintId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/version/{versionId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId,
                    @PathVariable String versionId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // BlueprintVersionId.build joins the two path parts, for example bp1 and v2, into the
        // single id the service takes.
        UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.getBlueprintVersion(authCtx, BlueprintVersionId.build(blueprintId, versionId));

        writeJSON(resp, uiBlueprintVersion);
    }

    @AuditedCall({"msgType", "admin-blueprint-version-save", "blueprintId", "${blueprintId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/version/{versionId}", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_VERSION_SAVE)
    public void save(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId,
                     @PathVariable String versionId, @RequestParam(required = false) Boolean dangerZoneAccepted) throws Exception {
        // The body is parsed and its ids checked before any AuthCtx is resolved, so a mismatched
        // body is rejected with ValidationException first.
        BlueprintVersion bv = getRequestBodyAs(req, BlueprintVersion.class);
        // Ids are compared only when the body carries an id. A body whose id is null skips both
        // checks and reaches the service as is. An id of bp1 and v3 sent to
        // /blueprint/bp1/version/v2 passes the first test and fails the second.
        if (bv.id != null && !StringUtils.equals(blueprintId, bv.id.blueprintId)) {
            throw new ValidationException("Blueprint IDs do not match: " + blueprintId + " , " + bv.id.blueprintId);
        } else if (bv.id != null && !StringUtils.equals(versionId, bv.id.versionId)) {
            throw new ValidationException("Blueprint version IDs do not match: " + versionId + " , " + bv.id.versionId);
        }

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Boolean.TRUE.equals maps a missing or false dangerZoneAccepted to false, so only an
        // explicit true reaches the service as true.
        UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.saveBlueprintVersion(authCtx, bv, Boolean.TRUE.equals(dangerZoneAccepted));
        writeJSON(resp, uiBlueprintVersion);
    }

    @AuditInline
    @RequestMapping(value = "/version/{versionId}/status", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_VERSION_STATUS_UPDATE)
    public void updateStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId,
                             @PathVariable String versionId) throws Exception {
        try {
            // The status body is read before the AuthCtx, and both steps sit inside the try, so a
            // malformed body is also audited as an update-status failure.
            BlueprintVersionStatus bvs = getRequestBodyAs(req, BlueprintVersionStatus.class);
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.updateBlueprintVersionStatus(authCtx, BlueprintVersionId.build(blueprintId, versionId), bvs);

            // Here the audit ids are taken straight from the path variables, unlike create and
            // import, which read them from the returned version.
            auditTrailService.generic("admin-blueprint-version-update-status")
                    .with("blueprintId", blueprintId)
                    .with("versionId", versionId)
                    .emit();

            writeJSON(resp, uiBlueprintVersion);
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-update-status", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "admin-blueprint-version-delete", "blueprintId", "${blueprintId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/version/{versionId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_VERSION_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId,
                       @PathVariable String versionId) throws Exception {

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        adminBlueprintsService.deleteBlueprintVersion(authCtx, BlueprintVersionId.build(blueprintId, versionId));
        // No service result is used, so an empty JSON object is written on success.
        writeEmptyJSONObj(resp);
    }

    @AuditInline
    @RequestMapping(value = "/versions/import", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_VERSION_IMPORT)
    public void importVersion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId,
                              @RequestParam(required = false) Boolean ignoreOriginVersionErrors,
                              @RequestParam(required = false) UsersContainersValidationConfig.ValidationBehavior signoffImportRoles) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            BlueprintVersionWithOriginVersionIdAndSignoffConfigurations bpWithOriginVersion = getRequestBodyAs(req,
                    BlueprintVersionWithOriginVersionIdAndSignoffConfigurations.class);

            // Each link is null-checked, so a body lacking a version, an id or a blueprintId is
            // not rejected here and goes on to the service. Only a non-null blueprintId that
            // differs from the path, such as bp2 under /blueprint/bp1, throws.
            if (bpWithOriginVersion != null &&
                    bpWithOriginVersion.blueprintVersion != null &&
                    bpWithOriginVersion.blueprintVersion.id != null &&
                    bpWithOriginVersion.blueprintVersion.id.blueprintId != null &&
                    !StringUtils.equals(blueprintId, bpWithOriginVersion.blueprintVersion.id.blueprintId)) {

                throw new ValidationException("Blueprint IDs do not match: " + blueprintId + " , " + bpWithOriginVersion.blueprintVersion.id.blueprintId);
            }

            // A missing signoffImportRoles defaults to ValidationBehavior.ALL, and a missing
            // ignoreOriginVersionErrors counts as false.
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.importBlueprintVersion(authCtx, bpWithOriginVersion,
                    Boolean.TRUE.equals(ignoreOriginVersionErrors),
                    Optional.ofNullable(signoffImportRoles).orElse(UsersContainersValidationConfig.ValidationBehavior.ALL));

            // The audited ids are read from the version the service returned, so they are present
            // even when the request body carried no id.
            auditTrailService.generic("admin-blueprint-version-import")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();

            writeJSON(resp, uiBlueprintVersion);
        } catch (Exception e) {
            // Any failure from parsing, the id check or the service is audited as an import
            // failure and then rethrown unchanged.
            auditTrailService.failure("admin-blueprint-version-import", e).emit();
            throw e;
        }
    }
}
