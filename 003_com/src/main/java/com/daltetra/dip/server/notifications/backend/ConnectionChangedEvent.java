/*
 * Records that a user created, edited or deleted a connection, keeping the connection's name and
 * type plus the user's login and display name so the change can be rendered as a human-readable
 * line through a MarkupFormatter.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

public class ConnectionChangedEvent extends BackendEvent implements UserEvent, EventWithHumanReadableString {
    public static final String NAME = "connections-changed";

    public enum ActionType {
        CREATED,
        EDITED,
        DELETED
    }

    private final String connectionName;
    private final String connectionType;
    private final String user;
    private final String userDisplayName;
    private final ActionType action;

    public ConnectionChangedEvent(String connectionName, String connectionType, String user, String userDisplayName, ActionType action) {
        this.connectionName = connectionName;
        this.connectionType = connectionType;
        this.user = user;
        this.userDisplayName = userDisplayName;
        this.action = action;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUserLogin() {
        return this.user;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public ActionType getAction() {
        return action;
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        // For a connection named sales of type T edited by a user, yields the user markup built
        // from login and display name, then edited, then T connection, then the connection markup
        // whose id and label are both sales.
        return String.format("%s %s %s connection %s",
                markup.user(user, userDisplayName),
                markup.text(action.toString().toLowerCase()),
                markup.text(connectionType),
                markup.connection(connectionName, connectionName)
        );
    }
}
