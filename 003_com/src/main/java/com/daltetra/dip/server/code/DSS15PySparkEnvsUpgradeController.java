/*
 * Exposes admin-only HTTP endpoints around the code env upgrade service: reading its state,
 * starting an upgrade for one env or for a batch, and asking it to forget an env. Each handler
 * first calls requireAdmin, which checks the caller inside a short read transaction and hands back
 * their auth context. The handler then delegates to the service and writes the service's result to
 * the response as JSON. The audit annotations tag each call with a message type, and the
 * single-env calls add env name and version placeholders.
 */
package com.daltetra.dip.server.code;

import com.daltetra.dip.code.DSS15PySparkEnvsUpgradeService;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class DSS15PySparkEnvsUpgradeController extends DIPInternalControllerBase {

    @Autowired private TransactionService transactionService;

    @Autowired private UIAuthService authService;

    @Autowired private DSS15PySparkEnvsUpgradeService upgradeService;


    @AuditedCall(value = {"msgType", "autoupgrade-dss15-pyspark-code-envs-upgrade-get-metadata"})
    @RequestMapping(value = "/api/admin/dss15-pyspark-code-envs-upgrade/list")
    public void list(final HttpServletRequest req,
                     final HttpServletResponse resp) throws Exception {
        // The auth context is not needed here, so only the admin check's side effect of failing on
        // non-admins matters.
        requireAdmin(req);
        writeJSON(resp, upgradeService.getState());
    }

    @AuditedCall(value = {"msgType", "autoupgrade-dss15-pyspark-code-envs-upgrade-start", "envName", "${envName}", "envVersion", "${envVersion}"})
    @RequestMapping(value = "/api/admin/dss15-pyspark-code-envs-upgrade/upgrade")
    public void upgrade(HttpServletRequest req,
                        HttpServletResponse resp,
                        @RequestParam String envName,
                        @RequestParam(required = false) String envVersion,
                        @RequestParam StandardPythonInterpreter target) throws Exception {
        final AuthCtx authCtx = requireAdmin(req);

        // envVersion is optional and may reach the service as null; the target interpreter is
        // bound from the request as a StandardPythonInterpreter value.
        writeJSON(resp, upgradeService.startUpgrade(authCtx, envName, envVersion, target));
    }

    @AuditedCall(value = {"msgType", "autoupgrade-dss15-pyspark-code-envs-upgrade-start-all"})
    @RequestMapping(value = "/api/admin/dss15-pyspark-code-envs-upgrade/upgrade-all")
    public void upgradeAll(HttpServletRequest req,
                           HttpServletResponse resp,
                           @RequestParam String targets) throws Exception {
        final AuthCtx authCtx = requireAdmin(req);
        // targets carries a JSON array of UpgradeTarget objects; the anonymous TypeToken subclass
        // keeps the element type so each entry is parsed as UpgradeTarget rather than a generic
        // map.
        List<DSS15PySparkEnvsUpgradeService.UpgradeTarget> parsedTargets = JSON.parse(targets, new TypeToken<List<DSS15PySparkEnvsUpgradeService.UpgradeTarget>>(){});
        writeJSON(resp, upgradeService.startUpgradeAll(authCtx, parsedTargets));
    }

    @AuditedCall(value = {"msgType", "autoupgrade-dss15-pyspark-code-envs-upgrade-ignore", "envName", "${envName}", "envVersion", "${envVersion}"})
    @RequestMapping(value = "/api/admin/dss15-pyspark-code-envs-upgrade/ignore")
    public void ignore(HttpServletRequest req,
                       HttpServletResponse resp,
                       @RequestParam String envName,
                       @RequestParam(required = false) String envVersion) throws Exception {
        final AuthCtx authCtx = requireAdmin(req);
        // Forgetting the env comes before reading the state, so the JSON written back already
        // reflects the change and the caller needs no second list call.
        upgradeService.forget(authCtx, envName, envVersion);
        writeJSON(resp, upgradeService.getState());
    }

    /**
     * Fails unless the request has a logged-in user who is also an admin. Both lookups run inside
     * a read transaction that is closed on return, so the service calls in the handlers run
     * outside it.
     */
    private AuthCtx requireAdmin(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            return authCtx;
        }
    }

}
