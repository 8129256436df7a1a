/*
 * Starts an AI explanation of a code snippet in a project and returns a future response, not the
 * finished explanation. The handler resolves the calling user inside a read transaction. That
 * transaction closes before the explanation service is called, so the service call runs outside
 * it. Project key, language, code and explanation options are passed through unchanged as strings.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.aiexplanations.ExplainStuffFrontendResponse;
import com.daltetra.dip.aiexplanations.code.AICodeExplanationService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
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
public class CodeToolsController extends DIPInternalControllerBase {

    @Autowired
    private UIAuthService authService;
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AICodeExplanationService aiCodeExplanationService;

    /**
     * POST only; the audit event records the project key taken from the request.
     */
    @AuditedCall({"msgType", "start-code-explanation", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/api/code/ai-tools/start-code-explanation"}, method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<ExplainStuffFrontendResponse> startCodeExplanation(final HttpServletRequest req,
                                                                             final @RequestParam String projectKey,
                                                                             final @RequestParam String language,
                                                                             final @RequestParam String code,
                                                                             final @RequestParam String explanationOptions) throws Exception {
        // Declared outside the try so the user resolved inside the transaction stays usable after
        // it closes.
        DSSAuthCtx user;

        try (Transaction ignored = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
        }

        // The service's future response is serialized directly as the response body via
        // @ResponseBody.
        return aiCodeExplanationService.startExplainingCode(user, projectKey, language, code, explanationOptions);
    }
}
