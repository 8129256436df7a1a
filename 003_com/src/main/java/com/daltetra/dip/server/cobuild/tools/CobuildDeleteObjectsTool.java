/*
 * Implements the "delete_objects" tool: each requested object is resolved to a reference and
 * sorted into one of three groups: missing, auto-approved (created by this same conversation and
 * run), or needing user approval. Auto-approved objects are deleted right away with their data
 * dropped. For the rest, the deletion impact is computed, a confirmation request is stored and
 * published, and the thread blocks until the user answers. It then deletes or unshares using the
 * options the user returned. Objects in the context project are deleted, while objects from other
 * projects are only unshared from it. Every outcome goes into one Result, including objects
 * removed transitively according to the impact computed before deletion.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildObjectsDeletionConfirmationService;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonObject;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildDeleteObjectsTool extends CobuildTool<CobuildDeleteObjectsTool.Request, CobuildDeleteObjectsTool.Result> {
    private static final String TOOL_NAME = "delete_objects";
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.delete");

    /**
     * Describes the tool to the framework: its name, the text shown to the model, the request
     * class, the WRITE_CONF project privilege, a profile check that admits only profiles with
     * mayWriteProjectContent, and a factory for handlers.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // This text is read by the model calling the tool. It says not to ask for confirmation
            // first because execute already waits for the user's answer before deleting anything
            // that is not auto-approved.
            return "Deletes one or more DSS objects (datasets, recipes, managed folders, saved models," +
                    " and other flow objects) on behalf of the user. Deletion of local objects permanently removes them;" +
                    " deletion of shared objects unshares them from the current project." +
                    " Don't ask the user to confirm before calling this tool. The user confirmation is part of the tool workflow." +
                    " Some objects are eligible for automatic approval, so they might be deleted even if the user cancelled the deletion for non-eligible objects." +
                    " Canceled deletions will be shown in the response." +
                    " If the user cancels the deletion, don't immediately suggest to retry the same operation again.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of((Predicate<LimitsStatusComputer.LicensedProfile>) profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            // Each call builds a new handler instance.
            return new CobuildDeleteObjectsTool();
        }
    };

    /**
     * One object as named by the model. The validation annotations reject a null type or a blank
     * id.
     */
    public static class RequestObject {
        @JsonSchemaDoc("Type of the object to delete.")
        @NotNull
        public ITaggingService.TaggableType type;

        /**
         * An id containing a dot is sent through SmartObjectRef.fromSmartName in
         * toTaggableObjectRef, even when projectKey is set.
         */
        @JsonSchemaDoc("ID of the taggable object (the name for datasets and recipes).")
        @NotBlank
        public String id;

        /**
         * A null or blank value sends resolution through the smart-name path, where the context
         * project key is the fallback.
         */
        @JsonSchemaDoc("Optional. Project the object belongs to. Defaults to the current project. Set this to reference a shared object from another project.")
        @Nullable
        public String projectKey;
    }

    public static class Request {
        @JsonSchemaDoc("List of objects to delete.")
        @NotEmpty
        @Valid
        public List<RequestObject> objects;
    }

    /**
     * register returns a pending confirmation whose future is completed with the user's choice and
     * options.
     */
    @Autowired
    private CobuildObjectsDeletionConfirmationService objectsDeletionConfirmationService;

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    @Autowired
    private TaggableObjectsDeletionService deletionService;

    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PubSubService pubSubService;

    /**
     * Picks one of four translation keys from the object count and the number of distinct types.
     * For example, three datasets give "Deleting 3 <type>", while a dataset plus a recipe give
     * "Deleting 2 objects".
     */
    @Override
    public String activityDescription(ToolExecutionContext context, Request request) {
        if (request.objects.isEmpty()) {
            return translate(context, "COBUILD.ACTIVITY.DELETE_OBJECTS_NO_OPERATION", "No operation");
        } else if (request.objects.size() == 1) {
            var detail = "Deleting %s %s".formatted(request.objects.get(0).type.toHumanReadableString(), request.objects.get(0).id);
            return translate(context, "COBUILD.ACTIVITY.DELETE_OBJECTS_SINGLE", detail,
                    "objectType", request.objects.get(0).type.toHumanReadableString(), "objectId", request.objects.get(0).id);
        } else {
            // Collecting the types into a set removes repeats, so a size of 1 means every object
            // has the same type.
            if (request.objects.stream().map(o -> o.type).collect(Collectors.toSet()).size() == 1) {
                var detail = "Deleting %d %s".formatted(request.objects.size(), request.objects.get(0).type.toHumanReadableString());
                return translate(context, "COBUILD.ACTIVITY.DELETE_OBJECTS_SAME_TYPE", detail,
                        "count", request.objects.size(), "objectType", request.objects.get(0).type.toHumanReadableString());
            } else {
                var detail = "Deleting %d objects".formatted(request.objects.size());
                return translate(context, "COBUILD.ACTIVITY.DELETE_OBJECTS_MULTI", detail,
                        "count", request.objects.size());
            }
        }
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String contextProjectKey = context.projectKey();
        DSSAuthCtx authCtx = context.authCtx();

        // The split is done once, up front. Objects that vanish after this point are caught again
        // later by executeDeletions when it re-reads them.
        DeleteRequests deleteRequests = computeObjectsToDelete(context, contextProjectKey, request);

        // Must run before the auto-approved deletions. Dependent objects can only be found while
        // they still exist, and this impact is used afterwards to report what was removed
        // transitively. It also runs the pre-flight permission check, so a denial throws before
        // anything is deleted.
        TaggableObjectsDeletionService.DeletionImpact preDeletionImpactAutoApprovedDelete = computeDeletionImpact(context, deleteRequests.autoApprovedDeleteRequests);

        var overallResult = new Result();

        // Objects that could not be found are reported as failed, with a hint to retry using the
        // owning project.
        markAllNonExistent(deleteRequests.alreadyDeleted, overallResult);

        {
            var result = executeAutoApprovedDeletions(authCtx, contextProjectKey, deleteRequests.autoApprovedDeleteRequests);
            overallResult.addAll(result);
        }

        // Any object in the precomputed impact that no longer exists is reported as deleted.
        addTransitivelyDeletedObjects(overallResult, preDeletionImpactAutoApprovedDelete);

        List<TaggableObjectsDeletionService.DeletionRequestItem> deleteRequestsToApprove = deleteRequests.deleteRequestsToApprove;
        // When every object was auto-approved or missing, the user is never prompted.
        if (deleteRequestsToApprove.isEmpty()) {
            return overallResult;
        }

        // This impact is computed only for the set needing approval. It is shown to the user in
        // the confirmation request and reused later for transitive reporting.
        TaggableObjectsDeletionService.DeletionImpact preDeletionImpact = computeDeletionImpact(context, deleteRequestsToApprove);


        CobuildObjectsDeletionConfirmationService.ConfirmationResponse response;
        try {
            response = waitForConfirmation(context, deleteRequests.deleteRequestsToApprove, preDeletionImpact);
        } finally {
            // Runs once a response has arrived, and also when waitForConfirmation throws.
            conversationUIStoreService.setConversationWaiting(context.authCtx(), context.projectKey(), context.conversationId(), false);
        }

        // Any choice other than exactly "APPROVE", including null, counts as a cancellation.
        // Deletions already done for auto-approved objects stay in the result.
        if (!"APPROVE".equals(response.choice())) {
            markAllFailed(deleteRequestsToApprove, overallResult, "Deletion cancelled by user");
            return overallResult;
        }

        {
            // The options returned by the user are matched to the pending items by equals, and
            // their drop flags are copied onto those items before deletion.
            var result = executeDeletions(authCtx, contextProjectKey, deleteRequestsToApprove, response.options());
            overallResult.addAll(result);
        }

        addTransitivelyDeletedObjects(overallResult, preDeletionImpact);

        return overallResult;
    }

    /**
     * Runs inside one read transaction and visits every requested object exactly once. Each lands
     * in exactly one of the three lists. Duplicate entries in the request are not merged, so they
     * appear twice.
     */
    private DeleteRequests computeObjectsToDelete(ToolExecutionContext context, String contextProjectKey, Request request) throws Exception {
        try (var ignored = transactionService.beginRead()) {
            var deleteRequestsToApprove = ImmutableList.<TaggableObjectsDeletionService.DeletionRequestItem>builder();
            var autoApprovedDeleteRequests = ImmutableList.<TaggableObjectsDeletionService.DeletionRequestItem>builder();
            var alreadyDeleted = ImmutableList.<TaggableObjectsService.TaggableObjectRef>builder();

            for (var requestObject : request.objects) {
                var ref = toTaggableObjectRef(contextProjectKey, requestObject);

                // A null lookup is treated as the object not existing.
                var to = taggableObjectsReadService.getOrNullUnsafe(ref.projectKey, ref.type, ref.id);
                if (to == null) {
                    alreadyDeleted.add(ref);
                    continue;
                }

                // The display name is captured here so the confirmation prompt can show it without
                // reading the object again.
                var deletionRequest = deletionRequestItem(ref.projectKey, ref.type, ref.id, to.getDisplayName());
                if (canAutoApprove(context, to)) {
                    autoApprovedDeleteRequests.add(deletionRequest);
                } else {
                    deleteRequestsToApprove.add(deletionRequest);
                }
            }

            return new DeleteRequests(autoApprovedDeleteRequests.build(),
                    deleteRequestsToApprove.build(),
                    alreadyDeleted.build());
        }
    }

    /**
     * Auto-approval requires all three conditions: cobuild tags are present, createdByCobuild is
     * set, and both the conversation id and the run id equal the current context's. Objects
     * created by an earlier run of the same conversation still need approval.
     */
    private static boolean canAutoApprove(ToolExecutionContext context, TaggableObjectsService.TaggableObject to) {
        var cobuildTags = to.cobuildTags;
        return cobuildTags != null
                && cobuildTags.createdByCobuild
                && Objects.equals(cobuildTags.conversationId, context.conversationId())
                && Objects.equals(cobuildTags.runId, context.runId());
    }

    /**
     * Splits the items by project key. Items in the context project become local deletions, and
     * the others become shared objects to unshare. It then checks permissions and asks the
     * deletion service for the impact, all in one read transaction.
     */
    private TaggableObjectsDeletionService.DeletionImpact computeDeletionImpact(ToolExecutionContext context,
                                                                                List<TaggableObjectsDeletionService.DeletionRequestItem> deletionRequests) throws Exception {
        String contextProjectKey = context.projectKey();

        Predicate<TaggableObjectsDeletionService.DeletionRequestItem> isLocal = to -> to.projectKey.equals(contextProjectKey);
        Set<TaggableObjectsDeletionService.DeletionRequestItem> localObjectsToDelete = deletionRequests.stream()
                .filter(isLocal)
                .collect(Collectors.toSet());
        Set<TaggableObjectsDeletionService.ImpactedComputable> sharedObjectsToUnshare = deletionRequests.stream()
                .filter(isLocal.negate())
                .map(CobuildDeleteObjectsTool::toImpactedComputable)
                .collect(Collectors.toSet());

        try (var ignored = transactionService.beginRead()) {
            preFlightPermissionCheck(context.authCtx(), contextProjectKey, localObjectsToDelete, sharedObjectsToUnshare);

            // DeletionRequestItem is assignable to TaggableObjectRef, so the requested items
            // themselves form the ignored-reference set passed to the deletion service.
            Set<TaggableObjectsService.TaggableObjectRef> ignoredRefs = new HashSet<>(deletionRequests);
            return deletionService.computeDeletionImpact(contextProjectKey, localObjectsToDelete, sharedObjectsToUnshare, ignoredRefs, context.authCtx());
        }
    }

    /**
     * The call order matters. Registering first gives the confirmation id that the event and
     * payload carry. The waiting flag is set next, then the request is published, and only then
     * does the thread block. The caller clears the flag in its finally block.
     */
    private CobuildObjectsDeletionConfirmationService.ConfirmationResponse waitForConfirmation(ToolExecutionContext context,
                                                                                               List<TaggableObjectsDeletionService.DeletionRequestItem> objectsToDelete,
                                                                                               TaggableObjectsDeletionService.DeletionImpact preDeletionImpact) {
        var confirmation = objectsDeletionConfirmationService.register(context);
        // Mark the conversation as waiting while the user is asked to confirm.
        conversationUIStoreService.setConversationWaiting(context.authCtx(), context.projectKey(), context.conversationId(), true);
        recordAndPublishDeleteConfirmationRequest(context.authCtx(), objectsToDelete, preDeletionImpact, confirmation);
        try {
            // get() has no timeout, so this thread blocks until the future completes or the thread
            // is interrupted.
            return confirmation.future().get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into a tool validation
            // error.
            Thread.currentThread().interrupt();
            throw new CobuildToolValidationException("Deletion confirmation was interrupted.");
        } catch (ExecutionException e) {
            logger.error("Deletion confirmation failed", e);
            // Unwraps the cause's message into the error text, while keeping the full exception as
            // the cause.
            throw new RuntimeException("Deletion confirmation failed: " + e.getCause().getMessage(), e);
        }
    }

    /**
     * Only deleted and unshared entries are reported to the UI as removed. Failed entries are left
     * out, since those objects remain.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return Stream.concat(result.deleted.stream(), result.unshared.stream())
                .map(ref -> CobuildTaggableObjectChange.removed(toTaggableObjectRef(ref)))
                .toList();
    }

    /**
     * Local deletions need WRITE_CONF on the context project, and checkProjectPrivileges throws
     * otherwise. Each shared object needs MANAGE_EXPOSED_ELEMENTS on its source project or
     * WRITE_CONF on the context project. For example, a user with WRITE_CONF on the context
     * project passes for every shared object whatever their rights on the sources. The first
     * shared object that fails throws.
     */
    private void preFlightPermissionCheck(DSSAuthCtx authCtx,
                                          String contextProjectKey,
                                          Set<TaggableObjectsDeletionService.DeletionRequestItem> localObjectsToDelete,
                                          Set<TaggableObjectsDeletionService.ImpactedComputable> sharedObjectsToUnshare) throws DKUSecurityException {

        if (!localObjectsToDelete.isEmpty()) {
            permissionsService.checkProjectPrivileges(authCtx, contextProjectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        for (var sharedObject : sharedObjectsToUnshare) {
            boolean canManageExposed = permissionsService.hasProjectPrivilege(authCtx,
                    sharedObject.projectKey,
                    Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS);
            boolean canWriteTarget = permissionsService.hasProjectPrivilege(authCtx,
                    contextProjectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            if (!canManageExposed && !canWriteTarget) {
                throw new DKUSecurityException("Not enough permission to unshare object '" + sharedObject.id
                        + "' from project '" + sharedObject.projectKey + "'");
            }
        }
    }

    /**
     * Persists the request as a conversation event, then publishes the same confirmation id,
     * objects and impact to the live stream of the user tied to authCtx. A failed persist is only
     * logged, so the prompt still reaches the frontend.
     */
    private void recordAndPublishDeleteConfirmationRequest(DSSAuthCtx authCtx,
                                                           List<TaggableObjectsDeletionService.DeletionRequestItem> objectsToDelete,
                                                           TaggableObjectsDeletionService.DeletionImpact impact,
                                                           CobuildObjectsDeletionConfirmationService.PendingConfirmation confirmation) {
        List<TaggableObjectsService.TaggableObjectRefWithName> objects = toTaggableObjectRefWithNames(objectsToDelete);
        var event = new CobuildConversationRecord.Event.DeleteConfirmationRequestEvent(confirmation.confirmationId(), objects, impact);
        var context = confirmation.executionContext();

        // Tag the event with the frontend id of the request that triggered this run.
        event.frontendId = context.frontendId();
        try {
            conversationUIStoreService.appendEvent(context.projectKey(), context.conversationId(), authCtx, event, null);
        } catch (Exception e) {
            logger.warn("Failed to persist DeleteConfirmationRequestEvent", e);
        }

        String user = authCtx.getAssociatedDSSUser();
        var confirmationPayload = new CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload(
                confirmation.confirmationId(),
                objects,
                impact,
                context.frontendId());

        var updateEvent = new CobuildStreamUpdateEvent(context.projectKey(), user, context.conversationId(), confirmationPayload);
        pubSubService.publish(updateEvent);
    }

    /**
     * Builds deep copies with dropData set to true and passes them as the options list.
     * executeDeletions finds each copy by equals and copies its flags onto the original, so
     * auto-approved local objects are deleted together with their data.
     */
    private Result executeAutoApprovedDeletions(DSSAuthCtx authCtx,
                                                String contextProjectKey,
                                                List<TaggableObjectsDeletionService.DeletionRequestItem> objectsToDelete) throws DKUSecurityException {
        var options = objectsToDelete.stream()
                .map(objectToDelete -> {
                    var copy = JSON.deepCopy(objectToDelete);
                    copy.options.dropData = true;
                    return copy;
                })
                .toList();
        return executeDeletions(authCtx, contextProjectKey, objectsToDelete, options);
    }

    /**
     * Local objects get their options applied, are re-read, and are deleted in one delete_NT call,
     * with errors recorded per item. Shared objects are unshared in one stopExposeObjects_NT call.
     * A null options list keeps each item's own options. The WRITE_CONF check is not caught here,
     * so a denial propagates out of execute.
     */
    private Result executeDeletions(DSSAuthCtx authCtx,
                                    String contextProjectKey,
                                    List<TaggableObjectsDeletionService.DeletionRequestItem> objectsToDelete,
                                    List<TaggableObjectsDeletionService.DeletionRequestItem> options) throws DKUSecurityException {
        var result = new Result();
        if (objectsToDelete.isEmpty()) {
            return result;
        }

        var localObjects = objectsToDelete.stream()
                .filter(obj -> obj.projectKey.equals(contextProjectKey))
                .toList();
        if (!localObjects.isEmpty()) {
            if (options != null) {
                // Options are matched by equals, and the first match wins. The items in
                // objectsToDelete are modified in place.
                for (var objectToDelete : localObjects) {
                    Optional<TaggableObjectsDeletionService.DeletionRequestItem> matchingOption = options.stream()
                            .filter(option -> option.equals(objectToDelete))
                            .findFirst();
                    matchingOption.ifPresent(match -> {
                        objectToDelete.options.dropData = match.options.dropData;
                        objectToDelete.options.dropMetastoreTable = match.options.dropMetastoreTable;
                        objectToDelete.options.deleteOrphanInsights = match.options.deleteOrphanInsights;
                    });
                }
            }

            var validLocalItems = new ArrayList<TaggableObjectsDeletionService.DeletionRequestItem>();
            var taggableObjectsMap = new HashMap<TaggableObjectsDeletionService.DeletionRequestItem, TaggableObjectsService.TaggableObject>();
            try (var ignored = transactionService.beginRead()) {
                permissionsService.checkProjectPrivileges(authCtx, contextProjectKey,
                        Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                for (var item : localObjects) {
                    try {
                        // An object that has disappeared since the split fails on its own here,
                        // rather than aborting the whole batch.
                        var to = taggableObjectsReadService.getMandatoryUnsafe(item);
                        validLocalItems.add(item);
                        taggableObjectsMap.put(item, to);
                    } catch (Exception e) {
                        logger.warn("Failed to find object before deletion: type=" + item.type + " id=" + item.id, e);
                        result.addFailed(item, e.getMessage());
                    }
                }
            }
            // The read transaction is closed before delete_NT runs. Only objects that were found
            // are passed on, along with the already-loaded objects keyed by item.
            if (!validLocalItems.isEmpty()) {
                try {
                    var deletionResult = deletionService.delete_NT(
                            validLocalItems,
                            taggableObjectsMap,
                            contextProjectKey,
                            new HashSet<>(),
                            authCtx);
                    for (var item : validLocalItems) {
                        // A null item error means the object was deleted. Any other value records
                        // the service's message as that item's failure.
                        var itemError = deletionResult.getDeletionItemError(item);
                        if (itemError != null) {
                            result.addFailed(item, itemError.msg);
                        } else {
                            result.addDeleted(item);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Failed to delete local objects", e);
                    // An exception from the batch call fails every found local object with the
                    // same message.
                    markAllFailed(validLocalItems, result, e.getMessage());
                }
            }
        }

        // Collected into a set, so shared refs that are equal are unshared and reported only once.
        Set<TaggableObjectsService.TaggableObjectRef> sharedObjects = objectsToDelete.stream()
                .filter(obj -> !obj.projectKey.equals(contextProjectKey))
                .collect(Collectors.toSet());
        if (!sharedObjects.isEmpty()) {
            try {
                deletionService.stopExposeObjects_NT(authCtx, sharedObjects, contextProjectKey);
                // Unsharing is all-or-nothing here. Success marks every shared ref as unshared,
                // and any exception marks them all as failed.
                sharedObjects.forEach(result::addUnshared);
            } catch (Exception e) {
                logger.error("Failed to unshare objects", e);
                sharedObjects.forEach(ref -> result.addFailed(ref, e.getMessage()));
            }
        }
        return result;
    }

    /**
     * Re-reads every ref from the precomputed impact after deletion and records only those that
     * are now gone. Impacted objects that still exist are neither reported as deleted nor as
     * failed.
     */
    private void addTransitivelyDeletedObjects(Result result, TaggableObjectsDeletionService.DeletionImpact preDeletionImpact) throws Exception {
        try (var ignored = transactionService.beginRead()) {
            var deletedRefs = preDeletionImpact.toDeletedRefs();
            for (var ref : deletedRefs) {
                var to = taggableObjectsReadService.getOrNullUnsafe(ref.projectKey, ref.type, ref.id);
                if (to == null) {
                    result.addDeleted(ref);
                }
            }
        }
    }

    private static void markAllFailed(List<TaggableObjectsDeletionService.DeletionRequestItem> deleteRequests,
                                      Result overallResult,
                                      String reason) {
        deleteRequests.forEach(deleteRequest -> overallResult.addFailed(deleteRequest, reason));
    }

    /**
     * Missing objects may be shared objects that were looked up in the wrong project. The message
     * therefore tells the model to retry with the owning project in projectKey.
     */
    private static void markAllNonExistent(List<TaggableObjectsService.TaggableObjectRef> failedObjects, Result overallResult) {
        failedObjects.forEach(ref -> {
            // The trailing backslash in the text block joins the two source lines into one line of
            // text.
            var msg = """
                    Object projectKey="%s", type="%s", id="%s" does not exist. If it's a shared object, \
                    try again and indicate in 'projectKey' field, the origin project.""";
            overallResult.addFailed(ref,
                    msg.formatted(ref.projectKey, ref.type, ref.id));
        });
    }

    private static TaggableObjectsDeletionService.ImpactedComputable toImpactedComputable(TaggableObjectsService.TaggableObjectRef ref) {
        var ic = new TaggableObjectsDeletionService.ImpactedComputable();
        ic.projectKey = ref.projectKey;
        ic.type = ref.type;
        ic.id = ref.id;
        return ic;
    }

    /**
     * The explicit projectKey is used only when it is non-blank and the id has no dot. For
     * example, projectKey "P" with id "ds" gives (P, type, ds). Any other case goes through
     * fromSmartName, whose project falls back to contextProjectKey.
     */
    private static TaggableObjectsService.TaggableObjectRef toTaggableObjectRef(String contextProjectKey, RequestObject obj) {
        // Converts through the constant name. Since the field already holds a TaggableType, this
        // yields the same constant.
        var taggableType = ITaggingService.TaggableType.valueOf(obj.type.name());
        if (obj.projectKey != null && !obj.projectKey.isBlank() && !obj.id.contains(".")) {
            return new TaggableObjectsService.TaggableObjectRef(obj.projectKey, taggableType, obj.id);
        }
        var smartRef = com.daltetra.dip.SmartObjectRef.fromSmartName(taggableType, obj.id);
        return new TaggableObjectsService.TaggableObjectRef(smartRef.getProjectKey(contextProjectKey), taggableType, smartRef.objectId);
    }

    /**
     * Pairs each item with the display name captured when it was resolved.
     */
    private static List<TaggableObjectsService.TaggableObjectRefWithName> toTaggableObjectRefWithNames(List<TaggableObjectsDeletionService.DeletionRequestItem> objectsToDelete) {
        return objectsToDelete.stream()
                .map(obj -> new TaggableObjectsService.TaggableObjectRefWithName(obj, obj.displayName))
                .toList();
    }

    private static TaggableObjectsDeletionService.DeletionRequestItem deletionRequestItem(String projectKey, ITaggingService.TaggableType type, String id, String displayName) {
        var item = new TaggableObjectsDeletionService.DeletionRequestItem(projectKey, type, id);
        item.displayName = displayName;
        return item;
    }

    /**
     * Drops the error field when turning a result entry back into a reference for the UI change
     * list.
     */
    private static TaggableObjectsService.TaggableObjectRef toTaggableObjectRef(ObjectRef o) {
        return new TaggableObjectsService.TaggableObjectRef(o.projectKey, o.type, o.id);
    }

    /**
     * error is null for deleted and unshared entries, and holds the reason for failed ones.
     */
    public record ObjectRef(String projectKey, ITaggingService.TaggableType type, String id, @Nullable String error) {
    }

    /**
     * The three partitions built by computeObjectsToDelete. Only the first two ever reach
     * deletion.
     */
    private record DeleteRequests(
            List<TaggableObjectsDeletionService.DeletionRequestItem> autoApprovedDeleteRequests,
            List<TaggableObjectsDeletionService.DeletionRequestItem> deleteRequestsToApprove,
            List<TaggableObjectsService.TaggableObjectRef> alreadyDeleted) {
    }

    /**
     * Although it is a record, its lists are mutable and filled through the add methods. addAll
     * appends without removing duplicates.
     */
    public record Result(List<ObjectRef> deleted,
                         List<ObjectRef> failed,
                         List<ObjectRef> unshared) {
        /**
         * Supplies mutable ArrayLists, which the add methods and addAll require.
         */
        public Result() {
            this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        }

        public void addDeleted(TaggableObjectsService.TaggableObjectRef item) {
            this.deleted.add(new ObjectRef(item.projectKey, item.type, item.id, null));
        }

        public void addUnshared(TaggableObjectsService.TaggableObjectRef item) {
            this.unshared.add(new ObjectRef(item.projectKey, item.type, item.id, null));
        }

        public void addFailed(TaggableObjectsService.TaggableObjectRef item, String error) {
            this.failed.add(new ObjectRef(item.projectKey, item.type, item.id, error));
        }

        public void addAll(Result other) {
            this.deleted.addAll(other.deleted);
            this.failed.addAll(other.failed);
            this.unshared.addAll(other.unshared);
        }
    }

    /**
     * Telemetry counts only the deleted entries, both direct and transitive. Unshared and failed
     * objects are not counted, and a null list counts as 0.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        params.addProperty("items", result.deleted() == null ? 0 : result.deleted().size());
        return new CobuildWt1Event("cobuild-action-delete", params);
    }
}
