/*
 * Serves a POST endpoint for admin history searches: it resolves the caller's authentication
 * context from the request, passes it with the search configuration and optional pagination to the
 * admin history service, and writes the service's result back as JSON. The call is audited
 * declaratively through the @AuditedCall annotation under the admin-history-search message type.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.models.history.search.HistorySearchConfig;
import com.daltetra.gh.core.models.history.search.HistorySearchPagination;
import com.daltetra.gh.core.services.history.IAdminHistoryService;
import com.daltetra.gh.security.auth.UIAuthService;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/admin/history")
public class AdminHistoryController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IAdminHistoryService adminHistoryService;

    @AuditedCall({"msgType", "admin-history-search"})
    @RequestMapping(value = "/search", method = RequestMethod.POST)
    public void searchHistory(HttpServletRequest req,
                              HttpServletResponse resp,
                              @RequestParam HistorySearchConfig historySearchConfig,
                              @RequestParam(required = false) HistorySearchPagination historySearchPagination
    ) throws IOException, UnauthorizedException {
        AuthCtx authCtx;
        // The read transaction is open only while the caller's identity is looked up. It closes
        // before the search starts, so the service call runs outside it.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        writeJSON(resp, adminHistoryService.searchHistory(authCtx, historySearchConfig, historySearchPagination));
    }
}
