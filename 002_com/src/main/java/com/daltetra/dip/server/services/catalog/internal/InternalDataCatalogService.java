/*
 * Serves catalog search over Lucene indexes and builds the detail views of catalog assets. The
 * plain, internal, dataset and column entry points all hand their work to the generic `search`. It
 * builds a boosted multi-field query from the user's text and adds the user's access filter and a
 * popularity-based function score. It then runs the query, grouped or flat, on one of three index
 * managers, and retries once with an escaped string when parsing fails or nothing matches. Meaning
 * search and data-collection search build their own queries. Each `get...Details_NT` method reads
 * the object, its authorizations and usages in one read transaction, then adds interests, build
 * times, data collections and indexed history outside it.
 */
package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.datacatalog.UIDataCatalog;
import com.daltetra.dip.datacollections.AbstractDataCollectionItem;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRetrievableKnowledge;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataquality.DataQualityDailyStatus;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.featurestore.Usages;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.partitioning.DimensionType;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DataCollectionPermissionsService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.semanticmodels.model.SemanticModelVersion;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;
import com.daltetra.dip.server.notifications.backend.CatalogFlushRequestedEvent;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.IndexableTypeUtils;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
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
import com.daltetra.dip.server.services.catalog.LuceneSecureIndexReader;
import com.daltetra.dip.server.services.catalog.TotalHitsCount;
import com.daltetra.dip.server.services.catalog.external.ExternalDataCatalogService;
import com.daltetra.dip.server.services.catalog.opensearch.CombineFunction;
import com.daltetra.dip.server.services.catalog.opensearch.FieldValueFactorFunction;
import com.daltetra.dip.server.services.catalog.opensearch.FunctionScoreQuery;
import com.daltetra.dip.server.services.dataquality.DataQualityService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetsConfig;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexableField;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.QueryParser;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BoostQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchAllDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchNoDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.ScoreDoc;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Sort;
import com.daltetra.dss.shadelib.org.apache.lucene.search.SortField;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopDocs;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopScoreDocCollectorManager;
import com.daltetra.dss.shadelib.org.apache.lucene.search.grouping.GroupingSearch;
import com.daltetra.dss.shadelib.org.apache.lucene.search.grouping.TopGroups;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service whose collaborators are all field-injected. The three qualified index
 * managers decide which Lucene index a request reads: the internal index, the index holding column
 * and meaning documents, or the combined index that `search` pairs with the external table fields.
 */
@Service
public class InternalDataCatalogService extends AbstractSearchService implements IInternalDataCatalogService {

    /**
     * Number of documents kept inside each group when `getGroupingSearch` drives a grouped search;
     * extra members of a group are not returned.
     */
    public static final int GROUP_DOCS_LIMIT = 10;
    /**
     * Upper bound on the column documents fetched for each meaning hit in `searchMeaning`;
     * `totalCount` of the inner list still reports the full Lucene total.
     */
    public static final int MAX_INNER_HITS = 1000;

    /**
     * One queue handler per service instance, created with the object and handed out unchanged by
     * `getQueueHandler`.
     */
    private final InternalCatalogIndexingQueueHandler queueHandler = new InternalCatalogIndexingQueueHandler();
    @Autowired protected InterestsService interestsService;
    @Autowired protected GeneralSettingsDAO generalSettingsDAO;
    @Autowired protected ProjectsService projectsService;
    @Autowired private AppsService appsService;
    @Autowired protected TransactionService transactionService;

    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private AgentToolsDAO agentToolsDAO;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private AgentSkillsDAO agentSkillsDAO;
    @Autowired private SemanticModelsDAO semanticModelsDAO;

    @Autowired private ExposedObjectsService exposedObjectsService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private DatasetMetricsStatusService datasetMetricsStatusService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired private ReadOnlyJobsInternalDB jobsDBService;
    @Autowired private UsersService usersService;
    @Autowired private ExternalDataCatalogService externalDataCatalogService;
    @Autowired private DataQualityService dataQualityService;
    @Autowired private DataStewardService dataStewardService;
    @Autowired private DataCollectionsService dataCollectionsService;
    @Autowired private DataCollectionPermissionsService dataCollectionPermissionsService;
    @Autowired private AgentToolsCRUDService agentToolsCRUDService;
    @Autowired private PredictionSMMgmtService predictionSMMgmtService;
    @Autowired private ClusteringSMMgmtService clusteringSMMgmtService;
    @Autowired private LLMRefEnricherService llmRefEnricherService;
    @Autowired private NavigatorService navigatorService;
    @Autowired private FlowGraphService flowGraphService;

    /**
     * Qualifiers pick the analyzer and index-manager beans by name; each analyzer pairs with the
     * index manager of the same family, and the code reaches mappings through
     * `indexManager.getMappingsAnalyzer()` rather than these fields in most searches.
     */
    @Autowired @Qualifier("internalMappingsAnalyzer") private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;
    @Autowired @Qualifier("columnMappingsAnalyzer") private LuceneMappingsAnalyzer columnLuceneMappingsAnalyzer;
    @Autowired @Qualifier("internalAndExternalMultiMappingsAnalyzer") private LuceneMappingsAnalyzer internalAndExternalMultiMappingsAnalyzer;
    @Autowired @Qualifier("internalIndexManager") private LuceneIndexManager internalIndexManager;
    @Autowired @Qualifier("columnIndexManager") private LuceneIndexManager columnIndexManager;
    @Autowired @Qualifier("internalAndExternalMultiIndexManager") private LuceneIndexManager internalAndExternalMultiIndexManager;

    /**
     * Registers this same instance on every listed pub/sub channel; an event name left out of this
     * list is never delivered to this service. `flush` depends on the first subscription, because
     * it publishes a flush request and waits for it to be completed.
     */
    @Override
    public void subscribeEvents() {
        pubSub.subscribe("flush-requested", this);
        pubSub.subscribe("data-collection-change", this);
        pubSub.subscribe("dataset-change", this);
        pubSub.subscribe("dataset-charts-change", this);
        pubSub.subscribe("discussion-close", this);
        pubSub.subscribe("discussion-delete", this);
        pubSub.subscribe("discussion-import", this);
        pubSub.subscribe("discussion-reply", this);
        pubSub.subscribe("discussion-update", this);
        pubSub.subscribe("meaning-change", this);
        pubSub.subscribe("meanings-folder-change", this);
        pubSub.subscribe("object-change", this);
        pubSub.subscribe("timeline-item", this);
        pubSub.subscribe("workspace-item-changed", this);
        pubSub.subscribe("workspace-created", this);
        pubSub.subscribe("workspace-deleted", this);
        pubSub.subscribe("workspace-membership-changed", this);
        pubSub.subscribe("workspace-updated", this);
        pubSub.subscribe("workspace-link-changed", this);
        pubSub.subscribe("workspace-story-changed", this);
    }

    /**
     * Always returns the handler built at construction, so every caller shares one queue.
     */
    @Override
    public AbstractIndexingQueueHandler getQueueHandler() {
        return queueHandler;
    }

    /**
     * Creation and last-modification times and authors plus the contributor list; the times are
     * boxed so an unknown value stays null instead of zero.
     */
    static class TimelineDigest {
        Long createdOn;
        String createdBy;
        Long lastModifiedOn;
        String lastModifiedBy;
        List<String> contributors;
    }

    /**
     * Per-kind counters for the items of a project; every counter starts at zero and is only
     * raised by whoever fills the object.
     */
    public static class ProjectItemCounts {
        int numCodeStudios = 0;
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
        int numGenAiEvaluationStores = 0;
        int numModelEvaluationComparators  = 0;
        int numGenAiEvaluationComparators  = 0;
        int numTasks = 0;
        int numWikiArticles = 0;
        int numStatisticsWorksheets = 0;
        int numFlowZones = 0;
        int numLabelingTasks = 0;
        int numAgentReviews = 0;
        int numKnowledgeBanks = 0;
        int numPromptStudios = 0;
        int numAgentSkills = 0;
        int numFineTunedModels = 0;
        int numAgents = 0;
    }

    /**
     * Dataset parameter keys; they are the same five suffixes that `getSearchableFields` boosts as
     * `params.table`, `params.connection` and so on.
     */
    protected static final List<String> DATASET_PARAMS = Arrays.asList("table", "connection", "collection", "index", "path");

    /**
     * Publishes a flush request and blocks the caller until the event's `done` flag turns true.
     * The wait runs while holding the event's own lock, and the loop re-checks the flag after
     * every wake-up so a spurious wake-up cannot end it early. An interruption surfaces as the
     * `InterruptedException` declared through `throws Exception`.
     */
    @Override
    public void flush() throws Exception {
        CatalogFlushRequestedEvent flushRequestedEvent = new CatalogFlushRequestedEvent();
        pubSub.publish(flushRequestedEvent);
        synchronized (flushRequestedEvent.lock) {
            while (!flushRequestedEvent.done) {
                flushRequestedEvent.lock.wait();
            }
        }
    }

    /**
     * Convenience form: default options with aggregations turned off, the explain document id
     * passed through and the explain type fixed to column, with no extra filter.
     */
    @Override
    public LuceneResponseWrapper searchColumn(String query,
                                              Map<String, List<String>> facetMap,
                                              AuthCtx user,
                                              @Nullable String explainDocId) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        return searchColumn(query, facetMap, user, IInternalDataCatalogService.Options.getDefaultOptions().withAggregations(false).withExplainDocId(explainDocId).withExplainDocType(IndexableType.COLUMN.index()), null);
    }

    /**
     * Column search on the column index. A caller-supplied filter is added as MUST, so it also
     * contributes to scoring, while the `_type` restriction to columns is a FILTER clause that
     * narrows without scoring. The explain type is forced to column again here, so callers using
     * this overload directly cannot explain a document of another type.
     */
    public LuceneResponseWrapper searchColumn(String query,
                                              Map<String, List<String>> facetMap,
                                              AuthCtx user,
                                              IInternalDataCatalogService.Options options,
                                              Query additionalFilter) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        BooleanQuery.Builder filterBuilder = new BooleanQuery.Builder();
        if (additionalFilter != null) {
            filterBuilder.add(additionalFilter, BooleanClause.Occur.MUST);
        }
        filterBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), BooleanClause.Occur.FILTER);

        return search(query, facetMap, user, IndexableType.COLUMN, filterBuilder.build(), options.withExplainDocType(IndexableType.COLUMN.index()), columnIndexManager);
    }

    /**
     * Runs an already built query over all types on the combined index; the delegate asserts that
     * highlighting is disabled in `options`.
     */
    public LuceneResponseWrapper searchNoHighlight(Query stringQuery,
                                                   Map<String, List<String>> facets,
                                                   AuthCtx user,
                                                   IInternalDataCatalogService.Options options) throws IOException, DKUSecurityException, LuceneIndexException {
        return searchNoHighlight(stringQuery, facets, user, IndexableType.ALL, options, internalAndExternalMultiIndexManager);
    }

    /**
     * Free-text search over every type on the combined index, with no extra filter.
     */
    @Override
    public LuceneResponseWrapper search(String queryString,
                                        Map<String, List<String>> facets,
                                        AuthCtx user,
                                        IInternalDataCatalogService.Options options) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        return search(queryString, facets, user, IndexableType.ALL, null,  options, internalAndExternalMultiIndexManager);
    }

    /**
     * Same as `search` but on the internal index; because `indexManager` differs from the combined
     * manager, the external table fields are not added to the boosts.
     */
    @Override
    public LuceneResponseWrapper searchInternal(String queryString,
                                                Map<String, List<String>> facets,
                                                AuthCtx user,
                                                IInternalDataCatalogService.Options options) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        return search(queryString, facets, user, IndexableType.ALL, null, options, internalIndexManager);
    }

    /**
     * Internal-index search with an extra filter, which the generic `search` adds as a non-scoring
     * FILTER clause.
     */
    @Override
    public LuceneResponseWrapper searchInternal(String queryString,
                                                Map<String, List<String>> facets,
                                                AuthCtx user,
                                                IInternalDataCatalogService.Options options,
                                                Query additionalFilter) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        return search(queryString, facets, user, IndexableType.ALL, additionalFilter, options, internalIndexManager);
    }

    /**
     * Dataset-only search; passing `IndexableType.DATASET` makes `search` use that type's mapping,
     * analyzers and term-vector settings instead of the condensed ones.
     */
    public LuceneResponseWrapper searchDataset(String queryString,
                                               Map<String, List<String>> facets,
                                               AuthCtx user,
                                               IInternalDataCatalogService.Options options,
                                               Query additionalFilter) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        return search(queryString, facets, user, IndexableType.DATASET, additionalFilter, options, internalIndexManager);
    }

    /**
     * Runs an empty-text search whose `_type` facet is restricted to `acceptedTypes` and keeps
     * only the aggregations. Each facet name maps to its bucket labels, with the
     * `__DKU__NULL__VALUE__` label removed. For example, accepted types `dataset` and
     * `saved_model` yield, for each facet, the labels seen on those two types only. Hits
     * themselves are discarded.
     */
    public Map<String, List<String>> getAllFacetsForTypes(AuthCtx user, Collection<String> acceptedTypes) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        IInternalDataCatalogService.Options options = new IInternalDataCatalogService.Options(1, true, true, false);
        Map<String,List<String>> facetsMap = new HashMap<>();
        facetsMap.put("_type", acceptedTypes.stream().toList());
        return search("", facetsMap, user, IndexableType.ALL, null, options, internalAndExternalMultiIndexManager).aggregations.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().labelsAndValues.stream().map(lv -> lv.label).filter(l -> !"__DKU__NULL__VALUE__".equals(l)).toList()));
    }

    /**
     * Looks an object up by its composed catalog key in the internal index and returns the first
     * hit.
     */
    public LuceneResponseWrapper.Hit getObjectById(String projectKey,
                                                   ITaggingService.TaggableType type,
                                                   String id) throws IOException, LuceneIndexException, NoSuchElementException {
        String fullObjectId = InternalDataCatalogHelper.objectKey(projectKey, type, id, null);

        LuceneResponseWrapper response = getLuceneDocByIdMainIndex(fullObjectId, type);
        // Zero hits means the object is not indexed; an index miss is reported as
        // `NoSuchElementException`, which `getObjectFromCatalogForEnrichment` turns into a null
        // hit.
        if (response.totalHits.value == 0) {
            throw new NoSuchElementException("No object match the ID " + fullObjectId);
        }
        return response.hits.get(0);
    }

    /**
     * Returns the data collections containing an asset as a pair: the collections the user may
     * read, sorted by display name, and the count of all collections that still exist, readable or
     * not. For example, an asset indexed in three collections, one of them deleted and one
     * unreadable, gives one readable collection and a count of 2. An asset missing from the index
     * gives an empty list and 0.
     */
    public Pair<List<DataCollection>, Integer> getDataCollectionsOfAsset(AuthCtx user,
                                                                         TaggableObjectsService.TaggableObject to) throws LuceneIndexException, IOException {
        checkIndexReady();

        String projectKey = to.getProjectKey();
        String assetId = to.getId();
        ITaggingService.TaggableType taggableType = to.getTaggableType();
        IndexableType indexableType = IndexableTypeUtils.getFromTaggableObject(to);
        String fullAssetId = InternalDataCatalogHelper.objectKey(projectKey, taggableType, assetId, null);

        // Both clauses are FILTER, so the lookup ignores scoring and needs an exact `_id` and
        // `_type` match.
        Query assetQuery = new BooleanQuery.Builder()
            .add(new TermQuery(new Term("_id", fullAssetId)), BooleanClause.Occur.FILTER)
            .add(new TermQuery(new Term("_type", indexableType.index())), BooleanClause.Occur.FILTER)
            .build();

        List<String> dataCollectionIds;
        {
            // The searcher is acquired before the `try` and released in `finally`, so the early
            // return for a missing asset still gives it back. Any new exit path must stay inside
            // this `try`.
            IndexSearcher indexSearcher = internalIndexManager.acquireIndexSearcher();
            try (final DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.search.getDataCollectionsOfAsset")) {
                TopDocs topDocs = indexSearcher.search(assetQuery, 1); // should be only 1 max
                if (topDocs.totalHits.value == 0) {
                    logger.warnV("Asset [%s] not found", fullAssetId);
                    return new Pair<>(List.of(), 0);
                }

                // Loads only the stored `dataCollection` field of the single match rather than the
                // whole document.
                Document assetPartialDocument = indexSearcher.getIndexReader().storedFields().document(topDocs.scoreDocs[0].doc, Set.of("dataCollection"));

                dataCollectionIds = Arrays.stream(assetPartialDocument.getFields("dataCollection"))
                    .map(IndexableField::stringValue)
                    .toList();
            } finally {
                internalIndexManager.releaseIndexSearcher(indexSearcher);
            }
        }

        List<DataCollection> dataCollections;
        // Collection ids are resolved inside a read transaction; an id whose collection no longer
        // exists resolves to null and is dropped, which is why the count can be lower than the
        // number of indexed ids.
        try (Transaction ignored = transactionService.beginRead()) {
            dataCollections = dataCollectionIds.stream()
                .map(dataCollectionsService::getOrNullNoThrowsUnsafe)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        }

        // The read-privilege filter runs after `dataCollections` is captured, so the second
        // element of the pair still counts collections hidden from this user.
        List<DataCollection> readableCollections = dataCollections.stream()
            .filter(dataCollection -> dataCollectionPermissionsService.filterOnHasDataCollectionPrivileges(user, dataCollection, Privileges.DataCollectionLevelPrivilegeType.READ))
            .sorted(Comparator.comparing(DataCollection::getDisplayName))
            .collect(Collectors.toList());

        return new Pair<>(readableCollections, dataCollections.size());
    }

    /**
     * Result of the inner-object branch of `searchDataCollections`: the matched object's indexed
     * type and the ids of the collections it belongs to.
     */
    record RelatedDataCollection(IndexableType type, Set<String> relatedDataCollections){};

    /**
     * Finds data collections either directly, through their name, tag or description, or
     * indirectly, through objects inside them whose name matches. Results come back in order of
     * the first hit that produced them. Only collections the user can read are returned.
     */
    public List<DataCollection> searchDataCollections(AuthCtx user, String rawQuery) throws LuceneIndexException, IOException, ParseException {
        checkIndexReady();

        {
            // searchable fields on data collections
            // and the IndexableTypes that can be items of a data collection
            Map<String,Float> fieldsToSearchOnDataCollection = Map.ofEntries(
                Map.entry("name", 5f),
                Map.entry("tag", 3f),
                Map.entry("description", 1f)
            );
            // Object types that may be items of a data collection; matched documents of any other
            // type are ignored by the result loop below.
            Set<IndexableType> typesInDataCollections = Set.of(IndexableType.DATASET, IndexableType.AGENT, IndexableType.AGENT_TOOL, IndexableType.SAVED_MODEL, IndexableType.FINE_TUNED_MODEL, IndexableType.SEMANTIC_MODEL, IndexableType.KNOWLEDGE_BANK, IndexableType.AGENT_SKILL, IndexableType.MANAGED_FOLDER);
            Map<String,Float> fieldsToSearchOnObjectInDataCollection = Map.ofEntries(
                Map.entry("name", 1f)
            );

            // build queries with such fields
            Query inputQueryOnDataCollection;
            Query inputQueryOnObjectInDataCollection;
            try {

                // The collection query is built for the DATA_COLLECTION type with three weighted
                // fields, while the inner-object query uses only `name` and the internal index's
                // condensed mapping, after `escapeReservedLuceneWords` has been applied to the raw
                // text.
                inputQueryOnDataCollection = buildStringQueryForType(IndexableType.DATA_COLLECTION, internalIndexManager, fieldsToSearchOnDataCollection, rawQuery);
                inputQueryOnObjectInDataCollection = buildStringQuery(escapeReservedLuceneWords(rawQuery), fieldsToSearchOnObjectInDataCollection,
                    internalIndexManager.getMappingsAnalyzer().getPerFieldAnalyzerWrapper(), internalIndexManager.getMappingsAnalyzer().getCondensedMapping()
                );
            } catch (ParseException e) {
                // A query that is already escaped and still does not parse is rethrown. Otherwise
                // the text is escaped with `QueryParser.escape` and both queries are rebuilt once;
                // a second `ParseException` propagates to the caller.
                if (isEscapedQueryString(rawQuery)) {
                    throw e;
                }
                // escape string and retry once
                final String escapedRawQuery = QueryParser.escape(rawQuery);
                inputQueryOnDataCollection = buildStringQueryForType(IndexableType.DATA_COLLECTION, internalIndexManager, fieldsToSearchOnDataCollection, escapedRawQuery);
                inputQueryOnObjectInDataCollection = buildStringQuery(escapeReservedLuceneWords(escapedRawQuery), fieldsToSearchOnObjectInDataCollection,
                    internalIndexManager.getMappingsAnalyzer().getPerFieldAnalyzerWrapper(), internalIndexManager.getMappingsAnalyzer().getCondensedMapping()
                );
            }

            // add filters
            // DATA COLLECTIONS should have type DATA_COLLECTION
            // IN DATA COLLECTIONS: objects flagged as being in some data collection
            Query queryOnDataCollection = new BooleanQuery.Builder()
                .add(buildQueryTypeIs(IndexableType.DATA_COLLECTION), BooleanClause.Occur.FILTER)
                .add(inputQueryOnDataCollection, BooleanClause.Occur.MUST)
                .build();

            // Inner-object matches are limited to documents flagged `isInDataCollection` with the
            // value `true`, so objects in no collection never reach the result loop.
            Query queryOnInnerObject = new BooleanQuery.Builder()
                .add(buildQueryFieldIs("isInDataCollection", "true"), BooleanClause.Occur.FILTER)
                .add(inputQueryOnObjectInDataCollection, BooleanClause.Occur.MUST)
                .build();

            // result on 2 subqueries
            Query finalQuery = new BooleanQuery.Builder()
                .add(queryOnDataCollection, BooleanClause.Occur.SHOULD)
                .add(queryOnInnerObject, BooleanClause.Occur.SHOULD)
                .build();

            // perform search, needs "_id", "_type" and "dataCollection"
            Set<String> resultsOnDataCollection = new LinkedHashSet<>();
            // Insertion-ordered collections keep the relevance order of `topDocs`, which becomes
            // the order of the returned list.
            Map<String, RelatedDataCollection> resultsOnObject = new LinkedHashMap<>();
            IndexSearcher indexSearcher = internalIndexManager.acquireIndexSearcher();
            try (final DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.search.searchDataCollections")) {
                // At most 1000 documents are examined; a collection that only matches beyond that
                // rank is not found.
                TopDocs topDocs = indexSearcher.search(finalQuery, 1000);
                for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                    Document partialDocument = indexSearcher.getIndexReader().storedFields().document(scoreDoc.doc, Set.of("_id", "_type", "dataCollection"));
                    // Collection documents contribute their own id, taken from the `_id` key.
                    // Eligible objects are stored under their full `_id` with their type and
                    // collection ids, and any other type is skipped.
                    if (isDocumentOfType(partialDocument, IndexableType.DATA_COLLECTION)) {
                        resultsOnDataCollection.add(InternalDataCatalogHelper.objectId(partialDocument.getField("_id").stringValue()));
                    } else if (isDocumentOfTypeIn(partialDocument, typesInDataCollections)) {
                        final IndexableType docType = IndexableType.forName(partialDocument.getField("_type").stringValue());
                        resultsOnObject.put(partialDocument.getField("_id").stringValue(), new RelatedDataCollection(docType, Arrays.stream(partialDocument.getFields("dataCollection")).map(IndexableField::stringValue).collect(Collectors.toSet())));
                    }
                }
            } finally {
                internalIndexManager.releaseIndexSearcher(indexSearcher);
            }

            List<DataCollection> userReadableDataCollections;
            List<DataCollection> dataCollections;
            try (Transaction ignored = transactionService.beginRead()) {
                // Lists every collection this user can read; it serves both the item-membership
                // check below and the final filter.
                userReadableDataCollections = dataCollectionsService.listReadableUnsafe(user);
                // For each matched object whose data collections are not all already in the results,
                // keep its data collections if the object is an item of a readable data collection and is visible to the user
                Set<AbstractDataCollectionItemRef> itemRefsOfUserReadableDataCollections = userReadableDataCollections.stream()
                        .flatMap(dataCollection -> dataCollection.items.stream())
                        .map(AbstractDataCollectionItem::getRef)
                        .collect(Collectors.toSet());
                // Three filters run in order before an object's collections are added. The object
                // must be an item of some readable collection. At least one of its collections
                // must be missing from the direct results. The user must have some visibility on
                // the object. For example, an object in collections c1 and c2, where c1 was
                // already matched directly, passes the second filter and adds c2 after the
                // existing entries.
                resultsOnObject.entrySet().stream()
                        .filter(entry -> itemRefsOfUserReadableDataCollections.contains(AbstractDataCollectionItemRef.getRefFromIndexableType(entry.getValue().type, InternalDataCatalogHelper.projectKey(entry.getKey()), InternalDataCatalogHelper.objectId(entry.getKey()))))
                        .filter(entry -> !resultsOnDataCollection.containsAll(resultsOnObject.get(entry.getKey()).relatedDataCollections))
                        .filter(entry -> dataCollectionPermissionsService.hasAnyVisibilityOnDataCollectionObjectNoThrows(
                            user,
                            InternalDataCatalogHelper.projectKey(entry.getKey()),
                            IndexableTypeUtils.getTaggableTypeFromIndexableType(entry.getValue().type),
                            InternalDataCatalogHelper.objectId(entry.getKey())
                        ))
                        .map(entry -> resultsOnObject.get(entry.getKey()).relatedDataCollections)
                        .forEachOrdered(resultsOnDataCollection::addAll);

                // fetch all relevant data collections found above
                dataCollections = resultsOnDataCollection.stream()
                        .map(dataCollectionsService::getOrNullNoThrowsUnsafe)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
            }

            // retain only user readable data collections
            Set<TaggableObjectsService.TaggableObjectRef> userReadableDataCollectionRefs = userReadableDataCollections.stream()
                    .map(TaggableObjectsService.TaggableObject::getRef)
                    .collect(Collectors.toSet());
            // Collections added through matched objects may include ones the user cannot read, so
            // the result is narrowed to readable refs here, keeping the relevance order built
            // above.
            return dataCollections.stream()
                    .filter(dataCollection -> userReadableDataCollectionRefs.contains(dataCollection.getRef()))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Searches with an already built query; highlighting must be disabled in the options.
     */
    public LuceneResponseWrapper searchNoHighlight(Query stringQuery,
                                                   Map<String, List<String>> facets,
                                                   AuthCtx user,
                                                   IndexableType docType,
                                                   IInternalDataCatalogService.Options options,
                                                   LuceneIndexManager indexManager) throws IOException, DKUSecurityException, LuceneIndexException {
        // The assertion only runs when JVM assertions are enabled. Without them, a caller that
        // leaves highlighting on gets no highlights, because this path never passes highlight
        // fields.
        assert options.isHighlightDisabled();
        checkIndexReady();

        LuceneQueryWrapper luceneQueryWrapper = new LuceneQueryWrapper();

        LuceneMappingsAnalyzer luceneMappingsAnalyzer = indexManager.getMappingsAnalyzer();

        FacetsConfig facetsConfig = luceneMappingsAnalyzer.getFacetsConfig();

        // Facets and the document type are handed to the query wrapper before the main query is
        // set; the wrapper later supplies the query actually collected through
        // `getTopDocsCollectorQuery`.
        prepareSearch(facets,
                     facetsConfig,
                     docType,
                     luceneMappingsAnalyzer.getBooleanFieldCondensedSet(),
                     luceneQueryWrapper);

        // For ALL types the condensed analyzers and term-vector flags are used; otherwise those
        // registered for the single type are used.
        PerFieldAnalyzerWrapper perFieldAnalyzerWrapper = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper() : luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(docType.index());
        Map<String, Boolean> isTermVectorEnabledByField = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getTermVectorCondensedMapping() : luceneMappingsAnalyzer.getTermVectorMappingForType(docType.index());

        BooleanQuery.Builder scoreFunctionQueryBuilder = buildBoolQueryBuilder(
            stringQuery,
            user
        );

        BooleanQuery scoreFunctionQuery = scoreFunctionQueryBuilder.build();

        // The access-filtered boolean query is wrapped in the popularity function score before
        // being given to the wrapper, so the ranking includes collection and usage counts.
        Query query = boostLargeProjectsAndDatasets(scoreFunctionQuery);

        luceneQueryWrapper.setQuery(query);
        LuceneResponseWrapper result = new LuceneResponseWrapper();

        IndexSearcher indexSearcher = indexManager.acquireIndexSearcher();
        try {
            Query topDocsCollectorQuery = luceneQueryWrapper.getTopDocsCollectorQuery();
            // Grouped mode collects up to `getMaxSize()` groups from offset 0, each with up to
            // `GROUP_DOCS_LIMIT` documents. Flat mode collects up to `getMaxSize()` documents.
            if (options.needsGrouping()) {
                GroupingSearch groupingSearch = getGroupingSearch();

                try (final DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.search.request.grouping")) {
                    TopGroups<?> topGroups = groupingSearch.search(indexSearcher, topDocsCollectorQuery, 0, options.getMaxSize());
                    LuceneSecureIndexReader secureIndexReader = indexManager.getSecureIndexReader(indexSearcher);
                    addHitsInResponse(secureIndexReader, docType, topGroups, result, indexManager, options.getMaxSize(), null, isTermVectorEnabledByField, null, perFieldAnalyzerWrapper);
                    if (options.needsAggregation()) {
                        searchFacetsForGrouping(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
                    }
                }
            } else {
                try (final DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.search.request")) {
                    TopDocs topDocs;
                    // With accurate totals requested, the collector manager counts hits up to
                    // `MAX_TOTAL_HITS`. The plain `search(query, n)` form uses Lucene's default
                    // total-hit threshold, so the total can be a lower bound.
                    if (options.needsAccurateTotalHits()) {
                        topDocs = indexSearcher.search(topDocsCollectorQuery, new TopScoreDocCollectorManager(options.getMaxSize(), LuceneResponseWrapper.MAX_TOTAL_HITS));
                    } else {
                        topDocs = indexSearcher.search(topDocsCollectorQuery, options.getMaxSize());
                    }
                    LuceneSecureIndexReader secureIndexReader = indexManager.getSecureIndexReader(indexSearcher);
                    addHitsInResponse(secureIndexReader, docType, topDocs, result, indexManager, null, isTermVectorEnabledByField, null, perFieldAnalyzerWrapper);
                    if (options.needsAggregation()) {
                        searchFacets(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
                    }
                }
            }
            // Explanation logging happens while the searcher is still held, since it must run the
            // query against the same index snapshot.
            LuceneMigrationHelper.logLuceneExplanation(indexSearcher, topDocsCollectorQuery, options);
        } finally {
            indexManager.releaseIndexSearcher(indexSearcher);
        }

        // JSON payloads are serialized with the condensed definitions for ALL or with the type's
        // own definitions, matching the mapping used for the hits.
        result.serializeJsonPayloads(docType == IndexableType.ALL ? luceneMappingsAnalyzer.getCondensedJsons() : luceneMappingsAnalyzer.getJsons(docType.index()));
        return result;
    }

    /**
     * Main free-text search. It builds the weighted string query, adds the access filter,
     * exact-match boost and optional filter, then applies the popularity score. It runs grouped or
     * flat, with optional hits, highlights and facet aggregations. It may call itself once with an
     * escaped string, after a parse failure or when nothing was found.
     */
    public LuceneResponseWrapper search(String inputString, Map<String, List<String>> facets, AuthCtx user,
                                        IndexableType docType, Query additionalFilter, IInternalDataCatalogService.Options options, LuceneIndexManager indexManager) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        LuceneQueryWrapper luceneQueryWrapper = new LuceneQueryWrapper();
        // Per-request facet behaviour from the options is copied into the wrapper before
        // `prepareSearch` reads the facets.
        luceneQueryWrapper.setOwnFilteredFacets(options.getOwnFilteredFacets());

        LuceneMappingsAnalyzer luceneMappingsAnalyzer = indexManager.getMappingsAnalyzer();

        FacetsConfig facetsConfig = luceneMappingsAnalyzer.getFacetsConfig();

        prepareSearch(facets,
                      facetsConfig,
                      docType,
                      luceneMappingsAnalyzer.getBooleanFieldCondensedSet(),
                      luceneQueryWrapper);

        // When a search over ALL types actually asks for exactly one type through the facets, that
        // type is used for mappings and analyzers, provided the index declares it. For example, a
        // `_type` facet of `[dataset]` on an index knowing `dataset` switches `docType` to
        // DATASET.
        if (docType.equals(IndexableType.ALL) && luceneQueryWrapper.getRequestedTypes().size() == 1) {
            // we do a search on ALL type but only one type was actually requested,
            // so we perform the search on that type when the index knows it
            IndexableType potentialDocType = luceneQueryWrapper.getRequestedTypes().stream().findFirst().get();
            if (luceneMappingsAnalyzer.getTypes().contains(potentialDocType.index())) {
                docType = potentialDocType;
            }
        }

        // Mapping, analyzers and term-vector flags are picked after the narrowing above, so they
        // follow the possibly narrowed `docType`.
        Map<String, LuceneMappingsAnalyzer.Field> mapping = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getCondensedMapping() : luceneMappingsAnalyzer.getMappingForType(docType.index());
        PerFieldAnalyzerWrapper perFieldAnalyzerWrapper = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper() : luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(docType.index());
        Map<String, Boolean> isTermVectorEnabledByField = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getTermVectorCondensedMapping() : luceneMappingsAnalyzer.getTermVectorMappingForType(docType.index());
        String preparedString = escapeReservedLuceneWords(inputString);

        // Boosts depend on the requested types. Only on the combined index are the external table
        // fields added, which `searchInternal` therefore never searches.
        Map<String,Float> boosts = getSearchableFields(luceneQueryWrapper.getRequestedTypes(), luceneMappingsAnalyzer);
        if (indexManager == internalAndExternalMultiIndexManager) {
            boosts.putAll(ExternalDataCatalogService.getSearchableFields());
        }

        // No searchable field with hits only requested means nothing can match, so an empty
        // response is returned without touching the index. With aggregations only, the search
        // falls back to the fields of all types so that facet counts can still be computed.
        if (boosts.isEmpty() && options.needsHits() && !options.needsAggregation()) {
            return new LuceneResponseWrapper();
        }
        if (boosts.isEmpty() && !options.needsHits() && options.needsAggregation()) {
            // aggregations only: search on the searchable fields of all types
            boosts = getSearchableFields(Set.of(IndexableType.ALL), luceneMappingsAnalyzer);
        }

        Query stringQuery;
        try {
            // `preparedString` has reserved words escaped; the retry below escapes the original
            // `inputString` instead and restarts the whole method, so boosts and type narrowing
            // are recomputed.
            stringQuery = buildStringQuery(preparedString, boosts, perFieldAnalyzerWrapper, mapping);
        } catch (ParseException e) {
            // Retry happens at most once: a retry already made, or an input that is already
            // escaped, makes the parse error propagate.
            if (options.retriedWithEscapedQueryString() || isEscapedQueryString(inputString)) {
                // the escaped query string cannot be parsed either
                throw e;
            }
            // escape reserved keyword and retry once
            inputString = QueryParser.escape(inputString);
            // The recursive call passes the same `options` object, and its
            // `retriedWithEscapedQueryString()` check relies on this call having recorded the
            // retry there.
            options.withRetriedWithEscapedQueryString();
            return search(inputString, facets, user, docType, additionalFilter, options, indexManager);
        }

        final BooleanQuery.Builder scoreFunctionQueryBuilder = buildBoolQueryBuilder(
            stringQuery,
            user
        );

        // The exact-match clause is added only when `expandQueryString` changes the input and the
        // input is not blank. It is a SHOULD clause boosted by 5, so it raises documents whose raw
        // or lowercased name, or column name or comment, match rather than excluding others.
        if (!expandQueryString(inputString).equals(inputString) && StringUtils.isNotBlank(inputString)) {
            Query exactMatchBoostQuery = exactMatchBoosting(perFieldAnalyzerWrapper, luceneMappingsAnalyzer, preparedString);
            scoreFunctionQueryBuilder.add(new BoostQuery(exactMatchBoostQuery, 5), BooleanClause.Occur.SHOULD);
        }
        // The caller's filter is a FILTER clause, so it restricts matches without changing scores,
        // unlike in `searchColumn`, where it is MUST.
        if (additionalFilter != null) {
            scoreFunctionQueryBuilder.add(additionalFilter, BooleanClause.Occur.FILTER);

        }

        BooleanQuery scoreFunctionQuery = scoreFunctionQueryBuilder.build();
        Query query = boostLargeProjectsAndDatasets(scoreFunctionQuery);
        luceneQueryWrapper.setQuery(query);

        LuceneResponseWrapper result = new LuceneResponseWrapper();

        // Highlighting reuses the boosted field names and a highlight-specific query; both stay
        // null when highlighting is disabled, and the hit builders receive null fields.
        Set<String> fieldsToHighlight = null;
        Query highlightQuery = null;
        if (!options.isHighlightDisabled()) {
            fieldsToHighlight = boosts.keySet();
            highlightQuery = buildStringQueryForHighlight(preparedString, boosts, perFieldAnalyzerWrapper, mapping, false);
        }

        IndexSearcher indexSearcher = indexManager.acquireIndexSearcher();
        try {
            Query topDocsCollectorQuery = luceneQueryWrapper.getTopDocsCollectorQuery();

            // In grouped mode the secure reader is fetched once for both hits and aggregations;
            // hits are only collected when requested, so an aggregation-only request skips the
            // grouped collection.
            if (options.needsGrouping()) {
                GroupingSearch groupingSearch = getGroupingSearch();
                LuceneSecureIndexReader secureIndexReader = indexManager.getSecureIndexReader(indexSearcher);

                try (final DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.search.request.grouping")) {
                    if (options.needsHits()) {
                        TopGroups<?> topGroups = groupingSearch.search(indexSearcher, topDocsCollectorQuery, 0, options.getMaxSize());
                        addHitsInResponse(secureIndexReader, docType, topGroups, result, indexManager, options.getMaxSize(),  options.isHighlightDisabled() ? null : fieldsToHighlight, isTermVectorEnabledByField, highlightQuery, perFieldAnalyzerWrapper);
                    }
                    if (options.needsAggregation()) {
                        searchFacetsForGrouping(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
                    }
                }
            } else {
                try (final DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.search.request")) {
                    LuceneSecureIndexReader secureIndexReader = indexManager.getSecureIndexReader(indexSearcher);
                    // Hits and aggregations are independent: a request can ask for facets only, in
                    // which case `totalHits` stays at the wrapper's default.
                    if (options.needsHits()) {
                        TopDocs topDocs;
                        if (options.needsAccurateTotalHits()) {
                            topDocs = indexSearcher.search(topDocsCollectorQuery, new TopScoreDocCollectorManager(options.getMaxSize(), LuceneResponseWrapper.MAX_TOTAL_HITS));
                        } else {
                            topDocs = indexSearcher.search(topDocsCollectorQuery, options.getMaxSize());
                        }
                        addHitsInResponse(secureIndexReader, docType, topDocs, result, indexManager, options.isHighlightDisabled() ? null : fieldsToHighlight, isTermVectorEnabledByField, highlightQuery, perFieldAnalyzerWrapper);
                    }
                    if (options.needsAggregation()) {
                        searchFacets(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
                    }
                }
            }
            LuceneMigrationHelper.logLuceneExplanation(indexSearcher, topDocsCollectorQuery, options);
        } finally {
            indexManager.releaseIndexSearcher(indexSearcher);
        }

        // An empty result, judged by `searchHasNoResults`, triggers one retry with the escaped
        // input unless a retry already happened or the input was already escaped. The failed
        // result is discarded without being serialized.
        if (!options.retriedWithEscapedQueryString() && searchHasNoResults(options, result) && !isEscapedQueryString(inputString)) {
            // escape reserved keywords and retry once if nothing matched
            inputString = QueryParser.escape(inputString);
            options.withRetriedWithEscapedQueryString();
            return search(inputString, facets, user, docType, additionalFilter, options, indexManager);
        }
        // Serialization happens only on the final, non-retried result.
        result.serializeJsonPayloads(docType == IndexableType.ALL ? luceneMappingsAnalyzer.getCondensedJsons() : luceneMappingsAnalyzer.getJsons(docType.index()));
        return result;
    }

    /**
     * Returns true if the search has no hits (if hits are required) or no aggregations (if aggregations are required)
     */
    private boolean searchHasNoResults(IInternalDataCatalogService.Options options, LuceneResponseWrapper result) {
        return  options.needsHits() && result.totalHits.value == 0 || options.needsAggregation() && result.aggregations.isEmpty();
    }

    /**
     * Groups documents by `_group_id`, orders groups by relevance, orders each group's members by
     * `_id` ascending, and keeps `GROUP_DOCS_LIMIT` members. `setAllGroups(false)` tells Lucene
     * not to collect every group, so no total group count is computed.
     */
    private static GroupingSearch getGroupingSearch() {
        GroupingSearch groupingSearch = new GroupingSearch("_group_id");
        groupingSearch.setGroupSort(Sort.RELEVANCE);
        groupingSearch.setSortWithinGroup(new Sort(new SortField("_id", SortField.Type.STRING, false)));
        groupingSearch.setGroupDocsLimit(GROUP_DOCS_LIMIT);

        groupingSearch.setAllGroups(false);
        return groupingSearch;
    }

    /**
     * Builds the exact-match query over raw and lowercased name fields (weight 5), raw column
     * names (3) and raw column comments (2), parsed with the condensed mapping and both parser
     * options off. The caller then boosts the whole clause by 5 more.
     */
    private Query exactMatchBoosting(PerFieldAnalyzerWrapper perFieldAnalyzerWrapper, LuceneMappingsAnalyzer luceneMappingsAnalyzer, String queryString) throws ParseException {
        HashMap<String, Float> boosts = new HashMap<>();
        boosts.put("name.raw", 5f);
        boosts.put("name.lower", 5f);
        boosts.put("columns.name.raw", 3f);
        boosts.put("columns.comment.raw", 2f);

        String[] fields = boosts.keySet().toArray(new String[0]);

        CustomMultiFieldQueryParser queryParser = new CustomMultiFieldQueryParser(
            fields,
            perFieldAnalyzerWrapper,
            boosts,
            luceneMappingsAnalyzer.getCondensedMapping(),
            new CustomMultiFieldQueryParser.ParserOptions(false, false)
        );

        return queryParser.parse(queryString);
    }

    /**
     * Wraps the query in a function score whose functions each apply to documents matching the
     * query itself and scale one indexed count by a configurable factor. The defaults are 200 for
     * `numDataCollections`, 20 for `numUsedIn`, 1 for `numOutputs` and `numSuccessors`, and 0.5
     * for `numInputs` and `numAncestors`. For example, a document in 2 collections and used in 3
     * projects adds 2×200 + 3×20 = 460 to the sum. The sum is combined with LOG10P_OF_SUM and
     * multiplied into the text score, with the maximum boost set to `Float.MAX_VALUE`.
     */
    private Query boostLargeProjectsAndDatasets(BooleanQuery query) {

        float boostFactorInCollection = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsInCollection", 200);
        float boostFactorInProject = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsInProject", 20);
        float boostFactorFinalOutput = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsFinalOutput", 1);
        float boostFactorDirectSuccessor = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsDirectSuccessor", 1);
        float boostFactorInitialInput = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsInitialInput", 0.5f);
        float boostFactorDirectAncestor = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsDirectAncestor", 0.5f);

        List<FunctionScoreQuery.FilterScoreFunction> filterFunctions = new ArrayList<>();

        filterFunctions.add(new FunctionScoreQuery.FilterScoreFunction(
            query,
            new FieldValueFactorFunction("numDataCollections", boostFactorInCollection, FieldValueFactorFunction.Modifier.NONE, 0.0)
        ));

        filterFunctions.add(new FunctionScoreQuery.FilterScoreFunction(
            query,
            new FieldValueFactorFunction("numUsedIn", boostFactorInProject, FieldValueFactorFunction.Modifier.NONE, 0.0)
        ));

        filterFunctions.add(new FunctionScoreQuery.FilterScoreFunction(
            query,
            new FieldValueFactorFunction("numOutputs", boostFactorFinalOutput, FieldValueFactorFunction.Modifier.NONE, 0.0)
        ));

        filterFunctions.add(new FunctionScoreQuery.FilterScoreFunction(
            query,
            new FieldValueFactorFunction("numSuccessors", boostFactorDirectSuccessor, FieldValueFactorFunction.Modifier.NONE, 0.0)
        ));

        filterFunctions.add(new FunctionScoreQuery.FilterScoreFunction(
            query,
            new FieldValueFactorFunction("numInputs", boostFactorInitialInput, FieldValueFactorFunction.Modifier.NONE, 0.0)
        ));

        filterFunctions.add(new FunctionScoreQuery.FilterScoreFunction(
            query,
            new FieldValueFactorFunction("numAncestors", boostFactorDirectAncestor, FieldValueFactorFunction.Modifier.NONE, 0.0)
        ));


        // The same `query` is both the scored query and the filter of every function, so every
        // matching document gets every function applied.
        return new FunctionScoreQuery(
            query,
            FunctionScoreQuery.ScoreMode.LOG10P_OF_SUM,
            filterFunctions.toArray(new FunctionScoreQuery.FilterScoreFunction[0]),
            CombineFunction.MULTIPLY,
            null,
            Float.MAX_VALUE
        );
    }

    /**
     * Fixed, immutable set of field names that may carry highlights, covering names, descriptions,
     * tags, columns, discussions and attachments.
     */
    private static Set<String> getFieldsToHighlight() {
        return Set.of(
            "attachments.displayName.raw",
            "attachments.displayName",
            "attachments.mimeType",
            "attachments.projectKey",
            "attachments.type",
            "code",
            "column.plaintext",
            "column",
            "dataset.plaintext",
            "dataset.raw",
            "dataset",
            "description.plaintext",
            "description",
            "discussionAuthor",
            "discussionAuthorName",
            "discussionReply",
            "discussions.topic",
            "name.plaintext",
            "name.raw",
            "name",
            "projectKey.plaintext",
            "projectKey",
            "projectName.plaintext",
            "projectName",
            "shortDesc.plaintext",
            "shortDesc",
            "tag.plaintext",
            "tag",
            "workspaceObjectNames",
            "text"
        );
    }

    /**
     * Returns the weighted fields a free-text search runs on. Names weigh 5, column names 3,
     * column comments and short descriptions 2, descriptions and text 1, and project, workspace
     * and attachment metadata as little as 0.01. When specific types are requested, the map is cut
     * down to fields those types actually map.
     */
    public static Map<String, Float> getSearchableFields(Set<IndexableType> docTypes, LuceneMappingsAnalyzer luceneMappingsAnalyzer) {
        HashMap<String, Float> boosts = new HashMap<>();

        boosts.put("name", 5f);
        boosts.put("name.lower", 5f);
        boosts.put("name.plaintext", 5f);

        boosts.put("columns.name", 3f);
        boosts.put("columns.comment", 2f);

        boosts.put("column", 3f);
        boosts.put("column.plaintext", 3f);

        boosts.put("shortDesc", 2f);
        boosts.put("shortDesc.plaintext", 2f);

        boosts.put("description", 1f);
        boosts.put("description.plaintext", 1f);

        boosts.put("tag", 2f);
        boosts.put("tag.plaintext", 2f);

        boosts.put("type", 1f);

        boosts.put("code", 0.5f);

        boosts.put("params.table", 1f);
        boosts.put("params.connection", 1f);
        boosts.put("params.collection", 1f);
        boosts.put("params.index", 1f);
        boosts.put("params.path", 1f);

        boosts.put("projectName", 0.1f);
        boosts.put("projectName.plaintext", 0.1f);

        boosts.put("projectKey", 0.1f);
        boosts.put("projectKey.plaintext", 0.1f);

        boosts.put("workspaceKey", 0.1f);
        boosts.put("workspaceName", 0.1f);
        boosts.put("workspaceName.lower", 0.1f);
        boosts.put("workspaceObjectNames", 0.1f);
        boosts.put("workspaceObjectNames.lower", 0.1f);

        boosts.put("dataset", 1f);

        boosts.put("discussionAuthor", 0.1f);
        boosts.put("discussionAuthorName", 0.1f);
        boosts.put("discussionReply", 0.5f);
        boosts.put("discussions.topic", 0.5f);

        boosts.put("text", 1f);

        boosts.put("attachments.projectKey", 0.01f);
        boosts.put("attachments.type", 0.1f);
        boosts.put("attachments.displayName", 0.5f);
        boosts.put("attachments.displayName.lower", 0.5f);
        boosts.put("attachments.mimeType", 0.1f);

        boosts.put("objectName", 1f);
        boosts.put("objectName.lower", 1f);

        boosts.put("entities.attributes.column", 0.2f);
        boosts.put("entities.objects.name", 1f);
        boosts.put("entities.objects.name.lower", 1f);
        boosts.put("entities.datasetRef", 0.5f);
        boosts.put("entities.description", 0.5f);
        boosts.put("entities.name", 1f);
        boosts.put("entities.name.lower", 1f);

        boosts.put("pageLabels.title", 1f);

        // keep only the fields mapped for the requested types
        Set<String> docTypeStrings = docTypes.stream().filter(docType -> docType != IndexableType.TABLE).map(IndexableType::index).collect(Collectors.toSet());
        // The cut-down applies only when ALL is absent, the set is not empty and the index knows
        // every requested type except TABLE, which is always ignored. For example, `{DATASET}`
        // keeps only fields in the dataset mapping. `{TABLE}` alone leaves no type string, so the
        // check passes and an empty map comes back; on the combined index `search` then adds only
        // the external fields.
        if (!docTypes.contains(IndexableType.ALL) && !docTypes.isEmpty() && luceneMappingsAnalyzer.getTypes().containsAll(docTypeStrings)) {
            Set<String> availableFields = docTypes.stream().filter(docType -> docType != IndexableType.TABLE)
                .map(docType -> luceneMappingsAnalyzer.getMappingForType(docType.index()).keySet())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

            return boosts.entrySet().stream()
                .filter(entry -> availableFields.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } else {
            return boosts;
        }
    }


    /**
     * Searches meaning documents in the column index by label, prefix (both weight 4) and
     * description (2). Each meaning hit carries, as inner hits, up to `MAX_INNER_HITS` columns
     * using it. The user's access filter applies to these columns only, not to the meanings
     * themselves. Escaping retries happen at most once, controlled by `retryEscaped`.
     */
    @Override
    public LuceneResponseWrapper searchMeaning(String queryString, Map<String, List<String>> facets, AuthCtx user, boolean retryEscaped, @Nullable String explainDocId) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        // Disabled catalog and an uninitialised queue are reported as distinct exceptions, before
        // any query is built.
        if (!LuceneConfiguration.IS_CATALOG_ENABLED) {
            throw new IndexingDisabledException();
        } else if (!indexingQueueHandler.isInitialized()) {
            throw new IndexNotBuiltException();
        }

        LuceneResponseWrapper result = new LuceneResponseWrapper();
        LuceneQueryWrapper luceneQueryWrapper = new LuceneQueryWrapper();

        BooleanQuery.Builder meaningRootBoolQueryBuilder = new BooleanQuery.Builder();

        FacetsConfig facetsConfig = columnLuceneMappingsAnalyzer.getFacetsConfig();
        // Facets are prepared against the MEANING type's boolean fields rather than the condensed
        // set used by `search`.
        addAggregationsAndFilters(facets, IndexableType.MEANING, facetsConfig, columnLuceneMappingsAnalyzer.getBooleanFieldSetForType(IndexableType.MEANING.index()), luceneQueryWrapper);

        Map<String, Float> boosts = new HashMap<>();
        boosts.put("label", 4f);
        boosts.put("prefix", 4f);
        boosts.put("description", 2f);

        Query meaningStringQuery;
        try {
             meaningStringQuery = buildStringQuery(queryString, boosts, columnLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(IndexableType.MEANING.index()), false, columnLuceneMappingsAnalyzer.getMappingForType(IndexableType.MEANING.index()), false);
        } catch(ParseException e) {
            // With `retryEscaped` false or an input already escaped, the parse error propagates;
            // otherwise the recursive call passes `false`, which stops any further retry.
            if (!retryEscaped || isEscapedQueryString(queryString)) {
                throw e;
            }
            // escape reserved keywords and retry once
            queryString = QueryParser.escape(queryString);
            return searchMeaning(queryString, facets, user, false, explainDocId);
        }

        meaningRootBoolQueryBuilder.add(meaningStringQuery, BooleanClause.Occur.MUST);

        // only 'meaning' type
        meaningRootBoolQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.MEANING.index())), BooleanClause.Occur.FILTER);

        Query meaningRootBoolQuery = meaningRootBoolQueryBuilder.build();
        luceneQueryWrapper.setQuery(meaningRootBoolQuery);

        IndexSearcher indexSearcher = columnIndexManager.acquireIndexSearcher();
        try {
            Query topDocsCollectorQuery = luceneQueryWrapper.getTopDocsCollectorQuery();
            try (final DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.searchMeaning.request")) {
                // At most `MAX_RESULTS` meanings are returned, while `totalHits` reflects Lucene's
                // count for the query.
                TopDocs topDocs = indexSearcher.search(topDocsCollectorQuery, MAX_RESULTS);
                result.totalHits = new TotalHitsCount(topDocs.totalHits);

                LuceneSecureIndexReader secureIndexReader = columnIndexManager.getSecureIndexReader(indexSearcher);
                for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                    // Documents are read through the secure reader with the expected type, and
                    // highlights are computed only on label, prefix and description.
                    Document document = secureIndexReader.document(scoreDoc.doc, IndexableType.MEANING);
                    LuceneResponseWrapper.Hit hit = new LuceneResponseWrapper.Hit(columnIndexManager.getIndexName());
                    LuceneHighlighter.highlight(meaningStringQuery, secureIndexReader, document, scoreDoc.doc, Set.of("label", "prefix", "description"),columnLuceneMappingsAnalyzer.getMultivaluedFieldSetForType(IndexableType.MEANING.index()) , columnLuceneMappingsAnalyzer.getTermVectorMappingForType(IndexableType.MEANING.index()), columnLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(IndexableType.MEANING.index()), hit);
                    LuceneHelpers.convertDocumentToSourceMap(document, hit, columnLuceneMappingsAnalyzer);
                    hit._score = scoreDoc.score;

                    result.hits.add(hit);

                    // Column lookup for this meaning: type `column` and `meaning` equal to the
                    // meaning document's `id` field, both MUST.
                    BooleanQuery.Builder subQueryBuilder = new BooleanQuery.Builder()
                        .add(new TermQuery(new Term("_type", "column")), BooleanClause.Occur.MUST)
                        .add(new TermQuery(new Term("meaning", document.getField("id").stringValue())), BooleanClause.Occur.MUST);
                    // Administrators see every column; other users only columns their access
                    // filter lets through.
                    if (!user.isAdmin()) {
                        subQueryBuilder.add(accessFilter(user), BooleanClause.Occur.FILTER);
                    }
                    TopDocs subTopDocs = indexSearcher.search(subQueryBuilder.build(), MAX_INNER_HITS);

                    Map<String, LuceneResponseWrapper.InnerHitsList> innerHitMap = new HashMap<>();
                    LuceneResponseWrapper.InnerHitsList innerHitsList = new LuceneResponseWrapper.InnerHitsList();

                    for (int j = 0; j < subTopDocs.scoreDocs.length; j++) {
                        Document innerHitDoc = secureIndexReader.document(subTopDocs.scoreDocs[j].doc, IndexableType.COLUMN);
                        LuceneResponseWrapper.InnerHit innerHit = new LuceneResponseWrapper.InnerHit();
                        innerHit._id = innerHitDoc.get("_id");
                        innerHit._index = columnIndexManager.getIndexName();
                        innerHit._score = subTopDocs.scoreDocs[j].score;
                        innerHit._type = IndexableType.COLUMN.index();
                        LuceneHelpers.convertDocumentToSourceMap(innerHitDoc, innerHit, columnLuceneMappingsAnalyzer);

                        innerHitsList.hits.add(innerHit);
                    }
                    // The inner list's total is Lucene's count, which can exceed the
                    // `MAX_INNER_HITS` documents actually listed.
                    innerHitsList.totalCount = new TotalHitsCount(subTopDocs.totalHits);

                    innerHitMap.put("column", innerHitsList);
                    hit.inner_hits = innerHitMap;

                    // this is just to rank meanings with no associated columns after other documents with same textual relevancy
                    if (innerHitsList.hits.isEmpty()) {
                        // For example, a meaning scoring 4.0 with no visible column ends at 2.0,
                        // so it falls below a meaning with equal text relevance that has columns.
                        hit._score = hit._score / 2;
                    }
                }

                searchFacets(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
            }
            LuceneMigrationHelper.logLuceneExplanation(indexSearcher, topDocsCollectorQuery, explainDocId, IndexableType.MEANING.index());
        } finally {
            columnIndexManager.releaseIndexSearcher(indexSearcher);
        }

        // An empty first attempt is retried once with the escaped input; the retried call receives
        // `false`, so it never retries again.
        if (result.totalHits.value == 0 && retryEscaped && !isEscapedQueryString(queryString)) {
            // escape reserved keywords if no match
            queryString = QueryParser.escape(queryString);
            return searchMeaning(queryString, facets, user, false, explainDocId);
        }

        result.serializeJsonPayloads(columnLuceneMappingsAnalyzer.getJsons(IndexableType.MEANING.index()));
        return result;
    }

    /**
     * Lists up to `MAX_RESULTS` column documents whose field named by the meaning index string
     * holds `meaningId`, all clauses as FILTER so scores play no part.
     */
    public LuceneResponseWrapper columnsWithMeaning(String meaningId, AuthCtx user) throws IOException, DKUSecurityException {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term(IndexableType.MEANING.index(), meaningId)), BooleanClause.Occur.FILTER);

        if (!user.isAdmin()) {
            booleanQueryBuilder.add(accessFilter(user), BooleanClause.Occur.FILTER);
        }

        LuceneResponseWrapper response = new LuceneResponseWrapper();
        IndexSearcher indexSearcher = columnIndexManager.acquireIndexSearcher();
        try (final DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.columnsWithMeaning.request")) {
            TopDocs topDocs = indexSearcher.search(booleanQueryBuilder.build(), MAX_RESULTS);
            addHitsInResponse(columnIndexManager.getSecureIndexReader(indexSearcher), IndexableType.COLUMN, topDocs, response, columnIndexManager);
        } finally {
            columnIndexManager.releaseIndexSearcher(indexSearcher);
        }

        return response;
    }

    /**
     * Builds the non-admin visibility query from six SHOULD clauses with no MUST, so a document is
     * visible when any one of them matches. The clauses cover dashboards and insights, authorized
     * members, discussions, external tables, and projects and apps under the global visibility
     * settings. The settings are read through their own automatic transaction.
     */
    @Override
    protected Query accessFilter(AuthCtx user) throws IOException, DKUSecurityException {
        final GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafeAutoTXN();
        return new BooleanQuery.Builder()
            .add(dashboardAclFilter(user), BooleanClause.Occur.SHOULD)
            .add(authorizedMembersAclFilter(user), BooleanClause.Occur.SHOULD)
            .add(discussionAclFilter(user), BooleanClause.Occur.SHOULD)
            .add(externalTableFilter(user), BooleanClause.Occur.SHOULD)
            .add(limitedVisibilityAclFilter(IndexableType.PROJECT, generalSettings.projectVisibility), BooleanClause.Occur.SHOULD)
            .add(limitedVisibilityAclFilter(IndexableType.DALTETRA_APP, generalSettings.appVisibility), BooleanClause.Occur.SHOULD)
            .build();
    }

    /**
     * Discussions are always restricted to the discussion type. Administrators see all of them;
     * other users need their identifier in `authorized_discussion_users` or one of their groups in
     * `authorized_discussion_groups`. A user with no groups is matched on the identifier alone.
     */
    public Query discussionAclFilter(AuthCtx user) throws DKUSecurityException {
        BooleanQuery.Builder accessibleDiscussionsQuery = new BooleanQuery.Builder().add(
            new TermQuery(new Term("_type", IndexableType.DISCUSSION.index())),
            BooleanClause.Occur.MUST
        );

        if (user.isAdmin()) {
            return accessibleDiscussionsQuery.build();
        }

        BooleanQuery.Builder userDiscussionsQuery = new BooleanQuery.Builder().add(new
            TermQuery(new Term("authorized_discussion_users", user.getIdentifier())),
            BooleanClause.Occur.SHOULD
        );
        user.getGroups().forEach(g ->
            userDiscussionsQuery.add(new TermQuery(new Term("authorized_discussion_groups", g)), BooleanClause.Occur.SHOULD)
        );

        return accessibleDiscussionsQuery.add(userDiscussionsQuery.build(), BooleanClause.Occur.MUST).build();
    }

    /**
     * Three MUST parts: the document is a dashboard or an insight, it is listed or owned by the
     * user, and the user may read the project's dashboards. For example, an unlisted dashboard
     * owned by someone else never passes, whatever the project rights.
     */
    public Query dashboardAclFilter(AuthCtx user) throws DKUSecurityException {

        return new BooleanQuery.Builder().add(
            new BooleanQuery.Builder()
                .add(new TermQuery(new Term("_type", IndexableType.DASHBOARD.index())), BooleanClause.Occur.SHOULD)
                .add(new TermQuery(new Term("_type", IndexableType.INSIGHT.index())), BooleanClause.Occur.SHOULD)
                .build(),
            BooleanClause.Occur.MUST
        ).add(new BooleanQuery.Builder()
                .add(new TermQuery(new Term("listed", "true")), BooleanClause.Occur.SHOULD)
                .add(new TermQuery(new Term("owner", user.getIdentifier())), BooleanClause.Occur.SHOULD)
                .build(),
            BooleanClause.Occur.MUST
        ).add(canReadProjectDashboardsFilter(user), BooleanClause.Occur.MUST).build();
    }

    /**
     * Administrators pass unconditionally; otherwise the user's identifier or one of their groups
     * must appear in the dashboard authorization fields.
     */
    private Query canReadProjectDashboardsFilter(AuthCtx user) throws DKUSecurityException {
        if (user.isAdmin()) {
            return new MatchAllDocsQuery();
        } else {
            BooleanQuery.Builder userDashboardsQuery = new BooleanQuery.Builder().add(new
                TermQuery(new Term("authorized_dashboard_users", user.getIdentifier())),
                BooleanClause.Occur.SHOULD
            );
            user.getGroups().forEach(g -> userDashboardsQuery.add(new TermQuery(new Term("authorized_dashboard_groups", g)), BooleanClause.Occur.SHOULD));
            return userDashboardsQuery.build();
        }
    }

    /**
     * Members are stored as prefixed strings: `u:` plus a user identifier, `g:` plus a group name,
     * and `g:$$ALL_USERS$$` for everyone. Any one matching entry is enough.
     */
    public Query authorizedMembersAclFilter(AuthCtx user) throws DKUSecurityException {
        if (user.isAdmin()) {
            return new MatchAllDocsQuery();
        } else {
            BooleanQuery.Builder userObjectsQuery = new BooleanQuery.Builder()
                .add(new TermQuery(new Term("authorized_members", "u:" + user.getIdentifier())), BooleanClause.Occur.SHOULD)
                .add(new TermQuery(new Term("authorized_members", "g:$$ALL_USERS$$")), BooleanClause.Occur.SHOULD);
            user.getGroups().forEach(g -> userObjectsQuery.add(new TermQuery(new Term("authorized_members", "g:" + g)), BooleanClause.Occur.SHOULD));
            return userObjectsQuery.build();
        }
    }

    /**
     * Maps a global visibility mode to a query over one type. ALL_DISABLED matches nothing and
     * ALL_ENABLED matches every document of the type. DISABLED_BY_DEFAULT needs the object's own
     * setting to be ENABLED. The remaining case accepts ENABLED or INHERIT. For example, a project
     * whose local value is INHERIT is visible only under the last case.
     */
    private Query limitedVisibilityAclFilter(IndexableType indexableType, GeneralSettingsDAO.GlobalVisibilitySettings visibilitySettings){
        if(visibilitySettings.visibilityMode == GeneralSettingsDAO.InheritableEnabledSetting.ALL_DISABLED) {
            return new MatchNoDocsQuery();

        } else if(visibilitySettings.visibilityMode == GeneralSettingsDAO.InheritableEnabledSetting.ALL_ENABLED) {
            return new TermQuery(new Term("_type", indexableType.index()));

        } else if(visibilitySettings.visibilityMode == GeneralSettingsDAO.InheritableEnabledSetting.DISABLED_BY_DEFAULT) {
            return new BooleanQuery.Builder().add(new TermQuery(new Term("_type", indexableType.index())), BooleanClause.Occur.MUST)
                .add(new TermQuery(new Term("limitedVisibilityEnabled",
                GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.ENABLED.toString())), BooleanClause.Occur.MUST)
                .build();

        } else {
            return new BooleanQuery.Builder().add(
                    new TermQuery(new Term("_type", indexableType.index())),
                    BooleanClause.Occur.MUST
                )
                .add(
                    new BooleanQuery.Builder()
                        .add(
                            new TermQuery(new Term("limitedVisibilityEnabled", GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.ENABLED.toString())),
                            BooleanClause.Occur.SHOULD)
                        .add(new TermQuery(new
                                Term("limitedVisibilityEnabled", GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT.toString())),
                            BooleanClause.Occur.SHOULD)
                        .build(),
                    BooleanClause.Occur.MUST
                )
                .build();
        }
    }

    /**
     * Builds a single-field query on the combined index's condensed mapping with the given boost.
     * The field must exist in that mapping. Any field whose mapped type is not STRING is parsed
     * with expansion turned on.
     */
    public Query buildQuery(String field, String value, float boost) throws ParseException {
        Map<String, Float> boosts = new HashMap<>();
        boosts.put(field, boost);

        LuceneMappingsAnalyzer luceneMappingsAnalyzer = internalAndExternalMultiIndexManager.getMappingsAnalyzer();

        Map<String, LuceneMappingsAnalyzer.Field> mapping = luceneMappingsAnalyzer.getCondensedMapping();

        boolean mustExpand = mapping.get(field).getType() != LuceneMappingsAnalyzer.MappingFieldType.STRING;

        PerFieldAnalyzerWrapper perFieldAnalyzerWrapper = luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper();
        return buildStringQueryFromInputString(value, boosts, perFieldAnalyzerWrapper, false, mustExpand, mapping, true, true);
    }

    /**
     * External table documents are visible only when the external catalog's own access filter for
     * the user also matches.
     */
    private Query externalTableFilter(AuthCtx user) throws DKUSecurityException {
        return  new BooleanQuery.Builder().add(new TermQuery(new Term("_type", IndexableType.TABLE.index())), BooleanClause.Occur.MUST)
                                          .add(externalDataCatalogService.accessFilter(user), BooleanClause.Occur.MUST).build();
    }

    /**
     * Re-processes serialized hits in step with the `hits` iterable, using `index` as the position
     * in the JSON array. Projects the user cannot custom-access are removed. Dashboards and
     * stories gain a `pageId`, and projects and apps gain image details. After a removal the index
     * is not advanced, so the next hit lines up with the shifted array. For example, with hits A,
     * B, C where B is removed, C is then read at position 1.
     */
    @Override
    public String searchResultPostTreatment(AuthCtx authCtx, Iterable<LuceneResponseWrapper.Hit> hits, String serialized, Function<JsonObject, JsonArray> getHitsArray, @Nullable String query) {
        JsonObject parsed  = JsonParser.parseString(serialized).getAsJsonObject();
        JsonArray parsedHits = getHitsArray.apply(parsed);

        int index = 0;
        for (LuceneResponseWrapper.Hit hit : hits) {
            try {
                JsonObject source = parsedHits.get(index).getAsJsonObject().getAsJsonObject("_source");
                // The access check runs first for every type, so a removed hit never gets
                // enriched.
                if (!projectsService.hasCustomProjectAccess(authCtx, source)) {
                    parsedHits.remove(index);
                    index--;
                } else if (IndexableType.DASHBOARD.index().equals(hit._type) || IndexableType.WORKSPACE_STORY.index().equals(hit._type)) {
                    // A page id is attached only when `pageLabels.title` was highlighted and
                    // exactly one page title matches; with zero or several matching pages nothing
                    // is added.
                    String matchedPageId = null;
                    boolean hasPageHighlight = hit.highlight != null && hit.highlight.containsKey("pageLabels.title");
                    if (hasPageHighlight) {
                        matchedPageId = getUniqueMatchedPageId(source, hit.highlight);
                    }

                    if (matchedPageId != null) {
                        // the only page whose title matched is reported as the matched page
                        source.addProperty("pageId", matchedPageId);
                    }
                } else if (IndexableType.PROJECT.index().equals(hit._type)) {
                    // Project post-treatment runs before app-instance enrichment; an enrichment
                    // failure is only logged and the hit is kept.
                    projectsService.searchResultPostTreatment(authCtx, source);
                    try {
                        enrichAppInstanceSearchResult(authCtx, source);
                    } catch (Exception e) {
                        logger.warn("Failed to enrich app instance search result image information", e);
                    }
                } else if (IndexableType.DALTETRA_APP.index().equals(hit._type)) {
                    try {
                        enrichAppSearchResult(source);
                    } catch (Exception e) {
                        logger.warn("Failed to enrich app search result image information", e);
                    }
                }
                index++;
            } catch (Exception e) {
                // A hit that cannot be processed is removed from the array, and the index stays in
                // place for the same reason as after an access removal.
                logger.error("Unable to process result from search", e);
                parsedHits.remove(index);
            }
        }

        return parsed.toString();
    }

    /**
     * Reads the app template named by the source's `id` inside a read transaction and copies its
     * color, custom-image flag and, when enabled, initials into the source.
     */
    private void enrichAppSearchResult(JsonObject source) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            String appId = source.get("id").getAsString();
            AppManifest appManifest =  appsService.getAppTemplateManifest_T(appId);
            AppsService.AppImageInfo imageInfo = appsService.getAppImageInfo(appManifest);
            enrichSearchResultImageInfo(source, appManifest, imageInfo);
        }
    }

    /**
     * Only projects that exist and are app instances are enriched; the instance's manifest id is
     * also recorded as `appInstanceImageId`.
     */
    private void enrichAppInstanceSearchResult(AuthCtx authCtx, JsonObject source) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            String projectKey = source.get("projectKey").getAsString();
            SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
            if (project == null || project.projectAppType != SerializedProject.ProjectAppType.APP_INSTANCE) {
                return;
            }
            AppManifest manifest = appsService.getAppInstanceManifestForProject_T(authCtx, projectKey);
            AppsService.AppImageInfo imageInfo = appsService.getAppInstanceImageInfo(manifest);
            enrichSearchResultImageInfo(source, manifest, imageInfo);
            source.addProperty("appInstanceImageId", manifest.id);
        }
    }

    /**
     * The explicit image color wins over the default one; initials are added only when
     * `showInitials` is exactly `Boolean.TRUE`, so null counts as no.
     */
    private void enrichSearchResultImageInfo(JsonObject source, AppManifest manifest, AppsService.AppImageInfo imageInfo) {
        source.addProperty("color", imageInfo.imgColor != null ? imageInfo.imgColor : imageInfo.defaultImgColor);
        source.addProperty("hasCustomTotemImage", imageInfo.isAppImg);
        if (Boolean.TRUE.equals(imageInfo.showInitials)) {
            source.addProperty("initialsToDisplay", appsService.getAppInitials(manifest));
        }
    }

    /**
     * Returns the id of the single page whose title matches one of the highlighted titles,
     * otherwise null. For example, the highlight `<em>Sales</em>` with pages "Sales" (id p1) and
     * "Costs" (id p2) gives p1. If two pages are both titled "Sales" the result is null.
     */
    static @Nullable String getUniqueMatchedPageId(@Nullable JsonObject source, @Nullable Map<String, List<String>> highlight) {
        if (source == null || highlight == null) {
            return null;
        }

        Set<String> normalizedHighlightedTitles = normalizeHighlightValues(highlight.get("pageLabels.title"));
        if (normalizedHighlightedTitles.isEmpty()) {
            return null;
        }

        Set<String> matchingPageIds = new HashSet<>();
        JsonArray pageLabels = source.getAsJsonArray("pageLabels");
        collectMatchingPageIdsFromPageLabels(pageLabels, normalizedHighlightedTitles, matchingPageIds);
        return matchingPageIds.size() == 1 ? matchingPageIds.iterator().next() : null;
    }

    /**
     * Skips entries that are not objects or lack a non-null title or page id, and collects page
     * ids whose normalized title is in the highlighted set; ids go into a set so a page listed
     * twice counts once.
     */
    private static void collectMatchingPageIdsFromPageLabels(@Nullable JsonArray pageLabels,
                                                             Set<String> normalizedHighlightedTitles,
                                                             Set<String> matchingPageIds) {
        if (pageLabels == null || pageLabels.isEmpty()) {
            return;
        }
        for (JsonElement pageLabelElt : pageLabels) {
            if (pageLabelElt == null || !pageLabelElt.isJsonObject()) {
                continue;
            }
            JsonObject pageLabel = pageLabelElt.getAsJsonObject();
            JsonElement titleElt = pageLabel.get("title");
            JsonElement pageIdElt = pageLabel.get("pageId");
            if (titleElt == null || titleElt.isJsonNull() || pageIdElt == null || pageIdElt.isJsonNull()) {
                continue;
            }
            String normalizedTitle = normalizeHighlightedText(titleElt.getAsString());
            if (normalizedHighlightedTitles.contains(normalizedTitle)) {
                matchingPageIds.add(pageIdElt.getAsString());
            }
        }
    }

    /**
     * Null, empty and blank highlight values are dropped, and each remaining value is normalized
     * the same way as page titles so that both sides compare equal.
     */
    private static Set<String> normalizeHighlightValues(@Nullable List<String> highlightValues) {
        if (highlightValues == null || highlightValues.isEmpty()) {
            return Set.of();
        }
        return highlightValues.stream()
            .filter(StringUtils::isNotBlank)
            .map(InternalDataCatalogService::normalizeHighlightedText)
            .collect(Collectors.toSet());
    }

    /**
     * Removes `<em>` and `</em>` tags, trims, and lowercases with the root locale. For example, "
     * <em>Sales</em> Overview " becomes "sales overview".
     */
    private static String normalizeHighlightedText(String value) {
        return value.replaceAll("</?em>", "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Builds the full dataset detail view. Stored objects, authorizations, usages and stewards are
     * read inside one read transaction. Metrics status, interest, last successful build, data
     * quality and data collections are fetched after it closes. Lineage and history from the index
     * are added last when the dataset is indexed.
     */
    @Override
    public UIDataCatalog.AbstractDatasetDetails getReadableDatasetItemDetails_NT(AuthCtx authCtx, String projectKey, String datasetId)
        throws Exception {
        // The caller must not already hold a transaction, since this method opens and closes its
        // own read transactions and helpers it calls open theirs.
        TransactionContext.assertNoAttachedTransaction();
        List<UIDataCatalog.DetailsDimension> partitioningDimensions = new ArrayList<>();
        SerializedProject project;
        SerializedDataset dataset;
        ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        boolean canExportData;
        Usages usages;
        PublicUser dataSteward;
        PublicUser defaultDataSteward;

        try (Transaction t = transactionService.beginRead()) {
            project = projectsService.getMandatoryUnsafe(projectKey);
            dataset = (SerializedDataset) datasetsDAO.getMandatoryUnsafe(projectKey, datasetId);
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, datasetId, ITaggingService.TaggableType.DATASET, authCtx);
            canExportData = project != null && permissionsService.hasProjectPrivilege(authCtx, project, Privileges.ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA);
            usages = exposedObjectsService.getUsages(authCtx, projectKey, datasetId, ITaggingService.TaggableType.DATASET);
            dataSteward = dataset.getDataSteward() == null ? null : usersService.getPublicUser(dataset.getDataSteward());
            defaultDataSteward = dataStewardService.getDefaultDataStewardUser_safe(dataset);
        }

        // Dimension names and types are paired by position; iteration stops at the shorter list.
        Iterator<String> nameIter = dataset.partitioning.getDimensionNames().iterator();
        Iterator<DimensionType> typeIter = dataset.partitioning.getDimensionTypes().iterator();
        while (nameIter.hasNext() && typeIter.hasNext()) {
            partitioningDimensions.add(new UIDataCatalog.DetailsDimension(nameIter.next(), typeIter.next()));
        }

        DatasetMetricsStatusService.DatasetSummaryStatus status = datasetMetricsStatusService.getCachedSummaryStatus(
            Dataset.fromSerializedUnsafe(dataset.getFullName(), dataset) );

        InterestsInternalDB.Interest interest = interestsService.getObjectAndUserInterest_NT(authCtx, ITaggingService.TaggableType.DATASET, projectKey, datasetId, null);

        // -1 means no successful build is known; a database error is logged and also leaves -1
        // instead of failing the whole view.
        long lastBuildTime = -1;
        try {
            ReadOnlyJobsInternalDB.ObjectBuild ob = jobsDBService.getLatestSuccessfulBuildForObject(projectKey, datasetId);
            lastBuildTime = ob == null ? -1 : ob.buildStartTime;
        } catch (SQLException e) {
            logger.warn("Failed to get last build time for dataset " + projectKey + "." + datasetId, e);
        }

        DataQualityDailyStatus dataQualityStatus = getDataQualityStatus(dataset);

        Pair<List<DataCollection>, Integer> dataCollections = getDataCollectionsOfAsset(authCtx, dataset);

        UIDataCatalog.DatasetDetails datasetDetails = new UIDataCatalog.DatasetDetails(
            project,
            dataset,
            objectAuthorizations,
            dataSteward,
            defaultDataSteward,
            interest,
            canExportData,
            status,
            usages,
            partitioningDimensions,
            lastBuildTime,
            dataQualityStatus,
            dataCollections.first,
            dataCollections.second
        );

        // only in Catalog
        LuceneResponseWrapper.Hit datasetHit = getObjectFromCatalogForEnrichment(ITaggingService.TaggableType.DATASET, projectKey, datasetId);
        // Without an index document the view keeps the stored dates and has no lineage. With one,
        // indexed dates replace stored ones only when present, while `createdBy` and
        // `lastModifiedBy` are always overwritten, possibly with null.
        if (datasetHit != null) {
            datasetDetails.splitInputsByType = getSplitInputsByType(datasetHit);
            datasetDetails.splitOutputsByType = getSplitOutputsByType(datasetHit);
            HistoryEnrichment he = getHistoryEnrichment(datasetHit);
            datasetDetails.creationDate = ObjectUtils.defaultIfNull(he.creationDate, datasetDetails.creationDate);
            datasetDetails.lastModificationDate = ObjectUtils.defaultIfNull(he.lastModificationDate, datasetDetails.lastModificationDate);
            datasetDetails.createdBy = he.createdBy;
            datasetDetails.lastModifiedBy = he.lastModifiedBy;
        }

        return datasetDetails;
    }

    /**
     * Saved-model detail view: base data in one read transaction, then interest, last successful
     * build time, latest build of any outcome and data collections. The source analysis is added
     * only for direct access, followed by family-specific versions and agent details and finally
     * indexed history.
     */
    @Override
    public UIDataCatalog.SavedModelDetails getReadableSavedModelItemDetails_NT(AuthCtx authCtx, String projectKey, String savedModelId) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        List<UIDataCatalog.DetailsDimension> partitioningDimensions = new ArrayList<>();
        SerializedProject project;
        SavedModel savedModel;
        ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        Usages usages;
        try (Transaction t = transactionService.beginRead()) {
            project = projectsService.getMandatoryUnsafe(projectKey);
            savedModel = (SavedModel) savedModelsDAO.getMandatoryUnsafe(projectKey, savedModelId);
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, savedModelId, ITaggingService.TaggableType.SAVED_MODEL, authCtx);
            usages = exposedObjectsService.getUsages(authCtx, projectKey, savedModelId, ITaggingService.TaggableType.SAVED_MODEL);
        }

        Iterator<String> nameIter = savedModel.partitioning.getDimensionNames().iterator();
        Iterator<DimensionType> typeIter = savedModel.partitioning.getDimensionTypes().iterator();
        while (nameIter.hasNext() && typeIter.hasNext()) {
            partitioningDimensions.add(new UIDataCatalog.DetailsDimension(nameIter.next(), typeIter.next()));
        }

        InterestsInternalDB.Interest interest = interestsService.getObjectAndUserInterest_NT(authCtx, ITaggingService.TaggableType.SAVED_MODEL, projectKey, savedModelId, null);

        long lastBuiltOn = -1;
        ReadOnlyJobsInternalDB.ObjectBuild lastBuild = null;
        try {
            ReadOnlyJobsInternalDB.ObjectBuild ob = jobsDBService.getLatestSuccessfulBuildForObject(projectKey, savedModelId);
            lastBuiltOn = ob == null ? -1 : ob.buildStartTime;
        } catch (SQLException e) {
            logger.warn("Failed to get last build time for saved model " + projectKey + "." + savedModelId, e);
        }
        // Unlike `lastBuiltOn`, this asks for the latest build whatever its outcome, keyed by the
        // model's ref; an SQL failure leaves it null.
        try {
            lastBuild = jobsDBService.getLatestBuildForObject(new TaggableObjectsService.TaggableObjectRef(savedModel));
        } catch (SQLException e) {
            logger.warn("Failed to get latest build for saved model " + projectKey + "." + savedModelId, e);
        }

        Pair<List<DataCollection>, Integer> dataCollections = getDataCollectionsOfAsset(authCtx, savedModel);

        UIDataCatalog.SavedModelDetails savedModelDetails = new UIDataCatalog.SavedModelDetails(
            project,
            savedModel,
            objectAuthorizations,
            interest,
            usages,
            partitioningDimensions,
            dataCollections.first,
            dataCollections.second,
            lastBuiltOn
        );
        savedModelDetails.lastBuild = lastBuild;
        // The analysis the model came from is exposed only when the user has direct access to the
        // original object.
        if (objectAuthorizations.directAccessOnOriginal) {
            savedModelDetails.sourceAnalysis = getSavedModelSourceAnalysis(savedModel);
        }
        enrichSavedModelDetails(authCtx, savedModel, savedModelDetails);

        LuceneResponseWrapper.Hit smHit = getObjectFromCatalogForEnrichment(ITaggingService.TaggableType.SAVED_MODEL, projectKey, savedModelId);
        if (smHit != null) {
            final HistoryEnrichment he = getHistoryEnrichment(smHit);
            savedModelDetails.creationDate = ObjectUtils.defaultIfNull(he.creationDate, savedModelDetails.creationDate);
            savedModelDetails.lastModificationDate = ObjectUtils.defaultIfNull(he.lastModificationDate, savedModelDetails.lastModificationDate);
            savedModelDetails.createdBy = he.createdBy;
            savedModelDetails.lastModifiedBy = he.lastModifiedBy;
        }

        return savedModelDetails;
    }

    /**
     * Parses `lastExportedFrom` as a full model id. A blank value, an id that is not of analysis
     * type, or one that fails to parse with `IllegalArgumentException` gives null.
     */
    private UIDataCatalog.SavedModelDetails.@Nullable SavedModelSourceAnalysisInfo getSavedModelSourceAnalysis(SavedModel savedModel) {
        if (StringUtils.isBlank(savedModel.lastExportedFrom)) {
            return null ;
        }

        try {
            FullModelId sourceAnalysis = FullModelId.parse(savedModel.lastExportedFrom);
            if (sourceAnalysis.getType() != FullModelId.Type.ANALYSIS) {
                return null;
            }
            return new UIDataCatalog.SavedModelDetails.SavedModelSourceAnalysisInfo(
                sourceAnalysis.getProjectKey(),
                sourceAnalysis.getTaskLoc().analysisId,
                sourceAnalysis.getTaskLoc().mlTaskId
            );
        } catch (IllegalArgumentException e) {
            return null;
        }
    }


    /**
     * Picks the enrichment by model family: agent-like and retrieval-augmented types, generic
     * LLMs, and the three ML families. Any other family leaves versions unset.
     */
    private void enrichSavedModelDetails(AuthCtx authCtx, SavedModel savedModel, UIDataCatalog.SavedModelDetails savedModelDetails) {
        switch (savedModel.savedModelType) {
            case PYTHON_AGENT:
            case PLUGIN_AGENT:
            case TOOLS_USING_AGENT:
            case STRUCTURED_AGENT:
            case RETRIEVAL_AUGMENTED_LLM:
                enrichAgentGroupedSavedModelDetails(authCtx, savedModel, savedModelDetails);
                break;
            case LLM_GENERIC:
                enrichFineTunedSavedModelDetails(authCtx, savedModel, savedModelDetails);
                break;
            case DSS_MANAGED:
            case MLFLOW_PYFUNC:
            case PROXY_MODEL:
                enrichMlSavedModelDetails(savedModel, savedModelDetails);
                break;
            default:
                break;
        }
    }

    /**
     * Only prediction and clustering tasks are handled; any other task type throws
     * `IllegalStateException`, which propagates out of the detail method.
     */
    private void enrichMlSavedModelDetails(SavedModel savedModel, UIDataCatalog.SavedModelDetails savedModelDetails) {
        switch (savedModel.getType()) {
            case PREDICTION: {
                PredictionSMMgmtService.PredictionSMStatus status = predictionSMMgmtService.getStatus_NT(savedModel);
                savedModelDetails.versions = status.versions.stream()
                    .map(this::toSavedModelVersionInfo)
                    .toList();
                break;
            }
            case CLUSTERING: {
                ClusteringSMMgmtService.ClusteringSMStatus status = clusteringSMMgmtService.getStatus_NT(savedModel);
                savedModelDetails.versions = status.versions.stream()
                    .map(this::toSavedModelVersionInfo)
                    .toList();
                break;
            }
            default:
                throw new IllegalStateException("Unsupported ML task type for saved model family " + savedModel.savedModelType + ": " + savedModel.getType());
        }
    }


    private void enrichFineTunedSavedModelDetails(AuthCtx authCtx, SavedModel savedModel, UIDataCatalog.SavedModelDetails
        savedModelDetails) {
        savedModelDetails.versions = getLLMSavedModelVersionInfo(savedModel);
    }

    /**
     * Versions are always filled. Agent-specific settings need the inline version whose id equals
     * `activeVersion`; when none matches, the method returns after setting versions. Only
     * tools-using agents and retrieval-augmented LLMs get extra settings here.
     */
    private void enrichAgentGroupedSavedModelDetails(AuthCtx authCtx, SavedModel savedModel, UIDataCatalog.SavedModelDetails savedModelDetails) {
        savedModelDetails.versions = getLLMSavedModelVersionInfo(savedModel);
        SavedModel.SavedModelInlineVersion activeInlineVersion = getActiveInlineVersion(savedModel);
        if (activeInlineVersion == null) {
            return;
        }
        savedModelDetails.activePluginAgentType = activeInlineVersion.pluginAgentType;
        switch (savedModel.savedModelType) {
            case TOOLS_USING_AGENT: {
                // For tools-using agents, the tools visible to the user are listed and the ones
                // denied by a security check are counted separately, then the agent's LLM is
                // resolved to display information.
                savedModelDetails.activeToolsUsingAgentSettings = activeInlineVersion.toolsUsingAgentSettings;

                SavedModelAgentToolSummary toolsSummary = getSavedModelAgentToolSummary(authCtx, savedModel.projectKey, activeInlineVersion.toolsUsingAgentSettings);
                savedModelDetails.activeToolsUsingAgentSummary = toolsSummary.visibleTools();
                savedModelDetails.hiddenActiveToolsUsingAgentCount = toolsSummary.hiddenToolsCount();
                savedModelDetails.activeLlmInfo = getSavedModelLLMInfo(authCtx, savedModel.projectKey, activeInlineVersion.toolsUsingAgentSettings.llmId);
                break;
            }
            case RETRIEVAL_AUGMENTED_LLM:
                savedModelDetails.activeRagllmSettings = activeInlineVersion.ragllmSettings;
                savedModelDetails.activeLlmInfo = getSavedModelLLMInfo(authCtx, savedModel.projectKey, activeInlineVersion.ragllmSettings.llmId);
                savedModelDetails.activeKnowledgeBankInfo = getSavedModelKnowledgeBankInfo(savedModel.projectKey, activeInlineVersion.ragllmSettings.kbRef);
                break;
            default:
                break;
        }
    }

    /**
     * Visible tools plus the number of tools hidden because the user lacked independent read
     * access.
     */
    private record SavedModelAgentToolSummary(
        List<UIDataCatalog.SavedModelDetails.SavedModelAgentToolInfo> visibleTools,
        int hiddenToolsCount
    ) {
    }

    /**
     * Resolves each used tool in one shared read transaction. A `DKUSecurityException` increments
     * the hidden count. Any other failure, or a null result, drops the tool without counting it.
     * For example, three tools with one unreadable and one deleted give one visible tool and a
     * hidden count of 1.
     */
    private SavedModelAgentToolSummary getSavedModelAgentToolSummary(AuthCtx authCtx,
                                                                     String contextProjectKey,
                                                                     SavedModel.@Nullable ToolsUsingAgentSettings toolsUsingAgentSettings) {
        if (toolsUsingAgentSettings == null || toolsUsingAgentSettings.tools == null || toolsUsingAgentSettings.tools.isEmpty()) {
            return new SavedModelAgentToolSummary(List.of(), 0);
        }

        List<UIDataCatalog.SavedModelDetails.SavedModelAgentToolInfo> toolsInfo = new ArrayList<>();
        int hiddenToolsCount = 0;
        try (Transaction ignored = transactionService.beginRead()) {
            for (SavedModel.UsedTool usedTool : toolsUsingAgentSettings.tools) {
                try {
                    UIDataCatalog.SavedModelDetails.SavedModelAgentToolInfo toolInfo = getSavedModelAgentToolInfo(
                        authCtx,
                        contextProjectKey,
                        usedTool
                    );
                    if (toolInfo != null) {
                        toolsInfo.add(toolInfo);
                    }
                } catch (DKUSecurityException e) {
                    hiddenToolsCount++;
                } catch (Exception ignored2) {
                    // tools that cannot be loaded are skipped
                }
            }
        }
        return new SavedModelAgentToolSummary(toolsInfo, hiddenToolsCount);
    }

    /**
     * Resolves a tool reference relative to the agent's project. The user must have READ_CONF on
     * the tool's project or read access through some data collection, otherwise a security
     * exception is thrown for the caller to count. Missing or typeless tools give null. The
     * display name falls back to the id and is made relative to the agent's project, with
     * `isLocal` set when both projects are the same.
     */
    private UIDataCatalog.SavedModelDetails.@Nullable SavedModelAgentToolInfo getSavedModelAgentToolInfo(AuthCtx authCtx,
                                                                                                   String contextProjectKey,
                                                                                                   SavedModel.@Nullable UsedTool usedTool) throws IOException, DKUSecurityException {
        if (usedTool == null || StringUtils.isBlank(usedTool.toolRef)) {
            return null;
        }
        AnyLoc toolLoc = AnyLoc.resolveSmart(contextProjectKey, usedTool.toolRef);
        boolean hasIndependentReadAccess = permissionsService.hasProjectPrivilege(authCtx, toolLoc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF)
            || projectsService.hasPermissionViaSomeDataCollection(authCtx, toolLoc.getProjectKey(), ITaggingService.TaggableType.AGENT_TOOL, toolLoc.getId(), SerializedProject.ReaderAuthorization.Mode.READ);
        if (!hasIndependentReadAccess) {
            throw new DKUSecurityException("User cannot independently read agent tool " + toolLoc);
        }
        AgentTool agentTool = (AgentTool) agentToolsDAO.getOrNullUnsafe(toolLoc);
        if (agentTool == null || StringUtils.isBlank(agentTool.type)) {
            return null;
        }
        boolean isLocal = Objects.equals(agentTool.projectKey, contextProjectKey);
        String toolName = StringUtils.defaultIfBlank(agentTool.name, agentTool.id);
        String smartName = new AnyLoc(agentTool.projectKey, toolName).getSmartName(contextProjectKey);
        return new UIDataCatalog.SavedModelDetails.SavedModelAgentToolInfo(
            usedTool.toolRef,
            agentTool.id,
            agentTool.projectKey,
            smartName,
            agentTool.type,
            isLocal,
            StringUtils.defaultString(usedTool.additionalDescription),
            usedTool.disabled
        );
    }

    /**
     * Label resolution in three steps. First the enricher's short friendly name, falling back to
     * the id. If enrichment yields null or fails, the id is decoded for its saved-model reference.
     * If decoding fails, the raw id is used as both id and label with no reference. A blank id
     * gives null.
     */
    private UIDataCatalog.SavedModelDetails.@Nullable SavedModelLLMInfo getSavedModelLLMInfo(AuthCtx authCtx, String contextProjectKey, @Nullable String llmId) {
        if (StringUtils.isBlank(llmId)) {
            return null;
        }
        try {
            EnrichedLLMStructuredRef llmRef = llmRefEnricherService.getEnrichedLLMRef(llmId, authCtx, contextProjectKey);
            if (llmRef != null) {
                return new UIDataCatalog.SavedModelDetails.SavedModelLLMInfo(
                    llmRef.id,
                    StringUtils.defaultIfEmpty(llmRef.friendlyNameShort, llmId),
                    llmRef.savedModelSmartId
                );
            }
        } catch (Exception ignored) {
            // Fall back to the decoded LLM id when enrichment cannot resolve a readable label.
        }
        try {
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);
            return new UIDataCatalog.SavedModelDetails.SavedModelLLMInfo(llmId, llmId, llmRef.savedModelSmartId);
        } catch (IllegalArgumentException ignored) {
            return new UIDataCatalog.SavedModelDetails.SavedModelLLMInfo(llmId, llmId, null);
        }
    }

    /**
     * Resolves the knowledge bank reference relative to the project and reads it in a read
     * transaction. When it is missing or unreadable, the resolved location's id is used as both id
     * and name, so a non-blank reference always produces an info object.
     */
    private UIDataCatalog.SavedModelDetails.@Nullable SavedModelKnowledgeBankInfo getSavedModelKnowledgeBankInfo(String contextProjectKey, @Nullable String kbRef) {
        if (StringUtils.isBlank(kbRef)) {
            return null;
        }
        AnyLoc resolvedLoc = AnyLoc.resolveSmart(contextProjectKey, kbRef);
        try (Transaction t = transactionService.beginRead()) {
            RetrievableKnowledge knowledgeBank = (RetrievableKnowledge) retrievableKnowledgeDAO.getOrNullUnsafe(resolvedLoc);
            if (knowledgeBank != null) {
                return new UIDataCatalog.SavedModelDetails.SavedModelKnowledgeBankInfo(
                    knowledgeBank.id,
                    StringUtils.defaultIfEmpty(knowledgeBank.name, knowledgeBank.id),
                    knowledgeBank.projectKey
                );
            }
        } catch (Exception ignored) {
            // Fall back to the resolved location when the knowledge bank cannot be fully read.
        }
        return new UIDataCatalog.SavedModelDetails.SavedModelKnowledgeBankInfo(
            resolvedLoc.getId(),
            resolvedLoc.getId(),
            resolvedLoc.getProjectKey()
        );
    }

    /**
     * Versions of LLM-family models come from the static status lookup and are mapped with the LLM
     * overload below.
     */
    private List<UIDataCatalog.SavedModelDetails.SavedModelVersionInfo> getLLMSavedModelVersionInfo(SavedModel savedModel) {
        LLMSMMgmtService.LLMSMStatus status = LLMSMMgmtService.getStatus_NT(savedModel);
        return status.versions.stream()
            .map(this::toSavedModelVersionInfo)
            .toList();
    }


    /**
     * Fills the display name from the user-given name, then the version id, then the full model
     * id. The date is the training start time, or else a positive import time, or else -1.
     */
    private UIDataCatalog.SavedModelDetails.SavedModelVersionInfo toSavedModelVersionInfo(PredictionSMMgmtService.PredictionSMVersionHeader versionHeader) {
        final String fullModelId = versionHeader.snippet == null ? null : versionHeader.snippet.fullModelId;
        final String displayName = getSavedModelVersionDisplayName(
            versionHeader.snippet != null && versionHeader.snippet.userMeta != null
                ? versionHeader.snippet.userMeta.name
                : null,
            versionHeader.versionId,
            fullModelId
        );
        final long versionDate = versionHeader.snippet != null && versionHeader.snippet.trainInfo != null
            ? versionHeader.snippet.trainInfo.startTime
            : versionHeader.snippet != null && versionHeader.snippet.importedOn > 0
            ? versionHeader.snippet.importedOn
            : -1;
        return new UIDataCatalog.SavedModelDetails.SavedModelVersionInfo(
            versionHeader.versionId,
            versionHeader.active,
            displayName,
            fullModelId,
            versionDate
        );
    }

    /**
     * Same mapping as for prediction except that only the training start time is used for the
     * date; there is no import-time fallback.
     */
    private UIDataCatalog.SavedModelDetails.SavedModelVersionInfo toSavedModelVersionInfo(ClusteringSMMgmtService.ClusteringSMVersionHeader versionHeader) {
        final String fullModelId = versionHeader.snippet == null ? null : versionHeader.snippet.fullModelId;
        final String displayName = getSavedModelVersionDisplayName(
            versionHeader.snippet != null && versionHeader.snippet.userMeta != null
                ? versionHeader.snippet.userMeta.name
                : null,
            versionHeader.versionId,
            fullModelId
        );
        final long versionDate = versionHeader.snippet != null && versionHeader.snippet.trainInfo != null
            ? versionHeader.snippet.trainInfo.startTime
            : -1;
        return new UIDataCatalog.SavedModelDetails.SavedModelVersionInfo(
            versionHeader.versionId,
            versionHeader.active,
            displayName,
            fullModelId,
            versionDate
        );
    }

    /**
     * LLM versions take the date from training start only, and otherwise -1, like clustering
     * versions.
     */
    private UIDataCatalog.SavedModelDetails.SavedModelVersionInfo toSavedModelVersionInfo(LLMSMMgmtService.LLMSMVersionHeader versionHeader) {
        final String fullModelId = versionHeader.snippet == null ? null : versionHeader.snippet.fullModelId;
        final String displayName = getSavedModelVersionDisplayName(
            versionHeader.snippet != null && versionHeader.snippet.userMeta != null
                ? versionHeader.snippet.userMeta.name
                : null,
            versionHeader.versionId,
            fullModelId
        );
        final long versionDate = versionHeader.snippet != null && versionHeader.snippet.trainInfo != null
            ? versionHeader.snippet.trainInfo.startTime
            : -1;
        return new UIDataCatalog.SavedModelDetails.SavedModelVersionInfo(
            versionHeader.versionId,
            versionHeader.active,
            displayName,
            fullModelId,
            versionDate
        );
    }

    /**
     * Empty strings and nulls both fall through. For example, (null, "", "FULL-ID") gives
     * "FULL-ID", and ("", "v2", x) gives "v2".
     */
    private String getSavedModelVersionDisplayName(@Nullable String userMetaName, @Nullable String versionId, @Nullable String fullModelId) {
        return StringUtils.defaultIfEmpty(userMetaName, StringUtils.defaultIfEmpty(versionId, fullModelId));
    }

    /**
     * The active inline version is the first one whose id equals `activeVersion`; null-safe string
     * equality means a null active version matches a version with a null id.
     */
    private SavedModel.@Nullable SavedModelInlineVersion getActiveInlineVersion(SavedModel savedModel) {
        return savedModel.inlineVersions.stream()
            .filter(version -> StringUtils.equals(version.versionId, savedModel.activeVersion))
            .findFirst()
            .orElse(null);
    }

    /**
     * Agent-tool detail view: base data in a read transaction, then interest, data collections,
     * dependencies resolved from the tool type's metadata, usages of the tool across flows and
     * indexed history.
     */
    @Override
    public UIDataCatalog.AgentToolDetails getReadableAgentToolItemDetails_NT(AuthCtx authCtx, String projectKey, String agentToolId)
        throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        SerializedProject project;
        AgentTool agentTool;
        ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        Usages usages;
        try (Transaction t = transactionService.beginRead()) {
            project = projectsService.getMandatoryUnsafe(projectKey);
            agentTool = (AgentTool) agentToolsDAO.getMandatoryUnsafe(projectKey, agentToolId);
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, agentToolId, ITaggingService.TaggableType.AGENT_TOOL, authCtx);
            usages = exposedObjectsService.getUsages(authCtx, projectKey, agentToolId, ITaggingService.TaggableType.AGENT_TOOL);
        }

        InterestsInternalDB.Interest interest = interestsService.getObjectAndUserInterest_NT(authCtx, ITaggingService.TaggableType.AGENT_TOOL, projectKey, agentToolId, null);

        Pair<List<DataCollection>, Integer> dataCollections = getDataCollectionsOfAsset(authCtx, agentTool);

        UIDataCatalog.AgentToolDetails agentToolDetails = new UIDataCatalog.AgentToolDetails(
            project,
            agentTool,
            objectAuthorizations,
            interest,
            usages,
            dataCollections.first,
            dataCollections.second
        );

        addAgentToolDependencies(agentTool, agentToolDetails);

        // Usages are looked up through the tool location resolved from the project key and tool
        // id.
        AnyLoc toolLoc = AnyLoc.resolveSmart(projectKey, agentToolId);
        agentToolDetails.agentToolUsages = agentToolsCRUDService.getAgentToolsUsages(toolLoc, projectKey);

        LuceneResponseWrapper.Hit toolHit = getObjectFromCatalogForEnrichment(ITaggingService.TaggableType.AGENT_TOOL, projectKey, agentToolId);
        if (toolHit != null) {
            final HistoryEnrichment he = getHistoryEnrichment(toolHit);
            agentToolDetails.creationDate = ObjectUtils.defaultIfNull(he.creationDate, agentToolDetails.creationDate);
            agentToolDetails.lastModificationDate = ObjectUtils.defaultIfNull(he.lastModificationDate, agentToolDetails.lastModificationDate);
            agentToolDetails.createdBy = he.createdBy;
            agentToolDetails.lastModifiedBy = he.lastModifiedBy;
        }

        return agentToolDetails;
    }

    /**
     * Semantic-model detail view. Versions are listed newest first by creation timestamp, and the
     * active one is flagged. A version with no or unparsable creation time gets -1 and so sorts
     * last.
     */
    @Override
    public UIDataCatalog.SemanticModelDetails getReadableSemanticModelItemDetails_NT(AuthCtx authCtx,
                                                                       String projectKey,
                                                                       String semanticModelId) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        SerializedProject project;
        SemanticModel semanticModel;
        ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        Usages usages;
        try (Transaction t = transactionService.beginRead()) {
            project = projectsService.getMandatoryUnsafe(projectKey);
            semanticModel = (SemanticModel) semanticModelsDAO.getMandatoryUnsafe(projectKey, semanticModelId);
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, semanticModelId, ITaggingService.TaggableType.SEMANTIC_MODEL, authCtx);
            usages = exposedObjectsService.getUsages(authCtx, projectKey, semanticModelId, ITaggingService.TaggableType.SEMANTIC_MODEL);
        }

        InterestsInternalDB.Interest interest = interestsService.getObjectAndUserInterest_NT(authCtx, ITaggingService.TaggableType.SEMANTIC_MODEL, projectKey, semanticModelId, null);
        Pair<List<DataCollection>, Integer> dataCollections = getDataCollectionsOfAsset(authCtx, semanticModel);

        UIDataCatalog.SemanticModelDetails semanticModelDetails = new UIDataCatalog.SemanticModelDetails(
            project,
            semanticModel,
            objectAuthorizations,
            interest,
            usages,
            dataCollections.first,
            dataCollections.second
        );
        semanticModelDetails.versions = semanticModel.versions.stream()
            .map(version -> toSemanticModelVersionInfo(version, semanticModel.activeVersionId))
            .sorted(Comparator.comparingLong(UIDataCatalog.SemanticModelDetails.SemanticModelVersionInfo::createdTimestamp).reversed())
            .toList();

        LuceneResponseWrapper.Hit semanticModelHit = getObjectFromCatalogForEnrichment(ITaggingService.TaggableType.SEMANTIC_MODEL, projectKey, semanticModelId);
        if (semanticModelHit != null) {
            final HistoryEnrichment he = getHistoryEnrichment(semanticModelHit);
            semanticModelDetails.creationDate = ObjectUtils.defaultIfNull(he.creationDate, semanticModelDetails.creationDate);
            semanticModelDetails.lastModificationDate = ObjectUtils.defaultIfNull(he.lastModificationDate, semanticModelDetails.lastModificationDate);
            semanticModelDetails.createdBy = he.createdBy;
            semanticModelDetails.lastModifiedBy = he.lastModifiedBy;
        }

        return semanticModelDetails;
    }

    /**
     * Managed-folder detail view. Recipe links are fetched only when the user has direct access to
     * the original. Otherwise the creating recipe, continuous recipe and labeling task are null
     * and the recipe set is empty.
     */
    @Override
    public UIDataCatalog.ManagedFolderDetails getReadableManagedFolderItemDetails_NT(AuthCtx authCtx, String projectKey, String managedFolderId) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        SerializedProject project;
        ManagedFolder managedFolder;
        ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        Usages usages;
        NavigatorService.ManagedFolderRecipeLinks managedFolderRecipeLinks;
        try (Transaction t = transactionService.beginRead()) {
            project = projectsService.getMandatoryUnsafe(projectKey);
            managedFolder = (ManagedFolder) managedFolderDAO.getMandatoryUnsafe(projectKey, managedFolderId);
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, managedFolderId, ITaggingService.TaggableType.MANAGED_FOLDER, authCtx);
            usages = exposedObjectsService.getUsages(authCtx, projectKey, managedFolderId, ITaggingService.TaggableType.MANAGED_FOLDER);
            managedFolderRecipeLinks = objectAuthorizations.directAccessOnOriginal ? navigatorService.getManagedFolderRecipeLinks(managedFolder, projectKey) : null;
        }

        InterestsInternalDB.Interest interest = interestsService.getObjectAndUserInterest_NT(authCtx, ITaggingService.TaggableType.MANAGED_FOLDER, projectKey, managedFolderId, null);
        Pair<List<DataCollection>, Integer> dataCollections = getDataCollectionsOfAsset(authCtx, managedFolder);

        final UIDataCatalog.ManagedFolderDetails managedFolderDetails = new UIDataCatalog.ManagedFolderDetails(
            project,
            managedFolder,
            objectAuthorizations,
            interest,
            usages,
            managedFolderRecipeLinks == null ? null : managedFolderRecipeLinks.creatingRecipe,
            managedFolderRecipeLinks == null ? null : managedFolderRecipeLinks.creatingContinuousRecipe,
            managedFolderRecipeLinks == null ? null : managedFolderRecipeLinks.creatingLabelingTask,
            managedFolderRecipeLinks == null ? Collections.emptySet() : managedFolderRecipeLinks.recipes,
            dataCollections.first,
            dataCollections.second
        );

        // only in Catalog
        LuceneResponseWrapper.Hit managedFolderHit = getObjectFromCatalogForEnrichment(ITaggingService.TaggableType.MANAGED_FOLDER, projectKey, managedFolderId);
        if (managedFolderHit != null) {
            HistoryEnrichment he = getHistoryEnrichment(managedFolderHit);
            managedFolderDetails.creationDate = ObjectUtils.defaultIfNull(he.creationDate, managedFolderDetails.creationDate);
            managedFolderDetails.lastModificationDate = ObjectUtils.defaultIfNull(he.lastModificationDate, managedFolderDetails.lastModificationDate);
            managedFolderDetails.createdBy = he.createdBy;
            managedFolderDetails.lastModifiedBy = he.lastModifiedBy;
        }

        return managedFolderDetails;
    }

    /**
     * Knowledge-bank detail view. The readable inputs are computed inside the read transaction
     * because they load datasets, folders and projects through the unsafe accessors. The build
     * time defaults to -1 as for datasets.
     */
    @Override
    public UIDataCatalog.KnowledgeBankDetails getReadableKnowledgeBankItemDetails_NT(AuthCtx authCtx,
                                                                       String projectKey,
                                                                       String knowledgeBankId) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        SerializedProject project;
        RetrievableKnowledge knowledgeBank;
        ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        Usages usages;
        List<UIDataCatalog.KnowledgeBankDetails.KnowledgeBankInputInfo> inputs;
        try (Transaction t = transactionService.beginRead()) {
            project = projectsService.getMandatoryUnsafe(projectKey);
            knowledgeBank = (RetrievableKnowledge) retrievableKnowledgeDAO.getMandatoryUnsafe(projectKey, knowledgeBankId);
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, knowledgeBankId, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, authCtx);
            usages = exposedObjectsService.getUsages(authCtx, projectKey, knowledgeBankId, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE);
            inputs = getReadableKnowledgeBankInputs(authCtx, knowledgeBank);
        }

        InterestsInternalDB.Interest interest = interestsService.getObjectAndUserInterest_NT(authCtx, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, projectKey, knowledgeBankId, null);

        long lastBuiltOn = -1L;
        try {
            ReadOnlyJobsInternalDB.ObjectBuild lastBuild = jobsDBService.getLatestSuccessfulBuildForObject(projectKey, knowledgeBankId);
            lastBuiltOn = lastBuild == null ? -1L : lastBuild.buildStartTime;
        } catch (SQLException e) {
            logger.warn("Failed to get last build time for knowledge bank " + knowledgeBank.getFullId(), e);
        }

        Pair<List<DataCollection>, Integer> dataCollections = getDataCollectionsOfAsset(authCtx, knowledgeBank);
        UIDataCatalog.KnowledgeBankDetails details = new UIDataCatalog.KnowledgeBankDetails(
            project,
            knowledgeBank,
            objectAuthorizations,
            interest,
            usages,
            inputs,
            dataCollections.first,
            dataCollections.second,
            lastBuiltOn
        );

        LuceneResponseWrapper.Hit knowledgeBankHit = getObjectFromCatalogForEnrichment(ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, projectKey, knowledgeBankId);
        if (knowledgeBankHit != null) {
            HistoryEnrichment history = getHistoryEnrichment(knowledgeBankHit);
            details.creationDate = ObjectUtils.defaultIfNull(history.creationDate, details.creationDate);
            details.lastModificationDate = ObjectUtils.defaultIfNull(history.lastModificationDate, details.lastModificationDate);
            details.createdBy = history.createdBy;
            details.lastModifiedBy = history.lastModifiedBy;
        }
        return details;
    }

    /**
     * A knowledge-bank input candidate: its taggable type and resolved location.
     */
    private record KnowledgeBankInputRef(ITaggingService.TaggableType type, AnyLoc loc) {
    }

    /**
     * Inputs come from the Flow graph when the knowledge bank has exactly one predecessor and it
     * is a runnable: that runnable's dataset and folder sources, deduplicated by type and full
     * name in source order. Only when this yields nothing, or fails, is the stored source dataset
     * reference used. Inputs the user cannot read, or that no longer exist, are dropped.
     */
    private List<UIDataCatalog.KnowledgeBankDetails.KnowledgeBankInputInfo> getReadableKnowledgeBankInputs(AuthCtx authCtx, RetrievableKnowledge knowledgeBank) {
        LinkedHashMap<String, KnowledgeBankInputRef> inputRefs = new LinkedHashMap<>();
        try {
            ProjectFlowGraph graph = flowGraphService.getProjectGraphUnsafe(knowledgeBank.projectKey, false);
            FlowRetrievableKnowledge flowKnowledgeBank = graph.getRetrievableKnowledge(knowledgeBank.projectKey, knowledgeBank.id);
            if (flowKnowledgeBank != null && flowKnowledgeBank.getPredecessors().size() == 1
                && flowKnowledgeBank.getPredecessors().get(0) instanceof FlowRunnable runnable) {
                runnable.getSources().stream()
                    .filter(source -> source.getType() == FlowComputable.FCType.DATASET || source.getType() == FlowComputable.FCType.MANAGED_FOLDER)
                    .map(source -> new KnowledgeBankInputRef(source.getType().toTaggableType(), AnyLoc.resolveFull(source.getFullId())))
                    .forEach(inputRef -> inputRefs.putIfAbsent(knowledgeBankInputKey(inputRef), inputRef));
            }
        } catch (Exception e) {
            logger.warn("Failed to resolve Flow inputs of knowledge bank " + knowledgeBank.getFullId(), e);
        }
        if (inputRefs.isEmpty() && StringUtils.isNotBlank(knowledgeBank.sourceDatasetRef)) {
            KnowledgeBankInputRef inputRef = new KnowledgeBankInputRef(
                ITaggingService.TaggableType.DATASET,
                AnyLoc.resolveSmart(knowledgeBank.projectKey, knowledgeBank.sourceDatasetRef)
            );
            inputRefs.put(knowledgeBankInputKey(inputRef), inputRef);
        }

        return inputRefs.values().stream()
            .map(inputRef -> getReadableKnowledgeBankInput(authCtx, inputRef))
            .filter(Objects::nonNull)
            .toList();
    }

    /**
     * Deduplication key: the type name, a colon and the location's full name, so a dataset and a
     * folder with the same name stay distinct.
     */
    private String knowledgeBankInputKey(KnowledgeBankInputRef inputRef) {
        return inputRef.type + ":" + inputRef.loc.getFullName();
    }

    /**
     * Returns null when the user cannot read the input, its project or object is missing, or
     * anything throws. The last case is logged. The flag passed last records whether the user has
     * direct access to the original.
     */
    private UIDataCatalog.KnowledgeBankDetails.@Nullable KnowledgeBankInputInfo getReadableKnowledgeBankInput(AuthCtx authCtx, KnowledgeBankInputRef inputRef) {
        try {
            ExposedObjectsService.ObjectAuthorizations authorizations = exposedObjectsService.getObjectAuthorizations(
                inputRef.loc.getProjectKey(),
                inputRef.loc.getId(),
                inputRef.type,
                authCtx
            );
            if (!authorizations.canReadObject) {
                return null;
            }

            SerializedProject inputProject = projectsService.getOrNullUnsafe(inputRef.loc.getProjectKey());
            if (inputProject == null) {
                return null;
            }
            String name = switch (inputRef.type) {
                case DATASET -> {
                    SerializedDataset dataset = (SerializedDataset) datasetsDAO.getOrNullUnsafe(inputRef.loc);
                    yield dataset == null ? null : dataset.getDisplayName();
                }
                case MANAGED_FOLDER -> {
                    ManagedFolder managedFolder = (ManagedFolder) managedFolderDAO.getOrNullUnsafe(inputRef.loc);
                    yield managedFolder == null ? null : managedFolder.getDisplayName();
                }
                default -> null;
            };
            if (name == null) {
                return null;
            }
            return new UIDataCatalog.KnowledgeBankDetails.KnowledgeBankInputInfo(
                inputRef.type,
                inputRef.loc.getProjectKey(),
                inputRef.loc.getId(),
                name,
                inputProject.getDisplayName(),
                authorizations.directAccessOnOriginal
            );
        } catch (Exception e) {
            logger.warn("Failed to resolve knowledge bank input " + inputRef.loc.getFullName(), e);
            return null;
        }
    }

    /**
     * Agent-skill detail view: base data in a read transaction, then interest, data collections
     * and indexed history, following the same order as the other detail methods.
     */
    @Override
    public UIDataCatalog.AgentSkillDetails getReadableAgentSkillItemDetails_NT(AuthCtx authCtx, String projectKey, String agentSkillId) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        SerializedProject project;
        AgentSkill agentSkill;
        ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        Usages usages;
        try (Transaction t = transactionService.beginRead()) {
            project = projectsService.getMandatoryUnsafe(projectKey);
            agentSkill = (AgentSkill) agentSkillsDAO.getMandatoryUnsafe(projectKey, agentSkillId);
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, agentSkillId, ITaggingService.TaggableType.AGENT_SKILL, authCtx);
            usages = exposedObjectsService.getUsages(authCtx, projectKey, agentSkillId, ITaggingService.TaggableType.AGENT_SKILL);
        }

        InterestsInternalDB.Interest interest = interestsService.getObjectAndUserInterest_NT(authCtx, ITaggingService.TaggableType.AGENT_SKILL, projectKey, agentSkillId, null);
        Pair<List<DataCollection>, Integer> dataCollections = getDataCollectionsOfAsset(authCtx, agentSkill);
        final UIDataCatalog.AgentSkillDetails agentSkillDetails = new UIDataCatalog.AgentSkillDetails(
            project,
            agentSkill,
            objectAuthorizations,
            interest,
            usages,
            dataCollections.first,
            dataCollections.second
        );

        // only in Catalog
        LuceneResponseWrapper.Hit agentSkillHit = getObjectFromCatalogForEnrichment(ITaggingService.TaggableType.AGENT_SKILL, projectKey, agentSkillId);
        if (agentSkillHit != null) {
            HistoryEnrichment he = getHistoryEnrichment(agentSkillHit);
            agentSkillDetails.creationDate = ObjectUtils.defaultIfNull(he.creationDate, agentSkillDetails.creationDate);
            agentSkillDetails.lastModificationDate = ObjectUtils.defaultIfNull(he.lastModificationDate, agentSkillDetails.lastModificationDate);
            agentSkillDetails.createdBy = he.createdBy;
            agentSkillDetails.lastModifiedBy = he.lastModifiedBy;
        }

        return agentSkillDetails;
    }

    /**
     * Marks the version active when its id equals the model's active id; a missing creation record
     * gives a timestamp of -1.
     */
    private UIDataCatalog.SemanticModelDetails.SemanticModelVersionInfo toSemanticModelVersionInfo(SemanticModelVersion version, @Nullable String activeVersionId) {
        return new UIDataCatalog.SemanticModelDetails.SemanticModelVersionInfo(
            version.id,
            Objects.equals(version.id, activeVersionId),
            toTimestampOrMinusOne(version.created == null ? null : version.created.on)
        );
    }

    /**
     * Parses an ISO UTC timestamp to epoch milliseconds; blank or unparsable input gives -1
     * instead of an exception.
     */
    private long toTimestampOrMinusOne(@Nullable String maybeIsoTimestamp) {
        if (StringUtils.isBlank(maybeIsoTimestamp)) {
            return -1L;
        }
        try {
            return DKUDateUtils.parseISOUTC(maybeIsoTimestamp);
        } catch (IllegalArgumentException ignored) {
            return -1L;
        }
    }

    /**
     * Index lookups that fail or find nothing are logged and return null, so detail views still
     * render from stored data; `IOException` still propagates.
     */
    private LuceneResponseWrapper.@Nullable Hit getObjectFromCatalogForEnrichment(ITaggingService.TaggableType type, String projectKey, String id) throws IOException {
        try {
            return getObjectById(projectKey, type, id);
        } catch (LuceneIndexException | NoSuchElementException e) {
            logger.error("Failed to get object details from catalog for " + projectKey + "." + id, e);
            return null;
        }
    }

    /**
     * Dependencies listed by the tool type's metadata are resolved relative to the tool's project.
     * Datasets, saved models and knowledge banks are loaded, each in its own read transaction, and
     * other kinds are ignored. A dependency that is missing or fails to load is skipped. An
     * `IOException` from listing the dependencies drops all of them with a warning.
     */
    private void addAgentToolDependencies(AgentTool agentTool, UIDataCatalog.AgentToolDetails agentToolDetails) {
        final AgentToolMeta meta = AgentToolsRegistry.getMeta(agentTool.type);
        try {
            final List<SavedModel.AgentDependency> baseDependencies = meta.getDependencies(agentTool);
            baseDependencies.stream()
                .map(dependency -> {
                    final AnyLoc loc = AnyLoc.resolveSmart(agentTool.projectKey, dependency.ref);
                    try {
                        return switch (dependency.type) {
                            case DATASET -> {
                                try (Transaction t = transactionService.beginRead()) {
                                    yield (TaggableObjectsService.TaggableObject) datasetsDAO.getOrNullUnsafe(loc);
                                }
                            }
                            case SAVED_MODEL -> {
                                try (Transaction t = transactionService.beginRead()) {
                                    yield (TaggableObjectsService.TaggableObject) savedModelsDAO.getOrNullUnsafe(loc);
                                }
                            }
                            case RETRIEVABLE_KNOWLEDGE -> {
                                try (Transaction t = transactionService.beginRead()) {
                                    yield (TaggableObjectsService.TaggableObject) retrievableKnowledgeDAO.getOrNullUnsafe(loc);
                                }
                            }
                            default -> null;
                        };
                    } catch (Exception e) {
                        logger.error("Failed to add agent dependency " + loc + " of type " + dependency.type, e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .forEach(agentToolDetails::addDependency);
        } catch (IOException e) {
            logger.warnV("An issue occured while retrieving the dependencies of agent tool [%s]", agentTool.getId());
        }
    }

    /**
     * Reads the named array from the hit's source and turns each entry's `name` and `type` into a
     * named ref. Entries that parse to null are dropped and the rest are grouped by taggable type.
     * The field must hold a JSON array.
     */
    private Map<ITaggingService.TaggableType, List<TaggableObjectsService.TaggableObjectRefWithName>> getSplitIOByType(LuceneResponseWrapper.Hit hit, String field) throws IOException {
        final JsonArray inputs = (JsonArray) hit._source.get(field);
        List<TaggableObjectsService.TaggableObjectRefWithName> inputObjects = new LinkedList<>();
        for (JsonElement input : inputs) {
            inputObjects.add(
                parseCatalogObject(
                    JsonUtils.getStringMemberOrEmpty(input.getAsJsonObject(), "name"),
                    JsonUtils.getStringMemberOrEmpty(input.getAsJsonObject(), "type")
                )
            );
        }
        return inputObjects.stream().filter(Objects::nonNull).collect(Collectors.groupingBy(TaggableObjectsService.TaggableObjectRef::getType));
    }

    /**
     * Upstream lineage comes from the indexed `recursiveInputs` array and downstream lineage from
     * `recursiveOutputs`.
     */
    private Map<ITaggingService.TaggableType, List<TaggableObjectsService.TaggableObjectRefWithName>> getSplitInputsByType(LuceneResponseWrapper.Hit hit) throws IOException {
        return getSplitIOByType(hit, "recursiveInputs");
    }

    private Map<ITaggingService.TaggableType, List<TaggableObjectsService.TaggableObjectRefWithName>> getSplitOutputsByType(LuceneResponseWrapper.Hit hit) throws IOException {
        return getSplitIOByType(hit, "recursiveOutputs");
    }

    private record HistoryEnrichment(
        @Nullable Long creationDate,
        @Nullable PublicUser createdBy,
        @Nullable Long lastModificationDate,
        @Nullable PublicUser lastModifiedBy
    ) {
    }

    /**
     * Takes the dates only when the source holds them as `Long`, and the user logins only when
     * they are strings. It then resolves the logins to public users in one read transaction, so a
     * missing or differently typed value stays null.
     */
    private HistoryEnrichment getHistoryEnrichment(LuceneResponseWrapper.Hit hit) throws IOException {
        final Long creationDate = hit._source.get("createdOn") instanceof Long createdOn
            ? createdOn
            : null;
        final Long lastModificationDate = hit._source.get("lastModifiedOn") instanceof Long lastModifiedOn
            ? lastModifiedOn
            : null;
        String createdByLogin = hit._source.get("createdBy") instanceof String createdBy
            ? createdBy
            : null;
        String lastModifiedByLogin = hit._source.get("lastModifiedBy") instanceof String lastModifiedBy
            ? lastModifiedBy
            : null;
        PublicUser createdBy = null;
        PublicUser lastModifiedBy = null;
        // try to enrich user information from DSS local data
        try (Transaction t = transactionService.beginRead()) {
            if (createdByLogin != null) {
                createdBy = usersService.getPublicUser(createdByLogin);
            }
            if (lastModifiedByLogin != null) {
                lastModifiedBy = usersService.getPublicUser(lastModifiedByLogin);
            }
        }
        return new HistoryEnrichment(creationDate, createdBy, lastModificationDate, lastModifiedBy);
    }

    /**
     * Splits the name on dots: the first part is the project key and the last is the id. For
     * example, "PROJ.sales" gives project PROJ and id sales, and "A.B.C" gives project A and id C.
     * The display name is the object's, or the id when the object is gone. The type is uppercased
     * before `valueOf`, which throws for an unknown type, and a name without a dot gives null.
     */
    private TaggableObjectsService.TaggableObjectRefWithName parseCatalogObject(String name, String type) throws IOException {
        ITaggingService.TaggableType objectType = ITaggingService.TaggableType.valueOf(type.toUpperCase(Locale.ROOT));
        String[] splitName = name.split("\\.");
        if (splitName.length >= 2) {
            String projectKey = splitName[0];
            String id = splitName[splitName.length - 1]; // the id is the last '.'-separated element of the name
            String displayName;
            try (Transaction t = transactionService.beginRead()) {
                TaggableObjectsService.TaggableObject object = taggableObjectsReadService.getOrNullUnsafe(projectKey, objectType, id);
                displayName = object == null ? id : object.getDisplayName();
            }
            return new TaggableObjectsService.TaggableObjectRefWithName(projectKey, objectType, id, displayName);
        }
        logger.error("Unexpected name format for catalog object: " + name); //should not happen
        return null;
    }

    /**
     * Lighter dataset view for users who can discover but not fully read a dataset:
     * authorizations, stewards, data quality and data collections. It has no usages, interest,
     * build time or lineage.
     */
    public UIDataCatalog.DiscoverableDatasetDetails getDiscoverableDatasetItemDetails_NT(AuthCtx authCtx,
                                                                           String projectKey, String datasetId)
        throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        ExposedObjectsService.ObjectAuthorizations objectAuthorizations;

        SerializedProject project;
        SerializedDataset dataset;
        PublicUser dataSteward;
        PublicUser defaultDataSteward;
        try (Transaction t = transactionService.beginRead()) {
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, datasetId, ITaggingService.TaggableType.DATASET, authCtx);
            project = projectsService.getMandatoryUnsafe(projectKey);
            dataset = (SerializedDataset) datasetsDAO.getMandatoryUnsafe(projectKey, datasetId);
            dataSteward = dataset.getDataSteward() == null ? null : usersService.getPublicUser(dataset.getDataSteward());
            defaultDataSteward = dataStewardService.getDefaultDataStewardUser_safe(dataset);
        }

        DataQualityDailyStatus dataQualityStatus = getDataQualityStatus(dataset);
        Pair<List<DataCollection>, Integer> dataCollections = getDataCollectionsOfAsset(authCtx, dataset);

        return new UIDataCatalog.DiscoverableDatasetDetails(
            project,
            dataset,
            objectAuthorizations,
            dataSteward,
            defaultDataSteward,
            dataQualityStatus,
            dataCollections.first,
            dataCollections.second
        );
    }

    private DataQualityDailyStatus getDataQualityStatus(SerializedDataset dataset) throws SQLException {
        return dataQualityService.getDatasetStatusLast_NT(dataset);
    }

    /**
     * These overloads look a document up by id in either the internal index or the column index,
     * keyed by indexable type or by taggable type.
     */
    public LuceneResponseWrapper getLuceneDocByIdMainIndex(String docId, IndexableType docType) throws IOException, LuceneIndexException {
        return getLuceneDocById(docId, docType, internalIndexManager);
    }

    public LuceneResponseWrapper getLuceneDocByIdMainIndex(String docId, ITaggingService.TaggableType taggableType) throws IOException, LuceneIndexException {
        return getLuceneDocById(docId, taggableType, internalIndexManager);
    }

    public LuceneResponseWrapper getLuceneDocByIdColumnIndex(String docId, IndexableType docType) throws IOException, LuceneIndexException {
        return getLuceneDocById(docId, docType, columnIndexManager);
    }
}
