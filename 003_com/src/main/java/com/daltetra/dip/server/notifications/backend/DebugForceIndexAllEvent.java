/*
 * Debug event with no fields and only the implicit constructor, known only by its name.
 */
package com.daltetra.dip.server.notifications.backend;

public class DebugForceIndexAllEvent extends BackendEvent {
    public static final String NAME = "debug-force-index-all";

    @Override
    public String getName() {
        return NAME;
    }
}
