/*
 * Sends notification emails for two pub/sub topics: new profile upgrade requests and approved
 * upgrades. For a request, it finds the users the request should go to, reads their settings in a
 * read transaction, and emails only those who turned on profile upgrade request emails. For an
 * approval, it emails the requesting user directly. Both handlers send with an internal admin auth
 * context and log send failures instead of passing them on.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.requestcenter.RequestsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.backend.ProfileUpgradeApprovedEvent;
import com.daltetra.dip.server.notifications.backend.ProfileUpgradeRequestEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProfileUpgradeRequestEmailSendService {

    @Autowired private PubSubService pubSubService;
    @Autowired private RequestsService requestsService;
    @Autowired private TransactionService transactionService;
    @Autowired private UserSettingsService userSettingsService;

    @PostConstruct
    public void init() {
        // The cast expects only ProfileUpgradeRequestEvent instances on this topic; any other type
        // throws ClassCastException inside the handler.
        pubSubService.subscribe("profile-upgrade-request", event -> {
            ProfileUpgradeRequestEvent evt = (ProfileUpgradeRequestEvent) event;
            ProfileUpgradeRequestEmailBuilder emailBuilder = new ProfileUpgradeRequestEmailBuilder();
            // The result depends only on the event's request type and object type, with no further
            // filter passed.
            List<String> logins = requestsService.getRequestTargets_NT(evt.getRequestType(), evt.getObjectType(), null);

            Map<String, UserSettingsService.UserSettings> usersSettings;
            // Closing the transaction at the end of the block ends the read, so settings are
            // fetched in one short read and the sends happen outside it.
            try (Transaction ignored = transactionService.beginRead()) {
                usersSettings = userSettingsService.getForUsers(logins);
            }

            AuthCtx authCtx = DSSAuthCtx.internalAdminAuth();
            // Only logins present in the returned settings map are considered, so a target with no
            // settings entry gets no email.
            for (Map.Entry<String, UserSettingsService.UserSettings> userSettings : usersSettings.entrySet()) {
                final String toUser = userSettings.getKey();
                if (userSettings.getValue().profileUpgradeRequestsEmails.enabled) {
                    // Each send is caught on its own, so one failing recipient does not stop the
                    // emails to the rest.
                    try {
                        emailBuilder.sendToUser(authCtx, evt, toUser);
                    } catch (Exception e) {
                        logger.warn("Failed to send email to " + toUser + " for profile upgrade request", e);
                    }
                }
            }
        });
        // An approval goes to exactly one user, the event's login, with no settings check, unlike
        // the request handler.
        pubSubService.subscribe("profile-upgrade-approved", event -> {
            ProfileUpgradeApprovedEvent evt = (ProfileUpgradeApprovedEvent) event;
            ProfileUpgradeApprovedEmailBuilder emailBuilder = new ProfileUpgradeApprovedEmailBuilder();
            String toUser = evt.getUserLogin();
            AuthCtx authCtx = DSSAuthCtx.internalAdminAuth();
            try {
                emailBuilder.sendToUser(authCtx, toUser, evt.getSelectedUserProfile());
            } catch (Exception e) {
                logger.warn("Failed to send email to " + toUser + " for approved profile upgrade request", e);
            }
        });
    }

    private static final Logger logger = Logger.getLogger("dku.notifications.profile-upgrade-request-email");

}
