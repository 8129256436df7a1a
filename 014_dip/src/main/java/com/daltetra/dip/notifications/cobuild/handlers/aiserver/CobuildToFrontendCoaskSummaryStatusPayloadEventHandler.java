/*
 * Relays a Coask summary status payload from the Cobuild stream by pushing the run state to the
 * frontends of the event's user. The payload body itself is not used.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.stereotype.Service;

@Service
public class CobuildToFrontendCoaskSummaryStatusPayloadEventHandler
        extends CobuildStreamEventHandler<CobuildBackendToFrontendPayload.CoaskSummaryStatusPayload> {

    public CobuildToFrontendCoaskSummaryStatusPayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.CoaskSummaryStatusPayload.class);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent event, CobuildBackendToFrontendPayload.CoaskSummaryStatusPayload payload) {
        // Broadcast failures are only logged so they do not break event handling.
        try {
            CobuildRunStateUpdateNotifier.notifyFrontend(event, event.getUser());
        } catch (Exception e) {
            logger.warn("Failed to broadcast Coask summary status", e);
        }
    }

    /**
     * One static logger, under the to-frontend notifications category, is shared by all instances.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.to-frontend.notifications");

}
