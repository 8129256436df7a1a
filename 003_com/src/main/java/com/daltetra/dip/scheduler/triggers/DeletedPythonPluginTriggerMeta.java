/*
 * TriggerMeta for a Python plugin trigger whose plugin has been deleted. The constructor builds a
 * LoadedPythonPluginTrigger descriptor, giving it the label "deleted-pytrigger_<pluginId>_<id>"
 * and null as the last argument. getType and getLoadedDesc both read from that descriptor.
 * buildRunner still returns an ordinary PythonPluginTriggerRunner built from the same descriptor
 * and plugin id.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

public class DeletedPythonPluginTriggerMeta implements TriggerMeta, IPluginifiedMeta {

	public DeletedPythonPluginTriggerMeta(String pluginId, String id) {
		// For plugin p and trigger id t the string passed is "deleted-pytrigger_p_t".
		desc = new LoadedPythonPluginTrigger(id, pluginId, "deleted-pytrigger_"+pluginId +"_"+id, null);
		this.pluginId = pluginId;
	}

    @Override
	public IElementLoadedDesc getLoadedDesc() {
		return desc;
	}

    @Override
    public String getType() {
        // The type comes from the descriptor built in the constructor, not from a separate field.
        return desc.triggerType;
    }

    @Override
    public Class<? extends TriggerParams> paramsClass() {
        return PythonPluginTriggerRunner.PythonPluginTriggerParams.class;
    }

    @Override
    public TriggerRunner buildRunner(Scenario scenario, Trigger trigger) {
        // The runner receives the same descriptor and plugin id kept by this meta.
        return new PythonPluginTriggerRunner(scenario, pluginId, desc, trigger, trigger.getParamsAs(PythonPluginTriggerRunner.PythonPluginTriggerParams.class));
    }

    @Override
    public Integer getForcedTriggerLoopDelay(Trigger trigger, String currentState, boolean loopStarting) {
        // No forced loop delay, and delayIfScenarioAlreadyRuns below returns false.
        return 0;
    }

    @Override
    public boolean delayIfScenarioAlreadyRuns() {
        return false;
    }

    @Override
    public String getDigest(Trigger trigger) {
        // No digest text is given for this trigger type.
        return null;
    }

    @Override
    public DateTime getExpectedNextRun(Trigger trigger, String stateString) {
        return null;
    }
    
    private final LoadedPythonPluginTrigger desc;
    private final String pluginId;
}
