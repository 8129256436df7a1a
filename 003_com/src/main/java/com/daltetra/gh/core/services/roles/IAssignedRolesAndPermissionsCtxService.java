package com.daltetra.gh.core.services.roles;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;

import java.io.IOException;

/**
 * For each level (blueprint, blueprint version, existing artifact, deleted artifact), a compute
 * method builds the context from an AuthCtx and an already enriched object. The matching audit
 * method starts from a login and an id, and only the audits declare DKUSecurityException.
 */
public interface IAssignedRolesAndPermissionsCtxService {

    /** Computes roles and permissions context for a blueprint */
    AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(AuthCtx applicationAuthCtx, EnrichedBlueprint enrichedBlueprint) throws IOException;

    /** Computes roles and permissions audit for a blueprint */
    RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtBlueprintLevel(String applicationLogin, String blueprintId) throws IOException, DKUSecurityException;

    /** Computes roles and permissions context for a blueprint version */
    AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(AuthCtx applicationAuthCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException;

    /** Computes roles and permissions audit for a blueprint version */
    RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(String applicationLogin, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;

    /** Computes roles and permissions context for an artifact */
    AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(AuthCtx applicationAuthCtx, EnrichedArtifact enrichedArtifact) throws IOException;

    /** Computes roles and permissions audit for artifacts */
    RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(String applicationLogin, String artifactId) throws IOException, DKUSecurityException;

    /** Computes roles and permissions context for deleted artifact */
    AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtArtifactDeletedLevel(AuthCtx applicationAuthCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException;

    /** Computes roles and permissions audit for deleted artifacts */
    RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtArtifactDeletedLevel(String applicationLogin, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;

    /** Filters an enriched blueprint using the roles and permissions context */
    UIBlueprint mapEnrichedBlueprintToUIBlueprint(AuthCtx applicationAuthCtx, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprint enrichedBlueprint);

    /**
     * Counterpart of mapEnrichedBlueprintToUIBlueprint that takes no AuthCtx. It is the
     * blueprint-level match of mapEnrichedBlueprintVersionToUIBlueprintVersionNoFilter.
     */
    UIBlueprint mapEnrichedBlueprintToUIBlueprintNoFilter(
            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
            EnrichedBlueprint enrichedBlueprint);

    /** Filters an enriched blueprint version using the roles and permissions context */
    UIBlueprintVersion mapEnrichedBlueprintVersionToUIBlueprintVersion_NoLicenseCheck(AuthCtx applicationAuthCtx, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprintVersion enrichedBlueprintVersion);

    /** Maps an enriched blueprint version without filtering */
    UIBlueprintVersion mapEnrichedBlueprintVersionToUIBlueprintVersionNoFilter(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprintVersion enrichedBlueprintVersion);

    /** Filters an enriched artifact using the roles and permissions context */
    UIArtifact mapEnrichedArtifactToUIArtifact_NoLicenseCheck(AuthCtx applicationAuthCtx, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedArtifact enrichedArtifact) throws IOException;

    /** Filters an artifact using the roles and permissions context */
    Artifact mapArtifactToPermissionFilteredArtifact_NoLicenseCheck(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, Artifact artifact);

    /**
     * Builds an enriched artifact for creation using
     * a partial artifact (provided by user), and a roles and permissions context.
     */
    EnrichedArtifact buildEnrichedArtifactFromPartialArtifactForCreation_NoLicenseCheck(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprintVersion enrichedBlueprintVersion, Artifact partialArtifact) throws DKUSecurityException;
    /**
     * Save counterpart of the creation builder. It starts from the existing enriched artifact
     * instead of a blueprint version and combines it with the user's partial artifact under the
     * same context. Neither builder takes an AuthCtx, and both declare DKUSecurityException.
     */
    EnrichedArtifact buildEnrichedArtifactFromPartialArtifactForSave_NoLicenseCheck(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedArtifact existingEnrichedArtifact, Artifact partialArtifact) throws DKUSecurityException;
}
