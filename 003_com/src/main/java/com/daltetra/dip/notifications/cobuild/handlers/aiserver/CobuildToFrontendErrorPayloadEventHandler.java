/*
 * Handles an error payload from the agent. The inherited flow first broadcasts the event and
 * stores it as an ErrorEvent in the conversation. The run named by the payload's runId is then
 * marked complete. Finally, the user is sent a needs-user-input event of type NEXT_STEP_ON_ERROR,
 * so the frontend can offer a way forward.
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

/*
 * Called on an "error" message from the Cobuild agent
 */
@Service
public class CobuildToFrontendErrorPayloadEventHandler extends CobuildToFrontendConversationalEventHandler<CobuildBackendToFrontendPayload.ErrorPayload> {

    /**
     * Used to close the failed run, identified by conversation id and the payload's run id.
     */
    @Autowired
    private CobuildRunStateManager runStateManager;

    public CobuildToFrontendErrorPayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.ErrorPayload.class);
    }

    @Override
    protected CobuildConversationRecord.Event toConversationEvent(CobuildBackendToFrontendPayload.ErrorPayload payload) {
        return new CobuildConversationRecord.Event.ErrorEvent(payload);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent input, CobuildBackendToFrontendPayload.ErrorPayload payload) {
        // Broadcast and persistence come first and each swallows its own failure, so the run is
        // still completed even if either step fails.
        super.handle(input, payload);
        runStateManager.completeRun(input.getConversationId(), payload.runId);

        String user = input.getUser();
        // The event uses the payload's frontendId, so the prompt can be matched to the message
        // that raised the error.
        CobuildNeedsUserInputEvent needsUserInputEvent = new CobuildNeedsUserInputEvent(
            input.getProjectKey(),
            user,
            input.getConversationId(),
            CobuildNeedsUserInputEvent.Type.NEXT_STEP_ON_ERROR,
            payload.frontendId
        );
        CobuildRunStateUpdateNotifier.notifyFrontend(needsUserInputEvent, user);
    }
}
