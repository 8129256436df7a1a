/*
 * Sorts governance results into buckets by the blueprint of the artifact they belong to: one
 * project slot, plus lists for bundles, models, model versions and results with no blueprint.
 * Containers filled separately can be combined with mergeWith.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class GovernanceResultContainer {
    public @Nullable GovernanceResult project;
    public List<GovernanceResult> bundles = new ArrayList<>();
    public List<GovernanceResult> models = new ArrayList<>();
    public List<GovernanceResult> modelVersions = new ArrayList<>();
    public List<GovernanceResult> unknown = new ArrayList<>();

    /**
     * Checks run in order and the first match wins. A null blueprint goes to unknown, a second
     * project result replaces the first, and a blueprint matching none of the four constants is
     * not stored anywhere.
     */
    public void add(@Nullable BlueprintVersionId blueprintVersionId, GovernanceResult governanceResult) {
        if (blueprintVersionId == null) {
            unknown.add(governanceResult);
        }
        else if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(blueprintVersionId)) {
            project = governanceResult;
        }
        else if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(blueprintVersionId)) {
            bundles.add(governanceResult);
        }
        else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(blueprintVersionId)) {
            models.add(governanceResult);
        }
        else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(blueprintVersionId)) {
            modelVersions.add(governanceResult);
        }
    }

    /**
     * Keeps this container's project when it has one and takes the other's only when this one is
     * null. Entries from other are appended after the existing ones, and other itself is left
     * unchanged.
     */
    public void mergeWith(GovernanceResultContainer other) {
        if (project == null) {
            project = other.project;
        }
        bundles.addAll(other.bundles);
        models.addAll(other.models);
        modelVersions.addAll(other.modelVersions);
        unknown.addAll(other.unknown);
    }

    @Override
    public String toString() {
        return "GovernanceResultContainer{" +
                "project=" + project +
                ", bundles=" + bundles +
                ", models=" + models +
                ", modelVersions=" + modelVersions +
                ", unknown=" + unknown +
                '}';
    }
}
