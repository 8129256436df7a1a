/*
 * Ties artifact action failures to the ERR_ACTION_FAILED code, with a fixed message prefix.
 */
package com.daltetra.gh.core.services.python_execution.artifact_action;

import com.daltetra.gh.core.services.python_execution.PythonScriptExecutionException;

/**
 * Raised when an artifact action script fails.
 */
public class ArtifactActionScriptException extends PythonScriptExecutionException {
    private static final long serialVersionUID = -6405214869371734755L;

    public ArtifactActionScriptException(String message) {
        // The message "boom" becomes the fixed sentence, then a line break, then "boom".
        super(ScriptCodes.ERR_ACTION_FAILED, "An error occurred while running the artifact action\n" + message);
    }
}
