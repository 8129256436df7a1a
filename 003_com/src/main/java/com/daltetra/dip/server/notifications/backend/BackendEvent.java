package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.DSSEvent;

/**
 * Base of the events that the backend publishes about its own state and objects, as opposed to
 * the FrontendEvents sent from a user's websocket session.
 */
public abstract class BackendEvent implements DSSEvent {
}
