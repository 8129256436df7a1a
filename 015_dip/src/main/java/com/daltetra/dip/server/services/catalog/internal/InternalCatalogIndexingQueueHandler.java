package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.Checklist;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.CatalogFlushRequestedEvent;
import com.daltetra.dip.server.notifications.backend.DatasetChangedEvent;
import com.daltetra.dip.server.notifications.backend.DebugForceIndexProjectEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionClosedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionDeletedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionImportEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionReplyEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionUpdateEvent;
import com.daltetra.dip.server.notifications.backend.MeaningChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.projects.ProjectFeaturesUsageService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DebounceExecutor;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.document.SortedNumericDocValuesField;
import com.daltetra.dss.shadelib.org.apache.lucene.document.StoredField;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Queue handler for the internal catalog. It owns the indexing state that the methods below share:
 * one IndexationCache, the debounce executor and the loaded synonyms. It writes to the internal
 * index through internalIndexManager and to the column index through columnIndexManager. The
 * constructor calls autowire on the instance itself, so the injected fields below are filled
 * during construction.
 */
@Service
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {
    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private ModelEvaluationStoresDAO modelEvaluationStoresDAO;

    @Autowired
    private LabelingTasksDAO labelingTasksDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private JupyterService jupyterService;

    @Autowired
    private SQLNotebooksDAO sqlNotebooksDAO;

    @Autowired
    private SearchNotebooksDAO searchNotebooksDAO;

    @Autowired
    private AnalysisCRUDService analysisCRUDService;

    @Autowired
    private TimelinesService timelinesService;

    @Autowired
    private FlowGraphService flowGraphService;

    @Autowired
    private MeaningsService meaningsService;

    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    @Autowired
    private InsightsService insightsService;

    @Autowired
    private DashboardsService dashboardsService;

    @Autowired
    private WebAppsService webAppsService;

    @Autowired
    private ReportsService reportsService;

    @Autowired
    private ComputableFromRefService computableFromRefService;

    @Autowired
    private DiscussionsService discussionsService;

    @Autowired
    private ScenariosService scenariosService;
    
    @Autowired
    private WikisService wikisService;

    @Autowired
    private ArticlesDAO articlesDAO;

    @Autowired
    private WorksheetsService worksheetsService;

    @Autowired
    private EnrichmentService enrichmentService;

    @Autowired
    private ZonesDAO zonesDAO;
    
    @Autowired
    private ModelComparisonsCRUDService modelComparisonsCRUDService;

    @Autowired
    private ExposedObjectsService exposedObjectsService;

    @Autowired
    private WorkspacesService workspacesService;

    @Autowired
    private ProjectFeaturesUsageService projectFeaturesUsageService;

    @Autowired
    private DataCollectionsService dataCollectionService;

    @Autowired
    private DataStewardService dataStewardService;

    /**
     * Analyzer used for every document of the internal index: objects, discussions and data
     * collections.
     */
    @Autowired
    @Qualifier("internalMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;

    /**
     * Analyzer used for documents of the column index: dataset columns, plus the timeline and
     * authorized-member fields copied onto them.
     */
    @Autowired
    @Qualifier("columnMappingsAnalyzer")
    private LuceneMappingsAnalyzer columnLuceneMappingsAnalyzer;

    /**
     * Index manager that receives object, discussion and data collection documents and that
     * project-wide and per-object deletions target.
     */
    @Autowired
    @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;

    /**
     * Index manager for column and meaning documents. Dataset column deletions and meaning
     * deletions go here, not to the internal index.
     */
    @Autowired
    @Qualifier("columnIndexManager")
    private LuceneIndexManager columnIndexManager;

    /**
     * Read in milliseconds, since the "lucene-init-index" branch sleeps this long with
     * TimeUnit.MILLISECONDS. The default of 15000 gives a 15 second pause on the queue thread
     * before the first full indexing.
     */
    private final static int INITIAL_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.initialDelay", 15000);
    /**
     * Passed to the debounce executor built below, which holds the whole-project reindexing
     * actions keyed by project key.
     */
    private final static int DEBOUNCE_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.projectIndexingDebouncePeriod", 30000);

    /**
     * The three switches are static finals, so they are read once when the class loads and a
     * changed setting only takes effect after a restart. INDEX_COLUMNS gates indexColumn,
     * INDEX_TIMELINE gates the timeline digests, and INDEX_DISCUSSIONS gates every discussion
     * path.
     */
    private static final boolean INDEX_COLUMNS = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.indexColumns", true);
    private static final boolean INDEX_TIMELINE = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.timeline.enabled", true);
    private static final boolean INDEX_DISCUSSIONS = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.discussions.enabled", true);

    /**
     * Project keys whose events are dropped by handleObjectChanged, handleDiscussionReply and the
     * "dataset-change" branch. indexAll and the debug events do not consult this set.
     */
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));
    /**
     * Object types whose change events handleObjectChanged returns on before touching the cache or
     * any transaction.
     */
    private static final Set<ITaggingService.TaggableType> ignoredTaggableTypes = Sets.newHashSet(
            ITaggingService.TaggableType.LAMBDA_SERVICE,
            ITaggingService.TaggableType.API_DEPLOYER_INFRA,
            ITaggingService.TaggableType.API_DEPLOYER_SERVICE,
            ITaggingService.TaggableType.API_DEPLOYER_DEPLOYMENT,
            ITaggingService.TaggableType.PROJECT_DEPLOYER_INFRA,
            ITaggingService.TaggableType.PROJECT_DEPLOYER_PROJECT,
            ITaggingService.TaggableType.PROJECT_DEPLOYER_DEPLOYMENT,
            ITaggingService.TaggableType.CODE_STUDIO_TEMPLATE
    );

    /**
     * Shared between the event handlers and the indexing methods: callers fill it before an
     * indexing pass and clear it in a finally block. Between passes all three maps are null and
     * the lookups fall back to empty lists or null.
     */
    private IndexationCache cache = new IndexationCache();

    /**
     * Loaded in the constructor; it is keyed first by an IndexableType index name, then by
     * subtype, giving the extra words that addSubtypeData writes into the "type" field.
     */
    private Map<String, Map<String, List<String>>> synonyms;

    /**
     * Whole-project reindexing actions are added here under their project key instead of running
     * inline in the event handler; handleFlushRequest forces whatever is still pending.
     */
    private DebounceExecutor debounceExecutor = new DebounceExecutor("InternalCatalog", InternalCatalogIndexingQueueHandler.DEBOUNCE_DELAY);

    /**
     * When true, indexRecipe writes the payload into "code" for every recipe; when false, only for
     * recipes whose params are CodeRecipeParams.
     */
    private boolean indexAllRecipePayloads;

    /**
     * Field names that can take several values in one document, written through indexStringFields
     * or repeated indexStringField calls, such as "tag", "successors" or "type", which
     * addSubtypeData fills with several synonyms.
     */
    public static final Set<String> MULTIVALUED_FIELDS = Set.of("ancestors", "attachments", "column", "discussionAuthor", "discussionAuthorName",
            "discussionReply", "successors",  "type", "usedIn",  "authorized_dashboard_groups", "authorized_dashboard_users",
            "authorized_discussion_groups", "authorized_discussion_users", "authorized_members", "tag", "user");

    /**
     * Names of fields in internal-index documents that are kept whole, such as the ".raw" variants
     * the deletion queries match on, "_type" set by pushToIndex, and "type_raw" set by
     * addSubtypeData.
     */
    public static final Set<String> FACETS = Set.of("_type", "catalog.raw", "closed", "connection.raw", "dataset",
            "isQuicklyShareable", "language", "objectType", "owner", "partitioned", "projectKey.raw", "schema.raw", "tag.raw",
            "type_raw", "workspaceKey", "dataSteward", "user");

    /**
     * For each indexable type, the names whose data is stored as a JSON string under "$json_" plus
     * the name, for example DATASET's "columns" and "recursiveInputs", which indexDataset writes
     * as "$json_columns" and "$json_recursiveInputs".
     */
    public static final Map<IndexableType, Set<String>> JSON_FIELDS = Map.ofEntries(
            Map.entry(IndexableType.ANALYSIS, Set.of("discussions", "mlTasks")),
            Map.entry(IndexableType.ARTICLE, Set.of("attachments", "discussions")),
            Map.entry(IndexableType.DASHBOARD, Set.of("discussions")),
            Map.entry(IndexableType.DATASET, Set.of("columns", "discussions", "partitioning", "recursiveInputs", "recursiveOutputs")),
            Map.entry(IndexableType.FLOW_ZONE, Set.of("discussions")),
            Map.entry(IndexableType.INSIGHT, Set.of("discussions")),
            Map.entry(IndexableType.LABELING_TASK, Set.of("discussions", "inputs", "outputs")),
            Map.entry(IndexableType.MANAGED_FOLDER, Set.of("discussions", "partitioning")),
            Map.entry(IndexableType.MODEL_COMPARISON, Set.of("discussions")),
            Map.entry(IndexableType.MODEL_EVALUATION_STORE, Set.of("discussions")),
            Map.entry(IndexableType.NOTEBOOK, Set.of("discussions")),
            Map.entry(IndexableType.PROJECT, Set.of("discussions")),
            Map.entry(IndexableType.RECIPE, Set.of("discussions", "inputs", "outputs")),
            Map.entry(IndexableType.REPORT, Set.of("discussions")),
            Map.entry(IndexableType.SAVED_MODEL, Set.of("discussions")),
            Map.entry(IndexableType.SCENARIO, Set.of("discussions")),
            Map.entry(IndexableType.STATISTICS_WORKSHEET, Set.of("discussions")),
            Map.entry(IndexableType.WEB_APP, Set.of("discussions")));

    /**
     * Column-index counterpart of MULTIVALUED_FIELDS: indexColumn writes several "tag" values, and
     * addEditionDataFromTimelineColumns writes the contributor list into "user".
     */
    public static final Set<String> MULTIVALUED_FIELDS_COLUMNS = Set.of("tag", "user");

    /**
     * Column-index counterpart of FACETS; "udm_type" comes from indexMeaning and "storedAs" and
     * "meaning" from indexColumn.
     */
    public static final Set<String> FACETS_COLUMNS = Set.of("_type", "dataset.raw", "dataset", "isQuicklyShareable",
            "meaning", "projectKey.raw", "storedAs", "tag.raw", "udm_type", "user");

    /**
     * Only meanings carry JSON in the column index: indexMeaning stores "$json_entries" and
     * "$json_mappings".
     */
    public static final Map<IndexableType, Set<String>> JSON_FIELDS_COLUMNS = Map.ofEntries(Map.entry(IndexableType.MEANING, Set.of("entries", "mappings")));
    /**
     * Prefix for the SortedNumericDocValuesField names added next to count fields, so "numUsedIn"
     * also gets a numeric doc values field named "docvalues_numUsedIn", which Lucene can sort on.
     */
    public static final String DOC_VALUES_PREFIX = "docvalues_";

    /**
     * Names the queue "internal-catalog-queue-handler" through the super constructor, then injects
     * dependencies, loads synonyms and reads the recipe payload setting, in that order.
     */
    InternalCatalogIndexingQueueHandler() {
        super("internal-catalog-queue-handler");
        // Fills the @Autowired fields of this instance, which the event handlers and index methods
        // all need.
        SpringUtils.getInstance().autowire(this);
        // The synonyms resource is resolved relative to InternalDataCatalogService's package, and
        // try-with-resources closes the stream after parsing.
        try (InputStream is = InternalDataCatalogService.class.getResourceAsStream("index-synonyms-internal.json")) {
            this.synonyms = JSON.parse(is, new TypeToken<Map<String,Map<String,List<String>>>>(){});
        } catch (IOException e) {
            // An unreadable synonyms file is raised as an Error rather than a checked exception,
            // so construction of the handler fails outright.
            throw new Error("failed to load synonyms", e);
        }
        indexAllRecipePayloads = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.recipes.indexAllPayloads", true);
    }


    /**
     * Entry point for each queued backend event; the event name picks the branch and the event is
     * cast to the matching subtype. Names not listed fall through the switch and are ignored.
     */
    @Override
    public void handleQueueEvent(BackendEvent event) throws Exception {
        switch(event.getName()) {
            case "lucene-init-index":
                // Blocks the queue thread for INITIAL_DELAY before the first full indexing, so no
                // other queued event is handled during that pause.
                TimeUnit.MILLISECONDS.sleep(INITIAL_DELAY);
                // Read from DKUApp's params at event time, unlike the static settings above. When
                // it is false, initialized is set without building the indexes, so searches run
                // against whatever the index already holds.
                boolean indexAllAtStartup = DKUApp.getParams().getBoolParam("dku.catalog.indexAtStartup", true);
                if (indexAllAtStartup) {
                    indexAll();
                } else {
                    logger.debug("Fake initial indexing");
                    initialized = true;
                }
                break;
            // Full rebuild on demand, on the same path as startup indexing, including commit and
            // refresh-thread start.
            case "debug-force-index-all":
                logger.info("debug force index all");
                indexAll();
                break;
            // Indexes the project synchronously instead of through the debounce executor, then
            // refreshes both searchers so the new documents can be searched as soon as the event
            // is handled.
            case "debug-force-index-project":
                logger.info("debug force index project: " + ((DebugForceIndexProjectEvent) event).projectKey);
                indexWholeProject(((DebugForceIndexProjectEvent)event).projectKey);
                internalIndexManager.refreshIndexSearcherOrWait();
                columnIndexManager.refreshIndexSearcherOrWait();
                break;
            // Flush events carry a lock and a done flag; handleFlushRequest completes them.
            case "flush-requested":
                handleFlushRequest((CatalogFlushRequestedEvent) event);
                break;
            case "object-change":
                handleObjectChanged((TaggableObjectChangedEvent) event);
                break;
            // Dataset changes carry only a location. Ignored projects, projects that no longer
            // exist and app-instance projects are skipped before any indexing.
            case "dataset-change":
                AnyLoc loc = ((DatasetChangedEvent)event).fullDatasetName;
                if (ignoredProjects.contains(loc.getProjectKey())) {
                    return;
                }
                try(Transaction t = transactionService.beginRead()) {
                    SerializedProject sp = projectsService.getOrNullUnsafe(loc.getProjectKey());
                    if (sp == null || sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                        return;
                    }
                    // Called with a null action and a null old name, so neither the creation nor
                    // the renaming branch runs: the dataset is reindexed if it still exists and
                    // deleted from the index otherwise.
                    handleDatasetChange(loc.getProjectKey(), loc.getId(), null, null);
                }
                break;
            case "meaning-change":
                handleMeaningChange((MeaningChangedEvent)event);
                break;
            // A change to the meanings folder reindexes every user-defined meaning rather than a
            // single one.
            case "meanings-folder-change":
                handleAllMeaningsChanged();
                break;
            // Import, update, reply and close all lead to the same work: the object's discussions
            // are read again and every discussion document and the object's own document are
            // rewritten.
            case "discussion-import":
                DiscussionImportEvent impEvt = (DiscussionImportEvent) event;
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(impEvt.projectKey, impEvt.objectType, impEvt.objectId, impEvt.workspaceKey ));
                break;
            case "discussion-update":
                DiscussionUpdateEvent upEvt = (DiscussionUpdateEvent) event;
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(upEvt.projectKey, upEvt.objectType, upEvt.objectId, upEvt.workspaceKey ));
                break;
            case "discussion-reply":
                DiscussionReplyEvent replyEvt = (DiscussionReplyEvent) event;
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(replyEvt.projectKey, replyEvt.objectType, replyEvt.objectId, replyEvt.workspaceKey));
                break;
            // Deletion goes through handleDiscussionDeleted, which removes the stored discussion
            // documents first so that a discussion no longer returned by the service leaves no
            // document behind.
            case "discussion-delete":
                DiscussionDeletedEvent delEvt = (DiscussionDeletedEvent) event;
                handleDiscussionDeleted(new TaggableObjectsService.TaggableObjectRef(delEvt.projectKey, delEvt.objectType, delEvt.objectId, delEvt.workspaceKey ));
                break;
            case "discussion-close":
                DiscussionClosedEvent closeEvt = (DiscussionClosedEvent) event;
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(closeEvt.projectKey, closeEvt.objectType, closeEvt.objectId, closeEvt.workspaceKey));
                break;
        }
    }

    /**
     * Chooses between a cheap update of the project document alone and a debounced rebuild of the
     * whole project. Every object document stores projectKey and projectName, and authorized
     * members come from project permissions, so changes that affect these need the full path.
     */
    private void handleProjectChange(TaggableObjectChangedEvent e) throws Exception{
        logger.info("Indexer handling project change event project=" + e.projectKey + " action=" + e.action + " subtype=" + e.projectEditSubtype);
        switch(e.action) {
            case EDIT_COLLABORATIVE_METADATA:
                // A rename changes the project name copied into every object document, so all of
                // them are rebuilt; other metadata edits only affect the project document.
                if (e.metadataDiff.renamed) {
                    logger.info("Full project indexing (renamed)");
                    indexWholeProjectDebounced(e.projectKey);
                } else {
                    logger.info("Simple project-only indexing (metadata)");
                    // The metric context and the read transaction are both opened in the same
                    // try-with-resources, and the project is read inside the transaction. A
                    // project already gone by then is skipped.
                    try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.project.simple");
                         Transaction t = transactionService.beginRead())
                    {
                        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
                        if (project != null) {
                            indexProject(project);
                        }
                    }
                }
                break;
            case PROJECT_EDIT:
                // Only these two subtypes are treated as touching the project document alone; any
                // other edit subtype, including a null one, takes the full path with related
                // projects.
                if (e.projectEditSubtype == TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY
                        || e.projectEditSubtype ==  TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY) {
                    logger.info("Simple project-only indexing (edit)");
                    try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.project.simple");
                         Transaction t = transactionService.beginRead())
                    {
                        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
                        if (project != null) {
                            indexProject(project);
                        }
                    }
                } else {
                    logger.info("Full-project indexing (with related)");
                    indexWholeProjectDebounced(e.projectKey);
                    // Related projects are rebuilt as well because getObjectAuthorizedMembers adds
                    // the READ_CONF members of the projects an object is exposed to, and those
                    // sets change when permissions or exposures change.
                    for (String related : e.relatedProjectsBeforeAndAfter) {
                        indexWholeProjectDebounced(related);
                    }
                }
                break;
            case PROJECT_DELETE:
                logger.info("Deleted project removal (with related)");
                // Removes every internal document whose "projectKey.raw" equals the key,
                // discussions included, and then the project's column documents from the column
                // index.
                deleteObjectsForProject(e.projectKey);
                deleteColumnsForProject(e.projectKey);
                // Related projects may expose objects to the deleted project, so their authorized members are recomputed
                for (String projectKey : e.relatedProjectsBeforeAndAfter) {
                    indexWholeProjectDebounced(projectKey);
                }
                break;
            case PROJECT_CREATE:
                // A new project is indexed on its own, with counts from getProjectItemCounts
                // through the public indexProject.
                logger.info("Simple project-only indexing (creation)");
                try (Transaction t = transactionService.beginRead()) {
                    SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
                    if (project != null) {
                        indexProject(project);
                    }
                }
                break;
            default:
                logger.warn("Don't know how to handle project change type: " + e.action);
                break;
        }
    }

    /**
     * Removes the discussion documents of the object first, then rebuilds from the discussions the
     * service still returns.
     */
    private void handleDiscussionDeleted(TaggableObjectsService.TaggableObjectRef tor) throws Exception{
        deleteDiscussionsForObject(tor);
        handleDiscussionReply(tor);
    }

    /**
     * Reindexes the object a discussion belongs to, together with all its discussions, using a
     * cache filled for that object alone.
     */
    private void handleDiscussionReply(TaggableObjectsService.TaggableObjectRef tor) throws Exception{
        // An object with neither a project key nor a workspace key cannot be located, so nothing
        // is done; ignored projects are skipped the same way.
        if ((StringUtils.isBlank(tor.projectKey) && StringUtils.isBlank(tor.workspaceKey)) || ignoredProjects.contains(tor.projectKey)) {
            return;
        }
        if (!INDEX_DISCUSSIONS) {
            logger.trace("Discussions are disabled, skipping reindexation after discussion reply");
            return;
        }

        // Filled before the transaction opens so indexObjectDiscussions and getTimelineDigest read
        // this object's data from memory; the finally block clears it even when indexing throws.
        cache.fillForObject(tor);
        try (Transaction t = transactionService.beginRead();
             DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.discussion")) {
            // The project is looked up only when a project key is present; a workspace object may
            // still have one, which indexDiscussion then copies into its fields.
            SerializedProject project = StringUtils.isNotBlank(tor.projectKey) ? projectsService.getOrNullUnsafe(tor.projectKey) : null;
            // A workspace key takes priority: only the workspace's discussion documents are
            // rebuilt, and the project object document is left as it is.
            if (StringUtils.isNotBlank(tor.workspaceKey)) {
                Workspace workspace = workspacesService.getRawWorkspaceUnsafe(tor.workspaceKey);
                indexWorkspaceObject(workspace, tor, project);
            } else if(project != null) {
                indexTaggableObject(project, tor);
            }
        } finally {
            cache.clear();
        }
    }

    /**
     * Rebuilds only the discussion documents for an object as seen inside a workspace; the object
     * document itself is not touched. Any failure is logged and swallowed so one workspace object
     * cannot stop a caller's loop.
     */
    private void indexWorkspaceObject(Workspace workspace, TaggableObjectsService.TaggableObjectRef tor, SerializedProject project) {
        if (!INDEX_DISCUSSIONS || workspace == null) {
            return;
        }
        try {
            // Read straight from the service, not from the cache, so this works outside an
            // indexing pass as well.
            List<Discussion> discussions = discussionsService.getForObject(tor);
            for (Discussion discussion : discussions) {
                discussionsService.enrich(discussion);
                indexDiscussion(discussion, tor, project, workspace);
            }
        } catch (Exception e) {
            logger.error("Failed to index discussion on workspace object " + tor, e);
        }
    }

    /**
     * Rebuilds one object's document after a discussion event by reading it back through its
     * type's service or DAO and calling the matching index method. Objects that no longer exist
     * and types not listed are skipped without error.
     */
    private void indexTaggableObject(SerializedProject project, TaggableObjectsService.TaggableObjectRef tor) throws IOException {
        switch (tor.type) {
            case PROJECT:
                indexProject(project);
                break;
            case DATASET:
                SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(tor.projectKey, tor.id);
                if (dataset != null) {
                    indexDataset(dataset, project, false);
                }
                break;
            case RECIPE:
                SerializedRecipe recipe = recipesDAO.getOrNullUnsafe(tor.projectKey, tor.id);
                // The payload is read before the null check on the recipe, so an absent recipe
                // still costs one payload read.
                String payload = recipesDAO.getPayloadOrNull(tor.projectKey, tor.id);
                if (recipe != null) {
                    indexRecipe(recipe, project, payload);
                }
                break;
            case SQL_NOTEBOOK:
                SQLNotebook notebook = sqlNotebooksDAO.getOrNull(tor.projectKey, tor.id);
                if (notebook != null) {
                    indexSQLNotebook(notebook, project);
                }
                break;
            case SEARCH_NOTEBOOK:
                SearchNotebook searchNotebook = searchNotebooksDAO.getOrNull(tor.projectKey, tor.id);
                if (searchNotebook != null) {
                    indexSearchNotebook(searchNotebook, project);
                }
                break;
            case JUPYTER_NOTEBOOK:
                JupyterService.JupyterNotebookListEntry jnle = jupyterService.getOrNullUnsafe(tor.projectKey, tor.id);
                if (jnle != null) {
                    indexJupyterNotebook(jnle, project);
                }
                break;
            case INSIGHT:
                Insight insight = insightsService.getOrNullUnsafe(tor.projectKey, tor.id);
                if (insight != null) {
                    // Null sets make indexInsight and indexDashboard compute authorized members
                    // and dashboard readers for this single object.
                    indexInsight(insight, project, null, null, null);
                }
                break;
            case DASHBOARD:
                Dashboard dashboard = dashboardsService.getOrNullUnsafe(tor.projectKey, tor.id);
                if (dashboard != null) {
                    indexDashboard(dashboard, project, null, null, null);
                }
                break;
            case WEB_APP:
                WebApp webapp = webAppsService.getOrNullUnsafe(tor.projectKey, tor.id);
                if (webapp != null) {
                    indexWebApp(webapp, project);
                }
                break;
            case REPORT:
                Report report = reportsService.getOrNullUnsafe(tor.projectKey, tor.id);
                if (report != null) {
                    indexReport(report, project);
                }
                break;
            case ANALYSIS:
                // Both reads use "Mandatory" methods, and indexing only goes ahead when both
                // results are non-null.
                AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(tor.projectKey, tor.id);
                AnalysisCoreParams.AnalysisListItem analysis = analysisCRUDService.getHeadMandatoryUnsafe(tor.projectKey, tor.id, true);
                if (acp != null && analysis != null) {
                    indexAnalysis(analysis, acp, project);
                }
                break;
            case SAVED_MODEL:
                SavedModel savedModel = savedModelsDAO.getOrNullUnsafe(tor.projectKey, tor.id);
                if (savedModel != null) {
                    indexSavedModel(savedModel, project);
                }
                break;
            case MODEL_EVALUATION_STORE:
                ModelEvaluationStore modelEvaluationStore = modelEvaluationStoresDAO.getOrNullUnsafe(tor.projectKey, tor.id);
                if (modelEvaluationStore != null) {
                    indexModelEvaluationStore(modelEvaluationStore, project);
                }
                break;
            case MANAGED_FOLDER:
                ManagedFolder mf = managedFolderDAO.getOrNullUnsafe(tor.projectKey, tor.id);
                if (mf != null) {
                    indexManagedFolder(mf, project);
                }
                break;
            case SCENARIO:
                Scenario scenario = scenariosService.getOrNullUnsafe(tor.projectKey, tor.id);
                if (scenario != null) {
                    indexScenario(scenario, project);
                }
                break;
            case ARTICLE:
                Article article = wikisService.getArticleOrNullUnsafe(tor.projectKey, tor.id);
                if (article != null) {
                    // The article payload is only read once the article is known to exist, and it
                    // becomes the searchable "text" field.
                    String articlePayload = wikisService.getArticlePayloadOrNull(tor.projectKey, tor.id);
                    indexArticle(article, project, articlePayload);
                }
                break;
            case STATISTICS_WORKSHEET:
                Worksheet worksheet = worksheetsService.getWorksheetOrNull(tor.projectKey, tor.id);
                if (worksheet != null) {
                    indexWorksheet(worksheet, project);
                }
                break;
            case MODEL_COMPARISON:
                ModelComparison modelComparison = modelComparisonsCRUDService.getOrNull(tor.projectKey, tor.id);
                if (modelComparison != null) {
                    indexModelComparison(modelComparison, project);
                }
                break;
            case FLOW_ZONE:
                Zone zone = zonesDAO.getOrNull(tor.projectKey, tor.id);
                if (zone != null) {
                    indexZone(zone, project);
                }
                break;
            case LABELING_TASK:
                LabelingTask labelingTask = labelingTasksDAO.getOrNull(tor.projectKey, tor.id);
                if (labelingTask != null) {
                   indexLabelingTask(labelingTask, project);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Last step for every object document. Timeline and discussion fields are added before
     * pushToIndex because the document is handed to the index manager at that point, and fields
     * added afterwards would not be written.
     */
    private void finishIndexingTaggableObject(TaggableObjectsService.TaggableObject to, SerializedProject project, Document doc) throws Exception {
        indexTimeline(to, project, doc);
        indexObjectDiscussions(to.getRef(), project, doc);
        // The document key comes from the object itself and its type is mapped to the
        // IndexableType that pushToIndex writes into "_type".
        pushToIndex(IndexableType.get(to.getTaggableType()), InternalDataCatalogHelper.objectKey(to), doc, internalIndexManager);
    }

    /**
     * Writes one document per discussion of the object and also folds all discussions into the
     * object's own document. Discussions come from the cache, so outside a filled cache the list
     * is empty and only empty discussion fields are added.
     */
    private void indexObjectDiscussions(TaggableObjectsService.TaggableObjectRef tor, SerializedProject project, Document doc) {
        if (!INDEX_DISCUSSIONS) {
            return;
        }
        List<Discussion> discussions = cache.getDiscussions(tor);
        for (Discussion discussion : discussions) {
            // Each discussion is enriched before indexing, so enrich runs on the cached Discussion
            // objects themselves.
            discussionsService.enrich(discussion);
            indexDiscussion(discussion, tor, project, null);
        }
        // Notebook types collapse to the notebook type string so their discussion fields use the
        // same type as the notebook documents.
        String type = getType(tor.getType());
        addDataFromDiscussions(doc, discussions, type);
    }

    /**
     * All three notebook kinds share the string of IndexableType.NOTEBOOK as their document type;
     * every other type uses its lowercased enum name, so DATASET gives "dataset" and FLOW_ZONE
     * gives "flow_zone".
     */
    private String getType(ITaggingService.TaggableType taggableType) {
        return (taggableType == ITaggingService.TaggableType.SQL_NOTEBOOK || taggableType == ITaggingService.TaggableType.JUPYTER_NOTEBOOK || taggableType == ITaggingService.TaggableType.SEARCH_NOTEBOOK) ? IndexableType.NOTEBOOK.toString() : taggableType.name().toLowerCase();
    }

    /**
     * Writes one internal-index document for a single discussion, keyed by the object's project
     * key and id together with the discussion's id and workspace key. Fields that depend on a
     * missing project or workspace are written as empty strings, which is what
     * storedDiscussionsForObjectQuery matches when it deletes them. Failures are logged and
     * swallowed.
     */
    private void indexDiscussion(Discussion discussion, TaggableObjectsService.TaggableObjectRef tor, @Nullable SerializedProject project, @Nullable Workspace workspace) {
        // At least one owner is needed because authorized members are computed from the workspace
        // if present, otherwise from the project.
        Preconditions.checkArgument(project != null || workspace != null, "A project or a workspace must be specified");
        String objectKey = InternalDataCatalogHelper.objectKey(tor.projectKey, tor.id, discussion.id, discussion.workspaceKey);
        try {
            // Users
            List<String> userLogins = new ArrayList<>(discussion.users.size());
            List<String> userDisplayNames = new ArrayList<>(discussion.users.size());
            // Replies
            List<String> replies = new ArrayList<>(discussion.getReplies().size());

            // Only users who have replied are kept, and they are sorted by lastReplyTime, newest
            // first. With times 100, 0 and 300, the user at 0 is dropped and the order becomes 300
            // then 100, so "discussionAuthor" and "discussionAuthorName" list the same users in
            // the same order.
            List<Discussion.User> users = Lists.newArrayList(discussion.users.values());
            CollectionUtils.filter(users, u -> ((Discussion.User)u).lastReplyTime > 0);
            users.sort((user1, user2) -> Long.compare(user2.lastReplyTime, user1.lastReplyTime));
            for (Discussion.User user : users) {
                userLogins.add(user.login);
                userDisplayNames.add(user.displayName);
            }
            // Reply texts are kept in reply order, one value each in the multivalued
            // "discussionReply" field.
            for (Discussion.DiscussionReply r : discussion.getReplies()) {
                replies.add(r.text);
            }
            String torKey = InternalDataCatalogHelper.objectKey(tor);
            Document doc = new Document();
            String docType = IndexableType.DISCUSSION.name().toLowerCase();
            // The owning project's key and name are copied, or empty strings for a discussion on a
            // workspace object without a project.
            internalLuceneMappingsAnalyzer.indexStringField(doc, "projectKey", project != null ? project.projectKey : "", docType);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "projectName", project != null ? project.name : "", docType);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "objectType", tor.type.name().toLowerCase(), docType);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "objectName", discussion.objectDisplayName, docType);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "objectId", discussion.objectId, docType);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "workspaceKey", workspace != null ? workspace.workspaceKey : "", docType);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "workspaceName", workspace != null ? workspace.displayName : "", docType);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "tor", torKey, docType);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "discussionId", discussion.id, docType);
            // A discussion counts as closed when closedOn is positive; zero means still open.
            internalLuceneMappingsAnalyzer.indexBooleanField(doc, "closed", discussion.closedOn > 0L, docType);
            internalLuceneMappingsAnalyzer.indexStringFields(doc, "discussionAuthor", userLogins, docType);
            internalLuceneMappingsAnalyzer.indexStringFields(doc, "discussionAuthorName", userDisplayNames, docType);
            internalLuceneMappingsAnalyzer.indexStringFields(doc, "discussionReply", replies, docType);

            internalLuceneMappingsAnalyzer.indexLongField(doc, "lastReplyTime", discussion.lastReplyTime, docType);
            // json
            JsonArray jsonDiscussions = new JsonArray();
            JsonObject jsonDiscussionElement = new JsonObject();
            jsonDiscussionElement.addProperty("topic", discussion.topic);
            jsonDiscussionElement.addProperty("id", discussion.id);
            jsonDiscussions.add(jsonDiscussionElement);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "discussions.topic", discussion.topic, docType);
            doc.add(new StoredField("$json_discussions", gson.toJson(jsonDiscussions)));
            // No precomputed set is passed, so getAuthorizedMembers uses the workspace's read
            // permissions when a workspace is given, otherwise the project's members plus those of
            // projects the object is exposed to.
            addAuthorizedMembersData(doc, project, workspace, tor.type, tor.id, null, docType);
            // Dashboard reader groups and users are added for every discussion that has a project,
            // whatever the type of the object it is attached to.
            if (project != null) {
                internalLuceneMappingsAnalyzer.indexStringFields(doc, "authorized_discussion_groups", getDashboardReaderGroups(project), docType);
                internalLuceneMappingsAnalyzer.indexStringFields(doc, "authorized_discussion_users", getDashboardReaderUsers(project), docType);
            }

            pushToIndex(IndexableType.DISCUSSION, objectKey, doc, internalIndexManager);
        } catch (Exception e) {
            logger.error("Failed to index discussion " + objectKey, e);
        }
    }

    /**
     * Completes a flush request in a fixed order: pending debounced rebuilds run first so their
     * writes are part of the commit, then both indexes are committed and their searchers
     * refreshed, and only then is the waiting thread released.
     */
    private void handleFlushRequest(CatalogFlushRequestedEvent e) throws Exception {
        logger.info("Forcing the execution of all pending debounced actions.");
        debounceExecutor.executePending();
        internalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        columnIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        // done is set under the event's own lock before notify, so a waiter that checks done while
        // holding the lock cannot miss the signal. notify wakes a single thread waiting on that
        // lock.
        synchronized (e.lock) {
            e.done = true;
            // release the thread waiting on the flush
            e.lock.notify();
        }
    }

    /**
     * Handles a create, edit, rename or delete of one taggable object. It checks filters and the
     * project, fills the per-object cache, applies the change in a read transaction, then runs
     * project-level handling for project events, clearing the cache in every case.
     */
    private void handleObjectChanged(TaggableObjectChangedEvent e) throws Exception {
        // Ignored projects and ignored types are dropped before the project lookup and cache fill.
        if (ignoredProjects.contains(e.projectKey) || ignoredTaggableTypes.contains(e.objectType)) {
            return;
        }
        TaggableObjectsService.TaggableObjectRef tor = e.getTaggableObjectRef();
        boolean isOnDeletedProject = false;

        // Objects of app instance projects are not indexed
        try(Transaction t = transactionService.beginRead()) {
            // Data collections have no project, so the project lookup is skipped for them and they
            // are never treated as belonging to a deleted project.
            if (tor.type == ITaggingService.TaggableType.DATA_COLLECTION) {
                isOnDeletedProject = false;
            } else {
                SerializedProject sp = projectsService.getOrNullUnsafe(tor.projectKey);
                if (sp != null && sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                    return;
                }
                // A missing project marks the object as belonging to a deleted project.
                isOnDeletedProject = (sp == null);
            }
        }
        // For an object of a deleted project the cache is left empty instead of being filled, so
        // no discussions or timeline are read for it and cache lookups return empty lists or null.
        if (isOnDeletedProject) {
            cache.clear();
        } else {
            cache.fillForObject(tor);
        }
        // The first transaction is already closed at this point; the work below opens a second one
        // and records its time under a metric named after the object type.
        try {
            try (Transaction t = transactionService.beginRead();
                 DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged."+tor.type.toString().toLowerCase()))
            {
                // Deletions take this branch for every type, including projects; delete removes
                // the object's document and discussions and, for datasets and recipes, also
                // schedules a rebuild of the project.
                if (e.action != null && e.action.isDeletion()) {
                    logger.debugV("object deleted type=%s projectKey=%s id=%s", e.objectType, e.projectKey, e.objectId);
                    delete(e.objectType, e.projectKey, e.objectId);
                } else {
                    logger.debugV("object changed type=%s projectKey=%s id=%s", e.objectType, e.projectKey, e.objectId);
                    // Asserts that the type is a real taggable type before dispatching on it.
                    e.objectType.assertNotFakeType();
                    switch (e.objectType) {
                        case DATASET:
                            // For a renamed dataset the new id is the one read back, and the old
                            // id is passed on so its document can be deleted.
                            String datasetName = (e.action != null && e.action.isRenaming()) ? e.newObjectId : e.objectId;
                            handleDatasetChange(e.projectKey, datasetName, e.action, e.objectId);
                            break;
                        case RECIPE:
                            handleRecipeChange(e);
                            break;
                        case SQL_NOTEBOOK:
                            handleSQLNotebookChange(e);
                            break;
                        case SEARCH_NOTEBOOK:
                            handleSearchNotebookChange(e);
                            break;
                        case JUPYTER_NOTEBOOK:
                            handleJupyterNotebookChange(e);
                            break;
                        case INSIGHT:
                            handleInsightChange(e);
                            break;
                        case DASHBOARD:
                            handleDashboardChange(e);
                            break;
                        case WEB_APP:
                            handleWebAppChange(e);
                            break;
                        case REPORT:
                            handleReportChange(e);
                            break;
                        case ANALYSIS:
                            handleAnalysisChange(e);
                            break;
                        case SAVED_MODEL:
                            handleSavedModelChange(e);
                            break;
                        case MODEL_EVALUATION_STORE:
                            handleModelEvaluationStoreChange(e);
                            break;
                        case MANAGED_FOLDER:
                            handleManagedFolderChange(e);
                            break;
                        case SCENARIO:
                            handleScenarioChange(e);
                            break;
                        case ARTICLE:
                            handleArticleChange(e);
                            break;
                        case STATISTICS_WORKSHEET:
                            handleWorksheetChange(e);
                            break;
                        case MODEL_COMPARISON:
                            handleModelEvaluationComparatorChange(e);
                            break;
                        case FLOW_ZONE:
                            handleFlowZoneChange(e);
                            break;
                        case LABELING_TASK:
                            handleLabelingTaskChange(e);
                            break;
                        case DATA_COLLECTION:
                            handleDataCollectionChange(e);
                            break;
                    }
                }
            }
            // Runs after the per-type work and outside its transaction, for every project event
            // including deletions; handleProjectChange opens its own transactions where it needs
            // them.
            if (e.objectType == ITaggingService.TaggableType.PROJECT) {
                handleProjectChange(e);
            }
        } finally {
            // Keeps the per-object cache from carrying into the next event, also when indexing
            // throws.
            cache.clear();
        }
    }

    /**
     * Reindexes one dataset after a change. Creation defers to a project rebuild, a rename first
     * removes the document under the old name, a dataset that no longer exists is removed, and
     * after a rename the workspace discussion documents are rebuilt under the new name.
     */
    private void handleDatasetChange(String projectKey, String datasetName, TaggableObjectChangedEvent.ActionType action, String datasetOldName) throws Exception {
        // A new dataset changes the lineage of other datasets and the project counts; a
        // whole-project rebuild recomputes both, so nothing else is done here.
        if (action != null && action.isCreation()) {
            indexWholeProjectDebounced(projectKey);
            return;
        }
        // The old-name document goes first; delete also drops its columns and discussions and
        // schedules a project rebuild.
        if (action != null && action.isRenaming()) {
            delete(ITaggingService.TaggableType.DATASET, projectKey, datasetOldName);
        }
        SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
        SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(projectKey, datasetName);
        // A missing dataset is handled as a deletion, which covers events that arrive after the
        // dataset is gone.
        if (dataset == null) {
            delete(ITaggingService.TaggableType.DATASET, projectKey, datasetName);
        } else {
            // firstIndexing is false so indexDataset deletes the dataset's existing column
            // documents before writing the current schema's columns.
            indexDataset(dataset, project, false);
        }
        // Only renames reach this step: each workspace that contains the dataset under its new
        // name gets its discussion documents rebuilt with a reference holding that workspace key.
        if (action != null && action.isRenaming()) {
            for (String workspaceKey : workspacesService.listAllWorkspacesContainingObject(projectKey, ITaggingService.TaggableType.DATASET, datasetName)) {
                Workspace workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
                indexWorkspaceObject(workspace, new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.DATASET, datasetName, workspaceKey), project);
            }
        }
    }

    /**
     * Meanings live in the column index. A delete event removes the document by id under the
     * meaning index type; any other action reads the meaning again and rewrites it.
     */
    private void handleMeaningChange(MeaningChangedEvent e) throws Exception{
        if (e.action == MeaningChangedEvent.MeaningActionType.MEANING_DELETE) {
            deleteById(columnIndexManager, IndexableType.MEANING.index(), e.id);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                UserDefinedMeaning udm = meaningsService.getUnsafe(e.id);
                indexMeaning(udm);
            }
        }
    }

    /**
     * Rewrites the document of every user-defined meaning in one read transaction; also the last
     * step of indexAll.
     */
    private void handleAllMeaningsChanged() throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            for (UserDefinedMeaning udm : meaningsService.listUserDefinedUnsafe()) {
                indexMeaning(udm);
            }
        }
    }


    /**
     * Same pattern as the handlers below: read the project and the object, rewrite the object
     * document, then rewrite the project document so its counts, taken from getProjectItemCounts,
     * follow the change.
     */
    private void handleInsightChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Insight insight = insightsService.getMandatoryUnsafe(e.projectKey, e.objectId);
        indexInsight(insight, project, null, null, null);
        indexProject(project);
    }


    private void handleJupyterNotebookChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        JupyterService.JupyterNotebookListEntry notebook = jupyterService.getOrNullUnsafe(e.projectKey, e.objectId);
        indexJupyterNotebook(notebook, project);
        indexProject(project);
    }

    /**
     * The object and project documents are only rewritten when the saved model still exists; the
     * three handlers below follow the same null check.
     */
    private void handleSavedModelChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SavedModel savedModel = savedModelsDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (savedModel != null) {
            indexSavedModel(savedModel, project);
            indexProject(project);
        }
    }

    private void handleModelEvaluationStoreChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        ModelEvaluationStore modelEvaluationStore = modelEvaluationStoresDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (modelEvaluationStore != null) {
            indexModelEvaluationStore(modelEvaluationStore, project);
            indexProject(project);
        }
    }

    private void handleLabelingTaskChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        LabelingTask labelingTask = labelingTasksDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (labelingTask != null) {
            indexLabelingTask(labelingTask, project);
            indexProject(project);
        }
    }

    /**
     * Uses a "Mandatory" read, unlike the null-checking handlers above.
     */
    private void handleManagedFolderChange(TaggableObjectChangedEvent e) throws Exception{
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        ManagedFolder managedFolder = managedFolderDAO.getMandatoryUnsafe(e.projectKey, e.objectId);
        indexManagedFolder(managedFolder, project);
        indexProject(project);
    }

    private void handleScenarioChange(TaggableObjectChangedEvent e) throws Exception{
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Scenario scenario = scenariosService.getOrNullUnsafe(e.projectKey, e.objectId);
        indexScenario(scenario, project);
        indexProject(project);
    }

    /**
     * A missing article is removed from the index; either way the project document is rewritten
     * afterwards.
     */
    private void handleArticleChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        String articleId = e.objectId;
        Article article = wikisService.getArticleOrNullUnsafe(e.projectKey, articleId);
        if (article == null) {
            delete(ITaggingService.TaggableType.ARTICLE, e.projectKey, articleId);
        } else {
            String payload = wikisService.getArticlePayloadOrNull(e.projectKey, articleId);
            indexArticle(article, project, payload);
        }
        indexProject(project);
    }

    // called for new, renamed and updated recipes
    private void handleRecipeChange(TaggableObjectChangedEvent e) throws Exception {
        // A new recipe changes dataset lineage across the project, so a whole-project rebuild
        // replaces the single-object work.
        if (e.action != null && e.action.isCreation()) {
            indexWholeProjectDebounced(e.projectKey);
            return;
        }
        String recipeName = e.objectId;
        // The document under the old name is removed first, and the new name is used for the read
        // below. delete also schedules a project rebuild for recipes.
        if (e.action != null && e.action.isRenaming()) {
            delete(ITaggingService.TaggableType.RECIPE, e.projectKey, e.objectId);
            recipeName = e.newObjectId;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SerializedRecipe recipe = recipesDAO.getOrNullUnsafe(e.projectKey, recipeName);
        // A recipe that cannot be read is removed, also after a rename.
        if (recipe == null) {
            delete(ITaggingService.TaggableType.RECIPE, e.projectKey, recipeName);
        } else {
            String payload = recipesDAO.getPayloadOrNull(e.projectKey, recipeName);
            indexRecipe(recipe, project, payload);
        }
    }

    private void handleSQLNotebookChange(TaggableObjectChangedEvent e) throws Exception{
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SQLNotebook notebook = sqlNotebooksDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (notebook != null) {
            indexSQLNotebook(notebook, project);
            indexProject(project);
        }
    }

    private void handleSearchNotebookChange(TaggableObjectChangedEvent e) throws Exception{
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SearchNotebook notebook = searchNotebooksDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (notebook != null) {
            indexSearchNotebook(notebook, project);
            indexProject(project);
        }
    }

    private void handleAnalysisChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(e.projectKey, e.objectId);
        AnalysisCoreParams.AnalysisListItem analysis = analysisCRUDService.getHeadMandatoryUnsafe(e.projectKey, e.objectId, true);
        indexAnalysis(analysis, acp, project);
        indexProject(project);
    }

    private void handleWebAppChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        WebApp webApp = webAppsService.getMandatoryUnsafe_noCode(e.projectKey, e.objectId);
        indexWebApp(webApp, project);
        indexProject(project);
    }

    private void handleReportChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Report report = reportsService.getMandatoryUnsafe(e.projectKey, e.objectId);
        indexReport(report, project);
        indexProject(project);
    }

    /**
     * Model comparisons, worksheets and zones share this shape: remove the document when the
     * object is gone, index it otherwise, then rewrite the project document.
     */
    private void handleModelEvaluationComparatorChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        ModelComparison modelComparison = modelComparisonsCRUDService.getOrNull(e.projectKey, e.objectId);
        if (modelComparison == null) {
            delete(ITaggingService.TaggableType.MODEL_COMPARISON, e.projectKey, e.objectId);
        } else {
            indexModelComparison(modelComparison, project);
        }
        indexProject(project);
    }

    private void handleDashboardChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Dashboard dashboard = dashboardsService.getMandatoryUnsafe(e.projectKey, e.objectId);
        indexDashboard(dashboard, project, null, null, null);
        indexProject(project);
    }

    private void handleWorksheetChange(TaggableObjectChangedEvent e) throws Exception{
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Worksheet worksheet = worksheetsService.getWorksheetOrNull(e.projectKey, e.objectId);
        if (worksheet == null) {
            delete(ITaggingService.TaggableType.STATISTICS_WORKSHEET, e.projectKey, e.objectId);
        } else {
            indexWorksheet(worksheet, project);
        }
        indexProject(project);
    }

    private void handleFlowZoneChange(TaggableObjectChangedEvent e) throws Exception{
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Zone zone = zonesDAO.getOrNull(e.projectKey, e.objectId);
        if (zone == null) {
            delete(ITaggingService.TaggableType.FLOW_ZONE, e.projectKey, e.objectId);
        } else {
            indexZone(zone, project);
        }
        indexProject(project);
    }

    /**
     * Data collections are read by id alone and indexed against the event's reference, without any
     * project.
     */
    private void handleDataCollectionChange(TaggableObjectChangedEvent e) throws Exception{
        DataCollection dataCollection = dataCollectionService.getOrNull(e.objectId);
        if (dataCollection == null) {
            delete(ITaggingService.TaggableType.DATA_COLLECTION, e.projectKey, e.objectId);
        } else {
            TaggableObjectsService.TaggableObjectRef tor = e.getTaggableObjectRef();
            indexDataCollection(dataCollection, tor);
        }
    }

    /**
     * Matches every internal-index document whose "projectKey.raw" holds the key; object documents
     * and discussion documents of that project carry it alike.
     */
    private Query storedObjectsForProjectQuery(String projectKey){
        return new TermQuery(new Term("projectKey.raw", projectKey));
    }

    /**
     * All clauses are FILTER, so a document must match the project key, the dataset name and the
     * column type, and no scores are computed. Column documents of another dataset with the same
     * name in another project are not matched.
     */
    private Query storedColumnsForDatasetQuery(String projectKey, String datasetName){
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", projectKey)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("dataset.raw", datasetName)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    /**
     * Targets the discussion documents of one object. Null project and workspace keys become empty
     * strings, matching the empty values indexDiscussion writes when the project or workspace is
     * absent.
     */
    private Query storedDiscussionsForObjectQuery(TaggableObjectsService.TaggableObjectRef tor){
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", StringUtils.defaultString(tor.projectKey, ""))), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("objectType", IndexableType.get(tor.type).index())), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("objectId", tor.id)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("workspaceKey", StringUtils.defaultString(tor.workspaceKey, ""))), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.DISCUSSION.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    /**
     * Matches every column document of a project through two FILTER clauses, for project deletion.
     */
    private Query storedColumnsForProjectQuery(String projectKey){
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", projectKey)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    /**
     * Rebuilds everything from scratch: all projects, workspace discussions, data collections and
     * meanings. Then it commits and refreshes both indexes, starts their refresh threads and marks
     * the handler initialized. An exception anywhere outside the per-project catch skips those
     * final steps, so initialized stays as it was.
     */
    private void indexAll() {
        try {
            logger.debug("Starting complete reindexing");
            List<SerializedProject> projects;
            List<Workspace> workspaces;
            List<DataCollection> dataCollections;
            // Projects, workspaces and data collections are listed inside one short read
            // transaction; each item is then indexed in a transaction of its own.
            try(Transaction t = transactionService.beginRead()) {
                projects = projectsService.listAllUnsafe();
                workspaces = workspacesService.listWorkspacesUnsafe();
                dataCollections = dataCollectionService.listUnsafe();
            }
            // Timeline and discussion data for all objects are loaded once here, so the per-object
            // lookups during the loops read from memory.
            cache.fillForAllObjects(projects);

            logger.info("Indexing full configuration");
            for (SerializedProject project : projects) {
                try (Transaction t = transactionService.beginRead();
                     DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWholeProject")) {
                    // A failing project is logged and skipped so the rest of the rebuild goes on.
                    try {
                        indexWholeProject(project);
                    } catch(Exception e) {
                        logger.warn("Project indexing failed: "+project.projectKey, e);
                    }
                }
            }

            // Workspaces have no object documents; only the workspace's own discussions and the
            // discussions of each referenced object are indexed.
            for (Workspace workspace : workspaces) {
                TaggableObjectsService.TaggableObjectRef workspaceRef = workspace.getRef();
                try (Transaction t = transactionService.beginRead();
                     DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWorkspaceDiscussions")) {
                    List<Discussion> discussions = discussionsService.getForObject(workspaceRef);
                    for (Discussion discussion : discussions) {
                        discussionsService.enrich(discussion);
                        indexDiscussion(discussion, workspaceRef, null, workspace);
                    }
                    for (Workspace.WorkspaceObject workspaceObject : workspace.workspaceObjects) {
                        if(workspaceObject.reference != null) {
                            // The referenced object's project is looked up in the already-listed
                            // projects by key; when none matches, null is passed and
                            // indexDiscussion still works because the workspace is given.
                            SerializedProject project = projects.stream().filter(p -> p.projectKey.equals(workspaceObject.reference.projectKey)).findFirst().orElse(null);
                            indexWorkspaceObject(workspace, workspaceObject.reference, project);
                        }
                    }
                }
            }

            for (DataCollection dc : dataCollections) {
                try (Transaction t = transactionService.beginRead()) {
                    // Data collections are referenced without project or workspace key, matching
                    // the reference shape that indexDataCollection turns into the document key.
                    indexDataCollection(dc, new TaggableObjectsService.TaggableObjectRef(null, ITaggingService.TaggableType.DATA_COLLECTION, dc.id, null));
                }
            }

            handleAllMeaningsChanged();

            logger.debug("Complete reindexing done");
            // The commit and refresh make the rebuilt documents searchable; the refresh threads
            // are only started after a rebuild that got this far.
            internalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
            columnIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
            internalIndexManager.startRefreshThread();
            columnIndexManager.startRefreshThread();
            initialized = true;
        } catch (Exception e) {
            // The exception is logged and not thrown on, so the queue thread goes on with the next
            // event.
            logger.error("Complete reindexing failed", e);
        } finally {
            // Free the cache
            cache.clear();
        }
    }

    /**
     * Queues a rebuild of the project under its key on the debounce executor; handleFlushRequest
     * runs pending ones. indexWholeProject catches and logs its own exceptions.
     */
    private void indexWholeProjectDebounced(String projectKey) {
        debounceExecutor.addAction(projectKey, () -> {
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWholeProject")) {
                indexWholeProject(projectKey);
            }
        });
    }

    /**
     * Looks the project up in a fresh read transaction and rebuilds it if it still exists. Any
     * exception is logged at debug level only, so debounced and debug-triggered rebuilds do not
     * fail loudly.
     */
    private void indexWholeProject(String projectKey) {
        try (Transaction t = transactionService.beginRead()) {
            SerializedProject serializedProject = projectsService.getOrNullUnsafe(projectKey);
            if (serializedProject != null) {
                indexWholeProject(serializedProject);
            }
        } catch(Exception e) {
            logger.debug("Project reindexing failed: "+projectKey, e);
        }
    }

    /**
     * Rebuilds every document of one project, type by type, then the project document with counts
     * taken from what was actually indexed rather than the approximate counts. It runs inside the
     * caller's transaction and lets exceptions escape to the caller.
     */
    private void indexWholeProject(SerializedProject project) throws Exception {
        long before = System.currentTimeMillis();
        logger.debug("Indexing whole project " + project.projectKey);
        InternalDataCatalogService.ProjectItemCounts counts = new InternalDataCatalogService.ProjectItemCounts();
        // Open checklist items; see countTasks.
        counts.numTasks = countTasks(project);
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.datasets")) {
            for (SerializedDataset dataset : datasetsDAO.listUnsafe(project.projectKey)) {
                // firstIndexing is true, so indexDataset does not run a column deletion query for
                // each dataset.
                indexDataset(dataset, project, true);
                counts.numDatasets++;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.recipes")) {
            for (SerializedRecipe recipe : recipesDAO.listUnsafe(project.projectKey)) {
                // The payload is read for each recipe so indexRecipe can put it into "code".
                String payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
                indexRecipe(recipe, project, payload);
                counts.numRecipes++;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.jupyterNotebooks")) {
            for (JupyterService.JupyterNotebookListEntry jupyterNotebook : jupyterService.listSimple(DSSAuthCtx.newNone(), project.projectKey)) {
                indexJupyterNotebook(jupyterNotebook, project);
                counts.numNotebooks++;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.sqlNotebooks")) {
            for (SQLNotebook sqlNotebook : sqlNotebooksDAO.listUnsafe(project.projectKey)) {
                indexSQLNotebook(sqlNotebook, project);
                counts.numNotebooks++;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.searchNotebooks")) {
            for (SearchNotebook searchNotebook : searchNotebooksDAO.listUnsafe(project.projectKey)) {
                indexSearchNotebook(searchNotebook, project);
                counts.numNotebooks++;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.analyses")) {
            for (AnalysisCoreParams.AnalysisListItem analysis : analysisCRUDService.listHeadsUnsafe(project.projectKey, null, true)) {
                AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(analysis.projectKey, analysis.id);
                indexAnalysis(analysis, acp, project);
                counts.numAnalyses++;
                // Each analysis adds its count of ML tasks to numModels: two analyses with 3 and 1
                // tasks give numAnalyses 2 and numModels 4.
                counts.numModels+= analysis.nbMLTasks;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.webApps")) {
            for (WebApp webApp : webAppsService.listUnsafe(project.projectKey)) {
                indexWebApp(webApp, project);
                counts.numWebApps++;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.reports")) {
            for (Report report : reportsService.listUnsafe(project.projectKey)) {
                indexReport(report, project);
                counts.numReports++;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.savedModels")) {
            for (SavedModel savedModel : savedModelsDAO.listUnsafe(project.projectKey)) {
                indexSavedModel(savedModel, project);
                counts.numSavedModels++;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.modelEvaluationStores")) {
            for (ModelEvaluationStore modelEvaluationStore : modelEvaluationStoresDAO.listUnsafe(project.projectKey)) {
                indexModelEvaluationStore(modelEvaluationStore, project);
                counts.numModelEvaluationStores++;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.modelEvaluationComparators")) {
            for (ModelComparison modelComparison : modelComparisonsCRUDService.list(project.projectKey)) {
                indexModelComparison(modelComparison, project);
                counts.numModelEvaluationComparators++;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.managedFolders")) {
            for (ManagedFolder managedFolder : managedFolderDAO.listUnsafe(project.projectKey)) {
                indexManagedFolder(managedFolder, project);
                counts.numManagedFolders++;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.scenarios")) {
            for (Scenario scenario : scenariosService.listUnsafe(project.projectKey)) {
                indexScenario(scenario, project);
                counts.numScenarios++;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.articles")) {
            for (Article article : wikisService.listArticlesUnsafe(project.projectKey)) {
                String payload = wikisService.getArticlePayloadOrNull(article.projectKey, article.id);
                indexArticle(article, project, payload);
                counts.numWikiArticles++;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.statisticsWorksheets")) {
            for (Worksheet worksheet : worksheetsService.listUnsafe(project.projectKey)) {
                indexWorksheet(worksheet, project);
                counts.numStatisticsWorksheets++;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.zones")) {
            for (Zone zone : zonesDAO.listUnsafe(project.projectKey)) {
                indexZone(zone, project);
                counts.numFlowZones++;
            }
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.labelingTasks")) {
            for (LabelingTask labelingTask : labelingTasksDAO.listUnsafe(project.projectKey)) {
                indexLabelingTask(labelingTask, project);
                counts.numLabelingTasks++;
            }
        }
        // Computed once and reused for all insights and dashboards of the project: for these two
        // types getObjectAuthorizedMembers does not look at the object id, so the set is the same
        // for each of them.
        Set<String> dashboardAuthorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DASHBOARD, null);
        Set<String> dashboardReaderGroups = getDashboardReaderGroups(project);
        Set<String> dashboardReaderUsers = getDashboardReaderUsers(project);
        try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.insights")) {
            for(Insight insight : insightsService.listUnsafe(project.projectKey)) {
                indexInsight(insight, project, dashboardAuthorizedMembers, dashboardReaderGroups, dashboardReaderUsers);
                counts.numInsights++;
            }
        }
        try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.dashboards")) {
            for(Dashboard dashboard : dashboardsService.listUnsafe(project.projectKey)) {
                indexDashboard(dashboard, project, dashboardAuthorizedMembers, dashboardReaderGroups, dashboardReaderUsers);
                counts.numDashboards++;
            }
        }
        // Written last so it sees the final counts of every loop above.
        indexProject(project, counts);
        long after = System.currentTimeMillis();
        logger.debugV("Done indexing whole project %s (t=%dms)", project.projectKey, after-before);
    }


    /**
     * Returns plain logins, with no "u:" prefix: the project's additional dashboard users plus
     * users in permission items that include READ_DASHBOARDS. Null items and items without a user
     * are skipped.
     */
    private Set<String> getDashboardReaderUsers(SerializedProject project) {
        Set<String> projectDashboarUsers = new HashSet<>();
        for (SerializedProject.AdditionalDashboardUser additionalDashboardUser: project.additionalDashboardUsers.users) {
            projectDashboarUsers.add(additionalDashboardUser.login);
        }
        for (SerializedProject.PermissionItem permissionItem: project.permissions) {
            if (null != permissionItem && permissionItem.user != null) {
                if (PermissionsService.permissionItemIncludes(permissionItem, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                    projectDashboarUsers.add(permissionItem.user);
                }
            }
        }
        return projectDashboarUsers;
    }

    /**
     * Returns plain group names, with no "g:" prefix, for permission items that include
     * READ_DASHBOARDS; null items and user-only items are skipped.
     */
    private Set<String> getDashboardReaderGroups(SerializedProject project) {
        Set<String> projectDashboardReaders = new HashSet<>();
        for (SerializedProject.PermissionItem permissionItem: project.permissions) {
            if (null != permissionItem) {
                if (permissionItem.group != null) {
                    if (PermissionsService.permissionItemIncludes(permissionItem, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                        projectDashboardReaders.add(permissionItem.group);
                    }
                }
            }
        }
        return projectDashboardReaders;
    }

    /**
     * Replaces the creation, modification and contributor fields with the timeline digest, which
     * may differ from the object's own version tags. Does nothing when timelines are disabled.
     */
    private void indexTimeline(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project, Document doc) {
        if (!INDEX_TIMELINE) {
            return;
        }
        InternalDataCatalogService.TimelineDigest timeline = getTimelineDigest(taggableObject, project);
        ITaggingService.TaggableType taggableType = taggableObject.getTaggableType();
        String type = getType(taggableType);
        addEditionDataFromTimeline(doc, timeline, type);
    }

    /**
     * Writes whether quick sharing is enabled for the object and returns it, so indexDataset can
     * copy the same value onto each column document.
     */
    private boolean indexQuickShareableElement(TaggableObjectsService.TaggableObject taggableObject, Document doc) throws IOException {
        String docType = taggableObject.getTaggableType().name().toLowerCase();
        boolean isQuicklyShareable = exposedObjectsService.isQuickSharingEnabled(taggableObject.getProjectKey(), taggableObject.getTaggableType(), taggableObject.getId());
        internalLuceneMappingsAnalyzer.indexBooleanField(doc, "isQuicklyShareable", isQuicklyShareable, docType);
        return isQuicklyShareable;
    }

    /**
     * Collects the target projects of every exposure rule on an exposed object whose localName
     * equals the object id, and writes them as "usedIn" along with their count. With rules to P2
     * and P3, usedIn is {P2, P3} and numUsedIn is 2, also stored as "docvalues_numUsedIn".
     */
    private void indexElementExpositions(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project, Document doc) {
        Set<String> usedIn = new HashSet<>();
        for (ExposedObject exposedObject : project.exposedObjects.objects) {
            if (exposedObject.localName.equals(taggableObject.getId())) {
                for (ExposedObject.Rule rule : exposedObject.rules) {
                    usedIn.add(rule.targetProject);
                }
            }
        }
        internalLuceneMappingsAnalyzer.indexStringFields(doc, "usedIn", usedIn, taggableObject.getTaggableType().name().toLowerCase());
        internalLuceneMappingsAnalyzer.indexIntField(doc, "numUsedIn", usedIn.size(), taggableObject.getTaggableType().name().toLowerCase());
        doc.add(new SortedNumericDocValuesField(DOC_VALUES_PREFIX + "numUsedIn", usedIn.size()));
    }

    /**
     * Builds the creation, modification and contributor digest for an object from the cached head,
     * falling back to timelinesService where the head is missing or has no time. The reference is
     * built without a workspace key.
     */
    private InternalDataCatalogService.TimelineDigest getTimelineDigest(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project){
        ITaggingService.TaggableType objectType = taggableObject.getTaggableType();
        String objectId = taggableObject.getId();
        String projectKey = project.projectKey;
        TaggableObjectsService.TaggableObjectRef tor = new TaggableObjectsService.TaggableObjectRef(projectKey, objectType, objectId);
        InternalDataCatalogService.TimelineDigest timeline = new InternalDataCatalogService.TimelineDigest();
        HeadWithVersioningInfo head = cache.getCreationAndUpdateInfo(tor);

        updateCreationData(timeline, head, objectType, projectKey, objectId);
        updateModificationData(timeline, head, objectType, projectKey, objectId);

        // Projects, and objects with no cached head, take the contributors of the whole project
        // from timelinesService.
        if (objectType != ITaggingService.TaggableType.PROJECT && head != null && cache.getContributors(tor) != null) {
            timeline.contributors = cache.getContributors(tor);
        } else {
            timeline.contributors = timelinesService.getContributors(projectKey);
        }
        return timeline;

    }

    /**
     * A head with a non-zero createdOn wins. Otherwise the first timeline item is used, except for
     * projects, whose creation fields then stay unset.
     */
    private void updateCreationData(InternalDataCatalogService.TimelineDigest timelineDigest, HeadWithVersioningInfo head, ITaggingService.TaggableType taggableType, String projectKey, String id){
        if (head == null || head.createdOn == 0L) {
            TimelineItem timelineItem = timelinesService.getFirstForObject(taggableType, projectKey, id);
            // The PROJECT check is only here, so the project document keeps no creation data from
            // the timeline while its modification data still comes from it.
            if(timelineItem != null && taggableType != ITaggingService.TaggableType.PROJECT) {
                timelineDigest.createdOn  = timelineItem.time;
                timelineDigest.createdBy = timelineItem.user;
            }
        } else {
            timelineDigest.createdOn = head.createdOn;
            timelineDigest.createdBy = head.createdBy.login;
        }
    }

    /**
     * Same choice as updateCreationData for last modification, using the latest timeline item and
     * applying to projects as well.
     */
    private void updateModificationData(InternalDataCatalogService.TimelineDigest timelineDigest, HeadWithVersioningInfo head, ITaggingService.TaggableType taggableType, String projectKey, String id){
        if (head == null || head.lastModifiedOn == 0L) {
            TimelineItem timelineItem = timelinesService.getLatestForObject(taggableType, projectKey, id);
            if(timelineItem != null) {
                timelineDigest.lastModifiedOn  = timelineItem.time;
                timelineDigest.lastModifiedBy = timelineItem.user;
            }
        } else {
            timelineDigest.lastModifiedOn = head.lastModifiedOn;
            timelineDigest.lastModifiedBy = head.lastModifiedBy.login;
        }
    }

    /**
     * Writes the subtype as-is into "type_raw", and into the multivalued "type" field its
     * synonyms, the subtype, the type's index name and the lowercased subtype. For subtype
     * "CustomType" with synonyms ["alias"], "type" gets "alias", "CustomType", the index name and
     * "customtype".
     */
    private void addSubtypeData(Document doc, IndexableType type, String subtype) {
        Map<String, List<String>> s = synonyms.get(type.index());
        // some types have no entry in the synonyms
        if (s == null) s = new HashMap<>();
        // A subtype without synonyms still gets its own three values.
        List<String> forType = s.get(subtype);
        List<String> allTypes = new ArrayList<>();
        if (forType != null) {
            allTypes.addAll(forType);
        }
        allTypes.add(subtype);
        allTypes.add(type.index());
        allTypes.add(subtype.toLowerCase());
        internalLuceneMappingsAnalyzer.indexStringField(doc, "type_raw", subtype, type.name().toLowerCase());
        internalLuceneMappingsAnalyzer.indexStringFields(doc, "type", allTypes, type.name().toLowerCase());
    }

    /**
     * Members are taken only from permissions granting read, each as "u:login" or "g:group"; blank
     * users or groups are skipped, so one item can add both a user and a group.
     */
    private Set<String> getWorkspaceAuthorizedMembers(Workspace workspace) {
        Set<String> authorizedMembers = new HashSet<>();
        for(BasePermissions.PermissionItem permission : workspace.permissions) {
            if (permission.read) {
                if(StringUtils.isNotBlank(permission.user)) {
                    authorizedMembers.add("u:"+ permission.user);
                }
                if(StringUtils.isNotBlank(permission.group)) {
                    authorizedMembers.add("g:"+ permission.group);
                }
            }
        }
        return authorizedMembers;
    }

    /**
     * Builds the "u:" and "g:" entries written into "authorized_members". It always includes the
     * project's READ_CONF members and owner. Insights and dashboards add members with dashboard
     * write rights; other objects add the READ_CONF members and owners of the projects they are
     * exposed to.
     */
    private Set<String> getObjectAuthorizedMembers(SerializedProject project, ITaggingService.TaggableType objectType, @Nullable String objectId) throws IOException {
        Set<String> authorizedMembers = new HashSet<>();
        addProjectPermissions(authorizedMembers, project);
        if (objectType == ITaggingService.TaggableType.INSIGHT || objectType == ITaggingService.TaggableType.DASHBOARD) {
            for (SerializedProject.PermissionItem permissionItem : project.permissions) {
                // Legacy-permission projects grant this through MODERATE_DASHBOARDS, other
                // projects through WRITE_DASHBOARDS.
                if (PermissionsService.permissionItemIncludes(permissionItem, project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY ? Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS : Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS)) {
                    if(permissionItem.group != null) {
                        authorizedMembers.add("g:"+ permissionItem.group);
                    }
                    if(permissionItem.user != null) {
                        authorizedMembers.add("u:"+ permissionItem.user);
                    }
                }
            }
        } else if (objectId != null) {
            // An exposure applies only when both localName and type match. A dataset exposed to
            // P2, where group g2 has READ_CONF and owner2 owns P2, adds "g:g2" and "u:owner2"; a
            // target project that cannot be read adds nothing.
            for (ExposedObject exposedObject : project.exposedObjects.objects) {
                if (exposedObject.localName.equals(objectId) && exposedObject.type.equals(objectType)) {
                    for (ExposedObject.Rule rule : exposedObject.rules) {
                        SerializedProject targetProject = projectsService.getOrNullUnsafe(rule.targetProject);
                        addProjectPermissions(authorizedMembers, targetProject);
                    }
                }
            }
        }
        return authorizedMembers;
    }

    /**
     * Adds "g:" and "u:" entries for READ_CONF permission items, then the owner. A null project or
     * null permissions add nothing, not even the owner.
     */
    private void addProjectPermissions(Set<String> authorizedMembers, SerializedProject project) {
        if (project == null || project.permissions == null) {
            return;
        }
        for (SerializedProject.PermissionItem permItem : project.permissions) {
            if (PermissionsService.permissionItemIncludes(permItem, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                if (permItem.group != null) {
                    authorizedMembers.add("g:"+ permItem.group);
                }
                if (permItem.user != null) {
                    authorizedMembers.add("u:"+ permItem.user);
                }
            }
        }
        authorizedMembers.add("u:"+ project.owner);
    }

    /**
     * Column documents are new each time, so the timeline values are written directly with the
     * column analyzer and nothing is removed first.
     */
    private void addEditionDataFromTimelineColumns(Document doc, InternalDataCatalogService.TimelineDigest timeline, String type){
        if (timeline == null) {
            return;
        }
        columnLuceneMappingsAnalyzer.indexStringField(doc, "createdBy", timeline.createdBy, type);
        columnLuceneMappingsAnalyzer.indexLongField(doc, "createdOn", timeline.createdOn, type);
        columnLuceneMappingsAnalyzer.indexStringField(doc, "lastModifiedBy", timeline.lastModifiedBy, type);
        columnLuceneMappingsAnalyzer.indexLongField(doc, "lastModifiedOn", timeline.lastModifiedOn, type);
        columnLuceneMappingsAnalyzer.indexStringFields(doc, "user", timeline.contributors, type);
    }

    /**
     * The object document may already hold creation and modification fields from the version tags
     * written in startIndexingTaggableObject. Each one is removed only when the timeline has a
     * non-null replacement, so a missing timeline value leaves the tag value in place.
     */
    private void addEditionDataFromTimeline(Document doc, InternalDataCatalogService.TimelineDigest timeline, String type) {
        if (timeline == null) {
            return;
        }
        if(doc.getFields("createdBy").length>0 && timeline.createdBy != null) {
            doc.removeFields("createdBy");
        }
        if(doc.getFields("createdOn").length>0 && timeline.createdOn != null) {
            doc.removeFields("createdOn");
        }
        if(doc.getFields("lastModifiedBy").length>0 && timeline.lastModifiedBy != null) {
            doc.removeFields("lastModifiedBy");
        }
        if(doc.getFields("lastModifiedOn").length>0 && timeline.lastModifiedOn != null) {
            doc.removeFields("lastModifiedOn");
        }
        if(doc.getFields("user").length>0 && timeline.contributors != null) {
            doc.removeFields("user");
        }
        // Written after the removals, so each field holds the timeline value rather than the tag
        // value next to it.
        internalLuceneMappingsAnalyzer.indexStringField(doc, "createdBy", timeline.createdBy, type);
        internalLuceneMappingsAnalyzer.indexLongField(doc, "createdOn", timeline.createdOn, type);
        internalLuceneMappingsAnalyzer.indexStringField(doc, "lastModifiedBy", timeline.lastModifiedBy, type);
        internalLuceneMappingsAnalyzer.indexLongField(doc, "lastModifiedOn", timeline.lastModifiedOn, type);
        internalLuceneMappingsAnalyzer.indexStringFields(doc, "user", timeline.contributors, type);
    }

    /**
     * Folds all discussions of an object into its document: topics, authors who replied, reply
     * texts, and a JSON array of ids and topics. A user who replied in two discussions appears
     * twice, and an empty list still stores "[]".
     */
    private void addDataFromDiscussions(Document doc, List<Discussion> discussions, String type) {
        if (discussions == null) {
            return;
        }
        List<String> discussionAuthor = new ArrayList<>();
        List<String> discussionAuthorName = new ArrayList<>();
        List<String> discussionReply = new ArrayList<>();
        JsonArray jsonDiscussions = new JsonArray();
        // Id and topic go into the JSON only when non-null, while every topic is also indexed as
        // "discussions.topic".
        for (Discussion c : discussions) {
            JsonObject jsonDiscussionObject = new JsonObject();
            JsonUtils.addFieldIfNotNull(jsonDiscussionObject, "id", c.id);
            JsonUtils.addFieldIfNotNull(jsonDiscussionObject, "topic", c.topic);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "discussions.topic", c.topic, type);
            jsonDiscussions.add(jsonDiscussionObject);
            for (Discussion.User u : c.users.values()) {
                if (u.lastReplyTime > 0) { // exclude those who have posted no replies
                    discussionAuthor.add(u.login);
                    discussionAuthorName.add(u.displayName);
                }
            }
            for (Discussion.DiscussionReply r : c.getReplies()) {
                discussionReply.add(r.text);
            }
        }
        internalLuceneMappingsAnalyzer.indexStringFields(doc, "discussionAuthor", discussionAuthor, type);
        internalLuceneMappingsAnalyzer.indexStringFields(doc, "discussionAuthorName", discussionAuthorName, type);
        internalLuceneMappingsAnalyzer.indexStringFields(doc, "discussionReply", discussionReply, type);
        doc.add(new StoredField("$json_discussions", gson.toJson(jsonDiscussions)));
    }

    /**
     * Walks upstream from the given nodes and returns the full ids of root computables, those with
     * no predecessors; runnable nodes are passed through. Given recipe R reading root A and B,
     * with B built from root C, the result for [R] is {A, C}.
     */
    private Set<String> getInputs(List<? extends GraphNode> nodes, Set<GraphNode> visited){
        Set<String> results = new HashSet<>();
        for (GraphNode node : nodes) {
            if (!visited.add(node)) { // Visit the parents only once
                continue;
            }
            // A computable with predecessors is not an input itself; the walk goes on through its
            // predecessors.
            if (node instanceof FlowComputable) {
                FlowComputable flowComputable = (FlowComputable) node;
                if (flowComputable.getPredecessors().isEmpty()) { // In this case, node is root of the graph
                    results.add(flowComputable.getFullId());
                } else {
                    results.addAll(getInputs(flowComputable.getPredecessors(), visited));
                }
            } else if (node instanceof FlowRunnable) {
                results.addAll(getInputs(node.getPredecessors(), visited));
            }
        }
        return results;
    }

    /**
     * Mirror of getInputs downstream: it returns the full ids of final computables, those with no
     * successors, reached through runnable nodes, visiting each node at most once.
     */
    private Set<String> getOutputs(List<? extends GraphNode> nodes, Set<GraphNode> visited){
        Set<String> results = new HashSet<>();
        for (GraphNode node : nodes) {
            if (!visited.add(node)) { // Visit the children only once
                continue;
            }
            if (node instanceof FlowComputable) {
                FlowComputable flowComputable = (FlowComputable) node;
                if (flowComputable.getSuccessors().isEmpty()) { // In this case, node is final of the graph
                    results.add(flowComputable.getFullId());
                } else {
                    results.addAll(getOutputs(flowComputable.getSuccessors(), visited));
                }
            } else if (node instanceof FlowRunnable) {
                results.addAll(getOutputs(node.getSuccessors(), visited));
            }
        }
        return results;
    }

    /**
     * Writes each authorized member as a separate value of "authorized_members" in an
     * internal-index document; a non-null set is used as given, otherwise one is computed by
     * getAuthorizedMembers.
     */
    private void addAuthorizedMembersData(Document doc,  @Nullable SerializedProject project, @Nullable Workspace workspace, @Nullable ITaggingService.TaggableType objectType, @Nullable String objectId, @Nullable Set<String> authorizedMembers, String type) throws IOException {
        for(String authorizedMember : getAuthorizedMembers(project, workspace, objectType, objectId, authorizedMembers)) {
            internalLuceneMappingsAnalyzer.indexStringField(doc, "authorized_members", authorizedMember, type);
        }
    }

    /**
     * Column-index version of addAuthorizedMembersData; no workspace is passed, so members always
     * come from the project side.
     */
    private void addAuthorizedMembersDataColumns(Document doc, @Nullable SerializedProject project, @Nullable ITaggingService.TaggableType objectType, @Nullable String objectId, @Nullable Set<String> authorizedMembers, String type) throws IOException {
        for(String authorizedMember : getAuthorizedMembers(project, null, objectType, objectId, authorizedMembers)) {
            columnLuceneMappingsAnalyzer.indexStringField(doc, "authorized_members", authorizedMember, type);
        }
    }

    /**
     * A precomputed set wins. Otherwise a workspace takes priority over a project, which gives the
     * workspace's read members in place of the project and exposure members.
     */
    private Set<String> getAuthorizedMembers(@Nullable SerializedProject project, @Nullable Workspace workspace, @Nullable ITaggingService.TaggableType objectType, @Nullable String objectId, @Nullable Set<String> authorizedMembers) throws IOException {
        Preconditions.checkArgument(project != null || workspace != null, "A project or a workspace must be specified");
        if (authorizedMembers == null) {
            if (workspace != null) {
                return getWorkspaceAuthorizedMembers(workspace);
            } else if (project != null) {
                return getObjectAuthorizedMembers(project, objectType, objectId);
            }
        }
        return authorizedMembers;
    }

    private Document startIndexingTaggableObject(TaggableObjectsService.TaggableObject to, SerializedProject project) throws IOException {
        return startIndexingTaggableObject(to, project, null);
    }

    /**
     * Creates an object document with the fields every object type shares: id, name, descriptions,
     * tags, project key and name, the creation and version tags when present, and authorized
     * members. A given set of authorized members is used instead of computing one.
     */
    private Document startIndexingTaggableObject(TaggableObjectsService.TaggableObject to, SerializedProject project, @Nullable Set<String> authorizedMembers) throws IOException {
        Document doc = new Document();
        String type = getType(to.getTaggableType());
        internalLuceneMappingsAnalyzer.indexStringField(doc, "id", to.getId(), type);
        internalLuceneMappingsAnalyzer.indexStringField(doc, "name", to.getDisplayName(), type);
        internalLuceneMappingsAnalyzer.indexStringField(doc, "description", to.description, type);
        internalLuceneMappingsAnalyzer.indexStringField(doc, "shortDesc", to.shortDesc, type);
        internalLuceneMappingsAnalyzer.indexStringFields(doc, "tag", to.tags, type);
        internalLuceneMappingsAnalyzer.indexStringField(doc, "projectKey", project.projectKey, type);
        internalLuceneMappingsAnalyzer.indexStringField(doc, "projectName", project.name, type);
        // Creation and version tags are the first source of these four fields; indexTimeline later
        // replaces them with timeline values when those are present.
        if(to.creationTag != null) {
            internalLuceneMappingsAnalyzer.indexStringField(doc, "createdBy", to.creationTag.getLastAuthor(), type);
            internalLuceneMappingsAnalyzer.indexLongField(doc, "createdOn", to.creationTag.getLastModifiedOn(), type);
        }
        if(to.versionTag != null) {
            internalLuceneMappingsAnalyzer.indexStringField(doc, "lastModifiedBy", to.versionTag.getLastAuthor(), type);
            internalLuceneMappingsAnalyzer.indexLongField(doc, "lastModifiedOn", to.versionTag.getLastModifiedOn(), type);
        }
        addAuthorizedMembersData(doc, project, null, to.getTaggableType(), to.getId(), authorizedMembers, type);
        return doc;
    }

    /**
     * Variant for list items such as analysis heads: both "description" and "shortDesc" come from
     * shortDesc, and no version or authorized-member fields are written here.
     */
    private Document startIndexingTaggableListItem(TaggableObjectsService.TaggableListItem to, SerializedProject project){
        Document doc = new Document();
        String docType = to.getTaggableType().name().toLowerCase();
        internalLuceneMappingsAnalyzer.indexStringField(doc, "id", to.id, docType);
        internalLuceneMappingsAnalyzer.indexStringField(doc, "name", to.name, docType);
        internalLuceneMappingsAnalyzer.indexStringField(doc, "description", to.shortDesc, docType);
        internalLuceneMappingsAnalyzer.indexStringField(doc, "shortDesc", to.shortDesc, docType);
        internalLuceneMappingsAnalyzer.indexStringFields(doc, "tag", to.tags, docType);
        internalLuceneMappingsAnalyzer.indexStringField(doc, "projectKey", project.projectKey, docType);
        internalLuceneMappingsAnalyzer.indexStringField(doc, "projectName", project.name, docType);
        return doc;
    }

    /**
     * Serializes the dataset params to JSON and keeps only the keys named in
     * InternalDataCatalogService.DATASET_PARAMS that are present, each indexed as "params." plus
     * its name and stored together in "$json_params". Params that serialize to null add nothing,
     * not even the stored field.
     */
    private void addDatasetParamsData(Document doc, DatasetHandler.DatasetParams datasetParams){
        JsonObject params = JSON.toJsonObject(datasetParams);
        if (params == null) {
            return;
        }
        JsonObject jsonParams = new JsonObject();
        for (String param : InternalDataCatalogService.DATASET_PARAMS) {
            if (params.get(param) != null) {
                jsonParams.addProperty(param, params.get(param).getAsString());
                internalLuceneMappingsAnalyzer.indexStringField(doc, "params."+param, params.get(param).getAsString(), IndexableType.DATASET.index());
            }
        }
        doc.add(new StoredField("$json_params", gson.toJson(jsonParams)));
    }

    /**
     * Direct downstream neighbours only: the targets of each recipe, explicit or implicit, that
     * reads the dataset. Unlike getOutputs it does not follow the graph further. A null dataset or
     * one without successors gives an empty set.
     */
    private Set<String> getComputableSuccessors(FlowDataset flowDataset) {
        Set<String> results = new HashSet<>();
        if (flowDataset == null || flowDataset.getSuccessors().isEmpty()) {
            return results;
        }
        for (GraphNode node : flowDataset.getSuccessors()) {
            if (node instanceof FlowRecipe) {
                FlowRecipe recipe = (FlowRecipe) node;
                for (FlowComputable target : recipe.getTargets()) {
                    results.add(target.getFullId());
                }
            } else if (node instanceof FlowImplicitRecipe) {
                FlowImplicitRecipe recipe = (FlowImplicitRecipe) node;
                for (FlowComputable target : recipe.getTargets()) {
                    results.add(target.getFullId());
                }
            }
        }
        return results;
    }

    /**
     * Direct upstream neighbours: the sources of each recipe, explicit or implicit, that builds
     * the dataset. Other predecessor kinds are ignored.
     */
    private Set<String> getComputableAncestors(FlowDataset flowDataset) {
        Set<String> results = new HashSet<>();
        if (flowDataset == null || flowDataset.getPredecessors().isEmpty()) {
            return results;
        }
        for (GraphNode node : flowDataset.getPredecessors()) {
            if (node instanceof FlowRecipe) {
                FlowRecipe recipe = (FlowRecipe) node;
                for (FlowComputable src : recipe.getSources()) {
                    results.add(src.getFullId());
                }
            } else if (node instanceof FlowImplicitRecipe) {
                FlowImplicitRecipe recipe = (FlowImplicitRecipe) node;
                for (FlowComputable src : recipe.getSources()) {
                    results.add(src.getFullId());
                }
            }
        }
        return results;
    }

    /**
     * Rewrites the project document using approximate counts from getProjectItemCounts; errors are
     * logged and not thrown. The per-object change handlers call this after rewriting an object.
     */
    public void indexProject(SerializedProject project){
        logger.debugV("indexing project data: %s", project.projectKey);
        try {
            InternalDataCatalogService.ProjectItemCounts projectItemCounts = getProjectItemCounts(project);
            indexProject(project, projectItemCounts);
        } catch(Exception e) {
            logger.error("Failed to index project " + project.projectKey, e);
        }
        logger.debugV("done indexing project data: %s", project.projectKey);
    }

    /**
     * Writes the project document with the given counts. Its authorized members come from
     * getObjectAuthorizedMembers for PROJECT, with the project key used as object id for the
     * exposure lookup.
     */
    private void indexProject(SerializedProject project, InternalDataCatalogService.ProjectItemCounts counts) {
        try {
            Document doc = startIndexingTaggableObject(project, project, getObjectAuthorizedMembers(project, ITaggingService.TaggableType.PROJECT, project.projectKey));
            String docType = IndexableType.PROJECT.name().toLowerCase();
            internalLuceneMappingsAnalyzer.indexStringField(doc, "owner", project.owner, docType);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "limitedVisibilityEnabled", project.settings.limitedVisibilityEnabled.name(), docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numDatasets", counts.numDatasets, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numRecipes", counts.numRecipes, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numManagedFolders", counts.numManagedFolders, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numScenarios", counts.numScenarios, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numModels", counts.numModels, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numNotebooks", counts.numNotebooks, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numAnalyses", counts.numAnalyses, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numDashboards", counts.numDashboards, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numInsights", counts.numInsights, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numWebApps", counts.numWebApps, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numReports", counts.numReports, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numTasks", counts.numTasks, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numWikiArticles", counts.numWikiArticles, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numStatisticsWorksheets", counts.numStatisticsWorksheets, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numFlowZones", counts.numFlowZones, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numLabelingTasks", counts.numLabelingTasks, docType);

            // The project document gets a plain "type" value instead of the synonym list
            // addSubtypeData writes for other types.
            internalLuceneMappingsAnalyzer.indexStringField(doc, "type", IndexableType.PROJECT.index(), docType);
            finishIndexingTaggableObject(project, project, doc);
        } catch(Exception e) {
            logger.error("Failed to index project " + project.projectKey, e);
        }
    }

    /**
     * Builds the dataset document and, when columns are enabled, one column document per schema
     * column. When firstIndexing is false the dataset's existing column documents are deleted
     * first, so columns that were dropped or renamed disappear. Errors are logged and not thrown.
     */
    public void indexDataset(SerializedDataset sd, SerializedProject project, boolean firstIndexing){
        try {
            // Feature usage for the project is updated from the dataset before any indexing step.
            projectFeaturesUsageService.update(project.projectKey, sd);
            String type = ITaggingService.TaggableType.DATASET.name().toLowerCase();
            // Computed once for the dataset and passed to startIndexingTaggableObject.
            Set<String> authorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DATASET, sd.name);
            Document doc = startIndexingTaggableObject(sd, project, authorizedMembers);
            addDatasetParamsData(doc, sd.getParams());
            addSubtypeData(doc, IndexableType.DATASET, sd.type);
            internalLuceneMappingsAnalyzer.indexBooleanField(doc, "partitioned", sd.isPartitioned(), type);
            // The partitioning JSON is stored only when there is at least one dimension, so an
            // unpartitioned dataset has no "$json_partitioning".
            if (sd.partitioning != null && !sd.partitioning.getDimensionNames().isEmpty()) {
                JsonArray jsonPartitioning = new JsonArray();
                for (String dimensionName : sd.partitioning.getDimensionNames()) {
                    Dimension dimension = sd.partitioning.getDimension(dimensionName);
                    JsonObject jsonPartitioningElement = new JsonObject();
                    jsonPartitioningElement.addProperty("name", dimension.getName());
                    jsonPartitioningElement.addProperty("type", dimension.getType());
                    jsonPartitioning.add(jsonPartitioningElement);
                }
                doc.add(new StoredField("$json_partitioning", gson.toJson(jsonPartitioning)));
            }
            indexElementExpositions(sd, project, doc);
            boolean isQuicklyShareable = indexQuickShareableElement(sd, doc);

            // Lineage comes from the project's flow graph; a dataset missing from the graph keeps
            // four empty sets, which still write zero counts.
            FlowGraph flowGraph = flowGraphService.getProjectGraphUnsafe(sd.projectKey);
            FlowDataset flowDataset = flowGraph.getDataset(sd.projectKey, sd.name);
            Set<String> successors = new HashSet<>();
            Set<String> ancestors = new HashSet<>();
            Set<String> inputs = new HashSet<>();
            Set<String> outputs = new HashSet<>();
            if (flowDataset != null) {
                successors = getComputableSuccessors(flowDataset);
                ancestors = getComputableAncestors(flowDataset);
                inputs = getInputs(flowDataset.getPredecessors(), new HashSet<>());
                outputs = getOutputs(flowDataset.getSuccessors(), new HashSet<>());
            }
            internalLuceneMappingsAnalyzer.indexStringFields(doc, "successors", successors, type);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numSuccessors", successors.size(), type);
            internalLuceneMappingsAnalyzer.indexStringFields(doc, "ancestors", ancestors, type);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numAncestors", ancestors.size(), type);
            // Only numSuccessors gets a doc values twin here; numAncestors does not.
            doc.add(new SortedNumericDocValuesField(DOC_VALUES_PREFIX + "numSuccessors", successors.size()));
            JsonArray jsonRecursiveInputs = new JsonArray();
            for (String input : inputs) {
                JsonObject jsonRecursiveInputElement = new JsonObject();
                // A failed type lookup is logged and the input is still stored by name without a
                // "type".
                try {
                    FlowComputable flowComputable = flowGraph.getComputable(AnyLoc.resolveSmart(sd.projectKey, input).getFullName());
                    jsonRecursiveInputElement.addProperty("type", flowComputable.getType().name());
                } catch (Exception e) {
                    logger.errorV(e, "Unable to find a dataset input type for computable %s", input);
                }
                jsonRecursiveInputElement.addProperty("name", input);
                jsonRecursiveInputs.add(jsonRecursiveInputElement);
            }
            doc.add(new StoredField("$json_recursiveInputs", gson.toJson(jsonRecursiveInputs)));
            JsonArray jsonRecursiveOutputs = new JsonArray();
            for (String output : outputs) {
                JsonObject jsonRecursiveOutputElement = new JsonObject();
                try {
                    FlowComputable flowComputable = flowGraph.getComputable(AnyLoc.resolveSmart(sd.projectKey, output).getFullName());
                    jsonRecursiveOutputElement.addProperty("type", flowComputable.getType().name());
                } catch(Exception e) {
                    logger.errorV(e, "Unable to find a dataset output type for computable %s", output);
                }
                jsonRecursiveOutputElement.addProperty("name", output);
                jsonRecursiveOutputs.add(jsonRecursiveOutputElement);
            }
            doc.add(new StoredField("$json_recursiveOutputs", gson.toJson(jsonRecursiveOutputs)));
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numInputs", inputs.size(), type);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numOutputs", outputs.size(), type);
            doc.add(new SortedNumericDocValuesField(DOC_VALUES_PREFIX + "numInputs", inputs.size()));
            doc.add(new SortedNumericDocValuesField(DOC_VALUES_PREFIX + "numOutputs", outputs.size()));
            // Runs before any column is indexed, so the new column documents are not deleted by
            // it.
            if (!firstIndexing) {
                deleteColumnsForDataset(sd.projectKey, sd.name);
            }
            // One digest is computed for the dataset and shared by all its columns; with timelines
            // disabled the columns get no edition fields.
            InternalDataCatalogService.TimelineDigest timeline = null;
            if (INDEX_TIMELINE) {
                timeline = getTimelineDigest(sd, project);
            }
            // A dataset without schema gets neither numColumns nor the column fields and column
            // documents.
            if(sd.getSchema() != null) {
                internalLuceneMappingsAnalyzer.indexIntField(doc, "numColumns", sd.getSchema().getColumns().size(), type);
                JsonArray jsonColumns = new JsonArray();
                List<String> columnNames = new ArrayList<>(sd.getSchema().getColumns().size());
                for (SchemaColumn column : sd.getSchema().getColumns()) {
                    JsonObject jsonColumnsElement = new JsonObject();
                    jsonColumnsElement.addProperty("name", column.getName());
                    jsonColumnsElement.addProperty("type", column.getType().toString());
                    jsonColumnsElement.addProperty("comment", column.comment);
                    jsonColumnsElement.addProperty("meaning", column.getMeaning());
                    jsonColumns.add(jsonColumnsElement);
                    internalLuceneMappingsAnalyzer.indexStringField(doc, "columns.name", column.getName(), type);
                    internalLuceneMappingsAnalyzer.indexStringField(doc, "columns.comment", column.comment, type);
                    // Also copies the dataset's quick-sharing flag to the column document.
                    indexColumn(column, project, sd, timeline, isQuicklyShareable);
                    columnNames.add(column.getName());
                }
                doc.add(new StoredField("$json_columns", gson.toJson(jsonColumns)));
                internalLuceneMappingsAnalyzer.indexStringFields(doc, "column", columnNames, type);
            }
            internalLuceneMappingsAnalyzer.indexBooleanField(doc, "featureGroup", sd.featureGroup, type);
            // Indexed only when the steward service returns a login.
            String dataSteward = dataStewardService.getDataStewardLoginOrDefault(sd);
            if (dataSteward != null) {
                internalLuceneMappingsAnalyzer.indexStringField(doc, "dataSteward", dataSteward, type);
            }
            finishIndexingTaggableObject(sd, project, doc);
        } catch(Exception e) {
            logger.error("Failed to index dataset " + sd.getFullId(), e);
        }
    }

    /**
     * Builds the recipe document from the payload text, its input and output roles with their
     * resolved types, and its type. Errors are logged and not thrown.
     */
    private void indexRecipe(SerializedRecipe recipe, SerializedProject project, String payload){
        try {
            Document doc = startIndexingTaggableObject(recipe, project);
            String docType = recipe.getTaggableType().name().toLowerCase();
            // The payload is HTML-escaped before indexing; code recipes always get it, and other
            // recipes only when indexAllRecipePayloads is set.
            if ((recipe.params instanceof CodeRecipeParams) || indexAllRecipePayloads) {
                internalLuceneMappingsAnalyzer.indexStringField(doc, "code", StringEscapeUtils.escapeHtml(payload), docType);
            }
            JsonArray jsonInputs = new JsonArray();
            // Each input item becomes one JSON entry and one value each of "inputs.role" and
            // "inputs.name"; a role with two items adds two entries.
            for (Map.Entry<String, SerializedRecipe.InputRole> role: recipe.getInputsUnsafe().entrySet()) {
                for (SerializedRecipe.RecipeInput recipeInput : role.getValue().items) {
                    JsonObject jsonInputElement = new JsonObject();
                    jsonInputElement.addProperty("role", role.getKey());
                    jsonInputElement.addProperty("name", recipeInput.ref);
                    internalLuceneMappingsAnalyzer.indexStringField(doc, "inputs.role", role.getKey(), docType);
                    internalLuceneMappingsAnalyzer.indexStringField(doc, "inputs.name", recipeInput.ref, docType);
                    // An input whose computable cannot be resolved is still recorded, without a
                    // type; only a warning is logged.
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(recipe.getProjectKey(), recipeInput.ref);
                        jsonInputElement.addProperty("type", flowComputable.getType().name());
                        internalLuceneMappingsAnalyzer.indexStringField(doc, "inputs.type", flowComputable.getType().name(), docType);
                    } catch(Exception e) {
                        logger.warnV("Unable to find a recipe input type for computable %s: %s", recipeInput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }
                    jsonInputs.add(jsonInputElement);
                }
            }
            doc.add(new StoredField("$json_inputs", gson.toJson(jsonInputs)));
            JsonArray jsonOutputs = new JsonArray();
            for (Map.Entry<String, SerializedRecipe.OutputRole> role: recipe.getOutputsUnsafe().entrySet()) {
                for (SerializedRecipe.RecipeOutput recipeOutput : role.getValue().items) {
                    String name = recipeOutput.ref;
                    String type = null;
                    String id = null;
                    // The output keeps its raw ref as name unless it resolves to a model
                    // evaluation store, whose name and id are then used. A ref resolving to a
                    // store named "Evaluations" is indexed as "Evaluations" with that store's id
                    // in "outputs.id".
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(recipe.getProjectKey(), recipeOutput.ref);
                        type = flowComputable.getType().name();
                        if (flowComputable instanceof FlowModelEvaluationStore) {
                            FlowModelEvaluationStore flowComputableMES = (FlowModelEvaluationStore) flowComputable;
                            name = flowComputableMES.getModelEvaluationStore().name;
                            id = flowComputableMES.getModelEvaluationStore().id;
                        }
                    } catch(Exception e) {
                        logger.warnV("Unable to find a recipe output type for computable %s: %s", recipeOutput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }
                    internalLuceneMappingsAnalyzer.indexStringField(doc, "outputs.role", role.getKey(), docType);
                    JsonObject jsonOutputElement = new JsonObject();
                    jsonOutputElement.addProperty("role", role.getKey());
                    internalLuceneMappingsAnalyzer.indexStringField(doc, "outputs.name", name, docType);
                    jsonOutputElement.addProperty("name", name);
                    if(type != null) {
                        jsonOutputElement.addProperty("type", type);
                        internalLuceneMappingsAnalyzer.indexStringField(doc, "outputs.type", type, docType);
                    }
                    if(id != null) {
                        jsonOutputElement.addProperty("id", id);
                        internalLuceneMappingsAnalyzer.indexStringField(doc, "outputs.id", id, docType);
                    }
                    jsonOutputs.add(jsonOutputElement);
                }
            }
            doc.add(new StoredField("$json_outputs", gson.toJson(jsonOutputs)));
            // The recipe type is the subtype, expanded with synonyms.
            addSubtypeData(doc, IndexableType.RECIPE, recipe.getType());
            finishIndexingTaggableObject(recipe, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index recipe " + recipe.getFullId(), e);
        }
    }


    /**
     * Indexes language, analyzed dataset and associated recipe, then adds a language value to
     * "type" next to the subtype synonyms.
     */
    private void indexJupyterNotebook(JupyterService.JupyterNotebookListEntry notebook, SerializedProject project){
        try {
            Document doc = startIndexingTaggableObject(notebook, project);
            String docType = IndexableType.NOTEBOOK.name().toLowerCase();
            internalLuceneMappingsAnalyzer.indexStringField(doc, "language", notebook.language, docType);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "dataset", notebook.analyzedDataset, docType);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "recipe", notebook.associatedRecipe, docType);
            addSubtypeData(doc, IndexableType.NOTEBOOK, ITaggingService.TaggableType.JUPYTER_NOTEBOOK.toString());
            // Python and R are lowercased into "python" and "r"; any other language goes in
            // unchanged.
            if ("Python".equals(notebook.language)) {
                internalLuceneMappingsAnalyzer.indexStringField(doc, "type", "python", docType);
            } else if ("R".equals(notebook.language)) {
                internalLuceneMappingsAnalyzer.indexStringField(doc, "type", "r", docType);
            } else {
                internalLuceneMappingsAnalyzer.indexStringField(doc, "type", notebook.language, docType);
            }
            finishIndexingTaggableObject(notebook, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index Jupyter notebook " + notebook.getFullId(), e);
        }
    }

    /**
     * Data collections have no project, so the document is built directly rather than through
     * startIndexingTaggableObject, and it gets no timeline or discussion fields. Errors are logged
     * and not thrown.
     */
    private void indexDataCollection(DataCollection dataCollection, TaggableObjectsService.TaggableObjectRef tor) {
        try {
            Document doc = new Document();
            internalLuceneMappingsAnalyzer.indexStringField(doc, "name", dataCollection.displayName, IndexableType.DATA_COLLECTION.name().toLowerCase());
            internalLuceneMappingsAnalyzer.indexStringField(doc, "description", dataCollection.description, IndexableType.DATA_COLLECTION.name().toLowerCase());
            internalLuceneMappingsAnalyzer.indexStringFields(doc, "tag", dataCollection.tags, IndexableType.DATA_COLLECTION.name().toLowerCase());
            internalLuceneMappingsAnalyzer.indexStringField(doc, "id", dataCollection.id, IndexableType.DATA_COLLECTION.name().toLowerCase());
            internalLuceneMappingsAnalyzer.indexStringFields(doc,"authorized_members", getDataCollectionAuthorizedMembers(dataCollection), IndexableType.DATA_COLLECTION.name().toLowerCase());
            String objectKey = InternalDataCatalogHelper.objectKey(tor);
            pushToIndex(IndexableType.DATA_COLLECTION, objectKey, doc, internalIndexManager);
        } catch (Exception e) {
            logger.error("Failed to index Data Collection " + dataCollection.getId(), e);
        }
    }

    /**
     * Every permission item counts, whatever rights it holds, unlike
     * getWorkspaceAuthorizedMembers, which requires read; each item adds "g:" and/or "u:" entries.
     */
    private Set<String> getDataCollectionAuthorizedMembers(DataCollection dataCollection) {
        Set<String> authorizedMembers = new HashSet<>();
        for(BasePermissions.PermissionItem permissionItem : dataCollection.permissions) {
            if(permissionItem.group != null) {
                authorizedMembers.add("g:"+ permissionItem.group);
            }
            if(permissionItem.user != null) {
                authorizedMembers.add("u:"+ permissionItem.user);
            }
        }
        return authorizedMembers;
    }

    /**
     * SQL notebooks get a fixed language "SQL" and the SQL notebook subtype; their document type
     * resolves to the shared notebook type through getType.
     */
    private void indexSQLNotebook(SQLNotebook notebook, SerializedProject project){
        try {
            Document doc = startIndexingTaggableObject(notebook, project);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "language", "SQL", IndexableType.NOTEBOOK.toString());
            addSubtypeData(doc, IndexableType.NOTEBOOK, ITaggingService.TaggableType.SQL_NOTEBOOK.toString());
            finishIndexingTaggableObject(notebook, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index SQL notebook " + notebook.getFullId(), e);
        }
    }

    /**
     * Search notebooks get the fixed language "ES_QUERY_STRING" and their own subtype.
     */
    private void indexSearchNotebook(SearchNotebook notebook, SerializedProject project){
        try {
            Document doc = startIndexingTaggableObject(notebook, project);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "language", "ES_QUERY_STRING", IndexableType.NOTEBOOK.toString());
            addSubtypeData(doc, IndexableType.NOTEBOOK, ITaggingService.TaggableType.SEARCH_NOTEBOOK.toString());
            finishIndexingTaggableObject(notebook, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index Search notebook " + notebook.getFullId(), e);
        }
    }

    /**
     * Saved models, model evaluation stores and managed folders all record their exposures and
     * quick-sharing flag, which other object types do not.
     */
    private void indexSavedModel(SavedModel sm, SerializedProject project){
        try {
            Document doc = startIndexingTaggableObject(sm, project);
            addSubtypeData(doc, IndexableType.SAVED_MODEL, sm.getType().toString());
            indexElementExpositions(sm, project, doc);
            indexQuickShareableElement(sm, doc);
            finishIndexingTaggableObject(sm, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index saved model " + sm.getFullId(), e);
        }
    }

    private void indexModelEvaluationStore(ModelEvaluationStore mes, SerializedProject project){
        try {
            Document doc = startIndexingTaggableObject(mes, project);
            addSubtypeData(doc, IndexableType.MODEL_EVALUATION_STORE, mes.getSubtype());
            indexElementExpositions(mes, project, doc);
            indexQuickShareableElement(mes, doc);
            finishIndexingTaggableObject(mes, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index model evaluation store " + mes.getFullId(), e);
        }
    }

    /**
     * Partitioning JSON is stored only for a partitioned folder with at least one dimension.
     */
    private void indexManagedFolder(ManagedFolder mf, SerializedProject project){
        try {
            Document doc = startIndexingTaggableObject(mf, project);
            String docType = IndexableType.MANAGED_FOLDER.name().toLowerCase();
            internalLuceneMappingsAnalyzer.indexBooleanField(doc, "partitioned", mf.isPartitioned(), docType);
            if (mf.isPartitioned() && !mf.partitioning.getDimensionNames().isEmpty()) {
                JsonArray jsonPartitioning = new JsonArray();
                for (String dimensionName : mf.partitioning.getDimensionNames()) {
                    Dimension dimension = mf.partitioning.getDimension(dimensionName);
                    JsonObject jsonPartitioningElement = new JsonObject();
                    jsonPartitioningElement.addProperty("name", dimension.getName());
                    jsonPartitioningElement.addProperty("type", dimension.getType());
                    jsonPartitioning.add(jsonPartitioningElement);
                }
                doc.add(new StoredField("$json_partitioning", gson.toJson(jsonPartitioning)));
            }
            indexElementExpositions(mf, project, doc);
            indexQuickShareableElement(mf, doc);
            finishIndexingTaggableObject(mf, project, doc);
        } catch(Exception e) {
            logger.error("Failed to index managed folder " + mf.getFullId(), e);
        }
    }
    /**
     * Scenarios carry only the common fields plus timeline and discussions.
     */
    private void indexScenario(Scenario sc, SerializedProject project){
        try {
            Document doc = startIndexingTaggableObject(sc, project);
            finishIndexingTaggableObject(sc, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index scenario " + sc.getFullId(), e);
        }
    }

    /**
     * Indexes the article text and its attachments. Object attachments are resolved against the
     * project and enriched before their details are read; file attachments record display name,
     * size and an optional MIME type. Attachments of other kinds are skipped.
     */
    private void indexArticle(Article article, SerializedProject project, String payload){
        try {
            Document doc = startIndexingTaggableObject(article, project);
            String docType = IndexableType.ARTICLE.name().toLowerCase();
            internalLuceneMappingsAnalyzer.indexStringField(doc, "text", payload, docType);
            // Without an attachment list, no "$json_attachments" field is stored at all.
            if (article.attachments != null) {
                JsonArray jsonAttachments = new JsonArray();
                for (Article.ArticleAttachment attachment : article.attachments) {
                    if (attachment.attachmentType == Article.ArticleAttachmentType.DSS_OBJECT) {
                        // The smart id is resolved relative to the article's project, so a bare id
                        // points into the same project.
                        AnyLoc loc = AnyLoc.resolveSmart(project.projectKey, attachment.smartId).resolved();
                        enrichmentService.enrich(attachment, project.projectKey);
                        JsonObject jsonAttachmentElement = new JsonObject();
                        jsonAttachmentElement.addProperty("projectKey", loc.getProjectKey());
                        jsonAttachmentElement.addProperty("type", attachment.taggableType.name());
                        jsonAttachmentElement.addProperty("id", loc.getId());
                        // A missing display name is written as an empty string, both in the JSON
                        // and in the indexed field.
                        jsonAttachmentElement.addProperty("displayName", attachment.details.has("objectDisplayName") ? attachment.details.get("objectDisplayName").getAsString() : "");
                        jsonAttachments.add(jsonAttachmentElement);
                        internalLuceneMappingsAnalyzer.indexStringField(doc, "attachments.projectKey", loc.getProjectKey(), docType);
                        internalLuceneMappingsAnalyzer.indexStringField(doc, "attachments.type", attachment.taggableType.name(), docType);
                        internalLuceneMappingsAnalyzer.indexStringField(doc, "attachments.displayName", attachment.details.has("objectDisplayName") ? attachment.details.get("objectDisplayName").getAsString() : "", docType);
                    } else if (attachment.attachmentType == Article.ArticleAttachmentType.FILE) {
                        JsonObject jsonAttachmentElement = new JsonObject();
                        jsonAttachmentElement.addProperty("displayName", attachment.details.has("objectDisplayName") ? attachment.details.get("objectDisplayName").getAsString() : "");
                        // A missing size is written as 0.
                        jsonAttachmentElement.addProperty("size", attachment.details.has("size") ? attachment.details.get("size").getAsLong() : 0L);
                        if (attachment.details.has("mimeType")) {
                            jsonAttachmentElement.addProperty("mimeType", attachment.details.get("mimeType").getAsString());
                        }
                        jsonAttachments.add(jsonAttachmentElement);
                        internalLuceneMappingsAnalyzer.indexStringField(doc, "attachments.displayName", attachment.details.has("objectDisplayName") ? attachment.details.get("objectDisplayName").getAsString() : "", docType);
                        internalLuceneMappingsAnalyzer.indexLongField(doc, "attachments.size", attachment.details.has("size") ? attachment.details.get("size").getAsLong() : 0L, docType);
                        if (attachment.details.has("mimeType")) {
                            internalLuceneMappingsAnalyzer.indexStringField(doc, "attachments.mimeType", attachment.details.get("mimeType").getAsString(), docType);
                        }
                    }
                }
                doc.add(new StoredField("$json_attachments", gson.toJson(jsonAttachments)));
            }
            finishIndexingTaggableObject(article, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index article " + article.getFullId(), e);
        }
    }

    /**
     * The list item supplies the base fields and counts, while the core params serve as the
     * taggable object in finishIndexingTaggableObject, so the document key, timeline and
     * discussions come from acp.
     */
    private void indexAnalysis(AnalysisCoreParams.AnalysisListItem analysis, AnalysisCoreParams acp, SerializedProject project){
        try {
            Document doc = startIndexingTaggableListItem(analysis, project);
            String docType = analysis.getTaggableType().name().toLowerCase();
            internalLuceneMappingsAnalyzer.indexStringField(doc, "dataset", analysis.inputDatasetSmartName, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numCharts", analysis.nbCharts, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numMLTasks", analysis.nbMLTasks, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numSteps", analysis.nbSteps, docType);
            JsonArray jsonMlTasks = new JsonArray();
            if (analysis.mlTasks != null) {
                for (AnalysisCRUDService.MLTaskHead mlTask : analysis.mlTasks) {
                    JsonObject jsonMlTaskElement = new JsonObject();
                    jsonMlTaskElement.addProperty("name", mlTask.name);
                    jsonMlTaskElement.addProperty("id", mlTask.mlTaskId);
                    // Prediction tasks are labelled by their prediction type when it is set; other
                    // tasks, and predictions without one, use the task type.
                    if (mlTask.taskType == MLTask.MLTaskType.PREDICTION && mlTask.predictionType != null) {
                        jsonMlTaskElement.addProperty("type", mlTask.predictionType.toString());
                    } else {
                        jsonMlTaskElement.addProperty("type", mlTask.taskType.toString());
                    }
                    if (mlTask.backendType != null) {
                        jsonMlTaskElement.addProperty("backendType", mlTask.backendType.toString());
                    }
                    jsonMlTasks.add(jsonMlTaskElement);
                }
            }
            doc.add(new StoredField("$json_mlTasks", gson.toJson(jsonMlTasks)));
            finishIndexingTaggableObject(acp, project, doc);
        } catch(Exception e) {
            logger.error("Failed to index analysis " + acp.getFullId(), e);
        }
    }

    /**
     * Null sets mean a single-insight update, for which authorized members and dashboard readers
     * are computed here instead of being shared from indexWholeProject.
     */
    private void indexInsight(Insight insight, SerializedProject project, @Nullable Set<String> authorizedMembers, @Nullable Set<String> dashboardReaderGroups, @Nullable Set<String> dashboardReaderUsers){
        try {
            Document doc = startIndexingTaggableObject(insight, project, authorizedMembers);
            String docType = IndexableType.INSIGHT.name().toLowerCase();

            internalLuceneMappingsAnalyzer.indexStringField(doc, "owner", insight.owner, docType);
            internalLuceneMappingsAnalyzer.indexBooleanField(doc, "listed", insight.listed, docType);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "type_raw", insight.type, docType);

            // Reader groups and users are stored without prefixes in their own fields, separate
            // from "authorized_members".
            internalLuceneMappingsAnalyzer.indexStringFields(doc, "authorized_dashboard_groups", dashboardReaderGroups != null ? dashboardReaderGroups: getDashboardReaderGroups(project), docType);
            internalLuceneMappingsAnalyzer.indexStringFields(doc, "authorized_dashboard_users", dashboardReaderUsers != null ? dashboardReaderUsers: getDashboardReaderUsers(project), docType);

            finishIndexingTaggableObject(insight, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index insight " + insight.getFullId(), e);
        }
    }

    /**
     * Indexes the dashboard with tile counts and a miniature layout of its first page.
     */
    private void indexDashboard(Dashboard dashboard, SerializedProject project, @Nullable Set<String> authorizedMembers, @Nullable Set<String> dashboardReaderGroups, @Nullable Set<String> dashboardReaderUsers){
        try {
            // Only legacy-permission projects can mark a dashboard as listed; for other projects
            // "listed" is always false.
            boolean listed = project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY && dashboard.listed;
            Document doc = startIndexingTaggableObject(dashboard, project, authorizedMembers);
            String docType = IndexableType.DASHBOARD.name().toLowerCase();
            internalLuceneMappingsAnalyzer.indexStringField(doc, "owner", dashboard.owner, docType);
            internalLuceneMappingsAnalyzer.indexBooleanField(doc, "listed", listed, docType);
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numPages", dashboard.pages.size(), docType);

            // Tiles are counted over all pages: pages with 3 and 2 tiles give numTiles 5.
            int numTiles = 0;
            for (DashboardPage page : dashboard.pages) {
                numTiles += page.grid.tiles.size();
            }
            List<Tile.Box> miniatureBoxes = new ArrayList<>();
            List<String> insightTypes = new ArrayList<>();
            // The miniature covers the first page only, so with pages of 3 and 2 tiles it holds 3
            // boxes and 3 insight types.
            for (Tile tile : dashboard.pages.get(0).grid.tiles) {
                miniatureBoxes.add(tile.box);
                insightTypes.add(tile.insightType);
            }
            internalLuceneMappingsAnalyzer.indexIntField(doc, "numTiles", numTiles, docType);
            // numTiles is written both as an int field and as an int point, giving two field forms
            // for the same value.
            internalLuceneMappingsAnalyzer.indexIntPoint(doc, "numTiles", numTiles, docType);
            Gson gson = new Gson();
            // Stored as one JSON text with "boxes" and "insightTypes" arrays in matching order,
            // built with a local Gson.
            internalLuceneMappingsAnalyzer.indexStringField(doc, "miniatureBoxes", "{\"boxes\": " + gson.toJson(miniatureBoxes) + ", \"insightTypes\": " + gson.toJson(insightTypes) + "}", docType);

            internalLuceneMappingsAnalyzer.indexStringFields(doc, "authorized_dashboard_groups", dashboardReaderGroups != null ? dashboardReaderGroups: getDashboardReaderGroups(project), docType);
            internalLuceneMappingsAnalyzer.indexStringFields(doc, "authorized_dashboard_users", dashboardReaderUsers != null ? dashboardReaderUsers: getDashboardReaderUsers(project), docType);

            finishIndexingTaggableObject(dashboard, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index dashboard " + dashboard.getFullId(), e);
        }
    }

    /**
     * Reports carry only the common fields plus timeline and discussions.
     */
    private void indexReport(Report report, SerializedProject project) {
        try {
            Document doc = startIndexingTaggableObject(report, project);
            finishIndexingTaggableObject(report, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index report " + report.getFullId(), e);
        }
    }

    /**
     * The web app type is the subtype, expanded with synonyms.
     */
    private void indexWebApp(WebApp webApp, SerializedProject project){
        try {
            Document doc = startIndexingTaggableObject(webApp, project);
            addSubtypeData(doc, IndexableType.WEB_APP, webApp.type);
            finishIndexingTaggableObject(webApp, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index web app " + webApp.getFullId(), e);
        }
    }

    /**
     * Writes one column-index document per dataset column, keyed from project key, dataset name
     * and column name. It copies dataset-level data onto the column: authorized members, timeline,
     * tags, short description, feature group and quick sharing. Nothing is written when column
     * indexing is disabled, and errors are logged and not thrown.
     */
    private void indexColumn(SchemaColumn column, SerializedProject project, SerializedDataset dataset, InternalDataCatalogService.TimelineDigest timeline, boolean isQuicklyShareable){
        if (!INDEX_COLUMNS) {
            return;
        }
        String objectKey = InternalDataCatalogHelper.objectKey(dataset.projectKey, dataset.name, column.getName(), null);
        try {
            Document mainDocument = new Document();
            String type = IndexableType.COLUMN.name().toLowerCase();
            columnLuceneMappingsAnalyzer.indexStringField(mainDocument, "_type", type, type);
            // The members come from the dataset's own permissions and exposures, so a column can
            // be seen by the same members as its dataset.
            Set<String> authorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DATASET, dataset.name);
            addAuthorizedMembersDataColumns(mainDocument, project, ITaggingService.TaggableType.DATASET, dataset.getId(), authorizedMembers, type);
            if (timeline != null) {
                addEditionDataFromTimelineColumns(mainDocument, timeline, type);
            }
            columnLuceneMappingsAnalyzer.indexStringField(mainDocument, "name", column.getName(), type);
            columnLuceneMappingsAnalyzer.indexStringField(mainDocument, "storedAs", column.getType().toString(), type);
            columnLuceneMappingsAnalyzer.indexStringField(mainDocument, "dataset", dataset.name, type);
            columnLuceneMappingsAnalyzer.indexBooleanField(mainDocument, "fromFeatureGroup", dataset.featureGroup, type);
            columnLuceneMappingsAnalyzer.indexStringField(mainDocument, "description", column.comment, type);
            columnLuceneMappingsAnalyzer.indexStringField(mainDocument, "shortDesc", dataset.shortDesc, type);
            columnLuceneMappingsAnalyzer.indexStringField(mainDocument, "meaning", column.getMeaning(), type);
            columnLuceneMappingsAnalyzer.indexStringField(mainDocument, "projectKey", project.projectKey, type);
            columnLuceneMappingsAnalyzer.indexStringField(mainDocument, "projectName", project.name, type);
            columnLuceneMappingsAnalyzer.indexStringFields(mainDocument, "tag", dataset.tags, type);
            columnLuceneMappingsAnalyzer.indexBooleanField(mainDocument, "isQuicklyShareable", isQuicklyShareable, type);
            columnLuceneMappingsAnalyzer.indexStringField(mainDocument, "type", column.getTypeString(), type);
            columnLuceneMappingsAnalyzer.indexStringField(mainDocument, "type_raw", column.getTypeString(), type);
            // "_id" is set here because column documents go straight to addDocument instead of
            // through pushToIndex.
            columnLuceneMappingsAnalyzer.indexStringField(mainDocument, "_id", objectKey, type);
            columnIndexManager.addDocument(mainDocument, objectKey);
        } catch(Exception e) {
            logger.error("Failed to index column " + objectKey, e);
        }
    }

    /**
     * Writes a meaning document to the column index, keyed by meaning id, with its entries and
     * mappings stored as JSON only when present. Errors are logged and not thrown.
     */
    private void indexMeaning(UserDefinedMeaning meaning) {
        try {
            String type = IndexableType.MEANING.index();
            Document doc = new Document();
            columnLuceneMappingsAnalyzer.indexStringField(doc, "_type", IndexableType.MEANING.index(), type);
            columnLuceneMappingsAnalyzer.indexStringField(doc, "_id", meaning.id, type);
            columnLuceneMappingsAnalyzer.indexStringField(doc, "id", meaning.id, type);
            columnLuceneMappingsAnalyzer.indexStringField(doc, "udm_type", meaning.type.name(), type);
            columnLuceneMappingsAnalyzer.indexStringField(doc, "description", meaning.description, type);
            columnLuceneMappingsAnalyzer.indexStringField(doc, "label", meaning.label, type);
            columnLuceneMappingsAnalyzer.indexStringField(doc, "pattern", meaning.pattern, type);
            if (meaning.entries != null) {
                JsonArray jsonEntries = new JsonArray();
                for (UserDefinedMeaning.Entry entry : meaning.entries) {
                    JsonObject jsonEntryElement = new JsonObject();
                    jsonEntryElement.addProperty("value", entry.value);
                    jsonEntryElement.addProperty("color", entry.color);
                    jsonEntries.add(jsonEntryElement);
                }
                doc.add(new StoredField("$json_entries", gson.toJson(jsonEntries)));
            }
            if (meaning.mappings != null) {
                JsonArray jsonMappings = new JsonArray();
                for (UserDefinedMeaning.Mapping mapping : meaning.mappings) {
                    JsonObject jsonMappingsElement = new JsonObject();
                    jsonMappingsElement.addProperty("from", mapping.from);
                    JsonObject jsonMappingsToElement = new JsonObject();
                    jsonMappingsToElement.addProperty("value", mapping.to.value);
                    jsonMappingsToElement.addProperty("color", mapping.to.color);
                    jsonMappingsElement.add("to", jsonMappingsToElement);
                    jsonMappings.add(jsonMappingsElement);
                }
                doc.add(new StoredField("$json_mappings", gson.toJson(jsonMappings)));
            }
            // The meaning id is the document key, which matches the id used by handleMeaningChange
            // when deleting.
            columnIndexManager.addDocument(doc, meaning.id);
        } catch (Exception e) {
            logger.error("Failed to index meaning " + meaning.id, e);
        }
    }

    private void indexModelComparison(ModelComparison modelComparison, SerializedProject project){
        try {
            Document doc = startIndexingTaggableObject(modelComparison, project);
            finishIndexingTaggableObject(modelComparison, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index model comparison " + modelComparison.getFullId(), e);
        }
    }

    private void indexWorksheet(Worksheet worksheet, SerializedProject project){
        try {
            Document doc = startIndexingTaggableObject(worksheet, project);
            internalLuceneMappingsAnalyzer.indexStringField(doc, "dataset", worksheet.getDataSpec().inputDatasetSmartName, IndexableType.STATISTICS_WORKSHEET.name().toLowerCase());
            finishIndexingTaggableObject(worksheet, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index worksheet " + worksheet.getFullId(), e);
        }
    }

    private void indexZone(Zone zone, SerializedProject project){
        try {
            Document doc = startIndexingTaggableObject(zone, project);
            finishIndexingTaggableObject(zone, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index zone " + zone.getFullId(), e);
        }
    }

    /**
     * Builds the labeling task document like a recipe document: inputs and outputs per role with
     * resolved types, where unresolved refs are kept without a type and logged as warnings. Unlike
     * recipes, roles and names go only into the stored JSON, not into separate indexed fields.
     */
    private void indexLabelingTask(LabelingTask task, SerializedProject project){
        try {
            Document doc = startIndexingTaggableObject(task, project);
            JsonArray jsonInputs = new JsonArray();
            for (Map.Entry<String, LabelingTask.InputRole> role: task.inputs.entrySet()) {
                for (LabelingTask.LabelingTaskInput labelingTaskInput : role.getValue().items) {
                    JsonObject jsonInputElement = new JsonObject();
                    jsonInputElement.addProperty("role", role.getKey());
                    jsonInputElement.addProperty("name", labelingTaskInput.ref);
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(task.getProjectKey(), labelingTaskInput.ref);
                        jsonInputElement.addProperty("type", flowComputable.getType().name());
                    } catch(Exception e) {
                        logger.warnV("Unable to find a labeling task input type for computable %s: %s", labelingTaskInput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }
                    jsonInputs.add(jsonInputElement);
                }
            }
            doc.add(new StoredField("$json_inputs", gson.toJson(jsonInputs)));
            JsonArray jsonOutputs = new JsonArray();
            for (Map.Entry<String, LabelingTask.OutputRole> role: task.outputs.entrySet()) {
                for (LabelingTask.LabelingTaskOutput recipeOutput : role.getValue().items) {
                    // The output name is always the raw ref; there is no store-name replacement as
                    // in indexRecipe.
                    String name = recipeOutput.ref;
                    String type = null;
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(task.getProjectKey(), recipeOutput.ref);
                        type = flowComputable.getType().name();
                    } catch(Exception e) {
                        logger.warnV("Unable to find a labeling task output type for computable %s: %s", recipeOutput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }
                    JsonObject jsonOutputElement = new JsonObject();
                    jsonOutputElement.addProperty("role", role.getKey());
                    jsonOutputElement.addProperty("name", name);
                    if(type != null) {
                        jsonOutputElement.addProperty("type", type);
                    }
                    jsonOutputs.add(jsonOutputElement);
                }
            }
            doc.add(new StoredField("$json_outputs", gson.toJson(jsonOutputs)));
            // The task's subtype is expanded with synonyms in the same way as recipes and
            // datasets.
            addSubtypeData(doc, IndexableType.LABELING_TASK, task.getSubtype());
            finishIndexingTaggableObject(task, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index labeling task " + task.getFullId(), e);
        }
    }

    /**
     * Approximate counts for the project document when only part of the project changed. Notebooks
     * add up the Jupyter, SQL and search counts; analyses and models are counted by going through
     * the analysis heads.
     */
    public InternalDataCatalogService.ProjectItemCounts getProjectItemCounts(SerializedProject project) throws Exception {
        InternalDataCatalogService.ProjectItemCounts counts = new InternalDataCatalogService.ProjectItemCounts();
        counts.numDatasets = datasetsDAO.approximateCount(project.projectKey);
        counts.numRecipes = recipesDAO.approximateCount(project.projectKey);
        counts.numNotebooks = jupyterService.approximateCount(project.projectKey)
                + sqlNotebooksDAO.approximateCount(project.projectKey)
                + searchNotebooksDAO.approximateCount(project.projectKey);
        counts.numInsights = insightsService.approximateCount(project.projectKey);
        counts.numDashboards = dashboardsService.approximateCount(project.projectKey);
        counts.numWebApps = webAppsService.approximateCount(project.projectKey);
        counts.numReports = reportsService.approximateCount(project.projectKey);
        counts.numSavedModels = savedModelsDAO.approximateCount(project.projectKey);
        counts.numManagedFolders = managedFolderDAO.approximateCount(project.projectKey);
        counts.numScenarios = scenariosService.approximateCount(project.projectKey);
        counts.numWikiArticles = articlesDAO.approximateCount(project.projectKey);
        counts.numStatisticsWorksheets = worksheetsService.approximateCount(project.projectKey);
        counts.numFlowZones = zonesDAO.approximateCount(project.projectKey);
        counts.numLabelingTasks = labelingTasksDAO.approximateCount(project.projectKey);

        // Analysis heads are listed without the extra flag that indexWholeProject passes.
        for (AnalysisCoreParams.AnalysisListItem analysisHead : analysisCRUDService.listHeadsUnsafe(project.projectKey, null)) {
            counts.numAnalyses++;
            counts.numModels += analysisHead.nbMLTasks;
        }
        counts.numTasks = countTasks(project);
        return counts;
    }

    /**
     * Counts checklist items that are not done across all checklists: lists [done, open] and
     * [open] give 2.
     */
    private int countTasks(SerializedProject project) {
        int numTasks = 0;
        for (Checklist checklist : project.checklists.checklists) {
            for (Checklist.ChecklistItem item : checklist.items) {
                if (!item.done) {
                    numTasks++;
                }
            }
        }
        return numTasks;
    }

    /**
     * Stamps a document with its key and lowercased type, then hands it to the index manager under
     * that key. A null type or blank key fails the precondition before anything is written.
     */
    private void pushToIndex(IndexableType type, String objectKey, Document doc, LuceneIndexManager indexManager) throws IOException {
        Preconditions.checkArgument(type != null, "IndexableType not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(objectKey), "objectKey not specified");
        indexManager.getMappingsAnalyzer().indexStringField(doc, "_id", objectKey, type.name().toLowerCase());
        indexManager.getMappingsAnalyzer().indexStringField(doc, "_type", type.name().toLowerCase(), type.name().toLowerCase());
        indexManager.addDocument(doc, objectKey);
    }

    /**
     * Removes an object's document by key and type, then its discussion documents. Datasets also
     * lose their column documents, and datasets and recipes schedule a project rebuild, which
     * recomputes the lineage and counts held by the remaining documents.
     */
    private void delete(ITaggingService.TaggableType type, String projectKey, String id) throws IOException {
        // The key is built without a workspace key, so workspace discussion documents are not
        // removed through this key.
        String objectKey = InternalDataCatalogHelper.objectKey(projectKey, type, id, null);
        deleteById(internalIndexManager, IndexableType.get(type).index(), objectKey);
        deleteDiscussionsForObject(new TaggableObjectsService.TaggableObjectRef(projectKey, type, id));
        if (type == ITaggingService.TaggableType.DATASET) {
            deleteColumnsForDataset(projectKey, id);
        }
        if (type == ITaggingService.TaggableType.RECIPE || type == ITaggingService.TaggableType.DATASET) {
            indexWholeProjectDebounced(projectKey);
        }
    }

    private void deleteColumnsForDataset(String projectKey, String datasetName) throws IOException {
        deleteByQuery(columnIndexManager, storedColumnsForDatasetQuery(projectKey, datasetName));
    }

    private void deleteDiscussionsForObject(TaggableObjectsService.TaggableObjectRef tor) throws IOException {
        deleteByQuery(internalIndexManager, storedDiscussionsForObjectQuery(tor));
    }

    private void deleteObjectsForProject(String projectKey) throws IOException {
        deleteByQuery(internalIndexManager, storedObjectsForProjectQuery(projectKey));
    }

    private void deleteColumnsForProject(String projectKey) throws IOException {
        deleteByQuery(columnIndexManager, storedColumnsForProjectQuery(projectKey));
    }

    /**
     * Holds timeline heads, contributors and discussions per object reference for one indexing
     * pass. fillForAllObjects loads them for all given projects before a full rebuild,
     * fillForObject loads one object before an event, and clear drops everything; the lookups
     * never return a null list.
     */
    private class IndexationCache {
        Map<TaggableObjectsService.TaggableObjectRef, HeadWithVersioningInfo> creationAndUpdateInfoCache;
        Map<TaggableObjectsService.TaggableObjectRef, Collection<String>> contributorsCache;
        Map<TaggableObjectsService.TaggableObjectRef, List<Discussion>> discussionsCache;

        /**
         * Loads creation and update heads and contributors for all objects of the given projects,
         * and discussions for everything, replacing the three maps.
         */
        void fillForAllObjects(Collection<SerializedProject> projects) throws Exception {
            List<String> projectKeys = new ArrayList<>(projects.size());
            for(SerializedProject project : projects) {
                projectKeys.add(project.projectKey);
            }
            logger.info("Reading timeline data");
            try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexAll.timelineRequests")) {
                creationAndUpdateInfoCache = timelinesService.getCreationAndUpdateInfoForAllObjects(projectKeys);
                contributorsCache = timelinesService.getContributorsForAllObjects(projectKeys);
            }
            logger.info("Reading discussions data");
            try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexAll.discussionsRequests")) {
                discussionsCache = discussionsService.getAllDiscussions();
            }
        }

        /**
         * Returns a fresh list, empty when the cache is not filled or has nothing for the
         * reference, so callers can iterate without null checks.
         */
        List<Discussion> getDiscussions(TaggableObjectsService.TaggableObjectRef tor) {
            List<Discussion> discussions;
            if (discussionsCache == null) {
                discussions = Lists.newArrayList();
            } else if (discussionsCache.get(tor) != null) {
                discussions = Lists.newArrayList(discussionsCache.get(tor));
            } else {
                discussions = Lists.newArrayList();
            }
            return discussions;
        }

        /**
         * Also never returns null; an unfilled cache logs a warning and gives an empty list.
         */
        List<String> getContributors(TaggableObjectsService.TaggableObjectRef tor) {
            List<String> contributors;
            if (contributorsCache == null) {
                logger.warn("Cache not initialized");
                contributors = Lists.newArrayList();
            } else if (contributorsCache.get(tor) != null) {
                contributors = Lists.newArrayList(contributorsCache.get(tor));
            } else {
                contributors = new ArrayList<>();
            }
            return contributors;
        }

        /**
         * Returns null when the cache is not filled or has no head for the reference, which makes
         * the timeline digest fall back to timelinesService.
         */
        HeadWithVersioningInfo getCreationAndUpdateInfo(TaggableObjectsService.TaggableObjectRef tor) {
            HeadWithVersioningInfo head;
            if (creationAndUpdateInfoCache == null || !creationAndUpdateInfoCache.containsKey(tor)) {
                head = null;
            } else {
                head = creationAndUpdateInfoCache.get(tor);
            }
            return head;
        }

        /**
         * Replaces the maps with ones for this single reference, dropping whatever an earlier fill
         * left.
         */
        void fillForObject(TaggableObjectsService.TaggableObjectRef tor) throws Exception{
            discussionsCache = new HashMap<>();
            discussionsCache.put(tor, discussionsService.getForObject(tor));
            contributorsCache = new HashMap<>();
            if (StringUtils.isBlank(tor.workspaceKey)) {
                // no timeline data is read for workspace objects
                contributorsCache.put(tor, timelinesService.getContributorsForObject(tor));
                // For a workspace object this map is not replaced and keeps its earlier value,
                // which is null after clear.
                creationAndUpdateInfoCache = new HashMap<>();
                HeadWithVersioningInfo head = timelinesService.getCreationAndUpdateInfo(tor);
                if (head != null) {
                    creationAndUpdateInfoCache.put(tor, head);
                }
            }
        }

        /**
         * Setting the maps to null sends later lookups to their empty or null fallbacks until the
         * next fill.
         */
        void clear() {
            creationAndUpdateInfoCache = null;
            contributorsCache = null;
            discussionsCache = null;
        }

    }

}
