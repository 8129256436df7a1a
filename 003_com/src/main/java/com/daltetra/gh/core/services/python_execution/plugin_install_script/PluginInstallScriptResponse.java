/*
 * Response type for plugin install scripts, adding nothing to the inherited Python execution
 * response.
 */
package com.daltetra.gh.core.services.python_execution.plugin_install_script;

import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;

public class PluginInstallScriptResponse extends PythonExecutionResponse {
}
