/*
 * Binds the base handler to CobuildStreamUpdateEvent, taking the payload from getPayload and
 * naming it by its getType string in error messages.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.notifications.cobuild.handlers.AbstractCobuildEventHandler;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;

public abstract class CobuildStreamEventHandler<T extends CobuildBackendToFrontendPayload> extends AbstractCobuildEventHandler<CobuildStreamUpdateEvent, CobuildBackendToFrontendPayload, T> {
    protected CobuildStreamEventHandler(Class<T> payloadClass) {
        super(payloadClass);
    }

    @Override
    protected CobuildBackendToFrontendPayload extractPayload(CobuildStreamUpdateEvent event) {
        return event.getPayload();
    }

    @Override
    protected String payloadType(CobuildBackendToFrontendPayload payload) {
        // A null payload also fails tryCast, so this must give text for null instead of calling
        // getType.
        return payload == null ? "null" : payload.getType();
    }
}
