/*
 * Serves catalog searches over Lucene indexes and builds dataset detail views for the UI.
 * Free-text searches go through one recursive search method. It narrows the field mapping from the
 * requested facets, parses the text with per-field boosts, adds access filters and exclusions, and
 * reweights scores by usage counts. It then runs the query on an index searcher that it releases
 * in a finally block, and retries once with the input escaped when parsing fails or nothing
 * matches. Meaning searches run on the column index and attach to each meaning the columns that
 * reference it. Dataset details are read in one read transaction, then enriched from the main
 * index document with lineage and timeline fields.
 */
package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.InheritableEnabledSetting;
import com.daltetra.dip.dao.InterestsInternalDB.Interest;
import com.daltetra.dip.datacatalog.UIDataCatalog;
import com.daltetra.dip.dataquality.DataQualityDailyStatus;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.featurestore.Usages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService.DatasetSummaryStatus;
import com.daltetra.dip.server.notifications.backend.CatalogFlushRequestedEvent;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRefWithName;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.AbstractSearchService;
import com.daltetra.dip.server.services.catalog.CustomMultiFieldQueryParser;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.IndexingDisabledException;
import com.daltetra.dip.server.services.catalog.LuceneConfiguration;
import com.daltetra.dip.server.services.catalog.LuceneHelpers;
import com.daltetra.dip.server.services.catalog.LuceneHighlighter;
import com.daltetra.dip.server.services.catalog.LuceneIndexException;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.catalog.LuceneMigrationHelper;
import com.daltetra.dip.server.services.catalog.LuceneQueryWrapper;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper.Hit;
import com.daltetra.dip.server.services.catalog.LuceneSecureIndexReader;
import com.daltetra.dip.server.services.catalog.TotalHitsCount;
import com.daltetra.dip.server.services.catalog.external.ExternalDataCatalogService;
import com.daltetra.dip.server.services.catalog.opensearch.CombineFunction;
import com.daltetra.dip.server.services.catalog.opensearch.FieldValueFactorFunction;
import com.daltetra.dip.server.services.catalog.opensearch.FunctionScoreQuery;
import com.daltetra.dip.server.services.catalog.opensearch.FunctionScoreQuery.FilterScoreFunction;
import com.daltetra.dip.server.services.catalog.opensearch.FunctionScoreQuery.ScoreMode;
import com.daltetra.dip.server.services.dataquality.DataQualityService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.document.IntPoint;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetsConfig;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.QueryParser;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause.Occur;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BoostQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchAllDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchNoDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.ScoreDoc;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopDocs;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopScoreDocCollectorManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Holds three index managers (main, column, combined) and their analyzers. Each search entry point
 * passes one manager down, and the search code takes the analyzer from that manager rather than
 * from these fields.
 */
@Service
public class InternalDataCatalogService extends AbstractSearchService implements IInternalDataCatalogService {

    /**
     * Built eagerly so getQueueHandler always returns the same non-null handler for the whole life
     * of the service.
     */
    private InternalCatalogIndexingQueueHandler queueHandler = new InternalCatalogIndexingQueueHandler();

    /**
     * Injected collaborators; the search paths use the index managers and settings, while the
     * detail methods use the DAOs, user, steward and data quality services inside read
     * transactions.
     */
    @Autowired protected InterestsService interestsService;
    @Autowired protected GeneralSettingsDAO generalSettingsDAO;
    @Autowired protected ProjectsService projectsService;
    @Autowired protected TransactionService transactionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ExposedObjectsService exposedObjectsService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private DatasetMetricsStatusService datasetMetricsStatusService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired private ReadOnlyJobsInternalDB jobsDBService;
    @Autowired private UsersService usersService;
    @Autowired private ExternalDataCatalogService externalDataCatalogService;
    @Autowired private DataQualityService dataQualityService;
    @Autowired private DataStewardService dataStewardService;
    /**
     * Analyzer for the main index; getDatasetById uses it directly to pick the dataset JSON
     * payload mapping.
     */
    @Autowired
    @Qualifier("internalMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;
    /**
     * Analyzer for the column index; searchMeaning and columnsWithMeaning read meaning and column
     * mappings, boolean field sets and term-vector settings from it.
     */
    @Autowired
    @Qualifier("columnMappingsAnalyzer")
    private LuceneMappingsAnalyzer columnLuceneMappingsAnalyzer;
    /**
     * Analyzer paired with the combined index used by the all-types search.
     */
    @Autowired
    @Qualifier("internalAndExternalMultiMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalAndExternalMultiMappingsAnalyzer;

    /**
     * Main index; searchInternal, searchDataset, dashboard listing and getLuceneDocByIdMainIndex
     * all run against it.
     */
    @Autowired
    @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;

    /**
     * Column index; it holds both column and meaning documents, which is why searchMeaning can run
     * the meaning query and the nested column query on one searcher.
     */
    @Autowired
    @Qualifier("columnIndexManager")
    private LuceneIndexManager columnIndexManager;

    /**
     * Combined index; the search method compares its manager argument to this field by reference
     * to decide whether to add the external searchable fields.
     */
    @Autowired
    @Qualifier("internalAndExternalMultiIndexManager")
    private LuceneIndexManager internalAndExternalMultiIndexManager;


    /**
     * Registers this instance as the subscriber for every topic below, so flush requests and
     * changes to datasets, objects, discussions, timelines and meanings all reach this service.
     */
    @Override
    public void subscribeEvents() {
        // The subscription that lets flush() work: flush publishes on this topic and then waits
        // for the event to be marked done.
        pubSub.subscribe("flush-requested", this);
        pubSub.subscribe("dataset-change", this);
        pubSub.subscribe("object-change", this);
        pubSub.subscribe("discussion-import", this);
        pubSub.subscribe("discussion-reply", this);
        pubSub.subscribe("discussion-delete", this);
        pubSub.subscribe("discussion-update", this);
        pubSub.subscribe("discussion-close", this);
        pubSub.subscribe("timeline-item", this);
        pubSub.subscribe("meaning-change", this);
        pubSub.subscribe("meanings-folder-change", this);
    }

    /**
     * Hands the indexing queue handler created at construction to the shared indexing machinery.
     */
    @Override
    public AbstractIndexingQueueHandler getQueueHandler() {
        return queueHandler;
    }

    /**
     * Boxed Long fields let created and modified timestamps stay null when they are not known.
     */
    static class TimelineDigest {
        Long createdOn;
        String createdBy;
        Long lastModifiedOn;
        String lastModifiedBy;
        List<String> contributors;
    }

    /**
     * Per-project counters by object kind; every field starts at zero, so kinds that are never
     * counted report 0 rather than being absent.
     */
    public static class ProjectItemCounts {
        int numDatasets = 0;
        int numRecipes = 0;
        int numModels = 0;
        int numNotebooks = 0;
        int numAnalyses = 0;
        int numManagedFolders = 0;
        int numScenarios = 0;
        int numDashboards = 0;
        int numInsights = 0;
        int numWebApps = 0;
        int numReports = 0;
        int numSavedModels = 0;
        int numModelEvaluationStores = 0;
        int numModelEvaluationComparators = 0;
        int numTasks = 0;
        int numWikiArticles = 0;
        int numStatisticsWorksheets = 0;

        int numFlowZones = 0;

        int numLabelingTasks = 0;
    }

    /**
     * These five names match the five params.* keys in getSearchableFields (params.table,
     * params.connection, params.collection, params.index, params.path).
     */
    protected static final List<String> DATASET_PARAMS = Arrays.asList("table", "connection", "collection", "index", "path");

    /**
     * Blocks the caller until the published flush event is marked done. The wait loop re-checks
     * the flag, so spurious wakeups do not end it early. Whoever handles the event must set done
     * and notify on the lock, otherwise this call never returns. An interrupt surfaces as
     * InterruptedException through the throws clause.
     */
    @Override
    public void flush() throws Exception {
        CatalogFlushRequestedEvent flushRequestedEvent = new CatalogFlushRequestedEvent();
        pubSub.publish(flushRequestedEvent);
        // The monitor of the event's lock must be held both to call wait and to read done
        // consistently with the thread that sets it.
        synchronized (flushRequestedEvent.lock) {
            while (!flushRequestedEvent.done) {
                flushRequestedEvent.lock.wait();
            }
        }
    }

    /**
     * Column search with aggregations turned off and explanation logging aimed at the given column
     * document id, with no extra filter.
     */
    @Override
    public LuceneResponseWrapper searchColumn(String query, Map<String, List<String>> facetMap, AuthCtx user, @Nullable String explainDocId) throws LuceneIndexException, ParseException, IOException {
        return searchColumn(query, facetMap, user, Options.getDefaultOptions().withAggregations(false).withExplainDocId(explainDocId).withExplainDocType(IndexableType.COLUMN.index()), null);
    }

    /**
     * Forces the explain type to column and routes to the column index, with one escaped retry
     * allowed.
     */
    public LuceneResponseWrapper searchColumn(String query, Map<String, List<String>> facetMap, AuthCtx user, Options options,
            Query additionalFilter) throws LuceneIndexException, ParseException, IOException {
       // retryEscaped is true so a failed parse or an empty result gets one second attempt with
       // the escaped input.
       return search(query, facetMap, user, IndexableType.COLUMN, additionalFilter, options.withExplainDocType(IndexableType.COLUMN.index()), true, columnIndexManager);
    }

    /**
     * All-types search over the combined index, which also receives the external catalog's
     * searchable fields.
     */
    @Override
    public LuceneResponseWrapper search(String queryString, Map<String, List<String>> facets, AuthCtx user, IInternalDataCatalogService.Options options) throws LuceneIndexException, ParseException, IOException {
        return search(queryString, facets, user, IndexableType.ALL, null, options, true, internalAndExternalMultiIndexManager);
    }

    /**
     * Same as search but on the main index only, so no external fields are added to the boosts.
     */
    public LuceneResponseWrapper searchInternal(String queryString, Map<String, List<String>> facets, AuthCtx user, IInternalDataCatalogService.Options options) throws LuceneIndexException, ParseException, IOException {
        return search(queryString, facets, user, IndexableType.ALL, null, options, true, internalIndexManager);
    }

    /**
     * Variant taking an extra query that is added as a non-scoring FILTER clause.
     */
    @Override
    public LuceneResponseWrapper searchInternal(String queryString, Map<String, List<String>> facets, AuthCtx user, IInternalDataCatalogService.Options options, Query additionalFilter) throws LuceneIndexException, ParseException, IOException {
        return search(queryString, facets, user, IndexableType.ALL, additionalFilter, options, true, internalIndexManager);
    }

    /**
     * Starting with DATASET skips the facet-based type narrowing and uses the dataset-specific
     * mapping, analyzer and JSON payloads.
     */
    public LuceneResponseWrapper searchDataset(String queryString, Map<String, List<String>> facets, AuthCtx user, IInternalDataCatalogService.Options options, Query additionalFilter) throws LuceneIndexException, ParseException, IOException {
        return search(queryString, facets, user, IndexableType.DATASET, additionalFilter, options, true, internalIndexManager);
    }

    /**
     * Looks up one dataset document in the main index by its composed object key and returns its
     * first hit with JSON payloads serialized. It throws NoSuchElementException when nothing
     * matches; enrichFromCatalog catches that.
     */
    public LuceneResponseWrapper.Hit getDatasetById(String projectKey, String datasetId) throws IOException, LuceneIndexException, NoSuchElementException {
        String fullDatasetId = InternalDataCatalogHelper.objectKey(projectKey, ITaggingService.TaggableType.DATASET.name(), datasetId, null);

        // Querying by the full key rather than the bare id keeps datasets with the same id in
        // different projects apart.
        LuceneResponseWrapper response = getLuceneDocByIdMainIndex(fullDatasetId, IndexableType.DATASET);

        // Zero hits means the index has no document for this dataset, so hits.get(0) below would
        // fail; an explicit exception with the key is thrown instead.
        if (response.totalHits.value == 0)
            throw new NoSuchElementException("No datasets match the ID " + fullDatasetId);

        // Payload serialization needs the dataset type's JSON field set so that JSON-typed fields
        // come back as structures.
        response.serializeJsonPayloads(internalLuceneMappingsAnalyzer.getJsons(IndexableType.DATASET.index()));

        return response.hits.get(0);
    }

    /**
     * Lowercases tokens that are exactly OR, AND or NOT so the classic parser reads them as plain
     * words, not operators. Example: "cats AND dogs" becomes "cats and dogs"; "And" is left alone.
     * Splitting on single whitespace characters and joining with spaces keeps runs of spaces but
     * turns tabs into spaces and drops trailing whitespace.
     */
    public static String escapeReservedLuceneWords(String wordString)
    {
      String res = Arrays.stream(wordString.split("\\s")).map( w -> Arrays.asList("OR", "AND", "NOT").contains(w) ? w.toLowerCase() : w ).collect(Collectors.joining(" "));
      return res;
    }

    /**
     * Core search: builds the query in steps, runs it and serializes hits. On a ParseException, or
     * when nothing is found, it calls itself once with retryEscaped=false and the input escaped.
     * The flag stops a second recursion, and it is also skipped when the input already looks
     * escaped.
     */
    public LuceneResponseWrapper search(String inputString, Map<String, List<String>> facets, AuthCtx user,
            IndexableType docType, Query additionalFilter, IInternalDataCatalogService.Options options, boolean retryEscaped, LuceneIndexManager indexManager)
            throws LuceneIndexException, ParseException, IOException {
        // The wrapper gathers facet filters and aggregations and later holds the final query, from
        // which it derives the query actually given to the collector.
        LuceneQueryWrapper luceneQueryWrapper = new LuceneQueryWrapper();

        LuceneMappingsAnalyzer luceneMappingsAnalyzer = indexManager.getMappingsAnalyzer();

        FacetsConfig facetsConfig = luceneMappingsAnalyzer.getFacetsConfig();

        // prepareSearch fills the wrapper from the requested facets; the requested types read just
        // below come from there.
        prepareSearch(facets, facetsConfig, luceneMappingsAnalyzer.getBooleanFieldCondensedSet(), luceneQueryWrapper);

        // When the caller asked for all types but the facets select exactly one type that this
        // index's analyzer knows, the search narrows to it. Example: a type facet of only
        // "dataset" makes docType DATASET. That changes the mapping, analyzer, term-vector flags
        // and payload JSONs used below, and the recursive retry.
        if (docType.equals(IndexableType.ALL) && luceneQueryWrapper.getRequestedTypes().size() == 1) {
            IndexableType potentialDocType = luceneQueryWrapper.getRequestedTypes().stream().findFirst().get();
            if (luceneMappingsAnalyzer.getTypes().contains(potentialDocType.index())) {
                docType = potentialDocType;
            }
        }
        // The condensed mapping merges all types for ALL; a single type uses its own mapping so
        // field analysis matches that type.
        Map<String, LuceneMappingsAnalyzer.Field> mapping = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getCondensedMapping() : luceneMappingsAnalyzer.getMappingForType(docType.index());
        PerFieldAnalyzerWrapper perFieldAnalyzerWrapper = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper() : luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(docType.index());

        Map<String, Boolean> isTermVectorEnabledByField = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getTermVectorCondensedMapping() : luceneMappingsAnalyzer.getTermVectorMappingForType(docType.index());

        // Only the parsed text gets reserved words lowercased; inputString stays raw for the
        // expansion check and the escape retry.
        String preparedString = escapeReservedLuceneWords(inputString);

        // The boost table may already be narrowed to the fields of the requested types. On the
        // combined index the external fields are merged in, and putAll makes the external boost
        // win for any shared field name.
        Map<String, Float> boosts = getSearchableFields(luceneQueryWrapper.getRequestedTypes(), luceneMappingsAnalyzer);
        // Reference comparison against the injected bean; a different manager with the same
        // content would not get the external fields.
        if (indexManager == internalAndExternalMultiIndexManager) {
            boosts.putAll(ExternalDataCatalogService.getSearchableFields());
        }
        // Field order follows the HashMap's key order; the parser applies per-field boosts from
        // the map, so the order does not change scoring.
        String[] fields = boosts.keySet().toArray(new String[0]);
        Query stringQuery;
        try {
            stringQuery = buildStringQuery(preparedString, fields, boosts, perFieldAnalyzerWrapper, mapping);
        } catch (ParseException e) {
            // Parse failures on unescaped input are retried once with the whole raw input escaped.
            // The recursion passes the possibly narrowed docType, so the retry does not narrow
            // again.
            if (retryEscaped && !isEscapedQueryString(inputString)) {
                inputString = QueryParser.escape(inputString);
                return search(inputString, facets, user, docType, additionalFilter, options, false, indexManager);
            } else {
                throw e;
            }
        }
        // buildBoolQueryBuilder starts the boolean query from the parsed text query and the
        // searching user; the clauses added below go into the same builder.
        BooleanQuery.Builder scoreFunctionQueryBuilder = buildBoolQueryBuilder(stringQuery, user);

        // When expandQueryString would alter a non-blank input, an extra SHOULD clause boosted by
        // 5 favours exact matches on raw and lowercase names and on raw column names and comments.
        // As a SHOULD clause it can only raise scores, never exclude documents. A ParseException
        // from this second parse is not retried.
        if (!expandQueryString(inputString).equals(inputString) && StringUtils.isNotBlank(inputString)) {
            HashMap<String, Float> boosts2 = new HashMap<>();
            boosts2.put("name.raw", 5.0F);
            boosts2.put("name.lower", 5.0F);
            boosts2.put("columns.name.raw", 3.0F);
            boosts2.put("columns.comment.raw", 2.0F);

            String[] fields2 = boosts2.keySet().toArray(new String[0]);
            // This parser always uses the condensed mapping, whatever docType was narrowed to,
            // since these raw fields are looked up across types.
            CustomMultiFieldQueryParser queryParser = new CustomMultiFieldQueryParser(fields2, perFieldAnalyzerWrapper, boosts2, luceneMappingsAnalyzer.getCondensedMapping(), false);
            Query q2 = queryParser.parse(preparedString);
            scoreFunctionQueryBuilder.add(new BoostQuery(q2, 5.0F), Occur.SHOULD);
        }


        // Meaning documents are always removed here; they are only searched through searchMeaning.
        excludeMeaningsFromResults(scoreFunctionQueryBuilder);

        if (additionalFilter != null) {
            // FILTER restricts the matches without adding to the score, so the caller's filter
            // never changes ranking.
            scoreFunctionQueryBuilder.add(additionalFilter, Occur.FILTER);
        }
        BooleanQuery scoreFunctionQuery = scoreFunctionQueryBuilder.build();
        // Reweighting happens after all clauses are fixed, so usage counts scale the final text
        // score of every match.
        Query query = boostLargeProjectsAndDatasets(scoreFunctionQuery);

        luceneQueryWrapper.setQuery(query);


        LuceneResponseWrapper result = new LuceneResponseWrapper();
        Set<String> fieldsToHighlight = null;
        Query highlightQuery = null;
        // Highlight fields are exactly the searchable field names. The highlight query is built
        // separately from the scoring query so it carries only the user's text, without access
        // filters or boosts.
        if (!options.isHighlightDisabled()) {
            fieldsToHighlight = Set.of(fields);
            highlightQuery = buildStringQueryForHighlight(preparedString, fields, boosts, perFieldAnalyzerWrapper, mapping, false);
        }

        // Every acquire is paired with the release in the finally block; the searcher must not be
        // used after release.
        IndexSearcher indexSearcher = indexManager.acquireIndexSearcher();
        try {
            Query topDocsCollectorQuery = luceneQueryWrapper.getTopDocsCollectorQuery();
            try(DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.search.request")){
                // With accurate totals the collector counts hits up to MAX_TOTAL_HITS. Otherwise
                // the plain search call is used, whose total may only be a lower bound. Both
                // return at most getMaxSize hits.
                TopDocs topDocs = options.needsAccurateTotalHits() ?
                        indexSearcher.search(topDocsCollectorQuery, new TopScoreDocCollectorManager(options.getMaxSize(), LuceneResponseWrapper.MAX_TOTAL_HITS))
                        : indexSearcher.search(topDocsCollectorQuery, options.getMaxSize());

                // Stored fields are read through the secure reader for the searcher that produced
                // these doc ids, so ids and reader refer to the same index view.
                LuceneSecureIndexReader secureIndexReader = indexManager.getSecureIndexReader(indexSearcher);
                addHitsInResponse(secureIndexReader, docType, topDocs, result, indexManager, options.isHighlightDisabled() ? null : fieldsToHighlight, isTermVectorEnabledByField, highlightQuery, perFieldAnalyzerWrapper);

                // Facet counts are computed only when asked, over the same wrapper and query.
                if (options.needsAggregation()) {
                    searchFacets(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
                }
            }

            // Explanation logging runs outside the metrics timer so it does not inflate the
            // request timing, but before release because it needs the searcher.
            LuceneMigrationHelper.logLuceneExplanation(indexSearcher, topDocsCollectorQuery, options);
        } finally {
            indexManager.releaseIndexSearcher(indexSearcher); // Must release even if exception is thrown
            indexSearcher = null;
        }

        // Zero hits on unescaped input triggers one escaped retry. Example: "foo:bar" parses as
        // field foo with term bar, finds nothing, and is retried as "foo\:bar" against the normal
        // fields. The retry's own result is returned even if it is also empty.
        if (result.totalHits.value == 0 && retryEscaped && !isEscapedQueryString(inputString)) {
            inputString = QueryParser.escape(inputString);
            return search(inputString, facets, user, docType, additionalFilter, options, false, indexManager);
        } else {
            // Payloads are serialized only on the returned result, with the JSON field set
            // matching the final docType.
            result.serializeJsonPayloads(docType == IndexableType.ALL ? luceneMappingsAnalyzer.getCondensedJsons() : luceneMappingsAnalyzer.getJsons(docType.index()));
            return result;
        }
    }

    /**
     * Wraps the query so each match's score is multiplied by factors derived from four usage
     * counters: numUsedIn, numOutputs, numSuccessors and numInputs. Their weights are 1.6, 1.5,
     * 1.3 and 1.1, each with the LOG2P modifier. Each function's filter is the query itself, so
     * every matching document gets all four factors. MULTIPLY in both places means the factors
     * multiply each other and then the text score.
     */
    private Query boostLargeProjectsAndDatasets(BooleanQuery query){

        List<FilterScoreFunction> filterFunctions = new ArrayList<>();
        filterFunctions.add(new FilterScoreFunction(query, new FieldValueFactorFunction("numUsedIn", 1.6f, FieldValueFactorFunction.Modifier.LOG2P, 0d)));
        filterFunctions.add(new FilterScoreFunction(query, new FieldValueFactorFunction("numOutputs", 1.5f, FieldValueFactorFunction.Modifier.LOG2P, 0d)));
        filterFunctions.add(new FilterScoreFunction(query, new FieldValueFactorFunction("numSuccessors", 1.3f, FieldValueFactorFunction.Modifier.LOG2P, 0d)));
        filterFunctions.add(new FilterScoreFunction(query, new FieldValueFactorFunction("numInputs", 1.1f, FieldValueFactorFunction.Modifier.LOG2P, 0d)));
        return new FunctionScoreQuery(
                query,
                ScoreMode.MULTIPLY,
                filterFunctions.toArray(new FilterScoreFunction[0]),
                CombineFunction.MULTIPLY,
                null,
                Float.MAX_VALUE
        );

    }

    /**
     * A MUST_NOT clause alone would match nothing, but here it is added to a builder that already
     * holds the text query, so it only removes meaning documents.
     */
    private void excludeMeaningsFromResults(BooleanQuery.Builder boolQueryBuilder){
        boolQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.MEANING.index())), Occur.MUST_NOT);
    }


    /**
     * Fixed set of field names eligible for highlighting, covering names, descriptions, tags,
     * columns, discussions and attachment metadata.
     */
    private static Set<String> getFieldsToHighlight(){
        return Set.of("attachments.displayName.raw", "attachments.displayName", "attachments.mimeType", "attachments.projectKey", "attachments.type", "code", "column.plaintext", "column", "dataset.plaintext", "dataset.raw", "dataset", "description.plaintext", "description", "discussionAuthor", "discussionAuthorName", "discussionReply", "discussions.topic", "name.plaintext", "name.raw", "name", "projectKey.plaintext", "projectKey", "projectName.plaintext", "projectName", "shortDesc.plaintext", "shortDesc", "tag.plaintext", "tag", "text" );
    }

    /**
     * Returns field-to-boost weights for the text query. Names weigh 5, columns 3, short
     * descriptions and tags 2, project and author fields 0.1, and attachment project keys 0.01.
     * When specific types known to the analyzer are requested, the table is cut to fields present
     * in those types' mappings. Otherwise the full table is returned as a fresh HashMap that
     * callers may extend.
     */
    public static Map<String, Float> getSearchableFields(Set<IndexableType> docTypes, LuceneMappingsAnalyzer luceneMappingsAnalyzer) {
        HashMap<String, Float> boosts = new HashMap<>();
        boosts.put("name", 5.0f);
        boosts.put("name.lower", 5.0f);
        boosts.put("name.plaintext", 5.0f);
        boosts.put("columns.name", 3.0f);
        boosts.put("columns.comment", 2.0f);
        boosts.put("column", 3.0f);
        boosts.put("column.plaintext", 3.0f);
        boosts.put("shortDesc", 2.0f);
        boosts.put("shortDesc.plaintext", 2.0f);
        boosts.put("description", 1.0f);
        boosts.put("description.plaintext", 1.0f);
        boosts.put("tag", 2.0f);
        boosts.put("tag.plaintext", 2.0f);
        boosts.put("type", 1.0f);
        boosts.put("code", 0.5f);
        boosts.put("params.table", 1.0f);
        boosts.put("params.connection", 1.0f);
        boosts.put("params.collection", 1.0f);
        boosts.put("params.index", 1.0f);
        boosts.put("params.path", 1.0f);
        boosts.put("projectName", 0.1f);
        boosts.put("projectName.plaintext", 0.1f);
        boosts.put("projectKey", 0.1f);
        boosts.put("projectKey.plaintext", 0.1f);
        boosts.put("workspaceKey", 0.1f);
        boosts.put("workspaceName", 0.1f);
        boosts.put("dataset", 1.0f);
        boosts.put("discussionAuthor", 0.1f);
        boosts.put("discussionAuthorName", 0.1f);
        boosts.put("discussionReply", 0.5f);
        boosts.put("discussions.topic", 0.5f);
        boosts.put("text", 1.0f);
        boosts.put("attachments.projectKey", 0.01f);
        boosts.put("attachments.type", 0.1f);
        boosts.put("attachments.displayName", 0.5f);
        boosts.put("attachments.displayName.lower", 0.5f);
        boosts.put("attachments.mimeType", 0.1f);

        // TABLE is left out both of the known-type check and of the field union. So {DATASET,
        // TABLE} narrows to the dataset mapping alone, while {TABLE} alone passes the check with
        // no fields and returns an empty map.
        Set<String> docTypeStrings = docTypes.stream().filter( docType -> docType != IndexableType.TABLE ).map(IndexableType::index).collect(Collectors.toSet());
        // No narrowing happens for ALL, for an empty request, or when any requested type is
        // unknown to this analyzer; the full table is kept.
        if (!docTypes.contains(IndexableType.ALL) && !docTypes.isEmpty() && luceneMappingsAnalyzer.getTypes().containsAll(docTypeStrings)) {
            Set<String> availableFields = docTypes.stream()
                .filter( docType -> docType != IndexableType.TABLE )
                .map(docType -> luceneMappingsAnalyzer.getMappingForType(docType.index()).keySet())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

            return boosts.entrySet().stream()
                .filter(entry -> availableFields.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        return boosts;
    }

    /**
     * Searches meaning documents by label, prefix and description in the column index. Each
     * meaning hit gets the columns that reference it attached as inner hits. It first fails fast
     * when the catalog is disabled or the index is not built, and retries once with escaped input
     * on a parse failure or zero hits, like the main search.
     */
    @Override
    public LuceneResponseWrapper searchMeaning(String queryString, Map<String, List<String>> facets, AuthCtx user, boolean retryEscaped, @Nullable String explainDocId) throws LuceneIndexException, ParseException, IOException {
        if (!LuceneConfiguration.IS_CATALOG_ENABLED) {
            throw new IndexingDisabledException();
        }
        // The index must have finished its initial build; searching earlier would return
        // incomplete results, so an IndexNotBuiltException is raised instead.
        if (!this.indexingQueueHandler.isInitialized()) {
            throw new IndexNotBuiltException();
        }

        LuceneResponseWrapper result = new LuceneResponseWrapper();
        LuceneQueryWrapper luceneQueryWrapper = new LuceneQueryWrapper();

        BooleanQuery.Builder meaningRootBoolQueryBuilder = new BooleanQuery.Builder();

        // Facets are applied with the meaning type's own boolean field set, since only meanings
        // are searched here.
        addAggregationsAndFilters(facets, IndexableType.MEANING, columnLuceneMappingsAnalyzer.getFacetsConfig(), columnLuceneMappingsAnalyzer.getBooleanFieldSetForType(IndexableType.MEANING.index()), luceneQueryWrapper);

        Map<String, Float> boosts = new HashMap<>();
        boosts.put("label", 4.0F);
        boosts.put("prefix", 4.0F);
        boosts.put("description", 2.0F);

        String[] fields = boosts.keySet().toArray(new String[0]);

        Query meaningStringQuery;
        try {
            // Parse failures on unescaped input re-enter this method once with escaped text and
            // retryEscaped=false.
            meaningStringQuery = this.buildStringQuery(queryString, fields, boosts, columnLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(IndexableType.MEANING.index()), false, columnLuceneMappingsAnalyzer.getMappingForType(IndexableType.MEANING.index()), false);
        } catch (ParseException e) {
            if (retryEscaped && !isEscapedQueryString(queryString)) {
                queryString = QueryParser.escape(queryString);
                return this.searchMeaning(queryString, facets, user, false, explainDocId);
            } else {
                throw e;
            }
        }

        meaningRootBoolQueryBuilder.add(meaningStringQuery, Occur.MUST);
        // The type is a FILTER so only meaning documents match while the score comes from the text
        // query alone.
        meaningRootBoolQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.MEANING.index())), Occur.FILTER);

        Query meaningRootBoolQuery = meaningRootBoolQueryBuilder.build();

        luceneQueryWrapper.setQuery(meaningRootBoolQuery);

        IndexSearcher indexSearcher = columnIndexManager.acquireIndexSearcher();
        try {
            Query topDocsCollectorQuery = luceneQueryWrapper.getTopDocsCollectorQuery();

            try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.searchMeaning.request")) {
                // Result size is capped at MAX_RESULTS, with no accurate-total collector, so
                // totalHits may be a lower bound.
                TopDocs topDocs =  indexSearcher.search(topDocsCollectorQuery, MAX_RESULTS);

                result.totalHits = new TotalHitsCount(topDocs.totalHits);

                LuceneSecureIndexReader secureIndexReader = columnIndexManager.getSecureIndexReader(indexSearcher);

                for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                    Document document = secureIndexReader.document(scoreDoc.doc, IndexableType.MEANING);
                    LuceneResponseWrapper.Hit hit = new LuceneResponseWrapper.Hit(this.columnIndexManager.getIndexName());
                    // Highlighting uses the scoring query directly, limited to the three searched
                    // fields and the meaning type's multivalued and term-vector settings.
                    LuceneHighlighter.highlight(meaningStringQuery, secureIndexReader, document, scoreDoc.doc, Set.of("label", "prefix", "description"), columnLuceneMappingsAnalyzer.getMultivaluedFieldSetForType(IndexableType.MEANING.index()), columnLuceneMappingsAnalyzer.getTermVectorMappingForType(IndexableType.MEANING.index()), columnLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(IndexableType.MEANING.index()), hit);

                    LuceneHelpers.convertDocumentToSourceMap(document, hit, columnLuceneMappingsAnalyzer);
                    hit._score = scoreDoc.score;
                    result.hits.add(hit);

                    // Finds column documents whose meaning field equals this meaning's id;
                    // non-admins also get the access filter, so they only see columns they may
                    // read.
                    BooleanQuery.Builder subQueryBuilder = (new BooleanQuery.Builder()).add(new TermQuery(new Term("_type", "column")), Occur.MUST).add(new TermQuery(new Term("meaning", document.getField("id").stringValue())), Occur.MUST);
                    if (!user.isAdmin())
                        subQueryBuilder.add(accessFilter(user), Occur.FILTER);
                    // At most 1000 linked columns are fetched per meaning, and one such search
                    // runs for every meaning hit.
                    TopDocs subTopDocs = indexSearcher.search(subQueryBuilder.build(), 1000);
                    Map<String, LuceneResponseWrapper.InnerHitsList> innerHitMap = new HashMap<>();
                    LuceneResponseWrapper.InnerHitsList innerHitsList = new LuceneResponseWrapper.InnerHitsList();

                    for(int j = 0; j < subTopDocs.scoreDocs.length; ++j) {
                        Document innerHitDoc = secureIndexReader.document(subTopDocs.scoreDocs[j].doc, IndexableType.COLUMN);
                        LuceneResponseWrapper.InnerHit innerHit = new LuceneResponseWrapper.InnerHit();
                        innerHit._id = innerHitDoc.get("_id");
                        innerHit._index = this.columnIndexManager.getIndexName();
                        // Both parent and routing point at the meaning hit's id so the UI can tie
                        // each column back to its meaning.
                        innerHit._parent = hit._id;
                        innerHit._routing = hit._id;
                        innerHit._score = subTopDocs.scoreDocs[j].score;
                        innerHit._type = IndexableType.COLUMN.index();
                        LuceneHelpers.convertDocumentToSourceMap(innerHitDoc, innerHit, columnLuceneMappingsAnalyzer);
                        innerHitsList.hits.add(innerHit);
                    }

                    // The total is the number of columns returned, so it never exceeds 1000 even
                    // when more columns match.
                    innerHitsList.total = subTopDocs.scoreDocs.length;
                    innerHitMap.put("column", innerHitsList);
                    hit.inner_hits = innerHitMap;
                    // Meanings with no visible linked column lose half their score, e.g. 8.0
                    // becomes 4.0. The hits list is not re-sorted afterwards, so its order still
                    // follows the original scores.
                    if (innerHitsList.hits.isEmpty()) {
                        hit._score /= 2.0F;
                    }
                }

                // Unlike the main search, facets are always computed here.
                searchFacets(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
            }

            LuceneMigrationHelper.logLuceneExplanation(indexSearcher, topDocsCollectorQuery, explainDocId, IndexableType.MEANING.index());
        } finally {
            this.columnIndexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        // An empty result on unescaped input is retried once escaped; otherwise payloads are
        // serialized with the meaning type's JSON fields.
        if (result.totalHits.value == 0L && retryEscaped && !isEscapedQueryString(queryString)){
            queryString = QueryParser.escape(queryString);
            return this.searchMeaning(queryString, facets, user, false, explainDocId);
        } else {
            result.serializeJsonPayloads(columnLuceneMappingsAnalyzer.getJsons(IndexableType.MEANING.index()));
            return result;
        }
    }

    /**
     * Lists columns tagged with a meaning using FILTER clauses only, so all hits score alike.
     * Non-admins only see columns that pass the access filter. At most MAX_RESULTS hits are
     * returned, and the searcher is released in finally.
     */
    public LuceneResponseWrapper columnsWithMeaning(String meaningId, AuthCtx user) throws IOException {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term(IndexableType.MEANING.index(), meaningId)), Occur.FILTER);
        if (!user.isAdmin())
            booleanQueryBuilder.add(accessFilter(user), Occur.FILTER);

        LuceneResponseWrapper response = new LuceneResponseWrapper();
        IndexSearcher indexSearcher = columnIndexManager.acquireIndexSearcher();
        try(DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.columnsWithMeaning.request")) {
            TopDocs topDocs = indexSearcher.search(booleanQueryBuilder.build(), MAX_RESULTS);

            addHitsInResponse(columnIndexManager.getSecureIndexReader(indexSearcher), IndexableType.COLUMN, topDocs, response, columnIndexManager);
        } finally {
            columnIndexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        return response;
    }

    /**
     * A document is visible when at least one of these per-type branches matches; every clause is
     * SHOULD, so the query needs one of them to hold.
     */
    @Override
    protected Query accessFilter(AuthCtx user) throws IOException {
        // Filter by ACL for each document type
        return new BooleanQuery.Builder()
                .add(dashboardAclFilter(user), Occur.SHOULD) // dashboards & insights
                .add(authorizedMembersAclFilter(user), Occur.SHOULD) // everything tagged by projects (dataset, recipe, wiki, saved model, model evaluation store, etc.)
                .add(discussionAclFilter(user), Occur.SHOULD) // discussions
                .add(externalTableFilter(user), Occur.SHOULD) // connections tables
                .add(limitedVisibilityAclFilter(), Occur.SHOULD) // projects
                .build();
    }

    /**
     * Discussions are visible to admins without condition. Others must match their identifier or
     * any of their groups among the authorized discussion users and groups. Example: a user in
     * groups g1 and g2 yields three SHOULD terms.
     */
    public Query discussionAclFilter(AuthCtx user) {
        BooleanQuery.Builder accessibleDiscussionsQuery = new BooleanQuery.Builder()
                .add(new TermQuery(new Term("_type",IndexableType.DISCUSSION.index())), Occur.MUST);

        if (user.isAdmin()) {
            return accessibleDiscussionsQuery.build();
        } else {
            BooleanQuery.Builder userDiscussionsQuery = new BooleanQuery.Builder()
                    .add(new TermQuery(new Term("authorized_discussion_users", user.getIdentifier())), Occur.SHOULD);
            // With no groups the user term is the only SHOULD clause, so that term alone must
            // match.
            user.getGroups().forEach(g -> userDiscussionsQuery.add(new TermQuery(new Term("authorized_discussion_groups", g)), Occur.SHOULD));

            // User or one of their groups is authorized on the discussion
            return accessibleDiscussionsQuery
                    .add(userDiscussionsQuery.build(), Occur.MUST)
                    .build();
        }
    }

    /**
     * Combines three required conditions: the document type, listing or ownership, and
     * project-level dashboard read rights. Admins pass the last one through MatchAllDocsQuery.
     */
    public Query dashboardAclFilter(AuthCtx user) {
        return new BooleanQuery.Builder()
                // (dashboard OR insight)
                .add(new BooleanQuery.Builder()
                        .add(new TermQuery(new Term("_type", IndexableType.DASHBOARD.index())), Occur.SHOULD)
                        .add(new TermQuery(new Term("_type", IndexableType.INSIGHT.index())), Occur.SHOULD)
                        .build(), Occur.MUST)
                // AND (Global dashboard OR user is owner)
                .add(new BooleanQuery.Builder()
                        .add(new TermQuery(new Term("listed", "true")), Occur.SHOULD)
                        .add(new TermQuery(new Term("owner", user.getIdentifier())), Occur.SHOULD)
                        .build(), Occur.MUST)
                // AND user can read the project's dashboards
                .add(canReadProjectDashboardsFilter(user), Occur.MUST)
                .build();
    }

    /**
     * Admins match every document; others need their identifier or a group in the authorized
     * dashboard users or groups fields.
     */
    private Query canReadProjectDashboardsFilter(AuthCtx user) {
        if (user.isAdmin()) {
            return new MatchAllDocsQuery();
        }

        BooleanQuery.Builder userDashboardsQuery = new BooleanQuery.Builder()
                .add(new TermQuery(new Term("authorized_dashboard_users", user.getIdentifier())), Occur.SHOULD);
        user.getGroups().forEach(g -> userDashboardsQuery.add(new TermQuery(new Term("authorized_dashboard_groups", g)), Occur.SHOULD));
        return userDashboardsQuery.build();
    }

    /**
     * Matches objects whose authorized_members field holds the user as "u:" plus the identifier,
     * the all-users group, or any of the user's groups as "g:" plus the group name. Example: user
     * u1 in group data yields u:u1, g:$$ALL_USERS$$ and g:data.
     */
    public Query authorizedMembersAclFilter(AuthCtx user) {
        if (user.isAdmin()) {
            return new MatchAllDocsQuery();
        }

        // User is admin OR user is granted access to object
        BooleanQuery.Builder userObjectsQuery = new BooleanQuery.Builder()
                .add(new TermQuery(new Term("authorized_members", "u:" + user.getIdentifier())), Occur.SHOULD)
                .add(new TermQuery(new Term("authorized_members", "g:$$ALL_USERS$$" )), Occur.SHOULD);
        user.getGroups().forEach(g -> userObjectsQuery.add(new TermQuery(new Term("authorized_members", "g:" + g)), Occur.SHOULD));
        return userObjectsQuery.build();
    }

    /**
     * Turns the project visibility setting into a query, reading general settings on every call.
     * ALL_DISABLED shows no project through this branch and ALL_ENABLED shows every project.
     * DISABLED_BY_DEFAULT needs limitedVisibilityEnabled set to ENABLED; any other mode also
     * accepts INHERIT. The user is not consulted here.
     */
    private Query limitedVisibilityAclFilter() throws IOException {
        // Filter in query (instead of searching for all projects and filtering in java)
        GeneralSettings generalSettings = generalSettingsDAO.getUnsafeAutoTXN();
        if (generalSettings.projectVisibility.visibilityMode == InheritableEnabledSetting.ALL_DISABLED) {
            return new MatchNoDocsQuery();
        } else if (generalSettings.projectVisibility.visibilityMode == InheritableEnabledSetting.ALL_ENABLED) {
            return new TermQuery(new Term("_type", IndexableType.PROJECT.index()));
        } else {
            if (generalSettings.projectVisibility.visibilityMode == InheritableEnabledSetting.DISABLED_BY_DEFAULT) {
                return new BooleanQuery.Builder()
                        .add(new TermQuery(new Term("_type", IndexableType.PROJECT.index())), Occur.MUST)
                        .add(new TermQuery(new Term("limitedVisibilityEnabled", InheritableEnabledSetting.LocalValue.ENABLED.toString())), Occur.MUST)
                        .build();
            } else {
                return new BooleanQuery.Builder()
                        .add(new TermQuery(new Term("_type", IndexableType.PROJECT.index())), Occur.MUST)
                        .add(new BooleanQuery.Builder()
                            .add(new TermQuery(new Term("limitedVisibilityEnabled", InheritableEnabledSetting.LocalValue.ENABLED.toString())), Occur.SHOULD)
                            .add(new TermQuery(new Term("limitedVisibilityEnabled", InheritableEnabledSetting.LocalValue.INHERIT.toString())), Occur.SHOULD)
                            .build(), Occur.MUST)
                            .build();
            }
        }
    }

    /**
     * Connection tables are visible only when the external catalog's own access filter also
     * matches for this user.
     */
    private Query externalTableFilter(AuthCtx user) {
        return new BooleanQuery.Builder()
                .add(new TermQuery(new Term("_type", IndexableType.TABLE.index())), Occur.MUST)
                .add(externalDataCatalogService.accessFilter(user), Occur.MUST)
                .build();
    }

    // <editor-fold desc="Reader access">

    @Override
    public LuceneResponseWrapper getListedNonEmptyDashboards(AuthCtx user) throws IOException, LuceneIndexException {
        // Fails before searching if the index is not ready. All clauses are FILTERs: dashboards
        // that are listed, have at least one tile by the point_numTiles range from 1 to
        // Integer.MAX_VALUE, and whose project the user can read. Up to max(1000, MAX_RESULTS)
        // hits are collected.
        checkIndexReady();

        LuceneResponseWrapper result = new LuceneResponseWrapper();

        BooleanQuery.Builder bqBuilder = new BooleanQuery.Builder()
                .add(canReadProjectDashboardsFilter(user), Occur.FILTER)
                .add(new TermQuery(new Term("_type", "dashboard")), Occur.FILTER)
                .add(new TermQuery(new Term("listed", "true")), Occur.FILTER)
                .add(IntPoint.newRangeQuery("point_numTiles", 1, Integer.MAX_VALUE), Occur.FILTER);
        IndexSearcher indexSearcher = internalIndexManager.acquireIndexSearcher();
        try(DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.listDashboards.request")) {
            TopDocs topDocs = indexSearcher.search(bqBuilder.build(), Math.max(1000, MAX_RESULTS));

            addHitsInResponse(internalIndexManager.getSecureIndexReader(indexSearcher), IndexableType.DASHBOARD, topDocs, result, internalIndexManager);
        } finally {
            internalIndexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        return result;
    }

    /**
     * Walks the typed hits and the parsed JSON hits in lockstep, dropping entries that fail custom
     * project access and post-treating project sources in place. Both sequences must be in the
     * same order and of the same length. Returns the re-serialized JSON.
     */
    @Override
    public String searchResultPostTreatment(AuthCtx authCtx, Iterable<LuceneResponseWrapper.Hit> hits, String serialized, Function<JsonObject,JsonArray> getHitsArray) throws DKUSecurityException, IOException {
        JsonObject parsed = JsonParser.parseString(serialized).getAsJsonObject();

        JsonArray parsedHits = getHitsArray.apply(parsed);

        int index = 0;

        for (LuceneResponseWrapper.Hit hit : hits) {
            JsonObject source = parsedHits.get(index).getAsJsonObject().getAsJsonObject("_source");

            if (!projectsService.hasCustomProjectAccess(authCtx, source)) {
                // Removing shifts later entries left, so index is decremented to stay on the next
                // entry. Example: for hits A, B, C where B fails, B is removed at 1 and index
                // returns to 1 for C.
                parsedHits.remove(index);
                index--;
            } else if (IndexableType.PROJECT.index().equals(hit._type)) {
                projectsService.searchResultPostTreatment(authCtx, source);
            }
            index++;
        }

        return parsed.toString();
    }

    // </editor-fold>

    @Override
    public UIDataCatalog.AbstractDatasetDetails getReadableDatasetItemDetails_NT(AuthCtx authCtx, String projectKey, String datasetId) throws Exception {
        // The method opens its own read transaction, so it must not be called inside one; the
        // assertion fails fast otherwise.
        TransactionContext.assertNoAttachedTransaction();

        SerializedProject project;
        SerializedDataset dataset;
        ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        boolean canExportData;
        Usages usages;
        PublicUser dataSteward;
        PublicUser defaultDataSteward;

        List<UIDataCatalog.DetailsDimension> partitioningDimensions = new ArrayList<>();

        // All DAO and permission reads share one read transaction; slower work such as status,
        // interests, builds and data quality runs after it closes.
        try (Transaction t = transactionService.beginRead()) {
            project = projectsService.getMandatoryUnsafe(projectKey);
            dataset = (SerializedDataset) datasetsDAO.getMandatoryUnsafe(projectKey, datasetId);
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, datasetId, ITaggingService.TaggableType.DATASET, authCtx);
            // Export rights are granted only with a loaded project and the EXPORT_DATASETS_DATA
            // project privilege.
            canExportData = project != null && permissionsService.hasProjectPrivilege(authCtx, project, Privileges.ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA);

            usages = exposedObjectsService.getUsages(authCtx, projectKey, datasetId, ITaggingService.TaggableType.DATASET);
            // A dataset without an assigned steward gets null here; the default steward is
            // resolved separately.
            dataSteward = dataset.getDataSteward() == null ? null : usersService.getPublicUser(dataset.getDataSteward());
            defaultDataSteward = dataStewardService.getDefaultDataStewardUser_safe(dataset);
        }

        // Dimension names and types are paired by position, and pairing stops at the shorter list.
        Iterator<String> nameIter = dataset.partitioning.getDimensionNames().iterator();
        Iterator<String> typeIter = dataset.partitioning.getDimensionTypes().iterator();

        while (nameIter.hasNext() && typeIter.hasNext()) {
            partitioningDimensions.add(new UIDataCatalog.DetailsDimension(nameIter.next(), typeIter.next()));
        }

        DatasetSummaryStatus status = datasetMetricsStatusService.getCachedSummaryStatus(Dataset.fromSerializedUnsafe(dataset.getFullName(), dataset));
        Interest interest = interestsService.getObjectAndUserInterest_NT(authCtx, ITaggingService.TaggableType.DATASET, projectKey, datasetId, null);

        // -1 stands for no successful build found, and also for a lookup that failed with
        // SQLException, which is logged as a warning rather than failing the call.
        long lastBuildTime = -1;
        try {
            ReadOnlyJobsInternalDB.ObjectBuild ob = jobsDBService.getLatestSuccessfulBuildForObject(projectKey, datasetId);
            lastBuildTime = ob == null ? -1 : ob.buildStartTime;
        } catch (SQLException e) {
            logger.warn("Failed to get last build time for dataset " + projectKey + "." + datasetId, e);
        }

        DataQualityDailyStatus dataQualityStatus = getDataQualityStatus(dataset);

        UIDataCatalog.DatasetDetails datasetDetails = new UIDataCatalog.DatasetDetails(project, dataset, objectAuthorizations, dataSteward, defaultDataSteward, interest, canExportData, status, usages, partitioningDimensions, lastBuildTime, dataQualityStatus);

        // Catalog enrichment runs last and may leave the details unchanged when the dataset is not
        // in the index.
        enrichFromCatalog(projectKey, datasetId, datasetDetails);

        return datasetDetails;
    }

    /**
     * Fills lineage and timeline fields from the dataset's main index document. The recursive
     * inputs and outputs are grouped by object type. Creation and modification dates are replaced
     * only when the document carries them, and the creator and last modifier logins are resolved
     * to public users. An index error or a missing document is logged and ends the method without
     * changes.
     */
    public void enrichFromCatalog(String projectKey, String datasetId, UIDataCatalog.DatasetDetails datasetDetails) throws IOException {
        Hit dataset;
        try {
            dataset = getDatasetById(projectKey, datasetId);
        } catch (LuceneIndexException | NoSuchElementException e) {
            logger.error("Failed to enrich dataset details from catalog", e);
            return;
        }
        // Each array element carries a dotted name and a type string, turned into a reference by
        // parseCatalogObject.
        JsonArray inputs = (JsonArray) dataset._source.get("recursiveInputs");
        List<TaggableObjectRefWithName> inputObjects = new LinkedList<>();
        for (JsonElement input : inputs) {
            inputObjects.add(parseCatalogObject(JsonUtils.getStringMemberOrEmpty(input.getAsJsonObject(), "name"), JsonUtils.getStringMemberOrEmpty(input.getAsJsonObject(), "type")));
        }
        JsonArray outputs = (JsonArray) dataset._source.get("recursiveOutputs");
        List<TaggableObjectRefWithName> outputObjects = new LinkedList<>();
        for (JsonElement output : outputs) {
            outputObjects.add(parseCatalogObject(JsonUtils.getStringMemberOrEmpty(output.getAsJsonObject(), "name"), JsonUtils.getStringMemberOrEmpty(output.getAsJsonObject(), "type")));
        }
        datasetDetails.splitInputsByType = computeCatalogDatasetInputsOutputsByType(inputObjects);
        datasetDetails.splitOutputsByType = computeCatalogDatasetInputsOutputsByType(outputObjects);

        // getOrDefault keeps the value already in the details when the document has no such key.
        datasetDetails.creationDate = ((Long) dataset._source.getOrDefault("createdOn", datasetDetails.creationDate));
        String createdByLogin = (String) dataset._source.getOrDefault("createdBy", null);
        String lastModifiedByLogin = (String) dataset._source.getOrDefault("lastModifiedBy", null);
        datasetDetails.lastModificationDate = ((Long) dataset._source.getOrDefault("lastModifiedOn", datasetDetails.lastModificationDate));

        // User lookups need a read transaction, opened only for this step; null logins leave the
        // fields unchanged.
        try (Transaction t = transactionService.beginRead()) {
            if (createdByLogin != null) {
                datasetDetails.createdBy = usersService.getPublicUser(createdByLogin);
            }
            if (lastModifiedByLogin != null) {
                datasetDetails.lastModifiedBy = usersService.getPublicUser(lastModifiedByLogin);
            }
        }
    }

    /**
     * Groups references by their type; each list keeps the order of the input.
     */
    private static Map<TaggableType, List<TaggableObjectRefWithName>> computeCatalogDatasetInputsOutputsByType(List<TaggableObjectRefWithName> inputsOrOutputs) {
        return inputsOrOutputs.stream().collect(Collectors.groupingBy(TaggableObjectRef::getType));
    }

    /**
     * Turns a catalog name and type into a named reference. The type is uppercased with
     * Locale.ROOT and must name a TaggableType constant, or valueOf throws. The first dotted
     * segment is the project key and the last is the id, e.g. "P1.x.ds" gives P1 and ds. The
     * display name falls back to the id when the object is not found. Names without a dot are
     * logged and give null.
     */
    private TaggableObjectRefWithName parseCatalogObject(String name, String type) throws IOException {
        TaggableType objectType = TaggableType.valueOf(type.toUpperCase(Locale.ROOT));
        String[] splitName = name.split("\\.");
        if (splitName.length >= 2) {
            String projectKey = splitName[0];
            String id = splitName[splitName.length - 1];
            String displayName;
            try (Transaction t = transactionService.beginRead()) {
                TaggableObject object = taggableObjectsReadService.getOrNullUnsafe(projectKey, objectType, id);
                displayName = object == null ? id : object.getDisplayName();
            }
            return new TaggableObjectRefWithName(projectKey, objectType, id, displayName);
        } else {
            logger.error("Unexpected name format for catalog object: " + name);
            return null;
        }
    }

    /**
     * Builds the smaller view for discoverable datasets from authorizations, project, dataset,
     * stewards and data quality status only, without usages, interests, build time or catalog
     * enrichment. It asserts no attached transaction because it opens its own.
     */
    public UIDataCatalog.DiscoverableDatasetDetails getDiscoverableDatasetItemDetails_NT(AuthCtx authCtx, String projectKey, String id) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        SerializedProject project;
        SerializedDataset dataset;
        PublicUser dataSteward;
        PublicUser defaultDataSteward;

        try (Transaction t = transactionService.beginRead()) {
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, id, ITaggingService.TaggableType.DATASET, authCtx);
            project = projectsService.getMandatoryUnsafe(projectKey);
            dataset = (SerializedDataset) datasetsDAO.getMandatoryUnsafe(projectKey, id);
            dataSteward = dataset.getDataSteward() == null ? null : usersService.getPublicUser(dataset.getDataSteward());
            defaultDataSteward = dataStewardService.getDefaultDataStewardUser_safe(dataset);
        }

        DataQualityDailyStatus dataQualityStatus = getDataQualityStatus(dataset);

        return new UIDataCatalog.DiscoverableDatasetDetails(project, dataset, objectAuthorizations, dataSteward, defaultDataSteward, dataQualityStatus);
    }

    /**
     * Data quality lookup for the dataset's latest daily status, run outside a transaction.
     */
    private DataQualityDailyStatus getDataQualityStatus(SerializedDataset dataset) throws SQLException {
        return dataQualityService.getDatasetStatusLast_NT(dataset);
    }

    /**
     * Looks up a document by id in the main index.
     */
    public LuceneResponseWrapper getLuceneDocByIdMainIndex(String docId, IndexableType docType) throws IOException, LuceneIndexException {
        return getLuceneDocById(docId, docType, internalIndexManager);
    }

    /**
     * Looks up a document by id in the column index.
     */
    public LuceneResponseWrapper getLuceneDocByIdColumnIndex(String docId, IndexableType docType) throws IOException, LuceneIndexException {
        return getLuceneDocById(docId, docType, columnIndexManager);
    }
}
