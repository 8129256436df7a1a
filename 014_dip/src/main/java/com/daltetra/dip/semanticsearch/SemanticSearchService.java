/*
 * Runs an AI-assisted catalog search end to end. augmentQuery passes the facets the caller can see
 * to an augmentation service, and search checks licensing and starts a background future that
 * builds a Lucene query from the extracted included and excluded keywords. That future loads
 * datasets, stewards, collections and per-hit metadata under read transactions, then asks a
 * reranking service which hits are relevant. It then enriches the reranked assets, loads their
 * projects and runs explanation calls in parallel. Each step publishes partial results through an
 * atomic reference, so progress snapshots can show them before the final result returns.
 */
package com.daltetra.dip.semanticsearch;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.aigenerations.AISemanticSearchQueryAugmentationService;
import com.daltetra.dip.aigenerations.AISemanticSearchResultExplanationService;
import com.daltetra.dip.aigenerations.AISemanticSearchResultExplanationService.ExplainItemDetail;
import com.daltetra.dip.aigenerations.AISemanticSearchResultExplanationService.ExplanationSection;
import com.daltetra.dip.aigenerations.AISemanticSearchResultRerankingService;
import com.daltetra.dip.aigenerations.AISemanticSearchResultRerankingService.RerankResultsResponse;
import com.daltetra.dip.aigenerations.AISemanticSearchResultRerankingService.RerankedResult;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datacatalog.UIDataCatalog.AbstractProjectTaggableItemDetails;
import com.daltetra.dip.datacollections.DataCollectionsByItem;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgressStateSnapshot;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.semanticsearch.ItemMetadata.AbstractItemMetadata;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.catalog.LuceneIndexException;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService.Options;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BoostQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchAllDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchNoDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose collaborators are field-injected. Of its public entry points, only search
 * calls checkAllowedToUse directly; augmentQuery, queryLucene and the buildLuceneQuery overloads
 * run without that check in this class.
 */
@Service
public class SemanticSearchService {
    @Autowired private FutureService futureService;
    @Autowired private LicenseStatusService licenseStatusService;
    @Autowired private TransactionService transactionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ProjectsDAO projectsDAO;
    @Autowired private DataCollectionsService dataCollectionsService;
    @Autowired private ItemMetadataService itemMetadataService;
    @Autowired private AISemanticSearchQueryAugmentationService queryAugmentationService;
    @Autowired private AISemanticSearchResultExplanationService explanationService;
    @Autowired private AISemanticSearchResultRerankingService rerankingService;
    @Autowired private IInternalDataCatalogService internalDataCatalogService;
    @Autowired private UsersService usersService;

    /**
     * Enumerates the item kinds this search covers, each tied to the index type string that
     * IndexableType gives it. The set built from it bounds the _type filter and the facet lookup,
     * and enrichAssets switches over it to choose a detail getter. WORKSPACE and ARTICLE are not
     * members, so the clauses that depend on them only appear when a caller passes its own type
     * set.
     */
    public enum SupportedTypes {
        DATASET(IndexableType.DATASET.index()),
        TABLE(IndexableType.TABLE.index()),
        AGENT(IndexableType.AGENT.index()),
        AGENT_TOOL(IndexableType.AGENT_TOOL.index()),
        SEMANTIC_MODEL(IndexableType.SEMANTIC_MODEL.index()),
        SAVED_MODEL(IndexableType.SAVED_MODEL.index()),
        FINE_TUNED_MODEL(IndexableType.FINE_TUNED_MODEL.index()),
        MANAGED_FOLDER(IndexableType.MANAGED_FOLDER.index()),
        AGENT_SKILL(IndexableType.AGENT_SKILL.index()),
        KNOWLEDGE_BANK(IndexableType.KNOWLEDGE_BANK.index());

        /**
         * Value compared against the _type of Lucene hits and against RerankedResult.type.
         */
        private final String indexType;

        SupportedTypes(String indexType) {
            this.indexType = indexType;
        }

        public String getIndexType() {
            return indexType;
        }

        /**
         * Scans the values one by one and compares with equals, so a null or unknown string
         * matches nothing and throws IllegalArgumentException. enrichAssets catches that
         * exception, so an unrecognised reranked type there is only logged and skipped.
         */
        public static SupportedTypes fromIndexType(String indexType) {
            for (SupportedTypes item : SupportedTypes.values()) {
                if (item.getIndexType().equals(indexType)) {
                    return item;
                }
            }
            throw new IllegalArgumentException("Unsupported type: " + indexType);
        }
    }

    /**
     * A LinkedHashSet keeps enum declaration order, so buildTypeQuery adds its _type clauses in
     * that order. This set is the default type scope for buildLuceneQuery and the scope for the
     * facet lookup.
     */
    private final Set<String> SUPPORTED_TYPES_SET = Arrays.stream(SupportedTypes.values())
            .map(SupportedTypes::getIndexType)
            .collect(Collectors.toCollection(LinkedHashSet::new));

    /**
     * Checks run in a fixed order: a null or community licensing status fails with
     * IllegalArgumentException before the general settings are read. Only then does a disabled
     * semantic search assistant fail with IllegalStateException.
     */
    public static void checkAllowedToUse(LicenseStatusService.LicensingStatus licensingStatus) {
        if (licensingStatus == null || licensingStatus.community) {
            throw new IllegalArgumentException("AI services are not available with Daltetra Free Edition");
        }
        GeneralSettingsDAO.AIDrivenAnalyticsSettings aiDrivenAnalyticsSettings =
                ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().aiDrivenAnalyticsSettings;
        if (!aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.SEMANTIC_SEARCH_ASSISTANT)) {
            throw new IllegalStateException("AI Search is disabled");
        }
    }

    /**
     * Collects every facet for the supported types as seen by this caller. It copies only the
     * typeRaw, catalog, connection, connectionType and schema lists into a fresh
     * SemanticSearchFacets, so the augmentation service is offered just those values to choose
     * keywords from. previousMessages must be non-null because its size is logged before any other
     * work.
     */
    public FutureResponse<AISemanticSearchQueryAugmentationService.AugmentQueryResponse> augmentQuery(AuthCtx authCtx,
                                                                                                      String query,
                                                                                                      List<SemanticSearchMessage> previousMessages,
                                                                                                      @Nullable CobuildLanguage previousLanguage,
                                                                                   String conversationId) throws Exception {
        logger.infoV("Received request to augment query. ConversationId: [%s], Query: [%s], Previous messages count: [%d]",
                conversationId, query, previousMessages.size());
        SemanticSearchFacets allAvailableFacets = getAllAvailableFacets(authCtx);
        SemanticSearchFacets availableFacets = new SemanticSearchFacets();
        availableFacets.typeRaw = allAvailableFacets.typeRaw;
        availableFacets.catalog = allAvailableFacets.catalog;
        availableFacets.connection = allAvailableFacets.connection;
        availableFacets.connectionType = allAvailableFacets.connectionType;
        availableFacets.schema = allAvailableFacets.schema;
        return queryAugmentationService.augmentQuery(authCtx, query, availableFacets, previousMessages, previousLanguage, conversationId);
    }

    /**
     * Validation happens in the calling thread before anything is queued: a null language throws
     * NullPointerException and an autodetect language throws IllegalArgumentException, both ahead
     * of the licence check. The actual work then runs in SearchFutureThread, and the anonymous
     * TypeToken subclass captures the generic FutureResponse type at runtime for Gson.
     */
    public FutureResponse<SemanticSearchResults> search(AuthCtx authCtx, String query, String conversationId,
                                                        AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords, Map<String, List<String>> facets,
                                                        CobuildLanguage queryLanguage) throws Exception {
        Objects.requireNonNull(queryLanguage, "AI Search query language is required");
        if (queryLanguage.isAutodetect()) {
            throw new IllegalArgumentException("AI Search requires a concrete query language");
        }
        logger.infoV("Received request to search. ConversationId: [%s], Query: [%s], Facets: [%s]",
                conversationId, query, facets);
        checkAllowedToUse(licenseStatusService.getLicensingStatus());
        return futureService.runFuture(new SearchFutureThread(authCtx, query, conversationId, extractedKeywords, facets, queryLanguage), 0, new TypeToken<FutureResponse<SemanticSearchResults>>() {
        });
    }

    /**
     * Copies the facets into a new HashMap so the caller's map is not changed, then sets
     * workspaceKey and workspaceName to empty lists whatever the caller sent. A null facets map
     * fails in the HashMap constructor. The query comes from the default buildLuceneQuery
     * overload, so it is scoped to SUPPORTED_TYPES_SET, and results are requested with grouping
     * enabled.
     */
    public LuceneResponseWrapper queryLucene(
            AuthCtx authCtx,
            AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords,
            Map<String, List<String>> facets) throws IOException, DKUSecurityException, LuceneIndexException {
        Map<String, List<String>> sanitizedFacets = new HashMap<>(facets);
        sanitizedFacets.put("workspaceKey", List.of());
        sanitizedFacets.put("workspaceName", List.of());

        return internalDataCatalogService.searchNoHighlight(
                buildLuceneQuery(extractedKeywords),
                sanitizedFacets,
                authCtx,
                new Options(IInternalDataCatalogService.MAX_RESULTS, true, false, false)
                        .withGrouping(true)
        );
    }

    /**
     * Limits the facet lookup to SUPPORTED_TYPES_SET and converts the raw field-to-values map into
     * SemanticSearchFacets.
     */
    private SemanticSearchFacets getAllAvailableFacets(AuthCtx authCtx) throws Exception {
        Map<String, List<String>> allAvailableFacets =
                internalDataCatalogService.getAllFacetsForTypes(authCtx, SUPPORTED_TYPES_SET);
        return SemanticSearchFacets.fromLucene(allAvailableFacets);
    }

    /**
     * Uses the default type scope and leaves out the agent UI fields.
     */
    public Query buildLuceneQuery(AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords) {
        return buildLuceneQuery(extractedKeywords, SUPPORTED_TYPES_SET, false);
    }

    /**
     * Uses a caller-chosen type scope and leaves out the agent UI fields.
     */
    public Query buildLuceneQuery(AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords,
                                  Set<String> supportedTypes) {
        return buildLuceneQuery(extractedKeywords, supportedTypes, false);
    }

    /**
     * Picks one of three shapes. With no inclusions and no exclusions the result is
     * MatchNoDocsQuery. With inclusions only, the result requires both the type filter and the
     * inclusions. With any exclusions, the type filter is required and two optional clauses are
     * added: inclusions without any excluded match at full weight, and inclusions with an excluded
     * match at 0.01 weight. For example, an inclusion clause scoring 4.0 adds 4.0 for an item that
     * avoids every exclusion but 0.04 for one that hits an exclusion, so excluded items sort far
     * down instead of being filtered out by a MUST_NOT at top level.
     */
    public Query buildLuceneQuery(AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords,
                                  Set<String> supportedTypes,
                                  boolean useAgentUiFields) {
        boolean hasAtLeastOneInclusion = hasAtLeastOneInclusion(extractedKeywords);
        boolean hasAtLeastOneExclusion = hasAtLeastOneExclusion(extractedKeywords);
        logger.debugV("Building Lucene query. AI Inclusions found: %b, AI Exclusions found: %b", hasAtLeastOneInclusion, hasAtLeastOneExclusion);
        if (!hasAtLeastOneInclusion && !hasAtLeastOneExclusion) {
            logger.info("No keywords extracted; returning MatchNoDocsQuery");
            return new MatchNoDocsQuery();
        }
        // When only exclusions were extracted, MatchAllDocsQuery takes the inclusions role, so the
        // type filter decides which kinds are eligible and the exclusions only change the ranking.
        Query inclusionsQuery = hasAtLeastOneInclusion ? buildInclusionsQuery(extractedKeywords, supportedTypes, useAgentUiFields) : new MatchAllDocsQuery();
        if (!hasAtLeastOneExclusion) {
            BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
            finalQuery.add(buildTypeQuery(supportedTypes), BooleanClause.Occur.MUST);
            finalQuery.add(inclusionsQuery, BooleanClause.Occur.MUST);
            logger.infoV("Built inclusion-only Lucene query: %s", finalQuery.build().toString());
            return finalQuery.build();
        }
        Query exclusionQuery = buildExclusionsQuery(extractedKeywords);
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        BooleanQuery.Builder matchWithoutExcluded = new BooleanQuery.Builder();
        matchWithoutExcluded.add(inclusionsQuery, BooleanClause.Occur.MUST);
        matchWithoutExcluded.add(exclusionQuery, BooleanClause.Occur.MUST_NOT);
        BooleanQuery.Builder matchWithExcluded = new BooleanQuery.Builder();
        matchWithExcluded.add(inclusionsQuery, BooleanClause.Occur.MUST);
        matchWithExcluded.add(exclusionQuery, BooleanClause.Occur.MUST);
        finalQuery.add(buildTypeQuery(supportedTypes), BooleanClause.Occur.MUST);
        finalQuery.add(matchWithoutExcluded.build(), BooleanClause.Occur.SHOULD);
        // The 0.01 factor multiplies the score of the whole with-excluded branch, including its
        // inclusion part.
        finalQuery.add(new BoostQuery(matchWithExcluded.build(), 0.01f), BooleanClause.Occur.SHOULD);
        logger.infoV("Built Lucene query (with exclusions/boosts): %s", finalQuery.build().toString());
        return finalQuery.build();
    }

    /**
     * Every list field is dereferenced directly, so the extraction response must provide non-null
     * lists; only type is null-checked. The two Boolean flags count when they are non-null, so
     * isPartitioned set to false still counts as an inclusion and yields a partitioned:false
     * clause.
     */
    private boolean hasAtLeastOneInclusion(AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords) {
        return !extractedKeywords.catalogNames.isEmpty() ||
                !extractedKeywords.connectionNames.isEmpty() ||
                !extractedKeywords.connectionTypes.isEmpty() ||
                !extractedKeywords.schemaNames.isEmpty() ||
                !extractedKeywords.typeRaw.isEmpty() ||
                !extractedKeywords.names.isEmpty() ||
                !extractedKeywords.columnNames.isEmpty() ||
                !extractedKeywords.tags.isEmpty() ||
                !extractedKeywords.projectKeys.isEmpty() ||
                !extractedKeywords.dataStewards.isEmpty() ||
                !extractedKeywords.descriptionKeywords.isEmpty() ||
                (extractedKeywords.type != null && !extractedKeywords.type.isEmpty()) ||
                extractedKeywords.isInDataCollection != null ||
                extractedKeywords.isPartitioned != null;
    }

    /**
     * Covers only the excluded lists that buildExclusionsQuery reads. Column names and description
     * keywords have no excluded counterpart, so they never trigger the exclusion branch.
     */
    private boolean hasAtLeastOneExclusion(AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords) {
        return !extractedKeywords.excludedCatalogNames.isEmpty() ||
                !extractedKeywords.excludedConnectionNames.isEmpty() ||
                !extractedKeywords.excludedConnectionTypes.isEmpty() ||
                !extractedKeywords.excludedSchemaNames.isEmpty() ||
                !extractedKeywords.excludedTypeRaw.isEmpty() ||
                !extractedKeywords.excludedNames.isEmpty() ||
                !extractedKeywords.excludedTags.isEmpty() ||
                !extractedKeywords.excludedProjectKeys.isEmpty() ||
                !extractedKeywords.excludedDataStewards.isEmpty();
    }

    /**
     * Each non-empty keyword group adds one or more SHOULD clauses to a single BooleanQuery, so an
     * item matching several groups accumulates score and matching any one group is enough. Boosts
     * weight the fields: names 5, workspace object names 4, tags and stewards 2, columns and
     * project 1.5, and each description field 2/3. Exact-value groups such as catalog, connection,
     * schema and type_raw go through buildQueryFromStrings at boost 1, while the others use
     * per-keyword boosts from the extraction.
     */
    private Query buildInclusionsQuery(AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords,
                                       Set<String> supportedTypes,
                                       boolean useAgentUiFields) {
        BooleanQuery.Builder inclusionsQueryBuilder = new BooleanQuery.Builder();
        if (!extractedKeywords.catalogNames.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromStrings(extractedKeywords.catalogNames, "catalog.raw", 1.0f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.connectionNames.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromStrings(extractedKeywords.connectionNames, "connection.raw", 1.0f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.connectionTypes.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromStrings(extractedKeywords.connectionTypes, "connectionType", 1.0f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.schemaNames.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromStrings(extractedKeywords.schemaNames, "schema.raw", 1.0f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.typeRaw.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromStrings(extractedKeywords.typeRaw, "type_raw", 1.0f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.names.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.names, "name", 5.0f),
                    BooleanClause.Occur.SHOULD);
            // Reached only when the caller's type set includes WORKSPACE, which the default set
            // never does.
            if (supportedTypes.contains(IndexableType.WORKSPACE.index())) {
                inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.names, "workspaceObjectNames", 4.0f),
                        BooleanClause.Occur.SHOULD);
            }
            // Article bodies live in the text field, so names are also matched there at a lower
            // weight of 2 when articles are in scope.
            if (supportedTypes.contains(IndexableType.ARTICLE.index())) {
                inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.names, "text", 2.0f),
                        BooleanClause.Occur.SHOULD);
            }
            // Semantic model entity fields are added only for agent UI callers. addIfNotEmpty
            // drops a group whose every keyword failed to build, so a failed group adds no clause
            // at all.
            if (useAgentUiFields && supportedTypes.contains(IndexableType.SEMANTIC_MODEL.index())) {
                addIfNotEmpty(inclusionsQueryBuilder, buildQueryFromLuceneKeywords(extractedKeywords.names, "entities.name", 5.0f));
                addIfNotEmpty(inclusionsQueryBuilder, buildQueryFromLuceneKeywords(extractedKeywords.names, "entities.objects.name", 5.0f));
                addIfNotEmpty(inclusionsQueryBuilder, buildQueryFromLuceneKeywords(extractedKeywords.names, "entities.datasetRef", 2.5f));
            }
        }
        if (!extractedKeywords.columnNames.isEmpty()) {
            // Column names are matched on both the analysed and the .raw field, each at 1.5, so an
            // exact raw match scores on both clauses.
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.columnNames, "columns.name", 1.5f),
                    BooleanClause.Occur.SHOULD);
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.columnNames, "columns.name.raw", 1.5f),
                    BooleanClause.Occur.SHOULD);
            if (useAgentUiFields && supportedTypes.contains(IndexableType.SEMANTIC_MODEL.index())) {
                addIfNotEmpty(inclusionsQueryBuilder, buildQueryFromLuceneKeywords(extractedKeywords.columnNames, "entities.attributes.column", 1.5f));
            }
        }
        if (!extractedKeywords.tags.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.tags, "tag", 2.0f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.projectKeys.isEmpty()) {
            // Project keywords are tried against both key and name, since the extraction does not
            // say which one the user typed.
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.projectKeys, "projectKey", 1.5f),
                    BooleanClause.Occur.SHOULD);
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.projectKeys, "projectName", 1.5f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.dataStewards.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.dataStewards, "dataSteward", 2.0f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.descriptionKeywords.isEmpty()) {
            // Three description fields at 2/3 each add up to a total weight of 2.0 when all match,
            // and 8/3 when article text is also in scope.
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.descriptionKeywords, "description", 2.0f / 3.0f),
                    BooleanClause.Occur.SHOULD);
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.descriptionKeywords, "shortDesc", 2.0f / 3.0f),
                    BooleanClause.Occur.SHOULD);
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.descriptionKeywords, "description.plaintext", 2.0f / 3.0f),
                    BooleanClause.Occur.SHOULD);
            if (supportedTypes.contains(IndexableType.ARTICLE.index())) {
                inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.descriptionKeywords, "text", 2.0f / 3.0f),
                        BooleanClause.Occur.SHOULD);
            }
            if (useAgentUiFields && supportedTypes.contains(IndexableType.SEMANTIC_MODEL.index())) {
                addIfNotEmpty(inclusionsQueryBuilder, buildQueryFromLuceneKeywords(extractedKeywords.descriptionKeywords, "entities.description", 2.0f / 3.0f));
            }
        }
        // The _type clauses are added only when every requested type is inside supportedTypes. For
        // example, ["dataset", "workspace"] under the default set adds no type clause at all
        // rather than a partial one.
        if (extractedKeywords.type != null && !extractedKeywords.type.isEmpty() && supportedTypes.containsAll(extractedKeywords.type)) {
            extractedKeywords.type.forEach(type -> inclusionsQueryBuilder.add(new TermQuery(new Term("_type", type)), BooleanClause.Occur.SHOULD));
        }
        // Boolean flags are matched as the literal index terms "true" or "false".
        if (extractedKeywords.isInDataCollection != null) {
            inclusionsQueryBuilder.add(
                    new TermQuery(new Term("isInDataCollection", extractedKeywords.isInDataCollection ? "true" : "false")),
                    BooleanClause.Occur.SHOULD
            );
        }
        if (extractedKeywords.isPartitioned != null) {
            inclusionsQueryBuilder.add(
                    new TermQuery(new Term("partitioned", extractedKeywords.isPartitioned ? "true" : "false")),
                    BooleanClause.Occur.SHOULD
            );
        }
        return inclusionsQueryBuilder.build();
    }

    /**
     * Any one SHOULD clause matching is enough for an item to count as excluded. Every group is
     * built with buildQueryFromStrings at boost 1, including names and tags, which
     * buildInclusionsQuery builds with buildQueryFromLuceneKeywords and per-keyword boosts.
     */
    private Query buildExclusionsQuery(AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords) {
        BooleanQuery.Builder exclusionQueryBuilder = new BooleanQuery.Builder();
        if (!extractedKeywords.excludedCatalogNames.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedCatalogNames, "catalog.raw", 1.0f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.excludedConnectionNames.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedConnectionNames, "connection.raw", 1.0f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.excludedConnectionTypes.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedConnectionTypes, "connectionType", 1.0f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.excludedSchemaNames.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedSchemaNames, "schema.raw", 1.0f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.excludedTypeRaw.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedTypeRaw, "type_raw", 1.0f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.excludedNames.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedNames, "name", 1.0f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.excludedTags.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedTags, "tag", 1.0f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.excludedProjectKeys.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedProjectKeys, "projectKey", 1.0f),
                    BooleanClause.Occur.SHOULD);
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedProjectKeys, "projectName", 1.0f),
                    BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.excludedDataStewards.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedDataStewards, "dataSteward", 1.0f),
                    BooleanClause.Occur.SHOULD);
        }
        return exclusionQueryBuilder.build();
    }

    /**
     * A non-boolean query is always added. A BooleanQuery is added only when it has at least one
     * clause, which filters out groups where every keyword failed to build.
     */
    private static void addIfNotEmpty(BooleanQuery.Builder builder, Query query) {
        if (!(query instanceof BooleanQuery booleanQuery) || !booleanQuery.clauses().isEmpty()) {
            builder.add(query, BooleanClause.Occur.SHOULD);
        }
    }

    /**
     * One SHOULD clause per keyword, with the field weight multiplied by the keyword's own boost;
     * for example, a name keyword with boost 2.0 gets 5.0 × 2.0 = 10.0. A keyword the catalog
     * service cannot turn into a query is logged and skipped, so the rest of the group still
     * applies.
     */
    private Query buildQueryFromLuceneKeywords(List<AISemanticSearchQueryAugmentationService.LuceneKeyword> luceneKeywords,
                                               String field,
                                               float categoricalBoost) {
        BooleanQuery.Builder res = new BooleanQuery.Builder();
        for (AISemanticSearchQueryAugmentationService.LuceneKeyword luceneKeyword : luceneKeywords) {
            try {
                Query itemQuery = internalDataCatalogService.buildQuery(field, luceneKeyword.value, categoricalBoost * luceneKeyword.boost);
                res.add(itemQuery, BooleanClause.Occur.SHOULD);
            } catch (Exception e) {
                logger.error("Failed to add " + field + " from extractedKeywords " + luceneKeyword.value, e);
            }
        }
        return res.build();
    }

    /**
     * Same as buildQueryFromLuceneKeywords, but every value shares one fixed boost and failures
     * are skipped value by value.
     */
    private Query buildQueryFromStrings(List<String> items,
                                        String field,
                                        float boost) {
        BooleanQuery.Builder res = new BooleanQuery.Builder();
        for (String item : items) {
            try {
                Query itemQuery = internalDataCatalogService.buildQuery(field, item, boost);
                res.add(itemQuery, BooleanClause.Occur.SHOULD);
            } catch (Exception e) {
                logger.error("Failed to add " + field + " from extractedKeywords " + item, e);
            }
        }
        return res.build();
    }

    /**
     * An OR over the _type terms of the given set, used as the required type filter in
     * buildLuceneQuery.
     */
    private Query buildTypeQuery(Set<String> supportedTypes) {
        BooleanQuery.Builder res = new BooleanQuery.Builder();
        for (String supportedType : supportedTypes) {
            res.add(new TermQuery(new Term("_type", supportedType)), BooleanClause.Occur.SHOULD);
        }
        return res.build();
    }

    /**
     * Inner, non-static class, so compute can reach queryLucene and the outer service's injected
     * collaborators. One instance runs one search. It is queued by search and run through the
     * future service, which calls compute and polls getProgressSnapshot.
     */
    protected class SearchFutureThread extends SimpleFutureThread<SemanticSearchResults> {
        /**
         * Kept in a field as well as passed to super because compute, the explanation tasks and
         * buildItemsMetadata use it directly.
         */
        protected final AuthCtx authCtx;
        private final String query;
        private final String conversationId;
        private final AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords;
        private final Map<String, List<String>> facets;
        private final CobuildLanguage queryLanguage;
        /**
         * Holds the latest partial results and stays null until reranking succeeds and projects
         * are loaded. It is written from the future thread and from explanation pool threads, and
         * read by getProgressSnapshot, so it is an AtomicReference rather than a plain field.
         */
        private final AtomicReference<SemanticSearchResults> progressSearchResults = new AtomicReference<>();

        public SearchFutureThread(AuthCtx authCtx, String query, String conversationId,
                                  AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords,
                                  Map<String, List<String>> facets, CobuildLanguage queryLanguage) {
            super(authCtx);
            this.authCtx = authCtx;
            this.query = query;
            this.conversationId = conversationId;
            this.extractedKeywords = extractedKeywords;
            this.facets = facets;
            this.queryLanguage = queryLanguage;
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("semantic_search", "AI Search");
        }

        /**
         * Wraps the base progress state together with whatever partial results exist so far, which
         * may be null early in the run.
         */
        @Override
        public FutureProgressStateSnapshot getProgressSnapshot() {
            return new SemanticSearchFutureProgressSnapshot(super.getProgressSnapshot(),
                    progressSearchResults.get());
        }

        /**
         * Steps run in a fixed order: Lucene hits, then dataset and steward data, then per-hit
         * metadata, reranking, hit attachment, enrichment and project loading, then parallel
         * explanations. Each later step keys its lookups by ItemMetadata.metadataKey(type,
         * projectKey, id), so the keys produced in the metadata step tie the steps together.
         */
        @Override
        protected SemanticSearchResults compute() throws Exception {
            logger.infoV("Starting compute for ConvId: [%s]. Querying Lucene...", conversationId);
            LuceneResponseWrapper luceneResults = queryLucene(authCtx, extractedKeywords, facets);
            logger.infoV("Lucene returned [%d] hits for ConvId: [%s]", luceneResults.hits.size(), conversationId);

            // serializedDatasets is keyed by metadataKey and dataStewardByDataset by dataset full
            // name; both are passed to itemMetadataService.build, which reads them per hit.
            Map<String, SerializedDataset> serializedDatasets = new HashMap<>();
            Map<String, String> dataStewardByDataset = new HashMap<>();
            DataCollectionsByItem dataCollectionsByItem;
            // One read transaction covers the data collection listing and every dataset load. Only
            // DATASET hits are loaded. A dataset that fails to load is logged and left out of both
            // maps rather than failing the search.
            try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
                dataCollectionsByItem = dataCollectionsService.listByItemNoThrowsUnsafe();
                luceneResults.hits.stream()
                        .filter(h -> IndexableType.DATASET.index().equals(h._type))
                        .map(h -> new DatasetLocUtils.DatasetLoc((String) h._source.get("projectKey"), (String) h._source.get("id")))
                        .forEach(dl -> {
                            try {
                                SerializedDataset serializedDataset = datasetsDAO.getMandatoryUnsafe(dl);
                                serializedDatasets.put(
                                        ItemMetadata.metadataKey(IndexableType.DATASET.index(), serializedDataset.projectKey, serializedDataset.name),
                                        serializedDataset
                                );

                                // The steward label falls back through the user's displayName,
                                // then login, then email, and ends as an empty string when there
                                // is no steward login, no public user, or all three are blank.
                                String dataStewardLogin = DataStewardService.getDataStewardLoginOrDefault(serializedDataset);
                                var dataStewardUser = dataStewardLogin == null ? null : usersService.getPublicUser(dataStewardLogin);
                                var dataStewardDisplayName = dataStewardUser == null ? null : StringUtils.defaultIfBlank(dataStewardUser.displayName, StringUtils.defaultIfBlank(dataStewardUser.login, dataStewardUser.email));
                                dataStewardByDataset.put(serializedDataset.getFullName(), StringUtils.defaultIfBlank(dataStewardDisplayName, ""));
                            } catch (Exception e) {
                                logger.error("Failed to read dataset " + dl.getFullName(), e);
                            }
                        });
            }

            Map<String, AbstractItemMetadata> itemsMetadata;
            // A separate read transaction covers metadata building. Hits whose metadata cannot be
            // built are left out of itemsMetadata.
            try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
                itemsMetadata = buildItemsMetadata(luceneResults, serializedDatasets, dataCollectionsByItem, dataStewardByDataset);
            }
            // With no metadata, the reranker is never called and an empty result set is returned.
            if (itemsMetadata.isEmpty()) {
                logger.infoV("Empty semantic search metadata list for ConvId: [%s]. Returning empty.", conversationId);
                return SemanticSearchResults.getEmpty();
            }

            logger.infoV("Requesting rerank for [%d] items for ConvId: [%s]", itemsMetadata.size(), conversationId);
            // The reranker sees only hits that produced metadata, in HashMap value order.
            RerankResultsResponse rerankResultsResponse = rerankingService.rerankResults(authCtx, query, itemsMetadata.values().stream().toList(), conversationId, queryLanguage);

            // A failed rerank still returns the Lucene hits and the error-bearing response, but
            // with no projects, enrichments, metadata or explanations, and no explanation tasks
            // run.
            if (!rerankResultsResponse.ok) {
                logger.errorV("Reranking failed for ConvId: [%s]. Error: %s", conversationId, rerankResultsResponse.error);
                return new SemanticSearchResults(luceneResults, rerankResultsResponse, Collections.emptyList(),
                        Collections.emptyMap(), Collections.emptyMap(), List.of());
            }

            logger.debugV("Reranking successful. Relevant results count: [%d]",
                    rerankResultsResponse.results.stream().filter(r -> r.isRelevant).toList().size());

            // Grouped results can give two hits the same key; the merge function keeps the first
            // one. Each reranked result then gets its hit attached, which is null when the
            // reranker names an item absent from the hits.
            Map<String, LuceneResponseWrapper.Hit> luceneHitByMetadataKey = luceneResults.hits.stream()
                    .collect(Collectors.toMap(ItemMetadata::metadataKey, Function.identity(), (a, b) -> a));
            for (RerankedResult result : rerankResultsResponse.results) {
                result.hit = luceneHitByMetadataKey.get(ItemMetadata.metadataKey(result.type, result.projectKey, result.id));
            }

            Map<String, AbstractProjectTaggableItemDetails> assetEnrichments = enrichAssets(authCtx, rerankResultsResponse.results);
            List<SerializedProject> projects = new ArrayList<>();
            // Project keys are deduplicated through a set and null keys are dropped, so each
            // project loads once and the list order follows set iteration. A project that fails to
            // load is logged and omitted.
            try (var ignored = transactionService.beginRead()) {
                rerankResultsResponse.results.stream()
                        .map(r -> r.projectKey)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet())
                        .forEach(p -> {
                            try {
                                projects.add(projectsDAO.getMandatoryUnsafe(p));
                            } catch (Exception e) {
                                logger.error("Failed to read project " + p, e);
                            }
                        });
            }
            List<ExplanationSection> explanationSections = List.of();
            // First progress publication: reranked results are visible to pollers before any
            // explanation exists.
            progressSearchResults.set(new SemanticSearchResults(luceneResults, rerankResultsResponse, projects, assetEnrichments, itemsMetadata, explanationSections));

            // Metadata for relevant results only, skipping keys with no metadata and duplicates.
            // This list feeds the single batch explanation call.
            List<AbstractItemMetadata> selectedItemsMetadata = rerankResultsResponse.results.stream().filter(r -> r.isRelevant)
                    .map(r -> itemsMetadata.get(ItemMetadata.metadataKey(r.type, r.projectKey, r.id))).filter(itemMetadata -> itemMetadata != null).distinct()
                    .toList();

            return runExplainTasks(rerankResultsResponse, luceneResults, projects, assetEnrichments, selectedItemsMetadata, itemsMetadata);
        }

        /**
         * Counts the tasks before submitting them: one batch explanation when any relevant item
         * has metadata, plus one per-item explanation for each relevant result whose summary,
         * usage and relevance are all blank and whose metadata exists. For example, three relevant
         * results with one already summarised give 1 + 2 = 3 tasks. The pool gets min(count, 32)
         * threads.
         */
        private SemanticSearchResults runExplainTasks(RerankResultsResponse rerankResultsResponse, LuceneResponseWrapper luceneResults, List<SerializedProject> projects, Map<String, AbstractProjectTaggableItemDetails> assetEnrichments, List<AbstractItemMetadata> selectedItemsMetadata, Map<String, AbstractItemMetadata> itemsMetadata) throws Exception {
            int nbTasks = selectedItemsMetadata.isEmpty() ? 0 : 1;
            nbTasks += (int) rerankResultsResponse.results.stream()
                    .filter(result -> result.isRelevant)
                    .filter(r -> StringUtils.isBlank(r.summary) && StringUtils.isBlank(r.usage) && StringUtils.isBlank(r.relevance))
                    .map(result -> itemsMetadata.get(ItemMetadata.metadataKey(result.type, result.projectKey, result.id)))
                    .filter(itemMetadata -> itemMetadata != null)
                    .count();

            // With nothing to explain, the results are returned directly and no executor is
            // created.
            if (nbTasks == 0) {
                logger.infoV("Compute complete for ConvId: [%s]. Final Result: [%d] items.", conversationId, rerankResultsResponse.results.size());
                return new SemanticSearchResults(luceneResults, rerankResultsResponse, projects,
                        assetEnrichments, itemsMetadata, List.of());
            }

            ExecutorService executor = Executors.newFixedThreadPool(Math.min(nbTasks, 32));
            List<CompletableFuture<Void>> tasks = new ArrayList<>(nbTasks);
            // Shared state for all handlers. Each update builds a new ExplainTasksProgress from
            // the current one: the batch task replaces only the sections and per-item tasks
            // replace only the results list. This lets concurrent completions combine without
            // losing each other's changes. updateAndGet may retry its function under contention,
            // which works because the functions only build new objects.
            AtomicReference<ExplainTasksProgress> progressRef =
                    new AtomicReference<>(new ExplainTasksProgress(List.of(), rerankResultsResponse.results));

            try {
                if (!selectedItemsMetadata.isEmpty()) {
                    tasks.add(CompletableFuture.supplyAsync(() -> {
                                try {
                                    return explanationService.explainResults(authCtx, query, selectedItemsMetadata,
                                            conversationId, queryLanguage);
                                } catch (Exception e) {
                                    // The supplier cannot throw checked exceptions, so failures
                                    // travel as CompletionException and are unwrapped again for
                                    // logging.
                                    throw new CompletionException(e);
                                }
                            }, executor)
                            .handle((response, error) -> {
                                // handle turns a failure into a logged warning and a null result,
                                // so allOf still completes normally and one failed explanation
                                // does not fail the whole search.
                                if (error != null) {
                                    logger.warn("Failed to compute semantic search explanation update", unwrapCompletionException(error));
                                    return null;
                                }
                                ExplainTasksProgress progress;
                                // A response that is not ok or has no sections leaves the shared
                                // state as it is, but the current state is still republished.
                                if (response.ok && response.explanationSections != null) {
                                    progress = progressRef.updateAndGet(current -> new ExplainTasksProgress(
                                            response.explanationSections,
                                            current.rerankedResults()
                                    ));
                                } else {
                                    progress = progressRef.get();
                                }
                                // Each finished task publishes a full results object built from
                                // the latest shared state, so pollers see explanations appear one
                                // by one.
                                progressSearchResults.set(new SemanticSearchResults(luceneResults,
                                        copyResponse(rerankResultsResponse, progress.rerankedResults()), projects, assetEnrichments,
                                        itemsMetadata, progress.explanationSections()));
                                return null;
                            }));
                }

                // This skip condition mirrors the filter used to compute nbTasks, so the number of
                // tasks submitted matches the count used to size the pool and the task list.
                for (RerankedResult result : rerankResultsResponse.results) {
                    if (!result.isRelevant ||
                            !StringUtils.isBlank(result.summary) ||
                            !StringUtils.isBlank(result.usage) ||
                            !StringUtils.isBlank(result.relevance)) {
                        continue;
                    }
                    AbstractItemMetadata itemMetadata =
                            itemsMetadata.get(ItemMetadata.metadataKey(result.type, result.projectKey, result.id));
                    if (itemMetadata == null) {
                        continue;
                    }
                    tasks.add(CompletableFuture.supplyAsync(() -> {
                                try {
                                    return explanationService.explainItem(authCtx, query, itemMetadata, conversationId, queryLanguage);
                                } catch (Exception e) {
                                    throw new CompletionException(e);
                                }
                            }, executor)
                            .handle((response, error) -> {
                                if (error != null) {
                                    logger.warn("Failed to compute semantic search explanation update", unwrapCompletionException(error));
                                    return null;
                                }
                                ExplainTasksProgress progress;
                                if (response.ok && response.resultDetail != null) {
                                    progress = progressRef.updateAndGet(current -> new ExplainTasksProgress(
                                            current.explanationSections(),
                                            applyResultDetail(current.rerankedResults(), response.resultDetail)
                                    ));
                                } else {
                                    progress = progressRef.get();
                                }
                                progressSearchResults.set(new SemanticSearchResults(luceneResults,
                                        copyResponse(rerankResultsResponse, progress.rerankedResults()), projects, assetEnrichments,
                                        itemsMetadata, progress.explanationSections()));
                                return null;
                            }));
                }

                // thenApply runs only after every handler has finished, so reading progressRef
                // there sees every applied update.
                CompletableFuture<SemanticSearchResults> finalResults = CompletableFuture
                        .allOf(tasks.toArray(CompletableFuture[]::new))
                        .thenApply(ignored -> {
                            ExplainTasksProgress progress = progressRef.get();
                            return new SemanticSearchResults(luceneResults,
                                    copyResponse(rerankResultsResponse, progress.rerankedResults()), projects, assetEnrichments,
                                    itemsMetadata, progress.explanationSections());
                        });

                // Blocks the future thread until all explanation tasks have been handled.
                SemanticSearchResults finalSearchResults = finalResults.get();

                logger.infoV("Compute complete for ConvId: [%s]. Final Result: [%d] items.", conversationId, rerankResultsResponse.results.size());
                return finalSearchResults;
            } catch (InterruptedException e) {
                // Cancel all tasks if interrupted
                tasks.forEach(task -> task.cancel(true));
                // Restores the interrupt flag before rethrowing, so code further up the future's
                // thread still sees the interruption.
                Thread.currentThread().interrupt();
                throw e;
            } finally {
                // Runs on every path and interrupts any workers still running, so pool threads do
                // not outlive the search.
                executor.shutdownNow();
            }
        }

        /**
         * Immutable pair of explanation sections and reranked results, swapped as a whole through
         * progressRef.
         */
        private record ExplainTasksProgress(
                java.util.List<ExplanationSection> explanationSections,
                java.util.List<RerankedResult> rerankedResults) {
        }

        /**
         * Unwraps one level only, and only when a cause exists; any other throwable is returned
         * unchanged.
         */
        private static Throwable unwrapCompletionException(Throwable throwable) {
            return throwable instanceof CompletionException && throwable.getCause() != null ? throwable.getCause() : throwable;
        }

        /**
         * Builds a new response carrying the same ok and error values with the given results list,
         * so the original rerank response object is not modified by progress updates.
         */
        private static RerankResultsResponse copyResponse(RerankResultsResponse source, java.util.List<RerankedResult> results) {
            var copy = new RerankResultsResponse();
            copy.ok = source.ok;
            copy.error = source.error;
            copy.results = results;
            return copy;
        }

        /**
         * Copies every result and fills only the non-null fields of the detail into the matching
         * copies, so null fields keep earlier values. Several matching entries are all updated.
         * When nothing matches, the copies are discarded and the input list is returned unchanged.
         */
        private static java.util.List<RerankedResult> applyResultDetail(java.util.List<RerankedResult> results, ExplainItemDetail detail) {
            java.util.List<RerankedResult> newResults = new java.util.ArrayList<>(results.size());
            boolean updated = false;
            for (RerankedResult result : results) {
                RerankedResult updatedResult = result.copy();
                if (matchesResultDetail(updatedResult, detail)) {
                    if (detail.summary != null) {
                        updatedResult.summary = detail.summary;
                    }
                    if (detail.usage != null) {
                        updatedResult.usage = detail.usage;
                    }
                    if (detail.relevance != null) {
                        updatedResult.relevance = detail.relevance;
                    }
                    updated = true;
                }
                newResults.add(updatedResult);
            }
            return updated ? newResults : results;
        }

        /**
         * Type is compared with equals on the result side, so result.type must be non-null, while
         * projectKey and id are compared null-tolerantly.
         */
        private static boolean matchesResultDetail(RerankedResult result, ExplainItemDetail detail) {
            return result.type.equals(detail.type) &&
                    Objects.equals(result.projectKey, detail.projectKey) &&
                    Objects.equals(result.id, detail.id);
        }

        /**
         * Fetches readable catalog details for each reranked asset except tables, keyed by
         * metadataKey. Saved models, agents and fine-tuned models share one getter. Any lookup
         * failure, including an unrecognised type from fromIndexType, is logged and leaves that
         * asset without an enrichment.
         */
        private Map<String, AbstractProjectTaggableItemDetails> enrichAssets(AuthCtx authCtx,
                                                                            List<RerankedResult> results) {
            Map<String, AbstractProjectTaggableItemDetails> enrichments = new HashMap<>();
            for (RerankedResult result : results) {
                if (SupportedTypes.TABLE.getIndexType().equals(result.type)) {
                    // no enrichments for tables
                    continue;
                }
                // The assert runs only when assertions are enabled in the JVM; otherwise a blank
                // project key reaches the detail getter.
                assert StringUtils.isNotBlank(result.projectKey) : "Project key is null for asset " + result.type + " " + result.id;
                var assetKey = ItemMetadata.metadataKey(result.type, result.projectKey, result.id);
                try {
                    AbstractProjectTaggableItemDetails details = switch (SupportedTypes.fromIndexType(result.type)) {
                        case DATASET -> internalDataCatalogService.getReadableDatasetItemDetails_NT(authCtx, result.projectKey, result.id);
                        case SAVED_MODEL, AGENT, FINE_TUNED_MODEL -> internalDataCatalogService.getReadableSavedModelItemDetails_NT(authCtx, result.projectKey, result.id);
                        case SEMANTIC_MODEL -> internalDataCatalogService.getReadableSemanticModelItemDetails_NT(authCtx, result.projectKey, result.id);
                        case MANAGED_FOLDER -> internalDataCatalogService.getReadableManagedFolderItemDetails_NT(authCtx, result.projectKey, result.id);
                        case AGENT_TOOL -> internalDataCatalogService.getReadableAgentToolItemDetails_NT(authCtx, result.projectKey, result.id);
                        case AGENT_SKILL -> internalDataCatalogService.getReadableAgentSkillItemDetails_NT(authCtx, result.projectKey, result.id);
                        case KNOWLEDGE_BANK -> internalDataCatalogService.getReadableKnowledgeBankItemDetails_NT(authCtx, result.projectKey, result.id);
                        // The switch expression over the enum must cover every constant; tables
                        // never reach it because of the earlier continue.
                        case TABLE -> throw new IllegalStateException("Tables do not have catalog asset details");
                    };
                    enrichments.put(assetKey, details);
                } catch (Exception e) {
                    logger.warn("Failed to fetch enriched details for asset " + assetKey, e);
                }
            }
            return enrichments;
        }

        /**
         * Builds one metadata object per hit, keyed by the metadata's own type, project key and
         * id. If two hits produce the same key, the later put replaces the earlier one.
         */
        private Map<String, AbstractItemMetadata> buildItemsMetadata(
                LuceneResponseWrapper luceneResults,
                Map<String, SerializedDataset> serializedDatasets,
                DataCollectionsByItem dataCollectionsByItem,
                Map<String, String> dataStewardByDataset
        ) {
            Map<String, AbstractItemMetadata> items = new HashMap<>();
            luceneResults.hits.forEach(hit -> {
                try {
                    AbstractItemMetadata metadata = itemMetadataService.build(authCtx, hit, serializedDatasets, dataCollectionsByItem, dataStewardByDataset);
                    items.put(ItemMetadata.metadataKey(metadata.type, metadata.projectKey, metadata.id), metadata);
                } catch (Exception e) {
                    logger.warn("Failed to build semantic search metadata for " + hit._type + " " + hit._id, e);
                }
            });
            return items;
        }
    }

    /**
     * Adds the current search results to the base progress state so polling clients receive them.
     * A null base snapshot leaves the states unset.
     */
    private static class SemanticSearchFutureProgressSnapshot extends FutureProgressStateSnapshot {
        public SemanticSearchResults searchResults;

        private SemanticSearchFutureProgressSnapshot(FutureProgressStateSnapshot snapshot, SemanticSearchResults searchResults) {
            if (snapshot != null) {
                this.states = snapshot.states;
            }
            this.searchResults = searchResults;
        }
    }

    /**
     * Shared by the service and its nested classes.
     */
    private static final DKULogger logger = DKULogger.getLogger(SemanticSearchService.class);
}
