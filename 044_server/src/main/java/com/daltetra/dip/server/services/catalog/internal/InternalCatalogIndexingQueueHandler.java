package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.badges.ProjectTypeBadgesService;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.lambda.mgmt.LambdaServicesCRUDService;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.CatalogFlushRequestedEvent;
import com.daltetra.dip.server.notifications.backend.DataCollectionChangedEvent;
import com.daltetra.dip.server.notifications.backend.DatasetChangedEvent;
import com.daltetra.dip.server.notifications.backend.DatasetChartsChangedEvent;
import com.daltetra.dip.server.notifications.backend.DebugForceIndexProjectEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionClosedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionDeletedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionImportEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionReplyEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionUpdateEvent;
import com.daltetra.dip.server.notifications.backend.MeaningChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceDatastoryChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceDeletedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceLinkChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceObjectChangedEvent;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.projects.ProjectFeaturesUsageService;
import com.daltetra.dip.stories.service.StoriesDashboardsService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DebounceExecutor;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private LabelingTasksDAO labelingTasksDAO;
    @Autowired private AgentReviewsDAO agentReviewsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private JupyterService jupyterService;
    @Autowired private SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired private SearchNotebooksDAO searchNotebooksDAO;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private TimelinesService timelinesService;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private MeaningsService meaningsService;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private InsightsService insightsService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private CodeStudioObjectsService codeStudioObjectsService;
    @Autowired private ReportsService reportsService;
    @Autowired private ComputableFromRefService computableFromRefService;
    @Autowired private DiscussionsService discussionsService;
    @Autowired private ScenariosService scenariosService;
    @Autowired private WikisService wikisService;
    @Autowired private ArticlesDAO articlesDAO;
    @Autowired private WorksheetsService worksheetsService;
    @Autowired private EnrichmentService enrichmentService;
    @Autowired private ZonesDAO zonesDAO;
    @Autowired private ModelComparisonsCRUDService modelComparisonsCRUDService;
    @Autowired private ExposedObjectsService exposedObjectsService;
    @Autowired private WorkspacesService workspacesService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired private ProjectFeaturesUsageService projectFeaturesUsageService;
    @Autowired private DataCollectionsService dataCollectionService;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private PromptStudioDAO promptStudioDAO;
    @Autowired private ExploresService exploresService;
    @Autowired private AgentToolsDAO agentToolsDAO;
    @Autowired private SemanticModelsDAO semanticModelsDAO;
    @Autowired private LambdaServicesCRUDService lambdaServicesCRUDService;
    @Autowired private ProjectTypeBadgesService projectTypeBadgesService;
    @Autowired private AppsService appsService;
    @Autowired private VariablesService variablesService;
    @Autowired private StoriesDashboardsService storiesDashboardsService;
    @Autowired @Qualifier("internalMappingsAnalyzer") private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;
    @Autowired @Qualifier("columnMappingsAnalyzer") private LuceneMappingsAnalyzer columnLuceneMappingsAnalyzer;
    @Autowired @Qualifier("internalIndexManager") private LuceneIndexManager internalIndexManager;
    @Autowired @Qualifier("columnIndexManager") private LuceneIndexManager columnIndexManager;

    /**
     * These settings are read once, when the class loads, so changing them later has no effect
     * until a restart. With the defaults, indexing starts 15000 ms (15 s) after init, and the
     * debounce period is 30000 ms (30 s).
     */
    private static final int INITIAL_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.initialDelay", 15000);
    private static final int DEBOUNCE_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.projectIndexingDebouncePeriod", 30000);
    private static final boolean INDEX_COLUMNS = ApplicationConfigurator.getParams()
            .getBoolParam("dku.catalog.indexColumns", true);
    private static final boolean INDEX_TIMELINE = ApplicationConfigurator.getParams()
            .getBoolParam("dku.catalog.timeline.enabled", true);

    private static final boolean INDEX_DISCUSSIONS = ApplicationConfigurator.getParams()
            .getBoolParam("dku.catalog.discussions.enabled", true);

    /**
     * These are project keys read from a comma-separated setting. They are copied into a HashSet
     * for constant-time lookups, and the set is empty when the setting is unset.
     */
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));

    /**
     * These taggable types are excluded from indexing: the API and project deployer objects, and
     * code studio templates.
     */
    private static final Set<ITaggingService.TaggableType> ignoredTaggableTypes = Sets.newHashSet(
            ITaggingService.TaggableType.API_DEPLOYER_INFRA,
            ITaggingService.TaggableType.API_DEPLOYER_SERVICE,
            ITaggingService.TaggableType.API_DEPLOYER_DEPLOYMENT,
            ITaggingService.TaggableType.PROJECT_DEPLOYER_INFRA,
            ITaggingService.TaggableType.PROJECT_DEPLOYER_PROJECT,
            ITaggingService.TaggableType.PROJECT_DEPLOYER_DEPLOYMENT,
            ITaggingService.TaggableType.CODE_STUDIO_TEMPLATE
    );

    private IndexationCache cache = new IndexationCache();
    private Map<String, Map<String, List<String>>> synonyms;
    /**
     * Debouncing uses the period set above, so several requests for the same project within 30 s
     * with the defaults can run as one.
     */
    private DebounceExecutor debounceExecutor = new DebounceExecutor("InternalCatalog", DEBOUNCE_DELAY);

    /**
     * These are field names of the internal index that can hold several values per document.
     * Set.of rejects duplicate elements, so a name listed twice makes class initialization fail.
     */
    public static final Set<String> MULTIVALUED_FIELDS = Set.of(
            "ancestors", "attachments", "code", "column", "columns", "discussionAuthor", "discussionAuthorName",
            "discussionReply", "discussions", "pageLabels", "pages", "successors", "type", "typeBadges", "usedIn",
            "authorized_dashboard_groups", "authorized_dashboard_users", "authorized_discussion_groups",
            "authorized_discussion_users", "authorized_members", "dataCollection", "tag", "user", "workspace",
            "workspaceObjectNames"
    );

    /**
     * These are the fields exposed as facets on the internal index. Some come in both analyzed and
     * ".raw" forms, and only the listed form is faceted.
     */
    public static final Set<String> FACETS = Set.of(
            "_type", "catalog.raw", "closed", "connection.raw", "dataset", "isQuicklyShareable", "language",
            "objectType", "owner", "partitioned", "projectKey.raw", "schema.raw", "tag.raw", "typeBadges", "type_raw",
            "workspaceKey", "dataCollection", "dataSteward", "isInDataCollection", "user", "isShared"
    );

    /**
     * This maps each indexed type to its fields that hold serialized JSON. Map.ofEntries rejects
     * duplicate keys and Set.of rejects duplicate elements, and either one makes this class fail
     * to load.
     */
    public static final Map<IndexableType, Set<String>> JSON_FIELDS = Map.ofEntries(
            Map.entry(IndexableType.ANALYSIS, Set.of("discussions", "mlTasks")),
            Map.entry(IndexableType.ARTICLE, Set.of("attachments", "discussions")),
            Map.entry(IndexableType.DASHBOARD, Set.of("discussions", "pageLabels", "pages")),
            Map.entry(IndexableType.DATASET, Set.of("columns", "discussions", "partitioning", "recursiveInputs", "recursiveOutputs")),
            Map.entry(IndexableType.FLOW_ZONE, Set.of("discussions")),
            Map.entry(IndexableType.INSIGHT, Set.of("discussions")),
            Map.entry(IndexableType.KNOWLEDGE_BANK, Set.of("discussions")),
            Map.entry(IndexableType.LABELING_TASK, Set.of("discussions", "inputs", "outputs")),
            Map.entry(IndexableType.MANAGED_FOLDER, Set.of("discussions", "partitioning")),
            Map.entry(IndexableType.MODEL_COMPARISON, Set.of("discussions")),
            Map.entry(IndexableType.MODEL_EVALUATION_STORE, Set.of("discussions")),
            Map.entry(IndexableType.NOTEBOOK, Set.of("discussions")),
            Map.entry(IndexableType.PROJECT, Set.of("discussions")),
            Map.entry(IndexableType.PROMPT_STUDIO, Set.of("discussions")),
            Map.entry(IndexableType.AGENT_REVIEW, Set.of("discussions")),
            Map.entry(IndexableType.RECIPE, Set.of("discussions", "inputs", "outputs")),
            Map.entry(IndexableType.REPORT, Set.of("discussions")),
            Map.entry(IndexableType.SAVED_MODEL, Set.of("discussions")),
            Map.entry(IndexableType.SCENARIO, Set.of("discussions")),
            Map.entry(IndexableType.STATISTICS_WORKSHEET, Set.of("discussions")),
            Map.entry(IndexableType.WEB_APP, Set.of("discussions"))
    );

    /**
     * This constant and the next two are the column-index counterparts of the internal-index sets
     * above, and they must be kept apart from them.
     */
    public static final Set<String> MULTIVALUED_FIELDS_COLUMNS = Set.of("authorized_members", "tag", "user");

    public static final Set<String> FACETS_COLUMNS = Set.of("_type", "dataset.raw", "dataset", "isQuicklyShareable",
            "meaning", "projectKey.raw", "storedAs", "tag.raw", "udm_type", "user");

    /**
     * Only meanings carry JSON fields in the column index.
     */
    public static final Map<IndexableType, Set<String>> JSON_FIELDS_COLUMNS = Map.ofEntries(
            Map.entry(IndexableType.MEANING, Set.of("entries", "mappings"))
    );

    private static final String PLUGIN_AGENT_LABEL_PREFIX = "Plugin Agent: ";

    InternalCatalogIndexingQueueHandler() {
        super("internal-catalog");
        // This call fills the @Autowired fields above. The event handlers read those fields, so it
        // has to run before any event is handled.
        SpringUtils.getInstance().autowire(this);
        // Load the synonyms once, from a resource next to InternalDataCatalogService in its
        // package rather than this class. An IOException is rethrown as an Error, not an
        // Exception, so a handler is never built without its synonyms.
        try (InputStream is = InternalDataCatalogService.class.getResourceAsStream("index-synonyms-internal.json")) {
            synonyms = JSON.parse(is, new TypeToken<Map<String, Map<String, List<String>>>>(){});
        } catch (IOException e) {
            throw new Error("failed to load synonyms", e);
        }
    }

    /**
     * Events are dispatched on their name, and each branch casts the event to the class that goes
     * with that name. A name paired with a different event class throws ClassCastException.
     * Unknown names are ignored.
     */
    @Override
    public void handleQueueEvent(BackendEvent event) throws Exception {
        switch (event.getName()) {
            case "lucene-init-index": {
                // This blocks the handling thread for INITIAL_DELAY before the first indexing run,
                // 15 s by default.
                TimeUnit.MILLISECONDS.sleep(INITIAL_DELAY);
                // Unlike the static settings, this one is read each time the init event is
                // handled.
                boolean indexAllAtStartup = DKUApp.getParams().getBoolParam("dku.catalog.indexAtStartup", true);
                if (indexAllAtStartup) {
                    indexAll();
                } else {
                    logger.debug("Fake initial indexing");
                    // Marks the handler initialized without building anything. The index stays as
                    // it was until objects change or a force-index event arrives.
                    initialized = true;
                }
                break;
            }
            case "debug-force-index-all":
                logger.info("debug force index all");
                indexAll();
                break;
            case "debug-force-index-project":
                logger.info("debug force index project: " + ((DebugForceIndexProjectEvent)event).projectKey);
                indexWholeProject(((DebugForceIndexProjectEvent)event).projectKey);
                // Refresh both searchers so the forced reindex is visible to searches as soon as
                // this event completes.
                internalIndexManager.refreshIndexSearcherOrWait();
                columnIndexManager.refreshIndexSearcherOrWait();
                break;
            case "flush-requested":
                handleFlushRequest((CatalogFlushRequestedEvent)event);
                break;
            case "object-change":
                handleObjectChanged((TaggableObjectChangedEvent)event);
                break;
            case "dataset-change": {
                AnyLoc loc = ((DatasetChangedEvent)event).fullDatasetName;

                // A read transaction covers both the project lookup and the workspace cache fill,
                // and try-with-resources closes it even when indexing throws.
                try (Transaction t  = transactionService.beginRead()) {
                    SerializedProject sp = projectsService.getOrNullUnsafe(loc.getProjectKey());
                    // Skip unknown projects and app instances
                    if (sp != null && sp.projectAppType != SerializedProject.ProjectAppType.APP_INSTANCE) {
                        // The workspace cache is filled for this dataset before it is indexed, so
                        // the dataset document is built with current workspace data.
                        cache.fillWorkspaceCacheForObject_T(new TaggableObjectsService.TaggableObjectRef(loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getId()));
                        // The last two arguments are passed as null here.
                        handleDatasetChange(loc.getProjectKey(), loc.getId(), null, null);
                    }
                }
                break;
            }
            case "data-collection-change":
                handleDataCollectionChange((DataCollectionChangedEvent)event);
                break;
            case "meaning-change":
                handleMeaningChange((MeaningChangedEvent)event);
                break;
            case "meanings-folder-change":
                // globally re-index meanings unconditionally
                handleAllMeaningsChanged();
                break;
            case "discussion-import": {
                DiscussionImportEvent impEvt = (DiscussionImportEvent) event;
                // Import, update, reply and close all go through the same reply handler, which
                // reindexes the object the discussion belongs to. Only deletion takes a separate
                // path.
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(impEvt.projectKey, impEvt.objectType, impEvt.objectId, impEvt.workspaceKey));
                break;
            }
            case "discussion-update": {
                DiscussionUpdateEvent upEvt = (DiscussionUpdateEvent) event;
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(upEvt.projectKey, upEvt.objectType, upEvt.objectId, upEvt.workspaceKey));
                break;
            }
            case "discussion-reply": {
                DiscussionReplyEvent replyEvt = (DiscussionReplyEvent) event;
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(replyEvt.projectKey, replyEvt.objectType, replyEvt.objectId, replyEvt.workspaceKey));
                break;
            }
            case "discussion-delete": {
                DiscussionDeletedEvent delEvt = (DiscussionDeletedEvent) event;
                handleDiscussionDeleted(new TaggableObjectsService.TaggableObjectRef(delEvt.projectKey, delEvt.objectType, delEvt.objectId, delEvt.workspaceKey));
                break;
            }
            case "discussion-close": {
                DiscussionClosedEvent closeEvt = (DiscussionClosedEvent) event;
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(closeEvt.projectKey, closeEvt.objectType, closeEvt.objectId, closeEvt.workspaceKey));
                break;
            }
            case "dataset-charts-change":
                handleDatasetChartsChangedEvent((DatasetChartsChangedEvent)event);
                break;
            case "workspace-item-changed":
                handleWorkspaceObjectChanged((WorkspaceObjectChangedEvent) event);
                break;
            // Creation, membership changes and updates of a workspace share one handler.
            case "workspace-created":
            case "workspace-membership-changed":
            case "workspace-updated":
                handleWorkspaceCreatedOrChanged((WorkspaceEvent) event);
                break;
            case "workspace-deleted":
                handleWorkspaceDeleted((WorkspaceDeletedEvent) event);
                break;
            case "workspace-link-changed":
                handleWorkspaceLinkChanged((WorkspaceLinkChangedEvent) event);
                break;
            case "workspace-story-changed":
                handleWorkspaceStoryChanged((WorkspaceDatastoryChangedEvent) event);
                break;
            // Events with other names are skipped and throw nothing.
            default:
                break;
        }
    }
}
