/*
 * Base for handlers that pull a payload out of an event and act only when that payload is an
 * instance of the class given at construction. canHandle and handle share extractPayload and
 * tryCast, so a dispatcher can test an event with canHandle and then call handle. When the payload
 * does not match, handle throws IllegalArgumentException carrying the text from payloadType.
 */
package com.daltetra.dip.notifications.cobuild.handlers;

import java.util.Objects;

public abstract class AbstractCobuildEventHandler<E, P, T extends P> {
    private final Class<T> payloadClass;

    protected AbstractCobuildEventHandler(Class<T> payloadClass) {
        this.payloadClass = payloadClass;
    }

    public boolean canHandle(E event) {
        P payload = extractPayload(event);
        return Objects.nonNull(tryCast(payload));
    }

    public void handle(E event) throws Exception {
        P payload = extractPayload(event);
        T typedPayload = tryCast(payload);
        if (typedPayload == null) {
            throw new IllegalArgumentException("Cannot handle payload type=" + payloadType(payload));
        }
        handle(event, typedPayload);
    }

    protected abstract void handle(E event, T payload) throws Exception;

    /**
     * Returns null for a null payload or one of another type; isInstance also accepts subclasses
     * of payloadClass.
     */
    protected T tryCast(P payload) {
        if (payload == null || !payloadClass.isInstance(payload)) {
            return null;
        }
        return payloadClass.cast(payload);
    }

    protected abstract P extractPayload(E event);

    protected abstract String payloadType(P payload);
}
