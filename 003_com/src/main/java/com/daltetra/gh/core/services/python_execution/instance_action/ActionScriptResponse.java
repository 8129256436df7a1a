package com.daltetra.gh.core.services.python_execution.instance_action;

import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;

/**
 * The answer of an instance action script.
 */
public class ActionScriptResponse extends PythonExecutionResponse {
}
