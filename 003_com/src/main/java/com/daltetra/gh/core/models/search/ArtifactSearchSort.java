/*
 * Describes how search results are ordered: one column and a direction. The column is one of three
 * PolyJSON subtypes, sorting by name, by workflow or by a list of fields. Each
 * FieldSortColumnField names one field, optionally tied to a blueprint. Visiting runs from the
 * sort to its column and, for field columns, on to each field.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IArtifactSearchSortVisitor;
import com.daltetra.gh.core.visitors.IFieldSortColumnFieldVisitor;
import com.daltetra.gh.core.visitors.ISortColumnVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINotRequired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

@UIModel
public class ArtifactSearchSort {

    public SortColumn column;
    public SortDirection direction;

    public void accept(IArtifactSearchSortVisitor visitor) {
        // A null column is skipped, and the sort itself is visited after its column. direction is
        // never checked for null.
        if (column != null) {
            column.accept(visitor);
        }
        visitor.visit(this);
    }

    public enum SortDirection {
        ASC, DESC
    }

    /**
     * Stores both arguments as given, null included.
     */
    public static ArtifactSearchSort build(ArtifactSearchSort.SortColumn column, ArtifactSearchSort.SortDirection direction) {
        ArtifactSearchSort artifactSearchSort = new ArtifactSearchSort();

        artifactSearchSort.column = column;
        artifactSearchSort.direction = direction;

        return artifactSearchSort;
    }

    @PolyJSON({
            @Mapping(value = ArtifactSearchSort.NameSortColumn.class, type = NameSortColumn.TYPE),
            @Mapping(value = ArtifactSearchSort.WorkflowSortColumn.class, type = WorkflowSortColumn.TYPE),
            @Mapping(value = ArtifactSearchSort.FieldSortColumn.class, type = FieldSortColumn.TYPE),
    })
    public abstract static class SortColumn {
        // Each subclass passes this with its own static type, so the matching visit overload is
        // chosen.
        public abstract void accept(ISortColumnVisitor visitor);
    }

    public static class NameSortColumn extends SortColumn {
        public static final String TYPE = "name";

        @Override
        public void accept(ISortColumnVisitor visitor) {
            visitor.visit(this);
        }

        public static NameSortColumn build() {
            return new NameSortColumn();
        }
    }

    public static class WorkflowSortColumn extends SortColumn {
        public static final String TYPE = "workflow";

        @Override
        public void accept(ISortColumnVisitor visitor) {
            visitor.visit(this);
        }

        public static WorkflowSortColumn build() {
            return new WorkflowSortColumn();
        }
    }

    public static class FieldSortColumn extends SortColumn {
        public static final String TYPE = "field";

        public List<FieldSortColumnField> fields = new ArrayList<>();

        @Override
        public void accept(ISortColumnVisitor visitor) {
            // Unlike ArtifactSearchSort.accept, this visits the container before its parts: the
            // column first, then each field in list order.
            visitor.visit(this);
            fields.forEach(field -> field.accept(visitor));
        }

        public static FieldSortColumn build(FieldSortColumnField... fields) {
            FieldSortColumn fieldSortColumn = new FieldSortColumn();
            // Copies the varargs elements into the default list, so calling build with no
            // arguments gives an empty field list.
            fieldSortColumn.fields.addAll(Arrays.asList(fields));
            return fieldSortColumn;
        }
    }

    public static class FieldSortColumnField {
        public @Nullable String blueprintId;
        public String fieldId;
        /**
         * Defaults to true, and build never sets it, so it is false only where it is set after
         * construction.
         */
        @UINotRequired
        public boolean canBeReference = true;

        public void accept(IFieldSortColumnFieldVisitor visitor) {
            visitor.visit(this);
        }

        public static FieldSortColumnField build(@Nullable String blueprintId, String fieldId) {
            FieldSortColumnField fieldSortColumnField = new FieldSortColumnField();
            fieldSortColumnField.blueprintId = blueprintId;
            fieldSortColumnField.fieldId = fieldId;
            return fieldSortColumnField;
        }

        @Override
        public boolean equals(Object o) {
            // There is no identity shortcut, but comparing an object with itself still returns
            // true through the field checks. canBeReference takes part in both equals and
            // hashCode.
            if (o == null || getClass() != o.getClass()) return false;
            FieldSortColumnField that = (FieldSortColumnField) o;
            return canBeReference == that.canBeReference &&
                    Objects.equals(blueprintId, that.blueprintId) &&
                    Objects.equals(fieldId, that.fieldId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(blueprintId, fieldId, canBeReference);
        }
    }
}
