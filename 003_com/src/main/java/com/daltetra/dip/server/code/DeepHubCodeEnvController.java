/*
 * Exposes two audited HTTP endpoints for deep-learning code environments. Creation requires an
 * authenticated user who has the code-env creation permission; checking needs only an
 * authenticated user. In both endpoints authentication runs inside a read transaction that is
 * closed before the code env service is called, and the service result is written back as JSON.
 */
package com.daltetra.dip.server.code;

import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.code.DeepHubCodeEnvsService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class DeepHubCodeEnvController extends DIPInternalControllerBase {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private DeepHubCodeEnvsService deepHubCodeEnvsService;

    /**
     * Each audit entry records the message type plus the version, interpreter and prediction type
     * taken from the request parameters.
     */
    @AuditedCall({"msgType", "deephub-code-env-create", "deepHubVersion", "${deepHubVersion}", "pythonInterpreter", "${pythonInterpreter}", "predictionType", "${predictionType}"})
    @RequestMapping("/api/code-envs/deephub/create")
    public void createDeepHubCodeEnv(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam(required = false) String deepHubVersion,
                                     @RequestParam String pythonInterpreter,
                                     @RequestParam PredictionMLTask.PredictionType predictionType) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // The cast expects the auth service to return a DSSAuthCtx; any other type fails with
            // a ClassCastException.
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (!authCtx.getPermissions().mayCreateCodeEnvs()) {
                throw new SecurityException("You may not create new code envs");
            }
        }

        // Runs after the try-with-resources block closes, so code env creation happens outside the
        // read transaction.
        writeJSON(resp, deepHubCodeEnvsService.createCodeEnv(authCtx, deepHubVersion, pythonInterpreter, predictionType));
    }

    @AuditedCall({"msgType", "deephub-code-env-check", "deepHubVersion", "${deepHubVersion}", "predictionType", "${predictionType}"})
    @RequestMapping("/api/code-envs/deephub/check")
    public void checkDeepHubCodeEnv(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam(required = false) String deepHubVersion,
                                    @RequestParam PredictionMLTask.PredictionType predictionType) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // The returned user is discarded, and unlike creation, no permission is checked.
            authService.getMandatoryUser(req);
        }

        writeJSON(resp, deepHubCodeEnvsService.getCodeEnv_NT(deepHubVersion, predictionType));
    }
}
