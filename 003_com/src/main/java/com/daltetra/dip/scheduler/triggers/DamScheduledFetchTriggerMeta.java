/*
 * Singleton TriggerMeta for the "dam-scheduled-fetch" trigger type, whose params class is empty
 * and which refuses to build a runner.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

public class DamScheduledFetchTriggerMeta implements TriggerMeta {
	
	public static final DamScheduledFetchTriggerMeta INSTANCE = new DamScheduledFetchTriggerMeta();
	
	public static final String TYPE = "dam-scheduled-fetch";
	
	/**
	 * Private, so INSTANCE is the only instance that can exist.
	 */
	private DamScheduledFetchTriggerMeta(){
		
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Class<? extends TriggerParams> paramsClass() {
		return DamScheduledFetchTriggerParams.class;
	}

	@Override
	public TriggerRunner buildRunner(Scenario scenario, Trigger trigger) {
		// Any attempt to run this trigger type through a runner fails here; per its message, such
		// triggers are created in code.
		throw new UnsupportedOperationException("DAM scheduled fetch triggers are created programmatically");
	}

	@Override
	public Integer getForcedTriggerLoopDelay(Trigger trigger, String currentState, boolean loopStarting) {
		return 0;
	}
	
	@Override
    public boolean delayIfScenarioAlreadyRuns() {
        return true;
    }

	@Override
	public String getDigest(Trigger trigger) {
		return "DAM scheduled fetch";
	}

	@Override
	public DateTime getExpectedNextRun(Trigger trigger, String stateString) {
		return null;
	}
	
	public static class DamScheduledFetchTriggerParams implements TriggerParams {}

}
