/*
 * Lets a subclass handle field definitions at three levels of generality: the concrete stored
 * kind, its field type, or FieldDefinition. Each concrete callback of IFieldDefinitionVisitor is
 * overridden to hand the definition one level up, and each field type method hands it on to
 * visit(FieldDefinition). A visit therefore passes through every level unless an override stops
 * the chain by not calling super. The middle and top methods are overloads that this class adds
 * and not interface callbacks, so only the nine concrete types start a chain.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.bool.BooleanFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.bool.StoredBooleanFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.CategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.StoredCategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.date.DateFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.date.StoredDateFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.StoredUploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.UploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.NumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.StoredNumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.ReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.text.StoredTextFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.text.TextFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.time_series.StoredTimeSeriesFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.time_series.TimeSeriesFieldDefinition;

/**
 * Walks up the class hierarchy of a field definition: each concrete visit calls the visit of its
 * field type (TextFieldDefinition, ...), which calls visit(FieldDefinition). A subclass overrides
 * the level it needs and calls super to keep the levels above.
 */
public abstract class HierarchicalFieldDefinitionVisitor implements IFieldDefinitionVisitor {

    /**
     * The top of every chain does nothing. Overriding it alone reaches each of the nine concrete
     * definitions.
     */
    public void visit(FieldDefinition fieldDefinition, String fieldId) {}

    /**
     * The cast makes the compiler pick the FieldDefinition overload. Without it, overload
     * resolution would choose this method again for a TextFieldDefinition argument and recurse
     * without end. The same holds for every forwarding method below.
     */
    public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
        visit((FieldDefinition) fieldDefinition, fieldId);
    }

    public void visit(NumberFieldDefinition fieldDefinition, String fieldId) {
        visit((FieldDefinition) fieldDefinition, fieldId);
    }

    public void visit(BooleanFieldDefinition fieldDefinition, String fieldId) {
        visit((FieldDefinition) fieldDefinition, fieldId);
    }

    public void visit(DateFieldDefinition fieldDefinition, String fieldId) {
        visit((FieldDefinition) fieldDefinition, fieldId);
    }

    public void visit(CategoryFieldDefinition fieldDefinition, String fieldId) {
        visit((FieldDefinition) fieldDefinition, fieldId);
    }

    public void visit(ReferenceFieldDefinition fieldDefinition, String fieldId) {
        visit((FieldDefinition) fieldDefinition, fieldId);
    }

    /**
     * This level is reached only from the stored time series definition.
     */
    public void visit(TimeSeriesFieldDefinition fieldDefinition, String fieldId) {
        visit((FieldDefinition) fieldDefinition, fieldId);
    }

    public void visit(UploadedFileFieldDefinition fieldDefinition, String fieldId) {
        visit((FieldDefinition) fieldDefinition, fieldId);
    }

    /**
     * Without the cast, the argument's static type StoredTextFieldDefinition would select this
     * same method again. The cast sends the call to the text level instead.
     */
    @Override
    public void visit(StoredTextFieldDefinition fieldDefinition, String fieldId) {
        visit((TextFieldDefinition) fieldDefinition, fieldId);
    }

    @Override
    public void visit(StoredNumberFieldDefinition fieldDefinition, String fieldId) {
        visit((NumberFieldDefinition) fieldDefinition, fieldId);
    }

    @Override
    public void visit(StoredBooleanFieldDefinition fieldDefinition, String fieldId) {
        visit((BooleanFieldDefinition) fieldDefinition, fieldId);
    }

    @Override
    public void visit(StoredDateFieldDefinition fieldDefinition, String fieldId) {
        visit((DateFieldDefinition) fieldDefinition, fieldId);
    }

    @Override
    public void visit(StoredCategoryFieldDefinition fieldDefinition, String fieldId) {
        visit((CategoryFieldDefinition) fieldDefinition, fieldId);
    }

    @Override
    public void visit(StoredReferenceFieldDefinition fieldDefinition, String fieldId) {
        visit((ReferenceFieldDefinition) fieldDefinition, fieldId);
    }

    /**
     * Backreferences share the reference level with stored references. An override of
     * visit(ReferenceFieldDefinition) therefore sees both, and a visit of a
     * BackreferenceFieldDefinition runs this method, then visit(ReferenceFieldDefinition), then
     * visit(FieldDefinition).
     */
    @Override
    public void visit(BackreferenceFieldDefinition fieldDefinition, String fieldId) {
        visit((ReferenceFieldDefinition) fieldDefinition, fieldId);
    }

    @Override
    public void visit(StoredTimeSeriesFieldDefinition fieldDefinition, String fieldId) {
        visit((TimeSeriesFieldDefinition) fieldDefinition, fieldId);
    }

    /**
     * Uploaded files are the last concrete kind, and this one ends at the uploaded file level,
     * then FieldDefinition.
     */
    @Override
    public void visit(StoredUploadedFileFieldDefinition fieldDefinition, String fieldId) {
        visit((UploadedFileFieldDefinition) fieldDefinition, fieldId);
    }
}
