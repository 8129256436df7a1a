/*
 * Handles the edit-message-success payload by relaying the stream event to the user's frontend and
 * doing nothing else. No record is stored and no prompt is raised.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

import org.springframework.stereotype.Service;

/**
 * The compiler ties the class passed to super to the type argument, so both must change together.
 */
@Service
public class CobuildToFrontendRollbackCompletedPayloadEventHandler extends CobuildStreamEventHandler<CobuildBackendToFrontendPayload.EditMessageSuccessPayload> {
    public CobuildToFrontendRollbackCompletedPayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.EditMessageSuccessPayload.class);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent input, CobuildBackendToFrontendPayload.EditMessageSuccessPayload payload) {
        CobuildRunStateUpdateNotifier.notifyFrontend(input, input.getUser());
    }
}
