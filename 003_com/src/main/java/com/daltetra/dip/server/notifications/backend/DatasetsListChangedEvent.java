/*
 * Signals that a project's dataset list changed. It passes the project key to the list-changed
 * parent and only supplies its own name.
 */
package com.daltetra.dip.server.notifications.backend;

public class DatasetsListChangedEvent extends TaggableObjectsListChangedEvent {

    public static final String NAME = "datasets-list-changed";

    public DatasetsListChangedEvent(String projectKey) {
        super(projectKey);
    }

    @Override
    public String getName() {
        return NAME;
    }

}
