/*
 * Routes backend pub-sub events to websocket clients. init subscribes listeners to named topics,
 * and each listener picks a recipient scope and hands the event to the shared WebSocketController:
 * project audiences for list changes, a single login for user events, one websocket session for
 * watches and pings, and workspace users for workspace reloads. Scenario state changes are turned
 * into a dashboard reload, and only once the scenario is finished. UI broadcasts are relayed only
 * if their type passes a whitelist that depends on the event's admin flag and on a security
 * setting.
 */
package com.daltetra.dip.notifications;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.WebSocketController;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.DashboardsReloadNeeded;
import com.daltetra.dip.server.notifications.backend.PongEvent;
import com.daltetra.dip.server.notifications.backend.ProjectEvent;
import com.daltetra.dip.server.notifications.backend.ScenarioStateChangeEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectsListChangedEvent;
import com.daltetra.dip.server.notifications.backend.UserEvent;
import com.daltetra.dip.server.notifications.backend.WatchTriggeredEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceReloadNeededEvent;
import com.daltetra.dip.server.notifications.frontend.BroadcastEvent;
import com.daltetra.dip.server.notifications.frontend.PingEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FrontendSystemNotificationsRouter implements NotificationsRouter{

	@Autowired
	private PubSubService pubSub;
	@Autowired
	private UIAuthService uiAuthService;

	/**
	 * Whitelists are pipe-delimited strings searched with contains on a pipe-wrapped type name, so
	 * only whole type names match, never a fragment of one.
	 */
	final static String ANY_USER_BROADCAST_TYPE_WHITELIST = "|user-profile-picture-updated|";

	/** Extra broadcast event types that admin users may send */
	final static String ADMIN_BROADCAST_TYPE_FULL_WHITELIST = "|msg-all|spinnee-troll|spinnee-untroll|discussions-wizz|";
	final static String ADMIN_BROADCAST_TYPE_RESTRICTED_WHITELIST = "|msg-all|";

	private static Logger logger = Logger.getLogger("dku.notifications.frontend");

	@Override
	public void init() {
		final WebSocketController wsController = WebSocketController.getInstance();
		// Tag list changes are sent with broadcastToProjectUsers, while the other list topics
		// subscribed to this listener go through broadcastToAllOnProject.
		DSSEventListener<ProjectEvent> toAllOnProject = (event) -> {
			ProjectEvent evt = event;
			if(evt instanceof TaggableObjectsListChangedEvent) {
				wsController.broadcastToProjectUsers(evt, evt.getProjectKey());
			}else{
				wsController.broadcastToAllOnProject(evt, evt.getProjectKey());
			}
		};
		pubSub.subscribe("datasets-list-changed", toAllOnProject);
		pubSub.subscribe("recipes-list-changed", toAllOnProject);
		pubSub.subscribe("analyses-list-changed", toAllOnProject);
		pubSub.subscribe("tags-list-changed", toAllOnProject);
		
        pubSub.subscribe("scenario-state-change", (event) -> {
            ScenarioStateChangeEvent evt = (ScenarioStateChangeEvent) event;
            // Any state other than DONE is dropped, so only finished scenarios can trigger the
            // dashboard refresh.
            if (evt.state != ScenarioStateChangeEvent.State.DONE) {
                return;
            }
            broadcastRefreshDashboard(wsController, evt);
        });
		// The setting is read once, when init runs, and the lambda below captures that value, so a
		// later change to the setting is not seen by the listener.
		boolean restrictEasterEggsEvenForAdmin = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().security.restrictEasterEggsEvenForAdmin;
		DSSEventListener<BroadcastEvent> forward = (event) -> {
				BroadcastEvent evt = event;
				String jsonMsg = evt.getNestedEvent().toString();
				String session = evt.getWebSocketSessionId();
				boolean loopback = evt.shouldLoopBack();
				// For example, a nested type of msg-all becomes the token |msg-all|, which matches
				// inside both admin lists; a type of msg would become |msg| and match neither
				// list.
				String evtTypeToken = "|"+evt.getNestedEvent().get("type").getAsString()+"|";
				boolean isAllowedEvtType = ANY_USER_BROADCAST_TYPE_WHITELIST.contains(evtTypeToken);
				// Admins are checked against an admin list only when the any-user list rejects the
				// type; with the restriction setting on, that list allows msg-all alone.
				if(!isAllowedEvtType && evt.isAdmin()) {
					String adminWhiteList = restrictEasterEggsEvenForAdmin ? ADMIN_BROADCAST_TYPE_RESTRICTED_WHITELIST : ADMIN_BROADCAST_TYPE_FULL_WHITELIST;
					isAllowedEvtType = adminWhiteList.contains(evtTypeToken);
				}
				if(isAllowedEvtType) {
					// The nested event's JSON is relayed unchanged under the broadcast name, from
					// the originating session, with the event's loopback flag passed through.
					wsController.broadcastToSession("broadcast", session, jsonMsg, loopback);
				} else {
					// A rejected type sends nothing to any client and is only logged with the
					// sender's login.
					logger.warn("Invalid broadcast event type "+evtTypeToken+" for login "+evt.getUserLogin());
				}
		};
		pubSub.subscribe("ui-broadcast",forward);

		DSSEventListener<UserEvent> toUser = (event) -> {
			UserEvent evt = (UserEvent) event;
			logger.info("dispatch " + evt.getName());
			wsController.broadcastToUser(evt, evt.getUserLogin());
		};

		pubSub.subscribe("update-notifications-count", toUser);
		pubSub.subscribe("achievement-unlocked", toUser);
		pubSub.subscribe("project-invitation-sent", toUser);
		pubSub.subscribe("workspace-invitation-sent", toUser);
		pubSub.subscribe("logout", toUser);
		pubSub.subscribe("login", toUser);
		pubSub.subscribe("session-expiration", toUser);
		
		pubSub.subscribe("watch-triggered", (event) -> {
			WatchTriggeredEvent evt = (WatchTriggeredEvent) event;
			wsController.broadcastToSession(evt, evt.getWebSocketSessionId());
		});
		
		pubSub.subscribe("ping", (event) -> {
			PingEvent evt = (PingEvent) event;
			// Each ping gets a new PongEvent, sent back to the same websocket session that sent
			// the ping.
			wsController.broadcastToSession(new PongEvent(), evt.getWebSocketSessionId());
		});

		pubSub.subscribe("workspace-reload-needed", (event) -> {
			WorkspaceReloadNeededEvent evt = (WorkspaceReloadNeededEvent) event;
			wsController.broadcastToWorkspaceUsers(evt, evt.getWorkspaceKey());
		});

	}

	/**
	 * Sends a DashboardsReloadNeeded to everyone on the scenario's project only if the additional
	 * data holds DashboardsReloadNeededParams under dashboards-reload-needed with a non-empty set;
	 * any other value type, a missing entry or an empty set sends nothing.
	 */
	private void broadcastRefreshDashboard(WebSocketController wsController, ScenarioStateChangeEvent evt) throws IOException {
	    Map<String, Object> additionalData = evt.getAdditionalData();
        Object o = additionalData.get("dashboards-reload-needed");
        if (o instanceof DashboardsReloadNeeded.DashboardsReloadNeededParams) {
            Set<AnyLoc> dashboards = ((DashboardsReloadNeeded.DashboardsReloadNeededParams) o).dashboards;
            if (!dashboards.isEmpty()) {
                wsController.broadcastToAllOnProject(new DashboardsReloadNeeded(dashboards), evt.getProjectKey());
            }
        }
	}
}
