/*
 * Creates and deletes temporary internal API keys for a user named by an internal caller holding
 * the shared secret, auditing both actions. Creation builds an auth context for the trimmed user
 * identifier and returns the new key as the response body; deletion looks the key up inside a read
 * transaction, then deletes it once that transaction is closed.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller used by internal callers holding the shared secret to create and delete temporary internal API keys
 * associated with a given user.
 */
@Controller
public class InternalApiKeysPrivilegedIntercomController extends DIPInternalControllerBase {

    @Autowired private AuditTrailService auditService;
    @Autowired private AuthCtxCreationService authCtxCreationService;
    @Autowired private InternalAPIKeysService internalAPIKeysService;
    @Autowired private SharedSecretAuthService authService;

    @Autowired private TransactionService transactionService;

    @AuditInline
    @ResponseBody
    @RequestMapping("/api/pintercom/api-keys/get-temporary-internal-key")
    public InternalAPIKeysService.APIKey requestApiKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String associatedUser) throws Exception {
        authService.failIfNoSharedSecret(req);
        // Trimmed once so the same value feeds both the auth context and the audit entry; a padded
        // name like " user1 " becomes "user1".
        String identifier = associatedUser.trim();
        AuthCtx authCtx = authCtxCreationService.create_autoTxn(identifier);
        InternalAPIKeysService.APIKey apiKey = internalAPIKeysService.createTmpKey(authCtx);
        auditService.generic("internal-api-key-creation").with("associatedUser", identifier).emit();
        return apiKey;
    }

    @AuditInline
    @RequestMapping("/api/pintercom/api-keys/delete-temporary-internal-key")
    public void deleteApiKey(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String key) throws Exception {
        authService.failIfNoSharedSecret(req);

        InternalAPIKeysService.APIKey apiKey;
        // The read transaction covers only the lookup; try-with-resources closes it before
        // deleteTmpKey runs.
        try(Transaction t = transactionService.beginRead()) {
             apiKey = internalAPIKeysService.get(key);
        }
        // Deletion works on the object from the lookup, not on the raw key string from the
        // request.
        internalAPIKeysService.deleteTmpKey(apiKey);
        // The deletion entry records no key or user fields, unlike the creation entry.
        auditService.generic("internal-api-key-deletion").emit();
    }
    
}
