/*
 * Describes a system-provided blueprint: its id, whether it is system locked, and its default
 * versions. The constructor turns the bare version strings into BlueprintVersionId values bound to
 * this blueprint id. Instances come only from the static build methods. Callers then match
 * candidate blueprints by id and look up a default version by its version string. The nested
 * subclass seeds the defaults with exactly one version string and exposes it directly.
 */
package com.daltetra.gh.core.models.system;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class SystemProvidedEnrichedBlueprint {

    public final @NonNull String blueprintId;
    public final Set<BlueprintVersionId> defaultBlueprintVersionIds;
    public final boolean systemLocked;

    private SystemProvidedEnrichedBlueprint(@NonNull String blueprintId, boolean systemLocked, Set<String> defaultBlueprintVersionIds) {
        this.blueprintId = blueprintId;
        this.systemLocked = systemLocked;
        // blueprintId must be assigned before this mapping because the lambda reads
        // this.blueprintId to build each version id.
        this.defaultBlueprintVersionIds = defaultBlueprintVersionIds.stream()
                .map(verId -> BlueprintVersionId.build(this.blueprintId, verId))
                .collect(Collectors.toSet());
    }

    /**
     * A null argument gives false, since equals is called on the stored id.
     */
    public boolean matchBlueprint(final String other) {
        return this.blueprintId.equals(other);
    }

    /**
     * Compares only the blueprint part, so any version of this blueprint matches.
     */
    public boolean matchBlueprint(final BlueprintVersionId blueprintVersionId) {
        return this.blueprintId.equals(blueprintVersionId.blueprintId);
    }

    /**
     * Scans the defaults linearly. StringUtils.equals is null-safe, so a null versionId matches
     * only an id whose versionId is null. With no match it throws ValidationException naming the
     * version and the blueprint.
     */
    public BlueprintVersionId findByVersionId(String versionId) {
        return defaultBlueprintVersionIds.stream().filter(bpvId -> StringUtils.equals(bpvId.versionId, versionId)).findAny()
                                                  .orElseThrow(() -> new ValidationException("Cannot find default system version: " + versionId + " for blueprint: " + blueprintId));
    }

    /**
     * The lockedArtifacts argument becomes the systemLocked field.
     */
    public static SystemProvidedEnrichedBlueprint build(@NonNull String blueprintId, boolean lockedArtifacts, Set<String> defaultBlueprintVersionIds) {
        return new SystemProvidedEnrichedBlueprint(blueprintId, lockedArtifacts, defaultBlueprintVersionIds);
    }

    public static class SingleSystemProvidedEnrichedBlueprint extends SystemProvidedEnrichedBlueprint {

        private SingleSystemProvidedEnrichedBlueprint(@NonNull String blueprintId, boolean lockedArtifacts, String singleDefaultBlueprintVersionId) {
            super(blueprintId, lockedArtifacts, Sets.newHashSet(singleDefaultBlueprintVersionId));
        }

        public BlueprintVersionId getSingleDefaultBlueprintVersionId() {
            // The only constructor passes a one-element set, so instances built here pass this
            // guard. findAny then returns that single element.
            if (defaultBlueprintVersionIds.size() != 1) {
                throw new IllegalStateException("No single default BlueprintVersion for this System Blueprint: " + blueprintId);
            }
            return defaultBlueprintVersionIds.stream().findAny().get();
        }

        public static SingleSystemProvidedEnrichedBlueprint build(@NonNull String blueprintId, boolean lockedArtifacts, String singleDefaultBlueprintVersionId) {
            return new SingleSystemProvidedEnrichedBlueprint(blueprintId, lockedArtifacts, singleDefaultBlueprintVersionId);
        }
    }
}
