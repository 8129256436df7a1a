/*
 * Acts as a settings store that refuses every call: each of the four methods throws
 * GandalfException without using its arguments. getSettings declares no checked exception, so
 * GandalfException must be unchecked for this to compile.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.exceptions.GandalfException;
import com.daltetra.dip.plugins.model.PluginSettings;

import java.io.IOException;

public class YouShallNotPluginSettingsDAO implements IPluginSettingsDAO {

    @Override
    public PluginSettings getSettings(String pluginId) {
        throw new GandalfException();
    }

    @Override
    public PluginSettings getProjectSettings(String pluginId, String projectKey) throws IOException {
        throw new GandalfException();
    }

    @Override
    public void removeSettings(String pluginId) throws IOException {
        throw new GandalfException();
    }

    @Override
    public void setSettings(String pluginId, PluginSettings settings) throws IOException {
        throw new GandalfException();
    }
}
