/*
 * Serves the /api/interests endpoints through which the signed-in user reads and changes what they
 * watch or star, and through which the users watching or starring an object are listed. Each
 * handler opens a read transaction, resolves the caller from the request and runs its permission
 * checks inside it, then closes it before calling the InterestsService method. Object references
 * take one of three permission paths: applications go through AppsService visibility, the three
 * workspace-scoped types need workspace READ, and every other type needs dashboard read on its
 * resolved location. After watch changes, the discussions cache is told once per distinct project
 * key and workspace key.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.discussions.DiscussionsCacheService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.IWorkspacePermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetReference;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Spring controller; the audit keys in each AuditedCall use ${...} placeholders that name request
 * parameters of the handler.
 */
@Controller
public class InterestsController extends DIPInternalControllerBase {

    @Autowired
    private InterestsService interestsService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IWorkspacePermissionsService workspacePermissionsService;

    @Autowired
    private DiscussionsCacheService discussionsCacheService;

    @Autowired
    private EnterpriseAssetLibraryService enterpriseAssetLibraryService;

    @Autowired
    private AppsService appsService;

    /**
     * Returns a page of interests for one user, but only for the caller: the user parameter must
     * equal the caller's associated DSS user, or a SecurityException is thrown. A missing
     * starsOnly binds to false.
     */
    @AuditedCall({"msgType", "interests-get", "user", "${user}"})
    @RequestMapping(value = "/api/interests/get-user-interests")
    @ResponseBody
    public InterestsService.InterestsResponse getUserInterests(HttpServletRequest req,
            @RequestParam String user,
            @RequestParam String offset,
            @RequestParam String maxItems,
            @RequestParam(required = false) TaggableObjectsService.TaggableObjectFilter filters,
            @RequestParam(required = false) boolean starsOnly) throws IOException, UnauthorizedException {

        // maxItems is parsed before authentication, so a non-numeric value fails with
        // NumberFormatException before any user check; offset is parsed only after the check
        // passes.
        int limit = Integer.parseInt(maxItems);

        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx ctx = authService.getMandatoryUser(req);
            if (!user.equals(ctx.getAssociatedDSSUser())) {
                throw new SecurityException("You are not allowed to see other users settings");
            }
        }

        // The service call runs after the read transaction has closed.
        return interestsService.getUserInterests_NT(user, Integer.parseInt(offset), filters, limit, starsOnly);
    }

    /**
     * Writes the caller's interest record for one object as JSON. workspaceKey is optional but is
     * the only key checked for workspace-scoped types.
     */
    @AuditedCall({"msgType", "interests-get", "objectId", "${objectId}", "projectKey", "${projectKey}", "workspaceKey", "${workspaceKey}"})
    @RequestMapping("/api/interests/get-interest-for-object")
    public void getForObject(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String objectType,
            @RequestParam String objectId,
            @RequestParam(required = false) String workspaceKey) throws Exception {
        // An unknown objectType name makes valueOf throw IllegalArgumentException before any
        // authentication is done.
        ITaggingService.TaggableType objType = ITaggingService.TaggableType.valueOf(objectType);
        // Declared outside the try so the resolved context stays usable after the transaction
        // closes.
        AuthCtx authCtx;

        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Same three-way split as checkReadPermission, but the dashboard case here goes
            // through ProjectsService instead of IPermissionsService.
            if (objType == ITaggingService.TaggableType.APP) {
                checkAppReadPermission(authCtx, projectKey, objectId);
            } else if (isWorkspaceScopedInterest(objType)) {
                workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ);
            } else {
                projectsService.checkReadDashboardPerm(authCtx, projectKey, objType, objectId);
            }
        }

        InterestsInternalDB.Interest out = interestsService.getObjectAndUserInterest_NT(authCtx, objType, projectKey, objectId, workspaceKey);
        writeJSON(resp, out);
    }

    /**
     * Returns the caller's project folder interests; only authentication is checked, and the
     * lookup runs after the transaction.
     */
    @AuditedCall({"msgType", "get-project-folders-interests"})
    @RequestMapping(value = "/api/interests/get-project-folders-interests")
    @ResponseBody
    public InterestsService.ProjectFoldersInterestsResponse getProjectFoldersInterests(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;

        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        return interestsService.getProjectFoldersUserInterests(authCtx);
    }

    /**
     * Sets the watch state for a batch of objects to the same value, then tells the discussions
     * cache about every project and workspace touched.
     */
    @AuditedCall({"msgType", "interests-watch", "objecs", "${objects}", "watch", "${watch}"})
    @RequestMapping(value = "/api/interests/watch")
    @ResponseStatus(HttpStatus.OK)
    public void watch(HttpServletRequest req,
            @RequestParam List<TaggableObjectsService.TaggableObjectRef> items,
            @RequestParam InterestsInternalDB.Watching watch) throws Exception {

        // Every item is checked before any write, so one denied item rejects the whole batch and
        // nothing is changed.
        AuthCtx authCtx = checkReadPermission(req, items);

        for (TaggableObjectsService.TaggableObjectRef ref : items) {
            // Application and workspace-scoped refs are stored with their raw projectKey and id.
            if (ref.type == ITaggingService.TaggableType.APP) {
                interestsService.setWatch_NT(authCtx, ref.type, ref.projectKey, ref.id, ref.workspaceKey, watch);
            } else if (isWorkspaceScopedInterest(ref.type)) {
                interestsService.setWatch_NT(authCtx, ref.type, ref.projectKey, ref.id, ref.workspaceKey, watch);
            } else {
                // Other types are stored under the project key and id from the resolved location,
                // not the raw ref fields.
                AnyLoc loc = ref.getLoc().resolved();
                interestsService.setWatch_NT(authCtx, ref.type, loc.getProjectKey(), loc.getId(), ref.workspaceKey, watch);
            }
        }
        // Project notifications pass null as the workspace, and workspace notifications below pass
        // null as the project.
        for (String pkey : listImpactedProjects(items)) {
            discussionsCacheService.watchChanged(authCtx.getIdentifier(), pkey, null);
        }
        for (String wkey : listImpactedWorkspaces(items)) {
            discussionsCacheService.watchChanged(authCtx.getIdentifier(), null, wkey);
        }
    }

    /**
     * Stars or unstars a batch of objects. Unlike watch, no discussions cache notification
     * follows.
     */
    @AuditedCall({"msgType", "interests-star", "objectId", "${objectId}", "projectKey", "${projectKey}", "star", "${star}"})
    @RequestMapping(value = "/api/interests/star")
    @ResponseStatus(HttpStatus.OK)
    public void star(HttpServletRequest req,
            @RequestParam List<TaggableObjectsService.TaggableObjectRef> items,
            @RequestParam String star) throws Exception {

        AuthCtx authCtx = checkReadPermission(req, items);
        for (TaggableObjectsService.TaggableObjectRef ref : items) {
            if (ref.type == ITaggingService.TaggableType.APP) {
                // Only the exact string "true" stars the object; "TRUE", "1" or any other value
                // unstars it.
                interestsService.setStar_NT(authCtx, ref.type, ref.projectKey, ref.id, ref.workspaceKey, "true".equals(star));
            } else if (isWorkspaceScopedInterest(ref.type)) {
                interestsService.setStar_NT(authCtx, ref.type, ref.projectKey, ref.id, ref.workspaceKey, "true".equals(star));
            } else {
                AnyLoc loc = ref.getLoc().resolved();
                interestsService.setStar_NT(authCtx, ref.type, loc.getProjectKey(), loc.getId(), ref.workspaceKey, "true".equals(star));
            }
        }

    }

    /**
     * Stars or unstars a list of project folders for the caller.
     */
    @AuditedCall({"msgType", "interests-star", "projectFolderIds", "{projectFolderIds}", "star", "${star}"})
    @RequestMapping(value = "/api/interests/star-project-folders")
    @ResponseStatus(HttpStatus.OK)
    public void starProjectFolder(HttpServletRequest req,
            @RequestParam List<String> projectFolderIds,
            @RequestParam boolean star
    ) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // All folders need READ before any star changes, so one denied folder leaves every
            // folder unchanged.
            for (String projectFolderId : projectFolderIds) {
                permissionsService.checkProjectFolderPrivilege(authCtx, projectFolderId, Privileges.ProjectFolderLevelPrivilegeType.READ);
            }
        }

        for (String projectFolderId : projectFolderIds) {
            interestsService.setProjectFolderStar_NT(authCtx, projectFolderId, star);
        }
    }

    /**
     * Stars or unstars enterprise assets; assetType applies to every ref in the list.
     */
    @AuditedCall({"msgType", "interests-star", "assetRefs", "{assetRefs}", "star", "${star}"})
    @RequestMapping(value = "/api/interests/star-enterprise-asset")
    @ResponseStatus(HttpStatus.OK)
    public void starEnterpriseAsset(HttpServletRequest req,
            @RequestParam List<EnterpriseAssetReference> assetRefs,
            @RequestParam ITaggingService.TaggableType assetType,
            @RequestParam boolean star
    ) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Permission is per collection, so duplicates are removed first: three assets from two
            // collections cost two checks.
            Set<String> distinctCollectionIds = assetRefs.stream().map(EnterpriseAssetReference::getCollectionId).collect(Collectors.toSet());
            for (String collectionId : distinctCollectionIds) {
                // The cast assumes the authenticated context is a DSSAuthCtx; any other AuthCtx
                // type fails with ClassCastException.
                enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, (DSSAuthCtx) authCtx);
            }
        }

        // Writes happen only after every collection check has passed.
        for (EnterpriseAssetReference assetRef : assetRefs) {
            interestsService.setStarToEnterpriseAsset_NT(authCtx, assetType, assetRef.getAssetId(), assetRef.getCollectionId(), star);
        }
    }

    /**
     * Writes as JSON the public profiles of the users who effectively watch one object.
     */
    @AuditedCall({"msgType", "interests-users-list", "objectId", "${objectId}", "projectKey", "${projectKey}", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/api/interests/list-watching-users")
    public void listWatchingUsers(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String objectType,
            @RequestParam String objectId,
            @RequestParam(required = false) String workspaceKey) throws Exception {

        try (Transaction ignored = transactionService.beginRead()) {
            // Listing watchers requires READ_CONF on projectKey, and READ on workspaceKey for
            // workspace-scoped types.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // objectType is parsed separately here and again for the lookup; an unknown name fails
            // at this first parse, after the project check.
            if (isWorkspaceScopedInterest(ITaggingService.TaggableType.valueOf(objectType))) {
                // The caller is resolved again here because checkPerm takes the request, not a
                // context.
                workspacePermissionsService.checkWorkspacePrivileges(authService.getMandatoryUser(req), workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ);
            }
        }

        // The fourth argument is passed as null.
        Set<String> logins = interestsService.getEffectiveWatchingUsers_NT(
            ITaggingService.TaggableType.valueOf(objectType), projectKey, objectId, null, workspaceKey);

        List<PublicUser> out;
        // A second, separate read transaction turns the logins into public user records; the
        // watcher lookup between the two runs outside any transaction opened here.
        try (Transaction ignored = transactionService.beginRead()) {
            out = usersService.getPublicUsers(logins);
        }
        writeJSON(resp, out);
    }

    /**
     * Same flow as listWatchingUsers, but for users who starred the object; the service returns a
     * List of logins rather than a Set.
     */
    @AuditedCall({"msgType", "interests-users-list", "objectId", "${objectId}", "projectKey", "${projectKey}", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/api/interests/list-users-with-star")
    public void listUsersWithStar(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String objectType,
            @RequestParam String objectId,
            @RequestParam(required = false) String workspaceKey) throws Exception {

        try (Transaction ignored = transactionService.beginRead()) {
            // Needs READ_CONF on the project, plus workspace READ for workspace-scoped types.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            if (isWorkspaceScopedInterest(ITaggingService.TaggableType.valueOf(objectType))) {
                workspacePermissionsService.checkWorkspacePrivileges(authService.getMandatoryUser(req), workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ);
            }
        }

        List<String> logins = interestsService.getUsersWithStar_NT(
            ITaggingService.TaggableType.valueOf(objectType), projectKey, objectId, workspaceKey);

        List<PublicUser> out;
        try (Transaction ignored = transactionService.beginRead()) {
            out = usersService.getPublicUsers(logins);
        }
        writeJSON(resp, out);
    }

    /**
     * Authenticates the caller and checks read access on every ref inside one read transaction,
     * then returns the context so callers can reuse it after the transaction closes. The first
     * denied ref throws, and later refs are not checked.
     */
    private AuthCtx checkReadPermission(HttpServletRequest req, List<TaggableObjectsService.TaggableObjectRef> items)
            throws IOException, DKUSecurityException, UnauthorizedException {

        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            for (TaggableObjectsService.TaggableObjectRef ref : items ) {
                if (ref.type == ITaggingService.TaggableType.APP) {
                    // Application refs are checked by visibility, with the raw projectKey and id.
                    checkAppReadPermission(authCtx, ref.projectKey, ref.id);
                } else if (isWorkspaceScopedInterest(ref.type)) {
                    workspacePermissionsService.checkWorkspacePrivileges(authCtx, ref.workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ);
                } else {
                    // Other types are checked against the resolved location, matching where watch
                    // and star store them.
                    AnyLoc loc = ref.getLoc().resolved();
                    permissionsService.checkReadDashboardPermission(authCtx, loc.getProjectKey(), ref.type, loc.getId());
                }
            }
        }
        return authCtx;
    }

    /**
     * Throws when the application is not visible to the caller. The same message and
     * "project-authorization-failure" code cover both a missing app and a hidden one.
     */
    private void checkAppReadPermission(AuthCtx authCtx, String projectKey, String appId) throws IOException, DKUSecurityException, UnauthorizedException {
        if (!appsService.isAppVisibleToUser(authCtx, projectKey, appId)) {
            throw new UnauthorizedException("Application " + appId + " does not exist or you don't have access to it.", "project-authorization-failure");
        }
    }

    /**
     * True for exactly WORKSPACE_LINK, WORKSPACE_APP and WORKSPACE_STORY; these are keyed by
     * workspaceKey for permissions and notifications.
     */
    private boolean isWorkspaceScopedInterest(ITaggingService.TaggableType type) {
        return type == ITaggingService.TaggableType.WORKSPACE_LINK
            || type == ITaggingService.TaggableType.WORKSPACE_APP
            || type == ITaggingService.TaggableType.WORKSPACE_STORY;
    }

    /**
     * Collects project keys for cache notification from refs that are not workspace-scoped and
     * have a non-blank projectKey; APP refs qualify too. Refs with a blank projectKey are skipped
     * even if their resolved location has one.
     */
    private Set<String> listImpactedProjects(List<TaggableObjectsService.TaggableObjectRef> items) {
        Set<String> authorizedProjectKeys = new HashSet<>();
        for (TaggableObjectsService.TaggableObjectRef ref : items) {
            if (!isWorkspaceScopedInterest(ref.type) && StringUtils.isNotBlank(ref.projectKey)) {
                AnyLoc loc = ref.getLoc().resolved();
                // Both the raw key and the resolved key are added, so a ref that resolves into
                // another project notifies both; the set merges duplicates, so five refs in one
                // project give one notification.
                authorizedProjectKeys.add(ref.projectKey);
                authorizedProjectKeys.add(loc.getProjectKey());
            }
        }
        return authorizedProjectKeys;
    }

    /**
     * Collects every non-blank workspaceKey regardless of type, so a non-workspace ref carrying a
     * workspaceKey also triggers a workspace notification.
     */
    private Set<String> listImpactedWorkspaces(List<TaggableObjectsService.TaggableObjectRef> items) {
        Set<String> authorizedWorkspaceKeys = new HashSet<>();
        for (TaggableObjectsService.TaggableObjectRef ref : items) {
            if (StringUtils.isNotBlank(ref.workspaceKey)) {
                authorizedWorkspaceKeys.add(ref.workspaceKey);
            }
        }
        return authorizedWorkspaceKeys;
    }
}
