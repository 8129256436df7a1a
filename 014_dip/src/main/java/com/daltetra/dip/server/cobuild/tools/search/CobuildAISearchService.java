/*
 * Searches datasets and indexed tables for a natural-language query in three stages. First, a
 * language-model call through the chat gateway turns the query into weighted keyword buckets and
 * filters; then a Lucene search runs on those keywords; then a reranking service filters and
 * orders the hits. The search method loads the catalog facets once, passes them into each
 * augmentation request, and loops up to three times, asking the model for broader keywords and
 * raising the Lucene hit cap on each retry. Reranked entries are mapped back to the JSON of the
 * retrieved metadata and cut to the caller's limit, with raw retrieval order used when reranking
 * yields nothing and reports no error. Gateway, parsing and reranking failures travel as response
 * objects with an error text, and only search turns them into exceptions.
 */
package com.daltetra.dip.server.cobuild.tools.search;

import com.daltetra.dip.aigenerations.AISemanticSearchQueryAugmentationService;
import com.daltetra.dip.aigenerations.AISemanticSearchQueryAugmentationService.AugmentQueryResponse;
import com.daltetra.dip.aigenerations.AISemanticSearchQueryAugmentationService.KeywordExtractionResponse;
import com.daltetra.dip.aigenerations.CobuildLuceneSearchService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.semanticsearch.ItemMetadata.DatasetMetadata;
import com.daltetra.dip.semanticsearch.ItemMetadata.IndexedTableMetadata;
import com.daltetra.dip.semanticsearch.SemanticSearchFacets;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest.Message;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest.UsagePurpose;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.cobuild.tools.search.CobuildSearchResultRerankingService.RerankedDatasetResult;
import com.daltetra.dip.server.cobuild.tools.search.CobuildSearchResultRerankingService.RerankedResult;
import com.daltetra.dip.server.cobuild.tools.search.CobuildSearchResultRerankingService.RerankedTableResult;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildAISearchService {
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.ai-search");

    /**
     * Sent as the first system message of every augmentation request; the bucket and flag names it
     * mentions are fields of GatewayKeywordExtractionResponse, whose generated schema also shapes
     * the model's JSON reply.
     */
    private static final String AUGMENT_QUERY_SYSTEM_PROMPT = """
        You are a Keyword Extraction and Query Decomposition Agent for a Lucene-based dataset search engine.
        
        Goal:
        - Analyze the request and return a single JSON object matching the provided schema.
        - Do not output explanations, markdown, code fences, or prose outside JSON.
        
        Instructions:
        - Generate a clear natural-language `reformulatedQuery` that captures the search intent.
        - Extract high-recall metadata keyword buckets for Lucene search.
        - Break compound concepts into atomic business terms unless they are proper nouns.
        - Assign a `boost` to each keyword in `names`, `columnNames`, `tags`, `projectKeys`, `dataStewards`, and `descriptionKeywords`.
        - Use higher boosts for exact terms from the user request, medium boosts for decomposed terms, and lower boosts for synonyms or variants.
        - Keep keywords business-specific; avoid generic terms such as dataset, table, data, column, project, object, and similar UI vocabulary.
        - Populate exclusion fields only when the request explicitly excludes something.
        - Never infer project scoping from DSS context alone; only populate `projectKeys` or `excludedProjectKeys` when the request explicitly includes or excludes a project.
        - Only populate `type`, `isInDataCollection`, and `isPartitioned` when explicitly requested.
        - Tables and external tables are the same concept for search.
        - When the request is not in English, produce synonyms in the request language and their English translations.
        """;

    private static final int DEFAULT_LIMIT = 10;
    private static final int MAX_PUBLIC_LIMIT = 25;
    /**
     * Number of augment-and-search rounds; both the Lucene hit cap and the broadening text sent to
     * the model grow with the round number.
     */
    private static final int MAX_SEARCH_ATTEMPTS = 3;
    /**
     * The same two index types restrict both the facet lookup and the Lucene search, so the model
     * is shown only facet values from the indexes actually searched.
     */
    private static final Set<String> COBUILD_SEARCH_TYPES = Set.of(
        IndexableType.DATASET.index(),
        IndexableType.TABLE.index()
    );

    /**
     * Read only to fetch facet values for the prompt.
     */
    @Autowired
    private IInternalDataCatalogService internalDataCatalogService;

    @Autowired
    private CobuildLuceneSearchService luceneSearchService;

    @Autowired
    private CobuildSearchResultRerankingService rerankingService;

    /**
     * Used only for the augmentation call; Lucene search and reranking go through their own
     * services.
     */
    @Autowired
    private ChatGatewayClient gatewayClient;

    /**
     * Returns at most the clamped limit of metadata objects: reranked order when reranking kept
     * any, otherwise all datasets followed by all tables in retrieval order. Throws a
     * RuntimeException when facets cannot be loaded, when no attempt yields an ok retrieval, or
     * when reranking reports an error.
     */
    public JsonArray search(
        DSSAuthCtx authCtx,
        String projectKey,
        String conversationId,
        String query,
        @Nullable Integer limit
    ) {
        final int normalizedLimit = normalizeLimit(limit);
        final SemanticSearchFacets availableFacets;
        try {
            // Loaded once and reused by every attempt; a failure here aborts the search before any
            // model call is made.
            availableFacets = getAvailableFacets(authCtx);
        } catch (Exception e) {
            throw new RuntimeException("Facet retrieval failed: " + ExceptionUtils.getMessageWithCauses(e), e);
        }

        // After the loop this holds the attempt that broke out, or else the last response that
        // was retrieved.
        CobuildLuceneSearchService.SearchResponse retrieval = null;
        // Attempt numbers start at 1 because searchLimit and buildAugmentationQuery key off them:
        // attempt 1 sends the bare query with a cap of 50, attempt 2 adds broadening text with a
        // cap of 100, and attempt 3 sends stronger text with a cap of 200.
        for (int attempt = 1; attempt <= MAX_SEARCH_ATTEMPTS; attempt++) {
            final AugmentQueryResponse augmentation = augmentQuery(
                authCtx,
                projectKey,
                query,
                availableFacets,
                conversationId,
                attempt
            );
            // A failed augmentation is retried while attempts remain, and ends the search only when
            // the final attempt fails with no usable earlier retrieval.
            if (!augmentation.ok || augmentation.extractedKeywords == null) {
                if (attempt < MAX_SEARCH_ATTEMPTS || (retrieval != null && retrieval.ok)) {
                    continue;
                }
                // Reached only on the last attempt when no earlier retrieval was ok; the
                // augmentation's own error text is preferred over the generic message.
                throw new RuntimeException(extractErrorMessage(augmentation, "Keyword extraction failed."));
            }

            try {
                // Each successful call replaces the previous retrieval, using the cap for the
                // current attempt.
                retrieval = searchLucene(authCtx, searchLimit(attempt), augmentation.extractedKeywords);
                // Ends early once datasets and tables together reach three hits. For example, 2
                // datasets plus 1 table stops on attempt 1, while 2 hits in total moves on to a
                // broader attempt. On the last attempt any ok retrieval ends the loop, whatever
                // its size.
                if (retrieval != null && retrieval.ok
                    && ((retrieval.datasetsMetadata.size() + retrieval.indexedTableMetadata.size()) >= 3 || attempt >= MAX_SEARCH_ATTEMPTS)) {
                    break;
                }
            } catch (Exception e) {
                // Exceptions on earlier attempts are swallowed so that the next, broader attempt
                // runs. On the last attempt an earlier usable retrieval is returned instead.
                if (attempt == MAX_SEARCH_ATTEMPTS && (retrieval == null || !retrieval.ok)) {
                    throw new RuntimeException("Lucene search failed: " + ExceptionUtils.getMessageWithCauses(e), e);
                }
            }
        }

        // Any ok retrieval is reranked and trimmed, even one with fewer than three hits.
        if (retrieval != null && retrieval.ok) {
            return orderedResults(query, authCtx, projectKey, conversationId, normalizedLimit, retrieval);
        }

        // Reached when the last retrieval is null or not ok; its own error text is used when
        // present.
        throw new RuntimeException(
            retrieval != null && retrieval.error != null
                ? retrieval.error
                : "Lucene search failed."
        );
    }

    /**
     * Converts the catalog's facet values for datasets and tables into the form serialized into
     * the second system message.
     */
    @VisibleForTesting
    SemanticSearchFacets getAvailableFacets(DSSAuthCtx authCtx) throws Exception {
        return SemanticSearchFacets.fromLucene(internalDataCatalogService.getAllFacetsForTypes(authCtx, COBUILD_SEARCH_TYPES));
    }

    /**
     * Builds a fresh chat request with three messages in fixed order: the fixed prompt, a system
     * message listing the facet values as JSON, and the user query with any retry text. Each
     * attempt therefore sees only the original query plus stronger wording, never an earlier
     * payload. Any exception, including one from the gateway call, becomes a response with ok
     * false and an error message instead of propagating, which lets search decide whether to
     * retry.
     */
    @VisibleForTesting
    AugmentQueryResponse augmentQuery(
        DSSAuthCtx authCtx,
        String projectKey,
        String query,
        SemanticSearchFacets availableFacets,
        String conversationId,
        int attempt
    ) {
        try {
            CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(
                authCtx,
                UsagePurpose.LIGHT,
                "ai-search-query-augmentation"
            );
            final JsonObject responseSchema = augmentationResponseSchema();
            // Ties the reply format to the schema generated from GatewayKeywordExtractionResponse,
            // the same class parseAugmentationResponse parses the reply into.
            request.responseFormat = CobuildSearchResponseFormats.schemaBackedJson(responseSchema);
            request.messages.add(systemMessage(AUGMENT_QUERY_SYSTEM_PROMPT));
            request.messages.add(systemMessage("Available exact facet values:\n" + JSON.json(availableFacets)));
            request.messages.add(userMessage(buildAugmentationQuery(query, attempt)));

            final CobuildGatewayChatResponse response = gatewayClient.chat(authCtx, projectKey, request);
            return parseAugmentationResponse(response);
        } catch (Exception e) {
            AugmentQueryResponse response = new AugmentQueryResponse();
            response.ok = false;
            response.error = "Failed to augment query via Cobuild search augment gateway: " + ExceptionUtils.getMessageWithCauses(e);
            return response;
        }
    }

    /**
     * Passes the keywords and hit cap to the Lucene service, restricted to dataset and table
     * types; exceptions propagate to the per-attempt handling in search.
     */
    @VisibleForTesting
    CobuildLuceneSearchService.SearchResponse searchLucene(
        DSSAuthCtx authCtx,
        int limit,
        KeywordExtractionResponse extractedKeywords
    ) throws Exception {
        return luceneSearchService.search(authCtx, limit, extractedKeywords, COBUILD_SEARCH_TYPES);
    }

    /**
     * A reranking error aborts with an exception. Otherwise the chosen list is cut to limit: 30
     * ordered items with a limit of 10 return the first 10, and 4 items with a limit of 10 return
     * all 4.
     */
    private JsonArray orderedResults(
        String query,
        DSSAuthCtx authCtx,
        String projectKey,
        String conversationId,
        int limit,
        CobuildLuceneSearchService.SearchResponse retrieval
    ) {
        final RerankOutcome rerankOutcome = rerankedResults(
            query,
            authCtx,
            projectKey,
            conversationId,
            retrieval.datasetsMetadata,
            retrieval.indexedTableMetadata
        );
        if (rerankOutcome.error != null) {
            throw new RuntimeException(rerankOutcome.error);
        }
        // An empty list without an error also covers reranking that marked nothing relevant,
        // matched no candidate or returned null, so those cases show unranked hits rather than
        // none.
        final List<JsonObject> ordered = rerankOutcome.results.isEmpty()
            ? fallbackResults(retrieval.datasetsMetadata, retrieval.indexedTableMetadata)
            : rerankOutcome.results;
        JsonArray results = new JsonArray();
        for (int index = 0; index < ordered.size() && index < limit; index++) {
            results.add(ordered.get(index));
        }
        return results;
    }

    /**
     * Never throws; exceptions are logged and returned as the outcome's error. A null, not-ok or
     * empty rerank response yields no results and carries the response's error if it has one, so a
     * not-ok response without error text leads to the fallback list rather than a failure.
     */
    @VisibleForTesting
    RerankOutcome rerankedResults(
        String query,
        DSSAuthCtx authCtx,
        String projectKey,
        String conversationId,
        List<DatasetMetadata> datasetsMetadata,
        List<IndexedTableMetadata> indexedTableMetadata
    ) {
        try {
            final SearchResultRerankingCommonService.RerankResultsResponse<RerankedResult> response = rerankingService.rerankResults(
                authCtx,
                projectKey,
                query,
                datasetsMetadata,
                indexedTableMetadata,
                conversationId
            );
            if (response == null || !response.ok || response.results == null || response.results.isEmpty()) {
                return new RerankOutcome(List.of(), response == null ? null : response.error);
            }

            // Candidates are keyed the way toCandidateJson looks them up: datasets by project key
            // and id joined with a newline, tables by id alone. A duplicate key keeps the later
            // entry.
            final Map<String, JsonObject> datasetCandidates = new HashMap<>();
            for (DatasetMetadata dataset : datasetsMetadata) {
                datasetCandidates.put(dataset.projectKey + "\n" + dataset.id, JSON.toJsonElement(dataset).getAsJsonObject());
            }
            final Map<String, JsonObject> tableCandidates = new HashMap<>();
            for (IndexedTableMetadata table : indexedTableMetadata) {
                tableCandidates.put(table.id, JSON.toJsonElement(table).getAsJsonObject());
            }

            // Keeps only non-null entries marked relevant, sorted by ascending newRank, and drops
            // any whose identifier matches no retrieved candidate, so only items Lucene returned
            // can appear in the output.
            final List<JsonObject> orderedResults = response.results.stream()
                .filter(result -> result != null && result.isRelevant)
                .sorted(Comparator.comparingInt(result -> result.newRank))
                .map(result -> toCandidateJson(result, datasetCandidates, tableCandidates))
                .filter(Objects::nonNull)
                .toList();
            return new RerankOutcome(orderedResults, null);
        } catch (Exception e) {
            logger.warn("Failed to rerank Cobuild AI-search results conversationId=" + conversationId, e);
            return new RerankOutcome(List.of(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Looks up a dataset result by project key and datasetName in the same newline-joined form the
     * dataset map was built with, and a table result by tableId. Any other result type yields
     * null, which the caller filters out.
     */
    private static @Nullable JsonObject toCandidateJson(
        RerankedResult result,
        Map<String, JsonObject> datasetCandidates,
        Map<String, JsonObject> tableCandidates
    ) {
        if (result instanceof RerankedDatasetResult datasetResult) {
            return datasetCandidates.get(datasetResult.projectKey + "\n" + datasetResult.datasetName);
        }
        if (result instanceof RerankedTableResult tableResult) {
            return tableCandidates.get(tableResult.tableId);
        }
        return null;
    }

    /**
     * Used when reranking returns nothing: all datasets come before all tables, each in retrieval
     * order, with no relevance filtering or sorting.
     */
    private static List<JsonObject> fallbackResults(
        List<DatasetMetadata> datasetsMetadata,
        List<IndexedTableMetadata> indexedTableMetadata
    ) {
        final List<JsonObject> results = new ArrayList<>();
        datasetsMetadata.stream().map(dataset -> JSON.toJsonElement(dataset).getAsJsonObject()).forEach(results::add);
        indexedTableMetadata.stream().map(table -> JSON.toJsonElement(table).getAsJsonObject()).forEach(results::add);
        return results;
    }

    /**
     * Clamps to the range 1 to MAX_PUBLIC_LIMIT; for example 0 gives 1, 40 gives 25, and null
     * gives DEFAULT_LIMIT of 10.
     */
    private static int normalizeLimit(@Nullable Integer limit) {
        if (limit == null) {
            return DEFAULT_LIMIT;
        }
        return Math.max(1, Math.min(limit, MAX_PUBLIC_LIMIT));
    }

    /**
     * Attempts above 2 all use 200, so raising MAX_SEARCH_ATTEMPTS alone would not raise the cap
     * further.
     */
    private static int searchLimit(int attempt) {
        return switch (attempt) {
            case 1 -> 50;
            case 2 -> 100;
            default -> 200;
        };
    }

    /**
     * A null response, or a null or blank error, falls back to defaultMessage.
     */
    private static String extractErrorMessage(@Nullable AugmentQueryResponse response, String defaultMessage) {
        if (response != null && response.error != null && !response.error.isBlank()) {
            return response.error;
        }
        return defaultMessage;
    }

    /**
     * Attempt 1 sends the query unchanged; later attempts append the broadening text after a blank
     * line.
     */
    static String buildAugmentationQuery(String query, int attempt) {
        final String retryInstructions = retryInstructions(attempt);
        if (retryInstructions.isBlank()) {
            return query;
        }
        return query + "\n\n" + retryInstructions;
    }

    /**
     * Attempt 2 gets the milder text, and every attempt from 3 upward gets the stronger one, which
     * also asks the model not to return an empty payload.
     */
    private static String retryInstructions(int attempt) {
        if (attempt <= 1) {
            return "";
        }
        if (attempt == 2) {
            return """
                Retry broadening instructions:
                - Broaden recall using the same user intent.
                - Prefer fewer exclusion fields.
                - Reduce over-specificity in narrow facet filters.
                - Keep the strongest business keywords and boosts.
                - Update the extracted keyword payload itself to be less restrictive.
                """;
        }
        return """
            Retry broadening instructions:
            - Broaden recall further using the same user intent.
            - Remove weakly justified restrictive filters.
            - Preserve only meaningful keyword buckets and the strongest boosts.
            - Do not return an empty payload unless no useful metadata terms can be justified.
            - Update the extracted keyword payload itself to be broader than the previous attempt.
            """;
    }

    /**
     * The text is stored as a JSON element, which is the form the message content field takes;
     * userMessage differs only in the role.
     */
    protected static Message systemMessage(String content) {
        Message message = new Message();
        message.role = RuntimeMessageRole.system;
        message.content = JSON.toJsonElement(content);
        return message;
    }

    protected static Message userMessage(String content) {
        Message message = new Message();
        message.role = RuntimeMessageRole.user;
        message.content = JSON.toJsonElement(content);
        return message;
    }

    /**
     * A null reply, blank text and unparseable JSON each give ok false with its own error text. On
     * success ok is true and extractedKeywords is always set, which is the condition search checks
     * before running Lucene.
     */
    protected static AugmentQueryResponse parseAugmentationResponse(CobuildGatewayChatResponse gatewayResponse) {
        if (gatewayResponse == null) {
            AugmentQueryResponse response = new AugmentQueryResponse();
            response.ok = false;
            response.error = "Cobuild search augment gateway returned no augmentation response.";
            return response;
        }
        final String text = gatewayResponse.text;
        if (StringUtils.isBlank(text)) {
            AugmentQueryResponse response = new AugmentQueryResponse();
            response.ok = false;
            response.error = "Cobuild search augment gateway returned an empty augmentation response.";
            return response;
        }

        try {
            final GatewayKeywordExtractionResponse parsed = JSON.parse(text, GatewayKeywordExtractionResponse.class);
            AugmentQueryResponse response = new AugmentQueryResponse();
            response.ok = true;
            response.reformulation = new AISemanticSearchQueryAugmentationService.QueryReformulationResponse();
            response.reformulation.isValidSearch = parsed.isValidSearch;
            response.reformulation.reformulatedQuery = parsed.reformulatedQuery;
            response.extractedKeywords = toKeywordExtractionResponse(parsed);
            return response;
        } catch (Exception e) {
            AugmentQueryResponse response = new AugmentQueryResponse();
            response.ok = false;
            response.error = "Failed to parse Cobuild search augment gateway response: " + ExceptionUtils.getMessageWithCauses(e);
            return response;
        }
    }

    /**
     * Copies every field and replaces each null list with an empty one, so none of the keyword or
     * exclusion lists passed to Lucene is null. The two Boolean flags are passed through as given
     * and may stay null.
     */
    private static KeywordExtractionResponse toKeywordExtractionResponse(GatewayKeywordExtractionResponse parsed) {
        KeywordExtractionResponse response = new KeywordExtractionResponse();
        response.names = defaultKeywords(parsed.names);
        response.columnNames = defaultKeywords(parsed.columnNames);
        response.tags = defaultKeywords(parsed.tags);
        response.projectKeys = defaultKeywords(parsed.projectKeys);
        response.dataStewards = defaultKeywords(parsed.dataStewards);
        response.descriptionKeywords = defaultKeywords(parsed.descriptionKeywords);
        response.isInDataCollection = parsed.isInDataCollection;
        response.isPartitioned = parsed.isPartitioned;
        response.type = defaultStrings(parsed.type);
        response.typeRaw = defaultStrings(parsed.typeRaw);
        response.catalogNames = defaultStrings(parsed.catalogNames);
        response.connectionNames = defaultStrings(parsed.connectionNames);
        response.connectionTypes = defaultStrings(parsed.connectionTypes);
        response.schemaNames = defaultStrings(parsed.schemaNames);
        response.excludedNames = defaultStrings(parsed.excludedNames);
        response.excludedTypeRaw = defaultStrings(parsed.excludedTypeRaw);
        response.excludedCatalogNames = defaultStrings(parsed.excludedCatalogNames);
        response.excludedConnectionNames = defaultStrings(parsed.excludedConnectionNames);
        response.excludedConnectionTypes = defaultStrings(parsed.excludedConnectionTypes);
        response.excludedSchemaNames = defaultStrings(parsed.excludedSchemaNames);
        response.excludedTags = defaultStrings(parsed.excludedTags);
        response.excludedProjectKeys = defaultStrings(parsed.excludedProjectKeys);
        response.excludedDataStewards = defaultStrings(parsed.excludedDataStewards);
        return response;
    }

    private static List<AISemanticSearchQueryAugmentationService.LuceneKeyword> defaultKeywords(@Nullable List<AISemanticSearchQueryAugmentationService.LuceneKeyword> keywords) {
        return keywords == null ? List.of() : keywords;
    }

    private static List<String> defaultStrings(@Nullable List<String> values) {
        return values == null ? List.of() : values;
    }

    /**
     * Generated from the same class the reply is parsed into, so adding a field there changes both
     * what the model is asked to return and what is read back.
     */
    static JsonObject augmentationResponseSchema() {
        return JsonSchemaGenerator.generateSchema(GatewayKeywordExtractionResponse.class, false);
    }

    /**
     * Shape of the model's JSON reply; any list may arrive null and is replaced by an empty list
     * during conversion.
     */
    static final class GatewayKeywordExtractionResponse {
        public boolean isValidSearch;
        public String reformulatedQuery;

        public List<AISemanticSearchQueryAugmentationService.LuceneKeyword> names;
        public List<AISemanticSearchQueryAugmentationService.LuceneKeyword> columnNames;
        public List<AISemanticSearchQueryAugmentationService.LuceneKeyword> tags;
        public List<AISemanticSearchQueryAugmentationService.LuceneKeyword> projectKeys;
        public List<AISemanticSearchQueryAugmentationService.LuceneKeyword> dataStewards;
        public List<AISemanticSearchQueryAugmentationService.LuceneKeyword> descriptionKeywords;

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

    /**
     * Holds either a reranked list with a null error, or an empty list with an error that may
     * itself be null when reranking gave no usable answer.
     */
    public static final class RerankOutcome {
        public final List<JsonObject> results;
        public final @Nullable String error;

        RerankOutcome(List<JsonObject> results, @Nullable String error) {
            this.results = results;
            this.error = error;
        }
    }
}
