/*
 * Defines a scenario step that aborts the most recent run of a target scenario. Its params name
 * the target scenario and, optionally, the project it belongs to, and validation requires only a
 * non-blank scenario id. At run time, inside a read transaction, the step checks that the run-as
 * user holds WRITE_CONF on the target project. It then loads the scenario and aborts its latest
 * run thread if that thread is alive and not already aborting. A ScenarioKillResult describing
 * what was found is stored as the step's payload and output. The step reports success whether or
 * not anything was killed, unless the permission check or the lookup throws.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenarioRunsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class KillScenarioStepRunner implements StepRunner {
    public static class KillScenarioStepParams extends NonFatalStepParams implements StepParams {
        public String projectKey;
        public String scenarioId;

        public String getProjectKey() {
            return projectKey;
        }

        public String getScenarioId() {
            return scenarioId;
        }

        /**
         * Fluent setters return this, so the project key and scenario id can be chained when
         * building params.
         */
        public KillScenarioStepParams withProjectKey(String projectKey) {
            this.projectKey = projectKey;
            return this;
        }

        public KillScenarioStepParams withScenarioId(String scenarioId) {
            this.scenarioId = scenarioId;
            return this;
        }

        @Override
        public void validate() throws IllegalConfigurationException {
            // Only scenarioId is required; a missing project key means the running scenario's
            // project is used at run time.
            if (StringUtils.isBlank(scenarioId)) {
                throw new IllegalConfigurationException("Missing value for scenarioId");
            }
        }
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return KillScenarioStepParams.class;
        }

        @Override
        public String getType() {
            return "kill_scenario";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new KillScenarioStepRunner(scenario, step, step.getParamsAs(KillScenarioStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            KillScenarioStepParams params = step.getParamsAs(KillScenarioStepParams.class);
            // A null scenario id still produces the prefix with a trailing space, "kill scenario
            // ".
            return "kill scenario " + (params != null && params.scenarioId != null ? params.scenarioId : "");
        }

        @Override
        public String buildId(Step step) {
            // Project P and scenario S give "kill_scenario_P.S"; with a blank project key the
            // result is "kill_scenario_S".
            KillScenarioStepParams  params = step.getParamsAs(KillScenarioStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("kill_scenario");
            if (params != null ) {
                sb.append("_");
                if (!StringUtils.isBlank(params.getProjectKey())) {
                    sb.append(params.getProjectKey()).append(".");
                }
                sb.append(params.getScenarioId());
            }
            return sb.toString();

        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    private final KillScenarioStepParams params;
    private final Scenario scenario;
    private final Step step;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ScenariosService scenariosService;

    @Autowired
    private ScenarioRunsService scenarioRunsService;

    @Autowired
    private ProjectsService projectsService;

    KillScenarioStepRunner(Scenario scenario, Step step, KillScenarioStepParams params){
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    /**
     * All flags false means no live run was found; wasRunning with alreadyAborted means the run
     * was already aborting; wasRunning with killed means this step sent the abort.
     */
    public static class ScenarioKillResult {
        public boolean killed;
        public boolean wasRunning;
        public boolean alreadyAborted;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);
        // Only a null project key falls back to this scenario's project; a blank one is passed on
        // unchanged.
        String projectKey = (params.getProjectKey() != null) ? params.getProjectKey() : scenario.getProjectKey();
        String scenarioId = params.getScenarioId();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx runAsUser = stepRun.getScenarioRun().getRunAsUser();
            // Permission is checked for the user of the current scenario run, before the target
            // scenario is even loaded.
            projectsService.checkPerm(runAsUser, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // This local variable shadows the scenario field, so from here on it refers to the
            // target scenario, not the one running this step.
            final Scenario scenario = scenariosService.getMandatory(projectKey, scenarioId);
            final ScenarioThread scenarioThread = scenarioRunsService.getMostRecentScenarioRun(scenario);
            ScenarioKillResult result = new ScenarioKillResult();
            // When there is no recorded run or its thread has ended, the result keeps all flags
            // false.
            if (scenarioThread != null && scenarioThread.isAlive()) {
                if (scenarioThread.isAborted()) {
                    result.wasRunning = true;
                    result.alreadyAborted = true;
                } else {
                    result.wasRunning = true;
                    result.killed = true;
                    // The abort reason names both this step and the scenario that contains it, so
                    // the aborted run's log shows who stopped it.
                    scenarioThread.abort("Aborted by step '" + stepRun.getStep().getName() + "' in scenario '" + stepRun.getScenarioRun().getScenario().getName() + "'");
                }
            }
            // The same result object is exposed both as the step payload and as the scenario run's
            // output for this step.
            stepRun.payload = result;
            stepRun.getScenarioRun().withStepRunOutput(stepRun, result);
        }
        // Success is reported even when nothing was running to kill.
        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
        logger.info("Done step " + step.name);
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.killscenario");

}
