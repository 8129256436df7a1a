/*
 * Converts a run-aborted payload from the Cobuild stream into an assistant-message conversation
 * event, which the conversational base class then records. No handle override exists, so only the
 * base class handling applies.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;

import org.springframework.stereotype.Service;

@Service
public class CobuildToFrontendRunAbortedPayloadEventHandler
        extends CobuildToFrontendConversationalEventHandler<CobuildBackendToFrontendPayload.RunAbortedPayload> {

    public CobuildToFrontendRunAbortedPayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.RunAbortedPayload.class);
    }

    @Override
    protected CobuildConversationRecord.Event toConversationEvent(CobuildBackendToFrontendPayload.RunAbortedPayload payload) {
        // The event starts empty and is filled field by field from the payload: state, run id,
        // message, turn duration and frontend id. Any other fields keep their defaults.
        CobuildConversationRecord.Event.AssistantMessageEvent event = new CobuildConversationRecord.Event.AssistantMessageEvent();
        event.state = payload.state;
        event.runId = payload.runId;
        event.message = payload.message;
        event.turnDurationMs = payload.turnDurationMs;
        event.frontendId = payload.frontendId;
        return event;
    }

}
