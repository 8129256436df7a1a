/*
 * Supplies the conversational base handler with the conversation event for assistant usage
 * payloads, wrapping each payload in an AssistantUsageEvent.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;

import org.springframework.stereotype.Service;

@Service
public class CobuildToFrontendAssistantUsagePayloadEventHandler extends CobuildToFrontendConversationalEventHandler<CobuildBackendToFrontendPayload.AssistantUsagePayload> {
    public CobuildToFrontendAssistantUsagePayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.AssistantUsagePayload.class);
    }

    @Override
    protected CobuildConversationRecord.Event toConversationEvent(CobuildBackendToFrontendPayload.AssistantUsagePayload payload) {
        return new CobuildConversationRecord.Event.AssistantUsageEvent(payload);
    }
}
