/*
 * Payload sent to the Python kernel for one hook run: the hook, its phase, the old and new
 * artifacts (either may be null), and a ticket secret.
 */
package com.daltetra.gh.core.services.logical_hooks;

import com.daltetra.gh.core.models.blueprints.HookPhase;
import com.daltetra.gh.core.models.blueprints.LogicalHook;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

public class LogicalHookRequest {

	public String ticketSecret;

	public LogicalHook hook;

	public HookPhase hookPhase;

	public EnrichedArtifact existingEnrichedArtifact;

	public EnrichedArtifact newEnrichedArtifact;
}
