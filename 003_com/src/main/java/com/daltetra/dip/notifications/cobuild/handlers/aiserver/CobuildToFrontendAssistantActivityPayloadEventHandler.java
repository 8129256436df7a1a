/*
 * Supplies the conversational base handler with the conversation event for assistant activity
 * payloads, wrapping each payload in an AssistantActivityEvent.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;

import org.springframework.stereotype.Service;

@Service
public class CobuildToFrontendAssistantActivityPayloadEventHandler extends CobuildToFrontendConversationalEventHandler<CobuildBackendToFrontendPayload.AssistantActivityPayload> {
    public CobuildToFrontendAssistantActivityPayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.AssistantActivityPayload.class);
    }

    @Override
    protected CobuildConversationRecord.Event toConversationEvent(CobuildBackendToFrontendPayload.AssistantActivityPayload payload) {
        return new CobuildConversationRecord.Event.AssistantActivityEvent(payload);
    }
}
