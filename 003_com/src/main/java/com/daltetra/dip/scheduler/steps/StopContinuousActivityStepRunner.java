/*
 * Stops a list of continuous activities of the scenario's project, one at a time, as a scenario
 * step. Each activity gets its own report item with start and end times, registered as a
 * flow-object event. A failure on one activity is logged and kept while the loop moves on, and the
 * last failure is attached to a FAILED step report. An interruption ends the step at once by being
 * rethrown.
 */
package com.daltetra.dip.scheduler.steps;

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

public class StopContinuousActivityStepRunner implements StepRunner{
    
    public static class StopContinuousActivityParams  extends NonFatalStepParams implements StepParams{
        /**
         * An empty list is valid: run() then stops nothing and reports SUCCESS.
         */
        public List<String> continuousActivityIds = Lists.newArrayList();
    }
	
	public static final StepMeta META = new StepMeta() {
		@Override
		public String getType() {
			return "stop_continuous_activity";
		}

		@Override
		public Class<? extends StepParams> paramsClass() {
			return StopContinuousActivityParams.class;
		}

		@Override
		public StepRunner buildRunner(Scenario scenario, Step step) {
			return new StopContinuousActivityStepRunner(scenario, step, step.getParamsAs(StopContinuousActivityParams.class));
		}

		@Override
		public String buildName(Step step) {
			// Ids ["a","b"] give "Stop continuous activities a b".
			StopContinuousActivityParams params = step.getParamsAs(StopContinuousActivityParams.class);
			StringBuilder sb = new StringBuilder();
			sb.append("Stop continuous activities");
			if (params != null) {
				for(String stopped: params.continuousActivityIds) {
					sb.append(" ");
					sb.append(stopped);
				}
			}
			return sb.toString();
		}

		@Override
		public String buildId(Step step) {
			StopContinuousActivityParams params = step.getParamsAs(StopContinuousActivityParams.class);
			StringBuilder sb = new StringBuilder();
			// A separator is added after the prefix and before each id, so ["a","b"] give
			// "stop_cak__a_b" and an empty list gives "stop_cak_".
			sb.append("stop_cak");
			if (params != null) {
				sb.append("_");
				for(String stopped: params.continuousActivityIds) {
					sb.append("_");
					sb.append(stopped);
				}
			}
			return sb.toString();
		}

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
	};
	
	@Autowired
	private ContinuousActivitiesManager continuousActivitiesManager;
	
	@Autowired
	private ReadWriteJobsInternalDB jobsDatabaseService;
	
	private final StopContinuousActivityParams params;
	private final Step step;
	private final Scenario scenario;
    
	public StopContinuousActivityStepRunner(Scenario scenario, Step step, StopContinuousActivityParams params) {
		this.scenario = scenario;
		this.step = step;
		this.params = params;
	}

	@Override
	public void run(final StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
		logger.info("Stop step "+step.name);
		DSSAuthCtx authCtx = stepRun.getScenarioRun().getRunAsUser();
		String projectKey = scenario.getProjectKey();
		// Holds only the most recent failure; an earlier one is overwritten by a later one.
		Exception thrown = null;
		for(String item: params.continuousActivityIds) {
			// Checked before each activity so an aborted scenario stops the loop between stops.
			ScenarioThread.checkInterrupted();
			ReportTargetItem.ContinuousActivityItem caItem = new ReportTargetItem.ContinuousActivityItem(scenario.getProjectKey(), item);
			logger.info("Will stop "+item);
			ReportItem stopItem = new ReportItem.StoppedContinuousActivity(caItem)
					.withStart(DateTime.now().getMillis());
			
			try {
				continuousActivitiesManager.stop_NT(authCtx, projectKey, item);
				stopItem.withOutcome(ReportItem.Outcome.SUCCESS);
			} catch (InterruptedException iex) {
			    throw iex;
			} catch (Exception e) {
				logger.error("Unable to stop CAK", e);
				thrown = e;
				stopItem.withOutcome(ReportItem.Outcome.FAILED);
			} finally {
				stopItem.withEnd(DateTime.now().getMillis());
			}
			// Registration sits after the try, so it happens for successes and caught failures
			// alike.
			jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(caItem.projectKey, caItem.continuousActivityId), null, null, stepRun.getScenarioRun(), stepRun, stopItem);
		}
		if (thrown != null) {
			stepReportItem.withOutcome(ReportItem.Outcome.FAILED).withThrown(thrown);
		} else {
			stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
		}
		logger.info("Done step "+step.name);		
	}
	
	private static DKULogger logger = DKULogger.getLogger("dip.scenario.stopcak");
}
