package com.daltetra.dip.server.notifications.frontend;

/**
 *  A web UI tells us that it wants to keep a timeoutable task alive
 */
public class TimeoutableTaskKeepAlive extends FrontendEvent{
    
    public static final String NAME = "timeoutable-task-keepalive";

    public String projectKey;
    public String taskId;
    
    public TimeoutableTaskKeepAlive(String userLogin, String webSocketSessionId) {
        super(userLogin, webSocketSessionId);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
