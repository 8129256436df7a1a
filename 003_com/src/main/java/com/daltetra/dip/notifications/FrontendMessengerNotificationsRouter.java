/*
 * Pushes backend pub/sub events to browser clients through the WebSocket controller, choosing the
 * recipients separately for each event type. init subscribes one handler per topic. A handler may
 * drop the event, fill in display names or other details inside a read transaction, and then
 * broadcast it to one user, a chosen set of users, the users of a project or workspace, or every
 * connected client. The global and per-user notification settings are cached in fields. They are
 * loaded at the start of init and reloaded whenever a settings-change event arrives, and the
 * handlers read only these caches. Job, ML task, scenario and continuous-activity events all go
 * through handleTaskEvent, which chooses recipients from the cached project dispatch policy.
 */
package com.daltetra.dip.notifications;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.plugins.PluginStoreService;
import com.daltetra.dip.requestcenter.RequestsService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.controllers.WebSocketController;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.AIServicesRequestEvent;
import com.daltetra.dip.server.notifications.backend.AccessGrantedEvent;
import com.daltetra.dip.server.notifications.backend.AccessRequestEvent;
import com.daltetra.dip.server.notifications.backend.ActivityDoneEvent;
import com.daltetra.dip.server.notifications.backend.ActivityStartedEvent;
import com.daltetra.dip.server.notifications.backend.AdminMessageBannerChangedEvent;
import com.daltetra.dip.server.notifications.backend.CodeEnvRequestEvent;
import com.daltetra.dip.server.notifications.backend.CodeEnvRequestGrantedEvent;
import com.daltetra.dip.server.notifications.backend.CommitMentionEvent;
import com.daltetra.dip.server.notifications.backend.ContinuousActivityStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionAckEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionClosedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionDeletedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionMentionEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionReplyEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionUpdateEvent;
import com.daltetra.dip.server.notifications.backend.EnableAIServicesApprovedEvent;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.notifications.backend.InstanceAccessRequestEvent;
import com.daltetra.dip.server.notifications.backend.InterestChangedEvent;
import com.daltetra.dip.server.notifications.backend.JobStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.JobStatusUpdatedEvent;
import com.daltetra.dip.server.notifications.backend.MLTaskStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.PendingRequestsUpdatedEvent;
import com.daltetra.dip.server.notifications.backend.PluginChangedEvent;
import com.daltetra.dip.server.notifications.backend.PluginRequestEvent;
import com.daltetra.dip.server.notifications.backend.PluginRequestGrantedEvent;
import com.daltetra.dip.server.notifications.backend.ProfileUpgradeApprovedEvent;
import com.daltetra.dip.server.notifications.backend.ProfileUpgradeRequestEvent;
import com.daltetra.dip.server.notifications.backend.ProjectEvent;
import com.daltetra.dip.server.notifications.backend.ScenarioRunFailedCheckLogsEvent;
import com.daltetra.dip.server.notifications.backend.ScenarioStateChangeEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TimelineItemEvent;
import com.daltetra.dip.server.notifications.backend.UserEvent;
import com.daltetra.dip.server.notifications.backend.UserSettingsChangedEvent;
import com.daltetra.dip.server.notifications.backend.UsersEvent;
import com.daltetra.dip.server.notifications.frontend.JobStatusUpdatedLightEvent;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TrackingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring creates this router as a bean. Its only mutable state is the three cached settings
 * fields, which init fills and the settings-change subscriptions replace.
 */
@Service
public class FrontendMessengerNotificationsRouter implements NotificationsRouter {

    /**
     * pubSub supplies every incoming event. The other services are used only to look up recipients
     * or to add details to an event before it is broadcast.
     */
    @Autowired private PubSubService pubSub;
    @Autowired private InterestsService interestsService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private EnrichmentService enrichmentService;
    @Autowired private UserSettingsService userSettingsService;
    @Autowired private UsersService usersService;
    @Autowired private TrackingService trackingService;
    @Autowired private RequestsService requestsService;
    @Autowired private PluginStoreService pluginsStoreService;

    /**
     * Global policy for login and logout notifications; only the ALL value lets those events
     * through. If the first settings read fails, this stays null, and login and logout events are
     * then never forwarded.
     */
    private GeneralSettingsDAO.NotificationsSettings.GlobalDispatchPolicy logInAndOutDispatchPolicy;
    /**
     * Policy read by handleTaskEvent. If it is null because the settings read failed, the switch
     * there throws, the exception is caught and logged, and the task event is not sent.
     */
    private GeneralSettingsDAO.NotificationsSettings.ProjectDispatchPolicy taskStartAndStopDispatchPolicy;
    /**
     * Settings keyed by user login. Each reload assigns a new map to this field instead of
     * changing the old one, so users missing from the latest read simply disappear from it.
     */
    private Map<String, UserSettingsService.UserSettings> userSettings;

    private static final Logger logger = Logger.getLogger("dku.notifications.frontend");

    /**
     * Reads the DAO directly inside its own read transaction and copies the two dispatch policies
     * into the cached fields.
     */
    private void readGeneralSettings() {
        // Don't use service, which needs security context etc.
        try (Transaction t = transactionService.beginRead()) {
            final GeneralSettingsDAO.GeneralSettings settings = generalSettingsDAO.read();
            logInAndOutDispatchPolicy = settings.notifications.notifyOnUserConnection;
            taskStartAndStopDispatchPolicy = settings.notifications.notifyOnTaskStartAndStop;
        } catch (IOException e1) {
            // After a failed read both policy fields keep their previous values, which are null if
            // this happens on the first call from init.
            logger.error("Failed to read settings", e1);
        }
    }

    /**
     * Loads the settings of every user in one call, inside a read transaction.
     */
    private void readUserSettings() {
        try (Transaction t = transactionService.beginRead()) {
            this.userSettings = userSettingsService.getForAllUsers();
        } catch (IOException e1) {
            logger.error("Failed to read user settings", e1);
            // Falling back to an empty map keeps later lookups from hitting a null map. Until the
            // next successful reload, no one receives login or logout notices, and every other
            // user gets the default frontend settings.
            this.userSettings = new HashMap<>();
        }
    }

    /**
     * Returns the cached frontend settings for this login. A new default settings object is
     * returned if the login has no entry or if the entry's frontendNotifications is null, because
     * Optional.map turns a null result into an empty Optional.
     */
    private UserSettingsService.FrontendNotificationsSettings getUserFrontendNotificationSettings(PublicUser user) {
        return Optional.ofNullable(this.userSettings.get(user.login)).map((UserSettingsService.UserSettings userSettings1) -> {
            return userSettings1.frontendNotifications;
        }).orElseGet(UserSettingsService.FrontendNotificationsSettings::new);
    }

    /**
     * The settings caches are filled before any subscription that reads them is registered, so
     * handlers start with loaded settings, or with the fallbacks described above.
     */
    @Override
    public void init() {
        // The controller singleton is fetched once here, and every handler lambda below captures
        // it.
        WebSocketController wsController = WebSocketController.getInstance();

        readGeneralSettings();
        // This is one of two subscriptions to general-settings-changed. This one reloads the
        // cached policies, and the later one compares the alert banners.
        pubSub.subscribe("general-settings-changed", (GeneralSettingsChangedEvent evt) -> {
            readGeneralSettings();
        });

        readUserSettings();
        // Any user's settings change reloads the whole map for all users.
        pubSub.subscribe("user-settings-changed", (UserSettingsChangedEvent evt) -> {
            readUserSettings();
        });

        // One listener object serves both the login and logout topics. Recipients are the users
        // whose loginLogout setting is on, minus the user who logged in or out. For example, with
        // alice and bob on and carol off, a login by bob is sent only to alice.
        DSSEventListener<UserEvent> logInAndOutListener = evt -> {
            if (logInAndOutDispatchPolicy != GeneralSettingsDAO.NotificationsSettings.GlobalDispatchPolicy.ALL) {
                return;
            }
            // Only logins present in the cached map can be chosen here, so a user with no settings
            // entry never gets these notices.
            final Set<String> notifiedUsers = userSettings.entrySet().stream() //
                    .filter(entry -> entry.getValue().frontendNotifications.loginLogout) //
                    .map(Map.Entry::getKey).collect(Collectors.toSet());
            notifiedUsers.remove(evt.getUserLogin()); // Don't notify the user about their own login or logout
            try {
                wsController.broadcastToUsers(evt, notifiedUsers);
            } catch (Exception e) {
                // Never interrupt the flow
                logger.info("Failed to broadcast login event", e);
            }
        };
        pubSub.subscribe("login", logInAndOutListener);
        pubSub.subscribe("logout", logInAndOutListener);

        // Only star events are forwarded. Recipients are the users the tracking service reports on
        // the project, minus the user who added the star and anyone whose watchStar setting is
        // off.
        pubSub.subscribe("interest-added", (InterestChangedEvent evt) -> {
            if (!evt.star) {
                return;
            }

            Set<PublicUser> users = trackingService.getUsersOnProject(evt.projectKey);
            Set<String> filteredUsers = new HashSet<>();
            for (PublicUser user : users) {
                // evt.getUserLogin() marked the project with a star, notification is useless, filter it out
                // Also filter out for the other users who disabled the watchStar notification
                if (!user.login.equals(evt.getUserLogin()) && getUserFrontendNotificationSettings(user).watchStar) {
                    filteredUsers.add(user.login);
                }
            }
            // The filtered login set is passed together with the project key, and the controller
            // broadcasts to those users on that project.
            wsController.broadcastToUsersOnProject(evt, evt.projectKey, filteredUsers);
        });

        // Forward user-targeted events to front clients
        DSSEventListener<UserEvent> toUser = evt -> {
            logger.info("dispatch " + evt.getName());
            wsController.broadcastToUser(evt, evt.getUserLogin());
        };
        pubSub.subscribe("export-state-change", toUser);
        pubSub.subscribe("discussions-unread-full-ids-changed", toUser);

        // Only events with isRunning false are dispatched, so the start of an ML task produces no
        // frontend message.
        pubSub.subscribe("mltask-state-change", (MLTaskStateChangedEvent evt) -> {
            if (!evt.isRunning) {
                handleTaskEvent(evt, wsController);
            }
        });

        // Jobs that are not yet started, are waiting for confirmation or are paused are dropped.
        // Every other state continues to enrichment and dispatch.
        pubSub.subscribe("job-state-change", (JobStateChangedEvent evt) -> {
            switch (evt.state) {
                case NOT_STARTED:
                case WAITING_CONFIRMATION:
                case PAUSED:
                    return;
            }

            // compute the initiator's displayName in the backend
            if (StringUtils.isNotBlank(evt.initiator)) {
                // The initiator's display name is read inside a read transaction. An unknown login
                // leaves the field unset, and a failure only logs a warning, so the event is
                // dispatched either way.
                try (Transaction t = transactionService.beginRead()) {
                    PublicUser user = usersService.getPublicUser(evt.initiator);
                    if (user != null) {
                        evt.initiatorDisplayName = user.displayName;
                    }
                }
                catch (Exception e) {
                    logger.warn("Failed to enrich job-state-changed event with initiator's displayName. "
                            + ExceptionUtils.getMessageWithCauses(e));
                    // If enrichment fails, we just don't set the displayName, it's not big deal.
                }
            }

            handleTaskEvent(evt, wsController);
        });

        pubSub.subscribe("job-status-updated", (JobStatusUpdatedEvent evt) -> {
            // The event is first converted with fromJobStatusUpdatedEvent, and the converted light
            // event, not the original, is what clients receive.
            handleTaskEvent(JobStatusUpdatedLightEvent.fromJobStatusUpdatedEvent(evt), wsController);
        });

        pubSub.subscribe("job-activity-started", (ActivityStartedEvent evt) -> {
            handleTaskEvent(evt, wsController);
        });

        pubSub.subscribe("job-activity-done", (ActivityDoneEvent evt) -> {
            handleTaskEvent(evt, wsController);
        });

        // Same initiator enrichment as for job state changes, but every state is dispatched.
        pubSub.subscribe("continuous-activity-state-change", (ContinuousActivityStateChangedEvent evt) -> {
            if (StringUtils.isNotBlank(evt.initiator)) {
                try (Transaction t = transactionService.beginRead()) {
                    PublicUser user = usersService.getPublicUser(evt.initiator);
                    if (user != null) {
                        evt.initiatorDisplayName = user.displayName;
                    }
                }
                catch (Exception e) {
                    logger.warn("Failed to enrich job-state-changed event with initiator's displayName. "
                            + ExceptionUtils.getMessageWithCauses(e));
                    // If enrichment fails, we just don't set the displayName, it's not big deal.
                }
            }
            handleTaskEvent(evt, wsController);
        });

        // Only the NOT_STARTED state is dropped here; every other scenario state is dispatched.
        pubSub.subscribe("scenario-state-change", (ScenarioStateChangeEvent evt) -> {
            switch (evt.state) {
                case NOT_STARTED:
                    return;
            }
            handleTaskEvent(evt, wsController);
        });

        pubSub.subscribe("scenario-run-failed-check-logs", (ScenarioRunFailedCheckLogsEvent evt) -> {
            handleTaskEvent(evt, wsController);
        });

        // Sends project timeline items to users on the project, filtered by each user's frontend
        // settings.
        DSSEventListener<TimelineItemEvent> timelineEventListener = evt -> {
            // drop "empty" EDIT_COLLABORATIVE_METADATA
            if (evt.item.action == TaggableObjectChangedEvent.ActionType.EDIT_COLLABORATIVE_METADATA && JsonUtils.getArrayDefault(evt.item.details, "doneTasks").getAsJsonArray().isEmpty()) {
                return;
            }

            String initiator = evt.getUserLogin();
            Set<String> users = new HashSet<>();
            // The set of watching users is computed once, before the loop, and then checked for
            // each user on the project.
            Set<String> watchingUsers = interestsService.getEffectiveWatchingUsers_NT(evt.item.objectType, evt.item.projectKey, evt.item.objectId, evt.item.user, evt.item.workspaceKey);
            for (PublicUser user: trackingService.getUsersOnProject(evt.getProjectKey())) {
                // Skip the initiator of the edit
                if (user.login.equals(initiator)) {
                    continue;
                }
                UserSettingsService.FrontendNotificationsSettings fnSettings = getUserFrontendNotificationSettings(user);
                // A user is added if any one clause holds. For example, for a creation item with
                // u1 having objectOnProjectCreatedDeleted on and u2 having only
                // watchedObjectsEditions on but not watching the object, the recipients are {u1}.
                // For a collaborative metadata edit, every user except the initiator is added.
                if ( //
                    // always notify for collaborative metadata edits
                    evt.item.action == TaggableObjectChangedEvent.ActionType.EDIT_COLLABORATIVE_METADATA //
                        // If setting is enabled, add a frontend notification when an object the user watches is edited
                        || (fnSettings.watchedObjectsEditions && watchingUsers.contains(user.login)) //
                        // If setting is enabled, add a frontend notification when an object is created or delete
                        || (fnSettings.objectOnProjectCreatedDeleted && (evt.item.action.isCreation() || evt.item.action.isDeletion())) //
                        // If setting is enabled, add a frontend notification when any object is edited
                        || fnSettings.anyObjectOnProjectEdited) {
                    users.add(user.login);
                }
            }
            // Returning here, before enrichment, means no read transaction is opened when nobody
            // would receive the item.
            if (users.isEmpty()) {
                return;
            }

            // Add details otherwise missing to the event
            try (Transaction t = transactionService.beginRead()) {
                // The timeline item is enriched in place inside a read transaction. If enrichment
                // fails, the error is logged and the item is broadcast without the extra details.
                enrichmentService.enrich(evt.item);
            } catch (Exception e) {
                // Never interrupt the flow
                logger.info("Error when preprocessing timeline event", e);
            }

            // The guard avoids serializing the event and the recipient set to JSON when debug
            // logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Sending frontend timeline event " + JSON.log(evt) + " to " + JSON.log(users));
            }

            wsController.broadcastToUsers(evt, users);
        };
        pubSub.subscribe("timeline-item", timelineEventListener);

        // Enrichment exceptions are not caught here. A failure leaves this handler before the
        // broadcast, so the mentioned user receives nothing.
        pubSub.subscribe("discussion-mention", (DiscussionMentionEvent evt) -> {
            // Add details otherwise missing to the event
            try (Transaction t = transactionService.beginRead()) {
                enrichmentService.enrich(evt);
            }
            wsController.broadcastToUser(evt, evt.getUserLogin());
        });

        // Commit mentions are forwarded to the mentioned user without enrichment.
        pubSub.subscribe("commit-mention", (CommitMentionEvent evt) -> {
            wsController.broadcastToUser(evt, evt.getUserLogin());
        });

        // The ack, update, delete and close handlers follow the same pattern. Each enriches the
        // event in a read transaction and then broadcasts it using both the project key and the
        // workspace key the event carries.
        pubSub.subscribe("discussion-ack", (DiscussionAckEvent evt) -> {
            logger.info("Send discussion ack to front {projectKey: " + evt.projectKey + ", discussion: " + evt.discussionId + "}");

            // Add details otherwise missing to the event
            try (Transaction t = transactionService.beginRead()) {
                enrichmentService.enrich(evt);
            }
            wsController.broadcastToProjectOrWorkspaceUsers(evt, evt.getProjectKey(), evt.getWorkspaceKey());
        });

        pubSub.subscribe("discussion-reply", (DiscussionReplyEvent evt) -> {
            // Add details otherwise missing to the event
            try (Transaction t = transactionService.beginRead()) {
                enrichmentService.enrich(evt);
                // Mentions are taken from the reply text inside the same transaction as the
                // enrichment, so clients receive the mentioned users together with the reply.
                evt.mentionedUsers = usersService.getMentions(evt.text);
            }
            wsController.broadcastToProjectOrWorkspaceUsers(evt, evt.getProjectKey(), evt.getWorkspaceKey());
        });

        pubSub.subscribe("discussion-update", (DiscussionUpdateEvent evt) -> {
            logger.info("Send discussion update to front {projectKey: " + evt.projectKey + ", discussion: " + evt.discussionId + "}");

            // Add details otherwise missing to the event
            try (Transaction t = transactionService.beginRead()) {
                enrichmentService.enrich(evt);
            }
            wsController.broadcastToProjectOrWorkspaceUsers(evt, evt.getProjectKey(), evt.getWorkspaceKey());
        });

        pubSub.subscribe("discussion-delete", (DiscussionDeletedEvent evt) -> {
            logger.info("Send discussion deleted to front {projectKey: " + evt.projectKey + ", discussion: " + evt.discussionId + "}");

            // Add details otherwise missing to the event
            try (Transaction t = transactionService.beginRead()) {
                enrichmentService.enrich(evt);
            }
            wsController.broadcastToProjectOrWorkspaceUsers(evt, evt.getProjectKey(), evt.getWorkspaceKey());
        });

        pubSub.subscribe("discussion-close", (DiscussionClosedEvent evt) -> {
            logger.info("Send discussion closed to front {projectKey: " + evt.projectKey + ", discussion: " + evt.discussionId + "}");

            // Add details otherwise missing to the event
            try (Transaction t = transactionService.beginRead()) {
                enrichmentService.enrich(evt);
            }
            wsController.broadcastToProjectOrWorkspaceUsers(evt, evt.getProjectKey(), evt.getWorkspaceKey());
        });

        // The event is enriched first. The controller then broadcasts it to the logins that
        // requestsService returns for the request type, the object type and the request's project
        // key.
        pubSub.subscribe("access-request", (AccessRequestEvent evt) -> {
            logger.info("Send access request to {projectKey: " + evt.getProjectKey() + "}");
            try (Transaction ignored = transactionService.beginRead()) {
                enrichmentService.enrich(evt);
            }
            List<String> targetUsers = requestsService.getRequestTargets_NT(evt.getRequestType(), evt.getObjectType(), evt.getRequest().objectProjectKey, true);
            wsController.broadcastToUsers(evt, targetUsers);
        });

        // Instance-level requests have no project, so the target lookup gets null in place of a
        // project key. The requester's display name is added to the details only if that user is
        // found.
        pubSub.subscribe("instance-access-request", (InstanceAccessRequestEvent evt) -> {
            PublicUser pu = usersService.getPublicUser(evt.getUserLogin());
            if (pu != null) {
                evt.getDetails().addProperty("userDisplayName", pu.displayName);
            }
            List<String> targetUsers = requestsService.getRequestTargets_NT(evt.getRequestType(), evt.getObjectType(), null);
            wsController.broadcastToUsers(evt, targetUsers);
        });

        pubSub.subscribe("profile-upgrade-request", (ProfileUpgradeRequestEvent evt) -> {
            PublicUser pu = usersService.getPublicUser(evt.getUserLogin());
            if (pu != null) {
                evt.getDetails().addProperty("userDisplayName", pu.displayName);
            }
            List<String> targetUsers = requestsService.getRequestTargets_NT(evt.getRequestType(), evt.getObjectType(), null);
            wsController.broadcastToUsers(evt, targetUsers);
        });

        // Unlike the other request handlers, this one stores the requester's name under the
        // authorDisplayName property instead of userDisplayName.
        pubSub.subscribe("ai-services-request", (AIServicesRequestEvent evt) -> {
            PublicUser pu = usersService.getPublicUser(evt.getUserLogin());
            if (pu != null) {
                evt.getDetails().addProperty("authorDisplayName", pu.displayName);
            }
            List<String> targetUsers = requestsService.getRequestTargets_NT(evt.getRequestType(), evt.getObjectType(), null);
            wsController.broadcastToUsers(evt, targetUsers);
        });

        pubSub.subscribe("plugin-request", (PluginRequestEvent evt) -> {
            logger.info("Send plugin request for {plugin: " + evt.getObjectId() + "}");
            PublicUser pu = usersService.getPublicUser(evt.getUserLogin());
            if (pu != null) {
                evt.getDetails().addProperty("userDisplayName", pu.displayName);
            }
            // A plugin found in the store adds its label as objectDisplayName. If the plugin is
            // not found, the property is left out and the request is still broadcast.
            pluginsStoreService.getStorePluginDesc(evt.getObjectId()).ifPresent(storePlugin -> {
                evt.getDetails().addProperty("objectDisplayName", storePlugin.meta.label);
            });
            List<String> targetUsers = requestsService.getRequestTargets_NT(evt.getRequestType(), evt.getObjectType(), null);
            wsController.broadcastToUsers(evt, targetUsers);
        });

        // Code environment requests carry only the requester's display name; no object display
        // name is added.
        pubSub.subscribe("code-env-request", (CodeEnvRequestEvent evt) -> {
            logger.info("Send code env request for {code env: " + evt.getObjectId() + "}");
            PublicUser pu = usersService.getPublicUser(evt.getUserLogin());
            if (pu != null) {
                evt.getDetails().addProperty("userDisplayName", pu.displayName);
            }
            wsController.broadcastToUsers(evt, requestsService.getRequestTargets_NT(evt.getRequestType(), evt.getObjectType(), null));
        });

        pubSub.subscribe("plugin-request-granted", (PluginRequestGrantedEvent evt) -> {
            logger.info("Send plugin granted for {plugin: " + evt.getObjectId() + "}");
            PublicUser pu = usersService.getPublicUser(evt.getUserLogin());
            if (pu != null) {
                evt.getDetails().addProperty("userDisplayName", pu.displayName);
            }
            pluginsStoreService.getStorePluginDesc(evt.getObjectId()).ifPresent(storePlugin -> {
                evt.getDetails().addProperty("objectDisplayName", storePlugin.meta.label);
            });

            // The grant is sent only if the requesting account still exists and is enabled. The
            // account is read inside its own read transaction.
            final UsersService.UserDTOBase user;
            try (Transaction tx = transactionService.beginRead()) {
                user = usersService.getUserOrNull_NoLeak(evt.getUserLogin());
            }
            if (user != null && user.enabled) {
                wsController.broadcastToUser(evt, evt.getUserLogin());
            }
        });

        // objectDisplayName is set only inside the null check. For an unknown login, neither name
        // is added, but the event is still sent to that login.
        pubSub.subscribe("code-env-request-granted", (CodeEnvRequestGrantedEvent evt) -> {
            logger.info("Send code env granted for {code env: " + evt.getObjectId() + "}");
            PublicUser pu = usersService.getPublicUser(evt.getUserLogin());
            if (pu != null) {
                evt.getDetails().addProperty("userDisplayName", pu.displayName);
                evt.getDetails().addProperty("objectDisplayName", evt.getTargetName());
            }
            wsController.broadcastToUser(evt, evt.getUserLogin());
        });

        pubSub.subscribe("enable-ai-services-approved", (EnableAIServicesApprovedEvent evt) -> {
            logger.info("Send AI Services approved event");
            wsController.broadcastToUser(evt, evt.getUserLogin());
        });

        // The requester's display name is added when the user is found, and the event then goes
        // only to that requester.
        pubSub.subscribe("profile-upgrade-approved", (ProfileUpgradeApprovedEvent evt) -> {
            PublicUser pu = usersService.getPublicUser(evt.getUserLogin());
            if (pu != null) {
                evt.getDetails().addProperty("userDisplayName", pu.displayName);
            }
            wsController.broadcastToUser(evt, evt.getUserLogin());
        });

        // The event is enriched in a read transaction and sent only to the user it names.
        pubSub.subscribe("access-granted", (AccessGrantedEvent evt) -> {
            logger.info("Send access granted to {projectKey: " + evt.getProjectKey() + "}");
            try (Transaction ignored = transactionService.beginRead()) {
                enrichmentService.enrich(evt);
            }
            wsController.broadcastToUser(evt, evt.getUserLogin());
        });

        // Pending-request updates go straight to the user they name, with no enrichment.
        pubSub.subscribe("update-pending-requests", (PendingRequestsUpdatedEvent evt) -> {
            wsController.broadcastToUser(evt, evt.getUserLogin());
        });

        // Only the INSTALLED action is broadcast. Passing an empty exclusion set to
        // broadcastToAllButUsers sends it to every connected client.
        pubSub.subscribe("plugin-changed", (PluginChangedEvent evt) -> {
            if (evt.action == PluginChangedEvent.ActionType.INSTALLED) {
                try {
                    wsController.broadcastToAllButUsers(evt, Collections.emptySet());
                } catch (Exception e) {
                    // Never interrupt the flow
                    logger.info("Failed to broadcast plugin change event", e);
                }
            }
        });

        // The old and new alert banners are compared with JSON equality. Only a difference creates
        // an AdminMessageBannerChangedEvent carrying the new banner, which is sent to every
        // connected client.
        pubSub.subscribe("general-settings-changed", (GeneralSettingsChangedEvent evt) -> {
            if (!JSON.jsonEquals(evt.previousSettings.personalHomePages.alertBanner, evt.newSettings.personalHomePages.alertBanner)) {
                logger.info("Alert Banner setting changed, sending message to connected frontends");
                AdminMessageBannerChangedEvent adminMessageBannerChangedEvent = new AdminMessageBannerChangedEvent(evt.newSettings.personalHomePages.alertBanner);
                try {
                    wsController.broadcastToAllButUsers(adminMessageBannerChangedEvent, Collections.emptySet());
                } catch (Exception e) {
                    // Never interrupt the flow
                    logger.info("Failed to broadcast Alert banner setting change event", e);
                }
            }
        });
    }

    /**
     * Sends a task event to the recipients that the cached project dispatch policy selects. Every
     * exception is caught and logged, so a failed broadcast never reaches the pubSub caller.
     */
    private void handleTaskEvent(ProjectEvent evt, WebSocketController wsController) {
        try {
            // The field is read once into a local variable, so the whole switch works on one value
            // even if a reload assigns a new policy meanwhile.
            GeneralSettingsDAO.NotificationsSettings.ProjectDispatchPolicy policy = taskStartAndStopDispatchPolicy;
            switch (policy) {
                case ALL_WITH_ACCESS_TO_PROJECT:
                    // ALL_WITH_ACCESS_TO_PROJECT broadcasts to the project's users, while
                    // ALL_BROWSING_PROJECT uses the controller's all-on-project broadcast instead.
                    wsController.broadcastToProjectUsers(evt, evt.getProjectKey());
                    break;
                case ALL_BROWSING_PROJECT:
                    wsController.broadcastToAllOnProject(evt, evt.getProjectKey());
                    break;
                case INITIATOR:
                    // A UsersEvent is sent separately to each of its logins. Any other event is
                    // cast to UserEvent, and an event that is neither throws a ClassCastException,
                    // which the catch below logs.
                    if (evt instanceof UsersEvent) {
                        for (String userLogin : ((UsersEvent) evt).getUsersLogin()) {
                            wsController.broadcastToUser(evt, userLogin);
                        }
                    } else {
                        wsController.broadcastToUser(evt, ((UserEvent) evt).getUserLogin());
                    }
                    break;
                // Any policy value not listed above sends nothing.
                default:
                    break;
            }
        } catch (Exception e) {
            // Never interrupt the flow
            logger.info("Failed to broadcast event", e);
        }
    }

}
