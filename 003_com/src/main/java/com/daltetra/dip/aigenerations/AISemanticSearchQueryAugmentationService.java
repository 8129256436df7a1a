/*
 * Turns a semantic search query into an AI-augmented form (a reformulated query plus extracted
 * keyword filters) by running a chat gateway call as an asynchronous future. augmentQuery wraps
 * the query, the available facets, earlier messages, the previous language and the conversation id
 * in an inner future thread and hands it to FutureService. When that thread computes,
 * SemanticSearchGatewayAugmentHelper builds the gateway request, ChatGatewayClient sends it, and
 * the same helper parses the reply into an AugmentQueryResponse. A summary of the outcome is then
 * logged. Gateway or parsing failures become an ok=false response carrying the error text, while
 * interruptions are rethrown as InterruptedException.
 */
package com.daltetra.dip.aigenerations;

import com.daltetra.dip.aigenerations.semanticsearch.SemanticSearchGatewayAugmentHelper;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.semanticsearch.SemanticSearchFacets;
import com.daltetra.dip.semanticsearch.SemanticSearchMessage;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Stopwatch;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.NDC;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * AI Augmentation logic behind the Semantic Search Query Augmentation Agent
 */
@Service
public class AISemanticSearchQueryAugmentationService {

    private static final DKULogger logger = DKULogger.getLogger(AISemanticSearchQueryAugmentationService.class);

    @Autowired
    private FutureService futureService;
    @Autowired
    private ChatGatewayClient gatewayClient;

    /**
     * A keyword value paired with a float boost; only the name, column, tag, project, steward and
     * description fields of KeywordExtractionResponse use this weighted form.
     */
    public static class LuceneKeyword {
        public String value;
        public float boost;

        public LuceneKeyword() {}

        public LuceneKeyword(String value, float boost) {
            this.value = value;
            this.boost = boost;
        }
    }

    public static class QueryReformulationResponse{
        public boolean isValidSearch;
        public String reformulatedQuery;
    }

    /**
     * Keyword filters parsed from the gateway reply. The LuceneKeyword lists carry boosts, the
     * String lists carry plain values, and each excluded* list holds values to leave out. The two
     * flags are boxed Booleans so they can be null, and, unlike typeRaw, the nullable type list is
     * not counted by logResponseOutcome.
     */
    public static class KeywordExtractionResponse{
        public List<LuceneKeyword> names;
        public List<LuceneKeyword> columnNames;
        public List<LuceneKeyword> tags;
        public List<LuceneKeyword> projectKeys;
        public List<LuceneKeyword> dataStewards;
        public List<LuceneKeyword> descriptionKeywords;
        public @Nullable Boolean isInDataCollection;
        public @Nullable Boolean isPartitioned;
        public @Nullable List<String> type;

        public List<String> typeRaw;
        public List<String> catalogNames;
        public List<String> connectionNames;
        public List<String> connectionTypes;
        public List<String> schemaNames;

        public List<String> excludedNames;
        public List<String> excludedTypeRaw;
        public List<String> excludedCatalogNames;
        public List<String> excludedConnectionNames;
        public List<String> excludedConnectionTypes;
        public List<String> excludedSchemaNames;
        public List<String> excludedTags;
        public List<String> excludedProjectKeys;
        public List<String> excludedDataStewards;
    }

    @UIModel
    public static class AugmentQueryResponse {
        public boolean ok;
        public String error;
        public @Nullable CobuildLanguage language;
        public QueryReformulationResponse reformulation;
        public KeywordExtractionResponse extractedKeywords;
    }

    public FutureResponse<AugmentQueryResponse> augmentQuery(
            AuthCtx authCtx,
            String query,
            SemanticSearchFacets allAvailableFacets,
            List<SemanticSearchMessage> previousMessages,
            @Nullable CobuildLanguage previousLanguage,
            String conversationId
    ) throws Exception {
        // The thread keeps references to the passed lists and facets, so they are read later on
        // the future's thread rather than copied here.
        QueryAugmentationFutureThread futureThread = new QueryAugmentationFutureThread(
                authCtx, query, allAvailableFacets, previousMessages, previousLanguage, conversationId
        );
        // The anonymous TypeToken subclass keeps the generic FutureResponse type available at
        // runtime for Gson.
        return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<AugmentQueryResponse>>() {});
    }

    private class QueryAugmentationFutureThread extends SimpleFutureThread<AugmentQueryResponse> {
        private final String query;
        private final List<SemanticSearchMessage> previousMessages;
        private final @Nullable CobuildLanguage previousLanguage;
        private final String conversationId;
        private final SemanticSearchFacets allAvailableFacets;

        QueryAugmentationFutureThread(AuthCtx authCtx, String query, SemanticSearchFacets allAvailableFacets,
                                      List<SemanticSearchMessage> previousMessages, @Nullable CobuildLanguage previousLanguage,
                                      String conversationId) {
            super(authCtx);
            this.query = query;
            this.previousMessages = previousMessages;
            this.previousLanguage = previousLanguage;
            this.conversationId = conversationId;
            this.allAvailableFacets = allAvailableFacets;
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("ai_semantic_search_query_augmentation", "AI Search Query Augmentation");
        }

        @Override
        protected AugmentQueryResponse compute() throws InterruptedException {
            // Started before the request is built, so every logged duration covers building, the
            // gateway call and parsing, not only the call itself.
            final Stopwatch stopwatch = Stopwatch.createStarted();

            // 1. Prepare the gateway request
            CobuildGatewayChatRequest request = SemanticSearchGatewayAugmentHelper.buildRequest(
                    getOwner(),
                    query,
                    allAvailableFacets,
                    previousMessages,
                    previousLanguage
            );

            // Pushed after the request is built and before the try, so the pop in finally always
            // matches this push; an exception from buildRequest leaves compute before anything is
            // pushed.
            NDC.push("ai-semantic-search-augment-query");
            logger.infoV("Calling AI Search query augmentation gateway. ConvId: [%s], Facets provided: [%s]", conversationId, allAvailableFacets);

            try {
                // 2. Call the gateway client
                CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(getOwner(), null, request);

                // 3. Parse the gateway response
                AugmentQueryResponse response = SemanticSearchGatewayAugmentHelper.parseResponse(gatewayResponse);

                // Logging happens before returning, so even a successful response still gets its
                // outcome line, with keyword counts, in the logs.
                logResponseOutcome(response, stopwatch);
                return response;
            } catch (Exception e) {
                // Rethrow interruptions instead of swallowing them into an error response
                if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                    logger.warnV("Query augmentation interrupted for ConvId: [%s]. Gateway call took %d milliseconds",
                            conversationId, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                    throw new InterruptedException("Thread: " + Thread.currentThread().getName() + " got interrupted when executing: " + query);
                }
                // Every other exception, including one from parseResponse, is turned into an
                // ok=false response whose error ends with the message chain from
                // ExceptionUtils.getMessageWithCauses.
                AugmentQueryResponse response = new AugmentQueryResponse();
                response.ok = false;
                response.error = "Failed to augment query via AI Search gateway: " + ExceptionUtils.getMessageWithCauses(e);
                logger.errorV(e, "AI Search query augmentation gateway failed for ConvId: [%s]. Gateway call took %d milliseconds",
                        conversationId, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                return response;
            }
            finally {
                NDC.pop();
            }
        }

        /**
         * Treats a null list as empty, so keyword lists the gateway left unset add zero to the
         * counts.
         */
        private int size(List<?> list) {
            return list == null ? 0 : list.size();
        }

        /**
         * Writes one log line per outcome. A null response gets a warning, ok=false logs its
         * error, and a success logs the reformulation, or "N/A" when it is missing, along with the
         * inclusive and exclusive keyword totals and the elapsed time.
         */
        private void logResponseOutcome(AugmentQueryResponse resp, Stopwatch stopwatch) {
            if (resp == null) {
                logger.warnV("AI Search query augmentation gateway returned null response for ConvId: [%s]. Gateway call took %d milliseconds",
                        conversationId, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                return;
            }

            if (!resp.ok) {
                logger.errorV("AI Search query augmentation gateway failed. Error: %s. Gateway call took %d milliseconds",
                        resp.error, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                return;
            }

            final String reform = resp.reformulation != null
                    ? String.format("Valid: %b, NewQuery: %s",
                    resp.reformulation.isValidSearch,
                    resp.reformulation.reformulatedQuery)
                    : "N/A";

            // Both counts stay 0 when extractedKeywords is null; otherwise, for example, two
            // names, one tag and all other lists null give an inclusive total of 3.
            int inclusiveKeywordCount = 0;
            int exclusiveKeywordCount = 0;
            if (resp.extractedKeywords != null) {
                // Sums the eleven non-excluded list fields, mixing weighted LuceneKeyword lists
                // with plain String lists; the nullable type list and the two Boolean flags are
                // not counted.
                inclusiveKeywordCount = size(resp.extractedKeywords.names)
                                + size(resp.extractedKeywords.columnNames)
                                + size(resp.extractedKeywords.tags)
                                + size(resp.extractedKeywords.projectKeys)
                                + size(resp.extractedKeywords.descriptionKeywords)
                                + size(resp.extractedKeywords.dataStewards)
                                + size(resp.extractedKeywords.typeRaw)
                                + size(resp.extractedKeywords.connectionTypes)
                                + size(resp.extractedKeywords.connectionNames)
                                + size(resp.extractedKeywords.catalogNames)
                                + size(resp.extractedKeywords.schemaNames);

                // Sums all nine excluded* lists; a value that appears in both an included and an
                // excluded list is counted once in each total.
                exclusiveKeywordCount = size(resp.extractedKeywords.excludedCatalogNames)
                                + size(resp.extractedKeywords.excludedConnectionNames)
                                + size(resp.extractedKeywords.excludedConnectionTypes)
                                + size(resp.extractedKeywords.excludedNames)
                                + size(resp.extractedKeywords.excludedTypeRaw)
                                + size(resp.extractedKeywords.excludedDataStewards)
                                + size(resp.extractedKeywords.excludedProjectKeys)
                                + size(resp.extractedKeywords.excludedSchemaNames)
                                + size(resp.extractedKeywords.excludedTags);
            }

            logger.infoV("Augmentation successful. Reformulation: [%s], Total inclusive Keywords: [%d], Total exclusive Keywords [%d]. Gateway call took %d milliseconds",
                    reform, inclusiveKeywordCount, exclusiveKeywordCount, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        }
    }
}
