/*
 * Reports that workspace invitations were created or deleted by a user and carries the affected
 * email addresses. Unlike the sibling workspace events, its fields are private and read through
 * getters.
 */
package com.daltetra.dip.server.notifications.backend;

import java.util.List;

public class WorkspaceInvitationChangedEvent extends BackendEvent implements UserEvent, WorkspaceEvent {

    public enum ActionType{
        CREATED,
        DELETED
    }

    public static final String NAME = "workspace-invitation-changed";


    private final ActionType action;
    private final String user;
    private final String workspaceKey;
    private final List<String> emails;

    public WorkspaceInvitationChangedEvent(ActionType action, String user, String workspaceKey, List<String> emails) {
        this.action = action;
        this.user = user;
        this.workspaceKey = workspaceKey;
        // The list is stored by reference and is not null-checked, so the event reflects later
        // changes to the caller's list.
        this.emails = emails;
    }

    public ActionType getAction() {
        return action;
    }

    @Override
    public String getUserLogin() {
        return user;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public List<String> getEmails() {
        return emails;
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }
}
