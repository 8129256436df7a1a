/*
 * Scenario-run settings: user sync is off by default, and a failed sync aborts unless set to WARN.
 */
package com.daltetra.dip.security.scenario;

public class ScenarioSecuritySettings {

	public enum ScenarioUserSyncFailureAction {
		ABORT,
		WARN
	}

	// scenario user sync
	public boolean syncUserOnScenarioRun = false;
	public ScenarioUserSyncFailureAction userSyncFailureAction = ScenarioUserSyncFailureAction.ABORT;

}
