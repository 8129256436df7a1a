package com.daltetra.gh.core.services.plugins;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.plugins.PluginStateInfo;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRun;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptsDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PluginsRegistryService implements IPluginsRegistryService {

	@Autowired
	private IPluginsInstallScriptRunService pluginsInstallScriptRunService;

	private final Map<String, PluginStateInfo> map = new ConcurrentHashMap<>();

	@Override
	public PluginStateInfo getPluginStateInfo(String pluginId) {
		@Nullable
		PluginStateInfo pluginStateInfo = map.get(pluginId);
		if (pluginStateInfo == null) {
			// Throws instead of returning null. Callers such as uploadPlugin rely on the plugin
			// having been registered just before.
			throw new CodedRuntimeException(PluginCodes.ERR_PLUGIN_NOT_FOUND, "Plugin not found: " + pluginId);
		}
		return pluginStateInfo;
	}

	@Override
	public void register(String pluginId, PluginStateInfo pluginStateInfo) {
		map.put(pluginId, pluginStateInfo);
	}

	@Override
	public void clearRegistry() {
		map.clear();
	}

	@Override
	public void unregisterPlugin(String pluginId) {
		map.remove(pluginId);
	}

	@Override
	public List<PluginStateInfo> getLoadedPlugins() throws IOException {
		// The order follows ConcurrentHashMap iteration, which is not guaranteed.
		List<PluginStateInfo> loadedPlugins = new ArrayList<>(map.size());
		for (PluginStateInfo value : map.values()) {
			// copy objects to prevent side effects, since we add install script details
			PluginStateInfo pluginStateInfo = JSON.deepCopy(value);
			if (pluginStateInfo != null) {
				if (pluginStateInfo.requiresInstallSetup()) {
					@Nullable PluginInstallScriptRun latestRunForPlugin = pluginsInstallScriptRunService.getLatestRunForPlugin_NoCheck(
							value.capabilities.desc.id);
					pluginStateInfo.installScriptsDetails = PluginInstallScriptsDetails.build(latestRunForPlugin);
					// A warning is set when the scripts never ran, or when they ran for a
					// different version than the one installed.
					if (latestRunForPlugin != null) {
						if (!Objects.equals(pluginStateInfo.capabilities.desc.version,
								latestRunForPlugin.id.pluginVersion)) {
							pluginStateInfo.installScriptsDetails.versionWarning = true;
						}
					} else {
						pluginStateInfo.installScriptsDetails.versionWarning = true;
					}
				}
				loadedPlugins.add(pluginStateInfo);
			}
		}
		return loadedPlugins;
	}
}
