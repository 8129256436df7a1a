/*
 * Abstract base for every text field definition. It fixes the field type to TEXT and leaves the
 * source type to the subclass.
 */
package com.daltetra.gh.core.models.fields.definitions.types.text;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.TextFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

//@formatter:off
@JsonAdapter(TextFieldDefinitionSerializer.class)
public abstract class TextFieldDefinition extends FieldDefinition {
//@formatter:on

    protected TextFieldDefinition(SourceType sourceType) {
        // The only thing a subclass decides through this protected constructor is the source type.
        super(FieldType.TEXT, sourceType);
    }

}
