/*
 * Spring MVC controller behind /api/workspaces that lists, reads, creates, updates and deletes
 * workspaces, manages the objects inside them (add, duplicate, remove, pin, rename), serves object
 * thumbnails and timelines, and resends pending invitation emails. Most handlers follow one
 * sequence: resolve the user and check the workspace privilege inside a read transaction; run
 * datastory or email side work with no transaction open; apply the workspace change inside a write
 * transaction committed with a message; then re-read the workspace through the private
 * getWorkspace helper and write it as JSON. The _NT enrichment and timeline calls are always made
 * after the surrounding transaction block has closed.
 */
package com.daltetra.dip.server.controllers;

import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.SHARE_TO_WORKSPACES;
import static com.google.common.base.Preconditions.checkArgument;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions.PermissionItem;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges.WorkspaceLevelPrivilegeType;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.notifications.emails.AbstractInviteEmailSendService.InvitationEmailSendResult;
import com.daltetra.dip.server.notifications.emails.WorkspaceInviteEmailSendService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ImageService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.workspace.WorkspaceTimelinesService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.Workspace.WorkspaceObject;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/workspaces")
public class WorkspacesController extends DIPInternalControllerBase {

    /*
     * ==========================================================================
     * Messages
     * ==========================================================================
     */

    public static class WorkspaceInfo {
        /**
         * Filled by the getWorkspace endpoint with the workspace after both interest and
         * last-modified-by-me enrichment.
         */
        public Workspace workspace;
        /**
         * Loaded through getWorkspaceTimeline_NT with the arguments 0 and 100, the same call the
         * /timeline endpoint makes.
         */
        public WorkspaceTimelinesService.WorkspaceTimelineWithVersioning timeline;
    }

    /**
     * Response of getWorkspaceObject. workspaceKey echoes the request parameter, and workspace is
     * the containing workspace enriched with interest.
     */
    public static class WorkspaceObjectInfo {
        public String workspaceKey;
        public Workspace workspace;
        public WorkspaceObject object;
    }

    /**
     * Response of updateWorkspaceObject. The tag map comes from the workspace re-read after the
     * commit, so the client receives tag definitions that match the updated object.
     */
    public static class WorkspaceObjectUpdateInfo {
        public WorkspaceObject object;
        public Map<String,TaggingService.TagInfo> workspaceObjectTags;
    }

    /**
     * Does not contain items here
     */

    @UIModel
    public static class WorkspaceHead {
        /**
         * WorkspaceHead is a summary built field by field from a Workspace plus two timeline
         * timestamps. Items are left out so that listing many workspaces stays small.
         */
        public String workspaceKey;
        public String displayName;
        public @Nullable String description;
        public @Nullable String shortDesc;
        public String color;
        public Map<String,TaggingService.TagInfo> workspaceObjectTags;
        /**
         * Assigned by reference from the source workspace, so the head and the workspace share the
         * same list instance.
         */
        List<PermissionItem> permissions;
        /**
         * Value from getWorkspaceLastModification_NT, or -1 when listWorkspaceHeads could not read
         * the timeline for this workspace.
         */
        public long lastModifiedOn;
        /**
         * Value from getWorkspaceLastModificationForUser_NT for the caller's associated user, or
         * -1 on the same failure path as lastModifiedOn.
         */
        public long lastModifiedByCurrentUser;

        /**
         * Copies scalar fields and takes the tag map and the permission list by reference. Later
         * changes to those collections on the Workspace object show through the head.
         */
        public WorkspaceHead(Workspace workspace, long lastModifiedOn, long lastModifiedByCurrentUser) {
            this.workspaceKey = workspace.workspaceKey;
            this.displayName = workspace.displayName;
            this.description = workspace.description;
            this.shortDesc = workspace.shortDesc;
            this.color = workspace.color;
            this.workspaceObjectTags = workspace.workspaceObjectTags;
            this.permissions = workspace.permissions;
            this.lastModifiedOn = lastModifiedOn;
            this.lastModifiedByCurrentUser = lastModifiedByCurrentUser;
        }
    }

    /*
     * ==========================================================================
     * Services
     */

    @Autowired private UIAuthService authService;
    /**
     * Source of workspace reads, permission checks, object changes, datastory operations and
     * enrichment. Nearly every endpoint goes through it.
     */
    @Autowired private WorkspacesService workspacesService;
    /**
     * beginRead opens the read transactions used for authentication and permission checks.
     * beginWriteForUI opens the write transactions, whose changes are committed by an explicit
     * t.commit with a message.
     */
    @Autowired private TransactionService transactionService;
    /**
     * Supplies the last-modification timestamps and the timeline snapshots. Each of these calls is
     * made outside any transaction block.
     */
    @Autowired private WorkspaceTimelinesService workspaceTimelinesService;
    @Autowired private ProjectsService projectsService;
    /**
     * Sends invitation emails and persists their statuses. It is used only by
     * resendWorkspaceInvitationEmail.
     */
    @Autowired private WorkspaceInviteEmailSendService workspaceInviteEmailSendService;
    /**
     * Used only by removeObjects, to delete the custom thumbnail images of removed objects.
     */
    @Autowired private ImageService imageService;

    /*
     * ==========================================================================
     * API
     */

    /**
     * List all workspace accessible by the logged-in user with optional required privilege.
     * 
     * @param accessLevel
     * @throws Exception
     */
    @AuditedCall({"msgType", "workspace-list"})
    @RequestMapping("/list")
    public void listWorkspaces(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(defaultValue="READ") WorkspaceLevelPrivilegeType accessLevel) throws Exception {
        // The list is filled inside the read transaction and serialized after it closes, so the
        // JSON writing runs with no transaction open.
        List<Workspace> workspaceList;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Only workspaces where the caller holds at least accessLevel are returned.
            // accessLevel defaults to READ when the parameter is omitted.
            workspaceList = workspacesService.listAccessibleWorkspacesUnsafe(authCtx, accessLevel);
        }
        writeJSON(resp, workspaceList);
    }

    /**
     * Returns hashed keys of all workspaces, not only accessible ones. The only requirement is an
     * authenticated user, and raw keys never appear in the response.
     */
    @AuditedCall({"msgType", "workspace-list-hashes"})
    @RequestMapping("/list-all-key-hashes")
    public void listAllKeyHashes(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        List<String> keyHashes;
        try (Transaction t = transactionService.beginRead()) {
            // The returned context is discarded; the call is made only for its requirement that a
            // logged-in user exists.
            authService.getMandatoryUser(req);
            // Every key goes through KeyHashingUtils.hashKey, and the output keeps the order of
            // listWorkspaceKeys.
            keyHashes = workspacesService.listWorkspaceKeys().stream().map(KeyHashingUtils::hashKey).collect(Collectors.toList());
        }
        writeJSON(resp, keyHashes);
    }

    /**
     * List all workspace accessible by the logged-in user with optional required privilege.
     *
     * @param accessLevel
     * @throws Exception
     */
    @AuditedCall({"msgType", "workspace-list-heads"})
    @ResponseBody
    @RequestMapping("/list-heads")
    public List<WorkspaceHead> listWorkspaceHeads(HttpServletRequest req,
                                                  @RequestParam(defaultValue="READ") WorkspaceLevelPrivilegeType accessLevel) throws Exception {
        // The same access filtering as listWorkspaces applies. The difference is that each
        // workspace is reduced to a WorkspaceHead carrying two timestamps.
        List<Workspace> workspaceList;
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            // authCtx is kept beyond the transaction because the per-workspace timestamp lookups
            // below need the associated user.
            authCtx = authService.getMandatoryUser(req);
            workspaceList = workspacesService.listAccessibleWorkspacesUnsafe(authCtx, accessLevel);

        }
        // Presized to the workspace count, since exactly one head is added per workspace, whether
        // or not its timeline read succeeds.
        List<WorkspaceHead> res = new ArrayList<>(workspaceList.size());
        for (Workspace workspace : workspaceList) {
            try {
                // Makes two timeline lookups per workspace, both outside the read transaction: the
                // global last modification and the last modification by this user.
                res.add(
                    new WorkspaceHead(
                            workspace,
                            workspaceTimelinesService.getWorkspaceLastModification_NT(workspace.workspaceKey),
                            workspaceTimelinesService.getWorkspaceLastModificationForUser_NT(workspace.workspaceKey, authCtx.getAssociatedDSSUser())
                    ));
            } catch (CodedSQLException e) {
                // On a CodedSQLException the head is still added, with -1 for both timestamps. For
                // example, 5 accessible workspaces with one failing lookup still yield 5 heads,
                // one of them holding -1 values.
                logger.warn(String.format("Error reading timeline info on workspace %s - ignore it", workspace.workspaceKey), e);
                // don't cause everything to fail because of an issue with one timeline info
                res.add(new WorkspaceHead(workspace, -1, -1));
            }
        }
        // Returned through @ResponseBody, so Spring serializes the list instead of writeJSON.
        return res;
    }

    /**
     * Get a workspace by its key.
     * 
     * @param workspaceKey
     * @throws Exception
     */
    @AuditedCall(value={"msgType", "workspace-get", "workspaceKey", "${workspaceKey}"})
    @RequestMapping("/get")
    public void getWorkspace(HttpServletRequest req, HttpServletResponse resp, @RequestParam String workspaceKey) throws Exception {
        // result is loaded under the read transaction and then mutated in place by the two enrich
        // calls after the transaction closes.
        Workspace result;
        WorkspaceInfo workspaceInfo = new WorkspaceInfo();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

            // READ is checked before the workspace is loaded, so an unauthorized caller gets the
            // security exception without any data being read.
            checkWorkspacePerm(authCtx, workspaceKey, WorkspaceLevelPrivilegeType.READ);

            result = workspacesService.getWorkspace(authCtx, workspaceKey);
        }
        // Both enrichments run after the read transaction has closed and set extra fields on the
        // same Workspace instance that is serialized below.
        workspacesService.enrichWithInterest_NT(authCtx, result);
        workspacesService.enrichWithLastModifiedByMe_NT(authCtx, result);
        workspaceInfo.workspace = result;
        // The timeline is fetched with no transaction open, using the same arguments 0 and 100 as
        // getTimeline.
        workspaceInfo.timeline = workspaceTimelinesService.getWorkspaceTimeline_NT(workspaceKey, 0, 100);
        writeJSON(resp, workspaceInfo);
    }

    /**
     * Resolves one object of the workspace from type and id and returns its thumbnail data as a
     * JSON string. Stories are resolved inside the transaction but rendered after it closes.
     */
    @AuditedCall({"msgType", "workspace-object-get-thumbnail", "workspaceKey", "${workspaceKey}", "projectKey", "${projectKey}", "type", "${type}", "objectId", "${objectId}"})
    @RequestMapping(value="/{workspaceKey}/thumbnail", method = RequestMethod.GET)
    @ResponseBody
    public void getWorkspaceObjectThumbnail(HttpServletRequest req, HttpServletResponse resp,
                                            @PathVariable String workspaceKey,
                                            @RequestParam(required = false) String projectKey,
                                            @RequestParam(required = true) TaggableType type,
                                            @RequestParam String id) throws Exception {
        // Stays the empty string when the object is not found, so a missing object produces ""
        // rather than an error.
        String thumbnailData = "";
        // Stories get their thumbnail from enrichDatastory after the read transaction. Every other
        // type reads it through getWorkspaceObjectThumbnailData inside the transaction.
        boolean isStory = type == TaggableType.WORKSPACE_STORY;
        Optional<Workspace.WorkspaceObject> workspaceObject;
        AuthCtx authCtx;

        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // READ on the workspace is the only privilege checked; no separate check is made on
            // the individual object.
            workspacesService.checkPerm(authCtx, workspaceKey, WorkspaceLevelPrivilegeType.READ);
            Workspace workspace = workspacesService.getWorkspace(authCtx, workspaceKey, false, false);
            if(type == TaggableType.WORKSPACE_APP){
                // Ids beginning with "PROJECT_" are looked up through getAppObject. Any other id
                // goes through getAppByObjectId.
                workspaceObject = Optional.ofNullable(id.startsWith("PROJECT_") ? workspace.getAppObject(id) : workspace.getAppByObjectId(id));
            } else if(type == TaggableType.WORKSPACE_LINK) {
                workspaceObject = Optional.ofNullable(workspace.getLinkByObjectId(id));
            } else if(isStory) {
                workspaceObject = Optional.ofNullable(workspace.getStoryByObjectId(id));
            } else if(projectKey != null) {
                // Types other than app, link and story are resolved as project references, keyed
                // by the triple of projectKey, type and id.
                workspaceObject = Optional.ofNullable(workspace.getReference(new TaggableObjectRef(projectKey, type, id)));
            } else {
                // Reached only for a non-app, non-link, non-story type sent without projectKey.
                throw new IllegalArgumentException("Cannot get thumbnail");
            }
            // Optional.ofNullable turns a missing object into an empty result here. Non-story
            // lookups therefore fall back to "" instead of throwing.
            if(!isStory)
                thumbnailData = workspaceObject.isPresent() ? workspacesService.getWorkspaceObjectThumbnailData(authCtx, workspaceKey, workspaceObject.get()) : "";
        }
        // A story that was not found leaves thumbnailData at "". A story that was found is
        // enriched, and its thumbnailData field is read afterwards.
        if(isStory && workspaceObject.isPresent()) {
            workspacesService.enrichDatastory(authCtx, workspaceObject.get(), workspaceKey);
            thumbnailData = workspaceObject.get().thumbnailData;
        }
        writeJSON(resp, thumbnailData);

    }

    /**
     * Create a new workspace
     * 
     * @param workspace The workspace
     * @throws Exception
     */
    @AuditedCall({"msgType", "workspace-create"})
    @RequestMapping(value="/create", method=RequestMethod.POST)
    public void createWorkspace(HttpServletRequest req, HttpServletResponse resp, @RequestParam String workspace) throws Exception {
        // The workspace arrives as a JSON string in a request parameter, not as a request body.
        Workspace wks = JSON.parse(workspace, Workspace.class);
        // The key is validated before any transaction opens, so an invalid key fails without
        // touching storage.
        Preconditions.checkArgument(WorkspacesService.isValidWorkspaceKey(wks.workspaceKey), "workspaceKey contains invalid character");
        DSSAuthCtx authCtx;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The cast to DSSAuthCtx gives access to getPermissions. mayCreateWorkspaces is a
            // global user permission, because no workspace exists yet to hold a privilege.
            authCtx = (DSSAuthCtx)authService.getMandatoryUser(req);
            if(!authCtx.getPermissions().mayCreateWorkspaces())
                throw new SecurityException("You may not create new workspaces");
            workspacesService.createWorkspace(authCtx, wks);
            // The commit must happen before the read-back below, which opens its own read
            // transaction.
            t.commit("Create workspace " + wks.workspaceKey);
        }

        // The private getWorkspace helper is called only after the write transaction has closed,
        // as its own comment requires.
        writeJSON(resp, getWorkspace(authCtx, wks.workspaceKey));
    }

    /**
     * Modify parameters of a workspace
     * 
     * @param workspace The workspace
     * @throws Exception
     */
    @AuditedCall({"msgType", "workspace-update"})
    @RequestMapping(value="/update", method=RequestMethod.PUT)
    public void updateWorkspace(HttpServletRequest req, HttpServletResponse resp, @RequestParam String workspace) throws Exception {
        Workspace wks = JSON.parse(workspace, Workspace.class);
        AuthCtx authCtx;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The user is taken from the write transaction rather than resolved again through
            // authService.
            authCtx = t.getUser();
            // Changing workspace parameters requires ADMIN, not just WRITE.
            checkWorkspacePerm(authCtx, wks.workspaceKey, WorkspaceLevelPrivilegeType.ADMIN);
            workspacesService.updateWorkspace(authCtx, wks);
            t.commit("Update workspace " + wks.workspaceKey);
        }

        // The response is the re-read, interest-enriched workspace, not the parsed input.
        writeJSON(resp, getWorkspace(authCtx, wks.workspaceKey));
    }

	/**
	 * Resends an invitation to one pending email. A read transaction checks ADMIN and the pending
	 * entry, the email is sent with no transaction open, and a write transaction re-checks the
	 * entry and saves the send statuses.
	 */
	@AuditedCall(value={"msgType", "workspace-resend-invitation-email", "workspaceKey", "${workspaceKey}", "email", "${email}"})
    @RequestMapping("/resend-workspace-invitation-email")
    public void resendWorkspaceInvitationEmail(HttpServletRequest req, HttpServletResponse resp, @RequestParam String workspaceKey,@RequestParam String email) throws IOException, DKUSecurityException {
        GeneralSettings gs;
        AuthCtx authCtx;
        // A blank email is rejected before any transaction opens or any lookup runs.
        checkArgument(StringUtils.isNotBlank(email), "Missing email address");
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkWorkspacePerm(authCtx, workspaceKey, WorkspaceLevelPrivilegeType.ADMIN);
            // The general settings are captured inside the read transaction and handed to the
            // email service once the transaction has closed.
            gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            Workspace pendingCheckWorkspace = workspacesService.getWorkspace(authCtx, workspaceKey, true, false);
            checkArgument(pendingCheckWorkspace.permissions.stream().anyMatch(item -> item != null && email.equalsIgnoreCase(item.pendingUserEmail)),
                    "No matching pending email permission found on workspace %s for email %s", workspaceKey, email);
        }
        // Filled by sendInviteEmails, then passed to updateEmailStatusesAndSaveWorkspace, and
        // finally returned to the client.
        InvitationEmailSendResult result = new InvitationEmailSendResult();
        // The email is sent with no transaction open, between the read check and the write that
        // records statuses.
        workspaceInviteEmailSendService.sendInviteEmails(authCtx, result, workspaceKey, email, authCtx.getIdentifier(), gs);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The workspace is re-read inside the write transaction, and the pending entry is
            // checked again against that fresh copy.
            Workspace workspace = workspacesService.getWorkspace(authCtx, workspaceKey, true, false);
            PermissionItem matchingPendingEmailPermission = workspace.permissions.stream()
                    .filter(item -> item != null && email.equalsIgnoreCase(item.pendingUserEmail))
                    .findFirst()
                    .orElse(null);
            if (matchingPendingEmailPermission == null) {
                throw new IllegalArgumentException(String.format("No matching pending email permission found on workspace %s for email %s", workspaceKey, email));
            }
            // Statuses are saved from result, keyed by workspace and sender. The matched
            // permission item is used only for the existence check above.
            workspaceInviteEmailSendService.updateEmailStatusesAndSaveWorkspace(workspaceKey, authCtx.getIdentifier(), result);
            t.commit("Sent workspace invitation emails");
        }

        writeJSON(resp, result);
    }

    /**
     * Delete a workspace by its key
     * 
     * @param workspaceKey
     * @throws Exception
     */
    @AuditedCall({"msgType", "workspace-delete", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value="/delete", method=RequestMethod.POST)
    public void deleteWorkspace(HttpServletRequest req, HttpServletResponse resp, @RequestParam String workspaceKey) throws Exception {
        // Loading, datastory deletion and workspace deletion run in three separate steps. Only the
        // last one runs in a write transaction.
        AuthCtx authCtx;
        Workspace workspace;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkWorkspacePerm(authCtx, workspaceKey, WorkspaceLevelPrivilegeType.ADMIN);
            workspace = workspacesService.getWorkspace(authCtx, workspaceKey, false, false);
        }
        // The workspace's datastories are deleted before its record, with no transaction open. A
        // failure here stops the request before the workspace itself is deleted.
        workspacesService.deleteDatastories(authCtx, workspace,workspace.workspaceObjects, true);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // No AuthCtx is passed here; the ADMIN check made in the earlier read transaction is
            // what authorizes the deletion.
            workspacesService.deleteWorkspace(workspaceKey);
            t.commit("Delete workspace " + workspaceKey);
        }
        // Replies with an empty JSON string.
        writeJSON(resp, "");
    }

    /**
     * Get a workspace object
     * 
     * @param workspaceKey
     * @throws Exception
     */
    @AuditedCall(value = {"msgType", "workspace-get-object", "workspaceKey", "${workspaceKey}", "objectKey", "${objectKey}"})
    @RequestMapping(value = "/get-object")
    public void getWorkspaceObject(HttpServletRequest req, HttpServletResponse resp, @RequestParam String workspaceKey, @RequestParam WorkspaceObject objectKey) throws Exception {
        WorkspaceObjectInfo workspaceObjectInfo = new WorkspaceObjectInfo();
        workspaceObjectInfo.workspaceKey = workspaceKey;
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkWorkspacePerm(authCtx, workspaceKey, WorkspaceLevelPrivilegeType.READ);
            // The object is fetched through the Mandatory variant, and READ on the workspace was
            // checked just before.
            workspaceObjectInfo.object = workspacesService.getWorkspaceObjectMandatory(authCtx, workspaceKey, objectKey);
            workspaceObjectInfo.workspace = workspacesService.getWorkspace(authCtx, workspaceKey);
        }
        // The object overload takes the workspace key as well. Both enrich calls run after the
        // read transaction closes.
        workspacesService.enrichWithInterest_NT(authCtx, workspaceKey, workspaceObjectInfo.object);
        workspacesService.enrichWithInterest_NT(authCtx, workspaceObjectInfo.workspace);
        writeJSON(resp, workspaceObjectInfo);
    }

    /**
     * Modify the name and tags of a workspace object
     * 
     * @param workspaceKey
     * @throws Exception
     */
    @AuditedCall({"msgType", "workspace-update-object", "workspaceKey", "${workspaceKey}", "object", "${object}"})
    @RequestMapping(value="/update-object", method=RequestMethod.PUT)
    public void updateWorkspaceObject(HttpServletRequest req, HttpServletResponse resp, @RequestParam String workspaceKey, @RequestParam WorkspaceObject object) throws Exception {
        // Runs in four phases: check access and load in a read transaction, update the datastory
        // outside any transaction, write the object in a write transaction, then re-read and
        // enrich in another read transaction.
        DSSAuthCtx authCtx;
        Workspace workspace;

        //We first check access and read stuff not requiring an open RW transaction since we might do edition of Datastories
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkWorkspacePerm(authCtx, workspaceKey, WorkspaceLevelPrivilegeType.WRITE);
            workspace = workspacesService.getWorkspace(authCtx, workspaceKey, false, false);
            // Beyond WRITE on the workspace, access to the specific object id is checked against
            // the loaded workspace.
            workspacesService.checkWorkspaceObjectAccess(authCtx, workspace, object.id);
        }

        // If the datastory update throws, the write transaction below never opens, so the object's
        // name and tags stay unchanged.
        workspacesService.updateDatastory(authCtx, workspace, object);

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // A blank customName is stored as null. For a customName of "  ", the commit message
            // then falls back to defaultName.
            if (StringUtils.isBlank(object.customName))
                object.customName = null;
            workspacesService.updateWorkspaceObject(authCtx, workspace, object);
            t.commit("Editing object's name " + StringUtils.defaultIfBlank(object.customName, object.defaultName));
            // The reload notice is published after the commit, while the write transaction block
            // is still open.
            workspacesService.publishWorkspaceReloadNeeded(authCtx, workspace.workspaceKey);
        }

        WorkspaceObjectUpdateInfo workspaceObjectUpdateInfo = new WorkspaceObjectUpdateInfo();
        try (Transaction ignored = transactionService.beginRead()) {
            // The workspace is re-read so that the response reflects the committed state rather
            // than the request payload.
            Workspace updatedWorkspace = workspacesService.getWorkspace(authCtx, workspaceKey, false, false);

            // The object is looked up by the request's id. IllegalStateException is thrown if it
            // has disappeared from the committed workspace.
            WorkspaceObject updatedObject = WorkspacesService.findObjectWithId(updatedWorkspace, object.id);
            if (updatedObject == null)
                throw new IllegalStateException("Updated workspace object could not be found");

            workspacesService.enrichWorkspaceObject(authCtx, workspaceKey, updatedObject);
            workspaceObjectUpdateInfo.object = updatedObject;
            workspaceObjectUpdateInfo.workspaceObjectTags = updatedWorkspace.workspaceObjectTags;
        }
        // The interest and last-modified-by-me enrichment runs after the last read transaction
        // closes, on the object being returned.
        workspacesService.enrichWithInterest_NT(authCtx, workspaceKey, workspaceObjectUpdateInfo.object);
        workspacesService.enrichWithLastModifiedByMe_NT(authCtx, workspaceObjectUpdateInfo.object);
        writeJSON(resp, workspaceObjectUpdateInfo);

    }

    /**
     * Modify the name and tags of multiple workspace objects
     *
     * @param workspaceKey
     * @throws Exception
     */
    @AuditedCall({"msgType", "workspace-update-objects"})
    @RequestMapping(value="/update-objects", method=RequestMethod.POST)
    public void updateWorkspaceObjects(HttpServletRequest req, HttpServletResponse resp, @RequestParam String workspaceKey, @RequestParam List<WorkspaceObject> workspaceObjects) throws Exception {
        // Unlike the single-object path, all objects are written in one transaction and one
        // commit, and datastories are updated only after that commit.
        DSSAuthCtx authCtx;
        Workspace workspace;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkWorkspacePerm(authCtx, workspaceKey, WorkspaceLevelPrivilegeType.WRITE);
            workspace = workspacesService.getWorkspace(authCtx, workspaceKey);
        }
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Each object gets the same blank-to-null customName normalization as
            // updateWorkspaceObject before it is written.
            for (WorkspaceObject object : workspaceObjects) {
                if (StringUtils.isBlank(object.customName)) {
                    object.customName = null;
                }
                workspacesService.updateWorkspaceObject(authCtx, workspace, object);
            }
            // Here the reload notice is published inside the transaction before the commit, once
            // all objects have been written.
            workspacesService.publishWorkspaceReloadNeeded(authCtx, workspace.workspaceKey);
            // The ids are joined for the commit message; objects with ids 3 and 7 give "Updating
            // workspace objects with ids: 3, 7".
            String ids = workspaceObjects.stream().map(object -> String.valueOf(object.id)).collect(Collectors.joining(", "));
            t.commit("Updating workspace objects with ids: " + ids);
        }
        // Datastory updates run per object after the commit, with no transaction open.
        for (WorkspaceObject object : workspaceObjects) {
            workspacesService.updateDatastory(authCtx, workspace, object);
        }
        writeJSON(resp, getWorkspace(authCtx, workspaceKey));
    }


    /**
     * Pins or unpins the given objects according to isPinned in one write transaction, after a
     * WRITE check, and replies with the re-read workspace.
     */
    @AuditedCall({"msgType", "workspace-pin-objects"})
    @RequestMapping(value="/pin-objects", method=RequestMethod.POST)
    public void pinWorkspaceObjects(HttpServletRequest req, HttpServletResponse resp, @RequestParam String workspaceKey, @RequestParam List<WorkspaceObject> workspaceObjects, @RequestParam Boolean isPinned) throws Exception {
        DSSAuthCtx authCtx;
        Workspace workspace;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkWorkspacePerm(authCtx, workspaceKey, WorkspaceLevelPrivilegeType.WRITE);
            workspace = workspacesService.getWorkspace(authCtx, workspaceKey);
        }
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            workspacesService.pinWorkspaceObjects(authCtx, workspace, workspaceObjects, isPinned);
            String ids = workspaceObjects.stream().map(object -> String.valueOf(object.id)).collect(Collectors.joining(", "));
            t.commit("Pinning workspace objects with ids: " + ids);
        }
        writeJSON(resp, getWorkspace(authCtx, workspaceKey));
    }

    /**
     * Share objects with everyone able to read a workspace
     * 
     * @param workspaceKey
     * @param workspaceObjects
     * @throws Exception
     */
    @AuditedCall({"msgType", "add-objects-to-workspace"})
    @RequestMapping(value="/add-objects", method=RequestMethod.POST)
    public void addObjects(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam String workspaceKey,
                           @RequestParam List<WorkspaceObject> workspaceObjects,
                           @RequestParam(value = "options", required = false) WorkspacesService.AddObjectsOptions options) throws Exception {
        // Rights are checked in two layers: share rights for objects that need them, then WRITE on
        // the target workspace for every call.
        DSSAuthCtx authCtx;
        Workspace workspace;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            // Only objects for which needsShareToWorkspaceRights returns true need the global
            // share permission and the project-level checks below.
            List<WorkspaceObject> workspaceObjectsNeedsRightsCheck = collectShareToWorkspacesRights(workspaceObjects);

            // When no object needs share rights, both the global mayShareToWorkspaces check and
            // the project checks are skipped.
            if(!workspaceObjectsNeedsRightsCheck.isEmpty()) {
                if(!authCtx.getPermissions().mayShareToWorkspaces())
                    throw new SecurityException("You may not share objects to workspaces");

                // One SHARE_TO_WORKSPACES check runs per distinct project key among the objects
                // that need rights. For example, three objects from two projects give two checks.
                for(String projectKey : collectProjectKeys(workspaceObjectsNeedsRightsCheck))
                    projectsService.checkPerm(authCtx, projectKey, SHARE_TO_WORKSPACES);
            }

            // WRITE on the target workspace is required whether or not any share rights were
            // needed.
            workspacesService.checkPerm(authCtx, workspaceKey, WorkspaceLevelPrivilegeType.WRITE);
            workspace = workspacesService.getWorkspace(authCtx, workspaceKey);
        }
        // Datastories are created before the objects are added, with no transaction open. A
        // failure here means addObjects never runs.
        workspacesService.createDatastories(authCtx,workspace,workspaceObjects);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // options may be null, since the request parameter is optional.
            workspacesService.addObjects(authCtx, workspace, workspaceObjects, options);
            t.commit("Share objects in workspace " + workspaceKey);
        }

        writeJSON(resp, getWorkspace(authCtx, workspaceKey));
    }

    @AuditedCall({"msgType", "duplicate-objects-in-workspace"})
    @RequestMapping(value="/duplicate-objects", method=RequestMethod.POST)
    public void duplicateObjects(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String workspaceKey,
                            @RequestParam List<WorkspaceObject> objectsToDuplicate) throws Exception {
        // Only WRITE on the workspace is checked here; unlike addObjects, there is no share-rights
        // check.
        DSSAuthCtx authCtx;
        Workspace workspace;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            workspacesService.checkPerm(authCtx, workspaceKey, WorkspaceLevelPrivilegeType.WRITE);
            workspace = workspacesService.getWorkspace(authCtx, workspaceKey);
        }
        // The datastories are duplicated with no transaction open, before the objects are added in
        // the write transaction.
        workspacesService.duplicateDatastories(authCtx, workspace, objectsToDuplicate);

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // A fresh options object is used with copySourceTagsOnAdd set, so the duplicates carry
            // the source objects' tags.
            WorkspacesService.AddObjectsOptions options = new WorkspacesService.AddObjectsOptions();
            options.copySourceTagsOnAdd = true;
            workspacesService.addObjects(authCtx, workspace, objectsToDuplicate, options);
            t.commit("Duplicate objects in workspace " + workspaceKey);
        }

        writeJSON(resp, getWorkspace(authCtx, workspaceKey));
    }

    /**
     * Remove objects from a workspace
     * 
     * @param workspaceKey
     * @param objectsToRemove
     * @throws Exception
     */
    @AuditedCall({"msgType", "remove-objects-from-workspace"})
    @RequestMapping(value="/remove-objects", method=RequestMethod.POST)
    public void removeObjects(HttpServletRequest req, HttpServletResponse resp, @RequestParam String workspaceKey, @RequestParam List<WorkspaceObject> objectsToRemove) throws Exception {
        DSSAuthCtx authCtx;
        Workspace workspace;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            workspacesService.checkPerm(authCtx, workspaceKey, WorkspaceLevelPrivilegeType.WRITE);
            workspace = workspacesService.getWorkspace(authCtx, workspaceKey);
        }
        // Datastories are deleted before the objects are removed from the workspace, outside any
        // transaction.
        workspacesService.deleteDatastories(authCtx, workspace,objectsToRemove);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            workspacesService.removeObjects(authCtx, workspaceKey, objectsToRemove);
            t.commit("Remove objects from workspace " + workspaceKey);
        }

        // After the commit, the custom thumbnail image ids of the removed objects are gathered,
        // skipping nulls. Objects with "a", null and "b" give ["a", "b"].
        List<String> customThumbnailImageIds = objectsToRemove.stream()
            .map(wo -> wo.customThumbnailImageId)
            .filter(Objects::nonNull)
            .toList();
        // Images are deleted only after the removal has been committed, and with no transaction
        // open.
        imageService.deleteWorkspaceImages(workspace.workspaceKey, customThumbnailImageIds);

        writeJSON(resp, getWorkspace(authCtx, workspaceKey));
    }

    @AuditedCall({"msgType", "timeline-get", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/timeline")
    public void getTimeline(HttpServletRequest req, HttpServletResponse resp, @RequestParam String workspaceKey) throws Exception {
        // The read transaction wraps only the permission check. The timeline itself is read after
        // the transaction closes.
        try (Transaction ignored = transactionService.beginRead()) {
            // This overload resolves the user from the request before checking READ.
            checkWorkspacePerm(req, workspaceKey, WorkspaceLevelPrivilegeType.READ);
        }
        writeJSON(resp, workspaceTimelinesService.getWorkspaceTimeline_NT(workspaceKey, 0, 100));
    }

    /**
     * To be called outside of any open transaction
     */
    private Workspace getWorkspace(AuthCtx authCtx, String workspaceKey) throws IOException, SQLException {
        // Opens its own read transaction, so the caller must have closed any write transaction
        // first; every call in this class comes after its handler's last transaction block.
        Workspace w;
        try (Transaction ignored = transactionService.beginRead()) {
            w = workspacesService.getWorkspace(authCtx, workspaceKey);
        }

        // Interest enrichment runs after the read transaction closes, on the returned instance.
        workspacesService.enrichWithInterest_NT(authCtx, w);

        return w;
    }

    /**
     * Delegates directly to workspacesService.checkPerm, which throws DKUSecurityException when
     * the privilege is missing.
     */
    private void checkWorkspacePerm(AuthCtx authCtx, String workspaceKey, WorkspaceLevelPrivilegeType privilege) throws DKUSecurityException {
        workspacesService.checkPerm(authCtx, workspaceKey, privilege);
    }

    /**
     * Resolves the mandatory user from the request, then applies the same check. It is used by
     * getTimeline.
     */
    private void checkWorkspacePerm(HttpServletRequest req, String workspaceKey, WorkspaceLevelPrivilegeType privilege) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authService.getMandatoryUser(req);
        checkWorkspacePerm(authCtx, workspaceKey, privilege);
    }

    /**
     * Objects without a reference contribute no key. The HashSet removes duplicates, so each
     * project is checked only once.
     */
    private static Set<String> collectProjectKeys(List<WorkspaceObject> objectsToShare) {
        Set<String> affectedProjectKeys = new HashSet<>();
        for(WorkspaceObject tor : objectsToShare) {
			if (tor.reference != null) {
                affectedProjectKeys.add(tor.reference.projectKey);
            }
        }
        return affectedProjectKeys;
    }

    /**
     * Keeps the input order and returns an empty list when no object needs share-to-workspace
     * rights.
     */
    private static List<WorkspaceObject> collectShareToWorkspacesRights(List<WorkspaceObject> objects) {
        List<WorkspaceObject> workspaceObjects = new ArrayList<>();
        for (WorkspaceObject wo : objects) {
            if (WorkspacesService.needsShareToWorkspaceRights(wo)) {
                workspaceObjects.add(wo);
            }
        }
        return workspaceObjects;
    }
}
