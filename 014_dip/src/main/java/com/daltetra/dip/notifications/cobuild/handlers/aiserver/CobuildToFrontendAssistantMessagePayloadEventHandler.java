/*
 * Handles assistant-message payloads from the Cobuild stream in two stages. The conversational
 * base class records each payload through toConversationEvent. This class then completes the run
 * in the run-state manager, but only when the message is flagged final. The base handling always
 * runs first, so the final message is handled like the others before its run is closed.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildRunStateManager;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Handle AssistantMessagePayload issued by Cobuild service and send it to frontend
 */
@Service
public class CobuildToFrontendAssistantMessagePayloadEventHandler
        extends CobuildToFrontendConversationalEventHandler<CobuildBackendToFrontendPayload.AssistantMessagePayload> {

    @Autowired
    private CobuildRunStateManager stateManager;

    public CobuildToFrontendAssistantMessagePayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.AssistantMessagePayload.class);
    }

    @Override
    protected CobuildConversationRecord.Event toConversationEvent(CobuildBackendToFrontendPayload.AssistantMessagePayload payload) {
        // The whole payload is wrapped in one event, whereas the run-aborted handler copies
        // selected fields into an empty event.
        return new CobuildConversationRecord.Event.AssistantMessageEvent(payload);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent event, CobuildBackendToFrontendPayload.AssistantMessagePayload payload) {
        // Let CobuildToFrontendConversationalEventHandler do the conversational handling first
        super.handle(event, payload);
        
        // Intermediate messages end here. Only the final one completes a run, keyed by the event's
        // conversation id and the payload's run id.
        if (!payload.isFinalMessage) {
            return;
        }
        stateManager.completeRun(event.getConversationId(), payload.runId);
    }

}
