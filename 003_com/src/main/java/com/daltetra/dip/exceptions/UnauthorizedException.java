package com.daltetra.dip.exceptions;

import com.google.gson.JsonObject;

/**
 * Thrown when an identified user is not allowed to do something; answered with HTTP 403 and
 * audited as an authentication failure of the given type.
 */
public class UnauthorizedException extends DKUSecurityException {
    private static final long serialVersionUID = 1L;

    private final String type;
    private final JsonObject payload = new JsonObject();

    /**
     * @param type short identifier of the kind of failure, used as the message type in the audit trail
     */
    public UnauthorizedException(String message, String type) {
        super(message);
        this.type = type;
    }

    public UnauthorizedException(String message, String type, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** Adds a value to the details that go along the audit of this failure */
    public UnauthorizedException with(String key, String value) {
        payload.addProperty(key, value);
        return this;
    }

    @Override
    public JsonObject getPayload() {
        return payload;
    }
}
