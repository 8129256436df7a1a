/*
 * Serves the HTTP API for user and group administration, the caller's own profile, and the
 * per-user connection and plugin credentials. Almost every handler opens a read or write
 * transaction, resolves the caller's AuthCtx through authService, runs an admin or license check,
 * then hands off to UsersService or another service and either writes JSON or commits. The
 * prepare-* and credential "dance" handlers resolve and check the caller inside a short read
 * transaction and then call an _NT service method after that transaction has closed. Write
 * handlers that change permissions wrap the service call in a PermissionsWatcher. The @AuditInline
 * handlers emit their own success or failure audit events.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.SessionsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dao.UsersDAO.Group;
import com.daltetra.dip.dao.UsersDAO.User;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PermissionsWatcher;
import com.daltetra.dip.security.PermissionsWatchersService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.model.ConnectionCredentialsCRUDService;
import com.daltetra.dip.security.model.ConnectionCredentialsCRUDService.CredentialRequestSource;
import com.daltetra.dip.security.model.ConnectionCredentialsCRUDService.OAuth2AuthorizationRequestInfo;
import com.daltetra.dip.security.model.PluginCredentialRequestService.PluginCredentialRequestInfo;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.NPSSurveyService;
import com.daltetra.dip.server.services.NPSSurveyService.NPSSurveyAction;
import com.daltetra.dip.server.services.NPSSurveyService.NPSSurveySettings;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TrackingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UserSettingsService.UserSettings;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.UsersService.UIUser;
import com.daltetra.dip.server.services.UsersService.UserSaveContext;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The writeJSON and writeEmptyJSONObj helpers used below are not declared in this class, so they
 * come from DIPInternalControllerBase or its ancestors.
 */
@Controller
public class UsersController extends DIPInternalControllerBase {
    /**
     * Resolves the caller from the request and performs the admin checks; almost every endpoint
     * calls it before touching data.
     */
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    /**
     * Used only by setNPSSettings, which loads the raw User record to update its survey settings.
     */
    @Autowired private UsersDAO usersDAO;
    /**
     * Supplies the connected-user lists and anonymizes them for the caller in the
     * list-connected-users endpoint.
     */
    @Autowired private TrackingService trackingService;

    /**
     * Main delegate for user and group reads, writes and the prepare-* previews.
     */
    @Autowired private UsersService service;
    @Autowired private AchievementsService achievementService;
    @Autowired private UserSettingsService userSettingsService;
    @Autowired private NPSSurveyService npsSurveyService;

    /**
     * Provides the watchers that bracket group and user edits; group updates use a global watch
     * and user edits use a user watch.
     */
    @Autowired private PermissionsWatchersService permissionsWatchersService;
    @Autowired private ConnectionCredentialsCRUDService connectionCredentialsService;

    @Autowired private AuditTrailService auditTrailService;

    @Autowired private LicenseEnforcementService licenseEnforcementService;

    @Autowired private ProjectsService projectsService;
    /**
     * Together with authCtxCreationService, checks whether each listed user can access a project
     * when listUsers is filtered by projectKey.
     */
    @Autowired private IPermissionsService permissionsService;
    @Autowired private AuthCtxCreationService authCtxCreationService;

    @Autowired private GeneralSettingsService generalSettingsService;

    /**
     * Used when users are disabled, to drop their existing sessions in the same write transaction.
     */
    @Autowired private SessionsDAO sessionsDAO;
    
    @Autowired private PubSubService pubSub;
    
    // projectKey is optional
    @AuditedCall({"msgType", "security-users-list"})
    @RequestMapping("/api/security/list-users")
    public void listUsers(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required=false) String projectKey) throws Exception {
        // The read transaction stays open through the whole filter, because building an AuthCtx
        // per user and checking project access both read stored state.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Starts from the enabled users visible to the caller; the optional project filter can
            // only shrink this list.
            List<UIUser> users = service.listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx);
            // A blank projectKey (null, empty or whitespace) skips both the permission check and
            // the filter, so every enabled user visible to the caller is returned.
            if(StringUtils.isNotBlank(projectKey)) {
                // The caller's own READ_DASHBOARDS privilege on the project is checked before any
                // user is tested against that project.
                projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
                // A ListIterator is used so entries can be dropped with it.remove() during the
                // walk; removing through the list itself would make the iteration fail with
                // ConcurrentModificationException.
                for(ListIterator<UIUser> it = users.listIterator(); it.hasNext(); ) {
                    UIUser u = it.next();
                    // Builds an AuthCtx for the listed user, so the access test reflects that
                    // user's rights rather than the caller's. For example, with three users of
                    // whom one has no access to the project, two are returned.
                    AuthCtx ac = authCtxCreationService.create(u.login);
                    if(!permissionsService.hasAnyProjectAccess(ac, projectKey)) {
                        it.remove();
                    }
                }
            }
            writeJSON(resp, users);
        }
    }

    // projectKey is optional
    @AuditedCall({ "msgType", "security-connected-users-list" })
    @RequestMapping("/api/security/list-connected-users")
    @ResponseBody public List<PublicUser> listUsers(HttpServletRequest req, @RequestParam(required=false) String projectKey) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            // A LinkedHashSet drops users who are both on the project and globally connected
            // (equality as defined by PublicUser) and keeps insertion order, so project users come
            // first.
            Set<PublicUser> connectedUsers = new LinkedHashSet<>();

            // Project users are added only when projectKey is not blank and the caller holds
            // READ_CONF on that project; otherwise only the global connected list is returned.
            if(StringUtils.isNotBlank(projectKey) && permissionsService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF)) {
                connectedUsers.addAll(trackingService.getUsersOnProject(projectKey));
            }
            
            connectedUsers.addAll(trackingService.getConnectedUsers());
            // Anonymization is applied relative to the caller's AuthCtx before the set leaves the
            // transaction.
            return trackingService.anonymizeUsers(authCtx, connectedUsers);
        }

    }
    
    @AuditedCall({"msgType", "security-groups-list"})
    @RequestMapping("/api/security/list-groups")
    public void listGroups(HttpServletRequest req, HttpServletResponse resp, @RequestParam boolean localOnly) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            writeJSON(resp, service.listGroupNames(authCtx, localOnly));
        }
    }

    @AuditedCall({"msgType", "security-admin-groups-list"})
    @RequestMapping("/api/security/list-groups-full")
    public void listGroupsFull(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Only an admin check is needed here, because listGroupsFull takes no caller context.
            authService.failIfNotAdmin(req);
            writeJSON(resp, service.listGroupsFull());
        }
    }

    @AuditedCall({"msgType", "security-admin-group-prepare-edit"})
    @RequestMapping("/api/security/prepare-update-group")
    public void prepareUpdateGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String groupData) throws Exception {
        // Declared outside the try block so the AuthCtx resolved in the read transaction can still
        // be used after that transaction closes.
        final AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
        } 
        // The group JSON is parsed only after authentication, and the preview then runs in the _NT
        // service call with no transaction open.
        final Group group = JSON.parse(groupData, Group.class);
        writeJSON(resp, service.prepareUpdateGroup_NT(group, u));
    }

    @AuditInline
    @RequestMapping("/api/security/update-group")
    public void updateGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String groupData) throws Exception {
        // The catch block below also covers failures while opening the write transaction, because
        // resource initialisation is inside the try-with-resources statement.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            // The watcher is started before the group changes and stopped before commit; if
            // updateGroup throws, stop() is never reached and the exception goes to the catch.
            PermissionsWatcher pw = permissionsWatchersService.startGlobalWatch();
            Group group = JSON.parse(groupData, Group.class);
            service.updateGroup(group);
            pw.stop();
            t.commit("Updated user group " + group.name);
            // The success audit is emitted only after commit; an exception from commit or from the
            // emit itself still lands in the catch and is recorded as a failure.
            auditTrailService.generic("security-admin-group-edit").with("group", group.name).emit();
        } catch (Exception e) {
            // The failure is audited with its exception and then rethrown, so the client still
            // receives the error.
            auditTrailService.failure("security-admin-group-edit", e).emit();
            throw e;
        }
    }

    @AuditedCall({ "msgType", "security-admin-group-get", "group", "${groupName}" })
    @RequestMapping("/api/security/get-group")
    public void getGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String groupName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            writeJSON(resp, service.getGroup(groupName));
        }
    }
    
    @AuditedCall({"msgType", "security-admin-group-prepare-delete", "group", "${groupName}"})
    @RequestMapping("/api/security/prepare-delete-group")
    public void prepareDeleteGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String groupName) throws Exception {
        final AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
        }
        writeJSON(resp, service.prepareDeleteGroup_NT(groupName, u));
    }

    @AuditedCall({"msgType", "security-admin-group-delete", "group", "${groupName}"})
    @RequestMapping("/api/security/delete-group")
    public void deleteGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String groupName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            // The global watch starts before the admin check here, and the deletion takes the
            // caller's AuthCtx.
            PermissionsWatcher pw = permissionsWatchersService.startGlobalWatch();
            authService.failIfNotAdmin(u);
            service.deleteGroup(u, groupName);
            pw.stop();
            // Auditing for this endpoint relies only on @AuditedCall; there is no inline success
            // or failure event.
            t.commit("Deleted user group " + groupName);
            
        }
    }

    @AuditInline
    @RequestMapping("/api/security/create-group")
    public void createGroup(HttpServletRequest req, HttpServletResponse resp,  @RequestParam String groupData) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Unlike updateGroup, group creation runs with no PermissionsWatcher around it.
            authService.failIfNotAdmin(req);
            Group group = JSON.parse(groupData, Group.class);
            service.addGroup(group);
            t.commit("Created group " + group.name);
            auditTrailService.generic("security-admin-group-create").with("group", group.name).emit();
        } catch (Exception e) {
            auditTrailService.failure("security-admin-group-create", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping("/api/admin/users/create")
    public void adminCreate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String user) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            UIUser usr = JSON.parse(user, UIUser.class);
            // The caller's AuthCtx is passed along with the parsed user, and the login from the
            // payload is used in both the commit message and the audit event.
            service.addUserAdmin(usr, authCtx);
            t.commit("Added user " + usr.login);
            auditTrailService.generic("security-admin-user-create").with("user", usr.login).emit();
        } catch (Exception e) {
            auditTrailService.failure("security-admin-user-create", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "security-admin-users-list"})
    @RequestMapping("/api/admin/users/list")
    public void adminList(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            // The admin listing goes through the restriction-checked service call, with the
            // caller's AuthCtx as its first argument.
            writeJSON(resp,  service.listUsers_RestrictionCheck_NoLeak(authCtx, null, true));
        }
    }

    @AuditedCall({"msgType", "security-admin-user-prepare-edit"})
    @RequestMapping("/api/admin/users/prepare-edit")
    public void prepareEdit(HttpServletRequest req, HttpServletResponse resp, @RequestParam String user) throws Exception {
        final AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
        }
        UIUser usr =  JSON.parse(user, UIUser.class);
        writeJSON(resp, service.prepareEditUser_NT(usr, u));
    }

    @AuditInline
    @RequestMapping("/api/admin/users/edit")
    public void adminEdit(HttpServletRequest req, HttpServletResponse resp, @RequestParam String user) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            // A user-level watch brackets the edit, and it is stopped before commit, just as the
            // global watch is in updateGroup.
            PermissionsWatcher pw = permissionsWatchersService.startUserWatch();
            UIUser usr = JSON.parse(user, UIUser.class);
            // The admin check two lines above is the only authorisation performed in this method
            // before the edit.
            service.editUserFromUI_NoCheck(usr, authCtx);
            pw.stop();
            t.commit("Edited user " + usr.login);
            auditTrailService.generic("security-admin-user-edit").with("user", usr.login).emit();
        } catch (Exception e) {
            auditTrailService.failure("security-admin-user-edit", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "security-admin-user-prepare-assign-groups"})
    @RequestMapping("/api/admin/users/prepare-assign-groups")
    public void prepareAssignUsersToGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> groupsToAdd, @RequestParam List<String> groupsToRemove, @RequestParam List<String> logins) throws Exception {
    	final AuthCtx u;
    	try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
        }
        // The service takes logins first, then the groups to add, then the groups to remove, which
        // differs from this method's parameter order.
        writeJSON(resp, service.prepareAssignUsersToGroups_NT(logins, groupsToAdd, groupsToRemove, u));
    }

    @AuditedCall({"msgType", "security-admin-user-assign-groups", "groupsToAdd", "${groupsToAdd}", "groupsToRemove", "${groupsToRemove}", "users", "${logins}"})
    @RequestMapping("/api/admin/users/assign-groups")
    public void assignUsersToGroup(HttpServletRequest req, HttpServletResponse resp,  @RequestParam List<String> groupsToAdd, @RequestParam List<String> groupsToRemove,  @RequestParam List<String> logins) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            PermissionsWatcher pw = permissionsWatchersService.startUserWatch();
            // All additions and removals for every login happen in one call inside one write
            // transaction, so they are committed together or not at all.
            service.assignUsersToGroups(logins, groupsToAdd, groupsToRemove, authCtx);
            pw.stop();
            t.commit("Added users to groups " + groupsToAdd + " and removed from groups " + groupsToRemove);
        } 
    }

    @AuditedCall({ "msgType", "security-admin-user-get", "user", "${login}" })
    @RequestMapping("/api/admin/users/get")
    public void adminGet(HttpServletRequest req, HttpServletResponse resp, @RequestParam String login) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // This response includes the user's sensitive fields, which is why the admin check
            // runs first.
            writeJSON(resp, service.getUserForUI_WithSensitive(login));
        }
    }

    @AuditedCall({"msgType", "security-admin-user-prepare-delete", "users", "${logins}"})
    @RequestMapping("/api/admin/users/prepare-delete")
    public void prepareDelete(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> logins) throws Exception {
    	final AuthCtx u;
    	try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
        }
        // The deletion preview runs after the read transaction has closed, using the AuthCtx
        // captured inside it.
        writeJSON(resp, service.prepareDeleteUsers_NT(logins, u));
    }
    
    @AuditedCall({"msgType", "security-admin-user-prepare-disable", "user", "${logins}"})
    @RequestMapping("/api/admin/users/prepare-disable")
    public void prepareDisable(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> logins) throws Exception {
    	final AuthCtx u;
    	try (Transaction t = transactionService.beginRead()) {
    		u = authService.getMandatoryUser(req);
    		authService.failIfNotAdmin(req);
    	}
    	// The disable preview follows the same pattern as the other prepare-* endpoints: a read
    	// transaction for authentication, then a call with no transaction open.
    	writeJSON(resp, service.prepareDisableUsers_NT(logins, u));
    }

    @AuditedCall({"msgType", "security-admin-user-delete", "users", "${logins}"})
    @RequestMapping("/api/admin/users/delete")
    public void delete(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> logins) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            // Deletes every listed login in one service call and records the whole list in the
            // commit message.
            service.deleteUsersAdmin(logins, u);
            t.commit("Deleted users " + logins);
        }
    }

    @AuditedCall({"msgType", "security-admin-user-enable-disable", "users", "${logins}", "enable", "${enable}"})
    @RequestMapping("/api/admin/users/enable-or-disable")
    public void enableOrDisable(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> logins, @RequestParam boolean enable) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Here the admin check runs before the caller's AuthCtx is resolved; the AuthCtx is
            // then passed to the service.
            authService.failIfNotAdmin(req);
            AuthCtx u = authService.getMandatoryUser(req);
            service.enableDisableUsersAdmin(logins, u, enable);
            // Sessions are removed only when disabling, and within the same write transaction, so
            // the session removal commits together with the status change. An empty logins list
            // leaves the loop with nothing to do.
            if (!enable) {
                for (String login : logins) {
                    sessionsDAO.removeExistingSessionsForUser(login);
                }
            }
            // For example, enable=false with logins [a, b] produces the message "Disabled users
            // [a, b]".
            t.commit((enable ? "Enabled" : "Disabled") + " users " + logins);
        }
    }

    @AuditedCall({ "msgType", "user-profile-get", "user", "${login}" })
    @RequestMapping("/api/profile/get")
    public void get(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String login) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx usr = authService.getMandatoryUser(req);
            // A blank or missing login falls back to the caller's associated user; any other login
            // goes through the service's restriction check.
            login = StringUtils.isBlank(login) ? usr.getAssociatedDSSUserMand() : login;
            UIUser user = service.getUserForUI_RestrictionCheck_UserSensitive(usr, login);
            writeJSON(resp, user);
        }
    }

    @AuditedCall({ "msgType", "user-profile-get-achievements", "user", "${login}" })
    @RequestMapping("/api/profile/achievements")
    public void achievements(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String login) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // Uses the same default as the profile endpoint: a blank login means the caller's own
            // achievements.
            login = StringUtils.isBlank(login) ? user.getAssociatedDSSUserMand() : login;
            writeJSON(resp, achievementService.getforUser(login));
        }
    }

    @AuditedCall({"msgType", "user-profile-achievements-disable"})
    @RequestMapping("/api/admin/achievements/disable")
    public void disableAchievements(HttpServletRequest req, HttpServletResponse resp, @RequestParam boolean isDisabled) throws Exception {
        // Opens the write transaction with beginWriteAsDSS rather than from the request; the admin
        // check then runs inside it before the general settings are read, modified and saved.
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            authService.failIfNotAdmin(req);
            GeneralSettings settings = generalSettingsService.read();
            settings.achievementsDisabled = isDisabled;
            generalSettingsService.save(settings);
            t.commit("Changed achievements status in general settings");
        }
        // The empty JSON object is written only after the transaction block has closed, so a
        // failed check or save never reaches this line.
        writeEmptyJSONObj(resp);
    }

    @AuditInline
    @RequestMapping("/api/myprofile/edit")
    public void userEdit(HttpServletRequest req, HttpServletResponse resp, @RequestParam  String user) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx ls = authService.getMandatoryUser(req);
            UIUser usr = JSON.parse(user, UIUser.class);

            // Callers may edit only their own profile: the payload's login must equal the caller's
            // associated user. A mismatch throws before anything changes, and the catch records a
            // failure audit.
            if(!ls.getAssociatedDSSUserMand().equals(usr.login)) throw new DKUSecurityException("You're trying to edit the profile of someone else, aren't you? :)");
            PermissionsWatcher pw = permissionsWatchersService.startUserWatch();

            // The password check and the restriction on editable fields are enforced by this
            // service call, not by the controller.
            service.editUserFromUI_PasswordCheck_AllowedFieldsOnly(usr, ls);
            pw.stop();
            t.commit("Edited user profile");
            auditTrailService.generic("user-profile-edit").emit();
        } catch (Exception e) {
            auditTrailService.failure("user-profile-edit", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "user-profile-set-settings"})
    @RequestMapping("/api/myprofile/set-user-settings")
    @ResponseStatus(value = HttpStatus.OK)
    public void setUserSettings(HttpServletRequest req, @RequestParam("userSettingsAsString") UserSettings userSettings) throws Exception  {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx ls = authService.getMandatoryUser(req);
            userSettingsService.setUserSettings(ls, userSettings);
            t.commit("Edited user settings");
        }
    }

    @AuditedCall({"msgType", "user-profile-update-nps-settings"})
    @RequestMapping(value = "/api/myprofile/update-nps-settings", method = RequestMethod.POST)
    public void setNPSSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String action) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)){
            AuthCtx u = authService.getMandatoryUser(req);
            String login = u.getAssociatedDSSUserMand();
            User user = usersDAO.getMandatory(login);
            // NPSSurveyAction.valueOf throws IllegalArgumentException for an unknown action name,
            // which happens before anything is saved.
            NPSSurveySettings newSettings = npsSurveyService.getNextSetting(user.npsSurveySettings, NPSSurveyAction.valueOf(action));
            user.npsSurveySettings = newSettings;
            // The save context is built with buildDefaultWithoutPassword and passed along with the
            // caller to saveUser.
            UserSaveContext usc = UserSaveContext.buildDefaultWithoutPassword();
            service.saveUser(user, false, usc, u);
            t.commit("Edited user profile");
            // The new survey settings are returned to the client after the commit succeeds.
            writeJSON(resp, newSettings);
        }
    }


    // Credentials of user, for connections and plugins
    // ------------------------------------------------

    @AuditedCall({ "msgType", "user-profile-list-connection-credentials" })
    @RequestMapping("/api/myprofile/list-connection-credentials")
    public void getMyConnectionCredentials(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            // A license check gates the credential listing for the caller before anything is read.
            licenseEnforcementService.checkReadProjectContentAllowed(authCtx);

            writeJSON(resp, connectionCredentialsService.getUserCredentials(authCtx));
        }
    }


    @AuditedCall({ "msgType", "user-profile-set-connection-credential", "connection", "${connection}" })
    @RequestMapping("/api/myprofile/set-basic-connection-credential")
    public void setMyConnectionCredential(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String connection,
            @RequestParam(required = false) String user,
            @RequestParam(required = false) String password) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // This endpoint takes the user from the write transaction (t.getUser()) instead of
            // calling authService; that same value is used for the license check, the store call
            // and the commit message.
            licenseEnforcementService.checkReadProjectContentAllowed(t.getUser());
            connectionCredentialsService.storeUserCredentialForConnection(t.getUser(), connection, user, password);
            t.commit("Stored connection credential for " + t.getUser());
        }
    }

    @AuditedCall({ "msgType", "user-profile-set-connection-credential", "connection", "${connection}" })
    @RequestMapping("/api/myprofile/connection-credentials/azure-oauth-devicecode-dance-step1")
    public void startAzureDeviceCodeDanceStep1(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String connection) throws Exception {
        // The AuthCtx is captured in a read transaction that closes before step 1 of the
        // device-code exchange runs in its _NT service call.
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
        }

        writeJSON(resp,  connectionCredentialsService.runAzureOAuthDeviceCodeDanceStep1_NT(authCtx, connection));
    }

    @AuditedCall({ "msgType", "user-profile-set-connection-credential", "connection", "${connection}" })
    @RequestMapping("/api/myprofile/connection-credentials/azure-oauth-devicecode-dance-step2")
    public void startAzureDeviceCodeDanceStep2(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String connection) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
        }

        // Step 2 writes no response body; only step 1 returns JSON to the client.
        connectionCredentialsService.runAzureOAuthDeviceCodeDanceStep2_NT(authCtx, connection);
    }

    @AuditedCall({ "msgType", "user-profile-set-plugin-credential", "pluginId", "${pluginId}" })
    @RequestMapping("/api/myprofile/connection-credentials/oauth2-authorization-endpoint")
    public void getOAuth2AuthorizationEndpointForConnection(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String dssUrl, @RequestParam String userCurrentState,
            @RequestParam String connection) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
        }

        // The request info is marked as a CONNECTION request, and the dssUrl parameter is stored
        // as dssProtocolHost next to the caller's opaque state string.
        OAuth2AuthorizationRequestInfo authorizationRequestInfo = new OAuth2AuthorizationRequestInfo();
        authorizationRequestInfo.source = CredentialRequestSource.CONNECTION;
        authorizationRequestInfo.dssProtocolHost = dssUrl;
        authorizationRequestInfo.userCurrentState = userCurrentState;
        authorizationRequestInfo.connection = connection;

        writeJSON(resp,  connectionCredentialsService.getOAuth2AuthorizationEndpoint(authCtx, authorizationRequestInfo));
    }

    @AuditedCall({ "msgType", "user-profile-set-plugin-credential", "pluginId", "${pluginId}" })
    @RequestMapping("/api/myprofile/plugin-credentials/set-basic-credential")
    public void setBasicPluginCredential(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String pluginId, @RequestParam String paramSetId, @RequestParam String presetId, @RequestParam String paramName,
            @RequestParam(required = false) String user,
            @RequestParam(required = false) String password) throws Exception {
        // The four identifiers that locate the plugin parameter are gathered before the write
        // transaction opens, then passed with the optional user and password.
        PluginCredentialRequestInfo credentialRequestInfo = new PluginCredentialRequestInfo();
        credentialRequestInfo.pluginId = pluginId;
        credentialRequestInfo.paramSetId = paramSetId;
        credentialRequestInfo.presetId = presetId;
        credentialRequestInfo.paramName = paramName;

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            licenseEnforcementService.checkReadProjectContentAllowed(t.getUser());
            connectionCredentialsService.storeUserCredentialForPlugin(t.getUser(), credentialRequestInfo, user, password);
            t.commit("Stored plugin credential for " + t.getUser());
        }
    }

    @AuditedCall({ "msgType", "user-profile-set-plugin-credential", "pluginId", "${pluginId}" })
    @RequestMapping("/api/myprofile/plugin-credentials/oauth2-authorization-endpoint")
    public void getOAuth2AuthorizationEndpoint(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String dssUrl, @RequestParam String userCurrentState,
            @RequestParam String pluginId, @RequestParam String paramSetId, @RequestParam String presetId, @RequestParam String paramName) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
        }

        // Same four identifiers as in setBasicPluginCredential, here carried in pluginInfo of a
        // PLUGIN-sourced request instead of a connection name.
        PluginCredentialRequestInfo credentialRequestInfo = new PluginCredentialRequestInfo();
        credentialRequestInfo.pluginId = pluginId;
        credentialRequestInfo.paramSetId = paramSetId;
        credentialRequestInfo.presetId = presetId;
        credentialRequestInfo.paramName = paramName;

        OAuth2AuthorizationRequestInfo authorizationRequestInfo = new OAuth2AuthorizationRequestInfo();
        authorizationRequestInfo.source = CredentialRequestSource.PLUGIN;
        authorizationRequestInfo.dssProtocolHost = dssUrl;
        authorizationRequestInfo.userCurrentState = userCurrentState;
        authorizationRequestInfo.pluginInfo = credentialRequestInfo;

        writeJSON(resp,  connectionCredentialsService.getOAuth2AuthorizationEndpoint(authCtx, authorizationRequestInfo));
    }
}
