/*
 * Records the result of sending a project invitation email for a user and project. Both are
 * exposed through the UserEvent and ProjectEvent methods. The fields are private and the send
 * result is reachable only through getResult.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.emails.AbstractInviteEmailSendService;

public class ProjectInvitationEmailSentEvent extends BackendEvent implements UserEvent, ProjectEvent {
    public static final String NAME = "project-invitation-sent";

    private final String user;
    private final String projectKey;
    private final AbstractInviteEmailSendService.InvitationEmailSendResult result;

    public ProjectInvitationEmailSentEvent(String user, String projectKey, AbstractInviteEmailSendService.InvitationEmailSendResult result) {
        this.user = user;
        this.projectKey = projectKey;
        this.result = result;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getUserLogin() {
        return user;
    }

    public AbstractInviteEmailSendService.InvitationEmailSendResult getResult() {
        return result;
    }
}
