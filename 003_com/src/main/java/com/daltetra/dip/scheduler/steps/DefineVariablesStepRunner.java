/*
 * Sets scenario run variables as a scenario step, in one of two modes chosen by evaluateValues.
 * When evaluateValues is false, every entry of the variables JSON object is copied unchanged into
 * the run's variables. When it is true, each definitions entry's value is resolved through a
 * variable lookup built in a read transaction. The resolved value is stored as JSON and also fed
 * back into the lookup. The step reports success unless an exception escapes.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.scheduler.reports.MessageLookupBuilder;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SafeGsonWrapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A scenario step that sets variable values
 */
public class DefineVariablesStepRunner implements StepRunner {
	public static class DefineVariablesStepParams implements StepParams {
		/** Variables to define, as a mapping between a variable name and a json value */
		public JsonObject variables = new JsonObject();
		/**
		 * Read only when evaluateValues is true, in which case variables is ignored. When it is
		 * false, only variables is used.
		 */
		public List<SimpleKeyValue> definitions = new ArrayList<SimpleKeyValue>();
		public boolean evaluateValues = false;
	};

	public static final StepMeta META = new StepMeta() {
		@Override
		public Class<? extends StepParams> paramsClass() {
			return DefineVariablesStepParams.class;
		}

		@Override
		public String getType() {
			return "define_vars";
		}

		@Override
		public StepRunner buildRunner(Scenario scenario, Step step) {
			return new DefineVariablesStepRunner(step.getParamsAs(DefineVariablesStepParams.class));
		}

		@Override
		public String buildName(Step step) {
			return "define scenario variables";
		}

		@Override
		public String buildId(Step step) {
			DefineVariablesStepParams params = step.getParamsAs(DefineVariablesStepParams.class);
			StringBuilder sb = new StringBuilder();
			sb.append("def_scenar_vars");
			// Built from definitions keys even when evaluateValues is false. For example, keys "a"
			// and "b" give "def_scenar_vars_a_b", and an empty list gives "def_scenar_vars".
			if (params != null) {
				for (SimpleKeyValue var : params.definitions) {
					sb.append("_");
					sb.append(var.key);
				}
			}
			return sb.toString();
		}

		@Override
		public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
			// Scenario steps don't use plugins components
			return null;
		}
	};

	/**
	 * The constructor does not set this field; it must be injected before run evaluates values.
	 */
	@Autowired
	private TransactionService transactionService;

	private final DefineVariablesStepParams params;

	public DefineVariablesStepRunner(DefineVariablesStepParams params) {
		this.params = params;
	}

	@Override
	public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
		if (params.evaluateValues) {
			MessageLookupBuilder lookupBuilder = new MessageLookupBuilder();
			VariableLookup lookup = null;
			// Only building the lookup happens inside the transaction. Evaluating each definition
			// happens after it closes.
			try (Transaction t = transactionService.beginRead()) {
				lookup = lookupBuilder.buildForVariablesStep(stepRun.getScenarioRun());
			}
			SafeGsonWrapper gson = JSON.gson();
			for (SimpleKeyValue skv : params.definitions) {
				logger.infoV("Update variable %s = %s", skv.key, skv.value);
				// The lookup is non-null here, because it was assigned inside the transaction
				// block or an exception has already ended the method.
				Object evaluated = lookup.typedGetResolved(skv.value);
				logger.infoV(" --> Evaluated to %s (%s)", evaluated, evaluated == null ? "null" : evaluated.getClass());
				// A definition that resolves to null is skipped. It neither sets nor clears the
				// variable.
				if (evaluated != null) {
					stepRun.getScenarioRun().getVariables().add(skv.key, gson.toJsonTree(evaluated));
					// Adding the value to the lookup lets later definitions refer to earlier ones,
					// so order matters. For example, if "a" resolves to 1, a later definition can
					// reference a and resolve against 1.
					lookup.addVariable(skv.key, evaluated);
				}
			}
		} else {
			for (Map.Entry<String, JsonElement> e : params.variables.entrySet()) {
				logger.infoV("Update variable %s = %s", e.getKey(), e.getValue());
				stepRun.getScenarioRun().getVariables().add(e.getKey(), e.getValue());
			}
		}
		stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
	}

	private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.definevars");
}
