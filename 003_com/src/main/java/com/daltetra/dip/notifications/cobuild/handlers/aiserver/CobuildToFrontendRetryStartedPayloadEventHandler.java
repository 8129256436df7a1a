/*
 * Handles a retry-started payload by forwarding the stream event to the user's frontend. No
 * conversation record is written and no user input is requested, so a retry leaves the stored
 * conversation unchanged.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import org.springframework.stereotype.Service;

@Service
public class CobuildToFrontendRetryStartedPayloadEventHandler extends CobuildStreamEventHandler<CobuildBackendToFrontendPayload.RetryStartedPayload> {

    public CobuildToFrontendRetryStartedPayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.RetryStartedPayload.class);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent input, CobuildBackendToFrontendPayload.RetryStartedPayload payload) {
        // This call is unguarded, so notifier exceptions reach the caller.
        CobuildRunStateUpdateNotifier.notifyFrontend(input, input.getUser());
    }
}
