/*
 * Sends emails about code environment requests by subscribing two handlers to pub/sub topics once
 * the bean is constructed. For a new request, it emails every target the request service lists for
 * that code environment. For a granted request, it emails the user named in the event. Each
 * handler reads the recipient's settings in a short read transaction, checks the matching opt-in
 * flag, and sends through a newly created builder under the internal admin auth context. A send
 * failure is logged and swallowed, so it does not propagate out of the handler.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.requestcenter.Request;
import com.daltetra.dip.requestcenter.RequestsService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.backend.CodeEnvRequestEvent;
import com.daltetra.dip.server.notifications.backend.CodeEnvRequestGrantedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CodeEnvRequestEmailSendService {

    @Autowired public TransactionService transactionService;

    @Autowired private PubSubService pubSubService;
    @Autowired private UserSettingsService userSettingsService;
    @Autowired private RequestsService requestsService;

    private static final Logger logger = Logger.getLogger("dku.notifications.email.codeenvRequestEmailService");

    /**
     * Runs after injection, so pubSubService is set before the subscriptions are made.
     */
    @PostConstruct
    public void init() {
        logger.debug("Init Code Env request email service");
        subscribeToCodeEnvRequestEvent();
        subscribeToCodeEnvRequestGrantedEvent();
    }

    private void subscribeToCodeEnvRequestEvent() {
        pubSubService.subscribe("code-env-request", event  -> {
            // The topic is expected to carry CodeEnvRequestEvent; any other event type would fail
            // here with ClassCastException.
            CodeEnvRequestEvent evt = (CodeEnvRequestEvent) event;
            // Recipients are the targets of an INSTALL_CODE_ENV request on this code environment.
            // Each entry is used as a login for both the settings lookup and the builder.
            List<String> destinationUsers = requestsService.getRequestTargets_NT(Request.RequestType.INSTALL_CODE_ENV, Request.RequestObjectType.CODE_ENV, evt.getObjectId());
            for (String destinationEmail : destinationUsers) {
                UserSettingsService.UserSettings userSettings;
                // The settings transaction closes before sending, because the builder opens its
                // own read transaction.
                try (Transaction ignored = transactionService.beginRead()) {
                    userSettings = userSettingsService.getForUser(destinationEmail);
                }

                // The catch is inside the loop, so a failure for one recipient does not stop the
                // others. The settings lookup above sits outside this try.
                try {
                    if (userSettings != null && userSettings.codeEnvCreationRequestEmails.enabled) {
                        CodeEnvRequestEmailBuilder emailBuilder = new CodeEnvRequestEmailBuilder();
                        emailBuilder.sendToUser(DSSAuthCtx.internalAdminAuth(), evt, destinationEmail);
                    }
                } catch (Exception exception) {
                    logger.error("Failed to send email to user " + destinationEmail + " for code env request " + evt.getObjectId(), exception);
                }
            }
        });
    }

    private void subscribeToCodeEnvRequestGrantedEvent() {
        pubSubService.subscribe("code-env-request-granted", event  -> {
            CodeEnvRequestGrantedEvent evt = (CodeEnvRequestGrantedEvent) event;
            // For a granted request the only recipient is the user login carried by the event.
            String requesterEmail = evt.getUserLogin();

            UserSettingsService.UserSettings userSettings;
            try (Transaction ignored = transactionService.beginRead()) {
                userSettings = userSettingsService.getForUser(requesterEmail);
            }

            try {
                // This handler uses its own opt-in flag, separate from the one used for new
                // requests, so a user can take one kind of email without the other.
                if (userSettings != null && userSettings.grantedCodeEnvCreationRequestEmails.enabled) {
                    CodeEnvRequestGrantedEmailBuilder emailBuilder = new CodeEnvRequestGrantedEmailBuilder();
                    emailBuilder.sendToUser(DSSAuthCtx.internalAdminAuth(), evt, requesterEmail);
                }
            } catch (Exception e) {
                logger.error("Failed to send email to user " + requesterEmail + " for granted code env request " + evt.getObjectId(), e);
            }
        });
    }
}
