package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.docportal.PythonDocPortalService;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.server.notifications.backend.CatalogFlushRequestedEvent;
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
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DebounceExecutor;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Turns catalog events into Lucene documents in the internal index, with one extra document per
 * workspace that references an object.
 */
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {
    /**
     * Both settings are read once when the class loads, so changing them takes effect only after a
     * restart.
     */
    private static final boolean INDEX_DISCUSSIONS = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.discussions.enabled", true);
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private DiscussionsService discussionsService;

    @Autowired
    private ModelComparisonsCRUDService modelComparisonsCRUDService;

    @Autowired
    private WorkspacesService workspacesService;

    @Autowired
    private AppsService appsService;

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
     * Filled for a single event and cleared once that event has been handled.
     */
    private IndexationCache cache = new IndexationCache();

    /**
     * Coalesces repeated whole-project and workspace reindex requests that arrive within
     * DEBOUNCE_DELAY.
     */
    private DebounceExecutor debounceExecutor = new DebounceExecutor("InternalCatalog",DEBOUNCE_DELAY);

    /**
     * Timeline and discussion data are added before the push, so the project-level document and
     * every workspace copy carry them. A null or empty workspace list yields only the
     * project-level document.
     */
    private void finishIndexingTaggableObject(TaggableObjectsService.TaggableObject to, SerializedProject project, LuceneDocBuilder doc,
                                              @Nullable List<Workspace> workspaceList) throws Exception {
        indexTimeline(to, project, doc);
        indexObjectDiscussions(to.getRef(), project, doc);
        pushToIndex(doc, internalIndexManager);
        if (workspaceList != null && !workspaceList.isEmpty()) {
            for (Workspace workspace : workspaceList) {
                // Each workspace copy gets its own key built from the workspace key, so it never
                // overwrites the project-level document.
                LuceneDocBuilder clonedDoc = LuceneDocBuilder.from(doc, internalLuceneMappingsAnalyzer,
                        InternalDataCatalogHelper.objectKey(to.getProjectKey(), to.getTaggableType(), to.getId(), workspace.workspaceKey));
                // The tag field gets an empty list here, and workspace tags are added only when
                // the workspace holds a reference to the object.
                clonedDoc.addStrings("tag", Collections.emptyList());
                Workspace.WorkspaceObject referenceFound = workspace.getReference(to.getRef());
                if (referenceFound != null) {
                    clonedDoc.addString("name", workspacesService.getResolvedDisplayName(referenceFound));
                    clonedDoc.addStrings("tag", referenceFound.workspaceTags);
                }
                clonedDoc.addString("workspaceKey", workspace.workspaceKey);
                clonedDoc.addString("workspaceName", StringUtils.defaultString(workspace.displayName));
                // Access for the copy is computed from the workspace rather than the project.
                clonedDoc.addStrings("authorized_members", getAuthorizedMembers(null, workspace, to.getTaggableType(), to.getId(), null));
                pushToIndex(clonedDoc, internalIndexManager);
            }
        }
    }

    /**
     * Each discussion is indexed as its own document and is also summarised onto the object's
     * document.
     */
    private void indexObjectDiscussions(TaggableObjectsService.TaggableObjectRef tor, SerializedProject project, LuceneDocBuilder doc) {
        // Discussion indexing is disabled
        if (!INDEX_DISCUSSIONS) {
            return;
        }
        List<Discussion> discussions = cache.getDiscussions(tor);
        for (Discussion discussion: discussions) {
            discussionsService.enrich(discussion);
            indexDiscussion(discussion, tor, project, null);
        }
        addDataFromDiscussions(doc, discussions);
    }

    private String getIndexableTypeAsString(TaggableObjectsService.TaggableObject taggableObject) {
        return IndexableTypeUtils.getFromTaggableObject(taggableObject).index();
    }

    private void indexDiscussion(Discussion discussion, TaggableObjectsService.TaggableObjectRef tor,
                                 @Nullable SerializedProject project, @Nullable Workspace workspace) {
        Preconditions.checkArgument(project != null || workspace != null, "A project or a workspace must be specified");
        // The precondition above guarantees project is non-null when workspace is null.
        // Discussions indexed for a workspace skip the ignored-projects check.
        if (workspace == null && ignoredProjects.contains(project.projectKey)) {
            return;
        }
        // The key includes the discussion id and the discussion's workspace key, so each
        // discussion gets its own document, separate from the object's document.
        String objectKey = InternalDataCatalogHelper.objectKey(tor.projectKey, tor.id, discussion.id, discussion.workspaceKey);
        try {
            List<String> userLogins = new ArrayList<>(discussion.users.size());
            List<String> userDisplayNames = new ArrayList<>(discussion.users.size());
            List<String> replies = new ArrayList<>(discussion.getReplies().size());
            List<Discussion.User> users = Lists.newArrayList(discussion.users.values());
            CollectionUtils.filter(users, 
                    discussionUser -> _lambda$indexDiscussion$2((Discussion.User) discussionUser)
            );
            // Authors are ordered by most recent reply first, so the login and display-name lists
            // stay aligned and in the same order.
            users.sort((user1, user2) -> Long.compare(user2.lastReplyTime, user1.lastReplyTime));
            for (Discussion.User user : users) {
                userLogins.add(user.login);
                userDisplayNames.add(user.displayName);
            }
            for (Discussion.DiscussionReply r : discussion.getReplies()) {
                replies.add(r.text);
            }

            String torKey = InternalDataCatalogHelper.objectKey(tor);
            String docType = IndexableType.DISCUSSION.index();
            LuceneDocBuilder doc = LuceneDocBuilder.from(docType, internalLuceneMappingsAnalyzer, objectKey);
            // Workspace-only discussions get empty project fields rather than missing ones.
            doc.addString("projectKey", project != null ? project.projectKey : "");
            doc.addString("projectName", project != null ? project.name : "");
            IndexableType objectType = IndexableTypeUtils.getIndexableTypeFromTaggableObjectRef(tor, savedModelsDAO, modelEvaluationStoresCRUDService, modelComparisonsCRUDService);
            doc.addString("objectType", objectType.name().toLowerCase());
            doc.addString("objectName", discussion.objectDisplayName);
            doc.addString("objectId", discussion.objectId);
            doc.addString("workspaceKey", workspace != null ? workspace.workspaceKey : "");
            doc.addString("workspaceName", workspace != null ? workspace.displayName : "");
            // Do not add workspace reference names and labels on the discussion object, only on its tor.
            doc.addString("tor", torKey);
            doc.addString("discussionId", discussion.id);
            // A closedOn of zero or less means the discussion is still open.
            doc.addBoolean("closed", discussion.closedOn > 0);
            doc.addStrings("discussionAuthor", userLogins);
            doc.addStrings("discussionAuthorName", userDisplayNames);
            doc.addStrings("discussionReply", replies);
            doc.addLong("lastReplyTime", discussion.lastReplyTime);
            JsonArray jsonDiscussions = new JsonArray();
            JsonObject jsonDiscussionElement = new JsonObject();
            jsonDiscussionElement.addProperty("topic", discussion.topic);
            jsonDiscussionElement.addProperty("id", discussion.id);
            jsonDiscussions.add(jsonDiscussionElement);
            doc.addString("discussions.topic", discussion.topic);
            // Stored as a one-element array so it matches the shape of the discussions field on
            // object documents.
            doc.addJson("discussions", gson.toJson(jsonDiscussions));
            // Add also the users that can read the discussion:
            // members of the project or workspaces
            addAuthorizedMembersData(doc, project, workspace, tor.type, tor.id, null);
            // Readers of the project's dashboards can also read its discussions, so they are added
            // to the authorised groups and users.
            if (project != null) {
                // users or groups that can read the project's dashboards
                doc.addStrings("authorized_discussion_groups", getDashboardReaderGroups(project));
                doc.addStrings("authorized_discussion_users", getDashboardReaderUsers(project));
            }
            pushToIndex(doc, internalIndexManager);
        } catch (Exception e) {
            logger.error("Failed to index discussion " + objectKey, e);
        }
    }

    /**
     * Runs every pending debounced action and commits both indexes before signalling, so a caller
     * waiting on the event sees all earlier changes searchable. done is set inside the lock before
     * notify, so a waiter that checks done under the same lock cannot miss the signal. notify
     * wakes only one thread waiting on e.lock.
     */
    private void handleFlushRequest(CatalogFlushRequestedEvent e) throws Exception {
        logger.info("Forcing the execution of all pending debounced actions.");
        debounceExecutor.executePending();
        internalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        columnIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        synchronized (e.lock) {
            e.done = true;
            e.lock.notify();
        }
    }

    private void handleObjectChanged(TaggableObjectChangedEvent e) throws Exception {
        // Do not index this type
        if (ignoredTaggableTypes.contains(e.objectType)) {
            return;
        }

        TaggableObjectsService.TaggableObjectRef tor = e.getTaggableObjectRef();
        // Caching and data preloading
        boolean isOnDeletedProject;
        boolean isDaltetraAppProject;
        // App instances are never indexed. This return happens before the try/finally below, so
        // nothing is pushed and the cache is not filled.
        try (Transaction t = transactionService.beginRead()) {
            SerializedProject sp = projectsService.getOrNullUnsafe(tor.projectKey);
            if (sp != null && sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                // No indexing in the catalog for App instances.
                return;
            }
            isOnDeletedProject = sp == null;
            isDaltetraAppProject = sp != null && appsService.isActiveAppTemplate(t, sp);
        }
        // If project has been deleted, clear caches
        if (isOnDeletedProject) {
            // With the project gone there is nothing to preload, so the cache is emptied instead
            // of filled.
            cache.clear();
        } else {
            cache.fillForObject_NT(tor);
        }
        try {
            try (Transaction t = transactionService.beginRead();
                 DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged." + tor.type.toString().toLowerCase())) {
                // A null action is treated as a change, not a deletion. Deletion removes the
                // object by type whatever that type is.
                if (e.action != null && e.action.isDeletion()) {
                    logger.debugV("object deleted type=%s projectKey=%s id=%s", e.objectType, e.projectKey, e.objectId);
                    delete(e.objectType, e.projectKey, e.objectId);
                } else {
                    logger.debugV("object changed type=%s projectKey=%s id=%s", e.objectType, e.projectKey, e.objectId);
                    // Fake types must never reach the type dispatch below.
                    e.objectType.assertNotFakeType();
                    switch (e.objectType) {
                        case DATASET:
                            // On a rename the dataset is loaded under its new name, and the old id
                            // is passed on so the stale entry can be removed.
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
                        case AGENT_REVIEW:
                            handleAgentReviewChange(e);
                            break;
                        case RETRIEVABLE_KNOWLEDGE:
                            handleKnowledgeBankChange(e);
                            break;
                        case PROMPT_STUDIO:
                            handlePromptStudioChange(e);
                            break;
                        case LAMBDA_SERVICE:
                            handleLambdaServiceChange(e);
                            break;
                        case CODE_STUDIO:
                            handleCodeStudioChange(e);
                            break;
                        case AGENT_TOOL:
                            handleAgentToolChange(e);
                            break;
                        case SEMANTIC_MODEL:
                            handleSemanticModelChange(e);
                            break;
                        // Types not listed here, PROJECT included, are not indexed inside this
                        // transaction. Projects are handled after it closes.
                        default:
                            break;
                    }
                }
                // regardless of the action, we need to reindex the workspace summaries that use this object
                reindexImpactedWorkspacesForObjectChange(e);
            }
            if (e.objectType == ITaggingService.TaggableType.PROJECT) {
                handleProjectChange(e);
                // App documents are refreshed only for active app templates or manifest deletions,
                // and never for git-related events.
                if ((isDaltetraAppProject || e.action == TaggableObjectChangedEvent.ActionType.MANIFEST_DELETE) && !PythonDocPortalService.isEventGitRelated(e)) {
                    handleDaltetraAppChange(e);
                }
            }
        } finally {
            // Clear caches for the next run
            cache.clear();
        }
    }

    private void reindexImpactedWorkspacesForObjectChange(TaggableObjectChangedEvent e) {
        // Only workspace-supported types with a non-blank id are handled, and workspace-sharing
        // actions are excluded.
        if (e.objectType != null && WorkspacesService.isWorkspaceSupportedType(e.objectType) && !StringUtils.isBlank(e.objectId) && !e.action.isWorkspaceShared()) {
            Set<String> workspaceKeys = new HashSet<>();
            try {
                // Workspaces reference an app by project key. On a rename, workspaces under both
                // the old and the new key are reindexed.
                if (e.objectType == ITaggingService.TaggableType.PROJECT) {
                    for (Workspace workspace : workspacesService.listAllWorkspacesContainingApp(e.objectId)) {
                        workspaceKeys.add(workspace.workspaceKey);
                    }
                    if (e.action.isRenaming() && StringUtils.isNotBlank(e.newObjectId)) {
                        for (Workspace workspace : workspacesService.listAllWorkspacesContainingApp(e.newObjectId)) {
                            workspaceKeys.add(workspace.workspaceKey);
                        }
                    }
                } else if (StringUtils.isNotBlank(e.projectKey)) {
                    workspaceKeys.addAll(workspacesService.listAllWorkspaceKeysContainingObject(e.projectKey, e.objectType, e.objectId));
                    if (e.action.isRenaming() && StringUtils.isNotBlank(e.newObjectId)) {
                        workspaceKeys.addAll(workspacesService.listAllWorkspaceKeysContainingObject(e.projectKey, e.objectType, e.newObjectId));
                    }
                }
            } catch(Exception ex) {
                logger.warnV("Unable to list impacted workspaces for event type=%s project=%s id=%s", e.objectType, e.projectKey, e.objectId);
                return;
            }
            // The set removes duplicate keys, and each reindex is debounced so bursts of events
            // collapse into one run per workspace.
            for (String workspaceKey : workspaceKeys) {
                indexWorkspaceDebounced(workspaceKey);
            }
        }
    }

    private void handleDaltetraAppChange(TaggableObjectChangedEvent e) throws IOException, InterruptedException {
        // Don't index ignored projects
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject sp;
        AppManifest appManifest;
        try (Transaction t = transactionService.beginRead()){
            sp = projectsService.getOrNullUnsafe(e.projectKey);
            appManifest = appsService.getManifestFromProjectUnsafeWithId_T(e.projectKey);
        }
        // The project must exist. A null manifest is accepted only for a manifest deletion, and
        // the || below short-circuits before appManifest is read in that case.
        if ((appManifest != null || e.action == TaggableObjectChangedEvent.ActionType.MANIFEST_DELETE) && sp != null) {
            TaggableObjectsService.TaggableObjectRef appRef = buildTorRefWithCorrectAppId(e.projectKey, e.objectType, e.objectId, null);

            // An app whose manifest has useAsRecipeSettings is removed from the catalog rather
            // than indexed.
            if (e.action == TaggableObjectChangedEvent.ActionType.MANIFEST_DELETE || appManifest.useAsRecipeSettings != null) {
                deleteById(internalIndexManager,
                        IndexableType.DALTETRA_APP.index(),
                        InternalDataCatalogHelper.objectKey(appRef.projectKey,
                                IndexableType.DALTETRA_APP.index(),
                                appRef.id,
                                appRef.workspaceKey)
                );
            } else {
                indexApp(appManifest, sp, appRef, null, null);
            }

            // Workspace copies come only from the per-event cache. A missing entry means no
            // workspace copies are refreshed or removed.
            List<Workspace> workspaceList = cache.workspacesCache.get(appRef);
            if (workspaceList != null) {
                for (Workspace workspace : workspaceList) {
                    TaggableObjectsService.TaggableObjectRef appIdWorkspaceRef = new TaggableObjectsService.TaggableObjectRef(appRef, workspace.workspaceKey);
                    // This repeats the project-level decision for each workspace copy. customName
                    // is null when the workspace has no matching app object.
                    if (e.action != TaggableObjectChangedEvent.ActionType.MANIFEST_DELETE && appManifest.useAsRecipeSettings == null) {
                        // get custom name of the app object in the workspace
                        Optional<Workspace.WorkspaceObject> workspaceObjectFound = workspace.workspaceObjects.stream()
                                .filter(wo -> WorkspacesService.isApp(wo) && Objects.equals(wo.appId, appRef.id))
                                .findFirst();
                        // index the app object in the workspace
                        indexApp(appManifest, sp, appIdWorkspaceRef, workspace, workspaceObjectFound.map(obj -> obj.customName).orElse(null));
                    } else {
                        deleteById(internalIndexManager,
                                IndexableType.DALTETRA_APP.index(),
                                InternalDataCatalogHelper.objectKey(appIdWorkspaceRef.projectKey,
                                        IndexableType.DALTETRA_APP.index(),
                                        appIdWorkspaceRef.id,
                                        appIdWorkspaceRef.workspaceKey)
                        );
                    }
                }
            }
        }
    }

    private void handleDatasetChange(final String projectKey,
                                     final String datasetName,
                                     final TaggableObjectChangedEvent.ActionType action,
                                     final String datasetOldName) throws Exception {
        // A creation triggers a debounced reindex of the whole project instead of indexing the
        // single dataset.
        if (action != null && action.isCreation()) {
            indexWholeProjectDebounced(projectKey);
            return;
        }
        // The entry under the old name is removed first, because document keys are built from the
        // dataset name.
        if (action != null && action.isRenaming()) {
            // delete previous object name in the catalog
            delete(ITaggingService.TaggableType.DATASET, projectKey, datasetOldName);
        }

        SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
        SerializedDataset dataset = (SerializedDataset) datasetsDAO.getOrNullUnsafe(projectKey, datasetName);
        // Without a rename, datasetOldName equals datasetName, so a missing dataset removes its
        // own entry.
        if (dataset == null) {
            delete(ITaggingService.TaggableType.DATASET, projectKey, datasetOldName);
        } else {
            indexDataset(dataset, project, false, null);
        }

        // Workspace discussion documents are keyed by object id, so after a rename each
        // workspace's discussions are deleted and reindexed under the new name.
        if (action != null && action.isRenaming()) {
            // need to update discussions index with the new dataset name
            for (String workspaceKey : workspacesService.listAllWorkspaceKeysContainingObject(projectKey, ITaggingService.TaggableType.DATASET, datasetName)) {
                Workspace workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
                deleteDiscussionsForObject(new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.DATASET, datasetName, workspaceKey));
                indexWorkspaceObjectDiscussions(workspace, new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.DATASET, datasetName, workspaceKey), project);
            }
        }
    }

}
