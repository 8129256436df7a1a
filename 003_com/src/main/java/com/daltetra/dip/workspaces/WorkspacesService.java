/*
 * Manages workspaces, which are shared collections of objects and a permission list saying who may
 * read, write or administer them. The objects are references to project dashboards, datasets, web
 * apps and articles, application entries, HTML links and data stories. Writes normalize tags and
 * permissions, then save through the workspaces DAO; each change becomes a notification event
 * queued with publishAfterTransaction. Reads can enrich the stored workspace with the caller's
 * effective privileges and with names, thumbnails and metadata fetched from the referenced
 * objects. Handlers registered at startup remove application entries when their plugin or project
 * application is deleted. Data story methods assert that no transaction is attached, so callers
 * must invoke them outside one.
 */
package com.daltetra.dip.workspaces;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.ProjectDashboardAuthorizations;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.ImagesDAO;
import com.daltetra.dip.dao.InterestsInternalDB.Interest;
import com.daltetra.dip.dashboards.DashboardsDAO;
import com.daltetra.dip.dashboards.export.DashboardsExportService;
import com.daltetra.dip.dashboards.export.DashboardsScreenshotsService;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.datastory.DatastoryIntegrationService;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projects.apps.AppsService.AppTemplatePageData;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.BasePermissions.PermissionItem;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IWorkspacePermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.Privileges.WorkspaceLevelPrivilegeType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.backend.PluginChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ProjectEditSubtype;
import com.daltetra.dip.server.notifications.backend.WorkspaceCreatedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceDatastoryChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceDeletedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceInvitationChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceLinkChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceMembershipChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceObjectChangedEvent.ActionCategory;
import com.daltetra.dip.server.notifications.backend.WorkspaceReloadNeededEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceUpdatedEvent;
import com.daltetra.dip.server.notifications.emails.AbstractInviteEmailSendService.InvitationEmailStatus;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ImageService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.ObjectBuild;
import com.daltetra.dip.server.services.ShortTaskExecutor;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TaggingService.TagInfo;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.stories.dao.StoriesDashboardsDAO;
import com.daltetra.dip.stories.model.StoriesDashboard;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DataUrlUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dip.webapps.export.WebAppScreenshotsService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.workspaces.Workspace.HtmlLink;
import com.daltetra.dip.workspaces.Workspace.Story;
import com.daltetra.dip.workspaces.Workspace.ThumbnailMode;
import com.daltetra.dip.workspaces.Workspace.WorkspaceObject;
import com.daltetra.dip.workspaces.Workspace.WorkspaceObjectMetadata;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.collect.HashMultimap;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableList;
import com.daltetra.dss.shadelib.com.google.common.collect.Multimap;
import com.daltetra.dss.shadelib.com.google.common.io.BaseEncoding;
import com.daltetra.dss.shadelib.com.google.common.io.ByteStreams;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class WorkspacesService {

    /**
     * Project key used for app and link entries, which belong to no project. It goes into change
     * events and interest lookups so those calls still receive a project key alongside the entry's
     * own id.
     */
    private static final String WORKSPACE_OBJECT_FAKE_PROJECT_KEY = "$$$WORKSPACE_OBJECT$$$";
    /**
     * Palette used by createWorkspace when the caller gives no color or one not starting with '#'.
     * The index depends only on the workspace key's hash, so the same key always gets the same
     * entry of these seven.
     */
    private static final String[] WORKSPACE_STOCK_COLORS = new String[] { "#540d6e", "#ee4266", "#ffd23f", "#3bceac", "#43aa8b", "#118ab2", "#073b4c" };

    @Autowired private WorkspacesDAO workspacesDAO;
    @Autowired private DashboardsDAO dashboardsDAO;
    @Autowired private InsightsDAO insightsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private WebAppsDAO webAppsDAO;
    @Autowired private ArticlesDAO articlesDAO;
    @Autowired private StoriesDashboardsDAO storiesDashboardsDAO;

    @Autowired private PubSubService pubSub;
    @Autowired private TransactionService transactionService;
    @Autowired private IWorkspacePermissionsService permissionsService;
    @Autowired private AuthCtxCreationService authCtxCreationService;
    @Autowired private AppsService appsService;
    @Autowired private InterestsService interestsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private ImagesDAO imagesDAO;
    @Autowired private ImageService imageService;
    @Autowired private UsersService usersService;
    @Autowired private DiscussionsService discussionsService;
    @Autowired private TaggingService taggingService;
    @Autowired private DatastoryIntegrationService dataStoryService;
    @Autowired private ReadOnlyJobsInternalDB jobsDBService;
    /**
     * Injected lazily, so Spring hands in a proxy and the timelines service is only resolved when
     * the last-modified-by-me lookup first uses it.
     */
    @Autowired @Lazy private TimelinesService timelinesService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private GeneralSettingsService generalSettingsService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private DashboardsExportService dashboardsExportService;
    @Autowired private DashboardsScreenshotsService dashboardsScreenshotsService;
    @Autowired private WebAppScreenshotsService webAppScreenshotsService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;

    private final static DKULogger logger = DKULogger.getLogger("dku.workspaces");

    /**
     * Registers two pub/sub handlers once injection is done. Each handler opens its own write
     * transaction and passes that transaction's user as the actor. Any exception is logged and
     * swallowed, so a failed cleanup never propagates to the publisher.
     */
    @PostConstruct
    public void init() {
        // When a plugin is deleted, cleanup all workspace references for its apps
        pubSub.subscribe("plugin-changed",
            event -> {
                PluginChangedEvent evt = (PluginChangedEvent) event;
                // Only plugin deletions that carry at least one app id are handled. Any other
                // action, or a null or empty app id list, is ignored.
                if (evt.action == PluginChangedEvent.ActionType.DELETED && evt.appIds != null && !evt.appIds.isEmpty()) {
                    try(RWTransaction transaction = transactionService.beginWriteAsDSS()) {
                        for (String appId : evt.appIds) {
                            notifyApplicationDeleted(transaction.getUser(), appId);
                        }
                        // The commit runs once, after every app id has been processed. An
                        // exception for any single app id jumps to the catch, so the commit is
                        // skipped for the whole batch.
                        transaction.commitV("Cleaned up workspace app references for plugin '%s'", evt.pluginId);
                    } catch (Exception e) {
                        logger.errorV(e, "Failed to remove workspace app references for plugin %s", evt.pluginId);
                    }
                }
        });
        // When a project app is deleted, cleanup any workspace references
        pubSub.subscribe("object-change",
            event -> {
                TaggableObjectChangedEvent evt = (TaggableObjectChangedEvent) event;
                // Reacts only to a manifest deletion on a project. The project's object id is
                // passed as-is, and listAllWorkspacesContainingApp turns a plain project key into
                // the project's application id.
                if (evt.action == ActionType.MANIFEST_DELETE && evt.objectType == TaggableType.PROJECT) {
                    try(RWTransaction transaction = transactionService.beginWriteAsDSS()) {
                        notifyApplicationDeleted(transaction.getUser(), evt.objectId);
                        transaction.commitV("Cleaned up workspace app references for project application '%s'", evt.objectId);
                    } catch (Exception e) {
                        logger.errorV(e, "Failed to remove workspace app references for project application %s", evt.objectId);
                    }
                }
        });
    }

    /**
     * Requires one or more ASCII letters, digits or underscores and nothing else: "MY_WS1" passes,
     * while "my-ws" and "" fail. A null key throws NullPointerException because matches is called
     * on it.
     */
    public static boolean isValidWorkspaceKey(String workspaceKey) {
        return workspaceKey.matches("^[A-Za-z0-9_]+$");
    }

    /**
     * Requires the PROJECT_ prefix followed by at least one more character. A bare "PROJECT_", a
     * PLUGIN_ id, a blank appId or a null object all return false.
     */
    public static boolean isProjectApp(WorkspaceObject workspaceObject) {
        return workspaceObject != null
            && StringUtils.isNotBlank(workspaceObject.appId)
            && workspaceObject.appId.startsWith("PROJECT_")
            && workspaceObject.appId.length() > "PROJECT_".length();
    }

    // *** Workspaces
    public List<String> listWorkspaceKeys() throws IOException {
        return workspacesDAO.listWorkspaceKeys();
    }

    public List<Workspace> listWorkspaces() throws IOException {
        return workspacesDAO.listWorkspaces();
    }
    
    /**
     * Drops every permission entry for the group from every workspace, and resaves only the
     * workspaces that actually changed. Saving goes through saveAndCheckPermissions, so the
     * at-least-one-admin rule still applies. A workspace whose only admin entry was this group
     * throws there, which ends the loop with earlier workspaces already passed to save.
     */
    public void removeGroupFromPermissions_Uncheck(String groupName, AuthCtx user) throws IOException, DKUSecurityException {
        for (Workspace workspace : listWorkspaces()) {
            boolean permissionsChanged = workspace.permissions.removeIf(permission ->  permission != null && groupName.equals(permission.group));
            if (permissionsChanged) {
                saveAndCheckPermissions(user, workspace);
            }
        }
    }

    public List<Workspace> listWorkspacesUnsafe() throws IOException {
        return workspacesDAO.listWorkspacesUnsafe();
    }

    public List<Workspace> listAccessibleWorkspacesUnsafe(AuthCtx authCtx) throws IOException {
        return listAccessibleWorkspacesUnsafe(authCtx, Privileges.WorkspaceLevelPrivilegeType.READ);
    }

    /**
     * Filters the full list by the requested privilege, one workspace at a time. A security
     * exception for one workspace is logged and that workspace is left out rather than failing the
     * whole listing.
     */
    public List<Workspace> listAccessibleWorkspacesUnsafe(AuthCtx authCtx, Privileges.WorkspaceLevelPrivilegeType accessLevel) throws IOException {
        Preconditions.checkNotNull(accessLevel, "accessLevel");
        return listWorkspacesUnsafe().stream().filter(wks -> {
            try {
                return permissionsService.hasWorkspacePrivileges(authCtx, wks, accessLevel);
            } catch (DKUSecurityException e) {
                logger.errorV(e, "Ignoring workspace %s as we failed to retrieve the configured permissions", wks.workspaceKey);
                return false;
            }
        }).collect(Collectors.toList());
    }

    public void checkPerm(AuthCtx authCtx, String workspaceKey, Privileges.WorkspaceLevelPrivilegeType ... privileges) throws DKUSecurityException {
        permissionsService.checkWorkspacePrivileges(authCtx, workspaceKey, privileges);
    }
    
    public boolean hasPerm(AuthCtx authCtx, String workspaceKey, Privileges.WorkspaceLevelPrivilegeType ... privileges) throws DKUSecurityException {
        return permissionsService.hasWorkspacePrivileges(authCtx, workspaceKey, privileges);
    }

    public Workspace getWorkspace(AuthCtx authCtx, String workspaceKey) throws IOException {
        return getWorkspace(authCtx, workspaceKey, true, true);
    }

    /**
     * A missing workspace comes back as null, because enrichWorkspace passes null through
     * untouched.
     */
    public Workspace getWorkspace(AuthCtx authCtx, String workspaceKey, boolean enrichPermissions, boolean enrichObjects) throws IOException {
        return enrichWorkspace(authCtx, workspacesDAO.getOrNull(workspaceKey), enrichPermissions, enrichObjects);
    }

    public Workspace getRawWorkspaceUnsafe(String workspaceKey) throws IOException {
        return workspacesDAO.getOrNullUnsafe(workspaceKey);
    }

    public Workspace getMandatoryWorkspace(String workspaceKey) throws IOException {
        return workspacesDAO.getMandatory(workspaceKey);
    }

    public boolean hasWorkspace(String workspaceKey) throws IOException {
        return workspacesDAO.getOrNull(workspaceKey) != null;
    }

    /**
     * Fills in defaults, makes the caller an admin, assigns object ids and rebuilds the tag
     * registry before saving. The create event is queued before the save call. Because nothing is
     * stored under the key yet, publishChangeEvents emits only invitation events for pending
     * emails; no object, membership or update events are produced.
     */
    public void createWorkspace(AuthCtx user, Workspace workspace) throws IOException, DKUSecurityException {
        Preconditions.checkNotNull(workspace, "workspace cannot be null");
        Preconditions.checkArgument(!StringUtils.isBlank(workspace.workspaceKey), "workspaceKey cannot be null or empty");
        // Duplicate keys are rejected here with IllegalArgumentException. The key's format is not
        // checked here; isValidWorkspaceKey is a separate call.
        Preconditions.checkArgument(!hasWorkspace(workspace.workspaceKey), "A workspace with the specified key already exists.");

        if (StringUtils.isBlank(workspace.shortDesc)) {
            // The caller's public display name is preferred. An auth context with no associated
            // user falls back to its raw identifier.
            String userDisplayName = user.getAssociatedDSSUser() != null
                ? usersService.getPublicUser(user.getAssociatedDSSUser()).displayName
                : user.getIdentifier();

            workspace.shortDesc = ProjectsService.generateDefaultDescription(
                "workspace", workspace.getDisplayName(), userDisplayName);
        }
        if (StringUtils.isBlank(workspace.color) || !workspace.color.startsWith("#")) {
            // Example: a key whose hashCode is -10 gives -10 % 7 = -3, abs gives 3, so the fourth
            // palette entry is used. Taking the remainder before Math.abs keeps the index within
            // 0..6 even for Integer.MIN_VALUE.
            workspace.color = WORKSPACE_STOCK_COLORS[Math.abs(workspace.workspaceKey.hashCode() % WORKSPACE_STOCK_COLORS.length)];
        }
        if (workspace.permissions == null) {
            workspace.permissions = new ArrayList<>();
        }

        String userId = user.getIdentifier();
        // isAdmin only looks at the first entry naming this user. If that entry exists but is not
        // admin, a second full-rights entry is appended, and squashPermissions later merges the
        // two into one admin entry.
        if (!isAdmin(userId, workspace)) {
            workspace.permissions.add(BasePermissions.PermissionItem.ofUser(userId, true, true, true));
        }

        // Every incoming object gets a new id, so ids supplied by the caller are overwritten.
        // Story objects take their story id; all others get a fresh generated key.
        if (workspace.workspaceObjects != null) {
            for (WorkspaceObject workspaceObject : workspace.workspaceObjects) {
                workspaceObject.id = generateWorkspaceObjectId(workspaceObject);
            }
            workspace.workspaceObjectTags = getUpdatedWorkspaceTags(workspace);
        }
        pubSub.publishAfterTransaction(buildCreateEvent(user, workspace));
        saveAndCheckPermissions(user, workspace);
    }
    
    /**
     * Rejects any entry for the "$$ALL_USERS$$" group when the general settings restrict user and
     * group visibility. It only inspects the incoming permissions, not the stored ones.
     */
    public void checkAllUserGroupCanBeAdded(Workspace workspace) throws IOException, DKUSecurityException {
        GeneralSettings gs = generalSettingsDAO.getUnsafe();
        if (workspace.permissions.stream().anyMatch(p -> StringUtils.isNotBlank(p.group) && p.group.equals("$$ALL_USERS$$")) && gs.security.restrictUsersAndGroupsVisibility) {
            throw new DKUSecurityException("You cannot add the 'All users' group due to the general settings of your instance.");
        }
    }
    
    /**
     * The workspace must already exist. Tag renames and deletions requested through
     * workspaceObjectTags are applied to the objects before permissions are checked and the
     * workspace is saved.
     */
    public void updateWorkspace(AuthCtx authCtx, Workspace workspace) throws IOException, DKUSecurityException {
        Preconditions.checkNotNull(workspace, "workspace cannot be null");
        Preconditions.checkArgument(!StringUtils.isBlank(workspace.workspaceKey), "workspaceKey cannot be null or empty");
        Preconditions.checkArgument(hasWorkspace(workspace.workspaceKey), "Workspace does not exists.");
        updateWorkspaceTagsAndUsage(workspace);
        saveAndCheckPermissions(authCtx, workspace);
    }

    /**
     * The order of steps matters. Pending emails are converted to logins before squashing, so an
     * invitation that matches an existing user merges with that user's entry. Previous email
     * statuses are carried over before the squash picks one status per entry. Events are computed
     * before save, because publishChangeEvents diffs against the stored version that save
     * overwrites.
     */
    public void saveAndCheckPermissions(AuthCtx authCtx, Workspace workspace) throws IOException, DKUSecurityException {
        checkAllUserGroupCanBeAdded(workspace);
        // Try converting any workspace permissions that use pendingUserEmail to use user login if it matches an existing user.
        convertWorkspacePendingUserEmailPermissionsIfMatchingUser(workspace);
        // Check for existing emails that might have been sent before
        resolveInvitationEmailStatuses(workspace);
        workspace.permissions = squashPermissions(workspace.permissions);
        // Only an entry naming a user or group counts. A workspace whose sole admin entry is a
        // pending email invitation is rejected with an ApplicativeException.
        if (workspace.permissions.stream().noneMatch(permission -> (permission.user != null || permission.group != null) && permission.admin)) {
            throw new ApplicativeException("Configuration error", "A workspace must have at least one administrator.");
        }
        publishChangeEvents(authCtx, workspace);
        workspacesDAO.save(workspace);
    }

    /**
     * Deletes the stored workspace, then all of its images, then queues the delete event. A blank
     * or unknown key is rejected before anything is removed.
     */
    public void deleteWorkspace(String workspaceKey) throws IOException {
        Preconditions.checkArgument(!StringUtils.isBlank(workspaceKey), "workspaceKey cannot be null or empty");
        Preconditions.checkArgument(hasWorkspace(workspaceKey), "Workspace does not exists.");
        workspacesDAO.delete(workspaceKey);
        imageService.deleteAllWorkspaceImages(workspaceKey);
        pubSub.publishAfterTransaction(buildDeleteEvent(workspaceKey));
    }

    // *** Individual objects
    public WorkspaceObject getWorkspaceObjectMandatory(AuthCtx authCtx, String workspaceKey, WorkspaceObject objectKey) throws Exception {
        Workspace workspace = workspacesDAO.getMandatory(workspaceKey);
        // indexOf matches through WorkspaceObject.equals, not by id. The stored instance, not the
        // argument, is then access-checked and enriched in place.
        int index = workspace.workspaceObjects.indexOf(objectKey);
        if (index < 0) {
            throw new NotFoundException("Object does not exist in the workspace");
        }
        WorkspaceObject workspaceObject = workspace.workspaceObjects.get(index);
        checkWorkspaceObjectAccess(authCtx, workspaceObject);
        enrichWorkspaceObject(authCtx, workspaceKey, workspaceObject);
        return workspaceObject;
    }

    public void checkWorkspaceObjectAccess(AuthCtx authCtx, Workspace workspace, String objectId) throws Exception {
        WorkspaceObject workspaceObject = findObjectWithId(workspace, objectId);
        if (workspaceObject == null) {
            throw new NotFoundException("Object does not exist in the workspace");
        }
        checkWorkspaceObjectAccess(authCtx, workspaceObject);
    }

    /**
     * Only app entries carry a check, namely the app instantiate permission. References, links and
     * stories pass without any check here.
     */
    private void checkWorkspaceObjectAccess(AuthCtx authCtx, WorkspaceObject workspaceObject) throws Exception {
        if (workspaceObject.appId != null) {
            appsService.checkAppInstantiatePerm_T(authCtx, workspaceObject.appId);
        }
    }

    public String addObject(AuthCtx authCtx, String workspaceKey, WorkspaceObject workspaceObject) throws Exception {
        // Options are null here, so the defaults apply and source tags are not copied. The single
        // returned id is either the new id or the id of an equal object already present.
        return addObjects(authCtx, workspaceKey, Collections.singletonList(workspaceObject), null).get(0);
    }

    public List<String> addObjects(AuthCtx authCtx, String workspaceKey, List<WorkspaceObject> workspaceObjects, AddObjectsOptions options) throws Exception {
        return addObjects(authCtx, workspacesDAO.getMandatory(workspaceKey), workspaceObjects, options);
    }
    
    /**
     * Returns one id per input object, in input order. A new object yields its new id; an object
     * equal to one already present yields the existing id. New objects get an id, creation
     * metadata and kind-specific events. The workspace is saved once at the end, and only if
     * something was added.
     */
    public List<String> addObjects(AuthCtx authCtx, Workspace workspace, List<WorkspaceObject> workspaceObjects, @Nullable AddObjectsOptions options) throws Exception {
        AddObjectsOptions effectiveOptions = (options == null) ? new AddObjectsOptions() : options;
        List<String> result = new ArrayList<>();
        boolean dirty = false;
        Set<TaggableObjectRef> newDashboardRefs = new HashSet<>();
        List<TaggableObjectRef> objectsToAuthorize = new ArrayList<>();

        for (WorkspaceObject workspaceObject : workspaceObjects) {
            // A reference without a workspace key is rebuilt carrying this workspace's key. This
            // happens before the duplicate check below, so the comparison sees the completed
            // reference.
            if (workspaceObject.reference != null && StringUtils.isBlank(workspaceObject.reference.workspaceKey)) {
                workspaceObject.reference = new TaggableObjectRef(
                    workspaceObject.reference.projectKey, workspaceObject.reference.type, workspaceObject.reference.id, workspace.workspaceKey);
            }
            // Duplicates are detected with equals. They get no events and no metadata change, and
            // their existing id goes into the result.
            Optional<WorkspaceObject> existingObject = workspace.workspaceObjects.stream().filter(w -> w.equals(workspaceObject)).findAny();
            if (existingObject.isEmpty()) {
                TaggableObjectRef objectRef = workspaceObject.reference;
                // With copySourceTagsOnAdd set, the source object's tags replace any tags the
                // caller supplied. Their colors are copied into the workspace tag registry only
                // where the registry has none yet.
                if (effectiveOptions.copySourceTagsOnAdd) {
                    List<String> sourceTags = getSourceTags(workspaceObject);
                    workspaceObject.workspaceTags = new ArrayList<>(sourceTags);
                    copySourceTagColors(workspace, workspaceObject.reference, sourceTags);
                }
                workspaceObject.id = generateWorkspaceObjectId(workspaceObject);
                workspaceObject.metadata = new Workspace.WorkspaceObjectMetadata();
                // Added and last-modified fields start out with the same timestamp and actor.
                workspaceObject.metadata.addedOn = System.currentTimeMillis();
                workspaceObject.metadata.addedBy = authCtx.getIdentifier();
                workspaceObject.metadata.lastModifiedBy = workspaceObject.metadata.addedBy;
                workspaceObject.metadata.lastModifiedOn = workspaceObject.metadata.addedOn;
                result.add(workspaceObject.id);
                workspace.workspaceObjects.add(workspaceObject);
                dirty = true;
                // A reference needs a read authorization on its project (done in bulk after the
                // loop), a share event and an added event. The continue skips the app, link and
                // story branches below.
                if (objectRef != null) {
                    objectsToAuthorize.add(objectRef);
                    pubSub.publishAfterTransaction(buildShareEvent(objectRef, authCtx, workspace.workspaceKey, workspaceDetails(workspace)));
                    pubSub.publishAfterTransaction(buildWorkspaceObjectAddedEvent(objectRef, authCtx, workspace.workspaceKey));
                    if (objectRef.type == TaggableType.DASHBOARD) {
                        newDashboardRefs.add(objectRef);
                    }
                    continue;
                }
                if (workspaceObject.appId != null) {
                    // A project app also yields an added event against its project, with the
                    // project key derived from the app id, for example "PROJECT_SALES" gives
                    // "SALES". Plugin apps produce no event here.
                    if (workspaceObject.appId.startsWith("PROJECT_")) {
                        String projectKey = workspaceObject.appId.substring("PROJECT_".length());
                        pubSub.publishAfterTransaction(buildWorkspaceObjectAddedEvent(
                            new TaggableObjectRef(projectKey, TaggableType.PROJECT, projectKey), authCtx, workspace.workspaceKey));
                    }
                    continue;
                }

                if (workspaceObject.htmlLink != null) {
                    HtmlLink htmlLink = workspaceObject.htmlLink;
                    // The link takes the object's id, so the link event and later updates can
                    // address it.
                    htmlLink.id = workspaceObject.id;
                    pubSub.publishAfterTransaction(buildWorkspaceLinkEvent(authCtx, workspace.workspaceKey, htmlLink, workspaceObject.customName, ActionCategory.ADDED));
                    continue;
                }

                if (workspaceObject.story != null) {
                    pubSub.publishAfterTransaction(buildDatastoryObjectCreatedEvent(authCtx, workspace.workspaceKey, workspaceObject.story));
                }
            } else {
                result.add(existingObject.get().id);
            }
        }

        // Authorization and saving happen only when at least one object was new. A call made
        // entirely of duplicates saves nothing and publishes no reload event.
        if (dirty) {
            if (!objectsToAuthorize.isEmpty()) {
                addObjectsAuthorizations(objectsToAuthorize);
            }
            workspace.workspaceObjectTags = getUpdatedWorkspaceTags(workspace);
            workspacesDAO.save(workspace);
            publishWorkspaceReloadNeeded(authCtx, workspace.workspaceKey);
        }
        return result;
    }

    public boolean workspaceObjectExists(String workspaceKey, String projectKey, @Nullable TaggableType type, @Nullable String objectId)
    throws IOException {
        // A missing workspace yields false instead of an exception. Matching is delegated to
        // Workspace.contains.
        @Nullable Workspace workspace = workspacesDAO.getOrNullUnsafe(workspaceKey);
        if (workspace == null) {
            return false;
        }
        return workspace.contains(projectKey, type, objectId);
    }

    /**
     * Matches only workspace-level entries, by object id and kind: app, link or story. Any other
     * type, or a null type or id, returns false.
     */
    public boolean workspaceObjectExists(String workspaceKey, @Nullable TaggableType type, @Nullable String objectId)
    throws IOException {
        @Nullable Workspace workspace = workspacesDAO.getOrNullUnsafe(workspaceKey);
        if (workspace != null && type != null && objectId != null) {
            return workspace.workspaceObjects.stream().anyMatch(workspaceObject -> {
                switch (type) {
                    case WORKSPACE_APP:
                        return objectId.equals(workspaceObject.id) && workspaceObject.appId != null;

                    case WORKSPACE_LINK:
                        return objectId.equals(workspaceObject.id) && workspaceObject.htmlLink != null;

                    case WORKSPACE_STORY:
                        return objectId.equals(workspaceObject.id) && workspaceObject.story != null;

                    default:
                        return false;
                }
            });
        }
        return false;
    }

    /**
     * Creates a story only for story objects that have no id yet. Each creation checks the story
     * license and requires every id the story references to be a reference object in the
     * workspace. The id returned by the story service is written back into the caller's object.
     */
    public void createDatastories(AuthCtx authCtx, Workspace workspace, List<WorkspaceObject> workspaceObjects)
            throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();

        for (WorkspaceObject workspaceObject : workspaceObjects) {
            if (workspaceObject != null && workspaceObject.story != null && workspaceObject.story.id == null) {
                licenseEnforcementService.checkWriteStoriesAllowed(authCtx);
                checkDatasetsExist(workspace, workspaceObject.story);
                workspaceObject.story.id = dataStoryService.create(authCtx, workspace, workspaceObject.story);
            }
        }
    }
    
    /**
     * Every story object is duplicated, whether or not it already has an id. The source story must
     * exist in the workspace and its references must be valid. On return, story.id in the caller's
     * object points to the copy, not the original.
     */
    public void duplicateDatastories(AuthCtx authCtx, Workspace workspace, List<WorkspaceObject> workspaceObjects)
            throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();

        for (WorkspaceObject workspaceObject : workspaceObjects) {
            if (workspaceObject != null && workspaceObject.story != null) {
                licenseEnforcementService.checkWriteStoriesAllowed(authCtx);
                checkDatastoryExist(workspace, workspaceObject.story.id);
                workspaceObject.story.id = dataStoryService.duplicate(authCtx, workspace, workspaceObject.story.id, workspaceObject.story.title);
            }
        }
    }

    /**
     * Requires no attached transaction and a write-stories license. The story must exist in the
     * workspace with valid references before the story service update runs.
     */
    public void updateDatastory(DSSAuthCtx authCtx, Workspace workspace, WorkspaceObject workspaceObject)
            throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();

        if (workspaceObject != null && workspaceObject.story != null) {
            licenseEnforcementService.checkWriteStoriesAllowed(authCtx);
            checkDatastoryExist(workspace, workspaceObject.story.id);
            dataStoryService.update(authCtx, workspace, workspaceObject.story);
        }
    }

    /**
     * A non-blank custom name wins. Otherwise the name is resolved from the underlying object,
     * which may perform a lookup.
     */
    public @Nullable String getResolvedDisplayName(@Nullable WorkspaceObject workspaceObject) {
        if (workspaceObject == null) {
            return null;
        }
        if (StringUtils.isNotBlank(workspaceObject.customName)) {
            return workspaceObject.customName;
        }
        return getWorkspaceObjectName(workspaceObject);
    }

    /**
     * Resolution follows the object's kind in this order: reference, project app manifest label,
     * link name, story title. A plugin app or an object with no known kind yields null. Lookup
     * failures are logged at debug level and also yield null.
     */
    public @Nullable String getWorkspaceObjectName(@Nullable WorkspaceObject workspaceObject) {
        if (workspaceObject == null) {
            return null;
        } else if (workspaceObject.reference != null) {
            return resolveTaggableObjectRefName(workspaceObject.reference);
        } else if (isProjectApp(workspaceObject)) {
            String projectKey = AppsService.getProjectKey(workspaceObject.appId);
            try {
                AppManifest appManifest = appsService.getManifestFromProjectUnsafe_T(projectKey);
                if (appManifest == null) {
                    return null;
                }
                return appManifest.label;
            } catch (Exception e) {
                logger.debugV("Unable to resolve app name for workspace object appId=%s", workspaceObject.appId);
                return null;
            }
        } else if (workspaceObject.htmlLink != null) {
            return workspaceObject.htmlLink.name;
        } else if (workspaceObject.story != null) {
            return workspaceObject.story.title;
        } else {
            return null;
        }
    }

    private String resolveTaggableObjectRefName(TaggableObjectRef reference) {
        // A null type or blank id returns null without any lookup.
        if (reference.type == null || StringUtils.isBlank(reference.id)) {
            return null;
        } else {
            try {
                TaggableObject object = taggableObjectsReadService.getOrNullUnsafe(reference.projectKey, reference.type, reference.id);
                if (object == null) {
                    return null;
                }
                return object.getDisplayName();
            } catch (Exception e) {
                logger.debugV("Unable to resolve display name for %s", reference);
                return null;
            }
        }
    }

    /**
     * The id must belong to an object that carries a story payload. Any other object, or no object
     * at all, raises NotFoundException. The story's references are then validated.
     */
    private void checkDatastoryExist(Workspace workspace, String storyId)
            throws NotFoundException {
        WorkspaceObject existingStory = findObjectWithId(workspace, storyId);
        if (existingStory != null && existingStory.story != null) {
            checkDatasetsExist(workspace, existingStory.story);
        } else {
            throw new NotFoundException(String.format("Story with id %s cannot be found in the workspace", storyId));
        }
    }

    private void checkDatasetsExist(Workspace workspace, Story story) throws NotFoundException {
        // The accepted set holds the ids of every object that has a reference, whatever its type.
        // Example: references ["a1","b2"] with only a1 present as a reference object throw for b2.
        // A story with no references always passes.
        Set<String> workspaceDatasetsIds = workspace.workspaceObjects.stream()
            .filter(wo -> wo.reference != null)
            .map(wo -> wo.id)
            .collect(Collectors.toSet());
        for (String reference : story.references) {
            if (!workspaceDatasetsIds.contains(reference)) {
                throw new NotFoundException(String.format("Workspace object with id %s cannot be found in the workspace", reference));
            }
        }
    }
    
    /**
     * Removes every reference object belonging to the project from every workspace, publishing a
     * DELETED event for each. Only workspaces that changed are saved.
     */
    public void notifyProjectDeleted(AuthCtx authCtx, String projectKey) throws IOException {
        for (Workspace workspace : workspacesDAO.listWorkspaces()) {
            boolean dirty = false;
            Iterator<WorkspaceObject> iterator = workspace.workspaceObjects.iterator();
            while(iterator.hasNext()) {
                WorkspaceObject workspaceObject = iterator.next();
                if (workspaceObject.reference != null && Objects.equals(workspaceObject.reference.projectKey, projectKey)) {
                    publishObjectChangedEvent(authCtx, workspaceObject, workspace.workspaceKey, ActionCategory.DELETED);
                    // Removing through the iterator lets entries be dropped during iteration
                    // without a ConcurrentModificationException.
                    iterator.remove();
                    dirty = true;
                }
            }
            if (dirty) {
                workspacesDAO.save(workspace);
            }
        }
    }
    
    public boolean removeObjects(AuthCtx authCtx, String workspaceKey, List<WorkspaceObject> workspaceObjects) throws IOException {
        Workspace workspace = workspacesDAO.getMandatory(workspaceKey);
        return removeObjects(authCtx, workspace, workspaceObjects);
    }
    
    public boolean removeObjects(AuthCtx authCtx, Workspace workspace, List<WorkspaceObject> workspaceObjects) throws IOException {
        return removeObjects(authCtx, workspace, workspaceObjects, ActionCategory.REMOVED);
    }

    /**
     * Each workspace holding the object loses that entry with reason DELETED. The entry returned
     * by getReference is matched by id inside removeObjects.
     */
    public void notifyObjectDeleted(AuthCtx authCtx, TaggableObjectRef objectRef) throws IOException {
        for (Workspace workspace : listAllWorkspaceContainingObject(objectRef.projectKey, objectRef.type, objectRef.id)) {
            removeObjects(authCtx, workspace, Collections.singletonList(workspace.getReference(objectRef)), ActionCategory.DELETED);
        }
    }

    /**
     * Same as notifyObjectDeleted, but for application entries. applicationId may be an app id or
     * a plain project key, as listAllWorkspacesContainingApp accepts either.
     */
    public void notifyApplicationDeleted(AuthCtx authCtx, String applicationId) throws IOException {
        for (Workspace workspace : listAllWorkspacesContainingApp(applicationId)) {
            removeObjects(authCtx, workspace, Collections.singletonList(workspace.getAppObject(applicationId)), ActionCategory.DELETED);
        }
    }

    /**
     * Matches by id against the stored entries, so the objects passed in only need a correct id.
     * Unknown ids are skipped silently. Each hit is removed, stripped from every story's
     * references and announced. The save and the reload event happen once, and the return value
     * says whether anything changed.
     */
    private boolean removeObjects(
            AuthCtx authCtx, Workspace workspace, List<WorkspaceObject> workspaceObjectsToRemove, ActionCategory reason) throws IOException {
        boolean dirty = false;
        for (WorkspaceObject workspaceObjectToRemove : workspaceObjectsToRemove) {
            WorkspaceObject workspaceObjectToRemoveFound = findObjectWithId(workspace, workspaceObjectToRemove.id);
            if (workspaceObjectToRemoveFound != null) {
                workspace.workspaceObjects.remove(workspaceObjectToRemoveFound);
                // Runs after the removal, so stories in this workspace no longer list the removed
                // object's id among their references.
                removeFromDatastories(workspace, workspaceObjectToRemoveFound);
                publishObjectChangedEvent(authCtx, workspaceObjectToRemoveFound, workspace.workspaceKey, reason);
                dirty = true;
            }
        }
        if (dirty) {
            workspacesDAO.save(workspace);
            publishWorkspaceReloadNeeded(authCtx, workspace.workspaceKey);
            return true;
        }
        return false;
    }

    private void removeFromDatastories(Workspace workspace, WorkspaceObject workspaceObjectToRemove) {
        for (WorkspaceObject workspaceObject : workspace.workspaceObjects) {
            if (workspaceObject.story != null) {
                workspaceObject.story.references.remove(workspaceObjectToRemove.id);
            }
        }
    }

    private void publishObjectChangedEvent(AuthCtx authCtx, WorkspaceObject workspaceObject, String workspaceKey, ActionCategory reason) {
        publishObjectChangedEvent(authCtx, workspaceObject, workspaceKey, reason, false);
    }

    /**
     * Publishes per kind. A reference gets one object event. A project app gets two: one against
     * its project and one against the app entry, while a plugin app gets only the latter. A link
     * gets a link event plus an object event. A story gets a story event. An object of no known
     * kind publishes nothing.
     */
    private void publishObjectChangedEvent(AuthCtx authCtx, WorkspaceObject workspaceObject, String workspaceKey, ActionCategory reason, boolean ignoreInTimeline) {
        if (workspaceObject.reference != null) {
            pubSub.publishAfterTransaction(
                buildWorkspaceObjectChangeEvent(workspaceObject.reference, authCtx, workspaceKey, workspaceObject.customName, reason, ignoreInTimeline));
        } else if (workspaceObject.appId != null) {
            if (workspaceObject.appId.startsWith("PROJECT_")) {
                String projectKey = workspaceObject.appId.substring("PROJECT_".length());
                pubSub.publishAfterTransaction(buildWorkspaceObjectChangeEvent(new TaggableObjectRef(projectKey, TaggableType.PROJECT, projectKey), authCtx, workspaceKey,
                                workspaceObject.customName, reason, ignoreInTimeline));
                pubSub.publishAfterTransaction(buildWorkspaceObjectChangeEvent(new TaggableObjectRef(
                    WORKSPACE_OBJECT_FAKE_PROJECT_KEY, TaggableType.WORKSPACE_APP, workspaceObject.id), authCtx, workspaceKey, workspaceObject.customName, reason, ignoreInTimeline));
            } else {
                pubSub.publishAfterTransaction(buildWorkspaceObjectChangeEvent(
                    new TaggableObjectRef(WORKSPACE_OBJECT_FAKE_PROJECT_KEY, TaggableType.WORKSPACE_APP, workspaceObject.id), authCtx, workspaceKey, workspaceObject.customName, reason, ignoreInTimeline));
            }
        } else if (workspaceObject.htmlLink != null) {
            HtmlLink htmlLink = workspaceObject.htmlLink;
            htmlLink.id = workspaceObject.id;
            pubSub.publishAfterTransaction(buildWorkspaceLinkEvent(authCtx, workspaceKey, htmlLink, workspaceObject.customName, reason, ignoreInTimeline));
            pubSub.publishAfterTransaction(buildWorkspaceObjectChangeEvent(
                new TaggableObjectRef(WORKSPACE_OBJECT_FAKE_PROJECT_KEY, TaggableType.WORKSPACE_LINK, workspaceObject.id), authCtx, workspaceKey, workspaceObject.customName, reason, ignoreInTimeline));
        } else if (workspaceObject.story != null) {
            pubSub.publishAfterTransaction(buildDatastoryObjectEvent(authCtx, workspaceKey, workspaceObject.story, reason, ignoreInTimeline));
        }
    }

    /**
     * authCtx must be non-null here, since getIdentifier is called directly, unlike the event
     * builders that accept a null actor.
     */
    public void publishWorkspaceReloadNeeded(AuthCtx authCtx, String workspaceKey) {
        pubSub.publishAfterTransaction(new WorkspaceReloadNeededEvent(workspaceKey, authCtx.getIdentifier()));
    }

    public void deleteDatastories(AuthCtx authCtx, Workspace workspace, List<WorkspaceObject> workspaceObjects)
            throws IOException, DKUSecurityException {
        deleteDatastories(authCtx, workspace, workspaceObjects, false);
    }

    /**
     * Deletes only stories whose story id is also an object id in the workspace; story objects get
     * that id from generateWorkspaceObjectId. With forceAllDelete each failure is logged and the
     * loop continues. Otherwise the first failure is rethrown, and stories deleted before it stay
     * deleted.
     */
    public void deleteDatastories(AuthCtx authCtx, Workspace workspace, List<WorkspaceObject> workspaceObjects, boolean forceAllDelete)
            throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();

        for (WorkspaceObject workspaceObject : workspaceObjects) {
            if (workspaceObject != null && workspaceObject.story != null && findObjectWithId(workspace, workspaceObject.story.id) != null) {
                try {
                    dataStoryService.delete(authCtx, workspaceObject.story.id);
                } catch (Exception e) {
                    if (!forceAllDelete) {
                        throw e;
                    } else {
                        logger.warn("Cannot delete story: " + workspaceObject.story.id, e);
                    }
                }
            }
        }
    }
    
    /**
     * A null objectId matches every workspace, so all keys are returned. The result list is
     * immutable.
     */
    public List<String> listAllWorkspaceKeysContainingObject(String projectKey, TaggableType objectType, String objectId) throws IOException {
        return listWorkspacesUnsafe().stream()
                .filter(wks -> objectId == null || wks.contains(projectKey, objectType, objectId))
                .map(wks -> wks.workspaceKey).collect(ImmutableList.toImmutableList());
    }
    /**
     * Returns the first workspace, in DAO listing order, that holds a story object with this story
     * id. Workspaces with a null object list are skipped.
     */
    public Optional<Workspace> getWorkspaceContainingStory(String uniqueId) throws IOException {
        return listWorkspacesUnsafe().stream()
                .filter(wks -> wks.workspaceObjects != null
                        && wks.workspaceObjects.stream().anyMatch(wo -> wo.story != null && Objects.equals(wo.story.id, uniqueId)))
                                .findFirst();
    }

    /**
     * Same filter as listAllWorkspaceKeysContainingObject, returning the workspaces instead of
     * their keys. A null objectId again returns all of them.
     */
    public List<Workspace> listAllWorkspaceContainingObject(String projectKey, TaggableType objectType, String objectId) throws IOException {
        return listWorkspacesUnsafe().stream()
                .filter(wks -> objectId == null || wks.contains(projectKey, objectType, objectId))
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * Matches a workspace holding any reference into the project (null type and id in contains) or
     * holding the project's own application entry.
     */
    public List<Workspace> listAllWorkspaceForProject(String projectKey) throws IOException {
        String applicationId = AppsService.buildApplicationId(projectKey);
        return listWorkspacesUnsafe().stream()
                .filter(wks -> wks.contains(projectKey, null, null) || wks.containsApp(applicationId))
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * Accepts either an app id or a project key. Values starting with PROJECT_ or PLUGIN_ are
     * trimmed and used as-is; anything else is converted with buildApplicationId, so a plain
     * project key finds that project's app entry. Null returns an empty list.
     */
    public List<Workspace> listAllWorkspacesContainingApp(String appIdOrProjectKey) throws IOException {
        if (appIdOrProjectKey == null) {
            return Collections.emptyList();
        } else {
            String appId;
            if (appIdOrProjectKey.startsWith("PROJECT_") || appIdOrProjectKey.startsWith("PLUGIN_")) {
                appId = appIdOrProjectKey.trim();
            } else {
                appId = AppsService.buildApplicationId(appIdOrProjectKey);
            }
            return listWorkspacesUnsafe().stream()
                .filter(
                    wks -> wks.workspaceObjects != null && wks.workspaceObjects.stream().anyMatch(object -> appId.equals(object.appId))
                )
                .collect(ImmutableList.toImmutableList());
        }
    }

    /**
     * Points every reference in this project whose id equals oldName to newName, whatever its
     * type. The reference is rebuilt rather than edited in place. The workspace is saved even when
     * nothing matched.
     */
    public void renameObjects(String workspaceKey, String projectKey, String oldName, String newName) throws IOException {
        Workspace workspace = workspacesDAO.getMandatory(workspaceKey);
        workspace.workspaceObjects.stream()
                .filter(workspaceObject -> workspaceObject.reference != null
                        && projectKey.equals(workspaceObject.reference.projectKey)
                        && oldName.equals(workspaceObject.reference.id))
                .forEach(workspaceObject -> {
                    TaggableObjectRef oldDataset = workspaceObject.reference;
                    workspaceObject.reference = new TaggableObjectRef(oldDataset.projectKey, oldDataset.type, newName, oldDataset.workspaceKey);
                });
        workspacesDAO.save(workspace);
    }

    /**
     * Grants read access on referenced objects inside their projects. Dashboards are skipped. The
     * remaining refs are grouped by project, and those not yet readable get an existing entry
     * upgraded or a new read entry. Each project is saved, as a permissions-only edit, only if
     * something changed.
     */
    private void addObjectsAuthorizations(List<TaggableObjectRef> objectRefs) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        Multimap<String, TaggableObjectRef> objectsToAuthorizePerProject = HashMultimap.create();
        for (TaggableObjectRef objectRef : objectRefs) {
            if (objectRef.type == TaggableType.DASHBOARD) {
                continue;
            }
            objectsToAuthorizePerProject.put(objectRef.projectKey, objectRef);
        }

        for (String projectKey : objectsToAuthorizePerProject.keySet()) {
            SerializedProject project = projectsService.getMandatory(projectKey);
            List<TaggableObjectRef> objectsToAuthorize = objectsToAuthorizePerProject
                .get(projectKey)
                .stream()
                .filter(tor -> !isObjectAuthorized(tor, project.dashboardAuthorizations, ReaderAuthorization.Mode.READ))
                .collect(Collectors.toList());

            if (!objectsToAuthorize.isEmpty()) {
                for (TaggableObjectRef objectRef : objectsToAuthorize) {
                    Optional<ReaderAuthorization> authorization = getDashboardAuthorization(objectRef, project.dashboardAuthorizations);
                    if (authorization.isPresent()) {
                        authorization.get().makeReadable();
                    } else {
                        project.dashboardAuthorizations.authorizations.add(ReaderAuthorization.newReadAuthorization(new SmartObjectRef(null, objectRef.type, objectRef.id)));
                    }
                }
                projectsService.save(project, ProjectEditSubtype.PERMISSIONS_ONLY);
            }
        }
    }

    /**
     * Diffs the incoming workspace against the stored one to publish added and removed objects,
     * invitations and memberships, plus one update event. With no stored version, as on creation,
     * only the invitation diff produces events, because it treats every pending email as new.
     */
    private void publishChangeEvents(AuthCtx authCtx, Workspace workspace) throws IOException {
        @Nullable Workspace existingWorkspace = workspacesDAO.getOrNullUnsafe(workspace.workspaceKey);
        for (WorkspaceObject workspaceObject : differenceObjects(existingWorkspace, workspace)) {
            if (workspaceObject.reference != null) {
                pubSub.publishAfterTransaction(buildWorkspaceObjectAddedEvent(workspaceObject.reference, authCtx, workspace.workspaceKey));
            } else if (workspaceObject.htmlLink != null) {
                HtmlLink htmlLink = workspaceObject.htmlLink;
                htmlLink.id = workspaceObject.id;
                pubSub.publishAfterTransaction(buildWorkspaceLinkEvent(authCtx, workspace.workspaceKey, htmlLink, workspaceObject.customName, ActionCategory.ADDED));
            }
        }
        for (WorkspaceObject workspaceObject : differenceObjects(workspace, existingWorkspace)) {
            if (workspaceObject.reference != null) {
                pubSub.publishAfterTransaction(buildWorkspaceObjectRemovedEvent(workspaceObject.reference, authCtx, workspace.workspaceKey));
            } else if (workspaceObject.htmlLink != null) {
                HtmlLink htmlLink = workspaceObject.htmlLink;
                htmlLink.id = workspaceObject.id;
                pubSub.publishAfterTransaction(buildWorkspaceLinkEvent(authCtx, workspace.workspaceKey, htmlLink, workspaceObject.customName, ActionCategory.REMOVED));
            }
        }
        List<String> newPendingEmails = getPendingUserEmailDifference(existingWorkspace, workspace);
        if(!newPendingEmails.isEmpty()) {
            String actor = authCtx!=null ? authCtx.getIdentifier() : null;
            pubSub.publishAfterTransaction(new WorkspaceInvitationChangedEvent(WorkspaceInvitationChangedEvent.ActionType.CREATED, actor, workspace.workspaceKey, newPendingEmails));
        }
        List<String> removedPendingEmails = getPendingUserEmailDifference(workspace, existingWorkspace);
        if(!removedPendingEmails.isEmpty()) {
            String actor = authCtx!=null ? authCtx.getIdentifier() : null;
            pubSub.publishAfterTransaction(new WorkspaceInvitationChangedEvent(WorkspaceInvitationChangedEvent.ActionType.DELETED, actor, workspace.workspaceKey, removedPendingEmails));
        }
        for (String user : getUserDifference(existingWorkspace, workspace)) {
            pubSub.publishAfterTransaction(buildWorkspaceUserAddedEvent(authCtx, user, null, workspace.workspaceKey));
        }
        for (String user : getUserDifference(workspace, existingWorkspace)) {
            pubSub.publishAfterTransaction(buildWorkspaceUserOrGroupRemovedEvent(authCtx, user, null, workspace.workspaceKey));
        }
        for (String group : getGroupDifference(existingWorkspace, workspace)) {
            pubSub.publishAfterTransaction(buildWorkspaceUserAddedEvent(authCtx, null, group, workspace.workspaceKey));
        }
        for (String group : getGroupDifference(workspace, existingWorkspace)) {
            pubSub.publishAfterTransaction(buildWorkspaceUserOrGroupRemovedEvent(authCtx, null, group, workspace.workspaceKey));
        }
        // The update event fires only when one of these descriptive fields or the tag registry
        // differs. A change limited to permissions or objects produces only the specific events
        // above.
        if (existingWorkspace != null
                && (!Objects.equals(workspace.displayName, existingWorkspace.displayName)
                        || !Objects.equals(workspace.color, existingWorkspace.color)
                        || !Objects.equals(workspace.description, existingWorkspace.description)
                        || !Objects.equals(workspace.shortDesc, existingWorkspace.shortDesc)
                        || !Objects.equals(workspace.tags, existingWorkspace.tags)
                        || !Objects.equals(workspace.workspaceObjectTags, existingWorkspace.workspaceObjectTags))) {
            pubSub.publishAfterTransaction(buildUpdateEvent(authCtx, workspace));
        }
    }

    private DSSEvent buildWorkspaceUserOrGroupRemovedEvent(AuthCtx authCtx, String user, String group, String workspaceKey) {
        String actor = authCtx != null ? authCtx.getIdentifier() : null;
        return new WorkspaceMembershipChangedEvent(workspaceKey, actor, user, group, WorkspaceMembershipChangedEvent.ActionType.REMOVED);
    }

    private DSSEvent buildWorkspaceUserAddedEvent(AuthCtx authCtx, String user, String group, String workspaceKey) {
        String actor = authCtx != null ? authCtx.getIdentifier() : null;
        return new WorkspaceMembershipChangedEvent(workspaceKey, actor, user, group, WorkspaceMembershipChangedEvent.ActionType.ADDED);
    }

    /**
     * Returns the users present in the second workspace but not the first. Called as (existing,
     * new) it gives additions; as (new, existing) it gives removals. Either side null gives an
     * empty list.
     */
    private List<String> getUserDifference(@Nullable Workspace existingWorkspace, @Nullable Workspace workspace) {
        if (existingWorkspace == null || workspace == null) {
            return new ArrayList<>();
        }
        List<String> existingUsers = existingWorkspace.permissions.stream().filter(p -> p.user != null).map(p -> p.user).collect(Collectors.toList());
        List<String> newUsers = workspace.permissions.stream().filter(p -> p.user != null).map(p -> p.user).collect(Collectors.toList());
        return getListDifference(existingUsers, newUsers);
    }

    private List<String> getGroupDifference(@Nullable Workspace existingWorkspace, @Nullable Workspace workspace) {
        if (existingWorkspace == null || workspace == null) {
            return new ArrayList<>();
        }
        List<String> existingGroups = existingWorkspace.permissions.stream().filter(p -> p.group != null).map(p -> p.group).collect(Collectors.toList());
        List<String> newGroups = workspace.permissions.stream().filter(p -> p.group != null).map(p -> p.group).collect(Collectors.toList());
        return getListDifference(existingGroups, newGroups);
    }

    /**
     * Unlike the user and group diffs, a missing stored workspace returns every pending email,
     * which is what yields invitation events on creation. This comparison is case-sensitive, while
     * squashPermissions merges emails ignoring case.
     */
    private List<String> getPendingUserEmailDifference(@Nullable Workspace existingWorkspace, @Nullable Workspace workspace) {
        if (workspace == null) {
            return new ArrayList<>();
        }
        List<String> newEmails = workspace.permissions.stream().filter(p -> p.pendingUserEmail != null).map(p -> p.pendingUserEmail).collect(Collectors.toList());
        if(existingWorkspace==null) {
            return newEmails;
        }
        List<String> existingEmails = existingWorkspace.permissions.stream().filter(p -> p.pendingUserEmail != null).map(p -> p.pendingUserEmail).collect(Collectors.toList());
        return getListDifference(existingEmails, newEmails);
    }

    /**
     * Keeps newItems' order and any duplicates it has; contains is a linear scan per item.
     */
    private <T> List<T> getListDifference(List<T> existingItems, List<T> newItems) {
        List<T> result = new ArrayList<>();
        for (T item : newItems) {
            if (!existingItems.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Merges entries naming the same user, group or email (ignoring case), drops nulls and copies
     * into fresh items. Flags become cumulative: admin implies write, and write implies read.
     * Example: [{user u, read}, {user u, admin}] becomes one entry for u with admin, write and
     * read set. A merged entry keeps the first entry's email status.
     */
    private static List<PermissionItem> squashPermissions(List<PermissionItem> permissions) {
        List<PermissionItem> result = new ArrayList<>();
        if (permissions != null) {
            for (PermissionItem item : permissions) {
                if (item == null) {
                    continue;
                }
                PermissionItem existing = getExistingPermissionItem(result, item);
                if (existing == null) {
                    PermissionItem newItem = new PermissionItem();
                    newItem.user = item.user;
                    newItem.group = item.group;
                    newItem.pendingUserEmail = item.pendingUserEmail;
                    newItem.invitationEmailStatus = item.invitationEmailStatus;
                    newItem.admin = item.admin;
                    newItem.write = item.write || newItem.admin;
                    newItem.read = item.read || newItem.write;
                    result.add(newItem);
                } else {
                    // Flags are only ever OR-ed in, so merging never lowers an existing right.
                    existing.admin |= item.admin;
                    existing.write |= item.write || existing.admin;
                    existing.read |= item.read || existing.write;
                }
            }
        }
        return result;
    }

    /**
     * A blank user or group on an already-kept entry never counts as a match, so entries for
     * different groups are not merged just because both have a null user. Emails are lowercased
     * with Locale.ROOT, so addresses differing only in case merge into one entry.
     */
    private static PermissionItem getExistingPermissionItem(List<PermissionItem> permissions, PermissionItem item) {
        for (PermissionItem permission : permissions) {
            if ((StringUtils.isNotBlank(permission.user) && Objects.equals(item.user, permission.user))
                    || (StringUtils.isNotBlank(permission.group) && Objects.equals(item.group, permission.group))
                    || (StringUtils.isNotBlank(item.pendingUserEmail)
                            && StringUtils.isNotBlank(permission.pendingUserEmail)
                            && Objects.equals(item.pendingUserEmail.toLowerCase(Locale.ROOT), permission.pendingUserEmail.toLowerCase(Locale.ROOT)))) {
                return permission;
            }
        }
        return null;
    }

    /**
     * Returns objects of the second workspace absent from the first, by equals. It is empty when
     * either side is null.
     */
    private List<WorkspaceObject> differenceObjects(@Nullable Workspace existingWorkspace, @Nullable Workspace workspace) {
        List<WorkspaceObject> result = new ArrayList<>();
        if (workspace == null || existingWorkspace == null) {
            return result;
        }
        for (WorkspaceObject workspaceObject : workspace.workspaceObjects) {
            if (!existingWorkspace.workspaceObjects.contains(workspaceObject)) {
                result.add(workspaceObject);
            }
        }
        return result;
    }

    /**
     * Mutates and returns the workspace it receives, passing null through. Privileges are derived
     * cumulatively, admin then write then read. A security exception is logged and leaves
     * currentUserPermissions partly filled. Any object whose enrichment throws is dropped from the
     * returned list; this method saves nothing.
     */
    private Workspace enrichWorkspace(AuthCtx authCtx, Workspace workspace, boolean enrichPermissions, boolean enrichObjects) throws IOException {
        if (workspace != null) {
            if (enrichPermissions) {
                workspace.currentUserPermissions = new PermissionItem();
                try {
                    workspace.currentUserPermissions.admin = permissionsService.hasWorkspacePrivileges(authCtx, workspace, WorkspaceLevelPrivilegeType.ADMIN);
                    workspace.currentUserPermissions.write = workspace.currentUserPermissions.admin
                            || permissionsService.hasWorkspacePrivileges(authCtx, workspace, WorkspaceLevelPrivilegeType.WRITE);
                    workspace.currentUserPermissions.read = workspace.currentUserPermissions.write
                            || permissionsService.hasWorkspacePrivileges(authCtx, workspace, WorkspaceLevelPrivilegeType.READ);
                } catch (DKUSecurityException e) {
                    logger.error("Unable to retrieve workspace permissions for current user", e);
                }
            }
            if (enrichObjects) {
                // General settings are read once and shared by all objects instead of once per
                // object.
                GeneralSettings generalSettings = generalSettingsService.read();
                ListIterator<WorkspaceObject> iterator = workspace.workspaceObjects.listIterator();
                while (iterator.hasNext()) {
                    WorkspaceObject workspaceObject = iterator.next();
                    try {
                        enrichWorkspaceObject(authCtx, workspace.workspaceKey, workspaceObject, generalSettings);
                    } catch (Exception e) {
                        logger.warnV(e, "Unable to enrich workspace object %s. Ignoring it.", workspaceObject);
                        iterator.remove();
                    }
                }
            }
        }
        return workspace;
    }

    public void enrichWorkspaceObject(AuthCtx authCtx, String workspaceKey, WorkspaceObject workspaceObject)
            throws Exception {
        enrichWorkspaceObject(authCtx, workspaceKey, workspaceObject, generalSettingsService.read());
    }

    /**
     * Fills display fields in place, by kind, from the referenced object or the entry itself, then
     * resolves displayName and the thumbnail. A reference is first re-stamped with the given
     * workspace key. Reference types other than the four handled here get only that re-stamp. An
     * object of no known kind throws UnsupportedOperationException, which enrichWorkspace turns
     * into dropping the object.
     */
    public void enrichWorkspaceObject(AuthCtx authCtx, String workspaceKey, WorkspaceObject workspaceObject, GeneralSettings generalSettings)
    throws Exception {
        if (workspaceObject.reference != null) {
            if (!Objects.equals(workspaceObject.reference.workspaceKey, workspaceKey)) {
                workspaceObject.reference = new TaggableObjectRef(workspaceObject.reference.projectKey, workspaceObject.reference.type, workspaceObject.reference.id, workspaceKey);
            }
            if (workspaceObject.reference.type == TaggableType.DASHBOARD) {
                Dashboard dashboard = dashboardsDAO.getMandatoryUnsafe(workspaceObject.reference.projectKey, workspaceObject.reference.id);
                // When the DAO returns null, the reference id serves as the name and no other
                // fields are touched. The same fallback appears for the other reference kinds.
                if (dashboard == null) {
                    workspaceObject.defaultName = workspaceObject.reference.id;
                } else {
                    workspaceObject.defaultName = dashboard.getDisplayName();
                    workspaceObject.subType = dashboard.getSubtype();
                    // Dashboard thumbnails are fetched only when graphics exports are enabled in
                    // the general settings. The extra info is the first page's tiles as a JSON
                    // array, left unset when the dashboard has no pages.
                    workspaceObject.defaultThumbnailData = (generalSettings.graphicsExportsEnabled) ? getObjectThumbnail(
                            authCtx, dashboard.projectKey, TaggableType.DASHBOARD, dashboard.id) : null;
                    workspaceObject.shortDesc = dashboard.shortDesc;
                    workspaceObject.description = dashboard.description;
                    updateReferencedObjectMetadata(workspaceObject, dashboard);
                    if (!dashboard.pages.isEmpty()) {
                        workspaceObject.extraInfo = JSON.toJsonArray(dashboard.pages.get(0).grid.tiles);
                    }
                }
            } else if (workspaceObject.reference.type == TaggableType.DATASET) {
                SerializedDataset dataset = datasetsDAO.getMandatoryUnsafe(workspaceObject.reference.projectKey, workspaceObject.reference.id);
                if (dataset == null) {
                    workspaceObject.defaultName = workspaceObject.reference.id;
                } else {
                    workspaceObject.defaultName = dataset.getDisplayName();
                    workspaceObject.subType = dataset.getSubtype();
                    workspaceObject.defaultThumbnailData = getObjectThumbnail(authCtx, dataset.projectKey, TaggableType.DATASET, dataset.name);
                    workspaceObject.shortDesc = dataset.shortDesc;
                    workspaceObject.description = dataset.description;
                    updateReferencedObjectMetadata(workspaceObject, dataset);
                    // updateReferencedObjectMetadata, called just before, guarantees metadata is
                    // non-null here. The last build time is -1 when no successful build is found
                    // or the lookup fails.
                    workspaceObject.metadata.totalColumns = dataset.getSchema().columns.size();
                    workspaceObject.metadata.lastBuild = getLastBuildTime(dataset.projectKey, dataset.name);
                }
            } else if (workspaceObject.reference.type == TaggableType.WEB_APP) {
                WebApp webapp = webAppsDAO.getMandatoryUnsafe(workspaceObject.reference.projectKey, workspaceObject.reference.id);
                if (webapp == null) {
                    workspaceObject.defaultName = workspaceObject.reference.id;
                } else {
                    workspaceObject.defaultName = webapp.getDisplayName();
                    workspaceObject.subType = webapp.getSubtype();
                    workspaceObject.defaultThumbnailData = getObjectThumbnail(authCtx, webapp.projectKey, TaggableType.WEB_APP, webapp.id);
                    workspaceObject.shortDesc = webapp.shortDesc;
                    workspaceObject.description = webapp.description;
                    updateReferencedObjectMetadata(workspaceObject, webapp);
                }
            } else if (workspaceObject.reference.type == TaggableType.ARTICLE) {
                Article article = articlesDAO.getMandatoryUnsafe(workspaceObject.reference.projectKey, workspaceObject.reference.id);
                if (article == null) {
                    workspaceObject.defaultName = workspaceObject.reference.id;
                } else {
                    workspaceObject.defaultName = article.getDisplayName();
                    workspaceObject.subType = article.getSubtype();
                    workspaceObject.defaultThumbnailData = getObjectThumbnail(authCtx, article.projectKey, TaggableType.ARTICLE, article.id);
                    workspaceObject.shortDesc = article.shortDesc;
                    workspaceObject.description = article.description;
                    updateReferencedObjectMetadata(workspaceObject, article);
                }
            }
        } else if (workspaceObject.htmlLink != null) {
            workspaceObject.defaultName = workspaceObject.htmlLink.name;
            workspaceObject.shortDesc = workspaceObject.htmlLink.description;
        } else if (workspaceObject.appId != null) {
            AppTemplatePageData app = appsService.getAppTemplatePageData_T(authCtx, workspaceObject.appId);
            workspaceObject.defaultName = app.label;
            workspaceObject.shortDesc = app.shortDesc;
            workspaceObject.isAppImg = app.isAppImg;
            // Uses the app's own image color when set, otherwise its default color.
            workspaceObject.appImgColor = (app.imgColor != null) ? app.imgColor : app.defaultImgColor;
            workspaceObject.appShowInitials = app.showInitials;
            if (workspaceObject.metadata == null) {
                workspaceObject.metadata = new WorkspaceObjectMetadata();
            }
            workspaceObject.metadata.referencedObjectLastModifiedOn = app.lastInstantiation;
        } else if (workspaceObject.story != null) {
            StoriesDashboard story = storiesDashboardsDAO.getOrNullUnsafe(workspaceObject.story.id);
            workspaceObject.defaultName = workspaceObject.story.title;
            workspaceObject.shortDesc = workspaceObject.story.description;
            if (story != null) {
                updateReferencedObjectMetadata(workspaceObject, story);
            }
        } else {
            throw new UnsupportedOperationException("Object type cannot be determined");
        }
        // Only a null custom name falls back to the default name. A blank but non-null custom name
        // is kept here, whereas getResolvedDisplayName treats blank as absent.
        workspaceObject.displayName = (workspaceObject.customName == null) ? workspaceObject.defaultName : workspaceObject.customName;
        if (workspaceObject.thumbnailMode == null) {
            workspaceObject.thumbnailMode = ThumbnailMode.DEFAULT;
        }
        setThumbnailData(workspaceKey, workspaceObject);
    }

    /**
     * Copies modification data from the version tag and creation data from the creation tag. A
     * missing tag leaves the corresponding metadata fields as they were.
     */
    public void updateReferencedObjectMetadata(WorkspaceObject workspaceObject, TaggableObject taggableObject) {
        if (workspaceObject.metadata == null) {
            workspaceObject.metadata = new WorkspaceObjectMetadata();
        }
        if (taggableObject.versionTag != null) {
            workspaceObject.metadata.referencedObjectLastModifiedOn = taggableObject.versionTag.getLastModifiedOn();
            workspaceObject.metadata.referencedObjectLastModifiedBy = taggableObject.versionTag.getLastAuthor();
        }
        if (taggableObject.creationTag != null) {
            workspaceObject.metadata.referencedObjectCreatedOn = taggableObject.creationTag.getLastModifiedOn();
            workspaceObject.metadata.referencedObjectCreatedBy = taggableObject.creationTag.getLastAuthor();
        }
    }

    /**
     * Fills lastModifiedByMe for each object from the timelines. A null context, workspace or
     * object list returns without checking for a transaction; otherwise one must not be attached.
     */
    public void enrichWithLastModifiedByMe_NT(AuthCtx authCtx, Workspace workspace) {
        if (authCtx == null || workspace == null || workspace.workspaceObjects == null) {
            return;
        }

        List<WorkspaceObject> workspaceObjects = workspace.workspaceObjects;
        TransactionContext.assertNoAttachedTransaction();

        for (WorkspaceObject workspaceObject : workspaceObjects) {
            enrichWithLastModifiedByMe_NT(authCtx, workspaceObject);
        }
    }

    /**
     * Only reference objects get a value, since the timeline lookup needs a type, project and id.
     */
    public void enrichWithLastModifiedByMe_NT(AuthCtx authCtx, WorkspaceObject workspaceObject) {
        if (authCtx == null || workspaceObject == null || workspaceObject.reference == null) {
            return;
        }

        TransactionContext.assertNoAttachedTransaction();

        if (workspaceObject.metadata == null) {
            workspaceObject.metadata = new WorkspaceObjectMetadata();
        }

        workspaceObject.metadata.lastModifiedByMe = getLastModificationByCurrentUserFromTimeline(
            authCtx,
            workspaceObject.reference.type,
            workspaceObject.reference.projectKey,
            workspaceObject.reference.id
        );
    }

    /**
     * Returns the time of the caller's latest timeline item for the object. It returns null when
     * any input is null, when there is no item, or when the lookup throws; errors are logged at
     * debug level.
     */
    private Long getLastModificationByCurrentUserFromTimeline(AuthCtx authCtx, TaggableType taggableType, String projectKey, String objectId) {
        if (authCtx == null || taggableType == null || projectKey == null || objectId == null) {
            return null;
        }

        try {
            TimelineItem item = timelinesService.getLatestForObjectAndUser(taggableType, projectKey, objectId, authCtx.getIdentifier());
            return item == null ? null : item.time;
        } catch (Exception e) {
            logger.debug("Timeline lookup error for " + taggableType + ":" + projectKey + "/" + objectId, e);
            return null;
        }
    }

    public void enrichWithInterest_NT(AuthCtx authCtx, Workspace workspace) throws SQLException {
        if (workspace == null) {
            return;
        }
        enrichWithInterest_NT(authCtx, workspace.workspaceKey, workspace.workspaceObjects);
    }

    public void enrichWithInterest_NT(AuthCtx authCtx, String workspaceKey, Collection<WorkspaceObject> workspaceObjects) throws SQLException {
        if (workspaceObjects == null) {
            return;
        }

        for (WorkspaceObject workspaceObject : workspaceObjects) {
            enrichWithInterest_NT(authCtx, workspaceKey, workspaceObject);
        }
    }

    /**
     * Chooses the interest key by kind. References use their own type, project and id. Links and
     * apps use the workspace-object project key with their entry id. Stories use
     * "$$$STORIES_DASHBOARD$$$" with their entry id. starred is overwritten only when an interest
     * record is found, so it otherwise keeps its prior value.
     */
    public void enrichWithInterest_NT(AuthCtx authCtx, String workspaceKey, WorkspaceObject workspaceObject) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        if (workspaceObject == null) {
            return;
        }

        Interest interest = null;
        if (workspaceObject.reference != null) {
            interest = interestsService.getObjectAndUserInterest_NT(authCtx, workspaceObject.reference.type, workspaceObject.reference.projectKey, workspaceObject.reference.id, workspaceKey);
        } else if ((workspaceObject.htmlLink != null) && (workspaceObject.id != null)) {
            interest = interestsService.getObjectAndUserInterest_NT(authCtx, TaggableType.WORKSPACE_LINK, WORKSPACE_OBJECT_FAKE_PROJECT_KEY, workspaceObject.id, workspaceKey);
        } else if ((workspaceObject.appId != null) && (workspaceObject.id != null)) {
            interest = interestsService.getObjectAndUserInterest_NT(authCtx, TaggableType.WORKSPACE_APP, WORKSPACE_OBJECT_FAKE_PROJECT_KEY, workspaceObject.id, workspaceKey);
        } else if ((workspaceObject.story != null) && (workspaceObject.id != null)) {
            interest = interestsService.getObjectAndUserInterest_NT(authCtx, TaggableType.WORKSPACE_STORY, "$$$STORIES_DASHBOARD$$$", workspaceObject.id, workspaceKey);
        }
        if (interest != null) {
            workspaceObject.starred = interest.starred;
        }
    }

    /**
     * Sets a story's default thumbnail from the story service. A failure is logged and clears the
     * default, and setThumbnailData still runs so the final thumbnail follows the object's mode.
     */
    public void enrichDatastory(AuthCtx authCtx, WorkspaceObject object, String workspaceKey) {
        TransactionContext.assertNoAttachedTransaction();
        if (object != null && object.story != null) {
            try {
                if (object.thumbnailMode == null) {
                    object.thumbnailMode = ThumbnailMode.DEFAULT;
                }
                object.defaultThumbnailData = getDatastoryThumbnail(authCtx, object.story.id);
            } catch (Exception e) {
                object.defaultThumbnailData = null;
                logger.error("Error during retrieval of story default thumbnail", e);
            }
            setThumbnailData(workspaceKey, object);
        }
    }

    public String getDatastoryThumbnail(AuthCtx authCtx, String id) throws IOException {
        // Builds a PNG data URL from the raw bytes, with a newline after the comma, the same
        // format getObjectThumbnail produces.
        return "data:image/png;base64,\n" + BaseEncoding.base64().encode(dataStoryService.getThumbnail(authCtx, id));
    }

    /**
     * Applies editable fields from newData to the stored object with the same id, then saves.
     * Story objects change only title and description. Other objects take the custom name, and
     * links also take a new description and URL. Pinning, thumbnail mode and tags are copied for
     * every kind. An ADDED event with ignoreInTimeline is published; no reload event is sent.
     */
    public void updateWorkspaceObject(DSSAuthCtx authCtx, Workspace workspace, WorkspaceObject newData) throws Exception {
        WorkspaceObject workspaceObjectFound = findObjectWithId(workspace, newData.id);
        if (workspaceObjectFound == null) {
            throw new NotFoundException(String.format("Object with id: %s does not exist in the workspace", newData.id));
        }
        if (workspaceObjectFound.story != null && newData.story != null) {
            workspaceObjectFound.story.title = newData.story.title;
            workspaceObjectFound.story.description = newData.story.description;
        } else {
            workspaceObjectFound.customName = newData.customName;
            if (newData.htmlLink != null) {
                // When the link URL changes, a DELETED event for the old link is published before
                // the fields are overwritten, so that event still carries the previous URL.
                if (workspaceObjectFound.htmlLink != null && !Objects.equals(workspaceObjectFound.htmlLink.url, newData.htmlLink.url)) {
                    publishObjectChangedEvent(authCtx, workspaceObjectFound, workspace.workspaceKey, ActionCategory.DELETED, true);
                }
                workspaceObjectFound.htmlLink.description = newData.htmlLink.description;
                workspaceObjectFound.htmlLink.url = newData.htmlLink.url;
            }
        }
        if (workspaceObjectFound.metadata == null) {
            workspaceObjectFound.metadata = new WorkspaceObjectMetadata();
        }
        workspaceObjectFound.metadata.lastModifiedOn = System.currentTimeMillis();
        workspaceObjectFound.metadata.lastModifiedBy = authCtx.getIdentifier();
        workspaceObjectFound.isPinned = newData.isPinned;
        workspaceObjectFound.thumbnailMode = (newData.thumbnailMode == null) ? ThumbnailMode.DEFAULT : newData.thumbnailMode;
        String previousImageId = workspaceObjectFound.customThumbnailImageId;
        workspaceObjectFound.customThumbnailDescription = newData.customThumbnailDescription;
        // A new image is stored only in UPLOAD mode, when the submitted data URL is non-blank and
        // differs from the current thumbnailData. Its id is the MD5 of the data URL, so uploading
        // the same image again yields the same id. If decoding returns null, the previous id is
        // kept.
        if (workspaceObjectFound.thumbnailMode == ThumbnailMode.UPLOAD && StringUtils.isNotBlank(newData.customThumbnailImage) && !newData.customThumbnailImage.equals(newData.thumbnailData)) {
            String imageId = DigestUtils.md5Hex(newData.customThumbnailImage);
            byte[] rawImageBytes = DataUrlUtils.decodeBase64DataUrl(newData.customThumbnailImage);
            if (rawImageBytes != null) {
                imagesDAO.setWorkspaceOriginalImage(workspace.workspaceKey, imageId, rawImageBytes, DataUrlUtils.getMimeTypeFromDataUrl(newData.customThumbnailImage));
                workspaceObjectFound.customThumbnailImageId = imageId;
            }
        } else if (!(workspaceObjectFound.thumbnailMode == ThumbnailMode.UPLOAD && StringUtils.isNotBlank(newData.customThumbnailImageId))) {
            workspaceObjectFound.customThumbnailImageId = null;
        }
        // The raw data URL is cleared so it is never written into the saved workspace; only the
        // image id persists.
        workspaceObjectFound.customThumbnailImage = null;
        // The previous image is deleted only when a different id, or none, replaced it.
        // Re-uploading identical bytes keeps the same MD5 id and deletes nothing.
        if (StringUtils.isNotBlank(previousImageId) && !Objects.equals(previousImageId, workspaceObjectFound.customThumbnailImageId)) {
            imageService.deleteWorkspaceImages(workspace.workspaceKey, Collections.singletonList(previousImageId));
        }
        // Incoming tags are trimmed, blanks dropped and duplicates removed. The registry is then
        // rebuilt so every tag in use has an entry.
        workspaceObjectFound.workspaceTags = sanitizeWorkspaceObjectTags(newData.workspaceTags);
        workspace.workspaceObjectTags = getUpdatedWorkspaceTags(workspace);
        publishObjectChangedEvent(authCtx, workspaceObjectFound, workspace.workspaceKey, ActionCategory.ADDED, true);
        workspacesDAO.save(workspace);
    }

    public String getWorkspaceObjectThumbnailData(AuthCtx authCtx, String workspaceKey, WorkspaceObject workspaceObject) throws Exception {
        enrichWorkspaceObject(authCtx, workspaceKey, workspaceObject);
        // Enriches first, then returns the resolved thumbnail, or an empty string when the object
        // has none.
        return StringUtils.defaultString(workspaceObject.thumbnailData);
    }

    /**
     * UPLOAD resolves to the image URL and DESCRIPTION to the custom text, and both clear
     * defaultThumbnailData. Every other mode uses the default thumbnail. A null mode leaves both
     * fields unchanged.
     */
    private void setThumbnailData(@Nullable String workspaceKey, WorkspaceObject workspaceObject) {
        if (workspaceObject.thumbnailMode == null) {
            return;
        }
        switch (workspaceObject.thumbnailMode) {
            case UPLOAD:
                workspaceObject.thumbnailData = getCustomThumbnailImageUrl(workspaceKey, workspaceObject);
                workspaceObject.defaultThumbnailData = null;
                break;
            case DESCRIPTION:
                workspaceObject.thumbnailData = workspaceObject.customThumbnailDescription;
                workspaceObject.defaultThumbnailData = null;
                break;
            default:
                workspaceObject.thumbnailData = workspaceObject.defaultThumbnailData;
                break;
        }
    }

    private @Nullable String getCustomThumbnailImageUrl(@Nullable String workspaceKey, WorkspaceObject workspaceObject) {
        // Without a workspace key or stored image id, the raw uploaded data URL is returned, which
        // may be null.
        if (StringUtils.isBlank(workspaceKey) || StringUtils.isBlank(workspaceObject.customThumbnailImageId)) {
            return workspaceObject.customThumbnailImage;
        }
        // Builds an encoded relative URL that passes the image id both as id and as hash. Since
        // the id is the MD5 of the uploaded data URL, a new upload changes the URL.
        String relativeUrl = UriComponentsBuilder.fromPath("/dip/api/image/get-image").queryParam("workspaceKey", workspaceKey).queryParam("type", "WORKSPACE_OBJECT").queryParam("id", workspaceObject.customThumbnailImageId).queryParam("hash", workspaceObject.customThumbnailImageId).encode().toUriString();
        return relativeUrl;
    }

    /**
     * Gives every listed object the same pin state and modification stamp. A missing id throws
     * before the save, after objects earlier in the list have already been changed in memory. The
     * save and the reload event happen once.
     */
    public void pinWorkspaceObjects(DSSAuthCtx authCtx, Workspace workspace, List<WorkspaceObject> pinnedObjects, Boolean isPinned)
            throws Exception {
        for (WorkspaceObject pinnedObject : pinnedObjects) {
            WorkspaceObject workspaceObjectFound = findObjectWithId(workspace, pinnedObject.id);
            if (workspaceObjectFound == null) {
                throw new NotFoundException(String.format("Object with id: %s does not exist in the workspace", pinnedObject.id));
            }
            if (workspaceObjectFound.metadata == null) {
                workspaceObjectFound.metadata = new WorkspaceObjectMetadata();
            }
            workspaceObjectFound.metadata.lastModifiedOn = System.currentTimeMillis();
            workspaceObjectFound.metadata.lastModifiedBy = authCtx.getIdentifier();
            workspaceObjectFound.isPinned = isPinned;
        }
        workspacesDAO.save(workspace);
        publishWorkspaceReloadNeeded(authCtx, workspace.workspaceKey);
    }

    /**
     * Turns pending-email entries into user entries when exactly one existing user has that email.
     * Matching uses the lowercased email, and only happens when permissions by email are enabled.
     * Several matches are logged and left pending; no match stays pending. Entries are changed in
     * place, and any exception is logged and swallowed, leaving earlier conversions applied.
     */
    private void convertWorkspacePendingUserEmailPermissionsIfMatchingUser(Workspace workspace) {
        if (workspace == null || workspace.permissions == null) {
            return;
        }
        try {
            List<PermissionItem> pendingEmailPermissions = workspace.permissions.stream()
                    .filter(permission -> permission != null && StringUtils.isNotBlank(permission.pendingUserEmail)).collect(Collectors.toList());
            if (pendingEmailPermissions.isEmpty()) {
                return;
            }
            GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            if (!GeneralSettingsService.arePermissionsByEmailEnabled(generalSettings)) {
                return;
            }
            Multimap<String, String> loginsByEmails = UsersService.buildLoginsByEmailMap(usersService.listUsersUnsafe());
            for (PermissionItem permission : pendingEmailPermissions) {
                if (permission.pendingUserEmail == null) {
                    continue;
                }
                Collection<String> matchingUserLogins = loginsByEmails.get(permission.pendingUserEmail.toLowerCase(Locale.ROOT));
                if (matchingUserLogins.size() == 1) {
                    String login = matchingUserLogins.iterator().next();
                    convertPendingPermissionItem(permission, login);
                } else if (matchingUserLogins.size() > 1) {
                    logger.warnV("Multiple users (%s) found for email %s, not converting permission %s in workspace %s.",
                            String.join(", ", matchingUserLogins), permission.pendingUserEmail, JSON.log(permission), workspace.workspaceKey);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to convert pendingUserEmail permission for workspace " + workspace.workspaceKey, e);
        }
    }

    @VisibleForTesting
    void resolveInvitationEmailStatuses(Workspace workspace) {
        try {
            @Nullable
            Workspace existingWorkspace = workspacesDAO.getOrNullUnsafe(workspace.workspaceKey);
            if (existingWorkspace == null) {
                return;
            }
            Map<String, InvitationEmailStatus> statusesByEmail = new HashMap<>();
            existingWorkspace.permissions.stream()
                .filter(permission -> permission != null && permission.pendingUserEmail != null && permission.invitationEmailStatus != null)
                .forEach(permission -> statusesByEmail.put(permission.pendingUserEmail.toLowerCase(Locale.ROOT), permission.invitationEmailStatus));
            for (PermissionItem permission : workspace.permissions) {
                if (permission != null && permission.pendingUserEmail != null && !InvitationEmailStatus.SENT.equals(
                        permission.invitationEmailStatus) && !InvitationEmailStatus.FAILED.equals(permission.invitationEmailStatus)
                ) {
                    String normalizedEmail = permission.pendingUserEmail.toLowerCase(Locale.ROOT);
                    permission.invitationEmailStatus = statusesByEmail.getOrDefault(normalizedEmail, permission.invitationEmailStatus);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to check for existing email permission statuses in workspace " + workspace.workspaceKey);
        }
    }

    /**
     * Clears the email and its status so the entry counts as an ordinary user entry in diffs and
     * squashing. The assert is active only when the JVM runs with assertions enabled.
     */
    private void convertPendingPermissionItem(PermissionItem item, String user) {
        assert (item.pendingUserEmail != null);
        item.user = user;
        item.pendingUserEmail = null;
        item.invitationEmailStatus = null;
    }

    /**
     * Reads the stored thumbnail for the object and returns it as a PNG data URL. When none exists
     * it returns null, and for web apps and dashboards it also asks for a screenshot capture. The
     * stream is closed by try-with-resources.
     */
    private String getObjectThumbnail(AuthCtx authCtx, String projectKey, TaggableType type, String id) throws IOException {
        try (InputStream thumbnailStream = imageService.getImage(projectKey, type.toString(), id, null, new MutableLong(), null, null, null)) {
            if (thumbnailStream == null) {
                if (type == TaggableType.WEB_APP) {
                    triggerWebAppThumbnailGeneration(authCtx, projectKey, id);
                }
                if (type == TaggableType.DASHBOARD) {
                    triggerDashboardThumbnailGeneration(authCtx, projectKey, id);
                }
                return null;
            } else {
                return "data:image/png;base64,\n" + BaseEncoding.base64().encode(ByteStreams.toByteArray(thumbnailStream));
            }
        }
    }

    /**
     * When a transaction is attached to this thread, the capture request is handed to
     * ShortTaskExecutor instead of running inline. Without one it runs directly. Failures are
     * logged, never thrown.
     */
    private void triggerWebAppThumbnailGeneration(AuthCtx authCtx, String projectKey, String webAppId) {
        if (TransactionContext.hasAttachedTransaction()) {
            ShortTaskExecutor.submit(() -> {
                doTriggerWebAppThumbnailGeneration(authCtx, projectKey, webAppId);
                return null;
            });
        } else {
            doTriggerWebAppThumbnailGeneration(authCtx, projectKey, webAppId);
        }
    }

    private void doTriggerWebAppThumbnailGeneration(AuthCtx authCtx, String projectKey, String webAppId) {
        try {
            webAppScreenshotsService.startScreenshotCaptureIfNotAlreadyRunning(
                    authCtx, new TaggableObjectRef(projectKey, TaggableType.WEB_APP, webAppId));
        } catch (Exception e) {
            logger.warn("Failed to trigger webapp thumbnail generation for " + projectKey + "." + webAppId, e);
        }
    }

    /**
     * Same threading rule as the web app variant, with the request going to the dashboard
     * screenshot service.
     */
    private void triggerDashboardThumbnailGeneration(AuthCtx authCtx, String projectKey, String dashboardId) {
        if (TransactionContext.hasAttachedTransaction()) {
            ShortTaskExecutor.submit(() -> {
                doTriggerDashboardThumbnailGeneration(authCtx, projectKey, dashboardId);
                return null;
            });
        } else {
            doTriggerDashboardThumbnailGeneration(authCtx, projectKey, dashboardId);
        }
    }

    private void doTriggerDashboardThumbnailGeneration(AuthCtx authCtx, String projectKey, String dashboardId) {
        try {
            dashboardsScreenshotsService.startScreenshotCaptureIfNotAlreadyRunning(
                    authCtx, new TaggableObjectRef(projectKey, TaggableType.DASHBOARD, dashboardId));

        } catch (Exception e) {
            logger.warn("Failed to trigger dashboard thumbnail generation for " + projectKey + "." + dashboardId, e);
        }
    }

    /**
     * The project key comes from the ref's location rather than its projectKey field. The details
     * JSON carries the workspace display name.
     */
    private DSSEvent buildShareEvent(TaggableObjectRef tor, AuthCtx authCtx, String workspaceKey, JsonObject details) {
        final String projectKey = tor.getLoc().getProjectKey();
        return new TaggableObjectChangedEvent(tor.type, projectKey, tor.id, authCtx, shareAction(tor.type), null, workspaceKey).withDetails(details);
    }

    private DSSEvent buildWorkspaceObjectAddedEvent(TaggableObjectRef tor, AuthCtx authCtx, String workspaceKey) {
        return buildWorkspaceObjectChangeEvent(tor, authCtx, workspaceKey, null, ActionCategory.ADDED, false);
    }

    private DSSEvent buildWorkspaceObjectRemovedEvent(TaggableObjectRef tor, AuthCtx authCtx, String workspaceKey) {
        return buildWorkspaceObjectChangeEvent(tor, authCtx, workspaceKey, null, ActionCategory.REMOVED, false);
    }

    /**
     * Shared builder for object events; a null auth context gives a null actor.
     */
    private DSSEvent buildWorkspaceObjectChangeEvent(TaggableObjectRef tor, AuthCtx authCtx, String workspaceKey, String customName, ActionCategory action, boolean ignoreInTimeline) {
        final String user = authCtx != null ? authCtx.getIdentifier() : null;
        return new WorkspaceObjectChangedEvent(workspaceKey, tor.projectKey, tor.type, tor.id, customName, action, user, ignoreInTimeline);
    }

    /**
     * A blank custom name falls back to the link's own name. This overload never hides the event
     * from timelines.
     */
    private DSSEvent buildWorkspaceLinkEvent(AuthCtx authCtx, String workspaceKey, HtmlLink link,
                                             String customName, ActionCategory action) {
        final String user = authCtx != null ? authCtx.getIdentifier() : null;
        return new WorkspaceLinkChangedEvent(workspaceKey, link.id, StringUtils.defaultIfBlank(customName, link.name), link.url, link.description, action, user, false);
    }

    private DSSEvent buildWorkspaceLinkEvent(AuthCtx authCtx, String workspaceKey, HtmlLink link,
                                             String customName, ActionCategory action, boolean ignoreInTimeline) {
        final String user = authCtx != null ? authCtx.getIdentifier() : null;
        return new WorkspaceLinkChangedEvent(workspaceKey, link.id, StringUtils.defaultIfBlank(customName, link.name), link.url, link.description, action, user, ignoreInTimeline);
    }

    private DSSEvent buildCreateEvent(AuthCtx authCtx, Workspace workspace) {
        final String user = authCtx != null ? authCtx.getIdentifier() : null;
        return new WorkspaceCreatedEvent(workspace.workspaceKey, workspace.displayName, user);
    }

    private DSSEvent buildUpdateEvent(AuthCtx authCtx, Workspace workspace) {
        final String user = authCtx != null ? authCtx.getIdentifier() : null;
        return new WorkspaceUpdatedEvent(workspace.workspaceKey, workspace.displayName, user);
    }

    private DSSEvent buildDeleteEvent(String workspaceKey) {
        return new WorkspaceDeletedEvent(workspaceKey);
    }

    private DSSEvent buildDatastoryObjectCreatedEvent(AuthCtx authCtx, String workspaceKey, Story story) {
        return buildDatastoryObjectEvent(authCtx, workspaceKey, story, ActionCategory.ADDED, false);
    }

    private DSSEvent buildDatastoryObjectRemovedEvent(AuthCtx authCtx, String workspaceKey, Story story, boolean ignoreInTimeline) {
        return buildDatastoryObjectEvent(authCtx, workspaceKey, story, ActionCategory.REMOVED, ignoreInTimeline);
    }

    private DSSEvent buildDatastoryObjectEvent(AuthCtx authCtx, String workspaceKey, Story story, ActionCategory action, boolean ignoreInTimeline) {
        final String user = authCtx != null ? authCtx.getIdentifier() : null;
        return new WorkspaceDatastoryChangedEvent(workspaceKey, story.title, story.id, action, user, ignoreInTimeline);
    }

    /**
     * Maps shareable types to their shared-to-workspace action; any other type, such as PROJECT,
     * maps to UNKNOWN.
     */
    private ActionType shareAction(TaggableType type) {
        switch (type) {
        case DASHBOARD :
            return ActionType.DASHBOARD_SHARED_TO_WORKSPACE;
        case INSIGHT:
            return ActionType.INSIGHT_SHARED_TO_WORKSPACE;
        case WEB_APP:
            return ActionType.WEB_APP_SHARED_TO_WORKSPACE;
        case ARTICLE:
            return ActionType.ARTICLE_SHARED_TO_WORKSPACE;
        case DATASET:
            return ActionType.DATASET_SHARED_TO_WORKSPACE;
        default:
            return ActionType.UNKNOWN;
        }
    }
    
    /**
     * Story objects reuse their story id as the object id, which deleteDatastories and
     * checkDatastoryExist rely on when they look stories up by object id. Every other object, or a
     * story with a blank id, gets SecretKeyGenerator.generate(8).
     */
    private String generateWorkspaceObjectId(WorkspaceObject workspaceObject) {
        final String existingId = (workspaceObject != null && workspaceObject.story != null) ? workspaceObject.story.id : null;
        return StringUtils.isBlank(existingId) ? SecretKeyGenerator.generate(8) : existingId;
    }

    /**
     * The first entry naming this user decides the result. Group entries and later duplicates are
     * ignored, and a user with no entry is not an admin.
     */
    private static boolean isAdmin(String user, Workspace workspace) {
        for (PermissionItem permission : workspace.permissions) {
            if (user.equals(permission.user)) {
                return permission.admin;
            }
        }
        return false;
    }

    private static JsonObject workspaceDetails(Workspace workspace) {
        JsonObject details = new JsonObject();
        details.addProperty("workspaceDisplayName", workspace.displayName);
        return details;
    }

    /**
     * allAuthorized grants everything. Otherwise an entry must match the ref's id and type and
     * allow the mode; project keys are not compared because the list already belongs to one
     * project.
     */
    private static boolean isObjectAuthorized(TaggableObjectRef objectRef, ProjectDashboardAuthorizations dashboardAuthorizations, ReaderAuthorization.Mode mode) {
        return dashboardAuthorizations.allAuthorized
                || dashboardAuthorizations.authorizations.stream()
                    .anyMatch(
                            authorization -> authorization.objectRef != null
                                    && authorization.objectRef.objectId.equals(objectRef.id)
                                    && authorization.objectRef.objectType.equals(objectRef.type)
                                    && authorization.can(mode));
    }

    /**
     * Returns an entry matching id and type regardless of the rights it grants, so
     * addObjectsAuthorizations can upgrade it instead of adding a second one.
     */
    private static Optional<ReaderAuthorization> getDashboardAuthorization(TaggableObjectRef objectRef, ProjectDashboardAuthorizations dashboardAuthorizations) {
        return dashboardAuthorizations.authorizations.stream()
                .filter(authorization -> authorization.objectRef != null && authorization.objectRef.objectId.equals(objectRef.id)  && authorization.objectRef.objectType.equals(objectRef.type))
                .findAny();
    }

    /**
     * Returns the first object with this id that also passes the validator; null ids match objects
     * whose id is null.
     */
    private static WorkspaceObject findObjectWithId(Workspace workspace, String objectId, Function<WorkspaceObject, Boolean> validator) {
        for (WorkspaceObject workspaceObject : workspace.workspaceObjects) {
            if (Objects.equals(workspaceObject.id, objectId) && validator.apply(workspaceObject)) {
                return workspaceObject;
            }
        }
        return null;
    }

    public static boolean isWorkspaceSupportedType(TaggableType type) {
        return type == TaggableType.WORKSPACE_LINK ||
                type == TaggableType.WORKSPACE ||
                type == TaggableType.WORKSPACE_STORY ||
                type == TaggableType.DATASET ||
                type == TaggableType.ARTICLE ||
                type == TaggableType.DASHBOARD ||
                type == TaggableType.WEB_APP ||
                type == TaggableType.PROJECT;
    }

    /**
     * References and app entries require share-to-workspace rights; links and stories do not.
     */
    public static boolean needsShareToWorkspaceRights(WorkspaceObject object) {
        return object.reference != null || StringUtils.isNotBlank(object.appId);
    }

    public static WorkspaceObject findObjectWithId(Workspace workspace, String objectId) {
        return findObjectWithId(workspace, objectId, wo -> true);
    }

    public static WorkspaceObject findDatasetWithId(Workspace workspace, String objectId) {
        Function<WorkspaceObject, Boolean> isDataset = wo -> wo.reference != null && wo.reference.type == TaggableType.DATASET;
        return findObjectWithId(workspace, objectId, isDataset);
    }

    /**
     * Matches on project key, type and id together; a null workspace or object list returns null.
     */
    public @Nullable WorkspaceObject findWorkspaceObjectByReference(
        @Nullable Workspace workspace,
        String projectKey,
        TaggableType taggableType,
        String objectId
    ) {
        if (workspace == null || workspace.workspaceObjects == null) {
            return null;
        }
        for (WorkspaceObject workspaceObject : workspace.workspaceObjects) {
            if (workspaceObject.reference != null
                && Objects.equals(projectKey, workspaceObject.reference.projectKey)
                && taggableType == workspaceObject.reference.type
                && Objects.equals(objectId, workspaceObject.reference.id)) {
                return workspaceObject;
            }
        }
        return null;
    }

    /**
     * Returns the start time of the latest successful build, or -1 when none exists or the jobs
     * database lookup fails.
     */
    private long getLastBuildTime(String projectKey, String datasetId) {
        long lastBuildTime = -1;
        try {
            ObjectBuild ob = jobsDBService.getLatestSuccessfulBuildForObject(projectKey, datasetId);
            lastBuildTime = (ob == null) ? -1 : ob.buildStartTime;
        } catch (SQLException e) {
            logger.warn("Failed to get last build time for dataset " + projectKey + "." + datasetId, e);
        }
        return lastBuildTime;
    }

    /**
     * App entries take tags from their template manifest; everything else takes tags from its
     * reference. The result is always trimmed and de-duplicated.
     */
    private List<String> getSourceTags(@Nullable WorkspaceObject workspaceObject) throws IOException {
        if (workspaceObject == null) {
            return Collections.emptyList();
        }
        if (StringUtils.isNotBlank(workspaceObject.appId)) {
            AppManifest appManifest = appsService.getAppTemplateManifestUnsafe_T(workspaceObject.appId);
            return sanitizeWorkspaceObjectTags(appManifest.tags);
        }
        return getSourceTags(workspaceObject.reference);
    }

    private List<String> getSourceTags(@Nullable TaggableObjectRef objectRef) throws IOException {
        if (objectRef == null || objectRef.type == null) {
            return Collections.emptyList();
        }
        // Only dashboards, web apps, articles and datasets carry source tags. Each lookup goes to
        // that kind's DAO, and other types give an empty list.
        return switch (objectRef.type) {
            case DASHBOARD -> sanitizeWorkspaceObjectTags(dashboardsDAO.getMandatoryUnsafe(objectRef.projectKey, objectRef.id).tags);
            case WEB_APP -> sanitizeWorkspaceObjectTags(webAppsDAO.getMandatoryUnsafe(objectRef.projectKey, objectRef.id).tags);
            case ARTICLE -> sanitizeWorkspaceObjectTags(articlesDAO.getMandatoryUnsafe(objectRef.projectKey, objectRef.id).tags);
            case DATASET -> sanitizeWorkspaceObjectTags(datasetsDAO.getMandatoryUnsafe(objectRef.projectKey, objectRef.id).tags);
            default -> Collections.emptyList();
        };
    }

    /**
     * Picks the source tags' entries from the project's tag list. A tag missing from the project
     * maps to null, which sanitizing turns into an empty TagInfo with no color.
     */
    private Map<String, TagInfo> getSourceTagInfos(@Nullable TaggableObjectRef objectRef, List<String> sourceTags) throws IOException {
        if (objectRef == null || objectRef.type == null || objectRef.projectKey == null) {
            return Collections.emptyMap();
        }
        Map<String, TagInfo> allProjectTags = taggingService.listTagsUnsafe(objectRef.projectKey).tags;
        Map<String, TagInfo> usedTags = new HashMap<>();
        for (String tag : sourceTags) {
            usedTags.put(tag, allProjectTags.get(tag));
        }
        return sanitizeWorkspaceObjectTags(usedTags);
    }

    /**
     * Copies a tag's color into the workspace registry only when the source has a color and the
     * workspace entry has none. Existing workspace colors are never overwritten.
     */
    private void copySourceTagColors(Workspace workspace, @Nullable TaggableObjectRef objectRef, List<String> sourceTags) throws IOException {
        if (workspace == null || sourceTags.isEmpty()) {
            return;
        }
        Map<String, TagInfo> sourceTagInfos = getSourceTagInfos(objectRef, sourceTags);
        if (sourceTagInfos.isEmpty()) {
            return;
        }
        if (workspace.workspaceObjectTags == null) {
            workspace.workspaceObjectTags = new LinkedHashMap<>();
        }
        for (String tag : sourceTags) {
            TagInfo sourceTagInfo = sourceTagInfos.get(tag);
            if (sourceTagInfo == null || StringUtils.isBlank(sourceTagInfo.color)) {
                continue;
            }
            TagInfo workspaceTagInfo = workspace.workspaceObjectTags.computeIfAbsent(tag, ignored -> new TagInfo());
            if (StringUtils.isBlank(workspaceTagInfo.color)) {
                workspaceTagInfo.color = sourceTagInfo.color;
            }
        }
    }

    /**
     * Applies renames and deletions requested through the registry. Example: registry {"old":
     * rename to "new", color c} with object tags ["old","gone"] yields registry {"new": c} and
     * object tags ["new"]. "gone" is dropped because it is not in the registry. A null registry
     * returns early and leaves object tags untouched.
     */
    private void updateWorkspaceTagsAndUsage(Workspace workspace) {
        if (workspace == null || workspace.workspaceObjectTags == null) {
            return;
        }

        Map<String, TagInfo> normalizedWorkspaceTags = sanitizeWorkspaceObjectTags(workspace.workspaceObjectTags);
        Map<String, String> renamedTags = new LinkedHashMap<>();
        Map<String, TagInfo> finalWorkspaceTags = new LinkedHashMap<>();

        normalizedWorkspaceTags.forEach((tag, tagInfo) -> {
            String updatedTagName = StringUtils.trimToNull(tagInfo.updatedTagName);
            if (updatedTagName != null && !updatedTagName.equals(tag)) {
                renamedTags.put(tag, updatedTagName);
                // When two tags are renamed to the same name, the first one's color is kept. An
                // unrenamed tag of that name appearing later overwrites it through the plain put
                // below.
                if (!finalWorkspaceTags.containsKey(updatedTagName)) {
                    finalWorkspaceTags.put(updatedTagName, new TagInfo(tagInfo.color));
                }
            } else {
                finalWorkspaceTags.put(tag, new TagInfo(tagInfo.color));
            }
        });

        if (workspace.workspaceObjects != null) {
            for (WorkspaceObject workspaceObject : workspace.workspaceObjects) {
                LinkedHashSet<String> updatedTags = new LinkedHashSet<>();
                for (String tag : sanitizeWorkspaceObjectTags(workspaceObject.workspaceTags)) {
                    String renamedTag = renamedTags.getOrDefault(tag, tag);
                    // Filtering against the final registry is what deletes tags: removing a tag
                    // from the registry removes it from every object.
                    if (finalWorkspaceTags.containsKey(renamedTag)) {
                        updatedTags.add(renamedTag);
                    }
                }
                workspaceObject.workspaceTags = new ArrayList<>(updatedTags);
            }
        }

        workspace.workspaceObjectTags = finalWorkspaceTags;
    }

    /**
     * Starts with every tag used by objects, with an empty TagInfo, then overlays the existing
     * registry. Stored colors therefore win, and registry entries used by no object are kept. New
     * keys from the overlay are appended after the used tags.
     */
    private Map<String, TagInfo> getUpdatedWorkspaceTags(@Nullable Workspace workspace) {
        if (workspace == null) {
            return new LinkedHashMap<>();
        }
        Map<String, TagInfo> allWorkspaceTags = new LinkedHashMap<>();
        if (workspace.workspaceObjects != null) {
            for (WorkspaceObject workspaceObject : workspace.workspaceObjects) {
                for (String tag : sanitizeWorkspaceObjectTags(workspaceObject.workspaceTags)) {
                    allWorkspaceTags.putIfAbsent(tag, new TagInfo());
                }
            }
        }
        allWorkspaceTags.putAll(sanitizeWorkspaceObjectTags(workspace.workspaceObjectTags));
        return allWorkspaceTags;
    }

    /**
     * Trims, drops blanks and de-duplicates while keeping first-seen order: [" a", "a", "", "b "]
     * becomes ["a", "b"].
     */
    private List<String> sanitizeWorkspaceObjectTags(@Nullable List<String> tags) {
        if (tags == null || tags.isEmpty()) {
            return new ArrayList<>();
        }
        LinkedHashSet<String> normalizedTags = new LinkedHashSet<>();
        for (String tag : tags) {
            if (StringUtils.isNotBlank(tag)) {
                normalizedTags.add(tag.trim());
            }
        }
        return new ArrayList<>(normalizedTags);
    }

    /**
     * Keys are trimmed and blank keys dropped. Values are copied with trimmed color and rename
     * fields, and null values become an empty TagInfo. When two keys trim to the same text, the
     * later value wins but the first key's position is kept.
     */
    private Map<String, TagInfo> sanitizeWorkspaceObjectTags(@Nullable Map<String, TagInfo> tags) {
        if (tags == null || tags.isEmpty()) {
            return new LinkedHashMap<>();
        }
        Map<String, TagInfo> normalizedTags = new LinkedHashMap<>();
        for (Map.Entry<String, TagInfo> entry : tags.entrySet()) {
            String tag = StringUtils.trimToNull(entry.getKey());
            if (tag == null) {
                continue;
            }
            TagInfo value = entry.getValue();
            TagInfo tagInfo = new TagInfo();
            if (value != null) {
                tagInfo.color = StringUtils.trimToNull(value.color);
                tagInfo.updatedTagName = StringUtils.trimToNull(value.updatedTagName);
            }
            normalizedTags.put(tag, tagInfo);
        }
        return normalizedTags;
    }
    
    /**
     * Per-call options for addObjects; with the default, tags supplied on the incoming objects are
     * kept as given.
     */
    public static class AddObjectsOptions {
        public boolean copySourceTagsOnAdd = false;
    }
}
