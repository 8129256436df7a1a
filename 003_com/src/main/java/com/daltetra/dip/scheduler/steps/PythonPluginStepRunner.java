/*
 * Runs a scenario step whose Python code is supplied by a plugin component. PythonPluginStepMeta
 * wraps one loaded plugin step; PythonPluginStepsService creates and registers one of these when
 * it loads the component, and buildRunner turns it into a runner for a given step. run() creates a
 * per-step folder and builds environment variables for the project key, the trigger, the expanded
 * plugin settings, the resource folder and the raw step config. It adds the plugin's Python lib
 * folder and runs the plugin's code through TicketBasedCustomPythonRunner. Exceptions from the run
 * propagate to the caller.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.scheduler.TicketBasedCustomPythonRunner;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

public class PythonPluginStepRunner implements StepRunner {

    public static class PythonPluginStepParams extends NonFatalStepParams implements StepParams {
        /**
         * Raw, user-entered step config; it is hashed for the step id and passed to the Python
         * process as JSON.
         */
        public JsonObject config = new JsonObject();
    }

    public static class PythonPluginStepMeta implements StepMeta, IPluginifiedMeta {
        private final LoadedPythonPluginStep desc;
        private final String pluginId;

        public PythonPluginStepMeta(String pluginId, LoadedPythonPluginStep desc, PythonPluginStepsService pythonPluginStepsService) {
            this.pluginId = pluginId;
            this.desc = desc;
        }

        @NonNull
        @Override
        public Class<? extends StepParams> paramsClass() {
            return PythonPluginStepParams.class;
        }

        @NonNull
        @Override
        public String getType() {
            // The type is whatever stepType the loaded desc carries, so every plugin step
            // component gets its own registry entry.
            return desc.stepType;
        }

        @NonNull
        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new PythonPluginStepRunner(step, pluginId, desc, step.getParamsAs(PythonPluginStepParams.class));
        }

        @NonNull
        @Override
        public String buildName(Step step) {
            return "custom python";
        }

        @NonNull
        @Override
        public String buildId(Step step) {
            // The meta label is used when present and non-blank, otherwise the desc type. Example:
            // label "Export" gives "Export_" plus the Base64 MD5 of the config JSON, so identical
            // configs share an id.
            String base = null;
            if (desc.desc.meta != null) base = desc.desc.meta.label;
            if (StringUtils.isBlank(base)) base = desc.getType();
            PythonPluginStepParams params = step.getParamsAs(PythonPluginStepParams.class);
            return base + "_" + DKUtils.md5Base64(JSON.json(params.config));
        }

        @Override
        public IElementLoadedDesc getLoadedDesc() {
            return desc;
        }

        @Override
        public StepMeta.UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            // Always reports nothing unavailable, the same as the pytest step.
            return null;
        }
    }

    @Autowired private APITicketService apiTicketService;
    @Autowired private InsecureProcessesLaunchService insecureProcessesLaunchService;
    @Autowired private PythonPluginStepsService pythonPluginStepsService;

    private final Step step;
    private final PythonPluginStepParams params;
    private final LoadedPythonPluginStep desc;
    private final String pluginId;
    public PythonPluginStepRunner(Step step, String pluginId, LoadedPythonPluginStep desc, PythonPluginStepParams params) {
        this.step = step;
        this.pluginId = pluginId;
        this.desc = desc;
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.getName());
        Scenario scenario = stepRun.getScenarioRun().getScenario();

        File runFolder = ScenarioRunContext.scenarioRunFolder(scenario.getProjectKey(), scenario.getId(), stepRun.getScenarioRun().getRunId());

        // Folder named "plugin-step-<step name>" inside the scenario run folder, used as the
        // runner's working folder.
        File pythonRunFolder = DKUFileUtils.getWithin(runFolder, "plugin-step-" + step.getName());
        DKUFileUtils.mkdirs(pythonRunFolder);
        TicketBasedCustomPythonRunner pythonRunner = new TicketBasedCustomPythonRunner(apiTicketService, insecureProcessesLaunchService,
                "scenario_plugin_step:" + scenario.getProjectKey() + "." + scenario.getId(), stepRun.getScenarioRun().getRunAsUser(), pythonRunFolder, stepRun, false);


        Map<String, String> extraEnv = Maps.newHashMap();
        Map<String, String> fileBasedEnv = Maps.newHashMap();
        extraEnv.put("DKU_CURRENT_PROJECT_KEY", scenario.getProjectKey());
        if (stepRun.getScenarioRun().getTrigger() != null) {
            fileBasedEnv.put("DKU_CURRENT_SCENARIO_TRIGGER_FILE", JSON.json(stepRun.getScenarioRun().getTrigger()));
        }
        // Code and lib folder are both looked up by stepType, the same key the meta was registered
        // under.
        String code = pythonPluginStepsService.getCode(desc.stepType);

        pythonRunner.addPythonLib("plugin-python-lib", pythonPluginStepsService.getLibFolder(desc.stepType));

        // DKU_PLUGIN_CONFIG holds settings expanded for the run-as user and project, while
        // DKU_PLUGIN_STEP_CONFIG below holds the unexpanded step config.
        extraEnv.put("DKU_PLUGIN_CONFIG", JSON.json(pythonPluginStepsService.getExpandedPluginSettings(desc.stepType, stepRun.getScenarioRun().getRunAsUser(), scenario.getProjectKey(), params.config)));

        pythonPluginStepsService.putResourceFolderEnvironmentVariable(extraEnv, desc.stepType, true, "DKU_PLUGIN_RESOURCES");

        extraEnv.put("DKU_PLUGIN_STEP_CONFIG", JSON.json(params.config));
        // Passes the plugin id and no code env selection, unlike the pytest runner, which passes
        // its own selection and no plugin id.
        pythonRunner.run(code, extraEnv, fileBasedEnv, scenario.getProjectKey(), pluginId, null, stepReportItem,
                GeneralSettingsDAO.CGrouppableProcessType.PYTHON_SCENARIO);

        logger.info("Done step " + step.name);
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.plugin.step");

}
