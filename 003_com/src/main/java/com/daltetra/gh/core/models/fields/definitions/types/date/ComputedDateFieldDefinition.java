/*
 * Base for date field definitions whose source type is fixed to COMPUTE, adding a computation
 * type. JSON goes through the computed-field serializer instead of the parent's. Equality needs
 * the same class, equal parent fields and the same computation type.
 */
package com.daltetra.gh.core.models.fields.definitions.types.date;

import com.daltetra.gh.core.models.fields.ComputationType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.computed.IComputedFieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.ComputedFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Objects;

@JsonAdapter(ComputedFieldDefinitionSerializer.class)
public abstract class ComputedDateFieldDefinition extends DateFieldDefinition implements IComputedFieldDefinition {
    public ComputationType computationType;

    /**
     * Always passes SourceType.COMPUTE to the parent constructor, so subclasses cannot change the
     * source type.
     */
    protected ComputedDateFieldDefinition() {
        super(SourceType.COMPUTE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            // The parent's equality runs first; only then is computationType compared with ==, as
            // it is an enum.
            if (!super.equals(o)) {
                return false;
            }
            ComputedDateFieldDefinition that = (ComputedDateFieldDefinition) o;
            return computationType == that.computationType;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the parent hash with computationType, matching the fields used by equals.
        return Objects.hash(super.hashCode(), computationType);
    }
}
