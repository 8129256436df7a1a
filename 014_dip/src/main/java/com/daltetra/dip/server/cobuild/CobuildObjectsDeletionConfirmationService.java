/*
 * Holds deletion requests that wait for the user to confirm or reject them, each with a future
 * that the waiting tool blocks on for a ConfirmationResponse. register lists a confirmation with a
 * random UUID and completes it with CANCEL after 24 hours. resolve, cancel and cancelAll remove it
 * and complete it. Depending on the path, the response is stored as a conversation event and
 * pushed to the user over pub/sub, and a localized "rejected" or "timed out" assistant message is
 * published. The pending list is touched only in synchronized methods. Publishing and future
 * completion happen after removal, outside the lock.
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
     * Hours before an unanswered confirmation resolves itself as CANCEL with null options.
     */
    private static final long CONFIRMATION_TIMEOUT_HOURS = 24;

    @Autowired
    private CobuildConversationUIStoreService cobuildConversationUIStoreService;

    @Autowired
    private CobuildRunTimingService runTimingService;

    @Autowired
    private TranslationService translationService;

    @Autowired
    private PubSubService pubSubService;

    /**
     * Shared pending confirmations, guarded by this service's monitor. An entry is removed before
     * its future is completed on every path, and the whenComplete callback relies on this to tell
     * a timeout apart from an explicit answer.
     */
    private final List<PendingConfirmation> pendingConfirmations = new ArrayList<>();

    /**
     * The user's answer. options carries the chosen deletion items and is null for every CANCEL
     * this class builds itself.
     */
    public record ConfirmationResponse(String confirmationId,
                                       CobuildFrontendPayload.ConfirmationChoice choice,
                                       List<TaggableObjectsDeletionService.DeletionRequestItem> options) {
    }

    public record PendingConfirmation(String confirmationId,
                                      CobuildTool.ToolExecutionContext executionContext,
                                      CompletableFuture<ConfirmationResponse> future) {
    }

    /**
     * Requires both the generated id and the owning conversation to match, so an id cannot be used
     * from another conversation; returns null otherwise.
     */
    public synchronized PendingConfirmation getConfirmation(String conversationId, String confirmationId) {
        return pendingConfirmations.stream()
                .filter(c -> c.confirmationId().equals(confirmationId)
                        && conversationId.equals(c.executionContext().conversationId()))
                .findFirst()
                .orElse(null);
    }

    public synchronized boolean hasPendingConfirmation(String conversationId, String confirmationId) {
        return getConfirmation(conversationId, confirmationId) != null;
    }

    /**
     * Not synchronized itself. Only the duplicate check and the list insertion run under the lock,
     * in createAndRegisterConfirmation.
     */
    public PendingConfirmation register(CobuildTool.ToolExecutionContext context) {
        var confirmation = createAndRegisterConfirmation(context);
        // If no one answers within 24 hours, the future completes with a CANCEL response built for
        // this confirmation id.
        confirmation.future.completeOnTimeout(new ConfirmationResponse(confirmation.confirmationId,
                CobuildFrontendPayload.ConfirmationChoice.CANCEL, null), CONFIRMATION_TIMEOUT_HOURS, TimeUnit.HOURS
        );
        // Fires on every completion. resolve and cancel remove the entry first, so
        // removeConfirmation returns null and nothing more happens. On timeout the entry is still
        // listed, so it is removed here and the CANCEL is recorded, broadcast and announced. If
        // the future completed exceptionally, result is null and both helpers return early.
        confirmation.future.whenComplete((result,ex) -> {
            // If the confirmation is still pending in the list at this point, it should be deleted
            if (removeConfirmation(context.conversationId(), confirmation.confirmationId) != null) {
                logger.infoV("Delete confirmation timed out: {conversationId=%s, runId=%s, requestId=%s}",
                        context.conversationId(), context.runId(), context.requestId());
                recordAndBroadcastDeleteConfirmationResponse(context.authCtx(), confirmation, result);
                publishDeletionTimeoutAssistantMessage(confirmation, result);
            }
        });
        return confirmation;
    }

    /**
     * Publishes the rejected message before completing the future. That helper does nothing unless
     * the choice is CANCEL, so an approval produces no assistant message. An unknown id or a
     * mismatched conversation returns false.
     */
    public boolean resolve(String conversationId, String confirmationId, ConfirmationResponse response) {
        var confirmation = removeConfirmation(conversationId, confirmationId);
        if (confirmation == null) {
            logger.warnV("No pending confirmation found for {conversationId=%s, confirmationId=%s}", conversationId, confirmationId);
            return false;
        }
        publishDeletionRejectedAssistantMessage(confirmation, response);
        confirmation.future.complete(response);
        return true;
    }

    /**
     * Each removed confirmation is recorded and broadcast as CANCEL, then completed. Unlike
     * cancel, no assistant message is published.
     */
    public void cancelAll(String conversationId) {
        var confirmations = removeConfirmationsForConversation(conversationId);
        confirmations.forEach(c -> {
            var response = new ConfirmationResponse(c.confirmationId, CobuildFrontendPayload.ConfirmationChoice.CANCEL, null);
            recordAndBroadcastDeleteConfirmationResponse(c.executionContext().authCtx(), c, response);
            c.future.complete(response);
        });
    }

    /**
     * Finds the entry by conversation, run and request. It then records and broadcasts the CANCEL,
     * publishes the rejected message and completes the future, in that order, so the stored event
     * and the message exist before the waiting tool resumes.
     */
    public void cancel(String conversationId, String runId, String requestId) {
        var confirmation = removeConfirmation(conversationId, runId, requestId);
        if (confirmation == null) {
            return;
        }

        var response = new ConfirmationResponse(confirmation.confirmationId, CobuildFrontendPayload.ConfirmationChoice.CANCEL, null);
        recordAndBroadcastDeleteConfirmationResponse(confirmation.executionContext().authCtx(), confirmation, response);
        publishDeletionRejectedAssistantMessage(confirmation, response);
        confirmation.future.complete(response);
        logger.info("Cancelled pending confirmation future conversationId=" + conversationId);
    }

    private void recordAndBroadcastDeleteConfirmationResponse(AuthCtx authCtx,
                                                              PendingConfirmation confirmation,
                                                              ConfirmationResponse response) {
        // A null response comes from a future that completed exceptionally, and nothing is
        // recorded for it.
        if (response == null) {
            return;
        }

        var context = confirmation.executionContext();

        var frontendPayload = new CobuildFrontendPayload.DeleteConfirmationResponsePayload();
        frontendPayload.confirmationId = confirmation.confirmationId();
        frontendPayload.choice = response.choice();
        frontendPayload.options = response.options();
        frontendPayload.frontendId = context.frontendId();
        var event = new CobuildConversationRecord.Event.DeleteConfirmationResponseEvent(frontendPayload);
        // Failure to persist is logged and swallowed, so the websocket update below is still
        // published.
        try {
            cobuildConversationUIStoreService.appendEvent(context.conversationScopeKey(), context.conversationId(), authCtx, event, null);
        } catch (Exception e) {
            logger.warn("Failed to persist DeleteConfirmationResponseEvent", e);
        }

        var wsPayload = new CobuildBackendToFrontendPayload.DeleteConfirmationResponsePayload(frontendPayload);
        // The update goes to the user tied to the given authCtx, which every caller takes from the
        // confirmation's own execution context.
        var user = authCtx.getAssociatedDSSUser();
        pubSubService.publish(new CobuildStreamUpdateEvent(context.conversationScopeKey(),
                user, context.conversationId(), wsPayload));
    }

    private void publishDeletionRejectedAssistantMessage(PendingConfirmation confirmation, ConfirmationResponse response) {
        publishDeletionCancelledAssistantMessage(confirmation, response, translationService.translateNoContext(
                confirmation.executionContext().language(), "COBUILD.DELETE_CONFIRMATION.REJECTED",
                "Deletion request was rejected by the user."));
    }

    private void publishDeletionTimeoutAssistantMessage(PendingConfirmation confirmation, ConfirmationResponse response) {
        publishDeletionCancelledAssistantMessage(confirmation, response, translationService.translateNoContext(
                confirmation.executionContext().language(), "COBUILD.DELETE_CONFIRMATION.TIMEOUT",
                "Deletion request has timed out."));
    }

    private void publishDeletionCancelledAssistantMessage(PendingConfirmation confirmation,
                                                          ConfirmationResponse response,
                                                          String message) {
        // Only CANCEL answers produce a message. For example, a resolve carrying a non-CANCEL
        // choice returns here, while a 24-hour timeout, whose response is CANCEL, publishes the
        // timeout text.
        if (response == null || response.choice() != CobuildFrontendPayload.ConfirmationChoice.CANCEL) {
            return;
        }

        var context = confirmation.executionContext();
        var payload = new CobuildBackendToFrontendPayload.AssistantMessagePayload();
        payload.runId = context.runId();
        payload.frontendId = context.frontendId();
        payload.message = message;
        // Marked non-final, and it carries the run's elapsed time from runTimingService, so the
        // run's turn is not shown as ended.
        payload.isFinalMessage = false;
        payload.turnDurationMs = runTimingService.elapsedMs(context.conversationId(), context.runId());
        pubSubService.publish(new CobuildStreamUpdateEvent(context.conversationScopeKey(),
                context.authCtx().getAssociatedDSSUser(), context.conversationId(), payload));
    }

    private synchronized PendingConfirmation createAndRegisterConfirmation(CobuildTool.ToolExecutionContext context) {
        // Rejects a second pending confirmation for the same conversation, run and request triple
        // with IllegalArgumentException, leaving the first one untouched.
        if (getConfirmation(context.conversationId(), context.runId(), context.requestId()) != null) {
            throw new IllegalArgumentException("Cannot register a pending confirmation request for {conversationId=%s, runId=%s, requestId=%s} because another already exists"
                    .formatted(context.conversationId(), context.runId(), context.requestId()));
        }

        var confirmation = new PendingConfirmation(UUID.randomUUID().toString(), context, new CompletableFuture<>());
        pendingConfirmations.add(confirmation);
        return confirmation;
    }

    private synchronized PendingConfirmation removeConfirmation(String conversationId, String confirmationId) {
        var confirmation = getConfirmation(conversationId, confirmationId);
        if (confirmation != null) {
            pendingConfirmations.remove(confirmation);
        }
        return confirmation;
    }

    private synchronized PendingConfirmation removeConfirmation(String confirmationId) {
        var confirmation = getConfirmation(confirmationId);
        if (confirmation != null) {
            pendingConfirmations.remove(confirmation);
        }
        return confirmation;
    }

    private synchronized PendingConfirmation getConfirmation(String conversationId, String runId,
                                                             String requestId) {
        return pendingConfirmations.stream()
                .filter(c -> c.executionContext.conversationId().equals(conversationId)
                        && c.executionContext.runId().equals(runId)
                        && c.executionContext.requestId().equals(requestId))
                .findFirst()
                .orElse(null);
    }

    private synchronized PendingConfirmation removeConfirmation(String conversationId, String runId, String requestId) {
        var confirmation = getConfirmation(conversationId, runId, requestId);
        if (confirmation != null) {
            pendingConfirmations.remove(confirmation);
        }
        return confirmation;
    }

    private synchronized List<PendingConfirmation> removeConfirmationsForConversation(String conversationId) {
        var confirmations = pendingConfirmations.stream()
                .filter(p -> p.executionContext.conversationId().equals(conversationId))
                .toList();
        pendingConfirmations.removeAll(confirmations);
        return confirmations;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.confirmation");

    /**
     * Matches on the generated id alone, across all conversations; returns null when nothing
     * matches.
     */
    public synchronized PendingConfirmation getConfirmation(String confirmationId) {
        return pendingConfirmations.stream().filter(p -> p.confirmationId.equals(confirmationId)).findFirst()
                .orElse(null);
    }

    /**
     * Id-only variant of resolve with the same order of steps: remove, publish the rejected
     * message if the choice is CANCEL, then complete. It does not check which conversation owns
     * the confirmation.
     */
    public boolean resolve(String confirmationId, ConfirmationResponse response) {
        PendingConfirmation confirmation = removeConfirmation(confirmationId);
        if (confirmation == null) {
            logger.warn("No pending confirmation found for confirmationId=" + confirmationId);
            return false;
        }
        publishDeletionRejectedAssistantMessage(confirmation,response);
        confirmation.future().complete(response);
        return true;
    }
}
