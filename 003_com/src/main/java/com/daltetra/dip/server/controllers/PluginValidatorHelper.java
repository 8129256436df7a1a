/*
 * Guards plugin deletion: built-in plugins are rejected with a coded error, while every other
 * origin returns silently.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;

public class PluginValidatorHelper {

    public static void checkDeletablePlugin(InstalledPluginDesc installedDesc) throws CodedException {
        // The constant-first comparison does not protect against a null installedDesc, which still
        // throws NullPointerException on the field access.
        if (InstalledPluginDesc.PluginOrigin.BUILTIN == installedDesc.origin) {
            throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_DELETABLE, "Plugin " + installedDesc.desc.id + " is built-in and cannot be deleted");
        }
    }

}
