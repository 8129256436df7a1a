/*
 * Frontend event with no data of its own, named ping and tied to a user and websocket session;
 * shouldLog always returns false.
 */
package com.daltetra.dip.server.notifications.frontend;

public class PingEvent extends FrontendEvent {
	public static final String NAME = "ping";

	public PingEvent(String userLogin, String webSocketSessionId) {
        super(userLogin, webSocketSessionId);
    }

    public boolean shouldLog() {
        return false;
    }

	@Override
	public String getName() {
		return NAME;
	}

}
