/*
 * Base for category field definitions whose source type is fixed to COMPUTE, adding a computation
 * type. JSON goes through the computed-field serializer instead of the parent's. Equality needs
 * the same class, equal parent fields and the same computation type.
 */
package com.daltetra.gh.core.models.fields.definitions.types.category;

import com.daltetra.gh.core.models.fields.ComputationType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.computed.IComputedFieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.ComputedFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Objects;

@JsonAdapter(ComputedFieldDefinitionSerializer.class)
public abstract class ComputedCategoryFieldDefinition extends CategoryFieldDefinition implements IComputedFieldDefinition {
    public ComputationType computationType;

    /**
     * Always passes SourceType.COMPUTE to the parent constructor, so no subclass can pick another
     * source type.
     */
    protected ComputedCategoryFieldDefinition() {
        super(SourceType.COMPUTE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            // Parent equality is checked first; computationType is compared with == only when the
            // parent fields match.
            if (!super.equals(o)) {
                return false;
            }
            ComputedCategoryFieldDefinition that = (ComputedCategoryFieldDefinition) o;
            return computationType == that.computationType;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the parent hash with computationType, so the hash tracks every field that
        // equals compares.
        return Objects.hash(super.hashCode(), computationType);
    }
}
