package com.daltetra.dip.datalineage;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * What a recipe keeps of its reviewed manual lineage: the hash of the recipe and datasets the
 * review was made on, and whether the computed lineage is then ignored. Compared by value, so that
 * a recipe is saved again only when one of them changes.
 */
@UIModel
public class RecipeManualLineageConfig {
    public String dependenciesHash;
    public boolean ignoreAutoComputedLineage;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecipeManualLineageConfig)) return false;
        RecipeManualLineageConfig other = (RecipeManualLineageConfig) o;
        return ignoreAutoComputedLineage == other.ignoreAutoComputedLineage && Objects.equals(dependenciesHash, other.dependenciesHash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dependenciesHash, ignoreAutoComputedLineage);
    }
}
