package com.daltetra.dip;

/**
 * The Java entry point of a plugin: instantiated by name when the plugin is loaded, then load()
 * registers what the plugin provides (dataset types, formats, processors...).
 */
public abstract class PluginEntryPoint {
    private String pluginId;

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public abstract void load();
}
