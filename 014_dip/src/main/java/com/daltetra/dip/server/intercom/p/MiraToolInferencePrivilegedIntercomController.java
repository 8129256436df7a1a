/*
 * Exposes one internal endpoint that runs tool inference for the user named in the request. After
 * the shared-secret check, it builds that user's auth context from the request's identifier. It
 * then passes the context, with the whole request, to the tool inference service and returns that
 * service's result as the response body.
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

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class MiraToolInferencePrivilegedIntercomController extends DIPInternalControllerBase {

    @Autowired
    private SharedSecretAuthService authService;

    @Autowired
    private AuthCtxCreationService authCtxCreationService;

    @Autowired
    private MiraToolInferenceService toolInferenceService;

    @AuditNotNeeded
    @ResponseBody
    @RequestMapping(value = "/api/pintercom/mira/tool-inference/run", method = RequestMethod.POST)
    public MiraToolInferenceProtocol.RunResult run(HttpServletRequest servletRequest, @RequestBody MiraToolInferenceProtocol.RunRequest request) throws Exception {
        authService.failIfNoSharedSecret(servletRequest);
        // The identifier is used as sent; this method does not check it for blanks.
        AuthCtx counterpart = authCtxCreationService.create_autoTxn(request.authCtxIdentifier);
        // Only a DSS auth context is accepted. Any other kind of context is rejected before the
        // service runs, and the narrowed variable is what the service receives.
        if (!(counterpart instanceof DSSAuthCtx dssAuthCtx)) {
            throw new IllegalArgumentException("Tool inference requires a DSS authentication context");
        }
        return toolInferenceService.run(dssAuthCtx, request);
    }
}
