/*
 * Describes a step whose Python plugin is no longer available. It records the plugin id and
 * component id in a loaded descriptor, from which its type is built. It reuses
 * PythonPluginStepRunner's params class, so stored params can still be read. It supplies no runner
 * and no id, and it reports every step as unavailable.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.scheduler.scenarios.Scenario;

public class DeletedPythonPluginStepMeta implements StepMeta, IPluginifiedMeta {

	private final LoadedPythonPluginStep desc;
	
	public DeletedPythonPluginStepMeta(String pluginId, String id) {
		// For plugin "p" and id "s", the type becomes "deleted-pystep_p_s". The last descriptor
		// argument is left null.
		desc = new LoadedPythonPluginStep(id, pluginId, "deleted-pystep_" + pluginId + "_" + id, null);
	}
	
	@Override
	public String getType() {
		return desc.stepType;
	}

	@Override
	public Class<? extends StepParams> paramsClass() {
		return PythonPluginStepRunner.PythonPluginStepParams.class;
	}

	@Override
	public StepRunner buildRunner(Scenario scenario, Step step) {
		return null; // let's hope people don't call this
	}

	@Override
	public String buildName(Step step) {
		return "custom python from deleted plugin";
	}

	@Override
	public String buildId(Step step) {
		// Returns no id, unlike the other step descriptors, which build one from their params.
		return null;
	}

	@Override
	public IElementLoadedDesc getLoadedDesc() {
		return desc;
	}

	@Override
	public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
		// The unavailability info is built from the step's own type, with no object type.
		return new UnavailableStepInfo(step, UnavailableStepInfo.fromObjectTypeAndType(null, step.getType()));
	}

}
