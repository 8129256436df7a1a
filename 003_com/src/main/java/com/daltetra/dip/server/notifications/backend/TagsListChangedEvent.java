/*
 * Announces that a project's tag list changed, under a fixed event name.
 */
package com.daltetra.dip.server.notifications.backend;

public class TagsListChangedEvent extends BackendEvent implements ProjectEvent {

    public static final String NAME = "tags-list-changed";
    
    /**
     * Not final, so getProjectKey returns its current value.
     */
    public String projectKey;

    public TagsListChangedEvent(String projectKey) {
        super();
        this.projectKey = projectKey;
    }

    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public String getProjectKey() {
        return projectKey;
    }
}
