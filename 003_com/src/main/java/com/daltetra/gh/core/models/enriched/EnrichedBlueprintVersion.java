/*
 * Holds a blueprint, one of its versions and the data enriching that version as public fields,
 * filled by the static build factory or set directly. build copies the incoming sign-off list, so
 * later changes to the caller's list do not reach this object. It never sets the stored
 * holder-by-holder configurations, so they stay null until assigned.
 */
package com.daltetra.gh.core.models.enriched;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.j2ts.annotations.UINotRequired;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Groups a blueprint, one of its versions, that version's trace, role assignments, permissions and
 * signoff configurations. Equality and hashing cover all seven fields.
 */
public class EnrichedBlueprintVersion {
    public Blueprint                         blueprint;
    public BlueprintVersion                  blueprintVersion;
    public BlueprintVersionTrace             blueprintVersionTrace;
    public BlueprintRoleAssignments          blueprintRoleAssignments;
    public BlueprintPermissions              blueprintPermissions;
    /**
     * Starts as an empty list, so it is non-null unless a caller assigns null; build replaces it
     * only when given a non-null list.
     */
    @UINotRequired
    public List<SignoffConfiguration>        signoffsConfigurations = new ArrayList<>();
    /**
     * The stored sign-off configurations of the version, holder by holder; null when none are
     * stored.
     */
    public @Nullable BlueprintVersionSignoffConfigurations blueprintVersionSignoffConfigurations;

    /**
     * Because getClass is compared, an instance of a subclass is never equal to a plain instance,
     * even with identical fields; all seven fields are compared with the null-safe Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            EnrichedBlueprintVersion that = (EnrichedBlueprintVersion) o;
            return Objects.equals(blueprint, that.blueprint) && Objects.equals(blueprintVersion, that.blueprintVersion)
                    && Objects.equals(blueprintVersionTrace, that.blueprintVersionTrace)
                    && Objects.equals(blueprintRoleAssignments, that.blueprintRoleAssignments)
                    && Objects.equals(blueprintPermissions, that.blueprintPermissions)
                    && Objects.equals(signoffsConfigurations, that.signoffsConfigurations)
                    && Objects.equals(blueprintVersionSignoffConfigurations, that.blueprintVersionSignoffConfigurations);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal objects always give equal
        // hashes.
        return Objects.hash(blueprint, blueprintVersion, blueprintVersionTrace, blueprintRoleAssignments,
                blueprintPermissions, signoffsConfigurations, blueprintVersionSignoffConfigurations);
    }

    /**
     * No argument is checked; the five model objects are stored by reference, and the stored
     * sign-off configurations field is left null.
     */
    public static EnrichedBlueprintVersion build(
            Blueprint blueprint,
            BlueprintVersion blueprintVersion,
            BlueprintVersionTrace blueprintVersionTrace,
            BlueprintRoleAssignments blueprintRoleAssignments,
            BlueprintPermissions blueprintPermissions,
            @Nullable List<SignoffConfiguration> signoffsConfigurations) {
        EnrichedBlueprintVersion enrichedBlueprintVersion = new EnrichedBlueprintVersion();
        enrichedBlueprintVersion.blueprint = blueprint;
        enrichedBlueprintVersion.blueprintVersion = blueprintVersion;
        enrichedBlueprintVersion.blueprintVersionTrace = blueprintVersionTrace;
        enrichedBlueprintVersion.blueprintRoleAssignments = blueprintRoleAssignments;
        enrichedBlueprintVersion.blueprintPermissions = blueprintPermissions;
        // A null list keeps the default empty list, so build never leaves this field null; a
        // non-null list is copied into a new ArrayList.
        if (signoffsConfigurations != null) {
            enrichedBlueprintVersion.signoffsConfigurations = new ArrayList<>(signoffsConfigurations);
        }
        return enrichedBlueprintVersion;
    }
}
