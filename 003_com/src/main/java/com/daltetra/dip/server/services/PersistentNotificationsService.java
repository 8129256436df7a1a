/*
 * Keeps per-user notifications in a PersistentNotificationsInternalDB, which the constructor
 * creates under NAME with a cap of 50 per user. After pushes and acknowledgements it publishes the
 * user's unread count on the PubSubService. Reads map stored records into PersistentNotification
 * objects, and enrich can then add display names from users, taggable objects and the plugin store
 * inside one read transaction. The write-side methods catch and log their exceptions, while the
 * read methods and garbageCollect let them propagate.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dao.IPersistentNotificationsInternalDB;
import com.daltetra.dip.dao.PersistentNotificationsInternalDB;
import com.daltetra.dip.plugins.PluginStoreService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.backend.AbstractCodeEnvRequestEvent;
import com.daltetra.dip.server.notifications.backend.AbstractPluginRequestEvent;
import com.daltetra.dip.server.notifications.backend.AccessGrantedEvent;
import com.daltetra.dip.server.notifications.backend.AccessRequestEvent;
import com.daltetra.dip.server.notifications.backend.CodeEnvRequestGrantedEvent;
import com.daltetra.dip.server.notifications.backend.CommitMentionEvent;
import com.daltetra.dip.server.notifications.backend.InstanceAccessRequestEvent;
import com.daltetra.dip.server.notifications.backend.JobStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.NotificationsCountUpdatedEvent;
import com.daltetra.dip.server.notifications.backend.TimelineItemEvent;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PersistentNotificationsService {

    @Autowired
    private PubSubService pubSub;
    
    @Autowired
    private EnrichmentService enrichmentService;
    
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;
    
    @Autowired
    private UsersService usersService;
    
    @Autowired
    private PluginStoreService pluginsStoreService;
    
    /**
     * Stays null if creating the database failed in the constructor.
     */
    private PersistentNotificationsInternalDB dao;
    /**
     * Passed to the database as its per-user cap.
     */
    private static final int MAX_NOTIFICATIONS_PER_USER = 50;
    
    /**
     * Copies an existing notification through the superclass copy constructor and attaches a job
     * summary to it.
     */
    public static class JobPersistentNotificationWithSummary extends IPersistentNotificationsInternalDB.PersistentNotification {
        FlowExecutionService2.JobSummary summary;

        JobPersistentNotificationWithSummary(IPersistentNotificationsInternalDB.PersistentNotification other, FlowExecutionService2.JobSummary summary) {
            super(other);
            this.summary = summary;
        }
    }
    
    /**
     * Failures are logged rather than thrown so the bean is still constructed. In that case dao
     * stays null, the logging methods log the resulting exception, and the read methods throw it.
     */
    public PersistentNotificationsService() {
        try {
            dao = new PersistentNotificationsInternalDB(NAME, MAX_NOTIFICATIONS_PER_USER);
            dao.create();
        } catch (Exception e) {
            logger.error("Failed to init persistent notifications service", e);
        }
    }

    /**
     * Stores one notification and then broadcasts the user's unread count. If the store fails, the
     * exception skips the publish, so no count goes out.
     */
    public void push(String user, String id, DSSEvent evt, boolean markAsRead) {
        try {
            // The database collapses a collapsible event into the latest notification in place,
            // else it inserts it. markAsRead only takes effect on insert.
            dao.processBatch(List.of(new PersistentNotificationsInternalDB.NotificationPush(user, id, evt, markAsRead)));
            // The count is re-read after the push so subscribers get the real unread total.
            int unread = dao.getUnreadCounts(Set.of(user)).getOrDefault(user, 0);
            pubSub.publish(new NotificationsCountUpdatedEvent(user, unread));
            logger.info("Pushed notification user=" + user + " object=" + id + " evt=" + evt.getName() + " unread=" + unread);
        } catch (Exception e) {
            logger.error("Failed to store notification", e);
        }
    }
    
    /**
     * Returns true only when both events are timeline items with non-null items, the same action
     * and the same user, and the latest notification is still unread. Two null users count as
     * equal through StringUtils.equals. For example, a second edit by the same user collapses
     * while the first is unread, but not once it has been read; any other event type never
     * collapses.
     */
    private boolean collapse(DSSEvent newEvt, IPersistentNotificationsInternalDB.PersistentNotification latest) {
        if (latest == null) {
            return false;
        }
        DSSEvent latestEvt = latest.evt;
        if (newEvt instanceof TimelineItemEvent && latestEvt instanceof TimelineItemEvent) {
            TimelineItem tia = ((TimelineItemEvent) newEvt).item;
            TimelineItem tib = ((TimelineItemEvent) latestEvt).item;
            return tia != null && tib != null
                && tia.action == tib.action
                && StringUtils.equals(tia.user, tib.user)
                && latest.unread;
        }
        return false;
    }
    
    /**
     * Removes the user's stored notifications. No count is published, and failures are only
     * logged.
     */
    public void deleteForUser(String user) {
        try {
            dao.deleteForUser(user);
        } catch (Exception e) {
            logger.error("Failed to delete notifications", e);
        }
    }
    
    /**
     * Hands the new event for task id to the database. No unread count is published here, and
     * failures are only logged.
     */
    public void updateTask(String id, DSSEvent evt) {
        try {
            dao.updateTask(id, evt);
        } catch (Exception e) {
            logger.error("Failed to update job state in notifications", e);
        }
    }
    
    public void acknowledge(String user) {
        try {
            dao.processBatch(List.of(new PersistentNotificationsInternalDB.AcknowledgeUser(user)));
            // A count of 0 is published directly instead of being re-read, relying on the
            // acknowledgement marking all of the user's notifications read.
            pubSub.publish(new NotificationsCountUpdatedEvent(user, 0));
        } catch (Exception e) {
            logger.error("Failed to acknowledge persistent notifications", e);
        }  
    }
    
    public void acknowledgeObject(String user, String fullyQualifiedObjectId) {
        try {
            dao.processBatch(List.of(new PersistentNotificationsInternalDB.AcknowledgeObject(user, fullyQualifiedObjectId)));
            // Unlike acknowledge, the count is re-read, because the user's notifications on other
            // objects may still be unread.
            pubSub.publish(new NotificationsCountUpdatedEvent(user, dao.getUnreadCounts(Set.of(user)).getOrDefault(user, 0)));
        } catch (Exception e) {
            logger.error("Failed to acknowledge persistent notifications", e);
        }
    }
    
    public void acknowledgeObject(String user, String projectKey, ITaggingService.TaggableType objectType, String objectId, String workspaceKey) {
        // Builds the same $$$-joined id that getFullyQualifiedDSSObjectId produces, so the
        // acknowledgement matches ids stored in that form.
        acknowledgeObject(user, getFullyQualifiedDSSObjectId(objectType, projectKey, objectId, workspaceKey));
    }    
    
    public NotificationsResponse getForUser(String user) throws Exception {
        NotificationsResponse ret = new NotificationsResponse();
        ret.notifications = dao.getForUser(user).stream().map(PersistentNotificationsService::toNotification).collect(Collectors.toList());
        // totalUnread counts only the notifications returned by this query, whereas
        // getUnreadCountForUser asks the database for its own count.
        ret.computeUnreadCount();
        return ret;
    }
    
    public int getUnreadCountForUser(String user) throws Exception {
        int ret = dao.getUnreadCountForUser(user);
        logger.info("Get unread notification count for " + user + ": " + ret);
        return ret;
    }

    public NotificationsResponse getForUserWithSummaries(String user) throws Exception {
        NotificationsResponse ret = getForUser(user);
        enrich(ret);
        return ret;
    }

    /**
     * Enriches the events of the response in place, as getForUserWithSummaries does.
     */
    public void enrich(NotificationsResponse ret) throws Exception {
        // The whole loop runs in one read transaction that try-with-resources closes even if
        // enrichment throws. Events are changed in place by adding properties to their details.
        // Only the first matching instanceof branch runs, so a subclass of a type checked earlier
        // gets only the earlier branch's enrichment.
        try (Transaction t = transactionService.beginRead()) {
            for (IPersistentNotificationsInternalDB.PersistentNotification pn : ret.notifications) {
                if (pn.evt instanceof TimelineItemEvent) {
                    TimelineItemEvent tie = (TimelineItemEvent) pn.evt;
                    enrichmentService.enrich(tie.item);
                } else if(pn.evt instanceof CommitMentionEvent) {
                    CommitMentionEvent evt = (CommitMentionEvent) pn.evt;
                    enrichmentService.enrich(evt);
                    PublicUser pu = usersService.getPublicUser(evt.author);
                    evt.getDetails().addProperty("authorDisplayName", pu.displayName);
                    
                } else if(pn.evt instanceof JobStateChangedEvent) {
                    JobStateChangedEvent evt = (JobStateChangedEvent) pn.evt;
                    if(evt.outputs != null) {
                        for(JobDef.JobOutput output : evt.outputs) {
                            enrichmentService.enrich(output);
                        }
                    }
                } else if(pn.evt instanceof AccessRequestEvent) {
                    AccessRequestEvent evt = (AccessRequestEvent) pn.evt;
                    enrichmentService.enrich(evt);
                    PublicUser pu = usersService.getPublicUser(evt.getUserLogin());
                    evt.getDetails().addProperty("authorDisplayName", pu.displayName);
                    // The project key is passed as both the project and the object id to find the
                    // project itself. When no project is found, projectDisplayName is simply left
                    // unset.
                    TaggableObjectsService.TaggableObject project = taggableObjectsReadService.getOrNullUnsafe(evt.getProjectKey(), ITaggingService.TaggableType.PROJECT, evt.getProjectKey());
                    if (project != null) {
                        evt.getDetails().addProperty("projectDisplayName", project.getDisplayName());
                    }
                    if (evt.getObjectType().needsNameEnrichment()) {
                        // When the object type has no taggable equivalent, null is passed as the
                        // type. A null lookup result leaves objectDisplayName unset.
                        TaggableObjectsService.TaggableObject to = taggableObjectsReadService.getOrNullUnsafe(evt.getProjectKey(), evt.getObjectType().toTaggableType().orElse(null), evt.getObjectId());
                        if (to != null) {
                            evt.getDetails().addProperty("objectDisplayName", to.getDisplayName());
                        }
                    }
                } else if(pn.evt instanceof AbstractPluginRequestEvent) {
                    AbstractPluginRequestEvent evt = (AbstractPluginRequestEvent) pn.evt;
                    PublicUser pu = usersService.getPublicUser(evt.getUserLogin());
                    evt.getDetails().addProperty("authorDisplayName", pu.displayName);
                    // When the store has no description for the plugin id, the optional is empty
                    // and no objectDisplayName is added.
                    pluginsStoreService.getStorePluginDesc(evt.getObjectId())
                            .ifPresent(p -> evt.getDetails().addProperty("objectDisplayName", p.meta.label));
                } else if(pn.evt instanceof AbstractCodeEnvRequestEvent) {
                    AbstractCodeEnvRequestEvent evt = (AbstractCodeEnvRequestEvent) pn.evt;
                    PublicUser pu = usersService.getPublicUser(evt.getUserLogin());
                    evt.getDetails().addProperty("authorDisplayName", pu.displayName);
                    // Only granted requests carry a target name, so other code env request events
                    // receive just the author's display name.
                    if(pn.evt instanceof CodeEnvRequestGrantedEvent) {
                        CodeEnvRequestGrantedEvent grantedEvent = (CodeEnvRequestGrantedEvent) pn.evt;
                        evt.getDetails().addProperty("objectDisplayName", grantedEvent.getTargetName());
                    }
                } else if(pn.evt instanceof AccessGrantedEvent) {
                    // The same enrichment as for AccessRequestEvent: the author, the project name,
                    // and the object name when the type needs it.
                    AccessGrantedEvent evt = (AccessGrantedEvent) pn.evt;
                    enrichmentService.enrich(evt);
                    PublicUser pu = usersService.getPublicUser(evt.getUserLogin());
                    evt.getDetails().addProperty("authorDisplayName", pu.displayName);
                    TaggableObjectsService.TaggableObject project = taggableObjectsReadService.getOrNullUnsafe(evt.getProjectKey(), ITaggingService.TaggableType.PROJECT, evt.getProjectKey());
                    if (project != null) {
                        evt.getDetails().addProperty("projectDisplayName", project.getDisplayName());
                    }
                    if (evt.getObjectType().needsNameEnrichment()) {
                        TaggableObjectsService.TaggableObject to = taggableObjectsReadService.getOrNullUnsafe(evt.getProjectKey(), evt.getObjectType().toTaggableType().orElse(null), evt.getObjectId());
                        if (to != null) {
                            evt.getDetails().addProperty("objectDisplayName", to.getDisplayName());
                        }
                    }
                } else if (pn.evt instanceof InstanceAccessRequestEvent) {
                    // Instance access requests have no project or object, so only the author's
                    // display name is added.
                    InstanceAccessRequestEvent evt = (InstanceAccessRequestEvent) pn.evt;
                    PublicUser pu = usersService.getPublicUser(evt.getUserLogin());
                    evt.getDetails().addProperty("authorDisplayName", pu.displayName);
                }
            }
        }
    }
    
    /**
     * For example, type PROJECT, project P1, object o1 and workspace W1 give
     * "PROJECT$$$P1$$$o1$$$W1". A null or blank workspace drops the last part, giving
     * "PROJECT$$$P1$$$o1". The type appears in its string form.
     */
    public String getFullyQualifiedDSSObjectId(ITaggingService.TaggableType objectType, String projectKey, String objectId, String workspaceKey) {
        if (StringUtils.isNotBlank(workspaceKey)) {
            return objectType + "$$$" + projectKey + "$$$" + objectId + "$$$" + workspaceKey;
        } else {
            return objectType + "$$$" + projectKey + "$$$" + objectId;
        }
    }
    
    public static final String NAME = "persistent_notifications";
    private static Logger logger = Logger.getLogger("dku.pnotifications");

    public enum GroupedNotificationType {
        RECIPE_EDITIONS
    }
    
    public static class GroupedPersistentNotification {
        GroupedNotificationType groupType;
        List<IPersistentNotificationsInternalDB.PersistentNotification> notifications;
    }

    public static class NotificationsResponse {
        /**
         * Set when the response is constructed, in milliseconds since the epoch.
         */
        public long timestamp = new Date().getTime();
        public List<IPersistentNotificationsInternalDB.PersistentNotification> notifications;
        public int totalUnread;
        
        /**
         * Recounts from scratch over the current list and needs notifications to be non-null. For
         * example, three notifications with two unread give totalUnread 2.
         */
        public void computeUnreadCount() {
            totalUnread = 0;
            for(IPersistentNotificationsInternalDB.PersistentNotification notif : notifications) {
                if(notif.unread) {
                    totalUnread++;
                }
            }
        }
    }

    /**
     * Also deletes the expired notifications.
     */
    public void garbageCollect() throws Exception {
        // Unlike the write-side methods, any exception here propagates to the caller.
        dao.garbageCollect(true);
    }

    /**
     * Copies the timestamp, event type, unread flag and event from the stored record's accessors.
     * The event reference is reused as returned, so enrich changes that object.
     */
    private static IPersistentNotificationsInternalDB.PersistentNotification toNotification(PersistentNotificationsInternalDB.PersistentNotification stored) {
        IPersistentNotificationsInternalDB.PersistentNotification notification = new IPersistentNotificationsInternalDB.PersistentNotification();
        notification.timestamp = stored.timestamp();
        notification.evtType = stored.evtType();
        notification.unread = stored.unread();
        notification.evt = stored.evt();
        return notification;
    }
    
}
