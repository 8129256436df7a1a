/*
 * Bundles what a single artifact action script run needs: the action id, the script text, the
 * enriched artifact, an optional auth context identifier and JSON parameters. The inherited base
 * field completes the request.
 */
package com.daltetra.gh.core.services.python_execution.artifact_action;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.python_execution.PythonExecutionRequest;
import com.google.gson.JsonObject;

import org.jspecify.annotations.Nullable;

/**
 * Request to execute a Python action script for an artifact 
 */
public class ArtifactActionScriptRequest extends PythonExecutionRequest {

    /**
     * Referenced by the PolyJSON mapping in PythonExecutionRequest, so changing it changes this
     * class's type name there.
     */
    public static final String TYPE = "artifact-action-script-request";

    public String actionId;
    public String script;
    public EnrichedArtifact enrichedArtifact;
    /**
     * Annotated as the only nullable field, so readers must handle a missing value.
     */
    public @Nullable String authCtxIdentifier;
    public JsonObject params;

    /**
     * Leaves every field null, the inherited one included.
     */
    public ArtifactActionScriptRequest() {}

    /**
     * ticketSecret comes second, after actionId, even though it is stored by the parent
     * constructor. Callers must keep this positional order.
     */
    public ArtifactActionScriptRequest(String actionId, String ticketSecret, String script, EnrichedArtifact enrichedArtifact, @Nullable String authCtxIdentifier, JsonObject params) {
        super(ticketSecret);
        this.actionId = actionId;
        this.script = script;
        this.enrichedArtifact = enrichedArtifact;
        this.authCtxIdentifier = authCtxIdentifier;
        this.params = params;
    }

}
