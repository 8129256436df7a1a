/*
 * Storage access for plugin install script runs, keyed by run id, adding a lookup of every run
 * belonging to one plugin id.
 */
package com.daltetra.gh.core.storage.plugins;

import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRun;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRunId;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.List;

public interface IPluginInstallScriptRunDAO extends IItemBasedDAO<PluginInstallScriptRunId, PluginInstallScriptRun, PluginInstallScriptRun> {
    List<PluginInstallScriptRun> getRunsForPlugin(String pluginId) throws IOException;
}
