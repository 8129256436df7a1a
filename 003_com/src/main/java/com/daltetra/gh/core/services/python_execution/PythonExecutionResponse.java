package com.daltetra.gh.core.services.python_execution;

/**
 * What the Python kernel answers to a request: its status and a message (the error message when
 * the script failed). Each kind of request has its own response class.
 */
public abstract class PythonExecutionResponse {
    public PythonExecutionStatus status;
    public String message;
}
