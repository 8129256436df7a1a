/*
 * Asks for a catalog flush and exposes a public lock object and a mutable done flag to whoever
 * handles the request.
 */
package com.daltetra.dip.server.notifications.backend;

public class CatalogFlushRequestedEvent extends BackendEvent {

    public static final String NAME = "flush-requested";

    public final Object lock = new Object();
    /**
     * Starts false, and nothing in this class ever sets it.
     */
    public boolean done = false;

    public CatalogFlushRequestedEvent() {        
    }
    
    @Override
    public String getName() {
        return NAME;
    }
}
