/*
 * Base for boolean field definitions whose source type is fixed to COMPUTE, adding a computation
 * type. JSON goes through the computed-field serializer instead of the parent's. Equality first
 * requires the same class and the parent's fields, then the computation type.
 */
package com.daltetra.gh.core.models.fields.definitions.types.bool;

import com.daltetra.gh.core.models.fields.ComputationType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.computed.IComputedFieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.ComputedFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Objects;

@JsonAdapter(ComputedFieldDefinitionSerializer.class)
public abstract class ComputedBooleanFieldDefinition extends BooleanFieldDefinition implements IComputedFieldDefinition {
    public ComputationType computationType;

    /**
     * Always passes SourceType.COMPUTE to the parent constructor, so subclasses cannot choose
     * another source type.
     */
    protected ComputedBooleanFieldDefinition() {
        super(SourceType.COMPUTE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            // Parent equality is checked first; only if it holds is computationType compared, with
            // == as it is an enum.
            if (!super.equals(o)) {
                return false;
            }
            ComputedBooleanFieldDefinition that = (ComputedBooleanFieldDefinition) o;
            return computationType == that.computationType;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the parent hash together with computationType, matching what equals compares.
        return Objects.hash(super.hashCode(), computationType);
    }
}
