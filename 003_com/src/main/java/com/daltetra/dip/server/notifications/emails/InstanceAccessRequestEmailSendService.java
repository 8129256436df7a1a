/*
 * Connects instance access emails to publish-subscribe events once Spring has injected the fields.
 * On an instance-access-request event, it finds the request's target logins and reads their user
 * settings in one read transaction. It then emails each of those users whose instance access
 * request emails are enabled. On an instance-access-granted event, it emails the user named in the
 * event. Both handlers send as the internal admin and log a failed send instead of rethrowing it.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.requestcenter.RequestsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.backend.InstanceAccessGrantedEvent;
import com.daltetra.dip.server.notifications.backend.InstanceAccessRequestEvent;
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
public class InstanceAccessRequestEmailSendService {
    @Autowired private PubSubService pubSubService;
    @Autowired private RequestsService requestsService;
    @Autowired private TransactionService transactionService;
    @Autowired private UserSettingsService userSettingsService;
    
    private static final Logger logger = Logger.getLogger("dku.notifications.instance-access-request-email");
    
    @PostConstruct
    public void init() {
        pubSubService.subscribe("instance-access-request", given0 -> {
            // The handler casts the payload, so events on this topic are expected to be
            // InstanceAccessRequestEvent.
            final InstanceAccessRequestEvent evt = (InstanceAccessRequestEvent) given0;
            // One builder serves every recipient of this event, and each sendToUser call reloads
            // and overwrites its settings.
            final InstanceAccessRequestEmailBuilder emailBuilder = new InstanceAccessRequestEmailBuilder();
            List<String> logins = requestsService.getRequestTargets_NT(evt.getRequestType(), evt.getObjectType(), null);
            Map<String, UserSettingsService.UserSettings> usersSettings;
            try (Transaction ignored = transactionService.beginRead()) {
                // Settings are fetched for all logins at once. Recipients are taken from the
                // returned map, so a login missing from it gets no email.
                usersSettings = userSettingsService.getForUsers(logins);
            }
            final AuthCtx authCtx = DSSAuthCtx.internalAdminAuth();
            for (Map.Entry<String, UserSettingsService.UserSettings> userSettings : usersSettings.entrySet()) {
                String toUser = userSettings.getKey();
                if (userSettings.getValue().instanceAccessRequestsEmails.enabled) {
                    // A failure for one recipient is logged, and the loop goes on with the next
                    // one.
                    try {
                        emailBuilder.sendToUser(authCtx, evt, toUser);
                    } catch (Exception e) {
                        logger.warn("Failed to send email to " + toUser + " for instance access request", e);
                    }
                }
            }
        });
        
        pubSubService.subscribe("instance-access-granted", given0 -> {
            final InstanceAccessGrantedEvent evt = (InstanceAccessGrantedEvent) given0;
            final InstanceAccessGrantedEmailBuilder emailBuilder = new InstanceAccessGrantedEmailBuilder();
            final String toUser = evt.getUserLogin();
            final AuthCtx authCtx = DSSAuthCtx.internalAdminAuth();
            
            try {
                // No user settings are checked for the granted email, which goes to the login
                // carried by the event.
                emailBuilder.sendToUser(authCtx, toUser);
            } catch (Exception e) {
                logger.warn("Failed to send email to " + toUser + " for instance access request", e);
            }
        });
    }
}
