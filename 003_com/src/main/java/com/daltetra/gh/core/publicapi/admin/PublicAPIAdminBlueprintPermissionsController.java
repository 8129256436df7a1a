/*
 * Exposes admin REST endpoints under /publicapi/admin/blueprint-permissions to list, create, read,
 * replace and delete the permission record kept for each blueprint, and to read and replace a
 * default record. Each handler resolves an AuthCtx from the request and passes it, with the path
 * id or the JSON body mapped to BlueprintPermissions, to IAdminBlueprintPermissionsService. It
 * then writes the service result as JSON. Create and save emit their success and failure audit
 * events inline, while the other handlers describe their audit through @AuditedCall. Apart from
 * its injected services, the controller keeps no state between requests.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.services.roles.permissions.IAdminBlueprintPermissionsService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi/admin")
public class PublicAPIAdminBlueprintPermissionsController extends PublicAPIControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IAdminBlueprintPermissionsService adminBlueprintPermissionsService;

    @AuditedCall({"msgType", "blueprint-permissions-list"})
    @RequestMapping(value = "/blueprint-permissions", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        writeJSON(resp, adminBlueprintPermissionsService.listBlueprintPermissions(authCtx));
    }

    @AuditInline
    @RequestMapping(value = "/blueprint-permissions", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The whole handler sits in one try. Any exception from auth, body parsing or the service
        // first emits a create failure event and is then rethrown unchanged, so the caller still
        // sees the original error.
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            BlueprintPermissions blueprintRoleAssignments = getRequestBodyAs(req, BlueprintPermissions.class);
            BlueprintPermissions createdBlueprintPermissions = adminBlueprintPermissionsService.createBlueprintPermissions(authCtx, blueprintRoleAssignments);

            // The audited blueprintId is read from the record the service returned, because this
            // POST has no path id to use.
            auditTrailService.generic("blueprint-permissions-create")
                    .with("blueprintId", createdBlueprintPermissions.blueprintId)
                    .emit();

            // writeJSON is inside the try, so an error while writing the response, after the
            // success event was emitted, also emits a failure event.
            writeJSON(resp, createdBlueprintPermissions);
        } catch (Exception e) {
            auditTrailService.failure("blueprint-permissions-create", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "blueprint-permissions-get", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/blueprint-permissions/{blueprintId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        writeJSON(resp, adminBlueprintPermissionsService.getBlueprintPermissions(authCtx, blueprintId));
    }

    @AuditInline
    @RequestMapping(value = "/blueprint-permissions/{blueprintId}", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_SAVE)
    public void save(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);

            BlueprintPermissions blueprintRoleAssignments = getRequestBodyAs(req, BlueprintPermissions.class);
            // The path id and the body id must agree. StringUtils.equals is null-safe, so a body
            // with no blueprintId sent to /blueprint-permissions/bp1 compares bp1 with null and
            // throws ValidationException. The catch below then records that as a save failure
            // before rethrowing.
            if (!StringUtils.equals(blueprintId, blueprintRoleAssignments.blueprintId)) {
                throw new ValidationException("Blueprint IDs do not match: " + blueprintId + " , " + blueprintRoleAssignments.blueprintId);
            }

            // Once the ids match, only the body object goes to the service; the path id has served
            // purely for the check above.
            BlueprintPermissions savedBlueprintPermissions = adminBlueprintPermissionsService.saveBlueprintPermissions(authCtx, blueprintRoleAssignments);

            auditTrailService.generic("blueprint-permissions-save")
                    .with("blueprintId", savedBlueprintPermissions.blueprintId)
                    .emit();

            writeJSON(resp, savedBlueprintPermissions);
        } catch (Exception e) {
            auditTrailService.failure("blueprint-permissions-save", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "blueprint-permissions-delete", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/blueprint-permissions/{blueprintId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        adminBlueprintPermissionsService.deleteBlueprintPermissions(authCtx, blueprintId);
        // No service result is used, so an empty JSON object is the success reply.
        writeEmptyJSONObj(resp);
    }

    /**
     * Spring prefers the literal /default mapping over the /{blueprintId} pattern, so GET and PUT
     * on /blueprint-permissions/default reach the default handlers rather than get and save.
     */
    @AuditedCall({"msgType", "blueprint-permissions-default-get"})
    @RequestMapping(value = "/blueprint-permissions/default", method = RequestMethod.GET)
    public void getDefault(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        writeJSON(resp, adminBlueprintPermissionsService.getDefaultBlueprintPermissions(authCtx));
    }

    @AuditedCall({"msgType", "blueprint-permissions-default-save"})
    @RequestMapping(value = "/blueprint-permissions/default", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_DEFAULT_SAVE)
    public void saveDefault(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Unlike save, this handler makes no id check on the body and emits no inline audit event;
        // the body goes to the service as is and the returned record is written back.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        BlueprintPermissions blueprintPermissions = getRequestBodyAs(req, BlueprintPermissions.class);
        BlueprintPermissions ret = adminBlueprintPermissionsService.saveDefaultBlueprintPermissions(authCtx, blueprintPermissions);
        writeJSON(resp, ret);
    }
}
