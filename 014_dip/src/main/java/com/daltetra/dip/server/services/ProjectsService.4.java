package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.ProjectDashboardAuthorizations;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization.Mode;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ForbiddenObjectException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IDataCollectionPermissionsService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.IWorkspacePermissionsService;
import com.daltetra.dip.security.Privileges.LabelingLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.util.ArrayList;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
public class ProjectsService implements IProjectsService {
    @Autowired private UIAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private IWorkspacePermissionsService workspacePermissionsService;
    @Autowired private InsightsService insightsService;
    @Autowired private ProjectsDAO projectsDAO;
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private IDataCollectionPermissionsService dataCollectionPermissionsService;

    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;

    /**
     * Enum to represent a level of visibility that an object can have
     * compared to some project.
     */
    public enum ObjectVisibility {
        /**
         * The declaration order does not rank the levels. The code checks for READ before DISCOVER
         * explicitly, so comparing ordinals would misrank them.
         */
        NONE,
        READ,
        DISCOVER
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.projects");

    /**
     * Gets the visibility that a user holds on an object from the
     * dashboard authorization.
     * Note that the visibility is derived in the following order:
     *
     * If the object is visually authorized in the source project's dashboard authorization,
     * returns this visibility.
     *
     * Else
     *
     * If the object is visually authorized in any of the destination projects to which
     * the object is exposed, returns this visibility.
     *
     * Else
     *
     * Returns NONE.
     *
     * This overload allows to specify that any visibility other than "NONE" should prevent
     * visibility from being computed on other projects, in order to optimize cases when we are only
     * interested in knowing whether the visibility is not "NONE".
     *
     * @param authCtx         Auth context
     * @param project         Source project of the object for which to get visibility
     * @param type            Type of an object for which to get visibility
     * @param id              ID of an object for which to get visibility
     * @param stopIfAnyVisibility Whether to stop visibility resolution and return
     * immediately when the visibility is not "None"
     * @return ObjectVisibility representing the visibility that the user holds
     * on an object
     */
    private ObjectVisibility getVisibilityFromDashboardAuthorizations(
            AuthCtx authCtx,
            SerializedProject project,
            TaggableType type,
            String id,
            boolean stopIfAnyVisibility
    ) throws IOException, DKUSecurityException {
        final SmartObjectRef objectRef = SmartObjectRef.localRef(type, id);

        final ObjectVisibility visibilityFromSourceDashboardAuth =
                project.dashboardAuthorizations.getObjectVisibility(objectRef);

        // A READ from the source project wins at once and no foreign project is read. With
        // stopIfAnyVisibility set, a source DISCOVER also returns at once, since the caller only
        // needs to know the result is not NONE.
        if (visibilityFromSourceDashboardAuth == ObjectVisibility.READ || (stopIfAnyVisibility && visibilityFromSourceDashboardAuth != ObjectVisibility.NONE)) {
            return visibilityFromSourceDashboardAuth;
        }

        // Check for visibility from foreign dashboards
        final ObjectVisibility visibilityFromForeignDashboardAuth =
                getVisibilityFromForeignDashboardAuthorizations(authCtx, project, type, id, stopIfAnyVisibility);

        // A foreign READ outranks a source DISCOVER, so the source result can only be returned
        // early when it is READ. The overall rank is READ, then DISCOVER, then NONE.
        if (visibilityFromForeignDashboardAuth == ObjectVisibility.READ) {
            return ObjectVisibility.READ;
        }

        // At that point, local NONE / DISCOVER, foreign NONE / DISCOVER cases remain

        if (visibilityFromSourceDashboardAuth == ObjectVisibility.DISCOVER
                || visibilityFromForeignDashboardAuth == ObjectVisibility.DISCOVER) {
            return ObjectVisibility.DISCOVER;
        }

         return ObjectVisibility.NONE;
    }

    /**
     * Gets the visibility that a user holds on an object from foreign dashboard authorizations.
     * Note that the visibility is resolved by checking the dashboard authorizations of the
     * projects the object is exposed to.
     *
     * @param authCtx         Auth context
     * @param project         Source project of the object for which to get visibility
     * @param type            Type of an object for which to get visibility
     * @param id              ID of an object for which to get visibility
     * @param stopIfAnyVisibility Whether to stop visibility resolution and return
     * immediately when the visibility is not "None"
     * @return ObjectVisibility representing the visibility that the user holds
     * on an object
     */
    private ObjectVisibility getVisibilityFromForeignDashboardAuthorizations(
            AuthCtx authCtx,
            SerializedProject project,
            TaggableType type,
            String id,
            boolean stopIfAnyVisibility) throws IOException, DKUSecurityException {
        ObjectVisibility visibility = ObjectVisibility.NONE;
        for (String targetProjectKey: project.exposedObjects.getProjectsExposedTo(type, id)) {
            final SerializedProject targetProject = this.getOrNullUnsafe(targetProjectKey);
            // Projects that cannot be loaded, or whose dashboards the user cannot read, are
            // skipped. Their authorizations never widen what the user sees.
            if (targetProject == null|| !permissionsService.hasProjectPrivilege(
                    authCtx, targetProject, ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                continue;
            }

            // The target project stores its authorizations with refs seen from its own side,
            // carrying the source project key. A local ref would not match them.
            SmartObjectRef refFromTarget = SmartObjectRef.fromResolved(type, project.projectKey, id, targetProjectKey);

            final ObjectVisibility targetProjectVisibility = targetProject.dashboardAuthorizations.getObjectVisibility(refFromTarget);
            // READ ends the scan. DISCOVER only becomes the fallback because a later target may
            // still grant READ, unless stopIfAnyVisibility asks to stop at the first non-NONE
            // answer.
            if (targetProjectVisibility == ObjectVisibility.READ || (stopIfAnyVisibility && targetProjectVisibility != ObjectVisibility.NONE)) {
                return targetProjectVisibility;
            }
            if (targetProjectVisibility == ObjectVisibility.DISCOVER) {
                visibility = ObjectVisibility.DISCOVER;
            }
        }
        return visibility;
    }

    /**
     * Gets a user visibility on a given object of a project, through project access, sharing,
     * dashboard authorizations, workspaces, data collections and exposure to other projects.
     *
     * @param authCtx The auth context
     * @param project The source project of the object, from where it's accessed
     * @param type    Type of the object to check visibility from
     * @param id      ID of an object to check visibility from
     * @return Highest level of visibility on the given object
     * @throws DKUSecurityException
     * @throws IOException
     */
    public ObjectVisibility getObjectVisibility(
            AuthCtx authCtx,
            SerializedProject project,
            TaggableType type,
            String id
    ) throws DKUSecurityException, IOException {
        // A missing project gives NONE instead of failing.
        if (project == null) {
            return ObjectVisibility.NONE;
        }

        // All the ways of getting READ are tried before any DISCOVER check. This way a DISCOVER
        // grant never hides a READ that a later check would give.
        if( hasReadAccessThroughProjectOrSharingMechanism(
                authCtx,
                type,
                AnyLoc.resolveSmart(project.projectKey, id)
        ) ) {
            return ObjectVisibility.READ;
        }

        final SmartObjectRef objectRef = SmartObjectRef.localRef(type, id);
        final boolean hasReadDashboardPermission = permissionsService.hasProjectPrivilege(authCtx, project.projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);

        // A reader authorization alone gives nothing. It needs either READ_DASHBOARDS on the
        // project or the object being in a readable data collection.
        final boolean isReaderAuthorized = project.dashboardAuthorizations.hasObjectAuthorization(objectRef, ReaderAuthorization.Mode.READ);
        if (hasReadDashboardPermission && isReaderAuthorized) {
            return ObjectVisibility.READ;
        }

        // User access through workspaces
        if (workspacePermissionsService.isObjectReadableViaSomeWorkspace(authCtx, project.projectKey, type, id)) {
            return ObjectVisibility.READ;
        }

        final boolean isObjectInAnyReadableDataCollection =  dataCollectionPermissionsService.isObjectContainedInAnyReadableDataCollection(authCtx, project.projectKey, type, id);

        if (isReaderAuthorized && isObjectInAnyReadableDataCollection) {
            return ObjectVisibility.READ;
        }

        // Check for visibility of the object through objects' exposure
        final ObjectVisibility visibilityFromForeignDashboardAuth =
                getVisibilityFromForeignDashboardAuthorizations(authCtx, project, type, id, false);

        // Every local READ path has been tried already, so returning a foreign DISCOVER here gives
        // the same level the local DISCOVER check below would give.
        if (visibilityFromForeignDashboardAuth != ObjectVisibility.NONE) {
            return visibilityFromForeignDashboardAuth;
        }

        // If the user has DISCOVER privilege AND (READ_DASHBOARD OR is in readable data collection)
        final boolean isDiscoverAuthorized = project.dashboardAuthorizations.hasObjectAuthorization(objectRef, ReaderAuthorization.Mode.DISCOVER);

        // Local DISCOVER needs the same companion condition as local READ: dashboard read rights
        // or a readable data collection.
        if (isDiscoverAuthorized && (hasReadDashboardPermission || isObjectInAnyReadableDataCollection)) {
            return ObjectVisibility.DISCOVER;
        }
        return ObjectVisibility.NONE;
    }

    /**
     * Both conditions must hold: the object carries an authorization in the given mode, and it
     * sits in some data collection the user can read. A project that cannot be loaded gives false.
     */
    public boolean hasPermissionViaSomeDataCollection(
            final AuthCtx user, final String objectProjectKey, final TaggableType objectType, final String objectId,
            final Mode mode
    ) throws IOException, DKUSecurityException {
        // get the project to which object belongs
        final SerializedProject sourceProject = projectsDAO.getOrNullUnsafe(objectProjectKey);
        final SmartObjectRef objectRef = SmartObjectRef.localRef(objectType, objectId);

        return (
                sourceProject != null &&
                        // object a) has readers authorization mode b) is a part of the data collection, which c) can be READ by the user
                        sourceProject.dashboardAuthorizations.hasObjectAuthorization(objectRef, mode) &&
                        dataCollectionPermissionsService.isObjectContainedInAnyReadableDataCollection(user, sourceProject.projectKey, objectType, objectId));
    }

    /**
     * The user must hold READ_CONF on the requesting project before exposure rules are looked at.
     * A match needs the same type, the same local name, and a rule that admits the requesting
     * project.
     */
    @Override
    public boolean hasExposedObjectAccess(TaggableType type, AuthCtx u, AnyLoc loc, String projectKey) throws IOException, DKUSecurityException {
        if(!permissionsService.hasProjectPrivilege(u, projectKey, ProjectLevelPrivilegeType.READ_CONF))
            return false;
        SerializedProject sp = getOrNullUnsafe(loc.getProjectKey());
        if (sp != null) {
            for (ExposedObject exposedObject: sp.exposedObjects.objects) {
                logger.trace("Check a rule " + JSON.log(exposedObject) + " for " + loc.getId() + " from " + projectKey);
                if (exposedObject.type == type && exposedObject.localName.equals(loc.getId()) && exposedObject.canAccess(projectKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same as hasExposedObjectAccess, except the type is not compared. Any exposed object whose
     * local name equals the id counts, whatever its type.
     */
    @Override
    public boolean hasExposedObjectAccessWithUnknownType(AuthCtx u, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException {
        if(!permissionsService.hasProjectPrivilege(u, contextProjectKey, ProjectLevelPrivilegeType.READ_CONF))
            return false;
        SerializedProject sp = getOrNullUnsafe(loc.getProjectKey());
        if (sp != null) {
            for (ExposedObject dp: sp.exposedObjects.objects) {
                logger.trace("Check a rule " + JSON.log(dp) + " for " + loc.getId() + " from " + contextProjectKey);
                if (dp.localName.equals(loc.getId()) && dp.canAccess(contextProjectKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isObjectAvailableInProject(SmartObjectRef objectRef, String contextProjectKey) throws IOException {
        // objectRef that is not foreign will be available even if not exposed explicitly.
        if(objectRef.isForeign() && !contextProjectKey.equals(objectRef.projectKey)) {
            SerializedProject sp = getOrNullUnsafe(objectRef.projectKey);
            if (sp != null) {
                for (ExposedObject dp: sp.exposedObjects.objects) {
                    if (dp.type == objectRef.objectType && dp.localName.equals(objectRef.objectId) &&
                            dp.canAccess(contextProjectKey)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }


    @Override
    public void failIfLocNotAvailableInProject(TaggableType type, AnyLoc loc, String contextProjectKey) throws ForbiddenObjectException, IOException {
        // An object in its own project needs no exposure rule.
        if (loc.getProjectKey().equals(contextProjectKey)) {
            return;
        }
        SerializedProject sp = getOrNullUnsafe(loc.getProjectKey());
        if (sp != null) {
            for (ExposedObject exposedObject: sp.exposedObjects.objects) {
                if (exposedObject.type == type && exposedObject.localName.equals(loc.getId()) && exposedObject.canAccess(contextProjectKey)) {
                    return;
                }
            }
        }
        // Thrown both when no rule matches and when the source project cannot be loaded.
        throw new ForbiddenObjectException(loc.getId() + " from project " + loc.getProjectKey() + " is no longer shared with this project. " +
            "Please have it shared again or remove it from this project.");
    }

    /**
     * Checks if a user has a right to read the object,
     * either through a source dashboard authorization,
     * or through some Data Collection.
     *
     * @param authCtx           The auth context
     * @param objectRef         The reference to the object that we want to check read permission for
     * @param contextProjectKey The key of the project through which we request to access the object
     * @return True if the user has a read permission on a given object, false otherwise.
     * @throws IOException
     * @throws DKUSecurityException
     */
    public boolean hasDashboardReadPermission(AuthCtx authCtx, SmartObjectRef objectRef, String contextProjectKey)
            throws IOException, DKUSecurityException {
        return hasDashboardReadPermission(authCtx, objectRef, this.getMandatoryUnsafe(contextProjectKey));
    }

    /**
     * Checks if a user has a right to read the object,
     * either through a source dashboard authorization,
     * or through some Data Collection.
     *
     * @param authCtx        The auth context
     * @param objectRef      The reference to the object that we want to check read permission for
     * @param contextProject The project through which we request to access the object
     * @return True if the user has a read permission on a given object, false otherwise.
     * @throws IOException
     * @throws DKUSecurityException
     */
    public boolean hasDashboardReadPermission(AuthCtx authCtx, SmartObjectRef objectRef, SerializedProject contextProject)
            throws IOException, DKUSecurityException {
        return hasDashboardPermission(authCtx, objectRef, contextProject, ReaderAuthorization.Mode.READ);
    }

    public boolean hasDashboardPermission(
            AuthCtx user,
            SmartObjectRef objectRef,
            String contextProjectKey,
            Mode mode
    ) throws IOException, DKUSecurityException {
        return hasDashboardPermission(user, objectRef, this.getMandatoryUnsafe(contextProjectKey), mode);
    }

    /**
     * Grants are tried in this order. First, project configuration rights on an available object.
     * Next, READ_DASHBOARDS-based grants. Last, data collections or workspaces. Modes other than
     * READ and DISCOVER are only granted through WRITE_CONF or an explicit dashboard
     * authorization.
     */
    public boolean hasDashboardPermission(
            AuthCtx user,
            SmartObjectRef objectRef,
            SerializedProject contextProject,
            Mode mode
    ) throws IOException, DKUSecurityException {
        boolean isReadOrDiscover = mode == ReaderAuthorization.Mode.READ || mode == ReaderAuthorization.Mode.DISCOVER;
        final boolean isObjectAvailableInProject = isObjectAvailableInProject(objectRef, contextProject.projectKey);

        // && binds tighter than ||, so this reads as READ_CONF for READ or DISCOVER, or WRITE_CONF
        // for any mode. Both require the object to be available in the context project.
        if (isObjectAvailableInProject
                && (isReadOrDiscover && permissionsService.hasProjectPrivilege(user, contextProject.projectKey, ProjectLevelPrivilegeType.READ_CONF)
                    ||  permissionsService.hasProjectPrivilege(user, contextProject.projectKey, ProjectLevelPrivilegeType.WRITE_CONF)
                )
        ) {
            return true;
        }

        final boolean hasReadDashboardPermission =
                permissionsService.hasProjectPrivilege(user, contextProject.projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
        if (hasReadDashboardPermission) {

            final boolean isDashboardOrInsight = objectRef.objectType == TaggableType.DASHBOARD || objectRef.objectType == TaggableType.INSIGHT;

            // Any holder of READ_DASHBOARDS on the context project may read or discover dashboards
            // and insights there.
            if (isReadOrDiscover && isDashboardOrInsight) {
                return true;
            }

            // For labeling tasks the labeling task privilege gives the final answer. If it says
            // no, the data collection and workspace checks below are not tried.
            if (objectRef.objectType == TaggableType.LABELING_TASK && isReadOrDiscover) {
                return permissionsService.hasLabelingTaskPrivilege(user, contextProject.projectKey, objectRef.objectId, LabelingLevelPrivilegeType.READ);
            }

            // If the object is available through the context project, check its dashboard authorization
            if (isObjectAvailableInProject
                    && contextProject.dashboardAuthorizations.hasObjectAuthorization(objectRef, mode)) {
                return true;
            }
        }

        // A local ref resolves to the context project key. A foreign ref keeps its own project.
        String objectProjectKey = objectRef.getProjectKey(contextProject.projectKey);
        // permission via some data collection or some workspace
        return isReadOrDiscover && (
                hasPermissionViaSomeDataCollection(user, objectProjectKey, objectRef.objectType, objectRef.objectId, mode) ||
                workspacePermissionsService.isObjectReadableViaSomeWorkspace(user, objectProjectKey, objectRef.objectType, objectRef.objectId)
        );
    }


    /**
     * The source project's authorizations can grant any mode, as long as the user can read that
     * project's dashboards. Projects that cannot be loaded give false.
     */
    public boolean isObjectAccessibleViaSomeDashboardAuth(AuthCtx user, String projectKey, TaggableType type, String id, Mode mode) throws IOException, DKUSecurityException {
        SerializedProject sourceProject = getOrNullUnsafe(projectKey);
        if (sourceProject == null) {
            return false;
        }
        // Check for dashboard authorization inside the object's source project

        if (permissionsService.hasProjectPrivilege(user, sourceProject, ProjectLevelPrivilegeType.READ_DASHBOARDS)
                && sourceProject.dashboardAuthorizations.hasObjectAuthorization(SmartObjectRef.localRef(type, id), mode)) {
            return true;
        }
        // Only READ, DISCOVER and RUN access can be granted from the foreign projects
        // the object is exposed to
        if (mode == ReaderAuthorization.Mode.READ || mode == ReaderAuthorization.Mode.DISCOVER || mode == ReaderAuthorization.Mode.RUN) {
            // Each target project counts only if the user can read its dashboards there. The ref
            // is resolved as the target sees it, the same way as in
            // getVisibilityFromForeignDashboardAuthorizations.
            for (String targetProjectKey: sourceProject.exposedObjects.getProjectsExposedTo(type, id)) {
                SmartObjectRef refFromTarget = SmartObjectRef.fromResolved(type, projectKey, id, targetProjectKey);
                SerializedProject targetProject = this.getOrNullUnsafe(targetProjectKey);
                if (targetProject != null && permissionsService.hasProjectPrivilege(user, targetProject, ProjectLevelPrivilegeType.READ_DASHBOARDS)
                        && targetProject.dashboardAuthorizations.hasObjectAuthorization(refFromTarget, mode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check for permission to use/see an object in a dashboard, and throw an
     * UnauthorizedException if it is missing.
     * @param req
     * @param objectRef
     * @param contextProjectKey
     * @param mode
     * @throws IOException
     * @throws DKUSecurityException
     */
    public void failIfNoDashboardPermission(
            HttpServletRequest req,
            SmartObjectRef objectRef,
            String contextProjectKey,
            ReaderAuthorization.Mode mode
    ) throws IOException, DKUSecurityException {
        // Resolves the request's user first. That lookup is mandatory, so a request without a user
        // does not reach the permission check.
        failIfNoDashboardPermission(authService.getMandatoryUser(req), objectRef, contextProjectKey, mode);
    }

    public void failIfNoDashboardPermission(
            AuthCtx authCtx,
            SmartObjectRef objectRef,
            String contextProjectKey,
            ReaderAuthorization.Mode mode
    ) throws IOException, DKUSecurityException {
        if(!hasDashboardPermission(authCtx, objectRef, contextProjectKey, mode)) {
            throw new UnauthorizedException("You do not have permission to use for dashboard " + objectRef + " within " + contextProjectKey, "dashboard-use-denied");
        }
    }

    public void failIfNoDashboardReadPermission(AuthCtx authCtx, SmartObjectRef objectRef, String contextProjectKey)
            throws IOException, DKUSecurityException {
        if(!hasDashboardReadPermission(authCtx, objectRef, contextProjectKey)) {
            throw new UnauthorizedException("You do not have permission to read-use for dashboard " + objectRef + " within " + contextProjectKey, "dashboard-use-denied");
        }
    }

    public void failIfNoDashboardReadPermission(HttpServletRequest req, SmartObjectRef objectRef, String contextProjectKey) throws IOException, DKUSecurityException {
        failIfNoDashboardReadPermission(authService.getMandatoryUser(req), objectRef, contextProjectKey);
    }

    /**
     * Checks only the context project's own grants. Exposure, data collections and workspaces are
     * not consulted here.
     */
    public boolean hasObjectLocalPermission(
            AuthCtx user,
            SmartObjectRef objectRef,
            SerializedProject contextProject,
            ReaderAuthorization.Mode mode
    ) throws DKUSecurityException, IOException {

        // Users with READ_CONF permission on the current project can read objects inside it,
        // and can use them in any mode if they also have WRITE_CONF
        if (permissionsService.hasProjectPrivilege(user, contextProject.projectKey, ProjectLevelPrivilegeType.READ_CONF)) {
            // READ_CONF alone covers READ and DISCOVER. Any other mode also needs WRITE_CONF.
            if (mode == ReaderAuthorization.Mode.READ || mode == ReaderAuthorization.Mode.DISCOVER) {
                return true;
            }
            if (permissionsService.hasProjectPrivilege(user, contextProject.projectKey, ProjectLevelPrivilegeType.WRITE_CONF)) {
                return true;
            }
        }
        // No project permission: no authorization
        if (!permissionsService.hasAnyProjectAccess(user, contextProject.projectKey)) {
            return false;
        }

        // Any project access is enough for a dashboard, in every mode.
        if (objectRef.objectType == TaggableType.DASHBOARD) {
            return true;
        }
        if (objectRef.objectType == TaggableType.INSIGHT) {
            // For insights the insight's own read permission decides, whatever the requested mode.
            Insight insight = this.insightsService.getMandatoryUnsafe(objectRef.getProjectKey(contextProject.projectKey), objectRef.objectId);
            return insightsService.hasInsightReadPermission(user, insight);
        }

        return contextProject.dashboardAuthorizations.hasObjectAuthorization(objectRef, mode);
    }

    @Override
    public SerializedProject.ProjectDashboardAuthorizations getDashboardAuthorizationsWithNames(SerializedProject sp) throws Exception {
        // The copy keeps the other dashboard authorization settings. The list is rebuilt so that
        // only entries whose ref was enriched are returned.
        ProjectDashboardAuthorizations ret = (ProjectDashboardAuthorizations) JSON.deepCopy(sp.dashboardAuthorizations);

        ret.authorizations = new ArrayList<>();
        // Enrich information about the object
        for (ReaderAuthorization readerAuth: sp.dashboardAuthorizations.authorizations) {
            try {
                readerAuth.objectRef = this.taggableObjectsReadService.enrichSmartObjectRef(readerAuth.objectRef, sp.projectKey);
                ret.authorizations.add(readerAuth);
            } catch (Exception e) {
                logger.error("Failed to enrich object ref", e);
            }
        }
        return ret;
    }

    @Override
    public boolean isVisible(SerializedProject sp, GeneralSettings generalSettings) {
        // The instance-wide mode decides how much the project's own limitedVisibilityEnabled flag
        // counts.
        return generalSettings.projectVisibility.visibilityMode.resolveLocalSetting(sp.settings.limitedVisibilityEnabled);
    }

    @Override
    public boolean isVisible(String projectKey, GeneralSettings generalSettings) throws UnauthorizedException {
        return isVisible(getMandatoryUnsafe_NoTag_RethrowException(projectKey), generalSettings);
    }

    public SerializedProject getMandatoryUnsafe_NoTag_RethrowException(String projectKey) throws UnauthorizedException {
        // A read failure is turned into an UnauthorizedException with code "check-failed". Callers
        // then see a permission failure, not an IO error.
        try {
            SerializedProject sp = projectsDAO.getMandatoryUnsafe_NoTag(projectKey);
            return sp;
        } catch (IOException e) {
            logger.error("Failed to read project permissions", e);
            throw new UnauthorizedException("Failed to read project permissions", "check-failed");
        }
    }

    @Override
    public boolean isAccessRequestsEnabled(SerializedProject sp, GeneralSettings generalSettings) {
        return generalSettings.projectVisibility.accessRequestsMode.resolveLocalSetting(sp.settings.accessRequestsEnabled);
    }

    @Override
    public boolean isObjectSharingRequestEnabled(SerializedProject sp) throws IOException {
        // General settings are read in their own automatic transaction.
        GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        return isObjectSharingRequestEnabled(sp, generalSettings);
    }

    public static boolean isObjectSharingRequestEnabled(SerializedProject sp, GeneralSettings generalSettings) {
        return generalSettings.objectSharingRequestsMode.resolveLocalSetting(sp.settings.sharingRequestsEnabled);
    }


    @Override
    public boolean hasCustomProjectAccess(AuthCtx authCtx, JsonObject searchResponse) throws DKUSecurityException {
        // Search hits not tied to a project, or with a blank key, are kept. Only project-bound
        // hits are checked.
        if (!searchResponse.has("projectKey")) {
            return true;
        }
        String projectKey = searchResponse.get("projectKey").getAsString();
        if (StringUtils.isBlank(projectKey)) {
            return true;
        }
        // The permission lookup runs inside a read transaction that is closed when the check
        // returns.
        try (Transaction t = transactionService.beginRead()) {
            return permissionsService.hasCustomProjectAccess(authCtx, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }
    }
}
