/*
 * An instance action failure tagged with the action-failed script code. Its message is the
 * caller's text after a fixed first line.
 */
package com.daltetra.gh.core.services.python_execution.instance_action;

import com.daltetra.gh.core.services.python_execution.PythonScriptExecutionException;

/**
 * Raised when an instance action script fails.
 */
public class ActionScriptException extends PythonScriptExecutionException {
    private static final long serialVersionUID = 2551840127304931822L;

    public ActionScriptException(String message) {
        super(ScriptCodes.ERR_ACTION_FAILED, "An error occurred while running the action\n" + message);
    }
}
