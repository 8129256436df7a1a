/*
 * Signals a change with no payload; the event carries nothing but its NAME.
 */
package com.daltetra.dip.server.notifications.backend;

public class GlobalLibsChangedEvent extends BackendEvent {
    public static final String NAME = "global-shared-libs-changed";

    @Override
    public String getName() {
        return NAME;
    }
}
