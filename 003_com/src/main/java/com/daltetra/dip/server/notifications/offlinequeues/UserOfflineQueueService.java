/*
 * Collects a user's notification events in a persistent store and later sends them as one
 * templated email. The push overloads file each event under the user with an object key. sendAll
 * reads every queue, hands each user's list to sendToUser, and then empties that queue. sendToUser
 * checks the user's settings and email address before sending. makeBody turns the events into
 * grouped items and expands the email template with them.
 */
package com.daltetra.dip.server.notifications.offlinequeues;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.PersistentNotificationsInternalDB;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.notifications.EmailNotificationsGatherer;
import com.daltetra.dip.server.notifications.EmailNotificationsSender;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.backend.CommitMentionEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionMentionEvent;
import com.daltetra.dip.server.notifications.backend.ExportStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.JobStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.MLTaskStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.TimelineItemEvent;
import com.daltetra.dip.server.notifications.emails.MessageContentBuilder;
import com.daltetra.dip.server.notifications.emails.TemplatedContent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A service that keeps messages in queue to deliver them in
 * an email when the user logs off / goes away.
 */
@Service
public class UserOfflineQueueService {

    /**
     * Passed to the store constructor together with NAME; the store decides what this limit does.
     */
    private static final int MAX_NOTIFICATIONS_PER_USER = 200;
    public static final String NAME = "user_offline_queues";

    @Autowired private UsersService usersService;
    @Autowired private TransactionService transactionService;
    @Autowired private UserSettingsService userSettingsService;
    @Autowired private EnrichmentService enrichmentService;
    @Autowired private GeneralSettingsService generalSettingsService;

    /**
     * Set in the constructor and used by every public method after it.
     */
    private PersistentNotificationsInternalDB dao;

    /**
     * If the store cannot be created, the error is logged and construction still completes, as
     * in PersistentNotificationsService, so the backend starts without offline queues.
     */
    public UserOfflineQueueService() {
        try {
            this.dao = new PersistentNotificationsInternalDB(NAME, MAX_NOTIFICATIONS_PER_USER);
            // create() runs before the store is used for any insert or read.
            this.dao.create();
        } catch (Exception t)  {
            this.logger.error("Failed to initialize user offline notifications", t);
        }
    }

    public void deleteForUser(String userLogin) {
        dao.deleteForUser(userLogin);
    }

    /**
     * Has the same effect as deleteForUser; sendAll calls it after each user's send attempt.
     */
    public void flush(String user) {
        dao.deleteForUser(user);
    }

    private String getFullyQualifiedDSSObjectId(EnrichmentService.Enrichable en) {
        // Joins type, project key and object id with "$$$"; type T, project P and id 42 give
        // T$$$P$$$42.
        return en.getTaggableType() + "$$$" + en.getProjectKey() + "$$$" + en.getObjectId();
    }

    // Push events to said user, which will be delivered in offline email
    //

    public void push(String user, TimelineItemEvent evt) {
        // Timeline events are keyed by the item they carry, not by the event object.
        dao.insert(user, getFullyQualifiedDSSObjectId(evt.item), evt, false);
    }

    public void push(String user, CommitMentionEvent evt) {
        dao.insert(user, getFullyQualifiedDSSObjectId(evt), evt, false);
    }

    public void push(String user, DiscussionMentionEvent evt) {
        dao.insert(user, getFullyQualifiedDSSObjectId(evt), evt, false);
    }

    public void push(String user, JobStateChangedEvent evt) {
        // Job, export and ML-task events use their own ids as the key instead of the "$$$" form.
        dao.insert(user, evt.jobId, evt, false);
    }

    public void push(String user, ExportStateChangedEvent evt) {
        dao.insert(user, evt.status.exportId, evt, false);
    }

    public void push(String user, MLTaskStateChangedEvent evt) {
        dao.insert(user, evt.taskId, evt, false);
    }

    /**
     * Garbage-collects the stored notifications
     */
    public void garbageCollect() {
        dao.garbageCollect(false);
    }

    /**
     * Send out all notifications to all users
     */
    public void sendAll(AuthCtx authCtx) {
        logger.info("Start sending user offline queue");

        // One read gives every queue at once, as a map from user login to that user's stored
        // notifications.
        Map<String, List<PersistentNotificationsInternalDB.PersistentNotification>> allItems = dao.getForAllUsers();
        for (Map.Entry<String, List<PersistentNotificationsInternalDB.PersistentNotification>> entry : allItems.entrySet()) {
            // A failure for one user is caught and logged, so the remaining users are still
            // processed and this user's queue is still flushed.
            try {
                sendToUser(authCtx, entry.getKey(), entry.getValue());
            } catch (Exception t) {
                logger.error("Failed to send user offline notifications", t);
            }
            // Consider it done even if we failed to send the email. The choice is only between
            // permanent failure or accepting to rarely loose an email, and we choose the latter.
            flush(entry.getKey());
        }
        // The loop does nothing on an empty map, so this message is the only trace of a run with
        // no queues.
        if (allItems.isEmpty()) {
            logger.info("No offline queue messages to send");
        }
    }

    // Inner mechanics
    //

    private UserSettingsService.OfflineQueuesSettings getUserSettings(String login) throws Exception {
        // The settings are read inside a read transaction that try-with-resources closes. A user
        // with no stored settings gets a default OfflineQueuesSettings.
        try (Transaction t = transactionService.beginRead()) {
            UserSettingsService.UserSettings settings = userSettingsService.getForUser(login);
            if (settings != null) {
                return settings.offlineQueue;
            } else {
                return new UserSettingsService.OfflineQueuesSettings();
            }
        }
    }


    private void sendToUser(AuthCtx authCtx, String user, List<PersistentNotificationsInternalDB.PersistentNotification> notifications) throws Exception {
        // Notice that we do not spawn a PrivateUserCtx here since the only goal of
        // reading these entries from the database is to format the email notifications.
        // users and projects are encoded as free strings.

        UserSettingsService.EmailNotificationsSettings params = getUserSettings(user);
        // Returning here still lets sendAll flush the queue, so a disabled user's queued items are
        // dropped rather than kept.
        if (!params.enabled) {
            logger.info("Offline queue is disabled for user " + user + ", not sending");
            return;
        }

        PublicUser pu;
        // read user properties
        try (Transaction t = transactionService.beginRead()) {
            // The public user is read in a separate, short read transaction.
            pu = usersService.getPublicUser(user);
        }

        // A user without an email address is skipped without an error, and the queue is still
        // flushed by sendAll.
        if (pu.email == null) {
            return;
        }

        // The body is built before anything is handed to the sender, so a failure in makeBody
        // means no email goes out.
        String body = makeBody(pu.displayName, notifications);
        logger.info("Send user offline queue to "+ user);

        EmailNotificationsSender sender = new EmailNotificationsSender();
        // The user's settings travel with the body, so the sender can apply the per-user email
        // options.
        sender.sendToUser(authCtx, pu.email, params, body);
    }

    private String makeBody(String userDisplayName, List<PersistentNotificationsInternalDB.PersistentNotification> notifications) throws Exception {
        // The template file is resolved from the "notifications" resource folder on each call.
        File templateFile = ApplicationConfigurator.getResourceFile("notifications", "notifications-email.ftl");
        VariableLookup lookup = new VariableLookup();
        lookup.addVariable("username", userDisplayName);
        TemplatedContent templatedContent = new TemplatedContent();

        EmailNotificationsGatherer writer = new EmailNotificationsGatherer();

        boolean empty = true;
        // One read transaction covers the general-settings read and the enrichment of every
        // timeline item.
        try (Transaction t = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings settings = generalSettingsService.read();
            lookup.addVariable("studioExternalUrl", settings.studioExternalUrl);
            lookup.addVariable("dssInstanceName", settings.nodeName);

            for (PersistentNotificationsInternalDB.PersistentNotification pn : notifications) {
                // Only timeline items are enriched before they are added; the other five known
                // types are added as they are.
                if (pn.evt() instanceof TimelineItemEvent tie) {
                    enrichmentService.enrich(tie.item);
                    writer.add(tie.item);
                    empty = false;
                } else if (pn.evt() instanceof JobStateChangedEvent evt) {
                    writer.add(evt);
                    empty = false;
                } else if (pn.evt() instanceof ExportStateChangedEvent esce) {
                    writer.add(esce);
                    empty = false;
                } else if (pn.evt() instanceof MLTaskStateChangedEvent msce) {
                    writer.add(msce);
                    empty = false;
                } else if (pn.evt() instanceof CommitMentionEvent evt) {
                    writer.add(evt);
                    empty = false;
                } else if (pn.evt() instanceof DiscussionMentionEvent evt) {
                    writer.add(evt);
                    empty = false;
                } else {
                    // An unknown event type is logged and skipped and does not clear the empty
                    // flag.
                    this.logger.warn("Notification type not handled "+JSON.log(pn.evt()));
                }
            }
        }
        // This fires when the list is empty or holds only unknown types; sendAll catches it, logs
        // it and flushes anyway.
        if (empty) {
            throw new IllegalStateException("Empty e-mail");
        }

        EmailNotificationsGatherer.GroupedNotifications items = writer.gather();
        // customize the content to the specific user
        lookup.addVariable("title", "Activity while you are offline");
        lookup.addVariable("intro", "");
        lookup.addVariable("items", items);
        // The lookup now holds username, studioExternalUrl, dssInstanceName, title, intro and the
        // grouped items for the template.
        MessageContentBuilder.ExpandedTemplate expandedTemplate = new MessageContentBuilder(lookup)
            .buildMessage(templatedContent, templateFile);

        return expandedTemplate.message;
    }

    /**
     * Because the logger is static, it is already set when the constructor logs a store failure,
     * even though it is declared last.
     */
    private static final Logger logger = Logger.getLogger("dku.notifications.offline");
}
