/*
 * Runs a macro ("runnable") as a scenario step and records its outcome in the step report. META
 * maps the type "runnable" to DSSRunnableStepParams, derives step ids from the runnable type, and
 * exposes the macro as a plugin component. run checks rights and launches the macro inside a read
 * transaction, with a compute resource usage context set on the current thread during the launch.
 * After the transaction closes, it waits for the final response and maps an error, failure or
 * success onto the step report. A success that carries typed data is also registered as a flow
 * object event.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.IPluginifiedHolderMeta;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.runnables.DSSRunnableResult;
import com.daltetra.dip.scheduler.runnables.DSSRunnablesService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class DSSRunnableStepRunner implements StepRunner {
	/**
	 * runnableType names the macro to run. config and adminConfig are passed unchanged to the
	 * runnables service when the macro is launched.
	 */
	public static class DSSRunnableStepParams extends NonFatalStepParams implements StepParams {
		public String runnableType;
		public JsonObject config;
		public JsonObject adminConfig;
	}

	public static final StepMeta META = new StepMetaWithPluginifiedHolder() {
		@Override
		public Class<? extends StepParams> paramsClass() {
			return DSSRunnableStepParams.class;
		}

		@Override
		public String getType() {
			return "runnable";
		}

		@Override
		public StepRunner buildRunner(Scenario scenario, Step step) {
			return new DSSRunnableStepRunner(step, step.getParamsAs(DSSRunnableStepParams.class));
		}

		@Override
		public String buildName(Step step) {
			return "Execute macro";
		}

		@Override
		public String buildId(Step step) {
			DSSRunnableStepParams params = step.getParamsAs(DSSRunnableStepParams.class);
			StringBuilder sb = new StringBuilder();
			sb.append("runmacro");
			// For example, a runnableType of "myMacro" gives "runmacro_myMacro". A null params or
			// blank type gives "runmacro".
			if (params != null && StringUtils.isNotBlank(params.runnableType)) {
				sb.append("_");
				sb.append(params.runnableType);
			}
			return sb.toString();
		}
		
		@Override
		public List<IPluginifiedHolderMeta.Pluginifiable> getPluginifiables(Object object, String payload) {
			ArrayList<IPluginifiedHolderMeta.Pluginifiable> components = Lists.newArrayList();

			// Accepts either a Pluginifiable wrapping a Step or a bare Step. Any other object
			// yields an empty list.
			Step currentStep = null;
			if(object instanceof IPluginifiedHolderMeta.Pluginifiable) {
				currentStep = ((Step)((IPluginifiedHolderMeta.Pluginifiable)object).object);
			}else if (object instanceof Step) {
				currentStep = ((Step)object);
			}

			if(null != currentStep) {
				DSSRunnableStepParams stepParams = currentStep.getParamsAs(DSSRunnableStepParams.class);
				// Each recognised step contributes exactly one component of kind "macro", carrying
				// the macro type and its config.
				components.add(new IPluginifiedHolderMeta.Pluginifiable("macro", stepParams.runnableType, stepParams.config));
			}
			return components;
		}
		
	};

	/**
	 * These are not set by the constructor; run relies on all four being injected before it is
	 * called.
	 */
	@Autowired
	private DSSRunnablesService dssRunnablesService;
	@Autowired
	private ReadWriteJobsInternalDB jobsDatabaseService;
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private FutureService futureService;

	private final Step step;
	private final DSSRunnableStepParams params;

	public DSSRunnableStepRunner(Step step, DSSRunnableStepParams params) {
		this.step = step;
		this.params = params;
	}

	@Override
	public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
		logger.info("Start step " + step.getName());
		AuthCtx authCtx = stepRun.getScenarioRun().getRunAsUser();
		String projectKey = stepRun.getScenarioRun().getScenario().getProjectKey();
		String scenarioId = stepRun.getScenarioRun().getScenario().getId();
		String runId = stepRun.getScenarioRun().getRunId();
		// The context folder is named after the step alone, inside the run folder, and is not
		// created here.
		File contextDir = DKUFileUtils.getWithin(ScenarioRunContext.scenarioRunFolder(projectKey, scenarioId, runId), step.getName());

		FutureResponse<DSSRunnableResult> fr;
		long started;
		long ended;

		// The read transaction covers only the rights check and the launch. Waiting for the result
		// happens after it closes, so it is not held open while the macro runs.
		try (Transaction t = transactionService.beginRead()) {
			if (!dssRunnablesService.canRun(params.runnableType, authCtx, projectKey)) {
				stepReportItem.withOutcome(ReportItem.Outcome.FAILED).withThrown(new DKUSecurityException("Insufficient rights to run macro"));
				// A null fr skips all result handling below. started is assigned only because Java
				// requires it to be definitely assigned before its later use.
				fr = null;
				started = 0L;
			} else {
				started = DateTime.now().getMillis();
				// The context is set on the thread only for the launch call. The finally clears it
				// even if run throws, so later work on this thread does not inherit it.
				CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forMacro(authCtx, params.runnableType,
					projectKey, scenarioId, null, null));
				try {
					fr = dssRunnablesService.run(params.runnableType, authCtx, projectKey, params.config, params.adminConfig, contextDir);
				} finally {
					CurrentComputeResourceUsageContext.clear();
				}
			}
		}
		if (fr != null) {
			// Blocks until the final response. ended is taken afterwards, so start to end spans
			// both the launch and the wait.
			fr = futureService.waitForFinalResponse(fr);
			DSSRunnableResult result = fr.result;
			ended = DateTime.now().getMillis();
			// An error takes precedence over a failure, and only the failure branch attaches the
			// macro's log tail.
			if (result.error != null) {
				stepReportItem.withOutcome(ReportItem.Outcome.FAILED).withThrown(result.error);
			} else if (result.failure != null) {
				stepReportItem.withOutcome(ReportItem.Outcome.FAILED).withThrown(result.failure).withLogTail(result.logTail);
			} else {

				// A produced item is registered only when both type and data are present. Without
				// them the step still succeeds, but nothing is registered.
				if (result.type != null && result.data != null) {
					ReportItem.ProducedByRunnable produced = new ReportItem.ProducedByRunnable(result.data).withResultType(result.type).withResultLabel(result.label);
					produced.withOutcome(ReportItem.Outcome.SUCCESS).withStart(started).withEnd(ended);
					// The event is located by project key and runnable type, with the produced
					// item's start and end set from the timestamps above.
					jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(projectKey, params.runnableType), null, null, 
						stepRun.getScenarioRun(), stepRun, produced);
				}

				stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
			}
		}
		logger.info("Done step " + step.name);
	}

	private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.runnable");
}
