/*
 * Serves the HTTP endpoints under /api/labelingtasks for a project's labeling tasks: listing,
 * reading, saving and renaming, moving through records to annotate or review, resolving consensus,
 * previewing images, sampling image data, and computing stats and checks. Nearly every handler
 * follows the same order: it opens a read or write transaction, resolves the calling user, loads
 * the task by project key and id, checks a labeling-level or project-level privilege, and then
 * hands off to a service. Many handlers copy the user and task into locals declared before the
 * try-with-resources block, so the service call runs after the transaction has closed. Auditing is
 * declared on each handler through annotations, except in save, which emits its own success and
 * failure events.
 */
package com.daltetra.dip.server.controllers.labeling;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.labeling.AnnotationService;
import com.daltetra.dip.labeling.LabelingImageService;
import com.daltetra.dip.labeling.LabelingPermissionsService;
import com.daltetra.dip.labeling.LabelingRecord;
import com.daltetra.dip.labeling.LabelingRecordToAnnotate;
import com.daltetra.dip.labeling.LabelingService;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTask.LabelingTaskListItem;
import com.daltetra.dip.labeling.LabelingTaskStats;
import com.daltetra.dip.labeling.LabelingTasksCRUDService;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.labeling.VerifiedLabelingAnswer;
import com.daltetra.dip.labeling.consensus.ResolutionResult;
import com.daltetra.dip.labeling.consensus.ResolutionService;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.security.Privileges.LabelingLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ConflictCheckService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.NavigatorService.LabelingTaskFullInfo;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectSaveInfo;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.shaker.server.SerializedTableChunk;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class LabelingTasksController extends DIPInternalControllerBase {
    /**
     * Every handler opens its transaction through this service: beginRead for lookups, and
     * beginWriteForUI for save and rename, which then commit with a message.
     */
    @Autowired private TransactionService transactionService;

    /**
     * getMandatory loads a task by project key and id for most handlers. The conflict check uses
     * getOrNullUnsafe instead, because a task being created has no stored version yet.
     */
    @Autowired private LabelingTasksDAO labelingTasksDAO;
    @Autowired private LabelingTasksCRUDService labelingTasksCRUDService;
    @Autowired private ProjectsService projectsService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private UIAuthService authService;
    @Autowired private InterestsService interestsService;
    @Autowired private NavigatorService navigatorService;
    @Autowired private AnnotationService annotationService;
    @Autowired private ResolutionService resolutionService;
    @Autowired private ConflictCheckService conflictCheckService;
    @Autowired private LabelingImageService labelingImageService;
    @Autowired private LabelingPermissionsService labelingPermissionsService;
    @Autowired private TaggableObjectsService taggableObjectsService;
    @Autowired private ManagedFoldersService managedFoldersService;
    @Autowired private LabelingService labelingService;

    /**
     * Access is gated by the project-level READ_DASHBOARDS privilege, not a per-task labeling
     * privilege. The CRUD service then narrows the result to the tasks reported as accessible to
     * this user. The whole lookup, including the return, runs inside one read transaction.
     */
    @AuditedCall({"msgType", "labelingtasks-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/labelingtasks/list")
    public @ResponseBody List<LabelingTask> list(
            HttpServletRequest req, @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
            return labelingTasksCRUDService.listAccessibleUnsafe(authCtx, projectKey);
        }
    }

    @AuditedCall({"msgType", "labelingtasks-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/labelingtasks/list-heads")
    public @ResponseBody List<LabelingTaskListItem> listHeads(
            HttpServletRequest req, @RequestParam String projectKey) throws Exception {
        // Each item is built from its task inside the transaction, and edition info is copied from
        // the task's tags onto the item before it is added.
        List<LabelingTaskListItem> heads = new ArrayList<LabelingTask.LabelingTaskListItem>();
        // Declared outside the try so the user is still available for enrichment after the
        // transaction closes.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
            List<LabelingTask> list = labelingTasksCRUDService.listAccessibleUnsafe(authCtx, projectKey);
            for(LabelingTask labelingTask : list) {
                LabelingTaskListItem item = new LabelingTaskListItem(labelingTask);
                taggableObjectsService.setEditionInfoFromTags(labelingTask, item);
                heads.add(item);
            }
        }
        // Enrichment runs after the read transaction has closed and is scoped to the associated
        // user and project. Its return value is not used, and heads is returned as passed in.
        interestsService.enrichListItems(authCtx.getAssociatedDSSUser(), projectKey, heads);
        return heads;
    }

    /**
     * Listing who annotated a task needs REVIEW, not ANNOTATE. The service call runs after the
     * transaction with the user and task captured inside it.
     */
    @AuditedCall({"msgType", "labelingtasks-list-annotator-ids", "projectKey", "${projectKey}", "labelingTaskId",
            "${labelingTaskId}"})
    @RequestMapping("/api/labelingtasks/list-annotator-ids")
    public @ResponseBody List<String> listAnnotatorIds(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String labelingTaskId) throws Exception {
        AuthCtx authCtx ;
        LabelingTask labelingTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(authCtx, labelingTask, LabelingLevelPrivilegeType.REVIEW);
        }
        return annotationService.listAnnotatorIds(authCtx, labelingTask);
    }

    /**
     * Requires READ on the loaded task and returns the task exactly as loaded, inside the read
     * transaction.
     */
    @AuditedCall({"msgType", "labelingtasks-get", "projectKey", "${projectKey}", "id", "${id}"})
    @RequestMapping(value = "/api/labelingtasks/get", method = RequestMethod.GET)
    public @ResponseBody LabelingTask getLabelingTask(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String id) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            LabelingTask labelingTask = labelingTasksDAO.getMandatory(projectKey, id);
            labelingPermissionsService.checkPerm(authCtx, labelingTask, LabelingLevelPrivilegeType.READ);
            return labelingTask;
        }
    }

    /**
     * Marked AuditInline because the body emits its own labelingtask-save audit events, on success
     * and on failure.
     */
    @AuditInline
    @RequestMapping(value = "/api/labelingtasks/save", method = RequestMethod.POST)
    public @ResponseBody LabelingTask save(HttpServletRequest req, @RequestParam LabelingTask labelingTask, @RequestParam(required=false) String commitMessage, @RequestParam(required=false) String zoneId, @RequestParam(required=false) String saveInfo) throws Exception {
        // Parsed before the transaction opens, so a parse failure is thrown without the failure
        // audit that the catch below emits.
        TaggableObjectSaveInfo si = TaggableObjectSaveInfo.parse(saveInfo);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // WRITE_CONF is checked against the task as submitted by the client, before anything
            // is written.
            labelingPermissionsService.checkPerm(req, labelingTask, LabelingLevelPrivilegeType.WRITE_CONF);
            // The upsert result, not the submitted object, provides the project key, name and id
            // used in commit messages and the success audit.
            LabelingTask savedTask = labelingTasksCRUDService.upsertLabelingTask(labelingTask, zoneId);
            // Summary-only saves commit with a generated message, a 60000L argument and the
            // IF_NOT_ALL_EXPLICIT git commit policy. The other two branches use the
            // single-argument commit.
            if (si.summaryOnly) {
                t.commit("Updated summary for labeling task " + savedTask.projectKey + "." + savedTask.name + " (id: " + savedTask.id + ")", 60000L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
            } else if (StringUtils.isNotBlank(commitMessage)) {
                t.commit(commitMessage);
            } else {
                t.commit("Saved labeling task " + savedTask.projectKey + "." + savedTask.name + " (id: " + savedTask.id + ")");
            }
            // Emitted only after the commit has returned, so a failing commit produces the failure
            // event instead of this one.
            auditTrailService.generic("labelingtask-save")
                .with("projectKey", savedTask.projectKey)
                .with("labelingTaskId", savedTask.id)
                .emit();
            return savedTask;
        } catch (Exception e) {
            auditTrailService.failure("labelingtask-save", e)
                .with("projectKey", labelingTask.projectKey)
                .with("labelingTaskId", labelingTask.id)
                .emit();
            throw e;
        }
    }

    /**
     * Rename checks WRITE_CONF by project key and id without loading the task here. The commit
     * message is built from the id and the new name.
     */
    @AuditedCall({"msgType", "labeling-task-rename", "projectKey", "${projectKey}", "id", "${id}", "newName",
            "${newName}"})
    @RequestMapping(value="/api/labelingtasks/rename")
    public void renameLabelingTask(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String id, @RequestParam String newName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            labelingPermissionsService.checkPerm(req, projectKey, id, LabelingLevelPrivilegeType.WRITE_CONF);
            labelingTasksCRUDService.rename(projectKey, id, newName);
            t.commit("Renamed labeling task ("+id+") to " + newName);
        }
    }

   /**
    * Needs ANNOTATE. currentRecordId is optional and is passed to the annotation service
    * unchanged, possibly null, after the read transaction closes.
    */
   @AuditedCall({"msgType", "labelingtask-get-next-record-to-annotate", "projectKey", "${projectKey}",
            "labelingTaskId", "${labelingTaskId}"})
    @RequestMapping(value = "/api/labelingtasks/get-next-record-to-annotate")
    public @ResponseBody LabelingRecordToAnnotate getNextRecordToAnnotate(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String labelingTaskId, @RequestParam(required=false) String currentRecordId) throws Exception {
        AuthCtx user;
        LabelingTask labelingTask;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(user, labelingTask, LabelingLevelPrivilegeType.ANNOTATE);
        }
        return annotationService.getNextRecordToAnnotate(user, labelingTask, currentRecordId);
   }

   /**
    * Needs ANNOTATE. When the annotation service returns null for the record id, the handler turns
    * that into a NotFoundException that names the id.
    */
   @AuditedCall({"msgType", "labeling-task-get-record", "projectKey", "${projectKey}", "labelingTaskId",
            "${labelingTaskId}", "recordId", "${recordId}"})
   @RequestMapping(value = "/api/labelingtasks/get-record")
   public @ResponseBody LabelingRecord getRecord(HttpServletRequest req,
           @RequestParam String projectKey, @RequestParam String labelingTaskId, @RequestParam String recordId) throws Exception {
       AuthCtx authCtx;
       LabelingTask task;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            task = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(authCtx, task, LabelingLevelPrivilegeType.ANNOTATE);
        }
       // Runs outside the transaction, with the user and task captured while it was open.
       LabelingRecord record = annotationService.getRecord(authCtx, task, recordId);
       if(record == null) {
           throw new NotFoundException("Cannot find record with id " + recordId);
       }
       return record;
    }

   /**
    * Reviewer endpoint: REVIEW is required before record ids are listed for review.
    */
   @AuditedCall({"msgType", "labelingtask-get-record-ids-to-review", "projectKey", "${projectKey}", "labelingTaskId",
            "${labelingTaskId}"})
   @RequestMapping(value = "/api/labelingtasks/get-record-ids-to-review", method=RequestMethod.GET)
    public @ResponseBody List<String> getRecordIdsToReview(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String labelingTaskId) throws Exception {
        AuthCtx user;
        LabelingTask labelingTask;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(user, labelingTask, LabelingLevelPrivilegeType.REVIEW);
        }
        return annotationService.getRecordIdsToReview(user, labelingTask);
   }

   /**
    * Same REVIEW gate as the to-review list, but returns the ids of records already reviewed.
    */
   @AuditedCall({"msgType", "labelingtask-get-reviewed-record-ids", "projectKey", "${projectKey}", "labelingTaskId",
            "${labelingTaskId}"})
   @RequestMapping(value = "/api/labelingtasks/get-reviewed-record-ids", method=RequestMethod.GET)
    public @ResponseBody List<String> getReviewedRecordIds(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String labelingTaskId) throws Exception {
       AuthCtx authCtx;
       LabelingTask labelingTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(authCtx, labelingTask, LabelingLevelPrivilegeType.REVIEW);
        }
       return annotationService.getReviewedRecordIds(authCtx, labelingTask);
    }

   /**
    * Only ANNOTATE is required to drop the task's metadata table cache. The invalidation runs
    * after the read transaction closes.
    */
   @AuditedCall({"msgType", "labelingtask-invalidate-metadata-table-cache", "projectKey", "${projectKey}",
            "labelingTaskId", "${labelingTaskId}"})
   @RequestMapping(value = "/api/labelingtasks/invalidate-metadata-table-cache", method=RequestMethod.GET)
    public @ResponseBody void invalidateMetadataTableCache(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String labelingTaskId) throws Exception {
        LabelingTask labelingTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(user, labelingTask, LabelingLevelPrivilegeType.ANNOTATE);
        }
        labelingTasksCRUDService.invalidateMetadataTableCache(labelingTask);
   }


   /**
    * Carries no audit annotation. The caller must hold READ on the task, and then receives the
    * list of privilege names the service reports for this user on it.
    */
   @RequestMapping(value = "/api/labelingtasks/get-labeling-task-privileges", method=RequestMethod.GET)
   public @ResponseBody List<String> getLabelingTaskPrivileges(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String labelingTaskId) throws Exception {
       try (Transaction t = transactionService.beginRead()) {
           AuthCtx u = authService.getMandatoryUser(req);
           LabelingTask labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
           labelingPermissionsService.checkPerm(u, labelingTask, LabelingLevelPrivilegeType.READ);
           return labelingPermissionsService.getPrivileges(u, labelingTask);
       }
   }
    /**
     * READ is checked by project key and id before the full info is fetched. addInfo_NT then adds
     * user-specific details after the transaction closes.
     */
    @AuditedCall({"msgType", "labelingtasks-get-full-info", "projectKey", "${projectKey}", "labelingTaskId", "${id}"})
    @RequestMapping(value = "/api/labelingtasks/get-full-info")
    public @ResponseBody LabelingTaskFullInfo getFullInfo(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String id) throws Exception {
        AuthCtx u;
        LabelingTaskFullInfo info;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            labelingPermissionsService.checkPerm(req, projectKey, id, LabelingLevelPrivilegeType.READ);
            info = navigatorService.getLabelingTaskFullInfo(projectKey, id);
        }
        navigatorService.addInfo_NT(info, u);
        return info;
    }

   /**
    * Needs REVIEW. The reviewer's verified answer is stored as the consensus for the record, and
    * the service's returned answer is sent back.
    */
   @AuditedCall({"msgType", "labelingtasks-resolve-record", "projectKey", "${projectKey}", "labelingTaskId",
            "${labelingTaskId}"})
   @RequestMapping(value = "/api/labelingtasks/resolve-record", method=RequestMethod.POST)
    public @ResponseBody VerifiedLabelingAnswer resolveWithAnswer(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String labelingTaskId,
            @RequestParam VerifiedLabelingAnswer labelingAnswer) throws Exception {
       AuthCtx authCtx;
       LabelingTask labelingTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(authCtx, labelingTask, LabelingLevelPrivilegeType.REVIEW);
        }
       return resolutionService.saveConsensus(labelingTask, labelingAnswer, authCtx);
    }

    /**
     * Three project keys are involved here. contextProjectKey locates the labeling task, while
     * projectKey and odbId locate the managed folder that holds the image.
     */
    @AuditedCall({"msgType", "labeling-tasks-preview-image", "labelingTaskId", "${labelingTaskId}", "contextProjectKey",
            "${contextProjectKey}", "projectKey", "${projectKey}", "folderId", "${odbId}", "path", "${itemPath}"})
    @RequestMapping(value = "/api/labelingtasks/preview-image", method = RequestMethod.GET)
    public void previewImage(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String labelingTaskId,
            @RequestParam String contextProjectKey, @RequestParam String projectKey, @RequestParam String odbId,
            @RequestParam String itemPath, @RequestParam String contentType) throws Exception {

        // The declared content type is validated before any lookup, so a rejected type fails
        // before the user or the task is touched.
        MimeTypesSecurity.failIfNotSafeImageType(contentType);

        // The folder reference is built relative to contextProjectKey, so a folder living in
        // another project is named as seen from the task's project.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, odbId);
        final SmartObjectRef ref = SmartObjectRef.fromSmartName(TaggableType.MANAGED_FOLDER, loc.getSmartName(contextProjectKey));

        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            // Unlike the other handlers, the user is resolved through the NoXSRF variant.
            authCtx = authService.getMandatoryUserNoXSRF(req);
            // The task is loaded from contextProjectKey, not from projectKey.
            final LabelingTask labelingTask = labelingTasksDAO.getMandatory(contextProjectKey, labelingTaskId);
            final AnyLoc managedFolderLoc = labelingTask.getManagedFolderLoc();
            // All three conditions must hold. The folder must be available in the context project,
            // and the task's own folder must match both projectKey and odbId. Example: a task in
            // project A whose folder is B.f1 passes for projectKey=B with odbId=f1, but fails for
            // odbId=f2 or projectKey=A.
            if (!projectsService.isObjectAvailableInProject(ref, contextProjectKey)
                    || !managedFolderLoc.getProjectKey().equals(projectKey) || !managedFolderLoc.getId().equals(odbId))
                throw new UnauthorizedException("Action forbidden", "labeling-task-authorization-failure");
            // Matching the folder is not enough: the caller also needs READ on the task.
            labelingPermissionsService.checkPerm(authCtx, labelingTask, LabelingLevelPrivilegeType.READ);
        }

        // The image is served after the transaction closes. The project key comes from the
        // resolved reference, with the request's projectKey passed as its argument.
        managedFoldersService.handlePreviewImageRequest_NT(ref.getProjectKey(projectKey), ref.objectId, itemPath, authCtx, contentType, resp);
    }

    /**
     * Needs REVIEW. It returns a FutureResponse wrapping a ResolutionResult rather than the result
     * itself, with the service building that future from the task and user.
     */
    @AuditedCall({"msgType", "labelingtasks-resolve-consensual-records", "projectKey", "${projectKey}",
            "labelingTaskId", "${labelingTaskId}"})
    @RequestMapping(value = "/api/labelingtasks/resolve-consensual-records", method=RequestMethod.POST)
    public @ResponseBody FutureResponse<ResolutionResult> resolveConsensualRecords(HttpServletRequest req,
            @RequestParam String projectKey, @RequestParam String labelingTaskId) throws Exception {
        AuthCtx authCtx;
        LabelingTask labelingTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(authCtx, labelingTask, LabelingLevelPrivilegeType.REVIEW);
        }
        return resolutionService.resolveConsensualRecordsInFuture(labelingTask, authCtx);
    }

    /**
     * Needs no audit and does not resolve the user explicitly. WRITE_CONF is still checked against
     * the submitted task.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/labelingtasks/check-save-conflict")
    public @ResponseBody VersionTag.ConflictCheckResult checkSaveConflict(HttpServletRequest req, @RequestParam LabelingTask newLabelingTask) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            labelingPermissionsService.checkPerm(req, newLabelingTask, LabelingLevelPrivilegeType.WRITE_CONF);
            // Null here means no stored task has this project key and id, for example a task not
            // yet saved.
            LabelingTask existingTask = labelingTasksDAO.getOrNullUnsafe(newLabelingTask.projectKey, newLabelingTask.id);
            VersionTag.ConflictCheckResult ccr;
            // With a stored task, its version tag is compared with the one the client sent.
            // Without one, null stands for the missing existing version.
            if (existingTask != null) {
                ccr = conflictCheckService.checkConflict(existingTask.versionTag, newLabelingTask.versionTag);
            } else {
                ccr = conflictCheckService.checkConflict(null, newLabelingTask.versionTag);
            }
            // Whenever the result says the task cannot be saved, the service's message is replaced
            // with a fixed multi-user editing message.
            if (!ccr.canBeSaved) {
                ccr.message = "This labeling task is being edited by more than one user.";
            }
            return ccr;
        }
    }

    /**
     * Needs READ. nbRows is passed through as given, and the sample is refreshed after the
     * transaction closes.
     */
    @AuditedCall({"msgType", "labeling-refresh-images-data-sample", "projectKey", "${projectKey}", "labelingTaskId",
            "${labelingTaskId}", "nbRows", "${nbRows}"})
    @RequestMapping(value="/api/labelingtasks/refresh-images-data-sample", method = RequestMethod.GET)
    public @ResponseBody SerializedMemTableV2 refreshImagesDataSample(HttpServletRequest req,
            @RequestParam String projectKey, @RequestParam String labelingTaskId, @RequestParam int nbRows) throws Exception {

        AuthCtx user;
        LabelingTask labelingTask;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(user, labelingTask, LabelingLevelPrivilegeType.READ);
        }
        return labelingImageService.refreshImagesDataSample_NT(labelingTask, nbRows, user);
    }

    /**
     * The READ check passes the request rather than the resolved user. nbRows and offset are
     * forwarded unchanged to fetch one chunk of image metadata.
     */
    @AuditedCall({"msgType", "labeling-get-images-data-chunk", "projectKey", "${projectKey}", "labelingTaskId",
            "${labelingTaskId}"})
    @RequestMapping(value="/api/labelingtasks/get-images-data-chunk", method = RequestMethod.GET)
    public @ResponseBody SerializedTableChunk getImagesDataChunk(HttpServletRequest req,
            @RequestParam String projectKey, @RequestParam String labelingTaskId, @RequestParam int nbRows, @RequestParam int offset) throws Exception {

        AuthCtx user;
        LabelingTask labelingTask;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(req, labelingTask, LabelingLevelPrivilegeType.READ);
        }
        return labelingImageService.getImagesMetadataChunk_NT(labelingTask, user, nbRows, offset);
    }

    /**
     * Needs READ_CONF. Whether the user may also review is evaluated inside the transaction and
     * passed on as the flag that decides whether per-annotator stats are included.
     */
    @AuditedCall({"msgType", "labeling-get-stats", "projectKey", "${projectKey}", "labelingTaskId", "${labelingTaskId}"})
    @RequestMapping(value="/api/labelingtasks/get-stats", method = RequestMethod.GET)
    public @ResponseBody LabelingTaskStats getStats(HttpServletRequest req,
            @RequestParam String projectKey, @RequestParam String labelingTaskId) throws Exception {
        AuthCtx authCtx;
        LabelingTask labelingTask;
        boolean canReadPerAnnotatorStats;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(authCtx, labelingTask, LabelingLevelPrivilegeType.READ_CONF);
            canReadPerAnnotatorStats = labelingPermissionsService.canReview(authCtx, labelingTask);
        }
        return labelingTasksCRUDService.getStats_NT(authCtx, labelingTask, canReadPerAnnotatorStats);
    }

    /**
     * Needs READ_CONF. It returns true whenever check_NT completes, so any problem it finds
     * reaches the client only as a thrown exception.
     */
    @AuditedCall({"msgType", "labeling-check", "projectKey", "${projectKey}", "labelingTaskId", "${labelingTaskId}"})
    @RequestMapping(value="/api/labelingtasks/check", method = RequestMethod.GET)
    public @ResponseBody boolean check(HttpServletRequest req,
            @RequestParam String projectKey, @RequestParam String labelingTaskId) throws Exception {
        AuthCtx authCtx;
        LabelingTask labelingTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
            labelingPermissionsService.checkPerm(authCtx, labelingTask, LabelingLevelPrivilegeType.READ_CONF);
        }
        labelingTasksCRUDService.check_NT(authCtx, labelingTask);
        return true;
    }

}
