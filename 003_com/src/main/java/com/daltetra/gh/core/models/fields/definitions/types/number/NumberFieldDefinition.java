/*
 * Abstract base for every number field definition. It fixes the field type to NUMBER and lets each
 * subclass supply the source type.
 */
package com.daltetra.gh.core.models.fields.definitions.types.number;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.NumberFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

//@formatter:off
@JsonAdapter(NumberFieldDefinitionSerializer.class)
public abstract class NumberFieldDefinition extends FieldDefinition {
//@formatter:on

    protected NumberFieldDefinition(SourceType sourceType) {
        // Because it is protected, only subclasses can build it, and each must pass its source
        // type through this call.
        super(FieldType.NUMBER, sourceType);
    }

}
