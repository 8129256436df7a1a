/*
 * Runs tool inference for another process through a POST endpoint. It checks the shared secret,
 * parses the RunRequest, and rebuilds the caller's AuthCtx from the identifier inside the request.
 * It requires that context to be a DSSAuthCtx, then returns the service's RunResult as the
 * response body.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.mira.toolinference.MiraToolInferenceProtocol;
import com.daltetra.dip.mira.toolinference.MiraToolInferenceService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class MiraToolInferencePrivilegedIntercomController extends DIPInternalControllerBase {
    @Autowired private SharedSecretAuthService authService;
    @Autowired private AuthCtxCreationService authCtxCreationService;
    @Autowired private MiraToolInferenceService toolInferenceService;

    @AuditNotNeeded
    @ResponseBody
    @RequestMapping(value = "/api/pintercom/mira/tool-inference/run", method = RequestMethod.POST)
    public MiraToolInferenceProtocol.RunResult run(
            HttpServletRequest servletRequest,
            @RequestParam String requestObj) throws Exception {
        // The secret is checked before requestObj is parsed.
        authService.failIfNoSharedSecret(servletRequest);
        MiraToolInferenceProtocol.RunRequest request = JSON.parse(
                requestObj,
                MiraToolInferenceProtocol.RunRequest.class);
        // The identifier comes from the parsed body, so the body chooses whose context the
        // inference runs under.
        AuthCtx counterpart = authCtxCreationService.create_autoTxn(request.authCtxIdentifier);
        // Pattern-matching instanceof both tests and binds dssAuthCtx. It is false for null as
        // well as for any other AuthCtx type, so both cases end in the exception below.
        if (!(counterpart instanceof DSSAuthCtx dssAuthCtx)) {
            throw new IllegalArgumentException("Tool inference requires a DSS authentication context");
        }
        // The full request, not only its identifier, is handed to the service together with the
        // typed context.
        return toolInferenceService.run(dssAuthCtx, request);
    }
}
