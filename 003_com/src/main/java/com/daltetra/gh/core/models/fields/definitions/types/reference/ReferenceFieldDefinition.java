/*
 * Abstract base for every reference field definition. It fixes the field type to REFERENCE and
 * lets each subclass supply the source type.
 */
package com.daltetra.gh.core.models.fields.definitions.types.reference;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.ReferenceFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

//@formatter:off
@JsonAdapter(ReferenceFieldDefinitionSerializer.class)
public abstract class ReferenceFieldDefinition extends FieldDefinition {
//@formatter:on

    protected ReferenceFieldDefinition(SourceType sourceType) {
        // Because it is protected, only subclasses can build it, and the field type is always
        // REFERENCE whatever source type they pass.
        super(FieldType.REFERENCE, sourceType);
    }

}
