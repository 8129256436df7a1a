/*
 * Handles a tool-permission request in two steps. It relays the raw stream event to the user's
 * frontend, then sends a needs-user-input event of type APPROVAL. That event is built from the
 * project key, user, conversation id and the payload's frontendId, so the frontend can ask the
 * user to allow the tool. Nothing is written to the conversation record.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildNeedsUserInputEvent;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import org.springframework.stereotype.Service;

@Service
public class CobuildToFrontendToolPermissionRequestPayloadEventHandler
    extends CobuildStreamEventHandler<CobuildBackendToFrontendPayload.ToolPermissionRequestPayload> {

    public CobuildToFrontendToolPermissionRequestPayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.ToolPermissionRequestPayload.class);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent input, CobuildBackendToFrontendPayload.ToolPermissionRequestPayload payload) {
        String user = input.getUser();
        CobuildNeedsUserInputEvent needsUserInputEvent = new CobuildNeedsUserInputEvent(
            input.getProjectKey(),
            user,
            input.getConversationId(),
            CobuildNeedsUserInputEvent.Type.APPROVAL,
            payload.frontendId
        );
        // The stream event goes out before the approval prompt; neither call is guarded, so a
        // failure in the first skips the second.
        CobuildRunStateUpdateNotifier.notifyFrontend(input, user);
        CobuildRunStateUpdateNotifier.notifyFrontend(needsUserInputEvent, user);
    }
}
