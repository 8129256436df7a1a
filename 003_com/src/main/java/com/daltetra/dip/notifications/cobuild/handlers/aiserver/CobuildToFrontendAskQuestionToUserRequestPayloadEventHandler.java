/*
 * Handles a request to ask the user a question by forwarding the stream event and then sending a
 * needs-user-input notification to the same user's frontend.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildNeedsUserInputEvent;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import org.springframework.stereotype.Service;

@Service
public class CobuildToFrontendAskQuestionToUserRequestPayloadEventHandler extends CobuildStreamEventHandler<CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload> {
    public CobuildToFrontendAskQuestionToUserRequestPayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload.class);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent event, CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload payload) {
        String user = event.getUser();
        // The notification carries the project, user and conversation of the event, type
        // QUESTION_ASKED_TO_USER, and the payload's frontendId.
        CobuildNeedsUserInputEvent notification = new CobuildNeedsUserInputEvent(event.getProjectKey(), user, event.getConversationId(), CobuildNeedsUserInputEvent.Type.QUESTION_ASKED_TO_USER, payload.frontendId);
        // The raw event is sent first and the needs-input notification second, both to the event's
        // user.
        CobuildRunStateUpdateNotifier.notifyFrontend(event, user);
        CobuildRunStateUpdateNotifier.notifyFrontend(notification, user);
    }
}
