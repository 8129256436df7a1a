/*
 * Reranks AI Search candidates by asking the chat gateway to judge their relevance to the query.
 * The public method checks licensing and reads the context window size on the caller's thread. It
 * then wraps the rest in a future thread and blocks on the future service until that thread
 * finishes. The thread's compute step logs the candidate counts, shortens an over-long query, and
 * builds a prepared request. It sends that request as the owner and parses the reply against the
 * item list held by the prepared request. A failed gateway call or parse is logged and rethrown
 * wrapped; a null or not-ok reply is logged and returned.
 */
package com.daltetra.dip.aigenerations;

import com.daltetra.dip.aigenerations.semanticsearch.SemanticSearchGatewayRerankHelper;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.semanticsearch.ItemMetadata;
import com.daltetra.dip.semanticsearch.SemanticSearchService;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Stopwatch;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.NDC;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for reranking AI Search results.
 * <p>
 * This is distinct from {@link AISemanticSearchResultExplanationService}, which handles
 * "Explain results" and "Explain this result".
 */
@Service
public class AISemanticSearchResultRerankingService {

    /**
     * Runs the rerank work as a tracked future and blocks until it completes.
     */
    @Autowired
    private FutureService futureService;

    @Autowired
    private LicenseStatusService licenseStatusService;

    /**
     * Used from the inner thread class through the enclosing instance, which is why that class is
     * not static.
     */
    @Autowired
    private ChatGatewayClient gatewayClient;

    /**
     * Represents a single reranked search result with metadata.
     */
    public static class RerankedResult {
        public String id;
        public String type;

        /**
         * May be null, so consumers must not assume every result belongs to a project.
         */
        public @Nullable String projectKey;

        /**
         * The original search hit, held by reference; copies share the same object.
         */
        public LuceneResponseWrapper.Hit hit;

        public String usage;
        public String summary;

        /**
         * Two ranks are kept so callers can compare the gateway's order with the search order.
         */
        public int newRank;
        public int oldRank;

        public boolean isRelevant;
        /**
         * Kept alongside isRelevant and the relevance text; the constructor applies no rule
         * linking the three.
         */
        public float relevanceScore;
        public String relevance;

        /**
         * Assigns every argument as given, with no checks or defaults.
         */
        public RerankedResult(String id, String type, @Nullable String projectKey, LuceneResponseWrapper.Hit hit,
                              String usage, String summary, int newRank, int oldRank,
                              boolean isRelevant, float relevanceScore, String relevance) {
            this.id = id;
            this.type = type;
            this.projectKey = projectKey;

            this.hit = hit;

            this.usage = usage;
            this.summary = summary;

            this.newRank = newRank;
            this.oldRank = oldRank;

            this.isRelevant = isRelevant;
            this.relevanceScore = relevanceScore;
            this.relevance = relevance;
        }

        /**
         * Shallow copy: ranks and flags can be changed on the copy without touching the original,
         * but hit is the same object in both.
         */
        public RerankedResult copy() {
            return new RerankedResult(this.id, this.type,
                    this.projectKey,
                    this.hit,
                    this.usage, this.summary,
                    this.newRank, this.oldRank,
                    this.isRelevant, this.relevanceScore, this.relevance);
        }
    }

    public static class RerankResultsResponse {
        public boolean ok;
        public String error;
        /**
         * Defaults to an immutable empty list, so it is never null unless assigned null. Adding to
         * the default throws UnsupportedOperationException.
         */
        public List<RerankedResult> results = List.of();

        /**
         * Fluent setter that returns this so a response can be built and returned in one
         * expression.
         */
        public RerankResultsResponse withOk(boolean ok) {
            this.ok = ok;
            return this;
        }
    }

    /**
     * Reranks a list of search results based on relevance to the query.
     *
     * @param user The authenticated user context for the call.
     * @param userQuery The original string query.
     * @param itemsMetadata List of items to rerank.
     * @param conversationId ID for logging continuity.
     * @return Reranked results from the LLM gateway.
     */
    public RerankResultsResponse rerankResults(AuthCtx user, String userQuery, List<ItemMetadata.AbstractItemMetadata> itemsMetadata,
                                               String conversationId, CobuildLanguage queryLanguage) throws Exception {
        // Runs on the caller's thread, so a refused license stops the call before any future is
        // created.
        LicenseStatusService.LicensingStatus licensingStatus = this.licenseStatusService.getLicensingStatus();
        SemanticSearchService.checkAllowedToUse(licensingStatus);

        // Read once here and passed into the thread so the compute step uses a fixed value.
        int contextWindowTokens = AIFeaturesUtil.getGatewayContextWindowTokens(CobuildGatewayChatRequest.UsagePurpose.MAIN);

        RerankResultsFutureThread futureThread = new RerankResultsFutureThread(
                user, userQuery, itemsMetadata, conversationId, contextWindowTokens, queryLanguage);

        // Blocks until compute finishes. The anonymous TypeToken subclass keeps the generic
        // FutureResponse type at runtime for Gson.
        return futureService.runAndWait(futureThread, new TypeToken<FutureResponse<RerankResultsResponse>>() {});
    }

    private class RerankResultsFutureThread extends SimpleFutureThread<RerankResultsResponse> {
        private final String userQuery;
        private final List<ItemMetadata.AbstractItemMetadata> itemsMetadata;
        private final String conversationId;
        private final int contextWindowTokens;
        private final CobuildLanguage queryLanguage;

        RerankResultsFutureThread(AuthCtx owner, String userQuery, List<ItemMetadata.AbstractItemMetadata> itemsMetadata,
                                 String conversationId, int contextWindowTokens, CobuildLanguage queryLanguage) {
            // Stores the owner; compute uses it both for building the request and for the gateway
            // call.
            super(owner);
            this.userQuery = userQuery;
            this.itemsMetadata = itemsMetadata;
            this.conversationId = conversationId;
            this.contextWindowTokens = contextWindowTokens;
            this.queryLanguage = queryLanguage;
        }

        @Override
        public FuturePayload getPayload() {
            // Identifier and label under which the future service tracks this work.
            return FuturePayload.newSimple("ai_semantic_search_rerank_results", "AI Search rerank results");
        }

        @Override
        protected RerankResultsResponse compute() {
            // Started before counting and request building, so the logged time covers those steps
            // too.
            Stopwatch sw = Stopwatch.createStarted();
            // This grouping runs outside the try, so an item with a null type throws here unlogged
            // and unwrapped, unlike gateway failures.
            Map<String, Long> typeCounts = this.itemsMetadata.stream().collect(Collectors.groupingBy(item -> item.type, Collectors.counting()));
            String typeCountsString = typeCounts.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue()).collect(Collectors.joining(", "));
            logger.infoV("Starting reranking for ConvId: [%s]. Candidates - Items: [%s]", this.conversationId, typeCountsString);

            // Unlike the explanation service, truncation is logged with both lengths before the
            // query is cut to the limit.
            String effectiveUserQuery = this.userQuery;
            if (effectiveUserQuery != null && effectiveUserQuery.length() > AIFeaturesUtil.SEMANTIC_SEARCH_MAX_QUERY_CHARS) {
                logger.infoV("Truncating user query for ConvId: [%s] (Length: %d > Max: %d)", this.conversationId, effectiveUserQuery.length(), AIFeaturesUtil.SEMANTIC_SEARCH_MAX_QUERY_CHARS);
                effectiveUserQuery = effectiveUserQuery.substring(0, AIFeaturesUtil.SEMANTIC_SEARCH_MAX_QUERY_CHARS);
            }

            // Built outside the try and before the log tag is pushed, so a failure while building
            // is neither logged nor wrapped here.
            SemanticSearchGatewayRerankHelper.PreparedRerankRequest preparedRequest = SemanticSearchGatewayRerankHelper.buildRequest(
                    this.getOwner(),
                    effectiveUserQuery,
                    this.itemsMetadata,
                    this.contextWindowTokens,
                    this.queryLanguage);

            // The log tag covers only the gateway call and the parsing.
            NDC.push("ai-semantic-search-rerank-results");
            try {
                CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(this.getOwner(), null, preparedRequest.request());
                // The prepared request's item list is used for parsing rather than the input list,
                // so results line up with the items that were actually sent.
                RerankResultsResponse response = SemanticSearchGatewayRerankHelper.parseResponse(gatewayResponse, preparedRequest.itemsMetadata());

                if (response == null || !response.ok) {
                    // A null reply is logged as "Null response" but still returned as null to the
                    // caller.
                    String error = response == null ? "Null response" : response.error;
                    logger.errorV("AI Search reranking gateway returned error for ConvId: [%s]. Error: %s. Gateway call took %d milliseconds",
                            this.conversationId, error, sw.elapsed(TimeUnit.MILLISECONDS));
                } else {
                    logger.infoV("Reranking successful for ConvId: [%s]. Reranked results returned: [%d]. Gateway call took %d milliseconds",
                            this.conversationId,
                            response.results == null ? 0 : response.results.size(),
                            sw.elapsed(TimeUnit.MILLISECONDS));
                }
                // Callers of rerankResults must check for null and for ok before using results.
                return response;
            } catch (Exception e) {
                logger.errorV(e, "AI Search reranking gateway hard failed for ConvId: [%s]. Error: %s. Gateway call took %d milliseconds",
                        this.conversationId,
                        ExceptionUtils.getMessageWithCauses(e),
                        sw.elapsed(TimeUnit.MILLISECONDS));
                // Keeps the original exception as the cause; runAndWait surfaces it to the blocked
                // caller in whatever form the future service uses.
                throw new RuntimeException("Failed to rerank AI Search results via gateway", e);
            } finally {
                NDC.pop();
            }
        }
    }

    /**
     * Shared by the service and its inner thread class.
     */
    private static final DKULogger logger = DKULogger.getLogger(AISemanticSearchResultRerankingService.class);
}
