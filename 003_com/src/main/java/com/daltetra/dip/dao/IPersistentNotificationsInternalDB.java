/*
 * Declares a store of per-user notifications built from DSSEvent objects: events are inserted and
 * updated per object or task, read per user or for all users, counted while unread, acknowledged,
 * and deleted per user. PersistentNotification is the stored row, and it renders itself as text
 * through the event's own formatter or as JSON.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.server.notifications.backend.EventWithHumanReadableString;
import com.daltetra.dip.server.notifications.backend.UserEvent;
import com.daltetra.dip.utils.JSON;

import java.util.List;
import java.util.Map;

public interface IPersistentNotificationsInternalDB {
    public void insert(String username, String objectId, DSSEvent evt, boolean isRead);
    public void update(String objectId, String type, long timestamp, DSSEvent event);
    public Map<String, List<PersistentNotification>> getForAllUsers();
    public List<PersistentNotification> getForUser(String username);
    public int getUnreadCountForUser(String username) throws Exception;

    public void updateTask(String taskId, DSSEvent event);
    public void deleteForUser(String username);

    public void create() throws CodedSQLException;
    boolean acknowledge(String username, long timestamp);
    boolean acknowledgeObject(String username, String objectId);

    PersistentNotification getLatestForUserAndObject(String username, String objectId);

    /**
     * One stored notification; details is a free-form object outside the event itself.
     */
    public static class PersistentNotification {
        public long timestamp;
        public String evtType;
        public boolean unread;
        public UserEvent evt;
        public Object details;

        public PersistentNotification() {
        }

        /**
         * Copies timestamp, type, event and unread flag but leaves details null; the event
         * reference is shared with the original, not cloned.
         */
        public PersistentNotification(PersistentNotification other) {
            this.timestamp = other.timestamp;
            this.evtType = other.evtType;
            this.evt = other.evt;
            this.unread = other.unread;
        }

        public String toHumanReadableString(MarkupFormatter links) {
            // Events that can describe themselves format with the given markup links; any other
            // event falls back to its JSON serialization.
            if (evt instanceof EventWithHumanReadableString) {
                EventWithHumanReadableString hrevt = (EventWithHumanReadableString) evt;
                return hrevt.toHumanReadableString(links);
            }
            return JSON.json(evt);
        }
    }

}
