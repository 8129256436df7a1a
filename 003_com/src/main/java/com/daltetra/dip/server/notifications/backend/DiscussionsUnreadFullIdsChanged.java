package com.daltetra.dip.server.notifications.backend;

import java.util.Set;

public class DiscussionsUnreadFullIdsChanged implements UserEvent {
    
    public static final String NAME = "discussions-unread-full-ids-changed";
    
    public final String user;
    public final Set<String> unreadFullIds;
    public final long time;
    
    public DiscussionsUnreadFullIdsChanged(String user, Set<String> unreadFullIds) {
        this.user = user;
        // Stored as passed, so later changes to the caller's set show through here.
        this.unreadFullIds = unreadFullIds;
        // Creation time in epoch milliseconds.
        this.time = System.currentTimeMillis();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUserLogin() {
        return user;
    }

}
