package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.docportal.PythonDocPortalService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.server.notifications.backend.DatasetChartsChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceCreatedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceDatastoryChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceDeletedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceLinkChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Applies catalog change events (projects, discussions, dataset charts, workspaces and their
 * links, stories and objects) to the internal Lucene index through internalIndexManager.
 */
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private WorkspacesService workspacesService;
    @Autowired
    private AppsService appsService;
    @Autowired
    @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;

    /**
     * Read once at class load and defaults to true. When false, discussion replies and deletions
     * trigger no reindex of the discussed object.
     */
    private static final boolean INDEX_DISCUSSIONS = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.discussions.enabled", true);
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));


    /**
     * Every fillForObject_NT is paired with clear() in a finally block, so cached data from one
     * event never leaks into the next.
     */
    private IndexationCache cache = new IndexationCache();


    private void handleProjectChange(TaggableObjectChangedEvent e)
            throws Exception {
        // Ignored projects are skipped for every action, including PROJECT_DELETE, so this handler
        // never removes their existing index entries. The set is read once at class load, so
        // changing the parameter needs a restart.
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        logger.info("Indexer handling project change event project=" + e.projectKey + " action=" + e.action + " subtype=" + e.projectEditSubtype);
        // Objects and columns are deleted before the full reindex so that entries for objects
        // removed by the git operation do not survive. Related projects and their workspaces are
        // only queued through the debounced variants.
        if (PythonDocPortalService.isEventGitRelated(e)) {
            logger.info("Full-project re-indexing after git event");
            deleteObjectsForProject(e.projectKey);
            deleteColumnsForProject(e.projectKey);
            indexWholeProject(e.projectKey);
            reindexAllWorkspacesForProject(e.projectKey);
            for (String related : e.relatedProjectsBeforeAndAfter) {
                indexWholeProjectDebounced(related);
                reindexAllWorkspacesForProjectDebounced(related);
            }
            return;
        }
        switch (e.action) {
            case EDIT_COLLABORATIVE_METADATA:
                // A rename triggers a debounced full project reindex. Any other metadata edit only
                // reindexes the project entry itself.
                if (e.metadataDiff.renamed) {
                    logger.info("Full project indexing (renamed)");
                    indexWholeProjectDebounced(e.projectKey);
                } else {
                    logger.info("Simple project-only indexing (metadata)");
                    // The project is loaded inside a read transaction. A null result means the
                    // project no longer exists, and nothing is indexed.
                    try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.project.simple"); Transaction t = transactionService.beginRead()) {
                        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
                        if (project != null) {
                            indexProject(project);
                        }
                    }
                }
                break;
            case PROJECT_EDIT:
                // If the project has been edited but only at the project level (this does not affect objects in the project)
                // then we can simply reindex the project
                // Otherwise we need to reindex everything
                if (e.projectEditSubtype == TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY
                        || e.projectEditSubtype == TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY) {
                    logger.info("Simple project-only indexing (edit)");
                    try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.project.simple"); Transaction t = transactionService.beginRead()) {
                        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
                        if (project != null) {
                            indexProject(project);
                        }
                    }
                } else {
                    logger.info("Full-project indexing (with related)");
                    indexWholeProjectDebounced(e.projectKey);
                    for (String related: e.relatedProjectsBeforeAndAfter) {
                        indexWholeProjectDebounced(related);
                    }
                }
                break;

            // The deleted project is not reindexed. Only its own entries are removed before the
            // related projects are queued.
            case PROJECT_DELETE:
                logger.info("Deleted project removal (with related)");
                deleteObjectsForProject(e.projectKey);
                deleteColumnsForProject(e.projectKey);
                // related ones will be re-indexed
                for (String projectKey: e.relatedProjectsBeforeAndAfter) {
                    indexWholeProjectDebounced(projectKey);
                }
                break;

            case PROJECT_CREATE:
                logger.info("Simple project-only indexing (creation)");
                try (Transaction t = transactionService.beginRead()) {
                    SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
                    if (project != null) {
                        indexProject(project);
                    }
                }
                break;
            // Manifest events are listed explicitly so they are ignored without reaching the
            // default warning.
            case MANIFEST_DELETE:
            case MANIFEST_EDIT:
            case MANIFEST_CREATE:
                break;
            default:
                logger.warn("Don't know how to handle project change type: " + e.action);
        }
    }

    /**
     * Discussion entries are deleted even when discussions are disabled or the project is ignored.
     * Only the reindex that follows is subject to those checks.
     */
    private void handleDiscussionDeleted(TaggableObjectsService.TaggableObjectRef tor) throws Exception {
        deleteDiscussionsForObject(tor);
        handleDiscussionReply(tor);
    }

    /**
     * The method returns early only when there is no usable project (blank or ignored) and also no
     * workspace key. Workspace objects of an ignored project are still reindexed.
     */
    private void handleDiscussionReply(TaggableObjectsService.TaggableObjectRef tor) throws Exception {
        // Only objects of a non-ignored project, or objects in a workspace, are reindexed
        if (StringUtils.isBlank(tor.projectKey) || ignoredProjects.contains(tor.projectKey)) {
            if (StringUtils.isBlank(tor.workspaceKey)) {
                return;
            }
        }
        if (!INDEX_DISCUSSIONS) {
            logger.trace("Discussions are disabled, skipping reindexation after discussion reply");
            return;
        }
        cache.fillForObject_NT(tor);

        try (Transaction t = transactionService.beginRead(); DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.discussion")) {
            // Project stays null for workspace-only objects, which have a blank project key.
            SerializedProject project = StringUtils.isNotBlank(tor.projectKey) ? projectsService.getOrNullUnsafe(tor.projectKey) : null;
            if (StringUtils.isNotBlank(tor.workspaceKey)) {
                // the discussed object is in a workspace
                Workspace workspace = workspacesService.getRawWorkspaceUnsafe(tor.workspaceKey);
                indexWorkspaceObjectDiscussions(workspace, tor, project);
            } else if (project != null) {
                // the discussed object is in a project, reindex it
                indexTaggableObject(project, tor);
            }
        } finally {
            cache.clear();
        }
    }

    private void handleDatasetChartsChangedEvent(DatasetChartsChangedEvent chartEvt) throws InterruptedException, IOException {
        String projectKey = chartEvt.getProjectKey();
        if (ignoredProjects.contains(projectKey)) {
            return;
        }
        String datasetName = chartEvt.getDatasetName();
        // Charts are deleted before the transaction opens and before the existence checks. A
        // project or dataset that no longer exists therefore leaves no chart entries behind.
        deleteChartsForObjectId(projectKey, chartEvt.getDatasetName());
        try (Transaction ignored = transactionService.beginRead()) {
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.charts")) {
                SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
                if (project == null) {
                    logger.infoV("Project %s no longer exists, skipping indexing of charts", projectKey);
                    return;
                }
                SerializedDataset dataset =  datasetsDAO.getOrNullUnsafe(projectKey, datasetName);
                if (dataset == null) {
                    logger.infoV("Dataset %s.%s no longer exists, skipping indexing of charts", projectKey, datasetName);
                    return;
                }
                Set<String> authorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DATASET, dataset.name);
                indexCharts(project, dataset, authorizedMembers, getTimeline(dataset, project), chartEvt.getCharts());
            }
        }
    }

    private void handleWorkspaceLinkChanged(WorkspaceLinkChangedEvent event) throws IOException, InterruptedException {
        Workspace workspace;
        // The transaction covers only the workspace read and is closed before indexing starts.
        try (Transaction t = transactionService.beginRead()) {
            workspace = workspacesService.getRawWorkspaceUnsafe(event.workspaceKey);
        }
        if (workspace == null) {
            return;
        }
        if (event.action == WorkspaceObjectChangedEvent.ActionCategory.ADDED) {
            Workspace.HtmlLink htmlLink = new Workspace.HtmlLink(event.linkId, event.linkName, event.linkUrl, event.linkDescription);
            indexWorkspaceLink(htmlLink, workspace);
        } else if (event.action == WorkspaceObjectChangedEvent.ActionCategory.REMOVED || event.action == WorkspaceObjectChangedEvent.ActionCategory.DELETED) {
            // Link keys carry no project key, only the link id and the workspace key, so deletion
            // must build the key the same way.
            String objectKey = InternalDataCatalogHelper.objectKey(null, ITaggingService.TaggableType.WORKSPACE_LINK, event.linkId, event.workspaceKey);
            deleteById(internalIndexManager, objectTypeFilterQuery(ITaggingService.TaggableType.WORKSPACE_LINK, "_type"), objectKey);
        }
        // Every action, including ones not matched above, ends with a debounced workspace reindex.
        indexWorkspaceDebounced(workspace.workspaceKey);
    }

    private void handleWorkspaceObjectChanged(WorkspaceObjectChangedEvent event) throws Exception {
        // For PROJECT objects, the event's object id is replaced by the application id built from
        // the project key.
        TaggableObjectsService.TaggableObjectRef tor = buildTorRefWithCorrectAppId(event.objectProjectKey, event.objectType, event.objectId, event.workspaceKey);
        cache.fillForObject_NT(tor);
        try (Transaction t = transactionService.beginRead()) {
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleWorkspaceObjectChanged")) {
                // When the project is null, nothing is indexed or deleted, but the workspace is
                // still queued for reindexing below.
                SerializedProject project = projectsService.getOrNullUnsafe(tor.projectKey);
                Workspace workspace = workspacesService.getRawWorkspaceUnsafe(event.workspaceKey);
                if (workspace == null) {
                    return;
                }

                if (project != null) {
                    if (StringUtils.isNotBlank(event.workspaceKey) && event.action == WorkspaceObjectChangedEvent.ActionCategory.ADDED) {
                        if (tor.type != ITaggingService.TaggableType.PROJECT) {
                            indexTaggableObject(project, tor);
                        } else {
                            AppManifest appManifest = appsService.getManifestFromProjectUnsafeWithId_T(tor.projectKey);
                            indexApp(appManifest, project, tor, workspace, event.getCustomName());
                        }
                        indexWorkspaceObjectDiscussions(workspace, tor, project);
                    } else if (StringUtils.isNotBlank(event.workspaceKey) && (event.action == WorkspaceObjectChangedEvent.ActionCategory.REMOVED || event.action == WorkspaceObjectChangedEvent.ActionCategory.DELETED)) {
                        deleteDiscussionsForObject(tor);
                        // For an app, only its DALTETRA_APP entry is removed. The project's own
                        // catalog entry stays.
                        if (tor.type == ITaggingService.TaggableType.PROJECT) {
                            // only remove the "application" entry
                            deleteById(internalIndexManager, IndexableType.DALTETRA_APP.index(), InternalDataCatalogHelper.objectKey(tor.projectKey, IndexableType.DALTETRA_APP.index(), tor.id, tor.workspaceKey));
                        } else {
                            deleteById(internalIndexManager, objectTypeFilterQuery(event.objectType, "_type"), InternalDataCatalogHelper.objectKey(tor));
                        }

                    }
                }
                indexWorkspaceDebounced(workspace.workspaceKey);
            }
        } finally {
            this.cache.clear();
        }
    }

    /**
     * For PROJECT refs, the id is always rebuilt as the application id from the project key,
     * whatever id was passed.
     */
    private TaggableObjectsService.TaggableObjectRef buildTorRefWithCorrectAppId(String projectKey, ITaggingService.TaggableType type, String id, String workspaceKey) {
        if (type != ITaggingService.TaggableType.PROJECT) {
            return new TaggableObjectsService.TaggableObjectRef(projectKey, type, id, workspaceKey);
        } else {
            return new TaggableObjectsService.TaggableObjectRef(projectKey, type, AppsService.buildApplicationId(projectKey), workspaceKey);
        }
    }

    private void handleWorkspaceCreatedOrChanged(WorkspaceEvent event) throws Exception {
        if (event.getWorkspaceKey() == null) {
            return;
        }
        final Workspace workspace;
        try (Transaction ignored = transactionService.beginRead()) {
            workspace = workspacesService.getRawWorkspaceUnsafe(event.getWorkspaceKey());
            if (workspace == null) {
                return;
            }
            indexWorkspace(workspace);
        }
        // A freshly created workspace has no stale objects. For other events, all objects are
        // reindexed one by one, including references, each with its own cache fill and its own
        // transaction.
        if (! (event instanceof WorkspaceCreatedEvent)) {
            // workspace is not new, maybe objects have been removed
            indexWorkspaceObjects(workspace, null, true, true);
        }
    }

    private void handleWorkspaceStoryChanged(WorkspaceDatastoryChangedEvent event) throws Exception {
        if (event.getWorkspaceKey() == null) {
            return;
        }
        try (Transaction ignored = transactionService.beginRead()) {
            Workspace workspace = workspacesService.getRawWorkspaceUnsafe(event.getWorkspaceKey());
            if (workspace == null) {
                return;
            }
            if (event.action != WorkspaceObjectChangedEvent.ActionCategory.REMOVED) {
                // Finds the workspace object holding the story with this id, and passes null when
                // no object holds it.
                indexStory(workspace,workspace.workspaceObjects.stream().filter(wo->wo.story != null && Objects.equals(wo.story.id, event.id)).findFirst().orElse(null) );
            } else {
                String objectKey = InternalDataCatalogHelper.objectKey(null, ITaggingService.TaggableType.WORKSPACE_STORY, event.id, event.getWorkspaceKey());
                deleteById(internalIndexManager, objectTypeFilterQuery(ITaggingService.TaggableType.WORKSPACE_STORY, "_type"), objectKey);
            }
            // The workspace entry is reindexed for additions and removals alike.
            indexWorkspace(workspace);
        }
    }

    /**
     * The workspace entry is removed first, then every entry stored under the workspace key.
     */
    private void handleWorkspaceDeleted(WorkspaceDeletedEvent event) throws IOException, InterruptedException {
        String objectKey = InternalDataCatalogHelper.objectKey(null, ITaggingService.TaggableType.WORKSPACE, event.getWorkspaceKey(), null);
        deleteById(internalIndexManager, objectTypeFilterQuery(ITaggingService.TaggableType.WORKSPACE, "_type"), objectKey);
        // remove all elements of the workspace if the workspace is removed
        deleteByQuery(internalIndexManager, storedWorkspaceQuery(event.getWorkspaceKey()));
    }


    /**
     * Indexes the objects of a workspace, logging and skipping the ones that fail.
     *
     * @param projects when from a full reindex, projects already opened
     */
    private void indexWorkspaceObjects(Workspace workspace, @Nullable List<SerializedProject> projects, boolean includeReferences, boolean fillCachePerObject) {
        // A null or empty object list indexes nothing.
        if (workspace.workspaceObjects == null || workspace.workspaceObjects.isEmpty()) {
            return;
        }
        for (Workspace.WorkspaceObject workspaceObject : workspace.workspaceObjects) {
            if (workspaceObject == null) {
                logger.warnV("Workspace object is null for workspace %s during reindexing of objects", workspace.workspaceKey);
                continue;
            }
            // A failing object is logged and skipped, so one bad object does not stop the rest.
            try {
                indexWorkspaceObject(workspace, workspaceObject, projects, includeReferences, fillCachePerObject);
            } catch (Exception e) {
                 logger.warnV(e, "Indexing workspace object failed: %s", workspaceObject.id);
            }
        }
    }

    /**
     * References are handled only when includeReferences is true, and apps are resolved from their
     * app id. Any other object is indexed as a link and/or a story. With fillCachePerObject false,
     * only apps found in the given projects list are indexed; references and non-app objects are
     * skipped.
     */
    private void indexWorkspaceObject(Workspace workspace, Workspace.WorkspaceObject workspaceObject, @Nullable List<SerializedProject> projects, boolean includeReferences, boolean fillCachePerObject) throws IOException {
        TaggableObjectsService.TaggableObjectRef tor = null;
        if (workspaceObject.reference != null) {
            if (!includeReferences) {
                return;
            }
            tor = new TaggableObjectsService.TaggableObjectRef(workspaceObject.reference, null);
        } else if (WorkspacesService.isApp(workspaceObject)) {
            String projectKey = AppsService.getProjectKey(workspaceObject.appId);
            tor = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.PROJECT, workspaceObject.appId);
        }
        if (tor == null) {
            // other type of workspace object : link or story
            if (workspaceObject.htmlLink != null) {
                // A non-blank custom name takes precedence over the link's own name.
                Workspace.HtmlLink htmlLink = new Workspace.HtmlLink(workspaceObject.id, StringUtils.defaultIfBlank(workspaceObject.customName, workspaceObject.htmlLink.name), workspaceObject.htmlLink.url, workspaceObject.htmlLink.description);
                indexWorkspaceLink(htmlLink, workspace);
            }
            if (workspaceObject.story != null) {
                indexStory(workspace, workspaceObject);
            }
            return;
        }
        // Errors here are logged and not rethrown, and the cache is cleared either way.
        if (fillCachePerObject) {
            try {
                this.cache.fillForObject_NT(tor);
                indexWorkspaceObject(workspace, tor, workspaceObject.customName);
            } catch (Exception e) {
                logger.error("Failed to reindex workspace object " + tor + " in workspace " + workspace.workspaceKey, e);
            } finally {
                this.cache.clear();
            }
        } else if (tor.type == ITaggingService.TaggableType.PROJECT && projects != null) {
            // using already opened project
            String projectKey = AppsService.getProjectKey(tor.id);
            // The first project whose key matches the app's project key is used. If none matches,
            // the app is skipped with a warning.
            SerializedProject project = projects.stream().filter(p -> p.projectKey.equals(projectKey)).findFirst().orElse(null);
            if (project == null) {
                logger.warnV("Indexing workspace object app, project not found: %s", projectKey);
                return;
            }
            AppManifest appManifest = appsService.getManifestFromProjectUnsafeWithId_T(projectKey);
            // The app ref uses the manifest id and this workspace's key.
            indexApp(appManifest, project, new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.PROJECT, appManifest.id, workspace.workspaceKey), workspace, workspaceObject.customName);
        }
    }

    private void indexWorkspaceObject(Workspace workspace, TaggableObjectsService.TaggableObjectRef reference, String customName) throws Exception {
        // Refs lacking a project key, id or type are skipped silently.
        if (reference == null || StringUtils.isBlank(reference.projectKey) || StringUtils.isBlank(reference.id) || reference.type == null) {
            return;
        }
        // The workspace-aware ref is used for apps and discussions, while plain taggable objects
        // are indexed with the reference as given.
        TaggableObjectsService.TaggableObjectRef workspaceAwareRef = buildTorRefWithCorrectAppId(reference.projectKey, reference.type, reference.id, reference.workspaceKey);
        try (Transaction t = transactionService.beginRead()) {
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWorkspaceObject")) {
                SerializedProject project = projectsService.getOrNullUnsafe(reference.projectKey);
                if (project == null) {
                    return;
                }
                if (reference.type != ITaggingService.TaggableType.PROJECT) {
                    indexTaggableObject(project, reference);
                } else {
                    AppManifest appManifest = appsService.getManifestFromProjectUnsafeWithId_T(reference.projectKey);
                    indexApp(appManifest, project, workspaceAwareRef, workspace, customName);
                }
                indexWorkspaceObjectDiscussions(workspace, workspaceAwareRef, project);
            }
        }
    }


    /**
     * A null project key is a no-op. The workspace list is read inside the transaction, and the
     * workspaces are queued after it closes.
     */
    private void reindexAllWorkspacesForProjectDebounced(String projectKey)
            throws IOException {
        if (projectKey == null) {
            return;
        }
        final List<Workspace> workspaces;
        try (Transaction ignored = transactionService.beginRead()) {
            workspaces = workspacesService.listAllWorkspaceForProject(projectKey);
        }
        for (Workspace workspace : workspaces) {
            indexWorkspaceDebounced(workspace.workspaceKey);
        }
    }
}
