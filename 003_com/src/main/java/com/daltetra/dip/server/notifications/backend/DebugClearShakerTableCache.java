/*
 * Data-free debug event; its only behavior is returning its constant name.
 */
package com.daltetra.dip.server.notifications.backend;

public class DebugClearShakerTableCache extends BackendEvent {

    public static final String NAME = "debug-clear-shaker-table-cache";

    public DebugClearShakerTableCache() {
    }

    @Override
    public String getName() {
        return NAME;
    }
}
