/*
 * Forwards stream events whose payload is an AskQuestionToUserResponsePayload, unchanged, to the
 * event user's frontend.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import org.springframework.stereotype.Service;

@Service
public class CobuildToFrontendAskQuestionToUserResponsePayloadEventHandler extends CobuildStreamEventHandler<CobuildBackendToFrontendPayload.AskQuestionToUserResponsePayload> {
    public CobuildToFrontendAskQuestionToUserResponsePayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.AskQuestionToUserResponsePayload.class);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent event, CobuildBackendToFrontendPayload.AskQuestionToUserResponsePayload payload) {
        // Only the event is forwarded; no needs-input notification is raised here, unlike the
        // request handler.
        CobuildRunStateUpdateNotifier.notifyFrontend(event, event.getUser());
    }
}
