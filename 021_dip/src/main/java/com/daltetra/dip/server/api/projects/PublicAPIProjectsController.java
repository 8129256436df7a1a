/*
 * Exposes the project-level public REST API under /publicapi/projects: listing, creating and
 * reading projects; reading and writing their settings, metadata, permissions, variables, tags,
 * app manifests and object expositions; and endpoints for delete, export, duplicate, import, git
 * push, HDFS ACL sync, timeline, interest and deployment heavy status. Most handlers follow the
 * same order. They resolve the caller's AuthCtx from the request, open a read transaction or a
 * write transaction bound to that caller, and check project, folder or admin privileges inside it.
 * They then delegate to an injected service and either return an object for Spring to serialize or
 * write JSON to the response. Export, duplicate and import do their privilege checks in a short
 * transaction and run the heavy work after it closes, partly under a FutureProgress state. Audit
 * is recorded either through @AuditedCall message templates or, on @AuditInline handlers, by
 * explicit auditTrailService events.
 */
package com.daltetra.dip.server.api.projects;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.apideployer.datamodel.actual.ProjectDeploymentHeavyStatus;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.ObjectCompleteMetadata;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsSynchronizer;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projects.importexport.ProjectExporter;
import com.daltetra.dip.projects.importexport.ProjectImporter;
import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.daltetra.dip.projects.importexport.model.BundleExporterSettings;
import com.daltetra.dip.projects.importexport.model.ProjectDuplicateOptions;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PermissionsWatcher;
import com.daltetra.dip.security.PermissionsWatchersService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.ProjectImportExportController;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = {"/publicapi/projects"})
public class PublicAPIProjectsController extends PublicAPIControllerBase {
    // Static logger for the category dku.api.projects; in this class it only logs the original
    // filename of uploaded import archives.
    private static DKULogger logger = DKULogger.getLogger("dku.api.projects");

    // Resolves the caller from request credentials. In this class getTicketOrKey is always called
    // inside an open read transaction, while getTicketOrKey_NT is always called before any
    // transaction is opened, or with none at all.
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private TransactionService transactionService;
    @Autowired private VariablesService variablesService;
    @Autowired private TaggingService taggingService;
    // Used only by pushToGitRemote, despite the field name differing from its type.
    @Autowired private ProjectsJGitService gitAccessService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private DiscussionsService discussionsService;
    @Autowired private CustomFieldsService customFieldsService;
    @Autowired private ProjectFoldersService projectFoldersService;
    @Autowired private AppsService appsService;
    @Autowired private ExposedObjectsService exposedObjectsService;
    @Autowired private PermissionsWatchersService permissionsWatchersService;
    @Autowired private ScenariosService scenariosService;
    @Autowired private TimelinesService timelinesService;
    @Autowired private InterestsService interestsService;

    // Lets the public API reuse the duplication checks and the duplicate and import routines of
    // the import/export controller rather than reimplementing them.
    @Autowired private ProjectImportExportController internalController;

    // Lists the summaries of projects the caller has any access to, optionally restricted by tags.
    // The tag filter is an OR: with tags=[a,b], a project tagged only b is kept and a project
    // tagged only c is dropped.
    @AuditedCall({"msgType", "projects-list"})
    @RequestMapping(value = {"/"}, method=RequestMethod.GET)
    @ResponseBody
    public List<ProjectsService.UIProject> list(HttpServletRequest req, @RequestParam(value="tags", required=false) ArrayList<String> tagList) throws Exception {
        // The read transaction spans both the key listing and every summary lookup, so all
        // summaries come from the same read.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            assert authCtx != null;
            List<ProjectsService.UIProject> projects = new ArrayList();
            // Projects the caller cannot access are skipped silently instead of failing the whole
            // listing.
            for (String projectKey : projectsService.listKeys()) {
                if (permissionsService.hasAnyProjectAccess(authCtx, projectKey)) {
                    projects.add(projectsService.getSummary(authCtx, projectKey));
                }
            }
            // A missing or empty tags parameter returns the access-filtered list unchanged.
            if ((tagList != null) && (tagList.size() > 0)) {
                List<ProjectsService.UIProject> filtered_projects = projects;
                projects = new ArrayList();
                for (ProjectsService.UIProject p : filtered_projects) {
                    for (String tag : tagList) {
                        if (p.tags.contains(tag)) {
                            projects.add(p);
                            // Stops at the first matching tag so a project with several matching
                            // tags is added only once.
                            break;
                        }
                    }
                }

            }

            return projects;
        }
    }

    // Creates a project from the posted SerializedProject, optionally inside the given project
    // folder. Audited inline with a project-create event.
    @AuditInline
    @RequestMapping(value = {"/"}, method=RequestMethod.POST)
    @ResponseBody
    public ResponseMessage create(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required=false) String projectFolderId,  @RequestBody SerializedProject project) throws Exception {
        // Default custom fields are filled in before validation, so the require checks below see
        // the enriched object.
        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(project);

        // All field checks run before authentication and before any transaction opens, so a
        // malformed body fails without touching storage.
        require(StringUtils.isNotBlank(project.projectKey), "Required field 'projectKey' is missing.");
        require(ProjectsService.isValidProjectKey(project.projectKey), "Field 'projectKey' contains invalid character");
        require(StringUtils.isNotBlank(project.name), "Required field 'name' is missing.");
        require(StringUtils.isNotBlank(project.owner), "Required field 'owner' is missing.");

        // The cast assumes the resolved context is a DSSAuthCtx; getAuthSource and getPermissions
        // below depend on it.
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Project-scoped configurable API keys are refused outright, whatever the underlying
            // permissions say; other callers need the mayCreateProjects right.
            if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT || !authCtx.getPermissions().mayCreateProjects()) {
                throw new SecurityException("You may not create new projects");
            }

            // An existing key is reported as a malformed request instead of being overwritten.
            if (projectsService.getOrNullUnsafe(project.projectKey) != null) {
                throw new DKUControllerBase.MalformedRequestException("Project " + project.projectKey + " already exists");
            }

            // projectFolderId may be null because the request parameter is optional; the edit
            // subtype passed is UNKNOWN.
            projectsService.create(project, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN, projectFolderId);

            // The audit event follows the commit, so if creation or commit throws, no
            // project-create entry is emitted.
            t.commit("Created project " + project.projectKey);

            auditTrailService.generic("project-create") //
            .with("projectKey", project.projectKey) //
            .emit();
        }

        return new ResponseMessage("Created project " + project.projectKey);
    }


    // Single-project form of list: returns the same UIProject summary. Any access is enough, and
    // checkAnyProjectAccess throws rather than returning false, unlike hasAnyProjectAccess in
    // list.
    @AuditedCall({"msgType", "project-get-summary", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}"}, method=RequestMethod.GET)
    @ResponseBody
    public ProjectsService.UIProject getSummary(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            assert authCtx != null;
            permissionsService.checkAnyProjectAccess(authCtx, projectKey);
            return projectsService.getSummary(authCtx, projectKey);
        }
    }

    // Settings view exchanged by GET and PUT /{projectKey}/settings. It is a subset of
    // SerializedProject: owner, permissions and metadata are not part of it and have their own
    // endpoints.
    public static class APIProjectSettings {
        public String projectStatus;
        public String imgColor;
        public Integer imgPattern;
        public Boolean showInitials;
        public SerializedProject.ProjectSettings settings;
        public SerializedProject.ProjectExposedObjects exposedObjects;
        public ProbesSet metrics;
        public ChecksSet metricsChecks;
        public BundleContainerSettings bundleContainerSettings;
        public BundleExporterSettings bundleExporterSettings;
        /**
         * On PUT, a null projectAppType leaves the stored app type untouched. Every other field
         * here is copied even when null.
         */
        public SerializedProject.ProjectAppType projectAppType;
    }

    // Reading settings requires project ADMIN, not just READ_CONF. Each field is copied into the
    // DTO as-is and written as JSON.
    @AuditedCall({"msgType", "project-get-settings", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/settings"}, method=RequestMethod.GET)
    public void getSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            SerializedProject project = projectsService.getMandatory(projectKey);

            APIProjectSettings ret = new APIProjectSettings();
            ret.projectStatus = project.projectStatus;
            ret.imgColor = project.imgColor;
            ret.imgPattern =project.imgPattern;
            ret.showInitials = project.showInitials;
            ret.settings = project.settings;

            ret.exposedObjects = project.exposedObjects;
            ret.metrics = project.metrics;
            ret.metricsChecks = project.metricsChecks;

            ret.bundleContainerSettings = project.bundleContainerSettings;
            ret.bundleExporterSettings = project.bundleExporterSettings;

            ret.projectAppType = project.projectAppType;

            writeJSON(resp, ret);
        }
    }

    // Replaces the project's settings wholesale from the body. Every APIProjectSettings field
    // except projectAppType is assigned unconditionally, so a field omitted from the JSON ends up
    // null on the project.
    @AuditedCall({"msgType", "project-save-settings", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/settings"}, method=RequestMethod.PUT)
    public void saveSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The body is parsed before authentication, so invalid JSON fails before any permission
        // check.
        APIProjectSettings aps = getRequestBodyAs(req, APIProjectSettings.class);

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            SerializedProject project = projectsService.getMandatory(projectKey);

            // The edit subtype must be computed before exposedObjects is overwritten below. Equal
            // exposure gives LOCAL_SETTINGS_ONLY; any difference, including a null in the request,
            // gives LOCAL_SETTINGS_AND_EXPOSED_ONLY.
            final TaggableObjectChangedEvent.ProjectEditSubtype editType = project.exposedObjects.equals(aps.exposedObjects) ? TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY : TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY;

            project.projectStatus = aps.projectStatus;
            project.imgColor = aps.imgColor;
            project.imgPattern = aps.imgPattern;
            project.showInitials = aps.showInitials;
            project.settings = aps.settings;

            project.exposedObjects = aps.exposedObjects;
            project.metrics = aps.metrics;
            project.metricsChecks = aps.metricsChecks;

            project.bundleContainerSettings = aps.bundleContainerSettings;
            project.bundleExporterSettings = aps.bundleExporterSettings;

            // App-type transitions. REGULAR to APP_TEMPLATE runs appTemplatify_T. Any non-REGULAR
            // type to REGULAR runs unAppTemplatify_T. Other changes, such as REGULAR to
            // APP_INSTANCE or APP_TEMPLATE to APP_INSTANCE, only update the field.
            if (aps.projectAppType != null) {
                if (project.projectAppType == SerializedProject.ProjectAppType.REGULAR && aps.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE) {
                    appsService.appTemplatify_T(project);
                } else if (project.projectAppType != SerializedProject.ProjectAppType.REGULAR && aps.projectAppType == SerializedProject.ProjectAppType.REGULAR) {
                    appsService.unAppTemplatify_T(project);
                }
                // Assigned after the conversion call, which therefore still sees the previous app
                // type on the project.
                project.projectAppType = aps.projectAppType;
            }

            // A single save persists all changes above, including any made by the app-template
            // conversion, under the edit subtype chosen earlier.
            projectsService.save(project, editType);

            t.commit("Updated project settings for " + projectKey);
        }
    }

    // Adds exposed objects for this project. It shares the project-save-settings audit message
    // type with the settings endpoints.
    @AuditedCall({"msgType", "project-save-settings", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/expose"}, method=RequestMethod.PUT)
    public void addExpositionRules(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The anonymous TypeToken subclass keeps the generic element type, so the body is bound as
        // a list of ExposedObject.
        List<ExposedObject> objectsToExpose = getRequestBodyAs(req, new TypeToken<List<ExposedObject>>(){});

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The caller also needs write access on every project an object is exposed to
            for (ExposedObject exposedObject : objectsToExpose) {
                // Each rule is checked separately, so a single target project without WRITE_CONF
                // rejects the whole batch before anything is written.
                for (ExposedObject.Rule rule : exposedObject.rules) {
                    permissionsService.checkProjectPrivileges(authCtx, rule.targetProject, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                }
            }

            // Runs only after every check passed, inside the same write transaction as those
            // checks.
            exposedObjectsService.addExposedObject(projectKey, objectsToExpose);
            t.commit("Updated project object expositions for " + projectKey);
        }
    }

    // Removes exposures of this project's objects towards the listed projects. Unlike adding, it
    // checks WRITE_CONF only on the source project, not on the listed targets.
    @AuditedCall({"msgType", "project-save-settings", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/unexpose-to-projects"}, method=RequestMethod.PUT)
    public void removeExpositionRules(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        List<String> unexposedProjects = getRequestBodyAs(req, new TypeToken<List<String>>(){});

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            exposedObjectsService.unshare(projectKey, unexposedProjects);
            t.commit("Updated project object expositions for " + projectKey);
        }
    }

    // Returns the project's complete metadata as built by the static ProjectsService.getMetadata;
    // requires ADMIN.
    @AuditedCall({"msgType", "project-get-meta", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/metadata"}, method=RequestMethod.GET)
    @ResponseBody
    public ObjectCompleteMetadata getMetadata(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            return ProjectsService.getMetadata(project);
        }
    }

    // Applies the posted metadata to the loaded project, then saves with the SUMMARY_ONLY subtype
    // and commits.
    @AuditedCall({"msgType", "project-save-meta", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/metadata"}, method=RequestMethod.PUT)
    public void setMetadata(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        ProjectsService.ProjectCompleteMetadata pcm = getRequestBodyAs(req, ProjectsService.ProjectCompleteMetadata.class);

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            SerializedProject project = projectsService.getMandatory(projectKey);
            ProjectsService.setMetadata(project, pcm);
            projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY);
            t.commit("Updated project metadata in " + projectKey);
        }
    }

    // Returns owner, permission items and dashboard settings in the same ProjectPermissions shape
    // that setPermissions accepts, so a client can GET, edit and PUT back.
    @AuditedCall({"msgType", "project-get-permissions", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/permissions"}, method=RequestMethod.GET)
    public void getPermissions(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            SerializedProject project = projectsService.getMandatory(projectKey);
            ProjectPermissions pp = new ProjectPermissions();
            pp.owner = project.owner;
            pp.permissions = project.permissions;
            pp.additionalDashboardUsers = project.additionalDashboardUsers;
            pp.dashboardAuthorizations = project.dashboardAuthorizations;
            writeJSON(resp, pp);
        }
    }

    // Replaces owner, permission items and dashboard users and authorizations. Audited inline with
    // the full new permission set.
    @AuditInline
    @RequestMapping(value = {"/{projectKey}/permissions"}, method=RequestMethod.PUT)
    public void setPermissions(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        ProjectPermissions projectPerms = getRequestBodyAs(req, ProjectPermissions.class);

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            SerializedProject project = projectsService.getMandatory(projectKey);

            // Start watching for any change in permissions
            PermissionsWatcher pw = permissionsWatchersService.startProjectWatch(projectKey);

            // Validate the request
            project.owner = projectPerms.owner;
            // Each item must name exactly one principal; the XOR rejects both-null and both-set.
            // Example: {group:"g"} passes, {group:"g", user:"u"} fails, and {group:""} passes the
            // XOR but fails the emptiness check.
            for (SerializedProject.PermissionItem permission : projectPerms.permissions) {
                require(permission.group != null ^ permission.user != null, "Need either 'group' or 'user' field (but not both).");
                if (permission.group != null) {
                    require(!permission.group.isEmpty(), "Required field 'group' is empty.");
                } else {
                    require(!permission.user.isEmpty(), "Required field 'user' is empty.");
                }
            }
            // The list is stored only after every item passed validation; a failing item throws
            // before save.
            project.permissions = projectPerms.permissions;

            project.additionalDashboardUsers = projectPerms.additionalDashboardUsers;
            project.dashboardAuthorizations = projectPerms.dashboardAuthorizations;
            // Saved with PERMISSIONS_ONLY while the watcher started above is still running.
            projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);

            // Outcomes from permission watch are ignored
            pw.stop();

            // The audit event is emitted after the commit and records the request body as
            // received, converted with JSON.toJsonObject.
            t.commit("Modified project permissions for " + projectKey);
            auditTrailService.generic("project-save-permissions") //
                .with("projectKey", projectKey) //
                .with("newPermissions", JSON.toJsonObject(projectPerms)) //
            .emit(); //
        }
    }

    // Returns the project's local variables as stored, without resolution; READ_CONF is enough.
    @AuditedCall({"msgType", "project-get-variables", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/variables"}, method=RequestMethod.GET)
    public void getProjectVariables(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Read through the open transaction t, so it sees the same state as the permission
            // check.
            VariablesService.ProjectVariables pv = VariablesService.readLocalUnresolvedProjectVariables(projectKey, t);
            writeJSON(resp, pv);
        }
    }

    // Returns the typed, fully resolved variables from the project's VariablesContext, rather than
    // the raw stored values that /variables returns.
    @AuditedCall({"msgType", "project-get-variables", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/variables-resolved"}, method=RequestMethod.GET)
    public void getProjectVariablesResolved(HttpServletRequest req,  HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            VariablesContext context = variablesService.getContext(projectKey);
            writeJSON(resp, context.getAllVariablesTyped());
        }
    }

    // Writes the posted ProjectVariables as the project's local variables through the write
    // transaction; requires WRITE_CONF.
    @AuditedCall({"msgType", "project-save-variables", "projectKey", "${projectKey}"})
    @RequestMapping(value= {"/{projectKey}/variables"}, method=RequestMethod.PUT)
    public void setGlobalVariables(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        VariablesService.ProjectVariables pv = getRequestBodyAs(req, VariablesService.ProjectVariables.class);

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            VariablesService.writeLocalProjectVariables(projectKey, t, pv, true);
        }
    }

    // Dispatches on the stored app type. Instances get their manifest using the caller's AuthCtx,
    // templates get theirs without it, and REGULAR projects are rejected with
    // IllegalArgumentException.
    @AuditedCall({"msgType", "project-manifest-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/app-manifest"}, method=RequestMethod.GET)
    @ResponseBody
    public AppManifest getAppManifest(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
            if (sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                return appsService.getAppInstanceManifestForProject_T(authCtx, projectKey);
            } else if (sp.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE) {
                return appsService.getAppTemplateManifestForProject_T(projectKey);
            } else {
                throw new IllegalArgumentException("Project " + projectKey + " is neither an app template nor an app instance");
            }
        }
    }

    // This handler does not check the project's app type itself; it always calls the template
    // manifest save. The body is bound by Spring through @RequestBody rather than
    // getRequestBodyAs.
    @AuditedCall({"msgType", "project-manifest-save", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/app-manifest"}, method=RequestMethod.PUT)
    public void saveAppManifest(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestBody AppManifest appManifest) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            appsService.saveAppTemplateManifestForProject(projectKey, appManifest);

            t.commit("Saved app manifest for project " + projectKey);
        }
    }

    // The {projectKey:.+} pattern keeps a dotted suffix as part of the key instead of letting
    // Spring treat it as a file extension. No transaction or privilege check happens here; both
    // are left to projectDeletionAttempt.
    @AuditedCall({"msgType", "project-delete", "projectKey", "${projectKey}"})
    @RequestMapping(value= {"/{projectKey:.+}"}, method=RequestMethod.DELETE)
    public void deleteProject(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
            @RequestParam(defaultValue = "false") boolean dropData, @RequestParam(defaultValue = "false") boolean dropManagedFoldersOutputOfRecipe) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Both drop flags default to false, so data and managed-folder outputs are kept unless the
        // caller asks otherwise.
        projectsService.projectDeletionAttempt(authCtx, projectKey, dropData, dropManagedFoldersOutputOfRecipe);
    }

    // Builds an export archive synchronously from query-string flags and streams it back. By
    // default it includes uploads and saved models, but not managed filesystem data, analysis
    // models, datasets or managed folders.
    @AuditedCall({"msgType", "project-export", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/export"}, method=RequestMethod.GET)
    public void exportProject(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
            @RequestParam(defaultValue = "true")  boolean exportUploads,
            @RequestParam(defaultValue = "false") boolean exportManagedFS,
            @RequestParam(defaultValue = "false") boolean exportAnalysisModels,
            @RequestParam(defaultValue = "true")  boolean exportSavedModels,
            @RequestParam(defaultValue = "false") boolean exportAllInputDatasets,
            @RequestParam(defaultValue = "false") boolean exportAllDatasets,
            @RequestParam(defaultValue = "false") boolean exportAllInputManagedFolders,
            @RequestParam(defaultValue = "false") boolean exportAllManagedFolders) throws Exception {
        // Declared outside the try so it outlives the read transaction, which covers only
        // authentication and the ADMIN check.
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }

        // A random id from SecretKeyGenerator keys the temporary file; the same projectKey and id
        // are used again to send it.
        String exportId = SecretKeyGenerator.generate(16);
        ProjectExportOptions options = new ProjectExportOptions();
        options.exportUploads = exportUploads;
        options.exportManagedFS = exportManagedFS;
        options.exportAllInputDatasets = exportAllInputDatasets;
        options.exportAllDatasets = exportAllDatasets;
        options.exportAllInputManagedFolders = exportAllInputManagedFolders;
        // The query flag exportAllManagedFolders maps to options.exportManagedFolders, a field
        // with a different name.
        options.exportManagedFolders = exportAllManagedFolders;
        options.exportAnalysisModels = exportAnalysisModels;
        options.exportSavedModels = exportSavedModels;

        File tmpFile = ProjectImportExportController.exportFile(projectKey, exportId);
        // Creates the temp file's parent directories before the exporter writes into it.
        DKUFileUtils.mkdirsParent(tmpFile);
        ProjectExporter peo = new ProjectExporter(authCtx, options, projectKey, tmpFile);
        // Runs outside any transaction opened here. Whether data export restrictions apply is
        // decided per caller by shouldApplyDataExportRestrictions.
        peo.export(shouldApplyDataExportRestrictions(authCtx));

        // The archive is found again by projectKey and exportId rather than through tmpFile.
        ProjectImportExportController.sendExportDataAndDelete(resp, projectKey, exportId);
    }

    // POST form of export. It takes a full ProjectExportOptions JSON body instead of query flags
    // and reports progress through FutureProgress.
    @AuditedCall({"msgType", "project-export", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/export"}, method=RequestMethod.POST)
    public void exportProject2(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }

        String exportId = SecretKeyGenerator.generate(16);
        // The body is read after the ADMIN check here, unlike most handlers in this class, which
        // parse it first.
        ProjectExportOptions options = getRequestBodyAs(req, ProjectExportOptions.class);
        File tmpFile = ProjectImportExportController.exportFile(projectKey, exportId);
        DKUFileUtils.mkdirsParent(tmpFile);

        // init precedes pushing the progress state. Try-with-resources closes the state even when
        // the export throws, in which case nothing is sent.
        FutureProgress.init();
        try (FutureProgress.AutocloseableFutureProgressState fut = FutureProgress.pushAutoCloseableState("Building export", 11.0, FutureProgressState.StateUnit.NONE)) {
            ProjectExporter peo = new ProjectExporter(authCtx, options, projectKey, tmpFile);
            peo.export(shouldApplyDataExportRestrictions(authCtx));
        }

        ProjectImportExportController.sendExportDataAndDelete(resp, projectKey, exportId);
    }

    // Duplicates a project into a new key and folder. Checks run in a write transaction bound to
    // the caller; the duplication itself runs after that transaction closes, under a Duplicating
    // progress state.
    @AuditedCall({"msgType", "project-duplicate", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/duplicate"}, method=RequestMethod.POST)
    public void duplicateProject(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        String duplicationId = SecretKeyGenerator.generate(16);
        ProjectDuplicateOptions duplicateOptions = getRequestBodyAs(req, ProjectDuplicateOptions.class);

        // Cast to DSSAuthCtx because the creation gate below needs getAuthSource and
        // getPermissions.
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            // Same creation gate as create. ADMIN on the source is not enough: the caller must
            // also be allowed to create projects and must not be using a project-scoped
            // configurable API key.
            if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT || !authCtx.getPermissions().mayCreateProjects()) {
                throw new SecurityException("You may not create new projects");
            }
            // An already-used target key is rejected as a malformed request.
            if (projectsService.getOrNullUnsafe(duplicateOptions.targetProjectKey) != null) {
                throw new DKUControllerBase.MalformedRequestException("Project " + duplicateOptions.targetProjectKey + " already exists");
            }
            // A missing target folder id resolves to the root folder, and the caller needs
            // WRITE_CONTENTS on whichever folder results.
            final String targetProjectFolderId = projectFoldersService.getProjectFolderIdOrRoot(duplicateOptions.targetProjectFolderId);
            permissionsService.checkProjectFolderPrivilege(authCtx, targetProjectFolderId,
                    Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS);
        }

        // Option checks run after the transaction has closed and before progress tracking starts.
        internalController.duplicationOptionsChecks(duplicateOptions);

        FutureProgress.init();
        try (FutureProgress.AutocloseableFutureProgressState fps = FutureProgress.pushAutoCloseableState("Duplicating")) {
            ProjectImportExportController.ProjectDuplicateResult pdr = internalController.processDuplicate(projectKey, authCtx, duplicationId, duplicateOptions);
            // Emitted only when processDuplicate returns normally, so a failed duplication leaves
            // no project-duplicate event.
            auditTrailService.generic("project-duplicate")
                    .with("projectKey", projectKey)
                    .with("targetProjectKey", duplicateOptions.targetProjectKey)
                    .emit();
            writeJSON(resp, pdr);
        }
    }

    // First step of import. It requires instance admin, unpacks the uploaded archive under a fresh
    // importId and returns that id, which the client then passes to /import/{importId}/process.
    @AuditInline
    @RequestMapping(value = {"/import/upload"}, method={RequestMethod.POST})
    public void uploadForImport(HttpServletRequest req, HttpServletResponse resp, @RequestParam("file") MultipartFile filePart) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // checkAdmin is an instance-level check, since no project exists yet for the archive.
            permissionsService.checkAdmin(authCtx);
        }

        String importId = SecretKeyGenerator.generate(16);
        logger.info("Uploading archive " + filePart.getOriginalFilename());
        // The prepare audit event is emitted before unzipping, so it is recorded even if the
        // archive fails to unpack.
        auditTrailService.generic("project-import-prepare") //
            .with("importId", importId) //
        .emit();
        ProjectImportExportController.unzipImportUploadStream(importId, filePart.getInputStream());
        writeJSON(resp, new Id(importId));
    }

    // Second step of import: applies the posted ProjectImportSettings to the archive previously
    // unpacked under importId. Requires instance admin; the audit event records importId and
    // result.usedProjectKey.
    @AuditInline
    @RequestMapping(value = {"/import/{importId}/process"}, method=RequestMethod.POST)
    public void processImport(HttpServletRequest req, HttpServletResponse resp, @PathVariable String importId) throws Exception {
        // Parsed before authentication, so invalid JSON fails before the admin check.
        ProjectImporter.ProjectImportSettings pis = getRequestBodyAs(req, ProjectImporter.ProjectImportSettings.class);

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        FutureProgress.init();
        try (FutureProgress.AutocloseableFutureProgressState fps = FutureProgress.pushAutoCloseableState("Importing")) {
            // Runs outside the read transaction, which only covered the admin check; the audit
            // event is emitted only if the import returns normally.
            ProjectImporter.ProjectImportResult result = internalController.processImport(authCtx, importId, pis);
            auditTrailService.generic("project-import") //
                    .with("importId", importId) //
                    .with("projectKey", result.usedProjectKey) //
            .emit();
            writeJSON(resp, result);
        }
    }

    // Pushes the project's git repository to the named remote. The push itself runs after the read
    // transaction closes.
    @AuditedCall({"msgType", "project-push-remote", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/actions/push-to-git-remote"}, method=RequestMethod.POST)
    public void pushToGitRemote(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam String remote) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            // Validate.notEmpty throws IllegalArgumentException for a null or empty remote, and
            // runs only after the ADMIN check has passed.
            Validate.notEmpty(remote);
        }

        gitAccessService.pushToRemote(authCtx, projectKey, remote);
    }

    // Starts setting HDFS permissions on the project's datasets and writes what
    // startSetPermissionsOnProjectDatasets_NT returns as JSON.
    @AuditedCall({"msgType", "project-sync-acls", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/actions/sync"}, method=RequestMethod.POST)
    public void syncAcls(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            // The explicit null check turns a missing project into a malformed-request error; it
            // runs after the privilege check.
            SerializedProject project = projectsService.getOrNull(projectKey);
            if (project == null)
                throw new DKUControllerBase.MalformedRequestException("Project " + projectKey + " does not exist");
        }

        // Built per request and started after the read transaction has closed.
        HDFSPermissionsSynchronizer sync = new HDFSPermissionsSynchronizer();
        writeJSON(resp, sync.startSetPermissionsOnProjectDatasets_NT(authCtx, projectKey));
    }

    // Returns the project's tags file from the tagging service; READ_CONF is enough.
    @AuditedCall({"msgType", "project-get-tags", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/tags"}, method=RequestMethod.GET)
    public void listTags(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            writeJSON(resp, taggingService.listTags(projectKey));
        }
    }

    // Replaces the project's tags file with the posted TagsFile and commits; the third argument to
    // setTags is null.
    @AuditedCall({"msgType", "project-set-tags", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/tags"}, method=RequestMethod.PUT)
    public void setTags( HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        TaggingService.TagsFile tagFile = getRequestBodyAs(req, TaggingService.TagsFile.class);

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            taggingService.setTags(projectKey, tagFile, null);
            t.commit("Edited tags list for project " + projectKey);
        }
    }


    // Request body for listHeavyStatus; the listed keys are processed in order.
    public static class HeavyStatusRequest {
        List<String> projectKeys;
    }

    // Returns the project timeline from getProjectTimeline_NT with 0 and itemCount, which defaults
    // to 100. The READ_CONF check runs in a read transaction, and the timeline is read after it
    // closes.
    @AuditedCall({"msgType", "project-get-timeline-description", "projectKey", "${projectKey}"})
    @RequestMapping(value= {"/{projectKey}/timeline"}, method=RequestMethod.GET)
    @ResponseBody
    public TimelinesService.TimelineWithVersioning getTimeline(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam(defaultValue = "100") int itemCount) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        return timelinesService.getProjectTimeline_NT(projectKey, 0, itemCount);
    }

    // Returns only the star and watch counts as a small JSON object {starCount, watchCount}; any
    // project access suffices.
    @AuditedCall({"msgType", "project-get-interest", "projectKey", "${projectKey}"})
    @RequestMapping(value= {"/{projectKey}/interest"}, method=RequestMethod.GET)
    public void getInterest(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception  {
        AuthCtx authCtx = null;
        InterestsInternalDB.Interest summary = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            assert authCtx != null;
            permissionsService.checkAnyProjectAccess(authCtx, projectKey);
        }
        // Looked up after the read transaction has closed, using the AuthCtx kept from inside it.
        summary = interestsService.getObjectAndUserInterest_noFail(authCtx,ITaggingService.TaggableType.PROJECT, projectKey, projectKey);
        int starCount = summary.nbStarred;
        int watchCount = summary.nbWatching;
        JsonObject interest = new JsonObject();

        interest.addProperty("starCount", starCount);
        interest.addProperty("watchCount", watchCount);

        writeJSON(resp, interest);
    }



    // Reports deployment-related state for each listed project, collected into a
    // ProjectDeploymentHeavyStatus creation-info map. Keys are handled independently: unknown or
    // inaccessible projects keep a default entry, and an exception stores its message in that
    // project's errorMessage instead of failing the whole request.
    @AuditedCall({"msgType", "list-heavy-status"})
    @RequestMapping(value = {"/heavy-status/list"}, method = RequestMethod.POST)
    public void listHeavyStatus(HttpServletRequest req, HttpServletResponse resp, @RequestBody HeavyStatusRequest heavyStatusRequest) throws Exception {
        ProjectDeploymentHeavyStatus.ProjectDeploymentHeavyStatusCreationInfoMap creationInfoMap = new ProjectDeploymentHeavyStatus.ProjectDeploymentHeavyStatusCreationInfoMap();

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // The caller is resolved once; each later step for each project opens its own short
            // read transaction.
            authCtx = authService.getTicketOrKey(req);
        }
        for (String projectKey : heavyStatusRequest.projectKeys) {
            ProjectDeploymentHeavyStatus.ProjectDeploymentHeavyStatusCreationInfo creationInfo = new ProjectDeploymentHeavyStatus.ProjectDeploymentHeavyStatusCreationInfo();
            // Registered before any check, so skipped projects still appear in the response with
            // projectExists left at its default.
            creationInfoMap.putHeavyStatusCreationInfo(projectKey, creationInfo);

            try {
                ProjectsService.UIProject project = null;
                try (Transaction t = transactionService.beginRead()) {
                    project = projectsService.getSummaryOrNull(authCtx, projectKey);

                    // continue inside the try-with-resources still closes the transaction before
                    // the loop moves to the next key.
                    if (project == null || !permissionsService.hasAnyProjectAccess(authCtx, projectKey)) {
                        continue;
                    }
                }
                creationInfo.projectExists = true;
                // A null activeBundleState yields a null bundle id instead of an error.
                creationInfo.activeBundleId = project.activeBundleState == null ? null : project.activeBundleState.bundleId;
                creationInfo.disabledAutomaticTriggers = project.disableAutomaticTriggers;

                // Code env behavior and connection remappings are filled only for project admins;
                // otherwise they keep their defaults.
                if (project.isProjectAdmin) {
                    creationInfo.isProjectAdmin = true;

                    SerializedProject sp;
                    try (Transaction t = transactionService.beginRead()) {
                        sp = projectsService.getMandatory(projectKey);
                    }
                    // Without bundle container settings, a new PythonEnvsBehavior and an empty
                    // remapping list are reported instead of nulls.
                    if (sp.bundleContainerSettings == null) {
                        creationInfo.codeEnvsBehavior = new BundleContainerSettings.PythonEnvsBehavior();
                        creationInfo.connectionRemappings = new ArrayList<>();
                    } else {
                        creationInfo.codeEnvsBehavior = sp.bundleContainerSettings.codeEnvsBehavior;
                        creationInfo.connectionRemappings = sp.bundleContainerSettings.remapping.connections;
                    }
                }

                List<Scenario> scenarios = null;
                try (Transaction t = transactionService.beginRead()) {
                    // A caller with some access but not READ_CONF throws here. The catch then sets
                    // errorMessage on an entry that already has projectExists and bundle fields
                    // set.
                    permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                    creationInfo.localVariables = VariablesService.readLocalUnresolvedProjectVariables(projectKey, t).local;
                    scenarios = scenariosService.list(projectKey);
                }

                creationInfo.monitoring = new ProjectDeploymentHeavyStatus.ProjectDeployerScenarioMonitoring();
                // hasScenarios is set on the first iteration, so an empty scenario list leaves
                // both monitoring flags at their defaults.
                for (Scenario s : scenarios) {
                    creationInfo.monitoring.hasScenarios = true;
                    // A scenario counts as active only if it is enabled and has at least one
                    // enabled trigger. Only such scenarios have their last runs fetched, with
                    // getLastRuns called with 1, and added to the monitoring outcomes.
                    boolean scenarioIsActive = s.active && s.getTriggers().stream().anyMatch(trigger -> trigger.active);
                    if (scenarioIsActive) {
                        creationInfo.monitoring.hasActiveScenarios = true;
                        final List<ScenarioRun> scenarioRuns = scenariosService.getLastRuns(s, 1, false, true);
                        for (ScenarioRun scenarioRun : scenarioRuns) {
                            creationInfo.monitoring.addScenarioOutcome(scenarioRun);
                        }
                    }
                    // The enabled flag of every scenario is recorded, active or not, keyed by
                    // scenario id.
                    creationInfo.scenarioActiveState.put(s.id, s.active);
                }
            } catch (Exception e) {
                // Any failure for this project, including permission errors, is flattened with its
                // causes into the entry's errorMessage.
                creationInfo.errorMessage = ExceptionUtils.getMessageWithCauses(e);
            }
        }

        writeJSON(resp, creationInfoMap);
    }

    // Returns false only for a DSSAuthCtx authenticated by a configurable API key whose createdBy
    // equals "cli-dsscli". Every other context, including non-DSS contexts, tickets, other keys
    // and keys with a null createdBy, returns true, so restrictions apply.
    private static boolean shouldApplyDataExportRestrictions(AuthCtx authCtx) {
        if(authCtx instanceof DSSAuthCtx) {
            DSSAuthCtx dssAuthCtx =(DSSAuthCtx) authCtx;
            if(dssAuthCtx.isConfigurableAPIKey()) {
                return !"cli-dsscli".equals(dssAuthCtx.getAsConfigurableAPIKey().createdBy);
            }
        }
        return true;
    }
}
