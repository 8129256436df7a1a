package com.daltetra.gh.core.services.plugins;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.models.plugins.install.IPluginInstallScriptVisitor;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScript;

import java.io.File;

/**
 * Resolves one install script of a plugin as read from install-setup.json: a Python script gets
 * its file, which must lie in the plugin's install-setup directory; an instance action script is
 * kept as it is.
 */
public class PluginInstallScriptResolver implements IPluginInstallScriptVisitor {

    private final File installScriptDirectory;
    private final String pluginId;
    public PluginInstallScript resolvedScript;

    public PluginInstallScriptResolver(File installScriptDirectory, String pluginId) {
        this.installScriptDirectory = installScriptDirectory;
        this.pluginId = pluginId;
    }

    @Override
    public void visit(PluginInstallScript.InstanceActionPluginInstallScript instanceActionPluginInstallScript) {
        resolvedScript = instanceActionPluginInstallScript;
    }

    @Override
    public void visit(PluginInstallScript.PythonScriptPluginInstallScript pythonScriptPluginInstallScript) {
        File scriptFile = DKUFileUtils.getWithin(installScriptDirectory, pythonScriptPluginInstallScript.scriptFile);
        if (!scriptFile.isFile()) {
            throw new IllegalArgumentException("Install script " + pythonScriptPluginInstallScript.scriptFile + " of plugin " + pluginId + " not found");
        }
        pythonScriptPluginInstallScript.resolvedFile = scriptFile;
        resolvedScript = pythonScriptPluginInstallScript;
    }
}
