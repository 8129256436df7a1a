/*
 * Instance-level counterpart of the artifact action request: the same fields, but without an
 * enriched artifact.
 */
package com.daltetra.gh.core.services.python_execution.instance_action;

import com.daltetra.gh.core.services.python_execution.PythonExecutionRequest;
import com.google.gson.JsonObject;

import org.jspecify.annotations.Nullable;

/**
 * Request to execute a Python action script at the instance level 
 */
public class ActionScriptRequest extends PythonExecutionRequest {

    /**
     * Referenced by the PolyJSON mapping in PythonExecutionRequest as this class's type name.
     */
    public static final String TYPE = "action-script-request";

    public String actionId;
    public String script;
    public @Nullable String authCtxIdentifier;
    public JsonObject params;

    /**
     * Leaves every field null, the inherited one included.
     */
    public ActionScriptRequest() {}

    /**
     * As with the artifact variant, ticketSecret is the second argument and is passed to the
     * parent constructor.
     */
    public ActionScriptRequest(String actionId, String ticketSecret, String script, @Nullable String authCtxIdentifier, JsonObject params) {
        super(ticketSecret);
        this.actionId = actionId;
        this.script = script;
        this.authCtxIdentifier = authCtxIdentifier;
        this.params = params;
    }

}
