/*
 * Exposes a single POST endpoint that checks whether submitted deployment-hook code compiles and
 * writes the service's result back as JSON. The caller is resolved inside a short read
 * transaction. That transaction is closed before the compile check runs, so the check itself runs
 * outside it. A blank code environment name is passed on as null.
 */
package com.daltetra.dip.server.deployer;

import com.daltetra.dip.deployer.common.engine.DeploymentHooksService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.StringUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/deployer")
public class DeployerController extends DIPInternalControllerBase {

    @Autowired
    TransactionService transactionService;

    @Autowired
    UIAuthService authService;

    @Autowired
    DeploymentHooksService deploymentHooksService;

    @AuditedCall({"msgType", "deployment-hooks-check-code-compiles"})
    @RequestMapping(value = "/hooks/check-code-compiles", method = RequestMethod.POST)
    public void checkCodeCompiles(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String code,
                                  @RequestParam(required = false) String codeEnvName) throws Exception {
        final AuthCtx user;
        // The read transaction is held only while the authenticated user is looked up;
        // try-with-resources closes it before the compile check, however the lookup ends.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        // nullIfBlank turns an omitted, empty or whitespace-only codeEnvName such as "  " into
        // null, so the service gets either a real name or null.
        writeJSON(resp, deploymentHooksService.checkCodeCompiles_NT_Check(user, code, StringUtils.nullIfBlank(codeEnvName)));
    }
}
