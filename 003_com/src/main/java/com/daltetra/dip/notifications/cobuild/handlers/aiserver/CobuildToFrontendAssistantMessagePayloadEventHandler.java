/*
 * Handles assistant messages with the conversational base handler's behaviour, and on a final
 * message also completes the run. Unless the message came after a cancellation, it then sends a
 * NEXT_STEP needs-user-input notification to the event's user.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildRunStateManager;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildNeedsUserInputEvent;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildToFrontendAssistantMessagePayloadEventHandler extends CobuildToFrontendConversationalEventHandler<CobuildBackendToFrontendPayload.AssistantMessagePayload> {
    /**
     * Holds run state; used only to complete a run once its final message arrives.
     */
    @Autowired
    private CobuildRunStateManager stateManager;

    public CobuildToFrontendAssistantMessagePayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.AssistantMessagePayload.class);
    }

    @Override
    protected CobuildConversationRecord.Event toConversationEvent(CobuildBackendToFrontendPayload.AssistantMessagePayload payload) {
        return new CobuildConversationRecord.Event.AssistantMessageEvent(payload);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent event, CobuildBackendToFrontendPayload.AssistantMessagePayload payload) {
        // The base handling runs for every assistant message, final or not, before the checks
        // below.
        super.handle(event, payload);
        if (!payload.isFinalMessage) {
            return;
        }
        // The run is identified by the event's conversation id together with the payload's runId.
        stateManager.completeRun(event.getConversationId(), payload.runId);
        // A final message after cancellation still completes the run but sends no NEXT_STEP
        // notification.
        if (!payload.isPostCancellation) {
            String user = event.getUser();
            CobuildNeedsUserInputEvent notification = new CobuildNeedsUserInputEvent(event.getProjectKey(), user, event.getConversationId(), CobuildNeedsUserInputEvent.Type.NEXT_STEP, payload.frontendId);
            CobuildRunStateUpdateNotifier.notifyFrontend(notification, user);
        }
    }
}
