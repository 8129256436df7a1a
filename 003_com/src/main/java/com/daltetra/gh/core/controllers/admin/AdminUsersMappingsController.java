/*
 * Provides a single POST endpoint that synchronises user, group and global API key mappings in one
 * write transaction opened through beginWriteAsDSS. An admin check on the request runs before any
 * sync, and the empty JSON response is written only after the transaction block ends.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.security.mappings.IUsersMappingsService;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/api/admin/users-mappings")
public class AdminUsersMappingsController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IUsersMappingsService usersMappingsService;


    @AuditedCall({"msgType", "users-mappings-sync"})
    @RequestMapping(value = "/sync", method = RequestMethod.POST)
    @GovernAction(ActionType.USERS_MAPPING_SYNC)
    public void get(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The three syncs run one after another inside the same transaction, in the order users,
        // groups, then global API keys. An exception from one skips the syncs after it.
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            authService.failIfNotAdmin(req);
            usersMappingsService.syncUserMappings();
            usersMappingsService.syncGroupMappings();
            usersMappingsService.syncGlobalAPIKeyMappings();
        }
        // This line runs only after the transaction resource has closed.
        writeEmptyJSONObj(resp);
    }


}
