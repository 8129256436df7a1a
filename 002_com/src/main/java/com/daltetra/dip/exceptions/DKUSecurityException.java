/*
 * Checked security exception whose code and payload are attached after construction through
 * chainable calls, as in new DKUSecurityException(msg).withCode(c). Unlike the runtime variant,
 * its message gets no context prefix.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

import java.util.HashMap;

/** A checked security exception that supports error codes and payloads. */
public class DKUSecurityException extends Exception implements ICodedException {
    private static final long serialVersionUID = 1L;

    private InfoMessage.MessageCode code;
    private HashMap<String,Object> payload;

    public DKUSecurityException(String reason) {
        super(reason);
    }

    public DKUSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    public DKUSecurityException withCode(InfoMessage.MessageCode c) {
        this.code = c;
        return this;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }

    public DKUSecurityException withPayload(String key, Object value) {
        // The map is created on the first key, so getPayload returns null until withPayload is
        // called, and a repeated key overwrites the earlier value.
        if (payload == null) {
            payload = new HashMap<String,Object>();
        }
        payload.put(key, value);
        return this;
    }

    public Object getPayload() {
        return payload;
    }
}
