/*
 * Runs a scenario step that starts each listed continuous activity in turn as the run-as user,
 * with shared auto-restart loop settings. Each start gets its own timed report item, registered as
 * a flow-object event keyed by project and activity id. A failure in one activity is logged and
 * does not stop the remaining ones. The step ends FAILED with the last error seen if any start
 * failed, and SUCCESS otherwise, including when the list is empty.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.autorestart.AutoRestartingLoopThread;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dataflow.streaming.ContinuousActivitiesManager;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Starts continuous activities
 */
public class StartContinuousActivityStepRunner implements StepRunner {
    public static class StartContinuousActivityParams extends NonFatalStepParams implements StepParams {
        /**
         * Defaults to an empty list, so a step with no ids runs no starts and succeeds.
         */
        public List<String> continuousActivityIds = Lists.newArrayList();
        /**
         * One set of loop parameters is passed to every activity in the list.
         */
        public AutoRestartingLoopThread.AutoRestartingLoopParams loopParams = new AutoRestartingLoopThread.AutoRestartingLoopParams();
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public String getType() {
            return "start_continuous_activity";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return StartContinuousActivityParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new StartContinuousActivityStepRunner(scenario, step, step.getParamsAs(StartContinuousActivityParams.class));
        }

        // Appends each id after the base name; for ids [a, b] this gives "Start continuous
        // activities a b".
        @Override
        public String buildName(Step step) {
            StartContinuousActivityParams params = step.getParamsAs(StartContinuousActivityParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("Start continuous activities");
            if(params != null) {
                for (String started : params.continuousActivityIds) {
                    sb.append(" ").append(started);
                }
            }
            return sb.toString();
        }

        // Appends "_" once when params exist, then "_" and each id. For [a, b] this gives
        // "start_cak__a_b"; for an empty list it gives "start_cak_".
        @Override
        public String buildId(Step step) {
            StartContinuousActivityParams params = step.getParamsAs(StartContinuousActivityParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("start_cak");
            if(params != null) {
                sb.append("_");
                for (String started : params.continuousActivityIds) {
                    sb.append("_").append(started);
                }
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step,
                PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    @Autowired
    private ContinuousActivitiesManager continuousActivitiesManager;
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;

    private final StartContinuousActivityParams params;
    private final Step step;
    private final Scenario scenario;

    public StartContinuousActivityStepRunner(Scenario scenario, Step step, StartContinuousActivityParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    @Override
    public void run(final StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);

        DSSAuthCtx authCtx = stepRun.getScenarioRun().getRunAsUser();
        String projectKey = scenario.getProjectKey();
        // Holds the most recent failure; each later failure overwrites it, so only the last one is
        // attached to the step.
        Exception thrown = null;
        for(String item : params.continuousActivityIds) {
            // Called before each start, so an interruption is checked between activities rather
            // than only once at the beginning.
            ScenarioThread.checkInterrupted();

            ReportTargetItem.ContinuousActivityItem caItem = new ReportTargetItem.ContinuousActivityItem(scenario.getProjectKey(), item);

            logger.info("Will start " + item);
            ReportItem startItem = new ReportItem.StartedContinuousActivity(caItem).withStart(DateTime.now().getMillis());
            try {
                continuousActivitiesManager.start_NT(authCtx, projectKey, item, params.loopParams);
                startItem.withOutcome(ReportItem.Outcome.SUCCESS);
            } catch (InterruptedException iex) {
                throw iex;
            } catch (Exception e) {
                logger.error("Unable to start CAK", e);
                thrown = e;
                startItem.withOutcome(ReportItem.Outcome.FAILED);
            } finally {
                startItem.withEnd(DateTime.now().getMillis());
            }
            // Sits outside the try, so it runs for each success and each non-interrupt failure,
            // not for an interrupted start.
            jobsDatabaseService.tryRegisterFlowObjectEvent(
                    new AnyLoc(caItem.projectKey, caItem.continuousActivityId),
                    null,
                    null,
                    stepRun.getScenarioRun(),
                    stepRun,
                    startItem);
        }


        // Any failed start makes the whole step FAILED, reported with the last exception rather
        // than thrown.
        if(thrown != null) {
            stepReportItem.withOutcome(ReportItem.Outcome.FAILED).withThrown(thrown);
        } else {
            stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
        }
        logger.info("Done step " + step.name);
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.startcak");
}
