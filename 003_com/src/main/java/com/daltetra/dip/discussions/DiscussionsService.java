/*
 * Coordinates discussions on taggable objects by pairing each write to the discussions database
 * with a matching update to the discussions cache and, usually, a published event, while reads go
 * straight to the database. Writes follow a fixed order: load the current discussion where its
 * topic or replies are needed, write to the database, update the cache, then publish. Bulk
 * deletions by project or workspace delete one discussion at a time, collect the touched object
 * refs and users, then call massActionSendEvents once so events go out per object and per user
 * rather than per discussion. At startup it subscribes to workspace deletions and recipe renames
 * so stored discussions follow those changes.
 */
package com.daltetra.dip.discussions;

import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.DiscussionAckEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionClosedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionDeletedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionImportEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionReplyEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionUpdateEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionsUnreadFullIdsChanged;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceDeletedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;

import jakarta.annotation.PostConstruct;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DiscussionsService {
    @Autowired private DiscussionsInternalDB discussionsDB;
    @Autowired private PubSubService pubSub;
    @Autowired private UsersService usersService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    /**
     * The write paths that touch the cache call it after the database call, so a database call
     * that throws leaves the cache untouched.
     */
    @Autowired private DiscussionsCacheService discussionsCacheService;

    /**
     * Runs once after injection; each listener catches and logs its own exceptions, so a failure
     * in discussion cleanup is logged rather than thrown out of the listener.
     */
    @PostConstruct
    public void init() {
        // The cast assumes this topic only carries WorkspaceDeletedEvent; every discussion whose
        // object ref has this workspace key is removed.
        pubSub.subscribe("workspace-deleted", e -> {
            final WorkspaceDeletedEvent evt = (WorkspaceDeletedEvent) e;
            try {
                deleteDiscussionsForWorkspace(evt.getWorkspaceKey());
            } catch (Exception t) {
                logger.warn("Failed to delete discussions for workspace " + evt.getWorkspaceKey(), t);
            }
        });


        // Only recipe renames are acted on; every other action on this topic is ignored. The old
        // and new ids come straight from the event.
        pubSub.subscribe("object-change", type -> {
            TaggableObjectChangedEvent evt= (TaggableObjectChangedEvent) type;
            if (evt.action == TaggableObjectChangedEvent.ActionType.RECIPE_RENAME) {
                try {
                    handleTaggableObjectIdChange_NT(ITaggingService.TaggableType.RECIPE, evt.projectKey, evt.objectId, evt.newObjectId);
                } catch (Exception t) {
                    logger.error("Failed to rename recipe " + evt.projectKey + "." + evt.objectId + " in discussion db", t);
                }
            }
        });
    }

    /**
     * Counts are computed for the caller's identifier, so two users asking about the same object
     * can get different results.
     */
    public DiscussionsInternalDB.DiscussionCounts getCountsForObject(String projectKey, String workspaceKey, ITaggingService.TaggableType objectType, String objectId, AuthCtx authCtx) throws CodedSQLException {
        return discussionsDB.getCountsForObject(projectKey, workspaceKey, objectType, objectId, authCtx.getIdentifier());
    }

    public List<Discussion> getForObject(String projectKey, String workspaceKey, ITaggingService.TaggableType objectType, String objectId) throws CodedSQLException {
        return discussionsDB.getForObject(projectKey, workspaceKey, objectType, objectId);
    }

    public List<Discussion> getForObject(TaggableObjectRef ref) throws CodedSQLException {
        return getForObject(ref.projectKey, ref.workspaceKey, ref.type, ref.id);
    }

    public Discussion getDiscussion(String projectKey, String workspaceKey, String discussionId) throws NotFoundException, SQLException {
        return discussionsDB.getDiscussion(projectKey, workspaceKey, discussionId);
    }

    public Map<TaggableObjectRef, List<Discussion>> getAllDiscussions() throws CodedSQLException {
        return discussionsDB.getAllDiscussions();
    }

    /**
     * Publishes one import event per affected object ref, then for each affected login asks the
     * cache for that user's unread full ids (passing true) and publishes them. A null result skips
     * that user's event. The bulk deletions call this once after all their deletions, so an object
     * or user that lost several discussions still gets one event.
     */
    public void massActionSendEvents(Set<TaggableObjectRef> affectedTors, Set<String> affectedUsers) {
        for (final TaggableObjectRef tor : affectedTors) {
            pubSub.publish(new DiscussionImportEvent(tor.projectKey, tor.workspaceKey, tor.type, tor.id));
        }

        for (final String login : affectedUsers) {
            final Set<String> unreadFullIds = discussionsCacheService.getUnreadDiscussionsFullIds(login, true);
            if (unreadFullIds != null) {
                pubSub.publish(new DiscussionsUnreadFullIdsChanged(login, unreadFullIds));
            }
        }
    }

    /**
     * Writes to the database first, then to the cache through its no-event method, so nothing is
     * published here; the returned set is whatever the cache call returns.
     */
    public Set<String> importWholeDiscussion(Discussion discussion) throws NotFoundException, SQLException {
        discussionsDB.importWholeDiscussion(discussion);
        return discussionsCacheService.importDiscussion_NoEvent(discussion);
    }

    /**
     * Starts a discussion as the caller at the current time, always with notification.
     */
    public Discussion create(ITaggingService.TaggableType objectType, String projectKey, String workspaceKey, String objectId, String topic, String text, AuthCtx authCtx) throws NotFoundException, SQLException {
        return create(objectType, projectKey, workspaceKey, objectId, topic, text, authCtx.getIdentifier(), System.currentTimeMillis(), true);
    }

    /**
     * Builds the discussion and its first reply in memory, saves both with the true flag (the same
     * flag reply() passes for a new reply), records the author in the cache and optionally
     * publishes. The discussion id and reply id are generated independently by
     * SecretKeyGenerator.generate(8). The published event has both flags set to true, unlike
     * reply(), where the first flag is false.
     */
    public Discussion create(ITaggingService.TaggableType objectType, String projectKey, String workspaceKey, String objectId, String topic, String text, String user, long time, boolean notify) throws NotFoundException, SQLException {
        final String discussionId = SecretKeyGenerator.generate(8);
        final Discussion conv = new Discussion(discussionId, projectKey, workspaceKey, objectId, objectType, topic, 0, null, 0);
        final String replyId = SecretKeyGenerator.generate(8);
        final Discussion.DiscussionReply reply = new Discussion.DiscussionReply(replyId, text, user, time, 0);
        conv.addReply(reply);
        discussionsDB.saveDiscussion(conv, true);
        discussionsDB.saveReply(projectKey, workspaceKey, discussionId, reply, true);
        discussionsCacheService.reply(new TaggableObjectRef(projectKey, objectType, objectId, workspaceKey), discussionId, user);
        if (notify) {
            pubSub.publish(new DiscussionReplyEvent(projectKey, workspaceKey, objectType, objectId, discussionId, user, topic, text, true, true));
        }
        return conv;
    }

    /**
     * Rewrites only the fields this constructor takes, passing false where create passes true, and
     * publishes an update event; the cache is not touched.
     */
    public void save(ITaggingService.TaggableType objectType, String projectKey, String workspaceKey, String objectId, String discussionId, String topic, AuthCtx authCtx) throws CodedSQLException {
        final Discussion conv = new Discussion(discussionId, projectKey, workspaceKey, objectId, objectType, topic);
        discussionsDB.saveDiscussion(conv, false);
        pubSub.publish(new DiscussionUpdateEvent(projectKey, workspaceKey, objectType, objectId, discussionId, authCtx.getIdentifier()));
    }

    /**
     * Writes every listed field from the given object, including closedOn, closedBy and
     * lastReplyTime, so stale values in it overwrite stored ones; the cache is not touched.
     */
    public void setDiscussion(Discussion discussion, AuthCtx authCtx) throws CodedSQLException {
        discussionsDB.setDiscussion(discussion.id, discussion.projectKey, discussion.workspaceKey, discussion.objectType, discussion.objectId, discussion.topic, discussion.closedOn, discussion.closedBy, discussion.lastReplyTime);
        pubSub.publish(new DiscussionUpdateEvent(discussion.projectKey, discussion.workspaceKey, discussion.objectType, discussion.objectId, discussion.id, authCtx.getIdentifier()));
    }

    /**
     * A null replyId makes the main overload add a new reply rather than edit one.
     */
    public void reply(ITaggingService.TaggableType objectType, String projectKey, String workspaceKey, String objectId, String discussionId, String text, String user, long time, boolean notify) throws NotFoundException, SQLException {
        reply(objectType, projectKey, workspaceKey, objectId, discussionId, null, text, user, time, notify);
    }

    public void reply(ITaggingService.TaggableType objectType, String projectKey, String workspaceKey, String objectId, String discussionId, String replyId, String text, AuthCtx authCtx) throws NotFoundException, SQLException {
        reply(objectType, projectKey, workspaceKey, objectId, discussionId, replyId, text, authCtx.getIdentifier(), true);
    }

    public void reply(ITaggingService.TaggableType objectType, String projectKey, String workspaceKey, String objectId, String discussionId, String replyId, String text, String user, boolean notify) throws NotFoundException, SQLException {
        reply(objectType, projectKey, workspaceKey, objectId, discussionId, replyId, text, user, System.currentTimeMillis(), notify);
    }

    /**
     * Adds or edits a reply. A blank replyId (null, empty or whitespace) gets a fresh generated
     * id, and the reply is saved with time as the fourth constructor argument. Otherwise the reply
     * must already exist in the loaded discussion and belong to user, and it is saved with time as
     * the fifth argument and 0 as the fourth. Both paths then record user in the cache and, if
     * notify is set, publish an event carrying the stored topic.
     */
    public void reply(ITaggingService.TaggableType objectType, String projectKey, String workspaceKey, String objectId, String discussionId, String replyId, String text, String user, long time, boolean notify) throws NotFoundException, SQLException {

        // Loaded before any write: its replies are checked when editing, and its topic goes into
        // the event.
        final Discussion discu = discussionsDB.getDiscussion(projectKey, workspaceKey, discussionId);
        final boolean newReply = StringUtils.isBlank(replyId);
        if (newReply) {
            replyId = SecretKeyGenerator.generate(8);
            final Discussion.DiscussionReply reply = new Discussion.DiscussionReply(replyId, text, user, time, 0);
            discussionsDB.saveReply(projectKey, workspaceKey, discussionId, reply, newReply);
        } else {
            final Discussion.DiscussionReply existingReply = discu.getReply(replyId);
            if (existingReply == null) {
                throw new NotFoundException("Invalid or unknown replyId: " + replyId);
            } else if (!Objects.equals(user, existingReply.author)) {
                throw new SecurityException("You may not edit a reply created by another user");
            }
            final Discussion.DiscussionReply reply = new Discussion.DiscussionReply(replyId, text, user, 0, time);
            discussionsDB.saveReply(projectKey, workspaceKey, discussionId, reply, newReply);
        }
        discussionsCacheService.reply(new TaggableObjectRef(projectKey, objectType, objectId, workspaceKey), discussionId, user);

        if (notify) {
            // The first flag is false here and true in create; the second says whether a reply was
            // added rather than edited.
            pubSub.publish(new DiscussionReplyEvent(projectKey, workspaceKey, objectType, objectId, discussionId, user, discu.topic, text, false, newReply));
        }
    }

    /**
     * The database returns the acknowledgement time, which is forwarded in the event; the cache is
     * updated between the two.
     */
    public void ack(String projectKey, String workspaceKey, ITaggingService.TaggableType objectType, String objectId, String discussionId, AuthCtx authCtx) throws CodedSQLException {
        final long now = discussionsDB.ack(projectKey, workspaceKey, discussionId, authCtx.getIdentifier());
        discussionsCacheService.ack(projectKey, workspaceKey, discussionId, authCtx.getIdentifier());
        pubSub.publish(new DiscussionAckEvent(projectKey, workspaceKey, objectType, objectId, discussionId, now, authCtx.getIdentifier()));
    }

    /**
     * Must be called with no attached transaction, as the first line asserts. closed chooses
     * between closing and reopening, and the same flag goes to the database, the cache and the
     * event.
     */
    public void close_NT(String projectKey, String workspaceKey, ITaggingService.TaggableType objectType, String objectId, String discussionId, boolean closed, AuthCtx authCtx) throws CodedSQLException, NotFoundException {
        TransactionContext.assertNoAttachedTransaction();
        // Read only to get the topic for the event.
        final Discussion discu = discussionsDB.getDiscussion(projectKey, workspaceKey, discussionId);
        discussionsDB.close(projectKey, workspaceKey, discussionId, closed, authCtx.getIdentifier());
        discussionsCacheService.close_NT(new TaggableObjectRef(projectKey, objectType, objectId, workspaceKey), discussionId, closed);
        pubSub.publish(new DiscussionClosedEvent(projectKey, workspaceKey, objectType, objectId, discussionId, discu.topic, authCtx.getIdentifier(), closed));
    }

    /**
     * The discussion is read before deletion because its topic is needed for the event after the
     * row is gone. The cache deletion gets true here and false in the bulk deletions, which send
     * their events through massActionSendEvents instead.
     */
    public void deleteDiscussion(ITaggingService.TaggableType objectType, String projectKey, String workspaceKey, String objectId, String discussionId, AuthCtx authCtx) throws SQLException, NotFoundException {
        final Discussion discu = discussionsDB.getDiscussion(projectKey, workspaceKey, discussionId);
        discussionsDB.deleteDiscussion(projectKey, workspaceKey, discussionId);
        discussionsCacheService.deleteDiscussion(new TaggableObjectRef(projectKey, objectType, objectId, workspaceKey), discussionId, true);
        pubSub.publish(new DiscussionDeletedEvent(projectKey, workspaceKey, objectType, objectId, discussionId, discu.topic, authCtx.getIdentifier()));
    }

    /**
     * Loads every discussion and filters by project in memory; each match is deleted from the
     * database, then from the cache, and the cache's returned users are merged into one set. If a
     * deletion throws, the loop stops before massActionSendEvents, so no events go out for
     * discussions already deleted.
     */
    public void deleteDiscussionsForProject(String projectKey) throws Exception {
        final Set<TaggableObjectRef> affectedTors = new HashSet<>();
        final Set<String> affectedUsers = new HashSet<>();
        final Map<TaggableObjectRef, List<Discussion>> discussions = getAllDiscussions();
        for (Map.Entry<TaggableObjectRef, List<Discussion>> entry : discussions.entrySet()) {
            // Example: refs in projects A and B with projectKey A delete only A's discussions; a
            // ref with three discussions is added to affectedTors three times but kept once by the
            // set.
            if (entry.getKey().projectKey.equals(projectKey)) {
                for (Discussion discu : entry.getValue()) {
                    discussionsDB.deleteDiscussion(projectKey, discu.workspaceKey, discu.id);
                    affectedTors.add(entry.getKey());
                    affectedUsers.addAll(discussionsCacheService.deleteDiscussion(entry.getKey(), discu.id, false));
                }
            }
        }
        massActionSendEvents(affectedTors, affectedUsers);
    }

    /**
     * Same flow as the project version, matching on the ref's workspace key; calling equals on
     * workspaceKey means refs with a null workspace key simply do not match.
     */
    public void deleteDiscussionsForWorkspace(String workspaceKey) throws Exception {
        final Set<TaggableObjectRef> affectedTors = new HashSet<>();
        final Set<String> affectedUsers = new HashSet<>();
        final Map<TaggableObjectRef, List<Discussion>> discussions = getAllDiscussions();
        for (Map.Entry<TaggableObjectRef, List<Discussion>> entry : discussions.entrySet()) {
            if (workspaceKey.equals(entry.getKey().workspaceKey)) {
                for (Discussion discu : entry.getValue()) {
                    discussionsDB.deleteDiscussion(discu.projectKey, workspaceKey, discu.id);
                    affectedTors.add(entry.getKey());
                    affectedUsers.addAll(discussionsCacheService.deleteDiscussion(entry.getKey(), discu.id, false));
                }
            }
        }
        massActionSendEvents(affectedTors, affectedUsers);
    }

    /**
     * Fills the object display name and each participant's display name in place. Each lookup has
     * its own try, so a missing object or user leaves that name unset and the rest are still
     * filled; user failures log only the message chain, not the stack trace.
     */
    public void enrich(Discussion discussion) {
        try {
            final TaggableObject to = taggableObjectsReadService.getMandatoryUnsafe(discussion.projectKey, discussion.objectType, discussion.objectId);
            discussion.objectDisplayName = to.getDisplayName();
        } catch (Exception t) {
            logger.error("Failed to enrich discussion with object display name", t);
        }
        for (Discussion.User user : discussion.users.values()) {
            try {
                user.displayName = usersService.getPublicUser(user.login).displayName;
            } catch (Exception t) {
                logger.error("Failed to get user display name for discussion: " + ExceptionUtils.getMessageWithCauses(t));
            }
        }
    }

    /**
     * Only dataset and recipe types pass the Preconditions check; any other type throws
     * IllegalArgumentException before anything changes. The database is updated before the cache,
     * so a failed database update leaves the cache on the old id.
     */
    public void handleTaggableObjectIdChange_NT(ITaggingService.TaggableType type, String projectKey, String oldId, String newId) throws SQLException {
        Preconditions.checkArgument(type == ITaggingService.TaggableType.DATASET || type == ITaggingService.TaggableType.RECIPE);
        discussionsDB.changeObjectId(type, projectKey, oldId, newId);
        discussionsCacheService.changeTaggableObjectRef(type, projectKey, oldId, newId);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.discussions");
}
