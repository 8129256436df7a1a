package com.daltetra.dip.server.notifications.backend;

public class GroupChangedEvent extends BackendEvent {

    /**
     * One name covers creation, edits and deletion alike. action tells them apart.
     */
    public final static String NAME = "group-edited";

    public enum ActionType {
        CREATED, EDITED, DELETED
    }

    public final String group;
    public final ActionType action;

    public GroupChangedEvent(String group, ActionType action) {
        this.group = group;
        this.action = action;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
