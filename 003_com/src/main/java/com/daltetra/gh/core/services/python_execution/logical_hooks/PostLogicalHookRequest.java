/*
 * A logical hook request subtype that differs only by its own TYPE label. It adds no fields, and
 * both constructors just delegate to the parent, so all data lives in the inherited fields.
 */
package com.daltetra.gh.core.services.python_execution.logical_hooks;

import com.daltetra.gh.core.models.blueprints.HookPhase;
import com.daltetra.gh.core.models.blueprints.LogicalHook;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

public class PostLogicalHookRequest extends LogicalHookRequest {

    public static final String TYPE = "post-logical-hook-request";

    public PostLogicalHookRequest() {
        super();
    }

    public PostLogicalHookRequest(String ticketSecret, LogicalHook hook, HookPhase hookPhase,
                                  EnrichedArtifact existingEnrichedArtifact, EnrichedArtifact newEnrichedArtifact,
                                  String authCtxIdentifier) {
        super(ticketSecret, hook, hookPhase, existingEnrichedArtifact, newEnrichedArtifact, authCtxIdentifier);
    }
}
