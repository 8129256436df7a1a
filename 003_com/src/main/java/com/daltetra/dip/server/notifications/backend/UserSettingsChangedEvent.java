/*
 * Announces that one user's settings changed; the user is given as a login string, which
 * getUserLogin returns unchanged.
 */
package com.daltetra.dip.server.notifications.backend;

public class UserSettingsChangedEvent extends BackendEvent implements UserEvent {

    public static final String NAME = "user-settings-changed";

    private String user;

    public UserSettingsChangedEvent(String user) {
        super();
        this.user = user;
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
