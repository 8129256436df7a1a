/*
 * Announces a change to a user account, carrying the user's login and the kind of change that
 * happened.
 */
package com.daltetra.dip.server.notifications.backend;

public class UserChangedEvent extends BackendEvent implements UserEvent {

    /**
     * All action types share this one name, so listeners tell them apart only through action.
     */
    public static final String NAME = "user-edited";
    
    private final String login;
    
    public final ActionType action;
    
    public static enum ActionType {
        CREATED,
        EDITED,
        DELETED,
        DISABLED,
        ENABLED
    }

    public UserChangedEvent(String login, ActionType action) {
        super();
        this.login = login;
        this.action = action;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUserLogin() {
        return login;
    }
}
