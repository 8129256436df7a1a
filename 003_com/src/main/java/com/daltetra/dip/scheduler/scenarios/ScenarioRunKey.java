/*
 * Identifies one run of a scenario by the scenario's project key, its id and a run id, so that
 * keys built from different Scenario objects with the same values match in hash maps. The
 * with-methods change this instance and return it, so changing a key while it is stored in a hash
 * structure would make it unfindable.
 */
package com.daltetra.dip.scheduler.scenarios;

import java.util.Objects;

public class ScenarioRunKey {

	public ScenarioRunKey() {
	}

	/**
	 * Shares the source's Scenario reference rather than cloning it.
	 */
	public ScenarioRunKey(ScenarioRunKey src) {
		this.scenario = src.getScenario();
		this.runId = src.getRunId();
	}

	public Scenario scenario;
	public String runId;

	public Scenario getScenario() {
		return scenario;
	}

	public String getRunId() {
		return runId;
	}

	public ScenarioRunKey withScenario(Scenario scenario) {
		this.scenario = scenario;
		return this;
	}

	public ScenarioRunKey withRunId(String runId) {
		this.runId = runId;
		return this;
	}

	@Override
	public int hashCode() {
		// Uses the same three values as equals, so equal keys hash alike.
		return Objects.hash(scenario.getProjectKey(), scenario.getId(), runId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ScenarioRunKey other = (ScenarioRunKey) obj;
		// Two null project keys count as equal here.
		if (scenario.getProjectKey() == null) {
			if (other.getScenario().getProjectKey() != null)
				return false;
		} else if (!scenario.getProjectKey().equals(other.getScenario().getProjectKey()))
			return false;
		if (scenario.getId() == null) {
			if (other.getScenario().getId() != null)
				return false;
		} else if (!scenario.getId().equals(other.getScenario().getId()))
			return false;
		if (!runId.equals(other.runId))
			return false;
		return true;
	}
}
