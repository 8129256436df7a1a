package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.llm.governance.forbiddenterms.ForbiddenTermsDetectionGuardrail;
import com.daltetra.dip.llm.governance.forbiddenterms.IForbiddenTermsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Exposes the forbidden terms provided by {@code IForbiddenTermsService} to other nodes.
 */
@Controller
public class ForbiddenTermsPrivilegedIntercomController extends DIPInternalControllerBase {
    @Autowired private SharedSecretAuthService authService;
    @Autowired private IForbiddenTermsService forbiddenTermsService;

    @Autowired private AuthCtxCreationService authCtxCreationService;

    /**
     * Returns the {@literal Set} of forbidden terms for a set of given {@link ForbiddenTermsDetectionGuardrail.Params}.
     * 
     * @param authCtxIdentifier The auth identifier (see {@link AuthCtxCreationService#create_autoTxn(String)}) of the user
     *        on whose behalf the forbidden terms are resolved
     */
    @AuditNotNeeded
    @ResponseBody
    @RequestMapping("/api/pintercom/llm-forbidden-terms/get")
    public Set<String> get(HttpServletRequest req, @RequestParam String settings, @RequestParam String authCtxIdentifier) throws Exception {
        // The secret check precedes parsing and auth-context creation.
        authService.failIfNoSharedSecret(req);
        // settings carries the guardrail parameters as JSON text.
        ForbiddenTermsDetectionGuardrail.Params forbiddenTermSettings = JSON.parse(settings, ForbiddenTermsDetectionGuardrail.Params.class);
        if (logger.isTraceEnabled()) logger.trace("Received a forbidden terms request: " + JSON.log(forbiddenTermSettings));
        // The acting user comes from a request parameter, not from the caller's own session. The
        // identifier is used untrimmed.
        AuthCtx counterpartAuthCtx = authCtxCreationService.create_autoTxn(authCtxIdentifier);
        // The service is called in its _NoCheck form, so the shared-secret check above is the only
        // gate in this method.
        return forbiddenTermsService.getForbiddenTerms_NoCheck(counterpartAuthCtx, forbiddenTermSettings);
    }
}
