/*
 * Declares system-side creation and update of artifacts, each returning the resulting enriched
 * artifact. The auth context identifier may be null throughout. The patch variants hand an
 * EnrichedArtifact to a callback, which may throw IOException and edits it in place before
 * storage.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.utils.FunctionUtils.ConsumerCanThrowsException;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

public interface ISystemArtifactService {

	public EnrichedArtifact createSystemArtifact(BlueprintVersionId blueprintVersionId, Artifact artifact, @Nullable String authCtxIdentifier) throws IOException;

	public EnrichedArtifact updateSystemArtifact(Artifact artifact, @Nullable String authCtxIdentifier) throws IOException;

	public EnrichedArtifact updateSystemArtifact(String existingArtifactId, ConsumerCanThrowsException<EnrichedArtifact, IOException> patch, @Nullable String authCtxIdentifier) throws IOException;

	/**
	 * A null, empty or whitespace-only existing id selects creation under the given blueprint
	 * version.
	 */
	public EnrichedArtifact upsertPatchSystemArtifact(@Nullable String existingArtifactId, BlueprintVersionId blueprintVersionId,
			ConsumerCanThrowsException<EnrichedArtifact, IOException> patch, @Nullable String authCtxIdentifier) throws IOException;
	
}
