package com.daltetra.dip.server.notifications.frontend;

import com.google.gson.JsonObject;

/**
 * An event that is broadcast to other DSS UIs
 */
public class BroadcastEvent  extends FrontendEvent  {
    
    public static final String NAME = "ui-broadcast";
    
    private JsonObject nestedEvent;
    private boolean loopBack;

    public BroadcastEvent(String userLogin, String webSocketSessionId) {
        super(userLogin, webSocketSessionId);
    }
    
    /**
     * @return true iff the publishing UI will also receive this message
     */
    public boolean shouldLoopBack(){
        return loopBack;
    }
    
    /**
     * @return an arbitrary JSON object to broadcast
     */
    public JsonObject getNestedEvent(){
        return nestedEvent;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
