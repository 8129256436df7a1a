/*
 * Creates and updates artifacts as the system, sending every write through a patch callback on an
 * enriched artifact, then logical hooks, storage and scheduled post hooks. Updates patch a deep
 * copy of the loaded artifact, so the unchanged original stays available for the blueprint check,
 * the hook call and the no-change comparison. Creation mints a fresh id, builds the enrichment
 * from the blueprint version, lets the patch fill it in and initializes the workflow before the
 * hooks run. The public create delegates to upsert with a null id, which then reaches the private
 * create overload.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.services.artifacts.IArtifactWorkflowService;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.python_execution.IPythonExecutionService;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;
import com.daltetra.gh.core.services.signoff.SignoffUtils;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.artifacts.IArtifactIDDAO;
import com.daltetra.gh.core.utils.FunctionUtils.ConsumerCanThrowsException;
import com.daltetra.gh.core.utils.IdentifiersUtils;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemArtifactService implements ISystemArtifactService {

	@Autowired
	private IArtifactsDataService artifactsDataService;
	
	@Autowired
	private IBlueprintsDataService blueprintsDataService;

	@Autowired
	private IArtifactIDDAO artifactIDDAO;
	
	@Autowired
	private IArtifactWorkflowService artifactWorkflowService;
	
	@Autowired
	private IPythonExecutionService pythonExecutionService;
	
	/**
	 * Only fields, status and name are copied from the given artifact; the blueprint version comes
	 * from the argument, and every other property keeps what the private create sets up.
	 */
	@Override
	public EnrichedArtifact createSystemArtifact(BlueprintVersionId blueprintVersionId,
			Artifact artifact, @Nullable String authCtxIdentifier) throws IOException {
		// A caller-supplied id is refused because creation always mints its own id from the ID
		// DAO.
		if (artifact.id != null) {
			throw new ValidationException("Artifact ID `" + artifact.id + "` can't be set in creation");
		}
		return upsertPatchSystemArtifact(null, blueprintVersionId, (EnrichedArtifact ea) -> {
			ea.artifact.fields = artifact.fields;
			ea.artifact.status = artifact.status;
			ea.artifact.name = artifact.name;
		}, authCtxIdentifier);
	}

	@Override
	public EnrichedArtifact updateSystemArtifact(Artifact artifact, @Nullable String authCtxIdentifier)
			throws IOException {
		// Replaces the whole artifact object, so every field comes from the argument, but a
		// blueprint version change still goes through the lock check in the overload.
		return updateSystemArtifact(artifact.id, (EnrichedArtifact ea) -> ea.artifact = artifact, authCtxIdentifier);
	}

	@Override
	public EnrichedArtifact updateSystemArtifact(String existingArtifactId,
			ConsumerCanThrowsException<EnrichedArtifact, IOException> patch, @Nullable String authCtxIdentifier) throws IOException {
		if (existingArtifactId == null) {
			throw new ValidationException("Artifact id must be set to update");
		}
		EnrichedArtifact existingEnrichedArtifact = artifactsDataService.getArtifact(existingArtifactId);
		// The patch works on a deep copy, which leaves existingEnrichedArtifact as the pre-update
		// state for the lock check, the hooks and the change test.
		EnrichedArtifact newEnrichedArtifact = JSON.deepCopy(existingEnrichedArtifact);
		patch.accept(newEnrichedArtifact);
		
		/* Check that the blueprint is not updated unless there are allowed to, i.e in lock only */
		if (!Objects.equals(existingEnrichedArtifact.artifact.blueprintVersionId, newEnrichedArtifact.artifact.blueprintVersionId)) {
			// The blueprint may change only when both the old and the new blueprint report a
			// system lock. The enrichment is then rebuilt from the new blueprint version, keeping
			// the artifact role assignments, signoffs and details. An artifact on a blueprint id
			// absent from SYSTEM_BLUEPRINT_BY_ID can never move, because that lookup yields false.
			if (SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(existingEnrichedArtifact.artifact.blueprintVersionId.blueprintId)
					&& SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(newEnrichedArtifact.artifact.blueprintVersionId.blueprintId)) {
				EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(newEnrichedArtifact.artifact.blueprintVersionId);
				newEnrichedArtifact = EnrichedArtifact.build(
						enrichedBlueprintVersion.blueprint,
						enrichedBlueprintVersion.blueprintVersion,
						enrichedBlueprintVersion.blueprintVersionTrace,
						enrichedBlueprintVersion.blueprintRoleAssignments,
						newEnrichedArtifact.artifactRoleAssignments, // All role assignments should be preserved in update
						enrichedBlueprintVersion.blueprintPermissions,
						newEnrichedArtifact.artifact,
						newEnrichedArtifact.signoffs,
						newEnrichedArtifact.enrichedArtifactDetails);
			} else {
				// Otherwise the old version id is restored, so the blueprint change is dropped
				// while the rest of the patch still applies.
				newEnrichedArtifact.artifact.blueprintVersionId = existingEnrichedArtifact.artifact.blueprintVersionId;
			}
		}
		
		HooksExecutionResult hooksExecutionResult = pythonExecutionService.applyLogicalHooksForUpdate(
				newEnrichedArtifact,
				existingEnrichedArtifact,
				authCtxIdentifier);
		
		EnrichedArtifact returnedEnrichedArtifact;
		// When EnrichedArtifact.equals reports the post-hook artifact equal to the loaded one,
		// nothing is stored and the loaded instance is returned as is.
		if (Objects.equals(hooksExecutionResult.newEnrichedArtifact, existingEnrichedArtifact)) {
			returnedEnrichedArtifact = existingEnrichedArtifact;
		} else {
			returnedEnrichedArtifact = artifactsDataService.storeArtifact(hooksExecutionResult.newEnrichedArtifact, false);	
		}
		
		// Post hooks are scheduled even when nothing was stored, and they receive the pre-update
		// state.
		pythonExecutionService.schedulePostLogicalHooksForUpdate(
				returnedEnrichedArtifact.artifact.id,
				existingEnrichedArtifact,
				authCtxIdentifier);
	
		return returnedEnrichedArtifact;
	}
	
	@Override
	public EnrichedArtifact upsertPatchSystemArtifact(@Nullable String existingArtifactId, BlueprintVersionId blueprintVersionId,
			ConsumerCanThrowsException<EnrichedArtifact, IOException> patch, @Nullable String authCtxIdentifier) throws IOException {
		EnrichedArtifact storedEnrichedArtifact;
		// isNotBlank treats null, empty and whitespace-only ids alike, so each of them leads to
		// creation.
		if (StringUtils.isNotBlank(existingArtifactId)) {
			storedEnrichedArtifact = updateSystemArtifact(existingArtifactId, patch, authCtxIdentifier);
		} else {
			// Because patch is a consumer and not an Artifact, this call resolves to the private
			// overload.
			storedEnrichedArtifact = createSystemArtifact(blueprintVersionId, patch, authCtxIdentifier);
		}
		return storedEnrichedArtifact;
	}
	
	private EnrichedArtifact createSystemArtifact(BlueprintVersionId blueprintVersionId, ConsumerCanThrowsException<EnrichedArtifact, IOException> patch, @Nullable String authCtxIdentifier)
			throws IOException {
		Artifact artifact = new Artifact();
		// The id is always generated here, built by IdentifiersUtils from the DAO's next raw id.
		artifact.id = IdentifiersUtils.buildArtifactId(artifactIDDAO.newId());
		artifact.blueprintVersionId = blueprintVersionId;
		
		EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);
		// The initial signoffs come from the blueprint version's signoff configurations and need
		// the new id, which is why the id is assigned first.
		EnrichedArtifact enrichedArtifact = EnrichedArtifact.build(
				enrichedBlueprintVersion.blueprint,
				enrichedBlueprintVersion.blueprintVersion,
				enrichedBlueprintVersion.blueprintVersionTrace,
				enrichedBlueprintVersion.blueprintRoleAssignments,
				null, // No artifact roles assignments for system artifact
				enrichedBlueprintVersion.blueprintPermissions,
				artifact,
				SignoffUtils.buildInitialSignoffsFromConfig(artifact.id, enrichedBlueprintVersion.signoffsConfigurations),
				EnrichedArtifactDetails.build(null, null, null));
		patch.accept(enrichedArtifact);
		
		// The workflow is initialized after the patch, so it sees the patched fields and status.
		// This happens before the hooks, so they receive the workflow.
		enrichedArtifact.artifact.workflow = artifactWorkflowService.initializeWorkflow(enrichedArtifact);
		
		HooksExecutionResult hooksExecutionResult = pythonExecutionService.applyLogicalHooksForCreation(enrichedArtifact, authCtxIdentifier);
		
		// Passes true here, where updates pass false; the post hooks then get the stored
		// artifact's id.
		EnrichedArtifact storedArtifact = artifactsDataService.storeArtifact(hooksExecutionResult.newEnrichedArtifact, true);
		pythonExecutionService.schedulePostLogicalHooksForCreation(storedArtifact.artifact.id, authCtxIdentifier);
	
		return storedArtifact;
	}

}
