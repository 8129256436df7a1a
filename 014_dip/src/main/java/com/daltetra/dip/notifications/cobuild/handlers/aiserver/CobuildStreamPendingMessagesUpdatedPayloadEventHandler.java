/*
 * Spring service that reacts to a pending-messages-updated payload on the Cobuild stream by
 * pushing run state to the frontends of the event's user. The payload's fields are never read; its
 * arrival alone triggers the push.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import org.springframework.stereotype.Service;

@Service
public class CobuildStreamPendingMessagesUpdatedPayloadEventHandler
        extends CobuildStreamEventHandler<CobuildBackendToFrontendPayload.PendingMessagesUpdatedPayload> {

    public CobuildStreamPendingMessagesUpdatedPayloadEventHandler() {
        // The class literal handed to the base constructor matches the generic type argument of
        // this handler.
        super(CobuildBackendToFrontendPayload.PendingMessagesUpdatedPayload.class);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent event, CobuildBackendToFrontendPayload.PendingMessagesUpdatedPayload payload) {
        // Push the updated run state to the user's frontends.
        CobuildRunStateUpdateNotifier.notifyFrontend(event, event.getUser());
    }

}
