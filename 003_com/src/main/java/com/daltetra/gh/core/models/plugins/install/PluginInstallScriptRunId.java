/*
 * Identifies an install script run by plugin id and version, with value equality so it can key
 * maps and sets.
 */
package com.daltetra.gh.core.models.plugins.install;

import java.util.Objects;

public class PluginInstallScriptRunId {
    public String pluginId;
    public String pluginVersion;

    public static PluginInstallScriptRunId build(final String pluginId, final String pluginVersion) {
        final PluginInstallScriptRunId pluginInstallScriptRunId = new PluginInstallScriptRunId();
        pluginInstallScriptRunId.pluginId = pluginId;
        pluginInstallScriptRunId.pluginVersion = pluginVersion;
        return pluginInstallScriptRunId;
    }

    /**
     * Two ids are equal when both fields match, nulls included; a subclass instance never equals a
     * base instance because the classes must match exactly.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        PluginInstallScriptRunId that = (PluginInstallScriptRunId) o;
        return Objects.equals(pluginId, that.pluginId) && Objects.equals(pluginVersion, that.pluginVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pluginId, pluginVersion);
    }
}
