/*
 * Scenario step that starts one agent review run in the scenario's project, waits for it to
 * finish, and maps the finished run's status and counts to a step outcome. A started event is
 * registered against the review through the jobs database. A finished event is also registered for
 * runs that finish or are aborted. Any exception is caught and recorded as a FAILED step rather
 * than rethrown.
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
     * Step settings. agentReviewId must be set. run does not read projectKey and takes the project
     * from the scenario instead.
     */
    public static class RunAgentReviewStepParams extends NonFatalStepParams implements StepParams {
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

    public static final StepMeta META = new StepMeta() {
        // Serves as the step type and also as the prefix of the step id, for example
        // run_agent_review_R1 for review id R1.
        public final String RUN_AGENT_REVIEW = "run_agent_review";
        
        @Override
        public Class<? extends StepParams> paramsClass() {
            return RunAgentReviewStepParams.class;
        }

        @Override
        public String getType() {
            return RUN_AGENT_REVIEW;
        }

        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new RunAgentReviewStepRunner(step, step.getParamsAs(RunAgentReviewStepParams.class));
        }

        public String buildName(Step step) { 
            RunAgentReviewStepParams stepParams = (RunAgentReviewStepParams) step.getParamsAs(RunAgentReviewStepParams.class);
            return "Run agent review " + stepParams.agentReviewId;
        }

        public String buildId(Step step) {
            RunAgentReviewStepParams stepParams = (RunAgentReviewStepParams) step.getParamsAs(RunAgentReviewStepParams.class);
            return RUN_AGENT_REVIEW + "_" + stepParams.agentReviewId;
        }

        // Returns null, reporting no unavailable plugin components for this step type.
        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey,
                Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
        
    };
    
    private final RunAgentReviewStepParams params;
    private final Step step;
    /**
     * Field-injected, so the runner must be wired before run is called; the constructor sets only
     * the step and its params.
     */
    @Autowired private AgentReviewService agentReviewService;
    @Autowired private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired private FutureHistoryService futureHistoryService;

    RunAgentReviewStepRunner(Step step, RunAgentReviewStepParams params) {
        this.step = step;
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.infoV("Start step %s", step.name);
        try {
            stepReportItem.withStart(DateTime.now().getMillis());
            
            String projectKey = stepRun.getScenarioRun().getScenario().getProjectKey();
            
            String agentReviewId = params.agentReviewId;
            if (agentReviewId == null) {
                throw new IllegalArgumentException("Agent Review ID is mandatory");
            }
            AnyLoc agentReviewLoc = new AnyLoc(projectKey, agentReviewId);
            
            // Start time of the started-run event, taken before the run is requested.
            long start = System.currentTimeMillis();
            // Starts the run as the scenario's run-as user. The returned run supplies the id used
            // in the report target and the future key that is waited on below.
            AgentReviewRun run = agentReviewService.performRun_NT(stepRun.getScenarioRun().getRunAsUser(), projectKey, agentReviewId,
                    null, false, params.useActiveVersionOfAgent, null, null);
            
            ReportTargetItem.AgentReviewRunItem target = new ReportTargetItem.AgentReviewRunItem(projectKey, params.agentReviewId, run.id);
            ReportItem.StartedAgentReviewRun startedReportItem = (ReportItem.StartedAgentReviewRun) new ReportItem.StartedAgentReviewRun(target)
                    .withStart(start)
                    .withEnd(System.currentTimeMillis())
                    .withOutcome(ReportItem.Outcome.SUCCESS);
            jobsDatabaseService.tryRegisterFlowObjectEvent(agentReviewLoc, null, null,
                        stepRun.getScenarioRun(), stepRun, startedReportItem);

            // Blocks this thread until the review's future has a final response.
            FutureResponse<AgentReviewRun> future = futureHistoryService.waitForFinalResponse(run.getFutureHistoryKey());
            // A missing response, or one without a result, fails the step and returns early
            // without registering a finished event and without the done log.
            if (future == null || !future.hasResult || future.result == null) {
                logger.errorV("Agent Review Run %s failed to start or complete", run.id);
                stepReportItem.withEnd(DateTime.now().getMillis())
                    .withOutcome(ReportItem.Outcome.FAILED);
                return;
            } else {
                AgentReviewRun finishedRun = future.result;

                // Only FINISHED and ABORTED runs get a history item and a finished event; any
                // other final status just fails the step.
                if (finishedRun.status != AgentReviewRunState.FINISHED && finishedRun.status != AgentReviewRunState.ABORTED) {
                    stepReportItem.withEnd(DateTime.now().getMillis())
                    .withOutcome(ReportItem.Outcome.FAILED);
                } else {
                    AgentReviewRunHistoryItem rhi = agentReviewService.getRunHistoryItem_NT(stepRun.getScenarioRun().getRunAsUser(), finishedRun);
                    // The finished event is timed from here, after the history item is fetched,
                    // not from the start of the run.
                    ReportItem.FinishedAgentReviewRun finishedReportItem = (ReportItem.FinishedAgentReviewRun) new ReportItem.FinishedAgentReviewRun(target)
                            .withStart(System.currentTimeMillis());
                    try {
                        finishedReportItem.withRunHistoryItem(rhi);
                        // Checked in order: aborted gives ABORTED; any failure gives FAILED;
                        // otherwise any skipped, conflicting or empty result gives WARNING;
                        // otherwise SUCCESS. For example, nbFail 0 and nbSkipped 2 give WARNING.
                        if (finishedRun.status == AgentReviewRunState.ABORTED) {
                            finishedReportItem.withEnd(DateTime.now().getMillis())
                                .withOutcome(ReportItem.Outcome.ABORTED);
                        } else if (rhi.nbFail > 0) {
                            finishedReportItem.withEnd(DateTime.now().getMillis())
                                .withOutcome(ReportItem.Outcome.FAILED);
                        } else if (rhi.nbSkipped > 0 || rhi.nbConflict > 0 || rhi.nbEmpty > 0) {
                            finishedReportItem.withEnd(DateTime.now().getMillis())
                                .withOutcome(ReportItem.Outcome.WARNING);
                        } else {
                            finishedReportItem.withEnd(DateTime.now().getMillis())
                                .withOutcome(ReportItem.Outcome.SUCCESS);
                        }
                        // The step takes the outcome of the finished event.
                        stepReportItem.withEnd(DateTime.now().getMillis())
                            .withOutcome(finishedReportItem.outcome);
                    } finally {
                        // Registered in finally, so the finished event is written even when
                        // setting the outcome throws; the outer catch then marks the step FAILED.
                        jobsDatabaseService.tryRegisterFlowObjectEvent(agentReviewLoc, null, null,
                                stepRun.getScenarioRun(), stepRun, finishedReportItem);
                    }
                }
            }
            
            logger.infoV("Done step %s", step.name);
        } catch (Exception e) {
            // Errors are logged and recorded as FAILED instead of propagating to the scenario
            // runner.
            logger.errorV(e, "Error while computing %s", step.name);
            stepReportItem.withEnd(DateTime.now().getMillis())
                .withOutcome(ReportItem.Outcome.FAILED);
        }
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.scheduler.steps.runagentreview");
}
