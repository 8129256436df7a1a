/*
 * A checked Exception subclass that carries only a message, with no cause or extra state.
 */
package com.daltetra.dip.server.cobuild;

public class CobuildPermissionDeniedException extends Exception {

    private static final long serialVersionUID = 1L;

    public CobuildPermissionDeniedException(String message) {
        super(message);
    }

}
