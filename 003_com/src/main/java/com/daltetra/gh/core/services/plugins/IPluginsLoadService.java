/*
 * Loads, reloads, uploads and deletes plugins, keeping the installed folder and the registration
 * in step.
 */
package com.daltetra.gh.core.services.plugins;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.io.File;
import java.io.IOException;

public interface IPluginsLoadService {
    /**
     * As interface fields these names are implicitly public static final and shared by every
     * implementation.
     */
    String INSTALL_SETUP_DIR = "install-setup";
    String INSTALL_SETUP_META_FILE_NAME = "install-setup.json";
    String PROVIDED_ELEMENTS = "provided-elements";
    String PLUGIN_DESCRIPTION_FILE_NAME = "plugin.json";

    void autoLoad();

    /**
     * Expects an already unpacked folder; AdminPluginsService passes its temporary unzip folder.
     */
    void uploadPlugin(AuthCtx authCtx, File pluginDir)
            throws IOException, PluginLoadException, LimitsStatusComputer.LicenseLimitException, DKUSecurityException;

    void reloadPlugin(String pluginId)
            throws IOException, PluginLoadException;

    /**
     * Reports results as messages, declaring no checked exceptions.
     */
    InfoMessage.InfoMessages reloadAllPlugins(AuthCtx authCtx);

    /**
     * Removes the installed plugin's folder and unregisters it.
     */
    void deletePlugin(String pluginId) throws IOException;
}
