/*
 * Decides whether a scenario fires by running user-written Python code. run() looks up the
 * scenario's run-as user inside a read transaction and reads the trigger's stored state. It then
 * runs the code through TicketBasedCustomPythonRunner in a per-trigger scratch folder, passing the
 * trigger JSON, the project key and the state as environment variables. The same TriggerFire is
 * handed to the runner; the trigger fires only if its executedFromExternal flag is true once the
 * code has run. The scratch folder is deleted afterwards in every case. META registers the
 * "custom_python" type, and CustomPythonTriggerParams holds the code and its code env selection.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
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
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomPythonTriggerRunner implements TriggerRunner {
	public CustomPythonTriggerRunner(Scenario scenario, Trigger trigger, CustomPythonTriggerParams params) {
        this.trigger = trigger;
        this.params = params;
        this.scenario = scenario;
    }

	@Override
    public TriggerFire run(ScenariosTriggerService triggerService, AuthCtx authCtx) throws Exception {
        AuthCtx runAsUser;
        // The read transaction covers only the run-as lookup and is closed before any Python runs.
        try (Transaction t = transactionService.beginRead()) {
            runAsUser = scenariosBaseService.getRunAsUser(scenario);
        }
        // Null when the trigger has no stored state, in which case DKU_TRIGGER_STATE is left out
        // below.
        String stateString = triggerService.getTriggerState(scenario, trigger);
        TriggerFire triggerFire = new TriggerFire().withScenario(scenario).withTrigger(trigger);

        File runFolder = ScenarioRunContext.scenarioFolder(scenario.getProjectKey(), scenario.getId());
        // Named by trigger id, so each trigger of a scenario gets its own folder, e.g.
        // "custom-trigger-t1".
        File pythonRunFolder = DKUFileUtils.getWithin(runFolder, "custom-trigger-" + trigger.getId());
        try {
            // The name passed here is built from project and scenario; for project P and scenario
            // S it is "python_trigger:P.S".
            TicketBasedCustomPythonRunner pythonRunner = new TicketBasedCustomPythonRunner(apiTicketService, insecureProcessesLaunchService, "python_trigger:" + scenario.getProjectKey() + "." + scenario.getId(),
                    runAsUser, pythonRunFolder, triggerFire, true);

            Map<String, String> extraEnv = Maps.newHashMap();
            extraEnv.put("DKU_TRIGGER", JSON.json(trigger));
            extraEnv.put("DKU_CURRENT_PROJECT_KEY", scenario.getProjectKey());
            if (stateString != null) {
                extraEnv.put("DKU_TRIGGER_STATE", stateString);
            }
            ReportTargetItem item = new ReportTargetItem.ScenarioTriggerItem(scenario.getProjectKey(), scenario.getId(), trigger.getId());
        	ReportItem.TriggerFired reportItem = new ReportItem.TriggerFired(item);
            // The code env used is the one chosen in params.envSelection.
            pythonRunner.run(params.getCode(), extraEnv, new HashMap<>(), scenario.getProjectKey(), null, params.envSelection, reportItem, GeneralSettingsDAO.CGrouppableProcessType.PYTHON_SCENARIO);

            // Returning null means the trigger did not fire this time.
            return triggerFire.executedFromExternal ? triggerFire : null;
        } finally {
            // A failed delete is only logged, so it never replaces the returned fire or an
            // exception already thrown.
            try {
                DKUFileUtils.forceDelete(pythonRunFolder);
            } catch (Exception e) {
                logger.warn("Failed to cleanup run folder", e);
            }
        }


    }

    private final CustomPythonTriggerParams params;

    private final Trigger trigger;

    private final Scenario scenario;

    /**
     * Filled by Spring field injection, not by the constructor, so run() needs an autowired
     * instance.
     */
    @Autowired private APITicketService apiTicketService;
    @Autowired private TransactionService transactionService;
    @Autowired private ScenariosBaseService scenariosBaseService;
    @Autowired private InsecureProcessesLaunchService insecureProcessesLaunchService;

    private static Logger logger = Logger.getLogger("dip.scenario.trigger.custom");

    public static final TriggerMeta META = new TriggerMetaWithSelectableCodeEnv() {

        @Override
        public Class<? extends TriggerParams> paramsClass() {
            return CustomPythonTriggerParams.class;
        }

        @Override
        public String getType() {
            return "custom_python";
        }

        @Override
        public TriggerRunner buildRunner(Scenario scenario, Trigger trigger) {
            return new CustomPythonTriggerRunner(scenario, trigger, trigger.getParamsAs(CustomPythonTriggerParams.class));
        }

        @Override
        public boolean delayIfScenarioAlreadyRuns() {
            return true;
        }

        @Override
        public String getDigest(Trigger trigger) {
            return "Decided by custom code";
        }

        @Override
        public DateTime getExpectedNextRun(Trigger trigger, String stateString) {
            return null;
        }

        @Override
        public CodeEnvModel.EnvLang getEnvLang() {
            return CodeEnvModel.EnvLang.PYTHON;
        }

        @Override
        public Integer getForcedTriggerLoopDelay(Trigger trigger, String currentState, boolean loopStarting) {
            return trigger.getDelay();
        }
    };

    public static class CustomPythonTriggerParams implements TriggerParams, ParamsWithSelectableCodeEnv {
        public String code;
        public CodeEnvSelection envSelection = new CodeEnvSelection();

        public String getCode() {
            return code;
        }

        public CustomPythonTriggerParams withCode(String code) {
			this.code = code;
			return this;
		}

        @Override
        public CodeEnvSelection getCodeEnvSelection() {
            return envSelection;
        }

        @Override
        public void setCodeEnvSelection(CodeEnvSelection envSelection) {
            this.envSelection = envSelection;
        }

        @Override
        public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
            // Only an explicit env is reported; any other mode yields an empty list. With
            // EXPLICIT_ENV there is exactly one Python usage, tagged with the object's project key
            // and id.
            List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
            if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV){
                usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envSelection.envName, CodeEnvModel.EnvUsage.SCENARIO_TRIGGER, object.getProjectKey(), object.getId()));
            }
            return usages;
        }
    }
}
