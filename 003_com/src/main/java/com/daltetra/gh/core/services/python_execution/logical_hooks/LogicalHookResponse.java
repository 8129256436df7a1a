package com.daltetra.gh.core.services.python_execution.logical_hooks;

import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;

import java.util.List;
import java.util.Map;

/**
 * The answer of a logical hook: the artifact as JSON text (as the hook left it), messages keyed
 * by field id, and the ids of other artifacts the hook asks to update.
 */
public class LogicalHookResponse extends PythonExecutionResponse {
    public String artifact;
    public Map<String, String> fieldMessages;
    public List<String> artifactIdsToUpdate;
}
