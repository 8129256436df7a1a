/*
 * Declares the mapping contract between enriched models and UI models. Each mapping method
 * receives an AssignedRolesAndPermissionsCtx and may throw DKUSecurityException. The contract
 * covers turning enriched blueprints, blueprint versions and artifacts into UI or projected forms,
 * and building enriched artifacts from input artifacts on create and on save.
 */
package com.daltetra.gh.core.services.mappers;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactProjection;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.models.ui.UIProjectedArtifact;

import java.io.IOException;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public interface IUIModelsMapperService {
    UIBlueprint checkReadAndMapEnrichedBlueprintToUIBlueprint(AssignedRolesAndPermissionsCtx ctx, EnrichedBlueprint enrichedBlueprint) throws DKUSecurityException;
    /**
     * The withDetails flag is passed by the caller and lets implementations produce a fuller or a
     * lighter UI version.
     */
    UIBlueprintVersion checkReadAndMapEnrichedBlueprintVersionToUIBlueprintVersion(boolean withDetails, AssignedRolesAndPermissionsCtx ctx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws DKUSecurityException;

    UIArtifact checkReadAndMapEnrichedArtifactToUIArtifact(boolean withDetails, AssignedRolesAndPermissionsCtx ctx, EnrichedArtifactWithoutPermissions enrichedArtifact, Subscription.@Nullable SubscriptionLevel subscriptionLevel) throws IOException, DKUSecurityException;
    /**
     * The projections map is keyed by String and determines the projected output, in addition to
     * the same nullable subscription level used for full artifacts.
     */
    UIProjectedArtifact checkReadAndMapEnrichedArtifactToProjectedArtifact(boolean withDetails, AssignedRolesAndPermissionsCtx ctx, EnrichedArtifactWithoutPermissions enrichedArtifact, Subscription.@Nullable SubscriptionLevel subscriptionLevel, Map<String, ArtifactProjection> projections) throws IOException, DKUSecurityException;
    /**
     * Builds an enriched artifact for creation from the input artifact and its enriched blueprint
     * version.
     */
    EnrichedArtifact buildEnrichedArtifactFromInputArtifactForCreation(AssignedRolesAndPermissionsCtx ctx, EnrichedBlueprintVersion enrichedBlueprintVersion, Artifact artifact) throws DKUSecurityException, IOException;
    /**
     * Combines an existing enriched artifact with the input artifact on save. The
     * ignoreUpdateableTimestamp flag lets callers ask implementations to skip their
     * updateable-timestamp handling.
     */
    EnrichedArtifact buildEnrichedArtifactFromInputArtifactForSave(AssignedRolesAndPermissionsCtx ctx, EnrichedArtifact existingEnrichedArtifact, Artifact inputArtifact, boolean ignoreUpdateableTimestamp) throws DKUSecurityException, IOException;
}
