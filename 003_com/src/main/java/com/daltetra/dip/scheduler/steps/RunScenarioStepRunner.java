/*
 * Runs another scenario as one step of the current scenario and waits for it to finish. META ties
 * the "run_scenario" step type to its params class and builds the runner, display name and id. The
 * runner checks the run-as user's WRITE_CONF privilege on the target project inside a read
 * transaction and loads the target scenario there. It then fires that scenario through a "sub"
 * trigger that carries the parent trigger's params and the parent run's variables, blocks on the
 * returned future, and copies the child outcome onto this step's report item. run relies on the
 * autowired service fields, which the constructor does not set.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RunScenarioStepRunner implements StepRunner {
    /**
     * projectKey may be left null, and run then falls back to the calling scenario's project.
     * handleWarningsAs replaces only a WARNING outcome of the child run; its default of WARNING
     * leaves warnings unchanged.
     */
    public static class RunScenarioStepParams extends NonFatalStepParams implements StepParams {
        public String projectKey, scenarioId;
        public ReportItem.Outcome handleWarningsAs = ReportItem.Outcome.WARNING;

        public String getProjectKey() {
            return projectKey;
        }

        public String getScenarioId() {
            return scenarioId;
        }

        /**
         * Fluent setters return this so that params can be built in one chained expression.
         */
        public RunScenarioStepParams withProjectKey(String projectKey) {
            this.projectKey = projectKey;
            return this;
        }

        public RunScenarioStepParams withScenarioId(String scenarioId) {
            this.scenarioId = scenarioId;
            return this;
        }
    }

    public final static StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return RunScenarioStepParams.class;
        }

        @Override
        public String getType() {
            return "run_scenario";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new RunScenarioStepRunner(scenario, step, step.getParamsAs(RunScenarioStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            RunScenarioStepParams stepParams = step.getParamsAs(RunScenarioStepParams.class);
            // With scenarioId "S" the name is "run scenario S". With null params or a null id it
            // is "run scenario " with an empty tail.
            return "run scenario " + (stepParams != null && stepParams.scenarioId != null ? stepParams.scenarioId : "");
        }

        @Override
        public String buildId(Step step) {
            RunScenarioStepParams stepParams = step.getParamsAs(RunScenarioStepParams.class);
            // Example: projectKey "P" and scenarioId "S" give "run_scenario_P.S", and a blank
            // projectKey gives "run_scenario_S". Null params give just "run_scenario", and a null
            // scenarioId is appended as the text null.
            StringBuilder sb = new StringBuilder();
            sb.append("run_scenario");
            if (stepParams != null) {
                sb.append("_");
                if (!StringUtils.isBlank(stepParams.getProjectKey())) {
                    sb.append(stepParams.getProjectKey());
                    sb.append(".");
                }
                sb.append(stepParams.getScenarioId());
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    private final RunScenarioStepParams params;
    private final Scenario scenario;
    private final Step step;

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ScenariosService scenariosService;
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private ScenariosTriggerService scenariosTriggerService;

    RunScenarioStepRunner(Scenario scenario, Step step, RunScenarioStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);

        // An explicit projectKey lets the step run a scenario from another project; otherwise the
        // parent scenario's project is used.
        String projectKey = (params.getProjectKey() != null ? params.getProjectKey() : scenario.getProjectKey());
        String scenarioId = params.getScenarioId();
        DSSAuthCtx runAsUser = stepRun.getScenarioRun().getRunAsUser();

        Scenario scenarioToRun;
        // Both the privilege check and the lookup run in this read transaction. The transaction
        // closes at the end of the block, before the child is fired and awaited.
        try (Transaction t = transactionService.beginRead()) {
            // Launching requires WRITE_CONF on the target project, not just read access. The
            // SecurityException escapes run and fails the step.
            if (!permissionsService.hasProjectPrivilege(runAsUser, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                throw new SecurityException(
                        "User " + runAsUser.getIdentifier() + " does not have the required permission on project " + projectKey);
            }

            scenarioToRun = scenariosService.getMandatory(projectKey, scenarioId);
        }

        // The child run reuses the parent trigger's params, so values passed to the parent trigger
        // reach the child.
        TriggerFire subTrigger = new TriggerFire()
                .withScenario(scenarioToRun)
                .withParams(stepRun.getScenarioRun().getTrigger().getParams());

        // Type and id "sub" and the name "From scenario" mark this run as launched by another
        // scenario rather than by a real trigger.
        subTrigger.withTrigger(new Trigger().withType("sub").withId("sub").withName("From scenario"));
        // The parent run's variables and run-as user are handed on, so the child runs with the
        // same identity.
        FutureResponse<ReportItem> future = scenariosTriggerService.fire(scenarioToRun, subTrigger, stepRun.getScenarioRun().getVariables(), runAsUser);

        // fire can return null; waitForFinalResponse is only called on a real future, and it
        // blocks until the child finishes.
        if (future != null) {
            future = futureService.waitForFinalResponse(future);
        }

        // The step counts as having run only when the sub trigger was not cancelled and the future
        // finished with a non-null result. Any other case throws the generic exception below and
        // fails the step.
        if ((!subTrigger.cancelled) && (future != null) && future.hasResult && (future.result != null)) {
            // Records an event keyed by the target project and scenario that links the parent run,
            // this step run and the child's report.
            jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(projectKey,scenarioId), null, null, stepRun.getScenarioRun(), stepRun, future.result);

            // Example: a child WARNING with handleWarningsAs SUCCESS yields SUCCESS. A child
            // FAILED or SUCCESS is copied as it is.
            if (future.result.outcome == ReportItem.Outcome.WARNING) {
                stepReportItem.withOutcome(params.handleWarningsAs);
            } else {
                stepReportItem.withOutcome(future.result.outcome);
            }

            logger.info("Done step " + step.name);

        } else {
            throw new Exception("Scenario didn't run");
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.runscenario");
}
