/*
 * Processes a user's choice on an object-deletion confirmation. After a write check on the
 * existing conversation, it appends the response to the UI store, resolves the pending
 * confirmation with a ConfirmationResponse, and publishes the response as a
 * CobuildStreamUpdateEvent. A confirmation that is not pending stops handling before anything is
 * stored. A failed resolve stops it before publishing, though by then the response is already
 * stored.
 */
package com.daltetra.dip.notifications.cobuild.handlers.frontend;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildObjectsDeletionConfirmationService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.CobuildFrontendUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildFrontendDeleteConfirmationResponseHandler
        extends CobuildFrontendEventHandler<CobuildFrontendPayload.DeleteConfirmationResponsePayload> {

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    @Autowired
    private CobuildObjectsDeletionConfirmationService objectsDeletionConfirmationService;

    @Autowired
    private PubSubService pubSubService;

    public CobuildFrontendDeleteConfirmationResponseHandler() {
        super(CobuildFrontendPayload.DeleteConfirmationResponsePayload.class);
    }

    @Override
    protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.DeleteConfirmationResponsePayload payload) throws Exception {
        // Logs the conversation id and the chosen option only.
        logger.info("Received delete confirmation response conversationId=" + event.getConversationId() + " choice=" + payload.choice);

        // Any failure here aborts handling before the pending check or any write.
        this.conversationUIStoreService.checkCanWriteExistingConversation(event.getAuthCtx(), event.getProjectKey(), event.getConversationId());
        // Both the conversation event and the response are built before the pending check, but
        // they are used only when it passes.
        var conversationEvent = new CobuildConversationRecord.Event.DeleteConfirmationResponseEvent(payload);
        var response = new CobuildObjectsDeletionConfirmationService.ConfirmationResponse(
                payload.confirmationId,
                payload.choice,
                payload.options);

        // An unknown or already resolved confirmation id returns silently, leaving the stored
        // conversation unchanged.
        if (!this.objectsDeletionConfirmationService.hasPendingConfirmation(event.getConversationId(), payload.confirmationId)) {
            return;
        }

        // Appended before resolve, so the stored history records the choice even when resolve then
        // fails.
        this.conversationUIStoreService.appendEvent(
                event.getUserLogin(),
                event.getProjectKey(),
                event.getConversationId(),
                conversationEvent,
                null);

        // A false result skips publishing, which leaves the response stored but not broadcast.
        if (!this.objectsDeletionConfirmationService.resolve(event.getConversationId(), payload.confirmationId, response)) {
            return;
        }

        var responsePayload = new CobuildBackendToFrontendPayload.DeleteConfirmationResponsePayload(payload);
        // Published with the project, user login and conversation id of the incoming frontend
        // event.
        this.pubSubService.publish(new CobuildStreamUpdateEvent(
                event.getProjectKey(),
                event.getUserLogin(),
                event.getConversationId(),
                responsePayload));
    }

    /**
     * Static logger shared by all instances, under the confirmation category.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.confirmation");
}
