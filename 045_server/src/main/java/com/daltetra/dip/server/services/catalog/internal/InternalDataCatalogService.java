/*
 * Serves catalog search over local Lucene indexes and builds the detail payloads shown for
 * datasets, saved models, agent tools and semantic models. Search requests enter through thin
 * wrappers that pick an index manager and a document type, then funnel into search or
 * searchNoHighlight. Those prepare facet filters, build a weighted string query, wrap it with
 * per-user clauses, rescore it by usage counts, and run a plain or grouped search on an acquired
 * searcher that a finally block always releases. The detail methods must be called with no
 * transaction attached: they read the stored objects inside one short read transaction, then add
 * data collections, build information, lineage and history taken from the object's indexed
 * document. The service subscribes itself to change topics, keeps its own indexing queue handler,
 * and flush blocks until a published flush event reports done.
 */
package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GlobalVisibilitySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.InheritableEnabledSetting;
import com.daltetra.dip.dao.GeneralSettingsDAO.InheritableEnabledSetting.LocalValue;
import com.daltetra.dip.dao.InterestsInternalDB.Interest;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.AgentDependency;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.datacatalog.UIDataCatalog.AbstractDatasetDetails;
import com.daltetra.dip.datacatalog.UIDataCatalog.AgentToolDetails;
import com.daltetra.dip.datacatalog.UIDataCatalog.DatasetDetails;
import com.daltetra.dip.datacatalog.UIDataCatalog.DetailsDimension;
import com.daltetra.dip.datacatalog.UIDataCatalog.DiscoverableDatasetDetails;
import com.daltetra.dip.datacatalog.UIDataCatalog.SavedModelDetails;
import com.daltetra.dip.datacatalog.UIDataCatalog.SavedModelDetails.SavedModelAgentToolInfo;
import com.daltetra.dip.datacatalog.UIDataCatalog.SavedModelDetails.SavedModelKnowledgeBankInfo;
import com.daltetra.dip.datacatalog.UIDataCatalog.SavedModelDetails.SavedModelLLMInfo;
import com.daltetra.dip.datacatalog.UIDataCatalog.SavedModelDetails.SavedModelSourceAnalysisInfo;
import com.daltetra.dip.datacatalog.UIDataCatalog.SavedModelDetails.SavedModelVersionInfo;
import com.daltetra.dip.datacatalog.UIDataCatalog.SemanticModelDetails;
import com.daltetra.dip.datacatalog.UIDataCatalog.SemanticModelDetails.SemanticModelVersionInfo;
import com.daltetra.dip.datacollections.AbstractDataCollectionItem;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.dataquality.DataQualityDailyStatus;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.featurestore.Usages;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.partitioning.DimensionType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DataCollectionPermissionsService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.DataCollectionLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.semanticmodels.model.SemanticModelVersion;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService.DatasetSummaryStatus;
import com.daltetra.dip.server.notifications.backend.CatalogFlushRequestedEvent;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ExposedObjectsService.ObjectAuthorizations;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.IndexableTypeUtils;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.ObjectBuild;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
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
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper.InnerHit;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper.InnerHitsList;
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
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static org.apache.commons.lang.StringUtils.defaultIfBlank;
import static org.apache.commons.lang.StringUtils.defaultIfEmpty;
import static org.apache.commons.lang.StringUtils.defaultString;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;

/**
 * Registered as a Spring service with field-injected collaborators, so every autowired field is
 * still null during construction and only usable once the container has wired the bean.
 */
@Service
public class InternalDataCatalogService extends AbstractSearchService implements IInternalDataCatalogService {

    /**
     * Per-group cap handed to getGroupingSearch: a grouped search keeps at most 10 documents
     * inside each _group_id group, however many match.
     */
    public static final int GROUP_DOCS_LIMIT = 10;
    /**
     * Upper bound on documents fetched by searchDataCollections and by the per-meaning column
     * lookup in searchMeaning; matches ranked past the first 1000 are never examined.
     */
    public static final int MAX_INNER_HITS = 1000;

    /**
     * One handler per service instance, created when the service is constructed and handed out
     * unchanged by getQueueHandler.
     */
    private final InternalCatalogIndexingQueueHandler queueHandler = new InternalCatalogIndexingQueueHandler();

    /**
     * Registers this service once per topic name; a topic name must match the publisher's string
     * exactly, and a topic left out of this list never reaches this service.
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
     * Returns the same handler instance on every call, so any state it holds is shared by all
     * callers.
     */
    @Override
    public AbstractIndexingQueueHandler getQueueHandler() {
        return queueHandler;
    }

    /**
     * Protected rather than private, so subclasses can use the interests, settings, projects and
     * transaction services directly.
     */
    @Autowired protected InterestsService interestsService;
    @Autowired protected GeneralSettingsDAO generalSettingsDAO;
    @Autowired protected ProjectsService projectsService;
    @Autowired protected TransactionService transactionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private AgentToolsDAO agentToolsDAO;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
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

    /**
     * Three mappings analyzers, told apart only by qualifier; searchMeaning pairs the column
     * analyzer with columnIndexManager, while search and searchNoHighlight ask the chosen index
     * manager for its own analyzer instead of using these fields.
     */
    @Autowired
    @Qualifier("internalMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;

    @Autowired
    @Qualifier("columnMappingsAnalyzer")
    private LuceneMappingsAnalyzer columnLuceneMappingsAnalyzer;

    @Autowired
    @Qualifier("internalAndExternalMultiMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalAndExternalMultiMappingsAnalyzer;

    /**
     * Three index managers: the internal one backs searchInternal, searchDataset and the by-id
     * lookups, the column one backs column and meaning searches, and the combined one backs search
     * and searchNoHighlight, which also add external searchable fields when it is the manager in
     * use.
     */
    @Autowired
    @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;

    @Autowired
    @Qualifier("columnIndexManager")
    private LuceneIndexManager columnIndexManager;

    @Autowired
    @Qualifier("internalAndExternalMultiIndexManager")
    private LuceneIndexManager internalAndExternalMultiIndexManager;

    /**
     * Plain holder for creation and last-modification time and user plus a contributor list; it is
     * package-private with no accessors, so only code in this package can fill or read it.
     */
    static class TimelineDigest {
        Long createdOn;
        String createdBy;
        Long lastModifiedOn;
        String lastModifiedBy;
        List<String> contributors;
    }

    /**
     * Mutable counters, one per project item kind, each starting at zero; the class is public but
     * the fields are package-private, so only code in this package can read or increment them.
     */
    public static class ProjectItemCounts {
        // @formatter:off
        int numCodeStudios      = 0;
        int numDatasets         = 0;
        int numRecipes          = 0;
        int numModels           = 0;
        int numNotebooks        = 0;
        int numAnalyses         = 0;
        int numManagedFolders   = 0;
        int numScenarios        = 0;
        int numDashboards       = 0;
        int numInsights         = 0;
        int numWebApps          = 0;
        int numReports          = 0;
        int numSavedModels      = 0;
        int numModelEvaluationStores = 0;
        int numGenAiEvaluationStores = 0;
        int numModelEvaluationComparators = 0;
        int numGenAiEvaluationComparators = 0;
        int numTasks            = 0;
        int numWikiArticles     = 0;
        int numStatisticsWorksheets = 0;
        int numFlowZones        = 0;
        int numLabelingTasks    = 0;
        int numAgentReviews     = 0;
        int numKnowledgeBanks   = 0;
        int numPromptStudios    = 0;
        int numAgentSkills      = 0;
        int numFineTunedModels  = 0;
        int numAgents           = 0;
        // @formatter:on
    }

    /**
     * Five dataset parameter keys; getSearchableFields boosts the matching params.* fields at 1.0
     * each, so the two lists need to stay in step.
     */
    protected static final List<String> DATASET_PARAMS = Arrays.asList("table", "connection", "collection", "index", "path");

    /**
     * Blocks the caller until a flush has been processed: the event is published, then the thread
     * waits on the event's own lock until some handler sets done.
     */
    @Override
    public void flush() throws Exception {
        final CatalogFlushRequestedEvent flushRequestedEvent = new CatalogFlushRequestedEvent();
        // Publishing happens before taking the lock, so a handler that completes very fast may set
        // done first; the loop then exits without waiting.
        pubSub.publish(flushRequestedEvent);
        synchronized (flushRequestedEvent.lock) {
            // Looping on the flag guards against spurious wakeups and against notifications that
            // arrive before done is set; if no handler ever sets done, this call never returns,
            // and an interrupt surfaces as InterruptedException.
            while (!flushRequestedEvent.done) {
                flushRequestedEvent.lock.wait();
            }
        }
    }

    /**
     * Column search with default options, aggregations turned off and explanation aimed at the
     * given document id within the column type; no extra filter is added.
     */
    @Override
    public LuceneResponseWrapper searchColumn(String query, Map<String, List<String>> facetMap, AuthCtx user, @Nullable String explainDocId)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        return searchColumn(query, facetMap, user, Options.getDefaultOptions().withAggregations(false).withExplainDocId(explainDocId).withExplainDocType(IndexableType.COLUMN.index()), null);
    }


    /**
     * Column-only search: the optional extra filter joins as a MUST clause, so it also contributes
     * to scoring, while the _type clause is a FILTER that only restricts.
     */
    public LuceneResponseWrapper searchColumn(String query, Map<String, List<String>> facetMap, AuthCtx user, Options options, Query additionalFilter)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        // only search inside list of columns
        BooleanQuery.Builder filterBuilder = new BooleanQuery.Builder();
        // With a null extra filter the built query holds just the column type restriction.
        if (additionalFilter != null) {
            filterBuilder.add(additionalFilter, BooleanClause.Occur.MUST);
        }
        filterBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), BooleanClause.Occur.FILTER);

        // The explain document type is forced to column again here, because the full overload can
        // be called directly with options that lack it.
        return search(query, facetMap, user, IndexableType.COLUMN, filterBuilder.build(), options.withExplainDocType(IndexableType.COLUMN.index()), columnIndexManager);
    }

    /**
     * Runs a prebuilt query across all types on the combined index; the options passed in must
     * already have highlighting disabled, which the delegate asserts.
     */
    public LuceneResponseWrapper searchNoHighlight(Query stringQuery, Map<String, List<String>> facets, AuthCtx user, Options options)
            throws IOException, DKUSecurityException, LuceneIndexException {
        return searchNoHighlight(stringQuery, facets, user, IndexableType.ALL, options, internalAndExternalMultiIndexManager);
    }

    /**
     * Searches every type on the combined internal and external index, so external searchable
     * fields are merged into the boosts.
     */
    @Override
    public LuceneResponseWrapper search(String queryString, Map<String, List<String>> facets, AuthCtx user, Options options)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        return search(queryString, facets, user, IndexableType.ALL, null, options, internalAndExternalMultiIndexManager);
    }

    /**
     * Same as search but on the internal index only, so no external fields are added to the
     * boosts.
     */
    @Override
    public LuceneResponseWrapper searchInternal(String queryString, Map<String, List<String>> facets, AuthCtx user, Options options)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        return search(queryString, facets, user, IndexableType.ALL, null, options, internalIndexManager);
    }

    /**
     * Internal-index search with an extra filter that restricts matches without adding to their
     * score.
     */
    @Override
    public LuceneResponseWrapper searchInternal(String queryString,
                                                Map<String, List<String>> facets,
                                                AuthCtx user,
                                                Options options,
                                                Query additionalFilter)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        return search(queryString, facets, user, IndexableType.ALL, additionalFilter, options, internalIndexManager);
    }

    /**
     * Fixes the type to dataset from the start, so the dataset mapping, analyzer and term-vector
     * settings are used without relying on facet-based narrowing.
     */
    public LuceneResponseWrapper searchDataset(String queryString,
                                               Map<String, List<String>> facets,
                                               AuthCtx user,
                                               Options options,
                                               Query additionalFilter)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        return search(queryString, facets, user, IndexableType.DATASET, additionalFilter, options, internalIndexManager);
    }

    /**
     * Get all facet labels for the given accessible types
     */
    public Map<String, List<String>> getAllFacetsForTypes(final AuthCtx user, Collection<String> acceptedTypes)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        // Runs an empty query whose _type facet lists the accepted types, then keeps only the
        // aggregation labels; the hit list is not used.
        var options = new Options(1, true, true, false);
        Map<String, List<String>> facetsMap = new HashMap<>();

        facetsMap.put("_type", acceptedTypes.stream().toList());

        LuceneResponseWrapper searchResult = search("", facetsMap, user, IndexableType.ALL, null, options, internalAndExternalMultiIndexManager);

        // Each aggregation becomes facet name to label list, dropping the sentinel null label;
        // keys come from a map, so toMap cannot meet a duplicate key.
        return searchResult.aggregations.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> e.getValue().labelsAndValues
                                  .stream()
                                  .map(lv -> lv.label)
                                  .filter(l -> !"__DKU__NULL__VALUE__".equals(l))
                                  .toList()));
    }

    /**
     * Builds the full index key from project, type and id, then reads it from the main index; zero
     * hits raise NoSuchElementException, and otherwise the first hit is returned.
     */
    public LuceneResponseWrapper.Hit getObjectById(String projectKey, TaggableType type, String id) throws IOException, LuceneIndexException, NoSuchElementException {
        var fullObjectId = InternalDataCatalogHelper.objectKey(projectKey, type, id, null);
        var response =  getLuceneDocByIdMainIndex(fullObjectId, type);
        if (response.totalHits.value == 0) {
            throw new NoSuchElementException("No object match the ID " + fullObjectId);
        } else {
            return response.hits.get(0);
        }
    }

    /**
     * Returns the asset's data collections that the user may read, sorted by display name, paired
     * with the count of collections that still exist, so a caller can tell how many are hidden;
     * for an asset listed in three live collections of which the user reads one, the result is one
     * collection and the count 3.
     */
    public Pair<List<DataCollection>, Integer> getDataCollectionsOfAsset(final AuthCtx user,
                                                                         final TaggableObject to)
            throws LuceneIndexException, IOException {
        // Fails early when the index is not ready, before a searcher is acquired.
        checkIndexReady();
        var projectKey = to.getProjectKey();
        var assetId = to.getId();
        var taggableType = to.getTaggableType();
        var indexableType = IndexableTypeUtils.getFromTaggableObject(to);
        var fullAssetId = InternalDataCatalogHelper.objectKey(projectKey, taggableType, assetId, null);

        // Both clauses are FILTERs, so the lookup matches on exact _id and _type without scoring,
        // and one result is enough.
        var assetQuery = new BooleanQuery.Builder()
                .add(new TermQuery(new Term("_id", fullAssetId)), BooleanClause.Occur.FILTER)
                .add(new TermQuery(new Term("_type", indexableType.index())), BooleanClause.Occur.FILTER)
                .build();

        // The searcher is acquired before the try and released in finally, so each acquire is
        // paired with exactly one release even when the search throws; nulling the local
        // afterwards stops later code from using a released searcher.
        IndexSearcher indexSearcher = internalIndexManager.acquireIndexSearcher();
        final Document assetPartialDocument;
        try (
            var ignored = DSSMetrics.timeCtx("catalog.search.getDataCollectionsOfAsset")
        ) {
            final var topDocs = indexSearcher.search(assetQuery, 1);
            // A missing asset yields an empty list and a count of 0 with a warning instead of an
            // exception.
            if (topDocs.totalHits.value == 0) {
                logger.warnV("Asset [%s] not found", fullAssetId);
                return new Pair<>(List.of(), 0);
            }
            // Loads only the stored dataCollection field of the matching document, which is all
            // the rest of this method needs.
            assetPartialDocument = indexSearcher.getIndexReader().storedFields().document(topDocs.scoreDocs[0].doc, Set.of("dataCollection"));
        } finally {
            internalIndexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        // The field is multi-valued, one stored value per collection id; an asset in no collection
        // gives an empty list.
        var dataCollectionIds = Arrays.stream(assetPartialDocument.getFields("dataCollection"))
                .map(IndexableField::stringValue)
                .toList();

        final List<DataCollection> dataCollections;
        // The read transaction wraps only the id lookups; ids whose collection no longer exists
        // resolve to null and are dropped, so they are excluded from the returned count as well.
        try (Transaction ignored = transactionService.beginRead()) {
            dataCollections = dataCollectionIds.stream().map(dataCollectionsService::getOrNullNoThrowsUnsafe).filter(Objects::nonNull).collect(Collectors.toList());
        }

        // Permission checks run after the transaction closes and decide visibility only; the count
        // returned beside them still includes collections the user cannot read.
        var readableCollections = dataCollections.stream()
                .filter(dataCollection -> dataCollectionPermissionsService.filterOnHasDataCollectionPrivileges(user, dataCollection, DataCollectionLevelPrivilegeType.READ))
                .sorted(Comparator.comparing(DataCollection::getDisplayName))
                .collect(Collectors.toList());

        return new Pair<>(readableCollections, dataCollections.size());
    }

    /**
     * A matched object's index type together with the ids of every collection its indexed document
     * lists, readable or not.
     */
    record RelatedDataCollection(IndexableType type, Set<String> relatedDataCollections) {}

    /**
     * Finds collections that match the query on their own name, tag or description, plus
     * collections that contain a matching object, then keeps only those the user may read, in
     * score order with duplicates removed.
     */
    public List<DataCollection> searchDataCollections(AuthCtx user, String rawQuery) throws LuceneIndexException, IOException, ParseException {
        checkIndexReady();

        // Collection name matches weigh 5, tags 3 and descriptions 1, so a name hit outranks a tag
        // hit with the same text.
        final Map<String, Float> fieldsToSearchOnDataCollection = Map.ofEntries(
                Map.entry("name", 5f),
                Map.entry("tag", 3f),
                Map.entry("description", 1f)
        );

        // Only documents of these types can pull in their collections; a matching document of
        // another type is ignored even if it carries the isInDataCollection flag.
        final Set<IndexableType> typesInDataCollections = Set.of(
                IndexableType.DATASET,
                IndexableType.AGENT,
                IndexableType.AGENT_TOOL,
                IndexableType.SAVED_MODEL,
                IndexableType.FINE_TUNED_MODEL,
                IndexableType.SEMANTIC_MODEL
        );

        // Objects inside collections are matched on their name alone, at weight 1.
        final Map<String, Float> fieldsToSearchOnObjectInDataCollection = Map.ofEntries(
                Map.entry("name", 1f)
        );

        Query inputQueryOnDataCollection;
        Query inputQueryOnObjectInDataCollection;

        try {
            inputQueryOnDataCollection = buildStringQueryForType(
                    IndexableType.DATA_COLLECTION,
                    internalIndexManager,
                    fieldsToSearchOnDataCollection,
                    rawQuery);

            inputQueryOnObjectInDataCollection = buildStringQuery(
                    escapeReservedLuceneWords(rawQuery),
                    fieldsToSearchOnObjectInDataCollection,
                    internalIndexManager.getMappingsAnalyzer().getPerFieldAnalyzerWrapper(),
                    internalIndexManager.getMappingsAnalyzer().getCondensedMapping());

        } catch (ParseException e) {

            // Retry once with an escaped query, unless it was already escaped
            if (isEscapedQueryString(rawQuery)) {
                throw e;
            }

            // Second attempt with the whole query escaped; a ParseException here is thrown out of
            // the catch block, so there is exactly one retry.
            String escapedRawQuery = QueryParser.escape(rawQuery);
            inputQueryOnDataCollection = buildStringQueryForType(
                    IndexableType.DATA_COLLECTION,
                    internalIndexManager,
                    fieldsToSearchOnDataCollection,
                    escapedRawQuery);

            inputQueryOnObjectInDataCollection = buildStringQuery(
                    escapeReservedLuceneWords(escapedRawQuery),
                    fieldsToSearchOnObjectInDataCollection,
                    internalIndexManager.getMappingsAnalyzer().getPerFieldAnalyzerWrapper(),
                    internalIndexManager.getMappingsAnalyzer().getCondensedMapping());
        }

        // A document counts as a direct collection match only if its type is data collection and
        // it matches the user's text.
        Query queryOnDataCollection = new BooleanQuery.Builder()
                .add(buildQueryTypeIs(IndexableType.DATA_COLLECTION), BooleanClause.Occur.FILTER)
                .add(inputQueryOnDataCollection, BooleanClause.Occur.MUST)
                .build();

        // Object matches are limited to documents indexed with isInDataCollection equal to the
        // string true.
        Query queryOnInnerObject = new BooleanQuery.Builder()
                .add(buildQueryFieldIs("isInDataCollection", "true"), BooleanClause.Occur.FILTER)
                .add(inputQueryOnObjectInDataCollection, BooleanClause.Occur.MUST)
                .build();

        // With only SHOULD clauses and no MUST or FILTER, Lucene requires at least one branch to
        // match, so this is a union of the two searches.
        var finalQuery = new BooleanQuery.Builder()
                .add(queryOnDataCollection, BooleanClause.Occur.SHOULD)
                .add(queryOnInnerObject, BooleanClause.Occur.SHOULD)
                .build();

        // The insertion-ordered set keeps directly matched collection ids in score order and drops
        // repeats; the map keys object matches by their full _id.
        final Set<String> resultsOnDataCollection = new LinkedHashSet<>();
        final Map<String, RelatedDataCollection> resultsOnObject = new LinkedHashMap<>();

        IndexSearcher indexSearcher = internalIndexManager.acquireIndexSearcher();
        try (
            var ignored = DSSMetrics.timeCtx("catalog.search.searchDataCollections")
        ) {
            TopDocs topDocs = indexSearcher.search(finalQuery, MAX_INNER_HITS);

            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {

                // Loads only _id, _type and dataCollection, which is enough to sort the hit into
                // one of the two result groups.
                final var partialDocument = indexSearcher.getIndexReader().storedFields().document(scoreDoc.doc, Set.of("_id", "_type", "dataCollection"));

                if (isDocumentOfType(partialDocument, IndexableType.DATA_COLLECTION)) {
                    // Stores just the id part of the full _id, the form that
                    // getOrNullNoThrowsUnsafe later resolves.
                    resultsOnDataCollection.add(InternalDataCatalogHelper.objectId(partialDocument.getField("_id").stringValue()));
                } else if (isDocumentOfTypeIn(partialDocument, typesInDataCollections)) {
                    final IndexableType docType = IndexableType.forName(partialDocument.getField("_type").stringValue());
                    resultsOnObject.put(partialDocument.getField("_id").stringValue(), new RelatedDataCollection(docType, Arrays.stream(partialDocument.getFields("dataCollection")).map(IndexableField::stringValue).collect(Collectors.toSet())));
                }

            }
        } finally {
            internalIndexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        final List<DataCollection> userReadableDataCollections;
        final List<DataCollection> dataCollections;
        try (Transaction ignored = transactionService.beginRead()) {
            // The readable collections are listed inside the transaction and also drive the final
            // filter after it closes.
            userReadableDataCollections = dataCollectionsService.listReadableUnsafe(user);
            final Set<AbstractDataCollectionItemRef> itemRefsOfUserReadableDataCollections = userReadableDataCollections.stream().flatMap(dataCollection -> dataCollection.items.stream()).map(AbstractDataCollectionItem::getRef).collect(Collectors.toSet());

            // An object contributes its collections only if it is an item of some readable
            // collection, if at least one of its collections is not already matched directly, and
            // if the user can see the object itself; for collection A matched by name and an
            // object in A and B, B is appended after A, while an object only in A adds nothing.
            resultsOnObject.entrySet().stream()
                    .filter(entry -> itemRefsOfUserReadableDataCollections.contains(AbstractDataCollectionItemRef.getRefFromIndexableType(entry.getValue().type, InternalDataCatalogHelper.projectKey(entry.getKey()), InternalDataCatalogHelper.objectId(entry.getKey()))))
                    .filter(entry -> !resultsOnDataCollection.containsAll(resultsOnObject.get(entry.getKey()).relatedDataCollections))
                    .filter(entry -> dataCollectionPermissionsService.hasAnyVisibilityOnDataCollectionObjectNoThrows(user, InternalDataCatalogHelper.projectKey(entry.getKey()), IndexableTypeUtils.getTaggableTypeFromIndexableType(entry.getValue().type), InternalDataCatalogHelper.objectId(entry.getKey())))
                    .map(entry -> resultsOnObject.get(entry.getKey()).relatedDataCollections)
                    .forEachOrdered(resultsOnDataCollection::addAll);

            // Resolves the gathered ids in order, dropping ids whose collection no longer exists.
            dataCollections = resultsOnDataCollection.stream().map(dataCollectionsService::getOrNullNoThrowsUnsafe).filter(Objects::nonNull).collect(Collectors.toList());
        }
        final Set<TaggableObjectRef> userReadableDataCollectionRefs = userReadableDataCollections.stream().map(TaggableObject::getRef).collect(Collectors.toSet());

        // Collections pulled in through an object can include some the user cannot read; comparing
        // refs against the readable list removes them while keeping score order.
        return dataCollections.stream().filter(dataCollection -> userReadableDataCollectionRefs.contains(dataCollection.getRef())).collect(Collectors.toList());
    }

    /**
     * Variant of search for a prebuilt Query: no escaping, retry, exact-match boost, extra filter
     * or highlighting takes place, and the assert only runs when the JVM has assertions enabled.
     */
    public LuceneResponseWrapper searchNoHighlight(Query stringQuery,
                                                   Map<String, List<String>> facets,
                                                   AuthCtx user,
                                                   IndexableType docType,
                                                   Options options,
                                                   LuceneIndexManager indexManager)
            throws IOException, DKUSecurityException, LuceneIndexException {
        assert options.isHighlightDisabled();
        checkIndexReady();

        LuceneQueryWrapper luceneQueryWrapper = new LuceneQueryWrapper();
        var luceneMappingsAnalyzer = indexManager.getMappingsAnalyzer();
        var facetsConfig = luceneMappingsAnalyzer.getFacetsConfig();
        var mapping = luceneMappingsAnalyzer.getBooleanFieldCondensedSet();
        // Fills the query wrapper from the requested facets and the condensed boolean-field set
        // before any query is built.
        prepareSearch(facets, facetsConfig, docType, mapping, luceneQueryWrapper);

        // The ALL type uses the condensed analyzer and term-vector map across every type; a
        // concrete type uses that type's own versions.
        var perFieldAnalyzerWrapper = docType.equals(IndexableType.ALL)
                                      ? luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper()
                                      : luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(docType.index());
        Map<String, Boolean> isTermVectorEnabledByField = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getTermVectorCondensedMapping() : luceneMappingsAnalyzer.getTermVectorMappingForType(docType.index());
        var scoreFunctionQueryBuilder = buildBoolQueryBuilder(stringQuery, user);

        BooleanQuery scoreFunctionQuery = scoreFunctionQueryBuilder.build();

        // Rescoring wraps the user-filtered query, so usage-count boosts apply only to documents
        // that already match.
        var query = boostLargeProjectsAndDatasets(scoreFunctionQuery);
        luceneQueryWrapper.setQuery(query);

        LuceneResponseWrapper result = new LuceneResponseWrapper();

        IndexSearcher indexSearcher = indexManager.acquireIndexSearcher();
        try {
            // The wrapper's collector query, not the rescored query alone, is what gets executed.
            Query topDocsCollectorQuery = luceneQueryWrapper.getTopDocsCollectorQuery();

            // Grouped path: top groups by _group_id from offset 0 up to the maximum size, with no
            // highlight fields or query passed.
            if (options.needsGrouping()) {
                GroupingSearch groupingSearch = getGroupingSearch();
                try (
                    var ignored = DSSMetrics.timeCtx("catalog.search.request.grouping")
                ) {
                    TopGroups<?> topGroups = groupingSearch.search(indexSearcher, topDocsCollectorQuery, 0, options.getMaxSize());

                    var secureIndexReader = indexManager.getSecureIndexReader(indexSearcher);

                    addHitsInResponse(secureIndexReader, docType, topGroups, result, indexManager, options.getMaxSize(), null, isTermVectorEnabledByField, null, perFieldAnalyzerWrapper);

                    if (options.needsAggregation()) {
                        searchFacetsForGrouping(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
                    }
                }
            } else {
                try (
                    var ignored = DSSMetrics.timeCtx("catalog.search.request")
                ) {
                    // The collector manager counts total hits exactly up to MAX_TOTAL_HITS; the
                    // plain search call uses Lucene's default counting threshold, above which the
                    // total is only a lower bound.
                    TopDocs topDocs = options.needsAccurateTotalHits() ?
                        indexSearcher.search(topDocsCollectorQuery, new TopScoreDocCollectorManager(options.getMaxSize(), LuceneResponseWrapper.MAX_TOTAL_HITS)) :
                        indexSearcher.search(topDocsCollectorQuery, options.getMaxSize());

                    var secureIndexReader = indexManager.getSecureIndexReader(indexSearcher);
                    addHitsInResponse(secureIndexReader, docType, topDocs, result, indexManager, null, isTermVectorEnabledByField, null, perFieldAnalyzerWrapper);

                    if (options.needsAggregation()) {
                        searchFacets(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
                    }
                }
            }
            // Explanation logging happens before release, while the searcher is still valid.
            LuceneMigrationHelper.logLuceneExplanation(indexSearcher, topDocsCollectorQuery, options);
        } finally {
            indexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        // Payload JSON follows the same ALL versus per-type choice as the mapping above.
        final var jsons = docType == IndexableType.ALL ? luceneMappingsAnalyzer.getCondensedJsons() : luceneMappingsAnalyzer.getJsons(docType.index());
        result.serializeJsonPayloads(jsons);

        return result;
    }

    /**
     * Main search: prepares facets, may narrow the type, builds a weighted query over the
     * searchable fields, adds the user clauses, exact-match boost and extra filter, rescores, runs
     * a plain or grouped search, and retries once with an escaped string on a parse error or empty
     * result.
     */
    public LuceneResponseWrapper search(String inputString,
                                        Map<String, List<String>> facets,
                                        AuthCtx user,
                                        IndexableType docType,
                                        Query additionalFilter,
                                        Options options,
                                        LuceneIndexManager indexManager)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException {

        LuceneQueryWrapper luceneQueryWrapper = new LuceneQueryWrapper();
        // Must be set before prepareSearch, which fills the same wrapper.
        luceneQueryWrapper.setOwnFilteredFacets(options.getOwnFilteredFacets());

        var luceneMappingsAnalyzer = indexManager.getMappingsAnalyzer();
        var facetsConfig = luceneMappingsAnalyzer.getFacetsConfig();
        prepareSearch(facets, facetsConfig, docType, luceneMappingsAnalyzer.getBooleanFieldCondensedSet(), luceneQueryWrapper);

        // When the type is ALL and the facets ask for exactly one type that this analyzer knows,
        // the search switches to that type; a _type facet of dataset alone makes every later step
        // use dataset mappings, and retries reuse the narrowed type.
        if (docType.equals(IndexableType.ALL) && luceneQueryWrapper.getRequestedTypes().size() == 1) {
            var potentialDocType = luceneQueryWrapper.getRequestedTypes().stream().findFirst().get();
            if (luceneMappingsAnalyzer.getTypes().contains(potentialDocType.index())) {
                docType = potentialDocType;
            }
        }

        Map<String, LuceneMappingsAnalyzer.Field> mapping = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getCondensedMapping() : luceneMappingsAnalyzer.getMappingForType(docType.index());
        var perFieldAnalyzerWrapper = docType.equals(IndexableType.ALL)
                ? luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper()
                : luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(docType.index());
        Map<String, Boolean> isTermVectorEnabledByField = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getTermVectorCondensedMapping() : luceneMappingsAnalyzer.getTermVectorMappingForType(docType.index());
        // The prepared string feeds every query builder, while the raw input is kept for the
        // escaped check, the exact-match test and any retry.
        String preparedString = escapeReservedLuceneWords(inputString);

        // Field weights depend on the requested types, so narrowing by facet also narrows the
        // searched fields.
        Map<String, Float> boosts = getSearchableFields(luceneQueryWrapper.getRequestedTypes(), luceneMappingsAnalyzer);

        // Identity comparison marks the combined index; external field weights are merged in and
        // replace any internal weight with the same key.
        if (indexManager == internalAndExternalMultiIndexManager) {
            boosts.putAll(ExternalDataCatalogService.getSearchableFields());
        }

        // skip main query construction if still no fields
        if (boosts.isEmpty() && options.needsHits() && !options.needsAggregation()) {
            // Requested types share no searchable field and only hits are wanted, so an empty
            // response is returned without searching.
            return new LuceneResponseWrapper();
        }
        // build entire query if aggregation is needed but not hits
        if (boosts. isEmpty() && !options.needsHits() && options.needsAggregation()) {
            // Only facets are wanted, so the full field set keeps the query from being empty and
            // the facet counts stay meaningful.
            boosts = getSearchableFields(Set.of(IndexableType.ALL), luceneMappingsAnalyzer);
        }

        Query stringQuery;
        try {
            stringQuery = buildStringQuery(preparedString, boosts, perFieldAnalyzerWrapper, mapping);
        } catch (ParseException e) {
            // Retries once on a parse error, unless a retry already happened or the input is
            // already escaped; the flag call's result is ignored, so it has to be recorded on this
            // same options object to stop a second retry.
            if (!options.retriedWithEscapedQueryString() && !isEscapedQueryString(inputString)) {
                inputString = QueryParser.escape(inputString);

                options.withRetriedWithEscapedQueryString();

                // The recursive call starts over with a new wrapper and reuses the narrowed type,
                // so facets are prepared again.
                return search(inputString, facets, user, docType, additionalFilter, options, indexManager);
            } else {
                throw e;
            }
        }


        var scoreFunctionQueryBuilder = buildBoolQueryBuilder(stringQuery, user);

        // The exact-match clause is added only for non-blank input that expandQueryString would
        // change, as an optional clause weighted 5 that raises documents with raw or lower-cased
        // name and column matches.
        if (!expandQueryString(inputString).equals(inputString) && isNotBlank(inputString)) {
            Query exactMatchBoostQuery = exactMatchBoosting(perFieldAnalyzerWrapper, luceneMappingsAnalyzer, preparedString);
            scoreFunctionQueryBuilder.add(new BoostQuery(exactMatchBoostQuery, 5.0f), BooleanClause.Occur.SHOULD);
        }

        // add additional filter if present
        if (additionalFilter != null) {
            // FILTER occurrence narrows results without changing scores.
            scoreFunctionQueryBuilder.add(additionalFilter, BooleanClause.Occur.FILTER);
        }

        BooleanQuery scoreFunctionQuery = scoreFunctionQueryBuilder.build();

        // Rescoring is applied after every clause is in place, so the extra filter also bounds
        // which documents get boosted.
        var query = boostLargeProjectsAndDatasets(scoreFunctionQuery);
        luceneQueryWrapper.setQuery(query);

        LuceneResponseWrapper result = new LuceneResponseWrapper();

        // Prepare highlight parameters for unified highlighting
        Set<String> fieldsToHighlight = null;
        Query highlightQuery = null;
        // When highlighting is on, the highlighted fields are exactly the searched fields, and a
        // separate highlight query is built from the same prepared string.
        if (!options.isHighlightDisabled()) {
            fieldsToHighlight = boosts.keySet();
            highlightQuery = buildStringQueryForHighlight(preparedString, boosts, perFieldAnalyzerWrapper, mapping, false);
        }

        IndexSearcher indexSearcher = indexManager.acquireIndexSearcher();
        try {
            Query topDocsCollectorQuery = luceneQueryWrapper.getTopDocsCollectorQuery();

            if (options.needsGrouping()) {
                GroupingSearch groupingSearch = getGroupingSearch();
                // The secure reader is obtained outside the timed block; hits and facets below are
                // computed independently, so either can be skipped.
                var secureIndexReader = indexManager.getSecureIndexReader(indexSearcher);
                try (
                    var ignored = DSSMetrics.timeCtx("catalog.search.request.grouping")
                ) {
                    if (options.needsHits()) {
                        TopGroups<?> topGroups = groupingSearch.search(indexSearcher, topDocsCollectorQuery, 0, options.getMaxSize());
                        addHitsInResponse(secureIndexReader, docType, topGroups, result, indexManager, options.getMaxSize(),
                                         options.isHighlightDisabled() ? null : fieldsToHighlight, isTermVectorEnabledByField, highlightQuery, perFieldAnalyzerWrapper);
                    }

                    if (options.needsAggregation()) {
                        searchFacetsForGrouping(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
                    }
                }
            } else {
                try (
                    var ignored = DSSMetrics.timeCtx("catalog.search.request")
                ) {
                    // Hits are collected only when requested, so a facet-only request skips the
                    // top-docs search.
                    var secureIndexReader = indexManager.getSecureIndexReader(indexSearcher);
                    if (options.needsHits()) {
                        TopDocs topDocs = options.needsAccurateTotalHits() ?
                            indexSearcher.search(topDocsCollectorQuery, new TopScoreDocCollectorManager(options.getMaxSize(), LuceneResponseWrapper.MAX_TOTAL_HITS)) :
                            indexSearcher.search(topDocsCollectorQuery, options.getMaxSize());

                        addHitsInResponse(secureIndexReader, docType, topDocs, result, indexManager,
                                         options.isHighlightDisabled() ? null : fieldsToHighlight, isTermVectorEnabledByField, highlightQuery, perFieldAnalyzerWrapper);
                    }

                    if (options.needsAggregation()) {
                        searchFacets(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
                    }
                }
            }
            // The explanation uses the collector query actually run, before the searcher is
            // released.
            LuceneMigrationHelper.logLuceneExplanation(indexSearcher, topDocsCollectorQuery, options);
        } finally {
            indexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        // retry with escaped query string if no results
        if (!options.retriedWithEscapedQueryString() && searchHasNoResults(options, result) && !isEscapedQueryString(inputString)) {
            // Escapes and reruns once when the needed hits or facets came back empty; the searcher
            // is already released, and the rerun's result is returned even if empty because the
            // retry flag is then set.
            inputString = QueryParser.escape(inputString);
            options.withRetriedWithEscapedQueryString();
            return search(inputString, facets, user, docType, additionalFilter, options, indexManager);
        }

        // returned objects for internal db are only defined in catalog (not in the code)
        // We need to populate the relative JSON field.
        final var jsons = docType == IndexableType.ALL ? luceneMappingsAnalyzer.getCondensedJsons() : luceneMappingsAnalyzer.getJsons(docType.index());
        // Payloads are serialized only for the result actually returned, after any retry has been
        // decided.
        result.serializeJsonPayloads(jsons);
        return result;
    }

    /**
     * && binds tighter than ||, so this reads (hits needed and none found) or (facets needed and
     * none found); a request needing hits that gets zero hits but some facets still counts as
     * empty.
     */
    private boolean searchHasNoResults(Options options, LuceneResponseWrapper result) {
        return options.needsHits() && result.totalHits.value == 0 || options.needsAggregation() && result.aggregations.isEmpty();
    }

    /**
     * Groups rank by relevance, documents within a group sort ascending on the _id string, each
     * group keeps GROUP_DOCS_LIMIT documents, and no total group count is computed.
     */
    private static GroupingSearch getGroupingSearch() {
        var groupingSearch = new GroupingSearch("_group_id");
        groupingSearch.setGroupSort(Sort.RELEVANCE);
        groupingSearch.setSortWithinGroup(new Sort(new SortField("_id", SortField.Type.STRING, false)));
        groupingSearch.setGroupDocsLimit(GROUP_DOCS_LIMIT);
        groupingSearch.setAllGroups(false);
        return groupingSearch;
    }

    /**
     * Builds the exact-match clause over raw and lower-cased name fields at weight 5 and raw
     * column name and comment at 3 and 2; field order from the HashMap does not matter because the
     * parser joins the fields into one query.
     */
    private Query exactMatchBoosting(PerFieldAnalyzerWrapper perFieldAnalyzerWrapper, LuceneMappingsAnalyzer luceneMappingsAnalyzer, String queryString) throws ParseException {
        HashMap<String, Float> boosts = new HashMap<>();
        boosts.put("name.raw", 5.0f);
        boosts.put("name.lower", 5.0f);
        boosts.put("columns.name.raw", 3.0f);
        boosts.put("columns.comment.raw", 2.0f);

        String[] fields = boosts.keySet().toArray(new String[0]);
        CustomMultiFieldQueryParser queryParser =
                new CustomMultiFieldQueryParser(
                        fields,
                        perFieldAnalyzerWrapper,
                        boosts,
                        luceneMappingsAnalyzer.getCondensedMapping(),
                        new CustomMultiFieldQueryParser.ParserOptions(false, false));

        return queryParser.parse(queryString);
    }

    /**
     * Usage-based rescoring: factors are read from the parameters on every call, not cached; the
     * defaults weigh collection membership 200, project usage 20, final outputs and direct
     * successors 1, and initial inputs and direct ancestors 0.5.
     */
    private Query boostLargeProjectsAndDatasets(BooleanQuery query) {

        float boostFactorInCollection = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsInCollection", 200f);
        float boostFactorInProject = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsInProject", 20f);
        float boostFactorFinalOutput = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsFinalOutput", 1f);
        float boostFactorDirectSuccessor = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsDirectSuccessor", 1f);
        float boostFactorInitialInput = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsInitialInput", 0.5f);
        float boostFactorDirectAncestor = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsDirectAncestor", 0.5f);

        var filterFunctions = new ArrayList<FunctionScoreQuery.FilterScoreFunction>();

        // Every function is filtered by the same query, so it applies to every matching document;
        // a document lacking the field uses the missing value 0, so that field adds nothing.
        filterFunctions.add(new FunctionScoreQuery.FilterScoreFunction(query, new FieldValueFactorFunction("numDataCollections" ,boostFactorInCollection, FieldValueFactorFunction.Modifier.NONE, (double)0)));
        filterFunctions.add(new FunctionScoreQuery.FilterScoreFunction(query, new FieldValueFactorFunction("numUsedIn" ,boostFactorInProject, FieldValueFactorFunction.Modifier.NONE, (double)0)));
        filterFunctions.add(new FunctionScoreQuery.FilterScoreFunction(query, new FieldValueFactorFunction("numOutputs" ,boostFactorFinalOutput, FieldValueFactorFunction.Modifier.NONE, (double)0)));
        filterFunctions.add(new FunctionScoreQuery.FilterScoreFunction(query, new FieldValueFactorFunction("numSuccessors" ,boostFactorDirectSuccessor, FieldValueFactorFunction.Modifier.NONE, (double)0)));
        filterFunctions.add(new FunctionScoreQuery.FilterScoreFunction(query, new FieldValueFactorFunction("numInputs" ,boostFactorInitialInput, FieldValueFactorFunction.Modifier.NONE, (double)0)));
        filterFunctions.add(new FunctionScoreQuery.FilterScoreFunction(query, new FieldValueFactorFunction("numAncestors" ,boostFactorDirectAncestor, FieldValueFactorFunction.Modifier.NONE, (double)0)));

        // Per-document function values are combined by the log-of-sum mode and multiplied into the
        // base score, with Float.MAX_VALUE as the cap.
        return new FunctionScoreQuery(query, FunctionScoreQuery.ScoreMode.LOG10P_OF_SUM, filterFunctions.toArray(new FunctionScoreQuery.FilterScoreFunction[]{}), CombineFunction.MULTIPLY, null, Float.MAX_VALUE);
    }

    /**
     * Fixed set of highlightable field names; Set.of throws IllegalArgumentException on a
     * duplicate, so adding a name twice breaks every call.
     */
    static private Set<String> getFieldsToHighlight() {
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
     * Returns the field-to-weight map for a query: names weigh 5, columns 3, short descriptions
     * and tags 2, descriptions, types, dataset params and text 1, and project, workspace and
     * discussion metadata 0.1 to 0.5.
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
        boosts.put("workspaceName.lower", 0.1f);
        boosts.put("workspaceObjectNames", 0.1f);
        boosts.put("workspaceObjectNames.lower", 0.1f);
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
        boosts.put("objectName", 1.0f);
        boosts.put("objectName.lower", 1.0f);
        boosts.put("entities.attributes.column", 0.2f);
        boosts.put("entities.objects.name", 1.0f);
        boosts.put("entities.objects.name.lower", 1.0f);
        boosts.put("entities.datasetRef", 0.5f);
        boosts.put("entities.description", 0.5f);
        boosts.put("entities.name", 1.0f);
        boosts.put("entities.name.lower", 1.0f);
        boosts.put("pageLabels.title", 1.0f);

        // TABLE is left out of the type check and of the field filter below.
        final Set<String> docTypeStrings = docTypes.stream()
                .filter(docType -> docType != IndexableType.TABLE)
                .map(IndexableType::index)
                .collect(Collectors.toSet());
        // The full map is returned for ALL, for no types, or when the analyzer lacks any requested
        // type; a request for TABLE alone leaves an empty type set, skips this branch, and ends
        // with an empty map.
        if (docTypes.contains(IndexableType.ALL) || docTypes.isEmpty() || !luceneMappingsAnalyzer.getTypes().containsAll(docTypeStrings)) {
            return boosts;
        } else {
            // if we have specific types, we'd only want to search in fields that are defined for those types
            Set<String> availableFields = docTypes.stream()
                    .filter(docType -> docType != IndexableType.TABLE)
                    .map(docType -> luceneMappingsAnalyzer.getMappingForType(docType.index()).keySet())
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            return boosts
                    .entrySet()
                    .stream()
                    .filter(entry -> availableFields.contains(entry.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }

    }

    /**
     * Meaning search over the column index, which checks the enabled flag and the handler's
     * readiness itself and can retry once with an escaped string.
     */
    @Override
    public LuceneResponseWrapper searchMeaning(String queryString,
                                               Map<String, List<String>> facets,
                                               AuthCtx user,
                                               boolean retryEscaped,
                                               @Nullable String explainDocId)
            throws LuceneIndexException, ParseException, IOException {
        if (!LuceneConfiguration.IS_CATALOG_ENABLED) {
            throw new IndexingDisabledException();
        }
        if (!indexingQueueHandler.isInitialized()) {
            throw new IndexNotBuiltException();
        }

        LuceneResponseWrapper result = new LuceneResponseWrapper();
        LuceneQueryWrapper luceneQueryWrapper = new LuceneQueryWrapper();

        BooleanQuery.Builder meaningRootBoolQueryBuilder = new BooleanQuery.Builder();
        // Facet filters and aggregations use the meaning type's own facet config and boolean field
        // set.
        addAggregationsAndFilters(facets, IndexableType.MEANING, columnLuceneMappingsAnalyzer.getFacetsConfig(), columnLuceneMappingsAnalyzer.getBooleanFieldSetForType(IndexableType.MEANING.index()),
                luceneQueryWrapper);

        // Labels and prefixes weigh 4 and descriptions 2.
        Map<String, Float> boosts = new HashMap<>();
        boosts.put("label", 4.0f);
        boosts.put("prefix", 4.0f);
        boosts.put("description", 2.0f);

        Query meaningStringQuery;
        try {
            meaningStringQuery = buildStringQuery(queryString, boosts, columnLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(IndexableType.MEANING.index()),
                false, columnLuceneMappingsAnalyzer.getMappingForType(IndexableType.MEANING.index()), false);
        } catch (ParseException e) {
            // Retries only when the caller allows it; the recursive call passes false, so there is
            // at most one retry.
            if (retryEscaped && !isEscapedQueryString(queryString)) {
                queryString = QueryParser.escape(queryString);
                return searchMeaning(queryString, facets, user, false, explainDocId);
            }
            throw e;
        }

        // The text query must match and contributes the score, while the _type clause only
        // restricts to meanings.
        meaningRootBoolQueryBuilder.add(meaningStringQuery, BooleanClause.Occur.MUST);
        meaningRootBoolQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.MEANING.index())), BooleanClause.Occur.FILTER);

        Query meaningRootBoolQuery = meaningRootBoolQueryBuilder.build();
        luceneQueryWrapper.setQuery(meaningRootBoolQuery);

        IndexSearcher indexSearcher = columnIndexManager.acquireIndexSearcher();
        try {
            Query topDocsCollectorQuery = luceneQueryWrapper.getTopDocsCollectorQuery();

            try (
                var ignored = DSSMetrics.timeCtx("catalog.searchMeaning.request")
            ) {
                TopDocs topDocs = indexSearcher.search(topDocsCollectorQuery, MAX_RESULTS);

                // Total hits come from Lucene's count, which can exceed the MAX_RESULTS hits built
                // below.
                result.totalHits = new TotalHitsCount(topDocs.totalHits);

                var secureIndexReader = columnIndexManager.getSecureIndexReader(indexSearcher);
                for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                    Document document = secureIndexReader.document(scoreDoc.doc, IndexableType.MEANING);

                    Hit hit = new Hit(columnIndexManager.getIndexName());
                    // Highlights only label, prefix and description, using the meaning type's
                    // multi-valued, term-vector and analyzer settings.
                    LuceneHighlighter.highlight(meaningStringQuery, secureIndexReader, document, scoreDoc.doc,
                        Set.of("label", "prefix", "description"),
                        columnLuceneMappingsAnalyzer.getMultivaluedFieldSetForType(IndexableType.MEANING.index()),
                        columnLuceneMappingsAnalyzer.getTermVectorMappingForType(IndexableType.MEANING.index()),
                        columnLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(IndexableType.MEANING.index()),
                        hit
                    );
                    LuceneHelpers.convertDocumentToSourceMap(document, hit, columnLuceneMappingsAnalyzer);

                    hit._score = scoreDoc.score;
                    result.hits.add(hit);

                    // For each meaning, finds the columns whose meaning field equals the meaning
                    // document's stored id, up to MAX_INNER_HITS.
                    TopDocs subTopDocs = indexSearcher.search(
                        new BooleanQuery.Builder().
                            add(new TermQuery(new Term("_type", "column")), BooleanClause.Occur.MUST).
                            add(new TermQuery(new Term("meaning", document.getField("id").stringValue())), BooleanClause.Occur.MUST).
                            build(),
                        MAX_INNER_HITS);

                    // Construct inner hits
                    Map<String, InnerHitsList> innerHitMap = new HashMap<>();
                    InnerHitsList innerHitsList = new InnerHitsList();
                    for (int j = 0; j < subTopDocs.scoreDocs.length; j++) {
                        Document innerHitDoc = secureIndexReader.document(subTopDocs.scoreDocs[j].doc, IndexableType.COLUMN);
                        InnerHit innerHit = new InnerHit();
                        innerHit._id = innerHitDoc.get("_id");
                        innerHit._index = columnIndexManager.getIndexName();
                        innerHit._score = subTopDocs.scoreDocs[j].score;
                        innerHit._type = IndexableType.COLUMN.index();
                        LuceneHelpers.convertDocumentToSourceMap(innerHitDoc, innerHit, columnLuceneMappingsAnalyzer);
                        innerHitsList.hits.add(innerHit);
                    }
                    // Total count comes from Lucene and can exceed the returned list when more
                    // columns match.
                    innerHitsList.totalCount = new TotalHitsCount(subTopDocs.totalHits);
                    innerHitMap.put("column", innerHitsList);
                    hit.inner_hits = innerHitMap;
                    // Rank type as meaning secondary if there are no children
                    if (innerHitsList.hits.isEmpty()) {
                        // A meaning that no column uses has its score halved, 3.2 becoming 1.6;
                        // result.hits is not re-sorted here, so only consumers that rank by _score
                        // see the change.
                        hit._score = hit._score / 2;
                    }
                }

                // Facets are counted after the hits, on the same searcher.
                searchFacets(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
            }
            LuceneMigrationHelper.logLuceneExplanation(indexSearcher, topDocsCollectorQuery, explainDocId, IndexableType.MEANING.index());
        } finally {
            columnIndexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        // A zero-hit result is rerun once with an escaped string if retries are allowed; the
        // searcher is released before the recursive call.
        if (result.totalHits.value == 0 && retryEscaped && !isEscapedQueryString(queryString)) {
            queryString = QueryParser.escape(queryString);
            return searchMeaning(queryString, facets, user, false, explainDocId);
        }

        // returned objects for internal db are only defined in catalog (not in the code)
        // We need to populate the relative JSON field.
        result.serializeJsonPayloads(columnLuceneMappingsAnalyzer.getJsons(IndexableType.MEANING.index()));

        return result;
    }

    /**
     * Lists up to MAX_RESULTS columns carrying the given meaning id; every clause is a FILTER, so
     * all hits score the same, and non-admins also get the access filter.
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
        try(
            var ignored = DSSMetrics.timeCtx("catalog.columnsWithMeaning.request")
        ) {
            TopDocs topDocs = indexSearcher.search(booleanQueryBuilder.build(), MAX_RESULTS);

            addHitsInResponse(columnIndexManager.getSecureIndexReader(indexSearcher), IndexableType.COLUMN, topDocs, response, columnIndexManager);

        } finally {
            columnIndexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        return response;
    }

    /**
     * Combines six visibility branches as SHOULD clauses, so a document is visible when any branch
     * matches; general settings are read in their own automatic transaction on every call.
     */
    @Override
    protected Query accessFilter(AuthCtx user) throws IOException, DKUSecurityException {
        var generalSettings = generalSettingsDAO.getUnsafeAutoTXN();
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
     * Admins see every discussion; other users see discussions that list their identifier or any
     * of their groups among the authorized users or groups.
     */
    public Query discussionAclFilter(AuthCtx user) throws DKUSecurityException {
        final var accessibleDiscussionsQuery = new BooleanQuery.Builder()
                                                   .add(new TermQuery(new Term("_type", IndexableType.DISCUSSION.index())), BooleanClause.Occur.MUST);
        if (user.isAdmin()) {
            return accessibleDiscussionsQuery.build();
        }

        final var userDiscussionsQuery = new BooleanQuery.Builder()
                                             .add(new TermQuery(new Term("authorized_discussion_users", user.getIdentifier())), BooleanClause.Occur.SHOULD);
        // A user with no groups ends up with just the user-identifier clause.
        user.getGroups().forEach(g -> userDiscussionsQuery.add(new TermQuery(new Term("authorized_discussion_groups", g)), BooleanClause.Occur.SHOULD));

        return accessibleDiscussionsQuery.add(userDiscussionsQuery.build(), BooleanClause.Occur.MUST).build();
    }

    /**
     * A dashboard or insight is visible when it is listed or owned by the user and the user may
     * also read the project's dashboards; a non-admin who does not own it sees a listed dashboard
     * only through the authorized dashboard users or groups.
     */
    public Query dashboardAclFilter(AuthCtx user) throws DKUSecurityException {
            return new BooleanQuery.Builder()
                    // check if obj is a dashboard OR insight
                    .add(new BooleanQuery.Builder()
                         .add(new TermQuery(new Term("_type", IndexableType.DASHBOARD.index())), BooleanClause.Occur.SHOULD)
                         .add(new TermQuery(new Term("_type", IndexableType.INSIGHT.index())), BooleanClause.Occur.SHOULD)
                         .build(), BooleanClause.Occur.MUST)
                    // if true user can read those obj otherwise check other conditions
                    .add(new BooleanQuery.Builder()

                         // listed (if the dashboard is listed)
                         .add(new TermQuery(new Term("listed", "true")), BooleanClause.Occur.SHOULD)

                         // is Owner
                         .add(new TermQuery(new Term("owner", user.getIdentifier())), BooleanClause.Occur.SHOULD)

                         .build(), BooleanClause.Occur.MUST)
                    .add(canReadProjectDashboardsFilter(user), BooleanClause.Occur.MUST)
                    .build();

    }

    /**
     * For admins the project condition matches everything, leaving only the listed or owner test.
     */
    private Query canReadProjectDashboardsFilter(AuthCtx user) throws DKUSecurityException {
        if (user.isAdmin()) {
            return new MatchAllDocsQuery();
        }

        final var userDashboardsQuery = new BooleanQuery.Builder()
            .add(new TermQuery(new Term("authorized_dashboard_users", user.getIdentifier())), BooleanClause.Occur.SHOULD);
        user.getGroups().forEach(g -> userDashboardsQuery.add(new TermQuery(new Term("authorized_dashboard_groups", g)), BooleanClause.Occur.SHOULD));

        return userDashboardsQuery.build();
    }

    /**
     * Matches documents whose authorized members hold u: plus the user's identifier, g: plus one
     * of the user's groups, or the all-users group token; the branch does not check the type, and
     * admins match everything.
     */
    public Query authorizedMembersAclFilter(AuthCtx user) throws DKUSecurityException {
        if (user.isAdmin()) {
            return new MatchAllDocsQuery();
        }

        final var userObjectsQuery = new BooleanQuery.Builder()
                                         .add(new TermQuery(new Term("authorized_members", "u:" + user.getIdentifier())), BooleanClause.Occur.SHOULD)
                                         .add(new TermQuery(new Term("authorized_members", "g:$$ALL_USERS$$")), BooleanClause.Occur.SHOULD);
        user.getGroups().forEach(g -> userObjectsQuery.add(new TermQuery(new Term("authorized_members", "g:" + g)), BooleanClause.Occur.SHOULD));

        return userObjectsQuery.build();
    }

    /**
     * This filter is a bit subtle:
     * - when global settings are enabled for all, it checks the docType index only (PROJECT/DALTETRA_APP per the parameter)
     * - when global settings are disabled for all, it never returns any hits
     * - when global settings are disabled by default, return the hits when doc-specific setting = "enabled"
     * - when global settings are enabled by default, return the hits when doc-specific setting = "enabled" OR "inherit"
     */
    private Query limitedVisibilityAclFilter(IndexableType docType, GlobalVisibilitySettings generalSettings){
        // Only the two explicit modes and DISABLED_BY_DEFAULT are tested by identity; any other
        // mode value falls to the last branch and is treated as enabled by default.
        if (generalSettings.visibilityMode == InheritableEnabledSetting.ALL_DISABLED){
            return new MatchNoDocsQuery();
        } else if (generalSettings.visibilityMode == InheritableEnabledSetting.ALL_ENABLED){
            return new TermQuery(new Term("_type", docType.index()));
        }
        else if (generalSettings.visibilityMode == InheritableEnabledSetting.DISABLED_BY_DEFAULT){
             // disabled by default : only "enabled" fulfill filter
             return new BooleanQuery.Builder()
                        .add(new TermQuery(new Term("_type", docType.index())), BooleanClause.Occur.MUST)
                        .add(new TermQuery(new Term("limitedVisibilityEnabled",  LocalValue.ENABLED.toString())), BooleanClause.Occur.MUST)
                        .build();
        } else {
            // enabled by default: "enabled" AND "inherit" fulfill filter
            return new BooleanQuery.Builder()
                        .add(new TermQuery(new Term("_type", docType.index())), BooleanClause.Occur.MUST)
                        .add(new BooleanQuery.Builder()
                                .add(new TermQuery(new Term("limitedVisibilityEnabled",  LocalValue.ENABLED.toString())), BooleanClause.Occur.SHOULD)
                                .add(new TermQuery(new Term("limitedVisibilityEnabled", LocalValue.INHERIT.toString())), BooleanClause.Occur.SHOULD)
                                .build(),
                            BooleanClause.Occur.MUST
                        )
                        .build();
        }
    }

    /**
     * Builds a single-field query on the combined index's condensed mapping; the field must exist
     * in that mapping, since its type is read without a null check, and non-string fields are
     * expanded.
     */
    public Query buildQuery(String field, String value, float boost) throws ParseException {
        var boosts = new HashMap<String, Float>();
        boosts.put(field, boost);

        var luceneMappingsAnalyzer = internalAndExternalMultiIndexManager.getMappingsAnalyzer();
        var mapping = luceneMappingsAnalyzer.getCondensedMapping();
        var mustExpand = mapping.get(field).getType() != LuceneMappingsAnalyzer.MappingFieldType.STRING;
        var perFieldAnalyzerWrapper = luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper();
        return buildStringQueryFromInputString(value, boosts, perFieldAnalyzerWrapper, false, mustExpand, mapping, true, true);
    }

    /**
     * Table documents are visible only where the external catalog service's access filter also
     * matches.
     */
    private Query externalTableFilter(AuthCtx user) throws DKUSecurityException {
        return new BooleanQuery.Builder()
                   .add(new TermQuery(new Term("_type", IndexableType.TABLE.index())), BooleanClause.Occur.MUST)
                   .add(externalDataCatalogService.accessFilter(user), BooleanClause.Occur.MUST)
                   .build();
    }

    /**
     * While typing, the user might have typed a statement that do not return accessible projects
     * We want to clean those
     *
     * @param authCtx someone has search on the catalog
     * @param hits the results from the catalog
     * @param serialized the hits serialized (if inverse process is costly)
     * @param getHitsArray the way to retrieve hits from the object hitsContainer
     * @param query the unchanged query
     * @return the correct serialized results
     */
    @Override
    public String searchResultPostTreatment(final AuthCtx authCtx, final Iterable<Hit> hits, final String serialized, Function<JsonObject, JsonArray> getHitsArray, @Nullable final String query) {
        // Walks the hits alongside the parsed JSON array, which must list them in the same order;
        // removing an element shifts the rest left, so the index is stepped back first, and with
        // three hits of which the second is denied the third is next read at index 1.
        var parsed = JsonParser.parseString(serialized).getAsJsonObject();
        var parsedHits = getHitsArray.apply(parsed);
        int index = 0;
        for (final LuceneResponseWrapper.Hit hit : hits) {
            try {
                var source = parsedHits.get(index).getAsJsonObject().getAsJsonObject("_source");
                if (!projectsService.hasCustomProjectAccess(authCtx, source)) {
                    parsedHits.remove(index);
                    index--;
                } else {
                    // For dashboards and workspace stories whose page titles were highlighted, the
                    // single matching page id is added to the source so the result can open that
                    // page.
                    if (IndexableType.DASHBOARD.index().equals(hit._type) || IndexableType.WORKSPACE_STORY.index().equals(hit._type)) {
                        String matchedPageId = null;
                        boolean hasPageHighlight = hit.highlight != null && hit.highlight.containsKey("pageLabels.title");
                        if (hasPageHighlight) {
                            matchedPageId = getUniqueMatchedPageId(source, hit.highlight);
                        }
                        if (matchedPageId != null) {
                            source.addProperty("pageId", matchedPageId);
                        }
                    } else if (IndexableType.PROJECT.index().equals(hit._type)) {
                        // Project hits get further processing from the projects service.
                        projectsService.searchResultPostTreatment(authCtx, source);
                    }
                }
                index++;
            } catch (Exception e) {
                logger.error("Unable to process result from search", e);
                parsedHits.remove(index);
            }
        }
        // Returns the re-serialized JSON, not the input string, with denied or failed hits gone.
        return parsed.toString();
    }

    /** Returns the unique page id associated with the highlighted page labels title, or null if there is not exactly one. */
    static @Nullable String getUniqueMatchedPageId(@Nullable JsonObject source,
                                                   @Nullable Map<String, List<String>> highlight) {
        // A source of highlighted <em>Sales</em> Overview matches a page titled Sales overview
        // once both are normalized; if two pages share that title, null is returned.
        if (source == null || highlight == null) {
            return null;
        }

        var normalizedHighlightedTitles = normalizeHighlightValues(highlight.get("pageLabels.title"));
        if (normalizedHighlightedTitles.isEmpty()) {
            return null;
        }

        var matchingPageIds = new HashSet<String>();
        var pageLabels = source.getAsJsonArray("pageLabels");
        collectMatchingPageIdsFromPageLabels(pageLabels, normalizedHighlightedTitles, matchingPageIds);
        return matchingPageIds.size() == 1 ? matchingPageIds.iterator().next() : null;
    }

    /**
     * Entries that are not objects or lack a title or pageId are skipped; matches gather in a set,
     * so the same page id seen twice counts once.
     */
    private static void collectMatchingPageIdsFromPageLabels(@Nullable JsonArray pageLabels,
                                                             Set<String> normalizedHighlightedTitles,
                                                             Set<String> matchingPageIds) {
        if (pageLabels == null || pageLabels.isEmpty()) {
            return;
        }
        for (var pageLabelElt : pageLabels) {
            if (pageLabelElt == null || !pageLabelElt.isJsonObject()) {
                continue;
            }
            var pageLabel = pageLabelElt.getAsJsonObject();
            var titleElt = pageLabel.get("title");
            var pageIdElt = pageLabel.get("pageId");
            if (titleElt == null || titleElt.isJsonNull() || pageIdElt == null || pageIdElt.isJsonNull()) {
                continue;
            }
            var normalizedTitle = normalizeHighlightedText(titleElt.getAsString());
            if (normalizedHighlightedTitles.contains(normalizedTitle)) {
                matchingPageIds.add(pageIdElt.getAsString());
            }
        }
    }

    /**
     * Normalize Lucene highlighted values by removing highlight markup, trimming whitespace and lower-casing.
     */
    private static Set<String> normalizeHighlightValues(@Nullable List<String> highlightValues) {
        // Blank values are dropped before normalizing, so an all-blank list yields an empty set
        // and no page id.
        if (highlightValues == null || highlightValues.isEmpty()) {
            return Set.of();
        }
        return highlightValues.stream()
            .filter(StringUtils::isNotBlank)
            .map(InternalDataCatalogService::normalizeHighlightedText)
            .collect(Collectors.toSet());
    }

    /**
     * Removes only <em> and </em> tags; Locale.ROOT keeps lower-casing independent of the server
     * locale, such as the Turkish dotless i.
     */
    private static String normalizeHighlightedText(String value) {
        return value.replaceAll("</?em>", "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Must run with no transaction attached: stored objects are read in one read transaction, then
     * build time, data quality, collections and indexed lineage and history are added, each step
     * opening its own access.
     */
    @Override
    public AbstractDatasetDetails getReadableDatasetItemDetails_NT(final AuthCtx authCtx, final String projectKey, final String datasetId) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        List<DetailsDimension> partitioningDimensions = new ArrayList<>();

        SerializedProject project;
        SerializedDataset dataset;
        ObjectAuthorizations objectAuthorizations;
        boolean canExportData;
        Usages usages;
        PublicUser dataSteward;
        PublicUser defaultDataSteward;
        try (Transaction t = transactionService.beginRead()) {
            project = projectsService.getMandatoryUnsafe(projectKey);
            dataset = (SerializedDataset) datasetsDAO.getMandatoryUnsafe(projectKey, datasetId);
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, datasetId, TaggableType.DATASET, authCtx);
            // Export permission is false when the project is null, otherwise it follows the
            // project privilege.
            canExportData = project != null && permissionsService.hasProjectPrivilege(authCtx, project, ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA);
            usages = exposedObjectsService.getUsages(authCtx, projectKey, datasetId, TaggableType.DATASET);
            // The steward is looked up only when the dataset names one; otherwise it stays null.
            dataSteward = dataset.getDataSteward() == null ? null : usersService.getPublicUser(dataset.getDataSteward());
            defaultDataSteward = dataStewardService.getDefaultDataStewardUser_safe(dataset);
        }
        Iterator<String> nameIter = dataset.partitioning.getDimensionNames().iterator();
        Iterator<DimensionType> typeIter = dataset.partitioning.getDimensionTypes().iterator();
        // The two iterators are zipped and stop at the shorter list, so two names with one type
        // yield a single dimension.
        while (nameIter.hasNext() && typeIter.hasNext()) {
            partitioningDimensions.add(new DetailsDimension(nameIter.next(), typeIter.next()));
        }
        DatasetSummaryStatus status = datasetMetricsStatusService.getCachedSummaryStatus(Dataset.fromSerializedUnsafe(dataset.getFullName(), dataset));
        Interest interest = interestsService.getObjectAndUserInterest_NT(authCtx, TaggableType.DATASET, projectKey, datasetId, null);
        // -1 means no successful build was found or the jobs database failed; such a failure is
        // only logged.
        long lastBuildTime = -1;
        try {
            ObjectBuild ob = jobsDBService.getLatestSuccessfulBuildForObject(projectKey, datasetId);
            lastBuildTime = ob == null ? -1 : ob.buildStartTime;
        } catch (SQLException e) {
            logger.warn("Failed to get last build time for dataset " + projectKey + "." + datasetId, e);
        }

        var dataQualityStatus = getDataQualityStatus(dataset);
        // Opens its own read transaction, so it runs after the earlier transaction has closed.
        var dataCollections = getDataCollectionsOfAsset(authCtx, dataset);
        DatasetDetails datasetDetails = new DatasetDetails(project, dataset, objectAuthorizations, dataSteward, defaultDataSteward, interest, canExportData, status, usages, partitioningDimensions, lastBuildTime, dataQualityStatus, dataCollections.first, dataCollections.second);
        // Null when the index is missing or holds no entry, in which case lineage and history stay
        // as constructed.
        LuceneResponseWrapper.Hit datasetHit = getObjectFromCatalogForEnrichment(TaggableType.DATASET, projectKey, datasetId);
        if (datasetHit != null) {
            datasetDetails.splitInputsByType = getSplitInputsByType(datasetHit);
            datasetDetails.splitOutputsByType = getSplitOutputsByType(datasetHit);
            var he = getHistoryEnrichment(datasetHit);
            // Indexed dates win when present and otherwise fall back to the constructed values,
            // while the user fields are overwritten even with null.
            datasetDetails.creationDate = defaultIfNull(he.creationDate, datasetDetails.creationDate);
            datasetDetails.lastModificationDate = defaultIfNull(he.lastModificationDate, datasetDetails.lastModificationDate);
            datasetDetails.createdBy = he.createdBy;
            datasetDetails.lastModifiedBy = he.lastModifiedBy;
        }
        return datasetDetails;
    }

    /**
     * Same flow as the dataset details, adding both the latest successful build time and the
     * latest build of any status, then family-specific enrichment.
     */
    @Override
    public SavedModelDetails getReadableSavedModelItemDetails_NT(final AuthCtx authCtx, final String projectKey, final String savedModelId) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        List<DetailsDimension> partitioningDimensions = new ArrayList<>();

        SerializedProject project;
        SavedModel savedModel;
        ObjectAuthorizations objectAuthorizations;
        Usages usages;
        try (Transaction t = transactionService.beginRead()) {
            project = projectsService.getMandatoryUnsafe(projectKey);
            savedModel = (SavedModel) savedModelsDAO.getMandatoryUnsafe(projectKey, savedModelId);
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, savedModelId, TaggableType.SAVED_MODEL, authCtx);
            usages = exposedObjectsService.getUsages(authCtx, projectKey, savedModelId, TaggableType.SAVED_MODEL);
        }
        Iterator<String> nameIter = savedModel.partitioning.getDimensionNames().iterator();
        Iterator<DimensionType> typeIter = savedModel.partitioning.getDimensionTypes().iterator();
        while (nameIter.hasNext() && typeIter.hasNext()) {
            partitioningDimensions.add(new DetailsDimension(nameIter.next(), typeIter.next()));
        }
        Interest interest = interestsService.getObjectAndUserInterest_NT(authCtx, TaggableType.SAVED_MODEL, projectKey, savedModelId, null);
        long lastBuiltOn = -1;
        ObjectBuild lastBuild = null;
        try {
            ObjectBuild ob = jobsDBService.getLatestSuccessfulBuildForObject(projectKey, savedModelId);
            lastBuiltOn = ob == null ? -1 : ob.buildStartTime;
        } catch (SQLException e) {
            logger.warn("Failed to get last build time for saved model " + projectKey + "." + savedModelId, e);
        }
        try {
            // Fetches the latest build of any outcome; a database failure is logged and leaves
            // lastBuild null.
            lastBuild = jobsDBService.getLatestBuildForObject(new TaggableObjectRef(savedModel));
        } catch (SQLException e) {
            logger.warn("Failed to get latest build for saved model " + projectKey + "." + savedModelId, e);
        }

        var dataCollections = getDataCollectionsOfAsset(authCtx, savedModel);
        SavedModelDetails savedModelDetails = new SavedModelDetails(project, savedModel, objectAuthorizations, interest, usages, partitioningDimensions, dataCollections.first, dataCollections.second, lastBuiltOn);
        savedModelDetails.lastBuild = lastBuild;
        // Source-analysis links are added only when the user has direct access to the original
        // object.
        if (objectAuthorizations.directAccessOnOriginal) {
            savedModelDetails.sourceAnalysis = getSavedModelSourceAnalysis(savedModel);
        }
        enrichSavedModelDetails(authCtx, savedModel, savedModelDetails);
        LuceneResponseWrapper.Hit smHit = getObjectFromCatalogForEnrichment(TaggableType.SAVED_MODEL, projectKey, savedModelId);
        if (smHit != null) {
            var he = getHistoryEnrichment(smHit);
            savedModelDetails.creationDate = defaultIfNull(he.creationDate, savedModelDetails.creationDate);
            savedModelDetails.lastModificationDate = defaultIfNull(he.lastModificationDate, savedModelDetails.lastModificationDate);
            savedModelDetails.createdBy = he.createdBy;
            savedModelDetails.lastModifiedBy = he.lastModifiedBy;
        }
        return savedModelDetails;
    }

    /**
     * Returns the source analysis only when lastExportedFrom parses as an analysis model id;
     * blank, non-analysis or unparsable values give null.
     */
    private @Nullable SavedModelSourceAnalysisInfo getSavedModelSourceAnalysis(SavedModel savedModel) {
        if (StringUtils.isBlank(savedModel.lastExportedFrom)) {
            return null;
        }
        try {
            var sourceAnalysis = FullModelId.parse(savedModel.lastExportedFrom);
            if (sourceAnalysis.getType() != FullModelId.Type.ANALYSIS) {
                return null;
            }
            return new SavedModelSourceAnalysisInfo(sourceAnalysis.getProjectKey(),
                                                    sourceAnalysis.getTaskLoc().analysisId,
                                                    sourceAnalysis.getTaskLoc().mlTaskId);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Chooses enrichment by saved model family: agent-like and retrieval-augmented models, generic
     * LLM models, and ML models each have their own path, and any other family keeps the details
     * as constructed.
     */
    private void enrichSavedModelDetails(AuthCtx authCtx, SavedModel savedModel, SavedModelDetails savedModelDetails) {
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
     * Prediction and clustering map their version headers; any other task type throws
     * IllegalStateException, which leaves the details call.
     */
    private void enrichMlSavedModelDetails(SavedModel savedModel, SavedModelDetails savedModelDetails) {
        switch (savedModel.getType()) {
            case PREDICTION:
                var predictionStatus = predictionSMMgmtService.getStatus_NT(savedModel);
                savedModelDetails.versions = predictionStatus.versions.stream().map(this::toSavedModelVersionInfo).toList();
                break;
            case CLUSTERING:
                var clusteringStatus = clusteringSMMgmtService.getStatus_NT(savedModel);
                savedModelDetails.versions = clusteringStatus.versions.stream().map(this::toSavedModelVersionInfo).toList();
                break;
            default:
                throw new IllegalStateException("Unsupported ML task type for saved model family " + savedModel.savedModelType + ": " + savedModel.getType());
        }
    }

    private void enrichFineTunedSavedModelDetails(AuthCtx authCtx, SavedModel savedModel, SavedModelDetails savedModelDetails) {
        savedModelDetails.versions = getLLMSavedModelVersionInfo(savedModel);
    }

    /**
     * Sets versions first; the type-specific fields are filled only when an inline version matches
     * the active version id.
     */
    private void enrichAgentGroupedSavedModelDetails(AuthCtx authCtx, SavedModel savedModel, SavedModelDetails savedModelDetails) {
        savedModelDetails.versions = getLLMSavedModelVersionInfo(savedModel);

        final var activeInlineVersion = getActiveInlineVersion(savedModel);
        if (activeInlineVersion != null) {
            savedModelDetails.activePluginAgentType = activeInlineVersion.pluginAgentType;
            switch (savedModel.savedModelType) {
                case TOOLS_USING_AGENT:
                    savedModelDetails.activeToolsUsingAgentSettings = activeInlineVersion.toolsUsingAgentSettings;
                    // Tools, hidden tool count and LLM info all come from the active version's
                    // settings.
                    var toolsSummary = getSavedModelAgentToolSummary(
                        authCtx,
                        savedModel.projectKey,
                        activeInlineVersion.toolsUsingAgentSettings);
                    savedModelDetails.activeToolsUsingAgentSummary = toolsSummary.visibleTools();
                    savedModelDetails.hiddenActiveToolsUsingAgentCount = toolsSummary.hiddenToolsCount();
                    savedModelDetails.activeLlmInfo = getSavedModelLLMInfo(
                        authCtx,
                        savedModel.projectKey,
                        activeInlineVersion.toolsUsingAgentSettings.llmId);
                    break;
                case RETRIEVAL_AUGMENTED_LLM:
                    savedModelDetails.activeRagllmSettings = activeInlineVersion.ragllmSettings;
                    savedModelDetails.activeLlmInfo = getSavedModelLLMInfo(
                        authCtx,
                        savedModel.projectKey,
                        activeInlineVersion.ragllmSettings.llmId);
                    // The knowledge bank reference is resolved against the model's project.
                    savedModelDetails.activeKnowledgeBankInfo = getSavedModelKnowledgeBankInfo(
                        savedModel.projectKey,
                        activeInlineVersion.ragllmSettings.kbRef);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tools the user can see, plus how many were withheld because the user lacks read access.
     */
    private record SavedModelAgentToolSummary(List<SavedModelAgentToolInfo> visibleTools, int hiddenToolsCount) {}

    /**
     * No settings or no tools give an empty list and a count of 0; all tools resolve within one
     * read transaction.
     */
    private SavedModelAgentToolSummary getSavedModelAgentToolSummary(AuthCtx authCtx, String contextProjectKey, SavedModel.@Nullable ToolsUsingAgentSettings toolsUsingAgentSettings) {
        if (toolsUsingAgentSettings == null || toolsUsingAgentSettings.tools == null || toolsUsingAgentSettings.tools.isEmpty()) {
            return new SavedModelAgentToolSummary(List.of(), 0);
        }
        var toolsInfo = new ArrayList<SavedModelAgentToolInfo>();
        int hiddenToolsCount = 0;
        try (Transaction ignored = transactionService.beginRead()) {
            for (var usedTool : toolsUsingAgentSettings.tools) {
                try {
                    var toolInfo = getSavedModelAgentToolInfo(authCtx, contextProjectKey, usedTool);
                    if (toolInfo != null) {
                        toolsInfo.add(toolInfo);
                    }
                } catch (DKUSecurityException e) {
                    hiddenToolsCount++;
                } catch (Exception e) {
                    // Skip this tool if its details cannot be loaded.
                }
            }
        }
        return new SavedModelAgentToolSummary(toolsInfo, hiddenToolsCount);
    }

    /**
     * Resolves the reference against the context project, requires read access to the tool's
     * project or via a data collection, and returns null for blank references, missing tools or
     * tools with no type.
     */
    private @Nullable SavedModelAgentToolInfo getSavedModelAgentToolInfo(AuthCtx authCtx, String contextProjectKey, SavedModel.@Nullable UsedTool usedTool) throws IOException, DKUSecurityException {
        if (usedTool == null || isBlank(usedTool.toolRef)) {
            return null;
        }
        var toolLoc = AnyLoc.resolveSmart(contextProjectKey, usedTool.toolRef);
        boolean hasIndependentReadAccess = permissionsService.hasProjectPrivilege(authCtx, toolLoc.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF)
                                               || projectsService.hasPermissionViaSomeDataCollection(authCtx, toolLoc.getProjectKey(), TaggableType.AGENT_TOOL, toolLoc.getId(), SerializedProject.ReaderAuthorization.Mode.READ);
        if (!hasIndependentReadAccess) {
            // Thrown instead of returning null, so the caller counts this tool as hidden.
            throw new DKUSecurityException("User cannot independently read agent tool " + toolLoc);
        }
        var agentTool = (AgentTool) agentToolsDAO.getOrNullUnsafe(toolLoc);
        if (agentTool == null || isBlank(agentTool.type)) {
            return null;
        }
        // The tool is local when it lives in the context project; the display name falls back to
        // the id and the smart name is relative to the context project.
        boolean isLocal = Objects.equals(agentTool.projectKey, contextProjectKey);
        String toolName = defaultIfBlank(agentTool.name, agentTool.id);
        var smartName = new AnyLoc(agentTool.projectKey, toolName).getSmartName(contextProjectKey);
        return new SavedModelAgentToolInfo(usedTool.toolRef, agentTool.id, agentTool.projectKey, smartName, agentTool.type, isLocal, defaultString(usedTool.additionalDescription), usedTool.disabled);
    }

    /**
     * Null for a blank id; otherwise tries the enriched ref, then decoding it as a structured id,
     * and finally uses the raw id as both id and label with no saved model id.
     */
    private @Nullable SavedModelLLMInfo getSavedModelLLMInfo(AuthCtx authCtx, String contextProjectKey, @Nullable String llmId) {
        if (isBlank(llmId)) {
            return null;
        }
        try {
            var llmRef = llmRefEnricherService.getEnrichedLLMRef(llmId, authCtx, contextProjectKey);
            if (llmRef != null) {
                // An empty short friendly name falls back to the raw id.
                return new SavedModelLLMInfo(llmRef.id, defaultIfEmpty(llmRef.friendlyNameShort, llmId), llmRef.savedModelSmartId);
            }
        } catch (Exception ignored) {
            // Fallback below to decode structured ref or keep raw value.
        }
        try {
            var llmRef = LLMStructuredRef.decodeId(llmId);
            return new SavedModelLLMInfo(llmId, llmId, llmRef.savedModelSmartId);
        } catch (IllegalArgumentException e) {
            return new SavedModelLLMInfo(llmId, llmId, null);
        }
    }

    /**
     * Null for a blank reference; a found bank gives its id, name, with the id when the name is
     * empty, and project, while a missing or failing lookup falls back to the resolved id as both
     * id and name.
     */
    private @Nullable SavedModelKnowledgeBankInfo getSavedModelKnowledgeBankInfo(String contextProjectKey, @Nullable String kbRef) {
        if (isBlank(kbRef)) {
            return null;
        }
        var resolvedLoc = AnyLoc.resolveSmart(contextProjectKey, kbRef);
        try (Transaction t = transactionService.beginRead()) {
            var knowledgeBank = (RetrievableKnowledge) retrievableKnowledgeDAO.getOrNullUnsafe(resolvedLoc);
            if (knowledgeBank != null) {
                return new SavedModelKnowledgeBankInfo(knowledgeBank.id, defaultIfEmpty(knowledgeBank.name, knowledgeBank.id), knowledgeBank.projectKey);
            }
        } catch (Exception ignored) {
            // Fallback when the knowledge bank no longer exists or is not readable.
        }
        return new SavedModelKnowledgeBankInfo(resolvedLoc.getId(), resolvedLoc.getId(), resolvedLoc.getProjectKey());
    }

    /**
     * Versions come from the static LLM status helper, mapped through the LLM overload.
     */
    private List<SavedModelVersionInfo> getLLMSavedModelVersionInfo(SavedModel savedModel) {
        var llmStatus = LLMSMMgmtService.getStatus_NT(savedModel);
        return llmStatus.versions.stream().map(this::toSavedModelVersionInfo).toList();
    }

    /**
     * Display name prefers the user name, then the version id, then the full model id; the date is
     * the training start, otherwise a positive import time, otherwise -1.
     */
    private SavedModelVersionInfo toSavedModelVersionInfo(PredictionSMMgmtService.PredictionSMVersionHeader versionHeader) {
        String fullModelId = versionHeader.snippet == null ? null : versionHeader.snippet.fullModelId;
        String displayName = getSavedModelVersionDisplayName(
            versionHeader.snippet != null && versionHeader.snippet.userMeta != null ? versionHeader.snippet.userMeta.name : null,
            versionHeader.versionId,
            fullModelId);
        long versionDate = versionHeader.snippet != null && versionHeader.snippet.trainInfo != null
            ? versionHeader.snippet.trainInfo.startTime
            : versionHeader.snippet != null && versionHeader.snippet.importedOn > 0
                ? versionHeader.snippet.importedOn
                : -1;
        return new SavedModelVersionInfo(versionHeader.versionId, versionHeader.active, displayName, fullModelId, versionDate);
    }

    /**
     * Same mapping as for prediction, except the date falls back straight to -1 with no import
     * time.
     */
    private SavedModelVersionInfo toSavedModelVersionInfo(ClusteringSMMgmtService.ClusteringSMVersionHeader versionHeader) {
        String fullModelId = versionHeader.snippet == null ? null : versionHeader.snippet.fullModelId;
        String displayName = getSavedModelVersionDisplayName(
            versionHeader.snippet != null && versionHeader.snippet.userMeta != null ? versionHeader.snippet.userMeta.name : null,
            versionHeader.versionId,
            fullModelId);
        long versionDate = versionHeader.snippet != null && versionHeader.snippet.trainInfo != null
            ? versionHeader.snippet.trainInfo.startTime
            : -1;
        return new SavedModelVersionInfo(versionHeader.versionId, versionHeader.active, displayName, fullModelId, versionDate);
    }

    private SavedModelVersionInfo toSavedModelVersionInfo(LLMSMMgmtService.LLMSMVersionHeader versionHeader) {
        String fullModelId = versionHeader.snippet == null ? null : versionHeader.snippet.fullModelId;
        String displayName = getSavedModelVersionDisplayName(
            versionHeader.snippet != null && versionHeader.snippet.userMeta != null ? versionHeader.snippet.userMeta.name : null,
            versionHeader.versionId,
            fullModelId);
        long versionDate = versionHeader.snippet != null && versionHeader.snippet.trainInfo != null
            ? versionHeader.snippet.trainInfo.startTime
            : -1;
        return new SavedModelVersionInfo(versionHeader.versionId, versionHeader.active, displayName, fullModelId, versionDate);
    }

    /**
     * defaultIfEmpty also skips empty strings, so an empty user name with version v2 gives v2, and
     * when every value is empty or null the full model id is returned as it is.
     */
    private String getSavedModelVersionDisplayName(@Nullable String userMetaName, @Nullable String versionId, @Nullable String fullModelId) {
        return defaultIfEmpty(userMetaName, defaultIfEmpty(versionId, fullModelId));
    }

    /**
     * First inline version whose id equals the active version id; StringUtils.equals is null-safe,
     * so a null active id matches a version whose id is also null.
     */
    private @Nullable SavedModelInlineVersion getActiveInlineVersion(SavedModel savedModel) {
        return savedModel.inlineVersions.stream()
            .filter(version -> StringUtils.equals(version.versionId, savedModel.activeVersion))
            .findFirst()
            .orElse(null);
    }

    /**
     * Agent tool details add resolved dependencies, tool usages and indexed history to the stored
     * objects read in one transaction.
     */
    @Override
    public AgentToolDetails getReadableAgentToolItemDetails_NT(AuthCtx authCtx, String projectKey, String agentToolId) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        SerializedProject project;
        AgentTool agentTool;
        ObjectAuthorizations objectAuthorizations;
        Usages usages;
        try (Transaction t = transactionService.beginRead()) {
            project = projectsService.getMandatoryUnsafe(projectKey);
            agentTool = (AgentTool) agentToolsDAO.getMandatoryUnsafe(projectKey, agentToolId);
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, agentToolId, TaggableType.AGENT_TOOL, authCtx);
            usages = exposedObjectsService.getUsages(authCtx, projectKey, agentToolId, TaggableType.AGENT_TOOL);
        }
        var interest = interestsService.getObjectAndUserInterest_NT(authCtx, TaggableType.AGENT_TOOL, projectKey, agentToolId, null);
        var dataCollections = getDataCollectionsOfAsset(authCtx, agentTool);
        var agentToolDetails = new AgentToolDetails(project, agentTool, objectAuthorizations, interest, usages, dataCollections.first, dataCollections.second);
        addAgentToolDependencies(agentTool, agentToolDetails);
        // The tool id is resolved as a smart reference relative to its own project before usages
        // are looked up.
        var toolLoc = AnyLoc.resolveSmart(projectKey, agentToolId);
        agentToolDetails.agentToolUsages = agentToolsCRUDService.getAgentToolsUsages(toolLoc, projectKey);
        LuceneResponseWrapper.Hit toolHit = getObjectFromCatalogForEnrichment(TaggableType.AGENT_TOOL, projectKey, agentToolId);
        if (toolHit != null) {
            var he = getHistoryEnrichment(toolHit);
            agentToolDetails.creationDate = defaultIfNull(he.creationDate, agentToolDetails.creationDate);
            agentToolDetails.lastModificationDate = defaultIfNull(he.lastModificationDate, agentToolDetails.lastModificationDate);
            agentToolDetails.createdBy = he.createdBy;
            agentToolDetails.lastModifiedBy = he.lastModifiedBy;
        }
        return agentToolDetails;
    }

    @Override
    public SemanticModelDetails getReadableSemanticModelItemDetails_NT(AuthCtx authCtx, String projectKey, String semanticModelId) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        SerializedProject project;
        SemanticModel semanticModel;
        ObjectAuthorizations objectAuthorizations;
        Usages usages;
        try (Transaction t = transactionService.beginRead()) {
            project = projectsService.getMandatoryUnsafe(projectKey);
            semanticModel = (SemanticModel) semanticModelsDAO.getMandatoryUnsafe(projectKey, semanticModelId);
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, semanticModelId, TaggableType.SEMANTIC_MODEL, authCtx);
            usages = exposedObjectsService.getUsages(authCtx, projectKey, semanticModelId, TaggableType.SEMANTIC_MODEL);
        }
        var interest = interestsService.getObjectAndUserInterest_NT(authCtx, TaggableType.SEMANTIC_MODEL, projectKey, semanticModelId, null);
        var dataCollections = getDataCollectionsOfAsset(authCtx, semanticModel);
        var semanticModelDetails = new SemanticModelDetails(project, semanticModel, objectAuthorizations, interest, usages, dataCollections.first, dataCollections.second);
        // Versions are listed newest first by creation time; versions with no parsable time get -1
        // and sort last.
        semanticModelDetails.versions = semanticModel.versions.stream()
            .map(version -> toSemanticModelVersionInfo(version, semanticModel.activeVersionId))
            .sorted(Comparator.comparingLong(SemanticModelVersionInfo::createdTimestamp).reversed())
            .toList();
        LuceneResponseWrapper.Hit semanticModelHit = getObjectFromCatalogForEnrichment(TaggableType.SEMANTIC_MODEL, projectKey, semanticModelId);
        if (semanticModelHit != null) {
            var he = getHistoryEnrichment(semanticModelHit);
            semanticModelDetails.creationDate = defaultIfNull(he.creationDate, semanticModelDetails.creationDate);
            semanticModelDetails.lastModificationDate = defaultIfNull(he.lastModificationDate, semanticModelDetails.lastModificationDate);
            semanticModelDetails.createdBy = he.createdBy;
            semanticModelDetails.lastModifiedBy = he.lastModifiedBy;
        }
        return semanticModelDetails;
    }

    /**
     * A version is active when its id equals the model's active id; a missing creation record
     * yields -1.
     */
    private SemanticModelVersionInfo toSemanticModelVersionInfo(SemanticModelVersion version, @Nullable String activeVersionId) {
        return new SemanticModelVersionInfo(
            version.id,
            Objects.equals(version.id, activeVersionId),
            toTimestampOrMinusOne(version.created == null ? null : version.created.on));
    }

    /**
     * Blank values and values DKUDateUtils cannot parse both give -1 rather than an exception.
     */
    private long toTimestampOrMinusOne(@Nullable String maybeIsoTimestamp) {
        if (isBlank(maybeIsoTimestamp)) {
            return -1;
        }
        try {
            return DKUDateUtils.parseISOUTC(maybeIsoTimestamp);
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * Index errors and missing entries are logged and give null so callers skip enrichment;
     * IOException still propagates.
     */
    private LuceneResponseWrapper.@Nullable Hit getObjectFromCatalogForEnrichment(TaggableType type, String projectKey, String id) throws IOException {
        try {
            return getObjectById(projectKey, type, id);
        } catch (LuceneIndexException | NoSuchElementException e) {
            logger.error("Failed to get object details from catalog for " + projectKey + "." + id, e);
            return null;
        }
    }

    /**
     * Each dependency is resolved against the tool's project and looked up in its own read
     * transaction; only saved models, datasets and knowledge banks are looked up, and other types,
     * missing objects and failures are dropped.
     */
    private void addAgentToolDependencies(AgentTool agentTool, AgentToolDetails agentToolDetails) {
        AgentToolMeta meta = AgentToolsRegistry.getMeta(agentTool.type);
        try {
            List<AgentDependency> baseDependencies = meta.getDependencies(agentTool);
            baseDependencies
                .stream()
                .map(dependency -> {
                    AnyLoc loc = AnyLoc.resolveSmart(agentTool.projectKey, dependency.ref);
                    try {
                        return switch (dependency.type) {
                            case SAVED_MODEL -> {
                                try (Transaction t = transactionService.beginRead()) {
                                    yield savedModelsDAO.getOrNullUnsafe(loc);
                                }
                            }
                            case DATASET -> {
                                try (Transaction t = transactionService.beginRead()) {
                                    yield datasetsDAO.getOrNullUnsafe(loc);
                                }
                            }
                            case RETRIEVABLE_KNOWLEDGE -> {
                                try (Transaction t = transactionService.beginRead()) {
                                    yield retrievableKnowledgeDAO.getOrNullUnsafe(loc);
                                }
                            }
                            // Add other cases as necessary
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

    private Map<ITaggingService.TaggableType, List<TaggableObjectsService.TaggableObjectRefWithName>> getSplitIOByType(
        LuceneResponseWrapper.Hit hit,
        String field) throws IOException {
        // The field must hold a JSON array of objects; absent name or type members read as empty
        // strings.
        JsonArray inputs = (JsonArray) hit._source.get(field);
        List<TaggableObjectsService.TaggableObjectRefWithName> inputObjects = new LinkedList<>();
        for (JsonElement input : inputs) {
            inputObjects.add(
                parseCatalogObject(
                    JsonUtils.getStringMemberOrEmpty(input.getAsJsonObject(), "name"),
                    JsonUtils.getStringMemberOrEmpty(input.getAsJsonObject(), "type")
                )
            );
        }
        // Unparsable names give null and are filtered out before grouping by taggable type.
        return inputObjects.stream().filter(Objects::nonNull).collect(Collectors.groupingBy(TaggableObjectsService.TaggableObjectRef::getType));
    }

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
     * Only Long times and String logins are accepted from the indexed source; a value of another
     * class is ignored, and both users are looked up in one read transaction.
     */
    private HistoryEnrichment getHistoryEnrichment(LuceneResponseWrapper.Hit hit) throws IOException {
        Long creationDate = null;
        Long lastModificationDate = null;
        String createdByLogin = null;
        String lastModifiedByLogin = null;
        if (hit._source.get("createdOn") instanceof Long createdOn) {
            creationDate = createdOn;
        }
        if (hit._source.get("lastModifiedOn") instanceof Long lastModifiedOn) {
            lastModificationDate = lastModifiedOn;
        }
        if (hit._source.get("createdBy") instanceof String createdBy) {
            createdByLogin = createdBy;
        }
        if (hit._source.get("lastModifiedBy") instanceof String lastModifiedBy) {
            lastModifiedByLogin = lastModifiedBy;
        }

        PublicUser createdBy = null;
        PublicUser lastModifiedBy = null;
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
     * The type string must name a TaggableType once upper-cased, otherwise valueOf throws
     * IllegalArgumentException; the first dotted segment is the project key and the last the id,
     * so P.a.b gives project P and id b.
     */
    private TaggableObjectsService.TaggableObjectRefWithName parseCatalogObject(String name, String type) throws IOException {
        TaggableType objectType = TaggableType.valueOf(type.toUpperCase(Locale.ROOT));
        String[] splitName = name.split("\\.");
        if (splitName.length >= 2) {
            String projectKey = splitName[0];
            String id = splitName[splitName.length - 1];

            String displayName;
            try (Transaction t = transactionService.beginRead()) {
                TaggableObjectsService.TaggableObject object = taggableObjectsReadService.getOrNullUnsafe(projectKey, objectType, id);
                // Uses the object's display name, or the id when the object no longer exists.
                displayName = object == null ? id : object.getDisplayName();
            }
            return new TaggableObjectsService.TaggableObjectRefWithName(projectKey, objectType, id, displayName);
        } else {
            // A name without a dot is logged and yields null, which the caller filters out.
            logger.error("Unexpected name format for catalog object: " + name);
            return null;
        }
    }

    /**
     * Lighter variant of the dataset details for discoverable datasets: no usages, interest, build
     * time or indexed lineage.
     */
    public DiscoverableDatasetDetails getDiscoverableDatasetItemDetails_NT(final AuthCtx authCtx, final String projectKey, final String datasetId) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        ObjectAuthorizations objectAuthorizations;
        SerializedProject project;
        SerializedDataset dataset;
        PublicUser dataSteward;
        PublicUser defaultDataSteward;
        try (Transaction t = transactionService.beginRead()) {
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, datasetId, TaggableType.DATASET, authCtx);
            project = projectsService.getMandatoryUnsafe(projectKey);
            dataset = (SerializedDataset) datasetsDAO.getMandatoryUnsafe(projectKey, datasetId);
            dataSteward = dataset.getDataSteward() == null ? null : usersService.getPublicUser(dataset.getDataSteward());
            defaultDataSteward = dataStewardService.getDefaultDataStewardUser_safe(dataset);
        }

        var dataQualityStatus = getDataQualityStatus(dataset);

        var dataCollections = getDataCollectionsOfAsset(authCtx, dataset);
        return new DiscoverableDatasetDetails(project, dataset, objectAuthorizations, dataSteward, defaultDataSteward, dataQualityStatus, dataCollections.first, dataCollections.second);
    }

    /**
     * Latest daily data quality status; SQLException propagates to the caller.
     */
    private DataQualityDailyStatus getDataQualityStatus(SerializedDataset dataset) throws SQLException {
        return this.dataQualityService.getDatasetStatusLast_NT(dataset);
    }

    /**
     * Each lookup reads one document by id from a fixed index: the main index by index type or
     * taggable type, or the column index.
     */
    public LuceneResponseWrapper getLuceneDocByIdMainIndex(String docId, IndexableType docType) throws IOException, LuceneIndexException {
        return getLuceneDocById(docId, docType, internalIndexManager);
    }

    public LuceneResponseWrapper getLuceneDocByIdMainIndex(String docId, TaggableType taggableType) throws IOException, LuceneIndexException {
        return getLuceneDocById(docId, taggableType, internalIndexManager);
    }

    public LuceneResponseWrapper getLuceneDocByIdColumnIndex(String docId, IndexableType docType) throws IOException, LuceneIndexException {
        return getLuceneDocById(docId, docType, columnIndexManager);
    }
}
