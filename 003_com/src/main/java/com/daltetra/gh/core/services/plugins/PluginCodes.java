/*
 * Message codes for the plugin loading outcomes, each carrying a fixed title and fixability
 * category; the three getters just hand back those values. Because the code is the constant's
 * name, renaming a constant changes the code that gets reported.
 */
package com.daltetra.gh.core.services.plugins;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Message codes for loading the Govern plugins. The code is the constant's name.
 */
public enum PluginCodes implements InfoMessage.MessageCode {
    /**
     * The only success code, with fixability IRRELEVANT; each error code below points to
     * ADMIN_SETTINGS_PLUGINS.
     */
    SUCCESS_PLUGIN_LOAD("Plugin loaded", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_PLUGIN_NOT_FOUND("Plugin not found", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS),
    ERR_PLUGIN_LOAD_FAILED("Plugin cannot be loaded", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS),
    ERR_PLUGIN_LOAD_FAILED_JAVA_ERROR("Plugin cannot be loaded (Java error)", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS),
    ERR_PLUGIN_LOAD_INSTALL_SCRIPTS_FAILED("Plugin install scripts failed", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    PluginCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // name() gives the exact declared identifier, for example "ERR_PLUGIN_NOT_FOUND".
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        return this.title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return this.fixability;
    }
}
