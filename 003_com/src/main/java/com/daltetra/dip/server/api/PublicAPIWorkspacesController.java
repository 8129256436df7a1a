/*
 * Serves the public REST API under /publicapi/workspaces: it lists, creates, reads, updates and
 * deletes workspaces, manages the objects inside a workspace, and exposes details, rows and column
 * meanings for datasets shared into a workspace. Most handlers follow the same order: validate
 * path and body fields, resolve the caller's auth context from the request, open a read or write
 * transaction, check workspace privileges, delegate to WorkspacesService or a DAO, then commit
 * with a message. Adding and removing objects runs in three steps: a permission and lookup
 * transaction, datastory work with no transaction open, and a second write transaction that
 * changes the object list. The three dataset endpoints share
 * getWorkspaceObjectDatasetAndCheckRights to find the DATASET object and check read rights on it,
 * and run their slower work after the read transaction closes. extractSettings and fromSettings
 * convert between the stored Workspace and the WorkspaceSettings wire type.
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
import com.daltetra.dip.workspaces.Workspace.WorkspaceObject;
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

@Controller
@RequestMapping("/publicapi/workspaces")
public class PublicAPIWorkspacesController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private IWorkspacePermissionsService workspacePermissionsService;

    @Autowired
    private WorkspacesService workspacesService;
    @Autowired
    private WorkspacesDAO workspacesDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private DatasetStreamService datasetStreamService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private FutureService futureService;

    @Autowired
    private DataService dataService;

    @Autowired
    private NavigatorService navigatorService;

    @Autowired
    private RefreshTableService refreshTableService;

    /**
     * Read-only job history, queried in getDatasetInfo for the latest successful build of the
     * shared dataset.
     */
    @Autowired
    private ReadOnlyJobsInternalDB jobsDBService;

    /**
     * checkWorkspaceObject uses these two messages: reference, appId, story and htmlLink are
     * mutually exclusive kinds of workspace object, and exactly one must be set.
     */
    private static final String AT_MOST_ONE_TYPE = "At most one of the following field must be provided: 'reference', 'appId', 'story', 'htmlLink'";
    private static final String AT_LEAST_ONE_TYPE = "At least one of the following field must be provided: 'reference', 'appId', 'story', 'htmlLink'";

    /**
     * Optional body of the meanings endpoint; when it is absent getMeanings substitutes a fresh
     * instance, so allowCache is false and every other field is null. allowCache is a boxed
     * Boolean, so a client may send null, which is later treated as false.
     */
    public static class MeaningsRequest {
        public DatasetSelectionToMemTable selection;
        public Boolean allowCache = false;
        public FilterRequest filters;
        public String requestedSampleId;
        public Integer nbCols;
        /**
         * Must be null, empty or DATASET_EXPLORE in any letter case; getScriptOrigin rejects any
         * other value.
         */
        public String origin;
    }

    /**
     * Response of getDatasetInfo, flattened from the dataset definition, its location info and its
     * latest successful build.
     */
    public static class WorkspaceDatasetInfo {
        public String projectKey;
        public String name;
        public String type;
        public List<String> tags;
        public Schema schema;
        public String formatType;
        public CodeBasedRecipeDatasetInfoHelper.LocationInfoType connectionInfoType;
        public Map<String, Object> connectionInfo;
        public boolean managed;
        public VersionTag versionTag;
        public ObjectBuild latestSuccessfulBuild;

        /**
         * Keeps only the end time of a build, so the wire format does not depend on the jobs
         * database's own build type.
         */
        public static class ObjectBuild {
            public long buildEndTime;
            public ObjectBuild(ReadOnlyJobsInternalDB.ObjectBuild lastBuild) {
                this.buildEndTime = lastBuild.buildEndTime;
            }
        }

        /**
         * Takes its field values from the serialized dataset. latestSuccessfulBuild may be null,
         * in which case the field stays null. The version tag may be replaced by a newer one built
         * from the versioning info.
         */
        public WorkspaceDatasetInfo(NavigatorService.DatasetFullInfo datasetFullInfo, CodeBasedRecipeDatasetInfoHelper.LocationInfo datasetLocationInfo, ReadOnlyJobsInternalDB.ObjectBuild latestSuccessfulBuild) {
            this.type = datasetFullInfo.dataset.type;
            this.formatType = datasetFullInfo.dataset.formatType;
            this.schema = datasetFullInfo.dataset.getSchema();
            this.tags = datasetFullInfo.dataset.tags;
            this.name = datasetFullInfo.dataset.name;
            this.projectKey = datasetFullInfo.dataset.projectKey;
            this.managed = datasetFullInfo.dataset.managed;
            this.connectionInfo = datasetLocationInfo.info;
            this.connectionInfoType = datasetLocationInfo.locationInfoType;
            this.versionTag = datasetFullInfo.dataset.versionTag;
            this.latestSuccessfulBuild = latestSuccessfulBuild != null ? new ObjectBuild(latestSuccessfulBuild) : null;
            // With no version tag the baseline is 0, so any positive versioning timestamp replaces
            // it. versionTag here is the field just copied from the dataset.
            long versionTagLastModifiedOn = versionTag != null ? datasetFullInfo.dataset.versionTag.getLastModifiedOn() : 0;
            // When the versioning info is newer than the tag, a new tag takes the versioning
            // author and time and keeps the old version number, or uses 1 when there was no tag.
            // Example: tag (time 1000, version 4) and versioning time 1500 gives a tag at 1500
            // with version 4. With no tag and versioning at 1500, the new tag is at 1500 with
            // version 1. With versioning at 900, the tag at 1000 is kept.
            if (datasetFullInfo.versioning.lastModifiedOn > versionTagLastModifiedOn) {
                this.versionTag = new VersionTag(
                    datasetFullInfo.versioning.lastModifiedBy.login,
                    datasetFullInfo.versioning.lastModifiedOn,
                    versionTag != null ? versionTag.versionNumber : 1
                );
            }

        }
    }

    /**
     * Serves as the body of create and save and as the response of the GET endpoints. fromSettings
     * and saveWorkspaceSettings ignore currentUserPermissions and currentUserMayEditStories, which
     * extractSettings fills for responses only.
     */
    public static class WorkspaceSettings {
        public String workspaceKey;
        public String displayName;
        public String color;
        public String description;
        // for GET usage
        public BasePermissions.Permissions currentUserPermissions;
        /**
         * Defaults to an empty list for request bodies. In responses extractSettings sets it to
         * null unless the caller is an admin of the workspace.
         */
        public List<BasePermissions.PermissionItem> permissions = new ArrayList<BasePermissions.PermissionItem>();
        public boolean currentUserMayEditStories;
    }

    @AuditedCall({"msgType", "workspaces-list"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    @ResponseBody
    public List<WorkspaceSettings> listWorkspaces(final HttpServletRequest req) throws Exception {
        // Every workspace returned by listWorkspacesUnsafe for this caller goes through
        // extractSettings, which runs an ADMIN privilege test and a license check for each one.
        // The read transaction covers all of these calls.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            Function<Workspace, WorkspaceSettings> extractSettings = workspace -> extractSettings(authCtx, workspace);
            return workspacesService.listWorkspacesUnsafe(authCtx).stream().
                map(extractSettings).
                collect(Collectors.toList());
        }
    }

    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.POST)
    @ResponseBody
    public ResponseMessage createWorkspace(HttpServletRequest req, HttpServletResponse resp, @RequestBody WorkspaceSettings workspace) throws Exception {
        // Body fields are validated before any auth lookup or transaction, so a malformed body
        // fails without touching storage.
        require(StringUtils.isNotBlank(workspace.workspaceKey), "Required field 'workspaceKey' is missing");
        require(WorkspacesService.isValidWorkspaceKey(workspace.workspaceKey), "Field 'workspaceKey' contains invalid character");
        require(StringUtils.isNotBlank(workspace.displayName), "Required field 'displayName' is missing");

        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req); // we will audit manually

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Callers using a project-scoped configurable API key are refused whatever their
            // permissions. Every other caller needs the global mayCreateWorkspaces permission.
            if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT || !authCtx.getPermissions().mayCreateWorkspaces()) {
                throw new SecurityException("You may not create new workspaces");
            }
            // The duplicate check runs in the same write transaction as the creation. An existing
            // key is reported as a malformed request and is not overwritten.
            if (workspacesService.hasWorkspace(workspace.workspaceKey)) {
                throw new DKUControllerBase.MalformedRequestException(String.format("Workspace %s already exists", workspace.workspaceKey));
            }
            // The stored workspace is built from only five request fields: key, display name,
            // color, description and permissions.
            workspacesService.createWorkspace(authCtx, fromSettings(workspace));
            t.commit("Created workspace " + workspace.workspaceKey);
            // The audit event is emitted after the commit, so a create that throws earlier leaves
            // no manual audit entry.
            auditTrailService.generic("workspace-create").with("workspaceKey", workspace.workspaceKey).emit();
        }

        return new ResponseMessage("Created workspace " + workspace.workspaceKey);
    }

    @AuditedCall({"msgType", "workspace-delete", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/{workspaceKey:.+}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseMessage deleteWorkspace(HttpServletRequest req, HttpServletResponse resp, @PathVariable String workspaceKey) throws Exception {
        // Deletion needs ADMIN on the workspace. The check and the delete share one write
        // transaction, and nothing is committed if the check throws.
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.ADMIN});

            workspacesService.deleteWorkspace(workspaceKey);
            t.commit("Deleted workspace " + workspaceKey);
        }

        return new ResponseMessage("Deleted workspace " + workspaceKey);
    }

    @AuditedCall({"msgType", "workspace-get-settings", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/{workspaceKey:.+}", method = RequestMethod.GET)
    @ResponseBody
    public WorkspaceSettings getWorkspaceSettings(HttpServletRequest req, @PathVariable String workspaceKey) throws Exception {
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The assert only runs when the JVM has assertions enabled.
            assert authCtx != null;
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.READ});
            // Through extractSettings, a caller with READ but not ADMIN gets the settings with
            // permissions set to null.
            return extractSettings(authCtx, workspacesService.getWorkspace(authCtx, workspaceKey, true, false));
        }
    }

    @AuditedCall({"msgType", "workspace-save-settings", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/{workspaceKey:.+}", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseMessage saveWorkspaceSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String workspaceKey, @RequestBody WorkspaceSettings settings)
            throws Exception {
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");
        require(StringUtils.isNotBlank(settings.displayName), "Required field 'displayName' is missing");

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The raw workspace is loaded before the privilege check, so an unknown key gives a
            // "does not exist" error before any permission check runs.
            Workspace workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
            if (workspace == null) {
                throw new DKUControllerBase.MalformedRequestException(String.format("Workspace %s does not exist", workspaceKey));
            }
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.ADMIN});

            // Only display name, color, description and permissions are overwritten. The key and
            // the stored objects come from the loaded workspace, and the permissions list is
            // replaced as a whole by the body's list.
            workspace.displayName = settings.displayName;
            workspace.color = settings.color;
            workspace.description = settings.description;
            workspace.permissions = settings.permissions;
            workspacesService.updateWorkspace(authCtx, workspace);
            t.commit("Updated workspace settings for " + workspaceKey);
        }

        return new ResponseMessage("Updated workspace " + workspaceKey);
    }

    @AuditedCall({"msgType", "workspace-objects-list", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/{workspaceKey}/objects", method = RequestMethod.GET)
    @ResponseBody
    public List<Workspace.WorkspaceObject> listWorkspaceObjects(HttpServletRequest req, HttpServletResponse resp, @PathVariable String workspaceKey)
            throws Exception {
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.READ});
            // Returns the object list of the workspace as loaded for this caller after the READ
            // check.
            return workspacesService.getWorkspace(authCtx, workspaceKey, false, true).workspaceObjects;
        }
    }

    @AuditedCall({"msgType", "workspace-object-get", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/objects/{workspaceObjectId}", method = RequestMethod.GET)
    @ResponseBody
    public Workspace.WorkspaceObject getWorkspaceObject(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String workspaceKey, @PathVariable String workspaceObjectId)
            throws Exception {
        require(StringUtils.isNotBlank(workspaceObjectId), "required 'workspaceObjectId' path parameter.");
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        Workspace workspace;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.READ});
            // The workspace is loaded inside the read transaction, but the search by id below runs
            // after it closes and uses only the loaded copy.
            workspace = workspacesService.getWorkspace(authCtx, workspaceKey, false, true);
        }
        WorkspaceObject objectWithId = WorkspacesService.findObjectWithId(workspace, workspaceObjectId);
        // An id that is not in the workspace gives NotFoundException with both ids in the message.
        if (objectWithId == null) {
            throw new NotFoundException(String.format("Object with id:%s cannot be found in the workspace:%s", workspaceObjectId, workspaceKey));
        }
        return objectWithId;
    }

    /**
     * Carries the id that addObject gives to the new object.
     */
    public static class WorkspaceAddObjectResponse {
        public String id;
    }

    @AuditedCall({"msgType", "workspace-add-object", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/{workspaceKey}/objects", method = RequestMethod.POST)
    @ResponseBody
    public WorkspaceAddObjectResponse addWorkspaceObject(HttpServletRequest req, HttpServletResponse resp, @PathVariable String workspaceKey,
            @RequestBody Workspace.WorkspaceObject workspaceObject) throws Exception {
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        // The object's shape is checked before auth and transactions, so a body with zero or
        // several object kinds fails early.
        checkWorkspaceObject(workspaceObject);
        WorkspaceAddObjectResponse result = new WorkspaceAddObjectResponse();

        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);

        Workspace workspace;
        try (Transaction t = transactionService.beginRead()) {
            // Extra sharing rights apply only to objects that needsShareToWorkspaceRights flags.
            // They need the global mayShareToWorkspaces permission, and references also need
            // SHARE_TO_WORKSPACES on the referenced project. WRITE on the workspace is required in
            // every case.
            if (WorkspacesService.needsShareToWorkspaceRights(workspaceObject)) {
                if (!authCtx.getPermissions().mayShareToWorkspaces()) {
                    throw new SecurityException("You may not share objects to workspaces");
                }
                if (workspaceObject.reference != null) {
                    permissionsService.checkProjectPrivileges(authCtx, workspaceObject.reference.projectKey,
                            new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.SHARE_TO_WORKSPACES});
                }
            }
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.WRITE});
            // getMandatory loads the stored workspace that createDatastories receives after this
            // read transaction closes.
            workspace = workspacesDAO.getMandatory(workspaceKey);
        }

        // Datastories are created before the object is registered in the workspace
        workspacesService.createDatastories(authCtx, workspace, Collections.singletonList(workspaceObject));

        // A separate write transaction registers the object. It is opened only after datastory
        // creation has returned.
        try (RWTransaction t2 = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The id returned here becomes the response body.
            result.id = workspacesService.addObject(authCtx, workspaceKey, workspaceObject);
            t2.commit("Added object to workspace " + workspaceKey);
        };

        return result;
    }


    @AuditedCall({"msgType", "workspace-remove-object", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/objects/{workspaceObjectId}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseMessage removeWorkspaceObject(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String workspaceKey, @PathVariable String workspaceObjectId)
            throws Exception {
        require(StringUtils.isNotBlank(workspaceObjectId), "required 'workspaceObjectId' path parameter.");
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        Workspace workspace;
        List<WorkspaceObject> objectsToRemove;
        try (Transaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // WRITE on the workspace is checked before the workspace is loaded and the object is
            // looked up by id.
            workspacesService.checkPerm(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.WRITE});
            workspace = workspacesDAO.getMandatory(workspaceKey);
            // The lookup result is wrapped in a one-element list because deleteDatastories and
            // removeObjects take a list of objects.
            objectsToRemove = Collections.singletonList(WorkspacesService.findObjectWithId(workspace, workspaceObjectId));
        }

        // Datastories are deleted before the object is removed from the workspace
        workspacesService.deleteDatastories(authCtx, workspace, objectsToRemove);

        try (RWTransaction t2 = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // removeObjects reports whether anything was removed. On false the exception is thrown
            // before commit, so this transaction commits nothing.
            boolean removed = workspacesService.removeObjects(authCtx, workspace, objectsToRemove);
            if (!removed) {
                throw new NotFoundException(String.format("Workspace object %s cannot be found in workspace %s", workspaceObjectId, workspaceKey));
            }
            t2.commit("Removed object from workspace " + workspaceKey);
        };

        return new ResponseMessage("Removed workspace object " + workspaceObjectId);
    }

    @AuditedCall({"msgType", "workspace-edit-object", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/objects/{workspaceObjectId}", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseMessage editWorkspaceObject(HttpServletRequest req, HttpServletResponse resp, @PathVariable String workspaceKey,
            @PathVariable String workspaceObjectId, @RequestBody WorkspaceObject newData)
            throws Exception {
        require(StringUtils.isNotBlank(workspaceObjectId), "required 'workspaceObjectId' path parameter.");
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (RWTransaction t2 = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The WRITE check and the update share one write transaction. updateWorkspaceObject
            // receives both the object id and the replacement data.
            workspacesService.checkPerm(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.WRITE});
            workspacesService.updateWorkspaceObject(authCtx, workspaceKey, workspaceObjectId, newData);
            t2.commit("Edited object from workspace " + workspaceKey);
        };

        return new ResponseMessage("Edited workspace object " + workspaceObjectId);
    }

    @AuditedCall({"msgType", "workspace-dataset-get", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/datasets/{workspaceObjectId}", method = RequestMethod.GET)
    @ResponseBody
    public WorkspaceDatasetInfo getDatasetInfo(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String workspaceKey, @PathVariable String workspaceObjectId)
            throws Exception {
        require(StringUtils.isNotBlank(workspaceObjectId), "required 'workspaceObjectId' path parameter.");
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        AuthCtx authCtx;
        NavigatorService.DatasetFullInfo datasetFullInfo;
        CodeBasedRecipeDatasetInfoHelper.LocationInfo datasetLocationInfo;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // READ on the workspace is checked first. The helper then checks read rights on the
            // referenced dataset itself.
            workspacesService.checkPerm(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.READ});
            WorkspaceObject workspaceObject = getWorkspaceObjectDatasetAndCheckRights(authCtx, workspaceKey, workspaceObjectId);

            // The dataset is loaded by the project key and id taken from the workspace object's
            // reference, not from the request.
            datasetFullInfo = new NavigatorService.DatasetFullInfo((SerializedDataset) datasetsDAO.getMandatoryUnsafe(workspaceObject.reference.projectKey, workspaceObject.reference.id));
            // Location info is computed from a Dataset built from the serialized form, while the
            // read transaction is still open.
            datasetLocationInfo = CodeBasedRecipeDatasetInfoHelper.getDatasetLocationInfo(authCtx, Dataset.fromSerializedUnsafe(datasetFullInfo.dataset), false);
        }
        // addInfo_NT runs on datasetFullInfo after the read transaction has closed and before the
        // constructor reads its dataset and versioning fields.
        navigatorService.addInfo_NT(datasetFullInfo, authCtx);
        // The latest successful build is looked up by the dataset's project key and id. A null
        // result is allowed and gives a null build in the response.
        return new WorkspaceDatasetInfo(datasetFullInfo, datasetLocationInfo, jobsDBService.getLatestSuccessfulBuildForObject(datasetFullInfo.dataset.projectKey, datasetFullInfo.dataset.getId()));
    }

    @AuditedCall({"msgType", "workspace-dataset-read-data", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/datasets/{workspaceObjectId}/data", method = RequestMethod.POST)
    public void getData(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String workspaceKey, @PathVariable String workspaceObjectId,
            @RequestBody DatasetReadAPIUtils.DatasetStreamingRequestSettings settings
    )
            throws Exception {
        require(StringUtils.isNotBlank(workspaceObjectId), "required 'workspaceObjectId' path parameter.");
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        AuthCtx authCtx;
        Dataset dataset;
        // This handler makes no explicit checkPerm call. The helper loads the workspace with the
        // caller's auth context and checks read rights on the dataset before the dataset is
        // fetched.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            WorkspaceObject workspaceObject = getWorkspaceObjectDatasetAndCheckRights(authCtx, workspaceKey, workspaceObjectId);
            dataset = datasetAccessService.getMandatory(workspaceObject.reference.projectKey, workspaceObject.reference.id);
        }

        // Streaming runs after the read transaction closes, so a long transfer does not hold it
        // open. All streaming options from the body are passed through unchanged.
        datasetStreamService.doStream(resp, authCtx, dataset, settings.format, settings.formatParams, settings.columns, settings.partitions, settings.filterExpression, settings.sampling, settings.readSessionId);
    }


    @AuditedCall({"msgType", "workspace-dataset-get", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/datasets/{workspaceObjectId}/meanings", method = RequestMethod.POST)
    public void getMeanings(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String workspaceKey,
            @PathVariable String workspaceObjectId,
            @RequestBody(required = false) MeaningsRequest request) throws Exception {
        // The body is optional, so an empty POST uses default settings.
        if (request == null) {
            request = new MeaningsRequest();
        }

        RefreshTableService.MeaningsFutureThread ft;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            workspacesService.checkPerm(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.READ});

            WorkspaceObject workspaceObject = getWorkspaceObjectDatasetAndCheckRights(authCtx, workspaceKey, workspaceObjectId);
            Dataset ds = datasetAccessService.getMandatory(workspaceObject.reference.projectKey, workspaceObject.reference.id);

            // The script carries the origin, the project of the referenced dataset and any sample
            // selection from the request.
            SerializedShakerScript script = buildShakerScript(workspaceObject, request);
            // Boolean.TRUE.equals turns a null allowCache into false. The future is only created
            // inside the transaction and is run after it closes.
            ft = refreshTableService.getMeaningsFuture(authCtx, ds, script, Boolean.TRUE.equals(request.allowCache), request.nbCols, request.filters, request.requestedSampleId);
        }

        // The future runs with the 2000 argument shown. The TypeToken gives the generic response
        // type used when the result is written as JSON.
        writeJSON(resp, futureService.runFuture((FutureThreadBase) ft, 2000, new TypeToken<FutureResponse<RefreshTableService.MeaningsResponse>>(){}));
    }

    /**
     * Loads the workspace as seen by this caller and finds a DATASET object with the given id,
     * throwing NotFoundException when there is none. It then checks that the caller may read the
     * referenced dataset, and returns the object. Each caller invokes it inside a read transaction
     * and then uses reference.projectKey and reference.id.
     */
    private WorkspaceObject getWorkspaceObjectDatasetAndCheckRights(AuthCtx authCtx, String workspaceKey, String workspaceObjectId) throws IOException, DKUSecurityException {
        Workspace workspace = workspacesService.getWorkspace(authCtx, workspaceKey);
        WorkspaceObject workspaceObject = WorkspacesService.findDatasetWithId(workspace, workspaceObjectId);
        if (workspaceObject == null) {
            throw new NotFoundException("Cannot find workspace object of type DATASET with id: " + workspaceObjectId);
        }
        assert workspaceObject.reference != null;
        permissionsService.checkReadDashboardPermission(authCtx, workspaceObject.reference.projectKey, ITaggingService.TaggableType.DATASET, workspaceObject.reference.id);
        return workspaceObject;
    }

    /**
     * Builds the shaker script for the meanings computation. When no selection is given, the new
     * script's default exploration sampling is left as it is.
     */
    private SerializedShakerScript buildShakerScript(WorkspaceObject workspaceObject, MeaningsRequest request) {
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
     * Maps the request origin. "" gives null, while null or "dataset_explore" in any case gives
     * DATASET_EXPLORE. For example, "Dataset_Explore" gives DATASET_EXPLORE and "CHART" throws
     * IllegalArgumentException. A null origin gives DATASET_EXPLORE, not null.
     */
    private SerializedShakerScript.ShakerOrigin getScriptOrigin(MeaningsRequest request) {
        if (Objects.equals(request.origin, "")) {
            return null;
        }
        if (!SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE.name().equalsIgnoreCase(request.origin) && request.origin != null) {
            // only DATASET_EXPLORE is accepted as an explicit origin
            throw new IllegalArgumentException("origin field can only be empty, null or 'DATASET_EXPLORE'");
        }
        return SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE;
    }

    @VisibleForTesting
    void checkWorkspaceObject(WorkspaceObject object) {
        if (object.reference != null) {
            require(object.appId == null && object.htmlLink == null && object.story == null,
                    AT_MOST_ONE_TYPE);
            // A reference needs a non-blank project key, a type and a non-blank id, since later
            // handlers load the target by project key and id.
            require(StringUtils.isNotBlank(object.reference.projectKey),
                    "Field 'projectKey' must be provided for object references");
            require(object.reference.type != null, "Field 'type' must be provided for object references");
            require(StringUtils.isNotBlank(object.reference.id), "Field 'id' must be provided for object references");
        } else if (object.appId != null) {
            require(object.htmlLink == null && object.story == null,
                    AT_MOST_ONE_TYPE);
            require(StringUtils.isNotBlank(object.appId), "Field 'appId' cannot be blank");
        } else if (object.story != null) {
            require(object.htmlLink == null,
                    AT_MOST_ONE_TYPE);
            require(StringUtils.isNotBlank(object.story.title), "Field 'title' must be provided for story");
            // A story needs a non-blank title and at least one reference.
            require(object.story.references.size() > 0, "Field 'references' must be provided for story");
        } else if (object.htmlLink != null) {
            // No exclusivity check is needed here, because reaching this branch means reference,
            // appId and story are all null.
            require(StringUtils.isNotBlank(object.htmlLink.url), "Field 'url' must be provided for HTML links");
        } else {
            throw new DKUControllerBase.MalformedRequestException(AT_LEAST_ONE_TYPE);
        }
    }

    /**
     * Builds the response settings for one workspace. Permissions are exposed only to workspace
     * admins.
     */
    private WorkspaceSettings extractSettings(AuthCtx authCtx, Workspace workspace) {
        boolean withPermissions;
        try {
            withPermissions = workspacePermissionsService.hasWorkspacePrivileges(authCtx, workspace,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.ADMIN});
        } catch (DKUSecurityException e) {
            // A failed admin test is logged and treated as non-admin, so one bad workspace does
            // not fail a whole listing.
            logger.warn("Cannot test if user is workspace admin", e);
            withPermissions = false;
        }

        WorkspaceSettings settings = new WorkspaceSettings();

        settings.workspaceKey = workspace.workspaceKey;
        settings.displayName = workspace.displayName;
        settings.color = workspace.color;
        settings.description = workspace.description;
        settings.permissions = withPermissions ? workspace.permissions : null;
        settings.currentUserPermissions = workspace.currentUserPermissions;
        // Computed from the caller's license on every call, not read from the stored workspace.
        settings.currentUserMayEditStories = licenseEnforcementService.hasWriteDatastoryAllowed(authCtx);

        return settings;
    }

    /**
     * Copies the five request fields needed to create a workspace. The caller-specific response
     * fields are not copied.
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
