/*
 * Scenario step that refreshes global variables by running update code. It uses the code stored in
 * the step or, when the step has none, the code from the global settings. run first requires the
 * run-as user to be an administrator, then executes the update inside a write transaction opened
 * for that user and commits it before reporting success.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.variables.VariablesUpdateRunner;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RunGlobalVariablesUpdate implements StepRunner {

    @Autowired
    private IPermissionsService permissionsService;

    /**
     * updateCode is optional; null, empty or whitespace-only text all mean the global settings'
     * code is used.
     */
    public static class UpdateVariablesStepParams implements StepParams  {
        public String updateCode;
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return UpdateVariablesStepParams.class;
        }

        @Override
        public String getType() {
            return "run_global_vars_update";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            // The runner keeps only the params; the scenario and step are not passed on.
            return new RunGlobalVariablesUpdate(step.getParamsAs(UpdateVariablesStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            UpdateVariablesStepParams params = step.getParamsAs(UpdateVariablesStepParams.class);
            return "Run global variables update  " + ((StringUtils.isBlank(params.updateCode)) ? "(std code)" : "(custom code)");
        }

        // The ID reflects which code runs. Blank code gives run_global_vars_update_std_code, while
        // custom code appends custom_code_ and the Base64 MD5 of the code, so identical code
        // yields the same ID and any edit changes it.
        @Override
        public String buildId(Step step) {
            UpdateVariablesStepParams params = step.getParamsAs(UpdateVariablesStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("run_global_vars_update");
            if (params != null) {
                sb.append("_");
                if (StringUtils.isBlank(params.updateCode)) {
                    sb.append("std_code");
                } else {
                    sb.append("custom_code_");
                    sb.append(DKUtils.md5Base64(params.updateCode));
                }
            }
            return sb.toString();
        }

        @Override public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step,
                                                                                 PluginUsagesInspector pluginUsagesInspector) {
            return null; // no plugins
        }
    };

    @Autowired
    private TransactionService transactionService;

    private final UpdateVariablesStepParams params;

    public RunGlobalVariablesUpdate(UpdateVariablesStepParams params) {
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        AuthCtx runAsUser = stepRun.getScenarioRun().getRunAsUser();
        // The rights check runs before any transaction opens, and a non-admin user makes run throw
        // instead of setting an outcome.
        if(!permissionsService.isAdmin(runAsUser)) {
            throw new Exception("User '" + runAsUser.getIdentifier() + "' has insufficient rights to update global variables.");
        }
        // Try-with-resources closes the transaction on every path, and commit is reached only if
        // doUpdate returns normally.
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(runAsUser)) {
            VariablesUpdateRunner vur = new VariablesUpdateRunner();
            if (!StringUtils.isBlank(params.updateCode)) {
                logger.info("Updating global variables using the scenario's code");
                vur.doUpdate(t, params.updateCode);
            } else {
                logger.info("Updating global variables using the global settings' code");
                vur.doUpdate(t);
            }
            t.commit("Executed code-based refresh of global variables");
        }
        // SUCCESS is set only after the commit has run and the transaction has been closed.
        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
    }


    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.updateglobal vars");
}
