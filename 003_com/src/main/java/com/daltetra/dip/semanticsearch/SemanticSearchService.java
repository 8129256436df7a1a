/*
 * Runs the AI-assisted catalog search over datasets and indexed external tables. augmentQuery
 * reads the facet values the caller can see from the internal catalog and hands a subset of them
 * to the query augmentation service, which returns extracted keywords. search checks licensing and
 * settings, then runs a SearchFutureThread in the background. That thread turns the keywords into
 * a Lucene query, loads the matching datasets, collections and data stewards, asks the reranking
 * service to judge the hits, and attaches facets, catalog details, table tags and project records
 * to the reranked results.
 */
package com.daltetra.dip.semanticsearch;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.aigenerations.AISemanticSearchQueryAugmentationService;
import com.daltetra.dip.aigenerations.AISemanticSearchResultRerankingService;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.impl.ExternalCatalogInternalDB;
import com.daltetra.dip.datacatalog.UIDataCatalog;
import com.daltetra.dip.datacollections.DataCollectionsByItem;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.catalog.LuceneIndexException;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SemanticSearchService {

    /**
     * Rejects use when the licensing status is null or community (IllegalArgumentException), or
     * when the semantic search assistant is turned off in the general AI settings
     * (IllegalStateException). It returns normally only for a non-community license with the
     * assistant enabled. The settings are read through the auto-transaction getter, so the caller
     * needs no open transaction.
     */
    public static void checkAllowedToUse(LicenseStatusService.LicensingStatus licensingStatus) {
        if(licensingStatus != null && !licensingStatus.community) {
            GeneralSettingsDAO.AIDrivenAnalyticsSettings aiDrivenAnalyticsSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().aiDrivenAnalyticsSettings;
            if (!aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.SEMANTIC_SEARCH_ASSISTANT)) {
                throw new IllegalStateException("AI Search is disabled");
            }
        } else {
            throw new IllegalArgumentException("AI services are not available with Daltetra Free Edition");
        }
    }

    @Autowired
    private FutureService futureService;

    @Autowired
    private LicenseStatusService licenseStatusService;

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsDAO projectsDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    /**
     * Supplies the stored metadata of external tables; enrichTables uses it only to read their
     * tags.
     */
    @Autowired
    private ExternalCatalogInternalDB externalTableDAO;
    @Autowired
    private DataCollectionsService dataCollectionsService;

    @Autowired
    private AISemanticSearchQueryAugmentationService queryAugmentationService;
    @Autowired
    private AISemanticSearchResultRerankingService rerankingService;

    /**
     * Catalog index used for facet listing, per-field query building, the search itself and
     * per-dataset detail lookup.
     */
    @Autowired
    private IInternalDataCatalogService internalDataCatalogService;

    @Autowired
    private UsersService usersService;

    /**
     * Gets every facet available to the caller, then copies only dataset type, catalog,
     * connection, connection type and schema into a fresh SemanticSearchFacets, leaving its other
     * fields at their defaults. Those five are what the augmentation service receives.
     * previousMessages must be non-null because its size is logged first. No license check runs
     * here, unlike search.
     */
    public FutureResponse<AISemanticSearchQueryAugmentationService.AugmentQueryResponse> augmentQuery(AuthCtx authCtx, String query, List<SemanticSearchMessage> previousMessages, String conversationId) throws Exception {
        logger.infoV("Received request to augment query. ConversationId: [%s], Query: [%s], Previous messages count: [%d]", conversationId, query, previousMessages.size());
        SemanticSearchFacets allAvailableFacets = getAllAvailableFacets(authCtx);
        SemanticSearchFacets availableFacets = new SemanticSearchFacets();
        availableFacets.datasetType = allAvailableFacets.datasetType;
        availableFacets.catalog = allAvailableFacets.catalog;
        availableFacets.connection = allAvailableFacets.connection;
        availableFacets.connectionType = allAvailableFacets.connectionType;
        availableFacets.schema = allAvailableFacets.schema;
        return this.queryAugmentationService.augmentQuery(authCtx, query, availableFacets, previousMessages, conversationId);
    }

    /**
     * The license check runs synchronously before the future is started. A refused call therefore
     * throws straight to the caller and never creates a background job. The returned response is
     * the future handle typed as SemanticSearchResults.
     */
    public FutureResponse<SemanticSearchResults> search(AuthCtx authCtx, String query, String conversationId, AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords) throws Exception {
        logger.infoV("Received request to search. ConversationId: [%s], Query: [%s]", conversationId, query);
        checkAllowedToUse(licenseStatusService.getLicensingStatus());
        return futureService.runFuture(new SearchFutureThread(authCtx, query, conversationId, extractedKeywords), 0, new TypeToken<FutureResponse<SemanticSearchResults>>() {});
    }

    /**
     * Searches the catalog with the query built from the keywords, without highlighting, capped at
     * IInternalDataCatalogService.MAX_RESULTS hits. The caller's authCtx is passed along so the
     * search runs for that caller.
     */
    public LuceneResponseWrapper queryLucene(AuthCtx authCtx, AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords) throws IOException, DKUSecurityException, LuceneIndexException {
        return internalDataCatalogService.searchNoHighlight(buildLuceneQuery(extractedKeywords), authCtx, new IInternalDataCatalogService.Options(IInternalDataCatalogService.MAX_RESULTS, true, false, false));
    }


    private SemanticSearchFacets getAllAvailableFacets(AuthCtx authCtx) throws Exception {
        Map<String, List<String>> datasetAndExternalTableFacets = internalDataCatalogService.getDatasetAndExternalTableFacets(authCtx);
        return SemanticSearchFacets.fromLucene(datasetAndExternalTableFacets);
    }

    /**
     * Picks one of three shapes. With no inclusion and no exclusion it returns MatchNoDocsQuery.
     * With only inclusions it requires the dataset/table type AND the inclusions. With exclusions,
     * inclusions fall back to MatchAllDocsQuery when none were given, and two SHOULD branches
     * score items outside and inside the exclusions differently. Example: only excludedTags=[pii]
     * gives type MUST, (all AND NOT pii) SHOULD, (all AND pii)^0.01 SHOULD.
     */
    protected Query buildLuceneQuery(AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords) {
        boolean hasAtLeastOneInclusion = hasAtLeastOneInclusion(extractedKeywords);
        boolean hasAtLeastOneExclusion = hasAtLeastOneExclusion(extractedKeywords);

        logger.debugV("Building Lucene query. Inclusions found: %b, Exclusions found: %b", hasAtLeastOneInclusion, hasAtLeastOneExclusion);

        // If neither inclusion nor exclusion returns a query, return filter that does not match any document
        if (!hasAtLeastOneInclusion && !hasAtLeastOneExclusion) {
            logger.info("No keywords extracted; returning MatchNoDocsQuery");
            return new MatchNoDocsQuery();
        }

        Query inclusionsQuery;
        if (hasAtLeastOneInclusion) {
            inclusionsQuery = buildInclusionsQuery(extractedKeywords);
        } else {
            inclusionsQuery = new MatchAllDocsQuery();
        }

        // The inclusions query holds only SHOULD clauses, so making it MUST requires at least one
        // included category to match.
        if (!hasAtLeastOneExclusion) {
            // If we have no exclusion to take into account, only keep the must
            BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
            finalQuery.add(buildTypeQuery(), BooleanClause.Occur.MUST);
            finalQuery.add(inclusionsQuery, BooleanClause.Occur.MUST);
            // build() is called once for the log text and again for the returned query; each call
            // yields its own query from the same clauses.
            logger.infoV("Built inclusion-only Lucene query: %s", finalQuery.build().toString());
            return finalQuery.build();
        } else {
            Query exclusionQuery = buildExclusionsQuery(extractedKeywords);
            BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();

            // 1. Base case: Match inclusions, strictly OUTSIDE of any excluded item. (Highest priority)
            BooleanQuery.Builder matchWithoutExcluded = new BooleanQuery.Builder();
            matchWithoutExcluded.add(inclusionsQuery, BooleanClause.Occur.MUST);
            matchWithoutExcluded.add(exclusionQuery, BooleanClause.Occur.MUST_NOT);

            // 2. Fallback case: Match inclusions INCLUDING excluded items. (Penalized by a low boost)
            BooleanQuery.Builder matchWithExcluded = new BooleanQuery.Builder();
            matchWithExcluded.add(inclusionsQuery, BooleanClause.Occur.MUST);
            matchWithExcluded.add(exclusionQuery, BooleanClause.Occur.MUST);

            // Restricts every result to the dataset and table index types, whatever the keywords
            // say.
            finalQuery.add(buildTypeQuery(), BooleanClause.Occur.MUST);
            finalQuery.add(matchWithoutExcluded.build(), BooleanClause.Occur.SHOULD);
            // Both branches add to the score. An item matching inclusions and no exclusion scores
            // through the first branch at full weight. One that also matches an exclusion scores
            // only through the second, scaled by 0.01. For example, an inclusion score of 4 with
            // an exclusion score of 2 gives 4 against (4+2)×0.01 = 0.06.
            finalQuery.add(new BoostQuery(matchWithExcluded.build(), 0.01f), BooleanClause.Occur.SHOULD);

            logger.infoV("Built Lucene query (with exclusions/boosts): %s", finalQuery.build().toString());
            return finalQuery.build();
        }
    }

    /**
     * All list fields must be non-null, since isEmpty is called on each. type alone may be null.
     * The two Boolean flags count as soon as they are non-null, so an explicit false is an
     * inclusion too.
     */
    private boolean hasAtLeastOneInclusion(AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords) {
        return !extractedKeywords.catalogNames.isEmpty() ||
                !extractedKeywords.connectionNames.isEmpty() ||
                !extractedKeywords.connectionTypes.isEmpty() ||
                !extractedKeywords.schemaNames.isEmpty() ||
                !extractedKeywords.datasetNames.isEmpty() ||
                !extractedKeywords.datasetTypes.isEmpty() ||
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
     * Only the nine excluded* lists are checked, and all must be non-null. Column names and
     * description keywords have no exclusion counterpart.
     */
    private boolean hasAtLeastOneExclusion(AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords) {
        return !extractedKeywords.excludedCatalogNames.isEmpty() ||
                !extractedKeywords.excludedConnectionNames.isEmpty() ||
                !extractedKeywords.excludedConnectionTypes.isEmpty() ||
                !extractedKeywords.excludedSchemaNames.isEmpty() ||
                !extractedKeywords.excludedDatasetNames.isEmpty() ||
                !extractedKeywords.excludedDatasetTypes.isEmpty() ||
                !extractedKeywords.excludedTags.isEmpty() ||
                !extractedKeywords.excludedProjectKeys.isEmpty() ||
                !extractedKeywords.excludedDataStewards.isEmpty();
    }

    /**
     * Each non-empty category adds one or more SHOULD clauses. The top-level query thus matches
     * when any category matches, and the scores of all matching categories add up. Identifier-like
     * fields (catalog.raw, connection.raw, connectionType, schema.raw, type_raw) use plain strings
     * at boost 1. Text-like fields use LuceneKeyword values whose own boost is multiplied by the
     * category weight below.
     */
    private Query buildInclusionsQuery(AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords) {
        BooleanQuery.Builder inclusionsQueryBuilder = new BooleanQuery.Builder();

        if (!extractedKeywords.catalogNames.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromStrings(extractedKeywords.catalogNames, "catalog.raw", 1f), BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.connectionNames.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromStrings(extractedKeywords.connectionNames, "connection.raw", 1f), BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.connectionTypes.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromStrings(extractedKeywords.connectionTypes, "connectionType", 1f), BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.schemaNames.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromStrings(extractedKeywords.schemaNames, "schema.raw", 1f), BooleanClause.Occur.SHOULD);
        }

        // Dataset names carry the highest category weight. A name keyword with boost 2 is queried
        // at 5×2 = 10.
        if (!extractedKeywords.datasetNames.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.datasetNames, "name", 5f), BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.datasetTypes.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromStrings(extractedKeywords.datasetTypes, "type_raw", 1f), BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.columnNames.isEmpty()) {
            // Columns are searched in both the analyzed and the raw field, each at 1.5, so an
            // exact column name can score in both clauses.
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.columnNames, "columns.name", 1.5f), BooleanClause.Occur.SHOULD);
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.columnNames, "columns.name.raw", 1.5f), BooleanClause.Occur.SHOULD);
        }

        if (!extractedKeywords.tags.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.tags, "tag", 2f), BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.projectKeys.isEmpty()) {
            // Project keys are matched against both the key and the project name, since the
            // extracted value may be either.
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.projectKeys, "projectKey", 1.5f), BooleanClause.Occur.SHOULD);
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.projectKeys, "projectName", 1.5f), BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.dataStewards.isEmpty()) {
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.dataStewards, "dataSteward", 2f), BooleanClause.Occur.SHOULD);
        }

        if (!extractedKeywords.descriptionKeywords.isEmpty()) {
            // Description keywords are spread over three fields at 2/3 each, so their weights sum
            // to the 2 used for tags and stewards.
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.descriptionKeywords, "description", 2f/3f), BooleanClause.Occur.SHOULD);
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.descriptionKeywords, "shortDesc", 2f/3f), BooleanClause.Occur.SHOULD);
            inclusionsQueryBuilder.add(buildQueryFromLuceneKeywords(extractedKeywords.descriptionKeywords, "description.plaintext", 2f/3f), BooleanClause.Occur.SHOULD);
        }

        // Type clauses are added only when every requested value is "dataset" or "table". A list
        // such as [dataset, file] adds no clause.
        if (extractedKeywords.type != null && !extractedKeywords.type.isEmpty() && Set.of("dataset", "table").containsAll(extractedKeywords.type)) {
            extractedKeywords.type.forEach(type -> inclusionsQueryBuilder.add(new TermQuery(new Term("_type", type)), BooleanClause.Occur.SHOULD));
        }
        if (extractedKeywords.isInDataCollection != null) {
            // Booleans are matched as the indexed terms "true" and "false".
            inclusionsQueryBuilder.add(new TermQuery(new Term("isInDataCollection", extractedKeywords.isInDataCollection ? "true" : "false")), BooleanClause.Occur.SHOULD);
        }
        if (extractedKeywords.isPartitioned != null) {
            inclusionsQueryBuilder.add(new TermQuery(new Term("partitioned", extractedKeywords.isPartitioned ? "true" : "false")), BooleanClause.Occur.SHOULD);
        }

        return inclusionsQueryBuilder.build();
    }

    /**
     * Mirrors the inclusion categories that have exclusion lists, all as plain strings at boost 1,
     * since this query only selects which branch of buildLuceneQuery an item falls into. Excluded
     * dataset names go against the "name" field directly rather than through LuceneKeyword.
     */
    private Query buildExclusionsQuery(AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords) {
        BooleanQuery.Builder exclusionQueryBuilder = new BooleanQuery.Builder();

        if (!extractedKeywords.excludedCatalogNames.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedCatalogNames, "catalog.raw", 1f), BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.excludedConnectionNames.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedConnectionNames, "connection.raw", 1f), BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.excludedConnectionTypes.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedConnectionTypes, "connectionType", 1f), BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.excludedSchemaNames.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedSchemaNames, "schema.raw", 1f), BooleanClause.Occur.SHOULD);
        }

        if (!extractedKeywords.excludedDatasetNames.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedDatasetNames, "name", 1f), BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.excludedDatasetTypes.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedDatasetTypes, "type_raw", 1f), BooleanClause.Occur.SHOULD);
        }

        if (!extractedKeywords.excludedTags.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedTags, "tag", 1f), BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.excludedProjectKeys.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedProjectKeys, "projectKey", 1f), BooleanClause.Occur.SHOULD);
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedProjectKeys, "projectName", 1f), BooleanClause.Occur.SHOULD);
        }
        if (!extractedKeywords.excludedDataStewards.isEmpty()) {
            exclusionQueryBuilder.add(buildQueryFromStrings(extractedKeywords.excludedDataStewards, "dataSteward", 1f), BooleanClause.Occur.SHOULD);
        }

        return exclusionQueryBuilder.build();
    }

    /**
     * Builds one SHOULD clause per keyword, boosted by categoryBoost × keyword.boost; for example
     * 1.5 × 2 = 3. A keyword whose query fails to build is logged and skipped. If all of them
     * fail, the result is an empty BooleanQuery, which matches nothing and so adds nothing to its
     * parent.
     */
    private Query buildQueryFromLuceneKeywords(List<AISemanticSearchQueryAugmentationService.LuceneKeyword> luceneKeywords, String field, float categoricalBoost) {
        BooleanQuery.Builder res = new BooleanQuery.Builder();
        for (AISemanticSearchQueryAugmentationService.LuceneKeyword luceneKeyword : luceneKeywords) {
            try {
                Query itemQuery = internalDataCatalogService.buildQuery(field, luceneKeyword.value, categoricalBoost * luceneKeyword.boost);
                res.add(itemQuery, BooleanClause.Occur.SHOULD);
            } catch(Exception e) {
                logger.error("Failed to add " + field + " from extractedKeywords " + luceneKeyword.value, e);
            }
        }
        return res.build();
    }

    /**
     * Same as the keyword variant, but every item uses the single fixed boost. Failures are logged
     * and skipped the same way.
     */
    private Query buildQueryFromStrings(List<String> items, String field, float boost) {
        BooleanQuery.Builder res = new BooleanQuery.Builder();
        for (String item : items) {
            try {
                Query itemQuery = internalDataCatalogService.buildQuery(field, item, boost);
                res.add(itemQuery, BooleanClause.Occur.SHOULD);
            } catch(Exception e) {
                logger.error("Failed to add " + field + " from extractedKeywords " + item, e);
            }
        }
        return res.build();
    }

    /**
     * Matches either indexed type. The two SHOULD clauses with no MUST mean at least one has to
     * hold.
     */
    private Query buildTypeQuery() {
        BooleanQuery.Builder res = new BooleanQuery.Builder();
        res.add(new TermQuery(new Term("_type", IndexableType.DATASET.index())), BooleanClause.Occur.SHOULD);
        res.add(new TermQuery(new Term("_type", IndexableType.TABLE.index())), BooleanClause.Occur.SHOULD);
        return res.build();
    }


    /**
     * Captures the request inputs so the search can run later on the future service, under the
     * caller's auth context passed to the superclass.
     */
    protected class SearchFutureThread extends SimpleFutureThread<SemanticSearchResults> {

        protected final AuthCtx authCtx;
        private final String query;
        private final String conversationId;
        private final AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords;

        public SearchFutureThread(AuthCtx authCtx, String query, String conversationId, AISemanticSearchQueryAugmentationService.KeywordExtractionResponse extractedKeywords) {
            super(authCtx);
            this.authCtx = authCtx;
            this.query = query;
            this.conversationId = conversationId;
            this.extractedKeywords = extractedKeywords;
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("semantic_search", "AI Search");
        }

        /**
         * Runs the whole pipeline: Lucene search; a read transaction that loads datasets,
         * collections and stewards; facet map; metadata for reranking; rerank; enrichment; project
         * loading. It returns early with an empty result when nothing is left to rerank. It
         * returns a result with empty projects and enrichments when reranking fails.
         */
        @Override
        protected SemanticSearchResults compute() throws Exception {
            logger.infoV("Starting compute for ConvId: [%s]. Querying Lucene...", conversationId);

            // Query Lucene
            LuceneResponseWrapper luceneResults = queryLucene(authCtx, extractedKeywords);
            logger.infoV("Lucene returned [%d] hits for ConvId: [%s]", luceneResults.hits.size(), conversationId);

            // Read dataset meta + data collections + data steward of the datasets from Lucene
            List<SerializedDataset> datasets = new ArrayList<>();
            // Keyed by dataset full name. The value is the steward's display name, or "" when
            // there is no steward or no usable name.
            Map<String, String> dataStewardByDataset = new HashMap<>();
            DataCollectionsByItem dataCollectionsByItem;
            // Collection listing and all dataset reads share one read transaction, which the
            // try-with-resources closes before reranking starts.
            try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
                dataCollectionsByItem = dataCollectionsService.listByItemNoThrowsUnsafe();
                // Only dataset hits are loaded here. Their location comes from the "projectKey"
                // and "name" fields of the hit source, which are cast to String.
                luceneResults.hits.stream().filter(h -> IndexableType.DATASET.index().equals(h._type)).map(h -> new DatasetLocUtils.DatasetLoc((String) h._source.get("projectKey"), (String) h._source.get("name"))).forEach(dl -> {
                    // A dataset that fails to load, or whose steward lookup fails, is logged and
                    // left out entirely. It then gets no facets and is never sent to reranking.
                    try {
                        SerializedDataset serializedDataset = datasetsDAO.getMandatoryUnsafe(dl);
                        datasets.add(serializedDataset);
                        String dataStewardLogin = DataStewardService.getDataStewardLoginOrDefault(serializedDataset);
                        PublicUser dataStewardUser = dataStewardLogin == null ? null : usersService.getPublicUser(dataStewardLogin);
                        // Falls back from display name to login to email, each only when the
                        // previous one is blank. For example, a blank display name and login
                        // "analyst1" yield "analyst1".
                        String dataStewardDisplayName = dataStewardUser == null ? null : StringUtils.defaultIfBlank(dataStewardUser.displayName, StringUtils.defaultIfBlank(dataStewardUser.login, dataStewardUser.email));
                        dataStewardByDataset.put(serializedDataset.getFullName(), (StringUtils.defaultIfBlank(dataStewardDisplayName, "")));
                    } catch(Exception e) {
                        logger.error("Failed to read dataset " + dl.getFullName(), e);
                    }
                });
            }
            // Built from the objects already loaded, so no transaction is needed here.
            Map<String, ItemFacets> datasetFacets = buildDatasetFacetsMap(luceneResults, datasets, dataCollectionsByItem);

            List<ItemMetadata.DatasetMetadata> datasetsMetadata = ItemMetadata.DatasetMetadata.from(datasets, dataCollectionsByItem, dataStewardByDataset);
            // Table hits are not read from any DAO; their metadata is built directly from the
            // Lucene hits.
            List<LuceneResponseWrapper.Hit> indexedTables = luceneResults.hits.stream().filter(h -> IndexableType.TABLE.index().equals(h._type)).toList();
            List<ItemMetadata.IndexedTableMetadata> indexedTableMetadata = ItemMetadata.IndexedTableMetadata.from(indexedTables);

            // Skips the reranking call when there is nothing to judge, including when every
            // dataset hit failed to load.
            if (datasetsMetadata.isEmpty() && indexedTableMetadata.isEmpty()) {
                logger.infoV("Empty dataset and indexed table metadata list for ConvId: [%s]. Returning empty.", conversationId);
                return SemanticSearchResults.getEmpty(); // No items to rerank
            }

            logger.infoV("Requesting rerank for [%d] datasets and [%d] tables for ConvId: [%s]", datasetsMetadata.size(), indexedTableMetadata.size(), conversationId);
            // Rerank results
            AISemanticSearchResultRerankingService.RerankResultsResponse rerankResultsResponse = rerankingService.rerankResults(authCtx, query, datasetsMetadata, indexedTableMetadata, conversationId);

            // On reranking failure the Lucene hits and the failed response are still returned, so
            // the caller can see the error. Projects and enrichments stay empty.
            if (!rerankResultsResponse.ok) {
                logger.errorV("Reranking failed for ConvId: [%s]. Error: %s", conversationId, rerankResultsResponse.error);
                return new SemanticSearchResults(luceneResults, rerankResultsResponse, Collections.emptyList(), Collections.emptyMap(), Collections.emptyMap());
            }

            logger.debugV("Reranking successful. Relevant results count: [%d]", rerankResultsResponse.results.stream().filter(r -> r.isRelevant).toList().size());

            // Indexes table hits by id so table results can find their hit. Collectors.toMap
            // throws IllegalStateException if two hits share an _id.
            Map<String, LuceneResponseWrapper.Hit> tablesHitMap = indexedTables.stream().collect(Collectors.toMap(t -> t._id, t -> t));
            // Enrich results with facets
            enrichRerankResultsWithFacets(rerankResultsResponse.results, datasetFacets, tablesHitMap);
            Map<String, UIDataCatalog.DatasetDetails> datasetEnrichments = enrichDatasets(authCtx, rerankResultsResponse.results);
            // Must run after the facet enrichment above. extractTableKey reads the hit attached to
            // each table result there, and without it no table would get tags.
            Map<String, List<String>> tableEnrichments = enrichTables(rerankResultsResponse.results);

            List<SerializedProject> projects = new ArrayList<>();
            // Loads each distinct project key of the reranked dataset results once, inside a new
            // read transaction. A project that fails to load is logged and omitted.
            try (Transaction ignored = transactionService.beginRead()) {
                // Get set of projectKeys
                rerankResultsResponse.results.stream()
                        .filter(r -> r instanceof AISemanticSearchResultRerankingService.RerankedDatasetResult)
                        .map(r -> (AISemanticSearchResultRerankingService.RerankedDatasetResult) r)
                        .map(r -> r.projectKey)
                        .collect(Collectors.toSet())
                        .forEach(p -> {
                            try {
                                projects.add(projectsDAO.getMandatoryUnsafe(p));
                            } catch (Exception e) {
                                logger.error("Failed to read project " + p, e);
                            }
                        });
            }

            logger.infoV("Compute complete for ConvId: [%s]. Final Result: [%d] items.", conversationId, rerankResultsResponse.results.size());
            return new SemanticSearchResults(luceneResults, rerankResultsResponse, projects, datasetEnrichments, tableEnrichments);
        }

        /**
         * Maps "projectKey.name" to facets for dataset hits that have both fields and whose
         * dataset was loaded. Only the first hit per name is used. Collectors.toMap on the loaded
         * datasets throws if two of them share a full name.
         */
        private static Map<String, ItemFacets> buildDatasetFacetsMap(LuceneResponseWrapper luceneResponseWrapper, List<SerializedDataset> datasets, DataCollectionsByItem dataCollectionsByItem) {
            Map<String, SerializedDataset> datasetsMap = datasets.stream().collect(Collectors.toMap(SerializedDataset::getFullName, d -> d));
            Map<String, ItemFacets> datasetFacetsMap = new HashMap<>();
            for (LuceneResponseWrapper.Hit hit : luceneResponseWrapper.hits) {
                if ("dataset".equals(hit._type) && hit._source.get("projectKey") != null && hit._source.get("name") != null) {
                    String datasetFullName = hit._source.get("projectKey") + "." + hit._source.get("name");
                    if (!datasetFacetsMap.containsKey(datasetFullName) && datasetsMap.containsKey(datasetFullName)) {
                        SerializedDataset sd = datasetsMap.get(datasetFullName);
                        ItemFacets itemFacets = new ItemFacets(dataCollectionsByItem.isDatasetInAnyDataCollection(sd.getProjectKey(), sd.getId()), sd.isPartitioned(), DataStewardService.getDataStewardLoginOrDefault(sd), sd.getProjectKey(), sd.tags, sd.getSubtype());
                        datasetFacetsMap.put(datasetFullName, itemFacets);
                    }
                }
            }
            return datasetFacetsMap;
        }

        /**
         * Mutates the reranked results in place. A dataset result gets its facets, or an empty
         * ItemFacets when its name is not in the map. A table result gets its Lucene hit, or null
         * when its tableId was not among the hits.
         */
        private static void enrichRerankResultsWithFacets(List<AISemanticSearchResultRerankingService.RerankedResult> results, Map<String, ItemFacets> datasetFacetsMap, Map<String, LuceneResponseWrapper.Hit> tableMap) {
            for (AISemanticSearchResultRerankingService.RerankedResult result : results) {
                if (result instanceof AISemanticSearchResultRerankingService.RerankedDatasetResult res) {
                    res.itemFacets = datasetFacetsMap.getOrDefault(res.projectKey + "." + res.datasetName, new ItemFacets());
                } else if (result instanceof AISemanticSearchResultRerankingService.RerankedTableResult tableResult) {
                    tableResult.hit = tableMap.get(tableResult.tableId);
                }
            }
        }

        /**
         * Fetches catalog details per reranked dataset for the caller's auth context, keyed
         * "projectKey.datasetName". Only DatasetDetails instances are kept. A failed lookup is
         * logged as a warning and skipped. A repeated dataset simply overwrites its own entry.
         */
        private Map<String, UIDataCatalog.DatasetDetails> enrichDatasets(AuthCtx authCtx, List<AISemanticSearchResultRerankingService.RerankedResult> results) {
            Map<String, UIDataCatalog.DatasetDetails> enrichments = new HashMap<>();
            for (AISemanticSearchResultRerankingService.RerankedResult result : results) {
                if (result instanceof AISemanticSearchResultRerankingService.RerankedDatasetResult res) {
                    String datasetKey = res.projectKey + "." + res.datasetName;
                    try {
                        UIDataCatalog.AbstractDataCatalogItemDetails details = internalDataCatalogService.getReadableDatasetItemDetails_NT(authCtx, res.projectKey, res.datasetName);
                        if (details instanceof UIDataCatalog.DatasetDetails datasetDetails) {
                            enrichments.put(datasetKey, datasetDetails);
                        }
                    } catch(Exception e) {
                        logger.warn("Failed to fetch enriched details for dataset " + datasetKey, e);
                    }
                }
            }
            return enrichments;
        }

        /**
         * Maps tableId to the tags stored for that table. A table is left out when its key cannot
         * be derived from its hit, when it has no metadata or tags, or when the lookup throws.
         */
        private Map<String, List<String>> enrichTables(List<AISemanticSearchResultRerankingService.RerankedResult> results) {
            Map<String, List<String>> enrichments = new HashMap<>();
            for (AISemanticSearchResultRerankingService.RerankedResult result : results) {
                if (result instanceof AISemanticSearchResultRerankingService.RerankedTableResult res) {
                    try {
                        DatabaseObjectKey tableKey = extractTableKey(res);
                        if (tableKey != null) {
                            ExternalCatalogInternalDB.ExternalTableDSSMetadata metadata = externalTableDAO.getDSSMetadata(tableKey);
                            if (metadata != null && metadata.tags != null) {
                                enrichments.put(res.tableId, metadata.tags);
                            }
                        }
                    } catch(Exception e) {
                        logger.warn("Failed to fetch tags for table " + res.tableId, e);
                    }
                }
            }
            return enrichments;
        }

        /**
         * Needs the attached hit with non-null connection, schema and name in its source. catalog
         * may be null. For example, connection "pg", schema "sales", name "orders" with no catalog
         * still yields a key; a missing schema yields null.
         */
        private static DatabaseObjectKey extractTableKey(AISemanticSearchResultRerankingService.RerankedTableResult res) {
            if (res.hit != null && res.hit._source != null) {
                String connection = (String) res.hit._source.get("connection");
                String catalog = (String) res.hit._source.get("catalog");
                String schema = (String) res.hit._source.get("schema");
                String name = (String) res.hit._source.get("name");
                if (connection != null && schema != null && name != null) {
                    return new DatabaseObjectKey(connection, catalog, schema, name);
                }
            }
            return null;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger(SemanticSearchService.class);


}
