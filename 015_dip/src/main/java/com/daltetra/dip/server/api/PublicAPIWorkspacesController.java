/*
 * Exposes workspace management over HTTP under /publicapi/workspaces: listing, creating, reading,
 * updating and deleting workspaces, managing the objects shared into them, and reading datasets
 * that a workspace references. Each handler first validates its path and body with require and
 * resolves the caller's auth context from the request. It then runs permission checks and loads
 * inside a transaction. Datastory work, dataset location lookup, streaming and the meanings
 * computation happen after that transaction closes, and mutations are applied in a separate write
 * transaction committed with a descriptive message. Settings travel in and out as
 * WorkspaceSettings through extractSettings and fromSettings, and the dataset endpoints resolve
 * their object through getWorkspaceObjectDatasetAndCheckRights.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.IWorkspacePermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils;
import com.daltetra.dip.server.services.DatasetStreamService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.RefreshTableService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesDAO;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Keeps no per-request state in fields: everything a handler needs comes from its arguments and
 * locals, and the fields hold only injected services.
 */
@Controller
@RequestMapping(value="/publicapi/workspaces")
public class PublicAPIWorkspacesController extends PublicAPIControllerBase {

    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private IWorkspacePermissionsService workspacePermissionsService;
    @Autowired private WorkspacesService workspacesService;
    @Autowired private WorkspacesDAO workspacesDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetStreamService datasetStreamService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private FutureService futureService;
    @Autowired private DataService dataService;
    @Autowired private NavigatorService navigatorService;
    @Autowired private RefreshTableService refreshTableService;
    /**
     * Source of the latest successful build that getDatasetInfo reports.
     */
    @Autowired private ReadOnlyJobsInternalDB jobsDBService;


    /**
     * Body of the meanings endpoint; getMeanings substitutes a default-constructed instance when
     * the body is absent, so any field may arrive unset.
     */
    public static class MeaningsRequest {
        /**
         * When set, buildShakerScript copies it into the script's exploration sampling selection;
         * when null the script keeps its default selection.
         */
        public DatasetSelectionToMemTable selection;
        /**
         * Boxed so JSON may send null; getMeanings compares it with Boolean.TRUE, so null and
         * false both turn the cache off.
         */
        public Boolean allowCache = false;
        /**
         * filters, requestedSampleId and nbCols are handed unchanged to
         * RefreshTableService.getMeaningsFuture.
         */
        public FilterRequest filters;
        public String requestedSampleId;
        public Integer nbCols;
        /**
         * getScriptOrigin accepts only empty, null or DATASET_EXPLORE in any letter case; empty
         * maps to a null origin and anything else is rejected.
         */
        public String origin;
    }

    /**
     * Response of getDatasetInfo, combining the dataset definition, where its data lives as seen
     * by the caller, and when it was last built successfully.
     */
    public static class WorkspaceDatasetInfo {

        /**
         * Carries only the end time of a build, so nothing else from the jobs database record
         * reaches the response.
         */
        public static class ObjectBuild {
            public long buildEndTime;

            public ObjectBuild(ReadOnlyJobsInternalDB.ObjectBuild lastBuild) {
                this.buildEndTime = lastBuild.buildEndTime;
            }
        }

        public String projectKey;
        public String name;
        public String type;
        public List<String> tags;
        public Schema schema;
        public String formatType;
        /**
         * connectionInfoType and connectionInfo come from the location lookup computed for the
         * calling user, not from the dataset definition.
         */
        public CodeBasedRecipeDatasetInfoHelper.LocationInfoType connectionInfoType;
        public Map<String, Object> connectionInfo;
        public boolean managed;
        public VersionTag versionTag;
        /**
         * Null when the jobs database reports no successful build for the dataset.
         */
        public ObjectBuild latestSuccessfulBuild;

        /**
         * Every field is read from the serialized dataset except the connection info, taken from
         * the location lookup, and versionTag, which the versioning data from the navigator may
         * replace.
         */
        public WorkspaceDatasetInfo(NavigatorService.DatasetFullInfo datasetFullInfo,
                                     CodeBasedRecipeDatasetInfoHelper.LocationInfo datasetLocationInfo,
                                     ReadOnlyJobsInternalDB.ObjectBuild latestSuccessfulBuild) {
            type = datasetFullInfo.dataset.type;
            formatType = datasetFullInfo.dataset.formatType;
            schema = datasetFullInfo.dataset.getSchema();
            tags = datasetFullInfo.dataset.tags;
            name = datasetFullInfo.dataset.name;
            projectKey = datasetFullInfo.dataset.projectKey;
            managed = datasetFullInfo.dataset.managed;
            connectionInfo = datasetLocationInfo.info;
            connectionInfoType = datasetLocationInfo.locationInfoType;
            versionTag = datasetFullInfo.dataset.versionTag;
            this.latestSuccessfulBuild = latestSuccessfulBuild != null ? new ObjectBuild(latestSuccessfulBuild) : null;

            // Take the most recent of the two versionTag
            long versionTagLastModifiedOn = versionTag != null ? datasetFullInfo.dataset.versionTag.getLastModifiedOn() : 0L;
            // A missing tag counts as modified at 0, so any positive versioning timestamp wins.
            // Example: a tag modified at 1000 with versionNumber 5, and versioning modified at
            // 2000 by login u, gives a new tag (u, 2000, 5); with no tag at all it becomes (u,
            // 2000, 1). Equal timestamps keep the original tag.
            if (datasetFullInfo.versioning.lastModifiedOn > versionTagLastModifiedOn) {
                this.versionTag = new VersionTag(
                        datasetFullInfo.versioning.lastModifiedBy.login,
                        datasetFullInfo.versioning.lastModifiedOn,
                        versionTag != null ? versionTag.versionNumber : 1L);
            }
        }
    }

    /**
     * Serves as request body for create and save and as response for list and get; the two
     * read-only fields are filled only on the way out and are ignored by fromSettings and
     * saveWorkspaceSettings.
     */
    public static class WorkspaceSettings {
        public String workspaceKey;
        public String displayName;
        public String color;
        public String description;
        /**
         * In responses this is null unless the caller is an admin of the workspace, as decided in
         * extractSettings.
         */
        public List<BasePermissions.PermissionItem> permissions = new ArrayList<BasePermissions.PermissionItem>();
        public BasePermissions.Permissions currentUserPermissions; // read-only
        public boolean currentUserMayEditStories;  // read-only
    }

    /**
     * Lists all the workspaces that the user has access to.
     */
    @AuditedCall({"msgType", "workspaces-list"})
    @RequestMapping(value="/", method = RequestMethod.GET)
    public @ResponseBody List<WorkspaceSettings> listWorkspaces(HttpServletRequest req) throws Exception {

        // A read transaction is enough because nothing is written; each workspace is mapped to
        // settings, and the caller's admin status on that workspace decides whether its permission
        // list is included.
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            Function<Workspace, WorkspaceSettings> extractSettings = workspace -> extractSettings(authCtx, workspace);

            return workspacesService.listAccessibleWorkspacesUnsafe(authCtx).stream()
            .map(extractSettings).collect(Collectors.toList());
        }
    }

    /**
     * Creates a new workspace from the given parameters.
     */
    @AuditInline
    @RequestMapping(value="/", method = RequestMethod.POST)
    public @ResponseBody ResponseMessage createWorkspace(HttpServletRequest req, HttpServletResponse resp,
            @RequestBody WorkspaceSettings workspace) throws Exception {

        // Validation runs before authentication or any transaction, so a malformed body fails
        // without touching storage: the key must be non-blank and pass isValidWorkspaceKey, and a
        // display name is mandatory.
        require(StringUtils.isNotBlank(workspace.workspaceKey), "Required field 'workspaceKey' is missing");
        require(WorkspacesService.isValidWorkspaceKey(workspace.workspaceKey), "Field 'workspaceKey' contains invalid character");
        require(StringUtils.isNotBlank(workspace.displayName), "Required field 'displayName' is missing");

        // The cast assumes the non-throwing lookup yields a DSSAuthCtx, from which the auth source
        // and the create permission are read.
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Project-scoped configurable API keys are refused whatever their permissions; every
            // other caller needs mayCreateWorkspaces.
            if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT
                    || !authCtx.getPermissions().mayCreateWorkspaces()) {
                throw new SecurityException("You may not create new workspaces");
            }

            // The existence check runs inside the same write transaction as the creation; a
            // duplicate key is reported as a malformed request and the existing workspace is left
            // untouched.
            if (workspacesService.hasWorkspace(workspace.workspaceKey)) {
                throw new DKUControllerBase.MalformedRequestException(String.format("Workspace %s already exists", workspace.workspaceKey));
            }

            // fromSettings copies only key, display name, color, description and permissions; the
            // read-only fields sent in the body are dropped.
            workspacesService.createWorkspace(authCtx, fromSettings(workspace));
            t.commit("Created workspace " + workspace.workspaceKey);
            // The audit event is emitted only after commit returns, so a failing commit produces
            // no creation event.
            auditTrailService.generic("workspace-create").with("workspaceKey", workspace.workspaceKey).emit();

        }

        return new ResponseMessage("Created workspace " + workspace.workspaceKey);
    }


    @AuditedCall(value={"msgType", "workspace-delete", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/{workspaceKey:.+}", method = RequestMethod.DELETE)
    public @ResponseBody ResponseMessage deleteWorkspace(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String workspaceKey) throws Exception {

        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Only a workspace ADMIN may delete; the check and the deletion share one write
            // transaction, and nothing is persisted until the commit.
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.ADMIN);
            workspacesService.deleteWorkspace(workspaceKey);
            t.commit("Deleted workspace " + workspaceKey);
        }
        return new ResponseMessage("Deleted workspace " + workspaceKey);
    }

    @AuditedCall(value={"msgType", "workspace-get-settings", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/{workspaceKey:.+}", method = RequestMethod.GET)
    public @ResponseBody WorkspaceSettings getWorkspaceSettings(HttpServletRequest req, @PathVariable String workspaceKey) throws Exception {
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            assert authCtx != null;
            // READ suffices to get settings, but the result goes through extractSettings, so
            // non-admins still receive no permission list.
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ);
            return extractSettings(authCtx, workspacesService.getWorkspace(authCtx, workspaceKey, true, false));
        }
    }


    @AuditedCall(value={"msgType", "workspace-save-settings", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/{workspaceKey:.+}", method = RequestMethod.PUT)
    public @ResponseBody ResponseMessage saveWorkspaceSettings(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String workspaceKey, @RequestBody WorkspaceSettings settings) throws Exception {

        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");
        require(StringUtils.isNotBlank(settings.displayName), "Required field 'displayName' is missing");

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Existence is checked before privileges, so an unknown key yields a malformed-request
            // error rather than a permission error.
            Workspace workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
            if (workspace == null) {
                throw new DKUControllerBase.MalformedRequestException(String.format("Workspace %s does not exist", workspaceKey));
            }

            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.ADMIN);

            // Only update the workspace settings, not stories
            workspace.displayName = settings.displayName;
            workspace.color = settings.color;
            workspace.description = settings.description;
            // The permission list is replaced wholesale by the one in the body, not merged with
            // the stored one.
            workspace.permissions = settings.permissions;
            // The workspace loaded above is mutated in place and saved; the change becomes durable
            // only with the commit below.
            workspacesService.updateWorkspace(authCtx, workspace);
            t.commit("Updated workspace settings for " + workspaceKey);
        }

        return new ResponseMessage("Updated workspace " + workspaceKey);
    }


    @AuditedCall(value={"msgType", "workspace-objects-list", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/{workspaceKey}/objects", method = RequestMethod.GET)
    public @ResponseBody List<Workspace.WorkspaceObject> listWorkspaceObjects(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String workspaceKey) throws Exception {

        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");
        try (Transaction ignored = transactionService.beginRead()) {

            AuthCtx authCtx = authService.getTicketOrKey(req);
            // READ on the workspace is enough to list its objects.
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ);

            return workspacesService.getWorkspace(authCtx, workspaceKey, false, true).workspaceObjects;
        }
    }

    @AuditedCall(value={"msgType", "workspace-object-get", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/objects/{workspaceObjectId}", method = RequestMethod.GET)
    public @ResponseBody Workspace.WorkspaceObject getWorkspaceObject(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String workspaceKey, @PathVariable String workspaceObjectId) throws Exception {

        require(StringUtils.isNotBlank(workspaceObjectId), "required 'workspaceObjectId' path parameter.");
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");
        Workspace workspace;

        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ);
            workspace = workspacesService.getWorkspace(authCtx, workspaceKey, false, true);
        }

        // The id lookup runs after the read transaction has closed, on the workspace already
        // loaded; an unknown id becomes a NotFoundException naming both the object id and the
        // workspace.
        Workspace.WorkspaceObject objectWithId = WorkspacesService.findObjectWithId(workspace, workspaceObjectId);
        if (objectWithId == null) {
            throw new NotFoundException(String.format("Object with id:%s cannot be found in the workspace:%s",
                    workspaceObjectId, workspaceKey));
        }

        return objectWithId;
    }

    /**
     * Holds the id that WorkspacesService.addObject assigns to the new object.
     */
    public static class WorkspaceAddObjectResponse {
        public String id;
    }

    @AuditedCall(value={"msgType", "workspace-add-object", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/{workspaceKey}/objects", method = RequestMethod.POST)
    public @ResponseBody WorkspaceAddObjectResponse addWorkspaceObject(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String workspaceKey, @RequestBody Workspace.WorkspaceObject workspaceObject) throws Exception {

        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");
        // The object's shape is validated before any auth or storage work; checkWorkspaceObject
        // lists the accepted combinations.
        checkWorkspaceObject(workspaceObject);

        WorkspaceAddObjectResponse result = new WorkspaceAddObjectResponse();
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        Workspace workspace;
        try (Transaction ignored = transactionService.beginRead()) {
            // Objects that need share rights require the global mayShareToWorkspaces permission
            // and, when they point at a project object, SHARE_TO_WORKSPACES on that project; every
            // object then needs WRITE on the target workspace.
            if (WorkspacesService.needsShareToWorkspaceRights(workspaceObject)) {
                if (!authCtx.getPermissions().mayShareToWorkspaces()) {
                    throw new SecurityException("You may not share objects to workspaces");
                }
                if (workspaceObject.reference != null) {
                    permissionsService.checkProjectPrivileges(authCtx, workspaceObject.reference.projectKey,
                            Privileges.ProjectLevelPrivilegeType.SHARE_TO_WORKSPACES);
                }
            }

            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.WRITE);

            // Loaded after the privilege checks, for the datastory step below.
            workspace = workspacesDAO.getMandatory(workspaceKey);
        }

        // Datastory creation runs between the two transactions, holding neither, and precedes
        // addObject; if it throws, addObject is never reached and no object is added.
        workspacesService.createDatastories(authCtx, workspace, Collections.singletonList(workspaceObject));

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The id returned to the caller is the one the service assigns while adding the
            // object.
            result.id = workspacesService.addObject(authCtx, workspaceKey, workspaceObject);
            t.commit("Added object to workspace " + workspaceKey);
        }
        return result;
    }

    @AuditedCall(value={"msgType", "workspace-remove-object", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/objects/{workspaceObjectId}", method = RequestMethod.DELETE)
    public @ResponseBody ResponseMessage removeWorkspaceObject(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String workspaceKey, @PathVariable String workspaceObjectId) throws Exception {

        require(StringUtils.isNotBlank(workspaceObjectId), "required 'workspaceObjectId' path parameter.");
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);

        Workspace workspace;
        List<Workspace.WorkspaceObject> objectsToRemove;
        try (Transaction ignored = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // WRITE on the workspace is needed; the list to remove holds whatever findObjectWithId
            // returns for the requested id.
            workspacesService.checkPerm(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.WRITE);

            workspace = workspacesDAO.getMandatory(workspaceKey);
            objectsToRemove = Collections.singletonList(WorkspacesService.findObjectWithId(workspace, workspaceObjectId));
        }

        // Datastories tied to the object are deleted first, outside any transaction, before the
        // object itself is removed in the write transaction below.
        workspacesService.deleteDatastories(authCtx, workspace, objectsToRemove);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // A false result means nothing matched; the NotFoundException is thrown before commit,
            // so the transaction is never committed.
            boolean removed = workspacesService.removeObjects(authCtx, workspace, objectsToRemove);
            if (!removed) {
                throw new NotFoundException(String.format("Workspace object %s cannot be found in workspace %s",
                        workspaceObjectId, workspaceKey));
            }
            t.commit("Removed object from workspace " + workspaceKey);
        }

        return new ResponseMessage("Removed workspace object " + workspaceObjectId);
    }


    @AuditedCall(value={"msgType", "workspace-edit-object", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/objects/{workspaceObjectId}", method = RequestMethod.PUT)
    public @ResponseBody ResponseMessage editWorkspaceObject(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String workspaceKey, @PathVariable String workspaceObjectId, @RequestBody Workspace.WorkspaceObject newData) throws Exception {

        require(StringUtils.isNotBlank(workspaceObjectId), "required 'workspaceObjectId' path parameter.");
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);

        Workspace workspace;
        try (Transaction ignored = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // WRITE on the workspace is needed to edit one of its objects.
            workspacesService.checkPerm(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.WRITE);
            workspace = workspacesDAO.getMandatory(workspaceKey);
        }

        // The id from the path overrides any id in the body, so the update always targets the
        // object named in the URL.
        newData.id = workspaceObjectId;
        // The datastory is updated first, outside any transaction, and only then is the workspace
        // object replaced in its own write transaction.
        workspacesService.updateDatastory(authCtx, workspace, newData);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            workspacesService.updateWorkspaceObject(authCtx, workspace, newData);
            t.commit("Edited object from workspace " + workspaceKey);
        }

        return new ResponseMessage("Edited workspace object " + workspaceObjectId);
    }

    @AuditedCall(value={"msgType", "workspace-dataset-get", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/datasets/{workspaceObjectId}", method = RequestMethod.GET)
    public @ResponseBody WorkspaceDatasetInfo getDatasetInfo(HttpServletRequest req,
            @PathVariable String workspaceKey, @PathVariable String workspaceObjectId) throws Exception {

        require(StringUtils.isNotBlank(workspaceObjectId), "required 'workspaceObjectId' path parameter.");
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");


        AuthCtx authCtx;
        NavigatorService.DatasetFullInfo datasetFullInfo;
        Dataset dataset;
        // Privilege checks and dataset loading share one read transaction; the dataset definition
        // is loaded by the project key and id of the object's reference.
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            workspacesService.checkPerm(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ);
            // Beyond READ on the workspace, the helper requires the id to resolve to a dataset
            // object of this workspace and the caller to pass the dashboard read check on that
            // dataset.
            Workspace.WorkspaceObject workspaceObject = getWorkspaceObjectDatasetAndCheckRights(authCtx, workspaceKey, workspaceObjectId);
            datasetFullInfo = new NavigatorService.DatasetFullInfo(
                    (SerializedDataset) datasetsDAO.getMandatoryUnsafe(workspaceObject.reference.projectKey, workspaceObject.reference.id));
            dataset = Dataset.fromSerializedUnsafe(datasetFullInfo.dataset);
        }

        // Location info and navigator details are computed after the transaction closes, from the
        // dataset and info already loaded.
        CodeBasedRecipeDatasetInfoHelper.LocationInfo datasetLocationInfo = new CodeBasedRecipeDatasetInfoHelper().getDatasetLocationInfo_NT(authCtx, dataset, false, null);
        navigatorService.addInfo_NT(datasetFullInfo, authCtx);

        // Latest successful build for this object
        ReadOnlyJobsInternalDB.ObjectBuild latestSuccessfulBuild =
                jobsDBService.getLatestSuccessfulBuildForObject(datasetFullInfo.dataset.projectKey, datasetFullInfo.dataset.getId());

        return new WorkspaceDatasetInfo(datasetFullInfo, datasetLocationInfo, latestSuccessfulBuild);
    }


    @AuditedCall(value={"msgType", "workspace-dataset-read-data", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/datasets/{workspaceObjectId}/data", method = RequestMethod.POST)
    public void getData(HttpServletRequest req, HttpServletResponse resp, @PathVariable String workspaceKey, @PathVariable String workspaceObjectId,
            @RequestBody DatasetReadAPIUtils.DatasetStreamingRequestSettings body) throws Exception {

        require(StringUtils.isNotBlank(workspaceObjectId), "required 'workspaceObjectId' path parameter.");
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");
        AuthCtx authCtx;
        Dataset dataset;

        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Access rests on the helper: the id must resolve to a dataset object in the workspace
            // and the caller must pass the dashboard read check on that dataset.
            Workspace.WorkspaceObject workspaceObject = getWorkspaceObjectDatasetAndCheckRights(authCtx, workspaceKey, workspaceObjectId);
            dataset = datasetAccessService.getMandatory(workspaceObject.reference.projectKey, workspaceObject.reference.id);
        }

        // Rows are written straight to the response outside the transaction, which is why the
        // handler returns void; format, columns, partitions, filter, sampling and read session all
        // come from the body.
        datasetStreamService.doStream(resp, authCtx, dataset, body.format, body.formatParams, body.columns, body.partitions,
                body.filterExpression, body.sampling, body.readSessionId);
    }

    @AuditedCall(value={"msgType", "workspace-dataset-get", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/datasets/{workspaceObjectId}/meanings", method = RequestMethod.POST)
    public void getMeanings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String workspaceKey,
            @PathVariable String workspaceObjectId, @RequestBody(required = false) MeaningsRequest request) throws Exception {

        // An absent body means all defaults: cache off, no filters, no selection, and the
        // DATASET_EXPLORE origin.
        if (request == null) {
            request = new MeaningsRequest();
        }

        RefreshTableService.MeaningsFutureThread ft;
        try (Transaction ignored = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            workspacesService.checkPerm(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ);
            Workspace.WorkspaceObject workspaceObject = getWorkspaceObjectDatasetAndCheckRights(authCtx, workspaceKey, workspaceObjectId);
            Dataset ds = datasetAccessService.getMandatory(workspaceObject.reference.projectKey, workspaceObject.reference.id);
            // buildShakerScript throws IllegalArgumentException for an unsupported origin, so no
            // future is created in that case.
            SerializedShakerScript script = buildShakerScript(workspaceObject, request);
            ft = refreshTableService.getMeaningsFuture(authCtx, ds, script, Boolean.TRUE.equals(request.allowCache), request.nbCols, request.filters, request.requestedSampleId);
        }

        // The future is created inside the read transaction but run after it closes; its response
        // is written as JSON, typed through the TypeToken as a future response of
        // MeaningsResponse.
        writeJSON(resp, futureService.runFuture((FutureThreadBase) ft, 2000L, new TypeToken<FutureResponse<RefreshTableService.MeaningsResponse>>() {}));
    }

    /**
     * Shared by the three dataset endpoints: loads the workspace for the caller, finds the dataset
     * object with the given id, and checks dashboard read permission on the dataset it references.
     * The object is returned so callers can load the dataset from its reference's project key and
     * id.
     */
    private Workspace.WorkspaceObject getWorkspaceObjectDatasetAndCheckRights(AuthCtx authCtx, String workspaceKey, String workspaceObjectId) throws IOException, DKUSecurityException {
        Workspace workspace = workspacesService.getWorkspace(authCtx, workspaceKey);
        Workspace.WorkspaceObject workspaceObject = WorkspacesService.findDatasetWithId(workspace, workspaceObjectId);
        // A missing object is reported as not found, quoting the requested id.
        if (workspaceObject == null) {
            throw new NotFoundException("Cannot find workspace object of type DATASET with id: " + workspaceObjectId);
        }
        assert workspaceObject.reference != null;
        permissionsService.checkReadDashboardPermission(authCtx, workspaceObject.reference.projectKey, ITaggingService.TaggableType.DATASET, workspaceObject.reference.id);
        return workspaceObject;
    }

    /**
     * Builds a minimal script for the meanings computation: origin from the request, context
     * project from the object's reference, and the selection only when one was sent.
     */
    private SerializedShakerScript buildShakerScript(Workspace.WorkspaceObject workspaceObject, MeaningsRequest request) {
        SerializedShakerScript script = new SerializedShakerScript();

        if (request == null) {
            request = new MeaningsRequest();
        }

        script.origin = getScriptOrigin(request);
        script.contextProjectKey = workspaceObject.reference.projectKey;
        if (request.selection != null) {
            script.explorationSampling.selection = request.selection;
        }
        return script;
    }

    /**
     * Maps the free-text origin: "" gives null, null or any letter case of DATASET_EXPLORE gives
     * DATASET_EXPLORE (for example "dataset_explore"), and anything else, such as "foo", throws
     * IllegalArgumentException.
     */
    private SerializedShakerScript.ShakerOrigin getScriptOrigin(final MeaningsRequest request) {

        // The empty test must come first because the next branch also accepts null; Objects.equals
        // keeps a null origin from throwing here.
        if (Objects.equals(request.origin, "")) {
            return null;
        }
        else if (SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE.name().equalsIgnoreCase(request.origin) || request.origin == null) {
            return SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE;
        }
        else {
            throw new IllegalArgumentException("origin field can only be empty, null or '" + SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE.name() + "'");
        }
    }

    /**
     * Messages shared by the branches of checkWorkspaceObject.
     */
    private static final String AT_MOST_ONE_TYPE = "At most one of the following field must be provided: 'reference', 'appId', 'story', 'htmlLink'";
    private static final String AT_LEAST_ONE_TYPE = "At least one of the following field must be provided: 'reference', 'appId', 'story', 'htmlLink'";

    @VisibleForTesting
    void checkWorkspaceObject(Workspace.WorkspaceObject object) {
        if (object.reference != null) {
            require(object.appId == null && object.htmlLink == null && object.story == null, AT_MOST_ONE_TYPE);
            // A reference must name its project key, type and id, which the share-rights check and
            // the dataset endpoints later read.
            require(StringUtils.isNotBlank(object.reference.projectKey), "Field 'projectKey' must be provided for object references");
            require(object.reference.type != null, "Field 'type' must be provided for object references");
            require(StringUtils.isNotBlank(object.reference.id), "Field 'id' must be provided for object references");
        } else if (object.appId != null) {
            require(object.htmlLink == null && object.story == null, AT_MOST_ONE_TYPE);
            require(StringUtils.isNotBlank(object.appId), "Field 'appId' cannot be blank");
        } else if (object.story != null) {
            require(object.htmlLink == null, AT_MOST_ONE_TYPE);
            require(StringUtils.isNotBlank(object.story.title), "Field 'title' must be provided for story");
            // A story needs a title and at least one reference.
            require(object.story.references.size() > 0, "Field 'references' must be provided for story");
        } else if (object.htmlLink != null) {
            require(StringUtils.isNotBlank(object.htmlLink.url), "Field 'url' must be provided for HTML links");
        } else {
            throw new DKUControllerBase.MalformedRequestException(AT_LEAST_ONE_TYPE);
        }
    }

    /**
     * A failure while testing admin status is logged and treated as non-admin, so a list call
     * still succeeds and only the permission list is withheld.
     */
    private WorkspaceSettings extractSettings(AuthCtx authCtx, Workspace workspace) {
        boolean withPermissions = false;
        try {
            withPermissions = workspacePermissionsService.hasWorkspacePrivileges(authCtx, workspace, Privileges.WorkspaceLevelPrivilegeType.ADMIN);
        } catch (DKUSecurityException e) {
            // If not, just keep with withPermissions == false;
            logger.warn("Cannot test if user is workspace admin", e);
        }

        WorkspaceSettings settings = new WorkspaceSettings();
        settings.workspaceKey = workspace.workspaceKey;
        settings.displayName = workspace.displayName;
        settings.color = workspace.color;
        settings.description = workspace.description;
        // Non-admins get null here rather than the stored list.
        settings.permissions = withPermissions ? workspace.permissions : null;
        settings.currentUserPermissions = workspace.currentUserPermissions;
        // Taken from the license for this caller, not from the workspace itself.
        settings.currentUserMayEditStories = licenseEnforcementService.hasWriteDatastoryAllowed(authCtx);
        return settings;
    }


    /**
     * Inverse of extractSettings for the writable fields only; read-only fields and workspace
     * objects stay unset on the new workspace.
     */
    private static Workspace fromSettings(WorkspaceSettings settings) {
        Workspace workspace = new Workspace();
        workspace.workspaceKey = settings.workspaceKey;
        workspace.displayName = settings.displayName;
        workspace.color = settings.color;
        workspace.description = settings.description;
        workspace.permissions = settings.permissions;
        return workspace;
    }
}
