/*
 * Serves the inbox search endpoint. It resolves the user inside a short read transaction, then
 * parses the facets JSON and runs the inbox search outside that transaction. A missing index is
 * logged and turned into a 503 reply.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.discussions.InboxService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/inbox")
public class InboxController extends DIPInternalControllerBase {

    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private InboxService inboxService;

    @AuditedCall({"msgType","inbox-search", "query","${query}", "facets","${facets}", "type","${type}"})
    @RequestMapping(value="/search")
    public void search(HttpServletRequest req, HttpServletResponse resp, @RequestParam String query, @RequestParam String facets) throws Exception {
        AuthCtx user;
        try(Transaction transaction = transactionService.beginRead()) {
            user = this.authService.getMandatoryUser(req);
        }

        // facets must be a JSON object of facet name to list of values; no default facets are
        // added here.
        Map<String, List<String>> facetMap = JSON.parse(facets, new TypeToken<Map<String,List<String>>>(){});

        try {
            InboxService.InboxSearchResponse response = inboxService.search(query, facetMap, user);
            // The response object is serialized by writeJSON, rather than written as a prebuilt
            // JSON string as in the catalog endpoints.
            writeJSON(resp, response);
        } catch (IndexNotBuiltException ex) {
            // The exception message with its causes is logged at info level before the client
            // receives 503 NotReady.
            logger.info("Index not built yet, " + ExceptionUtils.getMessageWithCauses(ex));
            sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "NotReady", "Data catalog is not ready yet (indexing)", resp);
        }
    }

    /**
     * Shared by all requests to this controller.
     */
    static DKULogger logger = DKULogger.getLogger("dku.discussions.inbox");
}
