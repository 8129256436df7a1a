package com.daltetra.dip.server.notifications.backend;

/**
 * Has no fields, so the event name is its only content.
 */
public class ElasticsearchServerStartedEvent extends BackendEvent  {
    
    public static final String NAME = "elasticsearch-server-started";

    @Override
    public String getName() {
        return NAME;
    }


}
