/*
 * Models the polymorphic columns of an artifact table. The PolyJSON mapping ties each nested
 * subclass to its TYPE tag, so serialized JSON names the concrete column kind. Every column has a
 * label, and only the views column adds a list of blueprint and view id pairs. Equality and
 * hashing are defined once in the abstract base for all three kinds.
 */
package com.daltetra.gh.core.models.commons;

import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A column of an artifact table: the artifact name, its workflow progress, or the fields of the
 * given views of the artifact's blueprint.
 */
@UIModel
@PolyJSON({
        // Using the TYPE constants here keeps the mapping tags in step with the subclasses.
        @Mapping(value = ArtifactTableColumn.ArtifactTableNameColumn.class, type = ArtifactTableColumn.ArtifactTableNameColumn.TYPE),
        @Mapping(value = ArtifactTableColumn.ArtifactTableWorkflowColumn.class, type = ArtifactTableColumn.ArtifactTableWorkflowColumn.TYPE),
        @Mapping(value = ArtifactTableColumn.ArtifactTableViewsColumn.class, type = ArtifactTableColumn.ArtifactTableViewsColumn.TYPE),
})
public abstract class ArtifactTableColumn {
    public String label;

    public static class ArtifactTableNameColumn extends ArtifactTableColumn {
        public static final String TYPE = "name";
    }

    public static class ArtifactTableWorkflowColumn extends ArtifactTableColumn {
        public static final String TYPE = "workflow";
    }

    public static class ArtifactTableViewsColumn extends ArtifactTableColumn {
        public static final String TYPE = "views";
        public List<BlueprintIdViewIdPair> blueprintIdViewIdPairs = new ArrayList<>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactTableColumn that = (ArtifactTableColumn) o;
        // After the getClass check both objects belong to one subclass, so the cast of that cannot
        // fail. Pairs are compared only for views columns; for example, two name columns both
        // labelled Owner are equal.
        return Objects.equals(label, that.label)
                && (!(this instanceof ArtifactTableViewsColumn v) || Objects.equals(v.blueprintIdViewIdPairs, ((ArtifactTableViewsColumn) that).blueprintIdViewIdPairs));
    }

    @Override
    public int hashCode() {
        // The hash uses only the class and the label. Views columns that differ only in their
        // pairs share a hash, which stays consistent with equals.
        return Objects.hash(getClass(), label);
    }
}
