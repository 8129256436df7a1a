/*
 * Handles a delete-confirmation response by relaying the stream event to the user's frontend
 * unchanged. Nothing is persisted and no input prompt is raised. Because no try/catch surrounds
 * the notifier call, its exceptions reach the caller.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import org.springframework.stereotype.Service;

@Service
public class CobuildToFrontendDeleteConfirmationResponsePayloadEventHandler extends CobuildStreamEventHandler<CobuildBackendToFrontendPayload.DeleteConfirmationResponsePayload> {

    public CobuildToFrontendDeleteConfirmationResponsePayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.DeleteConfirmationResponsePayload.class);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent input, CobuildBackendToFrontendPayload.DeleteConfirmationResponsePayload payload) {
        CobuildRunStateUpdateNotifier.notifyFrontend(input, input.getUser());
    }
}
