/*
 * Exposes a GET endpoint under /api/roles that writes, as JSON, the roles the roles service
 * returns for the authenticated caller's AuthCtx.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.services.roles.IRolesService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/api/roles")
public class RolesController extends DIPInternalControllerBase {
    @Autowired 
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private IRolesService rolesService;
	
    /**
     * The audit annotation carries only a msgType, since the endpoint takes no request parameters.
     */
    @AuditedCall({"msgType", "roles-list"})
    @RequestMapping(value="/list", method=RequestMethod.GET)
    public void list(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        // getMandatoryUser runs inside a read transaction that closes before listRoles is called,
        // so the listing itself runs outside it.
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        writeJSON(resp, rolesService.listRoles(authCtx));
    }
}
