/*
 * Stores each user's watch and star state on objects, enterprise assets and project folders
 * through InterestsInternalDB, and keeps those records in step with the rest of the server. init
 * registers pub/sub listeners that add a shallow watch when a user acts on an object, and that
 * delete rows when projects, apps, plugins, workspaces, users or project permissions change. Read
 * paths work out who is effectively watching an object, including watchers of dashboards tied to
 * an insight. They also attach a user's stored interest to lists and summaries through a composite
 * type/project/id key. App interests live under a normalized project key, so writes and
 * single-object reads pass keys through normalizeProjectKeyForInterest before reaching the store.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.discussions.DiscussionsCacheService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.InterestChangedEvent;
import com.daltetra.dip.server.notifications.backend.PluginChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectsPermissionsChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TimelineItemEvent;
import com.daltetra.dip.server.notifications.backend.UserChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceDeletedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceObjectChangedEvent;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.j2ts.annotations.UIModel;

import jakarta.annotation.PostConstruct;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service. Its collaborators are injected into fields, so they are usable only after
 * injection, and the listeners registered in init keep calling back into this instance.
 */
@Service
public class InterestsService {

    @Autowired
    private InterestsInternalDB dao;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuthCtxCreationService authCtxCreationService;

    @Autowired
    private EnrichmentService enrichmentService;

    @Autowired
    private DashboardsService dashboardsService;

    @Autowired
    private IPermissionsService permService;

    @Autowired
    private DiscussionsCacheService discussionsCacheService;

    @Autowired
    private WorkspacesService workspacesService;

    @Autowired
    private AppsService appsService;

    /**
     * Pairs an object exactly as passed in with the interest row that getObjectAndUserInterest_NT
     * reads for it from the store.
     */
    public static class TaggableObjectWithUserInterest {
        TaggableObjectsService.TaggableObject object;
        InterestsInternalDB.Interest interest;
    }

    /**
     * Only APP objects with a non-blank id get a new key; every other type, or a blank id, returns
     * projectKey unchanged, including null. Writes and single-object reads call this, so rows for
     * one app share a key whatever key the caller supplied.
     */
    private String normalizeProjectKeyForInterest(ITaggingService.TaggableType objectType, String projectKey, String objectId) {
        if (objectType == ITaggingService.TaggableType.APP && !StringUtils.isBlank(objectId)) {
            // Plugin apps are all stored under a shared pseudo project key
            projectKey = switch (AppsService.AppOrigin.fromAppId(objectId)) {
                // Project-origin apps take their key from the app id itself, so the projectKey
                // argument is ignored for them.
                case PROJECT -> AppsService.getProjectKey(objectId);
                case PLUGIN -> "$$$PLUGIN_APP$$$";
            };
        }
        return projectKey;
    }

    /**
     * Runs once after injection. Every listener below catches its own failures where the store is
     * involved and logs them, so a DB error does not propagate out of the listener.
     */
    @PostConstruct
    public void init() {
        logger.debug("Init interests service");

        // Any non-deletion timeline item makes its author a watcher of the object unless they
        // already have a stored watch state. Data collections are skipped, matching
        // getEffectiveWatchingUsers_NT, which never reports watchers for them.
        pubSub.subscribe("timeline-item", new DSSEventListener<TimelineItemEvent>() {
            @Override
            public void on(TimelineItemEvent evt) {
                if (evt.item.action.isDeletion()) return;
                if (ITaggingService.TaggableType.DATA_COLLECTION.equals(evt.item.objectType)) return;
                // The raw event project key goes in; addWatchIfNotExplicit_NT normalizes it for
                // the store and catches its own exceptions.
                addWatchIfNotExplicit_NT(evt.item.user, evt.item.objectType, evt.item.projectKey, evt.item.objectId, evt.item.workspaceKey);
            }
        });

        // The specific actions are tested before the generic isDeletion check. A project deletion
        // therefore removes every row in the project, and a manifest deletion is handled as an APP
        // row, rather than falling into the single-object delete.
        pubSub.subscribe("object-change", new DSSEventListener<TaggableObjectChangedEvent>() {
            @Override
            public void on(TaggableObjectChangedEvent evt) {
                try {
                    if (evt.action == TaggableObjectChangedEvent.ActionType.PROJECT_DELETE) {
                        dao.deleteForProject(evt.projectKey);
                    } else if (evt.action == TaggableObjectChangedEvent.ActionType.MANIFEST_DELETE) {
                        dao.deleteObject(ITaggingService.TaggableType.APP, evt.projectKey, evt.objectId);
                    } else if (evt.action == TaggableObjectChangedEvent.ActionType.RECIPE_RENAME) {
                        // A rename moves existing rows from the old id to the new one, so watches
                        // and stars survive the rename instead of being dropped.
                        dao.changeObjectId(evt.objectType, evt.projectKey, evt.objectId, evt.newObjectId);
                    } else if (evt.action.isDeletion()) {
                        dao.deleteObject(evt.objectType, evt.projectKey, evt.objectId);
                    }
                } catch (Exception e) {
                    logger.error("Failed to delete/rename object from interests db", e);
                }
            }
        });

        // Only DELETED is handled. Plugin apps all share the pseudo project key, so the event
        // cannot name rows directly. Instead, each plugin-app id that has interests is rechecked.
        // Example: rows exist for apps A and B, and the plugin providing B is removed, so only B
        // fails appStillExists and only B's rows are deleted.
        pubSub.subscribe("plugin-changed", new DSSEventListener<PluginChangedEvent>() {
            @Override
            public void on(PluginChangedEvent evt) {
                if (evt.action != PluginChangedEvent.ActionType.DELETED) {
                    return;
                }
                try {
                    for (String appId : dao.getAllInterestedAppIds("$$$PLUGIN_APP$$$")) {
                        if (!appsService.appStillExists("$$$PLUGIN_APP$$$", appId)) {
                            dao.deleteObject(ITaggingService.TaggableType.APP, "$$$PLUGIN_APP$$$", appId);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Failed to clean up app interests after plugin deletion", e);
                }
            }
        });

        pubSub.subscribe("workspace-deleted", new DSSEventListener<WorkspaceDeletedEvent>() {
            @Override
            public void on(WorkspaceDeletedEvent evt) {
                try {
                    dao.deleteForWorkspace(evt.workspaceKey);
                } catch (Exception e) {
                    logger.error("Failed to delete object from interests db", e);
                }
            }
        });

        // REMOVED and DELETED both drop the object's row in this workspace only; rows for the same
        // object elsewhere and all other actions are left alone.
        pubSub.subscribe("workspace-item-changed", new DSSEventListener<WorkspaceObjectChangedEvent>() {
            @Override
            public void on(WorkspaceObjectChangedEvent evt) {
                try {
                    if (evt.action == WorkspaceObjectChangedEvent.ActionCategory.REMOVED
                        || evt.action == WorkspaceObjectChangedEvent.ActionCategory.DELETED) {
                        dao.deleteObjectFromWorkspace(evt.objectType, evt.objectProjectKey, evt.objectId, evt.workspaceKey);
                    }
                } catch (Exception e) {
                    logger.error("Failed to delete object from interests db", e);
                }
            }
        });

        pubSub.subscribe("user-edited", new DSSEventListener<UserChangedEvent>() {
            @Override
            public void on(UserChangedEvent evt) {
                // Only deletions matter; other user edits leave interest rows untouched.
                if (evt.action == UserChangedEvent.ActionType.DELETED) {
                    try {
                        dao.deleteUser(evt.getUserLogin());
                    } catch (Exception e) {
                        logger.error("Failed to remove user from interests db", e);
                    }
                }
            }
        });

        // For each user in the permission diff, READ_CONF is rechecked on every affected project.
        // Projects where the check is false, throws, or cannot run because no AuthCtx could be
        // built are collected for deletion. Example: diff {alice:[P1,P2]}, alice keeps READ_CONF
        // only on P1, giving changes {alice:[P2]}, count 1, and one deleteUnauthorized call.
        pubSub.subscribe("project-permissions-changed", new DSSEventListener<ProjectsPermissionsChangedEvent>() {
            @Override
            public void on(ProjectsPermissionsChangedEvent evt) {
                Map<String, List<String>> changes = new HashMap<>();
                int count = 0;
                Map<String, Set<String>> projectKeysByUser = evt.diff.getProjectKeysByUser();
                for (String user : projectKeysByUser.keySet()) {
                    List<String> projectsWhereUserIsNotAnalystAnymore = new ArrayList<>();
                    // One read transaction per user covers both building the auth context and all
                    // of that user's privilege checks.
                    try (Transaction t = transactionService.beginRead()) {
                        AuthCtx u = null;
                        try {
                            // A null result or an exception leaves u null, and isStillAnalyst then
                            // stays false for every project of that user, so all of them are
                            // queued for deletion.
                            u = authCtxCreationService.createOrNull(user);
                        } catch (Exception e) {
                            logger.errorV(e, "Failed to create auth ctx for user %s", user);
                        }
                        for (String projectKey : projectKeysByUser.get(user)) {
                            boolean isStillAnalyst = false;
                            try {
                                if (u != null) {
                                    isStillAnalyst = permService.hasProjectPrivilege(u, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                                }
                            } catch (Exception e) {
                                logger.errorV(e, "Failed to get permission for user %s on project %s", user, projectKey);
                            }
                            if (!isStillAnalyst) {
                                count++;
                                projectsWhereUserIsNotAnalystAnymore.add(projectKey);
                            }
                        }
                    }
                    // Users are added even with an empty list, which is why count, not the map
                    // size, tells whether any deletion is due.
                    changes.put(user, projectsWhereUserIsNotAnalystAnymore);
                }
                // When every checked project still grants READ_CONF, count stays 0 and the store
                // is not called.
                if (!changes.isEmpty() && count > 0) {
                    logger.info("Deleting unauthorized interests: " + JSON.log(changes));
                    try {
                        dao.deleteUnauthorized(changes);
                    } catch (Exception e) {
                        logger.error("Failed to delete unauthorized interests", e);
                    }
                }
            }
        });

        logger.debug("Done init interests service");
    }

    /**
     * Straight pass-through to the store; exceptions propagate to the caller.
     */
    public Map<String, Map<TaggableObjectsService.TaggableObjectRef, InterestsInternalDB.RawInterest>> getAllWatches() throws Exception {
        return dao.getAllWatches();
    }

    /**
     * Users to notify about an object: direct watchers unconditionally, deep watchers only if they
     * still hold READ_CONF on projectKey, and for an insight the effective watchers of related
     * dashboards, minus ignoredUser. Any exception anywhere yields an empty set rather than a
     * partial one.
     */
    public Set<String> getEffectiveWatchingUsers_NT(ITaggingService.TaggableType objectType, String projectKey, String objectId,
                                                    String ignoredUser, String workspaceKey) {
        try {
            if (ITaggingService.TaggableType.DATA_COLLECTION.equals(objectType)) {
                return new HashSet<>();
            }

            InterestsInternalDB.WatchersResponse wresp = dao.getEffectiveWatchingUsers(objectType, projectKey, objectId, workspaceKey);

            // Sized for both lists, the largest the set can reach before dashboard watchers are
            // merged in.
            Set<String> users = new HashSet<>(wresp.direct.size() + wresp.deep.size());
            users.addAll(wresp.direct);

            List<TaggableObjectsService.TaggableObjectRef> dashboardRefs = new ArrayList<>();

            try (Transaction t = transactionService.beginRead()) {
                for (String user : wresp.deep) {
                    // A deep watcher who is also a direct watcher is already included, so the
                    // privilege check is skipped.
                    if (users.contains(user)) continue;

                    try {
                        AuthCtx authCtx = authCtxCreationService.createOrNull(user);
                        if (authCtx != null && permService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                            users.add(user);
                        }
                    } catch (Exception e) {
                        logger.error("Failed to get user permissions", e);
                    }
                }

                // Outside a workspace, dashboards come from the referencing-insight lookup. Inside
                // one, every DASHBOARD reference among the workspace objects is collected, without
                // comparing them to objectId.
                if (objectType == ITaggingService.TaggableType.INSIGHT) {
                    if (StringUtils.isBlank(workspaceKey)) {
                        List<Dashboard> dashboards = dashboardsService.findDashboardsReferencingInsight(projectKey, objectId);
                        for (Dashboard dashboard : dashboards) {
                            dashboardRefs.add(dashboard.getRef());
                        }
                    } else {
                        // A null workspace would throw on the next line, and the outer catch would
                        // then return an empty set.
                        Workspace workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
                        for (Workspace.WorkspaceObject object : workspace.workspaceObjects) {
                            if (object.reference != null && object.reference.type == ITaggingService.TaggableType.DASHBOARD) {
                                dashboardRefs.add(object.reference);
                            }
                        }
                    }
                }
            }

            // Runs after the read transaction is closed, so each recursive call opens its own.
            // Recursion is called with DASHBOARD, and only INSIGHT collects dashboards, so it is
            // at most one level deep. A failing recursive call contributes an empty set instead of
            // failing this one.
            for (TaggableObjectsService.TaggableObjectRef dashboardRef : dashboardRefs) {

                logger.info("Add users watching dashboard: " + dashboardRef.id +  " (" + dashboardRef.projectKey + "." + dashboardRef.workspaceKey + ")");
                users.addAll(getEffectiveWatchingUsers_NT(ITaggingService.TaggableType.DASHBOARD, dashboardRef.projectKey, dashboardRef.id, ignoredUser, dashboardRef.workspaceKey));
            }

            // A null ignoredUser removes nobody, since equals(null) is false for every user.
            Set<String> filteredUsers = new HashSet<>(users.size());
            for (String user : users) {
                if (!user.equals(ignoredUser)) {
                    filteredUsers.add(user);
                }
            }
            return filteredUsers;

        } catch (Exception e) {
            logger.error("Failed to get interested users for " + objectType + " " + projectKey + "." + objectId, e);
            return new HashSet<>();
        }
    }

    /**
     * Normalizes the key, stores the watch, then publishes an event only when the new state is
     * enabled, so disabling a watch is silent. The event is enriched inside a read transaction
     * before publishing, so listeners receive it with whatever enrichment added.
     */
    public InterestsInternalDB.Interest setWatch_NT(AuthCtx user, ITaggingService.TaggableType objectType, String projectKey, String objectId, String workspaceKey, InterestsInternalDB.Watching watch) throws Exception {
        projectKey = normalizeProjectKeyForInterest(objectType, projectKey, objectId);

        logger.info("Watch: " + user + " on " + objectType + " " +  projectKey + "." + objectId + "." + workspaceKey + ": " + watch);
        // collectionId is null here; only setStarToEnterpriseAsset_NT writes that column.
        dao.setWatch(user.getIdentifier(), objectType, projectKey, objectId, workspaceKey, null, watch);
        if (watch.enabled()) {
            InterestChangedEvent event = new InterestChangedEvent(user.getIdentifier(), objectType, projectKey, objectId, workspaceKey, true, false);
            try (Transaction t = transactionService.beginRead()) {
                enrichmentService.enrich(event);
            }
            pubSub.publish(event);
        }
        // Re-reads the row with the normalized key, so the caller gets the stored state after the
        // write rather than an echo of its arguments.
        return dao.getObjectAndUserInterest(user.getIdentifier(), objectType, projectKey, objectId, workspaceKey, null);
    }

    /**
     * Mirrors setWatch_NT, but the event's flag pair is reversed, and it is published only when a
     * star is added; unstarring publishes nothing.
     */
    public InterestsInternalDB.Interest setStar_NT(AuthCtx user, ITaggingService.TaggableType objectType, String projectKey, String objectId, String workspaceKey, boolean star) throws Exception {
        projectKey = normalizeProjectKeyForInterest(objectType, projectKey, objectId);

        logger.info("Star: " + user + " on " + objectType + " " +  projectKey + "." + objectId + "." + workspaceKey + ": " + star);
        dao.setStar(user.getIdentifier(), objectType, projectKey, objectId, workspaceKey, null, star);
        if (star) {
            InterestChangedEvent event = new InterestChangedEvent(user.getIdentifier(), objectType, projectKey, objectId, workspaceKey, false, true);
            try (Transaction t = transactionService.beginRead()) {
                enrichmentService.enrich(event);
            }
            pubSub.publish(event);
        }
        return dao.getObjectAndUserInterest(user.getIdentifier(), objectType, projectKey, objectId, workspaceKey, null);
    }

    /**
     * Enterprise assets are addressed by collectionId with null project and workspace keys. There
     * is no normalization and no event, and only SQLException is declared.
     */
    public InterestsInternalDB.Interest setStarToEnterpriseAsset_NT(AuthCtx user, ITaggingService.TaggableType objectType, String objectId, String collectionId, boolean star) throws SQLException {
        logger.info("Star: " + user + " on " + objectType +  " " + collectionId + "." + objectId + ": " + star);
        dao.setStar(user.getIdentifier(), objectType, null, objectId, null, collectionId, star);
        return dao.getObjectAndUserInterest(user.getIdentifier(), objectType, null, objectId, null, collectionId);
    }

    /**
     * Project folders are not taggable objects, so they go through the store's separate
     * non-taggable star path; nothing is returned or published.
     */
    public void setProjectFolderStar_NT(AuthCtx user, String projectFolderId, boolean star) throws Exception {
        logger.info("Star: " + user + " on folder " + projectFolderId + ": " + star);
        dao.setNonTaggableTypeStar(user.getIdentifier(), InterestsInternalDB.NonTaggableType.PROJECT_FOLDER, projectFolderId, star);
    }

    /**
     * Upgrades to SHALLOW only when the stored state is INO; any other stored value is kept
     * untouched, so repeated activity never overrides a watch state already set. Errors are logged
     * and swallowed, so callers in event listeners never see them.
     */
    public void addWatchIfNotExplicit_NT(String user, ITaggingService.TaggableType objectType, String projectKey, String objectId, String workspaceKey) {
        try {
            String interestProjectKey = normalizeProjectKeyForInterest(objectType, projectKey, objectId);
            InterestsInternalDB.Watching watching = dao.getWatching(user, objectType, interestProjectKey, objectId, workspaceKey, null);
            if (watching == InterestsInternalDB.Watching.INO) {
                dao.setWatch(user, objectType, interestProjectKey, objectId, workspaceKey, null, InterestsInternalDB.Watching.SHALLOW);
                // The cache receives the caller's project key, not the normalized one used for the
                // store.
                discussionsCacheService.watchChanged(user, projectKey, workspaceKey);
            }
        } catch (Exception e) {
            logger.error("Failed to add user interest", e);
        }
    }

    @UIModel
    public static class ProjectFoldersInterestsResponse {
        /**
         * Starts empty, so a failed load still returns a response with an empty list.
         */
        public List<InterestsInternalDB.NonTaggableObjectWithInterest> interests = new ArrayList<>();
    }

    /**
     * Lists the caller's project folder interests; any failure is logged and yields the empty
     * default.
     */
    public ProjectFoldersInterestsResponse getProjectFoldersUserInterests(AuthCtx authCtx) {
        ProjectFoldersInterestsResponse ret = new ProjectFoldersInterestsResponse();
        try {
            ret.interests = dao.getUserInterestsForNonTaggableType(authCtx.getIdentifier(), InterestsInternalDB.NonTaggableType.PROJECT_FOLDER);
        } catch (Exception e) {
            logger.error("Failed to get user project folders interests", e);
        }
        return ret;
    }

    /**
     * One page of interests. offset and pageSize echo the request, so the client can ask for the
     * next page.
     */
    @UIModel
    public static class InterestsResponse {
        public List<InterestsInternalDB.TaggableObjectRefWithInterest> interests = new ArrayList<>();
        public boolean hasMoreResults;
        public int offset;
        public int pageSize;
    }

    /**
     * A null filter means no restriction on type, project or workspace. On an exception, ret keeps
     * whatever fields were set before the failure, for example an unenriched list if enrichment
     * throws.
     */
    public InterestsResponse getUserInterests_NT(String user, int offset, TaggableObjectsService.TaggableObjectFilter filter, int limit, boolean starsOnly) {
        InterestsResponse ret = new InterestsResponse();
        try {
            ITaggingService.TaggableType type = filter != null ? filter.taggableType : null;
            String projectKey = filter != null ? filter.projectKey : null;
            String workspaceKey = filter != null ? filter.workspaceKey : null;
            List<InterestsInternalDB.TaggableObjectRefWithInterest> interests = dao.getUserInterests(user, limit, offset, type, projectKey, workspaceKey, starsOnly);
            // Counts as more whenever the page is full. Example: limit 20 with exactly 20 matching
            // rows reports true, and the next request returns an empty page.
            ret.hasMoreResults = interests.size() == limit;
            ret.offset = offset;
            ret.interests = interests;
            ret.pageSize = limit;
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authCtxCreationService.createOrNull(user);
                for (InterestsInternalDB.TaggableObjectRefWithInterest interest : interests) {
                    // Workspace-scoped rows need an AuthCtx. If createOrNull returned null, such a
                    // row fails the APP test and gets generic enrichment. APP rows take the app
                    // path even with a null AuthCtx.
                    if (authCtx != null && isWorkspaceScopedInterest(interest.objectType)) {
                        enrichWorkspaceScopedInterest(authCtx, interest);
                    } else if (interest.objectType == ITaggingService.TaggableType.APP) {
                        enrichAppInterest(authCtx, interest);
                    } else {
                        enrichmentService.enrich(interest);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to get user interests", e);
        }
        return ret;
    }

    /**
     * Adds app display data to one row, marking it with flags instead of throwing. A vanished app
     * has its row deleted from the store during this read. An app the user cannot see is only
     * flagged. Any exception, including one raised after partial enrichment, sets
     * failedToEnrichItem.
     */
    private void enrichAppInterest(@Nullable AuthCtx authCtx, InterestsInternalDB.TaggableObjectRefWithInterest interest) {
        try {
            if (!appsService.appStillExists(interest.projectKey, interest.objectId)) {
                dao.deleteObject(ITaggingService.TaggableType.APP, interest.projectKey, interest.objectId);
                // Both flags are set so the client can tell a missing app from one that exists but
                // could not be enriched.
                interest.details.addProperty("itemNotFound", true);
                interest.details.addProperty("failedToEnrichItem", true);
                return;
            }
            // authCtx may be null here and is passed through to the visibility check as is.
            if (!appsService.isAppVisibleToUser(authCtx, interest.projectKey, interest.objectId)) {
                interest.details.addProperty("itemNotFound", true);
                interest.details.addProperty("failedToEnrichItem", true);
                return;
            }

            enrichmentService.enrich(interest);
            AppManifest manifest = appsService.getAppTemplateManifest_T(interest.objectId);
            AppsService.AppImageInfo imageInfo = appsService.getAppImageInfo(manifest);
            interest.details.addProperty("isAppImg", imageInfo.isAppImg);
            interest.details.addProperty("objectImgHash", imageInfo.objectImgHash);
            interest.details.addProperty("imgColor", imageInfo.imgColor);
            interest.details.addProperty("defaultImgColor", imageInfo.defaultImgColor);
            interest.details.addProperty("showInitials", imageInfo.showInitials);
            if (AppsService.AppOrigin.fromAppId(interest.objectId) == AppsService.AppOrigin.PROJECT) {
                // Falls back to deriving the key from the app id when the stored row has a blank
                // project key.
                String projectKey = StringUtils.isNotBlank(interest.projectKey) ? interest.projectKey : AppsService.getProjectKey(interest.objectId);
                interest.details.add("tags", JSON.gson().toJsonTree(appsService.getAppTemplateManifestForProject_T(projectKey).tags));
            }
        } catch (Exception e) {
            logger.infoV("Failed to enrich app interest <%s> %s", interest.objectId, ExceptionUtils.getMessageWithCauses(e));
            interest.details.addProperty("failedToEnrichItem", true);
        }
    }

    /**
     * Fills display fields from the workspace object rather than from enrichmentService. A missing
     * workspace or object is flagged as not found, and every other failure only as not enriched.
     */
    private void enrichWorkspaceScopedInterest(AuthCtx authCtx, InterestsInternalDB.TaggableObjectRefWithInterest interest) {
        try {
            Workspace workspace = workspacesService.getRawWorkspaceUnsafe(interest.workspaceKey);
            Workspace.WorkspaceObject workspaceObject = workspace == null ? null : WorkspacesService.findObjectWithId(workspace, interest.objectId);
            if (workspaceObject == null) {
                interest.details.addProperty("itemNotFound", true);
                interest.details.addProperty("failedToEnrichItem", true);
                return;
            }
            workspacesService.enrichWorkspaceObject(authCtx, workspace.workspaceKey, workspaceObject);
            // Falls back to the object id when no display name was set, so the client always has a
            // label.
            interest.details.addProperty("objectDisplayName", workspaceObject.displayName != null ? workspaceObject.displayName : workspaceObject.id);
            if (workspaceObject.appId != null) {
                interest.details.addProperty("appId", workspaceObject.appId);
                interest.details.addProperty("isAppImg", workspaceObject.isAppImg);
                interest.details.addProperty("imgColor", workspaceObject.appImgColor);
                interest.details.addProperty("showInitials", workspaceObject.appShowInitials);
            }
            if (workspaceObject.htmlLink != null) {
                interest.details.addProperty("url", workspaceObject.htmlLink.url);
            }
            if (workspaceObject.story != null) {
                interest.details.addProperty("storyId", workspaceObject.story.id);
            }
            if (workspaceObject.shortDesc != null) {
                interest.details.addProperty("shortDesc", workspaceObject.shortDesc);
            }
            if (workspaceObject.workspaceTags != null) {
                interest.details.add("tags", JSON.gson().toJsonTree(workspaceObject.workspaceTags));
            }
        } catch (Exception e) {
            logger.infoV("Failed to enrich workspace-scoped interest <%s.%s> %s", interest.workspaceKey, interest.objectId, ExceptionUtils.getMessageWithCauses(e));
            interest.details.addProperty("failedToEnrichItem", true);
        }
    }

    /**
     * Exactly these three types take the workspace enrichment path in getUserInterests_NT.
     */
    private boolean isWorkspaceScopedInterest(ITaggingService.TaggableType type) {
        return type == ITaggingService.TaggableType.WORKSPACE_LINK
            || type == ITaggingService.TaggableType.WORKSPACE_APP
            || type == ITaggingService.TaggableType.WORKSPACE_STORY;
    }

    /**
     * Integer.MAX_VALUE with offset 0 returns every row for the project, stars and watches alike;
     * on error it returns an immutable empty list.
     */
    public List<InterestsInternalDB.TaggableObjectRefWithInterest> getUserInterestsForProject_NT(String user, String projectKey) {
        try {
            return dao.getUserInterests(user, Integer.MAX_VALUE, 0, null, projectKey, null, false);
        } catch (Exception e) {
            logger.error("Failed to get user interests", e);
            return Collections.emptyList();
        }
    }

    /**
     * Same as the project variant but filtered on workspace; errors give an immutable empty list.
     */
    public List<InterestsInternalDB.TaggableObjectRefWithInterest> getUserInterestsForWorkspace_NT(String user, String workspaceKey) {
        try {
            return dao.getUserInterests(user, Integer.MAX_VALUE, 0, null, null, workspaceKey, false);
        } catch (Exception e) {
            logger.error("Failed to get user interests", e);
            return Collections.emptyList();
        }
    }

    /**
     * Matching key for a stored row, built from the same three parts that list items are keyed on.
     */
    private String key(InterestsInternalDB.TaggableObjectRefWithInterest object) {
        return key(object.objectType, object.projectKey, object.objectId);
    }

    /**
     * Composite string joined with "$$$". Example: INSIGHT, P1, chart1 gives
     * "INSIGHT$$$P1$$$chart1". A null part becomes the text "null", so two null project keys still
     * match.
     */
    private String key(ITaggingService.TaggableType objectType, String projectKey, String objectId) {
        return objectType + "$$$" + projectKey + "$$$" + objectId;
    }

    /**
     * Makes a single store query, using the type of the first item for every item. Items of
     * another type never match because the type is part of the key. Items without a match keep
     * their current interest. Errors are logged and the list stays partly enriched.
     */
    public void enrichListItems(String user, String projectKey, List<? extends TaggableObjectsService.TaggableListItem> heads) {
        if (heads == null || heads.isEmpty()) return;
        try {
            Map<String, InterestsInternalDB.Interest> interestsMap = new HashMap<>();
            ITaggingService.TaggableType type = heads.get(0).getTaggableType();
            for (InterestsInternalDB.TaggableObjectRefWithInterest object : dao.getUserInterestsForProjectAndType(user, type, projectKey)) {
                interestsMap.put(key(object), object);
            }
            for (TaggableObjectsService.TaggableListItem head : heads) {
                String key = key(head.getTaggableType(), head.projectKey, head.id);
                if (interestsMap.containsKey(key)) {
                    head.interest = interestsMap.get(key);
                }
            }
        } catch (Exception t) {
            logger.info("Failed to enrich with user interests", t);
        }
    }

    /**
     * Same matching as enrichListItems: one query for the first item's type, with keys built from
     * type, projectKey and id.
     */
    public void enrichHeads(String user, String projectKey, List<? extends TaggableObjectsService.TaggableListItem> heads) {
        if (heads == null || heads.isEmpty()) return;
        try {
            Map<String, InterestsInternalDB.Interest> interestsMap = new HashMap<>();
            ITaggingService.TaggableType type = heads.get(0).getTaggableType();
            for (InterestsInternalDB.TaggableObjectRefWithInterest object : dao.getUserInterestsForProjectAndType(user, type, projectKey)) {
                interestsMap.put(key(object), object);
            }
            for (TaggableObjectsService.TaggableListItem head : heads) {
                String key = key(head.getTaggableType(), head.projectKey, head.id);
                if (interestsMap.containsKey(key)) {
                    head.interest = interestsMap.get(key);
                }
            }
        } catch (Exception t) {
            logger.info("Failed to enrich with user interests", t);
        }
    }

    /**
     * Same matching as enrichListItems, but reading type, project key and id through each
     * summary's object getters.
     */
    public void enrichSummaries(String user, String projectKey, List<? extends TaggableObjectsService.TaggableObjectSummary> summaries) {
        if (summaries == null || summaries.isEmpty()) return;
        try {
            Map<String, InterestsInternalDB.Interest> interestsMap = new HashMap<>();
            ITaggingService.TaggableType type = summaries.get(0).object.getTaggableType();
            for (InterestsInternalDB.TaggableObjectRefWithInterest object : dao.getUserInterestsForProjectAndType(user, type, projectKey)) {
                interestsMap.put(key(object), object);
            }
            for (TaggableObjectsService.TaggableObjectSummary summary : summaries) {
                String key = key(summary.object.getTaggableType(), summary.object.getProjectKey(), summary.object.getId());
                if (interestsMap.containsKey(key)) {
                    summary.interest = interestsMap.get(key);
                }
            }
        } catch (Exception t) {
            logger.info("Failed to enrich with user interests", t);
        }
    }

    /**
     * Pass-through to the store; exceptions propagate to the caller.
     */
    public List<String> getUsersWithStar_NT(ITaggingService.TaggableType objectType, String projectKey, String objectId, String workspaceKey) throws Exception {
        return dao.getUsersWithStar(objectType, projectKey, objectId, workspaceKey);
    }

    /**
     * Looks up by the object's own type and id with a normalized project key. Workspace and
     * collection keys are null, so only project-level rows can match.
     */
    public TaggableObjectWithUserInterest getObjectAndUserInterest_NT(AuthCtx authCtx, TaggableObjectsService.TaggableObject object) throws Exception {
        TaggableObjectWithUserInterest ret = new TaggableObjectWithUserInterest();
        ret.object = object;
        ret.interest = dao.getObjectAndUserInterest(authCtx.getIdentifier(), object.getTaggableType(),
                normalizeProjectKeyForInterest(object.getTaggableType(), object.getProjectKey(), object.getId()),
                object.getId(), null, null);
        return ret;
    }

    /**
     * Same lookup for a bare reference, with an optional workspace key; SQL failures propagate.
     */
    public InterestsInternalDB.Interest getObjectAndUserInterest_NT(AuthCtx authCtx,
                                                ITaggingService.TaggableType objectType, String projectKey, String objectId,
                                                String workspaceKey) throws SQLException {
        return dao.getObjectAndUserInterest(authCtx.getIdentifier(), objectType,
                normalizeProjectKeyForInterest(objectType, projectKey, objectId), objectId, workspaceKey, null);
    }

    /**
     * Any exception is logged at info and turned into null, so callers must handle a null interest
     * whether the row is missing or the lookup failed.
     */
    public InterestsInternalDB.Interest getObjectAndUserInterest_noFail(AuthCtx authCtx, TaggableObjectsService.TaggableObject object) throws Exception {
        try {
            return dao.getObjectAndUserInterest(authCtx.getIdentifier(), object.getTaggableType(),
                    normalizeProjectKeyForInterest(object.getTaggableType(), object.getProjectKey(), object.getId()),
                    object.getId(), null, null);
        } catch (Exception e) {
            logger.info("Failed to get interests: " + ExceptionUtils.getMessageWithCauses(e));
            return null;
        }
    }

    /**
     * Workspace-aware version of the lookup that returns null on any failure, with the same
     * normalization as the other lookups.
     */
    public InterestsInternalDB.Interest getObjectAndUserInterest_noFail(AuthCtx authCtx,
                                                    ITaggingService.TaggableType objectType, String projectKey, String objectId,
                                                    String workspaceKey) throws Exception {
        try {
            return dao.getObjectAndUserInterest(authCtx.getIdentifier(), objectType,
                    normalizeProjectKeyForInterest(objectType, projectKey, objectId), objectId, workspaceKey, null);
        } catch (Exception e) {
            logger.info("Failed to get interests: " + ExceptionUtils.getMessageWithCauses(e));
            return null;
        }
    }

    /**
     * Delegates with a null workspace key, so only project-level rows match.
     */
    public InterestsInternalDB.Interest getObjectAndUserInterest_noFail(AuthCtx authCtx,
                                                    ITaggingService.TaggableType objectType, String projectKey, String objectId) throws Exception {
        return getObjectAndUserInterest_noFail(authCtx, objectType, projectKey, objectId, null);
    }

    /**
     * Static, so it is set when the class loads, before init logs its first message.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.interest");
}
