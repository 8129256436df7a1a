/*
 * Contract for the plugin registry: installation status, plugin descriptors, the folders that hold
 * a plugin's resources and libraries, and global and per-project settings. It also defines the
 * message codes for plugin errors and for a successful install, each code pairing a title with a
 * fixability category.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.plugins.model.PluginSettings;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public interface IPluginsRegistryService {

    /**
     * Each constant carries a readable title and the fixability category that classifies how the
     * problem can be addressed. The code string itself is the constant's name.
     */
    enum PluginCodes implements InfoMessage.MessageCode {
        ERR_PLUGIN_WRONG_TYPE("Unexpected type of plugin",                          InfoMessage.FixabilityCategory.IRRELEVANT),
        ERR_PLUGIN_NOT_INSTALLED("Plugin not installed or removed",                 InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISSING_PLUGIN),
        ERR_PLUGIN_COMPONENT_NOT_INSTALLED("Plugin component not installed or removed", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS),
        ERR_PLUGIN_WITHOUT_CODEENV("The plugin has no code env specification",      InfoMessage.FixabilityCategory.IRRELEVANT),
        ERR_PLUGIN_INVALID_DEFINITION("The plugin's definition is invalid",         InfoMessage.FixabilityCategory.IRRELEVANT),
        ERR_PLUGIN_DEV_INVALID_DEFINITION("The descriptor of the plugin is invalid", InfoMessage.FixabilityCategory.USER_CONFIG),
        ERR_PLUGIN_DEV_INVALID_COMPONENT_DEFINITION("Component descriptor is invalid", InfoMessage.FixabilityCategory.IRRELEVANT),
        ERR_PLUGIN_DEV_INVALID_COMPONENT_PARAMETER("Invalid parameter for plugin component creation", InfoMessage.FixabilityCategory.USER_CONFIG),
        ERR_PLUGIN_CANNOT_LOAD("Plugin cannot be loaded",                           InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS),
        ERR_PLUGIN_WRONG_PATH("The plugin's path is invalid",                       InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS),
        ERR_PLUGIN_FAILED_TO_CLONE_AND_INSTALL("Plugin not cloned and installed properly",  InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS),
        ERR_PLUGIN_NOT_ALLOWED("User doesn't have the permission to modify this plugin",  InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS),
        ERR_PLUGIN_NOT_DELETABLE("Plugin is built-in and cannot be deleted",        InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS),
        ERR_PLUGIN_USED_PLUGIN_DELETION("Plugin is used and deletion was not forced",      InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS),
        ERR_PLUGIN_MISSING_IN_CONTAINER_IMAGE("Plugin is missing in container image", InfoMessage.FixabilityCategory.ADMIN_INSTALLATION),

        /**
         * This is the only non-error code; it reports a successful installation.
         */
        INFO_PLUGIN_INSTALL_OK("Plugin installation succeeded",                     InfoMessage.FixabilityCategory.IRRELEVANT),

        /**
         * This semicolon ends the constant list so that fields and the constructor can follow; new
         * codes go above it.
         */
        ;

        final private String title;
        final private InfoMessage.FixabilityCategory fixability;

        PluginCodes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        /**
         * This returns name(), so "ERR_PLUGIN_NOT_INSTALLED" is that constant's code string, and
         * renaming a constant changes its code.
         */
        @Override
        public String getCode() {
            return this.name();
        }

        @Override
        public String getCodeTitle() {
            return this.title;
        }

        /**
         * Returns the category fixed at construction, which never changes for a given constant.
         */
        public InfoMessage.FixabilityCategory getFixability() {
            return this.fixability;
        }
    }

    // Status
    boolean isPluginInstalled(String pluginId);
    /**
     * Interface members are implicitly public, so methods written with and without the public
     * modifier behave the same.
     */
    boolean isPluginInstalledAsDev(String pluginId);

    // Access to plugin info
    PluginDesc getDesc(String pluginId);
    InstalledPluginDesc getInstalledDesc(String pluginId);

    /**
     * Gets the descriptor of an installed plugin
     */
    public InstalledPluginDesc getInstalledDescMand(String pluginId);

    /**
     * Returns the list of installed plugins 
     */
    Collection<InstalledPluginDesc> getLoadedPlugins();
    Collection<String> getLoadedPluginIds();

    // Access to plugin folders
    File getPluginResourceFolder(String pluginId);
    public File getPluginPythonlibFolder(String pluginId);
    public File getPluginJavalibFolder(String pluginId);

    File getActualPluginFolder(String pluginId);

    // Global and per-project plugin setting
    void removeSettings(String pluginId) throws IOException;
    /**
     * The settings accessors declare IOException, so every caller has to handle or propagate it.
     */
    void setSettings(String pluginId, PluginSettings content) throws IOException;
    PluginSettings getSettings(String pluginId) throws IOException;

    /**
     * Project settings are addressed by both plugin id and project, separately from the per-plugin
     * settings above.
     */
    void setProjectSettings(String pluginId, String project, PluginSettings content) throws IOException;
    PluginSettings getProjectSettings(String pluginId, String project) throws IOException;
}
