/*
 * Executes one given scenario run; implementations may throw any exception.
 */
package com.daltetra.dip.scheduler.scenarios;

public interface ScenarioRunner {
	void run(ScenarioRun scenarioRun) throws Exception;
}
