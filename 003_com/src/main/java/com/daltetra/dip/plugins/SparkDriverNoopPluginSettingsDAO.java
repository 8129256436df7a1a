/*
 * Acts as a no-op settings store: each read returns a new, empty PluginSettings, and each write or
 * removal does nothing, so nothing is kept between calls.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.plugins.model.PluginSettings;

import java.io.IOException;

public class SparkDriverNoopPluginSettingsDAO implements IPluginSettingsDAO {

    @Override
    public PluginSettings getSettings(String pluginId) throws IOException {
        return new PluginSettings();
    }

    @Override
    public PluginSettings getProjectSettings(String pluginId, String projectKey) throws IOException {
        return new PluginSettings();
    }

    @Override
    public void removeSettings(String pluginId) throws IOException {
    }

    @Override
    public void setSettings(String pluginId, PluginSettings settings) throws IOException {
    }
}
