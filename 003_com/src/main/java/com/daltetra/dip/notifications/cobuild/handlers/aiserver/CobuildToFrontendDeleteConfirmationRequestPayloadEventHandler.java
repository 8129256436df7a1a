/*
 * Handles a delete-confirmation request in two steps. It relays the raw stream event to the user's
 * frontend, then sends a separate needs-user-input event of type APPROVAL. That event is keyed by
 * project, user, conversation and the payload's frontendId, so the frontend can raise an approval
 * prompt. Nothing is written to the conversation record, because the class extends the plain
 * stream handler rather than the conversational base.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildNeedsUserInputEvent;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import org.springframework.stereotype.Service;

@Service
public class CobuildToFrontendDeleteConfirmationRequestPayloadEventHandler
    extends CobuildStreamEventHandler<CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload> {

    public CobuildToFrontendDeleteConfirmationRequestPayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload.class);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent input, CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload payload) {
        String user = input.getUser();
        CobuildNeedsUserInputEvent needsUserInputEvent = new CobuildNeedsUserInputEvent(
            input.getProjectKey(),
            user,
            input.getConversationId(),
            CobuildNeedsUserInputEvent.Type.APPROVAL,
            payload.frontendId
        );
        // The stream event is sent before the approval prompt; neither call is guarded, so a
        // failure in the first stops the second.
        CobuildRunStateUpdateNotifier.notifyFrontend(input, user);
        CobuildRunStateUpdateNotifier.notifyFrontend(needsUserInputEvent, user);
    }
}
