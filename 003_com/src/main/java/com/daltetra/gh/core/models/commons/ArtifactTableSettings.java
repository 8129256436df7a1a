/*
 * Holds the ordered column list of an artifact table, and accepting a visitor hands it the whole
 * settings object. Equality is list equality, so the same columns in a different order give
 * unequal settings.
 */
package com.daltetra.gh.core.models.commons;

import com.daltetra.gh.core.visitors.IArtifactTableSettingsVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The columns shown by an artifact table, in order.
 */
@UIModel
public class ArtifactTableSettings {
    public List<ArtifactTableColumn> artifactTableColumns = new ArrayList<>();

    public void accept(IArtifactTableSettingsVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(artifactTableColumns, ((ArtifactTableSettings) o).artifactTableColumns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactTableColumns);
    }
}
