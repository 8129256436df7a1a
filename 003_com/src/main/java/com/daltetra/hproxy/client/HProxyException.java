package com.daltetra.hproxy.client;

import com.daltetra.hproxy.model.JsonifiableError;

/**
 * This exception occurs on the HProxy client side, it comes with a stacktrace but it has no "caused by" exception
 * because there was no Throwable when the serialized exception was received by the client.
 * Thus, users of the client should NOT rely on their exception classes, only on the string message
 */
public class HProxyException extends Exception {
    private static final long serialVersionUID = 2891949946014801968L;

    /**
     * Keeps only the remote message. error must not be null, and the remote type and stack are
     * lost.
     */
    public HProxyException(JsonifiableError error) {
        super(error.getMessage());
    }
    
    public HProxyException(String message) {
        super(message);
    }
    
    public HProxyException(String message, Throwable cause) {
        super(message, cause);
    }

}
