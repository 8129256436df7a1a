/*
 * Carries the result of running logical hooks: the artifact as it stands after all hooks, and the
 * ids of other artifacts the hooks asked to update. The one-argument builder leaves that id list
 * empty.
 */
package com.daltetra.gh.core.services.logical_hooks;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

import java.util.ArrayList;
import java.util.List;

public class HooksExecutionResult {

	public List<String> artifactIdsToUpdate = new ArrayList<>();

	public EnrichedArtifact newEnrichedArtifact;

	public static HooksExecutionResult build(EnrichedArtifact newEnrichedArtifact) {
		HooksExecutionResult ret = new HooksExecutionResult();
		ret.newEnrichedArtifact = newEnrichedArtifact;
		return ret;
	}

	public static HooksExecutionResult build(EnrichedArtifact newEnrichedArtifact, List<String> artifactIdsToUpdate) {
		HooksExecutionResult ret = build(newEnrichedArtifact);
		ret.artifactIdsToUpdate = artifactIdsToUpdate;
		return ret;
	}
}
