package com.daltetra.gh.core.services.plugins;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.plugins.PluginStateInfo;
import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface IPluginsRegistryService {
    PluginStateInfo getPluginStateInfo(String pluginId);

    void register(String pluginId, PluginStateInfo pluginStateInfo);

    void clearRegistry();

    void unregisterPlugin(String pluginId);

    List<PluginStateInfo> getLoadedPlugins() throws IOException;

    /**
     * Runs the plugin's action: on an artifact, the action of that name in its blueprint version;
     * without one, the plugin's instance action.
     */
    PythonExecutionResponse runAction(AuthCtx authCtx, String pluginId, String actionId, @Nullable String artifactId, @Nullable JsonObject params) throws Exception;
}
