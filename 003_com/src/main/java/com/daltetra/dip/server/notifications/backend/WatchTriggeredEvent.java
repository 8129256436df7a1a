/*
 * Delivers the results of triggered watches to one websocket session, identified by sessionId and
 * also exposed through getWebSocketSessionId.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.services.TrackingService;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Event that is sent to a websocket session with the results of triggered watches
 */
public class WatchTriggeredEvent extends BackendEvent {

    public static final String NAME = "watch-triggered";

    public final String sessionId;
    public final List<TrackingService.WatchResult> results;

    public WatchTriggeredEvent(String sessionId, List<TrackingService.WatchResult> results) {
        // Guava's checkNotNull throws NullPointerException here, so neither the session id nor the
        // result list can be null once the event is built. The list may still be empty.
        this.sessionId = Preconditions.checkNotNull(sessionId);
        this.results = Preconditions.checkNotNull(results);
    }

    public boolean shouldLog() {
        return false;
    }
    @Override
    public String getName() {
        return NAME;
    }

    public String getWebSocketSessionId() {
        return sessionId;
    }
}
