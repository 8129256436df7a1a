package com.daltetra.dip.variables;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.PythonInterpreterFactory;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/**
 * Executes custom Python code used to dynamically update global variables.
 */
public class VariablesUpdateRunner {


	/**
	 * Executes custom Python code used to dynamically update global
     * variables. If needed, creates a new Python interpreter, execute
     * the given Python code, and save the result as the "variables.json" file.
     * This method should be run in a Read/Write transaction.
	 * 
	 * @param transaction Currently pending transaction
	 * @throws Exception If anything went wrong
	 */
	public void doUpdate(RWTransactionRef transaction) throws Exception {
		// A missing settings file is read as defaults, so this returns without error when no
		// update config exists.
		GeneralSettingsDAO.GeneralSettings gs = transaction.readObjectDefault("general-settings.json", GeneralSettingsDAO.GeneralSettings.class);
		// Without an update config, variables.json is left untouched.
		if (gs.variablesUpdateConfig == null) {
			return; // No update config
		}
		doUpdate(transaction, gs.variablesUpdateConfig.globalVariablesCode);
	}
	

	/**
	 * Executes the given Python code used to dynamically update global
     * variables. If needed, creates a new Python interpreter, 
     * execute the given Python code, and save the result as the "variables.json" 
     * file.
     * This method should be run in a Read/Write transaction.
	 * 
	 * @param transaction Currently pending transaction
	 * @param updateCode Python code to run
	 * @throws Exception If anything went wrong
	 */
	public void doUpdate(RWTransactionRef transaction, String updateCode) throws Exception {
		// Null, empty or whitespace-only code is a no-op, and variables.json is not rewritten.
		if (StringUtils.isBlank(updateCode)) {
			return; // No Python code
		}

		logger.info("Creating Python interpreter for variables update");
		// Try-with-resources closes the interpreter even when the user code throws.
		try (PythonInterpreter interpreter = PythonInterpreterFactory.newInstance(true)) {
			// Execute the custom code
			interpreter.exec(updateCode);
			// Retrieve the entry point function
			PyObject entryPoint = interpreter.get(PYTHON_FUNCTION_NAME);
			// The code must define get_variables at top level. This is checked before
			// variables.json is read.
			if (entryPoint == null) {
				throw ErrorContext.iae("Function " + PYTHON_FUNCTION_NAME + " not found in variables update code");
			}

			// Read current variables file and call entry point
			JsonObject globalVariables = (JsonObject) transaction.readObject("variables.json", JsonObject.class);
			// The entry point is called with no arguments; the current variables are not passed to
			// it.
			PyObject variablesObj = entryPoint.__call__();

			// Make sure function output is what we expect
			if (!(variablesObj instanceof PyDictionary)) {
				throw new IllegalArgumentException("The function " + PYTHON_FUNCTION_NAME +" must return a map of updated variables");
			}
			PyDictionary variablesDict = (PyDictionary) variablesObj;
			logger.info("Got an update for " + variablesDict.size() + " variables");
			
			// Update variables
			for (Object varName : variablesDict.keySet()) {
				// Make sure variable name & value are valid
				String varNameStr = (String)varName;
				Object val = variablesDict.get(varName);
				String valStr = null;
				if (val == null) {
					throw new IllegalArgumentException("Can't handle returned null for " + varNameStr);
				} else {
					valStr = val.toString();
				}
				logger.infoV("New value: %s = %s (%s)", varNameStr, valStr, val.getClass());

				// Update in-memory variables 
				if (val instanceof Number) {
					globalVariables.addProperty(varNameStr, (Number)val);
				} else if (val instanceof Boolean) {
					globalVariables.addProperty(varNameStr, (Boolean)val);
				} else if (val instanceof String) {
					globalVariables.addProperty(varNameStr, valStr);
				} else {
					throw new IllegalArgumentException("Can't handle returned value type (" + val.getClass() + " for variable " + varNameStr);
				}
			}

			// Write variables on disk
			logger.info("Saving variables: " + globalVariables.toString());
			transaction.writeStringUTF8("variables.json", JSON.prettyUnescapeHtml(globalVariables));

		} catch (PyException e) {
			// Python errors are rethrown as their type and value; variables.json is not written in
			// that case.
			throw ErrorContext.iae(e.type + " : " + e.value);
		}
	}

	/**
	 * Name of the function the update code must define.
	 */
	private final String PYTHON_FUNCTION_NAME = "get_variables";
	private static DKULogger logger = DKULogger.getLogger("dku.variables.update");
}
