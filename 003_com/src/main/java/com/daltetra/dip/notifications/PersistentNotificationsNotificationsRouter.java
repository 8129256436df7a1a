/*
 * Subscribes to pub/sub topics at startup and turns each event into stored per-user notifications
 * through PersistentNotificationsService, or acknowledges or deletes stored ones. Each handler
 * picks the recipients: watchers from InterestsService, request targets from RequestsService, the
 * job or task initiator, or the event's own user. It then builds the notification id, often by
 * joining event fields with "$". Job and ML task handlers check live tracking sessions so they can
 * skip a notification, or store it as read, when the user is already on the relevant page. The
 * ui-state handler acknowledges whatever object a user's session is currently showing.
 */
package com.daltetra.dip.notifications;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.export.ExportStatus;
import com.daltetra.dip.requestcenter.RequestsService;
import com.daltetra.dip.server.notifications.backend.AIServicesRequestEvent;
import com.daltetra.dip.server.notifications.backend.AccessGrantedEvent;
import com.daltetra.dip.server.notifications.backend.AccessRequestEvent;
import com.daltetra.dip.server.notifications.backend.CodeEnvRequestEvent;
import com.daltetra.dip.server.notifications.backend.CodeEnvRequestGrantedEvent;
import com.daltetra.dip.server.notifications.backend.CommitMentionEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionClosedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionMentionEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionReplyEvent;
import com.daltetra.dip.server.notifications.backend.EnableAIServicesApprovedEvent;
import com.daltetra.dip.server.notifications.backend.ExportStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.InstanceAccessRequestEvent;
import com.daltetra.dip.server.notifications.backend.JobStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.MLTaskStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.PluginRequestEvent;
import com.daltetra.dip.server.notifications.backend.PluginRequestGrantedEvent;
import com.daltetra.dip.server.notifications.backend.ProfileUpgradeRequestEvent;
import com.daltetra.dip.server.notifications.backend.TimelineItemEvent;
import com.daltetra.dip.server.notifications.backend.UserChangedEvent;
import com.daltetra.dip.server.notifications.frontend.UIStateChangedEvent;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.PersistentNotificationsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TrackingService;
import com.daltetra.dip.server.services.TrackingService.TrackingSession;
import com.daltetra.dip.server.services.TrackingSessionUtils;
import com.daltetra.dip.server.services.TrackingSessionUtils.ObjectDesc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.UsersService.UserDTOBase;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.annotation.PostConstruct;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PersistentNotificationsNotificationsRouter implements NotificationsRouter {
    @Autowired
    private FlowExecutionService2 flowExecutionService;
    @Autowired
    private InterestsService interestsService;
    @Autowired
    private TrackingService trackingService;
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PubSubService pubSub;
    @Autowired
    private PersistentNotificationsService service;
    @Autowired
    private RequestsService requestsService;
    @Autowired
    private UsersService usersService;

    private static Logger logger = Logger.getLogger("dku.notifications.pnotifications");

    @Override
    @PostConstruct
    public void init() {
        logger.debug("Init persistent notifications service");

        pubSub.subscribe("timeline-item", (TimelineItemEvent tie) -> {
            try {
                // Timeline items about data collections are dropped here, so no user gets a stored
                // notification for them.
                if (tie.item.objectType == ITaggingService.TaggableType.DATA_COLLECTION) {
                    return;
                }
                // The acting user and workspace are passed along with the object, so the service
                // can work out the effective watchers for this event. An empty set stores nothing.
                Set<String> users = interestsService.getEffectiveWatchingUsers_NT(tie.item.objectType, tie.item.projectKey, tie.item.objectId, tie.item.user, tie.item.workspaceKey);
                // One id is built per object and shared by every recipient, so each watcher's
                // notification for this object carries the same key.
                String id = service.getFullyQualifiedDSSObjectId(tie.item.objectType, tie.item.projectKey, tie.item.objectId, tie.item.workspaceKey);
                if (logger.isTraceEnabled()) {
                    logger.trace("Dispatching TIE object=" + id + " interestedUsers=" + StringUtils.join(users, ","));
                }
                for (String user : users) {
                    service.push(user, id, tie, false);
                }
            } catch (Exception e) {
                logger.warn("Failed to store timeline notification", e);
            }
        });

        pubSub.subscribe("export-state-change", (ExportStateChangedEvent esce) -> {
            ExportStatus status = esce.status;
            // Only the terminal states DONE and FAILED produce a notification. Other states return
            // early. The notification goes to the user who started the export and is keyed by the
            // export id.
            if (status.state != JobState.DONE && status.state != JobState.FAILED) return;
            service.push(status.userId, status.exportId, esce, false);
        });

        pubSub.subscribe("ui-state-changed", (UIStateChangedEvent evt) -> {
            try {
                // Acknowledge the object the user is currently viewing
                TrackingService.TrackingSession session = trackingService.getSession(evt.getUserLogin(), evt.getWebSocketSessionId());
                // A session may show a taggable object, described by project, type, id and
                // workspace, or a non-taggable one known only by a plain id. The two checks are
                // independent, so either, both or neither may be acknowledged.
                ObjectDesc desc = TrackingSessionUtils.getTaggableObjectDesc(session);
                if (desc != null) {
                    service.acknowledgeObject(evt.getUserLogin(), desc.projectKey, desc.objectType, desc.objectId, desc.workspaceKey);
                }
                String id = TrackingSessionUtils.getNonTaggableObjectIdOrNull(session);
                if (StringUtils.isNotBlank(id)) {
                    service.acknowledgeObject(evt.getUserLogin(), id);
                }
            } catch (Exception e) {
                logger.error("Failed to create project timeline", e);
            }
        });

        pubSub.subscribe("job-state-change", (JobStateChangedEvent jsce) -> {
            // Only DONE, FAILED and ABORTED continue. Any other state returns before the status is
            // fetched, so running jobs cost no lookup.
            if (jsce.state != JobState.DONE && jsce.state != JobState.FAILED && jsce.state != JobState.ABORTED) return;

            try {
                EnhancedSerializedJobStatus status = flowExecutionService.getStatus_NT(jsce.projectKey, jsce.jobId);

                // addInitiator runs inside a read transaction and fills in the status before the
                // initiator is read from the job definition. The following page checks and the
                // push all depend on that value.
                try (Transaction t = transactionService.beginRead()) {
                    flowExecutionService.addInitiator(status);
                }
                String initiator = status.baseStatus.def.initiator;

                // Do not notify if the initiator is already on the recipe or job page
                if (userIsOnRecipePage(jsce, status, initiator)) return;
                if (userIsOnJobPage(jsce, status, initiator)) return;

                // Only failed or aborted jobs stay unread
                boolean markAsRead = jsce.state != JobState.FAILED && jsce.state != JobState.ABORTED;

                // The notification is keyed by job id. For example, a DONE job gives markAsRead
                // true and is stored already read, while a FAILED or ABORTED job gives false and
                // stays unread.
                service.push(initiator, jsce.jobId, jsce, markAsRead);
            } catch (Exception e) {
                logger.warn("Failed to store job notifications", e);
            }
        });

        pubSub.subscribe("mltask-state-change", (MLTaskStateChangedEvent ce) -> {
            String initiator = ce.initiator;
            // markAsRead is computed for every event, even one that will not be pushed. It is true
            // when the event's user has a session on the models list page for this project and
            // task.
            boolean markAsRead = userIsOnModelsListPage(ce);
            // Only notify once the task has stopped running
            if (!ce.isRunning) {
                service.push(initiator, ce.taskId, ce, markAsRead);
            }
        });

        pubSub.subscribe("user-edited", (UserChangedEvent evt) -> {
            // Deleting a user removes all of that user's stored notifications. Any other user
            // change is ignored.
            if (evt.action == UserChangedEvent.ActionType.DELETED) {
                service.deleteForUser(evt.getUserLogin());
            }
        });

        pubSub.subscribe("commit-mention", (CommitMentionEvent evt) -> {
            // The id joins author, mentioned user, object type, project and object. For example,
            // author u1 mentioning u2 on recipe r in project P gives "u1$u2$RECIPE$P$r". Unlike
            // discussion mentions, no workspace part is ever added.
            String id = evt.author + "$"
                    + evt.mentionedUser + "$"
                    + evt.objectType + "$"
                    + evt.projectKey + "$"
                    + evt.objectId;
            service.push(evt.mentionedUser, id, evt, false);
        });

        pubSub.subscribe("discussion-mention", (DiscussionMentionEvent evt) -> {
            String id = evt.author + "$"
                    + evt.mentionedUser + "$"
                    + evt.objectType + "$"
                    + evt.projectKey + "$"
                    + evt.objectId;
            // The workspace part is added only when the key is not null or blank, so mentions
            // outside a workspace keep the five-part id.
            if (StringUtils.isNotBlank(evt.workspaceKey)) {
                id += "$" + evt.workspaceKey;
            }
            service.push(evt.mentionedUser, id, evt, false);
        });

        pubSub.subscribe("discussion-reply", (DiscussionReplyEvent evt) -> {
            // Only events flagged as a new reply notify watchers. Otherwise the handler does
            // nothing.
            if (evt.newReply) {
                Set<String> users = interestsService.getEffectiveWatchingUsers_NT(evt.objectType, evt.projectKey, evt.objectId, evt.user, evt.workspaceKey);
                // The id starts with the replying user, not the recipient, so every watcher gets
                // the same id for this reply.
                String id = evt.user + "$" + evt.objectType + "$" + evt.projectKey + "$" + evt.objectId;
                if (StringUtils.isNotBlank(evt.workspaceKey)) {
                    id += "$" + evt.workspaceKey;
                }
                for (String user : users) {
                    service.push(user, id, evt, false);
                }
            }
        });

        pubSub.subscribe("discussion-close", (DiscussionClosedEvent evt) -> {
            // Closing a discussion notifies the same watcher set as a new reply and uses the same
            // id layout, but it has no filter: every close event is pushed.
            Set<String> users = interestsService.getEffectiveWatchingUsers_NT(evt.objectType, evt.projectKey, evt.objectId, evt.user, evt.workspaceKey);
            String id = evt.user + "$" + evt.objectType + "$" + evt.projectKey + "$" + evt.objectId;
            if (StringUtils.isNotBlank(evt.workspaceKey)) {
                id += "$" + evt.workspaceKey;
            }
            for (String user : users) {
                service.push(user, id, evt, false);
            }
        });

        pubSub.subscribe("access-request", (AccessRequestEvent evt) -> {
            // The id is built from requester, project and object, plus the workspace when one is
            // set.
            String id = evt.getUserLogin() + "$"
                    + evt.getProjectKey() + "$"
                    + evt.getObjectId();
            if (StringUtils.isNotBlank(evt.getWorkspaceKey())) {
                id += "$" + evt.getWorkspaceKey();
            }
            // Recipients come from RequestsService, using the project key taken from the request
            // itself. Each target gets one notification with the shared id.
            for (String user : requestsService.getRequestTargets_NT(evt.getRequestType(), evt.getObjectType(), evt.getRequest().objectProjectKey)) {
                service.push(user, id, evt, false);
            }
        });

        pubSub.subscribe("plugin-request", (PluginRequestEvent evt) -> {
            String id = evt.getUserLogin() + "$" + evt.getObjectId();

            // Plugin, code-env, instance-access, profile-upgrade and AI-services requests all pass
            // no project key when resolving targets. Plugin request ids omit the object type.
            for (String user : requestsService.getRequestTargets_NT(evt.getRequestType(), evt.getObjectType(), null)) {
                service.push(user, id, evt, false);
            }
        });

        pubSub.subscribe("code-env-request", (CodeEnvRequestEvent evt) -> {
            String id = evt.getUserLogin() + "$" + evt.getObjectType() + "$" + evt.getObjectId();

            for (String user : requestsService.getRequestTargets_NT(evt.getRequestType(), evt.getObjectType(), null)) {
                service.push(user, id, evt, false);
            }
        });

        pubSub.subscribe("instance-access-request", (InstanceAccessRequestEvent evt) -> {
            String id = evt.getUserLogin() + "$" + evt.getObjectType() + "$" + evt.getObjectId();

            for (String user : requestsService.getRequestTargets_NT(evt.getRequestType(), evt.getObjectType(), null)) {
                service.push(user, id, evt, false);
            }
        });

        pubSub.subscribe("profile-upgrade-request", (ProfileUpgradeRequestEvent evt) -> {
            String id = evt.getUserLogin() + "$" + evt.getObjectType() + "$" + evt.getObjectId();

            for (String user : requestsService.getRequestTargets_NT(evt.getRequestType(), evt.getObjectType(), null)) {
                service.push(user, id, evt, false);
            }
        });

        pubSub.subscribe("ai-services-request", (AIServicesRequestEvent evt) -> {
            // This id has no object id, so all of one user's AI-services requests share a single
            // notification id.
            String id = evt.getUserLogin() + "$" + evt.getObjectType();

            for (String user : requestsService.getRequestTargets_NT(evt.getRequestType(), evt.getObjectType(), null)) {
                service.push(user, id, evt, false);
            }
        });

        pubSub.subscribe("access-granted", (AccessGrantedEvent evt) -> {
            String id = evt.getUserLogin() + "$"
                    + evt.getProjectKey() + "$"
                    + evt.getObjectId();
            if (StringUtils.isNotBlank(evt.getWorkspaceKey())) {
                id += "$" + evt.getWorkspaceKey();
            }
            // The grant is sent back to the requesting user, with an id in the same layout as the
            // matching access request.
            service.push(evt.getUserLogin(), id, evt, false);
        });


        pubSub.subscribe("plugin-request-granted", (PluginRequestGrantedEvent evt) -> {
            UserDTOBase user;
            // The user is looked up in a read transaction that closes before the push. A missing
            // user gives null, which skips the notification.
            try (Transaction tx = transactionService.beginRead()) {
                user = usersService.getUserOrNull_NoLeak(evt.getUserLogin());
            }
            // if the user has been deleted or disabled, the notification is not needed
            if (user != null && user.enabled) {
                String id = evt.getUserLogin() + "$"
                        + evt.getObjectType() + "$"
                        + evt.getObjectId();
                service.push(evt.getUserLogin(), id, evt, false);
            }
        });

        pubSub.subscribe("code-env-request-granted", (CodeEnvRequestGrantedEvent evt) -> {
            String id = evt.getUserLogin() + "$"
                    + evt.getObjectType() + "$"
                    + evt.getObjectId();
            // Unlike the plugin grant, no user lookup is done here, so the push happens whatever
            // state the user is in.
            service.push(evt.getUserLogin(), id, evt, false);
        });

        pubSub.subscribe("enable-ai-services-approved", (EnableAIServicesApprovedEvent evt) -> {
            String id = evt.getUserLogin() + "$"
                    + evt.getObjectType();
            service.push(evt.getUserLogin(), id, evt, false);
        });

        logger.debug("Done init persistent notifications service");
    }

    /**
     * Applies only to jobs triggered from a recipe. It takes the recipe name from the first
     * activity in the status's activity map and checks whether any of the user's tracking sessions
     * is on that recipe's page in the job's project. An empty activity map gives false.
     */
    private boolean userIsOnRecipePage(JobStateChangedEvent jsce, EnhancedSerializedJobStatus status, String userName) {
        if (JobDef.JobTriggerType.RECIPE != jsce.triggeredFrom) return false;
        Iterator<SerializedJobActivityStatus> it = status.baseStatus.activities.values().iterator();
        if (it.hasNext()) {
            SerializedJobActivityStatus a = it.next();
            String recipeName = a.recipeName;
            String projectKey = jsce.projectKey;
            for (TrackingSession session : trackingService.listSessions()) {
                // login.equals(userName) is false when userName is null, so an initiator that
                // cannot be resolved is never treated as on the page.
                if (session.getUser().login.equals(userName)) {
                    if (TrackingSessionUtils.isOnObjectPage(session, TaggableType.RECIPE, projectKey, recipeName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when any tracking session of the user is on the page whose fully qualified id is this
     * job id.
     */
    private boolean userIsOnJobPage(JobStateChangedEvent jsce, EnhancedSerializedJobStatus status, String userName) {
        for (TrackingSession session : trackingService.listSessions()) {
            if (session.getUser().login.equals(userName)) {
                if (TrackingSessionUtils.isOnFQObjectPage(session, jsce.jobId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches on the event's own user login, not on its initiator field. It returns true for the
     * first session of that user showing the models list of this project and task.
     */
    private boolean userIsOnModelsListPage(MLTaskStateChangedEvent ce) {
        for (TrackingSession session : trackingService.listSessions()) {
            if (session.getUser().login.equals(ce.getUserLogin())) {
                if (TrackingSessionUtils.isOnModelsListPage(session, ce.projectKey, ce.taskId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
