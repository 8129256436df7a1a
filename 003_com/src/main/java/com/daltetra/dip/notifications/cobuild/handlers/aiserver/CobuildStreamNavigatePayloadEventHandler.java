/*
 * Forwards stream events whose payload is a NavigatePayload, unchanged, to the frontend of the
 * event's user.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import org.springframework.stereotype.Service;

@Service
public class CobuildStreamNavigatePayloadEventHandler extends CobuildStreamEventHandler<CobuildBackendToFrontendPayload.NavigatePayload> {
    public CobuildStreamNavigatePayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.NavigatePayload.class);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent event, CobuildBackendToFrontendPayload.NavigatePayload payload) {
        // The payload itself is not read; the whole event is forwarded.
        CobuildRunStateUpdateNotifier.notifyFrontend(event, event.getUser());
    }
}
