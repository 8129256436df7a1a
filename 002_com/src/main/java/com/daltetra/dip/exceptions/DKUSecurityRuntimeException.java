/*
 * Unchecked security exception that extends SecurityException, so callers need not declare it.
 * Every constructor prefixes the message with ErrorContext.format(). The code can be given at
 * construction or set later with withCode, and payload entries are added one key at a time with
 * withPayload.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.ErrorContext;

import java.util.HashMap;
import java.util.Map;

/** A subclass of SecurityException that supports error codes and payloads. */
public class DKUSecurityRuntimeException extends SecurityException implements ICodedException {
    private static final long serialVersionUID = 1L;

    private InfoMessage.MessageCode code;
    private HashMap<String,Object> payload;

    public DKUSecurityRuntimeException(InfoMessage.MessageCode c, String reason) {
        super(ErrorContext.format() + reason);
        this.code = c;
    }

    public DKUSecurityRuntimeException(InfoMessage.MessageCode c, String message, Throwable t) {
        super(ErrorContext.format() + message, t);
        this.code = c;
    }

    /**
     * Without a code argument, getCode returns null until withCode is called.
     */
    public DKUSecurityRuntimeException(String reason) {
        super(ErrorContext.format() + reason);
    }

    public DKUSecurityRuntimeException(String message, Throwable t) {
        super(ErrorContext.format() + message, t);
    }

    public DKUSecurityRuntimeException withCode(InfoMessage.MessageCode c) {
        this.code = c;
        return this;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }

    public DKUSecurityRuntimeException withPayload(String key, Object value) {
        if (payload == null) {
            payload = new HashMap<String,Object>();
        }
        payload.put(key, value);
        return this;
    }

    /**
     * Returns the field itself, null until the first withPayload call, and narrows the interface's
     * Object return type to a Map.
     */
    public Map<String, Object> getPayload() {
        return payload;
    }
}
