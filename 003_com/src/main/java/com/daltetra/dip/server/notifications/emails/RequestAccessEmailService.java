/*
 * At startup, subscribes two handlers that send access-related emails as the internal admin. On an
 * access request, the requestsService works out who should receive it, their settings are read in
 * one read transaction, and every user who has access-request emails enabled gets one. On an
 * access grant, the grantee gets one email, unless the grant is a plain project read or write or
 * they have turned granted-access emails off. Each send failure is logged as a warning and does
 * not stop the other recipients.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.requestcenter.Request;
import com.daltetra.dip.requestcenter.RequestsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.backend.AccessGrantedEvent;
import com.daltetra.dip.server.notifications.backend.AccessRequestEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.collect.Sets;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RequestAccessEmailService {
    @Autowired private PubSubService pubSubService;
    @Autowired private RequestsService requestsService;
    @Autowired private TransactionService transactionService;
    @Autowired private UserSettingsService userSettingsService;

    /**
     * Grants of these types produce no email at all; the check runs before any settings are read.
     */
    private static final Set<Request.RequestType> ignoredPermissionTypes = Sets.newHashSet(
            Request.RequestType.PROJECT_READ,
            Request.RequestType.PROJECT_WRITE
    );

    private static final Logger logger = Logger.getLogger("dku.notifications.access-request-email");

    @PostConstruct
    public void init() {
        // Email on access request
        pubSubService.subscribe("access-request", evt -> {
            AccessRequestEvent accessRequestEvent = (AccessRequestEvent) evt;
            // One builder is shared by all recipients of a single event.
            RequestAccessEmailBuilder emailBuilder = new RequestAccessEmailBuilder();

            // Recipients depend on the request type, the object type and the project key of the
            // request.
            List<String> logins = requestsService.getRequestTargets_NT(accessRequestEvent.getRequestType(), accessRequestEvent.getObjectType(), accessRequestEvent.getRequest().objectProjectKey);
            Map<String, UserSettingsService.UserSettings> usersSettings;

            // Settings are read inside a short read transaction, and the emails are sent after it
            // has closed.
            try (Transaction ignored = transactionService.beginRead()) {
                usersSettings = userSettingsService.getForUsers(logins);
            }

            AuthCtx authCtx = DSSAuthCtx.internalAdminAuth();
            // The loop goes over the returned settings map, so only logins for which getForUsers
            // returned an entry can receive an email.
            for (Map.Entry<String, UserSettingsService.UserSettings> userSettings : usersSettings.entrySet()) {
                String toUser = userSettings.getKey();
                if (userSettings.getValue().accessRequestEmails.enabled) {
                    try {
                        emailBuilder.sendToUser(authCtx, accessRequestEvent, toUser);
                    } catch (Exception e) {
                        logger.warn("Failed to send email to " + toUser + " for access request to project " + accessRequestEvent.getProjectKey(), e);
                    }
                }
            }
        });

        // Email on grant access
        pubSubService.subscribe("access-granted", evt -> {
            AccessGrantedEvent accessGrantedEvent = (AccessGrantedEvent) evt;
            GrantedAccessEmailBuilder emailBuilder = new GrantedAccessEmailBuilder();

            String toUser = accessGrantedEvent.getUserLogin();

            // Filter out basic read/write permissions
            if (ignoredPermissionTypes.contains(accessGrantedEvent.getRequestType())) return;

            UserSettingsService.UserSettings userSettings;

            try (Transaction ignored = transactionService.beginRead()) {
                userSettings = userSettingsService.getForUser(toUser);
            }

            AuthCtx authCtx = DSSAuthCtx.internalAdminAuth();

            // The grantee's own granted-access email setting decides whether anything is sent.
            if (userSettings.grantedAccessEmails.enabled) {
                try {
                    emailBuilder.sendToUser(authCtx, accessGrantedEvent, toUser);
                } catch (Exception e) {
                    logger.warn("Failed to send email to " + toUser + " for access granted to project " + accessGrantedEvent.getProjectKey(), e);
                }
            }
        });
    }
}
