package com.daltetra.gh.core.models.enriched;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.visitors.IEnrichedArtifactVisitor;

/**
 * Bundles an artifact with its blueprint, version, trace, roles, permissions and signoffs so one
 * visitor can walk them all in a single pass.
 */
public class EnrichedArtifact {
  public Blueprint blueprint;
  public BlueprintVersion blueprintVersion;
  public BlueprintVersionTrace blueprintVersionTrace;
  public BlueprintRoleAssignments blueprintRoleAssignments;
  public BlueprintPermissions blueprintPermissions;
  public Artifact artifact;
  public ArtifactSignoffs artifactSignoffs;

  /**
   * Non-null by default, but build() overwrites it with whatever is passed, including null.
   */
  public EnrichedArtifactDetails enrichedArtifactDetails = new EnrichedArtifactDetails();

  /**
   * Blueprint, version, trace and artifact are dereferenced unconditionally and must be non-null;
   * role assignments, permissions and signoffs may be null and are then skipped.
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

    // The whole is visited last, so the visitor has already seen every present part when it
    // reaches this object.
    enrichedArtifactVisitor.visit(this);
  }

  /**
   * Plain assignment with no null checks; the caller must supply the four parts that accept()
   * always visits.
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
    enrichedArtifact.enrichedArtifactDetails = enrichedArtifactDetails;

    return enrichedArtifact;
  }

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
