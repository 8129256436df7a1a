package com.daltetra.gh.core.services.logical_hooks;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

import java.io.IOException;

/**
 * Runs the logical hooks a blueprint version declares for one phase; hooks may rewrite the
 * artifact and name other artifacts to update.
 */
public interface ILogicalHookService {

	/**
	 * Apply the logical hooks for artifact creation.
	 * May throw a {@link com.daltetra.gh.core.services.validation.errors.ValidationException} if any of the
	 *  logical hooks decide to fail the operation.
	 */
	public HooksExecutionResult applyHooksForCreation(EnrichedArtifact newEnrichedArtifact) throws IOException;

	/**
	 * Apply the logical hooks for artifact update.
	 * May throw a {@link com.daltetra.gh.core.services.validation.errors.ValidationException} if any of the
	 *  logical hooks decide to fail the operation.
	 */
	public HooksExecutionResult applyHooksForUpdate(EnrichedArtifact newEnrichedArtifact, EnrichedArtifact existingEnrichedArtifact) throws IOException;

	/**
	 * Apply the logical hooks for artifact deletion.
	 * May throw a {@link com.daltetra.gh.core.services.validation.errors.ValidationException} if any of the
	 *  logical hooks decide to fail the operation.
	 */
	public HooksExecutionResult applyHooksForDeletion(EnrichedArtifact existingEnrichedArtifact) throws IOException;
}
