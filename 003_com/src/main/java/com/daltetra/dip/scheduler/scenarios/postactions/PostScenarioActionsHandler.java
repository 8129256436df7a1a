/*
 * Spring service that, when a scenario run ends, enqueues one asynchronous task on
 * AsyncTasksService under the post-scenario-actions name. The task label names the project key,
 * scenario id and run id. The queued Runnable then runs the log compression and localconfig
 * compression actions one after the other.
 */
package com.daltetra.dip.scheduler.scenarios.postactions;

import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.server.services.AsyncTasksService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PostScenarioActionsHandler {
    @Autowired
    private AsyncTasksService asyncTasksService;

    public void onEndOfScenario(ScenarioRun scenarioRun) {
        Scenario scenario = scenarioRun.getScenario();
        asyncTasksService.enqueue("post-scenario-actions",
                "Post scenario actions projectKey=" + scenario.getProjectKey() + " scenarioId=" + scenario.getId() + " scenarioRunId=" + scenarioRun.getRunId(),
                new ScenarioCleanuper(scenarioRun)
        );
    }

    private static class ScenarioCleanuper implements Runnable {
        private final ScenarioRun scenarioRun;

        public ScenarioCleanuper(ScenarioRun scenarioRun) {
            this.scenarioRun = scenarioRun;
        }

        @Override
        public void run() {
            // An exception from the log step skips the localconfig step. It is wrapped in a
            // RuntimeException because Runnable.run cannot throw checked exceptions.
            try {
                // compress the scenario run's logs, then its localconfig folder
                new CompressScenarioLogs(scenarioRun).run();
                new CompressLocalconfig(scenarioRun).run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
