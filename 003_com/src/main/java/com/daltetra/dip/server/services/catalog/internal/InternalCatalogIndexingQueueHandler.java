/*
 * Keeps two Elasticsearch indices in step with project configuration: "dss" holds objects and
 * discussions, and "dss-columns" holds dataset columns and user-defined meanings. handleQueueEvent
 * is the single entry point. On server start it creates mappings and then either indexes
 * everything or only sets the alias; later events reindex or delete single objects, whole projects
 * (through a debounced executor), meanings or discussions, and then flush. Each object becomes a
 * JSON document built by a startIndexing method and enriched with permissions, lineage, timeline
 * and discussion data. pushToIndex then closes it and queues it on the inherited bulk processor.
 * Timeline and discussion data come from the shared IndexationCache, which is filled before
 * indexing and cleared in a finally block after each event.
 */
package com.daltetra.dip.server.services.catalog.internal;

import static com.daltetra.dip.DSSMetrics.timeCtx;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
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
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.CatalogFlushRequestedEvent;
import com.daltetra.dip.server.notifications.backend.DatasetChangedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionClosedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionDeletedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionImportEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionReplyEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionUpdateEvent;
import com.daltetra.dip.server.notifications.backend.MeaningChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterService.JupyterNotebookListEntry;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractElasticsearchService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.internal.InternalDataCatalogService.ProjectItemCounts;
import com.daltetra.dip.server.services.catalog.internal.InternalDataCatalogService.TimelineDigest;
import com.daltetra.dip.server.services.projects.ProjectFeaturesUsageService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DebounceExecutor;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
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
 * Indexes DSS objects into the internal catalog, fully at startup and incrementally from backend events.
 */
@Service
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

	@Autowired private DatasetsDAO datasetsDAO;
	@Autowired private RecipesDAO recipesDAO;
	@Autowired private SavedModelsDAO savedModelsDAO;
	@Autowired private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
	@Autowired private LabelingTasksDAO labelingTasksDAO;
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
	@Autowired private ProjectFeaturesUsageService projectFeaturesUsageService;

	@Autowired private DataCollectionsService dataCollectionService;

	/**
	 * Milliseconds the handler sleeps after the Elasticsearch server reports it has started,
	 * before it creates mappings and indexes; 15000 unless configured.
	 */
	private static final int INITIAL_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.initialDelay", 15 * 1000);
	/**
	 * Page size for the internal lookups of stored documents (per project, per dataset, per
	 * object's discussions); a single search returns at most this many hits.
	 */
	private static final int INTERNAL_MAX_RESULTS = ApplicationConfigurator.getParams().getIntParam("dku.catalog.internalMaxResults", 10000);
	/**
	 * Delay in milliseconds given to the debounce executor for whole-project reindexing, 30000 by
	 * default; handleFlushRequest can force pending actions out earlier.
	 */
	private static final int DEBOUNCE_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.projectIndexingDebouncePeriod", 30 * 1000);
	/**
	 * When false, indexColumn returns at once, so no column documents reach "dss-columns",
	 * although the dataset document still lists its columns.
	 */
	private static final boolean INDEX_COLUMNS = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.indexColumns", true);
	/**
	 * When false, neither indexTimeline nor indexDataset reads timeline data, so
	 * created/modified/contributor fields come only from the object's own version tags.
	 */
	private static final boolean INDEX_TIMELINE = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.timeline.enabled", true);

	/**
	 * Gates every discussion path: discussion events are dropped, indexObjectDiscussions adds
	 * nothing and workspace objects get no discussion documents.
	 */
	private static final boolean INDEX_DISCUSSIONS = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.discussions.enabled", true);

	/**
	 * Project keys read from a comma-separated setting; events for these projects are dropped
	 * before any lookup. An unset setting gives an empty set.
	 */
	private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));
	/**
	 * Object types whose change events handleObjectChanged drops before any transaction is opened.
	 */
	private static final Set<TaggableType>  ignoredTaggableTypes = Sets.newHashSet(
		TaggableType.LAMBDA_SERVICE,
		TaggableType.API_DEPLOYER_INFRA,
		TaggableType.API_DEPLOYER_SERVICE,
		TaggableType.API_DEPLOYER_DEPLOYMENT,
		TaggableType.PROJECT_DEPLOYER_INFRA,
		TaggableType.PROJECT_DEPLOYER_PROJECT,
		TaggableType.PROJECT_DEPLOYER_DEPLOYMENT,
		TaggableType.CODE_STUDIO_TEMPLATE);

	// Cache for timeline and discussions data used while indexing
	private IndexationCache cache = new IndexationCache();
	/**
	 * Parsed from a bundled JSON resource in the constructor: outer keys are IndexableType index
	 * names, inner keys are subtypes, and values are extra search terms that addSubtypeData adds
	 * to the "type" field.
	 */
	private Map<String, Map<String, List<String>>> synonyms;

	/**
	 * Holds deferred whole-project reindex actions keyed by project key, using DEBOUNCE_DELAY;
	 * handleFlushRequest runs whatever is still pending.
	 */
	private DebounceExecutor debounceExecutor = new DebounceExecutor("InternalCatalog", DEBOUNCE_DELAY);
	/**
	 * Read once per instance; when true, indexRecipe stores the payload of every recipe and not
	 * only code recipes.
	 */
	private boolean indexAllRecipePayloads;

	InternalCatalogIndexingQueueHandler() {
		super("internal-catalog-queue-handler");
		SpringUtils.getInstance().autowire(this);

		// The resource is resolved relative to InternalDataCatalogService's package. The
		// try-with-resources closes the stream whether or not parsing succeeds.
		try (InputStream is = InternalDataCatalogService.class.getResourceAsStream("elasticsearch-synonyms.json")) {
			synonyms = JSON.parse(is, new TypeToken<Map<String, Map<String, List<String>>>>() {});
		} catch (IOException e) {
			// An Error rather than a checked exception, so construction fails outright and no
			// handler exists with null synonyms, which addSubtypeData dereferences.
			throw new Error("failed to load synonyms", e);
		}
		indexAllRecipePayloads = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.recipes.indexAllPayloads", true);
	}

	/**
	 * Runs each queued backend event. It dispatches on the event name, and names it does not list
	 * are ignored. Most incremental branches end with a flush and refresh of "dss", so changes
	 * become searchable once the event is handled.
	 */
	@Override
	public void handleQueueEvent(BackendEvent event) throws Exception {
		switch (event.getName()) {
			case "elasticsearch-server-started":
				// Delay the initial indexing
				TimeUnit.MILLISECONDS.sleep(INITIAL_DELAY);

				// Mappings are created for both indices before any document is queued, so the
				// first bulk requests land on indices with the expected schema.
				createMappings("dss", "elasticsearch-schema.json");
				createMappings("dss-columns", "elasticsearch-columns-schema.json");

				// Read from DKUApp params at event time rather than from a static field, so it is
				// re-evaluated each time the server-started event arrives.
				boolean indexAllAtStartup = DKUApp.getParams().getBoolParam("dku.catalog.indexAtStartup", true);

				if (indexAllAtStartup) { // trigger a full indexation
					indexAll();
				} else { // pretend we indexed
					// Even when full indexing is skipped, the alias is attached and initialized is
					// set, so the rest of the system sees the catalog as ready over whatever the
					// index already holds.
					IndicesAliasesRequest request = getClient().admin().indices().prepareAliases()
						.addAlias("dss", "catalog-index-alias")
						.request();
					getClient().admin().indices().aliases(request).get();

					logger.debug("Fake initial indexing: flushing");
					// "dss" is flushed through the bulk processor, while "dss-columns" is only
					// refreshed, because nothing was queued for it here.
					flushProcessorAndRefreshIndex("dss");
					refreshIndex("dss-columns");
					initialized = true;
					logger.info("Fake initial indexing done");
				}
				break;

			case "flush-requested":
				handleFlushRequest((CatalogFlushRequestedEvent) event);
				break;

			case "debug-force-index-all":
				logger.info("debug force index all");
				indexAll();
				break;

			// Object changes may queue deletes and index requests; the flush after
			// handleObjectChanged makes them visible together.
			case "object-change":
				handleObjectChanged((TaggableObjectChangedEvent) event);
				flushProcessorAndRefreshIndex("dss");
				break;

			case "dataset-change":
				// A dataset-change event carries only the location, so handleDatasetChange gets a
				// null action and old name and takes its reindex-or-delete path.
				AnyLoc loc = ((DatasetChangedEvent)event).fullDatasetName;
				if (ignoredProjects.contains(loc.getProjectKey())) {
					// Ignored
				} else {
					try (Transaction t = transactionService.beginRead()) {
						SerializedProject sp = projectsService.getOrNullUnsafe(loc.getProjectKey());
						// A missing project (sp null) or an application-instance project is
						// skipped, but the flush below still runs.
						if (sp != null && sp.projectAppType != SerializedProject.ProjectAppType.APP_INSTANCE) {
							handleDatasetChange(loc.getProjectKey(), loc.getId(), null, null);
						}
					}
					flushProcessorAndRefreshIndex("dss");
				}
				break;

			case "meaning-change":
				handleMeaningChanged((MeaningChangedEvent)event);
				flushProcessorAndRefreshIndex("dss");
				break;

			case "meanings-folder-change":
				handleAllMeaningsChanged();
				flushProcessorAndRefreshIndex("dss");
				break;

			// Import, update, reply and close events all reindex the object's current discussions
			// the same way; only delete first removes the stored discussion documents.
			case "discussion-import":
				DiscussionImportEvent impEvt = (DiscussionImportEvent) event;
				handleDiscussionReply(new TaggableObjectRef(impEvt.projectKey, impEvt.objectType, impEvt.objectId, impEvt.workspaceKey));
				flushProcessorAndRefreshIndex("dss");
				break;

			case "discussion-update":
				DiscussionUpdateEvent upEvt = (DiscussionUpdateEvent) event;
				handleDiscussionReply(new TaggableObjectRef(upEvt.projectKey, upEvt.objectType, upEvt.objectId, upEvt.workspaceKey));
				flushProcessorAndRefreshIndex("dss");
				break;

			case "discussion-reply":
				DiscussionReplyEvent replyEvt = (DiscussionReplyEvent) event;
				handleDiscussionReply(new TaggableObjectRef(replyEvt.projectKey, replyEvt.objectType, replyEvt.objectId, replyEvt.workspaceKey));
				flushProcessorAndRefreshIndex("dss");
				break;

			case "discussion-delete":
				DiscussionDeletedEvent delEvt = (DiscussionDeletedEvent) event;
				handleDiscussionDeleted(new TaggableObjectRef(delEvt.projectKey, delEvt.objectType, delEvt.objectId, delEvt.workspaceKey));
				flushProcessorAndRefreshIndex("dss");
				break;

			case "discussion-close":
				DiscussionClosedEvent closeEvt = (DiscussionClosedEvent) event;
				handleDiscussionReply(new TaggableObjectRef(closeEvt.projectKey, closeEvt.objectType, closeEvt.objectId, closeEvt.workspaceKey));
				flushProcessorAndRefreshIndex("dss");
				break;
		}
	}

	/**
	 * Chooses how much to reindex for a project-level change. A rename or a structural edit
	 * schedules a debounced whole-project pass, which also refreshes related projects; metadata,
	 * local-settings, summary or creation changes rewrite only the project document in a new read
	 * transaction. Called after handleObjectChanged has closed its own transaction.
	 */
	private void handleProjectChange(TaggableObjectChangedEvent e) throws Exception {
		logger.info("Indexer handling project change event project=" + e.projectKey + " action=" + e.action + " subtype=" + e.projectEditSubtype);
		switch (e.action) {
			case EDIT_COLLABORATIVE_METADATA:
				// A rename can change the project name on every object document, since
				// startIndexingTaggableObject writes projectName into each, so the whole project
				// is reindexed.
				if (e.metadataDiff.renamed) { // project rename: index whole
					logger.info("Full project indexing (renamed)");
					indexWholeProjectDebounced(e.projectKey);
				} else { // other: just project
					logger.info("Simple project-only indexing (metadata)");
					try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.handleObjectChanged.project.simple");
							Transaction t = transactionService.beginRead()) {
						SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
						if (project != null) {
							indexProject(project);
						}
					}
				}
				break;
			case PROJECT_EDIT:
				// Only these two edit subtypes count as project-only; every other PROJECT_EDIT
				// subtype, including a null one, takes the full path with related projects.
				if (e.projectEditSubtype == TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY ||
					e.projectEditSubtype == TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY) {
					// local settings or summary changed: just project
					logger.info("Simple project-only indexing (edit)");
					try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.handleObjectChanged.project.simple");
							Transaction t = transactionService.beginRead()) {
						SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
						if (project != null) {
							indexProject(project);
						}
					}
				} else { // index project and related
					logger.info("Full-project indexing (with related)");
					indexWholeProjectDebounced(e.projectKey);
					// relatedProjectsBeforeAndAfter lists projects linked before and after the
					// edit, so projects that lost a link are refreshed as well as projects that
					// gained one.
					for (String related : e.relatedProjectsBeforeAndAfter) {
						indexWholeProjectDebounced(related);
					}
				}
				break;
			case PROJECT_DELETE:
				logger.info("Deleted project removal (with related)");
				// Removes every "dss" document and every column whose projectKey.raw equals the
				// deleted key; related projects are then reindexed so exposure-derived fields drop
				// the deleted project.
				deleteObjectsForProject(e.projectKey);
				deleteColumnsForProject(e.projectKey);
				for (String projectKey : e.relatedProjectsBeforeAndAfter) {
					indexWholeProjectDebounced(projectKey);
				}
				break;
			// A new project has no objects yet, so only its project document is written;
			// getOrNullUnsafe returning null (project already gone) writes nothing.
			case PROJECT_CREATE: // index just project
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
		}
	}

	/**
	 * Stored discussion documents for the object are deleted first, so the reindex that follows
	 * leaves only the discussions that still exist; a deleted discussion leaves no stale document.
	 */
	private void handleDiscussionDeleted(TaggableObjectRef tor) throws Exception {
		deleteDiscussionsForObject(tor);
		handleDiscussionReply(tor);
	}

	/**
	 * Reindexes one object and its discussions after a discussion event. Workspace refs produce
	 * discussion documents only, while project refs reindex the whole object document through
	 * indexTaggableObject.
	 */
	private void handleDiscussionReply(TaggableObjectRef tor) throws Exception {
		// Returns early when the ref has neither a project key nor a workspace key, or when its
		// project is ignored; a workspace ref with a blank project key passes, and its project
		// stays null.
		if ((StringUtils.isBlank(tor.projectKey) && StringUtils.isBlank(tor.workspaceKey)) || ignoredProjects.contains(tor.projectKey)) {
			return;
		}
		if (!INDEX_DISCUSSIONS) {
			logger.trace("Discussions are disabled, skipping reindexation after discussion reply");
			return;
		}
		// Fills the cache for this single object before indexing, since indexObjectDiscussions and
		// getTimelineDigest read only from the cache.
		cache.fillForObject(tor);
		try (Transaction t = transactionService.beginRead()) {
			try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.handleObjectChanged.discussion")) {
				SerializedProject project = StringUtils.isNotBlank(tor.projectKey) ? projectsService.getOrNullUnsafe(tor.projectKey) : null;
				// The workspace key takes priority. A ref that names both a workspace and a
				// project is indexed as a workspace object, with the project passed only to label
				// the discussion documents.
				if (StringUtils.isNotBlank(tor.workspaceKey)) {
					Workspace workspace = workspacesService.getRawWorkspaceUnsafe(tor.workspaceKey);
					indexWorkspaceObject(workspace, tor, project);
				} else if (project != null) {
					indexTaggableObject(project, tor);
				}
			}
		} finally {
			// Clearing in finally keeps data for one object from leaking into a later event's
			// indexing, even when indexing throws.
			cache.clear();
		}
	}

	/**
	 * Indexes only the discussions of an object as shown in a workspace, one document per
	 * discussion with the workspace's read permissions. A null workspace or disabled discussions
	 * do nothing, and any failure is logged rather than thrown, so one bad workspace does not stop
	 * a full indexing pass.
	 */
	private void indexWorkspaceObject(Workspace workspace, TaggableObjectRef tor, SerializedProject project) {
		if (INDEX_DISCUSSIONS && workspace != null) {
			try {
				List<Discussion> discussions = discussionsService.getForObject(tor);
				for (Discussion discussion : discussions) {
					discussionsService.enrich(discussion);
					indexDiscussion(discussion, tor, project, workspace);
				}
			} catch (Exception e) {
				logger.error("Failed to index discussion on workspace object " + tor, e);
			}
		}
	}

	/**
	 * Reindexes a single object from its ref by loading it from the matching DAO or service and
	 * calling its index method. Objects that no longer exist are skipped, and types not listed
	 * here, such as data collections, are ignored. The project may be null for a blank project
	 * key; the index methods then fail inside their own try and log the failure.
	 */
	private void indexTaggableObject(SerializedProject project, TaggableObjectRef tor) throws IOException {
		switch (tor.type) {
			case PROJECT :
				indexProject(project);
				break;
			case DATASET :
				SerializedDataset dataset = (SerializedDataset) datasetsDAO.getOrNullUnsafe(tor.projectKey, tor.id);
				if (dataset != null) {
					indexDataset(dataset, project, false);
				}
				break;
			case RECIPE :
				SerializedRecipe recipe = (SerializedRecipe) recipesDAO.getOrNullUnsafe(tor.projectKey, tor.id);
				// The payload is read before the null check, so it is fetched even when the recipe
				// no longer exists; indexRecipe only uses it when the recipe is found.
				String payload = recipesDAO.getPayloadOrNull(tor.projectKey, tor.id);
				if (recipe != null) {
					indexRecipe(recipe, project, payload);
				}
				break;
			case SQL_NOTEBOOK :
				SQLNotebook notebook = sqlNotebooksDAO.getOrNull(tor.projectKey, tor.id);
				if (notebook != null) {
					indexSQLNotebook(notebook, project);
				}
				break;
			case SEARCH_NOTEBOOK :
				SearchNotebook searchNotebook = searchNotebooksDAO.getOrNull(tor.projectKey, tor.id);
				if (searchNotebook != null) {
					indexSearchNotebook(searchNotebook, project);
				}
				break;
			case JUPYTER_NOTEBOOK :
				JupyterNotebookListEntry jnle = jupyterService.getOrNullUnsafe(tor.projectKey, tor.id);
				if (jnle != null) {
					indexJupyterNotebook(jnle, project);
				}
				break;
			case INSIGHT :
				Insight insight = insightsService.getOrNullUnsafe(tor.projectKey, tor.id);
				if (insight != null) {
					indexInsight(insight, project, null, null, null);
				}
				break;
			case DASHBOARD :
				Dashboard dashboard = dashboardsService.getOrNullUnsafe(tor.projectKey, tor.id);
				if (dashboard != null) {
					indexDashboard(dashboard, project, null, null, null);
				}
				break;
			case WEB_APP :
				WebApp webapp = webAppsService.getOrNullUnsafe(tor.projectKey, tor.id);
				if (webapp != null) {
					indexWebApp(webapp, project);
				}
				break;
			case REPORT :
				Report report = reportsService.getOrNullUnsafe(tor.projectKey, tor.id);
				if (report != null) {
					indexReport(report, project);
				}
				break;
			case ANALYSIS :
				// Both the core params and the head are needed: the head supplies the indexed
				// fields and the core params act as the TaggableObject for the key, timeline and
				// discussions.
				AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(tor.projectKey, tor.id);
				AnalysisListItem analysis = analysisCRUDService.getHeadMandatoryUnsafe(tor.projectKey, tor.id, true);
				if (acp != null && analysis != null) {
					indexAnalysis(analysis, acp, project);
				}
				break;
			case SAVED_MODEL :
				SavedModel savedModel = savedModelsDAO.getOrNullUnsafe(tor.projectKey, tor.id);
				if (savedModel != null) {
					indexSavedModel(savedModel, project);
				}
				break;
			case MODEL_EVALUATION_STORE :
				ModelEvaluationStore modelEvaluationStore = modelEvaluationStoresDAO.getOrNullUnsafe(tor.projectKey, tor.id);
				if (modelEvaluationStore != null) {
					indexModelEvaluationStore(modelEvaluationStore, project);
				}
				break;
			case MANAGED_FOLDER :
				ManagedFolder mf = managedFolderDAO.getOrNullUnsafe(tor.projectKey, tor.id);
				if (mf != null) {
					indexManagedFolder(mf, project);
				}
				break;
			case SCENARIO :
				Scenario scenario = scenariosService.getOrNullUnsafe(tor.projectKey, tor.id);
				if (scenario != null) {
					indexScenario(scenario, project);
				}
				break;
			case ARTICLE :
				Article article = wikisService.getArticleOrNullUnsafe(tor.projectKey, tor.id);
				if (article != null) {
					String articlePayload = wikisService.getArticlePayloadOrNull(tor.projectKey, tor.id);
					indexArticle(article, project, articlePayload);
				}
				break;
			case STATISTICS_WORKSHEET :
				Worksheet worksheet = worksheetsService.getWorksheetOrNull(tor.projectKey, tor.id);
				if (worksheet != null) {
					indexWorksheet(worksheet, project);
				}
				break;
			case MODEL_COMPARISON :
				ModelComparison modelComparison = modelComparisonsCRUDService.getOrNull(tor.projectKey, tor.id);
				if (modelComparison != null) {
					indexModelComparison(modelComparison, project);
				}
				break;
			case FLOW_ZONE :
				Zone zone = zonesDAO.getOrNull(tor.projectKey, tor.id);
				if (zone != null) {
					indexZone(zone, project);
				}
				break;
			case LABELING_TASK :
				LabelingTask labelingTask = labelingTasksDAO.getOrNull(tor.projectKey, tor.id);
				if (labelingTask != null) {
					indexLabelingTask(labelingTask, project);
				}
				break;
		}
	}

	/**
	 * Common tail for every object document: adds timeline fields, indexes each discussion as its
	 * own document and adds discussion summary fields, then closes and queues the object under its
	 * type and key. Must be the last call on a builder, since pushToIndex ends the root object.
	 */
	private void finishIndexingTaggableObject(TaggableObject to, SerializedProject project, XContentBuilder xcb) throws Exception {
		indexTimeline(to, project, xcb);
		indexObjectDiscussions(to.getRef(), project, xcb);
		pushToIndex(IndexableType.get(to.getTaggableType()), objectKey(to), xcb);
	}

	/**
	 * Discussions come only from the cache, so when the cache was not filled the list is empty and
	 * no discussion data is added. Each discussion is enriched and indexed separately with a null
	 * workspace before the summary fields are written into the object's own document.
	 */
	private void indexObjectDiscussions(TaggableObjectRef tor, SerializedProject project, XContentBuilder xcb) throws Exception {
		if (!INDEX_DISCUSSIONS) {
			return;
		}
		List<Discussion> discussions = cache.getDiscussions(tor);
		for (Discussion discussion : discussions) {
			discussionsService.enrich(discussion);
			indexDiscussion(discussion, tor, project, null);
		}
		// Passing an empty list still writes an empty "discussions" array and three empty
		// author/reply lists, because addDataFromDiscussions returns early only for null.
		addDataFromDiscussions(xcb, discussions);
	}

	/**
	 * Builds and queues one discussion document. It carries the owning object's identity, its
	 * participants ordered by most recent reply, all reply texts and permission fields. Either the
	 * project or the workspace must be given, otherwise the precondition throws before the try.
	 * Failures while building are logged, not thrown.
	 */
	private void indexDiscussion(Discussion discussion, TaggableObjectRef tor, @Nullable SerializedProject project, @Nullable Workspace workspace) {
		Preconditions.checkArgument(project != null || workspace != null, "A project or a workspace must be specified");
		// Key shape is project.objectId.discussionId.workspace: for project "P", dataset "orders",
		// discussion "d1" and no workspace it is "P.orders.d1.", which storedDiscussionsForObject
		// later finds by its fields, not by key.
		String objectKey = objectKey(tor.projectKey, tor.id, discussion.id, discussion.workspaceKey);
		try {
			List<String> users = new ArrayList<>(discussion.users.size());
			List<String> usersNames = new ArrayList<>(discussion.users.size());
			List<String> replies = new ArrayList<>(discussion.getReplies().size());

			// Users who never replied (lastReplyTime 0) are dropped; the filter works on a copy,
			// so discussion.users is untouched.
			List<Discussion.User> activeUsers = Lists.newArrayList(discussion.users.values());
			CollectionUtils.filter(activeUsers, new Predicate() {
				@Override
				public boolean evaluate(Object obj) {
					return ((Discussion.User) obj).lastReplyTime > 0;
				}
			});
			// Descending by lastReplyTime: users with times 300, 100 and 200 come out as 300, 200,
			// 100, so the most recent replier is first in both author lists.
			Collections.sort(activeUsers, new Comparator<Discussion.User>() {
				@Override
				public int compare(Discussion.User user1, Discussion.User user2) {
					return (user1.lastReplyTime > user2.lastReplyTime ? -1 : (user1.lastReplyTime < user2.lastReplyTime ? 1 : 0));
				}
			});

			for (Discussion.User user : activeUsers) {
				users.add(user.login);
				usersNames.add(user.displayName);
			}

			for (Discussion.DiscussionReply r : discussion.getReplies()) {
				replies.add(r.text);
			}

			// The "tor" field holds the owning object's key, which includes its workspace key, so
			// discussions on the same object in different workspaces remain distinguishable.
			String torKey = objectKey(tor);
			XContentBuilder xcb = XContentFactory.jsonBuilder().startObject()
					.field("projectKey",		project != null ? project.projectKey : "")
					.field("projectName",		project != null ? project.name : "")
					.field("objectType",		tor.type.name().toLowerCase())
					.field("objectName",		discussion.objectDisplayName)
					.field("objectId",			discussion.objectId)
					.field("workspaceKey",		workspace != null ? workspace.workspaceKey : "")
					.field("workspaceName",		workspace != null ? workspace.displayName : "")
					.field("tor",				torKey)
					.field("discussionId",		discussion.id)
					.field("closed",  			discussion.closedOn > 0)
					.field("discussionAuthor",	users)
					.field("discussionAuthorName", usersNames)
					.field("discussionReply",	replies)
					.field("lastReplyTime",		discussion.lastReplyTime)

					.startArray("discussions")
						.startObject()
						.field("id",			discussion.id)
						.field("topic",			discussion.topic)
						.endObject()
					.endArray();
			// A null authorizedMembers makes addAuthorizedMembersData compute the members: the
			// workspace's readers if a workspace is given, otherwise the project and exposure
			// rules for the object.
			addAuthorizedMembersData(xcb, project, workspace, tor.type, tor.id, null);
			// Project discussions also carry the dashboard reader groups and users, as plain names
			// without the "u:"/"g:" prefixes used in authorized_members.
			if (project != null) {
				xcb.field("authorized_discussion_groups", getDashboardReaderGroups(project));
				xcb.field("authorized_discussion_users", getDashboardReaderUsers(project));
			}
			pushToIndex(IndexableType.DISCUSSION, objectKey, xcb);
		} catch(Exception e) {
			logger.error("Failed to index discussion " + objectKey, e);
		}
	}

	/**
	 * Handles a caller waiting for the catalog to be current. It runs all debounced project
	 * reindexes now, then flushes "dss" and refreshes "dss-columns". Only then does it set the
	 * event's done flag and wake the waiter. If any step throws, done is never set.
	 */
	private void handleFlushRequest(CatalogFlushRequestedEvent e) throws Exception {
		logger.info("Forcing the execution of all pending debounced actions.");
		debounceExecutor.executePending();
		flushProcessorAndRefreshIndex("dss");
		refreshIndex("dss-columns");
		// done is set and notify called while holding the event's lock, so a waiter that checks
		// done under the same lock cannot miss the signal.
		synchronized (e.lock) {
			e.done = true;
			e.lock.notify();
		}
	}

	/**
	 * Applies one object change. It skips ignored projects and types and application-instance
	 * projects, and fills or clears the cache depending on whether the project still exists. Then
	 * it deletes or reindexes the object inside a read transaction and flushes the bulk processor.
	 * Project-level changes are handled after that transaction closes, and the cache is cleared in
	 * finally whatever happens.
	 */
	private void handleObjectChanged(TaggableObjectChangedEvent e) throws Exception {
		// These checks use the event's project key and type directly, before any transaction or
		// cache work is done.
		if (ignoredProjects.contains(e.projectKey) || ignoredTaggableTypes.contains(e.objectType)) {
			return;
		}
		TaggableObjectsService.TaggableObjectRef tor = e.getTaggableObjectRef();

		boolean isOnDeletedProject;
		try (Transaction t = transactionService.beginRead()) {
			// Data collections are not stored under a project, so there is no project to look up
			// and they are never treated as belonging to a deleted project.
			if (tor.type != TaggableType.DATA_COLLECTION) {
				SerializedProject sp = projectsService.getOrNullUnsafe(tor.projectKey);
				// Changes inside application-instance projects are not indexed at all, and the
				// cache has not been touched yet at this point.
				if (sp != null && sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
					return;
				}
				isOnDeletedProject = sp == null;
			} else {
				isOnDeletedProject = false;
			}
		}

		// For a project that no longer exists, the object can only be deleted, so the timeline and
		// discussion lookups are skipped and the cache stays empty.
		if (isOnDeletedProject) { // The project is deleted, no need for fetching stuff
			cache.clear();
		} else {
			cache.fillForObject(tor);
		}
		try {
			try (Transaction t1 = transactionService.beginRead();
				 DSSMetrics.TimeCtx tctx = timeCtx("catalog.handleObjectChanged." + tor.type.toString().toLowerCase())) {
				// Any deletion action removes the object's document, its discussions and, for
				// datasets, its columns. Deleting a dataset or recipe also schedules a debounced
				// reindex of its project.
				if (e.action != null && e.action.isDeletion()) {
					logger.debugV("object deleted type=%s projectKey=%s id=%s", e.objectType, e.projectKey, e.objectId);
					delete(e.objectType, e.projectKey, e.objectId);
				} else {
					logger.debugV("object changed type=%s projectKey=%s id=%s", e.objectType, e.projectKey, e.objectId);
					e.objectType.assertNotFakeType();
					switch (e.objectType) {
						case DATASET:
							// On a rename the new id is indexed and the old id is passed along, so
							// handleDatasetChange can delete the old document first.
							String datasetName = e.action != null && e.action.isRenaming() ? e.newObjectId : e.objectId;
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
						default:
							break;
					}
				}
				// Flushing here, still inside the transaction, sends the requests queued by this
				// change before project-level handling starts its own transactions.
				flushBulkProcessor(false);
			}
			// A PROJECT event reaches the switch above only through its default branch, so all its
			// work happens here, after the first transaction has closed.
			if (e.objectType == TaggableType.PROJECT) {
				handleProjectChange(e);
			}
		} finally {
			// Cleared even when the handlers throw, so a later event never reads this object's
			// timeline or discussion data.
			cache.clear();
		}
	}

	/**
	 * Reindexes or removes one dataset. Creation defers to a debounced whole-project pass; a
	 * rename first deletes the old document; a dataset that can no longer be loaded is deleted.
	 * Action and old name are null for plain dataset-change events. Callers must hold a read
	 * transaction.
	 */
	private void handleDatasetChange(String projectKey, String datasetName, TaggableObjectChangedEvent.ActionType action, String datasetOldName) throws Exception {
		// A new dataset appears as a successor or ancestor of other datasets in the flow graph, so
		// the whole project is reindexed rather than this dataset alone.
		if (action != null && action.isCreation()) {
			indexWholeProjectDebounced(projectKey);
			return;
		}

		// delete on the old name also removes its columns and discussions and schedules a
		// debounced project reindex.
		if (action != null && action.isRenaming()) {
			delete(TaggableType.DATASET, projectKey, datasetOldName);
		}

		SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
		SerializedDataset dataset = (SerializedDataset) datasetsDAO.getOrNullUnsafe(projectKey, datasetName);
		// A missing dataset at this point means it was deleted or renamed away; delete clears its
		// document and columns and schedules a project reindex.
		if (dataset == null) {
			delete(TaggableType.DATASET, projectKey, datasetName);
		} else {
			indexDataset(dataset, project, false);
			// After a rename, workspaces that show the dataset are looked up under its new name,
			// and their discussion documents are rebuilt with that id.
			if (action != null && action.isRenaming()) {
				for (String workspaceKey : workspacesService.listAllWorkspacesContainingObject(projectKey, TaggableType.DATASET, datasetName)) {
					Workspace workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
					indexWorkspaceObject(workspace, new TaggableObjectRef(projectKey, TaggableType.DATASET, datasetName, workspaceKey), project);
				}
			}
		}
	}

	/**
	 * User-defined meanings live in "dss-columns" as parents of column documents; a delete queues
	 * removal of the meaning document only, and any other action reloads the meaning and reindexes
	 * it.
	 */
	private void handleMeaningChanged(MeaningChangedEvent e) throws Exception {
		if (e.action == MeaningChangedEvent.MeaningActionType.MEANING_DELETE) {
			addToBulkProcessor(deleteRequest("dss-columns", IndexableType.MEANING.index(), e.id));
		} else {
			try (Transaction t = transactionService.beginRead()) {
				UserDefinedMeaning udm = meaningsService.getUnsafe(e.id);
				indexMeaning(udm);
			}
		}
	}

	/**
	 * Reindexes every user-defined meaning in one read transaction; used after a meanings folder
	 * change and at the end of indexAll. Meanings that no longer exist are not deleted here.
	 */
	private void handleAllMeaningsChanged() throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			for (UserDefinedMeaning udm : meaningsService.listUserDefinedUnsafe()) {
				indexMeaning(udm);
			}
		}
	}

	/**
	 * Each handler below loads the project and the changed object, indexes the object and then
	 * rewrites the project document, whose item counts may have changed. Some handlers skip both
	 * steps when the object is missing; others use mandatory getters or delete the document
	 * instead.
	 */
	private void handleInsightChange(TaggableObjectChangedEvent e) throws Exception {
		SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
		Insight insight = insightsService.getMandatoryUnsafe(e.projectKey, e.objectId);
		indexInsight(insight, project, null, null, null);
		indexProject(project);
	}

	private void handleJupyterNotebookChange(TaggableObjectChangedEvent e) throws Exception {
		SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
		JupyterNotebookListEntry notebook = jupyterService.getOrNullUnsafe(e.projectKey, e.objectId);
		indexJupyterNotebook(notebook, project);
		indexProject(project);
	}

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

	private void handleManagedFolderChanged(TaggableObjectChangedEvent e) throws Exception {
		SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
		// The mandatory getter is used here, so a folder that cannot be loaded makes the call
		// throw and the exception propagates out of handleObjectChanged instead of deleting the
		// document.
		ManagedFolder managedFolder = managedFolderDAO.getMandatoryUnsafe(e.projectKey, e.objectId);
		indexManagedFolder(managedFolder, project);
		indexProject(project);
	}

	private void handleScenarioChanged(TaggableObjectChangedEvent e) throws Exception {
		SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
		Scenario scenario = scenariosService.getOrNullUnsafe(e.projectKey, e.objectId);
		indexScenario(scenario, project);
		indexProject(project);
	}

	/**
	 * A missing article is deleted from the index; in both branches the project document is
	 * rewritten afterwards so its article count is refreshed.
	 */
	private void handleArticleChanged(TaggableObjectChangedEvent e) throws Exception {
		String articleId = e.objectId;
		SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
		Article article = wikisService.getArticleOrNullUnsafe(e.projectKey, articleId);
		if (article == null) {
			delete(TaggableType.ARTICLE, e.projectKey, articleId);
		} else {
			String payload = wikisService.getArticlePayloadOrNull(e.projectKey, articleId);
			indexArticle(article, project, payload);
		}
		indexProject(project);
	}

	/**
	 * Recipes follow the dataset pattern: creation schedules a debounced project pass, a rename
	 * deletes the old key, and a recipe that cannot be loaded is deleted. Unlike the other
	 * handlers, it does not rewrite the project document.
	 */
	private void handleRecipeChange(TaggableObjectChangedEvent e) throws Exception {
		if (e.action != null && e.action.isCreation()) {
			indexWholeProjectDebounced(e.projectKey);
			return;
		}
		String recipeName = e.objectId;
		// delete on the old recipe name already schedules a debounced project reindex, because
		// recipe changes alter dataset lineage fields.
		if (e.action != null && e.action.isRenaming()) {
			delete(TaggableType.RECIPE, e.projectKey, e.objectId);
			recipeName = e.newObjectId;
		}
		SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
		SerializedRecipe recipe = (SerializedRecipe) recipesDAO.getOrNullUnsafe(e.projectKey, recipeName);
		if (recipe == null) {
			delete(TaggableType.RECIPE, e.projectKey, recipeName);
		} else {
			String payload = recipesDAO.getPayloadOrNull(e.projectKey, recipeName);
			indexRecipe(recipe, project, payload);
		}
	}

	private void handleSQLNotebookChange(TaggableObjectChangedEvent e) throws Exception {
		SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
		SQLNotebook notebook = sqlNotebooksDAO.getOrNullUnsafe(e.projectKey, e.objectId);
		if (notebook != null) {
			indexSQLNotebook(notebook, project);
			indexProject(project);
		}
	}

	private void handleSearchNotebookChange(TaggableObjectChangedEvent e) throws Exception {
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
		AnalysisListItem analysis = analysisCRUDService.getHeadMandatoryUnsafe(e.projectKey, e.objectId, true);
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
	 * A missing comparison is removed from the index; the project document is rewritten either
	 * way.
	 */
	private void handleModelEvaluationComparatorChange(TaggableObjectChangedEvent e) throws Exception {
		SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
		ModelComparison modelComparison = modelComparisonsCRUDService.getOrNull(e.projectKey, e.objectId);
		if (modelComparison == null) {
			delete(TaggableType.MODEL_COMPARISON, e.projectKey, e.objectId);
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

	private void handleWorksheetChange(TaggableObjectChangedEvent e) throws Exception {
		SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
		Worksheet worksheet = worksheetsService.getWorksheetOrNull(e.projectKey, e.objectId);
		if (worksheet == null) {
			delete(TaggableType.STATISTICS_WORKSHEET, e.projectKey, e.objectId);
		} else {
			indexWorksheet(worksheet, project);
		}
		indexProject(project);
	}

	private void handleFlowZoneChange(TaggableObjectChangedEvent e) throws Exception {
		SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
		Zone zone = zonesDAO.getOrNull(e.projectKey, e.objectId);
		if (zone == null) {
			delete(TaggableType.FLOW_ZONE, e.projectKey, e.objectId);
		} else {
			indexZone(zone, project);
		}
		indexProject(project);
	}

	/**
	 * Data collections have no project, so the document key comes from the event's ref, and no
	 * project document is touched.
	 */
	private void handleDataCollectionChange(TaggableObjectChangedEvent e) throws Exception {
		DataCollection dataCollection = dataCollectionService.getOrNull(e.objectId);
		if (dataCollection == null) {
			delete(TaggableType.DATA_COLLECTION, e.projectKey, e.objectId);
		} else {
			indexDataCollection(dataCollection, e.getTaggableObjectRef());
		}
	}

	/**
	 * Opens a SCAN search with a one-minute scroll over every "dss" document whose projectKey.raw
	 * equals the key, returning only ids and types; the hits themselves are read by
	 * deleteObjectsForProject through the scroll.
	 */
	private SearchResponse storedObjectsForProject(String projectKey) {
		return getClient().prepareSearch("dss")
				.addField("_id").addField("_type")
				.setSearchType(SearchType.SCAN).setScroll(TimeValue.timeValueMinutes(1))
				.setQuery(QueryBuilders.termQuery("projectKey.raw", projectKey)).setSize(INTERNAL_MAX_RESULTS)
				.get();
	}

	/**
	 * Finds stored column documents of one dataset by exact project key and dataset name; a single
	 * page of at most INTERNAL_MAX_RESULTS hits is returned.
	 */
	private SearchResponse storedColumnsForDataset(String projectKey, String datasetName) {
		return getClient().prepareSearch("dss-columns").setTypes(IndexableType.COLUMN.index())
				.addField("_id").addField("_type").addField("projectKey").addField("dataset")
				.setQuery(QueryBuilders.boolQuery()
						.must(QueryBuilders.termQuery("projectKey.raw", projectKey))
						.must(QueryBuilders.termQuery("dataset.raw", datasetName)))
				.setSize(INTERNAL_MAX_RESULTS)
				.get();
	}

	/**
	 * Matches discussion documents on the four fields written by indexDiscussion; null project or
	 * workspace keys are searched as empty strings, because indexDiscussion stores "" for an
	 * absent project or workspace.
	 */
	private SearchResponse storedDiscussionsForObject(TaggableObjectRef tor) {
		return getClient().prepareSearch("dss").setTypes(IndexableType.DISCUSSION.index())
				.addField("_id").addField("_type")
				.setQuery(QueryBuilders.boolQuery()
						.must(QueryBuilders.termQuery("projectKey.raw", StringUtils.defaultString(tor.projectKey, "")))
						.must(QueryBuilders.termQuery("objectType", IndexableType.get(tor.type).index()))
						.must(QueryBuilders.termQuery("objectId", tor.id))
						.must(QueryBuilders.termQuery("workspaceKey", StringUtils.defaultString(tor.workspaceKey, ""))))
				.setSize(INTERNAL_MAX_RESULTS)
				.get();
	}
	/**
	 * Finds column documents of a whole project in one page limited by the base service's
	 * MAX_RESULTS, with ids only.
	 */
	private SearchResponse storedColumnsForProject(String projectKey) {
		return getClient().prepareSearch("dss-columns").setTypes(IndexableType.COLUMN.index())
				.addField("_id")
				.setQuery(QueryBuilders.termQuery("projectKey.raw", projectKey))
				.setSize(AbstractElasticsearchService.MAX_RESULTS)
				.get();
	}

	/**
	 * Rebuilds the whole catalog. It lists projects, workspaces and data collections in one read
	 * transaction, preloads timeline and discussion data for all projects, then indexes each
	 * project in its own transaction. It then indexes workspace discussions, data collections and
	 * meanings. Only after all that does it attach the alias, flush and mark the handler
	 * initialized. Any failure outside the per-project catch is logged at debug level, initialized
	 * stays unchanged, and the cache is cleared in finally.
	 */
	private void indexAll() {
		try {
			logger.debugV("Starting complete reindexing");
			List<SerializedProject> projects;
			List<Workspace> workspaces;
			List<DataCollection> dataCollections;
			try (Transaction t = transactionService.beginRead()) {
				projects = projectsService.listAllUnsafe();
				workspaces = workspacesService.listWorkspacesUnsafe();
				dataCollections = dataCollectionService.listUnsafe();
			}
			// Filled once here, so the per-object index methods read timeline and discussion data
			// from memory instead of querying per object.
			cache.fillForAllObjects(projects);

			logger.info("Indexing full configuration");
			for (SerializedProject project : projects) {
				try (Transaction t = transactionService.beginRead();
						DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexWholeProject")) {
					try {
						// A failure in one project is logged and the loop continues, so one broken
						// project does not stop the full indexing pass.
						indexWholeProject(project);
					} catch (Exception e) {
						logger.warn("Project indexing failed: " + project.projectKey, e);
					}
				}
			}

			for (Workspace workspace : workspaces) {
				TaggableObjectRef workspaceRef = workspace.getRef();
				try (Transaction t = transactionService.beginRead();
						DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexWorkspaceDiscussions")) {
					// Discussions attached to the workspace itself are indexed with a null
					// project, so their permissions come from the workspace.
					List<Discussion> discussions = discussionsService.getForObject(workspaceRef);
					for (Discussion discussion : discussions) {
						discussionsService.enrich(discussion);
						indexDiscussion(discussion, workspaceRef, null, workspace);
					}
					for (Workspace.WorkspaceObject workspaceObject : workspace.workspaceObjects) {
						if (workspaceObject.reference != null) {
							// The object's project is found in the list loaded above, not
							// reloaded; a reference to a project not in that list gets null and is
							// indexed with workspace permissions only.
							SerializedProject project = projects.stream()
									.filter(p -> p.projectKey.equals(workspaceObject.reference.projectKey))
									.findFirst()
									.orElse(null);
							indexWorkspaceObject(workspace, workspaceObject.reference, project);
						}
					}
				}
			}

			// Data collection refs carry neither a project nor a workspace key, so their document
			// key is ".DATA_COLLECTION-style type.id." with empty ends, built by objectKey.
			for (DataCollection dc : dataCollections) {
				try (Transaction t = transactionService.beginRead()) {
					indexDataCollection(dc, new TaggableObjectRef(null, TaggableType.DATA_COLLECTION, dc.id, null));
				}
			}

			// Runs inside the same outer try, so a failure while indexing meanings also skips the
			// alias and the initialized flag.
			handleAllMeaningsChanged();

			// The alias is added only after every document has been queued, and initialized is set
			// only after the flush and refresh below.
			IndicesAliasesRequest request = getClient().admin().indices().prepareAliases()
				.addAlias("dss", "catalog-index-alias")
				.request();
			getClient().admin().indices().aliases(request).get();

			logger.debug("Complete reindexing done: flushing");
			flushProcessorAndRefreshIndex("dss");
			refreshIndex("dss-columns");
			initialized = true;
			logger.debug("Complete reindexing done");
		} catch (Exception e) {
			// Logged at debug level only; initialized is left as it was, so a failed first pass
			// leaves the handler uninitialized.
			logger.debug("Complete reindexing failed", e);
		} finally {
			cache.clear();
		}
	}

	/**
	 * Per-event store of timeline heads, contributors and discussions keyed by object ref. It has
	 * two fill modes, one for all projects and one for a single object. Readers get empty lists or
	 * null when a map is missing, never an exception. The instance is shared by all handlers, and
	 * every path that fills it clears it in a finally block.
	 */
	private class IndexationCache {
		Map<TaggableObjectRef, HeadWithVersioningInfo> creationAndUpdateInfoCache;
		Map<TaggableObjectRef, Collection<String>> contributorsCache;
		Map<TaggableObjectRef, List<Discussion>> discussionsCache;

		/**
		 * Bulk mode, used by indexAll: one timeline query per kind for all projects and all
		 * discussions at once, replacing any maps left from a previous fill.
		 */
		void fillForAllObjects(Collection<SerializedProject> projects) throws Exception {
			List<String> projectKeys = new ArrayList<>(projects.size());
			for (SerializedProject project : projects) {
				projectKeys.add(project.projectKey);
			}

			logger.info("Reading timeline data");
			try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexAll.timelineRequests")) {
				creationAndUpdateInfoCache = timelinesService.getCreationAndUpdateInfoForAllObjects(projectKeys);
				contributorsCache = timelinesService.getContributorsForAllObjects(projectKeys);
			}
			logger.info("Reading discussions data");
			try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexAll.discussionsRequests")) {
				discussionsCache = discussionsService.getAllDiscussions();
			}
		}

		/**
		 * Returns a fresh copy, so callers may enrich or reorder the list without changing the
		 * cache; an unfilled cache or an unknown ref yields an empty list.
		 */
		List<Discussion> getDiscussions(TaggableObjectRef tor) {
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
		 * Never returns null: an unfilled cache logs a warning and yields an empty list, and an
		 * unknown ref yields an empty list without a warning.
		 */
		List<String> getContributors(TaggableObjectRef tor) {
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
		 * Returns null both when the cache is unfilled and when the ref has no head;
		 * getTimelineDigest then falls back to direct timeline queries.
		 */
		HeadWithVersioningInfo getCreationAndUpdateInfo(TaggableObjectRef tor) {
			HeadWithVersioningInfo head;
			if (creationAndUpdateInfoCache != null && creationAndUpdateInfoCache.containsKey(tor)) {
				head = creationAndUpdateInfoCache.get(tor);
			} else {
				head = null;
			}
			return head;
		}

		/**
		 * Single-object mode. It replaces the discussion and contributor maps with maps holding
		 * just this ref. Timeline heads are read only for refs without a workspace key; for a
		 * workspace ref the contributor map stays empty and the head map is left as it was, which
		 * is null after clear.
		 */
		void fillForObject(TaggableObjectRef tor) throws Exception {
			discussionsCache = new HashMap<>();
			discussionsCache.put(tor, discussionsService.getForObject(tor));
			contributorsCache = new HashMap<>();
			// Workspace refs skip the timeline service, because only their discussions are indexed
			// in indexWorkspaceObject.
			if (StringUtils.isBlank(tor.workspaceKey)) {
				contributorsCache.put(tor, timelinesService.getContributorsForObject(tor));
				creationAndUpdateInfoCache = new HashMap<>();
				HeadWithVersioningInfo head = timelinesService.getCreationAndUpdateInfo(tor);
				if (head != null) {
					creationAndUpdateInfoCache.put(tor, head);
				}
			}
		}

		/**
		 * Resets all three maps to null, which makes every getter fall back to its empty or null
		 * result.
		 */
		void clear() {
			creationAndUpdateInfoCache = null;
			contributorsCache = null;
			discussionsCache = null;
		}
	}

	/**
	 * Queues a whole-project reindex under the project key, delayed by DEBOUNCE_DELAY, followed by
	 * a flush and refresh of "dss". The action runs on the executor outside any event handling, so
	 * the shared cache is not filled and timeline data comes from direct queries.
	 */
	private void indexWholeProjectDebounced(String projectKey) {
		debounceExecutor.addAction(projectKey, new Runnable() {
			@Override
			public void run() {
				try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexWholeProject")) {
					indexWholeProject(projectKey);
				}
				// Flush to make the indexation visible
				try {
					flushProcessorAndRefreshIndex("dss");
				} catch (InterruptedException e) {
					// The interrupt flag is restored so the executor's thread still sees the
					// interruption after the failed flush has been logged.
					Thread.currentThread().interrupt();
					logger.warn("Failed to flush", e);
					Thread.currentThread().interrupt();
				}
			}
		});
	}

	/**
	 * Loads the project in its own read transaction and indexes everything in it; a deleted
	 * project does nothing, and any failure is logged at debug level and swallowed.
	 */
	private void indexWholeProject(String projectKey) {
		try (Transaction t = transactionService.beginRead()) {
			SerializedProject serializedProject = projectsService.getOrNullUnsafe(projectKey);
			if (serializedProject != null) {
				indexWholeProject(serializedProject);
			}
		} catch(Exception e) {
			logger.debug("Project reindexing failed: " + projectKey, e);
		}
	}

	/**
	 * Indexes every object of one project by type, counting them exactly as it goes, and writes
	 * the project document last so its counts match what was just indexed. Datasets are indexed
	 * with firstIndexing true, so their stored columns are not deleted first. Callers must hold a
	 * read transaction.
	 */
	private void indexWholeProject(SerializedProject project) throws Exception {
		long before = System.currentTimeMillis();
		logger.debug("Indexing whole project " + project.projectKey);
		ProjectItemCounts counts = new ProjectItemCounts();
		// Counts are gathered here instead of with getProjectItemCounts: each loop adds one per
		// object, and analyses also add their ML task count to numModels.
		counts.numTasks = countTasks(project);
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.datasets")) {
			for (SerializedDataset dataset : datasetsDAO.listUnsafe(project.projectKey)) {
				indexDataset(dataset, project, true);
				counts.numDatasets++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.recipes")) {
			for (SerializedRecipe recipe : recipesDAO.listUnsafe(project.projectKey)) {
				String payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
				indexRecipe(recipe, project, payload);
				counts.numRecipes++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.jupyterNotebooks")) {
			for (JupyterNotebookListEntry jupyterNotebook : jupyterService.listSimple(DSSAuthCtx.newNone(), project.projectKey)) {
				indexJupyterNotebook(jupyterNotebook, project);
				counts.numNotebooks++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.sqlNotebooks")) {
			for (SQLNotebook sqlNotebook : sqlNotebooksDAO.listUnsafe(project.projectKey)) {
				indexSQLNotebook(sqlNotebook, project);
				counts.numNotebooks++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.searchNotebooks")) {
			for (SearchNotebook searchNotebook : searchNotebooksDAO.listUnsafe(project.projectKey)) {
				indexSearchNotebook(searchNotebook, project);
				counts.numNotebooks++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.analyses")) {
			for (AnalysisListItem analysis : analysisCRUDService.listHeadsUnsafe(project.projectKey, null, true)) {
				AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(analysis.projectKey, analysis.id);
				indexAnalysis(analysis, acp, project);
				counts.numAnalyses++;
				counts.numModels += analysis.nbMLTasks;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.webApps")) {
			for (WebApp webApp : webAppsService.listUnsafe(project.projectKey)) {
				indexWebApp(webApp, project);
				counts.numWebApps++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.reports")) {
			for (Report report : reportsService.listUnsafe(project.projectKey)) {
				indexReport(report, project);
				counts.numReports++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.savedModels")) {
			for (SavedModel savedModel : savedModelsDAO.listUnsafe(project.projectKey)) {
				indexSavedModel(savedModel, project);
				counts.numSavedModels++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.modelEvaluationStores")) {
			for (ModelEvaluationStore modelEvaluationStore : modelEvaluationStoresDAO.listUnsafe(project.projectKey)) {
				indexModelEvaluationStore(modelEvaluationStore, project);
				counts.numModelEvaluationStores++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.modelEvaluationComparators")) {
			for (ModelComparison modelComparison : modelComparisonsCRUDService.list(project.projectKey)) {
				indexModelComparison(modelComparison, project);
				counts.numModelEvaluationComparators++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.managedFolders")) {
			for (ManagedFolder managedFolder : managedFolderDAO.listUnsafe(project.projectKey)) {
				indexManagedFolder(managedFolder, project);
				counts.numManagedFolders++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.scenarios")) {
			for (Scenario scenario : scenariosService.listUnsafe(project.projectKey)) {
				indexScenario(scenario, project);
				counts.numScenarios++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.articles")) {
			for (Article article : wikisService.listArticlesUnsafe(project.projectKey)) {
				String payload = wikisService.getArticlePayloadOrNull(article.projectKey, article.id);
				indexArticle(article, project, payload);
				counts.numWikiArticles++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.statisticsWorksheets")) {
			for (Worksheet worksheet : worksheetsService.listUnsafe(project.projectKey)) {
				indexWorksheet(worksheet, project);
				counts.numStatisticsWorksheets++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.zones")) {
			for (Zone zone : zonesDAO.listUnsafe(project.projectKey)) {
				indexZone(zone, project);
				counts.numFlowZones++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.labelingTasks")) {
			for (LabelingTask labelingTask : labelingTasksDAO.listUnsafe(project.projectKey)) {
				indexLabelingTask(labelingTask, project);
				counts.numLabelingTasks++;
			}
		}
		// Permission sets for insights and dashboards depend only on the project, so they are
		// computed once here and passed to every insight and dashboard instead of being rebuilt
		// per object.
		Set<String> dashboardAuthorizedMembers = getObjectAuthorizedMembers(project, TaggableType.DASHBOARD, null);
		Set<String> dashboardReaderGroups = getDashboardReaderGroups(project);
		Set<String> dashboardReaderUsers = getDashboardReaderUsers(project);
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.insights")) {
			for (Insight insight : insightsService.listUnsafe(project.projectKey)) {
				indexInsight(insight, project, dashboardAuthorizedMembers, dashboardReaderGroups, dashboardReaderUsers);
				counts.numInsights++;
			}
		}
		try (DSSMetrics.TimeCtx tctx = timeCtx("catalog.indexProject.dashboards")) {
			for (Dashboard dashboard : dashboardsService.listUnsafe(project.projectKey)) {
				indexDashboard(dashboard, project, dashboardAuthorizedMembers, dashboardReaderGroups, dashboardReaderUsers);
				counts.numDashboards++;
			}
		}
		// Uses the counted values instead of calling getProjectItemCounts, which would run the
		// approximate count queries again.
		indexProject(project, counts);
		long after = System.currentTimeMillis();
		logger.debugV("Done indexing whole project %s (t=%dms)", project.projectKey, after-before);
	}

	/**
	 * Logins allowed to read dashboards: the project's additional dashboard users plus user
	 * permission items that include READ_DASHBOARDS. Returned as plain logins, without the "u:"
	 * prefix used in authorized_members.
	 */
	private Set<String> getDashboardReaderUsers(SerializedProject project) {
		final Set<String> projectDashboarUsers = new HashSet<>();

		for (SerializedProject.AdditionalDashboardUser additionalDashboardUser : project.additionalDashboardUsers.users) {
			projectDashboarUsers.add(additionalDashboardUser.login);
		}

		for (SerializedProject.PermissionItem permissionItem : project.permissions) {
			if (permissionItem.user != null && PermissionsService.permissionItemIncludes(permissionItem, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
				projectDashboarUsers.add(permissionItem.user);
			}
		}

		return projectDashboarUsers;
	}
	/**
	 * Group names whose permission items include READ_DASHBOARDS, again without a "g:" prefix;
	 * items with a null group are skipped.
	 */
	private Set<String> getDashboardReaderGroups(SerializedProject project) {
		final Set<String> projectDashboardReaders = new HashSet<>();
		for (SerializedProject.PermissionItem permissionItem : project.permissions) {
			if (permissionItem.group != null && PermissionsService.permissionItemIncludes(permissionItem, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
				projectDashboardReaders.add(permissionItem.group);
			}
		}
		return projectDashboardReaders;
	}

	/**
	 * Adds created, modified and contributor fields from the timeline, or nothing when timeline
	 * indexing is disabled.
	 */
	private void indexTimeline(TaggableObject taggableObject, SerializedProject project, XContentBuilder xcb) throws Exception {
		if (!INDEX_TIMELINE) {
			return;
		}
		TimelineDigest timeline = getTimelineDigest(taggableObject, project);
		addEditionDataFromTimeline(xcb, timeline);
	}

	/**
	 * Writes the quick-sharing flag and returns it, so indexDataset can copy the same value into
	 * every column document without asking the service again.
	 */
	private boolean indexQuickShareableElement(TaggableObject taggableObject, XContentBuilder xcb) throws IOException {
		boolean isQuicklyShareable = exposedObjectsService.isQuickSharingEnabled(taggableObject.getProjectKey(), taggableObject.getTaggableType(),
				taggableObject.getId());
		xcb.field("isQuicklyShareable", isQuicklyShareable);
		return isQuicklyShareable;
	}

	/**
	 * Collects the target projects of every exposure rule whose local name equals the object's id.
	 * Only the name is compared, not the type. Example: an object exposed to projects A and B, and
	 * to A again through a second rule, gives usedIn {A, B} and numUsedIn 2.
	 */
	private void indexElementExpositions(TaggableObject taggableObject, SerializedProject project, XContentBuilder xcb) throws IOException {
		Set<String> usedIn = new HashSet<>();
		for (ExposedObject exposedObject : project.exposedObjects.objects) {
			if (exposedObject.localName.equals(taggableObject.getId())) {
				for (ExposedObject.Rule rule : exposedObject.rules) {
					usedIn.add(rule.targetProject);
				}
			}
		}
		xcb.field("usedIn", usedIn).field("numUsedIn", usedIn.size());
	}

	/**
	 * Builds creation, modification and contributor data for one object. The cached head is used
	 * when present; otherwise the first and latest timeline items are queried.
	 */
	private TimelineDigest getTimelineDigest(TaggableObject taggableObject, SerializedProject project) throws Exception {
		TaggableType objectType = taggableObject.getTaggableType();
		String objectId = taggableObject.getId();
		String projectKey = project.projectKey;
		// The ref is rebuilt without a workspace key, which matches how fillForObject and the bulk
		// fill key their maps for project objects.
		TaggableObjectRef tor = new TaggableObjectRef(projectKey, objectType, objectId);
		TimelineDigest timeline = new TimelineDigest();
		HeadWithVersioningInfo head = cache.getCreationAndUpdateInfo(tor);
		updateCreationData(timeline, head, objectType, projectKey, objectId);
		updateModificationData(timeline, head, objectType, projectKey, objectId);
		// getContributors never returns null, so the choice here rests on the type and the head:
		// projects, and objects without a cached head, get the project-wide contributor list.
		if (objectType != TaggableType.PROJECT && head != null && cache.getContributors(tor) != null) {
			timeline.contributors = cache.getContributors(tor);
		} else {
			timeline.contributors = timelinesService.getContributors(projectKey);
		}
		return timeline;
	}

	/**
	 * A missing head or a zero createdOn falls back to the object's first timeline item, but that
	 * fallback never sets creation data for a project, whose createdOn stays at its default.
	 */
	private void updateCreationData(TimelineDigest timelineDigest, HeadWithVersioningInfo head, TaggableType taggableType, String projectKey, String id) {
		if (head == null || head.createdOn == 0) {
			TimelineItem timelineItem = timelinesService.getFirstForObject(taggableType, projectKey, id);
			if (timelineItem != null && taggableType != TaggableType.PROJECT) {
				timelineDigest.createdOn = timelineItem.time;
				timelineDigest.createdBy = timelineItem.user;
			}
		} else {
			timelineDigest.createdOn = head.createdOn;
			timelineDigest.createdBy = head.createdBy.login;
		}
	}

	/**
	 * Same fallback as creation data, but with the latest timeline item, and applied to projects
	 * too.
	 */
	private void updateModificationData(TimelineDigest timelineDigest, HeadWithVersioningInfo head, TaggableType taggableType, String projectKey, String id) {
		if (head == null || head.lastModifiedOn == 0) {
			TimelineItem timelineItem = timelinesService.getLatestForObject(taggableType, projectKey, id);
			if (timelineItem != null) {
				timelineDigest.lastModifiedOn = timelineItem.time;
				timelineDigest.lastModifiedBy = timelineItem.user;
			}
		} else {
			timelineDigest.lastModifiedOn = head.lastModifiedOn;
			timelineDigest.lastModifiedBy = head.lastModifiedBy.login;
		}
	}

	/**
	 * Writes the exact subtype to "type_raw", and to "type" a list of synonyms plus the subtype,
	 * the type's index name and the lower-cased subtype. Example: for subtype "PostgreSQL" with
	 * synonyms ["postgres"], "type" becomes [postgres, PostgreSQL, the dataset index name,
	 * postgresql]. Unknown types or subtypes just skip the synonyms.
	 */
	private void addSubtypeData(XContentBuilder xcb, IndexableType type, String subtype) throws IOException {
		Map<String, List<String>> s = synonyms.get(type.index());
		if (s == null) s = new HashMap<>();
		List<String> forType = s.get(subtype);
		List<String> allTypes = new ArrayList<>();
		if (forType != null) {
			allTypes.addAll(forType);
		}
		allTypes.add(subtype);
		allTypes.add(type.index());
		allTypes.add(subtype.toLowerCase());
		xcb.field("type_raw", subtype);
		xcb.field("type", allTypes);
	}

	/**
	 * Workspace readers as prefixed principals: each permission with read set adds "u:login"
	 * and/or "g:group", skipping blank names.
	 */
	private Set<String> getWorkspaceAuthorizedMembers(Workspace workspace) {
		Set<String> authorizedMembers = new HashSet<>();
		for (BasePermissions.PermissionItem permission : workspace.permissions) {
			if (permission.read) {
				if (StringUtils.isNotBlank(permission.user)) {
					authorizedMembers.add("u:" + permission.user);
				}
				if (StringUtils.isNotBlank(permission.group)) {
					authorizedMembers.add("g:" + permission.group);
				}
			}
		}
		return authorizedMembers;
	}

	/**
	 * Principals allowed to see an object, prefixed "u:" or "g:". It starts from project readers
	 * (READ_CONF) and the owner. Insights and dashboards add dashboard writers, or moderators
	 * under legacy permissions. Any other type with an id adds the readers of every project the
	 * object is exposed to with a matching type.
	 */
	private Set<String> getObjectAuthorizedMembers(SerializedProject project, TaggableType objectType, @Nullable String objectId) throws IOException {
		Set<String> authorizedMembers = new HashSet<>();
		addProjectPermissions(authorizedMembers, project);
		if (objectType == TaggableType.INSIGHT || objectType == TaggableType.DASHBOARD) {
			for (SerializedProject.PermissionItem permissionItem : project.permissions) {
				// The privilege checked depends on the project's permissions version: LEGACY
				// projects use MODERATE_DASHBOARDS, all others WRITE_DASHBOARDS.
				if (PermissionsService.permissionItemIncludes(permissionItem, project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY ? Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS : Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS)) {
					if (permissionItem.group != null) {
						authorizedMembers.add("g:" + permissionItem.group);
					}
					if (permissionItem.user != null) {
						authorizedMembers.add("u:" + permissionItem.user);
					}
				}
			}
		} else {
			// A null id skips exposure handling, so the result is only the project's own readers,
			// as for the dashboard-wide set in indexWholeProject.
			if (objectId != null) {
				for (ExposedObject exposedObject : project.exposedObjects.objects) {
					if (exposedObject.localName.equals(objectId) && exposedObject.type.equals(objectType)) {
						for (ExposedObject.Rule rule : exposedObject.rules) {
							SerializedProject targetProject = projectsService.getOrNullUnsafe(rule.targetProject);
							addProjectPermissions(authorizedMembers, targetProject);
						}
					}
				}
			}
		}
		return authorizedMembers;
	}

	/**
	 * Adds READ_CONF groups and users, then the owner. A null project, such as an exposure target
	 * that no longer exists, adds nothing and does not throw.
	 */
	private void addProjectPermissions(Set<String> authorizedMembers, SerializedProject project) {
		if (project != null && project.permissions != null) {
			for (SerializedProject.PermissionItem permItem : project.permissions) {
				if (PermissionsService.permissionItemIncludes(permItem, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
					if (permItem.group != null) {
						authorizedMembers.add("g:" + permItem.group);
					}
					if (permItem.user != null) {
						authorizedMembers.add("u:" + permItem.user);
					}
				}
			}
			// The owner is added even when no permission item grants them access.
			authorizedMembers.add("u:" + project.owner);
		}
	}

	/**
	 * Skips nulls, so optional timeline and discussion fields are left out of the document instead
	 * of being written as null.
	 */
	private void addField(XContentBuilder xcb, String key, Object value) throws IOException {
		if (value != null) {
			xcb.field(key, value);
		}
	}

	/**
	 * Copies the digest's five fields through addField, so fields the digest left null are simply
	 * omitted; a null digest adds nothing.
	 */
	private void addEditionDataFromTimeline(XContentBuilder xcb, TimelineDigest timeline) throws Exception {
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
	 * Adds a "discussions" array of id and topic pairs plus flat author, author-name and reply
	 * lists merged across all discussions. Only users with at least one reply count as authors,
	 * and an author in two discussions is listed twice.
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

			for (Discussion.User u : c.users.values()) {
				if (u.lastReplyTime > 0) { // user is actually present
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
	 * Recursively walks predecessors to the roots of the flow: only computables with no
	 * predecessors are returned, and recipes are passed through. Example: for A → r1 → B → r2 → C,
	 * starting from C's predecessors [r2] gives {A}, since B has a predecessor and is walked
	 * through. The shared visited set stops revisits and cycles.
	 */
	private Set<String> getInputs(List<? extends GraphNode> nodes, Set<GraphNode> visited) {
		Set<String> results = new HashSet<>();
		for (GraphNode node : nodes) {
			// visited is shared across the whole recursion, so a node reached by two paths is
			// expanded once and its roots are still collected from the first path.
			if (!visited.add(node)) {
				continue;
			}
			if (node instanceof FlowComputable) {
				FlowComputable flowComputable = (FlowComputable) node;
				if (flowComputable.getPredecessors().isEmpty()) {
					results.add(flowComputable.getFullId());
				} else {
					results.addAll(getInputs(flowComputable.getPredecessors(), visited));
				}
			} else if (node instanceof FlowRunnable) {
				results.addAll(getInputs(((FlowRunnable) node).getPredecessors(), visited));
			}
		}
		return results;
	}

	/**
	 * Mirror of getInputs over successors: returns the leaf computables downstream, passing
	 * through recipes and intermediate computables.
	 */
	private Set<String> getOutputs(List<? extends GraphNode> nodes, Set<GraphNode> visited) {
		Set<String> results = new HashSet<>();
		for (GraphNode node : nodes) {
			if (!visited.add(node)) {
				continue;
			}
			if (node instanceof FlowComputable) {
				FlowComputable flowComputable = (FlowComputable) node;
				if (flowComputable.getSuccessors().isEmpty()) {
					results.add(flowComputable.getFullId());
				} else {
					results.addAll(getOutputs(flowComputable.getSuccessors(), visited));
				}
			} else if (node instanceof FlowRunnable) {
				results.addAll(getOutputs(((FlowRunnable) node).getSuccessors(), visited));
			}
		}
		return results;
	}

	/**
	 * Writes "authorized_members": precomputed members when given; otherwise workspace readers
	 * when a workspace is set, else the object's project-based members. The precondition throws if
	 * neither project nor workspace is given.
	 */
	private void addAuthorizedMembersData(XContentBuilder xcb, @Nullable SerializedProject project, @Nullable Workspace workspace,
			@Nullable TaggableType objectType, @Nullable String objectId, @Nullable Set<String> authorizedMembers) throws IOException {
		Preconditions.checkArgument(project != null || workspace != null, "A project or a workspace must be specified");
		// A workspace takes priority over a project, so a workspace discussion is limited to
		// workspace readers even when its project is known.
		if (authorizedMembers == null) {
			if (workspace != null) {
				xcb.field("authorized_members", getWorkspaceAuthorizedMembers(workspace));
			} else if (project != null) {
				xcb.field("authorized_members", getObjectAuthorizedMembers(project, objectType, objectId));
			}
		} else {
			xcb.field("authorized_members", authorizedMembers);
		}
	}

	/**
	 * Starts an object document whose permissions are computed from the object itself.
	 */
	private XContentBuilder startIndexingTaggableObject(TaggableObject to, SerializedProject project) throws IOException {
		return startIndexingTaggableObject(to, project, null);
	}

	/**
	 * Starts an open JSON object with identity, description, tags and project fields. Version
	 * tags, when present, supply creation and modification authors and times, and authorized
	 * members are added last. The object is left open for type-specific fields and is closed by
	 * pushToIndex.
	 */
	private XContentBuilder startIndexingTaggableObject(TaggableObject to, SerializedProject project, @Nullable Set<String> authorizedMembers) throws IOException {
		XContentBuilder xcb = XContentFactory.jsonBuilder().startObject()
				.field("id",			to.getId())
				.field("name",			to.getDisplayName())
				.field("description",	to.description)
				.field("shortDesc",		to.shortDesc)
				.field("tag",			to.tags)
				.field("projectKey",	project.projectKey)
				.field("projectName",	project.name);
		// These tag-based values can be written again later by indexTimeline with values from the
		// timeline digest.
		if (to.creationTag != null) {
			xcb.field("createdBy", to.creationTag.getLastAuthor())
			.field("createdOn", to.creationTag.getLastModifiedOn());
		}
		if (to.versionTag != null) {
			xcb.field("lastModifiedBy", to.versionTag.getLastAuthor())
			.field("lastModifiedOn", to.versionTag.getLastModifiedOn());
		}
		addAuthorizedMembersData(xcb, project, null, to.getTaggableType(), to.getId(), authorizedMembers);
		return xcb;
	}

	/**
	 * Variant for list items that are not TaggableObjects. It has no version tags and no
	 * authorized members, and it writes the short description into both description fields.
	 */
	private XContentBuilder startIndexingTaggableListItem(TaggableObjectsService.TaggableListItem to, SerializedProject project) throws IOException {
		return XContentFactory.jsonBuilder().startObject()
				.field("id",			to.id)
				.field("name",			to.name)
				.field("description",	to.shortDesc)
				.field("shortDesc",		to.shortDesc)
				.field("tag",			to.tags)
				.field("projectKey",	project.projectKey)
				.field("projectName",	project.name);
	}

	/**
	 * Serializes the params to JSON and copies, as strings, only the names listed in
	 * DATASET_PARAMS into a nested "params" object; names absent from the params are skipped.
	 */
	private void addDatasetParamsData(XContentBuilder xcb, DatasetHandler.DatasetParams datasetParams) throws IOException {
		JsonObject params = JSON.toJsonObject(datasetParams);
		if (params == null) {
			return;
		}
		xcb.startObject("params");
		for (String param : InternalDataCatalogService.DATASET_PARAMS) {
			if (params.get(param) != null) {
				xcb.field(param, params.get(param).getAsString());
			}
		}
		xcb.endObject();
	}

	/**
	 * One hop downstream: the targets of each recipe or implicit recipe fed by the dataset.
	 * Example: dataset A feeding recipe r with targets B and C gives {B, C}; anything past B is
	 * not included, unlike getOutputs.
	 */
	private Set<String> getComputableSuccessors(FlowDataset flowDataset) {
		Set<String> results = new HashSet<>();
		if (flowDataset != null && !flowDataset.getSuccessors().isEmpty()) {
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
		}
		return results;
	}

	/**
	 * One hop upstream: the sources of each recipe producing the dataset, including the dataset's
	 * sibling inputs of that recipe.
	 */
	private Set<String> getComputableAncestors(FlowDataset flowDataset) {
		Set<String> results = new HashSet<>();
		if (flowDataset != null && !flowDataset.getPredecessors().isEmpty()) {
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
		}
		return results;
	}

	/**
	 * Public entry point for the project document alone. Counts come from approximate DAO counts,
	 * and any failure is logged and swallowed, so handlers can call it after indexing an object
	 * without risking the event.
	 */
	public void indexProject(SerializedProject project) {
		logger.debugV("indexing project data: %s", project.projectKey);
		try {
			ProjectItemCounts projectItemCounts = getProjectItemCounts(project);
			indexProject(project, projectItemCounts);
		} catch(Exception e) {
			logger.error("Failed to index project " + project.projectKey, e);
		}
		logger.debugV("done indexing project data: %s", project.projectKey);
	}

	/**
	 * Writes the project document with the given counts and its authorized members. It must run
	 * inside a read transaction, because finishIndexingTaggableObject reads the timeline and
	 * exposure data.
	 */
	private void indexProject(SerializedProject project, ProjectItemCounts counts) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(project, project)
					.field("owner",								project.owner)
					.field("limitedVisibilityEnabled",			project.settings.limitedVisibilityEnabled)
					.field("numDatasets",						counts.numDatasets)
					.field("numRecipes",						counts.numRecipes)
					.field("numManagedFolders",					counts.numManagedFolders)
					.field("numScenarios",						counts.numScenarios)
					.field("numModels",							counts.numModels)
					.field("numNotebooks",						counts.numNotebooks)
					.field("numAnalyses",						counts.numAnalyses)
					.field("numDashboards",						counts.numDashboards)
					.field("numInsights",						counts.numInsights)
					.field("numWebApps",						counts.numWebApps)
					.field("numReports",						counts.numReports)
					.field("numTasks",							counts.numTasks)
					.field("numWikiArticles",					counts.numWikiArticles)
					.field("numStatisticsWorksheets",			counts.numStatisticsWorksheets)
					.field("numFlowZones",						counts.numFlowZones)
					.field("numLabelingTasks",					counts.numLabelingTasks)
					.field("type",								IndexableType.PROJECT.index());
			// Written after the builder from startIndexingTaggableObject, which has already added
			// authorized_members, so the document carries that field twice.
			xcb.field("authorized_members", getObjectAuthorizedMembers(project, TaggableType.PROJECT, project.projectKey));
			finishIndexingTaggableObject(project, project, xcb);
		} catch (Exception e) {
			logger.error("Failed to index project " + project.projectKey, e);
		}
	}

	/**
	 * Builds the dataset document: features usage, permissions, connection params, subtype,
	 * partitioning, exposures and quick sharing. It then adds flow lineage, both one-hop and
	 * recursive, and the schema. Each column is indexed into "dss-columns" along the way.
	 * firstIndexing true skips deleting old columns, for passes where none exist yet. Failures are
	 * logged and swallowed.
	 */
	public void indexDataset(SerializedDataset sd, SerializedProject project, boolean firstIndexing) {
		try {
			// Feature usage is updated before any document is built, so it is recorded even if
			// indexing fails later.
			projectFeaturesUsageService.update(project.projectKey, sd);
			Set<String> authorizedMembers = getObjectAuthorizedMembers(project, TaggableType.DATASET, sd.name);
			XContentBuilder xcb = startIndexingTaggableObject(sd, project, authorizedMembers);
			addDatasetParamsData(xcb, sd.getParams());
			addSubtypeData(xcb, IndexableType.DATASET, sd.type);
			xcb.field("partitioned", sd.isPartitioned());
			if (sd.partitioning != null && !sd.partitioning.getDimensionNames().isEmpty()) {
				xcb.startArray("partitioning");
				for (String dimensionName : sd.partitioning.getDimensionNames()) {
					Dimension dimension = sd.partitioning.getDimension(dimensionName);
					xcb.startObject().field("name", dimension.getName()).field("type", dimension.getType()).endObject();
				}
				xcb.endArray();
			}

			indexElementExpositions(sd, project, xcb);
			boolean isQuicklyShareable = indexQuickShareableElement(sd, xcb);

			// The dataset may be missing from the project's flow graph; then all four lineage sets
			// stay empty and their counts are written as 0.
			FlowGraph flowGraph = flowGraphService.getProjectGraphUnsafe(sd.projectKey);
			FlowDataset flowDataset = flowGraph.getDataset(sd.projectKey, sd.name);
			Set<String> successors = new HashSet<>();
			Set<String> ancestors = new HashSet<>();
			Set<String> inputs = new HashSet<>();
			Set<String> outputs = new HashSet<>();
			if (flowDataset != null) {
				successors = getComputableSuccessors(flowDataset);
				ancestors = getComputableAncestors(flowDataset);
				// Each direction gets a fresh visited set, so nodes seen walking upstream are
				// still walked downstream.
				inputs = getInputs(flowDataset.getPredecessors(), new HashSet<GraphNode>());
				outputs = getOutputs(flowDataset.getSuccessors(), new HashSet<GraphNode>());
			}
			xcb.field("successors", successors).field("numSuccessors", successors.size())
				.field("ancestors", ancestors).field("numAncestors", ancestors.size());
			xcb.startArray("recursiveInputs");
			for (String input : inputs) {
				xcb.startObject();
				try {
					// Computable names are resolved relative to the dataset's project so names
					// from other projects still resolve; a lookup failure is logged and the entry
					// is written with its name but no type.
					FlowComputable flowComputable = flowGraph.getComputable(AnyLoc.resolveSmart(sd.projectKey, input).getFullName());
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
					FlowComputable flowComputable = flowGraph.getComputable(AnyLoc.resolveSmart(sd.projectKey, output).getFullName());
					xcb.field("type", flowComputable.getType().name());
				} catch (Exception e) {
					logger.errorV(e, "Unable to find a dataset output type for computable %s", output);
				}
				xcb.field("name", output).endObject();
			}
			xcb.endArray();
			xcb.field("numInputs", inputs.size()).field("numOutputs", outputs.size());

			// Stored columns are deleted before the new ones are queued, so renamed or removed
			// columns leave no documents behind.
			if (!firstIndexing) { // else these columns don't exist yet
				deleteColumnsForDataset(sd.projectKey, sd.name);
			}
			TimelineDigest timeline = null;
			if (INDEX_TIMELINE) {
				timeline = getTimelineDigest(sd, project);
			}
			if (sd.getSchema() != null) {
				xcb.field("numColumns", sd.getSchema().getColumns().size());
				xcb.startArray("columns");
				List<String> columnNames = new ArrayList<>(sd.getSchema().getColumns().size());
				for (SchemaColumn column : sd.getSchema().getColumns()) {
					xcb.startObject().field("name", column.getName()).field("type", column.getType().toString())
					.field("comment", column.comment)
					.field("meaning", column.getMeaning())
					.endObject();
					// Each column is queued as its own document with the digest computed once for
					// the dataset and the same quick-sharing flag, while the dataset document
					// keeps a summary array of the columns.
					indexColumn(column, project, sd, timeline, isQuicklyShareable);
					columnNames.add(column.getName());
				}
				xcb.endArray(); // column as object
				// Besides the "columns" objects, a flat list of names is written, so a column can
				// be matched by name alone.
				xcb.field("column", columnNames); // column name only
			}
			xcb.field("featureGroup", sd.featureGroup);
			finishIndexingTaggableObject(sd, project, xcb);
		} catch(Exception e) {
			logger.error("Failed to index dataset " + sd.getFullId(), e);
		}
	}

	/**
	 * Builds the recipe document with optional escaped code, its inputs and outputs grouped by
	 * role with flow types, and its subtype. A missing payload is written as a null code field,
	 * and type lookup failures only drop the type.
	 */
	private void indexRecipe(SerializedRecipe recipe, SerializedProject project, String payload) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(recipe, project);
			// The payload is stored for code recipes always, and for other recipes only when
			// indexAllRecipePayloads is true, which is the default.
			if (recipe.params instanceof CodeRecipeParams || indexAllRecipePayloads) {
				xcb.field("code", StringEscapeUtils.escapeHtml(payload));
			}
			xcb.startArray("inputs");
			for (Map.Entry<String, SerializedRecipe.InputRole> role : recipe.getInputsUnsafe().entrySet()) {
				for (SerializedRecipe.RecipeInput recipeInput : role.getValue().items) {
					xcb.startObject();
					xcb.field("role", role.getKey());
					xcb.field("name", recipeInput.ref);
					try {
						// The type is looked up per input; on failure a warning is logged and the
						// object keeps only role and name.
						FlowComputable flowComputable = computableFromRefService.get(recipe.getProjectKey(), recipeInput.ref);
						xcb.field("type", flowComputable.getType().name());
					} catch (Exception e) {
						logger.warnV("Unable to find a recipe input type for computable %s: %s", recipeInput.ref, ExceptionUtils.getMessageWithCauses(e));
					}
					xcb.endObject();
				}
			}
			xcb.endArray();
			xcb.startArray("outputs");
			for (Map.Entry<String, SerializedRecipe.OutputRole> role : recipe.getOutputsUnsafe().entrySet()) {
				for (SerializedRecipe.RecipeOutput recipeOutput : role.getValue().items) {
					xcb.startObject();
					String name = recipeOutput.ref;
					String type = null;
					String id = null;
					try {
						FlowComputable flowComputable = computableFromRefService.get(recipe.getProjectKey(), recipeOutput.ref);
						type = flowComputable.getType().name();
						// Model evaluation store outputs are written with the store's name and id
						// instead of the raw ref, so they match the store's own document.
						if (flowComputable instanceof FlowModelEvaluationStore) {
							FlowModelEvaluationStore flowComputableMES = (FlowModelEvaluationStore)flowComputable;
							name = flowComputableMES.getModelEvaluationStore().name;
							id = flowComputableMES.getModelEvaluationStore().id;
						}
					} catch (Exception e) {
						logger.warnV("Unable to find a recipe output type for computable %s: %s", recipeOutput.ref, ExceptionUtils.getMessageWithCauses(e));
					}
					xcb.field("role", role.getKey());
					xcb.field("name", name);
					if (type != null) {
						xcb.field("type", type);
					}
					if (id != null) {
						xcb.field("id", id);
					}
					xcb.endObject();
				}
			}
			xcb.endArray();
			addSubtypeData(xcb, IndexableType.RECIPE, recipe.getType());
			finishIndexingTaggableObject(recipe, project, xcb);
		} catch(Exception e) {
			logger.error("Failed to index recipe " + recipe.getFullId(), e);
		}
	}

	/**
	 * Indexes a Jupyter notebook with its language and related dataset and recipe, normalizing
	 * "Python" and "R" to lower case for the type field and keeping any other language as given.
	 */
	private void indexJupyterNotebook(JupyterNotebookListEntry notebook, SerializedProject project) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(notebook, project)
					.field("language", notebook.language)
					.field("dataset", notebook.analyzedDataset)
					.field("recipe", notebook.associatedRecipe);
			addSubtypeData(xcb, IndexableType.NOTEBOOK, TaggableType.JUPYTER_NOTEBOOK.toString());
			// This second "type" value is written after the list from addSubtypeData, so the
			// builder holds both under the same name.
			if ("Python".equals(notebook.language)) {
				xcb.field("type", "python");
			} else if ("R".equals(notebook.language)) {
				xcb.field("type", "r");
			} else {
				xcb.field("type", notebook.language);
			}
			finishIndexingTaggableObject(notebook, project, xcb);
		} catch(Exception e) {
			logger.error("Failed to index Jupyter notebook " + notebook.getFullId(), e);
		}
	}

	/**
	 * Data collections are built without startIndexingTaggableObject: there are no project fields,
	 * timeline or discussions, and permissions come from the collection's own permission items.
	 */
	private void indexDataCollection(DataCollection dataCollection, TaggableObjectRef tor) {
		try {
			XContentBuilder xcb = XContentFactory.jsonBuilder().startObject()
					.field("name",				dataCollection.displayName)
					.field("description",		dataCollection.description)
					.field("tag",				dataCollection.tags)
					.field("id",				dataCollection.id);
			xcb.field("authorized_members", getDataCollectionAuthorizedMembers(dataCollection));
			String objectKey = objectKey(tor);
			pushToIndex(IndexableType.DATA_COLLECTION, objectKey, xcb);
		} catch(Exception e) {
			logger.error("Failed to index Data Collection " + dataCollection.getId(), e);
		}
	}

	/**
	 * Every permission item adds its group and user with "g:" and "u:" prefixes; unlike the
	 * workspace variant, no read flag is checked.
	 */
	private Set<String> getDataCollectionAuthorizedMembers(DataCollection dataCollection) {
		Set<String> authorizedMembers = new HashSet<>();
		for (BasePermissions.PermissionItem permissionItem : dataCollection.permissions) {
			if (permissionItem.group != null) {
				authorizedMembers.add("g:" + permissionItem.group);
			}
			if (permissionItem.user != null) {
				authorizedMembers.add("u:" + permissionItem.user);
			}
		}
		return authorizedMembers;
	}

	/**
	 * SQL notebooks share the NOTEBOOK index type and are told apart from other notebooks by the
	 * subtype and the fixed language "SQL".
	 */
	private void indexSQLNotebook(SQLNotebook notebook, SerializedProject project) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(notebook, project)
					.field("language", "SQL");
			addSubtypeData(xcb, IndexableType.NOTEBOOK, TaggableType.SQL_NOTEBOOK.toString());
			finishIndexingTaggableObject(notebook, project, xcb);
		} catch(Exception e) {
			logger.error("Failed to index SQL notebook " + notebook.getFullId(), e);
		}
	}

	private void indexSearchNotebook(SearchNotebook notebook, SerializedProject project) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(notebook, project)
					.field("language", "ES_QUERY_STRING");
			addSubtypeData(xcb, IndexableType.NOTEBOOK, TaggableType.SEARCH_NOTEBOOK.toString());
			finishIndexingTaggableObject(notebook, project, xcb);
		} catch (Exception e) {
			logger.error("Failed to index Search notebook " + notebook.getFullId(), e);
		}
	}

	/**
	 * Saved models carry exposure and quick-sharing fields like datasets, but no lineage.
	 */
	private void indexSavedModel(SavedModel sm, SerializedProject project) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(sm, project);
			addSubtypeData(xcb, IndexableType.SAVED_MODEL, sm.getType().toString());
			indexElementExpositions(sm, project, xcb);
			indexQuickShareableElement(sm, xcb);
			finishIndexingTaggableObject(sm, project, xcb);
		} catch(Exception e) {
			logger.error("Failed to index saved model " + sm.getFullId(), e);
		}
	}

	private void indexModelEvaluationStore(ModelEvaluationStore mes, SerializedProject project) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(mes, project);
			addSubtypeData(xcb, IndexableType.MODEL_EVALUATION_STORE, mes.getSubtype());
			indexElementExpositions(mes, project, xcb);
			indexQuickShareableElement(mes, xcb);
			finishIndexingTaggableObject(mes, project, xcb);
		} catch(Exception e) {
			logger.error("Failed to index model evaluation store " + mes.getFullId(), e);
		}
	}

	/**
	 * Partitioning details are written only when the folder is partitioned and has at least one
	 * dimension; "partitioned" is written either way.
	 */
	private void indexManagedFolder(ManagedFolder mf, SerializedProject project) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(mf, project);
			xcb.field("partitioned", mf.isPartitioned());
			if (mf.isPartitioned() && !mf.partitioning.getDimensionNames().isEmpty()) {
				xcb.startArray("partitioning");
				for (String dimensionName : mf.partitioning.getDimensionNames()) {
					Dimension dimension = mf.partitioning.getDimension(dimensionName);
					xcb.startObject().field("name", dimension.getName()).field("type", dimension.getType()).endObject();
				}
				xcb.endArray();
			}
			indexElementExpositions(mf, project, xcb);
			indexQuickShareableElement(mf, xcb);
			finishIndexingTaggableObject(mf, project, xcb);
		} catch (Exception e) {
			logger.error("Failed to index managed folder " + mf.getFullId(), e);
		}
	}

	/**
	 * Scenarios, reports, comparisons and zones get only the common fields plus timeline and
	 * discussion data.
	 */
	private void indexScenario(Scenario sc, SerializedProject project) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(sc, project);
			finishIndexingTaggableObject(sc, project, xcb);
		} catch (Exception e) {
			logger.error("Failed to index scenario " + sc.getFullId(), e);
		}
	}

	/**
	 * Builds the article document with its text and its attachments. Object attachments are
	 * resolved and enriched to get a display name; file attachments contribute name, size and MIME
	 * type. Other attachment types are skipped.
	 */
	private void indexArticle(Article article, SerializedProject project, String payload) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(article, project);
			xcb.field("text", payload);
			if (article.attachments != null) {
				xcb.startArray("attachments");
				for (Article.ArticleAttachment attachment : article.attachments) {
					if (attachment.attachmentType == Article.ArticleAttachmentType.DSS_OBJECT) {
						// The attachment's id is resolved relative to the article's project, so an
						// attachment with no project part is recorded under the article's own
						// project key.
						AnyLoc loc = AnyLoc.resolveSmart(project.projectKey, attachment.smartId).resolved();
						enrichmentService.enrich(attachment, project.projectKey);
						xcb.startObject()
						.field("projectKey", loc.getProjectKey())
						.field("type", attachment.taggableType)
						.field("id", loc.getId())
						.field("displayName", attachment.details.has("objectDisplayName") ? attachment.details.get("objectDisplayName").getAsString() : "")
						.endObject();
					} else if (attachment.attachmentType == Article.ArticleAttachmentType.FILE) {
						// Missing detail fields default to an empty name or MIME type and size 0.
						xcb.startObject()
						.field("displayName", attachment.details.has("objectDisplayName") ? attachment.details.get("objectDisplayName").getAsString() : "")
						.field("size", attachment.details.has("size") ? attachment.details.get("size").getAsLong() : 0L)
						.field("mimeType", attachment.details.has("mimeType") ? attachment.details.get("mimeType").getAsString() : "")
						.endObject();
					}
				}
				xcb.endArray();
			}
			finishIndexingTaggableObject(article, project, xcb);
		} catch (Exception e) {
			logger.error("Failed to index article " + article.getFullId(), e);
		}
	}

	/**
	 * Builds the analysis document from its list item, with counts and one entry per ML task. The
	 * core params are used as the object for the key, timeline and discussions. A null mlTasks
	 * list still writes an empty array.
	 */
	private void indexAnalysis(AnalysisListItem analysis, AnalysisCoreParams acp, SerializedProject project) {
		try {
			XContentBuilder xcb = startIndexingTaggableListItem(analysis, project)
					.field("dataset", analysis.inputDatasetSmartName)
					.field("numCharts", analysis.nbCharts)
					.field("numMLTasks", analysis.nbMLTasks)
					.field("numSteps", analysis.nbSteps);
			xcb.startArray("mlTasks");
			if (analysis.mlTasks != null) {
				for (AnalysisCRUDService.MLTaskHead mlTask : analysis.mlTasks) {
					xcb.startObject().field("name", mlTask.name).field("id", mlTask.mlTaskId);
					// Prediction tasks are typed by their prediction type when it is set; other
					// tasks, or predictions without one, use the task type.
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
			// The list item is not a TaggableObject, so acp provides the type and id that make the
			// document key.
			finishIndexingTaggableObject(acp, project, xcb);
		} catch(Exception e) {
			logger.error("Failed to index analysis " + acp.getFullId(), e);
		}
	}

	/**
	 * Indexes an insight with its owner, listed flag and raw type, plus dashboard reader groups
	 * and users. Null sets are computed from the project, so single-object reindexing works
	 * without the precomputed sets used in a full pass.
	 */
	private void indexInsight(Insight insight, SerializedProject project, @Nullable Set<String> authorizedMembers, @Nullable Set<String> dashboardReaderGroups,
			@Nullable Set<String> dashboardReaderUsers) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(insight, project, authorizedMembers)
					.field("owner",						insight.owner)
					.field("listed",					insight.listed)
					.field("type_raw",					insight.type);
			// When precomputed sets are passed in, the same set instances are shared by all
			// insights of the project.
			xcb.field("authorized_dashboard_groups", dashboardReaderGroups != null ? dashboardReaderGroups : getDashboardReaderGroups(project));
			xcb.field("authorized_dashboard_users", dashboardReaderUsers != null ? dashboardReaderUsers : getDashboardReaderUsers(project));
			finishIndexingTaggableObject(insight, project, xcb);
		} catch(Exception e) {
			logger.error("Failed to index insight " + insight.getFullId(), e);
		}
	}

	/**
	 * Indexes a dashboard with counts of pages and tiles, a JSON preview of the first page's
	 * tiles, and dashboard reader fields. Null sets are computed from the project as for insights.
	 */
	private void indexDashboard(Dashboard dashboard, SerializedProject project, @Nullable Set<String> authorizedMembers, @Nullable Set<String> dashboardReaderGroups,
			@Nullable Set<String> dashboardReaderUsers) {
		try {
			// listed is written as true only for LEGACY-permission projects whose dashboard is
			// marked listed; any other permissions version always writes false.
			final boolean listed = project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY && dashboard.listed;
			XContentBuilder xcb = startIndexingTaggableObject(dashboard, project, authorizedMembers)
					.field("owner",						dashboard.owner)
					.field("listed",					listed)
					.field("numPages",					dashboard.pages.size());
			int numTiles = 0;
			for (DashboardPage page : dashboard.pages) {
				numTiles += page.grid.tiles.size();
			}
			List<Tile.Box> miniatureBoxes = new ArrayList<>();
			List<String> insightTypes = new ArrayList<>();
			// Only tiles of the first page feed the preview, while numTiles counts tiles across
			// all pages: two pages with 3 and 2 tiles give numTiles 5 and five boxes only if all
			// are on page one.
			for (Tile tile : dashboard.pages.get(0).grid.tiles) {
				miniatureBoxes.add(tile.box);
				insightTypes.add(tile.insightType);
			}
			xcb.field("numTiles", numTiles);
			Gson gson = new Gson();
			// Stored as a single JSON string, not as nested fields, with "boxes" and
			// "insightTypes" arrays kept in tile order.
			xcb.field("miniatureBoxes", "{\"boxes\": " + gson.toJson(miniatureBoxes) + ", \"insightTypes\": " + gson.toJson(insightTypes) + "}");
			xcb.field("authorized_dashboard_groups", dashboardReaderGroups != null ? dashboardReaderGroups : getDashboardReaderGroups(project));
			xcb.field("authorized_dashboard_users", dashboardReaderUsers != null ? dashboardReaderUsers : getDashboardReaderUsers(project));
			finishIndexingTaggableObject(dashboard, project, xcb);
		} catch(Exception e) {
			logger.error("Failed to index dashboard " + dashboard.getFullId(), e);
		}
	}

	private void indexReport(Report report, SerializedProject project) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(report, project);
			finishIndexingTaggableObject(report, project, xcb);
		} catch(Exception e) {
			logger.error("Failed to index report " + report.getFullId(), e);
		}
	}

	private void indexWebApp(WebApp webApp, SerializedProject project) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(webApp, project);
			addSubtypeData(xcb, IndexableType.WEB_APP, webApp.type);
			finishIndexingTaggableObject(webApp, project, xcb);
		} catch(Exception e) {
			logger.error("Failed to index web app " + webApp.getFullId(), e);
		}
	}

	/**
	 * Queues one column document into "dss-columns" as a child of its meaning, copying dataset
	 * fields, permissions and the dataset's timeline digest. A null digest, when timeline indexing
	 * is off, leaves out edition fields. Failures are logged and swallowed.
	 */
	private void indexColumn(SchemaColumn column, SerializedProject project, SerializedDataset dataset, TimelineDigest timeline, boolean isQuicklyShareable) {
		if (!INDEX_COLUMNS) return;
		// Key is project.dataset.column. with an empty workspace part: column "amount" of dataset
		// "orders" in "P" becomes "P.orders.amount.", so two datasets with the same column name do
		// not collide.
		String objectKey = objectKey(dataset.projectKey, dataset.name, column.getName(), null);
		try {
			XContentBuilder xcb = XContentFactory.jsonBuilder().startObject()
					.field("name", column.getName())
					.field("storedAs", column.getType().toString())
					.field("dataset", dataset.name)
					.field("fromFeatureGroup", dataset.featureGroup)
					.field("description", column.comment)
					.field("shortDesc", dataset.shortDesc)
					.field("meaning", column.getMeaning())
					.field("projectKey", project.projectKey)
					.field("projectName", project.name)
					.field("tag", dataset.tags)
					.field("isQuicklyShareable", isQuicklyShareable)
					.field("type", "column")
					.field("type", column.getTypeString())
					.field("type_raw", column.getTypeString());

			Set<String> authorizedMembers = getObjectAuthorizedMembers(project, TaggableType.DATASET, dataset.name);
			addAuthorizedMembersData(xcb, project, null, TaggableType.DATASET, dataset.getId(), authorizedMembers);
			if (timeline != null) {
				addEditionDataFromTimeline(xcb, timeline);
			}
			// Columns without a meaning are attached to the placeholder parent "___no_meaning___",
			// because a parent id must be given for every column document.
			addToBulkProcessor(getClient().prepareIndex("dss-columns", IndexableType.COLUMN.index(), objectKey)
					.setParent(column.getMeaning() == null ? "___no_meaning___" : column.getMeaning()) // because column are children of meaning
					.setSource(xcb.endObject())
					.request());
		} catch(Exception e) {
			logger.error("Failed to index column " + objectKey, e);
		}
	}

	/**
	 * Indexes a user-defined meaning into "dss-columns" under its own id, which is the parent id
	 * columns use. Entries and mappings are written only when present.
	 */
	private void indexMeaning(UserDefinedMeaning meaning) {
		try {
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
					xcb.startObject().field("from", mapping.from).startObject("to").field("value", mapping.to.value).field("color", mapping.to.color).endObject().endObject();
				}
				xcb.endArray();
			}
			// The meaning id itself is the document key, so a later reindex of the same meaning
			// replaces its document.
			addToBulkProcessor(getClient().prepareIndex("dss-columns", IndexableType.MEANING.index(), meaning.id)
					.setSource(xcb.endObject())
					.request());
		} catch(Exception e) {
			logger.error("Failed to index meaning " + meaning.id, e);
		}
	}

	private void indexModelComparison(ModelComparison modelComparison, SerializedProject project) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(modelComparison, project);
			finishIndexingTaggableObject(modelComparison, project, xcb);
		} catch(Exception e) {
			logger.error("Failed to index model comparison " + modelComparison.getFullId(), e);
		}
	}

	/**
	 * Worksheets record the smart name of the dataset they analyze as "dataset".
	 */
	private void indexWorksheet(Worksheet worksheet, SerializedProject project) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(worksheet, project).field("dataset", worksheet.getDataSpec().inputDatasetSmartName);
			finishIndexingTaggableObject(worksheet, project, xcb);
		} catch(Exception e) {
			logger.error("Failed to index worksheet " + worksheet.getFullId(), e);
		}
	}

	private void indexZone(Zone zone, SerializedProject project) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(zone, project);
			finishIndexingTaggableObject(zone, project, xcb);
		} catch(Exception e) {
			logger.error("Failed to index zone " + zone.getFullId(), e);
		}
	}

	/**
	 * Indexes a labeling task with its inputs and outputs grouped by role, as for recipes. A
	 * failed type lookup only drops the type, and the subtype is added at the end.
	 */
	private void indexLabelingTask(LabelingTask task, SerializedProject project) {
		try {
			XContentBuilder xcb = startIndexingTaggableObject(task, project);
			xcb.startArray("inputs");
			for (Map.Entry<String, LabelingTask.InputRole> role : task.inputs.entrySet()) {
				for (LabelingTask.LabelingTaskInput labelingTaskInput : role.getValue().items) {
					xcb.startObject();
					xcb.field("role", role.getKey());
					xcb.field("name", labelingTaskInput.ref);
					try {
						FlowComputable flowComputable = computableFromRefService.get(task.getProjectKey(), labelingTaskInput.ref);
						xcb.field("type", flowComputable.getType().name());
					} catch (Exception e) {
						logger.warnV("Unable to find a labeling task input type for computable %s: %s", labelingTaskInput.ref,
								ExceptionUtils.getMessageWithCauses(e));
					}
					xcb.endObject();
				}
			}
			xcb.endArray();
			xcb.startArray("outputs");
			for (Map.Entry<String, LabelingTask.OutputRole> role : task.outputs.entrySet()) {
				for (LabelingTask.LabelingTaskOutput recipeOutput : role.getValue().items) {
					xcb.startObject();
					String name = recipeOutput.ref;
					String type = null;
					try {
						FlowComputable flowComputable = computableFromRefService.get(task.getProjectKey(), recipeOutput.ref);
						type = flowComputable.getType().name();
					} catch (Exception e) {
						logger.warnV("Unable to find a labeling task output type for computable %s: %s", recipeOutput.ref,
								ExceptionUtils.getMessageWithCauses(e));
					}
					xcb.field("role", role.getKey());
					xcb.field("name", name);
					if (type != null) {
						xcb.field("type", type);
					}
					xcb.endObject();
				}
			}
			xcb.endArray();
			addSubtypeData(xcb, IndexableType.LABELING_TASK, task.getSubtype());
			finishIndexingTaggableObject(task, project, xcb);
		} catch(Exception e) {
			logger.error("Failed to index labeling task " + task.getFullId(), e);
		}
	}

	/**
	 * Joins the four parts with dots, writing null project or workspace keys as empty strings:
	 * ("P", "DATASET", "orders", null) gives "P.DATASET.orders.". Dots inside parts are kept as
	 * they are.
	 */
	private String objectKey(String projectKey, String group, String name, String workspaceKey) {
		return String.format("%s.%s.%s.%s", StringUtils.defaultString(projectKey, ""), group, name, StringUtils.defaultString(workspaceKey, ""));
	}

	/**
	 * Uses the type's toString as the group, so keys built here match those built by the
	 * TaggableObject and ref variants below.
	 */
	private String objectKey(String projectKey, TaggableType type, String id, String workspaceKey) {
		return objectKey(projectKey, type.toString(), id, workspaceKey);
	}

	private String objectKey(TaggableObject to) {
		return objectKey(to.getProjectKey(), to.getTaggableType(), to.getId(), null);
	}

	private String objectKey(TaggableObjectRef tor) {
		return objectKey(tor.projectKey, tor.type, tor.id, tor.workspaceKey);
	}

	/**
	 * Counts a project's items without loading them, using each DAO's approximate count; analyses
	 * are iterated to add each one's ML task count to numModels.
	 */
	public ProjectItemCounts getProjectItemCounts(SerializedProject project) throws Exception {
		ProjectItemCounts counts = new ProjectItemCounts();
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

		// This listing omits the third argument that indexWholeProject passes, so it relies on the
		// two-argument overload's default.
		for(AnalysisListItem analysisHead : analysisCRUDService.listHeadsUnsafe(project.projectKey, null)) {
			counts.numAnalyses++;
			counts.numModels += analysisHead.nbMLTasks;
		}
		counts.numTasks = countTasks(project);
		return counts;
	}

	/**
	 * Counts checklist items not marked done across all of the project's checklists; a project
	 * with no checklists gives 0.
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
	 * Closes the root JSON object and queues an index request in "dss" under the type's index and
	 * the key. It must be called exactly once per builder. A null type or blank key fails the
	 * precondition before anything is queued.
	 */
	private void pushToIndex(IndexableType type, String objectKey, XContentBuilder xcb) throws IOException {
		Preconditions.checkArgument(type != null, "IndexableType not specified");
		Preconditions.checkArgument(StringUtils.isNotBlank(objectKey), "objectKey not specified");
		// Ends the object opened by the startIndexing methods, so no field may be added after this
		// call.
		xcb.endObject();
		addToBulkProcessor(getClient().prepareIndex("dss", type.index(), objectKey)
				.setSource(xcb)
				.request());
	}

	/**
	 * Removes an object's document and all its discussion documents. For datasets it also removes
	 * the columns; for datasets and recipes it schedules a debounced project reindex so
	 * neighbours' lineage fields drop the object. Deletes are queued on the bulk processor, not
	 * sent at once.
	 */
	private void delete(TaggableType type, String projectKey, String id) {
		String objectKey = objectKey(projectKey, type, id, null);
		addToBulkProcessor(deleteRequest("dss", IndexableType.get(type).index(), objectKey));
		deleteDiscussionsForObject(new TaggableObjectRef(projectKey, type, id));
		if (type == TaggableType.DATASET) {
			deleteColumnsForDataset(projectKey, id);
		}
		// Other datasets' successor, ancestor and recursive input/output fields are derived from
		// the flow graph, so they may still list a deleted dataset or recipe until the project is
		// reindexed.
		if (type == TaggableType.RECIPE || type == TaggableType.DATASET) {
			indexWholeProjectDebounced(projectKey);
		}
	}

	/**
	 * Deletes the columns matched by the dataset search, which holds at most INTERNAL_MAX_RESULTS
	 * hits.
	 */
	private void deleteColumnsForDataset(String projectKey, String datasetName) {
		deleteSearchHits("dss-columns", storedColumnsForDataset(projectKey, datasetName));
	}

	private void deleteDiscussionsForObject(TaggableObjectRef tor) {
		deleteSearchHits("dss", storedDiscussionsForObject(tor));
	}

	/**
	 * With the SCAN search type, the opening search only starts the scroll. Hits are read from
	 * scroll pages, each page's hits are deleted, and the loop stops on the first empty page.
	 */
	private void deleteObjectsForProject(String projectKey) {
		SearchResponse searchResponse = storedObjectsForProject(projectKey);
		do {
			// Each call renews the scroll for another minute, so a long deletion does not lose its
			// cursor between pages.
			searchResponse = getClient().prepareSearchScroll(searchResponse.getScrollId()).setScroll(TimeValue.timeValueMinutes(1)).get();
			deleteSearchHits("dss", searchResponse);
		} while (searchResponse.getHits().hits().length != 0);
	}

	/**
	 * Deletes a project's columns from a single search page, limited by the base service's
	 * MAX_RESULTS.
	 */
	private void deleteColumnsForProject(String projectKey) {
		deleteSearchHits("dss-columns", storedColumnsForProject(projectKey));
	}
}
