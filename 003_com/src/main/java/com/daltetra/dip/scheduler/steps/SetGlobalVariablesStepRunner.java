/*
 * Scenario step that merges key/value pairs into the instance-wide variables.json and commits the
 * change; only an administrator may run it. META gives the step its type, display name and id and
 * builds its runner from the stored parameters. run opens a write transaction as the scenario's
 * run-as user, checks admin rights and reads the file. It then overlays either the literal
 * variables or the evaluated definitions, writes the whole object back and commits. Keys the step
 * does not name keep their stored values.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.scheduler.reports.MessageLookupBuilder;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class SetGlobalVariablesStepRunner implements StepRunner {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Parameters of one step. evaluateValues decides which of variables or definitions run reads;
     * the other one is ignored.
     */
    public static class SetGlobalVariablesStepParams implements StepParams {
        public JsonObject variables = new JsonObject();
        // As an alternative to variables, definitions can be used to evaluate each variable with a DSS messages template
        public List<SimpleKeyValue> definitions = new ArrayList<>();
        public boolean evaluateValues = false;
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return SetGlobalVariablesStepParams.class;
        }

        @Override
        public String getType() {
            return "set_global_vars";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new SetGlobalVariablesStepRunner(step.getParamsAs(SetGlobalVariablesStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            return "Set global DSS variables";
        }

        // Appends each key of variables in the object's iteration order, so variables
        // {"a":1,"b":2} give "set_global_vars_a_b". A step that only fills definitions gets the
        // bare "set_global_vars".
        @Override
        public String buildId(Step step) {
            SetGlobalVariablesStepParams params = step.getParamsAs(SetGlobalVariablesStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("set_global_vars");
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
            // Always null, since this step refers to no plugin component.
            return null;
        }
    };

    private final SetGlobalVariablesStepParams params;

    public SetGlobalVariablesStepRunner(SetGlobalVariablesStepParams params) {
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        String scenarioName = stepRun.getScenarioRun().getScenario().getName();
        AuthCtx runAsUser = stepRun.getScenarioRun().getRunAsUser();
        // Try-with-resources closes the transaction whether run completes or throws; the commit
        // below is reached only on the normal path.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(runAsUser)) {
            // Checked before the file is read, so a run-as user who is not an admin fails the step
            // with nothing written or committed.
            if (!permissionsService.isAdmin(runAsUser)) {
                throw new SecurityException("You may not update global variables");
            }

            RelFile rf = new RelFile("variables.json");
            JsonObject variables = t.readObjectDefault(rf, JsonObject.class);
            // Evaluated mode: each definition's value is resolved against the scenario run's
            // variable lookup, and the typed result is turned into a JSON tree with a default
            // Gson.
            if (params.evaluateValues) {
                MessageLookupBuilder lookupBuilder = new MessageLookupBuilder();
                VariableLookup lookup = lookupBuilder.buildForVariablesStep(stepRun.getScenarioRun());
                Gson gson = new Gson();
                for (SimpleKeyValue skv : params.definitions) {
                    logger.infoV("Update variable %s = %s", sanitizeForLogging(skv.key), sanitizeForLogging(skv.value));
                    Object evaluated = lookup.typedGetResolved(skv.value);
                    logger.infoV(" --> Evaluated to %s (%s)", sanitizeForLogging(evaluated), evaluated == null ? "null" : evaluated.getClass());
                    // Not putting null value in variables
                    if (evaluated != null) {
                        // JsonObject.add replaces any member with the same key, so a definition
                        // overwrites an existing variable. A definition that evaluates to null
                        // leaves the stored value as it was rather than removing it.
                        variables.add(skv.key, gson.toJsonTree(evaluated));
                    }
                }
            } else {
                for (Map.Entry<String, JsonElement> e : params.variables.entrySet()) {
                    logger.infoV("Update variable %s = %s", sanitizeForLogging(e.getKey()), sanitizeForLogging(e.getValue()));
                    // Literal mode copies each JSON value exactly as given and replaces any
                    // existing key of the same name.
                    variables.add(e.getKey(), e.getValue());
                }
            }
            logger.trace(() -> "Finally flush " + JSON.log(variables));
            // The whole merged object is rewritten, so keys the step does not name survive from
            // the file read above.
            t.writeStringUTF8(rf, JSON.prettyUnescapeHtml(variables));
            t.commit("Updated global variables from scenario " + scenarioName);
        }
        // Reached only when the transaction block finished without throwing; on any failure the
        // exception leaves run and no outcome is set here.
        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
    }

    private static final int MAX_LOG_LENGTH = 50;
    /**
     * Keeps the first MAX_LOG_LENGTH (50) characters of toString, so a 120-character value logs
     * only its first 50; null becomes the text "null". Used only for log lines, never for stored
     * values.
     */
    private <T> String sanitizeForLogging(T value) {
        return value == null ? "null" : value.toString().substring(0, Math.min(value.toString().length(), MAX_LOG_LENGTH));
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.definevars");
}
