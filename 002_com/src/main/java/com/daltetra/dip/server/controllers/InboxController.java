/*
 * Serves the inbox search endpoint. It resolves the calling user inside a short read transaction
 * and parses the facets JSON into a map from facet name to selected values. Query, facets, user
 * and the optional explainDocId then go to InboxService, whose response is written as JSON. When
 * the catalog index isn't built or indexing is off, it answers 503 with error code NotReady or
 * Disabled instead of failing.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.discussions.InboxService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.IndexingDisabledException;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/inbox")
public class InboxController extends DIPInternalControllerBase {
    @Autowired
    private UIAuthService authService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private InboxService inboxService;

    @AuditedCall({"msgType", "inbox-search", "query", "${query}", "facets", "${facets}",
        "type", "${type}"})
    @RequestMapping("/search")
    public void search(HttpServletRequest req, HttpServletResponse resp,
        @RequestParam String query,
        @RequestParam String facets,
        @Nullable String explainDocId
    ) throws Exception {
        AuthCtx user;
        // The transaction covers only the user lookup; the search itself runs after it is closed.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // facets must be a JSON object of string arrays, e.g. {"type":["dataset"]}; the anonymous
        // TypeToken subclass keeps the generic type for the parser.
        Map<String, List<String>> facetMap = JSON.parse(facets, new TypeToken<Map<String, List<String>>>() {
        });
        try {
            InboxService.InboxSearchResponse response = inboxService.search(query, facetMap, user, explainDocId);
            writeJSON(resp, response);
        } catch (IndexNotBuiltException e) {
            // Logged at info because an unbuilt index is an expected state while indexing runs;
            // the disabled case is not logged.
            logger.info("Index not built yet, " + ExceptionUtils.getMessageWithCauses(e));
            sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "NotReady", "Data catalog is not ready yet (indexing)", resp);
        } catch (IndexingDisabledException e) {
            sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Disabled", "Indexing is disabled", resp);
        }
    }

    static DKULogger logger = DKULogger.getLogger("dku.discussions.inbox");
}
