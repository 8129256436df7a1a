/*
 * Forwards stream events whose payload is a ConversationBranchedPayload, unchanged, to the
 * frontend of the event's user.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import org.springframework.stereotype.Service;

@Service
public class CobuildToFrontendConversationBranchedPayloadEventHandler extends CobuildStreamEventHandler<CobuildBackendToFrontendPayload.ConversationBranchedPayload> {
    public CobuildToFrontendConversationBranchedPayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.ConversationBranchedPayload.class);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent event, CobuildBackendToFrontendPayload.ConversationBranchedPayload payload) {
        // The payload is not read here; the whole event is forwarded.
        CobuildRunStateUpdateNotifier.notifyFrontend(event, event.getUser());
    }
}
