/*
 * Callback with one visit overload per install script kind, reached through each script's accept
 * method.
 */
package com.daltetra.gh.core.models.plugins.install;

public interface IPluginInstallScriptVisitor {

    void visit(final PluginInstallScript.InstanceActionPluginInstallScript instanceActionPluginInstallScript);

    void visit(final PluginInstallScript.PythonScriptPluginInstallScript pluginScriptInstallScript);
}
