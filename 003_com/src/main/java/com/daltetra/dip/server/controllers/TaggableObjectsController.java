/*
 * Serves HTTP endpoints under /api/taggable-objects that list, check, tag, describe, clear and
 * delete objects addressed by project key, type and id (some are also tied to a workspace key).
 * Handlers open a transaction from the transaction service, and most resolve the caller there and
 * check a project or workspace privilege before delegating to the read, save, tagging, deletion or
 * listing services. Results are written as JSON. Read-only handlers use beginRead; mutating
 * handlers use beginWriteForUI and commit with a message, so a thrown exception leaves their
 * changes uncommitted. Calls suffixed _NT, the SQL comment sync and unsharing run after the
 * transaction block has closed, using values captured inside it.
 */
package com.daltetra.dip.server.controllers;

import static com.daltetra.dip.server.services.TaggableObjectCodes.ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE;
import static com.daltetra.dip.server.services.TaggableObjectCodes.ERR_OBJECT_UNSHARE_ERROR;
import static com.daltetra.dip.utils.ExceptionUtils.getMessageWithCauses;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.SQLCommentService;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionRequestItem;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionResult;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedComputable;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsSaveService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectMetadata;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TaggingService.TaggingOperation;
import com.daltetra.dip.server.services.TaggingService.TaggingRequest;
import com.daltetra.dip.server.services.TaggingService.TagsFile;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.EnumUtils;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Each handler path is appended to the class-level prefix, so the delete handler answers
 * /api/taggable-objects/delete; request bodies arrive as JSON strings in request parameters and
 * are parsed with JSON.parse.
 */
@Controller
@RequestMapping("/api/taggable-objects")
public class TaggableObjectsController extends DIPInternalControllerBase {
    /**
     * Collaborators are injected by Spring field injection; the controller holds no per-request
     * state in fields, only the static logger at the end of the class.
     */
    @Autowired private TaggableObjectsDeletionService taggableObjectsDeletionService;
    @Autowired private ITaggingService taggingService;
    @Autowired private ProjectsService projectsService;
    @Autowired private SQLCommentService sqlCommentService;
    @Autowired private UIAuthService authService;
    @Autowired private DatasetAccessService datasetsAccessService;
    @Autowired private DatasetDeletionService datasetsDeletionService;
    @Autowired private ManagedFoldersService managedFoldersService;
    @Autowired private TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired private TaggableObjectsSaveService taggableObjectsSaveService;
    @Autowired private JupyterService jupyterService;
    @Autowired private AccessibleObjectsService accessibleObjectsService;
    @Autowired private WorkspacesService workspacesService;
    @Autowired private PermissionsService permissionsService;
    @Autowired private AppsService appsService;


    /**
     * Requires READ_DASHBOARDS on the given project and returns the accessible-objects count
     * computed by the service.
     */
    @AuditedCall({"msgType", "accessible-objects-count", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/count-accessible-objects")
    public void countAccessibleObjects(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam() String projectKey) throws Exception {
        // The user lookup and the permission check happen inside the read transaction, so they see
        // the same state as the count.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            projectsService.checkPerm(u, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
            writeJSON(resp, accessibleObjectsService.countAccessibleObjectsWithTotal(projectKey));
        }
    }

    @AuditedCall({"msgType", "accessible-objects-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/list-accessible-objects")
    public void listAccessibleObjects(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam(required = false) String projectKey,
                                      @RequestParam(required = false) String type,
                                      @RequestParam(required = false, defaultValue = "READ") SerializedProject.ReaderAuthorization.Mode mode) throws Exception {

        // A blank or unrecognised type string leaves taggableType null instead of failing; for
        // example type="FOO" falls through to the project-scoped branch with a null type.
        TaggableType taggableType = null;
        if (StringUtils.isNotBlank(type) && EnumUtils.isValidEnum(TaggableType.class, type)) {
            taggableType = TaggableType.valueOf(type);
        }

        AuthCtx u;
        List<AccessibleObjectsService.AccessibleObject> objects;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            // "APP" is compared on the raw string before any enum test, so app templates are
            // listed for the user without a project key or project permission check.
            if ("APP".equals(type)) {
                objects = accessibleObjectsService.listAppTemplatesUnsafe(u);
            } else if (taggableType == TaggableType.PROJECT) {
                objects = accessibleObjectsService.listAccessibleProjectsUnsafe(u);
            } else if (taggableType == TaggableType.WORKSPACE) {
                objects = accessibleObjectsService.listAccessibleWorkspacesUnsafe(u);
            } else if (taggableType == TaggableType.DATA_COLLECTION) {
                objects = accessibleObjectsService.listAccessibleDataCollectionsUnsafe(u);
            } else {
                // Only the project-scoped branch needs a project key; the app, project, workspace
                // and data-collection listings are built for the user alone.
                if (StringUtils.isBlank(projectKey)) {
                    throw new IllegalArgumentException("Project key not specified.");
                }

                // READ_DASHBOARDS on the project must pass before objects are listed for the given
                // type and reader mode, which defaults to READ.
                projectsService.checkPerm(u, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
                objects = accessibleObjectsService.listAccessibleObjectsUnsafe(u, projectKey, taggableType, mode);
            }
        }
        // u and objects are declared outside the try so that kernel-spec details can be added
        // after the read transaction has closed, as the _NT suffix expects.
        accessibleObjectsService.addKernelSpecInfo_NT(u, objects);
        writeJSON(resp, objects);
    }

    @AuditedCall({"msgType", "check-deleted-objects", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/check-deleted-objects")
    public void checkDeletedObjects(HttpServletRequest req, HttpServletResponse resp, @RequestParam() String requests) throws Exception {
        // The response is the subset of these references that the caller should treat as gone,
        // either because the object no longer exists or because the caller cannot read it.
        List<TaggableObjectRef> parsedRequests = JSON.parse(requests, new TypeToken<ArrayList<TaggableObjectRef>>() {});
        List<TaggableObjectRef> deletedIds = new ArrayList<>();
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            for (TaggableObjectRef ref: parsedRequests) {
                // The three workspace-scoped types go through workspace checks only when a
                // workspace key is present; with a blank key they fall into the generic project
                // branch below.
                boolean isWorkspaceScopedObject = ref.type == TaggableType.WORKSPACE_LINK || ref.type == TaggableType.WORKSPACE_APP || ref.type == TaggableType.WORKSPACE_STORY;
                if (isWorkspaceScopedObject && StringUtils.isNotBlank(ref.workspaceKey)) {
                    // A reference without an id is skipped and never reported as deleted.
                    if (StringUtils.isBlank(ref.id)) {
                        continue;
                    }
                    // Missing workspace, missing READ privilege and missing object are each
                    // reported the same way, so the client cannot tell which check failed.
                    if (!workspacesService.hasWorkspace(ref.workspaceKey)) {
                        deletedIds.add(ref);
                        continue;
                    }
                    if (!workspacesService.hasPerm(authCtx, ref.workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ)) {
                        deletedIds.add(ref);
                        continue;
                    }
                    if (!workspacesService.workspaceObjectExists(ref.workspaceKey, ref.type, ref.id)) {
                        deletedIds.add(ref);
                    }
                } else if (ref.type == TaggableType.APP) {
                    // An app is reported only when it has an id and is not visible to the user; a
                    // blank id is silently skipped.
                    if (StringUtils.isBlank(ref.id) || appsService.isAppVisibleToUser(authCtx, ref.projectKey, ref.id)) {
                        continue;
                    }
                    deletedIds.add(ref);
                } else {
                    // Incomplete references (no id, no project key or no type) are skipped rather
                    // than reported.
                    if (StringUtils.isBlank(ref.id) || StringUtils.isBlank(ref.projectKey) || ref.type == null) {
                        continue;
                    }
                    // A missing project reports the object without asking for permissions or
                    // existence.
                    if (!projectsService.projectExists(ref.projectKey)) {
                        deletedIds.add(ref);
                        continue;
                    }
                    // The permission test runs first and && short-circuits, so existence is only
                    // queried when the user may read the object; lacking permission is reported
                    // exactly like a deletion.
                    if (!(permissionsService.hasReadDashboardPermission(authCtx, ref.projectKey, ref.type, ref.id) && taggableObjectsReadService.exists(ref))) {
                        deletedIds.add(ref);
                        continue;
                    }
                    // For a project object linked into a workspace, the workspace must exist, must
                    // still contain this project object, and must grant READ; for example a
                    // dataset in project P whose workspace W was removed is reported here.
                    if (ref.workspaceKey != null && !ref.workspaceKey.isBlank() && !workspacesService.hasWorkspace(ref.workspaceKey)) {
                        deletedIds.add(ref);
                        continue;
                    }
                    if (ref.workspaceKey != null && !ref.workspaceKey.isBlank() && !workspacesService.workspaceObjectExists(ref.workspaceKey, ref.projectKey, ref.type, ref.id)) {
                        deletedIds.add(ref);
                        continue;
                    }
                    if (ref.workspaceKey != null && !ref.workspaceKey.isBlank() && !workspacesService.hasPerm(authCtx, ref.workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ)) {
                        deletedIds.add(ref);
                    }
                }
            }
        }
        writeJSON(resp, deletedIds);
    }

    @AuditedCall({"msgType", "tags-edit"})
    @RequestMapping(value = "/apply-tagging")
    public void applyTags(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam() String request) throws Exception {

        // All operations share one write transaction, so they either all commit together or none
        // do.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            TaggingRequest taggingRequest = JSON.parse(request, TaggingRequest.class);

            // check user privileges
            for (TaggableObjectRef ref: taggingRequest.elements) {
                // Every element must pass WRITE_CONF before any operation runs, so a single
                // forbidden project aborts the request with nothing applied.
                projectsService.checkPerm(user, ref.projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            }

            // Each operation is applied to the whole element list, in the order the request gives
            // them.
            for (TaggingOperation taggingOperation: taggingRequest.operations) {
                taggingService.executeTaggingRequest(user, taggingRequest.elements, taggingOperation);
            }

            // Commit happens only after every operation has succeeded.
            t.commit("Apply tagging");
        }

        // Success is signalled with an empty JSON object.
        writeEmptyJSONObj(resp);
    }

    @AuditedCall({"msgType", "tags-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/list-tags")
    public void listTags(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam() String projectKey) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            // When the project is not visible under the general settings, the caller must instead
            // pass a read-dashboard check with no object type or id; visible projects skip that
            // check.
            if (!projectsService.isVisible(projectKey, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN())) {
                projectsService.checkReadDashboardPerm(req, projectKey, null, null);
            }
            writeJSON(resp, taggingService.listTags(projectKey));
        }
    }

    @AuditedCall({"msgType", "tags-usage", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/list-tags-usage")
    public void listTagsUsage(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam() String projectKey) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            // Tag usage needs READ_CONF rather than the dashboard-level read used by the tag
            // listing above.
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            writeJSON(resp, taggingService.getTagNodeMap(projectKey));
        }
    }

    /**
     * The missing includeLimitedVisibility parameter binds to false, since Spring converts an
     * absent optional primitive boolean to false.
     */
    @AuditedCall({"msgType", "tags-list"})
    @RequestMapping(value = "/list-all-tags")
    public void listAllTags(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam(required = false) boolean includeLimitedVisibility) throws Exception {

        Map<String, TagsFile> tags;

        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            tags = taggingService.listAllTags(user, includeLimitedVisibility);
        }

        // The tag map is built inside the transaction but serialised after it closes.
        writeJSON(resp, tags);
    }

    @AuditedCall({"msgType", "tags-edit", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/set-tags")
    public void setTags(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam() String projectKey,
                           String data) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            // WRITE_CONF on the project is required before the tags file is replaced.
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // The service returns the finalised tags file, which is what the client receives
            // rather than the data it sent.
            TagsFile finalisedTags = taggingService.setTags(projectKey, JSON.parse(data, TagsFile.class), user);
            // Committing before writing the response means a client that receives the tags file
            // knows the change was stored.
            t.commit("Edited tags list");
            writeJSON(resp, finalisedTags);
        }
    }

    @AuditedCall({"msgType", "set-short-desc", "taggableObject", "${taggableObject}"})
    @RequestMapping(value = "/set-short-desc")
    public void setShortDesc(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam() String taggableObject,
                              String shortDesc) throws Exception {
        // The reference is parsed and its location resolved before the transaction; the resolved
        // location's project key, not ref.projectKey, is the one checked for WRITE_CONF.
        TaggableObjectRef ref = JSON.parse(taggableObject, TaggableObjectRef.class);
        AnyLoc loc = ref.getLoc().resolved();
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The returned context is unused; the call still fails the request when no user is
            // authenticated.
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, loc.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
            TaggableObject to = taggableObjectsReadService.getMandatory(ref);
            // shortDesc has no @RequestParam annotation, so Spring binds it as an optional
            // parameter; when absent it is null and is saved as null.
            to.shortDesc = shortDesc;
            taggableObjectsSaveService.save(to);
            // The commit message uses the reference's toString, so the transaction log names the
            // edited object.
            t.commit("Edited short desc for " + ref.toString());
        }
        writeEmptyJSONObj(resp);
    }

    @AuditedCall({"msgType", "get-metadata", "taggableObject", "${taggableObject}"})
    @RequestMapping("/get-metadata")
    public @ResponseBody
    TaggableObjectMetadata getMetadata(HttpServletRequest req,
                                       @RequestParam() TaggableObjectRef taggableObject) throws Exception {
        // Starts from empty metadata; the notebook branch replaces the instance, the other branch
        // fills four fields on it.
        TaggableObjectMetadata metadata = new TaggableObjectMetadata();
        AnyLoc loc = taggableObject.getLoc().resolved();
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, loc.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
            // Notebook metadata comes from the Jupyter service; every other type copies short
            // description, description, tags and custom fields from the stored object.
            if (taggableObject.type == TaggableType.JUPYTER_NOTEBOOK) {
                metadata = jupyterService.getMetadata(taggableObject.projectKey, taggableObject.id);
            } else {
                TaggableObject to = taggableObjectsReadService.getMandatoryUnsafe(taggableObject);
                metadata.shortDesc = to.shortDesc;
                metadata.description = to.description;
                metadata.tags = to.tags;
                metadata.customFields = to.customFields;
            }
        }
        // The object is returned through @ResponseBody and serialised by Spring instead of
        // writeJSON.
        return metadata;
    }

    @AuditedCall({"msgType", "set-metadata", "taggableObject", "${taggableObject}"})
    @RequestMapping(value = "/set-metadata")
    public void setMetadata(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam() String taggableObject,
                            @RequestParam() String request) throws Exception {
        TaggableObjectRef ref = JSON.parse(taggableObject, TaggableObjectRef.class);
        AnyLoc loc = ref.getLoc().resolved();

        // to stays null for notebooks, and that null is what later skips the SQL comment sync.
        TaggableObject to = null;
        String oldDescription = null;
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        AuthCtx authCtx;
        TaggableObjectMetadata metadata;
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, loc.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
            metadata = JSON.parse(request, TaggableObjectMetadata.class);
            if (ref.type == TaggableType.JUPYTER_NOTEBOOK) {
                jupyterService.setMetaData(authCtx, ref.projectKey, ref.id, metadata);
            } else {
                to = taggableObjectsReadService.getMandatory(ref);
                to.shortDesc = metadata.shortDesc;
                // The previous description is kept so that the post-commit step can tell whether
                // it changed.
                oldDescription = to.description;
                to.description = metadata.description;
                // Tags and custom fields are replaced as a whole from the request; any field
                // omitted from it overwrites the stored value.
                to.tags = metadata.tags;
                to.customFields = metadata.customFields;

                taggableObjectsSaveService.save(to);
            }
            t.commit("Edited short desc for " + ref.toString());
        }

        // sync comment to dataset table, outside the transaction, only when the description changed
        if (to != null && ref.type == TaggableType.DATASET) {
            // The cast relies on objects of type DATASET being SerializedDataset instances, as the
            // read service returns them.
            SerializedDataset dataset = (SerializedDataset) to;
            // Objects.equals handles nulls: "a" to "a" skips the sync, while null to "x" or "x" to
            // null triggers it.
            if (!Objects.equals(metadata.description, oldDescription)) {
                // Any messages from the comment sync are collected and become the response; when
                // no sync runs the response is an empty message list.
                sqlCommentService.addCommentToTable(dataset, metadata.description, authCtx, messages);
            }
        }

        writeJSON(resp, messages);
    }

    @AuditInline
    @RequestMapping("/clear")
    public void clear(HttpServletRequest req, HttpServletResponse resp, @RequestParam() String requests) throws Exception {
        // Every reference is resolved and checked inside one read transaction before any data is
        // cleared.
        List<TaggableObjectRef> parsedRequests = JSON.parse(requests, new TypeToken<ArrayList<TaggableObjectRef>>() {});

        // check permissions and then fail fast
        List<TaggableObject> tObjects = new ArrayList<>(parsedRequests.size());
        // authCtx is declared outside the try because the clearing loop runs after the transaction
        // closes.
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            for (TaggableObjectRef ref: parsedRequests) {
                AnyLoc loc = ref.getLoc().resolved();
                // One reference failing WRITE_CONF or not existing throws here, so nothing in the
                // batch is cleared.
                projectsService.checkPerm(authCtx, loc.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
                tObjects.add(taggableObjectsReadService.getMandatoryUnsafe(ref));
            }
        }
        // Results from each cleared object are merged into this single result.
        DeletionResult results = new DeletionResult();
        for (TaggableObject to: tObjects) {
            try {
                // Only datasets and managed folders can be cleared; any other type throws a
                // CodedException, which the catch below absorbs so the remaining objects are still
                // processed.
                if (to.getTaggableType() == TaggableType.DATASET) {
                    Dataset ds = Dataset.fromSerialized((SerializedDataset) to);
                    results.mergeFrom(datasetsDeletionService.clearDatasetData_NT(authCtx, ds, true, true));
                } else if (to.getTaggableType() == TaggableType.MANAGED_FOLDER) {
                    results.mergeFrom(managedFoldersService.clear(authCtx, (ManagedFolder) to));
                } else {
                    throw new CodedException(ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE, "Invalid object type: " + to.getTaggableType() + " cannot be cleared");
                }


                // The success audit event is emitted only when clearing returned without throwing.
                auditTrailService.generic("taggable-object-clear-data")
                    .with("itemType", to.getTaggableType().toString())
                    .with("projectKey", to.getProjectKey())
                    .with("id", to.getFullId())
                    .emit();
            } catch (Exception e) {
                // A failure is logged and audited for that one object, and its exception is not
                // merged into results, so the loop moves on to the next object.
                logger.error("Failed to clear dataset", e);
                auditTrailService.failure("taggable-object-clear-data", e)
                    .with("itemType", to.getTaggableType().toString())
                    .with("projectKey", to.getProjectKey())
                    .with("id", to.getFullId())
                    .emit();
            }
        }
        // Results are summarised before being written as JSON.
        results.summarize();
        writeJSON(resp, results);
    }

    @AuditNotNeeded
    @RequestMapping("/compute-deletion-impact")
    public void computeDeletionImpact(HttpServletRequest req, HttpServletResponse resp, @RequestParam() String request, @RequestParam(required = false) String contextProjectKey) throws Exception {
        // Items are parsed into a Set, and each one is validated before any transaction is opened.
        Set<DeletionRequestItem> items = JSON.parse(request, new TypeToken<Set<DeletionRequestItem>>() {});
        final Set<DeletionRequestItem> toDelete = new HashSet<>();
        final Set<ImpactedComputable> toUnshare = new HashSet<>();
        final Set<TaggableObjectRef> ignored = new HashSet<>();
        for (DeletionRequestItem dr: items) {
            // A missing id, project key or type rejects the whole request.
            checkNotBlank(dr.id, "Id not specified");
            checkNotBlank(dr.projectKey, "Project key not specified");
            checkNotNull(dr.type, "Type not specified");
            // Every requested item goes into ignored, whether it will be deleted or unshared, so
            // the impact computation does not count requested objects among those impacted.
            ignored.add(new TaggableObjectRef(dr.projectKey, dr.type, dr.id));
            // An item is foreign when its id contains a dot or its project differs from the
            // context project; for example id "OTHER.ds" is foreign, id "ds" in project P with
            // context Q is foreign, and id "ds" with no context project is local.
            boolean isForeign = dr.id.contains(".") || (contextProjectKey != null && !contextProjectKey.equals(dr.projectKey));
            if (isForeign) {
                // Foreign items are turned into impacted computables so they can be reported as
                // objects to unshare rather than delete.
                ImpactedComputable ic = new ImpactedComputable();
                ic.id = dr.id;
                ic.projectKey = dr.projectKey;
                ic.type = dr.type;
                ic.displayName = dr.displayName;
                toUnshare.add(ic);
            } else {
                toDelete.add(dr);
            }
        }
        TaggableObjectsDeletionService.DeletionImpact impact;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // The service computes the impact of deleting the local items, given what will be
            // unshared and ignored.
            impact = taggableObjectsDeletionService.computeDeletionImpact(contextProjectKey, toDelete, toUnshare, ignored, authCtx);
        }
        // The impact's unshare set is overwritten with the set built here after the service call
        // returns.
        impact.toUnshare = toUnshare;
        writeJSON(resp, impact);
    }

    @AuditInline
    @RequestMapping("/delete")
    public void delete(HttpServletRequest req, HttpServletResponse resp, @RequestParam() String request, @RequestParam() String contextProjectKey) throws Exception {
        // A LinkedHashSet keeps the request order, which toDelete also keeps when items are handed
        // to the deletion service.
        Set<DeletionRequestItem> items = JSON.parse(request, new TypeToken<LinkedHashSet<DeletionRequestItem>>() {});
        Set<TaggableObjectRef> ignored = new HashSet<>();
        Set<DeletionRequestItem> toDelete = new LinkedHashSet<>();
        Set<TaggableObjectRef> toUnshare = new HashSet<>();
        AuthCtx authCtx = null;
        Map<DeletionRequestItem, TaggableObject> taggableObjectsMap = new HashMap<>(items.size());
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            for (DeletionRequestItem dr: items) {
                // Same foreign rule as in computeDeletionImpact; here the context project key is a
                // required parameter.
                boolean isForeign = dr.id.contains(".") || (contextProjectKey != null && !contextProjectKey.equals(dr.projectKey));
                TaggableObjectRef drAsTaggableObjectRef = new TaggableObjectRef(dr.projectKey, dr.type, dr.id);
                ignored.add(drAsTaggableObjectRef);
                if (!isForeign) {
                    // fail fast area
                    taggableObjectsDeletionService.failIfCannotDelete(dr, authCtx);
                    toDelete.add(dr);
                    // Each local item is mapped to its loaded object so deletion can proceed after
                    // the read transaction has closed.
                    TaggableObject to = taggableObjectsReadService.getMandatoryUnsafe(dr);
                    taggableObjectsMap.put(dr, to);
                } else {
                    // Foreign items are not deleted; their references are collected for unsharing
                    // from the context project.
                    toUnshare.add(drAsTaggableObjectRef);
                }
            }
        }
        // Deletion runs outside the read transaction, using the objects loaded inside it.
        DeletionResult result = taggableObjectsDeletionService.delete_NT(toDelete, taggableObjectsMap, contextProjectKey, ignored, authCtx);
        // Unsharing runs after deletion; its failure does not undo deletions and is instead added
        // to the result as a fatal message with the exception's chained causes.
        try {
            taggableObjectsDeletionService.stopExposeObjects_NT(authCtx, toUnshare, contextProjectKey);
        } catch (Exception e) {
            logger.warn("Failed to unshare object", e);
            result.withFatalV(ERR_OBJECT_UNSHARE_ERROR, "Unable to unshare objects due to the following error: %s", getMessageWithCauses(e));
        }
        writeJSON(resp, result);
    }

    /**
     * Handlers above log through this logger when clearing or unsharing fails.
     */
    static DKULogger logger = DKULogger.getLogger("dip.taggableItems.controller");
}
