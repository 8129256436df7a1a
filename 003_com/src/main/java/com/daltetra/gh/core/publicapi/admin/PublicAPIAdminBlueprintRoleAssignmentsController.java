/*
 * Exposes admin REST endpoints under /publicapi/admin/blueprint-role-assignments to list, create,
 * read, replace and delete the role-assignment record kept for each blueprint. Every handler
 * resolves an AuthCtx from the request and passes it, with the path id or the JSON body mapped to
 * BlueprintRoleAssignments, to IAdminBlueprintRoleAssignmentsService. It then writes the result as
 * JSON. Create and save emit success and failure audit events inline around the service call,
 * while list, get and delete describe their audit through @AuditedCall. Apart from the injected
 * services, no state is kept between requests.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.services.roles.assignments.IAdminBlueprintRoleAssignmentsService;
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
public class PublicAPIAdminBlueprintRoleAssignmentsController extends PublicAPIControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IAdminBlueprintRoleAssignmentsService adminBlueprintRoleAssignmentsService;

    @AuditedCall({"msgType", "blueprint-role-assignments-list"})
    @RequestMapping(value = "/blueprint-role-assignments", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        writeJSON(resp, adminBlueprintRoleAssignmentsService.listBlueprintRoleAssignments(authCtx));
    }

    @AuditInline
    @RequestMapping(value = "/blueprint-role-assignments", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_ROLE_ASSIGNMENTS_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Any exception inside the try, including a body that cannot be mapped or a failing
        // service call, emits a blueprint-role-assignments-create failure event and is rethrown
        // unchanged.
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            BlueprintRoleAssignments blueprintRoleAssignments = getRequestBodyAs(req, BlueprintRoleAssignments.class);
            BlueprintRoleAssignments createdBlueprintRoleAssignments = adminBlueprintRoleAssignmentsService.createBlueprintRoleAssignments(authCtx, blueprintRoleAssignments);

            // The audited id is read from the object the service returned rather than from the
            // request body.
            auditTrailService.generic("blueprint-role-assignments-create")
                    .with("blueprintId", createdBlueprintRoleAssignments.blueprintId)
                    .emit();

            writeJSON(resp, createdBlueprintRoleAssignments);
        } catch (Exception e) {
            auditTrailService.failure("blueprint-role-assignments-create", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "blueprint-role-assignments-get", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/blueprint-role-assignments/{blueprintId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        writeJSON(resp, adminBlueprintRoleAssignmentsService.getBlueprintRoleAssignments(authCtx, blueprintId));
    }

    @AuditInline
    @RequestMapping(value = "/blueprint-role-assignments/{blueprintId}", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_ROLE_ASSIGNMENTS_SAVE)
    public void save(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);

            BlueprintRoleAssignments blueprintRoleAssignments = getRequestBodyAs(req, BlueprintRoleAssignments.class);
            // A PUT to /blueprint-role-assignments/bp1 whose body carries blueprintId bp2, or none
            // at all, is rejected here with ValidationException before the service is called. The
            // catch below records it as a save failure.
            if (!StringUtils.equals(blueprintId, blueprintRoleAssignments.blueprintId)) {
                throw new ValidationException("Blueprint IDs do not match: " + blueprintId + " , " + blueprintRoleAssignments.blueprintId);
            }

            // Once the ids match, the body alone is passed on; the path variable is not given to
            // the service.
            BlueprintRoleAssignments savedBlueprintRoleAssignments = adminBlueprintRoleAssignmentsService.saveBlueprintRoleAssignments(authCtx, blueprintRoleAssignments);

            auditTrailService.generic("blueprint-role-assignments-save")
                    .with("blueprintId", savedBlueprintRoleAssignments.blueprintId)
                    .emit();

            // Written inside the try, so an error while writing the response after the success
            // event also emits a failure event.
            writeJSON(resp, savedBlueprintRoleAssignments);
        } catch (Exception e) {
            auditTrailService.failure("blueprint-role-assignments-save", e).emit();
            throw e;
        }
    }


    @AuditedCall({"msgType", "blueprint-role-assignments-delete", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/blueprint-role-assignments/{blueprintId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_ROLE_ASSIGNMENTS_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        adminBlueprintRoleAssignmentsService.deleteBlueprintRoleAssignments(authCtx, blueprintId);
        // No result from the service is used, so an empty JSON object is the success reply.
        writeEmptyJSONObj(resp);
    }
}
