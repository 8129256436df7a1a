/*
 * Builds and sends one scenario report for a scenario run through the reporter's messaging
 * integration. A runner is made through the META builder, which autowires the three services that
 * sendMessage uses. sendOnStart and sendOnEnd act only when the reporter's phase matches, then
 * call sendMessage. sendMessage reads the run's report items inside a read transaction and feeds
 * each item to every distillation unit. It then builds a variable lookup, optionally adds
 * variables from user Python code, checks the run condition and hands a ScenarioReportEvent to the
 * sender.
 */
package com.daltetra.dip.scheduler.reports;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.integrations.IntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationHooksRegistry;
import com.daltetra.dip.integrations.IntegrationMeta;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.services.ScenarioReportsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.PythonInterpreterFactory;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyFunction;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.util.PythonInterpreter;
import org.springframework.beans.factory.annotation.Autowired;

public class ScenarioReporterRunner {
	
	/**
	 * Name of the function that the reporter's variables code must define; runCustomVariablesCode
	 * looks it up only after executing that code.
	 */
	private static String PYTHON_FUNCTION_NAME = "get_variables";

	public static interface ReporterRunnerBuilder {
		ScenarioReporterRunner build(ScenarioReporter reporter, ScenarioRun scenarioRun, Scenario scenario);
	}
	
	public static final String SCENARIORUN_LOGFILE_VAR = "scenarioRunLogFile";
	
	public static final ReporterRunnerBuilder META = new ReporterRunnerBuilder() {
		@Override
		public ScenarioReporterRunner build(ScenarioReporter reporter, ScenarioRun scenarioRun, Scenario scenario) {
			ScenarioReporterRunner runner = new ScenarioReporterRunner(reporter, scenarioRun, scenario);
			SpringUtils.getInstance().autowire(runner);
			return runner;			
		}
	};
	
	public static ScenarioReporterRunner build(ScenarioReporter reporter, ScenarioRun scenarioRun, Scenario scenario) {
		return META.build(reporter, scenarioRun, scenario);
	}

	@Autowired
	private ScenariosService scenariosService;
	@Autowired
	private ScenarioReportsService scenarioReportsService;
	@Autowired
	private TransactionService transactionService;

	private final ScenarioRun scenarioRun;
	private final ScenarioReporter reporter;
	private final Scenario scenario;

	/**
	 * Package-private, so outside code goes through build or META, which also autowire the
	 * services.
	 */
	ScenarioReporterRunner(ScenarioReporter reporter, ScenarioRun scenarioRun, Scenario scenario) {
		this.scenarioRun = scenarioRun;
		this.scenario = scenario;
		this.reporter = reporter;
	}

	public ScenarioReporter getReporter() {
		return reporter;
	}

	/**
	 * Returns null when the reporter is not a START reporter; start reports pass no run condition,
	 * so they are always sent.
	 */
	public InfoMessage.InfoMessages sendOnStart() throws Exception {
		if (reporter.phase == ScenarioReporter.Phase.START) {
			logger.info("Report on scenario start " + scenario.getName() + " by reporter " + reporter.getName());
			return sendMessage(null);
		}
		return null;
	}

	/**
	 * The run condition is used only when the reporter enables it; otherwise null is passed and
	 * sendMessage sends unconditionally.
	 */
	public InfoMessage.InfoMessages sendOnEnd() throws Exception {
		if (reporter.phase == ScenarioReporter.Phase.END) {
			logger.info("Report on scenario finish" + scenario.getName() + " by reporter " + reporter.getName());
			String runCondition = reporter.isRunConditionEnabled() ? reporter.getRunCondition() : null;
			return sendMessage(runCondition);
		}
		return null;
	}

	/**
	 * Returns null when a run condition is given and not met; otherwise returns the messages that
	 * the sender collected while handling the event.
	 */
	public InfoMessage.InfoMessages sendMessage(String runCondition) throws Exception {
		IntegrationHook messaging = reporter.getMessaging();
		List<DistillationUnit> distillationUnits = allDistillationUnits();
		List<StepRun> stepRuns = scenariosService.getStepRunsOfRun(scenarioRun);

		List<ReportItem> allItems;
		// The transaction covers only the listing; the returned items are used after it closes.
		try (Transaction t = transactionService.beginRead()) {
			allItems = scenarioReportsService.listReportItems(scenario.getProjectKey(), scenarioRun, stepRuns);
		}
		for (ReportItem item : allItems) {
			for (DistillationUnit unit : distillationUnits) {
				unit.handle(item);
			}
		}
		
		MessageLookupBuilder lookupBuilder = new MessageLookupBuilder();
		VariableLookup lookup = lookupBuilder.build(scenario.getProjectKey(), distillationUnits, scenario, scenarioRun);

		// The custom code runs after the distilled variables are in the lookup and before the
		// scenario variables and log file are added below.
		if (!StringUtils.isBlank(reporter.getVariablesCode())) {
			runCustomVariablesCode(lookup, reporter.getVariablesCode(), allItems, stepRuns);
		}

		lookup.addVariable("scenarioName", scenario.getName());
		lookup.addVariable("scenarioId", scenario.getId());
		lookup.addVariable("scenarioProjectKey", scenario.getProjectKey());
		// The log file variable is exposed only if the file exists on disk.
		File logFile = ScenarioRunContext.getLog(scenarioRun);
		if (logFile.exists()) {
			lookup.addVariable(SCENARIORUN_LOGFILE_VAR, logFile);
		}				
		
		// The condition is resolved through the lookup and must yield text that
		// Boolean.parseBoolean accepts, which is "true" in any letter case; for example "yes", "1"
		// or an empty result stops the send.
		if (StringUtils.isNotBlank(runCondition)) {
			String runApproved = lookup.lookup(runCondition);
			if (StringUtils.isBlank(runApproved) || !Boolean.parseBoolean(runApproved)) {
				logger.info("Not sending message because run condition not met (evaluated to ' " + runApproved + "')");
				return null;
			}
			logger.info("Run condition met: " + runApproved);
		} else {
			logger.info("Unconditional send");
		}
		
		// The sender is built for the run's run-as user, so the message goes out with that user's
		// identity.
		IntegrationEventHandler sender = IntegrationHooksRegistry.buildSender(scenarioRun.getRunAsUser(), messaging, new IntegrationMeta.PermissionCheckContext(true));
		
		logger.info("Start sending message");

		ScenarioReportEvent sre = new ScenarioReportEvent();
		sre.lookup = lookup;
		// The project key is taken from the run's scenario, not from the scenario field.
		sre.projectKey = scenarioRun.getScenario().getProjectKey();
		InfoMessage.InfoMessages outcome = new InfoMessage.InfoMessages();		
		sender.handleEvent(sre, outcome);
		
		logger.info("Done sending message");
		
		return outcome;
	}

	/**
	 * New unit instances are created on each call, so no unit state carries over between sends.
	 */
	private List<DistillationUnit> allDistillationUnits() {
		List<DistillationUnit> allUnits = new ArrayList<>();
		allUnits.add(new ItemFieldDistillation(ReportItem.TriggerFired.class, ReportTargetItem.ScenarioTriggerItem.class, "name", "triggerName"));
		allUnits.add(new ItemFieldDistillation(ReportItem.TriggerFired.class, ReportTargetItem.ScenarioTriggerItem.class, "type", "triggerType"));

		allUnits.add(new ItemsSummaryDistillation(null, "allEventsSummary"));
		allUnits.add(new ItemsSummaryDistillation(ReportItem.Outcome.FAILED, "failedEventsSummary"));
		allUnits.add(new ItemsSummaryDistillation(ReportItem.Outcome.WARNING, "warningsEventsSummary"));

		allUnits.add(new ItemCountDistillation(ReportItem.StepDone.class, "Steps"));
		allUnits.add(new ItemCountDistillation(ReportItem.JobExecuted.class, "Jobs"));
		allUnits.add(new ItemCountDistillation(ReportItem.CheckedDataset.class, "CheckedDatasets"));
		allUnits.add(new ItemCountDistillation(ReportItem.BuiltDataset.class, "BuiltDatasets"));
		allUnits.add(new ItemCountDistillation(ReportItem.BuiltManagedFolder.class, "BuiltFolders"));
		allUnits.add(new ItemCountDistillation(ReportItem.BuiltSavedModel.class, "TrainedModels"));
		allUnits.add(new ItemCountDistillation(ReportItem.CreatedJupyterExport.class, "RefreshedNotebooks"));
		allUnits.add(new ItemCountDistillation(ReportItem.HiveMetastoreSynchronized.class, "SyncedHiveTables"));
		allUnits.add(new ItemCountDistillation(ReportItem.ComputedMetrics.class, "ComputedMetrics"));
		allUnits.add(new ItemCountDistillation(ReportItem.CodeExecuted.class, "ScriptRuns"));
		allUnits.add(new FirstItemDistillation(ReportItem.StepDone.class, ReportItem.Outcome.FAILED, "firstFailedStep"));
		allUnits.add(new FirstItemDistillation(ReportItem.JobExecuted.class, ReportItem.Outcome.FAILED, "firstFailedJob"));

		return allUnits;
	}

	private void runCustomVariablesCode(VariableLookup lookup, String updateCode, List<ReportItem> items, List<StepRun> stepRuns) {
		logger.info("Creating Python interpreter for variables computation");
		
		// Try-with-resources closes the interpreter after the variables are read or on any
		// failure.
		try (PythonInterpreter interpreter = PythonInterpreterFactory.newInstance(true)) {
			// The whole code runs at module level first, so get_variables must be defined at top
			// level to be found.
			interpreter.exec(updateCode);

			PyObject entryPoint = interpreter.get(PYTHON_FUNCTION_NAME);
			if (!(entryPoint instanceof PyFunction)) {
				throw ErrorContext.iaef("Function %s not found in variables update code", PYTHON_FUNCTION_NAME);

			}

			PyFunction entryPointFunction = (PyFunction) entryPoint;
			// The number of declared positional parameters decides how many JSON strings are
			// passed: 1 gets the items, 2 adds the scenario run, 3 or more also gets the step
			// outputs. For example, def get_variables(items, run) receives two strings, and
			// parameters beyond the third get no argument.
			int argCount = entryPointFunction.__getattr__("func_code").__getattr__("co_argcount").asInt();

			List<PyString> args = Lists.newArrayList();
			if (argCount > 0) {
				args.add(Py.newStringOrUnicode(JSON.json(items)));
			}
			if (argCount > 1) {
				args.add(Py.newStringOrUnicode(JSON.json(scenarioRun)));
			}
			if (argCount > 2) {
				Map<String, Object> stepRunData = Maps.newHashMap();
				Map<String, Object> stepRunOutputs = scenarioRun.getStepRunOutputs();
				for (StepRun stepRun: stepRuns) {
					// Outputs are keyed "stepRun_" plus the step name; steps with a blank name or
					// no recorded output are skipped, and a repeated step name keeps the last one
					// put.
					if (StringUtils.isNotBlank(stepRun.getStep().getName()) && stepRunOutputs.containsKey(stepRun.getRunId())) {
						stepRunData.put("stepRun_" + stepRun.getStep().getName(), stepRunOutputs.get(stepRun.getRunId()));
					}
				}
				args.add(Py.newStringOrUnicode(JSON.json(stepRunData)));				
			}

			PyObject variablesObj = entryPoint.__call__(args.toArray(new PyObject[0]));
			// Any non-dictionary result, including None, is rejected.
			if (!(variablesObj instanceof PyDictionary)) {
				throw new IllegalArgumentException("The function " + PYTHON_FUNCTION_NAME + " must return a map of variables");
			}
			PyDictionary variablesDict = (PyDictionary) variablesObj;

			for (Object varName : variablesDict.keySet()) {
				// Each key is cast to String, so a non-string key fails with ClassCastException.
				String varNameStr = (String) varName;
				lookup.addVariable(varNameStr, variablesDict.get(varName));
			}
		} catch (PyException e) {
			// Python errors from either the exec or the call are rethrown with the Python
			// exception type and value.
			throw ErrorContext.iae(e.type + " : " + e.value);
		}
	}

	private static DKULogger logger = DKULogger.getLogger("dip.reporter");
}
