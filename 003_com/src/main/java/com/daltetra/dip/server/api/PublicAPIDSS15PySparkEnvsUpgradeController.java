/*
 * Exposes two admin-only public API endpoints over the DSS15 PySpark code-env upgrade service. A
 * GET returns the current upgrade status, and a POST starts upgrading all envs toward a target
 * Python interpreter, returning a future response. Both pass through requireAdmin first, and each
 * call is audited under its own message type.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.code.DSS15PySparkEnvsUpgradeService;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIDSS15PySparkEnvsUpgradeController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DSS15PySparkEnvsUpgradeService upgradeService;

    @AuditedCall({
            "msgType", "autoupgrade-dss15-pyspark-code-envs-upgrade-get-metadata"
    })
    @RequestMapping(value = "/publicapi/auto-upgrade/dss15-pyspark-code-envs-upgrade/status", method = RequestMethod.GET)
    public @ResponseBody DSS15PySparkEnvsUpgradeService.UpgradeStatus status(HttpServletRequest req) throws Exception {
        requireAdmin(req);

        return upgradeService.getUpgradeStatus();
    }

    /**
     * The target request parameter is bound by name to a StandardPythonInterpreter constant, and
     * the audit entry records it through ${target}.
     */
    @AuditedCall({
            "msgType", "autoupgrade-dss15-pyspark-code-envs-upgrade-start-all",
            "targetPythonInterpreter", "${target}",
    })
    @RequestMapping(value = "/publicapi/auto-upgrade/dss15-pyspark-code-envs-upgrade/start-upgrade-all", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<DSS15PySparkEnvsUpgradeService.UpgradeResult> startUpgradeAll(HttpServletRequest req, @RequestParam StandardPythonInterpreter target) throws Exception {
        // Only the auth context leaves requireAdmin; the upgrade is started after its transaction
        // has closed.
        AuthCtx authCtx = requireAdmin(req);

        return upgradeService.startUpgradeAll(authCtx, target);
    }

    /**
     * Resolves the caller's ticket or API key and checks admin rights inside a read transaction.
     * The try-with-resources closes that transaction before the auth context is returned, so the
     * service calls that follow run outside it.
     */
    private AuthCtx requireAdmin(HttpServletRequest req) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            return authCtx;
        }
    }
}
