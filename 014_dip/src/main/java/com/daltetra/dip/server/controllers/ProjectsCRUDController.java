/*
 * Serves the /api/projects HTTP endpoints that list, create, read and edit projects, their
 * permissions, dashboard reader authorizations, settings, variables, statuses and tags, and that
 * start deletion, HDFS permission resync and governance sync. Nearly every handler follows one
 * order: open a read or write transaction from transactionService, resolve the caller through
 * authService, check a project-level privilege, load and change a SerializedProject, then commit
 * write transactions with a message. Follow-up work (methods ending in _NT, invitation e-mails,
 * git tags, timelines, governance calls) runs after the transaction block closes, and results go
 * out through writeJSON or a response body.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.businessapps.BusinessAppsService;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dashboards.export.DashboardsExportService;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsSynchronizer;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.integrations.IntegrationHooksRegistry;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.PermissionsWatcher;
import com.daltetra.dip.security.PermissionsWatchersService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.api.projects.ProjectPermissions;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.emails.AbstractInviteEmailSendService;
import com.daltetra.dip.server.notifications.emails.ProjectInviteEmailSendService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.server.services.projects.ProjectFeaturesUsage;
import com.daltetra.dip.server.services.projects.ProjectFeaturesUsageService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.MalformedParametersException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring controller whose handlers write responses with writeJSON inherited from
 * DIPInternalControllerBase; every handler carries an audit annotation, and the AuditInline ones
 * call auditTrailService themselves.
 */
@Controller
public class ProjectsCRUDController extends DIPInternalControllerBase {

    /**
     * Main collaborator: loads and saves SerializedProject objects, runs the checkPerm privilege
     * checks that throw on refusal, and builds the listing items.
     */
    @Autowired private ProjectsService projectsService;
    @Autowired private DashboardsExportService dashboardsExportService;
    /**
     * Used only after transactions have closed here, to tag a new project's version and to read
     * the current branch for summaries.
     */
    @Autowired private ProjectsJGitService projectsGitService;
    @Autowired private UIAuthService authService;
    /**
     * Source of every read transaction (beginRead) and UI write transaction (beginWriteForUI);
     * handlers open them in try-with-resources so they are closed even when a check throws.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    /**
     * Its watchers bracket each permission change: started after the checks, stopped once the new
     * permissions are saved and before commit.
     */
    @Autowired private PermissionsWatchersService permissionsWatchersService;
    @Autowired private InterestsService interestsService;
    @Autowired private TimelinesService timelinesService;
    @Autowired private UsersService usersService;
    /**
     * Gives boolean privilege answers (hasProjectPrivilege and the business-app checks) and the
     * checkProjectPrivileges call used by the dashboard-authorizations and governance handlers.
     */
    @Autowired private IPermissionsService permService;
    /**
     * Used by the AuditInline handlers: generic events emitted after commit, and a failure event
     * in governIntegrationSync.
     */
    @Autowired private AuditTrailService auditTrailService;
    /**
     * Passed only to integration hooks' prepareForSave in saveSettings, together with the global
     * security settings.
     */
    @Autowired private PasswordEncryptionService symetricCryptoService;
    /**
     * Read with getUnsafe for global settings: the allowed project statuses, the Cobuild override
     * switch and the visibility rules in getProjectAccessInfo.
     */
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    /**
     * Lists each project's scenarios for the extended listings, where they are gathered inside the
     * read transaction.
     */
    @Autowired private ScenariosService scenariosService;
    @Autowired private AppsService appsService;
    @Autowired private GovernIntegrationService governIntegrationService;
    @Autowired private ProjectFeaturesUsageService projectFeaturesUsageService;
    /**
     * Sends project invitation e-mails and records their outcome; resendProjectInvitationEmail
     * shows the required order of read transaction, sending and write transaction.
     */
    @Autowired private ProjectInviteEmailSendService projectInviteEmailSendService;
    /**
     * Merges tag lists for the bulk tagging endpoint.
     */
    @Autowired private TaggingService taggingService;
    
    /**
     * Lists the projects the caller can access; includeLimitedVisibility is a primitive with
     * required=false, so Spring binds false when the parameter is absent.
     */
    @AuditedCall({"msgType", "projects-list"})
    @RequestMapping("/api/projects/list")
    public void list(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(required = false) boolean includeLimitedVisibility) throws Exception {
        List<ProjectsService.UIProject> list;

        // Only the user lookup and the listing run inside the read transaction; the JSON is
        // written after the block closes.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            list = projectsService.listAccessibleUnsafe(u, includeLimitedVisibility);
        }

        writeJSON(resp, list);
    }

    /**
     * Minimal project info: only the name and the key.
     */
    @UIModel
    static class ProjectHead {
        public String name;
        public String projectKey;

        /**
         * Copies only the key and the name, keeping each element of the list-heads response to two
         * strings.
         */
        ProjectHead(ProjectsService.UIProject project) {
            this.projectKey = project.projectKey;
            this.name = project.name;
        }
    }

    /**
     * Return minimal project info for a list of projects, for use in contexts where the full project information is not
     * needed.
     * @param requiredPrivilege optional; if given, must be a name of a value of
     *  <code>Privileges.ProjectLevelPrivilegeType</code> and only projects with that privilege are listed
     */
    @AuditedCall({"msgType", "projects-list"})
    @RequestMapping("/api/projects/list-heads")
    public void listHeads(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam(required = false) String requiredPrivilege) throws Exception {

        List<ProjectsService.UIProject> list;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            // A blank or absent requiredPrivilege lists every accessible project; otherwise the
            // name goes through Enum.valueOf, so it must match a constant exactly, including case,
            // or an IllegalArgumentException ends the request before any listing.
            if (StringUtils.isBlank(requiredPrivilege)) {
                list = projectsService.listAccessibleUnsafe(u);
            } else {
                list = projectsService.listAccessibleUnsafe(u, Privileges.ProjectLevelPrivilegeType.valueOf(requiredPrivilege));
            }
        }
        // Presized to the listing size because exactly one head is produced per project.
        ArrayList<ProjectHead> ret = new ArrayList<>(list.size());
        for (ProjectsService.UIProject project : list) {
            ret.add(new ProjectHead(project));
        }

        writeJSON(resp, ret);
    }

    /**
     * Builds homepage items in two phases: inside one read transaction it lists accessible
     * projects and gathers each one's scenarios, then after the transaction it enriches every item
     * using those pre-fetched scenarios.
     */
    @AuditedCall({"msgType", "projects-list"})
    @RequestMapping("/api/projects/list-extended")
    public void listExtended(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam boolean lightMode,
            @RequestParam(required = false, defaultValue="true") boolean withTagsFile,
            @RequestParam(required = false, defaultValue="false") boolean withGitInfo) throws Exception {

        // Keyed by project key; passed whole to each enrichment call, which receives the scenarios
        // of every listed project.
        Map<String, List<Scenario>> scenariosMap = new HashMap<>();

        AuthCtx u;
        List<ProjectsService.HomepageProjectItem> list;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            list = projectsService.listAccessibleUnsafeExtended(u, lightMode, withTagsFile, false);
            for(ProjectsService.HomepageProjectItem hpi : list) {
                List<Scenario> scenarios = Lists.newArrayList();
                // A failure to list one project's scenarios is only logged and leaves an empty
                // list, so one broken project does not fail the whole listing.
                try {
                    scenarios.addAll(scenariosService.listUnsafe(hpi.projectKey));
                } catch (Exception e) {
                    logger.warn("Unable to retrieve scenarios of project", e);
                }
                // Every listed project gets an entry, possibly empty, before enrichment reads the
                // map.
                scenariosMap.put(hpi.projectKey, scenarios);
            }
        }
        logger.info("Got project list, enriching");

        // Enrichment runs after the transaction has closed, with the user context resolved inside
        // it; withGitInfo is used only in this phase.
        for(ProjectsService.HomepageProjectItem hpi : list) {
            projectsService.enrichHomepageProjectItem_NT(hpi, u, lightMode, withGitInfo, scenariosMap);
        }

        writeJSON(resp, list);
    }

    /**
     * Single-project counterpart of listExtended; unlike there, a failure to list scenarios is not
     * caught and fails the request.
     */
    @AuditedCall({"msgType", "projects-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/get-extended")
    @ResponseBody
    public ProjectsService.HomepageProjectItem getExtended(HttpServletRequest req,
                                           @RequestParam String projectKey,
                                           @RequestParam boolean lightMode,
                                           @RequestParam(required = false, defaultValue = "true") boolean withTagsFile,
                                           @RequestParam(required = false, defaultValue = "false") boolean withGitInfo) throws Exception {
        Map<String, List<Scenario>> scenariosMap = new HashMap<>();

        AuthCtx u;
        ProjectsService.HomepageProjectItem hpi;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);

            // Loaded before any permission test; the visibility decision comes from the next call,
            // which also takes the global settings.
            final SerializedProject prj = projectsService.getMandatoryUnsafe(projectKey);
            hpi = projectsService.getProjectItemWithPermissionChecksFromProject(u, prj, lightMode, withTagsFile, true, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN());
            // A null item means the caller may not see the project, which is reported as an
            // authorization failure rather than as a missing project.
            if (hpi == null) {
                // Not visible anyway
                throw new UnauthorizedException("Action forbidden", "project-authorization-failure");
            }
            List<Scenario> scenarios = Lists.newArrayList();
            scenarios.addAll(scenariosService.listUnsafe(projectKey));
            scenariosMap.put(projectKey, scenarios);
        }

        // Enrichment of this one item happens outside the transaction, as in listExtended.
        projectsService.enrichHomepageProjectItem_NT(hpi, u, lightMode, withGitInfo, scenariosMap);
        return hpi;
    }

    /**
     * Returns KeyHashingUtils.hashKey of every key from listKeys; the only check is
     * getMandatoryUser, and no project privilege is tested.
     */
    @AuditedCall({"msgType", "projects-list-hashes"})
    @RequestMapping("/api/projects/list-all-key-hashes")
    public void listAllKeyHashes(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        List<String> keyHashes;
        try (Transaction t = transactionService.beginRead()) {
            // The returned context is not used; the call is kept for its check on the request's
            // user.
            authService.getMandatoryUser(req);
            keyHashes = projectsService.listKeys().stream()
                    .map(KeyHashingUtils::hashKey)
                    .collect(Collectors.toList());
        }
        writeJSON(resp, keyHashes);
    }

    /**
     * Returns the tag set from listTags; as with the key hashes, only the user lookup guards it.
     */
    @AuditedCall({"msgType", "projects-list"})
    @RequestMapping("/api/projects/list-all-tags")
    public void listAllTags(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Set<String> tags;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            tags = projectsService.listTags();
        }
        writeJSON(resp, tags);
    }

    /**
     * Creates a project: key checks run before any transaction, creation right and license checks
     * inside a write transaction, and the git version tag is added after commit.
     */
    @AuditedCall({"msgType", "project-create", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/create")
    public void create(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String name,
            @RequestParam(required = false) String projectFolderId) throws Exception {
        // Preconditions.checkArgument throws IllegalArgumentException with the given message; the
        // blank check runs first so a missing key gets its own message instead of the
        // invalid-character one.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Required field 'projectKey' is missing.");
        Preconditions.checkArgument(ProjectsService.isValidProjectKey(projectKey), "Field 'projectKey' contains invalid character");

		DSSAuthCtx liu;
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The cast assumes the resolved user is a DSSAuthCtx, the type whose getPermissions
            // exposes mayCreateProjects.
            liu = (DSSAuthCtx) authService.getMandatoryUser(req);
            if(!liu.getPermissions().mayCreateProjects())
                throw new SecurityException("You may not create new projects");

            // Runs after the creation right check and before creation, so an over-quota refusal
            // creates nothing; the string names the action being checked.
            licenseEnforcementService.checkUsersOverQuota("create project");

            projectsService.create(projectKey, name, projectFolderId);
            // For name "Sales" and key "SALES" the commit message is "Created a new project: Sales
            // (SALES)".
            t.commit("Created a new project: " + name + " (" + projectKey + ")");
        }
        // Called after the transaction is committed and closed, with the user resolved inside it;
        // a failure here leaves the project created.
        projectsGitService.addProjectVersionTag_NT(liu, projectKey);
    }

    /**
     * Returns the whole SerializedProject, not only its settings, and so requires ADMIN.
     */
    @AuditedCall({"msgType", "project-get-settings", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/get-settings")
    public void getSettings(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        SerializedProject sp;
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            sp = projectsService.getMandatoryUnsafe(projectKey);
        }
        writeJSON(resp, sp);
    }

    @AuditedCall({"msgType", "project-get-permissions", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/get-permissions")
    public void getPermissions(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        SerializedProject sp;
        try(Transaction t = transactionService.beginRead()) {
            // Needs EDIT_PERMISSIONS rather than ADMIN; the project is read in the transaction and
            // reduced after it.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS);
            sp = projectsService.getMandatoryUnsafe(projectKey);
        }
        ProjectPermissions pp=new ProjectPermissions(); // only the permissions and the owner are sent back
        pp.permissions = sp.permissions;
        pp.owner = sp.owner;
        
        writeJSON(resp, pp);
    }

    /**
     * withLicensingCheck defaults to true and is passed straight to checkProjectPrivileges; the
     * response comes from getDashboardAuthorizationsWithNames, not from the raw project field.
     */
    @AuditedCall({"msgType", "project-get-dashboard-authorizations", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/get-dashboard-authorizations")
    public void getDashboardAuthorizations(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam(required = false, defaultValue = "true") boolean withLicensingCheck) throws Exception {
        SerializedProject.ProjectDashboardAuthorizations ret = null;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permService.checkProjectPrivileges(authCtx, projectKey, withLicensingCheck, Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS);
            SerializedProject sp = projectsService.getMandatory(projectKey);
            ret = projectsService.getDashboardAuthorizationsWithNames(sp);
        }
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "project-get-additional-users", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/get-additional-dashboard-users")
    public void getAdditionalDashboardUsers(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            SerializedProject sp = projectsService.getMandatory(projectKey);
            // Only LEGACY permission projects qualify; the version test runs before the privilege
            // check, so on a newer project every caller, whatever their privileges, gets the
            // IllegalStateException.
            if (sp.permissionsVersion!=SerializedProject.PermissionsVersion.LEGACY) {
                throw new IllegalStateException("Additional dashboard users are no longer supported on projects with new permission scheme");
            }
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.MANAGE_ADDITIONAL_DASHBOARD_USERS);
            // Written while the read transaction is still open.
            writeJSON(resp, sp.additionalDashboardUsers);
        }
    }

    /**
     * Replaces the project's permissions with those in a posted full SerializedProject; requires
     * ADMIN and emits its own audit event after commit.
     */
    @AuditInline
    @RequestMapping("/api/projects/save-permissions")
    public void savePermissions(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String project) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Parsing happens before the user and privilege checks, so malformed JSON fails the
            // request ahead of them.
            SerializedProject sp = (SerializedProject)JSON.parse(project, SerializedProject.class);
            AuthCtx u = authService.getMandatoryUser(req);
            projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

            // double check key mismatch...
            if(!projectKey.equals(sp.projectKey))
                throw new IllegalArgumentException("Invalid supplied projectKey: it does not match the key of the project.");
            // Watching starts only after every check has passed and stops right after
            // setPermissions, before commit.
            PermissionsWatcher pw = permissionsWatchersService.startProjectWatch(projectKey);
            // The response body is the value returned by setPermissions and is written before the
            // commit call.
            writeJSON(resp, projectsService.setPermissions(sp));
            pw.stop();
            t.commit("Updated project permissions (project:" + projectKey + ")");
            ProjectPermissions pp=new ProjectPermissions(); // only the permissions and the owner go to the audit trail
            pp.owner = sp.owner;
            pp.permissions = sp.permissions;
            // Emitted only after a successful commit, so a rejected change leaves no
            // save-permissions event; newPermissions holds the owner-and-permissions subset built
            // just above.
            auditTrailService.generic("project-save-permissions").with("projectKey", projectKey).with("newPermissions", JSON.toJsonObject(pp)).emit();
        }
    }

    /**
     * Lets a holder of EDIT_PERMISSIONS replace the permission list;
     * checkNonAdminCanSavePermissions gets the caller, the stored project and the new list before
     * the watcher starts or any field changes.
     */
    @AuditInline
    @RequestMapping("/api/projects/save-permissions-non-admin")
    public void savePermissionsNonAdmin(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey,
                                        @RequestParam List<SerializedProject.PermissionItem> permissions) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS);
            SerializedProject sp = projectsService.getMandatory(projectKey);
            projectsService.checkNonAdminCanSavePermissions(u, sp, permissions);
            PermissionsWatcher pw = permissionsWatchersService.startProjectWatch(projectKey);
            // Only the permissions field is replaced; owner and every other field keep their
            // stored values.
            sp.permissions = permissions;
            writeJSON(resp, projectsService.setPermissions(sp));
            pw.stop();
            t.commit("Updated project permissions (project:" + projectKey + ")");
            // Records the posted list as JSON, after commit.
            auditTrailService.generic("project-save-permissions-non-admin")
                    .with("projectKey", projectKey)
                    .with("newPermissions", JSON.json(permissions))
                    .emit();
        }
    }

    /**
     * Resends an invitation to an e-mail that has a pending permission item on the project, in
     * three steps: a read transaction checking EDIT_PERMISSIONS and the pending item, the sending
     * with no transaction open, and a write transaction recording the result.
     */
    @AuditedCall({"msgType", "project-resend-invitation-email", "projectKey", "${projectKey}", "email", "${email}"})
    @RequestMapping("/api/projects/resend-project-invitation-email")
    public void resendProjectInvitationEmail(HttpServletRequest req, HttpServletResponse resp,
                                             @RequestParam String projectKey,
                                             @RequestParam String email)
            throws IOException, DKUSecurityException, CodedException, LimitsStatusComputer.LicenseLimitException {
        // A blank e-mail is rejected before any transaction is opened.
        Preconditions.checkArgument(StringUtils.isNotBlank(email), "Missing email address");

        final AuthCtx u;
        final GeneralSettingsDAO.GeneralSettings gs;
        try(Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);

            // check permission on the project.
            projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS);

            // Global settings are captured inside the transaction for the sender, which runs after
            // it.
            gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            // Matching ignores case and skips null items; a project without such an item fails
            // with IllegalArgumentException before any mail is sent.
            Preconditions.checkArgument(projectsService.getMandatoryUnsafe(projectKey).permissions.stream().anyMatch(item -> item != null && email.equalsIgnoreCase(item.pendingUserEmail)),
                    "No matching pending email permission found on project %s for email %s", projectKey, email);
        }

        // Filled by sendInviteEmails, then handed to the status update and finally returned as the
        // response.
        AbstractInviteEmailSendService.InvitationEmailSendResult result = new AbstractInviteEmailSendService.InvitationEmailSendResult();
        // Runs between the two transactions, so no transaction is held while the mail goes out.
        projectInviteEmailSendService.sendInviteEmails(u, result, projectKey, email, u.getIdentifier(), gs);

        // The project is read again because it may have changed since the first transaction; if
        // the pending item is gone the request fails with IllegalArgumentException and nothing is
        // committed, while any mail already sent stays sent.
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);

            // find the permission item for the email...
            final SerializedProject.PermissionItem matchingPendingEmailPermission = sp.permissions.stream()
                    .filter(item -> item != null && email.equalsIgnoreCase(item.pendingUserEmail))
                    .findFirst()
                    .orElse(null);
            if (matchingPendingEmailPermission == null) {
                throw new IllegalArgumentException(String.format("No matching pending email permission found on project %s for email %s", projectKey, email));
            }

            // The item found above serves only as an existence check; this call receives just the
            // key, the caller identifier and the result.
            projectInviteEmailSendService.updateEmailStatusesAndSaveProject(projectKey, u.getIdentifier(), result);

            t.commit("Sent project invitation emails");
        }

        writeJSON(resp, result);
    }

    /**
     * LEGACY projects only; the project is loaded and its version checked before the
     * MANAGE_ADDITIONAL_DASHBOARD_USERS check, then the whole additionalDashboardUsers object is
     * replaced by the posted one.
     */
    @AuditInline
    @RequestMapping("/api/projects/save-additional-dashboard-users")
    public void saveAdditionalDashboardUsers(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String data) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            SerializedProject sp = projectsService.getMandatory(projectKey);
            if (sp.permissionsVersion!=SerializedProject.PermissionsVersion.LEGACY) {
                throw new IllegalStateException("Additional dashboard users are no longer supported on projects with new permission scheme");
            }
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.MANAGE_ADDITIONAL_DASHBOARD_USERS);
            PermissionsWatcher pw = permissionsWatchersService.startProjectWatch(projectKey);
            sp.additionalDashboardUsers = JSON.parse(data, SerializedProject.AdditionalDashboardUsers.class);
            projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);
            pw.stop();
            t.commit("Updated project additional dashboard users (project:" + projectKey + ")");
            // Audited after commit, with the new users as JSON.
            auditTrailService.generic("project-save-dashboard-users").with("projectKey", projectKey).with("newUsers", JSON.toJsonObject(sp.additionalDashboardUsers)).emit();
        }
    }

    /**
     * Response of get-project-access-info; the two Boolean fields stay null unless the caller
     * lacks access and the visibility settings were consulted, so null means not computed, as
     * opposed to false.
     */
    static class ProjectAccessInfo {
        public Boolean isVisible; // only set when there is no project access
        public Boolean isAccessRequestsEnabled; // only set when there is no project access
        public boolean hasAnyProjectAccess = false;
        public boolean hasReadConf = false; // to allow the client to get the project full config (otherwise it has to work from a summary)
    }

    /**
     * Tells the client what it may do with a project, and answers with an authorization error when
     * the caller has no access and the project is neither visible nor open to access requests.
     */
    @AuditedCall({"msgType", "project-get-project-access-info", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/get-project-access-info")
    public void getProjectAccessInfo(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey
            ) throws Exception {
        final ProjectAccessInfo projectAccessInfo = new ProjectAccessInfo();
        // begin TXN
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // A missing project leaves every field at its default and so ends in the same
            // authorization error as a project the caller cannot see.
            SerializedProject sp = projectsService.getOrNullUnsafe(projectKey);
            if (sp != null) {
                // hasReadConf tells the client whether it may fetch the full configuration instead
                // of working from a summary.
                projectAccessInfo.hasReadConf = permService.hasProjectPrivilege(authCtx, sp, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                // READ_CONF alone counts as access; failing that, READ_DASHBOARDS is checked
                // through the short-circuit OR.
                projectAccessInfo.hasAnyProjectAccess = projectAccessInfo.hasReadConf || permService.hasProjectPrivilege(authCtx, sp, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
                // Both the BUSINESS_APP type and a non-null businessAppId are needed to be treated
                // as a business app instance.
                final boolean isBusinessAppInstance = sp.projectType == SerializedProject.ProjectType.BUSINESS_APP && sp.businessAppId != null;
                if (projectAccessInfo.hasAnyProjectAccess) {
                    // For such instances project privileges are not enough: access is replaced by
                    // the USE privilege on the business app, and if that is missing the visibility
                    // fields stay null, so the request ends in the authorization error.
                    if (isBusinessAppInstance) {
                        projectAccessInfo.hasAnyProjectAccess = permService.hasBusinessAppPrivileges(authCtx, sp.businessAppId, BusinessAppsService.BusinessAppPrivilegeType.USE);
                    }
                } else if ((!isBusinessAppInstance || permService.areBusinessAppUserRequirementsSatisfied(authCtx, sp.businessAppId))) {
                    final GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafe();
                    projectAccessInfo.isVisible = projectsService.isVisible(sp, generalSettings);
                    projectAccessInfo.isAccessRequestsEnabled = projectsService.isAccessRequestsEnabled(sp, generalSettings);
                }
            }
        }
        // end TXN
        if (!projectAccessInfo.hasAnyProjectAccess &&
                BooleanUtils.isNotTrue(projectAccessInfo.isVisible) &&
                BooleanUtils.isNotTrue(projectAccessInfo.isAccessRequestsEnabled)) {
            throw new com.daltetra.dip.exceptions.UnauthorizedException(
                    "Failed to read project permissions. Project does not exist or you do not have the permission to access it.",
                    "check-failed");
        }
        writeJSON(resp, projectAccessInfo);
    }

    /**
     * Visible projects skip the dashboard read check; hidden ones need checkReadDashboardPerm to
     * pass, called with null type and id, before the summary is built.
     */
    @AuditedCall({"msgType", "project-read-meta", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/get-visible-summary")
    public void getVisibleSummary(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        ProjectsService.VisibleProjectSummary summary;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            boolean isVisible = projectsService.isVisible(projectKey, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN());
            if (!isVisible) {
                projectsService.checkReadDashboardPerm(authCtx, projectKey, null, null);
            }
            summary = projectsService.getVisibleProjectSummary(authCtx, projectKey);
        }
        writeJSON(resp, summary);
    }

    /**
     * Body of get-summary; object, timeline and interest come from TaggableObjectSummary and are
     * set by getSummary, while objectsCounts and projectCurrentBranch are set only when the caller
     * can read the configuration and the matching include flag is true.
     */
    public static class ProjectSummary extends TaggableObjectsService.TaggableObjectSummary {
        public String projectCurrentBranch;
        public ProjectsService.ProjectObjectsCounts objectsCounts;
        public SerializedProject.ProjectAppType projectAppType;
        public AppManifest appManifest;
    }

    /**
     * Five project fields copied from a SerializedProject for dashboard export, leaving out the
     * permission items and settings.
     */
    public static class DashboardExportLightProject {
        public String projectKey;
        public String name;
        public SerializedProject.ProjectType projectType;
        public SerializedProject.ProjectAppType projectAppType;
        public SerializedProject.PermissionsVersion permissionsVersion;

        public DashboardExportLightProject(SerializedProject project) {
            this.projectKey = project.projectKey;
            this.name = project.name;
            this.projectType = project.projectType;
            this.projectAppType = project.projectAppType;
            this.permissionsVersion = project.permissionsVersion;
        }
    }

    /**
     * Two checks must pass: export-scoped access, decided by dashboardsExportService from the
     * caller, the X-DKU-APIKey header and the dashboard and export ids, and then read access to
     * that one dashboard.
     */
    @AuditedCall({"msgType", "project-read-dashboard-export-light-project", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/get-dashboard-export-light-project")
    public void getDashboardExportLightProject(HttpServletRequest req, HttpServletResponse resp,
                                               @RequestParam String projectKey,
                                               @RequestParam String dashboardId,
                                               @RequestParam String exportId) throws Exception {
        DashboardExportLightProject lightProject;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!dashboardsExportService.hasExportScopedProjectAccess(authCtx, req.getHeader("X-DKU-APIKey"), projectKey, dashboardId, exportId)) {
                throw new UnauthorizedException("Failed to read dashboard export light project", "check-failed");
            }
            projectsService.checkReadDashboardPerm(authCtx, projectKey, ITaggingService.TaggableType.DASHBOARD, dashboardId);
            final SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
            // A project that is gone by now gets the same UnauthorizedException as a failed check,
            // not a not-found error.
            if (project == null) {
                throw new UnauthorizedException("Failed to read dashboard export light project", "check-failed");
            }
            lightProject = new DashboardExportLightProject(project);
        }
        writeJSON(resp, lightProject);
    }
    
    /**
     * Builds the project summary page; the include flags, all true by default, let a client skip
     * parts, and the timeline, interest and git branch are fetched after the read transaction
     * closes.
     */
    @AuditedCall({"msgType", "project-read-meta", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam(required = false, defaultValue="true") boolean includeObjectsCounts,
            @RequestParam(required = false, defaultValue="true") boolean includeTimeline,
            @RequestParam(required = false, defaultValue="true") boolean includeContributors,
            @RequestParam(required = false, defaultValue="true") boolean includeInterests,
            @RequestParam(required = false, defaultValue="true") boolean includeGitInfo
        ) throws Exception {
        ProjectSummary summ = new ProjectSummary();
        
        final AuthCtx authCtx;
        final boolean canReadContent;
        // begin TXN
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // We use the semantics that if you can read all the dashboards, you can read the project summary,
            // even if you can't read the full project configuration
            projectsService.checkReadDashboardPerm(authCtx, projectKey, null, null);
    
            ProjectsService.UIProject ps = projectsService.getSummary(authCtx, projectKey, true, true, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN()); // Level of security check is sufficient for summary 
            summ.object = ps;
            // Each contributor login from the timeline is turned into a public user record and
            // appended to the summary object.
            if(includeContributors) {
                for(String login: timelinesService.getContributors(ps.projectKey)) {
                    ps.contributors.add(usersService.getPublicUser(login));
                }
            }
            // Read once and reused after the transaction for the git branch, so counts and branch
            // share one READ_CONF decision.
            canReadContent = permService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            if (includeObjectsCounts && canReadContent) {
                summ.objectsCounts = projectsService.getProjectObjectsCounts(ps);
            }
            
            // Manifests are looked up only for REGULAR projects or ones with an active bundle
            // state, in the order instance, template, then setup section; a project matching none
            // of these gets no manifest.
            if(ps.projectType == SerializedProject.ProjectType.REGULAR || ps.activeBundleState != null) {
                try {
                    if (ps.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                        // The assert only runs when the JVM has assertions enabled.
                        assert ps.generatingAppId != null;
                        ps.appManifest = appsService.getAppInstanceManifestForProject_T(authCtx, projectKey);
                    } else if(ps.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE) {
                        ps.appManifest = appsService.getAppTemplateManifestForProject_T(projectKey);
                    } else if(ps.hasSetupSection) {
                        ps.appManifest = appsService.getAppTemplateManifestForProject_T(projectKey);
                    }
                }catch (Exception e) {
                    // Any manifest failure is logged and the summary is still returned without a
                    // manifest.
                    logger.error("Unable to load app manifest of "+projectKey, e);
                }
            }
        }
        // end TXN

        if(includeTimeline) {
            try {
                // Outside the transaction; a failing timeline is logged and leaves the timeline
                // unset rather than failing the summary.
                summ.timeline = timelinesService.getProjectTimeline_NT(projectKey, 0, 100);
            } catch(Exception e) {
                logger.error("Failed to get timeline", e);
            }
        }

        if(includeInterests) {
            // Interest is readable as soon as a project summary is readable
            summ.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summ.object.getTaggableType(), projectKey, projectKey);
        }
        
        // Both flags must hold; a caller with only dashboard access never receives the branch.
        if(includeGitInfo && canReadContent) {
            summ.projectCurrentBranch = projectsGitService.getCurrentBranch_NT(projectKey);
        }
        
        writeJSON(resp, summ);
    }
    
    /**
     * Applies the posted UIProject's summary fields to the stored project under WRITE_CONF; only
     * the ten fields copied below change, the rest of the stored project is kept.
     */
    @AuditedCall({"msgType", "project-save-meta", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/save-summary")
    public void saveSummary(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String data) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SerializedProject sp = projectsService.getMandatory(projectKey);
            ProjectsService.UIProject ps = JSON.parse(data, ProjectsService.UIProject.class);
            
            // Copies are field by field, so a field absent from the posted JSON replaces the
            // stored value with the parsed object's default.
            sp.name = ps.name;
            sp.description = ps.description;
            sp.shortDesc = ps.shortDesc;
            sp.tags = ps.tags;
            sp.checklists = ps.checklists;
            sp.projectStatus = ps.projectStatus;
            sp.imgColor = ps.imgColor;
            sp.customFields = ps.customFields;
            sp.imgPattern = ps.imgPattern;
            sp.showInitials = ps.showInitials;
            
            projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY);

            t.commit("Updated summary of project " + projectKey, 60000, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
        }
    }

    /**
     * Replaces the project's settings object wholesale under ADMIN, after checking the Cobuild
     * prompt rule and preparing each configured integration hook.
     */
    @AuditedCall({"msgType", "project-save-settings", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/save-settings")
    public void saveSettings(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String data) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            AuthCtx authCtx = authService.getUser(req);
            SerializedProject sp = projectsService.getMandatory(projectKey);
            SerializedProject.ProjectSettings settings = JSON.parse(data, SerializedProject.ProjectSettings.class);
            sp.settings = settings;
            // Global settings feed both the Cobuild rule and the security settings given to the
            // hooks.
            final GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafe();

            // A null settings object skips the Cobuild rule.
            if (settings != null) {
                ensureCobuildPromptOverrideIsAllowed(generalSettings, settings);
            }

            // Only integrations with both a hook and a hook configuration are prepared;
            // prepareForSave gets the caller, the crypto service and the global security settings,
            // and runs before save.
            for(SerializedProject.ProjectIntegration integration: sp.settings.integrations.integrations) {
                if(integration.hook!=null && integration.hook.configuration!=null) {
                    IntegrationHooksRegistry.getMeta(integration.hook).prepareForSave(authCtx, integration.hook, symetricCryptoService, generalSettings.security);
                }
            }
            
            projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY);
            t.commit("Updated settings of project " + projectKey);
        }
    }

    /**
     * Rejects a project that sets its Cobuild custom prompt mode to OVERRIDE_GLOBAL when the
     * global Cobuild admin settings forbid project override; missing project or global Cobuild
     * settings let the save through. Example: OVERRIDE_GLOBAL with
     * preventProjectSystemPromptOverride true throws UnauthorizedException, while the same mode
     * with the flag false, or any other mode, passes.
     */
    private static void ensureCobuildPromptOverrideIsAllowed(GeneralSettingsDAO.GeneralSettings generalSettings, SerializedProject.ProjectSettings projectSettings) throws DKUSecurityException {
        if (projectSettings.cobuildSettings == null) {
            return;
        }
        if (generalSettings.aiDrivenAnalyticsSettings == null || generalSettings.aiDrivenAnalyticsSettings.cobuildAdminSettings == null) {
            return;
        }
        SerializedProject.CobuildSettings projectCobuildSettings = projectSettings.cobuildSettings;
        GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings globalCobuildSettings = generalSettings.aiDrivenAnalyticsSettings.cobuildAdminSettings;

        if (projectCobuildSettings.customPromptMode == SerializedProject.CobuildSettings.CobuildCustomPromptMode.OVERRIDE_GLOBAL &&
                globalCobuildSettings.preventProjectSystemPromptOverride) {
            throw new UnauthorizedException("The administrator disabled project-level override of Cobuild's system prompt", "forbidden");
        }
    }

    /**
     * Merges posted reader authorizations into the project's dashboard authorizations under
     * MANAGE_DASHBOARD_AUTHORIZATIONS: modes for an object already present are added to its entry,
     * new objects are appended.
     */
    @AuditedCall({"msgType", "project-save-dashboard-authorizations", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/add-reader-authorizations")
    public void addReaderAuthorization(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String projectKey,
                                 @RequestParam String readerAuthorizations) throws Exception {
        // Parsed before the transaction, so invalid JSON fails without opening it.
        final SerializedProject.ReaderAuthorization[] readerAuthorizationsList = JSON.parse(readerAuthorizations, SerializedProject.ReaderAuthorization[].class);

        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            final AuthCtx user = authService.getUser(req);
            final SerializedProject project = projectsService.getMandatory(projectKey);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS);

            for(SerializedProject.ReaderAuthorization ra: readerAuthorizationsList) {
                SerializedProject.ReaderAuthorization existingReaderAuth = null;

                // look for an existing authorization for this source
                for (SerializedProject.ReaderAuthorization readerAuthorization : project.dashboardAuthorizations.authorizations) {
                    // No break, so if several stored entries share the objectRef the last one is
                    // used.
                    if (readerAuthorization.objectRef.equals(ra.objectRef)) existingReaderAuth = readerAuthorization;
                }
                if (existingReaderAuth != null) {
                    // update the existing authorization with the incoming mode
                    existingReaderAuth.modes.addAll(ra.modes);
                } else {
                    // adds the reader authorization
                    project.dashboardAuthorizations.authorizations.add(ra);
                }
            }
            projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);
            // The count is the number of posted entries, including those merged into existing
            // entries.
            t.commit("Added " + readerAuthorizationsList.length + " objects to reader authorizations of project " + projectKey);
        }
    }

    /**
     * POST only; tells a dashboard writer which requested authorizations are not yet granted,
     * without changing the project, and needs WRITE_DASHBOARDS rather than the management
     * privilege.
     */
    @AuditedCall({"msgType", "project-read-dashboard-authorizations", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/check-reader-authorizations", method=RequestMethod.POST)
    public void checkReaderAuthorization(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String readerAuthorizations) throws Exception {
        final SerializedProject.ReaderAuthorization[] readerAuthorizationsList = JSON.parse(readerAuthorizations, SerializedProject.ReaderAuthorization[].class);
        final Map<Integer, SerializedProject.ReaderAuthorization> missingReaderAuthorizationsMap = new HashMap<Integer, SerializedProject.ReaderAuthorization>();
        final List<SerializedProject.ReaderAuthorization> missingAuthorizations = new ArrayList<SerializedProject.ReaderAuthorization>();

        try(Transaction t = transactionService.beginRead()) {
            final AuthCtx user = authService.getUser(req);
            final SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);

            for (SerializedProject.ReaderAuthorization ra : readerAuthorizationsList) {
                SerializedProject.ReaderAuthorization existingReaderAuth = null;

                // look for an existing authorization for this source
                for (SerializedProject.ReaderAuthorization readerAuthorization : project.dashboardAuthorizations.authorizations) {
                    if (readerAuthorization.objectRef.equals(ra.objectRef)) existingReaderAuth = readerAuthorization;
                }

                // Already granted modes are removed from the posted object itself, which is then
                // reused as the result entry.
                if (existingReaderAuth != null) {
                    // found existing permission, remove it as it is not missing
                    ra.modes.removeAll(new HashSet<>(existingReaderAuth.modes));
                }

                // add permission to missing permissions
                final Integer key = ra.objectRef.hashCode();
                final SerializedProject.ReaderAuthorization missingReaderAuthorization = missingReaderAuthorizationsMap.get(key);
                if(missingReaderAuthorization != null) {
                    missingReaderAuthorization.modes.addAll(ra.modes);
                } else {
                    missingReaderAuthorizationsMap.put(key, ra);
                }
            }

            // filter only missing authorizations
            for(SerializedProject.ReaderAuthorization mra: missingReaderAuthorizationsMap.values()) {
                // Entries left with no modes were fully granted and are dropped; the response
                // lists only what is still missing.
                if(!mra.modes.isEmpty()) {
                    missingAuthorizations.add(mra);
                }
            }
        }
        writeJSON(resp, missingAuthorizations);
    }

    /**
     * Replaces the whole dashboardAuthorizations object with the posted one, so stored entries
     * absent from the post are removed.
     */
    @AuditedCall({"msgType", "project-save-dashboard-authorizations", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/save-dashboard-authorizations")
    public void saveReaderAuthorizations(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String dashboardAuthorizations) throws Exception {
        final SerializedProject.ProjectDashboardAuthorizations authObj = JSON.parse(dashboardAuthorizations, SerializedProject.ProjectDashboardAuthorizations.class);
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            final AuthCtx user = authService.getUser(req);
            final SerializedProject project = projectsService.getMandatory(projectKey);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS);

            project.dashboardAuthorizations = authObj;
            projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);
            t.commit("Saved reader authorizations of project " + projectKey);
        }
    }

    /**
     * ADMIN is checked inside a read transaction; the synchronizer is then started outside it and
     * its returned value is written as the response.
     */
    @AuditedCall({"msgType", "project-hdfs-resync-permissions"})
    @RequestMapping("/api/projects/admin/resync-hdfs-permissions")
    public void resyncHDFSPermissions(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx = null;

        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }
        HDFSPermissionsSynchronizer sync = new HDFSPermissionsSynchronizer();

        writeJSON(resp, sync.startSetPermissionsOnProjectDatasets_NT(authCtx, projectKey));
    }

    /**
     * Needs READ_CONF; the governance lookup runs after the transaction with a one-element
     * identifier list, and the first status returned is the answer.
     */
    @AuditedCall({"msgType", "project-governance-status-get", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/get-governance-status")
    public void getGovernanceStatus(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        DSSProjectIdentifier dssProjectIdentifier = governIntegrationService.buildDSSProjectIdentifier(projectKey);
        DSSItemIdentifierList dssItemIdentifierList = new DSSItemIdentifierList();
        dssItemIdentifierList.dssItemItentifiers.add(dssProjectIdentifier);

        DSSItemGovernanceStatusList dssItemGovernanceStatusList = governIntegrationService.getDSSItemsGovernanceStatus(dssItemIdentifierList);
        // An empty answer list is treated as an error instead of returning nothing.
        if(dssItemGovernanceStatusList.dssItemGovernanceStatuses.isEmpty()) {
            throw new IllegalStateException("Unexpected error: cannot retrieve governance status for project: " + projectKey);
        }
        writeJSON(resp, dssItemGovernanceStatusList.dssItemGovernanceStatuses.get(0));
    }

    /**
     * Starts a project sync with the governance service under ADMIN and returns its
     * FutureResponse; any exception, including a refused privilege, records a failure audit event
     * and is rethrown.
     */
    @AuditInline
    @RequestMapping(value="/api/projects/admin/govern-integration-sync", method=RequestMethod.POST)
    @ResponseBody
    public FutureResponse<GovernIntegrationService.GovernSyncReport> governIntegrationSync(HttpServletRequest req,
            @RequestParam String projectKey) throws Exception {
        try {
            AuthCtx authCtx;
            try(Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            }
            // If you are an admin at project level then you can sync project.
            return governIntegrationService.checkConcurrentAndFullSync(authCtx, "project-govern-integration-sync", projectKey);
        } catch(Exception e) {
            auditTrailService.failure("project-govern-integration-sync", e).emit();
            throw e;
        }
    }

    /**
     * Reports whether the project can be deleted; needs ADMIN, and the response is written while
     * the read transaction is open.
     */
    @AuditNotNeeded
    @RequestMapping("/api/projects/check-deletability")
    public void checkDeletability(HttpServletRequest req, HttpServletResponse resp, 
            String projectKey) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            writeJSON(resp, projectsService.checkProjectDeletability(projectKey, false));
        }
    }
    
    /**
     * The read transaction only resolves the user; the deletion call gets that context and runs
     * after the transaction closes, and its return value is the response.
     */
    @AuditedCall({"msgType", "project-delete", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/delete")
    public void delete(HttpServletRequest req, HttpServletResponse resp, 
            String projectKey, 
            boolean clearManagedDatasets, boolean clearOutputManagedFolders, 
            boolean clearJobAndScenarioLogs, boolean clearManagedKnowledgeBanks
            ) throws Exception {
        AuthCtx authCtx;
        // begin TXN
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // end TXN
        writeJSON(resp, projectsService.projectDeletionAttempt_NonAbortable(authCtx, projectKey, clearManagedDatasets, 
                clearOutputManagedFolders, clearManagedKnowledgeBanks, clearJobAndScenarioLogs));
    }
    
    /**
     * Needs READ_CONF; returns the project's local unresolved variables, with their comments
     * unless withComments is false, read through the open transaction t.
     */
    @AuditedCall({"msgType", "project-variables-get", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/variables/get")
    public void getProjectVariables(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String projectKey,
            @RequestParam(required = false, defaultValue="true") boolean withComments) throws Exception {
        Object projectVariables;
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            if (withComments) {
                projectVariables = VariablesService.readLocalUnresolvedProjectVariablesWithComments(projectKey, t);
            } else {
                projectVariables = VariablesService.readLocalUnresolvedProjectVariables(projectKey, t);
            }
        }
        writeJSON(resp, projectVariables);
    }

    /**
     * Validates the posted variables before opening a write transaction: the wrapper and both its
     * local and standard parts must parse as JSON, otherwise a MalformedParametersException
     * carrying the parser message is thrown.
     */
    @AuditedCall({"msgType", "project-variables-save", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/variables/save")
    public void saveProjectVariables(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String projectKey,
            @RequestParam String data) throws Exception {
        VariablesService.ProjectVariablesWithComments pv;
        try {
            pv = JSON.parse(data, VariablesService.ProjectVariablesWithComments.class);
            // If parsing fails, it would return a malformed parameters exception
            JSON.parse(pv.local, JsonObject.class);
            JSON.parse(pv.standard, JsonObject.class);
        }catch (JsonSyntaxException e) {
            throw new MalformedParametersException("Input project variables JSON is not valid: "+e.getMessage());
        }
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            // WRITE_CONF is checked inside the same write transaction that writes the variables.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            VariablesService.writeLocalProjectVariables(projectKey, t, pv, true);
        }
    }
    
    /**
     * Converts a LEGACY project's permissions to the V2 scheme under ADMIN; the whole conversion
     * is saved once and committed, with the watcher bracketing it.
     */
    @AuditedCall({"msgType", "project-upgrade-permissions-version", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/upgrade-permissions-version")
    public void upgradePermissionsVersion(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String projectKey) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            SerializedProject sp = projectsService.getMandatory(projectKey);
            // Any non-legacy project is refused, so the upgrade cannot run twice on one project.
            if (sp.permissionsVersion != SerializedProject.PermissionsVersion.LEGACY) {
                throw new UnsupportedOperationException("Only legacy projects can be upgraded.");
            }
            PermissionsWatcher pw = permissionsWatchersService.startProjectWatch(projectKey);

            // convert the permissions items
            for (SerializedProject.PermissionItem permission : sp.permissions) {
                // Null items are skipped both here and when searching for a user's item below.
                if (permission == null) {
                    continue;
                }
                // Example: an item with moderateDashboards true ends with it false and both
                // readDashboards and writeDashboards true; items without it are untouched.
                if (permission.moderateDashboards) {
                    permission.moderateDashboards = false;
                    // we now need to set both read and write dashboards
                    permission.readDashboards = true;
                    permission.writeDashboards = true;
                }
            }

            // convert the additional dashboard users into individual permission items
            SerializedProject.AdditionalDashboardUsers additionalDashboardUsers = sp.additionalDashboardUsers;
            if (additionalDashboardUsers != null && additionalDashboardUsers.users != null) {
                for (SerializedProject.AdditionalDashboardUser user : additionalDashboardUsers.users) {
                    // Additional users that are null or have a null login are skipped.
                    if (user == null || user.login == null) {
                        continue;
                    }
                    // try to find an existing permission item which matches the user
                    SerializedProject.PermissionItem permission = sp.permissions.stream()
                            .filter(p -> p != null && user.login.equals(p.user))
                            .findFirst()
                            .orElse(null);
                    if (permission == null) {
                        // create a permission item for the user and add it to the list
                        permission = newPermissionItem(user);
                        sp.permissions.add(permission);
                    }
                    // set the dashboard read privilege
                    permission.readDashboards = true;
                }
            }

            // clear the additional dashboard users, the list has been migrated into the permission items
            sp.additionalDashboardUsers = new SerializedProject.AdditionalDashboardUsers();

            // set the permissions version to V2
            sp.permissionsVersion = SerializedProject.PermissionsVersion.V2;
            // Saved as PERMISSIONS_ONLY, and the watcher is stopped before commit, as in the other
            // permission handlers.
            projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);
            pw.stop();
            t.commit("Upgraded permissions version to V2 on project " + projectKey);
        }
    }
    
    /**
     * Sets only the user login; every other flag keeps the PermissionItem default, and the caller
     * then sets readDashboards.
     */
    private static SerializedProject.PermissionItem newPermissionItem(SerializedProject.AdditionalDashboardUser user) {
        SerializedProject.PermissionItem permissionItem = new SerializedProject.PermissionItem();
        permissionItem.user = user.login;
        return permissionItem;
    }

    /**
     * Returns project features usage for a project
     */
    @AuditedCall({"msgType", "project-metadata", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/get-project-features-usage")
    public void getProjectFeaturesUsage(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey) throws Exception {
        
        ProjectFeaturesUsage data;
        try (Transaction t = transactionService.beginRead()) {
            // Needs READ_CONF; the usage object is fetched inside the read transaction and written
            // after it closes.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            data = projectFeaturesUsageService.get(projectKey);
        }
        
        writeJSON(resp, data);
    }

    /**
     * Sets one status on many projects under WRITE_CONF; the status must equal, case-sensitively,
     * the name of a status in the global list, or an UnauthorizedException is thrown before any
     * project is touched.
     */
    @AuditedCall({"msgType", "set-project-statuses", "projectKeys", "${projectKeys}", "status", "${status}"})
    @RequestMapping(value = "/api/projects/set-project-statuses", method = RequestMethod.POST)
    public void setProjectStatuses(HttpServletRequest req, HttpServletResponse resp,
                                   @RequestParam Set<String> projectKeys,
                                   String status) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // validate status first
            GeneralSettingsDAO.GeneralSettings gs = generalSettingsDAO.getUnsafe();
            if (gs.projectStatusList.stream().noneMatch(st -> StringUtils.equals(status, st.name))) {
                throw new UnauthorizedException("Unknown project status", "forbidden");
            }
            // check permissions
            for (String projectKey : projectKeys) {
                // All keys are checked before any project is loaded, so one refused key aborts the
                // request with nothing saved.
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }
            boolean anyChanged = false;
            for (String projectKey : projectKeys) {
                SerializedProject sp = projectsService.getMandatory(projectKey);
                // Projects already in the status are skipped. Example: keys A and B where A
                // already has the status saves only B, and the commit message still lists both
                // keys.
                if (!StringUtils.equals(sp.projectStatus, status)) {
                    anyChanged = true;
                    sp.projectStatus = status;
                    projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY);
                }
            }
            // When nothing changed, no commit is made.
            if (anyChanged) {
                t.commit("Updated statuses for projects " + String.join(", ", projectKeys));
            }
        }
    }

    /**
     * Applies each tagging operation, in order, to the tags of every given project under
     * WRITE_CONF, checking all keys before changing any.
     */
    @AuditedCall({"msgType", "projects-apply-tags", "projectKeys", "${projectKeys}"})
    @RequestMapping(value = "/api/projects/apply-tags", method = RequestMethod.POST)
    public void applyTagsOnProjects(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam Set<String> projectKeys,
                                    TaggingService.TaggingRequest taggingRequest) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // check permissions
            for (String projectKey : projectKeys) {
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }
            for (String projectKey : projectKeys) {
                SerializedProject sp = projectsService.getMandatory(projectKey);
                for (TaggingService.TaggingOperation taggingOperation : taggingRequest.operations) {
                    // Each operation merges into the result of the previous one, so later
                    // operations see earlier changes.
                    sp.tags = taggingService.execMerge(sp.tags, taggingOperation.tags, taggingOperation.mode);
                }
                // Every project is saved and the transaction committed even when the operations
                // leave the tags unchanged.
                projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY);
            }
            t.commit("Applied tags on projects " + String.join(", ", projectKeys));
        }
    }

    /**
     * Shared by all handlers for the scenario, manifest and timeline warnings and errors, under
     * the category dku.projects.controller.
     */
    static Logger logger = Logger.getLogger("dku.projects.controller");
}
