/*
 * Handles the HTTP endpoints under /api/semantic-search: one returns the maximum query length to
 * the UI, and two forward query augmentation and search requests to SemanticSearchService. Both
 * forwarding endpoints open a read transaction only to resolve the mandatory user, close it, then
 * call the service outside the transaction and return its FutureResponse unchanged.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.aigenerations.AISemanticSearchQueryAugmentationService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.semanticsearch.SemanticSearchMessage;
import com.daltetra.dip.semanticsearch.SemanticSearchResults;
import com.daltetra.dip.semanticsearch.SemanticSearchService;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.j2ts.annotations.UIModel;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/semantic-search")
public class SemanticSearchController extends DIPInternalControllerBase {
    @Autowired
    private SemanticSearchService semanticSearchService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    /**
     * UI-facing value object that carries the query length limit so the client can enforce it
     * before sending a query.
     */
    @UIModel
    public static class SemanticSearchDipProperties {
        public int maxQueryChars;

        public SemanticSearchDipProperties(int maxQueryChars) {
            this.maxQueryChars = maxQueryChars;
        }
    }

    /**
     * Carries no audit annotation and makes no user lookup; it returns the fixed limit taken from
     * AIFeaturesUtil on each call.
     */
    @RequestMapping(value = "/dip-properties", method = RequestMethod.GET)
    public @ResponseBody SemanticSearchDipProperties getDipProperties() {
        return new SemanticSearchDipProperties(AIFeaturesUtil.SEMANTIC_SEARCH_MAX_QUERY_CHARS);
    }

    /**
     * The audit record includes the raw query text and the conversation id.
     */
    @AuditedCall(value = {
            "msgType", "semantic-search-augment-query",
            "query", "${query}",
            "conversationId", "${conversationId}"
    })
    @RequestMapping(value = "/augment-query", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<AISemanticSearchQueryAugmentationService.AugmentQueryResponse> augmentQuery(HttpServletRequest req, @RequestParam String query, @RequestParam List<SemanticSearchMessage> previousMessages, @RequestParam(required = false) CobuildLanguage previousLanguage, @RequestParam String conversationId) throws Exception {
        AuthCtx user;
        // The transaction covers only the user lookup and is closed before the service call.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        // previousLanguage is optional and is passed through as null when absent.
        return semanticSearchService.augmentQuery(user, query, previousMessages, previousLanguage, conversationId);
    }

    /**
     * Besides the query and conversation id, the audit record includes the extracted keywords and
     * the facets.
     */
    @AuditedCall(value = {
            "msgType", "semantic-search-search",
            "query", "${query}",
            "conversationId", "${conversationId}",
            "extractedKeywords", "${extractedKeywords}",
            "facets", "${facets}"
    })
    @RequestMapping(value = "/search", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<SemanticSearchResults> search(HttpServletRequest req,
                                                        @RequestParam String query,
                                                        @RequestParam String conversationId,
                                                        @RequestParam AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords,
                                                        @RequestParam(name = "facets") Map<String, List<String>> facets,
                                                        @RequestParam CobuildLanguage language) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        // The facets map, from facet name to selected values, and the extracted keywords are
        // forwarded as received.
        return semanticSearchService.search(
                user,
                query,
                conversationId,
                extractedKeywords,
                facets,
                language
        );
    }
}
