/*
 * Emails project invitations to pending email users when a permissions change gives them dashboard
 * read access. Records each address as sent or failed on the project's permission items. The
 * handler runs on each project-permissions-changed event and groups outcomes by project key. Each
 * grant that is not already marked sent goes through the inherited send logic, which also reaches
 * sendInviteEmail. Each project touched then gets its own write transaction, in which statuses are
 * updated, the project is saved if anything changed, and a sent event is queued for after commit.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.PermissionsWatcher;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.notifications.backend.ProjectInvitationEmailSentEvent;
import com.daltetra.dip.server.notifications.backend.ProjectsPermissionsChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectInviteEmailSendService extends AbstractInviteEmailSendService {

    @Autowired private PubSubService pubSubService;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;

    @PostConstruct
    public void init() {
        logger.debug("Init project invitation email service");
        // Subscribing in @PostConstruct means the handler is only active once the services above
        // are injected.
        pubSubService.subscribe("project-permissions-changed", this::handleProjectPermissionsChangedEvent);
        logger.debug("Done init project invitation email service");
    }

    @VisibleForTesting
    void handleProjectPermissionsChangedEvent(ProjectsPermissionsChangedEvent evt) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException {
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // Results are keyed by project key, so several changes on one project share one result and
        // one later save.
        Map<String, InvitationEmailSendResult> results = new HashMap<>();
        for (PermissionsWatcher.ProjectPermissionChange change : evt.diff.pendingUserEmailChanges) {
            // Only changes that add the READ_DASHBOARDS grant lead to an email; other
            // pending-email changes are ignored.
            if (PermissionsService.permissionChangeAddsGrant(change, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                // The entry is created before the already-sent check, so a project whose changes
                // were all skipped is still updated and still gets a sent event, with whatever its
                // result holds.
                results.computeIfAbsent(change.projectKey, key -> new InvitationEmailSendResult());
                if (change.after != null && InvitationEmailStatus.SENT.equals(change.after.invitationEmailStatus)) {
                    // already sent once, idempotent behavior
                    continue;
                }
                // Passes this project's shared result object; the status update below reads its
                // sentEmails and failedEmails lists.
                sendInviteEmails(DSSAuthCtx.internalAdminAuth(), results.get(change.projectKey), change.projectKey, change.user, change.triggeredByUser, generalSettings);
            }
        }
        if (!results.isEmpty()) {
            // The user from the first change is taken as the trigger for every project in this
            // event.
            final String triggeredByUser = evt.diff.pendingUserEmailChanges.get(0).triggeredByUser;
            for (String projectKey : results.keySet()) {
                // A separate write transaction per project means a failure on one project leaves
                // earlier projects' commits in place.
                try (RWTransaction rwt = transactionService.beginWriteAsDSS()) {
                    updateEmailStatusesAndSaveProject(projectKey, triggeredByUser, results.get(projectKey));
                    rwt.commit("Sent project invitation emails");
                }
            }
        }
    }


    @Override
    public Future<InfoMessage.InfoMessages> sendInviteEmail(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings generalSettings, String email, String projectKey, @Nullable String senderLogin) throws Exception {
        ProjectInvitationEmailBuilder emailBuilder = new ProjectInvitationEmailBuilder(projectKey);
        logger.info("Sending project invitation email to " + email);
        return emailBuilder.sendToUser(authCtx, generalSettings, email, senderLogin);
    }

   public void updateEmailStatusesAndSaveProject(String projectKey, String triggeredByUser, InvitationEmailSendResult result) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException {
       boolean anyChange = false;
       SerializedProject sp = projectsService.getMandatory(projectKey);
       for (SerializedProject.PermissionItem permission : sp.permissions) {
           // Only permission items with a pending email address can carry an invitation status.
           if (permission == null || permission.pendingUserEmail == null) {
               continue;
           }
           // Addresses match case-insensitively, and the sent list is checked first, so an address
           // in both lists ends up SENT.
           if (result.sentEmails.stream().anyMatch(sentEmail -> sentEmail != null && sentEmail.equalsIgnoreCase(permission.pendingUserEmail))) {
               // The flag turns true only when the status really changes, for example FAILED to
               // SENT; an item already SENT leaves it unchanged.
               anyChange |= !InvitationEmailStatus.SENT.equals(permission.invitationEmailStatus);
               permission.invitationEmailStatus = InvitationEmailStatus.SENT;
           } else if (result.failedEmails.stream().anyMatch(failedEmail -> failedEmail != null && failedEmail.equalsIgnoreCase(permission.pendingUserEmail))) {
               anyChange |= !InvitationEmailStatus.FAILED.equals(permission.invitationEmailStatus);
               permission.invitationEmailStatus = InvitationEmailStatus.FAILED;
           }
       }
       // The project is saved only when at least one status changed, and then as a
       // permissions-only edit.
       if (anyChange) {
           projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);
       }
       // Published even when nothing was saved; the event is delivered only after the enclosing
       // transaction commits.
       pubSubService.publishAfterTransaction(new ProjectInvitationEmailSentEvent(triggeredByUser, projectKey, result));
   }

    private static final Logger logger = Logger.getLogger("dku.notifications.access.invited");
}
