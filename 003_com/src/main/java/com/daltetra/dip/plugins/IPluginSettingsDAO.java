/*
 * Defines read, write and delete access to a plugin's stored settings, with reads available either
 * globally or per project.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.plugins.model.PluginSettings;

import java.io.IOException;

public interface IPluginSettingsDAO {
    PluginSettings getSettings(String pluginId) throws IOException;
    PluginSettings getProjectSettings(String pluginId, String projectKey) throws IOException;
    void removeSettings(String pluginId) throws IOException;
    void setSettings(String pluginId, PluginSettings ps) throws IOException;
}
