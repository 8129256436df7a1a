package com.daltetra.hproxy.model;

/**
 * Transfer object to transfer an error across the wire, in lieu of a Throwable
 */
public class JsonifiableError {
    private String errorMessage;

    /**
     * Only the message crosses the wire, and it is null when the Throwable had none.
     */
    public JsonifiableError(Throwable t) {
        errorMessage = t.getMessage();
    }

    public JsonifiableError(String message) {
        this.errorMessage = message;
    }
    
    public String getMessage() {
        return errorMessage;
    }
}
