/*
 * Admin contract for plugins: listing loaded plugin states, running the install script of a plugin
 * by id, reloading all plugins with collected messages, and installing from an uploaded zip that
 * returns the updated list of loaded plugins.
 */
package com.daltetra.gh.core.services.plugins;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.plugins.PluginStateInfo;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRun;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface IAdminPluginsService {

    List<PluginStateInfo> getLoadedPlugins(AuthCtx authCtx) throws UnauthorizedException, IOException;

    /**
     * The force flag is passed on unchanged to the install script run.
     */
    PluginInstallScriptRun runInstallScript(AuthCtx authCtx, String pluginId, boolean force)
            throws LimitsStatusComputer.LicenseLimitException, DKUSecurityException, IOException, PluginLoadException;

    InfoMessage.InfoMessages reloadPlugins(AuthCtx authCtx) throws LimitsStatusComputer.LicenseLimitException, UnauthorizedException;

    List<PluginStateInfo> uploadPluginZip(AuthCtx authCtx, MultipartFile file)
            throws LimitsStatusComputer.LicenseLimitException, DKUSecurityException, IOException, PluginLoadException;
}
