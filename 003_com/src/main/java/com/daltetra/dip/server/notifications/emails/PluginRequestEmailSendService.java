/*
 * Sends plugin request emails by subscribing to two pub-sub channels when the Spring bean is
 * initialized. Each "plugin-request" event is mailed to every target user of the plugin whose
 * plugin-request email setting is on. Each "plugin-request-granted" event is mailed to the
 * requesting user if that account exists, is enabled and has granted-request emails turned on.
 * Settings are read in short read transactions that close before sending, and a failed send to one
 * user is logged as a warning without stopping the handler.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.requestcenter.Request;
import com.daltetra.dip.requestcenter.RequestsService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.backend.PluginRequestEvent;
import com.daltetra.dip.server.notifications.backend.PluginRequestGrantedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PluginRequestEmailSendService {

    @Autowired private TransactionService transactionService;
    @Autowired private PubSubService pubSubService;
    @Autowired private UserSettingsService userSettingsService;
    @Autowired private RequestsService requestsService;
    @Autowired private UsersService usersService;

    private static final Logger logger = Logger.getLogger("dku.notifications.plugin.request.granted");

    @PostConstruct
    public void init() {
        logger.debug("Init plugin request grants mail service");
        // One internal admin context is created at startup and captured by both handlers for every
        // send.
        final DSSAuthCtx authCtx = DSSAuthCtx.internalAdminAuth();

        pubSubService.subscribe("plugin-request-granted", given -> {
            // A payload of any other type fails this cast with ClassCastException.
            PluginRequestGrantedEvent evt = (PluginRequestGrantedEvent) given;
            String toUser = evt.getUserLogin();
            UserSettingsService.UserSettings userSettings;
            try (Transaction tx = transactionService.beginRead()) {
                UsersService.UIUser user = usersService.getUserOrNull_NoLeak(toUser);
                // The return leaves the handler for this event only, and try-with-resources still
                // closes the transaction; unknown or disabled users get no email.
                if (user == null || !user.enabled) {
                    return;
                }
                userSettings = userSettingsService.getForUser(toUser);
            }
            // A new builder is created for each granted event.
            PluginRequestGrantedEmailBuilder emailBuilder = new PluginRequestGrantedEmailBuilder();
            if (userSettings.grantedPluginRequestEmails.enabled) {
                try {
                    emailBuilder.sendToUser(authCtx, evt, toUser);
                } catch (Exception e) {
                    logger.warn("Failed to send email to " + toUser + " for granted plugin request on "
                            + evt.getObjectId(), e);
                }
            }
        });

        pubSubService.subscribe("plugin-request", given -> {
            PluginRequestEvent evt = (PluginRequestEvent) given;
            // Recipients come from the request center; an empty list sends nothing.
            List<String> targetUsers = requestsService.getRequestTargets_NT(Request.RequestType.INSTALL_PLUGIN,
                    Request.RequestObjectType.PLUGIN, evt.getObjectId());
            // One builder is reused for every recipient of this event.
            PluginRequestEmailBuilder emailBuilder = new PluginRequestEmailBuilder();
            for (String toUser : targetUsers) {
                UserSettingsService.UserSettings userSettings;
                // Each recipient's settings are read in a separate transaction, so no transaction
                // stays open during the sends.
                try (Transaction ignored = transactionService.beginRead()) {
                    userSettings = userSettingsService.getForUser(toUser);
                }
                if (userSettings.pluginRequestEmails.enabled) {
                    // Catching per recipient lets the loop carry on to the remaining users.
                    try {
                        emailBuilder.sendToUser(authCtx, evt, toUser);
                    } catch (Exception e) {
                        logger.warn(
                                "Failed to send email to " + toUser + " for plugin request on " + evt.getObjectId(), e);
                    }
                }
            }
        });
        logger.debug("Done init plugin request grants mail service");
    }
}
