/*
 * Carries a plugin installation script to the Python execution layer: the script text, the owning
 * plugin id, the install step, the script file name and a JSON object of parameters. TYPE labels
 * this kind of request. The full constructor passes its first argument to the parent, and the
 * empty constructor leaves every field null.
 */
package com.daltetra.gh.core.services.python_execution.plugin_install_script;

import com.daltetra.gh.core.services.plugins.PluginInstallScriptStep;
import com.daltetra.gh.core.services.python_execution.PythonExecutionRequest;
import com.google.gson.JsonObject;

public class PluginInstallScriptRequest extends PythonExecutionRequest {

    public static final String TYPE = "plugin-install-script-request";

    public String script;
    public String pluginId;
    public PluginInstallScriptStep installStep;
    public String scriptFile;
    public JsonObject params;

    public PluginInstallScriptRequest() {
    }

    public PluginInstallScriptRequest(String ticketSecret, String script, String pluginId, PluginInstallScriptStep installStep, String scriptFile, JsonObject params) {
        super(ticketSecret);
        this.script = script;
        this.pluginId = pluginId;
        this.installStep = installStep;
        this.scriptFile = scriptFile;
        this.params = params;
    }
}
