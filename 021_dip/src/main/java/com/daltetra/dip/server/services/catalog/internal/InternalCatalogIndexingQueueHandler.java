/*
 * Keeps the Elasticsearch catalog indexes "dss" and "dss-columns" in step with project contents by
 * turning backend events into bulk index and delete requests. handleQueueEvent dispatches each
 * event by its name: server start creates mappings and runs indexAll, while object, dataset,
 * meaning and discussion events go through per-type handlers that mostly end by flushing the bulk
 * processor and refreshing "dss". Each object document is opened by startIndexingTaggableObject,
 * given type-specific fields, then passed to finishIndexingTaggableObject, which adds timeline and
 * discussion data and queues it. That timeline and discussion data is read from the shared
 * IndexationCache, which handlers fill for one object or for all projects before indexing and
 * clear in finally blocks afterwards. Creations, renames and dataset or recipe deletions also
 * schedule a debounced whole-project reindex keyed by project key.
 */
package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams.AnalysisListItem;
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
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.CatalogFlushRequestedEvent;
import com.daltetra.dip.server.notifications.backend.DatasetChangedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionClosedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionDeletedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionImportEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionReplyEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionUpdateEvent;
import com.daltetra.dip.server.notifications.backend.MeaningChangedEvent;
import com.daltetra.dip.server.notifications.backend.MeaningChangedEvent.MeaningActionType;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterService.JupyterNotebookListEntry;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableListItem;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractElasticsearchService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.internal.InternalDataCatalogService.ProjectItemCounts;
import com.daltetra.dip.server.services.catalog.internal.InternalDataCatalogService.TimelineDigest;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DebounceExecutor;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.wikis.WikisService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that consumes queued backend events on the "internal-catalog-queue-handler" queue
 * and writes catalog documents through the bulk processor and client inherited from
 * AbstractIndexingQueueHandler.
 */
@Service
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

    /**
     * Collaborators used to load objects inside read transactions. They are injected by Spring and
     * the constructor also calls autowire on this instance explicitly.
     */
    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private ModelEvaluationStoresDAO modelEvaluationStoresDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private JupyterService jupyterService;

    @Autowired
    private SQLNotebooksDAO sqlNotebooksDAO;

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

    /**
     * Milliseconds slept on "elasticsearch-server-started" before mappings are created and full
     * indexing begins; 15000 by default, i.e. 15 seconds.
     */
    private static final int INITIAL_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.initialDelay", 15000);
    /**
     * Page size for the internal searches that find documents to delete (objects, dataset columns,
     * discussions); 10000 by default.
     */
    private static final int INTERNAL_MAX_RESULTS = ApplicationConfigurator.getParams().getIntParam("dku.catalog.internalMaxResults", 10000);
    /**
     * Period handed to the DebounceExecutor that delays whole-project and full reindexes; 30000 by
     * default.
     */
    private static final int DEBOUNCE_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.projectIndexingDebouncePeriod", 30000);
    
    /**
     * Project keys read from a CSV setting. dataset-change events, handleObjectChanged and
     * handleDiscussionReply return early for these keys, so their objects are neither indexed nor
     * deleted by those paths.
     */
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));
    
    /**
     * Deployer and lambda types; handleObjectChanged returns before any lookup when an event
     * carries one of these types.
     */
    private static final Set<TaggableType> ignoredTaggableTypes = Sets.newHashSet(TaggableType.LAMBDA_SERVICE, TaggableType.API_DEPLOYER_INFRA,
            TaggableType.API_DEPLOYER_SERVICE, TaggableType.API_DEPLOYER_DEPLOYMENT,
            TaggableType.PROJECT_DEPLOYER_INFRA, TaggableType.PROJECT_DEPLOYER_PROJECT,
            TaggableType.PROJECT_DEPLOYER_DEPLOYMENT);
    
    /**
     * One cache shared by every indexing path. Each handler fills it (for one object or for all
     * projects) before building documents and clears it in a finally block, so it holds data for a
     * single operation at a time.
     */
    private IndexationCache cache = new IndexationCache();

    /**
     * Synonym table loaded once from a JSON resource: index type name -> subtype -> list of extra
     * search terms, read by addSubtypeData.
     */
    private Map<String,Map<String, List<String>>> synonyms;

    /**
     * Holds pending reindex actions keyed by project key or "__DKU_INDEX_ALL__";
     * handleFlushRequest runs whatever is pending immediately.
     */
    private DebounceExecutor debounceExecutor = new DebounceExecutor("InternalCatalog", DEBOUNCE_DELAY);

    /**
     * When true (the default), every recipe's payload is indexed as "code"; when false only
     * recipes whose params are CodeRecipeParams get it.
     */
    private boolean indexAllRecipePayloads;

    /**
     * Package-private constructor: names the queue, wires dependencies, loads the synonym table
     * and reads the recipe payload setting.
     */
    InternalCatalogIndexingQueueHandler() {
        super("internal-catalog-queue-handler");

        SpringUtils.getInstance().autowire(this);

        // The resource is resolved relative to InternalDataCatalogService's package;
        // try-with-resources closes the stream whether parsing succeeds or not.
        try (InputStream is = InternalDataCatalogService.class.getResourceAsStream("elasticsearch-synonyms.json")) {
            this.synonyms = JSON.parse(is, new TypeToken<Map<String,Map<String, List<String>>>>() {});
        } catch (IOException e) {
            // An unreadable synonym file is raised as an Error, so construction fails instead of
            // running without synonyms.
            throw new Error("failed to load synonyms", e);
        }

        indexAllRecipePayloads = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.recipes.indexAllPayloads", true);
    }

    @Override
    public void handleQueueEvent(BackendEvent event) throws Exception {
        // Events are routed by name; names not listed fall to the default branch and are ignored.
        switch (event.getName()) {
            case "elasticsearch-server-started":
                // Blocks this handler's thread for INITIAL_DELAY before touching the cluster, so
                // later queued events wait behind it.
                TimeUnit.MILLISECONDS.sleep(INITIAL_DELAY);
                // Both mappings are created before indexAll so the first documents are stored
                // under the declared schemas.
                createMappings("dss","elasticsearch-schema.json");
                createMappings("dss-columns", "elasticsearch-columns-schema.json");
                indexAll();
                break;
            case "debug-force-index-all":
                logger.info("debug force index all");
                indexAll();
                break;
            case "flush-requested":
                // Flush requests carry a lock that a waiting caller blocks on; handleFlushRequest
                // releases it.
                CatalogFlushRequestedEvent flushEvent = (CatalogFlushRequestedEvent) event;
                handleFlushRequest(flushEvent);
                break;
            case "object-change":
                TaggableObjectChangedEvent toce = (TaggableObjectChangedEvent) event;
                handleObjectChanged(toce);
                // Pushes queued bulk requests and refreshes "dss" so the change becomes searchable
                // before the next event is handled.
                flushProcessorAndRefreshIndex("dss");
                break;
            case "dataset-change":
                // The event names the dataset through an AnyLoc; ignored projects return before
                // any transaction is opened and without the flush below.
                AnyLoc loc = ((DatasetChangedEvent) event).fullDatasetName;
                if(ignoredProjects.contains(loc.getProjectKey())){
                    return;
                }
                try (Transaction t = transactionService.beginRead()) {
                    SerializedProject sp = projectsService.getOrNullUnsafe(loc.getProjectKey());
                    // Projects that no longer exist, or that are app instances, are skipped; the
                    // null action makes handleDatasetChange index or delete the dataset by its
                    // current stored state.
                    if (sp != null && sp.projectAppType != SerializedProject.ProjectAppType.APP_INSTANCE) {
                        handleDatasetChange(loc.getProjectKey(), loc.getId(), null, null);
                    }
                }
                flushProcessorAndRefreshIndex("dss");
                break;
            case "meaning-change":
                handleMeaningChanged((MeaningChangedEvent) event);
                flushProcessorAndRefreshIndex("dss");
                break;
            case "meanings-folder-change":
                handleAllMeaningsChanged();
                flushProcessorAndRefreshIndex("dss");
                break;
            // Import, update, reply and close all reindex the object the discussion is attached
            // to, which rewrites its discussion documents and discussion summary fields.
            case "discussion-import": {
                DiscussionImportEvent impEvt = (DiscussionImportEvent) event;
                handleDiscussionReply(new TaggableObjectRef(impEvt.projectKey, impEvt.objectType, impEvt.objectId));
                flushProcessorAndRefreshIndex("dss");
                break;
            }
            case "discussion-update": {
                DiscussionUpdateEvent upEvt = (DiscussionUpdateEvent) event;
                handleDiscussionReply(new TaggableObjectRef(upEvt.projectKey, upEvt.objectType, upEvt.objectId));
                flushProcessorAndRefreshIndex("dss");
                break;
            }
            case "discussion-reply": {
                DiscussionReplyEvent replyEvt = (DiscussionReplyEvent) event;
                handleDiscussionReply(new TaggableObjectRef(replyEvt.projectKey, replyEvt.objectType, replyEvt.objectId));
                flushProcessorAndRefreshIndex("dss");
                break;
            }
            case "discussion-delete": {
                DiscussionDeletedEvent delEvt = (DiscussionDeletedEvent) event;
                // Deletion first removes every discussion document of the object, then reindexes
                // the object from the remaining discussions.
                handleDiscussionDeleted(new TaggableObjectRef(delEvt.projectKey, delEvt.objectType, delEvt.objectId));
                flushProcessorAndRefreshIndex("dss");
                break;
            }
            case "discussion-close": {
                DiscussionClosedEvent closeEvt = (DiscussionClosedEvent) event;
                handleDiscussionReply(new TaggableObjectRef(closeEvt.projectKey, closeEvt.objectType, closeEvt.objectId));
                flushProcessorAndRefreshIndex("dss");
                break;
            }
            default:break;
        }
    }

    /**
     * Chooses between a cheap rebuild of the project document alone and a debounced reindex of
     * every object in the project, based on the action and edit subtype.
     */
    private void handleProjectChange(TaggableObjectChangedEvent e) throws Exception {

        logger.info("Indexer handling project change event project=" + e.projectKey + " action=" + e.action + " subtype="
                + e.projectEditSubtype);

        switch (e.action) {
        case PROJECT_CREATE:
            logger.info("Simple project-only indexing (creation)");
            // A newly created project only gets its project document here; counts come from
            // getProjectItemCounts inside indexProject.
            try (Transaction t = transactionService.beginRead()) {
                SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
                if (p != null) {
                    indexProject(p);
                }
            }
            break;
        case PROJECT_EDIT:
            // Edits limited to local settings or the summary only touch the project document; any
            // other edit subtype schedules full reindexes of this project and of each project
            // listed in relatedProjectsBeforeAndAfter.
            if (e.projectEditSubtype == TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY
                    || e.projectEditSubtype == TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY) {

                logger.info("Simple project-only indexing (edit)");
                try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.handleObjectChanged.project.simple")) {
                    try (Transaction t = transactionService.beginRead()) {
                        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
                        if (p != null) {
                            indexProject(p);                            
                        }
                    }
                }
            } else {
                logger.info("Full-project indexing (with related)");
                indexWholeProjectDebounced(e.projectKey);
                for (String related : e.relatedProjectsBeforeAndAfter) {
                    indexWholeProjectDebounced(related);
                }
            }
            break;
        case EDIT_COLLABORATIVE_METADATA:
            // Every object document stores projectName (see startIndexingTaggableObject), so a
            // rename needs a full reindex; other metadata edits rebuild only the project document.
            if (e.metadataDiff.renamed) {
                logger.info("Full project indexing (renamed)");
                indexWholeProjectDebounced(e.projectKey);
            } else {
                logger.info("Simple project-only indexing (metadata)");
                try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.handleObjectChanged.project.simple")) {
                    try (Transaction t = transactionService.beginRead()) {
                        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
                        if (p != null) {
                            indexProject(p);                            
                        }
                    }
                }
            }
            break;
        case PROJECT_DELETE:
            // Removes every "dss" document and every column document of the deleted project, then
            // schedules reindexes of related projects, whose exposure-based permissions and usedIn
            // fields may refer to it.
            logger.info("Deleted project removal (with related)");
            deleteObjectsForProject(e.projectKey);
            deleteColumnsForProject(e.projectKey);
            for (String projectKey : e.relatedProjectsBeforeAndAfter) {
                indexWholeProjectDebounced(projectKey);
            }
            break;
        default:
            // Unhandled actions are logged and otherwise ignored.
            logger.warn("Don't know how to handle project change type: " + e.action);
        }
    }

    /**
     * Deletes all discussion documents of the object first so that a discussion that no longer
     * exists is not left behind, then rebuilds from what remains.
     */
    private void handleDiscussionDeleted(TaggableObjectRef tor) throws Exception {
        deleteDiscussionsForObject(tor);
        handleDiscussionReply(tor);
    }

    /**
     * Reindexes one object after a discussion change, reloading it by reference type inside a read
     * transaction.
     */
    private void handleDiscussionReply(TaggableObjectRef tor) throws Exception {
        if(ignoredProjects.contains(tor.projectKey)){
            return;
        }
        // With "dku.catalog.discussions.enabled" set to false nothing is reindexed here.
        if (!ApplicationConfigurator.getParams().getBoolParam("dku.catalog.discussions.enabled", true)) { // disable discussions indexation
            logger.info("Discussions are disabled, skipping reindexation after discussion reply");
            return;
        }
        // The cache must hold this object's discussions, contributors and head before
        // indexTaggableObject, because finishIndexingTaggableObject reads them from it; the
        // finally block clears it even when indexing throws.
        cache.fillForObject(tor);
        try (Transaction t = transactionService.beginRead()) {
            try(DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.handleObjectChanged.discussion")) {
                SerializedProject p = projectsService.getOrNullUnsafe(tor.projectKey);
                if (p != null) {
                    indexTaggableObject(p, tor);
                }
            }
        } finally {
            cache.clear();
        }
    }

    /**
     * Loads the referenced object from its store and indexes it; objects that are not found are
     * skipped without deleting anything, and types not listed here do nothing.
     */
    private void indexTaggableObject(SerializedProject p, TaggableObjectRef tor) throws IOException {
        switch (tor.type) {
        case PROJECT:
            indexProject(p);
            break;
        case DATASET: {
            SerializedDataset sd = (SerializedDataset) datasetsDAO.getOrNullUnsafe(tor.projectKey, tor.id);
            if (sd != null) {
                indexDataset(sd, p, false);
            }
            break;
        }
        case RECIPE: {
            SerializedRecipe sr = (SerializedRecipe) recipesDAO.getOrNullUnsafe(tor.projectKey, tor.id);
            // The payload is read before the null check, so it is fetched even when the recipe is
            // missing.
            String payload = recipesDAO.getPayloadOrNull(tor.projectKey, tor.id);
            if (sr != null) {
                indexRecipe(sr, p, payload);
            }
            break;
        }
        case SQL_NOTEBOOK: {
            SQLNotebook n = sqlNotebooksDAO.getOrNull(tor.projectKey, tor.id);
            if (n != null) {
                indexSQLNotebook(n, p);
            }
            break;
        }
        case JUPYTER_NOTEBOOK: {
            JupyterService.JupyterNotebookListEntry jnle = jupyterService.getOrNullUnsafe(tor.projectKey, tor.id);
            if (jnle != null) {
                indexJupyterNotebook(jnle, p);
            }
            break;
        }
        case INSIGHT: {
            Insight i = insightsService.getOrNullUnsafe(tor.projectKey, tor.id);
            if (i != null) {
                // Null permission sets make indexInsight compute authorized members and dashboard
                // readers for this single insight.
                indexInsight(i, p, null, null, null);
            }
            break;
        }
        case DASHBOARD: {
            Dashboard d = dashboardsService.getOrNullUnsafe(tor.projectKey, tor.id);
            if (d != null) {
                indexDashboard(d, p, null, null, null);
            }
            break;
        }
        case WEB_APP: {
            WebApp w = webAppsService.getOrNullUnsafe(tor.projectKey, tor.id);
            if (w != null) {
                indexWebApp(w, p);
            }
            break;
        }
        case REPORT: {
            Report r = reportsService.getOrNullUnsafe(tor.projectKey, tor.id);
            if (r != null) {
                indexReport(r, p);
            }
            break;
        }
        case ANALYSIS: {
            // Both the core params and the head are needed: the head supplies the document fields
            // and the core params act as the TaggableObject for key and timeline.
            AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(tor.projectKey, tor.id);
            AnalysisListItem analysis = analysisCRUDService.getHeadMandatoryUnsafe(tor.projectKey, tor.id, true);
            if (acp != null && analysis != null) {
                indexAnalysis(analysis, acp, p);
            }
            break;
        }
        case SAVED_MODEL: {
            SavedModel savedModel = savedModelsDAO.getOrNullUnsafe(tor.projectKey, tor.id);
            if (savedModel != null) {
                indexSavedModel(savedModel, p);
            }
            break;
        }
        case MODEL_EVALUATION_STORE: {
            ModelEvaluationStore mes = modelEvaluationStoresDAO.getOrNullUnsafe(tor.projectKey, tor.id);
            if (mes != null) {
                indexModelEvaluationStore(mes, p);
            }
            break;
        }
        case MANAGED_FOLDER: {
            ManagedFolder mf = (ManagedFolder) managedFolderDAO.getOrNullUnsafe(tor.projectKey, tor.id);
            if (mf != null) {
                indexManagedFolder(mf, p);
            }
            break;
        }
        case SCENARIO: {
            Scenario s = scenariosService.getOrNullUnsafe(tor.projectKey, tor.id);
            if (s != null) {
                indexScenario(s, p);
            }
            break;
        }
        case ARTICLE: {
            Article a = wikisService.getArticleOrNullUnsafe(tor.projectKey, tor.id);
            if (a != null) {
                String payload = wikisService.getArticlePayloadOrNull(tor.projectKey, tor.id);
                indexArticle(a, p, payload);
            }
            break;
        }
        case STATISTICS_WORKSHEET: {
            Worksheet w = worksheetsService.getWorksheetOrNull(tor.projectKey, tor.id);
            if (w != null) {
                indexWorksheet(w, p);
            }
            break;
        }
        case FLOW_ZONE: {
            Zone z = zonesDAO.getOrNull(tor.projectKey, tor.id);
            if (z != null) {
                indexZone(z, p);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Order matters: timeline and discussion fields must be written while the root object is still
     * open, and pushToIndex closes it and queues the document under "projectKey.TYPE.id".
     */
    private void finishIndexingTaggableObject(TaggableObject to, SerializedProject p, XContentBuilder xcb) throws Exception {
        indexTimeline(to, p, xcb);
        indexObjectDiscussions(to, p, xcb);
        pushToIndex(IndexableType.get(to.getTaggableType()), objectKey(to), xcb);
    }

    /**
     * When discussions are enabled, each discussion becomes its own DISCUSSION document and its
     * id, topic, authors and replies are also copied onto the object document; when disabled
     * neither is written.
     */
    private void indexObjectDiscussions(TaggableObject to, SerializedProject p, XContentBuilder xcb) throws Exception {
        if (!ApplicationConfigurator.getParams().getBoolParam("dku.catalog.discussions.enabled", true)) { // disable discussions indexation
            return;
        }
        // getDiscussions returns an empty list when the cache is not filled or holds nothing for
        // this object, so the loop is simply skipped.
        List<Discussion> discussions = cache.getDiscussions(new TaggableObjectRef(to));
        for (Discussion c : discussions) {
            discussionsService.enrich(c);
            indexDiscussion(p, to, c);
        }
        addDataFromDiscussions(xcb, discussions);
    }

    /**
     * Builds one DISCUSSION document in "dss". Any failure is logged and swallowed so one bad
     * discussion does not stop indexing of its object.
     */
    private void indexDiscussion(SerializedProject p, TaggableObject to, Discussion c) {

        // The key uses the object id, not its type: project "P", object "orders" and discussion
        // "d1" give "P.orders.d1".
        String objectKey = objectKey(to.getProjectKey(), to.getId(), c.id);
        try {
            List<String> userLogins = new ArrayList<>(c.users.size());
            List<String> userDisplayNames = new ArrayList<>(c.users.size());
            List<String> replies = new ArrayList<>(c.getReplies().size());

            // Keeps only users who have replied (lastReplyTime > 0) and orders them newest reply
            // first; reply times 300, 0 and 500 leave the users with 500 then 300.
            List<Discussion.User> users = Lists.newArrayList(c.users.values());
            CollectionUtils.filter(users, new Predicate() {
                @Override
                public boolean evaluate(Object o) {
                    return ((Discussion.User)o).lastReplyTime > 0;
                }
            });
            Collections.sort(users, new Comparator<Discussion.User>(){
                @Override
                public int compare(Discussion.User user1, Discussion.User user2) {
                    // Returns -1 when user1 replied later, which yields descending order by
                    // lastReplyTime; equal times compare as 0 and keep their relative order.
                    return (user1.lastReplyTime > user2.lastReplyTime) ? -1 : (user1.lastReplyTime < user2.lastReplyTime ) ? 1: 0;
                }
            });

            for (Discussion.User u : users) {
                userLogins.add(u.login);
                userDisplayNames.add(u.displayName);
            }
            // Reply texts are collected in the order getReplies returns them.
            for (Discussion.DiscussionReply r : c.getReplies()) {
                replies.add(r.text);
            }

            // "tor" joins project key, lowercased type and object id, e.g. "P.dataset.orders";
            // "closed" is true once closedOn is positive.
            XContentBuilder xcb = XContentFactory.jsonBuilder()
                    .startObject()
                    .field("projectKey", p.projectKey)
                    .field("projectName", p.name)
                    .field("objectType", to.getTaggableType().name().toLowerCase())
                    .field("objectName", to.getDisplayName())
                    .field("objectId", c.objectId)
                    .field("tor", p.projectKey + "." + to.getTaggableType().name().toLowerCase() + "." + c.objectId)
                    .field("discussionId", c.id)
                    .field("closed", c.closedOn > 0L)
                    .field("discussionAuthor", userLogins)
                    .field("discussionAuthorName", userDisplayNames)
                    .field("discussionReply", replies)
                    .field("lastReplyTime", c.lastReplyTime)
                    .startArray("discussions")
                    .startObject()
                    .field("id", c.id)
                    .field("topic", c.topic)
                    .endObject()
                    .endArray();

            // Object-level authorized members are computed on the spot; dashboard reader groups
            // and users are added so discussions can also be matched by those readers.
            addAuthorizedMembersData(xcb, p, to.getTaggableType(), to.getId(), null);
            xcb.field("authorized_discussion_groups", getDashboardReaderGroups(p));
            xcb.field("authorized_discussion_users", getDashboardReaderUsers(p));

            pushToIndex(IndexableType.DISCUSSION, objectKey, xcb);
        } catch (Exception e) {
            logger.error("Failed to index discussion " + objectKey, e);
        }
    }

    /**
     * Runs pending debounced reindexes before flushing and refreshing both indexes, and only then
     * signals the waiting caller, so the caller wakes after every queued change is searchable.
     */
    private void handleFlushRequest(CatalogFlushRequestedEvent e) throws Exception {
        debounceExecutor.executePending();
        flushProcessorAndRefreshIndex("dss");
        refreshIndex("dss-columns");
        // done is set and notify called while holding the event's lock, matching a waiter that
        // checks done under the same lock.
        synchronized (e.lock) {
            e.done = true;
            e.lock.notify();
        }
    }

    /**
     * Handles create, edit, rename and delete events for any taggable object: filters them,
     * prepares the cache, applies deletion or per-type reindexing in a read transaction, flushes,
     * then handles project-level effects.
     */
    private void handleObjectChanged(TaggableObjectChangedEvent e) throws Exception {
        if(ignoredProjects.contains(e.projectKey) || ignoredTaggableTypes.contains(e.objectType)){
            return;
        }
        
        TaggableObjectRef tor = e.getTaggableObjectRef();
        // An app-instance project returns here; returning inside try-with-resources still closes
        // the transaction.
        boolean isOnDeletedProject;
        // check whether the object's project still exists
        try (Transaction t = transactionService.beginRead()) {
            SerializedProject sp = projectsService.getOrNullUnsafe(tor.projectKey);
            if (sp != null && sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                return;
            }
            isOnDeletedProject = sp == null;
        } 
        // For a vanished project only deletions can apply, so the cache is cleared rather than
        // loaded with the object's timeline and discussions.
        if(isOnDeletedProject){
            // the project no longer exists: don't fill the cache for its object
            cache.clear();
        } else {
            cache.fillForObject(tor);
        }

        try {
            try (Transaction t = transactionService.beginRead()) {
                // The metric name carries the lowercased type, e.g.
                // "catalog.handleObjectChanged.dataset".
                try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.handleObjectChanged." + tor.type.toString().toLowerCase())) {

                    // Deletions remove the document by (type, projectKey, objectId) without
                    // reloading the object, which also works after its project is gone.
                    if (e.action != null && e.action.isDeletion()) {

                        logger.debugV("object deleted type=%s projectKey=%s id=%s", e.objectType, e.projectKey, e.objectId);
                        delete(e.objectType, e.projectKey, e.objectId);

                    } else {

                        logger.debugV("object changed type=%s projectKey=%s id=%s", e.objectType, e.projectKey, e.objectId);

                        e.objectType.assertNotFakeType();

                        switch (e.objectType) {
                        case DATASET:
                            // For a rename the new id is indexed and the old id is passed along
                            // for deletion: renaming "a" to "b" gives datasetName "b" and
                            // datasetOldName "a".
                            String datasetName = e.action != null && e.action.isRenaming() ? e.newObjectId : e.objectId;
                            handleDatasetChange(e.projectKey, datasetName, e.action, e.objectId);
                            break;
                        case RECIPE:
                            handleRecipeChange(e);
                            break;
                        case SQL_NOTEBOOK:
                            handleSQLNotebookChange(e);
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
                            handleManagedFolderChanged(e);
                            break;
                        case SCENARIO:
                            handleScenarioChanged(e);
                            break;
                        case ARTICLE:
                            handleArticleChanged(e);
                            break;
                        case STATISTICS_WORKSHEET:
                            handleWorksheetChange(e);
                            break;
                        case FLOW_ZONE:
                            handleFlowZoneChange(e);
                            break;
                        default:
                            break;
                        }

                    }

                    // Sends the requests queued by the branch above while still inside the
                    // transaction and timing context.
                    getBulkProcessor().flush();

                }
            }

            // Project events are handled after the bulk flush and outside the read transaction
            // above, since handleProjectChange opens its own transactions.
            if (e.objectType == TaggableType.PROJECT) {
                handleProjectChange(e);
            }
        } finally {
            // Always empties the cache, including after exceptions, so the next event never reads
            // this object's data.
            cache.clear();
        }

    }

    /**
     * Called from object-change events with an action and from dataset-change events with a null
     * action; a null action falls through to the plain index-or-delete path.
     */
    private void handleDatasetChange(String projectKey, String datasetName, ActionType action, String datasetOldName) throws Exception {

        // A creation changes the flow around the new dataset, so the whole project is reindexed
        // later and nothing else happens now.
        if (action != null && action.isCreation()) {
            // when a dataset is created, index the whole project
            indexWholeProjectDebounced(projectKey);
            return;
        }
        // The old name is deleted first; delete also removes its columns and discussions and
        // schedules a whole-project reindex because the type is DATASET.
        if (action != null && action.isRenaming()) {
            // When a dataset is renamed, delete the former dataset
            delete(TaggableType.DATASET, projectKey, datasetOldName);
        }

        SerializedProject p = projectsService.getOrNullUnsafe(projectKey);
        SerializedDataset d = (SerializedDataset) datasetsDAO.getOrNullUnsafe(projectKey, datasetName);
        
        // dataset not found: remove it from the index
        if (d == null) {
            delete(TaggableType.DATASET, projectKey, datasetName);
        } else {
            indexDataset(d, p, false);
        }
    }

    /**
     * Meanings live in "dss-columns" under the MEANING type and are keyed by meaning id, so a
     * deletion is a single delete request by id.
     */
    private void handleMeaningChanged(MeaningChangedEvent e) throws Exception {
        if (e.action == MeaningActionType.MEANING_DELETE) {
            getBulkProcessor().add(deleteRequest("dss-columns", IndexableType.MEANING.index(), e.id));
        } else {
            try (Transaction t = transactionService.beginRead()) {
                // getUnsafe reads the meaning inside the read transaction opened above.
                UserDefinedMeaning udm = meaningsService.getUnsafe(e.id);
                indexMeaning(udm);
            }
        }
    }

    /**
     * Reindexes every user-defined meaning in a single read transaction; used when the meanings
     * folder changes and at the end of indexAll.
     */
    private void handleAllMeaningsChanged() throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            for (UserDefinedMeaning udm : meaningsService.listUserDefinedUnsafe()) {
                indexMeaning(udm);
            }
        }
    }

    /**
     * Uses a mandatory lookup, so a missing insight ends in an exception rather than a delete; the
     * project document is rebuilt afterwards so its counts follow the change.
     */
    private void handleInsightChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
        Insight i = insightsService.getMandatoryUnsafe(e.projectKey, e.objectId);
        indexInsight(i, p, null, null, null);
        indexProject(p);
    }

    /**
     * When the notebook is not found nothing is indexed or deleted here; otherwise the notebook
     * and then its project document are reindexed.
     */
    private void handleJupyterNotebookChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
        JupyterNotebookListEntry n = jupyterService.getOrNullUnsafe(e.projectKey, e.objectId);
        if (n != null) {
            indexJupyterNotebook(n, p);
            indexProject(p);
        }
    }

    /**
     * Same pattern as notebooks: found models are indexed and the project document, which carries
     * item counts, is rebuilt.
     */
    private void handleSavedModelChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
        SavedModel savedModel = savedModelsDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (savedModel != null) {
            indexSavedModel(savedModel, p);
            indexProject(p);
        }
    }

    /**
     * Found stores are indexed followed by their project document; a missing store leaves both
     * unchanged.
     */
    private void handleModelEvaluationStoreChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
        ModelEvaluationStore mes = modelEvaluationStoresDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (mes != null) {
            indexModelEvaluationStore(mes, p);
            indexProject(p);
        }
    }
    
    /**
     * Mandatory lookup: the folder must exist, and the project document is rebuilt after it.
     */
    private void handleManagedFolderChanged(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
        ManagedFolder mf = (ManagedFolder) managedFolderDAO.getMandatoryUnsafe(e.projectKey, e.objectId);
        indexManagedFolder(mf, p);
        indexProject(p);
    }
    
    /**
     * Found scenarios are indexed with their project document; a missing scenario leaves the index
     * unchanged here.
     */
    private void handleScenarioChanged(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
        Scenario s = scenariosService.getOrNullUnsafe(e.projectKey, e.objectId);
        if (s != null) {
            indexScenario(s, p);
            indexProject(p);
        }
    }

    /**
     * A missing article is removed from the index; the project document is rebuilt in both
     * branches.
     */
    private void handleArticleChanged(TaggableObjectChangedEvent e) throws Exception {
        String articleId = e.objectId;
        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
        Article a = wikisService.getArticleOrNullUnsafe(e.projectKey, articleId);
        if (a == null) {
            delete(TaggableType.ARTICLE, e.projectKey, articleId);
        } else {
            String payload = wikisService.getArticlePayloadOrNull(e.projectKey, articleId);
            indexArticle(a, p, payload);
        }
        indexProject(p);
    }

    /**
     * Mirrors handleDatasetChange for recipes: creation defers to a debounced project reindex,
     * rename deletes the old id, then the recipe is indexed or deleted by current state.
     */
    private void handleRecipeChange(TaggableObjectChangedEvent e) throws Exception {
        if (e.action != null && e.action.isCreation()) {
            // when a recipe is created, index the whole project
            indexWholeProjectDebounced(e.projectKey);
            return;
        }
        String recipeName = e.objectId;
        if (e.action != null && e.action.isRenaming()) {
            // when a recipe is renamed, delete the former recipe
            delete(TaggableType.RECIPE, e.projectKey, e.objectId);
            recipeName = e.newObjectId;
        }

        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
        SerializedRecipe r = (SerializedRecipe) recipesDAO.getOrNullUnsafe(e.projectKey, recipeName);
        if (r == null) {
            // the recipe no longer exists: delete it from the index
            delete(TaggableType.RECIPE, e.projectKey, recipeName);
        } else {
            // The payload may be null; indexRecipe then writes a null "code" field when payloads
            // are indexed.
            String payload = recipesDAO.getPayloadOrNull(e.projectKey, recipeName);
            indexRecipe(r, p, payload);            
        }
    }

    /**
     * Indexes a found SQL notebook and its project document; a missing notebook leaves the index
     * untouched.
     */
    private void handleSQLNotebookChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
        SQLNotebook n = sqlNotebooksDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (n != null) {
            indexSQLNotebook(n, p);
            indexProject(p);
        }

    }

    /**
     * Both lookups are mandatory, so a missing analysis ends in an exception instead of a
     * deletion.
     */
    private void handleAnalysisChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
        AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(e.projectKey, e.objectId);
        AnalysisListItem analysis = analysisCRUDService.getHeadMandatoryUnsafe(e.projectKey, e.objectId, true);
        indexAnalysis(analysis, acp, p);
        indexProject(p);
    }

    /**
     * Loads the web app through the no-code getter and reindexes it with its project document.
     */
    private void handleWebAppChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
        WebApp w = webAppsService.getMandatoryUnsafe_noCode(e.projectKey, e.objectId);
        indexWebApp(w, p);
        indexProject(p);
    }

    /**
     * Mandatory report lookup followed by the project document rebuild.
     */
    private void handleReportChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
        Report r = reportsService.getMandatoryUnsafe(e.projectKey, e.objectId);
        indexReport(r, p);
        indexProject(p);
    }

    /**
     * Dashboard permissions are computed for this dashboard alone because null sets are passed.
     */
    private void handleDashboardChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
        Dashboard d = dashboardsService.getMandatoryUnsafe(e.projectKey, e.objectId);
        indexDashboard(d, p, null, null, null);
        indexProject(p);
    }

    /**
     * A missing worksheet is deleted from the index; the project document is rebuilt either way.
     */
    private void handleWorksheetChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
        Worksheet w = worksheetsService.getWorksheetOrNull(e.projectKey, e.objectId);
        if (w == null) {
            delete(TaggableType.STATISTICS_WORKSHEET, e.projectKey, e.objectId);
        } else {
            indexWorksheet(w, p);
        }
        indexProject(p);
    }

    /**
     * A missing zone is deleted from the index; the project document is rebuilt either way.
     */
    private void handleFlowZoneChange(TaggableObjectChangedEvent e) throws Exception {
        SerializedProject p = projectsService.getOrNullUnsafe(e.projectKey);
        Zone z = zonesDAO.getOrNull(e.projectKey, e.objectId);
        if (z == null) {
            delete(TaggableType.FLOW_ZONE, e.projectKey, e.objectId);
        } else {
            indexZone(z, p);
        }
        indexProject(p);
    }

    /**
     * Opens a scan over every "dss" document whose projectKey.raw equals the key, with a
     * one-minute scroll keep-alive; deleteObjectsForProject pages through it by scroll id.
     */
    private SearchResponse storedObjectsForProject(String projectKey) {
        return getClient().prepareSearch(new String[] { "dss" })
                .addField("_id") // need to explicitly get the _id for delete by scroll/scan
                .addField("_type") // need type to delete the object
                .setSearchType(SearchType.SCAN)
                .setScroll(TimeValue.timeValueMinutes(1))
                .setQuery(QueryBuilders.termQuery("projectKey.raw", projectKey))
                .setSize(INTERNAL_MAX_RESULTS)
                .get();
    }

    /**
     * Single search for the column documents of one dataset, matched on both projectKey.raw and
     * dataset.raw, returning up to INTERNAL_MAX_RESULTS hits that are deleted in one pass.
     */
    private SearchResponse storedColumnsForDataset(String projectKey, String datasetName) {
        return getClient().prepareSearch(new String[] { "dss-columns" } )
                .setTypes(IndexableType.COLUMN.index())
                .addField("_id") // need to explicitly get the _id for delete by scroll/scan
                .addField("_type") // need type to delete the object
                .addField("projectKey") // need the projectKey to delete the column
                .addField("dataset") // need the dataset to delete the column
                .setQuery( QueryBuilders.boolQuery()
                        .must( QueryBuilders.termQuery("projectKey.raw", projectKey) )
                        .must( QueryBuilders.termQuery("dataset.raw", datasetName) ))
                .setSize(INTERNAL_MAX_RESULTS)
                .get();
    }

    /**
     * Finds DISCUSSION documents of one object by project key, the indexable type name of the
     * object and its id.
     */
    private SearchResponse storedDiscussionsForObject(TaggableObjectRef tor) {
        return getClient().prepareSearch(new String[] { "dss" } )
                .setTypes(IndexableType.DISCUSSION.index())
                .addField("_id") // need to explicitly get the _id for delete by scroll/scan
                .addField("_type") // need type to delete the object
                .setQuery( QueryBuilders.boolQuery()
                        .must( QueryBuilders.termQuery("projectKey.raw", tor.projectKey) )
                        .must( QueryBuilders.termQuery("objectType", IndexableType.get(tor.type).index()) )
                        .must( QueryBuilders.termQuery("objectId", tor.id) ))
                .setSize(INTERNAL_MAX_RESULTS)
                .get();
    }

    /**
     * Finds column documents by project key, returning up to
     * AbstractElasticsearchService.MAX_RESULTS hits.
     */
    private SearchResponse storedColumnsForProject(String projectKey) {
        return getClient().prepareSearch(new String[] { "dss-columns" } )
                .setTypes(IndexableType.COLUMN.index())
                .addField("_id") // need to explicitly get the _id for delete by scroll/scan
                .setQuery(QueryBuilders.termQuery("projectKey.raw", projectKey))
                .setSize(AbstractElasticsearchService.MAX_RESULTS)
                .get();
    }

    /**
     * Reindex all
     */
    private void indexAll() {

        // Full rebuild: lists projects in one transaction, fills the cache for all of them,
        // indexes each project in its own transaction, then meanings, alias, flush and the
        // initialized flag.
        List<SerializedProject> projects;
        try {

            logger.debugV("Starting complete reindexing");

            try (Transaction t = transactionService.beginRead()) {
                projects = projectsService.listAllUnsafe();
            }

            // One bulk read of timelines, contributors and discussions for all projects, so
            // per-object lookups during the loop are map reads.
            cache.fillForAllObjects(projects);

            logger.info("Indexing full configuration");
            for (SerializedProject p : projects) {
                // open a transaction for every project
                try (Transaction t = transactionService.beginRead()) {
                    try {
                        // A failing project is logged and skipped so the remaining projects are
                        // still indexed.
                        indexWholeProject(p);
                    } catch (Exception e2) {
                        logger.warn("Project indexing failed: " + p.projectKey, e2);
                    }
                }
            }

            handleAllMeaningsChanged();

            // Points the alias "catalog-index-alias" at "dss" and waits for the cluster to
            // acknowledge.
            IndicesAliasesRequest request = getClient().admin().indices().prepareAliases()
                    .addAlias("dss", "catalog-index-alias").request();
            getClient().admin().indices().aliases(request).get();

            logger.debug("Complete reindexing done: flushing");

            flushProcessorAndRefreshIndex("dss");
            refreshIndex("dss-columns");

            // Set only after a pass that reached this point; an exception anywhere above leaves it
            // unchanged.
            initialized = true;

            logger.debug("Complete reindexing done");

        } catch (Exception e) {
            // Any failure outside the per-project loop aborts the pass and is logged at debug
            // level; the finally block still clears the cache.
            logger.debug("Complete reindexing failed", e);
        } finally {
            cache.clear();
        }
    }

    /**
     * trigger a re-indexation with debouncing
     */
    protected void indexAllDebounced() {
        // Queued under the fixed key "__DKU_INDEX_ALL__". When it runs it drops "dss" (not
        // "dss-columns"), recreates both mappings, then rebuilds everything through indexAll.
        debounceExecutor.addAction("__DKU_INDEX_ALL__", new Runnable() {
            @Override
            public void run() {
                // Delete the index before re-indexing
                getClient().admin().indices().prepareDelete("dss").execute().actionGet();
                // Re-create the mappings
                createMappings("dss", "elasticsearch-schema.json");
                createMappings("dss-columns", "elasticsearch-columns-schema.json");                
                indexAll();
            }
        }, true);
    }

    /**
     * Re-index the whole projectKey into elasticsearch with debouncing.
     * Use indexWholeProject if you need to immediately reindex
     * 
     */
    private void indexWholeProjectDebounced(String projectKey) {
        // Queued under the project key, so a burst of changes to one project can share a single
        // pending reindex; each run reindexes the project and then flushes and refreshes "dss".
        debounceExecutor.addAction(projectKey, new Runnable() {
            @Override
            public void run() {
                indexWholeProject(projectKey);
                try {
                    flushProcessorAndRefreshIndex("dss");
                } catch (InterruptedException e) {
                    // On interruption the interrupt flag is restored and the failure logged; the
                    // project itself has already been reindexed by then.
                    Thread.currentThread().interrupt();
                    logger.warn("Failed to flush", e);
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    /**
     * Re-index the whole projectKey into elasticsearch. This operation can be costly !
     * This method opens a new read transaction.
     * 
     * projectKey: the projectKey to index
     */
    private void indexWholeProject(final String projectKey) {
      // Unknown project keys are ignored; any failure is logged at debug level and never
      // propagated to the debounce executor.
      try (Transaction t = transactionService.beginRead()) {
          SerializedProject p = projectsService.getOrNullUnsafe(projectKey);
          if (p != null) {
              this.indexWholeProject(p);
          }
      } catch (Exception e) {
          logger.debug("Project reindexing failed: " + projectKey, e);
      }
    }

    /**
     * Re-index the whole projectKey into elasticsearch. This operation can be costly !
     * The caller must open and close a transaction.
     *
     * @param p Serialized projectKey to index
     */
    private void indexWholeProject(SerializedProject p) throws Exception {

        logger.debug("Indexing whole project " + p.projectKey);

        // Unlike getProjectItemCounts, these counts are taken by counting the objects actually
        // indexed below, then written onto the project document at the end.
        ProjectItemCounts counts = new ProjectItemCounts();
        // numTasks counts unfinished checklist items across the project's checklists.
        counts.numTasks = countTasks(p);

        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.datasets")) {
            for (SerializedDataset d : datasetsDAO.listUnsafe(p.projectKey)) {
                // firstIndexing=true skips the per-dataset search and deletion of old column
                // documents.
                indexDataset(d, p, true);
                counts.numDatasets++;
            }
        }
        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.recipes")) {
            for (SerializedRecipe r : recipesDAO.listUnsafe(p.projectKey)) {
                String payload = recipesDAO.getPayloadOrNull(r.projectKey, r.name);
                indexRecipe(r, p, payload);
                counts.numRecipes++;
            }
        }

        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.jupyterNotebooks")) {
            // The notebook listing is made with an empty auth context.
            for (JupyterService.JupyterNotebookListEntry n : jupyterService.listSimple(DSSAuthCtx.newNone(), p.projectKey)) {
                indexJupyterNotebook(n, p);
                counts.numNotebooks++;
            }
        }
        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.sqlNotebooks")) {
            for (SQLNotebook n : sqlNotebooksDAO.listUnsafe(p.projectKey)) {
                indexSQLNotebook(n, p);
                counts.numNotebooks++;
            }
        }
        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.analyses")) {
            for (AnalysisListItem analysis : analysisCRUDService.listHeadsUnsafe(p.projectKey, null, true)) {
                AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(analysis.projectKey, analysis.id);
                indexAnalysis(analysis, acp, p);
                counts.numAnalyses++;
                // numModels sums ML tasks over analyses: two analyses with 2 and 3 tasks give 5.
                counts.numModels += analysis.nbMLTasks;
            }
        }
        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.webApps")) {
            for (WebApp webApp : webAppsService.listUnsafe(p.projectKey)) {
                indexWebApp(webApp, p);
                counts.numWebApps++;
            }
        }
        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.reports")) {
            for (Report report : reportsService.listUnsafe(p.projectKey)) {
                indexReport(report, p);
                counts.numReports++;
            }
        }
        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.savedModels")) {
            for (SavedModel sm : savedModelsDAO.listUnsafe(p.projectKey)) {
                indexSavedModel(sm, p);
                counts.numSavedModels++;
            }
        }
        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.modelEvaluationStores")) {
            for (ModelEvaluationStore mes : modelEvaluationStoresDAO.listUnsafe(p.projectKey)) {
                indexModelEvaluationStore(mes, p);
                counts.numModelEvaluationStores++;
            }
        }
        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.managedFolders")) {
            for (ManagedFolder mf : managedFolderDAO.listUnsafe(p.projectKey)) {
                indexManagedFolder(mf, p);
                counts.numManagedFolders++;
            }
        }
        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.scenarios")) {
            for (Scenario s : scenariosService.listUnsafe(p.projectKey)) {
                indexScenario(s, p);
                counts.numScenarios++;
            }
        }
        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.articles")) {
            for (Article a : wikisService.listArticlesUnsafe(p.projectKey)) {
                String payload = wikisService.getArticlePayloadOrNull(a.projectKey, a.id);
                indexArticle(a, p, payload);
                counts.numWikiArticles++;
            }
        }
        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.statisticsWorksheets")) {
            for (Worksheet w : worksheetsService.listUnsafe(p.projectKey)) {
                indexWorksheet(w, p);
                counts.numStatisticsWorksheets++;
            }
        }
        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.zones")) {
            for (Zone z : zonesDAO.listUnsafe(p.projectKey)) {
                indexZone(z, p);
                counts.numFlowZones++;
            }
        }

        // Dashboard permissions depend only on the project, so they are computed once and shared
        // by every insight and dashboard below.
        Set<String> dashboardAuthorizedMembers = getObjectAuthorizedMembers(p, TaggableType.DASHBOARD, null);
        Set<String> dashboardReaderGroups = getDashboardReaderGroups(p);
        Set<String> dashboardReaderUsers = getDashboardReaderUsers(p);

        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.insights")) {
            for (Insight i : insightsService.listUnsafe(p.projectKey)) {
                indexInsight(i, p, dashboardAuthorizedMembers, dashboardReaderGroups, dashboardReaderUsers);
                counts.numInsights++;
            }
        }
        try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.dashboards")) {
            for (Dashboard d : dashboardsService.listUnsafe(p.projectKey)) {
                indexDashboard(d, p, dashboardAuthorizedMembers, dashboardReaderGroups, dashboardReaderUsers);
                counts.numDashboards++;
            }
        }

        // The project document is written last so it carries the counts gathered above.
        indexProject(p, counts);

        logger.debugV("Done indexing whole project %s", p.projectKey);

    }

    /**
     * Returns plain logins, without the "u:" prefix used in authorized_members: users listed as
     * additional dashboard users plus users whose permission item includes READ_DASHBOARDS.
     */
    private Set<String> getDashboardReaderUsers(SerializedProject p) {
        // users allowed to browse all dashboards + users allowed to read dashboards through project permissions
        Set<String> projectDashboarUsers = new HashSet<String>();

        // users from the project level setting
        for (SerializedProject.AdditionalDashboardUser additionalDashboardUser : p.additionalDashboardUsers.users) {
          projectDashboarUsers.add(additionalDashboardUser.login);
        }
        // users from projects permissions
        for (SerializedProject.PermissionItem permissionItem : p.permissions) {
            if(permissionItem.user != null && PermissionsService.permissionItemIncludes(permissionItem, ProjectLevelPrivilegeType.READ_DASHBOARDS)){
              projectDashboarUsers.add(permissionItem.user);
            }
        }
        return projectDashboarUsers;
    }

    /**
     * Returns plain group names, without the "g:" prefix, for permission items that name a group
     * and include READ_DASHBOARDS.
     */
    private Set<String> getDashboardReaderGroups(SerializedProject p) {
        Set<String> projectDashboardReaders = new HashSet<>();
        for (SerializedProject.PermissionItem permissionItem : p.permissions) {
            if (permissionItem.group != null && PermissionsService.permissionItemIncludes(permissionItem, ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                projectDashboardReaders.add(permissionItem.group);
            }
        }
        return projectDashboardReaders;
    }

    private void indexTimeline(TaggableObject taggableObject, SerializedProject p, XContentBuilder xcb) throws Exception {

        // "dku.catalog.timeline.enabled" set to false skips all creation, modification and
        // contributor fields drawn from timelines.
        if (!ApplicationConfigurator.getParams().getBoolParam("dku.catalog.timeline.enabled", true)) { // disable timeline indexation
          return;
        }
        TimelineDigest timeline = getTimelineDigest(taggableObject, p);
        addEditionDataFromTimeline(xcb, timeline);

    }
  
    /**
     * Builds creation and modification data from the cached head or, failing that, from timeline
     * items, and picks contributors either from the cache or project-wide.
     */
    private TimelineDigest getTimelineDigest(TaggableObject taggableObject, SerializedProject p) throws Exception {

        final TaggableType objectType = taggableObject.getTaggableType();
        final String objectId = taggableObject.getId();
        final String projectKey = p.projectKey;
        final TaggableObjectRef tor = new TaggableObjectRef(projectKey, objectType, objectId);

        TimelineDigest timeline = new TimelineDigest();

        // null when the cache was not filled or holds no head for this reference.
        HeadWithVersioningInfo head = cache.getCreationAndUpdateInfo(tor);

        updateCreationData(timeline, head, objectType, projectKey, objectId);
        updateModificationData(timeline, head, objectType, projectKey, objectId);

        // Use the cached contributors when the object's head was found in the cache
        if (objectType != TaggableType.PROJECT &&  head != null && cache.getContributors(tor) != null) {
            timeline.contributors = cache.getContributors(tor);
        } else {
            timeline.contributors = timelinesService.getContributors(projectKey);
        }

        return timeline;
    }

    /**
     * A non-zero createdOn on the head wins; otherwise the first timeline item is used, except for
     * projects, whose creation fields stay unset in that case.
     */
    private void updateCreationData(TimelineDigest timelineDigest, HeadWithVersioningInfo head,
                                    TaggableType taggableType, String projectKey, String id) {
        if (head != null && head.createdOn != 0) {
            timelineDigest.createdOn = head.createdOn;
            timelineDigest.createdBy = head.createdBy.login;            
        } else {                    
            TimelineItem timelineItem = timelinesService.getFirstForObject(taggableType, projectKey, id);
            if (timelineItem != null && taggableType != TaggableType.PROJECT) {
                timelineDigest.createdOn = timelineItem.time;
                timelineDigest.createdBy = timelineItem.user;
            }
        }
    }

    /**
     * A non-zero lastModifiedOn on the head wins; otherwise the latest timeline item is used, for
     * projects too.
     */
    private void updateModificationData(TimelineDigest timelineDigest, HeadWithVersioningInfo head,
                                        TaggableType taggableType, String projectKey, String id) {        
        if (head != null && head.lastModifiedOn != 0) {
            timelineDigest.lastModifiedOn = head.lastModifiedOn;
            timelineDigest.lastModifiedBy = head.lastModifiedBy.login;
        } else {
            TimelineItem timelineItem = timelinesService.getLatestForObject(taggableType, projectKey, id);
            if (timelineItem != null) {
                timelineDigest.lastModifiedOn = timelineItem.time;
                timelineDigest.lastModifiedBy = timelineItem.user;
            }
        }
    }

    /**
     * Writes the subtype as "type_raw" and a search list as "type": synonyms, the subtype, the
     * index name, the lowercased subtype. For index name "idx", subtype "Foo" with synonyms
     * ["bar"]: ["bar","Foo","idx","foo"]. An already lowercase subtype appears twice.
     */
    private void addSubtypeData(XContentBuilder xcb, IndexableType type, String subtype) throws IOException {
        Map<String,List<String>> s = synonyms.get(type.index());
        if (s == null) {
            s = new HashMap<>();
        }
        List<String> forType = s.get(subtype);
        List<String> allTypes = new ArrayList<>();
        if (forType != null) {
            allTypes.addAll(forType);
        }
        allTypes.add(subtype);
        allTypes.add(type.index());
        allTypes.add(subtype.toLowerCase());
        xcb.field("type_raw", subtype).field("type", allTypes);
    }

    /**
     * Returns entries prefixed "g:" for groups and "u:" for users: the project's READ_CONF members
     * and owner, plus MODERATE_DASHBOARDS members for insights and dashboards, or for other types
     * the readers and owners of each project the object is exposed to.
     */
    private Set<String> getObjectAuthorizedMembers(SerializedProject p, TaggableType objectType, @Nullable String objectId) throws IOException {
        Set<String> authorizedMembers = new HashSet<>();
        addProjectPermissions(authorizedMembers, p);
        if (objectType == TaggableType.INSIGHT || objectType == TaggableType.DASHBOARD) {
            for (SerializedProject.PermissionItem permissionItem : p.permissions) {
                if (PermissionsService.permissionItemIncludes(permissionItem, ProjectLevelPrivilegeType.MODERATE_DASHBOARDS)) {
                    if (permissionItem.group != null) {
                        authorizedMembers.add("g:" + permissionItem.group);
                    }
                    if (permissionItem.user != null) {
                        authorizedMembers.add("u:" + permissionItem.user);
                    }
                }
            }
        } else {
            // Exposure rules match on both local name and type; for a dataset "orders" exposed to
            // project B, B's READ_CONF members and owner are added.
            if (objectId != null) {
                for (ExposedObject exposedObject : p.exposedObjects.objects) {
                    if (exposedObject.localName.equals(objectId) && exposedObject.type.equals(objectType)) {
                        for (ExposedObject.Rule rule : exposedObject.rules) {
                            // A target project that cannot be loaded yields null, which
                            // addProjectPermissions turns into no additions.
                            SerializedProject targetProject = projectsService.getOrNullUnsafe(rule.targetProject);
                            addProjectPermissions(authorizedMembers, targetProject);
                        }
                    }
                }
            }
        }
        return authorizedMembers;
    }

    private void addProjectPermissions(Set<String> authorizedMembers, SerializedProject p) {
        // A null project or permission list adds nothing, not even the owner.
        if (p == null || p.permissions == null) {
            return;
        }
        for (SerializedProject.PermissionItem permItem : p.permissions) {
            if (PermissionsService.permissionItemIncludes(permItem, ProjectLevelPrivilegeType.READ_CONF)) {
                if (permItem.group != null) {
                    authorizedMembers.add("g:" + permItem.group);
                }
                if (permItem.user != null) {
                    authorizedMembers.add("u:" + permItem.user);
                }
            }
        }
        // The owner is added even when no permission item grants READ_CONF.
        authorizedMembers.add("u:" + p.owner);
    }

    /*
     * HELPER FUNCTIONS FOR INDEXATION
     * These allow for the correct null handling
     */

    private void addField(XContentBuilder xcb, String key, Object value) throws IOException {
        // A null value leaves the key out of the document instead of storing an explicit null.
        if (value != null) {
            xcb.field(key, value);
        }
    }

    private void addEditionDataFromTimeline(XContentBuilder xcb, TimelineDigest timeline) throws Exception {

        // Contributors are stored under "user"; null timeline values are skipped by addField.
        if (timeline == null) {
            return;
        }
        addField(xcb, "createdBy", timeline.createdBy);
        addField(xcb, "createdOn", timeline.createdOn);
        addField(xcb, "lastModifiedBy", timeline.lastModifiedBy);
        addField(xcb, "lastModifiedOn", timeline.lastModifiedOn);
        addField(xcb, "user", timeline.contributors);

    }

    /**
     * Writes a "discussions" array of {id, topic} and flat author, author-name and reply lists
     * spanning all the object's discussions; an empty list still writes an empty array and empty
     * lists.
     */
    private void addDataFromDiscussions(XContentBuilder xcb, List<Discussion> discussions) throws Exception {
        if (discussions == null) {
            return;
        }

        List<String> discussionAuthor = new ArrayList<>();
        List<String> discussionAuthorName = new ArrayList<>();
        List<String> discussionReply = new ArrayList<>();

        xcb.startArray("discussions");
        for (Discussion c : discussions) {

            xcb.startObject();
            addField(xcb, "id", c.id);
            addField(xcb, "topic", c.topic);
            xcb.endObject();

            // Unlike indexDiscussion, authors are not sorted or deduplicated: a user who replied
            // in two discussions appears twice.
            for (Discussion.User u : c.users.values()) {
                if (u.lastReplyTime > 0) {
                    discussionAuthor.add(u.login);
                    discussionAuthorName.add(u.displayName);
                }
            }

            for (Discussion.DiscussionReply r : c.getReplies()) {
                discussionReply.add(r.text);
            }

        }

        xcb.endArray();
        addField(xcb, "discussionAuthor", discussionAuthor);
        addField(xcb, "discussionAuthorName", discussionAuthorName);
        addField(xcb, "discussionReply", discussionReply);

    }

    /**
     * Walks predecessors transitively and returns full ids of root computables, i.e. those with no
     * predecessors. For A -> r1 -> B -> r2 -> D, starting from D's predecessors [r2] gives {A}.
     * The shared visited set stops revisits, so diamonds and cycles terminate.
     */
    private Set<String> getInputs(List<? extends GraphNode> parents, Set<GraphNode> visited) {
        Set<String> results = new HashSet<>();
        for (GraphNode parent : parents) {
            if (visited.add(parent) == false) {
                continue;
            }
            if (parent instanceof FlowComputable) {
                FlowComputable pretaskable = (FlowComputable) parent;
                if (pretaskable.getPredecessors().isEmpty()) {
                    results.add(pretaskable.getFullId());
                } else {
                    results.addAll(getInputs(pretaskable.getPredecessors(), visited));
                }
            } else if (parent instanceof FlowRecipe) {
                results.addAll(getInputs(((FlowRecipe) parent).getPredecessors(), visited));
            }
        }
        return results;
    }

    /**
     * Mirror of getInputs over successors: returns full ids of computables with no successors,
     * reached through recipes, with the same visited set guarding revisits.
     */
    private Set<String> getOutputs(List<? extends GraphNode> parents, Set<GraphNode> visited) {
        Set<String> results = new HashSet<>();
        for (GraphNode successor : parents) {
            if (visited.add(successor) == false) {
                continue;
            }
            if (successor instanceof FlowComputable) {
                FlowComputable pretaskable = (FlowComputable) successor;
                if (pretaskable.getSuccessors().isEmpty()) {
                    results.add(pretaskable.getFullId());
                } else {
                    results.addAll(getOutputs(pretaskable.getSuccessors(), visited));
                }
            } else if (successor instanceof FlowRecipe) {
                results.addAll(getOutputs(((FlowRecipe) successor).getSuccessors(), visited));
            }
        }
        return results;
    }

    private void addAuthorizedMembersData(XContentBuilder xcb, SerializedProject p, @Nullable TaggableType objectType,
                                          @Nullable String objectId, @Nullable Set<String> authorizedMembers) throws IOException {
        // A null set means the caller did not precompute permissions, so they are computed for
        // this object.
        if (authorizedMembers == null) {
            xcb.field("authorized_members", getObjectAuthorizedMembers(p, objectType, objectId));
        } else {
            xcb.field("authorized_members", authorizedMembers);
        }
    }

    private XContentBuilder startIndexingTaggableObject(TaggableObject to, SerializedProject p) throws IOException {
        // Computes authorized members per object by passing null.
        return startIndexingTaggableObject(to, p, null);
    }

    private XContentBuilder startIndexingTaggableObject(TaggableObject to, SerializedProject p, @Nullable Set<String> authorizedMembers) throws IOException {

        // Opens the root JSON object and leaves it open; callers add fields and pushToIndex closes
        // it.
        XContentBuilder xcb = XContentFactory.jsonBuilder().startObject()
                .field("id", to.getId())
                .field("name", to.getDisplayName())
                .field("description", to.description)
                .field("shortDesc", to.shortDesc)
                .field("tag", to.tags)
                .field("projectKey", p.projectKey)
                .field("projectName", p.name);

        // Creation and version tags, when present, give initial author and date fields.
        if (to.creationTag != null) {
            xcb.field("createdBy", to.creationTag.getLastAuthor()).field("createdOn", to.creationTag.getLastModifiedOn());
        }
        if (to.versionTag != null) {
            xcb.field("lastModifiedBy", to.versionTag.getLastAuthor()).field("lastModifiedOn", to.versionTag.getLastModifiedOn());
        }
        addAuthorizedMembersData(xcb, p, to.getTaggableType(), to.getId(), authorizedMembers);
        return xcb;
    }

    /**
     * Header for list items such as analysis heads: shortDesc fills both description fields, and
     * no creation, version or permission fields are added here.
     */
    private XContentBuilder startIndexingTaggableListItem(TaggableListItem to, SerializedProject p) throws IOException {

        return XContentFactory.jsonBuilder().startObject()
                .field("id", to.id)
                .field("name", to.name)
                .field("description", to.shortDesc)
                .field("shortDesc", to.shortDesc)
                .field("tag", to.tags)
                .field("projectKey", p.projectKey)
                .field("projectName", p.name);

    }

    private void addDatasetParamsData(XContentBuilder xcb, DatasetHandler.DatasetParams datasetParams) throws IOException {
        // Copies only the keys listed in DATASET_PARAMS, as strings, into a nested "params"
        // object; a null JSON conversion writes nothing.
        JsonObject params = JSON.toJsonObject(datasetParams);
        if (params == null) {
          return;
        }
        xcb.startObject("params");
        for (String param: InternalDataCatalogService.DATASET_PARAMS) {
          if (params.get(param) != null) {
            xcb.field(param, params.get(param).getAsString());
          }
        }
        xcb.endObject();
    }

    /**
     * One-step downstream lineage: the targets of every explicit or implicit recipe fed by this
     * dataset. Dataset A feeding recipe r that writes B and C gives {B, C}.
     */
    private Set<String> getComputableSuccessors(FlowDataset flowDataset) {
        Set<String> results = new HashSet<>();
        if (flowDataset == null || flowDataset.getSuccessors().isEmpty()) {
            return results;
        }
        for (GraphNode successorThing : flowDataset.getSuccessors()) {
            if (successorThing instanceof FlowRecipe) {
                FlowRecipe recipe = (FlowRecipe) successorThing;
                for (FlowComputable target : recipe.getTargets()) {
                    results.add(target.getFullId());
                }
            } else if (successorThing instanceof FlowImplicitRecipe) {
                FlowImplicitRecipe recipe = (FlowImplicitRecipe) successorThing;
                for (FlowComputable target : recipe.getTargets()) {
                    results.add(target.getFullId());
                }
            }
        }
        return results;
    }

    /**
     * One-step upstream lineage: the sources of every recipe producing this dataset. For B built
     * by r from A and E, this gives {A, E}.
     */
    private Set<String> getComputableAncestors(FlowDataset flowDataset) {
        Set<String> results = new HashSet<>();
        if (flowDataset == null || flowDataset.getPredecessors().isEmpty()) {
            return results;
        }
        for (GraphNode successorThing : flowDataset.getPredecessors()) {
            if (successorThing instanceof FlowRecipe) {
                FlowRecipe recipe = (FlowRecipe) successorThing;
                for (FlowComputable target : recipe.getSources()) {
                    results.add(target.getFullId());
                }
            } else if (successorThing instanceof FlowImplicitRecipe) {
                FlowImplicitRecipe recipe = (FlowImplicitRecipe) successorThing;
                for (FlowComputable target : recipe.getSources()) {
                    results.add(target.getFullId());
                }
            }
        }
        return results;
    }

    /*
     * INDEXATION FUNCTIONS
     */

    public void indexProject(SerializedProject p) {

        // Public entry point that uses approximate counts from the stores; any failure is logged,
        // never thrown.
        logger.debugV("indexing project data: %s", p.projectKey);

        try {
            ProjectItemCounts projectItemCounts = getProjectItemCounts(p);
            indexProject(p, projectItemCounts);
        } catch (Exception e) {
            logger.error("Failed to index project " + p.projectKey, e);
        }

        logger.debugV("done indexing project data: %s", p.projectKey);

    }

    private void indexProject(SerializedProject p, ProjectItemCounts counts) {
        try {
            // The project is its own TaggableObject and its own project, so the key and timeline
            // refer to the project itself.
            XContentBuilder xcb = startIndexingTaggableObject(p, p)
                    .field("owner", p.owner)
                    .field("numDatasets", counts.numDatasets)
                    .field("numRecipes", counts.numRecipes)
                    .field("numManagedFolders", counts.numManagedFolders)
                    .field("numScenarios", counts.numScenarios)
                    .field("numModels", counts.numModels)
                    .field("numNotebooks", counts.numNotebooks)
                    .field("numAnalyses", counts.numAnalyses)
                    .field("numDashboards", counts.numDashboards)
                    .field("numInsights", counts.numInsights)
                    .field("numWebApps", counts.numWebApps)
                    .field("numReports", counts.numReports)
                    .field("numTasks", counts.numTasks)
                    .field("numWikiArticles", counts.numWikiArticles)
                    .field("numStatisticsWorksheets", counts.numStatisticsWorksheets)
                    .field("numFlowZones", counts.numFlowZones)
                    .field("type", "project");
                      
            // Overwrites permissions with the PROJECT-type computation, whose exposure branch
            // looks for exposed objects whose local name equals the project key.
            xcb.field("authorized_members", getObjectAuthorizedMembers(p, TaggableType.PROJECT, p.projectKey));
            
            finishIndexingTaggableObject(p, p, xcb);
        } catch (Exception e) {
            logger.error("Failed to index project " + p.projectKey, e);
        }
    }

    public void indexDataset(SerializedDataset sd, SerializedProject p, boolean firstIndexing) {
        try {
            // Computed once and passed to startIndexingTaggableObject so exposure rules for this
            // dataset name are evaluated only once.
            Set<String> authorizedMembers = getObjectAuthorizedMembers(p, TaggableType.DATASET, sd.name);

            XContentBuilder xcb = startIndexingTaggableObject(sd, p, authorizedMembers);
            addDatasetParamsData(xcb, sd.getParams());
            addSubtypeData(xcb, IndexableType.DATASET, sd.type);
            xcb.field("partitioned", sd.isPartitioned());
            // Partition dimensions are written only when at least one exists.
            if (sd.partitioning != null && !sd.partitioning.getDimensionNames().isEmpty()) {
                xcb.startArray("partitioning");
                for (String dimensionName : sd.partitioning.getDimensionNames()) {
                    Dimension dimension = sd.partitioning.getDimension(dimensionName);
                    xcb.startObject().field("name", dimension.getName()).field("type", dimension.getType()).endObject();
                }
                xcb.endArray();
            }

            // usedIn information
            Set<String> usedIn = new HashSet<>();
            // usedIn collects target projects of every exposure whose local name equals the
            // dataset name; exposed to B and C gives numUsedIn 2.
            for (ExposedObject exposedObject : p.exposedObjects.objects) {
                if (exposedObject.localName.equals(sd.name)) {
                    for (ExposedObject.Rule rule : exposedObject.rules) {
                        usedIn.add(rule.targetProject);
                    }
                }
            }
            xcb.field("usedIn", usedIn).field("numUsedIn", usedIn.size());

            // Graph-related data
            FlowGraph flowGraph = flowGraphService.getProjectGraphUnsafe(sd.projectKey);
            FlowDataset flowDataset = flowGraph.getDataset(sd.projectKey, sd.name);

            Set<String> successors = new HashSet<>();
            Set<String> ancestors = new HashSet<>();
            Set<String> inputs = new HashSet<>();
            Set<String> outputs = new HashSet<>();

            // A dataset absent from the flow graph keeps all four sets empty and every count at 0.
            if (flowDataset != null) {
                successors = getComputableSuccessors(flowDataset);
                ancestors = getComputableAncestors(flowDataset);

                inputs = getInputs(flowDataset.getPredecessors(), new HashSet<GraphNode>());
                outputs = getOutputs(flowDataset.getSuccessors(), new HashSet<GraphNode>());
            }

            xcb.field("successors", successors)
                    .field("numSuccessors", successors.size())
                    .field("ancestors", ancestors)
                    .field("numAncestors", ancestors.size());

            // recursive inputs & output
            xcb.startArray("recursiveInputs");
            for (String input : inputs) {
                xcb.startObject();
                // When the computable type cannot be resolved the error is logged and the entry
                // keeps only its name.
                try {
                    FlowComputable flowComputable = computableFromRefService.get(sd.projectKey, input);
                    xcb.field("type", flowComputable.getType().name());
                } catch (Exception e) {
                    logger.errorV(e, "Unable to find a dataset input type for computable %s", input);
                }
                xcb.field("name", input).endObject();
            }
            xcb.endArray().startArray("recursiveOutputs");
            for (String output : outputs) {
                xcb.startObject();
                try {
                    FlowComputable flowComputable = computableFromRefService.get(sd.projectKey, output);
                    xcb.field("type", flowComputable.getType().name());
                } catch (Exception e) {
                    logger.errorV(e, "Unable to find a dataset output type for computable %s", output);
                }
                xcb.field("name", output).endObject();
            }
            xcb.endArray();
            xcb.field("numInputs", inputs.size()).field("numOutputs", outputs.size());

            // columns
            if (!firstIndexing) {
                deleteColumnsForDataset(sd.projectKey, sd.name);
            }

            if (sd.getSchema() != null) {
                xcb.field("numColumns", sd.getSchema().getColumns().size());
                xcb.startArray("columns");
                List<String> columnNames = new ArrayList<>(sd.getSchema().getColumns().size());
                for (SchemaColumn column : sd.getSchema().getColumns()) {
                    xcb.startObject()
                            .field("name", column.getName())
                            .field("type", column.getType().toString())
                            .field("comment", column.comment)
                            .endObject();
                    // Each column also gets its own document in "dss-columns" while it is listed
                    // in the dataset document.
                    indexColumn(column, p, sd);
                    columnNames.add(column.getName());
                }
                xcb.endArray();
                xcb.field("column", columnNames); // give a simple access to the column name list
            }
            finishIndexingTaggableObject(sd, p ,xcb);
        } catch (Exception e) {
            logger.error("Failed to index dataset " + sd.getFullId(), e);
        }
    }

    /**
     * Indexes a recipe with its payload (HTML-escaped), one entry per input and output reference
     * with its role and resolved computable type, and subtype data.
     */
    private void indexRecipe(SerializedRecipe r, SerializedProject p, String payload) {
        try {
            XContentBuilder xcb = startIndexingTaggableObject(r, p);
            if (r.params instanceof CodeRecipeParams || indexAllRecipePayloads) {
                xcb.field("code", StringEscapeUtils.escapeHtml(payload));
            }
            xcb.startArray("inputs");

            // Each role may hold several items; one entry is written per item, e.g. {role, name,
            // type}.
            for (Map.Entry<String, SerializedRecipe.InputRole> role : r.getInputsUnsafe().entrySet()) {
                for (SerializedRecipe.RecipeInput recipeInput : role.getValue().items) {
                    xcb.startObject();
                    xcb.field("role", role.getKey());
                    xcb.field("name", recipeInput.ref);
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(r.getProjectKey(), recipeInput.ref);
                        xcb.field("type", flowComputable.getType().name());
                    } catch (Exception e) {
                        logger.errorV(e, "Unable to find a recipe input type for computable %s", recipeInput.ref);
                    }
                    xcb.endObject();
                }
            }
            xcb.endArray();

            xcb.startArray("outputs");

            for (Map.Entry<String, SerializedRecipe.OutputRole> role : r.getOutputsUnsafe().entrySet()) {
                for (SerializedRecipe.RecipeOutput recipeOutput : role.getValue().items) {
                    xcb.startObject();
                    xcb.field("role", role.getKey());
                    xcb.field("name", recipeOutput.ref);
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(r.getProjectKey(), recipeOutput.ref);
                        xcb.field("type", flowComputable.getType().name());
                    } catch (Exception e) {
                        logger.errorV(e, "Unable to find a recipe output type for computable %s", recipeOutput.ref);
                    }
                    xcb.endObject();
                }
            }
            xcb.endArray();

            addSubtypeData(xcb, IndexableType.RECIPE, r.getType());
            finishIndexingTaggableObject(r, p, xcb);

        } catch (Exception e) {
            logger.error("Failed to index recipe " + r.getFullId(), e);
        }
    }

    /**
     * Notebook documents carry language, analyzed dataset and associated recipe; "type" becomes
     * "python" for Python, "r" for R, or the language text as is.
     */
    private void indexJupyterNotebook(JupyterNotebookListEntry n, SerializedProject p) {
        try {
            XContentBuilder xcb = startIndexingTaggableObject(n, p)
                    .field("language", n.language)
                    .field("dataset", n.analyzedDataset)
                    .field("recipe", n.associatedRecipe);

            addSubtypeData(xcb, IndexableType.NOTEBOOK, TaggableType.JUPYTER_NOTEBOOK.toString());

            if ("Python".equals(n.language)) {
                xcb.field("type", "python");
            } else if ("R".equals(n.language)) {
                xcb.field("type", "r");
            } else {
                xcb.field("type", n.language);
            }

            finishIndexingTaggableObject(n, p, xcb);
        } catch (Exception e) {
            logger.error("Failed to index Jupyter notebook " + n.getFullId(), e);
        }
    }

    /**
     * SQL notebooks always store "SQL" as their language.
     */
    private void indexSQLNotebook(SQLNotebook n, SerializedProject p) {
        try {
            XContentBuilder xcb = startIndexingTaggableObject(n, p)
                    .field("language", "SQL");

            addSubtypeData(xcb, IndexableType.NOTEBOOK, TaggableType.SQL_NOTEBOOK.toString());

            finishIndexingTaggableObject(n, p, xcb);
        } catch (Exception e) {
            logger.error("Failed to index SQL notebook " + n.getFullId(), e);
        }
    }

    /**
     * The saved model's type string is the subtype for synonym lookup.
     */
    private void indexSavedModel(SavedModel sm, SerializedProject p) {
        try {
            XContentBuilder xcb = startIndexingTaggableObject(sm, p);
            addSubtypeData(xcb, IndexableType.SAVED_MODEL, sm.getType().toString());
            finishIndexingTaggableObject(sm, p, xcb);
        } catch (Exception e) {
            logger.error("Failed to index saved model " + sm.getFullId(), e);
        }
    }

    /**
     * The store's subtype drives the synonym lookup.
     */
    private void indexModelEvaluationStore(ModelEvaluationStore mes, SerializedProject p) {
        try {
            XContentBuilder xcb = startIndexingTaggableObject(mes, p);
            addSubtypeData(xcb, IndexableType.MODEL_EVALUATION_STORE, mes.getSubtype());
            finishIndexingTaggableObject(mes, p, xcb);
        } catch (Exception e) {
            logger.error("Failed to index model evaluation store " + mes.getFullId(), e);
        }
    }
    
    /**
     * Dimensions are listed only for partitioned folders that have at least one dimension name.
     */
    private void indexManagedFolder(ManagedFolder mf, SerializedProject p) {
        try {
            XContentBuilder xcb = startIndexingTaggableObject(mf, p);
            xcb.field("partitioned", mf.isPartitioned());
            if (mf.isPartitioned() && !mf.partitioning.getDimensionNames().isEmpty()){
                xcb.startArray("partitioning");
                for (String dimensionName : mf.partitioning.getDimensionNames()) {
                    Dimension dimension = mf.partitioning.getDimension(dimensionName);
                    xcb.startObject().field("name", dimension.getName()).field("type", dimension.getType()).endObject();
                }
                xcb.endArray();
            }
            finishIndexingTaggableObject(mf, p, xcb);
        } catch (Exception e) {
            logger.error("Failed to index managed folder " + mf.getFullId(), e);
        }
    }
    
    /**
     * Scenarios get only the common header, timeline and discussion data.
     */
    private void indexScenario(Scenario sc, SerializedProject p) {
        try {
            XContentBuilder xcb = startIndexingTaggableObject(sc, p);
            finishIndexingTaggableObject(sc, p, xcb);
        } catch (Exception e) {
            logger.error("Failed to index scenario " + sc.getFullId(), e);
        }
    }
    
    /**
     * Stores the article payload as "text" and an "attachments" array: object attachments resolved
     * and enriched, file attachments with name, size and MIME type; other attachment types are
     * skipped.
     */
    private void indexArticle(Article a, SerializedProject p, String payload) {
        try {
            XContentBuilder xcb = startIndexingTaggableObject(a, p);
            xcb.field("text", payload);
            if (a.attachments != null) {
                xcb.startArray("attachments");
                for (Article.ArticleAttachment attachment: a.attachments) {
                    if (attachment.attachmentType == Article.ArticleAttachmentType.DSS_OBJECT) {
                        // Smart ids are resolved relative to the article's project, so an
                        // attachment from another project keeps that project's key.
                        AnyLoc loc = AnyLoc.resolveSmart(p.projectKey, attachment.smartId).resolved();
                        enrichmentService.enrich(attachment, p.projectKey);
                        xcb
                            .startObject()
                            .field("projectKey", loc.getProjectKey())
                            .field("type", attachment.taggableType)
                            .field("id", loc.getId())
                            .field("displayName", attachment.details.has("objectDisplayName")? attachment.details.get("objectDisplayName").getAsString():"")
                        .endObject();
                    } else if (attachment.attachmentType == Article.ArticleAttachmentType.FILE) {
                        // Missing detail keys fall back to "" for text and 0 for size.
                        xcb
                            .startObject()
                            .field("displayName", attachment.details.has("objectDisplayName")? attachment.details.get("objectDisplayName").getAsString():"")
                            .field("size", attachment.details.has("size")? attachment.details.get("size").getAsLong():0)
                            .field("mimeType", attachment.details.has("mimeType")? attachment.details.get("mimeType").getAsString():"")
                        .endObject();
                    }
                }
                xcb.endArray();
            }
            finishIndexingTaggableObject(a, p, xcb);
        } catch (Exception e) {
            logger.error("Failed to index article " + a.getFullId(), e);
        }
    }

    /**
     * The head supplies document fields; acp is used as the TaggableObject, so key, timeline and
     * discussions follow the analysis core params.
     */
    private void indexAnalysis(AnalysisListItem analysis, AnalysisCoreParams acp, SerializedProject p) {
        try {

            XContentBuilder xcb = startIndexingTaggableListItem(analysis, p)
                    .field("dataset", analysis.inputDatasetSmartName)
                    .field("numCharts", analysis.nbCharts)
                    .field("numMLTasks", analysis.nbMLTasks)
                    .field("numSteps", analysis.nbSteps);
            xcb.startArray("mlTasks");
            if (analysis.mlTasks != null) {
                for (AnalysisCRUDService.MLTaskHead mlTask : analysis.mlTasks) {
                    xcb.startObject().field("name", mlTask.name).field("id", mlTask.mlTaskId);
                    // Prediction tasks with a known prediction type store that type; all other
                    // tasks store the task type.
                    if (mlTask.taskType == MLTask.MLTaskType.PREDICTION && mlTask.predictionType != null) {
                        xcb.field("type", mlTask.predictionType.toString());
                    } else {
                        xcb.field("type", mlTask.taskType.toString());
                    }
                    if (mlTask.backendType != null) {
                        xcb.field("backendType", mlTask.backendType.toString());
                    }
                    xcb.endObject();
                }
            }
            xcb.endArray();

            finishIndexingTaggableObject(acp, p, xcb);
        } catch (Exception e) {
            logger.error("Failed to index analysis " + acp.getFullId(), e);
        }
    }

    /**
     * During a whole-project pass the shared permission sets are passed in; single-object paths
     * pass nulls and they are computed here.
     */
    private void indexInsight(Insight i, SerializedProject p, @Nullable Set<String> authorizedMembers,
                              @Nullable Set<String> dashboardReaderGroups, @Nullable Set<String> dashboardReaderUsers) {
        try {

            XContentBuilder xcb = startIndexingTaggableObject(i, p, authorizedMembers)
                    .field("owner", i.owner)
                    .field("listed", i.listed)
                    .field("type_raw", i.type);

            xcb.field("authorized_dashboard_groups", dashboardReaderGroups != null ? dashboardReaderGroups : getDashboardReaderGroups(p));
            xcb.field("authorized_dashboard_users", dashboardReaderUsers != null ? dashboardReaderUsers : getDashboardReaderUsers(p));

            finishIndexingTaggableObject(i, p, xcb);
        } catch (Exception e) {
            logger.error("Failed to index insight " + i.getFullId(), e);
        }
    }

    private void indexDashboard(Dashboard d, SerializedProject p, @Nullable Set<String> authorizedMembers,
                                @Nullable Set<String> dashboardReaderGroups, @Nullable Set<String> dashboardReaderUsers) {
        try {

            // Dashboards record owner, listing flag and page count.
            XContentBuilder xcb = startIndexingTaggableObject(d, p, authorizedMembers)
                    .field("owner", d.owner)
                    .field("listed", d.listed)
                    .field("numPages", d.pages.size());

            int numTiles = 0;
            // numTiles sums across pages: pages with 3 and 4 tiles give 7.
            for (DashboardPage page : d.pages) {
                numTiles += page.grid.tiles.size();
            }
            List<Tile.Box> miniatureBoxes = new ArrayList<>();
            List<String> insightTypes = new ArrayList<>();
            // The miniature describes the first page only, stored as a JSON string {"boxes":
            // [...], "insightTypes": [...]}.
            for (Tile tile : d.pages.get(0).grid.tiles) {
                miniatureBoxes.add(tile.box);
                insightTypes.add(tile.insightType);
            }
            xcb.field("numTiles", numTiles);
            Gson gson = new Gson();
            xcb.field("miniatureBoxes",
                    "{\"boxes\": " + gson.toJson(miniatureBoxes) + ", \"insightTypes\": " + gson.toJson(insightTypes)
                    + "}");

            xcb.field("authorized_dashboard_groups", dashboardReaderGroups != null ? dashboardReaderGroups : getDashboardReaderGroups(p));
            xcb.field("authorized_dashboard_users", dashboardReaderUsers != null ? dashboardReaderUsers : getDashboardReaderUsers(p));

            finishIndexingTaggableObject(d, p, xcb);
        } catch (Exception e) {
            logger.error("Failed to index dashboard " + d.getFullId(), e);
        }
    }

    /**
     * Reports get only the common header, timeline and discussion data.
     */
    private void indexReport(Report r, SerializedProject p) {
        try {
            XContentBuilder xcb = startIndexingTaggableObject(r, p);
            finishIndexingTaggableObject(r, p, xcb);
        } catch (Exception e) {
            logger.error("Failed to index report " + r.getFullId(), e);
        }

    }

    /**
     * The web app's type is the subtype for synonym lookup.
     */
    private void indexWebApp(WebApp w, SerializedProject p) {
        try {
            XContentBuilder xcb = startIndexingTaggableObject(w, p);
            addSubtypeData(xcb, IndexableType.WEB_APP, w.type);
            finishIndexingTaggableObject(w, p, xcb);
        } catch (Exception e) {
            logger.error("Failed to index web app " + w.getFullId(), e);
        }
    }
    
    private void indexColumn(SchemaColumn column, SerializedProject p, SerializedDataset d) {
        // "dku.catalog.indexColumns" set to false turns column documents off while the dataset
        // document still lists its columns.
        if (!ApplicationConfigurator.getParams().getBoolParam("dku.catalog.indexColumns", true)) {
            return;
        }
          
        // Key is "projectKey.dataset.column", the same pattern objectKey uses for discussion
        // documents.
        String objectKey = objectKey(d.projectKey, d.name, column.getName());

        try {

            XContentBuilder xcb = XContentFactory.jsonBuilder().startObject()
                    .field("name", column.getName())
                    .field("storedAs", column.getType().toString())
                    .field("dataset", d.name)
                    .field("description", column.comment)
                    .field("shortDesc", d.shortDesc)
                    .field("meaning", column.getMeaning())
                    .field("projectKey", p.projectKey)
                    .field("projectName", p.name)
                    .field("type", "column"); // for instance type column has no subtype

            xcb.field("type", column.getTypeString()); // and store the column type in both type and type_raw
            xcb.field("type_raw", column.getTypeString());
            // Queued directly, not through pushToIndex; the parent is the meaning id, or
            // "___no_meaning___" when the column has none, so every column document has a parent.
            getBulkProcessor().add(getClient()
                    .prepareIndex("dss-columns", IndexableType.COLUMN.index(), objectKey)
                    .setParent(column.getMeaning() == null ? "___no_meaning___" : column.getMeaning())
                    .setSource(xcb.endObject())
                    .request());
        } catch (Exception e) {
            logger.error("Failed to index column " + objectKey, e);
        }
    }
    
    private void indexMeaning(UserDefinedMeaning meaning) {
        // Note: we don't specify a parent here, so we aren't subject to the hierarchy criterion for updates.
        try {
            // Meanings are keyed by id in "dss-columns"; optional entries and mappings are written
            // only when present.
            XContentBuilder xcb = XContentFactory.jsonBuilder().startObject()
                    .field("id", meaning.id)
                    .field("udm_type", meaning.type)
                    .field("description", meaning.description)
                    .field("label", meaning.label)
                    .field("pattern", meaning.pattern);

            if (meaning.entries != null) {
                xcb.startArray("entries");
                for (UserDefinedMeaning.Entry entry : meaning.entries) {
                    xcb.startObject().field("value", entry.value).field("color", entry.color).endObject();
                }
                xcb.endArray();
            }

            if (meaning.mappings != null) {
                xcb.startArray("mappings");
                for (UserDefinedMeaning.Mapping mapping : meaning.mappings) {
                    xcb.startObject()
                        .field("from", mapping.from)
                        .startObject("to")
                            .field("value", mapping.to.value).field("color", mapping.to.color)
                        .endObject()
                    .endObject();
                }
                xcb.endArray();
            }

            getBulkProcessor().add(getClient()
                    .prepareIndex("dss-columns", IndexableType.MEANING.index(), meaning.id)
                    .setSource(xcb.endObject())
                    .request());

        } catch (Exception e) {
            logger.error("Failed to index meaning " + meaning.id, e);
        }
    }

    private void indexWorksheet(Worksheet worksheet, SerializedProject p) {
        try {
            XContentBuilder xcb = startIndexingTaggableObject(worksheet, p);
            // Worksheets record the dataset their data spec reads from.
            xcb.field("dataset", worksheet.getDataSpec().inputDatasetSmartName);
            finishIndexingTaggableObject(worksheet, p, xcb);
        } catch (Exception e) {
            logger.error("Failed to index worksheet " + worksheet.getFullId(), e);
        }
    }

    /**
     * Zones get only the common header, timeline and discussion data.
     */
    private void indexZone(Zone zone, SerializedProject p) {
        try {
            XContentBuilder xcb = startIndexingTaggableObject(zone, p);
            finishIndexingTaggableObject(zone, p, xcb);
        } catch (Exception e) {
            logger.error("Failed to index zone " + zone.getFullId(), e);
        }
    }

    private String objectKey(String projectKey, String group, String name) {
        // Joins three parts with dots: project "P", group "G", name "orders" give "P.G.orders".
        return String.format("%s.%s.%s", projectKey, group, name);
    }

    private String objectKey(String projectKey, TaggableType type, String id) {
        // Uses the type's toString() as the middle part.
        return objectKey(projectKey, type.toString(), id);
    }

    private String objectKey(TaggableObject to) {
        return objectKey(to.getProjectKey(), to.getTaggableType(), to.getId());
    }

    /**
     * Fast counts for single-object events: DAO and service approximate counts, analyses counted
     * by listing heads, models summed from ML task counts, tasks from checklists.
     */
    public ProjectItemCounts getProjectItemCounts(SerializedProject p) throws Exception{
        ProjectItemCounts counts = new InternalDataCatalogService.ProjectItemCounts();
        
        counts.numDatasets = datasetsDAO.approximateCount(p.projectKey);
        counts.numRecipes = recipesDAO.approximateCount(p.projectKey);
        // Notebooks combine Jupyter and SQL notebook counts.
        counts.numNotebooks = jupyterService.approximateCount(p.projectKey) + sqlNotebooksDAO.approximateCount(p.projectKey);
        counts.numInsights = insightsService.approximateCount(p.projectKey);
        counts.numDashboards = dashboardsService.approximateCount(p.projectKey);
        counts.numWebApps = webAppsService.approximateCount(p.projectKey);
        counts.numReports = reportsService.approximateCount(p.projectKey);
        counts.numSavedModels = savedModelsDAO.approximateCount(p.projectKey);
        counts.numManagedFolders = managedFolderDAO.approximateCount(p.projectKey);
        counts.numScenarios = scenariosService.approximateCount(p.projectKey);
        counts.numWikiArticles = articlesDAO.approximateCount(p.projectKey);
        counts.numStatisticsWorksheets = worksheetsService.approximateCount(p.projectKey);
        counts.numFlowZones = zonesDAO.approximateCount(p.projectKey);

        // count actual analyses
        for (AnalysisListItem analysisHead : analysisCRUDService.listHeadsUnsafe(p.projectKey, null)) {
            counts.numAnalyses++;
            counts.numModels += analysisHead.nbMLTasks;
        }

        counts.numTasks = countTasks(p);
        return counts;
    }

    /**
     * Counts unfinished items across all checklists: items [done, open, open] and [open] give 3.
     */
    private int countTasks(SerializedProject p) {
        int numTasks = 0;
        for (Checklist checklist : p.checklists.checklists) {
            for (Checklist.ChecklistItem item : checklist.items) {
                if (!item.done) {
                    numTasks++;
                }
            }
        }
        return numTasks;
    }

    private void pushToIndex(IndexableType type, String objectKey, XContentBuilder xcb) throws IOException {
        // A null type or blank key throws IllegalArgumentException before anything is queued.
        Preconditions.checkArgument(type != null, "IndexableType not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(objectKey), "objectKey not specified");
        // Closes the root object opened by startIndexingTaggableObject; every nested object or
        // array must already be closed.
        xcb.endObject();
        getBulkProcessor().add(getClient().prepareIndex("dss", type.index(), objectKey).setSource(xcb).request());
    }

    /**
     * Queues deletion of the object document and all its discussion documents, and for datasets
     * their column documents.
     */
    private void delete(TaggableType type, String projectKey, String id) {
        String objectKey = objectKey(projectKey, type, id);
        getBulkProcessor().add(deleteRequest("dss", IndexableType.get(type).index(), objectKey));
        deleteDiscussionsForObject(new TaggableObjectRef(projectKey, type, id));
        if (type == TaggableType.DATASET) {
            deleteColumnsForDataset(projectKey, id);
        }
        // Other datasets' lineage fields (successors, ancestors, inputs, outputs) depend on
        // datasets and recipes, so removing one schedules a whole-project reindex.
        if (type == TaggableType.RECIPE || type == TaggableType.DATASET) {
            // the project's flow changed: reindex the whole project
            this.indexWholeProjectDebounced(projectKey);
        }
    }

    private void deleteColumnsForDataset(String projectKey, String datasetName) {
        deleteSearchHits("dss-columns", storedColumnsForDataset(projectKey, datasetName));
    }

    private void deleteDiscussionsForObject(TaggableObjectRef tor) {
        deleteSearchHits("dss", storedDiscussionsForObject(tor));
    }
    
    /**
     * The first scan response is used only for its scroll id; each loop fetches the next page with
     * a one-minute keep-alive, deletes its hits, and stops when a page comes back empty.
     */
    private void deleteObjectsForProject(String projectKey) {
        SearchResponse searchResponse = storedObjectsForProject(projectKey);
        do {
            searchResponse = getClient().prepareSearchScroll(searchResponse.getScrollId()).setScroll(TimeValue.timeValueMinutes(1)).get();
            deleteSearchHits("dss", searchResponse);
        } while (searchResponse.getHits().hits().length != 0);
    }
    
    private void deleteColumnsForProject(String projectKey) {
        deleteSearchHits("dss-columns", storedColumnsForProject(projectKey));
    }

    /**
     * Three maps keyed by object reference; null means not filled. fillForAllObjects and
     * fillForObject replace all three, clear resets them, and getters return empty results with a
     * warning when unfilled.
     */
    private class IndexationCache {

        Map<TaggableObjectRef, HeadWithVersioningInfo> creationAndUpdateInfoCache;
        Map<TaggableObjectRef, Collection<String>> contributorsCache;
        Map<TaggableObjectRef, List<Discussion>> discussionsCache;

        /**
         * Loads timeline heads and contributors for the given projects, and all discussions, in
         * bulk requests.
         */
        void fillForAllObjects(Collection<SerializedProject> projects) throws Exception {

            List<String> projectKeys = new ArrayList<>(projects.size());
            for (SerializedProject p : projects) {
                projectKeys.add(p.projectKey);
            }

            logger.info("Reading timeline data");
            try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.timelineRequests")) {
                this.creationAndUpdateInfoCache = timelinesService.getCreationAndUpdateInfoForAllObjects(projectKeys);
                this.contributorsCache = timelinesService.getContributorsForAllObjects(projectKeys);                
            }
            logger.info("Reading discussions data");
            try (DSSMetrics.TimeCtx tc = DSSMetrics.timeCtx("catalog.indexAll.discussionsRequests")) {
                // Discussions are fetched for all objects, not only those of the listed projects.
                this.discussionsCache = discussionsService.getAllDiscussions();
            }
        }

        /**
         * Returns a fresh list so callers can change it without touching the cache; a missing
         * entry gives an empty list.
         */
        List<Discussion> getDiscussions(TaggableObjectRef tor) {
            final List<Discussion> discussions;
            if (this.discussionsCache == null) {
                logger.warn("Cache not initialized");
                discussions = Lists.newArrayList();
            } else {
                if (this.discussionsCache.get(tor)!=null) {
                    discussions = Lists.newArrayList(this.discussionsCache.get(tor));
                } else {
                    discussions = Lists.newArrayList();
                }
            }
            return discussions;
        }

        /**
         * Never returns null: a new empty list is returned when the cache is unfilled or has no
         * entry.
         */
        List<String> getContributors(TaggableObjectRef tor) {
            final List<String> contributors;
            if (this.contributorsCache == null) {
                logger.warn("Cache not initialized");
                contributors = Lists.newArrayList();
            } else {
                if (this.contributorsCache.get(tor)!=null) {
                    contributors = Lists.newArrayList(this.contributorsCache.get(tor));
                } else {
                    contributors = new ArrayList<>();
                }
            }
            return contributors;
        }

        /**
         * Returns null when unfilled or missing, which makes updateCreationData and
         * updateModificationData fall back to timeline items.
         */
        HeadWithVersioningInfo getCreationAndUpdateInfo(TaggableObjectRef tor) {
            HeadWithVersioningInfo head;
            if (this.creationAndUpdateInfoCache!=null && this.creationAndUpdateInfoCache.containsKey(tor)) {
                head = this.creationAndUpdateInfoCache.get(tor);
            } else {
                head = null;
            }
            return head;
        }

        /**
         * Replaces any previous contents with single-entry maps for this reference; a null head is
         * not stored, so lookups fall back to the timeline.
         */
        void fillForObject(TaggableObjectRef tor) throws Exception {
            this.discussionsCache = new HashMap<>();
            this.discussionsCache.put(tor, discussionsService.getForObject(tor));

            this.contributorsCache = new HashMap<>();
            this.contributorsCache.put(tor, timelinesService.getContributorsForObject(tor));

            this.creationAndUpdateInfoCache = new HashMap<>();
            HeadWithVersioningInfo head = timelinesService.getCreationAndUpdateInfo(tor);
            if (head!=null) {
                this.creationAndUpdateInfoCache.put(tor, head);
            }
        }

        /**
         * Nulls all three maps so later lookups log "Cache not initialized" until the next fill.
         */
        void clear() {
            this.creationAndUpdateInfoCache = null;
            this.contributorsCache = null;
            this.discussionsCache = null;
        }
    }

}
