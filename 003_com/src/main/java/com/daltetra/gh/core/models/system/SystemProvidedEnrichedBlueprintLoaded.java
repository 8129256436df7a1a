/*
 * Holds a SystemProvidedEnrichedBlueprint definition together with the data loaded for it: the
 * blueprint, its versions, role assignments and permissions. Instances come only from the nested
 * Builder, whose chained setters collect values that build() copies into final fields. Any field
 * left unset on the builder stays null in the result.
 */
package com.daltetra.gh.core.models.system;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;

import java.util.Map;

/**
 * Loaded data of a SystemProvidedEnrichedBlueprint
 */
public class SystemProvidedEnrichedBlueprintLoaded {
  // definition
  public final SystemProvidedEnrichedBlueprint systemProvidedEnrichedBlueprint;
  // loaded data
  public final Blueprint blueprint;
  /**
   * Stored as the map reference passed to the builder, so later changes made through that
   * reference show up here.
   */
  public final Map<String, BlueprintVersion> blueprintVersions;
  public final BlueprintRoleAssignments blueprintRoleAssignments;
  public final BlueprintPermissions blueprintPermissions;

  /**
   * Private, so the Builder is the only way to create an instance.
   */
  private SystemProvidedEnrichedBlueprintLoaded(Builder builder) {
    this.systemProvidedEnrichedBlueprint = builder.systemProvidedEnrichedBlueprint;
    this.blueprint = builder.blueprint;
    this.blueprintVersions = builder.blueprintVersions;
    this.blueprintRoleAssignments = builder.blueprintRoleAssignments;
    this.blueprintPermissions = builder.blueprintPermissions;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Each setter overwrites the earlier value and returns the same builder, so calls can be chained
   * in any order.
   */
  public static final class Builder {
    private SystemProvidedEnrichedBlueprint systemProvidedEnrichedBlueprint;
    private Blueprint blueprint;
    private Map<String, BlueprintVersion> blueprintVersions;
    private BlueprintRoleAssignments blueprintRoleAssignments;
    private BlueprintPermissions blueprintPermissions;

    private Builder() {
    }

    public Builder withSystemProvidedEnrichedBlueprint(SystemProvidedEnrichedBlueprint val) {
      systemProvidedEnrichedBlueprint = val;
      return this;
    }

    public Builder withBlueprint(Blueprint val) {
      blueprint = val;
      return this;
    }

    public Builder withBlueprintVersions(Map<String, BlueprintVersion> val) {
      blueprintVersions = val;
      return this;
    }

    public Builder withBlueprintRoleAssignments(BlueprintRoleAssignments val) {
      blueprintRoleAssignments = val;
      return this;
    }

    public Builder withBlueprintPermissions(BlueprintPermissions val) {
      blueprintPermissions = val;
      return this;
    }

    /**
     * Each call creates a new instance from the builder's current values, so one builder can
     * produce several objects.
     */
    public SystemProvidedEnrichedBlueprintLoaded build() {
      return new SystemProvidedEnrichedBlueprintLoaded(this);
    }
  }
}
