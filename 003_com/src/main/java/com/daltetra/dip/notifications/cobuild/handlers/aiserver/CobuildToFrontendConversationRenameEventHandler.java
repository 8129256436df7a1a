/*
 * Handles a conversation-renamed payload through the shared conversational flow. The stream event
 * is first broadcast to the user's frontend, and then the UI store is asked to append an event,
 * which here carries no record event of its own.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import org.springframework.stereotype.Service;

/*
 * Called on a "conversation_renamed" message from the Cobuild agent
 */
@Service
public class CobuildToFrontendConversationRenameEventHandler extends CobuildToFrontendConversationalEventHandler<CobuildBackendToFrontendPayload.ConversationRenamedPayload> {

    public CobuildToFrontendConversationRenameEventHandler() {
        super(CobuildBackendToFrontendPayload.ConversationRenamedPayload.class);
    }

    /**
     * Returns no record event, so the base handler passes null to appendEvent, along with any
     * state the payload carries.
     */
    @Override
    protected CobuildConversationRecord.Event toConversationEvent(CobuildBackendToFrontendPayload.ConversationRenamedPayload aigenErrorPayload) {
        return null;
    }

    /**
     * Delegates to the base sequence unchanged: broadcast first, then persist.
     */
    @Override
    protected void handle(CobuildStreamUpdateEvent input, CobuildBackendToFrontendPayload.ConversationRenamedPayload payload) {
        super.handle(input, payload);
    }
}
