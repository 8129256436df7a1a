package com.daltetra.gh.core.services.plugins;

import com.daltetra.gh.core.models.plugins.PluginStateInfo;
import java.io.IOException;
import java.util.List;

public interface IPluginsRegistryService {
    PluginStateInfo getPluginStateInfo(String pluginId);

    void register(String pluginId, PluginStateInfo pluginStateInfo);

    void clearRegistry();

    void unregisterPlugin(String pluginId);

    List<PluginStateInfo> getLoadedPlugins() throws IOException;
}
