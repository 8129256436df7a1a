/*
 * Groups a blueprint with its role assignments and permissions as three public fields, with no
 * behaviour or checks of its own.
 */
package com.daltetra.gh.core.models.enriched;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;

public class EnrichedBlueprint {
  public Blueprint blueprint;
  public BlueprintRoleAssignments blueprintRoleAssignments;
  public BlueprintPermissions blueprintPermissions;
}
