/*
 * Handles the user's answer to a tool permission prompt. It checks write access to an existing
 * conversation and gives the decision to the tool permission service. It then records the response
 * as a conversation event and publishes it on the stream back to the frontend. The same payload
 * object feeds both the stored event and the published message, so a choice rewritten to DENY
 * appears in both.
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

    @Autowired private CobuildConversationUIStoreService conversationUIStoreService;
    @Autowired private CobuildToolPermissionService toolPermissionService;
    @Autowired private PubSubService pubSubService;

    public CobuildFrontendToolPermissionResponseHandler() {
        super(CobuildFrontendPayload.ToolPermissionResponsePayload.class);
    }

    @Override
    protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.ToolPermissionResponsePayload payload) throws Exception {
        logger.info("Received tool permission response conversationId=" + event.getConversationId() + " choice=" + payload.choice);

        // Requires the conversation to already exist, unlike new user messages, which may create
        // one.
        conversationUIStoreService.checkCanWriteExistingConversation(
            event.getAuthCtx(), event.getProjectKey(), event.getConversationId());

        var decision = new CobuildToolPermissionService.PermissionDecision(payload.permissionId, payload.choice);
        // The decision object keeps the original choice; only the payload is rewritten, so what is
        // stored and broadcast shows DENY whenever the service returns false.
        if (!toolPermissionService.applyUserDecision(event.getConversationId(), payload.permissionId, decision)) {
            payload.choice = CobuildToolPermissionService.DecisionChoice.DENY;
        }

        var conversationEvent = new CobuildConversationRecord.Event.ToolPermissionResponseEvent(payload);
        // A failed save is logged and swallowed so the response is still published to the
        // frontend.
        try {
            conversationUIStoreService.appendEvent(
                event.getUserLogin(), event.getProjectKey(), event.getConversationId(), conversationEvent, null);
        } catch (Exception e) {
            logger.warn("Failed to persist Cobuild tool permission response event", e);
        }

        var responsePayload = new CobuildBackendToFrontendPayload.ToolPermissionResponsePayload(payload);
        pubSubService.publish(new CobuildStreamUpdateEvent(event.getProjectKey(), event.getUserLogin(),
                event.getConversationId(), responsePayload));
    }

    /**
     * Static, so it is initialized with the class even though it is declared after the methods
     * that use it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.toolsPermissions");
}
