package com.daltetra.gh.core.services.python_execution.autogovernance_script;

import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;

/**
 * The answer of the auto-governance script: the governance decision as JSON text.
 */
public class AutoGovernanceScriptResponse extends PythonExecutionResponse {
    public String scriptOutput;
}
