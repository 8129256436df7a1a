/*
 * Scenario step that starts an agent review run, waits for it to end, and turns its result counts
 * into the step's outcome. run registers a started report for the review in the jobs database and
 * blocks on the run's future until a final response arrives. It then builds a finished report from
 * the run history item, registers that too, and copies its outcome onto the step report.
 * Exceptions raised in the main body are logged and turned into a FAILED outcome rather than
 * propagated to the scenario.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.agentreview.AgentReviewRun;
import com.daltetra.dip.agentreview.AgentReviewRunHistoryItem;
import com.daltetra.dip.agentreview.AgentReviewRunState;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import org.springframework.beans.factory.annotation.Autowired;

public class RunAgentReviewStepRunner implements StepRunner {

    /**
     * Step settings. run requires agentReviewId, and useActiveVersionOfAgent is passed straight to
     * the review service.
     */
    public static class RunAgentReviewStepParams extends NonFatalStepParams implements StepParams{
        public String projectKey;
        public String agentReviewId;
        public boolean useActiveVersionOfAgent;

        public String getProjectKey() {
            return projectKey;
        }

        public RunAgentReviewStepParams withProjectKey(String projectKey) {
            this.projectKey = projectKey;
            return this;
        }
    }

    /**
     * Step descriptor. Both the name and the ID embed the review ID, so for review rev7 the ID is
     * run_agent_review_rev7.
     */
    public static final StepMeta META = new StepMeta() {
        public final String RUN_AGENT_REVIEW = "run_agent_review";

        @Override
        public Class<? extends StepParams> paramsClass() {
            return RunAgentReviewStepParams.class;
        }

        @Override
        public String getType() {
            return RUN_AGENT_REVIEW;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new RunAgentReviewStepRunner(step, step.getParamsAs(RunAgentReviewStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            RunAgentReviewStepParams stepParams = step.getParamsAs(RunAgentReviewStepParams.class);
            return "Run agent review " + stepParams.agentReviewId;
        }

        @Override
        public String buildId(Step step) {
            RunAgentReviewStepParams stepParams = step.getParamsAs(RunAgentReviewStepParams.class);
            return RUN_AGENT_REVIEW + "_" + stepParams.agentReviewId;
        }

        @Override public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    private final RunAgentReviewStepParams params;
    private final Step step;

    @Autowired
    private AgentReviewService agentReviewService;

    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;

    @Autowired
    private FutureHistoryService futureHistoryService;

    RunAgentReviewStepRunner(Step step, RunAgentReviewStepParams params) {
        this.step = step;
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.infoV("Start step %s", step.name);
        try {
            // The step's start time is recorded before any validation, so the failures below still
            // report a start.
            stepReportItem.withStart(DateTime.now().getMillis());

            String projectKey = stepRun.getScenarioRun().getScenario().getProjectKey();

            String agentReviewId = params.agentReviewId;
            if(agentReviewId == null) {
                throw new IllegalArgumentException("Agent Review ID is mandatory");
            }

            // The review is located in the scenario's own project, which is read from the scenario
            // run rather than from params.
            AnyLoc agentReviewLoc = new AnyLoc(projectKey, agentReviewId);

            // Start agent review run
            long start = System.currentTimeMillis();
            // start is taken before the call, so the started report spans the time spent launching
            // the run.
            AgentReviewRun run = agentReviewService.performRun_NT(stepRun.getScenarioRun().getRunAsUser(), projectKey, agentReviewId, null, false, params.useActiveVersionOfAgent, null);

            ReportTargetItem.AgentReviewRunItem target = new ReportTargetItem.AgentReviewRunItem(projectKey, params.agentReviewId, run.id);
            ReportItem.StartedAgentReviewRun startedReportItem =
                    (ReportItem.StartedAgentReviewRun) new ReportItem.StartedAgentReviewRun(target).withStart(start).withEnd(System.currentTimeMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
            // The started event is registered as soon as the run is launched, before waiting, so
            // it is recorded even if the wait never yields a result.
            jobsDatabaseService.tryRegisterFlowObjectEvent(agentReviewLoc, null, null, stepRun.getScenarioRun(), stepRun, startedReportItem);

            // Wait for Agent Review to run
            FutureResponse<AgentReviewRun> future = futureHistoryService.waitForFinalResponse(run.getFutureHistoryKey());

            // Job did not run
            if(future == null || !future.hasResult || future.result==null) {
                // A missing future, a response without a result, or a null result ends the step as
                // FAILED, and no finished report is registered.
                logger.errorV("Agent Review Run %s failed to start or complete", run.id);
                stepReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
                return;
            }

            AgentReviewRun finishedRun = future.result;

            AgentReviewRunHistoryItem rhi;
            // Only FINISHED and ABORTED runs have a history item to report. Any other final state
            // marks the step FAILED and registers no finished report.
            if(finishedRun.status == AgentReviewRunState.FINISHED || finishedRun.status == AgentReviewRunState.ABORTED) {
                // Getting Agent Review results
                rhi = agentReviewService.getRunHistoryItem_NT(stepRun.getScenarioRun().getRunAsUser(), finishedRun);
                ReportItem.FinishedAgentReviewRun finishedReportItem =
                        (ReportItem.FinishedAgentReviewRun) new ReportItem.FinishedAgentReviewRun(target).withStart(System.currentTimeMillis());
                // The finally registers the finished report even if filling it throws. The
                // exception then reaches the outer catch, which marks the step FAILED.
                try {
                    finishedReportItem.withRunHistoryItem(rhi);

                    // Agent Review was aborted
                    if(finishedRun.status == AgentReviewRunState.ABORTED ) {
                        // Outcomes are checked in priority order: aborted, then any failed item,
                        // then skipped, conflicting or empty items, then success. For example,
                        // nbFail 0 with nbSkipped 2 gives WARNING, while nbFail 1 with nbSkipped 2
                        // gives FAILED.
                        finishedReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.ABORTED);
                    }  else if (rhi.nbFail > 0 ) {
                        finishedReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
                        // scenario has a warning when there are skipped, conflicting or empty items
                    } else if((rhi.nbSkipped > 0) || (rhi.nbConflict > 0) || (rhi.nbEmpty > 0)) {
                        finishedReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.WARNING);
                    } else {
                        finishedReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
                    }
                    // The step takes exactly the finished report's outcome, with its own end time.
                    stepReportItem.withEnd(DateTime.now().getMillis()).withOutcome(finishedReportItem.outcome);
                } finally {
                    // saving finished report in lineage
                    jobsDatabaseService.tryRegisterFlowObjectEvent(agentReviewLoc, null, null, stepRun.getScenarioRun(), stepRun, finishedReportItem);
                }

            } else {
                stepReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
            }
            logger.infoV("Done step %s", step.name);
        }
        catch(Exception e) {
            logger.errorV(e, "Error while computing %s", step.name);
            stepReportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
        }

    }

    private static DKULogger logger = DKULogger.getLogger("dku.scheduler.steps.runagentreview");
}
