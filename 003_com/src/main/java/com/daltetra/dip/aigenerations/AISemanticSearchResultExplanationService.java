/*
 * Answers "explain these results" and "explain this one result" requests by asking the chat
 * gateway and returning its parsed answer. Each public entry point first checks the licensing
 * status, then hands off to a private implementation that runs on the caller's thread. That
 * implementation tags the log context, shortens the query, builds a gateway request sized by the
 * MAIN context window, sends it as the user, and parses the reply against the same item metadata.
 * Any failure inside that work is logged and rethrown wrapped in a RuntimeException; a null or
 * not-ok reply is logged and returned to the caller unchanged.
 */
package com.daltetra.dip.aigenerations;

import com.daltetra.dip.aigenerations.semanticsearch.SemanticSearchGatewayExplainHelper;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.semanticsearch.ItemMetadata;
import com.daltetra.dip.semanticsearch.SemanticSearchService;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Stopwatch;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.NDC;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for AI Search result explanation: "Explain results" and "Explain this result"
 * for AI Search, via the chat gateway.
 * <p>
 * This is distinct from {@link AISemanticSearchResultRerankingService}, which handles reranking.
 */
@Service
public class AISemanticSearchResultExplanationService {

    /**
     * Read on every call to gate both entry points; no licensing state is cached in this service.
     */
    @Autowired
    private LicenseStatusService licenseStatusService;

    /**
     * Sends the built requests; both implementations pass the requesting user as owner and null as
     * the second argument.
     */
    @Autowired
    private ChatGatewayClient gatewayClient;

    /* -------------------------------------------------------------------
     *  Public DTOs
     * ------------------------------------------------------------------- */

    @UIModel
    public static class ExplanationSection {
        /**
         * May be null, so consumers must handle a section with no title.
         */
        public @Nullable String title;
        public List<String> content;
    }

    /**
     * Filled by the explain helper's parser; callers must check ok before using
     * explanationSections.
     */
    @UIModel
    public static class ExplainResultsResponse {
        public boolean ok;
        public String error;

        /**
         * The success log counts a null list as zero sections, so a successful reply may still
         * carry no sections.
         */
        public @Nullable List<ExplanationSection> explanationSections;
    }

    /**
     * Per-item explanation; id and projectKey may be null, so consumers should not rely on them to
     * locate the item.
     */
    @UIModel
    public static class ExplainItemDetail {
        public String type;

        public @Nullable String projectKey;
        public @Nullable String id;

        public @Nullable String summary;
        public @Nullable String usage;
        public @Nullable String relevance;
    }

    /**
     * Returned as is from the parser, so ok false with an error and a null resultDetail is a
     * normal outcome.
     */
    @UIModel
    public static class ExplainItemResponse {
        public boolean ok;
        public String error;

        public @Nullable ExplainItemDetail resultDetail;
    }

    /* -------------------------------------------------------------------
     *  Service entrypoints
     * ------------------------------------------------------------------- */

    /**
     * Explains a batch of items related to a search query.
     *
     * @param user current user
     * @param userQuery search terms
     * @param itemsMetadata list of metadata representing the items to explain
     * @param conversationId is only for logging
     * @return text response
     */
    public ExplainResultsResponse explainResults(AuthCtx user, String userQuery, List<ItemMetadata.AbstractItemMetadata> itemsMetadata,
                                                 String conversationId, CobuildLanguage queryLanguage) {
        // The gate's result is unused, so any refusal it enforces happens inside that call, before
        // any logging or gateway work.
        LicenseStatusService.LicensingStatus licensingStatus = this.licenseStatusService.getLicensingStatus();
        SemanticSearchService.checkAllowedToUse(licensingStatus);

        return doExplainResults(user, userQuery, itemsMetadata, conversationId, queryLanguage);
    }

    /**
     * Explains an item in depth related to a search query.
     *
     * @param user current user
     * @param userQuery search terms
     * @param itemMetadata metadata representing the item to explain
     * @param conversationId is only for logging
     * @return text response
     */
    public ExplainItemResponse explainItem(AuthCtx user, String userQuery, ItemMetadata.AbstractItemMetadata itemMetadata,
                                           String conversationId, CobuildLanguage queryLanguage) {
        LicenseStatusService.LicensingStatus licensingStatus = this.licenseStatusService.getLicensingStatus();
        SemanticSearchService.checkAllowedToUse(licensingStatus);

        return doExplainItem(user, userQuery, itemMetadata, conversationId, queryLanguage);
    }

    /* -------------------------------------------------------------------
     *  Implementation
     * ------------------------------------------------------------------- */

    private ExplainResultsResponse doExplainResults(AuthCtx owner, String userQuery,
                                                    List<ItemMetadata.AbstractItemMetadata> itemsMetadata, String conversationId,
                                                    CobuildLanguage queryLanguage) {
        // Tags every log line of this call; the pop in finally keeps pushes and pops balanced even
        // when an exception escapes.
        NDC.push("ai-semantic-search-explain-results");
        // Started before counting and request building, so the logged milliseconds cover building,
        // the gateway call and parsing, not just the call.
        Stopwatch sw = Stopwatch.createStarted();
        try {
            // Counts items per type for the log, for example two datasets and one recipe give
            // "dataset: 2, recipe: 1" in hash order. An item with a null type makes groupingBy
            // throw, which the catch below wraps. An empty list logs an empty string.
            Map<String, Long> typeCounts = itemsMetadata.stream().collect(Collectors.groupingBy(item -> item.type, Collectors.counting()));
            String typeCountsString = typeCounts.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue()).collect(Collectors.joining(", "));
            logger.infoV("Starting explanation for ConvId: [%s]. Candidates - Items: [%s]", conversationId, typeCountsString);

            // Looked up on every call and handed to the request builder together with the items.
            int contextWindowTokens = AIFeaturesUtil.getGatewayContextWindowTokens(CobuildGatewayChatRequest.UsagePurpose.MAIN);

            CobuildGatewayChatRequest gatewayRequest = SemanticSearchGatewayExplainHelper.buildResultsRequest(
                    owner,
                    truncateQuery(userQuery),
                    itemsMetadata,
                    contextWindowTokens,
                    queryLanguage);

            CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(owner, null, gatewayRequest);
            // The same metadata list is passed to the parser so the reply can be matched back to
            // the items that were sent.
            ExplainResultsResponse response = SemanticSearchGatewayExplainHelper.parseResultsResponse(gatewayResponse, itemsMetadata);

            // The three branches only choose the log message; the response is returned the same
            // way in each case.
            if (response != null && response.ok) {
                logger.infoV("Explanation successful for ConvId: [%s]. Sections: [%d]. Gateway call took %d milliseconds",
                        conversationId,
                        response.explanationSections == null ? 0 : response.explanationSections.size(),
                        sw.elapsed(TimeUnit.MILLISECONDS));
            } else if (response == null) {
                logger.errorV("AI Search explanation gateway returned a null response for ConvId: [%s]. Gateway call took %d milliseconds",
                        conversationId, sw.elapsed(TimeUnit.MILLISECONDS));
            } else {
                logger.errorV("AI Search explanation gateway returned error for ConvId: [%s]. Error: %s. Gateway call took %d milliseconds",
                        conversationId, response.error, sw.elapsed(TimeUnit.MILLISECONDS));
            }
            // May be null or not ok; callers must check both before reading explanationSections.
            return response;
        } catch (Exception e) {
            logger.errorV(e, "AI Search explanation gateway hard failed for ConvId: [%s]. Error: %s. Gateway call took %d milliseconds",
                    conversationId,
                    ExceptionUtils.getMessageWithCauses(e),
                    sw.elapsed(TimeUnit.MILLISECONDS));
            // Keeps the original exception as the cause; the licensing check is outside this try,
            // so its exceptions are not wrapped.
            throw new RuntimeException("Failed to explain AI Search results via gateway", e);
        } finally {
            NDC.pop();
        }
    }

    /**
     * Same sequence as the batch version but for one item, with a separate log tag and parser.
     */
    private ExplainItemResponse doExplainItem(AuthCtx owner, String userQuery, ItemMetadata.AbstractItemMetadata itemMetadata, String conversationId,
                                              CobuildLanguage queryLanguage) {
        NDC.push("ai-semantic-search-explain-item");
        Stopwatch sw = Stopwatch.createStarted();
        try {
            // A null itemMetadata fails here, inside the try, so it surfaces as the wrapped
            // RuntimeException.
            logger.infoV("Starting item explanation for ConvId: [%s]. Item type: [%s]", conversationId, itemMetadata.type);

            int contextWindowTokens = AIFeaturesUtil.getGatewayContextWindowTokens(CobuildGatewayChatRequest.UsagePurpose.MAIN);

            CobuildGatewayChatRequest gatewayRequest = SemanticSearchGatewayExplainHelper.buildItemRequest(
                    owner,
                    truncateQuery(userQuery),
                    itemMetadata,
                    contextWindowTokens,
                    queryLanguage);

            CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(owner, null, gatewayRequest);
            // Parsed against the single item so the returned detail can be tied to it.
            ExplainItemResponse response = SemanticSearchGatewayExplainHelper.parseItemResponse(gatewayResponse, itemMetadata);

            if (response != null && response.ok) {
                logger.infoV("Item explanation successful for ConvId: [%s]. Gateway call took %d milliseconds",
                        conversationId, sw.elapsed(TimeUnit.MILLISECONDS));
            } else if (response == null) {
                logger.errorV("AI Search item explanation gateway returned a null response for ConvId: [%s]. Gateway call took %d milliseconds",
                        conversationId, sw.elapsed(TimeUnit.MILLISECONDS));
            } else {
                logger.errorV("AI Search item explanation gateway returned error for ConvId: [%s]. Error: %s. Gateway call took %d milliseconds",
                        conversationId, response.error, sw.elapsed(TimeUnit.MILLISECONDS));
            }
            // Callers must check for null and for ok before reading resultDetail.
            return response;
        } catch (Exception e) {
            logger.errorV(e, "AI Search item explanation gateway hard failed for ConvId: [%s]. Error: %s. Gateway call took %d milliseconds",
                    conversationId,
                    ExceptionUtils.getMessageWithCauses(e),
                    sw.elapsed(TimeUnit.MILLISECONDS));
            throw new RuntimeException("Failed to explain AI Search item via gateway", e);
        } finally {
            NDC.pop();
        }
    }

    /**
     * Cuts the query to at most the configured number of characters, with no log line. If the
     * limit were 10, "abcdefghijkl" would become "abcdefghij". A null query, or one at or under
     * the limit, is returned unchanged.
     */
    private String truncateQuery(String userQuery) {
        if (userQuery != null && userQuery.length() > AIFeaturesUtil.SEMANTIC_SEARCH_MAX_QUERY_CHARS) {
            return userQuery.substring(0, AIFeaturesUtil.SEMANTIC_SEARCH_MAX_QUERY_CHARS);
        }
        return userQuery;
    }

    /**
     * Shared by both implementations; the messages carry the conversation id so the two requests
     * of one conversation can be matched in the logs.
     */
    private static final DKULogger logger = DKULogger.getLogger(AISemanticSearchResultExplanationService.class);
}
