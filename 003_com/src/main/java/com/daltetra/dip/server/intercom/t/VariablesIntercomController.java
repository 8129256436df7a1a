/*
 * Lets internal callers read a project's variables, either resolved, as a full context, or as the
 * local unresolved set, and replace the local set. Read handlers check READ_CONF through the
 * permissions service inside a read transaction with a ticket-or-key auth context. They capture
 * the result there and write JSON only after both resources close. The write handler reads the
 * request body first, then checks WRITE_CONF against the user of a write transaction built from
 * the request before storing the variables.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class VariablesIntercomController extends DIPInternalControllerBase {
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private VariablesService variablesService;
    @Autowired private TransactionService transactionService;

    @AuditedCall({"msgType", "project-resolved-variables-get", "projectKey", "${projectKey}"})
    @RequestMapping("/api/tintercom/variables/get-resolved-for-project")
    public void getResolvedForProject(HttpServletRequest req, HttpServletResponse resp, @RequestParam() String projectKey, @RequestParam(defaultValue = "false") Boolean typed) throws Exception {
        Object variables;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            VariablesContext context = variablesService.getForProject(projectKey);
            variables = typed ? context.getAllVariablesTyped() : context.getAllVariables();
        }
        writeJSON(resp, variables);
    }

    @AuditedCall({"msgType", "project-resolved-variables-get", "projectKey", "${projectKey}"})
    @RequestMapping("/api/tintercom/variables/get-context-for-project")
    public void getContextForProject(HttpServletRequest req, HttpServletResponse resp, @RequestParam() String projectKey) throws Exception {
        VariablesContext context;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            context = variablesService.getForProject(projectKey);
        }
        writeJSON(resp, context);
    }

    @AuditedCall({"msgType", "project-variables-get", "projectKey", "${projectKey}"})
    @RequestMapping("/api/tintercom/variables/get-for-project")
    public void getResolvedForProject(HttpServletRequest req, HttpServletResponse resp, @RequestParam() String projectKey) throws Exception {
        VariablesService.ProjectVariables pv;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            pv = VariablesService.readLocalUnresolvedProjectVariables(projectKey, t);
        }
        writeJSON(resp, pv);
    }

    @AuditedCall({"msgType", "project-variables-set", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/tintercom/variables/set-for-project", method = RequestMethod.POST)
    public void setForProject(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        VariablesService.ProjectVariables pv = getRequestBodyAs(req, VariablesService.ProjectVariables.class);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            VariablesService.writeLocalProjectVariables(projectKey, t, pv, true);
        }
    }
}
