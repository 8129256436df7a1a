/*
 * Keeps the in-memory map of loaded plugins by id, which the load service fills, replaces and
 * clears, and answers queries about it. Listing returns deep copies annotated with details of the
 * latest install script run and a version warning, leaving the registered entries unchanged. It
 * also runs a plugin action, either as an instance action imported for the plugin or as an action
 * from an artifact's blueprint version, through the Python execution service.
 */
package com.daltetra.gh.core.services.plugins;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.blueprints.Action;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.plugins.PluginStateInfo;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRun;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptsDetails;
import com.daltetra.gh.core.services.actions.IInstanceActionsDataService;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.python_execution.IPythonExecutionService;
import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.google.gson.JsonObject;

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
	@Autowired
	private IInstanceActionsDataService instanceActionsDataService;
	@Autowired
	private IArtifactsService artifactsService;
	@Autowired
	private IArtifactsDataService artifactsDataService;
	@Autowired
	private IPythonExecutionService pythonExecutionService;

	/**
	 * A ConcurrentHashMap lets request threads read without the load service's lock; keys are
	 * plugin directory names.
	 */
	private final Map<String, PluginStateInfo> map = new ConcurrentHashMap<>();

	@Override
	public PluginStateInfo getPluginStateInfo(String pluginId) {
		@Nullable
		PluginStateInfo pluginStateInfo = map.get(pluginId);
		if (pluginStateInfo == null) {
			// Unknown ids raise a coded exception instead of returning null, so callers never
			// receive null from this method.
			throw new CodedRuntimeException(PluginCodes.ERR_PLUGIN_NOT_FOUND, "Plugin not found: " + pluginId);
		}
		return pluginStateInfo;
	}

	@Override
	public void register(String pluginId, PluginStateInfo pluginStateInfo) {
		// Replaces any previous state registered for the same id.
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
		List<PluginStateInfo> loadedPlugins = new ArrayList<>(map.size());
		for (PluginStateInfo value : map.values()) {
			// copy objects to prevent side effects, since we add install script details
			PluginStateInfo pluginStateInfo = JSON.deepCopy(value);
			if (pluginStateInfo != null) {
				// The warning is set when there is no recorded run or the run was for another
				// version. For example, installed 2.0 with a last run for 1.0 gives a warning; a
				// run with errors for the current version does not, on its own, set it here.
				if (pluginStateInfo.requiresInstallSetup()) {
					@Nullable PluginInstallScriptRun latestRunForPlugin = pluginsInstallScriptRunService.getLatestRunForPlugin_NoCheck(
							value.capabilities.desc.id);
					pluginStateInfo.installScriptsDetails = PluginInstallScriptsDetails.build(latestRunForPlugin);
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

	@Override
	@GHReadonlyTransaction
	public PythonExecutionResponse runAction(AuthCtx authCtx, String pluginId, String actionId, @Nullable String artifactId, @Nullable JsonObject params) throws Exception {
		// With no artifact, the action is looked up among the instance actions imported for the
		// plugin, under an id built from the instance action prefix, the plugin prefix, the plugin
		// id and the action id.
		if (artifactId == null) {
			// The plugin's instance actions are imported under ac.plugin.PLUGIN.ID
			String instanceActionId = IdentifiersUtils.buildMultiPartsId(IdentifiersUtils.INSTANCE_ACTION_PREFIX, IdentifiersUtils.PLUGIN_PREFIX, pluginId, actionId);
			return pythonExecutionService.applyInstanceAction(instanceActionsDataService.getInstanceAction(instanceActionId), GovernActionContext.getAuthCtxIdentifier(), params);
		}
		// Only this call takes authCtx into account, and its result is unused; the enriched
		// artifact used below is read without the caller.
		artifactsService.getArtifact(authCtx, artifactId);
		EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
		// The action id is looked up in the artifact's blueprint version, and a missing id becomes
		// a NotFoundException.
		@Nullable Action action = enrichedArtifact.blueprintVersion.actions.get(actionId);
		if (action == null) {
			throw new NotFoundException("Action not found: " + actionId);
		}
		return pythonExecutionService.applyArtifactAction(actionId, action, enrichedArtifact, GovernActionContext.getAuthCtxIdentifier(), params);
	}
}
