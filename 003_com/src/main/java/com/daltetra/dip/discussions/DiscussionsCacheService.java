/*
 * Keeps three lazily filled caches under this object's monitor: discussions grouped by object,
 * watchers per object read from the interests DB, and unread sets keyed by login and closed
 * filter. Readers fill the caches on first use, and a write call reloads or edits the touched
 * object and then drops the unread sets it may have made stale. deleteDiscussion and watchChanged
 * hold the lock only while changing the caches. They publish the new unread sets afterwards, and
 * each such read takes the lock again.
 */
package com.daltetra.dip.discussions;

import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.server.notifications.backend.DiscussionsUnreadFullIdsChanged;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.utils.DKULogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * In-memory view of the discussions DB: the discussions of each object, the users watching each
 * object, and each user's set of unread discussion full ids. The DB is always written first by
 * DiscussionsService; this cache then reloads the touched object and drops the unread sets it
 * makes stale.
 */
@Service
public class DiscussionsCacheService {
    /**
     * Source of the discussions, read in full by all() and per object by reload().
     */
    @Autowired private DiscussionsInternalDB discussionsDB;
    /**
     * Source of the watchers, asked once per object and then kept in watchersByObject.
     */
    @Autowired private InterestsInternalDB interestsDB;
    /**
     * Carries the unread set changes to users; used only by deleteDiscussion and watchChanged.
     */
    @Autowired private PubSubService pubSub;

    /**
     * Null until first read through all(), and set back to null by close_NT when a reload fails,
     * so the next read loads everything again.
     */
    private Map<TaggableObjectRef, List<Discussion>> byObject;
    /**
     * An empty set is stored too, so an object without watchers is not asked for again.
     */
    private final Map<TaggableObjectRef, Set<String>> watchersByObject = new HashMap<>();
    /**
     * Keyed by login plus "|open" or "|all", so each user has up to two entries.
     */
    private final Map<String, Set<String>> unreadByUser = new HashMap<>();

    /**
     * "projectKey.workspaceKey.discussionId", with a missing key as "".
     */
    public static String fullId(Discussion discussion) {
        // For example, project "P", no workspace and id "42" give "P..42".
        return StringUtils.defaultString(discussion.projectKey, "") + "." + StringUtils.defaultString(discussion.workspaceKey, "") + "." + discussion.id;
    }

    /**
     * Loads every discussion on the first call and copies it into a HashMap, which the write
     * methods then change in place.
     */
    private Map<TaggableObjectRef, List<Discussion>> all() throws SQLException {
        if (byObject == null) {
            byObject = new HashMap<>(discussionsDB.getAllDiscussions());
        }
        return byObject;
    }

    /**
     * Replaces the object's list with a fresh read, and removes the entry when no discussion is
     * left so that empty lists are not kept.
     */
    private void reload(TaggableObjectRef tor) throws SQLException {
        List<Discussion> discussions = discussionsDB.getForObject(tor.projectKey, tor.workspaceKey, tor.type, tor.id);
        if (discussions.isEmpty()) {
            all().remove(tor);
        } else {
            all().put(tor, discussions);
        }
        // Every user's unread set is dropped, because the change can concern any user who took
        // part in or watches the object.
        unreadByUser.clear();
    }

    /**
     * On a read error the set built so far is returned and the error is only logged.
     */
    public synchronized Set<String> getDiscussionsFullIds(TaggableObjectRef tor, boolean excludeClosed) {
        Set<String> ret = new HashSet<>();
        try {
            for (Discussion discussion : all().getOrDefault(tor, List.of())) {
                // A closedOn of zero or less counts as open.
                if (!excludeClosed || discussion.closedOn <= 0) {
                    ret.add(fullId(discussion));
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to read discussions of " + tor.type + " " + tor.id, e);
        }
        return ret;
    }

    /**
     * A discussion is unread by a user who took part in it or watches its object, when its last
     * reply is newer than the user's last read time.
     */
    public synchronized Set<String> getUnreadDiscussionsFullIds(String login, boolean excludeClosed) {
        // For example, "alice|open" when closed discussions are left out.
        String cacheKey = login + (excludeClosed ? "|open" : "|all");
        Set<String> cached = unreadByUser.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Set<String> ret = new HashSet<>();
        try {
            for (Map.Entry<TaggableObjectRef, List<Discussion>> entry : all().entrySet()) {
                for (Discussion discussion : entry.getValue()) {
                    if (excludeClosed && discussion.closedOn > 0) {
                        continue;
                    }
                    // A user missing from the discussion's users has a last read time of 0.
                    Discussion.User user = discussion.users.get(login);
                    long lastRead = user == null ? 0 : user.lastReadTime;
                    // Example: a user who replied once and last read at 100 finds a discussion
                    // replied to at 150 unread. Had they never replied or watched, it would not
                    // count.
                    boolean concerned = (user != null && user.lastReplyTime > 0) || watchers(entry.getKey()).contains(login);
                    if (concerned && discussion.lastReplyTime > lastRead) {
                        ret.add(fullId(discussion));
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to compute unread discussions of " + login, e);
            // A set computed after an error is returned but not cached, so the next call tries
            // again.
            return ret;
        }
        unreadByUser.put(cacheKey, ret);
        return ret;
    }

    /**
     * May query the interests DB, so it must be called with the lock held, as every caller here
     * does.
     */
    private Set<String> watchers(TaggableObjectRef tor) throws SQLException {
        Set<String> ret = watchersByObject.get(tor);
        if (ret == null) {
            ret = new HashSet<>();
            // An object with neither a project key nor a workspace key gets an empty set, and the
            // DB is not asked.
            if (StringUtils.isNotBlank(tor.projectKey) || StringUtils.isNotBlank(tor.workspaceKey)) {
                InterestsInternalDB.WatchersResponse watchers = interestsDB.getEffectiveWatchingUsers(tor.type, tor.projectKey, tor.id, tor.workspaceKey);
                ret.addAll(watchers.direct);
                ret.addAll(watchers.deep);
            }
            watchersByObject.put(tor, ret);
        }
        return ret;
    }

    /**
     * The discussion id and user are not used, because the whole object is reloaded.
     */
    public synchronized void reply(TaggableObjectRef tor, String discussionId, String user) throws SQLException {
        reload(tor);
    }

    /**
     * Unlike reply, a failed reload is not thrown.
     */
    public synchronized void close_NT(TaggableObjectRef tor, String discussionId, boolean closed) {
        try {
            reload(tor);
        } catch (SQLException e) {
            logger.error("Failed to reload discussions of " + tor.type + " " + tor.id + ", dropping the cache", e);
            // Dropping the discussions and the unread sets means the next read starts again from
            // the DB, instead of serving a list that may be stale.
            byObject = null;
            unreadByUser.clear();
        }
    }

    /**
     * Sets the last read time only on the cached copies, not in the DB. Any discussion with this
     * id and matching keys is updated, in whatever object it sits.
     */
    public synchronized void ack(String projectKey, String workspaceKey, String discussionId, String user) {
        try {
            for (List<Discussion> discussions : all().values()) {
                for (Discussion discussion : discussions) {
                    // Null and missing keys both compare as "", matching how fullId writes them.
                    if (discussion.id.equals(discussionId) && StringUtils.equals(StringUtils.defaultString(discussion.projectKey), StringUtils.defaultString(projectKey))
                            && StringUtils.equals(StringUtils.defaultString(discussion.workspaceKey), StringUtils.defaultString(workspaceKey))) {
                        discussion.addLastReadTime(user, System.currentTimeMillis());
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to read discussions", e);
        }
        // Only this user's unread sets are dropped, because only their last read time changed.
        unreadByUser.keySet().removeIf(k -> k.startsWith(user + "|"));
    }

    /**
     * Returns the users of the discussion, whose unread sets may have changed. With sendEvents,
     * each of them is sent their new unread set.
     */
    public Set<String> deleteDiscussion(TaggableObjectRef tor, String discussionId, boolean sendEvents) throws SQLException {
        // Collects the discussion's users and the object's watchers, whose unread sets may change.
        Set<String> affectedUsers = new HashSet<>();
        synchronized (this) {
            List<Discussion> discussions = all().get(tor);
            if (discussions != null) {
                // Iterates over a copy, because matching discussions are removed from the list
                // inside the loop.
                for (Discussion discussion : new ArrayList<>(discussions)) {
                    if (discussion.id.equals(discussionId)) {
                        affectedUsers.addAll(discussion.users.keySet());
                        discussions.remove(discussion);
                    }
                }
                if (discussions.isEmpty()) {
                    all().remove(tor);
                }
            }
            // Read after the removal, while the lock is still held.
            affectedUsers.addAll(watchers(tor));
            unreadByUser.clear();
        }
        // Publishing happens outside the lock. Each getUnreadDiscussionsFullIds call takes the
        // lock again and rebuilds the set of open unread discussions.
        if (sendEvents) {
            for (String login : affectedUsers) {
                pubSub.publish(new DiscussionsUnreadFullIdsChanged(login, getUnreadDiscussionsFullIds(login, true)));
            }
        }
        return affectedUsers;
    }

    /**
     * No event is sent; the caller gets the affected users and can notify them itself.
     */
    public synchronized Set<String> importDiscussion_NoEvent(Discussion discussion) throws SQLException {
        TaggableObjectRef tor = new TaggableObjectRef(discussion.projectKey, discussion.objectType, discussion.objectId, discussion.workspaceKey);
        reload(tor);
        // The users come from the imported discussion, not from the reloaded list.
        Set<String> affectedUsers = new HashSet<>(discussion.users.keySet());
        affectedUsers.addAll(watchers(tor));
        return affectedUsers;
    }

    /**
     * Moves the discussions of a renamed object to its new key and updates their object ids in
     * place.
     */
    public synchronized void changeTaggableObjectRef(TaggableType type, String projectKey, String oldId, String newId) throws SQLException {
        // Iterates over a copy of the keys, because the map is changed inside the loop.
        for (TaggableObjectRef tor : new ArrayList<>(all().keySet())) {
            // The workspace key is not compared, so refs with this type, project and old id in
            // every workspace are moved. Each keeps its own workspace key.
            if (tor.type == type && StringUtils.equals(tor.projectKey, projectKey) && StringUtils.equals(tor.id, oldId)) {
                List<Discussion> discussions = all().remove(tor);
                discussions.forEach(d -> d.objectId = newId);
                all().put(new TaggableObjectRef(projectKey, type, newId, tor.workspaceKey), discussions);
                // The new key has no watchers cached, so they are read again when first needed.
                watchersByObject.remove(tor);
            }
        }
        unreadByUser.clear();
    }

    /**
     * The user's watches in a project or workspace changed: forget the watchers and the user's
     * unread set, and send the user the new one.
     */
    public void watchChanged(String user, String projectKey, String workspaceKey) {
        synchronized (this) {
            // Drops watchers for every object in the project or the workspace. With a null
            // projectKey, objects whose project key is also null match.
            watchersByObject.keySet().removeIf(tor -> StringUtils.equals(tor.projectKey, projectKey) || (workspaceKey != null && workspaceKey.equals(tor.workspaceKey)));
            unreadByUser.keySet().removeIf(k -> k.startsWith(user + "|"));
        }
        // Only the set of open discussions is sent, rebuilt by getUnreadDiscussionsFullIds under
        // its own lock.
        pubSub.publish(new DiscussionsUnreadFullIdsChanged(user, getUnreadDiscussionsFullIds(user, true)));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.discussions.cache");
}
