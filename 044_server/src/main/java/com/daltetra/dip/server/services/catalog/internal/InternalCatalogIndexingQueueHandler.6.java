package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsByItem;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.lambda.mgmt.LambdaServicesCRUDService;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.IndexableTypeUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.stories.model.StoriesDashboard;
import com.daltetra.dip.stories.service.StoriesDashboardsService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DebounceExecutor;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchNoDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Keeps two Lucene indexes up to date: the internal catalog index for projects, workspaces,
 * stories, discussions and data collections, and a separate column index. It does this from change
 * events and from a complete reindex.
 */
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DiscussionsService discussionsService;
    @Autowired
    private WorkspacesService workspacesService;
    @Autowired
    private DataCollectionsService dataCollectionService;
    @Autowired
    private PromptStudioDAO promptStudioDAO;
    @Autowired
    private AgentToolsDAO agentToolsDAO;
    @Autowired
    private SemanticModelsDAO semanticModelsDAO;
    @Autowired
    private LambdaServicesCRUDService lambdaServicesCRUDService;
    @Autowired
    private StoriesDashboardsService storiesDashboardsService;
    @Autowired
    @Qualifier("internalMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;
    @Autowired
    @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;
    @Autowired
    @Qualifier("columnIndexManager")
    private LuceneIndexManager columnIndexManager;

    /**
     * Read once when the class loads, so editing dku.catalog.ignoredProjects takes effect only
     * after a restart. Change events for these project keys are dropped before any lookup.
     */
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));

    /**
     * Shared by full and per-project indexing. It is filled before each indexing pass and cleared
     * in that pass's finally block.
     */
    private IndexationCache cache = new IndexationCache();


    /* ---------------------------------
     * *    Individual items indexing    *
     * ---------------------------------
     */

    private void handlePromptStudioChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        PromptStudio promptStudio = promptStudioDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        // A prompt studio that no longer exists is removed from the index. The project document is
        // reindexed in both cases.
        if (promptStudio == null) {
            delete(ITaggingService.TaggableType.PROMPT_STUDIO, e.projectKey, e.objectId);
        } else {
            indexPromptStudio(promptStudio, project);
        }
        indexProject(project);
    }

    private void handleAgentToolChange(TaggableObjectChangedEvent e) throws IOException {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        AgentTool agentTool = agentToolsDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        // A missing agent tool is skipped, and no delete is issued here.
        if (agentTool != null) {
            indexAgentTool(agentTool, project);
        }
    }

    private void handleSemanticModelChange(TaggableObjectChangedEvent e) throws IOException {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SemanticModel semanticModel = semanticModelsDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (semanticModel != null) {
            indexSemanticModel(semanticModel, project);
        }
    }

    private void handleLambdaServiceChange(TaggableObjectChangedEvent e) throws IOException {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        LambdaService lambdaService = lambdaServicesCRUDService.getOrNullUnsafe(e.projectKey, e.objectId);
        if (lambdaService != null) {
            indexLambdaService(lambdaService, project);
        }
    }

    /**
     * Exact match on the untokenized projectKey.raw field, so a key is never split by the
     * analyzer.
     */
    private Query storedObjectsForProjectQuery(String projectKey) {
        return new TermQuery(new Term("projectKey.raw", projectKey));
    }

    private Query storedColumnsForDatasetQuery(String projectKey, String datasetName) {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        // FILTER clauses must all match and add nothing to scoring, so this selects exactly the
        // column documents of one dataset in one project.
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", projectKey)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("dataset.raw", datasetName)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    private Query storedDiscussionsForObjectQuery(TaggableObjectsService.TaggableObjectRef tor) {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        // Null project or workspace keys become the empty string, so no TermQuery is built with a
        // null text. A ref without a project then matches only documents whose projectKey.raw is
        // exactly empty.
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", StringUtils.defaultString(tor.projectKey, ""))), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(objectTypeFilterQuery(tor.type, "objectType"), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("objectId", tor.id)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("workspaceKey", StringUtils.defaultString(tor.workspaceKey, ""))), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.DISCUSSION.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    /**
     * Turns one taggable type into a filter on whichever indexable types it can map to. An empty
     * mapping yields MatchNoDocsQuery, and used as a FILTER clause it makes the whole enclosing
     * query match nothing. Several mappings become SHOULD clauses; with no other clause kind, at
     * least one of them must match.
     */
    private Query objectTypeFilterQuery(ITaggingService.TaggableType taggableType, String fieldKey) {
        List<IndexableType> possibleIndexableTypes = IndexableTypeUtils.getPossibleIndexableTypes(taggableType);
        if (possibleIndexableTypes.isEmpty()) {
            return new MatchNoDocsQuery();
        }
        if (possibleIndexableTypes.size() > 1) {
            BooleanQuery.Builder indexableTypesQuery = new BooleanQuery.Builder();
            possibleIndexableTypes.forEach(indexableType -> indexableTypesQuery.add(new TermQuery(new Term(fieldKey, indexableType.index())), BooleanClause.Occur.SHOULD));
            return indexableTypesQuery.build();
        } else {
            return new TermQuery(new Term(fieldKey, possibleIndexableTypes.get(0).index()));
        }
    }

    private Query storedColumnsForProjectQuery(String projectKey) {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", projectKey)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    private Query storedChartsForObjectIdQuery(String projectKey, String objectId) {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", projectKey)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("objectId", objectId)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.CHART.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    private Query storedWorkspaceQuery(String workspaceKey) {
        // A blank key matches nothing rather than every document with an empty or whitespace
        // workspaceKey.
        if (StringUtils.isBlank(workspaceKey)) {
            return new MatchNoDocsQuery();
        } else {
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            builder.add(new TermQuery(new Term("workspaceKey", workspaceKey)), BooleanClause.Occur.FILTER);
            return builder.build();
        }
    }


    /* ------------------------------
     * *    Indexation from scratch   *
     * ------------------------------
     */

    private void indexAll() {
        try {
            logger.debug("Starting complete reindexing");

            List<SerializedProject> projects;
            List<Workspace> workspaces;
            DataCollectionsByItem dataCollectionsByItem;
            // All three lists come from one read transaction, so projects, workspaces and
            // collections describe the same state. The cache is filled outside it, before any
            // indexing, and the finally block clears it whatever happens.
            try (Transaction t = transactionService.beginRead()) {
                projects = projectsService.listAllUnsafe();
                workspaces = workspacesService.listWorkspacesUnsafe();
                dataCollectionsByItem = dataCollectionService.listByItemUnsafe();
            }
            cache.fillForAllObjects(projects, workspaces);

            logger.info("Indexing full configuration");

            logger.info("Indexing all projects");
            for (SerializedProject project: projects) {
                // Each project gets its own read transaction and timer. A failure is logged and
                // the loop goes on to the next project.
                try (Transaction t = transactionService.beginRead(); DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWholeProject")) {
                    try {
                        indexWholeProject(project, dataCollectionsByItem);
                    } catch (Exception e) {
                        logger.warn("Project indexing failed: " + project.projectKey, e);
                    }
                }
            }
            logger.info("Indexing all projects done");

            logger.info("Indexing all workspaces");
            for (Workspace workspace : workspaces) {
                TaggableObjectsService.TaggableObjectRef workspaceRef = workspace.getRef();
                // Unlike projects, a failure here is not caught inside the loop. It ends the whole
                // reindex in the outer catch.
                try (Transaction t = transactionService.beginRead()) {
                    try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWholeWorkspace")) {
                        indexWorkspace(workspace);
                        // Discussions
                        List<Discussion> discussions = discussionsService.getForObject(workspaceRef);
                        for (Discussion discussion : discussions) {
                            discussionsService.enrich(discussion);
                            // A workspace discussion is indexed with a null project argument,
                            // since it belongs to the workspace itself.
                            indexDiscussion(discussion, workspaceRef, null, workspace);
                        }
                        // Objects in the workspace
                        indexWorkspaceObjects(workspace, projects, false, false);
                    }
                }
            }
            logger.info("Indexing all workspaces done");

            logger.info("Indexing all data collections");
            for (DataCollection dataCollection : dataCollectionsByItem.allDataCollections) {
                try (Transaction t = transactionService.beginRead()) {
                    // Data collections are not tied to a project or workspace, so their ref
                    // carries null for both keys.
                    indexDataCollection(dataCollection, new TaggableObjectsService.TaggableObjectRef(null, ITaggingService.TaggableType.DATA_COLLECTION, dataCollection.id, null));
                }
            }
            logger.info("Indexing all data collections done");

            handleAllMeaningsChanged();

            logger.debug("Complete reindexing done");
            // Both indexes are committed and their refresh threads started only after every step
            // above has run. If any step throws, initialized is left unchanged and the refresh
            // threads are not started.
            internalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
            columnIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
            internalIndexManager.startRefreshThread();
            columnIndexManager.startRefreshThread();
            initialized = true;

        } catch (Exception e) {
            logger.error("Complete reindexing failed", e);
        } finally {
            cache.clear();
        }
    }

    private void indexStory(Workspace workspace, Workspace.WorkspaceObject workspaceObject) throws IOException {
        if (workspaceObject != null && workspaceObject.story != null) {
            StoriesDashboard dashboardUnsafe = storiesDashboardsService.getDashboardUnsafe(workspaceObject.story.id);
            try {
                LuceneDocBuilder doc = LuceneDocBuilder.from(IndexableType.WORKSPACE_STORY.index(), internalLuceneMappingsAnalyzer, InternalDataCatalogHelper.objectKey(null, ITaggingService.TaggableType.WORKSPACE_STORY, workspaceObject.story.id, workspace.workspaceKey));
                doc.addString("id", workspaceObject.story.id);
                // A non-blank custom name given in the workspace wins over the story's own title.
                doc.addString("name", StringUtils.isNotBlank(workspaceObject.customName) ? workspaceObject.customName : workspaceObject.story.title);
                doc.addString("description", workspaceObject.story.description);
                doc.addString("workspaceKey", workspace.workspaceKey);
                doc.addString("workspaceName", StringUtils.defaultString(workspace.displayName));
                doc.addStrings("authorized_members", getWorkspaceAuthorizedMembers(workspace));
                doc.addStrings("tag", workspaceObject.workspaceTags);
                // With no dashboard stored, the document keeps the workspace-level fields and has
                // no pageLabels.
                if (dashboardUnsafe == null) {
                    pushToIndex(doc, internalIndexManager);
                    return;
                }
                JsonElement sheetsElement = dashboardUnsafe.dashboard.get("sheets");
                if (sheetsElement != null && sheetsElement.isJsonArray()) {
                    JsonArray jsonPageLabels = new JsonArray();
                    sheetsElement.getAsJsonArray().forEach(sheet -> {
                        if (sheet != null && sheet.isJsonObject()) {
                            JsonObject sheetJsonObject = sheet.getAsJsonObject();
                            // Position is zero-based in the dashboard JSON and shifted to a
                            // one-based page number, so position 0 becomes "1". A missing or
                            // non-primitive position gives an empty page id. A non-numeric
                            // primitive makes getAsInt throw, and the outer catch then drops the
                            // whole story.
                            String pageId = Optional.ofNullable(sheetJsonObject.get("position"))
                                    .filter(JsonElement::isJsonPrimitive)
                                    .map(element -> String.valueOf(element.getAsInt() + 1))
                                    .orElse("");
                            JsonElement jsonTitle = sheetJsonObject.get("title");
                            if (jsonTitle != null && jsonTitle.isJsonPrimitive()) {
                                String pageTitle = jsonTitle.getAsString();
                                addPageLabel(jsonPageLabels, doc, pageId, null, "STORY_PAGE_TITLE", pageTitle);
                            }
                            JsonElement jsonDescription = sheetJsonObject.get("description");
                            if (jsonDescription != null && jsonDescription.isJsonPrimitive()) {
                                String pageDescription = jsonDescription.getAsString();
                                addPageLabel(jsonPageLabels, doc, pageId, null, "STORY_PAGE_DESCRIPTION", pageDescription);
                            }
                            JsonElement jsonElements = sheetJsonObject.get("dashboardElements");
                            if (jsonElements != null && jsonElements.isJsonArray()) {
                                jsonElements.getAsJsonArray().forEach(jsonDashboardElement -> {
                                    if (jsonDashboardElement != null && jsonDashboardElement.isJsonObject()) {
                                        JsonObject dashboardElement = jsonDashboardElement.getAsJsonObject();
                                        String elementType = Optional.ofNullable(dashboardElement.get("type"))
                                                .filter(JsonElement::isJsonPrimitive)
                                                .map(JsonElement::getAsString)
                                                .orElse("");
                                        if (Objects.equals(elementType, "chart")) {
                                            JsonElement jsonElementTitle = dashboardElement.get("title");
                                            if (jsonElementTitle != null && jsonElementTitle.isJsonPrimitive()) {
                                                String storyChartTitle = jsonElementTitle.getAsString();
                                                addPageLabel(jsonPageLabels, doc, pageId, null, "STORY_CHART_TITLE", storyChartTitle);
                                            }
                                        }
                                        if (Objects.equals(elementType, "text")) {
                                            JsonElement jsonTextElement = dashboardElement.get("element");
                                            if (jsonTextElement != null && jsonTextElement.isJsonObject()) {
                                                try {
                                                    String text = StoriesDashboardsService.LexicalGsonParser.getPlainText(
                                                            jsonTextElement.getAsJsonObject().get("text")
                                                    );
                                                    addPageLabel(jsonPageLabels, doc, pageId, null, "STORY_TEXT", text);
                                                } catch (Exception e) {
                                                    logger.error("Unable to parse story dashboard element", e);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // Set only when "sheets" is a JSON array. Other shapes leave the document
                    // without page labels rather than failing.
                    doc.addJson("pageLabels", gson.toJson(jsonPageLabels));
                }
                pushToIndex(doc, internalIndexManager);
            } catch (Exception e) {
                logger.error("Failed to index story " + workspaceObject.story.id, e);
            }
        } else {
            if (workspaceObject != null) {
                logger.info("Workspace object " + workspaceObject.id + " has no story");
            }
        }
    }


    /* -------------------
     * *    Reindexing    *
     * -------------------
     */

    private DebounceExecutor debounceExecutor = new DebounceExecutor("InternalCatalog", DEBOUNCE_DELAY);

    private void indexWholeProjectDebounced(final String projectKey) {
        // Actions are keyed by project key, so repeated changes to one project are handed to the
        // executor under the same key.
        debounceExecutor.addAction(projectKey, () -> {
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWholeProject")){
                indexWholeProject(projectKey);
            }
        });
    }

    private void indexWorkspaceDebounced(final String workspaceKey) {
        // Shares the executor with project reindexing, with the workspace key used as the action
        // key.
        debounceExecutor.addAction(workspaceKey, () -> {
            try (Transaction t = transactionService.beginRead()) {
                try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWorkspace")){
                    Workspace workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
                    // The workspace may have been deleted before the delayed action runs. That
                    // case is a silent no-op.
                    if (workspace == null) {
                        return;
                    }
                    indexWorkspace(workspace);
                }
            } catch (Exception ex) {
                // Logged at debug only, so a failed delayed reindex does not surface at warn
                // level.
                logger.debug("Workspace reindexing failed: " + workspaceKey, ex);
            }
        });
    }

    private void indexWholeProject(String projectKey) {
        try {
            SerializedProject serializedProject;
            List<Workspace> workspaces;
            // The project and its workspaces are read in one transaction. The cache is filled
            // outside it, and indexing runs in a second read transaction.
            try (Transaction t = transactionService.beginRead()) {
                // Fetch whole Project and Workspaces
                serializedProject = projectsService.getOrNullUnsafe(projectKey);
                // An unknown project returns early, and the finally block still clears the cache.
                if (serializedProject == null) return;
                workspaces = workspacesService.listAllWorkspaceForProject(projectKey);
            }
            cache.fillForAllObjects(Collections.singletonList(serializedProject), workspaces);

            try (Transaction t = transactionService.beginRead()) {
                // No data collection map is passed here, unlike the full reindex.
                indexWholeProject(serializedProject, null);
            }

        } catch (Exception e) {
            logger.debug("Project reindexing failed: " + projectKey, e);
        } finally {
            cache.clear();
        }
    }

}
