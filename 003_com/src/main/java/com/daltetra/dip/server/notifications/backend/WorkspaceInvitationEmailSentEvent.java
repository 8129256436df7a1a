/*
 * Reports the outcome of sending workspace invitation emails. It passes its fixed NAME, the user
 * and the workspace key to AbstractWorkspaceUserEvent and holds only the send result itself.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.emails.AbstractInviteEmailSendService;

public class WorkspaceInvitationEmailSentEvent extends AbstractWorkspaceUserEvent{

    public static final String NAME = "workspace-invitation-sent";
    private final AbstractInviteEmailSendService.InvitationEmailSendResult result;

    public WorkspaceInvitationEmailSentEvent(String user, String workspaceKey, AbstractInviteEmailSendService.InvitationEmailSendResult result) {
        super(NAME, user, workspaceKey);
        // There is no null check: a null result is stored and returned as is.
        this.result = result;
    }

    public AbstractInviteEmailSendService.InvitationEmailSendResult getResult() {
        return result;
    }
}
