package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.ProjectLibrariesEditionService;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.emails.AbstractInviteEmailSendService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.collect.Multimap;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
public class ProjectsService implements IProjectsService {

    @Autowired private UIAuthService authService;
    @Autowired private UsersService usersService;
    @Autowired private ImpersonationResolverService impersonationResolverService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ImageService imageService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ProjectFoldersService projectFoldersService;
    @Autowired private ProjectLibrariesEditionService projectLibrariesEditionService;
    @Autowired private TransactionService transactionService;

    /**
     * imgColor, when set, overrides defaultImgColor. A null showInitials counts as no initials.
     */
    public static class ProjectImageInfo {
        public long objectImgHash;
        public boolean isProjectImg;
        public String defaultImgColor;
        public String imgColor;
        public Integer imgPattern;
        public Boolean showInitials;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.projects");

    public void searchResultPostTreatment(AuthCtx authCtx, JsonObject projectSearchResponse) throws DKUSecurityException, IOException {
        String projectKey = projectSearchResponse.get("projectKey").getAsString();
        // The permission check and the project lookup share one read transaction.
        try (Transaction t = transactionService.beginRead()) {
            if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                // Without READ_DASHBOARDS the result is cut down to these keys and flagged as
                // limited. This runs before the missing-project return below, so that return
                // cannot skip it.
                projectSearchResponse.keySet().retainAll(Lists.newArrayList("type", "projectKey", "id",
                    "name", "projectName", "description", "shortDesc",
                    "createdOn", "createdBy",
                    "tag", "owner"));
                projectSearchResponse.addProperty("onlyLimitedVisibility", true);
                projectSearchResponse.addProperty("isAccessRequestsEnabled", isAccessRequestsEnabled(getMandatory(projectKey),
                    ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN()));
            }

            // Image details are added only for existing projects that are not app instances.
            SerializedProject project = getOrNullUnsafe(projectKey);
            if (project == null || project.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                return;  // skip missing or app instance projects
            }
            try {
                ProjectImageInfo imageInfo = getProjectImageInfo(project);
                // A project colour overrides the default one.
                projectSearchResponse.addProperty("color",
                    imageInfo.imgColor != null ? imageInfo.imgColor : imageInfo.defaultImgColor);
                projectSearchResponse.addProperty("hasCustomTotemImage", imageInfo.isProjectImg);
                // showInitials may be null; only an explicit true adds initials.
                if (Boolean.TRUE.equals(imageInfo.showInitials)) {
                    projectSearchResponse.addProperty("initialsToDisplay", imageService.getProjectInitials(project.name));
                }
            } catch (Exception e) {
                logger.warn("Failed to enrich project search result image information for project: " + projectKey, e);
                // only logged, so that the search result is still returned
            }

        }
    }

    public void checkReadDashboardPerm(HttpServletRequest req, String projectKey, ITaggingService.@Nullable TaggableType objectType, @Nullable String objectId)
        throws IOException, DKUSecurityException {
        checkReadDashboardPerm(authService.getMandatoryUser(req), projectKey, objectType, objectId);
    }

    public void checkReadDashboardPerm(AuthCtx authCtx, String projectKey, ITaggingService.@Nullable TaggableType objectType, @Nullable String objectId)
        throws DKUSecurityException {
        permissionsService.checkReadDashboardPermission(authCtx, projectKey, objectType, objectId);
    }

    public void checkPerm(HttpServletRequest req, String projectKey, Privileges.ProjectLevelPrivilegeType... privileges) throws DKUSecurityException, IOException {
        AuthCtx u = authService.getMandatoryUser(req);
        permissionsService.checkProjectPrivileges(u, projectKey, privileges);
    }

    /**
     * Same as checkPerm, but the user is resolved through getMandatoryUserNoXSRF.
     */
    public void checkPermNoXSRF(HttpServletRequest req, String projectKey, Privileges.ProjectLevelPrivilegeType... privileges) throws IOException, DKUSecurityException {
        AuthCtx u = authService.getMandatoryUserNoXSRF(req);
        permissionsService.checkProjectPrivileges(u, projectKey, privileges);
    }

    @Override
	public void checkPerm(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType... privileges) throws DKUSecurityException  {
        permissionsService.checkProjectPrivileges(authCtx, projectKey, privileges);
	}

    public boolean hasPerm(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType privilege) throws DKUSecurityException {
        return permissionsService.hasProjectPrivilege(authCtx, projectKey, privilege);
    }

    /**
     * Project privileges are checked before the active web content right, so a failure reports the
     * privileges first.
     */
    public void checkPermAndCanCreateWebContent(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType... privileges) throws DKUSecurityException {
        permissionsService.checkProjectPrivileges(authCtx, projectKey, privileges);
        permissionsService.checkCanCreateActiveWebContent(authCtx);
    }

    public void checkNonAdminCanSavePermissions(AuthCtx user, SerializedProject projectBefore, List<SerializedProject.PermissionItem> newPermissions) throws IOException, DKUSecurityException {
        // ADMIN skips every check. Anyone else needs EDIT_PERMISSIONS and then may only grant or
        // revoke rights they hold themselves.
        if (permissionsService.hasProjectPrivilege(user, projectBefore, Privileges.ProjectLevelPrivilegeType.ADMIN)) {
            return;
        }
        if (!permissionsService.hasProjectPrivilege(user, projectBefore, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS)) {
            throw new UnauthorizedException("Action forbidden", "project-authorization-failure").with("requiredPrivileges", Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS.toString());
        }
        checkCanSaveNewPermissions(user, projectBefore, newPermissions);
    }

    private void checkCanSaveNewPermissions(
        AuthCtx user,
        SerializedProject projectBefore,
        List<SerializedProject.PermissionItem> newPermissions
    ) throws DKUSecurityException {
        // Every old item starts as a deletion candidate. Items matched by a new entry are removed
        // below, so whatever is left was dropped from the list and is checked as a deletion.
        Set<SerializedProject.PermissionItem> deletedPermissions = new HashSet<>(projectBefore.permissions);
        for (SerializedProject.PermissionItem newPermission : newPermissions) {
            if (newPermission == null) continue;
            // An old item matches if it has the same user, the same group, or the same pending
            // email ignoring case. A blank key on the new item never matches, and only the first
            // match counts. A new item with no match is checked as an addition against null.
            SerializedProject.PermissionItem existingPermission = projectBefore.permissions.stream().filter(oldPerm -> oldPerm != null && ((StringUtils.isNotBlank(newPermission.user) && Objects.equals(oldPerm.user, newPermission.user)) || (StringUtils.isNotBlank(newPermission.group) && Objects.equals(oldPerm.group, newPermission.group)) || (StringUtils.isNotBlank(newPermission.pendingUserEmail) && StringUtils.equalsIgnoreCase(newPermission.pendingUserEmail, oldPerm.pendingUserEmail)))).findFirst().orElse(null);
            if (existingPermission != null) {
                deletedPermissions.remove(existingPermission);
            }
            checkCanSaveOrDeletePermission(user, projectBefore, existingPermission, newPermission);
        }
        for (SerializedProject.PermissionItem deletedPermission : deletedPermissions) {
            checkCanSaveOrDeletePermission(user, projectBefore, deletedPermission, null);
        }
    }

    private void checkCanSaveOrDeletePermission(
        AuthCtx user,
        SerializedProject projectBefore,
        SerializedProject.@Nullable PermissionItem existingPermission,
        SerializedProject.@Nullable PermissionItem newPermission
    ) throws DKUSecurityException {
        // When the EDIT_PERMISSIONS flag of an item flips, the caller must hold every privilege
        // the item had before, not only the changed ones. For example, going from
        // {READ_DASHBOARDS, EDIT_PERMISSIONS} to {READ_DASHBOARDS} requires both rights.
        boolean modifiesEditPermissions = PermissionsService.permissionItemIncludes(existingPermission, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS) != PermissionsService.permissionItemIncludes(newPermission, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS);

        for (Privileges.ProjectLevelPrivilegeType privilege : Privileges.ProjectLevelPrivilegeType.values()) {
            boolean includesPermissionBefore = PermissionsService.permissionItemIncludes(existingPermission, privilege);
            boolean includesPermissionAfter = PermissionsService.permissionItemIncludes(newPermission, privilege);
            // A privilege needs checking if it changes, or if it was held before while
            // EDIT_PERMISSIONS flips. Unchanged privileges on an item whose EDIT_PERMISSIONS is
            // untouched are not checked.
            boolean needsPermission =
                (modifiesEditPermissions && includesPermissionBefore) || includesPermissionBefore != includesPermissionAfter;
            if (needsPermission && !permissionsService.hasProjectPrivilege(user, projectBefore, privilege)) {
                String errorMessage = (modifiesEditPermissions && includesPermissionBefore)
                    ? "You cannot add or remove EDIT_PERMISSIONS right of a user with more rights than yourself"
                    : String.format("You cannot add or remove the %s right since you do not have that right yourself", privilege);
                throw new DKUSecurityException(errorMessage);
            }
        }
    }

    public InfoMessage.InfoMessages setPermissions(SerializedProject project) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        return setPermissions(project, false);
    }

    public InfoMessage.InfoMessages setPermissions(SerializedProject project, boolean skipLicenseCheck) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        // save and setPermissions require the project to exist; create requires the opposite.
        ErrorContext.check(projectExists(project.projectKey), "Project " + project.projectKey + " does not exist");
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        saveInternal(project, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY, skipLicenseCheck);

        // The HDFS hint is given only under impersonation. Otherwise the messages are returned
        // empty.
        if (impersonationResolverService.isEnabled()) {
            boolean hasHDFS = false;
            for (SerializedDataset sd : datasetsDAO.listUnsafe(project.projectKey)) {
                if ("HDFS".equals(sd.type)) {
                    hasHDFS = true;
                    break;
                }
            }
            if (hasHDFS) {
                ret.withInfo(UserCodes.INFO_USER_PROJECT_HDFS_ACL_RESYNC_REQUIRED,
                    "Project contains HDFS datasets. After a permission change, you should resync ACLs (Settings > ACLs resync)");
            }
            return ret;
        } else {
            return ret;
        }
    }

    /**
     * Grants dashboard read to each invited email and login. Existing items only gain
     * readDashboards, and their status is set to SENT when that flag was off. Emails here are
     * compared with exact case. Returns true only if some item was added or changed, so the caller
     * can skip saving otherwise.
     */
    public boolean configurePermissionsForDashboardShare(SerializedProject sp, List<String> emails, List<String> users) {
        boolean permissionsModified = false;
        for (String invitedEmail : emails) {
            boolean emailAlreadyPresent = false;
            for (SerializedProject.PermissionItem permissionItem : sp.permissions) {
                if (permissionItem == null) continue;
                if (invitedEmail.equals(permissionItem.pendingUserEmail)) {
                    emailAlreadyPresent = true;
                    if (!permissionItem.readDashboards) {
                        permissionItem.readDashboards = true;
                        permissionItem.invitationEmailStatus = AbstractInviteEmailSendService.InvitationEmailStatus.SENT;
                        permissionsModified = true;
                    }
                }
            }
            if (!emailAlreadyPresent) {
                SerializedProject.PermissionItem newPermission = new SerializedProject.PermissionItem();
                newPermission.pendingUserEmail = invitedEmail;
                newPermission.readDashboards = true;
                newPermission.invitationEmailStatus = AbstractInviteEmailSendService.InvitationEmailStatus.SENT;
                sp.permissions.add(newPermission);
                permissionsModified = true;
            }
        }
        for (String invitedUser : users) {
            boolean userAlreadyPresent = false;
            for (SerializedProject.PermissionItem permissionItem : sp.permissions) {
                if (permissionItem == null) continue;
                if (invitedUser.equals(permissionItem.user)) {
                    userAlreadyPresent = true;
                    if (!permissionItem.readDashboards) {
                        permissionItem.readDashboards = true;
                        permissionItem.invitationEmailStatus = AbstractInviteEmailSendService.InvitationEmailStatus.SENT;
                        permissionsModified = true;
                    }
                }
            }
            if (!userAlreadyPresent) {
                SerializedProject.PermissionItem newPermission = new SerializedProject.PermissionItem();
                newPermission.user = invitedUser;
                newPermission.readDashboards = true;
                newPermission.invitationEmailStatus = AbstractInviteEmailSendService.InvitationEmailStatus.SENT;
                sp.permissions.add(newPermission);
                permissionsModified = true;
            }
        }
        return permissionsModified;
    }

    /**
     * Merges items that share a user, a group or a pending email (ignoring case) into the first
     * such item, in first-seen order. Null items are dropped and a null list returns null. The
     * first item is the caller's own object and is changed in place. For example, [user a READ,
     * group g, user a ADMIN] becomes [user a READ+ADMIN, group g].
     */
    @VisibleForTesting
    public static List<SerializedProject.PermissionItem> squashPermissions(List<SerializedProject.PermissionItem> permissions) {
        if (permissions == null) return null;
        List<SerializedProject.PermissionItem> squashedPermissions = new ArrayList<>();
        for (SerializedProject.PermissionItem permission : permissions) {
            if (permission == null) continue;
            SerializedProject.PermissionItem existingPermission =
                squashedPermissions.stream()
                    .filter(item ->
                        (StringUtils.isNotBlank(permission.user) && Objects.equals(item.user, permission.user)) ||
                            (StringUtils.isNotBlank(permission.group) && Objects.equals(item.group, permission.group)) ||
                            (StringUtils.isNotBlank(permission.pendingUserEmail) && StringUtils.equalsIgnoreCase(permission.pendingUserEmail, item.pendingUserEmail))
                    )
                    .findFirst()
                    .orElse(null);
            if (existingPermission == null) {
                squashedPermissions.add(permission);
            } else {
                existingPermission.addPermissionsFrom(permission);
            }
        }
        return squashedPermissions;
    }

    /**
     * Turns pending-email items into user items when exactly one login has that email. Several
     * logins are logged and the item stays pending, and none leaves it untouched. Nothing happens
     * unless permissions by email are enabled, and any failure is only logged.
     */
    public void convertPendingUserEmailPermissionsIfMatchingUser(SerializedProject project) {
        if (project == null || project.permissions == null) return;
        try {
            List<SerializedProject.PermissionItem> pendingEmailPermissions = project.permissions.stream().filter(permission -> permission != null && StringUtils.isNotBlank(permission.pendingUserEmail)).collect(Collectors.toList());
            if (pendingEmailPermissions.isEmpty()) return;

            GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            if (!GeneralSettingsService.arePermissionsByEmailEnabled(generalSettings)) return;

            Multimap<String, String> loginsByEmails = UsersService.buildLoginsByEmailMap(usersService.listUsersUnsafe());
            for (SerializedProject.PermissionItem permission : pendingEmailPermissions) {
                // The lookup uses the email lowercased with Locale.ROOT.
                Collection<String> matchingUserLogins = loginsByEmails.get(permission.pendingUserEmail.toLowerCase(Locale.ROOT));
                if (matchingUserLogins.size() == 1) {
                    String login = matchingUserLogins.iterator().next();
                    PermissionsService.convertPendingPermissionItem(permission, login);
                } else if (matchingUserLogins.size() > 1) {
                    logger.warnV(
                        "Multiple users (%s) found for email %s, not converting permission %s in project %s.",
                        String.join(", ", matchingUserLogins),
                        permission.pendingUserEmail,
                        JSON.log(permission),
                        project.projectKey
                    );
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to convert pendingUserEmail permission for project " + project.projectKey, e);
        }
    }

    /**
     * Items already SENT or FAILED keep their status. Other pending-email items take the status
     * stored for the same email (ignoring case) in the saved project, or keep their own if there
     * is none. If the saved project has the same email twice, the last one wins. Nothing changes
     * for a project that is not saved yet, and failures are only logged.
     */
    void resolveInvitationEmailStatuses(SerializedProject sp) {
        try {
            @Nullable SerializedProject existingProject = getOrNullUnsafe(sp.projectKey);
            if (existingProject == null) return;

            Map<String, AbstractInviteEmailSendService.InvitationEmailStatus> statusesByEmail = new HashMap<>();
            existingProject.permissions.stream()
                .filter(permission -> permission != null && permission.pendingUserEmail != null && permission.invitationEmailStatus != null)
                .forEach(permission -> statusesByEmail.put(permission.pendingUserEmail.toLowerCase(Locale.ROOT), permission.invitationEmailStatus));
            for (SerializedProject.PermissionItem permission : sp.permissions) {
                if (permission != null && permission.pendingUserEmail != null && !AbstractInviteEmailSendService.InvitationEmailStatus.SENT.equals(permission.invitationEmailStatus) && !AbstractInviteEmailSendService.InvitationEmailStatus.FAILED.equals(permission.invitationEmailStatus)) {
                    String normalizedEmail = permission.pendingUserEmail.toLowerCase(Locale.ROOT);
                    permission.invitationEmailStatus = statusesByEmail.getOrDefault(normalizedEmail, permission.invitationEmailStatus);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to check for existing email permission statuses in project " + sp.projectKey);
        }
    }

    @Override
    public Set<String> collectRelatedProjects(SerializedProject project, boolean downstream, boolean upstream) throws IOException {
        Set<String> ret = new HashSet<>();
        collectRelatedProjects(project, downstream, upstream, ret);
        return ret;
    }

    /**
     * Downstream means projects targeted by this project's exposure rules. Upstream means projects
     * that expose something to this one, which needs a scan of every project. At least one
     * direction must be set.
     */
    private void collectRelatedProjects(SerializedProject project, boolean downstream, boolean upstream, Set<String> into) throws IOException {
        assert upstream || downstream;
        logger.debugV("Project save: collecting related projects of %s (up: %s, down: %s)", project.projectKey, upstream, downstream);
        if (downstream) {
            for (ExposedObject eo : project.exposedObjects.objects) {
                if (eo == null || eo.rules == null) continue;
                for (ExposedObject.Rule rule : eo.rules) {
                    if (rule == null) continue;
                    into.add(rule.targetProject);
                }
            }
        }

        if (upstream) {
            for (SerializedProject sp : listAllUnsafe()) {
                for (ExposedObject eo : sp.exposedObjects.objects) {
                    if (eo == null || eo.rules == null) continue;
                    for (ExposedObject.Rule rule : eo.rules) {
                        if (rule != null && rule.targetProject != null && rule.targetProject.equals(project.projectKey)) {
                            into.add(sp.projectKey);
                            // This leaves only this object's rule loop; the set drops repeat keys
                            // anyway.
                            break;
                        }
                    }
                }
            }
        }

        logger.debug("Related projects of " + project.projectKey + ": " + JSON.log(into));
    }

    /**
     * Must run inside a write transaction, whose user is used for the folder step. The project is
     * saved first, and folder placement and library generation then use its key.
     */
    public SerializedProject create(SerializedProject project, TaggableObjectChangedEvent.ProjectEditSubtype projectEditSubtype, String projectFolderId) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        AuthCtx authCtx = t.getUser();

        ErrorContext.check(!projectExists(project.projectKey), "Project " + project.projectKey + " already exists");
        SerializedProject ret = saveInternal(project, projectEditSubtype, false);

        projectFoldersService.addProject_Check(authCtx, projectFolderId, ret.projectKey);
        projectLibrariesEditionService.generateProjectLibrariesContent(t, ret.projectKey);

        return project;
    }

    @Override
    public SerializedProject save(SerializedProject project, TaggableObjectChangedEvent.ProjectEditSubtype projectEditSubtype) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        ErrorContext.check(projectExists(project.projectKey), "Project " + project.projectKey + " does not exist");
        return saveInternal(project, projectEditSubtype, false);
    }
}
