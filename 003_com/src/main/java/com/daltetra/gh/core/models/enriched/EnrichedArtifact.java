/*
 * Holds an artifact together with its blueprint, the blueprint version and version trace, role
 * assignments, permissions, signoffs and request details, so visitors can work on them as one
 * unit. The blueprint, version, trace, artifact, signoffs list and details fields are inherited
 * from EnrichedArtifactWithoutPermissions. The static build methods fill these fields: the
 * list-based overload wraps the signoffs into an ArtifactSignoffs, delegates to the other
 * overload, and then sets the artifact's own role assignments. accept then hands each part to a
 * visitor in a fixed order.
 */
package com.daltetra.gh.core.models.enriched;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.visitors.IEnrichedArtifactVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class EnrichedArtifact extends EnrichedArtifactWithoutPermissions {
  public BlueprintRoleAssignments blueprintRoleAssignments;
  public BlueprintPermissions blueprintPermissions;
  public @Nullable ArtifactRoleAssignments artifactRoleAssignments;
  public ArtifactSignoffs artifactSignoffs;

  /**
   * Visits the blueprint, its version, the trace, the blueprint role assignments, the permissions,
   * the artifact and its signoffs, in that order. Blueprint, version, trace and artifact are
   * dereferenced with no null check, so they must be set. The three optional parts are skipped
   * when null.
   */
  public void accept(IEnrichedArtifactVisitor enrichedArtifactVisitor) {
    blueprint.accept(enrichedArtifactVisitor);
    blueprintVersion.accept(enrichedArtifactVisitor);
    blueprintVersionTrace.accept(enrichedArtifactVisitor);

    if (blueprintRoleAssignments != null) {
      blueprintRoleAssignments.accept(enrichedArtifactVisitor);
    }
    if (blueprintPermissions != null) {
      blueprintPermissions.accept(enrichedArtifactVisitor);
    }
    artifact.accept(enrichedArtifactVisitor);
    if (artifactSignoffs != null) {
      artifactSignoffs.accept(enrichedArtifactVisitor);
    }

    // The whole object is visited last, so a visitor has already seen every part when it gets
    // here.
    enrichedArtifactVisitor.visit(this);
  }

  /**
   * Assigns each argument straight to its field; artifactRoleAssignments is left null by this
   * overload.
   */
  public static EnrichedArtifact build(Blueprint blueprint,
      BlueprintVersion currentVersion,
      BlueprintVersionTrace blueprintVersionTrace,
      BlueprintRoleAssignments blueprintRoleAssignments,
      BlueprintPermissions blueprintPermissions,
      Artifact artifact,
      ArtifactSignoffs artifactSignoffs,
      EnrichedArtifactDetails enrichedArtifactDetails
      ) {
    EnrichedArtifact enrichedArtifact = new EnrichedArtifact();
    enrichedArtifact.blueprint = blueprint;
    enrichedArtifact.blueprintVersion = currentVersion;
    enrichedArtifact.blueprintVersionTrace = blueprintVersionTrace;

    enrichedArtifact.blueprintRoleAssignments = blueprintRoleAssignments;
    enrichedArtifact.blueprintPermissions = blueprintPermissions;
    enrichedArtifact.artifact = artifact;
    enrichedArtifact.artifactSignoffs = artifactSignoffs;
    // Appends the entries of artifactSignoffs.signoffs to the inherited signoffs list, so that
    // inner list must not be null.
    if (artifactSignoffs != null) {
      enrichedArtifact.signoffs.addAll(artifactSignoffs.signoffs);
    }
    enrichedArtifact.enrichedArtifactDetails = enrichedArtifactDetails;

    return enrichedArtifact;
  }

  /**
   * Same as the other build, with the artifact's own role assignments, and its signoffs given as a
   * list: artifactSignoffs then holds that list under the artifact's id.
   */
  public static EnrichedArtifact build(Blueprint blueprint,
      BlueprintVersion currentVersion,
      BlueprintVersionTrace blueprintVersionTrace,
      BlueprintRoleAssignments blueprintRoleAssignments,
      @Nullable ArtifactRoleAssignments artifactRoleAssignments,
      BlueprintPermissions blueprintPermissions,
      Artifact artifact,
      @Nullable List<Signoff> signoffs,
      EnrichedArtifactDetails enrichedArtifactDetails
      ) {
    // A null list leaves artifactSignoffs null, so the delegated build copies no signoffs. An
    // empty list still yields an ArtifactSignoffs, with no entries.
    ArtifactSignoffs artifactSignoffs = null;
    if (signoffs != null) {
      artifactSignoffs = new ArtifactSignoffs();
      artifactSignoffs.artifactId = artifact.id;
      // Copying means later changes to the caller's list do not reach this object.
      artifactSignoffs.signoffs = new ArrayList<>(signoffs);
    }
    EnrichedArtifact enrichedArtifact = build(blueprint, currentVersion, blueprintVersionTrace, blueprintRoleAssignments, blueprintPermissions, artifact, artifactSignoffs, enrichedArtifactDetails);
    // Set after delegating, since the other build takes no such parameter.
    enrichedArtifact.artifactRoleAssignments = artifactRoleAssignments;
    return enrichedArtifact;
  }

  /**
   * Stores the three strings exactly as passed to build, without any checks.
   */
  public static class EnrichedArtifactDetails {
    public String userLogin;
    public String groupName;
    public String globalAPIKeyId;

    public static EnrichedArtifactDetails build(String userLogin, String groupName, String globalAPIKeyId) {
      EnrichedArtifactDetails enrichedArtifactDetails = new EnrichedArtifactDetails();
      enrichedArtifactDetails.userLogin = userLogin;
      enrichedArtifactDetails.groupName = groupName;
      enrichedArtifactDetails.globalAPIKeyId = globalAPIKeyId;
      return enrichedArtifactDetails;
    }
  }
}
