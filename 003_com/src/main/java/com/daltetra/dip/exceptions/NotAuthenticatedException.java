package com.daltetra.dip.exceptions;

import com.google.gson.JsonObject;

/**
 * Thrown when a request carries no valid identity; answered with HTTP 401 and audited as an
 * authentication failure of the given type.
 */
public class NotAuthenticatedException extends DKUSecurityException {
    private static final long serialVersionUID = 1L;

    private final String type;
    private final JsonObject payload = new JsonObject();

    /**
     * @param type short identifier of the kind of failure, used as the message type in the audit trail
     */
    public NotAuthenticatedException(String message, String type) {
        super(message);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public JsonObject getPayload() {
        return payload;
    }
}
