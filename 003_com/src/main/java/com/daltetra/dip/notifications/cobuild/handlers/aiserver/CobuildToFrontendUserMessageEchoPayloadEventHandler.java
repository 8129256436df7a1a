/*
 * Handles the agent's echo of a user message by relaying the stream event to the user's frontend.
 * Unlike the other relay-only handlers here, this one catches and logs a broadcast failure instead
 * of letting it propagate. Nothing is persisted.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.stereotype.Service;

/*
 * Called on a "user_message" message from the Cobuild agent.
 */
@Service
public class CobuildToFrontendUserMessageEchoPayloadEventHandler extends CobuildStreamEventHandler<CobuildBackendToFrontendPayload.UserMessageEchoPayload> {

    public CobuildToFrontendUserMessageEchoPayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.UserMessageEchoPayload.class);
    }


    @Override
    protected void handle(CobuildStreamUpdateEvent input, CobuildBackendToFrontendPayload.UserMessageEchoPayload payload) {
        // Failures are only logged, so the handler never throws on a failed broadcast.
        try {
            CobuildRunStateUpdateNotifier.notifyFrontend(input, input.getUser());
        } catch (Exception ef) {
            logger.warn("Failed to broadcast Cobuild user message echo", ef);
        }
    }

    /**
     * Logs under a to-frontend category, which differs from the from-frontend category used by the
     * conversational base.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.to-frontend.notifications");
}
