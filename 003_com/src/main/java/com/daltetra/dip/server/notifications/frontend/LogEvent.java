/*
 * Frontend event carrying log messages from a websocket session, with a level, a namespace and a
 * timestamp. These are public fields set after construction, and shouldLog returns false.
 */
package com.daltetra.dip.server.notifications.frontend;

import java.util.List;

public class LogEvent extends FrontendEvent {
	public static final String NAME = "log-event";

	public LogEvent(String userLogin, String webSocketSessionId) {
        super(userLogin, webSocketSessionId);
    }

	@Override
	public String getName() {
		return NAME;
	}

    public boolean shouldLog() {
        return false;
    }

	public enum Level {
		LOG, WARN, DEBUG, INFO, ERROR;
	}

    public List<String> messages;
	public Level type;
	public String namespace;
	public long timestamp;
}
