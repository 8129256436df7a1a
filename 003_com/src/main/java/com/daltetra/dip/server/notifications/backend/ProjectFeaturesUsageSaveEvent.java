/*
 * An event with no data; its only content is the name "project-features-usage-save".
 */
package com.daltetra.dip.server.notifications.backend;

public class ProjectFeaturesUsageSaveEvent extends BackendEvent {

    public static final String NAME = "project-features-usage-save";

    @Override
    public String getName() {
        return NAME;
    }
}
