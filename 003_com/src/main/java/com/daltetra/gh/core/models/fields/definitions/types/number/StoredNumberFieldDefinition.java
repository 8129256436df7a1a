/*
 * Defines a number field stored on the artifact, with optional min and max bounds. Visitors
 * receive it together with its field id, and equality extends the superclass's with both bounds.
 */
package com.daltetra.gh.core.models.fields.definitions.types.number;

import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.visitors.IFieldDefinitionVisitor;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

//@formatter:off
public class StoredNumberFieldDefinition extends NumberFieldDefinition {
//@formatter:on

    public @Nullable Double min;
    /**
     * Either bound may be null, and nothing here checks that min is at most max.
     */
    public @Nullable Double max;

    public StoredNumberFieldDefinition() {
        super(SourceType.STORE);
    }

    @Override
    public void accept(IFieldDefinitionVisitor fieldDefinitionVisitor, String fieldId) {
        fieldDefinitionVisitor.visit(this, fieldId);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        StoredNumberFieldDefinition that = (StoredNumberFieldDefinition) o;
        // Objects.equals treats two null bounds as equal and compares Doubles with Double.equals,
        // so a bound of 0.0 differs from -0.0.
        return Objects.equals(min, that.min) && Objects.equals(max, that.max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), min, max);
    }
}
