/*
 * Serves the HTTP endpoints for user and group administration, the caller's own profile settings,
 * per-user SSH, connection and plugin credentials, trial licensing and the OAuth2
 * authorization-code flow. Most handlers resolve the caller with authService inside a read
 * transaction and check admin, project or workspace rights. They then either delegate to
 * UsersService and write JSON after the transaction closes, or open a write transaction, change
 * records and commit. Trial-token acquisition, the _NT service calls and the futureService jobs
 * run with no transaction open. Group and user changes are wrapped by a PermissionsWatcher.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SessionsDAO;
import com.daltetra.dip.dao.UserLastActivity;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.git.GitCredentialsService;
import com.daltetra.dip.i18n.UserLocaleAware;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.TrialToken;
import com.daltetra.dip.onboarding.OnboardingQuestionnaire;
import com.daltetra.dip.onboarding.PageSpecificTourSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.IWorkspacePermissionsService;
import com.daltetra.dip.security.PermissionsWatcher;
import com.daltetra.dip.security.PermissionsWatchersService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.ExternalUser;
import com.daltetra.dip.security.auth.FetchedUsersResponse;
import com.daltetra.dip.security.auth.GroupDiff;
import com.daltetra.dip.security.auth.OAuth2CallbackResponse;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.SessionRevokedException;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.model.ConnectionCredentialsCRUDService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.security.model.PluginCredentialRequestService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ATSurveyService;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.NPSSurveyService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TrackingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.TrialTokenAcquisitionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.collect.Multimap;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URLEncodedUtils;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class UsersController extends DIPInternalControllerBase {

    /**
     * Front-end path that the deprecated GET oauth2Callback redirects to, with the non-blank
     * OAuth2 response parameters appended as a query string.
     */
    private static final String OAUTH_2_FRONTEND_ROUTE = "/oauth2-callback";
    private static final String USER_STATE_PARAMETER = "userState";
    private static final String SUCCESS_PARAMETER = "success";
    private static final String MESSAGE_PARAMETER = "message";

    /**
     * Resolves the calling user from the request (getMandatoryUser, or getMandatoryUserNoXSRF in
     * the POST callback) and runs the failIfNotAdmin checks. It also reads and deletes the PKCE
     * code-verifier cookie during the OAuth2 callback.
     */
    @Autowired
    private UIAuthService authService;

    /**
     * Every handler that touches stored state opens a read transaction with beginRead, or a write
     * transaction with beginWriteForUI(req) or beginWriteAsDSS(), inside try-with-resources, so
     * the transaction is closed on every exit path including exceptions.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Direct access to stored user records. Handlers use getMandatory where the login must exist,
     * and getOrNull where a missing user is handled here, as convertFromTrial does explicitly.
     */
    @Autowired
    private UsersDAO usersDAO;

    @Autowired
    private TrackingService trackingService;

    /**
     * UsersService, which holds most of the user and group logic used here. It is a different bean
     * from the usersService field below, which is only used for welcome emails.
     */
    @Autowired
    private UsersService service;

    @Autowired
    private AchievementsService achievementService;

    /**
     * Stores per-user display settings: user settings, dismissed what's-new popovers and pinned
     * connection types.
     */
    @Autowired
    private UserSettingsService userSettingsService;

    @Autowired
    private NPSSurveyService npsSurveyService;

    @Autowired
    private ATSurveyService atSurveyService;

    /**
     * Supplies the PermissionsWatcher objects started before and stopped after group and user
     * changes, keyed by group name or by one or more logins.
     */
    @Autowired
    private PermissionsWatchersService permissionsWatchersService;

    /**
     * Handles per-user credentials: connection, plugin and SSH credentials, and the OAuth2 state,
     * client and refresh-token steps used by the callback.
     */
    @Autowired
    private ConnectionCredentialsCRUDService connectionCredentialsService;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Only consulted in convertFromTrial, to test whether a profile named AI_CONSUMER exists
     * before choosing it over READER.
     */
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Workspace-level privilege checks, used by listUsers and listUsersMatchingEmail both to gate
     * the caller and, in listUsers, to filter other users.
     */
    @Autowired
    private IWorkspacePermissionsService workspacePermissionsService;

    /**
     * Builds an AuthCtx for a login other than the caller's, so listUsers can evaluate each listed
     * user's own project or workspace access.
     */
    @Autowired
    private AuthCtxCreationService authCtxCreationService;

    @Autowired
    private GeneralSettingsService generalSettingsService;

    /**
     * Only used by enableOrDisable, which removes the existing sessions of users who are being
     * disabled.
     */
    @Autowired
    private SessionsDAO sessionsDAO;

    /**
     * Provides the licensing status passed to generalSettingsService.checkTrialsEnabled by both
     * trial-starting endpoints.
     */
    @Autowired
    private LicenseStatusService licenseService;

    @Autowired
    private UserAuthenticationService userAuthenticationService;

    /**
     * Runs the sync, fetch-users, fetch-groups and provision jobs in the background and returns a
     * FutureResponse to the HTTP caller.
     */
    @Autowired
    private FutureService futureService;

    /**
     * DkuUsersService, used here only to send welcome emails after a trial starts and after an
     * admin edit.
     */
    @Autowired
    private DkuUsersService usersService;

    @Autowired
    private GitCredentialsService gitCredentialsService;

    /**
     * Wait time passed to all four futureService.runFuture calls in this class (syncUsers,
     * fetchUsers, fetchGroups, provisionUsers). It is package-private and non-final so tests can
     * set it.
     */
    @VisibleForTesting
    int syncUsersFutureWaitTime = 0;

    /**
     * Returns the enabled users visible to the caller, optionally narrowed to users who can access
     * a project or a workspace. For example, if the restriction-checked list is [a, b, c] and only
     * a and c have any access to project P, projectKey=P returns [a, c]. Passing workspaceKey as
     * well then also drops anyone without READ on that workspace, so giving both keys yields the
     * intersection of the two filters.
     */
    @AuditedCall({"msgType", "security-users-list"})
    @RequestMapping("/api/security/list-users")
    public void listUsers(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String projectKey,
        @RequestParam(required = false) String workspaceKey) throws Exception {
        // Declared outside the try so the JSON is written after the read transaction has closed.
        List<UsersService.UIUser> users;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            users = service.listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx);

            // The caller must pass the project read check before the list is filtered. A blank or
            // absent projectKey skips this whole block, leaving the list unfiltered by project.
            if (StringUtils.isNotBlank(projectKey)) {
                projectsService.checkReadDashboardPerm(req, projectKey, null, null);

                // ListIterator.remove is used so users can be dropped while walking the list.
                // Removing through the list itself inside a loop would break the iteration.
                ListIterator<UsersService.UIUser> it = users.listIterator();
                while (it.hasNext()) {
                    UsersService.UIUser u = it.next();
                    // The context is built for the listed user, not the caller, so the test asks
                    // whether that user can reach the project. This creates one AuthCtx per listed
                    // user.
                    AuthCtx ac = authCtxCreationService.create(u.login);
                    if (!permissionsService.hasAnyProjectAccess(ac, projectKey)) {
                        it.remove();
                    }
                }
            }

            // Runs after the project filter on the already narrowed list. The caller must hold
            // READ on the workspace, and the same READ privilege is then required of each
            // remaining user.
            if (StringUtils.isNotBlank(workspaceKey)) {
                workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ);
                ListIterator<UsersService.UIUser> it = users.listIterator();
                while (it.hasNext()) {
                    UsersService.UIUser u = it.next();
                    AuthCtx ac = authCtxCreationService.create(u.login);
                    if (!workspacePermissionsService.hasWorkspacePrivileges(ac, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ)) {
                        it.remove();
                    }
                }
            }
        }
        writeJSON(resp, users);
    }

    /**
     * Returns connected users as PublicUser values, anonymized for the caller. If projectKey is
     * given and the caller has READ_CONF on that project, users active on the project come first,
     * followed by all connected users.
     */
    @AuditedCall({"msgType", "security-connected-users-list"})
    @RequestMapping("/api/security/list-connected-users")
    @ResponseBody
    public List<PublicUser> listUsers(HttpServletRequest req, @RequestParam(required = false) String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // LinkedHashSet keeps insertion order and drops duplicates by PublicUser equality. For
            // example, project users [a, b] followed by connected users [b, c] give [a, b, c],
            // with project users first.
            Set<PublicUser> connectedUsers = new LinkedHashSet<>();

            // If the caller lacks READ_CONF, the projectKey is ignored silently rather than
            // rejected, and only the globally connected users are returned.
            if (StringUtils.isNotBlank(projectKey) && permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF))
                connectedUsers.addAll(trackingService.getUsersOnProject(projectKey));

            connectedUsers.addAll(trackingService.getConnectedUsers());
            // Anonymization is decided from the caller's context, so different callers can receive
            // different views of the same set.
            return trackingService.anonymizeUsers(authCtx, connectedUsers);
        }
    }

    /**
     * Returns group names with their security options. localOnly is a mandatory request parameter
     * passed straight through, and the caller only needs to be authenticated here.
     */
    @AuditedCall({"msgType", "security-groups-list-and-options"})
    @RequestMapping("/api/security/list-groups-with-security-options")
    public void listGroupsAndSecurityOptions(HttpServletRequest req, HttpServletResponse resp, @RequestParam boolean localOnly)
            throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            writeJSON(resp, service.listGroupNamesWithSecurity(authCtx, localOnly));
        }
    }

    /**
     * Same shape as listGroupsAndSecurityOptions, but also includes descriptions. The result is
     * computed inside the read transaction and written to the response after it closes.
     */
    @AuditedCall({"msgType", "security-groups-name-and-desc-list-and-options"})
    @RequestMapping("/api/security/list-groups-name-and-desc-with-security-options")
    public void listGroupsNameAndDescWithSecurityOptions(HttpServletRequest req, HttpServletResponse resp, @RequestParam boolean localOnly)
        throws IOException, DKUSecurityException {
        UsersService.GroupsNameAndDescSecurity groups;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            groups = service.listGroupsNameAndDescWithSecurity(authCtx, localOnly);
        }
        writeJSON(resp, groups);
    }

    /**
     * Returns group names only. Any authenticated caller may call it, and localOnly is passed
     * through unchanged.
     */
    @AuditedCall({"msgType", "security-groups-list"})
    @RequestMapping("/api/security/list-groups")
    public void listGroups(HttpServletRequest req, HttpServletResponse resp, @RequestParam boolean localOnly) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            writeJSON(resp, service.listGroupNames(authCtx, localOnly));
        }
    }

    /**
     * The only group listing in this class that requires checkAdmin. It returns the full group
     * definitions.
     */
    @AuditedCall({"msgType", "security-admin-groups-list"})
    @RequestMapping("/api/security/list-groups-full")
    public void listGroupsFull(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
            writeJSON(resp, service.listGroupsFull());
        }
    }

    /**
     * Preview step that takes the same groupData JSON as update-group. Admin and additional admin
     * permission checks run in a read transaction, then the group is parsed and the preview is
     * computed by a _NT call after that transaction has closed.
     */
    @AuditedCall({"msgType", "security-admin-group-prepare-edit"})
    @RequestMapping("/api/security/prepare-update-group")
    public void prepareUpdateGroup(HttpServletRequest req, HttpServletResponse resp,
                                   @RequestParam String groupData) throws Exception {
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(u);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
        }
        // Parsing happens only after the permission checks, so a caller who fails them never has
        // their payload parsed.
        UsersDAO.Group group = JSON.parse(groupData, UsersDAO.Group.class);
        writeJSON(resp, service.prepareUpdateGroup_NT(group, u));
    }

    /**
     * Replaces a group from its JSON definition inside a write transaction and records the
     * resulting diff in the audit trail. Any exception, including a failed permission check or
     * parse error, produces a failure audit event before being rethrown.
     */
    @RequestMapping("/api/security/update-group")
    @AuditInline
    public void updateGroup(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String groupData) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            permissionsService.checkAdmin(t.getUser());
            permissionsService.checkAdditionalCloudDataikerAdminPermission(t.getUser());
            UsersDAO.Group group = JSON.parse(groupData, UsersDAO.Group.class);
            // The watcher is started before updateGroup and stopped before commit, so it spans
            // exactly the group change.
            PermissionsWatcher pw = permissionsWatchersService.startGroupWatch(group.name);
            GroupDiff groupDiff = service.updateGroup(group);
            pw.stop();
            // The success event is emitted only after the commit returns. A commit failure
            // therefore ends in the catch block and is audited as a failure instead.
            t.commit("Updated user group "+group.name);

            // The group name and every entry of the computed GroupDiff are attached to the single
            // success event.
            auditTrailService.generic("security-admin-group-edit").with("group", group.name)
                .withAll(groupDiff.getDiff()).emit();
        } catch (Exception e) {
            auditTrailService.failure("security-admin-group-edit", e).emit();
            throw e;
        }
    }

    /**
     * Admin-only read of a single group by name. The admin check uses the request-based
     * failIfNotAdmin overload, and the result is written while the read transaction is still open.
     */
    @AuditedCall({"msgType", "security-admin-group-get", "group", "${groupName}"})
    @RequestMapping("/api/security/get-group")
    public void getGroup(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam String groupName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            writeJSON(resp, service.getGroup(groupName));
        }
    }

    /**
     * Preview step for delete-group. The caller is resolved and checked inside a read transaction,
     * and prepareDeleteGroup_NT then runs with no transaction open.
     */
    @AuditedCall({"msgType", "security-admin-group-prepare-delete", "group", "${groupName}"})
    @RequestMapping("/api/security/prepare-delete-group")
    public void prepareDeleteGroup(HttpServletRequest req, HttpServletResponse resp,
                                   @RequestParam String groupName) throws Exception {
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
        }
        writeJSON(resp, service.prepareDeleteGroup_NT(groupName, u));
    }

    /**
     * Deletes a group inside one write transaction. The watcher on the group is started right
     * after the caller is resolved and stopped once deleteGroup returns, before the commit.
     */
    @AuditedCall({"msgType", "security-admin-group-delete", "group", "${groupName}"})
    @RequestMapping("/api/security/delete-group")
    public void deleteGroup(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String groupName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            PermissionsWatcher pw = permissionsWatchersService.startGroupWatch(groupName);
            authService.failIfNotAdmin(u);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
            service.deleteGroup(u, groupName);
            pw.stop();
            t.commit("Deleted user group "+groupName);
        }
    }

    /**
     * Creates a group from JSON. Only admins pass the check, and the additional admin check uses
     * the transaction's user.
     */
    @RequestMapping("/api/security/create-group")
    @AuditInline
    public void createGroup(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String groupData) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(t.getUser());
            UsersDAO.Group group = JSON.parse(groupData, UsersDAO.Group.class);
            // addGroup runs inside the write transaction, so the new group becomes visible only
            // when the commit below succeeds.
            service.addGroup(group);
            t.commit("Created group "+group.name);

            auditTrailService.generic("security-admin-group-create").with("group", group.name).emit();
        } catch (Exception e) {
            auditTrailService.failure("security-admin-group-create", e).emit();
            throw e;
        }
    }

    /**
     * Admin creation of a user from a UIUser JSON payload. It returns the InfoMessages produced by
     * addUserAdmin_NT. The outer try also wraps the permission checks, so a rejected caller is
     * recorded as a failed user-create event too.
     */
    @RequestMapping("/api/admin/users/create")
    @AuditInline
    @ResponseBody
    public InfoMessage.InfoMessages adminCreate(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String user) throws Exception {
        try {
            // Initialised to null and declared outside the inner try so the resolved context is
            // still available after the read transaction closes.
            AuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                authService.failIfNotAdmin(req);
                permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
            }
            // Parsing and creation run after the read transaction has closed, because
            // addUserAdmin_NT is called with no transaction open.
            UsersService.UIUser usr = JSON.parse(user, UsersService.UIUser.class);

            InfoMessage.InfoMessages ret = service.addUserAdmin_NT(usr, authCtx);
            auditTrailService.generic("security-admin-user-create").with("user", usr.login).emit();
            return ret;
        } catch (Exception e) {
            auditTrailService.failure("security-admin-user-create", e).emit();
            throw e;
        }
    }

    /**
     * Returns the logins whose stored email equals the given email, for inviting by email. The
     * setting check runs first, then one of three permission gates depending on which keys are
     * present. The user list includes disabled users.
     */
    @AuditedCall({"msgType", "security-list-users-matching-email", "email", "${email}"})
    @RequestMapping("/api/security/list-users-matching-email")
    public void listUsersMatchingEmail(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(required = false) String projectKey,
            @RequestParam(required = false) String workspaceKey,
            @RequestParam String email) throws Exception {
        List<? extends DkuUser> users;
        try (Transaction ignored = transactionService.beginRead()) {
            // The cast to DSSAuthCtx is needed for getPermissions(), which the third permission
            // branch uses.
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);

            // The feature check comes before any permission check, so with email permissions
            // disabled every caller gets an IllegalArgumentException whatever keys are sent.
            GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            if (!GeneralSettingsService.arePermissionsByEmailEnabled(generalSettings)) {
                throw new IllegalArgumentException("Cannot list users matching this email, invitations by email are not enabled");
            }

            // projectKey takes precedence. If both keys are given, only EDIT_PERMISSIONS on the
            // project is checked and workspaceKey is ignored.
            if (StringUtils.isNotBlank(projectKey)) {
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS);
            } else if (StringUtils.isNotBlank(workspaceKey)) {
                workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.ADMIN);
            } else if (!authCtx.getPermissions().mayCreateWorkspaces()) {
                // Without a project or workspace, only users who may create workspaces can list matches
                throw new SecurityException("You may not list users matching that email");
            }

            // Relies on the emails stored on DSS users, disabled users included
            users = service.listUsersWithDisabled_RestrictionCheck_NoLeak(authCtx).stream().map(UsersDAO.User::new).collect(Collectors.toList());
        }
        // The map is built after the read transaction has closed, from the list collected inside
        // it. One email can map to several logins.
        Multimap<String, String> loginsByEmail = UsersService.buildLoginsByEmailMap(users);

        // Lookup is by the exact email string received. Multimap.get returns an empty collection
        // for an unknown key, so no match produces an empty JSON array rather than null.
        Collection<String> matchingUsers = loginsByEmail.get(email);
        writeJSON(resp, matchingUsers);
    }

    /**
     * Admin action that puts an existing user on a trial with the given profile. Validation runs
     * in a read transaction, the trial token is then fetched with no transaction open, and the
     * user is saved in a separate write transaction. The welcome email is sent last.
     */
    @AuditedCall({"msgType", "security-admin-users-switch-to-trial"})
    @RequestMapping("/api/admin/users/switch-to-trial")
    public void switchUserToTrial(HttpServletRequest req, HttpServletResponse resp,
                   @RequestParam String login,
                   @RequestParam String userProfile) throws Exception {
        AuthCtx authCtx = null;
        UsersDAO.User user;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(authCtx);
            // Loads the user once for validation and for the token request. The record is loaded
            // again before saving.
            user = usersDAO.getMandatory(login);

            GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            // Trials must be enabled for the current settings and licensing status, otherwise the
            // request stops here before any token is requested.
            generalSettingsService.checkTrialsEnabled(gs, licenseService.getLicensingStatus());
        }

        // The requested profile is set on the loaded copy before fetchForUser, so the token
        // request carries the new profile.
        user.userProfile = userProfile;
        logger.info("Attempting to acquire a trial token for user "+login+ " with profile "+userProfile);
        // The acquisition service is looked up from the Spring context at call time instead of
        // being injected as a field.
        TrialTokenAcquisitionService acquisitionService = SpringUtils.getBean(TrialTokenAcquisitionService.class);
        TrialToken token = acquisitionService.fetchForUser(user);
        logger.info("Successfully acquired trial token");

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Get fresh user, re-assign user profile, re-assign trial token, then save
            user = usersDAO.getMandatory(login);
            user.userProfile = userProfile;
            user.trialToken = token;
            UserDiff userDiff = service.saveUser(user, false, UsersService.UserSaveContext.buildDefaultWithoutPassword(), authCtx);
            // The audit event carries the diff of the save and is emitted before the commit, still
            // inside the write transaction.
            auditTrailService.generic("security-admin-user-switch-to-trial").with("login", user.login).withAll(userDiff.getDiff()).emit();
            t.commit("Acquired trial token for user "+login);
        }

        // Sent after the write transaction closes, using the reloaded user that now carries the
        // token and profile.
        usersService.sendWelcomeEmail(user);
    }

    /**
     * Target state chosen by an admin when ending a user's trial in convertFromTrial.
     */
    public enum ConvertFromTrialAction {
        SWITCH_TO_NONE,
        SWITCH_TO_REGULAR,
        SWITCH_TO_READER
    }

    /**
     * Ends a user's trial by clearing its trial token and, depending on the action, changing its
     * profile, all within one write transaction. An unknown login or a user without a trial token
     * is rejected with IllegalArgumentException.
     */
    @AuditedCall({"msgType", "security-admin-users-convert-from-trial"})
    @RequestMapping("/api/admin/users/convert-from-trial")
    public void convertFromTrial(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String login,
                                  @RequestParam ConvertFromTrialAction action) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);

            UsersDAO.User user = usersDAO.getOrNull(login);
            if (user == null) {
                throw new IllegalArgumentException("Invalid user");
            }
            if (user.trialToken == null) {
                throw new IllegalArgumentException("User does not have a trial token");
            }

            logger.info("Converting "+login+" from trial with action "+action);
            // The token is cleared for every action, before the switch picks the profile.
            user.trialToken = null;

            // SWITCH_TO_REGULAR has no case here, so with that action the user keeps the profile
            // it had during the trial and only loses the token.
            switch(action) {
                case SWITCH_TO_NONE:
                    user.userProfile = "NONE";
                break;

                case SWITCH_TO_READER:
                    // A profile named AI_CONSUMER is preferred when the license enforcement
                    // service knows it. Otherwise the reader conversion falls back to READER.
                    if (licenseEnforcementService.getUserProfileByNameOrNull("AI_CONSUMER") != null) {
                        user.userProfile = "AI_CONSUMER";
                    } else {
                        user.userProfile = "READER";
                    }
                break;
            }

            // Saved with the default no-password save context and the admin's context, then
            // committed with the login in the message.
            service.saveUser(user, false, UsersService.UserSaveContext.buildDefaultWithoutPassword(), authCtx);
            t.commit("Converted from trial for user "+login);
        }
    }

    /**
     * Admin listing of all users from listUsers_RestrictionCheck_NoLeak. With lastActivity=true,
     * each user also gets its last-activity record attached. The parameter defaults to false.
     */
    @AuditedCall({"msgType", "security-admin-users-list"})
    @RequestMapping("/api/admin/users/list")
    public void adminList(HttpServletRequest req, HttpServletResponse resp, @RequestParam(defaultValue = "false") boolean lastActivity) throws Exception {
        List<UsersService.UIUser> users;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            users = service.listUsers_RestrictionCheck_NoLeak(authCtx, null, true, true);
        }
        // User activity is read outside of the transaction
        if (lastActivity) {
            // Activity for all users is fetched in one call, outside the read transaction, rather
            // than once per user.
            Map<String, UserLastActivity> allActivity = service.getAllUsersActivity(true);
            for (UsersService.UIUser user : users) {
                // A user absent from the activity map gets a fresh UserLastActivity for its login,
                // so every listed user has a non-null activity when the flag is set.
                user.activity = allActivity.getOrDefault(user.login, new UserLastActivity(user.login));
            }
        }
        writeJSON(resp, users);
    }

    /**
     * Preview step for edit. The caller is checked in a read transaction, then the UIUser JSON is
     * parsed and prepareEditUser_NT runs with no transaction open.
     */
    @AuditedCall({"msgType", "security-admin-user-prepare-edit"})
    @RequestMapping("/api/admin/users/prepare-edit")
    public void prepareEdit(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String user) throws Exception {
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
        }

        UsersService.UIUser usr = JSON.parse(user, UsersService.UIUser.class);
        writeJSON(resp, service.prepareEditUser_NT(usr, u));
    }

    /**
     * Admin edit of a user from UIUser JSON. It saves through editUserFromUI_NoCheck inside a
     * write transaction and audits the diff. After the commit, it may revoke sessions if the
     * password changed and may send a welcome email.
     */
    @RequestMapping("/api/admin/users/edit")
    @AuditInline
    public void adminEdit(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String user) throws Exception {
        UsersDAO.User oldUser;
        boolean keepCurrentSession;
        UsersService.UserEditResult editResult;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
            UsersService.UIUser usr = JSON.parse(user, UsersService.UIUser.class);

            // The stored record is read before the edit so its pre-edit state can be handed to
            // sendWelcomeEmailWhenProfileChange after the commit. It is null when the login is not
            // found.
            oldUser = usersDAO.getOrNull(usr.login);
            // True only when the admin is editing their own account. In that case the admin's
            // current access cookie is passed to the session revocation below.
            keepCurrentSession = StringUtils.equals(authCtx.getAssociatedDSSUser(), usr.login);
            PermissionsWatcher pw = permissionsWatchersService.startUserWatch(usr.login);
            // The permission checks for this edit are the ones performed just above in this
            // handler.
            editResult = service.editUserFromUI_NoCheck(usr, authCtx);
            pw.stop();
            t.commit("Edited user "+usr.login);

            auditTrailService.generic("security-admin-user-edit").with("user", usr.login).withAll(editResult.userDiff().getDiff()).emit();
        } catch (Exception e) {
            auditTrailService.failure("security-admin-user-edit", e).emit();
            throw e;
        }

        // Runs only when the edit committed, because any failure rethrows first. For an admin
        // editing their own account, the value of their access cookie is passed. For any other
        // user, null is passed.
        service.revokeSessionsForUserIfPasswordChanged(editResult, keepCurrentSession ? ServletUtils.parseCookies(req).get(UIAuthService.getAccessCookieName()) : null);
        usersService.sendWelcomeEmailWhenProfileChange(oldUser);
    }

    /**
     * Preview step for assign-groups, taking the same three lists. The checks run in a read
     * transaction and prepareAssignUsersToGroups_NT runs after it closes.
     */
    @AuditedCall({"msgType", "security-admin-user-prepare-assign-groups"})
    @RequestMapping("/api/admin/users/prepare-assign-groups")
    public void prepareAssignUsersToGroup(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam List<String> groupsToAdd,
            @RequestParam List<String> groupsToRemove,
            @RequestParam List<String> logins) throws Exception {
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
        }
        writeJSON(resp, service.prepareAssignUsersToGroups_NT(logins, groupsToAdd, groupsToRemove, u));
    }

    /**
     * Adds every listed login to groupsToAdd and removes them from groupsToRemove in one write
     * transaction, with a watcher over all logins. The audit event joins each list with commas,
     * for example logins [a, b] becomes "a,b", and is emitted before the commit.
     */
    @AuditedCall({"msgType", "security-admin-user-assign-groups",
            "groupsToAdd", "${groupsToAdd}", "groupsToRemove", "${groupsToRemove}", "users", "${logins}"})
    @RequestMapping("/api/admin/users/assign-groups")
    public void assignUsersToGroup(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam List<String> groupsToAdd,
            @RequestParam List<String> groupsToRemove,
            @RequestParam List<String> logins) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
            PermissionsWatcher pw = permissionsWatchersService.startUserWatch(logins);
            service.assignUsersToGroups(logins, groupsToAdd, groupsToRemove, authCtx);
            auditTrailService.generic("security-admin-assign-groups").with("users", String.join(",", logins))
                .with("groups-to-remove", String.join(",", groupsToRemove)).with("groups-to-add", String.join(",", groupsToAdd)).emit();
            pw.stop();
            t.commit("Added users to groups "+groupsToAdd+" and removed from groups "+groupsToRemove);
        }
    }

    /**
     * POST-only bulk assignment of one profile to several logins. The caller must be an admin, and
     * the change is wrapped by a watcher over all the listed logins.
     */
    @AuditedCall({"msgType", "security-admin-assign-profile",
            "users", "${logins}", "new-profile", "${newProfile}"})
    @RequestMapping(value = "/api/admin/users/assign-profile", method = RequestMethod.POST)
    public void assignUsersToProfile(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam List<String> logins,
                               @RequestParam String newProfile) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            PermissionsWatcher pw = permissionsWatchersService.startUserWatch(logins);
            service.assignUsersToProfile(logins, newProfile, authCtx);
            pw.stop();
            t.commit("Assigned users to profile "+newProfile);
        }
    }

    /**
     * Admin read of one user in UI form, including the fields that getUserForUI_WithSensitive
     * adds, written after the read transaction closes.
     */
    @AuditedCall({"msgType", "security-admin-user-get", "user", "${login}"})
    @RequestMapping("/api/admin/users/get")
    public void adminGet(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam String login) throws Exception {
        UsersService.UIUser user;
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            user = service.getUserForUI_WithSensitive(login);
        }
        writeJSON(resp, user);
    }

    /**
     * The credentials come from an AuthCtx built for the target login, so the admin sees that
     * user's connection credentials, not their own. The target login must exist, through
     * getMandatory.
     */
    @AuditedCall({"msgType", "security-admin-user-list-connection-credentials"})
    @RequestMapping("/api/admin/users/list-connection-credentials")
    public void adminGetUserConnectionCredentials(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String login) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            AuthCtx authCtx = DSSAuthCtx.forUserLogin(usersDAO.getMandatory(login));
            writeJSON(resp, connectionCredentialsService.getUserCredentials(authCtx));
        }
    }

    /**
     * Preview step for delete, for several logins. The checks run in a read transaction and
     * prepareDeleteUsers_NT runs with no transaction open.
     */
    @AuditedCall({"msgType", "security-admin-user-prepare-delete", "users", "${logins}"})
    @RequestMapping("/api/admin/users/prepare-delete")
    public void prepareDelete(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam List<String> logins) throws Exception {
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
        }
        writeJSON(resp, service.prepareDeleteUsers_NT(logins, u));
    }

    /**
     * Preview step for enable-or-disable, built the same way as prepareDelete but calling
     * prepareDisableUsers_NT.
     */
    @AuditedCall({"msgType", "security-admin-user-prepare-disable", "user", "${logins}"})
    @RequestMapping("/api/admin/users/prepare-disable")
    public void prepareDisable(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam List<String> logins) throws Exception {
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
        }
        writeJSON(resp, service.prepareDisableUsers_NT(logins, u));
    }

    /**
     * Deletes the listed users in one write transaction after the admin and additional admin
     * checks, with the deleting admin passed to deleteUsersAdmin.
     */
    @AuditedCall({"msgType", "security-admin-user-delete",
            "users", "${logins}"})
    @RequestMapping("/api/admin/users/delete")
    public void delete(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam List<String> logins) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
            service.deleteUsersAdmin(logins, u);
            t.commit("Deleted users "+logins);
        }
    }

    /**
     * Enables or disables the listed users in one write transaction. On disable, existing sessions
     * of each listed login are also removed inside the same transaction, so sessions end only if
     * the commit succeeds.
     */
    @AuditedCall({"msgType", "security-admin-user-enable-disable",
            "users", "${logins}", "enable", "${enable}"})
    @RequestMapping("/api/admin/users/enable-or-disable")
    public void enableOrDisable(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam List<String> logins,
                         @RequestParam boolean enable) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            AuthCtx u = authService.getMandatoryUser(req);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
            service.enableDisableUsersAdmin(logins, u, enable);
            if (!enable) {
                for (String login : logins) {
                    // Each session is removed with reason USER_DISABLED. Enabling users touches no
                    // sessions.
                    sessionsDAO.removeExistingSessionsForUser(login, SessionRevokedException.Reason.USER_DISABLED);
                }
            }
            t.commit((enable ? "Enabled" : "Disabled")+" users "+logins);
        }
    }

    /**
     * Lets a user whose profile is exactly "NONE" start a trial for themselves, when trials are
     * enabled and the none-user behavior is ALLOW_START_TRIAL. The profile given to the trial
     * comes from the licensing settings, and the fetch-then-save pattern matches
     * switchUserToTrial.
     */
    @AuditedCall({"msgType", "security-user-start-trial"})
    @RequestMapping("/api/security/start-trial-from-none-user")
    public void startTrialFromNoneUser(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = null;
        UsersDAO.User user;
        GeneralSettingsDAO.GeneralSettings gs;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // The user record is the caller's own, found through the caller's mandatory associated
            // login.
            user = usersDAO.getMandatory(authCtx.getAssociatedDSSUserMand());

            gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            generalSettingsService.checkTrialsEnabled(gs, licenseService.getLicensingStatus());
        }

        // Both eligibility checks run on values read in the transaction above, after it has
        // closed, and reject with IllegalArgumentException before any token is requested.
        if (!"NONE".equals(user.userProfile)) {
            throw new IllegalArgumentException("You do not have a user profile that can start a trial");
        }

        if (gs.licensingSettings.noneUsersCallToActionBehavior != GeneralSettingsDAO.NoneUsersCallToActionBehavior.ALLOW_START_TRIAL) {
            throw new IllegalArgumentException("You are not allowed to start a trial");
        }

        logger.info("Attempting to self-acquire a trial token for user "+user.login+ " with profile "+gs.licensingSettings.userProfileForTrialsStartedByNoneUsers);
        TrialTokenAcquisitionService acquisitionService = SpringUtils.getBean(TrialTokenAcquisitionService.class);

        // The configured trial profile is set before fetchForUser so the token request carries it.
        // It is set again on the reloaded record below.
        user.userProfile = gs.licensingSettings.userProfileForTrialsStartedByNoneUsers;
        TrialToken token = acquisitionService.fetchForUser(user);
        logger.info("Successfully acquired trial token");

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Get fresh user, re-assign user profile, re-assign trial token, then save
            user = usersDAO.getMandatory(user.login);
            user.userProfile = gs.licensingSettings.userProfileForTrialsStartedByNoneUsers;
            user.trialToken = token;
            // The diff of this save is attached to the audit event, emitted before the commit.
            UserDiff userDiff = service.saveUser(user, false, UsersService.UserSaveContext.buildDefaultWithoutPassword(), authCtx);
            auditTrailService.generic("security-admin-user-start-trial").with("login", user.login).withAll(userDiff.getDiff()).emit();
            t.commit("Self-Acquired trial token for user "+user.login);
        }

        usersService.sendWelcomeEmail(user);
    }

    /**
     * Starts an on-demand sync of users from external sources as a background job run under the
     * admin's context, and returns its FutureResponse. logins is optional and is passed to
     * explicitOnDemandSync unchanged, null included.
     */
    @RequestMapping("/api/admin/users/sync")
    @ResponseBody
    @AuditInline
    public FutureResponse<InfoMessage.InfoMessages> syncUsers(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) List<String> logins) throws Exception {
        // The admin context is resolved inside the read transaction and then handed to
        // SimpleFutureThread, so the job runs with that context after the transaction has closed.
        AuthCtx admin;
        try (Transaction t = transactionService.beginRead()) {
            admin = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(admin);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(admin);
        }
        return futureService.runFuture(new SimpleFutureThread<InfoMessage.InfoMessages>(admin) {
            @Override
            protected InfoMessage.InfoMessages compute() throws Exception {
                // Sync users from external sources
                return userAuthenticationService.explicitOnDemandSync(logins);
            }

            @Override
            public FuturePayload getPayload() {
                // Job identity reported for the future: the type key "syncUsers" and a readable
                // label.
                return FuturePayload.newSimple("syncUsers", "Sync users from external sources");
            }
        }, syncUsersFutureWaitTime, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {});
    }

    /**
     * Admin-only list of source types that support on-demand sync. The admin check runs in a read
     * transaction, and the set is computed after it closes.
     */
    @AuditedCall({"msgType", "security-admin-user-get-syncable-source-types"})
    @RequestMapping(value="/api/admin/users/get-syncable-source-types", method=RequestMethod.GET)
    @ResponseBody
    public Set<String> getSyncableSourceTypes(HttpServletRequest req) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        return userAuthenticationService.getOnDemandSyncableSourceTypes();
    }

    /**
     * Admin-only list of source types that users can be fetched from, built the same way as
     * getSyncableSourceTypes.
     */
    @AuditedCall({"msgType", "security-admin-user-get-fetchable-source-types"})
    @RequestMapping(value="/api/admin/users/get-fetchable-source-types", method=RequestMethod.GET)
    @ResponseBody
    public Set<String> getFetchableSourceTypes(HttpServletRequest req) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        return userAuthenticationService.getFetchableSourceTypes();
    }

    /**
     * Background job that fetches users from one external source type using the given query
     * filter, run under the admin's context. Unlike sync and provision, it does not call the
     * additional admin permission check.
     */
    @AuditedCall({"msgType", "security-admin-fetch-users"})
    @RequestMapping(method=RequestMethod.POST, value="/api/admin/users/fetch")
    @ResponseBody
    public FutureResponse<FetchedUsersResponse> fetchUsers(HttpServletRequest req,
                                                   @RequestParam UserSourceType userSourceType,
                                                   @RequestParam UserQueryFilter userQueryFilter) throws Exception {
        AuthCtx admin;
        try (Transaction t = transactionService.beginRead()) {
            admin = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(admin);
        }
        return futureService.runFuture(new SimpleFutureThread<FetchedUsersResponse>(admin) {
            @Override
            protected FetchedUsersResponse compute() throws ServerAuthenticationFailure {
                return userAuthenticationService.fetchUsers(userSourceType, userQueryFilter);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("fetchUsers", "Fetch users from external sources");
            }
        }, syncUsersFutureWaitTime, new TypeToken<FutureResponse<FetchedUsersResponse>>() {});
    }

    /**
     * GET background job that fetches group names from one external source type, run under the
     * admin's context.
     */
    @AuditedCall({"msgType", "security-admin-fetch-groups"})
    @RequestMapping(method=RequestMethod.GET, value="/api/admin/groups/fetch")
    @ResponseBody
    public FutureResponse<List<String>> fetchGroups(HttpServletRequest req,
                                                     @RequestParam UserSourceType userSourceType) throws Exception {
        AuthCtx admin;
        try (Transaction t = transactionService.beginRead()) {
            admin = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(admin);
        }
        return futureService.runFuture(new SimpleFutureThread<List<String>>(admin) {
            @Override
            protected List<String> compute() throws ServerAuthenticationFailure {
                return userAuthenticationService.fetchGroups(userSourceType);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("fetchGroups", "Fetch groups from external sources");
            }
        }, syncUsersFutureWaitTime, new TypeToken<FutureResponse<List<String>>>() {});
    }

    /**
     * Background job that provisions users from an external source. Only entries whose status is
     * NOT_PROVISIONED are passed on, as their userAttributes. For example, three submitted users
     * with one already provisioned send two attribute sets to provisionUsers.
     */
    @RequestMapping(value = "/api/admin/users/provision", method = RequestMethod.POST)
    @ResponseBody
    @AuditInline
    public FutureResponse<InfoMessage.InfoMessages> provisionUsers(HttpServletRequest req,
                                                       @RequestParam UserSourceType userSourceType,
                                                       @RequestParam Set<ExternalUser> users) throws Exception {
        AuthCtx admin;
        try (Transaction t = transactionService.beginRead()) {
            admin = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(admin);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(admin);
        }
        return futureService.runFuture(new SimpleFutureThread<InfoMessage.InfoMessages>(admin) {
            @Override
            protected InfoMessage.InfoMessages compute() throws InterruptedException {
                // Filtering happens inside compute, so it runs on the background thread.
                // Collecting into a set merges equal attribute values.
                return userAuthenticationService.provisionUsers(userSourceType, users.stream()
                                    .filter(e -> e.status == ExternalUser.Status.NOT_PROVISIONED)
                                    .map(u -> u.userAttributes)
                                    .collect(Collectors.toSet()));
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("provisionUsers", "Provision users from external sources");
            }
        }, syncUsersFutureWaitTime, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {});
    }

    /**
     * Returns a user profile in UI form. A blank or absent login means the caller's own.
     * includeProfileAndTrialComputation defaults to false when absent, and visibility of another
     * user's data is decided by the restriction-checked getUserForUI call.
     */
    @AuditedCall({"msgType", "user-profile-get", "user", "${login}"})
    @RequestMapping("/api/profile/get")
    public void get(HttpServletRequest req, HttpServletResponse resp,
                    @RequestParam(required = false) String login,
                    @RequestParam(required = false) boolean includeProfileAndTrialComputation) throws Exception {
        UsersService.UIUser user;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx usr = authService.getMandatoryUser(req);
            // Blank covers null, empty and whitespace-only logins, all of which resolve to the
            // caller's own mandatory login.
            login = StringUtils.isBlank(login) ? usr.getAssociatedDSSUserMand() : login;
            user = service.getUserForUI_RestrictionCheck_UserSensitive(usr, login, includeProfileAndTrialComputation);
        }
        writeJSON(resp, user);
    }

    /**
     * Returns the achievements for a login, defaulting to the caller's own when login is blank. It
     * is written while the read transaction is open.
     */
    @AuditedCall({"msgType", "user-profile-get-achievements", "user", "${login}"})
    @RequestMapping("/api/profile/achievements")
    public void achievements(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam(required = false) String login) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            login = StringUtils.isBlank(login) ? user.getAssociatedDSSUserMand() : login;
            writeJSON(resp, achievementService.getforUser(login));
        }
    }

    /**
     * Admin toggle of the global achievementsDisabled flag in the general settings. It responds
     * with an empty JSON object once the transaction has closed.
     */
    @AuditedCall({"msgType", "user-profile-achievements-disable"})
    @RequestMapping("/api/admin/achievements/disable")
    public void disableAchievements(HttpServletRequest req, HttpServletResponse resp, @RequestParam boolean isDisabled) throws Exception {
        // The write transaction comes from beginWriteAsDSS rather than beginWriteForUI, so the
        // settings are saved with that transaction's user. The admin check is then done on the
        // request.
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            authService.failIfNotAdmin(req);
            GeneralSettingsDAO.GeneralSettings settings = generalSettingsService.read();
            settings.achievementsDisabled = isDisabled;
            generalSettingsService.save(t.getUser(), settings);
            t.commit("Changed achievements status in general settings");
        }
        writeEmptyJSONObj(resp);
    }

    /**
     * Lets users edit their own profile only, through the restricted
     * editUserFromUI_PasswordCheck_AllowedFieldsOnly path. After the commit, sessions may be
     * revoked when the password changed, passing the caller's own access cookie.
     */
    @RequestMapping("/api/myprofile/edit")
    @AuditInline
    public void userEdit(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam String user) throws Exception {
        UsersService.UserEditResult editResult;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx ls = authService.getMandatoryUser(req);
            UsersService.UIUser usr = JSON.parse(user, UsersService.UIUser.class);

            // The JSON login must equal the caller's own mandatory login, otherwise a
            // DKUSecurityException is thrown before any watcher or save.
            if (!ls.getAssociatedDSSUserMand().equals(usr.login)) {
                throw new DKUSecurityException("You're trying to edit the profile of someone else, aren't you? :)");
            }
            PermissionsWatcher pw = permissionsWatchersService.startUserWatch(usr.login);
            editResult = service.editUserFromUI_PasswordCheck_AllowedFieldsOnly(usr, ls);
            pw.stop();
            t.commit("Edited user profile");
            // The success event is emitted after the commit and carries the edit diff. Any earlier
            // exception goes to the failure event in the catch block.
            auditTrailService.generic("user-profile-edit").with("login", usr.getLogin()).withAll(editResult.userDiff().getDiff()).emit();
        } catch (Exception e) {
            auditTrailService.failure("user-profile-edit", e).emit();
            throw e;
        }
        // Always passes the caller's own access-cookie value, since the edited user is always the
        // caller here.
        service.revokeSessionsForUserIfPasswordChanged(editResult, ServletUtils.parseCookies(req).get(UIAuthService.getAccessCookieName()));
    }

    /**
     * Saves the onboarding questionnaire onto the caller's own user record and answers 204 No
     * Content.
     */
    @AuditedCall({"msgType", "user-profile-update-questionnaire"})
    @RequestMapping(value = "/api/myprofile/update-questionnaire", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateQuestionnaire(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam("questionnaire") String questionnaire) throws Exception {
        // The JSON is parsed before the write transaction opens, so malformed input fails without
        // opening one.
        OnboardingQuestionnaire parsedQuestionnaire = JSON.parse(questionnaire, OnboardingQuestionnaire.class);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            String login = u.getAssociatedDSSUserMand();
            UsersDAO.User user = usersDAO.getMandatory(login);
            user.questionnaire = parsedQuestionnaire;
            UsersService.UserSaveContext usc = UsersService.UserSaveContext.buildDefaultWithoutPassword();
            service.saveUser(user, false, usc, u);
            t.commit("Saved questionnaire for user "+login);
        }
    }

    /**
     * Returns the questionnaire stored on the caller's own user record, read inside a read
     * transaction.
     */
    @AuditedCall({"msgType", "user-profile-get-questionnaire"})
    @RequestMapping(value = "/api/myprofile/get-questionnaire", method = RequestMethod.GET)
    public void getQuestionnaire(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            String login = u.getAssociatedDSSUserMand();
            UsersDAO.User user = usersDAO.getMandatory(login);
            writeJSON(resp, user.questionnaire);
        }
    }

    /**
     * Replaces the caller's user settings with the value bound from the userSettingsAsString
     * request parameter, inside a write transaction.
     */
    @AuditedCall({"msgType", "user-profile-set-settings"})
    @RequestMapping("/api/myprofile/set-user-settings")
    @ResponseStatus(HttpStatus.OK)
    public void setUserSettings(HttpServletRequest req,
                                     @RequestParam("userSettingsAsString") UserSettingsService.UserSettings userSettings) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx ls = authService.getMandatoryUser(req);
            userSettingsService.setUserSettings(ls, userSettings);
            t.commit("Edited user settings");
        }
    }

    /**
     * Advances the caller's NPS survey settings by the named action and, in the same save, moves
     * the AT survey settings on. The new NPS settings are returned. setATSSettings does the mirror
     * image.
     */
    @AuditedCall({"msgType", "user-profile-update-nps-settings"})
    @RequestMapping(value = "/api/myprofile/update-nps-settings", method = RequestMethod.POST)
    public void setNPSSettings(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String action) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            String login = u.getAssociatedDSSUserMand();
            UsersDAO.User user = usersDAO.getMandatory(login);

            // NPSSurveyAction.valueOf throws IllegalArgumentException for a name that is not a
            // constant of the enum, before anything is saved.
            NPSSurveyService.NPSSurveySettings newSettings = npsSurveyService.getNextSetting(user.npsSurveySettings, NPSSurveyService.NPSSurveyAction.valueOf(action));
            user.npsSurveySettings = newSettings;
            // Move the AT survey settings forward after an NPS survey update
            user.atSurveySettings = atSurveyService.getNextSettingsAfterNPSSurvey(user.atSurveySettings);

            UsersService.UserSaveContext usc = UsersService.UserSaveContext.buildDefaultWithoutPassword();
            service.saveUser(user, false, usc, u);
            t.commit("Edited user profile");

            // Written after the commit but still inside the try, so the transaction is closed only
            // after the response has been written.
            writeJSON(resp, newSettings);
        }
    }

    /**
     * Admin-only variant that sets an explicit NPS state and next-action value on the caller's own
     * record instead of deriving them from an action. The AT settings are moved on the same way.
     */
    @AuditedCall({"msgType", "user-profile-update-nps-settings-test"})
    @RequestMapping(value = "/api/myprofile/update-nps-settings-test/", method = RequestMethod.POST)
    public void setNPSFullSettings(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String state, @RequestParam long nextAction) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            String login = u.getAssociatedDSSUserMand();
            UsersDAO.User user = usersDAO.getMandatory(login);
            // The admin check comes after the caller's record is loaded, and before any setting is
            // changed or saved.
            authService.failIfNotAdmin(u);

            // state must name an NPSSurveyState constant, otherwise valueOf throws. nextAction is
            // stored unchanged.
            NPSSurveyService.NPSSurveySettings newSettings = new NPSSurveyService.NPSSurveySettings(NPSSurveyService.NPSSurveyState.valueOf(state), nextAction);

            user.npsSurveySettings = newSettings;
            // Move the AT survey settings forward after an NPS survey update
            user.atSurveySettings = atSurveyService.getNextSettingsAfterNPSSurvey(user.atSurveySettings);

            UsersService.UserSaveContext usc = UsersService.UserSaveContext.buildDefaultWithoutPassword();
            service.saveUser(user, false, usc, u);
            t.commit("Edited user profile");

            writeJSON(resp, newSettings);
        }
    }

    @AuditedCall({"msgType", "alert-banner-dismissed", "bannerId", "${bannerId}"})
    @RequestMapping(value = "/api/myprofile/notify-alert-banner-dismissed", method = RequestMethod.POST)
    public void dismissAlertBanner(HttpServletRequest req, HttpServletResponse resp, @RequestParam String bannerId) throws Exception {
        // Only recorded through the audited call
    }

    /**
     * Advances the caller's AT survey settings for an event and action and moves the NPS settings
     * on after it. The new AT settings are written once the transaction has closed.
     */
    @AuditedCall({"msgType", "user-profile-update-ats-settings"})
    @RequestMapping(value = "/api/myprofile/update-ats-settings", method = RequestMethod.POST)
    public void setATSSettings(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String event, @RequestParam String action) throws Exception {
        // The action name is resolved before the transaction opens, so an unknown name fails
        // without opening a write transaction.
        final ATSurveyService.ATSurveyAction surveyAction = ATSurveyService.ATSurveyAction.valueOf(action);
        ATSurveyService.ATSurveySettings newAtSurveySettings;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            String login = u.getAssociatedDSSUserMand();
            UsersDAO.User user = usersDAO.getMandatory(login);

            newAtSurveySettings = atSurveyService.getNextSettings(user.atSurveySettings, surveyAction, event);
            user.atSurveySettings = newAtSurveySettings;

            // Move the NPS survey settings forward after an AT survey update
            user.npsSurveySettings = npsSurveyService.getNextSettingAfterATSurvey(user.npsSurveySettings);

            UsersService.UserSaveContext usc = UsersService.UserSaveContext.buildDefaultWithoutPassword();
            service.saveUser(user, false, usc, u);

            t.commit("Edited user profile");
        }
        writeJSON(resp, newAtSurveySettings);
    }

    /**
     * Stores the page-specific tour settings bound from the request on the caller's own record,
     * then echoes the same object back.
     */
    @AuditedCall({"msgType", "user-profile-update-page-specific-tour-settings"})
    @RequestMapping(value = "/api/myprofile/update-page-specific-tour-settings", method = RequestMethod.POST)
    public void updatePageSpecificTourSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam PageSpecificTourSettings pageSpecificTourSettings) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            String login = u.getAssociatedDSSUserMand();
            UsersDAO.User user = usersDAO.getMandatory(login);
            user.pageSpecificTourSettings = pageSpecificTourSettings;
            service.saveUser(user, false, UsersService.UserSaveContext.buildDefaultWithoutPassword(), u);
            t.commit("Updated page specific tour settings");
        }
        writeJSON(resp, pageSpecificTourSettings);
    }

    /**
     * Returns the caller's own connection credentials, using the caller's own context, unlike the
     * admin variant that builds a context for another login.
     */
    @AuditedCall({"msgType", "user-profile-list-connection-credentials"})
    @RequestMapping("/api/myprofile/list-connection-credentials")
    public void getMyConnectionCredentials(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            writeJSON(resp, connectionCredentialsService.getUserCredentials(authCtx));
        }
    }

    /**
     * Stores an uploaded SSH key pair for the caller. The key name is checked first, then the
     * private key and passphrase are validated, and only then is the credential stored with its
     * order and repository whitelist regex.
     */
    @AuditedCall({"msgType", "user-profile-set-ssh-credential", "sshKeyName", "${sshKeyName}"})
    @RequestMapping(value = "/api/myprofile/ssh-credentials", method = RequestMethod.POST)
    @UserLocaleAware
    public void setPerUserSSHCredential(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String sshKeyName,
                                        @RequestParam int order,
                                        @RequestParam String sshPublicKey,
                                        @RequestParam String sshPrivateKey,
                                        @RequestParam String sshPassphrase,
                                        @RequestParam String gitReposWhitelistRegex) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            connectionCredentialsService.checkSshKeyName(t.getUser(), sshKeyName);
            gitCredentialsService.verifySSHKeyFormat(sshPrivateKey, sshPassphrase);
            connectionCredentialsService.storeUserSSHCredential(t.getUser(), sshKeyName, order, sshPublicKey, sshPrivateKey, sshPassphrase, gitReposWhitelistRegex);
            t.commit("Stored ssh credential for "+t.getUser());
        }
    }

    /**
     * Changes only the order and the repository whitelist regex of an existing SSH credential
     * named in the path. The key material is left as stored.
     */
    @AuditedCall({"msgType", "user-profile-update-ssh-credential", "sshKeyName", "${sshKeyName}"})
    @RequestMapping(value = "/api/myprofile/ssh-credentials/{sshKeyName}", method = RequestMethod.PUT)
    @UserLocaleAware
    public void updatePerUserSSHCredential(HttpServletRequest req, HttpServletResponse resp,
                                        @PathVariable  String sshKeyName,
                                        @RequestParam int order,
                                        @RequestParam String gitReposWhitelistRegex) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            connectionCredentialsService.updateUserSSHCredential(t.getUser(), sshKeyName, order, gitReposWhitelistRegex);
            t.commit("Stored ssh credential for "+t.getUser());
        }
    }

    /**
     * Checks the key name inside a read transaction, then generates and stores a new key pair with
     * no transaction open. keySize is optional and is passed through as null when absent.
     */
    @AuditedCall({"msgType", "user-profile-set-ssh-credential", "sshKeyName", "${sshKeyName}"})
    @RequestMapping(value = "/api/myprofile/generate-ssh-credential", method = RequestMethod.POST)
    @UserLocaleAware
    public void generateSSHCredential(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String sshKeyName,
                                      @RequestParam int order,
                                      @RequestParam String algorithm,
                                      @RequestParam(required = false) Integer keySize,
                                      @RequestParam String gitReposWhitelistRegex) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            connectionCredentialsService.checkSshKeyName(authCtx, sshKeyName);
        }
        connectionCredentialsService.generateAndStoreUserSSHCredential_NT(authCtx, sshKeyName, order, algorithm, keySize, gitReposWhitelistRegex);
    }

    /**
     * Tests the caller's SSH credentials against the listed repositories. The caller is resolved
     * in a read transaction, and the test runs after it has closed and is written as JSON.
     */
    @AuditedCall({"msgType", "user-profile-set-ssh-credential", "sshKeyName", "${sshKeyName}"})
    @RequestMapping(value = "/api/myprofile/test-ssh-credential-with-git-repositories", method = RequestMethod.POST)
    public void testSSHCredentialWithGitRepositories(HttpServletRequest req, HttpServletResponse resp,
                                            @RequestParam List<String> repositories) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        writeJSON(resp, gitCredentialsService.testSSHCredentialWithGitRepositories(authCtx, repositories));
    }

    /**
     * Deletes the caller's SSH credential named in the path, inside a write transaction.
     */
    @AuditedCall({"msgType", "user-profile-set-ssh-credential", "sshKeyName", "${sshKeyName}"})
    @RequestMapping(value = "/api/myprofile/ssh-credentials/{sshKeyName}", method = RequestMethod.DELETE)
    public void deleteSSHCredential(HttpServletRequest req, HttpServletResponse resp,
                                    @PathVariable String sshKeyName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            connectionCredentialsService.deleteUserSSHCredential(t.getUser(), sshKeyName);
            t.commit("Remove ssh credential '" + sshKeyName + "' for " + t.getUser());
        }

    }

    /**
     * Stores a basic user and password credential for a connection on behalf of the caller. Both
     * values are optional and are passed through even when absent.
     */
    @AuditedCall({"msgType", "user-profile-set-connection-credential", "connection", "${connection}"})
    @RequestMapping("/api/myprofile/set-basic-connection-credential")
    public void setMyConnectionCredential(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String connection,
                                          @RequestParam(required = false) String user,
                                          @RequestParam(required = false) String password) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            connectionCredentialsService.storeUserCredentialForConnection(t.getUser(), connection, user, password);
            t.commit("Stored connection credential for "+t.getUser());
        }
    }

    /**
     * First step of the device-code flow for a connection credential. It reads the request info
     * from the body, stamps it with the caller's identifier and writes the step result as JSON.
     */
    @AuditedCall({"msgType", "user-profile-set-connection-credential", "connection", "${connection}"})
    @RequestMapping("/api/myprofile/connection-credentials/azure-oauth-devicecode-dance-step1")
    public void startAzureDeviceCodeDanceStep1(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        ConnectionCredentialsCRUDService.OAuth2AuthorizationRequestInfo authorizationRequestInfo = getRequestBodyAsOrNull(req, ConnectionCredentialsCRUDService.OAuth2AuthorizationRequestInfo.class);
        // Whatever identifier the body carried is overwritten with the caller's, so the flow is
        // bound to the authenticated user.
        authorizationRequestInfo.userIdentifier = authCtx.getIdentifier();
        writeJSON(resp, connectionCredentialsService.runAzureOAuthDeviceCodeDanceStep1_NT(authCtx, authorizationRequestInfo));
    }

    /**
     * Second step of the device-code flow. It is built the same way as step one, but writes no
     * response body.
     */
    @AuditedCall({"msgType", "user-profile-set-connection-credential", "connection", "${connection}"})
    @RequestMapping("/api/myprofile/connection-credentials/azure-oauth-devicecode-dance-step2")
    public void startAzureDeviceCodeDanceStep2(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        ConnectionCredentialsCRUDService.OAuth2AuthorizationRequestInfo authorizationRequestInfo = getRequestBodyAsOrNull(req, ConnectionCredentialsCRUDService.OAuth2AuthorizationRequestInfo.class);
        authorizationRequestInfo.userIdentifier = authCtx.getIdentifier();
        connectionCredentialsService.runAzureOAuthDeviceCodeDanceStep2_NT(authCtx, authorizationRequestInfo);
    }

    /**
     * Stores a basic credential for one plugin parameter of the caller. The parameter is
     * identified by plugin, parameter set, preset and parameter name, which are collected into a
     * request-info object before the write transaction opens.
     */
    @AuditedCall({"msgType", "user-profile-set-plugin-credential", "pluginId", "${pluginId}"})
    @RequestMapping("/api/myprofile/plugin-credentials/set-basic-credential")
    public void setBasicPluginCredential(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String pluginId,
                                          @RequestParam String paramSetId,
                                          @RequestParam String presetId,
                                          @RequestParam String paramName,
                                          @RequestParam(required = false) String user,
                                          @RequestParam(required = false) String password) throws Exception {
        PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo = new PluginCredentialRequestService.PluginCredentialRequestInfo();
        credentialRequestInfo.pluginId = pluginId;
        credentialRequestInfo.paramSetId = paramSetId;
        credentialRequestInfo.presetId = presetId;
        credentialRequestInfo.paramName = paramName;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            connectionCredentialsService.storeUserCredentialForPlugin(t.getUser(), credentialRequestInfo, user, password);
            t.commit("Stored plugin credential for "+t.getUser());
        }
    }

    /**
     * Starts an OAuth2 authorization-code flow. The request info from the body is stamped with the
     * caller's identifier, and the authorization endpoint is written as JSON. The response is also
     * handed to the service.
     */
    @AuditedCall({"msgType", "user-profile-start-oauth2-authorization-flow"})
    @RequestMapping(value = "/api/myprofile/start-oauth2-authorization-flow", method = RequestMethod.POST)
    public void startOAuth2AuthorizationFlow(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        ConnectionCredentialsCRUDService.OAuth2AuthorizationRequestInfo authorizationRequestInfo = getRequestBodyAsOrNull(req, ConnectionCredentialsCRUDService.OAuth2AuthorizationRequestInfo.class);
        // This stamped identifier is what the POST callback later compares with the user
        // completing the flow.
        authorizationRequestInfo.userIdentifier = authCtx.getIdentifier();
        writeJSON(resp, connectionCredentialsService.getOAuth2AuthorizationEndpoint(resp, authCtx, authorizationRequestInfo));
    }

    /**
     * GET endpoint that only rebuilds the OAuth2 response parameters and redirects to the
     * front-end route. For example, code=abc, state=s1 with no error fields redirects to
     * /oauth2-callback?code=abc&state=s1.
     */
    @Deprecated
    @RequestMapping(value = "/api/oauth2-callback", method = RequestMethod.GET)
    public RedirectView oauth2Callback(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam(required = false) String code,
                                        @RequestParam String state,
                                        @RequestParam(required = false) String error,
                                        @RequestParam(value = "error_description", required = false) String errorDescription,
                                        @RequestParam(value = "error_uri", required = false) String errorUri) throws Exception {
        return redirect(OAUTH_2_FRONTEND_ROUTE + "?" +
            URLEncodedUtils.format(Stream.of(
                new BasicNameValuePair("code", code),
                new BasicNameValuePair("state", state),
                new BasicNameValuePair("error", error),
                new BasicNameValuePair("error_description", errorDescription),
                new BasicNameValuePair("error_uri", errorUri))
                .filter(n -> StringUtils.isNotBlank(n.getValue()))
                .collect(Collectors.toList()), StandardCharsets.UTF_8)
        );
    }

    /**
     * Completes the authorization-code flow. Every failure writes one OAuth2CallbackResponse error
     * with a source and a code, then returns, so each call writes exactly one JSON body. The order
     * is: known state, client lookup, PKCE verifier, same user, server error, presence of a code,
     * then exchanging the code and storing the refresh token.
     */
    @RequestMapping(value = "/api/myprofile/oauth2-callback", method = RequestMethod.POST)
    public void callback(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String state,
                            @RequestParam(required = false) String code,
                            @RequestParam(required = false) String error,
                            @RequestParam(value = "error_description", required = false) String errorDescription,
                            @RequestParam(value = "error_uri", required = false) String errorUri) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            // Unlike the other handlers in this class, the caller is resolved with the NoXSRF
            // variant of the user lookup.
            authCtx = authService.getMandatoryUserNoXSRF(req);
        }
        logger.info("Handling OAuth2 authorization code grant redirect response for user " + authCtx.getIdentifier());
        // Maps the state back to the request info recorded when the flow started. null means the
        // state is not known, which ends the call with no_dss_state.
        ConnectionCredentialsCRUDService.OAuth2AuthorizationRequestInfo authorizationRequestInfo = connectionCredentialsService.confirmOAuth2State(state);

        if (authorizationRequestInfo == null) {
            writeJSON(resp, OAuth2CallbackResponse.error(null,
                OAuth2CallbackResponse.ErrorSource.DSS,
                "no_dss_state",
                "The state '" + state + "' doesn't match a valid state. Perhaps this state was already consumed and deleted from the in progress requests"
            ));
            return;
        }
        logger.info("The original authorization request info behind the state '"+state+"' : "+authorizationRequestInfo);
        OAuth2Client oAuth2Client;
        try {
            oAuth2Client = connectionCredentialsService.getOAuth2Client(authCtx, authorizationRequestInfo);
        } catch (Exception e) {
            logger.error("Unable to obtain OAuth2 client", e);
            writeJSON(resp, OAuth2CallbackResponse.error(authorizationRequestInfo,
                OAuth2CallbackResponse.ErrorSource.DSS,
                "invalid_oauth2_client",
                e.getMessage()
            ));
            return;
        }
        // The verifier is read whatever the client's PKCE setting. It is also passed to the
        // exchange below as null when absent.
        Optional<String> codeVerifier = authService.getCodeVerifierFromCookie(req);
        if (oAuth2Client.usePkce()) {
            if (codeVerifier.isEmpty()) {
                logger.error("Couldn't exchange the authorization code, the PKCE code verifier is missing.");
                writeJSON(resp, OAuth2CallbackResponse.error(authorizationRequestInfo,
                    OAuth2CallbackResponse.ErrorSource.DSS,
                    "no_pkce",
                    "Couldn't exchange the authorization code, the PKCE code verifier is missing."
                ));
                return;
            }
            // When PKCE is used, the verifier cookie is deleted once its value has been read and
            // found present.
            authService.deletePKCECodeVerifierCookie(resp);
        }
        // The identifier stamped when the flow started must equal the current caller's. For
        // example, a flow started by a and completed in a session for b ends with invalid_user and
        // no code exchange.
        if (!authorizationRequestInfo.userIdentifier.equals(authCtx.getIdentifier())) {
            logger.error("The user '" + authCtx.getIdentifier() + "' has somehow ended up with the authorization code for user '" + authorizationRequestInfo.userIdentifier + "'." +
                "Double check how this situation happened as this could be an indicator of user '" + authCtx.getIdentifier() + "' trying to hack access of other users' data");
            writeJSON(resp, OAuth2CallbackResponse.error(authorizationRequestInfo,
                    OAuth2CallbackResponse.ErrorSource.DSS,
                    "invalid_user",
                    "The original authorization request was triggered from a different user")
            );
            return;
        }
        // An error from the authorization server is only reported after the local checks have
        // passed. Its error_uri is logged only when present.
        if (StringUtils.isNotBlank(error)) {
            logger.warn("OAuth2 server returned an error when trying to authorize request: " + error + " - " + errorDescription);
            if (StringUtils.isNotBlank(errorUri)) {
                logger.warn("OAuth2 response error_uri is: " + errorUri);
            }
            writeJSON(resp, OAuth2CallbackResponse.error(authorizationRequestInfo,
                OAuth2CallbackResponse.ErrorSource.AUTH_SERVER,
                error,
                errorDescription,
                errorUri
            ));
            return;
        }
        // A response with neither an error nor a code is treated as an authorization-server
        // problem, not a local one.
        if (StringUtils.isBlank(code)) {
            logger.error("OAuth2 server returned no error but also no authorization code");
            writeJSON(resp, OAuth2CallbackResponse.error(authorizationRequestInfo,
                OAuth2CallbackResponse.ErrorSource.AUTH_SERVER,
                "no_authorization_code",
                "The third party did not return an error but also no authorization code, required to complete the OAuth2 flow."
            ));
            return;
        }
        logger.info("The authorization server successfully returned an authorization code");
        String refreshToken;
        try {
            // The exchange uses the callback endpoint rebuilt from the host recorded in the
            // request info, together with the PKCE verifier when there is one.
            refreshToken = oAuth2Client.acquireRefreshTokenFromAuthorizationCode(code,
                connectionCredentialsService.buildCallbackEndpoint(authorizationRequestInfo.dssProtocolHost),
                codeVerifier.orElse(null));
        } catch (Exception e) {
            logger.warn("Unable to obtain tokens from authorization code", e);
            writeJSON(resp, OAuth2CallbackResponse.error(authorizationRequestInfo,
                OAuth2CallbackResponse.ErrorSource.DSS,
                "exchange_code",
                e.getMessage()
            ));
            return;
        }
        logger.info("Successfully exchanged the authorization code for a refresh token.");
        try {
            // The refresh token is stored with no transaction open, keyed by the OAuth2 client id
            // and the credential key from the request info.
            connectionCredentialsService.storeOAuth2RefreshToken_NT(authCtx, refreshToken, oAuth2Client.getClientId(), authorizationRequestInfo.getCredentialKey());
        } catch (Exception e) {
            logger.warn("Unable to store refresh token", e);
            writeJSON(resp, OAuth2CallbackResponse.error(authorizationRequestInfo,
                OAuth2CallbackResponse.ErrorSource.DSS,
                "refresh_token_store",
                e.getMessage()
            ));
            return;
        }
        logger.info("OAuth2 flow completed for user " + authCtx.getIdentifier());
        writeJSON(resp, OAuth2CallbackResponse.success(authorizationRequestInfo));
    }

    /**
     * Records the popover as dismissed for the caller, then writes the caller's full
     * dismissed-popover set, read in the same transaction before the commit.
     */
    @AuditedCall({"msgType", "user-profile-dismiss-whats-new-popover"})
    @RequestMapping(value = "/api/myprofile/dismiss-whats-new-popover", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    public void dismissWhatsNewPopover(HttpServletRequest req, HttpServletResponse resp, @RequestParam("popoverId") String popoverId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            userSettingsService.dismissWhatsNewPopover(authCtx, popoverId);
            Set<String> dismissedPopovers = userSettingsService.getForUser(authCtx.getIdentifier()).customDisplaySettings.dismissedPopovers;
            writeJSON(resp, dismissedPopovers);
            t.commit("Dismissed what's new popover");
        }
    }

    /**
     * Toggles whether a dataset type is pinned for the caller and writes the resulting pinned list
     * after the transaction block closes.
     */
    @AuditedCall({"msgType", "toggle-connection-type-pinned", "datasetType", "${datasetType}"})
    @RequestMapping("/api/myprofile/toggle-pinned-connection-type")
    @ResponseStatus(HttpStatus.OK)
    public void togglePinConnectionType(HttpServletRequest req, HttpServletResponse resp, @RequestParam String datasetType) throws Exception {
        List<String> pinnedItemsList;
        try (RWTransaction tr = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            pinnedItemsList = userSettingsService.toggleUserPinnedConnectionType(authCtx, datasetType);
        }
        writeJSON(resp, pinnedItemsList);
    }

    /**
     * Returns the caller's pinned connection types, read in a read transaction and written after
     * it closes.
     */
    @AuditedCall({"msgType", "get-connection-types-pinned"})
    @RequestMapping("/api/myprofile/get-pinned-connection-types")
    @ResponseStatus(HttpStatus.OK)
    public void getPinnedConnectionTypes(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<String> pinnedItemsList;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            pinnedItemsList = userSettingsService.getUserPinnedConnectionTypes(authCtx);
        }
        writeJSON(resp, pinnedItemsList);
    }

    /**
     * Builds the RedirectView used by oauth2Callback, with the path used as given.
     */
    private RedirectView redirect(String relativePath) {
        RedirectView redirect = new RedirectView();

        // Use HTTP 1.1 redirect status codes
        redirect.setHttp10Compatible(false);
        redirect.setUrl(relativePath);
        return redirect;
    }

    /**
     * Shared static logger for the trial, user-conversion and OAuth2 messages in this controller.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.admin.security");

}
