/*
 * Searches datasets and external tables for a natural-language query in three stages. First, a
 * model call through the chat gateway turns the query, together with the catalog's exact facet
 * values, into a structured keyword payload. Second, the Lucene search service retrieves
 * candidates with that payload. Third, the reranking service filters and orders them. Retrieval
 * runs up to three attempts, each asking the model to broaden and widening the Lucene window (50,
 * 100, 200), and stops once at least three candidates come back. Reranked entries are mapped back
 * to the candidates' own metadata JSON, with plain Lucene order used when reranking yields neither
 * results nor an error, and the output is cut to the caller's limit.
 */
package com.daltetra.dip.server.cobuild.tools.search;

import com.daltetra.dip.aigenerations.AISemanticSearchQueryAugmentationService.AugmentQueryResponse;
import com.daltetra.dip.aigenerations.AISemanticSearchQueryAugmentationService.KeywordExtractionResponse;
import com.daltetra.dip.aigenerations.AISemanticSearchQueryAugmentationService.LuceneKeyword;
import com.daltetra.dip.aigenerations.AISemanticSearchQueryAugmentationService.QueryReformulationResponse;
import com.daltetra.dip.aigenerations.CobuildLuceneSearchService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.semanticsearch.ItemMetadata.DatasetMetadata;
import com.daltetra.dip.semanticsearch.ItemMetadata.IndexedTableMetadata;
import com.daltetra.dip.semanticsearch.SemanticSearchFacets;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.cobuild.tools.search.CobuildSearchResultRerankingService.RerankResultsResponse;
import com.daltetra.dip.server.cobuild.tools.search.CobuildSearchResultRerankingService.RerankedDatasetResult;
import com.daltetra.dip.server.cobuild.tools.search.CobuildSearchResultRerankingService.RerankedResult;
import com.daltetra.dip.server.cobuild.tools.search.CobuildSearchResultRerankingService.RerankedTableResult;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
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

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildAISearchService {

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.ai-search");
    private static final int DEFAULT_LIMIT = 10;
    private static final int MAX_PUBLIC_LIMIT = 25;
    /**
     * Attempt numbers 1, 2 and 3 also select the Lucene window in searchLimit and the broadening
     * text in retryInstructions.
     */
    private static final int MAX_SEARCH_ATTEMPTS = 3;
    /**
     * Sent as the first system message of every augmentation request. The JSON-only rule matters
     * because parseAugmentationResponse parses the entire reply text as one JSON object.
     */
    private static final String AUGMENT_QUERY_SYSTEM_PROMPT =
            """
            You are a Keyword Extraction and Query Decomposition Agent for a Lucene-based dataset search engine.

            Goal:
            - Analyze the request and return a single JSON object matching the provided schema.
            - Do not output explanations, markdown, code fences, or prose outside JSON.

            Instructions:
            - Generate a clear natural-language `reformulatedQuery` that captures the search intent.
            - Extract high-recall metadata keyword buckets for Lucene search.
            - Break compound concepts into atomic business terms unless they are proper nouns.
            - Assign a `boost` to each keyword in `datasetNames`, `columnNames`, `tags`, `projectKeys`, `dataStewards`, and `descriptionKeywords`.
            - Use higher boosts for exact terms from the user request, medium boosts for decomposed terms, and lower boosts for synonyms or variants.
            - Keep keywords business-specific; avoid generic terms such as dataset, table, data, column, project, object, and similar UI vocabulary.
            - Populate exclusion fields only when the request explicitly excludes something.
            - Never infer project scoping from DSS context alone; only populate `projectKeys` or `excludedProjectKeys` when the request explicitly includes or excludes a project.
            - Only populate `type`, `isInDataCollection`, and `isPartitioned` when explicitly requested.
            - Tables and external tables are the same concept for search.
            - When the request is not in English, produce synonyms in the request language and their English translations.
            """;

    @Autowired
    private IInternalDataCatalogService internalDataCatalogService;

    @Autowired
    private CobuildLuceneSearchService luceneSearchService;

    @Autowired
    private CobuildSearchResultRerankingService rerankingService;

    @Autowired
    private ChatGatewayClient gatewayClient;

    /**
     * Throws RuntimeException when facets cannot be loaded, when the last augmentation fails with
     * no usable earlier retrieval, when Lucene search fails, or when reranking reports an error.
     * The limit only trims the final output. The Lucene window comes from searchLimit, so a limit
     * of 5 still retrieves up to 50 candidates on the first attempt.
     */
    public JsonArray search(DSSAuthCtx authCtx, String projectKey, String conversationId, String query, @Nullable Integer limit) {
        int normalizedLimit = normalizeLimit(limit);
        SemanticSearchFacets availableFacets = null;
        try {
            // Facets are read once and reused for every attempt.
            availableFacets = getAvailableFacets(authCtx);
        } catch (Exception e) {
            throw new RuntimeException("Facet retrieval failed: " + ExceptionUtils.getMessageWithCauses(e), e);
        }

        // Each retry asks for broader keywords and a larger result window until enough candidates are found
        CobuildLuceneSearchService.SearchResponse retrieval = null;
        for (int attempt = 1; attempt <= MAX_SEARCH_ATTEMPTS; attempt++) {
            AugmentQueryResponse augmentation = augmentQuery(authCtx, projectKey, query, availableFacets, conversationId, attempt);
            // A failed or unparseable augmentation is retried while attempts remain. On the last
            // attempt it throws unless an earlier retrieval is usable.
            if (!augmentation.ok || augmentation.extractedKeywords == null) {
                if (attempt < MAX_SEARCH_ATTEMPTS || (retrieval != null && retrieval.ok)) {
                    continue;
                }
                throw new RuntimeException(extractErrorMessage(augmentation, "Keyword extraction failed."));
            }
            try {
                retrieval = searchLucene(authCtx, searchLimit(attempt), augmentation.extractedKeywords);
                if (retrieval == null || !retrieval.ok) {
                    if (attempt == MAX_SEARCH_ATTEMPTS) {
                        break;
                    }
                    continue;
                }
                // Stops once datasets plus tables reach three. For example, 2 datasets and 1 table
                // on attempt 1 stop with a window of 50, while 1 dataset on attempt 1 moves on to
                // attempt 2 with a window of 100. On attempt 3 the result is kept however few
                // entries it has.
                if ((retrieval.datasetsMetadata.size() + retrieval.indexedTableMetadata.size()) >= 3 || attempt >= MAX_SEARCH_ATTEMPTS) {
                    break;
                }
            } catch (Exception e) {
                // Exceptions on earlier attempts are dropped so the next, broader attempt can run.
                // The last one propagates unless an earlier retrieval is usable.
                if (attempt >= MAX_SEARCH_ATTEMPTS && (retrieval == null || !retrieval.ok)) {
                    throw new RuntimeException("Lucene search failed: " + ExceptionUtils.getMessageWithCauses(e), e);
                }
            }
        }
        // Reached with a failed retrieval when the last Lucene call returned a null or non-ok
        // response and the loop broke. That response's own error message is preferred over the
        // generic text.
        if (retrieval == null || !retrieval.ok) {
            throw new RuntimeException(retrieval != null && retrieval.error != null ? retrieval.error : "Lucene search failed.");
        }
        return orderedResults(query, authCtx, projectKey, conversationId, normalizedLimit, retrieval);
    }

    /**
     * The facets are serialized into a system message so the model can choose exact facet values
     * for its keyword buckets.
     */
    @VisibleForTesting
    SemanticSearchFacets getAvailableFacets(DSSAuthCtx authCtx) throws Exception {
        return SemanticSearchFacets.fromLucene(internalDataCatalogService.getDatasetAndExternalTableFacets(authCtx));
    }

    /**
     * Builds a LIGHT-purpose gateway request whose response format is the JSON schema of
     * GatewayKeywordExtractionResponse. It sends three messages in this order: the fixed prompt,
     * the available facet values, then the query with any retry instructions. It never throws,
     * because every exception becomes an ok=false response, which search handles like a parse
     * failure.
     */
    @VisibleForTesting
    AugmentQueryResponse augmentQuery(DSSAuthCtx authCtx, String projectKey, String query,
            SemanticSearchFacets availableFacets, String conversationId, int attempt) {
        try {
            final var request = CobuildGatewayChatRequest.of(authCtx,
                    CobuildGatewayChatRequest.UsagePurpose.LIGHT, "ai-search-query-augmentation");
            final JsonObject responseSchema = augmentationResponseSchema();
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
     * The limit here is the retrieval window from searchLimit, not the caller's result limit.
     */
    @VisibleForTesting
    CobuildLuceneSearchService.SearchResponse searchLucene(DSSAuthCtx authCtx, int limit,
            KeywordExtractionResponse extractedKeywords) throws Exception {
        return luceneSearchService.search(authCtx, limit, extractedKeywords);
    }

    /**
     * A rerank error is fatal. An empty rerank list without an error falls back to the raw Lucene
     * candidates.
     */
    private JsonArray orderedResults(String query, DSSAuthCtx authCtx, String projectKey, String conversationId, int limit,
            CobuildLuceneSearchService.SearchResponse retrieval) {
        final RerankOutcome rerankOutcome = rerankedResults(query, authCtx, projectKey, conversationId,
                retrieval.datasetsMetadata, retrieval.indexedTableMetadata);
        if (rerankOutcome.error != null) {
            throw new RuntimeException(rerankOutcome.error);
        }
        // The fallback lists every dataset before every table, each group in the order Lucene
        // returned it.
        final List<JsonObject> ordered = rerankOutcome.results.isEmpty()
                ? fallbackResults(retrieval.datasetsMetadata, retrieval.indexedTableMetadata)
                : rerankOutcome.results;
        final JsonArray results = new JsonArray();
        // Truncates to the normalized limit. For example, 30 ordered entries with a limit of 10
        // return the first 10, and 4 entries with a limit of 10 return all 4.
        for (int index = 0; index < ordered.size() && index < limit; index++) {
            results.add(ordered.get(index));
        }
        return results;
    }

    /**
     * Never throws and always returns a RerankOutcome. Each reranked entry is matched back to a
     * Lucene candidate: datasets by project key and dataset name, tables by id. Entries that are
     * null, not marked relevant, of an unknown kind, or pointing to no known candidate are
     * dropped. The rest are ordered by ascending newRank.
     */
    @VisibleForTesting
    RerankOutcome rerankedResults(String query, DSSAuthCtx authCtx, String projectKey, String conversationId,
            List<DatasetMetadata> datasetsMetadata, List<IndexedTableMetadata> indexedTableMetadata) {
        try {
            final RerankResultsResponse response = rerankingService.rerankResults(
                    authCtx, projectKey, query, datasetsMetadata, indexedTableMetadata, conversationId);
            if (response == null || !response.ok || response.results == null || response.results.isEmpty()) {
                // A null response gives a null error, so the caller falls back to Lucene order. A
                // non-ok response passes on its error, and a non-null error makes the caller
                // throw.
                return new RerankOutcome(List.of(), response == null ? null : response.error);
            }

            final Map<String, JsonObject> datasetCandidates = new HashMap<>();
            for (DatasetMetadata dataset : datasetsMetadata) {
                // The key joins project key and dataset name with a newline, so the same dataset
                // name in two projects stays distinct. toCandidateJson builds the same key, and
                // the two must stay in step. If two candidates share a key, the later one replaces
                // the earlier.
                datasetCandidates.put(dataset.projectKey + "\n" + dataset.datasetName, JSON.toJsonElement(dataset).getAsJsonObject());
            }
            final Map<String, JsonObject> tableCandidates = new HashMap<>();
            for (IndexedTableMetadata table : indexedTableMetadata) {
                tableCandidates.put(table.id, JSON.toJsonElement(table).getAsJsonObject());
            }

            // Stream sorting is stable here, so entries with equal newRank keep the reranker's
            // order. For example, ranks 3, 1, 2 come out as 1, 2, 3.
            final List<JsonObject> orderedResults = response.results.stream()
                    .filter(result -> result != null && result.isRelevant)
                    .sorted(Comparator.comparingInt(result -> result.newRank))
                    .map(result -> toCandidateJson(result, datasetCandidates, tableCandidates))
                    .filter(Objects::nonNull)
                    .toList();
            return new RerankOutcome(orderedResults, null);
        } catch (Exception e) {
            logger.warn("Failed to rerank Cobuild AI-search results conversationId=" + conversationId, e);
            // This message becomes the outcome's error, which makes orderedResults and therefore
            // search throw.
            return new RerankOutcome(List.of(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Outcome of reranking. A non-null error means failure. An empty results list with a null
     * error means nothing usable was ranked, and the caller then uses fallback order.
     */
    public static final class RerankOutcome {
        public final List<JsonObject> results;
        @javax.annotation.Nullable
        public final String error;

        RerankOutcome(List<JsonObject> results, @javax.annotation.Nullable String error) {
            this.results = results;
            this.error = error;
        }
    }

    /**
     * Returns the candidate JSON built from the Lucene metadata, not data from the reranker
     * itself. It returns null for unmatched keys and for result types other than dataset or table,
     * and the caller filters those nulls out.
     */
    @javax.annotation.Nullable
    private static JsonObject toCandidateJson(RerankedResult result,
            Map<String, JsonObject> datasetCandidates,
            Map<String, JsonObject> tableCandidates) {
        if (result instanceof RerankedDatasetResult datasetResult) {
            return datasetCandidates.get(datasetResult.projectKey + "\n" + datasetResult.datasetName);
        }
        if (result instanceof RerankedTableResult tableResult) {
            return tableCandidates.get(tableResult.tableId);
        }
        return null;
    }

    /**
     * Serializes each candidate to a JSON object with no filtering or reordering.
     */
    private static List<JsonObject> fallbackResults(
            List<DatasetMetadata> datasetsMetadata,
            List<IndexedTableMetadata> indexedTableMetadata) {
        final List<JsonObject> results = new ArrayList<>();
        datasetsMetadata.stream()
                .map(dataset -> JSON.toJsonElement(dataset).getAsJsonObject())
                .forEach(results::add);
        indexedTableMetadata.stream()
                .map(table -> JSON.toJsonElement(table).getAsJsonObject())
                .forEach(results::add);
        return results;
    }

    /**
     * Examples: null gives 10, 0 or -5 give 1, 12 stays 12, and 100 gives 25.
     */
    private static int normalizeLimit(@Nullable Integer limit) {
        if (limit == null) {
            return DEFAULT_LIMIT;
        }
        return Math.max(1, Math.min(limit, MAX_PUBLIC_LIMIT));
    }

    /**
     * Attempt 1 gives 50, attempt 2 gives 100, and attempt 3 or any later attempt gives 200.
     */
    private static int searchLimit(int attempt) {
        return switch (attempt) {
            case 1 -> 50;
            case 2 -> 100;
            default -> 200;
        };
    }

    /**
     * Blank error strings count as missing, so the default message is used.
     */
    private static String extractErrorMessage(@Nullable AugmentQueryResponse response, String defaultMessage) {
        if (response != null && response.error != null && !response.error.isBlank()) {
            return response.error;
        }
        return defaultMessage;
    }

    /**
     * Attempt 1 sends the query unchanged. Later attempts append the broadening instructions after
     * a blank line.
     */
    static String buildAugmentationQuery(String query, int attempt) {
        final String retryInstructions = retryInstructions(attempt);
        if (retryInstructions.isBlank()) {
            return query;
        }
        return query + "\n\n" + retryInstructions;
    }

    /**
     * Attempts up to 1 add nothing. Attempt 2 asks for moderate broadening. Attempt 3 and beyond
     * ask to drop weak filters too, while forbidding an empty payload.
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

    private static CobuildGatewayChatRequest.Message systemMessage(String content) {
        final var message = new CobuildGatewayChatRequest.Message();
        message.role = "system";
        // The content is stored as a JSON element wrapping the string, not as a raw Java string.
        message.content = JSON.toJsonElement(content);
        return message;
    }

    private static CobuildGatewayChatRequest.Message userMessage(String content) {
        final var message = new CobuildGatewayChatRequest.Message();
        message.role = "user";
        message.content = JSON.toJsonElement(content);
        return message;
    }

    /**
     * Returns ok=false with a distinct message for a null response, blank text, or JSON that fails
     * to parse. On success it fills both the reformulation and the keyword payload. Of these,
     * search checks only ok and extractedKeywords.
     */
    private static AugmentQueryResponse parseAugmentationResponse(CobuildGatewayChatResponse gatewayResponse) {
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
            final AugmentQueryResponse response = new AugmentQueryResponse();
            response.ok = true;
            response.reformulation = new QueryReformulationResponse();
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
     * Copies every field and replaces null lists with empty immutable lists, so every list field
     * on the result is non-null. isInDataCollection and isPartitioned stay nullable Booleans, so
     * an absent value remains null rather than becoming false.
     */
    private static KeywordExtractionResponse toKeywordExtractionResponse(GatewayKeywordExtractionResponse parsed) {
        KeywordExtractionResponse response = new KeywordExtractionResponse();
        response.datasetNames = defaultKeywords(parsed.datasetNames);
        response.columnNames = defaultKeywords(parsed.columnNames);
        response.tags = defaultKeywords(parsed.tags);
        response.projectKeys = defaultKeywords(parsed.projectKeys);
        response.dataStewards = defaultKeywords(parsed.dataStewards);
        response.descriptionKeywords = defaultKeywords(parsed.descriptionKeywords);
        response.isInDataCollection = parsed.isInDataCollection;
        response.isPartitioned = parsed.isPartitioned;
        response.type = defaultStrings(parsed.type);
        response.datasetTypes = defaultStrings(parsed.datasetTypes);
        response.catalogNames = defaultStrings(parsed.catalogNames);
        response.connectionNames = defaultStrings(parsed.connectionNames);
        response.connectionTypes = defaultStrings(parsed.connectionTypes);
        response.schemaNames = defaultStrings(parsed.schemaNames);
        response.excludedDatasetNames = defaultStrings(parsed.excludedDatasetNames);
        response.excludedDatasetTypes = defaultStrings(parsed.excludedDatasetTypes);
        response.excludedCatalogNames = defaultStrings(parsed.excludedCatalogNames);
        response.excludedConnectionNames = defaultStrings(parsed.excludedConnectionNames);
        response.excludedConnectionTypes = defaultStrings(parsed.excludedConnectionTypes);
        response.excludedSchemaNames = defaultStrings(parsed.excludedSchemaNames);
        response.excludedTags = defaultStrings(parsed.excludedTags);
        response.excludedProjectKeys = defaultStrings(parsed.excludedProjectKeys);
        response.excludedDataStewards = defaultStrings(parsed.excludedDataStewards);
        return response;
    }

    /**
     * Returns the model's own list when it is present, not a copy.
     */
    private static List<LuceneKeyword> defaultKeywords(@Nullable List<LuceneKeyword> keywords) {
        return keywords == null ? List.of() : keywords;
    }

    private static List<String> defaultStrings(@Nullable List<String> values) {
        return values == null ? List.of() : values;
    }

    /**
     * Built from GatewayKeywordExtractionResponse on every call, so adding, renaming or removing a
     * field there changes the schema the model must follow.
     */
    static JsonObject augmentationResponseSchema() {
        return JsonSchemaGenerator.generateSchema(GatewayKeywordExtractionResponse.class, false);
    }

    /**
     * Parse target and schema source for the model's reply. Its field names must match the bucket
     * names used in AUGMENT_QUERY_SYSTEM_PROMPT, such as datasetNames and excludedProjectKeys.
     */
    static final class GatewayKeywordExtractionResponse {
        public boolean isValidSearch;
        public String reformulatedQuery;
        public List<LuceneKeyword> datasetNames;
        public List<LuceneKeyword> columnNames;
        public List<LuceneKeyword> tags;
        public List<LuceneKeyword> projectKeys;
        public List<LuceneKeyword> dataStewards;
        public List<LuceneKeyword> descriptionKeywords;
        /**
         * Nullable Booleans keep three states: true, false, or not requested.
         */
        @Nullable
        public Boolean isInDataCollection;
        @Nullable
        public Boolean isPartitioned;
        @Nullable
        public List<String> type;
        public List<String> datasetTypes;
        public List<String> catalogNames;
        public List<String> connectionNames;
        public List<String> connectionTypes;
        public List<String> schemaNames;
        public List<String> excludedDatasetNames;
        public List<String> excludedDatasetTypes;
        public List<String> excludedCatalogNames;
        public List<String> excludedConnectionNames;
        public List<String> excludedConnectionTypes;
        public List<String> excludedSchemaNames;
        public List<String> excludedTags;
        public List<String> excludedProjectKeys;
        public List<String> excludedDataStewards;
    }
}
