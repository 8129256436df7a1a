/*
 * Runs a scenario step that executes a Python script supplied in the step's parameters. META maps
 * the step type "custom_python" to CustomPythonStepParams and builds one CustomPythonStepRunner
 * per step. When run is called, the runner creates a working folder for the step inside the
 * scenario run's folder. It then hands the script, environment values, project key and code
 * environment selection to a TicketBasedCustomPythonRunner, which runs the script as the
 * scenario's run-as user. The params also report the code environment they name, so that its
 * usages can be collected.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.scheduler.TicketBasedCustomPythonRunner;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomPythonStepRunner implements StepRunner {
	public static class CustomPythonStepParams extends NonFatalStepParams implements StepParams, ParamsWithSelectableCodeEnv {
		public String script;
		/**
		 * Starts non-null, so collectCodeEnvUsage can read envMode even when no selection was ever
		 * set.
		 */
		public CodeEnvSelection envSelection = new CodeEnvSelection();

		@Override
		public CodeEnvSelection getCodeEnvSelection(){
			return envSelection;
		}
		@Override
		public void setCodeEnvSelection(CodeEnvSelection envSelection){
		        this.envSelection = envSelection;
		}

		/**
		 * Fluent setter that returns this same instance, so it can be chained right after
		 * construction.
		 */
		public CustomPythonStepParams withScript(String script) {
			this.script = script;
			return this;
		}

		@Override
                public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object){
                        List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
                        // Only an explicitly named environment counts as a usage, attributed to
                        // the given object's project key and id. Any other mode gives an empty
                        // list.
                        if(this.envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                                usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, this.envSelection.envName, CodeEnvModel.EnvUsage.SCENARIO_STEP, object.getProjectKey(), object.getId()));
                        }
                        return usages;
                }

	}

	/**
	 * Descriptor that ties the "custom_python" type to its params class, its runner, and its
	 * display name and id.
	 */
	public static final StepMeta META = new StepMetaWithSelectableCodeEnv () {

		@Override
		public Class<? extends StepParams> paramsClass() {
			return CustomPythonStepParams.class;
		}

		@Override
		public String getType() {
			return "custom_python";
		}

		@Override
		public StepRunner buildRunner(Scenario scenario, Step step) {
			return new CustomPythonStepRunner(step, step.getParamsAs(CustomPythonStepParams.class));
		}

		@Override
		public String buildName(Step step) {
			return "custom python";
		}

		@Override
		public String buildId(Step step) {
			CustomPythonStepParams params = step.getParamsAs(CustomPythonStepParams.class);
			StringBuilder sb = new StringBuilder();
			sb.append("custom_python");
			// A null params or blank script gives just "custom_python". Otherwise a hash of the
			// script text is appended after "_", so the id changes whenever the script changes.
			if (params != null && StringUtils.isNotBlank(params.script)) {
				sb.append("_");
				sb.append(DKUtils.md5Base64(params.script));
			}
			return sb.toString();
		}
		@Override
                public CodeEnvModel.EnvLang getEnvLang(){
                        return CodeEnvModel.EnvLang.PYTHON;
                }

                @Override
		public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
			// Scenario steps don't use plugins components
			return null;
		}
	};

	/**
	 * The constructor does not set these fields. run passes both to the Python runner, so they
	 * must be injected before run is called.
	 */
	@Autowired
	private APITicketService apiTicketService;

	@Autowired
	private InsecureProcessesLaunchService insecureProcessesLaunchService;

	private final Step step;
	private final CustomPythonStepParams params;

	public CustomPythonStepRunner(Step step, CustomPythonStepParams params) {
		this.step = step;
		this.params = params;
	}

	@Override
	public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
		logger.info("Start step " + step.getName());
		Scenario scenario = stepRun.getScenarioRun().getScenario();
		// The folder is keyed by project, scenario and run id, so separate runs of a scenario
		// never share a folder.
		File runFolder = ScenarioRunContext.scenarioRunFolder(scenario.getProjectKey(), scenario.getId(), stepRun.getScenarioRun().getRunId());
		// Steps within one run are separated only by step name. Two steps with the same name in
		// one run resolve to the same folder.
		File pythonRunFolder = DKUFileUtils.getWithin(runFolder, "custom-step-" + step.getName());
		// Created before the runner is built, because the runner is given this folder.
		DKUFileUtils.mkdirs(pythonRunFolder);

		// The label combines project key and scenario id. The process runs under the scenario
		// run's run-as user rather than the current thread's user.
		TicketBasedCustomPythonRunner pythonRunner = new TicketBasedCustomPythonRunner(
			apiTicketService,
			insecureProcessesLaunchService,
			"scenario_python_step:" + scenario.getProjectKey() + "." + scenario.getId(),
			stepRun.getScenarioRun().getRunAsUser(),
			pythonRunFolder,
			stepRun,
			false
		);
		Map<String, String> extraEnv = Maps.newHashMap();
		Map<String, String> fileBasedEnv = Maps.newHashMap();

		// The current project key is always passed as an extra environment value.
		extraEnv.put("DKU_CURRENT_PROJECT_KEY", scenario.getProjectKey());

		// Runs without a trigger add nothing here. Otherwise the trigger is serialized to JSON and
		// placed in the file-based map rather than in extraEnv.
		if (stepRun.getScenarioRun().getTrigger() != null) {
			fileBasedEnv.put("DKU_CURRENT_SCENARIO_TRIGGER_FILE", JSON.json(stepRun.getScenarioRun().getTrigger()));
		}

		// This method sets no outcome itself; stepReportItem is handed to the Python runner along
		// with the PYTHON_SCENARIO process type.
		pythonRunner.run(
				params.script,
				extraEnv,
				fileBasedEnv,
				scenario.getProjectKey(),
				null,
				params.envSelection,
				stepReportItem,
				GeneralSettingsDAO.CGrouppableProcessType.PYTHON_SCENARIO);

		logger.info("Done step " + step.name);
	}

	private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.updatevars");
}
