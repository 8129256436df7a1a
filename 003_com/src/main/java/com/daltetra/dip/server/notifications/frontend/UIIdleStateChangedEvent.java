/*
 * Reports whether a user's websocket session is idle, as a boolean fixed at construction, under
 * its own event name; shouldLog returns false.
 */
package com.daltetra.dip.server.notifications.frontend;

public class UIIdleStateChangedEvent extends FrontendEvent {
    public static final String NAME = "ui-idle-state-changed";
    private boolean isIdle;

    public UIIdleStateChangedEvent(String userLogin, String webSocketSessionId, boolean isIdle) {
        super(userLogin, webSocketSessionId);
        this.isIdle = isIdle;
    }

    public boolean shouldLog() {
        return false;
    }

    public boolean isIdle() {
        return isIdle;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
