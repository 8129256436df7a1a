/*
 * Routes server pub/sub events into per-user offline notification queues held by
 * UserOfflineQueueService. init loads a cached map of user settings, then subscribes one listener
 * per topic. Timeline, job, export and ML task listeners first check the initiator's offlineQueue
 * enabled flag from that cache, then filter out uninteresting states and push the event. Mention
 * events are pushed straight to the mentioned user with no settings check. A login flushes that
 * user's queue, a user deletion deletes it, and settings or user changes reload the whole cache.
 */
package com.daltetra.dip.notifications;

import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.export.ExportStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.CommitMentionEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionMentionEvent;
import com.daltetra.dip.server.notifications.backend.ExportStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.JobStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.LoginEvent;
import com.daltetra.dip.server.notifications.backend.MLTaskStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.TimelineItemEvent;
import com.daltetra.dip.server.notifications.backend.UserChangedEvent;
import com.daltetra.dip.server.notifications.backend.UserSettingsChangedEvent;
import com.daltetra.dip.server.notifications.offlinequeues.UserOfflineQueueService;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TrackingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserOfflineQueueNotificationsRouter implements NotificationsRouter {

	@Autowired private PubSubService pubSub;
	@Autowired private FlowExecutionService2 statusService;
	@Autowired private InterestsService interestsService;
    @Autowired private TransactionService transactionService;
	@Autowired private TrackingService trackingService;
	@Autowired private UserOfflineQueueService service;
	@Autowired private AuthCtxCreationService authCtxCreationService;
	
	@Autowired private UserSettingsService userSettingsService;
	
	/**
	 * Settings cache shared by all listeners, replaced as a whole on each reload and never changed
	 * in place; getUserSettings is its only reader.
	 */
	private Map<String, UserSettingsService.UserSettings> userSettings;
	
	/**
	 * Reads every user's settings inside a read transaction. On IOException the cache becomes an
	 * empty map rather than staying stale, so every lookup then falls back to default settings.
	 */
	private void readUserSettings() {
        try (Transaction t = transactionService.beginRead()) {
            this.userSettings = userSettingsService.getForAllUsers();
		} catch (IOException e1) {
			logger.error("Failed to read user settings", e1);	
			userSettings = new HashMap<String, UserSettingsService.UserSettings>();		
		}
	}
	
	/**
	 * Returns the offlineQueue part of the cached settings. A user with no cached entry gets a
	 * freshly built default EmailNotificationsSettings, so callers never see null.
	 */
	private UserSettingsService.EmailNotificationsSettings getUserSettings(String user) {
		if (userSettings.get(user) != null) {
			return userSettings.get(user).offlineQueue;
		} else {
			return new UserSettingsService.EmailNotificationsSettings();
		}
	}
	
	@Override
	@PostConstruct
	public void init() {
		logger.debug("Init offline queues router");
		
		// Loads the cache before any listener is subscribed, so no listener can read the field
		// before it is set.
		readUserSettings();
		
		pubSub.subscribe("user-settings-changed", new DSSEventListener<UserSettingsChangedEvent>() {
			@Override
			public void on(UserSettingsChangedEvent evt) {
				readUserSettings();
			}
		});
		
		pubSub.subscribe("user-edited", new DSSEventListener<UserChangedEvent>() {
			@Override
			public void on(UserChangedEvent evt) {
				// The deleted user's queue is removed before the cache is reloaded; any other user
				// change only triggers the reload.
				if(evt.action == UserChangedEvent.ActionType.DELETED){
					service.deleteForUser(evt.getUserLogin());
				}
				readUserSettings();
			}
		});
		
		pubSub.subscribe("login", new DSSEventListener<LoginEvent>() {
			@Override
			public void on(LoginEvent evt) {
				// On login the user's queued notifications are flushed.
				service.flush(evt.getUserLogin());
			}
		});
		
		DSSEventListener<TimelineItemEvent> timelineEventListener = new DSSEventListener<TimelineItemEvent>() {
			@Override
			public void on(TimelineItemEvent evt) {
				String initiator = evt.getUserLogin();
				if (!getUserSettings(initiator).enabled) {
					if (logger.isTraceEnabled()) {
						logger.trace("UOQ disabled, ignoring TimelineItemEvent for " + initiator);
					}
					return;
				}
				// Logins of users who currently have a connection, used below to skip anyone who
				// can be notified live.
				Set<String> connectedUsers = trackingService.getConnectedUsers().stream().map(u -> u.login).collect(Collectors.toSet());
				Set<String> interestedUsers = interestsService.getEffectiveWatchingUsers_NT(
						evt.item.objectType, evt.item.projectKey, evt.item.objectId,
						initiator, evt.item.workspaceKey);

				// Only watching users who are not connected get the event queued. For example,
				// watchers {a, b} with connected {a} push only to b.
				for (String user : interestedUsers) {
					if (!connectedUsers.contains(user)) {
						service.push(user, evt);
					}
				}
			}
		};
		pubSub.subscribe("timeline-item", timelineEventListener);		
		
		// Mentions skip both the enabled check and the connection check.
		pubSub.subscribe("discussion-mention", new DSSEventListener<DiscussionMentionEvent>() {
			@Override
			public void on(DiscussionMentionEvent evt) {
				service.push(evt.mentionedUser, evt);				
			}
		});
		
		pubSub.subscribe("commit-mention", new DSSEventListener<CommitMentionEvent>() {
			@Override
			public void on(CommitMentionEvent evt) {
				service.push(evt.mentionedUser, evt);				
			}
		});
		
		pubSub.subscribe("job-state-change", new DSSEventListener<JobStateChangedEvent>() {
			@Override
			public void on(JobStateChangedEvent evt) {
				String initiator = evt.getUserLogin();
				if(!getUserSettings(initiator).enabled) {
					if (logger.isTraceEnabled()) {
						logger.trace("UOQ disabled, ignoring JobStateChangedEvent for " + initiator);
					}

					return;
				}
				try {
					// The status is fetched outside the transaction; addInitiator then runs inside
					// a read transaction.
					EnhancedSerializedJobStatus status = statusService.getStatus_NT(evt.projectKey, evt.jobId);
					
					try (Transaction t = transactionService.beginRead()) {
						statusService.addInitiator(status);
						
						// The recipient is the job definition's initiator, which may differ from
						// the event's user login that was used for the enabled check.
						String initiatorLogin = status.baseStatus.def.initiator;
						// In-progress states return without pushing; every other state reaches
						// default and is treated as final.
						switch (evt.state) {
						case PAUSED:
						case COMPUTING_DEPS:
						case PENDING:
						case NOT_STARTED:
						case STARTING:
						case RUNNING:
						case WAITING_CONFIRMATION: {
							// Ignore, we want notifications only for final states
							return;
						}
						default: {
							AuthCtx u = authCtxCreationService.createOrNull(initiatorLogin);
							// Pushes only when an auth context with an associated user can be
							// built for the initiator login.
							if(u == null || u.getAssociatedDSSUser() == null) {
								return;
							} else {
								service.push(initiatorLogin, evt);
							}
						}
						}
					}
				} catch (Exception e) {
					logger.warn("Failed to store job notifications", e);
				}
			}
		});
			
		pubSub.subscribe("export-state-change", new DSSEventListener<ExportStateChangedEvent>() {
			@Override
			public void on(ExportStateChangedEvent evt) {
				String initiator = evt.getUserLogin();
				if(!getUserSettings(initiator).enabled) {
					if (logger.isTraceEnabled()) {
						logger.trace("UOQ disabled, ignoring ExportStateChangedEvent for " + initiator);
					}
					return;
				}
	            ExportStatus status = evt.status;
				// The user check runs inside a read transaction that is closed before the state
				// switch and the push.
				try (Transaction t = transactionService.beginRead()) {
					AuthCtx u = authCtxCreationService.createOrNull(initiator);
					if(u == null || u.getAssociatedDSSUser() == null) {
						return;
					}
				}
				
				// PAUSED, RUNNING and ABORTED exports are dropped; any other state is pushed to
				// the event's user.
				switch (status.state) {
				case PAUSED:
				case RUNNING:
				case ABORTED:
					// Ignore, those are not interesting
					break;
				default:
					service.push(initiator, evt);
					break;
				}
			}
		});
		
		pubSub.subscribe("mltask-state-change", new DSSEventListener<MLTaskStateChangedEvent>() {
			@Override
			public void on(MLTaskStateChangedEvent evt) {
				String initiator = evt.getUserLogin();
				if(!getUserSettings(initiator).enabled) {
					if (logger.isTraceEnabled()) {
						logger.trace("UOQ disabled, ignoring MLTaskStateChangedEvent for " + initiator);
					}
					return;
				}
				try {
					try (Transaction t = transactionService.beginRead()) {
						AuthCtx u = authCtxCreationService.createOrNull(initiator);
						if(u == null || u.getAssociatedDSSUser() == null) {
							return;
						}
                        // Running ML task updates are skipped. Unlike exports, the push happens
                        // while the read transaction is still open.
                        if (evt.isRunning) {
                            // Ignore running notification, we want notifications only on final steps
							return;
						} else {
							service.push(initiator, evt);
						}
					}
				} catch (Exception e) {
					logger.warn("Failed to store mlTask event notification", e);
				}
			}
		});

		logger.debug("Done init offline queues router");
	}
	
	private static Logger logger = Logger.getLogger("dku.notifications.offline");
}
