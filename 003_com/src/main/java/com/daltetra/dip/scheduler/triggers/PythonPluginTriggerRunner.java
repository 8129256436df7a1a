/*
 * Runs a plugin-defined scenario trigger by executing the plugin's Python code in a separate
 * process and returning a fire only when that code reports one. The nested meta class describes
 * the trigger type to the scheduler and builds one runner per scenario and trigger from the
 * trigger's parsed params. The run method resolves the scenario's run-as user inside a read
 * transaction, then hands the trigger, its saved state, the project key, the plugin settings and
 * the raw trigger config to Python as environment variables. A TriggerFire object is passed to the
 * Python runner, and run returns it only if its executedFromExternal flag is set once the process
 * has run, otherwise null.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.scheduler.TicketBasedCustomPythonRunner;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.services.ScenariosBaseService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class PythonPluginTriggerRunner implements TriggerRunner {

    @Autowired
    private APITicketService apiTicketService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ScenariosBaseService scenariosBaseService;

    @Autowired
    private InsecureProcessesLaunchService insecureProcessesLaunchService;

    @Autowired
    private PythonPluginTriggersService pythonPluginTriggersService;

    public static class PythonPluginTriggerParams implements TriggerParams {
        /**
         * Raw user settings for this trigger, defaulting to an empty JSON object rather than null.
         */
        public JsonObject config = new JsonObject();
    }

    public static class PythonPluginTriggerMeta implements TriggerMeta, IPluginifiedMeta {
        private final LoadedPythonPluginTrigger desc;
        private final String pluginId;
        public PythonPluginTriggerMeta(String pluginId, LoadedPythonPluginTrigger desc, PythonPluginTriggersService pythonPluginTriggersService) {
            this.pluginId = pluginId;
            this.desc = desc;
        }

        @Override
        public Class<? extends TriggerParams> paramsClass() {
            return PythonPluginTriggerParams.class;
        }

        @Override
        public String getType() {
            return desc.triggerType;
        }

        @Override
        public TriggerRunner buildRunner(Scenario scenario, Trigger trigger) {
            return new PythonPluginTriggerRunner(scenario, pluginId, desc, trigger, trigger.<PythonPluginTriggerParams>getParamsAs(PythonPluginTriggerParams.class));
        }

        @Override
        public boolean delayIfScenarioAlreadyRuns() {
            return true;
        }

        @Override
        public String getDigest(Trigger trigger) {
            // The scheduler gets fixed text because the firing conditions live in the plugin's
            // Python code.
            return "Decided by custom code";
        }

        @Override
        public DateTime getExpectedNextRun(Trigger trigger, String stateString) {
            // No next-run time is predicted, since only the Python code knows when it will fire.
            return null;
        }

        @Override
        public Integer getForcedTriggerLoopDelay(Trigger trigger, String currentState, boolean loopStarting) {
            // The loop delay is always the trigger's own configured delay, whatever the current
            // state or whether the loop is starting.
            return trigger.getDelay();
        }

        @Override
        public IElementLoadedDesc getLoadedDesc() {
            return desc;
        }
    }

    private final PythonPluginTriggerParams params;
    private final Trigger trigger;
    private final Scenario scenario;
    private final LoadedPythonPluginTrigger desc;
    private final String pluginId;

    public PythonPluginTriggerRunner(Scenario scenario, String pluginId, LoadedPythonPluginTrigger desc, Trigger trigger, PythonPluginTriggerParams params) {
        this.pluginId = pluginId;
        this.desc = desc;
        this.trigger = trigger;
        this.params = params;
        this.scenario = scenario;
    }

    @Override
    public TriggerFire run(ScenariosTriggerService triggerService, AuthCtx authCtx) throws Exception {
        AuthCtx runAsUser;
        // The read transaction only covers the run-as user lookup and is closed before the Python
        // process starts, so it is not held during the run.
        try (Transaction tx = transactionService.beginRead()) {
            runAsUser = scenariosBaseService.getRunAsUser(scenario);
        }
        // The state may be null, in which case DKU_TRIGGER_STATE is left out of the environment
        // below.
        String stateString = triggerService.getTriggerState(scenario, trigger);
        TriggerFire triggerFire = new TriggerFire().withScenario(scenario).withTrigger(trigger);
        File runFolder = ScenarioRunContext.scenarioFolder(scenario.getProjectKey(), scenario.getId());
        // Each trigger gets its own working folder inside the scenario folder, e.g. trigger id
        // "t1" uses "custom-trigger-t1".
        File pythonRunFolder = DKUFileUtils.getWithin(runFolder, "custom-trigger-" + trigger.getId());
        // The label combines project key and scenario id, e.g. project "P" and scenario "S" give
        // "plugin_trigger:P.S"; the process runs as the scenario's run-as user, not the caller.
        TicketBasedCustomPythonRunner pythonRunner = new TicketBasedCustomPythonRunner(apiTicketService, insecureProcessesLaunchService, "plugin_trigger:" + scenario.getProjectKey() + "." + scenario.getId(), runAsUser, pythonRunFolder, triggerFire, true);

        Map<String, String> extraEnv = Maps.newHashMap();
        // No file-based variables are added, so an empty map is passed.
        Map<String, String> fileBasedEnv = Maps.newHashMap();

        extraEnv.put("DKU_TRIGGER", JSON.json(trigger));
        extraEnv.put("DKU_CURRENT_PROJECT_KEY", scenario.getProjectKey());
        if (stateString != null) {
            extraEnv.put("DKU_TRIGGER_STATE", stateString);
        }

        ReportItem.TriggerFired reportItem = new ReportItem.TriggerFired(
                new ReportTargetItem.ScenarioTriggerItem(scenario.getProjectKey(), scenario.getId(), trigger.getId())
        );

        // The code and its library folder are both looked up by the trigger type from the loaded
        // descriptor.
        String code = pythonPluginTriggersService.getCode(desc.triggerType);
        pythonRunner.addPythonLib("plugin-python-lib", pythonPluginTriggersService.getLibFolder(desc.triggerType));

        // Settings are expanded with the caller's authCtx and the project key, then serialized as
        // JSON; the unexpanded config is also passed separately as DKU_PLUGIN_TRIGGER_CONFIG.
        extraEnv.put("DKU_PLUGIN_CONFIG", JSON.json(pythonPluginTriggersService.getExpandedPluginSettings(desc.triggerType, authCtx, scenario.getProjectKey(), params.config)));
        pythonPluginTriggersService.putResourceFolderEnvironmentVariable(extraEnv, desc.triggerType, true, "DKU_PLUGIN_RESOURCES");

        extraEnv.put("DKU_PLUGIN_TRIGGER_CONFIG", JSON.json(params.config));

        pythonRunner.run(code, extraEnv, fileBasedEnv, scenario.getProjectKey(), pluginId, null, reportItem,
                GeneralSettingsDAO.CGrouppableProcessType.PYTHON_SCENARIO);

        // A null return means the trigger did not fire on this evaluation.
        return triggerFire.executedFromExternal ? triggerFire : null;
    }
}
