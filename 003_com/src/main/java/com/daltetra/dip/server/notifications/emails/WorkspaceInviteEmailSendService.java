/*
 * Sends workspace invitation emails and records the outcome on the workspace. On a
 * "workspace-invitation-changed" event of type CREATED, and only when permissions by email are
 * enabled, each invited email goes through sendInviteEmails, which shares one result object. If
 * the result is not empty, a write transaction marks the matching pending permissions as SENT or
 * FAILED, saves the workspace if any status changed, and publishes a sent event. sendInviteEmail
 * builds a new workspace-specific builder for each address.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.backend.WorkspaceInvitationChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceInvitationEmailSentEvent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorkspaceInviteEmailSendService extends AbstractInviteEmailSendService {
    @Autowired private WorkspacesService workspacesService;
    @Autowired private TransactionService transactionService;
    @Autowired private PubSubService pubSubService;

    private static final Logger logger = Logger.getLogger("dku.notifications.access.invited");

    @PostConstruct
    public void init() {
        logger.debug("Init workspace invitation email service");
        pubSubService.subscribe("workspace-invitation-changed", evt -> {
            WorkspaceInvitationChangedEvent evtType = (WorkspaceInvitationChangedEvent) evt;

            // Only newly created invitations trigger emails; other actions are ignored.
            if (!evtType.getAction().equals(WorkspaceInvitationChangedEvent.ActionType.CREATED)) {
                return;
            }

            GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            // Nothing is sent, and the workspace is not touched, when permissions by email are
            // disabled.
            if (!GeneralSettingsService.arePermissionsByEmailEnabled(generalSettings)) {
                return;
            }

            // One result object is passed to every sendInviteEmails call and is read afterwards
            // for its sent and failed addresses.
            InvitationEmailSendResult result = new InvitationEmailSendResult();
            DSSAuthCtx authCtx = DSSAuthCtx.internalAdminAuth();

            for (String email : evtType.getEmails()) {
                sendInviteEmails(authCtx, result, evtType.getWorkspaceKey(), email, evtType.getUserLogin(), generalSettings);
            }

            // An empty result skips the write transaction entirely.
            if (!result.isEmpty()) {
                String triggeredByUser = evtType.getUserLogin();
                try (RWTransaction rwt = transactionService.beginWriteAsDSS()) {
                    updateEmailStatusesAndSaveWorkspace(evtType.getWorkspaceKey(), triggeredByUser, result);
                    rwt.commit("Sent workspace invitation emails");
                }
            }

        });
        logger.debug("Done init workspace invitation email service");
    }

    /**
     * Must run inside a write transaction, because it takes the current write transaction from the
     * context and uses its user for the save.
     */
    public void updateEmailStatusesAndSaveWorkspace(String workspaceKey, String triggeredByUser, InvitationEmailSendResult result) throws IOException, DKUSecurityException {
        boolean anyChange = false;

        RWTransactionRef t = TransactionContext.retrieveWrite();

        Workspace workspace = workspacesService.getMandatoryWorkspace(workspaceKey);

        for (BasePermissions.PermissionItem permission : workspace.permissions) {
            // Null entries and permissions without a pending email are not invitations and keep
            // their status.
            if (permission == null || permission.pendingUserEmail == null) {
                continue;
            }

            if (result.sentEmails.stream().anyMatch(sentEmail -> sentEmail != null && sentEmail.equalsIgnoreCase(permission.pendingUserEmail))) {
                // anyChange becomes true only when a status actually differs, so an unchanged
                // workspace is not saved again.
                anyChange |= !InvitationEmailStatus.SENT.equals(permission.invitationEmailStatus);
                permission.invitationEmailStatus = InvitationEmailStatus.SENT;
            } else if (result.failedEmails.stream().anyMatch(failedEmail -> failedEmail != null && failedEmail.equalsIgnoreCase(permission.pendingUserEmail))) {
                anyChange |= !InvitationEmailStatus.FAILED.equals(permission.invitationEmailStatus);
                permission.invitationEmailStatus = InvitationEmailStatus.FAILED;
            }
        }

        if (anyChange) {
            workspacesService.saveAndCheckPermissions(t.getUser(), workspace);
        }

        // The sent event is published even when no status changed.
        pubSubService.publishAfterTransaction(new WorkspaceInvitationEmailSentEvent(triggeredByUser, workspaceKey, result));
    }

    @Override
    public Future<InfoMessage.InfoMessages> sendInviteEmail(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings generalSettings, String email, String workspaceKey, @Nullable String senderLogin) throws Exception {
        logger.info("Sending workspace invitation email to " + email);
        // A new builder is created for each email because it holds the workspace key.
        WorkspaceInvitationEmailBuilder emailBuilder = new WorkspaceInvitationEmailBuilder(workspaceKey);
        return emailBuilder.sendToUser(authCtx, generalSettings, email, senderLogin);
    }
}
