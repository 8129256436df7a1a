/*
 * Reports whether a user's websocket session is connected, as a boolean fixed at construction,
 * under its own event name; shouldLog returns false.
 */
package com.daltetra.dip.server.notifications.frontend;

public class UIConnectionStateChangedEvent extends FrontendEvent {
    public static final String NAME = "ui-connection-state-changed";
    private boolean connected;

    public UIConnectionStateChangedEvent(String userLogin, String webSocketSessionId, boolean connected) {
        super(userLogin, webSocketSessionId);
        this.connected = connected;
    }

    public boolean shouldLog() {
        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
