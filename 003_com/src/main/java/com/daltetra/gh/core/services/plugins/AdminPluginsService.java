/*
 * Gives administrators the plugin operations: listing loaded plugins, reloading them, running one
 * plugin's install script, and installing a plugin from an uploaded zip. Every method checks admin
 * rights before delegating, and every method except the listing first checks that the license
 * allows the blueprint designer. Changes go through the load service and results are then read
 * back from the registry, so each returned state reflects the reload or upload just done.
 */
package com.daltetra.gh.core.services.plugins;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.models.plugins.PluginStateInfo;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRun;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class AdminPluginsService implements IAdminPluginsService {

    @Autowired
    private IPluginsLoadService pluginsLoadService;

    @Autowired
    private IPluginsRegistryService pluginsRegistryService;

    @Autowired
    private IPluginsInstallScriptRunService pluginsInstallScriptRunService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Override
    public List<PluginStateInfo> getLoadedPlugins(AuthCtx authCtx) throws UnauthorizedException, IOException {
        // Listing needs only admin rights; no license check is made here.
        permissionsService.checkAdmin(authCtx);
        return pluginsRegistryService.getLoadedPlugins();
    }

    @Override
    public PluginInstallScriptRun runInstallScript(AuthCtx authCtx, String pluginId, boolean force) throws LimitsStatusComputer.LicenseLimitException, DKUSecurityException, IOException, PluginLoadException {
        // The license check comes before the admin check, so a license limit error is reported
        // even to callers who are not admins.
        licenseEnforcementService.checkGovernBlueprintDesignerAllowed();
        permissionsService.checkAdmin(authCtx);
        // The plugin is reloaded before its state is read, so the capabilities handed to the
        // install script come from the freshly loaded copy; true is passed for the sync parameter.
        pluginsLoadService.reloadPlugin(pluginId);
        PluginStateInfo pluginStateInfo = pluginsRegistryService.getPluginStateInfo(pluginId);
        return pluginsInstallScriptRunService.runInstallScript(authCtx, pluginStateInfo.capabilities, force, true);
    }

    @Override
    public InfoMessage.InfoMessages reloadPlugins(AuthCtx authCtx) throws LimitsStatusComputer.LicenseLimitException, UnauthorizedException {
        licenseEnforcementService.checkGovernBlueprintDesignerAllowed();
        permissionsService.checkAdmin(authCtx);
        return pluginsLoadService.reloadAllPlugins(authCtx);
    }

    @Override
    public List<PluginStateInfo> uploadPluginZip(AuthCtx authCtx, MultipartFile file) throws LimitsStatusComputer.LicenseLimitException, DKUSecurityException, IOException, PluginLoadException {
        licenseEnforcementService.checkGovernBlueprintDesignerAllowed();
        permissionsService.checkAdmin(authCtx);
        // Unzip plugin in a temporary folder
        String folderName = String.format("plugin-%s", SecretKeyGenerator.generate(16));
        // The temp folder is a try-with-resources resource, closed when the block exits by return
        // or exception, and the loaded-plugins list is read before that happens.
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("plugin-uploads", folderName, true)) {
            DKUFileUtils.unzipInputStream(tmpDir, file.getInputStream());
            // Upload the plugin from this folder
            pluginsLoadService.uploadPlugin(authCtx, tmpDir);
            // Return the list of loaded plugins
            return pluginsRegistryService.getLoadedPlugins();
        }
    }
}
