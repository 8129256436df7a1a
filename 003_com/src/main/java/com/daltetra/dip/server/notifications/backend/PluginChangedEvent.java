/*
 * Describes a create, install, edit or delete action by a user on a plugin, optionally with
 * related app ids. The readable text is "<user> <action> plugin <plugin>".
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

import java.util.List;

public class PluginChangedEvent extends BackendEvent implements UserEvent, EventWithHumanReadableString {
    public static final String NAME = "plugin-changed";

    public final String pluginId;
    public enum ActionType {CREATED, INSTALLED, EDITED, DELETED}
    public final ActionType action;
    public final String user;
    public final List<String> appIds;

    @Override
    public String getName() {
        return NAME;
    }

    public PluginChangedEvent(String pluginId, ActionType action, String user) {
        // The three-argument form delegates with an empty app id list.
        this(pluginId, action, user, List.of());
    }

    public PluginChangedEvent(String pluginId, ActionType action, String user, List<String> appIds) {
        this.pluginId = pluginId;
        this.action = action;
        this.user = user;
        // List.copyOf stores an unmodifiable copy and throws if appIds or any element in it is
        // null.
        this.appIds = List.copyOf(appIds);
    }

    @Override
    public String getUserLogin() {
        return user;
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        // The enum name is lowercased (INSTALLED becomes "installed"), and the plugin id serves as
        // both link target and label.
        return String.format("%s %s plugin %s", markup.user(user, null), markup.text(action.toString().toLowerCase()), markup.plugin(pluginId, pluginId));
    }
}
