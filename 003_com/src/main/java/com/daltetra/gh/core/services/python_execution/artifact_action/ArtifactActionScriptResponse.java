package com.daltetra.gh.core.services.python_execution.artifact_action;

import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;

/**
 * The answer of an artifact action script.
 */
public class ArtifactActionScriptResponse extends PythonExecutionResponse {
}
