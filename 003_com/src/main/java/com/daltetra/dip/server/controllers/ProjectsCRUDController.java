/*
 * Serves the HTTP endpoints under /api/projects for the UI: listing projects, reading and saving
 * project summaries and settings, permissions, dashboard reader authorizations, variables,
 * deletion and permission-scheme upgrade. Handlers typically open a read or write transaction from
 * the transaction service, resolve the caller, check a project-level privilege, read or save
 * through the projects service, and then write JSON to the response. Write handlers commit with a
 * descriptive message before returning. Slower work, such as project enrichment, timelines, the
 * git branch lookup, HDFS resync, Govern sync and deletion, runs after the read transaction is
 * closed. Handlers that change permissions wrap the save in a project permissions watch.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsSynchronizer;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.exceptions.UnauthorizedException;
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
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.projects.ProjectFeaturesUsage;
import com.daltetra.dip.server.services.projects.ProjectFeaturesUsageService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ProjectsCRUDController extends DIPInternalControllerBase {

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private ProjectsJGitService projectsGitService;
    
    @Autowired
    private UIAuthService authService;
    
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    
    @Autowired    
    private PermissionsWatchersService permissionsWatchersService;
    
    @Autowired
    private InterestsService interestsService;
    
    @Autowired
    private TimelinesService timelinesService;
    
    @Autowired
    private UsersService usersService;    
    
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;

    @Autowired
    private IPermissionsService permService;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Used only by saveSettings, where it is handed to each integration hook's save preparation.
     */
    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    /**
     * Supplies the instance-wide settings that control project visibility and access requests, and
     * the security settings used when saving integration hooks.
     */
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    
    @Autowired
    private ScenariosService scenariosService;

    @Autowired
    private DiscussionsService discussionsService;

    @Autowired
    private AppsService appsService;

    @Autowired
    private GovernIntegrationService governIntegrationService;

    @Autowired
    private ProjectFeaturesUsageService projectFeaturesUsageService;

    @AuditedCall({"msgType", "projects-list"})
    @RequestMapping(value="/api/projects/list")
    public void list(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) boolean includeLimitedVisibility) throws Exception {
        List<ProjectsService.UIProject> list;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            // The user is resolved and the list is built inside the read transaction; the JSON is
            // written only after the transaction has closed.
            list = projectsService.listAccessibleUnsafe(u, includeLimitedVisibility);
        }
        writeJSON(resp, list);
    }

    @AuditedCall({"msgType", "projects-list"})
    @RequestMapping(value="/api/projects/list-heads")
    public void listHeads(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String requiredPrivilege) throws Exception {
        List<ProjectsService.UIProject> list;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            if (StringUtils.isBlank(requiredPrivilege)) list = projectsService.listAccessibleUnsafe(u);
            else list = projectsService.listAccessibleUnsafe(u, Privileges.ProjectLevelPrivilegeType.valueOf(requiredPrivilege));
        }
        // Each full UIProject is reduced to a ProjectHead, so the response carries only the key
        // and name of each project.
        ArrayList<ProjectHead> ret = new ArrayList<>(list.size());
        for (ProjectsService.UIProject project : list) {
            ret.add(new ProjectHead(project));
        }
        writeJSON(resp, ret);
    }

    @UIModel
    static class ProjectHead {
        public String name;
        public String projectKey;

        ProjectHead(ProjectsService.UIProject project) {
            this.projectKey = project.projectKey;
            this.name = project.name;
        }
    }

    @AuditedCall({"msgType", "projects-list"})
    @RequestMapping(value="/api/projects/list-extended")
    public void listExtended(HttpServletRequest req, HttpServletResponse resp, @RequestParam boolean lightMode, @RequestParam(required = false, defaultValue = "true") boolean withTagsFile) throws Exception {
        // Maps project key to its scenarios. It is filled inside the transaction so that
        // enrichment can use it after the transaction has closed.
        Map<String, List<Scenario>> scenariosMap = new HashMap<>();
        List<ProjectsService.HomepageProjectItem> list;
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            list = projectsService.listAccessibleUnsafeExtended(u, lightMode, withTagsFile);
            for (ProjectsService.HomepageProjectItem hpi : list) {
                List<Scenario> scenarios = Lists.newArrayList();
                // A failure to list one project's scenarios is logged, and that project gets an
                // empty scenario list, so one broken project does not fail the whole homepage
                // listing.
                try {
                    scenarios.addAll(scenariosService.listUnsafe(hpi.projectKey));
                } catch (Exception e) {
                    logger.warn("Unable to retrieve scenarios of project", e);
                }
                scenariosMap.put(hpi.projectKey, scenarios);
            }
        }
        logger.info("Got project list, enriching");

        // Enrichment uses the user and scenario map captured earlier and runs without a
        // transaction.
        for (ProjectsService.HomepageProjectItem hpi : list) {
            projectsService.enrichHomepageProjectItem_NT(hpi, u, lightMode, scenariosMap);
        }
        writeJSON(resp, list);
    }

    @AuditedCall({"msgType", "projects-list", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/get-extended")
    @ResponseBody
    public ProjectsService.HomepageProjectItem getExtended(HttpServletRequest req, @RequestParam String projectKey, @RequestParam boolean lightMode, @RequestParam(required = false, defaultValue = "true") boolean withTagsFile) throws Exception {
        Map<String, List<Scenario>> scenariosMap = new HashMap<>();
        AuthCtx u;
        ProjectsService.HomepageProjectItem hpi;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            // getMandatoryUnsafe fetches the project before any permission check; the check
            // happens in the next call, which returns null when the caller may not see the
            // project.
            SerializedProject prj = projectsService.getMandatoryUnsafe(projectKey);
            hpi = projectsService.getProjectItemWithPermissionChecksFromProject(u, prj, lightMode, withTagsFile);
            // A null item means the permission checks failed, and this is reported as an
            // authorization failure with the project-authorization-failure code.
            if (hpi == null) {
                throw new UnauthorizedException("Action forbidden", "project-authorization-failure");
            }
            List<Scenario> scenarios = Lists.newArrayList();
            scenarios.addAll(scenariosService.listUnsafe(projectKey));
            scenariosMap.put(projectKey, scenarios);
        }
        // Enrichment is done outside of the transaction
        projectsService.enrichHomepageProjectItem_NT(hpi, u, lightMode, scenariosMap);
        return hpi;
    }

    @AuditedCall({"msgType", "projects-list"})
    @RequestMapping(value="/api/projects/list-all-keys")
    public void listAllKeys(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        List<String> keys;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            keys = projectsService.listKeys();
        }
        writeJSON(resp, keys);
    }
    
    @AuditedCall({"msgType", "projects-list"})
    @RequestMapping(value="/api/projects/list-all-tags")
    public void listAllTags(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Set<String> tags;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            tags = projectsService.listTags();
        }
        writeJSON(resp, tags);
    }


    @AuditedCall({"msgType", "project-create", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/create")
    public void create(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String name, @RequestParam(required = false) String projectFolderId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The cast assumes the authenticated context is a DSSAuthCtx, because project-creation
            // rights are read from its permissions.
            DSSAuthCtx liu = (DSSAuthCtx)authService.getMandatoryUser(req);
            if (!liu.getPermissions().mayCreateProjects()) {
                throw new SecurityException("You may not create new projects");
            }
            // The license quota check comes after the permission check and before creation, so an
            // over-quota instance rejects the call before anything is written.
            licenseEnforcementService.checkUsersOverQuota("create project");

            projectsService.create(projectKey, name, projectFolderId);

            // The commit message records both the display name and the key of the new project.
            t.commit("Created a new project: " + name + " (" + projectKey + ")");
        }
    }

    @AuditedCall({"msgType", "project-get-settings", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/get-settings")
    public void getSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        SerializedProject sp;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

            sp = projectsService.getMandatoryUnsafe(projectKey);
        }
        writeJSON(resp, sp);
    }

    @AuditedCall({"msgType", "project-get-dashboard-authorizations", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/get-dashboard-authorizations")
    public void getDashboardAuthorizations(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam(required = false, defaultValue = "true") boolean withLicensingCheck) throws Exception {
        SerializedProject.ProjectDashboardAuthorizations ret = null;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            permService.checkProjectPrivileges(authCtx, projectKey, withLicensingCheck, Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS);

            SerializedProject sp = projectsService.getMandatory(projectKey);
            // The deep copy keeps the other fields of dashboardAuthorizations, but its
            // authorization list is replaced and rebuilt from the enriched entries below.
            ret = JSON.deepCopy(sp.dashboardAuthorizations);
            ret.authorizations = new ArrayList<>();
            // Each entry's objectRef is replaced with its enriched form on the loaded project
            // object, and that same entry is added to the response. An entry whose enrichment
            // throws is logged and left out, so with three stored entries where one fails, the
            // response lists two.
            for (SerializedProject.ReaderAuthorization readerAuth: sp.dashboardAuthorizations.authorizations) {
                try {
                    readerAuth.objectRef = taggableObjectsReadService.enrichSmartObjectRef(readerAuth.objectRef, projectKey);
                    ret.authorizations.add(readerAuth);
                } catch (Exception e) {
                    logger.error("Failed to enrich object ref", e);
                }
            }
        }
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "project-get-additional-users", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/get-additional-dashboard-users")
    public void getAdditionalDashboardUsers(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            SerializedProject sp = projectsService.getMandatory(projectKey);
            // The project is loaded first because the endpoint only applies to projects still on
            // the LEGACY permissions version. Any other version fails with IllegalStateException
            // before the privilege check runs.
            if (sp.permissionsVersion != SerializedProject.PermissionsVersion.LEGACY) {
                throw new IllegalStateException("Additional dashboard users are no longer supported on projects with new permission scheme");
            }
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.MANAGE_ADDITIONAL_DASHBOARD_USERS);
            // The JSON is written while the read transaction is still open.
            writeJSON(resp, sp.additionalDashboardUsers);
        }
    }

    @AuditInline
    @RequestMapping(value="/api/projects/save-permissions")
    public void savePermissions(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String project) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            SerializedProject sp = JSON.parse(project, SerializedProject.class);
            AuthCtx u = authService.getMandatoryUser(req);
            // ADMIN is checked against the key from the request parameter, and the next check
            // makes sure the parsed body targets that same project, so a body naming another
            // project is rejected.
            projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
    
            if (!projectKey.equals(sp.projectKey)) {
                throw new IllegalArgumentException("Invalid supplied projectKey: it does not match the key of the project.");
            }
            // The permissions watch opens before setPermissions and is stopped before the commit,
            // so it covers exactly the permission change.
            PermissionsWatcher pw = permissionsWatchersService.startProjectWatch(projectKey);
            // The result of setPermissions is written to the response before the transaction
            // commits.
            writeJSON(resp, projectsService.setPermissions(sp));
            pw.stop();
            t.commit("Updated project permissions (project:" + projectKey + ")");
            // The audit event records only the owner and the permission list, gathered into a
            // ProjectPermissions object, and is emitted after the commit.
            ProjectPermissions pp = new ProjectPermissions();
            pp.owner = sp.owner;
            pp.permissions = sp.permissions;
            auditTrailService.generic("project-save-permissions")
                .with("projectKey", projectKey)
                .with("newPermissions", JSON.toJsonObject(pp))
            .emit();
        }
  
    }    

    @AuditInline
    @RequestMapping(value="/api/projects/save-additional-dashboard-users")
    public void saveAdditionalDashboardUsers(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String projectKey, @RequestParam String data) throws Exception {    
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // As in getAdditionalDashboardUsers, only LEGACY projects are accepted, and the
            // version check comes before the privilege check.
            SerializedProject sp = projectsService.getMandatory(projectKey);
            if (sp.permissionsVersion != SerializedProject.PermissionsVersion.LEGACY) {
                throw new IllegalStateException("Additional dashboard users are no longer supported on projects with new permission scheme");
            }
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.MANAGE_ADDITIONAL_DASHBOARD_USERS);
            
            PermissionsWatcher pw = permissionsWatchersService.startProjectWatch(projectKey);
            // The parsed body replaces the whole additionalDashboardUsers value; it is not merged
            // with the previous one.
            sp.additionalDashboardUsers = JSON.parse(data, SerializedProject.AdditionalDashboardUsers.class);
            // The PERMISSIONS_ONLY subtype is passed to save while the watch is active. The audit
            // event logs the new users after the commit.
            projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);
            pw.stop();
            t.commit("Updated project additional dashboard users (project:" + projectKey + ")");
            auditTrailService.generic("project-save-dashboard-users")
                .with("projectKey", projectKey)
                .with("newUsers", JSON.toJsonObject(sp.additionalDashboardUsers))
            .emit();
        }
    }

    /**
     * Response of getProjectAccessInfo. The two Boolean fields stay null when the caller already
     * has access, because they are only computed otherwise.
     */
    static class ProjectAccessInfo {
        public Boolean isVisible;
        public Boolean isAccessRequestsEnabled;
        public boolean hasAnyProjectAccess = false;
    }

    @AuditedCall({"msgType", "project-get-project-access-info", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/projects/get-project-access-info")
    public void getProjectAccessInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        ProjectAccessInfo projectAccessInfo = new ProjectAccessInfo();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // A missing project yields null rather than an exception, which leaves
            // hasAnyProjectAccess false and both Booleans null.
            SerializedProject sp = projectsService.getOrNullUnsafe(projectKey);
            if (sp != null) {
                // Reading dashboards counts as having access. Visibility and access-request
                // settings are only looked up, using the general settings, for callers without
                // that privilege.
                projectAccessInfo.hasAnyProjectAccess = permService.hasProjectPrivilege(authCtx, sp, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
                if (!projectAccessInfo.hasAnyProjectAccess) {
                    GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafe();
                    projectAccessInfo.isVisible = projectsService.isVisible(sp, generalSettings);
                    projectAccessInfo.isAccessRequestsEnabled = projectsService.isAccessRequestsEnabled(sp, generalSettings);
                }
            }
        }

        // BooleanUtils.isNotTrue treats null as not true. A caller without access gets the info
        // only if the project is visible or accepts access requests. With no access, visible false
        // and requests null, it throws; with visible true, it returns the info.
        if (!projectAccessInfo.hasAnyProjectAccess &&
                BooleanUtils.isNotTrue(projectAccessInfo.isVisible) &&
                BooleanUtils.isNotTrue(projectAccessInfo.isAccessRequestsEnabled)
        ) {
            // The same message covers a missing project and a denied one, so the response does not
            // reveal whether the project exists.
            throw new UnauthorizedException("Failed to read project permissions. Project does not exist or you do not have the permission to access it.", "check-failed");
        }
        writeJSON(resp, projectAccessInfo);
    }

    @AuditedCall({"msgType", "project-read-meta", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/projects/get-visible-summary")
    public void getVisibleSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        ProjectsService.VisibleProjectSummary summary;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // A visible project returns its summary to any authenticated user. For a project that
            // is not visible, the caller must hold the read-dashboard permission, otherwise
            // checkReadDashboardPerm throws.
            boolean isVisible = projectsService.isVisible(projectKey);
            if (!isVisible) {
                projectsService.checkReadDashboardPerm(authCtx, projectKey, null, null);
            }
            summary = projectsService.getVisibleProjectSummary(authCtx, projectKey);
        }
        writeJSON(resp, summary);
    }

    /**
     * Summary response that adds to the generic taggable-object summary the project's current git
     * branch, object counts, app type and app manifest.
     */
    static class ProjectSummary extends TaggableObjectsService.TaggableObjectSummary {
        public String projectCurrentBranch;
        public ProjectsService.ProjectObjectsCounts objectsCounts;
        public SerializedProject.ProjectAppType projectAppType;
        public AppManifest appManifest;
    }

    @AuditedCall({"msgType", "project-read-meta", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/projects/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        ProjectSummary summ;
        AuthCtx authCtx;
        boolean canReadContent;
        summ = new ProjectSummary();
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Reading dashboards is the minimum needed to see the summary. Reading configuration
            // is checked separately below, to decide whether object counts and the branch are
            // added.
            projectsService.checkReadDashboardPerm(authCtx, projectKey, null, null);
            ProjectsService.UIProject ps = projectsService.getSummary(authCtx, projectKey);
            summ.object = ps;
            // Contributor logins from the timeline are turned into public user objects and
            // appended to the summary's contributor list.
            for (String login: timelinesService.getContributors(ps.projectKey)) {
                ps.contributors.add(usersService.getPublicUser(login));
            }
            // canReadContent is computed inside the transaction and reused after it closes, to
            // decide on the git branch lookup.
            canReadContent = permService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            if (canReadContent) {
                summ.objectsCounts = projectsService.getProjectObjectsCounts(ps);
            }

            // A manifest is only looked up for regular projects or projects with an active bundle
            // state. App instances use the instance manifest, which takes the caller. App
            // templates and projects with a setup section both use the template manifest.
            if (ps.projectType == SerializedProject.ProjectType.REGULAR || ps.activeBundleState != null) {
                if (ps.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                    // The assert only runs when the JVM has assertions enabled; otherwise an app
                    // instance with no generating app id goes on to the manifest call.
                    assert (ps.generatingAppId != null);
                    ps.appManifest = appsService.getAppInstanceManifestForProject_T(authCtx, projectKey);
                } else if (ps.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE) {
                    ps.appManifest = appsService.getAppTemplateManifestForProject_T(projectKey);
                } else if (ps.hasSetupSection) {
                    ps.appManifest = appsService.getAppTemplateManifestForProject_T(projectKey);
                }
            }

        }
        try {
            // The first 100 timeline items from offset 0 are fetched without a transaction. A
            // failure is logged and leaves summ.timeline unset instead of failing the request.
            summ.timeline = timelinesService.getProjectTimeline_NT(projectKey, 0, 100);
        } catch (Exception e) {
            logger.error("Failed to get timeline", e);
        }
        // The _noFail call fetches the interest for the project, using the project key both as the
        // project and as the object id.
        summ.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summ.object.getTaggableType(), projectKey, projectKey);        
        if (canReadContent) {
            summ.projectCurrentBranch = projectsGitService.getCurrentBranch_NT(projectKey);
        }
        
        writeJSON(resp, summ);
    }
    
    @AuditedCall({"msgType", "project-save-meta", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/save-summary")
    public void saveSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String data) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Only the ten fields copied below are taken from the submitted UIProject. Everything
            // else in the stored project, including permissions and settings, is left as it is.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SerializedProject sp = projectsService.getMandatory(projectKey);
            ProjectsService.UIProject ps = JSON.parse(data, ProjectsService.UIProject.class);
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
            // This commit passes an extra numeric argument and a git commit policy, unlike the
            // plain commits of the other handlers.
            t.commit("Updated summary of project " + projectKey, 60000L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
        }
    }
    
    @AuditedCall({"msgType", "project-save-settings", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/save-settings")
    public void saveSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String data) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            SerializedProject sp = projectsService.getMandatory(projectKey);
            // The parsed settings replace the stored settings object as a whole.
            SerializedProject.ProjectSettings settings = JSON.parse(data, SerializedProject.ProjectSettings.class);
            sp.settings = settings;

            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafe();
            // Each integration hook that has a configuration is prepared for saving by its
            // registry metadata, given the password encryption service and the instance security
            // settings. This must run before save so the prepared form is what gets persisted.
            // Hooks with no configuration are skipped.
            for (SerializedProject.ProjectIntegration integration : sp.settings.integrations.integrations) {
                if (integration.hook != null && integration.hook.configuration != null) {
                    IntegrationHooksRegistry.getMeta(integration.hook).prepareForSave(integration.hook, symetricCryptoService, generalSettings.security);
                }
            }

            projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY);
            t.commit("Updated settings of project " + projectKey);
        }
    }

    @AuditedCall({"msgType", "project-save-dashboard-authorizations", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/projects/add-reader-authorizations")
    public void addReaderAuthorization(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String readerAuthorizations) throws Exception {
        // The body is parsed before the transaction opens, so malformed JSON fails without opening
        // a write transaction.
        SerializedProject.ReaderAuthorization[] readerAuthorizationsList = JSON.parse(readerAuthorizations, SerializedProject.ReaderAuthorization[].class);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getUser(req);
            SerializedProject project = projectsService.getMandatory(projectKey);

            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS);

            // Merges the incoming entries into the stored list. If an entry's objectRef equals a
            // stored one, its modes are added to that stored entry, and the last matching stored
            // entry wins. Otherwise the incoming entry is appended. For example, with stored ref X
            // modes [A] and incoming X [B] plus Y [A], X gets [A, B] and Y is appended.
            for (SerializedProject.ReaderAuthorization ra : readerAuthorizationsList) {
                SerializedProject.ReaderAuthorization existingReaderAuth = null;
                for (SerializedProject.ReaderAuthorization readerAuthorization : project.dashboardAuthorizations.authorizations) {
                    if (readerAuthorization.objectRef.equals(ra.objectRef)) {
                        existingReaderAuth = readerAuthorization;
                    }
                }
                if (null != existingReaderAuth) {
                    existingReaderAuth.modes.addAll(ra.modes);
                } else {
                    project.dashboardAuthorizations.authorizations.add(ra);
                }
            }

            projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);

            // The commit message counts the incoming entries, including those merged into existing
            // ones.
            t.commit("Added " + readerAuthorizationsList.length + " objects to reader authorizations of project " + projectKey);
        }
    }

    @AuditedCall({"msgType", "project-read-dashboard-authorizations", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/projects/check-reader-authorizations", method = RequestMethod.POST)
    public void checkReaderAuthorization(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String readerAuthorizations) throws Exception {
        SerializedProject.ReaderAuthorization[] readerAuthorizationsList = JSON.parse(readerAuthorizations, SerializedProject.ReaderAuthorization[].class);
        Map<Integer, SerializedProject.ReaderAuthorization> missingReaderAuthorizationsMap = new HashMap<>();
        List<SerializedProject.ReaderAuthorization> missingAuthorizations = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getUser(req);
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);

            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);

            // Each requested entry loses the modes already granted on a stored entry with an equal
            // objectRef. The remaining modes are then merged into one entry per objectRef hash
            // code, and entries left with no modes are dropped. For example, with stored X [A] and
            // requests X [A, B] and X [C], the result is one entry X [B, C].
            for (SerializedProject.ReaderAuthorization ra : readerAuthorizationsList) {
                SerializedProject.ReaderAuthorization existingReaderAuth = null;
                for (SerializedProject.ReaderAuthorization readerAuthorization : project.dashboardAuthorizations.authorizations) {
                    if (readerAuthorization.objectRef.equals(ra.objectRef)) {
                        existingReaderAuth = readerAuthorization;
                    }
                }
                if (null != existingReaderAuth) {
                    // The requested entry's own mode list is changed in place; copying the
                    // existing modes into a HashSet makes the removal use set lookups.
                    ra.modes.removeAll(new HashSet<>(existingReaderAuth.modes));
                }
                Integer key = ra.objectRef.hashCode();
                SerializedProject.ReaderAuthorization missingReaderAuthorization = missingReaderAuthorizationsMap.get(key);
                if (missingReaderAuthorization != null) {
                    missingReaderAuthorization.modes.addAll(ra.modes);
                } else {
                    missingReaderAuthorizationsMap.put(key, ra);
                }
            }

            for (SerializedProject.ReaderAuthorization mra: missingReaderAuthorizationsMap.values()) {
                if (!mra.modes.isEmpty()) {
                    missingAuthorizations.add(mra);
                }
            }
        }
        writeJSON(resp, missingAuthorizations);
    }

    @AuditedCall({"msgType", "project-save-dashboard-authorizations", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/projects/save-dashboard-authorizations")
    public void saveReaderAuthorizations(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String dashboardAuthorizations) throws Exception {
        SerializedProject.ProjectDashboardAuthorizations authObj = JSON.parse(dashboardAuthorizations, SerializedProject.ProjectDashboardAuthorizations.class);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getUser(req);
            SerializedProject project = projectsService.getMandatory(projectKey);

            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS);

            project.dashboardAuthorizations = authObj;
            projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);
            t.commit("Saved reader authorizations of project " + projectKey);
        }
    }

    @AuditedCall({"msgType", "project-hdfs-resync-permissions"})
    @RequestMapping(value = "/api/projects/admin/resync-hdfs-permissions")
    public void resyncHDFSPermissions(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }

        HDFSPermissionsSynchronizer sync = new HDFSPermissionsSynchronizer();
        // HDFS permission synchronization starts after the read transaction closes, using the
        // caller context captured inside it, and its result is written as JSON.
        writeJSON(resp, sync.startSetPermissionsOnProjectDatasets_NT(authCtx, projectKey));
    }

    @AuditedCall({"msgType", "project-govern-integration-syncs"})
    @RequestMapping(value = "/api/projects/admin/govern-integration-sync")
    public void governIntegrationSync(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }
        // The full Govern sync runs after the ADMIN check and outside any transaction, and its
        // report is returned as the response.
        GovernIntegrationService.GovernSyncReport report = governIntegrationService.projectFullSync(projectKey);
        writeJSON(resp, report);
    }

    
    @AuditNotNeeded
    @RequestMapping("/api/projects/check-deletability")
    public void checkDeletability(HttpServletRequest req, HttpServletResponse resp, String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            writeJSON(resp, projectsService.checkProjectDeletability(projectKey, false));
        }
    }
    
    @AuditedCall({"msgType", "project-delete", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/delete")
    public void delete(HttpServletRequest req, HttpServletResponse resp, String projectKey, boolean clearManagedDatasets, boolean clearOutputManagedFolders, boolean clearJobAndScenarioLogs) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // Only the caller context is resolved in the read transaction. projectDeletionAttempt
            // then runs after the transaction has closed.
            authCtx = authService.getMandatoryUser(req);
        }
        writeJSON(resp, projectsService.projectDeletionAttempt(authCtx, projectKey, clearManagedDatasets, clearOutputManagedFolders, clearJobAndScenarioLogs));
    }

    @RequestMapping(value="/api/projects/variables/get")
    @AuditedCall({"msgType", "project-variables-get", "projectKey", "${projectKey}"})
    public void getProjectVariables(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Reads the project's local variables unresolved, through the open read transaction.
            VariablesService.ProjectVariables pv = VariablesService.readLocalUnresolvedProjectVariables(projectKey, t);
            writeJSON(resp, pv);
        }
    }

    @RequestMapping(value="/api/projects/variables/save")
    @AuditedCall({"msgType", "project-variables-save", "projectKey", "${projectKey}"})
    public void saveProjectVariables(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String data) throws Exception {
        // Parsing happens before the write transaction opens, so invalid JSON fails before any
        // write transaction starts.
        VariablesService.ProjectVariables pv = JSON.parse(data, VariablesService.ProjectVariables.class);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            VariablesService.writeLocalProjectVariables(projectKey, t, pv, true);
        }
    }

    @RequestMapping("/api/projects/upgrade-permissions-version")
    @AuditedCall({"msgType", "project-upgrade-permissions-version", "projectKey", "${projectKey}"})
    public void upgradePermissionsVersion(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The upgrade is one-way: only LEGACY projects are accepted, and the project ends on
            // V2 with its legacy dashboard data moved into regular permission items.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            SerializedProject sp = projectsService.getMandatory(projectKey);
            if (sp.permissionsVersion != SerializedProject.PermissionsVersion.LEGACY) {
                throw new UnsupportedOperationException("Only legacy projects can be upgraded.");
            }
            PermissionsWatcher pw = permissionsWatchersService.startProjectWatch(projectKey);

            // The legacy moderate-dashboards flag becomes read plus write on dashboards, and the
            // moderate flag is cleared.
            for (SerializedProject.PermissionItem permission : sp.permissions) {
                if (permission.moderateDashboards) {
                    permission.moderateDashboards = false;
                    permission.readDashboards = true;
                    permission.writeDashboards = true;
                }
            }

            SerializedProject.AdditionalDashboardUsers additionalDashboardUsers = sp.additionalDashboardUsers;
            if (additionalDashboardUsers != null && additionalDashboardUsers.users != null) {
                // Each additional dashboard user gets read-dashboards on the first permission item
                // whose user equals its login. If there is none, a new item holding only the login
                // is created and appended. For example, login u1 with no existing item gains a new
                // item where only readDashboards is set.
                for (SerializedProject.AdditionalDashboardUser user : additionalDashboardUsers.users) {
                    // Skip null users and users without a login
                    if (user == null || user.login == null) continue;
                    SerializedProject.PermissionItem permission = sp.permissions.stream().filter(p -> user.login.equals(p.user)).findFirst().orElse(null);
                    if (permission == null) {
                        permission = newPermissionItem(user);
                        sp.permissions.add(permission);
                    }

                    permission.readDashboards = true;
                }
            }
            // After migration the legacy list is replaced with an empty AdditionalDashboardUsers,
            // so the same users are not carried into the V2 scheme.
            sp.additionalDashboardUsers = new SerializedProject.AdditionalDashboardUsers();
            sp.permissionsVersion = SerializedProject.PermissionsVersion.V2;
            projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);
            pw.stop();
            t.commit("Upgraded permissions version to V2 on project " + projectKey);
        }
    }

    /**
     * Builds a user permission item holding only the login, so its privilege flags keep the
     * PermissionItem defaults until the caller sets them.
     */
    private static SerializedProject.PermissionItem newPermissionItem(SerializedProject.AdditionalDashboardUser user) {
        SerializedProject.PermissionItem permissionItem = new SerializedProject.PermissionItem();
        permissionItem.user = user.login;
        return permissionItem;
    }

    @RequestMapping("/api/projects/get-project-features-usage")
    @AuditedCall({"msgType", "project-metadata", "projectKey", "${projectKey}"})
    public void getProjectFeaturesUsage(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        ProjectFeaturesUsage data;
        try (Transaction t = transactionService.beginRead()) {
            // Reading configuration is enough to get the feature usage data, which is fetched
            // inside the read transaction and written after it closes.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            data = projectFeaturesUsageService.get(projectKey);
        }
        writeJSON(resp, data);
    }

    /**
     * Shared by all handlers here for warnings about scenarios, enrichment and timeline failures,
     * and for progress messages.
     */
    static Logger logger = Logger.getLogger("dku.projects.controller");
}
