/*
 * Sends a project invitation e-mail to one address and records the outcome in a caller-supplied
 * InvitationEmailSendResult, while each subclass performs the actual send as a Future.
 * sendInviteEmails first checks that permissions by e-mail are enabled and that an e-mail channel
 * is configured. Only then does it call sendInviteEmail and block on the result. Every path adds
 * the address to exactly one of the sent or failed sets, so one result object can collect the
 * outcomes of several calls.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

public abstract class AbstractInviteEmailSendService {
    public enum InvitationEmailStatus {
        PENDING, SENT, FAILED
    }

    @UIModel
    public static class InvitationEmailSendResult {
        Set<String> sentEmails = new HashSet<>();
        Set<String> failedEmails = new HashSet<>();
        public InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();

        /**
         * Looks only at the two address sets; info messages alone do not make the result
         * non-empty.
         */
        public boolean isEmpty() {
            return sentEmails.isEmpty() && failedEmails.isEmpty();
        }
    }

    private String buildFailedInvitationEmailErrorMessage(String email) {
        return String.format("Failed to send invitation email to '%s'", email);
    }

    public void sendInviteEmails(AuthCtx authCtx, InvitationEmailSendResult result,
                                 String projectKey, String email,
                                 String triggeredByUser, GeneralSettingsDAO.GeneralSettings generalSettings) {
        if (!GeneralSettingsService.arePermissionsByEmailEnabled(generalSettings)) {
            result.infoMessages.addMessage(InfoMessage.error(buildFailedInvitationEmailErrorMessage(email),
                    "Invitations by email are disabled"));
            result.failedEmails.add(email);
            return;
        }
        // Unlike the disabled case above, no info message is added here, only a log warning, yet
        // the address is still counted as failed.
        if (StringUtils.isBlank(generalSettings.notifications.emailChannelId)) {
            logger.warn("Email channel is disabled or not configured, no email was sent");
            result.failedEmails.add(email);
            return;
        }
        try {
            Future<InfoMessage.InfoMessages> ft = sendInviteEmail(authCtx, generalSettings, email, projectKey, triggeredByUser);
            // get blocks until the subclass finishes. Any returned messages flagged by anyMessage
            // mark the address as failed and are copied into the result.
            InfoMessage.InfoMessages im = ft.get();
            if (!im.anyMessage) {
                result.sentEmails.add(email);
            }
            else {
                logger.warn(buildFailedInvitationEmailErrorMessage(email));
                result.failedEmails.add(email);
                result.infoMessages.messages.addAll(im.messages);
            }
        } catch (Exception e) {
            logger.warn(buildFailedInvitationEmailErrorMessage(email), e);
            result.failedEmails.add(email);
            result.infoMessages.addMessage(InfoMessage.error(
                    buildFailedInvitationEmailErrorMessage(email),
                    e.getMessage()));
        }
    }

    abstract Future<InfoMessage.InfoMessages> sendInviteEmail (AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings generalSettings,
                                                     String email, String projectKey,
                                                     @Nullable String triggeredByUser) throws Exception;

    private static final Logger logger = Logger.getLogger("dku.notifications.access.invited");
}
