/*
 * Read-only public endpoints for roles: one lists roles and one fetches a single role by id. Each
 * gets the caller's AuthCtx, passes it to the roles service, and writes the service's result as
 * JSON. Auditing comes from the annotations alone.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.services.roles.IRolesService;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi")
public class PublicAPIRolesController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IRolesService rolesService;

    /**
     * Audited as roles-list with no extra fields, and the service's list is written back without
     * changes.
     */
    @AuditedCall({ "msgType", "roles-list" })
    @RequestMapping(value = "/roles", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        writeJSON(resp, rolesService.listRoles(authCtx));
    }

    /**
     * The roleId path segment is passed unchanged to the service and is also copied into the audit
     * record through the placeholder.
     */
    @AuditedCall({ "msgType", "role-get", "roleId", "${roleId}" })
    @RequestMapping(value = "/role/{roleId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp,
                  @PathVariable String roleId) throws Exception {
        // Resolves the AuthCtx before the lookup. How an unknown roleId is handled is left to the
        // service.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        writeJSON(resp, rolesService.getRole(authCtx, roleId));
    }
}
