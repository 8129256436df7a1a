/*
 * Pairs one incoming column relation with an ADD or DELETE action, forming one step of a patch.
 * Equality needs an equal relation and the same action.
 */
package com.daltetra.dip.datalineage;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public class ColumnRelationDiff {

    public DatasetIncomingColumnRelation relation;
    public ACTION action;

    public ColumnRelationDiff(DatasetIncomingColumnRelation relation, ACTION action) {
        this.relation = relation;
        this.action = action;
    }

    /*
     * Copy constructor
     */
    public ColumnRelationDiff(ColumnRelationDiff other) {
        // Copies the relation too, so edits to the copy's relation never reach the original;
        // other.relation must be non-null, because that copy constructor reads its fields.
        this(new DatasetIncomingColumnRelation(other.relation), other.action);
    }

    public enum ACTION {
        ADD, DELETE
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ColumnRelationDiff that = (ColumnRelationDiff) o;
        return Objects.equals(relation, that.relation) && action == that.action;
    }

    @Override
    public int hashCode() {
        return Objects.hash(relation, action);
    }

    @Override
    public String toString() {
        return "ColumnRelationDiff{" +
                "relation=" + relation +
                ", action=" + action +
                '}';
    }
}
