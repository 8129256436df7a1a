/*
 * Scenario step that force-builds, without recursion, the main output dataset of every
 * agentmgmt_tool_inference recipe in the scenario's project. buildJobDef collects those outputs
 * inside a read transaction. run then starts the build job through the inherited helpers, copies
 * the job result into the step report and stores the job status on the step run. When the project
 * has no such recipe, the step succeeds without starting a job.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.dataflow.kernel.master.BuildUtils;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class RunToolInferenceRecipesStepRunner extends AbstractFlowItemBuildingStepRunner<RunToolInferenceRecipesStepRunner.RunToolInferenceRecipesStepParams>  {

	/**
	 * Adds no settings to the inherited flow-item building params.
	 */
	public static class RunToolInferenceRecipesStepParams extends AbstractFlowItemBuildingStepRunner.FlowItemBuildingStepParams {
	}

	public static final StepMeta META = new StepMeta() {

		@Override
		public String getType() {
			return "run_tool_inference_recipes";
		}

		@Override
		public Class<? extends StepParams> paramsClass() {
			return RunToolInferenceRecipesStepParams.class;
		}

		public StepRunner buildRunner(Scenario scenario, Step step) {
			return new RunToolInferenceRecipesStepRunner(scenario, step, step.getParamsAs(RunToolInferenceRecipesStepParams.class));	
		}

		public String buildName(Step step) { 
			return "Run tool inference recipes";
		}

		// The id equals the type, so every step of this kind shares the id
		// run_tool_inference_recipes.
		public String buildId(Step step) {
			return getType();
		}

		@Override
		public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step,
				PluginUsagesInspector pluginUsagesInspector) {
			return null;
		}

	};

	@Autowired private RecipesDAO recipesDAO;

	public RunToolInferenceRecipesStepRunner(Scenario scenario, Step step, RunToolInferenceRecipesStepParams params) {
		super(scenario, step, params);
	}

	@Override
	public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
		logger.infoV("Start step %s", step.name);

		JobDef jobDef = buildJobDef(stepRun);

		// An empty output list ends the step as SUCCESS before any job is created.
		if (jobDef.outputs.isEmpty()) {
			logger.infoV("No tool inference recipe to run in project %s", scenario.getProjectKey());
			stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
			return;
		}

		BuildJobInfo buildJobInfo = runBuildJob(jobDef);

		updateStepReportItemWithJobResult(stepReportItem, buildJobInfo.jobItem);

		EnhancedSerializedJobStatus jobStatus = buildJobInfo.jobStatus;
		// Replaces the step run payload with what getSafeJobStatus returns for the job's status.
		stepRun.payload = getSafeJobStatus(jobStatus); // alter the step run object
		logger.infoV("Done step %s", step.name);
	}

	@Override
	protected JobDef buildJobDef(StepRun stepRun) throws IOException {
		JobDef jobDef = new JobDef();
		jobDef.projectKey = scenario.getProjectKey();
		jobDef.name = "Run tool inference recipes";
		// A forced, non-recursive build: only the listed outputs are built, not their upstream
		// datasets.
		jobDef.type = JobDef.JobType.NON_RECURSIVE_FORCED_BUILD;
		jobDef.triggeredFrom = JobDef.JobTriggerType.SCHEDULER;
		jobDef.scenarioRun = stepRun.getScenarioRun();
		jobDef.stepRun = stepRun;
		jobDef.initiationTimestamp = System.currentTimeMillis();
		jobDef.initiator = stepRun.getScenarioRun().getRunAsUser().getIdentifier();
		try (Transaction ignored = transactionService.beginRead()) {
			// Keyed by full dataset name in first-seen order. If two recipes write the same
			// dataset, putIfAbsent keeps the first, so that dataset becomes a single output.
			Map<String, JobDef.JobOutput> outputsById = new LinkedHashMap<>();
			for (SerializedRecipe recipe : recipesDAO.list(scenario.getProjectKey())) {
				if(!"agentmgmt_tool_inference".equals(recipe.type)) {
					continue;
				}
				// The main output of each matching recipe is resolved against the recipe's own
				// project key.
				AnyLoc outputLoc = recipe.getSingleOutput("main").getLoc(recipe.projectKey);
				JobDef.JobOutput output = new JobDef.JobOutput(outputLoc.getProjectKey(), outputLoc.getId(), null);
				output.type = FlowComputable.FCType.DATASET;
				outputsById.putIfAbsent(outputLoc.getFullName(), output);
			}
			jobDef.outputs.addAll(outputsById.values());
			// expand output partitions
			jobDef.expandInPlaceOutputsTargetPartition(variablesService.getForProject(scenario.getProjectKey()));
			// Job preparation happens inside the read transaction, after output partitions are
			// expanded from the project variables.
			BuildUtils.prepareJobDef("Tool inference", jobDef);
		}
		// The count is of distinct outputs, which can be lower than the number of matching
		// recipes.
		logger.infoV("Built tool inference job with %d recipes: %s", jobDef.outputs.size(), JSON.log(jobDef));
		return jobDef;
	}

	@Override
	protected DKULogger getLogger() {
		return logger;
	}

	private static final DKULogger logger = DKULogger.getLogger("dip.scenario.runtoolinferencerecipes");
}
