/*
 * Serves as a value key: equals and hashCode both use pluginId and componentId together, and
 * either may be null.
 */
package com.daltetra.dip.plugins.model;

import org.apache.commons.lang.StringUtils;

/** Pair of plugin ID and component ID */
public class PluginComponentRef {
    public final String pluginId;
    public final String componentId;

    public PluginComponentRef(String pluginId, String componentId) {
        this.pluginId = pluginId;
        this.componentId = componentId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PluginComponentRef)) return false;
        PluginComponentRef o = (PluginComponentRef)obj;
        // StringUtils.equals counts two nulls as equal, so refs with both fields null match.
        return StringUtils.equals(pluginId, o.pluginId) && StringUtils.equals(componentId, o.componentId);
    }

    @Override
    public int hashCode() {
        // Computes 7 + 11·h(pluginId) + 71·h(componentId), skipping null fields; two all-null refs
        // both hash to 7, and overflow simply wraps.
        int code = 7;
        if (pluginId != null) {
            code += 11 * pluginId.hashCode();
        }
        if (componentId != null) {
            code += 71 * componentId.hashCode();
        }

        return code;
    }
}
