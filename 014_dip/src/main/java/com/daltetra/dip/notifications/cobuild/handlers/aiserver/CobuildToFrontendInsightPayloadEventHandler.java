/*
 * Stores an insight payload from the Cobuild stream in the conversation's UI store as an assistant
 * renderable message of kind "insight", then pushes run state to the user's frontends. The store
 * write comes first, so if it throws, no frontend is notified.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildToFrontendInsightPayloadEventHandler
        extends CobuildStreamEventHandler<CobuildBackendToFrontendPayload.InsightPayload> {

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    public CobuildToFrontendInsightPayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.InsightPayload.class);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent event, CobuildBackendToFrontendPayload.InsightPayload payload) throws Exception {
        // The user, project key and conversation id all come from the stream event. The message
        // body is the payload's renderable form.
        this.conversationUIStoreService.appendAssistantRenderableMessage(
                event.getUser(),
                event.getProjectKey(),
                event.getConversationId(),
                "",
                "insight",
                payload.toRenderableMessageContent());
        CobuildRunStateUpdateNotifier.notifyFrontend(event, event.getUser());
    }
}
