/*
 * Tracks deletion confirmations that a Cobuild tool run is waiting on, and pairs each one with a
 * future the tool can wait for. register adds an entry under a random id and sets a 24-hour
 * timeout. resolve, cancel and cancelAll remove the entry and then complete its future. The
 * timeout path instead completes the future first and lets a completion callback remove the entry.
 * Whichever path removes the entry from the shared list is the one that handles it, so each
 * confirmation is answered once. Cancellations and timeouts are appended to the conversation
 * record and pushed to the user's stream. A CANCEL reaching resolve, cancel or the timeout also
 * posts a translated assistant message.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildObjectsDeletionConfirmationService {

    /**
     * After this many hours, register completes the future with a CANCEL response. For example, a
     * confirmation that is registered and never answered is treated as cancelled 24 hours later.
     */
    private static final long CONFIRMATION_TIMEOUT_HOURS = 24L;

    @Autowired
    private CobuildConversationUIStoreService cobuildConversationUIStoreService;

    @Autowired
    private CobuildRunTimingService runTimingService;

    @Autowired
    private TranslationService translationService;

    @Autowired
    private PubSubService pubSubService;

    /**
     * Every pending entry is kept here in an ArrayList guarded by this instance's monitor, so all
     * reads and writes go through the synchronized methods below. Lookups are linear scans.
     */
    private final List<PendingConfirmation> pendingConfirmations = new ArrayList<>();

    /**
     * Holds the user's choice and the deletion items passed back with it. The responses built here
     * for cancel and timeout carry CANCEL and null options.
     */
    public record ConfirmationResponse(
            String confirmationId,
            CobuildFrontendPayload.ConfirmationChoice choice,
            List<TaggableObjectsDeletionService.DeletionRequestItem> options) {
    }

    /**
     * An entry in the pending list: the random id, the tool context whose conversation, run and
     * request ids form a second unique key, and the future the tool run waits on.
     */
    public record PendingConfirmation(
            String confirmationId,
            CobuildTool.ToolExecutionContext executionContext,
            CompletableFuture<ConfirmationResponse> future) {
    }

    /**
     * Returns the first entry whose id equals confirmationId, or null. Stored ids are never null,
     * so a null argument simply finds nothing.
     */
    public synchronized PendingConfirmation getConfirmation(String confirmationId) {
        return pendingConfirmations.stream().filter(p -> p.confirmationId.equals(confirmationId)).findFirst()
                .orElse(null);
    }

    /**
     * Throws IllegalArgumentException when the same conversation, run and request already have a
     * pending entry.
     */
    public PendingConfirmation register(CobuildTool.ToolExecutionContext context) {
        PendingConfirmation confirmation = createAndRegisterConfirmation(context);

        // Ensure the future completes on timeout
        confirmation.future().completeOnTimeout(
                new ConfirmationResponse(confirmation.confirmationId(), CobuildFrontendPayload.ConfirmationChoice.CANCEL, null),
                CONFIRMATION_TIMEOUT_HOURS,
                TimeUnit.HOURS);

        // This callback runs on every completion. resolve and the cancel methods remove the entry
        // before completing the future, so removeConfirmation returns null for them and nothing
        // happens here. Only a completion that left the entry in place, such as the timeout, is
        // logged, recorded and announced. If the future completed exceptionally, result is null
        // and both helpers return without publishing.
        confirmation.future().whenComplete((result, ex) -> {
            if (this.removeConfirmation(confirmation.confirmationId()) != null) {
                logger.infoV("Delete confirmation timed out: {conversationId=%s, runId=%s, requestId=%s}", context.conversationId(), context.runId(), context.requestId());
                recordAndBroadcastDeleteConfirmationResponse(context.authCtx(), confirmation, result);
                publishDeletionTimeoutAssistantMessage(confirmation,result);
            }
        });
        return confirmation;
    }

    /**
     * Returns false when the id is not pending, for example when it was already answered,
     * cancelled or timed out.
     */
    public boolean resolve(String confirmationId, ConfirmationResponse response) {
        // The entry is removed before the future completes, so the callback set up in register
        // finds no entry and does not treat this answer as a timeout.
        PendingConfirmation confirmation = removeConfirmation(confirmationId);
        if (confirmation == null) {
            logger.warn("No pending confirmation found for confirmationId=" + confirmationId);
            return false;
        }
        // The rejection message is posted only when the choice is CANCEL; any other choice just
        // completes the future. This response is not appended to the conversation record.
        publishDeletionRejectedAssistantMessage(confirmation,response);
        confirmation.future().complete(response);
        return true;
    }

    /**
     * Each pending entry of the conversation gets a CANCEL response that is recorded and
     * broadcast, and then its future is completed. No assistant message is posted. Does nothing
     * when no entry matches.
     */
    public void cancelAll(String conversationId) {
        List<PendingConfirmation> confirmations = removeConfirmationsForConversation(conversationId);
        confirmations.forEach(c -> {
            ConfirmationResponse response = new ConfirmationResponse(c.confirmationId(), CobuildFrontendPayload.ConfirmationChoice.CANCEL, null);
            recordAndBroadcastDeleteConfirmationResponse(c.executionContext().authCtx(), c, response);
            c.future().complete(response);
        });
    }

    /**
     * Cancels the single entry that matches all three ids, if there is one. It records the
     * cancellation, posts the rejection message and completes the future, in that order.
     */
    public void cancel(String conversationId, String runId, String requestId) {
        PendingConfirmation confirmation = removeConfirmation(conversationId, runId, requestId);
        if (confirmation == null) {
            return;
        }

        ConfirmationResponse response = new ConfirmationResponse(confirmation.confirmationId(), CobuildFrontendPayload.ConfirmationChoice.CANCEL, null);
        recordAndBroadcastDeleteConfirmationResponse(confirmation.executionContext().authCtx(), confirmation, response);
        publishDeletionRejectedAssistantMessage(confirmation,response);
        confirmation.future().complete(response);

        logger.info("Cancelled pending confirmation future conversationId=" + conversationId);
    }

    /**
     * Returns early on a null response, such as one from an exceptionally completed future. One
     * frontend payload is built and used for both the stored event and the stream message.
     */
    private void recordAndBroadcastDeleteConfirmationResponse(AuthCtx authCtx, PendingConfirmation confirmation, ConfirmationResponse response) {
        if (response == null) {
            return;
        }
        CobuildTool.ToolExecutionContext context = confirmation.executionContext();

        CobuildFrontendPayload.DeleteConfirmationResponsePayload frontendPayload = new CobuildFrontendPayload.DeleteConfirmationResponsePayload();
        frontendPayload.confirmationId = confirmation.confirmationId();
        frontendPayload.choice = response.choice();
        frontendPayload.options = response.options();
        frontendPayload.frontendId = context.frontendId();

        CobuildConversationRecord.Event.DeleteConfirmationResponseEvent event = new CobuildConversationRecord.Event.DeleteConfirmationResponseEvent(
                frontendPayload);
        // A storage failure is only logged, so the stream update below is still sent.
        try {
            cobuildConversationUIStoreService.appendEvent(
                    context.projectKey(),
                    context.conversationId(),
                    authCtx,
                    event,
                    null);
        } catch (Exception e) {
            logger.warn("Failed to persist DeleteConfirmationResponseEvent", e);
        }

        CobuildBackendToFrontendPayload.DeleteConfirmationResponsePayload wsPayload = new CobuildBackendToFrontendPayload.DeleteConfirmationResponsePayload(
                frontendPayload);
        // The stream event goes to the user associated with the given authCtx, which every caller
        // takes from the confirmation's own context.
        String user = authCtx.getAssociatedDSSUser();
        pubSubService.publish(new CobuildStreamUpdateEvent(context.projectKey(), user, context.conversationId(), wsPayload));
    }


    private void publishDeletionRejectedAssistantMessage(PendingConfirmation confirmation, ConfirmationResponse response) {
        publishDeletionCancelledAssistantMessage(confirmation, response, translationService.translateNoContext(confirmation.executionContext().language(), "COBUILD.DELETE_CONFIRMATION.REJECTED", "Deletion request was rejected by the user."));
    }

    private void publishDeletionTimeoutAssistantMessage(PendingConfirmation confirmation, ConfirmationResponse response) {
        publishDeletionCancelledAssistantMessage(confirmation, response, translationService.translateNoContext(confirmation.executionContext().language(), "COBUILD.DELETE_CONFIRMATION.TIMEOUT", "Deletion request has timed out."));
    }

    /**
     * Does nothing unless the response is CANCEL. The message is sent as a non-final assistant
     * message on the run, together with the run's elapsed time from runTimingService.
     */
    private void publishDeletionCancelledAssistantMessage(PendingConfirmation confirmation, ConfirmationResponse response, String message) {
        if (response == null || response.choice() != CobuildFrontendPayload.ConfirmationChoice.CANCEL) {
            return;
        }
        CobuildTool.ToolExecutionContext context = confirmation.executionContext();
        CobuildBackendToFrontendPayload.AssistantMessagePayload payload = new CobuildBackendToFrontendPayload.AssistantMessagePayload();
        payload.runId = context.runId();
        payload.frontendId = context.frontendId();
        payload.message = message;
        payload.isFinalMessage = false;
        payload.turnDurationMs =  runTimingService.elapsedMs(context.conversationId(), context.runId());

        pubSubService.publish(new CobuildStreamUpdateEvent(
                context.projectKey(),
                context.authCtx().getAssociatedDSSUser(),
                context.conversationId(),
                payload));
    }

    /**
     * Synchronized so the duplicate check and the add happen as one step. Without the lock, two
     * concurrent registrations for the same three ids could both pass the check.
     */
    private synchronized PendingConfirmation createAndRegisterConfirmation(CobuildTool.ToolExecutionContext context) {
        if (getConfirmation(context.conversationId(), context.runId(), context.requestId()) != null) {
            throw new IllegalArgumentException(("Cannot register a pending confirmation request for {conversationId=%s, runId=%s, requestId=%s} " +
                    "because another already exists").formatted(context.conversationId(), context.runId(), context.requestId()));
        }
        var confirmation = new PendingConfirmation(UUID.randomUUID().toString(), context, new CompletableFuture<>());
        pendingConfirmations.add(confirmation);
        return confirmation;
    }

    /**
     * Removes the entry by id under the lock and returns it, or null if it is absent. A non-null
     * result is what lets a caller claim the confirmation.
     */
    private synchronized PendingConfirmation removeConfirmation(String confirmationId) {
        PendingConfirmation confirmation = getConfirmation(confirmationId);
        if (confirmation != null) {
            pendingConfirmations.remove(confirmation);
        }
        return confirmation;
    }

    /**
     * Matches on conversation, run and request ids together. At most one entry can match, because
     * createAndRegisterConfirmation rejects duplicates.
     */
    private synchronized PendingConfirmation getConfirmation(String conversationId, String runId, String requestId) {
        return pendingConfirmations.stream()
                .filter(c -> c.executionContext.conversationId().equals(conversationId) &&
                        c.executionContext.runId().equals(runId) &&
                        c.executionContext.requestId().equals(requestId)).findFirst().orElse(null);
    }

    private synchronized PendingConfirmation removeConfirmation(String conversationId, String runId, String requestId) {
        PendingConfirmation confirmation = getConfirmation(conversationId, runId, requestId);
        if (confirmation != null) {
            pendingConfirmations.remove(confirmation);
        }
        return confirmation;
    }

    /**
     * Matches are collected into an unmodifiable list before removeAll, so the returned list is
     * unaffected by the removal. The list is empty when nothing matches.
     */
    private synchronized List<PendingConfirmation> removeConfirmationsForConversation(String conversationId) {
        List<PendingConfirmation> confirmations =  pendingConfirmations.stream()
                .filter(p -> p.executionContext.conversationId().equals(conversationId))
                .toList();
        pendingConfirmations.removeAll(confirmations);
        return confirmations;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.confirmation");
}
