/*
 * Runs an AI-assisted catalog search: a chat gateway turns the user's request into keyword
 * buckets, those become a Lucene query restricted to the searched object types (datasets only when
 * SQL-backed), and the hits are turned into JSON metadata candidates. search() fetches facets
 * once, then repeats augmentation and catalog search for up to three attempts, keeping the largest
 * candidate list. The reranking service then reorders and filters those candidates, and a stable
 * sort moves data-collection items first and workspace items second before cutting to the limit.
 * buildCandidates holds a read transaction while it looks up datasets and data collections.
 */
package com.daltetra.dip.server.cobuild.tools.search;

import com.daltetra.dip.aigenerations.AISemanticSearchQueryAugmentationService;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datacollections.DataCollectionsByItem;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.semanticsearch.ItemMetadata;
import com.daltetra.dip.semanticsearch.ItemMetadataService;
import com.daltetra.dip.semanticsearch.SemanticSearchFacets;
import com.daltetra.dip.semanticsearch.SemanticSearchService;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchNoDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CoaskCatalogAISearchService {

    /**
     * Index names of the seven searched types. They are used for facet retrieval, query building
     * and the type filter, and to drop hits of any other type in both buildCandidates and
     * toCandidate; the dataset entry is further narrowed to SQL datasets by buildSqlDatasetFilter.
     */
    static final Set<String> SEARCH_TYPES = Set.of(
        IndexableType.DATASET.index(),
        IndexableType.DASHBOARD.index(),
        IndexableType.INSIGHT.index(),
        IndexableType.ARTICLE.index(),
        IndexableType.SEMANTIC_MODEL.index(),
        IndexableType.WORKSPACE.index(),
        IndexableType.DATA_COLLECTION.index()
    );

    private static final int DEFAULT_LIMIT = 10;
    /**
     * normalizeLimit clamps the requested count into 1..MAX_LIMIT, and DEFAULT_LIMIT applies only
     * when no limit is given.
     */
    private static final int MAX_LIMIT = 100;
    private static final int MAX_SEARCH_ATTEMPTS = 3;
    /**
     * Sent as the first system message of every augmentation request; the JSON shape it asks for
     * is also enforced by the response schema set in augmentQueryForTypes.
     */
    private static final String AUGMENT_QUERY_SYSTEM_PROMPT = """
        You are a Keyword Extraction and Query Decomposition Agent for a Lucene-based DSS catalog search engine.

        Goal:
        - Analyze the request and return a single JSON object matching the provided schema.
        - Do not output explanations, markdown, code fences, or prose outside JSON.

        Instructions:
        - Generate a clear natural-language `reformulatedQuery` that captures the search intent.
        - Extract high-recall metadata keyword buckets for Lucene search.
        - Break compound concepts into atomic business terms unless they are proper nouns.
        - Assign a `boost` to each keyword in `names`, `columnNames`, `tags`, `projectKeys`, `dataStewards`, and `descriptionKeywords`.
        - Keep keywords business-specific; avoid generic terms such as dataset, dashboard, insight, data, project, object, and similar UI vocabulary.
        - Populate exclusion fields only when the request explicitly excludes something.
        - Never infer project scoping from DSS context alone; only populate `projectKeys` or `excludedProjectKeys` when the request explicitly includes or excludes a project.
        - Only populate `type`, `isInDataCollection`, and `isPartitioned` when explicitly requested.
        - Valid `type` values are `dataset`, `dashboard`, `insight`, `article`, `semantic_model`, `workspace`, and `data_collection`.
        - Dataset results must be SQL datasets.
        - Articles can be searched by their name, description, tags, and content.
        - Semantic models can be searched by their entities, attributes, metrics, filters, source datasets, names, descriptions, and tags.
        - Workspaces can be searched by their name, description, tags, and the names of their contained objects.
        - Data collections can be searched by their name, description, and tags.
        - When the request is not in English, produce synonyms in the request language and their English translations.
        """;

    /**
     * Only rerankAndPrioritize uses this service, and any failure it raises falls back to the
     * catalog ordering.
     */
    @Autowired
    private CoaskSearchResultRerankingService rerankingService;

    @Autowired
    private IInternalDataCatalogService internalDataCatalogService;

    @Autowired
    private SemanticSearchService semanticSearchService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private DataCollectionsService dataCollectionsService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private ItemMetadataService itemMetadataService;

    /**
     * Carries the keyword-extraction chat call made by augmentQueryForTypes once per attempt.
     */
    @Autowired
    private ChatGatewayClient gatewayClient;

    /**
     * Returns at most the normalized limit of JSON items. A facet retrieval failure is thrown
     * before any model call is made, with the full cause chain in the message.
     */
    public JsonArray search(
            final DSSAuthCtx authCtx,
            final String projectKey,
            final String conversationId,
            final String query,
            @Nullable final Integer limit) {
        int normalizedLimit = normalizeLimit(limit);
        final SemanticSearchFacets facets;
        try {
            // Facets are fetched once and reused by every attempt, where they are serialized into
            // the prompt as the exact values the model may pick.
            facets = SemanticSearchFacets.fromLucene(internalDataCatalogService.getAllFacetsForTypes(authCtx, SEARCH_TYPES));
        } catch (Exception e) {
            throw new RuntimeException("Facet retrieval failed: " + ExceptionUtils.getMessageWithCauses(e), e);
        }

        // Replaced only by a strictly larger attempt result, so on a tie the earlier attempt's
        // list is kept: attempts giving 2 and then 2 candidates keep the first list.
        List<Candidate> candidates = List.of();
        // Each attempt asks the model again and passes the attempt number into the augmentation
        // prompt. The largest candidate list seen so far is kept. A search failure on an earlier
        // attempt is swallowed and retried, and a failure on the final attempt throws only when no
        // earlier attempt produced candidates.
        for (int attempt = 1; attempt <= MAX_SEARCH_ATTEMPTS; attempt++) {
            AISemanticSearchQueryAugmentationService.AugmentQueryResponse augmentation =
                augmentQueryForTypes(
                    authCtx,
                    projectKey,
                    query,
                    facets,
                    attempt,
                    AUGMENT_QUERY_SYSTEM_PROMPT,
                    SEARCH_TYPES);
            // augmentQueryForTypes does not throw; it reports failure as ok=false. A failed
            // augmentation is retried while attempts remain, and ends the search only when the
            // final attempt fails with no candidates collected.
            if (augmentation == null || !augmentation.ok || augmentation.extractedKeywords == null) {
                // With attempts left, a failed augmentation just moves on; on the last attempt it
                // also moves on (ending the loop) when an earlier attempt found candidates, which
                // are then reranked.
                if (attempt < MAX_SEARCH_ATTEMPTS || !candidates.isEmpty()) {
                    continue;
                }
                // The model-side error text is reported when it is present; otherwise a generic
                // message is used.
                throw new RuntimeException(augmentation != null && !StringUtils.isBlank(augmentation.error) ? augmentation.error : "Keyword extraction failed.");
            }

            try {
                List<Candidate> attemptCandidates = searchCatalog(authCtx, normalizedLimit, augmentation);
                if (attemptCandidates.size() > candidates.size()) {
                    candidates = attemptCandidates;
                }
                // The threshold is checked against this attempt's own count, not the best so far:
                // attempts returning 2, 1 and 0 candidates run all three times and return the
                // first attempt's 2.
                if (attemptCandidates.size() >= 3 || attempt == MAX_SEARCH_ATTEMPTS) {
                    // Enough results found, or no attempts left.
                    break;
                }
            } catch (Exception e) {
                if (attempt == MAX_SEARCH_ATTEMPTS && candidates.isEmpty()) {
                    throw new RuntimeException("Catalog search failed: " + ExceptionUtils.getMessageWithCauses(e), e);
                }
            }
        }
        // Reached even with an empty list, in which case the reranker is still called, with no
        // items.
        return rerankAndPrioritize(authCtx, projectKey, conversationId, query, normalizedLimit, candidates);
    }

    /**
     * A keyword query that can match nothing returns an empty list without querying the catalog;
     * exceptions from query building or the search propagate to search(), where they count as a
     * failed attempt.
     */
    @VisibleForTesting
    List<Candidate> searchCatalog(
            final DSSAuthCtx authCtx,
            final int limit,
            final AISemanticSearchQueryAugmentationService.AugmentQueryResponse augmentation) throws Exception {
        Query luceneQuery = buildCoaskLuceneQuery(augmentation);
        if (luceneQuery instanceof MatchNoDocsQuery) {
            return List.of();
        }
        // Retrieves three times the requested count so that hits dropped later (wrong type, failed
        // metadata, judged irrelevant by the reranker) still leave enough results: a limit of 10
        // asks for 30, capped at the catalog's MAX_RESULTS.
        int retrievalLimit = Math.min(
                IInternalDataCatalogService.MAX_RESULTS,
                Math.max(limit, limit * 3));
        // Grouping is requested; buildCandidates passes the returned hits, and groupedHits reads
        // any grouped inner hits from each hit's _aggs.
        LuceneResponseWrapper response = internalDataCatalogService.searchNoHighlight(
            luceneQuery,
            Collections.emptyMap(),
            authCtx,
            new IInternalDataCatalogService.Options(retrievalLimit, true, false, false).withGrouping(true));
        return buildCandidates(authCtx, response.hits);
    }

    /**
     * Never throws: any exception while building, sending or parsing the request is returned as
     * ok=false with the cause chain in error. Messages go in a fixed order: the caller's system
     * prompt, the allowed types, the facet values as JSON, and then the user query, which also
     * carries the attempt number.
     */
    public AISemanticSearchQueryAugmentationService.AugmentQueryResponse augmentQueryForTypes(
            final DSSAuthCtx authCtx,
            final String projectKey,
            final String query,
            final SemanticSearchFacets availableFacets,
            final int attempt,
            final String systemPrompt,
            final Set<String> supportedTypes) {
        try {
            CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(
                authCtx,
                CobuildGatewayChatRequest.UsagePurpose.LIGHT,
                "ai-search-query-augmentation");
            // The schema comes from CobuildAISearchService, the same class that parses the reply,
            // so the requested format and the parser share one definition.
            JsonObject responseSchema = CobuildAISearchService.augmentationResponseSchema();
            request.responseFormat = CobuildSearchResponseFormats.schemaBackedJson(responseSchema);
            request.messages.add(CobuildAISearchService.systemMessage(systemPrompt));
            request.messages.add(CobuildAISearchService.systemMessage(
                "Valid `type` values for this search: " + String.join(", ", supportedTypes) + "."));
            request.messages.add(CobuildAISearchService.systemMessage(
                "Available exact facet values:\n" + JSON.json(availableFacets)));
            request.messages.add(CobuildAISearchService.userMessage(
                CobuildAISearchService.buildAugmentationQuery(query, attempt)));

            CobuildGatewayChatResponse response = gatewayClient.chat(authCtx, projectKey, request);
            return CobuildAISearchService.parseAugmentationResponse(response);
        } catch (Exception e) {
            AISemanticSearchQueryAugmentationService.AugmentQueryResponse response = new AISemanticSearchQueryAugmentationService.AugmentQueryResponse();
            response.ok = false;
            response.error = "Failed to augment query via Cobuild search augment gateway: "
                + ExceptionUtils.getMessageWithCauses(e);
            return response;
        }
    }

    /**
     * The keyword query must match and decides the scoring, while the type filter only restricts
     * hits and adds no score. A MatchNoDocsQuery is returned unchanged so searchCatalog can skip
     * the search.
     */
    private Query buildCoaskLuceneQuery(final AISemanticSearchQueryAugmentationService.AugmentQueryResponse augmentation) throws Exception {
        Query keywordsQuery = semanticSearchService.buildLuceneQuery(
            augmentation.extractedKeywords,
            SEARCH_TYPES,
            true);
        if (keywordsQuery instanceof MatchNoDocsQuery) {
            return keywordsQuery;
        }
        return new BooleanQuery.Builder()
            .add(keywordsQuery, BooleanClause.Occur.MUST)
            .add(buildCoaskTypesFilter(), BooleanClause.Occur.FILTER)
            .build();
    }

    /**
     * Holds only SHOULD clauses, so a hit must match at least one of them: datasets pass only
     * through the SQL dataset clause, and every other searched type passes on its _type term.
     */
    private Query buildCoaskTypesFilter() throws Exception {
        BooleanQuery.Builder allowedTypes = new BooleanQuery.Builder();
        allowedTypes.add(buildSqlDatasetFilter(), BooleanClause.Occur.SHOULD);
        for (String type : SEARCH_TYPES) {
            if (!IndexableType.DATASET.index().equals(type)) {
                allowedTypes.add(new TermQuery(new Term("_type", type)), BooleanClause.Occur.SHOULD);
            }
        }
        return allowedTypes.build();
    }

    /**
     * Collects a type_raw clause for each registered dataset type that DatasetInspector classes as
     * SQL, then requires both the dataset _type and one of those types.
     */
    private Query buildSqlDatasetFilter() throws Exception {
        BooleanQuery.Builder sqlTypes = new BooleanQuery.Builder();
        for (final DatasetHandler.DatasetMeta<?, ?> datasetMeta : DatasetHandlerFactory.getAllMeta()) {
            if (DatasetInspector.isSQL(datasetMeta.getType())) {
                sqlTypes.add(internalDataCatalogService.buildQuery("type_raw", datasetMeta.getType(), 1.0f), BooleanClause.Occur.SHOULD);
            }
        }
        // With no SQL types registered, the dataset branch becomes MatchNoDocsQuery: datasets are
        // excluded, while the other types in the enclosing SHOULD filter still match.
        if (sqlTypes.build().clauses().isEmpty()) {
            return new MatchNoDocsQuery();
        }
        return new BooleanQuery.Builder()
            .add(new TermQuery(new Term("_type", IndexableType.DATASET.index())), BooleanClause.Occur.FILTER)
            .add(sqlTypes.build(), BooleanClause.Occur.FILTER)
            .build();
    }

    /**
     * One read transaction covers the dataset lookups and the data collection listing, which is
     * loaded once per call and shared by every hit. Hit order from the catalog is kept.
     */
    private List<Candidate> buildCandidates(final DSSAuthCtx authCtx, final List<LuceneResponseWrapper.Hit> hits) throws Exception {
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            DataCollectionsByItem dataCollectionsByItem = dataCollectionsService.listByItemNoThrowsUnsafe();
            List<Candidate> candidates = new ArrayList<>();
            for (LuceneResponseWrapper.Hit hit : hits) {
                if (!SEARCH_TYPES.contains(hit._type)) {
                    continue;
                }
                try {
                    Map<String, SerializedDataset> datasetsByMetadataKey = Map.of();
                    Map<String, String> dataStewardByDataset = Map.of();
                    // Only dataset hits load the stored dataset and its steward's display name;
                    // other types pass empty maps to the metadata builder.
                    if (IndexableType.DATASET.index().equals(hit._type)) {
                        DatasetLocUtils.DatasetLoc datasetLoc = new DatasetLocUtils.DatasetLoc(
                                (String) hit._source.get("projectKey"),
                                (String) hit._source.get("id"));
                        // An exception from this lookup or from the metadata build drops only the
                        // current hit, not the whole result.
                        SerializedDataset dataset = datasetsDAO.getMandatoryUnsafe(datasetLoc);
                        datasetsByMetadataKey = Map.of(ItemMetadata.metadataKey(hit), dataset);
                        dataStewardByDataset = Map.of(dataset.getFullName(), dataStewardDisplayName(dataset));
                    }
                    ItemMetadata.AbstractItemMetadata metadata = itemMetadataService.build(
                        authCtx,
                        hit,
                        datasetsByMetadataKey,
                        dataCollectionsByItem,
                        dataStewardByDataset);
                    Candidate candidate = toCandidate(hit, metadata);
                    if (candidate != null) {
                        candidates.add(candidate);
                    }
                } catch (Exception ignoredHit) {
                    // Non-blocking: skip hits whose metadata cannot be built.
                }
            }
            return candidates;
        }
    }

    /**
     * Falls back from display name to login to email, skipping blank values; when there is no
     * steward login or no user is found, the result is an empty string.
     */
    private String dataStewardDisplayName(final SerializedDataset dataset) throws IOException {
        String dataStewardLogin = DataStewardService.getDataStewardLoginOrDefault(dataset);
        PublicUser dataSteward = dataStewardLogin == null ? null : usersService.getPublicUser(dataStewardLogin);
        return dataSteward == null ? "" : StringUtils.defaultIfBlank(dataSteward.displayName, StringUtils.defaultIfBlank(dataSteward.login, dataSteward.email));
    }

    /**
     * Serializes the metadata into a JSON object, which becomes the candidate's item and is then
     * enriched by the overload below.
     */
    @VisibleForTesting
    static @Nullable Candidate toCandidate(final LuceneResponseWrapper.Hit hit, final ItemMetadata.AbstractItemMetadata metadata) {
        return toCandidate(hit, JSON.toJsonElement(metadata).getAsJsonObject());
    }

    /**
     * Returns null for a null hit or an unsupported type. The top hit and its grouped inner hits
     * are combined: the item counts as in a data collection if any of them is, and workspace keys
     * are gathered without duplicates, the top hit's key first. The item is modified in place:
     * isInDataCollection is added only when true, and workspaceKeys only when at least one key was
     * found.
     */
    @VisibleForTesting
    static @Nullable Candidate toCandidate(final LuceneResponseWrapper.Hit hit, final JsonObject item) {
        if (hit == null || !SEARCH_TYPES.contains(hit._type)) {
            return null;
        }

        List<LuceneResponseWrapper.InnerHit> groupedHits = groupedHits(hit).toList();
        boolean inDataCollection = isInDataCollection(hit._source)
            || groupedHits.stream().anyMatch(groupedHit -> isInDataCollection(groupedHit._source));
        LinkedHashSet<String> workspaceKeys = new LinkedHashSet<>();
        workspaceKey(hit._source).ifPresent(workspaceKeys::add);
        groupedHits.stream()
            .map(groupedHit -> groupedHit._source)
            .map(CoaskCatalogAISearchService::workspaceKey)
            .flatMap(Optional::stream)
            .forEach(workspaceKeys::add);

        if (inDataCollection) {
            item.addProperty("isInDataCollection", true);
        }
        if (!workspaceKeys.isEmpty()) {
            item.add("workspaceKeys", JSON.toJsonElement(workspaceKeys));
        }
        return new Candidate(item, inDataCollection, !workspaceKeys.isEmpty());
    }

    /**
     * A hit without _aggs yields nothing, and null groups or null hit lists inside _aggs are
     * skipped.
     */
    private static Stream<LuceneResponseWrapper.InnerHit> groupedHits(final LuceneResponseWrapper.Hit hit) {
        return hit._aggs == null ? Stream.empty() : hit._aggs.values().stream()
            .filter(Objects::nonNull)
            .map(group -> group.hits)
            .filter(Objects::nonNull)
            .flatMap(Collection::stream);
    }

    /**
     * Only a non-blank String counts as a key; any other value type, or a blank string, gives
     * empty.
     */
    private static Optional<String> workspaceKey(final Map<String, Object> source) {
        Object workspaceKey = source.get("workspaceKey");
        return workspaceKey instanceof String key && StringUtils.isNotBlank(key) ? Optional.of(key) : Optional.empty();
    }

    /**
     * Only a Boolean true counts; a string such as "true" does not.
     */
    private static boolean isTrue(@Nullable final Object value) {
        return value instanceof Boolean bool && bool;
    }

    /**
     * Either the boolean flag or a positive numDataCollections count marks the source as belonging
     * to a data collection.
     */
    private static boolean isInDataCollection(final Map<String, Object> source) {
        return isTrue(source.get("isInDataCollection")) || positiveNumber(source.get("numDataCollections"));
    }

    /**
     * intValue truncates, so a count of 0.5 becomes 0 and counts as not positive.
     */
    private static boolean positiveNumber(@Nullable Object value) {
        return value instanceof Number number && number.intValue() > 0;
    }

    /**
     * Starts from the catalog order. When the reranker answers ok with a non-empty list, that list
     * replaces the order: only results marked relevant are kept, sorted by newRank and mapped back
     * to candidates by identity. Candidates the reranker omits, and results matching no candidate,
     * are dropped. Example: with A, B and C, if the reranker returns C at rank 1 and A at rank 2
     * as relevant and B as irrelevant, the order becomes C, A.
     */
    private JsonArray rerankAndPrioritize(
            final DSSAuthCtx authCtx,
            final String projectKey,
            final String conversationId,
            final String query,
            final int limit,
            final List<Candidate> candidates) {
        List<Candidate> ordered = new ArrayList<>(candidates);
        try {
            SearchResultRerankingCommonService.RerankResultsResponse<CoaskSearchResultRerankingService.RerankedGenericResult> reranked =
                rerankingService.rerankResults(
                    authCtx,
                    projectKey,
                    query,
                    candidates.stream().map(Candidate::item).toList(),
                    conversationId);
            if (reranked != null && reranked.ok && reranked.results != null && !reranked.results.isEmpty()) {
                // If two candidates share an identity, the first one in catalog order is kept.
                Map<String, Candidate> byIdentity = candidates.stream()
                    .collect(Collectors.toMap(Candidate::identity, candidate -> candidate, (left, right) -> left));
                ordered = reranked.results.stream()
                    .filter(CoaskSearchResultRerankingService.RerankedGenericResult.class::isInstance)
                    .map(CoaskSearchResultRerankingService.RerankedGenericResult.class::cast)
                    .filter(result -> result.isRelevant)
                    .sorted(Comparator.comparingInt(result -> result.newRank))
                    .map(result -> byIdentity.get(identity(result.itemType, result.projectKey, result.itemId)))
                    .filter(Objects::nonNull)
                    .toList();
            }
        } catch (Exception ignored) {
            // Non-blocking: keep original ranking from catalog search.
        }

        // The curation sort runs after reranking and is stable, so the reranked order is kept
        // within each priority tier.
        ordered = prioritizeCurated(ordered);

        JsonArray results = new JsonArray();
        // The limit is applied after prioritizing, so curated items can push out higher-ranked
        // uncurated ones.
        ordered.stream().limit(limit).map(Candidate::item).forEach(results::add);
        return results;
    }

    /**
     * Examples: null gives 10, 0 gives 1, and 500 gives 100.
     */
    private static int normalizeLimit(@Nullable final Integer limit) {
        return limit == null ? DEFAULT_LIMIT : Math.max(1, Math.min(limit, MAX_LIMIT));
    }

    /**
     * Stream.sorted on a list stream is stable, so candidates of equal priority keep their
     * incoming order; the result is a new list.
     */
    @VisibleForTesting
    static List<Candidate> prioritizeCurated(final List<Candidate> candidates) {
        return candidates.stream()
            .sorted(Comparator.comparingInt(Candidate::curationPriority))
            .toList();
    }

    /**
     * Joins the parts with newlines and turns null parts into empty strings. The reranker's
     * itemType, projectKey and itemId must produce the same string as the item's type, projectKey
     * and id for a result to map back.
     */
    private static String identity(@Nullable final String type, @Nullable final String projectKey, @Nullable final String id) {
        return StringUtils.defaultString(type) + "\n" + StringUtils.defaultString(projectKey) + "\n" + StringUtils.defaultString(id);
    }

    /**
     * Pairs the JSON item returned to the caller with the two curation flags that toCandidate
     * derived from the hit and its grouped hits.
     */
    @VisibleForTesting
    record Candidate(JsonObject item, boolean inDataCollection, boolean inWorkspace) {
        /**
         * 0 for data-collection items, 1 for workspace-only items and 2 otherwise; an item that is
         * in both gets 0.
         */
        int curationPriority() {
            return inDataCollection ? 0 : inWorkspace ? 1 : 2;
        }

        /**
         * projectKey is optional because some items have none, in which case it adds an empty
         * part; type and id are read unconditionally.
         */
        String identity() {
            return CoaskCatalogAISearchService.identity(
                item.get("type").getAsString(),
                item.has("projectKey") ? item.get("projectKey").getAsString() : null,
                item.get("id").getAsString());
        }
    }

}
