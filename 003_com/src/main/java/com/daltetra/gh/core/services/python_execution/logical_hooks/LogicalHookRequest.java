/*
 * Carries one logical hook invocation to the Python execution layer: the hook, the phase it runs
 * in, the artifact as it was before the action and the artifact as it will be after it, plus an
 * optional authentication context identifier. TYPE labels this kind of request.
 */
package com.daltetra.gh.core.services.python_execution.logical_hooks;

import com.daltetra.gh.core.models.blueprints.HookPhase;
import com.daltetra.gh.core.models.blueprints.LogicalHook;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.python_execution.PythonExecutionRequest;

import org.jspecify.annotations.Nullable;

public class LogicalHookRequest extends PythonExecutionRequest {

    public static final String TYPE = "logical-hook-request";

    public LogicalHook hook;
    public HookPhase hookPhase;

    public EnrichedArtifact existingEnrichedArtifact;
    public EnrichedArtifact newEnrichedArtifact;

    public @Nullable
    String authCtxIdentifier;

    /**
     * Leaves every field null, for callers that fill the public fields afterwards.
     */
    public LogicalHookRequest() {
    }

    public LogicalHookRequest(String ticketSecret, LogicalHook hook, HookPhase hookPhase,
                              EnrichedArtifact existingEnrichedArtifact,
                              EnrichedArtifact newEnrichedArtifact,
                              @Nullable String authCtxIdentifier) {
        super(ticketSecret);
        this.hook = hook;
        this.hookPhase = hookPhase;
        this.existingEnrichedArtifact = existingEnrichedArtifact;
        this.newEnrichedArtifact = newEnrichedArtifact;
        this.authCtxIdentifier = authCtxIdentifier;
    }
}
