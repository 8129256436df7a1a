/*
 * Pairs an artifact search source with the blueprint and view id pairs to include, and defines
 * value equality over both fields so that equal settings can be compared or used as map keys.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.gh.core.models.commons.BlueprintIdViewIdPair;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Configure the artifact search source and the blueprints that should be included in the search.
 */
@UIModel
public class ArtifactSearchSettings {
    public ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource;
    public List<BlueprintIdViewIdPair>                     blueprintIdViewIdPairs = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a null argument gives false and subclass instances can compare
        // equal.
        if (!(o instanceof ArtifactSearchSettings)) return false;
        ArtifactSearchSettings that = (ArtifactSearchSettings) o;
        // List equality is order-sensitive, so the same pairs in a different order make the
        // settings unequal.
        return Objects.equals(artifactSearchSource, that.artifactSearchSource)
            && Objects.equals(blueprintIdViewIdPairs, that.blueprintIdViewIdPairs);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, so equal settings always hash alike.
        return Objects.hash(artifactSearchSource, blueprintIdViewIdPairs);
    }
}
