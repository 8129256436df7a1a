/*
 * Base class for actions run after a scenario run ends. The constructor reads the run id, project
 * key and scenario id from the run once, so subclasses can use them in run().
 */
package com.daltetra.dip.scheduler.scenarios.postactions;

import com.daltetra.dip.scheduler.scenarios.ScenarioRun;

public abstract class PostScenarioAction {
    protected final ScenarioRun scenarioRun;
    protected final String scenarioRunId;
    protected final String projectKey;
    protected final String scenarioId;

    public PostScenarioAction(ScenarioRun scenarioRun) {
        this.scenarioRun = scenarioRun;
        scenarioRunId = scenarioRun.getRunId();
        projectKey = scenarioRun.getScenario().getProjectKey();
        scenarioId = scenarioRun.getScenario().getId();
    }

    public abstract void run() throws Exception;
}
