/*
 * Records and runs plugin install scripts: the latest run for a plugin may be null when none is
 * found, and runs can be started, uninstalled or cleared per plugin id.
 */
package com.daltetra.gh.core.services.plugins;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.plugins.InstalledPluginDesc;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRun;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

public interface IPluginsInstallScriptRunService {

    @Nullable
    PluginInstallScriptRun getLatestRunForPlugin_NoCheck(String pluginId) throws IOException;

    /**
     * Takes the plugin's installed description rather than its id, plus force and sync flags.
     */
    PluginInstallScriptRun runInstallScript(AuthCtx authCtx, InstalledPluginDesc plugin, boolean force, boolean sync)
            throws IOException;

    PluginInstallScriptRun runUninstallScript(InstalledPluginDesc installedPluginDesc);

    void clearInstallScriptRunsForPluginId(String pluginId) throws IOException;
}
