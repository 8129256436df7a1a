/*
 * Deletes local flow objects, or unshares objects from other projects, on the user's behalf as a
 * Cobuild tool. execute first resolves every requested object in a read transaction and sorts it
 * into one of three groups: already missing, created by this conversation and run (auto-approved),
 * or needing the user's confirmation. Auto-approved items are deleted at once with their data
 * dropped. The others are published to the frontend as a confirmation request, and the calling
 * thread blocks on a future until the user answers. Both paths add to one mutable Result, which is
 * then extended with objects that disappeared as a side effect, using deletion impacts computed
 * before each deletion.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord.Event.DeleteConfirmationRequestEvent;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildObjectsDeletionConfirmationService;
import com.daltetra.dip.server.cobuild.CobuildObjectsDeletionConfirmationService.ConfirmationResponse;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionImpact;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionItemError;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionRequestItem;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionResult;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedComputable;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService.CobuildTags;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRefWithName;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicensedProfile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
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
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tool handler whose injected services are used only from execute and its helpers; the activity,
 * update and telemetry hooks read only the request, the result and the context.
 */
public class CobuildDeleteObjectsTool
    extends CobuildTool<CobuildDeleteObjectsTool.Request, CobuildDeleteObjectsTool.Result> {

    private static final String TOOL_NAME = "delete_objects";
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.delete");

    /**
     * Static registration entry for the tool. It requires WRITE_CONF on the project and a licensed
     * profile with mayWriteProjectContent, and buildHandler returns a new handler instance on each
     * call.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The text tells the caller that confirmation is built in and that auto-approved
            // objects may be deleted even when the user cancels. execute follows that order: it
            // runs auto-approved deletions before it waits for the user.
            return "Deletes one or more DSS objects (datasets, recipes, managed folders, saved models, and other flow objects) on behalf of the user. "
                + "Deletion of local objects permanently removes them; deletion of shared objects unshares them from the current project. "
                + "Don't ask the user to confirm before calling this tool. The user confirmation is part of the tool workflow. "
                + "Some objects are eligible for automatic approval, so they might be deleted even if the user cancelled the deletion for non-eligible objects. "
                + "Canceled deletions will be shown in the response. If the user cancels the deletion, don't immediately suggest to retry the same operation again.";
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
        public List<Predicate<LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildDeleteObjectsTool();
        }
    };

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
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PubSubService pubSubService;

    /**
     * One requested object. When projectKey is null or blank, or id contains a dot,
     * toTaggableObjectRef parses id as a smart name instead of using projectKey.
     */
    public static class RequestObject {

        @JsonSchemaDoc(value = "Type of the object to delete.")
        @NotNull
        public TaggableType type;

        @JsonSchemaDoc(value = "ID of the taggable object (the name for datasets and recipes).")
        @NotBlank
        public String id;

        @JsonSchemaDoc(
            value =
                "Optional. Project the object belongs to. Defaults to the current project. "
                    + "Set this to reference a shared object from another project."
        )
        public @Nullable String projectKey;
    }

    public static class Request {

        @JsonSchemaDoc(value = "List of objects to delete.")
        @NotEmpty
        @Valid
        public List<RequestObject> objects;
    }

    /**
     * Chooses among three wordings for the started message. One object gives type and id, several
     * objects of one type give a count with the plural type, and mixed types give a count of
     * objects. For example, two datasets give "**Deleting** 2 <plural type>", while one dataset
     * and one recipe give "**Deleting** 2 objects". Each English default is passed with its key
     * and named parameters to translate.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // With nothing to delete, no lifecycle activity is shown at all.
        if (request.objects.isEmpty()) {
            return Optional.empty();
        }

        String activityStartedDescription;
        if (request.objects.size() == 1) {
            RequestObject requestObject = request.objects.get(0);
            // Flow zones are shown by a resolved label instead of their raw id; every other type
            // shows the id as given.
            String objectId = getActivityObjectId(context, requestObject);
            String objectType = requestObject.type.toHumanReadableString(context.language(), 1);
            activityStartedDescription = translate(
                context,
                "COBUILD.ACTIVITY.DELETE_OBJECTS_SINGLE.STARTED",
                "**Deleting** %s %s".formatted(objectType, objectId),
                "objectType", objectType,
                "objectId", objectId
            );
        } else if (request.objects.stream().map(o -> o.type).collect(Collectors.toSet()).size() == 1) {
            int count = request.objects.size();
            String objectType = request.objects.get(0).type.toHumanReadableString(context.language(), count);
            activityStartedDescription = translate(
                context,
                "COBUILD.ACTIVITY.DELETE_OBJECTS_SAME_TYPE.STARTED",
                "**Deleting** %d %s".formatted(count, objectType),
                "count", count,
                "objectType", objectType
            );
        } else {
            int count = request.objects.size();
            activityStartedDescription = translate(
                context,
                "COBUILD.ACTIVITY.DELETE_OBJECTS_MULTI.STARTED",
                "**Deleting** %d objects".formatted(count),
                "count", request.objects.size()
            );
        }

        // The completion message counts deleted plus unshared entries and ignores failures.
        // Transitively removed objects are included because they are added to deleted, so the
        // count can exceed the request size. A count of zero, for example when everything was
        // cancelled, yields no completion text.
        return createOptionalDescriptionLifecycle(
            activityStartedDescription,
            result -> {
                List<ObjectRef> deletedObjects = Stream.concat(result.deleted().stream(), result.unshared().stream()).toList();
                int count = deletedObjects.size();

                if (count == 0) {
                    return Optional.empty();
                } else if (count == 1) {
                    ObjectRef deletedObject = deletedObjects.get(0);
                    String objectType = deletedObject.type().toHumanReadableString(context.language(), 1);
                    String objectId = deletedObject.id();
                    return Optional.of(
                        translate(
                            context,
                            "COBUILD.ACTIVITY.DELETE_OBJECTS_SINGLE.COMPLETED",
                            "**Deleted** %s %s".formatted(objectType, objectId),
                            "objectType", objectType,
                            "objectId", objectId
                        )
                    );
                } else if (deletedObjects.stream().map(ObjectRef::type).collect(Collectors.toSet()).size() == 1) {
                    String objectType = deletedObjects.get(0).type().toHumanReadableString(context.language(), count);
                    return Optional.of(
                        translate(
                            context,
                            "COBUILD.ACTIVITY.DELETE_OBJECTS_SAME_TYPE.COMPLETED",
                            "**Deleted** %d %s".formatted(count, objectType),
                            "count", count,
                            "objectType", objectType
                        )
                    );
                } else {
                    return Optional.of(
                        translate(
                            context,
                            "COBUILD.ACTIVITY.DELETE_OBJECTS_MULTI.COMPLETED",
                            "**Deleted** %d objects".formatted(count),
                            "count", count
                        )
                    );
                }
            }
        );
    }

    @Override
    public Result execute(final ToolExecutionContext context, final Request request) throws Exception {
        String contextProjectKey = context.projectKey();
        DSSAuthCtx authCtx = context.authCtx();

        // Sorting happens before anything is deleted. An object with no read access stops the
        // whole request here, because that check runs inside the loop before any deletion.
        DeleteRequests deleteRequests = computeObjectsToDelete(context, contextProjectKey, request);
        // This impact is computed before the auto-approved deletion runs, while those objects
        // still exist. It also runs the pre-flight permission check, so a privilege failure aborts
        // before anything is removed.
        DeletionImpact autoApprovedDeletionImpact = computeDeletionImpact(context, deleteRequests.autoApprovedDeleteRequests());

        Result overallResult = new Result();
        // Objects missing at lookup are reported as failures carrying a hint about projectKey
        // rather than being treated as deleted.
        markAllNonExistent(deleteRequests.alreadyDeleted(), overallResult);

        overallResult.addAll(executeAutoApprovedDeletions(authCtx, contextProjectKey, deleteRequests.autoApprovedDeleteRequests()));
        // Anything listed in the impact that is now gone is recorded as deleted, capturing cascade
        // effects of the auto-approved batch.
        addTransitivelyDeletedObjects(overallResult, autoApprovedDeletionImpact);

        List<DeletionRequestItem> deleteRequestsToApprove = deleteRequests.deleteRequestsToApprove();
        // When every object was auto-approved or missing, the tool returns without ever contacting
        // the frontend or setting the waiting flag.
        if (deleteRequestsToApprove.isEmpty()) {
            return overallResult;
        }
        // The impact of the pending items is shown to the user in the confirmation request and
        // later reused to find cascaded removals.
        DeletionImpact preDeletionImpact = computeDeletionImpact(context, deleteRequestsToApprove);
        final ConfirmationResponse response;
        try {
            // Blocks until the frontend answers, with no timeout in this code.
            response = waitForConfirmation(context, deleteRequests.deleteRequestsToApprove(), preDeletionImpact);
        } finally {
            // Runs when a response arrives, and also when waiting throws.
            conversationUIStoreService.setConversationWaiting(
                context.authCtx(), context.conversationScopeKey(), context.conversationId(), context.runId(), false
            );
        }

        // Any choice other than APPROVE fails every pending item. Deletions already made for
        // auto-approved items stay in the result and are not reverted.
        if (response.choice() != CobuildFrontendPayload.ConfirmationChoice.APPROVE) {
            markAllFailed(deleteRequestsToApprove, overallResult, "Deletion cancelled by user");
            return overallResult;
        }

        // The response options carry the per-item drop settings chosen by the user;
        // executeDeletions matches them to items with equals.
        overallResult.addAll(executeDeletions(authCtx, contextProjectKey, deleteRequestsToApprove, response.options()));
        addTransitivelyDeletedObjects(overallResult, preDeletionImpact);
        return overallResult;
    }

    /**
     * Runs in a single read transaction. Each object's access is checked before it is looked up,
     * so access is verified even for objects that turn out to be missing. Display names are
     * captured here for the confirmation dialog.
     */
    private DeleteRequests computeObjectsToDelete(final ToolExecutionContext context, final String contextProjectKey, final Request request) throws Exception {
        try(Transaction transaction = transactionService.beginRead()) {
            ImmutableList.Builder<DeletionRequestItem> deleteRequestsToApprove = ImmutableList.builder();
            ImmutableList.Builder<DeletionRequestItem> autoApprovedDeleteRequests = ImmutableList.builder();
            ImmutableList.Builder<TaggableObjectRef> alreadyDeleted = ImmutableList.builder();

            for(RequestObject requestObject : request.objects) {

                TaggableObjectRef ref = toTaggableObjectRef(contextProjectKey, requestObject);

                projectsService.failIfNoTaggableObjectReadUseAccess(context.authCtx(), ref.type, new AnyLoc(ref.projectKey, ref.id), contextProjectKey);
                TaggableObject to = taggableObjectsReadService.getOrNullUnsafe(ref.projectKey, ref.type, ref.id);
                if(to == null) {
                    alreadyDeleted.add(ref);
                    continue;
                }

                DeletionRequestItem deletionRequest = deletionRequestItem(ref.projectKey, ref.type, ref.id, to.getDisplayName());
                if (canAutoApprove(context, to)) {
                    autoApprovedDeleteRequests.add(deletionRequest);
                } else {
                    deleteRequestsToApprove.add(deletionRequest);
                }

            }
            return new DeleteRequests(
                autoApprovedDeleteRequests.build(), deleteRequestsToApprove.build(), alreadyDeleted.build()
            );
        }
    }

    /**
     * For example, tags with createdByCobuild true and a matching conversationId but a different
     * runId give false, so the object needs confirmation. Objects.equals makes a null
     * conversationId or runId match only a null value in the context.
     */
    private static boolean canAutoApprove(ToolExecutionContext context, TaggableObject to) {
        // Automatic approval applies to objects created by Cobuild within the current conversation and run.
        // Objects created by Cobuild but outside of the current conversation do not qualify.
        CobuildTags cobuildTags = to.cobuildTags;
        return cobuildTags != null
            && cobuildTags.createdByCobuild
            && Objects.equals(cobuildTags.conversationId, context.conversationId())
            && Objects.equals(cobuildTags.runId, context.runId());
    }

    /**
     * Splits the items by project. Those in the context project are local deletions, and the rest
     * become ImpactedComputable entries to unshare. Both are collected into sets, so equal items
     * collapse to one. The requested items themselves are passed as the ignoredRefs argument.
     */
    private DeletionImpact computeDeletionImpact(ToolExecutionContext context, List<DeletionRequestItem> deletionRequests) throws Exception {
        String contextProjectKey = context.projectKey();
        Predicate<DeletionRequestItem> isLocal = to -> to.projectKey.equals(contextProjectKey);
        Set<DeletionRequestItem> localObjectsToDelete = deletionRequests.stream().filter(isLocal).collect(Collectors.toSet());
        Set<ImpactedComputable> sharedObjectsToUnshare = deletionRequests.stream().filter(isLocal.negate()).map(CobuildDeleteObjectsTool::toImpactedComputable).collect(Collectors.toSet());
        try(Transaction transaction = transactionService.beginRead()) {
            // Throws DKUSecurityException before the impact is computed if the user lacks the
            // privileges for either kind of removal.
            preFlightPermissionCheck(context.authCtx(), contextProjectKey, localObjectsToDelete, sharedObjectsToUnshare);
            Set<TaggableObjectRef> ignoredRefs = new HashSet<>(deletionRequests);
            return deletionService.computeDeletionImpact(contextProjectKey, localObjectsToDelete, sharedObjectsToUnshare, ignoredRefs, context.authCtx());
        }
    }

    /**
     * Registration comes first because its confirmation id is what the stored event and the
     * published payload carry. The waiting flag is set before publishing, and execute clears it in
     * a finally block once this returns or throws.
     */
    private ConfirmationResponse waitForConfirmation(ToolExecutionContext context, List<DeletionRequestItem> objectsToDelete, DeletionImpact preDeletionImpact) {
        CobuildObjectsDeletionConfirmationService.PendingConfirmation confirmation = objectsDeletionConfirmationService.register(context);
        conversationUIStoreService.setConversationWaiting(context.authCtx(), context.conversationScopeKey(), context.conversationId(), context.runId(), true);

        recordAndPublishDeleteConfirmationRequest(context.authCtx(), objectsToDelete, preDeletionImpact, confirmation);

        ConfirmationResponse response;
        try {
            // Blocks the tool thread until the pending confirmation's future completes.
            response = confirmation.future().get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into a validation
            // exception.
            Thread.currentThread().interrupt();
            throw new CobuildToolValidationException("Deletion confirmation was interrupted.");
        } catch (ExecutionException e) {
            logger.error("Deletion confirmation failed", e);
            // The cause's message is surfaced in the exception text and the full exception is
            // chained for logging.
            throw new RuntimeException("Deletion confirmation failed: " + e.getCause().getMessage(), e);
        }
        return response;
    }

    /**
     * Deleted and unshared objects are both reported as removed from the flow; failed ones are not
     * reported.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return Stream.concat(result.deleted.stream(), result.unshared.stream()).map(
            ref -> CobuildTaggableObjectChange.removed(toTaggableObjectRef(ref))
        ).toList();
    }

    /**
     * Local deletion needs WRITE_CONF on the context project. Each shared object needs either
     * MANAGE_EXPOSED_ELEMENTS on its source project or WRITE_CONF on the context project. For
     * example, a user with WRITE_CONF here but no rights on the source project may still unshare,
     * and one with neither is refused on the first such object.
     */
    private void preFlightPermissionCheck(DSSAuthCtx authCtx, String contextProjectKey, Set<DeletionRequestItem> localObjectsToDelete, Set<ImpactedComputable> sharedObjectsToUnshare) throws DKUSecurityException {
        if (!localObjectsToDelete.isEmpty()) {
            permissionsService.checkProjectPrivileges(authCtx, contextProjectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        for (ImpactedComputable sharedObject : sharedObjectsToUnshare) {
            boolean canManageExposed = permissionsService.hasProjectPrivilege(authCtx, sharedObject.projectKey, ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS);
            boolean canWriteTarget = permissionsService.hasProjectPrivilege(authCtx, contextProjectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            if (!canManageExposed && !canWriteTarget) {
                throw new DKUSecurityException("Not enough permission to unshare object '" + sharedObject.id + "' from project '" + sharedObject.projectKey + "'");
            }
        }
    }

    /**
     * Persists the request into the conversation history, then publishes it live to the user's
     * stream. Both carry the same confirmation id, object list and impact.
     */
    private void recordAndPublishDeleteConfirmationRequest(DSSAuthCtx authCtx, List<DeletionRequestItem> objectsToDelete, DeletionImpact impact,
                                                            CobuildObjectsDeletionConfirmationService.PendingConfirmation confirmation) {
        List<TaggableObjectRefWithName> objects = toTaggableObjectRefWithNames(objectsToDelete);
        DeleteConfirmationRequestEvent event = new DeleteConfirmationRequestEvent(confirmation.confirmationId(), objects, impact);
        ToolExecutionContext context = confirmation.executionContext();
        event.frontendId = context.frontendId();
        try {
            conversationUIStoreService.appendEvent(context.conversationScopeKey(), context.conversationId(), authCtx, event, null);
        } catch (Exception e) {
            // A persistence failure is only logged, so the live request is still published and the
            // user can still answer.
            logger.warn("Failed to persist DeleteConfirmationRequestEvent", e);
        }

        String user = authCtx.getAssociatedDSSUser();
        DeleteConfirmationRequestPayload confirmationPayload = new DeleteConfirmationRequestPayload(confirmation.confirmationId(), objects, impact, context.frontendId());
        CobuildStreamUpdateEvent updateEvent = new CobuildStreamUpdateEvent(context.conversationScopeKey(), user, context.conversationId(), confirmationPayload);
        pubSubService.publish(updateEvent);
    }

    /**
     * Executes auto-approved deletions, dropping the data of deleted objects.
     */
    private Result executeAutoApprovedDeletions(DSSAuthCtx authCtx, String contextProjectKey, List<DeletionRequestItem> objectsToDelete) throws DKUSecurityException {
        // Each item is deep-copied so that dropData is set only on the copy used as an option.
        // executeDeletions then looks up each original's options among these copies by equals.
        List<DeletionRequestItem> options = objectsToDelete.stream().map(objectToDelete -> {
            DeletionRequestItem copy = JSON.deepCopy(objectToDelete);
            copy.options.dropData = true;
            return copy;
        }).toList();
        return executeDeletions(authCtx, contextProjectKey, objectsToDelete, options);
    }

    /**
     * Can execute user approved deletions.
     */
    private Result executeDeletions(DSSAuthCtx authCtx, String contextProjectKey, List<DeletionRequestItem> objectsToDelete, List<DeletionRequestItem> options) throws DKUSecurityException {
        Result result = new Result();
        if (objectsToDelete.isEmpty()) {
            return result;
        }

        List<DeletionRequestItem> localObjects = objectsToDelete.stream().filter(obj -> obj.projectKey.equals(contextProjectKey)).toList();
        if (!localObjects.isEmpty()) {
            if (options != null) {
                for (DeletionRequestItem objectToDelete : localObjects) {
                    Optional<DeletionRequestItem> matchingOption = options.stream()
                        .filter(option -> option.equals(objectToDelete))
                        .findFirst();
                    matchingOption.ifPresent(match -> {
                        // Only these three flags are taken from the matching option; other fields
                        // of the option are ignored.
                        objectToDelete.options.dropData = match.options.dropData;
                        objectToDelete.options.dropMetastoreTable = match.options.dropMetastoreTable;
                        objectToDelete.options.deleteOrphanInsights = match.options.deleteOrphanInsights;
                    });
                }
            }

            List<DeletionRequestItem> validLocalItems = new ArrayList<>();
            Map<DeletionRequestItem, TaggableObject> taggableObjectsMap = new HashMap<>();
            // Short read transaction. The WRITE_CONF check here throws out of the method rather
            // than marking items failed, while an individual lookup failure only fails that item
            // and drops it from the batch.
            try(Transaction transaction = transactionService.beginRead()) {
                permissionsService.checkProjectPrivileges(authCtx, contextProjectKey, ProjectLevelPrivilegeType.WRITE_CONF);
                for (DeletionRequestItem item : localObjects) {
                    try {
                        TaggableObject to = taggableObjectsReadService.getMandatoryUnsafe(item);
                        validLocalItems.add(item);
                        taggableObjectsMap.put(item, to);
                    } catch (Exception e) {
                        logger.warn("Failed to find object before deletion: type=" + item.type + " id=" + item.id, e);
                        result.addFailed(item, e.getMessage());
                    }
                }
            }

            if (!validLocalItems.isEmpty()) {
                try {
                    // The actual deletion runs after the read transaction has closed, on the items
                    // that were found, with the loaded objects passed alongside. Per-item errors
                    // are read back from the result; an exception from the call fails the whole
                    // batch.
                    DeletionResult deletionResult = deletionService.delete_NT(validLocalItems, taggableObjectsMap, contextProjectKey, new HashSet<>(), authCtx);
                    for (DeletionRequestItem item : validLocalItems) {
                        DeletionItemError itemError = deletionResult.getDeletionItemError(item);
                        if (itemError != null) {
                            result.addFailed(item, itemError.msg);
                        } else {
                            result.addDeleted(item);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Failed to delete local objects", e);
                    markAllFailed(validLocalItems, result, e.getMessage());
                }
            }
        }

        // Shared objects are unshared in one call, so they all succeed or all fail together in the
        // result.
        Set<TaggableObjectRef> sharedObjects = objectsToDelete.stream().filter(obj -> !obj.projectKey.equals(contextProjectKey)).collect(Collectors.toSet());
        if (!sharedObjects.isEmpty()) {
            try {
                deletionService.stopExposeObjects_NT(authCtx, sharedObjects, contextProjectKey);
                sharedObjects.forEach(result::addUnshared);
            } catch (Exception e) {
                logger.error("Failed to unshare objects", e);
                sharedObjects.forEach(ref -> result.addFailed(ref, e.getMessage()));
            }
        }
        return result;
    }

    /**
     * Checks each object the impact predicted would be removed and records only those that no
     * longer exist. Predicted objects that survived are left out rather than reported as failed.
     */
    private void addTransitivelyDeletedObjects(Result result, DeletionImpact preDeletionImpact) throws Exception {
        try(Transaction transaction = transactionService.beginRead()) {
            List<TaggableObjectRef> deletedRefs = preDeletionImpact.toDeletedRefs();
            for (TaggableObjectRef ref : deletedRefs) {
                TaggableObject to = taggableObjectsReadService.getOrNullUnsafe(ref.projectKey, ref.type, ref.id);
                if (to == null) {
                    result.addDeleted(ref);
                }
            }
        }
    }

    private static void markAllFailed(List<DeletionRequestItem> deleteRequests, Result overallResult, String reason) {
        deleteRequests.forEach(deleteRequest -> overallResult.addFailed(deleteRequest, reason));
    }

    private static void markAllNonExistent(List<TaggableObjectRef> failedObjects, Result overallResult) {
        failedObjects.forEach(ref -> {
            // The hint points the caller at the projectKey field, since a shared object looked up
            // in the wrong project appears missing.
            String msg = "Object projectKey=\"%s\", type=\"%s\", id=\"%s\" does not exist. If it's a shared object, try again and indicate in 'projectKey' field, the origin project.";
            overallResult.addFailed(ref, msg.formatted(ref.projectKey, ref.type, ref.id));
        });
    }

    /**
     * Copies the reference fields into the form the impact computation takes for objects to
     * unshare.
     */
    private static ImpactedComputable toImpactedComputable(TaggableObjectRef ref) {
        ImpactedComputable ic = new ImpactedComputable();
        ic.projectKey = ref.projectKey;
        ic.type = ref.type;
        ic.id = ref.id;
        return ic;
    }

    /**
     * For flow zones the label is resolved inside a read transaction. Any failure, including a
     * zone that cannot be found, falls back to the raw id, so building the activity text does not
     * throw.
     */
    private String getActivityObjectId(ToolExecutionContext context, RequestObject requestObject) {
        if (requestObject.type != TaggableType.FLOW_ZONE) {
            return requestObject.id;
        }

        try (Transaction ignored = transactionService.beginRead()) {
            TaggableObjectRef ref = toTaggableObjectRef(context.projectKey(), requestObject);
            Zone zone = CobuildToolUtils.resolveZoneByIdUnsafe(ref.projectKey, ref.id, taggableObjectsReadService);
            return CobuildToolUtils.formatZoneLabel(zone);
        } catch (Exception e) {
            return requestObject.id;
        }
    }

    /**
     * For example, with projectKey null and id "P2.orders", id is parsed in the "projectKey.id"
     * form. With projectKey null and id "orders", the context project key is passed to
     * getProjectKey as the fallback. A dot in id takes precedence even when projectKey is set.
     */
    private static TaggableObjectRef toTaggableObjectRef(String contextProjectKey, RequestObject obj) {
        TaggableType taggableType = TaggableType.valueOf(obj.type.name());
        if (obj.projectKey == null || obj.projectKey.isBlank() || obj.id.contains(".")) {
            // So we keep support for "projectKey.id" in the id field
            SmartObjectRef smartRef = SmartObjectRef.fromSmartName(taggableType, obj.id);
            return new TaggableObjectRef(smartRef.getProjectKey(contextProjectKey), taggableType, smartRef.objectId);
        } else {
            return new TaggableObjectRef(obj.projectKey, taggableType, obj.id);
        }
    }

    /**
     * The display names captured during sorting are sent with each reference in the confirmation
     * request.
     */
    private static List<TaggableObjectRefWithName> toTaggableObjectRefWithNames(List<DeletionRequestItem> objectsToDelete) {
        return objectsToDelete.stream().map(
            obj -> new TaggableObjectRefWithName(obj, obj.displayName)
        ).toList();
    }

    /**
     * Builds a deletion item that carries the display name for the confirmation dialog.
     */
    private static DeletionRequestItem deletionRequestItem(String projectKey, TaggableType type, String id, String displayName) {
        DeletionRequestItem item = new DeletionRequestItem(projectKey, type, id);
        item.displayName = displayName;
        return item;
    }

    private static TaggableObjectRef toTaggableObjectRef(ObjectRef o) {
        return new TaggableObjectRef(o.projectKey, o.type, o.id);
    }

    /**
     * error is null for deleted and unshared entries and holds the reason for failed ones.
     */
    public record ObjectRef(String projectKey, TaggableType type, String id, @Nullable String error) {
    }

    /**
     * The three disjoint groups produced by computeObjectsToDelete, in request order within each
     * group.
     */
    private record DeleteRequests(
        List<DeletionRequestItem> autoApprovedDeleteRequests,
        List<DeletionRequestItem> deleteRequestsToApprove,
        List<TaggableObjectRef> alreadyDeleted
    ) {}

    /**
     * The record wraps mutable lists. The no-argument constructor gives empty lists that the add
     * methods and addAll append to, so an instance is built up step by step across both deletion
     * paths.
     */
    public record Result(List<ObjectRef> deleted, List<ObjectRef> failed, List<ObjectRef> unshared) {

        public Result() {
            this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        }

        public void addDeleted(TaggableObjectRef item) {
            deleted.add(new ObjectRef(item.projectKey, item.type, item.id, null));
        }

        public void addUnshared(TaggableObjectRef item) {
            unshared.add(new ObjectRef(item.projectKey, item.type, item.id, null));
        }

        public void addFailed(TaggableObjectRef item, String error) {
            failed.add(new ObjectRef(item.projectKey, item.type, item.id, error));
        }

        public void addAll(Result other) {
            deleted.addAll(other.deleted);
            failed.addAll(other.failed);
            unshared.addAll(other.unshared);
        }

    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Telemetry counts only deleted entries, including transitively removed ones; unshared and
        // failed objects are not counted.
        params.addProperty("items", result.deleted() == null ? 0 : result.deleted().size());
        return new CobuildWt1Event("cobuild-action-delete", params);
    }

}
