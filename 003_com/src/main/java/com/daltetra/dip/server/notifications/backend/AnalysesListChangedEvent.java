/*
 * Signals that a project's list of analyses changed. It hands the project key to the list-changed
 * parent and only adds its own name.
 */
package com.daltetra.dip.server.notifications.backend;

public class AnalysesListChangedEvent extends TaggableObjectsListChangedEvent {

    public static final String NAME = "analyses-list-changed";

    public AnalysesListChangedEvent(String projectKey) {
        super(projectKey);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
