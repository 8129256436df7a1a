/*
 * Overload resolution on the argument's static type picks the callback, so a caller must hold one
 * of the nine concrete types to reach a specific one. There is no callback for FieldDefinition
 * itself, and a definition of any other class cannot be passed to any method here.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.fields.definitions.types.bool.StoredBooleanFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.StoredCategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.date.StoredDateFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.StoredUploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.StoredNumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.text.StoredTextFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.time_series.StoredTimeSeriesFieldDefinition;

/**
 * One callback per concrete field definition, with the field id. All are no-ops by default;
 * HierarchicalFieldDefinitionVisitor forwards each to its field type and to FieldDefinition.
 */
public interface IFieldDefinitionVisitor {
    default void visit(StoredTextFieldDefinition fieldDefinition, String fieldId) {}
    default void visit(StoredNumberFieldDefinition fieldDefinition, String fieldId) {}
    default void visit(StoredBooleanFieldDefinition fieldDefinition, String fieldId) {}
    default void visit(StoredDateFieldDefinition fieldDefinition, String fieldId) {}
    default void visit(StoredCategoryFieldDefinition fieldDefinition, String fieldId) {}
    default void visit(StoredReferenceFieldDefinition fieldDefinition, String fieldId) {}
    default void visit(StoredTimeSeriesFieldDefinition fieldDefinition, String fieldId) {}
    default void visit(StoredUploadedFileFieldDefinition fieldDefinition, String fieldId) {}
    /**
     * Backreferences have their own callback next to stored references. A direct implementer that
     * treats all references alike must override both, whereas HierarchicalFieldDefinitionVisitor
     * joins them at the ReferenceFieldDefinition level.
     */
    default void visit(BackreferenceFieldDefinition fieldDefinition, String fieldId) {}
}
