/*
 * Requests indexing of a project; the project key is a public mutable field, null until assigned.
 */
package com.daltetra.dip.server.notifications.backend;

public class DebugForceIndexProjectEvent extends BackendEvent {
    public static final String NAME = "debug-force-index-project";
    public String projectKey;
    @Override
    public String getName() {
        return NAME;
    }

}
