/*
 * Identifies one field within a blueprint version and holds its labels. Equality and hashing are
 * based on values, so two instances with the same data compare equal.
 */
package com.daltetra.gh.core.models.history;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

@UIModel
public class HistoryField {
    public BlueprintVersionId blueprintVersionId;
    public String fieldId; // The current ID of the field
    /**
     * Starts empty so that labels is never null, even when build is given null labels.
     */
    public List<String> labels = new ArrayList<>(); // A field can have several labels

    public static HistoryField build(BlueprintVersionId blueprintVersionId, String fieldId, @Nullable List<String> labels) {
        HistoryField field = new HistoryField();
        field.blueprintVersionId = blueprintVersionId;
        field.fieldId = fieldId;
        if (labels != null) {
            // Copies the list, so later changes to the caller's list and to this field's list do
            // not affect each other.
            field.labels = new ArrayList<>(labels);
        }
        return field;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HistoryField that = (HistoryField) o;
        // Labels are compared as ordered lists, so the same labels in a different order make two
        // fields unequal.
        return Objects.equals(blueprintVersionId, that.blueprintVersionId) && Objects.equals(fieldId, that.fieldId) && Objects.equals(labels, that.labels);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals to keep the two methods consistent. Changing labels
        // after adding an instance to a hash set changes its hash.
        return Objects.hash(blueprintVersionId, fieldId, labels);
    }

    @Override
    public String toString() {
        return "HistoryField{" +
                "blueprintVersionId=" + blueprintVersionId +
                ", fieldId='" + fieldId + '\'' +
                ", labels=" + labels +
                '}';
    }
}
