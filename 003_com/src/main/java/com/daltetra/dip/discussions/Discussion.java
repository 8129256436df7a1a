/*
 * Models one discussion attached to a project object: its topic, close state, replies, and
 * per-login User summaries keyed by login. addReply and addLastReadTime keep the users map in step
 * with the replies, and they only ever move a user's reply or read time forward. The nested
 * DiscussionRef holds the four keys that locate a discussion. getReply tolerates a null replies
 * list, but addReply, hasRepliesFrom and sortReplies dereference it, so they rely on
 * resetRepliesUnsafe not having run.
 */
package com.daltetra.dip.discussions;

import com.daltetra.dip.server.services.ITaggingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class Discussion {
    public String id;
    public String projectKey;
    @Nullable
    public String workspaceKey;
    public String objectId;
    public ITaggingService.TaggableType objectType;
    @Nullable
    public String objectDisplayName;
    public String topic;
    public long lastReplyTime;
    public Map<String, User> users = new HashMap<>(); // key is login
    public long closedOn;
    public String closedBy;

    private List<DiscussionReply> replies = new ArrayList<>();

    public Discussion() {
    }

    public Discussion(String id, String projectKey, String workspaceKey, String objectId, ITaggingService.TaggableType objectType, String topic, long closedOn, String closedBy, long lastReplyTime) {
        this.id = id;
        this.projectKey = projectKey;
        this.workspaceKey = workspaceKey;
        this.objectId = objectId;
        this.objectType = objectType;
        this.topic = topic;
        this.closedOn = closedOn;
        this.closedBy = closedBy;
        this.lastReplyTime = lastReplyTime;
        // The closer is registered only when closedOn is positive and closedBy is not blank; it
        // gets a null display name and zero reply and read times, so it appears among users
        // without counting as a replier.
        if (closedOn > 0) {
            if (!StringUtils.isBlank(closedBy) && !users.containsKey(closedBy)) {
                User user = new User(closedBy, null, 0, 0);
                users.put(closedBy, user);
            }
        }
    }

    /**
     * closedOn and lastReplyTime stay 0 and users stays empty, so the discussion reads as open
     * with no activity.
     */
    public Discussion(String id, String projectKey, String workspaceKey, String objectId, ITaggingService.TaggableType objectType, String topic) {
        this.id = id;
        this.projectKey = projectKey;
        this.workspaceKey = workspaceKey;
        this.objectId = objectId;
        this.objectType = objectType;
        this.topic = topic;
    }

    public List<DiscussionReply> getReplies() {
        return replies;
    }

    /**
     * Linear scan by id; returns null for a null id, for a list cleared by resetRepliesUnsafe, or
     * when no reply matches.
     */
    public DiscussionReply getReply(String replyId) {
        if (replyId != null && replies != null) {
            for (DiscussionReply reply : replies) {
                if (replyId.equals(reply.id)) {
                    return reply;
                }
            }
        }

        return null;
    }

    public void addReply(DiscussionReply reply) {
        replies.add(reply);

        // Also store high-level info to be shown in the list of discussions
        String login = reply.author;
        // A known author's lastReplyTime is raised only by a newer reply, e.g. stored 500 and
        // reply time 300 keeps 500; displayName is not refreshed.
        if (users.containsKey(login)) {
            User user = users.get(login);
            if (reply.time > user.lastReplyTime) {
                user.lastReplyTime = reply.time;
            }
        } else {
            // A first reply sets both reply and read time to the reply's time, so an author's own
            // reply counts as read.
            User user = new User(login, reply.authorDisplayName, reply.time, reply.time);
            users.put(login, user);
        }
    }

    /**
     * Drops the list rather than emptying it; only getReply checks for null afterwards.
     */
    public void resetRepliesUnsafe() {
        replies = null;
    }

    /**
     * lastReadTime only moves forward; an unknown login is added with no display name and a zero
     * lastReplyTime.
     */
    public void addLastReadTime(String login, long time) {
        if (users.containsKey(login)) {
            User user = users.get(login);
            if (time > user.lastReadTime) {
                user.lastReadTime = time;
            }
        } else {
            User user = new User(login, null, 0, time);
            users.put(login, user);
        }
    }

    public String getTopic() {
        return topic;
    }

    /**
     * login must be non-null because equals is called on it.
     */
    public boolean hasRepliesFrom(String login) {
        for (DiscussionReply r : replies) {
            if (login.equals(r.author)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sorts ascending by time; Collections.sort is stable, so equal times keep insertion order,
     * and replies from the three-argument constructor (time 0) come first.
     */
    public void sortReplies() {
        Collections.sort(replies, new Comparator<DiscussionReply>() {
            @Override
            public int compare(DiscussionReply r1, DiscussionReply r2) {
                return Long.compare(r1.time, r2.time);
            }
        });
    }

    public static class DiscussionReply {
        public final String id;
        public final String text;
        public final String author;
        public final long time;
        public final long editedOn;

        // For convenience, but need to be overwritten to have proper value
        public String authorDisplayName;

        public DiscussionReply(String id, String text, String author, long time, long editedOn) {
            this.id = id;
            this.text = text;
            this.author = author;
            this.time = time;
            this.editedOn = editedOn;
        }

        /**
         * time and editedOn are both 0, so such a reply sorts before any timed reply and shows as
         * never edited.
         */
        public DiscussionReply(String id, String text, String author) {
            this.id = id;
            this.text = text;
            this.author = author;
            this.time = 0;
            this.editedOn = 0;
        }

        public String getText() {
            return text;
        }

        public long getTime() {
            return time;
        }

        public String getAuthor() {
            return author;
        }
    }

    public static class User {
        public final String login;
        public String displayName;
        public long lastReplyTime;
        public long lastReadTime;

        public User(String login, String displayName, long lastReplyTime, long lastReadTime) {
            this.login = login;
            this.displayName = displayName;
            this.lastReplyTime = lastReplyTime;
            this.lastReadTime = lastReadTime;
        }
    }

    /**
     * Locates a discussion by project, object type, object id and discussion id; workspaceKey is
     * not carried.
     */
    public static class DiscussionRef {
        public final String projectKey;
        public final ITaggingService.TaggableType objectType;
        public final String objectId;
        public final String discussionId;

        public DiscussionRef(String projectKey, ITaggingService.TaggableType objectType, String objectId, String discussionId) {
            this.projectKey = projectKey;
            this.objectType = objectType;
            this.objectId = objectId;
            this.discussionId = discussionId;
        }

        /**
         * Copies the four keys from c, taking c.id as the discussion id.
         */
        public DiscussionRef(Discussion c) {
            this.projectKey = c.projectKey;
            this.objectType = c.objectType;
            this.objectId = c.objectId;
            this.discussionId = c.id;
        }
    }
}
