/*
 * Stores each chart payload as a renderable assistant message in the conversation UI store. It
 * then forwards the stream event to the user's frontend.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildToFrontendChartPayloadEventHandler extends CobuildStreamEventHandler<CobuildBackendToFrontendPayload.ChartPayload> {
    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    public CobuildToFrontendChartPayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.ChartPayload.class);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent event, CobuildBackendToFrontendPayload.ChartPayload payload) throws Exception {
        // The chart is appended under the event's user, project and conversation, using the
        // payload's renderable content. If storing throws, the exception propagates and the
        // frontend is not notified.
        CobuildConversationRecord.Message message = conversationUIStoreService.appendAssistantRenderableMessage(event.getUser(), event.getProjectKey(), event.getConversationId(), "", "chart", payload.toRenderableMessageContent());
        // The stored message's id is written into the payload before forwarding, so the frontend
        // receives an event that refers to the saved message.
        payload.messageId = message.id;
        
        CobuildRunStateUpdateNotifier.notifyFrontend(event, event.getUser());
    }
}
