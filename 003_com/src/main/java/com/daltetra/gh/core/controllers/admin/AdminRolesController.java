/*
 * Exposes list, create, save and delete endpoints for roles under /api/admin/roles. Each handler
 * first resolves the caller's AuthCtx inside a short read transaction and closes it. It then
 * passes that context to the admin roles service, which does the actual work. Listing and deletion
 * are audited through @AuditedCall annotations. Create and save are marked @AuditInline and emit
 * their own audit records: a success record with the resulting role id, or a failure record with
 * the exception.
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
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.services.roles.IAdminRolesService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/admin/roles")
public class AdminRolesController extends DIPInternalControllerBase {

    /**
     * Only create and save use this service, because they write their audit records by hand.
     */
    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IAdminRolesService adminRolesService;

    @AuditedCall({"msgType", "admin-roles-list"})
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        writeJSON(resp, adminRolesService.listRoles(authCtx));
    }

    /**
     * The success record is written only after the service returns, so a role that fails to be
     * created never gets a success entry. On failure, the failure record is emitted and the
     * original exception is rethrown, so the client still sees the error.
     */
    @AuditInline
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    @GovernAction(ActionType.ROLE_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam Role role, @RequestParam String newIdentifier) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            Role createdRole = adminRolesService.createRole(authCtx, role, newIdentifier);
            // The audited id comes from the role the service returned, not from the request body,
            // so it records the id as the service stored it.
            auditTrailService.generic("admin-role-create")
                    .with("roleId", createdRole.id)
                    .emit();
            writeJSON(resp, createdRole);
        } catch (Exception e) {
            auditTrailService.failure("admin-role-create", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.ROLE_SAVE)
    public void save(HttpServletRequest req, HttpServletResponse resp, @RequestParam Role role) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            Role savedRole = adminRolesService.saveRole(authCtx, role);
            auditTrailService.generic("admin-role-save")
                    .with("roleId", savedRole.id)
                    .emit();
            writeJSON(resp, savedRole);
        } catch (Exception e) {
            auditTrailService.failure("admin-role-save", e).emit();
            throw e;
        }
    }

    /**
     * Unlike create and save, this handler writes no failure record. Auditing relies on the
     * annotation, whose pairs include a ${roleId} placeholder named after the request parameter.
     */
    @AuditedCall({"msgType", "admin-role-delete", "roleId", "${roleId}"})
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.ROLE_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @RequestParam String roleId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        adminRolesService.deleteRole(authCtx, roleId);
        writeEmptyJSONObj(resp);
    }

}
