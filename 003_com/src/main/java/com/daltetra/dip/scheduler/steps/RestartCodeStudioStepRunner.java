/*
 * Restarts one Code Studio object named by id in the step params, as part of a scenario. run
 * checks the id and loads the object in a read transaction. It then asks the runtime manager to
 * restart it as the scenario's run-as user and blocks until the returned future gives its final
 * response. The messages in the result decide FAILED, WARNING or SUCCESS on a per-target report
 * item. That item is registered as a flow object event in a finally block, and the step outcome
 * copies the item's outcome.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.ScenarioCodes;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RestartCodeStudioStepRunner implements StepRunner {

    public static class RestartCodeStudioStepParams extends NonFatalStepParams implements StepParams {
        public String codeStudioId;
    }

    public static final StepMeta META = new StepMeta() {

        @Override
        public Class<? extends StepParams> paramsClass() {
            return RestartCodeStudioStepParams.class;
        }

        @Override
        public String getType() {
            return "restart_code_studio";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new RestartCodeStudioStepRunner(scenario, step, step.getParamsAs(RestartCodeStudioStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            RestartCodeStudioStepParams params = step.getParamsAs(RestartCodeStudioStepParams.class);
            // E.g. id cs1 gives "Restart Code Studio cs1".
            return "Restart Code Studio " + params.codeStudioId;
        }
        @Override
        public String buildId(Step step) {
            // E.g. id cs1 gives "restart_code_studio_cs1"; null params give "restart_code_studio".
            RestartCodeStudioStepParams stepParams = step.getParamsAs(RestartCodeStudioStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("restart_code_studio");

            if (stepParams != null) {
                sb.append("_");
                sb.append(stepParams.codeStudioId);
            }
            return sb.toString();
        }
        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    private final RestartCodeStudioStepParams params;
    private final Scenario scenario;
    private final Step step;

    @Autowired
    private CodeStudioObjectsService codeStudioObjectsService;

    @Autowired
    private CodeStudioRuntimeManager runtimeManager;

    @Autowired
    private FutureService futureService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;

    RestartCodeStudioStepRunner(Scenario scenario, Step step, RestartCodeStudioStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);

        String projectKey = scenario.getProjectKey();

        // Thrown before any report item exists, so no flow object event is registered and the
        // exception leaves run.
        if (StringUtils.isBlank(params.codeStudioId)) {
            throw new CodedException(ScenarioCodes.ERR_SCENARIO_INVALID_STEP_CONFIG,
                "Restart Code Studio step: Code Studio identifier not specified in step configuration");
        }

        final AnyLoc codeStudioLoc = new AnyLoc(projectKey, params.codeStudioId);
        ReportTargetItem.CodeStudioItem target = new ReportTargetItem.CodeStudioItem(projectKey, params.codeStudioId);

        final ReportItem.RestartCodeStudio reportItem = (ReportItem.RestartCodeStudio) new ReportItem.RestartCodeStudio(target)
            .withStart(System.currentTimeMillis());

        try {
            logger.info("Restarting Code Studio " + params.codeStudioId);

            CodeStudioObject codeStudio;
            // The read transaction covers only the lookup and is closed before the restart is
            // started.
            try (Transaction t = transactionService.beginRead()) {
                codeStudio = codeStudioObjectsService.getMandatoryUnsafe(projectKey, params.codeStudioId);
            }

            // Records the run-as setting stored on the Code Studio object, which may differ from
            // the scenario user used for the restart below.
            reportItem.withRunAs(codeStudio.params.runAs);

            FutureResponse<CodeStudioRuntimeManager.CodeStudioStartStopResult> future = runtimeManager.restart(stepRun.getScenarioRun().getRunAsUser(), codeStudio);
            logger.info("Restart in progress, waiting.");
            // Blocks the scenario thread until the restart future reports its final result.
            future = futureService.waitForFinalResponse(future);
            CodeStudioRuntimeManager.CodeStudioStartStopResult result = future.result;

            // Either flag marks the item FAILED, but only messages with ERROR severity go into the
            // text, e.g. errors x and y give "Restart failed : x\ny" with a newline between them.
            if (result.messages.fatal || result.messages.error) {
                String errorsStr = result.messages.messages.stream()
                    .filter(m -> m.severity == InfoMessage.Severity.ERROR)
                    .map(m -> m.message)
                    .collect(Collectors.joining("\n"));
                reportItem.withEnd(DateTime.now().getMillis())
                    .withOutcome(ReportItem.Outcome.FAILED)
                    .withThrown(new Exception("Restart failed : " + errorsStr))
                    .withLogTail(result.futureLog);
            } else if (result.messages.warning) {
                reportItem.withEnd(DateTime.now().getMillis())
                    .withOutcome(ReportItem.Outcome.WARNING);
            } else {
                reportItem.withEnd(DateTime.now().getMillis())
                    .withOutcome(ReportItem.Outcome.SUCCESS);
            }
        } catch (InterruptedException iex) {
            // Rethrown so the scenario aborts; the finally block still registers the event, but
            // the step outcome below is not set.
            throw iex;
        } catch (Exception e) {
            // Any other failure, including a missing Code Studio, is logged and turned into a
            // FAILED item instead of propagating.
            logger.info("Failed to restart Code Studio", e);
            reportItem.withEnd(DateTime.now().getMillis())
                .withOutcome(ReportItem.Outcome.FAILED)
                .withThrown(e);
        } finally {
            jobsDatabaseService.tryRegisterFlowObjectEvent(codeStudioLoc, null, null, stepRun.getScenarioRun(), stepRun, reportItem);
        }

        // The step outcome mirrors this single item, so WARNING and FAILED pass straight to the
        // step.
        stepReportItem.withOutcome(reportItem.getOutcome());
        logger.info("Done step " + step.name);
    }
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.restartcodestudio");

}
