package com.daltetra.gh.core.services.python_execution;

/**
 * Whether the Python kernel ran a script to its end or failed.
 */
public enum PythonExecutionStatus {
    SUCCESS,
    ERROR
}
