/*
 * Scenario step that merges key/value pairs into one project's variables.json. By default that is
 * the project owning the scenario; a non-blank projectKey parameter selects another one. META
 * gives the step its type, name and id and builds its runner. run opens a write transaction as the
 * run-as user and checks WRITE_CONF on the target project. It then overlays either literal
 * variables or definitions evaluated against the scenario run, rewrites the file and commits with
 * a message naming the project and scenario.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.scheduler.reports.MessageLookupBuilder;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SafeGsonWrapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SetProjectVariablesStepRunner implements StepRunner {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;

    /**
     * Parameters of one step. projectKey may be blank; evaluateValues decides whether variables or
     * definitions are applied, never both.
     */
    public static class SetProjectVariablesStepParams implements StepParams {
        public String projectKey;
        public JsonObject variables = new JsonObject();
        // As an alternative to variables, definitions can be used to evaluate each variable with a DSS messages template
        public List<SimpleKeyValue> definitions = new ArrayList<>();
        public boolean evaluateValues = false;
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return SetProjectVariablesStepParams.class;
        }

        @Override
        public String getType() {
            return "set_project_vars";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new SetProjectVariablesStepRunner(step.getParamsAs(SetProjectVariablesStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            return "Set project-level variables";
        }

        // Only keys from variables go into the id, in iteration order: variables {"x":1} give
        // "set_project_vars_x", and a definitions-only step gives "set_project_vars".
        @Override
        public String buildId(Step step) {
            SetProjectVariablesStepParams params = step.getParamsAs(SetProjectVariablesStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("set_project_vars");
            if (params != null) {
                for (Map.Entry<String, JsonElement> e : params.variables.entrySet()) {
                    sb.append("_").append(e.getKey());
                }
            }
            return sb.toString();
        }
        
        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step,
                PluginUsagesInspector pluginUsagesInspector) {
            // Always null: no plugin component is referenced.
            return null;
        }
    };

    private final SetProjectVariablesStepParams params;

    public SetProjectVariablesStepRunner(SetProjectVariablesStepParams params) {
        this.params = params;
    }
    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        String scenarioName = stepRun.getScenarioRun().getScenario().getName();
        String projectKey = stepRun.getScenarioRun().getScenario().getProjectKey();
        // A blank or null projectKey keeps the scenario's own project, e.g. a scenario in project
        // A with projectKey "B" writes to B.
        if (!StringUtils.isBlank(params.projectKey)) {
            projectKey = params.projectKey;
        }
        AuthCtx runAsUser = stepRun.getScenarioRun().getRunAsUser();
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(runAsUser)) {
            // The permission check comes before the file is read, so a failed check leaves the
            // step with nothing written or committed.
            projectsService.checkPerm(runAsUser, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // Path is built from the resolved key, so it always names the project that was
            // permission-checked.
            RelFile rf = new RelFile("projects", projectKey, "variables.json");
            JsonObject projectVariables = t.readObjectDefault(rf, JsonObject.class);
            // Evaluated mode resolves each definition's value with the scenario run's variable
            // lookup and serializes the typed result with the shared JSON.gson() wrapper.
            if (params.evaluateValues) {
                MessageLookupBuilder lookupBuilder = new MessageLookupBuilder();
                VariableLookup lookup = lookupBuilder.buildForVariablesStep(stepRun.getScenarioRun());
                SafeGsonWrapper gson = JSON.gson();
                for (SimpleKeyValue skv : params.definitions) {
                    logger.infoV("Update variable %s = %s", sanitizeForLogging(skv.key), sanitizeForLogging(skv.value));
                    Object evaluated = lookup.typedGetResolved(skv.value);
                    logger.infoV(" --> Evaluated to %s (%s)", sanitizeForLogging(evaluated), evaluated == null ? "null" : evaluated.getClass());
                    // Not putting null value in variables
                    if (evaluated != null) {
                        // Replaces any existing member with the same key; a null evaluation is
                        // skipped, so the old stored value stays.
                        projectVariables.add(skv.key, gson.toJsonTree(evaluated));
                    }
                }
            } else {
                for (Map.Entry<String, JsonElement> e : params.variables.entrySet()) {
                    logger.infoV("Update variable %s = %s", sanitizeForLogging(e.getKey()), sanitizeForLogging(e.getValue()));
                    // Literal mode stores each JSON value as given, overwriting same-named keys.
                    projectVariables.add(e.getKey(), e.getValue());
                }
            }
            logger.trace(() -> "Finally flush " + JSON.log(projectVariables));
            // The full merged object is written back, keeping every key the step did not touch.
            t.writeStringUTF8(rf, JSON.prettyUnescapeHtml(projectVariables));
            t.commit("Updated project variables for project " + projectKey + " from scenario " + scenarioName);
        }
        // Set only when the transaction block completed; a thrown permission or I/O failure
        // propagates and skips this.
        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
    }

    private static final int MAX_LOG_LENGTH = 50;
    /**
     * Truncates toString to at most 50 characters for log output only; null logs as "null".
     */
    private <T> String sanitizeForLogging(T value) {
        return value == null ? "null" : value.toString().substring(0, Math.min(value.toString().length(), MAX_LOG_LENGTH));
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.scenario.step.definevars");
}
