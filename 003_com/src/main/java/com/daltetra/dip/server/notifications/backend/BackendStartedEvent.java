/*
 * Marks the backend start as a data-free event and renders one fixed message through the
 * formatter.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

public class BackendStartedEvent extends BackendEvent implements EventWithHumanReadableString {
    
    public static final String NAME = "backend-started";
    
    public BackendStartedEvent() {        
    }
    
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        // The whole sentence is wrapped by markup.root instead of being built from several markup
        // pieces with String.format.
        return markup.root("Backend started");
    }
}
