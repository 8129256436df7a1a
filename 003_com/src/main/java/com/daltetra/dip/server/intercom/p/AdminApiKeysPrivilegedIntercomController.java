/*
 * Hands a caller that proves the shared secret an in-memory API key built by the public API keys
 * service, records its creation in the audit trail and returns the key as the response body. The
 * secret check comes first, so no key is created for a request that fails it.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller used by internal callers holding the shared secret to request creation of an in-memory API key.
 */
@Controller
public class AdminApiKeysPrivilegedIntercomController extends DIPInternalControllerBase {
    
    @Autowired private AuditTrailService auditService;
    @Autowired private SharedSecretAuthService authService;
    @Autowired private PublicAPIKeysService publicApiKeysService;

    @AuditInline
    @ResponseBody
    @RequestMapping("/api/pintercom/api-keys/get-temporary-admin-key")
    public APIKeyBase requestApiKey(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String requestedBy,
                                    @RequestParam(required = false) String label,
                                    @RequestParam(required = false) String dssUserForImpersonation) throws Exception {
        // Runs before any key is built, so a request without a valid shared secret stops here.
        authService.failIfNoSharedSecret(req);
        // requestedBy is required, while label and dssUserForImpersonation are null when the
        // request omits them; all three pass to the service unchanged.
        LegacyGlobalScopePublicAPIKey inMemoryAPIKey = publicApiKeysService.getInMemoryAPIKey(requestedBy, label, dssUserForImpersonation);
        auditService.generic("in-memory-api-key-create").with("id", inMemoryAPIKey.id).emit(); // only the key id is audited

        // @ResponseBody serializes the whole key object into the reply.
        return inMemoryAPIKey;
    }

}
