/*
 * Serves the public REST endpoints under /publicapi/projects. They list, create, configure,
 * export, duplicate, import and delete projects, and they also return per-project data such as
 * tags, timeline, interest counts and data-quality status. Each handler resolves the caller's auth
 * context from the request and checks a global, project or project-folder privilege through the
 * permissions service before it reads or writes project state. Reads run inside a read transaction
 * from the transaction service. Edits open a write transaction as the logged-in user and commit it
 * with a message once the change is made. Heavier work such as dataset renaming, export,
 * duplication, import and git push is handed to other services, mostly after the checking
 * transaction has closed.
 */
package com.daltetra.dip.server.api.projects;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.apideployer.datamodel.actual.ProjectDeploymentHeavyStatus;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.ObjectCompleteMetadata;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsSynchronizer;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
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
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetRenameService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.dataquality.DataQualitySummaryService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.google.api.client.util.Preconditions;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = "/publicapi/projects")
public class PublicAPIProjectsController extends PublicAPIControllerBase {

    /**
     * Wire shape for the settings endpoints. getSettings copies these fields out of the stored
     * project, and saveSettings copies every one of them back. A field left null in a PUT body
     * therefore overwrites the stored value with null. The one exception is projectAppType, which
     * is applied only when it is non-null.
     */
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
        public SerializedProject.ProjectAppType projectAppType;
    }

    /**
     * Request body shared by the dataset and recipe rename actions: oldName selects the existing
     * object and newName is the name it receives.
     */
    public static class RenameObjectAction {
        public String oldName;
        public String newName;
    }

    /**
     * Body of the heavy-status listing. Each key in projectKeys gets its own entry in the response
     * map, whether or not the project exists or is accessible.
     */
    public static class HeavyStatusRequest {
        List<String> projectKeys;
    }

    /**
     * Resolves the caller's auth context from the request; handlers use either getTicketOrKey or
     * getTicketOrKey_NT.
     */
    @Autowired private MetaAuthService authService;
    /**
     * All access checks go through this service. The check* methods are used as guards, so a
     * handler reaches its protected work only once they return; hasAnyProjectAccess instead
     * returns a boolean that callers branch on.
     */
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ProjectsService projectsService;
    /**
     * Used only by create, to add a version tag to the new project after its creation transaction
     * has closed.
     */
    @Autowired private ProjectsJGitService projectsGitService;
    @Autowired private TransactionService transactionService;
    @Autowired private VariablesService variablesService;
    @Autowired private TaggingService taggingService;
    /**
     * Used only by pushToGitRemote; it has the same type as projectsGitService.
     */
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
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private DatasetRenameService datasetRenameService;
    @Autowired private RecipeSaveService recipeSaveService;
    @Autowired private DataQualitySummaryService dataQualitySummaryService;
    @Autowired private ReadOnlyJobsInternalDB readOnlyJobsInternalDB;
    /**
     * Does the actual duplication and import work. This controller only checks permissions, sets
     * up progress tracking, emits audit events and writes the returned result.
     */
    @Autowired private ProjectImportExportController internalController;



    /**
     * Lists every project the caller can reach, optionally narrowed by tags. Each key from
     * listKeys is kept only when hasAnyProjectAccess passes, so projects the caller cannot see are
     * silently left out instead of raising an error.
     */
    @AuditedCall({"msgType", "projects-list"})
    @RequestMapping(value = "/", method=RequestMethod.GET)
    public @ResponseBody List<ProjectsService.UIProject> list(HttpServletRequest req, @RequestParam(value="tags", required=false) String[] tagList) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Only evaluated when the JVM runs with assertions enabled; otherwise a null context
            // goes straight to hasAnyProjectAccess.
            assert authCtx != null;
            List<ProjectsService.UIProject> projects = new ArrayList<>();
            for (String projectKey : projectsService.listKeys()) {
                if (permissionsService.hasAnyProjectAccess(authCtx, projectKey)) {
                    projects.add(projectsService.getSummary(authCtx, projectKey));
                }
            }
            // A missing or empty tags parameter returns all accessible projects. With tags the
            // filter is an OR: tags=a&tags=b keeps a project tagged only "b" and drops one with
            // neither tag.
            if (tagList != null && tagList.length > 0) {
                List<ProjectsService.UIProject> unfiltered = projects;
                projects = new ArrayList<>();
                for (ProjectsService.UIProject p :  unfiltered) {
                    for (String tag : tagList) {
                        if (p.tags.contains(tag)) {
                            projects.add(p);
                            // Stops at the first matching tag, so a project carrying both
                            // requested tags is added once, not twice.
                            break;
                        }
                    }
                }
            }
            return projects;
        }
    }

    /**
     * Creates a project from the posted SerializedProject. Custom-field defaults are filled in
     * first. Then projectKey, name and owner must be non-blank, and every permission item must be
     * well formed. All of this runs before the caller is authenticated and before any transaction
     * opens.
     */
    @AuditInline
    @RequestMapping(value = "/", method=RequestMethod.POST)
    public @ResponseBody ResponseMessage create(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required=false) String projectFolderId, @RequestBody SerializedProject project) throws Exception {
        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(project);
        require(StringUtils.isNotBlank(project.projectKey), "Required field 'projectKey' is missing.");
        require(ProjectsService.isValidProjectKey(project.projectKey), "Field 'projectKey' contains invalid character");
        require(StringUtils.isNotBlank(project.name), "Required field 'name' is missing.");
        require(StringUtils.isNotBlank(project.owner), "Required field 'owner' is missing.");
        // Rejects permission items that do not name exactly one of group, user or
        // pendingUserEmail; see checkPermissionsAreValid.
        checkPermissionsAreValid(project.permissions);
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // A caller authenticated by a project-scoped configurable API key is refused even if
            // its permissions would allow creation. Every other caller needs mayCreateProjects.
            if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT || !authCtx.getPermissions().mayCreateProjects()) {
                throw new SecurityException("You may not create new projects");
            }
            // An existing project with the same key makes the request fail as malformed, so create
            // never overwrites a project.
            if (projectsService.getOrNullUnsafe(project.projectKey) != null) {
                throw new DKUControllerBase.MalformedRequestException("Project " + project.projectKey + " already exists");
            }
            // Whatever permissionsVersion the client sent is replaced with V2 before the project
            // is stored.
            project.permissionsVersion = SerializedProject.PermissionsVersion.V2;
            projectsService.create(project, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN, projectFolderId);
            t.commit("Created project " + project.projectKey);
            // Emitted after the commit but still inside the try block.
            auditTrailService.generic("project-create").with("projectKey", project.projectKey).emit();
        }
        // Runs only after the write transaction has been closed; the handler does not inspect its
        // outcome before answering.
        projectsGitService.addProjectVersionTag_NT(authCtx, project.projectKey);
        return new ResponseMessage("Created project " + project.projectKey);
    }

    /**
     * Any level of access to the project is enough here, while reading the full settings requires
     * ADMIN.
     */
    @AuditedCall({"msgType", "project-get-summary", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}", method= RequestMethod.GET)
    public @ResponseBody ProjectsService.UIProject getSummary(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            assert authCtx != null;
            permissionsService.checkAnyProjectAccess(authCtx, projectKey);
            return projectsService.getSummary(authCtx, projectKey);
        }
    }

    /**
     * Requires the project ADMIN privilege. It builds an APIProjectSettings from the stored
     * project, so only those eleven fields are returned and owner or permissions are left out.
     */
    @AuditedCall({"msgType", "project-get-settings", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/settings", method= RequestMethod.GET)
    public void getSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            SerializedProject project = projectsService.getMandatory(projectKey);
            APIProjectSettings ret = new APIProjectSettings();
            ret.projectStatus = project.projectStatus;
            ret.imgColor = project.imgColor;
            ret.imgPattern = project.imgPattern;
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

    /**
     * Validates the new name's syntax before authentication. It then checks the privilege and name
     * conflicts inside a read transaction, and performs the rename after that transaction closes.
     */
    @AuditedCall({"msgType", "project-rename-dataset", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/actions/renameDataset", method= RequestMethod.POST)
    public void renameDataset(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestBody RenameObjectAction renameAction) throws Exception {
        DatasetUtils.checkName(renameAction.newName);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        Dataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, renameAction.oldName);
            // The case-insensitive existence check is skipped when the two names differ only in
            // case. Renaming "sales" to "Sales" would otherwise find the dataset itself and be
            // refused.
            if (!renameAction.oldName.equalsIgnoreCase(renameAction.newName)
                && datasetsDAO.datasetExistsCaseInsensitive(projectKey, renameAction.newName)) {
                throw ErrorContext.iaef("Dataset '%s' already exists", renameAction.newName);
            }
            // A streaming endpoint already using the new name blocks the rename as well.
            if (streamingEndpointsDAO.exists(projectKey, renameAction.newName)) {
                throw ErrorContext.iaef("Name %s is already used by a streaming endpoint", renameAction.newName);
            }
        }
        // The impact is computed from the dataset loaded above and then handed to performRenaming
        // together with the new name.
        DatasetRenameService.RenamingImpact impact = datasetRenameService.computeRenamingImpact(dataset);
        datasetRenameService.performRenaming(authCtx, dataset, renameAction.newName, impact);
    }

    /**
     * Checks WRITE_CONF and renames the recipe inside one write transaction. The commit happens
     * only after recipeSaveService.rename returns.
     */
    @AuditedCall({"msgType", "project-rename-recipe", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/actions/renameRecipe", method= RequestMethod.POST)
    public void renameRecipe(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestBody RenameObjectAction renameAction) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Logged before the privilege check, so refused attempts are logged too.
            logger.info("Rename recipe: " + renameAction.oldName + " -> " + renameAction.newName);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            recipeSaveService.rename(t, projectKey, renameAction.oldName, renameAction.newName);
            t.commit("Renamed recipe " + renameAction.oldName + " to " + renameAction.newName);
        }
    }

    /**
     * Replaces the project's settings with the PUT body; requires ADMIN on the project.
     */
    @AuditedCall({"msgType", "project-save-settings", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/settings", method= RequestMethod.PUT)
    public void saveSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The body is parsed before the caller is authenticated, so a malformed body fails before
        // any permission check.
        APIProjectSettings aps = getRequestBodyAs(req, APIProjectSettings.class);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            SerializedProject project = projectsService.getMandatory(projectKey);
            // Must be evaluated before exposedObjects is overwritten below; after that both sides
            // would be the same value and every save would look settings-only. Unchanged exposed
            // objects give LOCAL_SETTINGS_ONLY; any difference gives
            // LOCAL_SETTINGS_AND_EXPOSED_ONLY.
            TaggableObjectChangedEvent.ProjectEditSubtype editType = (project.exposedObjects.equals(aps.exposedObjects)) ?
                    TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY : TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY;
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
            // A null projectAppType leaves the type untouched. REGULAR to APP_TEMPLATE runs
            // appTemplatify_T, and any non-REGULAR type to REGULAR runs unAppTemplatify_T. Other
            // changes, such as APP_TEMPLATE to APP_INSTANCE, only set the field.
            if (aps.projectAppType != null) {
                if (project.projectAppType == SerializedProject.ProjectAppType.REGULAR
                        && aps.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE) {
                    appsService.appTemplatify_T(project);
                } else if (project.projectAppType != SerializedProject.ProjectAppType.REGULAR
                        && aps.projectAppType == SerializedProject.ProjectAppType.REGULAR) {
                    appsService.unAppTemplatify_T(project);
                }
                project.projectAppType = aps.projectAppType;
            }
            // Saved with the edit subtype computed above, then committed with a per-project
            // message.
            projectsService.save(project, editType);
            t.commit("Updated project settings for " + projectKey);
        }
    }

    /**
     * Adds exposed objects from a JSON list in the body.
     */
    @AuditedCall({"msgType", "project-save-settings", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/expose", method= RequestMethod.PUT)
    public void addExpositionRules(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        List<ExposedObject> objectsToExpose = getRequestBodyAs(req, new TypeToken<List<ExposedObject>>() {});
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Each rule's targetProject needs WRITE_CONF as well as the source project. All checks
            // complete before addExposedObject runs, so one refused target means no object is
            // added.
            for (ExposedObject exposedObject : objectsToExpose) {
                for (ExposedObject.Rule rule : exposedObject.rules) {
                    permissionsService.checkProjectPrivileges(authCtx, rule.targetProject, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                }
            }
            exposedObjectsService.addExposedObject(projectKey, objectsToExpose);
            t.commit("Updated project object expositions for " + projectKey);
        }
    }

    /**
     * The body is a list of project keys whose expositions are removed. Only WRITE_CONF on the
     * source project is checked.
     */
    @AuditedCall({"msgType", "project-save-settings", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/unexpose-to-projects", method= RequestMethod.PUT)
    public void removeExpositionRules(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        List<String> unexposedProjects = getRequestBodyAs(req, new TypeToken<List<String>>() {});
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            exposedObjectsService.unshare(projectKey, unexposedProjects);
            t.commit("Updated project object expositions for " + projectKey);
        }
    }

    /**
     * Needs READ_CONF. The static ProjectsService.getMetadata builds the metadata from the project
     * loaded with getMandatoryUnsafe.
     */
    @AuditedCall({"msgType", "project-get-meta", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/metadata", method= RequestMethod.GET)
    public @ResponseBody ObjectCompleteMetadata getMetadata(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            return ProjectsService.getMetadata(project);
        }
    }

    /**
     * Needs ADMIN. The body is applied with the static setMetadata and saved as a SUMMARY_ONLY
     * edit.
     */
    @AuditedCall({"msgType", "project-save-meta", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/metadata", method= RequestMethod.PUT)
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

    /**
     * Needs ADMIN. It returns owner, permission items, additional dashboard users and dashboard
     * authorizations wrapped in a ProjectPermissions.
     */
    @AuditedCall({"msgType", "project-get-permissions", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/permissions", method= RequestMethod.GET)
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

    /**
     * Replaces owner and permissions with the PUT body. Items are validated before authentication,
     * then ADMIN is required on the project.
     */
    @AuditInline
    @RequestMapping(value = "/{projectKey}/permissions", method= RequestMethod.PUT)
    @SuppressWarnings("serial")
    public void setPermissions(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        ProjectPermissions projectPerms = getRequestBodyAs(req, ProjectPermissions.class);
        checkPermissionsAreValid(projectPerms.permissions);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            SerializedProject project = projectsService.getMandatory(projectKey);
            // The watcher is started before any field changes and stopped right after the save, so
            // it spans exactly the permission edit. It stops before the commit.
            PermissionsWatcher pw = permissionsWatchersService.startProjectWatch(projectKey);
            project.owner = projectPerms.owner;
            project.permissions = projectPerms.permissions;
            project.additionalDashboardUsers = projectPerms.additionalDashboardUsers;
            project.dashboardAuthorizations = projectPerms.dashboardAuthorizations;
            projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);
            pw.stop();
            t.commit("Modified project permissions for " + projectKey);
            // The audit event carries the whole new permission body as JSON and is emitted after
            // the commit.
            auditTrailService.generic("project-save-permissions")
                .with("projectKey", projectKey)
                .with("newPermissions", JSON.toJsonObject(projectPerms))
                .emit();
        }
    }

    /**
     * Needs READ_CONF. It returns the stored local variables without resolving them, read through
     * the open transaction.
     */
    @AuditedCall({"msgType", "project-get-variables", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/variables", method=RequestMethod.GET)
    public void getProjectVariables(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            VariablesService.ProjectVariables pv = VariablesService.readLocalUnresolvedProjectVariables(projectKey, t);
            writeJSON(resp, pv);
        }
    }

    /**
     * Needs READ_CONF. It resolves variables through a VariablesContext; typed=true, the default,
     * returns getAllVariablesTyped and typed=false returns getAllVariables.
     */
    @AuditedCall({"msgType", "project-get-variables", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/variables-resolved", method=RequestMethod.GET)
    public void getProjectVariablesResolved(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam(required=false, defaultValue = "true") boolean typed) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            VariablesContext context = variablesService.getContext(projectKey);
            writeJSON(resp, typed ? context.getAllVariablesTyped() : context.getAllVariables());
        }
    }

    /**
     * Needs WRITE_CONF. The parsed body is handed to writeLocalProjectVariables with the open
     * write transaction.
     */
    @AuditedCall({"msgType", "project-save-variables", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/variables", method=RequestMethod.PUT)
    @SuppressWarnings("serial")
    public void setGlobalVariables(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        VariablesService.ProjectVariables pv = getRequestBodyAs(req, VariablesService.ProjectVariables.class);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            VariablesService.writeLocalProjectVariables(projectKey, t, pv, true);
        }
    }

    /**
     * Requires whatever privilege minimumPermissionForEditingAppDesigner returns.
     */
    @AuditedCall({"msgType", "project-manifest-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/app-manifest", method= RequestMethod.GET)
    public @ResponseBody AppManifest getAppManifest(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, AppsService.minimumPermissionForEditingAppDesigner());
            SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
            // The manifest source depends on the app type: an instance reads its instance manifest
            // and a template reads its template manifest. A REGULAR project gets an
            // IllegalArgumentException.
            if (sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                return appsService.getAppInstanceManifestForProject_T(authCtx, projectKey);
            } else if(sp.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE) {
                return appsService.getAppTemplateManifestForProject_T(projectKey);
            } else {
                throw new IllegalArgumentException("Project " + projectKey + " is neither an app template nor an app instance");
            }
        }
    }

    /**
     * Same privilege as reading; the manifest is written through saveAppTemplateManifestForProject
     * and then committed.
     */
    @AuditedCall({"msgType", "project-manifest-save", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/app-manifest", method= RequestMethod.PUT)
    public void saveAppManifest(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestBody AppManifest appManifest) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, AppsService.minimumPermissionForEditingAppDesigner());
            appsService.saveAppTemplateManifestForProject(projectKey, appManifest);
            t.commit("Saved app manifest for project " + projectKey);
        }
    }

    /**
     * The {projectKey:.+} pattern keeps any dots in the path segment as part of projectKey.
     */
    @AuditedCall({"msgType", "project-delete", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey:.+}", method=RequestMethod.DELETE)
    public void deleteProject(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @RequestParam(defaultValue = "false") boolean clearManagedDatasets,
            @RequestParam(defaultValue = "false") boolean clearOutputManagedFolders,
            @RequestParam(defaultValue = "true") boolean clearJobAndScenarioLogs
        ) throws Exception {

        // These extra request parameters can only switch the clear flags on. dropData=true with
        // clearManagedDatasets=false still clears managed datasets, and neither parameter can turn
        // a flag off.
        if (ServletRequestUtils.getBooleanParameter(req, "dropData", false)) {
            clearManagedDatasets = true;
        }
        if (ServletRequestUtils.getBooleanParameter(req, "dropManagedFoldersOutputOfRecipe", false)) {
            clearOutputManagedFolders = true;
        }

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Passes the caller's context and the three resolved flags to projectDeletionAttempt;
        // nothing is written to the response.
        projectsService.projectDeletionAttempt(authCtx, projectKey, clearManagedDatasets, clearOutputManagedFolders, clearJobAndScenarioLogs);
    }


    /**
     * Exports through query flags. Uploads and saved models default to on and every other part to
     * off. exportAllManagedFolders maps to options.exportManagedFolders and
     * exportAllRetrievableKnowledge to options.exportKnowledgeBanks.
     */
    @AuditedCall({"msgType", "project-export", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/export", method=RequestMethod.GET)
    public void exportProject(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
            @RequestParam(defaultValue = "true") boolean exportUploads,
            @RequestParam(defaultValue = "false") boolean exportManagedFS,
            @RequestParam(defaultValue = "false") boolean exportAnalysisModels,
            @RequestParam(defaultValue = "true") boolean exportSavedModels,
            @RequestParam(defaultValue = "false") boolean exportProjectResources,
            @RequestParam(defaultValue = "false") boolean exportAllInputDatasets,
            @RequestParam(defaultValue = "false") boolean exportAllDatasets,
            @RequestParam(defaultValue = "false") boolean exportAllInputManagedFolders,
            @RequestParam(defaultValue = "false") boolean exportAllManagedFolders,
            @RequestParam(defaultValue = "false") boolean exportAllRetrievableKnowledge) throws Exception {
        AuthCtx authCtx = null;
        // The auth context is resolved and checked inside a short read transaction; the export
        // itself runs after it closes.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkCanExportAndManageBundles(authCtx, projectKey);
        }

        // A 16-character generated id that, together with the project key, names the temporary
        // export file through exportFile.
        String exportId = SecretKeyGenerator.generate(16);
        ProjectExportOptions options = new ProjectExportOptions();
        options.exportUploads = exportUploads;
        options.exportManagedFS = exportManagedFS;
        options.exportAllInputDatasets = exportAllInputDatasets;
        options.exportAllDatasets = exportAllDatasets;
        options.exportAllInputManagedFolders = exportAllInputManagedFolders;
        options.exportManagedFolders = exportAllManagedFolders;
        options.exportAnalysisModels = exportAnalysisModels;
        options.exportSavedModels = exportSavedModels;
        options.exportProjectResources = exportProjectResources;
        options.exportKnowledgeBanks = exportAllRetrievableKnowledge;

        File tmpFile = ProjectImportExportController.exportFile(projectKey, exportId);
        DKUFileUtils.mkdirsParent(tmpFile); // Make sure parent directory of the file exists before actually creating the file
        ProjectExporter peo = new ProjectExporter(authCtx, options, projectKey, tmpFile);
        // The exporter receives the restriction flag from shouldApplyDataExportRestrictions.
        peo.export(shouldApplyDataExportRestrictions(authCtx));

        // The same projectKey and exportId locate the file the exporter just wrote.
        ProjectImportExportController.sendExportDataAndDelete(resp, projectKey, exportId);
    }

    /**
     * Same as the GET export, but the options come from the JSON body instead of query flags.
     */
    @AuditedCall({"msgType", "project-export", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/export", method=RequestMethod.POST)
    public void exportProject2(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkCanExportAndManageBundles(authCtx, projectKey);
        }

        String exportId = SecretKeyGenerator.generate(16);
        ProjectExportOptions options = getRequestBodyAs(req, ProjectExportOptions.class);

        File tmpFile = ProjectImportExportController.exportFile(projectKey, exportId);
        DKUFileUtils.mkdirsParent(tmpFile); // Make sure parent directory of the file exists before actually creating the file
        // Progress tracking is initialised before the state is pushed. The try-with-resources
        // closes that state once the export returns or throws.
        FutureProgress.init();
        try (FutureProgress.AutocloseableFutureProgressState fut = FutureProgress.pushAutoCloseableState("Building export", 16.0, FutureProgressState.StateUnit.NONE)) {
            ProjectExporter peo = new ProjectExporter(authCtx, options, projectKey, tmpFile);
            peo.export(shouldApplyDataExportRestrictions(authCtx));
        }

        ProjectImportExportController.sendExportDataAndDelete(resp, projectKey, exportId);
    }


    /**
     * Duplicates a project under a new key. The source needs the export-and-bundle privilege, the
     * caller needs the same create rights as create, and the target folder needs WRITE_CONTENTS.
     */
    @SuppressWarnings("unchecked")
    @AuditedCall({"msgType", "project-duplicate", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/duplicate", method=RequestMethod.POST)
    public void duplicateProject(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        String duplicationId = SecretKeyGenerator.generate(16);
        ProjectDuplicateOptions duplicateOptions = getRequestBodyAs(req, ProjectDuplicateOptions.class);
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkCanExportAndManageBundles(authCtx, projectKey);
            // Project-scoped configurable API keys are refused, just as in create.
            if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT || !authCtx.getPermissions().mayCreateProjects()) {
                throw new SecurityException("You may not create new projects");
            }
            // The target key must be unused; an existing project makes the request fail as
            // malformed.
            if (projectsService.getOrNullUnsafe(duplicateOptions.targetProjectKey) != null) {
                throw new DKUControllerBase.MalformedRequestException("Project " + duplicateOptions.targetProjectKey + " already exists");
            }
            // The privilege is checked on the folder returned by getProjectFolderIdOrRoot, not
            // directly on the id the client sent.
            String targetProjectFolderId = projectFoldersService.getProjectFolderIdOrRoot(duplicateOptions.targetProjectFolderId);
            permissionsService.checkProjectFolderPrivilege(authCtx, targetProjectFolderId, Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS);
        }
        // The option checks run after the write transaction has closed, before progress tracking
        // starts.
        internalController.duplicationOptionsChecks(duplicateOptions);
        FutureProgress.init();
        try (FutureProgress.AutocloseableFutureProgressState fps = FutureProgress.pushAutoCloseableState("Duplicating")) {
            ProjectImportExportController.ProjectDuplicateResult pdr = internalController.processDuplicate(projectKey, authCtx, duplicationId, duplicateOptions);
            // The audit event records both the source and the target key. The result from
            // processDuplicate is then written as JSON.
            auditTrailService.generic("project-duplicate")
                    .with("projectKey", projectKey)
                    .with("targetProjectKey", duplicateOptions.targetProjectKey)
                    .emit();
            writeJSON(resp, pdr);
        }
    }

    /**
     * The first of the two import steps. Only mayCreateProjects is checked here.
     */
    @AuditInline
    @RequestMapping(value = "/import/upload", method=RequestMethod.POST)
    public void uploadForImport(HttpServletRequest req, HttpServletResponse resp, @RequestParam("file") MultipartFile filePart) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            if (!authCtx.getPermissions().mayCreateProjects()) {
                throw new SecurityException("You may not create new projects");
            }
        }
        // The generated importId is returned as an Id. The client passes it in the path of the
        // process endpoint to refer to this upload.
        String importId = SecretKeyGenerator.generate(16);
        logger.info("Uploading archive " + filePart.getOriginalFilename());
        auditTrailService.generic("project-import-prepare").with("importId", importId).emit();
        // The uploaded archive stream is unzipped under importId, after the audit event has been
        // emitted.
        ProjectImportExportController.unzipImportUploadStream(importId, filePart.getInputStream());
        writeJSON(resp, new Id(importId));
    }

    /**
     * The second import step. The settings body is parsed before authentication, and the same
     * mayCreateProjects check as the upload applies.
     */
    @AuditInline
    @RequestMapping(value = "/import/{importId}/process", method=RequestMethod.POST)
    public void processImport(HttpServletRequest req, HttpServletResponse resp, @PathVariable String importId) throws Exception {
        ProjectImporter.ProjectImportSettings pis = getRequestBodyAs(req, ProjectImporter.ProjectImportSettings.class);
        DSSAuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            if (!authCtx.getPermissions().mayCreateProjects()) {
                throw new SecurityException("You may not create new projects");
            }
        }
        FutureProgress.init();
        try (FutureProgress.AutocloseableFutureProgressState fps = FutureProgress.pushAutoCloseableState("Importing")) {
            // result.usedProjectKey is recorded in the audit event with the importId, then the
            // whole result is written as JSON.
            ProjectImporter.ProjectImportResult result = internalController.processImport(authCtx, importId, pis);
            auditTrailService.generic("project-import")
                .with("importId", importId)
                .with("projectKey", result.usedProjectKey)
                .emit();
            writeJSON(resp, result);
        }
    }

    /**
     * Needs ADMIN and a non-empty remote. Validate.notEmpty throws IllegalArgumentException for a
     * null or empty string. The push runs after the read transaction closes.
     */
    @Deprecated
    @AuditedCall({"msgType", "project-push-remote", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/actions/push-to-git-remote", method=RequestMethod.POST)
    public void pushToGitRemote(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                                @RequestParam String remote) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            Validate.notEmpty(remote);
        }
        gitAccessService.pushToRemote(authCtx, projectKey, remote);
    }

    /**
     * Needs ADMIN. A missing project is reported as a malformed request. The synchroniser is
     * started after the transaction closes, and its return value is written as JSON.
     */
    @AuditedCall({"msgType", "project-sync-acls", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/actions/sync", method=RequestMethod.POST)
    public void syncAcls(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            SerializedProject project = projectsService.getOrNull(projectKey);
            if (project == null) {
                throw new DKUControllerBase.MalformedRequestException("Project " + projectKey + " does not exist");
            }
        }
        HDFSPermissionsSynchronizer sync = new HDFSPermissionsSynchronizer();
        writeJSON(resp, sync.startSetPermissionsOnProjectDatasets_NT(authCtx, projectKey));
    }

    /**
     * Needs READ_CONF; writes the project's tags as listed by the tagging service.
     */
    @AuditedCall({"msgType", "project-get-tags", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/tags", method=RequestMethod.GET)
    public void listTags(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            writeJSON(resp, taggingService.listTags(projectKey));
        }
    }

    /**
     * Needs WRITE_CONF. The parsed TagsFile is stored with a null third argument and then
     * committed.
     */
    @AuditedCall({"msgType", "project-set-tags", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/tags", method=RequestMethod.PUT)
    public void setTags(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        TaggingService.TagsFile tagFile = getRequestBodyAs(req, TaggingService.TagsFile.class);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            taggingService.setTags(projectKey, tagFile, null);
            t.commit("Edited tags list for project " + projectKey);
        }
    }

    /**
     * The privilege is checked in a read transaction, and the timeline is fetched after that
     * transaction closes. It passes 0 and itemCount, which defaults to 100.
     */
    @RequestMapping(value = "/{projectKey}/timeline", method = RequestMethod.GET)
    @AuditedCall({"msgType", "project-get-timeline-description", "projectKey", "${projectKey}"})
    public @ResponseBody TimelinesService.TimelineWithVersioning getTimeline(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam(defaultValue="100") int itemCount) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return timelinesService.getProjectTimeline_NT(projectKey, 0, itemCount);
    }

    /**
     * Any project access is enough. Only two numbers leave the interest summary, for example
     * {"starCount":3,"watchCount":1}.
     */
    @AuditedCall({"msgType", "project-get-interest", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/interest", method= RequestMethod.GET)
    public void getInterest(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {

        AuthCtx authCtx = null;
        InterestsInternalDB.Interest summary = null;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            assert authCtx != null;
            permissionsService.checkAnyProjectAccess(authCtx, projectKey);
        }

        // Runs outside the read transaction, once the access check has passed.
        summary = interestsService.getObjectAndUserInterest_noFail(authCtx, ITaggingService.TaggableType.PROJECT, projectKey, projectKey);

        int starCount = summary.nbStarred;
        int watchCount = summary.nbWatching;
        JsonObject interest = new JsonObject();
        interest.addProperty("starCount", starCount);
        interest.addProperty("watchCount", watchCount);

        writeJSON(resp, interest);
    }

    /**
     * Maps each dataset id to the outcome of its latest recorded data-quality point. The map is
     * empty when no dataset qualifies.
     */
    @AuditedCall({"msgType", "project-data-quality-current-status", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/data-quality/status", method= RequestMethod.GET)
    public @ResponseBody Map<String, AbstractCheckContext.CheckOutcome> getProjectDataQualityDatasetSummary(HttpServletRequest req, @PathVariable String projectKey, @RequestParam(defaultValue="false") boolean onlyMonitored) throws Exception {
    	Map<String, AbstractCheckContext.CheckOutcome> result = new HashMap<String, AbstractCheckContext.CheckOutcome>();

		List<SerializedDataset> datasetsWithValidRuleset;
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			List<SerializedDataset> sds = datasetsDAO.listUnsafe(projectKey);
			// Only the values of the filtered map are kept, as the datasets whose ruleset the
			// summary service accepts.
			datasetsWithValidRuleset = new ArrayList<SerializedDataset>(dataQualitySummaryService.filterDatasetsWithValidRuleset(sds).values());
		}

		// One lookup for the whole project, made after the read transaction has closed.
		Map<String, ReadOnlyJobsInternalDB.DataQualityLastObjectPoint> mapDBObjectIdToLastObjectPoint = readOnlyJobsInternalDB.getLastDataQualityObjectStatusesForProject(projectKey);

		for (SerializedDataset sd : datasetsWithValidRuleset) {
			// With onlyMonitored=true, datasets whose ruleset has monitor=false are skipped.
			if (onlyMonitored && !sd.getDataQualityRuleSet().monitor) {
				continue;
			}
			// A dataset with no recorded point is left out of the result instead of being mapped
			// to null.
			if (!mapDBObjectIdToLastObjectPoint.containsKey(sd.getId())) {
				continue;
			}
			result.put(sd.getId(), mapDBObjectIdToLastObjectPoint.get(sd.getId()).last.getOutcome());
		}

    	return result;
    }

    /**
     * Returns the project's daily data-quality history between two timestamps in milliseconds.
     */
    @AuditedCall({"msgType", "projet-data-quality-timeline", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/data-quality/timeline", method= RequestMethod.GET)
    public @ResponseBody List<DataQualitySummaryService.DataQualityDailyProjectStatusAPI> getProjectDataQualityTimeline(HttpServletRequest req, @PathVariable String projectKey,
			@RequestParam(required=false, defaultValue="-1") long minTimestamp,
			@RequestParam(required=false, defaultValue="-1") long maxTimestamp
    ) throws Exception {

        // -1 means not set. With both omitted the window is the 14 days ending now. With only
        // maxTimestamp=T it runs from T minus 14 days, roughly 1,209,600,000 ms, up to T.
        long endDay = (maxTimestamp != -1) ? maxTimestamp : System.currentTimeMillis();
        long startDay = (minTimestamp != -1) ? minTimestamp : new DateTime(endDay).minusDays(14).getMillis();

        // A minTimestamp later than the effective end fails here. So does a start below zero, for
        // example maxTimestamp=1000 with minTimestamp omitted, which gives roughly 1000 -
        // 1,209,600,000.
        Preconditions.checkArgument(startDay <= endDay, "minTimestamp should be less than maxTimestamp");
        Preconditions.checkArgument(startDay >= 0, "minTimestamp cannot be negative");

        List<SerializedDataset> sds;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sds = datasetsDAO.listUnsafe(projectKey);
        }

        // The history receives the full dataset list read above, not one pre-filtered by ruleset.
        return dataQualitySummaryService.getPublicAPIProjectHistoryBetweenDays(projectKey, startDay, endDay, sds);
    }

    /**
     * Builds a per-project status report for the requested keys, opening a separate short read
     * transaction for each read. One project's failure does not stop the others.
     */
    @AuditedCall({"msgType", "list-heavy-status"})
    @RequestMapping(value = "/heavy-status/list", method = RequestMethod.POST)
    public void listHeavyStatus(HttpServletRequest req, HttpServletResponse resp,
                                @RequestBody HeavyStatusRequest heavyStatusRequest) throws Exception{
        // The map returned to the client; an entry is added for a project before any of its checks
        // run.
        ProjectDeploymentHeavyStatus.ProjectDeploymentHeavyStatusCreationInfoMap creationInfoMap = new ProjectDeploymentHeavyStatus.ProjectDeploymentHeavyStatusCreationInfoMap();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        for (String projectKey : heavyStatusRequest.projectKeys) {
            ProjectDeploymentHeavyStatus.ProjectDeploymentHeavyStatusCreationInfo creationInfo = new ProjectDeploymentHeavyStatus.ProjectDeploymentHeavyStatusCreationInfo();
            // Inserting the entry first means unknown or inaccessible keys still appear in the
            // response, with projectExists left at its default.
            creationInfoMap.putHeavyStatusCreationInfo(projectKey, creationInfo);
            // Any exception for one project is stored as that entry's errorMessage and the loop
            // moves on; fields already filled before the failure stay set.
            try {
                ProjectsService.UIProject project;
                try (Transaction t = transactionService.beginRead()) {
                    project = projectsService.getSummaryOrNull(authCtx, projectKey);
                    if (project == null || !permissionsService.hasAnyProjectAccess(authCtx, projectKey)) {
                        // The continue leaves the try-with-resources, which closes the transaction
                        // before the next key is handled.
                        continue;
                    }
                }
                creationInfo.projectExists = true;
                // A project with no active bundle state reports a null activeBundleId.
                creationInfo.activeBundleId = project.activeBundleState == null ? null : project.activeBundleState.bundleId;
                creationInfo.disabledAutomaticTriggers = project.disableAutomaticTriggers;

                // Code-env behaviour and connection remappings are reported only when the summary
                // marks the caller as project admin.
                if (project.isProjectAdmin) {
                    creationInfo.isProjectAdmin = true;
                    SerializedProject sp;
                    try (Transaction t = transactionService.beginRead()) {
                        sp = projectsService.getMandatory(projectKey);
                    }
                    // Without bundleContainerSettings the admin still receives non-null values: a
                    // fresh PythonEnvsBehavior and an empty remapping list.
                    if (sp.bundleContainerSettings == null) {
                        creationInfo.codeEnvsBehavior = new BundleContainerSettings.PythonEnvsBehavior();
                        creationInfo.connectionRemappings = new ArrayList<>();
                    } else {
                        creationInfo.codeEnvsBehavior = sp.bundleContainerSettings.codeEnvsBehavior;
                        creationInfo.connectionRemappings = sp.bundleContainerSettings.remapping.connections;
                    }
                }

                List<Scenario> scenarios;
                try (Transaction t = transactionService.beginRead()) {
                    // Local variables and the scenario list are read together in one short
                    // transaction.
                    creationInfo.localVariables = VariablesService.readLocalUnresolvedProjectVariables(projectKey, t).local;
                    scenarios = scenariosService.listUnsafe(projectKey);
                }

                creationInfo.monitoring = new ProjectDeploymentHeavyStatus.ProjectDeployerScenarioMonitoring();
                // hasScenarios becomes true as soon as one scenario exists. Only active scenarios
                // have their last run fetched, with a limit of 1, and its outcome added.
                // scenarioActiveState records the active flag of every scenario, keyed by id.
                for (Scenario scenario : scenarios) {
                    creationInfo.monitoring.hasScenarios = true;
                    if (scenario.active) {
                        creationInfo.monitoring.hasActiveScenarios = true;
                        List<ScenarioRun> scenarioRuns = scenariosService.getLastRuns(scenario, 1, false, true);
                        for (ScenarioRun scenarioRun : scenarioRuns) {
                            creationInfo.monitoring.addScenarioOutcome(scenarioRun);
                        }
                    }
                    creationInfo.scenarioActiveState.put(scenario.id, scenario.active);
                }
            } catch (Exception e) {
                creationInfo.errorMessage = ExceptionUtils.getMessageWithCauses(e);
            }
        }
        writeJSON(resp, creationInfoMap);
    }

    /**
     * Validates permission items from create and setPermissions. Null items are skipped, and each
     * remaining item must name exactly one principal.
     */
    private void checkPermissionsAreValid(Iterable<SerializedProject.PermissionItem> permissions) {
        for (SerializedProject.PermissionItem permissionItem : permissions) {
            if (permissionItem == null) {
                continue;
            }
            String msg = "Need exactly one of these fields: 'group', 'user', 'pendingUserEmail'.";
            // A three-way XOR is true when one or all three fields are set, and the second clause
            // rejects the all-three case. Only group gives true^false^false and passes; group plus
            // pendingUserEmail gives false; all three gives true but fails the second clause.
            require(((permissionItem.group != null)
                     ^ (permissionItem.user != null)
                     ^ (permissionItem.pendingUserEmail != null))
                    && !(permissionItem.group != null && permissionItem.user != null), msg);
            if (permissionItem.group != null) {
                require(!permissionItem.group.isEmpty(), "Required field 'group' is empty.");
            } else if(permissionItem.user != null) {
                require(!permissionItem.user.isEmpty(), "Required field 'user' is empty.");
            } else {
                // The '@' must exist and must not be the first character: "a@b" passes, while "@b"
                // (index 0) and "ab" (index -1) fail.
                require(permissionItem.pendingUserEmail.indexOf('@') > 0, "Permission field 'pendingUserEmail' must be a valid email");
            }
        }
    }

    /**
     * Decides whether exports apply data export restrictions. It returns false only for a
     * DSSAuthCtx configurable API key whose createdBy equals the literal below. Every other
     * caller, including non-DSSAuthCtx contexts, gets true.
     */
    private static boolean shouldApplyDataExportRestrictions(AuthCtx authCtx) {
        if (authCtx instanceof DSSAuthCtx) {
            DSSAuthCtx dssAuthCtx = (DSSAuthCtx) authCtx;
            if (dssAuthCtx.isConfigurableAPIKey()) {
                return !"cli-dsscli".equals(dssAuthCtx.getAsConfigurableAPIKey().createdBy);
            }
        }
        return true;
    }

    /**
     * Shared logger for this controller, used by renameRecipe and uploadForImport.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.api.projects");
}
