/*
 * Handles a user's answer to a tool permission prompt sent from the frontend. It passes the
 * decision to the tool permission service, then records the answer in the stored conversation,
 * then publishes it back on the conversation's stream. The incoming payload is the shared state.
 * Its choice may be overwritten before both the stored event and the published payload are built
 * from it, so those two always carry the same choice.
 */
package com.daltetra.dip.notifications.cobuild.handlers.frontend;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.CobuildFrontendUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildFrontendToolPermissionResponseHandler extends CobuildFrontendEventHandler<CobuildFrontendPayload.ToolPermissionResponsePayload> {

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    @Autowired
    private CobuildToolPermissionService toolPermissionService;

    @Autowired
    private PubSubService pubSubService;

    public CobuildFrontendToolPermissionResponseHandler() {
        super(CobuildFrontendPayload.ToolPermissionResponsePayload.class);
    }

    @Override
    protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.ToolPermissionResponsePayload payload) {
        logger.info("Received tool permission response conversationId=" + event.getConversationId() + " choice=" + payload.choice);

        final CobuildToolPermissionService.PermissionDecision decision = new CobuildToolPermissionService.PermissionDecision(payload.permissionId, payload.choice);
        // If the permission service reports that the decision was not applied, the answer is
        // rewritten to DENY. The conversation store and the frontend then see a denial, not the
        // user's original choice.
        final boolean applied = toolPermissionService.applyUserDecision(payload.permissionId, decision);
        if (!applied) {
            payload.choice = CobuildToolPermissionService.DecisionChoice.DENY;
        }

        // Built after the possible rewrite above, so the stored event reflects the choice that was
        // actually applied or the forced DENY.
        final CobuildConversationRecord.Event.ToolPermissionResponseEvent conversationEvent = new CobuildConversationRecord.Event.ToolPermissionResponseEvent(payload);
        // A persistence failure is only logged. Publishing below still happens, so the frontend
        // can see a response that the stored conversation lacks.
        try {
            conversationUIStoreService.appendEvent(event.getUserLogin(), event.getProjectKey(), event.getConversationId(), conversationEvent, null);
        } catch (Exception e) {
            logger.warn("Failed to persist Cobuild tool permission response event", e);
        }

        final CobuildBackendToFrontendPayload.ToolPermissionResponsePayload responsePayload = new CobuildBackendToFrontendPayload.ToolPermissionResponsePayload(payload);
        pubSubService.publish(new CobuildStreamUpdateEvent(event.getProjectKey(), event.getUserLogin(), event.getConversationId(), responsePayload));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.toolsPermissions");
}
